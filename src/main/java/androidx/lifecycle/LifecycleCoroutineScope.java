/*
 * Declares an abstract, memberless coroutine scope type for lifecycle code.
 */
package androidx.lifecycle;

import kotlinx.coroutines.CoroutineScope;

/**
 * Concrete subclasses must supply the coroutine context that CoroutineScope requires.
 */
public abstract class LifecycleCoroutineScope implements CoroutineScope {
}
