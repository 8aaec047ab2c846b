/*
 * Completes an end date-and-time choice on `AppChannelEditActivity`. When a date is picked, it
 * stores the date as digits and opens a 24-hour time dialog that starts at the end calendar's
 * current hour and minute. Confirming a time stores it, sets the end calendar by parsing the date
 * digits followed by the time digits, and asks the activity to refresh its date text. The dialog
 * object is kept in the activity so a cancel can null it.
 */
package tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.appchannel;

import android.app.DatePickerDialog;
import android.util.Log;
import android.widget.DatePicker;

import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Objects;

class EndDateListener implements DatePickerDialog.OnDateSetListener {
    final AppChannelEditActivity activity;

    EndDateListener(AppChannelEditActivity activity){
        this.activity = activity;
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
        String sYear = String.valueOf(year);
        // `DatePicker` months start at 0, so one is added; the check below uses `month < 9`
        // because that is a shown month of 9 or less. For example, month 2 becomes "3" and then
        // "03".
        String sMonth = String.valueOf(month + 1);
        String sDay = String.valueOf(day);

        if (month < 9){
            sMonth = "0".concat(sMonth);
        }

        if (day < 10){
            sDay = "0".concat(sDay);
        }

        // Stores year, month and day as one digit string, which is eight characters for a
        // four-digit year.
        AppChannelEditActivity.setEdate(activity, sYear.concat(sMonth).concat(sDay));

        AppChannelEditActivity.setTimePickerDialog(activity, TimePickerDialog.newInstance((timePicker, hourOfDay, minute, second) -> {
                    String hour = String.valueOf(hourOfDay);
                    String minuteStr = String.valueOf(minute);

                    if (hourOfDay < 10){
                        hour = "0".concat(hour);
                    }
                    if (minute < 10){
                        minuteStr = "0".concat(minuteStr);
                    }

                    AppChannelEditActivity.setETime(activity, hour.concat(minuteStr));

                    try {
                        // Parses the date digits followed by the time digits with the activity's
                        // shared format. On a `ParseException` the error is printed and the
                        // calendar and text stay unchanged, although the time digits were already
                        // stored.
                        AppChannelEditActivity.getEndCalendar(activity).setTime(Objects.requireNonNull(AppChannelEditActivity.getDateFormat().parse(AppChannelEditActivity.getEdate(activity).concat(AppChannelEditActivity.getETime(activity)))));
                        AppChannelEditActivity.invokeUpdateDateText(activity);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                },
                AppChannelEditActivity.getEndCalendar(activity).get(Calendar.HOUR_OF_DAY), AppChannelEditActivity.getEndCalendar(activity).get(Calendar.MINUTE), true));
        // Lets hours step by 1 and minutes and seconds step by 10.
        AppChannelEditActivity.getTimePickerDialog(activity).setTimeInterval(1, 10, 10);
        AppChannelEditActivity.getTimePickerDialog(activity).setOnCancelListener((dialog) -> {
            Log.d("TimePicker", "Dialog was cancelled");
            AppChannelEditActivity.setTimePickerDialog(activity, null);
        });
        AppChannelEditActivity.getTimePickerDialog(activity).show(activity.getSupportFragmentManager(), "eTimePickerDialog");
    }
}
