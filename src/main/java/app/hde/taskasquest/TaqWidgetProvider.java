/*
 * Draws the medium widget, which shows only the four quest counters (open today, without date,
 * overdue, party) with a title, a tap action that opens the app, an optional background color and
 * three font sizes. onUpdate and refreshAll both hand each widget id to updateWidget, which
 * rereads the taq_auth preferences on every call, so counters must be stored before a refresh.
 */
package app.hde.taskasquest;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.TypedValue;
import android.widget.RemoteViews;

public class TaqWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Rebuilds each widget id the framework asks for.
        for (int id : appWidgetIds) {
            updateWidget(context, appWidgetManager, id);
        }
    }

    /** Aktualisiert alle Widgets dieses Typs. */
    public static void refreshAll(Context context) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        // Only ids bound to this provider class are returned, so widgets of the other sizes are
        // left alone.
        int[] ids = mgr.getAppWidgetIds(new ComponentName(context, TaqWidgetProvider.class));
        for (int id : ids) {
            updateWidget(context, mgr, id);
        }
    }

    /**
     * Missing counters show 0. The view set is built whole and sent as a full update, so it
     * replaces the previous content.
     */
    private static void updateWidget(Context context, AppWidgetManager mgr, int id) {
        SharedPreferences prefs = context.getSharedPreferences("taq_auth", Context.MODE_PRIVATE);
        int today    = prefs.getInt("status_today_open", 0);
        int dateless = prefs.getInt("status_dateless", 0);
        int overdue  = prefs.getInt("status_overdue", 0);
        int party    = prefs.getInt("status_party_open", 0);

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.taq_widget);
        views.setTextViewText(R.id.widget_today, String.valueOf(today));
        views.setTextViewText(R.id.widget_dateless, String.valueOf(dateless));
        views.setTextViewText(R.id.widget_overdue, String.valueOf(overdue));
        views.setTextViewText(R.id.widget_party, String.valueOf(party));

        // Tippen → App öffnen
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The widget id as request code keeps each widget's PendingIntent distinct, and
        // FLAG_IMMUTABLE is needed on Android 12 and later.
        PendingIntent pi = PendingIntent.getActivity(
                context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.widget_root, pi);

        // Apply customizable background color
        if (prefs.contains("widget_bg_color")) {
            // Without a stored color the layout's own background is kept.
            views.setInt(R.id.widget_root, "setBackgroundColor",
                    prefs.getInt("widget_bg_color", 0));
        }

        // Apply configurable fonts (sp)
        float fsTitle = prefs.getFloat("widget_sp_title_md", 10);
        // These _md keys belong to this layout only; if they are absent the title, numbers and
        // labels use 10, 20 and 8 sp.
        float fsQuestNum = prefs.getFloat("widget_sp_questnum_md", 20);
        float fsQuestLabel = prefs.getFloat("widget_sp_questlabel_md", 8);
        views.setTextViewTextSize(R.id.widget_title, TypedValue.COMPLEX_UNIT_SP, fsTitle);
        views.setTextViewTextSize(R.id.widget_today, TypedValue.COMPLEX_UNIT_SP, fsQuestNum);
        views.setTextViewTextSize(R.id.widget_dateless, TypedValue.COMPLEX_UNIT_SP, fsQuestNum);
        views.setTextViewTextSize(R.id.widget_overdue, TypedValue.COMPLEX_UNIT_SP, fsQuestNum);
        views.setTextViewTextSize(R.id.widget_party, TypedValue.COMPLEX_UNIT_SP, fsQuestNum);
        views.setTextViewTextSize(R.id.widget_today_label, TypedValue.COMPLEX_UNIT_SP, fsQuestLabel);
        views.setTextViewTextSize(R.id.widget_dateless_label, TypedValue.COMPLEX_UNIT_SP, fsQuestLabel);
        views.setTextViewTextSize(R.id.widget_overdue_label, TypedValue.COMPLEX_UNIT_SP, fsQuestLabel);
        views.setTextViewTextSize(R.id.widget_party_label, TypedValue.COMPLEX_UNIT_SP, fsQuestLabel);

        // Pushes the complete view set for this widget id.
        mgr.updateAppWidget(id, views);
    }
}
