/*
 * Robolectric tests of the status notification, driven by counts and an enabled flag written to
 * "taq_auth". When enabled, the helper starts StatusNotificationService, which posts the
 * notification in the foreground. When disabled, it cancels the notification and sends the service
 * a stop action. The title comes from one of three ten-entry lists, chosen by urgency in this
 * order: overdue, then open today, otherwise calm. All three picks in one test land on the same
 * index.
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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StatusNotificationTest {

    /**
     * Any one of these ten overdue titles may appear, so the assertions check membership rather
     * than a fixed string.
     */
    private static final List<String> OVERDUE_TITLES = Arrays.asList("Überfällige Quests rufen!",
            "Die Frist ist verstrichen, Held", "Der Rat tagt — erscheine sofort", "Verpasste Schlachten brennen",
            "Das Schicksal hat Geduld verloren", "Der Drache wartet nicht", "Rückstände fordern Tribut",
            "Die Uhr hat dich eingeholt", "Die Chronik verlangt Taten", "Säumig! Greif zum Schwert");

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void grant() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    /**
     * commit() makes the values visible before the helper reads them synchronously.
     */
    private void counts(boolean enabled, int today, int dateless, int overdue, int party) {
        app.getSharedPreferences("taq_auth", Context.MODE_PRIVATE).edit()
                .putBoolean("status_notification_enabled", enabled)
                .putInt("status_today_open", today).putInt("status_dateless", dateless)
                .putInt("status_overdue", overdue).putInt("status_party_open", party)
                .commit();
    }

    private static String title(Notification n) {
        return n.extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void refreshRunsServiceInForegroundAndStopActionEndsIt() {
        counts(true, 2, 1, 3, 4);
        StatusNotificationHelper.refresh(app);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(StatusNotificationService.class.getName(), started.getComponent().getClassName());

        ServiceController<StatusNotificationService> controller =
                Robolectric.buildService(StatusNotificationService.class, started).create().startCommand(0, 1);
        ShadowService service = shadowOf(controller.get());
        Notification shown = service.getLastForegroundNotification();
        assertEquals(StatusNotificationHelper.NOTIFICATION_ID, service.getLastForegroundNotificationId());
        // With today 2, dateless 1, overdue 3 and party 4, the text joins the four labelled counts
        // with "  •  ".
        assertEquals("Heute 2  •  Zeitlos 1  •  Überfällig 3  •  Party 4",
                shown.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(title(shown), OVERDUE_TITLES.contains(title(shown)));

        // Sending ACTION_STOP to the running service ends foreground mode and stops the service
        // itself.
        controller.withIntent(new Intent(StatusNotificationHelper.ACTION_STOP)).startCommand(0, 2);
        assertTrue(service.isForegroundStopped());
        assertTrue(service.isStoppedBySelf());
    }

    @Test
    public void titleFollowsOverdueThenTodayThenCalmAndDisabledCancels() {
        // One overdue quest is enough for the overdue list.
        counts(true, 0, 0, 1, 0);
        String overdue = title(StatusNotificationHelper.buildNotification(app));
        // Open today with nothing overdue selects the second list.
        counts(true, 5, 0, 0, 0);
        String today = title(StatusNotificationHelper.buildNotification(app));
        // Dateless and party counts alone still count as calm.
        counts(true, 0, 9, 0, 9);
        String calm = title(StatusNotificationHelper.buildNotification(app));
        int index = OVERDUE_TITLES.indexOf(overdue);
        assertTrue(overdue, index >= 0);
        assertEquals(index, Arrays.asList("Die Schicksale rufen", "Ein neuer Tag, ein neuer Ruhm",
                "Das Abenteuer erwartet dich", "Der Wind flüstert von Quests", "Die Chronik will geschrieben werden",
                "Erhebe dich, tapfere Seele", "Taverne voll, Aufgaben warten", "Der Pfad liegt offen",
                "Stahl geschärft, Mut bereit", "Die Gilde braucht dich heute").indexOf(today));
        assertEquals(index, Arrays.asList("Alles im Griff, Held", "Ruhe vor dem Sturm", "Die Chronik ruht zufrieden",
                "Kein Drache weit und breit", "Taverne atmet durch", "Der Schmied legt den Hammer ab",
                "Pause verdient, Abenteurer", "Das Reich schläft friedlich", "Kurzer Atemzug der Helden",
                "Nichts drängt — genieße").indexOf(calm));

        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // The notification is posted directly so that the cancel done by the disabled refresh can
        // be observed.
        nm.notify(StatusNotificationHelper.NOTIFICATION_ID, StatusNotificationHelper.buildNotification(app));
        counts(false, 0, 0, 0, 0);
        StatusNotificationHelper.refresh(app);
        assertNull(shadowOf(nm).getNotification(StatusNotificationHelper.NOTIFICATION_ID));
        // A disabled refresh both sends ACTION_STOP to the service and stops it.
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(StatusNotificationHelper.ACTION_STOP, stop.getAction());
        assertEquals(StatusNotificationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
