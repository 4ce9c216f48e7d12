// Stand-in for the outside name-matching library's date builder and date-string reader.
package com.dorrolia.rni.match.date;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DateSpecBuilder {
    /**
     * "yyyy", "yyyy-MM", "yyyy-MM-dd" (also with '/' or '.', or as "yyyyMMdd"), with "?" for unknown
     * digits.
     */
    private static final Pattern DATE = Pattern.compile("([0-9?]{4})(?:[-/.]?([0-9?]{1,2})(?:[-/.]?([0-9?]{1,2}))?)?");
    private Integer year;
    private Integer month;
    private Integer day;

    public DateSpecBuilder year(int year) {
        this.year = year;
        return this;
    }

    public DateSpecBuilder month(int month) {
        this.month = month;
        return this;
    }

    public DateSpecBuilder day(int day) {
        this.day = day;
        return this;
    }

    public DateSpec build() {
        return new DateSpec(year, month, day);
    }

    public static DateSpec dateFromString(String text) {
        Matcher matcher = DATE.matcher(text.trim());
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Cannot read date: " + text);
        }
        Integer month = number(matcher.group(2));
        Integer day = number(matcher.group(3));
        if (month != null && (month < 1 || month > 12) || day != null && (day < 1 || day > 31)) {
            throw new IllegalArgumentException("Cannot read date: " + text);
        }
        return new DateSpec(number(matcher.group(1)), month, day);
    }

    private static Integer number(String digits) {
        return digits == null || digits.contains("?") ? null : Integer.valueOf(digits);
    }
}
