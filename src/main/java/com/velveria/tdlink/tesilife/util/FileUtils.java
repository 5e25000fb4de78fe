/*
 * Helpers for the file system: a recursive delete, a recursive copy of bundled assets onto
 * storage, and a flat listing of a folder. copyFileOrDir walks the asset tree by calling itself
 * for each child and hands each leaf to copyFile, which streams its bytes across in 4 KB chunks.
 */
package com.velveria.tdlink.tesilife.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.content.res.AssetManager;

public class FileUtils {

    /** Deletes a file or a folder with all it holds. */
    public static void DeleteRecursive(File file) {
        // Children go first because File.delete fails on a folder that is not empty; listFiles can
        // return null on an I/O error, and that case is skipped.
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    DeleteRecursive(child);
                }
            }
        }
        file.delete();
    }

    /** Copies an asset file or folder, with its sub-folders, to destDir/assetPath. */
    public static void copyFileOrDir(Context context, String assetPath, String destDir) {
        AssetManager assets = context.getAssets();
        try {
            String[] children = assets.list(assetPath);
            // AssetManager.list returns no entries for a plain file, so an empty listing is taken
            // to mean a file.
            if (children == null || children.length == 0) {
                copyFile(assets, assetPath, new File(destDir, assetPath));
            } else {
                new File(destDir, assetPath).mkdirs();
                for (String child : children) {
                    copyFileOrDir(context, assetPath + "/" + child, destDir);
                }
            }
        } catch (IOException e) {
            // The failure is printed and not rethrown; any files copied before it stay in place.
            e.printStackTrace();
        }
    }

    private static void copyFile(AssetManager assets, String assetPath, File dest) throws IOException {
        // Parent folders are made first so that FileOutputStream can create the file.
        dest.getParentFile().mkdirs();
        InputStream in = assets.open(assetPath);
        OutputStream out;
        // If the output cannot be opened, the asset stream is closed here, since the finally below
        // only runs once both streams are open.
        try {
            out = new FileOutputStream(dest);
        } catch (IOException e) {
            in.close();
            throw e;
        }
        try {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    /** The files and folders directly in dir. */
    public static List<File> getFiles(File dir) {
        List<File> files = new ArrayList<File>();
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                files.add(child);
            }
        }
        return files;
    }
}
