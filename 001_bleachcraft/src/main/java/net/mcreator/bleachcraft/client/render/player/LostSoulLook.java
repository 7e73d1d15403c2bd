package net.mcreator.bleachcraft.client.render.player;

import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.base.GeoRenderState;
import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Optional;
import java.util.function.Function;

import net.mcreator.bleachcraft.client.npc.HumanNpcClient;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Util;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;

/**
 * The Lost Soul look: a player in the tutorial island dimension (or a lost-soul
 * puppet) is drawn translucent.
 *
 * Each piece of geometry is submitted twice: first a depth-only pre-pass
 * ({@link #DEPTH_PIPELINE}, colour writes masked off) at {@link #DEPTH_ORDER},
 * then the alpha-scaled translucent colour pass at the caller's order.
 */
public final class LostSoulLook {

    /** Alpha applied to the Lost Soul's figure. */
    public static final float ALPHA = 0.6F;

    /**
     * Negative order so the depth pre-pass is queued ahead of the colour pass at the caller's
     * order, which is what lets nearer faces hide the figure's own back faces.
     */
    static final int DEPTH_ORDER = -16;

    /** Render-state key carrying the figure's alpha. */
    static final DataTicket<Float> FIGURE_ALPHA = DataTicket.create("bleachcraft_lost_soul_alpha", Float.class);

    /** Entity-translucent pipeline with colour writes masked off. */
    static final RenderPipeline DEPTH_PIPELINE = RenderPipelines.ENTITY_TRANSLUCENT.toBuilder()
            .withLocation(Identifier.fromNamespaceAndPath("bleachcraft", "pipeline/lost_soul_depth"))
            .withColorTargetState(new ColorTargetState(Optional.of(BlendFunction.TRANSLUCENT), GpuFormat.RGBA8_UNORM, 0))
            .build();

    /**
     * Memoized per texture so repeated submissions reuse one depth render type instead of creating
     * a new one every frame.
     */
    private static final Function<Identifier, RenderType> DEPTH = Util.memoize(texture -> RenderType.create("bleachcraft_lost_soul_depth", RenderSetup.builder(DEPTH_PIPELINE).withTexture("Sampler0", texture).useLightmap().useOverlay().createRenderSetup()));

    private LostSoulLook() {
    }

    public static boolean isLostSoul(AbstractClientPlayer player) {
        if (HumanNpcClient.isLostSoulPuppet(player))
            return true;
        // Puppets are checked first and excluded here, so a puppet counts as a Lost Soul only
        // through the puppet check above, never through its dimension.
        return player != null && !HumanoidNpcPuppets.isPuppet(player) && isLostSoul(player.level().dimension(), player.isSpectator());
    }

    /** Only non-spectators in the tutorial island dimension are Lost Souls. */
    static boolean isLostSoul(ResourceKey<Level> dimension, boolean spectator) {
        // Spectators are never faded, even on the tutorial island.
        return !spectator && BleachDimensions.TUTORIAL_ISLAND.equals(dimension);
    }

    /**
     * The depth pipeline has to be registered here before the depth render type can be used.
     */
    public static void registerPipelines(RegisterRenderPipelinesEvent event) {
        event.registerPipeline(DEPTH_PIPELINE);
    }

    /** The figure alpha stored on the state, or 1 when the state carries none. */
    static float alpha(GeoRenderState state) {
        Float alpha = state == null ? null : state.getGeckolibData(FIGURE_ALPHA);
        return alpha == null ? 1F : alpha;
    }

    static boolean faded(float alpha) {
        return alpha < 1F;
    }

    /** Scales the alpha byte of an ARGB colour. */
    static int fade(int argb, float alpha) {
        if (!faded(alpha))
            return argb;
        // The existing alpha byte is scaled, not replaced: a colour of alpha 0xFF at ALPHA 0.6
        // becomes round(255 * 0.6) = 153. Negative alpha clamps to 0.
        int a = Math.round((argb >>> 24) * Math.max(0F, alpha));
        return (a << 24) | (argb & 0x00FFFFFF);
    }

    /** Wraps the consumer so every vertex colour gets the alpha applied. */
    static VertexConsumer fade(VertexConsumer target, float alpha) {
        // Alpha at or above 1 returns the original consumer unwrapped, so opaque figures pay no
        // per-vertex cost.
        return faded(alpha) ? new Faded(target, alpha) : target;
    }

    /** Depth-only pre-pass render type for the texture. */
    static RenderType depth(Identifier texture) {
        return DEPTH.apply(texture);
    }

    /** The colour pass: the shared entity-translucent render type. */
    static RenderType colour(Identifier texture) {
        return RenderTypes.entityTranslucent(texture);
    }

    /** Queue the depth pre-pass for one geometry submission. */
    static void submitDepth(SubmitNodeCollector tasks, PoseStack stack, Identifier texture, SubmitNodeCollector.CustomGeometryRenderer geometry) {
        tasks.order(DEPTH_ORDER).submitCustomGeometry(stack, depth(texture), geometry);
    }

    /**
     * Queue one complete submission: the depth pre-pass, then the alpha-scaled
     * translucent pass at {@code order}.
     */
    static void submit(SubmitNodeCollector tasks, int order, PoseStack stack, Identifier texture, float alpha,
            SubmitNodeCollector.CustomGeometryRenderer geometry) {
        submit(tasks, order, stack, texture, colour(texture), alpha, geometry);
    }

    /** Same, with an explicit render type for the colour pass. */
    static void submit(SubmitNodeCollector tasks, int order, PoseStack stack, Identifier texture, RenderType colour,
            float alpha, SubmitNodeCollector.CustomGeometryRenderer geometry) {
        // The same faded geometry feeds both passes, so the depth pass writes exactly the vertices
        // the colour pass draws.
        var faded = (SubmitNodeCollector.CustomGeometryRenderer) (pose, consumer) -> geometry.render(pose, fade(consumer, alpha));
        // Depth has to be queued first; without it overlapping translucent parts of one figure
        // blend through each other.
        submitDepth(tasks, stack, texture, faded);
        tasks.order(order).submitCustomGeometry(stack, colour, faded);
    }

    /** Scales vertex alpha; passes everything else through unchanged. */
    private static final class Faded implements VertexConsumer {
        private final VertexConsumer target;
        private final float alpha;

        private Faded(VertexConsumer target, float alpha) {
            this.target = target;
            this.alpha = alpha;
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            target.addVertex(x, y, z);
            return this;
        }

        @Override
        public VertexConsumer setColor(int r, int g, int b, int a) {
            // Here the incoming alpha is scaled with no clamp on alpha, unlike the packed-colour
            // path.
            target.setColor(r, g, b, Math.round(a * alpha));
            return this;
        }

        @Override
        public VertexConsumer setColor(int color) {
            target.setColor(fade(color, alpha));
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            target.setUv(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            target.setUv1(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            target.setUv2(u, v);
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            target.setNormal(x, y, z);
            return this;
        }

        @Override
        public VertexConsumer setLineWidth(float width) {
            target.setLineWidth(width);
            return this;
        }

        @Override
        public void addVertex(float x, float y, float z, int color, float u, float v, int overlayCoords, int lightCoords, float nx, float ny, float nz) {
            // The bulk vertex path has to fade too, or geometry written this way would stay
            // opaque.
            target.addVertex(x, y, z, fade(color, alpha), u, v, overlayCoords, lightCoords, nx, ny, nz);
        }
    }
}
