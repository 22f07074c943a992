package com.cyrotro.picplaypost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import com.cyrotro.picplaypost.manager.ApplicationState;
import com.cyrotro.picplaypost.viewmodel.BillingViewModel;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import rx.functions.Action1;

/** The start: the application, the launcher, and billing reporting, which the opening screen waits for. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startCreatesTheApplicationAndBillingReports() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof ApplicationState);
        Intent launch = LaunchApp.launchIntent();
        assertEquals("com.cyrotro.picplaypost.ui.OpeningActivity", launch.getComponent().getClassName());

        final AtomicReference<Boolean> ready = new AtomicReference<>();
        BillingViewModel.getInstance().observeBillingReady().subscribe(new Action1<Boolean>() {
            @Override
            public void call(Boolean value) {
                ready.set(value);
            }
        });
        for (int i = 0; i < 100 && ready.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(Boolean.TRUE, ready.get());
    }
}
