// Stand-in for the outside name-matching library's data-folder paths (BT root and overlay root).
package com.dorrolia.names.internal;

import java.io.File;

/**
 * Where the library's data lives. A file under the overlay root takes the place of the same file
 * under the BT root.
 */
public final class Pathnames {
    private static volatile String btRoot;
    private static volatile String overlayRoot;

    private Pathnames() {
    }

    public static void setBTRootDirectory(String path) {
        btRoot = path;
    }

    public static void setOverlayRootDirectory(String path) {
        overlayRoot = path;
    }

    public static String getBTRootDirectory() {
        return btRoot;
    }

    /**
     * The file at the relative path, from the overlay root if it is there, else from the BT root.
     */
    public static File dataFile(String relativePath) {
        if (overlayRoot != null && new File(overlayRoot, relativePath).exists()) {
            return new File(overlayRoot, relativePath);
        }
        return new File(btRoot, relativePath);
    }
}
