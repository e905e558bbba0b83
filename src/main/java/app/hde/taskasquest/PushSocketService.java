/*
 * Runs as a sticky foreground service that keeps one WebSocket to a push server open and turns
 * incoming "push" messages into Android notifications. onStartCommand stores the token from the
 * start intent, puts the service in the foreground and calls connect, which puts the token in the
 * URL query and swaps in a new socket bound to a fresh Listener. Listener callbacks act only while
 * they belong to the current listener: they record status, timestamps and errors in shared
 * preferences and, on close or failure, post a delayed reconnect with exponential backoff. The
 * wantConnected flag gates connect and scheduleReconnect, so after onDestroy no new attempt
 * starts.
 */
package app.hde.taskasquest;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONObject;

/**
 * Foreground-Service: haelt eine WebSocket-Verbindung zum TAQ-Server offen
 * und zeigt eingehende Push-Nachrichten als Android-Notification.
 */
public class PushSocketService extends Service {

    private static final String TAG = "PushSocket";
    private static final String WS_URL_BASE = "wss://taq-server.example:8880/taq-api/api/push/ws";

    /** SharedPrefs-Name fuer Status. */
    public static final String PREF_NAME = "push_socket";
    /**
     * Besides these, failures are stored with a suffix, such as "failed:no-token" or "failed:"
     * followed by the exception name and message.
     */
    public static final String PREF_STATUS = "status"; // connecting|connected|closed|failed
    public static final String PREF_LAST_ERROR = "last_error";
    /**
     * Both timestamps are epoch milliseconds from System.currentTimeMillis.
     */
    public static final String PREF_LAST_MESSAGE_AT = "last_message_at";
    public static final String PREF_CONNECTED_SINCE = "connected_since";
    /** Base URL of the push socket; WS_URL_BASE when unset. */
    public static final String PREF_WS_URL = "ws_url";

    private static final String CHANNEL_FG = "push_socket_fg";
    private static final String CHANNEL_MSG = "push_socket_msg";
    private static final int NOTIF_FG_ID = 4201;

    public static final String EXTRA_PB_TOKEN = "pb_token";
    public static final String EXTRA_USER_ID = "user_id";

    private OkHttpClient http;
    private WebSocket ws;
    /**
     * Identity of the current socket's listener; callbacks compare themselves against it to drop
     * events from replaced sockets. It is volatile because OkHttp calls the listener on its own
     * threads while connect assigns it on the main thread.
     */
    private volatile Listener listener;
    private String pbToken;
    private String userId;
    /**
     * Set true by each start command and false in onDestroy; connect and scheduleReconnect return
     * early while it is false.
     */
    private volatile boolean wantConnected = false;
    /**
     * Consecutive failed attempts, used as the backoff exponent and reset to zero in onOpen.
     */
    private int reconnectAttempt = 0;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Each message notification gets a new id (4301, 4302, …), so messages stack instead of
     * replacing each other, and none reuses the foreground id 4201.
     */
    private static final AtomicInteger MSG_ID_SEQ = new AtomicInteger(4300);

