/*
 * Draws the local player's body in first person in place of vanilla hands, in two stages. On level
 * render-state extraction it builds an avatar render state, strips third-person extras, prepares a
 * body or falls back to a wardrobe, and stores the state with a body anchor under a context key.
 * On custom geometry submission it reads that frame back, rechecks the view, and submits the
 * avatar at the anchor. A shared submission gate records whether the current frame's submission
 * succeeded, and vanilla hands are suppressed only then; every failure clears the prepared state
 * instead.
 */
package net.mcreator.bleachcraft.client.render.player;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Objects;
import java.util.UUID;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.client.hollowform.HollowFormFirstPerson;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class FirstPersonHumanoidRenderer {
	/**
	 * Offsets from the player position in blocks: BODY_Y raises the body, and BODY_Z pushes it
	 * back against the flat look direction.
	 */
	static final double BODY_X = 0.0D;
	static final double BODY_Y = 0.028D;
	static final double BODY_Z = 0.194D;

	/**
	 * Carries the FrameState from extraction to submission inside the same LevelRenderState; no
	 * data means nothing is submitted that frame.
	 */
	private static final ContextKey<FrameState> FIRST_PERSON_FRAME = new ContextKey<>(
			Identifier.fromNamespaceAndPath("bleachcraft", "humanoid_first_person_frame"));
	private static final SubmissionGate SUBMISSION_GATE = new SubmissionGate();

	private FirstPersonHumanoidRenderer() {
	}

	static void register() {
		NeoForge.EVENT_BUS.addListener(FirstPersonHumanoidRenderer::onExtractLevelRenderState);
		NeoForge.EVENT_BUS.addListener(FirstPersonHumanoidRenderer::onSubmitCustomGeometry);
	}

	private static void onExtractLevelRenderState(ExtractLevelRenderStateEvent event) {
		Minecraft minecraft = Minecraft.getInstance();
		LocalPlayer player = minecraft.player;
		UUID playerId = player == null ? null : player.getUUID();
		// The gate starts a new frame before any early return, so a success from the previous
		// frame never keeps vanilla hands hidden when this frame is skipped.
		long frameToken = SUBMISSION_GATE.beginFrame(playerId);
		if (player == null || minecraft.level == null || minecraft.level != event.getLevel()
				|| event.getCamera().entity() != player || !minecraft.options.getCameraType().isFirstPerson()
				|| player.isSpectator() || player.isSleeping() || event.getCamera().isPanoramicMode()
				|| HollowFormFirstPerson.owns(player)) {
			return;
		}

		AvatarRenderState state = null;
		try {
			float partialTick = event.getDeltaTracker().getGameTimeDeltaPartialTick(
					!event.getLevel().tickRateManager().isEntityFrozen(player));
			AvatarRenderer<AbstractClientPlayer> renderer = (AvatarRenderer<AbstractClientPlayer>) minecraft
					.getEntityRenderDispatcher().getPlayerRenderer(player);
			state = renderer.createRenderState(player, partialTick);
			HumanoidPlayerRenderer.markFirstPerson(state);
			sanitizeForFirstPerson(state);
			// The full body is tried only for eligible players, and the wardrobe is the fallback
			// when it is not prepared.
			boolean prepared = HumanoidPlayerRenderSnapshot.isEligible(player)
					&& HumanoidPlayerRenderer.prepareFirstPerson(player, state, renderer.getModel());
			if (!prepared) {
				prepared = HumanoidPlayerRenderer.prepareFirstPersonWardrobe(player, state,
						renderer.getModel());
			}
			if (!prepared) {
				// Neither a body nor a wardrobe could be prepared; vanilla hands stay.
				HumanoidPlayerRenderer.clearFirstPerson(playerId, state);
				return;
			}

			// The anchor uses the camera's yaw, so the body follows where the view faces.
			BodyAnchor anchor = bodyAnchor(state, event.getCamera().yRot());
			event.getRenderState().setRenderData(FIRST_PERSON_FRAME,
					new FrameState(frameToken, playerId, state, anchor));
		} catch (RuntimeException exception) {
			// state is still null when the failure came before createRenderState.
			HumanoidPlayerRenderer.clearFirstPerson(playerId, state);
			BleachcraftMod.LOGGER.error("Falling back to vanilla first-person hands while extracting {}", playerId,
					exception);
		}
	}

	private static void onSubmitCustomGeometry(SubmitCustomGeometryEvent event) {
		LevelRenderState levelState = event.getLevelRenderState();
		FrameState frame = levelState.getRenderData(FIRST_PERSON_FRAME);
		if (frame == null) {
			return;
		}

		Minecraft minecraft = Minecraft.getInstance();
		LocalPlayer player = minecraft.player;
		// The view can change between extraction and submission, so the checks run again here and
		// any mismatch discards the prepared state.
		if (player == null || minecraft.level == null || !frame.playerId().equals(player.getUUID())
				|| minecraft.getCameraEntity() != player || !minecraft.options.getCameraType().isFirstPerson()
				|| player.isSpectator() || player.isSleeping() || levelState.cameraRenderState == null
				|| levelState.cameraRenderState.isPanoramicMode
				|| !HumanoidPlayerRenderer.hasPreparedFirstPersonSubmission(frame.state())) {
			HumanoidPlayerRenderer.clearFirstPerson(frame.playerId(), frame.state());
			return;
		}

		try {
			AvatarRenderer<AbstractClientPlayer> renderer = (AvatarRenderer<AbstractClientPlayer>) minecraft
					.getEntityRenderDispatcher().getPlayerRenderer(player);
			AvatarRenderState state = frame.state();
			BodyAnchor anchor = frame.anchor();
			// The state's position becomes the anchor, so render-offset and submit code see the
			// shifted body rather than the player position.
			state.x = anchor.x();
			state.y = anchor.y();
			state.z = anchor.z();
			Vec3 cameraPosition = levelState.cameraRenderState.pos;
			Vec3 renderOffset = renderer.getRenderOffset(state);
			// A fresh pose stack starts from the event's current pose, then moves to the anchor
			// relative to the camera; with the camera at z 10.0 and the anchor at z 9.806, the z
			// translation is -0.194 plus the render offset.
			PoseStack avatarPoseStack = new PoseStack();
			avatarPoseStack.last().set(event.getPoseStack().last());
			avatarPoseStack.translate(anchor.x() - cameraPosition.x + renderOffset.x(),
					anchor.y() - cameraPosition.y + renderOffset.y(),
					anchor.z() - cameraPosition.z + renderOffset.z());
			SubmitNodeCollector renderTasks = event.getSubmitNodeCollector();
			renderer.submit(state, avatarPoseStack, renderTasks, levelState.cameraRenderState);
			// Success needs both a body pose or a wardrobe and the compatibility layers; either
			// one missing falls back to vanilla hands.
			if (!((HumanoidPlayerRenderer.ownsPose(state)
						|| HumanoidPlayerRenderer.wardrobeSubmitted(state))
					&& HumanoidPlayerRenderer.compatibilityLayersSubmitted(state))) {
				HumanoidPlayerRenderer.clearFirstPerson(frame.playerId(), state);
				return;
			}

			// The gate ignores this if a newer frame or a clear happened after extraction.
			SUBMISSION_GATE.markSucceeded(frame.frameToken(), frame.playerId());
		} catch (RuntimeException exception) {
			HumanoidPlayerRenderer.clearFirstPerson(frame.playerId(), frame.state());
			BleachcraftMod.LOGGER.error("Falling back to vanilla first-person hands while submitting {}",
					frame.playerId(), exception);
		}
	}

	/**
	 * Vanilla hands are hidden only for the current local player viewed in first person, and only
	 * after this frame's submission succeeded.
	 */
	public static boolean shouldSuppressVanillaHands(LocalPlayer player) {
		if (player == null) {
			return false;
		}
		Minecraft minecraft = Minecraft.getInstance();
		return minecraft.player == player && minecraft.getCameraEntity() == player
				&& minecraft.options.getCameraType().isFirstPerson()
				&& SUBMISSION_GATE.succeededFor(player.getUUID());
	}

	/** Resets the submission gate, so vanilla hands are no longer suppressed. */
	static void clearSubmission() {
		SUBMISSION_GATE.clear();
	}

	static BodyAnchor bodyAnchor(AvatarRenderState state, float cameraYawDegrees) {
		// When mounted in the submarine pose, the body stays at the player position with no
		// offset.
		if (SubmarineRiderPose.mounted(state)) {
			return new BodyAnchor(state.x, state.y, state.z);
		}
		return bodyAnchor(state.x, state.y, state.z, cameraYawDegrees);
	}

	/** Moves the body back along the flat look direction; only yaw is used, so pitch does not move it. */
	static BodyAnchor bodyAnchor(double playerX, double playerY, double playerZ, float cameraYawDegrees) {
		// With yaw 0, flatLookX is 0 and flatLookZ is 1, so the anchor is z minus 0.194; with yaw
		// 90, flatLookX is -1, so x grows by 0.194. Y always rises by 0.028.
		float yawRadians = cameraYawDegrees * Mth.DEG_TO_RAD;
		double flatLookX = -Mth.sin(yawRadians);
		double flatLookZ = Mth.cos(yawRadians);
		return new BodyAnchor(playerX + BODY_X - flatLookX * BODY_Z, playerY + BODY_Y,
				playerZ - flatLookZ * BODY_Z);
	}

	/**
	 * Turns off what draws around the body in third person: name tags, shadow, fire, outline,
	 * stuck arrows and stingers, skin overlay layers, cape, ears, shoulder parrots, and anything
	 * worn or held on the head.
	 */
	static void sanitizeForFirstPerson(AvatarRenderState state) {
		state.isUpsideDown = false;
		state.bedOrientation = null;
		state.nameTag = null;
		state.scoreText = null;
		state.nameTagAttachment = null;
		state.leashStates = null;
		state.shadowRadius = 0.0F;
		state.shadowPieces.clear();
		state.displayFireAnimation = false;
		state.outlineColor = 0;
		state.arrowCount = 0;
		state.stingerCount = 0;
		state.showHat = false;
		state.showJacket = false;
		state.showLeftPants = false;
		state.showRightPants = false;
		state.showLeftSleeve = false;
		state.showRightSleeve = false;
		state.showCape = false;
		state.showExtraEars = false;
		state.parrotOnLeftShoulder = null;
		state.parrotOnRightShoulder = null;
		state.headEquipment = ItemStack.EMPTY;
		state.headItem.clear();
		state.heldOnHead.clear();
		state.wornHeadType = null;
		state.wornHeadProfile = null;
	}

	record BodyAnchor(double x, double y, double z) {
	}

	/**
	 * frameToken ties the prepared state to the gate attempt that was current at extraction.
	 */
	private record FrameState(long frameToken, UUID playerId, AvatarRenderState state, BodyAnchor anchor) {
	}

	/**
	 * A success counts only while succeededFrame equals attemptedFrame; beginFrame and clear both
	 * advance the frame and drop any success. Every method is synchronized, so each read or update
	 * of the fields is atomic.
	 */
	static final class SubmissionGate {
		private long frame;
		private long attemptedFrame;
		private UUID attemptedPlayer;
		private long succeededFrame;
		private UUID succeededPlayer;

		synchronized long beginFrame(UUID playerId) {
			// The counter begins at 0, so the first token is 1 and the reset value 0 never matches
			// a real frame.
			frame++;
			attemptedFrame = frame;
			attemptedPlayer = playerId;
			succeededFrame = 0L;
			succeededPlayer = null;
			return frame;
		}

		synchronized void markSucceeded(long frameToken, UUID playerId) {
			// Both the token and the player must match the latest attempt; a late submission from
			// an older frame changes nothing.
			if (attemptedFrame == frameToken && Objects.equals(attemptedPlayer, playerId)) {
				succeededFrame = frameToken;
				succeededPlayer = playerId;
			}
		}

		synchronized boolean succeededFor(UUID playerId) {
			// A null player never counts as succeeded.
			return playerId != null && succeededFrame == attemptedFrame && playerId.equals(succeededPlayer);
		}

		synchronized void clear() {
			// Advancing the frame here as well means a markSucceeded carrying a token from before
			// the clear is rejected.
			frame++;
			attemptedFrame = frame;
			attemptedPlayer = null;
			succeededFrame = 0L;
			succeededPlayer = null;
		}
	}
}
