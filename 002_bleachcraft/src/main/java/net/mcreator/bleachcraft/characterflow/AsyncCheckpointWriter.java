/*
 * Runs checkpoint write tasks one at a time on a single daemon worker thread, while the thread
 * that built the writer tracks at most one unconsumed task per owner UUID. submit queues a
 * FutureTask and records it under its owner. poll hands back a Completion only once that task has
 * finished, drain blocks until it finishes, and drainAll drains every owner in submission order.
 * Consuming a completion removes the owner's entry, which is what allows a new write for that
 * owner. Every method checks that it runs on the constructing thread, and close refuses further
 * submits and waits for queued tasks to end.
 */
package net.mcreator.bleachcraft.characterflow;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class AsyncCheckpointWriter implements AutoCloseable {
    static final int MAX_PENDING = 32;

    record Completion(UUID owner, Throwable failure) {}

    /**
     * Captured at construction, so the writer belongs to whichever thread created it and every
     * later call is checked against it.
     */
    private final Thread ownerThread = Thread.currentThread();
    /**
     * LinkedHashMap keeps submission order, which drainAll follows. An entry stays here from
     * submit until its completion is consumed, even after the task has run.
     */
    private final Map<UUID, FutureTask<Void>> pending = new LinkedHashMap<>();
    private final ThreadPoolExecutor executor;
    private final int capacity;
    private boolean closed;

    AsyncCheckpointWriter() {
        this(MAX_PENDING);
    }

    AsyncCheckpointWriter(int capacity) {
        if (capacity < 1) throw new IllegalArgumentException("Checkpoint capacity must be positive");
        this.capacity = capacity;
        // One worker with a queue bounded by capacity. AbortPolicy makes a full or shut-down
        // executor throw RejectedExecutionException, which submit turns into false.
        executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<>(capacity), task -> {
            Thread thread = new Thread(task, "BleachCraft character checkpoints");
            thread.setDaemon(true);
            return thread;
        }, new ThreadPoolExecutor.AbortPolicy());
    }

    boolean submit(UUID owner, Runnable write) {
        requireOwner();
        Objects.requireNonNull(owner);
        Objects.requireNonNull(write);
        // Capacity counts running, queued and finished-but-unconsumed tasks alike. A second write
        // for the same owner is refused until the first completion is polled or drained.
        if (closed || pending.size() >= capacity || pending.containsKey(owner)) return false;
        FutureTask<Void> task = new FutureTask<>(write, null);
        // Recorded before execute so the task is tracked as soon as it can run; the entry is
        // removed again if the executor rejects it.
        pending.put(owner, task);
        try {
            executor.execute(task);
            return true;
        } catch (RejectedExecutionException rejected) {
            pending.remove(owner);
            return false;
        }
    }

    boolean pending(UUID owner) {
        requireOwner();
        return pending.containsKey(owner);
    }

    Completion poll(UUID owner) {
        requireOwner();
        FutureTask<Void> task = pending.get(owner);
        // Never blocks, so null means either nothing is pending for the owner or its write is
        // still running.
        return task != null && task.isDone() ? consume(owner, task) : null;
    }

    Completion drain(UUID owner) {
        requireOwner();
        FutureTask<Void> task = pending.get(owner);
        return task == null ? null : consume(owner, task);
    }

    List<Completion> drainAll() {
        requireOwner();
        List<Completion> completions = new ArrayList<>(pending.size());
        // Iterates a copy of the keys because each drain removes its entry from the map.
        for (UUID owner : List.copyOf(pending.keySet())) completions.add(drain(owner));
        return completions;
    }

    private Completion consume(UUID owner, FutureTask<Void> task) {
        boolean interrupted = false;
        try {
            // get is retried after an interruption so the result is not lost. The interrupt flag
            // is restored in the finally block, and a write that threw yields a Completion
            // carrying that exception.
            while (true) {
                try {
                    task.get();
                    return new Completion(owner, null);
                } catch (InterruptedException interruption) {
                    interrupted = true;
                } catch (ExecutionException failure) {
                    return new Completion(owner, failure.getCause());
                }
            }
        } finally {
            pending.remove(owner);
            if (interrupted) Thread.currentThread().interrupt();
        }
    }

    @Override
    public void close() {
        requireOwner();
        // Set before shutdown so later submits return false at once. Entries still pending stay
        // drainable after close.
        closed = true;
        executor.shutdown();
        boolean interrupted = false;
        try {
            while (true) {
                try {
                    // Loops until the worker has finished every queued task, however long that
                    // takes.
                    while (!executor.awaitTermination(1, TimeUnit.DAYS)) {
                    }
                    return;
                } catch (InterruptedException interruption) {
                    interrupted = true;
                }
            }
        } finally {
            if (interrupted) Thread.currentThread().interrupt();
        }
    }

    private void requireOwner() {
        if (Thread.currentThread() != ownerThread) {
            throw new IllegalStateException("Checkpoint tickets belong to their creating server thread");
        }
    }
}
