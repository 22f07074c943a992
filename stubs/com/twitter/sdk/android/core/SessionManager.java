// Stand-in for the Twitter Kit (not served by any registry): only the members this app calls.
package com.twitter.sdk.android.core;

/** Keeps the active session in memory; it starts empty, as nobody has signed in. */
public class SessionManager<T> {
    private volatile T activeSession;

    public T getActiveSession() {
        return activeSession;
    }

    public void setActiveSession(T session) {
        activeSession = session;
    }

    public void clearActiveSession() {
        activeSession = null;
    }
}
