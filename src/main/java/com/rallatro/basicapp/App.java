/*
 * Sets up process-wide services when the application starts. Crashlytics starts first, so logUser
 * can attach the signed-in user or device identity to crash reports. The default analytics tracker
 * is created, the push handler and daily reminder are registered, and a receiver forwards
 * install-referrer broadcasts to a second tracker. Both trackers are built lazily under the
 * object's lock and cached in fields for the life of the process.
 */
package com.rallatro.basicapp;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.crashlytics.android.Crashlytics;
import com.microsoft.windowsazure.notifications.NotificationsManager;
import com.norbenex.Analytics;
import com.rallatro.basicapp.helpers.NotificationHelper;
import com.rallatro.basicapp.helpers.ReferrerReceiver;

import io.fabric.sdk.android.Fabric;

public class App extends Application {
    private Analytics mTracker = null;
    private Analytics mTHTracker = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before logUser, because the Crashlytics user setters need an initialised kit.
        Fabric.with(this, new Crashlytics());
        logUser();
        getTracker();
        // Registered per process, so a push that starts the process finds its handler.
        NotificationsManager.handleNotifications(this, getString(R.string.push_sender_id), NotificationHelper.class);
        AlarmReceiver.scheduleDailyNotification(this);
        // The install referrer that ReferrerReceiver relays is recorded as a share click.
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                getTHTracker().sendShareClick(null, null, intent.getStringExtra(ReferrerReceiver.ACTION_REFERRER));
            }
        }, new IntentFilter(ReferrerReceiver.ACTION_REFERRER));
    }

    /**
     * Gets the default {@link Analytics}
     */
    synchronized Analytics getTracker() {
        // Built on first use only; synchronized keeps two threads from setting the tracker up
        // twice.
        if (mTracker == null) {
            SessionManager sessionManager = new SessionManager(getApplicationContext());
            // A null username is passed as an empty string.
            Analytics.setUpTracker(getApplicationContext(), "mocdash", "YOUR_ANALYTICS_API_TOKEN", "mocdash", sessionManager.getUsername()!=null ? sessionManager.getUsername() : "");
            mTracker = Analytics.getTracker();
        }
        return mTracker;
    }

    synchronized Analytics getTHTracker() {
        if (mTHTracker == null) {
            SessionManager sessionManager = new SessionManager(getApplicationContext());
            // Same setup as getTracker except for the fourth argument, and cached in its own
            // field.
            Analytics.setUpTracker(getApplicationContext(), "mocdash", "YOUR_ANALYTICS_API_TOKEN", "thanalytics", sessionManager.getUsername()!=null ? sessionManager.getUsername() : "");
            mTHTracker = Analytics.getTracker();
        }
        return mTHTracker;
    }

    private void logUser() {
        SessionManager session = new SessionManager(getApplicationContext());
        // A logged-in user is identified by username, email and name, each set only when non-null;
        // otherwise the device id is the identifier and the name is "Unknown".
        if (session.getUser().getLoggedIn()) {
            if(session.getUsername()!=null){
                Crashlytics.setUserIdentifier(session.getUsername());
            }
            if(session.getEmail()!=null){
                Crashlytics.setUserEmail(session.getEmail());
            }
            if(session.getName()!=null){
                Crashlytics.setUserName(session.getName());
            }
        } else {
            if(session.getDeviceId()!=null){
                Crashlytics.setUserIdentifier(session.getDeviceId());
            }
            Crashlytics.setUserName("Unknown");
        }
    }
}
