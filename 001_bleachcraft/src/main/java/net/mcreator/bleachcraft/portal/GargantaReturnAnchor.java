/*
 * Holds a player's departure point for a Garganta, stored under KEY in persistent data. The
 * compact constructor does all validation; fromTag builds through it and turns its exception into
 * an empty Optional, so read and copyForClone yield only anchors that passed it.
 */
package net.mcreator.bleachcraft.portal;

import java.util.Optional;

import net.mcreator.bleachcraft.world.BleachDimensions;
import net.mcreator.bleachcraft.world.SafeArrivalResolver;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The departure point outside Hueco Mundo, kept in persistent data so a
 * player can return there.
 */
public record GargantaReturnAnchor(
		ResourceKey<Level> dimension,
		Vec3 position,
		float yaw,
		float pitch
) {
	public static final String KEY = "bc_" + "garganta_return_anchor";

	public GargantaReturnAnchor {
		// Rejects a departure inside Hueco Mundo, coordinates refused by SafeArrivalResolver,
		// non-finite rotation and pitch outside -90 to 90; yaw has no range limit, so 720 is
		// accepted.
		if (dimension == null || BleachDimensions.HUECO_MUNDO.equals(dimension)
				|| !SafeArrivalResolver.validCoordinates(position)
				|| !Float.isFinite(yaw) || !Float.isFinite(pitch)
				|| pitch < -90F || pitch > 90F) {
			throw new IllegalArgumentException("Invalid Garganta departure point");
		}
	}

	public CompoundTag toTag() {
		CompoundTag tag = new CompoundTag();
		// The dimension is stored as its identifier string, which fromTag parses back.
		tag.putString("dimension", dimension.identifier().toString());
		tag.putDouble("x", position.x);
		tag.putDouble("y", position.y);
		tag.putDouble("z", position.z);
		tag.putFloat("yaw", yaw);
		tag.putFloat("pitch", pitch);
		return tag;
	}

	public static Optional<GargantaReturnAnchor> fromTag(CompoundTag tag) {
		if (tag == null) return Optional.empty();
		String rawDimension = tag.getStringOr("dimension", "");
		// Cheap checks before parsing: an empty, colon-less or over-256-character string gives an
		// empty result.
		if (rawDimension.isEmpty() || rawDimension.length() > 256 || !rawDimension.contains(":"))
			return Optional.empty();
		Identifier id = Identifier.tryParse(rawDimension);
		if (id == null) return Optional.empty();
		try {
			// Missing numbers default to NaN; a missing yaw or pitch then fails the finite check,
			// and the caught exception returns empty.
			return Optional.of(new GargantaReturnAnchor(
					ResourceKey.create(Registries.DIMENSION, id),
					new Vec3(tag.getDoubleOr("x", Double.NaN), tag.getDoubleOr("y", Double.NaN),
							tag.getDoubleOr("z", Double.NaN)),
					tag.getFloatOr("yaw", Float.NaN),
					tag.getFloatOr("pitch", Float.NaN)));
		} catch (IllegalArgumentException invalid) {
			return Optional.empty();
		}
	}

	public static Optional<GargantaReturnAnchor> read(Player player) {
		return player == null ? Optional.empty() : read(player.getPersistentData());
	}

	public static Optional<GargantaReturnAnchor> read(CompoundTag persistent) {
		return persistent == null ? Optional.empty()
				: fromTag(persistent.getCompoundOrEmpty(KEY));
	}

	public void write(Player player) {
		player.getPersistentData().put(KEY, toTag());
	}

	public static void clear(Player player) {
		player.getPersistentData().remove(KEY);
	}

	public static void copyForClone(Player original, Player clone) {
		copyForClone(original.getPersistentData(), clone.getPersistentData());
	}

	public static void copyForClone(CompoundTag original, CompoundTag clone) {
		// The clone's entry is removed first, so it ends with either a validated, re-serialised
		// copy of the original anchor or no anchor.
		clone.remove(KEY);
		read(original).ifPresent(anchor -> clone.put(KEY, anchor.toTag()));
	}
}
