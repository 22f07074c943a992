/*
 * Gson model of a video record whose page, video file and thumbnail are each a nested object that
 * carries only a url.
 */
package com.cyrotro.flambesdk.playground.video;

import com.google.gson.annotations.Expose;

public class FlambeVideo {
    @Expose private Page page;
    @Expose private Video video;
    @Expose private Thumbnail thumbnail;

    /**
     * Each getter returns null when its key was absent from the parsed JSON, so callers must check
     * before calling getUrl.
     */
    public Page getPage() { return page;  }
    public Video getVideo() { return video; }
    public Thumbnail getThumbnail() { return thumbnail; }

    public class Page {
        @Expose private String url;

        public String getUrl() {
            return url;
        }
    }

    public class Video {
        @Expose private String url;

        public String getUrl() {
            return url;
        }
    }

    public class Thumbnail {
        @Expose private String url;

        public String getUrl() {
            return url;
        }
    }
}
