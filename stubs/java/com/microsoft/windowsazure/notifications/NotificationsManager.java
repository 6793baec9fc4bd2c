package com.microsoft.windowsazure.notifications;

import android.content.Context;

/**
 * Stand-in for the Azure notifications library's NotificationsManager, which no registry here
 * serves: it only keeps the registered handler class, for NotificationsBroadcastReceiver to use.
 * It registers with no push service.
 */
public class NotificationsManager {

    static Class<? extends NotificationsHandler> sHandlerClass;

    public static void handleNotifications(Context context, String senderId, Class<? extends NotificationsHandler> notificationsHandlerClass) {
        sHandlerClass = notificationsHandlerClass;
    }
}
