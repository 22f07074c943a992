/*
 * Drives the settings screen through Robolectric. Each test opens it from the main screen's
 * options menu, then either reads its list rows or taps one and checks the intent, activity,
 * dialog or saved choice that results. openSettings must run first, because it fills the main and
 * settings fields that rows, tap and version read. waitFor advances the paused main looper in 20
 * ms steps while also sleeping real time, so both posted UI work and background threads get a
 * chance to finish. After each test the recorded purchases are cleared, so an owned watermark in
 * one test is not seen by the next.
 */
package com.cyrotro.picplaypost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;
import com.android.billingclient.api.BillingClient;
import com.cyrotro.picplaypost.manager.ApplicationCache;
import com.cyrotro.picplaypost.manager.ApplicationState;
import com.cyrotro.picplaypost.ui.AboutThisVersion;
import com.cyrotro.picplaypost.ui.CodecTestActivity;
import com.cyrotro.picplaypost.ui.FrameEditActivity;
import com.cyrotro.picplaypost.ui.HelpActivity;
import com.cyrotro.picplaypost.ui.MainActivity;
import com.cyrotro.picplaypost.ui.PrivacyPolicyActivity;
import com.cyrotro.picplaypost.ui.SettingsActivity;
import com.cyrotro.picplaypost.ui.TermsOfServiceActivity;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Settings, opened from the main screen's menu, and the screens its rows open. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Set by openSettings. version() reads the package info through it, and the watermark test
     * delivers the settings result to it.
     */
    private MainActivity main;
    /**
     * Set by openSettings. rows() and tap() look up the list and the started activities on it, so
     * neither works before openSettings has run.
     */
    private SettingsActivity settings;

    /**
     * Order matters here. Permissions are answered before waiting on the watermark preference.
     * Activities started during launch are dropped before the menu item is selected. The method
     * returns only once the list has at least one laid-out row.
     */
    private void openSettings() throws Exception {
        main = (MainActivity) LaunchApp.start(LaunchApp.launchIntent());
        answerPermissions(main);
        // the main screen reads the purchases once it has its permissions
        waitFor(() -> ApplicationCache.getInstance().getPreferences().contains("personal_watermark"));
        // Leaves the queue empty, so the next activity queued is the one the settings menu item
        // starts.
        shadowOf(main).clearNextStartedActivities();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        settings = (SettingsActivity) LaunchApp.follow(main);
        answerPermissions(settings);
        // The adapter may be attached after the activity starts, and rows() returns an empty list
        // until then.
        waitFor(() -> !rows().isEmpty());
    }

    /** The system's answer to the activity's permission request, if it made one: all granted. */
    private static void answerPermissions(Activity activity) {
        // The request is null when the activity asked for nothing, and then nothing is answered.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            // The application is granted the permissions first, so later permission checks agree
            // with the callback.
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
            // A new int array holds only zeros, and zero is PERMISSION_GRANTED, so every requested
            // permission is reported as granted.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[request.requestedPermissions.length]);
        }
    }

    /**
     * Clears what recordPurchaseForTest recorded, so the watermark purchase in one test is not
     * treated as owned in a later one.
     */
    @After
    public void forgetPurchases() {
        BillingClient.clearPurchasesForTest();
    }

    /**
     * The check that waitFor polls; each call site passes a lambda.
     */
    interface Condition {
        boolean holds();
    }

    /**
     * Polls at most 250 times, and each round sleeps 20 ms of wall time and advances the main
     * looper 20 ms, which gives roughly 5 s in all. The final assertion evaluates the condition
     * once more, so a condition that becomes true on the last round still passes.
     */
    static void waitFor(Condition condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.holds(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue("timed out", condition.holds());
    }

    /** The list's rows, laid out in full, the header first. */
    private List<View> rows() {
        RecyclerView list = (RecyclerView) settings.findViewById(R.id.recycler_view);
        // Before the adapter is attached there are no rows. Returning an empty list lets
        // openSettings keep waiting instead of throwing.
        if (list.getAdapter() == null) return new ArrayList<>();
        // RecyclerView creates its child views only during layout, so the list is measured and
        // laid out by hand. The 5000 px height lets every row be bound as a child, which the title
        // test needs to compare the whole list.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 5000);
        // Runs any work the layout posted before the children are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    /**
     * Flattens a row to one string. A TextView gives its own text. A group joins its children's
     * non-empty texts depth-first with single spaces, so a header holding TextViews "App" and "v1"
     * gives "App v1". Any other view gives an empty string and is skipped by its parent.
     */
    private static String text(View view) {
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String child = text(((ViewGroup) view).getChildAt(i));
                if (!child.isEmpty()) out.append(out.length() > 0 ? " " : "").append(child);
            }
        }
        return out.toString();
    }

    /**
     * One flattened string per row, in the order the list holds its children, the header first.
     */
    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (View row : rows()) titles.add(text(row));
        return titles;
    }

    /** Taps the row with this title and waits for what the row starts. */
    private Intent tap(int title) throws Exception {
        // Cleared so that the peek after the click sees only what this tap starts.
        shadowOf(settings).clearNextStartedActivities();
        for (View row : rows()) {
            if (text(row).equals(settings.getString(title))) {
                // The dialog shown before the click, kept so the wait can tell when the row shows
                // a new one.
                Dialog shown = ShadowDialog.getLatestDialog();
                row.performClick();
                // A row may start an activity, finish the screen or show a dialog, and any of
                // these ends the wait. When the row only finished the screen or showed a dialog,
                // the peek below can return null.
                waitFor(() -> shadowOf(settings).peekNextStartedActivity() != null || settings.isFinishing()
                        || ShadowDialog.getLatestDialog() != shown);
                return shadowOf(settings).peekNextStartedActivity();
            }
        }
        // Reached when no row's flattened text equals the title string exactly.
        throw new AssertionError("no row " + settings.getString(title));
    }

    /**
     * Copies until read returns a count that is not positive, closes the stream, and decodes the
     * bytes as UTF-8.
     */
    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        in.close();
        return out.toString(StandardCharsets.UTF_8.name());
    }

    /**
     * The versionName from the package manager. It is used both in the header row and in the
     * feedback subject check.
     */
    private String version() throws Exception {
        return main.getPackageManager().getPackageInfo(main.getPackageName(), 0).versionName;
    }

    /**
     * The header row is the app name followed by the formatted version. The twelve titles after it
     * must appear in exactly this order, with no watermark row, because no purchase has been
     * recorded.
     */
    @Test
    public void listsItsRowsWithoutTheWatermarkRowWhenItIsNotOwned() throws Exception {
        openSettings();
        List<String> expected = new ArrayList<>();
        expected.add(main.getString(R.string.app_name) + " " + String.format(main.getString(R.string.app_v), version()));
        for (int title : new int[] {R.string.help, R.string.upgrades, R.string.share_logs, R.string.app_acapella,
                R.string.terms_of_service, R.string.privacy, R.string.rate_t, R.string.connect_facebook,
                R.string.connect_instagram, R.string.send_feedback, R.string.codec_test, R.string.about}) {
            expected.add(main.getString(title));
        }
        assertEquals(expected, titles());
    }

    @Test
    public void ownedWatermarkAddsItsRowWhichReturnsEditWatermarkToTheMainScreen() throws Exception {
        openSettings();
        assertFalse(titles().contains(main.getString(R.string.add_watermark)));
        // The purchase is recorded only after the list was first built, so the row can appear only
        // if the list is built again.
        BillingClient.recordPurchaseForTest("personal_watermark", BillingClient.SkuType.INAPP);
        // the upgrades screen refreshes what is owned; back from it, the list is built again
        Intent upgrades = tap(R.string.upgrades);
        Activity products = LaunchApp.follow(settings);
        products.onWindowFocusChanged(true); // the system focuses its window, where it asks for permissions
        answerPermissions(products);
        // Once this flag is true, the upgrades screen has refreshed the purchases into the cache.
        waitFor(() -> ApplicationCache.getInstance().getBoolean("personal_watermark"));
        products.onBackPressed();
        // Delivers the upgrades screen's result to settings as the answer to the intent that tap
        // returned. That result is what leads to the list being built again.
        shadowOf(settings).receiveResult(upgrades, shadowOf(products).getResultCode(), shadowOf(products).getResultIntent());
        // Index 1 is directly below the header, where the watermark row is expected.
        waitFor(() -> titles().get(1).equals(main.getString(R.string.add_watermark)));
        tap(R.string.add_watermark);
        // The watermark row finishes settings. Its result, handed to the main screen below, is
        // what starts the editor.
        assertTrue(settings.isFinishing());
        // The intent passed only stands for the request; the result code and data come from
        // settings.
        shadowOf(main).receiveResult(new Intent(main, SettingsActivity.class),
                shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        Intent editor = shadowOf(main).getNextStartedActivity();
        assertEquals(FrameEditActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals("edit_watermark", editor.getStringExtra("action"));
    }

    /**
     * For each row, checks the class of the opened activity and the URL its WebView last loaded.
     */
    @Test
    public void termsPrivacyHelpAndAboutOpenTheirPages() throws Exception {
        openSettings();
        Object[][] pages = {
            {R.string.terms_of_service, TermsOfServiceActivity.class, "https://files.example/TOS/TOS_en.html"},
            {R.string.privacy, PrivacyPolicyActivity.class, "file:///android_asset/privacy.html"},
            {R.string.help, HelpActivity.class, "file:///android_asset/help.html"},
            {R.string.about, AboutThisVersion.class, "http://www.studio.example/attribution/Attribution_v2.html"},
        };
        for (Object[] page : pages) {
            tap((Integer) page[0]);
            Activity opened = LaunchApp.follow(settings);
            assertEquals(page[1], opened.getClass());
            // AboutThisVersion names its WebView R.id.webview, while the other three use
            // R.id.webView.
            WebView web = (WebView) opened.findViewById(opened instanceof AboutThisVersion ? R.id.webview : R.id.webView);
            assertEquals(page[2], shadowOf(web).getLastLoadedUrl());
        }
        // the pages that ship with the app
        assertTrue(read(settings.getAssets().open("help.html")).contains("<h1>"));
        assertTrue(read(settings.getAssets().open("privacy.html")).contains("<h1>"));
    }

    /**
     * Declining the dialog still sends an email, only without an attachment. Accepting sends it
     * through a chooser, with read permission granted on the gzipped log it attaches.
     */
    @Test
    public void shareLogsSendsTheGzippedLogByEmailAndNoLogWhenDeclined() throws Exception {
        openSettings();
        tap(R.string.share_logs);
        MainScreenTest.tapDialogButton(settings.getString(R.string.cancel));
        waitFor(() -> shadowOf(settings).peekNextStartedActivity() != null);
        // The started intent wraps the email in EXTRA_INTENT, so the inner intent is the one
        // checked.
        Intent declined = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, declined.getAction());
        assertNull(declined.getParcelableExtra(Intent.EXTRA_STREAM));

        tap(R.string.share_logs);
        MainScreenTest.tapDialogButton(settings.getString(R.string.ok));
        waitFor(() -> shadowOf(settings).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        Uri attached = email.getParcelableExtra(Intent.EXTRA_STREAM);
        // Without this grant, the receiving app could not open the attached content URI.
        assertTrue((email.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // the attachment is the gzipped log, named as the code names it, with the app's own lines
        File gz = new File(Environment.getExternalStorageDirectory(), "PicPlayPost/picplaypost.log.gz");
        assertTrue(gz.isFile());
        // Reads the attachment back through the content resolver and gunzips it. The app's
        // permission.ok line must be among the logged lines.
        String log = read(new GZIPInputStream(settings.getContentResolver().openInputStream(attached)));
        assertTrue(log, log.contains("permission.ok"));
    }

    @Test
    public void shareLogsWithoutALogToDumpClosesItsProgressAndSendsNoLog() throws Exception {
        openSettings();
        // The current value is kept so the finally block can restore it for the other tests.
        String logcat = System.getProperty("logcat.command");
        // a device whose logcat can't be run: there is no log to zip
        System.setProperty("logcat.command", new File("stubs/bin/no-logcat").getAbsolutePath());
        try {
            tap(R.string.share_logs);
            MainScreenTest.tapDialogButton(settings.getString(R.string.ok));
            // The progress dialog must appear first, so that it can be checked afterwards as no
            // longer showing.
            waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
            Dialog progress = ShadowDialog.getLatestDialog();
            waitFor(() -> shadowOf(settings).peekNextStartedActivity() != null);
            Intent email = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, email.getAction());
            assertNull(email.getParcelableExtra(Intent.EXTRA_STREAM));
            // The progress dialog is closed even though there was no log to zip.
            assertFalse(progress.isShowing());
        } finally {
            System.setProperty("logcat.command", logcat);
        }
    }

    /**
     * The subject must carry both the versionName and the device's SDK level. Feedback is sent
     * with no attachment.
     */
    @Test
    public void feedbackBuildsItsEmailWithTheVersionInTheSubject() throws Exception {
        openSettings();
        Intent chooser = tap(R.string.send_feedback);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals(Arrays.asList(main.getString(R.string.feedback_email)),
                Arrays.asList(email.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        String subject = email.getStringExtra(Intent.EXTRA_SUBJECT);
        assertTrue(subject, subject.contains(version()));
        assertTrue(subject, subject.contains(String.valueOf(Build.VERSION.SDK_INT)));
        assertNull(email.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /**
     * Registers a decoder-only codec whose capabilities claim the given mime at 1920x1080, with
     * the flexible YUV420 colour format.
     */
    private static void addDecoder(String name, String mime) {
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(false)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(mime, 1920, 1080))
                        .setIsEncoder(false)
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible})
                        .build())
                .build());
    }

    /**
     * Three decoders are registered, but only the two for video/avc are expected in the list,
     * which matches the picked video's only track.
     */
    @Test
    public void codecTestListsTheDecodersAndKeepsTheOneChosen() throws Exception {
        // the decoders the device reports, and a video picked from the gallery
        addDecoder("OMX.google.h264.decoder", "video/avc");
        addDecoder("OMX.vendor.video.decoder.avc", "video/avc");
        addDecoder("OMX.google.vp8.decoder", "video/x-vnd.on2.vp8");
        Uri video = Uri.parse("content://media/external/video/media/7");
        // The metadata and the extractor track are keyed by this data source, so they are found
        // when the same URI string is opened.
        DataSource source = DataSource.toDataSource(video.toString());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "video/mp4");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
        // One video/avc track at 320x240, with a 16-byte sample.
        ShadowMediaExtractor.addTrack(source, MediaFormat.createVideoFormat("video/avc", 320, 240), new byte[16]);

        openSettings();
        tap(R.string.codec_test);
        CodecTestActivity codecTest = (CodecTestActivity) LaunchApp.follow(settings);
        codecTest.findViewById(R.id.pick_button).performClick();
        // The pick button starts an ACTION_PICK for a result. The result is fed back with the
        // video URI as its data.
        ShadowActivity.IntentForResult pick = shadowOf(codecTest).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(codecTest).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(video));

        ViewGroup list = (ViewGroup) codecTest.findViewById(R.id.thumbnail_list_view);
        // Waits until both rows exist and the second is laid out to the right of the first,
        // because performItemClick below is given that child.
        waitFor(() -> list.getChildCount() == 2 && list.getChildAt(1).getLeft() > 0);
        // the device's own decoder first, then Google's; the first is chosen at once
        assertEquals("OMX.vendor.video.decoder.avc", text(list.getChildAt(0)));
        assertEquals("OMX.google.h264.decoder", text(list.getChildAt(1)));
        TextView selected = (TextView) codecTest.findViewById(R.id.selected_codec);
        assertTrue(text(selected), text(selected).endsWith(" OMX.vendor.video.decoder.avc"));

        // the list's item click for the second; a tap itself is taken by its Button (HorizontalListView)
        ((AdapterView<?>) list).performItemClick(list.getChildAt(1), 1, 1);
        assertTrue(text(selected), text(selected).endsWith(" OMX.google.h264.decoder"));
        // The chosen decoder is kept on the application's import info, which outlives the screen.
        ApplicationState state = (ApplicationState) codecTest.getApplication();
        assertEquals("OMX.google.h264.decoder", state.getImportVideoInfo().getTestCodec());

        // Done finishes the codec test screen. Opening it again must still show the decoder kept
        // before.
        shadowOf(codecTest).clickMenuItem(R.id.menu_done);
        assertTrue(codecTest.isFinishing());
        // opened again, it shows the one kept
        tap(R.string.codec_test);
        TextView again = (TextView) LaunchApp.follow(settings).findViewById(R.id.selected_codec);
        // On reopening, selected_codec must be visible and end with the decoder chosen earlier.
        assertEquals(View.VISIBLE, again.getVisibility());
        assertTrue(text(again), text(again).endsWith(" OMX.google.h264.decoder"));
    }
}
