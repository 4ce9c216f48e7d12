/*
 * Writes one fielded Name to JSON with NameXContent.addNameToBuilder, reads it back with
 * NameXContentParser.parse, and compares only the fielded data of the two names. The name
 * library's root directory is set once before the test.
 */
package com.dorrolia.rni.es;

import static org.junit.Assert.assertArrayEquals;

import com.dorrolia.names.internal.Pathnames;
import com.dorrolia.util.ISO15924;
import com.dorrolia.util.LanguageCode;

import java.util.List;

import org.elasticsearch.common.bytes.BytesReference;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.xcontent.XContentFactory;
import org.elasticsearch.xcontent.XContentParser;
import org.elasticsearch.xcontent.XContentParserConfiguration;
import org.elasticsearch.xcontent.json.JsonXContent;
import org.junit.BeforeClass;
import org.junit.Test;

public class NameXContentTest {

    @BeforeClass
    public static void setBTRoot() {
        Pathnames.setBTRootDirectory("stubs/name-library/bt_root");
    }

    /**
     * An rni-elastic name with fielded data is read back by NameXContentParser with the same fields.
     */
    @Test
    public void fieldedNameSurvivesJsonRoundTrip() throws Exception {
        // The constructor takes ten positional arguments; only the fielded data, the language, the
        // script Latn and the uid "7" are set, and the rest are null or 0.
        Name written = new Name(null, new String[] {"Smith", "J|on"}, LanguageCode.ENGLISH, null, ISO15924.Latn,
                "7", 0, null, null, null);
        XContentBuilder json = XContentFactory.jsonBuilder();
        // No object is started on the builder first, so the parser reads whatever value
        // addNameToBuilder writes at the top level.
        NameXContent.addNameToBuilder(json, List.of(written));
        try (XContentParser parser = JsonXContent.jsonXContent.createParser(XContentParserConfiguration.EMPTY,
                BytesReference.bytes(json).streamInput())) {
            // The parsed list's first name is compared array element by element, so "J|on" has to
            // keep its pipe through the round trip.
            assertArrayEquals(written.getFieldedData(), NameXContentParser.parse(parser).get(0).getFieldedData());
        }
    }
}
