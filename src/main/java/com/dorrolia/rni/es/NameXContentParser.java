/*
 * Parses names from JSON into match names, optionally paired with a universe. A name arrives
 * either as an escaped pipe-separated string or as an object of named properties. parse and
 * parseNamesAndMaybeUniverses accept an array or a single item and pass each item to a per-name
 * parser that starts from the current token. Both per-name parsers use unmarshalFields, the
 * inverse of NameXContent's encoding. Both also check the static allowNullValue flag, which
 * decides whether null or missing data is rejected or replaced by the literal placeholder NULL.
 */
package com.dorrolia.rni.es;

import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.rni.NameProperty;
import com.dorrolia.rni.es.util.Pair;
import com.dorrolia.rni.match.NameBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.elasticsearch.xcontent.XContentParser;

/**
 * Specialized parsing from JSON that resolves the name part.
 */
public final class NameXContentParser {

    /**
     * Loaded once for the class. Its allowNullValue flag switches every null-handling branch below
     * between rejecting the input and substituting a placeholder.
     */
    private static final NameScoreFunction.Params PARAM =
            ParameterProfile.getStaticParameterSet(NameScoreFunction.Params.class);

    private NameXContentParser() {
    }

    /**
     * Parses an array or single object of names.
     */
    static List<com.dorrolia.rni.match.Name> parse(XContentParser parser) throws IOException {
        List<com.dorrolia.rni.match.Name> names = new ArrayList<>();
        XContentParser.Token token = parser.currentToken();
        if (token == null) {
            token = parser.nextToken(); // advance if the parser is not yet on a token
        }

        // nextToken moves onto each element before it is parsed. Each per-name parser returns with
        // the parser on that element's last token, so the following nextToken reaches the next
        // element or END_ARRAY.
        if (token == XContentParser.Token.START_ARRAY) {
            token = parser.nextToken();
            while (token != XContentParser.Token.END_ARRAY) {
                names.add(parseName(parser));
                token = parser.nextToken();
            }
        } else {
            // A single item yields a one-element list, and that element is null for a JSON null
            // when allowNullValue is off.
            names.add(parseName(parser));
        }
        return names;
    }

    private static com.dorrolia.rni.match.Name parseName(XContentParser parser) throws IOException {
        XContentParser.Token token = parser.currentToken();
        List<String> fields = null;
        // The builder starts without data, and setData or setFieldedData is applied only after
        // every property has been read.
        NameBuilder builder = NameBuilder.data(null);
        String currentField;
        if (token == XContentParser.Token.VALUE_STRING) {
            String nameString = parser.text();
            if (nameString == null) {
                throw new IOException("No name value is provided.");
            }
            fields = unmarshalFields(nameString);
        } else if (token == XContentParser.Token.START_OBJECT) {
            token = parser.nextToken();
            // An empty object {} fails here because the token after its brace is END_OBJECT.
            // Reading the first key before the loop also sets currentField before the first value
            // arrives.
            if (token != XContentParser.Token.FIELD_NAME) {
                throw new IOException("Failed to parse name(s) due to unexpected: "
                        + token.toString());
            }
            currentField = parser.currentName();
            while ((token = parser.nextToken()) != XContentParser.Token.END_OBJECT) {
                if (token == XContentParser.Token.FIELD_NAME) {
                    currentField = parser.currentName();
                } else if (token.isValue()) {
                    if ("data".equals(currentField)) {
                        fields = unmarshalFields(parser.text());
                    } else {
                        // Any key other than data is resolved through NameProperty, which updates
                        // the builder with the value's text.
                        builder = NameProperty.lookupByName(currentField).updateBuilder(builder, parser.text());
                    }
                } else if (!(token == XContentParser.Token.VALUE_NULL) && !PARAM.allowNullValue) {
                    // null values are accepted if allowNullValue is true
                    throw new IOException("Illegal content included in name object: "
                            + token.toString());
                }
            }
        } else if (token == XContentParser.Token.VALUE_NULL) {
            if (!PARAM.allowNullValue) {
                // null names not allowed: no name is produced
                return null;
            }
        } else {
            throw new IOException("Failed to parse name(s) due to unexpected: " + token.toString());
        }
        // With allowNullValue off, "Smith" gives data Smith, "Smith|John" gives fielded data
        // [Smith, John], and an object without data throws IOException. With the flag on, missing
        // data or a single empty field becomes the literal string NULL.
        if (fields == null) {
            if (!PARAM.allowNullValue) {
                throw new IOException("Name failed to contain a data field."); // data is required
            } else {
                // set data to placeholder value
                builder.setData("NULL");
            }
        } else if (fields.size() == 1) {
            if (PARAM.allowNullValue && fields.get(0).isEmpty()) {
                // data is an empty string
                builder.setData("NULL");
            } else {
                builder.setData(fields.get(0));
            }
        } else {
            builder.setFieldedData(fields.toArray(new String[]{  }));
        }
        return builder.build();
    }


