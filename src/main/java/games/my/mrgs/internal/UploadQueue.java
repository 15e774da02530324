/*
 * Buffers outgoing Requests and sends them from one low-priority worker thread created by start.
 * Requests enter sendingBuffer at the front or the back. The worker wakes every 5 seconds, or when
 * enqueue signals it, and flushes the metrics and event trackers. In the foreground, or within 15
 * s of going to the background, it moves the buffer into retryQueue and sends each request
 * synchronously through the shared HttpClient, reporting results to the UploadCallback given to
 * start. onPause saves both queues through RequestStore, and the worker restores them at the front
 * when it starts. start must run first: it sets httpClient, the trackers and the lock that enqueue
 * signals.
 */
package games.my.mrgs.internal;

import android.util.Log;

import bidcapture.RequestSigner;
import bidcapture.SigningInterceptor;

import app.device.Preconditions;
import app.device.RequestMapper;

import games.my.mrgs.CrashReporter;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUtils;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.api.Call;
import games.my.mrgs.internal.api.Callback;
import games.my.mrgs.internal.api.EventSender;
import games.my.mrgs.internal.api.ExtraHeadersInterceptor;
import games.my.mrgs.internal.api.HostProvider;
import games.my.mrgs.internal.api.HostSwapInterceptor;
import games.my.mrgs.internal.api.HttpClient;
import games.my.mrgs.internal.api.HttpResponse;
import games.my.mrgs.internal.api.Request;
import games.my.mrgs.internal.api.RequestStore;
import games.my.mrgs.internal.api.RequestUtils;
import games.my.mrgs.internal.api.RetryInterceptor;
import games.my.mrgs.internal.api.ServiceApi;
import games.my.mrgs.internal.utils.ThreadUtils;
import games.my.mrgs.tracker.EventTracker;

import mrgs.metrics.MetricsManager;
import server.AppInfo;
import storage.ExecutorUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Buffers requests and sends them from a background thread.
 */
public abstract class UploadQueue {

    /**
     * Pending requests, guarded by the list's own monitor; index 0 is the first one moved into
     * retryQueue and sent.
     */
    private static final List sendingBuffer = new ArrayList();
    /**
     * Requests of the current send pass. Each one is removed when its call completes, whether it
     * succeeded or failed, and any still here are included in persisted snapshots.
     */
    private static final LinkedBlockingQueue retryQueue = new LinkedBlockingQueue();
    private static final RequestStore persistedBuffer = new RequestStore();

    private static Thread thread;
    /**
     * lock and condition stay null until start creates them; enqueue checks for that before
     * signalling.
     */
    private static ReentrantLock lock;
    private static Condition condition;


    private static volatile boolean inBackground;
    /**
     * Elapsed seconds at onPause, used for flushIfReady's 15 s window; reset to 0 on resume.
     */
    private static long backgroundSince;

    private static MRGSTransferManager.UploadCallback callback;
    private static volatile HttpClient httpClient;

    private static EventSender api;
    private static MetricsManager sessionTracker;
    private static EventTracker tracker;

    /**
     * Null is ignored. The insert runs later on an executor, so the request may not be in the
     * buffer when this returns, and the worker is not woken.
     */
    public static void prependToBuffer(final Request request) {
        if (request == null) return;
        ExecutorUtils.execute(() -> {
            synchronized (sendingBuffer) {
                sendingBuffer.add(0, request);
                MRGSLog.d("addToSendingBufferReadyObject: " + sendingBuffer.size());
            }
        });
    }

    /**
     * Same as prependToBuffer but adds at the back; the request waits for the next 5-second tick.
     */
    public static void appendToBuffer(final Request request) {
        if (request == null) return;
        ExecutorUtils.execute(() -> {
            synchronized (sendingBuffer) {
                sendingBuffer.add(request);
                MRGSLog.d("addToSendingBufferReadyObject: " + sendingBuffer.size());
            }
        });
    }

    /**
     * Double-checked lazy creation under the class lock; the volatile field publishes the fully
     * built client. The interceptors are handed to the builder in this order: retry, host swap,
     * signing, extra headers.
     */
    public static HttpClient getHttpClient() {
        HttpClient client = httpClient;
        if (client != null) {
            return client;
        }
        synchronized (UploadQueue.class) {
            client = httpClient;
            if (client != null) {
                return client;
            }
            AppInfo appInfo = AppInfo.getInstance();
            String projectId = appInfo.getAppId();
            String projectKey = appInfo.getAppKey();
            ApiUrlProvider provider = ((MRGServiceImpl) MRGService.getInstance()).getHostConfig();
            RequestSigner signer = new RequestSigner(projectId, projectKey, provider);
            client = new HttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .addInterceptor(new RetryInterceptor())
                    .addInterceptor(new HostSwapInterceptor())
                    .addInterceptor(new SigningInterceptor(signer))
                    .addInterceptor(new ExtraHeadersInterceptor())
                    .build();
            httpClient = client;
        }
        return client;
    }

