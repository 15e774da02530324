package device;

import android.content.Context;

import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.utils.optional.Consumer;

/**
 * Tells whether this device is set as a test device in the service params: "1" or "0".
 */
public final class TestDeviceChecker {
    private TestDeviceChecker() {
    }

    public static void check(Context context, Consumer<String> consumer) {
        boolean test = ((MRGServiceImpl) MRGService.getInstance()).isTestDevice();
        consumer.accept(test ? "1" : "0");
    }
}
