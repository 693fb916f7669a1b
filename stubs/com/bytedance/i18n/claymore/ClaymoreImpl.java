// Stand-in for the host app's service-locator annotation: marks the implementation of an API that
// ApiUtils.getApi serves (listed, as the host's annotation processor would list it, under
// META-INF/services/<api>).
package com.bytedance.i18n.claymore;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ClaymoreImpl {
    Class<?> value();
}
