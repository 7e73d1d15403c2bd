/*
 * Draws the player's own humanoid body in first person. During render-state extraction it checks
 * eligibility, builds an avatar render state and strips it, and lets HumanoidPlayerRenderer
 * prepare a pose or the wardrobe. It then stores that state with a body anchor in the level render
 * state. During custom geometry submission it repeats the checks, moves the pose to the anchor and
 * submits the avatar. SubmissionGate records whether that submission finished for the frame's
 * token and player, and vanilla hands are hidden only after such a success. Any failure clears the
 * first-person state, so vanilla hands stay visible.
 */
package net.mcreator.bleachcraft.client.render.player;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Objects;
import java.util.UUID;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.client.hollowform.HollowFormFirstPerson;
import net.mcreator.bleachcraft.combat.mode.BattleInputPolicy;
import net.mcreator.bleachcraft.combat.mode.BattleModeBlockGuard;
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
	 * Carries the extracted state from extraction to submission, tagged with the frame token and
	 * player it was built for.
	 */
	private record FrameState(long frameToken, UUID playerId, AvatarRenderState state, BodyAnchor anchor) {
	}

	private static final ContextKey<FrameState> FIRST_PERSON_FRAME = new ContextKey<>(Identifier.fromNamespaceAndPath(
			"bleachcraft", "humanoid_first_person_frame"));
	// Offset of the rendered body from the player position: up, and back
	// behind the camera along the flat look direction.
	static final double BODY_Y = 0.028D;
	static final double BODY_Z = 0.194D;
	static final double BODY_X = 0.0D;

	// Ties each successful submission to the frame and player it was extracted for.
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
		// The frame begins before any eligibility check. Every extraction, including one that
		// returns early, therefore drops last frame's success and brings vanilla hands back at
		// once.
		long frameToken = SUBMISSION_GATE.beginFrame(playerId);
		// An early return stores no frame data, so the submit handler finds null and does nothing.
		if (player == null || minecraft.level == null || minecraft.level != event.getLevel()
				|| event.getCamera().entity() != player
				|| !minecraft.options.getCameraType().isFirstPerson()
				|| player.isSpectator()
				|| player.isSleeping()
				|| event.getCamera().isPanoramicMode()
				|| BattleInputPolicy.vanillaFirstPerson(BattleModeBlockGuard.inBattleMode(player))
				|| HollowFormFirstPerson.owns(player))
			return;

		AvatarRenderState state = null;
		try {
			// Passes whether the player's ticking is not frozen, and this selects the partial tick
			// used for interpolation.
			float partialTick = event.getDeltaTracker().getGameTimeDeltaPartialTick(
					!event.getLevel().tickRateManager().isEntityFrozen(player));
			AvatarRenderer<AbstractClientPlayer> renderer = minecraft.getEntityRenderDispatcher()
					.getPlayerRenderer(player);
			HumanoidPlayerRenderer.markFirstPerson(
					state = renderer.createRenderState(player, partialTick));
			// Stripping happens before preparation, so prepared poses never see name tags, shadows
			// or head items.
			sanitizeForFirstPerson(state);
			// An eligible humanoid form prepares its own pose; anyone else may
			// still show the wardrobe.
			boolean prepared = HumanoidPlayerRenderSnapshot.isEligible(player)
					&& HumanoidPlayerRenderer.prepareFirstPerson(player, state, renderer.getModel());
			if (!prepared)
				prepared = HumanoidPlayerRenderer.prepareFirstPersonWardrobe(player, state, renderer.getModel());
			if (!prepared) {
				// Clears the state even when nothing was prepared, so no partial first-person data
				// is left on the state.
				HumanoidPlayerRenderer.clearFirstPerson(playerId, state);
				return;
			}

			// The anchor uses the camera yaw taken at extraction, so submission does not depend on
			// later camera changes.
			BodyAnchor anchor = bodyAnchor(state, event.getCamera().yRot());
			event.getRenderState().setRenderData(FIRST_PERSON_FRAME,
					new FrameState(frameToken, playerId, state, anchor));
		} catch (RuntimeException exception) {
			// state can still be null here if createRenderState threw.
			HumanoidPlayerRenderer.clearFirstPerson(playerId, state);
			BleachcraftMod.LOGGER.error(
					"Falling back to vanilla first-person hands while extracting {}", playerId, exception);
		}
	}

	private static void onSubmitCustomGeometry(SubmitCustomGeometryEvent event) {
		LevelRenderState levelState = event.getLevelRenderState();
		FrameState frame = levelState.getRenderData(FIRST_PERSON_FRAME);
		if (frame == null)
			return;

		Minecraft minecraft = Minecraft.getInstance();
		LocalPlayer player = minecraft.player;
		// The checks are repeated because the player, camera or options may change between
		// extraction and submission. A frame whose preparation was not completed is also rejected.
		if (player == null || minecraft.level == null
				|| !frame.playerId().equals(player.getUUID())
				|| minecraft.getCameraEntity() != player
				|| !minecraft.options.getCameraType().isFirstPerson()
				|| player.isSpectator()
				|| player.isSleeping()
				|| levelState.cameraRenderState == null
				|| levelState.cameraRenderState.isPanoramicMode
				|| !HumanoidPlayerRenderer.hasPreparedFirstPersonSubmission(frame.state())) {
			HumanoidPlayerRenderer.clearFirstPerson(frame.playerId(), frame.state());
			return;
		}

		try {
			AvatarRenderer<AbstractClientPlayer> renderer = minecraft.getEntityRenderDispatcher()
					.getPlayerRenderer(player);
			AvatarRenderState state = frame.state();
			BodyAnchor anchor = frame.anchor();
			// Overwrites the state position with the anchor, so the renderer works from the
			// shifted body position.
			state.x = anchor.x();
			state.y = anchor.y();
			state.z = anchor.z();
			Vec3 cameraPosition = levelState.cameraRenderState.pos;
			Vec3 renderOffset = renderer.getRenderOffset(state);
			// The event's pose is camera-relative; move it to the body anchor
			// plus the renderer's offset.
			PoseStack avatarPoseStack = new PoseStack();
			// A fresh stack starting from the event's last pose lets the translation below leave
			// the event's own stack unchanged.
			avatarPoseStack.last().set(event.getPoseStack().last());
			// Subtracting the camera position from the world anchor gives a camera-relative
			// offset, to which the renderer's own offset is added.
			avatarPoseStack.translate(
					anchor.x() - cameraPosition.x() + renderOffset.x(),
					anchor.y() - cameraPosition.y() + renderOffset.y(),
					anchor.z() - cameraPosition.z() + renderOffset.z());
			SubmitNodeCollector renderTasks = event.getSubmitNodeCollector();
			renderer.submit(state, avatarPoseStack, renderTasks, levelState.cameraRenderState);
			// Fail when neither the owned pose nor the wardrobe was submitted, or
			// when the compatibility layers were not.
			if ((!HumanoidPlayerRenderer.ownsPose(state)
					&& !HumanoidPlayerRenderer.wardrobeSubmitted(state))
					|| !HumanoidPlayerRenderer.compatibilityLayersSubmitted(state)) {
				HumanoidPlayerRenderer.clearFirstPerson(frame.playerId(), state);
				return;
			}
			// Reached only when every check passed. The gate still ignores the call if another
			// extraction began after this frame.
			SUBMISSION_GATE.markSucceeded(frame.frameToken(), frame.playerId());
		} catch (RuntimeException exception) {
			HumanoidPlayerRenderer.clearFirstPerson(frame.playerId(), frame.state());
			BleachcraftMod.LOGGER.error(
					"Falling back to vanilla first-person hands while submitting {}",
					frame.playerId(), exception);
		}
	}

	public static boolean shouldSuppressVanillaHands(LocalPlayer player) {
		if (player == null)
			return false;
		Minecraft minecraft = Minecraft.getInstance();
		// Only a submission that completed for the current frame hides the vanilla hands.
		return minecraft.player == player
				&& minecraft.getCameraEntity() == player
				&& minecraft.options.getCameraType().isFirstPerson()
				&& SUBMISSION_GATE.succeededFor(player.getUUID());
	}

	/**
	 * Starting a new attempted frame with no player means that any later markSucceeded call
	 * carrying an older token is ignored.
	 */
	static void clearSubmission() {
		SUBMISSION_GATE.clear();
	}

	static BodyAnchor bodyAnchor(AvatarRenderState state, float cameraYawDegrees) {
		// Mounted riders render at their true position.
		if (SubmarineRiderPose.mounted(state))
			return new BodyAnchor(state.x, state.y, state.z);
		return bodyAnchor(state.x, state.y, state.z, cameraYawDegrees);
	}

	/**
	 * Example: at yaw 0, flatLookX is 0 and flatLookZ is 1, giving (x, y + 0.028, z − 0.194). At
	 * yaw 90, flatLookX is −1 and flatLookZ is about 0, giving (x + 0.194, y + 0.028, z). The body
	 * therefore always sits opposite the look direction.
	 */
	static BodyAnchor bodyAnchor(double playerX, double playerY, double playerZ, float cameraYawDegrees) {
		float yawRadians = cameraYawDegrees * Mth.DEG_TO_RAD;
		double flatLookX = -Mth.sin(yawRadians);
		double flatLookZ = Mth.cos(yawRadians);
		return new BodyAnchor(
				playerX + BODY_X - flatLookX * BODY_Z,
				playerY + BODY_Y,
				playerZ - flatLookZ * BODY_Z);
	}

	// Strips name tags, shadows, overlays, outer skin layers and head items
	// that must not render in first person.
	static void sanitizeForFirstPerson(AvatarRenderState state) {
		// Also clears the sleeping and upside-down orientation, the leash, arrows and stingers,
		// and the shoulder parrots.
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
	 * Records, per frame, whether the first-person submission for a player
	 * succeeded. A success only counts for the frame and player it was made for.
	 */
	static final class SubmissionGate {
		/**
		 * frame only grows, and both beginFrame and clear increment it.
		 */
		private long frame;
		private long attemptedFrame;
		private UUID attemptedPlayer;
		private long succeededFrame;
		private UUID succeededPlayer;

		synchronized long beginFrame(UUID playerId) {
			this.frame++;
			this.attemptedFrame = this.frame;
			this.attemptedPlayer = playerId;
			// A succeededFrame of 0 cannot equal attemptedFrame, which is at least 1 after any
			// begin, so succeededFor stays false until markSucceeded runs.
			this.succeededFrame = 0L;
			this.succeededPlayer = null;
			return this.frame;
		}

		synchronized void markSucceeded(long frameToken, UUID playerId) {
			// A success is recorded only for the newest attempted frame and for the same player,
			// with a null player comparing equal only to null.
			if (this.attemptedFrame == frameToken && Objects.equals(this.attemptedPlayer, playerId)) {
				this.succeededFrame = frameToken;
				this.succeededPlayer = playerId;
			}
		}

		synchronized boolean succeededFor(UUID playerId) {
			// A null player always returns false. Any beginFrame or clear resets succeededFrame,
			// so success lasts only until the next frame begins.
			return playerId != null
					&& this.succeededFrame == this.attemptedFrame
					&& playerId.equals(this.succeededPlayer);
		}

		synchronized void clear() {
			this.frame++;
			this.attemptedFrame = this.frame;
			// The null player makes every later markSucceeded with a real player id fail until the
			// next beginFrame.
			this.attemptedPlayer = null;
			this.succeededFrame = 0L;
			this.succeededPlayer = null;
		}
	}
}
