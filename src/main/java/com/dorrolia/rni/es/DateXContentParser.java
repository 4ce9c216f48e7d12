/*
 * Turns XContent date values into DateSpec objects in two stages: parseDateSpecStrings walks a
 * single value or an array and reduces each element to a pair of date text and optional per-date
 * format, then parseDateSpecs picks the format for each pair and parseDate(String, String) builds
 * the DateSpec. Accepted elements are a plain string or an object with data and format fields.
 * Null and empty values become the NULL marker when allowNullValue is set and otherwise become
 * null entries or are rejected. A format is read as an Elasticsearch date pattern and may yield a
 * year or year-month date; with no format the text goes to DateSpecBuilder.dateFromString.
 */
package com.dorrolia.rni.es;

import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.rni.match.date.DateSpec;
import com.dorrolia.rni.match.date.DateSpecBuilder;

import java.io.IOException;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.List;

import org.elasticsearch.common.time.DateFormatter;
import org.elasticsearch.index.mapper.DateFieldMapper;
import org.elasticsearch.index.mapper.TypeParsers;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.xcontent.XContentParser;

/**
 * Class for parsing XContent date objects.
 */
public final class DateXContentParser {
    /**
     * allowNullValue turns empty, null and data-less dates into the NULL marker, which
     * parseDate(String, String) turns into a date with no parts.
     */
    private static final DateScoreFunction.Params PARAM = ParameterProfile.getStaticParameterSet(DateScoreFunction.Params.class);

    private DateXContentParser() {

    }

    /**
     * Parses date field. Also parses array of date objects.
     *
     * @param parser XContentParser connected to date object or an array of date objects.
     * @return list of parsed date objects
     * @throws IOException if error parsing input
     */
    static List<DateSpec> parseDateSpecs(XContentParser parser, String format, PairwiseMatchType matchType)
            throws IOException {
        List<DateXContent.Pair<String, String>> dateSpecStrings = parseDateSpecStrings(parser);
        List<DateSpec> dateSpecs = new ArrayList<>(dateSpecStrings.size());
        for (DateXContent.Pair<String, String> dateSpec : dateSpecStrings) {
            if (dateSpec != null) {
                // A non-empty field-level format applies to every element and overrides the
                // element's own format.
                if (format == null || format.isEmpty()) {
                    // Without a general format, DATE matching uses the default pattern,
                    // otherwise the date's own format is used.
                    if (matchType == PairwiseMatchType.DATE) {
                        // Assigning format here makes later elements take the field-format branch
                        // with the same default pattern.
                        format = DateFieldMapper.DEFAULT_DATE_TIME_FORMATTER.pattern();
                        dateSpecs.add(parseDate(dateSpec.getKey(), format));
                    } else {
                        dateSpecs.add(parseDate(dateSpec.getKey(), dateSpec.getValue()));
                    }
                } else {
                    dateSpecs.add(parseDate(dateSpec.getKey(), format));
                }
            } else {
                // A null pair, from a JSON null when null values are not allowed, stays as a null
                // entry, keeping the list the same length as the input.
                dateSpecs.add(null);
            }
        }
        return dateSpecs;
    }

    static List<DateXContent.Pair<String, String>> parseDateSpecStrings(XContentParser parser) throws IOException {
        List<DateXContent.Pair<String, String>> dates = new ArrayList<>();

        XContentParser.Token token = parser.currentToken();
        // A parser not yet advanced has no current token, so it steps to the first; a parser
        // already on a value, as in DateSpecMapper.parse, is read from where it stands.
        if (token == null) {
            token = parser.nextToken();
        }

        if (token == XContentParser.Token.START_ARRAY) {
            // Read each date object
            token = parser.nextToken();
            // Each element's parse leaves the parser on that element's last token (the string or
            // END_OBJECT), so one nextToken moves to the next element or END_ARRAY.
            while (token != XContentParser.Token.END_ARRAY) {
                dates.add(parseDate(parser));
                token = parser.nextToken();
            }
        } else {
            // Read a single date
            dates.add(parseDate(parser));
        }

        return dates;
    }

