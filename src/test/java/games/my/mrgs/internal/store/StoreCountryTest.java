package games.my.mrgs.internal.store;

import games.my.mrgs.internal.MrgsTestBase;
import games.my.mrgs.internal.store.google.GoogleStore;

import org.junit.Test;

import java.util.concurrent.atomic.AtomicReference;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlinx.coroutines.Dispatchers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The core's store-country lookup (Play Billing reached by reflection). */
public class StoreCountryTest extends MrgsTestBase {

    /** Runs one of the store's suspending calls and waits for its answer (a Result.Failure on an exception). */
    private static Object call(java.util.function.Function<Continuation<Object>, Object> suspending) throws InterruptedException {
        AtomicReference<Object[]> answer = new AtomicReference<>();
        Object r = suspending.apply(new Continuation<Object>() {
            @Override
            public CoroutineContext getContext() {
                return Dispatchers.getIO();
            }

            @Override
            public void resumeWith(Object result) {
                answer.set(new Object[]{result});
            }
        });
        if (r != IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            answer.set(new Object[]{r});
        }
        await("the store's answer", () -> answer.get() != null);
        return answer.get()[0];
    }

    /**
     * Robolectric has no Play Store: the lookup, after the first foreground started the core's own,
     * reaches the library, whose answer (billing unavailable) ends it without a country, and
     * the store then reports no service.
     */
    @Test
    public void lookupEndsInTheLibrarysNoStoreAnswer() throws Exception {
        foreground();
        GoogleStore store = new GoogleStore(app);
        assertNull(call(store::restorePurchases));
        assertEquals(false, call(store::fetchProducts));
        assertNull(call(store::restorePurchases));
    }
}
