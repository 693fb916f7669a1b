// Stand-in for the vendor utility library's directory helpers.
package com.bytedance.common.utility.io;

import java.io.File;

public final class FileUtils {
    private FileUtils() {
    }

    /** Deletes the directory and everything in it. */
    public static void removeDir(String path) {
        clearDir(path);
        new File(path).delete();
    }

    /** Deletes everything in the directory, keeping it. */
    public static void clearDir(String path) {
        File[] children = new File(path).listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                removeDir(child.getPath());
            } else {
                child.delete();
            }
        }
    }
}
