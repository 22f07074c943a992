/*
 * Shows one shared feed post, an image or a video, together with its poster's name, icon,
 * description and frame, and lets the viewer share it or, for Instagram posts, like it and follow
 * the poster. setUpViews reads everything from the launch Intent's extras and posts the share
 * buttons, media and Instagram setup to run after onCreate returns. Instagram state comes from
 * chained RxJava calls: a token from authenticateInstagram or onActivityResult drives
 * loadInstagramProfile and loadSelfProfile, and whichever of those finishes last lets loadLikers
 * and checkFollowing proceed. Each async call keeps its Subscription in a field so that a repeat
 * call or onDestroy can cancel it. Video plays through a MediaPlayer that is created when the
 * TextureView's surface appears and released in onPause.
 */
package com.cyrotro.picplaypost.ui;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.cyrotro.flambesdk.social.SocialService;
import com.cyrotro.instagramsdk.InstagramApi;
import com.cyrotro.instagramsdk.InstagramApi.InstagramLikers;
import com.cyrotro.instagramsdk.InstagramApi.InstagramProfile;
import com.cyrotro.instagramsdk.model.self.SelfProfile;
import com.cyrotro.picplaypost.PicPlayPostModule;
import com.cyrotro.picplaypost.R;
import com.cyrotro.picplaypost.bo.PPPFrame;
import com.cyrotro.picplaypost.manager.ApplicationState;
import com.cyrotro.picplaypost.manager.share.InstagramShare;
import com.cyrotro.picplaypost.manager.share.Share;
import com.cyrotro.picplaypost.manager.share.ShareManager;
import com.cyrotro.picplaypost.ui.controls.FrameModelView;
import com.cyrotro.picplaypost.utils.analytics.MixPanelManager;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.oguzdev.circularfloatingactionmenu.library.FloatingActionButton;
import com.oguzdev.circularfloatingactionmenu.library.FloatingActionMenu;
import com.oguzdev.circularfloatingactionmenu.library.SubActionButton;
import com.squareup.picasso.Picasso;

import java.util.Arrays;
import java.util.List;

