/*
 * Declares one generic call for a Retrofit-style client. The verb, URL, header list, body,
 * response length limit, common-parameter flag and extra info all come from arguments, and the raw
 * response body comes back as TypedInput inside a Call.
 */
package com.example.meego_network.ttnet;

import com.bytedance.retrofit2.Call;
import com.bytedance.retrofit2.client.Header;
import com.bytedance.retrofit2.http.AddCommonParam;
import com.bytedance.retrofit2.http.Body;
import com.bytedance.retrofit2.http.ExtraInfo;
import com.bytedance.retrofit2.http.HTTP;
import com.bytedance.retrofit2.http.HeaderList;
import com.bytedance.retrofit2.http.MaxLength;
import com.bytedance.retrofit2.http.Method;
import com.bytedance.retrofit2.http.Url;
import com.bytedance.retrofit2.mime.TypedInput;
import com.bytedance.retrofit2.mime.TypedOutput;

import java.util.List;

public interface MGNetApi {

    @HTTP(method = "{CUSTOM}")
    Call<TypedInput> doRequest(
            @MaxLength int maxLength,
            @Method("CUSTOM") String method,
            @Url String url,
            @HeaderList List<Header> headers,
            @Body TypedOutput body,
            @AddCommonParam boolean addCommonParams,
            @ExtraInfo Object extraInfo
    );
}
