/*
 * Describes one cell of a frame template in frame units: position, size, index, an optional id and
 * watermark. It also keeps per-side lists of touching cells (0 left, 1 top, 2 right, 3 bottom),
 * which PPPFrame.linkPlaceholders fills.
 */
package com.cyrotro.picplaypost.bo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PPPPlaceholder {	
	
	private int index;
    private int placeholderId;
	private float width;
	private float height;
	private float x;
	private float y;
	private HashMap<Integer, List<PPPPlaceholder>> neighbours;
	private PPPWatermark watermark;
	
	public PPPPlaceholder(float x, float y, float width, float height, int index) {
		this.neighbours = new HashMap<Integer, List<PPPPlaceholder>>();
		
		this.width = width;
		this.height = height;
		this.x = x;
		this.y = y;
		this.index = index;
	}
	
	/**
	 * Only x, y, width and height are compared, so two cells with the same geometry but different
	 * indexes count as equal.
	 */
	@Override
	public boolean equals(Object other) {
		PPPPlaceholder temp;
		boolean retVal = false;

		if (other == null) {
			return false;
		}

		if (other instanceof PPPPlaceholder) {
			temp = (PPPPlaceholder) other;
		} else {
			return false;
		}

		if (this.x == temp.x && this.y == temp.y && this.width == temp.width && this.height == temp.height) {
			retVal = true;
		}

		return retVal;
	}
	
	/**
	 * Returns null, not an empty list, for a side with no neighbour yet.
	 */
	public List<PPPPlaceholder> getNeighbours(int side) {
		return neighbours.get(side);
	}
	
	/**
	 * Creates the side's list on first use. Duplicates are not checked here. linkPlaceholders
	 * guards with contains, which uses equals.
	 */
	public void addNeighbour(int side, PPPPlaceholder neighbour) {
		List<PPPPlaceholder> list = neighbours.get(side);
		
		if (list == null) {
			list = new ArrayList<PPPPlaceholder>(4);
			neighbours.put(side, list);
		}

		list.add(neighbour);
	}
	
	public int getIndex() {
		return index;
	}
	
	public float getWidth() {
		return width;
	}
	
	public float getHeight() {
		return height;
	}
	
	public float getX() {
		return x;
	}
	
	public float getY() {
		return y;
	}

    public int getPlaceholderId() {
        return placeholderId;
    }

    public void setPlaceholderId(int placeholderId) {
        this.placeholderId = placeholderId;
    }

		public PPPWatermark getWatermark() {
			return watermark;
		}

		public void setWatermark(PPPWatermark watermark) {
			this.watermark = watermark;
		}
}
