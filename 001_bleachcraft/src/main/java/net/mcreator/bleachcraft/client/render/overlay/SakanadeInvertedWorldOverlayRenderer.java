/*
 * Draws a camera-facing icon above any living entity, other than the local player, that has a
 * visible Sakanade inverted-world status in the client status cache. A render-state modifier on
 * the mod bus copies each entity's id into its LivingEntityRenderState. A listener on the game
 * event bus reads that id back after the entity renders, finds the status, fades it by camera
 * distance and submits a textured quad seen from both sides. register must run at setup for either
 * half to work; without the modifier no id is stored and the post-render handler returns early.
 */
package net.mcreator.bleachcraft.client.render.overlay;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.function.BiConsumer;

import net.mcreator.bleachcraft.client.BleachStatusClientCache;
import net.mcreator.bleachcraft.combat.status.BleachStatusType;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class SakanadeInvertedWorldOverlayRenderer {
    /**
     * Carries the entity id from render-state extraction to the post-render handler, which needs
     * it to look up statuses in BleachStatusClientCache.
     */
    private static final ContextKey<Integer> ENTITY_ID_KEY =
        new ContextKey<>(Identifier.fromNamespaceAndPath("bleachcraft", "sakanade_inverted_world_entity_id"));
    private static final Identifier ICON =
        Identifier.fromNamespaceAndPath("bleachcraft", "textures/mob_effect/inverted_world_icon.png");
    private static final int RENDER_ORDER = 26;
    /**
     * Blocks per icon pixel, so the 18-pixel icon is 18 × 0.025 = 0.45 blocks wide.
     */
    private static final float SCALE = 0.025F;
    private static final float ICON_SIZE_PIXELS = 18.0F;
    private static final float HEIGHT_ABOVE_HEAD = 0.42F;
    /**
     * Icons are fully opaque up to FADE_START blocks, fade linearly to zero at FADE_END, and are
     * skipped beyond it.
     */
    private static final double FADE_START = 10.0D;
    private static final double FADE_END = 20.0D;

    private SakanadeInvertedWorldOverlayRenderer() {
    }

    /**
     * Both listeners are needed: the mod-bus one stores the id and the NeoForge-bus one draws the
     * icon.
     */
    public static void register(IEventBus modBus) {
        modBus.addListener(SakanadeInvertedWorldOverlayRenderer::onRegisterRenderStateModifiers);
        NeoForge.EVENT_BUS.addListener(SakanadeInvertedWorldOverlayRenderer::onRenderLivingPost);
    }

    private static void onRegisterRenderStateModifiers(RegisterRenderStateModifiersEvent event) {
        // The raw cast is required because registerEntityModifier is typed on the renderer class's
        // generics; registering against LivingEntityRenderer attaches the id to living-entity
        // render states.
        @SuppressWarnings({ "unchecked", "rawtypes" })
        Class<LivingEntityRenderer<?, ?, ?>> rendererClass = (Class) LivingEntityRenderer.class;
        BiConsumer<LivingEntity, LivingEntityRenderState> modifier =
                (entity, state) -> state.setRenderData(ENTITY_ID_KEY, entity.getId());
        event.registerEntityModifier(rendererClass, modifier);
    }

    private static void onRenderLivingPost(RenderLivingEvent.Post<?, ?, ?> event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.level == null || minecraft.player == null
                || minecraft.gameRenderer == null) {
            return;
        }

        LivingEntityRenderState state = event.getRenderState();
        Integer entityId = state.getRenderData(ENTITY_ID_KEY);
        // Skips states with no stored id, the local player's own entity, dying entities and
        // invisible ones; the id comparison unboxes the Integer after the null check.
        if (entityId == null || entityId == minecraft.player.getId()
                || state.deathTime > 0.0F || state.isInvisible) {
            return;
        }

        BleachStatusClientCache.Entry status = getInvertedWorldStatus(entityId);
        if (status == null) {
            return;
        }

        // Clamping at zero keeps sqrt from returning NaN on a negative squared distance.
        double distance = Math.sqrt(Math.max(0.0D, state.distanceToCameraSq));
        if (distance > FADE_END) {
            return;
        }

        float alpha = 1.0F;
        // At 15 blocks alpha is 1 − 5/10 = 0.5; at 19.95 it is 0.005, which the 0.01 cutoff below
        // then skips.
        if (distance > FADE_START) {
            alpha = 1.0F - (float) ((distance - FADE_START) / (FADE_END - FADE_START));
        }
        alpha = Mth.clamp(alpha, 0.0F, 1.0F);
        if (alpha <= 0.01F) {
            return;
        }

        Camera camera = minecraft.gameRenderer.mainCamera();
        if (camera == null) {
            return;
        }

        // The camera state is extracted with this frame's partial tick, so the billboard uses the
        // same interpolated orientation as the view.
        CameraRenderState cameraState = new CameraRenderState();
        camera.extractRenderState(cameraState, event.getPartialTick());
        renderIcon(event.getPoseStack(), event.getSubmitNodeCollector(), cameraState, state, status, alpha);
    }

    /**
     * Returns the first non-null visible entry whose type id is SAKANADE_INVERTED_WORLD, or null
     * when there is none.
     */
    private static BleachStatusClientCache.Entry getInvertedWorldStatus(int entityId) {
        for (BleachStatusClientCache.Entry status : BleachStatusClientCache.getVisibleStatuses(entityId)) {
            if (status != null
                    && status.isVisible()
                    && BleachStatusType.SAKANADE_INVERTED_WORLD.getId().equals(status.getTypeId())) {
                return status;
            }
        }
        return null;
    }

    private static void renderIcon(
            PoseStack poseStack,
            SubmitNodeCollector collector,
            CameraRenderState camera,
            LivingEntityRenderState state,
            BleachStatusClientCache.Entry status,
            float alpha
    ) {
        int color = withAlpha(status.getColor(), alpha);
        // Mixes an emission level of 4 into the entity's own light coordinates for the icon's
        // vertices.
        int light = LightCoordsUtil.lightCoordsWithEmission(state.lightCoords, 4);
        float half = ICON_SIZE_PIXELS * 0.5F;

        poseStack.pushPose();
        // The pose origin sits at the entity's feet, so this lifts the icon HEIGHT_ABOVE_HEAD
        // blocks above the top of its bounding box.
        poseStack.translate(0.0F, state.boundingBoxHeight + HEIGHT_ABOVE_HEAD, 0.0F);
        // Rotating by the camera orientation makes the quad face the viewer.
        poseStack.mulPose(camera.orientation);
        // The negative Y scale flips the quad so texture row v = 0 ends up at the top of the icon.
        poseStack.scale(SCALE, -SCALE, SCALE);

        collector.order(RENDER_ORDER).submitCustomGeometry(poseStack, RenderTypes.entityTranslucent(ICON),
                (pose, buffer) -> renderIconQuad(buffer, pose, -half, -half, half, color, light));
        poseStack.popPose();
    }

    /**
     * Emits the same square twice, with opposite winding and opposite normals, so it renders from
     * either side. right and bottom both equal half, because the square is centred on the origin.
     */
    private static void renderIconQuad(
            VertexConsumer buffer,
            PoseStack.Pose pose,
            float left,
            float top,
            float half,
            int color,
            int light
    ) {
        float right = half;
        float bottom = half;

        vertex(buffer, pose, left, bottom, 0.0F, 0.0F, 1.0F, color, light, 0.0F, 0.0F, -1.0F);
        vertex(buffer, pose, right, bottom, 0.0F, 1.0F, 1.0F, color, light, 0.0F, 0.0F, -1.0F);
        vertex(buffer, pose, right, top, 0.0F, 1.0F, 0.0F, color, light, 0.0F, 0.0F, -1.0F);
        vertex(buffer, pose, left, top, 0.0F, 0.0F, 0.0F, color, light, 0.0F, 0.0F, -1.0F);

        vertex(buffer, pose, left, top, 0.0F, 0.0F, 0.0F, color, light, 0.0F, 0.0F, 1.0F);
        vertex(buffer, pose, right, top, 0.0F, 1.0F, 0.0F, color, light, 0.0F, 0.0F, 1.0F);
        vertex(buffer, pose, right, bottom, 0.0F, 1.0F, 1.0F, color, light, 0.0F, 0.0F, 1.0F);
        vertex(buffer, pose, left, bottom, 0.0F, 0.0F, 1.0F, color, light, 0.0F, 0.0F, 1.0F);
    }

    private static void vertex(
            VertexConsumer buffer,
            PoseStack.Pose pose,
            float x,
            float y,
            float z,
            float u,
            float v,
            int color,
            int light,
            float normalX,
            float normalY,
            float normalZ
    ) {
        buffer.addVertex(pose, x, y, z)
                .setColor(color)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(pose, normalX, normalY, normalZ);
    }

    /**
     * Scales the color's own alpha by the fade, treating alpha 0 as opaque 255. For example,
     * 0x00FF0000 at 0.5 gives round(127.5) = 128, so the result is 0x80FF0000; the RGB bits are
     * kept unchanged.
     */
    private static int withAlpha(int color, float alpha) {
        int existingAlpha = color >>> 24;
        if (existingAlpha == 0) {
            existingAlpha = 255;
        }
        int resolvedAlpha = Mth.clamp(Math.round(existingAlpha * alpha), 0, 255);
        return (resolvedAlpha << 24) | (color & 0x00FFFFFF);
    }
}
