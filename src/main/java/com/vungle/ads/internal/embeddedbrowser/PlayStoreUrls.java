package com.vungle.ads.internal.embeddedbrowser;

import kotlin.text.Regex;
import kotlin.text.RegexOption;

public abstract class PlayStoreUrls {
    /**
     * After the host, the URL must end or continue with /, :, ? or #. This rejects lookalike
     * longer hosts.
     */
    public static final Regex playStoreUrlPattern = new Regex("^https?://(?:play\\.google\\.com|market\\.android\\.com|play\\.app\\.goo\\.gl)(?:[/:?#]|$)", RegexOption.IGNORE_CASE);

    public static final Regex getPlayStoreUrlPattern() {
        return playStoreUrlPattern;
    }
}
