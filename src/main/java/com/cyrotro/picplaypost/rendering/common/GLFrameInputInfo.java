/*
 * Holds everything a renderer needs for one composition: output size, frame rate, an overlay
 * bitmap, output settings, a source URI, per-slot placeholder data, playback flags, a song and a
 * duration. A builder such as GLVideoFactory fills it through the setters and the public width and
 * height fields, and the rendering side reads it back; nothing here validates the values.
 */
package com.cyrotro.picplaypost.rendering.common;

import android.graphics.Bitmap;
import android.net.Uri;

import java.util.ArrayList;

public class GLFrameInputInfo 
{
    //Rendering properties
    public int height;
    /**
     * Set directly by the factory to the output size, which includes any square padding around the
     * frame.
     */
    public int width;
    private Bitmap bitmap;  
    private int rotation;
    private int frameRate;
    private GLOutputInfo output;
    private Uri uri;
    /**
     * Starts empty, but setPlaceholders can swap in any list, including null; entries are null for
     * slots without loaded media.
     */
    private ArrayList<GLPlaceholderInfo> placeholders = new ArrayList<GLPlaceholderInfo>();
    private boolean looping;
    private boolean muted;
    private GLSongInfo song;
    private float duration;
	private boolean reversed;
	private boolean audioEnabled;
 
	/**
	 * Counts list entries, so slots holding null still count; a null list yields 0.
	 */
	public int getPlaceholderCount() {
		if(placeholders == null)
			return 0;
		
		return placeholders.size();
	}
	
    public ArrayList<GLPlaceholderInfo> getPlaceholders() {
        return placeholders;
    }

    public void setPlaceholders(ArrayList<GLPlaceholderInfo> placeholders) {
        this.placeholders = placeholders;
    }

    public boolean isLooping() {
        return looping;
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    public boolean isMuted() {
        return muted;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public GLOutputInfo getOutput() {
        return output;
    }

    public void setOutput(GLOutputInfo output) {
        this.output = output;
    }

    public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public int getFrameRate() {
        return frameRate;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public GLSongInfo getSong() {
        return song;
    }

    public void setSong(GLSongInfo song) {
        this.song = song;
    }

	public boolean isReversed() {
		return reversed;
	}

	public void setReversed(boolean reversed) {
		this.reversed = reversed;
	}

	public void setRotation(int rotation) {
		this.rotation = rotation;
	}

	public Uri getUri() {
		return uri;
	}

	public void setUri(Uri uri) {
		this.uri = uri;
	}

	/**
	 * Stored as a float but returned truncated toward zero, so 2.9 comes back as 2.
	 */
	public int getDuration() {
		return (int)duration;
	}

	public void setDuration(float duration) {
		this.duration = duration;
	}

	public boolean isAudioEnabled() {
		return audioEnabled;
	}

	public void setAudioEnabled(boolean audioEnabled) {
		this.audioEnabled = audioEnabled;
	}
	
	
	

}
