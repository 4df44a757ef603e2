/*
 * Receives the ready local file, or the error that stopped fetching it.
 */
package app.cache;

import androidx.annotation.NonNull;

import java.io.File;

public interface DownloadListener {

	void onSuccess(@NonNull File file);

	void onError(@NonNull Throwable exception);
}
