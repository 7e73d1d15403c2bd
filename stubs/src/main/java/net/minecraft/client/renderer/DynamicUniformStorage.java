// Stand-in for the host (net.minecraft.client.renderer): the members the mods call; not the real library.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.systems.RenderSystem;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/** Uniform blocks written during a frame, each into its own slot of a growing buffer; endFrame frees the slots. */
public class DynamicUniformStorage<T extends DynamicUniformStorage.DynamicUniform> implements AutoCloseable {
    private static final int ALIGNMENT = 256;
    private final String label;
    private final int blockSize;
    private final List<GpuBuffer> buffers = new ArrayList<>();
    private int capacity;
    private int used;

    public DynamicUniformStorage(String label, int uboSize, int initialCapacity) {
        this.label = label;
        // Rounds to a fixed 256 bytes here, so 80 becomes 256; Minecraft uses the device's uniform
        // offset alignment.
        this.blockSize = (uboSize + ALIGNMENT - 1) / ALIGNMENT * ALIGNMENT;
        this.capacity = Math.max(1, initialCapacity);
    }

    /** Writes the block into a free slot and gives its slice. */
    public GpuBufferSlice writeUniform(T uniform) {
        int slot = used % capacity;
        if (slot == 0) buffers.add(RenderSystem.getDevice().createBuffer(() -> label, GpuBuffer.USAGE_UNIFORM | GpuBuffer.USAGE_COPY_DST,
                (long) blockSize * capacity));
        ByteBuffer bytes = ByteBuffer.allocate(blockSize).order(ByteOrder.nativeOrder());
        uniform.write(bytes);
        bytes.flip();
        GpuBufferSlice slice = buffers.get(buffers.size() - 1).slice((long) slot * blockSize, blockSize);
        slice.write(bytes);
        used++;
        return slice;
    }

    public void endFrame() {
        // All buffers are closed every frame here; Minecraft keeps its buffers across frames.
        buffers.forEach(GpuBuffer::close);
        buffers.clear();
        used = 0;
    }

    @Override
    public void close() { endFrame(); }

    /** A uniform block that writes itself. */
    public interface DynamicUniform {
        void write(ByteBuffer buffer);
    }
}
