/*
 * Turns an array of ResolveInfo entries, held as plain Objects, into list rows that show each
 * target's label and icon. getView inflates row_share only when it gets no recycled view, and
 * stores that row's two child views in a ViewHolder tag so later binds skip findViewById. getView
 * casts every element to ResolveInfo, so the array must hold nothing else.
 */
package com.rallatro.basicapp.adapters;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallatro.basicapp.R;

/**
 * Rows of the share chooser: each target app's label and icon, in the order given.
 */
public class ShareAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private PackageManager mPackageManager;
    /**
     * The array is kept as passed, not copied; getCount, getItem and getView all read it directly.
     */
    private Object[] mItems;

    public ShareAdapter(Context mContext, Object[] items) {
        this.mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mPackageManager = mContext.getPackageManager();
        this.mItems = items;
    }

    @Override
    public int getCount() {
        return mItems.length;
    }

    @Override
    public Object getItem(int i) {
        return mItems[i];
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so an id stays tied to an item only while the array
        // order is unchanged.
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        if (convertView == null) {
            // Passing a null parent means the layout parameters on row_share's root are not
            // applied.
            convertView = mInflater.inflate(R.layout.row_share, null);
            viewHolder = new ViewHolder();
            viewHolder.iconImageView = (ImageView) convertView.findViewById(R.id.share_icon);
            viewHolder.labelTextView = (TextView) convertView.findViewById(R.id.share_label);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The label and icon are loaded from the PackageManager on every bind and are not cached.
        ResolveInfo info = (ResolveInfo) mItems[position];
        viewHolder.labelTextView.setText(info.loadLabel(mPackageManager));
        viewHolder.iconImageView.setImageDrawable(info.loadIcon(mPackageManager));
        return convertView;
    }

    public static class ViewHolder {
        public ImageView iconImageView;
        public TextView labelTextView;
    }
}
