package com.cyrotro.picplaypost.ui;

import android.databinding.DataBindingUtil;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.cyrotro.picplaypost.PicPlayPostModule;
import com.cyrotro.picplaypost.R;
import com.cyrotro.picplaypost.bo.PPPFrameInstance;
import com.cyrotro.picplaypost.bo.PPPPlaceholderInstance;
import com.cyrotro.picplaypost.databinding.ActivityVideoTrimmerBinding;
import com.cyrotro.picplaypost.manager.ApplicationCache;
import com.cyrotro.picplaypost.manager.ImportVideoInfo;
import com.cyrotro.picplaypost.manager.LoadManager;
import com.cyrotro.picplaypost.ui.controls.RangeSeekBar;
import com.cyrotro.picplaypost.ui.controls.listview.HorizontalListView;
import com.cyrotro.picplaypost.utils.IOnClickListener;
import com.cyrotro.picplaypost.utils.ThumbnailUtils;
import com.cyrotro.picplaypost.utils.VideoUtils;
import com.cyrotro.picplaypost.viewmodel.VideoTrimmerViewModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;
import rx.subscriptions.CompositeSubscription;
import timber.log.Timber;

/**
 * Trims a picked video for its cell. LoadManager opens it once the video is probed and checked:
 * the video is ApplicationState's import info, and the cell is the frame instance's selected one
 * (the first when none is selected), as the editor picked it. The user chooses the part on a range
 * bar over a strip of thumbnails and can play it; "use clip" trims and imports it into the cell
 * and closes the trimmer. While a video is on its way into a cell the trimmer state is
 * STATE_IMPORTING, and STATE_IMPORTED once it is in.
 */
public class VideoTrimmerActivity extends PPPBaseActivity implements IOnClickListener {

    /** A video is on its way into a cell: picked, probed, being trimmed or imported. */
    public static final int STATE_IMPORTING = 1;
    /** The video is in its cell. */
    public static final int STATE_IMPORTED = 2;

    /** The shortest clip a cell takes, as LoadManager checks the picked video. */
    static final int MIN_LENGTH_MS = 2000;
    /** The longest clip with the 5-minute trimmer (which Pro editing includes). */
    static final int PRO_LENGTH_MS = 5 * 60 * 1000;
    /** The longest clip without it. */
    static final int FREE_LENGTH_MS = 30 * 1000;
    private static final int THUMBNAIL_COUNT = 8;

    private ActivityVideoTrimmerBinding binding;
    private VideoTrimmerViewModel viewModel;
    private ImportVideoInfo info;
    private RangeSeekBar<Integer> rangeSeekBar;
    private final ThumbnailAdapter thumbnailAdapter = new ThumbnailAdapter();
    private final CompositeSubscription subscriptions = new CompositeSubscription();
    private final Handler handler = new Handler();
    private int maxLengthMs;
    /** The free length is told once a screen. */
    private boolean limitShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        info = applicationState.getImportVideoInfo();
        if (info == null) {
            finish();
            return;
        }
        applicationState.setTrimmerState(STATE_IMPORTING);
        maxLengthMs = ApplicationCache.getInstance().getBoolean("5min_vid_trimmer") ? PRO_LENGTH_MS : FREE_LENGTH_MS;

        viewModel = new VideoTrimmerViewModel();
        viewModel.setStartTime(R.string.trimmer_use_clip);
        viewModel.setEndTime(R.drawable.play);
        viewModel.setSubtitle(getString(R.string.trimmer_subtitle));
        binding = DataBindingUtil.setContentView(this, R.layout.activity_video_trimmer);
        binding.setViewModel(viewModel);
        binding.setListener(this);

