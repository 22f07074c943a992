/*
 * Holds the size fields shared by the video factories and maps frame units into output pixels by
 * multiplying by scale and adding offset.
 */
package com.cyrotro.picplaypost.rendering.common;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

 public abstract class GLVideoFactoryBase
 {

	protected Context context;
	/**
	 * Zero unless a subclass pads the output; it then holds the frame's top-left corner inside the
	 * padded canvas.
	 */
	protected PointF offset = new PointF(0, 0);
	protected int outputWidth;
	protected int outputHeight;
	protected int frameWidth;
	protected int frameHeight;
	protected Rect frameRect;
	protected float scale;

	protected PointF transformPoint(PointF point)
	{
		return this.transformCoords(point.x, point.y);
	}

	protected PointF transformCoords(float x, float y)
	{
		// Scale 1.5 with offset (420, 0) maps (100, 200) to (570, 300).
		float pointX = x * this.scale + this.offset.x;
		float pointY = y * this.scale + this.offset.y;
		return new PointF(pointX, pointY);
	}

	protected RectF transformRect(RectF rect)
	{
		PointF topLeft = this.transformPoint(new PointF(rect.left, rect.top));
		PointF bottomRight = this.transformPoint(new PointF(rect.right, rect.bottom));
		return new RectF(topLeft.x, topLeft.y, bottomRight.x, bottomRight.y);
	}	    
}
