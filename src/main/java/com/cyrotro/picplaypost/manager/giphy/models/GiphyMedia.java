package com.cyrotro.picplaypost.manager.giphy.models;

/**
 * One rendition of a Giphy item (the original, its still, ...): where the GIF and its mp4 are, and
 * its size. Parsed with underscore naming, as GiphyManager sets up Gson.
 */
public class GiphyMedia {
    public String url;
    public String mp4;
    public int width;
    public int height;
    public int size;
    public int frames;

    @Override
    public String toString() {
        return "GiphyMedia{" +
                "url='" + url + '\'' +
                ", mp4='" + mp4 + '\'' +
                ", width=" + width +
                ", height=" + height +
                ", size=" + size +
                ", frames=" + frames +
                '}';
    }
}
