/*
 * Extracts every zip entry into the directory StoragePaths picks for the plugin's name and
 * version. It recreates folders and copies file contents with StreamUtils.copy.
 */
package com.bytedance.flutter.dynamicart.util;

import com.bytedance.flutter.dynamicart.log.Logger;
import com.bytedance.flutter.dynamicart.manage.PluginInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Unpacks a plugin package into the plugin's directory.
 */
public class PluginUnpacker {

    /** Whether every entry was written. */
    public static boolean unpack(PluginInfo info, File zip) {
        File dir = StoragePaths.getPluginDir(info);
        // try-with-resources closes the zip whether extraction ends normally or with an exception.
        try (ZipFile zipFile = new ZipFile(zip)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File target = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // Parent folders are created even when the zip lists no directory entry for them.
                target.getParentFile().mkdirs();
                try (InputStream in = zipFile.getInputStream(entry); OutputStream out = new FileOutputStream(target)) {
                    StreamUtils.copy(in, out);
                }
            }
            return true;
        } catch (IOException e) {
            Logger.error("PluginUnpacker", "unpack " + zip + " failed", e);
            // An IOException stops extraction at the failing entry; files already written stay on
            // disk and false is returned.
            return false;
        }
    }
}
