/*
 * Keeps the app's web layer in three directories under the app's files dir: web holds the live
 * bundle, web-next holds a downloaded bundle waiting to go live, and web-prev holds the bundle it
 * replaced. ensureBootstrapped fills web from the APK's "web" assets whenever web lacks
 * index.html, an assets folder or the schema marker. checkForUpdateAsync reads web-version.json on
 * a new thread and, if that version differs from web/version.txt, downloads the zip and unpacks it
 * into web-next. A staged bundle only goes live when applyPendingIfAny later moves it into place
 * by renaming directories.
 */
package app.hde.taskasquest;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Over-the-Air Update für die Web-Schicht.
 *
 * Funktionsweise:
 * 1. Beim ersten Start wird das aktive Bundle aus den APK-Assets ins interne Storage kopiert.
 * 2. Im Hintergrund prüft checkForUpdateAsync() ob auf dem Server eine neuere Version liegt.
 * 3. Neue Version wird in web-next/ entpackt und beim nächsten Start aktiviert.
 *
 * Server-Endpoints:
 *   GET {baseUrl}/web-version.json   → { "version": "...", "bundleUrl": "/web-bundle.zip" }
 *   GET {baseUrl}/web-bundle.zip     → ZIP mit dem Bundle-Inhalt
 */
public class WebAssets {

    private static final String TAG = "WebAssets";
    /**
     * Written into web after bootstrap and after activation; ensureBootstrapped recopies the APK
     * assets over any web directory that lacks this file, even a complete one.
     */
    private static final String SCHEMA_MARKER = "_schema_v2.txt";

    // ── Pfade ─────────────────────────────────────────────────────────────

    public static File getActiveDir(Context ctx) {
        return new File(ctx.getFilesDir(), "web");
    }

    public static File getPendingDir(Context ctx) {
        return new File(ctx.getFilesDir(), "web-next");
    }

    public static File getPrevDir(Context ctx) {
        return new File(ctx.getFilesDir(), "web-prev");
    }

    /** Prüft ob ein Bundle-Verzeichnis gültig aussieht (index.html und assets/ vorhanden). */
    private static boolean bundleLooksValid(File dir) {
        // Only checks that these entries exist and never reads their contents, so a bundle with an
        // empty assets folder still passes.
        if (!dir.isDirectory()) return false;
        if (!new File(dir, "index.html").isFile()) return false;
        if (!new File(dir, "assets").isDirectory()) return false;
        return true;
    }

    // ── Aktive Version lesen ──────────────────────────────────────────────

    public static String getActiveVersion(Context ctx) {
        // Gives null when version.txt is missing or unreadable. A null never equals the server
        // version, so the update check then treats an update as available.
        File vf = new File(getActiveDir(ctx), "version.txt");
        if (!vf.exists()) return null;
        try (FileInputStream fis = new FileInputStream(vf)) {
            return readAllText(fis).trim();
        } catch (IOException e) {
            return null;
        }
    }

    // ── Pending-Bundle aktivieren ─────────────────────────────────────────

    /**
     * Wechselt pending-Bundle auf active (falls `web-next/` valide ist).
     *
     * Layout danach:
     *   web/      = neue Version
     *   web-prev/ = vorherige Version (Rollback-Anker)
     *
     * Bei Fehler: alter `web/` bleibt aktiv (faktisch Rollback).
     */
    public static void applyPendingIfAny(Context ctx) {
        File next = getPendingDir(ctx);
        if (!next.isDirectory()) return;

        if (!bundleLooksValid(next)) {
            Log.w(TAG, "pending bundle invalid (kein echter assets/-Ordner) — verwerfen");
            deleteRecursive(next);
            return;
        }

        File active = getActiveDir(ctx);
        File prev   = getPrevDir(ctx);
        try {
            // Only one earlier generation is kept; the old web-prev is removed first so that the
            // rename below has a free target.
            if (prev.exists()) deleteRecursive(prev);
            if (active.exists()) {
                // A failed backup throws before web-next is touched, so web stays live and
                // web-next remains staged for the next call.
                if (!active.renameTo(prev)) {
                    // Backup fehlgeschlagen → Rückfall
                    throw new IOException("rename active->prev failed");
                }
            }
            if (!next.renameTo(active)) {
                // Aktivieren fehlgeschlagen → versuche prev zurückzuholen
                if (prev.exists() && !active.exists()) prev.renameTo(active);
                throw new IOException("rename pending->active failed");
            }
            // Schema-Marker im neuen active
            try (FileOutputStream out = new FileOutputStream(new File(active, SCHEMA_MARKER))) {
                // Without this marker ensureBootstrapped would replace the new bundle with the APK
                // copy; if the write throws, the new bundle is live but unmarked and gets replaced
                // that way.
                out.write("v2".getBytes("UTF-8"));
            }
            Log.i(TAG, "web bundle updated to: " + getActiveVersion(ctx));
        } catch (IOException e) {
            // Failures are only logged, and the caller gets no signal.
            Log.e(TAG, "apply pending failed", e);
        }
    }

