package games.my.mrgs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Turns a map into bytes and back (Java serialization), for the SDK's stored files.
 */
public final class MRGSArchive {
    private final byte[] data;

    private MRGSArchive(byte[] data) {
        this.data = data;
    }

    public static MRGSArchive archive(Object object) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        } catch (IOException e) {
            MRGSLog.error("MRGSArchive couldn't archive the object", e);
            return null;
        }
        return new MRGSArchive(bytes.toByteArray());
    }

    public static MRGSArchive fromObject(Object object) {
        return archive(object);
    }

    public static MRGSArchive fromData(byte[] data) {
        return new MRGSArchive(data);
    }

    /**
     * Null for null or unreadable bytes.
     */
    public static Object unarchive(byte[] data) {
        if (data == null) {
            return null;
        }
        try {
            return fromData(data).readObject();
        } catch (Exception e) {
            MRGSLog.error("MRGSArchive couldn't unarchive the data", e);
            return null;
        }
    }

    public byte[] toByteArray() {
        return data;
    }

    public byte[] toData() {
        return data;
    }

    public Object readObject() throws IOException, ClassNotFoundException {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
            return in.readObject();
        }
    }
}
