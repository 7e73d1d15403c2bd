/*
 * A custom reiatsu material whose geometry comes from a caller-supplied callback and whose shader
 * inputs come from one Frame. The renderer asks it for a pipeline per pass, whether it is ready to
 * draw (prepare) and whether it takes part in capture. It then calls writeUniform to fill the
 * ZangetsuBankai uniform block of six vec4s.
 */
package net.mcreator.bleachcraft.client.render.reiatsu;

import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.nio.ByteBuffer;
import java.util.Objects;
import java.util.function.BiConsumer;

public final class ZangetsuBankaiMaterial implements ReiatsuCustomMaterial {

    public static final String BLOCK = "ZangetsuBankai";

    /**
     * The ids are explicit and are sent to the shader as the mode value, so reordering the
     * constants leaves the values the shader sees unchanged.
     */
    public enum Mode {
        COLUMN(0), GROUND(1), RIBBON(2), BLADE(3), SMOKE(4), DOME(5), WISP(6),
        BILLOW(7), PUFF(8), AIR(9), SPARK(10), RISE(11), TIP(12), BAND(13), RAIN(14), SPLASH(15);

        final int id;

        Mode(int id) {
            this.id = id;
        }
    }

    /**
     * tint and smoke must each hold at least three elements; writeUniform reads indices 0-2 and
     * ignores any beyond.
     */
    public record Frame(
            Mode mode,
            float time,
            float k,
            float param,
            float[] tint,
            float ox,
            float oy,
            float oz,
            float[] smoke,
            float bloomGain,
            float heatGain,
            float extra
    ) {
        public Frame(Mode mode, float time, float k, float param, float[] tint, float ox, float oy, float oz,
                     float[] smoke, float bloomGain, float heatGain) {
            this(mode, time, k, param, tint, ox, oy, oz, smoke, bloomGain, heatGain, 0.0F);
        }
    }

    private final BiConsumer<PoseStack.Pose, VertexConsumer> geometry;
    private final Frame frame;

    public ZangetsuBankaiMaterial(BiConsumer<PoseStack.Pose, VertexConsumer> geometry, Frame frame) {
        // Both arguments are rejected with an exception when null, so render and writeUniform
        // never check them.
        this.geometry = Objects.requireNonNull(geometry);
        this.frame = Objects.requireNonNull(frame);
    }

    @Override
    public void render(PoseStack.Pose pose, VertexConsumer consumer) {
        geometry.accept(pose, consumer);
    }

    @Override
    public RenderPipeline pipeline(Pass pass) {
        return ZangetsuBankaiPipelines.pipeline(pass);
    }

    @Override
    public boolean prepare() {
        // Ready only when k exceeds 0.004: k = 0.004 returns false and 0.005 returns true.
        return frame.k() > 0.004F;
    }

    @Override
    public String uniformBlock() {
        return BLOCK;
    }

    @Override
    public void bindTextures(RenderPass pass) {
        // Procedural shader; no textures to bind.
    }

    @Override
    public boolean captures() {
        // SMOKE, BILLOW and PUFF are left out of capture; every other mode captures.
        return frame.mode() != Mode.SMOKE && frame.mode() != Mode.BILLOW && frame.mode() != Mode.PUFF;
    }

    @Override
    public boolean bridgeDepthPrepass() {
        return false;
    }

    @Override
    public void writeUniform(ByteBuffer buffer, DrawContext context) {
        // Writes six vec4 in this order: time, k, mode id and param; tint; offset; smoke; the two
        // gains plus extra; then outline and bloom settings from the draw context, with
        // forwardDepth as 1 or 0. The mode id is sent as a float.
        Frame f = frame;
        Std140Builder b = Std140Builder.intoBuffer(buffer);
        b.putVec4(f.time(), f.k(), f.mode().id, f.param());
        b.putVec4(f.tint()[0], f.tint()[1], f.tint()[2], 1.0F);
        b.putVec4(f.ox(), f.oy(), f.oz(), 1.0F);
        b.putVec4(f.smoke()[0], f.smoke()[1], f.smoke()[2], 1.0F);
        b.putVec4(f.bloomGain(), f.heatGain(), f.extra(), 0.0F);
        b.putVec4(context.outlineWidth(), context.outlineIntensity(), context.bloomIntensity(),
                context.forwardDepth() ? 1.0F : 0.0F);
    }
}
