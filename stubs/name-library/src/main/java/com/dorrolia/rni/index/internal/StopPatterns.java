// Stand-in for the outside name-matching library's stopwords (files in stopwords/ of the BT root).
package com.dorrolia.rni.index.internal;

import com.dorrolia.names.parameters.ParameterUniverse;
import com.dorrolia.names.util.DataFileHook;
import com.dorrolia.names.util.TSVFile;
import com.dorrolia.util.NEConstants;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Keys "prefixes_eng" and "regexes_eng" (optionally with "_PERSON" etc.) hold one stopword a line: a
 * prefix is dropped from the start of a name, a token matching a regex is dropped anywhere. A name
 * never loses its last token.
 */
public final class StopPatterns {
    private static final DataFiles FILES = new DataFiles("stopwords");

    private StopPatterns() {
    }

    /**
     * The hook serves every universe; the universe argument is not used.
     */
    public static void setDataFileHook(ParameterUniverse universe, DataFileHook hook) {
        FILES.setHook(hook);
    }

    public static Map<String, List<TSVFile.Line>> getStaticStopwords() {
        return FILES.allFileLines();
    }

    public static List<String> strip(List<String> tokens, String language, int entityType) {
        List<String> kept = new ArrayList<>(tokens);
        String entity = "_" + NEConstants.toString(entityType);
        for (String suffix : new String[] {"", entity}) {
            for (TSVFile.Line line : FILES.lines("prefixes_" + language + suffix)) {
                List<String> prefix = List.of(line.getData()[0].split(" "));
                if (kept.size() > prefix.size() && kept.subList(0, prefix.size()).equals(prefix)) {
                    kept.subList(0, prefix.size()).clear();
                }
            }
            for (TSVFile.Line line : FILES.lines("regexes_" + language + suffix)) {
                for (Iterator<String> it = kept.iterator(); it.hasNext() && kept.size() > 1;) {
                    if (it.next().matches(line.getData()[0])) {
                        it.remove();
                    }
                }
            }
        }
        return kept;
    }
}
