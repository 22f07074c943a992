/*
 * Manages one laid-out collage: placeholder instances fitted to a width and height, the shared
 * background, and a weak link to the frame template. Selection and hover are tracked as indexes
 * into the placeholder list, and each change toggles flags on the old and new placeholder.
 * layoutPlaceholders turns each template rect into inset bounds and rebuilds the anchors on inner
 * edges. Border thickness and corners live in static fields, so every instance shares them, and
 * they are stored in SharedPreferences. Cache items are held here, and watermarks are looked up
 * across placeholders in list order.
 */
package com.cyrotro.picplaypost.bo;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;

import com.cyrotro.picplaypost.mediacache.CacheItem;
import com.cyrotro.picplaypost.ui.controls.TextBoxView;
import com.cyrotro.picplaypost.utils.FrameInstanceUtils;
import com.cyrotro.picplaypost.utils.WatermarkUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class PPPFrameInstance {
	protected static final String TAG = PPPFrameInstance.class.getSimpleName();
	public static String PREFS_NAME = "FRAME_PREFS";
	public static String KEY_THICKNESS = "FRAME_THICKNESS";
	public static String KEY_CORNERS = "FRAME_CORNERS";

	/**
	 * Held weakly, so getFrame can return null once the template is no longer referenced
	 * elsewhere.
	 */
	private WeakReference<PPPFrame> frameRef;
	private FrameBackground background;
	private AspectRatio aspectRatio;
	private List<PPPPlaceholderInstance> placeholders;
	private int width;
	private int height;

	/**
	 * -1 means none. Otherwise each value indexes into placeholders.
	 */
	private int selectedIndex = -1;
	private int hoverIndex = -1;

	/**
	 * Placeholder media hold their cache items weakly; the instance keeps them alive.
	 */
	private List<CacheItem> mediaItems = new ArrayList<CacheItem>();
	private TextBoxView textBoxView;

	/**
	 * Static and shared by all instances. loadPrefs fills them and savePrefs writes them.
	 */
	private static int thickness;
	private static int corners;

	public PPPFrameInstance(FrameBackground background, PPPFrame frame) {
		placeholders = new ArrayList<PPPPlaceholderInstance>();
		frameRef = new WeakReference<PPPFrame>(frame);
		this.background = background;
	}

	public PPPPlaceholderInstance getSelectedPlaceholder() {
		if (selectedIndex < 0) {
			return null;
		}
		return placeholders.get(selectedIndex);
	}

	public PPPPlaceholderInstance getHoverPlaceholder() {
		if (hoverIndex < 0) {
			return null;
		}
		return placeholders.get(hoverIndex);
	}

	/**
	 * Clears editable on the old selection before setting it on the new one, so this path leaves
	 * at most one placeholder editable. Passing -1 only deselects. Any other index must be inside
	 * the list.
	 */
	public void setSelectedIndex(int idx) {
		if (selectedIndex == idx) {
			return;
		}
		if (selectedIndex >= 0) {
			placeholders.get(selectedIndex).setEditable(false);
		}
		selectedIndex = idx;
		if (idx < 0) {
			return;
		}
		placeholders.get(idx).setEditable(true);
	}

	/**
	 * hoverIndex changes even when the target has no loaded media. Only the highlight is skipped
	 * then.
	 */
	public void setHoverIndex(int idx) {
		if (hoverIndex == idx) {
			return;
		}
		if (hoverIndex >= 0) {
			placeholders.get(hoverIndex).setHighlighted(false);
		}
		hoverIndex = idx;
		if (idx < 0) {
			return;
		}
		if (placeholders.get(idx).isMediaLoaded()) {
			placeholders.get(idx).setHighlighted(true);
		}
	}

	public PPPPlaceholderInstance findPlaceholder(PointF point) {
		int idx = findPlaceholderIndex(point);
		if (idx < 0) {
			return null;
		}
		return getPlaceholder(idx);
	}

	/**
	 * The single point is wrapped in a list for FrameInstanceUtils. A negative result means no
	 * hit, as findPlaceholder assumes.
	 */
	public int findPlaceholderIndex(PointF point) {
		ArrayList<PointF> points = new ArrayList<PointF>();
		points.add(point);
		return FrameInstanceUtils.findPlaceholderIndex(getPlaceholders(), points);
	}

	public PPPPlaceholderInstance getPlaceholder(int index) {
		return getPlaceholders().get(index);
	}

	/**
	 * Relies on setSize having set width and height, because outer edges are found by exact
	 * equality with them.
	 */
	public void layoutPlaceholders() {
		for (PPPPlaceholderInstance placeholder : getPlaceholders()) {
			RectF rect = new RectF();
			RectF r2 = placeholder.getOriginalRect();
			// Integer division happens before conversion to float, so an odd thickness loses the
			// half. For example, 31 gives 15.
			float half = getThickness() / 2;
			// Edges on the frame outline move in by the full thickness, and inner edges by half.
			// Example with thickness 30 and width 600: a rect 0..300 becomes 30..285, and its
			// neighbour 300..600 becomes 315..570, which leaves one thickness between them.
			rect.left = (r2.left == 0 ? r2.left + getThickness() : r2.left + half);
			rect.top = (r2.top == 0 ? r2.top + getThickness() : r2.top + half);
			rect.right = (r2.right == width ? r2.right - getThickness() : r2.right - half);
			rect.bottom = (r2.bottom == height ? r2.bottom - getThickness() : r2.bottom - half);

			// Anchors are rebuilt as new, unselected objects. Only inner edges get one, because
			// outline edges are not checked here.
			placeholder.getAnchors().clear();

			// sides: 0 - left, 1 - top, 2 - right, 3 - bottom
			if (r2.left != 0) {
				PPPAnchor na = new PPPAnchor(0);
				na.setCenter(rect.left, rect.top + rect.height() / 2);
				placeholder.addAnchor(na);
			}

			if (r2.right != width) {
				PPPAnchor na = new PPPAnchor(2);
				na.setCenter(rect.right, rect.top + rect.height() / 2);
				placeholder.addAnchor(na);
			}

			if (r2.top != 0) {
				PPPAnchor na = new PPPAnchor(1);
				na.setCenter(rect.left + rect.width() / 2, rect.top);
				placeholder.addAnchor(na);
			}

			if (r2.bottom != height) {
				PPPAnchor na = new PPPAnchor(3);
				na.setCenter(rect.left + rect.width() / 2, rect.bottom);
				placeholder.addAnchor(na);
			}

			// Setting frozen after the anchors are added means link lists are computed only on the
			// first layout of each placeholder. Later layouts reuse them.
			placeholder.setFrozen(true);
			placeholder.setBounds(rect);
			// Reapplies the selection flag to the rebuilt anchor at the active index.
			placeholder.refreshAnchor();

			// Refits any loaded media to the new bounds.
			if (placeholder.getMedia().hasBitmap()) {
				placeholder.getMedia().fitToScreen(false);
			}

			Log.d(TAG, "Placeholder rect with border: " + rect.toShortString());
		}
	}

	/**
	 * Nothing happens when the value is unchanged. Otherwise the value is saved and every
	 * placeholder is laid out again at once.
	 */
	public void setThickness(Context context, int thickness) {
		if (thickness != PPPFrameInstance.thickness) {
			PPPFrameInstance.thickness = thickness;
			savePrefs(context);
			layoutPlaceholders();
		}
	}

	public int getThickness() {
		return thickness;
	}

	public AspectRatio getAspectRatio() {
		return aspectRatio;
	}

	public void setAspectRatio(AspectRatio aspectRatio) {
		this.aspectRatio = aspectRatio;
	}

	/**
	 * Must come before layoutPlaceholders, which compares rect edges against these values.
	 */
	public void setSize(int w, int h) {
		this.width = w;
		this.height = h;
	}
	
	/** True when a cell holds a clip, so the collage plays as a video. */
	public boolean hasVideo() {
		for (PPPPlaceholderInstance placeholder : getPlaceholders()) {
			if (placeholder.getMedia().isVideo()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Counts only placeholders whose media has a bitmap and is also selected.
	 */
	public boolean hasFilledPlaceholder() {
		for (PPPPlaceholderInstance placeholder : getPlaceholders()) {
			if (placeholder.getMedia().hasBitmap() && placeholder.getMedia().isSelected()) {
				return true;
			}
		}
		return false;
	}

	public int getCorners() {
		return corners;
	}

	/**
	 * Unlike thickness, a change here is saved but triggers no relayout.
	 */
	public void setCorners(Context context, int corners) {
		if (PPPFrameInstance.corners == corners) {
			return;
		}
		PPPFrameInstance.corners = corners;
		savePrefs(context);
	}

	public PPPWatermark getFirstSecondaryWatermark() {
		for (PPPPlaceholderInstance p : getPlaceholders()) {
			if (p.getSecondaryWatermark() != null) {
				return p.getSecondaryWatermark();
			}
		}
		return null;
	}

	public PPPWatermark getFirstPrimaryWatermark() {
		for (PPPPlaceholderInstance p : getPlaceholders()) {
			if (p.getWatermark() != null) {
				return p.getWatermark();
			}
		}
		return null;
	}

	public PPPPlaceholderInstance getFirstPrimaryPlaceholder() {
		for (PPPPlaceholderInstance p : getPlaceholders()) {
			if (p.getWatermark() != null) {
				return p;
			}
		}
		return null;
	}

	/**
	 * Returns null when no placeholder has the requested watermark or its text is null or empty,
	 * so callers must handle null.
	 */
	public Bitmap renderWatermark(Context context, float desiredSize, boolean secondary) {
		PPPWatermark wm = null;
		if (secondary) {
			wm = getFirstSecondaryWatermark();
		} else {
			wm = getFirstPrimaryWatermark();
		}
		if (wm == null || wm.getText() == null || wm.getText().length() == 0) {
			return null;
		}

		return WatermarkUtils.createWatermarkBitmap(context, desiredSize, wm);
	}

	/**
	 * Falls back to the PPPFrame defaults when nothing has been stored.
	 */
	public static void loadPrefs(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		PPPFrameInstance.corners = sharedPreferences.getInt(KEY_CORNERS, PPPFrame.DEFAULT_CORNERS);
		PPPFrameInstance.thickness = sharedPreferences.getInt(KEY_THICKNESS, PPPFrame.DEFAULT_THICKNESS);
	}

	public static void resetPrefs(Context context) {
		PPPFrameInstance.corners = PPPFrame.DEFAULT_CORNERS;
		PPPFrameInstance.thickness = PPPFrame.DEFAULT_THICKNESS;
		savePrefs(context);
	}

	/**
	 * commit writes synchronously on the calling thread.
	 */
	public static void savePrefs(Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();

		editor.putInt(KEY_THICKNESS, PPPFrameInstance.thickness);
		editor.putInt(KEY_CORNERS, PPPFrameInstance.corners);

		editor.commit();
	}

	public PPPFrame getFrame() {
		return frameRef.get();
	}

	public List<PPPPlaceholderInstance> getPlaceholders() {
		return placeholders;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public FrameBackground getBackground() {
		return this.background;
	}

	/**
	 * No shown code removes items, so each one stays referenced for as long as this instance
	 * lives.
	 */
	public void keepMedia(CacheItem item) {
		mediaItems.add(item);
	}

	public TextBoxView getTextBoxView() {
		return textBoxView;
	}

	public void addTextBoxView(TextBoxView textBoxView) {
		this.textBoxView = textBoxView;
	}
}
