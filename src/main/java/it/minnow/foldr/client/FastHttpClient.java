/*
 * Builds the OkHttp clients passed to the networking library. Ordinary requests share one cached
 * client with 40 s read and write timeouts and a 30 s connect timeout; it is rebuilt only after
 * invalidate or when the certificate setting changes. Pings get a new 5 s client on every call.
 * When invalid certificates are allowed, a client that skips certificate and hostname checks is
 * built, and the standard client is used if building it fails. Both entry points also set the
 * library's global user agent.
 */
package it.minnow.foldr.client;

import android.annotation.SuppressLint;
import android.content.Context;

import com.androidnetworking.AndroidNetworking;

import it.minnow.foldr.configuration.Configuration;
import it.minnow.foldr.log.Logger;

import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

class FastHttpClient {

    private static final int ReadTimeOut = 40;
    private static final int WriteTimeOut = 40;
    private static final int ConnectTimeOut = 30;

    /**
     * The setting the cached client was built with, compared on each call to decide whether the
     * client can be reused.
     */
    private static boolean allowInvalidCertificates;
    private static OkHttpClient client;

    /**
     * Drops the cached client, so the next OKHttpClient call builds a new one.
     */
    static void invalidate() {
        Logger.d("Foldr", "FastHttpClient: Invalidated client");
        client = null;
    }

    @SuppressWarnings("WeakerAccess")
    static OkHttpClient OKHttpClient(Context context, boolean allowInvalidCertificates) {
        // Set on every call, before the cache check, so the user agent is refreshed even when the
        // cached client is returned.
        AndroidNetworking.setUserAgent(Configuration.getUserAgentString(context));

        // For example, a call with true after one with false rebuilds the client and records true;
        // a second call with true reuses it.
        if (client == null || FastHttpClient.allowInvalidCertificates != allowInvalidCertificates) {
            FastHttpClient.allowInvalidCertificates = allowInvalidCertificates;
            if (allowInvalidCertificates) {
                client = getUnsafeOkHttpClient(ReadTimeOut, WriteTimeOut, ConnectTimeOut);
                // getUnsafeOkHttpClient returns null if SSL setup throws, and the standard client
                // then takes its place. The recorded flag stays true, so later calls with true
                // keep reusing that standard client.
                if (client == null)
                    client = getSafeOkHttpClient(ReadTimeOut, WriteTimeOut, ConnectTimeOut);
            } else {
                client = getSafeOkHttpClient(ReadTimeOut, WriteTimeOut, ConnectTimeOut);
            }

        } else {
            Logger.d("Foldr", "Using cached OkHttpClient: allows invalid=" + allowInvalidCertificates);
        }

        return client;
    }

    /**
     * Not cached and never assigned to the shared client, so pings leave the cached client
     * untouched.
     */
    static OkHttpClient PingClient(Context context, boolean allowInvalidCertificates) {
        AndroidNetworking.setUserAgent(Configuration.getUserAgentString(context));
        final int TimeOut = 5;

        OkHttpClient client;

        if (allowInvalidCertificates) {
            client = getUnsafeOkHttpClient(TimeOut, TimeOut, TimeOut);
            if (client == null)
                client = getSafeOkHttpClient(TimeOut, TimeOut, TimeOut);
        } else {
            client = getSafeOkHttpClient(TimeOut, TimeOut, TimeOut);
        }

        return client;
    }

    /**
     * Only the timeouts are changed; OkHttp's default certificate and hostname checks stay in
     * place.
     */
    private static OkHttpClient getSafeOkHttpClient(long ReadTimeOut, long WriteTimeOut, long ConnectTimeOut) {
        OkHttpClient.Builder Builder = new OkHttpClient.Builder();
        Builder.readTimeout(ReadTimeOut, TimeUnit.SECONDS);
        Builder.writeTimeout(WriteTimeOut, TimeUnit.SECONDS);
        Builder.connectTimeout(ConnectTimeOut, TimeUnit.SECONDS);

        return Builder.build();
    }

    /**
     * Returns null instead of throwing when the SSL context cannot be obtained or initialised;
     * both callers check for this.
     */
    private static OkHttpClient getUnsafeOkHttpClient(long ReadTimeOut, long WriteTimeOut, long ConnectTimeOut) {
        Logger.d("Foldr", "Creating a new unsafe OkHttpClient");
        OkHttpClient client = null;
        try {
            // Create a trust manager that does not validate certificate chains
            @SuppressLint("CustomX509TrustManager")
            final TrustManager[] TrustAllCerts = new TrustManager[] {
                    new X509TrustManager() {
                        @Override
                        @SuppressLint("TrustAllX509TrustManager")
                        public void checkClientTrusted(X509Certificate[] chain, String authType) { }

                        @Override
                        @SuppressLint("TrustAllX509TrustManager")
                        public void checkServerTrusted(X509Certificate[] chain, String authType) { }

                        @Override
                        public X509Certificate[] getAcceptedIssuers() {
                            return new X509Certificate[0];
                        }
                    }
            };

            @SuppressLint("CustomX509TrustManager")
            final HostnameVerifier TrustAllVerifier = new HostnameVerifier() {
                @SuppressLint("BadHostnameVerifier")
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    // Every hostname is accepted.
                    return true;
                }
            };

            // Install the all-trusting trust manager
            final SSLContext SslContext = SSLContext.getInstance("SSL");
            // Null key managers mean no client certificate is presented.
            SslContext.init(null, TrustAllCerts, new SecureRandom());
            // Create an ssl socket factory with our all-trusting manager
            final SSLSocketFactory SslSocketFactory = SslContext.getSocketFactory();

            OkHttpClient.Builder Builder = new OkHttpClient.Builder();
            Builder.sslSocketFactory(SslSocketFactory);
            Builder.hostnameVerifier(TrustAllVerifier);
            Builder.readTimeout(ReadTimeOut, TimeUnit.SECONDS);
            Builder.writeTimeout(WriteTimeOut, TimeUnit.SECONDS);
            Builder.connectTimeout(ConnectTimeOut, TimeUnit.SECONDS);
            client = Builder.build();

        } catch (Exception e) {
            Logger.e("Foldr", "Failed to create unsafe OkHttpClient", e);
        }

        return client;
    }
}