import rx.Observable;
import rx.Subscription;
import rx.android.observables.AndroidObservable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class FeedPlayerActivity extends Activity {

	/**
	 * Holds the share in progress. A new share tap cancels it first, and the share's first event
	 * or its error sets it back to null.
	 */
	private Subscription shareSubscription;

	/**
	 * Created on the main thread in onCreate, so posted Runnables run on the main thread after the
	 * current lifecycle call returns.
	 */
	private Handler uiHandler;

	ImageView ovalProfile;

	TextView profileName;

	View mediaControllerGroup;

	ImageView sharedImageView;

	TextureView videoTextureView;

	View mediaProgressBar;

	ImageView videoControllerIcon;

	TextView descriptionText;

	ViewGroup frameContainer;

	TextView followButton;

	TextView likeCountText;

	View likeGroup;

	ImageView socialProfileIcon;

	View followingGroup;

	View likeHeartIcon;

	TextView likeText;

	/**
	 * One Subscription per kind of request. A field is replaced when its request is restarted, and
	 * onDestroy cancels every non-null one.
	 */
	private Subscription authSubscription;
	private Subscription likersSubscription;
	private Subscription likeSubscription;
	private Subscription selfProfileSubscription;
	private Subscription postProfileSubscription;
	private Subscription followSubscription;

	private ShareManager shareManager;
	private MediaPlayer mediaPlayer;
	/**
	 * Always this activity. Anonymous listeners use it to reach the Context and the preferences.
	 */
	private FeedPlayerActivity hostActivity;
	/**
	 * Filled with the display's real metrics; its width sizes the square media area.
	 */
	private DisplayMetrics displayMetrics;
	private SelfProfile selfProfile;
	private InstagramProfile instagramProfile;
	/**
	 * Holds the like state that onClick reads to decide between like and unlike. loadLikers and
	 * the like handlers update its fields in place.
	 */
	private InstagramLikers instagramLikers;
	private InstagramApi instagramApi;

	private final String TAG = FeedPlayerActivity.class.getSimpleName();
	/**
	 * Makes onResume skip restarting the video on the first resume, since setUpViews already
	 * starts playback through its posted Runnable.
	 */
	private boolean firstResume = true;
	private boolean wasPaused = false;
	/**
	 * An empty string means no token is known. The value DIDNOTLOGIN is stored and compared as a
	 * marker that Instagram login was declined.
	 */
	private String instagramToken = "";

	private static final Integer socialTypeNone = 0;
	private static final Integer socialTypeInstagram = 1;
	/**
	 * Set from the SOCIAL_TYPE_GROUP extra. Only socialTypeInstagram (1) enables the like and
	 * follow controls.
	 */
	private int socialType = socialTypeNone;
	/**
	 * Read once in onCreate and consulted for every extra afterwards, including from listeners and
	 * lifecycle callbacks.
	 */
	private Intent launchIntent;

	// This is used to redirect the user to the frame editor
	int zeroIndex = 0;
	/**
	 * Maps the FRAME_IDX extra to a position in the frame list. addFrameView reads it only for
	 * indexes 1 to 47. For example FRAME_IDX 10 gives frameIndexMap[10] = 12, and FRAME_IDX 1
	 * gives 0.
	 */
	private int[] frameIndexMap = { zeroIndex, zeroIndex, 1, 2, 3, 4, 6, 5, 7,
			8, 12, 9, 10, 11, 13, 14, 15, 16, 17, 18, 20, 19, 21, 22, 29, 30,
			33, 34, 35, 36, 25, 26, 24, 23, 27, 28, 32, 31, 38, 37, 39, 41, 40,
			42, 47, 45, 44, 46 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.feed_player_in, R.anim.feed_player_out);
		setContentView(R.layout.activity_feed_player);
		// Must follow setContentView, because the injector looks the views up in the layout that
		// setContentView inflates.
		ButterKnife.inject(this);

		Timber.tag(TAG);
		// The share manager receives savedInstanceState, so it is built here before any share
		// button can be tapped.
		shareManager = PicPlayPostModule.getInstance().createShareManager(this,
				savedInstanceState);

		hostActivity = this;
		uiHandler = new Handler();

		launchIntent = getIntent();

		displayMetrics = new DisplayMetrics();
		// getRealMetrics includes the system bar areas, so widthPixels is the full physical width
		// of the display.
		getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);

		// Runs last because it reads displayMetrics, launchIntent and the injected views set
		// above.
		setUpViews();
	}

	/**
	 * Resets all per-post state, applies the launch extras, and posts the heavier setup and an
	 * analytics event to uiHandler, to run in that order after onCreate.
	 */
	private void setUpViews() {
		instagramApi = PicPlayPostModule.getInstance().createInstagramApi();
		instagramProfile = null;
		selfProfile = null;
		instagramLikers = new InstagramApi.InstagramLikers();

		mediaPlayer = null;
		// The progress view stays visible until showImage hides it or the MediaPlayer reports it
		// is prepared.
		mediaProgressBar.setVisibility(View.VISIBLE);

		videoControllerIcon.setVisibility(View.GONE);
		videoControllerIcon.setSelected(false);
		videoTextureView.setVisibility(View.GONE);
		sharedImageView.setVisibility(View.GONE);
		followButton.setVisibility(View.GONE);
		likeCountText.setVisibility(View.GONE);

		selfProfileSubscription = null;
		authSubscription = null;
		likeSubscription = null;
		likersSubscription = null;
		followSubscription = null;
		postProfileSubscription = null;
		wasPaused = false;

		// Size the media playing area based on the device resolution
		final int resCode = (int) displayMetrics.widthPixels;
		// Width and height are both the display width, so the media area is square. On a
		// 1080-pixel-wide screen it becomes 1080 by 1080, with a 6-pixel left margin and 8 pixels
		// on the other sides.
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mediaControllerGroup
				.getLayoutParams();
		layoutParams.height = resCode;
		layoutParams.width = resCode;
		layoutParams.setMargins(6, 8, 8, 8);
		mediaControllerGroup.setLayoutParams(layoutParams);

		// Load parameters
		if (launchIntent != null) {
			final String description = launchIntent.getStringExtra("DESCRIPTION");
			descriptionText.setText(description);
			descriptionText.invalidate();

			final String profileNameStr = launchIntent
					.getStringExtra("PROFILE_NAME");
			profileName.setText(profileNameStr);

			// A missing extra gives socialTypeNone, which hides likeGroup and makes the social
			// icon unclickable.
			socialType = launchIntent.getIntExtra("SOCIAL_TYPE_GROUP",
					socialTypeNone);

			likeGroup
					.setVisibility((socialType == socialTypeInstagram ? View.VISIBLE
							: View.GONE));
			// Uses socialType as the drawable level, so level 0 or 1 picks the icon variant.
			socialProfileIcon.setImageLevel(socialType);
			socialProfileIcon.setClickable((socialType == socialTypeInstagram));

			// Defer the UI setup to the handler
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					// Any exception here, for example a NullPointerException from a missing
					// MEDIA_TYPE extra, is logged and skips the rest of the setup, including the
					// Instagram login.
					try {
						setUpShareButtons();

						// Retrieve the profile icon
						Bitmap profileImage = ((Bitmap) launchIntent
								.getParcelableExtra("PROFILE_ICON"));
						ovalProfile.setImageBitmap(profileImage);
						ovalProfile.invalidate();

						// Get the image or video set up
						final boolean isVideo = launchIntent.getStringExtra(
								"MEDIA_TYPE").contentEquals("VIDEO");
						// A missing FRAME_IDX gives -1, which addFrameView maps to list position
						// 1.
						int  frameIndex = launchIntent.getIntExtra("FRAME_IDX", -1);
						
						addFrameView(frameIndex);
						
						if (isVideo) {
							playVideo();
						} else {
							showImage();
						}

						// Set up instagram things
						if (socialType == socialTypeInstagram) {
							/*
							 * We might have logged into this app before. Check
							 * for the instagram token. This is important in
							 * order to query identity. We query identity for
							 * several things - we will check if the current
							 * user is following the profile. We will check if
							 * the current user already liked an image. We will
							 * allow the user to follow and like.
							 */
							SharedPreferences sharedPreferences = hostActivity
									.getApplicationContext()
									.getSharedPreferences(
											"PREFERENCE_INSTAGRAM",
											0);
							// The preferences return an empty string when no token has been saved
							// yet.
							instagramToken = sharedPreferences.getString(
									"INSTAGRAM_TOKEN", "");

							// Log in the user. This will retrieve the profile
							// and check if we like and follow the user. This is
							// an asynch action.
							if ((instagramToken == null)
									|| (instagramToken.length() < 1)
									|| (!instagramToken.contentEquals("DIDNOTLOGIN"))) {
								// The condition authenticates whenever the stored token is not
								// exactly DIDNOTLOGIN. An empty token and a saved real one both
								// pass; only a declined login skips authentication.
								authenticateInstagram();
							}
						}
					} catch (Exception e) {
						Timber.i(e, "Exception ");
					}
				}
			});

			// Send google analytics event
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						// Records a Watch event in the ExplorerFeed category, labelled with the
						// media URL.
						MapBuilder builder = MapBuilder.createEvent("ExplorerFeed",
								"Watch", launchIntent
										.getStringExtra("URL_MEDIA"), null);
						EasyTracker.getInstance(hostActivity).send(builder.build());
					} catch (Exception e) {
						Timber.i(e, "Exception");
					}
				}
			});
		}
	}

	/*
	 * MATCH THIS UI ELEMENTS WITH THE CURRENT USER - IS CURRENT USER A FOLLWER
	 * OF THIS PROFILE? DID CURRENT USERL IKE THIS PICTURE?
	 */
	private void loadSelfProfile() {
		// Cancels any earlier getSelf request so that only the latest result updates selfProfile.
		if (selfProfileSubscription != null) {
			selfProfileSubscription.unsubscribe();
		}

		// Skips the request with no token, or with any token that contains DIDNOTLOGIN.
		if ((instagramToken == null) || (instagramToken.length() <= 0)
				|| (instagramToken.contains("DIDNOTLOGIN"))) {
			return;
		}

		// The network call runs on the io scheduler, and the result is delivered on the main
		// thread so the handler can touch views.
		selfProfileSubscription = instagramApi.getSelf(instagramToken)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Action1<SelfProfile>() {
					@Override
					public void call(SelfProfile profile) {
						handleSelfProfile(profile);
					}

					private void handleSelfProfile(SelfProfile profile) {
						selfProfile = profile;

						// Store our user in prefs
						String userNameOfSelf = selfProfile.getData()
								.getUsername()
								+ " "
								+ profile.getData().getId();

						// Saves the viewer as username and id joined by a space, for example "name
						// 42", under INSTAGRAM_SELF_PROFILE.
						SharedPreferences sharedPreferences = hostActivity
								.getApplicationContext()
								.getSharedPreferences(
										"PREFERENCE_INSTAGRAM",
										0);
						SharedPreferences.Editor editor = sharedPreferences
								.edit();
						editor.putString(
								"INSTAGRAM_SELF_PROFILE",
								userNameOfSelf);
						// commit writes to storage synchronously on the main thread before the UI
						// updates start.
						editor.commit();

						// Update UI
						loadLikers();
						// Both calls return early until instagramProfile is also loaded. Whichever
						// of the two profile callbacks runs second is the one that actually
						// triggers them.
						checkFollowing();

					}
				}, new Action1<Throwable>() {
					@Override
					public void call(Throwable error) {
						handleError(error);
					}

					private void handleError(Throwable error) {
						Timber.e(error, "Execption @getSelf");
					}
				});
	}

	/*
	 * This asynch call loads the profile of the user who posted the media
	 */
	private void loadInstagramProfile() {
		// Retrive user profile
		String orginalIUrl = launchIntent.getStringExtra("URL_ORIGINAL");

		// Resolves the poster's profile from the URL_ORIGINAL extra. bindActivity ties the
		// delivery of the result to this activity.
		Observable<InstagramProfile> observ = instagramApi
				.getPostProfileByOrginalUrl(launchIntent
						.getStringExtra("URL_ORIGINAL"));
		postProfileSubscription = AndroidObservable
				.bindActivity(hostActivity, observ)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Action1<InstagramProfile>() {
					@Override
					public void call(InstagramProfile profile) {
						handleProfile(profile);
					}

					private void handleProfile(InstagramProfile profile) {
						// Storing the profile satisfies one of the three preconditions shared by
						// loadLikers and checkFollowing.
						instagramProfile = profile;

						loadLikers();
						checkFollowing();
					}
				}, new Action1<Throwable>() {
					@Override
					public void call(Throwable error) {
						handleError(error);
					}

					private void handleError(Throwable error) {
						Timber.i(error, "");
					}
				});
	}

	/*
	 * This starts the authentication flow. We start a new actovity - then when
	 * result returns, we finally have a token to work with.
	 */
	private void authenticateInstagram() {
		// authenticateUser emits an Intent. Either it carries a TOKEN extra, or it carries
		// LOGIN_URL, meaning a login screen must be launched. Both subscription and delivery
		// happen on the main thread.
		Observable<Intent> observ = instagramApi
				.authenticateUser(this.hostActivity.getApplicationContext());
		authSubscription = AndroidObservable
				.bindActivity(this.hostActivity, observ)
				.subscribeOn(AndroidSchedulers.mainThread())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Action1<Intent>() {
					@Override
					public void call(Intent args) {
						handleAuthResult(args);
					}

					private void handleAuthResult(Intent args) {
						if (args.hasExtra("TOKEN")) {
							instagramToken = args.getStringExtra("TOKEN");

							// A null token stops here without saving anything or loading the
							// profiles.
							if ((instagramToken == null)
									|| (instagramToken.length() < 0)) {
								return;
							}

							// Store token in preferences
							SharedPreferences sharedPreferences = hostActivity
									.getApplicationContext()
									.getSharedPreferences(
											"PREFERENCE_INSTAGRAM",
											0);
							SharedPreferences.Editor editor = sharedPreferences
									.edit();
							editor.putString(
									"INSTAGRAM_TOKEN",
									instagramToken);
							editor.commit();

							// Starts both profile requests together. They may finish in either
							// order, and the later one enables the likers and follow checks.
							loadInstagramProfile();
							loadSelfProfile();

						} else if (args.hasExtra("LOGIN_URL")) {
							// Launches the login screen with request code 101. The token then
							// comes back through onActivityResult, which accepts any request code.
							hostActivity.startActivityForResult(args,
									101);
						}
					}
				}, new Action1<Throwable>() {
					@Override
					public void call(Throwable error) {
						handleError(error);
					}

					private void handleError(Throwable error) {
						Timber.i(error, "Exception @authenticateInstagram");

						// On failure the like controls are hidden and a toast reports the failed
						// login.
						hostActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								likeGroup.setVisibility(View.GONE);
								showToast(hostActivity
										.getResources()
										.getString(
												R.string.toast_instagram_login_failed));
							}
						});
					}
				});
	}

	/*
	 * Is the current user already following the picture. UI is adjusted based
	 * on each cese.
	 */
	private void checkFollowing() {

		// Returns until a token, the poster's profile and the viewer's profile are all present.
		// This is why both profile callbacks can call it safely.
		if (instagramToken == null || instagramProfile == null
				|| selfProfile == null) {
			return;
		}

		if (followSubscription != null) {
			followSubscription.unsubscribe();
		}

		// Asks whether the viewer already follows the poster, using the poster's userId and the
		// viewer's profile data.
		Observable<Boolean> observ = instagramApi.doIFollowThis(
				instagramProfile.userId, selfProfile.getData(), instagramToken);
		followSubscription = observ.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Action1<Boolean>() {
					@Override
					public void call(Boolean args) {
						handleFollowState(args);
					}

					private void handleFollowState(Boolean args) {
						// true shows the selected Following label; false shows the unselected
						// Follow label.
						if (args) {
							followButton.setText(getResources().getString(
									R.string.label_following));
							followButton.setSelected(true);
						} else {
							followButton.setText(getResources().getString(
									R.string.label_follow));
							followButton.setSelected(false);
						}

						// Caches the answer so that the follow branch of onClick knows whether to
						// send follow or unfollow.
						instagramProfile.doIFollowThisPost = args;
						// The follow button is shown only once its state is known, and onClick
						// acts on a follow tap only while the button is visible.
						followButton.setVisibility(View.VISIBLE);
					}
				}, new Action1<Throwable>() {
					@Override
					public void call(Throwable error) {
						handleError(error);
					}

					private void handleError(Throwable error) {
						Timber.i(error, "");
					}
				});
	}

	/*
	 * In the instagram scene, everyone who liked the current image
	 */
	private void loadLikers() {
		// Has the same three preconditions as checkFollowing, so a call made before both profiles
		// are loaded does nothing.
		if (instagramToken == null || instagramProfile == null
				|| selfProfile == null) {
			return;
		}

		if (likersSubscription != null) {
			likersSubscription.unsubscribe();
		}

		Observable<InstagramLikers> observ = instagramApi
				.likersAttributeToThisPost(instagramProfile.mediaId,
						selfProfile.getData(), instagramToken);
		likersSubscription = AndroidObservable
				.bindActivity(this.hostActivity, observ)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Action1<InstagramLikers>() {
					@Override
					public void call(InstagramLikers args) {
						handleLikers(args);
					}

					private void handleLikers(InstagramLikers args) {
						// Copies the values into the existing instagramLikers object instead of
						// replacing it, so onClick keeps reading the same instance.
						instagramLikers.doILikeThisPost = args.doILikeThisPost;
						instagramLikers.countOfLikersToThisPost = args.countOfLikersToThisPost;

						// A positive count is shown, and the liked styling is added only when the
						// viewer is among the likers. A zero count hides the number and forces the
						// unliked styling.
						if (instagramLikers.countOfLikersToThisPost > 0) {
							likeCountText.setVisibility(View.VISIBLE);
							likeCountText.setText(String
									.valueOf(instagramLikers.countOfLikersToThisPost));

							if (instagramLikers.doILikeThisPost) {
								likeGroup
										.setBackgroundResource(android.R.color.holo_blue_dark);
								likeHeartIcon.setSelected(true);
								likeText.setTextColor(hostActivity
										.getResources()
										.getColor(R.color.white));
								likeCountText.setTextColor(hostActivity
										.getResources()
										.getColor(R.color.white));
							}
						} else {
							likeCountText.setVisibility(View.GONE);
							likeCountText.setText("");
							likeGroup
									.setBackgroundResource(R.color.like_group_unliked);
							likeHeartIcon.setSelected(false);
							likeText.setTextColor(hostActivity.getResources()
									.getColor(android.R.color.black));
							likeCountText.setTextColor(hostActivity
									.getResources()
									.getColor(android.R.color.black));
						}
					}
				}, new Action1<Throwable>() {
					@Override
					public void call(Throwable error) {
						handleError(error);
					}

					private void handleError(Throwable error) {
						Timber.i(error, "");
					}
				});
	}

	/**
	 * Builds a floating action menu with four sub-buttons. Each sub-button shares the post URL
	 * with a caption through the matching Share from shareManager.
	 */
	private void setUpShareButtons() {
		ImageView icon = new ImageView(this);
		icon.setImageDrawable(getResources().getDrawable(
				R.drawable.fab_share));

		FloatingActionButton actionButton = new FloatingActionButton.Builder(
				this).setContentView(icon).setTheme(FloatingActionButton.THEME_DARK).build();

		SubActionButton.Builder subBuilder = new SubActionButton.Builder(this);

		FloatingActionMenu.Builder menuBuilder = new FloatingActionMenu.Builder(
				this);

		// facebook, instagram, twitter, email
		List<Integer> iconIds = Arrays.asList(R.drawable.fab_facebook,
				R.drawable.fab_instagram, R.drawable.fab_twitter,
				R.drawable.fab_email);
		// Paired with iconIds by index, so both lists must keep the same order and length.
		List<Share> shares = Arrays.asList(
				shareManager.getShare(SocialService.FACEBOOK),
				shareManager.getShare(SocialService.INSTAGRAM),
				shareManager.getShare(SocialService.TWITTER),
				shareManager.getShare(SocialService.EMAIL));

		for (int i = 0; i < iconIds.size(); i++) {
			ImageView subIcon = new ImageView(this);
			subIcon.setImageDrawable(getResources().getDrawable(iconIds.get(i)));
			final Share share = shares.get(i);

			// Converts the dimension resource to whole pixels, for example 42.4 becomes 42, and
			// uses it as both width and height of each sub-button.
			int size = Math.round(getResources().getDimension(
					R.dimen.fab_sub_action_size));

			SubActionButton button = subBuilder
					.setTheme(FloatingActionButton.THEME_DARK)
					.setContentView(subIcon)
					.setLayoutParams(
							new FloatingActionButton.LayoutParams(size, size))
					.build();
			// These values are the same on every pass. The caption prefixes the description, so a
			// description of "Sunset" gives "#PicPlayPost repost. Sunset".
			final String url = launchIntent.getStringExtra("URL_MEDIA");
			final String text = "#PicPlayPost repost. "
					+ launchIntent.getStringExtra("DESCRIPTION");
			final boolean isVideo = launchIntent.getStringExtra("MEDIA_TYPE")
					.contentEquals("VIDEO");

			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {

					// Cancels an unfinished earlier share before starting a new one.
					if (shareSubscription != null) {
						shareSubscription.unsubscribe();
					}

					// Send a GA event
					trackShare(url, share.getName());
					// The share runs on the io scheduler and its events arrive on the main thread.
					// The first event or an error clears shareSubscription.
					shareSubscription = AndroidObservable
							.bindActivity(FeedPlayerActivity.this,
									share.shareText(url, text, isVideo))
							.observeOn(AndroidSchedulers.mainThread())
							.subscribeOn(Schedulers.io())
							.subscribe(new Action1<Share.Event>() {
								@Override
								public void call(Share.Event event) {
									handleShareEvent(event);
								}

								private void handleShareEvent(Share.Event event) {
									shareSubscription = null;
								}
							}, new Action1<Throwable>() {
								@Override
								public void call(Throwable error) {
									handleError(error);
								}

								private void handleError(Throwable error) {
									Timber.i(error, "Failed button configuration");
									shareSubscription = null;
								}
							});
				}
			});
			menuBuilder.addSubActionView(button);
		}
		// Attaching to the main button is what makes the menu open from it; build finalises the
		// menu.
		menuBuilder.attachTo(actionButton).build();
	}

	/**
	 * Routes taps from the injected views by id: the like group toggles the like, the following
	 * group follows, unfollows or opens the poster's profile, and the profile picture and name
	 * open the profile.
	 */
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.InstagramLikeFeedGroup) {
			// With no usable token, a tap starts login instead of liking.
			if ((instagramToken == null) || (instagramToken.length() < 1)
					|| (instagramToken.contentEquals("DIDNOTLOGIN"))) {
				authenticateInstagram();
			} else {// user logged in successfully
				// Ignores taps until the poster's profile has loaded, because the media id comes
				// from it.
				if (instagramProfile == null) {
					return;
				}

				if (likeSubscription != null) {
					likeSubscription.unsubscribe();
				}

				// Chooses iLikeThis or iUnLikeThis from the cached like state that loadLikers or
				// an earlier tap stored.
				if (!instagramLikers.doILikeThisPost) {
					Observable<Integer> observ = instagramApi.iLikeThis(
							instagramProfile.mediaId, instagramToken);
					likeSubscription = AndroidObservable
							.bindActivity(this, observ)
							.subscribeOn(Schedulers.io())
							.observeOn(AndroidSchedulers.mainThread())
							.subscribe(new Action1<Integer>() {
								@Override
								public void call(Integer args) {
									handleLikeResult(args);
								}

								private void handleLikeResult(Integer args) {
									String str = likeCountText.getText()
											.toString();

									// Only status 200 updates the UI. The count is read back from
									// the displayed text, with empty meaning 0, so "5" becomes
									// "6".
									if (args == 200) // Like succeeded
									{
										int count = str.isEmpty() ? 0 : Integer.parseInt(str
												.toString());
										likeCountText.setVisibility(View.VISIBLE);
										likeCountText
												.setText(String
														.valueOf(count + 1)); // Bump
																				// up
																				// count
																				// by
																				// one
										likeGroup
												.setBackgroundResource(android.R.color.holo_blue_dark);
										instagramLikers.doILikeThisPost = true;
										likeHeartIcon.setSelected(true);
										likeText.setTextColor(hostActivity
												.getResources().getColor(
														R.color.white));
										likeCountText.setTextColor(hostActivity
												.getResources().getColor(
														R.color.white));
									}
								}
							}, new Action1<Throwable>() {
								@Override
								public void call(Throwable error) {
									handleError(error);
								}

								private void handleError(Throwable error) {
									Timber.i(error, "Exception @iLikeThis");
								}
							});
				} else {
					Observable<Integer> observ = instagramApi.iUnLikeThis(
							instagramProfile.mediaId, instagramToken);
					likeSubscription = AndroidObservable
							.bindActivity(this, observ)
							.subscribeOn(Schedulers.io())
							.observeOn(AndroidSchedulers.mainThread())
							.subscribe(new Action1<Integer>() {
								@Override
								public void call(Integer args) {
									handleUnlikeResult(args);
								}

								private void handleUnlikeResult(Integer args) {
									String str = likeCountText.getText()
											.toString();

									if (args == 200) // Un-like succeeded
									{
										// The new count never goes below zero: "3" becomes 2,
										// while "1" and "0" both become 0.
										int count = Integer.parseInt(str
												.toString());
										count = ((count > 1) ? count - 1 : 0);
										likeCountText.setText(String
												.valueOf(count)); // decrement
																	// count by
																	// one
										likeGroup
												.setBackgroundResource(R.color.like_group_unliked);
										instagramLikers.doILikeThisPost = false;
										likeHeartIcon.setSelected(false);
										likeText.setTextColor(hostActivity
												.getResources()
												.getColor(android.R.color.black));
										likeCountText
												.setTextColor(hostActivity
														.getResources()
														.getColor(
																android.R.color.black));
									}
								}
							}, new Action1<Throwable>() {
								@Override
								public void call(Throwable error) {
									handleError(error);
								}

								private void handleError(Throwable error) {
									Timber.i(error, "Exception @iUnLikeThis");
								}
							});
				}
			}
		} else if (id == R.id.InstagramFollowingGroup) {
			// Follow or unfollow is offered only after checkFollowing has shown the button and the
			// profile is loaded. Otherwise the tap falls through to shareToInstagram.
			if ((followButton.getVisibility() == View.VISIBLE)
					&& (instagramProfile != null)) {
				// Is user logged into Instagram and not says "did not login"
				if ((instagramToken == null) || (instagramToken.length() < 1)
						|| (instagramToken.contentEquals("DIDNOTLOGIN"))) {
					authenticateInstagram();
				} else {
					// Sends the opposite of the cached state, so a viewer who already follows the
					// poster sends unfollow.
					String followBody = instagramProfile.doIFollowThisPost ? "unfollow"
							: "follow";

					Observable<Boolean> observ = instagramApi
							.doFollowingForThisPost(followBody,
									instagramProfile.userId, instagramToken);
					if (followSubscription != null) {
						followSubscription.unsubscribe();
					}
					// The result replaces the button label and the cached follow state in the same
					// way checkFollowing does.
					followSubscription = AndroidObservable
							.bindActivity(this, observ)
							.subscribeOn(Schedulers.io())
							.observeOn(AndroidSchedulers.mainThread())
							.subscribe(new Action1<Boolean>() {
								@Override
								public void call(Boolean args) {
									handleFollowResult(args);
								}

								private void handleFollowResult(Boolean args) {
									if (args) {
										followButton
												.setText(getResources()
														.getString(
																R.string.label_following));
										followButton.setSelected(true);
									} else {
										followButton
												.setText(getResources()
														.getString(
																R.string.label_follow));
										followButton.setSelected(false);
									}

									instagramProfile.doIFollowThisPost = args;
									followButton.setVisibility(View.VISIBLE);
								}
							}, new Action1<Throwable>() {
								@Override
								public void call(Throwable error) {
									handleError(error);
								}

								private void handleError(Throwable error) {
									Timber.i(error,
											"Exception @doFollowingForThisPost");
								}
							});
				}
			} else {
				shareToInstagram();
			}
		} else if ((id == R.id.profilePicInInstaFeedDetailsPic)
				|| (id == R.id.twitterHandleName)) {
			shareToInstagram();
		}
	}

	/**
	 * Opens the poster's Instagram page from the URL_OF_INSTAGRAM_USER extra, casting the
	 * manager's Instagram share to InstagramShare to reach shareUrl.
	 */
	private void shareToInstagram() {
		Share instagram = shareManager.getShare(SocialService.INSTAGRAM);
		if (shareSubscription != null) {
			shareSubscription.unsubscribe();
		}

		// Send a GA event
		trackShare(launchIntent.getStringExtra("URL_MEDIA"), "Instagram");

		// With no subscribeOn, the subscription starts on the calling main thread. Events and
		// errors clear shareSubscription.
		shareSubscription = AndroidObservable
				.bindActivity(FeedPlayerActivity.this,
						((InstagramShare) instagram)
								.shareUrl(launchIntent
										.getStringExtra("URL_OF_INSTAGRAM_USER")))
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Action1<Share.Event>() {
					@Override
					public void call(Share.Event event) {
						handleShareEvent(event);
					}

					private void handleShareEvent(Share.Event event) {
						shareSubscription = null;
						Timber.tag(TAG).i("Going to instagram profile");
					}
				}, new Action1<Throwable>() {
					@Override
					public void call(Throwable error) {
						handleError(error);
					}

					private void handleError(Throwable error) {
						shareSubscription = null;
						Timber.i(error, "Failed button click");
					}
				});
	}

	/**
	 * Handles the result of any request code. With RESULT_OK, a missing TOKEN extra sets the token
	 * to null and stops here.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			instagramToken = data.hasExtra("TOKEN") ? data
					.getStringExtra("TOKEN") : null;

			if ((instagramToken == null) || (instagramToken.length() < 0)) {
				return;
			}

			// Save instagram token in preferences
			SharedPreferences sharedPreferences = hostActivity
					.getApplicationContext().getSharedPreferences(
							"PREFERENCE_INSTAGRAM", 0);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			// The token is saved even when it is DIDNOTLOGIN, so on a later launch setUpViews
			// skips authentication for this viewer.
			editor.putString("INSTAGRAM_TOKEN",
					instagramToken);
			editor.commit();

			// Loads the profiles only for a real token; the declined-login marker leaves the
			// Instagram controls without a follow or like state.
			if (!instagramToken.contentEquals("DIDNOTLOGIN")) {
				loadInstagramProfile();
				loadSelfProfile();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// From the second resume onward, a video post re-arms playback, because onPause released
		// the player and set it to null.
		if ((firstResume == false)
				&& (launchIntent.getStringExtra("MEDIA_TYPE")
						.contentEquals("VIDEO"))) {
			playVideo();
		}

		if (firstResume) {
			firstResume = false;
		}
	}

	@Override
	protected void onPause() {
		// Stops and releases the player and nulls it, so the next surface callback after playVideo
		// builds a fresh one.
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			mediaPlayer.release();
			mediaPlayer = null;

			// Detaching the listener keeps surface callbacks from creating a player while the
			// activity is paused.
			videoTextureView.setSurfaceTextureListener(null);
			videoTextureView.setVisibility(View.GONE);

			videoControllerIcon.setVisibility(View.GONE);

			wasPaused = true;
		}
		super.onPause();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Starts activity tracking with EasyTracker; onStop ends it.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the player if onPause has not already done so, then cancels every outstanding
		// request so no callback touches this activity afterwards.
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			mediaPlayer.release();
			mediaPlayer = null;

			videoTextureView.setSurfaceTextureListener(null);
		}

		if (shareSubscription != null) {
			shareSubscription.unsubscribe();
		}

		if (authSubscription != null) {
			authSubscription.unsubscribe();
		}

		if (likersSubscription != null) {
			likersSubscription.unsubscribe();
		}

		if (postProfileSubscription != null) {
			postProfileSubscription.unsubscribe();
		}

		if (likeSubscription != null) {
			likeSubscription.unsubscribe();
		}

		if (selfProfileSubscription != null) {
			selfProfileSubscription.unsubscribe();
		}

		if (followSubscription != null) {
			followSubscription.unsubscribe();
		}
	}

	/**
	 * Called when prepareAsync finishes. It hides the progress view and starts playback.
	 */
	private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mediaPlayer) {
			mediaProgressBar.setVisibility(View.GONE);
			mediaPlayer.start();
		}
	};

	/**
	 * At the end of playback the control icon is shown; a tap then calls start, which replays from
	 * the beginning.
	 */
	private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mediaPlayer) {
			videoControllerIcon.setVisibility(View.VISIBLE);
		}
	};

	private TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {

		@Override
		public void onSurfaceTextureUpdated(SurfaceTexture surface) {
		}

		@Override
		public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width,
				int height) {
		}

		// Releases the texture here and returns false, which tells the TextureView not to release
		// it itself.
		@Override
		public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
			surface.release();
			return false;
		}

		// Creates a player only when none exists and a media URL is present. It binds the player
		// to a Surface wrapping this texture and prepares it asynchronously, which leads to
		// preparedListener.
		@Override
		public void onSurfaceTextureAvailable(SurfaceTexture surface,
				int width, int height) {
			try {
				if (mediaPlayer != null) {
					return;
				}

				String uri = launchIntent.getStringExtra("URL_MEDIA");

				if (uri == null) {
					return;
				}

				mediaPlayer = new MediaPlayer();
				mediaPlayer.setDataSource(getApplicationContext(),
						Uri.parse(uri));
				mediaPlayer.setOnPreparedListener(preparedListener);
				mediaPlayer.setOnCompletionListener(completionListener);
				mediaPlayer.setSurface(new Surface(surface));
				mediaPlayer.prepareAsync();

			} catch (Exception e) {
				Timber.i(e, "Failed onSurfaceTextureAvailable");
			}
		}
	};

	/**
	 * Posts a Google Analytics event with category ExplorerFeed-Share, the share name as action
	 * and the media URL as label.
	 */
	private void trackShare(final String mediaUrl, final String shareName) {
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				MapBuilder builder = MapBuilder
						.createEvent("ExplorerFeed-Share", shareName, mediaUrl, null);
				EasyTracker.getInstance(hostActivity).send(builder.build());
			}
		});
	}

	/**
	 * Does not start the player itself. It makes the TextureView visible with the listener
	 * attached, so the surface callback creates and prepares the player. It returns false in every
	 * path.
	 */
	private boolean playVideo() {
		try {
			sharedImageView.setVisibility(View.GONE);
			mediaProgressBar.setVisibility(View.VISIBLE);

			videoTextureView
					.setSurfaceTextureListener(surfaceTextureListener);
			videoTextureView.setVisibility(View.VISIBLE);

			// Set the container to tap-able
			mediaControllerGroup.setClickable(true);
		} catch (Exception e) {
			Timber.e(e, "Exception playVideo");
		}

		return false;
	}

	/**
	 * Loads the image at URL_MEDIA into sharedImageView with Picasso and returns false in every
	 * path. A missing URL returns before any view changes.
	 */
	private boolean showImage() {
		try {
			String uriOfImage = launchIntent.getStringExtra("URL_MEDIA");

			if (uriOfImage == null) {
				return false;
			}

			videoTextureView.setVisibility(View.GONE);
			mediaProgressBar.setVisibility(View.GONE);
			sharedImageView.setVisibility(View.VISIBLE);

			// Shows the placeholder while loading and the error drawable on failure.
			// skipMemoryCache makes Picasso skip its memory cache for this load.
			Picasso.with(hostActivity.getApplicationContext()).load(uriOfImage)
					.placeholder(R.drawable.feed_image_placeholder)
					.error(R.drawable.feed_image_error).skipMemoryCache()
					.into(sharedImageView);
		} catch (Exception e) {
			Timber.e(e, "Exception showImage");
		}
		return false;
	}

	/**
	 * Does nothing before a player exists. Pausing shows the control icon, and resuming hides it
	 * again.
	 */
	public void toggleVideoPlayback() {
		if (mediaPlayer == null) {
			return;
		}
		videoControllerIcon.setVisibility(View.GONE);
		if (mediaPlayer.isPlaying()) {
			videoControllerIcon.setVisibility(View.VISIBLE);
			mediaPlayer.pause();
		} else {
			mediaPlayer.start();
		}
	}

	
	/**
	 * Selects the frame whose list position addFrameView stored as the container's tag, records
	 * the event, and opens FrameEditActivity with the fade animations.
	 */
	public void openFrameEditor() {
		Context appContext = hostActivity.getApplicationContext();
		Integer frameIdx = (Integer) frameContainer.getTag();
		((ApplicationState) hostActivity.getApplicationContext())
				.setFrameIndex(frameIdx);
		((ApplicationState) hostActivity.getApplicationContext())
				.selectFrame(frameIdx);

		ActivityOptions activityOptions = ActivityOptions
				.makeCustomAnimation(appContext, R.anim.mainfadein,
						R.anim.mainfadeout);

		Bundle b = activityOptions.toBundle();
		
		MixPanelManager.getInstance(appContext).trackOpenFrameEditor(appContext);

		Intent intent = new Intent(this, FrameEditActivity.class);
		startActivity(intent, b);
	}
	
	private void addFrameView(int frameIndex) {
		try {
			// Only 1 to 47 are looked up in frameIndexMap. Anything else, including the -1
			// default, uses list position 1.
			int frameArrayIndex = (frameIndex > 0 && frameIndex < frameIndexMap.length) ? frameIndexMap[frameIndex]:1;
			
			// The mapped index is used directly as the position in the application's frame list,
			// and the lookup throws if the list is shorter.
			List<PPPFrame> frameList = ((ApplicationState) hostActivity.getApplicationContext()).getFrames();
			FrameModelView frameModelView;
			frameModelView = new FrameModelView(hostActivity.getApplicationContext(), false);
			final int frameSize = (int) (hostActivity.getResources().getDimension(R.dimen.feed_frame_size));
			LinearLayout.LayoutParams frameslayouParam = new LinearLayout.LayoutParams(frameSize, frameSize);
			frameslayouParam.gravity = Gravity.CENTER_VERTICAL;
			frameslayouParam.weight = 0.1f;
			// The left margin of 20 is in pixels, since setMargins takes pixel values.
			frameslayouParam.setMargins(20, 0, 0, 0);
			frameModelView.setLayoutParams(frameslayouParam);
			frameModelView.setBackground(getResources().getDrawable(android.R.color.black));

			// The view's id and tag, and the container's tag, all hold the list position that
			// openFrameEditor reads back.
			frameModelView.setId(frameArrayIndex);
			frameModelView.setTag(frameArrayIndex);
			frameModelView.setCurrentFrame(false);
			frameModelView.setFrame(frameList.get(frameArrayIndex));

			frameContainer.setTag(frameArrayIndex);
			// Inserts the frame as the container's second child. This needs at least one existing
			// child; otherwise the call throws and the catch block logs it.
			frameContainer.addView(frameModelView, 1);
		} catch (Exception e) {
			Timber.e(e, "Exception createFrameLayout");
		}
	}
	
	/**
	 * Shows a long, centred toast built from text_box_layout, with white text on a black
	 * background.
	 */
	private void showToast(String text) {
		Context context = getApplicationContext();
		final View toastLayout = View.inflate(context,
				R.layout.text_box_layout, null);
		toastLayout.setBackgroundResource(android.R.color.black);

		TextView tv = (TextView) toastLayout
				.findViewById(android.support.v7.appcompat.R.id.text);

		tv.setTextColor(getResources().getColor(android.R.color.white));
		tv.setText(text);

		Toast toast = new Toast(context);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(toastLayout);
		toast.show();
	}
	
}
