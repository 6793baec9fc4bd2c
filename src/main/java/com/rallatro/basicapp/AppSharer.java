/*
 * Asks the user to share the app through a system share sheet on a launch and time schedule.
 * app_launched counts launches and records the first launch in SessionManager. It shows the dialog
 * after three launches and five days, or seven days once the user has shared. Unlike the other
 * prompts, it does not check MainActivity.AD_CURRENTLY_SHOWN before showing, though it still sets
 * the flag. Share sets the shared flag and Cancel clears it, which sets the length of the next
 * wait.
 */
package com.rallatro.basicapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

public class AppSharer {

    private static final int LAUNCHES_UNTIL_PROMPT = 3;
    private static final int DAYS_UNTIL_PROMPT = 5;

    public static void app_launched(Context mContext) {
        SessionManager sessionManager = new SessionManager(mContext);
        // Increment launch counter
        long launch_count = sessionManager.getShareLaunchCount() + 1;
        sessionManager.setShareLaunchCount(launch_count);

        // Get date of first launch
        Long date_firstLaunch = sessionManager.getShareLaunchEpoch();
        // An epoch of 0 means no first launch is stored yet, so the window starts now.
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            sessionManager.setShareLaunchEpoch(date_firstLaunch);
        }

        // Wait for atleast 3 app launches since first and DAYS_UNTIL_PROMPT days have passed
        int changed_days_umtil_prompt = sessionManager.sharedFlag() ? DAYS_UNTIL_PROMPT + 2 : DAYS_UNTIL_PROMPT;
        if(launch_count >= LAUNCHES_UNTIL_PROMPT) {
            if (System.currentTimeMillis() >= date_firstLaunch + (changed_days_umtil_prompt * 24 * 60 * 60 * 1000)) {
                MainActivity.AD_CURRENTLY_SHOWN = true;
                showShareDialog(mContext, sessionManager);
                long date_thisLaunch = System.currentTimeMillis();
                sessionManager.setShareLaunchEpoch(date_thisLaunch);
                // Resetting the count and epoch means the next prompt needs three more launches
                // and a full wait from now.
                sessionManager.setShareLaunchCount(0);
            }
        }
    }

    public static void showShareDialog(final Context mContext, final SessionManager sessionManager) {
        LayoutInflater layoutInflater = (LayoutInflater) mContext.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View promptView = layoutInflater.inflate(R.layout.dialogue_share, null);
        AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
        alert.setTitle("");
        alert.setView(promptView);
        final AlertDialog dialog = alert.create();
        dialog.show();
        Utilities.getTracker((Activity) mContext).viewShowed("Share Alert", "Auto alert after 5 days");

        Button shareButton = (Button) promptView.findViewById(R.id.done_button);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareNow(mContext);
                Utilities.getTracker((Activity) mContext).buttonClicked(shareButton.toString(), "Inside share alert box");
                // Marks that the user shared, which lengthens the next interval to seven days.
                sessionManager.setSharedFlag(true);
                dialog.dismiss();
            }
        });
        Button btnCancel = (Button) promptView.findViewById(R.id.cancel_button);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling clears the flag, so the next interval goes back to five days.
                sessionManager.setSharedFlag(false);
                dialog.dismiss();
            }
        });
    }

    public static void shareNow(Context context){
        // The message is the share text and the app link joined by a newline.
        String shareBody = context.getResources().getString(R.string.share_body) + "\n" + context.getResources().getString(R.string.get_app_url);
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        // The chooser lets the user pick the target app each time.
        context.startActivity(Intent.createChooser(sharingIntent, "Share via"));
    }
}
