/*
 * Replaces the vanilla player body with a GeckoLib model, a fixed stack of outfit and effect
 * layers, and a long chain of pose steps. createPlayerRenderState parks its inputs in the current*
 * fields for the duration of one state build. addRenderData reads those fields, falling back to
 * live capture when they are unset, and fills the render state from the player and from
 * client-side move, weapon, flight and rider state. During drawing, applyRotations tilts the whole
 * pose stack, adjustModelBonesForRender runs the bone pose steps in a fixed order and hands the
 * final pose to the pose bridge, and submitRenderTasks picks the depth, chestless or default
 * geometry path.
 */
package net.mcreator.bleachcraft.client.render.player;

import com.geckolib.cache.model.GeoBone;
import com.geckolib.constant.DataTickets;
import com.geckolib.renderer.GeoReplacedEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.RenderPassInfo;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.mcreator.bleachcraft.client.DenreishinkiClient;
import net.mcreator.bleachcraft.client.WeaponGuardClient;
import net.mcreator.bleachcraft.client.heilig.AbilityFacingHold;
import net.mcreator.bleachcraft.client.kendo.KendoFacingClient;
import net.mcreator.bleachcraft.client.model.player.HumanoidPlayerAnimatable;
import net.mcreator.bleachcraft.client.model.player.HumanoidPlayerModel;
import net.mcreator.bleachcraft.client.qa.FishboneGuardClientAudit;
import net.mcreator.bleachcraft.client.qa.LosLobosMovesClientAudit;
import net.mcreator.bleachcraft.client.qa.PanteraMovesClientAudit;
import net.mcreator.bleachcraft.client.qa.TiburonMovesClientAudit;
import net.mcreator.bleachcraft.client.qa.ZangetsuMovesClientAudit;
import net.mcreator.bleachcraft.client.qa.ZanpakutoClientAudit;
import net.mcreator.bleachcraft.client.render.cloth.BleachClothClient;
import net.mcreator.bleachcraft.client.render.item.SpiritBowDrawAnimation;
import net.mcreator.bleachcraft.client.vfx.DaigurenClient;
import net.mcreator.bleachcraft.client.vfx.HyorinMovesClient;
import net.mcreator.bleachcraft.client.vfx.KendoKaeshiClient;
import net.mcreator.bleachcraft.client.vfx.hollow.HollowArtsBodyLayer;
import net.mcreator.bleachcraft.client.vfx.zangetsu.ZangetsuMoveFx;
import net.mcreator.bleachcraft.client.weapon.WeaponSheatheClient;
import net.mcreator.bleachcraft.client.weapon.WeaponSlotClientState;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.item.SpiritBowItem;
import net.mcreator.bleachcraft.item.ZanpakutoCustomItem;
import net.mcreator.bleachcraft.movement.PlayerFlightGeometry;
import net.mcreator.bleachcraft.weapon.WeaponSheatheFamilyResolver;
import net.mcreator.bleachcraft.zanpakuto.ZanpakutoVisualState;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

/**
 * GeckoLib body renderer for a humanoid player, drawing {@link HumanoidPlayerModel} with its
 * outfit, ability and effect layers.
 */
final class HumanoidPlayerGeoRenderer extends GeoReplacedEntityRenderer<HumanoidPlayerAnimatable, AbstractClientPlayer, HumanoidPlayerGeoRenderState> {
	/** Inputs for the current createPlayerRenderState call; reset once the state is built. */
	private HumanoidPlayerRenderSnapshot currentSnapshot;
	/**
	 * When true, addRenderData replaces live inputs with idle or empty ones: IDLE weapon input,
	 * null guard, ability and phone, REST hair and garment, NONE bow frame and NaN kendo facing.
	 */
	private boolean currentFrozenPose;
	/**
	 * Empty means no selection clip; a non-empty clip also forces REST hair and garment poses, and
	 * with a frozen pose it overrides the animation clock.
	 */
	private String currentSelectionClip = "";
	/**
	 * Copied into the state's characterSelectionSeconds only when a frozen pose carries a
	 * selection clip.
	 */
	private double currentSelectionSeconds;
	/**
	 * Replaces both animationGameTime and the GeckoLib TICK data in that same frozen-clip case.
	 */
	private double currentSelectionTicks;
	/**
	 * Supplies the channel (PREVIEW, WORLD), the animation instance id and the player id used by
	 * audits and the pose bridge; several layers also receive it.
	 */
	private final HumanoidPlayerRenderInstance renderInstance;
	/**
	 * Kept so kitUpperBody can fetch baked animations by name through getGeoModel().
	 */
	private final HumanoidPlayerAnimatable playerAnimatable;
	/**
	 * Applied in addRenderData right after KatanaModelPose.capture, so it sees the captured katana
	 * pose.
	 */
	private final KatanaModelPose.Facing facing = new KatanaModelPose.Facing();
	/**
	 * Shared between bone posing and the floor-origin bridge check, which asks it with the current
	 * animation time.
	 */
	private final PlayerFlightPoseBlend flightBlend = new PlayerFlightPoseBlend();
	/**
	 * Applied near the end of bone posing and also asked whether a floor-origin bridge is needed.
	 */
	private final PlayerFlightPosture flightPosture = new PlayerFlightPosture();
	private final QuincyBowShootingPose bowShooting = new QuincyBowShootingPose();
	/**
	 * Decides kitGaitLayer while the state is built and later poses the upper body from baked
	 * animations.
	 */
	private final KitUpperBodyPose kitUpperBody = new KitUpperBodyPose();

