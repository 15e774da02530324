package games.my.mrgs.showcase;

import games.my.mrgs.MRGService;
import games.my.mrgs.showcase.internal.MRGSShowcaseImpl;

/**
 * The showcase: an in-app catalogue of cross-promo campaigns. The single instance is created on
 * first use with the application context.
 */
public abstract class MRGSShowcase {
    public static final String TAG = "MRGSShowcase";

    private static MRGSShowcase instance;

    public static synchronized MRGSShowcase getInstance() {
        if (instance == null) {
            instance = new MRGSShowcaseImpl(MRGService.getAppContext());
        }
        return instance;
    }

    public abstract boolean canShowContent();

    public abstract void clearCache();

    public abstract void clearLoadedData();

    public abstract void setNewContentListener(OnNewContentListener listener);

    public abstract void setShowListener(OnShowListener listener);

    public abstract void showContent();

    public interface OnShowListener {
        void onShowFinished();
    }

    public interface OnNewContentListener {
        void onNewContent(int count);
    }
}
