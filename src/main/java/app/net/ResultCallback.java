/*
 * Receives an asynchronous result as either a value or a Throwable.
 */
package app.net;

public interface ResultCallback<T> {
	void onSuccess(T result);
	void onFailure(Throwable error);
}
