package com.rallatro.basicapp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.rallatro.basicapp.AlarmReceiver;
import com.rallatro.basicapp.R;
import com.rallatro.basicapp.SessionManager;
import com.rallatro.basicapp.models.Settings;

import java.util.ArrayList;

/**
 * Settings rows: title, subtitle and a switch that turns the daily local notification on or off.
 */
public class SettingsAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mInflater;
    private ArrayList<Settings> mSettings;

    public SettingsAdapter(Context mContext, ArrayList<Settings> settings) {
        this.mContext = mContext;
        this.mInflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mSettings = settings;
    }

    @Override
    public int getCount() {
        return mSettings.size();
    }

    @Override
    public Object getItem(int i) {
        return mSettings.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.row_settings, null);
            viewHolder = new ViewHolder();
            viewHolder.titleTextView = (TextView) convertView.findViewById(R.id.title_text);
            viewHolder.subtitleTextView = (TextView) convertView.findViewById(R.id.subtitle_text);
            viewHolder.settingSwitch = (Switch) convertView.findViewById(R.id.setting_switch);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final Settings settings = mSettings.get(position);
        viewHolder.titleTextView.setText(settings.title);
        viewHolder.subtitleTextView.setText(settings.subtitle);
        viewHolder.settingSwitch.setOnCheckedChangeListener(null);
        viewHolder.settingSwitch.setChecked(settings.isOn);
        viewHolder.settingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.isOn = isChecked;
                new SessionManager(mContext).setLocalNotificationDisabled(!isChecked);
                AlarmReceiver.scheduleDailyNotification(mContext);
            }
        });
        return convertView;
    }

    public static class ViewHolder {
        public TextView titleTextView;
        public TextView subtitleTextView;
        public Switch settingSwitch;
    }
}
