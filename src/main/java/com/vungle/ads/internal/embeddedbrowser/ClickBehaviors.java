/*
 * Picks the click behavior for an ad from a list of ClickConfig entries addressed by a string
 * index. A null list gives AllowedResolution, and a bad index gives an InvalidResolution with a
 * reason code. An entry whose StoreConfig parses to null gives MissingConfigBehavior, and any
 * other entry wraps the parsed StoreConfig.
 */
package com.vungle.ads.internal.embeddedbrowser;

import java.util.List;

import kotlin.text.StringsKt;

import com.vungle.ads.internal.model.ClickConfig;
import com.vungle.ads.internal.util.VungleLog;

public abstract class ClickBehaviors {
    private static final String TAG = "EmbeddedBrowser";

    public static Resolution resolveClickBehavior(String index, List configs) {
        if (configs == null) {
            return AllowedResolution.INSTANCE;
        }
        if (index == null) {
            // A missing index falls back to the first config.
            return resolveClickBehaviorAt(configs, 0);
        }
        // "-1" parses here and is later rejected as negative, while "abc" or "1.5" stop here as
        // non_integer.
        Integer parsedIndex = StringsKt.toIntOrNull(index);
        if (parsedIndex == null) {
            VungleLog.log(TAG, "index is not an integer" + ", original click behavior");
            return new InvalidResolution("non_integer");
        }

        return resolveClickBehaviorAt(configs, parsedIndex.intValue());
    }

    public static Resolution resolveClickBehaviorAt(List configs, int index) {
        if (configs == null) {
            return AllowedResolution.INSTANCE;
        }
        if (index < 0) {
            VungleLog.log(TAG, "index " + index + " is negative" + ", original click behavior");
            return new InvalidResolution("negative");
        }
        // With two configs, index 2 fails here as out_of_bounds.
        if (index >= configs.size()) {
            VungleLog.log(TAG, "index " + index + " out of bounds (" + configs.size() + ")"
                    + ", original click behavior");
            return new InvalidResolution("out_of_bounds");
        }
        // Entries are cast to ClickConfig, so any other element type throws ClassCastException.
        ClickConfig config = (ClickConfig) configs.get(index);
        StoreConfig storeConfig = StoreConfigParser.parse(config);
        if (storeConfig == null) {
            VungleLog.log(TAG, "configs[" + index + "] is {}, original click behavior");
            return MissingConfigBehavior.INSTANCE;
        }
        return new ResolvedResolution(storeConfig);
    }
}
