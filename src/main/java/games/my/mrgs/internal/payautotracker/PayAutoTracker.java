package games.my.mrgs.internal.payautotracker;

import games.my.mrgs.internal.bus.data.PaymentSource;

import java.util.List;

import N5.c_2;

public interface PayAutoTracker {

    void start();

    void stop();

    Object fetchPurchases(List restoredPurchases, c_2 continuation);

    void setListener(Listener listener);

    PaymentSource getPaymentSource();

    /**
     * Callback set through setListener; it receives purchases as a raw List.
     */
    interface Listener {

        void onPurchases(List purchases);
    }
}
