/*
 * Picks the render type, vertex colour, light and extra passes for a GeckoLib model by material
 * Mode, so one model can be drawn as reiatsu, lit, cel, solid, glass, metal or hot. A renderer
 * calls renderType, color and light for its base layer, then submitExtras to queue any second
 * pass: a reiatsu shader node, an emissive glow copy or an additive hot copy. Base and extra
 * choices are paired: while ReiatsuShaderClient is active, REIATSU draws a cutout base plus a
 * shader node; otherwise it draws a translucent palette-tinted base and no extra pass. scale and
 * mix are the shared per-channel colour helpers.
 */
package net.mcreator.bleachcraft.client.vfx;

import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuLightAnchor;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuLightSource;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuMaterialState;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuProfileSnapshot;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderContext;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderPhases;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuShaderClient;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuShaderDescriptor;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuSparkleEmitter;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuSubmitNode;
import net.mcreator.bleachcraft.data.reiatsu.ReiatsuColor;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

public final class GeckoMaterialLayers {
    /**
     * Packed light value given to model renders that must ignore world light; light() and the
     * posed glow and hot passes use it.
     */
    public static final int FULL_BRIGHT = 15728880;

    /**
     * Share of white blended into the palette for hot colours; for a black palette each channel
     * becomes round(255 * 0.35) = 89, so mix(0x000000, 0xFFFFFF, 0.35) is 0x595959.
     */
    public static final float HOT_WHITE = 0.35F;
    /**
     * Upper brightness factor for the additive hot pass queued by submitExtras.
     */
    public static final float HOT_CORE = 0.55F;

    private GeckoMaterialLayers() {}

    public enum Mode { REIATSU, LIT, CEL, SOLID, GLASS, METAL, HOT }

    /**
     * REIATSU uses cutout when the shader will add its own node and translucent when it won't; HOT
     * goes to the additive glow material.
     */
    public static RenderType renderType(Mode mode, Identifier texture) {
        return switch (mode) {
            case REIATSU -> ReiatsuShaderClient.isActive()
                    ? RenderTypes.entityCutout(texture)
                    : RenderTypes.entityTranslucent(texture);
            case LIT, CEL, SOLID -> RenderTypes.entityCutout(texture);
            case GLASS -> RenderTypes.entityTranslucentEmissive(texture);
            case METAL -> RenderTypes.entityTranslucent(texture);
            case HOT -> hot(texture);
        };
    }

    /**
     * Packs the clamped alpha into the top byte (0.5 gives round(127.5) = 128, so 0x80000000) and
     * chooses RGB by mode. HOT is always opaque and uses alpha to dim the white-mixed palette
     * instead, because an additive pass shows brightness rather than alpha.
     */
    public static int color(Mode mode, Look look, float alpha) {
        int a = Math.round(Math.clamp(alpha, 0.0F, 1.0F) * 255.0F) << 24;
        return switch (mode) {
            // The & binds tighter than |, so only the RGB of the chosen colour sits under the
            // computed alpha.
            case REIATSU -> a | (ReiatsuShaderClient.isActive() ? 0xFF4A90D9 : look.palette()) & 0xFFFFFF;
            case LIT -> a | look.litTint() & 0xFFFFFF;
            case CEL, SOLID, METAL -> a | 0xFFFFFF;
            case GLASS -> a | look.palette() & 0xFFFFFF;
            case HOT -> 0xFF000000 | scale(mix(look.palette() & 0xFFFFFF, 0xFFFFFF, HOT_WHITE),
                    Math.clamp(alpha, 0.0F, 1.0F));
        };
    }

    /**
     * SOLID and METAL keep the world light passed in; every other mode renders full bright.
     */
    public static int light(Mode mode, int world) {
        return mode == Mode.SOLID || mode == Mode.METAL ? world : FULL_BRIGHT;
    }

