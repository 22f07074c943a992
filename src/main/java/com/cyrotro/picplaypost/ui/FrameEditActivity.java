package com.cyrotro.picplaypost.ui;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.cyrotro.picplaypost.R;
import com.cyrotro.picplaypost.bo.BackgroundPattern;
import com.cyrotro.picplaypost.bo.PPPFrameInstance;
import com.cyrotro.picplaypost.bo.PPPPlaceholderInstance;
import com.cyrotro.picplaypost.bo.PPPWatermark;
import com.cyrotro.picplaypost.databinding.ActivityFrameEditBinding;
import com.cyrotro.picplaypost.PicPlayPostModule;
import com.cyrotro.picplaypost.manager.LoadManager;
import com.cyrotro.picplaypost.mediacache.CacheItem;
import com.cyrotro.picplaypost.ui.controls.FrameEditView;
import com.cyrotro.picplaypost.ui.controls.StyleControl;
import com.cyrotro.picplaypost.ui.controls.TextBoxControl;
import com.cyrotro.picplaypost.ui.fragments.FrameEditFragment;
import com.cyrotro.picplaypost.ui.fragments.PreviewFragment;
import com.cyrotro.picplaypost.utils.DialogFactory;
import com.cyrotro.picplaypost.utils.IOnClickListener;
import com.cyrotro.picplaypost.utils.ImageFileUtils;
import com.cyrotro.picplaypost.utils.MediaFFMpegUtil;
import com.cyrotro.picplaypost.utils.OnlineContentCachingUtil;
import com.cyrotro.picplaypost.utils.UIUtils;
import com.cyrotro.picplaypost.utils.UriUtils;

