/*
 * Server-side footstep effect for air walking. Each tick call samples the player's horizontal
 * position, keeps it with timing state in the player's persistent NBT, and emits a ring under
 * alternating feet at a walk or run cadence. Any ineligible state calls reset, which clears every
 * key so the next eligible tick starts over with a fresh sample. Double jumps emit one ring
 * immediately without throttling.
 */
package net.mcreator.bleachcraft.movement;

import net.mcreator.bleachcraft.network.AirMovementRingPayload;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class AirMovementVfx {
	private static final int WALK_INTERVAL_TICKS = 7;
	private static final int RUN_INTERVAL_TICKS = 5;
	/**
	 * Squared horizontal step bounds: a step below 0.03 blocks per sample emits nothing, and a
	 * step above 1.25 blocks is treated as a jump in position.
	 */
	private static final double MIN_HORIZONTAL_STEP_SQR = 0.0009;
	private static final double MAX_HORIZONTAL_STEP_SQR = 1.5625;
	private static final double RUN_SPEED_THRESHOLD = 0.17;
	private static final double FOOT_SIDE_OFFSET = 0.14;
	private static final String LAST_X_KEY = "bc_air_ring_last_x";
	private static final String LAST_Z_KEY = "bc_air_ring_last_z";
	private static final String LAST_SAMPLE_TICK_KEY = "bc_air_ring_sample_tick";
	private static final String LAST_EMIT_TICK_KEY = "bc_air_ring_emit_tick";
	private static final String RIGHT_FOOT_KEY = "bc_air_ring_right_foot";

	private AirMovementVfx() {
	}

	static void tick(ServerPlayer player, long now) {
		if (player == null || !player.isAlive() || player.isPassenger() || player.isInvisible() || !AirWalkHandler.isAirWalking(player)) {
			reset(player);
			return;
		}
		CompoundTag nbt = player.getPersistentData();
		double x = player.getX();
		double z = player.getZ();
		if (!Double.isFinite(x) || !Double.isFinite(z)) {
			reset(player);
			return;
		}
		// The first sample after a reset only seeds the position and emit time, so the first ring
		// waits a full interval.
		if (!nbt.contains(LAST_SAMPLE_TICK_KEY)) {
			storeSample(nbt, x, z, now);
			nbt.putLong(LAST_EMIT_TICK_KEY, now);
			return;
		}

		long previousTick = nbt.getLongOr(LAST_SAMPLE_TICK_KEY, now);
		double dx = x - nbt.getDoubleOr(LAST_X_KEY, x);
		double dz = z - nbt.getDoubleOr(LAST_Z_KEY, z);
		storeSample(nbt, x, z, now);

		long elapsed = now - previousTick;
		double distanceSqr = dx * dx + dz * dz;
		// Skipped ticks or teleport-sized steps restart the emit timer instead of emitting.
		if (elapsed <= 0 || elapsed > 2 || distanceSqr > MAX_HORIZONTAL_STEP_SQR) {
			nbt.putLong(LAST_EMIT_TICK_KEY, now);
			return;
		}
		// Standing still or creeping keeps the emit timer running, so a ring can fire as soon as
		// movement resumes past the interval.
		if (distanceSqr < MIN_HORIZONTAL_STEP_SQR) return;

		double speed = Math.sqrt(distanceSqr) / elapsed;
		// Example: moving 0.18 blocks in one tick gives speed 0.18, which is at least 0.17, so
		// rings come every 5 ticks; 0.1 blocks per tick without sprinting gives one every 7.
		int interval = player.isSprinting() || speed >= RUN_SPEED_THRESHOLD ? RUN_INTERVAL_TICKS : WALK_INTERVAL_TICKS;
		long lastEmit = nbt.getLongOr(LAST_EMIT_TICK_KEY, now);
		if (now - lastEmit < interval) return;

		boolean rightFoot = nbt.getBooleanOr(RIGHT_FOOT_KEY, false);
		float yaw = Float.isFinite(player.getYRot()) ? player.getYRot() : 0.0F;
		double yawRadians = yaw * Mth.DEG_TO_RAD;
		double side = rightFoot ? FOOT_SIDE_OFFSET : -FOOT_SIDE_OFFSET;
		// The (cos, sin) of yaw is perpendicular to the facing direction, so the ring is shifted
		// 0.14 blocks sideways. The side toggles each emission to alternate feet.
		Vec3 origin = new Vec3(
				x + Math.cos(yawRadians) * side,
				player.getBoundingBox().minY + 0.025,
				z + Math.sin(yawRadians) * side);
		if (HirenkyakuVfx.isQuincy(player)) {
			HirenkyakuVfx.emit(player, origin, new Vec3(dx, 0.0, dz), false, 0);
		} else {
			AirMovementRingPayload.send(player, origin, yaw, false);
		}
		nbt.putLong(LAST_EMIT_TICK_KEY, now);
		nbt.putBoolean(RIGHT_FOOT_KEY, !rightFoot);
	}

	static void emitDoubleJump(ServerPlayer player) {
		if (player == null || !player.isAlive() || player.isPassenger() || player.isInvisible()) return;
		Vec3 origin = new Vec3(player.getX(), player.getBoundingBox().minY + 0.025, player.getZ());
		AirMovementRingPayload.send(player, origin, player.getYRot(), true);
	}

	static void reset(ServerPlayer player) {
		if (player == null) return;
		CompoundTag nbt = player.getPersistentData();
		nbt.remove(LAST_X_KEY);
		nbt.remove(LAST_Z_KEY);
		nbt.remove(LAST_SAMPLE_TICK_KEY);
		nbt.remove(LAST_EMIT_TICK_KEY);
		nbt.remove(RIGHT_FOOT_KEY);
	}

	private static void storeSample(CompoundTag nbt, double x, double z, long now) {
		nbt.putDouble(LAST_X_KEY, x);
		nbt.putDouble(LAST_Z_KEY, z);
		nbt.putLong(LAST_SAMPLE_TICK_KEY, now);
	}
}
