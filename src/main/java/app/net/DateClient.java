package app.net;

import app.util.StringHelper;

import com.fasterxml.jackson.databind.ObjectMapper;

import e.b.a.a.b;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import l.a0;
import l.b0;
import l.c_2;
import l.d_2;
import l.e_2;
import l.f_2;
import l.g_2;
import l.i_2;
import l.t;
import l.x;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fetches a server-side date for a resource under the fixed base URL. The HTTP client is built
 * lazily in createClient and then reused.
 */
public class DateClient {

    public Logger logger = LoggerFactory.getLogger(DateClient.class);

    public b0 client;

    public ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Prefers Last-Modified and falls back to Date. Returns null when neither header is present. A
     * ParseException is logged and rethrown. A missing header object raises Error, not Exception.
     */
    public static Date parseLastModified(DateClient client,
        a0 response) throws Exception {
        if(response.a.g == null) {
            throw new Error("Impossible to get headers!");
        }
        String lastModified = response.a.g.a("Last-Modified");
        if(lastModified == null) {
            lastModified = response.a.g.a("Date");
        }

        if(lastModified != null) {
            try {
                // Locale.US is needed because HTTP dates use English day and month names. A new
                // formatter is made per call because SimpleDateFormat keeps mutable state.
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
     * The callback gets exactly one call: onFailure for a bad URL, a parse error or a transport
     * error; otherwise onSuccess.
     */
    public void fetchDate(String resource, final ResultCallback<Date> callback) {
        final RulesApi api = createClient().b(RulesApi.class);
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
        api.checkUrl(uri).x(new f_2<Void>() {
            @Override public void a(d_2<Void> call, a0<Void> response) {
                final Date date;
                try {
                    date = parseLastModified(DateClient.this, response);
                } catch(Exception e) {
                    callback.onFailure(e);
                    return;
                }

                // Null reaches onSuccess when the response carried neither date header.
                if(date != null) {
                    callback.onSuccess(date);
                } else {
                    callback.onSuccess(null);
                }
            }

            @Override public void b(d_2<Void> call, Throwable t) {
                callback.onFailure(t);
            }
        });
    }

    /**
     * Built on the first call and cached in client; every later call returns that same instance.
     */
    public final b0 createClient() {
        if(client == null) {

            x platform = x.c;
            List converterFactories = new ArrayList<>();
            List<e_2.a> adapterFactories = new ArrayList<e_2.a>();

            i.x.a builder = new i.x.a();
            builder.d(null, "https://api.firewall.example/");
            i.x retrofit = builder.a();
            List<String> pathSegments = retrofit.g;
            if(!"".equals(pathSegments.get(pathSegments.size() - 1))) {
                throw new IllegalArgumentException("baseUrl must end in /: " + retrofit);
            }

            ObjectMapper mapper = new ObjectMapper();
            converterFactories.add(new l.g0.a.a(mapper));

            // Make a defensive copy of the adapters and add the default Call adapter.
            List<e_2.a> adapterFactories2 = new ArrayList<e_2.a>(adapterFactories);
            i_2 callAdapter = new i_2(executor);
            // Adapter order is the configured factories (none here), then the defaults. When
            // platform.a is set, g_2.a comes before the executor-backed adapter.
            adapterFactories2.addAll(platform.a ? Arrays.<e_2.a>asList(g_2.a, callAdapter) : Collections.<e_2.a>singletonList(callAdapter));

            // Make a defensive copy of the converters.
            List converterFactories2 = new ArrayList<>(1 + converterFactories.size() + (platform.a ? 1 : 0));

            // Add the built-in converter factory first.
            converterFactories2.add(new c_2());
            converterFactories2.addAll(converterFactories);
            converterFactories2.addAll(platform.a ? Collections.singletonList(t.a) : Collections.emptyList());

            i.m0.a httpLoggingInterceptor = new i.m0.a();
            httpLoggingInterceptor.a_4 = i.m0.a.a_2.BASIC;

            i.b0.a clientBuilder = new i.b0.a();
            clientBuilder.c.add(httpLoggingInterceptor);
            try {
                // The host comes from the same base URL, so the trust manager matches the server
                // being called.
                String host = new URL("https://api.firewall.example/").getHost();
                SSLSocketFactory sslSocketFactory = null;
                b sslHelper = b.a();
                Objects.requireNonNull(sslHelper);
                    try {
                        SSLContext sslContext = SSLContext.getInstance("TLS");
                        // The only trust manager is the one sslHelper returns for this host. The
                        // null arguments select the default key managers and SecureRandom.
                        sslContext.init(null, new TrustManager[] { sslHelper.b(host) }, null);
                        sslSocketFactory = sslContext.getSocketFactory();
                    } catch(NoSuchAlgorithmException | KeyManagementException e) {
                        e.printStackTrace();
                        // Every Java and Android runtime provides "TLS", so this path is treated
                        // as unreachable.
                        throw new IllegalStateException("Should not happen");
                    }

                // The builder gets the socket factory together with a trust manager for the same
                // host.
                clientBuilder.a(sslSocketFactory, b.a().b(host));
            } catch(MalformedURLException e) {
                logger.error("Impossible to create sslSocketFactory!", e);
                throw new RuntimeException("Impossible to create sslSocketFactory!", e);
            }

            i.b0 mClient = new i.b0(clientBuilder);

            // The field initializer always sets executor, so this check only guards against later
            // reassignment.
            Objects.requireNonNull(executor, "executor == null");

            // The lists are wrapped as unmodifiable so the built client cannot change its factory
            // order.
            client = new b0(
                mClient, retrofit, Collections.unmodifiableList(converterFactories2), Collections.unmodifiableList(adapterFactories2), executor, false);
        }
        return client;

    }

    public final URI buildUri(String resource) throws MalformedURLException, URISyntaxException {
        return new URL(StringHelper.concat("https://api.firewall.example/",
            resource)).toURI();
    }

}
