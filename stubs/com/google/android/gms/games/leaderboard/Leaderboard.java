// Stand-in for Play Games Services v2 (not served): a leaderboard of the game with the best score of each player.
package com.google.android.gms.games.leaderboard;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Leaderboard {
    public static final int SCORE_ORDER_SMALLER_IS_BETTER = 0;
    public static final int SCORE_ORDER_LARGER_IS_BETTER = 1;

    private final String leaderboardId;
    private final String displayName;
    private final int scoreOrder;
    private final Map<String, long[]> best = new LinkedHashMap<>();
    private final Map<String, String> names = new LinkedHashMap<>();

    public Leaderboard(String leaderboardId, String displayName, int scoreOrder) {
        this.leaderboardId = leaderboardId;
        this.displayName = displayName;
        this.scoreOrder = scoreOrder;
    }

    public String getLeaderboardId() {
        return leaderboardId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getScoreOrder() {
        return scoreOrder;
    }

    /** A copy of the leaderboard's details, without its scores. */
    public Leaderboard freeze() {
        return new Leaderboard(leaderboardId, displayName, scoreOrder);
    }

    private boolean better(long a, long b) {
        return scoreOrder == SCORE_ORDER_LARGER_IS_BETTER ? a > b : a < b;
    }

    /** Keeps the player's score when it beats the one held. */
    public synchronized void submit(String playerId, String playerName, long score) {
        long[] held = best.get(playerId);
        if (held == null || better(score, held[0])) {
            best.put(playerId, new long[]{score});
            names.put(playerId, playerName);
        }
    }

    /** All scores, best first, ranked from 1 (equal scores share a rank). */
    public synchronized List<LeaderboardScore> ranked() {
        List<String> ids = new ArrayList<>(best.keySet());
        ids.sort((a, b) -> better(best.get(a)[0], best.get(b)[0]) ? -1 : better(best.get(b)[0], best.get(a)[0]) ? 1 : 0);
        List<LeaderboardScore> list = new ArrayList<>();
        for (int i = 0; i < ids.size(); i++) {
            long score = best.get(ids.get(i))[0];
            long rank = i > 0 && list.get(i - 1).getRawScore() == score ? list.get(i - 1).getRank() : i + 1;
            list.add(new LeaderboardScore(ids.get(i), names.get(ids.get(i)), score, rank));
        }
        return list;
    }
}
