/*
 * Asks the user to rate the app with a five-star dialog. app_launched counts launches and records
 * the first launch in SessionManager. After ten launches and ten days it shows the dialog
 * automatically, unless the user has already submitted a rating or MainActivity.AD_CURRENTLY_SHOWN
 * is set. Tapping a star lights that many stars and rebinds the bottom button as Submit for that
 * rating. Ratings of one to three open a feedback form, and four or five send the user to the
 * store page. Any submit sets the do-not-show flag, which stops all later automatic prompts. Not
 * Now only dismisses, so the counters decide when it returns.
 */
package com.rallatro.basicapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

public class AppRater {

    private static final int LAUNCHES_UNTIL_PROMPT = 10;
    private static final int DAYS_UNTIL_PROMPT = 10;

    public static void app_launched(Context mContext) {
        SessionManager sessionManager = new SessionManager(mContext);
        // Once a rating has been submitted, launches are no longer even counted.
        if (sessionManager.doNotShowRate()) { return; }

        // Increment launch counter
        long launch_count = sessionManager.getLaunchCount() + 1;
        sessionManager.setLaunchCount(launch_count);

        // Get date of first launch
        Long date_firstLaunch = sessionManager.getFirstLaunchEpoch();
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            sessionManager.setFirstLaunchEpoch(date_firstLaunch);
        }

        // Wait for at least LAUNCHES_UNTIL_PROMPT app launches since first and DAYS_UNTIL_PROMPT days have passed
        if(!MainActivity.AD_CURRENTLY_SHOWN && launch_count >= LAUNCHES_UNTIL_PROMPT) {
            // The window is 10 * 24 * 60 * 60 * 1000 = 864,000,000 ms, below the int limit of
            // 2,147,483,647, so the multiplication does not overflow.
            if (System.currentTimeMillis() >= date_firstLaunch + (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
                // Claims the shared flag so that other prompts checked during this launch stay
                // hidden.
                MainActivity.AD_CURRENTLY_SHOWN = true;
                showRateDialog(mContext, true);
                long date_thisLaunch = System.currentTimeMillis();
                // Restarting the window after a prompt: the next one needs ten more launches and
                // ten more days.
                sessionManager.setFirstLaunchEpoch(date_thisLaunch);
                sessionManager.setLaunchCount(0);
            }
        }
    }

    /**
     * Swaps the star image between the lit and unlit drawable.
     */
    private static void glowStar(ImageButton btn, boolean isSelected){
        btn.setImageResource(isSelected ? R.drawable.ico_yellow_star : R.drawable.ico_gray_star);
    }

