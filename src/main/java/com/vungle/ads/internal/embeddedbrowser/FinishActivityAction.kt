/*
 * Wraps finishing the given browser activity as a deferred, reusable action.
 */
package com.vungle.ads.internal.embeddedbrowser

internal fun FinishActivityAction(activity: EmbeddedBrowserActivity): () -> Unit =
    { activity.finish() }
