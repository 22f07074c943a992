/*
 * Holds one GIF entry of a Giphy response as filled in by Gson, and exposes its optional parts as
 * Guava Optionals. Plain string fields are wrapped with Optional.fromNullable. Media getters start
 * from optionalImages, narrow to the original or original-still rendition, then read one member,
 * passing each step through Optionals.flatMap or transform so a missing images block or rendition
 * yields absent. toString prints every raw field for logging.
 */
package com.cyrotro.picplaypost.manager.giphy.models;

import com.cyrotro.flambesdk.util.Dimensions;
import com.cyrotro.flambesdk.util.Optionals;
import com.google.common.base.Function;
import com.google.common.base.Optional;

public class GiphyData {
    public String type;
    public String id;
    public String url;
    public String bitlyGifUrl;
    public String bitlyUrl;
    public String embedUrl;
    public String username;
    public String source;
    public String rating;
    public String caption;
    public String contentUrl;
    public String importDatetime;
    public String rendingDatetime;
    /**
     * Renditions of the GIF; stays null when the JSON has no such block.
     */
    public GiphyImages images;

    /**
     * Reads the mp4 member of the original rendition, so it is absent when the response carries no
     * mp4 for it.
     */
    public Optional<String> getVideoUrl() {
        return Optionals.flatMap(optionalOriginal(), new Function<GiphyMedia, Optional<String>>() {
            @Override
            public Optional<String> apply(GiphyMedia input) {
                return Optional.fromNullable(input.mp4);
            }
        });
    }

    /**
     * Unlike the other media getters, dereferences images and images.original directly, so both
     * must be non-null; only a null url maps to absent.
     */
    public Optional<String> getOriginalUrl() {
        return Optional.fromNullable(images.original.url);
    }

    public Optional<String> getType() {
        return Optional.fromNullable(type);
    }

    public Optional<String> getSource() {
        return Optional.fromNullable(source);
    }

    public Optional<String> getGifUrl() {
        return Optionals.flatMap(optionalOriginal(), new Function<GiphyMedia, Optional<String>>() {
            @Override
            public Optional<String> apply(GiphyMedia input) {
                return Optional.fromNullable(input.url);
            }
        });
    }

    /**
     * Same pattern as getGifUrl, but over the originalStill rendition instead of original.
     */
    public Optional<String> getStillUrl() {
        Optional<GiphyMedia> media = optionalOriginalStill();
        Optional<String> url = Optionals.flatMap(media, new Function<GiphyMedia, Optional<String>>() {
            @Override
            public Optional<String> apply(GiphyMedia input) {
                return Optional.fromNullable(input.url);
            }
        });

        return url;
    }

    /**
     * Guava's transform needs a non-null function result; a Dimensions is always built here, so
     * absence comes only from a missing images block or original rendition.
     */
    public Optional<Dimensions> getDimensions() {
        return optionalOriginal().transform(new Function<GiphyMedia, Dimensions>() {
            @Override
            public Dimensions apply(GiphyMedia input) {
                return new Dimensions(input.width, input.height);
            }
        });
    }

    /**
     * Absent when images or the original rendition is missing; otherwise carries the frames member
     * of the original.
     */
    public Optional<Integer> getFrameCount() {
        return optionalOriginal().transform(new Function<GiphyMedia, Integer>() {
            @Override
            public Integer apply(GiphyMedia input) {
                return input.frames;
            }
        });
    }

    public Optional<String> getUsername() {
        return Optional.fromNullable(username);
    }

    public Optional<String> getCaption() {
        return Optional.fromNullable(caption);
    }

    /**
     * Returns the same source field as getSource.
     */
    public Optional<String> getSourceWebsite() {
        return Optional.fromNullable(source);
    }

    /**
     * Same pattern as getFrameCount, over the size member of the original rendition.
     */
    public Optional<Integer> getGifFileSize() {
        return optionalOriginal().transform(new Function<GiphyMedia, Integer>() {
            @Override
            public Integer apply(GiphyMedia input) {
                return input.size;
            }
        });
    }

    private Optional<GiphyMedia> optionalOriginalStill() {
        return Optionals.flatMap(optionalImages(), new Function<GiphyImages, Optional<GiphyMedia>>() {
            @Override
            public Optional<GiphyMedia> apply(GiphyImages input) {
                return Optional.fromNullable(input.originalStill);
            }
        });
    }

    /**
     * Shared first step of getVideoUrl, getGifUrl, getDimensions, getFrameCount and
     * getGifFileSize.
     */
    private Optional<GiphyMedia> optionalOriginal() {
        return Optionals.flatMap(optionalImages(), new Function<GiphyImages, Optional<GiphyMedia>>() {
            @Override
            public Optional<GiphyMedia> apply(GiphyImages input) {
                return Optional.fromNullable(input.original);
            }
        });
    }

    /**
     * Root of every Optional chain in this class except getOriginalUrl.
     */
    private Optional<GiphyImages> optionalImages() {
        return Optional.fromNullable(images);
    }

    @Override
    public String toString() {
        return "GiphyData{" +
                "type='" + type + '\'' +
                ", id='" + id + '\'' +
                ", url='" + url + '\'' +
                ", bitlyGifUrl='" + bitlyGifUrl + '\'' +
                ", bitlyUrl='" + bitlyUrl + '\'' +
                ", embedUrl='" + embedUrl + '\'' +
                ", username='" + username + '\'' +
                ", source='" + source + '\'' +
                ", rating='" + rating + '\'' +
                ", caption='" + caption + '\'' +
                ", contentUrl='" + contentUrl + '\'' +
                ", importDatetime='" + importDatetime + '\'' +
                ", rendingDatetime='" + rendingDatetime + '\'' +
                ", images=" + images +
                '}';
    }
}
