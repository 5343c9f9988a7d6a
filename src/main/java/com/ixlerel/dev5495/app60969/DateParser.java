package com.ixlerel.dev5495.app60969;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Parses the dates that feeds carry: RFC 822 (RSS pubDate, with or without the weekday and seconds) and ISO 8601.
 */
public final class DateParser {

    private static final String[] PATTERNS = {
            "EEE, d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy HH:mm:ss zzz",
            "d MMM yyyy HH:mm:ss Z",
            "d MMM yyyy HH:mm:ss zzz",
            "EEE, d MMM yyyy HH:mm Z",
            "EEE, d MMM yyyy HH:mm zzz",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd",
    };

    private DateParser() {
    }

    /**
     * The date, or null when text is null or in none of the known forms.
     */
    public static Date parse(String text) {
        if (text == null) return null;
        String trimmed = text.trim();
        for (String pattern : PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            try {
                return format.parse(trimmed);
            } catch (ParseException e) {
                // try the next form
            }
        }
        return null;
    }
}
