package com.ixrovik.virtuoso.interfaces;

/**
 * {@link IPPServerResultListener}
 * The callback interface of the screens that take the server's results as onResultSuccess and
 * onResultFailure.
 */
public interface IPPServerResultListener {

    void onResultSuccess(int reqid, int arg1, int arg2, Object result, String responseTag);

    void onResultFailure(int reqid, int arg1, int arg2, Object result, String responseTag);
}
