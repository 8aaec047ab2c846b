/*
 * Completes a start date-and-time choice on `AppChannelEditActivity`, the same way the end-date
 * listener does. The picked date is stored as zero-padded digits, then a 24-hour time dialog opens
 * at the start calendar's current hour and minute. Confirming a time stores it, parses the date
 * and time digits into the start calendar, and refreshes the activity's date text. The dialog is
 * kept through `setDatePickerDialog` and nulled on cancel.
 */
package tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.appchannel;

import android.app.DatePickerDialog;
import android.util.Log;
import android.widget.DatePicker;

import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Objects;

class StartDateListener implements DatePickerDialog.OnDateSetListener {
    final AppChannelEditActivity activity;

    StartDateListener(AppChannelEditActivity activity){
        this.activity = activity;
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
        String sYear = String.valueOf(year);
        // The picker's month starts at 0, so one is added before padding; for example, day 5
        // likewise becomes "05".
        String sMonth = String.valueOf(month + 1);
        String sDay = String.valueOf(day);

        if (month < 9){
            sMonth = "0".concat(sMonth);
        }

        if (day < 10){
            sDay = "0".concat(sDay);
        }

        AppChannelEditActivity.setSdate(activity, sYear.concat(sMonth).concat(sDay));

        AppChannelEditActivity.setDatePickerDialog(activity, TimePickerDialog.newInstance((timePicker, hourOfDay, minute, second) -> {
                    String hour = String.valueOf(hourOfDay);
                    String minuteStr = String.valueOf(minute);

                    if (hourOfDay < 10){
                        hour = "0".concat(hour);
                    }
                    if (minute < 10){
                        minuteStr = "0".concat(minuteStr);
                    }

                    AppChannelEditActivity.setSTime(activity, hour.concat(minuteStr));

                    try {
                        // Parses the date digits followed by the time digits into the start
                        // calendar. On failure the error is printed and the calendar keeps its old
                        // value, while the stored start time already holds the new digits.
                        AppChannelEditActivity.getStartCalendar(activity).setTime(Objects.requireNonNull(AppChannelEditActivity.getDateFormat().parse(AppChannelEditActivity.getSdate(activity).concat(AppChannelEditActivity.getStartTime(activity)))));
                        AppChannelEditActivity.invokeUpdateDateText(activity);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                },
                AppChannelEditActivity.getStartCalendar(activity).get(Calendar.HOUR_OF_DAY), AppChannelEditActivity.getStartCalendar(activity).get(Calendar.MINUTE), true));
        // Hours step by 1, and minutes and seconds step by 10.
        AppChannelEditActivity.getDatePickerDialog(activity).setTimeInterval(1, 10, 10);
        AppChannelEditActivity.getDatePickerDialog(activity).setOnCancelListener((dialog) -> {
            Log.d("TimePicker", "Dialog was cancelled");
            AppChannelEditActivity.setDatePickerDialog(activity, null);
        });
        // The "sTimePickerDialog" tag keeps this dialog apart from the end listener's
        // "eTimePickerDialog".
        AppChannelEditActivity.getDatePickerDialog(activity).show(activity.getSupportFragmentManager(), "sTimePickerDialog");
    }
}
