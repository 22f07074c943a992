/*
 * Binds FeedPlayerActivity's view fields to views in its inflated layout and hooks up their click
 * handlers through ButterKnife's Finder. inject looks up each view by id and casts it to the
 * field's type. For the clickable views it installs a DebouncingOnClickListener that forwards the
 * tap to onClick, toggleVideoPlayback or openFrameEditor on the target. reset nulls the same
 * sixteen fields that inject sets, so a field added to one method must be added to the other.
 */
package com.cyrotro.picplaypost.ui;

import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

public class FeedPlayerActivity$$ViewInjector
{
    /**
     * Each findRequiredView fails if the view is absent, and the quoted third argument is used
     * only as the text of that failure. Each cast fails with ClassCastException if the layout
     * holds a different widget type.
     */
    public static void inject(ButterKnife.Finder finder, final FeedPlayerActivity target, Object source)
    {
        // One local is reused for every lookup, so each listener has to be attached right after
        // its own lookup, before view is reassigned.
        View view;
        view = finder.findRequiredView(source, 2131231200, "field \'ovalProfile\' and method \'onClick\'");
        target.ovalProfile = (ImageView) view;
        // The debouncing listener ignores a second tap that arrives before the first has been
        // handled, so a double tap reaches onClick only once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked)
            {
                target.onClick(clicked);
            }
        });
        view = finder.findRequiredView(source, 2131231212, "field \'profileName\' and method \'onClick\'");
        target.profileName = (TextView) view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked)
            {
                target.onClick(clicked);
            }
        });
        // The listener forwards to toggleVideoPlayback. The quoted method name appears only in the
        // lookup's failure text.
        view = finder.findRequiredView(source, 2131231061, "field \'conatinerGroupForMediaController\' and method \'onClickForVideoContainer\'");
        target.mediaControllerGroup = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked)
            {
                target.toggleVideoPlayback();
            }
        });
        view = finder.findRequiredView(source, 2131231134, "field \'imageViewForImageShared\'");
        target.sharedImageView = (ImageView) view;
        view = finder.findRequiredView(source, 2131231243, "field \'textureViewForVideo\'");
        target.videoTextureView = (TextureView) view;
        view = finder.findRequiredView(source, 2131231188, "field \'progressBarForMediaDownload\'");
        target.mediaProgressBar = view;
        view = finder.findRequiredView(source, 2131231254, "field \'controllerForVideoPlayer\'");
        target.videoControllerIcon = (ImageView) view;
        view = finder.findRequiredView(source, 2131231194, "field \'descriptionOfMediaShared\'");
        target.descriptionText = (TextView) view;
        // Taps on the frame container go to openFrameEditor, which reads the tag that the activity
        // sets on this same view.
        view = finder.findRequiredView(source, 2131231060, "field \'containerGroupForFrameLayout\' and method \'onClickForFrameSelector\'");
        target.frameContainer = (ViewGroup) view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked)
            {
                target.openFrameEditor();
            }
        });
        view = finder.findRequiredView(source, 2131231113, "field \'instaGramFollow\'");
        target.followButton = (TextView) view;
        view = finder.findRequiredView(source, 2131231198, "field \'instaGramNumbersOfLike\'");
        target.likeCountText = (TextView) view;
        // likeGroup, followingGroup, ovalProfile and profileName all share the target's onClick,
        // which tells them apart by view id.
        view = finder.findRequiredView(source, 2131231146, "field \'instagramLikeFeedGroup\' and method \'onClick\'");
        target.likeGroup = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked)
            {
                target.onClick(clicked);
            }
        });
        view = finder.findRequiredView(source, 2131231115, "field \'socialProfileIcon\'");
        target.socialProfileIcon = (ImageView) view;
        view = finder.findRequiredView(source, 2131231139, "field \'instagramFollowingGroup\' and method \'onClick\'");
        target.followingGroup = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked)
            {
                target.onClick(clicked);
            }
        });
        view = finder.findRequiredView(source, 2131231114, "field \'instagramHearLikeing\'");
        // The cast to View has no effect, because likeHeartIcon is declared as a plain View.
        target.likeHeartIcon = (View) view;
        view = finder.findRequiredView(source, 2131231147, "field \'instagramLikeText\'");
        target.likeText = (TextView) view;
    }

    /**
     * Drops every view reference taken by inject so the target no longer holds views from a
     * torn-down layout.
     */
    public static void reset(FeedPlayerActivity target)
    {
        target.ovalProfile = null;
        target.profileName = null;
        target.mediaControllerGroup = null;
        target.sharedImageView = null;
        target.videoTextureView = null;
        target.mediaProgressBar = null;
        target.videoControllerIcon = null;
        target.descriptionText = null;
        target.frameContainer = null;
        target.followButton = null;
        target.likeCountText = null;
        target.likeGroup = null;
        target.socialProfileIcon = null;
        target.followingGroup = null;
        target.likeHeartIcon = null;
        target.likeText = null;
    }
}
