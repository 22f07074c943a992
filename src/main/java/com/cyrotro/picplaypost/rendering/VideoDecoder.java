/*
 * Decodes the video track of one placeholder's file onto a GL output surface and hands frames to
 * the renderer as time advances. The constructor opens the file with MediaExtractor, publishes the
 * surface's texture id and the surface itself on the placeholder, then tries candidate decoders in
 * turn. Each candidate is configured with no surface, started and driven until it emits a first
 * frame. The first candidate that does so is recreated on the output surface, configured but not
 * started. After that, callers run startDecoder, then processInputAndOutput (or feedInputBuffer
 * with getOutputFrame), seekTo and stopDecoder, and finally release. One lock serializes codec and
 * extractor calls across threads, and the flags codecStarted, seekPending, inputEndReached and
 * decodeFailed carry state between those calls.
 */
package com.cyrotro.picplaypost.rendering;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import com.cyrotro.picplaypost.compat.IOutputSurface;
import com.cyrotro.picplaypost.compat.OutputSurfaceCompat;
import com.cyrotro.picplaypost.rendering.common.GLPlaceholderInfo;
import com.cyrotro.picplaypost.ui.FrameEditActivity;
import com.cyrotro.picplaypost.utils.MimeTypeUtils;
import com.cyrotro.picplaypost.utils.UIUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLContext;

public class VideoDecoder extends VideoCoder {

	MediaCodec.BufferInfo bufferInfo;
	ByteBuffer[] inputBuffers;

	private long baseTimeUs = 0;
	private long frameTimeUs = 0;
	private long trimStartUs = 0;
	protected String tag = "VideoDecoder";

	GLPlaceholderInfo placeholderInfo;

	private boolean isFirstPass = true;

	private MediaCodec codec = null;
	/**
	 * Set when the extractor runs out of samples or dequeuing input throws. It blocks further
	 * input until seekTo clears it.
	 */
	boolean inputEndReached = false;
	/**
	 * Set on dequeue errors or end of stream. While it is set, getOutputFrame and
	 * processInputAndOutput return null at once.
	 */
	public boolean decodeFailed = false;

	/**
	 * True from seekTo until the next frame is released. While true, the time-based fast path is
	 * skipped and further seeks are ignored.
	 */
	boolean seekPending = false;

	boolean codecStarted = false;
	/**
	 * Set when the codec reports INFO_OUTPUT_FORMAT_CHANGED. startDecoder keeps decoding until it
	 * is set.
	 */
	boolean formatChanged = false;
	/**
	 * True only while candidates are probed. It keeps frame release from waiting on the surface,
	 * because probe codecs render nowhere.
	 */
	boolean initializing = false;
	boolean flushPending = false;
	private MediaExtractor extractor;

	public IOutputSurface outputSurface;

	MediaFormat trackFormat;

	long firstFrameTimeMs = 0;
	/**
	 * Guards every codec and extractor step shared by the decode, seek and stop paths.
	 */
	private Object lock = new Object();

	/**
	 * Dequeue timeout in microseconds, so each input or output poll waits at most 4 ms.
	 */
	final long timeoutUs = 4000;

	public boolean offscreen = false;
	
