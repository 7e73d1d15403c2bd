/*
 * Times labelled render passes on the CPU with System.nanoTime and, when running on the render
 * thread with an OpenGL 3.3 device, on the GPU with pairs of timestamp queries. begin hands out a
 * Scope. Closing it adds the CPU time and records the end timestamp, which queues the pair in
 * PENDING. poll later reads finished pairs in order, adds their GPU time and returns them to FREE.
 * All shared state is guarded by LOCK. epoch discards samples begun before a reset, and generation
 * discards pairs whose queries were deleted by cleanup.
 */
package net.mcreator.bleachcraft.client.render.reiatsu;

import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL33C;

public final class ReiatsuPassProfiler {
    /**
     * Cap on query pairs ever allocated; once every pair is busy, further GPU samples are counted
     * as dropped instead.
     */
    private static final int MAX_QUERY_PAIRS = 256;
    /**
     * Read once at class load, so setEnabled can only switch profiling on when the JVM was started
     * with this property set to true.
     */
    private static final boolean CONFIGURED = Boolean.getBoolean("bleachcraft.reiatsuPassProfile");
    private static final Object LOCK = new Object();
    private static final ArrayDeque<QueryPair> FREE = new ArrayDeque<>();
    private static final ArrayDeque<QueryPair> PENDING = new ArrayDeque<>();
    private static final List<QueryPair> ALL = new ArrayList<>();
    private static final Map<String, Totals> TOTALS = new LinkedHashMap<>();
    /**
     * These flags are volatile because they are read outside LOCK; pendingQueries lets poll return
     * without locking when nothing is queued.
     */
    private static volatile boolean enabled;
    private static volatile boolean gpuSupported;
    private static volatile boolean pendingQueries;
    /**
     * Bumped by reset; a sample tagged with an older epoch is never added to the current totals.
     */
    private static long epoch;
    /**
     * Bumped by cleanup; a pair tagged with an older generation holds deleted query names.
     */
    private static long generation;

    private ReiatsuPassProfiler() {
    }

    public static Scope begin(String label) {
        return begin(label, true);
    }

    public static Scope beginCpu(String label) {
        return begin(label, false);
    }

    /**
     * When disabled, this returns the shared no-op NONE and measures nothing. Otherwise the
     * label's Totals entry is created up front, so the label shows in snapshot even before any
     * sample finishes. A GPU pair is reused from FREE, or newly allocated while fewer than 256
     * exist.
     */
    private static Scope begin(String label, boolean gpu) {
        if (!enabled) return Scope.NONE;
        long started = System.nanoTime();
        final String scopeLabel;
        final long sampleEpoch;
        final QueryPair pair;
        synchronized (LOCK) {
            sampleEpoch = epoch;
            scopeLabel = label;
            TOTALS.computeIfAbsent(scopeLabel, ignored -> new Totals());
            QueryPair available = null;
            if (gpu && canUseGpu()) {
                available = FREE.pollFirst();
                if (available == null && ALL.size() < MAX_QUERY_PAIRS) {
                    available = new QueryPair(GL15C.glGenQueries(), GL15C.glGenQueries());
                    ALL.add(available);
                }
                if (available == null) {
                    TOTALS.get(scopeLabel).gpuDropped++;
                } else {
                    available.label = scopeLabel;
                    available.epoch = sampleEpoch;
                    available.generation = generation;
                    available.inUse = true;
                    // Writes the start timestamp into the GPU command stream; the end is written
                    // when the scope closes.
                    GL33C.glQueryCounter(available.start, GL33C.GL_TIMESTAMP);
                }
            }
            pair = available;
        }
        // pair is null for CPU-only scopes, when the GPU path is unavailable, and when the sample
        // was dropped.
        return new ActiveScope(scopeLabel, sampleEpoch, started, pair);
    }

    /** Whether the profiler was asked for with -Dbleachcraft.reiatsuPassProfile at startup. */
    public static boolean configured() {
        return CONFIGURED;
    }

    public static void setEnabled(boolean value) {
        enabled = value && CONFIGURED;
    }

    /**
     * Pairs still in flight are left alone; poll recycles them later, but their epoch no longer
     * matches, so their times are discarded.
     */
    public static void reset() {
        synchronized (LOCK) {
            epoch++;
            TOTALS.clear();
        }
    }

    /**
     * Does nothing off the render thread or without GL 3.3, because query results can only be read
     * there.
     */
    public static void poll() {
        if (!pendingQueries) return;
        if (!canUseGpu()) return;
        synchronized (LOCK) {
            // Pending pairs complete in order, so stop at the first one whose results are not ready yet
            while (!PENDING.isEmpty()) {
                QueryPair pair = PENDING.peekFirst();
                if (GL15C.glGetQueryObjecti(pair.end, GL15C.GL_QUERY_RESULT_AVAILABLE) == GL15C.GL_FALSE
                        || GL15C.glGetQueryObjecti(pair.start, GL15C.GL_QUERY_RESULT_AVAILABLE) == GL15C.GL_FALSE) {
                    break;
                }
                // Both results are GPU timestamps in nanoseconds; the Math.max below keeps an
                // out-of-order pair from subtracting time.
                long finish = GL33C.glGetQueryObjecti64(pair.end, GL15C.GL_QUERY_RESULT);
                long start = GL33C.glGetQueryObjecti64(pair.start, GL15C.GL_QUERY_RESULT);
                PENDING.removeFirst();
                if (pair.epoch == epoch) {
                    Totals totals = TOTALS.get(pair.label);
                    if (totals != null) {
                        totals.gpuNanos += Math.max(0L, finish - start);
                        totals.gpuCompleted++;
                    }
                }
                pair.inUse = false;
                FREE.addLast(pair);
            }
            pendingQueries = !PENDING.isEmpty();
        }
    }

