/*
 * Draws a player's stowed weapon as an extra layer on every humanoid player renderer. During
 * render-state extraction, a registered modifier captures a live snapshot from each client player
 * into the render state. A preview snapshot can be stored under a separate key, and it wins over
 * the live one. submit resolves the snapshot and skips invisible, Hollow-owned or suppressed
 * states. It then moves into authored model space, builds the player pose (adjusted by sheathe
 * control when present) and hands everything to the geometry renderer. register must be called
 * with the mod bus, or no layer, capture or cache clearing ever happens.
 */
package net.mcreator.bleachcraft.client.render.sheathe;

import com.mojang.blaze3d.vertex.PoseStack;

import net.mcreator.bleachcraft.client.hollowform.HollowFormPlayerRenderer;
import net.mcreator.bleachcraft.client.render.player.HumanoidPlayerPoseBridge;
import net.mcreator.bleachcraft.client.render.player.HumanoidPlayerRenderer;
import net.minecraft.client.entity.ClientAvatarEntity;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.player.PlayerModelType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientResourceLoadFinishedEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.renderstate.AvatarRenderStateModifier;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class SheathedWeaponRenderLayer extends RenderLayer<AvatarRenderState, PlayerModel> {
    /**
     * Holds the per-frame snapshot that the avatar render-state modifier writes for client
     * players.
     */
    private static final ContextKey<SheathedWeaponRenderSnapshot> LIVE_SNAPSHOT = new ContextKey<>(Identifier.fromNamespaceAndPath(
        "bleachcraft",
        "sheathed_weapon_snapshot"
    ));
    /**
     * Stores a PreviewValue wrapper rather than the snapshot itself. Clearing writes CLEARED,
     * whose null snapshot makes getSnapshot fall back to the live snapshot.
     */
    private static final ContextKey<PreviewValue> PREVIEW_OVERRIDE = new ContextKey<>(Identifier.fromNamespaceAndPath(
        "bleachcraft",
        "sheathed_weapon_preview_override"
    ));
    public SheathedWeaponRenderLayer(RenderLayerParent<AvatarRenderState, PlayerModel> renderer) {
        super(renderer);
    }

    /**
     * Layer and modifier listeners go on the mod bus, while the reload listener goes on the game
     * bus NeoForge.EVENT_BUS.
     */
    public static void register(IEventBus modBus) {
        modBus.addListener(SheathedWeaponRenderLayer::onAddLayers);
        modBus.addListener(SheathedWeaponRenderLayer::onRegisterRenderStateModifiers);
        NeoForge.EVENT_BUS.addListener(SheathedWeaponRenderLayer::onResourcesReloaded);
    }

    /**
     * A null state or snapshot is ignored, so passing null does not clear an existing preview;
     * clearPreviewSnapshot does that.
     */
    public static void setPreviewSnapshot(AvatarRenderState state, SheathedWeaponRenderSnapshot snapshot) {
        if (state != null && snapshot != null) state.setRenderData(PREVIEW_OVERRIDE, new PreviewValue(snapshot));
    }

    public static void clearPreviewSnapshot(AvatarRenderState state) {
        if (state != null) state.setRenderData(PREVIEW_OVERRIDE, PreviewValue.CLEARED);
    }

    /**
     * Resolution order is a non-cleared preview first, then the live capture. The result is null
     * when neither was set, for example for a non-player avatar with no preview.
     */
    public static SheathedWeaponRenderSnapshot getSnapshot(AvatarRenderState state) {
        if (state == null) return null;
        PreviewValue preview = state.getRenderData(PREVIEW_OVERRIDE);
        if (preview != null && preview.snapshot != null) return preview.snapshot;
        return state.getRenderData(LIVE_SNAPSHOT);
    }

    /**
     * Adds one layer per player skin model type, skipping any type for which the event has no
     * renderer.
     */
    private static void onAddLayers(EntityRenderersEvent.AddLayers event) {
        for (PlayerModelType skin : event.getSkins()) {
            AvatarRenderer<AbstractClientPlayer> renderer = event.getPlayerRenderer(skin);
            if (renderer != null) renderer.addLayer(new SheathedWeaponRenderLayer(renderer));
        }
    }

    private static void onRegisterRenderStateModifiers(RegisterRenderStateModifiersEvent event) {
        event.registerAvatarEntityModifier(new AvatarRenderStateModifier() {
            // Only AbstractClientPlayer avatars get a live snapshot. Other avatars draw nothing
            // unless a preview snapshot is set on their state.
            @Override public <T extends Avatar & ClientAvatarEntity> void accept(T avatar, AvatarRenderState state) {
                if (avatar instanceof AbstractClientPlayer player) {
                    state.setRenderData(LIVE_SNAPSHOT, SheathedWeaponSnapshotExtractor.capture(player));
                }
            }
        });
    }

    private static void onResourcesReloaded(ClientResourceLoadFinishedEvent event) {
        // Runs after resource reload so the part renderer's cache is cleared after a resource
        // reload.
        SheathedZanpakutoPartRenderer.clearCache();
    }

    @Override
    public void submit(PoseStack poseStack, SubmitNodeCollector renderTasks, int packedLight, AvatarRenderState state, float yRot, float xRot) {
        if (state.isInvisible) return;
        // The Hollow form renderer owns its whole visual representation, so the humanoid sheathe layer stays out.
        if (HollowFormPlayerRenderer.owns(state)) return;

        // Null here means neither a capture nor a preview exists, and nothing is drawn.
        SheathedWeaponRenderSnapshot snapshot = getSnapshot(state);
        if (snapshot == null || !snapshot.visible()) return;

        // The push is paired with the pop in finally, so the caller's pose stack stays balanced
        // even if capture or geometry submission throws.
        poseStack.pushPose();
        try {
            enterAuthoredModelSpace(poseStack);
            HumanoidPlayerPoseBridge.SheatheControl control = HumanoidPlayerPoseBridge.sheatheControl(state);
            // The pose is read from the parent model's current bone state, in katana item
            // coordinates when the bridge reports them for this state.
            SheathePoseSnapshot playerPose = SheathePoseSnapshot
                .capture(getParentModel(), HumanoidPlayerPoseBridge.usesKatanaItemCoordinates(state));
            // When a sheathe control exists, its bone pose, locomotion torso and rig replace the
            // captured values; without one the plain model pose is used.
            if (control != null) {
                playerPose = playerPose
                    .withControl(control.boneName(), control.pose(), control.locomotionTorso())
                    .withRig(control);
            }
            PreviewValue preview = state.getRenderData(PREVIEW_OVERRIDE);
            // Only regular third-person world rendering counts as normal world. A preview
            // renderer, first person or an active preview snapshot all turn it off, while a
            // CLEARED preview does not.
            boolean normalWorld = !HumanoidPlayerRenderer.isPreview(state)
                && !HumanoidPlayerRenderer.isFirstPerson(state)
                && (preview == null || preview.snapshot == null);
            // Weapon rendering is requested only when a control exists and asks for it, so states
            // without control pass false.
            SheathedWeaponGeometryRenderer.submit(
                snapshot,
                playerPose,
                poseStack,
                renderTasks,
                packedLight,
                control != null && control.renderWeapon(),
                normalWorld
            );
        } finally {
            poseStack.popPose();
        }
    }

    /**
     * Moves from the entity model coordinate system into the player space the sheathe geometry is authored in:
     * the origin is raised about 24/16 blocks, then X and Y are negated.
     */
    static void enterAuthoredModelSpace(PoseStack poseStack) {
        poseStack.translate(0.0D, 1.501D, 0.0D);
        poseStack.scale(-1.0F, -1.0F, 1.0F);
    }

    /**
     * Immutable holder for the preview key; the shared CLEARED instance carries a null snapshot.
     */
    private static final class PreviewValue {
        private static final PreviewValue CLEARED = new PreviewValue(null);
        private final SheathedWeaponRenderSnapshot snapshot;
        private PreviewValue(SheathedWeaponRenderSnapshot snapshot) { this.snapshot = snapshot; }
    }
}
