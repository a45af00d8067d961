/*
 * On the Handler's thread it reloads the intercepted URL, maps the SDK result code to one
 * PayCallback method with the client's params, then finishes H5Activity.
 */
package com.example.alipaylibrary;

import android.util.Log;

public class ResultDispatcher implements Runnable {
    public final PostResultRunnable postRunnable;
    public ResultDispatcher(PostResultRunnable postRunnable){
        this.postRunnable=postRunnable;
    }
    @Override
    public void run() {
        postRunnable.listener.webView.loadUrl(postRunnable.listener.url);
        Log.e("H5Activity",""+postRunnable.resultCode);
        // 9000 goes to onSuccess, 8000 to onProcessing, 6001 to onCancel, 6002 to onError(3) and
        // 4000 to onError(2). Any other code calls nothing.
        if (postRunnable.resultCode.equals("9000")) {
            // Each branch checks for null because the activity holds no callback when its key had
            // no entry in the map.
            if (postRunnable.listener.client.activity.callback != null) {
                postRunnable.listener.client.activity.callback.onSuccess(postRunnable.listener.client.params);
            }
        } else if (postRunnable.resultCode.equals("8000")) {
            if (postRunnable.listener.client.activity.callback != null) {
                postRunnable.listener.client.activity.callback.onProcessing(postRunnable.listener.client.params);
            }
        } else if (postRunnable.resultCode.equals("6001")) {
            if (postRunnable.listener.client.activity.callback != null) {
                postRunnable.listener.client.activity.callback.onCancel(postRunnable.listener.client.params);
            }
        } else if (postRunnable.resultCode.equals("6002")) {
            if (postRunnable.listener.client.activity.callback != null) {
                postRunnable.listener.client.activity.callback.onError(3,postRunnable.listener.client.params);
            }
        } else if (postRunnable.resultCode.equals("4000")) {
            if (postRunnable.listener.client.activity.callback != null) {
                postRunnable.listener.client.activity.callback.onError(2,postRunnable.listener.client.params);
            }
        }
        // Runs for every code, including unmatched ones; the activity's onDestroy then releases
        // AlipayHelper's Handler.
        postRunnable.listener.client.activity.finish();
    }
}
