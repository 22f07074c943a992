/*
 * Shows a frame instance scaled and panned inside the view, and turns touches into frame pan and
 * zoom, media rotation, anchor moves, media pans, taps and a long-press drag of a placeholder.
 * onTouchEvent records the down and up points and the drag state, then feeds each event to the
 * GestureDetector and to either the rotate detector (while a placeholder is selected) or the scale
 * detector; those callbacks change scale, offset or the media and call invalidate. onDraw calls
 * the listener's onBeforeDraw, then drawContent refits the frame whenever scaledFrameBounds is
 * null and draws the background, the placeholders in layered order, the anchors, the dragged
 * thumbnail and the watermark. Watermark bitmaps are cached in fields and cleared whenever scale
 * or offset changes, so the next draw builds them again.
 */
package com.cyrotro.picplaypost.ui.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.cyrotro.picplaypost.PicPlayPostModule;
import com.cyrotro.picplaypost.R;
import com.cyrotro.picplaypost.bo.PPPAnchor;
import com.cyrotro.picplaypost.bo.PPPFrame;
import com.cyrotro.picplaypost.bo.PPPFrameInstance;
import com.cyrotro.picplaypost.bo.PPPPlaceholderInstance;
import com.cyrotro.picplaypost.bo.PPPWatermark;
import com.cyrotro.picplaypost.manager.ApplicationCache;
import com.cyrotro.picplaypost.manager.BitmapManager;
import com.cyrotro.picplaypost.ui.gestures.RotateGestureDetector;
import com.cyrotro.picplaypost.utils.BitmapUtils;
import com.cyrotro.picplaypost.utils.FrameInstanceUtils;
import com.cyrotro.picplaypost.utils.WatermarkUtils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Displays a PPPFrame on screen and allows (single) media pan / scale / rotation
 */
public class FrameEditView extends FrameEditViewBase implements ScaleGestureDetector.OnScaleGestureListener {

	/**
	 * Callbacks through which the view reports user actions; onPlaceholderSelected gets a
	 * placeholder layer or -1, while the tap callbacks get the result of findPlaceholderIndex.
	 */
	public interface FrameEventsListener {
		public void onPlaceholderSelected(int index);

		public void onPlaceholderTap(int index);

		public void onPlaceholderDoubleTap(int index);

		/**
		 * Before a drag and drop operation
		 * @return TRUE if media drag & drop identified.
		 */
		public boolean onPlaceholderLongPress(int index);

		public void onWatermarkTap(int index);

		/**
		 * Called at the start of every onDraw that has a non-zero view size, before anything is
		 * drawn.
		 */
		public void onBeforeDraw();
	}

	private static final String TAG = FrameEditView.class.getSimpleName();

	/**
	 * Receives events only while no placeholder is selected, so a pinch then zooms the whole
	 * frame.
	 */
	private ScaleGestureDetector scaleGestureDetector;

	/**
	 * View coordinates of the finger during a placeholder drag; set at long press and on each
	 * move, and used both to find the drop target and to centre the dragged thumbnail.
	 */
	private PointF dragPoint = new PointF();

	private GestureDetector gestureDetector;

	/**
	 * Receives events only while a placeholder is selected, and rotates that placeholder's media.
	 */
	private RotateGestureDetector rotateGestureDetector;

	/**
	 * Last point where focus was active at ongoing gesture
	 */
	private float lastFocusX;
	private float lastFocusY;
	/**
	 * Angle reported by the previous onRotate, reset to 0 when a rotation starts, so each callback
	 * applies only the change since the last one.
	 */
	private float lastRotation;


	/**
	 * Cached watermark bitmaps, rebuilt on the next draw after being cleared
	 */
	private Bitmap watermarkBitmap;
	private Bitmap paidWatermarkBitmap;

	/**
	 * View rectangle where a tap counts as a watermark tap; while it is null, every single tap
	 * goes to the placeholder callbacks.
	 */
	private RectF watermarkBounds;
	private PPPWatermark watermark;

	// Scales for the pulse animation of the dragged placeholder
	private static Float[] PULSE_SCALES = new Float[] { 1f, 0.99f, 1f, 1.01f };
	/**
	 * Index into PULSE_SCALES; the pulse timer thread advances it and drawContent reads it to size
	 * the dragged thumbnail.
	 */
	private int pulseIndex = 0;


	/**
	 * Gives the 100 ms haptic feedback when a long press starts a drag.
	 */
	private Vibrator vibrator;

	/** size of the frame on screen at first layout */
	private int firstWidth;
	/**
	 * Captured only while either value is still zero, so a later refit does not change them;
	 * getBitMap uses them to crop its output.
	 */
	private int firstHeight;

	/**
	 * Volatile because the pulse timer thread reads it to stop itself, while the UI thread sets
	 * and clears it.
	 */
	private volatile boolean placeholderDragging;

