/*
 * Runs the share screen: a tap on a button is turned into a Share, and ShareViewModel renders and
 * sends it. Four Rx subscriptions feed the view model's status text, progress, sharing state and
 * error messages back into the views. The sharing state switches the screen between a rendering
 * mode (buttons disabled, screen kept on) and an idle mode (buttons re-enabled per share, ads
 * reloaded). onCreate has to bind the views before subscribing, because every callback writes to
 * them. Lifecycle and activity results are passed on to ShareManager, and onDestroy cancels the
 * subscriptions.
 */
package com.cyrotro.picplaypost.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.cyrotro.flambesdk.playground.Playground;
import com.cyrotro.flambesdk.social.SocialService;
import com.cyrotro.picplaypost.PicPlayPostModule;
import com.cyrotro.picplaypost.R;
import com.cyrotro.picplaypost.manager.share.Gallery;
import com.cyrotro.picplaypost.manager.share.MoreShare;
import com.cyrotro.picplaypost.manager.share.Share;
import com.cyrotro.picplaypost.manager.share.ShareManager;
import com.cyrotro.picplaypost.manager.share.ShareViewModel;
import com.cyrotro.picplaypost.utils.StoreUtils;
import com.cyrotro.picplaypost.utils.UIUtils;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;
import rx.android.observables.AndroidObservable;
import rx.functions.Action1;

@Deprecated
public class ShareActivity extends PPPBaseActivity{

	private static String logTag = ShareActivity.class.getSimpleName();
    /**
     * Used with ButterKnife.apply to set the enabled flag on every view in a list. The index
     * argument is ignored.
     */
    static final ButterKnife.Setter<View, Boolean> enabledSetter = new ButterKnife.Setter<View, Boolean>() {
        @Override public void set(View view, Boolean value, int index) {
            view.setEnabled(value);
        }
    };
	
	/**
	 * These fields are filled by ShareActivity$$ViewInjector.inject and stay null until
	 * ButterKnife.inject runs in onCreate.
	 */
	List<Button> shareButtons;	
	ViewGroup openGroup;
	View openButton1;
	View openButton2;
	View openButton3;
	TextView cancelText;
	TextView statusText;
	ProgressBar renderProgress;

	
	/**
	 * This is the request code for the store intent in showInstallPrompt. onActivityResult checks
	 * it to decide whether to re-check disabled buttons.
	 */
	public final int REQUEST_SHARE = 223;

