// Stand-in for the outside name-matching library's hook that replaces the lines of its data files.
package com.dorrolia.names.util;

import java.util.Collection;
import java.util.concurrent.Callable;

/**
 * Supplies the lines of data-file keys in place of the files. The library asks outOfDate before
 * reading and re-reads the keys that getChangedKeys names.
 */
public interface DataFileHook {
    boolean outOfDate();

    Collection<String> getChangedKeys();

    /**
     * The lines of the key, or null to keep the file's lines (which original reads).
     */
    Iterable<TSVFile.Line> iterate(String key, int columns, Callable<Iterable<TSVFile.Line>> original);
}
