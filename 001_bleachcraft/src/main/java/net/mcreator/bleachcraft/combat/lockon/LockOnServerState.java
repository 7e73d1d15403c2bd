/*
 * Keeps at most one server-side lock per player in a concurrent map keyed by player UUID, and
 * mirrors it to that player's client. Client requests arrive through handleAction, which acquires,
 * cycles or clears. Each successful lock stores a LockState and sends a LOCKED payload; each clear
 * removes the entry and sends a status giving the reason. A tick hook revalidates every fifth game
 * tick: liveness, lock-on permission, hostility, a 34-block break range, then line of sight with a
 * grace window. Death, respawn, dimension-change and logout hooks drop locks, and a dying target
 * triggers a retarget for every player locked onto it.
 */
package net.mcreator.bleachcraft.combat.lockon;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.network.LockOnTargetC2SPayload;
import net.mcreator.bleachcraft.network.LockOnTargetS2CPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class LockOnServerState {
	private static final int VALIDATION_INTERVAL_TICKS = 5;
	/**
	 * The grace is counted from the last tick sight was confirmed. With sight last confirmed on a
	 * check, the lock breaks on the third blind check, 15 ticks later.
	 */
	private static final int LOS_GRACE_TICKS = 10;
	/**
	 * This is two blocks above the 32-block range of LOCK_ON_ACQUIRE, leaving a margin before a
	 * new lock breaks.
	 */
	private static final double BREAK_RANGE = 34.0;

	/**
	 * Maps each locking player's UUID to its lock; an absent entry means no lock.
	 */
	private static final ConcurrentHashMap<UUID, LockState> LOCKS = new ConcurrentHashMap<>();

	private LockOnServerState() {
	}

	public static void handleAction(ServerPlayer player, LockOnTargetC2SPayload.Action action, int cycleDirection) {
		if (player == null || action == null)
			return;
		switch (action) {
			case ACQUIRE -> acquire(player, 0);
			// A cycle request with direction 0 steps with direction 1.
			case CYCLE -> cycleByDistance(player, cycleDirection == 0 ? 1 : cycleDirection);
			case CLEAR -> clear(player, LockOnTargetS2CPayload.Status.CLEARED);
		}
	}

	/**
	 * Any failure clears the lock; for a null player, clear returns early, so nothing is sent. The
	 * existing target's UUID is handed to the selector as the preferred target.
	 */
	public static void acquire(ServerPlayer player, int cycleDirection) {
		if (player == null || !player.isAlive() || !canUseLockOn(player)) {
			clear(player, LockOnTargetS2CPayload.Status.INVALID);
			return;
		}
		UUID preferred = getLockedTargetUuid(player);
		TargetAssistResult result = TargetAssistService.selectTarget(player, TargetAssistProfiles.LOCK_ON_ACQUIRE,
				preferred, cycleDirection);
		if (!result.isPresent() || result.getTarget() == null) {
			clear(player, LockOnTargetS2CPayload.Status.NO_TARGET);
			return;
		}
		lock(player, result.getTarget(), LockOnTargetS2CPayload.Status.LOCKED);
	}

	/**
	 * Sends the clear payload even if no lock existed.
	 */
	public static void clear(ServerPlayer player, LockOnTargetS2CPayload.Status status) {
		if (player == null)
			return;
		LOCKS.remove(player.getUUID());
		BleachNetwork.sendLockOnTo(player, LockOnTargetS2CPayload.clear(status));
	}

	public static UUID getLockedTargetUuid(ServerPlayer player) {
		if (player == null)
			return null;
		LockState state = LOCKS.get(player.getUUID());
		return state == null ? null : state.targetUuid;
	}

	/**
	 * Looks the UUID up only in the player's current server level, so a target in another level
	 * resolves to null.
	 */
	public static LivingEntity getLockedTarget(ServerPlayer player) {
		UUID targetUuid = getLockedTargetUuid(player);
		if (player == null || targetUuid == null || !(player.level() instanceof ServerLevel level))
			return null;
		Entity entity = level.getEntity(targetUuid);
		return entity instanceof LivingEntity living ? living : null;
	}

	/**
	 * Runs on the server only, and only when game time is a multiple of 5.
	 */
	public static void onPlayerTick(PlayerTickEvent.Post event) {
		if (!(event.getEntity() instanceof ServerPlayer player) || player.level().isClientSide())
			return;
		if (player.level().getGameTime() % VALIDATION_INTERVAL_TICKS != 0L)
			return;
		validate(player);
	}

	public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getEntity() != null)
			LOCKS.remove(event.getEntity().getUUID());
	}

	public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getEntity() instanceof ServerPlayer player)
			clear(player, LockOnTargetS2CPayload.Status.INVALID);
	}

	public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
		if (event.getEntity() instanceof ServerPlayer player)
			clear(player, LockOnTargetS2CPayload.Status.INVALID);
	}

	/**
	 * A dead player first loses its own lock. Then every lock pointing at the dead entity is
	 * handled: owners found in the player list are retargeted, others have their entry removed.
	 * Removing entries while iterating a ConcurrentHashMap entry set does not throw.
	 */
	public static void onLivingDeath(LivingDeathEvent event) {
		if (event == null || event.getEntity() == null)
			return;
		LivingEntity dead = event.getEntity();
		if (dead.level().isClientSide())
			return;
		if (dead instanceof ServerPlayer playerDead)
			clear(playerDead, LockOnTargetS2CPayload.Status.INVALID);
		UUID deadUuid = dead.getUUID();
		ServerLevel level = dead.level() instanceof ServerLevel serverLevel ? serverLevel : null;
		for (Map.Entry<UUID, LockState> entry : LOCKS.entrySet()) {
			if (!deadUuid.equals(entry.getValue().targetUuid))
				continue;
			ServerPlayer player = level == null || level.getServer() == null ? null
					: level.getServer().getPlayerList().getPlayer(entry.getKey());
			if (player != null)
				retargetAfterDeath(player, deadUuid);
			else
				LOCKS.remove(entry.getKey());
		}
	}

	private static void cycleByDistance(ServerPlayer player, int direction) {
		if (player == null || !player.isAlive() || !canUseLockOn(player)) {
			clear(player, LockOnTargetS2CPayload.Status.INVALID);
			return;
		}
		UUID current = getLockedTargetUuid(player);
		TargetAssistResult result = TargetAssistService.selectLockOnByDistance(player,
				TargetAssistProfiles.LOCK_ON_ACQUIRE, current, direction);
		if (!result.isPresent() || result.getTarget() == null) {
			clear(player, LockOnTargetS2CPayload.Status.NO_TARGET);
			return;
		}
		lock(player, result.getTarget(), LockOnTargetS2CPayload.Status.LOCKED);
	}

	/**
	 * Each check that fails clears with a status naming that check. A lock that passes every check
	 * gets LOCKED resent, so the client stays in step.
	 */
	private static void validate(ServerPlayer player) {
		LockState state = LOCKS.get(player.getUUID());
		if (state == null)
			return;
		if (!player.isAlive() || !canUseLockOn(player)) {
			clear(player, LockOnTargetS2CPayload.Status.INVALID);
			return;
		}
		LivingEntity target = getLockedTarget(player);
		if (target == null || !TargetAssistService.isHostileTarget(player, target)) {
			clear(player, LockOnTargetS2CPayload.Status.INVALID);
			return;
		}
		// Multipart targets use the square root of CombatGeometry.distanceToSqr; other entities
		// use the vanilla position-to-position distance.
		double distance = CombatGeometry.multipart(target) ? Math.sqrt(CombatGeometry.distanceToSqr(player, target))
				: player.distanceTo(target);
		if (distance > BREAK_RANGE) {
			clear(player, LockOnTargetS2CPayload.Status.OUT_OF_RANGE);
			return;
		}

		boolean hasLineOfSight = hasLockLineOfSight(player, target);
		long now = player.level().getGameTime();
		// Seeing the target refreshes lastValidTick; blindness only clears once the gap exceeds
		// LOS_GRACE_TICKS.
		if (hasLineOfSight) {
			state.lastValidTick = now;
		} else if (now - state.lastValidTick > LOS_GRACE_TICKS) {
			clear(player, LockOnTargetS2CPayload.Status.LINE_OF_SIGHT);
			return;
		}
		sync(player, target, LockOnTargetS2CPayload.Status.LOCKED);
	}

	/**
	 * Selects by distance with no current target and direction 0, excluding the dead UUID. If
	 * nothing qualifies, the lock is cleared as INVALID.
	 */
	private static void retargetAfterDeath(ServerPlayer player, UUID deadUuid) {
		if (player == null || !player.isAlive() || !canUseLockOn(player)) {
			clear(player, LockOnTargetS2CPayload.Status.INVALID);
			return;
		}
		TargetAssistResult next = TargetAssistService.selectLockOnByDistance(player,
				TargetAssistProfiles.LOCK_ON_ACQUIRE, null, 0, deadUuid);
		if (next.isPresent() && next.getTarget() != null)
			lock(player, next.getTarget(), LockOnTargetS2CPayload.Status.LOCKED);
		else
			clear(player, LockOnTargetS2CPayload.Status.INVALID);
	}

	/**
	 * A new LockState starts its sight clock at the current game time, so every new lock gets the
	 * full grace window.
	 */
	private static void lock(ServerPlayer player, LivingEntity target, LockOnTargetS2CPayload.Status status) {
		LockState state = new LockState(target.getUUID(), target.getId(), player.level().getGameTime());
		LOCKS.put(player.getUUID(), state);
		sync(player, target, status);
	}

	private static void sync(ServerPlayer player, LivingEntity target, LockOnTargetS2CPayload.Status status) {
		BleachNetwork.sendLockOnTo(player,
				LockOnTargetS2CPayload.locked(target.getId(), target.getUUID(), status));
	}

	/**
	 * Multipart targets are aimed at the point CombatGeometry picks from the vanilla eye; other
	 * targets use the form-adjusted centre.
	 */
	private static boolean hasLockLineOfSight(ServerPlayer player, LivingEntity target) {
		if (player == null || target == null)
			return false;
		Vec3 targetPoint = CombatGeometry.multipart(target) ? CombatGeometry.aimPoint(target, player.getEyePosition())
				: LockOnFormGeometry.targetCenter(target);
		Vec3 formEye = LockOnFormGeometry.actorLockOrigin(player);
		if (TargetAssistService.hasLineOfSight(player.level(), player, formEye, targetPoint))
			return true;

		// Fall back to the vanilla eye when the form shifts the aim origin.
		Vec3 vanillaEye = player.getEyePosition(1.0F);
		// The second trace runs only when the two origins are more than 0.01 apart, so an
		// unshifted origin is not traced twice.
		return vanillaEye.distanceToSqr(formEye) > 0.0001
				&& TargetAssistService.hasLineOfSight(player.level(), player, vanillaEye, targetPoint);
	}

	private static boolean canUseLockOn(ServerPlayer player) {
		return LockOnFormGeometry.canUseLockOn(player);
	}

	/**
	 * lastValidTick is the only mutable field, and it is advanced by validate.
	 */
	private static final class LockState {
		final UUID targetUuid;
		final int targetEntityId;
		long lastValidTick;

		LockState(UUID targetUuid, int targetEntityId, long lastValidTick) {
			this.targetUuid = targetUuid;
			this.targetEntityId = targetEntityId;
			this.lastValidTick = lastValidTick;
		}
	}
}
