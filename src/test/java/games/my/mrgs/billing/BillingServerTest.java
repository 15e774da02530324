package games.my.mrgs.billing;

import games.my.mrgs.MRGSError;
import games.my.mrgs.internal.MrgsTestBase;

import org.junit.Test;

import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class BillingServerTest extends MrgsTestBase {

    private Boolean check(String code, AtomicReference<MRGSError> error) throws InterruptedException {
        AtomicReference<Boolean> answer = new AtomicReference<>();
        MRGSBilling.getInstance().checkPromoCode(code, (valid, e) -> {
            error.set(e);
            answer.set(valid);
        });
        await("the promo code check", () -> answer.get() != null);
        return answer.get();
    }

    /** Job 5: a promo code is valid only when the project's server issued it. */
    @Test
    public void promoCodeIsCheckedByTheServer() throws Exception {
        backend.billing.promoCodes.add("SPRING-2026");
        AtomicReference<MRGSError> error = new AtomicReference<>();
        assertTrue(check("SPRING-2026", error));
        assertNull(error.get());
        assertFalse(check("WINTER-2026", error));
        assertNull(error.get());

        backend.failNext("promocode/check", 400);
        assertFalse(check("SPRING-2026", error));
        assertEquals(400, error.get().getErrorCode());
    }

    /** Job 5: a consumed product is reported to the server with its transaction. */
    @Test
    public void consumeIsReportedToTheServer() throws Exception {
        foreground();
        MRGSBilling.getInstance().notifyMRGSAboutConsume("gems_100", "GPA.1234-5678");
        MRGSBilling.getInstance().notifyMRGSAboutConsume("", "GPA.0000");
        await("the consume report", () -> backend.billing.finishedReceipts.containsKey("GPA.1234-5678"));
        assertEquals("gems_100", backend.billing.finishedReceipts.get("GPA.1234-5678"));
        assertFalse(backend.billing.finishedReceipts.containsKey("GPA.0000"));
    }
}
