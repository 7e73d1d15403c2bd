package net.mcreator.bleachcraft.story.halloween;

import java.util.Set;

import net.mcreator.bleachcraft.world.inner.InnerWorldArenaGuard;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * The way home from Halloween: one persistent-data key holding where a player
 * stood before entering, so they can be put back there.
 */
public final class HalloweenReturn {
	public static final String KEY = "bc_halloween_return";

	private HalloweenReturn() {
	}

	/** Remembers the player's position as their way in: last writer wins. */
	public static void save(ServerPlayer player) {
		CompoundTag tag = new CompoundTag();
		tag.putString("dim", player.level().dimension().identifier().toString());
		tag.putDouble("x", player.getX());
		tag.putDouble("y", player.getY());
		tag.putDouble("z", player.getZ());
		tag.putFloat("yaw", player.getYRot());
		tag.putFloat("pitch", player.getXRot());
		// Overwrites any earlier save for this player.
		player.getPersistentData().put(KEY, tag);
	}

	public static boolean has(ServerPlayer player) {
		return player.getPersistentData().contains(KEY);
	}

	/**
	 * Puts the player back where they were saved — or failing that (dimension
	 * missing), at the overworld's respawn point — and forgets the way in.
	 */
	public static void sendBack(ServerPlayer player) {
		MinecraftServer server = player.level().getServer();
		CompoundTag tag = player.getPersistentData().getCompoundOrEmpty(KEY);
		ServerLevel level = null;
		if (tag.contains("dim")) {
			// A malformed id gives null, which falls through to the overworld respawn point.
			Identifier id = Identifier.tryParse(tag.getStringOr("dim", ""));
			if (id != null)
				level = server.getLevel(ResourceKey.create(Registries.DIMENSION, id));
		}
		Vec3 destination;
		float yaw = 0, pitch = 0;
		if (level != null) {
			// Missing fields read as 0, except height, which defaults to 80.
			destination = new Vec3(tag.getDoubleOr("x", 0.0), tag.getDoubleOr("y", 80.0), tag.getDoubleOr("z", 0.0));
			yaw = tag.getFloatOr("yaw", 0.0F);
			pitch = tag.getFloatOr("pitch", 0.0F);
		} else {
			level = server.overworld();
			destination = Vec3.atBottomCenterOf(level.getRespawnData().pos());
		}
		// The key is removed before teleporting, so a failed trip still consumes it.
		player.getPersistentData().remove(KEY);
		level.getChunk(BlockPos.containing(destination)); // load the destination chunk before teleporting
		InnerWorldArenaGuard.allowCrossing(player);
		player.teleportTo(level, destination.x, destination.y, destination.z, Set.of(), yaw, pitch,
				true);
		player.setDeltaMovement(Vec3.ZERO);
		// Clears the fall distance built up before the teleport so it does not count on landing.
		player.fallDistance = 0;
	}
}
