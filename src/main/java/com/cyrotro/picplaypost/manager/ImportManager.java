/*
 * Turns media picked from the gallery into files the app can use; each public method returns an
 * RxJava Observable that does its work on the io scheduler once subscribed and emits one path or
 * Uri. Video import reads the video info first. On API 18+ it then trims with
 * TrimVideoRendererAsync. Older devices use a frame-extraction and ffmpeg pipeline, with a
 * parallel audio thread and a full-ffmpeg fallback. Progress goes out on caller-supplied
 * PublishSubjects. Processes started by the two ffmpeg runners are added to the shared processes
 * list, and the frame-extraction path passes its frame count to the fps step through the progress
 * field.
 */
package com.cyrotro.picplaypost.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.cyrotro.picplaypost.RenderScript.TrimVideo;
import com.cyrotro.picplaypost.bo.SongInfo;
import com.cyrotro.picplaypost.compat.KUtils;
import com.cyrotro.picplaypost.compat.UnsubscriptionListenerThread;
import com.cyrotro.picplaypost.gifhandler.GifInterface;
import com.cyrotro.picplaypost.gifhandler.videoEncodeMux.GifDataVideoEncodingAndMuxing;
import com.cyrotro.picplaypost.trim.ITrimListener;
import com.cyrotro.picplaypost.trimasync.TrimVideoRendererAsync;
import com.cyrotro.picplaypost.utils.BitmapUtils;
import com.cyrotro.picplaypost.utils.ImageFileUtils;
import com.cyrotro.picplaypost.utils.MediaScanner;
import com.cyrotro.picplaypost.utils.UIUtils;
import com.cyrotro.picplaypost.utils.UriUtils;
import com.cyrotro.picplaypost.utils.VideoUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;

import timber.log.Timber;

/**
 * This class manages media imported from gallery.
 */
public class ImportManager {

    /**
     * Holds every Process started by runFfmpegCheckAudio and runFfmpegProcess; the same list is
     * handed to UnsubscriptionListenerThread in the legacy trim.
     */
    private List<Process> processes = new ArrayList<>();
    /**
     * Last frame count reported by TrimVideo's listener; trimVideoWithProgress reads it after
     * trim() to derive the frame rate, so it is state shared across calls on one instance.
     */
    int progress = 0;

    public ImportManager() {
        Timber.tag("ImportManager");
    }

