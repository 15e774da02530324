/*
 * Stream helpers for HttpClient: quiet closing, capped copying and an empty-string test.
 */
package httplib;

import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

abstract class IoUtils {

	// closes only the first non-null closeable
	static void closeQuietly(Closeable... closeable) {

		for (Closeable c : closeable) {
			if (c != null) {
				try {
					c.close();
				} catch (IOException e) {
					Log.e("Httplib Utils", "Exception occurred: " + e.getMessage());
				}
				return;
			}
		}
	}

	/**
	 * Copies in 4 KiB reads, writing no more than limit bytes, and returns false once more than
	 * limit have been read; e.g. limit 5000 with two 4096-byte reads writes 4096 then 904, reaches
	 * 8192 and returns false.
	 */
	static boolean copyLimited(InputStream in, OutputStream out, int limit) throws IOException {
		byte[] buffer = new byte[1024 * 4];
		int total = 0;
		int n = 0;

		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, Math.min(n, limit - total));
			total += n;
			if (total > limit) {
				return false;
			}
		}

		out.flush();
		return true;
	}

	static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}
}
