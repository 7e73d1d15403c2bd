/*
 * Packs a list of complete garment captures into one native-order byte buffer for a compute
 * dispatch. The buffer holds a 16-word header, a 32-word block per capture and a 16-word record
 * per vertex, and the sizes and certification counts are returned alongside it. encode first
 * checks ordering, finiteness and every size bound before anything is allocated. It then checks
 * each capture's samples against the skin packet and runs bound certification, and only after that
 * writes the bytes in header, capture, vertex order. Certification tries aggregate once per
 * capture over joined interval bounds and falls back to certify per vertex, where an
 * ArithmeticException records an admission refusal instead of aborting.
 */
package net.mcreator.bleachcraft.client.render.garment;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Objects;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Encodes complete garment captures into the emission input buffer: a header,
 * one block per capture and one record per vertex.
 */
public final class GarmentGpuEmissionEncoding {
    /**
     * Written as header word 0, with VERSION in word 1.
     */
    public static final int MAGIC = 0x47454d31;
    public static final int VERSION = 1;
    /**
     * Word sizes of the three parts: with two captures of 8 and 4 vertices the input is 16 + 2*32
     * + 12*16 = 272 words, or 1088 bytes.
     */
    public static final int HEADER_WORDS = 16;
    public static final int CAPTURE_WORDS = 32;
    public static final int VERTEX_WORDS = 16;
    /**
     * Quads per workgroup in the dispatch count; Packet.dispatchGroupsX uses the same 64 as a
     * literal.
     */
    public static final int LOCAL_SIZE_X = 64;
    /**
     * Ceiling on drawVertexCount, checked before the caller's Limits.
     */
    public static final int ENGINE_MAX_VERTICES = 0x00ff_ffff;

    private GarmentGpuEmissionEncoding() {
    }

    /**
     * Output vertex layout of the native draw; its ordinal goes into header word 9, and its stride
     * sets both header word 8 and the output byte count.
     */
    public enum Format {
        VANILLA_ENTITY(9),
        IRIS_ENTITY(14);

        private final int words;

        Format(int words) {
            this.words = words;
        }

        public int strideWords() {
            return words;
        }

        /**
         * Bytes per output vertex: 36 for VANILLA_ENTITY, 56 for IRIS_ENTITY.
         */
        public int strideBytes() {
            return words * 4;
        }
    }

    /**
     * Three ids copied as they are into the last three ints of each capture block; NONE writes
     * zeros.
     */
    public record IrisIds(int entity, int blockEntity, int item) {
        public static final IrisIds NONE = new IrisIds(0, 0, 0);
    }

    /**
     * Places one capture inside the draw: its vertices take draw indices from firstVertex onward.
     * encode requires that start to be a multiple of 4, ascending across the list and not
     * overlapping the previous segment.
     */
    public record Segment(GarmentGpuTopology.Captured capture, int firstVertex, IrisIds ids) {
        public Segment {
            Objects.requireNonNull(capture);
            Objects.requireNonNull(ids);
        }
    }

    /**
     * Caller caps checked by encode as upper bounds, so a maxDispatchGroupsX of 0 accepts only a
     * packet with no emitted vertices, since 4 vertices already need one group.
     */
    public record Limits(int maxCaptures, int maxVertices, long maxInputBytes,
                         long maxOutputBytes, int maxDispatchGroupsX) {
        public Limits {
            if (maxCaptures < 0 || maxVertices < 0 || maxInputBytes < 0 || maxOutputBytes < 0
                    || maxDispatchGroupsX < 0) {
                throw new IllegalArgumentException("Negative emission limit");
            }
        }
    }

    /**
     * Immutable result of encode: the finished input bytes plus the counts the caller needs to
     * size the output buffer and the dispatch.
     */
    public static final class Packet {
        private final ByteBuffer input;
        private final Format format;
        private final int vertexCount;
        /**
         * vertexCount counts emitted garment vertices, drawVertexCount the whole native draw,
         * which can be larger because segments may leave gaps.
         */
        private final int drawVertexCount;
        private final String admissionRefusal;
        /**
         * Vertices that passed certification before any refusal; stays 0 when the skin packet
         * already carried a refusal.
         */
        private final int certifiedVertices;
        private final int aggregateCertifiedCaptures;
        private final int exactCertificationCaptures;

