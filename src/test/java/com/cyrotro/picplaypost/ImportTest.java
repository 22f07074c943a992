package com.cyrotro.picplaypost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Toast;
import androidx.test.platform.app.InstrumentationRegistry;
import com.cyrotro.picplaypost.bo.PPPFrameInstance;
import com.cyrotro.picplaypost.databinding.ActivityFrameEditBinding;
import com.cyrotro.picplaypost.databinding.ActivityVideoTrimmerBinding;
import com.cyrotro.picplaypost.manager.ApplicationState;
import com.cyrotro.picplaypost.manager.FFMpegManager;
import com.cyrotro.picplaypost.manager.ImportVideoInfo;
import com.cyrotro.picplaypost.mediacache.CacheItem;
import com.cyrotro.picplaypost.ui.FrameEditActivity;
import com.cyrotro.picplaypost.ui.MediaReceiverActivity;
import com.cyrotro.picplaypost.ui.VideoTrimmerActivity;
import com.cyrotro.picplaypost.ui.controls.RangeSeekBar;
import com.cyrotro.picplaypost.utils.ImageFileUtils;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Video, GIF and photo import into a cell, and the video trimmer. The media are made
 * with the host's ffmpeg; what a device's media framework reads from them (size, length, a frame)
 * is read with ffprobe and handed to Robolectric's retriever, which reads nothing by itself; a
 * GIF's frames likewise reach Robolectric's Movie through ShadowMovie.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImportTest {

    private final ApplicationState state = (ApplicationState) RuntimeEnvironment.getApplication();

    @Test
    public void aVideoChosenForACellOpensTheTrimmerInItsImportingState() throws Exception {
        File video = video("clip.mp4", 3, true);
        describe(video);
        Activity trimmer = choose(video);

        assertTrue(trimmer instanceof VideoTrimmerActivity);
        assertEquals(VideoTrimmerActivity.STATE_IMPORTING, state.getTrimmerState());
        ImportVideoInfo info = state.getImportVideoInfo();
        assertEquals(Uri.fromFile(video), info.getVideoUri());
        assertEquals(3000, info.getDurationMs());
        ActivityVideoTrimmerBinding binding = binding(trimmer);
        assertEquals("00:00", binding.startTimeText.getText().toString());
        assertEquals("00:03", binding.endTimeText.getText().toString());
        assertEquals(3000, info.getTrimEndMs());

        // "use clip" trims the chosen part into the selected cell
        binding.saveButton.performClick();
        idle();
        assertEquals(trimmer.getString(R.string.trimmer_importing), binding.saveButton.getText().toString());
        assertTrue(binding.saveButton.isSelected());
    }

    @Test
    public void aClipShorterThanTwoSecondsIsRefused() throws Exception {
        File video = video("short.mp4", 1, true);
        describe(video);
        Activity editor = editor();
        pick(editor, video);
        waitUntil(() -> toast(editor) != null);

        assertEquals(editor.getString(R.string.import_video_not_long_enough), toast(editor));
        assertNull(shadowOf(editor).getNextStartedActivity());
        assertEquals(0, state.getTrimmerState());
    }

    @Test
    public void theRangeBarSetsTheTrimmedStartAndEndWithinWhatACellTakes() throws Exception {
        File video = video("long.mp4", 40, false);
        describe(video);
        Activity trimmer = choose(video);
        ImportVideoInfo info = state.getImportVideoInfo();
        // without the 5-minute trimmer a clip is at most 30 seconds
        assertEquals(0, info.getTrimStartMs());
        assertEquals(30000, info.getTrimEndMs());

        RangeSeekBar<?> bar = rangeBar(trimmer);
        drag(bar, 30000, 40000, 40000);
        assertEquals(10000, info.getTrimStartMs());
        assertEquals(40000, info.getTrimEndMs());
        ActivityVideoTrimmerBinding binding = binding(trimmer);
        idle();
        assertEquals("00:10", binding.startTimeText.getText().toString());
        assertEquals("00:30", binding.durationText.getText().toString());

        // the start can't come closer to the end than two seconds
        drag(bar, 10000, 39500, 40000);
        assertEquals(38000, info.getTrimStartMs());
        assertEquals(40000, info.getTrimEndMs());

        // left without "use clip", no video is on its way into the cell
        trimmer.onBackPressed();
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(trimmer);
        assertEquals(0, state.getTrimmerState());
    }

    @Test
    public void aVideoTheDeviceCantReadComesBackAsAVideoFileThroughFfmpeg() throws Exception {
        // a clip without sound in a format the device's retriever doesn't read
        File source = ffmpeg("unreadable.mp4", "-f", "lavfi", "-i", "testsrc=size=96x64:rate=10", "-t", "2",
                "-c:v", "mpeg4");
        Activity editor = editor();
        pick(editor, source);
        File converted = new File(ImageFileUtils.getConvertedMp4Path(state.getFrameInstance().getPlaceholder(0).getLayer()));
        // the import goes on to read the new file, which the host's retriever can't
        waitUntil(() -> toast(editor) != null);

        // with a silent sound track added
        String streams = run("ffprobe", "-v", "error", "-show_entries", "stream=codec_name", "-of", "csv=p=0", converted.getPath());
        assertEquals(Arrays.asList("h264", "aac"), Arrays.asList(streams.trim().split("\\s+")));
        double seconds = Double.parseDouble(run("ffprobe", "-v", "error", "-show_entries", "format=duration",
                "-of", "csv=p=0", converted.getPath()).trim());
        assertEquals(2.0, seconds, 0.2);
        // only the app may write the binary it runs
        File binary = new File(editor.getFilesDir(), "ffmpeg");
        assertFalse(Files.getPosixFilePermissions(binary.toPath()).contains(PosixFilePermission.OTHERS_WRITE));
    }

    @Test
    public void aFileFfmpegCantReadEitherComesBackAsAnErrorNotAsAVideo() throws Exception {
        editor(); // the app as it starts, with its ffmpeg
        File source = new File(state.getCacheDir(), "broken.mp4");
        Files.write(source.toPath(), "not a video".getBytes());
        try {
            FFMpegManager.getInstance().convertVideo(state, Uri.fromFile(source), new File(state.getCacheDir(), "converted.mp4"))
                    .toBlocking().single();
            fail("a video that ffmpeg didn't write was handed on");
        } catch (RuntimeException expected) {
            assertTrue(String.valueOf(expected.getCause()), expected.getCause() instanceof IOException);
        }
    }

    @Test
    @Config(shadows = ShadowMovie.class)
    public void aGifChosenForACellComesBackAsAVideoFileThroughFfmpeg() throws Exception {
        // ten frames of 200 ms, at an odd size
        File gif = ffmpeg("clip.gif", "-f", "lavfi", "-i", "testsrc=size=65x47:rate=5", "-t", "2");
        Activity editor = editor();
        pick(editor, gif);
        File mp4 = new File(ImageFileUtils.getGifToMp4Path(state.getFrameInstance().getPlaceholder(0).getLayer()));
        // the import goes on to read the new file, which the host's retriever can't
        waitUntil(() -> toast(editor) != null);

        String[] video = run("ffprobe", "-v", "error", "-count_frames", "-select_streams", "v:0", "-show_entries",
                "stream=codec_name,width,height,nb_read_frames:format=duration", "-of", "csv=p=0", mp4.getPath()).trim().split("\\s+");
        assertEquals("h264,66,48,10", video[0]);
        assertEquals(2.0, Double.parseDouble(video[1]), 0.05);
        // frame by frame the gif's own pictures (about 38 dB; a frame repeated or left black gives under 22)
        String psnr = run("ffmpeg", "-i", mp4.getPath(), "-i", gif.getPath(), "-lavfi", "[1]pad=66:48[g];[0][g]psnr", "-f", "null", "-");
        assertTrue(psnr, Double.parseDouble(psnr.replaceAll("(?s).*average:([0-9.]+).*", "$1")) > 30);
    }

    @Test
    @Config(shadows = ShadowMovie.class)
    public void aGifSharedFromAnotherAppTakesTheGifPathIntoTheFirstCell() throws Exception {
        File gif = ffmpeg("shared.gif", "-f", "lavfi", "-i", "testsrc=size=64x48:rate=5", "-t", "2");
        LaunchApp.start(new Intent(Intent.ACTION_SEND).setType("image/gif").setClassName(state, MediaReceiverActivity.class.getName())
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(gif)));
        waitUntil(() -> new File(ImageFileUtils.getGifToMp4Path(0)).exists());
    }

    @Test
    public void anImportIsFoundAgainInTheMediaCacheByTheNextFrame() throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF00AA00);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Activity editor = editor();
        PPPFrameInstance first = state.getFrameInstance();
        pick(editor, photo);
        waitUntil(() -> first.getPlaceholder(0).getMedia().hasBitmap());
        CacheItem imported = first.getPlaceholder(0).getMedia().getCacheItem();
        assertEquals(0xFF00AA00, imported.getBitmap().getPixel(20, 15));
        assertTrue(state.getMediaCache().getMedia().contains(imported));

        // another frame is filled with it, and the cache hands it on once
        state.selectFrame(state.getFrameIndex() + 1);
        PPPFrameInstance next = state.getFrameInstance();
        assertTrue(next != first);
        assertSame(imported, next.getPlaceholder(0).getMedia().getCacheItem());
        assertTrue(state.getMediaCache().getMedia().isEmpty());
    }

    // ----- the app's start and the editor's pick

    private static Activity editor() throws Exception {
        return LaunchApp.start(new Intent(RuntimeEnvironment.getApplication(), FrameEditActivity.class));
    }

    /** Picks the file for the editor's cell, as the gallery hands it back. */
    private static void pick(Activity editor, File file) throws InterruptedException {
        ((ActivityFrameEditBinding) binding(editor)).button1.performClick();
        MainScreenTest.tapDialogButton(editor.getString(R.string.frame_edit_source_gallery));
        Intent request = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertSame(request, shadowOf(editor).getNextStartedActivity());
        shadowOf(editor).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /**
     * The editor on a frame of two cells with the second selected, and the source of its photo
     * button with this label chosen: it starts that source's screen for a result.
     */
    static Activity chooseSourceForSecondCell(int label) throws Exception {
        ApplicationState state = (ApplicationState) RuntimeEnvironment.getApplication();
        state.selectFrame(1);
        Activity editor = editor();
        state.getFrameInstance().setSelectedIndex(1);
        ((ActivityFrameEditBinding) binding(editor)).button1.performClick();
        MainScreenTest.tapDialogButton(editor.getString(label));
        return editor;
    }

    /** The import of a clip handed back runs for the second cell, not the first, as far as the host reads it. */
    static void assertImportedIntoSecondCell() throws InterruptedException {
        waitUntil(() -> new File(ImageFileUtils.getConvertedMp4Path(1)).exists());
        assertFalse(new File(ImageFileUtils.getConvertedMp4Path(0)).exists());
    }

    /** Picks the video for a cell and follows into the trimmer that the import opens. */
    private static Activity choose(File video) throws Exception {
        Activity editor = editor();
        pick(editor, video);
        waitUntil(() -> shadowOf(editor).peekNextStartedActivity() != null);
        return LaunchApp.follow(editor);
    }

    private static <T extends ViewDataBinding> T binding(Activity activity) {
        return DataBindingUtil.getBinding(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
    }

    private static RangeSeekBar<?> rangeBar(Activity trimmer) {
        ViewGroup container = ((ActivityVideoTrimmerBinding) binding(trimmer)).progressContainer;
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof RangeSeekBar) return (RangeSeekBar<?>) container.getChildAt(i);
        }
        throw new AssertionError("no range bar");
    }

    /** Drags the bar's thumb at one value to another, in ms of a video of the given length. */
    private static void drag(RangeSeekBar<?> bar, int from, int to, int length) {
        float thumb = BitmapFactory.decodeResource(bar.getResources(), R.drawable.thumb_normal).getWidth();
        float padding = 1.5f * thumb;
        float track = bar.getWidth() - 2 * padding;
        float y = bar.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        bar.onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, padding + track * from / length, y, 0));
        bar.onTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, padding + track * to / length, y, 0));
        bar.onTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, padding + track * to / length, y, 0));
    }

    // ----- media made with ffmpeg, and what a device reads from them

    private static File video(String name, int seconds, boolean sound) throws Exception {
        return sound
                ? ffmpeg(name, "-f", "lavfi", "-i", "testsrc=size=96x64:rate=10", "-f", "lavfi", "-i", "sine",
                        "-t", String.valueOf(seconds), "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac")
                : ffmpeg(name, "-f", "lavfi", "-i", "testsrc=size=96x64:rate=10",
                        "-t", String.valueOf(seconds), "-c:v", "libx264", "-pix_fmt", "yuv420p");
    }

    /** Tells the host's media retriever (Robolectric's) the size, length and first frame of the file. */
    private static void describe(File file) throws Exception {
        String[] probe = run("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
                "stream=width,height:format=duration", "-of", "default=nw=1:nk=1", file.getPath()).trim().split("\\s+");
        DataSource source = DataSource.toDataSource(Uri.fromFile(file).toString());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, probe[0]);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, probe[1]);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "video/mp4");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION,
                String.valueOf(Math.round(Double.parseDouble(probe[2]) * 1000)));
        File png = new File(file.getPath() + ".png");
        run("ffmpeg", "-y", "-v", "error", "-i", file.getPath(), "-frames:v", "1", png.getPath());
        Bitmap frame = BitmapFactory.decodeFile(png.getPath());
        // the retriever's frame without a time, and the one at the start
        ShadowMediaMetadataRetriever.addFrame(source, 1, frame);
        ShadowMediaMetadataRetriever.addFrame(source, 0, frame);
    }

    /**
     * Robolectric's Movie decodes nothing: the host's ffmpeg reads the gif's frames, composed as a
     * device's Movie draws them, and their start times.
     */
    @Implements(Movie.class)
    public static class ShadowMovie {
        private final List<Bitmap> frames = new ArrayList<>();
        private final List<Integer> starts = new ArrayList<>();
        private int time;

        @Implementation
        protected static Movie decodeByteArray(byte[] data, int offset, int length) throws Exception {
            File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "movie");
            dir.mkdirs();
            File gif = new File(dir, "movie.gif");
            Files.write(gif.toPath(), Arrays.copyOfRange(data, offset, offset + length));
            run("ffmpeg", "-v", "error", "-i", gif.getPath(), "-fps_mode", "passthrough", dir + "/%d.png");
            Movie movie = ReflectionHelpers.callConstructor(Movie.class, ClassParameter.from(long.class, 1L));
            ShadowMovie shadow = Shadow.extract(movie);
            for (String start : run("ffprobe", "-v", "error", "-show_entries", "frame=pts_time", "-of", "csv=p=0", gif.getPath()).trim().split("\\s+")) {
                shadow.starts.add((int) Math.round(Double.parseDouble(start) * 1000));
                shadow.frames.add(BitmapFactory.decodeFile(dir + "/" + (shadow.frames.size() + 1) + ".png"));
            }
            return movie;
        }

        @Implementation
        protected int width() {
            return frames.get(0).getWidth();
        }

        @Implementation
        protected int height() {
            return frames.get(0).getHeight();
        }

        @Implementation
        protected boolean setTime(int time) {
            this.time = time;
            return true;
        }

        @Implementation
        protected void draw(Canvas canvas, float x, float y) {
            int frame = 0;
            while (frame + 1 < starts.size() && starts.get(frame + 1) <= time) frame++;
            canvas.drawBitmap(frames.get(frame), x, y, null);
        }
    }

    private static File ffmpeg(String name, String... args) throws Exception {
        File out = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        String[] cmd = new String[args.length + 5];
        cmd[0] = "ffmpeg";
        cmd[1] = "-y";
        cmd[2] = "-v";
        cmd[3] = "error";
        System.arraycopy(args, 0, cmd, 4, args.length);
        cmd[cmd.length - 1] = out.getPath();
        run(cmd);
        return out;
    }

    private static String run(String... cmd) throws Exception {
        Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes());
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        assertEquals(out, 0, process.exitValue());
        return out;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The text of the latest toast that this screen showed, or null: an import left running by an
     * earlier test can show its own toast meanwhile.
     */
    private static String toast(Activity screen) {
        List<Toast> shown = shadowOf(screen.getApplication()).getShownToasts();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (ReflectionHelpers.getField(shown.get(i), "mContext") == screen) {
                return ReflectionHelpers.getField(Shadow.extract(shown.get(i)), "text");
            }
        }
        return null;
    }

    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        LaunchApp.waitUntil(condition, 30000);
    }
}
