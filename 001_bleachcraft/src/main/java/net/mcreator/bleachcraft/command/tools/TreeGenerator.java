/*
 * Builds procedurally shaped trees of nine named kinds, block by block, writing either into a live
 * server level or into a position-to-state map through the BlockPlacer abstraction. generate
 * clamps the size multipliers, raises the branch multiplier when the height exceeds the kind's
 * default, and then dispatches by name to one routine per kind. Those routines share the trunk,
 * branch, leaf and scaling helpers at the bottom. Every write goes through setBlock, which fills a
 * position only if the placer reports air, or through forceBlock, which overwrites; so wood
 * written later replaces earlier leaves, while leaves never replace anything. All variation comes
 * from the Random passed in.
 */
package net.mcreator.bleachcraft.command.tools;

import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * Tree generator that can place blocks into a live ServerLevel or into a
 * temporary coordinate buffer.
 */
public final class TreeGenerator {
	/**
	 * Paired by index with DEFAULT_HEIGHTS, so "mega_dead" at index 2 gets height 12; both arrays
	 * hold nine entries and must stay in the same order.
	 */
	public static final List<String> TREE_TYPES = List.of("cherry", "dead", "mega_dead", "crystal", "willow", "sakura",
			"bonsai", "spirit", "ancient");
	private static final int[] DEFAULT_HEIGHTS = {6, 5, 12, 8, 7, 9, 3, 10, 30};
	/**
	 * Fixed order used both for random picks and for the per-direction loops over roots and
	 * buttresses.
	 */
	private static final Direction[] HORIZONTAL = {Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST};

	/**
	 * force true means overwrite whatever is there; isAir is the test that setBlock and
	 * placeLeafDroop rely on to avoid overwriting.
	 */
	public interface BlockPlacer {
		void place(BlockPos pos, BlockState state, boolean force);

		boolean isAir(BlockPos pos);
	}

	private TreeGenerator() {
	}

	/**
	 * Linear search over the names; any unknown name, including null, yields -1, which generate
	 * treats as "no height boost".
	 */
	public static int getDefaultHeight(String type) {
		for (int i = 0; i < TREE_TYPES.size(); i++) {
			if (TREE_TYPES.get(i).equals(type))
				return DEFAULT_HEIGHTS[i];
		}
		return -1;
	}

	/**
	 * Writes straight into the level with flag 2, which sends the change to clients without
	 * neighbour updates; air checks use isEmptyBlock.
	 */
	public static BlockPlacer worldPlacer(ServerLevel level) {
		return new BlockPlacer() {
			@Override
			public void place(BlockPos pos, BlockState state, boolean force) {
				if (force || level.isEmptyBlock(pos) || level.getBlockState(pos).is(Blocks.WATER))
					level.setBlock(pos, state, 2);
			}

			@Override
			public boolean isAir(BlockPos pos) {
				return level.isEmptyBlock(pos);
			}
		};
	}

	/**
	 * Treats any position missing from the map as air, so the first non-forced write to a position
	 * wins and later forced writes replace it.
	 */
	public static BlockPlacer bufferPlacer(Map<BlockPos, BlockState> buffer) {
		return new BlockPlacer() {
			@Override
			public void place(BlockPos pos, BlockState state, boolean force) {
				// pos.immutable() stores a stable key, since a mutable position passed in could
				// change after insertion.
				if (force || !buffer.containsKey(pos))
					buffer.put(pos.immutable(), state);
			}

			@Override
			public boolean isAir(BlockPos pos) {
				return !buffer.containsKey(pos);
			}
		};
	}

	/**
	 * Same as the full overload with scale, branch and length multipliers all at 1.
	 */
	public static boolean generate(String type, BlockPlacer placer, BlockPos base, int height, Random random) {
		return generate(type, placer, base, height, 1.0F, 1.0F, 1.0F, random);
	}

	/**
	 * Returns false only when type matches none of the nine names; every kind routine returns
	 * true.
	 */
	public static boolean generate(String type, BlockPlacer placer, BlockPos base, int height, float scale,
			float branchMul, float lenMul, Random random) {
		scale = clamp(scale, 0.25F, 10.0F);
		branchMul = clamp(branchMul, 0.25F, 5.0F);
		lenMul = clamp(lenMul, 0.25F, 5.0F);
		height = Math.max(1, height);
		int defaultHeight = getDefaultHeight(type);
		// Taller-than-default trees get proportionally more branches: mega_dead (default 12) at
		// height 18 gives 1 + 6/12 * 0.4 = 1.2, so branchMul becomes 1.2. This runs after
		// clamping, so the result can go past 5.
		if (defaultHeight > 0 && height > defaultHeight)
			branchMul *= 1.0F + (float) (height - defaultHeight) / (float) defaultHeight * 0.4F;
		return switch (type) {
			case "cherry" -> placeCherry(placer, base, height, scale, branchMul, lenMul, random);
			case "dead" -> placeDead(placer, base, height, scale, branchMul, lenMul, random);
			case "mega_dead" -> placeMegaDead(placer, base, height, scale, branchMul, lenMul, random);
			case "crystal" -> placeCrystal(placer, base, height, scale, branchMul, lenMul, random);
			case "willow" -> placeWillow(placer, base, height, scale, branchMul, lenMul, random);
			case "sakura" -> placeSakura(placer, base, height, scale, branchMul, lenMul, random);
			case "bonsai" -> placeBonsai(placer, base, height, scale, branchMul, lenMul, random);
			case "spirit" -> placeSpirit(placer, base, height, scale, branchMul, lenMul, random);
			case "ancient" -> placeAncient(placer, base, height, scale, branchMul, lenMul, random);
			default -> false;
		};
	}

