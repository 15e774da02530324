package share;

import android.content.Context;
import android.content.Intent;

import games.my.mrgs.MRGSShareOptions;

import storage.StringUtils;

/**
 * Builds the plain-text ACTION_SEND intent for MRGSShareOptions: the message, each url and the
 * hashtags, one per line; the title and description go in EXTRA_TITLE and EXTRA_SUBJECT.
 */
public final class ShareIntents {
    private ShareIntents() {
    }

    public static Intent createShareIntent(Context context, MRGSShareOptions options) {
        StringBuilder text = new StringBuilder();
        appendLine(text, options.getMessage());
        for (String url : options.getUrls()) {
            appendLine(text, url);
        }
        StringBuilder tags = new StringBuilder();
        for (String tag : options.getHashtags()) {
            if (StringUtils.isNotEmpty(tag)) {
                tags.append(tags.length() > 0 ? " " : "").append(tag.startsWith("#") ? tag : "#" + tag);
            }
        }
        appendLine(text, tags.toString());

        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text.toString());
        if (StringUtils.isNotEmpty(options.getTitle())) {
            intent.putExtra(Intent.EXTRA_TITLE, options.getTitle());
        }
        if (StringUtils.isNotEmpty(options.getDescription())) {
            intent.putExtra(Intent.EXTRA_SUBJECT, options.getDescription());
        }
        return intent;
    }

    private static void appendLine(StringBuilder text, String line) {
        if (StringUtils.isNotEmpty(line)) {
            text.append(text.length() > 0 ? "\n" : "").append(line);
        }
    }
}
