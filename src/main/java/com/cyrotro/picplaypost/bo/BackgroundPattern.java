/*
 * Pairs a pattern id and a preview id with an asset path, and decodes that asset into a Bitmap
 * when asked.
 */
package com.cyrotro.picplaypost.bo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.IOException;
import java.io.InputStream;

public class BackgroundPattern {
	private int getPatternId;
	private String assetPath;
	private int previewId;
	
	public BackgroundPattern(int getPatternId, String assetPath, int previewId) {
		this.getPatternId = getPatternId;
		this.assetPath = assetPath;
		this.previewId = previewId;
	}

	public int getPatternId() {
		return getPatternId;
	}
	
	public int getPreviewId() {
		return previewId;
	}
	
	/**
	 * The asset is opened and decoded on every call, with no caching. Any exception while opening
	 * or decoding is printed and null is returned, as it also is when BitmapFactory cannot decode
	 * the stream, so callers must check for null. The stream is closed in finally whether or not
	 * decoding worked.
	 */
	public Bitmap loadBitmap(Context context) {
	  InputStream inputStream = null;
      Bitmap pattern = null;

      try {
      	inputStream = context.getAssets().open(assetPath);
          pattern = BitmapFactory.decodeStream(inputStream);
      } catch (Exception e) {
      	ThrowableExtension.printStackTrace(e);
      } finally {
          if (inputStream != null) {
              try {
                  inputStream.close();
              } catch (IOException e) {
              	ThrowableExtension.printStackTrace(e);
              }
          }
      }
      
      return pattern;
	}
}
