package games.my.mrgs.advertising;

/**
 * A cross-promo advert: it loads a campaign from the server with its files, then shows it.
 */
public interface MRGSAdvert {

    boolean canShowContent();

    void loadContent();

    void setLoadDelegate(LoadDelegate delegate);

    void setShowDelegate(ShowDelegate delegate);

    void showContent();

    void showContent(String finishState);

    interface LoadDelegate {
        void onAdvertisingLoaded();

        void onAdvertisingLoadingError();
    }

    interface ShowDelegate {
        void onAdvertisingFinished(boolean skipped);
    }
}
