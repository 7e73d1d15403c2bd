/*
 * Chooses, for every frame, which locomotion clip the third-person humanoid player model plays,
 * how fast it plays and how long it blends in, based on a per-tick movement snapshot. capture
 * builds an Input from the player's position change, limb speed and movement-handler state, and
 * the render state passes it to update. update gives priority in this order: a character-selection
 * clip, the flight override, an authored weapon action, swimming, a contextual enhanced clip, a
 * fallback jump or fall, and finally the idle, walk or run gait. A RuntimeState on the instance
 * keeps the mode, the swim entry and exit flags, the grounded flag and the smoothed playback speed
 * from one call to the next, so frames must reach the same instance in order. Bow, greatsword and
 * katana helpers can replace the stock clip at each stage.
 */
package net.mcreator.bleachcraft.client.render.player;

import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.animation.state.AnimationTest;
import com.geckolib.animation.state.AnimationTimeline;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.mcreator.bleachcraft.client.MovementAnimationClient;
import net.mcreator.bleachcraft.client.model.player.HumanoidPlayerAnimatable;
import net.mcreator.bleachcraft.client.movement.SmoothMovementClient;
import net.mcreator.bleachcraft.combat.QuincyRangedWeaponProfiles;
import net.mcreator.bleachcraft.item.SpiritBowItem;
import net.mcreator.bleachcraft.movement.AirWalkHandler;
import net.mcreator.bleachcraft.movement.MovementAnimationState;
import net.mcreator.bleachcraft.movement.SmoothMovementHandler;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;

/**
 * Third-person locomotion for the humanoid player.
 *
 * <p>Vanilla limb signals and the observed per-tick displacement select idle,
 * walk, run or swim and scale the clip speed. Authored weapon actions, flight
 * and contextual movement clips (crouch, slide, wall jump, jump, fall) take
 * over the body while they apply.</p>
 */
public final class DefaultHumanoidLocomotion {
	/**
	 * Blend length for gait, fallback jump or fall, and swim changes; some handoffs use 0 instead,
	 * and an active swim exit uses SWIM_EXIT_BLEND_TICKS.
	 */
	static final int MOVEMENT_TRANSITION_TICKS = 3;
	static final int ENHANCED_MOVEMENT_TRANSITION_TICKS = 2;
	/**
	 * World ticks the swim-entry clip may run before the swim loop is forced, even if the entry
	 * was never seen finishing.
	 */
	static final int SWIM_ENTER_SAFETY_TICKS = 60;
	/**
	 * Zero, so a finished swim entry cuts straight to the swim loop.
	 */
	static final int SWIM_HANDOFF_TRANSITION_TICKS = 0;
	/**
	 * While swimExitBlendActive is set, this blend length overrides every other transition choice.
	 */
	static final int SWIM_EXIT_BLEND_TICKS = 5;
	/**
	 * A horizontal step of 0.216 per tick gives a motion ratio of exactly 1 for the walk clip;
	 * RUN_BASE_STEP does the same for run.
	 */
	static final double WALK_BASE_STEP = 0.216D;
	static final double RUN_BASE_STEP = 0.281D;
	/**
	 * A limb signal of 0.864 gives a limb ratio of 1 for walking; running uses 1.0.
	 */
	static final double WALK_BASE_LIMB_SIGNAL = 0.864D;
	static final double RUN_BASE_LIMB_SIGNAL = 1.0D;
	static final double WALK_MIN_PLAYBACK = 0.45D;
	/**
	 * Equals 1 / WALK_BASE_LIMB_SIGNAL, so the largest limb signal (1) maps exactly onto the walk
	 * speed cap.
	 */
	static final double WALK_MAX_PLAYBACK = 1.1574074074074074D;
	static final double RUN_MIN_PLAYBACK = 0.55D;
	static final double RUN_MAX_PLAYBACK = 1.5D;
	/**
	 * A swim step of 0.1 per tick plays the swim loop at SWIM_BASE_PLAYBACK.
	 */
	static final double SWIM_BASE_STEP = 0.1D;
	static final double SWIM_BASE_PLAYBACK = 1.0384615384615385D;
	static final double SWIM_MIN_PLAYBACK = 0.55D;
	static final double SWIM_MAX_PLAYBACK = 2.0D;
	/**
	 * Time constant of the exponential playback filter in smoothPlayback, in animatable-age units.
	 */
	static final double CADENCE_RESPONSE_TICKS = 3D;
	/**
	 * A gap between samples larger than this makes the filter jump straight to the target.
	 */
	static final double CADENCE_STALE_TICKS = 5D;
	/**
	 * moving() holds when either the limb signal or the horizontal step passes its threshold.
	 */
	static final double MOVEMENT_LIMB_THRESHOLD = 0.01D;
	static final double MOVEMENT_DISTANCE_THRESHOLD = 0.004D;
	/**
	 * Upward velocity above 0.05 counts as a real jump when the player is off the ground.
	 */
	static final double JUMP_VELOCITY_THRESHOLD = 0.05D;
	/**
	 * Falling needs a downward velocity below -0.08 or a fall distance above 0.35.
	 */
	static final double FALL_VELOCITY_THRESHOLD = -0.08D;
	static final double FALL_DISTANCE_THRESHOLD = 0.35D;

