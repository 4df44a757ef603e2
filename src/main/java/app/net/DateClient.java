/*
 * Asks the API server for a resource's date by sending a request through a lazily built Retrofit
 * client and reading the Last-Modified header, or the Date header when that is absent. fetchDate
 * builds the client and the request URI, enqueues the call, and hands the parsed date or the error
 * to a ResultCallback. Retrofit runs its callbacks on the single-thread executor. The client field
 * is filled on the first createClient call and reused afterwards, while buildUri reads baseUrl
 * again on every call.
 */
package app.net;

import common.util.StringHelper;

import com.datatheorem.android.trustkit.TrustKit;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

/**
 * Fetches a server-side date for a resource under the base URL (system property mobiwall.api.url).
 * The HTTP client is built lazily in createClient and then reused.
 */
public class DateClient {

    public Logger logger = LoggerFactory.getLogger(DateClient.class);

    public Retrofit client;

    /**
     * A single thread, so the response callbacks of all enqueued calls run one at a time.
     */
    public ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Throws Error when the response has no headers, and rethrows a ParseException after logging
     * it. Returns null when neither header is present. The client argument only supplies the
     * logger.
     */
    public static Date parseLastModified(DateClient client,
        Response<?> response) throws Exception {
        if(response.headers() == null) {
            throw new Error("Impossible to get headers!");
        }
        String lastModified = response.headers().get("Last-Modified");
        if(lastModified == null) {
            lastModified = response.headers().get("Date");
        }

        if(lastModified != null) {
            try {
                // The pattern and Locale.US match HTTP dates with English day and month names. A
                // formatter made per call is never shared between threads, which SimpleDateFormat
                // needs.
                SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
                return sdf.parse(lastModified);
            } catch(ParseException e) {
                client.logger.error("Impossible to parse Last-Modified " + "("+lastModified+")" + " date!", e);
                throw e;
            }
        }
        client.logger.warn("Last-Modified date not found in response!");
        return null;
    }


    /**
     * A failure to build the URI goes to callback.onFailure before any request is sent. Otherwise
     * the callback is called on the executor thread once the request ends, and a response without
     * either date header gives onSuccess(null).
     */
    public void fetchDate(String resource, final ResultCallback<Date> callback) {
        final RulesApi api = createClient().create(RulesApi.class);
        final URI uri;
        try {
            uri = buildUri(resource);
        } catch(MalformedURLException e) {
            logger.error("Impossible to create download url for resource (" +
                resource + ")!", e);
            callback.onFailure(e);
            return;
        } catch(URISyntaxException e) {
            logger.error("Impossible to create download url for resource (" +
                resource + ")!", e);
            callback.onFailure(e);
            return;
        }
        // onResponse is reached for any HTTP status and only the headers are read, so an error
        // status that carries a Date header still yields a date.
        api.checkUrl(uri).enqueue(new Callback<Void>() {
            @Override public void onResponse(Call<Void> call, Response<Void> response) {
                final Date date;
                try {
                    // A ParseException from the header ends in callback.onFailure.
                    date = parseLastModified(DateClient.this, response);
                } catch(Exception e) {
                    callback.onFailure(e);
                    return;
                }

                if(date != null) {
                    callback.onSuccess(date);
                } else {
                    callback.onSuccess(null);
                }
            }

            @Override public void onFailure(Call<Void> call, Throwable t) {
                callback.onFailure(t);
            }
        });
    }

    /**
     * Builds the client once, from baseUrl() as it reads at that moment. Later changes to the
     * system property reach buildUri but not the client already built. A malformed base URL is
     * logged and rethrown as RuntimeException.
     */
    public final Retrofit createClient() {
        if(client == null) {

            ObjectMapper mapper = new ObjectMapper();

            HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
            httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);

            OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
            clientBuilder.addInterceptor(httpLoggingInterceptor);
            try {
                URL url = new URL(baseUrl());
                String host = url.getHost();
                // The builder gets the socket factory together with a trust manager for the same
                // host. Plain http (the local stand-in on 127.0.0.1, a host TrustKit refuses) has
                // no TLS.
                if (url.getProtocol().equals("https")) {
                    clientBuilder.sslSocketFactory(TrustKit.getInstance().getSSLSocketFactory(host), TrustKit.getInstance().getTrustManager(host));
                }
            } catch(MalformedURLException e) {
                logger.error("Impossible to create sslSocketFactory!", e);
                throw new RuntimeException("Impossible to create sslSocketFactory!", e);
            }

            // Callbacks run on executor, not on the main thread.
            client = new Retrofit.Builder().baseUrl(baseUrl()).addConverterFactory(JacksonConverterFactory.create(mapper))
                .client(clientBuilder.build()).callbackExecutor(executor).build();
        }
        return client;

    }

    /** The API base URL: system property mobiwall.api.url, by default the rules server. */
    public static String baseUrl() {
        return System.getProperty("mobiwall.api.url", "https://api.firewall.example/");
    }

    /**
     * The resource is appended to baseUrl() with StringHelper.concat and then passed through URL
     * and toURI. An unparsable string throws MalformedURLException, and a URL that is not a valid
     * URI, for example one containing a space, throws URISyntaxException.
     */
    public final URI buildUri(String resource) throws MalformedURLException, URISyntaxException {
        return new URL(StringHelper.concat(baseUrl(),
            resource)).toURI();
    }

}
