/*
 * Caches one ReiatsuTargets set per output texture view, keyed by identity. acquire is called
 * while rendering to an output and stamps it with the current frame. endFrame is called once per
 * frame: it lets every target set finish the frame, drops outputs whose views were closed, evicts
 * idle or over-budget entries and advances the frame counter. close closes every cached set.
 */
package net.mcreator.bleachcraft.client.render.reiatsu;

import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.logging.LogUtils;

import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/** Output-identity keyed target cache with idle and total-size eviction. */
final class ReiatsuTargetPool implements AutoCloseable {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final IdentityHashMap<GpuTextureView, ReiatsuTargets> entries = new IdentityHashMap<>();
    /**
     * Counts acquisitions where ensureSize reported an allocation; used only in the log line and
     * its accessor.
     */
    private long allocationCount;
    /** Last frame each entry served, for idle eviction. Identity-keyed like {@link #entries}. */
    private final IdentityHashMap<GpuTextureView, Long> lastUsed = new IdentityHashMap<>();
    /**
     * Advanced only at the end of endFrame, so every acquire between two endFrame calls stamps the
     * same value.
     */
    private long frame;
    /** Frames an unused output may stay cached before it becomes evictable. */
    private static final long IDLE_FRAMES = 600L;
    /** Total cap across all outputs. */
    private static final long RETAINED_BUDGET_BYTES = 256L * 1024L * 1024L;

    ReiatsuTargets acquire(GpuDevice device, GpuTextureView output) {
        return acquire(device, output, true);
    }

    ReiatsuTargets acquire(GpuDevice device, GpuTextureView output, boolean captureNeeded) {
        // Purging first means a closed view's targets are closed and dropped before any lookup.
        purgeClosedOutputs();
        ReiatsuTargets targets = entries.computeIfAbsent(output, ignored -> new ReiatsuTargets());
        lastUsed.put(output, frame);
        // ensureSize gets the output's level-0 size; a true return marks a fresh allocation, which
        // is logged.
        if (targets.ensureSize(device, output.getWidth(0), output.getHeight(0), captureNeeded)) {
            ++allocationCount;
            LOGGER.info("Allocated Reiatsu Shader targets {}x{} for output cache entry {} "
                            + "(allocation #{})", output.getWidth(0), output.getHeight(0),
                    entries.size(), allocationCount);
        }
        return targets;
    }

    void endFrame() {
        // With nothing cached the frame still advances, keeping stamps in step with later
        // acquires.
        if (entries.isEmpty()) {
            ++frame;
            return;
        }
        for (ReiatsuTargets targets : entries.values()) {
            targets.endFrame();
        }
        purgeClosedOutputs();
        // Evict the longest-idle targets while the set is over budget or they have been
        // idle longer than IDLE_FRAMES.
        List<GpuTextureView> idleOutputs = entries.keySet().stream()
                .filter(output -> lastUsed.getOrDefault(output, -1L) < frame)
                .sorted(Comparator.comparingLong(output -> lastUsed.getOrDefault(output, -1L)))
                .toList();
        // Entries stamped with the current frame are never candidates, even over budget.
        // Candidates are sorted oldest first, so the loop stops at the first one that is within
        // budget and idle no more than 600 frames, since all later ones are more recent. At frame
        // 1000 an output last used at 399 has been idle 601 frames and goes even under budget; one
        // last used at 400 stays.
        for (GpuTextureView output : idleOutputs) {
            if (estimatedBytes() <= RETAINED_BUDGET_BYTES
                    && frame - lastUsed.getOrDefault(output, -1L) <= IDLE_FRAMES) {
                break;
            }
            // Closes the removed targets and drops the stamp too, so the two maps keep the same
            // keys.
            entries.remove(output).close();
            lastUsed.remove(output);
        }
        ++frame;
    }

    long estimatedBytes() {
        return entries.values().stream().mapToLong(ReiatsuTargets::estimatedBytes).sum();
    }

    int size() { return entries.size(); }
    long allocationCount() { return allocationCount; }

    @Override
    public void close() {
        entries.values().forEach(ReiatsuTargets::close);
        entries.clear();
        lastUsed.clear();
    }

    private void purgeClosedOutputs() {
        Iterator<Map.Entry<GpuTextureView, ReiatsuTargets>> iterator = entries.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<GpuTextureView, ReiatsuTargets> entry = iterator.next();
            // An entry stays only while both its view and the view's underlying texture are open.
            if (!entry.getKey().isClosed() && !entry.getKey().texture().isClosed()) {
                continue;
            }
            entry.getValue().close();
            lastUsed.remove(entry.getKey());
            iterator.remove();
        }
    }
}
