/*
 * Runs callbacks after a delay measured in game ticks, keeping separate queues per dimension.
 * runLater drops each task into a locked per-dimension mailbox. onLevelTick, on the post-tick of a
 * server level, first moves that mailbox into a queue ordered by due tick, then runs every task
 * whose due tick has been reached. A task scheduled while tasks are running lands in the mailbox,
 * so it waits at least until the next tick pass. Unloading a level drops both maps' entries for
 * its dimension, discarding its unrun tasks.
 */
package net.mcreator.bleachcraft.ability.kendo;

import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/** Per-dimension delayed callback queue. All logic runs on LevelTickEvent.Post for server levels only. */
public final class KendoScheduler {

    /** New tasks are buffered in PENDING and merged into the ordered QUEUES on the level tick. */
    private static final Map<Identifier, PriorityQueue<Task>> QUEUES = new ConcurrentHashMap<>();
    private static final Map<Identifier, ArrayDeque<Task>> PENDING = new ConcurrentHashMap<>();

    private KendoScheduler() {}

    /** Runs the task after the given number of ticks (negative counts as 0). */
    public static void runLater(ServerLevel level, int delayTicks, Runnable task) {
        if (level == null || task == null) return;
        Identifier dim = key(level);
        ArrayDeque<Task> mailbox = PENDING.computeIfAbsent(dim, ignored -> new ArrayDeque<>());
        synchronized (mailbox) {
            // The due tick is absolute game time: at tick 100 a delay of 3 gives 103, and a delay
            // of -5 gives 100, which runs on the next pass at or after that time.
            mailbox.add(new Task(level.getGameTime() + Math.max(0, delayTicks), task));
        }
    }

    public static void runNextTick(ServerLevel level, Runnable task) {
        runLater(level, 1, task);
    }

    public static void clearDimension(Identifier dimensionKey) {
        if (dimensionKey == null) return;
        QUEUES.remove(dimensionKey);
        PENDING.remove(dimensionKey);
    }

    public static void clearAll() {
        QUEUES.clear();
        PENDING.clear();
    }

    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        Identifier dim = key(level);
        mergePending(dim);
        PriorityQueue<Task> queue = QUEUES.get(dim);
        if (queue == null || queue.isEmpty()) return;
        long now = level.getGameTime();
        while (true) {
            Task next = queue.peek();
            // The queue is ordered by due tick, so the first task not yet due ends the loop; tasks
            // with equal due ticks have no guaranteed order.
            if (next == null || next.dueTick > now) break;
            // Removed before running, so a task that throws is logged once and not retried.
            queue.poll();
            try {
                next.runnable.run();
            } catch (RuntimeException ex) {
                BleachcraftMod.LOGGER.warn("Kendo scheduled task failed", ex);
            }
        }
    }

    public static void onLevelUnload(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) {
            clearDimension(key(level));
        }
    }

    private static void mergePending(Identifier dim) {
        ArrayDeque<Task> mailbox = PENDING.get(dim);
        if (mailbox == null) return;
        synchronized (mailbox) {
            if (mailbox.isEmpty()) return;
            PriorityQueue<Task> queue = QUEUES.computeIfAbsent(
                    dim, ignored -> new PriorityQueue<>(Comparator.comparingLong(t -> t.dueTick)));
            while (!mailbox.isEmpty()) {
                queue.add(mailbox.pollFirst());
            }
        }
    }

    private static Identifier key(ServerLevel level) {
        return level.dimension().identifier();
    }

    private record Task(long dueTick, Runnable runnable) {}
}
