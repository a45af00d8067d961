// Stand-in for the Alipay SDK's H5 pay task (billing, not served): it takes only Alipay cashier
// URLs and answers them on another thread with "6001" (unpaid), unless a test's own call to
// setNextResultCode set the code of the next payment.
package com.alipay.sdk.app;

import android.app.Activity;
import java.net.URI;

public class c {
    private static volatile String nextResultCode;

    public c(Activity activity) {}

    public static void setNextResultCode(String code) {
        nextResultCode = code;
    }

    /** False, so that the page loads it, for any URL but a cashier one. */
    public boolean n(String url, boolean showLoading, b callback) {
        URI uri = URI.create(url);
        if (uri.getHost() == null || !uri.getHost().endsWith("alipay.com")
                || uri.getPath() == null || !uri.getPath().startsWith("/cashier")) {
            return false;
        }
        d.a.e.j.a result = new d.a.e.j.a();
        result.b = nextResultCode == null ? "6001" : nextResultCode;
        nextResultCode = null;
        new Thread(() -> callback.a(result)).start();
        return true;
    }
}
