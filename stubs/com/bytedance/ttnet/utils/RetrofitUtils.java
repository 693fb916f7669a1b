// Stand-in for the vendor network stack's Retrofit services: createSsService implements a service
// interface whose calls really send the request over HTTP (with OkHttp, from Maven Central): the verb
// (@HTTP, @Method), @Url (absolute, or relative to the base URL), @HeaderList, @Body, @MaxLength (of the
// response body) and the RequestContext given as @ExtraInfo. This host configures no common
// parameters, so @AddCommonParam adds none.
package com.bytedance.ttnet.utils;

import com.bytedance.frameworks.baselib.network.http.exception.HttpResponseException;
import com.bytedance.retrofit2.Call;
import com.bytedance.retrofit2.Callback;
import com.bytedance.retrofit2.SsResponse;
import com.bytedance.retrofit2.client.Header;
import com.bytedance.retrofit2.client.Response;
import com.bytedance.retrofit2.http.Body;
import com.bytedance.retrofit2.http.ExtraInfo;
import com.bytedance.retrofit2.http.HTTP;
import com.bytedance.retrofit2.http.HeaderList;
import com.bytedance.retrofit2.http.MaxLength;
import com.bytedance.retrofit2.http.Method;
import com.bytedance.retrofit2.http.Url;
import com.bytedance.retrofit2.mime.TypedByteArray;
import com.bytedance.retrofit2.mime.TypedInput;
import com.bytedance.retrofit2.mime.TypedOutput;
import com.bytedance.ttnet.TTNetInit;
import com.bytedance.ttnet.http.HttpRequestInfo;
import com.bytedance.ttnet.http.RequestContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.EventListener;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public final class RetrofitUtils {
    private static final OkHttpClient BASE = new OkHttpClient.Builder().followRedirects(true).build();

    private RetrofitUtils() {
    }

    @SuppressWarnings("unchecked")
    public static <S> S createSsService(String baseUrl, Class<S> service) {
        return (S) Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[]{service}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return method.invoke(service, args);
            }
            HttpCall call = new HttpCall();
            // A service method without @HTTP fails here with a NullPointerException, while
            // Retrofit rejects such a method with an IllegalArgumentException that names it.
            call.verb = method.getAnnotation(HTTP.class).method();
            Annotation[][] annotations = method.getParameterAnnotations();
            for (int i = 0; i < annotations.length; i++) {
                for (Annotation annotation : annotations[i]) {
                    Object arg = args[i];
                    if (annotation instanceof Method) {
                        call.verb = call.verb.replace("{" + ((Method) annotation).value() + "}", (String) arg);
                    } else if (annotation instanceof Url) {
                        HttpUrl base = HttpUrl.get(baseUrl.endsWith("/") ? baseUrl : baseUrl + "/");
                        call.url = base.resolve((String) arg);
                    } else if (annotation instanceof HeaderList) {
                        call.headers = arg == null ? new ArrayList<>() : (List<Header>) arg;
                    } else if (annotation instanceof Body) {
                        call.body = (TypedOutput) arg;
                    } else if (annotation instanceof MaxLength) {
                        call.maxLength = (Integer) arg;
                    } else if (annotation instanceof ExtraInfo && arg instanceof RequestContext) {
                        call.context = (RequestContext) arg;
                    }
                }
            }
            return call;
        });
    }

    /** One request, sent when enqueued. */
    static final class HttpCall implements Call<TypedInput> {
        String verb;
        HttpUrl url;
        List<Header> headers = new ArrayList<>();
        TypedOutput body;
        int maxLength = Integer.MAX_VALUE;
        RequestContext context = new RequestContext();
        private volatile boolean canceled;
        private volatile okhttp3.Call okCall;

        @Override
        public void enqueue(Callback<TypedInput> callback) {
            Request.Builder request = new Request.Builder().url(url);
            for (Header header : headers) {
                request.addHeader(header.getName(), header.getValue());
            }
            RequestBody requestBody = null;
            if (body != null) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    body.writeTo(bytes);
                } catch (IOException e) {
                    callback.onFailure(this, e);
                    return;
                }
                requestBody = RequestBody.create(bytes.toByteArray(), MediaType.parse(body.mimeType()));
            }
            request.method(verb, requestBody);
            Timings timings = new Timings();
            OkHttpClient.Builder client = BASE.newBuilder().proxy(TTNetInit.getProxy()).eventListener(timings);
            if (context.timeout_read > 0) {
                client.readTimeout(context.timeout_read, TimeUnit.MILLISECONDS);
            }
            if (context.protect_timeout > 0) {
                client.callTimeout(context.protect_timeout, TimeUnit.MILLISECONDS);
            }
            okCall = client.build().newCall(request.build());
            if (canceled) {
                okCall.cancel();
            }
            // Both callbacks run on OkHttp's dispatcher thread, while Retrofit on Android posts
            // them to the main thread by default.
            okCall.enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(okhttp3.Call c, IOException e) {
                    callback.onFailure(HttpCall.this, e);
                }

                @Override
                public void onResponse(okhttp3.Call c, okhttp3.Response response) {
                    try (okhttp3.Response r = response) {
                        byte[] bytes = r.body() == null ? new byte[0] : r.body().bytes();
                        if (bytes.length > maxLength) {
                            throw new IOException("response body longer than " + maxLength);
                        }
                        if (!r.isSuccessful() && !context.force_handle_response) {
                            throw new HttpResponseException(r.code(), r.message());
                        }
                        List<Header> responseHeaders = new ArrayList<>();
                        for (kotlin.Pair<? extends String, ? extends String> header : r.headers()) {
                            responseHeaders.add(new Header(header.getFirst(), header.getSecond()));
                        }
                        String mimeType = r.header("Content-Type");
                        timings.info.receivedByteCount = bytes.length;
                        TypedByteArray responseBody = new TypedByteArray(mimeType, bytes);
                        Response raw = new Response(r.request().url().toString(), r.code(), r.message(),
                                responseHeaders, responseBody, timings.info);
                        callback.onResponse(HttpCall.this, new SsResponse<>(raw, responseBody));
                    } catch (IOException e) {
                        callback.onFailure(HttpCall.this, e);
                    }
                }
            });
        }

        @Override
        public void cancel() {
            canceled = true;
            if (okCall != null) {
                okCall.cancel();
            }
        }

        @Override
        public boolean isCanceled() {
            return canceled;
        }
    }

    /** Fills an HttpRequestInfo from OkHttp's events of one call. */
    static final class Timings extends EventListener {
        final HttpRequestInfo info = new HttpRequestInfo();
        private long start;
        private long dnsStart;
        private long connectStart;
        private long secureStart;
        private long sendStart;
        private long receiveStart;
        private boolean connected;

        private static long now() {
            return System.nanoTime() / 1_000_000L;
        }

        @Override
        public void callStart(okhttp3.Call call) {
            start = now();
            info.nativeRequestStartTime = System.currentTimeMillis();
        }

        @Override
        public void dnsStart(okhttp3.Call call, String domainName) {
            dnsStart = now();
        }

        @Override
        public void dnsEnd(okhttp3.Call call, String domainName, List<java.net.InetAddress> addresses) {
            info.dnsTime = now() - dnsStart;
        }

        @Override
        public void connectStart(okhttp3.Call call, InetSocketAddress address, java.net.Proxy proxy) {
            connectStart = now();
            connected = true;
        }

        @Override
        public void secureConnectStart(okhttp3.Call call) {
            secureStart = now();
        }

        @Override
        public void secureConnectEnd(okhttp3.Call call, okhttp3.Handshake handshake) {
            info.sslTime = now() - secureStart;
        }

        @Override
        public void connectionAcquired(okhttp3.Call call, okhttp3.Connection connection) {
            if (connected) {
                info.connectTime = now() - connectStart;
            }
            info.isSocketReused = !connected;
            InetSocketAddress peer = connection.route().socketAddress();
            info.remoteIp = (peer.getAddress() != null ? peer.getAddress().getHostAddress() : peer.getHostString())
                    + ":" + peer.getPort();
        }

        @Override
        public void requestHeadersStart(okhttp3.Call call) {
            sendStart = now();
        }

        @Override
        public void responseHeadersStart(okhttp3.Call call) {
            receiveStart = now();
            info.sendTime = receiveStart - sendStart;
            info.ttfbMs = receiveStart - start;
        }

        @Override
        public void responseBodyEnd(okhttp3.Call call, long byteCount) {
            info.receiveTime = now() - receiveStart;
            info.totalTime = now() - start;
        }
    }
}
