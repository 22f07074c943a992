/*
 * Callbacks through which a renderer reports progress and completion.
 */
package com.cyrotro.picplaypost.rendering.common;

public interface IVideoRendererListener
{
	public void onRenderComplete();

	public void onProgress(long progress);
}
