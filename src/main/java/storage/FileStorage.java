package storage;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Files of the SDK, kept in the app's private "mrgs" directory.
 */
public final class FileStorage {
    private FileStorage() {
    }

    /**
     * The directory path with a trailing slash; created when missing.
     */
    public static String getDirectory() {
        File dir = new File(MRGService.getAppContext().getFilesDir(), "mrgs");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            MRGSLog.error("FileStorage couldn't create " + dir);
        }
        return dir.getAbsolutePath() + "/";
    }

    /**
     * Null when the file is missing or unreadable.
     */
    public static byte[] readBytes(String path) {
        return readBytes(new File(path));
    }

    public static byte[] readBytes(File file) {
        if (!file.isFile()) {
            return null;
        }
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            MRGSLog.error("FileStorage couldn't read " + file, e);
            return null;
        }
    }

    public static String readString(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Replaces the file's content; false when data is null or the write fails.
     */
    public static boolean writeBytes(byte[] data, String path) {
        if (data == null) {
            return false;
        }
        try {
            Files.write(new File(path).toPath(), data);
            return true;
        } catch (IOException e) {
            MRGSLog.error("FileStorage couldn't write " + path, e);
            return false;
        }
    }

    public static boolean exists(String path) {
        return new File(path).exists();
    }

    public static boolean delete(File file) {
        return file.delete();
    }
}
