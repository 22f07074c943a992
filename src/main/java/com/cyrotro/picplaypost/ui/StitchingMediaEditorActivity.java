/*
 * Collects media paths of one kind (photos, GIFs or videos, chosen by the "mime" extra) from the
 * intent's ClipData or "list" extra, shows them in a grid, and on confirm hands them to
 * MediaFFMpegUtil to build one output file whose Uri is returned to the caller with RESULT_OK.
 * Photos are first scaled into frames by stitchPhotos and the grid shows those frames; GIFs are
 * shown as picked; videos show the .jpg files of the stitched-video folder. selectedPaths is the
 * shared state that the add picker, the delete dialog and every export read and change. Each Rx
 * pipeline goes into one CompositeSubscription, cleared in onDestroy. computeScale reads the
 * selected placeholder from the app-wide ApplicationState, so that state must be set before any
 * stitch or export.
 */
package com.cyrotro.picplaypost.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrotro.picplaypost.PicPlayPostModule;
import com.cyrotro.picplaypost.R;
import com.cyrotro.picplaypost.bo.PPPFrame;
import com.cyrotro.picplaypost.bo.PPPFrameInstance;
import com.cyrotro.picplaypost.bo.PPPPlaceholder;
import com.cyrotro.picplaypost.bo.PPPPlaceholderInstance;
import com.cyrotro.picplaypost.databinding.ActivityStitchingMediaEditorBinding;
import com.cyrotro.picplaypost.manager.ApplicationState;
import com.cyrotro.picplaypost.utils.IOnClickListener;
import com.cyrotro.picplaypost.utils.ImageRendererUtils;
import com.cyrotro.picplaypost.utils.MediaFFMpegUtil;
import com.cyrotro.picplaypost.utils.OnlineContentCachingUtil;
import com.cyrotro.picplaypost.utils.UriUtils;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.observables.AndroidObservable;
import rx.android.schedulers.AndroidSchedulers;
import rx.exceptions.Exceptions;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;
import rx.subscriptions.CompositeSubscription;

import timber.log.Timber;

public class StitchingMediaEditorActivity extends PPPBaseActivity implements View.OnClickListener
{
  private final String TAG = StitchingMediaEditorActivity.class.getSimpleName();
  private ActivityStitchingMediaEditorBinding binding;
  private StitchingMediaEditorActivity activity;
  private CompositeSubscription subscriptions;
  private String mimeType;
  /**
   * Current selection in pick order; every export passes this list to MediaFFMpegUtil, and onClick
   * maps a deleted grid item back to an index here.
   */
  private ArrayList<String> selectedPaths;
  /**
   * Must match the case 100 in onActivityResult, which is where the picker's result is read.
   */
  private final int requestCode = 100;
  private GridAdapter gridAdapter;
  private OnlineContentCachingUtil onlineCache;
  private MediaFFMpegUtil ffmpegUtil;
  /**
   * Progress subscription of the latest showProgress call only; cancelling the dialog unsubscribes
   * it, not the media work itself.
   */
  private Subscription pendingSubscription;
  private ProgressDialog progressDialog;
  /**
   * Set to 15 or 6 by clickListener and read only by exportSlideshow.
   */
  private int secondsPerItem = 15;//number of seconds to show each photo for.
  /**
   * Applied to ClipData input and picker results whatever the media type; maxGifs and maxVideos
   * only gate the Add action.
   */
  private final int maxPhotos = 25;
  private final int maxGifs = 6;
  private final int maxVideos = 3;
  /**
   * Both stay null until onCreateOptionsMenu runs.
   */
  private MenuItem confirmItem;
  private MenuItem addItem;
  /**
   * This gets called each time the activity gets created
   */
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
    binding = DataBindingUtil.setContentView(this, R.layout.activity_stitching_media_editor);
    binding.setListener(clickListener);
    subscriptions = new CompositeSubscription();
    activity = this;
    // "NONE" contains none of the extensions tested below, so no grid is built unless the intent
    // supplies "mime".
    this.mimeType = "NONE";
    ffmpegUtil = null;
    // Cache rooted at external storage; it supplies the stitched-video folder and the
    // listPathsContaining scans the grids are built from.
    this.onlineCache =  PicPlayPostModule.getInstance().createOnlineContentCachingUtil(activity.getApplicationContext(), Environment.getExternalStorageDirectory().getPath());

