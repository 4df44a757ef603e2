/*
 * Download listener for one category icon. It counts the shared latch down on both success and
 * error, so ProfileUpdateCallback's wait ends once every icon has finished, and it records each
 * error in the shared list for later reporting.
 */
package app.sync;

import app.cache.DownloadListener;

import java.io.File;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class CategoryDownloadCallback implements DownloadListener {
	public final ProfileUpdateCallback updater;
	public final List errors;
	public final CountDownLatch latch;


	public CategoryDownloadCallback(ProfileUpdateCallback updater, CountDownLatch latch, List errors) {
		this.updater = updater;
		this.latch = latch;
		this.errors = errors;
	}

	@Override
	public void onSuccess(File result) {
		latch.countDown();
	}

	@Override
	public void onError(Throwable error) {
		errors.add(error);
		updater.manager.logger.warn("Impossible to download category resource!", error);
		latch.countDown();
	}
}
