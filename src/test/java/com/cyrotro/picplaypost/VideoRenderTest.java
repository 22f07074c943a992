package com.cyrotro.picplaypost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import com.cyrotro.picplaypost.RenderScript.YUV420PackedSemiPlanar64x32Tile2m8kaToNV12;
import com.cyrotro.picplaypost.bo.PPPFrameInstance;
import com.cyrotro.picplaypost.manager.ApplicationState;
import com.cyrotro.picplaypost.manager.RenderManager;
import com.cyrotro.picplaypost.mediacache.CacheItem;
import com.cyrotro.picplaypost.rendering.OutputRenderer;
import com.cyrotro.picplaypost.rendering.VideoRenderer;
import com.cyrotro.picplaypost.rendering.common.GLFrameInputInfo;
import com.cyrotro.picplaypost.rendering.common.GLPlaceholderInfo;
import com.cyrotro.picplaypost.rendering.common.GLVideoFactory;
import com.cyrotro.picplaypost.ui.FrameEditActivity;
import com.cyrotro.picplaypost.ui.fragments.FrameEditFragment;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import rx.Subscription;
import rx.schedulers.Schedulers;

/**
 * The collage video: its preview in the editor and its render for the share screen.
 * The host has no GL thread and no encoder input surface; the tests go as far as it carries.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoRenderTest {

    @Test
    public void editorPreviewGivesItsSurfaceTheCollageAndBackClosesIt() throws Exception {
        ApplicationState state = (ApplicationState) RuntimeEnvironment.getApplication();
        state.selectFrame(1); // two cells side by side
        FrameEditActivity editor = (FrameEditActivity) LaunchApp.start(new Intent(state, FrameEditActivity.class));
        PPPFrameInstance collage = state.getFrameInstance();
        // a photo in the first cell, as the editor puts a picked photo in
        CacheItem item = new CacheItem(1, "red.png", solid(Color.RED), 0);
        collage.keepMedia(item);
        collage.getPlaceholder(0).getMedia().setMediaItem(item);

        editor.showPreview();
        idle();

        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        GLSurfaceView surface = find(editor.getWindow().getDecorView(), GLSurfaceView.class);
        OutputRenderer renderer = ReflectionHelpers.getField(surface, "mRenderer");
        GLFrameInputInfo info = ReflectionHelpers.getField(renderer, "inputInfo");
        // the frame fitted into the surface: the photo's cell in surface pixels, the empty cell none
        float scale = surface.getLayoutParams().width / (float) collage.getWidth();
        assertEquals(surface.getLayoutParams().width, info.width);
        assertEquals(surface.getLayoutParams().height, info.height);
        GLPlaceholderInfo photo = info.getPlaceholders().get(0);
        assertSame(item.getBitmap(), photo.getBitmap());
        assertTrue(photo.isVisible());
        RectF cell = collage.getPlaceholder(0).getBounds();
        assertEquals(cell.left * scale, photo.getBounds().left, 0.5f);
        assertEquals(cell.right * scale, photo.getBounds().right, 0.5f);
        assertNull(info.getPlaceholders().get(1));
        // the frame bitmap has a hole where the photo shows and covers the empty cell
        Bitmap frame = info.getBitmap();
        assertEquals(0, Color.alpha(frame.getPixel(Math.round(photo.getBounds().centerX()), Math.round(photo.getBounds().centerY()))));
        RectF empty = collage.getPlaceholder(1).getBounds();
        assertEquals(255, Color.alpha(frame.getPixel(Math.round(empty.centerX() * scale), Math.round(empty.centerY() * scale))));
        // the view's GL thread starts the video renderer once its surface exists; the host has none
        assertTrue(renderer.videoRenderer != null && renderer.useSurfaceCallback);

        editor.onBackPressed();
        idle();
        assertTrue("the editor is back", editor.getFragmentManager().findFragmentById(R.id.frame_edit_layout_3) instanceof FrameEditFragment);
        assertTrue("still editing", !editor.isFinishing());
        assertTrue("the loading dialog went with the preview", !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void videoRenderWhoseEncoderFailsEmitsNothingAndCancels() throws Exception {
        ApplicationState state = (ApplicationState) RuntimeEnvironment.getApplication();
        state.selectFrame(1);
        FrameEditActivity editor = (FrameEditActivity) LaunchApp.start(new Intent(state, FrameEditActivity.class));
        // as the share screen's ShareViewModel renders an unlocked collage for a target
        GLVideoFactory factory = new GLVideoFactory(editor, state.getFrameInstance(), false, false, true);
        VideoRenderer renderer = new VideoRenderer(editor);
        final List<Object> events = new CopyOnWriteArrayList<>();
        Subscription render = new RenderManager().renderVideo(editor, renderer, false, -1, factory)
                .subscribeOn(Schedulers.io())
                .subscribe(events::add, events::add, () -> events.add("completed"));

        // the host's encoder gives no input surface: the render thread fails, and nothing comes out
        for (int i = 0; i < 40 && ReflectionHelpers.getField(renderer, "videoThread") == null; i++) Thread.sleep(50);
        Thread thread = ReflectionHelpers.getField(renderer, "videoThread");
        thread.join(5000);
        Thread.sleep(500);
        assertTrue(events.toString(), events.isEmpty());

        render.unsubscribe();
        for (int i = 0; i < 40 && ReflectionHelpers.getField(renderer, "context") != null; i++) Thread.sleep(50);
        assertNull("cancelled and released", ReflectionHelpers.getField(renderer, "context"));
        assertTrue(events.toString(), events.isEmpty());
    }

    @Test
    public void tiledFrameWhoseLastTileRowIsHalfInsideKeepsEachTile() {
        // 128x144: four rows of 64x32 luma tiles in pairs, then a fifth row of which only 16
        // lines are in the frame; each tile still fills 2048 bytes of the source
        YUV420PackedSemiPlanar64x32Tile2m8kaToNV12 converter = new YUV420PackedSemiPlanar64x32Tile2m8kaToNV12(128, 144);
        byte[] tiled = new byte[36864];
        for (int i = 0; i < 10 * 2048; i++) tiled[i] = (byte) (i / 2048); // each luma tile holds its number
        byte[] nv12 = new byte[128 * 144 * 3 / 2];
        converter.convertToNV12(tiled, nv12);
        assertEquals("bottom left, from tile 8", 8, nv12[143 * 128]);
        assertEquals("bottom right, from tile 9", 9, nv12[143 * 128 + 127]);
    }

    private static Bitmap solid(int colour) {
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        return bitmap;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
