/*
 * Plays back or encodes a collage of video clips, mixing their sound over a background song.
 * startPreview prepares the decoders and then starts three threads on executor objects built
 * around this renderer; renderFrames holds the video loop, and decodeSound and renderSound hold
 * the audio work. startEncode starts only the video thread, and renderFrames then creates the
 * encoder and mixes audio inline. renderFrames picks a sequential loop when the input loops over
 * more than one clip; that loop plays clips one after another through firstVideoIndex. Otherwise
 * it picks a parallel loop over all clips. The threads share flags (running, playing, ended,
 * videoDone, soundDone, stopRequested) and time values (audioTimeUs, audioBaseUs, videoBaseUs,
 * presentationUs); stateLock and decodeLock guard clip switches and encoder writes.
 */
package com.cyrotro.picplaypost.rendering;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.net.Uri;
import android.util.Log;

import com.cyrotro.picplaypost.manager.ApplicationState;
import com.cyrotro.picplaypost.rendering.common.GLFrameInputInfo;
import com.cyrotro.picplaypost.rendering.common.GLPlaceholderInfo;
import com.cyrotro.picplaypost.rendering.common.IVideoRendererListener;
import com.cyrotro.picplaypost.utils.RenderingInfoFactory;
import com.cyrotro.picplaypost.utils.UIUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.khronos.egl.EGLContext;

/**
 * Decodes the placeholder videos, their sound and a background song, mixes the
 * sound and either plays everything back as a preview or encodes it into a new video.
 */
public class VideoRenderer extends VideoRendererBase {

    /**
     * Tag passed to every Log call in this class.
     */
    protected String logTag = "VideoRenderer";

    /**
     * Layout being rendered: its placeholders supply the clips and getSong the background track.
     * getDuration, scaled by 1000*1000, drives the end checks, and isLooping chooses between
     * sequential and parallel loops. releaseResources clears it.
     */
    private GLFrameInputInfo inputInfo;
    /**
     * True after startEncode and false after startPreview. It selects the encoder branch in
     * renderFrames, the chunk size in prepareDecoders, and whether mixed audio goes to the encoder
     * or to audioTrack.
     */
    private boolean isEncoding;
    /**
     * Guards running, bufferInfos, clip switches and seek state between the render loop,
     * decodeFrames and the public controls; play() holds it while it waits for running.
     */
    private Object stateLock = new Object();
    /**
     * Counts clips that got decoders; with looping input, more than one selects the sequential
     * loops in renderFrames.
     */
    private int videoCount = 0;

    // renderers
    private OutputRenderer outputRenderer = null;

    /**
     * Set by the chosen render loop once decoders are ready and cleared just before cleanUp.
     * play(), pause(), the seeks, decodeFrames and both sound threads test it before acting.
     */
    private boolean running = false;

    // decoding
    Thread videoThread;
    /**
     * startPreview starts this thread on decodeSoundExecutor and soundDecodeThread on
     * renderSoundExecutor.
     */
    Thread soundEncodeThread;
    Thread soundDecodeThread;
    /**
     * Created inside renderFrames only when encoding, on the render thread, so it is null during
     * preview.
     */
    VideoEncoder encoder;
    /**
     * Indexed by placeholder position. Entries stay null for placeholders without a path-only
     * clip, and trackActive marks which entries are filled.
     */
    VideoDecoder videoDecoders[];
    SoundDecoder soundDecoders[];
    /**
     * Decodes the input's song. It is created even when the song cannot be opened; its failed flag
     * then makes the mixing steps skip it.
     */
    SoundDecoder backgroundSoundDecoder;
    /**
     * Latest output frame info per clip, written by decodeFrames under stateLock and read by
     * runPreviewLoop and runFrameLoop in preview. A null entry means that clip has not delivered a
     * frame yet.
     */
    MediaCodec.BufferInfo bufferInfos[];
    /**
     * Per-pass flag: true once a clip has delivered the frame wanted for the current output frame;
     * resetDecoders clears all of them before the next pass.
     */
    boolean videoEof[];
    /**
     * True only for placeholders that got decoders; loops over the tracks test it before touching
     * the decoder arrays.
     */
    boolean trackActive[];
    /**
     * Mixed 16-bit output chunk of bufferSize/2 samples, because bufferSize counts bytes.
     * mixAccumulator first sums the weighted samples in int, so they can exceed the 16-bit range
     * before division and clamping.
     */
    short mixBuffer[];
    int mixAccumulator[];
    /**
     * Number of placeholders, fixed by prepareDecoders; it sizes every per-track array.
     */
    int trackCount;
    /**
     * Clip currently played in sequential mode, and the only clip mixed there. It is -1 when no
     * clip has a decoder, which makes the sequential loops exit at once.
     */
    private int firstVideoIndex;
    /**
     * Position inside the clip that a sequential seek landed in, plus that clip's index; when a
     * loop switches to that clip it copies seekLocalMs into elapsedUs.
     */
    private int seekLocalMs = -1;
    private int seekMovieIndex = -1;
    /**
     * Marks the video side as done. The encode loops set it from end-of-duration checks or
     * allDecodersFinished; the preview loops set it after they exit. decodeSound may stop on it,
     * and seeks are ignored after it.
     */
    private boolean ended = false;
    /**
     * Set as the last step of cleanUp; stop() polls it.
     */
    public boolean finished = false;
    /**
     * True in the parallel loops: every active clip's sound is mixed and seeks move all clips to
     * the same time. False in the sequential loops: only firstVideoIndex is mixed and seeks are
     * mapped onto the clip sequence.
     */
    private boolean isPreview = false;
    /**
     * Bytes per mix chunk; each decoder buffer is consumed in steps of exactly this size.
     */
    private int bufferSize = 0;
    /**
     * True when no placeholder has a clip. Timing then follows the song: loops end on its
     * outputEnded, and fake frame times step by 1/23 s.
     */
    private boolean noDecoders = false;
    /**
     * Set when audio output is finished, by renderSound at its end or by the encode loops' time
     * and sound checks. The preview loops wait for it before reporting -2 and cleaning up.
     */
    private boolean videoDone = false;
    /**
     * Set by decodeSound when it leaves its loop; renderSound waits for it, and seeks are ignored
     * after it.
     */
    private boolean soundDone = false;
    /**
     * Summed clip timestamps when looping, otherwise the longest; with no clips, the song's endMs
     * minus startMs. Each video decoder receives it as its trim start.
     */
    public long totalDurationUs = 0;
    /**
     * Encoder time step per chunk. 4096 bytes of 48 kHz stereo 16-bit PCM at 192 bytes per
     * millisecond gives 4096*1000/192 = 21333 after integer division, about 21.3 ms.
     */
    private long chunkDurationUs = 0;
    /**
     * Time base. In the sequential loops it is the summed length of finished clips; in the
     * parallel loops it is the time of the last rendered frame. It is -1 until a loop starts, and
     * play() compares it with audioTimeUs when resuming.
     */
    private long audioBaseUs = -1;
    /**
     * Global time of the current frame in sequential mode: audioBaseUs plus the clip-local
     * presentation time. It feeds encoder timestamps and progress, and gates audio writes.
     */
    private long videoBaseUs = 0;
    /**
     * Latest accepted frame time. In sequential mode it is clip-local and reset to -1 on a clip
     * switch, so a new clip's frame at time 0 counts as newer.
     */
    private long presentationUs = -1;
    /**
     * Handshake flag: mixAudio sets it false, and the caller sets it true once the chunk is
     * written. While it is false, hasEnoughData reports no data.
     */
    private boolean mixReady = true;
    /**
     * Clip index targeted by a sequential seek; while it names a different clip, decodeFrames
     * feeds the current clip -1 instead of the clock.
     */
    private int pendingSeekIndex = -1;
    /**
     * Serializes encoder audio writes, output-frame fetches and the PCM hand-over during clip
     * switches across threads.
     */
    private Object decodeLock = new Object();
    /**
     * Last accepted frame info in sequential mode. The parallel loops create an empty one only
     * when there are no clips; while it is null, any delivered frame can raise presentationUs.
     */
    private MediaCodec.BufferInfo currentBufferInfo = null;
    /**
     * Timestamp of the next audio chunk; each written chunk advances it by one chunk's duration.
     */
    long audioTimeUs = 0;
    /**
     * Playback clock that decodeFrames passes to the decoders. It grows by the wall-clock
     * milliseconds between calls, is held at seekTargetUs while a seek is pending, and is reset on
     * clip switches.
     */
    long elapsedUs = 0;
    long lastClockMs = 0;
    public String dataSource = null;
    private boolean stopRequested = false;
    /**
     * Set by the first play(); later calls take the resume path instead of waiting for running.
     */
    private boolean playRequested = false;
    private boolean playing = false;
    /**
     * Time of the last seek, or -1 for none; notifyProgress drops reports earlier than it.
     */
    private long seekTargetUs = -1;
    /**
     * The preview's GL context from startPreview; encoderEglContext comes from the encoder's input
     * surface. prepareDecoders does nothing while both are null.
     */
    private EGLContext eglContext = null;
    private android.opengl.EGLContext encoderEglContext = null;
    /**
     * Passed to every VideoDecoder.
     */
    public boolean useHardware = false;
    /**
     * Number of clips with decoders; prepareDecoders uses it to decide whether the song sets the
     * total duration.
     */
    private int activeDecoderCount = 0;
    private int mixedCount = 0;
    /**
     * mixBuffer as little-endian bytes, filled only when encoding and handed to the encoder.
     */
    private byte[] pcmBytes;

    // audio tracks
    private AudioTrack audioTrack;

    // fading
    private Timer fadeInTimer;
    /**
     * Timers that step fadeVolume up or down every 100 ms. fadeTaskScheduled keeps mixAudio from
     * starting a second timer within one fade window.
     */
    private Timer fadeOutTimer;
    /**
     * Copied from the input's muted flag in prepareDecoders; it enables the fade logic in
     * mixAudio.
     */
    private boolean fadeEnabled = false;
    /**
     * Application object; mixAudio uses it to look up the frame duration for the fade-out window.
     */
    private ApplicationState appState;
    /**
     * Fade level from 0 to 100, changed by the timer threads and read by mixAudio as
     * fadeVolume/100.
     */
    short fadeVolume = 0;
    private boolean fadeTaskScheduled = false;

    // listener
    private IVideoRendererListener listener;

    /**
     * Public flag. While it is true, decodeFrames keeps decoding even when paused, elapsedUs is
     * held at seekTargetUs, and progress reports are suppressed.
     */
    public boolean seekPending = false;

    public VideoRenderer(Context context) {
        super(context);
    }

