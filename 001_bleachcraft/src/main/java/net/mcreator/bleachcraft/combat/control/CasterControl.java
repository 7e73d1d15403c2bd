/*
 * Pins a caster's movement and holds its view direction for a number of ticks, and tells clients
 * through a CasterControlPayload. plant and root lock movement through CombatControlService before
 * sending: plant holds the look for the same ticks, root holds none, freeze only sends, and
 * release clears the lock and sends zeros. The held direction and end tick live in the entity's
 * persistent NBT. yaw, pitch and look read those stored angles while the end tick lies ahead and
 * otherwise use the entity's live rotation.
 */
package net.mcreator.bleachcraft.combat.control;

import net.mcreator.bleachcraft.network.CasterControlPayload;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

public final class CasterControl {
	private static final String NBT_LOOK_UNTIL = "bc_cc_look_until";
	private static final String NBT_LOOK_YAW = "bc_cc_look_yaw";
	private static final String NBT_LOOK_PITCH = "bc_cc_look_pitch";

	private CasterControl() {
	}

	public static void plant(LivingEntity caster, int ticks, String source) {
		lockFeet(caster, ticks, source);
		send(caster, ticks, ticks);
	}

	public static void root(LivingEntity caster, int ticks, String source) {
		lockFeet(caster, ticks, source);
		send(caster, ticks, 0);
	}

	public static void freeze(LivingEntity caster, int inputTicks, int lookTicks) {
		send(caster, inputTicks, lookTicks);
	}

	public static void release(LivingEntity caster) {
		if (caster == null) return;
		CombatControlService.clearMovementLock(caster);
		send(caster, 0, 0);
	}

	public static boolean lookHeld(LivingEntity caster) {
		// A missing key defaults to Long.MIN_VALUE, so an entity that was never held reads as not
		// held; the hold ends on the tick equal to the stored time.
		return caster != null && caster.level().getGameTime() < caster.getPersistentData().getLongOr(NBT_LOOK_UNTIL, Long.MIN_VALUE);
	}

	public static float yaw(LivingEntity caster) {
		return lookHeld(caster) ? caster.getPersistentData().getFloatOr(NBT_LOOK_YAW, caster.getYRot()) : caster.getYRot();
	}

	public static float pitch(LivingEntity caster) {
		return lookHeld(caster) ? caster.getPersistentData().getFloatOr(NBT_LOOK_PITCH, caster.getXRot()) : caster.getXRot();
	}

	public static Vec3 look(LivingEntity caster) {
		return lookHeld(caster) ? Vec3.directionFromRotation(pitch(caster), yaw(caster)) : caster.getLookAngle();
	}

	private static void lockFeet(LivingEntity caster, int ticks, String source) {
		// Zero or negative ticks skip the lock, but callers still send the payload afterwards.
		if (caster == null || ticks <= 0) return;
		CombatControlService.lockMovement(caster, caster, ticks, source);
	}

	private static void send(LivingEntity caster, int inputTicks, int lookTicks) {
		if (caster == null) return;
		CompoundTag nbt = caster.getPersistentData();
		float yaw = caster.getYRot();
		float pitch = caster.getXRot();
		if (lookTicks > 0) {
			// An already held look keeps its original direction
			if (lookHeld(caster)) {
				yaw = nbt.getFloatOr(NBT_LOOK_YAW, yaw);
				pitch = nbt.getFloatOr(NBT_LOOK_PITCH, pitch);
			}
			// E.g. at game time 1000 with lookTicks 20, the stored end is 1020, so lookHeld is
			// true through tick 1019.
			nbt.putLong(NBT_LOOK_UNTIL, caster.level().getGameTime() + lookTicks);
			nbt.putFloat(NBT_LOOK_YAW, yaw);
			nbt.putFloat(NBT_LOOK_PITCH, pitch);
		} else {
			// With no look ticks the stored look is dropped, so yaw and pitch fall back to the
			// live rotation at once.
			nbt.remove(NBT_LOOK_UNTIL);
			nbt.remove(NBT_LOOK_YAW);
			nbt.remove(NBT_LOOK_PITCH);
		}
		// Negative durations are clamped to zero here, and when a hold was refreshed the angles
		// sent are the original held ones.
		CasterControlPayload payload = new CasterControlPayload(caster.getId(), Math.max(0, inputTicks), Math.max(0, lookTicks), yaw, pitch);
		// A player also receives its own packet; other entities only reach players tracking them.
		if (caster instanceof ServerPlayer player) {
			PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, payload, new CustomPacketPayload[0]);
		} else {
			PacketDistributor.sendToPlayersTrackingEntity(caster, payload, new CustomPacketPayload[0]);
		}
	}
}