    /**
     * Imports and reads video info to display the trim screen.
     */
    public Observable<ImportVideoInfo> importVideo(final Context context, final Uri uri) {
        // Nothing runs until subscription; readVideoInfo then runs on the io scheduler, and its
        // result is emitted once or its exception goes to onError.
        return Observable.create(new Observable.OnSubscribe<ImportVideoInfo>() {
            @Override
            public void call(Subscriber<? super ImportVideoInfo> subscriber) {
                try {
                    ImportVideoInfo importVideoInfo = VideoUtils.readVideoInfo(context, uri);
                    // Every info produced here carries N/A as its best codec.
                    importVideoInfo.setBestCodec("N/A");
                    subscriber.onNext(importVideoInfo);
                    subscriber.onCompleted();
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Imports and trims imported video with the requested progress.
     */
    public Observable<String> importAndTrimVideo(final Context context, final ImportVideoInfo info, final boolean resizeFrames, final PublishSubject<Integer> progressSubject) {
        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                //trim the video in the background.
                File file = ImageFileUtils.newMediaFile(context);
                // The output path is chosen before the API check, so both branches write to the
                // same new media file.
                String output = file.getAbsolutePath();

                // API 18 and up trim with TrimVideoRendererAsync; below that the source file is
                // copied to the output untrimmed.
                if (Build.VERSION.SDK_INT >= 18) {
                    try {
                        Timber.i("Starting importAndTrimVideo");

                        //calculate trim duration.
                        final int duration = (int) (info.getTrimEndMs() - info.getTrimStartMs());
                        TrimVideoRendererAsync trimVideoRendererAsync = new TrimVideoRendererAsync(context, info, output);

                        // resizeFrames is passed straight to setFrameBasedProgress and not used
                        // otherwise in this method.
                        trimVideoRendererAsync.setFrameBasedProgress(resizeFrames);
                        trimVideoRendererAsync.setListener(new ITrimListener() {
                            @Override
                            public void onProgress(int ptsUs) {
                                // Guards against dividing by a zero trim length; progress is ptsUs
                                // over duration times 100, e.g. ptsUs 5000 with duration 10000
                                // gives round(0.5 * 100) = 50.
                                if (duration > 0) {
                                    int progress = Math.round(((ptsUs / (float) duration)) * 100);
                                    progressSubject.onNext(progress);
                                }
                            }

                            @Override
                            public void onComplete() {
                            }
                        });
                        // The loop below polls isCancelled() every 50 ms and leaves only once it
                        // is true, or after an unsubscribe has been handled.
                        trimVideoRendererAsync.start();

                        //wait till it is trimmed
                        while (!trimVideoRendererAsync.isCancelled()) {
                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException e) {
                                // do nothing
                            }

                            //cancel if subscriber is unsubscribed.
                            if (subscriber.isUnsubscribed()) {
                                // After cancel(), the inner loop waits in 20 ms steps until the
                                // renderer reports cancelled, and only then leaves the outer loop.
                                Timber.d("Video trim cancelled. Waiting for cleanup");
                                trimVideoRendererAsync.cancel();

                                while (!trimVideoRendererAsync.isCancelled()) {
                                    try {
                                        Thread.sleep(20);
                                    } catch (InterruptedException e) {
                                        // do nothing
                                    }
                                }
                                break;
                            }
                        }
                        Timber.i("Video trim completed waiting for file to settles");

                        //wait till the file transfers to disk before publishing file path for other components.
                        if (!subscriber.isUnsubscribed()) {
                            try {
                                Thread.sleep(600);
                            } catch (InterruptedException e) {
                                //do nothing
                            }
                        }
                        // Emits the trim end time in milliseconds as the last progress value,
                        // followed by a 200 ms pause before the path is emitted.
                        progressSubject.onNext((int) info.getTrimEndMs());

                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            // do nothing
                        }

                        subscriber.onNext(output);
                        subscriber.onCompleted();
                    } catch (Exception e) {
                        subscriber.onError(e);
                    }

                    //complete progress subject regardless.
                    progressSubject.onCompleted();
                } else {
                    // Resolves the source to a file path and copies it whole, so no trim is
                    // applied and progress jumps straight to 100.
                    try {
                        String newPath = UriUtils.getFilePathFromUri(context, info.getVideoUri());
                        KUtils.copyFile(new File(newPath), new File(output));
                        progressSubject.onNext(100);
                        subscriber.onNext(output);
                        subscriber.onCompleted();
                        progressSubject.onCompleted();
                    } catch (IOException e) {
                        // This branch completes progressSubject only on success, whereas the API
                        // 18+ branch completes it after success or error.
                        subscriber.onError(e);
                    } catch (Exception e) {
                        subscriber.onError(e);
                    }
                }
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Method that helps handle exif orientation for images.
     */
    public Observable<String> correctImageOrientation(final Context context, final Uri uri) {
        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                try {
                    //save to disk.
                    String path = ImageFileUtils.saveUri(context, uri);
                    // A rotation of 0 leaves the saved copy as it is and only its path is emitted.
                    int rotation = ImageFileUtils.getRotationDegrees(path);
                    if (rotation != 0) {
                        // The copy is decoded in full, rotated, deleted and rewritten at the same
                        // path as JPEG at quality 100, so the emitted path names the rotated image
                        // whatever format the source had.
                        Bitmap unoriented = BitmapFactory.decodeFile(path);
                        Bitmap oriented = BitmapUtils.rotateBitmap(unoriented, rotation);

                        //delete original file.
                        new File(path).delete();

                        oriented.compress(Bitmap.CompressFormat.JPEG, 100, new FileOutputStream(path));
                    }
                    subscriber.onNext(path);
                    subscriber.onCompleted();
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        }).subscribeOn(Schedulers.io());
    }


    /**
     * Method that encodes video from gif.
     */
    public Observable<Uri> convertGifToVideo(final Context context, final File file, final Uri uri, final PublishSubject<Integer> progress) {
        return Observable.create(new Observable.OnSubscribe<Uri>() {
            @Override
            public void call(Subscriber<? super Uri> subscriber) {
                try {
                    // The gif is loaded from its resolved file path, then the encoder is built
                    // over the same GifInterface, writing to file and reporting on progress.
                    GifInterface gifInterface = new GifInterface(context);

                    String path = UriUtils.getFilePathFromUri(context, uri);
                    gifInterface.load(path);

                    GifDataVideoEncodingAndMuxing gifVideoEncodingAndMuxing = new GifDataVideoEncodingAndMuxing(context, gifInterface, file, progress);
                    // Rewinds to the first frame before the frames are handed to prepare().
                    gifInterface.seekToFrame(0);
                    int frameDivisor = gifInterface.getFrameDivisor();

                    //fall back to 100 when the gif reports a frame divisor of 0
                    if (frameDivisor != 0) {
                        gifVideoEncodingAndMuxing.prepare(gifInterface.getFrames(), frameDivisor);
                        gifVideoEncodingAndMuxing.setFrameDivisor(frameDivisor);
                    } else {
                        gifVideoEncodingAndMuxing.prepare(gifInterface.getFrames(), 100);
                        gifVideoEncodingAndMuxing.setFrameDivisor(100);
                    }

                    // encode() runs on this io thread; the output file's Uri is emitted only after
                    // it returns.
                    gifVideoEncodingAndMuxing.encode();
                    subscriber.onNext(Uri.fromFile(file));
                    subscriber.onCompleted();
                } catch (Exception e) {
                    subscriber.onError(e);
                }
                // Runs after both success and error, so progress reaches 100 and completes even
                // when onError was sent.
                progress.onNext(100);
                progress.onCompleted();
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Method that imports and potentially converts audio.
     */
    public Observable<String> importAudio(final Context context, final SongInfo songInfo, final PublishSubject<Integer> progressSubject) {
        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                try {
                    // Progress steps are fixed: 20 before conversion, 90 after it, 100 after the
                    // media scan.
                    progressSubject.onNext(20);

                    /**
                     * One way to resolve Audio files is to check if there is a Mono track and to convert to Stereo or Channels = 2
                     * Otherwise save URI to disk and pass along.
                     */
                    String path;
                    // Because of the API check, below 18 every song goes through the ffmpeg
                    // branch, mono or not.
                    if (!KUtils.hasMonoTrack(songInfo.getUri(), context) && Build.VERSION.SDK_INT >= 18) {
                        path = ImageFileUtils.saveUri(context, songInfo.getUri());
                    } else {
                        File file = ImageFileUtils.newMediaFile(context);
                        path = file.getAbsolutePath();

                        // ffmpeg writes to the fixed name converted.m4a in audiosDir; that file is
                        // then copied to the new media file and deleted.
                        String convertAudioFile = KUtils.audiosDir + "converted" + ".m4a";

                        long start = System.currentTimeMillis();
                        ArrayList<String> cmd = new ArrayList<>();
                        cmd.add(context.getFilesDir().getPath() + "/ffmpeg");
                        cmd.add("-y");
                        // -ss before -i seeks the input to the song's start, and -t limits the
                        // length to end minus start, e.g. start 30 and end 45 give 15 in the same
                        // unit, formatted by formatDuration.
                        cmd.add("-ss");
                        cmd.add(KUtils.formatDuration(songInfo.getStartTime()));
                        cmd.add("-i");
                        cmd.add(KUtils.resolveSongPath(songInfo.getUri(), context, songInfo));
                        cmd.add("-t");
                        cmd.add(KUtils.formatDuration(songInfo.getEndTime() - songInfo.getStartTime()));
                        cmd.add("-ac");
                        cmd.add("2");
                        cmd.add("-strict");
                        cmd.add("experimental");
                        cmd.add(convertAudioFile);
                        KUtils.runCommandCheckStream(cmd.toArray(new String[cmd.size()]));
                        KUtils.copyFile(new File(convertAudioFile), file);
                        new File(convertAudioFile).delete();

                        Timber.i("Mono to Stereo in ms: " + (System.currentTimeMillis() - start));
                    }

                    progressSubject.onNext(90);
                    // The chosen path is stored on songInfo first; if artwork exists, its saved
                    // JPEG path goes into the genre field.
                    songInfo.setPath(path);

                    if (songInfo.getArtwork() != null) {
                        String pathToImage = ImageFileUtils.saveJpegBytes(context, songInfo.getArtwork());
                        songInfo.setGenre(pathToImage);
                    }

                    MediaScanner mediaScanner = new MediaScanner(context);
                    // The new file is passed to the media scanner before its path is emitted.
                    mediaScanner.startScan(path);
                    progressSubject.onNext(100);
                    subscriber.onNext(path);
                    subscriber.onCompleted();
                } catch (Exception e) {
                    subscriber.onError(e);
                }
                // Completed after success or error alike.
                progressSubject.onCompleted();
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * This is a backwards compatability method for API 16-17.
     * ffmpeg is used in this implementation.
     */
    public Observable<String> importAndTrimVideoLegacy(final Context context, final ImportVideoInfo info, final boolean convertToMov, final PublishSubject<Integer> progressSubject) {
        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                try {
                    //create a listener that gets unsubscribed and interrupted from the thread.
                    UnsubscriptionListenerThread listenerThread = new UnsubscriptionListenerThread(subscriber, processes);
                    // Started before any work and given the subscriber and the shared processes
                    // list; it is interrupted only on the success path, after onNext.
                    listenerThread.start();

                    Timber.i("Starting importAndTrimVideo API 16 or 17");
                    File file = ImageFileUtils.newMediaFile(context);
                    String output = file.getAbsolutePath();
                    // tempName is the last path segment of the output, e.g. abc.ppp; the audio
                    // thread writes abc.aac into audiosDir and the mux step reads that same name,
                    // so the two replace() calls must stay in step.
                    String tempName = output.split("/")[output.split("/").length - 1];

                    //start sound processing in background.
                    Thread soundThread = new SoundExtractionThread(tempName.replace(".ppp", ""), context, info, progressSubject);
                    // Audio extraction runs alongside frame trimming and is joined on both paths
                    // below.
                    soundThread.start();

                    String videoStorage = Environment.getExternalStorageDirectory().getPath() + "/";
                    // Both trim paths write to this fixed file under external storage, which is
                    // later copied to the new media file and deleted.
                    final String getframesUri = videoStorage + "testVid.mp4";

                    try {
                        //See if this device is on blacklist or the video is too small for frame extraction
                        if (UIUtils.isGalaxyNote2Variant() || info.getHeight() < 640 || info.getWidth() < 640) {
                            throw new Exception();
                        }
                        trimVideoWithProgress(context, info, getframesUri, progressSubject);
                        Timber.i("ALEX: FRAMES extracted");

                        //join sound thread
                        soundThread.join();
                        Timber.i("ALEX: JOINING FRAMES n SOUND");

                        //merge extracted sound and frames
                        muxVideoWithSound(context, getframesUri, tempName.replace(".ppp", ".aac"));
                        progressSubject.onNext(95);
                    } catch (Exception error) {
                        // Fallback progress is coarse: 25 before the ffmpeg trim and 80 after the
                        // join.
                        progressSubject.onNext(25);
                        trimVideoWithFfmpeg(context, info, getframesUri);

                        //wait for sound thread to complete since this could be already finished or near completion.
                        soundThread.join();
                        progressSubject.onNext(80);
                    }

                    KUtils.copyFile(new File(getframesUri), file);
                    new File(getframesUri).delete();
                    progressSubject.onNext(100);
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        // do nothing
                    }

                    //if ffmpeg completes after being unsubscribed then file is not this result.
                    if (subscriber.isUnsubscribed()) {
                        // The early return also skips progressSubject.onCompleted() below and
                        // leaves listenerThread uninterrupted.
                        return;
                    }

                    subscriber.onNext(output);
                    listenerThread.interrupt();
                    subscriber.onCompleted();
                } catch (Exception e) {
                    subscriber.onError(e);
                }
                progressSubject.onCompleted();
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Mux sound to stripped frames
     */
    private void muxVideoWithSound(Context context, String videoPath, String aacFilename) {
        long start = System.currentTimeMillis();
        // The frames file is copied to temp.mp4 in appDataDir so ffmpeg reads it as input while
        // writing the muxed result back over videoPath.
        String temp = KUtils.appDataDir + "temp.mp4";
        File tempFile = new File(temp);

        try {
            KUtils.copyFile(new File(videoPath), new File(temp));
            ArrayList<String> cmd = new ArrayList<>();
            cmd.add(context.getFilesDir().getPath() + "/ffmpeg");
            cmd.add("-y");
            cmd.add("-i");
            cmd.add(KUtils.audiosDir + aacFilename);
            cmd.add("-i");
            cmd.add(temp);
            // Both streams are copied without re-encoding; the aac_adtstoasc bitstream filter
            // converts ADTS AAC for the MP4 container.
            cmd.add("-c:a");
            cmd.add("copy");
            cmd.add("-c:v");
            cmd.add("copy");
            cmd.add("-bsf:a");
            cmd.add("aac_adtstoasc");
            cmd.add("-strict");
            cmd.add("experimental");
            cmd.add(videoPath);

            // The boolean result is not used and exceptions are only printed, so the caller goes
            // on to copy videoPath whatever happened here.
            runFfmpegCheckAudio(cmd.toArray(new String[cmd.size()]));
            tempFile.delete();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Timber.i("Video+Sound in ms: " + (System.currentTimeMillis() - start));
    }

    /**
     * Method that trims video.
     */
    private void trimVideoWithProgress(Context context, ImportVideoInfo info, String output, PublishSubject<Integer> progressSubject) throws UriUtils.FailedToGetPathException {
        String input = UriUtils.getFilePathFromUri(context, info.getVideoUri());
        // TrimVideo writes to output with .h264 appended; ffmpeg later reads that file and writes
        // output itself.
        final String outPath = output + ".h264";

        // extract details from VideoInfo object
        final long trimStartTime = info.getTrimStartMs();
        final long trimEndTime = info.getTrimEndMs();
        final boolean isVideoRotated = info.getRotation() != 0;
        final int targetDurationFrameCount;

        //if its rotated, swap orientations
        final int trimWidth = isVideoRotated ? info.getTrimHeight() : info.getTrimWidth();
        final int trimHeight = isVideoRotated ? info.getTrimWidth() : info.getTrimHeight();

        Timber.i("trimStart = " + trimStartTime + " endTime=" + trimEndTime + " trimWidth=" + trimWidth + " trimHeight = " + trimHeight + " rotation = 0");
        long start = System.currentTimeMillis();

        //calculate the trim duration, total time extracted, and the target frame count.
        long duration = trimEndTime - trimStartTime;
        float durationInSeconds = duration / (float) 1000.0;
        // The target assumes 25 fps, e.g. a trim from 2000 to 6000 gives duration 4000, 4.0 s and
        // 100 frames.
        targetDurationFrameCount = (int) (durationInSeconds * 25f); //25 fps

        try {
            //first process video extracts frames
            TrimVideo trimVideo = new TrimVideo(context, input, outPath);

            //listener for progress
            trimVideo.setProgressListener(new TrimVideo.ProgressListener() {
                @Override
                public void onProgress(int frameCount) {
                    // A frameCount of -2 sends 90 directly; other counts scale to 0..90, e.g. 50
                    // of 100 frames gives 45, and counts past the target are capped at 90.
                    if (frameCount == -2) {
                        progressSubject.onNext(90);
                    } else {
                        int progress = (int) ((frameCount / (float) targetDurationFrameCount) * 90);
                        progress = progress < 90 ? progress : 90;
                        progressSubject.onNext(progress);
                        // Only counts other than -2 are stored, so the field holds the last real
                        // frame count for the fps step.
                        ImportManager.this.progress = frameCount;
                    }
                }
            });

            //trim the video
            TrimVideo.TrimParams params = new TrimVideo.TrimParams(trimWidth, trimHeight, trimStartTime, duration, 0);
            trimVideo.trim(params);

            //then ffmpeg merges the frames to a timelapse and timestamps it appropriately.
            float fps = progress / durationInSeconds;
            ArrayList<String> cmd = new ArrayList<>();
            cmd.add(context.getFilesDir().getPath() + "/ffmpeg");
            cmd.add("-y");
            cmd.add("-r");
            cmd.add(String.valueOf(fps));
            cmd.add("-i");
            cmd.add(outPath);
            cmd.add("-c:v");
            cmd.add("copy");
            cmd.add(output);
            cmd.add("-strict");
            cmd.add("experimental");
            Timber.i(cmd.toString());
            runFfmpegCheckAudio(cmd.toArray(new String[cmd.size()]));

            Timber.i("Video trimmed in ms: " + (System.currentTimeMillis() - start));

            //remove the intermediate .h264 file
            File tempFile = new File(outPath);
            tempFile.delete();
        } catch (IOException e) {
            // Every failure is rethrown unchecked, which sends the legacy caller to the ffmpeg
            // fallback.
            throw new RuntimeException("exceptionnnn throwowoow", e);
        } catch (Exception e) {
            throw new RuntimeException("exceptionnnn throwowoow", e);
        }
    }

    /**
     * Trims the video with ffmpeg.
     */
    private void trimVideoWithFfmpeg(Context context, ImportVideoInfo info, String output) throws UriUtils.FailedToGetPathException {
        Timber.i("FALLBACK - ffmpeg is now being used for trimming");
        long start = System.currentTimeMillis();
        ArrayList<String> cmd = new ArrayList<>();
        cmd.add(context.getFilesDir().getPath() + "/ffmpeg");
        cmd.add("-y");
        cmd.add("-ss");
        // The trim start comes before -i for input seeking, and -t further down limits the output
        // to end minus start.
        cmd.add(KUtils.formatDuration(info.getTrimStartMs()));
        cmd.add("-i");
        cmd.add(UriUtils.getFilePathFromUri(context, info.getVideoUri()));
        cmd.add("-c:a");
        cmd.add("aac");
        cmd.add("-c:v");
        cmd.add("libx264");
        cmd.add("-vf");
        // With rotation, the scale target swaps trimHeight and trimWidth and transpose=1, in the
        // same chain (a second -vf would replace the first), turns the frames. The rotate tag is
        // then set to 0 so the stored orientation is not applied again.
        if (info.getRotation() != 0) {
            cmd.add("scale='" + info.getTrimHeight() + "," + info.getTrimWidth() + "',transpose=1");
            cmd.add("-metadata:s:v:0");
            cmd.add("rotate=0");
        } else {
            cmd.add("scale='" + info.getTrimWidth() + "," + info.getTrimHeight() + "'");
        }
        cmd.add("-b:a");
        cmd.add("32k");
        cmd.add("-ac");
        cmd.add("2");
        cmd.add("-t");
        cmd.add(KUtils.formatDuration(info.getTrimEndMs() - info.getTrimStartMs()));
        // Baseline profile, level 3.1 and a fixed 25 fps are applied to every fallback output.
        cmd.add("-profile:v");
        cmd.add("baseline");
        cmd.add("-level");
        cmd.add("3.1");
        cmd.add("-r");
        cmd.add("25");
        cmd.add("-strict");
        cmd.add("experimental");
        cmd.add(output);
        // The exit code returned by runFfmpegProcess is not checked here.
        runFfmpegProcess(cmd);
        Timber.i("Video trimmed in ms: " + (System.currentTimeMillis() - start));
    }

    /**
     * Stderr is merged into stdout, which is read fully, then the exit is awaited. Returns true
     * when that output is empty or contains "Stream #0:1:", and false otherwise or on IOException
     * or interruption. The process is destroyed in every case but stays in processes.
     */
    private boolean runFfmpegCheckAudio(String[] cmd) {
        Process process = null;
        try {
            process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            processes.add(process);
            BufferedReader stdout = new BufferedReader(new InputStreamReader(process.getInputStream()));

            // Grab the results
            char[] buffer = new char[4096];
            StringBuffer outputBuffer = new StringBuffer();
            int read;
            // The stream is drained before waitFor(), so ffmpeg cannot stall on a full output pipe
            // while this thread waits.
            while ((read = stdout.read(buffer)) > 0) {
                outputBuffer.append(buffer, 0, read);
            }

            // Wait for the process to exit
            process.waitFor();

            stdout.close();
            String o = outputBuffer.toString();
            Timber.i(o);

            if (o.contentEquals("")) {
                return true;
            }

            return o.contains("Stream #0:1:");
        } catch (IOException e) {
            Timber.e("Failed to run FFMpeg Command", e);
        } catch (InterruptedException e) {
            //do nothing
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
        return false;
    }

    /**
     * Run ffmpeg commands.
     */
    private int runFfmpegProcess(List<String> cmd) {
        Process process = null;
        try {
            // Here stderr stays separate, so two FfmpegLogWriter threads drain stderr and stdout
            // concurrently while waitFor() blocks.
            process = new ProcessBuilder(cmd).start();
            processes.add(process);
            FfmpegLogWriter error = new FfmpegLogWriter(process.getErrorStream(), "ERROR");
            FfmpegLogWriter output = new FfmpegLogWriter(process.getInputStream(), "OUTPUT");
            error.start();
            output.start();
            // Returns ffmpeg's exit code; -1 comes back on IOException or interruption, after the
            // process is destroyed.
            return process.waitFor();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            //Ensure that the process has been destroyed, this way it's resources get freed up
            if (process != null) {
                process.destroy();
            }
        }
        return -1;
    }

    /**
     * Helper log writer for ffmpeg
     */
    private class FfmpegLogWriter extends Thread {
        /**
         * Reads the stream to its end, logging each line at info level; the thread ends when the
         * process closes the stream.
         */
        InputStream is;
        String label;

        FfmpegLogWriter(InputStream is, String label) {
            this.is = is;
            this.label = label;
        }

        @Override
        public void run() {
            try {
                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader br = new BufferedReader(isr);
                String line;
                while ((line = br.readLine()) != null) {
                    Timber.i(line);
                }
            } catch (IOException ioe) {
                Timber.e("error reading shell slog", ioe);
            }
        }
    }

    /**
     * A thread that handles sound extraction
     */
    private class SoundExtractionThread extends Thread {

        ImportVideoInfo info;
        Context context;
        PublishSubject<Integer> progress;
        String fileName;

        public SoundExtractionThread(String tempIconName, Context context, ImportVideoInfo info, PublishSubject<Integer> progress) {
            this.context = context;
            this.info = info;
            this.progress = progress;
            // The audio file name is the caller's name plus .aac, the same name muxVideoWithSound
            // later reads from audiosDir.
            fileName = tempIconName + ".aac";

            // audiosDir is created here on the constructing thread, before run() writes into it;
            // mkdir creates only the last directory level.
            File ff = new File(KUtils.audiosDir);
            if (!ff.exists()) {
                ff.mkdir();
            }
        }

        @Override
        public void run() {
            super.run();
            long start = System.currentTimeMillis();
            String[] commandForAudio = null;
            ArrayList<String> cmd = new ArrayList<>();
            cmd.add(context.getFilesDir().getPath() + "/ffmpeg");
            cmd.add("-y");
            cmd.add("-ss");
            cmd.add(KUtils.formatDuration(info.getTrimStartMs()));
            cmd.add("-i");
            // If the video path cannot be resolved, the thread ends without running ffmpeg, so no
            // .aac file is written and the caller's join returns normally.
            try {
                cmd.add(UriUtils.getFilePathFromUri(context, info.getVideoUri()));
            } catch (UriUtils.FailedToGetPathException e) {
                Timber.e(e, "could not resolve video path for sound extraction");
                return;
            }
            cmd.add("-c:a");
            cmd.add("aac");
            cmd.add("-b:a");
            cmd.add("32k");
            cmd.add("-ac");
            cmd.add("2");
            cmd.add("-t");
            cmd.add(KUtils.formatDuration(info.getTrimEndMs() - info.getTrimStartMs()));
            cmd.add("-strict");
            cmd.add("experimental");
            // Uses the same -ss and -t window as the video trim, encoded to 32k stereo AAC.
            cmd.add(KUtils.audiosDir + fileName);
            commandForAudio = cmd.toArray(new String[cmd.size()]);
            runFfmpegProcess(cmd);
            Timber.i("Sound Converted in ms: " + (System.currentTimeMillis() - start));
            Timber.i("ALEX: SOUND extracted");
        }
    }
}
