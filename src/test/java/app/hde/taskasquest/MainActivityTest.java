/*
 * Robolectric tests of the launch path. Before each test, the update base URL in "taq_auth" is
 * pointed at a local MockWebServer. Each test then builds MainActivity and checks the unpacked
 * files under the app's files directory. The server answers from a queue in request order, so a
 * test enqueues the version JSON first and, when that version is newer, the zip bundle second. The
 * update check runs on its own thread, so tests wait for its "WebAssets" log line before looking
 * at files.
 */
package app.hde.taskasquest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final File files = app.getFilesDir();
    private final MockWebServer server = new MockWebServer();

    @Before
    public void startServer() throws IOException {
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        // commit() writes synchronously, so the URL is stored before the activity reads it in
        // onCreate.
        app.getSharedPreferences("taq_auth", Context.MODE_PRIVATE).edit()
                .putString(MainActivity.PREF_WEB_BASE_URL, "http://127.0.0.1:" + server.getPort()).commit();
    }

    @After
    public void stopServer() throws IOException {
        server.shutdown();
    }

    private void serveVersion(String version) {
        // The bundle URL is a path, which the client resolves against the same server that serves
        // the zip.
        server.enqueue(new MockResponse().setBody("{\"version\":\"" + version + "\",\"bundleUrl\":\"/web-bundle.zip\"}"));
    }

    /** A bundle zip with the given entries, each holding its own name (version.txt the version). */
    private static byte[] zip(String version, String... entries) throws IOException {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                // Every entry's content is its own name, so "assets/app.js" reads back as
                // "assets/app.js". The exception is version.txt, which holds the version.
                out.write((entry.equals("version.txt") ? version : entry).getBytes(StandardCharsets.UTF_8));
            }
        }
        return zip.toByteArray();
    }

    private void serveBundle(String version, String... entries) throws IOException {
        server.enqueue(new MockResponse().setBody(new Buffer().write(zip(version, entries))));
    }

    /** Waits until the update thread has logged its outcome. */
    private static void awaitUpdateLog(String part) throws InterruptedException {
        // The loop polls up to 100 times at 50 ms, about 5 seconds, before failing.
        for (int i = 0; i < 100; i++) {
            if (ShadowLog.getLogsForTag("WebAssets").stream().anyMatch(item -> item.msg.contains(part))) return;
            Thread.sleep(50);
        }
        throw new AssertionError("no log: " + part);
    }

    private String read(String path) throws IOException {
        // trim() drops a trailing newline so that version files compare cleanly.
        return new String(Files.readAllBytes(new File(files, path).toPath()), StandardCharsets.UTF_8).trim();
    }

    @Test
    public void launchShowsBootstrappedWebAndStartsPushWithStoredToken() throws Exception {
        // The enabled flag makes the status notification service the second started service, after
        // the push service.
        app.getSharedPreferences("taq_auth", Context.MODE_PRIVATE).edit()
                .putString("pb_token", "tok").putString("user_id", "u1")
                .putBoolean("status_notification_enabled", true).commit();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        serveVersion("1.0.0");

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(new File(files, "web/index.html").isFile());
        assertTrue(new File(files, "web/assets/app.css").isFile());
        assertTrue(new File(files, "web/_schema_v2.txt").isFile());
        // The bootstrapped bundle is expected to report 1.0.0. That is also the served version, so
        // no download follows.
        assertEquals("1.0.0", read("web/version.txt"));
        WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("file://" + new File(files, "web/index.html").getPath(), shadowOf(web).getLastLoadedUrl());

        Intent push = shadowOf(app).getNextStartedService();
        assertEquals(PushSocketService.class.getName(), push.getComponent().getClassName());
        assertEquals("tok", push.getStringExtra(PushSocketService.EXTRA_PB_TOKEN));
        assertEquals("u1", push.getStringExtra(PushSocketService.EXTRA_USER_ID));
        assertEquals(StatusNotificationService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        // One "WearableStub" log line means exactly one snapshot was put for the watch.
        assertEquals(1, ShadowLog.getLogsForTag("WearableStub").size());

        // The served version equals the active one: nothing is downloaded.
        assertEquals("/web-version.json", server.takeRequest(5, TimeUnit.SECONDS).getPath());
        // No second request arrives within 500 ms, which shows the bundle was never requested.
        assertNull(server.takeRequest(500, TimeUnit.MILLISECONDS));
        assertFalse(new File(files, "web-next").exists());
    }

    @Test
    public void newerBundleIsFetchedAndActivatedOnNextLaunch() throws Exception {
        serveVersion("2.0.0");
        // The "../escaped.txt" entry points above the target directory and must not be written
        // outside it.
        serveBundle("2.0.0", "index.html", "assets/app.js", "version.txt", "../escaped.txt");
        Robolectric.buildActivity(MainActivity.class).setup();
        awaitUpdateLog("pending bundle ready");
        assertEquals("2.0.0", read("web-next/version.txt"));
        assertFalse(new File(files, "escaped.txt").exists());

        // The second launch checks the version again and needs a queued answer. An equal version
        // means no second download.
        serveVersion("2.0.0");
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("2.0.0", read("web/version.txt"));
        assertEquals("assets/app.js", read("web/assets/app.js"));
        // The previously active bundle is kept as web-prev.
        assertEquals("1.0.0", read("web-prev/version.txt"));
        assertFalse(new File(files, "web-next").exists());
    }

    @Test
    public void invalidOrBrokenBundleIsDiscarded() throws Exception {
        serveVersion("3.0.0");
        // This bundle has no assets/ entry, and the test expects it to be rejected and deleted.
        serveBundle("3.0.0", "index.html", "version.txt");
        Robolectric.buildActivity(MainActivity.class).setup();
        awaitUpdateLog("pending bundle invalid");
        assertFalse(new File(files, "web-next").exists());
        assertEquals("1.0.0", read("web/version.txt"));

        // The download ends inside version.txt, after index.html and assets/ are unpacked.
        serveVersion("4.0.0");
        byte[] zip = zip("4.0.0", "index.html", "assets/app.js", "version.txt");
        // ISO-8859-1 maps each byte to one char, so the string index equals the byte offset. The
        // first match is the local header name; adding 11 for the name plus 2 cuts the stream just
        // past it.
        int cut = new String(zip, StandardCharsets.ISO_8859_1).indexOf("version.txt") + 13;
        server.enqueue(new MockResponse().setBody(new Buffer().write(zip, 0, cut)));
        Robolectric.buildActivity(MainActivity.class).setup();
        awaitUpdateLog("update check failed");
        assertFalse(new File(files, "web-next").exists());
    }
}
