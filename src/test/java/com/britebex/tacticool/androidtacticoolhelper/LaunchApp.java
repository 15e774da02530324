package com.britebex.tacticool.androidtacticoolhelper;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/** Starts the program outside the test suite: runs AppRun under Robolectric, the host here. */
public final class LaunchApp {
    public static void main(String[] args) {
        Result r = new JUnitCore().run(AppRun.class);
        for (Failure f : r.getFailures()) {
            System.err.println(f.getTrace());
        }
        System.exit(r.wasSuccessful() ? 0 : 1);
    }
}
