// Stand-in for the outside name-matching library's token frequencies (tables in frequency/ of the BT root).
package com.dorrolia.rni.frequency;

import com.dorrolia.names.internal.Pathnames;
import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.names.util.TSVFile;
import com.dorrolia.rni.index.NameStringNormalizer;
import com.dorrolia.rni.match.Name;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A table "frequency/eng.txt" holds "token TAB count" lines. A token's frequency is its count per
 * frequencyScale tokens of the table; a token the table lacks has minimumTokenFrequency and an
 * error.
 */
public class NameFrequency {
    private static final Map<String, Map<String, Long>> TABLES = new ConcurrentHashMap<>();
    private final ParameterProfile profile;

    public NameFrequency(ParameterProfile profile) {
        this.profile = profile;
    }

    /**
     * The name must be complete: it has a language and a script.
     */
    public NameFrequencyResult getNameFrequency(Name name, boolean explainInfo) {
        String language = name.getLanguage().ISO639_3();
        Map<String, Long> table = table(language);
        long total = Math.max(1, table.values().stream().mapToLong(Long::longValue).sum());
        String scale = profile.get("frequencyScale");
        String minimum = profile.get("minimumTokenFrequency");
        List<TokenFrequencyResult> tokens = new ArrayList<>();
        for (String token : NameStringNormalizer.tokenize(NameStringNormalizer.normalize(name.getText(),
                name.getLanguage(), name.getScript(), name.getEntityType()))) {
            Long count = table.get(token);
            double frequency = count == null ? Double.parseDouble(minimum) : count * Double.parseDouble(scale) / total;
            TokenFrequencyResult.FrequencyScoreExplainInfo explain = explainInfo
                    ? new TokenFrequencyResult.FrequencyScoreExplainInfo(List.of(
                        new FrequencyScoreParameterInfo("frequencyScale", scale),
                        new FrequencyScoreParameterInfo("minimumTokenFrequency", minimum)))
                    : null;
            tokens.add(new TokenFrequencyResult(token, frequency,
                    count == null ? "Token not found in the " + language + " frequency table" : null, explain));
        }
        return new NameFrequencyResult(name.getText(), name.getScript(), name.getLanguage(), tokens);
    }

    /**
     * The order of magnitude of the token's count: 0 for a token the table lacks.
     */
    public static int bin(String language, String token) {
        Long count = table(language).get(token);
        return count == null ? 0 : (int) Math.log10(count) + 1;
    }

    private static Map<String, Long> table(String language) {
        return TABLES.computeIfAbsent(language, l -> {
            Map<String, Long> counts = new HashMap<>();
            for (TSVFile.Line line : TSVFile.read(Pathnames.dataFile("frequency" + File.separator + l + ".txt"))) {
                counts.put(line.getData()[0], Long.valueOf(line.getData()[1]));
            }
            return counts;
        });
    }
}
