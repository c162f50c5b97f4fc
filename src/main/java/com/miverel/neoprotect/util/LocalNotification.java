/*
 * Base class that builds Notification objects on a channel derived from a name, with a fixed id
 * that cancel uses to remove them; posting a notification is left to the caller. Both builders
 * apply the same icon, high priority, ongoing flag and orange accent color. They turn an optional
 * intent into a launcher-style PendingIntent and make sure the channel exists on Android O and
 * later before building. One builder shows a title and text, the other a title with one inbox line
 * per message.
 */
package com.miverel.neoprotect.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.miverel.neoprotect.R;

import java.util.List;

public abstract class LocalNotification {

    private final String channelName;
    private final String channelId;
    private final int id;
    protected final Context context;

    public int getId() {
        return id;
    }

    public LocalNotification(Context context, String name, int id) {
        this.context = context;
        this.channelName = name;
        // The channel id is the name plus " channel", so the name "Alerts" gives the id "Alerts
        // channel".
        this.channelId = name + " channel";
        this.id = id;
    }

    /**
     * A null or empty title or content is not set on the builder, so that line stays absent; a
     * non-null intent is changed in place.
     */
    protected Notification buildNotification(String title, String content, int smallIcon, boolean isOngoing, Intent intent) {
        // Create notification builder
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId);

        // Set notification fields
        if (!TextUtils.isEmpty(title)) {
            notificationBuilder.setContentTitle(title);
        }
        if (!TextUtils.isEmpty(content)) {
            notificationBuilder.setContentText(content);
        }

        // PRIORITY_HIGH governs versions before O, while from O on the channel's IMPORTANCE_HIGH
        // applies; the user cannot swipe away an ongoing notification.
        notificationBuilder.setSmallIcon(smallIcon).setPriority(NotificationCompat.PRIORITY_HIGH)
                .setOngoing(isOngoing)
                .setColor(ContextCompat.getColor(context, R.color.orange));

        // Add an intent to open the main activity
        if (intent != null) {
            // Action, category and flags are written into the caller's Intent object, and setFlags
            // replaces any flags it already had.
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

            // Every PendingIntent built here uses request code 0, so intents that match apart from
            // extras share one PendingIntent and keep the extras it was first created with.
            PendingIntent pending = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            notificationBuilder.setContentIntent(pending);
        }

        // Build channel
        buildChannel();

        return notificationBuilder.build();
    }

    /**
     * Here the content becomes the title, and each string in messages becomes one InboxStyle line,
     * in list order.
     */
    protected Notification buildNotification(String content, List<String> messages, int smallIcon, boolean isOngoing, Intent intent) {
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId);

        // Set notification fields
        if (!TextUtils.isEmpty(content)) {
            notificationBuilder.setContentTitle(content);
        }

        notificationBuilder.setSmallIcon(smallIcon).setPriority(NotificationCompat.PRIORITY_HIGH)
                .setOngoing(isOngoing)
                .setColor(ContextCompat.getColor(context, R.color.orange));
        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
        for (String message : messages) {
            style.addLine(message);
        }
        notificationBuilder.setStyle(style);

        if (intent != null) {
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

            PendingIntent pending = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            notificationBuilder.setContentIntent(pending);
        }

        // Build channel
        buildChannel();

        return notificationBuilder.build();
    }

    private void buildChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not make a second one; only its name
            // and description can change that way.
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Removes the notification posted under this id; a null system manager is skipped.
     */
    public void cancel() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(id);
        }
    }
}
