package net.mcreator.bleachcraft.block.furniture;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Makes trees collapse. Two triggers, one effect:
 *
 * <ul>
 *     <li>when a tree loses the last solid block that holds up its wood, it
 *     topples in a random direction</li>
 *     <li>an explosion on a tree blows it apart away from the blast centre</li>
 * </ul>
 *
 * In both cases part of the wood becomes falling blocks, the rest of the wood
 * and the whole crown are removed with break particles.
 */
public final class TreeCrumble {
	/**
	 * Every block in this tag counts as tree wood, both for the support test and for which blocks
	 * may become falling pieces.
	 */
	public static final TagKey<Block> WOOD = TagKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("bleachcraft", "tree_wood"));
	public static final TagKey<Block> CROWN = TagKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("bleachcraft", "tree_crown"));

	private TreeCrumble() {
	}

	public static boolean isTree(BlockState s) {
		return s.is(WOOD) || s.is(CROWN);
	}

	/** Largest tree that is scanned; bigger trees are left alone. */
	static final int LIMIT = 6000;
	/** Max falling-block entities per collapsed tree. The rest of the wood is broken with particles. */
	static final int PIECES = 160;
	/** Re-entrancy guard: replacing blocks re-fires neighbour updates and explosion hooks. */
	private static boolean crumbling = false;

	/** The block a player is breaking, so its own removal is not treated as a lost neighbour. */
	private static BlockPos playerPos;
	private static long playerTick;
	private static Level playerLevel;

	/** A player is breaking a block: their own removals must not trigger checks. */
	static void playerBreaking(Level level, BlockPos pos) {
		// Stored immutable so a mutable position the caller reuses cannot change the remembered
		// block.
		playerPos = pos.immutable();
		playerLevel = level;
		playerTick = level.getGameTime();
	}

	private record Tree(List<BlockPos> wood, List<BlockPos> crown, boolean supported) {
	}

	/**
	 * The tree connected to {@code start}, or null when it is bigger than
	 * {@link #LIMIT} blocks. Scanned before anything changes, so an oversized
	 * tree is left standing whole instead of being decapitated.
	 */
	private static Tree collect(ServerLevel level, BlockPos start) {
		var wood = new ArrayList<BlockPos>();
		var crown = new ArrayList<BlockPos>();
		// A start that is not a tree block yields an empty, supported tree, so checkFooting does
		// nothing.
		if (!isTree(level.getBlockState(start)))
			return new Tree(wood, crown, true);
		var seen = new HashSet<BlockPos>();
		var queue = new ArrayDeque<BlockPos>();
		seen.add(start.immutable());
		queue.add(start.immutable());
		boolean supported = false;
		var m = new BlockPos.MutableBlockPos();
		while (!queue.isEmpty()) {
			BlockPos p = queue.poll();
			boolean isWood = level.getBlockState(p).is(WOOD);
			(isWood ? wood : crown).add(p);
			// The tree is supported when any wood block touches a solid
			// non-tree block beside or below it.
			if (isWood && !supported) {
				for (Direction d : Direction.values()) {
					if (d == Direction.UP)
						continue;
					var n = level.getBlockState(m.setWithOffset(p, d));
					// Replaceable blocks such as air do not count as support, and neither does
					// another tree's wood.
					if (!isTree(n) && !n.canBeReplaced()) {
						supported = true;
						break;
					}
				}
			}
			// All 26 neighbours are followed, so blocks touching only by an edge or corner join
			// the same tree.
			for (int dx = -1; dx <= 1; dx++)
				for (int dy = -1; dy <= 1; dy++)
					for (int dz = -1; dz <= 1; dz++) {
						if ((dx | dy | dz) == 0)
							continue;
						BlockPos n = p.offset(dx, dy, dz);
						// Unloaded positions are skipped, so a tree crossing an unloaded chunk is
						// scanned only on its loaded side.
						if (seen.contains(n) || !level.isLoaded(n) || !isTree(level.getBlockState(n)))
							continue;
						// Checked before each new block is added, so the scan stops at LIMIT and
						// returns before anything is modified.
						if (seen.size() >= LIMIT)
							return null;
						seen.add(n);
						queue.add(n);
					}
		}
		return new Tree(wood, crown, supported);
	}

	private static void crumble(ServerLevel level, Tree tree, Vec3 center) {
		// Set inside try/finally so an exception cannot leave the static guard on. The guard is
		// shared by every level.
		crumbling = true;
		try {
			RandomSource random = level.getRandom();
			int base = Integer.MAX_VALUE;
			for (BlockPos p : tree.wood)
				base = Math.min(base, p.getY());
			// Blasts push the pieces away from their centre; collapses lean
			// the tree along a random direction. The lean grows with height
			// so the crown swings further than the base.
			Vec3 toppleDir = new Vec3(random.nextDouble() - 0.5, 0, random.nextDouble() - 0.5).normalize();
			Vec3 topple = toppleDir.scale(0.18);
			// Only every n-th wood block falls as an entity, keeping the count
			// near PIECES; the rest breaks with particles. Crown blocks are
			// removed, with particles for every fourth one.
			int every = Math.max(1, (tree.wood.size() + PIECES - 1) / PIECES);
			for (int i = 0; i < tree.wood.size(); i++) {
				BlockPos p = tree.wood.get(i);
				BlockState s = level.getBlockState(p);
				// Re-read because the block may no longer be wood since the scan.
				if (!s.is(WOOD))
					continue;
				if (i % every != 0) {
					level.levelEvent(2001, p, Block.getId(s));
					// The fluid's block is left behind, so waterlogged wood leaves water. The
					// flags omit neighbour updates, so no footing checks fire from here.
					level.setBlock(p, s.getFluidState().createLegacyBlock(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
					continue;
				}
				FallingBlockEntity piece = FallingBlockEntity.fall(level, p, s);
				piece.disableDrop();
				Vec3 push;
				if (center != null) {
					Vec3 away = Vec3.atCenterOf(p).subtract(center);
					// Speed is 3 / distance, capped at 0.9 and raised by 0.25. At 2 blocks that is
					// 0.9, and at 6 blocks it is 0.5. The max(1) stops division by zero at the
					// centre.
					push = away.normalize().scale(Math.min(0.9, 3.0 / Math.max(1, away.length()))).add(0, 0.25, 0);
				} else
					push = topple.scale(1.0 + (p.getY() - base) * 0.12);
				piece.setDeltaMovement(push.add((random.nextDouble() - 0.5) * 0.12, random.nextDouble() * 0.1, (random.nextDouble() - 0.5) * 0.12));
			}
			for (int i = 0; i < tree.crown.size(); i++) {
				BlockPos p = tree.crown.get(i);
				var s = level.getBlockState(p);
				if (!s.is(CROWN))
					continue;
				if ((i & 3) == 0)
					level.levelEvent(2001, p, Block.getId(s));
				level.setBlock(p, s.getFluidState().createLegacyBlock(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
			}
		} finally {
			crumbling = false;
		}
	}

	/** Whether a block at {@code at} that became {@code now} should trigger a footing check; a player's own break does not. */
	static boolean lostNeighbour(LevelReader level, BlockPos at, BlockState now) {
		if (crumbling || !(level instanceof ServerLevel server) || !now.canBeReplaced())
			return false;
		// Only the exact level, position and game tick recorded by playerBreaking are suppressed.
		return server != playerLevel || !at.equals(playerPos) || server.getGameTime() != playerTick;
	}

	/** Collapses the tree at {@code pos} when nothing holds it up. */
	static void checkFooting(ServerLevel level, BlockPos pos) {
		if (crumbling)
			return;
		Tree tree = collect(level, pos);
		if (tree != null && !tree.supported)
			// No blast centre: the tree topples in a random direction.
			crumble(level, tree, null);
	}

	/** Blows the tree at {@code pos} apart away from {@code center}; false when it is too large to handle. */
	static boolean explode(ServerLevel level, BlockPos pos, Vec3 center) {
		if (crumbling)
			return true; // re-entrant call caused by our own replacements
		Tree tree = collect(level, pos);
		if (tree == null)
			return false;
		crumble(level, tree, center);
		return true;
	}

	/** Plays the break particles of {@code state} at {@code pos} on the server. */
	static void shatter(Level level, BlockPos pos, BlockState state) {
		if (!level.isClientSide())
			level.levelEvent(2001, pos, Block.getId(state));
	}
}
