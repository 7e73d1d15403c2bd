/*
 * Keeps a small pool of reusable garment GPU buffer sets, each Slot holding seven engine buffers
 * plus native scratch memory. reserve leases an idle slot that is large enough, or allocates one
 * with power-of-two bucketed sizes, evicting idle slots to stay within the slot count and the
 * resident byte cap. Callers upload through the leased slot and then call release, which places a
 * GPU fence if anything was uploaded. poll checks fences without blocking and frees retired slots
 * once they are free of work. invalidate retires every slot, and close frees them all at once.
 */
package net.mcreator.bleachcraft.client.render.garment;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.opengl.GlBuffer;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL32C;
import org.lwjgl.opengl.GL43C;
import org.lwjgl.system.MemoryUtil;

final class GarmentGpuResources implements AutoCloseable {
    static final int MAX_SLOTS = 8;
    /**
     * Caps the summed residentBytes of all slots at 192 MiB.
     */
    static final long MAX_RESIDENT_BYTES = 192L * 1024L * 1024L;
    private final List<Slot> slots = new ArrayList<>();

    record Sizes(int skinInput, int skinOutput, int emissionInput, int vertices,
                 int pairs, int indices, int scratch) {
        /**
         * Every size must be at least 4 bytes, so zero-length buffers are rejected up front.
         */
        Sizes {
            if (skinInput < 4 || skinOutput < 4 || emissionInput < 4 || vertices < 4
                    || pairs < 4 || indices < 4 || scratch < 4) {
                throw new IllegalArgumentException("Invalid garment buffer size");
            }
        }

        Sizes buckets() {
            return new Sizes(bucket(skinInput), bucket(skinOutput),
                    bucket(emissionInput), bucket(vertices), bucket(pairs),
                    bucket(indices), bucket(scratch));
        }

        /**
         * Pairs count twice because each slot allocates two sort buffers of that size. Widening to
         * long keeps the sum of seven large ints from overflowing.
         */
        long residentBytes() {
            return (long) skinInput + skinOutput + emissionInput + vertices
                    + 2L * pairs + indices + scratch;
        }

        boolean contains(Sizes wanted) {
            return skinInput >= wanted.skinInput && skinOutput >= wanted.skinOutput
                    && emissionInput >= wanted.emissionInput && vertices >= wanted.vertices
                    && pairs >= wanted.pairs && indices >= wanted.indices
                    && scratch >= wanted.scratch;
        }

        private static int bucket(int n) {
            if (n > 64 * 1024 * 1024) {
                throw new IllegalArgumentException("Garment allocation exceeds finite bucket limit");
            }
            // Sizes up to 4096 round to 4096 and larger ones to the next power of two at or above
            // n, so 5000 becomes 8192 and 8192 stays 8192. The 64 MiB cap keeps the shift inside
            // int range.
            return n <= 4096 ? 4096 : Integer.highestOneBit(n - 1) << 1;
        }
    }

    Slot reserve(Sizes requested, long allocationLimit, long storageLimit) {
        poll();
        for (Slot slot : slots) {
            // Reuse takes the first idle slot whose bucketed sizes cover the request, even if that
            // slot is far larger.
            if (slot.idle() && slot.sizes.contains(requested)) {
                slot.leased = true;
                return slot;
            }
        }
        Sizes sizes = requested.buckets();
        // Limits are tested on the bucketed sizes, not the raw request. Scratch is native CPU
        // memory, so only the resident cap bounds it. Returning null tells the caller that no slot
        // is available.
        if (sizes.skinInput > allocationLimit || sizes.skinOutput > allocationLimit
                || sizes.emissionInput > allocationLimit
                || sizes.vertices > allocationLimit
                || sizes.pairs > allocationLimit || sizes.indices > allocationLimit
                || sizes.skinInput > storageLimit || sizes.skinOutput > storageLimit
                || sizes.emissionInput > storageLimit
                || sizes.vertices > storageLimit || sizes.pairs > storageLimit
                || sizes.indices > storageLimit
                || sizes.residentBytes() > MAX_RESIDENT_BYTES) return null;
        // Idle slots are evicted in list order, and only while the count or byte cap would still
        // be exceeded. Busy slots are skipped, so the check after the loop can still fail.
        Iterator<Slot> it = slots.iterator();
        while (it.hasNext() && (slots.size() >= MAX_SLOTS
                || residentBytes() + sizes.residentBytes() > MAX_RESIDENT_BYTES)) {
            Slot slot = it.next();
            if (slot.idle()) {
                slot.close();
                it.remove();
            }
        }
        if (slots.size() >= MAX_SLOTS
                || residentBytes() + sizes.residentBytes() > MAX_RESIDENT_BYTES) return null;
        Slot slot;
        try (GarmentGpuBackend.State ignored = new GarmentGpuBackend.State()) {
            slot = new Slot(sizes);
        }
        slots.add(slot);
        slot.leased = true;
        return slot;
    }

