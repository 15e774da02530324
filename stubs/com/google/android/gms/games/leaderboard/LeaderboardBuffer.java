// Stand-in for Play Games Services v2 (not served): the loaded leaderboards.
package com.google.android.gms.games.leaderboard;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class LeaderboardBuffer {
    private final List<Leaderboard> items;

    public LeaderboardBuffer(Collection<Leaderboard> items) {
        this.items = new ArrayList<>(items);
    }

    public int getCount() {
        return items.size();
    }

    public Leaderboard get(int index) {
        return items.get(index);
    }

    public void release() {
        items.clear();
    }
}
