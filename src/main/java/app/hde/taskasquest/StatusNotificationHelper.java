/*
 * Keeps an ongoing quest-statistics notification whose counts are read from the "taq_auth"
 * SharedPreferences. refresh cancels it when the preference is off, or otherwise starts
 * StatusNotificationService, which posts buildNotification as its foreground notification, and
 * posts it directly when the service cannot be started. buildNotification picks its title from one
 * of three arrays by urgency and rotates it once per day. cancel asks the service to stop, removes
 * the notification and stops the service.
 */
package app.hde.taskasquest;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

/**
 * Verwaltet die dauerhafte Quest-Statistik-Notification.
 * refresh() updated den Content der aktuellen Notification (via Foreground-Service).
 * cancel() entfernt sie komplett.
 */
public class StatusNotificationHelper {

    public static final String CHANNEL_ID = "taq_status";
    public static final int NOTIFICATION_ID = 4041;
    public static final String ACTION_REFRESH = "app.hde.taskasquest.action.STATUS_REFRESH";
    public static final String ACTION_STOP = "app.hde.taskasquest.action.STATUS_STOP";

    public static void refresh(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("taq_auth", Context.MODE_PRIVATE);
        // Defaults to off, so the notification appears only after the preference has been set to
        // true.
        boolean enabled = prefs.getBoolean("status_notification_enabled", false);
        if (!enabled) {
            cancel(context);
            return;
        }

        // On API 33 and later without notification permission, refresh returns without posting and
        // also without cancelling a notification that is already shown.
        if (Build.VERSION.SDK_INT >= 33
                && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        ensureChannel(context);

        Intent intent = new Intent(context, StatusNotificationService.class);
        intent.setAction(ACTION_REFRESH);
        try {
            // startForegroundService can throw when a foreground start is not allowed from the
            // background; the catch then posts the same notification without a service.
            ContextCompat.startForegroundService(context, intent);
        } catch (Exception ignored) {
            // Direkt updaten, ohne Service
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.notify(NOTIFICATION_ID, buildNotification(context));
        }
    }

    public static Notification buildNotification(Context context) {
        // Needed here as well because the service calls this method directly, not through refresh.
        ensureChannel(context);

        SharedPreferences prefs = context.getSharedPreferences("taq_auth", Context.MODE_PRIVATE);
        // Missing counts default to 0; all zeros selects a calm title.
        int todayOpen = prefs.getInt("status_today_open", 0);
        int dateless = prefs.getInt("status_dateless", 0);
        int overdue = prefs.getInt("status_overdue", 0);
        int partyOpen = prefs.getInt("status_party_open", 0);

        Intent openIntent = new Intent(context, MainActivity.class);
        openIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code NOTIFICATION_ID keeps this PendingIntent apart from ones made with other
        // request codes for the same activity intent.
        PendingIntent openPi = PendingIntent.getActivity(
                context,
                NOTIFICATION_ID,
                openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // Example: 3 today, 1 dateless, 0 overdue and 2 party give "Heute 3  •  Zeitlos 1  •
        // Überfällig 0  •  Party 2".
        String subtitle = "Heute " + todayOpen + "  •  Zeitlos " + dateless
                + "  •  Überfällig " + overdue + "  •  Party " + partyOpen;

        String[] overdueTitles = {
                "Überfällige Quests rufen!",
                "Die Frist ist verstrichen, Held",
                "Der Rat tagt — erscheine sofort",
                "Verpasste Schlachten brennen",
                "Das Schicksal hat Geduld verloren",
                "Der Drache wartet nicht",
                "Rückstände fordern Tribut",
                "Die Uhr hat dich eingeholt",
                "Die Chronik verlangt Taten",
                "Säumig! Greif zum Schwert"
        };
        String[] todayTitles = {
                "Die Schicksale rufen",
                "Ein neuer Tag, ein neuer Ruhm",
                "Das Abenteuer erwartet dich",
                "Der Wind flüstert von Quests",
                "Die Chronik will geschrieben werden",
                "Erhebe dich, tapfere Seele",
                "Taverne voll, Aufgaben warten",
                "Der Pfad liegt offen",
                "Stahl geschärft, Mut bereit",
                "Die Gilde braucht dich heute"
        };
        String[] calmTitles = {
                "Alles im Griff, Held",
                "Ruhe vor dem Sturm",
                "Die Chronik ruht zufrieden",
                "Kein Drache weit und breit",
                "Taverne atmet durch",
                "Der Schmied legt den Hammer ab",
                "Pause verdient, Abenteurer",
                "Das Reich schläft friedlich",
                "Kurzer Atemzug der Helden",
                "Nichts drängt — genieße"
        };

        // Tages-Index stabil halten (ändert erst alle 24h)
        long dayMs = System.currentTimeMillis() / (24L * 60 * 60 * 1000);
        // Days since the epoch modulo 10, so day 19725 gives index 5 and the next day 6; each
        // title array needs at least 10 entries.
        int titleIdx = (int) (dayMs % 10);
        // Covers a clock before the epoch, since % keeps the sign of the dividend.
        if (titleIdx < 0) titleIdx += 10;

        String title;
        // Overdue wins over today's quests: overdue 2 with todayOpen 5 still picks an overdue
        // title.
        if (overdue > 0) {
            title = overdueTitles[titleIdx];
        } else if (todayOpen > 0) {
            title = todayTitles[titleIdx];
        } else {
            title = calmTitles[titleIdx];
        }

        // Ongoing plus only-alert-once lets repeated refreshes change the text without sound or
        // dismissal; FOREGROUND_SERVICE_IMMEDIATE asks for immediate display when the service uses
        // it.
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(0xFFC9A84C)
                .setContentTitle(title)
                .setContentText(subtitle)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(subtitle))
                .setOngoing(true)
                .setAutoCancel(false)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
                .setContentIntent(openPi)
                .build();
    }

    public static void cancel(Context context) {
        Intent intent = new Intent(context, StatusNotificationService.class);
        intent.setAction(ACTION_STOP);
        try {
            // The ACTION_STOP intent lets a running service drop its foreground state first; a
            // failed start is ignored because the notification is cancelled and the service
            // stopped below anyway.
            context.startService(intent);
        } catch (Exception ignored) {}

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.cancel(NOTIFICATION_ID);
        // Stops the service even when the stop intent could not be delivered.
        context.stopService(new Intent(context, StatusNotificationService.class));
    }

    private static void ensureChannel(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "TAQ Status",
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription("Dauerhafte Quest-Statistik");
            channel.setShowBadge(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            // Creating a channel that already exists keeps the user's settings for it, so this
            // runs on every refresh without resetting them.
            nm.createNotificationChannel(channel);
        }
    }
}
