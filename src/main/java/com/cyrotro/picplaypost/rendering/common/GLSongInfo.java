package com.cyrotro.picplaypost.rendering.common;

import com.cyrotro.picplaypost.bo.SongInfo;

/**
 * The collage's song as the renderer reads it: path, duration and the trimmed start and end, in
 * milliseconds, as the picked song holds them. Only an enabled song with a path is played.
 */
public class GLSongInfo extends SongInfo {
    private boolean enabled;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isValid() {
        return enabled && getPath() != null;
    }
}
