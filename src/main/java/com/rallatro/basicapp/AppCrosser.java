/*
 * Shows a prompt promoting another app, described by an AppModel, on a launch and time schedule.
 * Each call to app_launched counts a launch and records the first-launch time in SessionManager.
 * It shows the dialog once at least three launches and four days have passed, provided no other
 * prompt has set MainActivity.AD_CURRENTLY_SHOWN. After showing, it restarts both counters, so the
 * next prompt needs another full window. The dialog logs a view and a click to the tracker, and
 * Install opens the app's link.
 */
package com.rallatro.basicapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class AppCrosser {

    private static final int LAUNCHES_UNTIL_PROMPT = 3;
    private static final int DAYS_UNTIL_PROMPT = 4;

    public static void app_launched(Context mContext, AppModel app) {
        SessionManager sessionManager = new SessionManager(mContext);

        // Increment launch counter
        long launch_count = sessionManager.getCrossLaunchCount() + 1;
        sessionManager.setCrossLaunchCount(launch_count);

        // Get date of first launch
        Long date_firstLaunch = sessionManager.getCrossLaunchEpoch();
        // A stored epoch of 0 means no first launch has been recorded yet, so the current time
        // starts the window.
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            sessionManager.setCrossLaunchEpoch(date_firstLaunch);
        }

        // Wait for atleast 3 app launches since first and DAYS_UNTIL_PROMPT days have passed
        if(!MainActivity.AD_CURRENTLY_SHOWN && launch_count >= LAUNCHES_UNTIL_PROMPT) {
            // The window is 4 * 24 * 60 * 60 * 1000 = 345,600,000 ms, which still fits in int
            // arithmetic; for example, a first launch at time T allows the prompt from T +
            // 345,600,000 on.
            if (System.currentTimeMillis() >= date_firstLaunch + (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
                // Set before the dialog so that other prompts checked during this launch see it
                // and stay hidden.
                MainActivity.AD_CURRENTLY_SHOWN = true;
                showShareDialog(mContext, sessionManager, app);
                long date_thisLaunch = System.currentTimeMillis();
                // Restarting the epoch and count means the next prompt needs three more launches
                // and four more days from now.
                sessionManager.setCrossLaunchEpoch(date_thisLaunch);
                sessionManager.setCrossLaunchCount(0);
            }
        }
    }

    public static void showShareDialog(Context mContext, SessionManager sessionManager, AppModel app) {
        LayoutInflater layoutInflater = (LayoutInflater) mContext.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View promptView = layoutInflater.inflate(R.layout.dialogue_share, null);
        AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
        TextView text1 = (TextView) promptView.findViewById(R.id.title_text);
        TextView text2 = (TextView) promptView.findViewById(R.id.body_text);
        text1.setText(app.appName);
        text2.setText("Install " + app.appName + " for FREE!");

        alert.setTitle("");
        alert.setView(promptView);
        final AlertDialog dialog = alert.create();
        dialog.show();
        Button btnDone = (Button) promptView.findViewById(R.id.done_button);
        // Takes the id query parameter of the link as the app code for tracking; it is null if the
        // link has none.
        final String appCode = Uri.parse(app.appUri).getQueryParameter("id");
        // The cast requires mContext to be an Activity; another Context type throws
        // ClassCastException here.
        Utilities.getTracker((Activity) mContext).adViewed(appCode, app.appName, "auto_alert");
        btnDone.setText("Install");
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                installNow(mContext, app);
                Utilities.getTracker((Activity) mContext).adClicked(appCode, app.appName, "auto_alert");
                dialog.dismiss();
            }
        });
        Button btnCancel = (Button) promptView.findViewById(R.id.cancel_button);
        btnCancel.setText("Cancel");
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    public static void installNow(Context context, AppModel app){
        // Opens the app's link in whichever activity handles ACTION_VIEW for it.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(app.appUri));
        context.startActivity(browserIntent);
    }
}
