// Stand-in for the outside name-matching library's token score overrides (files in overrides/ of the BT root).
package com.dorrolia.rni.index.internal;

import com.dorrolia.names.parameters.ParameterUniverse;
import com.dorrolia.names.util.DataFileHook;
import com.dorrolia.names.util.TSVFile;
import com.dorrolia.util.NEConstants;

import java.util.List;
import java.util.Map;

/**
 * A key such as "eng_eng" or "eng_spa_PERSON" holds lines "token1 TAB token2 [TAB score|type[/force]]".
 * A line without a third column, or with the type cognate, nickname or variant, scores 1; suppress
 * scores 0.
 */
public final class TokenScoreOverride {
    private static final DataFiles FILES = new DataFiles("overrides");

    private TokenScoreOverride() {
    }

    /**
     * The hook serves every universe; the universe argument is not used.
     */
    public static void setDataFileHook(ParameterUniverse universe, DataFileHook hook) {
        FILES.setHook(hook);
    }

    public static Map<String, List<TSVFile.Line>> getStaticOverrides() {
        return FILES.allFileLines();
    }

    /**
     * The override score of the two normalized tokens, or null when no override names them. The
     * key with the entity type is tried before the one without.
     */
    public static Double lookup(String lang1, String lang2, int entityType, String token1, String token2) {
        String entity = NEConstants.toString(entityType);
        for (String key : new String[] {lang1 + "_" + lang2 + "_" + entity, lang2 + "_" + lang1 + "_" + entity,
            lang1 + "_" + lang2, lang2 + "_" + lang1}) {
            for (TSVFile.Line line : FILES.lines(key)) {
                String[] data = line.getData();
                if (data.length >= 2 && (data[0].equals(token1) && data[1].equals(token2)
                        || data[0].equals(token2) && data[1].equals(token1))) {
                    return data.length < 3 ? 1.0 : score(data[2].split("/")[0]);
                }
            }
        }
        return null;
    }

    private static double score(String scoreOrType) {
        switch (scoreOrType) {
            case "suppress": return 0.0;
            case "cognate":
            case "nickname":
            case "variant": return 1.0;
            default: return Double.parseDouble(scoreOrType);
        }
    }
}
