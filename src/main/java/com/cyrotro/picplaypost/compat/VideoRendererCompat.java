/*
 * VideoRendererCompat decodes the placeholder video tracks and a song, draws frames through
 * OutputRendererCompat, and either plays the mixed PCM on an AudioTrack or writes frames and audio
 * blocks into a VideoEncoder. start builds three executors around this renderer and runs each on
 * its own thread: video rendering, sound decoding and sound output. renderFrames picks
 * runDecodeLoop, which plays tracks one after another, or runEncodeLoop, which plays them side by
 * side. decodeSound fills each decoder's PCM buffer, and renderSound drains them through
 * canMixAudio and mixAudio. The threads coordinate through the flags started, playing,
 * stopRequested, decodeFinished, soundDone and encodeFinished and through the shared time fields.
 * The video loop ends by setting decodeFinished, waits for renderSound to set encodeFinished, and
 * only then calls releaseCodecs.
 */
package com.cyrotro.picplaypost.compat;

import android.content.Context;
import android.database.Cursor;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.cyrotro.picplaypost.manager.ApplicationState;
import com.cyrotro.picplaypost.rendering.SoundDecoder;
import com.cyrotro.picplaypost.rendering.VideoDecoder;
import com.cyrotro.picplaypost.rendering.VideoEncoder;
import com.cyrotro.picplaypost.rendering.VideoRendererBase;
import com.cyrotro.picplaypost.rendering.common.GLFrameInputInfo;
import com.cyrotro.picplaypost.rendering.common.GLPlaceholderInfo;
import com.cyrotro.picplaypost.rendering.common.IVideoRendererListener;
import com.cyrotro.picplaypost.utils.UIUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.egl.EGLContext;

/** renders placeholder videos for playback or export and mixes their sound with the song */
public class VideoRendererCompat extends VideoRendererBase
{	
	protected String logTag = "VideoRendererCompat";

	/**
	 * Held by renderFrame, pauseRendering and resumeRendering; the loops take it to read
	 * bufferInfos and to clear started, and the track switch in runDecodeLoop holds it.
	 */
	private Object lock = new Object();
	/**
	 * Counts the active placeholders; renderFrames runs the sequential loop only when this is
	 * above 1.
	 */
	private int videoTrackCount = 0;
	private EGLContext eglContext = null;
	private ApplicationState appState;
	private OutputRendererCompat outputRenderer = null;
	private boolean started = false;
	private GLFrameInputInfo inputInfo;
	private int firstElapsedTime = -1;
	/**
	 * When runDecodeLoop switches to the track at this index, elapsedTime is set to
	 * firstElapsedTime; at -1 no index matches.
	 */
	private int syncIndex = -1;
	/**
	 * Set when a video loop exits; it stops writeAudio retries in renderSound, ends decodeSound
	 * once no samples arrive, and makes pause and resume return early.
	 */
	private boolean decodeFinished = false;
	/**
	 * Set at the very end of releaseCodecs.
	 */
	public boolean finished = false;
	/**
	 * True once runEncodeLoop runs: every active track is decoded and mixed together; false means
	 * only the track at firstActiveIndex is.
	 */
	private boolean rangeMode = false;
	private IVideoRendererListener listener;
	/**
	 * Size in bytes of one mixing block; each source must hold this many bytes before it is mixed.
	 */
	private int bufferSize = 0;
    
    // exporting
    VideoEncoder encoder;

    // playback
    private AudioTrack audioTrack;
    private boolean exporting;
	/**
	 * True when no placeholder got a decoder, so only the song plays and the loops time themselves
	 * by stillTimeMs or audioPosition.
	 */
	private boolean noActiveVideo = false;
	/**
	 * Set last by renderSound; both video loops wait for it before releasing codecs when a sound
	 * decode thread exists.
	 */
	private boolean encodeFinished = false;
	/**
	 * Set by decodeSound when it finishes; renderSound waits for it before its final song release.
	 */
	private boolean soundDone = false;
    /**
     * Sum of placeholder timestamps when looping, the largest one otherwise, or the song span when
     * there are no active tracks; it is never reset, so repeated prepareDecoders calls add to it.
     */
    public long maxDuration = 0;
    /**
     * Export block length in microseconds; for 4096 bytes it is 4096 * 1000 / 192 = 21333.
     */
    private long bufferStep = 0;
	/**
	 * In runEncodeLoop the time of the last rendered frame; in runDecodeLoop the summed length of
	 * finished tracks, used as the offset of the current one.
	 */
	private long lastVideoTimeUs = -1;
	/**
	 * Timeline position in runDecodeLoop: offset of the finished tracks plus the current frame
	 * time.
	 */
	private long soundTimeUs = 0;

	/**
	 * Presentation time of the newest frame taken; it only moves forward within a track and is
	 * reset to -1 on a track switch.
	 */
	private long videoTimeUs = -1;
	/**
	 * Latest output info per decoder, written by renderFrame under lock and read by the playback
	 * loops.
	 */
	MediaCodec.BufferInfo[] bufferInfos;
	/**
	 * Handshake between mixing and output: mixAudio clears it and renderSound sets it after the
	 * block is written, so canMixAudio refuses a new mix until then.
	 */
	private boolean mixReady = true;
	int decoderCount;
	private int firstActiveIndex; // first active track, the current track when looping
	
	/**
	 * Little-endian bytes of mixBuffer, filled only when exporting.
	 */
	private byte pcmBytes[];
	
	// decoder management
		VideoDecoder videoDecoders[];
		SoundDecoder soundDecoders[];
		/**
		 * Decoder for the song; shiftWaveform reaches it with the track number 99.
		 */
		SoundDecoder mainSoundDecoder;
		/**
		 * Marks a track whose frame for the current step was taken; advanceDecoders clears every
		 * slot.
		 */
		boolean outputDone[];
		boolean decoderActive[];
		
		// sound mixing
		int mixAccumulator[];
		/**
		 * Holds the clamped 16-bit mix; mixAccumulator keeps the weighted sums in int so they
		 * don't overflow before division.
		 */
		short mixBuffer[];
		
		// control threads
		Thread videoThread;
		Thread decodeSoundThread;
		Thread encodeSoundThread;
		
	// playback
	long audioPosition = 0;
	/**
	 * At -1, renderFrame feeds elapsedTime to the current track and a track switch in
	 * runDecodeLoop resets elapsedTime to -1.
	 */
	private int pendingIndex = -1;
	/**
	 * Serializes encoder writes, export decoder calls, the PCM handoff on a track switch and the
	 * song release between the video and sound threads.
	 */
	private Object encoderLock = new Object();
	/**
	 * In runEncodeLoop a non-null value (sound only) limits time updates to frames at or after
	 * lastVideoTimeUs; in runDecodeLoop it holds the frame taken from the current track.
	 */
	private MediaCodec.BufferInfo pendingInfo = null;
	/**
	 * Milliseconds of playing time summed by renderFrame and passed to the decoders.
	 */
	long elapsedTime = 0;
	long lastTickTime = 0;
	
