/*
 * Robolectric tests of the push socket service against a local MockWebServer that upgrades
 * requests to WebSocket. The socket URL is stored in the service's preferences before each test.
 * Each test starts the service with a token intent and reads back the status and last error that
 * the service writes to those same preferences. Each enqueued upgrade answers one connect, so the
 * queue bounds the reconnects a test can see. Socket callbacks run on OkHttp threads while the
 * service's posted work runs on the main looper, so waits alternate sleeping with draining the
 * looper.
 */
package app.hde.taskasquest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.net.InetAddress;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class PushSocketServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences state = app.getSharedPreferences(PushSocketService.PREF_NAME, Context.MODE_PRIVATE);
    private final MockWebServer server = new MockWebServer();
    private ServiceController<PushSocketService> service;

    @Before
    public void startServer() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        // The stored socket URL sends the service to this test server.
        state.edit().putString(PushSocketService.PREF_WS_URL,
                "ws://127.0.0.1:" + server.getPort() + "/taq-api/api/push/ws").commit();
    }

    @After
    public void stop() throws Exception {
        // service stays null when a test never started one. Destroying it before the shutdown lets
        // it close its socket first.
        if (service != null) service.destroy();
        server.shutdown();
    }

    /** Push server side of one connection; answers the client's close so the server can shut down. */
    private static class PushServer extends WebSocketListener {
        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            // Answering with close code 1000 completes the close handshake, so neither side waits
            // on the other.
            webSocket.close(1000, null);
        }
    }

    private void start(String token) {
        Intent intent = new Intent(app, PushSocketService.class)
                .putExtra(PushSocketService.EXTRA_PB_TOKEN, token)
                .putExtra(PushSocketService.EXTRA_USER_ID, "u1");
        // The command is started with flags 0 and startId 1. Later restarts in these tests use a
        // higher startId on the same instance.
        service = Robolectric.buildService(PushSocketService.class, intent).create().startCommand(0, 1);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // The loop runs up to 100 rounds of 50 ms, about 5 seconds. Each round runs any
        // main-looper tasks the service posted in the meantime.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
        // A final drain runs work that was posted after the condition turned true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Notification n, String key) {
        // String.valueOf turns a missing extra into "null", so the assert fails cleanly instead of
        // throwing.
        return String.valueOf(n.extras.getCharSequence(key));
    }

    @Test
    public void connectsWithTokenAndShowsPushes() throws Exception {
        server.enqueue(new MockResponse().withWebSocketUpgrade(new PushServer() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                // The "hello" frame comes first. Only the "push" frame is expected to become a
                // notification.
                webSocket.send("{\"type\":\"hello\"}");
                webSocket.send("{\"type\":\"push\",\"title\":\"Quest fällig\",\"body\":\"Drachen füttern\"}");
            }
        }));
        start("tok-1");

        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/taq-api/api/push/ws", request.getRequestUrl().encodedPath());
        // The token travels as the "token" query parameter of the upgrade request.
        assertEquals("tok-1", request.getRequestUrl().queryParameter("token"));
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Two notifications are expected: the service's own notification 4201 showing "Verbunden",
        // plus one for the push.
        await(() -> shadowOf(nm).size() == 2 && "connected".equals(state.getString(PushSocketService.PREF_STATUS, "")));

        List<Notification> shown = shadowOf(nm).getAllNotifications();
        assertEquals("Verbunden", text(shadowOf(nm).getNotification(4201), Notification.EXTRA_TEXT));
        // The order of getAllNotifications is not relied on, so the push is whichever one is not
        // 4201.
        Notification push = shown.get(0) == shadowOf(nm).getNotification(4201) ? shown.get(1) : shown.get(0);
        assertEquals("Quest fällig", text(push, Notification.EXTRA_TITLE));
        assertEquals("Drachen füttern", text(push, Notification.EXTRA_BIG_TEXT));
    }

    @Test
    public void noTokenFailsAndServerCloseReconnectsAfterBackoff() throws Exception {
        // An empty token stores "failed:no-token" and makes no request at all.
        start("");
        assertEquals("failed:no-token", state.getString(PushSocketService.PREF_STATUS, ""));
        assertEquals(0, server.getRequestCount());
        // The service is destroyed so that the next start() builds a fresh one.
        service.destroy();

        server.enqueue(new MockResponse().withWebSocketUpgrade(new PushServer() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                webSocket.close(4000, "bye");
            }
        }));
        // This second upgrade serves the reconnect that follows the server's close.
        server.enqueue(new MockResponse().withWebSocketUpgrade(new PushServer()));
        start("tok-2");
        await(() -> "closed".equals(state.getString(PushSocketService.PREF_STATUS, "")));
        // The close code and reason are recorded as the last error.
        assertEquals("code=4000 reason=bye", state.getString(PushSocketService.PREF_LAST_ERROR, ""));
        // Taking the first request leaves only the reconnect for the takeRequest calls below.
        server.takeRequest(1, TimeUnit.SECONDS);

        // No reconnect comes after 1900 ms, but one does once the total reaches 2000 ms, so the
        // backoff here is about two seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(server.takeRequest(200, TimeUnit.MILLISECONDS));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("tok-2", server.takeRequest(5, TimeUnit.SECONDS).getRequestUrl().queryParameter("token"));
    }

    @Test
    public void restartWithFreshTokenReplacesTheOpenSocket() throws Exception {
        CountDownLatch oldClosed = new CountDownLatch(1);
        server.enqueue(new MockResponse().withWebSocketUpgrade(new PushServer() {
            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                oldClosed.countDown();
            }
        }));
        server.enqueue(new MockResponse().withWebSocketUpgrade(new PushServer()));
        start("tok-1");
        await(() -> "connected".equals(state.getString(PushSocketService.PREF_STATUS, "")));
        server.takeRequest(1, TimeUnit.SECONDS);

        // Clearing the status makes the wait below see the new socket's "connected", not the old
        // one's.
        state.edit().putString(PushSocketService.PREF_STATUS, "").commit();
        service.withIntent(new Intent(app, PushSocketService.class)
                .putExtra(PushSocketService.EXTRA_PB_TOKEN, "tok-3")).startCommand(0, 2);
        assertEquals("tok-3", server.takeRequest(5, TimeUnit.SECONDS).getRequestUrl().queryParameter("token"));
        await(() -> "connected".equals(state.getString(PushSocketService.PREF_STATUS, "")));
        assertTrue(oldClosed.await(5, TimeUnit.SECONDS));

        // The old socket's close neither changes the status nor schedules a reconnect.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(server.takeRequest(500, TimeUnit.MILLISECONDS));
        assertEquals("connected", state.getString(PushSocketService.PREF_STATUS, ""));
    }
}
