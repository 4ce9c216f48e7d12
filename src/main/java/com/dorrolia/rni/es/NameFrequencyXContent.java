/*
 * Turns a JSON name frequency request body into a NameFrequencyQuery: the name is required, and
 * optional script and language codes are looked up as their types.
 */
package com.dorrolia.rni.es;

import com.dorrolia.util.ISO15924;
import com.dorrolia.util.LanguageCode;

import java.io.IOException;
import java.util.Map;

import org.elasticsearch.xcontent.XContentParser;

/**
 * Reads the body of a name frequency request.
 */
public final class NameFrequencyXContent {

    private NameFrequencyXContent() {
    }

    /**
     * Body {"name": "...", "script": "Latn", "language": "eng"}; script and language are optional.
     */
    public static NameFrequencyQuery parseNameFrequencyQuery(XContentParser parser) throws IOException {
        // mapStrings reads the whole body object as string values.
        Map<String, String> body = parser.mapStrings();
        String name = body.get("name");
        // A missing name fails before either code is looked up.
        if (name == null) {
            throw new IllegalArgumentException("Name frequency query requires [name]");
        }
        String script = body.get("script");
        String language = body.get("language");
        // Absent codes stay null instead of being looked up.
        return new NameFrequencyQuery(name, script == null ? null : ISO15924.valueOf(script),
                language == null ? null : LanguageCode.lookupByISO639(language));
    }
}
