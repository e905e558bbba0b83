/*
 * Draws the 3x2 home-screen widget from values other app code keeps in the taq_auth preferences:
 * hero name, level and class, an optional avatar file, HP/XP/MP bars, four quest counters, a
 * background color and per-element font sizes. The framework's onUpdate and the app's refreshAll
 * both send each widget id to updateWidget. updateWidget rereads every value on each call and
 * pushes one complete RemoteViews. Nothing is cached, so callers write the preference keys first
 * and then call refreshAll. Any key that is absent falls back to the default written inline.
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

public class TaqWidget3x2Provider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Each id is rebuilt on its own; an empty array does nothing.
        for (int id : appWidgetIds) {
            updateWidget(context, appWidgetManager, id);
        }
    }

    /**
     * Entry point for app code. It looks up every placed instance of this provider and redraws
     * each with the current preferences, and it does nothing when no widget of this size is on the
     * home screen.
     */
    public static void refreshAll(Context context) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        int[] ids = mgr.getAppWidgetIds(new ComponentName(context, TaqWidget3x2Provider.class));
        for (int id : ids) {
            updateWidget(context, mgr, id);
        }
    }

    /**
     * Builds the full view set for one widget and hands it to the manager. Anything not set here
     * keeps the layout's own default, for example the layout image when no avatar decodes.
     */
    private static void updateWidget(Context context, AppWidgetManager mgr, int id) {
        SharedPreferences prefs = context.getSharedPreferences("taq_auth", Context.MODE_PRIVATE);

        // Counters
        int today    = prefs.getInt("status_today_open", 0);
        int dateless = prefs.getInt("status_dateless", 0);
        int overdue  = prefs.getInt("status_overdue", 0);
        int party    = prefs.getInt("status_party_open", 0);

        // Hero stats
        String heroName = prefs.getString("hero_name", "Held");
        int heroLevel   = prefs.getInt("hero_level", 1);
        String heroClass = prefs.getString("hero_class", "Abenteurer");
        int heroHp      = prefs.getInt("hero_hp", 100);
        int heroHpMax   = prefs.getInt("hero_hp_max", 100);
        int heroXp      = prefs.getInt("hero_xp", 0);
        int heroXpMax   = prefs.getInt("hero_xp_max", 100);
        int heroMp      = prefs.getInt("hero_mp", 10000);
        int heroMpMax   = prefs.getInt("hero_mp_max", 10000);

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.taq_widget_3x2);

        // Hero name + level
        views.setTextViewText(R.id.widget_hero_name, heroName.toUpperCase());
        // Only the class's first letter is upper-cased, so class "krieger" at level 5 shows "Stufe
        // 5 · Krieger", while the name is upper-cased in full.
        views.setTextViewText(R.id.widget_hero_level, "Stufe " + heroLevel + " · " + capitalize(heroClass));

        // Hero avatar
        File avatar = new File(context.getFilesDir(), "hero_avatar.png");
        // The avatar is optional: a missing file, a file decodeFile cannot read (it returns null)
        // or any exception leaves the layout image in place.
        if (avatar.exists()) {
            try {
                Bitmap bmp = BitmapFactory.decodeFile(avatar.getAbsolutePath());
                if (bmp != null) {
                    views.setImageViewBitmap(R.id.widget_hero_image, bmp);
                }
            } catch (Exception ignored) {}
        }

        // HP bar
        int hpPct = heroHpMax > 0 ? Math.round(heroHp * 100f / heroHpMax) : 0;
        // The bar takes a value from 0 to 100, and hpPct rounds a float ratio, so 37/120 gives
        // 30.83 and shows 31. A max of 0 or below gives 0 instead of dividing by zero.
        views.setProgressBar(R.id.widget_hp_bar, 100, hpPct, false);
        views.setTextViewText(R.id.widget_hp_text, heroHp + "/" + heroHpMax);

        // XP bar
        int xpPct = heroXpMax > 0 ? Math.round(heroXp * 100f / heroXpMax) : 0;
        views.setProgressBar(R.id.widget_xp_bar, 100, xpPct, false);
        views.setTextViewText(R.id.widget_xp_text, heroXp + "/" + heroXpMax);

        // MP bar
        int mpPct = heroMpMax > 0 ? Math.round(heroMp * 100f / heroMpMax) : 0;
        views.setProgressBar(R.id.widget_mp_bar, 100, mpPct, false);
        // Only MP goes through formatShort, so the default 10000/10000 reads "10k/10k" while HP
        // and XP print raw numbers.
        views.setTextViewText(R.id.widget_mp_text, formatShort(heroMp) + "/" + formatShort(heroMpMax));

        // Quest counters
        views.setTextViewText(R.id.widget_today, String.valueOf(today));
        views.setTextViewText(R.id.widget_dateless, String.valueOf(dateless));
        views.setTextViewText(R.id.widget_overdue, String.valueOf(overdue));
        views.setTextViewText(R.id.widget_party, String.valueOf(party));

        // Launch app on tap
        Intent intent = new Intent(context, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward and clears activities
        // above it, rather than stacking a second copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Using the widget id as request code gives each widget its own PendingIntent.
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
        PendingIntent pi = PendingIntent.getActivity(
                context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.widget_root, pi);

        // Apply customizable background color
        if (prefs.contains("widget_bg_color")) {
            // Applied only when a color has been stored; otherwise the layout's own background
            // stays.
            views.setInt(R.id.widget_root, "setBackgroundColor",
                    prefs.getInt("widget_bg_color", 0));
        }

        // Apply configurable fonts (sp) — 3x2 layout has hero section
        float fsName = prefs.getFloat("widget_sp_name", 24);
        // The name, level, bar-label and bar-value keys are shared with the large widget, which
        // differs only in its defaults. The quest sizes carry a _3x2 suffix and apply to this
        // layout alone.
        float fsLevel = prefs.getFloat("widget_sp_level", 15);
        float fsBarLabel = prefs.getFloat("widget_sp_barlabel", 16);
        float fsBarValue = prefs.getFloat("widget_sp_barvalue", 14);
        float fsQuestNum = prefs.getFloat("widget_sp_questnum_3x2", 26);
        float fsQuestLabel = prefs.getFloat("widget_sp_questlabel_3x2", 13);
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

        // Replaces the widget's whole content with this view set.
        mgr.updateAppWidget(id, views);
    }

    /**
     * Values of 1000 and up become whole thousands, truncated: 1999 gives "1k" and 10000 gives
     * "10k", while 999 and negative values print unchanged.
     */
    private static String formatShort(int value) {
        if (value >= 1000) {
            return (value / 1000) + "k";
        }
        return String.valueOf(value);
    }

    /**
     * Upper-cases the first character and leaves the rest as it is; null or empty input comes back
     * unchanged.
     */
    private static String capitalize(String s) {
        if (s == null || s.isEmpty()) return s;
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }
}
