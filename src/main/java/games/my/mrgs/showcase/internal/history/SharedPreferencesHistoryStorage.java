/*
 * Persists the history list as one JSON array string in a private SharedPreferences file. Each
 * element is the map produced by HistoryItem.toMap, and read parses the elements back through
 * HistoryItem.fromMap.
 */
package games.my.mrgs.showcase.internal.history;

import android.content.Context;
import android.content.SharedPreferences;

import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.utils.MRGSJson;

import java.util.ArrayList;
import java.util.List;

import storage.StringUtils;

class SharedPreferencesHistoryStorage implements HistoryStorage {
    private final Context context;

    public SharedPreferencesHistoryStorage(Context context) {
        this.context = context;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("mrgs.showcase.history", Context.MODE_PRIVATE);
    }

    @Override
    public void save(Object items) {
        saveList((List) items);
    }

    @Override
    public List read() {
        List items = new ArrayList();

        // A missing key returns the empty default, so a first read yields an empty list. A parse
        // result of null also leaves the list empty.
        String json = prefs().getString("showed_adverts", "");
        if (!StringUtils.isEmpty(json)) {
            ArrayList array = MRGSJson.listWithString(json);
            if (array != null) {
                for (Object obj : array) {
                    // Each array element is cast to MRGSMap before conversion, so elements are
                    // assumed to be JSON objects.
                    HistoryItem item = HistoryItem.fromMap((MRGSMap) obj);
                    items.add(item);
                }
            }
        }
        return items;
    }

    public void saveList(List items) {
        MRGSList array = new MRGSList(items.size());
        for (HistoryItem item : (List<HistoryItem>) items) {
            array.add(item.toMap());
        }
        String json = MRGSJson.stringWithList(array);
        // apply writes asynchronously, so save returns before the data reaches disk. Each save
        // overwrites the whole previous list.
        prefs().edit().putString("showed_adverts", json).apply();
    }
}
