package net.mcreator.bleachcraft.world.bonfire;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.VegetationBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * The bonfire a character arrives near.
 */
public final class ArrivalBonfire {
	/** The in-world line shown when the arrival bonfire is first found. */
	public static final String MESSAGE = "A Reishi Bonfire burns nearby. Rest at it.";

	/**
	 * Persistent-data flag key; once set to true the arrival message is never sent to that player
	 * again.
	 */
	public static final String TOLD_KEY = "bc_bonfire_arrival_told";

	private ArrivalBonfire() {}

	/** Call once whenever a character is freshly resolved in a level. */
	public static void afterArrival(ServerPlayer player) {
		// Any runtime failure is logged rather than thrown, so a bonfire problem cannot break the
		// caller's arrival handling.
		try {
			if (!(player.level() instanceof ServerLevel level)) return;
			// Placement is attempted on every arrival even after the message was told; ensureNear
			// reuses an existing fire instead of stacking new ones.
			Optional<BlockPos> bonfire = ensureNear(level, player.blockPosition(), player.getYRot());
			if (bonfire.isEmpty()) return;

			// Say it only once; the flag lives in the player's persistent data.
			if (!player.getPersistentData().getBooleanOr(TOLD_KEY, false)) {
				// The flag is set before sending, so the line goes out at most once even if
				// sending fails.
				player.getPersistentData().putBoolean(TOLD_KEY, true);
				Component line = Component.literal(MESSAGE);
				player.sendSystemMessage(line);
				player.sendOverlayMessage(line);
			}
		} catch (RuntimeException e) {
			BleachcraftMod.LOGGER.warn("[ReishiBonfire] Arrival bonfire failed for {}",
					player.getGameProfile().name(), e);
		}
	}

	/**
	 * Guarantee a Reishi Bonfire within reach of {@code feet}. Reuses the one already here;
	 * otherwise places a new one.
	 */
	public static Optional<BlockPos> ensureNear(ServerLevel level, BlockPos feet, float yaw) {
		Data data = Data.get(level);

		// Re-use a known fire that still actually exists.
		for (BlockPos known : List.copyOf(data.bonfires)) {
			if (BonfirePlacement.reusable(feet.getX(), feet.getY(), feet.getZ(),
					known.getX(), known.getY(), known.getZ())) {
				if (level.getBlockState(known).is(ReishiBonfires.BLOCK.get())) return Optional.of(known);
				// Dropping the stale record lets a later pass place a fresh fire here instead of
				// reusing a missing one.
				data.forget(known); // gone — the record and the world have drifted apart
			}
		}

		// Only reached when no recorded fire within reach still stands.
		Optional<BonfirePlacement.Spot> spot = BonfirePlacement.choose(sampler(level), feet.getX(), feet.getY(), feet.getZ(), yaw);
		if (spot.isEmpty()) {
			BleachcraftMod.LOGGER.warn("[ReishiBonfire] No spot for an arrival bonfire near {} in {}",
					feet, level.dimension().identifier());
			return Optional.empty();
		}

		BlockPos pos = new BlockPos(spot.get().x(), spot.get().y(), spot.get().z());
		// Face it toward the character.
		Direction facing = Direction.getApproximateNearest(
				feet.getX() - pos.getX(), 0, feet.getZ() - pos.getZ());
		// With a zero horizontal offset the nearest direction can come out vertical, and a fire
		// facing up or down is invalid, so north is used.
		if (facing.getAxis().isVertical()) facing = Direction.NORTH;

		BlockState state = ReishiBonfires.BLOCK.get().defaultBlockState().setValue(ReishiBonfireBlock.FACING, facing);
		// Flag 3 updates neighbours and notifies clients; if placement is refused nothing is
		// recorded.
		if (!level.setBlock(pos, state, 3)) return Optional.empty();
		// Foliage is cleared after placement, so a failed setBlock leaves the surroundings
		// untouched.
		clearFoliage(level, pos);
		data.remember(pos);
		BleachcraftMod.LOGGER.info("[ReishiBonfire] Arrival bonfire placed at {} in {}", pos,
				level.dimension().identifier());
		return Optional.of(pos);
	}