    /**
     * Example: cpuNanos 6_000_000 over cpuCount 3 yields cpuTotalMs 6.0 and cpuAvgMs 2.0; a zero
     * count gives an average of 0.0 rather than NaN.
     */
    public static Map<String, Object> snapshot() {
        poll();
        synchronized (LOCK) {
            Map<String, Integer> pendingByLabel = new LinkedHashMap<>();
            for (QueryPair pair : ALL) {
                // Counts pairs of the current epoch that are still in use, including scopes begun
                // but not yet closed.
                if (pair.inUse && pair.epoch == epoch) {
                    pendingByLabel.merge(pair.label, 1, Integer::sum);
                }
            }
            Map<String, Object> labels = new LinkedHashMap<>();
            for (Map.Entry<String, Totals> entry : TOTALS.entrySet()) {
                Totals totals = entry.getValue();
                Map<String, Object> values = new LinkedHashMap<>();
                values.put("cpuTotalMs", totals.cpuNanos / 1_000_000.0);
                values.put("cpuCount", totals.cpuCount);
                values.put("cpuAvgMs", totals.cpuCount == 0 ? 0.0 : totals.cpuNanos / (1_000_000.0 * totals.cpuCount));
                values.put("gpuTotalMs", totals.gpuNanos / 1_000_000.0);
                values.put("gpuCompleted", totals.gpuCompleted);
                values.put("gpuPending", pendingByLabel.getOrDefault(entry.getKey(), 0));
                values.put("gpuDropped", totals.gpuDropped);
                values.put("gpuAvgMs", totals.gpuCompleted == 0 ? 0.0 : totals.gpuNanos / (1_000_000.0 * totals.gpuCompleted));
                labels.put(entry.getKey(), values);
            }
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("configured", CONFIGURED);
            result.put("enabled", enabled);
            result.put("gpuSupported", gpuSupported);
            result.put("allocatedQueryPairs", ALL.size());
            result.put("pendingQueries", pendingByLabel.values().stream().mapToInt(Integer::intValue).sum());
            result.put("labels", labels);
            return result;
        }
    }

    /**
     * Pairs still held by open scopes keep the old generation, so their close drops them instead
     * of touching the deleted queries.
     */
    public static void cleanup() {
        if (!canUseGpu()) return;
        synchronized (LOCK) {
            generation++;
            for (QueryPair pair : ALL) {
                GL15C.glDeleteQueries(pair.start);
                GL15C.glDeleteQueries(pair.end);
            }
            ALL.clear();
            FREE.clear();
            PENDING.clear();
            pendingQueries = false;
        }
    }

    /**
     * gpuSupported latches true once any check sees GL 3.3. LWJGL's GL.getCapabilities throws
     * IllegalStateException when no capabilities are set for the thread, which is treated as
     * unsupported.
     */
    private static boolean canUseGpu() {
        if (!RenderSystem.isOnRenderThread()) return false;
        GpuDevice device = RenderSystem.tryGetDevice();
        if (device == null || !"OpenGL".equals(device.getDeviceInfo().backendName())) return false;
        try {
            boolean supported = GL.getCapabilities().OpenGL33;
            gpuSupported |= supported;
            return supported;
        } catch (IllegalStateException ignored) {
            return false;
        }
    }

    @FunctionalInterface
    public interface Scope extends AutoCloseable {
        Scope NONE = () -> {
        };

        @Override
        void close();
    }

    private static final class ActiveScope implements Scope {
        private final String label;
        private final long sampleEpoch;
        private final long started;
        private final QueryPair pair;
        private boolean closed;

        private ActiveScope(String label, long sampleEpoch, long started, QueryPair pair) {
            this.label = label;
            this.sampleEpoch = sampleEpoch;
            this.started = started;
            this.pair = pair;
        }

        @Override
        public void close() {
            // The closed flag makes a second close a no-op, so a pair is never queued twice.
            if (closed) return;
            closed = true;
            // Elapsed time is taken before waiting on LOCK, so lock contention is not counted as
            // pass time.
            long elapsed = Math.max(0L, System.nanoTime() - started);
            synchronized (LOCK) {
                if (sampleEpoch == epoch) {
                    Totals totals = TOTALS.computeIfAbsent(label, ignored -> new Totals());
                    totals.cpuNanos += elapsed;
                    totals.cpuCount++;
                }
                if (pair != null) {
                    // A pair from before the last cleanup refers to deleted queries and is dropped
                    if (pair.generation == generation && canUseGpu()) {
                        GL33C.glQueryCounter(pair.end, GL33C.GL_TIMESTAMP);
                        PENDING.addLast(pair);
                        pendingQueries = true;
                    } else if (sampleEpoch == epoch) {
                        // TOTALS.get is non-null here because the matching epoch means the entry
                        // made in begin or above has not been cleared.
                        TOTALS.get(label).gpuDropped++;
                    }
                }
            }
        }
    }

    /**
     * Two GL query names for the start and end timestamps; label, epoch and generation are
     * overwritten each time the pair is reused.
     */
    private static final class QueryPair {
        private final int start;
        private final int end;
        private String label;
        private long epoch;
        private long generation;
        private boolean inUse;

        private QueryPair(int start, int end) {
            this.start = start;
            this.end = end;
        }
    }

    /**
     * Running sums for one label, reset only by reset clearing the map.
     */
    private static final class Totals {
        private long cpuNanos;
        private long cpuCount;
        private long gpuNanos;
        private long gpuCompleted;
        private long gpuDropped;
    }
}
