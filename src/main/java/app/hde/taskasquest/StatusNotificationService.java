/*
 * Hosts the status notification as a foreground notification: a stop action removes it and ends
 * the service, while any other start, including a sticky restart with a null intent, rebuilds and
 * posts it.
 */
package app.hde.taskasquest;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Foreground-Service fuer dauerhafte Status-Notification.
 * Startet die Notification und loest sich selbst ab.
 */
public class StatusNotificationService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (StatusNotificationHelper.ACTION_STOP.equals(action)) {
            // Passing true removes the notification together with the foreground state.
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }
        startForeground(StatusNotificationHelper.NOTIFICATION_ID,
                StatusNotificationHelper.buildNotification(this));
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