	// control state
	public String sourcePath = null;
	private boolean stopRequested = false;
	private boolean pauseRequested = false;
	private boolean playing = false;
	/**
	 * While not -1, notifyProgress drops reports below it and clears it on the first report that
	 * reaches it.
	 */
	private long seekTargetUs = -1;
	/**
	 * Count of placeholders that got decoders; zero lets the song span set maxDuration.
	 */
	private int activeCount = 0;
	private int readyCount = 0;
	/**
	 * Simulated clock in ms for sound-only playback, compared with maxDuration.
	 */
	private long stillTimeMs = 0;
	
    public VideoRendererCompat(Context context) {
		super(context);
    }

	/** resolves a content uri to its file path */
	@SuppressWarnings("deprecation")
	public String getFilePathFromUri(Context context, Uri contentUri) {
      // Reads the DATA column of the first row of the MediaStore query; the cursor is closed in
      // finally even when reading throws.
      String result; 
      String[] proj = { MediaStore.Images.Media.DATA };
      Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
      try {
         int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
         cursor.moveToFirst();
         result = cursor.getString(column_index);
      } finally {
    	  if(cursor != null) cursor.close();
      }
      
      return result;
}	
    /** prepare decoders to run playback or open gl export modes */
    public void prepareDecoders(){
		// Decoders are created against the shared EGL context, so nothing is prepared without one.
		if (eglContext == null)
			return;

		// Both UIUtils counters are reset here and logged after the decoders start as the hardware
		// and software counts.
		UIUtils.selectedIndex = 0;
		UIUtils.displayCount = 0;
		
		// One slot per placeholder, null placeholders included, so every array below is indexed by
		// placeholder position.
		decoderCount = inputInfo.getPlaceholderCount();		
		appState = (ApplicationState) context.getApplicationContext();

			videoDecoders = new VideoDecoder[decoderCount];
			soundDecoders = new SoundDecoder[decoderCount];
			outputDone = new boolean[decoderCount];
			bufferInfos = new MediaCodec.BufferInfo[decoderCount];
			decoderActive = new boolean[decoderCount];	
		
			firstActiveIndex = -1;
		
			if ( !exporting )
			{
				// Twice the AudioTrack minimum for 48 kHz stereo 16-bit, in bytes; if the minimum
				// were 3840, bufferSize would be 7680 and the short buffers would hold 3840
				// samples.
				bufferSize = AudioTrack.getMinBufferSize(48000, 
											AudioFormat.CHANNEL_CONFIGURATION_STEREO, 
											AudioFormat.ENCODING_PCM_16BIT) * 2;
								
				Log.d(logTag, "Minimum buffer size" + bufferSize);
								
				mixBuffer = new short[bufferSize / 2];
				mixAccumulator = new int[bufferSize / 2];
				pcmBytes = new byte[bufferSize];
		
			} else {
				// Export uses a fixed 4096-byte block, 2048 samples; 48000 Hz times 2 channels
				// times 2 bytes gives the 192 bytes per ms below.
				bufferSize = 4096;
				bufferStep = (long) bufferSize;
				bufferStep = bufferStep * 1000 / 192; // block duration in microseconds at 192 bytes per ms
				
				mixBuffer = new short[bufferSize / 2];
				mixAccumulator = new int[bufferSize / 2];
				pcmBytes = new byte[bufferSize];
			}
			
			// resolve the first placeholder's path from its content uri
			if (inputInfo.isReversed())
			{
				((GLPlaceholderInfo)inputInfo.getPlaceholders().get(0)).setPath(getFilePathFromUri(context, inputInfo.getUri()));
			}
			
			noActiveVideo = true;
        // Track numbers passed to VideoDecoder start at 1 in playback and 2 in export, since track
        // is incremented before each use.
        int track = exporting ? 1 : 0;
		
				activeCount = 0;
			readyCount = 0;
				
			for ( int i = 0; i < decoderCount; i ++ )
			{				
				// A missing placeholder gets no decoder and is skipped by every later loop through
				// decoderActive.
				if ( inputInfo.getPlaceholders().get(i) == null )
				{
					decoderActive[i] = false;
					continue;
				}
				
			// Only path-only placeholders get decoders; any other slot keeps decoderActive false
			// by default.
			if ( !((GLPlaceholderInfo)inputInfo.getPlaceholders().get(i)).isPathOnly())
				{
				continue;
				}

					activeCount++;

				// Looping plays tracks back to back, so lengths add; otherwise they play together,
				// so the longest wins; for 3000 and 5000 that is 8000 or 5000.
				if (inputInfo.isLooping()) {
					maxDuration += ((GLPlaceholderInfo)inputInfo.getPlaceholders().get(i)).getTimestamp();
				} else {
					if (((GLPlaceholderInfo)inputInfo.getPlaceholders().get(i)).getTimestamp() > maxDuration)
						maxDuration = ((GLPlaceholderInfo)inputInfo.getPlaceholders().get(i)).getTimestamp();
				}

				// The first active index is where sequential playback starts and the only track
				// mixed outside range mode.
				if ( firstActiveIndex == -1 ) firstActiveIndex = i;
				
				track++;
				videoDecoders[i] = new VideoDecoder(context, (GLPlaceholderInfo)inputInfo.getPlaceholders().get(i), eglContext, null, track, false);
				videoDecoders[i].startDecoder();
					soundDecoders[i] = new SoundDecoder(context, (GLPlaceholderInfo)inputInfo.getPlaceholders().get(i));
					soundDecoders[i].start();
					// runDecodeLoop adds this value times 1000 to its timeline offset when this
					// track ends.
					soundDecoders[i].endTimeUs = ((GLPlaceholderInfo)inputInfo.getPlaceholders().get(i)).getTimestamp();

				outputDone[i] = false; 
				decoderActive[i] = true;
		    
				noActiveVideo = false;
				videoTrackCount++;
			}

		Log.d(logTag, "Decoder: hardware: " + UIUtils.displayCount + ", software: " + UIUtils.selectedIndex);
				
			// if sound used, start sound decoders
			mainSoundDecoder = new SoundDecoder(context, inputInfo.getSong());
			
			// With no active tracks the song span sets the length instead.
			if (!mainSoundDecoder.failed && activeCount <= 0)
			maxDuration = mainSoundDecoder.endMs - mainSoundDecoder.startMs;
			
			for ( int i = 0; i < decoderCount; i ++ )
			{
				if ( inputInfo.getPlaceholders().get(i) == null || !((GLPlaceholderInfo)inputInfo.getPlaceholders().get(i)).isPathOnly())
					continue;
				
			// Runs after maxDuration is final, so every active decoder receives the same value.
			videoDecoders[i].setTrimStartUs(maxDuration);
			}
			
			if (!mainSoundDecoder.failed)
				mainSoundDecoder.start();
			
			// The song stops looping when it is the only sound source.
			if ( noActiveVideo || isSilentMode() )
			mainSoundDecoder.looping = false;
    }

