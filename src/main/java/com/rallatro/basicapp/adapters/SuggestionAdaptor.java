/*
 * Lists topic suggestions behind a fixed "New Topic" header row, so list positions are shifted by
 * one against mSuggestions. getItem returns a String for position 0 and a Suggestion for every
 * other position, and getView chooses the row layout by that type. Tapping a row calls
 * postTaleView on a MainActivity or MyActivity host, with null for the header and the Suggestion
 * otherwise. A row's close button removes that suggestion, refreshes the list and saves the
 * shortened list through Suggestion.setSuggestions.
 */
package com.rallatro.basicapp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.rallatro.basicapp.MainActivity;
import com.rallatro.basicapp.MyActivity;
import com.rallatro.basicapp.R;
import com.rallatro.basicapp.Utilities;
import com.rallatro.basicapp.models.Suggestion;

import java.util.ArrayList;

public class SuggestionAdaptor extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mInflater;
    private ArrayList<Suggestion> mSuggestions;

    public SuggestionAdaptor(Context mContext, ArrayList<Suggestion> suggestions) {
        this.mContext = mContext;
        this.mInflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The caller's list object is kept, not copied, so removals made by the close button show
        // up in the caller's list too.
        this.mSuggestions = suggestions;
    }

    @Override
    public int getCount() {
        // One extra for the header, so an empty suggestion list still gives a count of 1.
        return mSuggestions.size() + 1;
    }

    @Override
    public Object getItem(int i) {
        if (i == 0) {
            return "New Topic";
        }
        // Positions are offset by one: position 3 returns mSuggestions.get(2).
        return mSuggestions.get(i - 1);
    }

    @Override
    public long getItemId(int i) {
        // The id is only the position, so every suggestion's id shifts down by one after an
        // earlier one is removed.
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {

        ViewHolder viewHolder;

        // A recycled row may have been either kind, so both branches below set the close button's
        // visibility and the row's click listener again.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.row_suggestion, null);
            viewHolder = new ViewHolder();

            viewHolder.titleTextView = (TextView) convertView.findViewById(R.id.title_text);
            viewHolder.subtitleTextView = (TextView) convertView.findViewById(R.id.subtitle_text);
            viewHolder.closeButton = (ImageButton) convertView.findViewById(R.id.close_button);

            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Only the header is a String, so this test separates it from the suggestion rows.
        if (getItem(position) instanceof String) {

            final String value = (String) getItem(position);
            // Hiding the button also makes any close listener left over from a recycled suggestion
            // row unreachable.
            viewHolder.closeButton.setVisibility(View.GONE);
            viewHolder.titleTextView.setText(value);
            viewHolder.subtitleTextView.setText("Post on a new topic");
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Any other host context makes the tap do nothing.
                    if (mContext instanceof MainActivity) {
                        ((MainActivity) mContext).postTaleView(null);
                    } else if (mContext instanceof MyActivity) {
                        ((MyActivity) mContext).postTaleView(null);
                    }

                }
            });

        } else {
            final Suggestion suggestion = (Suggestion) getItem(position);

            viewHolder.closeButton.setVisibility(View.VISIBLE);
            viewHolder.titleTextView.setText("Post on #" + suggestion.getTopic());

            String user = "";
            // Only a null or zero-length name falls back to the username; a whitespace-only name
            // is still shown as the name.
            if (suggestion.getName() == null || suggestion.getName().length() == 0) {
                user = Utilities.capitalizeByWord(suggestion.getUserName());
            } else {
                user = Utilities.capitalizeByWord(suggestion.getName());
            }

            viewHolder.subtitleTextView.setText("Topic suggested by " + user);
            viewHolder.closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removal is by object, then the list is redrawn and saved, in that order, so
                    // the saved list matches what the user now sees.
                    mSuggestions.remove(suggestion);
                    notifyDataSetChanged();
                    Suggestion.setSuggestions(mContext, mSuggestions);
                }
            });

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tapped Suggestion is passed on, unlike the header row, which passes
                    // null.
                    if (mContext instanceof MainActivity) {
                        ((MainActivity) mContext).postTaleView(suggestion);
                    } else if (mContext instanceof MyActivity) {
                        ((MyActivity) mContext).postTaleView(suggestion);
                    }
                }
            });
        }

        return convertView;
    }

    public static class ViewHolder {
        public TextView titleTextView;
        public TextView subtitleTextView;
        public ImageButton closeButton;
    }
}
