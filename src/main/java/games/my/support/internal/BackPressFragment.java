/*
 * Fragment base that intercepts back presses while its view exists. onViewCreated registers a
 * BackPressCallback, subclasses override isBackPressConsumed to keep a press, and onDestroyView
 * detaches the callback when the activity is finishing.
 */
package games.my.support.internal;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

public class BackPressFragment extends Fragment {
    public BackPressCallback backCallback;

    public BackPressFragment() {
    }

    @Override
    public void onDestroyView() {
        final Activity activity = this.getActivity();
        if (activity != null && activity.isFinishing()) {
            final BackPressCallback backCallbackLocal = this.backCallback;
            if (backCallbackLocal != null && backCallbackLocal.isEnabled()) {
                backCallbackLocal.setEnabled(false);
                backCallbackLocal.remove();
            }
        }

        super.onDestroyView();
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.backCallback = new BackPressCallback(this);
        final BackPressCallback backCallback = this.backCallback;
        // Registering with the view lifecycle owner lets the dispatcher drop the callback when the
        // view is destroyed.
        this.requireActivity().getOnBackPressedDispatcher().addCallback(this.getViewLifecycleOwner(), backCallback);
    }

    public boolean isBackPressConsumed() {
        // The default returns false, so in the base class every press goes on to the activity.
        return false;
    }
}
