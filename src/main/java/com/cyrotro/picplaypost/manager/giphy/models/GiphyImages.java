package com.cyrotro.picplaypost.manager.giphy.models;

/**
 * The renditions of a Giphy item that the app reads: the animated original and its first frame
 * as a still (JSON keys original and original_still).
 */
public class GiphyImages {
    public GiphyMedia original;
    public GiphyMedia originalStill;

    @Override
    public String toString() {
        return "GiphyImages{" +
                "original=" + original +
                ", originalStill=" + originalStill +
                '}';
    }
}
