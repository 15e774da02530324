/*
 * Back-press handler bound to a BackPressFragment. It asks the fragment whether it consumed the
 * press and otherwise passes the press on to the activity.
 */
package games.my.support.internal;

import androidx.activity.OnBackPressedCallback;

public final class BackPressCallback extends OnBackPressedCallback {
    public final BackPressFragment fragment;

    public BackPressCallback(final BackPressFragment supportFragment) {
        super(true);
        this.fragment = supportFragment;
    }

    @Override
    public final void handleOnBackPressed() {
        final BackPressFragment supportFragment = this.fragment;
        final boolean b = supportFragment.isBackPressConsumed();
        // Disabling first keeps the dispatcher from routing the re-sent onBackPressed back into
        // this callback, which would otherwise repeat.
        if (!b) {
            this.setEnabled(false);
            supportFragment.requireActivity().onBackPressed();
        }
    }
}
