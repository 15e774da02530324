package games.my.mrgs.showcase.internal;

/**
 * One showcase session: it starts when loading starts and counts the shows since then.
 */
public class ShowcaseSession {
    private int shows;

    public synchronized void onShow() {
        shows++;
    }

    public synchronized void reset() {
        shows = 0;
    }
}
