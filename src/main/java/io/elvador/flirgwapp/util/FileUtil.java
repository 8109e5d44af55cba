package io.elvador.flirgwapp.util;

import java.io.File;

public class FileUtil {
    /**
     * Deletes a file, or a folder with everything in it.
     */
    public static void deleteRecursive(File fileOrFolder) {
        File[] children = fileOrFolder.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        fileOrFolder.delete();
    }
}
