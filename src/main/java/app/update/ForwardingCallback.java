/*
 * Passes each error and completion unchanged to the wrapped ErrorCallback; updateRules puts it
 * between RuleUpdateCallback and its own result handling.
 */
package app.update;

public class ForwardingCallback implements UpdateChecker.ErrorCallback {

    public final UpdateChecker.ErrorCallback callback;

    public ForwardingCallback(UpdateChecker aThis, UpdateChecker.ErrorCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onError(Throwable t) {
        callback.onError(t);
    }

    @Override
    public void onComplete() {
        callback.onComplete();
    }
}
