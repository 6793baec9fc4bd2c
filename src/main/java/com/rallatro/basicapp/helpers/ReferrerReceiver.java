/*
 * Re-broadcasts the "referrer" string of an incoming intent as a new intent whose action and extra
 * key are both "referrer".
 */
package com.rallatro.basicapp.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class ReferrerReceiver extends BroadcastReceiver {

    public static final String ACTION_REFERRER = "referrer";

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        // The same constant serves as the extra key read here and as the action and key of the
        // outgoing intent.
        String referrer = extras.getString(ACTION_REFERRER);

        Intent i = new Intent(ACTION_REFERRER);
        i.putExtra(ACTION_REFERRER, referrer);
        context.sendBroadcast(i);
    }
}