        private Packet(ByteBuffer input, Format format, int vertexCount, int drawVertexCount,
                String admissionRefusal, int certifiedVertices, int aggregateCertifiedCaptures,
                int exactCertificationCaptures) {
            // asReadOnlyBuffer yields a view that starts big-endian, so the order is reset; the
            // stored view keeps position 0 and its limit at the written end.
            this.input = input.asReadOnlyBuffer().order(ByteOrder.nativeOrder());
            this.format = format;
            this.vertexCount = vertexCount;
            this.drawVertexCount = drawVertexCount;
            this.admissionRefusal = admissionRefusal;
            this.certifiedVertices = certifiedVertices;
            this.aggregateCertifiedCaptures = aggregateCertifiedCaptures;
            this.exactCertificationCaptures = exactCertificationCaptures;
        }

        public ByteBuffer input() {
            // A fresh view per call, so a caller reading or moving its position never disturbs
            // this packet or other callers.
            return input.asReadOnlyBuffer().order(ByteOrder.nativeOrder());
        }

        public Format format() {
            return format;
        }

        public int inputBytes() {
            // Equals the inputBytes computed in encode, because the stored view's position is
            // never moved.
            return input.remaining();
        }

        public int vertexCount() {
            return vertexCount;
        }

        public int quadCount() {
            // Based on emitted vertices, not the draw; every segment length is a multiple of 4, so
            // no remainder is lost.
            return vertexCount / 4;
        }

        public int drawVertexCount() {
            return drawVertexCount;
        }

        /** Non-null when Q admission was refused; the packet is still encoded. */
        public String admissionRefusal() {
            return admissionRefusal;
        }

        public int certifiedVertices() {
            return certifiedVertices;
        }

        /**
         * Captures certified through the aggregate bound check instead of
         * per-vertex certification.
         */
        public int aggregateCertifiedCaptures() {
            return aggregateCertifiedCaptures;
        }

        public int exactCertificationCaptures() {
            return exactCertificationCaptures;
        }

        public int outputBytes() {
            // encode already rejected draws whose byte size exceeds Integer.MAX_VALUE, so this
            // cannot throw for a packet it built.
            return Math.multiplyExact(drawVertexCount, format.strideBytes());
        }

        public int dispatchGroupsX() {
            // Ceiling of quads over 64 in long arithmetic: 130 quads give (130 + 63) / 64 = 3
            // groups.
            return (int) ((quadCount() + 64L - 1L) / 64L);
        }
    }

    public static Packet encode(List<Segment> segments, GarmentGpuSkinEncoding.Packet skin,
            Format format, int drawVertexCount, Limits limits, boolean fusedMultiplyAdd) {
        // Public entry point; aggregate certification is always permitted here.
        return encode(
                segments,
                skin,
                format,
                drawVertexCount,
                limits,
                fusedMultiplyAdd,
                true
        );
    }

