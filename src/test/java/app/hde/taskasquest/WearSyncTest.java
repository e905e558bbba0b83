/*
 * Robolectric test of the watch status request. Values stored in "taq_auth" are read by
 * WearRequestListenerService when a message arrives on "/taq/request_status". The resulting data
 * item is checked through its "WearableStub" log line, which carries the path, urgency and data
 * map.
 */
package app.hde.taskasquest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class WearSyncTest {

    private static List<String> sentItems() {
        return ShadowLog.getLogsForTag("WearableStub").stream()
                .map(item -> item.msg).collect(Collectors.toList());
    }

    @Test
    public void statusRequestPutsSnapshotWithStoredValues() {
        RuntimeEnvironment.getApplication().getSharedPreferences("taq_auth", Context.MODE_PRIVATE).edit()
                .putString("user_id", "u1").putString("hero_name", "Alrik")
                .putInt("hero_hp", 7).putInt("hero_hp_max", 0).putInt("status_overdue", 3)
                .commit();
        WearRequestListenerService service = Robolectric.buildService(WearRequestListenerService.class).create().get();

        // MessageEvent has one method, so a lambda stands in for an event. Messages on any other
        // path send nothing.
        service.onMessageReceived(() -> "/taq/other");
        assertTrue(sentItems().isEmpty());

        service.onMessageReceived(() -> "/taq/request_status");
        List<String> sent = sentItems();
        assertEquals(1, sent.size());
        String item = sent.get(0);
        assertTrue(item, item.startsWith("putDataItem /taq/status urgent {"));
        // The stored hero_hp_max of 0 goes out as 1. Values that were never stored get defaults
        // such as hero_xp_max 100, hero_mp 0 and an empty task list.
        for (String value : new String[] {"logged_in=true", "hero_name=Alrik", "hero_hp=7", "hero_hp_max=1",
                "hero_xp_max=100", "hero_mp=0", "overdue=3", "today_open=0", "wear_tasks=[]"}) {
            assertTrue(item + " lacks " + value, item.contains(value));
        }
    }
}
