package net.mcreator.bleachcraft.souls;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.mcreator.bleachcraft.world.bonfire.ReishiBonfireBlock;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.vehicle.DismountHelper;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerRespawnPositionEvent;

/**
 * Bonfire respawn: after resting at a bonfire, the player respawns beside it instead of at
 * the normal respawn position.
 *
 * <p>The saved bonfire lives in the player's persistent data under {@link #KEY} (keys:
 * {@code Dim}, {@code X}, {@code Y}, {@code Z}, {@code Yaw}, {@code Character}) and is only
 * used while the character that saved it is active.
 */
public final class SlotRespawn {
    public static final String KEY = "bc_bonfire_respawn";

    /** Horizontal search radius around the bonfire for a standing spot. */
    static final int SEARCH_RADIUS = 2;

    /**
     * Whether the bonfire target replaces the respawn: there must be a target, the respawn
     * must not come from the End fight, and neither the death dimension, the vanilla
     * respawn dimension nor the bonfire dimension may be the tutorial island.
     */
    static boolean applies(boolean fromEndFight, ResourceKey<Level> diedIn, ResourceKey<Level> vanillaTarget, @Nullable Target target) {
        // Each check is needed: a bonfire saved before leaving the tutorial island must not pull a
        // death there back to it, and a respawn headed there must not be redirected out of it.
        return target != null && !fromEndFight && !BleachDimensions.TUTORIAL_ISLAND.equals(diedIn) && !BleachDimensions.TUTORIAL_ISLAND.equals(vanillaTarget) && !BleachDimensions.TUTORIAL_ISLAND.equals(target.dimension());
    }

    /** Saved bonfire position; {@code pos} is stored immutable. */
    public record Target(ResourceKey<Level> dimension, BlockPos pos, float yaw) {
        public Target {
            Objects.requireNonNull(dimension, "dimension");
            Objects.requireNonNull(pos, "pos");
            // Stored immutable so a mutable position passed in and later moved cannot shift the
            // saved target.
            pos = pos.immutable();
        }
    }

    private SlotRespawn() {
    }

    public static void setBonfire(ServerPlayer player, ResourceKey<Level> dimension, BlockPos bonfire, float yaw) {
        if (player == null || dimension == null || bonfire == null)
            return;
        // Bonfires on the tutorial island are never saved, so the previous saved bonfire stays in
        // place.
        if (BleachDimensions.TUTORIAL_ISLAND.equals(dimension))
            return;
        // Overwrites any earlier bonfire; tagging it with the active character keeps it from
        // applying after a character switch.
        player.getPersistentData().put(KEY, encode(new Target(dimension, bonfire, yaw), Souls.activeCharacterId(player)));
    }

    @Nullable
    public static Target get(ServerPlayer player) {
        if (player == null || !player.getPersistentData().contains(KEY))
            return null;
        // The contains check keeps an absent key from decoding to null through an empty tag rather
        // than a saved one.
        return decode(player.getPersistentData().getCompoundOrEmpty(KEY), Souls.activeCharacterId(player));
    }

    /** Forget the saved bonfire. */
    public static void clear(ServerPlayer player) {
        if (player != null)
            player.getPersistentData().remove(KEY);
    }

