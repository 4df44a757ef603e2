/*
 * Runnable that passes a rule definitions response body and its Last-Modified date to a
 * VersionedCallback. The body is read from the stored Response at run time, on the thread the
 * Runnable was posted to.
 */
package app.net;

import java.util.Date;

import retrofit2.Response;

public final class RuleDefinitionsDelivery implements Runnable {
	public final VersionedCallback callback;
	public final Response response;
	public final Date lastModified;

	@Override
	public final void run() {
		this.callback.onSuccess(this.response.body(), this.lastModified);
	}

	public RuleDefinitionsDelivery(VersionedCallback callback, Response response, Date lastModified) {
		this.callback = callback;
		this.response = response;
		this.lastModified = lastModified;
	}
}