    // ── Bootstrap: web/ aus Assets anlegen falls nötig ────────────────────

    public static void ensureBootstrapped(Context ctx) throws IOException {
        File webDir = getActiveDir(ctx);
        File marker = new File(webDir, SCHEMA_MARKER);

        // A web directory holding index.html and assets but no marker falls through and is rebuilt
        // from the APK.
        if (bundleLooksValid(webDir) && marker.exists()) {
            return; // Bereits gültig
        }

        // Deleting first keeps files from an older bundle from surviving next to the copied ones.
        if (webDir.exists()) deleteRecursive(webDir);
        webDir.mkdirs();

        copyAssetsFolder(ctx.getAssets(), "web", webDir);

        // The marker is written last, so an exception during copying leaves no marker and the next
        // call starts over.
        try (FileOutputStream out = new FileOutputStream(marker)) {
            out.write("v2".getBytes("UTF-8"));
        }
        Log.i(TAG, "bootstrapped web bundle from APK assets, version=" + getActiveVersion(ctx));
    }

    private static void copyAssetsFolder(AssetManager am, String srcPath, File destDir)
            throws IOException {
        String[] entries = am.list(srcPath);
        if (entries == null) return;
        destDir.mkdirs();
        for (String entry : entries) {
            String subPath = srcPath + "/" + entry;
            String[] subEntries = am.list(subPath);
            File destFile = new File(destDir, entry);
            // A path that lists children is treated as a folder and copied recursively; anything
            // else is opened as a file.
            if (subEntries != null && subEntries.length > 0) {
                copyAssetsFolder(am, subPath, destFile);
            } else {
                try (InputStream in = am.open(subPath);
                     FileOutputStream out = new FileOutputStream(destFile)) {
                    copyStream(in, out);
                }
            }
        }
    }

    // ── OTA-Update prüfen und in web-next/ installieren ───────────────────

    public static void checkForUpdateAsync(Context ctx, String baseUrl) {
        checkForUpdateAsync(ctx, baseUrl, null, null);
    }