    @Override
    public void onCreate() {
        super.onCreate();
        createChannels();
        // Pings every 25 seconds keep the link alive and detect a dead one; a read timeout of zero
        // disables it, so an idle socket waiting for pushes is not dropped.
        http = new OkHttpClient.Builder()
                .pingInterval(25, TimeUnit.SECONDS)
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(0, TimeUnit.MILLISECONDS)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is null when the system recreates the sticky service; the fields then keep
        // what they hold, and with no token connect records "failed:no-token".
        if (intent != null) {
            String tok = intent.getStringExtra(EXTRA_PB_TOKEN);
            String uid = intent.getStringExtra(EXTRA_USER_ID);
            if (tok != null && !tok.isEmpty()) pbToken = tok;
            if (uid != null && !uid.isEmpty()) userId = uid;
        }
        // Shown on every start command, so a repeated start resets the text to connecting until
        // onOpen changes it.
        startForeground(NOTIF_FG_ID, buildForegroundNotification("Verbinde…"));
        wantConnected = true;
        // Runs on every start command and replaces the existing socket even when it is already
        // open.
        connect();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        wantConnected = false;
        // wantConnected is cleared first so the onClosed that follows this close finds
        // scheduleReconnect disabled; 1000 is the normal-closure code.
        try { if (ws != null) ws.close(1000, "service destroyed"); } catch (Throwable ignore) { /* intentionally empty */ }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    // ─── Connection ──────────────────────────────────────────────────────

    private void connect() {
        if (!wantConnected) return;
        // Without a token no reconnect is scheduled; only a later start command carrying a token
        // retries.
        if (pbToken == null || pbToken.isEmpty()) {
            setStatus("failed:no-token", null);
            return;
        }
        // A URL stored under PREF_WS_URL overrides the built-in base.
        String base = getSharedPreferences(PREF_NAME, MODE_PRIVATE).getString(PREF_WS_URL, WS_URL_BASE);
        // Token selbst mit URLEncoder encoden, dann ist der Wert sicher im Query.
        String safeTok = urlEncode(pbToken);
        // For example a token "a b&c" is encoded as "a+b%26c", so it cannot break the query.
        String url = base + "?token=" + safeTok;
        // Only the base is logged, so the token stays out of the log.
        Log.i(TAG, "connecting: " + base + "…");
        setStatus("connecting", null);
        Request req = new Request.Builder().url(url).build();
        // A restart or a queued reconnect replaces the socket: the old one is closed, and its
        // listener, no longer the current one, ignores everything that follows.
        WebSocket old = ws;
        // The new listener is assigned before the socket is created so the new socket's callbacks
        // pass the identity check from the start.
        listener = new Listener();
        ws = http.newWebSocket(req, listener);
        if (old != null) old.close(1000, "reconnect");
    }

    private void scheduleReconnect() {
        if (!wantConnected) return;
        // Exponent begrenzen, sonst laeuft die Verzoegerung ueber und wird negativ
        long delay = Math.min(60_000, (long)Math.pow(2, Math.min(++reconnectAttempt, 16)) * 1000);
        Log.i(TAG, "reconnect in " + delay + "ms (attempt " + reconnectAttempt + ")");
        // Posting to the main looper keeps connect on the same thread as onStartCommand.
        main.postDelayed(this::connect, delay);
    }

    /**
     * A null error leaves the previous last_error in place; apply writes asynchronously.
     */
    private void setStatus(String status, String error) {
        SharedPreferences.Editor ed = getSharedPreferences(PREF_NAME, MODE_PRIVATE).edit();
        ed.putString(PREF_STATUS, status);
        if (error != null) ed.putString(PREF_LAST_ERROR, error);
        ed.apply();
    }

    private class Listener extends WebSocketListener {
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            if (this != listener) return;
            // A successful open restarts the backoff, so the next drop waits 2 seconds again.
            reconnectAttempt = 0;
            getSharedPreferences(PREF_NAME, MODE_PRIVATE)
                    .edit()
                    .putString(PREF_STATUS, "connected")
                    .putLong(PREF_CONNECTED_SINCE, System.currentTimeMillis())
                    .putString(PREF_LAST_ERROR, "")
                    .apply();
            // Callbacks run on OkHttp threads, so the notification update is posted to the main
            // thread.
            main.post(() -> updateForegroundNotification("Verbunden"));
            Log.i(TAG, "open");
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            if (this != listener) return;
            getSharedPreferences(PREF_NAME, MODE_PRIVATE)
                    .edit()
                    .putLong(PREF_LAST_MESSAGE_AT, System.currentTimeMillis())
                    .apply();
            // Only the first 200 characters are logged.
            Log.i(TAG, "msg " + text.substring(0, Math.min(200, text.length())));
            try {
                JSONObject obj = new JSONObject(text);
                // Messages without a type or with another type show nothing; text that is not JSON
                // ends in the catch and is only logged.
                String type = obj.optString("type", "");
                if ("hello".equals(type)) return; // Server-Bestaetigung, kein Notif noetig
                if ("push".equals(type)) {
                    // A missing title falls back to "TaskAsQuest" and a missing body to an empty
                    // string.
                    String title = obj.optString("title", "TaskAsQuest");
                    String body = obj.optString("body", "");
                    showMessageNotification(title, body);
                }
            } catch (Throwable e) {
                Log.w(TAG, "msg parse failed: " + e.getMessage());
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            // There is no listener check here, so replaced sockets also answer the server's close.
            Log.i(TAG, "closing " + code + " " + reason);
            // Answering the server's close completes the handshake, after which onClosed fires and
            // schedules a reconnect for the current socket.
            webSocket.close(1000, null);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            Log.i(TAG, "closed " + code + " " + reason);
            // The "reconnect" close issued by connect on the old socket stops here, so it
            // schedules nothing.
            if (this != listener) return;
            setStatus("closed", "code=" + code + " reason=" + reason);
            scheduleReconnect();
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            // A throwable without a message yields just the class name followed by ": ".
            String err = t.getClass().getSimpleName() + ": " + (t.getMessage() != null ? t.getMessage() : "");
            Log.w(TAG, "failure " + err);
            if (this != listener) return;
            setStatus("failed:" + err, err);
            main.post(() -> updateForegroundNotification("Offline — Reconnect…"));
            scheduleReconnect();
        }
    }

    // ─── Notifications ──────────────────────────────────────────────────

    private void createChannels() {
        // Notification channels exist only from API 26; on older versions the channel id given to
        // NotificationCompat is ignored.
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Minimum importance keeps the permanent connection notification quiet; calling this again
        // on a later onCreate reuses the existing channels.
        NotificationChannel fg = new NotificationChannel(
                CHANNEL_FG,
                "Push-Verbindung",
                NotificationManager.IMPORTANCE_MIN
        );
        fg.setDescription("Hält die Verbindung zum TAQ-Server offen.");
        fg.setShowBadge(false);
        nm.createNotificationChannel(fg);

        // Default importance lets quest messages alert the user, unlike the silent connection
        // channel.
        NotificationChannel msg = new NotificationChannel(
                CHANNEL_MSG,
                "Quest-Benachrichtigungen",
                NotificationManager.IMPORTANCE_DEFAULT
        );
        msg.setDescription("Erinnerungen an fällige Quests und Mitteilungen von Gefährten.");
        nm.createNotificationChannel(msg);
    }

    private Notification buildForegroundNotification(String statusText) {
        Intent openApp = new Intent(this, MainActivity.class);
        // SINGLE_TOP with CLEAR_TOP brings an existing MainActivity to the front instead of
        // stacking a new one.
        openApp.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int piFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // Both notification builders use request code 0 with the same intent, so they share one
        // PendingIntent, which FLAG_UPDATE_CURRENT refreshes.
        PendingIntent openPi = PendingIntent.getActivity(this, 0, openApp, piFlags);

        return new NotificationCompat.Builder(this, CHANNEL_FG)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("Task as Quest")
                .setContentText(statusText)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setOngoing(true)
                .setShowWhen(false)
                .setContentIntent(openPi)
                .build();
    }

    private void updateForegroundNotification(String statusText) {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        try {
            // Re-posting under the foreground id replaces the text of the existing notification
            // rather than adding one.
            nm.notify(NOTIF_FG_ID, buildForegroundNotification(statusText));
        } catch (Throwable ignore) { /* intentionally empty */ }
    }

    private void showMessageNotification(String title, String body) {
        Intent openApp = new Intent(this, MainActivity.class);
        openApp.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int piFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent openPi = PendingIntent.getActivity(this, 0, openApp, piFlags);

        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CHANNEL_MSG)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .setContentIntent(openPi);

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        try {
            // Failures from notify are swallowed so a rejected notification cannot break message
            // handling on the socket thread.
            nm.notify(MSG_ID_SEQ.incrementAndGet(), b.build());
        } catch (Throwable ignore) { /* intentionally empty */ }
    }

    private static String urlEncode(String s) {
        // If encoding throws, the token is used unencoded.
        try { return URLEncoder.encode(s, "UTF-8"); }
        catch (Throwable t) { return s; }
    }
}
