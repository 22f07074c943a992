/*
 * Shows the frame-layout picker: a paged grid of frames, twelve per page, a horizontal row of
 * eight aspect-ratio buttons and an ad slot, and hands off to FrameEditActivity. onCreate always
 * builds the pager and ratio row first, then either forwards shared media straight to the editor
 * or calls requestMissingPermissions. When a permission outcome arrives, logPermissionResult
 * either opens the editor or starts the billing queries, whose result decides the first-launch
 * upgrade dialog and the ad update. The selected frame index and aspect ratio live in the shared
 * ApplicationState, which the editor also reads. Every Rx subscription goes into one
 * CompositeSubscription that onDestroy clears.
 */
package com.cyrotro.picplaypost.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ActionBar;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;

import com.android.billingclient.api.BillingClient.BillingResponse;
import com.android.billingclient.api.Purchase;
import com.cyrotro.picplaypost.PicPlayPostModule;
import com.cyrotro.picplaypost.R;
import com.cyrotro.picplaypost.adapters.FrameModelsPagerAdapter;
import com.cyrotro.picplaypost.bo.AspectRatio;
import com.cyrotro.picplaypost.bo.PPPFrame;
import com.cyrotro.picplaypost.databinding.ActivityMainBinding;
import com.cyrotro.picplaypost.fragments.FrameModelsPageFragment;
import com.cyrotro.picplaypost.manager.ApplicationCache;
import com.cyrotro.picplaypost.manager.ApplicationState;
import com.cyrotro.picplaypost.ui.anim.AnimBuilder;
import com.cyrotro.picplaypost.ui.controls.listview.BouncyHorizontalScrollView;
import com.cyrotro.picplaypost.utils.ActivityHistoryStack;
import com.cyrotro.picplaypost.utils.DialogFactory;
import com.cyrotro.picplaypost.utils.FrameUtils;
import com.cyrotro.picplaypost.utils.IOnClickListener;
import com.cyrotro.picplaypost.utils.UIUtils;
import com.cyrotro.picplaypost.utils.analytics.MixPanelManager;
import com.cyrotro.picplaypost.utils.billing.Result;
import com.cyrotro.picplaypost.viewmodel.AspectRatioArrowRightViewModel;
import com.cyrotro.picplaypost.viewmodel.BillingViewModel;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func2;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;
import rx.subscriptions.CompositeSubscription;

import timber.log.Timber;

public class MainActivity extends PPPBaseActivity
{
	public static final String TAG = "MainActivity";
	private ActivityMainBinding binding;
	private ApplicationState appState;
	/**
	 * Collects the Rx subscriptions made in this activity so onDestroy can release them together;
	 * it is created in onCreate, so it is null before then.
	 */
	private CompositeSubscription subscriptions;
	protected FrameModelsPagerAdapter pagerAdapter;
	/**
	 * Filled by selectRatioButton with the eight ratio buttons in layout order; the click handler
	 * walks it to clear the previous selection.
	 */
	private List<Button> frameButtons = new ArrayList<>();

	/**
	 * Hides the right-pointing hint arrow the first time the ratio row scrolls, but only in
	 * left-to-right layouts; right-to-left layouts leave the arrow as it is.
	 */
	private BouncyHorizontalScrollView.ScrollViewListener scrollListener = new BouncyHorizontalScrollView.ScrollViewListener()
	{
		@Override
		public void onScrollChanged(BouncyHorizontalScrollView scrollView, int x, int y, int oldx, int oldy)
		{
			// Once the ratio list is scrolled, fade out the right arrow.
			if(scrollView.getLayoutDirection() == View.LAYOUT_DIRECTION_LTR)
			{
				// Returns early once the arrow is gone, so later scroll events don't start the
				// fade again on a hidden view.
				if(binding.arrowRightView.getVisibility() == View.GONE) return;

				// Fades alpha from 1 to 0 over 200 ms with no delay; visibility becomes GONE only
				// when the animation ends.
				AnimBuilder.getInstance()
						.setInterpolator(new DecelerateInterpolator())
						.addAlphaAnimator(200L, 0L, binding.arrowRightView, 1f, 0f)
						.playWithListener(new AnimatorListenerAdapter()
						{
							@Override
							public void onAnimationEnd(Animator animation)
							{
								super.onAnimationEnd(animation);
								binding.arrowRightView.setVisibility(View.GONE);
							}
						}).start();
			}
		}
	};

