package events;

/**
 * Records that a user accepted an agreement.
 */
public interface EventTracker {
    void trackAgreementAccepted(String projectId, int version, String country, boolean withAdvertising);
}
