/*
 * The shown date lives in calendar, and the arguments bundle holds the date, colour, step, picker
 * flag and display format. setDate writes each normalised date back into the arguments. A bar that
 * the system re-creates therefore reopens at the last date shown, not the first one. onCreate
 * reads the date, and onCreateView wires the buttons and shows it. The previous, next and picker
 * actions all end in changeDate, which stores, shows and then reports the date. The listener comes
 * from the constructor's host or, failing that, from onAttach.
 */
package app.core;

import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schteaapp.R;

/**
 * A date bar: previous day, the date, next day. Tapping the date opens a date picker. Each change
 * is sent to the host's ApiCallback3.onDateChanged as "yyyyMMdd"; creating the bar sends nothing,
 * so the host loads its first date itself.
 */
public class DateBarFragment extends Fragment {
    private static final String ARG_DATE = "date";
    private static final String ARG_COLOR = "color";
    private static final String ARG_STEP = "step";
    private static final String ARG_PICKER = "picker";
    private static final String ARG_FORMAT = "format";
    private static final String DATE_PATTERN = "yyyyMMdd";
    private static final String DEFAULT_FORMAT = "yyyy/MM/dd(E)";

    /**
     * The simple class name, e.g. "DateBarFragment", used as the log tag.
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private ApiCallback3 listener;
    /**
     * Starts at the current moment; onCreate replaces it with the date from the arguments.
     */
    private Calendar calendar = Calendar.getInstance();
    private AlleTextView dateText;

    /**
     * Fragments that the system re-creates use this empty constructor. All settings survive in the
     * arguments, and onAttach finds the listener.
     */
    public DateBarFragment() {
    }

    public DateBarFragment(Context host, String date) {
        // Defaults to no colour, a step of "1", the picker turned on and DEFAULT_FORMAT.
        this(host, date, null, "1", true, DEFAULT_FORMAT);
    }

    public DateBarFragment(Context host, String date, String colorHex, String step, boolean pickerEnabled) {
        this(host, date, colorHex, step, pickerEnabled, DEFAULT_FORMAT);
    }

    /**
     * @param date          "yyyyMMdd"; a date that cannot be read starts the bar at today
     * @param colorHex      bar colour such as "#5399eb"; null keeps the default
     * @param step          days moved by the previous and next buttons, e.g. "1"
     * @param pickerEnabled whether tapping the date opens the picker
     * @param format        SimpleDateFormat pattern of the shown date, e.g. "yyyy-MM-dd(E)"
     */
    public DateBarFragment(Context host, String date, String colorHex, String step, boolean pickerEnabled, String format) {
        // A host that is not an ApiCallback3 leaves this null. Date changes are then shown but not
        // reported unless the attaching context implements the interface.
        this.listener = host instanceof ApiCallback3 ? (ApiCallback3) host : null;
        Bundle bundle = new Bundle();
        bundle.putString(ARG_DATE, date);
        bundle.putString(ARG_COLOR, colorHex);
        bundle.putString(ARG_STEP, step);
        bundle.putBoolean(ARG_PICKER, pickerEnabled);
        bundle.putString(ARG_FORMAT, format);
        setArguments(bundle);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A bar re-created by the system has no host from the constructor.
        if (listener == null && context instanceof ApiCallback3) {
            listener = (ApiCallback3) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing arguments or a date that cannot be read start the bar at today.
        setDate(getArguments() == null ? null : getArguments().getString(ARG_DATE));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_date_bar, container, false);
        Bundle args = getArguments() == null ? new Bundle() : getArguments();

        LinearLayout barLayout = (LinearLayout) view.findViewById(R.id.date_bar_layout);
        AlleTextView prevButton = (AlleTextView) view.findViewById(R.id.date_bar_prev);
        AlleTextView nextButton = (AlleTextView) view.findViewById(R.id.date_bar_next);
        this.dateText = (AlleTextView) view.findViewById(R.id.date_bar_text);

        String color = args.getString(ARG_COLOR);
        if (!StringUtil.isBlank(color)) {
            barLayout.setBackgroundColor(Color.parseColor(color));
        }

        // parseStep turns a null or non-numeric step into 1. A step of "7" moves a week per tap.
        final int step = parseStep(args.getString(ARG_STEP));
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveDays(-step);
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveDays(step);
            }
        });
        // The picker is on when the flag is absent.
        if (args.getBoolean(ARG_PICKER, true)) {
            dateText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPicker();
                }
            });
        }

        // Shows the date only now, because showDate does nothing until dateText is set above.
        showDate();
        return view;
    }

    private static int parseStep(String step) {
        try {
            return Integer.parseInt(step);
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    private void setDate(String date) {
        // Starts from now, so a blank or failed parse leaves today's date.
        Calendar parsed = Calendar.getInstance();
        if (!StringUtil.isBlank(date)) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERN, Locale.TAIWAN);
                // Strict parsing rejects out-of-range fields, such as month 13, instead of rolling
                // them into a later date.
                format.setLenient(false);
                parsed.setTime(format.parse(date));
            } catch (ParseException e) {
                Logger.log(tag, "date = " + date + " is not " + DATE_PATTERN + ", today is used");
            }
        }
        this.calendar = parsed;
        // Writing the normalised date back means an invalid input is stored as today's date, and a
        // re-created bar restores the last shown date.
        if (getArguments() != null) {
            getArguments().putString(ARG_DATE, getDate());
        }
    }

    /**
     * The date shown, as "yyyyMMdd".
     */
    public String getDate() {
        return new SimpleDateFormat(DATE_PATTERN, Locale.TAIWAN).format(calendar.getTime());
    }

    private void showDate() {
        // Before onCreateView there is no text view; the date is still stored and is shown once
        // the view exists.
        if (dateText == null) {
            return;
        }
        String format = getArguments() == null ? null : getArguments().getString(ARG_FORMAT);
        // A blank format falls back to DEFAULT_FORMAT. Locale.TAIWAN decides how pattern letters
        // such as E, the weekday, are written.
        dateText.setText(new SimpleDateFormat(StringUtil.isBlank(format) ? DEFAULT_FORMAT : format, Locale.TAIWAN).format(calendar.getTime()));
    }

    private void moveDays(int days) {
        // A clone is used so that calendar changes only through setDate. setDate parses the
        // formatted string again, which also drops the time of day.
        Calendar moved = (Calendar) calendar.clone();
        moved.add(Calendar.DAY_OF_MONTH, days);
        changeDate(new SimpleDateFormat(DATE_PATTERN, Locale.TAIWAN).format(moved.getTime()));
    }

    private void showPicker() {
        // The picker opens on the shown date. DatePicker months are 0-based like Calendar's, so
        // they pass through unchanged.
        new DatePickerDialog(requireContext(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                Calendar picked = Calendar.getInstance();
                picked.set(year, month, dayOfMonth);
                changeDate(new SimpleDateFormat(DATE_PATTERN, Locale.TAIWAN).format(picked.getTime()));
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void changeDate(String date) {
        // Storing and showing come before the callback, so a host that calls getDate inside
        // onDateChanged sees the new date.
        setDate(date);
        showDate();
        if (listener != null) {
            // Sends the normalised date rather than the input, so an invalid date reaches the host
            // as today's.
            listener.onDateChanged(getDate());
        }
    }

    /**
     * Moves the bar to the given date, or keeps the shown one when the date is blank, and sends it
     * to the host again so it reloads.
     */
    public void refresh(String date) {
        // The host is called even when the date does not change, so refresh("") makes it reload
        // the current date.
        changeDate(StringUtil.isBlank(date) ? getDate() : date);
    }
}