	/**
	 * Bound to the layout through binding.setListener; ids other than the arrow and the eight
	 * ratio buttons fall through the switch and are ignored.
	 */
	private IOnClickListener clickListener = new IOnClickListener()
	{
		@Override
		public void onClick(View button)
		{
			final int id = button.getId();
			switch(id)
			{
				// Scroll the ratio list to its end
				case R.id.arrowRightView:
					// Defers the scroll by 10 ms and delivers it on the main thread; the emitted
					// bottom value is not used, and errors go to an empty handler.
					subscriptions.add(Observable.just(binding.ratioScrollView.getBottom()).delay(10, TimeUnit.MILLISECONDS)
							.observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Integer>()
							{
								@Override
								public void call(final Integer bottom)
								{
									binding.ratioScrollView.fullScroll(View.FOCUS_RIGHT);
									binding.getAspectRatioViewModel().setArrowRight(false);
								}
							}, new Action1<Throwable>()
							{
								@Override
								public void call(Throwable throwable)
								{
								}
							}));
					break;
				// Aspect ratio buttons
				case R.id.firstRatioButton:
				case R.id.secondRatioButton:
				case R.id.thirdRatioButton:
				case R.id.fourthRatioButton:
				case R.id.fifthRatioButton:
				case R.id.sixthRatioButton:
				case R.id.seventhRatioButton:
				case R.id.eighthRatioButton:
					// Only a Button has label text to parse into a ratio.
					if(button instanceof Button)
					{
						Button frameSizeButton = (Button) button;
						// The ratio comes from the button's visible label, so the label text and
						// the FrameUtils parsing must stay in step.
						AspectRatio aspectRatio = FrameUtils.aspectRatioFromLabel(MainActivity.this, frameSizeButton.getText().toString());
						appState.setAspectRatio(aspectRatio);

						// Deselecting every button before selecting the tapped one leaves exactly
						// one ratio button marked.
						for(Button btn : frameButtons)
						{
							btn.setSelected(false);
						}

						frameSizeButton.setSelected(true);
					}
					break;
			}
		}
	};

	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener()
	{
		@Override
		public void onPageScrollStateChanged(int state)
		{
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
		{
		}

		@Override
		public void onPageSelected(final int position)
		{
			// Looks the page fragment up by a tag made of a fixed prefix plus the page position;
			// if no fragment has that tag the lookup gives null and the page is not notified.
			final FrameModelsPageFragment frameModelsPageFragment = (FrameModelsPageFragment) getSupportFragmentManager()
					.findFragmentByTag("android:switcher:2131231373:" + position);

			if(frameModelsPageFragment != null) frameModelsPageFragment.onPageSelected(position);
		}
	};

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The binding and its listener and view models must be in place before
		// getMissingPermissions reads binding views.
		binding = DataBindingUtil.setContentView(this, R.layout.activity_main);
		binding.setListener(clickListener);
		binding.setViewModel(BillingViewModel.getInstance());
		binding.setAspectRatioViewModel(new AspectRatioArrowRightViewModel());
		subscriptions = new CompositeSubscription();
		// The Application object is cast to ApplicationState, so the app's application class must
		// be that type or this throws ClassCastException.
		appState = (ApplicationState) getApplicationContext();

		// Runs before the branch below, so both the shared-media path and the normal path have a
		// pager adapter built.
		getMissingPermissions();

		// Media forwarded by MediaReceiverActivity skips the permission request and goes straight
		// to the editor.
		if(isSendIntent(getIntent()))
		{
			openEditorWithMedia(getIntent().getExtras());
		}
		else
		{
			requestMissingPermissions();
		}

		// Whichever branch ran, UIUtils.enabled is false after onCreate; isMediaReady and
		// MediaReceiverActivity.onResume both read this flag.
		if(UIUtils.enabled)
		{
			UIUtils.enabled = false;
		}
	}

	/**
	 * Shows the action bar, loads the frame repository if needed, builds the frame pager whose
	 * item listener opens the editor or the upgrade dialog, picks a default ratio on early
	 * launches, wires the pager, indicator and ratio row, then registers for push and requests the
	 * ad.
	 */
	private void getMissingPermissions()
	{
		final ActionBar actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.show();

		// The repository is loaded only once and then reused from ApplicationState.
		if(!appState.getFrameRepository().isLoaded())
		{
			appState.getFrameRepository().load(this);
		}

		final List<PPPFrame> frames = appState.getFrames();

		// 12 is the number of frames per page; onResume divides the frame index by the same 12 to
		// find the page, so the two values must match.
		pagerAdapter = new FrameModelsPagerAdapter(getSupportFragmentManager(), frames, 12)
				.addListener(new PPPFrame.Listener()
				{
					@Override
					public boolean accept(final PPPFrame frameModel)
					{
						// Opens the editor when the cached pro flag is set, the frame is null, or
						// the frame is unlocked; a locked frame without pro shows the upgrade
						// dialog instead.
						if(ApplicationCache.getInstance().getBoolean("PRO.EDITING") || frameModel == null || frameModel.isLocked() == false)
						{
							final Bundle activityAnimationOpts = ActivityOptions
									.makeCustomAnimation(MainActivity.this, R.anim.mainfadein, R.anim.mainfadeout)
									.toBundle();

							MixPanelManager.getInstance(MainActivity.this).trackFrameSelected(MainActivity.this);

							final Intent intent = new Intent(MainActivity.this, FrameEditActivity.class);
							// REORDER_TO_FRONT brings an existing editor instance to the front
							// rather than stacking a new one.
							intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
							startActivity(intent, activityAnimationOpts);
						}
						else
						{
							showProDialog();
						}

						// Returns false whichever branch ran.
						return false;
					}
				});

		// While the launch counter is below 2 (values 0 or 1), the fourth ratio button's ratio is
		// stored and selected; from a value of 2 on, the stored ratio is kept.
		int numberOfLaunches = ApplicationCache.getInstance().getInt("KEY.APPLICATION.LAUNCH.COUNTER");
		if(numberOfLaunches < 2)
		{
			AspectRatio aspectRatio = FrameUtils.aspectRatioFromLabel(MainActivity.this, binding.fourthRatioButton.getText().toString());
			appState.setAspectRatio(aspectRatio);
			binding.fourthRatioButton.setSelected(true);
		}

		// Reselecting the stored index makes the current frame match it before the pager is shown.
		final int defaultFrameIndex = appState.getFrameIndex();
		appState.selectFrame(defaultFrameIndex);

		binding.framesPager.setAdapter(pagerAdapter);
		binding.pageIndicator.setViewPager(binding.framesPager);
		// Page changes are observed through the indicator, which was just bound to the pager.
		binding.pageIndicator.setOnPageChangeListener(pageChangeListener);
		binding.ratioScrollView.setScrollViewListener(scrollListener);
		// Runs after the ratio may have been set above, so a first-launch default is what gets
		// highlighted.
		selectRatioButton();

		registerForPush();

		// Requests an ad from the base activity; the id passed here is the one onAdViewCreated
		// checks before placing a view.
		super.showInterstitialAd(new int[]{2131230767}, true);
	}

	/**
	 * Opens the editor for a result under request code 102; onActivityResult here does not act on
	 * that code and only passes it to the base class.
	 */
	private void openFrameEditor()
	{
		final Intent intent = new Intent(this, FrameEditActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

		startActivityForResult(intent, 102);
	}

	/**
	 * True only when a current frame exists, the app state reports ready and UIUtils.enabled is
	 * set.
	 */
	private boolean isMediaReady()
	{
		return appState.getCurrentFrame() != null && appState.isReady() && UIUtils.enabled;
	}

	/**
	 * Recognises the intent MediaReceiverActivity builds: the extras must hold action.type equal
	 * to ACTION_SEND and a uri.media.path key; the intent's own action is not checked.
	 */
	private boolean isSendIntent(final Intent intent)
	{
		if(intent == null) return false;

		final Bundle extras = intent.getExtras();
		if(extras == null) return false;

		final String intentAction = extras.getString("action.type");
		if(intentAction == null)
		{
			return false;
		}

		return Intent.ACTION_SEND.equals(intentAction) && extras.containsKey("uri.media.path");
	}

	/**
	 * Loads frames if needed, stores the frame index from the extras (0 when absent), builds a
	 * pager adapter, selects that frame and starts FrameEditActivity with the media path, the send
	 * action and the video flag.
	 */
	private void openEditorWithMedia(final Bundle data)
	{
		if(data == null) return;

		// Clearing the flag makes MediaReceiverActivity finish on its next resume.
		UIUtils.enabled = false;

		if(!appState.getFrameRepository().isLoaded())
		{
			appState.getFrameRepository().load(this);
		}

		final int defaultFrameIndex = data.getInt("frame.index", 0);
		appState.setFrameIndex(defaultFrameIndex);

		final List<PPPFrame> frames = appState.getFrames();
		// With no frame list it stops here and the editor is not opened.
		if(frames == null) return;

		pagerAdapter = new FrameModelsPagerAdapter(getSupportFragmentManager(), frames, 12);
		appState.selectFrame(defaultFrameIndex);

		final String mediaPath = data.getString("uri.media.path");

		final Intent intent = new Intent(this, FrameEditActivity.class);
		intent.putExtra("uri.media.path", mediaPath);
		intent.putExtra("action.type", Intent.ACTION_SEND);
		// Bundle.getBoolean gives false when is.video is absent, so the media is then treated as
		// an image.
		intent.putExtra("is.video", data.getBoolean("is.video"));

		startActivity(intent);
	}

	/**
	 * Highlights the ratio button whose text equals the stored ratio's label, falling back to the
	 * fourth button's ratio when none is stored; if no text matches, no button is selected.
	 */
	private void selectRatioButton()
	{
		AspectRatio aspectRatio = appState.getAspectRatio();
		if(aspectRatio == null) aspectRatio = FrameUtils.aspectRatioFromLabel(MainActivity.this, binding.fourthRatioButton.getText().toString());
		final String ratio = aspectRatio.getLabel();

		// Called once, from getMissingPermissions, to fill the list the click handler walks.
		frameButtons.add(binding.firstRatioButton);
		frameButtons.add(binding.secondRatioButton);
		frameButtons.add(binding.thirdRatioButton);
		frameButtons.add(binding.fourthRatioButton);
		frameButtons.add(binding.fifthRatioButton);
		frameButtons.add(binding.sixthRatioButton);
		frameButtons.add(binding.seventhRatioButton);
		frameButtons.add(binding.eighthRatioButton);

		for(Button btn : frameButtons)
		{
			if(ratio != null && btn.getText().equals(ratio))
			{
				btn.requestFocus();
				btn.setSelected(true);
			}
		}
	}

	/**
	 * Registers with the messaging module only while no token is stored in the private preferences
	 * file, so registration is repeated on each launch until a token is saved.
	 */
	private void registerForPush()
	{
		final Context applicationContext = getApplicationContext();
		final SharedPreferences sp = applicationContext.getSharedPreferences("google_cloud_messaging", Context.MODE_PRIVATE);

		String registrationID = sp.getString("token", null);

		if(registrationID == null)
		{
			PicPlayPostModule.getMessagingModule().register(applicationContext);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	/**
	 * Request codes 100 for settings and 101 for the products screen let onActivityResult tell
	 * results apart; only 100 is acted on here.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		int id = menuItem.getItemId();

		if(id == R.id.action_settings)
		{
			startActivityForResult(new Intent(this, SettingsActivity.class), 100);
			return true;
		}
		else if(id == R.id.action_reset_frames)
		{
			confirmResetFrames();

			return true;
		}
		else if(id == 2131230757)
		{
			ActivityHistoryStack.getInstance().push("actionMenuProEdit");
			final Intent intent = new Intent(this, InAppProductsActivity.class);
			startActivityForResult(intent, 101);

			return true;
		}

		return super.onOptionsItemSelected(menuItem);
	}

	/**
	 * Does nothing until the app state is ready; otherwise shows a confirm dialog whose result
	 * arrives as the clicked button's text.
	 */
	private void confirmResetFrames()
	{
		if(!appState.isReady()) return;

		final DialogFactory.Param param = new DialogFactory.Param(this)
				.setTitle(getResources().getString(R.string.reset_frames_title))
				.setMessage(getResources().getString(R.string.reset_frames_message));

		final Observable<String> observable = DialogFactory.showConfirm(param);
		subscriptions.add(observable
				.subscribeOn(AndroidSchedulers.mainThread())
				.subscribe(new Action1<String>()
				{
					@Override
					public void call(String clickResult)
					{
						handleChoice(clickResult);
					}

					private void handleChoice(final String clickResult)
					{
						final String OK = getResources().getString(R.string.yes);
						final String CANCEL = getResources().getString(R.string.no);

						// Matching is by the localized yes and no strings, ignoring case, so the
						// dialog must emit those same texts.
						if(clickResult.equalsIgnoreCase(OK))
						{
							appState.resetFrames();
							// After the reset every attached frame page fragment reloads, so the
							// grid shows the reset frames.
							final List<Fragment> fragments = getSupportFragmentManager().getFragments();

							if(fragments != null)
							{
								for(Fragment fragment : fragments)
								{
									if(fragment instanceof FrameModelsPageFragment)
									{
										((FrameModelsPageFragment) fragment).reloadFrames();
									}
								}
							}
						}
						else if(clickResult.equalsIgnoreCase(CANCEL))
						{
						}
					}
				}, new Action1<Throwable>()
		{
			@Override
			public void call(Throwable throwable)
			{
				handleError(throwable);
			}

			private void handleError(final Throwable throwable)
			{
				Timber.e(MainActivity.class.getSimpleName(), throwable);
			}
		}));
	}

	/**
	 * For the settings screen returning OK with action edit_watermark, makes sure a frame is
	 * selected (index -1 means none, so frame 0 is picked) and opens the editor in watermark mode.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(requestCode == 100 && resultCode == RESULT_OK)
		{
			Bundle result = data.getExtras();
			String path = result.getString("action");

			if(path != null && path.equals("edit_watermark"))
			{
				if(appState.getFrameIndex() == -1)
				{
					appState.setFrameIndex(0);
					appState.selectFrame(0);
				}

				final Bundle activityAnimationOpts = ActivityOptions
						.makeCustomAnimation(MainActivity.this, R.anim.mainfadein, R.anim.mainfadeout)
						.toBundle();
				final Intent intent = new Intent(MainActivity.this, FrameEditActivity.class);
				intent.putExtra("action", "edit_watermark");
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent, activityAnimationOpts);
			}
		}
		// Every result, handled here or not, is passed on to the base class.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Turns the pager to the page holding the stored frame: with 12 frames per page, index 27
	 * gives page 27 / 12 = 2.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();

		final int defaultFrameIndex = appState.getFrameIndex();
		if(binding.framesPager != null)
		{
			binding.framesPager.setCurrentItem(defaultFrameIndex / 12);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		if(subscriptions.isUnsubscribed())
		{
			subscriptions.unsubscribe();
		}
	}

	/**
	 * CompositeSubscription.clear unsubscribes everything collected and leaves the composite
	 * usable.
	 */
	@Override
	public void onDestroy()
	{
		subscriptions.clear();
		super.onDestroy();
	}

	/**
	 * Only the view for the id requested in getMissingPermissions is placed, inserted at index 0
	 * of the container, starting transparent and fading through 0, 0.5 and 0.8 to 1 over 500 ms.
	 */
	@Override
	public void onAdViewCreated(View adView, int id)
	{
		if(adView != null && id == 2131230767)
		{
			adView.setAlpha(0f);
			binding.adContainer.addView(adView, 0);
			AnimBuilder.getInstance().setInterpolator(new DecelerateInterpolator())
					.addAlphaAnimator(500L, 0L, adView, 0f, 0.5f, 0.8f, 1f).play().start();
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		finish();
	}

	/**
	 * The editor check comes first; only when media is not ready does the key permission.ok start
	 * the billing queries.
	 */
	@Override
	public void logPermissionResult(String key)
	{
		super.logPermissionResult(key);

		if(isMediaReady())
		{
			openFrameEditor();
		}
		else if(key.contentEquals("permission.ok"))
		{
			observeBillingResults();
		}
	}

	/**
	 * Starts the purchase and product queries and waits, through zip, until each has emitted; the
	 * pair is reduced to the purchase message and the product-list message is dropped.
	 */
	private void observeBillingResults()
	{
		final PublishSubject<Result.Message> inAppSubscription = binding.getViewModel().queryPurchases();
		final PublishSubject<Result.Message> productListSubscription = binding.getViewModel().queryAllSkuDetails();

		subscriptions.add(Observable.zip(inAppSubscription, productListSubscription, new Func2<Result.Message, Result.Message, Result.Message>()
		{
			@Override
			public Result.Message call(Result.Message inapp, Result.Message productList)
			{
				return combineMessages(inapp, productList);
			}

			private Result.Message combineMessages(final Result.Message inapp, final Result.Message productList)
			{
				return inapp;
			}
		}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Result.Message>()
		{
			@Override
			public void call(Result.Message message)
			{
				handleMessage(message);
			}

			private void handleMessage(final Result.Message message)
			{
				// A non-OK response skips purchase handling and the first-launch dialog, but the
				// ad update below still runs.
				if(BillingResponse.OK == message.getResponseCode())
				{
					final List<Purchase> purchases = message.getItems(Purchase.class);
					handlePurchases(purchases);

					boolean isPro = isProEditing();

					final int numberOfLaunches = ApplicationCache.getInstance().getInt("KEY.APPLICATION.LAUNCH.COUNTER");
					// The first-launch upgrade dialog shows only when the stored version marker
					// differs, the launch counter is below 2 and the user is not pro; the marker
					// is written before the dialog, so it does not show again.
					if(!ApplicationCache.getInstance().getString("KEY_APP_VERSION").contentEquals("2.23.0_g_g") && numberOfLaunches < 2 && !isPro)
					{
						ApplicationCache.getInstance().edit()
								.put("KEY_APP_VERSION", "2.23.0_g_g")
								.apply();

						showFirstLaunchDialog();
					}
				}
				else
				{
					onBillingError();
				}

				// Runs whatever the billing response was; pro editing or a personal watermark both
				// count as pro for the ad update.
				if(getAdsManager().isEnabled())
				{
					boolean isPro = isProEditing() || hasPersonalWatermark();
					updateAds(isPro);
				}
			}
		}, new Action1<Throwable>()
		{
			@Override
			public void call(Throwable throwable)
			{
				handleError(throwable);
			}

			private void handleError(final Throwable throwable)
			{
				Timber.e(MainActivity.class.getSimpleName(), throwable);
			}
		}));
	}

	private void onBillingError()
	{
		Timber.e(TAG, "Billing did not answer OK; the purchases stay as cached");
	}

	/**
	 * Offers the upgrade dialog; when the clicked text equals the fixed upgrade string, the
	 * product query is run again and the products screen opens without waiting for a result.
	 */
	private void showFirstLaunchDialog()
	{
		final DialogFactory.Param param = new DialogFactory.Param(this)
				.setTitle(getResources().getString(2131689934))
				.setMessage(getResources().getString(2131689931));

		final Observable<String> observable = DialogFactory.showUpgradeDialog(param);
		subscriptions.add(observable
				.subscribeOn(AndroidSchedulers.mainThread())
				.subscribe(new Action1<String>()
				{
					@Override
					public void call(String clickResult)
					{
						handleChoice(clickResult);
					}

					private void handleChoice(final String clickResult)
					{
						final String PRO = getResources().getString(2131689926);

						if(clickResult.equalsIgnoreCase(PRO))
						{
							ActivityHistoryStack.getInstance().push("dialogAtAppFirstLaunchProEdit");
							binding.getViewModel().queryAllSkuDetails();
							final Intent intent = new Intent(MainActivity.this, InAppProductsActivity.class);
							startActivity(intent);
						}
					}
				}, new Action1<Throwable>()
		{
			@Override
			public void call(Throwable throwable)
			{
				handleError(throwable);
			}

			private void handleError(final Throwable throwable)
			{
				Timber.e(MainActivity.class.getSimpleName(), throwable);
			}
		}));
	}

	/**
	 * Shown when a locked frame is tapped without pro; choosing upgrade records this entry point
	 * and opens the products screen for a result under request code 101.
	 */
	private void showProDialog()
	{
		final DialogFactory.Param param = new DialogFactory.Param(this)
				.setTitle(getResources().getString(2131689934))
				.setMessage(getResources().getString(2131689931));

		subscriptions.add(DialogFactory.showUpgradeDialog(param).subscribeOn(AndroidSchedulers.mainThread()).
				subscribe(new Action1<String>()
				{
					@Override
					public void call(String clickResult)
					{
						handleChoice(clickResult);
					}

					private void handleChoice(final String clickResult)
					{
						if(getResources().getString(2131689926).equals(clickResult))
						{
							ActivityHistoryStack.getInstance().push("dialog3x3ProEdit");

							final Intent intent = new Intent(MainActivity.this, InAppProductsActivity.class);
							startActivityForResult(intent, 101);
						}
					}
				}, new Action1<Throwable>()
		{
			@Override
			public void call(Throwable throwable)
			{
				handleError(throwable);
			}

			private void handleError(final Throwable e)
			{
				Timber.e(FrameEditActivity.class.getSimpleName(), e.getMessage());
			}
		}));
	}
}
