/*
 * Describes one indexed draw whose vertices come from an ordered list of segments: CpuSlice copies
 * of vertex bytes and GpuRange references into a descriptor. Builder is the only way to make a
 * plan. Each append checks that the caller passes the same draw and prepared objects, that the
 * count is a positive multiple of 4, and that the running vertex, vertex-byte and index-byte
 * totals fit the reserved maxima. The segment is then placed directly after the previous one.
 * finish freezes the builder and copies its list, and the plan derives quad, index and byte counts
 * and turns byte offsets into vertex or index positions.
 */
package net.mcreator.bleachcraft.client.render.garment;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * One indexed draw assembled from ordered CPU byte slices and GPU vertex ranges.
 *
 * <p>The builder keeps the original draw and prepared objects, accepts only whole quads and checks every append
 * against the reserved vertex, vertex byte and index byte capacity.</p>
 */
public final class GarmentGpuDrawPlan {
    private final Object originalDraw;
    private final Object originalPrepared;
    private final int vertexStride;
    private final int vertexCount;
    private final List<Segment> segments;

    public enum IndexWidth {
        SHORT(2),
        INT(4);

        public final int bytes;
        IndexWidth(int bytes) {
            this.bytes = bytes;
        }
    }

    public sealed interface Segment permits CpuSlice, GpuRange {
        int firstVertex();

        int vertexCount();

        default int firstQuad() {
            // Integer division by 4 is exact for segments a builder makes, since they start and
            // span multiples of 4 vertices.
            return firstVertex() / 4;
        }

        default int quadCount() {
            return vertexCount() / 4;
        }
    }

    public static final class CpuSlice implements Segment {
        private final int firstVertex;
        private final int vertexCount;
        private final byte[] bytes;
        private final boolean finitePositions;

        private CpuSlice(int firstVertex, int vertexCount, int stride, ByteBuffer source) {
            this.firstVertex = firstVertex;
            this.vertexCount = vertexCount;
            // The bytes are copied through a duplicate, so the source's position is not moved and
            // later writes to the source do not reach the slice.
            bytes = new byte[source.remaining()];
            source.duplicate().get(bytes);
            ByteBuffer words = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
            boolean finite = true;
            for (int vertex = 0; vertex < vertexCount; vertex++) {
                for (int axis = 0; axis < 3; axis++) {
                    // Each vertex's first three little-endian words are read as its position. A
                    // float whose exponent bits are all ones is infinite or NaN, so any such
                    // coordinate makes finitePositions false. The builder's stride of at least 12
                    // guarantees the three floats fit.
                    finite &= (words.getInt(vertex * stride + axis * Float.BYTES) & 0x7F800000) != 0x7F800000;
                }
            }
            finitePositions = finite;
        }

        @Override
        public int firstVertex() {
            return firstVertex;
        }

        @Override
        public int vertexCount() {
            return vertexCount;
        }

        public ByteBuffer bytes() {
            // Each call returns a fresh read-only view over the slice's own copy.
            return ByteBuffer.wrap(bytes).asReadOnlyBuffer();
        }

        public boolean finitePositions() {
            return finitePositions;
        }
    }

    public record GpuRange(
            int firstVertex, int vertexCount, Object descriptor,
            int descriptorFirstVertex) implements Segment {
        public GpuRange {
            Objects.requireNonNull(descriptor, "descriptor");
            // The range must be whole quads: a positive count and starts in the plan and in the
            // descriptor that are all multiples of 4.
            if (firstVertex < 0 || vertexCount <= 0
                    || (firstVertex & 3) != 0 || (vertexCount & 3) != 0
                    || descriptorFirstVertex < 0
                    || (descriptorFirstVertex & 3) != 0) {
                throw new IllegalArgumentException("Incomplete or invalid quad range");
            }
            // The results are discarded; these calls only throw ArithmeticException if the end of
            // either range overflows an int.
            Math.addExact(firstVertex, vertexCount);
            Math.addExact(descriptorFirstVertex, vertexCount);
        }
    }

    private GarmentGpuDrawPlan(Builder builder) {
        originalDraw = builder.originalDraw;
        originalPrepared = builder.originalPrepared;
        vertexStride = builder.vertexStride;
        vertexCount = builder.vertexCount;
        segments = List.copyOf(builder.segments);
    }

    public Object originalDraw() {
        return originalDraw;
    }

    public Object originalPrepared() {
        return originalPrepared;
    }

    public int vertexStride() {
        return vertexStride;
    }

    public int vertexCount() {
        return vertexCount;
    }

    public int quadCount() {
        return vertexCount / 4;
    }

    public int indexCount() {
        // Each quad takes 6 indices, so 8 vertices give 2 quads and 12 indices.
        return Math.multiplyExact(quadCount(), 6);
    }

    public int vertexBytes() {
        return Math.multiplyExact(vertexCount, vertexStride);
    }

    public IndexWidth indexWidth() {
        return widthForVertexCount(vertexCount);
    }