	/**
	 * Clip names that GeckoLib looks up in the player's animation resource.
	 */
	static final String IDLE_CLIP = "stowed_idle";
	static final String WALK_CLIP = "stowed_walk";
	static final String RUN_CLIP = "stowed_run";
	static final String CROUCH_WALK_CLIP = "stowed_crouch_walk";
	static final String CROUCH_RUN_CLIP = "stowed_crouch_run";
	static final String SWIM_ENTER_CLIP = "bc_swim_enter";
	static final String SWIM_CLIP = "bc_swim";
	static final String CROUCH_CLIP = "stowed_crouch_idle";
	static final String CROUCH_NO_ITEM_CLIP = "crouch_no_item";
	static final String SLIDE_START_CLIP = "slide_start";
	static final String SLIDE_START_NO_ITEM_CLIP = "slide_start_no_item";
	static final String SLIDE_LOOP_CLIP = "slide_loop";
	static final String SLIDE_LOOP_NO_ITEM_CLIP = "slide_loop_no_item";
	static final String SLIDE_END_CLIP = "slide_end";
	static final String SLIDE_END_NO_ITEM_CLIP = "slide_end_no_item";
	static final String WALL_JUMP_FRONT_CLIP = "wall_jump_front";
	static final String WALL_JUMP_FRONT_NO_ITEM_CLIP = "wall_jump_front_no_item";
	static final String WALL_JUMP_LEFT_CLIP = "wall_jump_left";
	static final String WALL_JUMP_LEFT_NO_ITEM_CLIP = "wall_jump_left_no_item";
	static final String WALL_JUMP_RIGHT_CLIP = "wall_jump_right";
	static final String WALL_JUMP_RIGHT_NO_ITEM_CLIP = "wall_jump_right_no_item";
	static final String JUMP_CLIP = "unarmed_jump";
	/**
	 * Several of the no-item and fall names are the same strings as their stock versions, so both
	 * choices resolve to one clip.
	 */
	static final String JUMP_NO_ITEM_CLIP = "unarmed_jump";
	static final String FALLING_CLIP = "unarmed_fall";
	static final String FALL_LOOP_CLIP = "unarmed_fall";
	static final String FALL_LOOP_NO_ITEM_CLIP = "unarmed_fall";
	static final String FALL_RECOVERY_CLIP = "unarmed_land";
	static final String FALL_RECOVERY_NO_ITEM_CLIP = "unarmed_land";
	/**
	 * Gait, crouch, slide-loop and fall-loop states loop; entries, slide start and end, wall jumps
	 * and the jump play once.
	 */
	private static final RawAnimation IDLE = RawAnimation.begin().thenLoop(IDLE_CLIP);
	private static final RawAnimation WALK = RawAnimation.begin().thenLoop(WALK_CLIP);
	private static final RawAnimation RUN = RawAnimation.begin().thenLoop(RUN_CLIP);
	private static final RawAnimation SWIM_ENTER = RawAnimation.begin().thenPlay(SWIM_ENTER_CLIP);
	private static final RawAnimation SWIM = RawAnimation.begin().thenLoop(SWIM_CLIP);
	private static final RawAnimation CROUCH = RawAnimation.begin().thenLoop(CROUCH_CLIP);
	private static final RawAnimation CROUCH_WALK = RawAnimation.begin().thenLoop(CROUCH_WALK_CLIP);
	private static final RawAnimation CROUCH_RUN = RawAnimation.begin().thenLoop(CROUCH_RUN_CLIP);
	private static final RawAnimation CROUCH_NO_ITEM = RawAnimation.begin().thenLoop(CROUCH_NO_ITEM_CLIP);
	private static final RawAnimation SLIDE_START = RawAnimation.begin().thenPlay(SLIDE_START_CLIP);
	private static final RawAnimation SLIDE_START_NO_ITEM = RawAnimation.begin().thenPlay(SLIDE_START_NO_ITEM_CLIP);
	private static final RawAnimation SLIDE_LOOP = RawAnimation.begin().thenLoop(SLIDE_LOOP_CLIP);
	private static final RawAnimation SLIDE_LOOP_NO_ITEM = RawAnimation.begin().thenLoop(SLIDE_LOOP_NO_ITEM_CLIP);
	private static final RawAnimation SLIDE_END = RawAnimation.begin().thenPlay(SLIDE_END_CLIP);
	private static final RawAnimation SLIDE_END_NO_ITEM = RawAnimation.begin().thenPlay(SLIDE_END_NO_ITEM_CLIP);
	private static final RawAnimation WALL_JUMP_FRONT = RawAnimation.begin().thenPlay(WALL_JUMP_FRONT_CLIP);
	private static final RawAnimation WALL_JUMP_FRONT_NO_ITEM = RawAnimation.begin().thenPlay(WALL_JUMP_FRONT_NO_ITEM_CLIP);
	private static final RawAnimation WALL_JUMP_LEFT = RawAnimation.begin().thenPlay(WALL_JUMP_LEFT_CLIP);
	private static final RawAnimation WALL_JUMP_LEFT_NO_ITEM = RawAnimation.begin().thenPlay(WALL_JUMP_LEFT_NO_ITEM_CLIP);
	private static final RawAnimation WALL_JUMP_RIGHT = RawAnimation.begin().thenPlay(WALL_JUMP_RIGHT_CLIP);
	private static final RawAnimation WALL_JUMP_RIGHT_NO_ITEM = RawAnimation.begin().thenPlay(WALL_JUMP_RIGHT_NO_ITEM_CLIP);
	private static final RawAnimation JUMP = RawAnimation.begin().thenPlay(JUMP_CLIP);
	private static final RawAnimation JUMP_NO_ITEM = RawAnimation.begin().thenPlay(JUMP_NO_ITEM_CLIP);
	private static final RawAnimation FALLING = RawAnimation.begin().thenLoop(FALLING_CLIP);
	private static final RawAnimation FALL_LOOP = RawAnimation.begin().thenLoop(FALL_LOOP_CLIP);
	private static final RawAnimation FALL_LOOP_NO_ITEM = RawAnimation.begin().thenLoop(FALL_LOOP_NO_ITEM_CLIP);
	/**
	 * Landing holds on its last frame instead of ending, so it stays posed until the state
	 * changes.
	 */
	private static final RawAnimation FALL_RECOVERY = RawAnimation.begin().thenPlayAndHold(FALL_RECOVERY_CLIP);
	private static final RawAnimation FALL_RECOVERY_NO_ITEM = RawAnimation.begin().thenPlayAndHold(FALL_RECOVERY_NO_ITEM_CLIP);
	/**
	 * Lists every clip name this class may request, returned by runtimeClipNames; Set.copyOf drops
	 * repeated names such as the shared fall clip and gives an unmodifiable set.
	 */
	private static final Set<String> RUNTIME_CLIPS = Set.copyOf(List.of(
			IDLE_CLIP,
			WALK_CLIP,
			RUN_CLIP,
			SWIM_ENTER_CLIP,
			SWIM_CLIP,
			CROUCH_CLIP,
			CROUCH_NO_ITEM_CLIP,
			CROUCH_WALK_CLIP,
			CROUCH_RUN_CLIP,
			SLIDE_START_CLIP,
			SLIDE_START_NO_ITEM_CLIP,
			SLIDE_LOOP_CLIP,
			SLIDE_LOOP_NO_ITEM_CLIP,
			SLIDE_END_CLIP,
			SLIDE_END_NO_ITEM_CLIP,
			WALL_JUMP_FRONT_CLIP,
			WALL_JUMP_FRONT_NO_ITEM_CLIP,
			WALL_JUMP_LEFT_CLIP,
			WALL_JUMP_LEFT_NO_ITEM_CLIP,
			WALL_JUMP_RIGHT_CLIP,
			WALL_JUMP_RIGHT_NO_ITEM_CLIP,
			JUMP_CLIP,
			JUMP_NO_ITEM_CLIP,
			FALLING_CLIP,
			FALL_LOOP_CLIP,
			FALL_LOOP_NO_ITEM_CLIP,
			FALL_RECOVERY_CLIP,
			FALL_RECOVERY_NO_ITEM_CLIP,
			"unarmed_land_run"));

	/**
	 * Per-instance memory between frames; every branch of update either advances it or resets it.
	 */
	private final RuntimeState state = new RuntimeState();
	/**
	 * Helpers for the flight pose, weapon actions and weapon-specific gait blends, kept on the
	 * instance so their own state lasts across frames.
	 */
	private final PlayerFlightLocomotion flight = new PlayerFlightLocomotion();
	private final HumanoidWeaponAnimations weapons = new HumanoidWeaponAnimations();
	private final QuincyBowLocomotion bowLocomotion = new QuincyBowLocomotion();
	private final GreatswordLocomotion greatswordLocomotion = new GreatswordLocomotion();