	/**
	 * Each renderer gets its own animatable instance.
	 */
	HumanoidPlayerGeoRenderer(EntityRendererProvider.Context context, HumanoidPlayerRenderInstance renderInstance) {
		this(context, renderInstance, new HumanoidPlayerAnimatable());
	}

	/**
	 * Takes the animatable as a parameter so the same instance reaches both super and the
	 * playerAnimatable field.
	 */
	private HumanoidPlayerGeoRenderer(EntityRendererProvider.Context context, HumanoidPlayerRenderInstance renderInstance, HumanoidPlayerAnimatable playerAnimatable) {
		super(context, new HumanoidPlayerModel(), playerAnimatable);
		this.renderInstance = renderInstance;
		this.playerAnimatable = playerAnimatable;
		withScale(0.9375F);
		// Wardrobe renders under the cosmetic layer.
		withRenderLayer(new HumanoidPlayerWardrobeLayer(this));
		withRenderLayer(new HumanoidPlayerCosmeticLayer(this));
		withRenderLayer(new LostSoulChainLayer(this));
		withRenderLayer(new LieutenantBadgeLayer(this));
		withRenderLayer(new ResurreccionOutfitLayer(this));
		withRenderLayer(new ZangetsuBankaiOutfitLayer(this, renderInstance));
		withRenderLayer(new HollowMarksLayer(this));
		withRenderLayer(new DenreishinkiLayer(this));
		withRenderLayer(new DatenLayer(this, renderInstance));
		withRenderLayer(new DaigurenLayer(this));
		withRenderLayer(new LichtSchildLayer(this, renderInstance));
		withRenderLayer(new SchattenArrowLayer(this, renderInstance));
		withRenderLayer(new BlutVeneLayer(this, renderInstance));
		withRenderLayer(new RansotengaiStrandLayer(this, renderInstance));
		withRenderLayer(new LetztStilWingLayer(this, renderInstance));
		withRenderLayer(new GintoPropLayer(this, renderInstance));
		withRenderLayer(new VollstandigWingLayer(this, renderInstance));
		withRenderLayer(new HassheinOutfitLayer(this, renderInstance));
		withRenderLayer(new HollowArtsBodyLayer<>(this));
		// No shadow for this renderer.
		shadowRadius = 0.0F;
	}

	/** Builds a render state for the player from the given appearance snapshot. */
	HumanoidPlayerGeoRenderState createPlayerRenderState(AbstractClientPlayer player, HumanoidPlayerRenderSnapshot snapshot, float partialTick) {
		// Live pose: not frozen, no selection clip.
		return createPlayerRenderState(player, snapshot, partialTick, false);
	}

	HumanoidPlayerGeoRenderState createPlayerRenderState(AbstractClientPlayer player, HumanoidPlayerRenderSnapshot snapshot, float partialTick, boolean frozenPose) {
		// Frozen or live pose without a selection clip; seconds and ticks are zero.
		return createPlayerRenderState(player, snapshot, partialTick, frozenPose, "", 0.0, 0.0);
	}

	/**
	 * Must not be re-entered for another player while a build is running, because the inner call's
	 * finally would clear the outer call's fields. The null clip becomes "" so the isEmpty checks
	 * in addRenderData cannot fail.
	 */
	HumanoidPlayerGeoRenderState createPlayerRenderState(AbstractClientPlayer player, HumanoidPlayerRenderSnapshot snapshot, float partialTick, boolean frozenPose, String selectionClip, double selectionSeconds, double selectionTicks) {
		this.currentSnapshot = snapshot;
		this.currentFrozenPose = frozenPose;
		this.currentSelectionClip = selectionClip == null ? "" : selectionClip;
		this.currentSelectionSeconds = selectionSeconds;
		this.currentSelectionTicks = selectionTicks;
		try {
			// The cast holds because the state factory override below always returns a
			// HumanoidPlayerGeoRenderState.
			return (HumanoidPlayerGeoRenderState) createRenderState(player, partialTick);
		} finally {
			// Resetting in finally, even when building throws, means any later build not made
			// through this method sees a null snapshot and captures appearance itself.
			this.currentSnapshot = null;
			this.currentFrozenPose = false;
			this.currentSelectionClip = "";
			this.currentSelectionSeconds = 0.0;
			this.currentSelectionTicks = 0.0;
		}
	}

