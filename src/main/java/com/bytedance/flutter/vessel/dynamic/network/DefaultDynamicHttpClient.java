/*
 * Sends a blocking POST through a ttnet Retrofit service and returns the response body as a
 * string.
 */
package com.bytedance.flutter.vessel.dynamic.network;

import com.bytedance.flutter.vessel.dynamic.log.DynamicLogger;
import com.bytedance.retrofit2.Call;
import com.bytedance.retrofit2.SsResponse;
import com.bytedance.retrofit2.http.Body;
import com.bytedance.retrofit2.http.Headers;
import com.bytedance.retrofit2.http.MaxLength;
import com.bytedance.retrofit2.http.POST;
import com.bytedance.retrofit2.http.Url;
import com.bytedance.retrofit2.mime.TypedByteArray;
import com.bytedance.retrofit2.mime.TypedOutput;
import com.bytedance.ttnet.utils.RetrofitUtils;

/**
 * Use Dynamic Api To Sync Fetch Data
 */

public class DefaultDynamicHttpClient implements IDynamicHttpClient {

    private static final String TAG = "vessel-DefaultDynamicHttpClient";

    @Override
    public String executePost(int regionType, String baseUrl, byte[] content, String contentType) throws Exception {
        // A new service is created for every call, and the full request URL serves both as the
        // base URL and as the @Url argument.
        PluginRequestApi pluginRequestApi = RetrofitUtils.createSsService(baseUrl, PluginRequestApi.class);
        // execute() blocks the calling thread until the response arrives; regionType travels in
        // the parameter annotated @MaxLength.
        SsResponse<String> ssResponse = pluginRequestApi.post(baseUrl, new TypedByteArray(contentType, content, new String[0]), regionType).execute();
        DynamicLogger.d(TAG, "executePost: " + ssResponse.raw().getUrl());
        if (ssResponse.isSuccessful()) {
            return ssResponse.body();
        }
        // A non-successful response yields null rather than an exception, so callers must check
        // for null; failures thrown by execute() still propagate to the caller.
        return null;
    }


    public interface PluginRequestApi {
        @POST
        @Headers("Accept: application/json")
        Call<String> post(@Url String url, @Body TypedOutput body, @MaxLength int regionType);
    }
}