    /**
     * With {@code aggregateAllowed} false every vertex goes through exact
     * per-vertex certification.
     */
    private static Packet encode(List<Segment> segments, GarmentGpuSkinEncoding.Packet skin,
            Format format, int drawVertexCount, Limits limits, boolean fusedMultiplyAdd,
            boolean aggregateAllowed) {
        Objects.requireNonNull(segments);
        Objects.requireNonNull(skin);
        Objects.requireNonNull(format);
        Objects.requireNonNull(limits);
        // Every word is written in native order, so this pins the layout to little-endian.
        if (ByteOrder.nativeOrder() != ByteOrder.LITTLE_ENDIAN) {
            throw invalid("Unsupported native byte order");
        }
        // Reads the int at byte 40 of the skin input, the same word 10 where this header stores
        // its own FMA flag, so both packets must be built with the same setting.
        if (skin.input().getInt(40) != (fusedMultiplyAdd ? 1 : 0)) {
            throw invalid("Skin/emission FMA policy mismatch");
        }
        // The draw must consist of whole quads; 0 is accepted and means an empty draw.
        if (drawVertexCount < 0 || drawVertexCount % 4 != 0) {
            throw invalid("Incomplete native Draw quad");
        }
        if (drawVertexCount > ENGINE_MAX_VERTICES || drawVertexCount > limits.maxVertices
                || segments.size() > limits.maxCaptures) {
            throw capacity();
        }
        // Long arithmetic keeps the product exact for the comparison against the caller's long
        // limit and Integer.MAX_VALUE.
        long outputBytes = multiply(drawVertexCount, format.strideBytes());
        if (outputBytes > limits.maxOutputBytes || outputBytes > Integer.MAX_VALUE) {
            throw capacity();
        }
        // A first pass checks every segment before anything is sized or allocated; previousEnd
        // enforces ascending, non-overlapping ranges while allowing gaps. Example: segments at 0
        // with 8 vertices and at 12 with 4 pass for a 16-vertex draw, but a second segment at 4
        // fails because 4 < 8.
        long totalVertices = 0;
        int previousEnd = 0;
        for (Segment segment : segments) {
            Objects.requireNonNull(segment);
            GarmentGpuTopology.Captured capture = segment.capture;
            int count = capture.topology().vertices().size();
            if (!capture.complete()) {
                throw invalid("Incomplete garment capture");
            }
            if (count % 4 != 0 || segment.firstVertex < previousEnd
                    || segment.firstVertex % 4 != 0) {
                throw invalid("Unordered, overlapping or incomplete emission range");
            }
            long end = add(segment.firstVertex, count);
            if (end > drawVertexCount) {
                throw invalid("Emission range outside complete Draw");
            }
            // The cast is exact because end was just checked against an int draw count.
            previousEnd = (int) end;
            totalVertices = add(totalVertices, count);
        }
        // Header plus one block per capture plus one record per vertex, with overflow reported as
        // capacity rather than wrapping.
        long words = add(HEADER_WORDS, add(multiply(segments.size(), CAPTURE_WORDS),
                multiply(totalVertices, VERTEX_WORDS)));
        long inputBytes = multiply(words, 4);
        // Dispatch width counts quads, matching Packet.dispatchGroupsX; no emitted vertices give 0
        // groups.
        long groups = (totalVertices / 4 + LOCAL_SIZE_X - 1) / LOCAL_SIZE_X;
        if (inputBytes > limits.maxInputBytes || inputBytes > Integer.MAX_VALUE
                || groups > limits.maxDispatchGroupsX) {
            throw capacity();
        }

        // Scratch matrices reused for every capture; the writing pass reads the pose and normal
        // into them again.
        Matrix4f pose = new Matrix4f();
        Matrix3f normal = new Matrix3f();
        // A refusal already carried by the skin packet disables all certification below, leaving
        // certifiedVertices and both capture counters at 0.
        String admissionRefusal = skin.admissionRefusal();
        int certifiedVertices = 0;
        int aggregateCertifiedCaptures = 0;
        int exactCertificationCaptures = 0;
        // Allocated on the first capture that tries aggregate and reused after; aggregate
        // overwrites each slot on its first write for a capture, so values left from an earlier
        // capture are not read.
        long[] aggregateScratch = null;
        for (Segment segment : segments) {
            GarmentGpuTopology.Captured capture = segment.capture;
            // Both captured matrices must be finite before their entries reach the interval
            // arithmetic or the buffer.
            if (!capture.poseInto(pose).isFinite() || !capture.normalInto(normal).isFinite()) {
                throw invalid("Nonfinite captured garment matrix");
            }
            GarmentGpuTopology topology = capture.topology();
            // Occurrences are read by the same index as samples, one per sample; each sample's
            // rest point must equal the point its occurrence was recorded with.
            for (int i = 0; i < topology.samples().size(); i++) {
                GarmentGpuTopology.Sample sample = topology.samples().get(i);
                finite(sample.point());
                GarmentGpuSkinLease.Occurrence occurrence = capture.occurrences().get(i);
                // The looked-up ordinal is discarded here; any exception it raises for this
                // occurrence surfaces before bytes are allocated.
                skin.outputOrdinal(occurrence);
                if (!sample.point().equals(occurrence.input().point())) {
                    throw invalid("Skin sample rest point mismatch");
                }
            }
            boolean aggregateCertified = false;
            // Captures with no vertices, and captures reached after a refusal, count toward
            // neither certification counter.
            if (admissionRefusal == null && !topology.vertices().isEmpty()) {
                if (aggregateAllowed) {
                    if (aggregateScratch == null) {
                        aggregateScratch = new long[66];
                    }
                    aggregateCertified = aggregate(
                            capture,
                            skin,
                            pose,
                            normal,
                            aggregateScratch
                    );
                }
                // A capture is counted as exact even if a refusal stops it partway.
                if (aggregateCertified) {
                    aggregateCertifiedCaptures++;
                } else {
                    exactCertificationCaptures++;
                }
            }
            // Every vertex is still checked after a refusal, since the packet is written anyway;
            // the sample index may be -1 for an unsampled vertex or any valid sample index.
            for (GarmentGpuTopology.Vertex vertex : topology.vertices()) {
                finite(vertex.point());
                finite(vertex.normal());
                if (!Float.isFinite(vertex.u()) || !Float.isFinite(vertex.v())) {
                    throw invalid("Nonfinite garment UV");
                }
                if (vertex.sample() < -1 || vertex.sample() >= topology.samples().size()) {
                    throw invalid("Invalid garment sample index");
                }
                // Once a refusal is recorded this branch is skipped, so certifiedVertices counts
                // only vertices before the first failure; after an aggregate success each vertex
                // is counted without its own check.
                if (admissionRefusal == null) {
                    try {
                        if (!aggregateCertified) {
                            certify(vertex, capture, skin, pose, normal);
                        }
                        ++certifiedVertices;
                    } catch (ArithmeticException failure) {
                        // An arithmetic failure becomes the refusal text instead of an exception,
                        // and encoding continues.
                        admissionRefusal = "Emission Q: " + failure.getMessage();
                    }
                }
            }
        }

        // The writing pass goes in strict header, capture, vertex order; the int cast is exact
        // because inputBytes was capped at Integer.MAX_VALUE.
        ByteBuffer bytes = ByteBuffer.allocate((int) inputBytes).order(ByteOrder.nativeOrder());
        int captureOffset = HEADER_WORDS;
        // Offsets are in words: captures start at word 16 and vertices right after the last
        // capture block, for example word 80 for two captures.
        int vertexOffset = captureOffset + segments.size() * CAPTURE_WORDS;
        // Sixteen header words: magic, version, total words, emitted quads, emitted vertices,
        // capture count, the two offsets, output stride in words, format ordinal, FMA flag, skin
        // occurrence count, draw vertex count, output size in words, then the constants 4 and 8.
        // The casts bind before the divisions, which are exact because both values are multiples
        // of 4.
        ints(bytes, MAGIC, VERSION, (int) words, (int) totalVertices / 4, (int) totalVertices,
                segments.size(), captureOffset, vertexOffset, format.strideWords(), format.ordinal(),
                fusedMultiplyAdd ? 1 : 0, skin.occurrenceCount(), drawVertexCount,
                (int) outputBytes / 4, 4, 8);
        for (Segment segment : segments) {
            GarmentGpuTopology.Captured capture = segment.capture;
            capture.poseInto(pose);
            capture.normalInto(normal);
            // The pose goes out as 16 floats in JOML's column-then-row naming, one column at a
            // time, followed by the 3x3 normal matrix in the same order.
            bytes.putFloat(pose.m00()).putFloat(pose.m01()).putFloat(pose.m02()).putFloat(pose.m03());
            bytes.putFloat(pose.m10()).putFloat(pose.m11()).putFloat(pose.m12()).putFloat(pose.m13());
            bytes.putFloat(pose.m20()).putFloat(pose.m21()).putFloat(pose.m22()).putFloat(pose.m23());
            bytes.putFloat(pose.m30()).putFloat(pose.m31()).putFloat(pose.m32()).putFloat(pose.m33());
            bytes.putFloat(normal.m00()).putFloat(normal.m01()).putFloat(normal.m02());
            bytes.putFloat(normal.m10()).putFloat(normal.m11()).putFloat(normal.m12());
            bytes.putFloat(normal.m20()).putFloat(normal.m21()).putFloat(normal.m22());
            // Seven ints finish the block, giving 16 + 9 + 7 = 32 words.
            ints(bytes, pose.properties(), rgba(capture.colour()), capture.overlay(), capture.light(),
                    segment.ids.entity, segment.ids.blockEntity, segment.ids.item);
        }
        // One 16-word record per vertex: position, normal, UV, skin ordinal and wholeCube flag,
        // sample rest point, capture index, draw vertex index and a zero pad.
        for (int c = 0; c < segments.size(); c++) {
            Segment segment = segments.get(c);
            GarmentGpuTopology.Captured capture = segment.capture;
            GarmentGpuTopology topology = capture.topology();
            int vertexOrdinal = 0;
            for (GarmentGpuTopology.Vertex vertex : topology.vertices()) {
                point(bytes, vertex.point());
                point(bytes, vertex.normal());
                floats(bytes, vertex.u(), vertex.v());
                // An unsampled vertex writes ordinal -1 and a zero rest point, so every record
                // keeps the same width.
                if (vertex.sample() < 0) {
                    ints(bytes, -1, 0);
                    ints(bytes, 0, 0, 0);
                } else {
                    GarmentGpuTopology.Sample sample = topology.samples().get(vertex.sample());
                    ints(bytes, skin.outputOrdinal(capture.occurrences().get(vertex.sample())),
                            sample.wholeCube() ? 1 : 0);
                    point(bytes, sample.point());
                }
                // The draw index is the segment start plus the vertex's place within the capture;
                // the third vertex of a segment at 12 writes 14.
                ints(bytes, c, segment.firstVertex + vertexOrdinal++, 0);
            }
        }
        // Guards against the written layout and the word arithmetic above diverging.
        if (bytes.position() != inputBytes) {
            throw new IllegalStateException("Emission ABI word count drift");
        }
        // flip leaves position 0 and the limit at the end, which Packet relies on for inputBytes.
        bytes.flip();
        return new Packet(bytes, format, (int) totalVertices, drawVertexCount, admissionRefusal,
                certifiedVertices, aggregateCertifiedCaptures, exactCertificationCaptures);
    }

