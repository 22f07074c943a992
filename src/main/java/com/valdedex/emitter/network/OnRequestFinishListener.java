/*
 * Callback pair telling a caller whether a request succeeded or failed.
 */
package com.valdedex.emitter.network;

public interface OnRequestFinishListener {
    void onSuccess();
    void onFailure();
}
