/*
 * Draws the held staff through GeckoLib in two phases that share data through the render state.
 * captureDefaultRenderState runs first and stores a snapshot of the holder under the OWNER ticket:
 * entity id, reiatsu, appearance profile, render context, camera distance, partial tick and light
 * anchor. submitRenderTasks later reads that snapshot back. When the snapshot, a render type and
 * the reiatsu shader are all present, it hands the staff to Lethal Overdrive for a player holder,
 * or submits the model followed by a galaxy pass over the same geometry. In every other case the
 * default GeckoLib submission runs.
 */
package net.mcreator.bleachcraft.client.render.item;

import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.GeoItemRenderer;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import net.mcreator.bleachcraft.client.deathdealing.DeathdealingStaffGalaxy;
import net.mcreator.bleachcraft.client.deathdealing.LethalOverdriveStaff;
import net.mcreator.bleachcraft.client.render.player.HumanoidNpcPuppets;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuLightAnchor;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuProfileSnapshot;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderContext;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuShaderClient;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.item.DeathdealingStaffItem;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jspecify.annotations.Nullable;

/**
 * GeckoLib held render for the deathdealing staff. While the reiatsu shader is active the model is
 * drawn together with the {@link DeathdealingStaffGalaxy} pass, or replaced by the Lethal Overdrive
 * staff when that is active for the holder.
 */
public final class DeathdealingStaffRenderer extends SpiritWeaponReiatsuRenderer<DeathdealingStaffItem> {
    /**
     * Carries the owner snapshot from the capture phase to the submit phase, which only sees the
     * render state.
     */
    private static final DataTicket<DeathdealingStaffGalaxy.Owner> OWNER =
            DataTicket.create("bleachcraft_deathdealing_staff_owner", DeathdealingStaffGalaxy.Owner.class);

    public DeathdealingStaffRenderer() {
        super(new DeathdealingStaffModel());
    }

    @Override
    public void captureDefaultRenderState(DeathdealingStaffItem animatable, GeoItemRenderer.RenderData renderData,
            GeoRenderState renderState, float partialTick) {
        super.captureDefaultRenderState(animatable, renderData, renderState, partialTick);
        var itemOwner = renderData.itemOwner();
        // An owner that is not a living entity becomes null here, so the snapshot gets id -1 and
        // null is passed to the reiatsu and profile lookups.
        LivingEntity owner = itemOwner == null ? null : itemOwner.asLivingEntity();
        ReiatsuRenderContext context = ReiatsuRenderContext.forItemPass(
                renderData.renderPerspective(), RenderSystem.outputColorTextureOverride != null);
        // Squared distance from the camera to the holder; zero when either is unavailable.
        double distanceSq = 0.0;
        Minecraft minecraft = Minecraft.getInstance();
        if (itemOwner != null && minecraft.gameRenderer != null) {
            var camera = minecraft.gameRenderer.mainCamera();
            if (camera != null && camera.isInitialized()) {
                // The item owner's position is used rather than the living entity's, so holders
                // that are not living still get a distance.
                distanceSq = itemOwner.position().distanceToSqr(camera.position());
            }
        }
        renderState.addGeckolibData(OWNER, new DeathdealingStaffGalaxy.Owner(
                owner == null ? -1 : owner.getId(),
                DeathdealingStaffGalaxy.reiatsu(owner),
                ReiatsuProfileSnapshot.capture(owner == null ? null : AppearanceVariables.get(owner)),
                context, distanceSq, partialTick,
                itemOwner == null ? ReiatsuLightAnchor.none() : ReiatsuLightAnchor.world(itemOwner.position())));
    }

    @Override
    public void submitRenderTasks(RenderPassInfo<GeoRenderState> renderPassInfo,
            OrderedSubmitNodeCollector renderTasks, @Nullable RenderType renderType) {
        DeathdealingStaffGalaxy.Owner owner = renderPassInfo.getGeckolibData(OWNER);
        // Falls back to plain GeckoLib rendering when there is no render type, when the capture
        // phase stored no snapshot, or when the reiatsu shader is off.
        if (renderType == null || owner == null || !ReiatsuShaderClient.isActive()) {
            super.submitRenderTasks(renderPassInfo, renderTasks, renderType);
            return;
        }
        // Combines the captured context with whether an output colour texture override is set at
        // submit time.
        ReiatsuRenderContext context = ReiatsuRenderContext.forItemPass(
                owner.context(), RenderSystem.outputColorTextureOverride != null);
        BakedGeoModel model = renderPassInfo.model();
        // Leave the missing-model fallback to the default renderer.
        if (model.isMissingno()) {
            super.submitRenderTasks(renderPassInfo, renderTasks, renderType);
            return;
        }
        ClientLevel level = Minecraft.getInstance().level;
        // Outside the GUI, an active Lethal Overdrive draws the staff itself; once it has submitted,
        // nothing else is drawn here.
        if (context != ReiatsuRenderContext.GUI && level != null) {
            Entity resolved = level.getEntity(owner.ownerId());
            // Only a Player returned by resolve counts as the holder; any other result, including
            // null, skips Lethal Overdrive.
            Player holder = HumanoidNpcPuppets.resolve(resolved, owner.ownerId()) instanceof Player p ? p : null;
            if (holder != null && LethalOverdriveStaff.active(holder, owner.partial())) {
                // When submit returns false, control falls through to the normal model and galaxy
                // passes below.
                if (LethalOverdriveStaff.submit(renderTasks, renderPassInfo.poseStack(), holder, owner, context)) {
                    return;
                }
            }
        }
        // Texture, light, overlay and colour are read once here and shared by both submissions.
        Identifier texture = getTextureLocation(renderPassInfo.renderState());
        int packedLight = renderPassInfo.packedLight();
        int packedOverlay = renderPassInfo.packedOverlay();
        int renderColor = renderPassInfo.renderColor();
        PoseStack poseStack = renderPassInfo.poseStack();
        // The model first, then the galaxy pass over the same geometry.
        renderTasks.submitCustomGeometry(poseStack, renderType, (pose, buffer) -> {
            poseStack.pushPose();
            try {
                // The collector hands over the pose at draw time. It is copied into a pushed entry
                // so that model.render, which reads poseStack, sees it. popPose in finally
                // restores the stack even if rendering throws.
                poseStack.last().set(pose);
                renderPassInfo.renderPosed(() -> model.render(
                        renderPassInfo, buffer, packedLight, packedOverlay, renderColor));
            } finally {
                poseStack.popPose();
            }
        });
        DeathdealingStaffGalaxy.submit(renderTasks, poseStack, texture, owner, context,
                (pose, buffer) -> {
            poseStack.pushPose();
            try {
                poseStack.last().set(pose);
                // The galaxy pass renders with colour -1, all channels full, instead of
                // renderColor, so the pass tint is not applied to this geometry.
                renderPassInfo.renderPosed(() -> model.render(
                        renderPassInfo, buffer, packedLight, packedOverlay, -1));
            } finally {
                poseStack.popPose();
            }
        });
    }
}
