package com.rallatro.basicapp;

import android.provider.Settings;

/**
 * The device's part under Robolectric, which starts this in App's place: a phone has its
 * ANDROID_ID before any app runs (Utilities.getDeviceId reads it for guests).
 */
public class TestApp extends App {

    @Override
    public void onCreate() {
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, Long.toHexString(System.nanoTime()));
        super.onCreate();
    }
}
