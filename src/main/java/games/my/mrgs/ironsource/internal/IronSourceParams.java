package games.my.mrgs.ironsource.internal;

import android.content.Context;

import androidx.annotation.Nullable;

import app.tornerio.config.IronSourceConfig;

/**
 * What the module hands to MRGSIronSourceImpl at start: the app context and the revenue config
 * known then (null until the remote config has arrived).
 */
final class IronSourceParams {
    final Context context;
    @Nullable
    final IronSourceConfig revenueConfig;

    IronSourceParams(Context context, @Nullable IronSourceConfig revenueConfig) {
        this.context = context;
        this.revenueConfig = revenueConfig;
    }
}