    public static void submitExtras(Mode mode, RenderPassInfo<GeoRenderState> renderPass,
            OrderedSubmitNodeCollector nodes, Identifier texture, Identifier glowTexture,
            Look look, double cameraDistanceSq, String profilerLabel) {
        submitExtras(mode, renderPass, nodes, texture, glowTexture, look, cameraDistanceSq,
                profilerLabel, ReiatsuShaderDescriptor.defaultSpiritBow());
    }

    /**
     * Queues the mode's extra pass after the base layer. Only the alpha byte of the pass's render
     * colour is carried over, so fades still apply while RGB comes from the look. CEL, SOLID and
     * METAL add nothing.
     */
    public static void submitExtras(Mode mode, RenderPassInfo<GeoRenderState> renderPass,
            OrderedSubmitNodeCollector nodes, Identifier texture, Identifier glowTexture,
            Look look, double cameraDistanceSq, String profilerLabel,
            ReiatsuShaderDescriptor reiatsuShader) {
        int tint = renderPass.renderColor() & 0xFF000000;
        switch (mode) {
            case REIATSU -> {
                // Without the shader, the base layer already draws the translucent palette colour,
                // so no node is queued.
                if (!ReiatsuShaderClient.isActive()) return;
                ReiatsuMaterialState state = ReiatsuMaterialState.resolve(
                        reiatsuShader,
                        look.profile(),
                        look.palette());
                nodes.submitSpecial(ReiatsuRenderPhases.DEPTH_TESTED_GEOMETRY, reiatsuNode(
                        renderPass,
                        texture,
                        state,
                        tint | 0xFFFFFF,
                        cameraDistanceSq,
                        profilerLabel));
            }
            // A glow strength of zero or less skips the pass; the glow texture falls back to the
            // base texture when none is given.
            case LIT -> { if (look.litGlow() > 0.0F) glow(renderPass, nodes,
                    glowTexture == null ? texture : glowTexture,
                    tint | scale(ReiatsuColor.glowRgb(look.litTint()), look.litGlow())); }
            case GLASS -> { if (look.glassGlow() > 0.0F) glow(renderPass, nodes, texture,
                    tint | scale(ReiatsuColor.glowRgb(look.palette()), look.glassGlow())); }
            // Brightness is HOT_CORE times hotAlpha, which measures the render colour against the
            // hot colour's peak channel, so a dimmed base dims the core. With a white palette the
            // peak is 255, and a render colour of 0xFF808080 gives 128/255, about 0.5, so the
            // factor is about 0.28.
            case HOT -> posed(renderPass, nodes,
                    hot(glowTexture == null ? texture : glowTexture),
                    0xFF000000 | scale(0xFFFFFF, HOT_CORE * (hotAlpha(renderPass.renderColor()
                            & 0xFFFFFF, look) == 0.0F ? 0.0F
                            : hotAlpha(renderPass.renderColor(), look))));
            case CEL, SOLID, METAL -> {}
        }
    }

    static RenderType hot(Identifier texture) {
        return VfxGlowMaterials.additive(texture);
    }

    /**
     * Ratio of rgb's brightest channel to the brightest channel of the white-mixed palette,
     * clamped to 0..1; any bits above the low 24 are ignored.
     */
    static float hotAlpha(int rgb, Look look) {
        int full = mix(look.palette() & 0xFFFFFF, 0xFFFFFF, HOT_WHITE);
        int peak = Math.max((full >> 16) & 0xFF, Math.max((full >> 8) & 0xFF, full & 0xFF));
        int current = Math.max((rgb >> 16) & 0xFF, Math.max((rgb >> 8) & 0xFF, rgb & 0xFF));
        if (peak <= 0) return 0.0F;
        return Math.clamp((float) current / peak, 0.0F, 1.0F);
    }

    public static void glow(RenderPassInfo<GeoRenderState> renderPass,
            OrderedSubmitNodeCollector nodes, Identifier glow, int color) {
        posed(renderPass, nodes, VfxGlowMaterials.glow(glow), color);
    }

