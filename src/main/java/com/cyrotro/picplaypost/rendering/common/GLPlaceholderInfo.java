/*
 * Describes one placeholder slot for the renderer: its source, its slot index, bounds, center,
 * scale, rotation, layer, timing and flags. The source is either a decoded bitmap or a file path
 * with a thumbnail. Each of the two constructors sets up one kind, and isPathOnly tells them apart
 * afterward. An output surface can be attached later, and its texture id is read through
 * getSurfaceId.
 */
package com.cyrotro.picplaypost.rendering.common;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;

import com.cyrotro.picplaypost.compat.IOutputSurface;

public class GLPlaceholderInfo
{
	private Bitmap bitmap;
	private int index;
    private int frameIndex;
    /**
     * Null until setSurface is called.
     */
    private IOutputSurface surface;
    private String path;
    /**
     * Kept apart from rotation: angle is an int set through setAngle, rotation a float set through
     * setRotation, and nothing here keeps them in step.
     */
    private int angle = 0;
	private int sourceType;
	private Bitmap thumbnail;
	private String caption;
	private float scale;
	private float rotation;
	private RectF bounds;
	private PointF position;
	private boolean visible;
	private long timestamp;
	private boolean animated;
	private int width;
	private String label;
	private boolean locked = false;
	private int layer;
	private int height;
	
	/**
	 * Path-based constructor: the bitmap stays null, so with a non-null path isPathOnly returns
	 * true. The thumbnail can only be set here, because its setter is private.
	 */
	public GLPlaceholderInfo(int placeholder, String path, int sourceType, Bitmap thumbnail)
	{
		this.path = path;
		this.index = placeholder;
		this.sourceType = sourceType;		
		setThumbnail(thumbnail);
	}
	
	/**
	 * Bitmap-based constructor: path and sourceType keep their defaults, null and 0, so isPathOnly
	 * returns false whenever the bitmap is non-null.
	 */
	public GLPlaceholderInfo(int placeholder, Bitmap bitmap)
	{
		this.bitmap = bitmap;
		this.index = placeholder;
	}
	
	public void setPath(String path)
	{
		this.path= path;
	}
	
	public Bitmap getBitmap()
	{
		return bitmap;
	}
	
	public void setAngle(int angle)
	{
		this.angle = angle;
	}
	
	public int getAngle()
	{
		return this.angle;
	}

	public void setFrameIndex(int frameIndex) 
	{
		this.frameIndex = frameIndex;		
	}
	
	public int getFrameIndex()
	{
		return frameIndex;
	}

	public void setSurface(IOutputSurface surface) 
	{
		this.surface = surface;
	}

	public IOutputSurface getSurface()
	{
		return surface;
	}
	
	public String getPath()
	{
		return path;
	}
	
	public int getIndex()
	{
		return this.index;
	}

	/**
	 * True only for a slot with no bitmap but a path; a slot with neither, or with both, returns
	 * false.
	 */
	public boolean isPathOnly() 
	{
		return bitmap == null && path != null;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public float getScale() {
		return scale;
	}

	public void setScale(float scale) {
		this.scale = scale;
	}

	public float getRotation() {
		return rotation;
	}

	public void setRotation(float rotation) {
		this.rotation = rotation;
	}

	public RectF getBounds() {
		return bounds;
	}

	public void setBounds(RectF bounds) {
		this.bounds = bounds;
	}

	public PointF getPosition() {
		return position;
	}

	public void setPosition(PointF position) {
		this.position = position;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isAnimated() {
		return animated;
	}

	public void setAnimated(boolean animated) {
		this.animated = animated;
	}

	public int getSourceType() {
		return sourceType;
	}

	public Bitmap getThumbnail() {
		return thumbnail;
	}

	private void setThumbnail(Bitmap thumbnail) {
		this.thumbnail = thumbnail;
	}

	/**
	 * Returns the surface's textureId field, or 0 when no surface is attached.
	 */
	public int getSurfaceId() {
		return surface != null ? surface.textureId : 0;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public void setLabel(String label) {
		this.label = label;		
	}

	public int getLayer() {
		return layer;
	}

	public void setLayer(int layer) {
		this.layer = layer;
	}

	public boolean isLocked() {
		return locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}
}
