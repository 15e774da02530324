/*
 * Full-screen activity that hosts the showcase fragment. It wires a new ShowcaseFragment to a
 * DefaultShowcasePresenter bound to the current showcase singleton and places it in the fragment
 * container. Immersive mode is applied again after creation and whenever window focus changes. On
 * a configuration change the fragment is rebuilt rather than kept. start launches the activity
 * from any context through safedkStartActivity.
 */
package games.my.mrgs.showcase.internal.ui.showcase;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.safedk.android.utils.Logger;

import resources.Ids;
import resources.Layouts;

import games.my.mrgs.showcase.MRGSShowcase;
import games.my.mrgs.showcase.internal.MRGSShowcaseImpl;

import app.bitmap.AndroidUiUtils;

import app.showcase.ui.DefaultShowcasePresenter;
import app.showcase.ui.ShowcaseFragment;

public class ShowcaseActivity extends AppCompatActivity {
    private final Handler handler = new Handler(Looper.getMainLooper());

    private void hideSystemUi() {
        // Posts the immersive-mode call on the main thread after 250 ms; each call schedules its
        // own post, so repeated focus changes each apply it again.
        handler.postDelayed(() -> AndroidUiUtils.setImmersiveMode(getWindow()), 250);
    }

    public static void start(Context ctx) {
        Intent intent = new Intent(ctx, ShowcaseActivity.class);
        // NEW_TASK is required by Android when the starting context is not an activity, such as an
        // application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        safedkStartActivity(ctx, intent);
    }

    private void showFragment() {
        ShowcaseFragment fragment = ShowcaseFragment.newInstance();
        DefaultShowcasePresenter.create(fragment, (MRGSShowcaseImpl) MRGSShowcase.getInstance());
        getSupportFragmentManager()
                .beginTransaction()
                .replace(Ids.fragmentContainer, fragment, ShowcaseFragment.TAG)
                .commit();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Replaces the current fragment with a fresh fragment and presenter so its layout follows
        // the new configuration. Replacing under the same TAG keeps a single fragment in the
        // container.
        showFragment();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // SCREEN_ORIENTATION_BEHIND takes the orientation of the activity directly beneath this
        // one in the stack.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_BEHIND);
        hideSystemUi();

        setContentView(Layouts.activityShowcase);

        ShowcaseFragment fragment = ShowcaseFragment.newInstance();
        DefaultShowcasePresenter.create(fragment, (MRGSShowcaseImpl) MRGSShowcase.getInstance());
        getSupportFragmentManager()
                .beginTransaction()
                .replace(Ids.fragmentContainer, fragment, ShowcaseFragment.TAG)
                .commit();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        hideSystemUi();
    }

    // Logs the call through SafeDK and skips a null intent
    public static void safedkStartActivity(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }
}