    /**
     * Resolves a content Uri to a file path by reading the _data column of the first result row.
     * The cursor is closed in finally, including when getColumnIndexOrThrow throws because the
     * column is absent.
     */
    public String getFilePath(Context context, Uri uri) {
        Cursor cursor = null;
        try {
            String[] proj = {"_data"};
            cursor = context.getContentResolver().query(uri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow("_data");
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Initialize video encoding/decoding
     */
    public void startEncode(GLFrameInputInfo inputInfo, ProgressDialog progressDialog) {
        // Only the render thread starts here. renderFrames then creates the encoder and calls
        // prepareDecoders on that thread, because the decoders need the encoder surface's EGL
        // context.
        this.inputInfo = inputInfo;
        isEncoding = true;
        renderExecutor = new RenderExecutor(this);
        videoThread = new Thread(renderExecutor);
        videoThread.start();
    }

    /**
     * Builds a video and a sound decoder for each path-only placeholder, computes the total
     * duration, picks the first clip and sizes the mix buffers. It must run once an EGL context is
     * known and before any loop, since every loop indexes the arrays it creates.
     */
    public void prepareDecoders() {

        // no context? ignore this
        if (eglContext == null && encoderEglContext == null) {
            return;
        }

        // reset hardware/software decoder counters
        UIUtils.selectedIndex = 0;
        // Reset so that the counts printed after the decoder loop cover only this run.
        UIUtils.displayCount = 0;

        // init audio decoder resources
        trackCount = inputInfo.getPlaceholderCount();
        appState = (ApplicationState) context.getApplicationContext();
        videoDecoders = new VideoDecoder[trackCount];
        soundDecoders = new SoundDecoder[trackCount];
        videoEof = new boolean[trackCount];
        bufferInfos = new MediaCodec.BufferInfo[trackCount];
        trackActive = new boolean[trackCount];

        // first video index for processing
        firstVideoIndex = -1;

        // fade in/out of the sound
        fadeEnabled = inputInfo.isMuted();

        // Preview mixes chunks sized for the AudioTrack: the platform minimum for 48 kHz stereo
        // 16-bit, doubled.
        if (!isEncoding) {

            // determine minimum buffer size for mixing
            bufferSize = AudioTrack.getMinBufferSize(
                    48000,
                    AudioFormat.CHANNEL_CONFIGURATION_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT
            );
            // renderSound builds the AudioTrack with this same size, so one mixed chunk equals the
            // track's whole buffer.
            bufferSize *= 2;

            // debug
            Log.d(logTag, "Minimum buffer size" + bufferSize);

            // the PCM buffer
            mixBuffer = new short[bufferSize / 2];
            mixAccumulator = new int[bufferSize / 2];

            // initialize bytes
            pcmBytes = new byte[bufferSize];
        } else {

            // Encoding uses a fixed chunk of 4096 bytes, which is 1024 stereo frames.
            bufferSize = 4096;
            // Computed in long steps: 4096, then 4,096,000, then divided by 192 bytes per
            // millisecond to give 21333 µs.
            chunkDurationUs = bufferSize;
            chunkDurationUs *= 1000;
            chunkDurationUs /= 192;

            // the PCM buffer
            mixBuffer = new short[bufferSize / 2];
            mixAccumulator = new int[bufferSize / 2];

            // initialize bytes
            pcmBytes = new byte[bufferSize];
        }

        // if uri, we set this as the path
        if(inputInfo.isReversed()) {
            // A reversed input takes its file path from the Uri, and only the first placeholder
            // receives it.
            GLPlaceholderInfo info = inputInfo.getPlaceholders().get(0);
            info.setPath(getFilePath(context, inputInfo.getUri()));
        }

        // one of the streams will have an end time
        noDecoders = true;
        // The index is incremented before each VideoDecoder is built, so numbering starts at 2
        // when encoding and at 1 in preview.
        int decoderIndex = isEncoding ? 1 : 0;
        activeDecoderCount = 0;
        mixedCount = 0;


        // check video streams
        for (int i = 0; i < trackCount; i++) {
            // Null placeholders are marked inactive; a non-null placeholder that is not path only
            // keeps the default false and gets no decoders.
            if (inputInfo.getPlaceholders().get(i) != null) {
                if (inputInfo.getPlaceholders().get(i).isPathOnly()) {
                    activeDecoderCount++;

                    // get total duration
                    if (inputInfo.isLooping()) {
                        totalDurationUs += inputInfo.getPlaceholders().get(i).getTimestamp();
                    } else {
                        if (inputInfo.getPlaceholders().get(i).getTimestamp() > totalDurationUs) {
                            totalDurationUs = inputInfo.getPlaceholders().get(i).getTimestamp();
                        }
                    }

                    // remember the first video
                    if (firstVideoIndex == -1) {
                        firstVideoIndex = i;
                    }

                    // create video decoder and sound decoder
                    decoderIndex++;
                    videoDecoders[i] = new VideoDecoder(
                            context,
                            inputInfo.getPlaceholders().get(i),
                            eglContext,
                            encoderEglContext,
                            decoderIndex,
                            useHardware
                    );
                    // Each decoder is started as soon as it is built.
                    videoDecoders[i].startDecoder();
                    soundDecoders[i] = new SoundDecoder(
                            context,
                            inputInfo.getPlaceholders().get(i)
                    );
                    soundDecoders[i].start();

                    // duration
                    soundDecoders[i].endTimeUs = (inputInfo.getPlaceholders().get(i).getTimestamp());

                    // set end flags
                    videoEof[i] = false;
                    trackActive[i] = true;

                    // no decoders
                    noDecoders = false;
                    videoCount++;
                }
            } else {
                trackActive[i] = false;
            }
        }

        // debug
        Log.d(logTag, "Decoder: hardware: " + UIUtils.displayCount + ", software: " + UIUtils.selectedIndex);

        // start background decoder
        backgroundSoundDecoder = new SoundDecoder(
                context,
                inputInfo.getSong()
        );

        // set total time
        if (!backgroundSoundDecoder.failed && activeDecoderCount <= 0) {
            totalDurationUs = backgroundSoundDecoder.endMs - backgroundSoundDecoder.startMs;
        }

        // set trim start for movie decoders
        for (int i = 0; i < trackCount; i++) {
            if (inputInfo.getPlaceholders().get(i) != null) {
                if (inputInfo.getPlaceholders().get(i).isPathOnly()) {
                    videoDecoders[i].setTrimStartUs(totalDurationUs);
                }
            }
        }

        // start sound decoder
        if (!backgroundSoundDecoder.failed) {
            backgroundSoundDecoder.start();
        }

        // if there are no video uris, prevent any background sound from playing
        if (noDecoders || shouldSkipAudio()) {
            // With no clips the song's looping flag is turned off, so it plays once and its end
            // finishes the output.
            backgroundSoundDecoder.looping = false;
        }
    }

    /**
     * Starts preview. Decoders are prepared on the calling thread with the caller's GL context,
     * then the video, sound-decoding and sound-output threads start. The listener's
     * onRenderComplete fires right after the threads start, not when rendering ends. Playback
     * waits for play(), since the preview loops force playing only when encoding.
     */
    public void startPreview(GLFrameInputInfo inputInfo, EGLContext eglContext, OutputRenderer outputRenderer) {
        this.inputInfo = inputInfo;
        isEncoding = false;
        this.outputRenderer = outputRenderer;
        this.eglContext = eglContext;

        prepareDecoders();

        // start decoding and playing threads
        renderExecutor = new RenderExecutor(this);
        videoThread = new Thread(renderExecutor);
        videoThread.start();

        decodeSoundExecutor = new RenderDecodeSoundExecutor(this);
        soundEncodeThread = new Thread(decodeSoundExecutor);
        soundEncodeThread.start();

        renderSoundExecutor = new RenderSoundExecutor(this);
        soundDecodeThread = new Thread(renderSoundExecutor);
        soundDecodeThread.start();

        notifyStarted();
    }

    /**
     * Body of the render thread. Encoding builds everything on this thread: the encoder, its EGL
     * context, the decoders, and an OutputRenderer whose GL resources need the encoder surface
     * current. Looping input with more than one clip takes the sequential loop, otherwise the
     * parallel one. Setting stopRequested afterwards makes the sound threads and any waiting
     * play() return.
     */
    @Override
    protected void renderFrames() {

        if (isEncoding) {

            // sleep a bit
            try {
                Thread.sleep(200);
            } catch (Exception e) {
            }

            // initialize encoder
            encoder = new VideoEncoder(inputInfo.getOutput());
            // Must be read before prepareDecoders, which ignores the call without a context.
            encoderEglContext = encoder.getInputSurface().eglContext;
            prepareDecoders();

            // make the encoder surface current
            encoder.getInputSurface().makeCurrent();

            // initialize encoder renderer
            outputRenderer = new OutputRenderer(inputInfo);
            // GL resources are created after the encoder surface is made current, so they belong
            // to the encoder's context.
            outputRenderer.initGlResources();

            // run encode loop
            if (inputInfo.isLooping() && !noDecoders && videoCount > 1) {
                runEncodeLoopSync();
            } else {
                runEncodeLoopAsync();
            }

        } else {

            if (inputInfo.isLooping() && !noDecoders && videoCount > 1) {
                runFrameLoop();
            } else {
                runPreviewLoop();
            }
        }

        // stop threads
        stopRequested = true;
    }

    /**
     * Advances the playback clock and pulls frames from the decoders. It returns false when not
     * running, or when paused with no pending seek, and true after a decode step. With looping
     * input only the current clip is fed; otherwise every active clip gets the same clock. The
     * whole method runs under stateLock, so seeks and clip switches cannot interleave with it.
     */
    public boolean decodeFrames() {

        synchronized (stateLock) {

            // do not go any further than this
            if (!running) {
                return false;
            }

            if (playing || seekPending) {

                // update elapsed time
                if (lastClockMs > 0) {
                    // Adds the milliseconds since the previous call: lastClockMs 1000 and a
                    // current time of 1033 add 33. While paused, the else branch below keeps
                    // lastClockMs current, so paused time is not counted.
                    elapsedUs += System.currentTimeMillis() - lastClockMs;
                    lastClockMs = System.currentTimeMillis();
                } else {
                    lastClockMs = System.currentTimeMillis();
                }

                // A pending seek overrides the clock, so the decoders target seekTargetUs.
                if (seekPending) {
                    elapsedUs = seekTargetUs;
                }

                // process the input and output
                if (inputInfo.isLooping() && !noDecoders) {
                    if (firstVideoIndex < trackCount && trackActive[firstVideoIndex]) {
                        // While a seek targets a later clip, the current clip is fed -1 instead of
                        // the clock.
                        if (pendingSeekIndex != -1 && pendingSeekIndex != firstVideoIndex) {
                            bufferInfos[firstVideoIndex] = videoDecoders[firstVideoIndex].processInputAndOutput(-1);
                        } else {
                            bufferInfos[firstVideoIndex] = videoDecoders[firstVideoIndex].processInputAndOutput(elapsedUs);
                        }
                    }
                } else {
                    for (int i = 0; i < trackCount; i++) {
                        if (trackActive[i]) {
                            if (videoDecoders != null && videoDecoders[i] != null) {
                                bufferInfos[i] = videoDecoders[i].processInputAndOutput(elapsedUs);
                            }
                        }
                    }
                }

            } else {
                lastClockMs = System.currentTimeMillis();
                return false;
            }
            return true;
        }
    }

    /**
     * The first call starts playback; later calls resume after a pause. The first call waits for
     * running, which the render loop sets, and gives up if a stop was requested or playback has
     * ended. The resume path uses audioTrack, which renderSound creates only when not encoding.
     */
    public void play() {

        // already playing? do not rebind or anything
        if (playing) {
            return;
        }

        // resume after a pause
        if (playRequested) {

            // Parallel resume: if the audio clock has run past the last frame base, every active
            // clip's sound and the song are rewound to audioBaseUs/1000.
            if (isPreview) {

                // check audio time base in case we need to adjust
                if (audioTimeUs > audioBaseUs) {
                    if (audioBaseUs > -1) {
                        for (int i = 0; i < trackCount; i++) {
                            if (trackActive[i]) {
                                soundDecoders[i].seek(audioBaseUs / 1000);
                            }
                        }
                        if (!backgroundSoundDecoder.failed) {
                            backgroundSoundDecoder.seek(audioBaseUs / 1000);
                        }
                    }
                }
            } else {
                // Sequential resume: the current clip's sound goes to its local frame time and the
                // song to the global base, both divided by 1000.
                if (presentationUs > -1) {
                    soundDecoders[firstVideoIndex].seek(presentationUs / 1000);
                    if (!backgroundSoundDecoder.failed) {
                        backgroundSoundDecoder.seek(videoBaseUs / 1000);
                    }
                }
            }

            // start playback
            audioTrack.play();
            playing = true;
            return;
        }

        // wait until rendering has started
        synchronized (stateLock) {
            // Holding stateLock while polling does not block the loops, because they set running
            // without that lock. renderFrames sets stopRequested when its loop returns, which also
            // ends this wait.
            while (!running) {
                if (stopRequested) {
                    return;
                }
                if (ended) {
                    return;
                }

                // sleep between attempts
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // A stop that raced with running becoming true cancels the start.
            if (stopRequested) return;
            playing = true;
            playRequested = true;
        }
    }

    /**
     * Pauses playback under stateLock; it does nothing unless running, not ended and playing. In
     * preview the AudioTrack is paused and flushed, so queued chunks are dropped rather than
     * played on resume. The render loops and decodeSound idle while playing is false.
     */
    public void pause() {
        synchronized (stateLock) {
            if (!running || ended) {
                return;
            }
            if (!playing) {
                return;
            }
            playing = false;

            // stop audio
            if (!isEncoding) {
                audioTrack.pause();
                audioTrack.flush();
            }
        }
    }

    /**
     * Marks every active decoder as ended so the render and sound loops reach their exit
     * conditions. Then waits until cleanUp sets finished or running drops.
     */
    public void stop() {

        // stop all threads
        // remove all input to force a stop
        for (int i = 0; i < trackCount; i++) {
            // decodeFailed on every active video decoder makes allDecodersFinished true, and
            // outputEnded lets decodeSound's completion check pass.
            if (trackActive[i]) {
                if (videoDecoders != null && videoDecoders[i] != null) {
                    videoDecoders[i].decodeFailed = true;
                }
                if (soundDecoders != null && soundDecoders[i] != null) {
                    soundDecoders[i].outputEnded = true;
                }
            }
        }

        // stop variable
        stopRequested = true;
        // Clearing playing parks the loops that test it until their while conditions see
        // stopRequested.
        playing = false;

        // wait until we're finished
        while (!finished && running) {
            // Polls every 10 ms. It returns at once if no loop ever set running; otherwise it
            // returns when running drops just before cleanUp, or when cleanUp sets finished.
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Decides whether one chunk of bufferSize bytes can be mixed now. It fails while the previous
     * chunk is unwritten or a live song lacks a full chunk. In preview, or with no clips, a song
     * that has not failed ends the check with true. Otherwise the clip sounds are checked: all
     * active clips in parallel mode, or just the current clip in sequential mode. A clip still
     * decoding must hold a chunk; an ended clip counts only while a chunk remains. The final test
     * needs a counted clip (or no clips) and a song that has failed or has a chunk.
     */
    private boolean hasEnoughData(boolean isPreview) {
        if (!mixReady) {
            return false;
        }

        // Counters are read under each decoder's tempLock, the same lock mixAudio holds while
        // consuming.
        synchronized (backgroundSoundDecoder.tempLock) {

            // background buffer must have enough data
            // return false and don't continue mixing if not enough data
            if (!backgroundSoundDecoder.failed && !backgroundSoundDecoder.outputEnded) {
                if (backgroundSoundDecoder.bufferedBytes < bufferSize) {
                    return false;
                }
            }

            // Song-only output whose song has ended or failed has nothing left to mix.
            if (noDecoders && (backgroundSoundDecoder.failed || backgroundSoundDecoder.outputEnded)) {
                return false;
            }

            // no sound decoders? just render background
            if ((!isEncoding || noDecoders) && !backgroundSoundDecoder.failed) {
                // In preview with a working song this is where the check ends, so clip buffers are
                // not inspected.
                return true;
            }
        }

        // we're storing the number of valid sound decoders found
        int count = 0;

        // foreground audio for preview
        if (isPreview) {

            // we must make sure every active sound decoder has enough sound
            for (int i = 0; i < trackCount; i++) {
                if (trackActive[i]) {

                    // if finished, make sure the remaining sound length is at least the buffer size
                    synchronized (soundDecoders[i].tempLock) {
                        // An ended clip cannot gain data, so a short remainder is skipped rather
                        // than blocking; a clip still decoding blocks the chunk until it holds
                        // bufferSize bytes.
                        if (soundDecoders[i].outputEnded) {
                            if (soundDecoders[i].bufferedBytes >= bufferSize) {
                                count++;
                            }
                        } else {
                            if (soundDecoders[i].bufferedBytes < bufferSize) {
                                return false;
                            } else {
                                count++;
                            }
                        }
                    }
                }
            }
        } else {

            // we must make sure the first activeVideo sound decoder has enough sound
            if (firstVideoIndex != -1) {

                // make sure valid uri and has valid sound buffer if a valid uri
                synchronized (soundDecoders[firstVideoIndex].tempLock) {
                    if (soundDecoders[firstVideoIndex].bufferedBytes < bufferSize) {
                        return false;
                    } else {
                        count++;
                    }
                }
            }
        }

        // all sound decoders have data at this point
        // if no active video uris or if no valid sound decoders, we're good to go
        // (one or more sound decoders failed)
        synchronized (backgroundSoundDecoder.tempLock) {
            // Example: one counted clip and a song holding 3000 of 4096 bytes returns false; with
            // the song failed it returns true.
            if ((count > 0 || noDecoders) && (backgroundSoundDecoder.failed || backgroundSoundDecoder.bufferedBytes >= bufferSize)) {
                return (true);
            } else {
                return (false);
            }
        }
    }

    /**
     * Drops the chunk just mixed from a decoder's PCM buffer by moving the remaining samples to
     * the front. Mode 99 means the song; any other value is a clip index. Callers subtract
     * bufferSize from bufferedBytes first, so the loop moves exactly the remainder. With
     * bufferSize 4096 and 6000 bytes buffered, 1904 bytes remain, and samples 2048 to 2999 move to
     * 0 to 951.
     */
    private void discardConsumedAudio(int mode) {

        // shift the remaining bytes to the front
        if (mode != 99) {
            for (int i = 0; i < soundDecoders[mode].bufferedBytes / 2; i++) {
                soundDecoders[mode].pcmBuffer[i] = soundDecoders[mode].pcmBuffer[bufferSize / 2 + i];
            }
        } else {
            for (int i = 0; i < backgroundSoundDecoder.bufferedBytes / 2; i++) {
                backgroundSoundDecoder.pcmBuffer[i] = backgroundSoundDecoder.pcmBuffer[bufferSize / 2 + i];
            }
        }
    }

    /**
     * Mixes one chunk from the clips and the song into mixBuffer and consumes it from each source.
     * Each sample is multiplied by its source's duration field and the fade multiplier, summed in
     * int, divided by the summed weights and clamped to ±32767. A clip of weight 100 and the song
     * at 50, with samples 1000 and 2000, give (100000 + 100000) / 150 = 1333. Callers check
     * hasEnoughData first, and mixReady stays false until they reset it.
     */
    private void mixAudio(boolean isPreview) {

        // determine which waveforms actually have data and adjust volumes accordingly
        int count = 0;
        short totalDuration = 0;
        if (isPreview) {

            // loop through each track
            for (int i = 0; i < trackCount; i++) {
                if (trackActive[i]) {
                    synchronized (soundDecoders[i].tempLock) {
                        count++;
                        count = (byte) count;
                        totalDuration += soundDecoders[i].duration;
                    }
                }
            }
        } else {
            // Sequential mode mixes one clip, so that clip's duration alone is its weight.
            count = 1;
            totalDuration = (short) soundDecoders[firstVideoIndex].duration;
        }

        // check for background waveform
        synchronized (backgroundSoundDecoder.tempLock) {
            if (!backgroundSoundDecoder.failed && backgroundSoundDecoder.bufferedBytes >= bufferSize) {
                count++;
                count = (byte) count;
                totalDuration += backgroundSoundDecoder.duration;
            }
        }

        // do we have waveforms?
        if (count == 0) {
            return;
        }

        // correct total duration if we only have one
        if (count == 1) {
            totalDuration = 100;
        }

        // debug
        Log.d(logTag, "Mixing " + count + " waveforms");


        // clear the mix accumulator
        for (int i = 0; i < bufferSize / 2; i++) {
            // Cleared on every call because each source is added into it.
            mixAccumulator[i] = 0;
        }

        // fading
        float fadeInMultiplier = 1;
        // The fade window is chosen from audioTimeUs in whole seconds. The first 3 s fade in, and
        // the last 3 s before the frame duration divided by 1000 fade out. Any time in between
        // cancels both timers and re-arms scheduling, and only one timer starts per window.
        if (fadeEnabled) {
            int soundTimeSeconds = (int) (audioTimeUs / 1000 / 1000);
            int soundTimeSecondsMs = (int) (audioTimeUs / 1000);
            int duration = (int) RenderingInfoFactory.getFrameDuration(context, appState.getFrameInstance()) / 1000;
            if (soundTimeSeconds <= 3) {

                // fade in background
                if (!fadeTaskScheduled) {
                    // The fade-in timer fires at once and then every 100 ms, adding 3 each time;
                    // after 30 ticks, about 3 s, fadeVolume reaches 90 and is set to 100.
                    fadeTaskScheduled = true;
                    fadeInTimer = new Timer();
                    fadeInTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            fadeVolume += 3;
                            if (fadeVolume >= 90) {
                                fadeVolume = 100;
                            }
                        }
                    }, 0, 100);
                }
                // The multiplier is read fresh for each chunk, so the ramp moves in steps of 0.03
                // and applies to the clips as well as the song.
                fadeInMultiplier = fadeVolume / 100.0f;
                Log.i(logTag, "FADED-IN VOL: " + fadeVolume + " -- soundTimeSecondsMs: " + soundTimeSecondsMs + " -- fadeInMultiplier: " + fadeInMultiplier);
            } else if (soundTimeSeconds >= duration - 3) {

                // fade out background
                if (!fadeTaskScheduled) {
                    // The fade-out timer subtracts 3 every 100 ms from the current level and snaps
                    // to 0 once at or below 1; starting from 100 that takes 33 ticks.
                    fadeTaskScheduled = true;
                    fadeOutTimer = new Timer();
                    fadeOutTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            fadeVolume -= 3;
                            if (fadeVolume <= 1) {
                                fadeVolume = 0;
                            }
                        }
                    }, 0, 100);
                }
                fadeInMultiplier = fadeVolume / 100.0f;
                Log.i(logTag, "FADED-OUT VOL: " + fadeVolume + " -- soundTimeSecondsMs: " + soundTimeSecondsMs + " -- fadeInMultiplier: " + fadeInMultiplier);
            } else {
                fadeTaskScheduled = false;
                if (fadeInTimer != null) {
                    fadeInTimer.cancel();
                }
                if (fadeOutTimer != null) {
                    fadeOutTimer.cancel();
                }
            }
        }

        // mix samples
        if (isPreview) {

            // loop through each track
            for (int i = 0; i < trackCount; i++) {
                if (trackActive[i]) {
                    synchronized (soundDecoders[i].tempLock) {
                        // In parallel mode only clips that have not failed and hold a full chunk
                        // are added.
                        if (!soundDecoders[i].failed && soundDecoders[i].bufferedBytes >= bufferSize) {

                            // mix the buffer
                            for (int j = 0; j < bufferSize / 2; j++) {
                                mixAccumulator[j] += soundDecoders[i].pcmBuffer[j] * soundDecoders[i].duration * fadeInMultiplier;
                            }
                        }
                    }
                }
            }

            // mix background audio if available
            synchronized (backgroundSoundDecoder.tempLock) {
                if (!backgroundSoundDecoder.failed && backgroundSoundDecoder.bufferedBytes >= bufferSize) {
                    for (int j = 0; j < bufferSize / 2; j++) {
                        mixAccumulator[j] += backgroundSoundDecoder.pcmBuffer[j] * backgroundSoundDecoder.duration * fadeInMultiplier;
                    }
                }
            }
        } else {

            // mix non-preview
            // we only care about the first video clip and the background song
            if (firstVideoIndex > -1) {
                // Sequential mode holds the clip lock and then the song lock together. The clip is
                // added without checking its buffered bytes; the song is added only when it has a
                // full chunk.
                synchronized (soundDecoders[firstVideoIndex].tempLock) {
                    synchronized (backgroundSoundDecoder.tempLock) {
                        for (int j = 0; j < bufferSize / 2; j++) {
                            mixAccumulator[j] += soundDecoders[firstVideoIndex].pcmBuffer[j] * soundDecoders[firstVideoIndex].duration * fadeInMultiplier;
                            if (!backgroundSoundDecoder.failed && backgroundSoundDecoder.bufferedBytes >= bufferSize) {
                                mixAccumulator[j] += backgroundSoundDecoder.pcmBuffer[j] * backgroundSoundDecoder.duration * fadeInMultiplier;
                            }
                        }
                    }
                }
            }
        }

        // divide by total duration
        for (int i = 0; i < bufferSize / 2; i++) {

            // check to make sure we're not dividing by 0
            if (totalDuration == 0) {
                mixAccumulator[i] = 0;
            } else {
                mixAccumulator[i] /= totalDuration;
            }

            // check clipping
            if (mixAccumulator[i] > 32767) {
                // The floor is -32767, so -32768 is never produced.
                mixBuffer[i] = 32767;
            } else if (mixAccumulator[i] < -32767) {
                mixBuffer[i] = -32767;
            } else {
                mixBuffer[i] = (short) mixAccumulator[i];
            }
        }

        // adjust temp buffers
        if (isPreview) {

            // loop through each track
            for (int i = 0; i < trackCount; i++) {
                if (trackActive[i]) {
                    synchronized (soundDecoders[i].tempLock) {
                        if (soundDecoders[i].bufferedBytes >= bufferSize) {
                            // Only sources that supplied a full chunk are consumed; each loses
                            // bufferSize bytes and the rest shifts forward.
                            soundDecoders[i].bufferedBytes -= bufferSize;
                            discardConsumedAudio(i);
                        }
                    }
                }
            }
        } else {
            if (firstVideoIndex != -1) {
                synchronized (soundDecoders[firstVideoIndex].tempLock) {
                    if (soundDecoders[firstVideoIndex].bufferedBytes >= bufferSize) {
                        soundDecoders[firstVideoIndex].bufferedBytes -= bufferSize;
                        discardConsumedAudio(firstVideoIndex);
                    }
                }
            }
        }
        // The song's lock is taken only when the song has not failed.
        if (!backgroundSoundDecoder.failed) {
            synchronized (backgroundSoundDecoder.tempLock) {
                if (backgroundSoundDecoder.bufferedBytes >= bufferSize) {

                    // adjust buffer
                    backgroundSoundDecoder.bufferedBytes -= bufferSize;
                    discardConsumedAudio(99);
                }
            }
        }

        // convert back to bytes
        if (isEncoding) {
            // Preview writes mixBuffer shorts straight to the AudioTrack, so only the encoder
            // needs the byte form.
            ByteBuffer.wrap(pcmBytes)
                    .order(ByteOrder.LITTLE_ENDIAN)
                    .asShortBuffer()
                    .put(mixBuffer);
        }

        mixReady = false;
    }

