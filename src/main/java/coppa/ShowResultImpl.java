/*
 * Wraps one show-result Reason and returns that Reason's code and description as its own, so
 * results differ only in the Reason they carry.
 */
package coppa;

import games.my.mrgs.coppa.MRGSCOPPAShowResult;

public class ShowResultImpl implements MRGSCOPPAShowResult {

    private final Reason reason;

    public ShowResultImpl(Reason reason) {
        this.reason = reason;
    }

    @Override
    public int getCode() {
        return reason.code;
    }

    @Override
    public String getDescription() {
        return reason.description;
    }

    @Override
    public Reason getResultReason() {
        return reason;
    }
}
