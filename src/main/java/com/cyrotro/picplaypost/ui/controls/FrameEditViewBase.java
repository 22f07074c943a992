/*
 * Holds the frame-to-view transform shared with FrameEditView: a frame point p maps to p·scale +
 * offset, and view points map back through the inverse. fitFrameToView chooses the starting scale
 * and offset, records minScale and sets scaledFrameBounds, which the subclass treats as the sign
 * that layout is done.
 */
package com.cyrotro.picplaypost.ui.controls;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public abstract class FrameEditViewBase extends View {

	protected int frameWidth;
	protected int frameHeight;

	// current scale factor from frame to view coordinates
	protected float scale;

	protected float minScale;

	protected Rect scaledFrameBounds; // this is frame bounds over view

	public FrameEditViewBase(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public FrameEditViewBase(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FrameEditViewBase(Context context) {
		super(context);
	}

	protected PointF offset = new PointF(0, 0); // view position of the frame's top left corner

	protected PointF savedOffset = null;

	protected void fitFrameToView() {
		if (offset == null) {
			offset = new PointF(0, 0);
		}
		// A frame that fits keeps scale 1; otherwise the larger shrink that still fits is used,
		// e.g. a 2000×1000 frame in a 1000×800 view gives min(0.5, 0.8) = 0.5.
		if (getHeight() >= frameHeight && getWidth() >= frameWidth) {
			scale = 1;
		}
		else {
			scale = 0;
			scale = Math.max(Math.min(getWidth() / (float)frameWidth, getHeight() / (float)frameHeight), scale);
			scale = Math.min(1, scale);
		}

		float scaledWidth = scale * frameWidth;
		float scaledHeight = scale * frameHeight;

		// When the scaled frame is smaller than the view, the lower bound exceeds the half-gap
		// upper bound, so the frame is centred: 500 tall in 800 gives offset.y 150; a larger frame
		// keeps its offset between view minus frame size and 0.
		offset.x = Math.max(offset.x, getWidth() - scaledWidth);
		offset.y = Math.max(offset.y, getHeight() - scaledHeight);

		float maxOffsetX = Math.max(0, (getWidth() - scaledWidth) / 2);
		float maxOffsetY = Math.max(0, (getHeight() - scaledHeight) / 2);

		offset.x = Math.min(offset.x, maxOffsetX);
		offset.y = Math.min(offset.y, maxOffsetY);

		// also basic scale
		minScale = scale;

		scaledFrameBounds = toRect(toViewRect(new Rect(0, 0, frameWidth, frameHeight)));
	}

	public PointF toFramePoint(PointF pt) {
		return toFrameCoords(pt.x, pt.y);
	}

	public PointF toFrameCoords(float x, float y) {
		if (offset == null) {
			return null;
		}
		// Inverse of toViewCoords: at scale 0.5 and offset (0, 150), view (100, 200) becomes frame
		// (200, 100).
		float ofx = (x - offset.x) / scale;
		float ofy = (y - offset.y) / scale;

		PointF ofp = new PointF(ofx, ofy);
		return ofp;
	}


	protected PointF toViewPoint(PointF pt) {
		return toViewCoords(pt.x, pt.y);
	}

	protected PointF toViewCoords(float x, float y) {
		float ofx = x * scale + offset.x;
		float ofy = y * scale + offset.y;
		return new PointF(ofx, ofy);
	}

	protected RectF toViewRect(Rect frame) {
		return toViewRect(toRectF(frame));
	}

	protected RectF toViewRect(RectF frameRect) {
		PointF topLeft = toViewPoint(new PointF(frameRect.left, frameRect.top));
		PointF bottomRight = toViewPoint(new PointF(frameRect.right, frameRect.bottom));
		return new RectF(topLeft.x, topLeft.y, bottomRight.x, bottomRight.y);
	}

	protected RectF toRectF(Rect rect) {
		return new RectF(rect.left, rect.top, rect.right, rect.bottom);
	}

	protected Rect toRect(RectF rect) {
		// The casts truncate toward zero, so fractional edges move inward on positive values: 10.9
		// becomes 10.
		return new Rect((int)rect.left, (int)rect.top, (int)rect.right, (int)rect.bottom);
	}

}
