/*
 * Robolectric tests of the four home-screen widget providers. Values are written to "taq_auth", a
 * widget is created through ShadowAppWidgetManager, which runs the provider's update, and the
 * views it draws are checked. Counter widgets show the status counts with the stored background
 * colour and text size. Hero widgets show the name, the level line and the HP, XP and MP bars, and
 * refreshAll must redraw widgets that are already placed.
 */
package app.hde.taskasquest;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static int progress(View root, int id) {
        return ((ProgressBar) root.findViewById(id)).getProgress();
    }

    /**
     * Arguments come as key/value pairs. An Integer value goes through putInt, a Float through
     * putFloat, and anything else is cast to String.
     */
    private void store(Object... keysAndValues) {
        SharedPreferences.Editor ed = app.getSharedPreferences("taq_auth", Context.MODE_PRIVATE).edit();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            String key = (String) keysAndValues[i];
            Object value = keysAndValues[i + 1];
            if (value instanceof Integer) ed.putInt(key, (Integer) value);
            else if (value instanceof Float) ed.putFloat(key, (Float) value);
            else ed.putString(key, (String) value);
        }
        ed.commit();
    }

    @Test
    public void counterWidgetsDrawStoredCountsColourAndFontAndOpenTheApp() {
        store("status_today_open", 2, "status_dateless", 1, "status_overdue", 3, "status_party_open", 4,
                "widget_bg_color", 0xFF112233, "widget_sp_questnum_md", 30f);

        View small = widgets.getViewFor(widgets.createWidget(TaqWidgetSmallProvider.class, R.layout.taq_widget_small));
        assertEquals("2", text(small, R.id.widget_today));
        assertEquals("3", text(small, R.id.widget_overdue));

        View medium = widgets.getViewFor(widgets.createWidget(TaqWidgetProvider.class, R.layout.taq_widget));
        assertEquals("2", text(medium, R.id.widget_today));
        assertEquals("1", text(medium, R.id.widget_dateless));
        assertEquals("3", text(medium, R.id.widget_overdue));
        assertEquals("4", text(medium, R.id.widget_party));
        assertEquals(0xFF112233, ((ColorDrawable) medium.findViewById(R.id.widget_root).getBackground()).getColor());
        assertEquals(30f, ((TextView) medium.findViewById(R.id.widget_today)).getTextSize(), 0.01f);

        // Tapping the widget root opens MainActivity.
        medium.findViewById(R.id.widget_root).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void heroWidgetsDrawHeroBarsAndRedrawOnRefreshAll() {
        store("hero_name", "Alrik", "hero_level", 7, "hero_class", "magier", "hero_hp", 45, "hero_hp_max", 90,
                "hero_xp", 30, "hero_xp_max", 120, "hero_mp", 12345, "hero_mp_max", 20000);
        int id3x2 = widgets.createWidget(TaqWidget3x2Provider.class, R.layout.taq_widget_3x2);
        int idLarge = widgets.createWidget(TaqWidgetLargeProvider.class, R.layout.taq_widget_large);
        for (int id : new int[] {id3x2, idLarge}) {
            View hero = widgets.getViewFor(id);
            // The name is upper-cased, and the class is capitalised after "Stufe <level> ·".
            assertEquals("ALRIK", text(hero, R.id.widget_hero_name));
            assertEquals("Stufe 7 · Magier", text(hero, R.id.widget_hero_level));
            assertEquals("45/90", text(hero, R.id.widget_hp_text));
            // The bars are percentages: 45 of 90 is 50, and 30 of 120 is 25.
            assertEquals(50, progress(hero, R.id.widget_hp_bar));
            assertEquals("30/120", text(hero, R.id.widget_xp_text));
            assertEquals(25, progress(hero, R.id.widget_xp_bar));
            // The text shows whole thousands, so 12345 becomes 12k. The bar rounds 12345/20000 =
            // 61.7 percent up to 62.
            assertEquals("12k/20k", text(hero, R.id.widget_mp_text));
            assertEquals(62, progress(hero, R.id.widget_mp_bar));
        }

        // Only the name and the party count change, and the other stored hero values stay.
        store("hero_name", "Brin", "status_party_open", 5);
        TaqWidget3x2Provider.refreshAll(app);
        TaqWidgetLargeProvider.refreshAll(app);
        for (int id : new int[] {id3x2, idLarge}) {
            assertEquals("BRIN", text(widgets.getViewFor(id), R.id.widget_hero_name));
            assertEquals("5", text(widgets.getViewFor(id), R.id.widget_party));
        }
    }

    @Test
    public void missingValuesFallBackToDefaultsAndZeroMaxGivesEmptyBar() {
        // Only XP is stored, so every other value falls back to a default. An XP maximum of 0
        // yields an empty bar while the text still shows "50/0".
        store("hero_xp", 50, "hero_xp_max", 0);
        View hero = widgets.getViewFor(widgets.createWidget(TaqWidgetLargeProvider.class, R.layout.taq_widget_large));
        assertEquals("HELD", text(hero, R.id.widget_hero_name));
        assertEquals("Stufe 1 · Abenteurer", text(hero, R.id.widget_hero_level));
        assertEquals("100/100", text(hero, R.id.widget_hp_text));
        assertEquals(100, progress(hero, R.id.widget_hp_bar));
        assertEquals("50/0", text(hero, R.id.widget_xp_text));
        assertEquals(0, progress(hero, R.id.widget_xp_bar));
        assertEquals("10k/10k", text(hero, R.id.widget_mp_text));
        assertEquals("0", text(hero, R.id.widget_today));
    }
}
