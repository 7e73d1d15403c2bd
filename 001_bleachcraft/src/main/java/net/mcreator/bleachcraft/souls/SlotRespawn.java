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
 * Bonfire respawn for the soul-system slot. The Reishi bonfire keeps its target on this separate path,
 * apart from the vanilla respawn position.
 *
 * <p>The target stores the bonfire's dimension, position and the yaw given at bind time; respawning
 * places the player on a safe spot around the bonfire, facing it. If the block at that position is no
 * longer the bonfire, normal respawn rules run and the stale entry is deleted.
 *
 * <p>Tag {@value #KEY}: dimension id (String), x/y/z (Int), yaw (Float), plus the owner's active
 * {@link Souls character} at bind time. A character-less bind only matches character-less respawns.
 * The landing search reaches {@link #SEARCH_RADIUS} blocks around the bonfire.
 */
public final class SlotRespawn {

	public static final String KEY = "bc_bonfire_respawn";

	/** How far from the bonfire the landing search may reach. */
	static final int SEARCH_RADIUS = 2;

	private SlotRespawn() {
	}

	/** The stored spawn. {@code yaw} is degrees as {@code Entity#getYRot} reads them. */
	public record Target(ResourceKey<Level> dimension, BlockPos pos, float yaw) {
		public Target {
			Objects.requireNonNull(dimension, "dimension");
			Objects.requireNonNull(pos, "pos");
			// The bonfire position is copied to an immutable one so a mutable position passed by
			// the caller cannot move the stored spawn later.
			pos = pos.immutable();
		}
	}

	// ------------------------------------------------------------ store

	/** Binds the bonfire for the player's active character; the tutorial island is never bound. */
	public static void setBonfire(@Nullable ServerPlayer player, @Nullable ResourceKey<Level> dimension,
			@Nullable BlockPos pos, float yaw) {
		if (player == null || dimension == null || pos == null) {
			return;
		}
		// Binding inside the tutorial island is refused outright, so a bonfire lit there never
		// becomes a respawn target.
		if (BleachDimensions.TUTORIAL_ISLAND.equals(dimension)) {
			return;
		}
		// A new bind overwrites any earlier one; each player holds at most one bonfire entry,
		// whichever character made it.
		player.getPersistentData().put(KEY,
				encode(new Target(dimension, pos, yaw), Souls.activeCharacterId(player)));
	}

	/**
	 * @return the stored spawn for the player's active character, or null. Null both when nothing is
	 *         bound and when the tag belongs to another character.
	 */
	@Nullable
	public static Target get(@Nullable ServerPlayer player) {
		if (player == null) {
			return null;
		}
		CompoundTag tag = player.getPersistentData();
		if (!tag.contains(KEY)) {
			return null;
		}
		// The tag is read under the current character, so switching characters hides the entry
		// without deleting it; switching back makes it visible again.
		return decode(tag.getCompoundOrEmpty(KEY), Souls.activeCharacterId(player));
	}

	/** Forgets the bonfire. */
	public static void clear(@Nullable ServerPlayer player) {
		if (player == null) {
			return;
		}
		player.getPersistentData().remove(KEY);
	}

	static CompoundTag encode(Target target, @Nullable UUID character) {
		CompoundTag tag = new CompoundTag();
		tag.putString("Dim", target.dimension().identifier().toString());
		tag.putInt("X", target.pos().getX());
		tag.putInt("Y", target.pos().getY());
		tag.putInt("Z", target.pos().getZ());
		tag.putFloat("Yaw", target.yaw());
		// A null character is stored as the empty string, which decode compares against the same
		// empty string for a character-less player.
		tag.putString("Character", character == null ? "" : character.toString());
		return tag;
	}

	/**
	 * @return the decoded spawn when the tag was bound under {@code activeCharacter}, null otherwise.
	 *         The character id arrives as a value, so no live player is needed.
	 */
	@Nullable
	static Target decode(CompoundTag tag, @Nullable UUID activeCharacter) {
		if (tag == null || !tag.contains("Dim")) {
			return null;
		}
		// A tag without a Character field reads as empty and so only matches a player with no
		// active character.
		String saved = tag.getStringOr("Character", "");
		String active = activeCharacter == null ? "" : activeCharacter.toString();
		if (!saved.equals(active)) {
			return null;
		}
		// An unparseable dimension id yields null rather than throwing, so a corrupted tag simply
		// means no bonfire respawn.
		Identifier dimId = Identifier.tryParse(tag.getStringOr("Dim", ""));
		if (dimId == null) {
			return null;
		}
		// Missing coordinates or yaw fall back to zero; only Dim and Character gate whether the
		// entry counts.
		return new Target(ResourceKey.create(Registries.DIMENSION, dimId),
				new BlockPos(tag.getIntOr("X", 0), tag.getIntOr("Y", 0), tag.getIntOr("Z", 0)), tag.getFloatOr("Yaw", 0F));
	}

	// ------------------------------------------------------------ placement (pure)

	/**
	 * The landing order around the bonfire: ring by ring (Chebyshev distance from the fire), the stored
	 * facing breaking ties within a ring, so the spot straight ahead is tried first. At every ground cell
	 * the search tries the standing height, then one step up, then one down. Exhaustion means no safe
	 * spot exists: the caller falls back to the vanilla spawn.
	 */
	static List<BlockPos> candidates(BlockPos bonfire, float yawDegrees) {
		// Yaw 0 faces south (+Z) in Minecraft, so the facing vector is (sin, -cos)... for yaw 0
		// that gives dirX 0, dirZ -1 and favours columns toward -Z, the side a player bound while
		// looking at the fire stands on.
		double facingRad = Math.toRadians(yawDegrees);
		double dirX = Math.sin(facingRad);
		double dirZ = -Math.cos(facingRad);
		List<int[]> columns = new ArrayList<>();
		for (int dx = -SEARCH_RADIUS; dx <= SEARCH_RADIUS; dx++) {
			for (int dz = -SEARCH_RADIUS; dz <= SEARCH_RADIUS; dz++) {
				// The bonfire's own column is skipped, so the player never lands inside the fire
				// block.
				if (dx != 0 || dz != 0) {
					columns.add(new int[] { dx, dz });
				}
			}
		}
		// With radius 2 there are 24 columns: 8 in ring 1, 16 in ring 2. Within a ring, the most
		// negative normalised dot product against the facing vector sorts first, then the smaller
		// Manhattan distance puts edge centres before corners.
		columns.sort(Comparator.comparingInt((int[] c) -> Math.max(Math.abs(c[0]), Math.abs(c[1])))
				.thenComparingDouble(c -> -(c[0] * dirX + c[1] * dirZ) / Math.hypot(c[0], c[1]))
				.thenComparingInt(c -> Math.abs(c[0]) + Math.abs(c[1])));
		// Three heights per column, so 72 candidates in total for radius 2.
		List<BlockPos> out = new ArrayList<>(columns.size() * 3);
		for (int[] c : columns) {
			for (int dy : new int[] { 0, 1, -1 }) {
				out.add(bonfire.offset(c[0], dy, c[1]));
			}
		}
		return out;
	}

	/** The yaw that faces straight at the bonfire's center. */
	static float yawToward(Vec3 from, BlockPos bonfire) {
		double dx = bonfire.getX() + 0.5 - from.x;
		double dz = bonfire.getZ() + 0.5 - from.z;
		// atan2 gives the angle from +X; subtracting 90 converts it to Minecraft yaw, where 0
		// faces +Z. A spot directly north of the fire gives dz > 0, atan2 = 90, yaw 0, facing
		// south toward it.
		return Mth.wrapDegrees((float) (Mth.atan2(dz, dx) * (180.0 / Math.PI)) - 90F);
	}

	// ------------------------------------------------------------ hooks

	/**
	 * @return true when this respawn may be redirected: a stored spawn exists for the active character,
	 *         the respawn is not the end-fight return, and neither side of the jump is the tutorial island.
	 */
	static boolean applies(boolean endFight, ResourceKey<Level> deadIn,
			@Nullable ResourceKey<Level> vanillaTarget, @Nullable Target target) {
		// The tutorial island is checked on all three sides, so a death there, a vanilla respawn
		// into it, or a stored target in it all keep vanilla behaviour.
		return target != null
				&& !endFight
				&& !BleachDimensions.TUTORIAL_ISLAND.equals(deadIn)
				&& !BleachDimensions.TUTORIAL_ISLAND.equals(vanillaTarget)
				&& !BleachDimensions.TUTORIAL_ISLAND.equals(target.dimension());
	}

	/**
	 * Overrides the respawn destination with the stored spawn whenever it exists and still holds its fire.
	 */
	public static void onRespawnPosition(PlayerRespawnPositionEvent event) {
		if (event == null || !(event.getEntity() instanceof ServerPlayer player)) {
			return;
		}
		Target target = get(player);
		TeleportTransition vanilla = event.getTeleportTransition();
		ResourceKey<Level> vanillaTarget = vanilla == null || vanilla.newLevel() == null
				? null : vanilla.newLevel().dimension();
		if (!applies(event.isFromEndFight(), player.level().dimension(), vanillaTarget, target)) {
			return;
		}
		MinecraftServer server = player.level().getServer();
		// An unloaded or unknown dimension leaves the respawn vanilla and keeps the stored entry
		// for later.
		ServerLevel level = server == null ? null : server.getLevel(target.dimension());
		if (level == null) {
			return;
		}
		// A fire that burned out or was broken forgets the spot and the respawn stays vanilla.
		if (!(level.getBlockState(target.pos()).getBlock() instanceof ReishiBonfireBlock)) {
			BleachcraftMod.LOGGER.info("Souls: {}'s bonfire at {} {} is gone; normal respawn",
					player.getGameProfile().name(), target.dimension().identifier(), target.pos());
			clear(player);
			return;
		}
		Vec3 spot = safeSpot(level, target);
		if (spot == null) {
			return; // no safe spot: vanilla spawn
		}
		// Zero velocity and zero pitch, with the yaw recomputed from the chosen spot so the player
		// faces the fire's centre rather than the stored bind yaw.
		event.setTeleportTransition(new TeleportTransition(level, spot, Vec3.ZERO, yawToward(spot, target.pos()),
				0F, TeleportTransition.DO_NOTHING));
	}

	@Nullable
	private static Vec3 safeSpot(ServerLevel level, Target target) {
		for (BlockPos pad : candidates(target.pos(), target.yaw())) {
			// Cells with fluid at feet or head height are rejected before the dismount check.
			if (!level.getFluidState(pad).isEmpty() || !level.getFluidState(pad.above()).isEmpty()) {
				continue;
			}
			Vec3 found = DismountHelper.findSafeDismountLocation(EntityTypes.PLAYER, level, pad, true);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Carries the stored spawn across a clone as a plain CompoundTag copy, the Character field included.
	 */
	public static void onClone(PlayerEvent.Clone event) {
		// Without this copy the binding would be lost on death, since persistent data is not
		// carried to the new player entity by default.
		CompoundTag oldRoot = event.getOriginal().getPersistentData();
		if (oldRoot.contains(KEY)) {
			// The copy keeps the old and new entities from sharing one tag instance.
			event.getEntity().getPersistentData().put(KEY, oldRoot.getCompoundOrEmpty(KEY).copy());
		}
	}
}