    /**
     * Sequential encoding, with clips encoded one after another through firstVideoIndex. Each pass
     * feeds the song and the current clip and accepts one newer frame. It writes mixed audio while
     * the audio clock lags the video, then renders and encodes the frame at videoBaseUs. When the
     * clip's decoder reports decodeFailed, the base grows by that clip's length and the next
     * active clip takes over with the leftover PCM. After the loop, audio and video are flushed,
     * -2 is reported and cleanUp runs.
     */
    private void runEncodeLoopSync() {

        // initial conditions
        if (firstVideoIndex == -1) {
            cleanUp();
            return;
        }
        // Timestamps start at zero, and isPreview false selects single-clip mixing in
        // hasEnoughData and mixAudio.
        presentationUs = 0;
        audioBaseUs = 0;
        isPreview = false;
        if (noDecoders) {
            currentBufferInfo = new MediaCodec.BufferInfo();
        }
        boolean[] trackSeen = new boolean[trackCount];


        // Encoding does not wait for play(): running and playing are set together here.
        running = true;

        // play on the first pass
        playing = true;

        // reset flags
        resetDecoders();

        // encoder specific
        long lastCheckTime = -1;

        // loop is already ended?
        while (!(ended && videoDone) && !stopRequested && firstVideoIndex > -1) {     // do not decode data if loop is completed

            // queue input buffer for background stream
            backgroundSoundDecoder.queueInput();
            // Decoding happens inline on this thread; while encoding, no separate sound thread is
            // started.
            backgroundSoundDecoder.fillBuffer(-1);

            // feed encoder and decoders
            boolean addTime = false;
            videoDecoders[firstVideoIndex].feedInputBuffer();
            soundDecoders[firstVideoIndex].queueInput();

            // process decoder (sync)
            if (!(videoEof[firstVideoIndex]) && !videoDecoders[firstVideoIndex].decodeFailed) {
                MediaCodec.BufferInfo tempBuffer;
                // decodeLock keeps the frame fetch from overlapping encoder audio writes and clip
                // switches.
                synchronized (decodeLock) {
                    tempBuffer = videoDecoders[firstVideoIndex].getOutputFrame(-1);
                }
                if (tempBuffer != null) {

                    // presentation time
                    if (tempBuffer.presentationTimeUs > presentationUs) {
                        // Only a frame newer than the last accepted one counts. It becomes the
                        // current frame, and its global time is the base plus its local time: a
                        // base of 5,000,001 and a local time of 40,000 give 5,040,001.
                        videoEof[firstVideoIndex] = true;
                        currentBufferInfo = tempBuffer;

                        videoBaseUs = audioBaseUs + currentBufferInfo.presentationTimeUs;
                        presentationUs = currentBufferInfo.presentationTimeUs;
                    }
                }
                // addTime stays true until this clip delivers a frame, which skips the render step
                // below.
                addTime |= !(videoEof[firstVideoIndex]);
            }

            // process sound decoder
            soundDecoders[firstVideoIndex].fillBuffer(-1);

            // end of stream?
            if (inputInfo.getDuration() > 0) {
                // getDuration is scaled by 1,000,000 and compared with the clocks, so both flags
                // trip within 100,000 of the end. With a duration of 10, ended sets once
                // presentationUs passes 9,900,000, and videoDone once audioTimeUs does.
                if (!ended) {
                    ended = (inputInfo.getDuration() * 1000 * 1000 - presentationUs) < 100000;
                }
                if (!videoDone) {
                    videoDone = (inputInfo.getDuration() * 1000 * 1000 - audioTimeUs) < 100000;
                }
            }
            if (noDecoders) {
                // With no clips, both flags follow the song's end.
                ended = videoDone = backgroundSoundDecoder.outputEnded;
            }

            // mix audio if necessary
            if (!videoDone) {
                // Audio is written while its clock is at or behind either base, or after the end,
                // and only once the muxer has started. The write spins until the encoder accepts
                // the chunk or ended is set, and each chunk advances audioTimeUs by
                // chunkDurationUs, 21333.
                if ((audioTimeUs <= audioBaseUs || audioTimeUs <= videoBaseUs || ended) && encoder.muxerStarted) {
                    if (hasEnoughData(isPreview)) {
                        mixAudio(isPreview);

                        // fill buffer
                        synchronized (decodeLock) {
                            while (!encoder.writeAudio(pcmBytes, audioTimeUs) && !ended) {
                            }
                        }
                        mixReady = true;
                        audioTimeUs += chunkDurationUs;
                    }
                    // After the end, audio is done once the current clip's sound has failed or run
                    // out.
                    videoDone = ended && (soundDecoders[firstVideoIndex].failed || soundDecoders[firstVideoIndex].outputEnded);
                }
            }

            // encode the video and write sound if necessary (sync)
            if (!ended && !addTime) {
                // A frame is rendered when audio is done, when the clip's sound has ended, or when
                // the previous frame time is less than 40,000 ahead of the audio clock.
                // lastCheckTime 1,000,000 against audioTimeUs 950,000 is 50,000 ahead, so the
                // frame waits for more audio.
                if (videoDone || soundDecoders[firstVideoIndex].outputEnded || lastCheckTime - audioTimeUs < 40000) {

                    // set progress
                    notifyProgress(videoBaseUs / 1000);
                    lastCheckTime = videoBaseUs;

                    // make current
                    encoder.getInputSurface().makeCurrent();

                    // render frame
                    outputRenderer.drawFrame();

                    // encode image
                    encoder.getInputSurface().setPresentationTime(videoBaseUs * 1000);
                    // The surface timestamp is in nanoseconds, hence the factor of 1000 on
                    // videoBaseUs; swapping buffers submits the frame to the encoder.
                    encoder.getInputSurface().swapBuffers();

                    // fill buffer for next loop iteration
                    if (encoder.drainVideoEncoder()) {
                        // After a drained frame every clip must deliver a new frame next pass.
                        // With no clips, time instead moves by a fake frame of 1,000,000/23, which
                        // truncates to 43478.
                        if (!noDecoders) {
                            // if all decoders have eof, reset iterators
                            resetDecoders();
                        } else {

                            // fake frame (assume 23 frames per second)
                            presentationUs += (long) ((float) (1000 * 1000) / 23);
                        }
                    } else if (!noDecoders) {
                        // A stalled encoder also starts a new pass, but only once the audio clock
                        // has passed the base.
                        if (encoder.isStalled()) {
                            if (audioBaseUs < audioTimeUs) {
                                resetDecoders();
                            }
                        }
                    }

                    // check if loop is complete (sync)
                    ended = allDecodersFinished();
                }
            }

            // assume next track (sync)
            if (videoDecoders[firstVideoIndex].decodeFailed) {

                // to support preview of large loops, we have to present the elapsed time
                // of all previous active videos
                if (firstVideoIndex < trackCount - 1) {

                    // update current time base
                    audioBaseUs += (soundDecoders[firstVideoIndex].endTimeUs * 1000L);

                    // find next active
                    synchronized (stateLock) {
                        // Takes the next active clip after the current one, skipping inactive
                        // indices.
                        for (int i = firstVideoIndex + 1; i < trackCount; i++) {
                            if (trackActive[i]) {

                                // copy the sound bytes
                                synchronized (decodeLock) {

                                    // flush the first sound decoder and carry its remaining bytes over
                                    soundDecoders[firstVideoIndex].flushTempBuffer();
                                    // The new clip's buffer start is overwritten with the old
                                    // clip's flushed remainder and its byte count replaced, so the
                                    // mixed audio carries on from where the old clip stopped.
                                    for (int j = 0; j < soundDecoders[firstVideoIndex].bufferedBytes / 2; j++) {
                                        soundDecoders[i].pcmBuffer[j] = soundDecoders[firstVideoIndex].pcmBuffer[j];
                                    }
                                    soundDecoders[i].bufferedBytes = soundDecoders[firstVideoIndex].bufferedBytes;

                                    // restore the elapsed time of a pending seek
                                    if (i == seekMovieIndex) {
                                        elapsedUs = seekLocalMs;
                                    }

                                    // change clips
                                    firstVideoIndex = i;
                                }

                                // reset video flags
                                videoEof[firstVideoIndex] = false;
                                // -1 lets the new clip's frame at time 0 pass the newer-than
                                // check, and the extra 1 puts that frame's base just past the
                                // summed clip ends.
                                presentationUs = -1;
                                audioBaseUs += 1;

                                // break loop
                                break;
                            }
                        }
                    }
                }
            }
        }

        // cleanup and notify ended (sync)
        synchronized (decodeLock) {
            // The encoder receives a null buffer with the final time and the song is stopped; the
            // loop after keeps calling writeAudio with null until it returns false.
            encoder.writeAudio(null, audioTimeUs);
            if (!backgroundSoundDecoder.failed) {
                backgroundSoundDecoder.stop();
                backgroundSoundDecoder.release();
            }
        }

        // empty the buffers
        while (encoder.writeAudio(null, 0)) {
        }
        // Video end is requested only after the audio is drained, and one more drain flushes the
        // last frames.
        encoder.setVideoEndRequested(true);
        encoder.drainVideoEncoder();

        // notify complete
        notifyProgress(-2);

        // cleanup
        synchronized (stateLock) {
            // running drops under stateLock, so decodeFrames, which checks it under the same lock,
            // stops before the decoders are released.
            running = false;
        }
        cleanUp();
    }