	/** start rendering with GL */
    public void start(GLFrameInputInfo inputInfo, EGLContext sharedContext, OutputRendererCompat listener)
    {   
		// The fields are set before prepareDecoders because it reads inputInfo, exporting and
		// eglContext.
		this.inputInfo = inputInfo;
    	exporting = false;
    	outputRenderer = listener;
    	eglContext = sharedContext;
    	prepareDecoders();

        // Both sound threads spin until a video loop sets started, so the launch order does not
        // matter; notifyStart fires right after the launch, before any frame is decoded.
        renderExecutor = new RenderExecutor(this);
		decodeSoundExecutor = new RenderDecodeSoundExecutor(this);
	decodeSoundThread = new Thread(decodeSoundExecutor);
	decodeSoundThread.start();
        videoThread = new Thread(renderExecutor);
        videoThread.start();		
		renderSoundExecutor = new RenderSoundExecutor(this);
	encodeSoundThread = new Thread(renderSoundExecutor);
	encodeSoundThread.start();
        
        notifyStart();
    }

	/** start rendering with GL, without the sound threads */
    public void startWithoutSound(GLFrameInputInfo inputInfo, EGLContext sharedContext, OutputRendererCompat listener, boolean soundDecodeOnly)
    {    	
		// Only the video thread starts here, so decodeSoundThread stays null and the video loops
		// skip their wait for encodeFinished.
		this.inputInfo = inputInfo;
    	exporting = false;
    	outputRenderer = listener;
    	eglContext = sharedContext;
    	prepareDecoders();
        
        renderExecutor = new RenderExecutor(this);
        videoThread = new Thread(renderExecutor); 
        videoThread.start();
      
		boolean smallSrcVideo = noActiveVideo;
        notifyStart();
    }
    
	/** open-gl thread */
    @Override
    protected void renderFrames()
    {
    	// prepare encoding if necessary
	if ( exporting )
    	{
    		// Export creates the encoder and decoders on this thread and makes the encoder's input
    		// surface current, so GL draws land in the encoder.
    		try 	{	Thread.sleep(200);	}	catch (Exception e) {	}
    		encoder = new VideoEncoder(inputInfo.getOutput());		
    		
    		prepareDecoders();
    		
    		encoder.getInputSurface().makeCurrent();
    		
    		outputRenderer = new OutputRendererCompat(inputInfo);
    		outputRenderer.initGlResources();
    	}

		// Sequential playback needs looping, real video and more than one track; every other case
		// uses the side-by-side loop.
		if ( inputInfo.isLooping() && !noActiveVideo && videoTrackCount > 1 )
			runDecodeLoop();
		else
			runEncodeLoop();
    	
    	// Once the loop returns, this ends the while loops of both sound threads.
    	stopRequested = true;
    }
	
	/** render thread */
    public boolean renderFrame() 
    {
		synchronized (lock)
		{
			// Before a loop starts, no decoder is fed.
			if ( !started ) return false;
			if ( !playing )
			{
				// While paused the tick is kept current, so the paused time is not added to
				// elapsedTime when play resumes.
				lastTickTime = System.currentTimeMillis();
				return false;
			}
			
			if (lastTickTime > 0)
			{
				// Adds the wall time since the last call; ticks at 1000 and 1033 ms add 33.
				elapsedTime  += System.currentTimeMillis() - lastTickTime;
				lastTickTime  = System.currentTimeMillis();
			}
			else
				lastTickTime  = System.currentTimeMillis();
		
			// In sequential mode only the current track advances; it gets -1 instead of
			// elapsedTime when pendingIndex names another track.
			if ( inputInfo.isLooping() && !noActiveVideo )
			{
				if ( firstActiveIndex < decoderCount && decoderActive[firstActiveIndex] )
				{
					if ( pendingIndex == -1 || pendingIndex == firstActiveIndex )
						bufferInfos[firstActiveIndex] = videoDecoders[firstActiveIndex].processInputAndOutput(elapsedTime); // millisec
					else
					{
						bufferInfos[firstActiveIndex] = videoDecoders[firstActiveIndex].processInputAndOutput(-1);
					}
				}
			}
			else
			{
				for ( int i = 0; i < decoderCount; i ++ )
				{
				// Outside sequential mode every active decoder is fed the same elapsedTime.
				if ( !decoderActive[i] || videoDecoders == null || videoDecoders[i] == null ) continue;
					bufferInfos[i] = videoDecoders[i].processInputAndOutput(elapsedTime); // millisec
				}
			}
			
			return true;
		}
    }
    
	/** starts or continues playback; when continuing, sound seeks back to the video time */
    public void resumeRendering()
    {
    	// pauseRequested is set true on the first successful resume, so later calls take the
    	// rewind branch instead of waiting.
    	if (playing) return; // already playing

		// playback was started before
		if ( pauseRequested ) 
		{
			// rewind sound to the last rendered video time
			if ( rangeMode )
			{
				// Sound is rewound only when it ran ahead of the last video frame; audioPosition
				// 1200000 and lastVideoTimeUs 1000000 seek every source to 1000 ms.
				if ( audioPosition > lastVideoTimeUs && lastVideoTimeUs > -1 )
				{
					for ( int i = 0; i < decoderCount; i ++ )
					{
						if ( !decoderActive[i] ) continue;
						soundDecoders[i].seek(lastVideoTimeUs / 1000); // sound seeks in ms
					}
					
					if (!mainSoundDecoder.failed)
						mainSoundDecoder.seek(lastVideoTimeUs / 1000); // sound seeks in ms
				}
			}
				else if ( videoTimeUs > -1 )
			{
				// In sequential mode the current track seeks to its own frame time, while the song
				// seeks to the timeline position soundTimeUs.
				soundDecoders[firstActiveIndex].seek(videoTimeUs / 1000); // sound seeks in ms
				
				if (!mainSoundDecoder.failed)
				mainSoundDecoder.seek(soundTimeUs / 1000); // sound seeks in ms
			}
			
			if ( audioTrack != null )
				audioTrack.play();
			playing = true;
			return;
		}
		
		// The wait holds lock, so renderFrame blocks until a loop sets started or a stop is
		// requested.
		synchronized (lock)
		{
			// wait for the render loop to start
			while ( !started && !stopRequested)
			{
				// Returns if decoding already ended, because started may never come.
				if ( decodeFinished )
					return;
				
				try 	{		Thread.sleep(10); 	}		
				catch (InterruptedException e) 		{	e.printStackTrace();
			}
			}
		
			if ( stopRequested ) return;
			playing = true;
			pauseRequested = true;
		}
    }
    
