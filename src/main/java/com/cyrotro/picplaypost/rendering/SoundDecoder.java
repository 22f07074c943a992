/*
 * Decodes the first audio track of a media file with MediaExtractor and MediaCodec into
 * interleaved 16-bit stereo PCM at 48 kHz, appended to pcmBuffer, with bufferedBytes counting the
 * valid bytes. One constructor serves a clip's audio; the other serves a song trimmed to
 * startMs..endMs that rewinds to startMs when looping is set. After start(), input is fed either
 * by queueInput() with output drained by fillBuffer(), or both happen in one step in
 * fillBufferBlocking(). seek() and stop() flush the codec, and stop() also reconfigures it so
 * start() can run again. When no decoder could be set up, the fill methods append 4096-byte blocks
 * of silence and advance a simulated timestamp instead.
 */
package com.cyrotro.picplaypost.rendering;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import com.cyrotro.picplaypost.rendering.common.GLPlaceholderInfo;
import com.cyrotro.picplaypost.rendering.common.GLSongInfo;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SoundDecoder {
	protected String tag = "SoundDecoder";

	private boolean ready = true;

	private MediaExtractor extractor;
	private MediaCodec codec = null;

	/**
	 * Count of valid bytes in pcmBuffer from index 0; at two bytes per short, the next sample goes
	 * to pcmBuffer[bufferedBytes / 2].
	 */
	public int bufferedBytes = 0;

	public boolean outputEnded = false;
	boolean inputEnded = false;
	/**
	 * Set only when an end-of-stream input buffer was actually queued in fillBufferBlocking; if
	 * input ended through an exception instead, no end-of-stream output will come, so the blocking
	 * path stops waiting for one.
	 */
	private boolean inputEosQueued = false;
	boolean started = false;
	private int decodedCount = 0;
	public int duration = 0;
	long pendingTime = 0;
	/**
	 * End point for the simulated timeline of a failed decoder: once the faked presentation time
	 * reaches it, outputEnded is set.
	 */
	public long endTimeUs = 0;
	public boolean failed = false;

	MediaFormat format;
	ByteBuffer[] inputBuffers;
	ByteBuffer[] outputBuffers;
	MediaCodec.BufferInfo bufferInfo;
	/**
	 * Output PCM as interleaved left/right shorts at 48 kHz, 196608 shorts long; the fill methods
	 * take no more work once more than 60% of it is in use.
	 */
	public short []pcmBuffer = new short[65536*3];
	/**
	 * Staging area for decoded shorts that still need channel or rate conversion before they reach
	 * pcmBuffer; tempCount is the number of shorts it holds.
	 */
	short [] tempBuffer = new short[65536];
	int tempCount = 0;
	/**
	 * Guards the codec and extractor across start, stop, queueInput, the fill methods and seek;
	 * tempLock is held while decoded data is written into pcmBuffer.
	 */
	private Object lock = new Object();
	public Object tempLock = new Object();
	GLPlaceholderInfo placeholder;
	final long baseTime = 0;
	private int channelCount = 0;
	private int sampleRate = 0;
	public boolean looping = true;
	public int startMs = 0;
	public int endMs = 0;
	private boolean isSong = false;

	/**
	 * -100000 lies outside the short range and marks that no previous sample exists, so the
	 * resampler's first interpolation starts from the first sample itself.
	 */
	private int lastLeftSample = -100000;
	private int lastRightSample = -100000;
	
	// linear resampler state
	double resamplePos = 0; //to track resampling position
	/**
	 * resamplePos is the fractional input-frame position of the next output frame, and
	 * resampleIndex is the input frame the loop is on; both carry over between calls so chunks
	 * join without a gap.
	 */
	long resampleIndex = 0; //to track resampling index
	/**
	 * Input buffers queued by queueInput minus output buffers drained by fillBuffer.
	 */
	private int inFlight = 0;
	
	public SoundDecoder(Context c, GLPlaceholderInfo p) {
		placeholder = p;
		duration = placeholder.getLayer();
		// Without a path-only placeholder no extractor or codec is made and failed stays false, so
		// start() does nothing and fillBuffer returns false.
		if (!p.isPathOnly())
		{
			return;
		}

		tag += "_" + placeholder.getIndex();

		extractor = new MediaExtractor();
		try {
			extractor.setDataSource(placeholder.getPath());
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Only the first track whose MIME type starts with audio/ is used; the constructor returns
		// right after handling it.
		for (int i = 0; i < extractor.getTrackCount(); i++) {
			format = extractor.getTrackFormat(i);
			String mime = format.getString(MediaFormat.KEY_MIME);
			if (mime.startsWith("audio/")) {
				try {
					extractor.selectTrack(i);
					extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
					codec = MediaCodec.createDecoderByType(mime);
					codec.configure(format, null, null, 0);
				}
				catch (Exception e)
				{
					// handle missing audio and bad media files
					failed = true;
					duration = 0;
					bufferInfo = new MediaCodec.BufferInfo();
				}
				// These are read even when the codec setup above failed, in which case the decoder
				// is already on the silence path.
				channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
				sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
				Log.d(tag, "Decoding audio track " + channelCount + " channels " + sampleRate + " Hz");
				return;
			}
		}
		// Reached only when no audio track exists, so the decoder produces silence.
		failed = true;
		duration = 0;
		bufferInfo = new MediaCodec.BufferInfo();
	}
	
	public SoundDecoder(Context c, GLSongInfo si) {
		// An absent or invalid song still yields a decoder that emits silence; placeholder stays
		// null, which seek() checks for songs.
		if (si == null || !si.isValid()) 
		{
			failed = true;
			isSong = true;
			bufferInfo = new MediaCodec.BufferInfo();
			return;
		}
		
		placeholder = new GLPlaceholderInfo(99, null);
		placeholder.setPath(si.getPath());
		placeholder.setLayer(si.getDuration());
		duration = si.getDuration();
		tag += "_" + placeholder.getIndex();

		extractor = new MediaExtractor();
		try {
			extractor.setDataSource(si.getPath());
		} catch (IOException e) {
			e.printStackTrace();
		}

		for (int i = 0; i < extractor.getTrackCount(); i++) {
			format = extractor.getTrackFormat(i);
			String mime = format.getString(MediaFormat.KEY_MIME);
			if (mime.startsWith("audio/")) {
				try {					
					extractor.selectTrack(i);
					// Decoding begins at the trim start; the start time is in milliseconds and
					// seekTo takes microseconds.
					extractor.seekTo(si.getStartTime() * 1000, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
					codec = MediaCodec.createDecoderByType(mime);
					codec.configure(format, null, null, 0);				
				}
				catch (Exception e)
				{
					// handle missing songs and bad media files
					failed = true;
					duration = 0;
					bufferInfo = new MediaCodec.BufferInfo();
				
				}
				channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
				sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
				endMs = si.getEndTime();
				startMs = si.getStartTime();
				isSong = true;
				Log.d(tag, "Decoding song " + channelCount + " channels " + sampleRate + " Hz");
				return;
			}
		}
		failed = true;
		duration = 0;
		bufferInfo = new MediaCodec.BufferInfo();
	}

	/**
	 * Does nothing for failed, codec-less, finished or already started decoders; otherwise it
	 * starts the codec and caches its buffer arrays, which queueInput and the fill methods index
	 * by buffer number.
	 */
	public void start()
	{
		if (failed) {
			return;
		}
		if (codec == null || outputEnded) {
			return;
		}	
		if (started) {
			return;
		}
		synchronized(lock)
		{
			Log.d(tag, "STARTING decoder ... ");
			codec.start();
			inputBuffers = codec.getInputBuffers();
			outputBuffers = codec.getOutputBuffers();
			bufferInfo = new MediaCodec.BufferInfo();
			started = true;
		}
	}
	
	/**
	 * Flushes and stops the codec, then configures it again with the same format so a later
	 * start() can reuse it; a flush error is only logged and stopping continues.
	 */
	public void stop()
	{
		if (failed) {
			return;
		}
		pendingTime = 0;
		if (codec == null || !started) 
			return;
		
		synchronized(lock)
		{
			Log.d(tag, "STOPPING decoder ... ");
			try {
				codec.flush();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			started = false;
			codec.stop();
			codec.configure(format, null, null, 0);
		}
	}
	
	/**
	 * Feeds at most one compressed sample without waiting: dequeueInputBuffer(0) returns a
	 * negative index when no buffer is free, and then nothing is queued.
	 */
	public void queueInput()
	{
		if (failed) {
			return;
		}	
		if (inputEnded || codec == null)
			return;
		
		synchronized(lock)
		{
			if (!started) 
				return;
			
			int inputBufIndex;
			try {
				inputBufIndex = codec.dequeueInputBuffer(0);
			} catch (Exception e) {
				e.printStackTrace();

				Log.d(tag, "fail at input buffer");
				inputEnded = true;
				return;
			}
			if (inputBufIndex >= 0) {
				ByteBuffer dstBuf = inputBuffers[inputBufIndex];
				int sampleSize = extractor.readSampleData(dstBuf, 0);
				if (sampleSize <= 0)
				{
					// For a looping song, running out of extracted data rewinds to startMs and
					// queues an empty buffer without the end-of-stream flag, so the codec keeps
					// running.
					if (isSong && looping) 
					{
						//keep on looping!
						extractor.seekTo(startMs * 1000, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
						// reset the resampler state for the loop
						resamplePos = 0;
						resampleIndex = 0;
						lastLeftSample = -100000;
						lastRightSample = -100000;
						codec.queueInputBuffer(inputBufIndex, 0, 0, 0, 0);
						return;
					}
					else
					{
						Log.d(tag, "InputBuffer BUFFER_FLAG_END_OF_STREAM");
						// Otherwise the end-of-stream flag is queued so the codec can report its
						// last output buffer.
						codec.queueInputBuffer(inputBufIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
						inputEnded = true;
					}
				} 
				else
				{
					// The sample's timestamp is passed on, so the output presentation time is what
					// the trim check in the fill methods compares with endMs.
					codec.queueInputBuffer(inputBufIndex, 0, sampleSize, extractor.getSampleTime(), 0);
					extractor.advance();
				}
				inFlight++;
			}
		}	
	}
	
	/**
	 * Drains at most one decoded buffer without waiting and converts it into pcmBuffer. Returns
	 * false when the buffer is over 60% full, when no codec is started, or on a decode error;
	 * otherwise it returns true, including when only a format or buffer change was reported.
	 */
	public boolean fillBuffer(long renderTime)
	{
		// With 196608 slots the limit is 117964 shorts, so from bufferedBytes 235930 upward
		// nothing is added until the amount drops.
		if (bufferedBytes / 2 > pcmBuffer.length * 6 / 10)
		{
			return false;
		}
		
		if (failed)
		{
			// Silence path: 4096 zero bytes are 2048 shorts, or 1024 stereo frames, which last
			// 1024 / 48000 s at 48 kHz, about the 21333 microseconds added to the fake
			// presentation time.
			bufferedBytes += 4096;
			for (int i = bufferedBytes - 4096; i <= bufferedBytes; i+= 2)
			{
				pcmBuffer[i / 2] = 0;
				
			}
			if(bufferInfo != null)
			{
				bufferInfo.set(0, 0, bufferInfo.presentationTimeUs + 21333L, 0); // simulate some time
				if (bufferInfo.presentationTimeUs >= endTimeUs)
					outputEnded = true;
			}
			return true;
		}
		
		// After both ends, a partial block is padded with zeros up to 4096 bytes and the fake
		// clock keeps advancing; a buffer that is empty or already 4096 bytes or more is left as
		// it is.
		if (inputEnded && outputEnded)
		{
			if (bufferedBytes > 0 && bufferedBytes < 4096) //in case we didn't write all the padding (or never wrote it), fill with zeros
			{
				for(int i = bufferedBytes / 2; i < 2048; i++)
					pcmBuffer[i] = 0;
				bufferedBytes = 4096;
			}
			bufferInfo.set(0, 0, bufferInfo.presentationTimeUs + 21333L, 0); // simulate some time

			Log.d(tag, "Returning 0 buffer");
			return true;
		}
		
		if (codec == null)
			return false;
		
		synchronized(lock)
		{
			if (!started) 
				return false;
			
			int outputBufInd;
			try {
				// A timeout of 0 makes this a poll; INFO_TRY_AGAIN_LATER only means nothing is
				// ready yet.
				outputBufInd = codec.dequeueOutputBuffer(bufferInfo, 0);
			} catch (Exception e) {
				e.printStackTrace();

				Log.d(tag, "end of stream");
				inputEnded = true;
				return false;
			}
			
			switch(outputBufInd) {
			
            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                Log.d(tag, "DECODER: New format " + codec.getOutputFormat());
                break;
            case MediaCodec.INFO_TRY_AGAIN_LATER:
            	break;
            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                Log.d(tag, "DECODER: INFO_OUTPUT_BUFFERS_CHANGED");
                // The cached array is replaced because indexes returned from now on refer to the
                // codec's new output buffers.
                outputBuffers = codec.getOutputBuffers();
                break;

            default:
				try {
					ByteBuffer outputBuf = outputBuffers[outputBufInd];
					outputBuf.position(bufferInfo.offset);
					outputBuf.limit(bufferInfo.offset + bufferInfo.size);

					Log.d(tag, "Read " + outputBuf.remaining() + " total stored " + bufferedBytes + " buffer " + tempCount);
					decodedCount++;
					inFlight--;
					synchronized (tempLock) {
						// A chunk is copied only when its byte size fits within the free short
						// slots; otherwise its samples are dropped, though the codec buffer is
						// still released below.
						if (bufferInfo.size <= pcmBuffer.length - bufferedBytes/2) {
							// 48 kHz stereo already matches the output and is copied straight in.
							// Anything else collects in tempBuffer until more than 15000 shorts
							// wait, and is then resampled at or below 48 kHz or halved above it.
							if (sampleRate == 48000 && channelCount == 2) {
								outputBuf.order(ByteOrder.LITTLE_ENDIAN)
										.asShortBuffer().get(pcmBuffer, bufferedBytes/2,
												bufferInfo.size / 2);
								bufferedBytes += bufferInfo.size;
								
							} else {
								outputBuf.order(ByteOrder.LITTLE_ENDIAN)
										.asShortBuffer().get(tempBuffer, tempCount, bufferInfo.size / 2);
								tempCount += bufferInfo.size / 2;
								
								if (tempCount > 15000) {
									if (sampleRate <= 48000) {
										resampleTo48k(tempCount);
									} else {
										copyToPcm(tempCount);
									}
									tempCount = 0;
								}
								
							}
						}
					}
					codec.releaseOutputBuffer(outputBufInd, true);

					// reached the end of the song trim: loop or finish
					if (isSong && endMs <= bufferInfo.presentationTimeUs / 1000)
					{
						// Presentation time is in microseconds and endMs in milliseconds. Once the
						// trim end is reached, a looping song rewinds and flushes the codec, which
						// drops queued input, while a non-looping song ends output.
						if (looping)
						{
							extractor.seekTo(startMs * 1000, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);

							resamplePos = 0;
							resampleIndex = 0;
							lastRightSample = -100000;
							lastLeftSample = -100000;
							codec.flush(); 
						}
						else
							outputEnded = true;
					}
					
					// Data buffers return here, so the end-of-stream check below runs only after
					// the informational results.
					return true;
				} catch (Exception e) {
					Log.d(tag, "Frame not complete");
					e.printStackTrace();
					return false;
				}
            	
			}
			if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
				Log.d(tag, "OutputBuffer BUFFER_FLAG_END_OF_STREAM");
				outputEnded = true;
			}
			return true;
		}
		
	}
	
	
	
	/**
	 * Does one feed-and-drain step: it queues one compressed sample unless input has ended, then
	 * polls for one output buffer and converts it as fillBuffer does. Here mono 48 kHz input is
	 * handled at once instead of being staged.
	 */
	public boolean fillBufferBlocking(long renderTime)
	{
		if (bufferedBytes / 2 > pcmBuffer.length * 6 / 10)
		{
			return false;
		}
		
		if (failed)
		{
			bufferedBytes += 4096;
			for (int i = bufferedBytes - 4096; i <= bufferedBytes; i+= 2)
			{
				pcmBuffer[i / 2] = 0;
				
			}
			if(bufferInfo != null)
			{
				bufferInfo.set(0, 0, bufferInfo.presentationTimeUs + 21333L, 0); // simulate some time
				if (bufferInfo.presentationTimeUs >= endTimeUs)
					outputEnded = true;
			}
			return true;
		}
		
		// Ends once output has ended, or when input stopped without a queued end-of-stream buffer,
		// since the codec then never signals the end. Below 4096 bytes the buffer is padded with
		// silence and true is returned; otherwise output is marked ended and false is returned.
		if (inputEnded && (outputEnded || !inputEosQueued))
		{
			if (bufferedBytes < 4096) //in case we didn't write all the padding (or never wrote it), fill with zeros
			{
				for(int i = bufferedBytes / 2; i < 2048; i++)
					pcmBuffer[i] = 0;
				bufferedBytes = 4096;
				
				bufferInfo.set(0, 0, bufferInfo.presentationTimeUs + 21333L, 0); // simulate some time
				Log.d(tag, "Returning 0 buffer");
				outputEnded = true;
				return true;
			}
			
			outputEnded = true;
			return false;
		}
		
		if (codec == null)
			return false;
		
		synchronized(lock)
		{
			if (!started) 
				return false;
			
			int inputBufIndex;
			try {
				// Waits up to 100 microseconds for a free input buffer; after input ends, -1 skips
				// straight to the output poll.
				inputBufIndex = inputEnded ? -1 : codec.dequeueInputBuffer(100);
			} catch (Exception e) {
				e.printStackTrace();

				Log.d(tag, "fail at input buffer");
				inputEnded = true;
				return false;
			}
			if (inputBufIndex >= 0) {
				ByteBuffer dstBuf = inputBuffers[inputBufIndex];
				int sampleSize = extractor.readSampleData(dstBuf, 0);
				if (sampleSize <= 0)
				{
					if (isSong && looping) 
					{
						//keep on looping!
						extractor.seekTo(startMs * 1000, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
						// reset the resampler state for the loop
						resamplePos = 0;
						resampleIndex = 0;
						lastLeftSample = -100000;
						lastRightSample = -100000;
						codec.queueInputBuffer(inputBufIndex, 0, 0, 0, 0);
						// The loop restart returns false without polling for output in this step.
						return false;
					}
					else
					{
						Log.d(tag, "InputBuffer BUFFER_FLAG_END_OF_STREAM");
						codec.queueInputBuffer(inputBufIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
						inputEnded = true;
						inputEosQueued = true;
					}
				} 
				else
				{
					codec.queueInputBuffer(inputBufIndex, 0, sampleSize, extractor.getSampleTime(), 0);
					extractor.advance();
				}
			}
			
            int outputBufInd;
			try {
				outputBufInd = codec.dequeueOutputBuffer(bufferInfo, 0);
			} catch (Exception e) {
				e.printStackTrace();

				Log.d(tag, "end of stream");
				inputEnded = true;
				return false;
			}
			
			switch(outputBufInd) {
			
            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                Log.d(tag, "DECODER: New format " + codec.getOutputFormat());
                break;
            case MediaCodec.INFO_TRY_AGAIN_LATER:
            	break;
            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                Log.d(tag, "DECODER: INFO_OUTPUT_BUFFERS_CHANGED");
                outputBuffers = codec.getOutputBuffers();
                break;

            default:
				try {
					ByteBuffer outputBuf = outputBuffers[outputBufInd];
					outputBuf.position(bufferInfo.offset);
					outputBuf.limit(bufferInfo.offset + bufferInfo.size);

					Log.d(tag, "Read " + outputBuf.remaining() + " total stored " + bufferedBytes + " buffer " + tempCount);
					decodedCount++;
					synchronized (tempLock) {
						if (bufferInfo.size <= pcmBuffer.length - bufferedBytes/2) {
							if (sampleRate == 48000 && channelCount == 2) {
								outputBuf.order(ByteOrder.LITTLE_ENDIAN)
										.asShortBuffer().get(pcmBuffer, bufferedBytes/2,
												bufferInfo.size / 2);
								bufferedBytes += bufferInfo.size;
								
							} else {
								outputBuf.order(ByteOrder.LITTLE_ENDIAN)
										.asShortBuffer().get(tempBuffer, tempCount, bufferInfo.size / 2);
								tempCount += bufferInfo.size / 2;
								
								// Non-stereo 48 kHz input only needs channel duplication: a
								// 1024-byte chunk is 512 shorts, doubled to 1024 shorts, so
								// bufferedBytes grows by 2048.
								if (sampleRate == 48000)
								{
									duplicateMonoSamples(tempCount);
									tempCount *= 2;
			
									for (int i = 0; i < tempCount; i++)
										pcmBuffer[bufferedBytes/2 + i] = tempBuffer[i];
										
									bufferedBytes += bufferInfo.size * 2;
									tempCount = 0;
								}
								else if (tempCount > 15000) {
									if (sampleRate < 48000) {
										resampleTo48k(tempCount);
									} else {
										copyToPcm(tempCount);
									}
									tempCount = 0;
								}
								
							}
						}
					}
					codec.releaseOutputBuffer(outputBufInd, true);

					// reached the end of the song trim: loop or finish
					if (isSong && endMs <= bufferInfo.presentationTimeUs / 1000)
					{
						if (looping)
						{
							extractor.seekTo(startMs * 1000, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);

							resamplePos = 0;
							resampleIndex = 0;
							lastRightSample = -100000;
							lastLeftSample = -100000;
							codec.flush(); 
						}
						else
							outputEnded = true;
					}
					// Unlike fillBuffer, a data buffer carrying the end-of-stream flag ends output
					// here.
					if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
						Log.d(tag, "OutputBuffer BUFFER_FLAG_END_OF_STREAM");
						outputEnded = true;
					}
					
					return true;
				} catch (Exception e) {
					Log.d(tag, "Frame not complete");
					e.printStackTrace();
					return false;
				}
            	
			}
			if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
				Log.d(tag, "OutputBuffer BUFFER_FLAG_END_OF_STREAM");
				outputEnded = true;
			}
			return true;
		}
		
	}


	/**
	 * Converts the samples left in tempBuffer below the 15000-short threshold, choosing resampling
	 * or halving by sample rate as fillBuffer does.
	 */
	public void flushTempBuffer()
	{
		if(tempCount > 0)
		{
			if (sampleRate <= 48000) {
				resampleTo48k(tempCount);
			} else
				copyToPcm(tempCount);
				
			tempCount = 0;
		}
	}
	
	/**
	 * offset is in milliseconds and is scaled by 1000 for seekTo. A song wraps it into the trim
	 * window: with startMs 1000, endMs 5000 and offset 9500, 9500 % 4000 = 1500 gives a seek to
	 * 2500 ms. endMs must differ from startMs, since equal values make the modulo throw
	 * ArithmeticException.
	 */
	public void seek(long offset)
	{
		synchronized(lock)
		{
			if (isSong)
			{
				if (failed || placeholder == null)
					return;
				
				long time = offset % (endMs - startMs);
				extractor.seekTo((time + startMs)*1000, MediaExtractor.SEEK_TO_CLOSEST_SYNC);	
				bufferedBytes = 0;
				tempCount = 0;
				if (started)
					codec.flush(); 
			}
			else
			{
				// A clip offset past the placeholder's timestamp leaves nothing to play, so output
				// is marked ended and buffered data is discarded.
				if (offset > placeholder.getTimestamp())
				{
					outputEnded = true;
					if (started)
						codec.flush(); 
					bufferedBytes = 0;
					tempCount = 0;
					return;
				}
				extractor.seekTo(offset * 1000, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
				if (started)
					codec.flush(); 
				bufferedBytes = 0;
				tempCount = 0;
				// Within the clip, every end flag is cleared and the fake presentation time is
				// reset to 0, so decoding resumes from the new point.
				outputEnded = false;
				inputEnded = false;
				inputEosQueued = false;
				if (bufferInfo != null)
					bufferInfo.set(0, 0, 0, 0); 
			}
		}
		
	}

	/**
	 * Frees the extractor and codec and drops every buffer; the object must not be used
	 * afterwards, since pcmBuffer and bufferInfo are then null.
	 */
	public void release()
	{
		if (extractor != null)
		{
			extractor.release();
			extractor = null;
		}
		
		if (codec != null) 
		{
			codec.stop();
			codec.release();
			codec = null;
		}
		tempBuffer = null;
		pcmBuffer = null;
		inputBuffers = null;
		outputBuffers = null;
		bufferInfo = null;
		placeholder = null;
		format = null;
	}
	
	/**
	 * Linear resampler whose argument is the number of shorts in tempBuffer; ratio is input frames
	 * per output frame, for example 44100 / 48000 = 0.91875. For each input frame it emits output
	 * frames while the truncated resamplePos equals resampleIndex, each interpolated between the
	 * previous and current sample by resamplePos - resampleIndex. Since resamplePos advances by
	 * ratio each time, about 1 / ratio outputs come per input frame.
	 */
	private void resampleTo48k(int bytes) {

		int bufCount = bufferedBytes / 2;

		float ratio = 1.0f * sampleRate / 48000;

		// saved so the right channel is resampled from the same position
		double oldResamplePos = resamplePos;
		long oldResampleIndex = resampleIndex;
		// mono input is expanded to interleaved stereo first
		if (channelCount == 1)
		{
			duplicateMonoSamples(bytes);
			bytes *= 2;
		}

		if (lastLeftSample == -100000)
			lastLeftSample = tempBuffer[0];
		if (lastRightSample == -100000)
			lastRightSample = tempBuffer[1];
		if (pcmBuffer.length < bufCount + bytes)
		{
			pcmBuffer = new short[bufCount + bytes];
		}

		// left channel
		for (int i = 0; i < bytes; i += 2)
		{
			// At ratio 0.91875, with pos 1.8375 and index 1, one output uses fraction 0.8375; pos
			// then reaches 2.75625, the loop exits and index becomes 2.
			while ((int)resamplePos == resampleIndex
					&& bufCount < pcmBuffer.length) {
				pcmBuffer[bufCount] = (short) (lastLeftSample + (tempBuffer[i] - lastLeftSample)
						* (resamplePos - resampleIndex));
				bufCount += 2;
				resamplePos += ratio;
			}
			resampleIndex = (long) resamplePos;
			lastLeftSample = tempBuffer[i];
		}
		// The right channel starts at the odd slot and replays the saved positions, so both
		// channels get the same number of frames.
		bufCount = bufferedBytes / 2 + 1;

		resampleIndex = oldResampleIndex;
		resamplePos = oldResamplePos;
		// right channel
		for (int i = 1; i < bytes; i += 2) {
			while ((int)resamplePos == resampleIndex
					&& bufCount < pcmBuffer.length) {

				pcmBuffer[bufCount] = (short) (lastRightSample + (tempBuffer[i] - lastRightSample)
						* (resamplePos - resampleIndex));
				bufCount += 2;
				resamplePos+=ratio;
			}
			resampleIndex = (long) resamplePos;
			lastRightSample = tempBuffer[i];

		}

		// After the right loop bufCount is start + 1 + 2n for n frames; removing the 1 gives the
		// new total in shorts, so start 0 and 3 frames give 6 shorts, or 12 bytes.
		bufCount--;
		bufferedBytes = bufCount * 2;

	}

	/**
	 * Halves the rate by dropping frames in place. For stereo, index i maps to ((i >> 2) << 1) |
	 * (i & 1), so shorts 0..7 land on 0,1,0,1,2,3,2,3 and the odd-numbered frames win; mono maps i
	 * to i >> 1 the same way. Each write lands at or below i, so no unread short is overwritten
	 * before the result is made stereo if mono and appended to pcmBuffer.
	 */
	private void copyToPcm(int bytes) {

		// keep every second frame
		for (int i = 0; i < bytes; i++) {
			tempBuffer[channelCount == 2 ? ((i >> 2) << 1) | (i & 1) : i >> 1] = tempBuffer[i];
		}
		
		bytes >>= 1;
		if (channelCount == 1)
		{
			duplicateMonoSamples(bytes);
			bytes *= 2;
			
			
		}
		if (pcmBuffer.length < bufferedBytes / 2 + bytes)
			pcmBuffer = new short[bufferedBytes / 2 + bytes];
		for (int i = 0; i < bytes; i++)
			pcmBuffer[bufferedBytes / 2 + i] = tempBuffer[i];
		bufferedBytes += bytes * 2;
	}

	//extend the buffer and copy itself to be able to handle the mono -> stereo case
	private void duplicateMonoSamples(int length) {

		// Grows tempBuffer to twice the length when needed, keeping its contents.
		if (tempBuffer.length < length * 2) {
			short[] temp = new short[length * 2];

			System.arraycopy(tempBuffer, 0, temp, 0, tempBuffer.length);
			tempBuffer = temp;

		}

		length *= 2;
		int j = length - 1;
		// Walking backwards sets tempBuffer[i] = tempBuffer[i / 2], and each source slot is read
		// before it is overwritten; for example [a, b] becomes [a, a, b, b].
		for (int i = length - 1; i >= 0; i--) {
			tempBuffer[i] = tempBuffer[j / 2];
			j--;
		}

	}
}
