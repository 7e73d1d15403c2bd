/*
 * Keeps owner-held protected squares in a private in-memory map keyed by kind and owner, which
 * BattleArenaSites.isProtected consults. A zone lasts until it is removed or replaced, and nothing
 * in this class writes the map to disk.
 */
package net.mcreator.bleachcraft.world.arena;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Zones protected for as long as their owner keeps them.
 *
 * <p>Each zone is keyed by its kind and owner, so an owner holds at most one zone of each kind.
 * A zone is a square around its centre, spanning every height.</p>
 */
public final class TemporaryProtection {

	/**
	 * @param dimension dimension the zone sits in
	 * @param x         centre x
	 * @param z         centre z
	 * @param half      half-width of the protected square, in blocks
	 */
	private record Zone(ResourceKey<Level> dimension, double x, double z, double half) {
	}

	/**
	 * A concurrent map lets zones be added and removed while contains iterates over the values.
	 */
	private static final Map<String, Zone> ZONES = new ConcurrentHashMap<>();

	private TemporaryProtection() {
	}

	/** Protects a square around {@code centre}, replacing any zone of the same kind and owner. */
	public static void add(UUID owner, String kind, Level level, net.minecraft.world.phys.Vec3 centre, double half) {
		// A null owner, level or centre is ignored without notice. The key is the kind, a colon
		// and the owner.
		if (owner == null || level == null || centre == null) {
			return;
		}
		ZONES.put(kind + ":" + owner, new Zone(level.dimension(), centre.x, centre.z, half));
	}

	public static void remove(@Nullable UUID owner, String kind) {
		if (owner != null) {
			ZONES.remove(kind + ":" + owner);
		}
	}

	/** {@code true} when {@code pos} lies in a protected zone of {@code level}'s dimension. */
	public static boolean contains(@Nullable Level level, BlockPos pos) {
		if (level == null || ZONES.isEmpty()) {
			return false;
		}
		for (Zone zone : ZONES.values()) {
			if (zone.dimension().equals(level.dimension())
					&& Math.abs(pos.getX() + 0.5 - zone.x()) <= zone.half()
					&& Math.abs(pos.getZ() + 0.5 - zone.z()) <= zone.half()) {
				return true;
			}
		}
		return false;
	}
}
