/*
 * Holds a file array and a separate count, both stored as given and returned by plain getters.
 */
package cache.files;

import java.io.File;

public class FileBatch {
    private File[] files;
    private int count;

    public FileBatch(File[] files, int count) {
        this.files = files;
        this.count = count;
    }

    public File[] getFiles() {
        return this.files;
    }

    public int getCount() {
        return this.count;
    }
}
