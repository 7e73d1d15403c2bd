/*
 * Collects screen-space bounds for one draw. accept is called directly or through the consumer
 * from wrap; each call projects a point and widens a min/max box in normalized device coordinates.
 * snapshot turns that state into EMPTY, FULL or a bounded Snapshot, and scissor turns the Snapshot
 * into pixels. full is sticky: once one vertex fails to project, later vertices are no longer
 * measured. A static Diagnostics object, while started, counts every snapshot taken by any
 * instance until it is stopped.
 */
package net.mcreator.bleachcraft.client.render.reiatsu;

import com.mojang.blaze3d.systems.ScissorState;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * Screen-space bounds of the vertices a draw emits, so the post passes can scissor to them.
 *
 * <p>Positions are projected through the clip matrix given at construction. Without a matrix, or
 * when a vertex lies behind the camera, the bounds cover the whole screen.</p>
 */
public final class ReiatsuScreenBounds {
    /**
     * Static and shared by every instance; null means no counting.
     */
    private static Diagnostics diagnostics;

    private final Matrix4f clip;
    private final Vector4f scratch = new Vector4f();
    private boolean full;
    private boolean any;
    private float minX = Float.POSITIVE_INFINITY;
    private float minY = Float.POSITIVE_INFINITY;
    private float maxX = Float.NEGATIVE_INFINITY;
    private float maxY = Float.NEGATIVE_INFINITY;

    public ReiatsuScreenBounds(Matrix4f clip) {
        // Copied, so later changes to the caller's matrix don't move these bounds.
        this.clip = clip == null ? null : new Matrix4f(clip);
        this.full = clip == null;
    }

    /** Adds one position, in the space the clip matrix takes. */
    public void accept(float x, float y, float z) {
        // any is set before the full check, so even in full mode the snapshot is not empty.
        any = true;
        if (full) {
            return;
        }
        clip.transform(x, y, z, 1.0F, scratch);
        // A w at or below 1e-6 means the vertex is at or behind the camera, where dividing would
        // flip or blow up the position, so the bounds give up and cover the screen.
        if (scratch.w <= 1.0E-6F || !Float.isFinite(scratch.x) || !Float.isFinite(scratch.y)) {
            full = true;
            return;
        }
        // The perspective divide: a clip position (0.5, -0.2, _, 2) gives NDC (0.25, -0.1). z is
        // not tracked.
        float ndcX = scratch.x / scratch.w;
        float ndcY = scratch.y / scratch.w;
        minX = Math.min(minX, ndcX);
        minY = Math.min(minY, ndcY);
        maxX = Math.max(maxX, ndcX);
        maxY = Math.max(maxY, ndcY);
    }

    /** A consumer that records every position and hands each call on to the delegate. */
    public VertexConsumer wrap(VertexConsumer delegate) {
        // Only addVertex is recorded; every other call just passes through to the delegate.
        return new VertexConsumer() {
            @Override
            public VertexConsumer addVertex(float x, float y, float z) {
                accept(x, y, z);
                delegate.addVertex(x, y, z);
                return this;
            }

            @Override
            public VertexConsumer setColor(int red, int green, int blue, int alpha) {
                delegate.setColor(red, green, blue, alpha);
                return this;
            }

            @Override
            public VertexConsumer setColor(int argb) {
                delegate.setColor(argb);
                return this;
            }

            @Override
            public VertexConsumer setUv(float u, float v) {
                delegate.setUv(u, v);
                return this;
            }

            @Override
            public VertexConsumer setUv1(int u, int v) {
                delegate.setUv1(u, v);
                return this;
            }

            @Override
            public VertexConsumer setUv2(int u, int v) {
                delegate.setUv2(u, v);
                return this;
            }

            @Override
            public VertexConsumer setNormal(float x, float y, float z) {
                delegate.setNormal(x, y, z);
                return this;
            }

            @Override
            public VertexConsumer setLineWidth(float width) {
                delegate.setLineWidth(width);
                return this;
            }
        };
    }

    public Snapshot snapshot() {
        // Empty is checked before full, so an instance that received no vertices is EMPTY even
        // when it had no clip matrix.
        Snapshot snapshot = !any ? Snapshot.EMPTY
                : full ? Snapshot.FULL
                : new Snapshot(false, false, minX, minY, maxX, maxY);
        // Every call counts, including those made through scissor, so one draw asked twice is
        // counted twice.
        if (diagnostics != null) {
            diagnostics.record(snapshot);
        }
        return snapshot;
    }

