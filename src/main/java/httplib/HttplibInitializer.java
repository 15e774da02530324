package httplib;

import android.util.Log;

import com.unity.httplib.jni.Services;

/**
 * Registers the URL adapter and the request processor adapter with the native Httplib services.
 */
public abstract class HttplibInitializer {
	/**
	 * Hands both singleton adapters to the native Services; repeated calls pass the same
	 * instances.
	 */
	public static void initialize() {
		Log.i("Httplib", "Httplib initialize");
		Services.Initialize( HttpUrlAdapter.getInstance(), ProcessorAdapter.getInstance() );
	}
}