	/**
	 * Public entry to the ancient shape with caller-chosen materials; it applies the same clamps
	 * plus accentChance to 0..1, but not generate's height-based branch boost. Null leaves or
	 * placeLeaves false skip all foliage, and null accent skips the accent blocks.
	 */
	public static boolean generateAncientCustom(BlockPlacer placer, BlockPos base, int height, float scale,
			float branchMul, float lenMul, BlockState log, BlockState leaves, BlockState accent, boolean placeLeaves,
			float accentChance, Random random) {
		return placeAncientCustom(placer, base, Math.max(1, height), clamp(scale, 0.25F, 10.0F),
				clamp(branchMul, 0.25F, 5.0F), clamp(lenMul, 0.25F, 5.0F), log, leaves, accent, placeLeaves,
				clamp(accentChance, 0.0F, 1.0F), random);
	}

	private static boolean placeCherry(BlockPlacer placer, BlockPos base, int height, float scale, float branchMul,
			float lenMul, Random random) {
		BlockState log = Blocks.CHERRY_LOG.defaultBlockState();
		BlockState leaves = persistentLeaves(Blocks.CHERRY_LEAVES.defaultBlockState());
		// At scale 1 the radius is 0, so every trunk disc becomes a single forced log and the
		// trunk is one block wide.
		float trunkRadius = (scale - 1.0F) * 0.8F;
		for (int y = 0; y < height; y++)
			placeTrunkDisc(placer, base.above(y), trunkRadius * taper(y, height, 0.5F), log);
		int branches = branchCount(3 + random.nextInt(2), scale, branchMul);
		for (int b = 0; b < branches; b++) {
			Direction dir = randomHorizontal(random);
			Direction bend = random.nextBoolean() ? clockwise(dir) : counterClockwise(dir);
			int length = branchLen(2 + random.nextInt(3), scale, lenMul);
			int rise = 1 + random.nextInt(2) + (scale >= 2.0F && random.nextBoolean() ? 1 : 0);
			// Branches start near the top: for height 6, height / 3 is 2, so the start is 6 - 2 -
			// (0 or 1), giving y 4 or 3, never below 1.
			BlockPos pos = base.above(Math.max(1, height - 2 - random.nextInt(Math.max(1, height / 3))));
			for (int i = 0; i < length; i++) {
				pos = pos.relative(dir);
				// The first `rise` steps always climb; after that each step has a one-in-three
				// chance to climb, so branches keep sloping upward.
				if (i < rise || i > 0 && random.nextInt(3) == 0)
					pos = pos.above();
				if (i > 1 && random.nextInt(4) == 0)
					pos = pos.relative(bend);
				// Thickness shrinks along the branch and is always 0 below scale 1.5.
				placeBranchSegment(placer, pos, dir, log, branchThickness(scale, i, length));
				// The first segment gets no blossom so the joint with the trunk stays bare.
				if (i >= 1) {
					BlockPos cluster = pos.above(random.nextBoolean() ? 1 : 0);
					if (random.nextBoolean())
						cluster = cluster.relative(bend);
					placeBlossomCluster(placer, cluster, leaves, scale, random);
				}
			}
			placeBlossomCluster(placer, pos.above(), leaves, scale, random);
		}
		return true;
	}

	private static boolean placeDead(BlockPlacer placer, BlockPos base, int height, float scale, float branchMul,
			float lenMul, Random random) {
		// logX and logZ are the same log turned to lie along each horizontal axis, so horizontal
		// limbs show their grain along the limb.
		BlockState log = Blocks.PALE_OAK_LOG.defaultBlockState();
		BlockState logX = axis(log, Direction.Axis.X);
		BlockState logZ = axis(log, Direction.Axis.Z);
		float trunkRadius = (scale - 1.0F) * 0.7F;
		for (int y = 0; y < height; y++)
			placeTrunkDisc(placer, base.above(y), trunkRadius * taper(y, height, 0.5F), log);
		// top is the last trunk layer; both limbs grow out of it.
		BlockPos top = base.above(height - 1);
		for (int b = 0; b < 2; b++) {
			Direction dir = randomHorizontal(random);
			int length = branchLen(1 + random.nextInt(3), scale, lenMul);
			BlockPos pos = top;
			for (int i = 0; i < sc(1 + random.nextInt(2), scale); i++) {
				pos = pos.above();
				setBlock(placer, pos, log);
			}
			for (int i = 0; i < length; i++) {
				pos = pos.relative(dir);
				setBlock(placer, pos, dir.getAxis() == Direction.Axis.X ? logX : logZ);
			}
			// A single upright log caps each limb tip.
			setBlock(placer, pos.above(), log);
		}
		return true;
	}

	private static boolean placeMegaDead(BlockPlacer placer, BlockPos base, int height, float scale, float branchMul,
			float lenMul, Random random) {
		BlockState log = Blocks.PALE_OAK_LOG.defaultBlockState();
		// The lower half of the height is the thick base; for height 12 that is 6 layers.
		int thickHeight = Math.max(1, height / 2);
		float thickRadius = 0.7F * scale;
		for (int y = 0; y < thickHeight; y++) {
			// Below a radius of 1.2 (scale under about 1.71) a disc would round to a single block,
			// so a forced 2x2 column at the base, east, south and south-east is used instead; at
			// scale 1 the radius is 0.7.
			if (thickRadius < 1.2F) {
				forceBlock(placer, base.above(y), log);
				forceBlock(placer, base.above(y).east(), log);
				forceBlock(placer, base.above(y).south(), log);
				forceBlock(placer, base.above(y).east().south(), log);
			} else {
				placeTrunkDisc(placer, base.above(y), thickRadius * taper(y, thickHeight, 0.3F), log);
			}
		}
		for (int y = thickHeight; y < height; y++) {
			// progress runs from 0 at the thick part's top towards 1 at the crown, shrinking the
			// upper radius to 20% of its starting value.
			float progress = (float) (y - thickHeight) / Math.max(1, height - thickHeight);
			placeTrunkDisc(placer, base.above(y), scale < 1.5F ? 0.0F : thickRadius * 0.5F * (1.0F - progress * 0.8F),
					log);
		}
		// Each side has a 50% chance of a buttress one block long, extended to two blocks on a
		// second coin flip or at scale 1.5 and above, and to three at scale 2 and above.
		for (Direction dir : HORIZONTAL) {
			if (!random.nextBoolean())
				continue;
			forceBlock(placer, base.relative(dir), log);
			if (random.nextBoolean() || scale >= 1.5F) {
				forceBlock(placer, base.relative(dir, 2), log);
				if (scale >= 2.0F)
					forceBlock(placer, base.relative(dir, 3), log);
			}
		}
		int tiers = branchCount(2 + random.nextInt(2), scale, branchMul);
		for (int t = 0; t < tiers; t++) {
			// Branch tiers are spread only over the upper, thinner part of the trunk.
			int branchY = thickHeight + random.nextInt(Math.max(1, height - thickHeight));
			int branches = branchCount(2 + random.nextInt(2), scale, branchMul);
			for (int b = 0; b < branches; b++) {
				Direction dir = randomHorizontal(random);
				int length = branchLen(2 + random.nextInt(4), scale, lenMul);
				BlockPos pos = base.above(branchY);
				for (int i = 0; i < sc(random.nextInt(3), scale); i++) {
					pos = pos.above();
					setBlock(placer, pos, log);
				}
				for (int i = 0; i < length; i++) {
					pos = pos.relative(dir);
					placeBranchSegment(placer, pos, dir, log, branchThickness(scale, i, length));
				}
				setBlock(placer, pos.above(), log);
				if (random.nextBoolean()) {
					Direction fork = clockwise(dir);
					BlockPos forkPos = pos;
					// At scale 1 and lenMul 1 the fork is one block long; it always turns
					// clockwise from its branch.
					for (int i = 0; i < branchLen(1.0F, scale, lenMul); i++) {
						forkPos = forkPos.relative(fork);
						placeBranchSegment(placer, forkPos, fork, log, 0);
					}
					setBlock(placer, forkPos.above(), log);
				}
			}
		}
		return true;
	}

