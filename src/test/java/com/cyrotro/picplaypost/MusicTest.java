/*
 * Robolectric tests of the music screens: the song picker opened from the frame editor, its
 * search, "use song" with the audio trim, and the music video search with its viewer. Tests drive
 * real views, then poll the main looper with waitFor while the app's downloads run. The expected
 * data is fetched separately with download and json from URLs named in the itunes.feed.url,
 * itunes.s3.url and itunes.api.url system properties, then compared with the files the app saved.
 * Results of child activities are passed back by hand through receiveResult, so each screen's
 * returned intent reaches the screen that started it.
 */
package com.cyrotro.picplaypost;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.VideoView;
import com.cyrotro.picplaypost.bo.SongInfo;
import com.cyrotro.picplaypost.databinding.ActivityFrameEditBinding;
import com.cyrotro.picplaypost.manager.ApplicationState;
import com.cyrotro.picplaypost.ui.AudioTrimActivity;
import com.cyrotro.picplaypost.ui.FrameEditActivity;
import com.cyrotro.picplaypost.ui.ItunesMusicActivity;
import com.cyrotro.picplaypost.ui.MusicVideoSearchActivity;
import com.cyrotro.picplaypost.ui.MusicVideoViewActivity;
import com.cyrotro.picplaypost.ui.controls.RangeSeekBar;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * Music: the iTunes song picker on the replacement's feed, search and S3 buckets, "use song", the
 * audio trim, and the music video search with its player.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MusicTest.RxOnRobolectric.class)
public class MusicTest {

    /**
     * RxJava 1 reads the API level through the system class loader, where android.os.Build can't
     * initialize under Robolectric; here it reads the sandbox's.
     */
    @Implements(className = "rx.internal.util.PlatformDependent")
    public static class RxOnRobolectric {
        /**
         * Robolectric matches a shadow method by name and signature, so this must stay a protected
         * static int method with no parameters. The SDK level comes from the test's configuration.
         */
        @Implementation
        protected static int resolveAndroidApiVersion() {
            return Build.VERSION.SDK_INT;
        }
    }

    /**
     * These ids come from the picker's own R class, not the app's. ID_TITLE, ID_USE and ID_MEDIA
     * are looked up inside each list row.
     */
    private static final int ID_TREND_LIST = com.lorbelix.itunesmusicsdk.R.id.idMSITrendList;
    private static final int ID_SEARCH_LIST = com.lorbelix.itunesmusicsdk.R.id.idMSISearchList;
    private static final int ID_TITLE = com.lorbelix.itunesmusicsdk.R.id.idMSITextView1;
    private static final int ID_USE = com.lorbelix.itunesmusicsdk.R.id.idMSIUseSongButton;
    private static final int ID_MEDIA = com.lorbelix.itunesmusicsdk.R.id.idMSIMediaController;

    /**
     * ShadowMediaPlayer asks this provider about every data source it is given, and a source it
     * has no info for cannot be prepared. The 30000 ms duration set here is why
     * songTrimReturnsItsRange expects an end of 30000.
     */
    @Before
    public void hostMediaPlayerKnowsEverySource() {
        // the host's media player: every song and video it is given lasts 30 seconds
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
    }

    @Test
    public void trendingSongsListFromTheReplacement() throws Exception {
        ItunesMusicActivity picker = startPicker();

        List<String> featured = new ArrayList<>();
        // The feed's featuredMusic array is read without going through the app, keeping each
        // trackCensoredName in order. The picker's rows must therefore match the feed's titles in
        // the same order and number.
        for (JsonElement song : json(System.getProperty("itunes.feed.url") + "/androidFeaturediMusic.json")
                .getAsJsonObject().getAsJsonArray("featuredMusic")) {
            featured.add(song.getAsJsonObject().get("trackCensoredName").getAsString());
        }
        // Without this check, an empty feed and an empty list would pass the comparison below.
        assertFalse(featured.isEmpty());
        assertEquals(featured, titles(picker.findViewById(ID_TREND_LIST)));
        // A visible scroll view and a hidden progress bar mean loading has finished.
        assertEquals(View.VISIBLE, picker.findViewById(com.lorbelix.itunesmusicsdk.R.id.idMSIScrollView3).getVisibility());
        assertEquals(View.GONE, picker.findViewById(com.lorbelix.itunesmusicsdk.R.id.idMSIProgress).getVisibility());
    }

