// Stand-in for the Alipay SDK's H5 pay task (billing: not rebuilt, and the SDK's own PayTask can't
// be instrumented by Robolectric): it takes only Alipay cashier URLs and answers them on another
// thread with "6001" (unpaid), unless a test's own call to setNextResultCode set the code of the
// next payment.
package com.alipay.sdk.app;

import android.app.Activity;
import com.alipay.sdk.util.H5PayResultModel;
import java.net.URI;

public class PayTask {
    private static volatile String nextResultCode;

    public PayTask(Activity activity) {}

    public static void setNextResultCode(String code) {
        nextResultCode = code;
    }

    /** False, so that the page loads it, for any URL but a cashier one. */
    public boolean payInterceptorWithUrl(String url, boolean showLoading, H5PayCallback callback) {
        URI uri = URI.create(url);
        if (uri.getHost() == null || !uri.getHost().endsWith("alipay.com")
                || uri.getPath() == null || !uri.getPath().startsWith("/cashier")) {
            return false;
        }
        H5PayResultModel result = new H5PayResultModel();
        result.setResultCode(nextResultCode == null ? "6001" : nextResultCode);
        nextResultCode = null;
        new Thread(() -> callback.onPayResult(result)).start();
        return true;
    }
}