	private static boolean placeCrystal(BlockPlacer placer, BlockPos base, int height, float scale, float branchMul,
			float lenMul, Random random) {
		BlockState pillar = Blocks.QUARTZ_PILLAR.defaultBlockState();
		BlockState quartz = Blocks.SMOOTH_QUARTZ.defaultBlockState();
		BlockState glass1 = Blocks.STAINED_GLASS.pick(DyeColor.WHITE).defaultBlockState();
		BlockState glass2 = Blocks.STAINED_GLASS.pick(DyeColor.LIGHT_BLUE).defaultBlockState();
		// A pillar trunk that tapers to 40% of its radius at the top, since the taper amount here
		// is 0.6.
		float trunkRadius = (scale - 1.0F) * 0.5F;
		for (int y = 0; y < height; y++)
			placeTrunkDisc(placer, base.above(y), trunkRadius * taper(y, height, 0.6F), pillar);
		int clusters = branchCount(2 + random.nextInt(2), scale, branchMul);
		for (int c = 0; c < clusters; c++) {
			// Cluster centres fall from a third of the height upward; for height 8 that is 2 +
			// (0..4), so y 2 to 6.
			BlockPos center = base.above(height / 3 + random.nextInt(Math.max(1, height * 2 / 3)));
			int shards = branchCount(3 + random.nextInt(2), scale, branchMul);
			for (int s = 0; s < shards; s++) {
				Direction dir = randomHorizontal(random);
				BlockPos pos = center;
				for (int i = 0; i < branchLen(1 + random.nextInt(3), scale, lenMul); i++) {
					// Each shard step moves one block out and one up, giving diagonal glass
					// spikes; 40% of the blocks are light blue.
					pos = pos.relative(dir).above();
					setBlock(placer, pos, random.nextFloat() < 0.4F ? glass2 : glass1);
				}
				setBlock(placer, pos.above(), random.nextFloat() < 0.3F ? glass2 : glass1);
			}
		}
		// The cap sits one above the last trunk layer.
		BlockPos top = base.above(height);
		setBlock(placer, top, quartz);
		// At scale 1 the spire is two blocks: i = 1 is white because 1 <= 2 / 2, and i = 2 is
		// light blue.
		for (int i = 1; i <= sc(2.0F, scale); i++)
			setBlock(placer, top.above(i), i <= sc(2.0F, scale) / 2 ? glass1 : glass2);
		// The ring skips the centre and keeps cells with x² + z² <= r²; at radius 1 that is just
		// the four side neighbours.
		int radius = sc(1.0F, scale);
		for (int x = -radius; x <= radius; x++) {
			for (int z = -radius; z <= radius; z++) {
				if (x * x + z * z > radius * radius || x == 0 && z == 0)
					continue;
				setBlock(placer, top.offset(x, 0, z), glass1);
			}
		}
		return true;
	}

