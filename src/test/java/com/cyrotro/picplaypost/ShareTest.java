/*
 * Exercises rendering and sharing of the collage. Each test opens the editor and then renders the
 * collage directly, drives the share screen's grid, or calls a Share taken from the module's share
 * manager. Before each test, a content provider is registered under the media store authority, and
 * it records inserted image rows in a static list so gallery saves can be checked. Rendered photos
 * are decoded and sampled at points derived from the collage's geometry; near() lets each colour
 * channel differ by less than 40. waitUntil advances the main looper for up to 20 s while
 * background work completes, and uploads go to the server named by the playground.api.url system
 * property.
 */
package com.cyrotro.picplaypost;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.databinding.DataBindingUtil;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.GridView;
import com.cyrotro.flambesdk.social.SocialService;
import com.cyrotro.picplaypost.bo.PPPFrameInstance;
import com.cyrotro.picplaypost.bo.TextBoxModel;
import com.cyrotro.picplaypost.databinding.ActivityFrameEditBinding;
import com.cyrotro.picplaypost.databinding.ActivityShareForPickerAppBinding;
import com.cyrotro.picplaypost.imagerender.ImageRenderer;
import com.cyrotro.picplaypost.manager.ApplicationState;
import com.cyrotro.picplaypost.manager.share.Share;
import com.cyrotro.picplaypost.mediacache.CacheItem;
import com.cyrotro.picplaypost.ui.AppPickerForSharingActivity;
import com.cyrotro.picplaypost.ui.FrameEditActivity;
import com.cyrotro.picplaypost.ui.SharePickerActivity;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import rx.observers.TestSubscriber;
import rx.subjects.PublishSubject;

