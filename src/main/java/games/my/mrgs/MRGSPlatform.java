package games.my.mrgs;

/**
 * The store or host platform the game is built for.
 */
public enum MRGSPlatform {
    ANDROID,
    AMAZON,
    SAMSUNG,
    HUAWEI,
    FACEBOOK_CLOUD,
    ONESTORE,
    RSTORE
}
