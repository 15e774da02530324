package games.my.mrgs.tracker;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A profile for MRGSTracker.trackProfile: its fields as the JSON body of the profile event.
 */
public abstract class TrackerBase {
    @NonNull
    public abstract JSONObject toJson() throws JSONException;
}
