/*
 * Shows a plain screen with three buttons, each of which stalls the main thread on purpose to test
 * how the app behaves when it stops responding. "Deadlock" starts a thread that holds the shared
 * _mutex forever and, a second later, makes the main thread wait on the same lock. "Sleep" blocks
 * the main thread for 15 seconds, and "Infinite loop" never returns. The static trigger and
 * accessor methods are the entry points used by the click listeners and the inner thread.
 */
package com.britebex.tacticool.androidtacticoolhelper;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public class TacticoolTestActivity extends Activity {

    /**
     * Takes _mutex and never releases it, sleeping 15 seconds at a time while holding the lock.
     */
    public class LockerThread extends Thread {
        // Methods
        public void run() {
            synchronized (TacticoolTestActivity.getMutex(TacticoolTestActivity.this)) {
                while (true) {
                    TacticoolTestActivity.triggerSleep();
                }
            }
        }
    }

    // Fields
    private final Object _mutex = new Object();

    // Methods
    private void TestDeadlock() {
        // The Handler binds to the calling thread's looper, here the main thread handling the
        // click. After 1000 ms its runnable blocks there on the mutex, which the locker thread
        // normally holds by then; the log line would print only if the lock were acquired.
        new LockerThread().start();
        new Handler().postDelayed(new Runnable() {
            public void run() {
                synchronized (TacticoolTestActivity.getMutex(TacticoolTestActivity.this)) {
                    Log.e("ANR Failed", "There should be a dead lock before this message");
                }
            }
        }, 1000L);
    }

    private static void TestInfiniteLoop() {
        while (true) {
        }
    }

    /**
     * Blocks the calling thread for 15000 ms; an interrupt ends the wait early and is only logged.
     */
    private static void TestSleep() {
        try {
            Thread.sleep(15000L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    static Object getMutex(TacticoolTestActivity paramThis) {
        return paramThis._mutex;
    }

    static void triggerDeadlock(TacticoolTestActivity paramThis) {
        paramThis.TestDeadlock();
    }

    static void triggerInfiniteLoop() {
        TestInfiniteLoop();
    }

    static void triggerSleep() {
        TestSleep();
    }

    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, and orientation 1 is vertical, so the
        // buttons stack at full width.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(1);
        Button deadlock = new Button(this);
        deadlock.setText("Deadlock");
        deadlock.setLayoutParams(lp);
        deadlock.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                TacticoolTestActivity.triggerDeadlock(TacticoolTestActivity.this);
            }
        });
        linearLayout.addView(deadlock);
        Button sleep = new Button(this);
        sleep.setText("Sleep");
        sleep.setLayoutParams(lp);
        sleep.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                TacticoolTestActivity.triggerSleep();
            }
        });
        linearLayout.addView(sleep);
        Button infiniteLoop = new Button(this);
        infiniteLoop.setText("Infinite loop");
        infiniteLoop.setLayoutParams(lp);
        infiniteLoop.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                TacticoolTestActivity.triggerInfiniteLoop();
            }
        });
        linearLayout.addView(infiniteLoop);
        addContentView(linearLayout, lp);
    }
}
