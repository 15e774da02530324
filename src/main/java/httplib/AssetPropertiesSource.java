/*
 * Reads the PropertiesSource stream from a named file in the app's assets, returning null when the
 * name is empty or the asset cannot be opened.
 */
package httplib;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class AssetPropertiesSource implements PropertiesSource {

	private final Context context;

	private final String fileName;

	public AssetPropertiesSource(Context context, String fileName) {
		this.context = context;
		this.fileName = fileName;
	}

	@Override
	public InputStream openStream() {
		if (IoUtils.isEmpty(fileName)) return null;

		try {
			return context.getAssets().open(fileName);
		} catch (IOException e) {
			Log.e("HttpRequestProcessorPropertiesAndroid", "Exception occurred: " + e.getMessage());
			return null;
		}
	}

	@Override
	public boolean isAvailable() {
		// Reports available whatever the file holds.
		return true;
	}
}
