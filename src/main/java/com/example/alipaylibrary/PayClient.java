/*
 * Declares only the request callback: a result whose handling may fail JSON parsing, or an error
 * message with a code.
 */
package com.example.alipaylibrary;

import net.rentarex.ResponseCallback;

import org.json.JSONException;

public class PayClient {
    public interface RequestCallback extends ResponseCallback {
        void onResponse(Object result) throws JSONException;

        void onError(String msg, int code);
    }
}
