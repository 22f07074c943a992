/*
 * Builds one instance of each share target for an activity and keeps them in a list whose
 * positions stand for SocialService ordinals. getShare is the lookup callers use to reach the
 * target for a service. Activity lifecycle and result callbacks are forwarded to every target in
 * list order, including the no-op Other entries.
 */
package com.cyrotro.picplaypost.manager.share;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.cyrotro.flambesdk.playground.Playground;
import com.cyrotro.flambesdk.social.SocialService;
import com.cyrotro.flambesdk.util.FlambeHttpClient;

import java.util.Arrays;
import java.util.List;

/**
 * Shares manager is responsible for keeping Shares in one place.
 * <p/>
 * If Share implements any onActivity callback or others, it must be also placed here.
 */
public class ShareManager {
    // Indexed by SocialService ordinal
    private List<Share> shares;

    public ShareManager(Activity activity, Bundle savedInstanceState, Playground playground, IntentSharingManager intentSharingManager, FlambeHttpClient flambeHttpClient) {
        // Order is the lookup key: index i must hold the target for the SocialService whose
        // ordinal is i, e.g. getShare(SocialService.MMS) returns the SMSShare at index 5 only if
        // MMS has ordinal 5. The Other entries at indexes 8, 10 and 11 keep later entries at their
        // positions. Arrays.asList gives a fixed-size list, so entries can be replaced but not
        // added or removed. Only FacebookShare receives savedInstanceState.
        shares = Arrays.asList(
            new Email(activity, intentSharingManager),
            new InstagramShare(activity, intentSharingManager, flambeHttpClient),
            new Gallery(activity),
            new YoutubeShare(activity, intentSharingManager),
            new FacebookShare(activity, savedInstanceState, playground), // play
            new SMSShare(activity, playground, intentSharingManager), // play
            new Vine(activity),
            ExternalIntentShare.createTumblrShare(activity, intentSharingManager),
            new Other(activity),
            new TwitterShare(activity, playground),
            new Other(activity),
            new Other(activity),
            new VkontakteShare(activity, intentSharingManager),
            new OdnoklassnikiShare(activity, intentSharingManager),
            new WeChatShare(activity, intentSharingManager),
            new QQShare(activity, intentSharingManager),
            new LineShare(activity, intentSharingManager),
            new MixiShare(activity, intentSharingManager),
            new KakaoTalkShare(activity, intentSharingManager),
            new MoreShare(activity, intentSharingManager)
        );
    }

    public Share getShare(SocialService socialService) {
        // With 20 entries, an ordinal of 20 or more throws IndexOutOfBoundsException.
        return shares.get(socialService.ordinal());
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (Share share : shares) {
            share.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onResume() {
        for (Share share : shares) {
            share.onResume();
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        for (Share share : shares) {
            share.onSaveInstanceState(outState);
        }
    }

    public void onPause() {
        for (Share share : shares) {
            share.onPause();
        }
    }

    public void onDestroy() {
        for (Share share : shares) {
            share.onDestroy();
        }
    }
}
