// Stand-in for Play Games Services v2 (not served): leaderboards in PlayGamesAccount; scores are submitted for
// the signed-in player and read in ranked pages.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.games.leaderboard.Leaderboard;
import com.google.android.gms.games.leaderboard.LeaderboardBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.tasks.Task;

import java.util.List;

public class LeaderboardsClient {
    public static final int PAGE_DIRECTION_NEXT = 0;
    public static final int PAGE_DIRECTION_PREV = 1;

    LeaderboardsClient() {
    }

    public static class LeaderboardScores {
        private final LeaderboardScoreBuffer scores;

        LeaderboardScores(LeaderboardScoreBuffer scores) {
            this.scores = scores;
        }

        public LeaderboardScoreBuffer getScores() {
            return scores;
        }
    }

    private static Leaderboard find(String id) throws Exception {
        Leaderboard l = PlayGamesAccount.leaderboards.get(id);
        if (l == null) {
            throw PlayGamesAccount.notFound("leaderboard " + id);
        }
        return l;
    }

    private static AnnotatedData<LeaderboardScores> page(String id, int start, int maxResults) throws Exception {
        List<LeaderboardScore> all = find(id).ranked();
        int from = Math.max(0, Math.min(start, all.size()));
        int to = Math.min(all.size(), from + maxResults);
        return new AnnotatedData<>(new LeaderboardScores(new LeaderboardScoreBuffer(id, from, all.subList(from, to))), false);
    }

    public Task<AnnotatedData<LeaderboardBuffer>> loadLeaderboardMetadata(boolean forceReload) {
        return PlayGamesAccount.signedIn(() -> new AnnotatedData<>(new LeaderboardBuffer(PlayGamesAccount.leaderboards.values()), false));
    }

    public void submitScore(String leaderboardId, long score) {
        PlayGamesAccount.signedIn(() -> {
            find(leaderboardId).submit(PlayGamesAccount.player.getPlayerId(), PlayGamesAccount.player.getDisplayName(), score);
            return null;
        });
    }

    public Task<AnnotatedData<LeaderboardScores>> loadTopScores(String leaderboardId, int span, int leaderboardCollection, int maxResults, boolean forceReload) {
        return PlayGamesAccount.signedIn(() -> page(leaderboardId, 0, maxResults));
    }

    public Task<AnnotatedData<LeaderboardScores>> loadPlayerCenteredScores(String leaderboardId, int span, int leaderboardCollection, int maxResults, boolean forceReload) {
        return PlayGamesAccount.signedIn(() -> {
            List<LeaderboardScore> all = find(leaderboardId).ranked();
            int at = 0;
            for (int i = 0; i < all.size(); i++) {
                if (all.get(i).getScoreHolderId().equals(PlayGamesAccount.player.getPlayerId())) {
                    at = i;
                }
            }
            return page(leaderboardId, at - maxResults / 2, maxResults);
        });
    }

    public Task<AnnotatedData<LeaderboardScores>> loadMoreScores(LeaderboardScoreBuffer buffer, int maxResults, int pageDirection) {
        return PlayGamesAccount.signedIn(() -> page(buffer.leaderboardId,
                pageDirection == PAGE_DIRECTION_NEXT ? buffer.start + buffer.getCount() : buffer.start - maxResults, maxResults));
    }

    public Task<AnnotatedData<LeaderboardScore>> loadCurrentPlayerLeaderboardScore(String leaderboardId, int span, int leaderboardCollection) {
        return PlayGamesAccount.signedIn(() -> {
            for (LeaderboardScore s : find(leaderboardId).ranked()) {
                if (s.getScoreHolderId().equals(PlayGamesAccount.player.getPlayerId())) {
                    return new AnnotatedData<>(s, false);
                }
            }
            return new AnnotatedData<LeaderboardScore>(null, false);
        });
    }

    public Task<Intent> getLeaderboardIntent(String leaderboardId) {
        return PlayGamesAccount.signedIn(() -> {
            find(leaderboardId);
            return new Intent("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES").putExtra("com.google.android.gms.games.LEADERBOARD_ID", leaderboardId);
        });
    }

    public Task<Intent> getAllLeaderboardsIntent() {
        return PlayGamesAccount.signedIn(() -> new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS"));
    }
}
