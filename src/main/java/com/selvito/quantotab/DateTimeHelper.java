/*
 * Builds a timestamp text for the current moment, in local time or UTC.
 */
package com.selvito.quantotab;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateTimeHelper {

    /**
     * Current date and time as "yyyy-MM-dd'T'HH:mm:ss", no zone and no milliseconds. With utc
     * false it is the device's local time, otherwise UTC.
     */
    public static String getCurrentIsoDateTime(boolean utc) {
        // Locale.ROOT keeps ASCII digits whatever the device language. A new formatter per call
        // avoids sharing SimpleDateFormat, which is not thread-safe.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT);
        if (utc) {
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        return sdf.format(new Date());
    }
}