    private long residentBytes() {
        long n = 0;
        for (Slot slot : slots) n += slot.sizes.residentBytes();
        return n;
    }

    void poll() {
        Iterator<Slot> it = slots.iterator();
        while (it.hasNext()) {
            Slot slot = it.next();
            slot.poll();
            // A retired slot is freed only with no lease, no pending fence and no unknown
            // in-flight work; otherwise a later poll tries again.
            if (slot.retired && !slot.leased && slot.fence == 0L && !slot.untrackedFlight) {
                slot.close();
                it.remove();
            }
        }
    }

    void invalidate() {
        // Retired slots are never handed out again, because idle() excludes them.
        for (Slot slot : slots) slot.retired = true;
        poll();
    }

    @Override
    public void close() {
        for (Slot slot : slots) slot.close();
        slots.clear();
    }

    static final class Slot implements AutoCloseable {
        final Sizes sizes;
        final GpuBuffer skinInput;
        final GpuBuffer skinOutput;
        final GpuBuffer emissionInput;
        final GpuBuffer vertices;
        final GpuBuffer pairA;
        final GpuBuffer pairB;
        final GpuBuffer indices;
        final ByteBuffer scratch;
        boolean leased;
        boolean retired;
        boolean used;
        boolean untrackedFlight;
        boolean closed;
        long fence;

        Slot(Sizes sizes) {
            this.sizes = sizes;
            List<GpuBuffer> made = new ArrayList<>(7);
            ByteBuffer cpu = null;
            // The current VAO binding is read first so that finally can restore it before deleting
            // the private VAO.
            int previousVao = GL11C.glGetInteger(GL30C.GL_VERTEX_ARRAY_BINDING);
            int allocationVao = GL30C.glGenVertexArrays();
            if (allocationVao == 0) throw new IllegalStateException("Garment allocation VAO unavailable");
            try {
                // Allocate with a private VAO bound so the renderer's own VAO binding stays untouched.
                GL30C.glBindVertexArray(allocationVao);
                skinInput = make(made, "Skin inputs", 8, sizes.skinInput);
                skinOutput = make(made, "Skin results", 8, sizes.skinOutput);
                emissionInput = make(made, "emission inputs", 8, sizes.emissionInput);
                vertices = make(made, "complete Draw vertices", 40, sizes.vertices);
                pairA = make(made, "sort A", 8, sizes.pairs);
                pairB = make(made, "sort B", 8, sizes.pairs);
                indices = make(made, "complete Draw indices", 72, sizes.indices);
                cpu = MemoryUtil.memAlloc(sizes.scratch).order(ByteOrder.nativeOrder());
                scratch = cpu;
            } catch (RuntimeException | Error failure) {
                // On failure the buffers created so far and the scratch memory are freed, so a
                // partly built slot leaks nothing.
                for (GpuBuffer buffer : made) buffer.close();
                if (cpu != null) MemoryUtil.memFree(cpu);
                throw failure;
            } finally {
                GL30C.glBindVertexArray(previousVao);
                GL30C.glDeleteVertexArrays(allocationVao);
            }
        }