    @Test
    public void searchListsOnlyMatchingSongs() throws Exception {
        ItunesMusicActivity picker = startPicker();
        search(picker, "love");
        ViewGroup results = picker.findViewById(ID_SEARCH_LIST);
        // Results arrive after the submit, so the test polls until at least one row exists.
        waitFor(() -> results.getChildCount() > 0);

        // Lists compare element by element, so the order counts. "Harbor Love" also matching shows
        // the query is not only matched as a title prefix.
        assertEquals(Arrays.asList("Love in the Rain", "Harbor Love"), titles(results));
        assertEquals(View.GONE, picker.findViewById(com.lorbelix.itunesmusicsdk.R.id.idMSIScrollView3).getVisibility());
    }

    @Test
    public void searchThatMatchesNothingShowsTheErrorMessage() throws Exception {
        ItunesMusicActivity picker = startPicker();
        search(picker, "zzyzx");
        // A query with no match produces a toast instead of rows, so the test waits for any toast
        // to appear.
        waitFor(() -> ShadowToast.getLatestToast() != null);

        TextView message = ShadowToast.getLatestToast().getView().findViewById(android.support.v7.appcompat.R.id.text);
        assertEquals(picker.getString(com.lorbelix.itunesmusicsdk.R.string.message_error), message.getText().toString());
        // The search list must also stay empty.
        assertEquals(0, ((ViewGroup) picker.findViewById(ID_SEARCH_LIST)).getChildCount());
    }

    @Test
    public void useSongSetsTheCurrentSongThatTheRenderReads() throws Exception {
        ItunesMusicActivity picker = startPicker();
        ViewGroup trending = picker.findViewById(ID_TREND_LIST);

        // the feed doesn't allow every song: a song the music bucket lacks can't be used
        View notInBucket = selectRow(trending, "Midnight Drive");
        assertEquals(View.GONE, notInBucket.findViewById(ID_USE).getVisibility());

        // useSong returns the intent the picker started for the trim, without running the trim
        // itself.
        Intent trim = useSong(picker, "Summer Lights");
        ApplicationState appState = (ApplicationState) RuntimeEnvironment.getApplication();
        SongInfo song = appState.getMediaManager().getMusic();
        assertTrue(appState.getMediaManager().hasMusic());
        // The saved file must equal, byte for byte, the object fetched directly from the music
        // bucket path under the s3 URL.
        assertArrayEquals(download(System.getProperty("itunes.s3.url") + "/music.preview.lorbelix.co/1001.m4a"),
                Files.readAllBytes(new File(song.getPath()).toPath()));
        // The artwork is fetched from the API URL with "/api" removed. An API URL ending in /api
        // therefore gives the same host followed by /media/artwork/....
        assertArrayEquals(download(System.getProperty("itunes.api.url").replace("/api", "") + "/media/artwork/1001/600x600bb.png"),
                song.getArtwork());
        // the whole song from the bucket is trimmed freely, not as a 30-second preview
        assertEquals(0, trim.getIntExtra("SONGTYPE", 0));
        assertEquals("Summer Lights", trim.getStringExtra("TITLE"));
        assertEquals("Neon Harbor", trim.getStringExtra("USERNAME"));
    }

    @Test
    public void feedForAllMusicUsesEverySongAsItsThirtySecondPreview() throws Exception {
        // The server setting is static, so the finally block turns it off again to keep it from
        // leaking into later tests.
        replacements.ItunesServer.setUseAllMusic(true);
        try {
            ItunesMusicActivity picker = startPicker();
            // not in the music bucket, but usable: as Apple's preview, trimmed in preview mode
            Intent trim = useSong(picker, "Midnight Drive");
            SongInfo song = ((ApplicationState) RuntimeEnvironment.getApplication()).getMediaManager().getMusic();
            assertArrayEquals(download(System.getProperty("itunes.api.url").replace("/api", "") + "/media/preview/1002.m4a"),
                    Files.readAllBytes(new File(song.getPath()).toPath()));
            // The song type is compared with a fixed value that differs from the 0 of the bucket
            // case.
            assertEquals(2131427385, trim.getIntExtra("SONGTYPE", 0));

            // The trim screen is built from the picker's pending start, so its labels reflect the
            // extras checked above.
            AudioTrimActivity trimActivity = (AudioTrimActivity) LaunchApp.follow(picker);
            assertEquals("Midnight Drive", ((TextView) trimActivity.findViewById(R.id.title_text)).getText().toString());
            assertEquals("Velvet Static", ((TextView) trimActivity.findViewById(R.id.username_text)).getText().toString());
            assertEquals("Use 30 second preview", ((TextView) trimActivity.findViewById(R.id.detail_text)).getText().toString());
        } finally {
            replacements.ItunesServer.setUseAllMusic(false);
        }
    }

