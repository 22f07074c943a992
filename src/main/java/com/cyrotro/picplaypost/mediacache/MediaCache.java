package com.cyrotro.picplaypost.mediacache;

import java.util.ArrayList;
import java.util.List;

/**
 * Media waiting for a frame instance: FrameInstanceFactory fills the new instance's cells with it
 * and then clears it.
 */
public class MediaCache {
    private final List<CacheItem> media = new ArrayList<>();

    public List<CacheItem> getMedia() {
        return media;
    }

    public void clear() {
        media.clear();
    }
}
