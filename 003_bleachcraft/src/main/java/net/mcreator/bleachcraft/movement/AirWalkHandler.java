/*
 * Runs the Air Walk ability, a paid hover that keeps a player at a locked height, and mirrors its
 * state on the client. The whole state is kept in the player's persistent data under the keys
 * below, and the last payload sent to each player is kept in a map. Server input packets arrive
 * through handleInput and build a jump chain. A first press starts the chain, a second mid-air
 * press applies a double jump, and holding that press until the activation hold completes calls
 * enableAirWalk. Each server tick, onPlayerTick settles any pending activation and then runs
 * tickAirWalk, which handles vertical movement or Air Run, landing, fall recovery, the Reiatsu
 * drain and the state sync. The client stores the synced state through applyClientAirWalkState and
 * uses it for animation and for thin virtual collision slabs.
 */
package net.mcreator.bleachcraft.movement;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Stream;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.flashstep.FlashstepAbility;
import net.mcreator.bleachcraft.combat.LostSoulBalance;
import net.mcreator.bleachcraft.combat.control.CombatAction;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.cooldown.AbilityResourceService;
import net.mcreator.bleachcraft.entity.BawaBawaEntity;
import net.mcreator.bleachcraft.entity.SubmarineEntity;
import net.mcreator.bleachcraft.network.AirWalkStatePayload;
import net.mcreator.bleachcraft.registry.BleachBlocks;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Static-only class. All per-player state lives in the entity's persistent data compound, and the
 * only other state is the last-sent payload map near the end of the class.
 */
public final class AirWalkHandler {

	/**
	 * Ticks between Reiatsu charges. tickReiDrain counts each active tick and spends
	 * AIR_DRAIN_AMOUNT on the 20th, which comes to 1.0 Reiatsu per 20 ticks.
	 */
	private static final int DRAIN_INTERVAL = 20;
	private static final double AIR_DRAIN_AMOUNT = 1.0;
	/**
	 * Stamped as game time plus 60 only when a session ends from depletion. While that deadline
	 * lies ahead, canBeginAirWalk refuses with "Air Walk is recovering".
	 */
	private static final int ACTIVATION_LOCKOUT_TICKS = 60;
	private static final int ACTIVATION_GRACE_TICKS = 10;
	/**
	 * Each tick a descent is requested, and each descend hold, pushes the descent-protected
	 * deadline this many ticks past the current game time.
	 */
	private static final int DESCENT_PROTECTION_TICKS = 10;
	/**
	 * handoffExitMotion clamps vertical speed to at most this value. An upward 0.2 becomes -0.08
	 * on exit, while a fall of -0.3 is kept.
	 */
	private static final double EXIT_FALL_SPEED = -0.08D;
	/**
	 * Depth below the feet that hasRealGroundWithinProbe scans for terrain. With feet at 64.0 it
	 * checks block layers 63 and 62.
	 */
	private static final double GROUND_LANDING_PROBE = 1.15D;
	/**
	 * These three sizes give the virtual floor grid: side offsets -2..2 and forward offsets -2..4,
	 * up to 35 cells. During Air Run the forward reach drops to 0, leaving up to 15 cells.
	 */
	private static final int PLATFORM_HALF_WIDTH = 2;
	private static final int PLATFORM_BACK = 2;
	private static final int PLATFORM_FORWARD = 4;
	/**
	 * Slabs start at supportBlockY + 0.9375 and are 1/16 thick, so each slab's top sits at whole
	 * block height supportBlockY + 1.
	 */
	private static final double VIRTUAL_PLATFORM_THICKNESS = 1.0D / 16.0D;
	/**
	 * How far the feet may drop below the floor before it stops being offered. The same margin
	 * decides when tickAirWalk re-locks a falling player.
	 */
	private static final double VIRTUAL_SUPPORT_GRACE = 0.35D;
	/**
	 * Server and client read and write the same keys, so isAirWalking and the direction helpers
	 * work on either side.
	 */
	private static final String NBT_AIR_WALK = "bc_air_walk";
	private static final String NBT_AIR_WALK_Y = "bc_air_walk_y";
	private static final String NBT_DRAIN_TIMER = "bc_air_walk_drain_timer";
	private static final String NBT_LOCKOUT_UNTIL = "bc_air_walk_lockout_until";
	private static final String NBT_STARTED_AT = "bc_air_walk_started_at";
	private static final String NBT_LAST_JUMP_PRESS = "bc_air_walk_last_jump_press";
	private static final String NBT_LAST_CONTROL_PRESS = "bc_air_walk_last_control_press";
	private static final String NBT_JUMP_HELD = "bc_air_walk_jump_held";
	private static final String NBT_CONTROL_HELD = "bc_air_walk_control_held";
	private static final String NBT_PENDING_ACTIVATION_AT = "bc_air_walk_pending_activation_at";
	private static final String NBT_JUMP_CHAIN_STARTED = "bc_air_walk_jump_chain_started";
	private static final String NBT_DOUBLE_JUMP_USED = "bc_air_walk_double_jump_used";
	private static final String NBT_ACTIVATION_SUPPRESSED_UNTIL = "bc_air_walk_activation_suppressed_until";
	private static final String NBT_ACTIVATION_GRACE_UNTIL = "bc_air_walk_activation_grace_until";
	private static final String NBT_ACTIVATION_JUMP_HELD = "bc_air_walk_activation_jump_held";
	private static final String NBT_SHIFT_DEACTIVATE_STARTED_AT = "bc_air_walk_shift_deactivate_started_at";
	private static final String NBT_VERTICAL_VELOCITY = "bc_air_walk_vertical_velocity";
	private static final String NBT_VERTICAL_DIRECTION = "bc_air_walk_vertical_direction";
	private static final String NBT_VERTICAL_FLOAT_ACTIVE = "bc_air_walk_vertical_float_active";
	private static final String NBT_FORWARD = "bc_air_walk_input_forward";
	private static final String NBT_STRAFE = "bc_air_walk_input_strafe";
	private static final String NBT_SPRINTING = "bc_air_walk_input_sprinting";
	private static final String NBT_AIR_RUN_ACTIVE = "bc_air_walk_air_run_active";
	private static final String NBT_AIR_RUN_FORWARD = "bc_air_walk_air_run_input_forward";
	private static final String NBT_AIR_RUN_STRAFE = "bc_air_walk_air_run_input_strafe";
	private static final String NBT_AIR_RUN_INPUT_UNTIL = "bc_air_walk_air_run_input_until";
	private static final String NBT_DESCENT_PROTECTED_UNTIL = "bc_air_walk_descent_protected_until";
	private static final String NBT_CLIENT_STATE_GRACE_UNTIL = "bc_air_walk_client_active_grace_until";
	/**
	 * Holds the game time of the last received server payload. A value above zero means a payload
	 * has been seen.
	 */
	private static final String NBT_CLIENT_LAST_STATE = "bc_air_walk_client_last_platform_seen";
	/**
	 * The water-walk keys are only ever checked and removed in this class, through
	 * clearStaleWaterWalk and disableWaterWalk.
	 */
	private static final String NBT_WATER_WALK = "bc_water_walk";
	private static final String NBT_WATER_WALK_Y = "bc_water_walk_y";
	private static final String NBT_WATER_WALK_DRAIN_TIMER = "bc_water_walk_drain_timer";

	/**
	 * stopAirWalk changes its behaviour for one reason only: REIATSU_DEPLETED also sets the
	 * activation lockout. The other reasons clear state the same way.
	 */
	private enum StopReason {
		REAL_GROUND,
		MANUAL,
		REIATSU_DEPLETED,
		LIFECYCLE
	}


	private AirWalkHandler() {
	}

	/**
	 * Players riding either of these two vehicles are never treated as air walking, on either
	 * side.
	 */
	private static boolean isPilotedVehicleRider(Entity entity) {
		return entity != null
				&& (entity.getVehicle() instanceof BawaBawaEntity
				|| entity.getVehicle() instanceof SubmarineEntity);
	}

	/**
	 * Returns true when the caller must stop handling the event. An active session is fully
	 * stopped, which also clears inputs and sends the inactive payload. Otherwise only the input
	 * keys and effects are cleared. Water-walk leftovers are removed in both cases.
	 */
	private static boolean suspendForPilotedVehicle(ServerPlayer player) {
		if (!isPilotedVehicleRider(player)) {
			return false;
		}
		var nbt = player.getPersistentData();
		if (nbt.getBooleanOr(NBT_AIR_WALK, false)) {
			stopAirWalk(player, StopReason.LIFECYCLE);
		} else {
			clearInputState(nbt);
			AirMovementVfx.reset(player);
		}
		clearStaleWaterWalk(player);
		return true;
	}