    /**
     * Certifies a whole capture against joined bounds of its vertices; false
     * falls back to per-vertex certification.
     */
    private static boolean aggregate(GarmentGpuTopology.Captured capture,
            GarmentGpuSkinEncoding.Packet skin, Matrix4f pose, Matrix3f normal, long[] work) {
        // Scratch layout: slots 0-2 and 3-5 hold unsampled positions and normals, and 6-8 the
        // translation bounds of sampled non-wholeCube vertices. Slots 9-11 hold wholeCube vertex
        // positions, 12-14 their rest points, and 15-23 and 24-26 their matrix and translation
        // bounds. Slots 27-29 hold sampled normals and 30-38 their matrix bounds, 39-44 the joined
        // position and normal, and 45-65 the pose and normal matrix rows.
        GarmentGpuTopology topology = capture.topology();
        // Each occurrence owns 24 floats: three lo/hi pairs for the translation at offsets 0-5,
        // and nine pairs for a 3x3 matrix at 6-23, read row by row.
        float[] bounds = skin.admission().occurrences;
        // Bit 0 marks unsampled vertices, bit 1 sampled non-wholeCube, bit 2 sampled wholeCube and
        // bit 3 any sampled vertex; a clear bit means that group's slots hold nothing from this
        // capture.
        int groups = 0;
        try {
            for (int vertexIndex = 0; vertexIndex < topology.vertices().size(); vertexIndex++) {
                GarmentGpuTopology.Vertex v = topology.vertices().get(vertexIndex);
                // Bad input makes aggregate return false instead of throwing, leaving the
                // per-vertex loop in encode to check the vertex.
                if (v == null || !finitePoint(v.point()) || !finitePoint(v.normal())
                        || !Float.isFinite(v.u()) || !Float.isFinite(v.v())
                        || v.sample() < -1 || v.sample() >= topology.samples().size()) {
                    return false;
                }
                GarmentGpuTopology.Point p = v.point();
                GarmentGpuTopology.Point n = v.normal();
                long x = GarmentGpuSkinEncoding.Interval.raw(p.x());
                long y = GarmentGpuSkinEncoding.Interval.raw(p.y());
                long z = GarmentGpuSkinEncoding.Interval.raw(p.z());
                long nx = GarmentGpuSkinEncoding.Interval.raw(n.x());
                long ny = GarmentGpuSkinEncoding.Interval.raw(n.y());
                long nz = GarmentGpuSkinEncoding.Interval.raw(n.z());
                // Unsampled vertices contribute their own position and normal unchanged.
                if (v.sample() == -1) {
                    join3(work, 0, x, y, z, (groups & 1) != 0);
                    join3(work, 3, nx, ny, nz, (groups & 1) != 0);
                    groups |= 1;
                    continue;
                }
                int sampleIndex = v.sample();
                if (sampleIndex >= capture.occurrences().size()) {
                    return false;
                }
                GarmentGpuTopology.Sample sample = topology.samples().get(sampleIndex);
                GarmentGpuSkinLease.Occurrence occurrence = capture.occurrences().get(sampleIndex);
                if (sample == null || !finitePoint(sample.point()) || occurrence == null) {
                    return false;
                }
                int ordinal = skin.outputOrdinal(occurrence);
                // Computed in long so a large ordinal cannot wrap before the range check.
                long base = (long) ordinal * 24L;
                if (ordinal < 0 || ordinal >= skin.occurrenceCount()
                        || base > (long) bounds.length - 24L) {
                    return false;
                }
                int at = (int) base;
                // Each of the 12 intervals must be finite with lo not above hi; any other pair
                // sends the capture to per-vertex certification.
                for (int k = 0; k < 24; k += 2) {
                    float lo = bounds[at + k];
                    float hi = bounds[at + k + 1];
                    if (!Float.isFinite(lo) || !Float.isFinite(hi) || lo > hi) {
                        return false;
                    }
                }
                long mx = GarmentGpuSkinEncoding.Interval.get(bounds, at);
                long my = GarmentGpuSkinEncoding.Interval.get(bounds, at + 2);
                long mz = GarmentGpuSkinEncoding.Interval.get(bounds, at + 4);
                // wholeCube samples keep the vertex, rest point, translation and matrix bounds in
                // separate slots, so the offset from the rest point can be rebuilt from joined
                // values later.
                if (sample.wholeCube()) {
                    boolean seen = (groups & (1 << 2)) != 0;
                    join3(work, 9, x, y, z, seen);
                    join3(work, 12, GarmentGpuSkinEncoding.Interval.raw(sample.point().x()), GarmentGpuSkinEncoding.Interval.raw(sample.point().y()),
                            GarmentGpuSkinEncoding.Interval.raw(sample.point().z()), seen);
                    join3(work, 24, mx, my, mz, seen);
                    for (int k = 0; k < 9; k++) {
                        join(work, 15 + k, GarmentGpuSkinEncoding.Interval.get(bounds, at + 6 + k * 2), seen);
                    }
                    groups |= 1 << 2;
                } else {
                    // Other sampled vertices use only the occurrence translation as their
                    // position.
                    join3(work, 6, mx, my, mz, (groups & (1 << 1)) != 0);
                    groups |= 1 << 1;
                }
                // Every sampled normal, whatever the sample kind, is joined together with the
                // matrix bounds of its occurrence.
                boolean seen = (groups & (1 << 3)) != 0;
                join3(work, 27, nx, ny, nz, seen);
                for (int k = 0; k < 9; k++) {
                    join(work, 30 + k, GarmentGpuSkinEncoding.Interval.get(bounds, at + 6 + k * 2), seen);
                }
                groups |= 1 << 3;
            }
            if (groups == 0) {
                return false;
            }
            // Combined position bound in 39-41: the first present group overwrites the slots and
            // later groups join in.
            boolean positionSeen = false;
            if ((groups & (1 << 0)) != 0) {
                join3(work, 39, work[0], work[1], work[2], false);
                positionSeen = true;
            }
            if ((groups & (1 << 1)) != 0) {
                join3(work, 39, work[6], work[7], work[8], positionSeen);
                positionSeen = true;
            }
            if ((groups & (1 << 2)) != 0) {
                // wholeCube positions are rebuilt as vertex minus rest point through the joined
                // matrix rows, plus the joined translation, the same steps certify takes per
                // vertex.
                long x = GarmentGpuSkinEncoding.Interval.sub(work[9], work[12]);
                long y = GarmentGpuSkinEncoding.Interval.sub(work[10], work[13]);
                long z = GarmentGpuSkinEncoding.Interval.sub(work[11], work[14]);
                long rx = GarmentGpuSkinEncoding.Interval.add(aggregateRow(work, 15, x, y, z), work[24]);
                long ry = GarmentGpuSkinEncoding.Interval.add(aggregateRow(work, 18, x, y, z), work[25]);
                long rz = GarmentGpuSkinEncoding.Interval.add(aggregateRow(work, 21, x, y, z), work[26]);
                join3(work, 39, rx, ry, rz, positionSeen);
            }
            // Combined normal bound in 42-44, overwritten by unsampled normals when present, and
            // otherwise by the first write of the sampled branch.
            if ((groups & (1 << 0)) != 0) {
                join3(work, 42, work[3], work[4], work[5], false);
            }
            if ((groups & (1 << 3)) != 0) {
                long x = work[27];
                long y = work[28];
                long z = work[29];
                join3(work, 42, aggregateRow(work, 30, x, y, z), aggregateRow(work, 33, x, y, z),
                        aggregateRow(work, 36, x, y, z), (groups & (1 << 0)) != 0);
            }
            // Runs the pose and normal transforms on the joined bounds; results are discarded and
            // only an ArithmeticException matters, which returns false.
            for (int row = 0; row < 3; row++) {
                int m = 45 + row * 4;
                // JOML flags: bit 4 marks an identity pose, which skips the position step, and bit
                // 8 marks a translation-only pose, which just adds column 3.
                if ((pose.properties() & 4) == 0) {
                    // get takes column then row, so column 3 is the translation.
                    work[m + 3] = GarmentGpuSkinEncoding.Interval.raw(pose.get(3, row));
                    if ((pose.properties() & 8) != 0) {
                        GarmentGpuSkinEncoding.Interval.add(work[39 + row], work[m + 3]);
                    } else {
                        for (int k = 0; k < 3; k++) {
                            work[m + k] = GarmentGpuSkinEncoding.Interval.raw(pose.get(k, row));
                        }
                        GarmentGpuSkinEncoding.Interval.madd(
                                work[m],
                                work[39],
                                GarmentGpuSkinEncoding.Interval.madd(
                                        work[m + 1],
                                        work[40],
                                        GarmentGpuSkinEncoding.Interval.madd(work[m + 2], work[41], work[m + 3])
                                )
                        );
                    }
                }
                m = 57 + row * 3;
                for (int k = 0; k < 3; k++) {
                    work[m + k] = GarmentGpuSkinEncoding.Interval.raw(normal.get(k, row));
                }
                aggregateRow(work, m, work[42], work[43], work[44]);
            }
            return true;
        } catch (ArithmeticException doubt) {
            return false;
        }
    }

