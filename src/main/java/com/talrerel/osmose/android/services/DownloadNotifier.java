/*
 * Keeps one ongoing notification, id 1, on a low-importance download channel, used to hold a
 * service in the foreground during a download. showProgress builds it lazily through
 * startForegroundNotification on first use, then updates title, text and progress on the shared
 * builder. hideProgress leaves the foreground and drops the builder, so the next showProgress
 * starts afresh. Access to the builder is synchronized on the instance, and the downloading flag
 * records whether a progress notification is up.
 */
package com.talrerel.osmose.android.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.talrerel.osmose.android.activities.splashscreen.SplashScreenActivity;
import com.talrerel.osmose.android.sealy.R;

final class DownloadNotifier {

    NotificationCompat.Builder builder;
    boolean downloading;

    /**
     * On Android O and later the channel must exist before anything is posted to it; any
     * notifications this app still shows are then cancelled.
     */
    DownloadNotifier(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                "talrerel_download_channel",
                context.getString(R.string.download_status),
                NotificationManager.IMPORTANCE_LOW
            );
            getNotificationManager(context).createNotificationChannel(channel);
        }
        getNotificationManager(context).cancelAll();
    }

    static NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    final void startForegroundNotification(Service service, String message) {
        Intent notificationIntent = new Intent(service, SplashScreenActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(service, 0, notificationIntent, 0);

        // Made ongoing and not auto-cancelled so the user cannot swipe it away; it is stored for
        // later updates and posted through startForeground under the same id 1 that showProgress
        // reposts.
        synchronized (this) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(service, "talrerel_download_channel")
                .setSmallIcon(R.mipmap.ic_stat_launcher)
                .setAutoCancel(false);
            builder.setOngoing(true);

            builder
                .setProgress(SplashScreenActivity.getNotificationIcon(service), 0, false)
                .setContentTitle(message);
            builder.setContentIntent(pendingIntent);

            this.builder = builder;
            service.startForeground(1, this.builder.build());
        }
    }

    static void stopForegroundCompat(Service service, boolean removeNotification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            service.stopForeground(removeNotification ? Service.STOP_FOREGROUND_REMOVE : Service.STOP_FOREGROUND_DETACH);
        } else {
            service.stopForeground(removeNotification);
        }
    }

    /**
     * The first call creates the foreground notification, re-entering this same lock inside
     * startForegroundNotification; later calls reuse the stored builder and repost it with notify
     * under id 1, replacing the shown one.
     */
    public final void showProgress(Service service, String status, String cacheService, int max) {
        downloading = true;
        synchronized (this) {
            if (builder == null) {
                startForegroundNotification(service, status);
            }

            builder
                .setContentTitle(status)
                .setProgress(SplashScreenActivity.getNotificationIcon(service), max, false)
                .setContentText(cacheService)
                .setAutoCancel(false)
                .setOngoing(true);

            NotificationManager nm = getNotificationManager(service);
            nm.notify(1, builder.build());
        }
    }

    /**
     * Foreground is stopped when progress was shown or when forced; the notification is removed
     * only if a download was showing, otherwise it is detached and stays visible.
     */
    public final void hideProgress(Service service, boolean forceStopForeground) {
        if (downloading || forceStopForeground) {
            stopForegroundCompat(service, downloading);
        }

        downloading = false;

        synchronized (this) {
            builder = null;
        }
    }
}
