package games.my.mrgs;

/**
 * The outcome of a share started through AppInfo.share; the internal ShareResult implements it.
 */
public interface MRGSShareResult {
    enum Status {
        SHARED,
        NOT_SHARED
    }
}