    /** halts playback and flushes the audio track */
    public void pauseRendering()
    {
    	synchronized (lock)
		{
			// Pausing is ignored before the loop starts, after decoding ends, or when already
			// paused.
			if (!started || decodeFinished || !playing) return;
			playing = false;
			if ( audioTrack == null ) return;
			
			if ( !exporting )
			{
	        	// flush drops queued audio so it does not play on resume; resumeRendering then
	        	// seeks sound back to the video.
	        	audioTrack.pause();
	    		audioTrack.flush();
			}
		}
    }
    
	/** make sure we have enough samples to perform a mix */
    private boolean canMixAudio( boolean rangeMode )
    {
    	// A mix still waiting to be written blocks the next one.
    	if ( !mixReady ) return false;

	// make sure the song has enough samples
	synchronized(mainSoundDecoder.tempLock)
	    	{
	    		// A live song short of one block holds the mix back; with sound only, a failed or
	    		// ended song leaves nothing to mix.
	    		if ( !mainSoundDecoder.failed && !mainSoundDecoder.outputEnded && mainSoundDecoder.bufferedBytes < bufferSize ) return false;
	    		else if ( noActiveVideo && (mainSoundDecoder.failed || mainSoundDecoder.outputEnded )) return false;
	    		
	    		// In playback, or with sound only, a working song is enough and the track buffers
	    		// are not checked.
	    		if ( (!exporting || noActiveVideo) && !mainSoundDecoder.failed ) return true;
	    	}
		
		int readyCount = 0;
		
	    // In range mode an unfinished track short of a block stops the mix, while an ended track
	    // counts only if it still holds a full block.
	    if ( rangeMode ) // every unfinished track needs a full block
	    {	    	
	    	for ( int i = 0; i < decoderCount; i ++ )
	    	{
	    		if ( !decoderActive[i] ) continue;

	    		synchronized(soundDecoders[i].tempLock)
	    		{
	    			if ( soundDecoders[i].outputEnded )
	    			{
	    				if ( soundDecoders[i].bufferedBytes >= bufferSize ) 
	    					readyCount++;
	    			}
					else
					{
						if ( soundDecoders[i].bufferedBytes < bufferSize ) 
							return false;
						else
							readyCount++;
					}
	    		}
			}
	    }
	    else
	    {
	    	// With no active track the ready count stays 0, so only the sound-only case can pass
	    	// below.
	    	if ( firstActiveIndex == -1 )
	    	{
	    		readyCount = 0;
			}
			else
			{
	    	synchronized(soundDecoders[firstActiveIndex].tempLock)
	    	{
					if ( soundDecoders[firstActiveIndex].bufferedBytes < bufferSize ) 
							return false;
		    		else
						readyCount = 1;
	    	}
			}
	    }
	    
		// if ready, check sound decoders for at least one buffer
	    synchronized(mainSoundDecoder.tempLock)
	    {
	    	// A mix needs at least one ready track or sound only, plus a song that has failed or
	    	// holds a full block.
	    	if ( ( readyCount > 0 || noActiveVideo ) && (mainSoundDecoder.failed || mainSoundDecoder.bufferedBytes >= bufferSize ))
				return true;
			else
				return false;
	    }
    }
	
	/** left shift array */
    private void shiftWaveform(int track)
    {
    	// Called after the caller has already subtracted one block, so bufferedBytes is what
    	// remains: with bufferSize 4096 and 2048 bytes left, shorts 2048 to 3071 move to 0 to
    	// 1023; callers hold the decoder's tempLock.
    	if ( track != 99 ) // main audio has 99 as a dummy track
    	{
	    	for (int i = 0; i < soundDecoders[track].bufferedBytes / 2; i ++)
	    			soundDecoders[track].pcmBuffer[i] = soundDecoders[track].pcmBuffer[bufferSize / 2 + i];
    	}
    	else
    	{
    		for (int i = 0; i < mainSoundDecoder.bufferedBytes / 2; i ++)
    			mainSoundDecoder.pcmBuffer[i] = mainSoundDecoder.pcmBuffer[bufferSize / 2 + i];
		}
    }
    
