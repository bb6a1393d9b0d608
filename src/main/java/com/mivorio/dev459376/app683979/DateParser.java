package com.mivorio.dev459376.app683979;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates of feeds: RFC 822 (RSS pubDate), with or without the day name, or ISO 8601.
 */
final class DateParser {

    /**
     * Formats are tried in this order and the first that parses wins. The date-only pattern comes
     * last so full timestamps keep their time.
     */
    private static final String[] FORMATS = {
            "EEE, d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm Z", "d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm:ss zzz", "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd"
    };

    private DateParser() {
    }

    /** @return The date, or null when it is in none of the formats */
    static Date parse(String text) {
        for (String format : FORMATS) {
            try {
                // Locale.US reads English day and month names on any device. Each call makes its
                // own format, so no instance is shared.
                return new SimpleDateFormat(format, Locale.US).parse(text.trim());
            } catch (ParseException e) {
                // try the next format
            }
        }
        return null;
    }
}