	/**
	 * Runs once per animation frame. A character-selection clip wins first and flight second.
	 * Otherwise updateLocomotion picks the clip, and flight.leave is called afterwards with the
	 * current time on every frame that is not in flight.
	 */
	public PlayState update(AnimationTest<HumanoidPlayerAnimatable> test) {
		if (test.renderState() instanceof HumanoidPlayerGeoRenderState selectionState
				&& CharacterSelectionAnimation.contains(selectionState.characterSelectionClip)) {
			// No blend and normal speed, so the selection clip appears at once and is then placed
			// by the seek below.
			test.controller().setTransitionTicks(0);
			test.controller().setAnimationSpeed(1.0D);
			test.setAnimation(RawAnimation.begin().thenLoop(selectionState.characterSelectionClip));
			// Seeking to a given number of seconds needs the smooth controller; a plain controller
			// plays the clip from its own clock.
			if (test.controller() instanceof SmoothAnimationController<?> smoothSelection) {
				smoothSelection.seekSwordActionToSeconds(0L, selectionState.characterSelectionClip,
						selectionState.characterSelectionSeconds);
			}
			return PlayState.CONTINUE;
		}
		// The flight override preempts every authored gait clip.
		if (test.renderState() instanceof HumanoidPlayerGeoRenderState flightState
				&& PlayerFlightLocomotion.ownsPose(flightState)) {
			// Clears locomotion state as an authored action does, but sets wasGrounded to true. On
			// the first frame after flight, an airborne player therefore looks like they just left
			// the ground, and applyFallbackAirborne plays a jump or fall.
			bowLocomotion.reset();
			greatswordLocomotion.reset();
			state.mode = Mode.NONE;
			state.enhancedMovementStartTick = Long.MIN_VALUE;
			state.swimEnterStartTick = Long.MIN_VALUE;
			state.swimEnterObservedRunning = false;
			state.swimExitBlendActive = false;
			state.swimExitForcedFall = false;
			state.movementSuppressedByAction = false;
			state.wasGrounded = true;
			resetCadence();
			return flight.play(test, flightState.flightInput);
		}

		PlayState result = updateLocomotion(test);
		// The geo render state's game time is used when it is present; otherwise the animatable
		// age is used.
		double now = test.renderState() instanceof HumanoidPlayerGeoRenderState geo
				? geo.animationGameTime : test.renderState().getAnimatableAge();
		flight.leave(test, now);
		return result;
	}
	/**
	 * Runs on every frame that is not in flight and returns as soon as one stage owns the body.
	 * The stages, in order, are the weapon action, swimming, the enhanced clip, the fallback
	 * airborne clip, and the ground gait.
	 */
	private PlayState updateLocomotion(AnimationTest<HumanoidPlayerAnimatable> test) {
		// Any other render state falls back to Input.IDLE: alive, grounded and not moving, which
		// leads to the idle gait.
		Input input = test.renderState() instanceof HumanoidPlayerGeoRenderState geo
				? geo.locomotionInput()
				: Input.IDLE;
		HumanoidWeaponAnimations.Input weaponInput = test.renderState() instanceof HumanoidPlayerGeoRenderState geo
				? geo.weaponInput()
				: null;
		double animatableAge = test.renderState().getAnimatableAge();
		// A weapon action takes the whole body unless a bow shooting pose or a kit upper-body pose
		// sits on top of the gait, in which case the gait code below keeps running.
		if (HumanoidWeaponAnimations.ownsAuthoredAction(weaponInput)
				&& !QuincyBowShootingPose.layersOverGait(weaponInput, input)
				&& !KitUpperBodyPose.layersOverGait(test.renderState())) {
			// An authored action owns the whole body; clear all locomotion state.
			bowLocomotion.reset();
			greatswordLocomotion.reset();
			state.mode = Mode.NONE;
			state.enhancedMovementStartTick = Long.MIN_VALUE;
			state.swimEnterStartTick = Long.MIN_VALUE;
			state.swimEnterObservedRunning = false;
			state.swimExitBlendActive = false;
			state.swimExitForcedFall = false;
			// Copied from the input so that the ground-to-air check after the action compares
			// against the real grounded state.
			state.wasGrounded = input.grounded();
			// Remembered so the next gait frame knows it is leaving an action.
			state.movementSuppressedByAction = true;
			resetCadence();
			return weapons.updateActions(test);
		}

		// True only on the first gait frame after an action; it is read once and cleared here.
		boolean leftAuthoredAction = state.movementSuppressedByAction;
		state.movementSuppressedByAction = false;

		// aquaticSwimming needs the player alive, not riding, swimming and in water. Setting
		// wasGrounded to true means that leaving the water while airborne reaches the
		// ground-to-air branch in applyFallbackAirborne.
		if (input.aquaticSwimming()) {
			state.wasGrounded = true;
			return applySwimming(test, input, animatableAge);
		}
		// The first frame out of the water starts the swim-exit blend and clears the swim mode.
		if (isSwimState(state.mode)) {
			beginSwimExit();
		}

		Mode enhancedMovement = enhancedMovementMode(input.movementState());
		boolean releasedCompletedEnhanced = false;
		if (enhancedMovement != Mode.NONE) {
			// Chosen before the completion check, because completion compares the controller's
			// current clip with this exact animation.
			RawAnimation enhancedAnimation = enhancedAnimationFor(enhancedMovement, input, weaponInput,
					bowVariant(test), borkGreatsword(test));
			// The pair (mode, start tick) remembers a one-shot that has already finished. For
			// example, a jump starting at tick 100 plays once; after it ends, later frames still
			// reporting tick 100 skip past it, and a new start at tick 130 plays it again.
			boolean alreadyReleased = state.releasedEnhancedMode == enhancedMovement
					&& state.releasedEnhancedStartTick == input.movementStartTick();
			boolean completedCurrentStart = state.mode == enhancedMovement
					&& state.enhancedMovementStartTick == input.movementStartTick()
					&& completedEnhancedMovement(test, enhancedMovement, enhancedAnimation);
			if (alreadyReleased || completedCurrentStart) {
				// Non-looping clips are one-shots: once the current start has
				// finished, release it until the next start.
				releasedCompletedEnhanced = true;
				if (!alreadyReleased) {
					state.releasedEnhancedMode = enhancedMovement;
					state.releasedEnhancedStartTick = input.movementStartTick();
				}
			} else {
				// The enhanced clip is still running or has not started, so it owns this frame.
				return applyEnhancedMovement(test, input, enhancedMovement);
			}
		}

		// Both flags read state.mode before the next step clears an enhanced mode, so this order
		// must be kept.
		final boolean leftEnhancedAirborne = isEnhancedAirborneState(state.mode)
				|| leftAuthoredAction;
		boolean landingFromAirborne = input.grounded()
				&& (isEnhancedAirborneState(state.mode) || state.mode == Mode.JUMP || state.mode == Mode.FALLING);
		if (isEnhancedMovementState(state.mode)) {
			// A contextual clip that no longer applies is left immediately.
			state.mode = Mode.NONE;
			state.enhancedMovementStartTick = Long.MIN_VALUE;
		}

		// A completed airborne one-shot, such as a wall jump that has finished while the player is
		// still in the air, forces the fall clip even without the falling thresholds.
		if (applyFallbackAirborne(test, input, leftEnhancedAirborne,
				releasedCompletedEnhanced && isEnhancedAirborneState(enhancedMovement))) {
			return PlayState.CONTINUE;
		}

		// Each stage receives the choice made before it, so the greatsword stage wins over the bow
		// stage, which wins over the weapon stage, wherever they substitute a clip.
		Mode target = groundMode(input);
		RawAnimation animation = HumanoidWeaponAnimations.locomotionAnimation(weaponInput, target, animationFor(target));
		animation = bowLocomotion.select(weaponInput, target, state.mode, animation,
				test.renderState() instanceof HumanoidPlayerGeoRenderState bowState
						? bowState.bowVariant : null);
		animation = greatswordLocomotion.select(weaponInput, target, state.mode, animation,
				borkGreatsword(test));
		// Crouch gaits are tried in order (katana, greatsword, then stowed), and the first one
		// that is not null replaces the gait clip.
		RawAnimation crouchGait = KatanaLocomotionClips.crouchGait(
				target, input, weaponInput,
				test.renderState() instanceof HumanoidPlayerGeoRenderState sneakState
						&& sneakState.sneaking);
		if (crouchGait == null) {
			crouchGait = GreatswordLocomotionClips.crouchGait(
					target, input, weaponInput,
					test.renderState() instanceof HumanoidPlayerGeoRenderState greatswordSneakState
							&& greatswordSneakState.sneaking,
					borkGreatsword(test));
		}
		if (crouchGait == null) {
			crouchGait = stowedCrouchGait(target, input, weaponInput,
					test.renderState() instanceof HumanoidPlayerGeoRenderState stowedSneakState
							&& stowedSneakState.sneaking);
		}
		if (crouchGait != null) {
			animation = crouchGait;
		}
		AnimationController<HumanoidPlayerAnimatable> controller = test.controller();
		ZanpakutoLocomotionPose.selectLocomotion(test.renderState(), target);
		boolean katanaLocomotion = weaponInput != null
				&& weaponInput.family() == HumanoidWeaponAnimations.Family.KATANA
				&& HumanoidWeaponAnimations.ownsWeaponStance(weaponInput);
		// Realign the katana gait clock after an action or a clip change.
		boolean alignKatanaLocomotion = katanaLocomotion
				&& (leftAuthoredAction || !test.isCurrentAnimation(animation));
		// Zanpakuto pose handoffs switch without a transition blend.
		boolean quaternionPoseHandoff = ZanpakutoLocomotionPose.ownsLocomotionHandoff(test.renderState());
		// The swim-exit blend ends once the target clip is current and the controller has finished
		// blending into it.
		if (state.swimExitBlendActive && test.isCurrentAnimation(animation) && !controller.isTransitioning()) {
			state.swimExitBlendActive = false;
		}
		// Because && binds tighter than ||, a zero blend applies for a zanpakuto handoff, for a
		// katana landing from the air, or for the first frame after an action with a katana (or
		// while leaving one). Otherwise the blend is 3 ticks. An active swim exit overrides all of
		// these with 5 ticks.
		controller.setTransitionTicks(state.swimExitBlendActive
				? SWIM_EXIT_BLEND_TICKS
				: quaternionPoseHandoff
				|| landingFromAirborne && katanaLocomotion
				|| leftAuthoredAction && weaponInput != null
				&& (weaponInput.family() == HumanoidWeaponAnimations.Family.KATANA
				|| ZanpakutoLocomotionPose.leavingKatana(test.renderState()))
						? 0
						: MOVEMENT_TRANSITION_TICKS);
		double playbackSpeed;
		// Idle plays at normal speed and clears the filter, so the next movement starts from its
		// own target speed.
		if (target == Mode.IDLE) {
			resetCadence();
			playbackSpeed = 1.0D;
		} else {
			// For example, walking with step 0.108 and limb 0.5 gives a target of about 0.579,
			// which the filter then approaches over several frames.
			double targetSpeed = calculateGroundPlayback(target == Mode.RUN, input.horizontalStep(), input.limbSignal());
			playbackSpeed = smoothPlayback(state, target, targetSpeed, animatableAge);
		}

		// Crouch gaits keep the computed speed; other gaits may be rescaled by the weapon helper.
		controller.setAnimationSpeed(crouchGait != null ? playbackSpeed : HumanoidWeaponAnimations.locomotionSpeed(
				weaponInput, target, playbackSpeed));
		test.setAnimation(animation);
		// The greatsword moving blend advances only when no crouch gait has replaced the clip.
		bowLocomotion.advanceMovingBlend(controller, animatableAge);
		if (crouchGait == null) {
			greatswordLocomotion.advanceMovingBlend(controller, animatableAge);
		}
		if (katanaLocomotion && crouchGait == null
				&& controller instanceof SmoothAnimationController<?> smoothLocomotion
				&& test.renderState() instanceof HumanoidPlayerGeoRenderState loco) {
			// A new token value marks a fresh alignment for synchronizeLoopToSeconds; on other
			// frames the same token is passed again.
			if (alignKatanaLocomotion) {
				state.zanpakutoLocomotionClockToken++;
			}
			// Keep the katana loop in phase with the game time of this render state.
			smoothLocomotion.synchronizeLoopToSeconds(
					state.zanpakutoLocomotionClockToken, ZanpakutoLocomotionPose.clip(target),
					ZanpakutoLocomotionPose.phaseSeconds(target, loco.animationGameTime));
		}
		// Commits the gait. enhancedMovementStartTick is cleared so that a later enhanced start is
		// never mistaken for a restart.
		state.mode = target;
		state.enhancedMovementStartTick = Long.MIN_VALUE;
		state.wasGrounded = input.grounded();
		// A fall forced by leaving the water ends only when the player is on the ground.
		if (input.grounded()) {
			state.swimExitForcedFall = false;
		}
		return PlayState.CONTINUE;
	}

