/*
 * Exercises the stitching editor end to end with native graphics: each test makes real media files
 * (JPEGs through Bitmap, GIFs and MP4s through ffmpeg), hands them to the editor through the frame
 * editor's gallery result in stitching(), drives the photo, GIF and Giphy pickers, and then checks
 * the saved file. GIF results are checked frame by frame with ImageIO through frameColours() and
 * nearest(), and video length with ffprobe. A content provider registered under the "media"
 * authority stands in for the device's photo store, and its static list is emptied before each
 * test. Background work reports on the main looper, so every wait goes through waitUntil(), which
 * keeps that looper running.
 */
package com.cyrotro.picplaypost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.databinding.DataBindingUtil;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.TextView;
import com.cyrotro.picplaypost.databinding.ActivityFrameEditBinding;
import com.cyrotro.picplaypost.manager.ApplicationState;
import com.cyrotro.picplaypost.manager.giphy.models.GiphyData;
import com.cyrotro.picplaypost.ui.FrameEditActivity;
import com.cyrotro.picplaypost.ui.GiphyActivity;
import com.cyrotro.picplaypost.ui.PickerGifActivity;
import com.cyrotro.picplaypost.ui.PickerPhotoActivity;
import com.cyrotro.picplaypost.ui.StitchingMediaEditorActivity;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The slideshow and stitching editor, its pickers and Giphy. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StitchingTest {

    /**
     * Opaque colours the test photos are filled with, and the only values nearest() returns, so
     * that JPEG and GIF colour shifts still compare equal.
     */
    private static final int RED = 0xffff0000, GREEN = 0xff00ff00, BLUE = 0xff0000ff;

    private final ApplicationState app = (ApplicationState) RuntimeEnvironment.getApplication();

    @Before
    public void emptyMediaStore() {
        // The list is static and would otherwise carry photos from an earlier test; building the
        // provider registers it under the "media" authority, where the app's media queries go.
        MediaStoreStandIn.images.clear();
        Robolectric.buildContentProvider(MediaStoreStandIn.class).create("media");
    }

    @Test
    public void threePickedPhotosComeBackInOrderAndMakeTheSlideshowForTheCell() throws Exception {
        // Left out of the store, so the picker lists only the three photos made next.
        String first = photo("first", GREEN, false);
        String red = photo("red", RED, true), green = photo("green", GREEN, true), blue = photo("blue", BLUE, true);
        Activity editor = stitching(first);
        AbsListView frames = editor.findViewById(R.id.stitching_grid_view);
        // The grid's adapter is set by background work, so it can still be null at first.
        waitUntil(() -> frames.getAdapter() != null && frames.getAdapter().getCount() == 1);

        assertTrue(shadowOf(editor).clickMenuItem(R.id.action_add));
        // Peeked rather than taken, so the same request intent can be answered later with
        // receiveResult.
        Intent pick = shadowOf(editor).peekNextStartedActivityForResult().intent;
        Activity picker = LaunchApp.follow(editor);
        assertTrue(picker instanceof PickerPhotoActivity);
        AbsListView grid = picker.findViewById(R.id.photoGrid);
        waitUntil(() -> grid.getChildCount() == 3);
        // the store lists the newest first: blue, green, red
        for (int position : new int[]{2, 0, 1}) grid.getChildAt(position).performClick();
        // The picker returns paths in the order they were clicked (red, blue, green), not in the
        // order it lists them.
        assertTrue(shadowOf(picker).clickMenuItem(R.id.menu_select_photos));
        Intent picked = shadowOf(picker).getResultIntent();
        assertEquals(List.of(red, blue, green), picked.getStringArrayListExtra("list"));

        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, picked);
        // 1 photo from the gallery plus 3 picked gives 4 frames.
        waitUntil(() -> frames.getAdapter().getCount() == 4);
        assertTrue(shadowOf(editor).clickMenuItem(R.id.action_confirm));
        waitUntil(editor::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        Intent slideshow = shadowOf(editor).getResultIntent();
        assertEquals(".jpg", slideshow.getStringExtra("mime"));
        // The slideshow keeps grid order: the gallery photo first, then the picks in click order.
        assertEquals(List.of(GREEN, RED, BLUE, GREEN), frameColours(new File(slideshow.getData().getPath())));
    }

    @Test
    public void aPhotoDeletedFromTheGridIsLeftOutOfTheSlideshow() throws Exception {
        Activity editor = stitching(photo("red", RED, false), photo("green", GREEN, false), photo("blue", BLUE, false));
        AbsListView frames = editor.findViewById(R.id.stitching_grid_view);
        waitUntil(() -> frames.getAdapter() != null && frames.getAdapter().getCount() == 3);
        // Kept so that a new adapter, made when the frames are built again, can be told apart from
        // this one.
        Adapter shown = frames.getAdapter();
        // The grid's order need not match the arguments, so each item's image is decoded until the
        // green one is found.
        int green = 0;
        while (nearest(BitmapFactory.decodeFile((String) shown.getItem(green)).getPixel(88, 88)) != GREEN) green++;
        // Delete asks for confirmation; the tap on the delete_it button below confirms it.
        frames.getChildAt(green).findViewById(R.id.deleteButton).performClick();
        // The host's decoder makes an empty file of one it is asked for and lacks, as a device's
        // doesn't, so the grid stays hidden and decodes no frame while the frames are made again.
        frames.setVisibility(View.GONE);
        MainScreenTest.tapDialogButton(editor.getString(R.string.delete_it));

        // A fresh adapter holding 2 items shows the frames were rebuilt without the green one.
        waitUntil(() -> frames.getAdapter() != shown && frames.getAdapter().getCount() == 2);
        assertTrue(shadowOf(editor).clickMenuItem(R.id.action_confirm));
        waitUntil(editor::isFinishing);
        assertEquals(List.of(RED, BLUE), frameColours(new File(shadowOf(editor).getResultIntent().getData().getPath())));
    }

    @Test
    public void photosBeyondTheLimitAreRefused() throws Exception {
        // 24 photos, all in the store, fill the editor to one below the limit of 25 that the rest
        // of the test shows.
        String[] shared = new String[24];
        for (int i = 0; i < 24; i++) shared[i] = photo("shared" + i, RED, true);
        photo("newer", GREEN, true);
        // Made last, so it is the newest photo in the store.
        String newest = photo("newest", BLUE, true);
        Activity editor = stitching(shared);
        AbsListView frames = editor.findViewById(R.id.stitching_grid_view);
        waitUntil(() -> frames.getAdapter() != null && frames.getAdapter().getCount() == 24);

        // the picker, told of the 24 the editor holds, takes one more
        assertTrue(shadowOf(editor).clickMenuItem(R.id.action_add));
        Intent pick = shadowOf(editor).peekNextStartedActivityForResult().intent;
        Activity picker = LaunchApp.follow(editor);
        AbsListView grid = picker.findViewById(R.id.photoGrid);
        waitUntil(() -> grid.getChildCount() == 2);
        // Two photos are clicked, but only one fits beside the 24 already held.
        grid.getChildAt(0).performClick();
        grid.getChildAt(1).performClick();
        assertTrue(shadowOf(picker).clickMenuItem(R.id.menu_select_photos));
        // Only the first clicked, the newest, is returned: 24 + 1 = 25.
        assertEquals(List.of(newest), shadowOf(picker).getResultIntent().getStringArrayListExtra("list"));

        // with 25 the editor opens no picker and says why
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        waitUntil(() -> frames.getAdapter().getCount() == 25);
        assertTrue(shadowOf(editor).clickMenuItem(R.id.action_add));
        // At 25 the add action starts no activity at all.
        assertNull(shadowOf(editor).getNextStartedActivity());
        assertEquals(editor.getString(R.string.max_photos_warning),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(android.support.v7.appcompat.R.id.text)).getText().toString());
    }

    @Test
    public void aGiphySearchFindsGifsAndTheDownloadedOneShowsInTheGifPicker() throws Exception {
        // With a GIF in the cell, the add action opens the GIF picker rather than the photo
        // picker.
        Activity editor = stitching(gif("first", "red"));
        assertTrue(shadowOf(editor).clickMenuItem(R.id.action_add));
        Activity picker = LaunchApp.follow(editor);
        assertTrue(picker instanceof PickerGifActivity);
        AbsListView gifs = picker.findViewById(R.id.gridview);
        // The picker hides its progress bar when loading ends; only then is the empty count
        // meaningful.
        waitUntil(() -> picker.findViewById(R.id.load_progress).getVisibility() == View.GONE);
        assertEquals(0, gifs.getAdapter().getCount());

        assertTrue(shadowOf(picker).clickMenuItem(R.id.menu_giphy));
        Intent giphyIntent = shadowOf(picker).peekNextStartedActivityForResult().intent;
        Activity giphy = LaunchApp.follow(picker);
        assertTrue(giphy instanceof GiphyActivity);
        AbsListView results = giphy.findViewById(R.id.giphy_grid);
        // Before any search, the Giphy screen fills its grid with 6 results.
        waitUntil(() -> results.getAdapter().getCount() == 6);
        EditText search = giphy.findViewById(R.id.giphy_search);
        search.setText("weather");
        // The keyboard's search action runs the query typed into the field.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitUntil(() -> results.getAdapter().getCount() == 2);
        assertEquals(Set.of("ra1n4drop", "sUn5shine"), ids(results.getAdapter()));
        search.setText("cat");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The child view must exist too, because the next step clicks it.
        waitUntil(() -> results.getAdapter().getCount() == 1 && results.getChildCount() == 1);

        results.getChildAt(0).performClick();
        waitUntil(giphy::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(giphy).getResultCode());
        // The result carries no data; the picker lists the downloaded file on its own.
        shadowOf(picker).receiveResult(giphyIntent, Activity.RESULT_OK, null);
        waitUntil(() -> gifs.getAdapter().getCount() == 1);
        File downloaded = new File((String) gifs.getAdapter().getItem(0));
        // The download is named after the Giphy result's id with a .gif ending.
        assertEquals("cAt1kitten.gif", downloaded.getName());
        // The downloaded GIF has 8 frames.
        assertEquals(8, frameColours(downloaded).size());
    }

    @Test
    public void twoGifsStitchedGiveOneClip() throws Exception {
        Activity editor = stitching(gif("first", "red"), gif("second", "blue"));
        AbsListView grid = editor.findViewById(R.id.stitching_grid_view);
        // Both GIFs are in the grid as soon as the editor starts, so no wait is needed.
        assertEquals(2, grid.getAdapter().getCount());
        // GIFs are listed, not made into a slideshow: the speed buttons are hidden
        assertEquals(View.GONE, editor.findViewById(R.id.saveButton).getVisibility());

        assertTrue(shadowOf(editor).clickMenuItem(R.id.action_confirm));
        waitUntil(editor::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        File clip = new File(shadowOf(editor).getResultIntent().getData().getPath());
        // The clip's folder holds nothing but the clip, so no working files are left beside it.
        assertEquals(List.of(clip.getName()), List.of(clip.getParentFile().list()));
        List<Integer> colours = frameColours(clip);
        // Two one-second GIFs of 25 frames each give 50 frames.
        assertEquals(50, colours.size());
        // Frames that leave the middle unchanged give null and are dropped before the colours are
        // compared.
        colours.removeIf(colour -> colour == null);
        assertEquals(Set.of(RED, BLUE), new HashSet<>(colours));
    }

    @Test
    public void aGifFromGiphyIsStitchedWithOneFromTheDevice() throws Exception {
        Activity editor = stitching(gif("first", "blue"));
        assertTrue(shadowOf(editor).clickMenuItem(R.id.action_add));
        Intent pick = shadowOf(editor).peekNextStartedActivityForResult().intent;
        Activity picker = LaunchApp.follow(editor);
        assertTrue(shadowOf(picker).clickMenuItem(R.id.menu_giphy));
        Intent giphyIntent = shadowOf(picker).peekNextStartedActivityForResult().intent;
        Activity giphy = LaunchApp.follow(picker);
        AbsListView results = giphy.findViewById(R.id.giphy_grid);
        // the first of the trending GIFs is orange and white
        waitUntil(() -> results.getChildCount() > 0);
        // Clicking the first result downloads it and closes the Giphy screen.
        results.getChildAt(0).performClick();
        waitUntil(giphy::isFinishing);
        shadowOf(picker).receiveResult(giphyIntent, Activity.RESULT_OK, null);
        AbsListView gifs = picker.findViewById(R.id.gridview);
        waitUntil(() -> gifs.getChildCount() == 1);
        // The downloaded GIF is selected, and Done returns it to the editor as the answer to the
        // add request.
        gifs.getChildAt(0).performClick();
        assertTrue(shadowOf(picker).clickMenuItem(R.id.menu_done));
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

        assertTrue(shadowOf(editor).clickMenuItem(R.id.action_confirm));
        waitUntil(editor::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        List<Integer> colours = frameColours(new File(shadowOf(editor).getResultIntent().getData().getPath()));
        colours.removeIf(colour -> colour == null);
        // Orange and white both snap to RED in nearest(), so the Giphy GIF counts as red beside
        // the blue one.
        assertEquals(Set.of(RED, BLUE), new HashSet<>(colours));
    }

    @Test
    public void twoVideosPickedTogetherAreShownAndSavedAsOneClip() throws Exception {
        // Clips of 1 s and 2 s, so the joined clip should last 3 s.
        Activity editor = stitching(video("first", 1), video("second", 2));
        AbsListView grid = editor.findViewById(R.id.stitching_grid_view);
        assertEquals(2, grid.getAdapter().getCount());
        // past the 2 s after which an editor with nothing to show hides Save
        Thread.sleep(2500);
        // Runs the delayed tasks that came due during the sleep, including any that would hide
        // Save.
        shadowOf(Looper.getMainLooper()).idle();
        // The Save item is not in the view tree, so the activity's own confirmItem field is read.
        assertTrue(((MenuItem) ReflectionHelpers.getField(editor, "confirmItem")).isVisible());

        assertTrue(shadowOf(editor).clickMenuItem(R.id.action_confirm));
        waitUntil(editor::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // With csv=p=0, ffprobe prints only the duration in seconds.
        Process ffprobe = new ProcessBuilder("/usr/bin/ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0",
                shadowOf(editor).getResultIntent().getData().getPath()).start();
        // 1 s + 2 s = 3 s, allowing 0.1 s for encoding.
        assertEquals(3.0, Double.parseDouble(new String(ffprobe.getInputStream().readAllBytes()).trim()), 0.1);
    }

    @Test
    public void aFailedVideoExportSaysSoAndHandsBackNoClip() throws Exception {
        String first = video("lost1", 1), second = video("lost2", 1);
        Activity editor = stitching(first, second);
        // the picked clips are gone before Save
        new File(first).delete();
        new File(second).delete();

        assertTrue(shadowOf(editor).clickMenuItem(R.id.action_confirm));
        // Waits until the latest toast shows the export_failed text.
        waitUntil(() -> ShadowToast.getLatestToast() != null && editor.getString(R.string.export_failed).equals(
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(android.support.v7.appcompat.R.id.text)).getText().toString()));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(editor.isFinishing());
        // RESULT_CANCELED means no result was set, so no clip is handed back.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
        // The screen-on flag is cleared once the export ends.
        assertEquals(0, editor.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void aStitchLeftWithBackLeavesNoClipsInTheNextOnesGrid() throws Exception {
        Activity left = stitching(video("one", 1), video("two", 1));
        assertEquals(2, ((AbsListView) left.findViewById(R.id.stitching_grid_view)).getAdapter().getCount());
        left.onBackPressed();
        waitUntil(left::isFinishing);

        // "one" is made again, and a count of 2 shows nothing was kept from the stitch that was
        // left.
        Activity editor = stitching(video("three", 1), video("one", 1));
        assertEquals(2, ((AbsListView) editor.findViewById(R.id.stitching_grid_view)).getAdapter().getCount());
    }

    /**
     * Several items picked at once in the gallery for the frame editor's cell: the editor hands
     * them to the stitching editor.
     */
    private Activity stitching(String... paths) throws Exception {
        // The frame editor is opened directly; its first cell's button offers a choice of source.
        Activity frameEditor = LaunchApp.start(new Intent(app, FrameEditActivity.class));
        ActivityFrameEditBinding binding = DataBindingUtil.findBinding(frameEditor.findViewById(R.id.frame_edit_layout_1));
        binding.button1.performClick();
        MainScreenTest.tapDialogButton(frameEditor.getString(R.string.frame_edit_source_gallery));
        Intent gallery = shadowOf(frameEditor).getNextStartedActivity();
        // Multiple picks come back as ClipData with file URIs; paths must hold at least one path,
        // since the first is passed to the constructor and the rest are added.
        ClipData clip = new ClipData("picked", new String[]{"*/*"}, new ClipData.Item(Uri.fromFile(new File(paths[0]))));
        for (int i = 1; i < paths.length; i++) clip.addItem(new ClipData.Item(Uri.fromFile(new File(paths[i]))));
        Intent picked = new Intent();
        picked.setClipData(clip);
        shadowOf(frameEditor).receiveResult(gallery, Activity.RESULT_OK, picked);
        // The frame editor starts the stitching editor with the picked items.
        Activity editor = LaunchApp.follow(frameEditor);
        assertTrue(editor instanceof StitchingMediaEditorActivity);
        return editor;
    }

    /** A photo on the device, a small JPEG of one colour; listed in the device's store or not. */
    private static String photo(String name, int colour, boolean inStore) throws Exception {
        // Written under DCIM in Robolectric's external storage directory.
        File file = new File(Environment.getExternalStorageDirectory(), "DCIM/" + name + ".jpg");
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 95 keeps the colour close enough for nearest() to find it again.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // Store order is the order of the calls, so the last photo made is the newest.
        if (inStore) MediaStoreStandIn.images.add(file.getAbsolutePath());
        return file.getAbsolutePath();
    }

    /** A one-second GIF of one colour (25 frames), made by ffmpeg. */
    private static String gif(String name, String colour) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "Download/" + name + ".gif");
        file.getParentFile().mkdirs();
        Process ffmpeg = new ProcessBuilder("/usr/bin/ffmpeg", "-v", "error", "-y", "-f", "lavfi",
                "-i", "color=" + colour + ":s=80x60:d=1", file.getAbsolutePath()).inheritIO().start();
        // ffmpeg must exit with 0; inheritIO puts its error output in the test log.
        assertEquals(0, ffmpeg.waitFor());
        return file.getAbsolutePath();
    }

    /** A video of the given length in seconds, made by ffmpeg. */
    private static String video(String name, int seconds) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "DCIM/" + name + ".mp4");
        file.getParentFile().mkdirs();
        // A test pattern at 10 frames per second, cut to the given length and encoded as H.264
        // with yuv420p pixels.
        Process ffmpeg = new ProcessBuilder("/usr/bin/ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=s=96x64:r=10",
                "-t", String.valueOf(seconds), "-c:v", "libx264", "-pix_fmt", "yuv420p", file.getAbsolutePath()).inheritIO().start();
        assertEquals(0, ffmpeg.waitFor());
        return file.getAbsolutePath();
    }

    /**
     * The colour in the middle of each frame of a GIF, to the nearest of red, green and blue; null
     * where the frame leaves the middle as it was.
     */
    private static List<Integer> frameColours(File gif) throws Exception {
        List<Integer> colours = new ArrayList<>();
        // The first GIF reader ImageIO offers.
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        try (ImageInputStream in = ImageIO.createImageInputStream(gif)) {
            reader.setInput(in);
            // Passing true makes the reader scan the whole file, so every frame is counted.
            for (int i = 0; i < reader.getNumImages(true); i++) {
                BufferedImage frame = reader.read(i);
                int rgb = frame.getRGB(frame.getWidth() / 2, frame.getHeight() / 2);
                // An alpha of 0 means the frame is transparent at the middle, so it leaves the
                // earlier frame showing there.
                colours.add(rgb >>> 24 == 0 ? null : nearest(rgb));
            }
        } finally {
            // Releases the reader even if reading fails.
            reader.dispose();
        }
        return colours;
    }

    private static int nearest(int rgb) {
        int r = (rgb >> 16) & 0xff, g = (rgb >> 8) & 0xff, b = rgb & 0xff;
        // Ties go to red, then green: orange 0xffff8000 gives r=255, g=128, b=0, so RED; white
        // gives RED; (0, 200, 200) gives GREEN.
        return r >= g && r >= b ? RED : g >= b ? GREEN : BLUE;
    }

    private static Set<String> ids(Adapter adapter) {
        Set<String> ids = new HashSet<>();
        // Each Giphy result's id, with duplicates merged.
        for (int i = 0; i < adapter.getCount(); i++) ids.add(((GiphyData) adapter.getItem(i)).id);
        return ids;
    }

    /** Runs the main looper, where background work reports back, until the condition holds. */
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // A 30-second cap turns a hang into a failure.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
            // The sleep lets background threads run in real time, and idleFor moves the looper's
            // clock 20 ms and runs the tasks that come due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** The device's media store (the host's part): the photos a test puts there, oldest first. */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Shared by the tests and the provider, in the order the photos were made.
         */
        static final List<String> images = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Only the file path and id columns are offered, whatever projection is asked for.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID});
            if (uri.getPath().contains("/images/")) {
                // Only image URIs get rows, one per listed photo with ids from 1, in list order
                // whatever the selection or sort order.
                for (int i = 0; i < images.size(); i++) cursor.addRow(new Object[]{images.get(i), i + 1});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // The remaining operations do nothing: no type, no insert, no rows changed.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
