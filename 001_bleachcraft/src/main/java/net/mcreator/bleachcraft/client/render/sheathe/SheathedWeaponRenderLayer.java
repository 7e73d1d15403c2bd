/*
 * Adds a render layer to each player renderer to draw stowed weapons. A render-state modifier
 * captures a live snapshot from each client player into the avatar render state; a preview
 * snapshot stored under a separate key takes precedence when present. At submit time the layer
 * skips invisible and hollow-form states, enters the authored model space, captures the parent
 * model's pose (adjusted by the pose bridge's control if any), and hands off to
 * SheathedWeaponGeometryRenderer. Nothing is wired until register is called with the mod event
 * bus.
 */
package net.mcreator.bleachcraft.client.render.sheathe;

import com.mojang.blaze3d.vertex.PoseStack;

import net.mcreator.bleachcraft.client.hollowform.HollowFormPlayerRenderer;
import net.mcreator.bleachcraft.client.render.player.HumanoidPlayerPoseBridge;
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
	 * Filled on every render-state extraction by the modifier registered below.
	 */
	private static final ContextKey<SheathedWeaponRenderSnapshot> LIVE_SNAPSHOT = new ContextKey<>(
			Identifier.fromNamespaceAndPath("bleachcraft", "sheathed_weapon_snapshot"));
	/**
	 * Preview snapshot supplied by other callers; getSnapshot prefers it over the live one.
	 */
	private static final ContextKey<PreviewValue> PREVIEW_OVERRIDE = new ContextKey<>(
			Identifier.fromNamespaceAndPath("bleachcraft", "sheathed_weapon_preview_override"));

	public SheathedWeaponRenderLayer(RenderLayerParent<AvatarRenderState, PlayerModel> renderer) {
		super(renderer);
	}

	public static void register(IEventBus modBus) {
		modBus.addListener(SheathedWeaponRenderLayer::onAddLayers);
		modBus.addListener(SheathedWeaponRenderLayer::onRegisterRenderStateModifiers);
		NeoForge.EVENT_BUS.addListener(SheathedWeaponRenderLayer::onResourcesReloaded);
	}

	/**
	 * Null state or null snapshot is ignored, leaving any earlier preview in place.
	 */
	public static void setPreviewSnapshot(AvatarRenderState state, SheathedWeaponRenderSnapshot snapshot) {
		if (state != null && snapshot != null) {
			state.setRenderData(PREVIEW_OVERRIDE, new PreviewValue(snapshot));
		}
	}

	public static void clearPreviewSnapshot(AvatarRenderState state) {
		if (state != null) {
			// Stores the CLEARED marker, whose null snapshot makes getSnapshot fall back to the
			// live snapshot.
			state.setRenderData(PREVIEW_OVERRIDE, PreviewValue.CLEARED);
		}
	}

	/**
	 * Lookup order is a preview with a non-null snapshot first, then the live snapshot, which may
	 * itself be null.
	 */
	public static SheathedWeaponRenderSnapshot getSnapshot(AvatarRenderState state) {
		if (state == null) {
			return null;
		}
		PreviewValue preview = state.getRenderData(PREVIEW_OVERRIDE);
		if (preview != null && preview.snapshot != null) {
			return preview.snapshot;
		}
		return state.getRenderData(LIVE_SNAPSHOT);
	}

	private static void onAddLayers(EntityRenderersEvent.AddLayers event) {
		// One layer instance per player model type, skipping types without a renderer.
		for (PlayerModelType skin : event.getSkins()) {
			AvatarRenderer<AbstractClientPlayer> renderer = event.getPlayerRenderer(skin);
			if (renderer != null) {
				renderer.addLayer(new SheathedWeaponRenderLayer(renderer));
			}
		}
	}

	private static void onRegisterRenderStateModifiers(RegisterRenderStateModifiersEvent event) {
		event.registerAvatarEntityModifier(new AvatarRenderStateModifier() {
			@Override
			public <T extends Avatar & ClientAvatarEntity> void accept(T avatar,
					AvatarRenderState state) {
				// Only AbstractClientPlayer avatars get a live snapshot written; other avatars are
				// left untouched.
				if (avatar instanceof AbstractClientPlayer player) {
					state.setRenderData(LIVE_SNAPSHOT, SheathedWeaponSnapshotExtractor.capture(player));
				}
			}
		});
	}

	private static void onResourcesReloaded(ClientResourceLoadFinishedEvent event) {
		// Clears the zanpakuto part renderer's cache once client resources finish reloading.
		SheathedZanpakutoPartRenderer.clearCache();
	}

	@Override
	public void submit(PoseStack poseStack, SubmitNodeCollector renderTasks, int packedLight,
			AvatarRenderState state, float yRot, float xRot) {
		if (state.isInvisible) {
			return;
		}
		if (HollowFormPlayerRenderer.owns(state)) {
			return;
		}
		SheathedWeaponRenderSnapshot snapshot = getSnapshot(state);
		if (snapshot == null || !snapshot.visible()) {
			return;
		}

		poseStack.pushPose();
		try {
			enterAuthoredModelSpace(poseStack);
			HumanoidPlayerPoseBridge.SheatheControl control = HumanoidPlayerPoseBridge
					.sheatheControl(state);
			SheathePoseSnapshot playerPose = SheathePoseSnapshot.capture(getParentModel(),
					HumanoidPlayerPoseBridge.usesKatanaItemCoordinates(state));
			// With a control present, the captured pose is overridden for the controlled bone and
			// locomotion torso and given the control's rig.
			if (control != null) {
				playerPose = playerPose.withControl(control.boneName(), control.pose(),
						control.locomotionTorso()).withRig(control);
			}
			// movingWeapon is true only when a control exists and asks for the weapon to be
			// rendered.
			SheathedWeaponGeometryRenderer.submit(snapshot, playerPose, poseStack, renderTasks, packedLight,
					control != null && control.renderWeapon());
		} finally {
			poseStack.popPose();
		}
	}

	/**
	 * Moves up 1.501 units, then negates X and Y. Example: authored point (1, 0.5, 0) is scaled to
	 * (-1, -0.5, 0), then translated to (-1, 1.001, 0).
	 */
	static void enterAuthoredModelSpace(PoseStack poseStack) {
		poseStack.translate(0.0, 1.501, 0.0);
		poseStack.scale(-1.0F, -1.0F, 1.0F);
	}

	/**
	 * Wraps the preview snapshot so a cleared state can be stored as CLEARED with a null snapshot.
	 */
	private static final class PreviewValue {
		private static final PreviewValue CLEARED = new PreviewValue(null);
		private final SheathedWeaponRenderSnapshot snapshot;

		private PreviewValue(SheathedWeaponRenderSnapshot snapshot) {
			this.snapshot = snapshot;
		}
	}
}
