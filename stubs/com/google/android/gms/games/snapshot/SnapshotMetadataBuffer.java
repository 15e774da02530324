// Stand-in for Play Games Services v2 (not served): the loaded saved games' metadata.
package com.google.android.gms.games.snapshot;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SnapshotMetadataBuffer implements Iterable<SnapshotMetadata>, Closeable {
    private final List<SnapshotMetadata> items;

    public SnapshotMetadataBuffer(List<SnapshotMetadata> items) {
        this.items = new ArrayList<>(items);
    }

    public int getCount() {
        return items.size();
    }

    public SnapshotMetadata get(int index) {
        return items.get(index);
    }

    @Override
    public Iterator<SnapshotMetadata> iterator() {
        return items.iterator();
    }

    @Override
    public void close() {
        items.clear();
    }
}