    public ScissorState scissor(int width, int height, int padding) {
        return snapshot().scissor(width, height, padding);
    }

    /** Starts counting the bounds taken, keeping up to {@code sampleLimit} of them. */
    public static void startDiagnostics(int sampleLimit) {
        // A negative limit becomes 0: snapshots are still counted, but no samples are kept.
        diagnostics = new Diagnostics(Math.max(0, sampleLimit));
    }

    /** Stops counting and returns what was seen; empty when nothing was started. */
    public static Map<String, Object> stopDiagnostics() {
        Diagnostics current = diagnostics;
        // The field is cleared before the report is built, so snapshots taken after this call are
        // not counted.
        diagnostics = null;
        return current == null ? new LinkedHashMap<>() : current.report();
    }

    /** Bounds in normalized device coordinates (-1..1); empty covers nothing, full everything. */
    public record Snapshot(boolean empty, boolean full, float minX, float minY, float maxX, float maxY) {
        static final Snapshot EMPTY = new Snapshot(true, false, 0, 0, 0, 0);
        static final Snapshot FULL = new Snapshot(false, true, -1, -1, 1, 1);

        public Snapshot union(Snapshot other) {
            // Empty is the identity for union and full absorbs everything; otherwise the result is
            // the smallest box covering both.
            if (other == null || other.empty) {
                return this;
            }
            if (empty) {
                return other;
            }
            if (full || other.full) {
                return FULL;
            }
            return new Snapshot(false, false, Math.min(minX, other.minX), Math.min(minY, other.minY),
                    Math.max(maxX, other.maxX), Math.max(maxY, other.maxY));
        }

        /**
         * Pixel scissor around the bounds, grown by {@code padding} and clamped to the target. Full
         * bounds give a disabled scissor; empty bounds, or bounds wholly off screen, an enabled
         * 0x0 one.
         */
        public ScissorState scissor(int width, int height, int padding) {
            ScissorState state = new ScissorState();
            if (full) {
                return state;
            }
            if (empty) {
                state.enable(0, 0, 0, 0);
                return state;
            }
            // NDC maps to pixels as (n * 0.5 + 0.5) * size, and y is not flipped. With width 1920
            // and padding 4, minX -0.5 gives 476 and maxX 0.5 gives 1444.
            int x0 = Math.max(0, (int) Math.floor((minX * 0.5F + 0.5F) * width) - padding);
            int y0 = Math.max(0, (int) Math.floor((minY * 0.5F + 0.5F) * height) - padding);
            int x1 = Math.min(width, (int) Math.ceil((maxX * 0.5F + 0.5F) * width) + padding);
            int y1 = Math.min(height, (int) Math.ceil((maxY * 0.5F + 0.5F) * height) + padding);
            // Off-screen bounds collapse to zero size. With width 100, minX 1.2 and maxX 1.5, x0
            // is 110 and x1 is clamped to 100, so the scissor starts at 100 with width 0.
            state.enable(Math.min(x0, width), Math.min(y0, height), Math.max(0, x1 - x0), Math.max(0, y1 - y0));
            return state;
        }
    }

    private static final class Diagnostics {
        /**
         * Samples are kept only for bounded snapshots; empty and full ones are only counted.
         */
        private final int sampleLimit;
        private final java.util.List<Map<String, Object>> samples = new java.util.ArrayList<>();
        private long total;
        private long empty;
        private long full;

        private Diagnostics(int sampleLimit) {
            this.sampleLimit = sampleLimit;
        }

        private void record(Snapshot snapshot) {
            total++;
            if (snapshot.empty()) {
                empty++;
            } else if (snapshot.full()) {
                full++;
            } else if (samples.size() < sampleLimit) {
                Map<String, Object> sample = new LinkedHashMap<>();
                sample.put("minX", snapshot.minX());
                sample.put("minY", snapshot.minY());
                sample.put("maxX", snapshot.maxX());
                sample.put("maxY", snapshot.maxY());
                samples.add(sample);
            }
        }

        private Map<String, Object> report() {
            Map<String, Object> report = new LinkedHashMap<>();
            report.put("total", total);
            report.put("empty", empty);
            report.put("full", full);
            // Derived rather than stored: every snapshot is exactly one of empty, full or bounded.
            report.put("bounded", total - empty - full);
            report.put("samples", samples);
            return report;
        }
    }
}
