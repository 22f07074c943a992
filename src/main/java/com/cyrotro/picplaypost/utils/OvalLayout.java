/*
 * A RelativeLayout that paints a filled circle with a white ring, centred in its measured area and
 * sized from a dimension resource, beneath its child views.
 */
package com.cyrotro.picplaypost.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.cyrotro.picplaypost.R;

public class OvalLayout extends RelativeLayout{

	private float radius = 60f;
	private Paint fillPaint;
	private Paint strokePaint;
	private Paint borderPaint;


	public OvalLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.fillPaint = new Paint();
		this.fillPaint.setARGB(255, 0, 206, 209);
		this.fillPaint.setAntiAlias(true);
		this.fillPaint.setStyle(Style.FILL);
		
		this.strokePaint = new Paint();
		this.strokePaint.setColor(Color.WHITE);
		this.strokePaint.setAntiAlias(true);
		this.strokePaint.setStyle(Style.STROKE);
		this.strokePaint.setStrokeWidth(14f);
		
		this.borderPaint = new Paint();
		this.borderPaint.setColor(Color.DKGRAY);
		this.borderPaint.setAntiAlias(true);
		this.borderPaint.setStyle(Style.STROKE);
		this.borderPaint.setStrokeWidth(14f);
		// Replaces the 60f default, so the resource value is the radius actually drawn.
		radius = context.getResources().getDimension(R.dimen.gc_ovallayout_frommain);
		// A ViewGroup skips onDraw unless this is turned off, so without it no circle would
		// appear.
		setWillNotDraw(false);
	}
	
	
	@Override
	protected void onDraw (Canvas canvas){
		super.onDraw(canvas);
		canvas.drawCircle (getMeasuredWidth()/2, getMeasuredHeight()/2, radius, fillPaint);
		// The white stroke goes over the fill. Its 14-pixel width is centred on the radius, so
		// half of it falls outside the filled area.
		canvas.drawCircle (getMeasuredWidth()/2, getMeasuredHeight()/2, radius, strokePaint);
	}
}
