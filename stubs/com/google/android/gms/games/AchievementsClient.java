// Stand-in for Play Games Services v2 (not served): the player's achievements, changed in PlayGamesAccount.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Task;

public class AchievementsClient {
    AchievementsClient() {
    }

    private static Achievement find(String id) throws Exception {
        Achievement a = PlayGamesAccount.achievements.get(id);
        if (a == null) {
            throw PlayGamesAccount.notFound("achievement " + id);
        }
        return a;
    }

    public Task<AnnotatedData<AchievementBuffer>> load(boolean forceReload) {
        return PlayGamesAccount.signedIn(() -> new AnnotatedData<>(new AchievementBuffer(PlayGamesAccount.achievements.values()), false));
    }

    public Task<Intent> getAchievementsIntent() {
        return PlayGamesAccount.signedIn(() -> new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS"));
    }

    public void increment(String id, int numSteps) {
        PlayGamesAccount.signedIn(() -> {
            Achievement a = find(id);
            return a.setSteps(a.getCurrentSteps() + numSteps);
        });
    }

    public void unlock(String id) {
        PlayGamesAccount.signedIn(() -> {
            find(id).unlock();
            return null;
        });
    }

    public Task<Void> revealImmediate(String id) {
        return PlayGamesAccount.signedIn(() -> {
            find(id).reveal();
            return null;
        });
    }

    public Task<Boolean> setStepsImmediate(String id, int numSteps) {
        return PlayGamesAccount.signedIn(() -> find(id).setSteps(numSteps));
    }
}
