package games.my.mrgs.authentication;

import games.my.mrgs.MRGSError;
import games.my.mrgs.internal.MrgsTestBase;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The authentication tests' callback queue: each callback adds its value, and next() takes them in order. */
public abstract class AuthTestBase extends MrgsTestBase {
    protected final List<Object> results = new CopyOnWriteArrayList<>();
    private int taken;

    /** The next callback's value, in the order they came. */
    protected Object next() throws InterruptedException {
        await("a callback", () -> results.size() > taken);
        return results.get(taken++);
    }

    protected final MRGSLoginCallback login = new MRGSLoginCallback() {
        @Override
        public void onSuccess(MRGSCredentials credentials) {
            results.add(credentials);
        }

        @Override
        public void onError(MRGSError error) {
            results.add(error);
        }
    };
}
