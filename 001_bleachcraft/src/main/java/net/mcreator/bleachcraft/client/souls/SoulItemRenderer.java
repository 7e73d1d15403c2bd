package net.mcreator.bleachcraft.client.souls;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.mcreator.bleachcraft.souls.SoulItemTier;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.util.Util;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

/**
 * Special model renderer for a souls item: draws the animated {@link SoulItemLook} for its
 * {@link SoulItemTier}, driven only by the wall clock.
 */
public final class SoulItemRenderer implements SpecialModelRenderer<Integer> {

    /** Scale of the look inside the unit item cube. */
    static final float ITEM_SCALE = 1.9f;

    /** Emissive translucent render type on the motes' white texture, used for cores and shells alike. */
    private static final RenderType CORE = RenderTypes.entityTranslucentEmissive(SoulsMotesRenderer.WHITE);

    /**
     * The tier is fixed at bake time; only the clock argument changes per frame.
     */
    private final SoulItemTier tier;

    SoulItemRenderer(SoulItemTier tier) {
        this.tier = tier;
    }

    /**
     * The argument depends only on the clock, never on the stack, so every stack of a tier
     * animates in step.
     */
    @Override
    public @Nullable Integer extractArgument(ItemStack stack) {
        // Wall-clock ticks (50 ms each), wrapped to stay within an int.
        return (int) ((Util.getMillis() / 50L) % 1_000_000L);
    }

    @Override
    public void submit(
            @Nullable Integer argument, PoseStack poseStack, SubmitNodeCollector collector, int lightCoords,
            int overlayCoords, boolean hasFoil, int outlineColor) {
        // Twenty ticks per second turns the argument back into seconds. The wrap at one million
        // ticks is about 13.9 hours, where the animation jumps once.
        double t = (argument == null ? 0 : argument) / 20.0;
        List<SoulsCubes.Cube> cores = new ArrayList<>();
        List<SoulsCubes.Cube> glows = new ArrayList<>();
        // The centre of the unit item cube; squeeze is always 0 for items.
        SoulItemLook.build(tier, new Vector3f(0.5f, 0.5f, 0.5f), ITEM_SCALE, t, 0f, cores, glows);
        // The glow shells are drawn translucent: each colour is normalised to full brightness and
        // its former brightness moved into the alpha (see translucent()).
        List<SoulsCubes.Cube> shells = new ArrayList<>(glows.size());
        for (SoulsCubes.Cube glow : glows) {
            shells.add(new SoulsCubes.Cube(glow.centre(), glow.half(), glow.rotation(),
                    translucent(glow.bottomArgb()), translucent(glow.topArgb()), glow.shaded()));
        }
        // Cores go in before shells and share the render type, so the translucent shells layer
        // over the solid cores.
        collector.submitCustomGeometry(poseStack, CORE,
                (pose, buffer) -> SoulsCubes.write(buffer, pose, cores));
        collector.submitCustomGeometry(poseStack, CORE,
                (pose, buffer) -> SoulsCubes.write(buffer, pose, shells));
    }

    /**
     * Normalise a colour to full brightness (hue kept) and set its alpha to half of its
     * brightest channel.
     */
    static int translucent(int argb) {
        // Worked example: 0xFF4A1F0C has m = 74, so k ≈ 3.45 and the colour becomes (255, 107,
        // 41), with alpha 37.
        int r = (argb >> 16) & 0xFF;
        int g = (argb >> 8) & 0xFF;
        int b = argb & 0xFF;
        // The floor of 1 avoids dividing by zero for a black colour, which stays black with alpha
        // 0.
        int m = Math.max(1, Math.max(r, Math.max(g, b)));
        float k = 255f / m;
        // Half the brightest channel never passes 128, so the cap never binds.
        int alpha = Math.min(0xFF, Math.round(m * 0.5f));
        return (alpha << 24) | (Math.min(0xFF, Math.round(r * k)) << 16)
                | (Math.min(0xFF, Math.round(g * k)) << 8) | Math.min(0xFF, Math.round(b * k));
    }

    public void getExtents(Consumer<Vector3fc> output) {
        // The corners of the unit cube.
        for (int i = 0; i < 8; i++) {
            // Bits 0 to 2 of i pick the x, y and z corners.
            output.accept(new Vector3f((i & 1) == 0 ? 0 : 1, (i & 2) == 0 ? 0 : 1, (i & 4) == 0 ? 0 : 1));
        }
    }

    public record Unbaked(String tier) implements SpecialModelRenderer.Unbaked<Integer> {

        public static final MapCodec<Unbaked> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i
                .group(Codec.STRING
                        .fieldOf("tier")
                        .forGetter(Unbaked::tier))
                .apply(i, Unbaked::new));

        public @Nullable SpecialModelRenderer<Integer> bake(SpecialModelRenderer.BakingContext context) {
            // byId's null is handled right below, so a bad model file still bakes.
            SoulItemTier soul = SoulItemTier.byId(tier);
            // An unknown tier string falls back to the plus soul look.
            return new SoulItemRenderer(soul == null ? SoulItemTier.PLUS_SOUL : soul);
        }

        public MapCodec<Unbaked> type() {
            return MAP_CODEC;
        }
    }
}