	@Override
	public HumanoidPlayerGeoRenderState createRenderState(HumanoidPlayerAnimatable animatable, AbstractClientPlayer player) {
		// Always a fresh, empty state; addRenderData fills every field it needs.
		return new HumanoidPlayerGeoRenderState();
	}

	@Override
	public void addRenderData(HumanoidPlayerAnimatable animatable, AbstractClientPlayer player, HumanoidPlayerGeoRenderState renderState, float partialTick) {
		// Prefers the snapshot handed to createPlayerRenderState; any other build path captures
		// appearance from the player right now.
		HumanoidPlayerRenderSnapshot snapshot = this.currentSnapshot;
		if (snapshot == null)
			snapshot = HumanoidPlayerRenderSnapshot.capture(player);
		// adjustModelBonesForRender and submitRenderTasks read this entry back and skip all
		// appearance-dependent posing and the chestless path when it is absent.
		renderState.addGeckolibData(HumanoidPlayerModel.APPEARANCE, snapshot);
		LieutenantBadgeLayer.capture(renderState, player);
		// Lost souls get a fixed 0.6 alpha; otherwise the entry is added only for puppet alphas
		// below 1, so fully opaque figures carry no FIGURE_ALPHA at all.
		if (lostSoul(player))
			renderState.addGeckolibData(LostSoulLook.FIGURE_ALPHA, 0.6F);
		else if (HumanoidNpcPuppets.figureAlpha(player) < 1.0F)
			renderState.addGeckolibData(LostSoulLook.FIGURE_ALPHA, HumanoidNpcPuppets.figureAlpha(player));
		// OR-ing in 0xFF000000 forces a full alpha byte, e.g. rgb 0x3366CC becomes 0xFF3366CC.
		renderState.cosmeticReiatsuColor = 0xFF000000 | AppearanceVariables.get(player).getReiatsuVisualProfile().primaryColor().rgb();
		ZanpakutoLocomotionPose.capture(renderState, renderInstance);
		renderState.setWeaponInput(currentFrozenPose ? HumanoidWeaponAnimations.Input.IDLE : HumanoidWeaponAnimations.capture(player));
		// Uses the displayed main-hand stack; borkGreatsword returns false for null, empty or
		// non-zanpakuto stacks.
		renderState.borkGreatsword = !currentFrozenPose && borkGreatsword(HumanoidWeaponAnimations.displayedMainHand(player));
		// Which bow variant the displayed main-hand item is, if any.
		renderState.bowVariant = !currentFrozenPose && HumanoidWeaponAnimations.displayedMainHand(player).getItem() instanceof SpiritBowItem bow ? bow.variant() : null;
		renderState.setLocomotionInput(DefaultHumanoidLocomotion.capture(player, renderState.walkAnimationSpeed));
		renderState.sneaking = !currentFrozenPose && player.isCrouching();
		// Dead or riding players get no guard or ability input.
		renderState.guardInput = !currentFrozenPose && player.isAlive() && !player.isPassenger() ? WeaponGuardClient.action(player.getUUID()) : null;
		renderState.abilityLayer = !currentFrozenPose && player.isAlive() && !player.isPassenger() ? HumanoidAbilityLayer.capture(player) : null;
		renderState.phoneAction = currentFrozenPose ? null : DenreishinkiClient.action(player.getUUID());
		renderState.daiguren = currentFrozenPose ? null : DaigurenClient.armor(player, partialTick);
		// The animation clock: level game time plus partial tick, not rounded.
		renderState.animationGameTime = player.level().getGameTime() + partialTick;
		// Two-element array read as seal start and end; NaN marks no seal, and every comparison
		// with NaN is false.
		double[] seal = !currentFrozenPose && player.isAlive() ? KendoKaeshiClient.seal(player.getId()) : null;
		renderState.kaeshiSealStart = seal == null ? Double.NaN : seal[0];
		renderState.kaeshiSealEnd = seal == null ? Double.NaN : seal[1];
		// Physics only runs for a live pose with no selection clip; garments fall back to the same
		// HairPhysics REST pose type.
		renderState.hairPose = !currentFrozenPose && currentSelectionClip.isEmpty()
				? HairPhysics.sample(player, snapshot, renderState.animationGameTime, partialTick, renderInstance) : HairPhysics.Pose.REST;
		renderState.garmentPose = !currentFrozenPose && currentSelectionClip.isEmpty()
				? GarmentPhysics.sample(player, snapshot, renderState.animationGameTime, partialTick, renderInstance) : HairPhysics.Pose.REST;
		renderState.id = player.getId();
		// Draw frames come from getMainHandItem, unlike the bow variant above, which uses the
		// displayed main hand.
		renderState.bowFrame = currentFrozenPose ? SpiritBowDrawAnimation.Frame.NONE : SpiritBowDrawAnimation.capture(player, player.getMainHandItem(), partialTick);
		// Sheathe data is computed only for live poses; frozen states keep the fresh state's
		// defaults.
		if (!currentFrozenPose) {
			renderState.sheatheAction = WeaponSheatheClient.frame(player.getUUID(), renderState.animationGameTime);
			ItemStack weapon = WeaponSlotClientState.getWeapon(player.getId());
			renderState.sheatheDrawn = WeaponSlotClientState.isDrawn(player.getId());
			// An active sheathe action decides the family; otherwise it is resolved from the
			// weapon slot, passing whether the weapon is sheathed.
			renderState.sheatheFamily = renderState.sheatheAction != null ? renderState.sheatheAction.family()
					: WeaponSheatheFamilyResolver.resolveFamily(player, weapon, !renderState.sheatheDrawn);
		}
		// How far this player is through the swimming pose (0 standing → 1 fully swimming).
		renderState.swimAmount = player.getSwimAmount(partialTick);
		renderState.isVisuallySwimming = player.isVisuallySwimming();
		renderState.isPassenger = player.isPassenger();
		renderState.isInWater = player.isInWater();
		// Each rider or pin pose captures its own data and is told whether the pose is frozen.
		BawaRiderPose.capture(player, renderState, partialTick, currentFrozenPose);
		SubmarineRiderPose.capture(player, renderState, partialTick, currentFrozenPose);
		SpiderPinPose.capture(player, renderState, partialTick, currentFrozenPose);
		// A mounted rider overrides the locomotion input captured above with IDLE, so no walk
		// cycle plays while seated.
		if (BawaRiderPose.mounted(renderState) || SubmarineRiderPose.mounted(renderState))
			renderState.setLocomotionInput(DefaultHumanoidLocomotion.Input.IDLE);
		// Frozen poses, submarine riders and previews never take the flight pose.
		boolean suppressFlight = currentFrozenPose || SubmarineRiderPose.mounted(renderState)
				|| renderInstance.channel() == HumanoidPlayerRenderInstance.Channel.PREVIEW;
		// The look pitch before any facing hold or flight overwrite.
		renderState.lookPitch = renderState.xRot;
		// Short-circuit order matters: applyFacingHold writes GeckoLib data, so it runs only for
		// live, non-preview renders.
		boolean facingHeld = !currentFrozenPose && renderInstance.channel() != HumanoidPlayerRenderInstance.Channel.PREVIEW
				&& applyFacingHold(renderState, player);
		// The suppress flag is passed in so frozen, submarine and preview renders never start
		// flight locomotion.
		renderState.flightInput = PlayerFlightLocomotion.capture(player, renderState.bodyRot, renderState.animationGameTime, suppressFlight);
		// Reset on every build so geometry from an earlier frame cannot leak into a non-flying
		// one.
		renderState.flightGeometry = null;
		renderState.flightGeometryScale = 1.0F;
		if (!suppressFlight && PlayerFlightGeometry.hasPose(player)) {
			renderState.flightGeometry = PlayerFlightGeometry.pose(player, partialTick);
			renderState.flightGeometryScale = player.getScale();
		}
		if (PlayerFlightLocomotion.ownsPose(renderState)) {
			// In flight the body faces the head yaw (or the flight geometry's yaw) and the
			// relative head yaw is cleared; the flight input is rebuilt with that facing.
			renderState.bodyRot = Mth.rotLerp(partialTick, player.yHeadRotO, player.yHeadRot);
			if (renderState.flightGeometry != null)
				renderState.bodyRot = renderState.flightGeometry.yaw();
			// With body facing the head, no relative head yaw remains for the head-look step to
			// add.
			renderState.yRot = 0.0F;
			PlayerFlightLocomotion.Input flight = renderState.flightInput;
			// Rebuilt so the flight input carries the new body yaw while dx, dz and game time stay
			// the same.
			renderState.flightInput = new PlayerFlightLocomotion.Input(true, flight.dx(), flight.dz(), renderState.bodyRot, flight.gameTime());
			// Writing both tickets keeps GeckoLib's animation data in step with the flight facing.
			renderState.addGeckolibData(DataTickets.ENTITY_BODY_YAW, renderState.bodyRot);
			renderState.addGeckolibData(DataTickets.ENTITY_YAW, 0.0F);
			// Zeroing swimAmount also makes applyRotations skip its swim tilt, since it returns
			// early at zero.
			renderState.swimAmount = 0.0F;
			renderState.isVisuallySwimming = false;
			// The earlier hold was overwritten by the flight facing, so it is applied again, and
			// only if it held before; on success the flight input is rebuilt with the held yaw.
			if (facingHeld && applyFacingHold(renderState, player))
				renderState.flightInput = new PlayerFlightLocomotion.Input(true, flight.dx(), flight.dz(), renderState.bodyRot, flight.gameTime());
		}
		// NaN when frozen, so frozen states have no kendo facing.
		renderState.kendoFacingYaw = currentFrozenPose ? Float.NaN : KendoFacingClient.facingYaw(player.getId(), renderState.animationGameTime);
		renderState.kendoFacingPitch = currentFrozenPose ? Float.NaN : KendoFacingClient.facingPitch(player.getId(), renderState.animationGameTime);
		// Order matters: the katana pose is captured first, then facing adjusts the finished
		// state.
		KatanaModelPose.capture(renderState, currentFrozenPose);
		facing.apply(renderState);
		// Never decided for frozen poses or previews.
		renderState.kitGaitLayer = !currentFrozenPose && renderInstance.channel() != HumanoidPlayerRenderInstance.Channel.PREVIEW && kitUpperBody.decide(player, renderState);
		// Built from the final position and body yaw after the flight and hold overrides; the last
		// argument is 2 for female snapshots and 1 otherwise.
		renderState.clothMotion = new BleachClothClient.Motion(renderState.x, renderState.y, renderState.z, renderState.bodyRot, renderState.scale, snapshot.female() ? 2L : 1L);
		// Runs after every other step so normalisation sees the complete state.
		if (currentFrozenPose) {
			HumanoidPlayerRenderer.normalizeIdlePreviewState(renderState);
			if (!currentSelectionClip.isEmpty()) {
				renderState.characterSelectionClip = currentSelectionClip;
				renderState.characterSelectionSeconds = currentSelectionSeconds;
				// The selection clock replaces world time in both the state and GeckoLib's TICK
				// data, so the clip plays at the requested time whatever the level's time.
				renderState.animationGameTime = currentSelectionTicks;
				renderState.addGeckolibData(DataTickets.TICK, currentSelectionTicks);
			}
		}
	}