	/**
	 * Recent horizontal steps of remote players, averaged over consecutive ticks.
	 */
	private static final Map<AbstractClientPlayer, RemoteSteps> REMOTE_STEPS = new WeakHashMap<>();
	static final int REMOTE_STEP_WINDOW = 4;

	/**
	 * A fixed ring buffer of the last REMOTE_STEP_WINDOW step samples, plus the tick of the newest
	 * sample.
	 */
	static final class RemoteSteps {
		final double[] steps = new double[REMOTE_STEP_WINDOW];
		int count, next, lastTick = Integer.MIN_VALUE;
		/**
		 * Adds at most one sample per tick, so several frames within one tick get the same
		 * average. For example, ticks 10, 11 and 12 with steps 0.2, 0.0 and 0.2 give about 0.133.
		 * Tick 14 then breaks the run, so the buffer restarts and returns 0.2.
		 */
		double add(int tick, double step) {
			if (tick != lastTick) {
				// Only consecutive ticks are averaged; a gap starts a new run.
				if (tick != lastTick + 1) {
					// Restarting at index 0 keeps the filled slots in 0..count-1 until the buffer
					// wraps, after which every slot holds a sample.
					count = 0;
					next = 0;
				}
				lastTick = tick;
				steps[next] = step;
				next = (next + 1) % steps.length;
				count = Math.min(steps.length, count + 1);
			}
			double sum = 0D;
			for (int i = 0; i < count; i++) sum += steps[i];
			// An empty window returns the raw step rather than dividing by zero.
			return count == 0 ? step : sum / count;
		}
	}

