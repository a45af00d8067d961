/*
 * Runs on the worker thread started by PayResultListener and only posts a ResultDispatcher to
 * H5Activity's Handler, so the dispatch runs on that Handler's thread.
 */
package com.example.alipaylibrary;

public class PostResultRunnable implements Runnable {
    public final PayResultListener listener;
    public final String resultCode;
    public PostResultRunnable(PayResultListener listener, String resultCode) {
        this.listener=listener;
        this.resultCode=resultCode;
    }
    @Override
    public void run() {
        listener.client.handler.post(new ResultDispatcher(this));
    }
}
