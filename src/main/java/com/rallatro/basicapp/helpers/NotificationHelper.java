/*
 * Turns incoming push payloads into app behaviour, choosing what to do from the "typ" field of the
 * bundle. A "message" payload is saved to SessionManager as the latest response. A "sug" payload
 * is merged into a JSON array string held by SessionManager, skipping duplicates. Other types
 * forward an item id or user info, and "logout" ends the session. Every path that notifies goes
 * through sendNotification, which reads ctx; onReceive sets ctx first, so sendNotification only
 * works after onReceive has run. sendNotification builds a tap intent to MainActivity, sends an
 * in-app broadcast, and posts one system notification.
 */
package com.rallatro.basicapp.helpers;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rallatro.basicapp.MainActivity;
import com.rallatro.basicapp.R;
import com.rallatro.basicapp.SessionManager;
import com.microsoft.windowsazure.notifications.NotificationsHandler;

public class NotificationHelper extends NotificationsHandler {

    /**
     * Action of the broadcast sent on every sendNotification call, carrying the type, title and
     * message as extras.
     */
    public static final String ACTION_NOTIFICATION = "notification";
    /**
     * Assigned at the start of each onReceive and read by sendNotification for the system service,
     * resources and broadcasts.
     */
    Context ctx;
    /**
     * Each post uses this one fixed id, so a new notification replaces the one already shown
     * instead of stacking.
     */
    public static final int NOTIFICATION_ID = 1;

    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;

    /**
     * Keys shared by the payload bundle, the stored suggestion JSON and the tap intent extras;
     * Suggestion reads the stored JSON with the same key values.
     */
    private static final String kSugUsername = "su";
    private static final String kTopic = "tp";
    private static final String kSugName = "sn";
    private static final String kUsername = "un";
    private static final String kName = "nm";

    /**
     * Bundle key for the tale id in "like" and "new" payloads; "comment" payloads use "tid"
     * instead.
     */
    private static final String kId = "_id";

    @Override
    public void onReceive(Context context, Bundle bundle) {
//using bundle getting data from the payload and use it for sending notification
        ctx = context;
        String nhTitle = bundle.getString("title");
        String nhMessage = bundle.getString("message");
        String nhType = bundle.getString("typ");
        SessionManager session = new SessionManager(ctx);

        // Title, message and type are all needed for any notification; a bare "logout" without
        // title or message is still handled by the else branch below.
        if (nhTitle != null && nhMessage != null && nhType != null) {
            if (nhType.equals("message")) {
                session.setResponseTitle(nhTitle);
                session.setResponseContent(nhMessage);
                sendNotification(nhType, nhTitle, nhMessage);
            } else if (nhType.equals("sug")) {
                try {
                    JsonParser parser = new JsonParser();
                    // The cast throws if the stored string is not a JSON array; the catch below
                    // then resets the store.
                    JsonArray sugs = (JsonArray)parser.parse(session.getSuggestions());

                    JsonObject suspectedSug = new JsonObject();
                    boolean shouldAdd = true;
                    String sugUname = bundle.getString(kSugUsername);
                    String sugName = bundle.getString(kSugName);
                    String topicName = bundle.getString(kTopic);
                    // A suggestion is stored only when both username and topic are present; a
                    // missing name becomes "" so the entry always has all three keys.
                    if (sugUname != null) suspectedSug.addProperty(kSugUsername, sugUname); else shouldAdd = false;
                    if (topicName != null) suspectedSug.addProperty(kTopic, topicName); else shouldAdd = false;
                    if (sugName != null) suspectedSug.addProperty(kSugName, sugName); else {
                        sugName = "";
                        suspectedSug.addProperty(kSugName, "");
                    }

                    if (shouldAdd) {
                        boolean doesNotExist = true;

                        // An entry counts as a duplicate when topic and username both match, for
                        // example stored {tp:"a", su:"b"} against an incoming topic "a" and
                        // username "b"; the name is not compared.
                        for (JsonElement _sug: sugs) {
                            JsonObject sug = _sug.getAsJsonObject();

                            // Missing or JSON-null fields read as "", so equals is never called on
                            // null.
                            String topic = sug.has(kTopic) && !sug.get(kTopic).isJsonNull()? sug.get(kTopic).getAsString() : "";
                            String userName = sug.has(kSugUsername) && !sug.get(kSugUsername).isJsonNull()? sug.get(kSugUsername).getAsString() : "";

                            if (topic.equals(topicName) && userName.equals(sugUname)) {
                                doesNotExist = false;
                                break;
                            }
                        }

                        // A duplicate is neither stored nor notified, so the same suggestion
                        // alerts only once.
                        if (doesNotExist) {
                            sugs.add(suspectedSug);
                            session.setSuggestions(sugs.toString());
                            // Send Notification
                            sendNotification(nhType, nhTitle, nhMessage, topicName, sugUname, sugName);
                        }

                    }
                } catch (Exception e) {
                    // Any parse, cast or field-read failure discards the whole stored list by
                    // writing an empty JSON array.
                    e.printStackTrace();
                    session.setSuggestions("[]");
                }
            } else if (nhType.equals("like") || nhType.equals("new")) {
                String taleId = bundle.getString(kId);
                // Send Notification
                sendNotification(nhType, nhTitle, nhMessage, taleId);
            } else if (nhType.equals("comment")) {
                String taleId = bundle.getString("tid");
                // Send Notification
                sendNotification(nhType, nhTitle, nhMessage, taleId);
            } else if (nhType.equals("follow")) {
                String username = bundle.getString(kUsername);
                String name = bundle.getString(kName);
                sendNotification(nhType, nhTitle, nhMessage, username, name);
            } else if (nhType.equals("logout")) {
                // Logs out without posting a notification or sending a broadcast.
                session.logOutUser(context);
            } else {
                // Send Notification
                sendNotification(nhType, nhTitle, nhMessage);
            }
        } else if (nhType != null && nhType.equals("logout")) {
            session.logOutUser(context);
        }
    }

