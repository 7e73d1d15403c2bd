package net.mcreator.bleachcraft.client.render.reiatsu;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;

import java.util.Map;
import java.util.WeakHashMap;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.jspecify.annotations.Nullable;

/**
 * Remembers which projection matrix was last written to a uniform buffer slice.
 *
 * <p>A weak-keyed map drops entries once their buffer is no longer referenced; closed buffers are
 * removed when seen.</p>
 */
public final class ReiatsuProjectionTracker {
    /**
     * Keys are compared by identity, because a buffer's equals is not overridden here. Every
     * access goes through synchronized methods, since WeakHashMap itself is not thread-safe.
     */
    private static final Map<GpuBuffer, RecordedProjection> PROJECTIONS = new WeakHashMap<>();

    private ReiatsuProjectionTracker() {}

    /**
     * Only one projection is kept per buffer, so recording another slice of the same buffer
     * replaces the earlier entry.
     */
    public static synchronized void record(GpuBufferSlice slice, Matrix4fc projection) {
        if (slice.buffer().isClosed()) {
            PROJECTIONS.remove(slice.buffer());
            return;
        }
        // Copy immediately: the caller keeps ownership of (and may reuse) its matrix instance.
        PROJECTIONS.put(slice.buffer(), new RecordedProjection(slice.offset(), slice.length(), new Matrix4f(projection)));
    }

    /**
     * Returns a copy, so callers cannot change the stored matrix.
     */
    @Nullable
    public static synchronized Matrix4f lookup(@Nullable GpuBufferSlice slice) {
        if (slice == null) return null;
        if (slice.buffer().isClosed()) {
            PROJECTIONS.remove(slice.buffer());
            return null;
        }

        RecordedProjection projection = PROJECTIONS.get(slice.buffer());
        // Offset and length must both match. The same buffer at another offset counts as unknown.
        if (projection == null || projection.offset() != slice.offset() || projection.length() != slice.length()) {
            // Nothing recorded for this exact slice: unknown, do not trust.
            return null;
        }
        return new Matrix4f(projection.projection());
    }

    private record RecordedProjection(long offset, long length, Matrix4f projection) {}
}
