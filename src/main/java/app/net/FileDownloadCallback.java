/*
 * Streams a successful HTTP response body into targetFile and reports the outcome to a
 * ResultCallback. A non-2xx status, a null body, and file or stream errors each lead to
 * callback.onFailure. onSuccess receives the file only after the copy finished and both streams
 * were closed. Nothing is posted to the main looper, so results arrive on whatever thread Retrofit
 * calls back on.
 */
package app.net;

import okhttp3.ResponseBody;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FileDownloadCallback implements Callback<ResponseBody> {
	public final DateClient api;
	public final ResultCallback callback;
	public final File targetFile;

	public FileDownloadCallback(DateClient api, ResultCallback callback, File targetFile) {
		this.api = api;
		this.callback = callback;
		this.targetFile = targetFile;
	}

	@Override
	public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
		if (!response.isSuccessful()) {
			callback.onFailure(new RuntimeException("Status code: " + response.code()));
			return;
		}
		ResponseBody body = response.body();
		if (body == null) {
			callback.onFailure(new Error("Impossible to get response body!"));
			return;
		}
		// Copies in 4096-byte chunks. contentLength is -1 when the server sent no length, so the
		// debug log can read, for example, "8192 of -1".
		byte[] data = new byte[4096];
		long finalTotal = body.contentLength();
		long total = 0;
		try (InputStream is = body.source().inputStream(); OutputStream os = new FileOutputStream(targetFile)) {
			int count;
			while ((count = is.read(data)) != -1) {
				os.write(data, 0, count);
				total += count;
				api.logger.debug("file download: " + total + " of " + finalTotal);
			}
			os.flush();
		} catch (FileNotFoundException e) {
			api.logger.error("Impossible to find destination file for resource!", e);
			callback.onFailure(e);
			return;
		} catch (IOException e) {
			api.logger.error("Impossible to read/write downloaded resource to file!", e);
			callback.onFailure(e);
			return;
		}
		callback.onSuccess(targetFile);
	}

	@Override
	public void onFailure(Call<ResponseBody> call, Throwable error) {
		callback.onFailure(error);
	}
}
