package com.cyrotro.picplaypost.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import com.cyrotro.picplaypost.R;
import com.cyrotro.picplaypost.bo.BackgroundPattern;
import com.cyrotro.picplaypost.bo.PPPFrameInstance;
import com.cyrotro.picplaypost.bo.PPPPlaceholderInstance;
import com.cyrotro.picplaypost.bo.PPPWatermark;
import com.cyrotro.picplaypost.databinding.ActivityFrameEditBinding;
import com.cyrotro.picplaypost.manager.ImportManager;
import com.cyrotro.picplaypost.mediacache.CacheItem;
import com.cyrotro.picplaypost.ui.controls.FrameEditView;
import com.cyrotro.picplaypost.ui.controls.StyleControl;
import com.cyrotro.picplaypost.ui.controls.TextBoxControl;
import com.cyrotro.picplaypost.ui.fragments.FrameEditFragment;
import com.cyrotro.picplaypost.utils.IOnClickListener;
import com.cyrotro.picplaypost.utils.ImageFileUtils;
import com.cyrotro.picplaypost.utils.UIUtils;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.subscriptions.CompositeSubscription;
import timber.log.Timber;

/**
 * The frame editor: shows the frame instance that ApplicationState holds for the selected frame
 * and aspect ratio, and its tool bar puts a photo into a cell, adds a text box, changes the
 * frame's style, picks music and shares. Opened from MainActivity, also with a shared photo
 * ("action.type" SEND, "uri.media.path") or to edit the personal watermark ("action"
 * edit_watermark).
 */