	/**
	 * Measures movement since the previous tick position (xo/yo/zo). The local player uses the raw
	 * horizontal step; remote players use the windowed average.
	 */
	static Input capture(AbstractClientPlayer player, float walkAnimationSpeed) {
		// Movement since the previous tick position.
		double dx = player.getX() - player.xo;
		double dy = player.getY() - player.yo;
		double dz = player.getZ() - player.zo;
		double horizontalStep = Math.sqrt(dx * dx + dz * dz);
		if (!(player instanceof LocalPlayer)) {
			horizontalStep = REMOTE_STEPS.computeIfAbsent(player, ignored -> new RemoteSteps())
					.add(player.tickCount, horizontalStep);
		}
		// Includes vertical movement and is used only for swim speed.
		double spatialStep = Math.sqrt(dx * dx + dy * dy + dz * dz);
		boolean inWater = player.isInWater();
		// Water, no-gravity, air walking and a smooth step-down all count as grounded, so they
		// never start the fallback jump or fall.
		boolean grounded = player.onGround() || inWater || player.isNoGravity()
				|| AirWalkHandler.isAirWalkAnimationActive(player)
				|| SmoothMovementHandler.isSmoothStepDownTransitionActive(player);
		// With no active movement entry, the state is NONE and the start tick is Long.MIN_VALUE.
		MovementAnimationClient.Entry movement = MovementAnimationClient.getActiveState(player);
		return new Input(
				horizontalStep,
				spatialStep,
				walkAnimationSpeed,
				player.getDeltaMovement().y,
				player.fallDistance,
				runRequested(player),
				player.isAlive(),
				player.isPassenger(),
				player.isSwimming(),
				inWater,
				grounded,
				usesNoItemMovementVariant(HumanoidWeaponAnimations.displayedMainHand(player)),
				movement == null ? MovementAnimationState.NONE : movement.state,
				movement == null ? Long.MIN_VALUE : movement.startGameTime,
				player.level().getGameTime());
	}

	/**
	 * Takes the larger of the motion ratio and the limb ratio, caps it, then clamps it. For
	 * example, running with step 0.4 and limb 1.0 gives 1.423 against 1.0, so the result is 1.423,
	 * under the 1.5 cap.
	 */
	static double calculateGroundPlayback(boolean sprinting, double horizontalStep, double limbSignal) {
		double baseStep = sprinting ? RUN_BASE_STEP : WALK_BASE_STEP;
		double baseLimbSignal = sprinting ? RUN_BASE_LIMB_SIGNAL : WALK_BASE_LIMB_SIGNAL;
		// For walking, the cap 1 / 0.864 is the same value as WALK_MAX_PLAYBACK; for running, the
		// cap is RUN_MAX_PLAYBACK. In both cases the cap matches the clamp's upper bound.
		double maxSourceRatio = sprinting ? RUN_MAX_PLAYBACK : 1D / baseLimbSignal;
		double normalizedByMotion = finiteNonNegative(horizontalStep) / baseStep;
		// The limb signal's sign is ignored, its size is capped at 1, and a non-finite value
		// counts as 0.
		double normalizedByLimb = Math.min(Math.abs(finiteOr(limbSignal, 0D)), 1D) / baseLimbSignal;
		double sourceRatio = Math.min(maxSourceRatio, Math.max(normalizedByMotion, normalizedByLimb));
		return clampFinite(sourceRatio, sprinting ? RUN_MIN_PLAYBACK : WALK_MIN_PLAYBACK,
				sprinting ? RUN_MAX_PLAYBACK : WALK_MAX_PLAYBACK, 1D);
	}

	/**
	 * Scales linearly from the base step. For example, 0.15 gives about 1.558, while 0.05 gives
	 * about 0.519, which is raised to the 0.55 floor; a non-finite result falls back to the base
	 * speed.
	 */
	static double calculateSwimPlayback(double spatialStep) {
		double target = finiteNonNegative(spatialStep) / SWIM_BASE_STEP * SWIM_BASE_PLAYBACK;
		return clampFinite(target, SWIM_MIN_PLAYBACK, SWIM_MAX_PLAYBACK, SWIM_BASE_PLAYBACK);
	}

	static Set<String> runtimeClipNames() {
		return RUNTIME_CLIPS;
	}

	/**
	 * null and any movement state not listed here map to NONE, which means no enhanced clip.
	 */
	static Mode enhancedMovementMode(MovementAnimationState movementState) {
		if (movementState == null) {
			return Mode.NONE;
		}
		return switch (movementState) {
			case CROUCH -> Mode.ENHANCED_CROUCH;
			case SLIDE_START -> Mode.ENHANCED_SLIDE_START;
			case SLIDE_LOOP -> Mode.ENHANCED_SLIDE_LOOP;
			case SLIDE_END -> Mode.ENHANCED_SLIDE_END;
			case WALL_JUMP_FRONT -> Mode.ENHANCED_WALL_JUMP_FRONT;
			case WALL_JUMP_LEFT -> Mode.ENHANCED_WALL_JUMP_LEFT;
			case WALL_JUMP_RIGHT -> Mode.ENHANCED_WALL_JUMP_RIGHT;
			case JUMP -> Mode.ENHANCED_JUMP;
			case FALL_LOOP -> Mode.ENHANCED_FALL_LOOP;
			case FALL_RECOVERY -> Mode.ENHANCED_FALL_RECOVERY;
			default -> Mode.NONE;
		};
	}

	/**
	 * Water and grounded states never count as jumping or falling. For example, a vertical
	 * velocity of -0.05 with a fall distance of 0.2 is neither.
	 */
	static boolean isActuallyJumping(Input input) {
		return input != null
				&& !input.grounded()
				&& !input.inWater()
				&& input.verticalVelocity() > JUMP_VELOCITY_THRESHOLD;
	}

	static boolean isActuallyFalling(Input input) {
		return input != null
				&& !input.grounded()
				&& !input.inWater()
				&& (input.verticalVelocity() < FALL_VELOCITY_THRESHOLD
						|| input.fallDistance() > FALL_DISTANCE_THRESHOLD);
	}

	/**
	 * Not moving gives idle; otherwise the sprint request picks run over walk.
	 */
	static Mode groundMode(Input input) {
		return !input.moving() ? Mode.IDLE : input.sprinting() ? Mode.RUN : Mode.WALK;
	}

	/**
	 * The sprinting flag in Input comes from the smooth movement client's run request.
	 */
	static boolean runRequested(AbstractClientPlayer player) {
		return SmoothMovementClient.isRunAnimationRequested(player);
	}

	/**
	 * Plays a contextual clip at normal speed with a 2-tick blend (5 during a swim exit, 0 for a
	 * zanpakuto handoff), and clears the weapon gait blends and the cadence filter.
	 */
	private PlayState applyEnhancedMovement(AnimationTest<HumanoidPlayerAnimatable> test, Input input, Mode target) {
		bowLocomotion.reset();
		greatswordLocomotion.reset();
		AnimationController<HumanoidPlayerAnimatable> controller = test.controller();
		ZanpakutoLocomotionPose.selectLocomotion(test.renderState(), target);
		RawAnimation animation = enhancedAnimationFor(target, input,
				test.renderState() instanceof HumanoidPlayerGeoRenderState geo
						? geo.weaponInput() : null, bowVariant(test), borkGreatsword(test));
		// The same mode with a different start tick means a new action, so the clip starts again
		// from its first frame instead of carrying on.
		boolean restartedSameClip = shouldRestartEnhancedMovement(
				state.mode, state.enhancedMovementStartTick, target, input.movementStartTick());
		if (restartedSameClip) {
			// A new start of the same clip restarts it from its first frame.
			if (controller instanceof SmoothAnimationController<?> smooth) {
				// The smooth controller restarts just this animation; any other controller is
				// reset as a whole.
				smooth.restartAnimation(animation);
			} else {
				controller.reset();
			}
		}
		controller.setTransitionTicks(state.swimExitBlendActive
				? SWIM_EXIT_BLEND_TICKS
				: ZanpakutoLocomotionPose.ownsLocomotionHandoff(test.renderState()) ? 0
				: ENHANCED_MOVEMENT_TRANSITION_TICKS);
		controller.setAnimationSpeed(1D);
		test.setAnimation(animation);
		// Checked after setAnimation, so the blend flag can clear on the frame the clip becomes
		// current.
		if (state.swimExitBlendActive && test.isCurrentAnimation(animation) && !controller.isTransitioning()) {
			state.swimExitBlendActive = false;
		}
		state.mode = target;
		// Stored so the next frame can tell a continuation from a restart, and so completion can
		// be tied to this start.
		state.enhancedMovementStartTick = input.movementStartTick();
		state.wasGrounded = input.grounded();
		state.swimExitForcedFall = false;
		resetCadence();
		return PlayState.CONTINUE;
	}

