// Stand-in for the YouTube Android Player API (a jar download, not served by any registry): only
// the members this app calls. The YouTube service is a host service that is not there, so no
// player is ever created.
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
    SUCCESS,
    SERVICE_MISSING
}
