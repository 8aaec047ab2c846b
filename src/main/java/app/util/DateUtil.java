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
    private static final String DIGITS_PATTERN = "yyyyMMddHHmmssSSS";
    private static final String RANDOM_CHARS = "0123456789abcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom random = new SecureRandom();

    /** The display codes callers pass to formatDate instead of a pattern. */
    private static final Map<String, String> PATTERN_CODES = new HashMap<>();

    static {
        PATTERN_CODES.put("7", "yyyy/MM/dd");
        PATTERN_CODES.put("8", "yyyy/MM/dd HH:mm");
        PATTERN_CODES.put("33", "MM/dd HH:mm");
    }

    private static String digits(Date date, int length) {
        return new SimpleDateFormat(DIGITS_PATTERN.substring(0, length), Locale.TAIWAN).format(date);
    }

    /** Parses the leading digits of a date such as "20240501", "2024-05-01 08:10" or "202405010810". */
    private static Date parse(String date) throws ParseException {
        String d = date.replaceAll("[^0-9]", "");
        d = d.substring(0, Math.min(d.length(), DIGITS_PATTERN.length()));
        return new SimpleDateFormat(DIGITS_PATTERN.substring(0, d.length()), Locale.TAIWAN).parse(d);
    }

    /** Now as a digit string of the given length (see the class comment). */
    public static String formatNow(int length) {
        return digits(new Date(), length);
    }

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

    /** The time some hours from now, to the second (14 digits). */
    public static String getHoursLater(int hours) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.HOUR_OF_DAY, hours);
        return digits(calendar.getTime(), 14);
    }

    /** A digit string date plus some minutes, in the same length. */
    public static String addMinutes(String date, int minutes) {
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(parse(date));
            calendar.add(Calendar.MINUTE, minutes);
            return digits(calendar.getTime(), date.length());
        } catch (ParseException e) {
            return date;
        }
    }

    /** "0810" or "081000" as "08:10"; anything shorter is returned as it is. */
    public static String formatTime(String time) {
        String d = time.replaceAll("[^0-9]", "");
        if (d.length() < 4) {
            return time;
        }
        return d.substring(0, 2) + ":" + d.substring(2, 4);
    }

    /**
     * A date in the given SimpleDateFormat pattern, or in the pattern of one of the display codes
     * of PATTERN_CODES ("7" a day, "8" a day and minute, "33" month, day and minute). With adYear
     * false the year is written in the Republic of China calendar (the year less 1911). An
     * unreadable date is returned as it is.
     */
    public static String formatDate(String date, boolean adYear, String pattern) {
        if (PATTERN_CODES.containsKey(pattern)) pattern = PATTERN_CODES.get(pattern);
        try {
            Date parsed = parse(date);
            if (!adYear) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(parsed);
                int rocYear = calendar.get(Calendar.YEAR) - 1911;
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

    /** Random lower-case letters and digits, for unique file names. */
    public static String randomString(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(RANDOM_CHARS.charAt(random.nextInt(RANDOM_CHARS.length())));
        }
        return sb.toString();
    }

    /** Random lower-case letters and digits, for keys. */
    public static String random(int length) {
        return randomString(length);
    }
}