    /**
     * Layout of messageParts: [0] type, [1] title, [2] message; for "sug", [3] topic, [4]
     * username, [5] name; for like/new/comment, [3] tale id; for follow, [3] username, [4] name. A
     * call with fewer parts than its type reads throws ArrayIndexOutOfBoundsException.
     */
    private void sendNotification(String... messageParts) {
        mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent notificationIntent = new Intent(ctx, MainActivity.class);

        // Types not matched below leave the tap intent without extras.
        if (messageParts[0].equals("sug")) {
            notificationIntent.putExtra("type", messageParts[0]);
            notificationIntent.putExtra(kTopic, messageParts[3]);
            notificationIntent.putExtra(kSugUsername, messageParts[4]);
            notificationIntent.putExtra(kSugName, messageParts[5]);
        }
        else if (messageParts[0].equals("update")) {
            notificationIntent.putExtra("type", messageParts[0]);
        } else if (messageParts[0].equals("like")) {
            notificationIntent.putExtra("type", messageParts[0]);
            notificationIntent.putExtra("tid", messageParts[3]);
        } else if (messageParts[0].equals("new")) {
            notificationIntent.putExtra("type", messageParts[0]);
            notificationIntent.putExtra("tid", messageParts[3]);
        } else if (messageParts[0].equals("comment")) {
            notificationIntent.putExtra("type", messageParts[0]);
            notificationIntent.putExtra("tid", messageParts[3]);
        } else if (messageParts[0].equals("follow")) {
            notificationIntent.putExtra("type", messageParts[0]);
            notificationIntent.putExtra(kUsername, messageParts[3]);
            notificationIntent.putExtra(kName, messageParts[4]);
        }

        // Request code 0 with FLAG_CANCEL_CURRENT cancels the previous pending intent, so tapping
        // delivers only the latest extras.
        PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx)
                .setSmallIcon(R.drawable.ic_stat_name)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentTitle(messageParts[1])
                .setColor(ctx.getResources().getColor(R.color.tale_hunt_theme_color))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(messageParts[2]))
                .setContentText(messageParts[2]);
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        mBuilder.setSound(alarmSound);
        mBuilder.setAutoCancel(true);
        mBuilder.setContentIntent(contentIntent);
        // Sent for every type before notify, so in-app listeners are told even when no system
        // notification is posted.
        Intent i = new Intent(ACTION_NOTIFICATION);
        i.putExtra("type", messageParts[0]);
        i.putExtra("title", messageParts[1]);
        i.putExtra("message", messageParts[2]);
        ctx.sendBroadcast(i);
        // A "logout" type still sends the broadcast above but posts no system notification.
        if (!messageParts[0].equals("logout"))
            mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

}
