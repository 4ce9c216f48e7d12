// Stand-in for the outside name-matching library's frequencies of a name's tokens.
package com.dorrolia.rni.frequency;

import com.dorrolia.util.ISO15924;
import com.dorrolia.util.LanguageCode;

import java.util.List;

public class NameFrequencyResult {
    private final String name;
    private final ISO15924 script;
    private final LanguageCode language;
    private final List<TokenFrequencyResult> tokenFrequencies;

    public NameFrequencyResult(String name, ISO15924 script, LanguageCode language,
                               List<TokenFrequencyResult> tokenFrequencies) {
        this.name = name;
        this.script = script;
        this.language = language;
        this.tokenFrequencies = tokenFrequencies;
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

    public List<TokenFrequencyResult> getTokenFrequencies() {
        return tokenFrequencies;
    }
}
