/*
 * Static checks that decide whether an entity may use a portal. Entry requires a SENKAIMON portal
 * and a traveller who is alive, not a spectator and not in combat, and it is refused until the
 * reentry time is reached.
 */
package net.mcreator.bleachcraft.portal;

import net.minecraft.world.phys.Vec3;

public final class SenkaimonTravelPolicy {
	private SenkaimonTravelPolicy() {
	}

	public static boolean isEnabled(PortalType type) {
		return type == PortalType.SENKAIMON;
	}

	public static boolean canTravel(boolean alive, boolean spectator, boolean inCombat) {
		return alive && !spectator && !inCombat;
	}

	/**
	 * Because the comparison is >=, entry is already allowed on the exact tick equal to
	 * reentryUntil.
	 */
	public static boolean canEnter(PortalType type, boolean alive, boolean spectator, boolean inCombat, long now, long reentryUntil) {
		return isEnabled(type) && canTravel(alive, spectator, inCombat) && now >= reentryUntil;
	}

	/**
	 * Flattens the look vector to the horizontal plane. When looking almost straight up or down,
	 * the direction comes from the yaw instead; for example, yaw 0 gives (0, 0, 1).
	 */
	static Vec3 horizontalDirection(Vec3 look, float yaw) {
		Vec3 horizontal = new Vec3(look.x(), 0.0D, look.z());
		if (horizontal.lengthSqr() < 1.0E-6D) {
			double radians = Math.toRadians(yaw);
			horizontal = new Vec3(-Math.sin(radians), 0.0D, Math.cos(radians));
		}
		return horizontal.normalize();
	}
}
