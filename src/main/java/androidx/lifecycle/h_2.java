package androidx.lifecycle;

import coroutines.Scope;

public abstract class h_2 implements Scope {
}
