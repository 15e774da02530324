// Stand-in for Play Games Services v2 (not served): an achievement of the game and its state for the player.
package com.google.android.gms.games.achievement;

import android.net.Uri;

public class Achievement {
    public static final int STATE_UNLOCKED = 0;
    public static final int STATE_REVEALED = 1;
    public static final int STATE_HIDDEN = 2;
    public static final int TYPE_STANDARD = 0;
    public static final int TYPE_INCREMENTAL = 1;

    private final String achievementId;
    private final String name;
    private final String description;
    private final int type;
    private final int totalSteps;
    private int currentSteps;
    private int state;

    /** totalSteps above 0 makes an incremental achievement. */
    public Achievement(String achievementId, String name, String description, int totalSteps, int state) {
        this.achievementId = achievementId;
        this.name = name;
        this.description = description;
        this.type = totalSteps > 0 ? TYPE_INCREMENTAL : TYPE_STANDARD;
        this.totalSteps = totalSteps;
        this.state = state;
    }

    public String getAchievementId() {
        return achievementId;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public int getType() {
        return type;
    }

    public int getTotalSteps() {
        return totalSteps;
    }

    public synchronized int getCurrentSteps() {
        return currentSteps;
    }

    public synchronized int getState() {
        return state;
    }

    public Uri getRevealedImageUri() {
        return null;
    }

    public Uri getUnlockedImageUri() {
        return null;
    }

    public synchronized void reveal() {
        if (state == STATE_HIDDEN) {
            state = STATE_REVEALED;
        }
    }

    public synchronized void unlock() {
        state = STATE_UNLOCKED;
        currentSteps = totalSteps;
    }

    /** A copy of the current state, which later changes leave as it is. */
    public synchronized Achievement freeze() {
        Achievement copy = new Achievement(achievementId, name, description, totalSteps, state);
        copy.currentSteps = currentSteps;
        return copy;
    }

    /** Steps only grow, up to the total, which unlocks; true when this call unlocked it. */
    public synchronized boolean setSteps(int steps) {
        if (type != TYPE_INCREMENTAL || state == STATE_UNLOCKED || steps <= currentSteps) {
            return false;
        }
        currentSteps = Math.min(steps, totalSteps);
        if (currentSteps == totalSteps) {
            state = STATE_UNLOCKED;
            return true;
        }
        if (state == STATE_HIDDEN) {
            state = STATE_REVEALED;
        }
        return false;
    }
}