    String title = this.getResources().getString(R.string.slideshow) + "(" + this.getResources().getString(R.string.slideshow_subtitle) + ")";
    binding.titleView.setText(title);

    String saveButton = this.getResources().getString(R.string.create_slideshow_flash) + "(" + this.getResources().getString(R.string.flash_video_subtitle) +")";
    binding.saveButton.setText(saveButton);

    //---------------DETECT THE SCREEN SIZE!---------------
    DisplayMetrics displayMetrics = new DisplayMetrics();
    android.view.Display display = getWindowManager().getDefaultDisplay();
    // getRealMetrics exists only from API 17, so older systems call Display's hidden getRawWidth
    // by reflection; any failure is swallowed and the layout's own column count stays.
    if (Build.VERSION.SDK_INT < 17)
    {
      try
      {
        Method mGetRawW = Display.class.getMethod("getRawWidth");
        Integer rawWidth = (Integer) mGetRawW.invoke(display);
        // A width under 800 px gives two columns, e.g. 720 px gives 2 while 1080 px keeps the
        // layout default.
        if (rawWidth < 800)
        {
          //SHOW 2 COLUMNS
          binding.gridView.setNumColumns(2);
        }
      }
      catch (Exception e)
      {

      }
    }//end if OS is < 17
    else
    {
      display.getRealMetrics(displayMetrics);
      int pixels = displayMetrics.widthPixels;
      if (pixels < 800)
      {
        //SHOW 2 COLUMNS
        binding.gridView.setNumColumns(2);
      }
    }

    //-------------GET INTENT EXTRAS-----------
    Intent incomingIntent = getIntent();

