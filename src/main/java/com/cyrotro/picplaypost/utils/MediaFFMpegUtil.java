/*
 * Joins lists of photos, GIFs or videos, or converts one video, into a GIF or MP4 by writing
 * intermediate files into folders from OnlineContentCachingUtil and running the ffmpeg binary from
 * the app's files dir with argument arrays built here. exportImageFrames and createGifFromFrames
 * form a pair: the first saves rendered photos as IMG0.jpg, IMG1.jpg and so on in the slideshow
 * folder, and the second reads them back through the IMG%d.jpg pattern, so they must run in that
 * order. stitchVideos and stitchGifs put their inputs into numbered files, list them in a concat
 * file and join them in one more ffmpeg run. Each GIF result is handed to MediaScanner so the
 * gallery can index it.
 */
package com.cyrotro.picplaypost.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.widget.ImageView;

import com.cyrotro.picplaypost.PicPlayPostModule;
import com.cyrotro.picplaypost.manager.FFMpegManager;
import com.cyrotro.picplaypost.ui.StitchingMediaEditorActivity;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.subjects.PublishSubject;

/**
 * Each method returns a cold Observable that does its work on whichever thread subscribes and
 * emits at most one output path. The observer subject is completed on both success and failure, so
 * it acts only as an end signal. Each method clears or reuses a fixed cache folder, so two runs of
 * the same method at once would overwrite each other's files. exportVideoFrame alone runs at once.
 */
public class MediaFFMpegUtil {
    private final String TAG = MediaFFMpegUtil.class.getSimpleName();
    /**
     * Shared by the writer and the reader of the frame files: exportImageFrames names frames with
     * it and createGifFromFrames builds its %d input pattern from it, so both sides change
     * together.
     */
    public final String imagePrefix = "IMG";
    /**
     * Start of the GIF name in createGifFromFrames; a millisecond timestamp follows, so each run
     * writes a new name.
     */
    public final String gifFilePrefix = "ParsingPhotoStitchingByFFMPEG";
    /**
     * Base name of the stitchGifs result, and also the string passed to deleteFilesNotMatching
     * after the join.
     */
    public final String gifOutputName = "StitchGifsOutPut";
    /**
     * Prefix of the GIF name in createGifFromVideo, followed by a time stamp down to the second.
     */
    public final String appFolderName = "PicPlayPost";
    /**
     * Base name of the stitchVideos result, and also the string passed to deleteFilesNotMatching
     * after the join.
     */
    public final String videoOutputName = "StitchVideosOutPut";
    private OnlineContentCachingUtil cachingUtil;
    private Context context;


    /**
     * The caching util is rooted at the external storage path. The context is kept for the ffmpeg
     * path under getFilesDir and for MediaScanner.
     */
    public MediaFFMpegUtil(Context context) {
        this.context = context;
        cachingUtil = PicPlayPostModule.getInstance()
                .createOnlineContentCachingUtil(this.context,
                        Environment.getExternalStorageDirectory().getPath());
        // Every command runs the binary that FFMpegManager puts in the files dir.
        FFMpegManager.getInstance().loadFFMpeg(this.context);
    }

    /**
     * Each photo is drawn into the second view of frameDimension and its drawing cache is saved.
     * Every frame therefore comes out at that view's size and scaling, not at the photo's own
     * size. It emits the folder path, not a file path, and it sets bitmaps on a view, so it is
     * subscribed on the thread that owns that view.
     */
    public Observable<String> exportImageFrames(List<String> images, StitchingMediaEditorActivity.Dimension frameDimension, final PublishSubject<Integer> observer) {

        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
               emit(subscriber);
            }