	/** Clear flowers and grass around a fresh hearth. */
	static void clearFoliage(ServerLevel level, BlockPos bonfire) {
		// A 7x7 box over the fire's own layer and the one above it.
		for (BlockPos pos : BlockPos.betweenClosed(bonfire.offset(-3, 0, -3), bonfire.offset(3, 1, 3))) {
			if (pos.equals(bonfire)) continue;
			// Keeps a rough circle: horizontal squared distance up to 10, e.g. (3,1) is 10 and
			// kept, but (3,2) is 13 and skipped.
			if (pos.distSqr(new BlockPos(bonfire.getX(), pos.getY(), bonfire.getZ())) > 10) continue;
			BlockState state = level.getBlockState(pos);
			if (state.isAir() || !state.getFluidState().isEmpty()) continue;
			// Leave anything with a collision shape standing.
			if (!state.getCollisionShape(level, pos).isEmpty()) continue;
			// Only replaceable blocks or vegetation are broken, with no drops.
			if (!state.canBeReplaced() && !(state.getBlock() instanceof VegetationBlock)) continue;
			level.destroyBlock(pos, false);
		}
	}

	/**
	 * Adapts the level to the geometry-only interface; out-of-bounds positions never count as
	 * sturdy or open.
	 */
	static BonfirePlacement.Sampler sampler(ServerLevel level) {
		return new BonfirePlacement.Sampler() {
			@Override
			public boolean sturdy(int x, int y, int z) {
				BlockPos p = new BlockPos(x, y, z);
				if (!level.isInWorldBounds(p)) return false;
				BlockState s = level.getBlockState(p);
				return s.getFluidState().isEmpty() && s.isFaceSturdy(level, p, Direction.UP);
			}

			@Override
			public boolean open(int x, int y, int z) {
				BlockPos p = new BlockPos(x, y, z);
				if (!level.isInWorldBounds(p)) return false;
				BlockState s = level.getBlockState(p);
				// Block entities are excluded so placement never overwrites a container or
				// similar.
				return s.canBeReplaced() && s.getFluidState().isEmpty() && !s.hasBlockEntity();
			}

			@Override
			public boolean sky(int x, int y, int z) {
				return level.canSeeSky(new BlockPos(x, y, z));
			}
		};
	}

	/** Every bonfire this world knows about, so a character never gets a second one within 16. */
	public static final class Data extends SavedData {
		/**
		 * A missing "bonfires" field loads as an empty list.
		 */
		public static final Codec<Data> CODEC = BlockPos.CODEC.listOf()
				.optionalFieldOf("bonfires", List.of())
				.xmap(Data::new, data -> List.copyOf(((Data) data).bonfires)).codec();
		public static final SavedDataType<Data> TYPE = new SavedDataType<>(
				Identifier.fromNamespaceAndPath("bleachcraft", "arrival_bonfires"),
				() -> new Data(List.of()),
				CODEC);

		private final List<BlockPos> bonfires;

		private Data(List<BlockPos> bonfires) {
			// Copied into a mutable list of immutable positions, so later changes to callers'
			// BlockPos objects cannot alter the record.
			this.bonfires = new ArrayList<>(bonfires.stream().map(BlockPos::immutable).toList());
		}

		void remember(BlockPos pos) {
			// Duplicate positions are ignored, keeping the list a set in practice.
			if (!bonfires.contains(pos)) {
				bonfires.add(pos.immutable());
				setDirty();
			}
		}

		void forget(BlockPos pos) {
			// Marks dirty only when something was actually removed.
			if (bonfires.remove(pos)) setDirty();
		}

		public List<BlockPos> bonfires() {
			// Returns a snapshot, so callers cannot mutate the saved list.
			return List.copyOf(bonfires);
		}

		public static Data get(ServerLevel level) {
			return level.getDataStorage().computeIfAbsent(TYPE);
		}
	}
}
