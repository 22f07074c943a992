/*
 * Works out image sizes for rendering. getMaxPictureSize opens each camera in turn and keeps the
 * longest side found among all supported picture sizes, never below 1280 and never above 4096.
 * getScale gives the factor that fits an aspect ratio's longer side to a target size.
 */
package com.cyrotro.picplaypost.utils;

import android.hardware.Camera;

import com.cyrotro.picplaypost.bo.AspectRatio;

public class ImageRendererUtils {

	private static int defaultMaxSize = 1280;

	public static int getMaxPictureSize() {

		Camera camera;
		int iMax = defaultMaxSize;
		int iCamNum = Camera.getNumberOfCameras ();

		for ( int i = 0; i < iCamNum; i++ ) {
			// A camera that fails to open is skipped; each opened camera is released before the
			// next is tried.
			if ( ( camera = openCamera ( i ) ) != null ) {
				iMax = Math.max ( iMax, getLargestPictureDimension( camera ) );
				camera.release ();
			}
		}
		return iMax > 4096 ? 4096 : iMax;
	}


	public static float getScale ( AspectRatio srcRatio, int reqMaxSize ) {

		float max = Math.max ( srcRatio.getWidth (), srcRatio.getHeight () );
		// This is float division: width 4, height 3 and a target of 1280 give 1280 / 4 = 320.0,
		// and a ratio with both sides 0 gives infinity.
		return reqMaxSize / max;
	}

	private static Camera openCamera ( int i ) {
		Camera camera;
		try {
			camera = Camera.open ( i );
		} catch ( Exception e ) {
			e.printStackTrace ();
			camera = null;
		}
		return camera;
	}

	private static int getLargestPictureDimension ( Camera camera ) {
		int max = 0;
		Camera.Parameters params = camera.getParameters ();
		// Width and height are both compared, so a 3264 x 2448 size contributes 3264 whatever its
		// orientation.
		for ( Camera.Size size : params.getSupportedPictureSizes () ) {
			max = Math.max ( size.width, max );
			max = Math.max ( size.height, max );
		}
		return max;
	}

}
