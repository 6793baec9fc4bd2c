/*
 * Shows each row of a cursor (columns "un" and "nm") as a user entry: a title, an "@username"
 * line, and an avatar that starts as the title's first letter. newView inflates the row and stores
 * its views in a ViewHolder tag. bindView, which runs for new and recycled rows, reads that
 * holder, loads the avatar image and marks the signed-in user with " (You)". Tapping a row opens
 * ProfileActivity for that user.
 */
package com.rallatro.basicapp.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rallatro.basicapp.IntentHelper;
import com.rallatro.basicapp.ProfileActivity;
import com.rallatro.basicapp.R;
import com.rallatro.basicapp.SessionManager;
import com.rallatro.basicapp.Utilities;
import com.rallatro.basicapp.models.Tale;

import java.util.ArrayList;

public class SearchAdapter extends CursorAdapter {

    /**
     * Read in bindView to compare each row's username with the signed-in user's id.
     */
    private SessionManager mSessionManager;

    public SearchAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
        mSessionManager = new SessionManager(context);
    }

    @Override
    public View newView(final Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(R.layout.row_single_like, null);

        final ViewHolder holder = new ViewHolder();
        holder.titleTextView = (TextView) view.findViewById(R.id.name_text_view);
        holder.usernameTextView = (TextView) view.findViewById(R.id.username_text_view);
        holder.identityTextView = (TextView) view.findViewById(R.id.first_letter);
        holder.profileImageView = (de.hdodenhof.circleimageview.CircleImageView) view.findViewById(R.id.profile_pic);

        // The holder travels on the view so every later bindView can reach the row's children
        // without looking them up again.
        view.setTag(holder);

        return view;
    }

    @Override
    public void bindView(final View view, final Context context, Cursor cursor) {

        final ViewHolder holder = (ViewHolder) view.getTag();
        final String username = cursor.getString(cursor.getColumnIndex("un"));
        final String name = cursor.getString(cursor.getColumnIndex("nm"));


        // A null, empty or whitespace-only name falls back to the username, e.g. name "  " with
        // username "sam" gives title "sam" and initial "S".
        String title = name;
        if (title == null || title.trim().equals("")) {
            title = username;
        }

        if (title.length() > 0)
            holder.identityTextView.setText(title.substring(0, 1).toUpperCase());
        // Both are reset on every bind because a recycled row may still show the previous user's
        // picture; the callback swaps them only on success, so a failed load leaves the letter
        // showing.
        holder.identityTextView.setVisibility(View.VISIBLE);
        holder.profileImageView.setVisibility(View.INVISIBLE);
        Utilities.displayImage(mContext, "https://media-store.example/user/" + username + ".jpg", holder.profileImageView, new Utilities.OnLoadingCompleteListener() {
            @Override
            public void onLoadingCompleted(boolean success) {
                if (success) {
                    holder.identityTextView.setVisibility(View.INVISIBLE);
                    holder.profileImageView.setVisibility(View.VISIBLE);
                }
            }
        });

        // The suffix is added after the initial is taken, so it never changes the letter, but it
        // still goes through capitalizeByWord below.
        if (mSessionManager.getUser().getIdToLike().equals(username)) {
            title += " (You)";
        }


        // A new listener is set on each bind so it captures this row's username and name rather
        // than those of a recycled row.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The context is cast to Activity here, so the adapter must be built with an
                // Activity context.
                Utilities.getTracker((Activity) context).buttonClicked("Dropdown Row", "User selected: " + username);

                Intent moreTales = new Intent(context, ProfileActivity.class);
                ArrayList<Tale> tales = new ArrayList<>();
                // An empty list is stored under "tales" through IntentHelper before the profile
                // screen starts.
                IntentHelper.addObjectForKey(tales, "tales");

                moreTales.putExtra("username", username);
                moreTales.putExtra("name", name);
                ((Activity) context).startActivityForResult(moreTales, 107);
            }
        });

        holder.titleTextView.setText(Utilities.capitalizeByWord(title));
        holder.usernameTextView.setText("@" + username);
    }

    /**
     * Filled once in newView and only read afterwards.
     */
    private class ViewHolder {
        public TextView titleTextView;
        public TextView usernameTextView;
        public TextView identityTextView;
        public de.hdodenhof.circleimageview.CircleImageView profileImageView;
    }

}
