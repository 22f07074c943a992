package com.cyrotro.picplaypost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import com.cyrotro.picplaypost.manager.ApplicationState;
import com.cyrotro.picplaypost.ui.MainActivity;
import com.cyrotro.picplaypost.ui.OpeningActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: the application, the opening screen, and the main screen once billing reports. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void openingScreenStartsMainScreenOnceBillingReports() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof ApplicationState);
        Intent launch = LaunchApp.launchIntent();
        assertEquals(OpeningActivity.class.getName(), launch.getComponent().getClassName());

        OpeningActivity opening = Robolectric.buildActivity(OpeningActivity.class, launch).setup().get();
        Intent next = LaunchApp.awaitStarted(opening);
        assertNotNull("billing never reported", next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(opening.isFinishing());
    }
}
