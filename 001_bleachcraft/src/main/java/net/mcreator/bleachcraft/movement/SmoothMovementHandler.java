/*
 * Shapes player movement each tick: it adds a run-speed bonus while sprinting, raises step height,
 * snaps one-block step-downs, runs a momentum-driven slide and keeps a movement-animation state
 * machine. All of its state lives in the player's persistent NBT under bc_ keys, which is how the
 * event hooks, the move-vector adjusters and the client prediction calls share it. On the server,
 * onPlayerTick drives tickMovementState, which, in this order, stamps ground contact, samples
 * walls, applies jump air carry, decays stored momentum, advances the slide and then picks and
 * broadcasts an animation. Riding a BawaBawaEntity or SubmarineEntity, logging out, changing
 * dimension or respawning wipes most of the stored state.
 */
package net.mcreator.bleachcraft.movement;

import net.mcreator.bleachcraft.entity.BawaBawaEntity;
import net.mcreator.bleachcraft.entity.SubmarineEntity;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.weapon.WeaponSheatheTransitionService;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class SmoothMovementHandler {
    /**
     * Floor for the step-height attribute's base value. applyTravelStepHeight only raises a lower
     * base to this and leaves a higher base untouched.
     */
    public static final float DEFAULT_STEP_HEIGHT = 1.05F;

    // Legacy slide/wall-jump state stays in the codebase, but is disabled.
    public static final boolean SLIDE_ENABLED = false;
    public static final boolean WALL_JUMP_ENABLED = false;

    /**
     * Bonus fed to an ADD_MULTIPLIED_TOTAL modifier, so it scales the final speed after other
     * modifiers. For example, a total of 0.13 becomes 0.13 × 1.5 = 0.195 while the modifier is
     * present.
     */
    public static final double RUN_SPEED_BONUS = 0.50D;
    public static final double RUN_PLAYBACK = 1.50D;

    /**
     * The same identifier is used to add, detect and remove the modifier, so at most one copy of
     * the run bonus is ever attached.
     */
    private static final Identifier RUN_SPEED_ID =
            Identifier.fromNamespaceAndPath("bleachcraft", "base_run_speed");

    /**
     * One shared modifier instance, attached with addTransientModifier so it is not written into
     * saved attribute data.
     */
    private static final AttributeModifier RUN_SPEED_MODIFIER = new AttributeModifier(
            RUN_SPEED_ID,
            RUN_SPEED_BONUS,
            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
    );

    /**
     * Keys into the player's persistent data. Every piece of state in this class is stored under
     * them, and a key that is missing reads back as the default given at each getXOr call.
     */
    private static final String WANTS_SLIDE_KEY = "bc_slide_wants";
    private static final String SLIDE_ACTIVE_KEY = "bc_slide_active";
    private static final String SLIDE_FORWARD_KEY = "bc_slide_forward";
    private static final String SLIDE_STRAFE_KEY = "bc_slide_strafe";
    private static final String SLIDE_TICKS_KEY = "bc_slide_ticks";
    private static final String SLIDE_AIR_TICKS_KEY = "bc_slide_air_ticks";
    private static final String LAST_GROUND_TICK_KEY = "bc_slide_last_ground_tick";
    private static final String MOMENTUM_SPEED_KEY = "bc_move_momentum_speed";
    private static final String MOMENTUM_X_KEY = "bc_move_momentum_x";
    private static final String MOMENTUM_Z_KEY = "bc_move_momentum_z";
    private static final String MOMENTUM_SOURCE_KEY = "bc_move_momentum_source";
    private static final String LAST_FAST_MOVE_TICK_KEY = "bc_move_last_fast_tick";
    private static final String OMNI_SPRINT_FORWARD_KEY = "bc_omni_sprint_forward";
    private static final String OMNI_SPRINT_STRAFE_KEY = "bc_omni_sprint_strafe";
    private static final String OMNI_SPRINT_INPUT_TICK_KEY = "bc_omni_sprint_input_tick";
    private static final String LAST_SLIDE_TICK_KEY = "bc_move_last_slide_tick";
    private static final String SLIDE_ENERGY_KEY = "bc_slide_energy";
    private static final String SLIDE_PREV_GROUND_Y_KEY = "bc_slide_prev_ground_y";
    private static final String SLIDE_ENTRY_IMPULSE_KEY = "bc_slide_entry_impulse";
    private static final String SLIDE_UNPOWERED_TICKS_KEY = "bc_slide_unpowered_ticks";
    private static final String SLIDE_PHASE_KEY = "bc_slide_phase";
    private static final String SLIDE_LAST_GAIN_TICK_KEY = "bc_slide_last_gain_tick";
    private static final String SLIDE_EXHAUSTED_KEY = "bc_slide_exhausted";
    private static final String SLIDE_CONTROL_SPEED_KEY = "bc_slide_control_speed";
    private static final String SLIDE_JUMP_CARRY_TICK_KEY = "bc_slide_jump_carry_tick";
    private static final String SLIDE_JUMP_CARRY_SPEED_KEY = "bc_slide_jump_carry_speed";
    private static final String LAST_FLASHSTEP_MOMENTUM_TICK_KEY = "bc_move_last_flashstep_tick";
    private static final String LAST_WALL_TICK_KEY = "bc_move_last_wall_tick";
    private static final String LAST_WALL_X_KEY = "bc_move_last_wall_x";
    private static final String LAST_WALL_Z_KEY = "bc_move_last_wall_z";
    private static final String WALL_JUMP_CHAIN_KEY = "bc_move_wall_chain";
    private static final String LAST_WALL_JUMP_TICK_KEY = "bc_move_last_wall_jump_tick";
    private static final String LAST_WALL_JUMP_X_KEY = "bc_move_last_wall_jump_x";
    private static final String LAST_WALL_JUMP_Z_KEY = "bc_move_last_wall_jump_z";
    private static final String WALL_JUMP_BURST_TICK_KEY = "bc_move_wall_burst_tick";
    private static final String WALL_JUMP_BURST_STRENGTH_KEY = "bc_move_wall_burst_strength";
    private static final String AIR_WALK_ACTION_GATE_UNTIL_KEY = "bc_move_air_walk_gate_until";
    private static final String STEP_TRANSITION_TICK_KEY = "bc_step_transition_tick";
    private static final String STEP_TRANSITION_FROM_Y_KEY = "bc_step_transition_from_y";
    private static final String STEP_TRANSITION_TO_Y_KEY = "bc_step_transition_to_y";
    private static final String STEP_TRANSITION_DIRECTION_KEY = "bc_step_transition_direction";
    private static final String STEP_TRANSITION_DURATION_KEY = "bc_step_transition_duration";
    private static final String MOVE_ANIM_STATE_KEY = "bc_move_anim_state";
    private static final String MOVE_ANIM_START_TICK_KEY = "bc_move_anim_start_tick";
    private static final String MOVE_ANIM_WAS_GROUND_KEY = "bc_move_anim_was_ground";
    private static final String MOVE_ANIM_WAS_SLIDE_KEY = "bc_move_anim_was_slide";
    private static final String MOVE_ANIM_LEFT_GROUND_TICK_KEY = "bc_move_anim_left_ground_tick";

    /**
     * Speed thresholds in blocks per tick. START_SPEED is where momentumStrength begins counting
     * and where client prediction marks fast movement. KEEP_SPEED is the floor below which
     * momentum is discarded and a slide stops.
     */
    private static final double START_SPEED = 0.130D;
    private static final double KEEP_SPEED = 0.075D;
    private static final double FLAT_SPEED_CAP = 0.46D;
    private static final double DOWNHILL_SPEED_CAP = 0.86D;
    private static final double FLAT_SLIDE_ENTRY_IMPULSE = 0.125D;
    private static final double SLIDE_JUMP_CARRY_MIN_SPEED = 0.320D;
    /**
     * Upper bound on stored momentum for every source except flashstep, which storeMomentum allows
     * up to 1.15.
     */
    private static final double MAX_MOMENTUM_SPEED = 1.060D;
    private static final double HIGH_MOMENTUM_SPEED = 0.700D;
    /**
     * Per-tick multipliers applied by decayMomentum. Momentum of 0.5 drops under KEEP_SPEED after
     * 13 ticks on the ground (0.5 × 0.86^13 ≈ 0.070), but only after 54 ticks in the air.
     */
    private static final double MOMENTUM_GROUND_DECAY = 0.860D;
    private static final double MOMENTUM_AIR_DECAY = 0.965D;
    private static final double MIN_WALL_JUMP_SPEED = 0.120D;
    /**
     * Tick windows compared against game-time differences. A slide ends at 96 ticks unless it is
     * downhill, a slide may start within 7 ticks of touching ground, and fast movement counts as
     * recent for 14 ticks.
     */
    private static final int MAX_SLIDE_TICKS = 96;
    private static final int LANDING_GRACE_TICKS = 7;
    private static final int FAST_MOVE_GRACE_TICKS = 14;
    private static final int FLAT_SLIDE_REENTRY_SUPPRESS_TICKS = 24;
    private static final int FLAT_SLIDE_FREE_TICKS = 24;
    private static final int MAX_AIR_TICKS = 10;
    private static final int SLIDE_JUMP_CARRY_TICKS = 60;
    private static final int SLIDE_JUMP_CARRY_GROUND_CLEAR_GRACE_TICKS = 5;
    private static final int FLASHSTEP_MOMENTUM_GRACE_TICKS = 24;
    private static final int WALL_CONTACT_WINDOW_TICKS = 8;
    private static final int SLIDE_MOMENTUM_GRACE_TICKS = 30;
    private static final int WALL_JUMP_COOLDOWN_TICKS = 7;
    private static final int SLIDE_AIR_WALK_GATE_TICKS = 8;
    private static final int WALL_JUMP_AIR_WALK_GATE_TICKS = 14;
    private static final int MAX_WALL_JUMPS_PER_AIRTIME = 3;
    /**
     * Durations handed to sendMovementAnimation. movementAnimationExpired measures them from the
     * stored start tick to decide when a one-shot animation hands over to the next state.
     */
    private static final int MOVEMENT_ANIM_SLIDE_START_TICKS = 3;
    private static final int MOVEMENT_ANIM_SLIDE_END_TICKS = 4;
    private static final int MOVEMENT_ANIM_JUMP_TICKS = 11;
    private static final int MOVEMENT_ANIM_FALL_RECOVERY_TICKS = 4;
    private static final int MOVEMENT_ANIM_WALL_JUMP_TICKS = 5;
    private static final int MOVEMENT_ANIM_LEDGE_FALL_DELAY_TICKS = 3;
    private static final double SAME_WALL_DOT_LIMIT = 0.65D;
    /**
     * Largest share of the input direction blended into the slide direction each tick. Higher
     * momentum lowers it toward 0.10 in slideDirection.
     */
    private static final double STEER_BLEND = 0.24D;
    private static final double SLIDE_TERRAIN_SUPPORT_GAP = 0.72D;
    /**
     * A step-down only happens when the drop to the lower surface is from 0.38 to 1.08 blocks. The
     * scan depths bound how far below the player the block searches reach.
     */
    private static final double STEP_DOWN_MIN = 0.38D;
    private static final double STEP_DOWN_MAX = 1.08D;
    private static final double STEP_DOWN_SCAN = 1.35D;
    private static final double STEP_DOWN_NATURAL_SUPPORT_SCAN = 1.45D;
    private static final double STEP_DOWN_LOOKAHEAD = 0.42D;
    private static final double MIN_STEP_DOWN_SPEED = 0.045D;
    /**
     * Horizontal offset used when shifting the bounding box to probe for walls beside or ahead of
     * the player.
     */
    private static final double WALL_PROBE_DISTANCE = 0.14D;
    /**
     * Inclusive window in ticks after the stored burst tick during which isWallJumpBurstActive
     * reports true.
     */
    private static final double WALL_JUMP_BURST_TICKS = 10.0D;
    private static final int STEP_DIRECTION_DOWN = -1;

    // Extra ticks a smooth step-down transition stays active after its ramp duration.
    private static final int STEP_TRANSITION_GRACE_TICKS = 2;

    /**
     * Ramp lengths chosen by stepRampDurationTicks. Faster movement gets a shorter ramp, so a
     * sprint step-down settles in 4 ticks instead of 6.
     */
    public static final int WALK_STEP_RAMP_TICKS = 6;
    public static final int JOG_STEP_RAMP_TICKS = 5;
    public static final int SPRINT_STEP_RAMP_TICKS = 4;

    /**
     * Origin tag stored with momentum. isCarriedMomentumSource treats DOWNHILL, WALL, CARRIED and
     * FLASHSTEP as carried, while NONE and FLAT are not.
     */
    private static final int MOMENTUM_SOURCE_NONE = 0;
    private static final int MOMENTUM_SOURCE_FLAT = 1;
    private static final int MOMENTUM_SOURCE_DOWNHILL = 2;
    private static final int MOMENTUM_SOURCE_WALL = 3;
    private static final int MOMENTUM_SOURCE_CARRIED = 4;
    private static final int MOMENTUM_SOURCE_FLASHSTEP = 5;

    /**
     * Values stored under SLIDE_PHASE_KEY. tickSlide picks one each tick from the terrain, and
     * adjustSlideMoveVector reads it back to choose a move scale.
     */
    private static final int SLIDE_PHASE_ENDED = 0;
    private static final int SLIDE_PHASE_ENTRY = 1;
    private static final int SLIDE_PHASE_DOWNHILL_POWERED = 2;
    private static final int SLIDE_PHASE_CARRY = 3;
    private static final int SLIDE_PHASE_FATIGUE = 4;

    private SmoothMovementHandler() {
    }

    /**
     * Server entry for slide input. It stores the sanitized forward and strafe values every call,
     * even when sliding is refused, so inputDirection and inputMagnitude always read the latest
     * input.
     */
    public static void handleSlideInput(ServerPlayer player, boolean wantsSlide, float forward, float strafe) {
        if (player == null) {
            return;
        }

        float cleanForward = OmniMovementInput.sanitize(forward);
        float cleanStrafe = OmniMovementInput.sanitize(strafe);
        boolean allowedInput = OmniMovementInput.allowsForwardOrSideInput(cleanForward, cleanStrafe);
        CompoundTag nbt = player.getPersistentData();
        nbt.putFloat(SLIDE_FORWARD_KEY, cleanForward);
        nbt.putFloat(SLIDE_STRAFE_KEY, cleanStrafe);

        // When sliding is not allowed, the wish and the exhaustion flag are both cleared and any
        // running slide is stopped, so nothing lingers until sliding becomes allowed again.
        if (!baseSlideAllowed(player)) {
            nbt.putBoolean(WANTS_SLIDE_KEY, false);
            nbt.putBoolean(SLIDE_EXHAUSTED_KEY, false);
            stopSlide(player);
            return;
        }

        nbt.putBoolean(WANTS_SLIDE_KEY, wantsSlide && allowedInput);

        // tickSlide sets the exhaustion flag when a slide wears out, and canStartSlide refuses
        // while it is set. Releasing the key, or giving no forward or side input, clears it so the
        // next press can start a fresh slide.
        if (!wantsSlide || !allowedInput) {
            nbt.putBoolean(SLIDE_EXHAUSTED_KEY, false);
        }
    }

    /**
     * クライアント側でスライド入力の状態を保持する。
     * Bawa Bawa / 潜水艦に乗っている間はスライドを解除する。
     */
    public static void handleClientSlidePrediction(Player player, boolean wantsSlide, float forward, float strafe) {
        if (player == null || player.level() == null || !player.level().isClientSide()) {
            return;
        }
        if (player.getVehicle() instanceof BawaBawaEntity || player.getVehicle() instanceof SubmarineEntity) {
            stopSlideForAirWalk(player);
            return;
        }
        // The client mirrors the server's wish and input keys so local code reading the same NBT
        // sees the same slide input.
        float cleanForward = OmniMovementInput.sanitize(forward);
        float cleanStrafe = OmniMovementInput.sanitize(strafe);
        boolean allowedInput = OmniMovementInput.allowsForwardOrSideInput(cleanForward, cleanStrafe);
        CompoundTag nbt = player.getPersistentData();
        nbt.putBoolean(WANTS_SLIDE_KEY, wantsSlide && allowedInput);
        nbt.putFloat(SLIDE_FORWARD_KEY, cleanForward);
        nbt.putFloat(SLIDE_STRAFE_KEY, cleanStrafe);
        // hasRecentFastMovement reads this key, so the client stamps it when sprinting or moving
        // at least 0.13 blocks per tick horizontally, even without sprint held.
        if (player.isSprinting() || horizontalSpeed(player.getDeltaMovement()) >= START_SPEED) {
            nbt.putLong(LAST_FAST_MOVE_TICK_KEY, player.level().getGameTime());
        }
    }

    /**
     * Stores or clears the omni-sprint input depending on the flag, then hands off to the
     * no-argument overload.
     */
    public static void handleJumpInput(ServerPlayer player, boolean wantsOmniSprintJump, float forward, float strafe) {
        if (player != null) {
            if (wantsOmniSprintJump) {
                recordOmniSprintInput(player, forward, strafe);
            } else {
                clearOmniSprintInput(player);
            }
        }
        handleJumpInput(player);
    }

    public static void handleJumpInput(ServerPlayer player) {
        // Wall-jump / wall-run is intentionally disabled.
    }

    /**
     * Runs after each player tick on both sides. Speed and step height are handled for any Player,
     * but the slide and animation machine only runs for a ServerPlayer.
     */
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Riders of the two vehicle types get all travel state cleared every tick, so nothing
        // built up on foot carries into or out of the ride.
        if (event.getEntity() instanceof Player rider
                && (rider.getVehicle() instanceof BawaBawaEntity || rider.getVehicle() instanceof SubmarineEntity)) {
            clearSmoothStepTransition(rider);
            applyRunSpeed(rider);
            clearOmniSprintInput(rider);
            stopSlideForAirWalk(rider);
            clearStoredMomentum(rider.getPersistentData());
            rider.getPersistentData().remove(SLIDE_JUMP_CARRY_TICK_KEY);
            rider.getPersistentData().remove(SLIDE_JUMP_CARRY_SPEED_KEY);
            if (rider instanceof ServerPlayer serverPlayer) {
                // NONE has to be sent before resetMovementState, because the reset removes the
                // stored animation state. Afterwards the state would read as NONE and trackers
                // would never be told to stop the old animation.
                if (currentMovementAnimation(rider.getPersistentData()) != MovementAnimationState.NONE) {
                    sendMovementAnimation(serverPlayer, MovementAnimationState.NONE, 1, false, rider.level().getGameTime());
                }
                resetMovementState(serverPlayer);
            }
            return;
        }

        if (event.getEntity() instanceof Player player) {
            applyTravelStepHeight(player);
            applyRunSpeed(player);
        }

        if (event.getEntity() instanceof ServerPlayer serverPlayer) {
            tickMovementState(serverPlayer);
        }
    }

    /**
     * Toggles the run modifier to match the running condition. It adds only when missing and
     * removes only when present, so calling it every tick changes nothing while the state holds.
     */
    private static void applyRunSpeed(Player player) {
        AttributeInstance speed = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed == null) return;
        boolean running = player.isSprinting()
                && !player.isSwimming()
                && !player.isFallFlying()
                && !player.isPassenger()
                && !player.getAbilities().flying;
        boolean has = speed.hasModifier(RUN_SPEED_ID);
        if (running && !has) speed.addTransientModifier(RUN_SPEED_MODIFIER);
        else if (!running && has) speed.removeModifier(RUN_SPEED_ID);
    }

    /**
     * Server jump hook that turns slide speed into a timed air carry when the player jumps during
     * or shortly after a slide.
     */
    public static void onLivingJump(LivingEvent.LivingJumpEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            carrySlideMomentumThroughJump(player);
        }
    }

    /**
     * Logout, dimension change and respawn all clear the stored movement state so a stale slide,
     * carry or animation does not resume afterwards.
     */
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            resetMovementState(player);
        }
    }

    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            resetMovementState(player);
        }
    }

    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            resetMovementState(player);
        }
    }

    /**
     * Stamps the current game time as the last fast-move tick, which opens the 14-tick window read
     * by hasRecentFastMovement.
     */
    public static void markLocalFastMovement(Player player) {
        if (player != null && player.level() != null) {
            player.getPersistentData().putLong(LAST_FAST_MOVE_TICK_KEY, player.level().getGameTime());
        }
    }

    /**
     * Saves sanitized omni-sprint input together with the game time and marks fast movement.
     * Riders of the two vehicle types have the input cleared instead.
     */
    public static void recordOmniSprintInput(Player player, float forward, float strafe) {
        if (player == null || player.level() == null) {
            return;
        }
        if (player.getVehicle() instanceof BawaBawaEntity || player.getVehicle() instanceof SubmarineEntity) {
            clearOmniSprintInput(player);
            return;
        }
        CompoundTag nbt = player.getPersistentData();
        nbt.putFloat(OMNI_SPRINT_FORWARD_KEY, OmniMovementInput.sanitize(forward));
        nbt.putFloat(OMNI_SPRINT_STRAFE_KEY, OmniMovementInput.sanitize(strafe));
        nbt.putLong(OMNI_SPRINT_INPUT_TICK_KEY, player.level().getGameTime());
        markLocalFastMovement(player);
    }

    public static void clearOmniSprintInput(Player player) {
        if (player == null) {
            return;
        }
        CompoundTag nbt = player.getPersistentData();
        nbt.remove(OMNI_SPRINT_FORWARD_KEY);
        nbt.remove(OMNI_SPRINT_STRAFE_KEY);
        nbt.remove(OMNI_SPRINT_INPUT_TICK_KEY);
    }

    /**
     * Before a flashstep, clears the slide wish and exhaustion and ends the slide with
     * stopSlideForAirCarry. That variant leaves the control speed, phase and unpowered ticks as
     * they were.
     */
    public static void clearSlideInterferenceForFlashstep(Player player) {
        if (player == null) {
            return;
        }
        CompoundTag nbt = player.getPersistentData();
        nbt.putBoolean(WANTS_SLIDE_KEY, false);
        nbt.putBoolean(SLIDE_EXHAUSTED_KEY, false);
        stopSlideForAirCarry(player);
    }

    /**
     * Turns a dash into stored momentum tagged FLASHSTEP. It flattens the direction, computes a
     * speed capped through SlideKinematics, and records the dash tick so carriedFlatSource can
     * keep the FLASHSTEP tag for 24 ticks.
     */
    public static void recordFlashstepMomentum(Player player, Vec3 dashDirection, double rawDashSpeed, boolean tokenDash) {
        if (player == null || player.level() == null || dashDirection == null) {
            return;
        }

        Vec3 horizontal = new Vec3(dashDirection.x, 0.0D, dashDirection.z);
        // A dash that is almost purely vertical, with a horizontal length under about 0.032, has
        // no usable heading and is ignored.
        if (horizontal.lengthSqr() < 0.001D) {
            return;
        }

        double speed = SlideKinematics.flashstepMomentumSpeed(rawDashSpeed, tokenDash, FLAT_SPEED_CAP, 1.15D);
        // Speeds at or below KEEP_SPEED would be dropped by storeMomentum anyway, so the method
        // exits early and leaves the dash tick and energy unchanged.
        if (speed <= KEEP_SPEED) {
            return;
        }

        CompoundTag nbt = player.getPersistentData();
        storeMomentum(nbt, horizontal.normalize(), speed, MOMENTUM_SOURCE_FLASHSTEP);
        nbt.putLong(LAST_FLASHSTEP_MOMENTUM_TICK_KEY, player.level().getGameTime());
        // A token dash seeds slide energy at 0.65 instead of a full 1.0.
        nbt.putDouble(SLIDE_ENERGY_KEY, tokenDash ? 0.65D : 1.0D);
    }

    /**
     * Client-side counterpart of onLivingJump that runs the same carry logic on the local player.
     */
    public static void handleLocalSlideMomentumJump(Player player) {
        carrySlideMomentumThroughJump(player);
    }

    /**
     * Client-side air carry. While airborne it applies the same carry boost that the server
     * applies in tickMovementState.
     */
    public static void handleLocalSlideAirMomentum(Player player) {
        if (player == null || player.level() == null || player.onGround()) {
            return;
        }

        CompoundTag nbt = player.getPersistentData();
        applySlideJumpAirCarry(player, nbt, player.level().getGameTime());
    }

    public static boolean isSlideActive(Player player) {
        return player != null && player.getPersistentData().getBooleanOr(SLIDE_ACTIVE_KEY, false);
    }

    /**
     * Maps stored momentum speed onto 0..1. A speed of 0.13 gives 0, 0.4 gives about 0.47, and 0.7
     * or more gives 1.
     */
    public static double getMomentumStrength(Player player) {
        if (player == null) {
            return 0.0D;
        }
        return momentumStrength(player.getPersistentData().getDoubleOr(MOMENTUM_SPEED_KEY, 0.0D));
    }

    /**
     * True only during an active slide whose stored momentum is at least 0.7.
     */
    public static boolean isHighMomentumSliding(Player player) {
        return player != null
                && player.getPersistentData().getBooleanOr(SLIDE_ACTIVE_KEY, false)
                && player.getPersistentData().getDoubleOr(MOMENTUM_SPEED_KEY, 0.0D) >= HIGH_MOMENTUM_SPEED;
    }

    /**
     * The stored tick must be positive, because 0 means none. The window is inclusive: a burst
     * stamped at tick 100 reads active through tick 110.
     */
    public static boolean isWallJumpBurstActive(Player player) {
        if (player == null || player.level() == null) {
            return false;
        }
        long tick = player.getPersistentData().getLongOr(WALL_JUMP_BURST_TICK_KEY, 0L);
        return tick > 0L && player.level().getGameTime() - tick <= WALL_JUMP_BURST_TICKS;
    }

    /**
     * Returns the stored wall-jump normal as a unit vector, or ZERO when both components are
     * missing or tiny.
     */
    public static Vec3 getLastWallJumpNormal(Player player) {
        if (player == null) {
            return Vec3.ZERO;
        }
        Vec3 normal = new Vec3(
                player.getPersistentData().getDoubleOr(LAST_WALL_JUMP_X_KEY, 0.0D),
                0.0D,
                player.getPersistentData().getDoubleOr(LAST_WALL_JUMP_Z_KEY, 0.0D)
        );
        return normal.lengthSqr() > 0.001D ? normal.normalize() : Vec3.ZERO;
    }

    /**
     * The gate lasts until a stored game time and excludes that tick. With markAirWalkActionGate
     * called at tick 100 for 8 ticks, it is active for ticks 100 through 107.
     */
    public static boolean isAirWalkActionGateActive(Player player) {
        if (player == null || player.level() == null) {
            return false;
        }
        return player.level().getGameTime() < player.getPersistentData().getLongOr(AIR_WALK_ACTION_GATE_UNTIL_KEY, 0L);
    }

    /**
     * Only reserves the jump while airborne. On the ground the answer is always false, whatever
     * the gate holds.
     */
    public static boolean shouldReserveAirWalkJump(ServerPlayer player) {
        if (player == null || player.level() == null || player.onGround()) {
            return false;
        }
        player.getPersistentData();
        player.level().getGameTime();
        return isAirWalkActionGateActive(player);
    }

    public static void handleAirWalkExit(Player player) {
        if (player == null) {
            return;
        }

        // Ends the slide and step transition first so no slide or step state outlives the air
        // walk.
        stopSlideForAirWalk(player);
        clearSmoothStepTransition(player);
        CompoundTag nbt = player.getPersistentData();
        // Writes a grounded, non-sliding sample and zeroes the left-ground tick. The next
        // tickMovementState then sees neither a landing nor a finished slide, so it sends no
        // FALL_RECOVERY or SLIDE_END, and ledge-fall timing restarts from scratch.
        nbt.putLong(MOVE_ANIM_LEFT_GROUND_TICK_KEY, 0L);
        storeMovementAnimationSamples(nbt, true, false);
        if (player instanceof ServerPlayer serverPlayer
                && serverPlayer.level() instanceof ServerLevel level) {
            MovementAnimationState state = currentMovementAnimation(nbt);
            // Only crouch, slide, airborne and recovery animations are cancelled here. Any other
            // state is left to play out.
            if (state == MovementAnimationState.CROUCH
                    || state == MovementAnimationState.SLIDE_START
                    || state == MovementAnimationState.SLIDE_LOOP
                    || state == MovementAnimationState.SLIDE_END
                    || isAirborneMovementAnimation(state)
                    || state == MovementAnimationState.FALL_RECOVERY) {
                sendMovementAnimation(serverPlayer, MovementAnimationState.NONE, 1, false, level.getGameTime());
            }
        }
    }

    /**
     * step-height 属性が DEFAULT_STEP_HEIGHT 未満なら引き上げる。
     */
    private static void applyTravelStepHeight(Player player) {
        if (player == null || !player.isAlive() || player.isSpectator()) return;
        AttributeInstance stepHeight = player.getAttribute(Attributes.STEP_HEIGHT);
        // Only the base value is raised, so attribute modifiers still stack on top of 1.05, and a
        // base already above it is kept.
        if (stepHeight != null && stepHeight.getBaseValue() < (double) DEFAULT_STEP_HEIGHT) {
            stepHeight.setBaseValue((double) DEFAULT_STEP_HEIGHT);
        }
    }

    /**
     * Rewrites a grounded SELF move that would walk off a 0.38 to 1.08 block ledge so it lands on
     * the lower surface in the same move, and records a step transition for smoothing. Example: at
     * y 64.0, moving 0.2 east with ground ahead topping at 63.0, the drop is 1.0 and the
     * destination box is free, so it returns (0.2, -1.0, 0) with a 4-tick ramp.
     */
    public static Vec3 adjustOneBlockStepDownMovement(Player player, MoverType type, Vec3 movement) {
        if (player == null || movement == null || type != MoverType.SELF) {
            return movement;
        }
        if (!baseStepDownAllowed(player)) {
            return movement;
        }
        if (!player.onGround() || player.isShiftKeyDown()) {
            return movement;
        }
        // The player must stand over real blocks within 1.45 below. Air-walk platform blocks are
        // skipped by the scan, so an air-walk surface alone does not qualify.
        if (!hasNaturalGroundBelow(player, STEP_DOWN_NATURAL_SUPPORT_SCAN)) {
            return movement;
        }

        Vec3 velocity = player.getDeltaMovement();
        // Rising, jumping or already falling keeps vanilla motion. Only a level walk is turned
        // into a snap.
        if (velocity.y > 0.02D || movement.y > 0.02D || player.fallDistance > 0.0D) {
            return movement;
        }

        double horizontalSq = movement.x * movement.x + movement.z * movement.z;
        // 0.002025 is 0.045 squared, so horizontal moves shorter than MIN_STEP_DOWN_SPEED are left
        // untouched.
        if (horizontalSq < 0.002025D) {
            return movement;
        }
        double horizontal = Math.sqrt(horizontalSq);

        double groundY = stepDownGroundTopY(player, movement, horizontal);
        if (!Double.isFinite(groundY)) {
            return movement;
        }

        // The drop is measured from the current feet to the best lower surface found ahead and
        // checked against the same 0.38 to 1.08 range the search used.
        double drop = player.getY() - groundY;
        if (drop < STEP_DOWN_MIN || drop > STEP_DOWN_MAX) {
            return movement;
        }
        // The whole bounding box must fit at the lowered destination, so the snap never pushes the
        // player into a block overhanging the lower ground.
        if (!canOccupyAfterMove(player, movement.x, -drop, movement.z)) {
            return movement;
        }

        // The transition is recorded before returning so finishSmoothStepDown and the isSmoothStep
        // queries see it during the same tick.
        markSmoothStepTransition(player, player.getY(), groundY, STEP_DIRECTION_DOWN, stepRampDurationTicks(player, horizontal));
        return new Vec3(movement.x, -drop, movement.z);
    }

    /**
     * While a slide is active, scales the horizontal part of a SELF move and keeps its vertical
     * part. Downhill moves pass unchanged, jump carry is protected, and flat or uphill moves
     * shrink by a phase-dependent factor.
     */
    public static Vec3 adjustSlideMoveVector(Player player, MoverType type, Vec3 movement) {
        if (player == null || movement == null || type != MoverType.SELF || player.level() == null) {
            return movement;
        }
        CompoundTag nbt = player.getPersistentData();
        if (!nbt.getBooleanOr(SLIDE_ACTIVE_KEY, false)) {
            return movement;
        }

        // A rising jump with carry pending keeps its full horizontal move, so the carry speed is
        // not scaled away on takeoff.
        if (player.getDeltaMovement().y > 0.02D
                && shouldPreserveSlideJumpCarry(player, nbt, player.level().getGameTime())) {
            return movement;
        }

        // While airborne with an active carry, the carry owns the motion and no slide scaling
        // applies.
        if (!player.onGround() && shouldStayInSlideJumpCarry(player, nbt, player.level().getGameTime())) {
            return movement;
        }

        // Moves under 0.01 blocks horizontally have no reliable heading, so they are returned as
        // they are.
        double horizontalSq = movement.x * movement.x + movement.z * movement.z;
        if (horizontalSq < 0.0001D) {
            return movement;
        }
        double horizontal = Math.sqrt(horizontalSq);
        Vec3 direction = new Vec3(movement.x / horizontal, 0.0D, movement.z / horizontal);
        long now = player.level().getGameTime();
        SlideTerrain terrain = sampleSlideTerrain(player, direction, player.getDeltaMovement(), nbt, nbt.getIntOr(SLIDE_TICKS_KEY, 0), now);
        // A move counts as downhill when the terrain gives a boost, or when the slide is already
        // in the powered phase over supported ground that is not rising.
        boolean downhillMove = terrain.downhillBoost
                || (nbt.getIntOr(SLIDE_PHASE_KEY, SLIDE_PHASE_ENDED) == SLIDE_PHASE_DOWNHILL_POWERED
                && terrain.terrainSupported
                && terrain.uphill <= 0.0D);

        if (downhillMove) {
            return movement;
        }

        int unpoweredTicks = nbt.getIntOr(SLIDE_UNPOWERED_TICKS_KEY, 0);
        int phase = nbt.getIntOr(SLIDE_PHASE_KEY, SLIDE_PHASE_ENDED);
        boolean carriedMomentum = isCarriedMomentumSource(nbt.getIntOr(MOMENTUM_SOURCE_KEY, MOMENTUM_SOURCE_NONE));
        double scale;
        // Uphill scaling needs the ground ahead to be over 0.08 higher, while sampleSlideTerrain
        // flags uphill above 0.06. A rise between the two still takes the flat branch. With a
        // severity of 1 the scale is 0.42 - 0.22 = 0.20, which the clamp raises to 0.24.
        if (terrain.downhill < -0.08D) {
            double uphillSeverity = SlideKinematics.uphillSeverity(terrain.uphill, carriedMomentum, player.horizontalCollision);
            scale = 0.42D - (uphillSeverity * 0.22D);
        } else {
            double fatigue = flatFatigue(nbt.getIntOr(MOMENTUM_SOURCE_KEY, MOMENTUM_SOURCE_NONE), unpoweredTicks);
            // The carry and powered phases keep more speed. With a fatigue of 0.5 the factor is
            // 0.84 - 0.09 = 0.75, against 0.64 - 0.14 = 0.50 in the other phases.
            boolean carryPhase = phase == SLIDE_PHASE_CARRY || phase == SLIDE_PHASE_DOWNHILL_POWERED;
            scale = carryPhase ? 0.84D - (fatigue * 0.18D) : 0.64D - (fatigue * 0.28D);
        }

        scale = Mth.clamp(scale, 0.24D, 1.0D);
        return new Vec3(movement.x * scale, movement.y, movement.z * scale);
    }

    /**
     * Clears leftover fall motion only in the same tickCount the step-down was marked, so later
     * ticks of the ramp fall normally.
     */
    public static void finishSmoothStepDown(Player player) {
        if (player == null) return;
        if (isFreshSmoothStepDownTransition(player)) {
            clearStepDownFallMotion(player);
        }
    }

    public static void clearSmoothStepTransition(Player player) {
        if (player == null) return;
        CompoundTag nbt = player.getPersistentData();
        nbt.remove(STEP_TRANSITION_TICK_KEY);
        nbt.remove(STEP_TRANSITION_FROM_Y_KEY);
        nbt.remove(STEP_TRANSITION_TO_Y_KEY);
        nbt.remove(STEP_TRANSITION_DIRECTION_KEY);
        nbt.remove(STEP_TRANSITION_DURATION_KEY);
    }

    public static boolean isSmoothStepTransitionActive(Player player) {
        return player != null && isSmoothStepTransitionActive(player, player.getY());
    }

    /**
     * The transition is active while all three hold: no more than duration + 2 ticks have passed
     * since the mark, the recorded drop is within range, and currentY is inside the from/to band
     * widened by 0.12. Example: marked at tickCount 200 with duration 4 from 64.0 to 63.0, it
     * holds through tick 206 for Y between 62.88 and 64.12.
     */
    public static boolean isSmoothStepTransitionActive(Player player, double currentY) {
        if (player == null) return false;
        CompoundTag nbt = player.getPersistentData();
        int tick = nbt.getIntOr(STEP_TRANSITION_TICK_KEY, 0);
        int duration = getSmoothStepTransitionDurationTicks(player);
        // A stored tick of 0 or less means no transition, so a transition marked at tickCount 0
        // also reads as inactive.
        if (tick <= 0 || player.tickCount - tick > duration + STEP_TRANSITION_GRACE_TICKS) {
            return false;
        }
        double fromY = nbt.getDoubleOr(STEP_TRANSITION_FROM_Y_KEY, 0.0D);
        double toY = nbt.getDoubleOr(STEP_TRANSITION_TO_Y_KEY, 0.0D);
        double delta = Math.abs(fromY - toY);
        if (delta < STEP_DOWN_MIN || delta > STEP_DOWN_MAX) {
            return false;
        }
        return currentY >= Math.min(fromY, toY) - 0.12D
                && currentY <= Math.max(fromY, toY) + 0.12D;
    }

    /**
     * Same check limited to step-downs. The direction key defaults to 0, which never matches -1.
     */
    public static boolean isSmoothStepDownTransitionActive(Player player) {
        return player != null
                && player.getPersistentData().getIntOr(STEP_TRANSITION_DIRECTION_KEY, 0) == STEP_DIRECTION_DOWN
                && isSmoothStepTransitionActive(player, player.getY());
    }

    /**
     * Fresh means the mark was made during the current tickCount, which is the only tick
     * finishSmoothStepDown acts on.
     */
    public static boolean isFreshSmoothStepDownTransition(Player player) {
        return player != null
                && player.getPersistentData().getIntOr(STEP_TRANSITION_DIRECTION_KEY, 0) == STEP_DIRECTION_DOWN
                && player.getPersistentData().getIntOr(STEP_TRANSITION_TICK_KEY, 0) == player.tickCount
                && isSmoothStepTransitionActive(player, player.getY());
    }

    public static int getSmoothStepTransitionStartTick(Player player) {
        return player == null ? 0 : player.getPersistentData().getIntOr(STEP_TRANSITION_TICK_KEY, 0);
    }

    public static double getSmoothStepTransitionFromY(Player player) {
        return player == null ? 0.0D : player.getPersistentData().getDoubleOr(STEP_TRANSITION_FROM_Y_KEY, 0.0D);
    }

    public static double getSmoothStepTransitionToY(Player player) {
        return player == null ? 0.0D : player.getPersistentData().getDoubleOr(STEP_TRANSITION_TO_Y_KEY, 0.0D);
    }

    /**
     * A missing or non-positive stored duration falls back to the walking ramp of 6 ticks.
     */
    public static int getSmoothStepTransitionDurationTicks(Player player) {
        if (player == null) return WALK_STEP_RAMP_TICKS;
        int duration = player.getPersistentData().getIntOr(STEP_TRANSITION_DURATION_KEY, 0);
        return duration > 0 ? duration : WALK_STEP_RAMP_TICKS;
    }

    /**
     * The && binds before ||, so a speed of 0.19 or more gives the sprint ramp even when player is
     * null. Examples: 0.12 gives 5 ticks, 0.05 gives 6, and a sprinting player gives 4 at any
     * speed.
     */
    public static int stepRampDurationTicks(Player player, double horizontalSpeed) {
        if (player != null && player.isSprinting() || horizontalSpeed >= 0.19D) {
            return SPRINT_STEP_RAMP_TICKS;
        }
        if (horizontalSpeed >= 0.10D) {
            return JOG_STEP_RAMP_TICKS;
        }
        return WALK_STEP_RAMP_TICKS;
    }

    /**
     * Server-only per-tick driver. Its order matters: carry and decay run before tickSlide reads
     * momentum, and the animation is chosen after the slide state for this tick is known.
     */
    private static void tickMovementState(ServerPlayer player) {
        if (player == null || !(player.level() instanceof ServerLevel level)) {
            return;
        }

        CompoundTag nbt = player.getPersistentData();
        long now = level.getGameTime();
        // Without a stored sample, as on the first tick or after a reset, the current ground state
        // stands in for the previous one, so no false landing or takeoff is seen.
        boolean hadGroundSample = nbt.contains(MOVE_ANIM_WAS_GROUND_KEY);
        boolean wasGround = hadGroundSample
                ? nbt.getBooleanOr(MOVE_ANIM_WAS_GROUND_KEY, player.onGround())
                : player.onGround();
        boolean wasSlideActive = nbt.getBooleanOr(MOVE_ANIM_WAS_SLIDE_KEY, false);

        // Touching ground stamps the landing-grace tick used by canStartSlide and resets the
        // wall-jump chain count.
        if (player.onGround()) {
            nbt.putLong(LAST_GROUND_TICK_KEY, now);
            nbt.putInt(WALL_JUMP_CHAIN_KEY, 0);
        }

        updateWallContact(player, nbt, now);
        applySlideJumpAirCarry(player, nbt, now);
        decayMomentum(player, nbt, false);
        tickSlide(player, nbt, now);
        // wasSlideActive was sampled before tickSlide, so a slide that ended this tick is still
        // seen as just finished.
        updateMovementAnimationState(player, nbt, now, wasGround, player.onGround(), wasSlideActive);
        // Samples are saved last, so the next tick compares against the state at the end of this
        // one.
        storeMovementAnimationSamples(nbt, player.onGround(), nbt.getBooleanOr(SLIDE_ACTIVE_KEY, false));
    }

    /**
     * Picks at most one animation change per tick by priority. Air or water walk clears
     * everything. Then come slide start and loop, SLIDE_END on landing after a slide, the
     * wall-jump hold, the hold on SLIDE_END and FALL_RECOVERY, grounded recovery, crouch or none,
     * JUMP on a rising takeoff, then the fall loop.
     */
    private static void updateMovementAnimationState(
            ServerPlayer player,
            CompoundTag nbt,
            long now,
            boolean wasGround,
            boolean currentGround,
            boolean wasSlideActive
    ) {
        MovementAnimationState state = currentMovementAnimation(nbt);
        long startTick = nbt.getLongOr(MOVE_ANIM_START_TICK_KEY, 0L);
        boolean slideActive = nbt.getBooleanOr(SLIDE_ACTIVE_KEY, false);

        // 独自空中待機・水上待機中は移動系アニメを出さず、現在のアニメを消す。
        if (AirWalkHandler.isAirWalking(player) || AirWalkHandler.isWaterWalking(player)) {
            clearAirWalkMovementAnimation(player, nbt, now);
            return;
        }

        if (slideActive) {
            // SLIDE_START plays for 3 ticks and is then replaced by a looping SLIDE_LOOP. Entering
            // from any other state restarts at SLIDE_START.
            if (state != MovementAnimationState.SLIDE_START && state != MovementAnimationState.SLIDE_LOOP) {
                sendMovementAnimation(player, MovementAnimationState.SLIDE_START, MOVEMENT_ANIM_SLIDE_START_TICKS, false, now);
            } else if (state == MovementAnimationState.SLIDE_START
                    && now - startTick >= MOVEMENT_ANIM_SLIDE_START_TICKS) {
                sendMovementAnimation(player, MovementAnimationState.SLIDE_LOOP, 1, true, now);
            }
            return;
        }

        // SLIDE_END fires on the first grounded tick after the slide flag drops, unless a
        // wall-jump animation is playing.
        if (wasSlideActive && currentGround && !state.isWallJump()) {
            sendMovementAnimation(player, MovementAnimationState.SLIDE_END, MOVEMENT_ANIM_SLIDE_END_TICKS, false, now);
            return;
        }

        // A wall-jump animation holds for 5 ticks, then becomes FALL_RECOVERY if grounded or a
        // looping FALL_LOOP if still airborne.
        if (state.isWallJump()) {
            if (!movementAnimationExpired(nbt, now, MOVEMENT_ANIM_WALL_JUMP_TICKS)) {
                return;
            }
            sendMovementAnimation(
                    player,
                    currentGround ? MovementAnimationState.FALL_RECOVERY : MovementAnimationState.FALL_LOOP,
                    currentGround ? MOVEMENT_ANIM_FALL_RECOVERY_TICKS : 1,
                    !currentGround,
                    now
            );
            return;
        }

        // SLIDE_END and FALL_RECOVERY must finish their own duration before grounded or airborne
        // logic may replace them.
        if (state == MovementAnimationState.SLIDE_END || state == MovementAnimationState.FALL_RECOVERY) {
            if (!movementAnimationExpired(nbt, now, state == MovementAnimationState.SLIDE_END
                    ? MOVEMENT_ANIM_SLIDE_END_TICKS
                    : MOVEMENT_ANIM_FALL_RECOVERY_TICKS)) {
                return;
            }
        }

        if (currentGround) {
            nbt.putLong(MOVE_ANIM_LEFT_GROUND_TICK_KEY, 0L);
            // Only a real landing from an airborne animation plays recovery. Walking on flat
            // ground goes straight to crouch or NONE.
            if (!wasGround && isAirborneMovementAnimation(state)) {
                sendMovementAnimation(player, MovementAnimationState.FALL_RECOVERY, MOVEMENT_ANIM_FALL_RECOVERY_TICKS, false, now);
                return;
            }
            if (isIdleCrouch(player, nbt)) {
                if (state != MovementAnimationState.CROUCH) {
                    sendMovementAnimation(player, MovementAnimationState.CROUCH, 1, true, now);
                }
            } else if (state != MovementAnimationState.NONE) {
                sendMovementAnimation(player, MovementAnimationState.NONE, 1, false, now);
            }
            return;
        }

        // Leaving the ground stamps the takeoff tick. An upward speed over 0.02 at takeoff means a
        // jump, which plays JUMP for 11 ticks.
        if (wasGround) {
            nbt.putLong(MOVE_ANIM_LEFT_GROUND_TICK_KEY, now);
            if (player.getDeltaMovement().y > 0.02D) {
                sendMovementAnimation(player, MovementAnimationState.JUMP, MOVEMENT_ANIM_JUMP_TICKS, false, now);
                return;
            }
        }

        if (state == MovementAnimationState.JUMP) {
            if (!movementAnimationExpired(nbt, now, MOVEMENT_ANIM_JUMP_TICKS)) {
                return;
            }
            sendMovementAnimation(player, MovementAnimationState.FALL_LOOP, 1, true, now);
            return;
        }

        // A zero left-ground tick, as after handleAirWalkExit or when airborne from the start,
        // restarts the ledge-fall count now. Walking off a ledge at tick 500 shows FALL_LOOP from
        // tick 503 if still airborne.
        long leftGroundTick = nbt.getLongOr(MOVE_ANIM_LEFT_GROUND_TICK_KEY, 0L);
        if (leftGroundTick <= 0L) {
            nbt.putLong(MOVE_ANIM_LEFT_GROUND_TICK_KEY, now);
            leftGroundTick = now;
        }
        if (state != MovementAnimationState.FALL_LOOP
                && now - leftGroundTick >= MOVEMENT_ANIM_LEDGE_FALL_DELAY_TICKS) {
            sendMovementAnimation(player, MovementAnimationState.FALL_LOOP, 1, true, now);
        }
    }

    /**
     * A missing key reads as NONE's id, and byId maps that id back to a state.
     */
    private static MovementAnimationState currentMovementAnimation(CompoundTag nbt) {
        if (nbt == null) {
            return MovementAnimationState.NONE;
        }
        return MovementAnimationState.byId(nbt.getIntOr(MOVE_ANIM_STATE_KEY, MovementAnimationState.NONE.id()));
    }

    private static void clearAirWalkMovementAnimation(ServerPlayer player, CompoundTag nbt, long now) {
        nbt.putLong(MOVE_ANIM_LEFT_GROUND_TICK_KEY, 0L);
        MovementAnimationState state = currentMovementAnimation(nbt);
        if (state != MovementAnimationState.NONE) {
            sendMovementAnimation(player, MovementAnimationState.NONE, 1, false, now);
        }
    }

    /**
     * Duration is at least 1 tick. An animation started at tick 100 with duration 4 counts as
     * expired from tick 104.
     */
    private static boolean movementAnimationExpired(CompoundTag nbt, long now, int durationTicks) {
        return now - nbt.getLongOr(MOVE_ANIM_START_TICK_KEY, 0L) >= Math.max(1, durationTicks);
    }

    private static boolean isAirborneMovementAnimation(MovementAnimationState state) {
        return state == MovementAnimationState.JUMP
                || state == MovementAnimationState.FALL_LOOP
                || state.isWallJump();
    }

    /**
     * Idle crouch needs sneak on the ground, with no item in use and no slide or slide wish, plus
     * input under 0.08 and horizontal speed under 0.025.
     */
    private static boolean isIdleCrouch(ServerPlayer player, CompoundTag nbt) {
        if (player == null
                || !player.isShiftKeyDown()
                || !player.onGround()
                || player.isUsingItem()
                || nbt.getBooleanOr(SLIDE_ACTIVE_KEY, false)
                || nbt.getBooleanOr(WANTS_SLIDE_KEY, false)) {
            return false;
        }
        return inputMagnitude(nbt) < 0.08D && horizontalSpeed(player.getDeltaMovement()) < 0.025D;
    }

    /**
     * Picks a wall-jump animation from where the wall sits relative to the horizontal look. The
     * wall direction is the negated normal, side is measured along (-look.z, 0, look.x), and FRONT
     * wins when front > 0.20 and front ≥ 0.85 × |side|. Looking along +x at a wall whose normal is
     * (0, 0, -1) gives front 0 and side 1, which is RIGHT.
     */
    private static MovementAnimationState resolveWallJumpAnimation(Player player, WallContact contact) {
        if (player == null || contact == null || contact.normal.lengthSqr() < 0.001D) {
            return MovementAnimationState.WALL_JUMP_FRONT;
        }

        Vec3 look = horizontalLook(player);
        Vec3 toWall = contact.normal.scale(-1.0D);
        if (toWall.lengthSqr() < 0.001D) {
            return MovementAnimationState.WALL_JUMP_FRONT;
        }
        toWall = toWall.normalize();
        Vec3 right = new Vec3(-look.z, 0.0D, look.x);
        right = right.lengthSqr() > 0.001D ? right.normalize() : new Vec3(1.0D, 0.0D, 0.0D);
        double front = toWall.dot(look);
        double side = toWall.dot(right);
        if (front > 0.20D && front >= Math.abs(side) * 0.85D) {
            return MovementAnimationState.WALL_JUMP_FRONT;
        }
        return side >= 0.0D ? MovementAnimationState.WALL_JUMP_RIGHT : MovementAnimationState.WALL_JUMP_LEFT;
    }

    private static void sendMovementAnimation(ServerPlayer player, MovementAnimationState state, int durationTicks, boolean loop, long now) {
        sendMovementAnimation(player, state, durationTicks, loop, now, false);
    }

    /**
     * Repeating the current state sends nothing unless forceRestart is set. Otherwise the new
     * state and its start tick are stored before the broadcast, so expiry timing is measured from
     * this tick.
     */
    private static void sendMovementAnimation(ServerPlayer player, MovementAnimationState state, int durationTicks, boolean loop, long now, boolean forceRestart) {
        if (player == null) {
            return;
        }
        MovementAnimationState safeState = state == null ? MovementAnimationState.NONE : state;
        CompoundTag nbt = player.getPersistentData();
        if (!forceRestart && currentMovementAnimation(nbt) == safeState) {
            return;
        }

        int safeDuration = Math.max(1, durationTicks);
        nbt.putInt(MOVE_ANIM_STATE_KEY, safeState.id());
        nbt.putLong(MOVE_ANIM_START_TICK_KEY, now);
        BleachNetwork.sendMovementAnimationToTrackingAndSelf(player, safeState, now, safeDuration, loop);
    }

    private static void storeMovementAnimationSamples(CompoundTag nbt, boolean onGround, boolean slideActive) {
        nbt.putBoolean(MOVE_ANIM_WAS_GROUND_KEY, onGround);
        nbt.putBoolean(MOVE_ANIM_WAS_SLIDE_KEY, slideActive);
    }

    /**
     * Advances an active slide by one tick, or starts one if wanted and allowed. It samples
     * terrain, checks the stop conditions, updates energy, unpowered ticks and phase, computes a
     * capped target speed, writes velocity and stored momentum, and ends the slide once it is
     * exhausted.
     */
    private static void tickSlide(ServerPlayer player, CompoundTag nbt, long now) {
        // Air walking, water walking or any travel restriction ends the slide and clears the wish
        // as well.
        if (AirWalkHandler.isAirWalking(player) || AirWalkHandler.isWaterWalking(player) || !baseTravelAllowed(player)) {
            stopSlideForAirWalk(player);
            return;
        }

        boolean wantsSlide = nbt.getBooleanOr(WANTS_SLIDE_KEY, false);
        boolean active = nbt.getBooleanOr(SLIDE_ACTIVE_KEY, false);
        if (!active && wantsSlide && canStartSlide(player, nbt, now)) {
            startSlide(player, nbt, now);
            active = true;
        }

        if (!active) {
            return;
        }

        int ticks = nbt.getIntOr(SLIDE_TICKS_KEY, 0);
        // Air ticks reset to 0 on ground and otherwise count up by one per airborne tick. The
        // count is compared with MAX_AIR_TICKS below.
        int airTicks = player.onGround() ? 0 : nbt.getIntOr(SLIDE_AIR_TICKS_KEY, 0) + 1;
        nbt.putInt(SLIDE_AIR_TICKS_KEY, airTicks);

        double momentumSpeed = getMomentumSpeed(nbt);
        double slideEnergy = getSlideEnergy(nbt);
        // Energy also counts toward strength as energy × 0.7, so full energy alone gives strength
        // 1 even when stored momentum is low.
        double momentumStrength = momentumStrength(Math.max(momentumSpeed, slideEnergy * HIGH_MOMENTUM_SPEED));
        Vec3 direction = slideDirection(player, nbt, momentumStrength);
        if (direction.lengthSqr() < 0.001D) {
            stopSlide(player);
            return;
        }

        Vec3 motion = player.getDeltaMovement();
        double currentSpeed = horizontalSpeed(motion);
        // The slide stops only when both the live speed and the stored control speed are under
        // 0.075. A brief physics stall does not end it while the control speed is still high.
        if (Math.max(currentSpeed, getSlideControlSpeed(nbt, currentSpeed)) < KEEP_SPEED) {
            stopSlide(player);
            return;
        }

        int previousSource = nbt.getIntOr(MOMENTUM_SOURCE_KEY, MOMENTUM_SOURCE_NONE);
        boolean carriedMomentum = isCarriedMomentumSource(previousSource);
        SlideTerrain terrain = sampleSlideTerrain(player, direction, motion, nbt, ticks, now);
        // A wall hit needs a horizontal collision, a speed under 0.22, and a tall block within
        // 0.14 in the slide direction. Scraping past an edge at speed does not count.
        boolean wallHit = player.horizontalCollision
                && currentSpeed < 0.22D
                && hasTallWallCollision(player, direction.x * WALL_PROBE_DISTANCE, direction.z * WALL_PROBE_DISTANCE);

        // A steep rise of more than 1.35 blocks within the 1.65-block lookahead, together with a
        // collision, also ends the slide.
        if ((terrain.uphill > 1.35D && player.horizontalCollision) || wallHit) {
            stopSlide(player);
            return;
        }

        if (airTicks > MAX_AIR_TICKS && !terrain.downhillBoost) {
            stopSlide(player);
            return;
        }

        // Releasing the slide while grounded ends it, unless the terrain is powering it downhill.
        if (!wantsSlide && airTicks == 0 && !terrain.downhillBoost) {
            stopSlide(player);
            return;
        }

        int unpoweredTicks = nbt.getIntOr(SLIDE_UNPOWERED_TICKS_KEY, 0);
        int phase;
        // Downhill: energy grows by descentStrength × 0.16 after a 1% loss. Energy 0.5 with
        // strength 0.4 becomes 0.495 + 0.064 = 0.559. Unpowered ticks reset and the gain tick is
        // stamped.
        if (terrain.downhillBoost) {
            slideEnergy = Mth.clamp(slideEnergy * 0.99D + terrain.descentStrength * 0.16D, 0.0D, 1.0D);
            unpoweredTicks = 0;
            phase = SLIDE_PHASE_DOWNHILL_POWERED;
            nbt.putLong(SLIDE_LAST_GAIN_TICK_KEY, now);
            nbt.putBoolean(SLIDE_EXHAUSTED_KEY, false);
        } else if (terrain.uphill > 0.0D) {
            double uphillSeverity = SlideKinematics.uphillSeverity(terrain.uphill, carriedMomentum, player.horizontalCollision);
            slideEnergy *= 0.48D - (uphillSeverity * 0.18D);
            unpoweredTicks += 3 + Mth.floor(uphillSeverity * 3.0D);
            phase = SLIDE_PHASE_FATIGUE;
        } else {
            slideEnergy = SlideKinematics.nextFlatSlideEnergy(slideEnergy, carriedMomentum);
            unpoweredTicks++;
            // On flat ground the phase stays CARRY for the first 24 unpowered ticks, then turns to
            // FATIGUE.
            phase = unpoweredTicks > FLAT_SLIDE_FREE_TICKS ? SLIDE_PHASE_FATIGUE : SLIDE_PHASE_CARRY;
        }

        // The downhill cap grows with energy: 0.86 plus energy × 0.18, so 0.95 at energy 0.5.
        // Other terrain uses the source-aware flat cap.
        double cap = terrain.downhillBoost
                ? DOWNHILL_SPEED_CAP + slideEnergy * 0.18D
                : flatSlideCap(previousSource, slideEnergy, momentumSpeed, unpoweredTicks);
        double targetSpeed;
        int storedSource;
        if (terrain.downhillBoost) {
            targetSpeed = SlideKinematics.nextDownhillSpeed(
                    Math.max(currentSpeed, getSlideControlSpeed(nbt, currentSpeed)),
                    momentumSpeed,
                    slideEnergy,
                    terrain.descentStrength
            );
            storedSource = MOMENTUM_SOURCE_DOWNHILL;
        } else if (terrain.uphill > 0.0D) {
            double uphillSeverity = SlideKinematics.uphillSeverity(terrain.uphill, carriedMomentum, player.horizontalCollision);
            targetSpeed = SlideKinematics.nextUphillSpeed(Math.max(currentSpeed, getSlideControlSpeed(nbt, currentSpeed)), momentumSpeed, uphillSeverity);
            storedSource = MOMENTUM_SOURCE_FLAT;
        } else {
            // Flat speed blends in stored momentum: carried sources pass 0.62 + energy × 0.12 of
            // it, others only 0.24. The entry impulse only applies on the first slide tick.
            double carried = momentumSpeed * (carriedMomentum ? 0.62D + slideEnergy * 0.12D : 0.24D);
            double fatigue = flatFatigue(previousSource, unpoweredTicks);
            targetSpeed = SlideKinematics.nextFlatSpeed(
                    getSlideControlSpeed(nbt, Math.max(currentSpeed, carried)),
                    Math.max(currentSpeed, carried),
                    ticks == 0 && nbt.getBooleanOr(SLIDE_ENTRY_IMPULSE_KEY, false),
                    fatigue
            );
            // A carried slide stays tagged as carried only while its target exceeds 0.48. Slower
            // flat sliding is retagged FLAT, which later lets startSlide detect a flat re-entry.
            storedSource = carriedMomentum && targetSpeed > FLAT_SPEED_CAP + 0.02D
                    ? carriedFlatSource(previousSource, nbt, now)
                    : MOMENTUM_SOURCE_FLAT;
        }
        targetSpeed = Mth.clamp(targetSpeed, KEEP_SPEED, cap);
        boolean exhaustedAfterTick = !terrain.downhillBoost
                && SlideKinematics.shouldExhaustFlatSlide(unpoweredTicks, targetSpeed);

        // Horizontal velocity is replaced along the slide direction. On ground the vertical part
        // is capped at 0 so the slide never pushes upward, while in the air the current vertical
        // speed is kept.
        player.setDeltaMovement(
                direction.x * targetSpeed,
                Math.min(motion.y, player.onGround() ? 0.0D : motion.y),
                direction.z * targetSpeed
        );
        // Flags the velocity change for sync to the client, and clears fall distance on ground or
        // while powered downhill so the slide does not build fall damage.
        player.hurtMarked = true;
        if (player.onGround() || terrain.downhillBoost) {
            player.fallDistance = 0.0F;
        }

        nbt.putLong(LAST_SLIDE_TICK_KEY, now);
        // The control speed, energy, ground height, phase and momentum written here are what the
        // next tick and adjustSlideMoveVector read back.
        nbt.putDouble(SLIDE_CONTROL_SPEED_KEY, targetSpeed);
        nbt.putDouble(SLIDE_ENERGY_KEY, Mth.clamp(slideEnergy, 0.0D, 1.0D));
        nbt.putDouble(SLIDE_PREV_GROUND_Y_KEY, terrain.ground.currentY);
        nbt.putInt(SLIDE_UNPOWERED_TICKS_KEY, unpoweredTicks);
        nbt.putInt(SLIDE_PHASE_KEY, phase);
        nbt.putBoolean(SLIDE_ENTRY_IMPULSE_KEY, false);
        // Each slide tick pushes the air-walk action gate 8 ticks ahead.
        markAirWalkActionGate(player, now, SLIDE_AIR_WALK_GATE_TICKS);
        storeMomentum(nbt, direction, targetSpeed, storedSource);

        int nextTicks = ticks + 1;
        nbt.putInt(SLIDE_TICKS_KEY, nextTicks);
        // Flat or uphill slides end after 96 ticks. Downhill slides have no tick limit here.
        if (nextTicks >= MAX_SLIDE_TICKS && !terrain.downhillBoost) {
            exhaustedAfterTick = true;
        }
        // Exhaustion both stops the slide and blocks a restart until the input is released, as
        // handled in handleSlideInput.
        if (exhaustedAfterTick) {
            nbt.putBoolean(SLIDE_EXHAUSTED_KEY, true);
            stopSlide(player);
        }
    }

    /**
     * Refuses while sliding is disallowed or exhausted. The player must be on ground, have landed
     * within the last 7 ticks, or be falling faster than 0.08, and must give at least 0.08 of
     * input. Speed and sprint checks go to SlideKinematics.canStartSlide.
     */
    private static boolean canStartSlide(ServerPlayer player, CompoundTag nbt, long now) {
        if (!baseSlideAllowed(player) || nbt.getBooleanOr(SLIDE_EXHAUSTED_KEY, false)) {
            return false;
        }

        boolean groundedOrRecent = player.onGround() || now - nbt.getLongOr(LAST_GROUND_TICK_KEY, 0L) <= LANDING_GRACE_TICKS;
        boolean airborneFalling = !player.onGround() && player.getDeltaMovement().y < -0.08D;
        if (!groundedOrRecent && !airborneFalling) {
            return false;
        }

        double horizontalSpeed = horizontalSpeed(player.getDeltaMovement());
        boolean recentFast = hasRecentFastMovement(nbt, now);
        return SlideKinematics.canStartSlide(horizontalSpeed, player.isSprinting(), recentFast, airborneFalling)
                && inputMagnitude(nbt) >= 0.08D;
    }

    /**
     * Starts a slide in the ENTRY phase with zeroed counters and a pending entry impulse. The
     * initial control speed comes from the live speed, sprint, recent fast movement and any stored
     * momentum.
     */
    private static void startSlide(ServerPlayer player, CompoundTag nbt, long now) {
        double currentSpeed = horizontalSpeed(player.getDeltaMovement());
        boolean recentFast = hasRecentFastMovement(nbt, now);
        double momentumSpeed = getMomentumSpeed(nbt);
        int source = nbt.getIntOr(MOMENTUM_SOURCE_KEY, MOMENTUM_SOURCE_NONE);
        // Here carried means any stored momentum above 0.075 whatever its source, unlike
        // isCarriedMomentumSource, which goes by the tag.
        boolean carriedMomentum = momentumSpeed > KEEP_SPEED;
        // A new slide within 24 ticks of a flat slide counts as a re-entry, which is passed on
        // when the restart energy is computed.
        boolean recentFlatReentry = source == MOMENTUM_SOURCE_FLAT
                && now - nbt.getLongOr(LAST_SLIDE_TICK_KEY, 0L) <= FLAT_SLIDE_REENTRY_SUPPRESS_TICKS;
        double energy = SlideKinematics.restartSlideEnergy(getSlideEnergy(nbt), recentFlatReentry, isCarriedMomentumSource(source));
        double initialSpeed = SlideKinematics.initialControlSpeed(
                currentSpeed,
                player.isSprinting(),
                recentFast,
                true,
                carriedMomentum,
                momentumSpeed,
                1.15D
        );

        nbt.putBoolean(SLIDE_ACTIVE_KEY, true);
        nbt.putInt(SLIDE_TICKS_KEY, 0);
        nbt.putInt(SLIDE_AIR_TICKS_KEY, 0);
        nbt.putLong(LAST_SLIDE_TICK_KEY, now);
        nbt.putDouble(SLIDE_ENERGY_KEY, Mth.clamp(energy, 0.0D, 1.0D));
        // Seeds the previous ground height so the first tick's descent is measured from here.
        nbt.putDouble(SLIDE_PREV_GROUND_Y_KEY, groundTopY(player, player.getX(), player.getZ()));
        nbt.putBoolean(SLIDE_ENTRY_IMPULSE_KEY, true);
        nbt.putInt(SLIDE_UNPOWERED_TICKS_KEY, 0);
        nbt.putInt(SLIDE_PHASE_KEY, SLIDE_PHASE_ENTRY);
        nbt.putLong(SLIDE_LAST_GAIN_TICK_KEY, now);
        nbt.putDouble(SLIDE_CONTROL_SPEED_KEY, initialSpeed);
        nbt.putBoolean(SLIDE_EXHAUSTED_KEY, false);
        markAirWalkActionGate(player, now, SLIDE_AIR_WALK_GATE_TICKS);
    }

    /**
     * Converts slide speed into a jump carry when the player is sliding or slid within the last 30
     * ticks. The speed used is the larger of the live and stored speeds, and a carry below 0.32 is
     * dropped.
     */
    private static void carrySlideMomentumThroughJump(Player player) {
        if (player == null || player.level() == null) {
            return;
        }
        if (player.getVehicle() instanceof BawaBawaEntity || player.getVehicle() instanceof SubmarineEntity) {
            return;
        }

        CompoundTag nbt = player.getPersistentData();
        long now = player.level().getGameTime();
        double speed = Math.max(horizontalSpeed(player.getDeltaMovement()), getMomentumSpeed(nbt));
        if (!nbt.getBooleanOr(SLIDE_ACTIVE_KEY, false)
                && now - nbt.getLongOr(LAST_SLIDE_TICK_KEY, 0L) > SLIDE_MOMENTUM_GRACE_TICKS) {
            return;
        }

        double carrySpeed = SlideKinematics.slideJumpCarrySpeed(speed);
        if (carrySpeed < SLIDE_JUMP_CARRY_MIN_SPEED) {
            return;
        }

        // Stamps the carry tick and speed, opens the air-walk gate and ends the slide while
        // keeping its speed bookkeeping for the carry.
        nbt.putLong(SLIDE_JUMP_CARRY_TICK_KEY, now);
        nbt.putDouble(SLIDE_JUMP_CARRY_SPEED_KEY, carrySpeed);
        markAirWalkActionGate(player, now, SLIDE_AIR_WALK_GATE_TICKS);
        stopSlideForAirCarry(player);
    }

    /**
     * Raises horizontal speed toward the carry target while airborne and returns true when it
     * changed the velocity. Riding, standing on ground, air walking or water walking, or an
     * expired carry skip it.
     */
    private static boolean applySlideJumpAirCarry(Player player, CompoundTag nbt, long now) {
        if (player == null
                || player.getVehicle() instanceof BawaBawaEntity
                || player.getVehicle() instanceof SubmarineEntity
                || player.onGround()
                || AirWalkHandler.isAirWalking(player)
                || AirWalkHandler.isWaterWalking(player)) {
            return false;
        }

        long jumpTick = nbt.getLongOr(SLIDE_JUMP_CARRY_TICK_KEY, 0L);
        double carrySpeed = nbt.getDoubleOr(SLIDE_JUMP_CARRY_SPEED_KEY, 0.0D);
        if (!SlideKinematics.hasJumpCarryState(jumpTick, now, carrySpeed, SLIDE_JUMP_CARRY_TICKS, SLIDE_JUMP_CARRY_MIN_SPEED)) {
            return false;
        }

        Vec3 direction = getMomentumDirection(player, nbt, player.getDeltaMovement());
        if (direction.lengthSqr() < 0.001D) {
            return false;
        }

        // Air ticks are counted from the jump tick, and a negative difference is clamped to 0.
        int airTicks = (int) Math.max(0L, now - jumpTick);
        double target = SlideKinematics.airCarryTarget(carrySpeed, airTicks);
        Vec3 motion = player.getDeltaMovement();
        double live = horizontalSpeed(motion);
        // The carry only ever speeds the player up. If the live speed is already within 0.01 of
        // the target, nothing changes.
        if (target <= live + 0.01D) {
            return false;
        }

        player.setDeltaMovement(direction.x * target, motion.y, direction.z * target);
        player.hurtMarked = true;
        // The boosted speed is stored as CARRIED momentum, which later slides treat as carried.
        storeMomentum(nbt, direction, target, MOMENTUM_SOURCE_CARRIED);
        return true;
    }

    /**
     * Records the most recent wall normal and tick while airborne. On ground, or when travel is
     * restricted, the stored values are left as they were.
     */
    private static void updateWallContact(ServerPlayer player, CompoundTag nbt, long now) {
        if (player.onGround() || !baseTravelAllowed(player)) {
            return;
        }

        WallContact contact = findWallContact(player);
        if (contact == null || contact.normal.lengthSqr() <= 0.001D) {
            return;
        }

        nbt.putLong(LAST_WALL_TICK_KEY, now);
        nbt.putDouble(LAST_WALL_X_KEY, contact.normal.x);
        nbt.putDouble(LAST_WALL_Z_KEY, contact.normal.z);
    }

    /**
     * Probes +x, -x, +z and -z in that order, and the first hit wins. The normal points away from
     * the wall, so a wall found on the +x side yields (-1, 0, 0).
     */
    private static WallContact findWallContact(Player player) {
        if (player == null || player.level() == null) {
            return null;
        }

        if (hasTallWallCollision(player, WALL_PROBE_DISTANCE, 0.0D)) {
            return new WallContact(-1.0D, 0.0D);
        }
        if (hasTallWallCollision(player, -WALL_PROBE_DISTANCE, 0.0D)) {
            return new WallContact(1.0D, 0.0D);
        }
        if (hasTallWallCollision(player, 0.0D, WALL_PROBE_DISTANCE)) {
            return new WallContact(0.0D, -1.0D);
        }
        if (hasTallWallCollision(player, 0.0D, -WALL_PROBE_DISTANCE)) {
            return new WallContact(0.0D, 1.0D);
        }
        return null;
    }

    /**
     * Scans the block cells overlapped by the shifted box, shrunk by 0.05 at each side, from 0.15
     * to 1.65 above the feet. With feet at y 64.0 it checks rows 64 and 65, and with feet at 64.5
     * it checks rows 64 through 66.
     */
    private static boolean hasTallWallCollision(Player player, double offsetX, double offsetZ) {
        AABB box = player.getBoundingBox().move(offsetX, 0.0D, offsetZ);
        int minX = Mth.floor(box.minX + 0.05D);
        int maxX = Mth.floor(box.maxX - 0.05D);
        int minZ = Mth.floor(box.minZ + 0.05D);
        int maxZ = Mth.floor(box.maxZ - 0.05D);
        int minY = Mth.floor(box.minY + 0.15D);
        int maxY = Mth.floor(box.minY + 1.65D);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        for (int y = minY; y <= maxY; y++) {
            for (int x = minX; x <= maxX; x++) {
                for (int z = minZ; z <= maxZ; z++) {
                    pos.set(x, y, z);
                    if (isSolidWallBlock(player, pos)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * A cell counts as a wall when its block blocks motion and has a non-empty collision shape.
     */
    private static boolean isSolidWallBlock(Player player, BlockPos pos) {
        Level level = player.level();
        BlockState state = level.getBlockState(pos);
        return state.blocksMotion() && !state.getCollisionShape(level, pos).isEmpty();
    }

    /**
     * Shared gate for all travel features: a living, non-spectator player outside a weapon sheathe
     * transition, not riding, gliding, flying, in water or lava, or on a climbable block.
     */
    private static boolean baseTravelAllowed(Player player) {
        if (player == null || player.level() == null || !player.isAlive() || player.isSpectator()) {
            return false;
        }
        if (WeaponSheatheTransitionService.isActive(player)) {
            return false;
        }
        return !player.isPassenger()
                && !player.isFallFlying()
                && !player.getAbilities().flying
                && !player.isInWater()
                && !player.isInLava()
                && !player.onClimbable();
    }

    private static boolean baseSlideAllowed(ServerPlayer player) {
        // Because SLIDE_ENABLED is false, this returns false for every player, so handleSlideInput
        // always clears the wish and canStartSlide never passes.
        return SLIDE_ENABLED && baseTravelAllowed(player) && !player.isPassenger();
    }

    /**
     * Step-down also stays off while air walking or water walking.
     */
    private static boolean baseStepDownAllowed(Player player) {
        return baseTravelAllowed(player)
                && !AirWalkHandler.isAirWalking(player)
                && !AirWalkHandler.isWaterWalking(player);
    }

    /**
     * True when the player's box, moved by the given offset, hits no collisions in the level.
     */
    private static boolean canOccupyAfterMove(Player player, double x, double y, double z) {
        return player.level().noCollision(player, player.getBoundingBox().move(x, y, z));
    }

    /**
     * Looks for any non-air block with a collision shape in the rows below the feet, skipping
     * air-walk platform blocks. With feet at 64.0 and a scan of 1.45, it checks rows 63 and 62
     * across the inset footprint.
     */
    private static boolean hasNaturalGroundBelow(Player player, double scanDown) {
        if (player == null || player.level() == null) {
            return false;
        }
        AABB box = player.getBoundingBox();
        int minX = Mth.floor(box.minX + 0.05D);
        int maxX = Mth.floor(box.maxX - 0.05D);
        int minZ = Mth.floor(box.minZ + 0.05D);
        int maxZ = Mth.floor(box.maxZ - 0.05D);
        int startY = Mth.floor(box.minY - 0.05D);
        int minY = Mth.floor(box.minY - scanDown);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        Level level = player.level();

        for (int y = startY; y >= minY; y--) {
            for (int x = minX; x <= maxX; x++) {
                for (int z = minZ; z <= maxZ; z++) {
                    pos.set(x, y, z);
                    BlockState state = level.getBlockState(pos);
                    if (state.isAir() || AirWalkHandler.isAirWalkPlatformBlock(state)) {
                        continue;
                    }
                    if (!state.getCollisionShape(level, pos).isEmpty()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Samples 12 points past the end of the move, at four distances ahead and three sideways
     * offsets of 0 and ±0.23. It keeps the highest ground whose drop is in range, which is the
     * shallowest valid step, and returns NaN when none qualifies.
     */
    private static double stepDownGroundTopY(Player player, Vec3 movement, double horizontal) {
        double dirX = movement.x / horizontal;
        double dirZ = movement.z / horizontal;
        double sideX = -dirZ;
        double sideZ = dirX;
        // The lookahead grows with speed. At 0.2 blocks per tick it is 0.42 + 0.23 = 0.65, giving
        // offsets 0, 0.42, 0.65 and 0.89. From about 0.383 onward it stays at 0.86.
        double dynamicLookAhead = Mth.clamp(STEP_DOWN_LOOKAHEAD + horizontal * 1.15D, STEP_DOWN_LOOKAHEAD, 0.86D);
        double bestY = Double.NEGATIVE_INFINITY;
        double[] aheadOffsets = new double[]{0.0D, STEP_DOWN_LOOKAHEAD, dynamicLookAhead, dynamicLookAhead + 0.24D};
        double[] sideOffsets = new double[]{0.0D, 0.23D, -0.23D};

        for (double ahead : aheadOffsets) {
            for (double side : sideOffsets) {
                double x = player.getX() + movement.x + dirX * ahead + sideX * side;
                double z = player.getZ() + movement.z + dirZ * ahead + sideZ * side;
                double groundY = naturalGroundTopY(player, x, z, STEP_DOWN_SCAN);
                if (!Double.isFinite(groundY)) {
                    continue;
                }
                double drop = player.getY() - groundY;
                if (drop < STEP_DOWN_MIN || drop > STEP_DOWN_MAX) {
                    continue;
                }
                if (groundY > bestY) {
                    bestY = groundY;
                }
            }
        }

        return bestY == Double.NEGATIVE_INFINITY ? Double.NaN : bestY;
    }

    /**
     * Air-walk platforms are determined by block identity, not collision.
     * For movement smoothing we must use the ground below them, never the invisible custom surface above.
     */
    private static double naturalGroundTopY(Player player, double x, double z, double scanDown) {
        if (player == null || player.level() == null) {
            return Double.NaN;
        }
        Level level = player.level();
        int baseY = Mth.floor(player.getY());
        // The scan runs from one block above floor(y) downward. With a scan of 1.35 that is
        // offsets +1 down to -3, and the first solid hit wins.
        int minDy = -Math.max(1, Mth.ceil(scanDown) + 1);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int dy = 1; dy >= minDy; dy--) {
            pos.set(Mth.floor(x), baseY + dy, Mth.floor(z));
            BlockState state = level.getBlockState(pos);
            if (state.isAir() || AirWalkHandler.isAirWalkPlatformBlock(state)) {
                continue;
            }
            if (state.getCollisionShape(level, pos).isEmpty()) {
                continue;
            }
            // Returns the top of the block's collision shape, so a bottom slab in row 63 gives
            // 63.5. A hit above the feet gives a negative drop, which the caller rejects.
            return pos.getY() + state.getCollisionShape(level, pos).max(Direction.Axis.Y);
        }
        return Double.NaN;
    }

    /**
     * Stores entity tickCount rather than game time. The active checks compare against tickCount,
     * and the duration is at least 1.
     */
    private static void markSmoothStepTransition(Player player, double fromY, double toY, int direction, int durationTicks) {
        CompoundTag nbt = player.getPersistentData();
        nbt.putInt(STEP_TRANSITION_TICK_KEY, player.tickCount);
        nbt.putDouble(STEP_TRANSITION_FROM_Y_KEY, fromY);
        nbt.putDouble(STEP_TRANSITION_TO_Y_KEY, toY);
        nbt.putInt(STEP_TRANSITION_DIRECTION_KEY, direction);
        nbt.putInt(STEP_TRANSITION_DURATION_KEY, Math.max(1, durationTicks));
    }

    private static void clearStepDownFallMotion(Player player) {
        // Zeroing fall distance keeps the snapped drop from counting toward fall damage.
        player.fallDistance = 0.0F;
        // The player has already been snapped down onto the lower surface; drop any remaining downward velocity.
        Vec3 motion = player.getDeltaMovement();
        if (motion.y < 0.0D) {
            player.setDeltaMovement(motion.x, 0.0D, motion.z);
        }
    }

    private static boolean shouldStayInSlideJumpCarry(Player player, CompoundTag nbt, long now) {
        return hasActiveSlideJumpCarry(player, nbt, now);
    }

    /**
     * Rising motion is also protected for up to 5 ticks after a jump stamp while still on ground,
     * because the player may not have left the ground yet.
     */
    private static boolean shouldPreserveSlideJumpCarry(Player player, CompoundTag nbt, long now) {
        return hasActiveSlideJumpCarry(player, nbt, now)
                || hasFreshGroundedSlideJumpCarry(player, nbt, now);
    }

    /**
     * A carry counts only while airborne with travel allowed and the stored carry still valid.
     */
    private static boolean hasActiveSlideJumpCarry(Player player, CompoundTag nbt, long now) {
        if (player == null
                || player.level() == null
                || player.onGround()
                || !baseTravelAllowed(player)) {
            return false;
        }
        return hasSlideJumpCarryState(nbt, now);
    }

    /**
     * On ground, a carry stamped at tick 1000 counts through tick 1005, provided its speed is at
     * least 0.32.
     */
    private static boolean hasFreshGroundedSlideJumpCarry(Player player, CompoundTag nbt, long now) {
        if (player == null
                || player.level() == null
                || !player.onGround()
                || !baseTravelAllowed(player)) {
            return false;
        }

        long jumpTick = nbt.getLongOr(SLIDE_JUMP_CARRY_TICK_KEY, 0L);
        double carrySpeed = nbt.getDoubleOr(SLIDE_JUMP_CARRY_SPEED_KEY, 0.0D);
        return jumpTick > 0L
                && now - jumpTick >= 0L
                && now - jumpTick <= SLIDE_JUMP_CARRY_GROUND_CLEAR_GRACE_TICKS
                && carrySpeed >= SLIDE_JUMP_CARRY_MIN_SPEED;
    }

    private static boolean hasSlideJumpCarryState(CompoundTag nbt, long now) {
        return nbt != null && SlideKinematics.hasJumpCarryState(
                nbt.getLongOr(SLIDE_JUMP_CARRY_TICK_KEY, 0L),
                now,
                nbt.getDoubleOr(SLIDE_JUMP_CARRY_SPEED_KEY, 0.0D),
                SLIDE_JUMP_CARRY_TICKS,
                SLIDE_JUMP_CARRY_MIN_SPEED
        );
    }

    private static Vec3 slideDirection(Player player, CompoundTag nbt) {
        return slideDirection(player, nbt, 0.0D);
    }

    /**
     * When moving at least 0.05 horizontally (0.0025 is 0.05 squared), input is blended in. Steer
     * is 0.24 minus strength × 0.12, clamped to 0.10..0.24. Moving +x with input +z at full steer
     * gives (0.76, 0, 0.24) normalized, about (0.954, 0, 0.301). Without motion, input is used
     * alone, then the stored momentum direction.
     */
    private static Vec3 slideDirection(Player player, CompoundTag nbt, double momentumStrength) {
        Vec3 motion = player.getDeltaMovement();
        Vec3 horizontal = new Vec3(motion.x, 0.0D, motion.z);
        Vec3 input = inputDirection(player, nbt);
        if (horizontal.lengthSqr() >= 0.0025D) {
            Vec3 current = horizontal.normalize();
            if (input.lengthSqr() > 0.001D) {
                double steer = Mth.clamp(STEER_BLEND - momentumStrength * 0.12D, 0.10D, STEER_BLEND);
                return current.scale(1.0D - steer).add(input.scale(steer)).normalize();
            }
            return current;
        }
        if (input.lengthSqr() > 0.001D) {
            return input;
        }
        return getMomentumDirection(player, nbt, motion);
    }

    /**
     * Converts the stored forward and strafe values into a world direction using the player's yaw.
     */
    private static Vec3 inputDirection(Player player, CompoundTag nbt) {
        return OmniMovementInput.worldDirection(
                player.getYRot(),
                nbt.getFloatOr(SLIDE_FORWARD_KEY, 0.0F),
                nbt.getFloatOr(SLIDE_STRAFE_KEY, 0.0F)
        );
    }

    /**
     * Length of the stored input vector. Full forward plus full strafe gives about 1.414, and no
     * input gives 0.
     */
    private static double inputMagnitude(CompoundTag nbt) {
        double forward = nbt.getFloatOr(SLIDE_FORWARD_KEY, 0.0F);
        double strafe = nbt.getFloatOr(SLIDE_STRAFE_KEY, 0.0F);
        return Math.sqrt(forward * forward + strafe * strafe);
    }

    /**
     * The window covers 0 to 14 ticks after the stamp. A missing stamp, or one later than now,
     * reads as not recent.
     */
    private static boolean hasRecentFastMovement(CompoundTag nbt, long now) {
        long tick = nbt.getLongOr(LAST_FAST_MOVE_TICK_KEY, 0L);
        return tick > 0L && now - tick >= 0L && now - tick <= FAST_MOVE_GRACE_TICKS;
    }

    /**
     * Measures the slope along the slide direction. downhill is current minus ahead ground, so it
     * is positive when the ground falls away. The descent from the last tick, 65% of a lookahead
     * drop of up to 2.35, and four times any falling speed over 0.015 only count while the terrain
     * supports the player. Strength is descent / 1.15 clamped to 0..1, so 0.575 gives 0.5.
     */
    private static SlideTerrain sampleSlideTerrain(Player player, Vec3 direction, Vec3 motion, CompoundTag nbt, int ticks, long now) {
        GroundAhead ground = sampleGroundAhead(player, direction);
        double downhill = ground.currentY - ground.aheadY;
        double previousGround = ticks <= 0 ? ground.currentY : nbt.getDoubleOr(SLIDE_PREV_GROUND_Y_KEY, ground.currentY);
        boolean terrainSupported = hasCloseTerrainSupport(player, ground, motion, nbt, now);
        double actualDescent = terrainSupported ? Math.max(0.0D, previousGround - ground.currentY) : 0.0D;
        double lookaheadDescent = terrainSupported && downhill > 0.0D && downhill <= 2.35D
                ? downhill * 0.65D
                : 0.0D;
        double verticalDescent = terrainSupported && motion.y < -0.015D ? -motion.y * 4.0D : 0.0D;
        double descent = SlideKinematics.effectiveDescent(actualDescent, lookaheadDescent, verticalDescent);
        double uphill = downhill < -0.06D ? -downhill : 0.0D;
        boolean downhillBoost = SlideKinematics.isDownhillBoost(terrainSupported, actualDescent, lookaheadDescent, uphill);
        double descentStrength = Mth.clamp(descent / 1.15D, 0.0D, 1.0D);
        return new SlideTerrain(ground, downhill, descentStrength, uphill, downhillBoost, terrainSupported);
    }

    /**
     * Compares the ground under the player with the ground 1.65 blocks ahead in the slide
     * direction.
     */
    private static GroundAhead sampleGroundAhead(Player player, Vec3 direction) {
        double current = groundTopY(player, player.getX(), player.getZ());
        double ahead = groundTopY(player, player.getX() + direction.x * 1.65D, player.getZ() + direction.z * 1.65D);
        return new GroundAhead(current, ahead);
    }

    /**
     * Ground contact always counts as support. An active jump carry or rising motion never counts.
     * Otherwise the feet must sit from 0.10 below to 0.72 above the higher of the two ground
     * samples.
     */
    private static boolean hasCloseTerrainSupport(Player player, GroundAhead ground, Vec3 motion, CompoundTag nbt, long now) {
        if (player.onGround()) {
            return true;
        }
        if (SlideKinematics.hasJumpCarryState(
                nbt.getLongOr(SLIDE_JUMP_CARRY_TICK_KEY, 0L),
                now,
                nbt.getDoubleOr(SLIDE_JUMP_CARRY_SPEED_KEY, 0.0D),
                SLIDE_JUMP_CARRY_TICKS,
                SLIDE_JUMP_CARRY_MIN_SPEED
        )) {
            return false;
        }
        if (motion.y > 0.01D) {
            return false;
        }
        double nearestGround = Math.max(ground.currentY, ground.aheadY);
        double verticalGap = player.getY() - nearestGround;
        return verticalGap >= -0.10D && verticalGap <= SLIDE_TERRAIN_SUPPORT_GAP;
    }

    private static double groundTopY(Player player, double x, double z) {
        return groundTopY(player, x, z, 3.0D);
    }

    /**
     * Same downward scan as naturalGroundTopY, but a miss returns one block below the feet instead
     * of NaN, so terrain math always stays finite. The default scan of 3 checks offsets +1 down to
     * -4.
     */
    private static double groundTopY(Player player, double x, double z, double scanDown) {
        if (player == null || player.level() == null) {
            return Double.NaN;
        }
        int baseY = Mth.floor(player.getY());
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int minDy = -Math.max(1, Mth.ceil(scanDown) + 1);
        for (int dy = 1; dy >= minDy; dy--) {
            pos.set(Mth.floor(x), baseY + dy, Mth.floor(z));
            BlockState state = player.level().getBlockState(pos);
            if (state.isAir() || AirWalkHandler.isAirWalkPlatformBlock(state)) {
                continue;
            }
            if (!state.getCollisionShape(player.level(), pos).isEmpty()) {
                return pos.getY() + state.getCollisionShape(player.level(), pos).max(Direction.Axis.Y);
            }
        }
        return player.getY() - 1.0D;
    }

    private static double getSlideEnergy(CompoundTag nbt) {
        return nbt == null ? 0.0D : nbt.getDoubleOr(SLIDE_ENERGY_KEY, 0.0D);
    }

    /**
     * A stored control speed counts only above 0.075. stopSlide writes 0, so a stopped slide falls
     * back to the supplied speed.
     */
    private static double getSlideControlSpeed(CompoundTag nbt, double fallback) {
        if (nbt == null) {
            return fallback;
        }
        double speed = nbt.getDoubleOr(SLIDE_CONTROL_SPEED_KEY, 0.0D);
        return speed > KEEP_SPEED ? speed : fallback;
    }

    private static boolean isCarriedMomentumSource(int source) {
        return source == MOMENTUM_SOURCE_DOWNHILL
                || source == MOMENTUM_SOURCE_WALL
                || source == MOMENTUM_SOURCE_CARRIED
                || source == MOMENTUM_SOURCE_FLASHSTEP;
    }

    /**
     * Keeps the FLASHSTEP tag while the dash was within the last 24 ticks. After that, carried
     * flat momentum becomes CARRIED.
     */
    private static int carriedFlatSource(int previousSource, CompoundTag nbt, long now) {
        return previousSource == MOMENTUM_SOURCE_FLASHSTEP
                && now - nbt.getLongOr(LAST_FLASHSTEP_MOMENTUM_TICK_KEY, 0L) <= FLASHSTEP_MOMENTUM_GRACE_TICKS
                ? MOMENTUM_SOURCE_FLASHSTEP
                : MOMENTUM_SOURCE_CARRIED;
    }

    private static double flatSlideCap(int source, double slideEnergy, double momentumSpeed, int unpoweredTicks) {
        if (source == MOMENTUM_SOURCE_FLASHSTEP) {
            return SlideKinematics.flashstepFlatSlideCap(slideEnergy, momentumSpeed, unpoweredTicks);
        }
        return SlideKinematics.flatSlideCap(isCarriedMomentumSource(source), slideEnergy, momentumSpeed, unpoweredTicks);
    }

    private static double flatFatigue(int source, int unpoweredTicks) {
        return source == MOMENTUM_SOURCE_FLASHSTEP
                ? SlideKinematics.flashstepFlatFatigue(unpoweredTicks)
                : SlideKinematics.flatFatigue(unpoweredTicks);
    }

    /**
     * On ground the heavy decay applies, in the air the light one, and a value at or below 0.075
     * is cleared entirely. The result is capped at 1.06, so stored flashstep momentum of 1.15 is
     * trimmed to 1.06 on its next decay.
     */
    private static void decayMomentum(ServerPlayer player, CompoundTag nbt, boolean forceHeavy) {
        double speed = nbt.getDoubleOr(MOMENTUM_SPEED_KEY, 0.0D);
        if (speed <= KEEP_SPEED) {
            clearStoredMomentum(nbt);
            return;
        }
        double decay = player.onGround() || forceHeavy ? MOMENTUM_GROUND_DECAY : MOMENTUM_AIR_DECAY;
        speed *= decay;
        if (speed <= KEEP_SPEED) {
            clearStoredMomentum(nbt);
        } else {
            nbt.putDouble(MOMENTUM_SPEED_KEY, Math.min(speed, MAX_MOMENTUM_SPEED));
        }
    }

    /**
     * Stores a unit heading, a speed clamped to KEEP_SPEED..cap, and the source tag. Speeds at or
     * below 0.075, or near-vertical directions, leave the stored momentum as it was.
     */
    private static void storeMomentum(CompoundTag nbt, Vec3 directionOrMotion, double speed, int source) {
        if (nbt == null || directionOrMotion == null || speed <= KEEP_SPEED) {
            return;
        }
        Vec3 horizontal = new Vec3(directionOrMotion.x, 0.0D, directionOrMotion.z);
        if (horizontal.lengthSqr() < 0.001D) {
            return;
        }
        Vec3 direction = horizontal.normalize();
        double cap = source == MOMENTUM_SOURCE_FLASHSTEP ? 1.15D : MAX_MOMENTUM_SPEED;
        nbt.putDouble(MOMENTUM_X_KEY, direction.x);
        nbt.putDouble(MOMENTUM_Z_KEY, direction.z);
        nbt.putDouble(MOMENTUM_SPEED_KEY, Mth.clamp(speed, KEEP_SPEED, cap));
        nbt.putInt(MOMENTUM_SOURCE_KEY, source);
    }

    private static double getMomentumSpeed(CompoundTag nbt) {
        return nbt == null ? 0.0D : nbt.getDoubleOr(MOMENTUM_SPEED_KEY, 0.0D);
    }

    /**
     * Prefers the stored heading, then the horizontal part of the given motion, then the
     * horizontal look.
     */
    private static Vec3 getMomentumDirection(Player player, CompoundTag nbt, Vec3 fallbackMotion) {
        Vec3 stored = new Vec3(nbt.getDoubleOr(MOMENTUM_X_KEY, 0.0D), 0.0D, nbt.getDoubleOr(MOMENTUM_Z_KEY, 0.0D));
        if (stored.lengthSqr() > 0.001D) {
            return stored.normalize();
        }
        Vec3 fallback = fallbackMotion == null ? Vec3.ZERO : new Vec3(fallbackMotion.x, 0.0D, fallbackMotion.z);
        if (fallback.lengthSqr() > 0.001D) {
            return fallback.normalize();
        }
        return horizontalLook(player);
    }

    /**
     * When looking almost straight up or down, the flattened look vector is too short, so a
     * yaw-based forward direction is used instead.
     */
    private static Vec3 horizontalLook(Player player) {
        Vec3 look = player.getLookAngle();
        Vec3 horizontal = new Vec3(look.x, 0.0D, look.z);
        return horizontal.lengthSqr() > 0.001D ? horizontal.normalize() : OmniMovementInput.forwardDirection(player.getYRot());
    }

    private static double horizontalSpeed(Vec3 motion) {
        return motion == null ? 0.0D : Math.sqrt(motion.x * motion.x + motion.z * motion.z);
    }

    /**
     * Linear ramp from 0.13 to 0.70. A speed of 0.415 gives 0.5, and values outside the range
     * clamp to 0 or 1.
     */
    private static double momentumStrength(double speed) {
        return Mth.clamp((speed - START_SPEED) / 0.57D, 0.0D, 1.0D);
    }

    /**
     * A chain count of 0 or less gives 1. Each link then takes 0.16 off, with a floor of 0.66: a
     * chain of 1 gives 0.84, 2 gives 0.68, and 3 or more gives 0.66.
     */
    private static double chainMultiplier(int chain) {
        if (chain <= 0) {
            return 1.0D;
        }
        return Math.max(0.66D, 1.0D - chain * 0.16D);
    }

    /**
     * Negative tick counts become 0, which sets the gate end to now, so the gate is immediately
     * inactive.
     */
    private static void markAirWalkActionGate(Player player, long now, int ticks) {
        if (player != null) {
            player.getPersistentData().putLong(AIR_WALK_ACTION_GATE_UNTIL_KEY, now + Math.max(0, ticks));
        }
    }

    /**
     * Ends the slide but keeps the control speed, phase, entry impulse and unpowered ticks, so
     * carry and momentum code can still read them.
     */
    private static void stopSlideForAirCarry(Player player) {
        if (player == null) {
            return;
        }
        CompoundTag nbt = player.getPersistentData();
        nbt.putBoolean(SLIDE_ACTIVE_KEY, false);
        nbt.putInt(SLIDE_TICKS_KEY, 0);
        nbt.putInt(SLIDE_AIR_TICKS_KEY, 0);
    }

    /**
     * Also clears the wish, so a held slide key does not restart the slide on the next tick.
     */
    private static void stopSlideForAirWalk(Player player) {
        stopSlide(player);
        if (player != null) {
            player.getPersistentData().putBoolean(WANTS_SLIDE_KEY, false);
        }
    }

    /**
     * Full stop of the slide counters and phase. Energy, stored momentum, exhaustion and the last
     * slide tick survive, so re-entry and jump-carry logic can still read them.
     */
    private static void stopSlide(Player player) {
        if (player == null) {
            return;
        }
        CompoundTag nbt = player.getPersistentData();
        nbt.putBoolean(SLIDE_ACTIVE_KEY, false);
        nbt.putInt(SLIDE_TICKS_KEY, 0);
        nbt.putInt(SLIDE_AIR_TICKS_KEY, 0);
        nbt.putDouble(SLIDE_CONTROL_SPEED_KEY, 0.0D);
        nbt.putBoolean(SLIDE_ENTRY_IMPULSE_KEY, false);
        nbt.putInt(SLIDE_UNPOWERED_TICKS_KEY, 0);
        nbt.putInt(SLIDE_PHASE_KEY, SLIDE_PHASE_ENDED);
    }

    private static void clearStoredMomentum(CompoundTag nbt) {
        if (nbt == null) {
            return;
        }
        nbt.remove(MOMENTUM_SPEED_KEY);
        nbt.remove(MOMENTUM_X_KEY);
        nbt.remove(MOMENTUM_Z_KEY);
        nbt.remove(MOMENTUM_SOURCE_KEY);
    }

    /**
     * Removes the slide flags, carry, air-walk gate, step transition, animation samples and stored
     * momentum. Keys not listed here, such as slide energy, slide ticks and the last slide tick,
     * keep their values.
     */
    private static void resetMovementState(ServerPlayer player) {
        if (player == null) {
            return;
        }
        CompoundTag nbt = player.getPersistentData();
        nbt.remove(WANTS_SLIDE_KEY);
        nbt.remove(SLIDE_ACTIVE_KEY);
        nbt.remove(SLIDE_EXHAUSTED_KEY);
        nbt.remove(SLIDE_JUMP_CARRY_TICK_KEY);
        nbt.remove(SLIDE_JUMP_CARRY_SPEED_KEY);
        nbt.remove(SLIDE_PREV_GROUND_Y_KEY);
        nbt.remove(SLIDE_PHASE_KEY);
        nbt.remove(SLIDE_LAST_GAIN_TICK_KEY);
        nbt.remove(AIR_WALK_ACTION_GATE_UNTIL_KEY);
        nbt.remove(STEP_TRANSITION_TICK_KEY);
        nbt.remove(STEP_TRANSITION_FROM_Y_KEY);
        nbt.remove(STEP_TRANSITION_TO_Y_KEY);
        nbt.remove(STEP_TRANSITION_DIRECTION_KEY);
        nbt.remove(STEP_TRANSITION_DURATION_KEY);
        nbt.remove(MOVE_ANIM_STATE_KEY);
        nbt.remove(MOVE_ANIM_START_TICK_KEY);
        nbt.remove(MOVE_ANIM_WAS_GROUND_KEY);
        nbt.remove(MOVE_ANIM_WAS_SLIDE_KEY);
        nbt.remove(MOVE_ANIM_LEFT_GROUND_TICK_KEY);
        clearStoredMomentum(nbt);
    }

    /**
     * Horizontal wall normal that points away from the wall, normalized, or ZERO for a near-zero
     * input.
     */
    private static final class WallContact {
        private final Vec3 normal;

        private WallContact(double x, double z) {
            Vec3 raw = new Vec3(x, 0.0D, z);
            this.normal = raw.lengthSqr() > 0.001D ? raw.normalize() : Vec3.ZERO;
        }
    }

    /**
     * One tick's terrain reading. downhill is positive when the ground ahead is lower, uphill is
     * the rise when it exceeds 0.06, descentStrength runs 0..1, and the two flags say whether the
     * slide is powered and whether ground is close enough to count.
     */
    private static final class SlideTerrain {
        private final GroundAhead ground;
        private final double downhill;
        private final double descentStrength;
        private final double uphill;
        private final boolean downhillBoost;
        private final boolean terrainSupported;

        private SlideTerrain(GroundAhead ground, double downhill, double descentStrength, double uphill, boolean downhillBoost, boolean terrainSupported) {
            this.ground = ground;
            this.downhill = downhill;
            this.descentStrength = descentStrength;
            this.uphill = uphill;
            this.downhillBoost = downhillBoost;
            this.terrainSupported = terrainSupported;
        }
    }

    /**
     * Ground-top heights under the player and 1.65 blocks ahead, as returned by groundTopY.
     */
    private static final class GroundAhead {
        private final double currentY;
        private final double aheadY;

        private GroundAhead(double currentY, double aheadY) {
            this.currentY = currentY;
            this.aheadY = aheadY;
        }
    }
}
