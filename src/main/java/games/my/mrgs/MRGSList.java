/*
 * Keeps a list of objects in a file. save serializes the list with Java object serialization,
 * encrypts the bytes and writes them under the given key. open reads that file, decrypts it and
 * deserializes it back. Both methods derive the key the same way from an encoded string. Every
 * element must be Serializable, or save logs the error and writes nothing.
 */
package games.my.mrgs;

import android.util.Log;

import games.my.mrgs.internal.EncodedStrings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.StreamCorruptedException;
import java.util.ArrayList;

import storage.FileStorage;

public class MRGSList extends ArrayList<Object>
{
    /**
     * With a fixed serialVersionUID, files written earlier can still be deserialized after
     * compatible changes to the class.
     */
    private static final long serialVersionUID = 1L;

    public MRGSList(int initialCapacity)
    {
        super(initialCapacity);
    }

    public void save(String key)
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream e = null;

        try
        {
            e = new ObjectOutputStream(baos);
        }
        catch (IOException ex) {
            Log.e("MRGService", ex.getMessage(), ex);
        }

        if (e != null)
        {
            try
            {
                e.writeObject(this);
            }
            catch (IOException ex)
            {
                Log.e("MRGService", ex.getMessage(), ex);
                // When serialization fails, FileStorage is not called, so nothing new is written
                // under this key.
                return;
            }
        }
        // This holds the whole serialized list, or no bytes if creating the stream above
        // failed. Either way the bytes are still encrypted and written.
        byte[] serialized = baos.toByteArray();
        // This must use the same key derivation as open, or saved files cannot be decrypted.
        byte[] hash = EncodedStrings.decodeString(EncodedStrings.encodedString3).getBytes();

        serialized = MRGSUtils.encrypt(serialized, hash);
        FileStorage.writeBytes(serialized,  key);
    }


    public MRGSList()
    {
    }

    public static MRGSList open(String key)
    {
        MRGSList decoded = null;
        // A null here means nothing is stored under the key, and open then returns null.
        byte[] serialized = FileStorage.readBytes(key);
        if (serialized != null)
        {
            byte[] hash = EncodedStrings.decodeString(EncodedStrings.encodedString3).getBytes();
            serialized = MRGSUtils.decrypt(serialized, hash);
            // Starts as true so that a null decrypt result simply returns null. Inside the try it
            // becomes true only after readObject and the cast both succeed.
            boolean isDecoded = true;
            if(serialized != null)
            {
                isDecoded = false;
                ByteArrayInputStream bais = new ByteArrayInputStream(serialized);

                try {
                    ObjectInputStream ois = new ObjectInputStream(bais);
                    // If the stored object is not an MRGSList, the cast throws ClassCastException,
                    // which the Exception handler below catches.
                    decoded = (MRGSList) ois.readObject();
                    isDecoded = true;
                }
                catch(StreamCorruptedException ex) {
                    Log.e("MRGService", ex.getMessage(), ex);
                }
                catch(OptionalDataException ex) {
                    Log.e("MRGService", ex.getMessage(), ex);
                }
                catch(ClassNotFoundException ex) {
                    Log.e("MRGService", ex.getMessage(), ex);
                }
                catch(IOException ex) {
                    Log.e("MRGService", ex.getMessage(), ex);
                }
                catch (Exception ex) {
                    Log.e("MRGService", ex.getMessage(), ex);
                }
                catch (Throwable ex) {
                    Log.e("MRGService", ex.getMessage(), ex);
                }
            }

            // Drops any partly set result so that every failure path returns null.
            if(!isDecoded) {
                decoded = null;
            }
        }
        return decoded;
    }

}
