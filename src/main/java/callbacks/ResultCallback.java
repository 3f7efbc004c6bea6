/*
 * Abstract receiver for either an encoded result or a cancellation; deliver forwards a result to
 * onResult with null extras.
 */
package callbacks;

import androidx.core.app.ActivityOptionsCompat;

public abstract class ResultCallback {

    /// Delivers the input without extras.
    public void deliver(Object encoded) {
        onResult(encoded, null);
    }

    public abstract void onResult(Object encoded, ActivityOptionsCompat extras);

    public abstract void onCancel();
}
