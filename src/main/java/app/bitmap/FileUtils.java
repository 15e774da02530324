/*
 * Deletes a directory tree depth first, because File.delete only removes an empty directory; the
 * result reports only whether the top directory itself was removed.
 */
package app.bitmap;

import java.io.File;

public abstract class FileUtils {

    public static boolean deleteRecursively(File dir) {
        if (dir.exists() && dir.isDirectory()) {
            deleteChildren(dir.listFiles());
            return dir.delete();
        } else {
            return false;
        }
    }

    private static void deleteChildren(File... children) {
        // listFiles returns null on an I/O error; that case is skipped.
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    deleteRecursively(child);
                } else {
                    child.delete();
                }
            }
        }
    }
}