	/**
	 * Used here only to compute the size of the free watermark.
	 */
	private BitmapManager bitmapManager;

	private Paint textPaint = new Paint();
	private Paint fadedBitmapPaint = new Paint();
	private Paint anchorPaint = new Paint();
	private Paint fillPaint = new Paint();
	private Paint strokePaint = new Paint();
	private Paint highlightPaint = new Paint();
	/**
	 * Recomputed on every draw from ApplicationCache, and selects between the resource watermark
	 * and the one rendered by the frame instance.
	 */
	private boolean watermarkUnlocked = false;
	Paint placeholderPaint = new Paint();

	/**
	 * Each constructor runs the same two initializers after the View constructor.
	 */
	public FrameEditView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initBitmapManager();
		initGestureDetectors();
	}

	public FrameEditView(Context context) {
		super(context);
		initBitmapManager();
		initGestureDetectors();
	}

	public FrameEditView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initBitmapManager();
		initGestureDetectors();
	}

	private void initBitmapManager() {
		bitmapManager = PicPlayPostModule.getInstance().createBitmapManager();
	}

	/**
	 * The rotate listener acts on whichever placeholder is selected when each callback arrives,
	 * not on the one selected when the detectors were built.
	 */
	private void initGestureDetectors() {
		vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
		gestureListener = new GestureListener();
		gestureDetector = new GestureDetector(getContext(), gestureListener);
		scaleGestureDetector = new ScaleGestureDetector(getContext(), this);
		rotateGestureDetector = new RotateGestureDetector(getContext(), new RotateGestureDetector.SimpleOnRotateGestureListener() {
			@Override
			public boolean onRotateBegin(RotateGestureDetector detector) {
				// Starting from 0 makes the first onRotate delta relative to the start of the
				// gesture.
				lastRotation = 0;
				PPPPlaceholderInstance selectedPlaceholder = frameInstance.getSelectedPlaceholder();
				if(selectedPlaceholder != null){
					// needsRefresh makes drawContent draw the whole media faded behind the
					// editable placeholder while it is being changed.
					selectedPlaceholder.setNeedsRefresh(true);
				}
				return super.onRotateBegin(detector);
			}

			@Override
			public void onRotateEnd(RotateGestureDetector detector) {
				super.onRotateEnd(detector);
			}

			@Override
			public boolean onRotate(RotateGestureDetector detector) {
				// The delta is previous minus current, so the media turns with the opposite sign
				// to the detector's angle: previous 10 and now 15 gives rotate(-5).
				float delta = lastRotation - detector.getRotationDegrees();
				PPPPlaceholderInstance selectedPlaceholder = frameInstance.getSelectedPlaceholder();
				if(selectedPlaceholder != null){
					selectedPlaceholder.getMedia().rotate(delta);
					lastRotation = detector.getRotationDegrees();
					invalidate();
				}
				return false;
			}
		});
	}

	/**
	 * Model being shown; while it is null, drawContent draws nothing and onTouchEvent ignores
	 * every event.
	 */
	private PPPFrameInstance frameInstance;

	/**
	 * Copies the frame size and clears scaledFrameBounds so that the next draw refits the frame,
	 * resetting scale and minScale; a null instance returns early and leaves the old frame size in
	 * place.
	 */
	public void setFrameInstance(PPPFrameInstance frameInstance) {
		this.frameInstance = frameInstance;

		if (this.frameInstance == null) {
			return;
		}

		frameWidth = this.frameInstance.getWidth();
		frameHeight = this.frameInstance.getHeight();
		scaledFrameBounds = null;
	}

	/**
	 * True when the last onDown hit an anchor of the selected placeholder; single tap, double tap
	 * and long press are then ignored, so moving an anchor neither selects nor drags.
	 */
	private boolean placeholderTouched;


	/**
	 * Clears the cached watermark bitmaps and tap bounds so that drawContent builds them again on
	 * the next draw.
	 */
	public void refreshWatermark() {
		Log.d(TAG, "Rfreshing watermark ... ");
		paidWatermarkBitmap = null;
		watermarkBitmap = null;
		watermarkBounds = null;
		invalidate();
	}

	/**
	 * The end point of the last touch operation
	 */
	private PointF touchUpPoint;

	/**
	 * View coordinates of the last down, including secondary pointer downs; it is null until the
	 * first touch, so a move that arrives before any down is ignored.
	 */
	private PointF touchDownPoint;

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Before the first draw, scaledFrameBounds is null and the coordinate mapping is not set
		// up, so events are consumed without any effect.
		if(scaledFrameBounds == null || frameInstance == null){
			return true;
		}

		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			// getX() without an index reads the first pointer, so when a second finger lands, the
			// first finger's position is recorded.
			touchDownPoint = new PointF(event.getX(), event.getY());
			Log.d(TAG, "ActionDown: X=" + touchDownPoint.x + " Y=" + touchDownPoint.y);



			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			touchUpPoint = new PointF(event.getX(), event.getY());
			if (frameInstance.getSelectedPlaceholder() != null) {
				// Lifting any finger deactivates the anchor being moved, so a later scroll pans
				// media instead of reshaping the placeholder.
				frameInstance.getSelectedPlaceholder().setActiveAnchorIndex(-1);
			}



			// On a drop, the placeholder under the finger is reported by its layer, or -1 when the
			// finger is released outside every placeholder.
			if (placeholderDragging) {

				PointF imagePoint = toFramePoint(new PointF(event.getX(), event.getY()));
				PPPPlaceholderInstance placeholder = frameInstance.findPlaceholder(imagePoint);
				if(placeholder != null && frameEventsListener != null){
					frameEventsListener.onPlaceholderSelected(placeholder.getLayer());
				}
				else if (frameEventsListener != null) {
					frameEventsListener.onPlaceholderSelected(-1);
				}
			}

			if (touchDownPoint != null) {
				Log.d(TAG, "ActionUP: X=" + touchDownPoint.x + " Y=" + touchDownPoint.y);
			}

			// keep scale and offset within the allowed range
			clampOffset();
			// Cleared so that the next zoom past 2 saves a fresh offset.
			savedOffset = null;
			// Ending the drag also makes the pulse timer cancel itself on its next tick.
			placeholderDragging = false;
			invalidate();
			break;
		case MotionEvent.ACTION_MOVE:
			if (touchDownPoint == null) {
				break;
			}

			Log.d(TAG, "ActionMOVE after longTap: X=" + touchDownPoint.x + " Y=" + touchDownPoint.y);

			// Only the drag point moves here; drawContent works out again which placeholder is
			// under it.
			if (placeholderDragging) {
				dragPoint.x = event.getX();
				dragPoint.y = event.getY();
				invalidate();
			}



			break;
		default:
			break;
		}

		// The gesture detector sees every event, after the switch, so the drag flag and the touch
		// points are already up to date in its callbacks.
		gestureDetector.onTouchEvent(event);

		// The current selection decides between rotating the selected media and zooming the frame;
		// no event is fed to both detectors.
		if (frameInstance.getSelectedPlaceholder() != null) {
			rotateGestureDetector.onTouchEvent(event);
		}
		else {
			scaleGestureDetector.onTouchEvent(event);
		}


		return true;
	}

	/**
	 * Limits scale to the range minScale to 2 and keeps the frame in view. Along an axis where the
	 * zoomed frame is smaller than the view, it must still cover the area it had at fit time;
	 * where it is larger, it must cover the view. For example, with a view 1000 tall and fitted
	 * bounds 100 to 900, a frame zoomed to 900 tall gets its top kept between 0 and 100.
	 */
	public void clampOffset() {
		// Above 2, the scale snaps back to 2 and the offset returns to the value onScale saved
		// when scale first passed 2, which undoes the focus drift of the over-zoom.
		if (scale > 2) {
			scale = 2;
			if (savedOffset != null) {
				offset.x = savedOffset.x;
				offset.y = savedOffset.y;
			}

		}

		// minScale is the fit scale, so the frame ends up no smaller than its fitted size, even
		// though onScale allows 0.3 during the gesture.
		if (scale < minScale) {
			scale = minScale;
		}

		// Built after the scale is clamped, so viewRect has the frame's final size on screen.
		Rect scaledFrame = new Rect(0, 0, frameWidth, frameHeight);
		RectF viewRect = toViewRect(scaledFrame);
		if (viewRect.height() < getHeight()) {
			if (offset.y > scaledFrameBounds.top) {
				offset.y = scaledFrameBounds.top;
			}
			if (offset.y + viewRect.height() < scaledFrameBounds.bottom) {
				offset.y = scaledFrameBounds.bottom - viewRect.height();
			}

		}
		else {
			if (offset.y > 0) {
				offset.y = 0;
			}

			if (offset.y + viewRect.height() < getHeight()) {
				offset.y = getHeight() - viewRect.height();
			}

		}

		// The horizontal axis follows the same rule as the vertical one above.
		if (viewRect.width() < getWidth()) {
			if (offset.x > scaledFrameBounds.left) {
				offset.x = scaledFrameBounds.left;
			}
			if (offset.x + viewRect.width() < scaledFrameBounds.right) {
				offset.x = scaledFrameBounds.right - viewRect.width();
			}

		}
		else {
			if (offset.x > 0) {
				offset.x = 0;
			}

			if (offset.x + viewRect.width() < getWidth()) {
				offset.x = getWidth() - viewRect.width();
			}

		}
	}

	/**
	 * Returns the last down and up points in frame coordinates; a down and an up must both have
	 * been recorded first, because toFramePoint reads x and y from each point.
	 */
	public ArrayList<PointF> getLastTouchedPoints() {
		ArrayList<PointF> touchedPoints = new ArrayList<PointF>();
		touchedPoints.add(toFramePoint(touchDownPoint));
		touchedPoints.add(toFramePoint(touchUpPoint));

		return touchedPoints;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// A zero dimension keeps the current layout; any other size change makes the next draw fit
		// the frame again.
		if (w == 0 || h == 0) {
			Log.d(FrameEditView.TAG, "SIZE CHANGED: w=" + w + " h=" + h + " oldw=" + oldw + " oldh=" + oldh);
			Log.d(FrameEditView.TAG, "One size is 0 !!!!. Discarding");
			return;
		}


		// if size of view changes, obviously frame position need to reset...
		scaledFrameBounds = null;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// With a zero-sized view nothing is drawn and the listener is not called.
		if (getWidth() == 0 || getHeight() == 0) {
			Log.d(FrameEditView.TAG, "CANNOT DRAW: sizes: w" + getWidth() + " h" + getHeight());
			return;
		}

		if (frameEventsListener != null) {
			frameEventsListener.onBeforeDraw();
		}
		super.onDraw(canvas);
		drawContent(canvas);
	}

	/**
	 * Draw order is background, ordinary placeholders, the editable placeholder with its anchors,
	 * the highlighted placeholder with the finger thumbnail, then the watermark; later items
	 * overlap earlier ones. If several placeholders are editable or highlighted, only the last one
	 * in list order is drawn.
	 */
	private void drawContent(Canvas canvas) {
		if (frameInstance == null) {
			Log.d(FrameEditView.TAG, "No frame instance to draw");
			return;
		}

		// scaledFrameBounds is null at start, after setFrameInstance and after a size change, so
		// this block runs once each time the layout is reset.
		if (scaledFrameBounds == null) {
			textPaint.setColor(Color.RED);
			textPaint.setTextSize(15);
			textPaint.setAntiAlias(true);

			// a faded paint for media
			fadedBitmapPaint.setAlpha(127);

			// controls paint
			anchorPaint.setAlpha(200);

			// fill paint for frame
			fillPaint.setColor(PPPFrame.DEFAULT_BORDER_COLOR);
			fillPaint.setAntiAlias(true);

			strokePaint.setColor(getResources().getColor(R.color.PPPFrameStrokePaint));
			strokePaint.setAntiAlias(true);
			strokePaint.setStyle(Paint.Style.STROKE);
			strokePaint.setStrokeWidth(2);

			highlightPaint.setColor(getResources().getColor(R.color.PPPHiglightPaint));
			highlightPaint.setAntiAlias(true);
			highlightPaint.setStyle(Paint.Style.STROKE);
			highlightPaint.setStrokeWidth(2);

			// keep the first size of view at first display
			fitFrameToView();
			// Runs after fitFrameToView, so scaledFrameBounds is set here.
			if ((firstHeight == 0 || firstWidth == 0)) {
				firstWidth = scaledFrameBounds.width();
				firstHeight = scaledFrameBounds.height();
			}

			// The old watermark bitmaps were sized for the previous layout, so they are recycled
			// and built again further down.
			if(paidWatermarkBitmap != null && !paidWatermarkBitmap.isRecycled()){
				paidWatermarkBitmap.recycle();
			}
			if(watermarkBitmap != null && !watermarkBitmap.isRecycled()){
				watermarkBitmap.recycle();
			}

			watermarkBitmap = null;
			paidWatermarkBitmap = null;
			watermarkBounds = null;


		}

		RectF frameViewRect = new RectF(0, 0, frameWidth, frameHeight);
		RectF borderRect = toViewRect(frameViewRect);
		canvas.drawRect(toRect(borderRect), frameInstance.getBackground().getPaint());
		PPPPlaceholderInstance editableGroup = null; // group with edit restrictions
		PPPPlaceholderInstance selPlaceholder = null;
		// editable and highlighted placeholders are drawn after the others

		PPPPlaceholderInstance dragPlaceholder = null;
		// The drop target is looked up again on every draw from dragPoint, so the highlight
		// follows the finger.
		if (placeholderDragging) {
			PointF imagePoint = toFramePoint(new PointF(dragPoint.x, dragPoint.y));
			dragPlaceholder = frameInstance.findPlaceholder(imagePoint);
		}

		for (PPPPlaceholderInstance p : frameInstance.getPlaceholders()) {

			if (p.isEditable()) {
				editableGroup = p;
				continue;
			}
			// get the placeholder for drag & drop highlight

			if (p.isHighlighted()) {
				selPlaceholder = p;
				continue;
			}

			RectF viewPlaceholderRect = toViewRect(p.getBounds());
			RectF mRect = toRectF(toRect(viewPlaceholderRect));
			// Truncating to whole pixels can shrink a tiny placeholder to zero size; skipping it
			// also avoids Bitmap.createBitmap, which rejects zero sizes, in drawPlaceholder.
			if (mRect.width() <= 0 || mRect.height() <= 0) {
				continue;
			}

			if (!p.isMediaLoaded()) {
				// draw A rectangle for non - editable, non - selected group
				placeholderPaint.setColor(p.getPosition());
				placeholderPaint.setAntiAlias(true);
				placeholderPaint.setStyle(Paint.Style.FILL);

				// An empty slot is drawn as a rounded rectangle in the border colour, with the
				// corner radius scaled to match the zoom.
				canvas.drawRoundRect(mRect, frameInstance.getCorners() * scale, frameInstance.getCorners() * scale, fillPaint);
			}

			else {
				drawPlaceholder(canvas, p);
			}

			// draw a stroke for the placeholder under the drag point
			if (dragPlaceholder != null && dragPlaceholder.getLayer() == p.getLayer()) {
				canvas.drawRect(mRect, highlightPaint);
			}
		}

		// draw the movable group after non - editable ones to overlap them
		if (editableGroup != null) {
			RectF viewRect = toViewRect(editableGroup.getBounds());
			if (!editableGroup.isMediaLoaded()) {
				// draw A stroked rectangle for EDITABLE group and  moveable placeholder
				placeholderPaint.setColor(editableGroup.getPosition());
				placeholderPaint.setAntiAlias(true);

				canvas.drawRoundRect(viewRect, frameInstance.getCorners() * scale, frameInstance.getCorners() * scale, fillPaint);
				canvas.drawRect(viewRect, strokePaint);
			}

			else {
				// while the media is being edited, draw the whole media faded
				if (editableGroup.isNeedsRefresh()) {
					Rect bounds = editableGroup.getMedia().getBitmapRect();

					RectF mediaRect = toViewRect(editableGroup.getMedia().getCenteredBounds());

					canvas.save();
					// It is rotated about the media centre just as in drawPlaceholder, so the
					// faded full image lines up with the clipped copy drawn over it.
					canvas.rotate(editableGroup.getMedia().getRotation(), mediaRect.centerX(), mediaRect.centerY());

					fadedBitmapPaint.setFilterBitmap(true);
					canvas.drawBitmap(editableGroup.getMedia().getBitmap(), bounds, mediaRect, fadedBitmapPaint);

					canvas.restore();

				}

				drawPlaceholder(canvas, editableGroup);
			}

			// draw anchor handles
			for (PPPAnchor anchor : editableGroup.getAnchors()) {
                // A selected anchor is drawn with a null paint, at full opacity, while the others
                // use anchorPaint's alpha of 200.
                Paint anchorPaintToUse = anchor.isSelected() ? null : anchorPaint;

				PointF upperLeft = toViewPoint(anchor.getCenter());
				RectF anchorPlaceholder = anchor.rectAround(upperLeft.x, upperLeft.y);

				Bitmap anchorBitmap = FrameInstanceUtils.getAnchorBitmap(getContext());
				Rect anchorBitmapBounds = FrameInstanceUtils.getAnchorBitmapBounds(getContext());

				canvas.drawBitmap(anchorBitmap, anchorBitmapBounds, anchorPlaceholder, anchorPaintToUse);

			}
		}

		// The highlighted placeholder's slot is filled with the border colour and its thumbnail
		// follows the finger, scaled by the current pulse factor; for example, a 100×80 thumbnail
		// at 1.01 becomes 101×80.8 centred on dragPoint.
		if (selPlaceholder != null) {
			Matrix inverseMatrix = new Matrix();
			inverseMatrix.setScale(1, 1);

			RectF pivot = new RectF();
			float pointerWidth = selPlaceholder.getMedia().getThumbnail().getWidth() * PULSE_SCALES[pulseIndex];
			float pointerHeight = selPlaceholder.getMedia().getThumbnail().getHeight() * PULSE_SCALES[pulseIndex];
			pivot.left = dragPoint.x - pointerWidth / 2; // adjust to finger
			pivot.top = dragPoint.y - pointerHeight / 2; // adjust to finger
			pivot.right = pivot.left + pointerWidth;
			pivot.bottom = pivot.top + pointerHeight;

			canvas.drawRoundRect(toViewRect(selPlaceholder.getBounds()), frameInstance.getCorners() * scale, frameInstance.getCorners() * scale, fillPaint);

			canvas.drawBitmap(selPlaceholder.getMedia().getThumbnail(), selPlaceholder.getMedia().getBitmapBounds(), pivot, anchorPaint);
		}

		// Either flag switches to the personal watermark; because it is read on every draw, a
		// change in the cache applies on the next redraw.
		watermarkUnlocked = ApplicationCache.getInstance().getBoolean("PRO.EDITING") || ApplicationCache.getInstance().getBoolean("personal_watermark");

		// The free watermark is decoded from resources and scaled to the result of computeSize,
		// read as height in [0] and width in [1].
		if(watermarkBitmap == null && !watermarkUnlocked){
			watermarkBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.watermark);
			int[] size = bitmapManager.computeSize(frameInstance.getAspectRatio().getLabel(), scaledFrameBounds.height(), scaledFrameBounds.width(), watermarkBitmap.getWidth() / watermarkBitmap.getHeight(), getContext());
			watermarkBitmap = Bitmap.createScaledBitmap(watermarkBitmap, size[1], size[0], false);
		}
		if(watermarkBitmap != null){
			// Position and tap bounds are recomputed on every draw because the first primary
			// placeholder moves with offset and scale.
			PPPPlaceholderInstance firstPlaceholder = frameInstance.getFirstPrimaryPlaceholder();
			RectF placeholderRect = toViewRect(firstPlaceholder.getBounds());
			watermark = firstPlaceholder.pickWatermark(true);
			// watermark signature over preferred allocated placeholder
			PointF watermarkPos = WatermarkUtils.getWatermarkPosInFrame(watermark, watermarkBitmap, placeholderRect, scaledFrameBounds, frameInstance);
			// Tap bounds are where the watermark is drawn, over the placeholder, as for the paid
			// watermark.
			watermarkBounds = WatermarkUtils.getWatermarkRect(watermark, watermarkBitmap, placeholderRect);
			canvas.drawBitmap(watermarkBitmap, watermarkPos.x, watermarkPos.y, null);
		}

		// The personal watermark is rendered by the frame instance at the current scale and cached
		// until a scale or offset change clears it.
		if(paidWatermarkBitmap == null && watermarkUnlocked){
			paidWatermarkBitmap = frameInstance.renderWatermark(getContext(), scale, true);
		}
		if(paidWatermarkBitmap != null){
			PPPPlaceholderInstance firstPlaceholder = frameInstance.getFirstPrimaryPlaceholder();
			RectF placeholderRect = toViewRect(firstPlaceholder.getBounds());
			watermark = firstPlaceholder.pickWatermark(true);

			// A personal watermark whose text matches the default text, ignoring case, is not
			// drawn and leaves watermarkBounds unchanged.
			if (!watermark.getText().equalsIgnoreCase(getContext().getText(R.string.default_watermark_text).toString())) {
				// watermark signature over preferred allocated placeholder
				PointF watermarkPos = WatermarkUtils.getWatermarkPosInFrame(watermark, paidWatermarkBitmap, placeholderRect, scaledFrameBounds, frameInstance);
				watermarkBounds = WatermarkUtils.getWatermarkRect(watermark, paidWatermarkBitmap, placeholderRect);

				canvas.drawBitmap(paidWatermarkBitmap, watermarkPos.x, watermarkPos.y, null);
			}
		}

	}

	/**
	 * Draws the placeholder media clipped to the placeholder, with rounded corners when the frame has them
	 */
	private void drawPlaceholder(Canvas canvas, PPPPlaceholderInstance p) {
		RectF viewPlaceholderRect = toViewRect(p.getBounds());
		RectF mRect = toRectF(toRect(viewPlaceholderRect));
		Rect bounds = p.getMedia().getBitmapRect();
		RectF mediaRect = toViewRect(p.getMedia().getCenteredBounds());

		// The size is rounded up so that the offscreen bitmap covers the whole truncated
		// rectangle; anything drawn outside it is clipped.
		Bitmap renderedBitmap = Bitmap.createBitmap((int)Math.ceil(mRect.width()), (int)Math.ceil(mRect.height()), Bitmap.Config.RGB_565);

		Canvas bitmapCanvas = new Canvas(renderedBitmap);

		// Moving the origin to the placeholder's top-left lets the media be drawn in view
		// coordinates.
		bitmapCanvas.translate(-mRect.left, -mRect.top);

		bitmapCanvas.save();
		// Filling first leaves the border colour wherever rotated or smaller media does not reach.
		bitmapCanvas.drawPaint(fillPaint);
		// Use the inner canvas to do any scaling/rotating
		bitmapCanvas.rotate(p.getMedia().getRotation(), mediaRect.centerX(), mediaRect.centerY());

		bitmapCanvas.drawBitmap(p.getMedia().getBitmap(), bounds, mediaRect, fillPaint);
		bitmapCanvas.restore();

		// now draw the bitmap
		if (frameInstance.getCorners() != 0) {
			float  cornerRadius = frameInstance.getCorners() * scale;
			// roundCorners returns a new bitmap, which replaces the square one.
			renderedBitmap = BitmapUtils.roundCorners(renderedBitmap, cornerRadius);
		}

		canvas.drawBitmap(renderedBitmap, mRect.left, mRect.top, null);


		if (p.isEditable()) {
			canvas.drawRect(mRect, strokePaint);
		}
	}

	/**
	 * Can be null; every call site checks before calling it.
	 */
	private FrameEventsListener frameEventsListener;
	private GestureListener gestureListener;

	public void setFrameEventsListener(FrameEventsListener frameEventsListener) {
		this.frameEventsListener = frameEventsListener;
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		Log.d(FrameEditView.TAG, "OnScale: " + detector.getScaleFactor());
		// The update is additive: scale 1.0 with factor 1.1 gives 1.1, and with 0.9 gives 0.9;
		// clampOffset applies the final limits when the finger lifts.
		scale -= (1 - detector.getScaleFactor());

		// lower limit for scale
		if (scale < 0.3) {
			scale = (float)(0.3);
		}
		// store offset if scale exceeds
		if (scale > 2 && savedOffset == null) {
			savedOffset = new PointF(offset.x, offset.y);
		}

		// The offset moves with the focus, multiplied by scale: a focus moving 10 px right at
		// scale 1.5 adds 15 to offset.x.
		offset.x -= (lastFocusX - detector.getFocusX()) * scale;
		offset.y -= (lastFocusY - detector.getFocusY()) * scale;

		lastFocusX = detector.getFocusX();
		lastFocusY = detector.getFocusY();

		// watermark bitmaps depend on scale, rebuild them on next draw
		if(watermarkBitmap != null && !watermarkBitmap.isRecycled()){
			watermarkBitmap.recycle();
		}

		if(paidWatermarkBitmap != null && !paidWatermarkBitmap.isRecycled()){
			paidWatermarkBitmap.recycle();
		}
		watermarkBitmap = null;
		paidWatermarkBitmap = null;
		watermarkBounds = null;
		invalidate();
		return true;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		// Seeding the last focus here keeps the first onScale from jumping by the focus's distance
		// from a stale value.
		lastFocusX = detector.getFocusX();
		lastFocusY = detector.getFocusY();
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {

	}

	private class GestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			// Anchors exist only on the selected placeholder, so without one there is nothing to
			// grab.
			if (frameInstance.getSelectedPlaceholder() == null) {
				return false;
			}

			// The hit test runs in frame coordinates; -1 means no anchor is under the finger.
			int index = frameInstance.getSelectedPlaceholder().findAnchorIndex(toFramePoint(new PointF(e.getX(), e.getY())));
			if (index > -1) {
				frameInstance.getSelectedPlaceholder().setActiveAnchorIndex(index);
				placeholderTouched = true;
				invalidate();
			}
			else {
				placeholderTouched = false;
			}

			return super.onDown(e);
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent event) {
			if (placeholderTouched) {
				return true;
			}

			// The watermark wins over placeholders; the index under the tap is computed either way
			// and passed to whichever callback fires.
			int index = frameInstance.findPlaceholderIndex(toFramePoint(new PointF(event.getX(), event.getY())));
			if (watermarkBounds != null && watermarkBounds.contains(event.getX(), event.getY())) {
				if (frameEventsListener != null) {
					frameEventsListener.onWatermarkTap(index);
				}
			}
			else {
				Log.d(FrameEditView.TAG, "PlaceholderIDX TAP " + index);
				if (frameEventsListener != null) {
					frameEventsListener.onPlaceholderTap(index);
				}
			}
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent event) {
			if (placeholderTouched) {
				return true;
			}

			int index = frameInstance.findPlaceholderIndex(toFramePoint(new PointF(event.getX(), event.getY())));
			Log.d(FrameEditView.TAG, "PlaceholderIDX DOUBLE TAP " + index);
			if (frameEventsListener != null) {
				frameEventsListener.onPlaceholderDoubleTap(index);
			}
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

			Log.d(FrameEditView.TAG, "onScroll distance X= " + distanceX + " Y=" + distanceY);
			// With no selection, a scroll pans the whole frame; the distances are previous minus
			// current position, so subtracting them moves the frame with the finger.
			if (frameInstance.getSelectedPlaceholder() == null) {
				offset.x -= distanceX;
				offset.y -= distanceY;

				// ofset change causes the watermark to move.
				if(paidWatermarkBitmap != null && !paidWatermarkBitmap.isRecycled()){
					paidWatermarkBitmap.recycle();
				}

				if(watermarkBitmap != null && !watermarkBitmap.isRecycled()){
					watermarkBitmap.recycle();
				}

				watermarkBitmap = null;
				paidWatermarkBitmap = null;
				watermarkBounds = null;
				invalidate();
				return true;
			}

			// these distances are depending on scale, use xScale to compute target distance
			PointF distanceXY = new PointF(distanceX / scale, distanceY / scale);
			PointF imagePoint = toFramePoint(new PointF(e1.getX(), e1.getY()));

			// An anchor activated in onDown takes priority; tryMove reshapes the selected
			// placeholder, and a redraw happens only when the move is accepted.
			if (frameInstance.getSelectedPlaceholder() != null && frameInstance.getSelectedPlaceholder().getActiveAnchor() != null) {

				if (frameInstance.getSelectedPlaceholder().tryMove(distanceXY)) {
					invalidate();
				}
				return true;
			}

			// no anchor active, pan the media of the placeholder at the touch point
			PPPPlaceholderInstance placeholder = frameInstance.findPlaceholder(imagePoint);
			if (placeholder == null) {
				return true;
			}

			// only allow pan on eligible placeholder
			if (!placeholder.isEditable()) {
				return true;
			}

			if (placeholder.moveMedia(distanceXY)) {
				// force group be reloaded at draw
				placeholder.setNeedsRefresh(true);
				invalidate();
			}
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e1) {
			if (placeholderTouched) {
				return;
			}

			Log.d(FrameEditView.TAG, "onLongPress e1: X=" + e1.getX() + "  Y=" + e1.getY());
			PointF imagePoint = toFramePoint(new PointF(e1.getX(), e1.getY()));
			PPPPlaceholderInstance p = frameInstance.findPlaceholder(imagePoint);

			// Only a placeholder whose media is loaded and ready can be dragged.
			if (p == null || !p.isMediaLoaded() || !p.isMediaReady()) {
				return;
			}

			else {
				dragPoint.x = e1.getX();
				dragPoint.y = e1.getY();

				vibrator.vibrate(100);
			}

			if (p.isMediaLoaded()) {
				placeholderDragging = true;
				if (frameEventsListener != null) {
					// The listener's answer replaces the flag, so returning false cancels the
					// drag; the pulse timer then stops on its first tick.
					placeholderDragging = frameEventsListener.onPlaceholderLongPress(p.getLayer());
				}
				startPulseAnimation();
			}

		}

	}

	/**
	 * Advances the pulse every 200 ms from a timer thread, hence postInvalidate. A new Timer is
	 * created per long press, and the timer is cancelled once dragging ends.
	 */
	private void startPulseAnimation() {
		final Timer longPressTimer = new Timer();
		pulseIndex = 0;
		longPressTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (!placeholderDragging) {
					longPressTimer.cancel();
				}

				// The index wraps after the last entry (0, 1, 2, 3, 0, ...); with a 200 ms period,
				// one pulse cycle takes 800 ms.
				if (pulseIndex + 1 == PULSE_SCALES.length) {
					pulseIndex = 0;
				}
				else {
					pulseIndex++;
				}

				postInvalidate();
			}
		}, 0, 200);
	}

	public int getFirstWidth() {
		return firstWidth;
	}

	/**
	 * Setting either value to 0 makes the next refit in drawContent capture the first size again.
	 */
	public void setFirstWidth(int firstWidth) {
		this.firstWidth = firstWidth;
	}

	public int getFirstHeight() {
		return firstHeight;
	}

	public void setFirstHeight(int firstHeight) {
		this.firstHeight = firstHeight;
	}

	// returns a suggested square bitmap
	public Bitmap getBitMap() {
		Rect boundingBox = new Rect(getLeft(), getTop(), getRight(), getBottom());

		Log
			.d("getBitmapFromView", boundingBox.toString());

		int width = getRight() - getLeft();
		int height = getBottom() - getTop();

		int firstWidth = getFirstWidth();
		int firstHeight = getFirstHeight();

		// The view is rendered on white, then copied into a square whose side is the larger first
		// dimension, with the first-fit frame centred. For example, a 1080×1500 view with first
		// size 1080×810 gives side 1080, resultOffset 135 and yPan 345, so it is drawn at (0,
		// -210) and the frame lands 135 px from the top.
		int xPan = (width - firstWidth) / 2;
		int yPan = (height - firstHeight) / 2;

		boolean orientationHorizontal = firstWidth > firstHeight;
		int resultOffset = orientationHorizontal ? (firstWidth - firstHeight) / 2 : (firstHeight - firstWidth) / 2;
		int finalDim = orientationHorizontal ? firstWidth : firstHeight;

		// A view that has not been laid out has no pixels to render, so null is returned.
		if (width < 1 || height < 1) {
			return null;
		}

		// Render the whole view into a bitmap
		Bitmap immutableBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(immutableBitmap);
		// Important for view->bitmap, since views
		// can be transparent.
		c.drawColor(Color.WHITE);
		// draw runs onDraw on this canvas, which includes the listener's onBeforeDraw call.
		this.draw(c);

		// square bitmap sized by the larger first dimension
		Bitmap finalBitmap = Bitmap.createBitmap(finalDim, finalDim, Bitmap.Config.ARGB_8888);
		Canvas finalCanvas = new Canvas(finalBitmap);
		Paint p = new Paint();

		// counter the start point
		finalCanvas.drawColor(Color.WHITE);
		if (orientationHorizontal) {
			finalCanvas.drawBitmap(immutableBitmap, -xPan, resultOffset - yPan, p);
		}
		else {
			finalCanvas.drawBitmap(immutableBitmap, resultOffset - xPan, -yPan, p);
		}

		return finalBitmap;
	}

}