/** Rendering the collage as a photo, the share screen, and the Playground upload of a share. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareTest {

    /**
     * The border colour given to the collage in openShareScreen and in the render test. It is then
     * looked for at the photo's edge and between the two cells.
     */
    private static final int BORDER = 0xFF00A000;

    /** The device's media store, a host service that Robolectric lacks: it keeps the rows added. */
    public static class MediaStoreStandIn extends android.content.ContentProvider {
        /**
         * Static, so tests can read inserts made by whichever provider instance is created. It is
         * cleared before each test.
         */
        static final List<ContentValues> images = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        /**
         * Queries return null, since the tests check only inserts.
         */
        @Override public android.database.Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Only inserts into the external images table are kept. The returned id is the list
            // size after the insert, so the first kept row gets id 1. Inserts into other tables
            // still get an id, but nothing is recorded for them.
            if (uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)) images.add(values);
            return android.content.ContentUris.withAppendedId(uri, images.size());
        }
    }

    /**
     * Clears rows left from earlier tests, then registers a fresh provider under the media store
     * authority.
     */
    @org.junit.Before
    public void deviceHasAMediaStore() {
        MediaStoreStandIn.images.clear();
        org.robolectric.Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
    }

    /**
     * Each cell's colour is sampled at its centre x and 15% down the collage, scaled by photo
     * width over collage width. The border is sampled 5 px in from the left at half height, and at
     * mid-width between the cells.
     */
    @Test
    public void photoCollageShowsItsCellsTextBoxAndBorderColour() throws Exception {
        ApplicationState state = (ApplicationState) RuntimeEnvironment.getApplication();
        state.selectFrame(1); // two cells side by side
        // the editor as MainActivity opens it
        FrameEditActivity editor = (FrameEditActivity) LaunchApp.start(new Intent(state, FrameEditActivity.class));
        // The editor's data-binding object, taken from the content view's first child, gives
        // access to its toolbar buttons.
        ActivityFrameEditBinding tools = DataBindingUtil.getBinding(((ViewGroup) editor.findViewById(android.R.id.content)).getChildAt(0));
        PPPFrameInstance collage = state.getFrameInstance();
        // a photo in each cell, as the editor puts a picked photo in
        fill(collage, 0, Color.RED);
        fill(collage, 1, Color.BLUE);
        // The border colour is set before anything is rendered, so the render includes it.
        editor.onFrameColorChanged(BORDER);
        // button2 is clicked before an EditText is searched for in the window, and the idle lets
        // any view it adds be attached first.
        tools.button2.performClick();
        idle();
        find(editor.getWindow().getDecorView(), EditText.class).setText("Hello there");
        idle();

        // renderToShareFile returns the path of the written photo, which is decoded next.
        String path = new ImageRenderer(editor, collage, false).renderToShareFile();

        Bitmap photo = decode(path);
        assertNotNull(path, photo);
        // The photo must keep the collage's aspect ratio. For example, a 640x480 collage gives
        // scale 2 and a 1280x960 photo.
        float scale = photo.getWidth() / (float) collage.getWidth();
        assertEquals("no cameras here: the longer side is 1280", 1280, Math.max(photo.getWidth(), photo.getHeight()));
        assertEquals(Math.round(collage.getHeight() * scale), photo.getHeight());
        assertColour(Color.RED, photo, collage.getPlaceholder(0).getBounds().centerX() * scale, collage.getHeight() * 0.15f * scale);
        assertColour(Color.BLUE, photo, collage.getPlaceholder(1).getBounds().centerX() * scale, collage.getHeight() * 0.15f * scale);
        assertColour(BORDER, photo, 5, photo.getHeight() / 2f);
        assertColour(BORDER, photo, photo.getWidth() / 2f, collage.getHeight() * 0.15f * scale);
        // the text box's text (black by default), where the box stands over the frame in the editor
        TextBoxModel.Attribute box = collage.getTextBoxView().getTextBoxAttribute();
        // The box's coordinates are in its own frame's units, so they are scaled by photo width
        // over that frame's width, not over the collage's.
        float boxScale = photo.getWidth() / box.textBoxFrame.width();
        int text = 0;
        // Counts the near-black pixels in the box's scaled rectangle. More than 50 means text was
        // drawn, not just a stray pixel.
        for (int y = Math.round(box.locY * boxScale); y < (box.locY + box.height) * boxScale; y++) {
            for (int x = Math.round(box.locX * boxScale); x < (box.locX + box.width) * boxScale; x++) {
                if (near(Color.BLACK, photo.getPixel(x, y))) text++;
            }
        }
        assertTrue("text box drawn: " + text, text > 50);
    }

    @Test
    public void shareScreenListsAllowedAppsAndSavesThePhotoToTheGallery() throws Exception {
        installSendTarget("com.whatsapp", "WhatsApp");
        // Both targets accept images, but the grid must list only the gallery row and the allowed
        // package.
        installSendTarget("com.example.notes", "Notes"); // takes images too, but is not on the list
        final AppPickerForSharingActivity screen = openShareScreen();
        GridView grid = (GridView) screen.findViewById(R.id.share_grid_view);

        List<String> rows = new ArrayList<>();
        // The adapter's items are strings: the gallery label first, then package names.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) rows.add((String) grid.getAdapter().getItem(i));
        assertEquals(Arrays.asList(screen.getString(R.string.in_gallery), "com.whatsapp"), rows);

        // Row 0 is the gallery row. The success toast appears after the photo has been written and
        // inserted.
        grid.getChildAt(0).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return screen.getString(R.string.share_successProcessingVideoMessage).equals(ShadowToast.getTextOfLatestToast());
            }
        });

        ContentValues row = lastInsert(screen, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        assertEquals("image/jpeg", row.getAsString(MediaStore.Images.Media.MIME_TYPE));
        String path = row.getAsString(MediaStore.Images.Media.DATA);
        // The photo is saved under the PicPlayPost folder, with a name made of eight date digits
        // and then two digits each for hour, minute and second.
        assertTrue(path, path.matches(".*/PicPlayPost/PicPlayPost_\\d{8}_\\d\\d_\\d\\d_\\d\\d\\.jpg"));
        Bitmap photo = decode(path);
        assertEquals(1280, photo.getWidth());
        assertColour(BORDER, photo, 5, 5);
    }

    @Test
    public void chosenAppGetsASendIntentWithTheRenderedPhoto() throws Exception {
        installSendTarget("com.whatsapp", "WhatsApp");
        final AppPickerForSharingActivity screen = openShareScreen();
        GridView grid = (GridView) screen.findViewById(R.id.share_grid_view);

        // Row 1 is the first installed send target, after the gallery row.
        grid.getChildAt(1).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(screen).peekNextStartedActivity() != null;
            }
        });

        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The send is aimed at the chosen package. The photo travels as a content URI whose
        // authority is the app's own package name.
        assertEquals("com.whatsapp", send.getPackage());
        assertEquals("image/*", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(screen.getPackageName(), stream.getAuthority());
        // Reading the photo back through that URI shows the URI can be opened by a receiver.
        Bitmap photo = BitmapFactory.decodeStream(screen.getContentResolver().openInputStream(stream));
        assertEquals(1280, photo.getWidth());
        ApplicationState state = (ApplicationState) screen.getApplication();
        // The application records the package it last shared to.
        assertEquals("com.whatsapp", state.getLastSharedPackage());
    }

    @Test
    public void photoThatCannotBeWrittenShowsTheShareError() throws Exception {
        final AppPickerForSharingActivity screen = openShareScreen();
        // a file stands where the PicPlayPost folder goes, so the renderer can't write its photo
        new FileOutputStream(new File(android.os.Environment.getExternalStorageDirectory(), "PicPlayPost")).close();
        GridView grid = (GridView) screen.findViewById(R.id.share_grid_view);

        grid.getChildAt(0).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return screen.getString(R.string.sessionException).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // A failed write must leave no gallery row.
        assertTrue("nothing put in the gallery", MediaStoreStandIn.images.isEmpty());
    }

    /**
     * Shares twice, to check that the second share also emits exactly one SHARED event and
     * terminates.
     */
    @Test
    public void facebookWithoutItsAppSendsEachPhotoAsAFileAndReportsEachResult() throws Exception {
        AppPickerForSharingActivity screen = openShareScreen();
        Share facebook = PicPlayPostModule.getInstance().createShareManager(screen, null).getShare(SocialService.FACEBOOK);
        File photo = new File(screen.getCacheDir(), "photo.jpg");

        for (int share = 1; share <= 2; share++) {
            TestSubscriber<Share.Event> result = new TestSubscriber<>();
            facebook.shareImage(photo.getPath()).subscribe(result);
            // no Facebook app here: the system chooser takes the photo
            Intent chooser = shadowOf(screen).getNextStartedActivity();
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Uri.fromFile(photo), send.getParcelableExtra(Intent.EXTRA_STREAM));
            // No activity actually ran, so the activity result is fed straight to the share. It
            // must become a single SHARED event.
            facebook.onActivityResult(4, Activity.RESULT_OK, null);
            assertEquals("share " + share, Arrays.asList(Share.Event.SHARED), result.getOnNextEvents());
            result.assertTerminalEvent();
        }
    }

    /**
     * The grid reuses row views. Passing row 0's view as the convertView for position 1 checks
     * that the click is rebound to the second package.
     */
    @Test
    public void morePickerRowReusedForAnotherAppSharesToThatApp() throws Exception {
        installSendTarget("com.whatsapp", "WhatsApp");
        installSendTarget("com.viber.voip", "Viber");
        ApplicationState state = (ApplicationState) RuntimeEnvironment.getApplication();
        LaunchApp.start(new Intent(state, FrameEditActivity.class));
        final SharePickerActivity picker = (SharePickerActivity) LaunchApp.start(new Intent(state, SharePickerActivity.class));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the grid comes half a second in
        GridView grid = (GridView) picker.findViewById(R.id.bouncyGridView);
        // Both installed targets are listed.
        assertEquals(2, grid.getAdapter().getCount());

        // the grid scrolls and hands the first app's row to the second app
        View row = grid.getAdapter().getView(1, grid.getAdapter().getView(0, null, grid), grid);
        row.performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(picker).peekNextStartedActivity() != null;
            }
        });

        // The started intent's package must be position 1's item, not the package the reused view
        // showed first.
        assertEquals(grid.getAdapter().getItem(1), shadowOf(picker).getNextStartedActivity().getPackage());
    }

    /**
     * A photo in a cell makes this a video share, so tapping the gallery row asks for a size. The
     * last entry is the automatic size.
     */
    @Test
    public void galleryInTheBestSizeForTheDeviceRendersTheVideoWithTheScreenKeptOn() throws Exception {
        final AppPickerForSharingActivity screen = openShareScreen();
        fill(((ApplicationState) screen.getApplication()).getFrameInstance(), 0, Color.RED); // a video share now
        GridView grid = (GridView) screen.findViewById(R.id.share_grid_view);

        grid.getChildAt(0).performClick();
        idle();
        AlertDialog sizes = (AlertDialog) ShadowDialog.getLatestDialog();
        int last = sizes.getListView().getAdapter().getCount() - 1;
        assertEquals(screen.getString(R.string.share_im_galleryAutomatic), sizes.getListView().getAdapter().getItem(last));
        // Choosing the last entry starts the render.
        shadowOf(sizes).clickOnItem(last);
        idle();

        // the host can't finish a video render, so it stays under way
        ActivityShareForPickerAppBinding panel = DataBindingUtil.getBinding(((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0));
        // While the render runs, the progress container stays visible and the screen is kept on.
        assertEquals(View.VISIBLE, panel.container.getVisibility());
        assertTrue("screen kept on", (screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // shareButton is used as cancel while the render runs, and yes is tapped in the dialog it
        // brings up.
        panel.shareButton.performClick();
        MainScreenTest.tapDialogButton(screen.getString(R.string.yes));
    }

    @Test
    public void cancelHoldsTheShareUntilTheUserAnswersNo() throws Exception {
        final AppPickerForSharingActivity screen = openShareScreen();
        GridView grid = (GridView) screen.findViewById(R.id.share_grid_view);
        grid.getChildAt(0).performClick();
        // the share starts; the user taps cancel before the photo comes back from the renderer
        Object shares = ReflectionHelpers.getField(screen, "shareViewModel");
        while (ReflectionHelpers.getField(shares, "subscription") == null) shadowOf(Looper.getMainLooper()).runOneTask();
        ActivityShareForPickerAppBinding panel = DataBindingUtil.getBinding(((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0));
        panel.shareButton.performClick();

        // The render still finishes and inserts its gallery row while the cancel question is open.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !MediaStoreStandIn.images.isEmpty();
            }
        });
        // Real time plus an idle gives any pending delivery a chance to run. No toast may appear
        // until the question is answered.
        Thread.sleep(200);
        idle();
        assertNull("nothing saved while asked", ShadowToast.getTextOfLatestToast());

        MainScreenTest.tapDialogButton(screen.getString(R.string.no));
        // Answering no lets the held share complete and show the success toast.
        assertEquals(screen.getString(R.string.share_successProcessingVideoMessage), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playgroundUploadReachesTheReplacementAndGivesBackThePageLink() throws Exception {
        AppPickerForSharingActivity screen = openShareScreen();
        byte[] video = new byte[40000];
        // Seeded, so the video bytes are the same on every run.
        new Random(7).nextBytes(video);

        // Collects each progress value as it is published. All values must lie between 10 and 100,
        // and the last must be 100.
        List<Integer> progress = new ArrayList<>();
        PublishSubject<Integer> reports = PublishSubject.create();
        reports.subscribe(progress::add);

        String link = uploadByMms(screen, video, reports);

        // the video's share, then the thumbnail's, each ending at 100
        assertEquals(100, (int) progress.get(progress.size() - 1));
        assertTrue(progress.toString(), progress.stream().allMatch(value -> value >= 10 && value <= 100));
        assertTrue(link, link.startsWith(System.getProperty("playground.api.url") + "/pages/"));
        String page = new String(get(link), StandardCharsets.UTF_8);
        // The page's first src and poster pair must return the exact video bytes and a thumbnail
        // matching the yellow frame registered at 1 s.
        Matcher links = Pattern.compile("src=\"([^\"]+)\" poster=\"([^\"]+)\"").matcher(page);
        assertTrue(page, links.find());
        assertArrayEquals("the video went to the video link", video, get(links.group(1)));
        byte[] thumbnail = get(links.group(2));
        assertColour(Color.YELLOW, BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length), 10, 10);
    }

    @Test
    public void shareScreensSavedStateHoldsTheFacebookSharesPendingCalls() throws Exception {
        AppPickerForSharingActivity screen = openShareScreen();
        Bundle saved = new Bundle();
        // performSaveInstanceState is called through reflection to fill the bundle the screen
        // would save. The pending-call key of the share library must be in it.
        ReflectionHelpers.callInstanceMethod(Activity.class, screen, "performSaveInstanceState",
                ReflectionHelpers.ClassParameter.from(Bundle.class, saved));
        assertTrue(String.valueOf(new ArrayList<>(saved.keySet())), saved.containsKey("com.facebook.internal.PendingCallStore.callIdArrayKey"));
    }

    @Test
    public void savedProfileTheServerDoesNotKnowIsMadeAgainBeforeTheUpload() throws Exception {
        AppPickerForSharingActivity screen = openShareScreen();
        // a login kept from an earlier run, for a profile the Playground no longer has
        screen.getPreferences(Context.MODE_PRIVATE).edit().putString("User", "{\"name\":\"gone\",\"services\":[]}").commit();

        String link = uploadByMms(screen, new byte[5000], PublishSubject.<Integer>create());

        assertEquals(200, ((HttpURLConnection) new URL(link).openConnection()).getResponseCode());
        assertTrue(screen.getPreferences(Context.MODE_PRIVATE).getString("User", "").matches(".*\"name\":\"user\\d+\".*"));
    }

    /** Shares a video by MMS, which uploads it through the Playground first; the page link it gets. */
    private static String uploadByMms(Activity screen, byte[] video, PublishSubject<Integer> progress) throws Exception {
        Share mms = PicPlayPostModule.getInstance().createShareManager(screen, null).getShare(SocialService.MMS);
        // The clip's bytes cannot be decoded here, so its width, height, duration and a frame at
        // 1,000,000 µs are registered for its path.
        File clip = new File(screen.getCacheDir(), "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(clip)) {
            out.write(video);
        }
        // what the device's decoder gives for the clip
        ShadowMediaMetadataRetriever.addMetadata(clip.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(clip.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        ShadowMediaMetadataRetriever.addMetadata(clip.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        ShadowMediaMetadataRetriever.addFrame(clip.getAbsolutePath(), 1000000L, solid(Color.YELLOW, 320, 240));
        Map<String, Object> metadata = new HashMap<>();
        metadata.put("title", "Holiday");
        // Blocks until the upload observable emits its single value, the page link.
        return mms.uploadVideo(clip.getPath(), metadata, progress).toBlocking().single();
    }

    /** The share screen as the editor's share button opens it, for an empty collage with a BORDER border. */
    private static AppPickerForSharingActivity openShareScreen() throws Exception {
        ApplicationState state = (ApplicationState) RuntimeEnvironment.getApplication();
        FrameEditActivity editor = (FrameEditActivity) LaunchApp.start(new Intent(state, FrameEditActivity.class));
        editor.onFrameColorChanged(BORDER);
        ActivityFrameEditBinding tools = DataBindingUtil.getBinding(((ViewGroup) editor.findViewById(android.R.id.content)).getChildAt(0));
        // button5 opens the share screen. The wait below ends once the grid has a child view for
        // every adapter item, so tests can click rows by index.
        tools.button5.performClick();
        final AppPickerForSharingActivity screen = (AppPickerForSharingActivity) LaunchApp.follow(editor);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                GridView grid = (GridView) screen.findViewById(R.id.share_grid_view);
                return grid.getAdapter() != null && grid.getChildCount() == grid.getAdapter().getCount();
            }
        });
        return screen;
    }

    private static void installSendTarget(String packageName, String label) throws Exception {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        packages.installPackage(info);
        ComponentName activity = new ComponentName(packageName, packageName + ".Send");
        packages.addActivityIfNotPresent(activity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        packages.addIntentFilterForActivity(activity, filter);
        packages.setApplicationIcon(packageName, new ColorDrawable(Color.GREEN));
    }

    private static ContentValues lastInsert(Activity activity, Uri table) {
        // Only the images table is recorded, so a request for any other table fails here.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, table);
        assertTrue("a row for " + table, !MediaStoreStandIn.images.isEmpty());
        return MediaStoreStandIn.images.get(MediaStoreStandIn.images.size() - 1);
    }

    /**
     * Makes a cache item with id cell+1 and a 400x300 bitmap of the colour. The collage keeps the
     * item, and the cell's placeholder is pointed at it, as for a picked photo.
     */
    private static void fill(PPPFrameInstance collage, int cell, int colour) {
        CacheItem item = new CacheItem(cell + 1, "photo" + cell + ".png", solid(colour, 400, 300), 0);
        collage.keepMedia(item);
        collage.getPlaceholder(cell).getMedia().setMediaItem(item);
    }

    private static Bitmap decode(String path) throws Exception {
        try (InputStream in = new FileInputStream(path)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    private static Bitmap solid(int colour, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        return bitmap;
    }

    private static void assertColour(int expected, Bitmap bitmap, float x, float y) {
        int actual = bitmap.getPixel(Math.round(x), Math.round(y));
        assertTrue(String.format("at %.0f,%.0f: %08x, not %08x", x, y, actual, expected), near(expected, actual));
    }

    /**
     * Red, green and blue must each differ by less than 40, and alpha is ignored. For example,
     * 0xFF00A000 matches a green of 0x90 (a difference of 16) but not 0x78 (a difference of 40).
     */
    private static boolean near(int expected, int actual) {
        return Math.abs(Color.red(expected) - Color.red(actual)) < 40
                && Math.abs(Color.green(expected) - Color.green(actual)) < 40
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 40;
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return (T) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static byte[] get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Fails unless the response code is 200, then reads to the end of the stream.
        assertEquals(url, 200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper while background work (render, package query, import) finishes. */
    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        // A 20 s wall-clock limit. The failure message includes the latest toast, to show which
        // error appeared.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) fail("timed out; last toast: " + ShadowToast.getTextOfLatestToast());
            idle();
            Thread.sleep(20);
        }
    }
}
