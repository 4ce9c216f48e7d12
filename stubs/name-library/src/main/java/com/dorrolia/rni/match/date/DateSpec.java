// Stand-in for the outside name-matching library's date: a year, month and day, each of which may be unknown.
package com.dorrolia.rni.match.date;

import java.nio.charset.StandardCharsets;

/**
 * Written as "yyyy-MM-dd", with "?" for each digit of an unknown part.
 */
public final class DateSpec {
    private final Integer year;
    private final Integer month;
    private final Integer day;

    DateSpec(Integer year, Integer month, Integer day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public Integer getYear() {
        return year;
    }

    public Integer getMonth() {
        return month;
    }

    public Integer getDay() {
        return day;
    }

    public boolean isYearSpecified() {
        return year != null;
    }

    public boolean isMonthSpecified() {
        return month != null;
    }

    public boolean isDaySpecified() {
        return day != null;
    }

    /**
     * A known year carries its century.
     */
    public boolean isCenturySpecified() {
        return year != null;
    }

    public String dataToString() {
        return part(year, "%04d", "????") + "-" + part(month, "%02d", "??") + "-" + part(day, "%02d", "??");
    }

    private static String part(Integer value, String format, String unknown) {
        return value == null ? unknown : String.format(format, value);
    }

    public String[] asStringArray() {
        return dataToString().split("-");
    }

    public byte[] serialize() {
        return dataToString().getBytes(StandardCharsets.UTF_8);
    }

    public static DateSpec deserialize(byte[] bytes) {
        return DateSpecBuilder.dateFromString(new String(bytes, StandardCharsets.UTF_8));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DateSpec that && dataToString().equals(that.dataToString());
    }

    @Override
    public int hashCode() {
        return dataToString().hashCode();
    }

    @Override
    public String toString() {
        return dataToString();
    }
}