    @Test
    public void songTrimReturnsItsRange() throws Exception {
        ItunesMusicActivity picker = startPicker();
        useSong(picker, "Love in the Rain");
        // The request is kept so that receiveResult below can route the trim's result back under
        // the picker's original request.
        ShadowActivity.IntentForResult request = shadowOf(picker).getNextStartedActivityForResult();
        AudioTrimActivity trimActivity = (AudioTrimActivity) LaunchApp.follow(picker);

        // a tap on the bar's first third moves the start there
        RangeSeekBar<?> bar = trimActivity.findViewById(R.id.seekbar_range);
        // The touch lands a third of the way along the bar, at half its height. A down and an up
        // 10 ms apart act as a tap.
        float x = bar.getWidth() / 3f;
        float y = bar.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
        // Values are in milliseconds of the 30000 ms media. The tap must raise the start above 0
        // while the end stays at the full 30000.
        int start = bar.getSelectedMinValue().intValue();
        int end = bar.getSelectedMaxValue().intValue();
        assertTrue(start > 0 && end == 30000);

        // Saving must set RESULT_OK on the trim. receiveResult then hands that code and intent to
        // the picker as its activity result.
        shadowOf(trimActivity).clickMenuItem(R.id.audio_trim_action_save);
        assertEquals(Activity.RESULT_OK, shadowOf(trimActivity).getResultCode());
        shadowOf(picker).receiveResult(request.intent, shadowOf(trimActivity).getResultCode(), shadowOf(trimActivity).getResultIntent());

        // The picker finishes with OK, and the media manager's song must carry the same start and
        // end the bar showed.
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        SongInfo song = ((ApplicationState) RuntimeEnvironment.getApplication()).getMediaManager().getMusic();
        assertEquals(start, song.getStartTime());
        assertEquals(end, song.getEndTime());
    }

