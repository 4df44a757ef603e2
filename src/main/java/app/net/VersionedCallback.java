/*
 * Asynchronous result that carries the server's Last-Modified date, which may be null, along with
 * the value.
 */
package app.net;

import java.util.Date;

public interface VersionedCallback<T> {
	void onSuccess(T result, Date lastModified);
	void onFailure(Throwable error);
}
