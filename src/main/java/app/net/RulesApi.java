/*
 * Retrofit service for the rule backend. It has two list fetches at fixed paths relative to the
 * base URL, plus a HEAD check and a raw download for any URL passed through @Url.
 */
package app.net;

import com.valletra.mobiwall.model.Profile;
import com.valletra.mobiwall.model.RuleDefinition;

import okhttp3.ResponseBody;

import java.net.URI;
import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.HEAD;
import retrofit2.http.Url;

public interface RulesApi {
	@GET("lists/Profiles_Android_1.2.0_1.json")
	Call<List<Profile>> fetchProfiles();

	@HEAD
	Call<Void> checkUrl(@Url URI url);

	@GET
	Call<ResponseBody> downloadFile(@Url URI url);

	@GET("lists/Definitions_Android.json")
	Call<List<RuleDefinition>> fetchRuleDefinitions();
}