    public static void showRateDialog(final Context mContext, boolean isAuto) {
        final SessionManager sessionManager = new SessionManager(mContext);
        final LayoutInflater layoutInflater = (LayoutInflater) mContext.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View promptView = layoutInflater.inflate(R.layout.dialogue_rate, null);
        final ImageButton btn1 = (ImageButton) promptView.findViewById(R.id.star_button_1);
        final ImageButton btn2 = (ImageButton) promptView.findViewById(R.id.star_button_2);
        final ImageButton btn3 = (ImageButton) promptView.findViewById(R.id.star_button_3);
        final ImageButton btn4 = (ImageButton) promptView.findViewById(R.id.star_button_4);
        final ImageButton btn5 = (ImageButton) promptView.findViewById(R.id.star_button_5);
        final TextView infoText = (TextView) promptView.findViewById(R.id.rate_text);
        // The submit_button starts as a cancel button and becomes Submit once a star is tapped.
        final Button btnCancel = (Button) promptView.findViewById(R.id.submit_button);
        TextView text1 = (TextView) promptView.findViewById(R.id.title_text);
        text1.setText("Rate " + mContext.getResources().getString(R.string.app_name) + " App");

        // Tags 101 to 105 encode the star count as 100 plus the position, and the shared click
        // listener switches on them.
        btn1.setTag(101); btn2.setTag(102); btn3.setTag(103); btn4.setTag(104); btn5.setTag(105);
        infoText.setText("");

        AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
        alert.setTitle("");
        alert.setView(promptView);
        final AlertDialog dialog = alert.create();
        dialog.show();
        // Logs the view with a label telling the automatic prompt apart from one opened by the
        // user.
        Utilities.getTracker((Activity) mContext).viewShowed("Rate Alert", isAuto ? "Auto alert after 3 days" : "Rate from drawer");

        btnCancel.setText(isAuto ? "Not Now" : "Cancel");
        // Before any star is tapped, the button only logs and dismisses; it does not set the
        // do-not-show flag.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utilities.getTracker((Activity) mContext).buttonClicked("Not Now", "Inside rate alert box");
                dialog.dismiss();
            }
        });

        // Each tap replaces the submit button's listener, so the last star tapped decides the
        // action; tapping star 2 and then star 5 submits 5.
        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnCancel.setText("Submit");
                // getTag returns the Integer set above, unboxed here; a view without a tag would
                // fail here.
                switch ((int) v.getTag()) {
                    // One to three stars: submit records the rating, turns off future prompts and
                    // opens the feedback form before this dialog closes.
                    case 101:
                        glowStar(btn1, true);
                        glowStar(btn2, false);
                        glowStar(btn3, false);
                        glowStar(btn4, false);
                        glowStar(btn5, false);
                        infoText.setText("This is the worst app!");
                        btnCancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Utilities.getTracker((Activity) mContext).buttonClicked("Submit", "Rated 1 star");
                                sessionManager.setDoNotShowRate(true);
                                showUnlikeDialog(mContext);
                                dialog.dismiss();
                            }
                        });
                        break;
                    case 102:
                        glowStar(btn1, true);
                        glowStar(btn2, true);
                        glowStar(btn3, false);
                        glowStar(btn4, false);
                        glowStar(btn5, false);
                        infoText.setText("I hate it!");
                        btnCancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Utilities.getTracker((Activity) mContext).buttonClicked("Submit", "Rated 2 star");
                                sessionManager.setDoNotShowRate(true);
                                showUnlikeDialog(mContext);
                                dialog.dismiss();
                            }
                        });
                        break;
                    case 103:
                        glowStar(btn1, true);
                        glowStar(btn2, true);
                        glowStar(btn3, true);
                        glowStar(btn4, false);
                        glowStar(btn5, false);
                        infoText.setText("I dislike it!");
                        btnCancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Utilities.getTracker((Activity) mContext).buttonClicked("Submit", "Rated 3 star");
                                sessionManager.setDoNotShowRate(true);
                                showUnlikeDialog(mContext);
                                dialog.dismiss();
                            }
                        });
                        break;
                    // Four or five stars: submit starts the delayed store redirect instead of the
                    // feedback form.
                    case 104:
                        glowStar(btn1, true);
                        glowStar(btn2, true);
                        glowStar(btn3, true);
                        glowStar(btn4, true);
                        glowStar(btn5, false);
                        infoText.setText("It's ok!");
                        btnCancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                rateNow(mContext);
                                Utilities.getTracker((Activity) mContext).buttonClicked("Submit", "Rated 4 star");
                                sessionManager.setDoNotShowRate(true);
                                dialog.dismiss();
                            }
                        });
                        break;
                    case 105:
                        glowStar(btn1, true);
                        glowStar(btn2, true);
                        glowStar(btn3, true);
                        glowStar(btn4, true);
                        glowStar(btn5, true);
                        infoText.setText("I love it!");
                        btnCancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                rateNow(mContext);
                                Utilities.getTracker((Activity) mContext).buttonClicked("Submit", "Rated 5 star");
                                sessionManager.setDoNotShowRate(true);
                                dialog.dismiss();
                            }
                        });
                        break;
                }
            }
        };

        // All five stars share one listener and are told apart only by their tags.
        btn1.setOnClickListener(click);
        btn2.setOnClickListener(click);
        btn3.setOnClickListener(click);
        btn4.setOnClickListener(click);
        btn5.setOnClickListener(click);
    }

    /**
     * Collects written feedback and an optional second field after a low rating. Done sends both
     * fields through the tracker only when the first is not empty, and closes the dialog in either
     * case.
     */
    public static void showUnlikeDialog(final Context mContext){
        LayoutInflater layoutInflater = (LayoutInflater) mContext.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View promptView = layoutInflater.inflate(R.layout.dialogue_feedback, null);
        final TextView text1 = (TextView) promptView.findViewById(R.id.update_text);
        final TextView text2 = (TextView) promptView.findViewById(R.id.email_text);

        text1.setHintTextColor(Color.DKGRAY);
        text2.setHintTextColor(Color.DKGRAY);

        AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
        alert.setTitle("");
        alert.setView(promptView);
        final AlertDialog dialog = alert.create();
        dialog.show();
        Utilities.getTracker((Activity) mContext).viewShowed("feedback view", "Dislike button clicked");
        Button btnDone = (Button) promptView.findViewById(R.id.done_button);
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty first field sends nothing, but the dialog still closes.
                if (!text1.getText().toString().equals("")){
                    Utilities.getTracker((Activity) mContext).sendFeedback(text1.getText().toString(), text2.getText().toString());
                    Toast.makeText(mContext, "Thank you, We have received your feedback", Toast.LENGTH_SHORT).show();
                }
                dialog.dismiss();
            }
        });
        Button btnCancel = (Button) promptView.findViewById(R.id.cancel_button);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Shows a non-cancelable progress dialog for 2000 ms, then opens the store listing. new
     * Handler() binds to the calling thread's Looper, so this must be called from a thread that
     * has one, such as the main thread.
     */
    public static void rateNow(final Context context){
        final ProgressDialog mProgressDialog = new ProgressDialog(context, ProgressDialog.THEME_DEVICE_DEFAULT_DARK);
        mProgressDialog.setMessage("Rate us in Play Store also...");
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
        new Handler().postDelayed(new Runnable() {
            public void run() {
                mProgressDialog.dismiss();
                Toast.makeText(context, "Rate us in Play Store also...", Toast.LENGTH_SHORT).show();
                try {
                    // The market: scheme needs a store app; if none can handle it,
                    // ActivityNotFoundException leads to the web page for the same package.
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
                } catch (ActivityNotFoundException anfe) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName())));
                }
            }
        }, 2000);
    }
}