    /**
     * Parallel encoding: all active clips decode together. An output frame is composed once each
     * unfinished clip has delivered a frame at or after the last rendered time. presentationUs is
     * the newest of those frames; the frame is encoded at that time, and audioBaseUs then moves to
     * it so the next frame must be later. Audio mixes every active clip with the song. The loop
     * runs until both ended and videoDone are set, or a stop is requested.
     */
    private void runEncodeLoopAsync() {

        // initial conditions
        presentationUs = 0;
        audioBaseUs = 0;
        // isPreview true selects parallel mixing of all clips.
        isPreview = true;
        if (noDecoders) {
            currentBufferInfo = new MediaCodec.BufferInfo();
        }
        boolean[] trackSeen = new boolean[trackCount];

        running = true;

        // play on the first pass
        playing = true;

        // reset flags
        resetDecoders();

        // encoder specific
        long lastCheckTime = -1;

        // loop is already ended?
        while (!(ended && videoDone) && !stopRequested) {     // do not decode data if loop is completed

            // queue input buffer for background stream
            backgroundSoundDecoder.queueInput();
            backgroundSoundDecoder.fillBuffer(-1);

            // feed encoder and decoders
            boolean addTime = false;
            // Each active clip is fed and polled every pass, even after it has delivered its frame
            // for this pass.
            for (int i = 0; i < trackCount; i++) {
                if (trackActive[i]) {
                    videoDecoders[i].feedInputBuffer();
                    soundDecoders[i].queueInput();

                    // process decoder (sync)
                    if (!(videoEof[i]) && !videoDecoders[i].decodeFailed) {
                        MediaCodec.BufferInfo tempBuffer;
                        synchronized (decodeLock) {
                            tempBuffer = videoDecoders[i].getOutputFrame(-1);
                        }
                        if (tempBuffer != null) {

                            // presentation time
                            if (currentBufferInfo == null || tempBuffer.presentationTimeUs >= audioBaseUs) {
                                if (presentationUs <= tempBuffer.presentationTimeUs) {
                                    presentationUs = tempBuffer.presentationTimeUs;
                                }
                            }
                            // A frame at or after the base completes that clip for this output
                            // frame; earlier frames leave the clip pending.
                            if (tempBuffer.presentationTimeUs >= audioBaseUs) {
                                videoEof[i] = true;
                            }
                        }
                        addTime |= !(videoEof[i]);
                    }

                    // process sound decoder
                    soundDecoders[i].fillBuffer(-1);
                }
            }

            // end of stream?
            if (inputInfo.getDuration() > 0) {
                if (!ended) {
                    ended = (inputInfo.getDuration() * 1000 * 1000 - presentationUs) < 100000;
                }
                if (!videoDone) {
                    videoDone = (inputInfo.getDuration() * 1000 * 1000 - audioTimeUs) < 100000;
                }
            }
            if (noDecoders) {
                ended = videoDone = backgroundSoundDecoder.outputEnded;
            }

            // mix audio if necessary
            if (!videoDone) {
                if ((audioTimeUs <= audioBaseUs || audioTimeUs <= videoBaseUs || ended) && encoder.muxerStarted) {
                    if (hasEnoughData(isPreview)) {
                        mixAudio(isPreview);

                        // fill buffer
                        synchronized (decodeLock) {
                            while (!encoder.writeAudio(pcmBytes, audioTimeUs) && !ended) {
                            }
                        }
                        mixReady = true;
                        audioTimeUs += chunkDurationUs;
                    }
                    // Here audio is done when every working clip sound has ended and drained. With
                    // no working clip sound, it is done once the end is reached and audio has
                    // caught up with presentationUs.
                    videoDone = soundFinished();
                }
            }

            // encode the video and write sound if necessary (sync)
            if (!ended && !addTime) {
                // Uses a 50,000 window where the sequential encode loop uses 40,000.
                if (videoDone || lastCheckTime - audioTimeUs < 50000) {

                    // set progress
                    notifyProgress(presentationUs / 1000);
                    lastCheckTime = presentationUs;

                    // make current
                    encoder.getInputSurface().makeCurrent();

                    // render frame
                    outputRenderer.drawFrame();

                    // encode image
                    encoder.getInputSurface().setPresentationTime(presentationUs * 1000);
                    encoder.getInputSurface().swapBuffers();

                    // fill audio buffer for next loop iteration
                    audioBaseUs = presentationUs;
                    if (encoder.drainVideoEncoder()) {
                        if (!noDecoders) {
                            resetDecoders();
                        } else {

                            // fake frame (assume 23 frames per second)
                            presentationUs += (long) ((float) (1000 * 1000) / 23);
                        }
                    } else if (!noDecoders) {
                        if (encoder.isStalled()) {
                            if (audioBaseUs < audioTimeUs) {
                                resetDecoders();
                            }
                        }
                    }

                    // check if loop is complete (sync)
                    ended = allDecodersFinished();
                }
            }
        }

        // fill buffer with data
        synchronized (decodeLock) {
            encoder.writeAudio(null, audioTimeUs);
            if (!backgroundSoundDecoder.failed) {
                backgroundSoundDecoder.stop();
                backgroundSoundDecoder.release();
            }
        }

        // empty the buffers
        while (encoder.writeAudio(null, 0)) {
        }
        encoder.setVideoEndRequested(true);
        encoder.drainVideoEncoder();

        // notify complete
        notifyProgress(-2);

        // cleanup
        synchronized (stateLock) {
            running = false;
        }
        cleanUp();
    }

