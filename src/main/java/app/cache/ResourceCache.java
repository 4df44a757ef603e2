package app.cache;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import app.net.DateClient;
import app.net.FileDownloadCallback;
import app.net.ResultCallback;
import app.net.RulesApi;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Keeps server resources under a "res" folder of the app cache directory and downloads them when
 * missing or outdated.
 */
public class ResourceCache {
	//TODO inject dependencies (?)
	public DateClient requestManager;
	public File directory;

	public static ResourceCache instance;

	public ResourceCache(Context context) {
		requestManager = new DateClient();
		File allApps = context.getCacheDir();
		directory = new File(
			  allApps,
			  "res"
		);
	}

	/**
	 * The first call's context decides the cache directory; later calls return that same instance
	 * and ignore their argument.
	 */
	public static ResourceCache getInstance(Context context){
		if(instance == null){
			instance = new ResourceCache(context);
		}
		return instance;
	}

	/**
	 * Gets a {@link File} representing a resource to be fetched from the server.
	 * The value of the resource can be a relative name (containing unix path markers like slashes:
	 * <code>resource1/subResource1/fileName.extension</code>).
	 *
	 * If the resource file already exists locally it will be checked against
	 * a date obtained from the server: if outdated, the resource will be downloaded
	 * again.
	 *
	 *
	 * @param serverResource: relative path of the server resource.
	 * @param downloadListener: a callback that will be invoked when the resource has been
	 *                        check/downloaded and is ready to be used.
	 */
	public void fetch(String serverResource, DownloadListener downloadListener) {
		File cacheFile = getFile(serverResource);

		// Nested names like "a/b/file.ext" need their parent folders to exist before a download
		// writes the file.
		File cacheFolder = cacheFile.getParentFile();
		//TODO evaluate if we can stop after failure to create folder
		if (! cacheFolder.exists()) cacheFolder.mkdirs();

		ResourceFetcher cb = new ResourceFetcher(this, serverResource, cacheFile, downloadListener);
		File cachedFile = getFile(serverResource);
		// A missing file always needs downloading; an existing one is compared with the server
		// date first.
		if (cachedFile.exists()) {
			requestManager.fetchDate(serverResource, new FileAgeChecker(this, cachedFile, cb));
		} else {
			cb.onCacheChecked(true);
		}
	}

	/*default*/ void onCacheChecked(
			boolean requiresDownload,
			String serverResource,
			File cacheFile,
			DownloadListener downloadListener
	) {
		// Receives the freshness result; either downloads into cacheFile or hands the existing
		// file straight to the listener.
		if (requiresDownload) {
			ResultCallback<File> callback = new ListenerAdapter(this, downloadListener);
			RulesApi api = requestManager.createClient().create(RulesApi.class);
			URI uri;
			try {
				uri = requestManager.buildUri(serverResource);
			} catch (MalformedURLException | URISyntaxException e) {
				requestManager.logger.error("Impossible to create download url for resource (" + serverResource + ")!", e);
				// failures are reported on the main thread
				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(() -> callback.onFailure(e));
				return;
			}
			api.downloadFile(uri).enqueue(new FileDownloadCallback(requestManager, callback, cacheFile));
		} else {
			// An up-to-date file is reported on whatever thread delivered the check result, not
			// necessarily the main thread.
			downloadListener.onSuccess(cacheFile);
		}
	}

	public final File getFile(String serverResource) {
		// Names resolve relative to the cache directory, so "a/b.txt" maps to <cache>/res/a/b.txt.
		return new File(directory, serverResource);
	}

	/**
	 * Single-method callback for the freshness check; true means the resource must be downloaded.
	 */
	@FunctionalInterface
	public abstract interface Callback<R> {
		void onCacheChecked(@NonNull R result);
	}
}
