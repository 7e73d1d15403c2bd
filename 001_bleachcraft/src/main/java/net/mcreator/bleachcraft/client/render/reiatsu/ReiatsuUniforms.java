/*
 * Packs per-draw data into std140 uniform buffers for the reiatsu shaders: a water block, a
 * material block, a sparkle-emitter block and a post-processing block. Each record's write lays
 * out fields in exactly the order its size constant counts them, so a field added to one must be
 * added to the other and to the shader block. Some values are read from ReiatsuRenderBridge static
 * state during write, so they reflect that state when the buffer is filled rather than when the
 * record was built.
 */
package net.mcreator.bleachcraft.client.render.reiatsu;

import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.buffers.Std140SizeCalculator;

import java.nio.ByteBuffer;

import net.minecraft.client.renderer.DynamicUniformStorage;

import org.joml.Matrix4fc;

final class ReiatsuUniforms {
    /**
     * One mat4 (64 bytes) plus one vec4 (16 bytes) gives 80 bytes, matching Water.write.
     */
    static final int WATER_SIZE = 64 + 16;

    private ReiatsuUniforms() {
    }

    record Water(ReiatsuRenderBridge.WaterState state) implements DynamicUniformStorage.DynamicUniform {
        @Override
        public void write(ByteBuffer buffer) {
            // JOML's get(ByteBuffer) writes the 16 floats at the current position without moving
            // it, so the position is advanced by 64 by hand; without that step the floats below
            // would overwrite the matrix.
            state.inverseView().get(buffer);
            buffer.position(buffer.position() + 64);
            // active is sent as 1.0 or 0.0, and the trailing 0 pads the vec4 to its full 16 bytes.
            buffer.putFloat(state.surfaceOffset())
                    .putFloat(state.bottomOffset())
                    .putFloat(state.active() ? 1.0F : 0.0F)
                    .putFloat(0.0F);
        }
    }

    /**
     * Eight vec4, seven ivec4 and one vec4 at 16 bytes each come to 256 bytes; the order must
     * mirror Material.write.
     */
    static final int MATERIAL_SIZE = new Std140SizeCalculator()
            .putVec4().putVec4().putVec4().putVec4()
            .putVec4().putVec4().putVec4().putVec4()
            .putIVec4().putIVec4().putIVec4().putIVec4().putIVec4().putIVec4().putIVec4()
            .putVec4().get();

    /**
     * Four vec4 come to 64 bytes, filled by Post.write.
     */
    static final int POST_SIZE = new Std140SizeCalculator()
            .putVec4().putVec4().putVec4().putVec4().get();

    // Header plus 64 surface points of one vec4 each.
    static final int SPARKLE_SIZE = new Std140SizeCalculator()
            .putMat4f().putVec4().putVec4().putVec4().putVec4()
            .putVec4().putIVec4().get()
            + 1024;

    /**
     * Takes colours and profile values from state, shader switches from its descriptor, debug
     * toggles from the snapshot, and outline and bloom strengths from postPolicy.
     */
    record Material(
            ReiatsuMaterialState state,
            int width,
            int height,
            float time,
            ReiatsuRenderContext context,
            ReiatsuDebugState.Snapshot debug,
            ReiatsuPostPolicy postPolicy
    ) implements DynamicUniformStorage.DynamicUniform {
        @Override
        public void write(ByteBuffer buffer) {
            ReiatsuProfileSnapshot profile = state.profile();
            ReiatsuShaderDescriptor descriptor = state.descriptor();
            // When the MOTION debug feature is off, time is sent as 0, so time-driven shader terms
            // see a constant.
            float effectiveTime = debug.enabled(ReiatsuDebugState.Feature.MOTION) ? time : 0.0F;
            // The fifth vec4 holds fixed constants passed as they are. The layer count is clamped
            // to 1..3, so 0 becomes 1 and 5 becomes 3. Outer sparkle intensity is sent as 0 when
            // the profile disables it. The w of the last ivec4 packs two bits, forwardDepth in bit
            // 0 and offscreenSurface in bit 1: both true gives 3, only offscreen gives 2. The
            // final vec4's x is 1 only in the FIRST_PERSON context.
            Std140Builder.intoBuffer(buffer)
                    .putVec4(state.red(), state.green(), state.blue(), descriptor.materialIntensity())
                    .putVec4(profile.layer2R(), profile.layer2G(), profile.layer2B(), profile.speed())
                    .putVec4(profile.layer3R(), profile.layer3G(), profile.layer3B(), effectiveTime)
                    .putVec4(width, height, context.textureScale(), descriptor.alphaCutoff())
                    .putVec4(2.0F, 0.5F, 1.5F, 0.3F)
                    .putVec4(profile.vibrancy(), profile.contrast(), profile.pulseSpeed(), profile.pulseIntensity())
                    .putVec4(
                            profile.distortionSpeed(),
                            profile.distortionIntensity(),
                            profile.outerSparkleEnabled() ? profile.outerSparkleIntensity() : 0.0F,
                            profile.outerSparkleDensity()
                    )
                    .putVec4(profile.outerSparkleSpeed(), profile.outerSparkleSize(), profile.speed(), profile.animationStyle())
                    .putIVec4(
                            profile.texture1(), profile.texture2(), profile.texture3(),
                            Math.clamp(profile.layerCount(), 1, 3)
                    )
                    .putIVec4(
                            descriptor.materialEnabled() ? 1 : 0,
                            descriptor.outlineEnabled() ? 1 : 0,
                            descriptor.bloomEnabled() ? 1 : 0,
                            profile.multiColor() ? 1 : 0
                    )
                    .putIVec4(
                            flag(debug.enabled(ReiatsuDebugState.Feature.MATERIAL)),
                            flag(debug.enabled(ReiatsuDebugState.Feature.ATLAS)),
                            flag(debug.enabled(ReiatsuDebugState.Feature.JITTER)),
                            flag(debug.enabled(ReiatsuDebugState.Feature.ALPHA))
                    )
                    .putIVec4(
                            flag(debug.enabled(ReiatsuDebugState.Feature.LAYER1)),
                            flag(debug.enabled(ReiatsuDebugState.Feature.LAYER2)),
                            flag(debug.enabled(ReiatsuDebugState.Feature.LAYER3)),
                            flag(debug.enabled(ReiatsuDebugState.Feature.MOTION))
                    )
                    .putIVec4(
                            flag(debug.enabled(ReiatsuDebugState.Feature.HOTSPOT)),
                            flag(debug.enabled(ReiatsuDebugState.Feature.FALLOFF)),
                            flag(debug.enabled(ReiatsuDebugState.Feature.ADAPTIVE)),
                            flag(debug.enabled(ReiatsuDebugState.Feature.HUE))
                    )
                    .putIVec4(
                            flag(debug.enabled(ReiatsuDebugState.Feature.CONTRAST)),
                            flag(debug.enabled(ReiatsuDebugState.Feature.VIBRANCY)),
                            flag(debug.enabled(ReiatsuDebugState.Feature.PULSE)),
                            flag(debug.enabled(ReiatsuDebugState.Feature.DISTORTION))
                    )
                    .putIVec4(
                            flag(debug.enabled(ReiatsuDebugState.Feature.SPARKLE)),
                            flag(debug.enabled(ReiatsuDebugState.Feature.MASK)),
                            flag(debug.enabled(ReiatsuDebugState.Feature.LIGHT)),
                            flag(ReiatsuRenderBridge.forwardDepth())
                                    | (flag(ReiatsuRenderBridge.offscreenSurface()) << 1)
                    )
                    .putVec4(flag(context == ReiatsuRenderContext.FIRST_PERSON), postPolicy.outlineWidth(),
                            postPolicy.outlineIntensity(), postPolicy.bloomIntensity());
        }
    }