    interface TransferCallback {
        void onSuccess(Request request, String responseString);
        void onFailure2(Request request, int responseCode, Exception exception);
    }

    /**
     * A null or empty body is treated as a failure and reported with a null request map.
     */
    private static void notifyUploadResult(String result, MRGSMap userInfo) {
        if (result == null || result.length() == 0) {
            callback.uploadFailed(null, "Load Data is null", userInfo);
        } else {
            callback.uploadFinished(result, userInfo);
        }
    }

    /**
     * Runs on every start call: api and the trackers are reassigned each time, while httpClient is
     * created once and reused.
     */
    private static void initDependencies() {
        AppInfo appInfo = AppInfo.getInstance();
        String projectId = appInfo.getAppId();

        ApiUrlProvider apiUrlProvider = ((MRGServiceImpl)MRGService.getInstance()).getHostConfig();
        httpClient = getHttpClient();
        api = new ServiceApi(projectId, apiUrlProvider);
        sessionTracker = MetricsManager.getInstance();
        tracker = EventTracker.getInstance();
    }

    /**
     * sessionTracker and tracker are set only by start, so start must have run before this.
     */
    static void onPause() {
        inBackground = true;
        backgroundSince = MRGSUtils.getElapsedSeconds();
        sessionTracker.flush();
        tracker.flush();
        persistBuffer();
    }

    static void onResume() {
        inBackground = false;
        backgroundSince = 0L;
    }

    /**
     * Restored requests go in front of anything already buffered, so they are sent first.
     */
    static void restoreBuffer() {
        synchronized (sendingBuffer) {
            sendingBuffer.addAll(0, persistedBuffer.loadRequests());
        }
    }

    /**
     * Sends one request asynchronously, outside the buffer. The caller's callback runs first, then
     * the shared UploadCallback is told the outcome; any unsuccessful response counts as a
     * failure.
     */
    public static void uploadAsync(final Request request, final Callback responseCallback) {
        Preconditions.requireNonNull(request, "HttpRequest cannot be null.");
        Preconditions.requireNonNull(responseCallback, "Callback cannot be null.");
        final Callback callback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                responseCallback.onFailure(call, e);
                MRGSMap requestMap = RequestMapper.toMap(request);
                UploadQueue.callback.uploadFailed(requestMap, e.getMessage(), (MRGSMap) requestMap.get("params"));
            }

