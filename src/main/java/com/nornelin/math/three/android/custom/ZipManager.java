package com.nornelin.math.three.android.custom;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Extracts a zip under a folder, keeping the entries' relative paths (a section zip holds
 * "data/..." entries, which land where Helpers.checkFileIsLocal looks for them).
 */
public class ZipManager {

    private static final String TAG = "ZipManager";

    /**
     * Existing files are replaced. Errors are logged, not thrown; entries written before an error
     * stay.
     */
    public static void unzip(File zipFile, File destinationDir) {
        ZipInputStream zis = null;
        try {
            zis = new ZipInputStream(new FileInputStream(zipFile));
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                File target = new File(destinationDir, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                File parent = target.getParentFile();
                if (parent != null && !parent.exists()) parent.mkdirs();
                OutputStream out = new FileOutputStream(target);
                try {
                    int n;
                    while ((n = zis.read(buffer)) != -1) out.write(buffer, 0, n);
                } finally {
                    out.close();
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "unzip " + zipFile + " " + e.toString());
        } finally {
            if (zis != null) {
                try {
                    zis.close();
                } catch (IOException e) {
                    Log.e(TAG, e.toString());
                }
            }
        }
    }
}