import java.io.File;
import java.io.IOException;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Actions;
import rx.subjects.PublishSubject;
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
        PreviewFragment.Callbacks, IOnClickListener, StyleControl.Callbacks, TextBoxControl.TextChangeNotifier {

    /** Request code of the photo picker started for a cell. */
    public static final int REQUEST_PICK_PHOTO = 1000;
    /** Request code of the stitching editor, which makes one clip of several picked items. */
    public static final int REQUEST_STITCH = 1001;
    /** Request code of the YouTube and music-video searches, which hand back a clip file. */
    public static final int REQUEST_CLIP = 1002;
    /** Request code of the products screen, as MainActivity starts it. */
    public static final int REQUEST_PRODUCTS = 101;

    private ActivityFrameEditBinding binding;
    private FrameEditFragment frameEditFragment;
    private PreviewFragment previewFragment;
    private StyleControl styleControl;
    private TextBoxControl textBoxControl;
    private final CompositeSubscription subscriptions = new CompositeSubscription();
    private int mediaIds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_frame_edit);
        binding.setListener(this);
        // the play control over the tools opens the preview
        binding.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPreview();
            }
        });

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
            String path = intent.getStringExtra("uri.media.path");
            if (frameInstance != null && frameInstance.getPlaceholders().size() > 0) {
                // a copied file has no telling name: the picture's own header says GIF
                BitmapFactory.Options header = new BitmapFactory.Options();
                header.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, header);
                boolean gif = "image/gif".equals(header.outMimeType);
                if (intent.getBooleanExtra("is.video", false) || gif) {
                    // a video goes through the trimmer into the cell, a GIF is made a clip, as picked ones are
                    importClip(frameInstance.getPlaceholder(0), Uri.fromFile(new File(path)), gif);
                } else {
                    putPhoto(frameInstance.getPlaceholder(0), path);
                }
            }
            intent.removeExtra("action.type");
        }
        if ("edit_watermark".equals(intent.getStringExtra("action"))) {
            intent.removeExtra("action");
            editWatermark();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        updatePreviewControl();
    }

    @Override
    public void onDestroy() {
        subscriptions.unsubscribe();
        if (textBoxControl != null) {
            // the frame instance keeps the box for the next editor
            textBoxControl.removeTextBox(binding.relativeLayout3);
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (previewFragment != null) {
            closePreview();
            return;
        }
        UIUtils.enabled = true;
        super.onBackPressed();
    }

    // ----- TOOL BAR

    @Override
    public void onClick(View view) {
        if (view == binding.button1) {
            chooseSource();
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

    /** The gallery, a YouTube clip or a music video, for the selected cell or the first. */
    private void chooseSource() {
        final String gallery = getString(R.string.frame_edit_source_gallery);
        final String youTube = getString(R.string.frame_edit_source_youtube);
        final String musicVideo = getString(R.string.frame_edit_source_music_video);
        subscriptions.add(DialogFactory.showChoice(new DialogFactory.Param(this)
                .setOrientation(LinearLayout.VERTICAL)
                .addOptions(gallery, youTube, musicVideo))
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String choice) {
                        if (choice.equals(gallery)) {
                            pickPhoto();
                        } else if (choice.equals(youTube)) {
                            startActivityForResult(new Intent(FrameEditActivity.this, YouTubeActivityB.class), REQUEST_CLIP);
                        } else if (choice.equals(musicVideo)) {
                            startActivityForResult(new Intent(FrameEditActivity.this, MusicVideoSearchActivity.class), REQUEST_CLIP);
                        }
                    }
                }));
    }

    /** Opens the gallery for the selected cell, or the first one when none is selected. */
    private void pickPhoto() {
        // photos, GIFs and videos
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
        // several at once go to the stitching editor
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(intent, REQUEST_PICK_PHOTO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PRODUCTS) {
            // the products screen refreshed what is owned: the watermark is drawn anew for it
            frameEditFragment.resetFrame();
            return;
        }
        if (requestCode == REQUEST_PICK_PHOTO && resultCode == RESULT_OK && data != null && data.getData() == null && data.getClipData() != null) {
            stitch(data.getClipData());
            return;
        }
        if ((requestCode != REQUEST_PICK_PHOTO && requestCode != REQUEST_STITCH && requestCode != REQUEST_CLIP) || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        final PPPFrameInstance frameInstance = applicationState.getFrameInstance();
        if (frameInstance == null || frameInstance.getPlaceholders().isEmpty()) {
            return;
        }
        final PPPPlaceholderInstance placeholder = frameInstance.getSelectedPlaceholder() != null
                ? frameInstance.getSelectedPlaceholder() : frameInstance.getPlaceholder(0);
        Uri uri = data.getData();
        String type = UriUtils.getUriFileType(this, uri).toLowerCase();
        if (type.contains("gif") || type.startsWith("video") || type.equals("mp4")) {
            importClip(placeholder, uri, type.contains("gif"));
            return;
        }
        // LoadManager puts the photo, turned upright, into the cell and the media cache
        subscriptions.add(PicPlayPostModule.getInstance().createLoadManager().importUri(this, uri, placeholder)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object path) {
                        frameEditFragment.refreshFrame();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Timber.e(throwable, "Photo import failed");
                    }
                }));
    }

    /**
     * Several items picked at once go to the stitching editor: photos make a slideshow, GIFs or
     * videos one clip (by the first item's type), for the cell a single item would go to.
     */
    private void stitch(ClipData clipData) {
        PPPFrameInstance frameInstance = applicationState.getFrameInstance();
        if (frameInstance == null || frameInstance.getPlaceholders().isEmpty()) {
            return;
        }
        if (frameInstance.getSelectedPlaceholder() == null) {
            frameInstance.setSelectedIndex(0);
        }
        String type = UriUtils.getUriFileType(this, clipData.getItemAt(0).getUri()).toLowerCase();
        Intent intent = new Intent(this, StitchingMediaEditorActivity.class);
        intent.setClipData(clipData);
        intent.putExtra("mime", type.contains("gif") ? ".gif" : type.startsWith("video") || type.equals("mp4") ? ".mp4" : ".jpg");
        // the stitching editor lists a frame of each video from the stitched-video folder, which
        // holds just the videos handed over
        if (intent.getStringExtra("mime").equals(".mp4")) {
            OnlineContentCachingUtil cachingUtil = PicPlayPostModule.getInstance().createOnlineContentCachingUtil(this, Environment.getExternalStorageDirectory().getPath());
            cachingUtil.clearDirectory(cachingUtil.getVidStitchedDir());
            MediaFFMpegUtil ffmpegUtil = new MediaFFMpegUtil(this);
            for (int i = 0; i < clipData.getItemCount(); i++) {
                try {
                    ffmpegUtil.exportVideoFrame(UriUtils.getPath(this, clipData.getItemAt(i).getUri()));
                } catch (IOException e) {
                    Timber.e(e, "A picked video can't be read");
                }
            }
        }
        startActivityForResult(intent, REQUEST_STITCH);
    }

    /**
     * A video goes through the trimmer into the cell (LoadManager opens it); a GIF is made into a
     * video and put in whole. A refused or failed import tells why.
     */
    void importClip(PPPPlaceholderInstance placeholder, Uri uri, boolean gif) {
        LoadManager loadManager = PicPlayPostModule.getInstance().createLoadManager();
        loadManager.init(this);
        Observable<Object> clip;
        try {
            clip = gif ? loadManager.convertGifToVideo(this, uri, placeholder, PublishSubject.<Integer>create())
                    : loadManager.loadMedia(this, uri, placeholder);
        } catch (IOException e) {
            clip = Observable.error(e);
        }
        subscriptions.add(clip.observeOn(AndroidSchedulers.mainThread())
                .subscribe(Actions.empty(), new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Timber.e(throwable, "Clip import failed");
                        int message = throwable instanceof LoadManager.MediaLoadingException
                                ? ((LoadManager.MediaLoadingException) throwable).getErrorCode() : R.string.editor_gif_loading_error;
                        Toast.makeText(FrameEditActivity.this, message, Toast.LENGTH_LONG).show();
                    }
                }, new Action0() {
                    @Override
                    public void call() {
                        frameEditFragment.refreshFrame();
                        updatePreviewControl();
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
            // the frame instance keeps the box; it leaves its old container to go in a new one
            textBoxControl.removeTextBox(binding.relativeLayout3);
            textBoxControl.addTextBox(this, binding.relativeLayout3, textBoxFrame);
            textBoxControl.activate();
        }
    }

    private void showStyle() {
        if (styleControl == null) {
            styleControl = new StyleControl(this);
            PPPFrameInstance frameInstance = applicationState.getFrameInstance();
            if (frameInstance != null) {
                // Both bars run from 0 to 60 frame pixels in hundredths, as StyleControl scales
                // them; the tint bar reports onTintChanged, the opacity bar onOpacityChanged.
                styleControl.setOpacityRange(0, 0.6, 6, frameInstance.getCorners() / 100d);
                styleControl.setTintRange(0, 0.6, 6, frameInstance.getThickness() / 100d);
                styleControl.setFrameColor(frameInstance.getBackground().getColor());
            }
            // after the set-up, whose colour would otherwise come back as a change (and end a pattern)
            styleControl.setCallbacks(this);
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
        final PPPWatermark watermark = frameInstance != null ? frameInstance.getFirstSecondaryWatermark() : null;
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
            startActivityForResult(new Intent(this, InAppProductsActivity.class), REQUEST_PRODUCTS);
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

    /**
     * The box keeps its text where the tool reads it when it opens again; Done (a marker instead of
     * the text) also puts the keyboard away.
     */
    @Override
    public void onTextChanged(String text) {
        PPPFrameInstance frameInstance = applicationState.getFrameInstance();
        if (frameInstance != null && frameInstance.getTextBoxView() != null) {
            frameInstance.getTextBoxView().commit();
        }
        if ("TextBox.EditorInfo.IME_ACTION_DONE".equals(text)) {
            textBoxControl.hideKeyboard();
        }
    }

    // ----- PREVIEW

    /** Plays the collage over the editor's frame area, fitted to it, until it ends or back. */
    public void showPreview() {
        View frameArea = findViewById(R.id.frame_edit_layout_3);
        Bundle arguments = new Bundle();
        arguments.putInt("fragment_width", frameArea.getWidth());
        arguments.putInt("fragment_height", frameArea.getHeight());
        previewFragment = new PreviewFragment();
        previewFragment.setArguments(arguments);
        getFragmentManager().beginTransaction().add(R.id.frame_edit_layout_3, previewFragment).commit();
        updatePreviewControl();
    }

    private void closePreview() {
        getFragmentManager().beginTransaction().remove(previewFragment).commit();
        previewFragment = null;
        updatePreviewControl();
    }

    /** The play control shows while the collage has something to play (a clip or music) and no preview runs. */
    private void updatePreviewControl() {
        PPPFrameInstance frameInstance = applicationState.getFrameInstance();
        boolean playable = (frameInstance != null && frameInstance.hasVideo()) || applicationState.getMediaManager().hasMusic();
        binding.imageView.setVisibility(playable && previewFragment == null ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onPlaybackStarted() {
    }

    @Override
    public void onPlaybackEnded() {
        if (previewFragment != null) {
            closePreview();
        }
    }
}
