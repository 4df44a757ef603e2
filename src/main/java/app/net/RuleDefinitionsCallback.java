/*
 * Converts a Retrofit response for the rule definition list into a VersionedCallback result on the
 * Android main thread. Status errors, transport failures, a null body (through
 * RuleDefinitionsEmptyBodyNotifier) and the parsed list with its Last-Modified date (through
 * RuleDefinitionsDelivery) are each posted through a Handler on the main looper. This means the
 * callback is never invoked directly on Retrofit's callback thread.
 */
package app.net;

import android.os.Handler;
import android.os.Looper;

import com.valletra.mobiwall.model.RuleDefinition;

import java.util.Date;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RuleDefinitionsCallback implements Callback<List<RuleDefinition>> {
	public final DateClient api;
	public final VersionedCallback callback;

	public RuleDefinitionsCallback(DateClient api, VersionedCallback callback) {
		this.api = api;
		this.callback = callback;
	}

	@Override
	public void onResponse(Call<List<RuleDefinition>> call, Response<List<RuleDefinition>> response) {
		if (!response.isSuccessful()) {
			final RuntimeException e = new RuntimeException("Status code: " + response.code());
			new Handler(Looper.getMainLooper()).post(() -> callback.onFailure(e));
			return;
		}
		List<RuleDefinition> body = response.body();
		if (body == null) {
			new Handler(Looper.getMainLooper()).post(new RuleDefinitionsEmptyBodyNotifier(callback));
		} else {
			// A failed date parse only logs a warning, and the definitions are still delivered
			// with a null date.
			Date lastModified = null;
			try {
				lastModified = DateClient.parseLastModified(api, response);
			} catch (Exception e) {
				api.logger.warn("Rule Definitions response without Last-Modified date!");
			}
			new Handler(Looper.getMainLooper()).post(new RuleDefinitionsDelivery(callback, response, lastModified));
		}
	}

	@Override
	public void onFailure(Call<List<RuleDefinition>> call, Throwable error) {
		new Handler(Looper.getMainLooper()).post(() -> callback.onFailure(error));
	}
}
