/*
 * Defines what each hollow arts pass offers: a sort order, which of the three phases it draws in,
 * a prepare step given the device and command encoder for uploads, a draw per phase given an open
 * render pass, and a finish step. The defaults give order 7, every phase except SOLID, and empty
 * prepare and finish.
 */
package net.mcreator.bleachcraft.client.vfx.hollow;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.world.phys.Vec3;

public interface HollowArtsPass {
    enum Phase {
        SOLID,
        FX,
        GLOW
    }

    record Prepare(GpuDevice device, CommandEncoder encoder, Vec3 camera, int width, int height) {
    }

    record Target(RenderPass pass, GpuBufferSlice projection, GpuBufferSlice transform, Vec3 camera, int width, int height) {
        /**
         * Binds the default uniforms plus this target's projection and transform slices, which
         * mesh passes call after setting their pipeline.
         */
        public void bindCommon() {
            RenderSystem.bindDefaultUniforms(pass);
            pass.setUniform("Projection", projection);
            pass.setUniform("DynamicTransforms", transform);
        }
    }

    default double order() {
        return 7.0D;
    }

    default boolean phases(Phase phase) {
        return phase != Phase.SOLID;
    }

    default void prepare(Prepare ctx) {
    }

    void draw(Phase phase, Target target);

    default void finish() {
    }
}
