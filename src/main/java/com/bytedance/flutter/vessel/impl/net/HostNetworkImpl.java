/*
 * Turns JSON request descriptions from a UI container into asynchronous HTTP calls and reports
 * each outcome to a callback as a map. `request` sends a single body with any method, and
 * `postMultiPart` builds string, binary and file parts. Both route responses through
 * `handleSuccess` and build the same failure map with `status_code`, `code`, `error_message` and
 * `raw_exception`. Only the multipart client is built with `interceptorList`. File download and
 * upload are passed on to a task service, which is fetched from the registry on first use and
 * kept.
 */
package com.bytedance.flutter.vessel.impl.net;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;
import android.view.View;

import com.bytedance.flutter.vessel.VesselEnvironment;
import com.bytedance.flutter.vessel.host.VesselServiceRegistry;
import com.bytedance.flutter.vessel.host.api.network.IHostNetworkService;
import com.bytedance.flutter.vessel.host.api.network.IHostTaskService;
import com.bytedance.flutter.vessel.utils.ByteUtils;
import com.bytedance.flutter.vessel.utils.GsonUtils;
import com.bytedance.frameworks.baselib.network.http.cronet.impl.CronetIOException;
import com.bytedance.frameworks.baselib.network.http.exception.HttpResponseException;
import com.bytedance.retrofit2.Call;
import com.bytedance.retrofit2.Callback;
import com.bytedance.retrofit2.Converter;
import com.bytedance.retrofit2.SsResponse;
import com.bytedance.retrofit2.client.Header;
import com.bytedance.retrofit2.http.AddCommonParam;
import com.bytedance.retrofit2.http.Body;
import com.bytedance.retrofit2.http.ExtraInfo;
import com.bytedance.retrofit2.http.HTTP;
import com.bytedance.retrofit2.http.HeaderList;
import com.bytedance.retrofit2.http.Method;
import com.bytedance.retrofit2.http.Multipart;
import com.bytedance.retrofit2.http.POST;
import com.bytedance.retrofit2.http.PartMap;
import com.bytedance.retrofit2.http.QueryMap;
import com.bytedance.retrofit2.http.Url;
import com.bytedance.retrofit2.intercept.Interceptor;
import com.bytedance.retrofit2.mime.TypedByteArray;
import com.bytedance.retrofit2.mime.TypedFile;
import com.bytedance.retrofit2.mime.TypedInput;
import com.bytedance.retrofit2.mime.TypedOutput;
import com.bytedance.retrofit2.mime.TypedString;
import com.bytedance.transbridgefluimpl.util.Calls;
import com.bytedance.ttnet.http.RequestContext;
import com.bytedance.ttnet.utils.RetrofitUtils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class HostNetworkImpl implements IHostNetworkService {
    private static final String KEY_CODE = "code";
    /**
     * Goes under "code" in every failure map; success maps built by handleSuccess carry no "code"
     * entry.
     */
    private static final int CODE_UNKNOWN_ERROR = -1;
    private static final int CODE_SUCCESS = 0;

    private HostTaskImpl hostTaskImpl;

    /**
     * These interceptors reach only the client built in postMultiPart; request builds its client
     * without them.
     */
    public HostNetworkImpl(List<com.bytedance.retrofit2.intercept.Interceptor>
                                 interceptors) {
        interceptorList = interceptors;
    }

    /**
     * Leaves interceptorList null unless it is assigned later through the public field.
     */
    public HostNetworkImpl(){

    }
    @Override
    public void postMultiPart(View view, JsonObject reqParam, final Calls.RCallBack<Map> rCallBack) {
        Gson gson = new Gson();

        // JsonObject.get returns null for an absent member, so a request without "url" throws here
        // before anything is sent.
        String url = reqParam.get("url").getAsString();
        Map<String, String> header = GsonUtils.isNotNull(reqParam.get("header")) ? gson.fromJson(reqParam.get("header").getAsJsonObject(), new TypeToken<Map<String, String>>() {
        }.getType()) : null;

        Map<String, String> queryMap = GsonUtils.isNotNull(reqParam.get("queryMap")) ? gson.fromJson(reqParam.get("queryMap").getAsJsonObject(), new TypeToken<Map<String, String>>() {
        }.getType()) : null;
        // Each string part map needs "key" and "data"; the whole list is optional.
        List<Map<String, String>> stringParts = GsonUtils.isNotNull(reqParam.get("stringParts")) ? gson.fromJson(reqParam.get("stringParts").getAsJsonArray(), new TypeToken<List<Map<String, String>>>() {
        }.getType()) : null;

        // "data" is replaced in place by its Base64-decoded bytes
        List<Map<String, Object>> binaryParts = GsonUtils.isNotNull(reqParam.get("binaryParts")) ? gson.fromJson(reqParam.get("binaryParts").getAsJsonArray(), new TypeToken<List<Map<String, String>>>() {
        }.getType()) : null;
        if (binaryParts != null) {
            for (Map<String, Object> map : binaryParts) {
                // "data" must be Base64 text. Android's decoder throws IllegalArgumentException on
                // bad input, which escapes this method, so no callback is made.
                map.put("data", Base64.decode((String) map.get("data"), Base64.DEFAULT));
            }
        }

        List<Map<String, String>> fileParts = GsonUtils.isNotNull(reqParam.get("fileParts")) ? gson.fromJson(reqParam.get("fileParts").getAsJsonArray(), new TypeToken<List<Map<String, String>>>() {
        }.getType()) : null;
        // Common parameters are added unless "needCommonParams" is present and false; absent or
        // JSON null both mean true.
        boolean needCommonParams = GsonUtils.isNotNull(reqParam.get("needCommonParams")) ? reqParam.get("needCommonParams").getAsBoolean() : true;
        // A new client is built on every call against the base API URL, with an empty converter
        // factory that overrides nothing.
        ITTNetApi tNetApi = RetrofitUtils.createSsRetrofit(VesselEnvironment.getBaseApiUrl(), interceptorList, new Converter.Factory() {

        }).create(ITTNetApi.class);

        List<Header> headerList = null;
        if (header != null) {
            headerList = new LinkedList<>();
            for (Map.Entry<String, String> entry : header.entrySet()) {
                Header tHeader = new Header(entry.getKey(), entry.getValue());
                headerList.add(tHeader);
            }
        }
        // Parts are keyed by their "key", and the lists are added in the order string, binary,
        // file. A repeated key keeps the last one added; for example, a string part and a file
        // part both keyed "a" leave only the file part.
        Map<String, TypedOutput> parts = new HashMap<>();
        if (stringParts != null) {
            for (Map<String, String> map : stringParts) {
                parts.put(map.get("key"), new TypedString(map.get("data")));
            }
        }

        if (binaryParts != null) {
            for (Map<String, Object> map : binaryParts) {
                parts.put((String) map.get("key"), new TypedByteArray((String) map.get("mimeType"), ByteUtils.toArray(map.get("data")), (String) map.get("fileName")));
            }
        }

        if (fileParts != null) {
            for (Map<String, String> map : fileParts) {
                // For file parts, "data" is a local file path and not content.
                parts.put(map.get("key"), new TypedFile(map.get("mimeType"), new File(map.get("data"))));
            }
        }

        // enqueue returns at once; the callback later runs exactly once, from either onResponse or
        // onFailure.
        Call<TypedInput> call = tNetApi.postMultiPart(url, queryMap, headerList, parts, needCommonParams);
        call.enqueue(new Callback<TypedInput>() {
            @Override
            public void onResponse(Call<TypedInput> call, SsResponse<TypedInput> response) {
                handleSuccess(response, rCallBack);
            }

            @Override
            public void onFailure(Call<TypedInput> call, Throwable throwable) {
                // 600 stands as the status whenever the throwable carries no HTTP status of its
                // own; the two exception types below replace it with theirs.
                int statusCode = 600;
                if (throwable instanceof HttpResponseException) {
                    statusCode = ((HttpResponseException) throwable).getStatusCode();
                }

                if (throwable instanceof CronetIOException) {
                    statusCode = ((CronetIOException) throwable).getStatusCode();
                }

                HashMap<String, Object> resultMap = new HashMap<>();
                resultMap.put("status_code", statusCode);
                resultMap.put(KEY_CODE, CODE_UNKNOWN_ERROR);
                // A null throwable still gets a readable message, and raw_exception is then the
                // Gson form of null.
                String errorMsg = throwable == null ? "Unknown error, please check `raw_exception` field for more exception" : throwable.getLocalizedMessage();
                resultMap.put("error_message", errorMsg);
                resultMap.put("raw_exception", GsonUtils.gson.toJson(throwable));
                rCallBack.onResult(resultMap);
            }
        });
    }

    public List<Interceptor> interceptorList;


    private static final String METHOD_GET = "GET";

    @Override
    public void request(View view, JsonObject reqParam, final Calls.RCallBack<Map> rCallBack) {
        // The method is upper-cased, so "post" becomes "POST"; it defaults to GET when absent or
        // JSON null.
        String method = GsonUtils.isNotNull(reqParam.get("method")) ? reqParam.get("method").getAsString().toUpperCase() : METHOD_GET;
        String dataBase64 = GsonUtils.isNotNull(reqParam.get("data")) ? reqParam.get("data").getAsString() : null;
        byte[] reqData = null;
        if (dataBase64 != null) {
            // The body is optional. Without "data" no body is built, so a plain GET sends none.
            reqData = Base64.decode(dataBase64, Base64.DEFAULT);
        }
        String url = reqParam.get("url").getAsString();
        Pair<List<Header>, String> headerRet =
                generateHeader(reqParam);
        List<Header> headerList = headerRet.first;
        // The Content-Type found by generateHeader becomes the body's MIME type; it is null when
        // the request has no such header.
        String mimeType = headerRet.second;

        TypedByteArray body = null;
        if (reqData != null) {
            body = new TypedByteArray(mimeType, reqData);
        }
        ITTNetApi tNetApi =
                RetrofitUtils.createSsService(VesselEnvironment.getBaseApiUrl(), ITTNetApi.class);
        boolean needCommonParams =
                GsonUtils.isNotNull(reqParam.get("needCommonParams")) ? reqParam.get(
                        "needCommonParams").getAsBoolean() : true;
        boolean followRedirect =
                GsonUtils.isNotNull(reqParam.get("followRedirects")) ? reqParam.get(
                        "followRedirects").getAsBoolean() : true;
        // The RequestContext travels as extra info and carries only the redirect choice, which
        // defaults to true. Any Throwable from setting the field is swallowed so the request still
        // goes out.
        RequestContext requestContext = new RequestContext();
        try {
            requestContext.followRedirectInternal = followRedirect;
        } catch (Throwable e) {
            //can be empty
        }

        Call<TypedInput> call = tNetApi.doRequest(method, url, headerList, body, needCommonParams,
                requestContext);
        call.enqueue(new Callback<TypedInput>() {
            @Override
            public void onResponse(Call<TypedInput> call, SsResponse<TypedInput> response) {
                handleSuccess(response, rCallBack);
            }

            @Override
            public void onFailure(Call<TypedInput> call, Throwable throwable) {
                int statusCode = 600;
                if (throwable instanceof HttpResponseException) {
                    statusCode = ((HttpResponseException) throwable).getStatusCode();
                }

                if (throwable instanceof CronetIOException) {
                    statusCode = ((CronetIOException) throwable).getStatusCode();
                }

                HashMap<String, Object> resultMap = new HashMap<>();
                resultMap.put("status_code", statusCode);
                resultMap.put(KEY_CODE, CODE_UNKNOWN_ERROR);
                String errorMsg = throwable == null ? "Unknown error, please check `raw_exception` field for more exception" : throwable.getLocalizedMessage();
                resultMap.put("error_message", errorMsg);
                resultMap.put("raw_exception", GsonUtils.gson.toJson(throwable));
                // A redirect the network layer would not follow is detected by this text in the
                // message. The map then gets is_redirect, plus the response headers parsed from
                // their JSON string when the exception exposes request info and that string is not
                // empty.
                if (throwable != null && throwable.getMessage() != null &&
                        throwable.getMessage().contains("ERR_TTNET_UNSUPPORTED_REDIRECT")) {
                    resultMap.put("is_redirect", true);
                    if (throwable instanceof CronetIOException) {
                        String responseHeaders =
                                ((CronetIOException) throwable).getRequestInfo().responseHeaders;
                        if (!TextUtils.isEmpty(responseHeaders)) {
                            resultMap.put("headers",
                                    GsonUtils.fromJson(responseHeaders, Map.class));
                        }
                    }
                }
                rCallBack.onResult(resultMap);
            }
        });
    }

    /**
     * Returns the header list, or null when "header" is absent, paired with the Content-Type
     * value. The name is matched without regard to case, so "content-type" counts too. If several
     * spellings appear, the last one iterated wins.
     */
    private Pair<List<Header>, String> generateHeader(JsonObject
                                                              reqParam) {
        Map<String, String> header =
                GsonUtils.isNotNull(reqParam.get("header")) ? GsonUtils.fromJsonToMap(reqParam.get(
                        "header")) : null;
        String mimeType = null;
        List<Header> headerList = null;
        if (header != null) {
            headerList = new LinkedList<>();
            for (Map.Entry<String, String> entry : header.entrySet()) {
                Header tHeader = new Header(entry.getKey(), entry.getValue());
                headerList.add(tHeader);
                if ("Content-Type".equalsIgnoreCase(entry.getKey())) {
                    mimeType = entry.getValue();
                }
            }
        }
        return new Pair<>(headerList, mimeType);
    }


    @SuppressWarnings("unchecked")
    private void handleSuccess(SsResponse<TypedInput> response, Calls.RCallBack<Map> rCallBack) {
        HashMap<String, Object> resultMap = new HashMap<>();
        // Success covers every response delivered to onResponse, so a 404 arrives here with its
        // code and not as a failure.
        resultMap.put("status_code", response.code());
        if (response.headers() != null) {
            Map<String, String> headerMap = new HashMap<>();
            for (Header header : response.headers()) {
                headerMap.put(header.getName(), header.getValue());
                // This match is case-sensitive. An exact "Content-Type" header is also copied
                // under "content-type", so {Content-Type: text/html} yields both keys, while a
                // header already sent as "content-type" is stored once. Repeated header names keep
                // the last value.
                if ("Content-Type".equals(header.getName())) {
                    headerMap.put("content-type", header.getValue());
                }
            }
            resultMap.put("headers", headerMap);
        }
        // The body is included only as raw bytes from a TypedByteArray; any other body type leaves
        // out the "body" key.
        if (response.body() != null && response.body() instanceof TypedByteArray) {
            resultMap.put("body", ((TypedByteArray) response.body()).getBytes());
        }

        rCallBack.onResult(resultMap);
    }

    public interface ITTNetApi {

        @HTTP(method = "{CUSTOM}")
        Call<TypedInput> executeNetwork(@Method("CUSTOM") String method,
                                        @Url String apiUrl,
                                        @HeaderList List<Header> headers,
                                        @Body TypedOutput typedOutput);


        @POST()
        @Multipart
        Call<TypedInput> postMultiPart(@Url String url,
                                       @QueryMap Map<String, String> query,
                                       @HeaderList List<Header> headers,
                                       @PartMap Map<String, TypedOutput> parts,
                                       @AddCommonParam boolean withCommonParam
        );


        @HTTP(method = "{CUSTOM}")
        Call<TypedInput> doRequest(@Method("CUSTOM") String method,
                                   @Url String apiUrl,
                                   @HeaderList List<Header> headers,
                                   @Body TypedOutput typedOutput,
                                   @AddCommonParam boolean withCommonParam,
                                   @ExtraInfo Object extraInfo);
    }

    /**
     * The registered IHostTaskService must be a HostTaskImpl, or the cast throws
     * ClassCastException. The instance is kept for later calls and shared with doUploadFile.
     */
    @Override
    public int doDownloadFile(View containerView, JsonObject reqParam) {
        if (hostTaskImpl == null) {
            hostTaskImpl = (HostTaskImpl) VesselServiceRegistry.getService(IHostTaskService.class);
        }
        return hostTaskImpl.doDownloadFile(containerView, reqParam);
    }

    /**
     * Uses the same lazily fetched task service as doDownloadFile and returns its result
     * unchanged.
     */
    @Override
    public long doUploadFile(View view, JsonObject reqParam) {
        if (hostTaskImpl == null) {
            hostTaskImpl = (HostTaskImpl) VesselServiceRegistry.getService(IHostTaskService.class);
        }
        return hostTaskImpl.doUploadFile(view, reqParam);
    }
}
