/*
 * Reads the same taq_auth preferences the widgets use and copies login state, hero stats, the four
 * quest counters, a task-list string and an avatar string into one Data Layer item at /taq/status.
 * WearRequestListenerService calls pushSnapshot when the watch asks, and app code can also call it
 * directly. The put runs asynchronously, and both its failures and any exception while building
 * are only logged.
 */
package app.hde.taskasquest;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

/**
 * Pushes a small status snapshot from the phone app to the paired watch.
 */
public final class WearSyncBridge {
    private static final String TAG = "WearSyncBridge";
    /**
     * Data path of the snapshot item; the receiving side must listen on this exact path.
     */
    private static final String PATH_STATUS = "/taq/status";

    /**
     * Holds only static members, so no instances are made.
     */
    private WearSyncBridge() {}

    public static void pushSnapshot(Context ctx) {
        try {
            SharedPreferences prefs = ctx.getSharedPreferences("taq_auth", Context.MODE_PRIVATE);

            PutDataMapRequest req = PutDataMapRequest.create(PATH_STATUS);
            // logged_in is true only when a user_id is stored and non-empty.
            boolean loggedIn = !prefs.getString("user_id", "").isEmpty();

            req.getDataMap().putBoolean("logged_in", loggedIn);
            req.getDataMap().putString("hero_name", prefs.getString("hero_name", "Held"));
            req.getDataMap().putString("hero_class", prefs.getString("hero_class", "Abenteurer"));
            req.getDataMap().putInt("hero_level", prefs.getInt("hero_level", 1));
            req.getDataMap().putInt("hero_hp", prefs.getInt("hero_hp", 0));
            // Each maximum is floored at 1, so a stored 0 or a negative value is sent as 1;
            // current values default to 0 when absent.
            req.getDataMap().putInt("hero_hp_max", Math.max(1, prefs.getInt("hero_hp_max", 100)));
            req.getDataMap().putInt("hero_xp", prefs.getInt("hero_xp", 0));
            req.getDataMap().putInt("hero_xp_max", Math.max(1, prefs.getInt("hero_xp_max", 100)));
            req.getDataMap().putInt("hero_mp", prefs.getInt("hero_mp", 0));
            req.getDataMap().putInt("hero_mp_max", Math.max(1, prefs.getInt("hero_mp_max", 10000)));

            req.getDataMap().putInt("today_open", prefs.getInt("status_today_open", 0));
            req.getDataMap().putInt("dateless", prefs.getInt("status_dateless", 0));
            req.getDataMap().putInt("overdue", prefs.getInt("status_overdue", 0));
            req.getDataMap().putInt("party_open", prefs.getInt("status_party_open", 0));
            req.getDataMap().putLong("counts_updated_at", prefs.getLong("counts_updated_at", 0));
            req.getDataMap().putString("wear_tasks", prefs.getString("wear_tasks", "[]"));
            req.getDataMap().putString("hero_image_base64", prefs.getString("hero_image_base64", ""));
            // pushed_at changes on every call, so each push alters the item's content even when
            // nothing else changed.
            req.getDataMap().putLong("pushed_at", System.currentTimeMillis());

            // setUrgent asks the Data Layer to deliver now rather than batch the item.
            PutDataRequest putReq = req.asPutDataRequest().setUrgent();
            // putDataItem returns at once, and a later delivery failure surfaces only through this
            // listener's log entry.
            Wearable.getDataClient(ctx).putDataItem(putReq)
                    .addOnFailureListener(e -> Log.w(TAG, "wear snapshot failed", e));
        } catch (Throwable t) {
            // Any failure here is logged and swallowed, never passed to the caller.
            Log.w(TAG, "wear snapshot skipped", t);
        }
    }
}
