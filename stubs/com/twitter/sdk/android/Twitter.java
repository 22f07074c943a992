// Stand-in for the Twitter Kit (not served by any registry): only the members this app calls.
package com.twitter.sdk.android;

import com.twitter.sdk.android.core.SessionManager;
import com.twitter.sdk.android.core.TwitterSession;

/** Holds the process-wide Twitter session manager. There is no session unless one is set. */
public final class Twitter {
    private static final SessionManager<TwitterSession> SESSION_MANAGER = new SessionManager<>();

    private Twitter() {}

    public static SessionManager<TwitterSession> getSessionManager() {
        return SESSION_MANAGER;
    }
}
