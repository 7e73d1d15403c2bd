// Stand-in for the host (com.mojang.realmsclient.gui.task): the members the mods call; not the real library.
package com.mojang.realmsclient.gui.task;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

/** Fetches data in the background for subscribers; a task that fails has no value to hand on. */
public class DataFetcher {
    /**
     * Id ignored, no period: Minecraft refetches on a timer, this only after reset.
     */
    public <T> Task<T> createTask(String id, Callable<T> source) { return new Task<>(source); }

    public Subscription createSubscription() { return new Subscription(); }

    /** One kind of data, fetched again after reset. */
    public static class Task<T> {
        private final Callable<T> source;
        private boolean stale = true;

        Task(Callable<T> source) { this.source = source; }

        public void reset() { stale = true; }
    }

    /** What a screen follows: each subscribed task's fresh value goes to its consumer on tick. */
    public static class Subscription {
        private final List<Runnable> pending = new ArrayList<>();

        public <T> void subscribe(Task<T> task, Consumer<T> consumer) {
            pending.add(() -> {
                if (!task.stale) return;
                task.stale = false;
                try {
                    // Fetches on the ticking thread, not in the background.
                    consumer.accept(task.source.call());
                } catch (Exception e) {
                    // no value this time
                }
            });
        }

        public void tick() { pending.forEach(Runnable::run); }
    }
}
