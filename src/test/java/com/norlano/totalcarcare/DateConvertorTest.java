/*
 * Pins DateConvertor's string conversions between the shown day/month/year form and the stored
 * year-month-day form, in both directions, along with subtractDay's calendar arithmetic.
 */
package com.norlano.totalcarcare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.norlano.totalcarcare.utils.DateConvertor;

import org.junit.Test;

public class DateConvertorTest {

    @Test
    public void dateToSaveTurnsTheShownDateIntoTheStoredOne() {
        assertEquals("2024-03-05", DateConvertor.dateToSave("05/03/2024"));
        assertEquals("2024-03-05 14:30", DateConvertor.dateToSave("05/03/2024 14:30"));
        // Single-digit day and month are padded to two digits, and a trailing seconds part is kept
        // as given.
        assertEquals("2024-03-05 23:00:00", DateConvertor.dateToSave("5/3/2024 23:00:00"));
        assertEquals("1990-02-01", DateConvertor.dateToSave("1/2/1990 "));
        assertEquals("0000-00-00", DateConvertor.dateToSave("00/00/0000"));
        // A non-date prefix followed by a time yields the all-zero date with the time kept; a
        // label without a time, or an empty string, yields null.
        assertEquals("0000-00-00 23:00:00", DateConvertor.dateToSave("non définie 23:00:00"));
        assertNull(DateConvertor.dateToSave("Date de naissance"));
        assertNull(DateConvertor.dateToSave(""));
    }

    @Test
    public void dateToShowTurnsTheStoredDateIntoTheShownOne() {
        assertEquals("05/03/2024", DateConvertor.dateToShow("2024-03-05"));
        assertEquals("05/03/2024 14:30", DateConvertor.dateToShow("2024-03-05 14:30"));
        assertEquals("", DateConvertor.dateToShow("null"));
        assertEquals("05/03/2024", DateConvertor.dateToShow2("2024-03-05 14:30:00"));
        assertEquals("05/03/2024", DateConvertor.secondDateToShow("2024-03-05 23:00:00"));
        assertEquals("00/00/0000", DateConvertor.secondDateToShow("0000-00-00 23:00:00"));
        // Converting a stored date with time to the shown form and back returns the original
        // string unchanged.
        assertEquals("2024-03-05 14:30", DateConvertor.dateToSave(DateConvertor.dateToShow("2024-03-05 14:30")));
    }

    @Test
    public void subtractDayGivesTheDayBefore() {
        // 2024 is a leap year, so 01/03 becomes 29/02; 01/01/2024 rolls back across the year to
        // 31/12/2023.
        assertEquals("29/02/2024", DateConvertor.subtractDay("01/03/2024"));
        assertEquals("31/12/2023", DateConvertor.subtractDay("01/01/2024"));
        assertEquals("04/03/2024", DateConvertor.subtractDay("05/03/2024"));
    }
}
