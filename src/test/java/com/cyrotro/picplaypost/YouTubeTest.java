/*
 * Drives the YouTube search screen, the player and its auto trim under Robolectric, with
 * RxOnRobolectric registered through the class's Config so RxJava can start in the sandbox. Each
 * test starts a screen through LaunchApp, acts on its views, and then polls with waitUntil,
 * because results, loaded videos and dialogs arrive later on the main looper. The screens are read
 * back through small view-tree walkers: titles for the search rows, texts and text for any text
 * under a view, and findText to reach a button or message. The auto-trim test passes the result
 * intent from the player to the search screen and then on to the editor.
 */
package com.cyrotro.picplaypost;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.os.Build;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;
import android.widget.TextView;
import com.cyrotro.picplaypost.databinding.ItemYoutubeBBinding;
import com.cyrotro.picplaypost.ui.YouTubeActivityB;
import com.cyrotro.picplaypost.ui.YouTubePlayerActivityB;
import com.cyrotro.picplaypost.utils.UriUtils;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

/** A YouTube video as a clip: the search screen, the player and its auto trim. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = YouTubeTest.RxOnRobolectric.class)
public class YouTubeTest {

    /**
     * RxJava 1 reads the API level through the system class loader, where android.os.Build can't
     * initialize under Robolectric; here it reads the sandbox's.
     */
    @Implements(className = "rx.internal.util.PlatformDependent")
    public static class RxOnRobolectric {
        /**
         * Replaces the static method of the named class with this body, so the API level comes
         * from the sandbox's Build instead of the one RxJava would load itself.
         */
        @Implementation
        protected static int resolveAndroidApiVersion() {
            return Build.VERSION.SDK_INT;
        }
    }

    @Test
    public void searchListsTheMatchingVideos() throws Exception {
        Activity search = search("cat");
        // Waiting for both rows to be bound before comparing keeps the order check from running on
        // a half-filled list.
        waitUntil(() -> titles(search).size() == 2);
        assertEquals(List.of("Cat plays the piano", "Sleepy cat nap"), titles(search));
        assertEquals("2 videos", text(search, R.id.resultCountText));
        // The empty-state title sits inside a container, and it is that parent which is hidden
        // while results show.
        assertEquals(View.GONE, ((View) search.findViewById(R.id.youtube_b_title).getParent()).getVisibility());
    }

    @Test
    public void searchThatMatchesNothingShowsTheEmptyState() throws Exception {
        Activity search = search("zebra");
        // Waits on the prefix alone; the full message, quotes around the query included, is then
        // checked exactly.
        waitUntil(() -> text(search, R.id.youtube_b_title).startsWith("No videos"));
        assertEquals("No videos match “zebra”.", text(search, R.id.youtube_b_title));
        assertEquals(View.VISIBLE, ((View) search.findViewById(R.id.youtube_b_title).getParent()).getVisibility());
        // The adapter count shows that no rows exist at all, not merely that none are attached.
        assertEquals(0, ((RecyclerView) search.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
    }

    @Test
    public void choosingAVideoOpensThePlayerWithItsTitleAndDescription() throws Exception {
        Activity search = search("surf");
        Activity player = choose(search, "Dog surfing at the beach");
        // The player learns which video to load only from this extra, taken from the tapped row.
        assertEquals("d0gSurf02Bq", player.getIntent().getStringExtra("videoid"));
        // Once loaded, the player's list shows the title first and then the description.
        assertEquals(List.of("Dog surfing at the beach", "A corgi rides a small wave all the way to the shore."),
                texts(player.findViewById(R.id.recycler_view)));
    }

    @Test
    public void autoTrimBringsTheVideoFileBackToTheEditorsSelectedCell() throws Exception {
        Activity editor = ImportTest.chooseSourceForSecondCell(R.string.frame_edit_source_youtube);
        // The editor's outgoing request is kept so that the final result can be delivered against
        // it, matching its request code.
        Intent request = shadowOf(editor).getNextStartedActivityForResult().intent;
        Activity search = LaunchApp.follow(editor);
        ((SearchView) search.findViewById(R.id.searchInput)).setQuery("waves", true);
        Activity player = choose(search, "Ocean waves at sunset");
        // Returns true when the activity handled the menu item.
        assertTrue(shadowOf(player).clickMenuItem(R.id.action_auto_trim));
        // The player finishes only after the trimmed file is written and the result is set.
        waitUntil(player::isFinishing);

        Intent clip = shadowOf(player).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());
        assertEquals("use", clip.getStringExtra("use"));
        File file = new File(clip.getData().getPath());
        assertEquals("s3aWaves3Cx.mp4", file.getName());
        assertEquals("MP4", UriUtils.getUriFileType(search, clip.getData()));
        byte[] bytes = Files.readAllBytes(file.toPath());
        // An MP4 file opens with a box whose type, at bytes 4 to 8, is "ftyp".
        assertArrayEquals("ftyp".getBytes(), Arrays.copyOfRange(bytes, 4, 8));

        // the search screen hands the clip on to the editor that started it
        shadowOf(search).receiveResult(shadowOf(search).getNextStartedActivityForResult().intent, Activity.RESULT_OK, clip);
        assertTrue(search.isFinishing());
        assertEquals(clip.getData(), shadowOf(search).getResultIntent().getData());
        // Completes the chain: editor to search to player, and back the same way.
        shadowOf(editor).receiveResult(request, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        ImportTest.assertImportedIntoSecondCell();
    }

    @Test
    public void playerErrorsAreShownAndLeaveAWayOn() throws Exception {
        // a video that YouTube doesn't know: the retry dialog, whose "No" closes the player
        Activity unknown = LaunchApp.start(player("missing0000"));
        // The retry dialog appears only once the load fails, so it is awaited rather than checked
        // at once.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), unknown.getString(R.string.no)).performClick();
        waitUntil(unknown::isFinishing);

        // a video without an mp4 stream can't be trimmed: the player says so and stays, to try again
        Activity webm = LaunchApp.start(player("h4rbourCam6"));
        waitUntil(() -> texts(webm.findViewById(R.id.recycler_view)).size() == 2);
        // A hand-built menu keeps hold of the real MenuItem, so its enabled state can be read
        // before and after the failed load.
        Menu menu = new RoboMenu(webm);
        webm.onCreateOptionsMenu(menu);
        MenuItem trim = menu.findItem(R.id.action_auto_trim);
        webm.onOptionsItemSelected(trim);
        // The item stays disabled while the trim is loading.
        assertFalse(trim.isEnabled());
        String error = webm.getString(R.string.trimmer_load_error);
        waitUntil(() -> findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), error) != null);
        // Re-enabled once the error is shown, so the user can try again without leaving.
        assertTrue(trim.isEnabled());
        assertFalse(webm.isFinishing());
    }

    @Test
    public void autoTrimBeforeTheVideoHasLoadedHandsBackNoEarlierVideo() throws Exception {
        // A first trim finishes with its own file; the next player must not reuse it.
        Activity earlier = choose(search("waves"), "Ocean waves at sunset");
        assertTrue(shadowOf(earlier).clickMenuItem(R.id.action_auto_trim));
        waitUntil(earlier::isFinishing);

        // this video never loads, so the trim has no file of its own to hand back
        Activity unknown = LaunchApp.start(player("missing0000"));
        assertTrue(shadowOf(unknown).clickMenuItem(R.id.action_auto_trim));
        // With no file of its own, the player sets no result and stays open.
        assertFalse(unknown.isFinishing());
    }

    private static Intent player(String videoId) {
        // Uses the same "videoid" extra that the search screen puts on the intent when a row is
        // chosen.
        return new Intent(RuntimeEnvironment.getApplication(), YouTubePlayerActivityB.class).putExtra("videoid", videoId);
    }

    /** Starts the search screen as the editor would and submits the query. */
    private static Activity search(String query) throws Exception {
        Activity search = LaunchApp.start(new Intent(RuntimeEnvironment.getApplication(), YouTubeActivityB.class));
        ((SearchView) search.findViewById(R.id.searchInput)).setQuery(query, true);
        return search;
    }

    /** Taps the result with this title and follows into the player until it shows the video. */
    private static Activity choose(Activity search, String title) throws Exception {
        // Only rows already bound to views can be tapped, so the wait is for the title itself.
        waitUntil(() -> titles(search).contains(title));
        RecyclerView list = search.findViewById(R.id.recycler_view);
        // Scans only the rows attached to the RecyclerView and clicks each one whose title
        // matches.
        for (int i = 0; i < list.getChildCount(); i++) {
            ItemYoutubeBBinding row = DataBindingUtil.getBinding(list.getChildAt(i));
            if (row != null && title.contentEquals(row.titleText.getText())) row.getRoot().performClick();
        }
        // Starts the activity that the tap requested from the search screen.
        Activity player = LaunchApp.follow(search);
        assertTrue(player instanceof YouTubePlayerActivityB);
        // The player counts as showing the video once its title and description are both in its
        // list.
        waitUntil(() -> texts(player.findViewById(R.id.recycler_view)).size() == 2);
        return player;
    }

    private static List<String> titles(Activity search) {
        List<String> titles = new ArrayList<>();
        RecyclerView list = search.findViewById(R.id.recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            ItemYoutubeBBinding row = DataBindingUtil.getBinding(list.getChildAt(i));
            // Rows with an empty title are skipped, as they hold no result yet.
            if (row != null && row.titleText.getText().length() > 0) titles.add(row.titleText.getText().toString());
        }
        return titles;
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Walks depth first, so texts come out in view-tree order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    private static String text(Activity activity, int id) {
        // Joins every piece of text under the view, so a label split over several TextViews still
        // reads as one string.
        return String.join("", texts(activity.findViewById(id)));
    }

    private static View findText(View view, String text) {
        // Returns the first match found depth first, or null if no TextView holds exactly this
        // text.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Runs the main looper, where the answers of the replacement server arrive, until the condition holds. */
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // After 20 seconds the wait fails with an AssertionError instead of hanging the test.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // The sleep lets background threads move forward, and idling for 20 ms moves the
            // looper clock, so posted and delayed messages run between checks.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }
}