    private Playground playground;
	private ShareViewModel shareViewModel;
    private ShareManager shareManager;
	private Handler handler;
    private Subscription progressSubscription;
    private Subscription statusSubscription;
    private Subscription renderingSubscription;
    private Subscription toastSubscription;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activiy_share);
		// This has to follow setContentView, because the views are found in the inflated layout.
		// The subscriptions below then write to the bound fields.
		ButterKnife.inject(this);

        handler = new Handler();
		shareViewModel = new ShareViewModel(this);
        // bindActivity ties delivery to this activity. Each emitted item is cast to String and
        // shown in statusText.
        statusSubscription = AndroidObservable.bindActivity(this, shareViewModel.getStatusMessages()).subscribe(new Action1() {
            @Override
            public void call(Object o) {
                setStatus((String)o);
            }

            private void setStatus(String status) {
                statusText.setText(status);
            }
        });

        // The saved bundle lets the manager restore whatever it wrote in onSaveInstanceState.
        shareManager = PicPlayPostModule.getInstance().createShareManager(this, savedInstanceState);
        playground = PicPlayPostModule.getInstance().getPlayground();

		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		// From JELLY_BEAN_MR2 onward the bar shows real percentages, and on older versions it only
		// spins. The maximum of 100 set below is the scale the progress values are drawn against.
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR2)
				renderProgress.setIndeterminate(false);
		else 
				renderProgress.setIndeterminate(true);
		
		renderProgress.setProgress(0);
		renderProgress.setMax(100);

        // Ads are shown at most once per share. This happens when progress first passes 10, and
        // only for users who are neither pro-editing nor using a personal watermark. For example,
        // 5 does nothing, 11 calls showAds and sets shareStarted, and 50 does nothing because
        // shareStarted is already true.
        progressSubscription = AndroidObservable.bindActivity(this, shareViewModel.getProgress()).subscribe(new Action1() {
            @Override
            public void call(Object o) {
                setProgress((Integer)o);
            }

            private void setProgress(Integer progress) {
                renderProgress.setProgress(progress);
                if (progress > 10 && !shareStarted && !isProEditing() && !hasPersonalWatermark()) {
                    shareStarted = true;
                    showAds();
                }
            }
        });

        // true switches the screen to the rendering layout and false switches it back to idle.
        renderingSubscription = AndroidObservable.bindActivity(this, shareViewModel.getSharingState()).subscribe(new Action1() {
            @Override
            public void call(Object o) {
                updateState((Boolean)o);
            }

            private void updateState(Boolean isSharing) {
                if (isSharing) {
                    showRenderingState();
                } else {
                    showIdleState();
                }
            }
        });

        toastSubscription = AndroidObservable.bindActivity(this, shareViewModel.getErrorMessages()).subscribe(new Action1() {
            @Override
            public void call(Object o) {
                showToast((String)o);
            }

            private void showToast(String msg) {
                Toast.makeText(ShareActivity.this, msg, Toast.LENGTH_LONG).show();
            }
        });
		
		// The rating dialog appears only if the stored share count is exactly 4 and rating has
		// never been started. A count of 3 or 5 shows nothing. The count is read here but not
		// written anywhere in this class.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		int shares_number = preferences.getInt("KEY_SHARES_NO", 0);
		if (preferences.getBoolean("KEY_RATE_INITIATED", false)==false && shares_number>0)
			if (shares_number==4){
				showRateDialog();
			}

        updateShareButtons();
		super.loadAds();
	}

	protected void showRateDialog(){
		// Rate application dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.rate_title);
		builder.setMessage(R.string.rate_message)
		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Only "yes" records KEY_RATE_INITIATED. Declining stores nothing, so the dialog
				// can come back whenever the count is 4 again.
				PreferenceManager.getDefaultSharedPreferences(ShareActivity.this).edit().putBoolean("KEY_RATE_INITIATED", true).apply();
				UIUtils.openAppStoreListing(ShareActivity.this);
			}
		})
		.setNegativeButton(R.string.rate_no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {					
			}
		});

		builder.create().show();
	}

    /**
     * Each of the twelve buttons is enabled according to canShareVia for the Share that
     * getShareForView maps from its id.
     */
    private void updateShareButtons() {
        for (Button button : shareButtons) {
            Share share = getShareForView(button);
            button.setEnabled(shareViewModel.canShareVia(share));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
		Log.e(ShareActivity.class.getSimpleName(), "...onActivityResult  " +Integer.toString(resultCode) );
        // Every result goes to shareManager and playground first, whatever the request code.
        shareManager.onActivityResult(requestCode, resultCode, data);
        playground.onActivityResult(this, requestCode, resultCode, data);

		if (requestCode == REQUEST_SHARE) {
			// After a return from the store, only disabled buttons are looked at. A button is
			// enabled if its package is now installed, and this pass never disables a button.
			handler.post(new Runnable() {
				@Override
				public void run() {
                    for (Button button: shareButtons) {
                        if (!button.isEnabled()) {
                            Share share = getShareForView(button);
                            button.setEnabled(StoreUtils.isPackageInstalled(ShareActivity.this, share.getPackageName()));
                        }
                    }
				}
			});
		}
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        shareManager.onSaveInstanceState(outState);
    }

    /**
     * Unlocked users get a choice of resolution that depends on the camera. Locked users always go
     * through the final else with Gallery(false).
     */
    public void openGallery(Button sender) {
		if (shareViewModel.isUnlocked()) {
            // The high resolution option is only offered when the camera supports pictures of at least 1000px
            Camera camera = Camera.open();
            boolean has1000px = false;
            // The camera is opened only to read its supported picture sizes and is released right
            // after. A size qualifies if either side reaches 1000: 1280x720 does, 800x600 does
            // not.
            for (Camera.Size supportedPictureSize: camera.getParameters().getSupportedPictureSizes()) {
                if (supportedPictureSize.width >= 1000 || supportedPictureSize.height >= 1000) {
                    has1000px = true;
                    break;
                }
            }
            camera.release();

			// The options are matched by their text rather than their position, because the 1000px
			// entry is missing on some devices. The rate_no entry matches neither branch, so
			// picking it simply closes the list.
			if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR2) {
				final List<String> options = new ArrayList<String>();

				if (has1000px)
					options.add(getString(R.string.open_screenshot_1000));
				
				options.add(getString(R.string.open_screenshot_no_optimice));
				options.add(getString(R.string.rate_no));

				ArrayAdapter<String> modeAdapter =
						new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, options);
				
				AlertDialog.Builder ab = new AlertDialog.Builder(this);
				ab.setAdapter(modeAdapter, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String option = options.get(which);
						if (option.equalsIgnoreCase(getString(R.string.open_screenshot_1000))) 
                            shareViewModel.share(new Gallery(ShareActivity.this, false));
                        else if (option.equalsIgnoreCase(getString(R.string.open_screenshot_no_optimice)))

                            shareViewModel.share(new Gallery(ShareActivity.this, true));
					}
				});
				ab.show();
				
			} else {
				// Below JELLY_BEAN_MR2 no list is shown. The device check alone decides the
				// Gallery flag.
				if (UIUtils.isLgE450()) {
					shareViewModel.share(new Gallery(this, true));
				} else {
					shareViewModel.share(new Gallery(this, false));
				}	
			}
			
		} else shareViewModel.share(new Gallery(this, false));                                 
	}

    /**
     * MoreShare skips the availability check. Any other share goes through isShareAvailable, which
     * may show the install prompt instead.
     */
    public void onShareButtonClicked(Button sender) {
        Share share = getShareForView(sender);
        if (share instanceof MoreShare) {
            shareViewModel.share(share);
        } else if (isShareAvailable(share)) {
            shareViewModel.share(share);
        }
	}
	
	public void moreButton(View sender) {
		Intent moreIntent = new Intent(this, SharePickerActivity.class);
		// REORDER_TO_FRONT brings an existing SharePickerActivity forward instead of stacking a
		// new one on top.
		moreIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(moreIntent);
	}
	
	public void cancelButtonClicked(View sender) {
		// The dialog's buttons decide what happens next. OK stops the share and cancels any
		// playground session. No calls resumeShare.
		shareViewModel.pauseShare();
		
		int msgId = shareViewModel.isUnlocked() ? R.string.cancel_msg_pro : R.string.cancel_msg_free;
		
		new AlertDialog.Builder(this)                
		.setTitle(R.string.cancel_title)
		.setMessage(msgId)
		.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
                shareViewModel.stopShare();
                // A playground session may not exist, so it is cancelled only when present.
                if (playground.getSession() != null) {
                    playground.getSession().cancel();
                }
			}
		})
		.setNegativeButton(R.string.no, 
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				shareViewModel.resumeShare();
			}
		})
		.show();	
	}

	/**
	 * Set by the progress callback once ads have been shown. It is cleared on entering either
	 * state so that every share can trigger ads once.
	 */
	private boolean shareStarted = false;
    protected void showRenderingState() {
        // All twelve buttons are disabled while rendering, so no second share can start until
        // showIdleState re-enables them.
        ButterKnife.apply(shareButtons, enabledSetter, false);

        shareStarted = false;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		renderProgress.setProgress(0);
		renderProgress.setVisibility(View.VISIBLE);
		statusText.setVisibility(View.VISIBLE);
		cancelText.setVisibility(View.VISIBLE);
	}

	/**
	 * Reverses showRenderingState. It re-enables buttons through canShareVia rather than enabling
	 * all of them, and it reloads ads for users who are not pro.
	 */
	protected void showIdleState() {
		renderProgress.setProgress(0);
		renderProgress.setVisibility(View.INVISIBLE);
		statusText.setVisibility(View.INVISIBLE);
		cancelText.setVisibility(View.INVISIBLE);
		statusText.setText("");
        updateShareButtons();

		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		shareStarted = false;

		if (!isProEditing() && !hasPersonalWatermark()) {
			destroyAds();
			loadAds();
		}
	}
	
	@Override 
	public void onAdViewCreated(View adView, int adsNumber) {
	}


    /**
     * The message is filled with the share's name and the store name. "Yes" opens the store
     * listing with REQUEST_SHARE so that the return re-checks the buttons.
     */
    @SuppressLint("StringFormatMatches") 
    protected void showInstallPrompt(final Share share){            

            new AlertDialog.Builder(this)
            .setMessage(String.format(getString(R.string.install_message), share.getName(), StoreUtils.getStoreName(this)))
            .setPositiveButton(R.string.install_yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(StoreUtils.buildMarketUrl(share.getPackageName())));
                    startActivityForResult(marketIntent, REQUEST_SHARE);
                }
            })
            .setNegativeButton(R.string.install_no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            })
            .show(); 
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu is shown although nothing is added to it.
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()){
		// Home stops any running share and drops the keep-screen-on flag, the same as back.
		case android.R.id.home: {
				NavUtils.navigateUpFromSameTask(this);
                shareViewModel.stopShare();
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			return true;
		}
		}

		return super.onOptionsItemSelected(item);
	}
	
	
	@Override
	public void onBackPressed (){

        shareViewModel.stopShare();
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onBackPressed();
	} 
	
	@Override
	protected void onResume() {
        super.onResume();
        shareManager.onResume();
	}
	
	@Override
	protected void onPause() {
        super.onPause();
        shareManager.onPause();
	}
	
	@Override
	public void onDestroy(){
        // The four subscriptions are cancelled before stopShare, so whatever stopShare emits no
        // longer reaches these views.
        shareManager.onDestroy();
        progressSubscription.unsubscribe();
        statusSubscription.unsubscribe();
        renderingSubscription.unsubscribe();
        toastSubscription.unsubscribe();
		shareViewModel.stopShare();
		super.onDestroy();
	}



    /**
     * A share is unavailable only if it is preferred and its package is not installed, and in that
     * case the install prompt is shown. Non-preferred shares always pass.
     */
    private boolean isShareAvailable(Share share) {
        boolean available = true;
        if (share.isPreferred() && !StoreUtils.isPackageInstalled(this, share.getPackageName())) {
            available = false;
            showInstallPrompt(share);
        }
        return available;
    }

    /**
     * Maps a button id to a SocialService and asks shareManager for its Share. Unmatched ids stay
     * OTHER.
     */
    private Share getShareForView(View view) {
        SocialService key = SocialService.OTHER;

        switch (view.getId()) {

            case R.id.btn_vine:
                key = SocialService.VINE;
                // The maximum is only ever lowered to 6000. After onCreate sets 100 the condition
                // is false unless the maximum is changed elsewhere. This runs from
                // updateShareButtons too, not only on a tap.
                if (6000 < renderProgress.getMax())
                    renderProgress.setMax(6000);
                break;

            case R.id.btn_gallery:
                key = SocialService.GALLERY;
                break;

            case R.id.btn_mms:
                key = SocialService.MMS;
                break;

            case R.id.btn_share_1:
            case R.id.btn_share_2:
            case R.id.btn_share_3:
                try {
                    // The tag must be the exact name of a SocialService constant. A missing or
                    // unknown tag makes valueOf throw, which is logged, and the key stays OTHER.
                    String packageName = (String) view.getTag();
                    key = SocialService.valueOf(packageName);
                } catch (Exception e) {
                    Log.e(logTag, e.getMessage());
                }
                break;

            case R.id.btn_twitter:
                key = SocialService.TWITTER;
                break;

            case R.id.btn_tumblr:
                key = SocialService.TUMBLR;
                break;

            case R.id.btn_instagram:
                key = SocialService.INSTAGRAM;
                break;

            case R.id.btn_youtube:
                key = SocialService.YOUTUBE;
                break;

            case R.id.btn_email:
                key = SocialService.EMAIL;
                break;

            case R.id.btn_facebook:
                key = SocialService.FACEBOOK;
                break;
        }

        return shareManager.getShare(key);
    }
	
}
