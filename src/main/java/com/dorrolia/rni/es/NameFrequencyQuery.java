package com.dorrolia.rni.es;

import com.dorrolia.util.ISO15924;
import com.dorrolia.util.LanguageCode;

/**
 * A name whose token frequencies are asked for; script and language may be null.
 */
public class NameFrequencyQuery {
    private final String name;
    private final ISO15924 script;
    private final LanguageCode language;

    public NameFrequencyQuery(String name, ISO15924 script, LanguageCode language) {
        this.name = name;
        this.script = script;
        this.language = language;
    }

    public String getName() {
        return name;
    }

    public ISO15924 getScript() {
        return script;
    }

    public LanguageCode getLanguage() {
        return language;
    }
}
