// Stand-in for Fast Android Networking (not served here): a small working replacement that hands
// the real work to OkHttp. Only the members this app calls exist.
//
// A builder collects method, URL, headers, parameters and body; build() takes a snapshot of it (so
// a builder can be built, changed and built again). The get.../startDownload methods enqueue the
// call on the OkHttpClient; as in the library, listeners are called on the main thread.
package com.androidnetworking.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.BitmapRequestListener;
import com.androidnetworking.interfaces.DownloadListener;
import com.androidnetworking.interfaces.DownloadProgressListener;
import com.androidnetworking.interfaces.JSONArrayRequestListener;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.OkHttpResponseListener;
import com.androidnetworking.interfaces.UploadProgressListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

public class ANRequest<T extends ANRequest> {

    private static final String SERVER_ERROR = "responseFromServerError";
    private static final String CONNECTION_ERROR = "connectionError";
    private static final String CANCELLED_ERROR = "requestCancelledError";
    private static final String PARSE_ERROR = "parseError";

    private final String method;
    private final String url;
    private final Map<String, String> headers;
    private final Map<String, String> bodyParameters;
    private final File file;
    private final Object tag;
    private final OkHttpClient client;
    private final boolean noCache;
    private final String dirPath;
    private final String fileName;
    private UploadProgressListener uploadProgressListener;
    private DownloadProgressListener downloadProgressListener;

    private ANRequest(Builder builder) {
        method = builder.method;
        url = urlWithQuery(builder.url, builder.queryParameters);
        headers = new LinkedHashMap<>(builder.headers);
        bodyParameters = new LinkedHashMap<>(builder.bodyParameters);
        file = builder.file;
        tag = builder.tag;
        client = builder.client != null ? builder.client : AndroidNetworking.getDefaultClient();
        noCache = builder.noCache;
        dirPath = builder.dirPath;
        fileName = builder.fileName;
    }

    /** The URL as OkHttp will request it, query parameters included. */
    public String getUrl() {
        return url;
    }

    @SuppressWarnings("unchecked")
    public T setUploadProgressListener(UploadProgressListener listener) {
        uploadProgressListener = listener;
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T setDownloadProgressListener(DownloadProgressListener listener) {
        downloadProgressListener = listener;
        return (T) this;
    }

    public void getAsJSONObject(final JSONObjectRequestListener listener) {
        send(false, new Handler() {
            Object convert(Response response) throws Exception {
                return new org.json.JSONObject(response.body().string());
            }

            void success(Object result) {
                listener.onResponse((org.json.JSONObject) result);
            }

            void error(ANError error) {
                listener.onError(error);
            }
        });
    }

    public void getAsJSONArray(final JSONArrayRequestListener listener) {
        send(false, new Handler() {
            Object convert(Response response) throws Exception {
                return new org.json.JSONArray(response.body().string());
            }

            void success(Object result) {
                listener.onResponse((org.json.JSONArray) result);
            }

            void error(ANError error) {
                listener.onError(error);
            }
        });
    }

    public void getAsBitmap(final BitmapRequestListener listener) {
        send(false, new Handler() {
            Object convert(Response response) throws Exception {
                Bitmap bitmap = BitmapFactory.decodeStream(response.body().byteStream());
                if (bitmap == null) {
                    throw new Exception("the response is not an image");
                }
                return bitmap;
            }

            void success(Object result) {
                listener.onResponse((Bitmap) result);
            }

            void error(ANError error) {
                listener.onError(error);
            }
        });
    }

    /** Any HTTP status is handed over as a Response; only failures without an answer go to onError. */
    public void getAsOkHttpResponse(final OkHttpResponseListener listener) {
        send(true, new Handler() {
            Object convert(Response response) {
                return response;
            }

            void success(Object result) {
                listener.onResponse((Response) result);
            }

            void error(ANError error) {
                listener.onError(error);
            }
        });
    }

    /** Writes the response body to dirPath/fileName. */
    public void startDownload(final DownloadListener listener) {
        send(false, new Handler() {
            Object convert(Response response) throws Exception {
                File dir = new File(dirPath);
                dir.mkdirs();
                ResponseBody body = response.body();
                final long total = body.contentLength();
                long done = 0;
                byte[] buffer = new byte[8192];
                try (InputStream in = body.byteStream();
                     OutputStream out = new FileOutputStream(new File(dir, fileName))) {
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                        done += n;
                        if (downloadProgressListener != null) {
                            final long soFar = done;
                            onMainThread(new Runnable() {
                                public void run() {
                                    downloadProgressListener.onProgress(soFar, total);
                                }
                            });
                        }
                    }
                }
                return null;
            }

            void success(Object result) {
                listener.onDownloadComplete();
            }

            void error(ANError error) {
                listener.onError(error);
            }
        });
    }

