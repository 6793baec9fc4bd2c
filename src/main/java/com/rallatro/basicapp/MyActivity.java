/*
 * Base activity that creates the session manager and listens for two broadcasts: "local_broadcast"
 * for the activity's whole life, handed to the overridable handleLocalBroadcast, and
 * "notification" only while resumed, shown as an update dialog or a toast. It also runs the
 * post-a-tale flow. A logged-in user sees a suggestion dialog or goes straight to PostActivity
 * with request 101; otherwise LoginActivity opens with request 104.
 */
package com.rallatro.basicapp;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.rallatro.basicapp.adapters.SuggestionAdaptor;
import com.rallatro.basicapp.helpers.NotificationHelper;
import com.rallatro.basicapp.models.Suggestion;
import com.rallatro.basicapp.models.User;

import java.util.ArrayList;

public class MyActivity extends AppCompatActivity
{

    /**
     * Created in onCreate, so subclasses must call super.onCreate before touching it.
     */
    public SessionManager mSessionManager;
    /**
     * Suggestion dialog from postATale, kept so postTaleView can dismiss it.
     */
    private AlertDialog mDialog;
    private BroadcastReceiver mLocalBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            handleLocalBroadcast(intent);
        }
    };

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mSessionManager = new SessionManager(this);
        // Registered here and removed in onDestroy, so local broadcasts reach the activity even
        // while paused or stopped.
        registerReceiver(mLocalBroadcastReceiver, new IntentFilter("local_broadcast"));
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        unregisterReceiver(mLocalBroadcastReceiver);
    }

    /**
     * Hook for subclasses, called for every notification broadcast; empty by default.
     */
    protected void handleNotification(Intent intent)
    {

    }

    /**
     * Hook for subclasses; empty by default.
     */
    protected void handleLocalBroadcast(final Intent intent) {

    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Paired with onPause so only the activity in front shows notification messages.
        registerReceiver(mMessageReceiver, new IntentFilter("notification"));
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        unregisterReceiver(mMessageReceiver);
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver()
    {

        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            handleNotification(intent);
            // An "update" type shows the store dialog and leaves the system notification in place.
            if (intent.getStringExtra("type").equals("update"))
            {
                displayUpdateMessage("Update Available!", "An update is available in the store. Please update.");
            }
            else
            {
                String title = intent.getStringExtra("title");
                String message = intent.getStringExtra("message");

                // Shows whichever of title and message are present; with neither there is no
                // toast, but the notification is still cancelled.
                if (title != null && message != null)
                {
                    Toast.makeText(MyActivity.this, title + ":" + "\n" + message, Toast.LENGTH_SHORT).show();
                }
                else if (message != null)
                {
                    Toast.makeText(MyActivity.this, message, Toast.LENGTH_SHORT).show();
                }
                else if (title != null)
                {
                    Toast.makeText(MyActivity.this, title, Toast.LENGTH_SHORT).show();
                }

                manager.cancel(NotificationHelper.NOTIFICATION_ID);

            }
        }
    };

    /**
     * Closes the suggestion dialog if open and opens PostActivity, prefilled with the suggestion's
     * topic and names when one is given.
     */
    public void postTaleView(Suggestion suggestion)
    {
        if (mDialog != null)
        {
            mDialog.dismiss();
        }
        Intent newTale = new Intent(MyActivity.this, PostActivity.class);
        if (suggestion != null)
        {
            newTale.putExtra("tp", suggestion.getTopic());
            newTale.putExtra("su", suggestion.getUserName());
            newTale.putExtra("sn", suggestion.getName());
        }
        // Request 101 is the code subclasses such as MoreTalesActivity check in onActivityResult.
        startActivityForResult(newTale, 101);
    }

    private void postATale()
    {
        ArrayList<Suggestion> suggestions = Suggestion.getSuggestions(MyActivity.this);
        // With saved suggestions the user picks one in a dialog first; with none, PostActivity
        // opens directly without extras.
        if (suggestions.size() > 0)
        {

            View contentView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_suggestions, null);
            ListView lv = (ListView) contentView.findViewById(R.id.suggestions_list_view);
            SuggestionAdaptor adapter = new SuggestionAdaptor(this, suggestions);
            lv.setAdapter(adapter);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(contentView);
            mDialog = builder.create();
            mDialog.show();
        }
        else
        {
            Intent newTale = new Intent(MyActivity.this, PostActivity.class);
            startActivityForResult(newTale, 101);
        }

    }

    public void postTaleClicked()
    {
        SessionManager sessionManager = new SessionManager(MyActivity.this);
        User user = sessionManager.getUser();
        // A guest is sent to login with from = 101 and request 104, so the result handler can
        // restart posting once logged in.
        if (user.getLoggedIn())
        {
            postATale();
        }
        else
        {
            Intent data = new Intent(MyActivity.this, LoginActivity.class);
            data.putExtra("from", 101);
            data.putExtra("title", "to post a tale");
            startActivityForResult(data, 104);
        }
    }

    private void displayUpdateMessage(final String title, final String message)
    {
        Utilities.getTracker(MyActivity.this).viewShowed("Optional update: ", "");
        View contentView = LayoutInflater.from(MyActivity.this).inflate(R.layout.dialog_message, null);
        // Not cancelable by Back or an outside touch; only the Cancel button reaches onCancel,
        // which logs the refusal.
        AlertDialog dialog = new AlertDialog.Builder(MyActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setTitle(title).setView(contentView).setPositiveButton("Update", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(final DialogInterface dialog, final int which)
            {
                Utilities.getTracker(MyActivity.this).buttonClicked("Update", "Responded to the update message");
                try
                {
                    // Tries the store app first; without one, ActivityNotFoundException falls back
                    // to the store web page.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                }
                catch (ActivityNotFoundException anfe)
                {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                }
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(final DialogInterface dialog, final int which)
            {
                dialog.cancel();
            }
        }).setCancelable(false).setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(final DialogInterface dialog)
            {
                Utilities.getTracker(MyActivity.this).buttonClicked("Cancel", "Refused to update");
            }
        }).setIcon(R.mipmap.ic_launcher).show();
        // The body text lives in the inflated custom view, so it is set on that view after show.
        TextView textView = (TextView) contentView.findViewById(R.id.body_text);
        textView.setText(message);

        // Platform ids for the title divider and title may not exist in every theme; the null
        // checks skip recoloring then.
        int dividerId = dialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
        View divider = dialog.findViewById(dividerId);

        if (divider != null)
        {
            divider.setBackgroundColor(getResources().getColor(R.color.tale_hunt_theme_color));
        }

        int textViewId = dialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
        TextView tv = (TextView) dialog.findViewById(textViewId);
        if (tv != null)
        {
            tv.setTextColor(getResources().getColor(R.color.tale_hunt_theme_color));
        }

    }
}
