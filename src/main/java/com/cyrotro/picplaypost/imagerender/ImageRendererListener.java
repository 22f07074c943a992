package com.cyrotro.picplaypost.imagerender;

/**
 * Told how far an ImageRenderer has got, in percent; 100 once the file is written.
 */
public interface ImageRendererListener {
    void onProgress(int progress);
}