    /**
     * Lädt Bundle asynchron in den Hintergrund. onUpdateFound feuert (vom
     * Hintergrund-Thread) wenn tatsächlich ein neues Bundle gefunden wurde —
     * Caller muss ggf. selbst auf Main-Thread wechseln. onDone feuert immer
     * am Ende (egal ob Update gefunden oder nicht, oder Fehler).
     */
    public static void checkForUpdateAsync(Context ctx, String baseUrl,
                                           Runnable onUpdateFound, Runnable onDone) {
        // All network and file work runs on this thread, and both overloads return at once.
        new Thread(() -> {
            try {
                URL versionUrl = new URL(baseUrl + "/web-version.json");
                HttpURLConnection conn = (HttpURLConnection) versionUrl.openConnection();
                // The small version file gets 5 s to connect and 10 s per read, while the bundle
                // below gets 10 s and 120 s.
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(10000);
                String json;
                try (InputStream vIn = conn.getInputStream()) {
                    json = readAllText(vIn);
                } finally {
                    conn.disconnect();
                }

                org.json.JSONObject obj = new org.json.JSONObject(json);
                String serverVersion = obj.getString("version");
                // This path is appended to baseUrl by plain concatenation, so it needs its own
                // leading slash.
                String bundleUrlPath = obj.optString("bundleUrl", "/web-bundle.zip");

                String activeVersion = getActiveVersion(ctx);
                // Versions are compared only for equality, not order, so any differing server
                // version is downloaded; this return still passes through finally, so onDone runs.
                if (serverVersion.equals(activeVersion)) return; // Bereits aktuell

                Log.i(TAG, "update available: " + serverVersion + " (active=" + activeVersion + ")");
                if (onUpdateFound != null) {
                    // Exceptions from the callback are swallowed so they cannot stop the download.
                    try { onUpdateFound.run(); } catch (Throwable ignored) {}
                }

                File pending = getPendingDir(ctx);
                // Clearing the old staged bundle keeps files from an earlier download from mixing
                // into this one.
                if (pending.exists()) deleteRecursive(pending);
                pending.mkdirs();

                // Bundle herunterladen
                File tmpZip = new File(ctx.getFilesDir(), "web-bundle.tmp.zip");
                if (tmpZip.exists()) tmpZip.delete();

                URL bundleUrl = new URL(baseUrl + bundleUrlPath);
                HttpURLConnection bConn = (HttpURLConnection) bundleUrl.openConnection();
                bConn.setConnectTimeout(10000);
                bConn.setReadTimeout(120000);
                try (InputStream bIn = bConn.getInputStream();
                     FileOutputStream bOut = new FileOutputStream(tmpZip)) {
                    copyStream(bIn, bOut);
                } finally {
                    bConn.disconnect();
                }

                // Entpacken
                try (ZipInputStream zis = new ZipInputStream(new FileInputStream(tmpZip))) {
                    ZipEntry entry;
                    while ((entry = zis.getNextEntry()) != null) {
                        // Schutz gegen Zip-Slip
                        String name = entry.getName().replace('\\', '/');
                        // Names are compared after backslashes become slashes, so an entry such as
                        // "..\x" is skipped just like "../x".
                        if (name.contains("..")) continue;
                        File outFile = new File(pending, name);
                        if (entry.isDirectory()) {
                            outFile.mkdirs();
                        } else {
                            File parent = outFile.getParentFile();
                            if (parent != null) parent.mkdirs();
                            try (FileOutputStream fos = new FileOutputStream(outFile)) {
                                // ZipInputStream reports end of stream at the end of the current
                                // entry, so this copies exactly one entry.
                                copyStream(zis, fos);
                            }
                        }
                    }
                } catch (IOException e) {
                    // A half-unpacked bundle could still look valid and go live on the next launch.
                    deleteRecursive(pending);
                    // Rethrowing sends the error to the outer catch for logging; the temp zip
                    // stays until the next download deletes it.
                    throw e;
                }
                // The temp zip is removed only after a complete extraction.
                tmpZip.delete();

                // Integrität prüfen, bevor "pending ready" geloggt wird
                if (bundleLooksValid(pending) && new File(pending, "version.txt").exists()) {
                    Log.i(TAG, "pending bundle ready, applies on next launch");
                } else {
                    // version.txt is required as well, because getActiveVersion reads it once the
                    // bundle goes live.
                    Log.w(TAG, "pending bundle invalid — discarding");
                    deleteRecursive(pending);
                }

            } catch (Exception e) {
                // Catches network, zip and JSON errors alike; only the message is logged.
                Log.w(TAG, "update check failed: " + e.getMessage());
            } finally {
                if (onDone != null) {
                    // Runs on every path, including the early return when versions match, and its
                    // own exceptions are swallowed.
                    try { onDone.run(); } catch (Throwable ignored) {}
                }
            }
        }).start();
    }

    // ── Hilfsmethoden ─────────────────────────────────────────────────────

    private static String readAllText(InputStream in) throws IOException {
        // Reads until read returns 0 or -1, then decodes all bytes at once as UTF-8.
        java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
        byte[] data = new byte[8192];
        int n;
        while ((n = in.read(data)) > 0) buf.write(data, 0, n);
        return buf.toString("UTF-8");
    }

    private static void copyStream(InputStream in, OutputStream out) throws IOException {
        // Neither stream is closed here; the caller owns both.
        byte[] data = new byte[8192];
        int n;
        while ((n = in.read(data)) > 0) out.write(data, 0, n);
    }

    private static void deleteRecursive(File f) {
        // Children are deleted first because File.delete only removes empty directories; failed
        // deletes are ignored, and a null listing is skipped.
        if (f.isDirectory()) {
            File[] children = f.listFiles();
            if (children != null) for (File c : children) deleteRecursive(c);
        }
        f.delete();
    }
}
