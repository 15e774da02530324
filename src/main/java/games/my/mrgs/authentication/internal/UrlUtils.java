/*
 * Turns redirect URLs into Bundles and URL-encodes values. parseUrlParams parses the query and
 * then the fragment and merges them. Keys of the form name[digit] are gathered into string lists
 * under the bare name, and other pairs become plain strings.
 */
package games.my.mrgs.authentication.internal;

import android.net.Uri;
import android.os.Bundle;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import storage.StringUtils;

public abstract class UrlUtils {

    /**
     * Matches keys such as ids[0], with group 1 as the name; only a one-digit index fits, so
     * ids[10] stays a plain key.
     */
    private final static Pattern paramArrayPattern = Pattern.compile("(\\w+)(\\[\\d\\])");

    public static String urlEncode(final String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Falls back to the unencoded value if UTF-8 encoding is unavailable.
        return value;
    }

    public static Bundle parseUrlParams(String url) {
        final Uri uri = Uri.parse(url);
        final Bundle bundle = parseQueryToBundle(uri.getQuery());
        // The fragment goes in second, so its values replace query values with the same key.
        bundle.putAll(parseQueryToBundle(uri.getFragment()));
        return bundle;
    }

    private static Bundle parseQueryToBundle(final String query) {
        final Bundle params = new Bundle();

        if (StringUtils.isEmpty(query)) {
            return params;
        }
        final String[] paramsList = query.split("&");
        final HashMap<String, ArrayList<String>> arrayMap = new HashMap<>();

        for (String anParamsList : paramsList) {
            // A pair with a second '=' (a=b=c) splits into three parts and is dropped; values are
            // kept undecoded.
            final String[] parts = anParamsList.split("=");
            if (parts.length == 2) {
                final String key = parts[0];
                final String value = parts[1];
                final Matcher matcher = paramArrayPattern.matcher(key);
                if (matcher.matches()) {
                    final String name = matcher.group(1);
                    ArrayList<String> array = arrayMap.get(name);
                    if (array == null) {
                        array = new ArrayList<>();
                    }

                    // Values are appended in the order they appear, not by index:
                    // ids[1]=x&ids[0]=y gives [x, y].
                    array.add(value);
                    arrayMap.put(name, array);
                } else {
                    params.putString(key, value);
                }
            } else if (parts.length == 1) {
                params.putString(parts[0], "");
            }
        }

        if (!arrayMap.isEmpty()) {
            final Set<Map.Entry<String, ArrayList<String>>> entries = arrayMap.entrySet();
            for (Map.Entry<String, ArrayList<String>> entry : entries) {
                // Lists are stored after the plain values, so a list replaces a plain value of the
                // same name.
                params.putStringArrayList(entry.getKey(), entry.getValue());
            }
        }
        return params;
    }
}
