/*
 * Represents a placeholder laid out inside a PPPFrameInstance: current bounds, template rect,
 * media, two watermarks, anchors on draggable edges, and per-side lists of other placeholders
 * linked to each edge. Dragging an active anchor goes through tryMove. It first asks
 * FrameInstanceUtils whether every affected edge can move, then moves them all, lays the frame out
 * again, and shifts each media along the drag axis. moveMedia and clampMedia keep the media
 * covering the bounds.
 */
package com.cyrotro.picplaypost.bo;

import android.annotation.SuppressLint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;

import com.cyrotro.picplaypost.utils.FrameInstanceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Maps are keyed by side with HashMap. The annotation silences the lint hint to use SparseArray.
 */
@SuppressLint("UseSparseArrays")
public class PPPPlaceholderInstance {	
	private RectF bounds;
	private RectF originalRect;
	private PlaceholderMedia media;
	private PPPWatermark watermark;
	private PPPWatermark secondaryWatermark;
	private PPPFrameInstance frameInstance;
	private boolean editable;
	private boolean moving;
    private boolean needsRefresh;

	private boolean highlighted;
	private int position;
	private int layer;
	/**
	 * -1 means no anchor is active, and getActiveAnchor returns null then.
	 */
	private int activeAnchorIndex = -1;
	/**
	 * Filled per side by addAnchor from FrameInstanceUtils while the placeholder is not frozen.
	 */
	private HashMap<Integer, List<PPPPlaceholderInstance>> linkedPlaceholders = new HashMap<Integer, List<PPPPlaceholderInstance>>();
	private HashMap<Integer, List<PPPPlaceholderInstance>> reverseLinkedPlaceholders = new HashMap<Integer, List<PPPPlaceholderInstance>>();
    /**
     * Set by layoutPlaceholders after its first pass, which stops addAnchor from recomputing
     * links.
     */
    private boolean frozen = false;
	
	private ArrayList<PPPAnchor> anchors = new ArrayList<PPPAnchor>();
	
	public PPPPlaceholderInstance(PPPFrameInstance frameInstance, int layer, RectF originalRect) {
		setLayer(layer);
		this.originalRect = originalRect;
		this.frameInstance = frameInstance;
		media = new PlaceholderMedia(this);
	}
	
	public boolean isMoving() {
		return moving;
	}

	public void setMoving(boolean moving) {
		this.moving = moving;
	}
	
	/**
	 * Requires an active anchor whose side has lists in both link maps. All checks run before any
	 * edge moves, so a refused drag changes nothing. This placeholder and the forward ones use the
	 * flag true, and the back ones use false.
	 */
	public boolean tryMove(PointF point) {
		PPPAnchor a = getActiveAnchor();	
		List<PPPPlaceholderInstance> forward = linkedPlaceholders.get(a.getSide());
		List<PPPPlaceholderInstance> back = reverseLinkedPlaceholders.get(a.getSide());
		boolean ok = FrameInstanceUtils.canMoveEdge(this, point, a.getSide(), true, frameInstance.getThickness()); 
		if (!ok) {
			return false;
		}
		for (PPPPlaceholderInstance p : back) {
			ok = FrameInstanceUtils.canMoveEdge(p, point, a.getSide(), false, frameInstance.getThickness());
			if (!ok) {
				return false;
			}
		}

		for (PPPPlaceholderInstance p : forward) {
			ok = FrameInstanceUtils.canMoveEdge(p, point, a.getSide(), true, frameInstance.getThickness()); 
			if (!ok) {
				return false;
			}
		}

		FrameInstanceUtils.moveEdge(this, point, a.getSide(), true);
		for (PPPPlaceholderInstance p : back) {
			FrameInstanceUtils.moveEdge(p, point, a.getSide(), false);
		}
		for (PPPPlaceholderInstance p : forward) {
			FrameInstanceUtils.moveEdge(p, point, a.getSide(), true);
		}
		
		frameInstance.layoutPlaceholders();
		getMedia().fitToScreen(false);
		for (PPPPlaceholderInstance p : back) {
			p.getMedia().fitToScreen(false);
		}
		for (PPPPlaceholderInstance p : forward) {
			p.getMedia().fitToScreen(false);
		}
		
		// move media
		PointF newPoint = new PointF(point.x / 2, point.y / 2);
		// sides 0 (left) and 2 (right) move horizontally
		if (a.getSide() == 0 || a.getSide() == 2) {
			newPoint.y = 0;
		} else {
			newPoint.x = 0;
		}
		moveMedia(newPoint);
		for (PPPPlaceholderInstance ph : back) {
			ph.moveMedia(newPoint);
		}
		for (PPPPlaceholderInstance ph : forward) {
			ph.moveMedia(newPoint);
		}
		frameInstance.layoutPlaceholders();
		
		return true;
	}