    /**
     * Parallel playback clock. In preview it draws nothing: it watches bufferInfos to advance
     * presentationUs, report progress and keep audioBaseUs in step for renderSound. A pass waits
     * until every active unfinished clip has a buffer info, then resets the per-clip flags,
     * reports progress and sleeps 10 ms. After all decoders finish or a stop arrives, it sets
     * ended, waits for videoDone, reports -2 and cleans up.
     */
    private void runPreviewLoop() {

        // initial conditions
        presentationUs = 0;
        audioBaseUs = 0;
        isPreview = true;
        if (noDecoders) {
            currentBufferInfo = new MediaCodec.BufferInfo();
        }
        boolean[] trackSeen = new boolean[trackCount];



        running = true;

        // if preview, we don't have to force
        if (isEncoding) {
            playing = true;
        }

        // reset flags
        resetDecoders();

        // encoder specific
        long lastCheckTime = -1;

        // loop is already ended?
        while (!stopRequested && !allDecodersFinished()) { // allows background song to play until end
            // Paused playback idles here, while the while condition still sees stopRequested.
            if (!playing) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }

            // feed decoders
            boolean addTime = false;
            for (int i = 0; i < trackCount; i++) {
                // Only clips that are still decoding and have no frame this pass are examined.
                if (trackActive[i] && !videoDecoders[i].decodeFailed && !videoEof[i]) {
                    MediaCodec.BufferInfo tempBuffer;

                    // process input and output
                    if (isEncoding) {
                        synchronized (decodeLock) {
                            tempBuffer = videoDecoders[i].processInputAndOutput(-1);
                        }
                    } else {
                        synchronized (stateLock) {
                            // In preview the frame info is read from decodeFrames' results under
                            // stateLock rather than decoded here.
                            tempBuffer = bufferInfos[i];
                        }
                    }

                    // update variables
                    if (tempBuffer != null) {

                        // presentation time
                        if (currentBufferInfo == null || tempBuffer.presentationTimeUs >= audioBaseUs) {
                            if (presentationUs <= tempBuffer.presentationTimeUs) {
                                presentationUs = tempBuffer.presentationTimeUs;
                            }
                        }

                        // if encoding, we have to mark the end condition for this frame
                        if (!isEncoding) {
                            // In preview a delivered info counts as this clip's frame and does not
                            // hold back the pass; only a null info sets addTime.
                            continue;
                        }
                        if (tempBuffer.presentationTimeUs >= audioBaseUs) {
                            videoEof[i] = true;
                            continue;
                        }
                    }
                    addTime = true;
                }
            }

            // end conditions
            if (noDecoders && videoDone) break;
            if (addTime) continue;

            // clear flags for next pass
            if (!isEncoding) {

                // Preview pass: the flags are reset for the next frame. With no clips,
                // presentationUs is taken from the audio clock plus 1 so progress follows the
                // song.
                if (!noDecoders) {
                    resetDecoders();
                } else {
                    // mark read position here, the background sound is probably still playing
                    presentationUs = audioTimeUs + 1;
                }
                if (!seekPending) {
                    notifyProgress(presentationUs / 1000);
                }
                // audioBaseUs follows the latest frame time; renderSound starts writing only once
                // it or videoBaseUs is above 0.
                audioBaseUs = presentationUs;

                // we need to sleep
                if (!isEncoding) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                continue;
            }

            // exit encode loop if necessary
            if (!videoDone && lastCheckTime - audioTimeUs >= 50000) {
                continue;
            }
            if (inputInfo.getDuration() > 0 && inputInfo.getDuration() * 1000 * 1000 - presentationUs < 100000) {
                break;
            }

            // encode the video and write sound if necessary
            notifyProgress(presentationUs / 1000);

            // set time checkpoint
            lastCheckTime = presentationUs;

            // make current
            encoder.getInputSurface().makeCurrent();

            // render frame
            outputRenderer.drawFrame();

            // encode image
            encoder.getInputSurface().setPresentationTime(presentationUs * 1000);
            encoder.getInputSurface().swapBuffers();

            // fill buffer for next loop iteration
            audioBaseUs = presentationUs;
            if (encoder.drainVideoEncoder()) {
                if (!noDecoders) {
                    // if all decoders have eof, reset iterators
                    resetDecoders();
                } else {

                    // fake frame (assume 23 frames per second)
                    presentationUs += (long) ((float) (1000 * 1000) / 23);
                }
            } else if (!noDecoders) {
                if (encoder.isStalled()) {
                    if (audioBaseUs < audioTimeUs) {
                        resetDecoders();
                    }
                }
            }
        }

