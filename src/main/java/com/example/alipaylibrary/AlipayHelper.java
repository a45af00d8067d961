/*
 * Runs one payment from order request to web checkout, sharing its state through static fields.
 * pay stores the caller's callback under a millisecond key, installs a Handler and builds the
 * order URL; requestOrder fetches it and posts message 1 with the trade number or message 2 on
 * failure. Message 1 records the trade number, calls onPrepare, builds the pay URL and starts
 * H5Activity with the URL, key and params; message 2 reports onError with code 4. setSecret must
 * run before pay, or pay only logs.
 */
package com.example.alipaylibrary;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import net.rentarex.HttpRequestTask;
import net.rentarex.ResponseCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class AlipayHelper {

    /**
     * Appended to both the order and pay URLs; while it is null or empty, pay logs an error and
     * does nothing else.
     */
    public static String secret;
    public static String payUrl;
    public static String orderUrl;
    public static String outTradeNo;
    /**
     * Created by pay and cleared by releaseHandler when H5Activity is destroyed.
     */
    public static Handler handler;
    /**
     * Each entry lives from pay until H5Activity removes it on launch, or until the message-2
     * branch removes it.
     */
    public static Map<Long, PayCallback> callbacks = new HashMap<>();

    /**
     * The request is run by HttpRequestTask, and its result comes back only as Handler messages:
     * what=1 carries the reply's "out_trade_no" under the bundle key "order", and what=2 signals
     * an error.
     */
    public static void requestOrder(String order_url) {
        HttpRequestTask task = new HttpRequestTask(order_url, "");
        task.callback = new PayClient.RequestCallback() {
            @Override
            public void onResponse(Object result) throws JSONException {
                JSONObject json = new JSONObject((String) result);
                // A reply without this field is not treated as an error; message 1 is still sent.
                String s = json.optString("out_trade_no");
                Bundle bundle = new Bundle();
                bundle.putString("order", s);
                Message msg = new Message();
                msg.setData(bundle);
                msg.what = 1;
                // The Handler is read when the reply arrives, so the message goes to whichever
                // Handler was installed last.
                AlipayHelper.getHandler().sendMessage(msg);
            }

            @Override
            public void onError(String msg, int code) {
                Message cancelMsg = new Message();
                cancelMsg.what = 2;
                AlipayHelper.getHandler().sendMessage(cancelMsg);
            }
        };
        task.start();
    }

    public static void pay(Context context, String subject, double totalAmount, String body, PayCallback callback) {
        if (!TextUtils.isEmpty(secret)) {


            PayParams params = new PayParams();
            params.setSubject(subject);
            params.setTotalAmount(totalAmount);
            params.setBody(body);
            // The key travels to H5Activity as the "callbackKey" extra so that the activity can
            // take the callback out of the map.
            final Long key = System.currentTimeMillis();
            AlipayHelper.callbacks.put(key, callback);
            // The no-argument Handler binds to the calling thread's Looper, so pay has to be
            // called on a thread that has one, such as the main thread.
            AlipayHelper.handler = new Handler() {
                @SuppressLint("HandlerLeak")
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case 1:
                            // The trade number is stored first because the pay URL and the params
                            // passed in the Intent are both built from it.
                            AlipayHelper.setOutTradeNo(msg.getData().getString("order"));
                            params.setOutTradeNo(AlipayHelper.getOutTradeNo());
                            // The callback is only read here and stays in the map for H5Activity
                            // to remove.
                            AlipayHelper.getCallback(key).onPrepare(params);
                            AlipayHelper.setPayUrl("http://merchant.example/pay2?out_trade_no=" + AlipayHelper.getOutTradeNo() + "&secret=" + AlipayHelper.getSecret());
                            Intent serviceIntent = new Intent();
                            serviceIntent.setClass(context, H5Activity.class);
                            serviceIntent.putExtra("url", AlipayHelper.getPayUrl());
                            serviceIntent.putExtra("callbackKey",key);
                            serviceIntent.putExtra("callBackParams",params);
                            // NEW_TASK lets the context be a non-Activity context such as the
                            // Application.
                            serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(serviceIntent);
                            break;
                        case 2:
                            // The callback is removed rather than read, so a failed order request
                            // leaves no entry behind.
                            AlipayHelper.removeCallback(key).onError(4,params);
                            break;
                    }


                }
            };
            try {
                // subject and body are URL-encoded as UTF-8, while totalAmount uses Double's text
                // form, so 12.5 gives "12.5" and 10 gives "10.0".
                AlipayHelper.orderUrl = "http://merchant.example/order?"
                        + "subject=" + URLEncoder.encode(subject, "utf-8")
                        + "&total_amount=" + totalAmount
                        + "&body=" + URLEncoder.encode(body, "utf-8")
                        + "&secret=" + AlipayHelper.secret;
                AlipayHelper.requestOrder(AlipayHelper.orderUrl);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            Log.e("Alipay", "请在application中初始化secret");
        }

    }

    public static String getOutTradeNo() {
        return outTradeNo;
    }

    /**
     * Returns the value it was given, so the call can be used inline.
     */
    public static String setOutTradeNo(String outTradeNo) {
        AlipayHelper.outTradeNo = outTradeNo;
        return outTradeNo;
    }

    public static String getPayUrl() {
        return payUrl;
    }

    public static String setPayUrl(String payUrl) {
        AlipayHelper.payUrl = payUrl;
        return payUrl;
    }


    public static String getSecret() {
        return secret;
    }

    public static Handler getHandler() {
        return handler;
    }

    public static PayCallback getCallback(Long key) {
        return callbacks.get(key);
    }

    public static PayCallback removeCallback(Long key) {
        return callbacks.remove(key);
    }

    /**
     * A null argument is ignored, so a secret that has been set cannot be cleared through this
     * method.
     */
    public static void setSecret(String secret) {
        if (secret != null) {
            AlipayHelper.secret = secret;
        }
    }
    public static void releaseHandler(){
        if (handler!=null){
            // Pending messages are dropped before the reference is cleared.
            handler.removeCallbacksAndMessages(null);
            handler=null;
        }
    }
}
