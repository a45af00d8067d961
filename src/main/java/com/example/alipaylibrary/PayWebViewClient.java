/*
 * Decides every navigation in the payment WebView: non-HTTP URLs are dropped, URLs the PayTask
 * accepts are handed to it with a PayResultListener, and all others are loaded in the same
 * WebView.
 */
package com.example.alipaylibrary;

import android.os.Handler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class PayWebViewClient extends WebViewClient {
    public final Handler handler;
    public final PayParams params;
    public final H5Activity activity;
    public PayWebViewClient(H5Activity activity,Handler handler, PayParams params) {
        this.activity=activity;
        this.handler=handler;
        this.params=params;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        // Any "https" URL already starts with "http"; a URL such as "tel:123" is swallowed without
        // being loaded.
        if (!(url.startsWith("http") || url.startsWith("https"))) {
            return true;
        }

        // When the PayTask accepts the URL, the page itself is not loaded here.
        if (activity.payTask.payInterceptorWithUrl(url, true, new PayResultListener(this,webView,url))) {
            return true;
        }
        webView.loadUrl(url);
        return true;
    }

}
