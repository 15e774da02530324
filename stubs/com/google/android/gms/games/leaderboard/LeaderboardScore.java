// Stand-in for Play Games Services v2 (not served): one ranked score.
package com.google.android.gms.games.leaderboard;

public class LeaderboardScore {
    private final String holderId;
    private final String holderName;
    private final long rawScore;
    private final long rank;

    LeaderboardScore(String holderId, String holderName, long rawScore, long rank) {
        this.holderId = holderId;
        this.holderName = holderName;
        this.rawScore = rawScore;
        this.rank = rank;
    }

    public String getScoreHolderDisplayName() {
        return holderName;
    }

    public String getScoreHolderId() {
        return holderId;
    }

    public long getRawScore() {
        return rawScore;
    }

    public long getRank() {
        return rank;
    }

    public String getDisplayScore() {
        return String.valueOf(rawScore);
    }

    public String getDisplayRank() {
        return String.valueOf(rank);
    }
}
