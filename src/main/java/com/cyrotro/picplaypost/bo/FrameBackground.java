/*
 * Holds one shared frame background, either a solid fill colour or a tiled bitmap pattern, and
 * stores that choice in SharedPreferences. getInstance builds it lazily and restores the saved
 * state. setColor, setPattern and reset rebuild the in-memory Paint and write every field back.
 * getPaint returns the pattern paint while usePattern is set and the colour paint otherwise.
 * usePattern, patternPaint and colorPaint must stay consistent for getPaint to return a usable
 * paint.
 */
package com.cyrotro.picplaypost.bo;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;

import com.cyrotro.picplaypost.utils.FrameUtils;

public class FrameBackground {
	public static String PREFS_NAME = "FRAME_BACKGROUND_PREFS";
	public static String KEY_COLOR = "BACKGROUND_COLOR";
	public static String KEY_IMAGE_ID = "BACKGROUND_IMAGE_ID";
	public static String KEY_USE_PATTERN = "BACKGROUND_USE_PATTERN";
	public static String KEY_IS_DEFAULT = "BACKGROUND_IS_DEFAULT";
	public static int DEFAULT_COLOR = Color.WHITE;
	
	private static FrameBackground instance = null;
	private int color;
	private Paint colorPaint;
	private Bitmap patternBitmap;
	private Paint patternPaint;
	private int patternId;
	private boolean usePattern;

	private FrameBackground() {
	}

	/**
	 * Only the first call reads preferences, so the Context passed on later calls is unused.
	 */
	public static FrameBackground getInstance(Context context) {
		if (instance == null) {
			instance = new FrameBackground();
			instance.loadFromPrefs(context);
		}

		return instance;
	}

	public Paint getPaint() {
		if (usePattern) {
			return patternPaint;
		}

		return colorPaint;
	}

	/**
	 * Turns the pattern off but leaves patternId alone, so the last pattern id is still written to
	 * preferences. A new FILL paint is built on each call.
	 */
	public void setColor(Context context, int color) {
	  this.color = color;
	  this.usePattern = false;

	  Paint background = new Paint();
      background.setColor(this.color);
      background.setStyle(Paint.Style.FILL);
      this.colorPaint = background;
      
      saveToPrefs(context);
	}

	/**
	 * usePattern is set before the bitmap loads. If loading returns null, it falls back to false
	 * and the colour paint stays in use, but the new patternId is still saved. On success the
	 * shader repeats the bitmap in both directions, so a small tile fills any area.
	 */
	public void setPattern(Context context, BackgroundPattern pattern) {
		this.patternId = pattern.getPatternId();
		this.usePattern = true;

		this.patternBitmap = pattern.loadBitmap(context);

		if (this.patternBitmap == null) {
			this.usePattern = false;
			this.patternPaint = null;
			saveToPrefs(context);
		} else {

			saveToPrefs(context);

			BitmapShader shader = new BitmapShader(this.patternBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			Paint paint = new Paint();
			paint.setShader(shader);
			this.patternPaint = paint;
		}
	}

	public void reset(Context context) {
		setColor(context, DEFAULT_COLOR);
		saveToPrefs(context);
	}

	/**
	 * A missing pattern paint forces usePattern off before it is reported.
	 */
	public boolean isPatternActive() {
		if (this.patternPaint == null) {
			this.usePattern = false;
		}
		return this.usePattern;
	}

	public int getColor() {
		return this.color;
	}

	/**
	 * KEY_IS_DEFAULT is always written as false. After any save, loadFromPrefs therefore uses the
	 * stored colour instead of DEFAULT_COLOR. commit writes synchronously.
	 */
	private void saveToPrefs(Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();

		editor.putInt(KEY_COLOR, this.color);
		editor.putInt(KEY_IMAGE_ID, this.patternId);
		editor.putBoolean(KEY_USE_PATTERN, this.usePattern);
		editor.putBoolean(KEY_IS_DEFAULT, false);

		editor.commit();
	}

	/**
	 * Example: on first run isDefault is true, so the colour is white and no pattern is used. If
	 * id 7 was saved with usePattern, setColor runs first so a colour paint exists, then
	 * setPattern runs with the entry whose id is 7. If no entry matches, setColor has already
	 * cleared usePattern and saved that. Both calls write preferences again.
	 */
	private void loadFromPrefs(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		boolean isDefault = sharedPreferences.getBoolean(KEY_IS_DEFAULT, true);
		this.usePattern = sharedPreferences.getBoolean(KEY_USE_PATTERN, false);

		int color = sharedPreferences.getInt(KEY_COLOR, 0);

		if (isDefault) {
			color = DEFAULT_COLOR;
		}

		int imageId = sharedPreferences.getInt(KEY_IMAGE_ID, 0);
		if (!this.usePattern || imageId == 0) {
			setColor(context, color);
		} else {
			setColor(context, color);
			for (BackgroundPattern pattern : FrameUtils.getBackgroundPatterns()) {
				if (pattern.getPatternId() == imageId) {
					setPattern(context, pattern);
					break;
				}
			}
		}
	}
	
	public boolean isUsingPattern() {
		return this.usePattern;
	}
}