	/**
	 * Never starts Air Walk. It only explains, through action-bar messages, whether a mid-air
	 * double jump could start it now.
	 */
	public static void handleToggleRequest(ServerPlayer player) {
		if (player == null || !(player.level() instanceof ServerLevel)) {
			return;
		}
		// A toggle request only reports eligibility; activation happens through the mid-air double jump.
		if (suspendForPilotedVehicle(player)) {
			return;
		}
		clearStaleWaterWalk(player);
		// Already active: nothing to report, so no message is shown.
		if (isAirWalking(player)) {
			return;
		}
		if (!CombatControlService.canAct(player, CombatAction.AIR_WALK)) {
			player.sendSystemMessage(Component.literal("You cannot air walk while controlled"), true);
			return;
		}
		if (SmoothMovementHandler.isAirWalkActionGateActive(player)) {
			player.sendSystemMessage(Component.literal("You cannot air walk during movement recovery"), true);
			return;
		}
		if (hasValidPlayerAirWalkRaceAndRei(player, true)) {
			player.sendSystemMessage(Component.literal("Air Walk: jump again mid-air and hold Space"), true);
		}
	}

	/**
	 * Handles one client input packet. Inputs are cleaned and stored, and the held state is
	 * reconciled before presses and releases are handled, so a press and a release in the same
	 * packet leave the key released. Pending activation then runs against the live jump state, and
	 * last the vertical hold is refreshed.
	 */
	public static void handleInput(ServerPlayer player, boolean jumpDown, boolean descendDown,
			boolean jumpPressed, boolean jumpReleased, boolean descendPressed, boolean descendReleased,
			boolean sprinting, float forward, float strafe) {
		if (player == null || !(player.level() instanceof ServerLevel level) || player.level().isClientSide()) {
			return;
		}
		if (suspendForPilotedVehicle(player)) {
			return;
		}
		clearStaleWaterWalk(player);

		var nbt = player.getPersistentData();
		long now = level.getGameTime();
		forward = AirWalkKinematics.sanitizeInput(forward);
		strafe = AirWalkKinematics.sanitizeInput(strafe);
		nbt.putFloat(NBT_FORWARD, forward);
		nbt.putFloat(NBT_STRAFE, strafe);
		nbt.putBoolean(NBT_SPRINTING, sprinting);
		// Either vertical key counts as a hold for the Air Run latch, so Forward can keep counting
		// after a short gap.
		updateAirRunInputGrace(nbt, now, jumpDown || descendDown, forward, strafe);
		// Holding both keys together ends the session before any press is handled, so no ascend or
		// descend hold is recorded from this packet.
		if (isAirWalking(player) && jumpDown && descendDown) {
			stopAirWalk(player, StopReason.MANUAL);
			player.sendSystemMessage(Component.literal("Air Walk OFF"), true);
			return;
		}
		// Keep the client's held state authoritative even when a release packet is lost.
		if (!jumpDown && nbt.getBooleanOr(NBT_JUMP_HELD, false)) {
			handleJumpRelease(nbt);
		}
		if (!descendDown && nbt.getBooleanOr(NBT_CONTROL_HELD, false)) {
			clearControlHold(nbt);
		}
		// With the chain rule in handleJumpPress, the first press after starting only marks the
		// chain. The double jump needs a second press.
		if (jumpPressed) {
			handleJumpPress(player, nbt, now);
		}
		if (descendPressed) {
			handleControlPress(player, nbt, now);
		}
		if (jumpReleased) {
			handleJumpRelease(nbt);
		}
		if (descendReleased) {
			clearControlHold(nbt);
		}
		// While inactive, a pending activation is tested against the live jumpDown, so releasing
		// Space before the hold completes cancels it.
		if (!isAirWalking(player)) {
			tickPendingActivation(player, nbt, now, jumpDown);
		}

		// Descend is checked first, so when both keys count as down, descend wins. A completed
		// Shift hold ends the session, and the method returns because all input state has just
		// been cleared.
		if (descendDown && isAirWalking(player)) {
			if (tickShiftDeactivateHold(player, nbt, now)) {
				return;
			}
			ensureDescendHold(nbt, now);
		} else if (jumpDown && isAirWalking(player)) {
			ensureAscendHold(nbt);
		}
	}