	/**
	 * Applies the ability facing hold and pushes the held angles into the GeckoLib data.
	 * Returns whether the hold applied.
	 */
	private static boolean applyFacingHold(HumanoidPlayerGeoRenderState renderState, AbstractClientPlayer player) {
		// When no hold applies, the method returns without writing any GeckoLib data.
		if (!AbilityFacingHold.apply(renderState, player.getId(), renderState.animationGameTime))
			return false;
		// Body yaw and entity yaw both receive the held body angle, and entity pitch receives the
		// held xRot.
		renderState.addGeckolibData(DataTickets.ENTITY_BODY_YAW, renderState.bodyRot);
		renderState.addGeckolibData(DataTickets.ENTITY_YAW, renderState.bodyRot);
		renderState.addGeckolibData(DataTickets.ENTITY_PITCH, renderState.xRot);
		return true;
	}

	/**
	 * Runs a posed pass on a throwaway PoseStack with an empty callback, so the posing steps run
	 * without submitting geometry; clothVanillaBody is set before that pass.
	 */
	void evaluatePoseOnly(HumanoidPlayerGeoRenderState state, CameraRenderState cameraState) {
		state.clothVanillaBody = true;
		RenderPassInfo.create(this, state, new PoseStack(), cameraState, false).renderPosed(() -> {});
	}

