/*
 * Wraps a GaugeChart in a view so it can be sized and drawn like any other view. The setters only
 * store inputs in fields. updateChart copies those inputs into the chart together with the flash
 * icon, and must be called after the setters for them to take effect. The constructors call it
 * once so the chart starts with zero values, onSizeChanged passes the view size on, and drawChart
 * hands the canvas to the chart, logging any failure instead of throwing.
 */
package app.widget;

import app.chart.GaugeChart;
import app.view.ChartView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

import tw.com.gartavan.app.scss12.schteaapp.R;

public class GaugeChartView extends ChartView {

    private final String logTag = "GaugeChartView2";
    private final GaugeChart chart = new GaugeChart();
    private final List<String> labels = new ArrayList<>();
    private final List<Pair> pairs = new ArrayList<>();

    /**
     * These defaults stay in use until a setter runs; the two notify strings start empty.
     */
    private int ticks = 0;
    private int quota = 0;
    private double value = 0D;
    private int limit = 0;
    private double percent = 0d;
    String over_contract_notify = "";
    String over_contract_alarm_notify = "";

    public GaugeChartView(Context context) {

        super(context);
        init();
    }

    /** Inflated from a layout (the dashboard's chart_view). */
    public GaugeChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        updateChart();
    }

    @Override
    public void drawChart(Canvas canvas) {
        try {
            chart.draw(canvas);
        }
        catch (Exception e) {
            Log.e(logTag, e.toString());
        }
    }

    public void updateChart() {
        try {
            chart.setTicks(ticks);
            chart.setQuota(quota);
            chart.setValue(value);
            chart.setLimit(limit);
            chart.setPercent(percent);

            // The icon is decoded again on every updateChart call.
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_flash);
            chart.setIcon(bitmap);
            chart.setOverContractNotify(over_contract_notify);
            chart.setOverContractAlarmNotify(over_contract_alarm_notify);
        }
        catch (Exception e) {
            Log.e(logTag, e.toString());
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The chart draws at the view's current size, so laying out the view is what sizes the
        // gauge.
        chart.setSize(w, h);
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setOver_contract_alarm_notify(String over_contract_alarm_notify) {
        this.over_contract_alarm_notify = over_contract_alarm_notify;
    }

    public void setOver_contract_notify(String over_contract_notify) {
        this.over_contract_notify = over_contract_notify;
    }

    public void setPercent(double percent) {
        this.percent = percent;
    }

    public void setQuata(int quata) {
        this.quota = quata;
    }

    public void setTicks(int ticks) {
        this.ticks = ticks;
    }

    public void setValue(double value) {
        this.value = value;
    }
}
