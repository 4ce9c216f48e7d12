/*
 * Checks that a name_score function builder carrying a fielded query name, a universe, a window
 * size allowance and a rescore restriction comes back equal after two round trips: written to an
 * Elasticsearch byte stream and read by the stream constructor, and rendered as JSON and read by
 * the builder's PARSER. The name library's root directory is set once before the test, because
 * building the query name reads from it.
 */
package com.dorrolia.rni.es;

import static org.junit.Assert.assertEquals;

import com.dorrolia.names.internal.Pathnames;
import com.dorrolia.rni.match.NameBuilder;
import com.dorrolia.util.LanguageCode;

import org.elasticsearch.common.bytes.BytesReference;
import org.elasticsearch.common.io.stream.BytesStreamOutput;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.xcontent.XContentFactory;
import org.elasticsearch.xcontent.XContentParser;
import org.elasticsearch.xcontent.XContentParserConfiguration;
import org.elasticsearch.xcontent.json.JsonXContent;
import org.junit.BeforeClass;
import org.junit.Test;

public class NameScoreFunctionBuilderTest {

    @BeforeClass
    public static void setBTRoot() {
        // The relative path resolves against the working directory, so the test must run from the
        // directory that holds the stubs folder.
        Pathnames.setBTRootDirectory("stubs/name-library/bt_root");
    }

    /**
     * A fielded query name with every option set comes back equal from the stream and from JSON.
     */
    @Test
    public void builderSurvivesStreamAndJsonRoundTrips() throws Exception {
        // Every setter is called so that a field dropped by either round trip makes the equality
        // check fail.
        NameScoreFunctionBuilder written = new NameScoreFunctionBuilder("name")
                .queryName(NameBuilder.data(null).setFieldedData(new String[] {"Smith", "J|on"})
                        .language(LanguageCode.ENGLISH).uid("7").buildAndComplete())
                .universe("strict").windowSizeAllowance(0.5).scoreToRescoreRestriction(2);

        BytesStreamOutput out = new BytesStreamOutput();
        written.writeTo(out);
        // The stream constructor has to read the fields in the same order that writeTo wrote them;
        // the comparison relies on the builder's equals covering every field.
        assertEquals(written, new NameScoreFunctionBuilder(out.bytes().streamInput()));

        XContentBuilder json = XContentFactory.jsonBuilder().startObject();
        written.toXContent(json, ToXContent.EMPTY_PARAMS).endObject();
        try (XContentParser parser = JsonXContent.jsonXContent.createParser(XContentParserConfiguration.EMPTY,
                BytesReference.bytes(json).streamInput())) {
            // The three calls step past the wrapping object opened above and the next two tokens,
            // so PARSER starts where it reads the function's own settings.
            parser.nextToken();
            parser.nextToken();
            parser.nextToken();
            assertEquals(written, NameScoreFunctionBuilder.PARSER.fromXContent(parser));
        }
    }
}