	@Override
	public long getInstanceId(HumanoidPlayerAnimatable animatable, AbstractClientPlayer player) {
		// GeckoLib uses this id to tell animation instances apart, so each render instance keeps
		// its own animation progress.
		return renderInstance.animationInstanceId();
	}

	@Override
	public int getRenderColor(HumanoidPlayerAnimatable animatable, AbstractClientPlayer player, float partialTick) {
		// A Hyorin likeness gets one fixed tint, ignoring skin colour and any fade.
		if (HyorinMovesClient.isLikeness(player))
			return 0xFF9ED8FF;
		HumanoidPlayerRenderSnapshot snapshot = this.currentSnapshot;
		// Same snapshot-or-capture fallback as addRenderData.
		int skin = snapshot == null ? HumanoidPlayerRenderSnapshot.capture(player).skinColor() : snapshot.skinColor();
		// Lost souls fade the skin colour by 0.6; others use the puppet alpha.
		return lostSoul(player) ? LostSoulLook.fade(skin, 0.6F) : LostSoulLook.fade(skin, HumanoidNpcPuppets.figureAlpha(player));
	}

	/** Previews never show the lost-soul fade. */
	private boolean lostSoul(AbstractClientPlayer player) {
		// Previews never count as lost souls.
		return renderInstance.channel() != HumanoidPlayerRenderInstance.Channel.PREVIEW && LostSoulLook.isLostSoul(player);
	}