	/** superimpose sound buffers */
    private void mixAudio( boolean rangeMode )
    {
		// Each source is weighted by its duration field and the sum is divided by the total
		// weight, so the result is a weighted average.
		byte mixCount = 0;
		short totalVolume = 0;
		
		if ( rangeMode )
		{
				for ( int i = 0; i < decoderCount; i ++ )
				{
					if ( !decoderActive[i] ) continue;
		    	
					synchronized(soundDecoders[i].tempLock)
			    	{
						if ( soundDecoders[i].bufferedBytes < bufferSize ) continue;
					mixCount++;
						totalVolume += soundDecoders[i].duration;
		    		}
		    }
		}
		else
		{
			// Outside range mode the current track always counts, whatever its buffered amount.
			mixCount = 1;
			totalVolume = (short)soundDecoders[firstActiveIndex].duration;
		}
		
		synchronized(mainSoundDecoder.tempLock)
		{
			if ( !mainSoundDecoder.failed && mainSoundDecoder.bufferedBytes >= bufferSize )
			{
				mixCount++;
				totalVolume += mainSoundDecoder.duration;
			}
		}

    	// A single source divides by 100, so weight 80 and sample 1000 give 80000 / 100 = 800.
    	if ( mixCount == 0 ) return;
    	else if ( mixCount == 1 ) totalVolume = 100;

    	Log.d(logTag,  "Mixing " + mixCount + " waveforms");

		// clear accumulator buffer
		for ( int i = 0; i < bufferSize / 2; i ++ )	mixAccumulator[i] = 0;
			
		if ( rangeMode )
		{
			for ( int i = 0; i < decoderCount; i ++ )
				{
					if ( !decoderActive[i] ) continue;
					
					synchronized(soundDecoders[i].tempLock)
					{
						if ( soundDecoders[i].failed || soundDecoders[i].bufferedBytes < bufferSize ) continue;
						
						for ( int j = 0; j < bufferSize / 2; j ++ )
		    	{
							// Track 1000 at weight 100 and song -2000 at weight 50 sum to 0, then
							// divide by 150 to give 0.
							mixAccumulator[j] += (int)soundDecoders[i].pcmBuffer[j] * soundDecoders[i].duration;
		    	}
		    }
				}
				
			synchronized(mainSoundDecoder.tempLock)
				{
				if ( !mainSoundDecoder.failed && mainSoundDecoder.bufferedBytes >= bufferSize )
					{
					for ( int i = 0; i < bufferSize / 2; i ++ )
						{
							mixAccumulator[i] += (int)mainSoundDecoder.pcmBuffer[i] * mainSoundDecoder.duration;
						}	
				}
		}
		}
		else
	    {
			if ( firstActiveIndex > -1 )
			{
		    	synchronized(soundDecoders[firstActiveIndex].tempLock)
		    	{
					// Track lock then song lock is the only nested order used, and it matches no
					// other nesting in this class.
					synchronized(mainSoundDecoder.tempLock)
		    	{
					for ( int i = 0; i < bufferSize / 2; i ++ )
		    	{
								mixAccumulator[i] += (int)soundDecoders[firstActiveIndex].pcmBuffer[i] * soundDecoders[firstActiveIndex].duration;
								
								if ( !mainSoundDecoder.failed && mainSoundDecoder.bufferedBytes >= bufferSize )
									mixAccumulator[i] += (int)mainSoundDecoder.pcmBuffer[i] * mainSoundDecoder.duration;
							}
						}
					}
				}
	    }

		// divide out result and clamp extrema
		for ( int i = 0; i < bufferSize / 2; i ++ )
	{
			if ( totalVolume == 0 )	mixAccumulator[i] = 0; // prevent div by 0 
			else
	    	{
				mixAccumulator[i] /= totalVolume; 
	    	}

			// Clamps to plus or minus 32767 to keep within 16 bits.
			if ( mixAccumulator[i] > Short.MAX_VALUE ) mixBuffer[i] = Short.MAX_VALUE;
	    	else if ( mixAccumulator[i] < -Short.MAX_VALUE ) mixBuffer[i] = -Short.MAX_VALUE;
	    	else mixBuffer[i] = (short)mixAccumulator[i];
		}

		// update reserves
		if ( rangeMode )
	    {
			// Each source that supplied a block loses exactly one block, and its leftover samples
			// shift to the front.
			for ( int i = 0; i < decoderCount; i ++ )
	    	{
	    		if ( !decoderActive[i] ) continue;
		    	
		    	synchronized(soundDecoders[i].tempLock)
		    	{
			    	if ( soundDecoders[i].bufferedBytes >= bufferSize )
			    	{
			    		soundDecoders[i].bufferedBytes -= bufferSize;
			    		shiftWaveform(i);
			    	}
		    	}
			}
	    }
	    else
	    {
	    	if ( firstActiveIndex != -1 )
			{
				synchronized(soundDecoders[firstActiveIndex].tempLock)
				{
					if ( soundDecoders[firstActiveIndex].bufferedBytes >= bufferSize )
					{
						soundDecoders[firstActiveIndex].bufferedBytes -= bufferSize;
						shiftWaveform(firstActiveIndex);
					}
				}
	    	}
		}
		
	if ( !mainSoundDecoder.failed )
	{
		synchronized(mainSoundDecoder.tempLock)
	{
		if ( mainSoundDecoder.bufferedBytes >= bufferSize )
		{
			mainSoundDecoder.bufferedBytes -= bufferSize;
			// The number 99 selects the song in shiftWaveform.
			shiftWaveform(99); // dummy track index
	    }
	}
	}
		
		if ( exporting )
		{
			// The encoder receives the mix as little-endian 16-bit bytes in pcmBytes.
			ByteBuffer.wrap(pcmBytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(mixBuffer);
		}
		
		mixReady = false;
    }
    
    private void runEncodeLoop()
{
    	// Side-by-side mode: all tracks share one time line starting at 0, and every active track
    	// is mixed.
    	videoTimeUs = 0;
    	lastVideoTimeUs = 0;
    	rangeMode = true;
		
		// With sound only, a placeholder info makes the time update below require frames at or
		// after lastVideoTimeUs.
		if ( noActiveVideo )
			pendingInfo = new MediaCodec.BufferInfo();

    	boolean[] doneDecoding = new boolean[decoderCount];
    	// Setting started releases both sound threads and any waiting resumeRendering; export sets
    	// playing itself since no resume call comes.
    	started = true;
    	if ( exporting ) playing = true;
    	
    	advanceDecoders();
		long lastAudioTimeRendered = -1;
    	
		while ( !stopRequested && !allDecodersFinished() )
    	{
    		if ( !playing ) // gl waits for audio mix
    		{
    			try
    			{
					Thread.sleep(10);
				}
				catch (InterruptedException e)
						{
					e.printStackTrace();
				}
				continue;
			}
			
    		boolean waitMore = false;
    		
			for ( int i = 0; i < decoderCount; i ++ )
			{
				// Failed decoders and tracks already done for this step are skipped.
				if ( !decoderActive[i] || videoDecoders[i].decodeFailed || outputDone[i] ) continue;
	    			
    			MediaCodec.BufferInfo info = null;
				
				if ( exporting )
				{
					// lock for audio thread. seek and stop require this
					synchronized (encoderLock)
		{
						// Export pulls frames here under encoderLock, since the audio thread also
						// uses the decoders and the encoder.
						info = videoDecoders[i].processInputAndOutput(-1);
					}
				}
				else
			{
						synchronized (lock)
						{
							// Playback reads the frame that renderFrame last produced.
							info = bufferInfos[i];
						}
					}
					
					if ( info != null )
			{
						// advance video time to the newest frame
						if ( pendingInfo == null || info.presentationTimeUs >= lastVideoTimeUs )
				{
							// Video time only moves forward, to the newest frame among the tracks.
							if ( videoTimeUs <= info.presentationTimeUs )
								videoTimeUs = info.presentationTimeUs;
						}

				// In playback any frame is enough; only a missing frame reaches waitMore.
				if ( !exporting )
					continue;
					
				// In export a track is done for this step once its frame is at or past the last
				// rendered time; older frames make the loop wait.
				if ( info.presentationTimeUs >= lastVideoTimeUs )
				{
					outputDone[i] = true;
					continue;
				}
				}
              				
			    	waitMore = true;
			}
	    	
			if ( noActiveVideo && encodeFinished )
			{
	    		break; // end if only sound
	    	}
	    	
    		if ( waitMore ) continue;

			// playback: advance decoders and report progress
			if ( !exporting )
			{
			if (!noActiveVideo)
				advanceDecoders();
    		else
					videoTimeUs = audioPosition + 1;
				
				if (!noActiveVideo)
					notifyProgress(videoTimeUs / 1000);
				else
				{
					// stillTimeMs grows by 40 per pass, which sleeps 30 here and 10 below, and
					// is compared with maxDuration in ms.
					stillTimeMs += 40;
					if (stillTimeMs >= maxDuration)
						stopRequested = true;
					else
					{
						try
						{
							Thread.sleep(30);
						}
						catch (InterruptedException e)
				{
							e.printStackTrace();
				}
						
						notifyProgress(stillTimeMs);
				}
				}
				
				// The rendered time lets renderSound start and bounds the rewind in
				// resumeRendering.
				lastVideoTimeUs = videoTimeUs;
			
				// short delay between frames
				if (!exporting)
				{
					try
					{
				Thread.sleep(10);
			}
					catch (InterruptedException e) 			{			e.printStackTrace();		}
    			}
    			continue;
    		}
			else
			{
					
					// Video may run at most 50000 us ahead of audio; at 1000000 against 940000 the
					// gap of 60000 waits for the sound thread.
					if ( !encodeFinished && lastAudioTimeRendered - audioPosition >= 50000 )
						continue;
					
					// stop shortly before the set duration
					if ( inputInfo.getDuration() > 0 && inputInfo.getDuration() * 1000 * 1000 - videoTimeUs < 100000 )
						break;
					
					if (!noActiveVideo)
				notifyProgress(videoTimeUs / 1000); // ms
				
					lastAudioTimeRendered = videoTimeUs;
				encoder.getInputSurface().makeCurrent();
				// draw frame from decoder
					outputRenderer.drawFrame();
				
				// The encoder surface takes nanoseconds, so microseconds are multiplied by 1000.
				encoder.getInputSurface().setPresentationTime(videoTimeUs * 1000); // nanosec
				encoder.getInputSurface().swapBuffers();

					lastVideoTimeUs = videoTimeUs;
				
				// drain encoded output
					if ( encoder.drainVideoEncoder() )
				{
						// A drained frame lets the decoders move on; with sound only, time steps
						// by 43478 us, about 23 frames per second.
						if (!noActiveVideo)
					advanceDecoders();
				else
					videoTimeUs += 43478; // fixed frame step in microseconds
			}
				else if ( !noActiveVideo && encoder.isStalled() && lastVideoTimeUs < audioPosition ) 
					advanceDecoders();
				
				continue;
			}
		}
		
    	// Set before the drain so renderSound stops retrying writes and decodeSound can end.
    	decodeFinished = true;
    	if ( exporting )
    	{
	    	while ( encoder.drainVideoEncoder() ){} // drain
    	}

		Log.d(logTag, "Video decode/encode finished");
		
    	// -2 signals the end and always passes the seek filter in notifyProgress.
    	notifyProgress(-2); // send finish message

		// Codecs are released only after renderSound is done with the encoder and the song.
		while ( !encodeFinished && decodeSoundThread != null )
    	{
    		try 
    		{
				Thread.sleep(10);
    		}
    		catch (InterruptedException e)
    		{
				e.printStackTrace();
    		}
    	}
    	
		synchronized(lock)
		{
		started = false;
	}
		
    	releaseCodecs();
    }

	// render loop that plays the active tracks one after another
    protected void runDecodeLoop()
    {
		// With no active track there is nothing to play in sequence, so codecs are released at
		// once.
		if ( firstActiveIndex == -1 )
    	{
			 // allow sound only to finish thread
	    	 releaseCodecs();
	    	 return;
		 }

    	boolean[] doneDecoding = new boolean[decoderCount];
		// Sequential mode: lastVideoTimeUs is the offset of finished tracks and videoTimeUs the
		// time within the current track.
		lastVideoTimeUs = 0;
    	videoTimeUs = 0;
    	advanceDecoders();
    	if ( exporting ) playing = true;
    	started = true;
    	
		long lastVideoTimeRendered = -1;
    	
    	while ( !allDecodersFinished() && !stopRequested )
    	{
    		if ( !playing ) // gl waits for audio mix
			{
				try 	{	Thread.sleep(10);	}
				catch (InterruptedException e) 			{			e.printStackTrace();			}
				continue;
			}
			
			// get frames when they become available
    		boolean waitMore = false;

			if ( firstActiveIndex != -1 )
    		{
				// current track finished: move to the next active track
	    		if ( videoDecoders[firstActiveIndex].decodeFailed )
				{
					// A track ends when its decoder reports decodeFailed; its length is added to
					// the offset, so endTimeUs 5000 adds 5000000.
					lastVideoTimeUs += soundDecoders[firstActiveIndex].endTimeUs * 1000;
					
					synchronized (lock)
					{
						int currentIndex;
						synchronized (encoderLock)
			{
				currentIndex = firstActiveIndex;
				if (pendingIndex == -1)
				elapsedTime = -1;
			}
			
					// find next active index
					int next;
					// Finds the next active slot; when none is left, break ends the whole loop.
					for ( next = firstActiveIndex + 1; next < decoderCount && !decoderActive[next]; next ++ ) {}
					
					if ( next == decoderCount )
						break;
					
								synchronized (encoderLock)
						{
										if ( currentIndex != -1 )
							{
								// carry the remaining sound over to the next track
								soundDecoders[currentIndex].flushTempBuffer();
								
								for ( int i = 0; i < soundDecoders[currentIndex].bufferedBytes / 2; i ++ )
		    	{
									soundDecoders[next].pcmBuffer[i] = soundDecoders[currentIndex].pcmBuffer[i];
				}
									
								soundDecoders[next].bufferedBytes = soundDecoders[currentIndex].bufferedBytes; // copy remainder buffer
							}

							if ( next == syncIndex )	elapsedTime = firstElapsedTime;
							Log.d(logTag, "Setting elapsed time to " + elapsedTime);
							firstActiveIndex = next;
						}

					outputDone[firstActiveIndex] = false;
					// -1 lets the first frame of the new track, at time 0, count as newer; the +1
					// keeps the new offset past the last one, e.g. 5000001.
					videoTimeUs = -1;
					lastVideoTimeUs += 1;
	    		}
	    	}

						if ( !outputDone[firstActiveIndex] )
	    	{

					MediaCodec.BufferInfo info = null;
						
					if ( exporting ) // load next frame from decoder
					{
						info = videoDecoders[firstActiveIndex].processInputAndOutput(-1);
					}
					else // get frame from gl thread
					{
						synchronized (lock)
						{
							info = bufferInfos[firstActiveIndex];
						}
					}

						// A frame is taken only if it is newer than the last one; otherwise the
						// loop yields and waits.
						if ( info != null && info.presentationTimeUs > videoTimeUs)
					{
						pendingInfo = info;
						outputDone[firstActiveIndex] = true;
					}				
					else // wait for first frame
	    			{
					waitMore = true;
						
	    				try
	    				{
					Thread.sleep(0);	
	    				}
	    				catch (InterruptedException e) {e.printStackTrace();}
	    			}
	    			
	    			// A finished track stops the wait so the next pass can switch tracks.
	    			if ( videoDecoders[firstActiveIndex].decodeFailed )
					waitMore = false;
				}
			}
    		
			// With sound only, the loop sleeps 20 ms per pass and ends once sound output has
			// finished.
			if ( noActiveVideo )
    		{
				if ( encodeFinished ) break; // end if only sound
					
				// wait for sound rendering to catch up
				try
				{
					Thread.sleep(20);
					} 
				catch (InterruptedException e)
					{
					e.printStackTrace();
					}
					}
					
		 		if ( waitMore ) continue; 
				
				if ( pendingInfo != null )
				{
				// outdated frame, advance
				if ( pendingInfo.presentationTimeUs < videoTimeUs )
					{
						advanceDecoders();
							continue;
						}

				// Timeline time is the finished tracks' offset plus the frame time.
				soundTimeUs = lastVideoTimeUs + pendingInfo.presentationTimeUs;
					videoTimeUs = pendingInfo.presentationTimeUs;
				}

				if ( exporting )
				{
					// wait for audio thread, audioPosition should always be behind
					if ( !encodeFinished && lastVideoTimeRendered - audioPosition >= 40000 )
					{
						continue;
					}

					// stop shortly before the set duration
					if ( inputInfo.getDuration() > 0 && inputInfo.getDuration() * 1000 * 1000 - soundTimeUs < 100000 )
					break;
				
				notifyProgress(soundTimeUs / 1000); // ms
				
				lastVideoTimeRendered = soundTimeUs;
				encoder.getInputSurface().makeCurrent();
				
				// draw frame from decoder
						outputRenderer.drawFrame();
				
					long timestampNS = soundTimeUs * 1000;
				Log.d(logTag, "BuffPT: " + videoTimeUs + " Last: " + lastVideoTimeUs);
					encoder.getInputSurface().setPresentationTime(timestampNS); // nanosec

				encoder.getInputSurface().swapBuffers();

				// drain encoded output
					synchronized (encoderLock)
					{
			// The decoders advance only after a frame is drained, under encoderLock as in the
			// audio thread.
			if ( encoder.drainVideoEncoder() )
						advanceDecoders();
					}
				}
				else // update seekbar position after surface render
				{
					// In playback the decoders advance every pass, and renderFrame supplies the
					// next frames.
					advanceDecoders();
					
				if (!noActiveVideo)
					notifyProgress(videoTimeUs / 1000);
				else
					{
					stillTimeMs += 40; 
					if (stillTimeMs >= maxDuration)
						stopRequested = true;
					else
					{
						try
						{
							Thread.sleep(30);
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
						
						notifyProgress(stillTimeMs);
					}
						}
					}

				if ( !exporting )
				{
					// short delay between frames
					try
					{
						Thread.sleep(10);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
			}
    		
    	decodeFinished = true;
		Log.d(logTag, "Video decode/encode finished");
    	notifyProgress(-2); // send finish message

		while ( !encodeFinished && decodeSoundThread != null )
    	{
    		try 
    		{
				Thread.sleep(10);
    		}
    		catch (InterruptedException e)
    		{
				e.printStackTrace();
    		}
    	}
    	
    	synchronized(lock)
    	{
    		started = false;
    	}
    	
    	releaseCodecs();
    }
    
	/** are all active tracks done? */
    private boolean allDecodersFinished()
    {
    	// True only when there is at least one active track and every active track's decoder
    	// reports decodeFailed.
    	int failCount = 0;
    	int activeCount = 0;
    	for ( int i = 0; i < decoderCount; i ++ )
    	{
    		if ( !decoderActive[i] ) continue;
    		activeCount++;

    		if ( videoDecoders[i].decodeFailed )
				failCount++;
			}
    	
    	// With no active tracks this stays false, so sound-only loops end through encodeFinished
    	// or stillTimeMs.
    	if ( activeCount == 0 )
			return false;
		else
    	return failCount == activeCount;
    }
    
	/** restore buffer ready state */
    private void advanceDecoders()
    {
    	// Clears every slot so each loop takes one new frame per track in the next step.
    	for ( int i = 0; i < decoderCount; i ++ )
    	{
    		outputDone[i] = false;
    		if ( decoderActive[i] )
    			videoDecoders[i].clearSurfaceFlag();
    	}
    }
    
	/** release encoder, decoders and audio track */
	private void releaseCodecs() 
    {
    	Log.d(logTag, "Clean up encoders/decoders");
    	
		// The encoder exists only in export.
		if ( exporting )
			encoder.release();
		
    	    for (int i = 0; i < decoderCount; i++)
    	    {
	    		if ( !decoderActive[i] ) continue;

				videoDecoders[i].release();
				soundDecoders[i].release();
    	    }
    	    
		mainSoundDecoder.release();
    	    
		if ( audioTrack != null )
    	audioTrack.release();
		
    	    audioTrack = null;

		// References are dropped last and finished is set afterwards, so finished implies
		// everything is released.
		releaseReferences();
		finished = true;
	}
	
	/** sync seek bar */
    private void notifyProgress(long timeMs)
	{
				// Reports below a pending seek target are suppressed, so the seek bar does not
				// jump back.
				if ( seekTargetUs != -1 && timeMs != -2 )
				{
					if ( timeMs < seekTargetUs)
						return;
			
					seekTargetUs = -1;
				}
	
		if (listener != null)
			listener.onProgress(timeMs);
	}
	
	/** notify view that playback is ready/about to begin */
	private void notifyStart()
	{
		if (listener != null)
			listener.onRenderComplete();
	}
	
	public void setListener(IVideoRendererListener listener)
	{
		this.listener = listener;
	}
    
	/** prime and manage outgoing pcm to exporter or audiotrack */
    @Override
    protected void renderSound()
    {
    	// Waits for a video loop to set started; resumeRendering uses the same flag.
    	while (!started)
    	{
    		try 
    		{
				Thread.sleep(10);
    		}
    		catch (InterruptedException e)
    		{
				e.printStackTrace();
    		}
    	}
    	
    	// playback writes to an audio track
    	if ( !exporting )
    	audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 48000, AudioFormat.CHANNEL_CONFIGURATION_STEREO,
		    		AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);    	
    	
		if ( audioTrack != null )
			audioTrack.play();
		boolean sampleAdded = false;
		
		// done once from decoder after no more samples can be read
		while ( !soundDone && !stopRequested )
    	{		
			// wait while paused
			if ( !playing )
			{
				try
    		{
					Thread.sleep(10);
		}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				continue;
			}
			
			sampleAdded = false;
			
			// sound only: stop once the song has ended
			if ( noActiveVideo && mainSoundDecoder.outputEnded )
			break;
			
			if ( exporting )
    	{
				// stop shortly before the set duration
				if ( inputInfo.getDuration() > 0 && inputInfo.getDuration() * 1000 * 1000 - audioPosition < 100000 )
					break;

				// A block is mixed only when every source is ready, audio is not ahead of video,
				// and the muxer has started.
				if ( canMixAudio(rangeMode) && (audioPosition <= lastVideoTimeUs || audioPosition <= soundTimeUs) && encoder.muxerStarted)
				{
			    mixAudio(rangeMode);
					
					synchronized(encoderLock)
					{
					// The write is retried until the encoder accepts it or video decoding has
					// ended.
					while ( !encoder.writeAudio(pcmBytes, audioPosition) && !decodeFinished){;}
					}
					mixReady = true;
				
					// audioPosition is the audio clock in microseconds; each export block adds
					// 21333.
					audioPosition += bufferStep;
				
					sampleAdded = true;
				}
			}
			else // play
			{
				// wait for the video thread to catch up
				if ( !(lastVideoTimeUs > 0 || soundTimeUs > 0) )
				{
					try
					{
			Thread.sleep(10);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
					
					continue;
				}
				
				// play every block that can be mixed
				while ( canMixAudio(rangeMode) && (inputInfo.getDuration() <= 0 || inputInfo.getDuration() * 1000 * 1000 - audioPosition >= 100000)) // leave a tenth sec at end
				{
					mixAudio(rangeMode);
					audioTrack.write(mixBuffer, 0, bufferSize / 2);
					mixReady = true;
					// Scales 21333 us per 4096 bytes to the playback block; 7680 bytes give 7680 *
					// 21333 / 4096 = 39999 us.
					audioPosition += bufferSize * 21333 / 4096;
					
					sampleAdded = true;
				}
			}
			
			if ( !sampleAdded ) // wait for more samples
			{
				try
    			{
					if ( !exporting )
						Thread.sleep(10);
					else
						Thread.sleep(30);
    			}
    			catch (InterruptedException e)
    			{
    				e.printStackTrace();
    			}
			}
		}
		
    	// write what remains
		if ( exporting )
		{
			// After the loop, remaining blocks are written while audio trails the video or
			// decoding continues, still stopping 0.1 s before the set duration.
			while ( canMixAudio(rangeMode)  && (audioPosition <= lastVideoTimeUs || audioPosition <= soundTimeUs || !decodeFinished) && (inputInfo.getDuration() <= 0 || inputInfo.getDuration() * 1000 * 1000 - audioPosition >= 100000)) // leave a tenth sec at end
			{
				mixAudio(rangeMode);
				synchronized(encoderLock)
				{
					while ( !encoder.writeAudio(pcmBytes, audioPosition)){;}
				}
					
				mixReady = true;
				audioPosition += bufferStep;
			}

				synchronized(encoderLock)
				{
				// A null block asks the encoder to flush its audio.
				encoder.writeAudio(null, audioPosition); // flush
				}
			}
			
		// close decoder once the decode thread no longer uses it
		boolean songReleased = false;
		// If sound decoding is already done, the song is released now; otherwise it is released
		// after the wait below.
		if ( soundDone && !mainSoundDecoder.failed && !isSilentMode() )
		{
			synchronized(encoderLock)
			{
			mainSoundDecoder.stop();
			mainSoundDecoder.release();
			songReleased = true;
			}
    	}
		
    	while ( !soundDone )
    	{
    		try 
    		{
				Thread.sleep(10);
    		}
    		catch (InterruptedException e)
    		{
				e.printStackTrace();
    		}
    	}
    	
		if ( exporting )
		while( encoder.writeAudio(null, 0) ){;} // drain
		
		// tell the encoder that video has ended
		if ( encoder != null )
		encoder.setVideoEndRequested(true);
			
		synchronized(encoderLock)
		{
			if ( !songReleased && !mainSoundDecoder.failed && !isSilentMode() )
		{
			mainSoundDecoder.stop();
	    		mainSoundDecoder.release();
		}
		}
		
		Log.d(logTag, "Finished sound encoding");
		
		if ( !exporting && audioTrack != null )
		{
				// Reset the audio track for the next time we play.
				audioTrack.pause();
				audioTrack.flush();
		}

		// This releases the video loop waiting before releaseCodecs, so it comes after the last
		// use of the song and the track.
		encodeFinished = true;
    }
    
	/** consistently fill but do not overflow waveform buffer */
    @Override
    protected void decodeSound()
    {
    	while (!started)
    	{
    		try 
    		{
				Thread.sleep(10);
    		}
    		catch (InterruptedException e)
    		{
				e.printStackTrace();
    		}
    	}
    	
    	// continuously decode video sound tracks until all have finished
    	boolean decodeDone = false;
    	boolean sampleReady = false;
    	
		// Runs until every track's sound has ended or a stop is requested, pausing while playback
		// is paused.
		while ( !decodeDone && !stopRequested )
    	{
			// wait while paused
			if ( !playing )
    		{			
				try
				{
					Thread.sleep(10);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				continue; 
			}
			
    		sampleReady = false;
			
			// Range mode fills every unfinished active track; otherwise only the current track is
			// filled, and the song is filled in either case.
			if ( rangeMode )
    		{
				for ( int i = 0; i < decoderCount; i ++ )
				{
					if ( !decoderActive[i] || soundDecoders[i].outputEnded ) 
						continue;
			    	
					if ( soundDecoders[i].fillBufferBlocking(0) )
						sampleReady = true;
		    }
			}
			else if ( decoderActive[firstActiveIndex] && soundDecoders[firstActiveIndex].fillBufferBlocking(0) )
			{
					sampleReady = true;
				}

			if ( mainSoundDecoder.fillBufferBlocking(0) )
				sampleReady = true;
			
	    // Decoding is done once every active track whose video still runs has ended its sound.
	    decodeDone = true;
	    
	    for ( int i = 0; i < decoderCount; i ++ )
    	{
	    		if ( !decoderActive[i] || videoDecoders[i].decodeFailed || soundDecoders[i].outputEnded )
	    			continue;
			
	    		decodeDone = false;
	    		}
			
			// without video tracks or in silent mode, decoding also waits for the song to end
			if ( noActiveVideo || isSilentMode() )
			{
				if ( !mainSoundDecoder.failed && !mainSoundDecoder.outputEnded )
						decodeDone = false;
					
			}
			
			if ( !sampleReady )
			{
				// When no samples come and video is finished, decoding stops, leaving only sound
				// output.
				if ( decodeFinished )
						break; // only sound remaining
					
				try
				{
					Thread.sleep(30);
		}
				catch (InterruptedException e)
		{
					e.printStackTrace();
		}
			}
    	}
    	
		Log.d(logTag, "Finished sound decoding");
		// renderSound waits for this before its last song release and the encoder drain.
		soundDone = true;
    }

	/** remove references for GC */
    public void releaseReferences()
    {
    	// Drops the executors, context, input, renderer and threads; the renderer's back reference
    	// is cleared first so it stops pointing here.
    	renderExecutor = null;
		decodeSoundExecutor = null;
		renderSoundExecutor = null;
    	context = null;
    	inputInfo = null;
   
		if ( outputRenderer != null )
	{
    		outputRenderer.videoRenderer = null;
    	outputRenderer = null;
		}

		try { decodeSoundThread = null; }
    	catch ( Exception e ) {	e.printStackTrace(); }
		
		try { encodeSoundThread = null; }
    	catch ( Exception e ) {	e.printStackTrace(); }
		
    	try { videoThread = null; }
    	catch ( Exception e ) {	e.printStackTrace(); }
	}

	// silent playback requests
	public boolean isSilentMode()
	{
		// Always returns false in this class; when true, the song stops looping, decodeSound waits
		// for the song to end, and renderSound leaves the song decoder unreleased.
		return false;
	}
}
