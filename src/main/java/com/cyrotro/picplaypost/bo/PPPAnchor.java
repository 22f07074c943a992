/*
 * Models a drag handle on one side of a placeholder. It holds its side code, a selection flag, a
 * centre point, and two squares around that centre. Their sizes are pixel values scaled by screen
 * density.
 */
package com.cyrotro.picplaypost.bo;

import android.content.res.Resources;
import android.graphics.PointF;
import android.graphics.RectF;

public class PPPAnchor {
	/**
	 * Both sizes are 10 density-independent units turned into pixels and truncated. For example,
	 * density 2.0 gives 20 px.
	 */
	private static int anchorRadius = (int) (Resources.getSystem().getDisplayMetrics().density * 10);
	private static int outlineWidth = (int) (Resources.getSystem().getDisplayMetrics().density * 10);
	
	private PointF center;
	private boolean selected;

	// 0 - left, 1 - top, 2 - right, 3 - bottom
	private int side;
	private RectF hitRect;
	private RectF outerRect;

	public PPPAnchor(int side) {
		setSide(side);
		selected = false;
	}

	/**
	 * Example with 20 px sizes at (100, 50): hitRect spans 80..120 by 30..70, and outerRect spans
	 * 60..140 by 10..90. Until this runs, the centre and both rects are null.
	 */
	public void setCenter(float x, float y) {
		center = new PointF(x, y);
		hitRect = new RectF(x - anchorRadius, y - anchorRadius, x + anchorRadius, y + anchorRadius);
		outerRect = new RectF(x - anchorRadius - outlineWidth, y - anchorRadius - outlineWidth, x + anchorRadius
		    + outlineWidth, y + anchorRadius + outlineWidth);
	}

	/**
	 * Builds the same square as hitRect around any point, without moving the anchor.
	 */
	public RectF rectAround(float x, float y) {
		return new RectF(x - anchorRadius, y - anchorRadius, x + anchorRadius, y + anchorRadius);
	}

	public PointF getCenter() {
		return center;
	}

	public int getSide() {
		return side;
	}

	private void setSide(int side) {
		this.side = side;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public RectF getOuterRect() {
		return outerRect;
	}

}
