/*
 * Runs a fixed table of 44 GPU sort cases, one at a time, and checks each GPU result byte for byte
 * against a CPU reference built with the game's mesh sorter. create builds a case's inputs and
 * expected results. poll reserves host memory, uploads, dispatches and fences the case, and on
 * later calls hands a signaled case to settle. settle reads back, keeps the first mismatch, writes
 * artifacts and an event, and advances completed only on a match. At most one Job is pending, and
 * closeJob frees its fence, buffers and reservation.
 */
package net.mcreator.bleachcraft.client.render.garment;

import com.mojang.blaze3d.IndexType;
import com.mojang.blaze3d.vertex.CompactVectorArray;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;

import static org.lwjgl.opengl.GL11C.GL_NO_ERROR;
import static org.lwjgl.opengl.GL11C.glGetError;
import static org.lwjgl.opengl.GL15C.glBufferSubData;
import static org.lwjgl.opengl.GL31C.GL_COPY_WRITE_BUFFER;
import static org.lwjgl.opengl.GL32C.GL_SYNC_GPU_COMMANDS_COMPLETE;
import static org.lwjgl.opengl.GL32C.glDeleteSync;
import static org.lwjgl.opengl.GL32C.glFenceSync;
import static org.lwjgl.opengl.GL42C.GL_BUFFER_UPDATE_BARRIER_BIT;
import static org.lwjgl.opengl.GL42C.glMemoryBarrier;
import static org.lwjgl.system.MemoryUtil.memAlloc;
import static org.lwjgl.system.MemoryUtil.memFree;

final class GarmentGpuProofCorpus implements AutoCloseable {
    /**
     * Quad counts; each serves four consecutive ordinals, so 11 entries give the 44 cases. They
     * sit at 0, at 1 and on either side of 256, 512 and 16384.
     */
    static final int[] QUADS = {
        0, 1, 255, 256, 257, 511, 512, 513,
        16383, 16384, 16385
    };
    /**
     * Raw float bit patterns given to quads in order, wrapping every 14 quads; the repeated
     * 0x3F80_0000 entries give several quads equal keys.
     */
    static final int[] ADVERSARIES = {
        0, 0x8000_0000, 0x7F80_0000, 0xFF80_0000,
        0x7FC0_0000, 0xFFC0_0001, 0x7FA0_0001, 0xFFA1_2345,
        0x3F80_0000, 0xBF80_0000, 0x0000_0001, 0x8000_0001,
        0x3F80_0000, 0x3F80_0000
    };
    /**
     * Cases passed so far, and also the ordinal of the next case, so after a mismatch the next
     * poll rebuilds the same case.
     */
    private int completed;
    private Job pending;

    int completed() { return completed; }