    public int indexBytes() {
        return Math.multiplyExact(indexCount(), indexWidth().bytes);
    }

    public List<Segment> segments() {
        return segments;
    }

    public static IndexWidth widthForVertexCount(int vertexCount) {
        if (vertexCount < 0) {
            throw new IllegalArgumentException("Negative vertex count");
        }
        // Example: 65535 vertices still fit 16-bit indices and give SHORT; 65536 give INT. With
        // 1000 vertices, indexBytes is 250 quads times 6 times 2, which is 3000.
        return vertexCount < 65536 ? IndexWidth.SHORT : IndexWidth.INT;
    }

    public int baseVertex(int vertexByteOffset) {
        // Example: with a stride of 32, a byte offset of 320 gives base vertex 10, while 330
        // throws as misaligned.
        return alignedOffset(vertexByteOffset, vertexStride);
    }

    public int firstIndex(int indexByteOffset) {
        // Uses the plan's index width, so the same byte offset yields half as many indices once
        // the plan needs INT indices.
        return alignedOffset(indexByteOffset, indexWidth().bytes);
    }

    private static int alignedOffset(int offset, int unit) {
        if (offset < 0 || offset % unit != 0) {
            throw new IllegalArgumentException("Misaligned buffer offset");
        }
        return offset / unit;
    }

    public static final class Builder {
        private final Object originalDraw;
        private final Object originalPrepared;
        private final int vertexStride;
        private final int maxVertices;
        private final int maxVertexBytes;
        private final int maxIndexBytes;
        private final List<Segment> segments = new ArrayList<>();
        private int vertexCount;
        private boolean finished;

        public Builder(
                Object originalDraw, Object originalPrepared, int vertexStride,
                int maxVertices, int maxVertexBytes, int maxIndexBytes) {
            this.originalDraw = Objects.requireNonNull(originalDraw, "originalDraw");
            this.originalPrepared = Objects.requireNonNull(originalPrepared, "originalPrepared");
            // The stride must hold a three-float position and stay 4-byte aligned; zero maxima are
            // allowed but then reject every append.
            if (vertexStride < 12 || (vertexStride & 3) != 0 || maxVertices < 0
                    || maxVertexBytes < 0 || maxIndexBytes < 0) {
                throw new IllegalArgumentException("Invalid finite draw capacity/stride");
            }
            this.vertexStride = vertexStride;
            this.maxVertices = maxVertices;
            this.maxVertexBytes = maxVertexBytes;
            this.maxIndexBytes = maxIndexBytes;
        }

        public void appendCpu(
                Object draw, Object prepared, ByteBuffer bytes, int vertexCount) {
            int next = checkedNext(draw, prepared, vertexCount);
            if (Objects.requireNonNull(bytes, "bytes").remaining()
                    != Math.multiplyExact(vertexCount, vertexStride)) {
                throw new IllegalArgumentException("CPU slice bytes do not match complete vertices");
            }
            // The slice starts at the current total, directly after the previous segment.
            CpuSlice slice = new CpuSlice(this.vertexCount, vertexCount, vertexStride, bytes);
            segments.add(slice);
            this.vertexCount = next;
        }

        public void appendGpu(
                Object draw, Object prepared, Object descriptor,
                int descriptorFirstVertex, int vertexCount) {
            int next = checkedNext(draw, prepared, vertexCount);
            GpuRange range = new GpuRange(this.vertexCount, vertexCount, descriptor, descriptorFirstVertex);
            segments.add(range);
            this.vertexCount = next;
        }

        private int checkedNext(Object draw, Object prepared, int count) {
            if (finished) {
                throw new IllegalStateException("Draw plan already finished");
            }
            // Identity is compared with != rather than equals, so an equal but distinct object is
            // rejected.
            if (draw != originalDraw || prepared != originalPrepared) {
                throw new IllegalArgumentException("Native Draw and prepared identities must be preserved");
            }
            if (count <= 0 || (count & 3) != 0) {
                throw new IllegalArgumentException("Incomplete quad segment");
            }
            // The totals are checked as they would be after the append. Example: at 8 vertices,
            // appending 4 with stride 32 gives 12 vertices, 384 bytes and 3 times 6 times 2, which
            // is 36 index bytes. The width comes from the new total, so crossing 65536 vertices
            // doubles the index bytes.
            int next = Math.addExact(vertexCount, count);
            int bytes = Math.multiplyExact(next, vertexStride);
            int indexCount = Math.multiplyExact(next / 4, 6);
            int indices = Math.multiplyExact(indexCount, widthForVertexCount(next).bytes);
            if (next > maxVertices || bytes > maxVertexBytes || indices > maxIndexBytes) {
                throw new IllegalArgumentException("Complete native Draw exceeds reserved capacity");
            }
            return next;
        }

        public GarmentGpuDrawPlan finish() {
            if (finished) {
                throw new IllegalStateException("Draw plan already finished");
            }
            // After finish, every further append or finish throws.
            finished = true;
            return new GarmentGpuDrawPlan(this);
        }
    }
}
