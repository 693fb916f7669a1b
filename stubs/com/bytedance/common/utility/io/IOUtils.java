// Stand-in for the vendor utility library's file helpers.
package com.bytedance.common.utility.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public final class IOUtils {
    private IOUtils() {
    }

    /** Copies source over target, making target's directory; false when it fails. */
    public static boolean copyFile(File source, File target) {
        try {
            target.getParentFile().mkdirs();
            Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean copyFile(String source, String target) {
        return copyFile(new File(source), new File(target));
    }

    public static boolean deleteFile(String path) {
        return path != null && new File(path).delete();
    }
}
