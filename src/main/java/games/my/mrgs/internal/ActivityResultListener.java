/*
 * Callback contract for handing an activity result to registered listeners.
 */
package games.my.mrgs.internal;

import android.app.Activity;
import android.content.Intent;

public interface ActivityResultListener {
    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

}
