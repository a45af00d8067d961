/*
 * Receives the Alipay SDK's result for one intercepted URL and hands any non-empty result code to
 * a new thread that runs PostResultRunnable. It keeps the client, WebView and URL so the
 * dispatcher can reach them.
 */
package com.example.alipaylibrary;

import android.text.TextUtils;
import android.webkit.WebView;

import com.alipay.sdk.app.H5PayCallback;
import com.alipay.sdk.util.H5PayResultModel;

public class PayResultListener implements H5PayCallback {
    public final PayWebViewClient client;
    public final WebView webView;
    public final String url;

    @Override
    public void onPayResult(H5PayResultModel result) {
        String statusCode = result.getResultCode();
        // With an empty code nothing is dispatched and the activity stays open.
        if (!TextUtils.isEmpty(statusCode)) {
            new Thread(new PostResultRunnable(this,statusCode)).start();
        }
    }

    public PayResultListener(PayWebViewClient client, WebView webView,String url) {
        this.client=client;
        this.webView=webView;
        this.url=url;
    }

}
