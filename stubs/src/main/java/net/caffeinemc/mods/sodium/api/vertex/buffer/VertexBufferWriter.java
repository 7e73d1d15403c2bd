// Stand-in for the host (net.caffeinemc.mods.sodium.api.vertex.buffer): the members the mods call; not the real library.
package net.caffeinemc.mods.sodium.api.vertex.buffer;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import org.lwjgl.system.MemoryStack;

/** A vertex consumer that takes whole batches of vertices already laid out in memory. */
public interface VertexBufferWriter {
    /** The consumer as a batch writer; null when it takes vertices one by one only. */
    static VertexBufferWriter tryOf(VertexConsumer consumer) {
        return consumer instanceof VertexBufferWriter writer ? writer : null;
    }

    /** Takes {@code count} vertices of the format at {@code pointer}. */
    void push(MemoryStack stack, long pointer, int count, VertexFormat format);
}
