/*
 * Keeps a start and an end date-time twice: as Calendars for display, and as separate date and
 * time strings. Both start at the current moment and show as yyyy/MM/dd HH:mm in two tappable
 * texts. Tapping a text opens a DatePickerDialog seeded from the matching Calendar, with a
 * listener that is given this activity. The package-level static accessors let such classes read
 * and change the private Calendars, strings and open TimePickerDialogs and redraw the texts.
 */
package tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.appchannel;

import android.app.DatePickerDialog;
import android.os.Bundle;

import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import base.BaseActivity;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schteaapp.R;

/**
 * The publishing period of a broadcast post: a start and an end date-time, each picked with a
 * date picker (StartDateListener, EndDateListener) followed by a time picker. Dates are kept as
 * yyyyMMdd and times as HHmm.
 */
public class AppChannelEditActivity extends BaseActivity {
    /**
     * A twelve-digit pattern whose first eight characters are the date and last four the time;
     * getDateFormat hands out this same object.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmm", Locale.TAIWAN);
    private static final SimpleDateFormat textFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.TAIWAN);

    private final Calendar startCalendar = Calendar.getInstance();
    private final Calendar endCalendar = Calendar.getInstance();
    private String sdate, stime, edate, etime;
    /** The start time picker while it is open. */
    private TimePickerDialog datePickerDialog;
    /** The end time picker while it is open. */
    private TimePickerDialog timePickerDialog;

    private AlleTextView sdateText, edateText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.models_app_channel_edit);

        // Only startCalendar is formatted, so both dates and both times start from the same value.
        // The twelve-character result splits into its first eight characters (yyyyMMdd) and its
        // last four (HHmm).
        String now = dateFormat.format(startCalendar.getTime());
        sdate = edate = now.substring(0, 8);
        stime = etime = now.substring(8);

        sdateText = findViewById(R.id.sdateText);
        edateText = findViewById(R.id.edateText);
        // The picker is seeded with Calendar.MONTH, which counts from zero, the same base
        // DatePickerDialog uses, so no month offset is needed.
        sdateText.setOnClickListener(v -> new DatePickerDialog(this, new StartDateListener(this),
                startCalendar.get(Calendar.YEAR), startCalendar.get(Calendar.MONTH), startCalendar.get(Calendar.DAY_OF_MONTH)).show());
        edateText.setOnClickListener(v -> new DatePickerDialog(this, new EndDateListener(this),
                endCalendar.get(Calendar.YEAR), endCalendar.get(Calendar.MONTH), endCalendar.get(Calendar.DAY_OF_MONTH)).show());
        updateDateText();
    }

    /**
     * Shows the Calendars, not the sdate/stime strings. A change reaches the texts only after the
     * Calendar is updated and this runs, which invokeUpdateDateText makes possible from outside
     * the instance.
     */
    private void updateDateText() {
        sdateText.setText(textFormat.format(startCalendar.getTime()));
        edateText.setText(textFormat.format(endCalendar.getTime()));
    }

    /** Parses a date followed by a time, yyyyMMddHHmm. */
    static SimpleDateFormat getDateFormat() {
        return dateFormat;
    }

    static void invokeUpdateDateText(AppChannelEditActivity activity) {
        activity.updateDateText();
    }

    static Calendar getStartCalendar(AppChannelEditActivity activity) {
        return activity.startCalendar;
    }

    static Calendar getEndCalendar(AppChannelEditActivity activity) {
        return activity.endCalendar;
    }

    static String getSdate(AppChannelEditActivity activity) {
        return activity.sdate;
    }

    static void setSdate(AppChannelEditActivity activity, String sdate) {
        activity.sdate = sdate;
    }

    static String getStartTime(AppChannelEditActivity activity) {
        return activity.stime;
    }

    static void setSTime(AppChannelEditActivity activity, String stime) {
        activity.stime = stime;
    }

    static String getEdate(AppChannelEditActivity activity) {
        return activity.edate;
    }

    static void setEdate(AppChannelEditActivity activity, String edate) {
        activity.edate = edate;
    }

    static String getETime(AppChannelEditActivity activity) {
        return activity.etime;
    }

    static void setETime(AppChannelEditActivity activity, String etime) {
        activity.etime = etime;
    }

    static TimePickerDialog getDatePickerDialog(AppChannelEditActivity activity) {
        return activity.datePickerDialog;
    }

    static void setDatePickerDialog(AppChannelEditActivity activity, TimePickerDialog dialog) {
        activity.datePickerDialog = dialog;
    }

    static TimePickerDialog getTimePickerDialog(AppChannelEditActivity activity) {
        return activity.timePickerDialog;
    }

    static void setTimePickerDialog(AppChannelEditActivity activity, TimePickerDialog dialog) {
        activity.timePickerDialog = dialog;
    }
}