        // signal video ending
        ended = true;

        // drain video encoder
        if (isEncoding) {
            while (encoder.drainVideoEncoder()) ;
        }

        // signal video finished
        Log.d(logTag, "Video decode/encode finished");

        // wait for audio to finish
        while (!videoDone) {
            // The wait has no timeout; renderSound sets videoDone only after decodeSound has set
            // soundDone.
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // notify complete
        notifyProgress(-2);

        // cleanup
        synchronized (stateLock) {
            running = false;
        }
        cleanUp();
    }

    /**
     * Sequential playback, in which only firstVideoIndex advances. If the clip's decoder reports
     * decodeFailed, the base grows by the clip's length and the next active clip takes over with
     * the old clip's leftover PCM; with no later clip, the loop ends. A frame counts when its info
     * is newer than presentationUs, and videoBaseUs then becomes the base plus its local time.
     * Encoding renders the frame at that time; preview only resets flags, reports progress and
     * sleeps 10 ms. The end sequence matches runPreviewLoop.
     */
    protected void runFrameLoop() {
        // With no clip, cleanUp runs at once and running is never set.
        if (firstVideoIndex == -1) {
            cleanUp();
            return;
        }

        // prepare loop variables
        boolean[] trackSeen = new boolean[trackCount];
        audioBaseUs = 0;
        presentationUs = 0;
        resetDecoders();

        // start playing when encoding
        if (isEncoding) {
            playing = true;
        }
        running = true;

        // encoder specific
        long lastCheckTime = -1;

        // loop is already ended?
        boolean addTime;
        while (!allDecodersFinished() && !stopRequested) {     // do not decode data if loop is completed
            if (!playing) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }

            // feed encoder and decoders
            addTime = false;
            if (firstVideoIndex != -1) {
                // A clip whose decoder has ended is replaced by the next active one before any
                // frame is read this pass.
                if (videoDecoders[firstVideoIndex].decodeFailed) {
                    // Example: a clip with endTimeUs 4000 adds 4,000,000 to the base.
                    audioBaseUs += (soundDecoders[firstVideoIndex].endTimeUs * 1000L);
                    synchronized (stateLock) {
                        int oldIndex;
                        synchronized (decodeLock) {
                            oldIndex = firstVideoIndex;
                            // The clock restarts for the new clip unless a seek is pending on a
                            // later one. Leaving the clip that held the seek ends it.
                            if (pendingSeekIndex == -1 || pendingSeekIndex == oldIndex) {
                                pendingSeekIndex = -1;
                                elapsedUs = -1;
                            }
                        }
                        int newIndex;
                        for (newIndex = firstVideoIndex + 1;
                             newIndex < trackCount;
                             newIndex++) {
                            if (trackActive[newIndex]) {
                                break;
                            }
                        }
                        if (newIndex == trackCount) {
                            // No active clip remains after the current one, so this leaves the
                            // main loop and the end sequence runs.
                            break;
                        }
                        synchronized (decodeLock) {
                            if (oldIndex != -1) {

                                // flush the old sound decoder and carry its remaining bytes over to the next one
                                soundDecoders[oldIndex].flushTempBuffer();
                                for (int j = 0; j < soundDecoders[oldIndex].bufferedBytes / 2; j++) {
                                    soundDecoders[newIndex].pcmBuffer[j] = soundDecoders[oldIndex].pcmBuffer[j];
                                }
                                soundDecoders[newIndex].bufferedBytes = soundDecoders[oldIndex].bufferedBytes;
                            }

                            // restore the elapsed time of a pending seek
                            if (newIndex == seekMovieIndex) {
                                elapsedUs = seekLocalMs;
                            }
                            Log.d(logTag, "Setting elapsed time to " + elapsedUs);
                            // change clips
                            firstVideoIndex = newIndex;
                        }

                        // reset video flags
                        videoEof[firstVideoIndex] = false;
                        // As in the sequential encode loop, -1 admits the new clip's first frame,
                        // and the extra 1 keeps its base past the previous clip.
                        presentationUs = -1;
                        audioBaseUs += 1;
                    }
                }
                if (!videoEof[firstVideoIndex]) {
                    addTime = true;
                    MediaCodec.BufferInfo tempBuffer;

                    // process input and output
                    if (isEncoding) {
                        tempBuffer = videoDecoders[firstVideoIndex].processInputAndOutput(-1);
                    } else {
                        synchronized (stateLock) {
                            tempBuffer = bufferInfos[firstVideoIndex];
                        }
                    }

                    // update variables
                    if (tempBuffer != null && presentationUs < tempBuffer.presentationTimeUs) {
                        videoEof[firstVideoIndex] = true;
                        currentBufferInfo = tempBuffer;
                        addTime = false;
                    } else {
                        try {
                            Thread.sleep(0);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // An ended decoder also clears addTime, so the pass reaches the steps below
                    // and the clip switch happens on the next pass.
                    if (videoDecoders[firstVideoIndex].decodeFailed) {
                        addTime = false;
                    }
                }
            }

            // end conditions
            if (noDecoders) {
                // With no clips, each pass sleeps 20 ms, and the loop ends once audio is done.
                if (videoDone) {
                    break;
                }
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (addTime) continue;

            // if necessary, discard info
            if (currentBufferInfo != null) {
                // An accepted frame older than presentationUs, as after a seek moves
                // presentationUs forward, is dropped: the flags reset and the pass repeats.
                if (currentBufferInfo.presentationTimeUs < presentationUs) {
                    resetDecoders();
                    continue;
                }

                // make sure we set adjusted
                videoBaseUs = audioBaseUs + currentBufferInfo.presentationTimeUs;
                // presentationUs catches up to the accepted frame, so the next frame must be
                // newer.
                presentationUs = currentBufferInfo.presentationTimeUs;
            }

            if (isEncoding) {
                // The encoding path uses the same 40,000 audio window and 100,000 end margin as
                // runEncodeLoopSync.
                if (videoDone || lastCheckTime - audioTimeUs < 40000) {

                    // wait for writing to finish
                    if (inputInfo.getDuration() > 0 && inputInfo.getDuration() * 1000 * 1000 - videoBaseUs < 100000) {
                        break;
                    }

                    // set progress
                    notifyProgress(videoBaseUs / 1000);

                    // set time checkpoint
                    lastCheckTime = videoBaseUs;


                    // make current
                    encoder.getInputSurface().makeCurrent();

                    // render frame
                    outputRenderer.drawFrame();

                    // encode image
                    long diff = videoBaseUs * 1000;
                    Log.d(logTag, "BuffPT: " + presentationUs + " Last: " + audioBaseUs);
                    encoder.getInputSurface().setPresentationTime(diff);
                    encoder.getInputSurface().swapBuffers();

                    // fill audio buffer for next loop iteration
                    synchronized (decodeLock) {
                        if (encoder.drainVideoEncoder()) {
                            resetDecoders();
                        }
                    }
                }
            } else {

                // reset for next pass and notify progress
                resetDecoders();
                // Preview reports the global frame time in milliseconds on each pass unless a seek
                // is pending.
                if (!seekPending) {
                    notifyProgress(videoBaseUs / 1000);
                }
            }

            // we need to sleep
            if (!isEncoding) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        // signal video finished
        ended = true;
        Log.d(logTag, "Video decode/encode finished");

        // wait for audio to finish
        while (!videoDone) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // notify complete
        notifyProgress(-2);

        // cleanup
        synchronized (stateLock) {
            running = false;
        }
        cleanUp();
    }

    /**
     * True only when at least one clip is active and every active video decoder has decodeFailed
     * set, the flag that stop() sets and that the sequential loops treat as clip end. With no
     * active clips it is false, so song-only loops end on videoDone instead.
     */
    private boolean allDecodersFinished() {
        int finishedCount = 0;
        int total = 0;
        for (int i = 0; i < trackCount; i++) {
            if (trackActive[i]) {
                if (videoDecoders[i].decodeFailed) {
                    finishedCount++;
                }
                total++;
            }
        }
        if (total != 0 && finishedCount == total) {
            return (true);
        } else {
            return (false);
        }
    }

    /**
     * Clip sounds that have not failed decide first: audio is done only when each of them has
     * ended output and holds no buffered bytes. If none is usable, audio is done once the video
     * has ended and the audio clock has reached presentationUs.
     */
    private boolean soundFinished() {
        int count = 0;
        for (int i = 0; i < trackCount; i++) {
            if (trackActive[i] && !soundDecoders[i].failed) {
                count++;
            }
        }
        if (count > 0) {
            for (int i = 0; i < trackCount; i++) {
                if (trackActive[i] && !soundDecoders[i].failed) {
                    if (!soundDecoders[i].outputEnded || soundDecoders[i].bufferedBytes > 0) {
                        return (false);
                    }
                }
            }
            return (true);
        }
        if (ended && audioTimeUs >= presentationUs) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Starts a new frame pass: every track's videoEof is cleared and each active video decoder's
     * surface flag is reset, so each clip must deliver a fresh frame before the next one is
     * composed.
     */
    private void resetDecoders() {
        for (int i = 0; i < trackCount; i++) {
            videoEof[i] = false;
            if (trackActive[i]) {
                videoDecoders[i].clearSurfaceFlag();
            }
        }
    }

    /**
     * Releases the encoder (when encoding), every active clip's decoders, the song decoder and the
     * AudioTrack, then drops references through releaseResources. finished is set last, so stop()
     * returns only after the release.
     */
    private void cleanUp() {

        Log.d(logTag, "Clean up encoders/decoders");

        // release encoder, decoders and audio track
        if (isEncoding) {
            encoder.release();
        }
        for (int i = 0; i < trackCount; i++) {
            if (trackActive[i]) {
                videoDecoders[i].release();
                soundDecoders[i].release();
            }
        }
        backgroundSoundDecoder.release();
        if (audioTrack != null) {
            audioTrack.release();
        }
        audioTrack = null;

        // release resources and objects
        releaseResources();

        // finished
        finished = true;
    }

    /**
     * Last seek time, or -1 once notifyProgress has cleared it.
     */
    public long getSeekTargetUs() {
        return seekTargetUs;
    }

    /**
     * Moves the decoders to timeUs without touching the clocks; it does nothing when not running
     * or once audio or video has finished. Parallel mode seeks every clip to timeUs and reopens
     * only clips whose endTimeUs lies beyond it, marking the rest finished. Clip sound positions
     * are left as they are there.
     */
    public void seekTo(long timeUs) {

        // not running?
        if (!running) {
            return;
        }

        // ignore seeks once playback is finishing
        if (videoDone || soundDone || ended) {
            return;
        }

        // seek to location
        seekTargetUs = timeUs;
        Log.d(logTag, "Seek preview to " + timeUs);
        synchronized (stateLock) {

            // we use different techniques to seek movie
            if (isPreview) {
                for (int i = 0; i < trackCount; i++) {
                    if (trackActive[i]) {

                        videoDecoders[i].seekTo(timeUs);
                        if (soundDecoders[i].endTimeUs > timeUs) {
                            videoDecoders[i].decodeFailed = false;
                            videoDecoders[i].inputEndReached = false;
                            soundDecoders[i].outputEnded = false;
                            soundDecoders[i].inputEnded = false;
                        } else {
                            videoDecoders[i].decodeFailed = true;
                            videoDecoders[i].inputEndReached = true;
                            soundDecoders[i].outputEnded = true;
                            soundDecoders[i].inputEnded = true;
                        }
                    }
                }
            } else {
                // Sequential mode walks the active clips with pos as the start of each. With
                // endTimeUs 4000 and 6000 and timeUs 5000, clip 0 spans 0 to 4000, so it is sought
                // to 5000 and pos becomes 4000. Clip 1 spans 4000 to 10000, so it is sought to
                // 1000 and becomes seekMovieIndex with seekLocalMs 1000. Clips after the match go
                // to 0.
                long pos = 0;
                int first = -1;
                boolean videoSeeked = false;
                for (int i = 0; i < trackCount; i++) {
                    if (trackActive[i]) {
                        if (first == -1) {
                            first = i;
                        }
                        if (!videoSeeked && pos <= timeUs && pos + soundDecoders[i].endTimeUs >= timeUs) {
                            Log.d(logTag, "Seek movie " + i + " to " + (timeUs - pos));
                            videoDecoders[i].seekTo(timeUs - pos);
                            seekLocalMs = (int) (timeUs - pos);
                            seekMovieIndex = i;
                            pendingSeekIndex = i;
                            videoSeeked = true;
                        } else {
                            if (!videoSeeked) {
                                Log.d(logTag, "Seek movie " + i + " to " + (timeUs - pos));
                                videoDecoders[i].seekTo(timeUs);
                                soundDecoders[i].seek(timeUs);
                                pos += soundDecoders[i].endTimeUs;
                            } else {

                                Log.d(logTag, "Seek movie " + i + " to " + (timeUs - pos));

                                videoDecoders[i].seekTo(0);
                            }
                        }
                    }
                }
                // Playback restarts from the first active clip; when the loop later switches to
                // seekMovieIndex, it restores elapsedUs from seekLocalMs.
                firstVideoIndex = first;
            }
        }
    }

    /**
     * Positions the decoders as seekTo does, but also seeks the clip sounds to the same positions
     * and the song to timeUs, then rebuilds the clocks from timeUs. It does nothing when not
     * running or once audio or video has finished.
     */
    public void seekPreviewTo(long timeUs) {

        // not running?
        if (!running) {
            return;
        }

        // ignore seeks once playback is finishing
        if (videoDone || soundDone || ended) {
            return;
        }

        // seek to location
        seekTargetUs = timeUs;
        Log.d(logTag, "Seek preview to " + timeUs);
        synchronized (stateLock) {

            // we use different techniques to seek movie
            if (isPreview) {
                for (int i = 0; i < trackCount; i++) {
                    if (trackActive[i]) {

                        videoDecoders[i].seekTo(timeUs);
                        soundDecoders[i].seek(timeUs);

                        if (soundDecoders[i].endTimeUs > timeUs) {
                            videoDecoders[i].decodeFailed = false;
                            videoDecoders[i].inputEndReached = false;
                            soundDecoders[i].outputEnded = false;
                            soundDecoders[i].inputEnded = false;
                        } else {
                            videoDecoders[i].decodeFailed = true;
                            videoDecoders[i].inputEndReached = true;
                            soundDecoders[i].outputEnded = true;
                            soundDecoders[i].inputEnded = true;
                        }
                    }
                }
            } else {
                long pos = 0;
                int first = -1;
                boolean videoSeeked = false;
                for (int i = 0; i < trackCount; i++) {
                    if (trackActive[i]) {
                        if (first == -1) {
                            first = i;
                        }
                        if (!videoSeeked && pos <= timeUs && pos + soundDecoders[i].endTimeUs >= timeUs) {
                            Log.d(logTag, "Seek movie " + i + " to " + (timeUs - pos));
                            videoDecoders[i].seekTo(timeUs - pos);
                            soundDecoders[i].seek(timeUs - pos);
                            seekLocalMs = (int) (timeUs - pos);
                            seekMovieIndex = i;
                            pendingSeekIndex = i;
                            videoSeeked = true;
                        } else {
                            if (!videoSeeked) {
                                Log.d(logTag, "Seek movie " + i + " to " + (timeUs - pos));
                                videoDecoders[i].seekTo(timeUs);
                                soundDecoders[i].seek(timeUs);
                                pos += soundDecoders[i].endTimeUs;
                            } else {

                                Log.d(logTag, "Seek movie " + i + " to " + (timeUs - pos));

                                videoDecoders[i].seekTo(0);
                                soundDecoders[i].seek(0);
                            }
                        }
                    }
                }
                firstVideoIndex = first;
            }

            // reset background sound decoder
            backgroundSoundDecoder.seek(timeUs);

            // Java monitors are reentrant, so taking stateLock again here does not block.
            synchronized (stateLock) {
                if (!isPreview) {
                    // Sequential: the clock restarts at timeUs and videoBaseUs becomes timeUs
                    // times 1000. The base goes to 0, and presentationUs becomes the clip-local
                    // position times 1000.
                    elapsedUs = timeUs;
                    videoBaseUs = elapsedUs * 1000;
                    audioBaseUs = 0;
                    presentationUs = seekLocalMs * 1000;

                    Log.d(logTag, "PreviewSet " + elapsedUs + " " + videoBaseUs + " " + audioBaseUs + " " + presentationUs);

                    resetDecoders();

                } else {
                    // Parallel: all four time values move to timeUs, the base values scaled by
                    // 1000.
                    elapsedUs = timeUs;
                    videoBaseUs = elapsedUs * 1000;
                    audioBaseUs = elapsedUs * 1000;
                    presentationUs = elapsedUs * 1000;
                    resetDecoders();
                }
            }

            // The audio clock starts 10 before the target, scaled by 1000: timeUs 5000 gives
            // 4,990,000.
            audioTimeUs = ((timeUs - 10) * 1000);

        }
    }

    /**
     * Reports stopRequested, which stop() sets and renderFrames sets once its loop returns.
     */
    public boolean isFinished() {
        return stopRequested;
    }

    /**
     * Filters progress reports while a seek is outstanding. Times before seekTargetUs are dropped,
     * and the first report at or after it clears the target unless the seek is still pending; -2
     * bypasses the filter. With a target of 5000, a report of 4800 is dropped and 5010 is passed
     * on. The listener is called only when no seek is pending.
     */
    private void notifyProgress(long timeUs) {

        // check for seek
        if (seekTargetUs != -1 && timeUs != -2) {
            if (timeUs < seekTargetUs) {
                return;
            }
            if (!seekPending) {
                seekTargetUs = -1;
            }
        }
        if (listener != null && !seekPending) {
            listener.onProgress(timeUs);
        }
    }

    /**
     * startPreview calls this right after starting the threads; it reports through
     * onRenderComplete.
     */
    private void notifyStarted() {
        if (listener != null) {
            listener.onRenderComplete();
        }
    }

    /**
     * Both notify methods check the listener for null before calling it.
     */
    public void setListener(IVideoRendererListener l) {
        listener = l;
    }

    /**
     * Sound output thread. It waits for running, then in preview streams mixed chunks to a 48 kHz
     * stereo 16-bit AudioTrack until decoding ends or a stop is requested. Afterwards it waits for
     * soundDone and sets videoDone, which releases the render loops' final wait.
     */
    @Override
    protected void renderSound() {

        // wait for running
        while (!running) {
            // Polls until a render loop sets running; the AudioTrack is built only after that.
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // is this encoding?
        if (!isEncoding) {
            // Stream-mode track at 48 kHz stereo 16-bit with bufferSize bytes, the size of one mix
            // chunk. It starts at once, and in stream mode write blocks until the track has room.
            audioTrack = new AudioTrack(
                    AudioManager.STREAM_MUSIC,
                    48000,
                    AudioFormat.CHANNEL_CONFIGURATION_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    bufferSize,
                    AudioTrack.MODE_STREAM
            );
            audioTrack.play();

            // play sound until the first video decoder finishes or the video stops playing
            boolean wroteSound;
            // Runs until decodeSound has finished or a stop arrives, sleeping while paused.
            while (!soundDone && !stopRequested) {
                if (!playing) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }
                // Song-only playback ends when the song does.
                if (noDecoders && backgroundSoundDecoder.outputEnded) {
                    break;
                }

                // exit condition
                if (isEncoding) {

                    // check for time
                    if (inputInfo.getDuration() > 0 && inputInfo.getDuration() * 1000 * 1000 - audioTimeUs < 100000) {
                        break;
                    }
                }

                // write input buffer
                wroteSound = false;
                if (isEncoding) {
                    if (hasEnoughData(isPreview)) {
                        if ((audioTimeUs <= audioBaseUs || audioTimeUs <= videoBaseUs) && encoder.muxerStarted) {
                            mixAudio(isPreview);

                            // fill buffer
                            synchronized (decodeLock) {
                                while (!encoder.writeAudio(pcmBytes, audioTimeUs) && !ended) {
                                }
                            }
                            wroteSound = true;
                            mixReady = true;  // re-allow audio mixing
                            audioTimeUs += chunkDurationUs;
                        }
                    }
                } else {

                    // write if sound has been read at least once
                    if (audioBaseUs > 0 || videoBaseUs > 0) {
                        // Writing starts only after the render loop has moved a time base above 0,
                        // so audio does not run ahead of the first frame. Then every available
                        // chunk is mixed and written in a row, stopping within 100,000 of the
                        // input duration.
                        while (hasEnoughData(isPreview)) {

                            // break condition
                            if (inputInfo.getDuration() > 0 && inputInfo.getDuration() * 1000 * 1000 - audioTimeUs < 100000) {
                                break;
                            }

                            mixAudio(isPreview);

                            audioTrack.write(mixBuffer, 0, bufferSize / 2);
                            mixReady = true;
                            // The advance per chunk scales 21333 per 4096 bytes, computed in int:
                            // a 7680-byte chunk gives 7680*21333/4096 = 39999.
                            audioTimeUs += (long) (bufferSize * 21333 / 4096);
                            wroteSound = true;
                        }
                    }
                }
                // When nothing was written, the thread sleeps before checking again.
                if (!wroteSound) {

                    // we don't have enough bytes in the sound buffer yet
                    try {
                        if (!isEncoding) {
                            Thread.sleep(10);
                        } else {
                            Thread.sleep(30);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            if (isEncoding) {

                // empty the buffer
                while (hasEnoughData(isPreview)
                        && (audioTimeUs <= audioBaseUs || audioTimeUs <= videoBaseUs || !ended)
                        && (inputInfo.getDuration() <= 0 || inputInfo.getDuration() * 1000 * 1000 - audioTimeUs >= 100000)) {

                    mixAudio(isPreview);
                    synchronized (decodeLock) {
                        while (!encoder.writeAudio(pcmBytes, audioTimeUs)) {
                        }
                    }

                    mixReady = true;
                    audioTimeUs += chunkDurationUs;
                }

                // final time
                synchronized (decodeLock) {
                    encoder.writeAudio(null, audioTimeUs);
                }
            }

            // cleanup background decoder
            if (!backgroundSoundDecoder.failed && !shouldSkipAudio()) {
                // Once output ends, the song is stopped and released under decodeLock unless it
                // failed.
                synchronized (decodeLock) {
                    backgroundSoundDecoder.stop();
                    backgroundSoundDecoder.release();
                }
            }

            // wait for audio to finish
            while (!soundDone) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // drain audio encoder
            if (isEncoding) {
                while (encoder.writeAudio(null, 0)) ;
            }

            // encoder specific
            if (encoder != null) {
                encoder.setVideoEndRequested(true);
            }

            // cleanup background decoder
            synchronized (decodeLock) {
                if (!backgroundSoundDecoder.failed && !shouldSkipAudio()) {
                    backgroundSoundDecoder.stop();
                    backgroundSoundDecoder.release();
                }
            }


            // debug
            Log.d(logTag, "Finished sound encoding");

            // cleanup
            if (!isEncoding && audioTrack != null) {
                // Whatever is still queued in the track is discarded.
                audioTrack.pause();
                audioTrack.flush();
            }

            // sound is finished; set last, as the render loop then releases the track and song
            videoDone = true;
        }
    }

    /**
     * Sound decoding thread that fills, while playing, the PCM buffers hasEnoughData and mixAudio
     * consume. Parallel mode fills every active clip whose output has not ended, sequential mode
     * only the current clip, and the song is filled on every pass. The loop ends when decoding is
     * complete, when nothing was read after the video ended, or on stop. soundDone is then set for
     * renderSound.
     */
    @Override
    protected void decodeSound() {

        // wait for running
        while (!running) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // decode sound until the videos and the sound are finished
        boolean readSound;
        boolean decodeComplete = false;
        while (!decodeComplete && !stopRequested) {
            if (!playing) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }

            // fill the buffer
            readSound = false;
            if (isPreview) {
                for (int i = 0; i < trackCount; i++) {
                    if (trackActive[i]) {
                        // fillBufferBlocking(0) returning true counts as a read, which keeps the
                        // loop from sleeping.
                        if (!soundDecoders[i].outputEnded && soundDecoders[i].fillBufferBlocking(0)) {
                            readSound = true;
                        }
                    }
                }
            } else {
                if (trackActive[firstVideoIndex]) {
                    if (soundDecoders[firstVideoIndex].fillBufferBlocking(0)) {
                        readSound = true;
                    }
                }
            }
            if (backgroundSoundDecoder.fillBufferBlocking(0)) {
                readSound = true;
            }

            // make sure the video is finished decoding
            // and the sound per video is finished decoding
            decodeComplete = true;
            // Clips whose video decoder has ended are ignored, so their sound need not end. The
            // song holds back completion only when there are no clips or shouldSkipAudio is true.
            for (int i = 0; i < trackCount; i++) {
                if (trackActive[i] && !videoDecoders[i].decodeFailed) {

                    // check if only sound
                    if (!soundDecoders[i].outputEnded) {
                        decodeComplete = false;
                    }
                }
            }

            // make sure the background sound decoder has finished
            decodeComplete = decodeComplete && ((!noDecoders && !shouldSkipAudio()) || backgroundSoundDecoder.failed || backgroundSoundDecoder.outputEnded);

            // sleep if we're not reading anything
            if (!readSound) {
                // After a pass that read nothing, the loop exits if the video has ended and
                // otherwise sleeps 30 ms.
                if (ended) {
                    break;
                }
                try {
                    Thread.sleep(30);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        // debug
        Log.d(logTag, "Finished sound decoding");

        // sound decoding is done
        soundDone = true;
    }

    /**
     * Drops the references this renderer holds: executors, context, input, OutputRenderer's
     * back-reference, and the thread fields. Nulling a Thread field only removes the reference; it
     * neither stops nor joins the thread. cleanUp calls this after releasing the decoders.
     */
    public void releaseResources() {

        // null threads, executors, and context
        renderExecutor = null;
        decodeSoundExecutor = null;
        renderSoundExecutor = null;
        context = null;
        inputInfo = null;

        // release renderer
        if (outputRenderer != null) {
            outputRenderer.videoRenderer = null;
            outputRenderer = null;
        }

        // destroy sound encode thread
        try {
            soundEncodeThread = null;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // destroy sound decode thread
        try {
            soundDecodeThread = null;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // destroy video thread
        try {
            videoThread = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false in this class. prepareDecoders, decodeSound and renderSound consult it for the
     * song's looping, its part in completion, and its release.
     */
    public boolean shouldSkipAudio() {
        return false;
    }
}
