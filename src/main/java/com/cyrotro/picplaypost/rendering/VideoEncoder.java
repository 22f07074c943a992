/*
 * Encodes rendered frames to H.264 and PCM audio to AAC, and muxes both into an MPEG-4 file. The
 * constructor builds the audio encoder (48 kHz, stereo, 65000 bps), a video encoder whose input is
 * a surface that is made current, and the muxer. It then feeds silence until the audio output
 * format arrives, so the audio track is added to the muxer before any video. drainVideoEncoder
 * adds the video track and starts the muxer on the first video format change. writeAudio writes
 * encoded audio only after that point. muxerLock serializes writeSampleData between the video and
 * sound threads.
 */
package com.cyrotro.picplaypost.rendering;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.os.Build;
import android.util.Log;

import com.cyrotro.picplaypost.rendering.common.GLOutputInfo;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Locale;

public class VideoEncoder extends VideoCoder {

	private int audioTrackIndex;
	private int videoTrackIndex;

	/**
	 * Set by drainVideoEncoder once the video track is added and the muxer starts. Audio samples
	 * are written only after this.
	 */
	public boolean muxerStarted;
	private boolean stopRequested;
	private boolean released;
	private boolean audioFormatReady = false;

	private boolean audioEndOfStream = false;

	private Object muxerLock = new Object();

	private MediaMuxer muxer;

	private MediaCodec videoCodec;
	private MediaCodec audioCodec;
	private InputSurface inputSurface;
	private long lastTimeUs = 0;

	private boolean finished = false;

	/**
	 * Zero-filled PCM queued by the constructor until the audio encoder reports its output format.
	 */
	private byte[] silenceBuffer = new byte[4096];

	public int frameCount = 0;

	private boolean audioDisabled = false;

	public int audioSampleCount = 0;
	private boolean videoEndRequested = false;

	private GLOutputInfo outputInfo;

	/**
	 * Consecutive video drains that found no output. It is reset by any other dequeue status.
	 */
	private int idleCount;

	private MediaCodec.BufferInfo videoBufferInfo = new MediaCodec.BufferInfo();
	private MediaCodec.BufferInfo audioBufferInfo = new MediaCodec.BufferInfo();

