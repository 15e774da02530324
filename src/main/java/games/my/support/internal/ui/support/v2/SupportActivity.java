package games.my.support.internal.ui.support.v2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

/**
 * The widget's screen: holds the SupportWebFragment and reports its closing to the receiver that
 * the core handed over.
 */
public final class SupportActivity extends FragmentActivity {
    private static final String EXTRA_URL = "games.my.support.extra.URL";
    private static final String EXTRA_FULLSCREEN = "games.my.support.extra.FULLSCREEN";
    private static final String EXTRA_RECEIVER = "games.my.support.extra.RECEIVER";

    public static void start(Activity activity, String url, boolean fullscreen, ResultReceiver onClosed) {
        activity.startActivity(new Intent(activity, SupportActivity.class)
                .putExtra(EXTRA_URL, url)
                .putExtra(EXTRA_FULLSCREEN, fullscreen)
                .putExtra(EXTRA_RECEIVER, onClosed));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getBooleanExtra(EXTRA_FULLSCREEN, false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        FrameLayout container = new FrameLayout(this);
        container.setId(android.R.id.content + 1);
        setContentView(container);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(container.getId(), SupportWebFragment.newInstance(getIntent().getStringExtra(EXTRA_URL)))
                    .commit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ResultReceiver receiver = getIntent().getParcelableExtra(EXTRA_RECEIVER);
        if (isFinishing() && receiver != null) {
            receiver.send(0, null);
        }
    }
}