            @Override
            public void onResponse(Call call, HttpResponse response) {
                responseCallback.onResponse(call, response);
                if (response.isSuccessful()) {
                    MRGSMap requestMap = RequestMapper.toMap(request);
                    UploadQueue.notifyUploadResult(response.getBody(), (MRGSMap) requestMap.get("params"));
                } else {
                    MRGSMap requestMap = RequestMapper.toMap(request);
                    UploadQueue.callback.uploadFailed(requestMap, response.getMessage(), (MRGSMap) requestMap.get("params"));
                }
           }
        };
        httpClient.newCall(request).enqueue(callback);
    }

    /**
     * Blocks the calling thread. The project id is attached through RequestUtils.withProjectId, an
     * IOException is reported with code -1, and only status 200 counts as success, so other 2xx
     * codes go to onFailure2.
     */
    private static void executeRequest(final Request request, final TransferCallback transferCallback) {
        final HttpResponse response;
        try {
            String projectId = AppInfo.getInstance().getAppId();
            response = httpClient
                    .newCall(RequestUtils.withProjectId(projectId, request))
                    .execute();
        } catch (IOException e) {
            transferCallback.onFailure2(
                    request,
                    -1,
                    new MRGSTransferManager.MRGSTransferException("IOException url = " + request.getUrl() + " message = " + e.getMessage())
            );
            return;
        }
        int responseCode = response.getCode();
        String responseString = response.getBody();
        // Success
        if (responseCode == 200) {
            transferCallback.onSuccess(request, responseString);
        } else{
            MRGSLog.vp("request url = " + request.getUrl());
            MRGSLog.vp("responseCode = " + responseCode);
            MRGSLog.vp("response = " + responseString);
            transferCallback.onFailure2(
                    request,
                    responseCode,
                    new MRGSTransferManager.MRGSTransferException(
                            "ResponseCode = " + responseCode + " url = " + request.getUrl() + " response = " + response.getMessage()
                    )
            );
        }
    }

    /**
     * synchronized, so concurrent calls create at most one worker. The callback is replaced on
     * every call, even when the thread is already running.
     */
    static synchronized void start(final MRGSTransferManager.UploadCallback theCallback) {
        callback = theCallback;
        initDependencies();
        if (thread == null) {
            // Each pass holds the lock, flushes the trackers, maybe sends, then waits up to 5 s or
            // until enqueue signals; await releases the lock while waiting.
            final Runnable service = () -> {
                HostProvider.getInstance().init();
                restoreBuffer();
                //noinspection InfiniteLoopStatement
                while (true) {
                    lock.lock();
                    try {
                        sessionTracker.flushIfNeeded();
                        tracker.checkFlush();
                        flushIfReady();
                        //noinspection ResultOfMethodCallIgnored
                        condition.await(5, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        // An interrupt forces a send pass regardless of the background window.
                        sendPending();
                    } finally {
                        lock.unlock();
                    }
                }
            };
            thread = new Thread(service, "MRGSTransferManagerThreadV2");
            // The lock and condition are assigned before thread.start, so the loop never sees them
            // null.
            lock = new ReentrantLock();
            condition = lock.newCondition();
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
            if (MRGService.getInstance().isCrashReportEnabled()) {
                CrashReporter.register(thread);
            }
        }
    }

    private static void persistBuffer() {
        // Does nothing before the service is initialized.
        if (!MRGService.getInstance().isInitialized()) {
            return;
        }
        ThreadUtils.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    // The snapshot holds retryQueue first, then sendingBuffer, matching the send
                    // order. Holding the buffer's monitor blocks new adds while saving.
                    synchronized (sendingBuffer) {
                        int retrySize = sendingBuffer.size() + retryQueue.size();
                        ArrayList<Request> list = new ArrayList<Request>(retrySize);
                        list.addAll(retryQueue);
                        list.addAll(sendingBuffer);
                        persistedBuffer.saveRequests(list);
                    }
                } catch (Throwable e) {
                    Log.e("MRGService", e.getMessage(), e);
                }
            }
        });
    }

    private static void sendPending() {
        // Day totals are updated on every pass, even when nothing is buffered.
        AppInfoImpl appInfo = (AppInfoImpl) AppInfo.getInstance();
        appInfo.updateDayTotals();
        boolean empty;
        synchronized (sendingBuffer) {
            empty = sendingBuffer.isEmpty();
        }
        if (!empty) {
            // Sending is skipped when reachability is not positive; the requests stay in
            // sendingBuffer.
            if (MRGSDevice.getInstance().getReachability() > 0) {
                TransferCallback transferCallback = new TransferCallback() {
                    @Override
                    public void onSuccess(Request request, String responseString) {
                        // Removing the request is what lets the peek loop below move to the next
                        // one.
                        retryQueue.remove(request);
                        MRGSMap requestMap = RequestMapper.toMap(request);
                        UploadQueue.notifyUploadResult(responseString, (MRGSMap)requestMap.get("params"));
                    }

                    @Override
                    public void onFailure2(Request request, int responseCode, Exception exception) {
                        MRGSLog.vp("exception = " + exception.getLocalizedMessage());
                        retryQueue.remove(request);
                        // Requeued only when isFollowRedirects is true and the code is neither 400
                        // nor 404: for example, a -1 from an IOException or a 500 goes back to
                        // sendingBuffer for a later pass, while a 404 is dropped. Both paths are
                        // still reported as failures.
                        if (request.isFollowRedirects() && responseCode != 400 && responseCode != 404) {
                            synchronized (sendingBuffer) {
                                sendingBuffer.add(request);
                            }
                        }
                        MRGSMap requestMap = RequestMapper.toMap(request);
                        callback.uploadFailed(requestMap, exception.getMessage(), (MRGSMap) requestMap.get("params"));
                    }
                };
                synchronized (sendingBuffer) {
                    // LinkedBlockingQueue rejects null elements, so nulls are stripped before
                    // addAll.
                    sendingBuffer.removeAll(Collections.singleton(null));
                    retryQueue.addAll(sendingBuffer);
                    sendingBuffer.clear();
                }
                Request request;
                // peek rather than poll keeps each request in retryQueue until its callback
                // removes it, so a snapshot taken mid-send still contains it. Requeued failures go
                // to sendingBuffer, not retryQueue, so the loop does not spin on them.
                while ((request = (Request) retryQueue.peek()) != null) {
                    executeRequest(request, transferCallback);
                }
            } else {
                MRGSLog.function();
                MRGSLog.vp("can`t send, no internet connection");
            }
        }
        // While in the background, each pass saves whatever is still pending.
        if (inBackground) {
            persistBuffer();
        }
    }

    /**
     * Adds at the front synchronously, so the newest enqueued request is sent first. It then wakes
     * the worker from another thread; signal needs the lock held. Before start, the request simply
     * waits in the buffer.
     */
    public static void enqueue(final Request request) {
        synchronized (sendingBuffer) {
            sendingBuffer.add(0, request);
            MRGSLog.d("addToSendingBufferReadyObject: " + sendingBuffer.size());
        }
        ThreadUtils.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                if (lock != null && condition != null) {
                    lock.lock();
                    condition.signal();
                    lock.unlock();
                }
            }
        });
    }

    public static EventSender getApi() {
        // null until start has run.
        return api;
    }

    // Sends while in foreground and only during the first 15 seconds in background.
    private static void flushIfReady() {
        // Example: backgrounded at 100 s, a pass at 110 s sends (10 < 15), while a pass at 116 s
        // skips until onResume.
        if (!inBackground || MRGSUtils.getElapsedSeconds() - backgroundSince < 15L) {
            sendPending();
        }
    }
}
