/*
 * Forwards a file download's outcome to a DownloadListener: a failure goes to onError and the
 * downloaded file to onSuccess. The cache argument is not kept.
 */
package app.cache;

import androidx.annotation.NonNull;

import app.net.ResultCallback;

import java.io.File;

public class ListenerAdapter implements ResultCallback<File> {
	public final DownloadListener listener;

	public ListenerAdapter(@NonNull ResourceCache cache, DownloadListener listener){
		this.listener = listener;
	}

	@Override
	public void onFailure(@NonNull Throwable exception) {
		listener.onError(exception);
	}

	@Override
	public void onSuccess(File result) {
		listener.onSuccess(result);
	}
}
