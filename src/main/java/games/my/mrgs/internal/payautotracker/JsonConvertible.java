/*
 * Contract for objects that can turn themselves into a JSONObject.
 */
package games.my.mrgs.internal.payautotracker;

import org.json.JSONException;
import org.json.JSONObject;

public interface JsonConvertible {

    JSONObject toJson() throws JSONException;

}