	/**
	 * Clears the jump chain while activation is suppressed, or when the player is grounded by the
	 * rule in shouldClearJumpChainOnGround. Pending activation is then resolved from the stored
	 * held flag, because no input packet may arrive this tick.
	 */
	public static void onPlayerTick(PlayerTickEvent.Post event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) {
			return;
		}
		if (suspendForPilotedVehicle(player)) {
			return;
		}
		clearStaleWaterWalk(player);
		var nbt = player.getPersistentData();
		if (!isAirWalking(player) && isAirWalkActivationSuppressed(player)) {
			clearDoubleJumpState(nbt);
		} else if (!isAirWalking(player) && shouldClearJumpChainOnGround(player)) {
			clearDoubleJumpState(nbt);
		}
		tickPendingActivation(player);
		if (!isAirWalking(player)) {
			return;
		}
		tickAirWalk(player);
	}

	/**
	 * Logout, dimension change and respawn all wipe the session, lockout and suppression, so none
	 * of them carry over.
	 */
	public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			resetRuntimeState(player);
		}
	}

	public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			resetRuntimeState(player);
		}
	}

	public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			resetRuntimeState(player);
		}
	}


	/**
	 * Runs only for an active session with Space recorded as held. The fall distance is reset even
	 * when no upward motion had to be removed.
	 */
	public static void onLivingJump(net.neoforged.neoforge.event.entity.living.LivingEvent.LivingJumpEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player) || !isAirWalking(player)) {
			return;
		}
		var nbt = player.getPersistentData();
		if (!nbt.getBooleanOr(NBT_JUMP_HELD, false)) {
			return;
		}
		var motion = player.getDeltaMovement();
		if (motion.y > 0.0D) {
			// While Space is held during Air Walk, vertical motion comes from the altitude controller,
			// not from a regular jump.
			player.setDeltaMovement(motion.x, 0.0D, motion.z);
			player.hurtMarked = true;
		}
		player.fallDistance = 0.0F;
	}

	/**
	 * The same flag is written on the client by applyClientAirWalkState, so this check also works
	 * client-side.
	 */
	public static boolean isAirWalking(LivingEntity entity) {
		return entity != null
				&& !isPilotedVehicleRider(entity)
				&& entity.getPersistentData().getBooleanOr(NBT_AIR_WALK, false);
	}

	public static boolean isWaterWalking(LivingEntity entity) {
		return false;
	}

	static boolean isWaterWalkFeatureEnabled() {
		return false;
	}

	/**
	 * With no locked height stored, returns the entity's current Y. A null entity gives 0.
	 */
	public static double getAirWalkY(LivingEntity entity) {
		return entity == null ? 0.0D : entity.getPersistentData().getDoubleOr(NBT_AIR_WALK_Y, entity.getY());
	}

	/**
	 * Suppresses Air Walk activation for the given number of ticks without disabling an active Air Walk.
	 */
	public static void suppressAirWalkActivation(LivingEntity entity, int ticks) {
		if (entity == null || ticks <= 0 || !(entity.level() instanceof ServerLevel level)) {
			return;
		}
		var nbt = entity.getPersistentData();
		long until = level.getGameTime() + ticks;
		if (until > nbt.getLongOr(NBT_ACTIVATION_SUPPRESSED_UNTIL, 0L)) {
			nbt.putLong(NBT_ACTIVATION_SUPPRESSED_UNTIL, until);
		}
		if (entity instanceof ServerPlayer player && !isAirWalking(player)) {
			clearDoubleJumpState(nbt);
		}
	}

	/**
	 * Expired deadlines are removed lazily here. A deadline equal to the current game time already
	 * counts as expired.
	 */
	public static boolean isAirWalkActivationSuppressed(LivingEntity entity) {
		if (entity == null || entity.level() == null) {
			return false;
		}
		var nbt = entity.getPersistentData();
		long until = nbt.getLongOr(NBT_ACTIVATION_SUPPRESSED_UNTIL, 0L);
		if (until <= 0L) {
			return false;
		}
		long now = entity.level().getGameTime();
		if (until <= now) {
			nbt.remove(NBT_ACTIVATION_SUPPRESSED_UNTIL);
			return false;
		}
		return true;
	}

	public static boolean shouldSuppressAirWalkSneak(Entity entity) {
		return entity instanceof Player player && isAirWalkAnimationActive(player);
	}

	/**
	 * True whenever the flag is set. On the client it can also be true within the grace window
	 * after the last seen server payload, provided a payload has been recorded.
	 */
	public static boolean isAirWalkAnimationActive(Entity entity) {
		if (!(entity instanceof Player player) || player.level() == null || isPilotedVehicleRider(player)) {
			return false;
		}
		var nbt = player.getPersistentData();
		if (nbt.getBooleanOr(NBT_AIR_WALK, false)) {
			return true;
		}
		return player.level().isClientSide()
				&& player.level().getGameTime() <= nbt.getLongOr(NBT_CLIENT_STATE_GRACE_UNTIL, 0L)
				&& nbt.getLongOr(NBT_CLIENT_LAST_STATE, 0L) > 0L;
	}

	/**
	 * Used for animation choice. Forward input alone, without a vertical hold, does not count as air run.
	 */
	public static boolean isAirWalkAirRunAnimationActive(Entity entity) {
		// Needs a vertical direction plus Forward input, either live or still latched. Forward
		// alone returns false.
		if (!(entity instanceof Player player) || !isAirWalkAnimationActive(player)) {
			return false;
		}
		var nbt = player.getPersistentData();
		return activeVerticalDirection(nbt) != 0 && hasForwardAirRunInput(nbt, player.level().getGameTime());
	}

	/**
	 * A held descend makes this true, and getVirtualAirWalkCollisionShapes then removes the
	 * virtual floor so the player can sink.
	 */
	public static boolean isAirWalkDescendingThrough(Entity entity) {
		return entity instanceof LivingEntity living && isAirWalking(living)
				&& activeVerticalDirection(living.getPersistentData()) < 0;
	}

	/**
	 * Counts the held ascend key, and also leftover upward velocity above 0.003 after the key is
	 * released.
	 */
	public static boolean isAirWalkAscending(Entity entity) {
		if (!(entity instanceof LivingEntity living) || !isAirWalking(living)) {
			return false;
		}
		var nbt = living.getPersistentData();
		return activeVerticalDirection(nbt) > 0
				|| nbt.getDoubleOr(NBT_VERTICAL_VELOCITY, 0.0D) > 0.003D;
	}

	public static boolean isManagedPlatformBlock(ServerLevel level, BlockPos pos) {
		return false;
	}

	/**
	 * False for a null state.
	 */
	public static boolean isAirWalkPlatformBlock(BlockState state) {
		return state != null && state.is(BleachBlocks.AIR_WALK_PLATFORM.get());
	}

	/**
	 * Mirrors the local player's key state into their client-side persistent data,
	 * which drives animation and virtual collision prediction.
	 */
	public static void updateClientAirWalkInput(Player player, boolean jumpDown, boolean descendDown,
			float forward, float strafe) {
		// Client only. Stores the local inputs for animation and collision prediction, and drops
		// the local copy once the server has gone quiet past the grace deadline.
		if (player == null || player.level() == null || !player.level().isClientSide()) {
			return;
		}
		if (isPilotedVehicleRider(player)) {
			clearClientAirWalkState(player.getPersistentData());
			return;
		}
		var nbt = player.getPersistentData();
		long now = player.level().getGameTime();
		forward = AirWalkKinematics.sanitizeInput(forward);
		strafe = AirWalkKinematics.sanitizeInput(strafe);
		nbt.putFloat(NBT_FORWARD, forward);
		nbt.putFloat(NBT_STRAFE, strafe);
		updateAirRunInputGrace(nbt, now, jumpDown || descendDown, forward, strafe);
		// The server's heartbeat keeps pushing this deadline forward, so it only lapses when
		// payloads stop arriving.
		if (nbt.getBooleanOr(NBT_AIR_WALK, false) && now > nbt.getLongOr(NBT_CLIENT_STATE_GRACE_UNTIL, 0L)) {
			clearClientAirWalkState(nbt);
			return;
		}
		if (!isAirWalkAnimationActive(player)) {
			return;
		}
		// Descend overrides jump, as on the server in handleInput, so both keys down gives
		// direction -1.
		if (jumpDown && !descendDown) {
			nbt.putBoolean(NBT_JUMP_HELD, true);
			nbt.putBoolean(NBT_CONTROL_HELD, false);
			nbt.putInt(NBT_VERTICAL_DIRECTION, 1);
		} else if (descendDown) {
			nbt.putBoolean(NBT_JUMP_HELD, false);
			nbt.putBoolean(NBT_CONTROL_HELD, true);
			nbt.putInt(NBT_VERTICAL_DIRECTION, -1);
		} else {
			nbt.putBoolean(NBT_JUMP_HELD, false);
			nbt.putBoolean(NBT_CONTROL_HELD, false);
			nbt.putInt(NBT_VERTICAL_DIRECTION, 0);
		}
	}

	/** Client-side copy of the Air Walk state last sent by the server. */
	public static void applyClientAirWalkState(Player player, boolean active, double lockedY,
			boolean jumpHeld, boolean descendHeld, int direction) {
		// An inactive payload, or a rider of a piloted vehicle, clears the local copy. An active
		// payload stamps the last-seen time and a new grace deadline.
		if (player == null || player.level() == null || !player.level().isClientSide()) {
			return;
		}
		var nbt = player.getPersistentData();
		if (!active || isPilotedVehicleRider(player)) {
			clearClientAirWalkState(nbt);
			return;
		}
		long now = player.level().getGameTime();
		nbt.putBoolean(NBT_AIR_WALK, true);
		// A non-finite height from the payload falls back to the player's current feet.
		nbt.putDouble(NBT_AIR_WALK_Y, Double.isFinite(lockedY) ? lockedY : player.getBoundingBox().minY);
		nbt.putBoolean(NBT_JUMP_HELD, jumpHeld);
		nbt.putBoolean(NBT_CONTROL_HELD, descendHeld);
		nbt.putInt(NBT_VERTICAL_DIRECTION, Mth.clamp(direction, -1, 1));
		nbt.putLong(NBT_CLIENT_LAST_STATE, now);
		nbt.putLong(NBT_CLIENT_STATE_GRACE_UNTIL, now + AirWalkKinematics.CLIENT_STATE_GRACE_TICKS);
	}

	/**
	 * Returns thin collision slabs for the virtual platform cells around the player
	 * that intersect the queried box.
	 */
	public static Stream<VoxelShape> getVirtualAirWalkCollisionShapes(Entity entity, AABB queryBox) {
		// Offers no floor while descending, or when the client has no active or recently synced
		// state.
		if (!(entity instanceof Player player) || queryBox == null || player.level() == null
				|| !isAirWalkAnimationActive(player) || isAirWalkDescendingThrough(player)) {
			return Stream.empty();
		}
		var nbt = player.getPersistentData();
		if (!nbt.contains(NBT_AIR_WALK_Y)) {
			return Stream.empty();
		}
		int direction = activeVerticalDirection(nbt);
		long now = player.level().getGameTime();
		// Ascending gets a floor only when Forward input is present, which is the Air Run case.
		if (direction > 0 && !hasForwardAirRunInput(nbt, now)) {
			// Ascending without Forward input provides no floor.
			return Stream.empty();
		}
		double lockedY = nbt.getDoubleOr(NBT_AIR_WALK_Y, Double.NaN);
		if (!Double.isFinite(lockedY)) {
			return Stream.empty();
		}
		// Example: a locked Y of 64.0 gives floor(63.0625) = 63, a surface at 63.9375, and a slab
		// top at 64.0, level with the locked height. A locked Y of 64.5 gives the same slab.
		int blockY = supportBlockY(lockedY);
		double surfaceTop = blockY + 0.9375D;
		double feetY = player.getBoundingBox().minY;
		// Gives no floor when the feet are already more than 0.35 below the surface, for example
		// below 63.5875 for a surface at 63.9375, or when rising faster than 0.15 per tick.
		if (feetY < surfaceTop - VIRTUAL_SUPPORT_GRACE || player.getDeltaMovement().y > 0.15D) {
			return Stream.empty();
		}
		// Only queries from 0.05 below to 0.75 above the surface can hit the slabs.
		if (queryBox.maxY < surfaceTop - 0.05D || queryBox.minY > surfaceTop + 0.75D) {
			return Stream.empty();
		}
		Set<BlockPos> positions = virtualPlatformPositions(player, blockY);
		Stream.Builder<VoxelShape> shapes = Stream.builder();
		for (BlockPos pos : positions) {
			AABB box = new AABB(pos.getX(), surfaceTop, pos.getZ(),
					pos.getX() + 1.0D, surfaceTop + VIRTUAL_PLATFORM_THICKNESS, pos.getZ() + 1.0D);
			if (box.intersects(queryBox)) {
				shapes.add(Shapes.create(box));
			}
		}
		return shapes.build();
	}

	public static void enableAirWalk(ServerPlayer player, double lockedY) {
		// Refuses a non-finite height, riders of piloted vehicles and Lost Souls, even when called
		// directly. Missing player variables do not block it here.
		if (player == null || !(player.level() instanceof ServerLevel level) || !Double.isFinite(lockedY)) {
			return;
		}
		if (suspendForPilotedVehicle(player)) {
			return;
		}
		BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
		if (variables != null && LostSoulBalance.isLostSoulState(variables.Race, variables.Rank)) {
			return;
		}
		clearStaleWaterWalk(player);
		var nbt = player.getPersistentData();
		nbt.putBoolean(NBT_AIR_WALK, true);
		// The height is floored, so 70.6 locks at 70.0. Gravity stays on, and only an active
		// vertical float or Air Run turns it off later.
		nbt.putDouble(NBT_AIR_WALK_Y, Math.floor(lockedY));
		nbt.putInt(NBT_DRAIN_TIMER, 0);
		nbt.putLong(NBT_STARTED_AT, level.getGameTime());
		nbt.putDouble(NBT_VERTICAL_VELOCITY, 0.0D);
		nbt.putBoolean(NBT_AIR_RUN_ACTIVE, false);
		nbt.putBoolean(NBT_VERTICAL_FLOAT_ACTIVE, false);
		AirMovementVfx.reset(player);
		player.setNoGravity(false);
		player.fallDistance = 0.0F;
		syncAirWalkState(player);
	}

	public static void disableAirWalk(ServerPlayer player) {
		if (player != null) {
			stopAirWalk(player, StopReason.LIFECYCLE);
		}
	}

	public static void disableWaterWalk(ServerPlayer player) {
		disableWaterWalk(player, true);
	}

	/**
	 * Also clears the depletion lockout and the activation suppression.
	 */
	public static void resetRuntimeState(ServerPlayer player) {
		if (player == null) {
			return;
		}
		stopAirWalk(player, StopReason.LIFECYCLE);
		disableWaterWalk(player, true);
		var nbt = player.getPersistentData();
		nbt.remove(NBT_LOCKOUT_UNTIL);
		nbt.remove(NBT_ACTIVATION_SUPPRESSED_UNTIL);
		player.fallDistance = 0.0F;
	}

	/**
	 * Starts with the chain start, usually the ground jump. The next press, if allowed, becomes
	 * the one double jump and records a pending activation at this tick. Air Walk then starts only
	 * after that press is held long enough.
	 */
	private static void handleJumpPress(ServerPlayer player, net.minecraft.nbt.CompoundTag nbt, long now) {
		nbt.putLong(NBT_LAST_JUMP_PRESS, now);
		if (isAirWalking(player)) {
			ensureAscendHold(nbt);
			return;
		}
		// A press during suppression clears the chain, so it cannot count as the first jump
		// either.
		if (isAirWalkActivationSuppressed(player)) {
			clearDoubleJumpState(nbt);
			return;
		}
		if (!nbt.getBooleanOr(NBT_JUMP_CHAIN_STARTED, false)) {
			nbt.putBoolean(NBT_JUMP_CHAIN_STARTED, true);
			return;
		}
		if (!nbt.getBooleanOr(NBT_DOUBLE_JUMP_USED, false) && tryApplyDoubleJump(player, nbt)) {
			nbt.putLong(NBT_PENDING_ACTIVATION_AT, now);
			nbt.putBoolean(NBT_ACTIVATION_JUMP_HELD, true);
		}
	}

	/**
	 * Taps made while inactive are forgotten, so only two taps within one session can form a
	 * double tap.
	 */
	private static void handleControlPress(ServerPlayer player, net.minecraft.nbt.CompoundTag nbt, long now) {
		if (!isAirWalking(player)) {
			nbt.remove(NBT_LAST_CONTROL_PRESS);
			return;
		}
		long previous = nbt.getLongOr(NBT_LAST_CONTROL_PRESS, 0L);
		nbt.putLong(NBT_LAST_CONTROL_PRESS, now);
		// The timestamp recorded here is what tickShiftDeactivateHold later measures against.
		if (AirWalkKinematics.isControlDoubleTap(previous, now)) {
			// The double tap starts the hold countdown; it is intentionally not the deactivation event.
			nbt.putLong(NBT_SHIFT_DEACTIVATE_STARTED_AT, now);
			beginVerticalHold(nbt, -1);
		}
	}

	/**
	 * Releasing Space cancels any pending activation. An upward hold falls back to descend if
	 * Shift is still down, otherwise to neutral.
	 */
	private static void handleJumpRelease(net.minecraft.nbt.CompoundTag nbt) {
		clearPendingActivation(nbt);
		nbt.putBoolean(NBT_JUMP_HELD, false);
		if (nbt.getIntOr(NBT_VERTICAL_DIRECTION, 0) > 0) {
			nbt.putInt(NBT_VERTICAL_DIRECTION,
					nbt.getBooleanOr(NBT_CONTROL_HELD, false) ? -1 : 0);
		}
	}

	/**
	 * Releasing Shift also cancels the deactivate countdown, so letting go early keeps Air Walk
	 * on.
	 */
	private static void clearControlHold(net.minecraft.nbt.CompoundTag nbt) {
		nbt.putBoolean(NBT_CONTROL_HELD, false);
		nbt.remove(NBT_SHIFT_DEACTIVATE_STARTED_AT);
		if (nbt.getIntOr(NBT_VERTICAL_DIRECTION, 0) < 0) {
			nbt.putInt(NBT_VERTICAL_DIRECTION,
					nbt.getBooleanOr(NBT_JUMP_HELD, false) ? 1 : 0);
		}
	}

	/**
	 * Resolves a pending activation from the stored jump-held state on ticks without an input packet.
	 */
	private static void tickPendingActivation(ServerPlayer player) {
		// Does nothing unless a pending activation exists. Uses the stored held flag in place of a
		// live key state.
		if (player == null || isAirWalking(player) || !(player.level() instanceof ServerLevel level)) {
			return;
		}
		var nbt = player.getPersistentData();
		if (nbt.getLongOr(NBT_PENDING_ACTIVATION_AT, 0L) <= 0L) {
			return;
		}
		tickPendingActivation(player, nbt, level.getGameTime(), nbt.getBooleanOr(NBT_ACTIVATION_JUMP_HELD, false));
	}

	private static void tickPendingActivation(ServerPlayer player, net.minecraft.nbt.CompoundTag nbt,
			long now, boolean jumpDown) {
		long pendingAt = nbt.getLongOr(NBT_PENDING_ACTIVATION_AT, 0L);
		if (pendingAt <= 0L) {
			return;
		}
		// Checks the conditions again each tick without messages. Landing, entering water or
		// running out of Reiatsu during the hold cancels the activation.
		if (!jumpDown || !canBeginAirWalk(player, false)) {
			clearPendingActivation(nbt);
			return;
		}
		if (!AirWalkKinematics.activationHoldComplete(pendingAt, now, true)) {
			return;
		}
		// The pending state is cleared before the attempt, so a failed attempt, such as no safe
		// height, is not retried every tick.
		clearPendingActivation(nbt);
		if (tryActivateFromJump(player, now)) {
			// The held second jump continues as an upward altitude command.
			beginVerticalHold(nbt, 1);
		}
	}

	/**
	 * Raises vertical speed to at least DOUBLE_JUMP_SPEED and never slows a faster climb. It is
	 * marked used so each chain gets only one. Setting hurtMarked makes the server send the new
	 * motion to the client.
	 */
	private static boolean tryApplyDoubleJump(ServerPlayer player, net.minecraft.nbt.CompoundTag nbt) {
		if (!canBeginAirWalk(player, true)) {
			return false;
		}
		nbt.putBoolean(NBT_DOUBLE_JUMP_USED, true);
		Vec3 motion = player.getDeltaMovement();
		player.setDeltaMovement(motion.x, Math.max(motion.y, AirWalkKinematics.DOUBLE_JUMP_SPEED), motion.z);
		player.hurtMarked = true;
		player.fallDistance = 0.0F;
		AirMovementVfx.emitDoubleJump(player);
		return true;
	}

	private static boolean tryActivateFromJump(ServerPlayer player, long now) {
		// Checks again, this time with messages, because the conditions may have changed during
		// the hold.
		if (!canBeginAirWalk(player, true) || !(player.level() instanceof ServerLevel level)) {
			return false;
		}
		double lockedY = Math.floor(player.getBoundingBox().minY);
		// The whole bounding box at the floored height must be free of non-platform collision.
		if (!isSafeEntityY(player, level, lockedY)) {
			player.sendSystemMessage(Component.literal("No safe Air Walk height here"), true);
			return false;
		}
		enableAirWalk(player, lockedY);
		var nbt = player.getPersistentData();
		nbt.putLong(NBT_ACTIVATION_GRACE_UNTIL, now + ACTIVATION_GRACE_TICKS);
		nbt.putBoolean(NBT_ACTIVATION_JUMP_HELD, true);
		// Carries the jump's upward speed into the climb, clamped to 0..0.075. So 0.3 becomes
		// 0.075 and -0.2 becomes 0.
		nbt.putDouble(NBT_VERTICAL_VELOCITY, Mth.clamp(Math.max(player.getDeltaMovement().y, 0.0D), 0.0D, 0.075D));
		player.hurtMarked = true;
		player.fallDistance = 0.0F;
		FlashstepAbility.playSharedFlashstepSound(player, 0.55F);
		player.sendSystemMessage(Component.literal("Air Walk ON"), true);
		return true;
	}

	/**
	 * Ground, fluids, riding, elytra gliding and creative flight fail silently. Lockout, crowd
	 * control and movement recovery fail with a message when asked for one. Suppression fails
	 * silently and clears the chain. Race and Reiatsu are checked last.
	 */
	private static boolean canBeginAirWalk(ServerPlayer player, boolean sendMessages) {
		if (player == null || !(player.level() instanceof ServerLevel level)) {
			return false;
		}
		var nbt = player.getPersistentData();
		long now = level.getGameTime();
		if (player.onGround()
				|| player.isInWater()
				|| player.isEyeInFluid(FluidTags.WATER)
				|| player.isInLava()
				|| player.isPassenger()
				|| player.isFallFlying()
				|| player.getAbilities().flying) {
			return false;
		}
		if (nbt.getLongOr(NBT_LOCKOUT_UNTIL, 0L) > now) {
			if (sendMessages) {
				player.sendSystemMessage(Component.literal("Air Walk is recovering"), true);
			}
			return false;
		}
		if (!CombatControlService.canAct(player, CombatAction.AIR_WALK)) {
			if (sendMessages) {
				player.sendSystemMessage(Component.literal("You cannot air walk while controlled"), true);
			}
			return false;
		}
		if (SmoothMovementHandler.isAirWalkActionGateActive(player)
				|| SmoothMovementHandler.shouldReserveAirWalkJump(player)) {
			if (sendMessages) {
				player.sendSystemMessage(Component.literal("You cannot air walk during movement recovery"), true);
			}
			return false;
		}
		if (isAirWalkActivationSuppressed(player)) {
			clearDoubleJumpState(nbt);
			return false;
		}
		return hasValidPlayerAirWalkRaceAndRei(player, sendMessages);
	}

	private static boolean hasValidPlayerAirWalkRaceAndRei(ServerPlayer player, boolean sendMessages) {
		BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
		// At least 1.0 Reiatsu is needed, which is one full drain charge.
		if (variables == null || variables.CurrentReiryoku < 1.0D) {
			if (sendMessages) {
				player.sendSystemMessage(Component.literal("Not enough Reiatsu"), true);
			}
			return false;
		}
		if (!isPlayerAirWalkRaceEligible(variables.Race, variables.Rank)) {
			if (sendMessages) {
				String message = LostSoulBalance.isLostSoulState(variables.Race, variables.Rank)
						? "Lost Souls cannot Air Walk"
						: "You cannot air walk";
				player.sendSystemMessage(Component.literal(message), true);
			}
			return false;
		}
		return true;
	}

	static boolean isPlayerAirWalkRaceEligible(String race, String rank) {
		// The race is trimmed first, so " human " is also excluded. A blank or null race never
		// qualifies.
		String normalizedRace = race == null ? "" : race.trim();
		return !normalizedRace.isEmpty()
				&& !"Human".equalsIgnoreCase(normalizedRace)
				&& !LostSoulBalance.isLostSoulState(race, rank);
	}

	/**
	 * The order matters. The vertical step may move the lock height. Ground landing is checked
	 * before fall recovery. The drain may end the session. The lock height, effects and sync are
	 * written only if the session survives, so a stop's removal of the key is not undone.
	 */
	private static void tickAirWalk(ServerPlayer player) {
		if (!player.isAlive()) {
			stopAirWalk(player, StopReason.LIFECYCLE);
			return;
		}
		BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
		if (variables != null && LostSoulBalance.isLostSoulState(variables.Race, variables.Rank)) {
			stopAirWalk(player, StopReason.LIFECYCLE);
			return;
		}
		var nbt = player.getPersistentData();
		double lockedY = nbt.getDoubleOr(NBT_AIR_WALK_Y, player.getBoundingBox().minY);
		long now = player.level().getGameTime();
		if (isDescentRequested(nbt, now)) {
			// Protect the downward transition for a few ticks.
			nbt.putLong(NBT_DESCENT_PROTECTED_UNTIL, now + DESCENT_PROTECTION_TICKS);
		}
		lockedY = tickVerticalMovement(player, lockedY);
		// These flags are read after tickVerticalMovement, so they show this tick's mode. Recovery
		// is skipped while floating or in Air Run, because those modes manage the height
		// themselves.
		boolean activeAirRun = nbt.getBooleanOr(NBT_AIR_RUN_ACTIVE, false);
		boolean activeFloat = nbt.getBooleanOr(NBT_VERTICAL_FLOAT_ACTIVE, false);
		if (shouldStopOnRealGround(player)) {
			stopAirWalk(player, StopReason.REAL_GROUND);
			return;
		}
		if (!activeAirRun && !activeFloat && shouldRecoverVirtualSupport(player, lockedY)) {
			lockedY = recoverVirtualSupport(player, lockedY);
		}
		player.fallDistance = 0.0F;
		tickReiDrain(player);
		if (!isAirWalking(player)) {
			return;
		}
		nbt.putDouble(NBT_AIR_WALK_Y, lockedY);
		AirMovementVfx.tick(player, now);
		syncAirWalkState(player);
	}

	/**
	 * Returns the new lock height. Under a combat movement lock, any active float or run is
	 * settled and vertical motion is zeroed. Otherwise a vertical hold with Forward becomes Air
	 * Run, a dropped run or released float is settled, and any remaining velocity moves the player
	 * if the target is in bounds and clear.
	 */
	private static double tickVerticalMovement(ServerPlayer player, double lockedY) {
		var nbt = player.getPersistentData();
		if (CombatControlService.isMovementLocked(player)) {
			if (nbt.getBooleanOr(NBT_AIR_RUN_ACTIVE, false)
					|| nbt.getBooleanOr(NBT_VERTICAL_FLOAT_ACTIVE, false)) {
				lockedY = settleVerticalMovement(player, lockedY, nbt);
			}
			// While movement is locked, vertical motion is cancelled.
			nbt.putDouble(NBT_VERTICAL_VELOCITY, 0.0D);
			Vec3 motion = player.getDeltaMovement();
			if (Math.abs(motion.y) > 0.003D) {
				player.setDeltaMovement(motion.x, 0.0D, motion.z);
				player.hurtMarked = true;
			}
			return lockedY;
		}
		int direction = activeVerticalDirection(nbt);
		if (direction > 0) {
			SmoothMovementHandler.clearSlideInterferenceForFlashstep(player);
		}
		long now = player.level().getGameTime();
		if (direction != 0 && hasForwardAirRunInput(nbt, now)) {
			// Vertical hold with Forward input switches directly into Air Run.
			nbt.putBoolean(NBT_VERTICAL_FLOAT_ACTIVE, false);
			return tickAirRun(player, lockedY, direction, nbt, now);
		}
		if (nbt.getBooleanOr(NBT_AIR_RUN_ACTIVE, false)) {
			// Stopping Forward ends Air Run and its motion immediately.
			lockedY = settleVerticalMovement(player, lockedY, nbt);
		}
		if (direction == 0 && nbt.getBooleanOr(NBT_VERTICAL_FLOAT_ACTIVE, false)) {
			// Released vertical key: settle at the current safe height.
			return settleVerticalMovement(player, lockedY, nbt);
		}
		// nextVerticalVelocity gives the new speed from the stored speed and the held direction.
		// Zero keeps the current lock.
		double velocity = AirWalkKinematics.nextVerticalVelocity(nbt.getDoubleOr(NBT_VERTICAL_VELOCITY, 0.0D), direction);
		if (velocity == 0.0D) {
			nbt.putDouble(NBT_VERTICAL_VELOCITY, 0.0D);
			return lockedY;
		}

		ServerLevel level = player.level();
		// Example: feet at 80.0 with speed 0.1 target 80.1. That target must be at least minY + 1,
		// and the head at 80.1 plus the box height must stay below maxY - 1.
		double targetY = player.getBoundingBox().minY + velocity;
		// Keep a small margin from the world's height limits.
		if (targetY < level.getMinY() + 1.0D || targetY + player.getBbHeight() >= level.getMaxY() - 1.0D
				|| !isSafeEntityY(player, level, targetY)) {
			nbt.putDouble(NBT_VERTICAL_VELOCITY, 0.0D);
			return nbt.getBooleanOr(NBT_VERTICAL_FLOAT_ACTIVE, false)
					? settleVerticalMovement(player, lockedY, nbt) : lockedY;
		}

		nbt.putDouble(NBT_AIR_WALK_Y, targetY);
		nbt.putDouble(NBT_VERTICAL_VELOCITY, velocity);
		// Float mode, and with it no gravity, is only turned on while a key is held. Leftover
		// speed with no key moves the player but leaves gravity on.
		nbt.putBoolean(NBT_VERTICAL_FLOAT_ACTIVE, direction != 0);
		if (direction != 0) {
			player.setNoGravity(true);
		}
		Vec3 motion = player.getDeltaMovement();
		player.setDeltaMovement(motion.x, velocity, motion.z);
		player.hurtMarked = true;
		player.fallDistance = 0.0F;
		return targetY;
	}

	private static double tickAirRun(ServerPlayer player, double lockedY, int direction,
			net.minecraft.nbt.CompoundTag nbt, long now) {
		// The live Forward and Strafe are used when they qualify, otherwise the latched values
		// from the grace window are used.
		Vec3 inputDirection = OmniMovementInput.worldDirection(
				player.getYRot(),
				airRunForwardInput(nbt, now),
				airRunStrafeInput(nbt, now));
		if (inputDirection.lengthSqr() < 0.001D) {
			return settleVerticalMovement(player, lockedY, nbt);
		}

		// The same speed drives both axes, so a descending run at speed 0.4 falls 0.4 per tick
		// while moving 0.4 times the input direction sideways.
		double speed = AirWalkKinematics.airRunSpeed(
				direction,
				player.isSprinting() || nbt.getBooleanOr(NBT_SPRINTING, false));
		double verticalSpeed = speed * direction;
		double nextX = player.getX() + inputDirection.x * speed;
		double nextY = player.getBoundingBox().minY + verticalSpeed;
		double nextZ = player.getZ() + inputDirection.z * speed;
		ServerLevel level = player.level();
		// The run flag is set before the bounds check, so a blocked run still counts as Air Run
		// and keeps tickAirWalk from recovering support.
		nbt.putBoolean(NBT_AIR_RUN_ACTIVE, true);
		player.setNoGravity(true);
		if (nextY < level.getMinY() + 1.0D
				|| nextY + player.getBbHeight() >= level.getMaxY() - 1.0D
				|| !isSafeEntityPosition(player, level, nextX, nextY, nextZ)) {
			// A blocked step stops all motion, including horizontal, and locks at the current
			// height if it is safe.
			double safeY = safeCurrentY(player, lockedY);
			nbt.putDouble(NBT_AIR_WALK_Y, safeY);
			nbt.putDouble(NBT_VERTICAL_VELOCITY, 0.0D);
			player.setDeltaMovement(Vec3.ZERO);
			player.hurtMarked = true;
			return safeY;
		}

		nbt.putDouble(NBT_AIR_WALK_Y, nextY);
		nbt.putDouble(NBT_VERTICAL_VELOCITY, verticalSpeed);
		player.setDeltaMovement(inputDirection.x * speed, verticalSpeed, inputDirection.z * speed);
		player.hurtMarked = true;
		player.fallDistance = 0.0F;
		return nextY;
	}

	/**
	 * Leaves both vertical modes, turns gravity back on, keeps only the horizontal motion, and
	 * locks the height at the current feet when that spot is safe, otherwise at the fallback.
	 */
	private static double settleVerticalMovement(ServerPlayer player, double fallbackY,
			net.minecraft.nbt.CompoundTag nbt) {
		nbt.putBoolean(NBT_AIR_RUN_ACTIVE, false);
		nbt.putBoolean(NBT_VERTICAL_FLOAT_ACTIVE, false);
		nbt.putDouble(NBT_VERTICAL_VELOCITY, 0.0D);
		player.setNoGravity(false);
		Vec3 motion = player.getDeltaMovement();
		player.setDeltaMovement(motion.x, 0.0D, motion.z);
		player.hurtMarked = true;
		player.fallDistance = 0.0F;
		double safeY = safeCurrentY(player, fallbackY);
		nbt.putDouble(NBT_AIR_WALK_Y, safeY);
		return safeY;
	}

	/**
	 * Returns the feet height only if it is finite, inside the one-block margins at both world
	 * limits and free of collision. Otherwise returns the fallback unchanged.
	 */
	private static double safeCurrentY(ServerPlayer player, double fallbackY) {
		double feetY = player.getBoundingBox().minY;
		ServerLevel level = player.level();
		return Double.isFinite(feetY)
				&& feetY >= level.getMinY() + 1.0D
				&& feetY + player.getBbHeight() < level.getMaxY() - 1.0D
				&& isSafeEntityY(player, level, feetY)
						? feetY : fallbackY;
	}

	private static void tickReiDrain(ServerPlayer player) {
		var nbt = player.getPersistentData();
		// The timer runs 1..19 between charges. On the 20th tick it resets to 0 and one charge is
		// spent.
		int timer = nbt.getIntOr(NBT_DRAIN_TIMER, 0) + 1;
		if (timer < DRAIN_INTERVAL) {
			nbt.putInt(NBT_DRAIN_TIMER, timer);
			return;
		}
		nbt.putInt(NBT_DRAIN_TIMER, 0);
		boolean spent = AbilityResourceService.spendRei(player, AIR_DRAIN_AMOUNT);
		BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
		// A failed spend, missing variables, or a spend that leaves the pool at zero or below all
		// end the session with the lockout.
		if (!spent || variables == null || variables.CurrentReiryoku <= 0.0D) {
			stopAirWalk(player, StopReason.REIATSU_DEPLETED);
			player.sendSystemMessage(Component.literal("Reiatsu depleted - air walk disabled"), true);
		}
	}

	/**
	 * Safe to call when no session is active, as the lifecycle resets do. Exit motion and the
	 * smooth-movement handoff run only for a session that was active. An inactive payload is
	 * always sent and recorded.
	 */
	private static void stopAirWalk(ServerPlayer player, StopReason reason) {
		if (player == null) {
			return;
		}
		var nbt = player.getPersistentData();
		boolean wasActive = nbt.getBooleanOr(NBT_AIR_WALK, false);
		if (reason == StopReason.REIATSU_DEPLETED && player.level() instanceof ServerLevel level) {
			nbt.putLong(NBT_LOCKOUT_UNTIL, level.getGameTime() + ACTIVATION_LOCKOUT_TICKS);
		}
		nbt.putBoolean(NBT_AIR_WALK, false);
		nbt.remove(NBT_AIR_WALK_Y);
		nbt.remove(NBT_DRAIN_TIMER);
		nbt.remove(NBT_STARTED_AT);
		AirMovementVfx.reset(player);
		clearInputState(nbt);
		player.setNoGravity(false);
		player.fallDistance = 0.0F;
		if (wasActive) {
			handoffExitMotion(player);
			SmoothMovementHandler.clearSmoothStepTransition(player);
			SmoothMovementHandler.handleAirWalkExit(player);
		}
		sendAirWalkState(player, false, 0.0D, false, false, 0);
	}

	private static void handoffExitMotion(ServerPlayer player) {
		// Leaves motion unchanged when the player is grounded, in fluid or in a vehicle. Otherwise
		// it only adds to a downward push and never slows a faster fall.
		if (isPilotedVehicleRider(player)
				|| player.onGround()
				|| player.isInWater()
				|| player.isEyeInFluid(FluidTags.WATER)
				|| player.isInLava()) {
			return;
		}
		Vec3 motion = player.getDeltaMovement();
		player.setDeltaMovement(motion.x, Math.min(motion.y, EXIT_FALL_SPEED), motion.z);
		player.hurtMarked = true;
	}

	/**
	 * The 0.003 and 0.02 limits let leftover tiny upward motion still count as settling, so the
	 * session can still end on landing.
	 */
	private static boolean shouldStopOnRealGround(ServerPlayer player) {
		// Stop only when not rising and real (non-platform) ground is just below the player.
		return activeVerticalDirection(player.getPersistentData()) <= 0
				&& !(player.getPersistentData().getDoubleOr(NBT_VERTICAL_VELOCITY, 0.0D) > 0.003D)
				&& !(player.getDeltaMovement().y > 0.02D)
				&& hasRealGroundWithinProbe(player);
	}

	/**
	 * Scans every block column under the footprint, top layer first, and stops at the first
	 * blocking block that is not a platform. Unloaded positions are skipped, not treated as
	 * ground.
	 */
	private static boolean hasRealGroundWithinProbe(ServerPlayer player) {
		ServerLevel level = player.level();
		AABB footprint = player.getBoundingBox().deflate(0.0001D);
		int minX = Mth.floor(footprint.minX);
		// Deflating the box and then adding 1e-7 keeps a box edge lying exactly on a block line
		// out of the next column. A maxX of 11.0 becomes 10.9999, giving column 10.
		int maxX = Mth.floor(footprint.maxX + 1.0E-7D);
		int minZ = Mth.floor(footprint.minZ);
		int maxZ = Mth.floor(footprint.maxZ + 1.0E-7D);
		// Start with the layer an imminent landing would tangentially overlap, but still report
		// support underneath a player who is currently above the sampled surface.
		int maxY = Mth.floor(footprint.minY - 0.08D);
		// With feet at 64.0 the layers are floor(63.92) = 63 down to floor(62.85) = 62.
		int minY = Mth.floor(footprint.minY - GROUND_LANDING_PROBE);
		for (int y = maxY; y >= minY; y--) {
			for (int x = minX; x <= maxX; x++) {
				for (int z = minZ; z <= maxZ; z++) {
					BlockPos pos = new BlockPos(x, y, z);
					if (!level.isLoaded(pos)) {
						continue;
					}
					BlockState state = level.getBlockState(pos);
					if (!state.isAir()
							&& !isAirWalkPlatformBlock(state)
							&& !state.getCollisionShape(level, pos).isEmpty()) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * True only when the feet are more than 0.35 below the lock and still falling faster than
	 * 0.003 per tick.
	 */
	private static boolean shouldRecoverVirtualSupport(ServerPlayer player, double lockedY) {
		return player.getBoundingBox().minY < lockedY - VIRTUAL_SUPPORT_GRACE
				&& player.getDeltaMovement().y < -0.003D;
	}

	/**
	 * Moves the lock to the current height when that is safe. Downward motion is stopped only when
	 * no vertical key is held and no Air Run is active.
	 */
	private static double recoverVirtualSupport(ServerPlayer player, double fallbackY) {
		double safeY = safeCurrentY(player, fallbackY);
		var nbt = player.getPersistentData();
		nbt.putDouble(NBT_AIR_WALK_Y, safeY);
		if (activeVerticalDirection(nbt) == 0
				&& !nbt.getBooleanOr(NBT_AIR_RUN_ACTIVE, false)) {
			nbt.putDouble(NBT_VERTICAL_VELOCITY, 0.0D);
			// Arrest only the downward motion; horizontal motion is kept.
			Vec3 motion = player.getDeltaMovement();
			if (motion.y < 0.0D) {
				player.setDeltaMovement(motion.x, 0.0D, motion.z);
				player.hurtMarked = true;
			}
		}
		player.fallDistance = 0.0F;
		return safeY;
	}

	private static boolean isSafeEntityY(LivingEntity entity, ServerLevel level, double y) {
		return isSafeEntityPosition(entity, level, entity.getX(), y, entity.getZ());
	}

	/**
	 * Moves the current box to the candidate point and shrinks it by 1e-4 so touching faces do not
	 * count. Then every block it overlaps must be loaded and free of non-platform collision.
	 * Unlike the ground probe, an unloaded block here counts as unsafe.
	 */
	private static boolean isSafeEntityPosition(LivingEntity entity, ServerLevel level, double x, double y, double z) {
		AABB box = entity.getBoundingBox()
				.move(x - entity.getX(), y - entity.getY(), z - entity.getZ())
				.deflate(1.0E-4D);
		int minX = Mth.floor(box.minX);
		int maxX = Mth.floor(box.maxX + 1.0E-7D);
		int minY = Mth.floor(box.minY);
		int maxY = Mth.floor(box.maxY + 1.0E-7D);
		int minZ = Mth.floor(box.minZ);
		int maxZ = Mth.floor(box.maxZ + 1.0E-7D);
		// A box reaching past either world height limit is never safe.
		if (minY < level.getMinY() || maxY >= level.getMaxY()) {
			return false;
		}
		for (int xx = minX; xx <= maxX; xx++) {
			for (int yy = minY; yy <= maxY; yy++) {
				for (int zz = minZ; zz <= maxZ; zz++) {
					BlockPos pos = new BlockPos(xx, yy, zz);
					if (!level.isLoaded(pos)) {
						return false;
					}
					BlockState state = level.getBlockState(pos);
					if (!state.isAir()
							&& !isAirWalkPlatformBlock(state)
							&& !state.getCollisionShape(level, pos).isEmpty()) {
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Lays the grid in the player's own frame: f runs along the movement direction and s runs
	 * across it. Each offset is rounded to the nearest block. The set removes duplicate cells that
	 * diagonal rounding can produce.
	 */
	private static Set<BlockPos> virtualPlatformPositions(Player player, int blockY) {
		var nbt = player.getPersistentData();
		Vec3 forward = playerDirection(player, nbt);
		// Rotates the forward direction 90 degrees in the horizontal plane. Facing (0,0,1) gives a
		// side of (-1,0,0), so f = 4, s = 0 is the cell four blocks ahead.
		Vec3 side = new Vec3(-forward.z, 0.0D, forward.x);
		int forwardReach = nbt.getBooleanOr(NBT_AIR_RUN_ACTIVE, false) ? 0 : PLATFORM_FORWARD;
		int centerX = Mth.floor(player.getX());
		int centerZ = Mth.floor(player.getZ());
		Set<BlockPos> positions = new HashSet<>();
		for (int f = -PLATFORM_BACK; f <= forwardReach; f++) {
			for (int s = -PLATFORM_HALF_WIDTH; s <= PLATFORM_HALF_WIDTH; s++) {
				int x = centerX + Mth.floor(forward.x * f + side.x * s + 0.5D);
				int z = centerZ + Mth.floor(forward.z * f + side.z * s + 0.5D);
				BlockPos pos = new BlockPos(x, blockY, z).immutable();
				if (canHostVirtualPlatform(player.level(), pos)) {
					positions.add(pos);
				}
			}
		}
		return positions;
	}

	/**
	 * Prefers the stored input direction, then the normalised horizontal motion, then the facing
	 * from yaw.
	 */
	private static Vec3 playerDirection(Player player, net.minecraft.nbt.CompoundTag nbt) {
		Vec3 direction = OmniMovementInput.worldDirection(
				player.getYRot(),
				nbt.getFloatOr(NBT_FORWARD, 0.0F),
				nbt.getFloatOr(NBT_STRAFE, 0.0F));
		if (direction.lengthSqr() > 0.001D) {
			return direction;
		}
		Vec3 motion = new Vec3(player.getDeltaMovement().x, 0.0D, player.getDeltaMovement().z);
		return motion.lengthSqr() > 0.001D ? motion.normalize() : OmniMovementInput.forwardDirection(player.getYRot());
	}

	/**
	 * Air, water and existing platform blocks can hold a slab. Unloaded or solid cells cannot.
	 */
	private static boolean canHostVirtualPlatform(net.minecraft.world.level.Level level, BlockPos pos) {
		if (level == null || !level.isLoaded(pos)) {
			return false;
		}
		BlockState state = level.getBlockState(pos);
		return state.isAir() || state.getFluidState().is(FluidTags.WATER) || isAirWalkPlatformBlock(state);
	}

	/**
	 * Example: a lock of 70.0 gives floor(69.0625) = 69, and a lock of 70.95 gives 70.
	 */
	static int supportBlockY(double lockedY) {
		return Mth.floor(lockedY - 0.9375D);
	}

	/**
	 * The requested direction wins while its own key is still held. Otherwise any held key
	 * decides, with jump before Shift. For example, a request of -1 with only Space held gives 1.
	 */
	private static int activeVerticalDirection(net.minecraft.nbt.CompoundTag nbt) {
		int requested = nbt.getIntOr(NBT_VERTICAL_DIRECTION, 0);
		if (requested > 0 && nbt.getBooleanOr(NBT_JUMP_HELD, false)) {
			return 1;
		}
		if (requested < 0 && nbt.getBooleanOr(NBT_CONTROL_HELD, false)) {
			return -1;
		}
		if (nbt.getBooleanOr(NBT_JUMP_HELD, false)) {
			return 1;
		}
		if (nbt.getBooleanOr(NBT_CONTROL_HELD, false)) {
			return -1;
		}
		return 0;
	}

	/**
	 * A direction of 0 only records the request and leaves both held flags unchanged.
	 */
	private static void beginVerticalHold(net.minecraft.nbt.CompoundTag nbt, int direction) {
		nbt.putInt(NBT_VERTICAL_DIRECTION, Mth.clamp(direction, -1, 1));
		if (direction > 0) {
			nbt.putBoolean(NBT_JUMP_HELD, true);
			nbt.putBoolean(NBT_CONTROL_HELD, false);
		} else if (direction < 0) {
			nbt.putBoolean(NBT_CONTROL_HELD, true);
			nbt.putBoolean(NBT_JUMP_HELD, false);
		}
	}

	private static void ensureAscendHold(net.minecraft.nbt.CompoundTag nbt) {
		if (!nbt.getBooleanOr(NBT_JUMP_HELD, false) || activeVerticalDirection(nbt) <= 0) {
			beginVerticalHold(nbt, 1);
		}
	}

	/**
	 * Also renews descent protection every time, even when the hold was already in place.
	 */
	private static void ensureDescendHold(net.minecraft.nbt.CompoundTag nbt, long now) {
		if (!nbt.getBooleanOr(NBT_CONTROL_HELD, false) || activeVerticalDirection(nbt) >= 0) {
			beginVerticalHold(nbt, -1);
		}
		nbt.putLong(NBT_DESCENT_PROTECTED_UNTIL, now + DESCENT_PROTECTION_TICKS);
	}

	private static boolean tickShiftDeactivateHold(ServerPlayer player,
			net.minecraft.nbt.CompoundTag nbt, long now) {
		// shiftDeactivateHoldComplete compares the double-tap start time with the current tick.
		long startedAt = nbt.getLongOr(NBT_SHIFT_DEACTIVATE_STARTED_AT, 0L);
		if (!AirWalkKinematics.shiftDeactivateHoldComplete(startedAt, now)) {
			return false;
		}
		// Consume the timestamp immediately so one hold can disable exactly one Air Walk session.
		nbt.remove(NBT_SHIFT_DEACTIVATE_STARTED_AT);
		stopAirWalk(player, StopReason.MANUAL);
		player.sendSystemMessage(Component.literal("Air Walk OFF"), true);
		return true;
	}

	/**
	 * Also counts a descending Air Run and a held Shift with a latched Forward, so protection does
	 * not lapse between modes.
	 */
	private static boolean isDescentRequested(net.minecraft.nbt.CompoundTag nbt, long now) {
		return activeVerticalDirection(nbt) < 0
				|| (nbt.getBooleanOr(NBT_AIR_RUN_ACTIVE, false)
				&& nbt.getDoubleOr(NBT_VERTICAL_VELOCITY, 0.0D) < -0.003D)
				// Preserve descent protection through the brief Shift-release/descent-hold overlap.
				|| (nbt.getBooleanOr(NBT_CONTROL_HELD, false) && hasLatchedAirRunInput(nbt, now));
	}

	private static void updateAirRunInputGrace(net.minecraft.nbt.CompoundTag nbt, long now,
			boolean verticalHeld, float forward, float strafe) {
		// Drops the latch when no vertical key is held, on backward input below -0.15, or on
		// mostly sideways input where forward is at most 0.15 and strafe is over 0.15.
		if (!verticalHeld || forward < -0.15F
				|| (forward <= 0.15F && Math.abs(strafe) > 0.15F)) {
			clearAirRunInputGrace(nbt);
			return;
		}
		// Qualifying Forward input refreshes the latched values and deadline. Weaker input keeps
		// the old latch only until its deadline passes.
		if (AirWalkKinematics.hasForwardRampInput(forward)) {
			nbt.putFloat(NBT_AIR_RUN_FORWARD, forward);
			nbt.putFloat(NBT_AIR_RUN_STRAFE, strafe);
			nbt.putLong(NBT_AIR_RUN_INPUT_UNTIL, now + AirWalkKinematics.AIR_RUN_INPUT_GRACE_TICKS);
		} else if (now > nbt.getLongOr(NBT_AIR_RUN_INPUT_UNTIL, 0L)) {
			clearAirRunInputGrace(nbt);
		}
	}

	private static boolean hasForwardAirRunInput(net.minecraft.nbt.CompoundTag nbt, long now) {
		return AirWalkKinematics.hasForwardRampInput(nbt.getFloatOr(NBT_FORWARD, 0.0F))
				|| hasLatchedAirRunInput(nbt, now);
	}

	private static boolean hasLatchedAirRunInput(net.minecraft.nbt.CompoundTag nbt, long now) {
		return now <= nbt.getLongOr(NBT_AIR_RUN_INPUT_UNTIL, 0L)
				&& AirWalkKinematics.hasForwardRampInput(nbt.getFloatOr(NBT_AIR_RUN_FORWARD, 0.0F));
	}

	/**
	 * Uses the live value if it qualifies or no latch remains, otherwise the latched value.
	 * airRunStrafeInput applies the same test, so both axes always come from the same source.
	 */
	private static float airRunForwardInput(net.minecraft.nbt.CompoundTag nbt, long now) {
		float forward = nbt.getFloatOr(NBT_FORWARD, 0.0F);
		return AirWalkKinematics.hasForwardRampInput(forward) || !hasLatchedAirRunInput(nbt, now)
				? forward
				: nbt.getFloatOr(NBT_AIR_RUN_FORWARD, 0.0F);
	}

	private static float airRunStrafeInput(net.minecraft.nbt.CompoundTag nbt, long now) {
		return AirWalkKinematics.hasForwardRampInput(nbt.getFloatOr(NBT_FORWARD, 0.0F))
				|| !hasLatchedAirRunInput(nbt, now)
				? nbt.getFloatOr(NBT_STRAFE, 0.0F)
				: nbt.getFloatOr(NBT_AIR_RUN_STRAFE, 0.0F);
	}

	private static void clearAirRunInputGrace(net.minecraft.nbt.CompoundTag nbt) {
		nbt.remove(NBT_AIR_RUN_FORWARD);
		nbt.remove(NBT_AIR_RUN_STRAFE);
		nbt.remove(NBT_AIR_RUN_INPUT_UNTIL);
	}

	/**
	 * Grounded players keep a fresh chain for 3 ticks after a jump press, so the ground jump can
	 * start it. A press at tick 100 is kept through tick 103 and cleared at 104. A used double
	 * jump clears it at once.
	 */
	private static boolean shouldClearJumpChainOnGround(ServerPlayer player) {
		if (!player.onGround()) {
			return false;
		}
		var nbt = player.getPersistentData();
		if (nbt.getBooleanOr(NBT_DOUBLE_JUMP_USED, false)) {
			return true;
		}
		long lastJumpPress = nbt.getLongOr(NBT_LAST_JUMP_PRESS, 0L);
		return lastJumpPress <= 0L || player.level().getGameTime() - lastJumpPress > 3L;
	}

	/**
	 * The held flag is set false here rather than removed, because it is read with a false default
	 * anyway.
	 */
	private static void clearPendingActivation(net.minecraft.nbt.CompoundTag nbt) {
		nbt.remove(NBT_PENDING_ACTIVATION_AT);
		nbt.putBoolean(NBT_ACTIVATION_JUMP_HELD, false);
	}

	private static void clearDoubleJumpState(net.minecraft.nbt.CompoundTag nbt) {
		clearPendingActivation(nbt);
		nbt.remove(NBT_JUMP_CHAIN_STARTED);
		nbt.remove(NBT_DOUBLE_JUMP_USED);
	}

	/**
	 * Removes every input and motion key but leaves the session flag, lock height, lockout,
	 * suppression and client sync keys alone. Callers manage those themselves.
	 */
	private static void clearInputState(net.minecraft.nbt.CompoundTag nbt) {
		nbt.remove(NBT_LAST_JUMP_PRESS);
		nbt.remove(NBT_LAST_CONTROL_PRESS);
		nbt.remove(NBT_JUMP_HELD);
		nbt.remove(NBT_CONTROL_HELD);
		nbt.remove(NBT_PENDING_ACTIVATION_AT);
		nbt.remove(NBT_JUMP_CHAIN_STARTED);
		nbt.remove(NBT_DOUBLE_JUMP_USED);
		nbt.remove(NBT_ACTIVATION_GRACE_UNTIL);
		nbt.remove(NBT_ACTIVATION_JUMP_HELD);
		nbt.remove(NBT_SHIFT_DEACTIVATE_STARTED_AT);
		nbt.remove(NBT_VERTICAL_VELOCITY);
		nbt.remove(NBT_VERTICAL_DIRECTION);
		nbt.remove(NBT_VERTICAL_FLOAT_ACTIVE);
		nbt.remove(NBT_FORWARD);
		nbt.remove(NBT_STRAFE);
		nbt.remove(NBT_SPRINTING);
		nbt.remove(NBT_AIR_RUN_ACTIVE);
		nbt.remove(NBT_DESCENT_PROTECTED_UNTIL);
		clearAirRunInputGrace(nbt);
	}

	/**
	 * Client-side clear. It leaves the stored inputs and the Air Run latch in place, which
	 * updateClientAirWalkInput overwrites on each call.
	 */
	private static void clearClientAirWalkState(net.minecraft.nbt.CompoundTag nbt) {
		nbt.putBoolean(NBT_AIR_WALK, false);
		nbt.remove(NBT_AIR_WALK_Y);
		nbt.remove(NBT_JUMP_HELD);
		nbt.remove(NBT_CONTROL_HELD);
		nbt.remove(NBT_VERTICAL_DIRECTION);
		nbt.remove(NBT_CLIENT_LAST_STATE);
		nbt.remove(NBT_CLIENT_STATE_GRACE_UNTIL);
	}

	/**
	 * Builds the active payload from the current keys and sends it only when it differs from the
	 * last one sent, or on the heartbeat tick.
	 */
	private static void syncAirWalkState(ServerPlayer player) {
		var nbt = player.getPersistentData();
		AirWalkStatePayload next = new AirWalkStatePayload(
				true,
				nbt.getDoubleOr(NBT_AIR_WALK_Y, player.getBoundingBox().minY),
				nbt.getBooleanOr(NBT_JUMP_HELD, false),
				nbt.getBooleanOr(NBT_CONTROL_HELD, false),
				activeVerticalDirection(nbt));
		// Send on change immediately; unchanged state is resent every 5 ticks.
		if (!next.equals(LAST_SENT.get(player)) || player.tickCount % AirWalkKinematics.STATE_HEARTBEAT_TICKS == 0) {
			LAST_SENT.put(player, next);
			PacketDistributor.sendToPlayer(player, next);
		}
	}

	/**
	 * Weak keys let entries for players who are gone be collected without explicit removal.
	 */
	private static final java.util.Map<ServerPlayer, AirWalkStatePayload> LAST_SENT = new java.util.WeakHashMap<>();

	/**
	 * Always sends and records the payload, so a later activation differs from the stored inactive
	 * payload and is sent at once.
	 */
	private static void sendAirWalkState(ServerPlayer player, boolean active, double lockedY,
			boolean jumpDown, boolean controlDown, int direction) {
		AirWalkStatePayload payload = new AirWalkStatePayload(active, lockedY, jumpDown, controlDown, direction);
		LAST_SENT.put(player, payload);
		PacketDistributor.sendToPlayer(player, payload);
	}

	private static void clearStaleWaterWalk(ServerPlayer player) {
		if (player != null && (player.getPersistentData().getBooleanOr(NBT_WATER_WALK, false)
				|| player.getPersistentData().contains(NBT_WATER_WALK_Y)
				|| player.getPersistentData().contains(NBT_WATER_WALK_DRAIN_TIMER))) {
			// Gravity is restored only when no Air Walk session is active, so an active float
			// keeps its no-gravity setting.
			disableWaterWalk(player, !isAirWalking(player));
		}
	}

	/**
	 * Removes all three water-walk keys and resets the fall distance. Gravity is turned back on
	 * only when asked.
	 */
	private static void disableWaterWalk(ServerPlayer player, boolean restoreGravity) {
		if (player == null) {
			return;
		}
		var nbt = player.getPersistentData();
		nbt.remove(NBT_WATER_WALK);
		nbt.remove(NBT_WATER_WALK_Y);
		nbt.remove(NBT_WATER_WALK_DRAIN_TIMER);
		if (restoreGravity) {
			player.setNoGravity(false);
		}
		player.fallDistance = 0.0F;
	}
}
