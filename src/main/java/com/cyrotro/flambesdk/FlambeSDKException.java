/*
 * Pairs a fixed English exception message with an Android string resource id, so callers can show
 * translated text. The static factories choose between the service-unavailable and the
 * action-failed resource, with or without a cause.
 */
package com.cyrotro.flambesdk;

import android.content.Context;

import cyrotro.flambesdk.R;

public class FlambeSDKException extends Exception {


    private int messageResId;

    public FlambeSDKException(String message, Throwable throwable, int messageResId) {
        super(message, throwable);
        this.messageResId = messageResId;
    }

    public FlambeSDKException(String message, int messageResId) {
        super(message);
        this.messageResId = messageResId;
    }

    public static FlambeSDKException apiException(Throwable throwable) {
        return new FlambeSDKException("Service currently unavailable", throwable, R.string.apiException);
    }

    public static FlambeSDKException sessionException() {
        return new FlambeSDKException("Unable to perform action", R.string.sessionException);
    }

    public static FlambeSDKException sessionExceptionWithCause(Throwable cause) {
        return new FlambeSDKException("Unable to perform action", cause, R.string.sessionException);
    }


    /**
     * Looks the stored id up through the given Context at call time, so the text follows that
     * context's current locale.
     */
    public String resolveMessage(Context context) {

        return context.getString(messageResId);
    }
}