	private static boolean placeWillow(BlockPlacer placer, BlockPos base, int height, float scale, float branchMul,
			float lenMul, Random random) {
		BlockState log = Blocks.OAK_LOG.defaultBlockState();
		BlockState leaves = persistentLeaves(Blocks.OAK_LEAVES.defaultBlockState());
		float trunkRadius = (scale - 1.0F) * 0.8F;
		for (int y = 0; y < height; y++)
			placeTrunkDisc(placer, base.above(y), trunkRadius * taper(y, height, 0.5F), log);
		// center is one above the last trunk layer; the crown ball sits one higher still.
		BlockPos center = base.above(height);
		placeLeafBall(placer, center.above(), leaves, leafR(2.0F, scale), random);
		int branchReach = branchLen(6.0F, scale, lenMul);
		// At least four branches; branchMul 1 gives eight, evenly spread around the circle.
		int branches = Math.max(4, Math.round(8.0F * branchMul));
		for (int b = 0; b < branches; b++) {
			// Angles are evenly spaced with up to ±0.15 radians of jitter so the spokes do not
			// line up exactly.
			double angle = 2.0 * Math.PI * b / branches + (random.nextDouble() * 0.3 - 0.15);
			double cos = Math.cos(angle);
			double sin = Math.sin(angle);
			// Length is the reach minus up to a quarter of it: reach 6 gives 6 / 4 = 1, nextInt(1)
			// is always 0, so the length is 6.
			int length = Math.max(1, branchReach - random.nextInt(Math.max(1, branchReach / 4)));
			// The first two fifths stay level (2 of 6 steps) before the branch starts to curve
			// down.
			int flatLength = Math.max(1, length * 2 / 5);
			BlockPos last = center;
			for (int i = 0; i < length; i++) {
				int x = (int) Math.round(cos * (i + 1));
				int z = (int) Math.round(sin * (i + 1));
				// The drop grows with the square of progress past the flat part, up to max(2, 0.45
				// * length). For length 6 and flat 2, the depth is 2.7; at i = 5, (3/4)² * 2.7 ≈
				// 1.52 rounds to 2, so the block sits two below centre.
				int y = i < flatLength ? 0
						: -Math.round(square((float) (i - flatLength) / (float) Math.max(1, length - flatLength))
								* Math.max(2.0F, (float) length * 0.45F));
				BlockPos pos = center.offset(x, y, z);
				// The log lies along whichever horizontal axis the spoke mostly follows.
				Direction axisDir = Math.abs(cos) > Math.abs(sin) ? Direction.EAST : Direction.SOUTH;
				forceBlock(placer, pos, axis(log, axisDir.getAxis()));
				if (scale >= 1.5F && i < length / 3)
					setBlock(placer, pos.above(), log);
				setBlock(placer, pos.above(scale >= 1.5F && i < length / 3 ? 2 : 1), leaves);
				// sideA and sideB are the cells turned ±90° from the spoke's heading, used for
				// side leaves and extra strands.
				BlockPos sideA = pos.offset((int) Math.round(-sin), 0, (int) Math.round(cos));
				BlockPos sideB = pos.offset((int) Math.round(sin), 0, (int) Math.round(-cos));
				if (random.nextBoolean())
					setBlock(placer, sideA, leaves);
				if (random.nextBoolean())
					setBlock(placer, sideB, leaves);
				if (i >= 1) {
					// Strand length is capped at half the height; for height 7 it is min(3, 2 +
					// 0..1), so 2 or 3 blocks.
					int droop = Math.min(height / 2, 2 + random.nextInt(Math.max(1, height / 3)));
					placeLeafDroop(placer, pos, droop, leaves);
					if (i >= 2 && random.nextBoolean()) {
						setBlock(placer, sideA, leaves);
						placeLeafDroop(placer, sideA, Math.max(1, droop - random.nextInt(3)), leaves);
					}
					if (i >= 2 && random.nextBoolean()) {
						setBlock(placer, sideB, leaves);
						placeLeafDroop(placer, sideB, Math.max(1, droop - random.nextInt(3)), leaves);
					}
				}
				last = pos;
			}
			// last is the branch tip, which gets a leaf ball.
			placeLeafBall(placer, last, leaves, leafR(1.0F, scale), random);
		}
		return true;
	}

	private static boolean placeSakura(BlockPlacer placer, BlockPos base, int height, float scale, float branchMul,
			float lenMul, Random random) {
		BlockState log = Blocks.CHERRY_LOG.defaultBlockState();
		BlockState leaves = persistentLeaves(Blocks.CHERRY_LEAVES.defaultBlockState());
		BlockPos pos = base;
		Direction curve = randomHorizontal(random);
		float trunkRadius = (scale - 1.0F) * 0.6F;
		for (int y = 0; y < height; y++) {
			placeTrunkDisc(placer, pos, trunkRadius * taper(y, height, 0.5F), log);
			// Above mid-height the trunk drifts one block sideways with a one-in-three chance per
			// layer. The forced log joins the old and new columns, and the next disc is then
			// centred above the shifted position.
			if (y > height / 2 && random.nextInt(3) == 0) {
				pos = pos.relative(curve);
				forceBlock(placer, pos, log);
			}
			pos = pos.above();
		}
		int spread = leafR(2.0F, scale);
		int layers = branchCount(3 + random.nextInt(2), scale, branchMul);
		for (int i = 0; i < layers; i++) {
			// At scale 1 the layer height is height - 2 + (0..3); offsets are taken from base, not
			// from the drifted trunk.
			int y = height - 2 + random.nextInt(Math.max(1, 4 + Math.round(Math.max(0.0F, scale - 1.0F) * 2.0F)));
			placeBlossomCluster(placer, base.offset(randomRange(random, spread), y, randomRange(random, spread)),
					leaves, scale, random);
		}
		// Two stacked clusters on the base column at and above the trunk height.
		placeBlossomCluster(placer, base.above(height), leaves, scale, random);
		placeBlossomCluster(placer, base.above(height + 1), leaves, scale, random);
		int branches = branchCount(3 + random.nextInt(2), scale, branchMul);
		for (int b = 0; b < branches; b++) {
			Direction dir = randomHorizontal(random);
			Direction bend = random.nextBoolean() ? clockwise(dir) : counterClockwise(dir);
			int length = branchLen(2 + random.nextInt(4), scale, lenMul);
			// Branches leave the base column between half and about five sixths of the height.
			BlockPos branch = base.above(height / 2 + random.nextInt(Math.max(1, height / 3)));
			for (int i = 0; i < length; i++) {
				branch = branch.relative(dir);
				if (i > 0 && random.nextBoolean())
					branch = branch.above();
				if (i > 1 && random.nextInt(4) == 0)
					branch = branch.relative(bend);
				placeBranchSegment(placer, branch, dir, log, branchThickness(scale, i, length));
				if (i >= 1) {
					BlockPos cluster = branch.above(random.nextBoolean() ? 1 : 0);
					if (random.nextBoolean())
						cluster = cluster.relative(bend);
					placeBlossomCluster(placer, cluster, leaves, scale, random);
				}
			}
			placeBlossomCluster(placer, branch.above(), leaves, scale, random);
		}
		return true;
	}

