/*
 * Caller's payment listener; onError gets code 4 from AlipayHelper, and 2 or 3 from
 * ResultDispatcher.
 */
package com.example.alipaylibrary;

public interface PayCallback{
    void onPrepare(PayParams params);
    void onProcessing(PayParams params);

    void onCancel(PayParams params);
     void onError(int code,PayParams params);

    void onSuccess(PayParams params);
}