    static CompoundTag encode(Target target, @Nullable UUID character) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Dim", target.dimension().identifier().toString());
        tag.putInt("X", target.pos().getX());
        tag.putInt("Y", target.pos().getY());
        tag.putInt("Z", target.pos().getZ());
        tag.putFloat("Yaw", target.yaw());
        // No active character is written as an empty string so decode can compare it against the
        // same empty string.
        tag.putString("Character", character == null ? "" : character.toString());
        return tag;
    }

    /** Null unless saved by the active character. A missing character id is stored as an empty string. */
    @Nullable
    static Target decode(CompoundTag tag, @Nullable UUID activeCharacter) {
        if (tag == null || !tag.contains("Dim"))
            return null;
        String saved = tag.getStringOr("Character", "");
        String active = activeCharacter == null ? "" : activeCharacter.toString();
        // A bonfire saved by another character is ignored but left stored, so it returns when that
        // character is active again.
        if (!saved.equals(active))
            return null;
        Identifier id = Identifier.tryParse(tag.getStringOr("Dim", ""));
        if (id == null)
            return null; // malformed dimension id
        // Missing coordinates or yaw fall back to zero rather than failing the decode.
        return new Target(ResourceKey.create(Registries.DIMENSION, id), new BlockPos(tag.getIntOr("X", 0), tag.getIntOr("Y", 0), tag.getIntOr("Z", 0)), tag.getFloatOr("Yaw", 0f));
    }

    /**
     * Standing spots near the bonfire, most-preferred first: nearer Chebyshev rings, then
     * offsets closer to the facing direction, then smaller Manhattan distance.
     * Layers are feet, then one up, then one down.
     */
    static List<BlockPos> candidates(BlockPos bonfire, float yaw) {
        double radians = Math.toRadians(yaw);
        // Unit vector for the facing: yaw 0 gives (0, -1), i.e. toward negative Z; yaw 90 gives
        // (-1, 0).
        double towardX = Math.sin(radians);
        double towardZ = -Math.cos(radians);
        List<int[]> offsets = new ArrayList<>();
        for (int dx = -SEARCH_RADIUS; dx <= SEARCH_RADIUS; dx++) {
            for (int dz = -SEARCH_RADIUS; dz <= SEARCH_RADIUS; dz++) {
                // The bonfire column itself is skipped; with radius 2 this leaves 24 offsets.
                if (dx == 0 && dz == 0)
                    continue;
                offsets.add(new int[] { dx, dz });
            }
        }
        // The middle key is the negated cosine between offset and facing, so offsets straight
        // ahead sort first within a ring. Example with yaw 0: (0,-1) scores -1 and comes before
        // (1,0) at 0 and (0,1) at +1.
        offsets.sort(Comparator.comparingInt((int[] o) -> Math.max(Math.abs(o[0]), Math.abs(o[1]))).thenComparingDouble((int[] o) -> -(o[0] * towardX + o[1] * towardZ) / Math.hypot(o[0], o[1])).thenComparingInt((int[] o) -> Math.abs(o[0]) + Math.abs(o[1])));
        // Three layers per offset: 24 offsets give 72 candidates.
        List<BlockPos> out = new ArrayList<>(offsets.size() * 3);
        for (int[] offset : offsets) {
            for (int dy : new int[] { 0, 1, -1 })
                out.add(bonfire.offset(offset[0], dy, offset[1]));
        }
        return out;
    }

    /** Yaw for an arrival spot, aiming back at the bonfire. */
    static float yawToward(Vec3 from, BlockPos bonfire) {
        double dx = bonfire.getX() + 0.5 - from.x;
        double dz = bonfire.getZ() + 0.5 - from.z;
        // atan2 gives the angle from +X; subtracting 90 converts it to Minecraft yaw, where 0
        // faces +Z. A spot directly north of the fire (fire at +Z) gives 0.
        return Mth.wrapDegrees((float) (Mth.atan2(dz, dx) * (180 / Math.PI)) - 90.0F);
    }

    /**
     * Replaces the respawn transition with a spot beside the saved bonfire. A bonfire that
     * is no longer there is forgotten and the normal respawn is kept.
     */
    public static void onRespawnPosition(PlayerRespawnPositionEvent event) {
        if (event == null || !(event.getEntity() instanceof ServerPlayer player))
            return;
        Target target = get(player);
        TeleportTransition vanilla = event.getTeleportTransition();
        // A missing vanilla transition or level passes a null dimension, which never equals the
        // tutorial island.
        if (!applies(event.isFromEndFight(), player.level().dimension(), vanilla == null || vanilla.newLevel() == null ? null : vanilla.newLevel().dimension(), target))
            return;
        MinecraftServer server = player.level().getServer();
        ServerLevel level = server == null ? null : server.getLevel(target.dimension());
        if (level == null)
            return; // dimension not available; normal respawn
        // Only a missing bonfire block clears the save; an unloaded dimension or no free spot
        // keeps it for the next death.
        if (!(level.getBlockState(target.pos()).getBlock() instanceof ReishiBonfireBlock)) {
            BleachcraftMod.LOGGER.info("Souls: {}'s bonfire at {} {} is gone; normal respawn", player.getGameProfile().name(), target.dimension().identifier(), target.pos());
            clear(player);
            return;
        }
        Vec3 spot = safeSpot(level, target);
        if (spot == null)
            return; // no safe spot near the fire: normal respawn
        // Zero velocity and pitch; the yaw faces the fire so the player arrives looking at it.
        event.setTeleportTransition(new TeleportTransition(level, spot, Vec3.ZERO, yawToward(spot, target.pos()), 0F, TeleportTransition.DO_NOTHING));
    }

    @Nullable
    private static Vec3 safeSpot(ServerLevel level, Target target) {
        return spotBeside(level, target.pos(), target.yaw());
    }

    /**
     * First candidate around the fire, within {@link #SEARCH_RADIUS}, that has no fluid at
     * feet or head and a safe dismount location for a player; null if none.
     */
    @Nullable
    public static Vec3 spotBeside(ServerLevel level, BlockPos center, float yaw) {
        for (BlockPos pos : candidates(center, yaw)) {
            // Fluid is checked at both feet and head so the player does not respawn submerged.
            if (level.getFluidState(pos).isEmpty() && level.getFluidState(pos.above()).isEmpty()) {
                // The first candidate that passes wins, so the sort order in candidates decides
                // the spot.
                Vec3 at = DismountHelper.findSafeDismountLocation(EntityTypes.PLAYER, level, pos, true);
                if (at != null)
                    return at;
            }
        }
        return null;
    }

    /** Carry the saved bonfire over to the cloned player. */
    public static void onClone(PlayerEvent.Clone event) {
        if (event.getOriginal().getPersistentData().contains(KEY)) {
            // Copied so the new player's tag does not share the old player's compound.
            event.getEntity().getPersistentData().put(KEY, event.getOriginal().getPersistentData().getCompoundOrEmpty(KEY).copy());
        }
    }
}
