/*
 * Checks, under Robolectric, the frames that the application state loads, the aspect ratios that
 * FrameUtils builds from labels, and the frame instance made for a selected frame. Each test casts
 * the application to ApplicationState. In the last test the ratio is set before selectFrame, and
 * the instance that getFrameInstance returns carries it. resetFrames then brings the instance back
 * to default thickness.
 */
package com.cyrotro.picplaypost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.cyrotro.picplaypost.bo.AspectRatio;
import com.cyrotro.picplaypost.bo.PPPFrame;
import com.cyrotro.picplaypost.bo.PPPFrameInstance;
import com.cyrotro.picplaypost.bo.PPPPlaceholder;
import com.cyrotro.picplaypost.manager.ApplicationState;
import com.cyrotro.picplaypost.utils.FrameUtils;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The frames that ship with the app, the aspect ratios, and the frame instance the editor opens. */
@RunWith(RobolectricTestRunner.class)
public class FramesTest {

    @Test
    public void framesLoadFromTheDataFileWithLinkedCells() {
        ApplicationState state = (ApplicationState) RuntimeEnvironment.getApplication();
        List<PPPFrame> frames = state.getFrames();
        // More than 12 frames must load, so the list fills more than one page of 12.
        assertTrue("more than one page of 12", frames.size() > 12);
        boolean locked = false;
        boolean linked = false;
        for (PPPFrame frame : frames) {
            locked |= frame.isLocked();
            for (PPPPlaceholder cell : frame.getPlaceholders()) {
                // Checks sides 0 to 3 of every cell; one non-null neighbour anywhere is enough for
                // the assertion.
                for (int side = 0; side < 4; side++) linked |= cell.getNeighbours(side) != null;
            }
        }
        assertTrue("some frames are locked", locked);
        assertTrue("linkPlaceholders ran", linked);
    }

    @Test
    public void eachLabelGivesItsAspectRatioInEvenSizes() {
        String[] labels = {"1:1", "4:3", "3:4", "3:2", "2:3", "16:9", "9:16", "4:5"};
        for (String label : labels) {
            AspectRatio ratio = FrameUtils.aspectRatioFromLabel(RuntimeEnvironment.getApplication(), label);
            String[] parts = label.split(":");
            // For example, "16:9" gives 16 / 9, about 1.778; both the view size and the export
            // size must match it within 0.01.
            float expected = Float.parseFloat(parts[0]) / Float.parseFloat(parts[1]);
            assertEquals(label, ratio.getLabel());
            assertEquals(label, expected, ratio.getWidth() / (float) ratio.getHeight(), 0.01f);
            assertEquals(label, expected, ratio.getExportWidth() / (float) ratio.getExportHeight(), 0.01f);
            // the video encoders take even sizes only
            assertTrue(label, ratio.getWidth() % 2 == 0 && ratio.getHeight() % 2 == 0);
        }
        // A label that is not in the list falls back to 1:1.
        assertEquals("1:1", FrameUtils.aspectRatioFromLabel(RuntimeEnvironment.getApplication(), "wide").getLabel());
    }

    @Test
    public void selectedFrameGetsAnInstanceAtTheSelectedRatioAndResetRestoresDefaults() {
        ApplicationState state = (ApplicationState) RuntimeEnvironment.getApplication();
        state.setAspectRatio(FrameUtils.aspectRatioFromLabel(state, "16:9"));
        state.selectFrame(1);
        PPPFrameInstance instance = state.getFrameInstance();
        assertNotNull(instance);
        // The instance must have as many cells as frame 1, the frame it was built from.
        assertEquals(state.getFrames().get(1).getPlaceholders().size(), instance.getPlaceholders().size());
        assertEquals("16:9", instance.getAspectRatio().getLabel());
        assertTrue(instance.getWidth() > instance.getHeight());

        // Thickness is moved off the default first, so the check after resetFrames shows that the
        // reset, not the starting value, gave the default.
        instance.setThickness(state, 5);
        state.resetFrames();
        assertEquals(PPPFrame.DEFAULT_THICKNESS, state.getFrameInstance().getThickness());
    }
}
