package com.microsoft.windowsazure.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the Azure notifications library's receiver, which no registry here serves: it
 * hands the extras of each push broadcast it is given to a new instance of the handler class
 * registered through NotificationsManager.handleNotifications.
 */
public class NotificationsBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationsHandler handler;
        try {
            handler = NotificationsManager.sHandlerClass.newInstance();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        handler.onReceive(context, intent.getExtras());
    }
}