	/**
	 * Looping modes never count as complete. A one-shot is complete when it is the current clip
	 * and either the controller reports it finished or the timeline time has reached the last
	 * animation end.
	 */
	private static boolean completedEnhancedMovement(AnimationTest<HumanoidPlayerAnimatable> test,
			Mode target, RawAnimation animation) {
		AnimationController<HumanoidPlayerAnimatable> controller = test.controller();
		AnimationTimeline timeline = controller.getTimeline();
		return !isLoopingEnhancedMovement(target)
				&& test.isCurrentAnimation(animation)
				&& (controller.hasAnimationFinished()
						|| timeline != null && controller.getCurrentTimelineTime() >= timeline.lastAnimationEndTime());
	}

	/**
	 * Restart only when the same enhanced mode receives a new start tick.
	 */
	static boolean shouldRestartEnhancedMovement(Mode previousMode, long previousStartTick,
			Mode target, long startTick) {
		// Only enhanced modes restart; gait, swim and fallback modes never do.
		return isEnhancedMovementState(target) && previousMode == target && previousStartTick != startTick;
	}

	/**
	 * Returns true when it has played a jump or fall clip, in which case the caller stops. Checks
	 * run in this order: an ongoing jump, an ongoing fall, leaving an enhanced airborne clip or an
	 * action, and then the first frame after leaving the ground.
	 */
	private boolean applyFallbackAirborne(AnimationTest<HumanoidPlayerAnimatable> test, Input input,
			boolean leftEnhancedAirborne, boolean releasedCompletedAirborne) {
		AnimationController<HumanoidPlayerAnimatable> controller = test.controller();
		boolean actuallyFalling = isActuallyFalling(input);
		if (state.mode == Mode.JUMP) {
			// The fallback jump stays until its clip ends or the player lands.
			if (!input.grounded() && !controller.hasAnimationFinished()) {
				playFallbackAirborne(test, Mode.JUMP, JUMP);
				state.wasGrounded = false;
				return true;
			}

			// Once the jump clip has finished, fall if descending, otherwise
			// return to the ground gait.
			state.mode = Mode.NONE;

			if (!input.grounded() && actuallyFalling) {
				playFallbackAirborne(test, Mode.FALLING, FALLING);
				state.wasGrounded = false;
				return true;
			}
		}

		if (state.mode == Mode.FALLING) {
			// A fall forced by leaving the water continues even when neither falling threshold is
			// met.
			if (!input.grounded() && (actuallyFalling || state.swimExitForcedFall)) {
				playFallbackAirborne(test, Mode.FALLING, FALLING);
				state.wasGrounded = false;
				return true;
			}

			state.mode = Mode.NONE;
			state.swimExitForcedFall = false;
		}

		// After an airborne enhanced clip or an action, an airborne player falls if descending, or
		// always falls when a completed airborne one-shot was just released.
		if ((leftEnhancedAirborne || releasedCompletedAirborne)
				&& !input.grounded()
				&& (actuallyFalling || releasedCompletedAirborne)) {
			playFallbackAirborne(test, Mode.FALLING, FALLING);
			state.wasGrounded = false;
			return true;
		}

		// Fires only on the first airborne frame, because wasGrounded is cleared here.
		if (state.wasGrounded && !input.grounded()) {
			state.wasGrounded = false;

			if (isActuallyJumping(input)) {
				playFallbackAirborne(test, Mode.JUMP, JUMP);
				return true;
			}

			// For example, stepping out of the water into the air with a vertical velocity of 0
			// meets no falling threshold, but the active exit blend still plays the fall and sets
			// swimExitForcedFall until the player lands.
			if (actuallyFalling || state.swimExitBlendActive) {
				state.swimExitForcedFall = !actuallyFalling;
				playFallbackAirborne(test, Mode.FALLING, FALLING);
				return true;
			}
		} else {
			state.wasGrounded = input.grounded();
		}

		return false;
	}

	/**
	 * Picks a bow variant, then a greatsword variant, and otherwise the given stock clip. Airborne
	 * clips play at normal speed and clear the cadence filter.
	 */
	private void playFallbackAirborne(AnimationTest<HumanoidPlayerAnimatable> test, Mode target, RawAnimation animation) {
		bowLocomotion.reset();
		greatswordLocomotion.reset();
		AnimationController<HumanoidPlayerAnimatable> controller = test.controller();
		ZanpakutoLocomotionPose.selectLocomotion(test.renderState(), target);
		controller.setTransitionTicks(state.swimExitBlendActive
				? SWIM_EXIT_BLEND_TICKS
				: ZanpakutoLocomotionPose.ownsLocomotionHandoff(test.renderState()) ? 0
				: MOVEMENT_TRANSITION_TICKS);
		controller.setAnimationSpeed(1D);
		RawAnimation bow = QuincyBowReadyClips.airborne(target,
				test.renderState() instanceof HumanoidPlayerGeoRenderState geo
						? geo.weaponInput() : null, bowVariant(test));
		if (bow == null) {
			bow = GreatswordLocomotionClips.airborne(
					target,
					test.renderState() instanceof HumanoidPlayerGeoRenderState geo
							? geo.weaponInput() : null,
					borkGreatsword(test));
		}
		test.setAnimation(bow != null ? bow : animation);
		state.mode = target;
		state.enhancedMovementStartTick = Long.MIN_VALUE;
		resetCadence();
	}

	private static SpiritBowItem.Variant bowVariant(AnimationTest<HumanoidPlayerAnimatable> test) {
		return test.renderState() instanceof HumanoidPlayerGeoRenderState geo ? geo.bowVariant : null;
	}

	/**
	 * Only for sneaking with no weapon stance, and only while walking or running. Running, or a
	 * step above 0.10, picks the crouch-run clip; for example, walking at 0.12 also gets
	 * crouch-run.
	 */
	static RawAnimation stowedCrouchGait(Mode mode, Input movement,
			HumanoidWeaponAnimations.Input weapon, boolean sneaking) {
		if (!sneaking || movement == null || HumanoidWeaponAnimations.ownsWeaponStance(weapon)) {
			return null;
		}
		if (mode != Mode.WALK && mode != Mode.RUN) {
			return null;
		}
		return mode == Mode.RUN || movement.horizontalStep() > 0.10D
				? CROUCH_RUN
				: CROUCH_WALK;
	}

