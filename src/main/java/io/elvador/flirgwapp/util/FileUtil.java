/*
 * Deletes files and whole folder trees depth first, with a guard that limits deletion to one
 * direct child of a given folder.
 */
package io.elvador.flirgwapp.util;

import java.io.File;
import java.io.IOException;

public class FileUtil {
    /**
     * Deletes a file, or a folder with everything in it.
     */
    public static void deleteRecursive(File fileOrFolder) {
        // listFiles gives null for a plain file or an unreadable folder, so those skip the loop.
        File[] children = fileOrFolder.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        fileOrFolder.delete();
    }

    /**
     * Deletes name, a file or a folder with everything in it, from folder. A name that leads out
     * of folder, or to folder itself, deletes nothing.
     */
    public static void deleteInside(File folder, String name) {
        File target = new File(folder, name);
        try {
            // Canonical paths resolve ".." and symbolic links. The parent must be folder itself,
            // so a nested name such as "a/b" also deletes nothing.
            if (folder.getCanonicalFile().equals(target.getCanonicalFile().getParentFile())) {
                deleteRecursive(target);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
