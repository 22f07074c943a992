/*
 * Runs a renderer's three stages (frame rendering, sound rendering and sound decoding) as separate
 * Runnables, each meant for its own thread. Every executor names its thread, calls one abstract
 * stage, logs any exception, and then drops its renderer reference. The frame executor also sets
 * running and appends the elapsed time to a static log buffer.
 */
package com.cyrotro.picplaypost.rendering;

import android.content.Context;
import android.util.Log;

public abstract class VideoRendererBase {
	protected Context context;

	protected RenderExecutor renderExecutor;
	protected RenderSoundExecutor renderSoundExecutor;
	protected RenderDecodeSoundExecutor decodeSoundExecutor;

	protected boolean running = false;
	/**
	 * Static, so every instance shares it, and each constructor replaces it.
	 */
	private static StringBuffer logBuffer;
	
	protected VideoRendererBase(Context context) {
		this.context = context;
		logBuffer = new StringBuffer("");
	}

	protected abstract void renderFrames();

	protected abstract void renderSound();
	
	protected abstract void decodeSound();

	protected void appendLog(String msg) {
		logBuffer.append(msg);
		Log.d("VideoRenderer", msg);
	}

	public static class RenderExecutor implements Runnable {
		private VideoRendererBase renderer;

		public RenderExecutor(VideoRendererBase renderer) {
			this.renderer = renderer;
		}

		@Override
		public void run() {

			Thread.currentThread().setName("Th_RenderExecutor");

			renderer.running = true;

			try {
				long startTimeMs = System.currentTimeMillis();

				// Launch the frame rendering logic
				renderer.renderFrames();


				long stopTimeMs = System.currentTimeMillis();
				// Milliseconds become seconds with one decimal: a run of 12,345 ms logs "12.3".
				renderer.appendLog("DECODE, RENDER, ENCODE: " + String.format("%.01f", ((float)(stopTimeMs - startTimeMs)) / 1000) );
			} catch (Exception e) {
				Log.e("VideoRenderer", "EROOR Executing rendering: "
						+ e.getMessage());
				e.printStackTrace();
			} finally {

				// The renderer reference is dropped even on failure, so the executor can't run a
				// stage twice.
				renderer = null;
			}
		}
	}

	public static class RenderSoundExecutor implements Runnable {

		private VideoRendererBase renderer;

		public RenderSoundExecutor(VideoRendererBase renderer) {
			this.renderer = renderer;
		}

		@Override
		public void run() {

			try {
				Thread.currentThread().setName("Th_RenderSound");
				renderer.renderSound();
			} catch (Exception e) {
				Log.e("VideoRenderer",
						"ERROR Executing sound rendering: " + e.getMessage());
				e.printStackTrace();
			} finally {
				renderer = null;
			}
		}
	}
	
	public static class RenderDecodeSoundExecutor implements Runnable {

		private VideoRendererBase renderer;

		public RenderDecodeSoundExecutor(VideoRendererBase renderer) {
			this.renderer = renderer;
		}

		@Override
		public void run() {

			try {
				Thread.currentThread().setName("Th_DecodeSound");
				renderer.decodeSound();
			} catch (Exception e) {
				Log.e("VideoRenderer",
						"ERROR Executing decode sound rendering: " + e.getMessage());
				e.printStackTrace();
			} finally {
				renderer = null;
			}
		}
	}
}
