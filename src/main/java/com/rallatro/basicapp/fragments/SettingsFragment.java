/*
 * Shows the settings screen as a list with a single entry, the daily notification toggle. The
 * entry is built from the flag stored in SessionManager and handed to a SettingsAdapter for
 * display. Attaching records "Settings" as MainActivity's previous section title.
 */
package com.rallatro.basicapp.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.rallatro.basicapp.MainActivity;
import com.rallatro.basicapp.R;
import com.rallatro.basicapp.SessionManager;
import com.rallatro.basicapp.adapters.SettingsAdapter;
import com.rallatro.basicapp.models.Settings;

import java.util.ArrayList;

public class SettingsFragment extends MyFragment {

    private ListView mSettingsListView;

    private SettingsAdapter mAdapter;

    private ArrayList<Settings> mSettings;

    @Override
    public void onAttach(Activity activity) {
        MainActivity.PREVIOUS_SECTION_TITLE = "Settings";
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View convertView = inflater.inflate(R.layout.fragment_settings, null);
        SessionManager sessionManager = new SessionManager(this.getActivity());
        mSettings = new ArrayList<>();
        // The toggle shows as on when the stored local-notification-disabled flag is false, so its
        // state is the inverse of that flag.
        mSettings.add(new Settings("Daily Notification", "Enable/Disable local notification at 7 AM", !sessionManager.getLocalNotificationDisabled()));
        this.mSettingsListView = (ListView) convertView.findViewById(R.id.settings_list_view);
        this.mAdapter = new SettingsAdapter(this.getActivity(), this.mSettings);
        this.mSettingsListView.setAdapter(this.mAdapter);
        return convertView;
    }
}
