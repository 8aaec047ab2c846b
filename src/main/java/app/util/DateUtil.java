/*
 * Reads and writes dates as digit strings. parseDigits strips separators and parses with the
 * prefix of "yyyyMMddHHmmssSSS" that matches the digit count, and digits formats with the prefix
 * of the requested length, so a date keeps its precision through arithmetic. formatDate turns a
 * digit string into display text from a pattern or a numeric display code, optionally with the
 * Republic of China year. Semesters are JSON objects {year, type} derived from dates and stepped
 * forward or back. The only instance state is the time kept by parse, which getHour and getMinute
 * then read, so parse must come first. Every formatter is created per call.
 */
package app.util;

import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Dates as the server writes them: digit strings "yyyyMMddHHmmssSSS" cut to a length (8 is a
 * day, 12 a minute, 14 a second, 17 a millisecond).
 */
public class DateUtil {
    /**
     * Every pattern used here is a prefix of this one, so a length from 0 to 17 picks the
     * precision; a larger length makes substring throw.
     */
    private static final String DIGITS_PATTERN = "yyyyMMddHHmmssSSS";
    private static final String RANDOM_CHARS = "0123456789abcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom random = new SecureRandom();

    /** The display codes callers pass to formatDate instead of a pattern. */
    private static final Map<String, String> PATTERN_CODES = new HashMap<>();

    static {
        PATTERN_CODES.put("7", "yyyy/MM/dd");
        PATTERN_CODES.put("8", "yyyy/MM/dd HH:mm");
        PATTERN_CODES.put("33", "MM/dd HH:mm");
        PATTERN_CODES.put("34", "MM/dd(E)");
        PATTERN_CODES.put("71", "yyyy年MM月dd日");
        PATTERN_CODES.put("72", "yyyy-MM-dd");
        PATTERN_CODES.put("31", "yyyy/MM/dd");
        PATTERN_CODES.put("41", "MM/dd HH:mm");
        PATTERN_CODES.put("21", "yyyy年MM月");
        PATTERN_CODES.put("4", "MM/dd HH:mm");
        PATTERN_CODES.put("5", "HH:mm:ss");
        PATTERN_CODES.put("6", "HH:mm");
        PATTERN_CODES.put("9", "yyyy/MM/dd HH:mm");
        PATTERN_CODES.put("32", "MM/dd");
        PATTERN_CODES.put("3", "MM/dd");
        PATTERN_CODES.put("93", "yyyy/MM/dd");
        PATTERN_CODES.put("61", "yyyy/MM/dd HH:mm");
    }

    private static String digits(Date date, int length) {
        // A new formatter is made on each call because SimpleDateFormat keeps state and must not
        // be shared between threads. Length 12 gives "yyyyMMddHHmm", for example "202405010810".
        return new SimpleDateFormat(DIGITS_PATTERN.substring(0, length), Locale.TAIWAN).format(date);
    }

    /** Parses the leading digits of a date such as "20240501", "2024-05-01 08:10" or "202405010810". */
    private static Date parseDigits(String date) throws ParseException {
        // Separators are dropped first, so "2024-05-01 08:10" becomes "202405010810" and is read
        // with "yyyyMMddHHmm". More than 17 digits are cut to 17.
        String d = date.replaceAll("[^0-9]", "");
        d = d.substring(0, Math.min(d.length(), DIGITS_PATTERN.length()));
        return new SimpleDateFormat(DIGITS_PATTERN.substring(0, d.length()), Locale.TAIWAN).parse(d);
    }

    /** Now as a digit string of the given length (see the class comment). */
    public static String formatNow(int length) {
        return digits(new Date(), length);
    }

    /**
     * This method and every one-argument "now" method down to now, as well as today, getDateKey,
     * getSystemDate, getNowDigits and todayString, return exactly formatNow's result.
     */
    public static String getNowString(int length) {
        return digits(new Date(), length);
    }

    public static String getCurrentDateTime(int length) {
        return digits(new Date(), length);
    }

