package callbacks;

import androidx.core.app.e_2;

public abstract class ResultCallback {

    /// Delivers the input without extras.
    public void deliver(Object encoded) {
        onResult((Object) encoded, null);
    }

    public abstract void onResult(Object encoded, e_2 extras);

    public abstract void onCancel();
}
