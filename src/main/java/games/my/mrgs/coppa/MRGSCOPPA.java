package games.my.mrgs.coppa;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import coppa.CoppaImpl;

import games.my.mrgs.MRGSError;

/**
 * COPPA: asks a user who may be a child for a parent's e-mail and waits for the parent's consent
 * before the agreement counts as accepted.
 */
public abstract class MRGSCOPPA {
    public static final String TAG = "MRGSCOPPA";

    private static volatile MRGSCOPPA instance;

    @NonNull
    public static MRGSCOPPA getInstance() {
        MRGSCOPPA result = instance;
        if (result == null) {
            synchronized (MRGSCOPPA.class) {
                result = instance;
                if (result == null) {
                    instance = result = new CoppaImpl();
                }
            }
        }
        return result;
    }

    public abstract void setUp(String appId, String secret);

    @NonNull
    public abstract MRGSCOPPAParameters getParameters();

    @NonNull
    public abstract MRGSCOPPAUserUnderage isUnderage(@NonNull Context context);

    public abstract void setOnShowResultListener(@Nullable OnShowResultListener listener);

    public abstract void showCoppaFlowIfNeed(@NonNull Activity activity);

    public abstract void showCoppaFlowIfNeed(@Nullable Activity activity, @Nullable OnShowResultCallback callback);

    public interface OnShowResultListener {
        void onShowFailed(MRGSError error);

        void onShowFinished(MRGSCOPPAShowResult result);
    }

    public interface OnShowResultCallback {
        void onShowResult(MRGSCOPPAShowResult result, MRGSError error);
    }
}