	@Override
	public RenderType getRenderType(HumanoidPlayerGeoRenderState renderState, Identifier texture) {
		// Only a visible body whose alpha counts as faded gets the lost-soul render type;
		// everything else uses the default.
		return !renderState.isInvisible && LostSoulLook.faded(LostSoulLook.alpha(renderState))
				? LostSoulLook.colour(texture) : super.getRenderType(renderState, texture);
	}

	@Override
	protected void applyRotations(RenderPassInfo<HumanoidPlayerGeoRenderState> renderPassInfo, PoseStack poseStack, float scale) {
		// When the submarine rider pose applies its own outer rotation, the default rotations and
		// every tilt below are skipped.
		if (SubmarineRiderPose.applyOuterRotation(renderPassInfo.renderState(), poseStack)) {
			return;
		}
		super.applyRotations(renderPassInfo, poseStack, scale);
		HumanoidPlayerGeoRenderState state = renderPassInfo.renderState();
		// The aim tilt applies only in the world channel, never in previews.
		if (renderInstance.channel() == HumanoidPlayerRenderInstance.Channel.WORLD) {
			// Tilt the body around its middle by the move's aim pitch.
			float aimPitch = ZangetsuMoveFx.bodyPitch(state.id, state.animationGameTime);
			if (aimPitch != 0.0F) {
				// Translate, rotate, translate back pivots the tilt 0.9 units above the origin
				// instead of at the feet.
				float middle = 0.9F;
				poseStack.translate(0.0F, middle, 0.0F);
				poseStack.mulPose(Axis.XP.rotationDegrees(-aimPitch));
				poseStack.translate(0.0F, -middle, 0.0F);
			}
		}
		// No swim tilt when not swimming; flight sets swimAmount to zero, so flight also ends
		// here.
		if (state.swimAmount <= 0.0F)
			return;

		// Clamped so overshooting values cannot over-rotate.
		float swimAmount = Mth.clamp(state.swimAmount, 0.0F, 1.0F);
		// Pitch the body toward horizontal; in water it also follows the look pitch.
		float targetPitch = state.isInWater ? -90.0F - state.xRot : -90.0F;
		poseStack.mulPose(Axis.XP.rotationDegrees(Mth.lerp(swimAmount, 0.0F, targetPitch)));
		if (state.isVisuallySwimming) {
			// Same offset vanilla applies when fully submerged and diving.
			poseStack.translate(0.0F, -1.0F, 0.3F);
		}
	}