	public VideoDecoder(Context context, GLPlaceholderInfo placeholderInfo, EGLContext eglContext,
			android.opengl.EGLContext openglContext, int cpu, boolean offscreen) {

		this.offscreen = offscreen;
		
		this.placeholderInfo = placeholderInfo;
		// Placeholders that aren't path-only stop here, so extractor, surface and codec stay null.
		if (!placeholderInfo.isPathOnly()) {
			return;
		}

		tag += "_" + this.placeholderInfo.getIndex();

		// Specified the data source (file from which one retrieves media data)
		extractor = new MediaExtractor();
		try {
			extractor.setDataSource(this.placeholderInfo.getPath());
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Choose the appropriate implementation for output surface
		if (openglContext != null)
			outputSurface = new OutputSurfaceCompat(this.placeholderInfo.getWidth(),
					this.placeholderInfo.getHeight(), openglContext);
		else
			outputSurface = new OutputSurface(this.placeholderInfo.getWidth(), this.placeholderInfo.getHeight(),
					eglContext, offscreen);

		if (outputSurface == null)
			return;

		placeholderInfo.setFrameIndex(outputSurface.getTextureId());
		placeholderInfo.setSurface(outputSurface);

		// Prepare a decoder
		initializing = true;
		boolean codecOk = false;

		// Looks for the video track
		for (int tk = 0; tk < extractor.getTrackCount(); tk++) {

			// Retrieves format for a given video track
			trackFormat = extractor.getTrackFormat(tk);

			// Mime types
			String mime = trackFormat.getString(MediaFormat.KEY_MIME);

			if (mime.startsWith("video/")) {

				// Selects the track and rewinds it
				extractor.selectTrack(tk);
				extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);

				ArrayList<String> names;

				// A decoder name set on the placeholder takes precedence
				if (this.placeholderInfo.getCaption() != null) {
					names = new ArrayList<String>();
					names.add(this.placeholderInfo.getCaption());
				} else {
					// Software decoders are allowed unless the context is a FrameEditActivity or
					// the device check below matches.
					boolean useSoftware = true;
					if (context instanceof FrameEditActivity)
						useSoftware = false;

					// Browses systems decoders and returns the most adequate
					// for the frame format
					if (UIUtils.isSamsungGalaxyDevice())
						useSoftware = false;

					names = MimeTypeUtils.findDecoderNames(mime, cpu, useSoftware);
				}

				for (int i = 0; i < names.size(); i++) {
					/*
					 * Get the name of the ith decoder that can decode files
					 * with the same mime type as the video
					 */
					String name = names.get(i);

					// On this device check, placeholders with index 4 or more always use the
					// software H.264 decoder, provided the candidate list contains it. That name
					// then replaces every candidate.
					if (this.placeholderInfo.getIndex() >= 4 && UIUtils.isGalaxyS3() && names.contains("OMX.google.h264.decoder"))
						name = "OMX.google.h264.decoder";

					// Create a new rendering codec
					codecStarted = false;
					decodeFailed = false;

					try {
						codec = MediaCodec.createByCodecName(name);

						// print debug information
						if (Build.VERSION.SDK_INT >= 18) {
							MediaCodecInfo codecInfo = codec.getCodecInfo();
							Log.d(tag, "Loaded decoder: " + codecInfo.getName());
						}
					} catch (Exception e) {
						codecOk = false;
						continue;
					}

					try {
						// The probe is configured without a surface. The candidate only has to
						// prove it can decode, and its frames go nowhere.
						codec.configure(trackFormat, null, null, 0);
					} catch (Exception e) {
						Log.d(tag, "Configure failed");
						if (codec != null)
							codec.release();
						codecOk = false;
						continue;
					}

					try {
						// start the decoder
						startDecoder();
					} catch (Exception e) {
						Log.d(tag, "Decoder start failed");
						try {
							if (codecStarted)
								codec.stop();
						} catch (Exception e2) {}

						codec.release();
						codec = null;
						Log.d(tag, "Continuing");
						codecOk = false;
						continue;
					}

					// The decoder type is counted right after a successful start, before the first
					// frame is tested, so a candidate that later fails is counted too.
					recordDecoderType(name);

					/*
					 * decode until the first frame is ready
					 */
					MediaCodec.BufferInfo info = null;
					codecOk = false;
					try {
						// Each pass feeds one sample and polls output once with time -1, which
						// skips the fast path. info stays null until a real frame is released or
						// decodeFailed ends the loop.
						while (info == null && !decodeFailed) {
							info = processInputAndOutput(-1);
							if (info != null && info.presentationTimeUs >= 0 && !decodeFailed)
								codecOk = true;
						}

						if (decodeFailed || !codecOk) {
							Log.d(tag, "Decoder failed to process first frame");
							decodeFailed = false;
							if (codecStarted) {
								codec.stop();
								codec.release();
							}
							codec = null;
							bufferInfo = null;
							codecOk = false;
						}
					} catch (Exception e) {
						if (codecStarted) {
							codec.stop();
							codec.release();
						}
						codec = null;
					}

					// The winning candidate is torn down and recreated under the same name, now
					// configured to render onto outputSurface. It is left unstarted, so callers
					// must call startDecoder before decoding.
					if (codecOk) {
						stopDecoder();
						synchronized (lock) {
							Log.d(tag, "Selected final codec " + name);
							try {
								codec.flush();
								codec.stop();
							} catch (Exception e) {}
							codec.release();
							try {
								codec = MediaCodec.createByCodecName(name);
							} catch (Exception e) {
								Log.e(tag, e.getMessage());
							}

							codec.configure(trackFormat, outputSurface.getSurface(), null, 0);
							bufferInfo = null;
							isFirstPass = false;
							break;
						}
					}

				}

			}
		}

		initializing = false;
		// Cleared so that the next startDecoder waits again for the recreated codec's output
		// format.
		formatChanged = false;

		// With no working codec, everything is released and construction throws. Otherwise the
		// extractor is rewound for playback from the start.
		if (!codecOk && codec != null) {
			codec.release();
			codec = null;
		} else {
			extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
		}

		if (codec == null) {
			release();
			throw new RuntimeException("Can't decode the movie");
		}

	}

