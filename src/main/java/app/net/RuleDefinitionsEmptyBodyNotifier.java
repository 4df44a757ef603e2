/*
 * Runnable that reports a null rule definitions response body to a VersionedCallback as an Error
 * when it runs.
 */
package app.net;

public final class RuleDefinitionsEmptyBodyNotifier implements Runnable {
	public final VersionedCallback callback;

	@Override
	public final void run() {
		this.callback.onFailure(new Error("Impossible to get response body!"));
	}

	public RuleDefinitionsEmptyBodyNotifier(VersionedCallback callback) {
		this.callback = callback;
	}
}