    private static boolean finitePoint(GarmentGpuTopology.Point p) {
        return p != null && Float.isFinite(p.x()) && Float.isFinite(p.y()) && Float.isFinite(p.z());
    }

    /**
     * With seen false the slot is overwritten, so the first value of a group starts a fresh bound.
     */
    private static void join(long[] work, int at, long value, boolean seen) {
        work[at] = seen ? GarmentGpuSkinEncoding.Interval.join(work[at], value) : value;
    }

    private static void join3(long[] work, int at, long x, long y, long z, boolean seen) {
        join(work, at, x, seen);
        join(work, at + 1, y, seen);
        join(work, at + 2, z, seen);
    }

    /**
     * Interval form of work[at]*x + (work[at+1]*y + work[at+2]*z), one row of a 3x3 matrix
     * product.
     */
    private static long aggregateRow(long[] work, int at, long x, long y, long z) {
        return GarmentGpuSkinEncoding.Interval.madd(
                work[at],
                x,
                GarmentGpuSkinEncoding.Interval.madd(work[at + 1], y, GarmentGpuSkinEncoding.Interval.mul(work[at + 2], z))
        );
    }

    /**
     * Per-vertex form of the aggregate check: it throws ArithmeticException to encode when any
     * interval step fails and returns normally otherwise, without keeping the computed intervals.
     */
    private static void certify(GarmentGpuTopology.Vertex vertex,
            GarmentGpuTopology.Captured capture, GarmentGpuSkinEncoding.Packet skin,
            Matrix4f pose, Matrix3f normal) {
        GarmentGpuTopology.Point p = vertex.point();
        GarmentGpuTopology.Point n = vertex.normal();
        long x = GarmentGpuSkinEncoding.Interval.raw(p.x());
        long y = GarmentGpuSkinEncoding.Interval.raw(p.y());
        long z = GarmentGpuSkinEncoding.Interval.raw(p.z());
        long nx = GarmentGpuSkinEncoding.Interval.raw(n.x());
        long ny = GarmentGpuSkinEncoding.Interval.raw(n.y());
        long nz = GarmentGpuSkinEncoding.Interval.raw(n.z());
        // Sampled vertices first go through their occurrence bounds, wholeCube ones as the offset
        // from the rest point through the matrix plus translation and others as the translation
        // alone; normals go through the matrix rows at 6, 12 and 18.
        if (vertex.sample() >= 0) {
            GarmentGpuTopology.Sample sample = capture.topology().samples().get(vertex.sample());
            // Start of this occurrence's 24-float block; ordinal 3 starts at float 72.
            int at = (int) (skin.outputOrdinal(capture.occurrences().get(vertex.sample())) * 24L);
            float[] bounds = skin.admission().occurrences;
            if (sample.wholeCube()) {
                x = GarmentGpuSkinEncoding.Interval.sub(x, GarmentGpuSkinEncoding.Interval.raw(sample.point().x()));
                y = GarmentGpuSkinEncoding.Interval.sub(y, GarmentGpuSkinEncoding.Interval.raw(sample.point().y()));
                z = GarmentGpuSkinEncoding.Interval.sub(z, GarmentGpuSkinEncoding.Interval.raw(sample.point().z()));
                long rx = GarmentGpuSkinEncoding.Interval.row(bounds, at + 6, x, y, z);
                long ry = GarmentGpuSkinEncoding.Interval.row(bounds, at + 12, x, y, z);
                long rz = GarmentGpuSkinEncoding.Interval.row(bounds, at + 18, x, y, z);
                x = GarmentGpuSkinEncoding.Interval.add(rx, GarmentGpuSkinEncoding.Interval.get(bounds, at));
                y = GarmentGpuSkinEncoding.Interval.add(ry, GarmentGpuSkinEncoding.Interval.get(bounds, at + 2));
                z = GarmentGpuSkinEncoding.Interval.add(rz, GarmentGpuSkinEncoding.Interval.get(bounds, at + 4));
            } else {
                x = GarmentGpuSkinEncoding.Interval.get(bounds, at);
                y = GarmentGpuSkinEncoding.Interval.get(bounds, at + 2);
                z = GarmentGpuSkinEncoding.Interval.get(bounds, at + 4);
            }
            long rx = GarmentGpuSkinEncoding.Interval.row(bounds, at + 6, nx, ny, nz);
            long ry = GarmentGpuSkinEncoding.Interval.row(bounds, at + 12, nx, ny, nz);
            long rz = GarmentGpuSkinEncoding.Interval.row(bounds, at + 18, nx, ny, nz);
            nx = rx;
            ny = ry;
            nz = rz;
        }
        // The same per-row pose and normal evaluation as in aggregate, with identity poses
        // skipping the position step.
        for (int row = 0; row < 3; row++) {
            if ((pose.properties() & 4) == 0) {
                if ((pose.properties() & 8) != 0) {
                    GarmentGpuSkinEncoding.Interval.add(row == 0 ? x : row == 1 ? y : z,
                            GarmentGpuSkinEncoding.Interval.raw(pose.get(3, row)));
                } else {
                    GarmentGpuSkinEncoding.Interval.madd(
                            GarmentGpuSkinEncoding.Interval.raw(pose.get(0, row)),
                            x,
                            GarmentGpuSkinEncoding.Interval.madd(
                                    GarmentGpuSkinEncoding.Interval.raw(pose.get(1, row)),
                                    y,
                                    GarmentGpuSkinEncoding.Interval.madd(GarmentGpuSkinEncoding.Interval.raw(pose.get(2, row)), z,
                                            GarmentGpuSkinEncoding.Interval.raw(pose.get(3, row)))
                            )
                    );
                }
            }
            GarmentGpuSkinEncoding.Interval.madd(
                    GarmentGpuSkinEncoding.Interval.raw(normal.get(0, row)),
                    nx,
                    GarmentGpuSkinEncoding.Interval.madd(
                            GarmentGpuSkinEncoding.Interval.raw(normal.get(1, row)),
                            ny,
                            GarmentGpuSkinEncoding.Interval.mul(GarmentGpuSkinEncoding.Interval.raw(normal.get(2, row)), nz)
                    )
            );
        }
    }