	/**
	 * Pose steps run in a fixed order and each one builds on the bones left by the steps before
	 * it.
	 */
	public void adjustModelBonesForRender(RenderPassInfo<HumanoidPlayerGeoRenderState> renderPassInfo, BoneSnapshots snapshots) {
		HumanoidPlayerGeoRenderState state = renderPassInfo.renderState();
		float swimAmount = Mth.clamp(state.swimAmount, 0.0F, 1.0F);
		// Counters the swim pitch applied to the whole model so the head keeps following the look.
		float swimCompensation = 90.0F * swimAmount;
		// Audits see the raw bones before any adjustment, labelled with the action name or "none".
		ZangetsuMovesClientAudit.observeRaw(renderInstance.playerId(), state.weaponInput().action() == null ? "none" : state.weaponInput().action().name(), snapshots);
		PanteraMovesClientAudit.observeRaw(renderInstance.playerId(), state.weaponInput().action() == null ? "none" : state.weaponInput().action().name(), snapshots);
		TiburonMovesClientAudit.observeRaw(renderInstance.playerId(), state.weaponInput().action() == null ? "none" : state.weaponInput().action().name(), snapshots);
		LosLobosMovesClientAudit.observeRaw(renderInstance.playerId(), state.weaponInput().action() == null ? "none" : state.weaponInput().action().name(), snapshots);
		HumanoidWeaponAim.Kind aim = HumanoidWeaponAnimations.aimKind(state.weaponInput());
		// Flight blending runs before the head look, so the look is added on top of the blended
		// pose.
		flightBlend.apply(state, snapshots);
		// The head look is skipped when the weapon animation owns the head or when aiming a gun or
		// Askin bow.
		if (!HumanoidWeaponAnimations.ownsHeadLook(state.weaponInput()) && aim != HumanoidWeaponAim.Kind.GUN && aim != HumanoidWeaponAim.Kind.ASKIN_BOW) {
			// lookSuppression scales the look down: suppression 1 removes the look entirely, 0
			// keeps all of it.
			float look = 1.0F - HumanoidAbilityLayer.lookSuppression(state);
			// E.g. swimAmount 0, xRot 20, look 1 adds -20 degrees of pitch; at swimAmount 1 the
			// pitch term vanishes and only the +90 counter-pitch remains.
			snapshots.ifPresent("bipedHead", head -> head.setRotation(
					head.getRotX() + (swimCompensation - state.xRot * (1.0F - swimAmount) * look) * Mth.DEG_TO_RAD,
					head.getRotY() - state.yRot * look * Mth.DEG_TO_RAD, head.getRotZ()));
		}
		// LICHT_REGEN aims with the pitch stored before any facing hold or flight overwrite; every
		// other kind aims with the current xRot.
		HumanoidWeaponAim.apply(snapshots, aim, aim == HumanoidWeaponAim.Kind.LICHT_REGEN ? state.lookPitch : state.xRot, state.yRot);
		HumanoidPlayerRenderSnapshot appearance = state.getGeckolibData(HumanoidPlayerModel.APPEARANCE);
		// Without appearance data, every step below is skipped, including the final pose capture.
		if (appearance != null) {
			// Vanilla action poses are copied onto the bones first, so later steps can override
			// them.
			HumanoidPlayerPoseBridge.applyVanillaActionToGecko(renderInstance, snapshots);
			bowShooting.apply(state, snapshots);
			kitUpperBody.apply(state, snapshots, name -> getGeoModel().getBakedAnimation(playerAnimatable, name));
			QuincyBowAim.apply(state, snapshots);
			HumanoidGuardPose.apply(state, snapshots);
			// Observation audits sit between pose steps and record the bones as they stand at that
			// point.
			FishboneGuardClientAudit.observePlayer(renderInstance.playerId(), snapshots, state.guardInput, state.animationGameTime);
			BawaRiderPose.apply(state, snapshots);
			KatanaModelPose.apply(state, snapshots);
			KendoSealPose.apply(state, snapshots);
			HumanoidAbilityLayer.apply(state, snapshots);
			ZanpakutoClientAudit.observePlayer(renderInstance.playerId(), snapshots, state.weaponInput(), state.animationGameTime);
			ZangetsuMovesClientAudit.observePlayer(renderInstance.playerId(), snapshots);
			TiburonMovesClientAudit.observePlayer(renderInstance.playerId(), snapshots);
			PanteraMovesClientAudit.observePlayer(renderInstance.playerId(), snapshots);
			LosLobosMovesClientAudit.observePlayer(renderInstance.playerId(), snapshots);
			DenreishinkiPose.apply(state, snapshots);
			DatenPose.apply(state, snapshots);
			WeaponSheathePose.apply(state, snapshots, renderInstance);
			// Late ability posing runs after the sheathe pose and before the flight posture and
			// rider or pin poses.
			HumanoidAbilityLayer.applyLate(state, snapshots);
			StatSheetPoseAnimation.applySheathe(state, renderInstance);
			flightPosture.apply(state, snapshots);
			SubmarineRiderPose.apply(state, snapshots);
			SpiderPinPose.apply(state, snapshots);
			// The sheathe root is refreshed after every other bone step has moved the bones.
			HumanoidPlayerPoseBridge.refreshSheatheRoot(renderInstance, snapshots);
			HumanoidPlayerClothAnatomy.apply(renderInstance, appearance, snapshots, state);
			// First-person renders hide the head and headwear bones.
			if (state.firstPerson()) {
				hideHead(snapshots, "bipedHead");
				hideHead(snapshots, "bipedHeadwear");
			}
			// Runs after all pose steps so the final pose is captured.
			HumanoidPlayerPoseBridge.captureGeckoPose(renderInstance, snapshots,
					state.katanaModelPose.hipPivot() || KatanaModelPose.retargetsHeldNpcItem(state.weaponInput(), state.guardInput != null)
							|| !state.characterSelectionClip.isEmpty()
							|| state.weaponInput().family() == HumanoidWeaponAnimations.Family.QUINCY_BOW
							|| state.weaponInput().family() == HumanoidWeaponAnimations.Family.GREATSWORD
							|| state.weaponInput().family() == HumanoidWeaponAnimations.Family.STAFF
							|| HumanoidWeaponAnimations.usesTiburonCoordinates(state.weaponInput(), state.locomotionInput())
							|| HumanoidWeaponAnimations.usesPanteraCoordinates(state.weaponInput())
							|| HumanoidWeaponAnimations.usesLosLobosCoordinates(state.weaponInput(), state.locomotionInput())
							|| HumanoidWeaponAnimations.usesHollowArtsCoordinates(state.weaponInput())
							|| HumanoidWeaponAnimations.usesGrimmjowBrawlCoordinates(state.weaponInput())
							|| state.weaponInput().action() != null && state.weaponInput().action().name().startsWith("vollstandig_transform")
							|| state.flightGeometry != null
							|| SubmarineRiderPose.mounted(state)
							|| flightBlend.needsFloorOriginBridge(state.animationGameTime)
							|| flightPosture.needsFloorOriginBridge());
		}
	}