	private static boolean borkGreatsword(AnimationTest<HumanoidPlayerAnimatable> test) {
		return test.renderState() instanceof HumanoidPlayerGeoRenderState geo
				&& geo.borkGreatsword;
	}

	/**
	 * Shorter overloads pass no bow variant and no borkGreatsword flag.
	 */
	static RawAnimation enhancedAnimationFor(Mode mode, Input input,
			HumanoidWeaponAnimations.Input weapon) {
		return enhancedAnimationFor(mode, input, weapon, null, false);
	}

	static RawAnimation enhancedAnimationFor(Mode mode, Input input,
			HumanoidWeaponAnimations.Input weapon,
			SpiritBowItem.Variant bowVariant) {
		return enhancedAnimationFor(mode, input, weapon, bowVariant, false);
	}

	static RawAnimation enhancedAnimationFor(Mode mode, Input input,
			HumanoidWeaponAnimations.Input weapon,
			SpiritBowItem.Variant bowVariant,
			boolean borkGreatsword) {
		// Checks the bow, greatsword and katana variants in that order; if none applies, the stock
		// clip is used. The stock fallback reads input, so input must not be null when it is
		// reached.
		RawAnimation bow = QuincyBowReadyClips.enhanced(mode, input, weapon, bowVariant);
		if (bow != null) return bow;
		RawAnimation greatsword = GreatswordLocomotionClips.enhanced(
				mode, input, weapon, borkGreatsword);
		if (greatsword != null) return greatsword;
		RawAnimation katana = KatanaLocomotionClips.enhanced(mode, input, weapon);
		return katana != null ? katana : enhancedMovementAnimation(mode, input.noItemMovementVariant());
	}

	/**
	 * Throws for any mode that is not enhanced; the callers here pass only modes produced by
	 * enhancedMovementMode other than NONE.
	 */
	static RawAnimation enhancedMovementAnimation(Mode mode, boolean noItemVariant) {
		return switch (mode) {
			case ENHANCED_CROUCH -> noItemVariant ? CROUCH_NO_ITEM : CROUCH;
			case ENHANCED_SLIDE_START -> noItemVariant ? SLIDE_START_NO_ITEM : SLIDE_START;
			case ENHANCED_SLIDE_LOOP -> noItemVariant ? SLIDE_LOOP_NO_ITEM : SLIDE_LOOP;
			case ENHANCED_SLIDE_END -> noItemVariant ? SLIDE_END_NO_ITEM : SLIDE_END;
			case ENHANCED_WALL_JUMP_FRONT -> noItemVariant ? WALL_JUMP_FRONT_NO_ITEM : WALL_JUMP_FRONT;
			case ENHANCED_WALL_JUMP_LEFT -> noItemVariant ? WALL_JUMP_LEFT_NO_ITEM : WALL_JUMP_LEFT;
			case ENHANCED_WALL_JUMP_RIGHT -> noItemVariant ? WALL_JUMP_RIGHT_NO_ITEM : WALL_JUMP_RIGHT;
			case ENHANCED_JUMP -> noItemVariant ? JUMP_NO_ITEM : JUMP;
			case ENHANCED_FALL_LOOP -> noItemVariant ? FALL_LOOP_NO_ITEM : FALL_LOOP;
			case ENHANCED_FALL_RECOVERY -> noItemVariant ? FALL_RECOVERY_NO_ITEM : FALL_RECOVERY;
			default -> throw new IllegalArgumentException("Not an enhanced movement mode: " + mode);
		};
	}

	/**
	 * A null or empty stack never uses the no-item clips.
	 */
	private static boolean usesNoItemMovementVariant(ItemStack stack) {
		// Bows and Quincy guns use the no-item movement clips.
		return stack != null && !stack.isEmpty()
				&& (stack.getItem().getUseAnimation(stack) == ItemUseAnimation.BOW
				|| QuincyRangedWeaponProfiles.isQuincyGunStack(stack));
	}

	/**
	 * The first swim frame starts the one-shot entry. The entry is held until it has been seen
	 * running and has then finished, or until the safety timeout; after that the swim loop plays
	 * at a filtered speed.
	 */
	private PlayState applySwimming(AnimationTest<HumanoidPlayerAnimatable> test, Input input, double animatableAge) {
		AnimationController<HumanoidPlayerAnimatable> controller = test.controller();
		state.swimExitBlendActive = false;
		state.swimExitForcedFall = false;
		state.enhancedMovementStartTick = Long.MIN_VALUE;
		if (!isSwimState(state.mode)) {
			state.mode = Mode.SWIM_ENTER;
			state.swimEnterStartTick = input.worldTick();
			state.swimEnterObservedRunning = false;
			resetCadence();
			controller.setTransitionTicks(MOVEMENT_TRANSITION_TICKS);
			controller.setAnimationSpeed(1D);
			test.setAnimation(SWIM_ENTER);
			return PlayState.CONTINUE;
		}

		if (state.mode == Mode.SWIM_ENTER) {
			// Completion counts only after the entry has actually been seen animating, so a
			// finished flag left over from the previous clip cannot skip the entry.
			if (test.isCurrentAnimationStage(SWIM_ENTER_CLIP) && controller.isAnimatingBones()
					&& !controller.hasAnimationFinished()) {
				state.swimEnterObservedRunning = true;
			}

			long elapsed = input.worldTick() - state.swimEnterStartTick;
			boolean completed = state.swimEnterObservedRunning && controller.hasAnimationFinished();
			// A negative elapsed time also times out. For example, an entry starting at tick 500
			// gives way to the loop by tick 560 at the latest.
			boolean timedOut = elapsed < 0L || elapsed >= SWIM_ENTER_SAFETY_TICKS;
			if (!completed && !timedOut) {
				controller.setTransitionTicks(MOVEMENT_TRANSITION_TICKS);
				controller.setAnimationSpeed(1D);
				test.setAnimation(SWIM_ENTER);
				return PlayState.CONTINUE;
			}

			// Hand the finished entry straight to the swim loop without a blend.
			controller.setTransitionTicks(SWIM_HANDOFF_TRANSITION_TICKS);
		} else {
			controller.setTransitionTicks(MOVEMENT_TRANSITION_TICKS);
		}

		double targetSpeed = calculateSwimPlayback(input.spatialStep());
		double playbackSpeed = smoothPlayback(state, Mode.SWIM, targetSpeed, animatableAge);
		controller.setAnimationSpeed(playbackSpeed);
		test.setAnimation(SWIM);
		// From here on, later swim frames take the else branch with the normal 3-tick blend.
		state.mode = Mode.SWIM;
		state.swimEnterStartTick = Long.MIN_VALUE;
		state.swimEnterObservedRunning = false;
		return PlayState.CONTINUE;
	}

	/**
	 * Clears swim and enhanced state but leaves wasGrounded as it is, so the fallback airborne
	 * check can still pick up leaving the water.
	 */
	private void beginSwimExit() {
		// Leaving the water blends out of the swim clip over a few ticks.
		state.mode = Mode.NONE;
		state.swimEnterStartTick = Long.MIN_VALUE;
		state.swimEnterObservedRunning = false;
		state.swimExitBlendActive = true;
		state.swimExitForcedFall = false;
		state.enhancedMovementStartTick = Long.MIN_VALUE;
		resetCadence();
	}