    /**
     * Swaps the red and blue bytes: 0x80FF4020 becomes 0x802040FF, which a little-endian buffer
     * stores as bytes FF 40 20 80, red first and alpha last.
     */
    private static int rgba(int argb) {
        return argb & 0xff00ff00 | (argb >>> 16 & 0xff) | ((argb & 0xff) << 16);
    }

    private static void point(ByteBuffer out, GarmentGpuTopology.Point p) {
        floats(out, p.x(), p.y(), p.z());
    }

    /**
     * Writes each float's raw bit pattern as one word.
     */
    private static void floats(ByteBuffer out, float... values) {
        for (float value : values) {
            out.putInt(Float.floatToRawIntBits(value));
        }
    }

    private static void ints(ByteBuffer out, int... values) {
        for (int value : values) {
            out.putInt(value);
        }
    }

    private static void finite(GarmentGpuTopology.Point point) {
        if (!Float.isFinite(point.x()) || !Float.isFinite(point.y()) || !Float.isFinite(point.z())) {
            throw invalid("Nonfinite garment geometry");
        }
    }

    /**
     * Size overflow is reported as CapacityExceededException, so the sizing arithmetic never
     * surfaces an ArithmeticException to callers.
     */
    private static long add(long a, long b) {
        try {
            return Math.addExact(a, b);
        } catch (ArithmeticException ex) {
            throw capacity();
        }
    }

    private static long multiply(long a, long b) {
        try {
            return Math.multiplyExact(a, b);
        } catch (ArithmeticException ex) {
            throw capacity();
        }
    }

    private static IllegalArgumentException invalid(String message) {
        return new IllegalArgumentException(message);
    }

    private static CapacityExceededException capacity() {
        return new CapacityExceededException();
    }

    /**
     * Capacity failures use their own type, apart from the IllegalArgumentException for malformed
     * input, so a caller can tell them apart.
     */
    public static final class CapacityExceededException extends RuntimeException {
        public CapacityExceededException() {
            super("Garment emission encoding capacity exceeded");
        }
    }
}
