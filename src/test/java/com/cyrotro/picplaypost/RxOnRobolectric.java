package com.cyrotro.picplaypost;

import android.os.Build;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part for RxJava 1: it reads the API level through the system class loader, where
 * android.os.Build can't initialize under Robolectric; here it reads the sandbox's. Registered for
 * every test and the start in robolectric.properties.
 */
@Implements(className = "rx.internal.util.PlatformDependent")
public class RxOnRobolectric {
    @Implementation
    protected static int resolveAndroidApiVersion() {
        return Build.VERSION.SDK_INT;
    }
}
