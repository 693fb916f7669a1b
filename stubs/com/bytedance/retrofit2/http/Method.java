// Stand-in for the vendor Retrofit fork's @Method parameter: the call's HTTP verb, filling the
// placeholder of @HTTP(method = "{value}").
package com.bytedance.retrofit2.http;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface Method {
    String value();
}
