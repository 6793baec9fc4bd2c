package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

/**
 * Stand-in for the Fabric SDK entry point, which no registry here serves: it only remembers the
 * kits it was started with.
 */
public class Fabric {

    private static Crashlytics[] sKits;

    public static void with(Context context, Crashlytics... kits) {
        sKits = kits;
    }
}