    // ---- sending ----

    private abstract static class Handler {
        /** Runs on the background thread before the listener is called. */
        abstract Object convert(Response response) throws Exception;

        abstract void success(Object result);

        abstract void error(ANError error);
    }

    private void send(final boolean anyStatus, final Handler handler) {
        final Call call;
        try {
            call = client.newCall(toOkHttpRequest());
        } catch (IllegalArgumentException e) { // malformed URL or header
            // A URL that OkHttp refuses names no host that can be found.
            Exception cause = HttpUrl.parse(url) == null ? new UnknownHostException(e.getMessage()) : e;
            deliver(handler, null, new ANError(0, null, CONNECTION_ERROR, wrap(cause)), null);
            return;
        }
        AndroidNetworking.track(call, tag);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                AndroidNetworking.untrack(call);
                deliver(handler, null, failure(call, e), null);
            }

            @Override
            public void onResponse(Call call, Response response) {
                Object result = null;
                ANError error = null;
                try {
                    if (call.isCanceled()) {
                        error = new ANError(0, null, CANCELLED_ERROR, null);
                    } else if (!anyStatus && !response.isSuccessful()) {
                        error = new ANError(response.code(), response.body().string(), SERVER_ERROR, null);
                    } else {
                        result = handler.convert(response);
                    }
                } catch (Exception e) {
                    error = failure(call, e);
                } finally {
                    AndroidNetworking.untrack(call);
                }
                deliver(handler, result, error, response);
            }
        });
    }

    /** Progress, like the result, reaches the listeners on the main thread, as in the library. */
    private static void onMainThread(Runnable runnable) {
        new android.os.Handler(android.os.Looper.getMainLooper()).post(runnable);
    }

    private static void deliver(final Handler handler, final Object result, final ANError error, final Response response) {
        onMainThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (error != null) {
                        handler.error(error);
                    } else {
                        handler.success(result);
                    }
                } finally {
                    if (response != null) response.close();
                }
            }
        });
    }

    private static ANError failure(Call call, Exception e) {
        if (call.isCanceled()) {
            return new ANError(0, null, CANCELLED_ERROR, wrap(e));
        }
        return new ANError(0, null, e instanceof IOException ? CONNECTION_ERROR : PARSE_ERROR, wrap(e));
    }

    /**
     * The app looks for the network exception (SSLException, SocketTimeoutException, ...) at
     * error.getCause().getCause(), so the original exception sits one level below the cause.
     */
    private static Throwable wrap(Exception e) {
        return new Exception(e.toString(), e);
    }

    private Request toOkHttpRequest() {
        Request.Builder request = new Request.Builder().url(url);
        if (AndroidNetworking.getUserAgent() != null) {
            request.header("User-Agent", AndroidNetworking.getUserAgent());
        }
        for (Map.Entry<String, String> header : headers.entrySet()) {
            if (header.getValue() != null) {
                request.header(header.getKey(), header.getValue());
            }
        }
        if (noCache) {
            request.cacheControl(new CacheControl.Builder().noStore().build());
        }
        if ("GET".equals(method)) {
            request.get();
        } else {
            request.method(method, file != null ? fileBody() : formBody());
        }
        return request.build();
    }

    /** Form body, UTF-8; parameters whose value is null are left out. */
    private RequestBody formBody() {
        FormBody.Builder form = new FormBody.Builder(StandardCharsets.UTF_8);
        for (Map.Entry<String, String> parameter : bodyParameters.entrySet()) {
            if (parameter.getValue() != null) {
                form.add(parameter.getKey(), parameter.getValue());
            }
        }
        return form.build();
    }

    /** The raw file bytes, reporting upload progress as they are written. */
    private RequestBody fileBody() {
        final UploadProgressListener progress = uploadProgressListener;
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return MediaType.parse("application/octet-stream");
            }

            @Override
            public long contentLength() {
                return file.length();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                final long total = file.length();
                long done = 0;
                Buffer buffer = new Buffer();
                try (Source source = Okio.source(file)) {
                    for (long n; (n = source.read(buffer, 8192)) != -1; ) {
                        sink.write(buffer, n);
                        done += n;
                        if (progress != null) {
                            final long soFar = done;
                            onMainThread(new Runnable() {
                                public void run() {
                                    progress.onProgress(soFar, total);
                                }
                            });
                        }
                    }
                }
            }
        };
    }

    private static String urlWithQuery(String url, Map<String, String> query) {
        HttpUrl parsed = url == null ? null : HttpUrl.parse(url);
        if (parsed == null) {
            return url; // reported as a connection error when the request is sent
        }
        HttpUrl.Builder builder = parsed.newBuilder();
        for (Map.Entry<String, String> parameter : query.entrySet()) {
            builder.addQueryParameter(parameter.getKey(), parameter.getValue());
        }
        return builder.build().toString();
    }

    // ---- builders ----

    /** What every builder collects; build() copies it into an ANRequest. */
    abstract static class Builder {
        final String method;
        final String url;
        final Map<String, String> headers = new LinkedHashMap<>();
        final Map<String, String> queryParameters = new LinkedHashMap<>();
        final Map<String, String> bodyParameters = new LinkedHashMap<>();
        File file;
        Object tag;
        OkHttpClient client;
        boolean noCache;
        String dirPath;
        String fileName;

        Builder(String method, String url) {
            this.method = method;
            this.url = url;
        }

        /** Drops every header added so far, then sets these. */
        void replace(Map<String, String> newHeaders) {
            headers.clear();
            headers.putAll(newHeaders);
        }
    }

    public static class GetRequestBuilder extends Builder {

        public GetRequestBuilder(String url) {
            super("GET", url);
        }

        public GetRequestBuilder addHeaders(Map<String, String> headers) {
            this.headers.putAll(headers);
            return this;
        }

        public GetRequestBuilder replaceHeaders(Map<String, String> headers) {
            replace(headers);
            return this;
        }

        /**
         * This stub ignores the priority, while the library uses it to order the requests waiting
         * in its queue.
         */
        public GetRequestBuilder setPriority(Priority priority) {
            return this;
        }

        public GetRequestBuilder setTag(Object tag) {
            this.tag = tag;
            return this;
        }

        public GetRequestBuilder setOkHttpClient(OkHttpClient client) {
            this.client = client;
            return this;
        }

        public ANRequest build() {
            return new ANRequest(this);
        }
    }

    /** POST with a form body; the PUT and DELETE builders below are this with another method. */
    public static class PostRequestBuilder<T extends PostRequestBuilder> extends Builder {

        public PostRequestBuilder(String url) {
            super("POST", url);
        }

        PostRequestBuilder(String method, String url) {
            super(method, url);
        }

        public T addHeaders(Map<String, String> headers) {
            this.headers.putAll(headers);
            return self();
        }

        public T addHeaders(String name, String value) {
            headers.put(name, value);
            return self();
        }

        public T replaceHeaders(Map<String, String> headers) {
            replace(headers);
            return self();
        }

        public T addBodyParameter(String name, String value) {
            bodyParameters.put(name, value);
            return self();
        }

        /** The file's bytes become the whole body (instead of the form). */
        public T addFileBody(File file) {
            this.file = file;
            return self();
        }

        /**
         * This stub ignores the priority here too, unlike the library, which orders queued
         * requests by it.
         */
        public T setPriority(Priority priority) {
            return self();
        }

        public T setTag(Object tag) {
            this.tag = tag;
            return self();
        }

        public T setOkHttpClient(OkHttpClient client) {
            this.client = client;
            return self();
        }

        public ANRequest build() {
            return new ANRequest(this);
        }

        @SuppressWarnings("unchecked")
        private T self() {
            return (T) this;
        }
    }

    public static class PutRequestBuilder extends PostRequestBuilder<PutRequestBuilder> {
        public PutRequestBuilder(String url) {
            super("PUT", url);
        }
    }

    public static class DeleteRequestBuilder extends PostRequestBuilder<DeleteRequestBuilder> {
        public DeleteRequestBuilder(String url) {
            super("DELETE", url);
        }
    }

    public static class DownloadBuilder extends Builder {

        public DownloadBuilder(String url, String dirPath, String fileName) {
            super("GET", url);
            this.dirPath = dirPath;
            this.fileName = fileName;
        }

        /** Tells an OkHttp cache, if the client has one, not to store the answer. */
        public DownloadBuilder doNotCacheResponse() {
            noCache = true;
            return this;
        }

        public DownloadBuilder addHeaders(Map<String, String> headers) {
            this.headers.putAll(headers);
            return this;
        }

        public DownloadBuilder replaceHeaders(Map<String, String> headers) {
            replace(headers);
            return this;
        }

        public DownloadBuilder addQueryParameter(String name, String value) {
            queryParameters.put(name, value);
            return this;
        }

        /**
         * This stub ignores the download's priority as well, while the library queues requests by
         * it.
         */
        public DownloadBuilder setPriority(Priority priority) {
            return this;
        }

        public DownloadBuilder setTag(Object tag) {
            this.tag = tag;
            return this;
        }

        public DownloadBuilder setOkHttpClient(OkHttpClient client) {
            this.client = client;
            return this;
        }

        public ANRequest build() {
            return new ANRequest(this);
        }
    }
}