	/**
	 * The check ignores case. A name containing "sw" or "google", such as OMX.google.h264.decoder,
	 * increments UIUtils.selectedIndex; any other name increments displayCount.
	 */
	private void recordDecoderType(String name) {
		if (name.toLowerCase().contains("sw") || name.toLowerCase().contains("google"))
			UIUtils.selectedIndex++;
		else
			UIUtils.displayCount++;
	}

	/**
	 * Does nothing without a codec, after a failure, or when already started. It decodes at once
	 * only to learn the output format, then rewinds and flushes so playback restarts at time 0
	 * with those frames discarded.
	 */
	public void startDecoder() {
		if (codec != null && !decodeFailed) {
			if (codecStarted)
				return;

			long sampleTime = extractor.getSampleTime();
			Log.d(tag, "STARTING decoder ... " + this.placeholderInfo.getPath() + " at " + sampleTime + " location");
			codec.start();
			// Fetched once per start. The input indices dequeued in feedInputBuffer and
			// processInputAndOutput index into this array.
			inputBuffers = codec.getInputBuffers();
			bufferInfo = new MediaCodec.BufferInfo();
			codecStarted = true;

			while (!formatChanged && !decodeFailed) {
				processInputAndOutput(-1);
			}

			extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
			codec.flush();
		}
	}

	/**
	 * Flushes and stops under the lock. codecStarted is cleared first, so a thread waiting on the
	 * lock in feedInputBuffer or processInputAndOutput returns early instead of touching the
	 * stopped codec.
	 */
	public void stopDecoder() {
		firstFrameTimeMs = 0;
		if (codec != null && codecStarted) {
			synchronized (lock) {
				Log.d(tag, "STOPPING decoder ... " + this.placeholderInfo.getPath());
				try {
					codec.flush();
				} catch (Exception e) {
					e.printStackTrace();
				}
				codecStarted = false;
				codec.stop();
			}
		}
	}

