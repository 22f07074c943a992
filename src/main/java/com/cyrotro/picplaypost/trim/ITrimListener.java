/*
 * Callback through which a trim reports progress values and completion.
 */
package com.cyrotro.picplaypost.trim;

public interface ITrimListener {
    void onProgress(int percentage);
    void onComplete();
}
