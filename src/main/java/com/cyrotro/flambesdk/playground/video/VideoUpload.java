/*
 * Bundles the metadata map, the video and thumbnail files and their content types for an upload,
 * and exposes the types as OkHttp MediaType values.
 */
package com.cyrotro.flambesdk.playground.video;

import com.squareup.okhttp.MediaType;

import java.io.File;
import java.util.Map;

public class VideoUpload {
    private Map<String, Object> metadata;
    private File thumbnailFile;
    private File videoFile;
    private String videoContentType;
    private String thumbnailContentType;

    public VideoUpload(Map<String, Object> metadata, String videoContentType,
                       String thumbnailContentType, File thumbnailFile, File videoFile) {
        this.metadata = metadata;
        // Writes both content types into the caller's own map, not a copy, so the map must be
        // mutable and non-null, and the caller sees the added keys.
        metadata.put("videoContentType", videoContentType);
        metadata.put("thumbnailContentType", thumbnailContentType);
        this.videoContentType = videoContentType;
        this.thumbnailContentType = thumbnailContentType;
        this.videoFile = videoFile;
        this.thumbnailFile = thumbnailFile;
    }

    public Map<String, Object> getMetadata() {
        return metadata;
    }

    /**
     * Parses on every call, and OkHttp's MediaType.parse returns null for a malformed string, so a
     * bad type shows up here rather than at construction.
     */
    public MediaType videoMediaType() {
        return MediaType.parse(videoContentType);
    }

    public MediaType thumbnailMediaType() {
        return MediaType.parse(thumbnailContentType);
    }

    public File getVideoFile() {
        return videoFile;
    }

    public File getThumbnailFile() {
        return thumbnailFile;
    }
}