        private static GpuBuffer make(List<GpuBuffer> made, String name, int usage, int bytes) {
            GpuBuffer buffer = RenderSystem.getDevice().createBuffer(
                    () -> "Garment " + name, usage, bytes);
            // Each buffer is recorded before it is checked, so a rejected buffer is still closed
            // by the constructor's cleanup.
            made.add(buffer);
            if (!(buffer instanceof GlBuffer gl) || buffer.size() != bytes
                    || buffer.isClosed()) {
                throw new IllegalStateException("Garment requires a live engine GlBuffer");
            }
            GL15C.glBindBuffer(GL43C.GL_SHADER_STORAGE_BUFFER, gl.handle());
            // Reads the size GL reports for the bound storage buffer, to confirm that the driver
            // allocation equals the engine's requested bytes.
            if (GL32C.glGetBufferParameteri64(GL43C.GL_SHADER_STORAGE_BUFFER,
                    GL15C.GL_BUFFER_SIZE) != bytes) {
                throw new IllegalStateException("Garment GL allocation does not match engine allocation");
            }
            return buffer;
        }

        void upload(GpuBuffer target, int offset, ByteBuffer bytes) {
            // Data is copied through scratch, so one upload must fit both the target range and the
            // scratch capacity. Copying from a duplicate leaves the caller's buffer position
            // unchanged.
            int count = bytes.remaining();
            if (offset < 0 || (long) offset + count > target.size()
                    || count > scratch.capacity()) {
                throw new IllegalArgumentException("Garment upload outside reserved buffer");
            }
            if (count == 0) return;
            scratch.clear();
            scratch.put(bytes.duplicate()).flip();
            // Marks the slot so that release places a fence covering this upload.
            used = true;
            GL15C.glBindBuffer(GL43C.GL_SHADER_STORAGE_BUFFER, ((GlBuffer) target).handle());
            GL15C.glBufferSubData(GL43C.GL_SHADER_STORAGE_BUFFER, offset, scratch);
        }

        void poll() {
            if (fence == 0L || untrackedFlight) return;
            // A zero timeout makes this a non-blocking status check.
            int status = GL32C.glClientWaitSync(fence, 0, 0L);
            if (status == GL32C.GL_CONDITION_SATISFIED
                    || status == GL32C.GL_ALREADY_SIGNALED) {
                GL32C.glDeleteSync(fence);
                fence = 0L;
                used = false;
            } else if (status == GL32C.GL_WAIT_FAILED) {
                // When the wait fails, completion is unknown. The slot is retired, and
                // untrackedFlight stops both poll methods from freeing it, so only close()
                // releases it.
                retired = true;
                untrackedFlight = true;
            }
        }

        boolean idle() {
            return !leased && !retired && !closed && !untrackedFlight && fence == 0L;
        }

        void release(boolean failed) {
            if (!leased) throw new IllegalStateException("Garment slot released twice");
            retired |= failed;
            try {
                if (used) {
                    // untrackedFlight is set before fencing so that a throwing fence call leaves
                    // the slot marked as having unfenced work; it is cleared only once a fence
                    // exists.
                    untrackedFlight = true;
                    fence = GL32C.glFenceSync(GL32C.GL_SYNC_GPU_COMMANDS_COMPLETE, 0);
                    if (fence == 0L) {
                        retired = true;
                        throw new IllegalStateException("Garment completion fence unavailable");
                    }
                    untrackedFlight = false;
                }
            } finally {
                // The lease ends even when fencing fails, so a second release on the same lease
                // throws.
                leased = false;
            }
        }

        @Override
        public void close() {
            if (closed) return;
            closed = true;
            // A pending fence is deleted without waiting, and the buffers and scratch memory are
            // freed immediately.
            if (fence != 0L) GL32C.glDeleteSync(fence);
            fence = 0L;
            skinInput.close();
            skinOutput.close();
            emissionInput.close();
            vertices.close();
            pairA.close();
            pairB.close();
            indices.close();
            MemoryUtil.memFree(scratch);
        }
    }
}
