// Stand-in for the outside name-matching library's ISO 15924 script codes.
package com.dorrolia.util;

import java.lang.Character.UnicodeScript;

/**
 * The scripts the stand-in knows; Zyyy is the common (undetermined) script.
 */
public enum ISO15924 {
    Zyyy, Latn, Cyrl, Grek, Arab, Hebr, Hani, Hira, Kana, Jpan, Hang, Kore, Thai;

    /**
     * The script of the first letter of the text that has one, else Zyyy.
     */
    public static ISO15924 detect(String text) {
        for (int i = 0; i < text.length(); i++) {
            UnicodeScript script = UnicodeScript.of(text.charAt(i));
            switch (script) {
                case LATIN: return Latn;
                case CYRILLIC: return Cyrl;
                case GREEK: return Grek;
                case ARABIC: return Arab;
                case HEBREW: return Hebr;
                case HAN: return Hani;
                case HIRAGANA: return Hira;
                case KATAKANA: return Kana;
                case HANGUL: return Hang;
                case THAI: return Thai;
                default: break;
            }
        }
        return Zyyy;
    }
}
