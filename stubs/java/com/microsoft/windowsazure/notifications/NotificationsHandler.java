package com.microsoft.windowsazure.notifications;

import android.content.Context;
import android.os.Bundle;

/**
 * Stand-in for the Azure notifications handler library, which no registry here serves: the base
 * class a push-message handler extends.
 */
public class NotificationsHandler {

    public void onReceive(Context context, Bundle bundle) {
    }
}
