// Stand-in for Play Games Services v2 (not served): saved games in PlayGamesAccount: opened as copies, stored
// by commitAndClose. The select screen is the device's; its intent carries the caller's options.
package com.google.android.gms.games;

import android.content.Intent;
import android.os.Build;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataBuffer;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SnapshotsClient {
    public static final int RESOLUTION_POLICY_MANUAL = -1;
    public static final int RESOLUTION_POLICY_LONGEST_PLAYTIME = 1;
    public static final int RESOLUTION_POLICY_LAST_KNOWN_GOOD = 2;
    public static final int RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED = 3;
    public static final int RESOLUTION_POLICY_HIGHEST_PROGRESS = 4;
    public static final int STATUS_SNAPSHOT_NOT_FOUND = 26570;
    public static final String EXTRA_SNAPSHOT_METADATA = "com.google.android.gms.games.SNAPSHOT_METADATA";
    public static final String EXTRA_SNAPSHOT_NEW = "com.google.android.gms.games.SNAPSHOT_NEW";

    SnapshotsClient() {
    }

    public static class DataOrConflict<T> {
        private final T data;

        DataOrConflict(T data) {
            this.data = data;
        }

        public boolean isConflict() {
            return false;
        }

        public T getData() {
            return data;
        }
    }

    public Task<Intent> getSelectSnapshotIntent(String title, boolean allowAddButton, boolean allowDelete, int maxSnapshots) {
        return PlayGamesAccount.signedIn(() -> new Intent("com.google.android.gms.games.SHOW_SELECT_SNAPSHOT")
                .putExtra("com.google.android.gms.games.TITLE", title)
                .putExtra("com.google.android.gms.games.ALLOW_CREATE_SNAPSHOT", allowAddButton)
                .putExtra("com.google.android.gms.games.ALLOW_DELETE_SNAPSHOT", allowDelete)
                .putExtra("com.google.android.gms.games.MAX_SNAPSHOTS", maxSnapshots));
    }

    public Task<AnnotatedData<SnapshotMetadataBuffer>> load(boolean forceReload) {
        return PlayGamesAccount.signedIn(() -> {
            List<SnapshotMetadata> list = new ArrayList<>();
            for (Snapshot s : PlayGamesAccount.snapshots.values()) {
                list.add(s.getMetadata());
            }
            return new AnnotatedData<>(new SnapshotMetadataBuffer(list), false);
        });
    }

    public Task<DataOrConflict<Snapshot>> open(String fileName, boolean createIfNotFound, int conflictPolicy) {
        return PlayGamesAccount.signedIn(() -> {
            Snapshot saved = PlayGamesAccount.snapshots.get(fileName);
            if (saved != null) {
                return new DataOrConflict<>(new Snapshot(saved.getMetadata(), saved.getSnapshotContents().readFully()));
            }
            if (!createIfNotFound) {
                throw new ApiException(new Status(STATUS_SNAPSHOT_NOT_FOUND, "snapshot " + fileName + " not found"));
            }
            SnapshotMetadata fresh = new SnapshotMetadata(UUID.randomUUID().toString(), fileName, "", Build.MODEL, 0, 0, 0);
            return new DataOrConflict<>(new Snapshot(fresh, new byte[0]));
        });
    }

    /** Stores the snapshot's contents with its metadata changed. */
    public Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange change) {
        return PlayGamesAccount.signedIn(() -> {
            SnapshotMetadata m = snapshot.getMetadata();
            SnapshotMetadata changed = new SnapshotMetadata(m.getSnapshotId(), m.getUniqueName(),
                    change.getDescription() != null ? change.getDescription() : m.getDescription(), Build.MODEL,
                    System.currentTimeMillis(),
                    change.getPlayedTimeMillis() != null ? change.getPlayedTimeMillis() : m.getPlayedTime(),
                    change.getProgressValue() != null ? change.getProgressValue() : m.getProgressValue());
            PlayGamesAccount.snapshots.put(m.getUniqueName(), new Snapshot(changed, snapshot.getSnapshotContents().readFully()));
            return changed;
        });
    }
}
