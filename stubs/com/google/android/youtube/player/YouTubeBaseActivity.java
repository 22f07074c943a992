// Stand-in for the YouTube Android Player API (a jar download, not served by any registry): only
// the members this app calls. The YouTube service is a host service that is not there: the player
// it hands out plays nothing.
package com.google.android.youtube.player;

import android.app.Activity;

public class YouTubeBaseActivity extends Activity {
}