	/**
	 * Deselects the previous anchor before selecting the new one. -1 just clears the selection.
	 * Every call is logged.
	 */
	public void setActiveAnchorIndex(int index) {
		Log.d("PPP", "Active anchor idx " + index);
		if (activeAnchorIndex == index) {
			return;
		}
		if (activeAnchorIndex >= 0) {
			anchors.get(activeAnchorIndex).setSelected(false);
		}
		activeAnchorIndex = index;
		if (index < 0) {
			return;
		}
		anchors.get(index).setSelected(true);
	}
	
	public int findAnchorIndex(PointF point) {		
		ArrayList<PointF> points = new ArrayList<PointF>();
		points.add(point);
		return FrameInstanceUtils.findAnchorIndex(getAnchors(), points);
	}
	
	public PPPAnchor getActiveAnchor() {
		if(activeAnchorIndex == -1) {
			return null;
		}
		return anchors.get(activeAnchorIndex);
	}
	
	/**
	 * Skips an index that no longer exists. For example, index 2 with only two anchors is ignored.
	 */
	public void refreshAnchor() {
		if (activeAnchorIndex >= 0) {
			if (getAnchors().size() >= (activeAnchorIndex + 1)) {
				getAnchors().get(activeAnchorIndex).setSelected(true);
			}
		} 
	}
	
	/**
	 * point is delta movement
	 */
	public boolean moveMedia(PointF point) {
		// Without a loaded bitmap, nothing moves and false is returned.
		if (!this.isMediaLoaded()) {
			return false;
		}
		
		RectF scaledBounds = media.getScaledBounds();
		
		PointF relativeCenter = getMedia().getCenter();
		// Subtracts the scaled bounds centre from the media centre to get the offset that is
		// compared with the placeholder edges.
		relativeCenter.x = getMedia().peekCenter().x - scaledBounds.centerX();
		relativeCenter.y = getMedia().peekCenter().y - scaledBounds.centerY();
		
		float newX = relativeCenter.x - point.x;
		float newY = relativeCenter.y - point.y;
		
		// clamp, adjust image (move so that it doesn't empty the placeholder)
		if (newX > bounds.left) {
			newX = bounds.left;
		}
		if (newX + scaledBounds.width() < bounds.right) {
			newX = bounds.right - scaledBounds.width();
		}
		if (newY > bounds.top) {
			newY = bounds.top;
		}
		if (newY + scaledBounds.height() < bounds.bottom) {
			newY = bounds.bottom - scaledBounds.height();
		}
		
		// call setcenter
		PointF newCenter = new PointF();
		// Converts the clamped offset back to a centre by adding the scaled bounds centre.
		newCenter.x = newX + scaledBounds.centerX();
		newCenter.y = newY + scaledBounds.centerY();
		getMedia().setCenter(newCenter);
		
		return true;
	}
	
