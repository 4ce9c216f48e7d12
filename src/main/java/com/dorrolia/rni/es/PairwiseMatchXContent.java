/*
 * Reads a pairwise match request body into a PairwiseMatchQuery. The body is read one field at a
 * time: each data value is read by parseData according to the match type, the parameters are
 * flattened to strings, and the universe is resolved by name. Unknown fields, unknown universes
 * and missing data values are rejected with IllegalArgumentException.
 */
package com.dorrolia.rni.es;

import com.dorrolia.names.parameters.ParameterUniverse;
import com.dorrolia.names.parameters.internal.ParameterProfile;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.elasticsearch.common.geo.GeoUtils;
import org.elasticsearch.xcontent.XContentParser;

/**
 * Reads the body of a pairwise match request.
 */
public final class PairwiseMatchXContent {

    private PairwiseMatchXContent() {
    }

    /**
     * Body {"data1": v1, "data2": v2, "parameters": {...}, "universe": "u"}; the values are read as
     * the match type says.
     */
    public static PairwiseMatchQuery<?> parsePairwiseMatchQuery(XContentParser parser, PairwiseMatchType matchType)
            throws IOException {
        Object data1 = null;
        Object data2 = null;
        Map<String, String> parameters = null;
        ParameterUniverse universe = null;
        // A fresh parser is moved onto START_OBJECT, so that the loop's nextToken lands on the
        // first field name; the loop stops at END_OBJECT.
        if (parser.currentToken() == null) {
            parser.nextToken();
        }
        while (parser.nextToken() == XContentParser.Token.FIELD_NAME) {
            String field = parser.currentName();
            // Moves onto the field's value before dispatching on the field name.
            parser.nextToken();
            switch (field) {
                case "data1" -> data1 = parseData(parser, matchType);
                case "data2" -> data2 = parseData(parser, matchType);
                case "parameters" -> {
                    parameters = new HashMap<>();
                    // Reads the nested object whole; each value goes through String.valueOf, so
                    // 0.5 becomes "0.5" and a JSON null becomes "null".
                    for (Map.Entry<String, Object> parameter : parser.map().entrySet()) {
                        parameters.put(parameter.getKey(), String.valueOf(parameter.getValue()));
                    }
                }
                case "universe" -> {
                    universe = ParameterProfile.getUniverse(parser.text());
                    if (universe == null) {
                        throw new IllegalArgumentException("Unknown parameter universe [" + parser.text() + "]");
                    }
                }
                default -> throw new IllegalArgumentException("Unknown field [" + field + "]");
            }
        }
        // A field given twice keeps its last value; only a missing data value is rejected.
        if (data1 == null || data2 == null) {
            throw new IllegalArgumentException("Pairwise match requires [data1] and [data2]");
        }
        return new PairwiseMatchQuery<>(data1, data2, parameters, universe);
    }

    /**
     * One value, read as the match type says, from the parser positioned on it.
     */
    public static Object parseData(XContentParser parser, PairwiseMatchType matchType) throws IOException {
        if (matchType == PairwiseMatchType.RNI_NAME) {
            // Only the first parsed name or date is kept.
            return NameXContentParser.parse(parser).get(0);
        } else if (matchType.isDate()) {
            return DateXContentParser.parseDateSpecs(parser, null, matchType).get(0);
        } else if (matchType.isString()) {
            return parser.text();
        } else if (matchType.isNumber()) {
            return parser.numberValue();
        } else if (matchType == PairwiseMatchType.BOOLEAN) {
            return parser.booleanValue();
        } else {
            // Every match type not handled above is read as a geo point.
            return GeoUtils.parseGeoPoint(parser);
        }
    }
}
