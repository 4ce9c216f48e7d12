/*
 * Checks the rules that TokenOverrideDoc.Builder applies in build: the two languages are put in
 * order, tokens are lowercased and follow their language, and the key and the stored line encode
 * entity type, selector, score, type and force. The last test has each builder break one rule and
 * expects UnprocessableRequestException from build.
 */
package com.dorrolia.rni.es.dynamic.overrides;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.dorrolia.rni.es.UnprocessableRequestException;

import org.junit.Test;

public class TokenOverrideDocTest {

    /**
     * Fills in only the four required settings; each test chains its optional settings onto the
     * returned builder.
     */
    private static TokenOverrideDoc.Builder override(String lang1, String token1, String lang2, String token2) {
        return new TokenOverrideDoc.Builder().setLang1(lang1).setToken1(token1).setLang2(lang2).setToken2(token2);
    }

    @Test
    public void languagesAndTokensAreOrdered() {
        // Within one language the tokens are lowercased and then sorted, so "William" and "Bill"
        // become token1 "bill" and token2 "william".
        TokenOverrideDoc sameLanguage = override("eng", "William", "eng", "Bill").build();
        assertEquals("bill", sameLanguage.getToken1());
        assertEquals("william", sameLanguage.getToken2());

        // The language codes go in alphabetical order, deu before eng, and each token moves with
        // its language, so "Johann" becomes token1.
        TokenOverrideDoc englishLast = override("eng", "John", "deu", "Johann").build();
        assertEquals("deu_eng", englishLast.getKey());
        assertEquals("johann", englishLast.getToken1());

        // Here spa was given first, but eng still leads the key because the codes are ordered
        // alphabetically and not by the order of the arguments.
        assertEquals("eng_spa", override("spa", "Juan", "eng", "John").build().getKey());
    }

    @Test
    public void keyAndLineCarryScoreTypeForceEntityAndSelector() {
        TokenOverrideDoc scored = override("eng", "a", "deu", "b").setScore(0.5).setForce(true)
                .setEntityType("PERSON").setSelector("x1").build();
        // The key is the ordered languages, then an underscore and the entity type, then a hyphen
        // and the selector.
        assertEquals("deu_eng_PERSON-x1", scored.getKey());
        // The line is the two tokens and the score, separated by tabs, with "/force" after the
        // score; "b" comes first because its language, deu, comes first.
        assertEquals("b\ta\t0.5/force", scored.getLine());

        TokenOverrideDoc typed = override("eng", "Bob", "eng", "Robert").setType("Nickname").build();
        assertEquals("eng_eng", typed.getKey());
        // A lowercased type takes the place of the score in the line.
        assertEquals("bob\trobert\tnickname", typed.getLine());
    }

    @Test
    public void invalidOverridesAreRejected() {
        // In order, the rules broken are: an unknown language, a score above 1, a score together
        // with a type, force without a score, an unknown type, a null token, a token of only dots
        // and spaces, a selector with a hyphen, and an unknown entity type.
        for (TokenOverrideDoc.Builder invalid : new TokenOverrideDoc.Builder[] {
            override("zz", "a", "eng", "b"),
            override("eng", "a", "eng", "b").setScore(1.5),
            override("eng", "a", "eng", "b").setScore(0.5).setType("nickname"),
            override("eng", "a", "eng", "b").setForce(true),
            override("eng", "a", "eng", "b").setType("alias"),
            override("eng", "a", "eng", null),
            override("eng", "a", "eng", " ... "),
            override("eng", "a", "eng", "b").setSelector("x-1"),
            override("eng", "a", "eng", "b").setEntityType("ANIMAL")}) {
            assertThrows(UnprocessableRequestException.class, invalid::build);
        }
    }
}