	/**
	 * Applies the same clamp as moveMedia with no delta. Unlike moveMedia, it does not check that
	 * media is loaded.
	 */
	public void clampMedia() {
		
		RectF scaledBounds = media.getScaledBounds();
		
		PointF relativeCenter = getMedia().getCenter();
		relativeCenter.x = getMedia().peekCenter().x - scaledBounds.centerX();
		relativeCenter.y = getMedia().peekCenter().y - scaledBounds.centerY();
		
		// clamp, adjust image (move so that it doesn't empty the placeholder)
		if (relativeCenter.x > bounds.left) {
			relativeCenter.x = bounds.left;
		}
		if (relativeCenter.x + scaledBounds.width() < bounds.right) {
			relativeCenter.x = bounds.right - scaledBounds.width();
		}
		if (relativeCenter.y > bounds.top) {
			relativeCenter.y = bounds.top;
		}
		if (relativeCenter.y + scaledBounds.height() < bounds.bottom) {
			relativeCenter.y = bounds.bottom - scaledBounds.height();
		}
		
		
		// call setcenter
		PointF newCenter = new PointF();
		newCenter.x = relativeCenter.x + scaledBounds.centerX();
		newCenter.y = relativeCenter.y + scaledBounds.centerY();
		getMedia().setCenter(newCenter);
	}

	/**
	 * Also resets the media centre, so any media shift must run after this.
	 */
	public void setBounds(RectF bounds) {
		this.bounds = bounds;
		getMedia().resetCenter();
	}
	
	/**
	 * Also clears needsRefresh.
	 */
	public void setEditable(boolean editable) {
			this.setNeedsRefresh(false);
	    this.editable = editable;
	}
	
	/**
	 * Link lists for the anchor's side are recomputed only while not frozen.
	 */
	public void addAnchor(PPPAnchor anchor) {
		anchors.add(anchor);
		if (!frozen) {
			linkedPlaceholders.put(anchor.getSide(), FrameInstanceUtils.findLinkedPlaceholders(frameInstance.getPlaceholders(), this, anchor.getSide()));
			reverseLinkedPlaceholders.put(anchor.getSide(), FrameInstanceUtils.findReverseLinkedPlaceholders(frameInstance.getPlaceholders(), this, anchor.getSide()));
		}
	}
	
	/**
	 * Rebinds the media to this placeholder and fits it with true.
	 */
	public void setMedia(PlaceholderMedia placeholderMedia) {
		this.media = placeholderMedia;
		this.media.setPlaceholder(this);
		this.media.fitToScreen(true);
	}
	
	public RectF getBounds() {
		return bounds;
	}
	
	public RectF getOriginalRect() {
		return originalRect;
	}
	
	public int getLayer() {
		return layer;
	}

	public void setLayer(int layer) {
		this.layer = layer;
	}
	
	public boolean isMediaLoaded() {
		return media.hasBitmap();
	}

  public boolean isMediaReady() {
    return media.hasThumbnail();
  }
	
	public PlaceholderMedia getMedia() {
		return media;
	}
	
	public boolean isEditable() {
		return editable;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public PPPFrameInstance getFrameInstance() {
		return frameInstance;
	}

    public boolean isNeedsRefresh() {
        return needsRefresh;
    }

    public void setNeedsRefresh(boolean needsRefresh) {
        this.needsRefresh = needsRefresh;
    }

	public ArrayList<PPPAnchor> getAnchors() {
		return anchors;
	}

    public void setFrozen(boolean frozen) {
        this.frozen = frozen;
    }

	public boolean isHighlighted() {
		return highlighted;
	}

	public void setHighlighted(boolean highlighted) {
		this.highlighted = highlighted;
	}

	public PPPWatermark getWatermark() {
		return watermark;
	}

	public void setWatermark(PPPWatermark watermark) {
		this.watermark = watermark;
	}

	/**
	 * Returns the secondary or primary watermark, either of which may be null.
	 */
	public PPPWatermark pickWatermark(boolean secondary) {
			PPPWatermark wm;
			if (secondary)
				wm = getSecondaryWatermark();
			else
				wm = getWatermark();

			return wm;
	}

	public PPPWatermark getSecondaryWatermark() {
			return secondaryWatermark;
	}

	public void setSecondaryWatermark(PPPWatermark secondaryWatermark) {
			this.secondaryWatermark = secondaryWatermark;
	}
}
