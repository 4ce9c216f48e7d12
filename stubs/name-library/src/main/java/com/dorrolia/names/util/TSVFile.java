// Stand-in for the outside name-matching library's tab-separated data files.
package com.dorrolia.names.util;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads a UTF-8 file of tab-separated lines; blank lines and lines starting with '#' are skipped.
 * A missing file has no lines.
 */
public final class TSVFile {
    private TSVFile() {
    }

    public static List<Line> read(File file) {
        List<Line> lines = new ArrayList<>();
        if (!file.exists()) {
            return lines;
        }
        try {
            for (String text : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                if (!text.isBlank() && !text.startsWith("#")) {
                    lines.add(new Line(text.split("\t")));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return lines;
    }

    /**
     * One line, as its columns.
     */
    public static final class Line {
        private final String[] data;

        public Line(String... data) {
            this.data = data;
        }

        public String[] getData() {
            return data;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Line that && Arrays.equals(data, that.data);
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(data);
        }

        @Override
        public String toString() {
            return String.join("\t", data);
        }
    }
}