    /**
     * Sparkle emitter uniform; unused surface point slots are written as zero.
     */
    record Sparkle(
            org.joml.Matrix4fc pose,
            ReiatsuMaterialState material,
            ReiatsuSparkleEmitter emitter,
            float time,
            int viewportHeight,
            ReiatsuRenderContext context,
            ReiatsuDebugState.Snapshot debug
    ) implements DynamicUniformStorage.DynamicUniform {
        @Override
        public void write(ByteBuffer buffer) {
            ReiatsuProfileSnapshot profile = material.profile();
            // Same MOTION gating as the material block.
            float effectiveTime = debug.enabled(ReiatsuDebugState.Feature.MOTION) ? time : 0.0F;
            // The header holds the pose matrix and three colour vec4s. Next come the emitter
            // centre with the viewport height clamped to at least 1, and the extents with the
            // sparkle size. Last is an ivec4 of shape id, seed, context ordinal (tied to the
            // enum's declaration order) and the surface point count.
            Std140Builder builder = Std140Builder.intoBuffer(buffer)
                    .putMat4f(pose)
                    .putVec4(material.red(), material.green(), material.blue(), profile.outerSparkleIntensity())
                    .putVec4(profile.layer2R(), profile.layer2G(), profile.layer2B(), profile.outerSparkleSpeed())
                    .putVec4(profile.layer3R(), profile.layer3G(), profile.layer3B(), effectiveTime)
                    .putVec4(emitter.centerX(), emitter.centerY(), emitter.centerZ(), Math.max(1, viewportHeight))
                    .putVec4(emitter.extentX(), emitter.extentY(), emitter.extentZ(), profile.outerSparkleSize())
                    .putIVec4(
                            emitter.shape().shaderId(),
                            emitter.seed(),
                            context.ordinal(),
                            emitter.surfacePoints().size()
                    );
            // Exactly 64 slots are always written, so the buffer fills SPARKLE_SIZE (header plus
            // 64 × 16 = 1024 bytes). Slots at or past the list size get zeros: 10 points fill
            // slots 0-9 and leave 54 zero slots.
            for (int i = 0; i < 64; i++) {
                ReiatsuSparkleEmitter.SurfacePoint point = i < emitter.surfacePoints().size()
                        ? emitter.surfacePoints().get(i)
                        : null;
                builder.putVec4(point == null ? 0.0F : point.x(), point == null ? 0.0F : point.y(),
                        point == null ? 0.0F : point.z(), 0.0F);
            }
        }
    }

    /**
     * The first vec4 carries the size and its reciprocals; for example, a width of 1920 gives a
     * texel step of 1/1920 ≈ 0.00052.
     */
    record Post(
            int width,
            int height,
            float outlineEnabled,
            float bloomEnabled,
            float blurX,
            float blurY,
            float blurRadius,
            float extractionIntensity
    ) implements DynamicUniformStorage.DynamicUniform {
        @Override
        public void write(ByteBuffer buffer) {
            // blurRadius is floored at 0.1, so a zero or negative radius still reaches the shader
            // as a small positive value; forwardDepth is read during write.
            Std140Builder.intoBuffer(buffer)
                    .putVec4(width, height, 1.0F / width, 1.0F / height)
                    .putVec4(outlineEnabled, bloomEnabled,
                            flag(ReiatsuRenderBridge.forwardDepth()), 0.0F)
                    .putVec4(blurX, blurY, Math.max(0.1F, blurRadius), 0.0005F)
                    .putVec4(0.0F, 0.0F, 0.0F, extractionIntensity);
        }
    }

    /**
     * Turns a boolean into the 1 or 0 that the integer vector fields carry.
     */
    private static int flag(boolean enabled) {
        return enabled ? 1 : 0;
    }
}