    /**
     * Parses an array or single object of {(name, universe)} tuples.
     */
    static List<Pair<com.dorrolia.rni.match.Name, String>> parseNamesAndMaybeUniverses(XContentParser parser)
            throws IOException {
        List<Pair<com.dorrolia.rni.match.Name, String>> names = new ArrayList<>();
        XContentParser.Token token = parser.currentToken();
        if (token == null) {
            token = parser.nextToken(); // advance if the parser is not yet on a token
        }

        // Walks an array or a single item the same way parse does, but each item may carry a
        // universe.
        if (token == XContentParser.Token.START_ARRAY) {
            token = parser.nextToken();
            while (token != XContentParser.Token.END_ARRAY) {
                names.add(parseNameAndMaybeUniverse(parser));
                token = parser.nextToken();
            }
        } else {
            names.add(parseNameAndMaybeUniverse(parser));
        }
        return names;
    }


    /**
     * Mirrors parseName but also captures a universe key, returned as the pair's second value.
     * That value is null for the string form or when the key is absent. Unlike parseName, this
     * method advances the parser itself when no token is current.
     */
    static Pair<com.dorrolia.rni.match.Name, String> parseNameAndMaybeUniverse(XContentParser parser)
            throws IOException {
        XContentParser.Token token = parser.currentToken();
        if (token == null) {
            token = parser.nextToken();
        }
        List<String> fields = null;
        NameBuilder builder = NameBuilder.data(null);
        String universe = null;
        String currentField;
        if (token == XContentParser.Token.VALUE_STRING) {
            String nameString = parser.text();
            if (nameString == null) {
                throw new IOException("No name value is provided.");
            }
            fields = unmarshalFields(nameString);
        } else if (token == XContentParser.Token.START_OBJECT) {
            token = parser.nextToken();
            if (token != XContentParser.Token.FIELD_NAME) {
                throw new IOException("Failed to parse name(s) due to unexpected: "
                        + token.toString());
            }
            currentField = parser.currentName();
            while ((token = parser.nextToken()) != XContentParser.Token.END_OBJECT) {
                if (token == XContentParser.Token.FIELD_NAME) {
                    currentField = parser.currentName();
                } else if (token.isValue()) {
                    if ("data".equals(currentField)) {
                        fields = unmarshalFields(parser.text());
                    } else if ("universe".equals(currentField)) {
                        universe = parser.text();
                    } else {
                        builder = NameProperty.lookupByName(currentField).updateBuilder(builder, parser.text());
                    }
                } else if (!(token == XContentParser.Token.VALUE_NULL) && !PARAM.allowNullValue) {
                    // null values are accepted if allowNullValue is true
                    throw new IOException("Illegal content included in name object: " + token);
                }
            }
        } else if (token == XContentParser.Token.VALUE_NULL) {
            if (!PARAM.allowNullValue) {
                // null names not allowed: no name is produced
                return null;
            }
        } else {
            throw new IOException("Failed to parse name(s) due to unexpected: " + token.toString());
        }
        if (fields == null) {
            if (!PARAM.allowNullValue) {
                throw new IOException("Name failed to contain a data field."); // data is required
            } else {
                // set data to placeholder value
                builder.setData("NULL");
            }
        } else if (fields.size() == 1) {
            if (PARAM.allowNullValue && fields.get(0).isEmpty()) {
                // data is an empty string
                builder.setData("NULL");
            } else {
                builder.setData(fields.get(0));
            }
        } else {
            builder.setFieldedData(fields.toArray(new String[]{}));
        }

        return new Pair<>(builder.build(), universe);
    }

    /**
     * Convert a <code>String</code> containing escaped <code>|</code> into a list of fields.
     */
    private static List<String> unmarshalFields(String nameString) {
        // Reverses NameXContent.marshalFields: an unescaped '|' closes the current field, and a
        // backslash makes the next character literal.
        List<String> fields = new ArrayList<>();
        int len = nameString.length();
        StringBuilder unescapedName = new StringBuilder(len);
        for (int i = 0; i < len; i++) {
            char c = nameString.charAt(i);
            switch (c) {
            case '\\':
                // A trailing backslash has nothing to escape and is rejected with
                // IllegalArgumentException.
                if (++i >= len) {
                    throw new IllegalArgumentException("Badly formatted name string.  Ends with a \\.");
                }
                c = nameString.charAt(i);
                switch (c) {
                case '|':
                case '\\':
                case '{':
                    unescapedName.append(c);
                    break;
                // Only \|, \\ and \{ are valid escapes, so a sequence such as \n is rejected.
                default:
                    throw new IllegalArgumentException("Badly formatted name string.  Illegal \\ sequence: \\" + c);
                }
                break;
            case '|':
                fields.add(unescapedName.toString());
                unescapedName.setLength(0);
                break;
            case '{':
                // An unescaped '{' always fails, so every brace inside data must arrive escaped.
                throw new IllegalArgumentException("To include '{' in a string, you must escape it."
                                                   + " Are you sure you did not want a JSON object?");
            default:
                unescapedName.append(c);
                break;
            }
        }
        // Adds the last field, which has no closing '|'. For example, "Smith|A\|B" gives [Smith,
        // A|B], "a|" gives [a, ""], and an empty string gives one empty field.
        fields.add(unescapedName.toString());
        return fields;
    }

}