public class FrameEditActivity extends PPPBaseActivity implements FrameEditFragment.Callbacks,
        IOnClickListener, StyleControl.Callbacks, TextBoxControl.TextChangeNotifier {

    /** Request code of the photo picker started for a cell. */
    public static final int REQUEST_PICK_PHOTO = 1000;

    private ActivityFrameEditBinding binding;
    private FrameEditFragment frameEditFragment;
    private StyleControl styleControl;
    private TextBoxControl textBoxControl;
    private final CompositeSubscription subscriptions = new CompositeSubscription();
    private int mediaIds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_frame_edit);
        binding.setListener(this);

        frameEditFragment = (FrameEditFragment) getFragmentManager().findFragmentById(R.id.frame_edit_layout_3);
        if (frameEditFragment == null) {
            frameEditFragment = new FrameEditFragment();
            getFragmentManager().beginTransaction().replace(R.id.frame_edit_layout_3, frameEditFragment).commit();
        }

        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        if (Intent.ACTION_SEND.equals(intent.getStringExtra("action.type")) && intent.getStringExtra("uri.media.path") != null) {
            // The shared media goes into the first cell.
            PPPFrameInstance frameInstance = applicationState.getFrameInstance();
            if (frameInstance != null && frameInstance.getPlaceholders().size() > 0 && !intent.getBooleanExtra("is.video", false)) {
                putPhoto(frameInstance.getPlaceholder(0), intent.getStringExtra("uri.media.path"));
            }
            intent.removeExtra("action.type");
        }
        if ("edit_watermark".equals(intent.getStringExtra("action"))) {
            intent.removeExtra("action");
            editWatermark();
        }
    }

    @Override
    public void onDestroy() {
        subscriptions.unsubscribe();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        UIUtils.enabled = true;
        super.onBackPressed();
    }

    // ----- TOOL BAR

    @Override
    public void onClick(View view) {
        if (view == binding.button1) {
            pickPhoto();
        } else if (view == binding.button2) {
            showTextBox();
        } else if (view == binding.button3) {
            showStyle();
        } else if (view == binding.button4) {
            startActivity(new Intent(this, ItunesMusicActivity.class));
        } else if (view == binding.button5) {
            startActivity(new Intent(this, AppPickerForSharingActivity.class));
        }
    }

    /** Opens the gallery for the selected cell, or the first one when none is selected. */
    private void pickPhoto() {
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(intent, REQUEST_PICK_PHOTO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICK_PHOTO || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        final PPPFrameInstance frameInstance = applicationState.getFrameInstance();
        if (frameInstance == null || frameInstance.getPlaceholders().isEmpty()) {
            return;
        }
        final PPPPlaceholderInstance placeholder = frameInstance.getSelectedPlaceholder() != null
                ? frameInstance.getSelectedPlaceholder() : frameInstance.getPlaceholder(0);
        Uri uri = data.getData();
        subscriptions.add(new ImportManager().correctImageOrientation(this, uri)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String path) {
                        putPhoto(placeholder, path);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Timber.e(throwable, "Photo import failed");
                    }
                }));
    }

    /** Decodes the photo at path into the placeholder; the frame instance keeps the item. */
    private void putPhoto(PPPPlaceholderInstance placeholder, String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            Timber.e("Photo can't be decoded: %s", path);
            return;
        }
        CacheItem item = new CacheItem(++mediaIds, path, bitmap, ImageFileUtils.getRotationDegrees(path));
        placeholder.getFrameInstance().keepMedia(item);
        placeholder.getMedia().setMediaItem(item);
        frameEditFragment.refreshFrame();
    }

    private void showTextBox() {
        if (textBoxControl == null) {
            textBoxControl = new TextBoxControl(this);
            textBoxControl.setCallbacks(this);
        }
        showControl(textBoxControl);
        FrameEditView frameView = frameEditFragment.getFrameView();
        if (frameView != null) {
            RectF textBoxFrame = new RectF(0, 0, frameView.getWidth(), frameView.getHeight());
            textBoxControl.addTextBox(this, binding.relativeLayout3, textBoxFrame);
            textBoxControl.activate();
        }
    }

    private void showStyle() {
        if (styleControl == null) {
            styleControl = new StyleControl(this);
            styleControl.setCallbacks(this);
            PPPFrameInstance frameInstance = applicationState.getFrameInstance();
            if (frameInstance != null) {
                // Both bars run from 0 to 60 frame pixels in hundredths, as StyleControl scales
                // them; the tint bar reports onTintChanged, the opacity bar onOpacityChanged.
                styleControl.setOpacityRange(0, 0.6, 6, frameInstance.getCorners() / 100d);
                styleControl.setTintRange(0, 0.6, 6, frameInstance.getThickness() / 100d);
                styleControl.setFrameColor(frameInstance.getBackground().getColor());
            }
        }
        showControl(styleControl);
    }

    /** Shows one tool panel in the panel area; the same tool again closes it. */
    private void showControl(View control) {
        boolean shown = control.getParent() == binding.relativeLayout1;
        binding.relativeLayout1.removeView(styleControl);
        binding.relativeLayout1.removeView(textBoxControl);
        if (!shown) {
            binding.relativeLayout1.addView(control);
        }
    }

    // ----- WATERMARK

    /** Lets the user change the text of the personal watermark. */
    private void editWatermark() {
        PPPFrameInstance frameInstance = applicationState.getFrameInstance();
        final PPPWatermark watermark = frameInstance != null ? frameInstance.getFirstWatermark() : null;
        if (watermark == null) {
            return;
        }
        final EditText editText = new EditText(this);
        editText.setText(watermark.getText());
        new AlertDialog.Builder(this)
                .setTitle(R.string.edit_watermark_title)
                .setView(editText)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        watermark.setText(editText.getText().toString());
                        watermark.save(FrameEditActivity.this);
                        frameEditFragment.resetFrame();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    // ----- FrameEditFragment.Callbacks

    @Override
    public void onPlaceholderSelected() {
    }

    @Override
    public void onPlaceholderDeselected() {
    }

    /** The watermark was tapped. */
    @Override
    public void onPlaceholderClicked() {
        if (isProEditing() || hasPersonalWatermark()) {
            editWatermark();
        } else {
            startActivityForResult(new Intent(this, InAppProductsActivity.class), 101);
        }
    }

    @Override
    public void onFrameTapped() {
    }

    // ----- StyleControl.Callbacks

    @Override
    public void onOpacityChanged(double value) {
        PPPFrameInstance frameInstance = applicationState.getFrameInstance();
        if (frameInstance != null) {
            frameInstance.setThickness(this, (int) Math.round(value * 100));
            frameEditFragment.refreshFrame();
        }
    }

    @Override
    public void onTintChanged(double value) {
        PPPFrameInstance frameInstance = applicationState.getFrameInstance();
        if (frameInstance != null) {
            frameInstance.setCorners(this, (int) Math.round(value * 100));
            frameEditFragment.refreshFrame();
        }
    }

    @Override
    public void onFrameColorChanged(int color) {
        PPPFrameInstance frameInstance = applicationState.getFrameInstance();
        if (frameInstance != null) {
            frameInstance.getBackground().setColor(this, color);
            frameEditFragment.refreshFrame();
        }
    }

    @Override
    public void onPatternSelected(BackgroundPattern pattern) {
        PPPFrameInstance frameInstance = applicationState.getFrameInstance();
        if (frameInstance != null) {
            frameInstance.getBackground().setPattern(this, pattern);
            frameEditFragment.refreshFrame();
        }
    }

    // ----- TextBoxControl.TextChangeNotifier

    @Override
    public void onTextChanged2(String text) {
    }
}