    /**
     * Does at most one step per call: check the pending case or start the next. A q = 0 case
     * finishes in the same call; others finish on a later call once their fence signals.
     */
    void poll() throws IOException {
        if (pending != null) {
            // Measured from Job construction, so the limit covers creation, upload, dispatch and
            // the wait.
            if (System.nanoTime() - pending.started > 5_000_000_000L) {
                throw new IllegalStateException("Sort corpus 5s job deadline");
            }
            if (!GarmentGpuProof.signaled(pending.fence)) return;
            settle(); return;
        }
        if (completed == 44) return;
        int q = QUADS[completed / 4];
        // Per quad, 148 = 4 vertices of 36 bytes plus a 4-byte key, then 6 indices at the index
        // width and two more 4-byte terms; q = 0 charges nothing.
        long retained = q * (148L + 6L * GarmentGpuDrawPlan
            .widthForVertexCount(q * 4).bytes + 4L + 4L);
        GarmentGpuProof.reserveHost(retained);
        Job job;
        // No Job holds the reservation yet, so a failed create must return it here.
        try { job = create(completed); }
        catch (RuntimeException failure) { GarmentGpuProof.unreserveHost(retained); throw failure; }
        pending = job;
        // Stored on the job so closeJob unreserves exactly this amount however the case ends.
        job.hostCharge = retained;
        // With no quads the backend gets no programs and zero buffer names, must return 0, and the
        // CPU reference must be empty, so no dispatch or fence is needed.
        if (job.q == 0) {
            int result = GarmentGpuBackend.sort(null, 0, 9, job.projection, job.fma,
                job.policy, job.raw, 0, 0, 0, 0, 0, 2);
            if (result != 0 || job.indices.length != 0 || job.permutation.length != 0) {
                throw new IllegalStateException("Nonempty zero-dispatch corpus case");
            }
            GarmentGpuProof.event("sort_corpus_zero_dispatch", Map.of(
                "job", completed, "q", 0, "rawKeys", job.raw,
                "projection", job.projection.name(), "sorter", job.selection.receipt(),
                "verified", Boolean.TRUE));
            completed++; closeJob(); return;
        }
        // Device bytes: both uploads, two 8-byte-per-quad pair buffers and the index output; host
        // bytes add the permutation, one pair per quad and the indices again. At q = 16385 the
        // non-index device terms already total 2,687,140.
        long gpu = job.vertices.remaining() + job.keys.remaining() + 2L * job.q * 8 + job.indices.length;
        long host = job.vertices.remaining() + job.keys.remaining() + job.indices.length
            + job.permutation.length * 4L + job.q * 8L + job.indices.length;
        if (gpu > 8_388_608 || host > 16_777_216) {
            throw new IllegalStateException("Corpus 8MiB GPU/16MiB host cap");
        }
        try (GarmentGpuBackend.State state = new GarmentGpuBackend.State()) {
            // Slots: 0 vertices, 1 keys, 2 and 3 the pair buffers, 4 the index output; settle and
            // closeJob rely on this layout.
            job.buffers = new GarmentGpuProof.Copy[5];
            job.buffers[0] = upload(job.vertices);
            job.buffers[1] = upload(job.keys);
            job.buffers[2] = GarmentGpuProof.allocate(job.q * 8);
            job.buffers[3] = GarmentGpuProof.allocate(job.q * 8);
            job.buffers[4] = GarmentGpuProof.allocate(job.indices.length);
            // Returns the name of the pair buffer holding the final pairs, which settle matches
            // against slot 2. The last argument is the index width for q * 4 vertices.
            job.finalPairs = GarmentGpuBackend.sort(GarmentGpuBackend.INSTANCE.proofPrograms(), job.q, 9,
                job.projection, job.fma, job.policy, job.raw,
                job.buffers[0].name(), job.buffers[2].name(), job.buffers[3].name(), job.buffers[1].name(),
                job.buffers[4].name(), GarmentGpuDrawPlan.widthForVertexCount(job.q * 4).bytes);
            // The barrier makes the dispatch's writes visible to later read-backs; the error check
            // comes before the fence so a failed dispatch is reported rather than waited on.
            glMemoryBarrier(GL_BUFFER_UPDATE_BARRIER_BIT);
            if (glGetError() != GL_NO_ERROR) throw new IllegalStateException("Corpus dispatch GL error");
            job.fence = glFenceSync(GL_SYNC_GPU_COMMANDS_COMPLETE, 0);
            if (job.fence == 0) throw new IllegalStateException("Corpus null fence");
        }
    }

    private static GarmentGpuProof.Copy upload(ByteBuffer bytes) {
        GarmentGpuProof.Copy buffer = GarmentGpuProof.allocate(bytes.remaining());
        ByteBuffer direct = null;
        try {
            direct = memAlloc(bytes.remaining());
            // duplicate keeps the source position, so settle can still write it as an artifact;
            // the copy is off-heap because the LWJGL upload reads a direct buffer.
            direct.put(bytes.duplicate()).flip();
            // Targets whatever buffer is bound to GL_COPY_WRITE_BUFFER, at offset 0.
            glBufferSubData(GL_COPY_WRITE_BUFFER, 0, direct);
            return buffer;
        } catch (RuntimeException | Error e) { GarmentGpuProof.release(buffer); throw e; }
        finally { if (direct != null) memFree(direct); }
    }

