/*
 * Takes snapshots of the calling thread's allocated bytes, the used heap and the GC totals summed
 * over all collectors, then turns two snapshots into an immutable map of deltas and rates. A field
 * that cannot be measured is -1, and every derived figure passes that -1 through instead of
 * inventing a number. Callers take the start sample, then the end sample on the same thread, then
 * call report with both and the number of frames presented between them.
 */
package net.mcreator.bleachcraft.client.render.cloth;

import com.sun.management.ThreadMXBean;

import java.lang.management.ManagementFactory;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Whole-thread allocation, heap and GC counters for cloth overhead attribution.
 */
public final class ClothAllocationTelemetry {
    private ClothAllocationTelemetry() {}

    /**
     * Both timestamps come from System.nanoTime, so only the difference between two samples means
     * anything.
     */
    public record Sample(long atNanos, long threadId, long threadAllocatedBytes, long heapUsedBytes,
            long collections, long collectionMillis) {}

    public static Sample capture() {
        long now = System.nanoTime();
        long thread = Thread.currentThread().threadId();
        // The allocation and heap fields start at -1, so they stay "unavailable" if the bean is
        // unsupported or a call throws before they are set. The GC totals start at 0 because they
        // are running sums.
        long allocated = -1L;
        long heap = -1L;
        long collections = 0L;
        long collectionMillis = 0L;
        try {
            // The cast needs the com.sun.management form of the thread bean. If the bean is
            // another type, or allocation measurement is unsupported or switched off, allocated
            // stays -1. Nothing here switches measurement on.
            if (ManagementFactory.getThreadMXBean() instanceof ThreadMXBean bean
                    && bean.isThreadAllocatedMemorySupported()
                    && bean.isThreadAllocatedMemoryEnabled()) {
                allocated = bean.getThreadAllocatedBytes(thread);
            }
            heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getUsed();
            var collectors = ManagementFactory.getGarbageCollectorMXBeans();
            // With no collectors the loop would leave the totals at 0, which reads as a real
            // count, so -1 marks the case instead.
            if (collectors.isEmpty()) {
                collections = -1L;
                collectionMillis = -1L;
            }
            for (var collector : collectors) {
                long count = collector.getCollectionCount();
                long duration = collector.getCollectionTime();
                // Once a total becomes -1 it stays -1, because a collector reporting -1 makes the
                // sum meaningless. For example, counts 3, -1, 5 give -1, not 8. The count and the
                // time fail separately.
                collections = collections >= 0L && count >= 0L ? collections + count : -1L;
                collectionMillis = collectionMillis >= 0L && duration >= 0L ? collectionMillis + duration : -1L;
            }
        } catch (RuntimeException | LinkageError ignored) {
            // A failure here keeps any allocation or heap value already read and marks only the GC
            // totals as unknown.
            collections = -1L;
            collectionMillis = -1L;
        }
        return new Sample(now, thread, allocated, heap, collections, collectionMillis);
    }

    public static Map<String, Object> report(Sample start, Sample end, long presentedFrames) {
        Map<String, Object> result = new LinkedHashMap<>();
        // The end must be strictly later than the start. Equal timestamps count as no window, and
        // that also keeps the per-second rate below from dividing by zero.
        boolean window = start != null && end != null && end.atNanos > start.atNanos;
        long duration = window ? end.atNanos - start.atNanos : -1L;
        // The allocation counter belongs to one thread, so samples taken on different threads
        // cannot be compared.
        long allocated = window && start.threadId == end.threadId
                ? delta(start.threadAllocatedBytes, end.threadAllocatedBytes) : -1L;
        result.put("available", window);
        result.put("durationNanos", duration);
        result.put("renderThreadAllocationAvailable", allocated >= 0L);
        result.put("renderThreadAllocatedBytes", allocated);
        // For example, 6,000,000 bytes over 120 frames gives 50,000.0. A frame count of zero or
        // less gives -1.
        result.put("renderThreadBytesPerFrame", allocated >= 0L && presentedFrames > 0L
                ? (double) allocated / presentedFrames : -1D);
        // A non-negative allocation implies a valid window, so the duration is positive here. For
        // example, 6,000,000 bytes over 2,000,000,000 ns gives 3,000,000 bytes per second.
        result.put("renderThreadBytesPerSecond", allocated >= 0L
                ? allocated * 1_000_000_000D / duration : -1D);
        // Heap endpoints are reported from whichever sample is present, even when there is no
        // valid window.
        result.put("heapUsedBeforeBytes", start == null ? -1L : start.heapUsedBytes);
        result.put("heapUsedAfterBytes", end == null ? -1L : end.heapUsedBytes);
        result.put("gcCollections", window ? delta(start.collections, end.collections) : -1L);
        result.put("gcCollectionMillis", window
                ? delta(start.collectionMillis, end.collectionMillis) : -1L);
        result.put("limitation", "Whole render-thread allocation and process-wide heap/GC deltas; "
                + "includes game and QA work, not solver-only attribution. Heap endpoints are not peak usage. "
                + "Unsupported, disabled, changed-thread or reset counters are -1. Monitoring settings are "
                + "unchanged; compare matched ON/OFF segments.");
        // Every value put in the map is non-null, so the immutable copy accepts all entries.
        return Map.copyOf(result);
    }

    /**
     * A -1 start, or an end smaller than the start (a reset counter), gives -1. For example, 100
     * then 250 gives 150, while 250 then 100 gives -1.
     */
    private static long delta(long before, long after) {
        return before >= 0L && after >= before ? after - before : -1L;
    }
}
