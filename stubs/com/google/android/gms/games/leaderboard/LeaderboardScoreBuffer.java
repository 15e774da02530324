// Stand-in for Play Games Services v2 (not served): one page of a leaderboard's ranked scores; it remembers where
// the page starts, so that the next or previous page can be loaded.
package com.google.android.gms.games.leaderboard;

import java.util.List;

public class LeaderboardScoreBuffer {
    public final String leaderboardId;
    public final int start;
    private final List<LeaderboardScore> items;

    public LeaderboardScoreBuffer(String leaderboardId, int start, List<LeaderboardScore> items) {
        this.leaderboardId = leaderboardId;
        this.start = start;
        this.items = items;
    }

    public int getCount() {
        return items.size();
    }

    public LeaderboardScore get(int index) {
        return items.get(index);
    }
}
