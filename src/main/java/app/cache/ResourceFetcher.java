/*
 * Holds one fetch request's resource name, target file and listener. When the cache check
 * finishes, it passes the Boolean verdict back to ResourceCache.onCacheChecked, where true means
 * download and false means hand over the cached file.
 */
package app.cache;

import androidx.annotation.NonNull;

import java.io.File;

public final class ResourceFetcher implements ResourceCache.Callback<Boolean> {
	public final ResourceCache cache;
	public final String resourceName;
	public final File file;
	public final DownloadListener listener;

	public ResourceFetcher(
		  @NonNull ResourceCache cache,
		  @NonNull String resourceName,
		  @NonNull File file,
		  @NonNull DownloadListener listener) {
		this.cache = cache;
		this.resourceName = resourceName;
		this.file = file;
		this.listener = listener;
	}

	@Override
	public void onCacheChecked(@NonNull Boolean aBoolean) {
		cache.onCacheChecked(aBoolean, resourceName, file, listener);
	}
}
