package storage;

import android.content.Context;
import android.content.SharedPreferences;

import games.my.mrgs.MRGService;

public final class PreferenceStorage {
    private PreferenceStorage() {
    }

    public static SharedPreferences getPreferences(String name) {
        return MRGService.getAppContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static SharedPreferences getPreferences(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
