/*
 * Hosts the payment web page. onCreate reads the pay URL, callback key and PayParams from the
 * launching Intent, takes the callback out of AlipayHelper's map and loads the URL in a WebView
 * built in code. PayWebViewClient routes navigations through the PayTask created here. Results
 * reach the callback through ResultDispatcher, which then finishes this activity. onDestroy tears
 * down the WebView and releases AlipayHelper's Handler.
 */
package com.example.alipaylibrary;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.alipay.sdk.app.PayTask;

public class H5Activity extends Activity {
    public WebView webView;
    public PayTask payTask;
    public String url;
    /**
     * Set once in onCreate and read by ResultDispatcher; it is null when no callback was stored
     * under the key.
     */
    public PayCallback callback;


    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView history first and leaves the activity only when there is nothing
        // left to go back to.
        if (webView.canGoBack()) {
            //执行后退
            webView.goBack();
        } else {
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // The Android framework requires this to come before setContentView.
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);  //去掉标题栏
        LinearLayout container = new LinearLayout(getApplicationContext());

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        container.setOrientation(LinearLayout.VERTICAL);      //设置容器垂直排列


        setContentView(container, lp);
        // This has to exist before the page loads, because PayWebViewClient calls it on every HTTP
        // navigation.
        payTask = new PayTask(this);
        // Bound to this activity's thread, so results posted by PostResultRunnable run where the
        // WebView can be touched.
        final Handler handler = new Handler();
        WebView.setWebContentsDebuggingEnabled(true);


        url = getIntent().getStringExtra("url");
        // Removing the entry makes this activity the callback's only holder; a missing extra falls
        // back to key 0.
        callback = AlipayHelper.removeCallback(getIntent().getLongExtra("callbackKey",0));
        PayParams params = getIntent().getParcelableExtra("callBackParams");


        webView = new WebView(getApplicationContext());
        // The same params object is reused, and the weight of 1 lets the WebView fill the
        // container.
        lp.weight = 1;
        webView.setVisibility(View.VISIBLE);
        container.addView(webView, lp);

        WebSettings webSetting = webView.getSettings();
        //允许js代码
        webSetting.setJavaScriptEnabled(true);
        webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
        CookieManager.getInstance().setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        //允许SessionStorage/LocalStorage存储
        webSetting.setDomStorageEnabled(true);
        webView.setVerticalScrollbarOverlay(true);
        webView.setWebViewClient(new PayWebViewClient(this,handler,params));
        webView.loadUrl(url);

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check, together with nulling the field, makes the teardown run only once.
        if (webView != null) {
            webView.removeAllViews();
            try {
                webView.destroy();
            } catch (Throwable throwable) {
            }
            webView = null;
            finish();
        }
        AlipayHelper.releaseHandler();
    }
}