	private static boolean placeBonsai(BlockPlacer placer, BlockPos base, int height, float scale, float branchMul,
			float lenMul, Random random) {
		BlockState log = Blocks.CHERRY_LOG.defaultBlockState();
		BlockState leaves = persistentLeaves(Blocks.CHERRY_LEAVES.defaultBlockState());
		BlockPos pos = base;
		// A one-block trunk whose thickness ignores scale; each layer has a 50% chance to step
		// sideways, logging both cells, which gives a staircase zigzag.
		for (int y = 0; y < height; y++) {
			forceBlock(placer, pos, log);
			if (random.nextInt(2) == 0) {
				pos = pos.relative(randomHorizontal(random));
				forceBlock(placer, pos, log);
			}
			pos = pos.above();
		}
		// The default height 3 gets radius leafR(1, scale), and anything taller gets leafR(2,
		// scale).
		int radius = leafR(1 + (height > 3 ? 1 : 0), scale);
		// After the loop pos is one above the top trunk layer, so the crown rests on the trunk.
		placeLeafBall(placer, pos, leaves, radius, random);
		Direction side = randomHorizontal(random);
		BlockPos branch = base.above(Math.max(1, height / 2));
		// At scale 1 and lenMul 1 the side branch is one block long.
		int length = branchLen(1.0F, scale, lenMul);
		for (int i = 0; i < length; i++) {
			branch = branch.relative(side);
			placeBranchSegment(placer, branch, side, log, branchThickness(scale, i, length));
		}
		placeLeafBall(placer, branch.above(), leaves, Math.max(1, radius - 1), random);
		return true;
	}

	private static boolean placeSpirit(BlockPlacer placer, BlockPos base, int height, float scale, float branchMul,
			float lenMul, Random random) {
		BlockState bone = Blocks.BONE_BLOCK.defaultBlockState();
		BlockState rod = Blocks.END_ROD.defaultBlockState();
		BlockState lantern = Blocks.SEA_LANTERN.defaultBlockState();
		float trunkRadius = (scale - 1.0F) * 0.6F;
		for (int y = 0; y < height; y++) {
			placeTrunkDisc(placer, base.above(y), trunkRadius * taper(y, height, 0.5F), bone);
			// Sea lanterns replace the trunk centre at random, but never in the bottom or top
			// layer.
			if (y > 0 && y < height - 1 && random.nextInt(4) == 0)
				forceBlock(placer, base.above(y), lantern);
		}
		// A low skirt of bone blocks around the base, each with a 60% chance and only into air.
		for (Direction dir : HORIZONTAL) {
			if (random.nextFloat() < 0.6F)
				setBlock(placer, base.relative(dir), bone);
		}
		int tiers = branchCount(3 + random.nextInt(2), scale, branchMul);
		for (int t = 0; t < tiers; t++) {
			int y = height / 3 + random.nextInt(Math.max(1, height * 2 / 3));
			int arms = branchCount(2 + random.nextInt(2), scale, branchMul);
			for (int a = 0; a < arms; a++) {
				Direction dir = randomHorizontal(random);
				BlockPos pos = base.above(y);
				for (int i = 0; i < branchLen(2 + random.nextInt(4), scale, lenMul); i++) {
					pos = pos.relative(dir);
					if (random.nextBoolean())
						pos = pos.above();
					// End rods point in the direction the arm is growing.
					setBlock(placer, pos, facing(rod, dir));
				}
				setBlock(placer, pos.above(), lantern);
			}
		}
		BlockPos top = base.above(height);
		// The crown lantern is forced so it replaces whatever is one above the trunk.
		forceBlock(placer, top, lantern);
		int radius = sc(1.0F, scale);
		for (int x = -radius; x <= radius; x++) {
			for (int z = -radius; z <= radius; z++) {
				if (x * x + z * z > radius * radius || x == 0 && z == 0)
					continue;
				// Ring rods point outward from the centre; a random half get an upward rod above
				// them.
				setBlock(placer, top.offset(x, 0, z), rodForDirection(x, z, rod));
				if (random.nextBoolean())
					setBlock(placer, top.offset(x, 1, z), facing(rod, Direction.UP));
			}
		}
		for (int i = 1; i <= sc(2.0F, scale); i++)
			setBlock(placer, top.above(i), facing(rod, Direction.UP));
		return true;
	}

	private static boolean placeAncient(BlockPlacer placer, BlockPos base, int height, float scale, float branchMul,
			float lenMul, Random random) {
		return placeAncientCustom(placer, base, height, scale, branchMul, lenMul,
				Blocks.DARK_OAK_LOG.defaultBlockState(), persistentLeaves(Blocks.DARK_OAK_LEAVES.defaultBlockState()),
				Blocks.MOSSY_COBBLESTONE.defaultBlockState(), true, 0.25F, random);
	}

