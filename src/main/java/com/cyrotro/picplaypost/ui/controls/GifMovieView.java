/*
 * Plays an android.graphics.Movie by redrawing continuously: each onDraw picks a position in the
 * movie from the uptime elapsed since the first draw, wraps it by the movie's duration, draws that
 * frame at the origin, and invalidates to schedule the next draw. The view always measures itself
 * to movieWidth by movieHeight, whatever its parent offers.
 */
package com.cyrotro.picplaypost.ui.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

public class GifMovieView extends View {
	
	private Movie movie;
	private long movieDuration;
	private long startTime;
	private int movieWidth;
	private int movieHeight;
	
	public GifMovieView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GifMovieView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
	 @Override
	 protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	     setMeasuredDimension(movieWidth, movieHeight);
	 }
	 
	 public int getMovieWidth() {
		return movieWidth;
	}

	public int getMovieHeight() {
		return movieHeight;
	}

	public long getMovieDuration() {
		return movieDuration;
	}
	
	 @Override
	 protected void onDraw(Canvas canvas) {
	     long now = SystemClock.uptimeMillis();

	     // A startTime of zero marks the first draw, so playback is timed from when the view first
	     // appears.
	     if (startTime == 0) {
	         startTime = now;
	     }

	     if (movie != null) {

	         int duration = movie.duration();

	         // A duration of zero is replaced by 1000 ms so the modulo below never divides by
	         // zero.
	         if (duration == 0) {
	             duration = 1000;
	         }

	         // Elapsed time wraps so the movie loops; 2500 ms elapsed on a 1000 ms movie gives
	         // position 500.
	         int relTime = (int) ((now - startTime) % duration);

	         movie.setTime(relTime);
	         movie.draw(canvas, 0, 0);
	         invalidate();
	     }
	 }

}
