/*
 * Immutable, validated return point for Shadows travel: a non-Silbern dimension, a position and a
 * view angle. It is stored as a compound tag under one key in a player's persistent data.
 * Validation is enforced in the constructor, so reading from NBT reuses it and returns empty for
 * anything malformed. Clone copying moves across only anchors that parse as valid.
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

public record ShadowsReturnAnchor(ResourceKey<Level> dimension, Vec3 position,
        float yaw, float pitch) {
    public static final String KEY = "bc_shadows_return_anchor";

    public ShadowsReturnAnchor {
        // Rejects a null dimension, Silbern itself, coordinates that `SafeArrivalResolver`
        // rejects, non-finite angles and pitch outside -90..90.
        if (dimension == null || BleachDimensions.SILBERN.equals(dimension)
                || !SafeArrivalResolver.validCoordinates(position)
                || !Float.isFinite(yaw) || !Float.isFinite(pitch)
                || pitch < -90.0F || pitch > 90.0F)
            throw new IllegalArgumentException("Invalid Shadows departure point");
    }

    public CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();
        tag.putString("dimension", dimension.identifier().toString());
        tag.putDouble("x", position.x);
        tag.putDouble("y", position.y);
        tag.putDouble("z", position.z);
        tag.putFloat("yaw", yaw);
        tag.putFloat("pitch", pitch);
        return tag;
    }

    public static Optional<ShadowsReturnAnchor> fromTag(CompoundTag tag) {
        if (tag == null) return Optional.empty();
        String rawDimension = tag.getStringOr("dimension", "");
        // Returns empty if the dimension string is empty, longer than 256 characters or has no
        // namespace separator.
        if (rawDimension.isEmpty() || rawDimension.length() > 256
                || !rawDimension.contains(":")) return Optional.empty();
        Identifier id = Identifier.tryParse(rawDimension);
        if (id == null) return Optional.empty();
        try {
            return Optional.of(new ShadowsReturnAnchor(
                    ResourceKey.create(Registries.DIMENSION, id),
                    new Vec3(
                            tag.getDoubleOr("x", Double.NaN),
                            tag.getDoubleOr("y", Double.NaN),
                            tag.getDoubleOr("z", Double.NaN)
                    ),
                    tag.getFloatOr("yaw", Float.NaN),
                    tag.getFloatOr("pitch", Float.NaN)
            ));
        } catch (IllegalArgumentException invalid) {
            return Optional.empty();
        }
    }

    public static Optional<ShadowsReturnAnchor> read(Player player) {
        return player == null ? Optional.empty() : read(player.getPersistentData());
    }

    public static Optional<ShadowsReturnAnchor> read(CompoundTag persistent) {
        // An absent key gives an empty compound, whose empty dimension string makes `fromTag`
        // return empty.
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
        // Any stale anchor on the clone is removed first. The original's anchor is then copied
        // only if it parses as valid, so a corrupt tag is dropped.
        clone.remove(KEY);
        read(original).ifPresent(anchor -> clone.put(KEY, anchor.toTag()));
    }
}
