/*
 * Draws the smallest widget: just the open-today and overdue counts from the taq_auth preferences,
 * plus tap-to-open, optional background color and two font sizes. onUpdate and refreshAll both
 * pass each widget id to updateWidget, which rereads the preferences on every call and sends a
 * full RemoteViews.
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

public class TaqWidgetSmallProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int id : appWidgetIds) {
            updateWidget(context, appWidgetManager, id);
        }
    }

    public static void refreshAll(Context context) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        int[] ids = mgr.getAppWidgetIds(new ComponentName(context, TaqWidgetSmallProvider.class));
        for (int id : ids) {
            updateWidget(context, mgr, id);
        }
    }

    /**
     * Builds the whole view set for one widget and replaces its content with it.
     */
    private static void updateWidget(Context context, AppWidgetManager mgr, int id) {
        SharedPreferences prefs = context.getSharedPreferences("taq_auth", Context.MODE_PRIVATE);
        // Only two counters fit this layout, and each shows 0 when its key is absent.
        int today = prefs.getInt("status_today_open", 0);
        int overdue = prefs.getInt("status_overdue", 0);

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.taq_widget_small);
        views.setTextViewText(R.id.widget_today, String.valueOf(today));
        views.setTextViewText(R.id.widget_overdue, String.valueOf(overdue));

        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The widget id as request code gives each widget its own PendingIntent, and
        // FLAG_IMMUTABLE is required on Android 12 and later.
        PendingIntent pi = PendingIntent.getActivity(
                context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.widget_root, pi);

        // The stored color is applied only if one exists; otherwise the layout background stays.
        if (prefs.contains("widget_bg_color")) {
            views.setInt(R.id.widget_root, "setBackgroundColor",
                    prefs.getInt("widget_bg_color", 0));
        }

        // Apply configurable fonts (sp)
        float fsQuestNum = prefs.getFloat("widget_sp_questnum_sm", 24);
        // The _sm keys are read by this layout alone, with defaults of 24 sp for the numbers and 9
        // sp for the labels.
        float fsQuestLabel = prefs.getFloat("widget_sp_questlabel_sm", 9);
        views.setTextViewTextSize(R.id.widget_today, TypedValue.COMPLEX_UNIT_SP, fsQuestNum);
        views.setTextViewTextSize(R.id.widget_overdue, TypedValue.COMPLEX_UNIT_SP, fsQuestNum);
        views.setTextViewTextSize(R.id.widget_today_label, TypedValue.COMPLEX_UNIT_SP, fsQuestLabel);
        views.setTextViewTextSize(R.id.widget_overdue_label, TypedValue.COMPLEX_UNIT_SP, fsQuestLabel);

        // Sends the finished views as a full update for this id.
        mgr.updateAppWidget(id, views);
    }
}
