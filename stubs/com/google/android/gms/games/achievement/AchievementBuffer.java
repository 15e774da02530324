// Stand-in for Play Games Services v2 (not served): the loaded achievements.
package com.google.android.gms.games.achievement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class AchievementBuffer {
    private final List<Achievement> items;

    public AchievementBuffer(Collection<Achievement> items) {
        this.items = new ArrayList<>(items);
    }

    public int getCount() {
        return items.size();
    }

    public Achievement get(int index) {
        return items.get(index);
    }

    public void release() {
        items.clear();
    }
}
