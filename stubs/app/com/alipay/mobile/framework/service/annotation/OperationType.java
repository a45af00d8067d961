// Stand-in for the Alipay SDK's RPC operation-type annotation (the SDK is not taken: see PayTask).
package com.alipay.mobile.framework.service.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface OperationType {
    String value();
}