	/**
	 * Builds roots first, then the tapered trunk, then tiers of branching arms, and finally leaf
	 * crowns, all sharing one Random.
	 */
	private static boolean placeAncientCustom(BlockPlacer placer, BlockPos base, int height, float scale,
			float branchMul, float lenMul, BlockState log, BlockState leaves, BlockState accent, boolean placeLeaves,
			float accentChance, Random random) {
		// Leaves are made persistent once here; the leaf helpers do it again, which changes
		// nothing.
		if (placeLeaves && leaves != null)
			leaves = persistentLeaves(leaves);
		// Radius 1.5 at scale 1; scale 3 gives 1.5 + 2 * 0.9 = 3.3.
		float baseRadius = 1.5F + Math.max(0.0F, scale - 1.0F) * 0.9F;
		// Root blocks begin this many blocks out from the trunk centre: two at scale 1.
		int rootStart = sc(2.0F, scale);
		for (Direction dir : HORIZONTAL) {
			int rootLength = sc(3 + random.nextInt(4), scale);
			for (int r = 0; r < rootLength; r++) {
				// roots sink one block for every two blocks of distance
				int rootY = Math.min(0, -(r / 2));
				int dist = r + rootStart;
				BlockPos root = base.relative(dir, dist).above(rootY);
				forceBlock(placer, root, log);
				// Fills only air from the root up to base level, so the root looks solid without
				// replacing terrain.
				for (int fill = rootY; fill <= 0; fill++) {
					BlockPos fillPos = base.relative(dir, dist).above(fill);
					if (placer.isAir(fillPos))
						forceBlock(placer, fillPos, log);
				}
				// Forms a flared buttress: at scale 1 the height is 3, so r = 0 puts a 3-tall
				// forced column at distance 1, r = 1 a 2-tall column at distance 2, and r = 2 a
				// single block at distance 3.
				int connectHeight = sc(3.0F, scale);
				if (r < connectHeight) {
					for (int y = 0; y < connectHeight - r; y++)
						forceBlock(placer, base.relative(dir, r + 1).above(y), log);
				}
			}
			// Each side has a 70% chance of a diagonal root heading between it and its clockwise
			// neighbour.
			if (random.nextFloat() < 0.7F) {
				Direction side = clockwise(dir);
				int diagLength = sc(2 + random.nextInt(3), scale);
				for (int d = 0; d < diagLength; d++) {
					// Step d moves d + 1 along both directions and sinks one block every two
					// steps.
					BlockPos root = base.relative(dir, d + 1).relative(side, d + 1).above(-(d / 2));
					forceBlock(placer, root, log);
					if (scale >= 2.0F && d < diagLength / 2)
						forceBlock(placer, root.above(), log);
				}
			}
		}
		for (int y = 0; y < height; y++) {
			// The trunk narrows to 15% of its base radius at the top; height 30 at y 15 gives 1.5
			// * 0.575 ≈ 0.86, which rounds to a radius of 1.
			float radius = baseRadius * (1.0F - (float) y / (float) height * 0.85F);
			placeTrunkDisc(placer, base.above(y), radius, log);
			if (accent != null && accentChance > 0.0F && y < height / 3 && random.nextFloat() < accentChance) {
				Direction mossDir = randomHorizontal(random);
				// Accents land two blocks past the rounded disc radius, only into air, and only in
				// the lower third.
				setBlock(placer, base.above(y).relative(mossDir, Math.round(radius) + 2), accent);
			}
		}
		// At scale 1 and branchMul 1, height 30 gives 4 + 3 = 7 tiers.
		int tiers = branchCount(4 + height / 8, scale, branchMul);
		int branchStart = Math.max(1, height / 3);
		for (int t = 0; t < tiers; t++) {
			int branchY = branchStart + random.nextInt(Math.max(1, height - branchStart));
			// Two or three arms per tier, plus about 1.2 more per unit of scale above 1, then
			// times branchMul; never fewer than one.
			int arms = Math.max(1,
					Math.round((2 + random.nextInt(2) + Math.max(0, Math.round((scale - 1.0F) * 1.2F))) * branchMul));
			for (int a = 0; a < arms; a++) {
				Direction dir = randomHorizontal(random);
				// 70% of arms also drift sideways on every even step after the first two.
				Direction secondary = random.nextFloat() < 0.7F
						? random.nextBoolean() ? clockwise(dir) : counterClockwise(dir)
						: null;
				// The factor is 1 at branchStart and falls towards 0.4 near the top, so upper arms
				// are shorter.
				float heightFactor = 1.0F - (float) (branchY - branchStart) / (float) Math.max(1, height - branchStart)
						* 0.6F;
				// For example, a roll of 10 with heightFactor 0.7 rounds to 7, and branchLen(7, 1,
				// 1) is 7.
				int length = branchLen(Math.round((5 + random.nextInt(7)) * heightFactor), scale, lenMul);
				// Matches the trunk radius at branchY, so the arm starts at the bark rather than
				// inside the trunk.
				int startOffset = Math.max(1,
						Math.round(baseRadius * (1.0F - (float) branchY / (float) height * 0.85F)));
				BlockPos pos = base.above(branchY).relative(dir, startOffset);
				for (int i = 0; i < length; i++) {
					pos = pos.relative(dir);
					if (secondary != null && i > 1 && i % 2 == 0)
						pos = pos.relative(secondary);
					// The first one or two steps climb. After that a step drops with 5% chance (in
					// the top quarter) or 12% (lower down), and otherwise climbs one time in four.
					if (i < 1 + (random.nextBoolean() ? 1 : 0)) {
						pos = pos.above();
					} else if (random.nextFloat() < (branchY > height * 3 / 4 ? 0.05F : 0.12F)) {
						pos = pos.below();
					} else if (random.nextInt(4) == 0) {
						pos = pos.above();
					}
					// The first two steps are at least thickness 1, so the joint with the trunk is
					// thick even at small scale.
					placeBranchSegment(placer, pos, dir, log,
							Math.max(i < 2 ? 1 : 0, branchThickness(scale, i, length)));
					// Extra logs above and below the first step, and above the second, fill the
					// joint further.
					if (i < 2) {
						setBlock(placer, pos.above(), log);
						if (i == 0)
							setBlock(placer, pos.below(), log);
					}
					if (placeLeaves && leaves != null && i >= 1 && random.nextFloat() < 0.65F)
						placeSubBranch(placer, pos, dir, log, leaves, scale, lenMul, random);
					if (placeLeaves && leaves != null && i >= length / 2 && random.nextFloat() < 0.35F) {
						placeLeafBall(placer,
								pos.relative(random.nextBoolean() ? clockwise(dir) : counterClockwise(dir)), leaves,
								leafR(1 + random.nextInt(2), scale), random);
					}
				}
				// Every arm tip gets a leaf cluster when foliage is enabled.
				if (placeLeaves && leaves != null)
					placeLeafCluster(placer, pos, leaves, leafR(2 + random.nextInt(2), scale), random);
			}
		}
		if (placeLeaves && leaves != null) {
			BlockPos crown = base.above(height);
			// At scale 1 the crown clusters scatter up to three blocks each way around the trunk
			// top, and up to two blocks up or down.
			int spread = leafR(2.0F, scale) + 1;
			for (int i = 0; i < branchCount(4, scale, branchMul); i++) {
				placeLeafCluster(placer,
						crown.offset(randomRange(random, spread), random.nextInt(5) - 2, randomRange(random, spread)),
						leaves, leafR(2 + random.nextInt(2), scale), random);
			}
			int extras = branchCount(4 + random.nextInt(2), scale, branchMul);
			int clusterSpread = leafR(3.0F, scale);
			for (int i = 0; i < extras; i++) {
				// Extra clusters sit between two thirds of the height and the top; the bound is at
				// least 1, so short trees still work.
				int y = height * 2 / 3 + random.nextInt(Math.max(1, height - height * 2 / 3));
				placeLeafCluster(placer,
						base.offset(randomRange(random, clusterSpread), y, randomRange(random, clusterSpread)), leaves,
						leafR(2 + random.nextInt(2), scale), random);
			}
		}
		return true;
	}