    /**
     * Queues a copy of the model in the given render type at full brightness. The collector calls
     * back later with its own pose, so the callback pushes the pass's pose stack, overwrites its
     * top with that pose, renders, and pops in finally so the stack is restored even if rendering
     * throws.
     */
    public static void posed(RenderPassInfo<GeoRenderState> renderPass,
            OrderedSubmitNodeCollector nodes, RenderType type, int color) {
        PoseStack poseStack = renderPass.poseStack();
        nodes.submitCustomGeometry(poseStack, type, (pose, buffer) -> {
            poseStack.pushPose();
            try {
                poseStack.last().set(pose);
                renderPass.renderPosed(() -> renderPass.model().render(renderPass, buffer,
                        FULL_BRIGHT, renderPass.packedOverlay(), color));
            } finally {
                poseStack.popPose();
            }
        });
    }

    /**
     * Builds the shader node with the same push, set and pop pattern as posed, but renders with
     * the pass's own packed light. The context is GUI when RenderSystem has an output colour
     * texture override set, and WORLD otherwise.
     */
    public static ReiatsuSubmitNode reiatsuNode(RenderPassInfo<GeoRenderState> renderPass,
            Identifier texture, ReiatsuMaterialState state, int tint,
            double cameraDistanceSq, String profilerLabel) {
        PoseStack poseStack = renderPass.poseStack();
        ReiatsuRenderContext context = RenderSystem.outputColorTextureOverride == null
                ? ReiatsuRenderContext.WORLD : ReiatsuRenderContext.GUI;
        return new ReiatsuSubmitNode(poseStack.last(), texture, state, context,
                (pose, buffer) -> {
            poseStack.pushPose();
            try {
                poseStack.last().set(pose);
                renderPass.renderPosed(() -> renderPass.model().render(renderPass, buffer,
                        renderPass.packedLight(), renderPass.packedOverlay(), tint));
            } finally {
                poseStack.popPose();
            }
        }, cameraDistanceSq, profilerLabel, ReiatsuSparkleEmitter.none(),
                ReiatsuLightSource.origin(), ReiatsuLightAnchor.none());
    }

    /**
     * Multiplies each channel by factor clamped to 0..1 and drops any alpha; scale(0x808080, 0.5)
     * gives 0x404040.
     */
    public static int scale(int rgb, float factor) {
        float f = Math.clamp(factor, 0.0F, 1.0F);
        return (Math.round(((rgb >> 16) & 0xFF) * f) << 16)
                | (Math.round(((rgb >> 8) & 0xFF) * f) << 8)
                | Math.round((rgb & 0xFF) * f);
    }

    /**
     * Linear blend per channel, where strength 0 gives source and 1 gives target; strength is not
     * clamped and alpha is dropped.
     */
    public static int mix(int source, int target, float strength) {
        return (Math.round(((source >> 16) & 0xFF) * (1.0F - strength) + ((target >> 16) & 0xFF) * strength) << 16)
                | (Math.round(((source >> 8) & 0xFF) * (1.0F - strength) + ((target >> 8) & 0xFF) * strength) << 8)
                | Math.round((source & 0xFF) * (1.0F - strength) + (target & 0xFF) * strength);
    }

    /**
     * True when the product of the three values is within 1e-9 of zero, so one zero axis is
     * enough, and so are several tiny ones (1e-4 each gives 1e-12).
     */
    public static boolean hidden(float x, float y, float z) {
        return Math.abs(x * y * z) < 1.0E-9F;
    }

    /**
     * palette feeds the REIATSU fallback, GLASS and HOT; litTint and litGlow feed LIT; glassGlow
     * feeds GLASS; profile feeds the reiatsu material state.
     */
    public record Look(int palette, int litTint, float litGlow, float glassGlow,
            ReiatsuProfileSnapshot profile) {}
}
