package com.norlano.totalcarcare.utils;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Dates are stored as "yyyy-MM-dd", optionally followed by a time, and shown as "dd/MM/yyyy"
 * followed by the same time. The conversions re-order the text, so the "no date" values
 * "00/00/0000" and "0000-00-00" map onto each other. None of them throws.
 */
public class DateConvertor {
    private static final String SHOWN_DATE = "\\d{1,2}/\\d{1,2}/\\d{4}";
    private static final String STORED_DATE = "\\d{4}-\\d{1,2}-\\d{1,2}";
    private static final String TIME = "\\d{1,2}:\\d{1,2}(:\\d{1,2})?";

    /**
     * "dd/MM/yyyy" or "dd/MM/yyyy time" to "yyyy-MM-dd" or "yyyy-MM-dd time". A label that is no
     * date but ends with a time ("non définie 23:00:00") gives the no-date value with that time;
     * any other text that is no date gives null.
     */
    public static String dateToSave(String date) {
        if (date == null) {
            return null;
        }
        String day = date.trim();
        String time = "";
        int space = day.lastIndexOf(' ');
        if (space != -1 && day.substring(space + 1).matches(TIME)) {
            time = day.substring(space);
            day = day.substring(0, space).trim();
        }
        if (day.matches(SHOWN_DATE)) {
            String[] dmy = day.split("/");
            return dmy[2] + "-" + twoDigits(dmy[1]) + "-" + twoDigits(dmy[0]) + time;
        }
        return time.isEmpty() ? null : "0000-00-00" + time;
    }

    /**
     * "yyyy-MM-dd" or "yyyy-MM-dd time" to "dd/MM/yyyy" or "dd/MM/yyyy time"; "" for anything else
     * (an empty or "null" date).
     */
    public static String dateToShow(String date) {
        if (date == null) {
            return "";
        }
        int space = date.indexOf(' ');
        String day = space == -1 ? date : date.substring(0, space);
        if (!day.matches(STORED_DATE)) {
            return "";
        }
        String[] ymd = day.split("-");
        return ymd[2] + "/" + ymd[1] + "/" + ymd[0] + (space == -1 ? "" : date.substring(space));
    }

    /**
     * A stored date, with or without a time, shown as "dd/MM/yyyy" alone (operation lists).
     */
    public static String dateToShow2(String date) {
        String shown = dateToShow(date);
        int space = shown.indexOf(' ');
        return space == -1 ? shown : shown.substring(0, space);
    }

    /**
     * The same as dateToShow2, for the document dates of a vehicle: "0000-00-00 23:00:00" gives
     * "00/00/0000".
     */
    public static String secondDateToShow(String date) {
        return dateToShow2(date);
    }

    /**
     * "dd/MM/yyyy" to the day before, in the same form. Other text is returned unchanged.
     */
    public static String subtractDay(String date) {
        if (date == null || !date.trim().matches(SHOWN_DATE)) {
            return date;
        }
        String[] dmy = date.trim().split("/");
        Calendar day = new GregorianCalendar(Integer.parseInt(dmy[2]), Integer.parseInt(dmy[1]) - 1, Integer.parseInt(dmy[0]));
        day.add(Calendar.DAY_OF_MONTH, -1);
        return String.format(Locale.US, "%02d/%02d/%04d", day.get(Calendar.DAY_OF_MONTH), day.get(Calendar.MONTH) + 1, day.get(Calendar.YEAR));
    }

    private static String twoDigits(String number) {
        return number.length() == 1 ? "0" + number : number;
    }
}
