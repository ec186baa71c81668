package com.ixrovik.virtuoso.listeners;

/**
 * {@link ResponseListener}
 * The response listener callback interface for communication with service layer.
 */
public interface ResponseListener {

    /**
     * Event callback when successful
     *
     * @param what to obtain matching Handler
     * @param arg1 the first argument
     * @param arg2 the second argument
     * @param obj  the object
     * @param tag  a string of custom identification
     */
    void onSuccess(int what, int arg1, int arg2, Object obj, String tag);

    /**
     * Event callback when unsuccessful
     *
     * @param what to obtain matching Handler
     * @param arg1 the first argument
     * @param arg2 the second argument
     * @param obj  the object
     * @param tag  a string of custom identification
     */
    void onFailure(int what, int arg1, int arg2, Object obj,
                   String tag);
}