        binding.videoView.setVideoURI(info.getVideoUri());
        binding.videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                pausePreview();
            }
        });
        binding.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The bar covers the trimmed part only.
                if (fromUser) {
                    binding.videoView.seekTo((int) info.getTrimStartMs() + progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // The thumbnail strip with the range bar over it.
        HorizontalListView thumbnailList = new HorizontalListView(this);
        thumbnailList.setAdapter(thumbnailAdapter);
        binding.progressContainer.addView(thumbnailList, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        int duration = (int) info.getDurationMs();
        rangeSeekBar = new RangeSeekBar<Integer>(0, duration, this);
        rangeSeekBar.setNotifyWhileDragging(true);
        rangeSeekBar.setOnRangeSeekBarChangeListener(rangeListener);
        RelativeLayout.LayoutParams rangeParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rangeParams.addRule(RelativeLayout.CENTER_VERTICAL);
        binding.progressContainer.addView(rangeSeekBar, rangeParams);

        setTrimRange(0, Math.min(duration, maxLengthMs));
        loadThumbnails();
    }

    @Override
    public void onDestroy() {
        subscriptions.unsubscribe();
        // left without the video in its cell, so none is on its way there
        if (applicationState.getTrimmerState() == STATE_IMPORTING) {
            applicationState.setTrimmerState(0);
        }
        handler.removeCallbacks(playbackCheck);
        if (binding != null) {
            binding.videoView.stopPlayback();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        if (view == binding.saveButton) {
            useClip();
        } else if (view == binding.trimButton || view == binding.previewButton) {
            if (Boolean.TRUE.equals(viewModel.getPlaying().get())) {
                pausePreview();
            } else {
                playPreview();
            }
        }
    }

    /**
     * The range keeps to what a cell takes: a dragged end stops where the clip would be shorter
     * than MIN_LENGTH_MS or longer than the longest clip; the free length tells how to get more.
     */
    private final RangeSeekBar.OnRangeSeekBarChangeListener<Integer> rangeListener = new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
        @Override
        public void onRangeChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
            int start = minValue;
            int end = maxValue;
            int duration = (int) info.getDurationMs();
            boolean startMoved = start != info.getTrimStartMs();
            if (end - start > maxLengthMs) {
                if (startMoved) {
                    end = start + maxLengthMs;
                } else {
                    start = end - maxLengthMs;
                }
                if (maxLengthMs < PRO_LENGTH_MS && !limitShown) {
                    limitShown = true;
                    Toast.makeText(VideoTrimmerActivity.this, getString(R.string.trimmer_length_limit,
                            VideoUtils.formatDuration(maxLengthMs / 1000)), Toast.LENGTH_SHORT).show();
                }
            }
            if (end - start < MIN_LENGTH_MS) {
                if (startMoved) {
                    start = Math.max(0, end - MIN_LENGTH_MS);
                } else {
                    end = Math.min(duration, start + MIN_LENGTH_MS);
                }
            }
            setTrimRange(start, end);
        }
    };

    /** Sets the trimmed part, in ms of the video, on the import info and on the screen. */
    private void setTrimRange(int start, int end) {
        info.setTrimStartMs(start);
        info.setTrimEndMs(end);
        // min first to 0, so that neither setter clamps against the old range
        rangeSeekBar.setSelectedMinValue(0);
        rangeSeekBar.setSelectedMaxValue(end);
        rangeSeekBar.setSelectedMinValue(start);
        binding.startTimeText.setText(VideoUtils.formatDuration(start / 1000));
        binding.endTimeText.setText(VideoUtils.formatDuration(end / 1000));
        viewModel.setTitle(VideoUtils.formatDuration((end - start) / 1000));
        binding.seekBar.setMax(end - start);
        binding.seekBar.setProgress(0);
    }

    private void playPreview() {
        binding.videoView.seekTo((int) info.getTrimStartMs());
        binding.videoView.start();
        viewModel.setPlaying(true);
        viewModel.setVisible(false);
        viewModel.setEndTime(R.drawable.pause);
        handler.post(playbackCheck);
    }

    private void pausePreview() {
        handler.removeCallbacks(playbackCheck);
        binding.videoView.pause();
        viewModel.setPlaying(false);
        viewModel.setVisible(true);
        viewModel.setEndTime(R.drawable.play);
    }

    /** Follows the playback on the seek bar and stops it at the trim end. */
    private final Runnable playbackCheck = new Runnable() {
        @Override
        public void run() {
            int position = binding.videoView.getCurrentPosition();
            if (position >= info.getTrimEndMs()) {
                pausePreview();
                return;
            }
            binding.seekBar.setProgress(Math.max(0, position - (int) info.getTrimStartMs()));
            handler.postDelayed(this, 100);
        }
    };

    /** Trims the chosen part into the cell; the trimmer closes once it is in. */
    private void useClip() {
        if (Boolean.TRUE.equals(viewModel.getSaving().get())) {
            return;
        }
        PPPFrameInstance frameInstance = applicationState.getFrameInstance();
        if (frameInstance == null || frameInstance.getPlaceholders().isEmpty()) {
            finish();
            return;
        }
        PPPPlaceholderInstance placeholder = frameInstance.getSelectedPlaceholder() != null
                ? frameInstance.getSelectedPlaceholder() : frameInstance.getPlaceholder(0);
        pausePreview();
        viewModel.setSaving(true);
        viewModel.setStartTime(R.string.trimmer_importing);

        LoadManager loadManager = PicPlayPostModule.getInstance().createLoadManager();
        PublishSubject<Integer> progressSubject = PublishSubject.create();
        subscriptions.add(loadManager.importMedia(this, info, placeholder, progressSubject)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Object>() {
                    @Override
                    public void onCompleted() {
                        applicationState.setTrimmerState(STATE_IMPORTED);
                        setResult(RESULT_OK);
                        finish();
                    }

                    @Override
                    public void onError(Throwable e) {
                        Timber.e(e, "Video import failed");
                        viewModel.setSaving(false);
                        viewModel.setStartTime(R.string.trimmer_use_clip);
                        int message = e instanceof LoadManager.MediaLoadingException
                                ? ((LoadManager.MediaLoadingException) e).getErrorCode() : R.string.editor_gif_loading_error;
                        Toast.makeText(VideoTrimmerActivity.this, message, Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onNext(Object o) {
                    }
                }));
    }

    /** Reads frames spread over the video, in the background, for the strip. */
    private void loadThumbnails() {
        final int seconds = (int) (info.getDurationMs() / 1000);
        subscriptions.add(Observable.create(new Observable.OnSubscribe<List<Bitmap>>() {
            @Override
            public void call(Subscriber<? super List<Bitmap>> subscriber) {
                List<Bitmap> thumbnails = new ArrayList<>();
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(VideoTrimmerActivity.this, info.getVideoUri());
                    for (int i = 0; i < THUMBNAIL_COUNT; i++) {
                        Bitmap thumbnail = ThumbnailUtils.extractThumbnail(retriever, i * seconds / THUMBNAIL_COUNT);
                        if (thumbnail != null) {
                            thumbnails.add(thumbnail);
                        }
                    }
                } catch (Exception e) {
                    Timber.e(e, "No thumbnails for %s", info.getVideoUri());
                } finally {
                    try {
                        retriever.release();
                    } catch (IOException e) {
                        Timber.e(e, "Retriever not released");
                    }
                }
                subscriber.onNext(thumbnails);
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<Bitmap>>() {
                    @Override
                    public void call(List<Bitmap> thumbnails) {
                        thumbnailAdapter.thumbnails = thumbnails;
                        thumbnailAdapter.notifyDataSetChanged();
                    }
                }));
    }

    /** The strip's thumbnails, each an equal share of the screen's width. */
    private class ThumbnailAdapter extends BaseAdapter {
        List<Bitmap> thumbnails = new ArrayList<>();

        @Override
        public int getCount() {
            return thumbnails.size();
        }

        @Override
        public Object getItem(int position) {
            return thumbnails.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView = new ImageView(VideoTrimmerActivity.this);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setImageBitmap(thumbnails.get(position));
            imageView.setLayoutParams(new ViewGroup.LayoutParams(
                    getResources().getDisplayMetrics().widthPixels / THUMBNAIL_COUNT, ViewGroup.LayoutParams.MATCH_PARENT));
            return imageView;
        }
    }
}
