// Stand-in for the Alipay SDK's pay result callback (billing: not rebuilt, and the SDK's PayTask
// can't be instrumented by Robolectric).
package com.alipay.sdk.app;

import com.alipay.sdk.util.H5PayResultModel;

public interface H5PayCallback {
    void onPayResult(H5PayResultModel result);
}