    @Test
    public void songTrimShowsTheSongsTitleAndArtist() throws Exception {
        ItunesMusicActivity picker = startPicker();
        useSong(picker, "Summer Lights");
        AudioTrimActivity trimActivity = (AudioTrimActivity) LaunchApp.follow(picker);
        assertEquals("Summer Lights", ((TextView) trimActivity.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Neon Harbor", ((TextView) trimActivity.findViewById(R.id.username_text)).getText().toString());
    }

    @Test
    public void musicVideoSearchFromTheEditorPlaysTheDownloadedFileAndHandsItToTheSelectedCell() throws Exception {
        Activity editor = ImportTest.chooseSourceForSecondCell(R.string.frame_edit_source_music_video);
        // The editor's request is kept for the final receiveResult, which hands the video back to
        // it.
        Intent request = shadowOf(editor).getNextStartedActivityForResult().intent;
        MusicVideoSearchActivity videos = (MusicVideoSearchActivity) LaunchApp.follow(editor);
        ListView list = videos.findViewById(R.id.music_video_list);
        // trending: the feed's third video isn't in the video bucket, so it isn't listed
        waitFor(() -> list.getAdapter().getCount() > 0);
        assertEquals(2, list.getAdapter().getCount());

        // The search replaces the list, so the test waits for exactly one entry.
        search(videos, "paper");
        waitFor(() -> list.getAdapter().getCount() == 1);
        // populateItems lays out the ListView's child views; until then the adapter has an item
        // but getChildAt(0) may be null.
        shadowOf(list).populateItems();
        list.getChildAt(0).performClick();
        // The click leads to a started activity only after its work completes, so the test waits
        // for one to be recorded.
        waitFor(() -> shadowOf(videos).peekNextStartedActivity() != null);

        Intent viewing = shadowOf(videos).getNextStartedActivityForResult().intent;
        MusicVideoViewActivity viewer = (MusicVideoViewActivity) LaunchApp.follow(videos);
        assertEquals("Ada Fields", ((TextView) viewer.findViewById(R.id.idMVVLabel1)).getText().toString());
        assertEquals("Paper Planes (Video)", ((TextView) viewer.findViewById(R.id.idMVVLabel2)).getText().toString());
        // The video view's URI string is used as a file path, and that file must equal the object
        // in the video bucket.
        String played = shadowOf((VideoView) viewer.findViewById(R.id.idMVVVideoView)).getVideoURIString();
        assertNotNull(played);
        assertArrayEquals(download(System.getProperty("itunes.s3.url") + "/mv.preview.lorbelix.co/2004.mp4"),
                Files.readAllBytes(new File(played).toPath()));

        // leaving the viewer hands its file back through the search to the editor
        viewer.onBackPressed();
        // Results go back one step at a time, viewer to search and then search to editor, each
        // using the intent of its own request.
        shadowOf(videos).receiveResult(viewing, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
        assertTrue(videos.isFinishing());
        shadowOf(editor).receiveResult(request, shadowOf(videos).getResultCode(), shadowOf(videos).getResultIntent());
        ImportTest.assertImportedIntoSecondCell();
    }

    // ----- the app's steps

    /** The editor's music button starts the picker; it is up once the trending rows are in. */
    private static ItunesMusicActivity startPicker() throws Exception {
        FrameEditActivity editor = (FrameEditActivity) LaunchApp.start(
                new Intent(RuntimeEnvironment.getApplication(), FrameEditActivity.class));
        // getBinding returns the binding attached to the editor's inflated root, the first child
        // of android.R.id.content.
        ActivityFrameEditBinding tools = DataBindingUtil.getBinding(((ViewGroup) editor.findViewById(android.R.id.content)).getChildAt(0));
        tools.button4.performClick();
        ItunesMusicActivity picker = (ItunesMusicActivity) LaunchApp.follow(editor);
        // the record of started activities is the application's: drop the editor's start
        shadowOf(editor).getNextStartedActivityForResult();
        ViewGroup trending = picker.findViewById(ID_TREND_LIST);
        // The picker counts as up only once the trending rows have been added.
        waitFor(() -> trending.getChildCount() > 0);
        return picker;
    }

    /** Taps a row; it is selected once its bucket check has answered and its preview plays. */
    private static View selectRow(ViewGroup list, String title) throws Exception {
        View row = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            // The loop keeps the last row with the title, not the first. When there is none,
            // assertNotNull fails with the title as its message.
            if (((TextView) list.getChildAt(i).findViewById(ID_TITLE)).getText().toString().equals(title)) row = list.getChildAt(i);
        }
        assertNotNull(title, row);
        row.performClick();
        View media = row.findViewById(ID_MEDIA);
        waitFor(media::isSelected);
        return row;
    }

    /** "Use song" on a trending row; returns the audio trim's intent the picker starts with it. */
    private static Intent useSong(ItunesMusicActivity picker, String title) throws Exception {
        View row = selectRow(picker.findViewById(ID_TREND_LIST), title);
        View use = row.findViewById(ID_USE);
        // A hidden use button fails the test here, before the click.
        assertEquals(View.VISIBLE, use.getVisibility());
        use.performClick();
        // peek leaves the entry in the record, so a caller can still take it with
        // getNextStartedActivityForResult, as songTrimReturnsItsRange does.
        waitFor(() -> shadowOf(picker).peekNextStartedActivityForResult() != null);
        Intent trim = shadowOf(picker).peekNextStartedActivityForResult().intent;
        assertEquals(AudioTrimActivity.class.getName(), trim.getComponent().getClassName());
        return trim;
    }

    /** Submits a query in the screen's search action view. */
    private static void search(Activity activity, String query) throws Exception {
        SearchView searchView = null;
        // The search view may not be in the window yet. Up to 50 rounds of 20 ms of looper time,
        // about one second, are allowed for it to appear.
        for (int i = 0; i < 50 && searchView == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            searchView = find(activity.getWindow().getDecorView(), SearchView.class);
        }
        assertNotNull("the search action view", searchView);
        // The view is expanded first. setQuery with submit true then fires the query's submit, and
        // the idle runs what that posts.
        searchView.setIconified(false);
        searchView.setQuery(query, true);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ----- helpers

    private static <T extends View> T find(View view, Class<T> type) {
        // Depth-first search returning the first view of the type, checking each view before its
        // children; null when none matches.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static List<String> titles(ViewGroup rows) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Every row must hold a TextView with ID_TITLE, or this line throws.
            titles.add(((TextView) rows.getChildAt(i).findViewById(ID_TITLE)).getText().toString());
        }
        return titles;
    }

    /** Runs the main looper until the condition holds; the app's downloads run on their own threads. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 rounds of an idle and a 25 ms sleep, about 5 seconds. The sleep lets other
        // threads progress, and the idle runs what they posted to the main looper. A last idle and
        // check follow, failing with "timed out".
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    private static byte[] download(String url) throws Exception {
        // The URL is opened here, outside the app, so the expected bytes don't depend on the app's
        // own download code.
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    private static JsonElement json(String url) throws Exception {
        // The downloaded bytes are decoded as UTF-8 before Gson parses them.
        return new JsonParser().parse(new String(download(url), "UTF-8"));
    }
}
