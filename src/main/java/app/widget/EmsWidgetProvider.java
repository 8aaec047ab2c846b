/*
 * Drives a home-screen widget that shows energy figures and a gauge. A standard update broadcast
 * reaches onUpdate, which gives each widget only a tap target that opens MainActivity. A broadcast
 * carrying a "para" extra is routed by onReceive to updateWidgetData for every widget of this
 * provider. updateWidgetData reads the first object of a JSON array from that extra, fills the
 * text views, picks a status message and background, and draws a GaugeChartView offscreen into a
 * bitmap. Both update paths build a fresh RemoteViews and attach the same click PendingIntent
 * before pushing it.
 */
package app.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.widget.RemoteViews;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.MainActivity;
import tw.com.gartavan.app.scss12.schteaapp.R;

/**
 * Implementation of App Widget functionality.
 */
public class EmsWidgetProvider extends AppWidgetProvider {

    /**
     * Builds the full widget state from the intent's "para" JSON and pushes it for one widget id.
     * If parsing or drawing throws, the exception is printed, and whatever was already set is
     * still pushed together with the click target.
     */
    static void updateWidgetData(
            Context context, AppWidgetManager appWidgetManager,
            int appWidgetId, Intent intent) {
        // Construct the RemoteViews object
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.ems_widget);
        {
            // A missing extra becomes "[]", which takes the empty-data branch and draws an
            // all-zero gauge instead of failing.
            String para = intent.getStringExtra("para");
            if (para == null) {
                para = new JSONArray().toString();
            }
            try {
                JSONArray data = new JSONArray(para);
                if (data.length() > 0) {
                    // Only the first array element is read; any later elements are ignored.
                    JSONObject emsJson = data.getJSONObject(0);

                    // Local names do not always match the JSON keys: contract_demand feeds the
                    // gauge quota, and demand_content is the text shown for a demand warning. For
                    // a missing key, optInt gives 0 and optString gives an empty string, so an
                    // absent flag never equals "1"; optDouble gives NaN for a missing
                    // use_power_percentage.
                    int today_kw_usage = emsJson.optInt("contract_demand");
                    int today_open_count = emsJson.optInt("power_on_room_count");
                    int today_close_count = emsJson.optInt("power_off_room_count");
                    int power_contract_capacity = emsJson.optInt("contract_capacity");
                    int now_use_power = emsJson.optInt("power_all");
                    int contract_alarm_percent = emsJson.optInt("contract_capacity_alarm_percentage");
                    String over_contract = emsJson.optString("over_contract_alarm_notify");
                    String power_over_contract = emsJson.optString("over_contract_notify");
                    String demand_warning = emsJson.optString("demand_notify");
                    double demand_percent = emsJson.optDouble("use_power_percentage");
                    String over_contract_content = emsJson.optString("over_contract_content");
                    String power_over_contract_content = emsJson.optString("demand_content");

                    views.setTextViewText(R.id.openText, String.valueOf(today_open_count));
                    views.setTextViewText(R.id.closeText, String.valueOf(today_close_count));
                    views.setTextViewText(R.id.elecText, String.valueOf(now_use_power));
                    // The usual text colour is set first, and the over-contract branch below
                    // replaces it with orange.
                    views.setInt(R.id.elecText, "setTextColor",
                            Color.parseColor("#424360"));

                    // This flag is checked before the demand warning, so when both flags are "1"
                    // the over-contract message and background are shown and the demand message is
                    // not.
                    if (over_contract.equals("1")) {
                        views.setTextViewText(R.id.messageText, over_contract_content);
                        views.setInt(R.id.messageText,
                                "setBackgroundResource",
                                R.drawable.pub_bg_orange_gradient4);
                        views.setInt(R.id.elecText, "setTextColor",
                                Color.parseColor("#ff834b"));
                    } else {
                        if (demand_warning.equals("1")) {
                            views.setTextViewText(R.id.messageText, power_over_contract_content);
                            views.setInt(R.id.messageText,
                                    "setBackgroundResource",
                                    R.drawable.pub_bg_orange_gradient3);
                        } else {
                            views.setTextViewText(R.id.messageText, "正常運轉中");
                            views.setInt(R.id.messageText,
                                    "setBackgroundResource",
                                    R.drawable.pub_bg_blue_gradient5);
                        }
                    }
                    // Render the gauge offscreen into a bitmap for the RemoteViews
                    int w = context.getResources().getDisplayMetrics().widthPixels / 2;
                    GaugeChartView view = new GaugeChartView(context);
                    view.setTicks(75);
                    view.setQuata(today_kw_usage);
                    view.setLimit(contract_alarm_percent);
                    view.setValue(now_use_power);
                    view.setPercent(demand_percent);
                    view.setOver_contract_alarm_notify(over_contract);
                    view.setOver_contract_notify(power_over_contract);
                    // The setters above only store values in the view; updateChart copies them
                    // into the chart. It must therefore come after them, or the gauge keeps its
                    // earlier values.
                    view.updateChart();
                    view.invalidate();
                    view.measure(w, w);
                    // Laying the view out at w by w gives it a size, which reaches the chart
                    // through onSizeChanged before draw renders into the canvas.
                    view.layout(0, 0, w, w);
                    view.setDrawingCacheEnabled(true);
                    // The bitmap uses the same side w as the layout; for example, a 1080 px wide
                    // screen gives w = 540 and a 540 by 540 ARGB image.
                    Bitmap bitmap = Bitmap.createBitmap(w, w, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    view.draw(canvas);
                    views.setImageViewBitmap(R.id.imageView, bitmap);
                } else {
                    // With an empty array, the text views keep their layout defaults and the gauge
                    // is drawn with zero quota, value and limit. Percent and both notify strings
                    // keep the view's defaults of 0 and empty.
                    int w = context.getResources().getDisplayMetrics().widthPixels / 2;
                    GaugeChartView view = new GaugeChartView(context);
                    view.setTicks(75);
                    view.setQuata(0);                   //需量契約容量
                    view.setValue(0);                   //即時用電
                    view.setLimit(0);
                    view.updateChart();
                    view.invalidate();
                    view.measure(w, w);
                    view.layout(0, 0, w, w);
                    view.setDrawingCacheEnabled(true);
                    Bitmap bitmap = Bitmap.createBitmap(w, w, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    view.draw(canvas);
                    views.setImageViewBitmap(R.id.imageView, bitmap);
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        // Instruct the widget manager to update the widget
        final Intent startActivity = new Intent(context, MainActivity.class);
        // MainActivity can read this extra to tell that it was opened from the widget.
        startActivity.putExtra("emswidget", true);
        // Both CLEAR_TOP and NEW_TASK are set.
        startActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // NEW_TASK is required because the activity is started from a context that is not an
        // activity.
        startActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Both update paths use request code 1234 and an equal intent, so the system returns a
        // matching PendingIntent rather than a separate one per widget. FLAG_IMMUTABLE keeps the
        // intent's contents fixed once it is handed to the launcher.
        final PendingIntent pendingIntent = PendingIntent.getActivity(context, 1234, startActivity,
                PendingIntent.FLAG_IMMUTABLE);
        // A tap on the bg view launches the activity.
        views.setOnClickPendingIntent(R.id.bg, pendingIntent);
        // Replaces the widget's whole view state with this RemoteViews, so anything not set above
        // shows the layout defaults.
        appWidgetManager.updateAppWidget(appWidgetId, views);

    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            // Standard updates carry no data, so each widget only gets its tap target here. The
            // figures arrive later through a "para" broadcast.
            updateIdleWidget(context, appWidgetManager, appWidgetId);
        }
    }

    /**
     * Gives one widget its layout and click intent without touching any data view, so those views
     * show the layout's defaults.
     */
    static void updateIdleWidget(
            Context context, AppWidgetManager appWidgetManager,
            int appWidgetId) {

        // Construct the RemoteViews object
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.ems_widget);
        // Instruct the widget manager to update the widget
        final Intent startActivity = new Intent(context, MainActivity.class);
        startActivity.putExtra("emswidget", true);
        startActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        final PendingIntent pendingIntent = PendingIntent.getActivity(context, 1234, startActivity,
                PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.bg, pendingIntent);
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Only broadcasts carrying a "para" extra are also routed to updateWidgetData with their own
     * intent; others, including the standard update, are left to the base class.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Runs for every broadcast, including those with "para", before the data refresh below.
        super.onReceive(context, intent);
        if (!intent.hasExtra("para")) {
            return;
        }
        AppWidgetManager appWidgetManager = (AppWidgetManager) context.getSystemService(Context.APPWIDGET_SERVICE);
        ComponentName thisAppWidget = new ComponentName(context.getPackageName(), EmsWidgetProvider.class.getName());
        // Collects every placed instance of this provider; with none placed, the loop does
        // nothing.
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);
        for (int appWidgetId : appWidgetIds) {
            updateWidgetData(context, appWidgetManager, appWidgetId, intent);
        }
    }

    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onDisabled(Context context) {
    }
}
