/*
 * Runs periodic card or user heartbeats for one client on a single daemon thread until stopped.
 * schedule() queues tick() after the client's current interval, and each run re-queues itself, so
 * intervals count from the end of a tick and may change between ticks. checkNow() pushes an extra
 * tick onto the same thread. The shared stopped flag ends every path, and stop() settles pending
 * checks, shuts the executor down, detaches from the client and may clear the session.
 */
package cn.melvivia.sdk;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/** Background heartbeat controller. close() is idempotent. */
public final class HeartbeatHandle implements AutoCloseable {
    private final MelviviaClient client;
    private final boolean user;
    private final Consumer<SdkResult> callback;
    private final ScheduledExecutorService executor;
    private final Set<CompletableFuture<SdkResult>> pending =
            Collections.newSetFromMap(new ConcurrentHashMap<CompletableFuture<SdkResult>, Boolean>());
    private final AtomicBoolean stopped = new AtomicBoolean();

    HeartbeatHandle(MelviviaClient client, boolean user, Consumer<SdkResult> callback) {
        this.client = client; this.user = user; this.callback = callback;
        ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(1, runnable -> {
            Thread worker = new Thread(runnable, "melvivia-heartbeat"); worker.setDaemon(true); return worker;
        });
        // Drops queued delayed ticks on shutdown so no heartbeat runs after stop.
        scheduler.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        this.executor = scheduler;
    }

    void start() { schedule(); }

    private void schedule() {
        if (stopped.get()) return;
        try {
            executor.schedule(() -> { tick(); schedule(); }, client.getHeartbeatIntervalSeconds(), TimeUnit.SECONDS);
        } catch (RejectedExecutionException closed) {
            // close() won the lifecycle race; the scheduler is already shut down.
        }
    }

    private SdkResult tick() {
        if (stopped.get()) return MelviviaClient.localFailure(-1011, "Heartbeat stopped");
        SdkResult result;
        try { result = user ? client.userHeartbeat() : client.cardHeartbeat(); }
        catch (RuntimeException failure) {
            // Stops the handle before rethrowing; in a scheduled run the exception also skips the
            // re-queue, so the loop ends.
            stop(true); throw failure;
        }
        // Read after the request returns so a result arriving after close() is not passed to the
        // callback.
        boolean active = !stopped.get();
        // HTTP 401 or 403, a missing session or a closed client end the loop and clear the
        // session; other failures, such as network errors, keep it running.
        if (!result.isSuccess() && (result.getHttpStatus() == 401 || result.getHttpStatus() == 403
                || result.getFailureKind() == SdkResult.FailureKind.NO_SESSION
                || result.getFailureKind() == SdkResult.FailureKind.CLOSED)) {
            stop(true);
        }
        if (active) {
            try { callback.accept(result); }
            catch (RuntimeException callbackFailure) { stop(true); }
        }
        return result;
    }

    /** Runs or reserves one check on the same scheduler; returns immediately even during network I/O. */
    public CompletableFuture<SdkResult> checkNow() {
        CompletableFuture<SdkResult> future = new CompletableFuture<SdkResult>();
        // Tracked so stop() can complete it with a failure if still waiting; removal on completion
        // keeps the set from growing.
        pending.add(future);
        future.whenComplete((result, error) -> pending.remove(future));
        if (stopped.get()) { future.complete(MelviviaClient.localFailure(-1011, "Heartbeat stopped")); return future; }
        try {
            executor.execute(() -> {
                try { future.complete(tick()); }
                catch (RuntimeException error) { future.completeExceptionally(error); }
            });
        } catch (RejectedExecutionException closed) {
            future.complete(MelviviaClient.localFailure(-1011, "Heartbeat stopped"));
        }
        return future;
    }

    public boolean isRunning() { return !stopped.get(); }

    void stop(boolean clearSession) {
        if (!stopped.compareAndSet(false, true)) return;
        for (CompletableFuture<SdkResult> check : pending) check.complete(MelviviaClient.localFailure(-1011, "Heartbeat stopped"));
        executor.shutdown(); // non-blocking; an in-flight callback cannot delay caller shutdown.
        client.detachHeartbeat(user, this);
        if (clearSession) {
            if (user) client.clearUserSession();
            else client.clearCardSession();
        }
    }
    @Override public void close() { stop(true); }
}