	/**
	 * Anything other than a non-empty zanpakuto stack is not a Bork greatsword; equals on the
	 * literal also copes with a null base.
	 */
	static boolean borkGreatsword(ItemStack stack) {
		if (stack == null || stack.isEmpty() || !(stack.getItem() instanceof ZanpakutoCustomItem))
			return false;
		ZanpakutoVisualState visual = ZanpakutoVisualState.resolve(stack);
		return visual.usesGreatswordModel() && "bork".equals(visual.greatswordBase());
	}

	private static void hideHead(BoneSnapshots snapshots, String boneName) {
		// First person: hide the bone and everything parented under it.
		snapshots.ifPresent(boneName, head -> head.skipRender(true).skipChildrenRender(true));
	}

	@Override
	public void preApplyRenderLayers(RenderPassInfo<HumanoidPlayerGeoRenderState> pass, SubmitNodeCollector collector) {
		// Runs the default pre-layer work first, then submits cloth and stores the result as
		// clothReplacements.
		super.preApplyRenderLayers(pass, collector);
		pass.renderState().clothReplacements = HumanoidPlayerClothLayer.submitGecko(renderInstance, pass, collector);
	}

	@Override
	public void submitRenderTasks(RenderPassInfo<HumanoidPlayerGeoRenderState> pass, OrderedSubmitNodeCollector renderTasks, RenderType renderType) {
		HumanoidPlayerRenderSnapshot appearance = pass.renderState().getGeckolibData(HumanoidPlayerModel.APPEARANCE);
		// The chest can be hidden only when appearance data is present.
		boolean withoutChest = appearance != null && appearance.chestHidden();
		// The lost-soul depth pass needs a collector that is a full SubmitNodeCollector; it reuses
		// the same chest-aware body geometry.
		if (renderType != null && !pass.model().isMissingno() && renderTasks instanceof SubmitNodeCollector tasks
				&& (!pass.renderState().isInvisible && LostSoulLook.faded(LostSoulLook.alpha(pass.renderState())))) {
			LostSoulLook.submitDepth(tasks, pass.poseStack(), getTextureLocation(pass.renderState()), bodyGeometry(pass, withoutChest));
		}
		// A hidden chest draws custom chestless geometry and returns, so the default submission is
		// skipped.
		if (renderType != null && withoutChest && !pass.model().isMissingno()) {
			renderTasks.submitCustomGeometry(pass.poseStack(), renderType, bodyGeometry(pass, true));
			return;
		}
		super.submitRenderTasks(pass, renderTasks, renderType);
	}

	/**
	 * Light, overlay and colour are read when the geometry is built; the lambda itself runs later,
	 * when the collector draws it.
	 */
	private static SubmitNodeCollector.CustomGeometryRenderer bodyGeometry(
			RenderPassInfo<HumanoidPlayerGeoRenderState> pass, boolean withoutChest) {
		int light = pass.packedLight();
		int overlay = pass.packedOverlay();
		int colour = pass.renderColor();
		return (pose, consumer) -> {
			PoseStack poseStack = pass.poseStack();
			// Push and pop restore the pass pose stack after its top is replaced with the pose the
			// collector supplies.
			poseStack.pushPose();
			poseStack.last().set(pose);
			pass.renderPosed(() -> {
				// With the chest visible, the whole model renders in one call.
				if (!withoutChest) {
					pass.model().render(pass, consumer, light, overlay, colour);
					return;
				}
				// Each top-level bone is walked, with chest bones skipped.
				for (GeoBone bone : pass.model().topLevelBones())
					FemaleChestVisibility.renderWithoutChest(pass, bone, consumer, light, overlay, colour);
			});
			poseStack.popPose();
		};
	}

	public void postRenderPass(RenderPassInfo<HumanoidPlayerGeoRenderState> renderPassInfo, SubmitNodeCollector renderTasks) {
	}
}