            public void emit(Subscriber<? super String> subscriber) {
                try {
                    if (images == null || images.size() < 1) {

                        // TODO: Error handling
                        subscriber.onError(new Throwable("Empty list!!!!!"));
                    }

                    File frameFolder = new File(cachingUtil.getPhotoSlideshowDir());

                    if (frameFolder == null) {
                        // TODO: Error handling
                        subscriber.onError(new Throwable("Error"));
                    }
                    if (!frameFolder.exists()) frameFolder.mkdirs();

                    // Clearing matters because the %d pattern read later takes a contiguous run
                    // from IMG0. Leftover IMG3 to IMG5 from a six-photo run would otherwise be
                    // appended to a new three-photo run.
                    cachingUtil.clearDirectory(frameFolder);

                    // Counting from 0 matches the first index the image2 demuxer looks for when it
                    // reads IMG%d.jpg.
                    int imageCount = 0;

                    // The drawing cache is enabled only for the loop and disabled again after it.
                    ImageView frameView = frameDimension.getView2();
                    frameView.setDrawingCacheEnabled(true);

                    Iterator<String> iterator = images.iterator();
                    while (iterator.hasNext()) {
                        String framePath = iterator.next();

                        // BitmapFactory ignores EXIF orientation, so the bitmap is turned by the
                        // degrees read from the file before it is shown. A value of 0 leaves it as
                        // decoded.
                        int orientation = ImageFileUtils.getRotationDegrees(framePath);
                        Bitmap frame = BitmapFactory.decodeFile(framePath);
                        if (orientation != 0) {
                            frameView.setImageBitmap(BitmapUtils.rotateBitmap(frame, orientation));
                        } else {
                            frameView.setImageBitmap(frame);
                        }

                        // A copy of the cache is saved because the cache is rebuilt when the next
                        // image is set on the view.
                        Bitmap bitmap = Bitmap.createBitmap(frameView.getDrawingCache());

                        // create paths using frame count as identifier
                        String fileName = imagePrefix + String.valueOf(imageCount) + ".jpg";

                        // start saving frames
                        cachingUtil.saveBitmap(bitmap, frameFolder, fileName);
                        imageCount++;
                    }
                    frameView.setDrawingCacheEnabled(false);

                    // The observer is completed before the path is emitted, so its listeners see
                    // the end before subscribers get the result.
                    observer.onCompleted();
                    subscriber.onNext(frameFolder.getAbsolutePath());
                    subscriber.onCompleted();

                } catch (Exception e) {
                    subscriber.onError(e);
                    observer.onCompleted();
                }
            }
        });
    }

    /**
     * Only the photo count and userSpeed choose the input frame rate; the frames are read from the
     * folder filled by exportImageFrames. A missing output completes the stream with no item and
     * no error.
     */
    public Observable<String> createGifFromFrames(final  int userSpeed, final List<String> images, final PublishSubject<Integer> observer) {

        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                emit(subscriber);
            }

            public void emit(Subscriber<? super String> subscriber) {
                try {
                    File frameFolder = new File(cachingUtil.getPhotoSlideshowDir());

                    if (frameFolder == null) {
                        // TODO: Error handling
                        subscriber.onError(new Throwable("Error"));
                    }
                    if (!frameFolder.exists()) frameFolder.mkdirs();


                    // Only the list size is used here; the file names in the list are not read.
                    int numPhotos = images.size();
                    int speed = 1;

                    String frameRate = "1";

                    // userSpeed matters only as 6 versus anything else, and only above 15 photos.
                    // For example, 20 photos give 10 fps at speed 6 and 6 fps otherwise, 9 to 15
                    // photos give 3 fps either way, and 8 or fewer stay at 1 fps.
                    if (userSpeed == 6) {
                        if (numPhotos > 15) {
                            speed = 10;
                            frameRate = String.valueOf(speed);
                        } else if (numPhotos <= 15 && numPhotos > 8) {
                            speed = 3;
                            frameRate = String.valueOf(speed);
                        }
                    } else {

                        if (numPhotos > 15) {
                            speed = 6;
                            frameRate = String.valueOf(speed);
                        } else if (numPhotos <= 15 && numPhotos > 8) {
                            speed = 3;
                            frameRate = String.valueOf(speed);
                        }
                    }

                    String frameFolderPath = frameFolder.getAbsolutePath();
                    List<String> cmd = new ArrayList<>();
                    cmd.add(context.getFilesDir().getPath() + "/ffmpeg");
                    cmd.add("-f");
                    cmd.add("image2");
                    // Set before -i, this is the input rate, so each photo lasts 1/rate seconds:
                    // 20 photos at 10 fps make a 2-second GIF.
                    cmd.add("-r");
                    cmd.add(frameRate);
                    cmd.add("-i");
                    // The %d pattern reads IMG0.jpg, IMG1.jpg and onward until an index is
                    // missing.
                    cmd.add(frameFolderPath + "/" + imagePrefix + "%d" + ".jpg");
                    cmd.add(frameFolderPath + "/" + gifFilePrefix+ String.valueOf(System.currentTimeMillis()) + ".gif");

                    String[] actualCommand3 = cmd.toArray(new String[cmd.size()]);
                    FFMpegManager.getInstance().executeCommand(actualCommand3);

                    // The frames are removed after the run, so exportImageFrames must run again
                    // before another GIF can be made.
                    cachingUtil.deleteFilesMatching(".jpg", frameFolderPath);
                    // The GIF is found by extension, not by the timestamped name above. Only this
                    // run's GIF is expected here, because exportImageFrames cleared the folder
                    // before writing the frames.
                    File outPutFile = cachingUtil.findFileContaining(new File(frameFolderPath), ".gif");

                    // If no GIF was found, subscribers get onCompleted without onNext rather than
                    // onError.
                    if (outPutFile != null && outPutFile.exists()) {

                        new MediaScanner(context).startScan(outPutFile.getAbsolutePath());
                        subscriber.onNext(outPutFile.getAbsolutePath());
                        subscriber.onCompleted();
                        observer.onCompleted();

                    } else {
                        // TODO: Send error
                        subscriber.onCompleted();
                        observer.onCompleted();
                    }

                } catch (Exception e) {
                    subscriber.onError(e);
                    observer.onCompleted();
                }
            }
        });
    }

    /**
     * Writes the video's first frame as a .jpg into the stitched-video folder, where the stitching
     * editor lists one for each clip it is handed.
     */
    public void exportVideoFrame(String videoPath) {
        new File(cachingUtil.getVidStitchedDir()).mkdirs();
        // -frames:v 1 stops after the first video frame, and -y lets a repeat export of the same
        // clip overwrite its .jpg. The clip's full file name is kept, so clip.mp4 becomes
        // clip.mp4.jpg.
        FFMpegManager.getInstance().executeCommand(new String[]{context.getFilesDir().getPath() + "/ffmpeg", "-y", "-i", videoPath,
                "-frames:v", "1", cachingUtil.getVidStitchedDir() + "/" + new File(videoPath).getName() + ".jpg"});
    }

    /**
     * Clips are joined with the concat demuxer and stream copy, so nothing is re-encoded. The
     * clips need matching codecs and stream parameters for the result to play through.
     */
    public Observable<String> stitchVideos(List<String> videos, StitchingMediaEditorActivity.Dimension frameDimension, final PublishSubject<Integer> observer) {
        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                emit(subscriber);
            }

            public void emit(Subscriber<? super String> subscriber) {
                try {
                    File videoFolder = new File(cachingUtil.getVidStitchedDir());

                    if (videoFolder == null) {
                        subscriber.onError(new Throwable("Error"));
                    }

                    if (!videoFolder.exists()) {
                        videoFolder.mkdirs();
                    }

                    cachingUtil.clearDirectory(videoFolder);

                    int videoCount = 0;
                    Iterator<String> iterator = videos.iterator();
                    while (iterator.hasNext()) {
                        String videoPath = iterator.next();

                        // copy each input video into the folder under a numbered name
                        File inputFile = new File(videoPath);
                        // The copies get numbered names, vid-0.mp4, vid-1.mp4 and so on, so clips
                        // with the same file name in different folders don't collide.
                        String fileName = videoFolder.getAbsolutePath() + "/vid-" + String.valueOf(videoCount) + ".mp4";
                        File destinationFile = new File(fileName);
                        cachingUtil.copyFile(destinationFile, inputFile);
                        videoCount++;
                    }

                    // Paths come from a scan of the folder, not from the input list, so the concat
                    // order is the order that scan returns.
                    List<String> vidPaths = cachingUtil.listPathsContaining(videoFolder, ".mp4");
                    FileWriter fWriter = null;

                    File commandTXT = new File(videoFolder, "cmdList.txt");
                    fWriter = new FileWriter(commandTXT);
                    // The concat demuxer treats the first line as a comment, and each following
                    // "file" line names one input in play order.
                    fWriter.write("# list" + "\n");
                    for (String path : vidPaths) {
                        fWriter.write("file " + path + "\n");
                    }
                    fWriter.flush();
                    fWriter.close();

                    List<String> cmd = new ArrayList<>();
                    cmd.add(context.getFilesDir().getPath() + "/ffmpeg");
                    cmd.add("-f");
                    cmd.add("concat");
                    // The list names absolute paths, which the concat demuxer refuses unless safe is 0.
                    cmd.add("-safe");
                    cmd.add("0");
                    cmd.add("-i");
                    // The .txt found here is the cmdList.txt just written, since the folder was
                    // cleared first.
                    cmd.add(cachingUtil.findFileContaining(videoFolder, ".txt").getAbsolutePath());
                    cmd.add("-c");
                    // Stream copy keeps the encoded data as it is, which is why mismatched clips
                    // are not converted here.
                    cmd.add("copy");
                    cmd.add(videoFolder.getAbsolutePath() + "/" + videoOutputName + ".mp4");

                    String[] actualCommand = cmd.toArray(new String[cmd.size()]);
                    FFMpegManager.getInstance().executeCommand(actualCommand);
                    File toParse = new File(videoFolder.getAbsolutePath());
                    // After this cleanup, the joined file is expected to be the only .mp4 left,
                    // which is what the search by extension on the next line depends on.
                    cachingUtil.deleteFilesNotMatching(videoOutputName, toParse);
                    subscriber.onNext(cachingUtil.findFileContaining(toParse, ".mp4").getAbsolutePath());
                    observer.onCompleted();
                    subscriber.onCompleted();
                } catch (Exception e) {
                    subscriber.onError(e);
                    observer.onCompleted();
                }
            }
        });
    }


    /**
     * Each GIF is converted to an MPEG-TS segment, 0.ts, 1.ts and so on, so that the concat
     * demuxer can join them. The joined segments are then written out as one GIF.
     */
    public Observable<String> stitchGifs(List<String> gifs, StitchingMediaEditorActivity.Dimension frameDimension, final PublishSubject<Integer> observer) {

        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                emit(subscriber);
            }

            public void emit(Subscriber<? super String> subscriber) {
                try {
                    File gifFolder = new File(cachingUtil.getGifStitchedDir());

                    if (gifFolder == null) {

                        // TODO: Error handling
                        subscriber.onError(new Throwable("Error"));
                    }
                    if (!gifFolder.exists()) gifFolder.mkdirs();

                    cachingUtil.clearDirectory(gifFolder);


                    int gifCount = 0;

                    Iterator<String> iterator = gifs.iterator();
                    while (iterator.hasNext()) {
                        String gifPath = iterator.next();

                        List<String> cmd = new ArrayList<>();
                        cmd.add(context.getFilesDir().getPath() + "/ffmpeg");
                        cmd.add("-i");
                        cmd.add(gifPath);
                        cmd.add("-f");
                        cmd.add("mpegts");

                        frameDimension.getWidth();
                        frameDimension.getHeight();

                        cmd.add("-vf");
                        // -1 for both sides keeps each input's own width and height, so the
                        // segments are not resized to a common frame.
                        cmd.add("scale=" + String.valueOf(-1) + ":" + String.valueOf(-1));
                        // The segment name is just the running count, so the N-th input becomes
                        // N.ts.
                        cmd.add(gifFolder.getAbsolutePath() + "/" + String.valueOf(gifCount) + ".ts");

                        String[] actualCommand3 = cmd.toArray(new String[cmd.size()]);
                        FFMpegManager.getInstance().executeCommand(actualCommand3);
                        gifCount++;
                    }


                    List<String> tsPaths = cachingUtil.listPathsContaining(gifFolder, ".ts");
                    FileWriter fWriter = null;

                    File commandTXT = new File(gifFolder, "cmdList.txt");
                    fWriter = new FileWriter(commandTXT);
                    fWriter.write("# list" + "\n");
                    for (String path : tsPaths) {

                        fWriter.write("file " + path + "\n");

                    }
                    fWriter.flush();
                    fWriter.close();

                    List<String> cmd2 = new ArrayList<>();
                    cmd2.add(context.getFilesDir().getPath() + "/ffmpeg");
                    cmd2.add("-f");
                    cmd2.add("concat");
                    cmd2.add("-safe");
                    cmd2.add("0");
                    cmd2.add("-i");
                    cmd2.add(cachingUtil.findFileContaining(gifFolder, ".txt").getAbsolutePath());
                    // The joined output is re-encoded to GIF, with rgb24 requested as the pixel
                    // format.
                    cmd2.add("-pix_fmt");
                    cmd2.add("rgb24");
                    cmd2.add(gifFolder.getAbsolutePath() + "/" + gifOutputName + ".gif");

                    String[] actualCommand2 = cmd2.toArray(new String[cmd2.size()]);
                    FFMpegManager.getInstance().executeCommand(actualCommand2);

                    File toParse = new File(gifFolder.getAbsolutePath());
                    // As in stitchVideos, the result is found by extension after every other file
                    // is removed, so no earlier GIF should remain.
                    cachingUtil.deleteFilesNotMatching(gifOutputName, toParse);
                    File outPutGif = cachingUtil.findFileContaining(toParse, ".gif");
                    new MediaScanner(context).startScan(outPutGif.getAbsolutePath());

                    observer.onCompleted();
                    subscriber.onNext(outPutGif.getAbsolutePath());
                    subscriber.onCompleted();
                } catch (Exception e) {
                    subscriber.onError(e);
                    observer.onCompleted();
                }

            }
        });
    }

    /**
     * Converts the first 10 seconds of one clip into a GIF in the app folder. The name is a time
     * stamp, so the folder is not cleared, and earlier GIFs stay.
     */
    public Observable<String> createGifFromVideo(String vidPath, final PublishSubject<Integer> observer) {
        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
               emit(subscriber);
            }

            public void emit(Subscriber<? super String> subscriber) {
                try {
                    File gifFolder = new File(cachingUtil.getPicPlayPostDir());

                    if (gifFolder == null) {

                        // TODO: Error handling
                        subscriber.onError(new Throwable("Error"));
                    }
                    if (!gifFolder.exists()) gifFolder.mkdirs();

                    // Second-level time stamps give a new name for each run made in a different
                    // second.
                    SimpleDateFormat now = new SimpleDateFormat("yyyyMMdd_HH_mm_ss");
                    java.util.Date dt = new java.util.Date(System.currentTimeMillis());
                    String currentTime = now.format(dt);

                    List<String> cmd = new ArrayList<>();
                    cmd.add(context.getFilesDir().getPath() + "/ffmpeg");
                    // -ss 0 before -i starts reading at the beginning of the input. -t 10 limits
                    // the output to 10 seconds.
                    cmd.add("-ss");
                    cmd.add(String.valueOf(0));
                    cmd.add("-i");
                    cmd.add(vidPath);
                    // At 10 output frames per second over at most 10 seconds, the GIF holds up to
                    // 100 frames.
                    cmd.add("-r");
                    cmd.add("10");
                    cmd.add("-t");
                    cmd.add(String.valueOf(10));

                    cmd.add(gifFolder.getAbsolutePath() + "/" + appFolderName + currentTime + ".gif");

                    String[] actualCommand3 = cmd.toArray(new String[cmd.size()]);
                    FFMpegManager.getInstance().executeCommand(actualCommand3);

                    // This folder is not cleared, so the output is taken by the exact name given
                    // to ffmpeg above.
                    File outPutGif = new File(gifFolder.getAbsolutePath() + "/" + appFolderName + currentTime + ".gif");
                    // A missing output is turned into an exception so that it reaches subscribers
                    // through the catch block's onError.
                    if (!outPutGif.exists()) {
                        throw new Exception("Error");
                    }

                    new MediaScanner(context).startScan(outPutGif.getAbsolutePath());

                    subscriber.onNext(outPutGif.getAbsolutePath());
                    subscriber.onCompleted();
                    observer.onCompleted();
                } catch (Exception e) {
                    subscriber.onError(e);
                    observer.onCompleted();
                }
            }
        });
    }
}
