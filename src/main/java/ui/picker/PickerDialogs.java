/*
 * Shows a date picker, optionally followed by a time picker, and reports the result as a digit
 * string through a PickerCallback. The listener sits in one static field that every constructor
 * overwrites, so each pick from any instance's dialog goes to the listener passed most recently.
 * showDatePicker opens at the date read from DateUtil.getNowString(8), within optional bounds. It
 * then either reports yyyyMMdd or hands the date on to showTimePicker, which appends HHmm.
 */
package ui.picker;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Locale;

import app.core.Logger;

import app.util.DateUtil;

import org.jsoup.helper.StringUtil;

public class PickerDialogs {

    private static PickerCallback callback;

    static PickerCallback getCallback() {
        return callback;
    }

    static String TAG = "DatePickerTool";

    public PickerDialogs(PickerCallback listener) {
        callback = listener;
    }

    // Shows a date picker; when wantHHmm is a 4-digit time, a time picker follows
    public void showDatePicker(Context context, String minDateStr, String maxDateStr, String wantHHmm, String tag) {
        Logger.log(TAG, "minDateStr = " + minDateStr);
        try {
            // The first eight characters are read as year, month and day. The month is reduced by
            // one because DatePickerDialog counts months from 0.
            String currentDateStr = DateUtil.getNowString(8);
            int currentYear = Integer.parseInt(currentDateStr.substring(0, 4));
            int currentMonth = Integer.parseInt(currentDateStr.substring(4, 6)) - 1;
            int currentDay = Integer.parseInt(currentDateStr.substring(6, 8));
            DatePickerDialog dialog;
            dialog = new DatePickerDialog(context, DatePickerDialog.THEME_HOLO_LIGHT, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                    String year_ = String.valueOf(year);
                    String month_ = String.valueOf(month + 1);
                    String day_ = String.valueOf(dayOfMonth);
                    // month is still 0-based here, so the test month < 9 pads exactly months 1 to
                    // 9: month index 2 with day 5 gives MM "03" and dd "05".
                    String currentDate = String.format("%s%s%s",
                            year_, month < 9 ? "0" + month_ : month_,
                            dayOfMonth < 10 ? "0" + day_ : day_);

                    // Any value other than exactly four characters, including null or blank, ends
                    // the flow with the date alone.
                    if (StringUtil.isBlank(wantHHmm) || wantHHmm.length() != 4) {
                        getCallback().onPicked(currentDate, tag);
                    }
                    else {
                        showTimePicker(context, currentDate, wantHHmm, tag);
                    }
                }
            }, currentYear, currentMonth, currentDay);

            final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.TAIWAN);
            DatePicker datePicker = dialog.getDatePicker();
            // A bound is applied only when it has at least eight characters. A bound that fails to
            // parse throws, and because of the catch below the dialog is then never shown.
            if (!StringUtil.isBlank(minDateStr) && minDateStr.length() >= 8) {
                datePicker.setMinDate(dateFormat.parse(minDateStr).getTime());
            }
            if (!StringUtil.isBlank(maxDateStr) && maxDateStr.length() >= 8) {
                datePicker.setMaxDate(dateFormat.parse(maxDateStr).getTime());
            }
            dialog.show();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showTimePicker(Context context, final String date, String wantHHmm, String tag) {
        int hour, minute;
        // A four-character value presets the clock. Any other length falls back to the current
        // time from getNowString(12), read at positions 8 to 12 as HHmm; showDatePicker only calls
        // this method with four characters.
        if (wantHHmm.length() == 4) {
            hour = Integer.parseInt(wantHHmm.substring(0, 2));
            minute = Integer.parseInt(wantHHmm.substring(2, 4));
        }
        else {
            String currentDate = DateUtil.getNowString(12);
            hour = Integer.parseInt(currentDate.substring(8, 10));
            minute = Integer.parseInt(currentDate.substring(10, 12));
        }

        // The final true argument selects a 24-hour clock, which matches the HH output.
        new TimePickerDialog(context, DatePickerDialog.THEME_HOLO_LIGHT, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                String hour_ = String.valueOf(hour);
                String minute_ = String.valueOf(minute);
                String hourText = hour < 10 ? "0" + hour_ : hour_;
                String minuteText = minute < 10 ? "0" + minute_ : minute_;
                // Hour and minute are zero-padded, so 9:05 appends "0905" to the date, giving
                // twelve digits when the date has eight.
                getCallback().onPicked(String.format("%s%s%s", date, hourText, minuteText), tag);
            }
        }, hour, minute, true).show();
    }
}
