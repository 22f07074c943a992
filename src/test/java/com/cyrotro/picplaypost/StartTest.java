/*
 * Drives the app's start under Robolectric: the launch intent must open the opening screen, and
 * that screen must hand over to the main screen once billing reports, both when left running and
 * after a pause and resume. A cold start must land on the main screen unless a frame was left open
 * in the frame editor. The LaunchApp helpers start activities from intents, follow the next
 * started intent and wait for one to be started. The last test relies on process-wide state that
 * persists between launches in one test, which is why it resets UIUtils.enabled by hand.
 */
package com.cyrotro.picplaypost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import com.cyrotro.picplaypost.manager.ApplicationState;
import com.cyrotro.picplaypost.ui.FrameEditActivity;
import com.cyrotro.picplaypost.ui.MainActivity;
import com.cyrotro.picplaypost.ui.OpeningActivity;
import com.cyrotro.picplaypost.utils.UIUtils;
import org.robolectric.shadows.ShadowActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The start: the application, the opening screen, and the main screen once billing reports. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void openingScreenStartsMainScreenOnceBillingReports() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof ApplicationState);
        Intent launch = LaunchApp.launchIntent();
        assertEquals(OpeningActivity.class.getName(), launch.getComponent().getClassName());

        // setup() carries the activity through create, start and resume, so its billing work is
        // already running when awaitStarted begins waiting.
        OpeningActivity opening = Robolectric.buildActivity(OpeningActivity.class, launch).setup().get();
        Intent next = LaunchApp.awaitStarted(opening);
        assertNotNull("billing never reported", next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Handing over also finishes the opening screen.
        assertTrue(opening.isFinishing());
    }

    @Test
    public void openingScreenLeftBeforeBillingReportsStartsMainScreenOnReturn() {
        ActivityController<OpeningActivity> controller = Robolectric.buildActivity(OpeningActivity.class, LaunchApp.launchIntent());
        // Paused before billing can report; the resume below is the return whose hand-over is
        // checked.
        OpeningActivity opening = controller.create().start().resume().pause().get();
        controller.resume();
        Intent next = LaunchApp.awaitStarted(opening);
        assertNotNull("billing never reported", next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aColdStartShowsTheMainScreenUnlessAProjectIsUnderWay() throws Exception {
        Activity first = LaunchApp.start(LaunchApp.launchIntent());
        // The first start asks for permissions; granting them on the shadow application and
        // answering with an all-zero result array (PERMISSION_GRANTED) lets the later starts get
        // past the request.
        ShadowActivity.PermissionsRequest asked = shadowOf(first).getLastRequestedPermission();
        shadowOf(first.getApplication()).grantPermissions(asked.requestedPermissions);
        first.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        for (int start = 0; start < 2; start++) {
            UIUtils.enabled = true; // as a new process starts
            assertEquals(MainActivity.class, LaunchApp.start(LaunchApp.launchIntent()).getClass());
        }

        // a frame opened in the editor and left: a new main screen in this process reopens it
        Activity main = LaunchApp.start(LaunchApp.launchIntent());
        // The first page of the pager is taken as a grid of frames.
        GridView grid = (GridView) ((ViewPager) main.findViewById(2131231373)).getChildAt(0);
        // Clicking its first item opens the frame editor, which follow() then returns.
        grid.getAdapter().getView(0, null, grid).performClick();
        LaunchApp.follow(main).onBackPressed();
        // A frame left in the editor makes the next launch reopen the editor instead of the main
        // screen.
        assertEquals(FrameEditActivity.class, LaunchApp.start(LaunchApp.launchIntent()).getClass());
    }
}
