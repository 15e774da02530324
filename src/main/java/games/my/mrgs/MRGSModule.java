package games.my.mrgs;

/**
 * Settings of one SDK module, passed to MRGService.service in the module list. The loader hands
 * each module a copy, keyed by its class.
 */
public interface MRGSModule {
    MRGSModule copy();
}