	public VideoEncoder(GLOutputInfo outputInfo) {

		this.outputInfo = outputInfo;

		// On devices whose manufacturer string matches, named AAC encoders are tried in list
		// order. Otherwise the platform's default AAC encoder is used.
		if (Build.MANUFACTURER.toLowerCase(Locale.ENGLISH).contains("samsung")) {
			String samAudio[] = new String[] { "OMX.SEC.aac.enc", "OMX.SEC.naac.enc", "OMX.google.aac.encoder" };

			for (String sam : samAudio) {
				int numCodecs = MediaCodecList.getCodecCount();
				for (int pass = 0; pass < numCodecs; pass++) {
					MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(pass);
					String name = codecInfo.getName();

					// The test matches when the listed codec's name is a substring of the wanted
					// name. The first match that can be created wins.
					if (sam.contains(name))
						try {
							audioCodec = MediaCodec.createByCodecName(name);
							break;
						} catch (IOException e) {
							Log.e("VideoEncoder", name + " " + e.getMessage());
						}
				}
				if (audioCodec != null)
					break;
			}
		} else
			try {
				audioCodec = MediaCodec.createEncoderByType("audio/mp4a-latm");
			} catch (IOException e1) {
				Log.e("VideoEncoder", "audio/mp4a-latm  " + e1.getMessage());
			}

		/*
		 * Sound encoder setup
		 */
		MediaFormat pcmFormat = new MediaFormat();
		pcmFormat.setString(MediaFormat.KEY_MIME, "audio/mp4a-latm");
		pcmFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
		pcmFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, 48000);
		pcmFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 2);
		pcmFormat.setInteger(MediaFormat.KEY_BIT_RATE, 65000);
		// A null audioCodec from failed creation also ends up in this catch, so audio is disabled
		// instead of construction failing. writeAudio then returns true without doing anything.
		try {

			audioCodec.configure(pcmFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			audioCodec.start();

		} catch (Exception e) {
			Log.d("VideoEncoder", "Sound configure failed");
			e.printStackTrace();
			audioCodec = null;
			audioDisabled = true;

		}

		/*
		 * Encoder setup
		 */
		MediaFormat videoFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, this.outputInfo.getWidth(),
				this.outputInfo.getHeight());

		videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);

		videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, this.outputInfo.getBitRate());
		videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, this.outputInfo.getFrameRate());
		videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, this.outputInfo.getIFrameInterval());

		videoFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 0);

		try {
			new MediaMetadataRetriever().release();
		} catch (Exception e) {
			Log.e("VideoEncoder", "MediaMetadataRetriever " + e.getMessage());
		}

		try {
			videoCodec = MediaCodec.createEncoderByType("video/avc");
		} catch (IOException e1) {
			Log.e("VideoEncoder", e1.getMessage());
		}

		// configure must come before createInputSurface, and both before start. Frames then reach
		// the encoder only through inputSurface.
		videoCodec.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

		inputSurface = new InputSurface(videoCodec.createInputSurface());

		inputSurface.makeCurrent();

		videoCodec.start();

		try {
			// If the muxer can't be created, the codecs are released and construction fails.
			this.muxer = new MediaMuxer(outputInfo.getOutputPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
		} catch (IOException e) {
			release();
			throw new RuntimeException("MediaMuxer creation failed", e);
		}

		// Each call queues the silence block at time 0 and polls output once, until
		// INFO_OUTPUT_FORMAT_CHANGED adds the audio track. MediaMuxer accepts tracks only before
		// start, so this must finish before the first video drain.
		while (!audioFormatReady && !audioDisabled) {
			writeAudio(silenceBuffer, 0);

		}

		// Discards the queued silence so none of it is written once the muxer runs.
		if (audioCodec != null)
			audioCodec.flush();

		videoTrackIndex = -1;
		muxerStarted = stopRequested = released = false;

	}

	/**
	 * Returns true when audio is disabled, when input was queued, or when end of stream was sent.
	 * Otherwise it returns false, including when no input buffer was free within 5 ms.
	 */
	public boolean writeAudio(byte[] input, long time) {

		if (audioDisabled)
			return true;

		// Once the format is known but the muxer hasn't started, the call does nothing and returns
		// false.
		if (muxerStarted || !audioFormatReady) {

			ByteBuffer[] encoderOutputBuffers = audioCodec.getOutputBuffers();
			int encoderStatus = 0;
			while (encoderStatus >= 0) {

				encoderStatus = audioCodec.dequeueOutputBuffer(audioBufferInfo, 0);

				if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
					// no output available yet

					break;
				} else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
					encoderOutputBuffers = audioCodec.getOutputBuffers();
				} else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
					Log.d("VideoEncoder", "ENCODER: New format " + audioCodec.getOutputFormat());

					MediaFormat newFormat = audioCodec.getOutputFormat();

					if (muxerStarted) {
						throw new RuntimeException("format changed twice");
					}

					audioTrackIndex = muxer.addTrack(newFormat);

					if (!audioFormatReady)
						audioFormatReady = true;

				} else {
					ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];

					// Codec config data is not written as a sample; its size is zeroed so it is
					// only released.
					if ((audioBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {

						audioBufferInfo.size = 0;
						audioEndOfStream = true;
					}

					if (audioBufferInfo.size != 0) {

						if (!muxerStarted)
							throw new RuntimeException("muxer hasn't started");

						long newTime = System.currentTimeMillis();

						encodedData.position(audioBufferInfo.offset);
						encodedData.limit(audioBufferInfo.offset + audioBufferInfo.size);
						Log.d("VideoEncoder", "Encoded sound at time" + audioBufferInfo.presentationTimeUs);

						audioSampleCount++;

						synchronized (muxerLock) {
							muxer.writeSampleData(audioTrackIndex, encodedData, audioBufferInfo);
						}

					}

					audioCodec.releaseOutputBuffer(encoderStatus, false);

				}
			}
			// Non-null input with a non-negative time is queued whole. A negative time ends the
			// stream instead.
			if (input != null) {

				int inputBufIndex;

				try {
					inputBufIndex = audioCodec.dequeueInputBuffer(5000);
				} catch (Exception e) {
					return false;
				}
				ByteBuffer[] inputBuffers = audioCodec.getInputBuffers();
				if (inputBufIndex >= 0) {

					ByteBuffer inputBuffer = inputBuffers[inputBufIndex];

					int size = input.length;

					if (size >= 0 && time >= 0) {
						inputBuffer.clear();
						inputBuffer.put(input);

						audioCodec.queueInputBuffer(inputBufIndex, 0, size,
								time, 0);

						return true;
					} else {
						Log.d("VideoEncoder", "InputBufferSound BUFFER_FLAG_END_OF_STREAM");
						audioCodec.queueInputBuffer(inputBufIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
						// After end of stream the remaining output is written, then the encoder is
						// flushed, released and set to null.
						drainAudioEndOfStream();
						audioCodec.flush();
						audioCodec.release();
						audioCodec = null;
						return true;
					}
				} else {
					Log.d("VideoEncoder", "Could not send input to sound");
				}

			} else if (time < 0 && muxerStarted) {

				int inputBufIndex;
				try {
					inputBufIndex = audioCodec.dequeueInputBuffer(5000);
				} catch (Exception e) {
					return false;
				}

				ByteBuffer[] inputBuffers = audioCodec.getInputBuffers();
				if (inputBufIndex >= 0) {
					ByteBuffer inputBuffer = inputBuffers[inputBufIndex];

					Log.d("VideoEncoder", "InputBufferSound BUFFER_FLAG_END_OF_STREAM");
					audioCodec.queueInputBuffer(inputBufIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
					drainAudioEndOfStream();
					audioCodec.flush();
					audioCodec.release();
					audioCodec = null;
					return true;
				}
			}

			return false;

		}
		return false;
	}

	/**
	 * Writes the audio encoder's remaining output until its end of stream arrives or no output
	 * comes within the wait.
	 */
	private void drainAudioEndOfStream() {
		ByteBuffer[] outputBuffers = audioCodec.getOutputBuffers();
		while (true) {
			// Each poll waits up to 1,000,000 µs (1 s). One empty poll ends the drain.
			int status = audioCodec.dequeueOutputBuffer(audioBufferInfo, 1000000);
			if (status == MediaCodec.INFO_TRY_AGAIN_LATER)
				return;
			if (status == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
				outputBuffers = audioCodec.getOutputBuffers();
			} else if (status >= 0) {
				boolean end = (audioBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
				// Only media data is written, and only after the muxer has started. Config and
				// empty buffers are just released.
				if (muxerStarted && audioBufferInfo.size != 0
						&& (audioBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
					ByteBuffer encodedData = outputBuffers[status];
					encodedData.position(audioBufferInfo.offset);
					encodedData.limit(audioBufferInfo.offset + audioBufferInfo.size);
					audioSampleCount++;
					synchronized (muxerLock) {
						muxer.writeSampleData(audioTrackIndex, encodedData, audioBufferInfo);
					}
				}
				audioCodec.releaseOutputBuffer(status, false);
				if (end)
					return;
			}
		}
	}

	/**
	 * True after more than 10 drains in a row that each waited up to 1 s with no output.
	 */
	public boolean isStalled() {
		return idleCount > 10;
	}

	/**
	 * Writes at most one encoded sample per call and returns true when it does. It also returns
	 * true when the video end was requested and output has been idle more than 10 times. Otherwise
	 * it returns false.
	 */
	public boolean drainVideoEncoder() {

		long newTime = System.currentTimeMillis();

		ByteBuffer[] encoderOutputBuffers = videoCodec.getOutputBuffers();
		int encoderStatus = 0;
		while (encoderStatus >= 0) {

			encoderStatus = videoCodec.dequeueOutputBuffer(videoBufferInfo, 1000000);

			if (encoderStatus != MediaCodec.INFO_TRY_AGAIN_LATER)
				idleCount = 0;

			if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
				// no output available yet

				idleCount++;
				// After setVideoEndRequested(true), a long idle spell counts as finished.
				if (idleCount > 10 && videoEndRequested)
					return true;

				break;
			} else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
				// not expected for an encoder
				encoderOutputBuffers = videoCodec.getOutputBuffers();
			} else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				Log.d("VideoEncoder", "ENCODER: New format " + videoCodec.getOutputFormat());

				if (muxerStarted) {
					throw new RuntimeException("format changed twice");
				}

				MediaFormat newFormat = videoCodec.getOutputFormat();

				// now that we have the output format, start the muxer
				videoTrackIndex = muxer.addTrack(newFormat);
				// The audio track, if enabled, was already added in the constructor, so starting
				// here fixes both tracks.
				muxer.start();
				muxerStarted = true;
			} else {
				ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];

				// Codec config output is never written; zeroing its size makes the buffer fall
				// through to release.
				if ((videoBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
					videoBufferInfo.size = 0;
				}

				if (videoBufferInfo.size != 0) {
					if (!muxerStarted)
						throw new RuntimeException("muxer hasn't started");

					newTime = System.currentTimeMillis();

					encodedData.position(videoBufferInfo.offset);
					encodedData.limit(videoBufferInfo.offset + videoBufferInfo.size);

					synchronized (muxerLock) {
						muxer.writeSampleData(videoTrackIndex, encodedData, videoBufferInfo);
					}

					videoCodec.releaseOutputBuffer(encoderStatus, false);
					return true;
				}

				videoCodec.releaseOutputBuffer(encoderStatus, false);
				return false;
			}
		}

		return false;
	}

	public InputSurface getInputSurface() {
		return inputSurface;
	}

	/**
	 * Stops and releases the muxer (release runs even if stop throws), then each codec and the
	 * input surface in separate try blocks, so a failure in one doesn't skip the rest.
	 */
	public void release() {

		if (muxer != null) {
			try {

				muxer.stop();

			} catch (Exception e) {
				Log.i("VideoEncoder", "Error stopping muxer: " + e.getMessage());
			} finally {
				muxer.release();
				muxer = null;
			}
		}

		if (videoCodec != null) {

			try {
				videoCodec.stop();
				videoCodec.release();
				videoCodec = null;
			} catch (Exception e) {
				Log.i("VideoEncoder", "Error stopping encoder: " + e.getMessage());
			}

		}

		if (audioCodec != null) {
			try {
				audioCodec.stop();
				audioCodec.release();
				audioCodec = null;
			} catch (Exception e) {
				Log.i("VideoEncoder", "Error stopping sound encoder: " + e.getMessage());
			}
		}

		if (inputSurface != null) {
			try {
				inputSurface.release();
				inputSurface = null;
			} catch (Exception e) {
				Log.i("VideoEncoder", "Error releasing surface: " + e.getMessage());
			}

		}

		videoBufferInfo = null;
		outputInfo = null;

	}

	/**
	 * Enables the idle-based finish check in drainVideoEncoder.
	 */
	public void setVideoEndRequested(boolean videoEndRequested) {
		this.videoEndRequested = videoEndRequested;
	}

}
