/*
 * Draws the large home-screen widget. It uses the same preference keys, hero, bar and counter
 * logic and tap action as the 3x2 widget, bound to the taq_widget_large layout and with larger
 * default font sizes. onUpdate from the framework and refreshAll from app code both pass each id
 * through updateWidget. updateWidget rereads the taq_auth preferences on every call and sends a
 * complete RemoteViews, so new values show only after they are written and a refresh runs.
 */
package app.hde.taskasquest;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.TypedValue;
import android.widget.RemoteViews;

import java.io.File;

public class TaqWidgetLargeProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // The framework names the ids to redraw, and each one gets its own full rebuild.
        for (int id : appWidgetIds) {
            updateWidget(context, appWidgetManager, id);
        }
    }

    /**
     * Static, so app code can redraw every placed large widget after changing preferences; with no
     * such widget placed the loop does not run.
     */
    public static void refreshAll(Context context) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        int[] ids = mgr.getAppWidgetIds(new ComponentName(context, TaqWidgetLargeProvider.class));
        for (int id : ids) {
            updateWidget(context, mgr, id);
        }
    }

    /**
     * Reads every value fresh, fills the taq_widget_large layout and pushes it as a full update.
     * Views not touched here therefore show their layout defaults.
     */
    private static void updateWidget(Context context, AppWidgetManager mgr, int id) {
        SharedPreferences prefs = context.getSharedPreferences("taq_auth", Context.MODE_PRIVATE);

        int today    = prefs.getInt("status_today_open", 0);
        int dateless = prefs.getInt("status_dateless", 0);
        int overdue  = prefs.getInt("status_overdue", 0);
        int party    = prefs.getInt("status_party_open", 0);

        String heroName  = prefs.getString("hero_name", "Held");
        int heroLevel    = prefs.getInt("hero_level", 1);
        String heroClass = prefs.getString("hero_class", "Abenteurer");
        int heroHp       = prefs.getInt("hero_hp", 100);
        int heroHpMax    = prefs.getInt("hero_hp_max", 100);
        int heroXp       = prefs.getInt("hero_xp", 0);
        int heroXpMax    = prefs.getInt("hero_xp_max", 100);
        int heroMp       = prefs.getInt("hero_mp", 10000);
        int heroMpMax    = prefs.getInt("hero_mp_max", 10000);

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.taq_widget_large);

        views.setTextViewText(R.id.widget_hero_name, heroName.toUpperCase());
        // Level and class become one line: level 3 with class "magier" reads "Stufe 3 · Magier".
        views.setTextViewText(R.id.widget_hero_level, "Stufe " + heroLevel + " · " + capitalize(heroClass));

        File avatar = new File(context.getFilesDir(), "hero_avatar.png");
        // When no avatar file exists, or it cannot be decoded or throws, the image view keeps what
        // the layout defines.
        if (avatar.exists()) {
            try {
                Bitmap bmp = BitmapFactory.decodeFile(avatar.getAbsolutePath());
                if (bmp != null) {
                    views.setImageViewBitmap(R.id.widget_hero_image, bmp);
                }
            } catch (Exception ignored) {}
        }

        int hpPct = heroHpMax > 0 ? Math.round(heroHp * 100f / heroHpMax) : 0;
        // Each bar is scaled to 0–100 in float and rounded, so XP 45 of 60 gives 75. A max that is
        // zero or negative yields 0 instead of a division by zero.
        views.setProgressBar(R.id.widget_hp_bar, 100, hpPct, false);
        views.setTextViewText(R.id.widget_hp_text, heroHp + "/" + heroHpMax);

        int xpPct = heroXpMax > 0 ? Math.round(heroXp * 100f / heroXpMax) : 0;
        views.setProgressBar(R.id.widget_xp_bar, 100, xpPct, false);
        views.setTextViewText(R.id.widget_xp_text, heroXp + "/" + heroXpMax);

        int mpPct = heroMpMax > 0 ? Math.round(heroMp * 100f / heroMpMax) : 0;
        views.setProgressBar(R.id.widget_mp_bar, 100, mpPct, false);
        // MP text is shortened by formatShort, for example 2500/10000 becomes "2k/10k".
        views.setTextViewText(R.id.widget_mp_text, formatShort(heroMp) + "/" + formatShort(heroMpMax));

        views.setTextViewText(R.id.widget_today, String.valueOf(today));
        views.setTextViewText(R.id.widget_dateless, String.valueOf(dateless));
        views.setTextViewText(R.id.widget_overdue, String.valueOf(overdue));
        views.setTextViewText(R.id.widget_party, String.valueOf(party));

        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The request code is the widget id, so every widget holds a distinct PendingIntent.
        // UPDATE_CURRENT refreshes it in place, and IMMUTABLE is required on Android 12 and later.
        PendingIntent pi = PendingIntent.getActivity(
                context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.widget_root, pi);

        // The background is changed only when a color key exists.
        if (prefs.contains("widget_bg_color")) {
            views.setInt(R.id.widget_root, "setBackgroundColor",
                    prefs.getInt("widget_bg_color", 0));
        }

        // Apply customizable fonts (sp)
        float fsName = prefs.getFloat("widget_sp_name", 28);
        // The name, level and bar sizes read the same keys as the 3x2 widget, so one stored value
        // resizes both. The quest sizes use the _lg keys, with their own defaults of 32 and 16.
        float fsLevel = prefs.getFloat("widget_sp_level", 19);
        float fsBarLabel = prefs.getFloat("widget_sp_barlabel", 20);
        float fsBarValue = prefs.getFloat("widget_sp_barvalue", 18);
        float fsQuestNum = prefs.getFloat("widget_sp_questnum_lg", 32);
        float fsQuestLabel = prefs.getFloat("widget_sp_questlabel_lg", 16);
        views.setTextViewTextSize(R.id.widget_hero_name, TypedValue.COMPLEX_UNIT_SP, fsName);
        views.setTextViewTextSize(R.id.widget_hero_level, TypedValue.COMPLEX_UNIT_SP, fsLevel);
        views.setTextViewTextSize(R.id.widget_hp_label, TypedValue.COMPLEX_UNIT_SP, fsBarLabel);
        views.setTextViewTextSize(R.id.widget_xp_label, TypedValue.COMPLEX_UNIT_SP, fsBarLabel);
        views.setTextViewTextSize(R.id.widget_mp_label, TypedValue.COMPLEX_UNIT_SP, fsBarLabel);
        views.setTextViewTextSize(R.id.widget_hp_text, TypedValue.COMPLEX_UNIT_SP, fsBarValue);
        views.setTextViewTextSize(R.id.widget_xp_text, TypedValue.COMPLEX_UNIT_SP, fsBarValue);
        views.setTextViewTextSize(R.id.widget_mp_text, TypedValue.COMPLEX_UNIT_SP, fsBarValue);
        views.setTextViewTextSize(R.id.widget_today, TypedValue.COMPLEX_UNIT_SP, fsQuestNum);
        views.setTextViewTextSize(R.id.widget_dateless, TypedValue.COMPLEX_UNIT_SP, fsQuestNum);
        views.setTextViewTextSize(R.id.widget_overdue, TypedValue.COMPLEX_UNIT_SP, fsQuestNum);
        views.setTextViewTextSize(R.id.widget_party, TypedValue.COMPLEX_UNIT_SP, fsQuestNum);
        views.setTextViewTextSize(R.id.widget_today_label, TypedValue.COMPLEX_UNIT_SP, fsQuestLabel);
        views.setTextViewTextSize(R.id.widget_dateless_label, TypedValue.COMPLEX_UNIT_SP, fsQuestLabel);
        views.setTextViewTextSize(R.id.widget_overdue_label, TypedValue.COMPLEX_UNIT_SP, fsQuestLabel);
        views.setTextViewTextSize(R.id.widget_party_label, TypedValue.COMPLEX_UNIT_SP, fsQuestLabel);

        // Sends the finished view set; it replaces what the widget showed before.
        mgr.updateAppWidget(id, views);
    }

    /**
     * Thousands are cut, not rounded: 10999 shows "10k", and anything below 1000 prints as is.
     */
    private static String formatShort(int value) {
        if (value >= 1000) return (value / 1000) + "k";
        return String.valueOf(value);
    }

    /**
     * Raises only the first character; null or empty strings are returned as they came.
     */
    private static String capitalize(String s) {
        if (s == null || s.isEmpty()) return s;
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }
}