    /**
     * Ends the pending job on every path, match, mismatch or exception.
     */
    private void settle() throws IOException {
        ByteBuffer indices = null, pairs = null; Job job = pending;
        try {
            indices = GarmentGpuProof.read(job.buffers[4]);
            GarmentGpuProof.Copy pair = job.buffers[job.finalPairs == job.buffers[2].name() ? 2 : 3];
            pairs = GarmentGpuProof.read(pair);
            // The comparator's message, or null on an exact match, seeds the first-mismatch
            // record.
            String mismatch = GarmentGpuProofComparator.bytes(job.indices, indices,
                "Corpus exact native indices");
            // Each pair is 8 bytes: key rank at offset 0, quad ordinal at offset 4. Only the first
            // problem is kept.
            for (int i = 0; i < job.q; i++) {
                int ordinal = pairs.getInt(i * 8 + 4);
                if (ordinal != job.permutation[i] && mismatch == null) mismatch = "Corpus exact permutation " + i;
                // Checked before expectedKeys[ordinal] so a bad ordinal is reported instead of
                // throwing.
                if (ordinal < 0 || ordinal >= job.q) {
                    if (mismatch == null) mismatch = "Corpus invalid ordinal " + i;
                    continue;
                }
                // The rank is recomputed from the expected key of the quad the GPU named, so a
                // wrong order and a wrong rank are reported separately.
                if (pairs.getInt(i * 8) != job.policy.descendingRank(job.expectedKeys[ordinal], job.q)
                    && mismatch == null) mismatch = "Corpus exact key rank " + i;
            }
            // Example: completed = 5 gives q = QUADS[1] = 1, raw keys and ORTHOGRAPHIC_Z, so
            // garment-sort-5-q1-raw-ORTHOGRAPHIC_Z.
            String prefix = "garment-sort-" + completed + "-q" + job.q + "-"
                + (job.raw ? "raw" : "position") + "-" + job.projection.name();
            GarmentGpuProof.write(prefix + "-input", job.raw ? job.keys : job.vertices);
            GarmentGpuProof.write(prefix + "-cpu-indices", ByteBuffer.wrap(job.indices));
            GarmentGpuProof.write(prefix + "-gpu-indices", indices);
            GarmentGpuProof.write(prefix + "-gpu-pairs", pairs);
            GarmentGpuProof.write(prefix + "-cpu-permutation", GarmentGpuProof.ints(job.permutation));
            GarmentGpuProof.event("sort_corpus_compared", Map.of("job", completed,
                "q", job.q, "rawKeys", job.raw, "projection", job.projection.name(),
                "fma", job.fma, "sorter", job.selection.receipt(), "match", mismatch == null,
                "firstMismatch", mismatch == null ? "" : mismatch, "offset", 0,
                "byteOrder", "native little endian"));
            // Returns before completed++, yet the finally block still frees the job.
            if (mismatch != null) { GarmentGpuProof.fail(mismatch); return; }
            if (System.nanoTime() - job.started > 5_000_000_000L) {
                throw new IllegalStateException("Sort corpus 5s completion processing deadline");
            }
            completed++;
        } finally {
            GarmentGpuProof.freeRead(indices); GarmentGpuProof.freeRead(pairs); closeJob();
        }
    }