    public static String getDate(int length) {
        return digits(new Date(), length);
    }

    public static String getDateString(int length) {
        return digits(new Date(), length);
    }

    public static String getNowDate(int length) {
        return digits(new Date(), length);
    }

    public static String getTodayString(int length) {
        return digits(new Date(), length);
    }

    public static String formatDate(int length) {
        return digits(new Date(), length);
    }

    public static String getToday(int length) {
        return digits(new Date(), length);
    }

    public static String getNow(int length) {
        return digits(new Date(), length);
    }

    public static String getCurrentDate(int length) {
        return digits(new Date(), length);
    }

    public static String currentDate(int length) {
        return digits(new Date(), length);
    }

    public static String now(int length) {
        return digits(new Date(), length);
    }

    /**
     * The days from the first date to the second (negative when the second is earlier), counted
     * by calendar day: "20240501" to "20240508" is 7.
     */
    public static int daysBetween(String from, String to) throws ParseException {
        Calendar start = Calendar.getInstance();
        // Both sides are cut to their day first, so the time of day never counts: "202405012359"
        // to "202405020001" is 1.
        start.setTime(parseDigits(day(from)));
        Calendar end = Calendar.getInstance();
        end.setTime(parseDigits(day(to)));
        long millis = end.getTimeInMillis() - start.getTimeInMillis();
        // Rounding instead of truncating keeps the count right across a 23- or 25-hour day in a
        // zone with daylight saving.
        return (int) Math.round(millis / (24.0 * 60 * 60 * 1000));
    }

    /** The day part (first 8 digits) of a date. */
    private static String day(String date) {
        // A date with fewer than 8 digits is returned with all the digits it has.
        String d = date.replaceAll("[^0-9]", "");
        return d.substring(0, Math.min(8, d.length()));
    }

    /** A digit string date plus some days (minus for earlier), in the same length. */
    public static String addDays(String date, int days) {
        try {
            Calendar calendar = Calendar.getInstance();
            // The output length is date.length() of the string as passed, so the date should be
            // digits only. "202405010810" plus 1 day gives "202405020810"; an unparsable date
            // comes back unchanged.
            calendar.setTime(parseDigits(date));
            calendar.add(Calendar.DAY_OF_MONTH, days);
            return digits(calendar.getTime(), date.length());
        } catch (ParseException e) {
            return date;
        }
    }

    /** The time some hours from now, to the second (14 digits). */
    public static String getHoursLater(int hours) {
        Calendar calendar = Calendar.getInstance();
        // Adding hours rolls over midnight and month ends, so 23:00 plus 2 hours is 01:00 of the
        // next day.
        calendar.add(Calendar.HOUR_OF_DAY, hours);
        return digits(calendar.getTime(), 14);
    }