	/**
	 * Side shoot off a main arm, turned 90° either way, that may rise first, may spawn small
	 * upward forks, and ends in a leaf ball.
	 */
	private static void placeSubBranch(BlockPlacer placer, BlockPos start, Direction mainDir, BlockState log,
			BlockState leaves, float scale, float lenMul, Random random) {
		Direction subDir = random.nextBoolean() ? clockwise(mainDir) : counterClockwise(mainDir);
		int length = branchLen(1 + random.nextInt(4), scale, lenMul);
		BlockPos pos = start;
		// sc of 0 is 0, so a roll of 0 means the shoot starts with no vertical stub.
		for (int i = 0; i < sc(random.nextInt(3), scale); i++) {
			pos = pos.above();
			setBlock(placer, pos, log);
		}
		for (int i = 0; i < length; i++) {
			pos = pos.relative(subDir);
			if (random.nextBoolean())
				pos = pos.above();
			placeBranchSegment(placer, pos, subDir, log, branchThickness(scale, i, length));
			// From the third step on, each step has a 30% chance of a short fork that climbs one
			// block per step and ends in its own leaf ball.
			if (i >= 2 && random.nextFloat() < 0.3F) {
				Direction fork = random.nextBoolean() ? clockwise(subDir) : counterClockwise(subDir);
				BlockPos forkPos = pos;
				for (int f = 0; f < branchLen(1 + random.nextInt(2), scale, lenMul); f++) {
					forkPos = forkPos.relative(fork).above();
					placeBranchSegment(placer, forkPos, fork, log, 0);
				}
				placeLeafBall(placer, forkPos.above(), leaves, leafR(1 + random.nextInt(2), scale), random);
			}
		}
		placeLeafBall(placer, pos.above(), leaves, leafR(1 + random.nextInt(2), scale), random);
	}

	/**
	 * Thickness 0 places one log along the branch axis; thickness 1 adds a plus-shaped
	 * cross-section; thickness 2 fills the full 3x3 cross-section. All writes are forced.
	 */
	private static void placeBranchSegment(BlockPlacer placer, BlockPos pos, Direction dir, BlockState log,
			int thickness) {
		BlockState axisLog = axis(log, dir.getAxis());
		forceBlock(placer, pos, axisLog);
		if (thickness <= 0)
			return;
		// The side cells are perpendicular to the branch and horizontal, so the cross-section
		// stands upright.
		Direction sideA = dir.getAxis() == Direction.Axis.X ? Direction.NORTH : Direction.EAST;
		Direction sideB = sideA.getOpposite();
		// Cells above and below use the unrotated log, which stands vertically by default.
		forceBlock(placer, pos.above(), log);
		forceBlock(placer, pos.below(), log);
		forceBlock(placer, pos.relative(sideA), axisLog);
		forceBlock(placer, pos.relative(sideB), axisLog);
		if (thickness >= 2) {
			forceBlock(placer, pos.above().relative(sideA), log);
			forceBlock(placer, pos.above().relative(sideB), log);
			forceBlock(placer, pos.below().relative(sideA), log);
			forceBlock(placer, pos.below().relative(sideB), log);
		}
	}

	/**
	 * Places a filled horizontal disc of forced logs: radius 1.6 rounds to r = 2, but only cells
	 * with x² + z² <= 2.56 qualify, so it is a 3x3 square; a radius below 0.5 gives the centre
	 * block only.
	 */
	private static void placeTrunkDisc(BlockPlacer placer, BlockPos center, float radius, BlockState log) {
		int r = Math.round(radius);
		if (r <= 0) {
			forceBlock(placer, center, log);
			return;
		}
		float radiusSq = radius * radius;
		for (int x = -r; x <= r; x++) {
			for (int z = -r; z <= r; z++) {
				if (x * x + z * z <= radiusSq)
					forceBlock(placer, center.offset(x, 0, z), log);
			}
		}
	}

	private static void placeBlossomCluster(BlockPlacer placer, BlockPos center, BlockState leaves, float scale,
			Random random) {
		// Two or three balls plus about one more per unit of scale above 1.
		int clusters = 2 + random.nextInt(2) + Math.max(0, Math.round(scale - 1.0F));
		int baseRadius = leafR(1 + random.nextInt(2), scale);
		for (int i = 0; i < clusters; i++) {
			// Each ball is jittered by -1..1 on every axis, so clusters look lumpy rather than
			// round.
			placeLeafBall(placer, center.offset(random.nextInt(3) - 1, random.nextInt(3) - 1, random.nextInt(3) - 1),
					leaves, Math.max(1, baseRadius - random.nextInt(2)), random);
		}
	}

	private static void placeLeafCluster(BlockPlacer placer, BlockPos center, BlockState leaves, int radius,
			Random random) {
		leaves = persistentLeaves(leaves);
		placeLeafBall(placer, center, leaves, radius, random);
		// Adds two to four smaller satellite balls; for radius 3 their x and z offsets are -1 +
		// 0..3, so -1 to 2.
		int extras = 2 + random.nextInt(3);
		for (int i = 0; i < extras; i++) {
			placeLeafBall(placer,
					center.offset(-radius / 2 + random.nextInt(radius + 1), -1 + random.nextInt(3),
							-radius / 2 + random.nextInt(radius + 1)),
					leaves, Math.max(1, radius - 1 - random.nextInt(2)), random);
		}
		// Half the time clusters wider than 1 get a smaller ball one block below, thickening the
		// underside.
		if (radius > 1 && random.nextBoolean())
			placeLeafBall(placer, center.below(), leaves, Math.max(1, radius - 2), random);
	}

