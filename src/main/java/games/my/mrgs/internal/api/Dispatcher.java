/*
 * Queues asynchronous calls and runs at most 64 of them at once on a shared thread pool. Both
 * enqueue and finished change the queues under the instance lock and then call promoteCalls.
 * promoteCalls moves waiting calls into the running set in arrival order and starts them outside
 * the lock. A started call holds its slot until finished is called with it, so each started call
 * needs exactly one finished call to free room for others.
 */
package games.my.mrgs.internal.api;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class Dispatcher {
    private final Deque<RealCall.AsyncCall> readyAsyncCalls = new ArrayDeque<>();
    private final Deque<RealCall.AsyncCall> runningAsyncCalls = new ArrayDeque<>();
    private final ExecutorService executorService;

    Dispatcher() {
        // A SynchronousQueue holds no tasks, and the pool has zero core threads and no upper
        // bound. Each submitted call is therefore handed straight to an idle thread or a new one,
        // and idle threads exit after 60 seconds.
        BlockingQueue<Runnable> blockingQueue = new SynchronousQueue<>();
        executorService = new ThreadPoolExecutor(0, Integer.MAX_VALUE,
                60, TimeUnit.SECONDS,
                blockingQueue);
    }

    private void promoteCalls() {
        List<RealCall.AsyncCall> executableCalls = new ArrayList<>();
        synchronized (this) {
            for (Iterator<RealCall.AsyncCall> i = readyAsyncCalls.iterator(); i.hasNext(); ) {
                RealCall.AsyncCall asyncCall = i.next();
                // The cap is checked before removal, so a call that cannot start stays at the head
                // of the ready queue and order is kept. With 64 calls running, nothing moves.
                if (runningAsyncCalls.size() >= 64) break;
                i.remove();
                executableCalls.add(asyncCall);
                runningAsyncCalls.add(asyncCall);
            }
        }

        // Calls are started after the lock is released, so other threads can enqueue or finish
        // while submissions to the executor happen.
        for (int i = 0, size = executableCalls.size(); i < size; ++i) {
            executableCalls.get(i).executeOn(executorService);
        }
    }

    void enqueue(RealCall.AsyncCall asyncCall) {
        synchronized (this) {
            readyAsyncCalls.add(asyncCall);
        }
        promoteCalls();
    }

    void finished(RealCall.AsyncCall call) {
        synchronized (this) {
            runningAsyncCalls.remove(call);
        }
        promoteCalls();
    }
}
