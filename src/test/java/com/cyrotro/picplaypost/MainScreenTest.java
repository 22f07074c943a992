/*
 * Robolectric tests of the main activity, started through LaunchApp with its launch intent. They
 * cover the frame pager's page count, an aspect-ratio button, taps on locked and unlocked frames,
 * and the options menu. Each test gets a fresh activity and the ApplicationState application from
 * start(). It then drives views or onOptionsItemSelected directly and checks either that state or
 * the next activity the shadow recorded. Dialog answers go through tapDialogButton, which finds a
 * button by its text and idles the main looper until the click's effects have landed.
 */
package com.cyrotro.picplaypost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;
import com.cyrotro.picplaypost.bo.PPPFrame;
import com.cyrotro.picplaypost.bo.PPPFrameInstance;
import com.cyrotro.picplaypost.manager.ApplicationState;
import com.cyrotro.picplaypost.ui.FrameEditActivity;
import com.cyrotro.picplaypost.ui.InAppProductsActivity;
import com.cyrotro.picplaypost.ui.MainActivity;
import com.cyrotro.picplaypost.ui.SettingsActivity;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** The main screen, reached through the app's own start. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * The activity under test, replaced before every test by start().
     */
    private MainActivity main;
    /**
     * The application cast to ApplicationState. Tests read frames, the aspect ratio and the frame
     * instance here, so whatever the activity writes into it can be checked.
     */
    private ApplicationState state;

    @Before
    public void start() throws Exception {
        // The cast holds only if the launch intent brings up a MainActivity; otherwise a
        // ClassCastException fails every test at setup.
        main = (MainActivity) LaunchApp.start(LaunchApp.launchIntent());
        state = (ApplicationState) RuntimeEnvironment.getApplication();
    }

    /**
     * Depth-first search for the first TextView whose text equals the given text, ignoring case.
     * Buttons qualify because Button extends TextView. A view is checked before its children, and
     * the result is null when nothing in the tree matches.
     */
    static View findByText(View view, String text) {
        if (view instanceof TextView && text.equalsIgnoreCase(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findByText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the button of the latest dialog that shows this text; its answer comes a moment later. */
    static void tapDialogButton(String text) throws InterruptedException {
        // Idling first lets a dialog posted by the preceding click be shown before getLatestDialog
        // reads it.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog shown", dialog);
        // The search covers the whole decor view, so every TextView in the dialog is a candidate,
        // not only its buttons.
        View button = findByText(dialog.getWindow().getDecorView(), text);
        assertNotNull("no button " + text, button);
        button.performClick();
        // Ten rounds of a 20 ms sleep and an idle cover about 200 ms. Work that reaches the main
        // looper within that time after the click gets run; a single idle would miss anything
        // posted after it.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Returns the first GridView child of the pager, which the tests take to be the first page. It
     * throws AssertionError when the pager holds no GridView.
     */
    private GridView firstPageGrid() {
        // The view with this id must be a ViewPager, or the cast fails.
        ViewPager pager = (ViewPager) main.findViewById(2131231373);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i) instanceof GridView) return (GridView) pager.getChildAt(i);
        }
        throw new AssertionError("no page of frames");
    }

    @Test
    public void listsTheFramesOnPagesOfTwelve() {
        List<PPPFrame> frames = state.getFrames();
        // With 12 frames or fewer, the paging check below could not tell one page from several.
        assertTrue("more than one page of frames ships with the app", frames.size() > 12);
        ViewPager pager = (ViewPager) main.findViewById(2131231373);
        // (n + 11) / 12 is ceiling division. For example, 30 frames give 41 / 12 = 3 pages and 24
        // frames give 35 / 12 = 2.
        assertEquals((frames.size() + 11) / 12, pager.getAdapter().getCount());
        // The first page must be full, which follows from having more than 12 frames.
        assertEquals(12, firstPageGrid().getAdapter().getCount());
    }

    @Test
    public void ratioButtonSelectsItsAspectRatio() {
        View button = main.findViewById(2131230791); // the sixth ratio button, 16:9
        assertEquals("16:9", ((TextView) button).getText().toString());
        button.performClick();
        // The click must both write the ratio into the application state and mark the button
        // itself as selected.
        assertEquals("16:9", state.getAspectRatio().getLabel());
        assertTrue(button.isSelected());
    }

    @Test
    public void lockedFrameShowsTheProDialogWhichLeadsToTheProducts() throws Exception {
        List<PPPFrame> frames = state.getFrames();
        int locked = -1;
        // Only the first 12 frames are scanned, since those are the ones in the first page's grid;
        // locked stays -1 when none of them is locked.
        for (int i = 0; i < 12; i++) if (frames.get(i).isLocked()) { locked = i; break; }
        assertTrue("a locked frame on the first page", locked >= 0);
        // Clearing the record means the getNextStartedActivity call below sees only what the
        // dialog's button starts.
        shadowOf(main).clearNextStartedActivities();
        // getView with a null convertView builds a fresh cell for that position, and the click
        // goes to this cell rather than to one already attached to the grid.
        firstPageGrid().getAdapter().getView(locked, null, firstPageGrid()).performClick();
        // The label comes from the app's string resource, so it matches the shown text in any
        // locale.
        tapDialogButton(main.getString(R.string.pro_upgrade_button));
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(InAppProductsActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void unlockedFrameOpensTheEditor() {
        List<PPPFrame> frames = state.getFrames();
        // The first frame must be unlocked for the tap below to reach the editor.
        assertTrue(!frames.get(0).isLocked());
        shadowOf(main).clearNextStartedActivities();
        firstPageGrid().getAdapter().getView(0, null, firstPageGrid()).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(FrameEditActivity.class.getName(), started.getComponent().getClassName());
        // The flag is masked out of all the intent's flags, so other flags set on it don't affect
        // the check.
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, started.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    }

    @Test
    public void resetFramesAsksAndResets() throws Exception {
        PPPFrameInstance instance = state.getFrameInstance();
        // The check below only proves a reset while 5 differs from PPPFrame.DEFAULT_THICKNESS.
        instance.setThickness(main, 5);
        // The menu handler is called directly with a RoboMenuItem, without inflating or opening
        // the menu.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_reset_frames));
        tapDialogButton(main.getString(R.string.yes));
        // The frame instance is read from the state again, so the check holds whether the reset
        // changes the instance or replaces it.
        assertEquals(PPPFrame.DEFAULT_THICKNESS, state.getFrameInstance().getThickness());
    }

    @Test
    public void menuOpensSettingsAndUpgrades() {
        // Each getNextStartedActivity call removes the entry it returns, so the second check sees
        // only the upgrade item's start.
        shadowOf(main).clearNextStartedActivities();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_pro_edit));
        assertEquals(InAppProductsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