	/**
	 * The input half of processInputAndOutput on its own: it queues at most one extractor sample
	 * per call. getOutputFrame is the matching output half.
	 */
	public void feedInputBuffer() {

		if (codec == null || inputEndReached)
			return;

		synchronized (lock) {
			if (!codecStarted)
				return;

			int inputBufIdx;
			try {
				inputBufIdx = codec.dequeueInputBuffer(timeoutUs);
			} catch (Exception e) {
				Log.d(tag, "Movie inputbuffer failed");
				decodeFailed = true;
				inputEndReached = true;
				return;
			}

			// We need to input data
			if (inputBufIdx > -1) {

				// Gets one input buffer
				ByteBuffer buf = inputBuffers[inputBufIdx];

				// Reset of the buffer
				buf.clear();

				// Retrieves the sample data
				int sampleSize = extractor.readSampleData(buf, 0);

				if (sampleSize < 0) {
					// If no sample data, signals End Of Stream
					codec.queueInputBuffer(inputBufIdx, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
					inputEndReached = true;
				} else {
					// Queues the data and go to the next sample
					codec.queueInputBuffer(inputBufIdx, 0, sampleSize, extractor.getSampleTime(), 0);
					extractor.advance();
				}
			}
		}

	}

	/**
	 * Returns bufferInfo once a frame is released, and null on format change, try-again, buffers
	 * changed or failure. Fast-path example: the last frame is at 40,000 µs (40 ms) and timeMs is
	 * 33, so the same info returns without a codec call. A negative time or a pending seek always
	 * polls.
	 */
	public MediaCodec.BufferInfo getOutputFrame(long timeMs) {

		if (codec == null || decodeFailed)
			return null;

		// Fast path: the current frame is still ahead of the requested time
		if (timeMs >= 0 && !seekPending)
			if (bufferInfo != null && bufferInfo.presentationTimeUs / 1000 > timeMs)
				return bufferInfo;

		synchronized (lock) {

			int outputBufIndex;

			// Dequeue decoded data
			try {
				outputBufIndex = codec.dequeueOutputBuffer(bufferInfo, timeoutUs);
			} catch (Exception e) {
				Log.d(tag, "Movie outputbuffer failed");
				decodeFailed = true;
				return null;
			}

			switch (outputBufIndex) {
				case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
					break;
				case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
					Log.d(tag, "DECODER: New format " + codec.getOutputFormat());
					formatChanged = true;
					break;
				case MediaCodec.INFO_TRY_AGAIN_LATER:
					break;
				default:
					try {
						if (firstFrameTimeMs == 0)
							firstFrameTimeMs = System.currentTimeMillis();

						// Rendering with true sends the frame to outputSurface. Outside probing,
						// the call then waits for the surface to report that frame.
						codec.releaseOutputBuffer(outputBufIndex, true);

						if (!initializing)
							outputSurface.waitForFrame();

					} catch (Exception e) {
						Log.d(tag, "Frame not complete");
					}

					seekPending = false;
					return bufferInfo;
			}

			// bufferInfo keeps the flags of the last dequeued buffer, so an end-of-stream flag
			// seen here marks the decoder failed.
			if (bufferInfo != null && (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
				decodeFailed = true;

		}
		return null;
	}

	/**
	 * One decode step under the lock: it queues at most one sample, then polls for one output. Its
	 * return values match getOutputFrame, and it returns null if the codec isn't started.
	 */
	public MediaCodec.BufferInfo processInputAndOutput(long timeMs) {
		if (codec == null || decodeFailed)
			return null;

		// Fast path: the current frame is still ahead of the requested time
		if (timeMs >= 0 && !seekPending && bufferInfo != null) {
			Log.v(tag, "tryToProcessData " + timeMs + " presentation " + 
			(bufferInfo.presentationTimeUs / 1000));
			if (bufferInfo != null && bufferInfo.presentationTimeUs / 1000 > timeMs)
				return bufferInfo;
		}

		synchronized (lock) {

			if (!codecStarted)
				return null;

			if (!inputEndReached) {
				int inputBufIdx = 0;
				try {
					inputBufIdx = codec.dequeueInputBuffer(timeoutUs);
				} catch (Exception e) {
					Log.d(tag, "Movie inputbuffer failed");
					decodeFailed = true;
					inputEndReached = true;
					return null;
				}

				// We need to input data
				if (inputBufIdx >= 0) {

					// Gets one input buffer
					ByteBuffer buf = inputBuffers[inputBufIdx];

					// Reset of the buffer
					buf.clear();

					// Retrieves the sample data
					int sampleSize = extractor.readSampleData(buf, 0);

					if (sampleSize < 0) {
						// If no sample data, signals End Of Stream
						codec.queueInputBuffer(inputBufIdx, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);

						inputEndReached = true;
					} else {
						// Queues the data and go to the next sample
						codec.queueInputBuffer(inputBufIdx, 0, sampleSize, extractor.getSampleTime(), 0);
						extractor.advance();
					}
				}
			}

			int outputBufIndex;

			// Dequeue decoded data
			try {
				outputBufIndex = codec.dequeueOutputBuffer(bufferInfo, timeoutUs);
			} catch (Exception e) {
				Log.d(tag, "Movie outputbuffer failed");
				decodeFailed = true;
				return null;
			}

			switch (outputBufIndex) {
				case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
					break;
				case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
					Log.d(tag, "DECODER: New format " + codec.getOutputFormat());
					formatChanged = true;
					break;
				case MediaCodec.INFO_TRY_AGAIN_LATER:
					break;
				default:
					try {
						if (firstFrameTimeMs == 0)
							firstFrameTimeMs = System.currentTimeMillis();

						codec.releaseOutputBuffer(outputBufIndex, true);

						if (!initializing)
							outputSurface.waitForFrame();

					} catch (Exception e) {
						Log.d(tag, "Frame not complete");
					}

					seekPending = false;
					return bufferInfo;
			}

			// Unlike getOutputFrame, end of stream counts as failure here only once input end has
			// also been reached.
			if (bufferInfo != null && (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
				decodeFailed = inputEndReached;

		}
		return null;
	}

	/**
	 * Lets the next frame signal from the surface be observed afresh.
	 */
	public void clearSurfaceFlag() {

		outputSurface.frameAvailable = false;
	}

	/**
	 * Time is in milliseconds and becomes microseconds for the extractor. Requests past
	 * placeholderInfo.getTimestamp() are clamped one millisecond below it: timestamp 10000 and a
	 * request of 12000 seek to 9,999,000 µs. A started codec is flushed in both cases.
	 * SEEK_TO_CLOSEST_SYNC lands on a sync sample, which can be earlier than asked.
	 */
	public void seekTo(long timeMs) {
		synchronized (lock) {
			// A second seek while one is pending is dropped until a frame has been released.
			if (extractor == null || seekPending)
				return;

			if (timeMs > placeholderInfo.getTimestamp()) {
				long time = placeholderInfo.getTimestamp() - 1;
				Log.e(tag, "Video Seek to " + time);
				extractor.seekTo(time * 1000, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
				if (codecStarted)
					codec.flush();
			} else {
				Log.e(tag, "2Video Seek to " + timeMs);
				extractor.seekTo(timeMs * 1000, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
				if (codecStarted)
					codec.flush();
			}
			// Clearing decodeFailed and inputEndReached lets decoding resume after end of stream
			// or a failed dequeue.
			seekPending = true;
			decodeFailed = false;
			inputEndReached = false;
		}

	}

	/**
	 * Frees the extractor, codec and output surface in that order and drops the buffer references.
	 * The constructor also calls it before throwing.
	 */
	public void release() {

		if (extractor != null) {
			extractor.release();
			extractor = null;
		}

		if (codec != null) {
			codec.stop();
			codec.release();
			codec = null;
		}

		if (outputSurface != null) {
			outputSurface.release();
			outputSurface = null;
		}

		inputBuffers = null;

		bufferInfo = null;

		placeholderInfo = null;

	}

	/**
	 * The trim start is stored only when the placeholder is locked; otherwise the call has no
	 * effect.
	 */
	public void setTrimStartUs(long trimStartUs) {
		if (placeholderInfo.isLocked())
			this.trimStartUs = trimStartUs;
	}

}
