/*
 * Binds four views of YouTubePlayerActivity's layout to its package-private fields and clears them
 * again. inject must run after the layout is set, because each lookup is required and
 * ButterKnife's finder fails when an id is missing. reset nulls the same four fields.
 */
package com.cyrotro.picplaypost.ui;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.cyrotro.picplaypost.R;
import com.google.android.youtube.player.YouTubePlayerView;

public class YouTubePlayerActivity$$ViewInjector {

    /**
     * The description strings name the target field, so a failed lookup can report which field it
     * was for.
     */
    public static void inject(ButterKnife.Finder finder, final com.cyrotro.picplaypost.ui.YouTubePlayerActivity target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.youtube_player_view, "field 'youTubePlayerView'");
        target.youTubePlayerView = (YouTubePlayerView) view;
        view = finder.findRequiredView(source, R.id.video_title, "field 'title'");
        target.title = (TextView) view;
        view = finder.findRequiredView(source, R.id.video_description, "field 'description'");
        target.description = (TextView) view;
        view = finder.findRequiredView(source, R.id.progress_bar_downloading, "field 'progressBarDownloadingVideo'");
        // No cast is needed here because the activity uses this view only for its visibility and
        // touch handling.
        target.progressBarDownloadingVideo = view;
    }

    public static void reset(com.cyrotro.picplaypost.ui.YouTubePlayerActivity target) {
        target.youTubePlayerView = null;
        target.title = null;
        target.description = null;
        target.progressBarDownloadingVideo = null;
    }
}
