/*
 * Drives the collage frame editor under Robolectric with native graphics, starting from the app's
 * launch intent or from a share intent, and checks results both on the frame instance that
 * ApplicationState holds and on pixels drawn off the frame view. The helpers at the end tap tiles,
 * pick photos, drag, pinch and map frame coordinates to view pixels through onView, which inverts
 * FrameEditView.toFrameCoords. Clicks and loads queue work on the main looper, so most steps call
 * idle before asserting, and waitUntil is used where a bitmap or store answer arrives off that
 * looper. freshProcess resets the frame background, the saved frame-instance preferences and the
 * test purchases before each test.
 */
package com.cyrotro.picplaypost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.databinding.DataBindingUtil;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import com.android.billingclient.api.BillingClient;
import com.cyrotro.picplaypost.bo.FrameBackground;
import com.cyrotro.picplaypost.bo.PPPFrame;
import com.cyrotro.picplaypost.bo.PPPFrameInstance;
import com.cyrotro.picplaypost.bo.PPPPlaceholderInstance;
import com.cyrotro.picplaypost.bo.SongInfo;
import com.cyrotro.picplaypost.databinding.ActivityFrameEditBinding;
import com.cyrotro.picplaypost.manager.ApplicationState;
import com.cyrotro.picplaypost.ui.FrameEditActivity;
import com.cyrotro.picplaypost.ui.InAppProductsActivity;
import com.cyrotro.picplaypost.ui.MediaReceiverActivity;
import com.cyrotro.picplaypost.ui.PPPBaseActivity;
import com.cyrotro.picplaypost.ui.controls.FrameEditView;
import com.cyrotro.picplaypost.ui.fragments.FrameEditFragment;
import com.cyrotro.picplaypost.ui.fragments.PreviewFragment;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The frame editor and media shared from other apps, through the app's own start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorTest {
    /**
     * The exact ARGB of an empty cell; pixel checks compare against it exactly, so any tint or
     * alpha change in empty-cell drawing fails them.
     */
    private static final int CELL = 0xFF808080;
    /** The tile of the first page whose frame has four cells, two by two. */
    private static final int FOUR_CELLS = 5;
    /**
     * The cast needs the test application to be an ApplicationState; getFrameInstance on it gives
     * the frame the open editor works on.
     */
    private final ApplicationState state = (ApplicationState) RuntimeEnvironment.getApplication();

    /** What the process keeps between tests, as a new process starts with it. */
    @Before
    public void freshProcess() {
        // Clears the background singleton, the stored frame-instance preferences and the recorded
        // purchases, so a background or purchase from one test is not seen by the next.
        FrameBackground.getInstance(state).reset(state);
        PPPFrameInstance.resetPrefs(state);
        BillingClient.clearPurchasesForTest();
    }

    @Test
    public void anUnlockedFrameOpensTheEditorWithItsCells() throws Exception {
        FrameEditActivity editor = openEditor(FOUR_CELLS);
        PPPFrameInstance instance = state.getFrameInstance();
        // Four placeholders, one per cell of the two by two frame on tile FOUR_CELLS.
        assertEquals(4, instance.getPlaceholders().size());
        Bitmap shown = draw(frameView(editor));
        for (PPPPlaceholderInstance cell : instance.getPlaceholders()) {
            // Cell bounds are in frame coordinates; onView turns the centre into view pixels
            // before the bitmap is sampled.
            PointF centre = onView(frameView(editor), cell.getBounds().centerX(), cell.getBounds().centerY());
            assertEquals(CELL, shown.getPixel((int) centre.x, (int) centre.y));
        }
        // the border between them shows the frame's background
        PointF border = onView(frameView(editor), instance.getWidth() / 2f, instance.getHeight() / 2f);
        // Sampled at the frame's middle, where the four cells meet, so it is background only while
        // the cells leave a gap there.
        assertEquals(0xFFFFFFFF, shown.getPixel((int) border.x, (int) border.y));
        // The play control stays hidden while no song is set; the music test below sets one and
        // sees it shown.
        assertFalse("nothing to play yet", binding(editor).imageView.isShown());
    }

    @Test
    public void aPhotoPickedForACellLandsInThatCell() throws Exception {
        FrameEditActivity editor = openEditor(FOUR_CELLS);
        PPPFrameInstance instance = state.getFrameInstance();
        PPPPlaceholderInstance cell = instance.getPlaceholder(2);
        // The tap selects the cell under it; tap waits past the double-tap timeout so the single
        // tap is delivered.
        tap(frameView(editor), cell.getBounds().centerX(), cell.getBounds().centerY());
        assertSame(cell, instance.getSelectedPlaceholder());

        pick(editor, png("red.png", Color.RED));
        // The bitmap loads off the main looper, so this polls for it; idle then runs the
        // main-looper work queued meanwhile before the view is drawn.
        waitUntil(() -> cell.getMedia().hasBitmap());
        idle();

        Bitmap shown = draw(frameView(editor));
        for (PPPPlaceholderInstance other : instance.getPlaceholders()) {
            PointF centre = onView(frameView(editor), other.getBounds().centerX(), other.getBounds().centerY());
            // Only the chosen cell turns red and the other three stay the empty grey, so a photo
            // placed in the wrong cell fails here.
            assertEquals(other == cell ? Color.RED : CELL, shown.getPixel((int) centre.x, (int) centre.y));
        }
    }

    @Test
    public void aPhotoDraggedOntoAnotherCellMovesThereOrSwapsWithItsPhoto() throws Exception {
        FrameEditActivity editor = openEditor(FOUR_CELLS);
        PPPFrameInstance instance = state.getFrameInstance();
        PPPPlaceholderInstance first = instance.getPlaceholder(0);
        // Nothing was tapped yet, so the photo goes to placeholder 0.
        pick(editor, png("green.png", Color.GREEN));
        waitUntil(first::isMediaLoaded);
        String green = first.getMedia().getPath();
        // Onto an empty cell the drag moves the photo: cell 3 takes its path and cell 0 is left
        // with no media.
        drag(frameView(editor), instance.getPlaceholder(0).getBounds(), instance.getPlaceholder(3).getBounds());
        assertEquals(green, instance.getPlaceholder(3).getMedia().getPath());
        assertFalse(instance.getPlaceholder(0).isMediaLoaded());

        // Cell 0 is empty again, so the second photo also lands there.
        pick(editor, png("red.png", Color.RED));
        waitUntil(first::isMediaLoaded);
        String red = first.getMedia().getPath();
        // This time cell 3 is full, so the drag swaps: red goes to cell 3 and green comes back to
        // cell 0.
        drag(frameView(editor), instance.getPlaceholder(0).getBounds(), instance.getPlaceholder(3).getBounds());
        assertEquals(red, instance.getPlaceholder(3).getMedia().getPath());
        assertEquals(green, instance.getPlaceholder(0).getMedia().getPath());
    }

    @Test
    public void aTextBoxAddedWithTextKeepsIt() throws Exception {
        // Starts from the launch intent itself rather than openEditor, because main is needed
        // later to tap the same tile again.
        Activity main = LaunchApp.start(LaunchApp.launchIntent());
        FrameEditActivity editor = tapTile(main, FOUR_CELLS);
        // button2 toggles the text tool, opening it here.
        binding(editor).button2.performClick();
        idle();
        EditText field = (EditText) editor.findViewById(R.id.textBoxEditText);
        field.setText("Hello there");
        idle();
        // The text typed into the tool's field shows in the text box view that the frame instance
        // holds.
        TextView box = (TextView) state.getFrameInstance().getTextBoxView().findViewById(R.id.text);
        assertEquals("Hello there", box.getText().toString());
        // the fifth font, then the twelfth, a bold face: each is the text's typeface
        Spinner fonts = (Spinner) editor.findViewById(R.id.spinnerFonts);
        // Spinner positions start at zero: 4 is the fifth font, and the attribute stores that same
        // index.
        fonts.setSelection(4);
        idle();
        assertEquals(4, (int) state.getFrameInstance().getTextBoxView().getTextBoxAttribute().font);
        assertTrue(box.isShown());
        Typeface fifth = box.getTypeface();
        Bitmap fifthShown = draw(state.getFrameInstance().getTextBoxView());
        fonts.setSelection(11);
        idle();
        assertNotSame(fifth, box.getTypeface());
        // Both the Typeface object and the drawn pixels must change, so a swap that renders the
        // same glyphs still fails.
        assertFalse(fifthShown.sameAs(draw(state.getFrameInstance().getTextBoxView())));

        // the tool closed and opened again
        binding(editor).button2.performClick();
        binding(editor).button2.performClick();
        idle();
        assertEquals("Hello there", ((EditText) editor.findViewById(R.id.textBoxEditText)).getText().toString());
        assertEquals("Hello there", state.getFrameInstance().getTextBoxView().getTextBoxAttribute().text);
        assertTrue(box.isShown());

        // back to the frames, and the same frame again
        editor.onBackPressed();
        // the system ends the finished editor
        Instrumentation system = new Instrumentation();
        system.callActivityOnPause(editor);
        system.callActivityOnStop(editor);
        system.callActivityOnDestroy(editor);
        // A new editor on the same tile; the text must come back from the state kept outside the
        // destroyed editor.
        editor = tapTile(main, FOUR_CELLS);
        binding(editor).button2.performClick();
        idle();
        assertEquals("Hello there", ((EditText) editor.findViewById(R.id.textBoxEditText)).getText().toString());
        // box is the view fetched before, so this holds only if the new editor shows that same
        // text box view.
        assertTrue(box.isShown());
    }

    @Test
    public void aPinchScalesTheTextBox() throws Exception {
        FrameEditActivity editor = openEditor(FOUR_CELLS);
        binding(editor).button2.performClick();
        idle();
        View box = state.getFrameInstance().getTextBoxView();
        // two fingers 300 px apart, moved apart to 600 px
        long time = SystemClock.uptimeMillis();
        box.dispatchTouchEvent(fingers(time, time, MotionEvent.ACTION_DOWN, 0));
        // The second finger's down carries its pointer index, 1, shifted into the index bits of
        // the action.
        box.dispatchTouchEvent(fingers(time, time + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0));
        for (int step = 1; step <= 5; step++) {
            // Each move spreads the fingers 30 px further apart: at step 5 they sit at 50 - 150 =
            // -100 and 350 + 150 = 500, 600 px apart, twice the starting span.
            box.dispatchTouchEvent(fingers(time, time + 10 + 20 * step, MotionEvent.ACTION_MOVE, 30 * step));
        }
        // Checked as above 1.5, below the span ratio of 2 the fingers reach.
        assertTrue("scale " + box.getScaleX(), box.getScaleX() > 1.5f);
    }

    @Test
    public void aStyleChangeReachesTheFrameInstance() throws Exception {
        FrameEditActivity editor = openEditor(FOUR_CELLS);
        PPPFrameInstance instance = state.getFrameInstance();
        // Cell 0's left edge before the change, to compare after it.
        float left = instance.getPlaceholder(0).getBounds().left;
        // button3 opens the style tool with the thickness bar and the colour picker.
        binding(editor).button3.performClick();
        idle();
        // the thickness bar, a step to the right
        SeekBar thickness = (SeekBar) editor.findViewById(R.id.seek_opacity);
        // A D-pad right key moves the SeekBar by exactly one key increment.
        thickness.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        // Thickness follows the bar one for one: the default plus one increment.
        assertEquals(PPPFrame.DEFAULT_THICKNESS + thickness.getKeyProgressIncrement(), instance.getThickness());
        // The cells are laid out again from the new thickness: cell 0's left edge moves by that
        // same increment.
        assertEquals(left + thickness.getKeyProgressIncrement(), instance.getPlaceholder(0).getBounds().left, 0.01f);
        // the black swatch of the colour picker
        editor.findViewById(R.id.color_picker).findViewById(4).performClick();
        // The colour reaches the instance at once on the click; only the redraw waits for idle.
        assertEquals(Color.BLACK, instance.getBackground().getColor());
        idle();
        Bitmap shown = draw(frameView(editor));
        // Two frame units in from the corner, chosen to fall in the outer border rather than in a
        // cell, so it shows the background.
        PointF corner = onView(frameView(editor), 2, 2);
        assertEquals(Color.BLACK, shown.getPixel((int) corner.x, (int) corner.y));

        // the patterns page, and its second pattern
        editor.findViewById(R.id.button_toggle).performClick();
        idle();
        // The pager's first child is taken as the grid of the first pattern page.
        GridView patterns = (GridView) ((ViewPager) editor.findViewById(R.id.pattern_pager)).getChildAt(0);
        // getView builds a new tile view for position 1, the second pattern, and its click
        // listener applies it as a tap would.
        patterns.getAdapter().getView(1, null, patterns).performClick();
        assertTrue(instance.getBackground().isUsingPattern());
        idle();
        shown = draw(frameView(editor));
        corner = onView(frameView(editor), 2, 2);
        // The pixel must match the second pattern at that point; another pattern order or image
        // changes it.
        assertEquals(0xFF96B4C8, shown.getPixel((int) corner.x, (int) corner.y));
    }

    /**
     * The ldpi qualifier gives a density of 0.75, so touch points on the wheel are scaled unlike
     * in the default run.
     */
    @Test
    @Config(qualifiers = "ldpi")
    public void theColourWheelGivesTheTouchedColourOnALowDensityScreen() throws Exception {
        FrameEditActivity editor = openEditor(FOUR_CELLS);
        binding(editor).button3.performClick();
        idle();
        // Black first, so a wheel touch that changes nothing fails the white check below.
        editor.findViewById(R.id.color_picker).findViewById(4).performClick();
        assertEquals(Color.BLACK, state.getFrameInstance().getBackground().getColor());
        // the wheel's centre, where there is no hue
        View wheel = editor.findViewById(R.id.color_picker).findViewById(1);
        long time = SystemClock.uptimeMillis();
        // Down and up at the centre in the wheel's own pixels; a touch mapped off centre by the
        // density would land on a hue instead of white.
        wheel.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, wheel.getWidth() / 2f, wheel.getHeight() / 2f, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, wheel.getWidth() / 2f, wheel.getHeight() / 2f, 0));
        assertEquals(Color.WHITE, state.getFrameInstance().getBackground().getColor());
    }

    @Test
    public void aSharedImageReachesTheEditorsFirstCell() throws Exception {
        File photo = png("shared.png", Color.BLUE);
        // The file URI's path reaches the cell unchanged as its media path.
        assertEquals(photo.getPath(), share(Uri.fromFile(photo), Color.BLUE).getMedia().getPath());
    }

    @Test
    public void anImageSharedByAProviderThatGivesNoPathReachesTheEditorsFirstCell() throws Exception {
        // Written to the cache dir, where PathlessProvider's openFile reads it by the URI's last
        // segment.
        png("provided.png", Color.GREEN);
        // Registers the provider under that authority so the content URI below resolves to it.
        Robolectric.setupContentProvider(PathlessProvider.class, "org.example.files");
        // Only the pixel check inside share applies here; with no path from the provider, the
        // media path is not compared.
        share(Uri.parse("content://org.example.files/provided.png"), Color.GREEN);
    }

    /** A provider that, like a FileProvider, answers the display name and the stream, and no path. */
    public static class PathlessProvider extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Answers one row with only the display-name column, the URI's last segment, whatever
            // projection is asked.
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{uri.getLastPathSegment()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the same-named file in the cache dir read-only; if it is missing, open throws
            // FileNotFoundException.
            return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        /**
         * Returning true lets the provider load; the write methods change nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void theWatermarkShowsUntilAWatermarkPurchaseIsRecorded() throws Exception {
        FrameEditActivity editor = openEditor(FOUR_CELLS);
        // The cell the free watermark is drawn over.
        PPPPlaceholderInstance signed = state.getFrameInstance().getFirstPrimaryPlaceholder();
        Bitmap shown = draw(frameView(editor));
        RectF cell = onView(frameView(editor), signed.getBounds());
        // Any non-grey pixels inside that cell can only be the watermark, so their bounds locate
        // it.
        Rect mark = notCell(shown, cell);
        assertNotNull("the free watermark over its cell", mark);

        // Recorded now, but the screens see it only when they refresh what is owned.
        BillingClient.recordPurchaseForTest("personal_watermark", BillingClient.SkuType.INAPP);
        // a tap on the watermark offers the products, which refresh what is owned
        tapView(frameView(editor), mark.centerX(), mark.centerY());
        // The products screen is started for a result, which is handed back to the editor at the
        // end.
        Intent products = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(InAppProductsActivity.class.getName(), products.getComponent().getClassName());
        // The products activity the editor started, as a PPPBaseActivity.
        PPPBaseActivity screen = (PPPBaseActivity) LaunchApp.follow(editor);
        // its window takes focus and it asks for its permissions; granted, it refreshes what is owned
        screen.onWindowFocusChanged(true);
        grantPermissions(screen);
        // hasPersonalWatermark turns true only once the store's answers arrive, later than the
        // grant, hence the wait.
        waitUntil(screen::hasPersonalWatermark);
        screen.onBackPressed();
        // The shadow delivers the closed screen's result code and intent to the editor's
        // onActivityResult.
        shadowOf(editor).receiveResult(products, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle();
        // After the redraw every pixel inside the scanned area is the empty grey: the watermark is
        // gone.
        assertNull(notCell(draw(frameView(editor)), cell));
    }

    @Test
    public void settingsAddWatermarkOpensTheEditorOnTheOwnedPersonalWatermark() throws Exception {
        PPPBaseActivity main = (PPPBaseActivity) LaunchApp.start(LaunchApp.launchIntent());
        BillingClient.recordPurchaseForTest("personal_watermark", BillingClient.SkuType.INAPP);
        // the main screen asked for its permissions; granted, it refreshes what is owned
        grantPermissions(main);
        waitUntil(main::hasPersonalWatermark);
        // Settings hands back its "add watermark" row
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;
        // Empties the started-activity queue so the activity found next is the one the settings
        // result opens.
        shadowOf(main).clearNextStartedActivities();
        // RESULT_OK with action edit_watermark stands for the settings screen's "add watermark"
        // row.
        shadowOf(main).receiveResult(settings, Activity.RESULT_OK, new Intent().putExtra("action", "edit_watermark"));
        FrameEditActivity editor = (FrameEditActivity) LaunchApp.follow(main);
        PPPPlaceholderInstance signed = state.getFrameInstance().getFirstPrimaryPlaceholder();
        Bitmap shown = draw(frameView(editor));
        RectF cell = onView(frameView(editor), signed.getBounds());
        // With the personal watermark owned, nothing is drawn over the cell before a text is
        // entered.
        assertNull("the default text isn't drawn", notCell(shown, cell));

        Dialog dialog = ShadowDialog.getLatestDialog();
        // The editor's latest dialog asks for the text; its first EditText is found by searching
        // the window's views.
        editText(dialog.getWindow().getDecorView()).setText("Ann & Bo");
        MainScreenTest.tapDialogButton(editor.getString(android.R.string.ok));
        assertEquals("Ann & Bo", state.getFrameInstance().getFirstSecondaryWatermark().getText());
        // After OK the entered text is drawn over the cell as the personal watermark.
        assertNotNull("the personal watermark over its cell", notCell(draw(frameView(editor)), cell));
    }

    @Test
    public void thePlayControlOpensThePreviewOfACollageWithMusic() throws Exception {
        // the song as the music picker hands it over
        SongInfo song = new SongInfo();
        song.setPath(new File(state.getCacheDir(), "song.m4a").getPath());
        // The song file is never written; the test only checks the control and the fragment swap.
        song.setEndTime(15000);
        state.setCurrentSong(song);
        FrameEditActivity editor = openEditor(FOUR_CELLS);
        ImageView play = binding(editor).imageView;
        // With a song set the play control shows, unlike in the first test.
        assertTrue(play.isShown());

        play.performClick();
        idle();
        // The preview replaces the edit fragment in the same container, and the play control
        // hides.
        assertTrue(editor.getFragmentManager().findFragmentById(R.id.frame_edit_layout_3) instanceof PreviewFragment);
        assertFalse(play.isShown());
        // Back pops the preview, bringing back the edit fragment and the control, and leaves the
        // editor open.
        editor.onBackPressed();
        idle();
        assertTrue(editor.getFragmentManager().findFragmentById(R.id.frame_edit_layout_3) instanceof FrameEditFragment);
        assertTrue(play.isShown());
    }

    // ----- the app's start

    /** Shares the image to the app as another app does: it shows in the editor's first cell, which is returned. */
    private PPPPlaceholderInstance share(Uri image, int colour) throws Exception {
        // ACTION_SEND addressed straight to MediaReceiverActivity, with the image as EXTRA_STREAM.
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/png")
                .setClassName(state, MediaReceiverActivity.class.getName())
                .putExtra(Intent.EXTRA_STREAM, image);
        // The activity this launch ends on; for a share it must be the editor rather than the
        // receiver.
        Activity editor = LaunchApp.start(send);
        assertTrue(editor instanceof FrameEditActivity);
        PPPPlaceholderInstance first = state.getFrameInstance().getPlaceholder(0);
        // Runs the queued load and redraw before the first cell is sampled.
        idle();
        Bitmap shown = draw(frameView(editor));
        PointF centre = onView(frameView(editor), first.getBounds().centerX(), first.getBounds().centerY());
        assertEquals(colour, shown.getPixel((int) centre.x, (int) centre.y));
        return first;
    }

    private static FrameEditActivity openEditor(int tile) throws Exception {
        return tapTile(LaunchApp.start(LaunchApp.launchIntent()), tile);
    }

    /** Taps the frame tile at this position of the main screen's first page: the editor opens. */
    private static FrameEditActivity tapTile(Activity main, int tile) throws Exception {
        // The main screen's frame pager, found by its numeric resource id.
        ViewPager pager = (ViewPager) main.findViewById(2131231373);
        GridView grid = null;
        // Only the first GridView child is kept; children of other types are skipped.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (grid == null && pager.getChildAt(i) instanceof GridView) grid = (GridView) pager.getChildAt(i);
        }
        // getView builds the tile at this position, and its click listener opens the editor as a
        // tap would.
        grid.getAdapter().getView(tile, null, grid).performClick();
        return (FrameEditActivity) LaunchApp.follow(main);
    }

    /** Taps the frame view at this point of the frame, and waits out a double tap. */
    private static void tap(FrameEditView view, float x, float y) {
        // Draws once before mapping, as drag also does, so toFrameCoords reflects the view as
        // shown.
        draw(view);
        PointF point = onView(view, x, y);
        tapView(view, point.x, point.y);
    }

    /** The photo button, and the photo as the gallery hands it back: for the selected cell, or the first. */
    private static void pick(Activity editor, File photo) throws InterruptedException {
        // button1 is the photo button; the gallery is then chosen in its source dialog by its
        // label.
        binding(editor).button1.performClick();
        MainScreenTest.tapDialogButton(editor.getString(R.string.frame_edit_source_gallery));
        Intent request = shadowOf(editor).getNextStartedActivityForResult().intent;
        // The gallery request must be ACTION_GET_CONTENT; the answer carries the photo's file URI
        // as its data.
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        shadowOf(editor).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
    }

    /**
     * The user grants the permissions the screen asked for. The store's answers come a moment
     * later, as they do from its service in another process.
     */
    private static void grantPermissions(Activity screen) {
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        // A new int array is all zeros, and zero is PERMISSION_GRANTED, so every asked permission
        // is granted.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
    }

    /** Holds a finger on the centre of one cell, moves it to the other's and lifts it. */
    private static void drag(FrameEditView view, RectF from, RectF to) {
        draw(view);
        PointF start = onView(view, from.centerX(), from.centerY());
        PointF end = onView(view, to.centerX(), to.centerY());
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, start.x, start.y, 0));
        // Holds the finger past the long-press timeout plus 100 ms, so the view starts a drag
        // before the finger moves.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        // One move straight to the target centre, then the lift there, timed after the held
        // period.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 700, MotionEvent.ACTION_MOVE, end.x, end.y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 800, MotionEvent.ACTION_UP, end.x, end.y, 0));
        idle();
    }

    private static void tapView(FrameEditView view, float x, float y) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Advances past the double-tap timeout, so a single tap held back for a possible second
        // one is delivered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 100));
    }

    /** The bounds of what isn't the empty cell's grey inside the rectangle, or null. */
    private static Rect notCell(Bitmap shown, RectF rect) {
        Rect found = null;
        // Scans 3 px in from each edge to skip the cell's outline; a cell from x 10 to 110 is
        // scanned from 13 to 106.
        for (int y = (int) rect.top + 3; y < rect.bottom - 3; y++) {
            for (int x = (int) rect.left + 3; x < rect.right - 3; x++) {
                if (shown.getPixel(x, y) == CELL) continue;
                // Rect(x, y, x, y) is empty; union with each hit grows it so every hit lies on or
                // inside its edges.
                if (found == null) found = new Rect(x, y, x, y);
                found.union(x, y);
            }
        }
        return found;
    }

    private static File png(String name, int colour) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        // 64 by 48 pixels of one colour; an earlier file of the same name is overwritten.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless and ignores the quality, so the colour stays exact for the pixel
            // checks.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static EditText editText(View view) {
        if (view instanceof EditText) return (EditText) view;
        // Searches depth first and returns the first EditText found, or null when the tree has
        // none.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private static ActivityFrameEditBinding binding(Activity editor) {
        // The layout's root is the content frame's first child; DataBindingUtil returns the
        // binding it was inflated with.
        return DataBindingUtil.getBinding(((ViewGroup) editor.findViewById(android.R.id.content)).getChildAt(0));
    }

    private static FrameEditView frameView(Activity editor) {
        return (FrameEditView) editor.findViewById(R.id.frame_view);
    }

    /** Where a point of the frame is on the view: the inverse of the view's own mapping. */
    private static PointF onView(FrameEditView view, float x, float y) {
        PointF origin = view.toFrameCoords(0, 0);
        PointF unit = view.toFrameCoords(1, 1);
        // Takes toFrameCoords as linear per axis: if view (0,0) maps to frame (20,10) and (1,1) to
        // (22,12), frame point (120,110) is view (50,50).
        return new PointF((x - origin.x) / (unit.x - origin.x), (y - origin.y) / (unit.y - origin.y));
    }

    private static RectF onView(FrameEditView view, RectF rect) {
        // Maps the two corners; the result is the rectangle on the view.
        PointF topLeft = onView(view, rect.left, rect.top);
        PointF bottomRight = onView(view, rect.right, rect.bottom);
        return new RectF(topLeft.x, topLeft.y, bottomRight.x, bottomRight.y);
    }

    /** Two fingers at (50, 50) and (350, 50) on the view, each moved this far outwards. */
    private static MotionEvent fingers(long downTime, long time, int action, float out) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // Finger 0 moves left and finger 1 right, so the span grows by twice out.
            coords[i].x = i == 0 ? 50 - out : 350 + out;
            coords[i].y = 50;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // ACTION_DOWN carries only the first finger; the pointer-down and the moves carry both.
        int count = action == MotionEvent.ACTION_DOWN ? 1 : 2;
        // After the arrays: metaState and buttonState 0, x and y precision 1, then deviceId,
        // edgeFlags, source and flags 0.
        return MotionEvent.obtain(downTime, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static Bitmap draw(View view) {
        // Uses the view's laid-out size; an unlaid view with zero width or height makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static void idle() {
        // Runs the main-looper work due now without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Passes the condition to LaunchApp.waitUntil with a 20000 ms limit.
        LaunchApp.waitUntil(condition, 20000);
    }
}