	/**
	 * Each cell's limit is r² plus a random 0 or 1, which roughens the edge: at radius 1 the six
	 * face cells always fill, edge cells (distance² 2) fill half the time, and corners never do.
	 */
	private static void placeLeafBall(BlockPlacer placer, BlockPos center, BlockState leaves, int radius,
			Random random) {
		leaves = persistentLeaves(leaves);
		for (int x = -radius; x <= radius; x++) {
			for (int y = -radius; y <= radius; y++) {
				for (int z = -radius; z <= radius; z++) {
					if (x * x + y * y + z * z <= radius * radius + random.nextInt(2))
						setBlock(placer, center.offset(x, y, z), leaves);
				}
			}
		}
	}

	private static void placeLeafDroop(BlockPlacer placer, BlockPos start, int length, BlockState leaves) {
		leaves = persistentLeaves(leaves);
		BlockPos pos = start.below();
		// Stops at the first non-air block, so strands never pass through or replace anything.
		for (int i = 0; i < length && placer.isAir(pos); i++, pos = pos.below())
			setBlock(placer, pos, leaves);
	}

	/**
	 * Respects existing blocks, and also anything this generator placed earlier.
	 */
	private static void setBlock(BlockPlacer placer, BlockPos pos, BlockState state) {
		if (placer.isAir(pos))
			placer.place(pos, state, false);
	}

	private static void forceBlock(BlockPlacer placer, BlockPos pos, BlockState state) {
		placer.place(pos, state, true);
	}

	/**
	 * States without an axis property, such as quartz blocks, come back unchanged.
	 */
	private static BlockState axis(BlockState state, Direction.Axis axis) {
		return state.hasProperty(RotatedPillarBlock.AXIS) ? state.setValue(RotatedPillarBlock.AXIS, axis) : state;
	}

	private static BlockState facing(BlockState state, Direction direction) {
		return state.hasProperty(BlockStateProperties.FACING) ? state.setValue(BlockStateProperties.FACING, direction)
				: state;
	}

	/**
	 * Persistent leaves do not decay, so leaves far from logs in these shapes stay in place.
	 */
	private static BlockState persistentLeaves(BlockState state) {
		return state.hasProperty(LeavesBlock.PERSISTENT) ? state.setValue(LeavesBlock.PERSISTENT, true) : state;
	}

	/**
	 * Points the rod along the dominant offset; ties such as (1, 1) fall to south or north.
	 */
	private static BlockState rodForDirection(int x, int z, BlockState rod) {
		Direction direction;
		if (Math.abs(x) > Math.abs(z))
			direction = x > 0 ? Direction.EAST : Direction.WEST;
		else
			direction = z > 0 ? Direction.SOUTH : Direction.NORTH;
		return facing(rod, direction);
	}

	private static Direction randomHorizontal(Random random) {
		return HORIZONTAL[random.nextInt(HORIZONTAL.length)];
	}

	/**
	 * Vertical directions never reach here from this class; the default just returns north.
	 */
	private static Direction clockwise(Direction direction) {
		return switch (direction) {
			case NORTH -> Direction.EAST;
			case EAST -> Direction.SOUTH;
			case SOUTH -> Direction.WEST;
			case WEST -> Direction.NORTH;
			default -> Direction.NORTH;
		};
	}

	private static Direction counterClockwise(Direction direction) {
		return switch (direction) {
			case NORTH -> Direction.WEST;
			case EAST -> Direction.NORTH;
			case SOUTH -> Direction.EAST;
			case WEST -> Direction.SOUTH;
			default -> Direction.NORTH;
		};
	}

	/**
	 * Scales a base count by scale, with a floor of 1 unless base is 0 or less: sc(2, 2.5) is 5,
	 * while sc(0, anything) is 0.
	 */
	private static int sc(float base, float scale) {
		return base <= 0.0F ? 0 : Math.max(1, Math.round(base * scale));
	}

	/**
	 * Radius grows by 40% of base per unit of scale above 1: leafR(2, 3) is round(2 + 2 * 2 * 0.4)
	 * = round(3.6) = 4. Scales below 1 never shrink it.
	 */
	private static int leafR(float base, float scale) {
		return base <= 0.0F ? 0 : Math.max(1, Math.round(base + Math.max(0.0F, scale - 1.0F) * base * 0.4F));
	}

	private static int branchLen(float base, float scale, float lenMul) {
		if (base <= 0.0F)
			return 0;
		// Each unit of scale above 1 adds the larger of 1 and 0.45 * base, then lenMul applies:
		// branchLen(4, 2, 1) is round(5.8) = 6, and with lenMul 0.5 it is round(2.9) = 3.
		return Math.max(1, Math.round((base + Math.max(0.0F, scale - 1.0F) * Math.max(1.0F, base * 0.45F)) * lenMul));
	}

	private static int branchCount(int base, float scale, float branchMul) {
		// Adds 1.5 per unit of scale above 1: base 3 at scale 2 and multiplier 1 gives round(4.5)
		// = 5.
		return Math.max(1, Math.round((base + Math.max(0.0F, scale - 1.0F) * 1.5F) * branchMul));
	}

	private static int branchThickness(float scale, int step, int length) {
		if (scale < 1.5F || length <= 0)
			return 0;
		// progress is 0 at the first step and 1 at the last. With scale 3 and length 5, steps 0
		// and 1 (progress 0 and 0.25) get 2, step 2 (0.5) gets 1, and steps 3 and 4 get 0.
		float progress = (float) step / (float) Math.max(1, length - 1);
		if (scale >= 2.5F && progress < 0.3F)
			return 2;
		return progress < 0.6F ? 1 : 0;
	}

	private static float taper(int y, int height, float amount) {
		// Linear falloff: with amount 0.5 and height 6, the top layer (y 5) gets 1 - 5/6 * 0.5 ≈
		// 0.58 of the base radius.
		return 1.0F - (float) y / (float) Math.max(1, height) * amount;
	}

	private static int randomRange(Random random, int spread) {
		// Uniform integer in -spread..spread inclusive; 0 when spread is not positive.
		return spread <= 0 ? 0 : -spread + random.nextInt(spread * 2 + 1);
	}

	private static float square(float value) {
		return value * value;
	}

	private static float clamp(float value, float min, float max) {
		return Math.max(min, Math.min(max, value));
	}
}
