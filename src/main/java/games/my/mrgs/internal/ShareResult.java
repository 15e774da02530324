/*
 * An immutable value that pairs a share status with a chosen-target string, exposed through
 * MRGSShareResult, whose only shown behavior is its toString text.
 */
package games.my.mrgs.internal;

import games.my.mrgs.MRGSShareResult;

public final class ShareResult implements MRGSShareResult {
    private final MRGSShareResult.Status status;
    private final String chosenTarget;

    public ShareResult(MRGSShareResult.Status status, String chosenTarget) {
        this.status = status;
        this.chosenTarget = chosenTarget;
    }

    @Override
    public String toString() {
        return "MRGSShareResult{" +
                "status=" + status +
                ", chosenTarget='" + chosenTarget + '\'' +
                '}';
    }
}
