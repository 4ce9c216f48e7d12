/*
 * Checks StopwordDoc.Builder: the stopword is trimmed and lowercased, the key joins the lowercased
 * stopword type, the language and an optional entity type, and build throws
 * UnprocessableRequestException on bad input.
 */
package com.dorrolia.rni.es.dynamic.stopwords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.dorrolia.rni.es.UnprocessableRequestException;

import org.junit.Test;

public class StopwordDocTest {

    @Test
    public void stopwordsAreNormalizedAndKeyedByTypeLanguageAndEntity() {
        StopwordDoc prefix = new StopwordDoc.Builder().setLanguage("eng").setStopword(" Mr. ")
                .setStopwordType("prefixes").build();
        // " Mr. " is trimmed and lowercased and loses its period, which leaves "mr".
        assertEquals("mr", prefix.getStopword());
        assertEquals("prefixes_eng", prefix.getKey());

        StopwordDoc regex = new StopwordDoc.Builder().setLanguage("eng").setStopword("JR\\.?")
                .setStopwordType("Regexes").setEntityType("PERSON").build();
        // A regex is lowercased but keeps its backslash and period, because these are part of the
        // pattern.
        assertEquals("jr\\.?", regex.getStopword());
        // The type "Regexes" is lowercased in the key, and the entity type follows the language
        // after another underscore.
        assertEquals("regexes_eng_PERSON", regex.getKey());
    }

    @Test
    public void invalidStopwordsAreRejected() {
        // Rejected in turn: the unknown language "zz", the type "suffixes", a blank stopword, and
        // a stopword made only of periods.
        for (StopwordDoc.Builder invalid : new StopwordDoc.Builder[] {
            new StopwordDoc.Builder().setLanguage("zz").setStopword("mr").setStopwordType("prefixes"),
            new StopwordDoc.Builder().setLanguage("eng").setStopword("mr").setStopwordType("suffixes"),
            new StopwordDoc.Builder().setLanguage("eng").setStopword("  ").setStopwordType("prefixes"),
            new StopwordDoc.Builder().setLanguage("eng").setStopword("...").setStopwordType("prefixes")}) {
            assertThrows(UnprocessableRequestException.class, invalid::build);
        }
    }
}
