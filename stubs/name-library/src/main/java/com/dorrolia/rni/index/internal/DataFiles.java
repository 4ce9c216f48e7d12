// Stand-in for the outside name-matching library: the keyed data files of one folder of the BT root.
package com.dorrolia.rni.index.internal;

import com.dorrolia.names.internal.Pathnames;
import com.dorrolia.names.util.DataFileHook;
import com.dorrolia.names.util.TSVFile;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each key is a file "key.txt" in the folder. A registered hook replaces a key's lines; when the
 * hook is out of date its changed keys are read again.
 */
final class DataFiles {
    private final String folder;
    private final Map<String, Iterable<TSVFile.Line>> cache = new ConcurrentHashMap<>();
    private volatile DataFileHook hook;

    DataFiles(String folder) {
        this.folder = folder;
    }

    void setHook(DataFileHook dataFileHook) {
        hook = dataFileHook;
        cache.clear();
    }

    Iterable<TSVFile.Line> lines(String key) {
        DataFileHook current = hook;
        if (current != null && current.outOfDate()) {
            current.getChangedKeys().forEach(cache::remove);
        }
        return cache.computeIfAbsent(key, k -> {
            Iterable<TSVFile.Line> lines = current == null ? null : current.iterate(k, -1, () -> fileLines(k));
            return lines != null ? lines : fileLines(k);
        });
    }

    List<TSVFile.Line> fileLines(String key) {
        return TSVFile.read(Pathnames.dataFile(folder + File.separator + key + ".txt"));
    }

    /**
     * The lines of every file in the folder, by key.
     */
    Map<String, List<TSVFile.Line>> allFileLines() {
        Map<String, List<TSVFile.Line>> all = new TreeMap<>();
        File[] files = Pathnames.dataFile(folder).listFiles((dir, name) -> name.endsWith(".txt"));
        for (File file : files == null ? new File[0] : files) {
            String key = file.getName().substring(0, file.getName().length() - ".txt".length());
            all.put(key, fileLines(key));
        }
        return all;
    }
}