    /** A digit string date plus some minutes, in the same length. */
    public static String addMinutes(String date, int minutes) {
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(parseDigits(date));
            // An 8-digit date is read as midnight and the result is cut back to 8 digits, so
            // "20240501" plus 90 minutes stays "20240501". "202405012350" plus 20 gives
            // "202405020010".
            calendar.add(Calendar.MINUTE, minutes);
            return digits(calendar.getTime(), date.length());
        } catch (ParseException e) {
            return date;
        }
    }

    /** "0810" or "081000" as "08:10"; anything shorter is returned as it is. */
    public static String formatTime(String time) {
        String d = time.replaceAll("[^0-9]", "");
        // The length is checked after separators are removed, so "8:1" (two digits) comes back
        // unchanged while "08:10:00" becomes "08:10".
        if (d.length() < 4) {
            return time;
        }
        return d.substring(0, 2) + ":" + d.substring(2, 4);
    }

    /**
     * A date in the given SimpleDateFormat pattern, or in the pattern of one of the display codes
     * of PATTERN_CODES ("7" a day, "8" a day and minute, "33" month, day and minute). With adYear
     * false the year is written in the Republic of China calendar (the year less 1911). A time of
     * day alone ("0730", as the contact book records a reading) keeps the time of a pattern that
     * has one, "07:30". An unreadable date is returned as it is.
     */
    public static String formatDate(String date, boolean adYear, String pattern) {
        // Codes are resolved first, so "8" is already "yyyy/MM/dd HH:mm" before either branch
        // looks at the pattern.
        if (PATTERN_CODES.containsKey(pattern)) pattern = PATTERN_CODES.get(pattern);
        try {
            // Exactly four digits with a pattern that has hours takes the pattern's tail from
            // "HH": "yyyy/MM/dd HH:mm" gives "HH:mm", so "0730" prints "07:30" with no date.
            if (date.replaceAll("[^0-9]", "").length() == 4 && pattern.contains("HH")) {
                return new SimpleDateFormat(pattern.substring(pattern.indexOf("HH")), Locale.TAIWAN)
                        .format(new SimpleDateFormat("HHmm", Locale.TAIWAN).parse(date.replaceAll("[^0-9]", "")));
            }
            Date parsed = parseDigits(date);
            if (!adYear) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(parsed);
                int rocYear = calendar.get(Calendar.YEAR) - 1911;
                // The year is quoted as a literal so SimpleDateFormat prints it as text: 2024
                // gives "'113'", and "yyyy/MM/dd" prints "113/05/01". A pattern without "yyyy" is
                // left unchanged.
                pattern = pattern.replace("yyyy", "'" + rocYear + "'");
            }
            return new SimpleDateFormat(pattern, Locale.TAIWAN).format(parsed);
        } catch (Exception e) {
            return date;
        }
    }

    /** A date as a day with the common-era year, "2024/05/01". */
    public static String formatDate(String date) {
        return formatDate(date, true, "7");
    }

    /** A date and time in a pattern or display code, as formatDate. */
    public static String formatDateTime(String date, boolean adYear, String pattern) {
        return formatDate(date, adYear, pattern);
    }

    /** A year and month ("202405") in a pattern or display code, as formatDate. */
    public static String formatYearMonth(String yearMonth, boolean adYear, String pattern) {
        return formatDate(yearMonth, adYear, pattern);
    }

    public static String today(int length) {
        return digits(new Date(), length);
    }

    /** A digit string date plus some days, as addDays. */
    public static String shiftDate(String date, int days) {
        return addDays(date, days);
    }

    /** A date in a pattern or display code, as formatDate. */
    public static String format(String date, boolean adYear, String pattern) {
        return formatDate(date, adYear, pattern);
    }

    /** A reply or sign time as it is shown beside a message: day and minute, Republic year. */
    public static String formatDisplayTime(String date) {
        // For example, "202405010810" is shown as "113/05/01 08:10".
        return formatDate(date, false, "8");
    }

    /** Whether the first digit string date is later than the second (compared digit by digit). */
    public static boolean isAfter(String date, String other) {
        // This is a plain string comparison, so both dates need the same length. Here "20240501"
        // comes before "202405010000", although both name the same moment.
        return date.compareTo(other) > 0;
    }

    /** Whether the first digit string date is earlier than the second (compared digit by digit). */
    public static boolean isBefore(String date, String other) {
        return date.compareTo(other) < 0;
    }

    /**
     * The time from a past date until now in its largest whole unit, "5分鐘", "2小時", "3天";
     * under a minute "N秒". An unreadable date gives "".
     */
    public static String getElapsedTime(String date) {
        try {
            // Whole units come from integer division, so 119 seconds gives "1分鐘". A future date
            // gives a negative count such as "-30秒", since every negative number is below 60.
            long seconds = (new Date().getTime() - parseDigits(date).getTime()) / 1000;
            if (seconds < 60) return seconds + "秒";
            if (seconds < 60 * 60) return (seconds / 60) + "分鐘";
            if (seconds < 24 * 60 * 60) return (seconds / (60 * 60)) + "小時";
            return (seconds / (24 * 60 * 60)) + "天";
        } catch (ParseException e) {
            return "";
        }
    }

    /** Random lower-case letters and digits (as randomString). */
    public static String randomCode(int length) {
        return randomString(length);
    }

    /** The time last read with parse. */
    private Date parsedTime;

    /** Reads a digit string time ("202405010830" or "0830") for getHour and getMinute. */
    public void parse(String time) throws ParseException {
        // Up to four digits are read as a time of day only; longer strings go through parseDigits
        // together with their date.
        String d = time.replaceAll("[^0-9]", "");
        parsedTime = d.length() <= 4
                ? new SimpleDateFormat("HHmm", Locale.TAIWAN).parse(d)
                : parseDigits(time);
    }

    /** The hour of the time last parsed, "08". */
    public String getHour() {
        // parse must have succeeded first; until then parsedTime is null.
        return new SimpleDateFormat("HH", Locale.TAIWAN).format(parsedTime);
    }

    /** The minute of the time last parsed, "30". */
    public String getMinute() {
        return new SimpleDateFormat("mm", Locale.TAIWAN).format(parsedTime);
    }

    /** A time "0810" as "08:10", as formatTime. */
    public static String formatShort(String time) {
        return formatTime(time);
    }

    /** The weekday of a date as one character, "一" to "日"; "" for an unreadable date. */
    private static String weekdayName(String date) {
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(parseDigits(day(date)));
            // DAY_OF_WEEK 1 is Sunday and maps to index 0, "日"; a Wednesday (4) takes "三".
            return "日一二三四五六".substring(calendar.get(Calendar.DAY_OF_WEEK) - 1, calendar.get(Calendar.DAY_OF_WEEK));
        } catch (ParseException e) {
            return "";
        }
    }

    /** The weekday of a date between the given brackets: "【三】". */
    public static String formatWithBrackets(String date, String open, String close) {
        // An unreadable date gives just the brackets, "()" for getWeekday.
        return open + weekdayName(date) + close;
    }

    /** The weekday of a date in parentheses, "(三)", to follow the date. */
    public static String getWeekday(String date) {
        return formatWithBrackets(date, "(", ")");
    }

    public static String formatDateWeek(String date) {
        return getWeekday(date);
    }

    /** Whether the second date is later than the first (digit strings of one length). */
    public static boolean isLaterDate(String date, String other) {
        // The arguments run the other way from isAfter: isLaterDate(a, b) equals isAfter(b, a).
        return other.compareTo(date) > 0;
    }

    /** The text with every occurrence of target replaced. */
    public static String replaceText(String text, String target, String replacement) {
        return text.replace(target, replacement);
    }

    /** A digit string date plus some days, as addDays. */
    public static String offsetDate(String date, int days) {
        return addDays(date, days);
    }

    /** Now as a digit string of the given length, e.g. 8 for today's key "20240501". */
    public static String getDateKey(int length) {
        return digits(new Date(), length);
    }

    public static String getSystemDate(int length) {
        return digits(new Date(), length);
    }

    public static String getNowDigits(int length) {
        return digits(new Date(), length);
    }

    public static String todayString(int length) {
        return digits(new Date(), length);
    }

    /** The month of a digit string date moved by some months, as "yyyyMM": ("20240501", -1) gives "202404". */
    public static String addMonths(String date, int months) {
        try {
            Calendar calendar = Calendar.getInstance();
            // Only the day part is used, and Calendar clamps to the month's last day: "20240331"
            // minus one month is 29 February, which gives "202402".
            calendar.setTime(parseDigits(day(date)));
            calendar.add(Calendar.MONTH, months);
            return digits(calendar.getTime(), 6);
        } catch (ParseException e) {
            // On failure the first six characters are returned as they are, separators included.
            return date.substring(0, Math.min(6, date.length()));
        }
    }

    /** As addMonths. */
    public static String addMonth(String date, int months) {
        return addMonths(date, months);
    }

    /** A digit string date plus some days, as addDays. */
    public static String addDay(String date, int days) {
        return addDays(date, days);
    }

    /** The weekday of a date between the given brackets, as formatWithBrackets: "(三)". */
    public static String getWeekday(String date, String open, String close) {
        return formatWithBrackets(date, open, close);
    }

    public static String getWeekdayText(String date, String open, String close) {
        return formatWithBrackets(date, open, close);
    }

    /** The weekday of a date as a number, 0 for Sunday, 1 for Monday to 6 for Saturday. */
    public static int getWeekDay(String date) throws ParseException {
        // Unlike weekdayName, an unreadable date throws here instead of giving "".
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(parseDigits(day(date)));
        return calendar.get(Calendar.DAY_OF_WEEK) - 1;
    }

    /** The number of days of a month (1 to 12) of a year: 29 for February 2024. */
    public static int getDaysOfMonth(int year, int month) {
        Calendar calendar = Calendar.getInstance();
        // clear resets the time fields, and the month is zero-based, so (2024, 2) sets 1 February
        // 2024 and the maximum day is 29.
        calendar.clear();
        calendar.set(year, month - 1, 1);
        return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /** The number of days of a month (as getDaysOfMonth). */
    public static int daysInMonth(int year, int month) {
        return getDaysOfMonth(year, month);
    }

    /**
     * A date as the point screens show it: code "0" is the day and minute, "yyyy/MM/dd HH:mm";
     * other codes and patterns as formatDate.
     */
    public static String formatDisplay(String date, boolean adYear, String pattern) {
        // "0" is not a key of PATTERN_CODES, so it is translated here before formatDate sees it.
        return formatDate(date, adYear, "0".equals(pattern) ? "yyyy/MM/dd HH:mm" : pattern);
    }

    /** The day of a digit string date of at least 8 digits; today for anything else. */
    private static Calendar dayOrToday(String date) {
        Calendar calendar = Calendar.getInstance();
        // Only a string of 8 or more digits with no separators is read; "2024-05-01" or null falls
        // back to today.
        if (date != null && date.matches("\\d{8,}")) {
            try {
                calendar.setTime(parseDigits(day(date)));
            } catch (ParseException e) {
                calendar = Calendar.getInstance();
            }
        }
        return calendar;
    }

    /**
     * Lets the user pick a day, and with withTime also a time of day, and writes it into the text
     * view in the pattern with the year of the Republic of China calendar ("113/05/01 08:00" for
     * "yyyy/MM/dd HH:mm"), the form the forms read back. The day picker starts on the given digit
     * string date, or on today when it is not one; the time (picked, or written as it is without
     * withTime) is the given "HHmm".
     */
    public static void pickDate(android.app.Activity activity, final android.widget.TextView target,
                                final String pattern, String date, final boolean withTime, String time) {
        Calendar start = dayOrToday(date);
        // A time that is not exactly four digits becomes midnight, "0000".
        final String hhmm = time != null && time.matches("\\d{4}") ? time : "0000";
        new android.app.DatePickerDialog(activity, (view, year, month, dayOfMonth) -> {
            // The picker's month is zero-based, so it is raised by one to build the 8-digit day.
            final String day = String.format(Locale.TAIWAN, "%04d%02d%02d", year, month + 1, dayOfMonth);
            if (withTime) {
                // The time picker opens in 24-hour mode on the given hour and minute, and the text
                // is set only when a time is confirmed.
                new android.app.TimePickerDialog(activity, (timeView, hour, minute) ->
                        target.setText(formatDate(day + String.format(Locale.TAIWAN, "%02d%02d", hour, minute), false, pattern)),
                        Integer.parseInt(hhmm.substring(0, 2)), Integer.parseInt(hhmm.substring(2)), true).show();
            } else {
                // Without a time picker, the given time is appended as it is: day "20240501", time
                // "0800" and pattern "yyyy/MM/dd HH:mm" write "113/05/01 08:00".
                target.setText(formatDate(day + hhmm, false, pattern));
            }
        }, start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH)).show();
    }

    /** Lets the user pick a day and time (as pickDate). */
    public static void showDateTimePicker(android.app.Activity activity, android.widget.TextView target,
                                          String pattern, String date, boolean withTime, String time) {
        pickDate(activity, target, pattern, date, withTime, time);
    }

    private static org.json.JSONObject semester(int year, int type) {
        org.json.JSONObject semester = new org.json.JSONObject();
        try {
            semester.put("year", year);
            semester.put("type", type);
        } catch (org.json.JSONException e) {
            // A put failure is only printed, leaving a semester with fewer fields.
            e.printStackTrace();
        }
        return semester;
    }

    /**
     * The semester a date falls in: {"year": the school year in the Republic of China calendar,
     * "type": 0 for the first semester (August to January), 1 for the second (February to July)}.
     * A date that is not a digit string counts as today.
     */
    public static org.json.JSONObject getSemesterInfo(String date) {
        Calendar calendar = dayOrToday(date);
        // School years start in August. May 2024 is year 113 less one, (112, 1); September 2024 is
        // (113, 0); January 2025 is 114 less one, (113, 0).
        int year = calendar.get(Calendar.YEAR) - 1911;
        int month = calendar.get(Calendar.MONTH) + 1;
        if (month >= 8) return semester(year, 0);
        if (month == 1) return semester(year - 1, 0);
        return semester(year - 1, 1);
    }

    /** The semester after the given one. */
    public static org.json.JSONObject getNextSemester(org.json.JSONObject semester) {
        int year = semester.optInt("year");
        // After a second semester the year moves on: (112, 1) gives (113, 0).
        return semester.optInt("type") == 0 ? semester(year, 1) : semester(year + 1, 0);
    }

    /** The semester before the given one. */
    public static org.json.JSONObject getPrevSemester(org.json.JSONObject semester) {
        int year = semester.optInt("year");
        // Before a first semester the year goes back: (113, 0) gives (112, 1).
        return semester.optInt("type") == 1 ? semester(year, 0) : semester(year - 1, 1);
    }

    /** The first minute of a semester, "yyyyMMddHHmm": 1 August or 1 February. */
    public static String getSemesterStart(org.json.JSONObject semester) {
        // The second semester starts in the following common-era year: (112, 1) gives
        // "202402010000", and (113, 0) gives "202408010000".
        int year = semester.optInt("year") + 1911;
        return semester.optInt("type") == 0 ? year + "08010000" : (year + 1) + "02010000";
    }

    /** The end of a semester, "yyyyMMddHHmm": the first minute of the next one. */
    public static String getSemesterEnd(org.json.JSONObject semester) {
        return getSemesterStart(getNextSemester(semester));
    }

    /** The semesters from the one of the first date to the one of the second, in order. */
    public static java.util.List<org.json.JSONObject> getSemesterList(String from, String to) {
        java.util.List<org.json.JSONObject> list = new java.util.ArrayList<>();
        org.json.JSONObject last = getSemesterInfo(to);
        // year * 2 + type numbers the semesters consecutively: (112, 1) is 225 and (113, 0) is
        // 226. When from lies after to, the list is empty.
        int lastIndex = last.optInt("year") * 2 + last.optInt("type");
        org.json.JSONObject semester = getSemesterInfo(from);
        while (semester.optInt("year") * 2 + semester.optInt("type") <= lastIndex) {
            list.add(semester);
            semester = getNextSemester(semester);
        }
        return list;
    }

    /** Random lower-case letters and digits, for unique file names. */
    public static String randomString(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // SecureRandom draws each of the 36 characters with equal chance; length 0 gives "".
            sb.append(RANDOM_CHARS.charAt(random.nextInt(RANDOM_CHARS.length())));
        }
        return sb.toString();
    }

    /** Random lower-case letters and digits, for keys. */
    public static String random(int length) {
        return randomString(length);
    }
}