    if (incomingIntent != null)
    {
      if (incomingIntent.hasExtra("mime"))
      {
        mimeType = incomingIntent.getStringExtra("mime");
      }

      //if its a video or gif we hide the option buttons
      if (mimeType.contains(".gif") || mimeType.contains(".mp4"))
      {
        binding.titleView.setVisibility(View.GONE);
        binding.saveButton.setVisibility(View.GONE);
      }



      try
      {
        //INIT SELECTED LIST
        selectedPaths = new ArrayList<String>();
        ClipData clipData = incomingIntent.getClipData();
        if (clipData != null)
        {
          // ClipData takes precedence over the "list" extra, and only its first maxPhotos items
          // are read, e.g. 30 picks become 25.
          int count = clipData.getItemCount();
          if(count > this.maxPhotos)
          {
            count = this.maxPhotos;
          }

          for (int i = 0; i < count; i++)
          {
            ClipData.Item item = clipData.getItemAt(i);
            Uri uri = item.getUri();
            String finalPath = UriUtils.getFilePathFromUri(getApplicationContext(), uri);
            selectedPaths.add(finalPath);
          }
          // Dispatch by media type: photos are scaled into frames, videos list the stitched
          // folder, GIFs show the picks themselves.
          if(selectedPaths != null && selectedPaths.size() >= 1)
          {
            if(mimeType.contains(".jpg"))
            {
              //-------STITCH ALL THE PHOTOS!-------
              stitchPhotos();
            }
            else if(mimeType.contains(".mp4"))
            {
              fillGrid();
            }
            else if(mimeType.contains(".gif"))
            {
              //--------------ALIGN THEM IN GRID------------------------
              showSelectedGrid();
            }
          }
        }
        else if(incomingIntent.hasExtra("list"))
        {
          // Unlike the ClipData branch, this copy is not capped.
          for (String path : incomingIntent.getStringArrayListExtra("list"))
          {
            selectedPaths.add(path);
          }

          if(selectedPaths != null && selectedPaths.size() >= 1)
          {
            if(mimeType.contains(".jpg"))
            {
              //-------STITCH ALL THE PHOTOS!-------
              stitchPhotos();
            }
            else if(mimeType.contains(".mp4"))
            {
              fillGrid();
            }
            else if(mimeType.contains(".gif"))
            {
              //--------------ALIGN THEM IN GRID------------------------
              showSelectedGrid();
            }
          }
        }//end if has extra
      }//end try
      catch (Exception e)
      {
        // Any failure while reading the extras or starting the work is only logged; the screen
        // stays with whatever grid was set up.
        Timber.e(e.getMessage());
      }
    }//end if outside null check
  }

  /**
   * The grid lists the .jpg files in the stitched-video folder rather than selectedPaths, and
   * onClick maps a frame back to its video by file name; with no files, confirm is hidden after a
   * delay.
   */
  private void fillGrid()
  {
    // Shows the images found in the stitched video folder
    File vid = new File(onlineCache.getVidStitchedDir());
    ArrayList<String> list = onlineCache.listPathsContaining(vid, ".jpg");
    if (list != null && list.size() >= 1)
    {
      gridAdapter = new GridAdapter(activity, 0, list);
      binding.gridView.setAdapter(gridAdapter);
      gridAdapter.notifyDataSetChanged();
    }//end if list has items in it
    else
    {
      hideMenuItemDelayed();
    }
  }

  /**
   * Used for GIFs, where each grid item is a picked file path.
   */
  private void showSelectedGrid()
  {
    // The adapter gets its own copy. Deletions in onClick remove the path from both lists.
    ArrayList<String> list = new ArrayList<>();
    for (String path : selectedPaths)
    {
      list.add(path);
    }
    if (list != null && list.size() >= 1)
    {
      gridAdapter = new GridAdapter(activity, 0, list);
      binding.gridView.setAdapter(gridAdapter);
      gridAdapter.notifyDataSetChanged();
    }//end if list has items in it
    else
    {
      hideMenuItemDelayed();
    }
  }

  /**
   * Processes the selected photos and shows the resulting images in the grid
   */
  private void stitchPhotos()
  {
    // Carries percent progress from ffmpegUtil to the dialog opened by showProgress.
    final PublishSubject<Integer> subject = PublishSubject.create();
    showProgress(subject, getResources().getString(R.string.loading_title));

    // Created on first use and then reused; onClick reads its imagePrefix when a photo is deleted.
    if(this.ffmpegUtil == null)
    {
      this.ffmpegUtil = new MediaFFMpegUtil(activity.getApplicationContext());
    }

    Scale scale = computeScale();
    // Each call scales the whole current selection to the placeholder size; the emitted value is
    // the folder the frames were written to.
    Observable<String> scaledPhotoObservable = this.ffmpegUtil.exportImageFrames(this.selectedPaths, scale, subject);
    // Work runs on the computation scheduler and results arrive on the main thread after a 500 ms
    // delay; an error shows a toast, schedules hiding confirm and ends the stream empty, so the
    // subscriber never sees it.
    subscriptions.add(scaledPhotoObservable.delay(500, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).onErrorResumeNext(new Func1<Throwable, Observable<? extends String>>()
    {
      @Override
      public Observable<? extends String> call(Throwable throwable)
      {
        showToast(activity.getResources().getString(R.string.media_processing_error));
        hideMenuItemDelayed();
        return Observable.<String>empty();
      }
    }).subscribe(new Action1<String>()
    {
      @Override
      public void call(String folder)
      {
        //-----------ALIGN THEM IN GRID----------
        File vid = new File(folder);
        // The adapter is replaced on every emission, so the grid reflects the folder as it is now;
        // an empty folder leaves the previous grid.
        ArrayList<String> list = onlineCache.listPathsContaining(vid, ".jpg");
        if (list != null && list.size() >= 1)
        {
          gridAdapter = new GridAdapter(activity, 0, list);
          binding.gridView.setAdapter(gridAdapter);
          gridAdapter.notifyDataSetChanged();
        }//end if list has items in it
      }
    }));
  }


  /**
   * Video export: stitches the selected videos at placeholder scale; on success the file Uri and
   * current mimeType go back to the caller and the activity finishes, on error only a toast shows
   * and the menu items disabled by confirm stay disabled.
   */
  private void exportVideo()
  {
    final PublishSubject<Integer> exportSubject = PublishSubject.create();
    showProgress(exportSubject, getResources().getString(R.string.saving_title));

    if(this.ffmpegUtil == null)
    {
      this.ffmpegUtil = new MediaFFMpegUtil(activity.getApplicationContext());
    }

    Scale scale = computeScale();
    Observable<String> scaledPhotoObservable = this.ffmpegUtil.stitchVideos(this.selectedPaths, scale, exportSubject);
    subscriptions.add(scaledPhotoObservable.delay(500, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).onErrorResumeNext(new Func1<Throwable, Observable<? extends String>>()
    {
      @Override
      public Observable<? extends String> call(Throwable throwable)
      {
        showToast(activity.getResources().getString(R.string.export_failed));
        return Observable.<String>empty();
      }
    }).subscribe(new Action1<String>()
    {
      @Override
      public void call(String filepath)
      {
        Intent callingIntent = new Intent();
        Uri finalUri = Uri.fromFile(new File(filepath));
        callingIntent.setData(finalUri);
        callingIntent.putExtra("mime", mimeType);
        setResult(RESULT_OK, callingIntent);
        finish();
      }
    }));
  }

  /**
   * Same flow as exportVideo, using stitchGifs on the selected GIFs.
   */
  private void exportGif()
  {
    final PublishSubject<Integer> exportSubject = PublishSubject.create();
    showProgress(exportSubject, getResources().getString(R.string.saving_title));

    if(this.ffmpegUtil == null)
    {
      this.ffmpegUtil = new MediaFFMpegUtil(activity.getApplicationContext());
    }

    Scale scale = computeScale();
    Observable<String> scaledPhotoObservable = this.ffmpegUtil.stitchGifs(this.selectedPaths, scale, exportSubject);
    subscriptions.add(scaledPhotoObservable.delay(500, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).onErrorResumeNext(new Func1<Throwable, Observable<? extends String>>()
    {
      @Override
      public Observable<? extends String> call(Throwable throwable)
      {
        showToast(activity.getResources().getString(R.string.filter_failed));
        return Observable.<String>empty();
      }
    }).subscribe(new Action1<String>()
    {
      @Override
      public void call(String filepath)
      {
        Intent callingIntent = new Intent();
        Uri finalUri = Uri.fromFile(new File(filepath));
        callingIntent.setData(finalUri);
        callingIntent.putExtra("mime", mimeType);
        setResult(RESULT_OK, callingIntent);
        finish();
      }
    }));

  }

  /**
   * Photo export: unlike the other two it passes secondsPerItem instead of a Scale, and it runs on
   * the io scheduler with no 500 ms delay.
   */
  private void exportSlideshow()
  {
    final PublishSubject<Integer> trimSubject = PublishSubject.create();
    showProgress(trimSubject, getResources().getString(R.string.saving_title));

    if(this.ffmpegUtil == null)
    {
      this.ffmpegUtil = new MediaFFMpegUtil(activity.getApplicationContext());
    }

    Observable<String> slideshowObservable = this.ffmpegUtil.createGifFromFrames(this.secondsPerItem, this.selectedPaths, trimSubject);
    subscriptions.add(slideshowObservable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).onErrorResumeNext(new Func1<Throwable, Observable<? extends String>>()
    {
      @Override
      public Observable<? extends String> call(Throwable throwable)
      {
        showToast(activity.getResources().getString(R.string.filter_failed));
        return Observable.<String>empty();
      }
    }).subscribe(new Action1<String>()
    {
      @Override
      public void call(String filepath)
      {
        Intent callingIntent = new Intent();
        Uri finalUri = Uri.fromFile(new File(filepath));
        callingIntent.setData(finalUri);
        callingIntent.putExtra("mime", mimeType);
        setResult(RESULT_OK, callingIntent);
        finish();
      }
    }));

  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  public void onStart()
  {
    super.onStart();
    // Analytics session start, paired with activityStop in onStop.
    EasyTracker.getInstance((Context) this).activityStart(this);
  }

  @Override
  protected void onPause()
  {
    if (subscriptions.isUnsubscribed() == true)
    {
      subscriptions.unsubscribe();
    }

    super.onPause();
  }

  @Override
  public void onStop()
  {
    super.onStop();
    EasyTracker.getInstance((Context) this).activityStop(this);
  }

  /**
   * Back always reports RESULT_CANCELED, so the caller gets no media even when work has finished.
   */
  @Override
  public void onBackPressed()
  {
    //if they press close button, return RESULT_CANCELED
    setResult(RESULT_CANCELED, new Intent());
    finish();
  }

  @Override
  public void onDestroy()
  {
    // clear unsubscribes every pipeline added so far, including any export still running.
    subscriptions.clear();
    super.onDestroy();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.menu_stitching_media_editor, menu);
    // Both items are kept so confirm and the delayed hide can enable, disable or hide them later.
    confirmItem = menu.findItem(R.id.action_confirm);
    confirmItem.setTitle(R.string.save);

    addItem = menu.findItem(R.id.action_add);
    addItem.setVisible(true);
    addItem.setTitle(R.string.add);

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem)
  {
    int id = menuItem.getItemId();

    // Confirm disables both items first so a second tap cannot start another export or picker
    // while this one runs.
    if (id == R.id.action_confirm)
    {
      try
      {
        confirmItem.setEnabled(false);
        addItem.setEnabled(false);
        //determine where to send the images
        if(this.mimeType.contains(".jpg"))
        {
          trackEvent("Photo");
          exportSlideshow();
        }
        else if(this.mimeType.contains(".gif"))
        {
          trackEvent("Gif");
          exportGif();
        }
        else if(this.mimeType.contains(".mp4"))
        {
          trackEvent("Video");
          exportVideo();
        }
      }
      catch (Exception e)
      {
        Timber.e(e, "");
      }
      return true;
    }
    else if(id == R.id.action_add)
    {

      //SEND THE SELECTED LIST TO INTENT
      Intent gotoPicker = null;
      // Add opens the picker for the current type unless its cap is reached, e.g. with 3 videos
      // already held it only shows a toast.
      if(this.mimeType.contains(".jpg"))
      {
        if(this.selectedPaths.size() >= this.maxPhotos)
        {
          showToast(this.getResources().getString(R.string.max_photos_warning));
          return true;
        }
        //pick photos
        gotoPicker = new Intent(this, PickerPhotoActivity.class);
      }
      else if(this.mimeType.contains(".gif"))
      {
        if(this.selectedPaths.size() >= this.maxGifs)
        {
          showToast(this.getResources().getString(R.string.max_gifs_warning));
          return true;
        }
        //pick gifs
        gotoPicker = new Intent(this, PickerGifActivity.class);
      }
      else if(this.mimeType.contains(".mp4"))
      {
        if(this.selectedPaths.size() >= this.maxVideos)
        {
          showToast(this.getResources().getString(R.string.max_videos_warning));
          return true;
        }
        //pick videos
        gotoPicker = new Intent(this, PickerVideoActivity.class);
      }

      // A mime with none of the known extensions opens nothing.
      if(gotoPicker == null)
      {
        return true;
      }
      // The current selection is sent as "filters", and the result comes back in onActivityResult
      // under this requestCode.
      gotoPicker.putStringArrayListExtra("filters", this.selectedPaths);
      gotoPicker.putExtra("activity" ,StitchingMediaEditorActivity.class.getSimpleName());
      startActivityForResult(gotoPicker, this.requestCode);
      return true;
    }


    return super.onOptionsItemSelected(menuItem);
  }


  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);

    if (resultCode == RESULT_OK)
    {
      switch (requestCode)
      {
        case 100:
          // The picker's reply replaces mimeType, so the branches below follow the type it
          // returns.
          this.mimeType = data.getStringExtra("mime");
          if(data.hasExtra("list"))
          {
            List<String> mediaPaths = data.getStringArrayListExtra("list");

            // Returned paths are appended to the existing selection; the maxPhotos cap counts only
            // the returned list, not the combined size.
            int count = 0;
            for (String path : mediaPaths)
            {
              count++;

              if(count > this.maxPhotos)
              {
                break;
              }
              else
              {
                this.selectedPaths.add(path);
              }//end if this one was beyond the max
            }//end for loop

            //-------STITCH ALL THE PHOTOS!-------
            try
            {
              // For photos the whole selection, old and new, is scaled again; exceptions here are
              // ignored.
              if(this.mimeType.contains(".jpg"))
              {
                stitchPhotos();
              }
              else if(this.mimeType.contains(".mp4"))
              {
                fillGrid();
              }
              else if(this.mimeType.contains(".gif"))
              {
                showSelectedGrid();
              }
            }
            catch (Exception e)
            {

            }

          }
          break;
      }//end switch
    }//end if result is ok
  }

  /**
   * Shows one progress dialog per operation, dismissing any earlier one first. The keep-screen-on
   * flag is cleared when the progress stream ends or the dialog is cancelled.
   */
  private void showProgress(Observable<Integer> observable, String title)
  {
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    if (progressDialog != null && progressDialog.isShowing() == true)
    {
      progressDialog.dismiss();
      progressDialog = null;
    }

    progressDialog = new ProgressDialog(activity);
    progressDialog.setCanceledOnTouchOutside(false);
    progressDialog.setMessage(title);
    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
    {
      @Override
      public void onCancel(DialogInterface dialog)
      {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Cancelling stops only the progress updates; the pipeline held in subscriptions keeps
        // running and can still finish the activity.
        if (pendingSubscription != null)
        {
          pendingSubscription.unsubscribe();
        }

      }
    });

    progressDialog.show();

    //rxAndroid
    pendingSubscription = AndroidObservable.bindActivity(activity, observable).subscribeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Integer>()
    {
      @Override
      public void call(Integer percentComplete)
      {
        progressDialog.setProgress(percentComplete);
      }
    }, new Action1<Throwable>()
    {
      @Override
      public void call(Throwable throwable)
      {
        // Error and completion both clear the keep-screen-on flag and drop the dialog, so the next
        // showProgress builds a new one.
        Timber.e(throwable, "");
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        progressDialog.dismiss();
        progressDialog = null;
      }
    }, new Action0()
    {
      @Override
      public void call()
      {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        progressDialog.dismiss();
        progressDialog = null;
      }
    });
  }

  /**
   * After 2 s, on the main thread, hides confirm; used when there is nothing to show or processing
   * failed.
   */
  private void hideMenuItemDelayed()
  {
    subscriptions.add(Observable.timer(2000, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Long>()
    {
      @Override
      public void call(Long dummy)
      {
        confirmItem.setVisible(false);
      }
    }, new Action1<Throwable>()
    {
      @Override
      public void call(Throwable error)
      {
        // Errors are rethrown instead of being handled here.
        throw Exceptions.propagate(error);
      }
    }));
  }


  /**
   * Target size plus an ImageView; computeScale fills it in as a Scale and each stitch or export
   * hands it to MediaFFMpegUtil.
   */
  public interface Dimension
  {
    public int getWidth();
    public int getHeight();
    public ImageView getView2();
  }

  class Scale implements Dimension
  {
    public ImageView view;
    public int width;
    public int height;
    @Override
    public int getWidth()
    {
      return width;
    }

    @Override
    public int getHeight()
    {
      return height;
    }

    @Override
    public ImageView getView2()
    {
      return view;
    }
  }

  /**
   * The placeholder definition is found in the current frame (state's frame index) at the same
   * position the selected placeholder instance has in the frame instance's list, so a placeholder
   * must be selected. Its size is multiplied by the factor for the frame's aspect ratio and
   * truncated, e.g. 300 x 200 with a factor of 2.5 gives 750 x 500.
   */
  private Scale computeScale()
  {
    //-------------GET OUR ONLY STICKER AND PLACEHOLDER THEY PLACED IT WITH------------
    ApplicationState state = (ApplicationState) getApplicationContext();
    PPPFrameInstance instance = state.getFrameInstance();
    PPPPlaceholderInstance phInst = instance.getSelectedPlaceholder();
    PPPPlaceholder pph = (PPPPlaceholder) ((PPPFrame) state.getFrames().get(state.getFrameIndex())).getPlaceholders().get(instance.getPlaceholders().indexOf(phInst));

    Scale scale = new Scale();

    float w = pph.getWidth();
    float h = pph.getHeight();

    int minSize = ImageRendererUtils.getMaxPictureSize();
    float adjustmentScale = ImageRendererUtils.getScale(instance.getAspectRatio(), minSize);

    ImageView view = new ImageView(getApplicationContext());
    int width = (int) (w * adjustmentScale);
    int height = (int) (h * adjustmentScale);
    // layout gives the unattached view its bounds directly, since it never goes through a layout
    // pass.
    view.layout(0, 0, width, height);
    view.setScaleType(ImageView.ScaleType.FIT_CENTER);

    scale.view = view;
    scale.width = width;
    scale.height = height;
    return scale;
  }

  /**
   * Builds a centred, long toast from a custom layout with a black background.
   */
  private void showToast(String message)
  {
    View toastView = View.inflate(getApplicationContext(), R.layout.toast_simple, null);
    int id = android.R.color.black;
    toastView.setBackgroundResource(id);
    // toast_simple must contain a view with appcompat's text id or messageText is null.
    TextView messageText = (TextView) toastView.findViewById(android.support.v7.appcompat.R.id.text);
    messageText.setText(message);

    Toast toast = new Toast(getApplicationContext());
    toast.setGravity(android.view.Gravity.CENTER_HORIZONTAL | android.view.Gravity.CENTER_VERTICAL, 0, 0);
    toast.setDuration(android.widget.Toast.LENGTH_LONG);
    toast.setView(toastView);
    toast.show();
  }

  private void trackEvent(final String label)
  {
    // Sends the event from the main thread; the category, action and label reach the tracker as
    // given.
    subscriptions.add(Observable.just(0).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Integer>()
    {
      @Override
      public void call(Integer o)
      {
        MapBuilder builder = MapBuilder.createEvent("SlideShowEditorActivity", "SlideShow", label, null);
        EasyTracker.getInstance((Context) activity).send(builder.build());
      }
    }, new Action1<Throwable>()
    {
      @Override
      public void call(Throwable error)
      {
        throw Exceptions.propagate(error);
      }
    }));
  }

  /**
   * Required by PPPBaseActivity; this screen does nothing when an ad view is created.
   */
  @Override
  public void onAdViewCreated(View view, int numDismissed)
  {
  }

  /**
   * resId 0 is never used for inflation, because getView inflates its own item layout.
   */
  class GridAdapter extends ArrayAdapter<String>
  {
    private LayoutInflater inflater;
    public GridAdapter(Context context, int resId, List<String> panels)
    {
      super(context, resId, panels);
      inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent)
    {
      View rowView = convertView;
      View deleteButton = null;
      // The click listener is set only when a row is inflated; recycled rows keep it, and the tag
      // is reset on every bind so onClick reads the row's current position.
      if (null == convertView)
      {
        rowView = inflater.inflate(R.layout.stitching_media_editor_grid_item, parent, false);
        deleteButton = rowView.findViewById(R.id.deleteButton);
        deleteButton.setOnClickListener(activity);
      }

      if(deleteButton == null)
      {
        deleteButton = rowView.findViewById(R.id.deleteButton);
      }

      deleteButton.setTag(position);
      String gridItem = getItem(position);
      ImageView frameView = (ImageView) rowView.findViewById(R.id.imageView);
      frameView.setAlpha(0f);
      // The file is decoded at full size on the main thread at every bind, then faded in over 400
      // ms.
      frameView.setImageBitmap(BitmapFactory.decodeFile(gridItem));
      frameView.animate().setDuration(400).alpha(1.0F).start();
      return rowView;
    }
  }


  @Override
  public void onClick(View view)
  {
    // The tag is the adapter position set in getView.
    final int position = (Integer) view.getTag();
    new AlertDialog.Builder(activity).setMessage(R.string.deletion_confirm_title).setPositiveButton(R.string.delete_it, new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        String panel = (String) gridAdapter.getItem(position);
        if (panel != null)
        {
          gridAdapter.remove(panel);
          gridAdapter.notifyDataSetChanged();
          // The grid lists a GIF itself, a photo's scaled frame numbered by its place in the
          // selection, or a video's first frame named after the video, each in folder order.
          String name = new File(panel).getName();
          int index = selectedPaths.indexOf(panel);
          if (mimeType.contains(".jpg"))
          {
            // Frame names are imagePrefix, a number and a four-character extension, e.g.
            // imagePrefix followed by "7.jpg" gives index 7.
            index = Integer.parseInt(name.substring(ffmpegUtil.imagePrefix.length(), name.length() - 4));
          }
          else if (mimeType.contains(".mp4"))
          {
            // the frame goes too, so a grid refilled from the folder no longer lists the video
            new File(panel).delete();
            for (int i = 0; i < selectedPaths.size(); i++)
            {
              // A frame matches a video named X when the frame is named X.jpg; if several match,
              // the last one wins.
              if (name.equals(new File(selectedPaths.get(i)).getName() + ".jpg"))
              {
                index = i;
              }
            }
          }
          // index is -1 when nothing matched, and the selection is left as it was.
          if (index >= 0)
          {
            selectedPaths.remove(index);
          }
          // The slideshow is made from the numbered frames, so they are made again without it.
          if (mimeType.contains(".jpg") && !selectedPaths.isEmpty())
          {
            stitchPhotos();
          }
        }

        // Once the grid is empty confirm is disabled; it is never re-enabled on this screen.
        if (gridAdapter.getCount() < 1)
        {
          //can't confirm anymore
          confirmItem.setEnabled(false);
        }
      }
    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
      }
    }).show();
  }

  /**
   * The two buttons act as a toggle: saveButton picks 15 s per photo and titleView 6 s, each
   * making itself unclickable and the other clickable.
   */
  private IOnClickListener clickListener = new IOnClickListener()
  {
    @Override
    public void onClick(final View view)
    {
      int id = view.getId();
      if(id == R.id.saveButton)
      {
        binding.saveButton.setBackgroundResource(R.drawable.button_up_hd_flash);
        binding.titleView.setBackgroundResource(R.drawable.button_up_sd_flash);
        binding.titleView.setClickable(true);
        binding.saveButton.setClickable(false);
        secondsPerItem = 15;
      }
      else if(id == R.id.titleView)
      {
        binding.saveButton.setBackgroundResource(R.drawable.button_up_hd);
        binding.titleView.setBackgroundResource(R.drawable.button_up_sd);
        binding.saveButton.setClickable(true);
        binding.titleView.setClickable(false);
        secondsPerItem = 6;
      }
    }
  };//end click listener
}
