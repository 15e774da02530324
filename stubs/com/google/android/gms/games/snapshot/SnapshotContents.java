// Stand-in for Play Games Services v2 (not served): the bytes of an open saved game.
package com.google.android.gms.games.snapshot;

public class SnapshotContents {
    private byte[] bytes;

    public SnapshotContents(byte[] bytes) {
        this.bytes = bytes.clone();
    }

    public synchronized byte[] readFully() {
        return bytes.clone();
    }

    public synchronized boolean writeBytes(byte[] content) {
        bytes = content.clone();
        return true;
    }
}
