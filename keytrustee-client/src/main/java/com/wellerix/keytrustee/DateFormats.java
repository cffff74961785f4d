package com.wellerix.keytrustee;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * These take care of global formats used by the protocol.
 */
public final class DateFormats {

    private DateFormats() {
    }

    /** Used to serialize dates in a pseudo-ISO8601 format in UTC */
    public static final SimpleDateFormat iso8601 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
    static {
        iso8601.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Parse the date from the provided string using a standard ISO-8601-based format with a Z suffix becoming a -0000 offset.
     * @param timestamp The timestamp in string form
     * @return The created date object
     * @throws ParseException If the string can't be parsed into a date
     */
    public static synchronized Date parseDateTime(String timestamp) throws ParseException {
        return iso8601.parse(timestamp.replaceAll("Z$", "-0000"));
    }

    /**
     * Format the date as a standard ISO-8601-based format with a zero offset becoming a Z suffix.
     * @param date The date needing to be formatting
     * @return The string form of the provided date
     */
    public static synchronized String formatDateTime(Date date) {
        return iso8601.format(date).replaceAll("[+-]0000", "Z");
    }

}
