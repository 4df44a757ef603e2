/*
 * Runnable that reports a missing profile response body to a VersionedCallback as an Error when it
 * runs.
 */
package app.net;

public final class ProfilesEmptyBodyNotifier implements Runnable {
	public final VersionedCallback callback;

	@Override
	public final void run() {
		this.callback.onFailure(new Error("Impossible to get response body!"));
	}

	public ProfilesEmptyBodyNotifier(VersionedCallback callback) {
		this.callback = callback;
	}
}
