package com.example.alipaylibrary;

import android.text.TextUtils;
import android.webkit.WebView;

public class PayResultListener implements com.alipay.sdk.app.b {
    public final PayWebViewClient client;
    public final WebView webView;
    public final String url;

    @Override
    public void a(d.a.e.j.a result) {
        String statusCode = result.b;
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
