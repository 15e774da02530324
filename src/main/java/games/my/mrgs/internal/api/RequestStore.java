/*
 * Persists queued Requests in request_buf.buf under the FileStorage directory. saveRequests turns
 * each request into JSON with RequestUtils.toJson, encrypts the array with MRGSUtils.encrypt under
 * a key built by xorDecode, and overwrites the file. loadRequests reads the file, decrypts it and
 * parses it back with requestFromJson. Both methods are synchronized on the store, so a load and a
 * save on one instance cannot interleave.
 */
package games.my.mrgs.internal.api;

import android.util.Log;

import games.my.mrgs.MRGSUtils;
import storage.FileStorage;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class RequestStore {
    public static final int[] xorKey;
    static {
        // Placeholder key material for the request buffer file.
        xorKey = new int[]{0, 0, 0, 0, 0, 0, 0, 0};
    }

    private String xorDecode(int[] data) {
        String result = "";

        for(int i = 0; i < data.length; ++i) {
            // Operator precedence makes this data[i] ^ (i + 39), since + binds tighter than ^.
            result = result + (char)(data[i] ^ i + 39);
        }

        return result;
    }

    public synchronized List loadRequests() {
        List<Request> requests = new ArrayList();
        byte[] persisted = FileStorage.readBytes(FileStorage.getDirectory() + "request_buf.buf");
        // A missing file, a failed decrypt or an unparsable array gives an empty list; a single
        // bad entry is logged and skipped.
        if (persisted != null) {
            byte[] decoded = MRGSUtils.decrypt(persisted, xorDecode(xorKey).getBytes());
            if (decoded != null) {
                try {
                    String json = new String(decoded, Charset.forName("utf-8"));
                    JSONArray reqs = new JSONArray(json);

                    for(int i = 0; i < reqs.length(); ++i) {
                        try {
                            requests.add(RequestUtils.requestFromJson(reqs.getJSONObject(i)));
                        } catch (Exception e) {
                            Log.e("MRGService", e.getMessage(), e);
                        }
                    }
                } catch (Exception e) {
                    Log.e("MRGService", e.getMessage(), e);
                }
            }
        }

        return requests;
    }

    public synchronized void saveRequests(List requests) throws IOException {
        JSONArray reqs = new JSONArray();
        Iterator iterator = requests.iterator();

        while(iterator.hasNext()) {
            Request req = (Request)iterator.next();

            try {
                // An entry that hits a JSONException is logged and left out, while an IOException
                // from writing a body propagates and the file is not written.
                reqs.put(RequestUtils.toJson(req));
            } catch (JSONException e) {
                Log.e("MRGService", e.getMessage(), e);
            }
        }

        byte[] data = MRGSUtils.encrypt(reqs.toString().getBytes(), xorDecode(xorKey).getBytes());
        FileStorage.writeBytes(data, FileStorage.getDirectory() + "request_buf.buf");
    }
}
