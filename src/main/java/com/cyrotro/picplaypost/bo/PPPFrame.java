package com.cyrotro.picplaypost.bo;

import java.util.ArrayList;
import java.util.List;

public class PPPFrame {
	public static int DEFAULT_BORDER_COLOR = 0xFF808080;
	public static int DEFAULT_THICKNESS = 30;
	public static int DEFAULT_CORNERS = 0;
	/** Frames per second of the collage video. */
	public static final int FRAME_RATE = 25;
	
	// Parent app uses this to check if a frame is accepted or not
	public interface Listener {
		public boolean accept(PPPFrame frame);
	}

	private List<PPPPlaceholder> placeholders;
	private int frameType;
	private Listener listener;
	private boolean locked = false;

	/**
	 * Fills per-side neighbour lists using exact float equality of edge coordinates. Overlap on
	 * the other axis is not checked, so any cell starting on this cell's right edge line counts as
	 * a right neighbour. The contains checks keep repeated calls from adding duplicates. Cells
	 * with identical rectangles count as equal and never link to each other.
	 */
	public void linkPlaceholders() {
		if (placeholders == null) {
			return;
		}

		// sides: 0 - left, 1 - top, 2 - right, 3 - bottom
		for (PPPPlaceholder first : getPlaceholders()) {
			for (PPPPlaceholder second : getPlaceholders()) {
				if (second.equals(first)) {
					continue;
				}

				// check whether second is right of first
				if (first.getX() + first.getWidth() == second.getX()) {
					if (first.getNeighbours(2) == null
					    || !first.getNeighbours(2).contains(second))
						first.addNeighbour(2, second);
				}

				// check whether second is left of first
				if (second.getX() + second.getWidth() == first.getX()) {
					if (first.getNeighbours(0) == null
					    || !first.getNeighbours(0).contains(second))
						first.addNeighbour(0, second);
				}

				// check whether second is below first
				if (first.getY() + first.getHeight() == second.getY()) {
					if (first.getNeighbours(3) == null
					    || !first.getNeighbours(3).contains(second))
						first.addNeighbour(3, second);
				}

				// check whether second is above first
				if (second.getY() + second.getHeight() == first.getY()) {
					if (first.getNeighbours(1) == null
					    || !first.getNeighbours(1).contains(second))
						first.addNeighbour(1, second);
				}
			}
		}
	}

	public List<PPPPlaceholder> getPlaceholders() {
		return placeholders;
	}

	public int getFrameType() {
		return frameType;
	}
	
	public void setFrameType(int frameType) {
		this.frameType = frameType;
	}
	
	public void lock() {
		locked = true;
	}

	public boolean isLocked() {
		return locked;
	}

	public PPPFrame() {
		placeholders = new ArrayList<PPPPlaceholder>();
	}

	/**
	 * With no listener set, every frame is accepted.
	 */
	public boolean checkFrame(PPPFrame frame) {
		if (listener != null)
			return listener.accept(frame);
		else
			return true;
	}

	/**
	 * Returns this so construction can be chained.
	 */
	public PPPFrame setListener(Listener listener) {
		this.listener = listener;
		return this;
	}
}
