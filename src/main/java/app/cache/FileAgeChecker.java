/*
 * Decides whether a cached file must be downloaded again. It reports true to the callback when the
 * server date lookup fails, or when the server time is later than the file's last-modified time;
 * equal times count as current.
 */
package app.cache;

import androidx.annotation.NonNull;

import app.net.ResultCallback;

import java.io.File;
import java.util.Date;

public class FileAgeChecker implements ResultCallback<Date> {
	public final File file;
	public final ResourceCache.Callback<Boolean> callback;

	public FileAgeChecker(@NonNull ResourceCache resourceCache, @NonNull File file, @NonNull ResourceCache.Callback<Boolean> cb) {
		this.file = file;
		callback = cb;
	}
	@Override
	public void onFailure(@NonNull Throwable exception) {
		callback.onCacheChecked(true);
	}

	@Override
	public void onSuccess(Date result) {
		long now = file.lastModified();
		long serverFile = result.getTime();
		callback.onCacheChecked(serverFile > now);
	}
}