    /**
     * ordinal % 4 selects 0 raw/DISTANCE_TO_ORIGIN, 1 raw/ORTHOGRAPHIC_Z, 2
     * position/DISTANCE_TO_ORIGIN, 3 position/ORTHOGRAPHIC_Z. Example: ordinal 10 gives q =
     * QUADS[2] = 255, position keys, DISTANCE_TO_ORIGIN.
     */
    static Job create(int ordinal) {
        if (ordinal < 0 || ordinal >= 44) throw new IllegalArgumentException("Corpus job outside finite table");
        int q = QUADS[ordinal / 4];
        boolean raw = (ordinal % 4) / 2 == 0;
        GarmentGpuBackend.Projection projection = ordinal % 2 == 0
            ? GarmentGpuBackend.Projection.DISTANCE_TO_ORIGIN : GarmentGpuBackend.Projection.ORTHOGRAPHIC_Z;
        VertexSorting projectedSorting = projection == GarmentGpuBackend.Projection.ORTHOGRAPHIC_Z
            ? VertexSorting.ORTHOGRAPHIC_Z : VertexSorting.DISTANCE_TO_ORIGIN;
        GarmentGpuSortPolicy.Selection selection = GarmentGpuSortPolicy.select(projectedSorting);
        if (selection == null) throw new IllegalStateException("Unknown actual corpus sorter implementation");
        GarmentGpuSortPolicy policy = selection.policy();
        boolean fma;
        // Reads JOML's own FMA flag reflectively; a missing class or field stops the case.
        try { fma = Class.forName("org.joml.Runtime")
            .getField("HAS_Math_fma").getBoolean(null); }
        catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("Unknown actual FMA policy", failure);
        }
        ByteBuffer vertices = ByteBuffer.allocate(q * 4 * 36).order(ByteOrder.nativeOrder());
        ByteBuffer keys = ByteBuffer.allocate(q * 4).order(ByteOrder.nativeOrder());
        CompactVectorArray centres = new CompactVectorArray(q);
        for (int i = 0; i < q; i++) {
            // Quad 15, for instance, uses ADVERSARIES[1]; the key buffer holds the raw bits.
            float value = Float.intBitsToFloat(ADVERSARIES[i % ADVERSARIES.length]);
            keys.putInt(i * 4, Float.floatToRawIntBits(value));
            centres.set(i, value, 0, 0);
            for (int v = 0; v < 4; v++) {
                int p = (i * 4 + v) * 36;
                // Each vertex gets x = z = value and y = (i % 5) - 2, so y runs from -2 to 2 (quad
                // 7 gets 0); the other 24 bytes stay zero.
                vertices.putFloat(p, value).putFloat(p + 4, (i % 5) - 2).putFloat(p + 8, value);
            }
        }
        // Raw cases sort by the centre's x, which is the key value itself, and need a sorter
        // matched to that function.
        VertexSorting sorting = raw ? VertexSorting.byDistance(point -> point.x()) : projectedSorting;
        if (raw) {
            selection = GarmentGpuSortPolicy.corpusSelection(sorting, selection);
            if (selection == null) {
                throw new IllegalStateException("Unknown actual raw-key corpus sorter implementation");
            }
        }
        float[] expectedKeys;
        if (raw) {
            expectedKeys = new float[q];
            for (int i = 0; i < q; i++) expectedKeys[i] = keys.getFloat(i * 4);
        } else {
            // Position cases replace the centres with those decoded from the vertex bytes, so the
            // reference order uses the data the GPU receives.
            MeshData.decodeQuadCentroids(vertices, q * 4,
                DefaultVertexFormat.ENTITY, centres, 0);
            expectedKeys = GarmentGpuSortOrder.keys(vertices, q * 4, 36, 0,
                GarmentGpuSortOrder.Projection.valueOf(projection.name()), policy);
        }
        ByteBuffer indices = ByteBuffer.allocate(q * 6 * GarmentGpuDrawPlan
            .widthForVertexCount(q * 4).bytes).order(ByteOrder.nativeOrder());
        // Writes the reference index bytes, while sorting.sort gives the reference quad order.
        new MeshData.SortState(centres, IndexType.least(q * 4))
            .writeSortedIndexBuffer(indices, sorting);
        return new Job(q, raw, projection, fma, selection, vertices, keys, indices.array(), sorting.sort(centres), expectedKeys);
    }

    /**
     * Does nothing without a pending job; otherwise frees its fence, allocated buffers and host
     * charge, then clears pending so poll can start another case.
     */
    private void closeJob() {
        if (pending == null) return;
        if (pending.fence != 0) glDeleteSync(pending.fence);
        if (pending.buffers != null) for (GarmentGpuProof.Copy buffer : pending.buffers) GarmentGpuProof.release(buffer);
        GarmentGpuProof.unreserveHost(pending.hostCharge); pending = null;
    }
    @Override public void close() { closeJob(); }

    static final class Job {
        final GarmentGpuSortPolicy.Selection selection;
        final GarmentGpuSortPolicy policy;
        final int q;
        final boolean raw, fma;
        final GarmentGpuBackend.Projection projection;
        final ByteBuffer vertices, keys;
        final byte[] indices;
        final int[] permutation;
        final float[] expectedKeys;
        final long started = System.nanoTime();
        /**
         * Set by poll after construction.
         */
        long fence, hostCharge; int finalPairs; GarmentGpuProof.Copy[] buffers;
        Job(int q, boolean raw, GarmentGpuBackend.Projection projection, boolean fma,
            GarmentGpuSortPolicy.Selection selection, ByteBuffer vertices, ByteBuffer keys,
            byte[] indices, int[] permutation, float[] expectedKeys) {
            this.selection = selection;
            this.policy = selection.policy();
            this.q=q; this.raw=raw; this.projection=projection; this.fma=fma;
            this.vertices=vertices; this.keys=keys; this.indices=indices; this.permutation=permutation;
            this.expectedKeys=expectedKeys;
        }
    }
}