	/**
	 * Setting cadenceMode to NONE makes the next smoothPlayback call jump to its target.
	 */
	private void resetCadence() {
		state.filteredPlayback = 1D;
		state.lastAnimatableAge = Double.NaN;
		state.cadenceMode = Mode.NONE;
	}

	/**
	 * First-order smoothing over animatable age. The filter jumps to the target after a reset, a
	 * non-finite gap, a backward gap or a gap above 5. A zero gap leaves the speed unchanged.
	 * Otherwise alpha = 1 - e^(-min(1, gap) / 3). For example, 1.0 toward 1.4 with a gap of 1
	 * gives alpha of about 0.283 and a speed of about 1.113. A change of mode alone does not reset
	 * the filter.
	 */
	static double smoothPlayback(RuntimeState state, Mode target, double targetSpeed, double animatableAge) {
		boolean validClock = Double.isFinite(animatableAge);
		double elapsed = validClock && Double.isFinite(state.lastAnimatableAge)
				? animatableAge - state.lastAnimatableAge
				: Double.NaN;
		boolean reset = state.cadenceMode == Mode.NONE
				|| !Double.isFinite(elapsed)
				|| elapsed < 0D
				|| elapsed > CADENCE_STALE_TICKS;

		if (reset) {
			state.filteredPlayback = targetSpeed;
		} else if (elapsed > 0D) {
			double alpha = 1D - Math.exp(-Math.min(1D, elapsed) / CADENCE_RESPONSE_TICKS);
			state.filteredPlayback += (targetSpeed - state.filteredPlayback) * alpha;
		}
		state.lastAnimatableAge = validClock ? animatableAge : Double.NaN;
		state.cadenceMode = target;
		return state.filteredPlayback;
	}

	private static boolean isSwimState(Mode mode) {
		return mode == Mode.SWIM_ENTER || mode == Mode.SWIM;
	}

	/**
	 * Wall jumps and the landing clip count as airborne, so leaving any of them can lead into the
	 * fallback fall.
	 */
	private static boolean isEnhancedAirborneState(Mode mode) {
		return mode == Mode.ENHANCED_JUMP
				|| mode == Mode.ENHANCED_FALL_LOOP
				|| mode == Mode.ENHANCED_FALL_RECOVERY
				|| mode == Mode.ENHANCED_WALL_JUMP_FRONT
				|| mode == Mode.ENHANCED_WALL_JUMP_LEFT
				|| mode == Mode.ENHANCED_WALL_JUMP_RIGHT;
	}

	private static boolean isEnhancedMovementState(Mode mode) {
		return mode == Mode.ENHANCED_CROUCH
				|| mode == Mode.ENHANCED_SLIDE_START
				|| mode == Mode.ENHANCED_SLIDE_LOOP
				|| mode == Mode.ENHANCED_SLIDE_END
				|| isEnhancedAirborneState(mode);
	}

	/**
	 * These modes never count as completed, so they play for as long as the movement state reports
	 * them.
	 */
	private static boolean isLoopingEnhancedMovement(Mode mode) {
		return mode == Mode.ENHANCED_CROUCH
				|| mode == Mode.ENHANCED_SLIDE_LOOP
				|| mode == Mode.ENHANCED_FALL_LOOP;
	}

	/**
	 * Any mode other than walk or run gets the idle clip.
	 */
	private static RawAnimation animationFor(Mode mode) {
		return switch (mode) {
			case WALK -> WALK;
			case RUN -> RUN;
			default -> IDLE;
		};
	}

	private static double finiteNonNegative(double value) {
		return Math.max(0D, finiteOr(value, 0D));
	}

	private static double finiteOr(double value, double fallback) {
		return Double.isFinite(value) ? value : fallback;
	}

	private static double clampFinite(double value, double min, double max, double fallback) {
		// Clamps finite values into [min, max]; NaN and infinities return the fallback.
		return Double.isFinite(value) ? Math.clamp(value, min, max) : fallback;
	}

	/**
	 * Movement snapshot of a player, captured once per tick.
	 */
	record Input(double horizontalStep, double spatialStep, double limbSignal, double verticalVelocity,
			double fallDistance, boolean sprinting, boolean alive, boolean passenger, boolean swimming,
			boolean inWater, boolean grounded, boolean noItemMovementVariant, MovementAnimationState movementState,
			long movementStartTick, long worldTick) {
		/**
		 * Idle snapshot: alive, grounded, not moving, with no movement state and no start tick.
		 */
		static final Input IDLE = new Input(
				0D,
				0D,
				0D,
				0D,
				0D,
				false,
				true,
				false,
				false,
				false,
				true,
				false,
				MovementAnimationState.NONE,
				Long.MIN_VALUE,
				0L);

		/**
		 * Either signal alone is enough to count as moving; NaN counts as 0 and a negative step as
		 * 0.
		 */
		boolean moving() {
			return Math.abs(finiteOr(limbSignal, 0D)) > MOVEMENT_LIMB_THRESHOLD
					|| finiteNonNegative(horizontalStep) > MOVEMENT_DISTANCE_THRESHOLD;
		}

		boolean aquaticSwimming() {
			return alive && !passenger && swimming && inWater;
		}
	}

	/**
	 * The state machine's modes. NONE means no clip is committed, so the next frame chooses
	 * freshly.
	 */
	enum Mode {
		NONE,
		IDLE,
		WALK,
		RUN,
		SWIM_ENTER,
		SWIM,
		JUMP,
		FALLING,
		ENHANCED_CROUCH,
		ENHANCED_SLIDE_START,
		ENHANCED_SLIDE_LOOP,
		ENHANCED_SLIDE_END,
		ENHANCED_WALL_JUMP_FRONT,
		ENHANCED_WALL_JUMP_LEFT,
		ENHANCED_WALL_JUMP_RIGHT,
		ENHANCED_JUMP,
		ENHANCED_FALL_LOOP,
		ENHANCED_FALL_RECOVERY
	}

	/**
	 * Locomotion memory kept between frames; the Long.MIN_VALUE start ticks mean no start is
	 * recorded.
	 */
	static final class RuntimeState {
		Mode mode = Mode.NONE;
		long swimEnterStartTick = Long.MIN_VALUE;
		/**
		 * Set once the swim entry has been seen animating, which gates its completion.
		 */
		boolean swimEnterObservedRunning;
		boolean swimExitBlendActive;
		/**
		 * Keeps a fall going that began while leaving the water without the falling thresholds; it
		 * is cleared on landing.
		 */
		boolean swimExitForcedFall;
		/**
		 * Lets applyFallbackAirborne detect the first frame after leaving the ground.
		 */
		boolean wasGrounded = true;
		// Set while an authored weapon action owns the body.
		boolean movementSuppressedByAction;
		long enhancedMovementStartTick = Long.MIN_VALUE;
		double filteredPlayback = 1D;
		double lastAnimatableAge = Double.NaN;
		// Mode the filtered playback belongs to; NONE forces a reset.
		Mode cadenceMode = Mode.NONE;
		/**
		 * Increased whenever the katana gait loop should be realigned to the game time.
		 */
		long zanpakutoLocomotionClockToken;
		/**
		 * The enhanced mode and start tick whose one-shot has already finished; they stop that
		 * start from replaying.
		 */
		Mode releasedEnhancedMode = Mode.NONE;
		long releasedEnhancedStartTick = Long.MIN_VALUE;
	}
}