    private static DateXContent.Pair<String, String> parseDate(XContentParser parser) throws IOException {
        XContentParser.Token token = parser.currentToken();
        String format = null;
        String dateString = null;

        if (token == XContentParser.Token.VALUE_STRING) {
            // plain date string
            dateString = parser.text();
            if (dateString == null) {
                throw new IOException("No date is provided.");
            }
            // With null values allowed an empty string becomes the NULL marker; otherwise the
            // empty text is returned and parseDate(String, String) maps it to null.
            if (PARAM.allowNullValue && dateString.isEmpty()) {
                return new DateXContent.Pair<>("NULL", null);
            }
            return new DateXContent.Pair<>(dateString, null);
        } else if (token == XContentParser.Token.START_OBJECT) {
            // parse object
            token = parser.nextToken();

            // An empty object {} fails here, since its next token is END_OBJECT.
            if (token != XContentParser.Token.FIELD_NAME) {
                throw new IOException("Failed to parse date(s) due to unexpected: " + token.toString());
            }
            // Do not check the field name because of the format field can be missing
            String currentField = parser.currentName();

            // Fields other than data and format are read past and ignored; {"data": "03/1999",
            // "format": "MM/yyyy", "x": 1} gives the pair ("03/1999", "MM/yyyy").
            while (token != null && token != XContentParser.Token.END_OBJECT) {
                if (token == XContentParser.Token.FIELD_NAME) {
                    currentField = parser.currentName();
                } else if (token.isValue()) {
                    // The object is read to its end, so the caller's parser is left on END_OBJECT.
                    if ("data".equals(currentField)) {
                        dateString = parser.text();
                    } else if ("format".equals(currentField)) {
                        format = parser.text();
                    }
                } else if (!(token == XContentParser.Token.VALUE_NULL || PARAM.allowNullValue)) {
                    throw new IOException("Illegal content included in date object: " + token.toString());
                }

                token = parser.nextToken();
            }
        }  else {
            // A JSON null gives a null pair when null values are not allowed; when they are, it
            // falls through to the NULL marker below.
            if (token == XContentParser.Token.VALUE_NULL) {
                if (!PARAM.allowNullValue) {
                    return null;
                }
            } else {
                throw new IOException("Failed to parse date(s) due to unexpected: " + token.toString());
            }
        }
        // Reached by an object without a data field, or by a JSON null when null values are
        // allowed.
        if (dateString == null) {
            if (PARAM.allowNullValue) {
                return new DateXContent.Pair<>("NULL", null);
            }
            throw new IOException("Date failed to contain a data field.");
        }

        // An empty format is normalised to null, so callers test only for null.
        return new DateXContent.Pair<>(dateString, format == null || format.isEmpty() ? null : format);
    }

    static DateSpec parseDate(String dateString, String format) {
        if (dateString != null && !dateString.isEmpty()) {
            // The NULL marker gives the DateSpec of an empty builder, which DateSpecMapper indexes
            // into no child fields.
            if (PARAM.allowNullValue && dateString.equals("NULL")) {
                return new DateSpecBuilder().build();
            }
            if (format == null) {
                return DateSpecBuilder.dateFromString(dateString);
            } else {
                // 'u' parses the proleptic year, so the result carries ChronoField.YEAR, which the
                // checks below read; "yyyy-MM-dd" becomes "uuuu-MM-dd".
                format = format.replace('y', 'u');
                DateFormatter formatter = TypeParsers.parseDateTimeFormatter(format);
                try {
                    TemporalAccessor parsed = formatter.parse(dateString);
                    // A pattern with a year and no day, such as "yyyy" or "MM/yyyy", gives a date of
                    // the parts it reads.
                    if (parsed.isSupported(ChronoField.YEAR) && !parsed.isSupported(ChronoField.DAY_OF_MONTH)) {
                        // For "MM/uuuu" and "03/1999", YEAR is 1999 and MONTH_OF_YEAR is 3, so the
                        // date has year 1999, month 3 and no day; "uuuu" alone gives a year only.
                        DateSpecBuilder partial = new DateSpecBuilder().year(parsed.get(ChronoField.YEAR));
                        return (parsed.isSupported(ChronoField.MONTH_OF_YEAR)
                                ? partial.month(parsed.get(ChronoField.MONTH_OF_YEAR)) : partial).build();
                    }
                    // Any other result must resolve to a full LocalDate; one that cannot throws
                    // DateTimeException and moves to the epoch branch.
                    LocalDate date = LocalDate.from(parsed);
                    return new DateSpecBuilder()
                            .day(date.getDayOfMonth())
                            .month(date.getMonthValue())
                            .year(date.getYear()).build();
                } catch (DateTimeException | IllegalArgumentException ex) {
                    // Text the formatter rejects is read as epoch milliseconds in UTC: "86400000"
                    // gives 1970-01-02, so day 2, month 1, year 1970.
                    ZonedDateTime dateTime = Instant.ofEpochMilli(Long.valueOf(dateString)).atZone(ZoneOffset.UTC);
                    return new DateSpecBuilder()
                            .day(dateTime.getDayOfMonth())
                            .month(dateTime.getMonthValue())
                            .year(dateTime.getYear()).build();
                }
            }
        }
        // Null or empty text gives no date.
        return null;
    }

    public static void addDateStringToBuilder(XContentBuilder builder, String date) throws IOException {
        // Writes the date as an object with a data field holding its dataToString form.
        DateXContent.addDateToBuilder(builder, DateSpecBuilder.dateFromString(date));
    }
}
