/*
 * Finds a spot where the standing player can arrive. The spot must have solid footing, no block or
 * entity overlapping the body, and no hazard block touching the body or the ground under the feet.
 * findNear first tries the exact anchor. It then walks up to 65 columns in rings around the anchor
 * and tries floors within 16 blocks of the anchor height. findSurface uses wider rings and, in
 * each column, tries floors in a band just above the no-leaves heightmap, highest first. Public
 * entry points load the chunks under the footprint first, while the *Loaded methods only read
 * chunks already in memory and fail when one is absent.
 */
package net.mcreator.bleachcraft.world;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.TreeSet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

public final class SafeArrivalResolver {
	/**
	 * One centre column plus eight directions for each of the eight radii in either ring table
	 * gives 1 + 8 × 8 = 65 candidates.
	 */
	public static final int MAX_COLUMNS = 65;
	/**
	 * Half-height of the vertical window findNear searches around the anchor, and also the most
	 * blocks unsafeSnowBase walks down through.
	 */
	public static final int RETURN_VERTICAL_RADIUS = 16;
	/**
	 * Downward offset of the support box, small enough that only a shape whose top meets the feet
	 * counts as footing.
	 */
	private static final double SUPPORT_EPSILON = 1.0e-4;
	/**
	 * Ring distances in blocks for findNear; with the diagonal directions, radius 4 also tests
	 * (x+4, z+4).
	 */
	private static final int[] NEAR_RADII = {1, 2, 4, 8, 16, 24, 32, 64};
	private static final int[] SURFACE_RADII = {4, 8, 16, 32, 64, 128, 256, 512};
	/**
	 * Four axis steps, then four diagonals; candidateColumns emits them in this order at each
	 * radius.
	 */
	private static final int[][] DIRECTIONS = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {1, -1}, {-1, 1}, {-1, -1}};

	private SafeArrivalResolver() {
	}

	public static Optional<SafeArrival> findNear(ServerLevel level, ServerPlayer player, Vec3 anchor) {
		if (!validCoordinates(anchor))
			return Optional.empty();
		if (isSafe(level, player, anchor))
			return Optional.of(new SafeArrival(anchor));
		// Columns come ring by ring outward, so every floor of a nearer column is tried before any
		// farther column.
		for (BlockPos column : candidateColumns(BlockPos.containing(anchor), false)) {
			if (!loadColumn(level, player, column))
				continue;
			// The feet stay at least one block above the level bottom, and the head no higher than
			// one above the top; for an anchor at y 70 the unclipped window is 54 to 86.
			double minY = Math.max(level.getMinY() + 1, anchor.y - RETURN_VERTICAL_RADIUS);
			double maxY = Math.min(level.getMaxY() + 1 - player.getDimensions(Pose.STANDING).height(),
					anchor.y + RETURN_VERTICAL_RADIUS);
			// Floors nearest the anchor height come first, so the chosen spot changes height as
			// little as the column allows.
			for (double y : floorHeights(level, column, minY, maxY, anchor.y)) {
				Vec3 candidate = new Vec3(column.getX() + 0.5, y, column.getZ() + 0.5);
				if (isSafe(level, player, candidate))
					return Optional.of(new SafeArrival(candidate));
			}
		}
		return Optional.empty();
	}

	/**
	 * A null level or player yields empty instead of failing when the player's standing size is
	 * read.
	 */
	public static Optional<SafeArrival> findSurface(ServerLevel level, ServerPlayer player, BlockPos preferred) {
		if (level == null || player == null)
			return Optional.empty();
		return findSurface(level, player, preferred, player.getDimensions(Pose.STANDING));
	}

	/**
	 * The clearance box is tested on top of the player's standing size, not instead of it.
	 */
	public static Optional<SafeArrival> findSurface(ServerLevel level, ServerPlayer player, BlockPos preferred,
			EntityDimensions clearance) {
		// Stops at the first column with a safe floor; the preferred column itself is tried before
		// any ring.
		for (BlockPos column : candidateColumns(preferred, true)) {
			Optional<SafeArrival> arrival = atSurfaceColumn(level, player, column, clearance);
			if (arrival.isPresent())
				return arrival;
		}
		return Optional.empty();
	}

	public static Optional<SafeArrival> atSurfaceColumn(ServerLevel level, ServerPlayer player, BlockPos column) {
		if (level == null || player == null)
			return Optional.empty();
		return atSurfaceColumn(level, player, column, player.getDimensions(Pose.STANDING));
	}

	public static Optional<SafeArrival> atSurfaceColumn(ServerLevel level, ServerPlayer player, BlockPos column,
			EntityDimensions clearance) {
		if (level == null || player == null || column == null)
			return Optional.empty();
		// Y is zero because the footprint checks here compare only X and Z against the world
		// border.
		Vec3 center = new Vec3(column.getX() + 0.5, 0.0, column.getZ() + 0.5);
		if (!validFootprint(level, clearance, center))
			return Optional.empty();
		// Loads every chunk the footprint touches, plus a one-block margin, so the loaded variant
		// can read them.
		loadFootprint(level, clearance.makeBoundingBox(center));
		return atSurfaceColumnLoaded(level, player, column, clearance);
	}

	static Optional<SafeArrival> atSurfaceColumnLoaded(ServerLevel level, ServerPlayer player, BlockPos column) {
		return atSurfaceColumnLoaded(level, player, column, player.getDimensions(Pose.STANDING));
	}

	/**
	 * Returns empty rather than loading when a chunk under the footprint is not in memory.
	 */
	static Optional<SafeArrival> atSurfaceColumnLoaded(ServerLevel level, ServerPlayer player, BlockPos column,
			EntityDimensions clearance) {
		Vec3 center = new Vec3(column.getX() + 0.5, 0.0, column.getZ() + 0.5);
		if (!validFootprint(level, clearance, center) || !footprintLoaded(level, clearance.makeBoundingBox(center)))
			return Optional.empty();
		int motionBlocking = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column.getX(), column.getZ());
		// With a heightmap value of 70 the window is 68 to 86, unless the level bounds cut it.
		// Passing maxY as the preferred height orders the floors from 86 downward.
		double minY = Math.max(level.getMinY() + 1, motionBlocking - 2);
		double maxY = Math.min(level.getMaxY() + 1 - clearance.height(), motionBlocking + 16);
		// Prefer the highest floor in the window around the heightmap.
		for (double y : floorHeights(level, column, minY, maxY, maxY)) {
			Vec3 candidate = new Vec3(column.getX() + 0.5, y, column.getZ() + 0.5);
			if (isSafeLoaded(level, player, candidate, clearance))
				return Optional.of(new SafeArrival(candidate));
		}
		return Optional.empty();
	}

	/**
	 * Unlike isSafeLoaded, this loads the footprint's chunks itself, so it works where those
	 * chunks are not yet in memory.
	 */
	public static boolean isSafe(ServerLevel level, ServerPlayer player, Vec3 position) {
		if (level == null || player == null || !validCoordinates(position))
			return false;
		EntityDimensions dimensions = player.getDimensions(Pose.STANDING);
		AABB box = dimensions.makeBoundingBox(position);
		if (!withinBorder(level, box) || !boundedDimensions(dimensions))
			return false;
		// Runs only after the border and size checks, so out-of-border requests never load chunks.
		loadFootprint(level, box);
		return isSafeLoaded(level, player, position);
	}

	public static boolean isSafeLoaded(ServerLevel level, ServerPlayer player, Vec3 position) {
		return player != null && isSafeLoaded(level, player, position, player.getDimensions(Pose.STANDING));
	}

	/**
	 * The body must fit at both the standing size and the clearance size; entity overlap is tested
	 * only against the clearance box.
	 */
	public static boolean isSafeLoaded(ServerLevel level, ServerPlayer player, Vec3 position,
			EntityDimensions clearance) {
		if (level == null || player == null || !validCoordinates(position) || !boundedDimensions(clearance))
			return false;
		AABB box = clearance.makeBoundingBox(position);
		if (!withinBorder(level, box) || !footprintLoaded(level, box))
			return false;
		// The collision context places the player with feet at position.y, so entity-dependent
		// shapes are judged from that height.
		return safeBlocks(level, position, player.getDimensions(Pose.STANDING), clearance,
						CollisionContext.withPosition(player, position.y))
				&& level.noEntityCollision(player, box);
	}

	/**
	 * When clearance matches the standing size exactly, the second block scan is skipped.
	 */
	static boolean safeBlocks(BlockGetter level, Vec3 position, EntityDimensions actual, EntityDimensions clearance,
			CollisionContext context) {
		return safeBlocks(level, position, actual, context)
				&& ((actual.width() == clearance.width() && actual.height() == clearance.height())
				|| safeBlocks(level, position, clearance, context));
	}

	static boolean safeBlocks(BlockGetter level, Vec3 position, EntityDimensions dimensions, CollisionContext context) {
		if (!validCoordinates(position) || !boundedDimensions(dimensions))
			return false;
		AABB box = dimensions.makeBoundingBox(position);
		// The box must span no lower than one above the level's minimum Y and no higher than one
		// above its maximum Y.
		if (box.minY < level.getMinY() + 1 || box.maxY > level.getMaxY() + 1)
			return false;
		// Box shifted slightly down to detect blocks the body stands on.
		AABB support = box.move(0.0, -SUPPORT_EPSILON, 0.0);
		boolean hasSupport = false;
		for (BlockPos pos : BlockPos.betweenClosed(
				net.minecraft.util.Mth.floor(box.minX) - 1,
				net.minecraft.util.Mth.floor(box.minY) - 1,
				net.minecraft.util.Mth.floor(box.minZ) - 1,
				net.minecraft.util.Mth.floor(box.maxX) + 1,
				net.minecraft.util.Mth.floor(box.maxY) + 1,
				net.minecraft.util.Mth.floor(box.maxZ) + 1)) {
			BlockState state = level.getBlockState(pos);
			// A hazard counts when its full block cube overlaps the body or the support box, so
			// fire or fluids with no collision shape still fail.
			boolean dangerous = hazard(state) && (new AABB(pos).intersects(support) || new AABB(pos).intersects(box));
			if (dangerous)
				return false;
			// The scan reaches one block past the box on every side, so shapes that extend beyond
			// their own block are caught.
			for (AABB raw : state.getCollisionShape(level, pos, context).toAabbs()) {
				AABB shape = raw.move(pos);
				// Example: feet at 64.0 above stone spanning 63 to 64. AABB overlap is strict, so
				// the stone misses the body, but it meets the support box reaching 63.9999 and
				// counts as footing.
				if (shape.intersects(box))
					return false;
				if (shape.intersects(support)) {
					// Snow-layer footing is accepted only when unsafeSnowBase finds an acceptable
					// column beneath it.
					if (state.getBlock() instanceof SnowLayerBlock
							&& unsafeSnowBase(level, pos))
						return false;
					hasSupport = true;
				}
			}
		}
		// False when nothing meets the feet, so mid-air spots fail even with no hazard nearby.
		return hasSupport;
	}

	// Walks down through stacked snow layers; unsafe if a hazard or too much snow lies beneath.
	private static boolean unsafeSnowBase(BlockGetter level, BlockPos snow) {
		BlockPos base = snow.below();
		// The walk stops after 16 blocks or at the level bottom.
		for (int fallDistance = 0; fallDistance < RETURN_VERTICAL_RADIUS && base.getY() >= level.getMinY();
				fallDistance++, base = base.below()) {
			BlockState state = level.getBlockState(base);
			if (hazard(state))
				return true;
			// The first non-snow block, air included, ends the walk as safe.
			if (!(state.getBlock() instanceof SnowLayerBlock))
				return false;
		}
		// Reached only after 16 snow blocks in a row or at the level bottom, and treated as
		// unsafe.
		return true;
	}

	// Collision tops in the column within [minY, maxY], nearest to preferredY first, higher first on ties.
	static List<Double> floorHeights(BlockGetter level, BlockPos column, double minY, double maxY,
			double preferredY) {
		TreeSet<Double> heights = new TreeSet<>();
		// Starts one block below floor(minY), so a block whose top lies exactly at minY is
		// counted; both ends are clamped to the build range.
		int lower = Math.max(level.getMinY(), net.minecraft.util.Mth.floor(minY) - 1);
		int upper = Math.min(level.getMaxY(), net.minecraft.util.Mth.floor(maxY));
		for (int y = lower; y <= upper; y++) {
			BlockPos support = new BlockPos(column.getX(), y, column.getZ());
			BlockState state = level.getBlockState(support);
			// Hazards never become floors, even when they have a collision top.
			if (hazard(state))
				continue;
			// Each box of a shape gives one top, and the TreeSet keeps each distinct top once.
			for (AABB box : state.getCollisionShape(level, support).toAabbs()) {
				double feet = y + box.maxY;
				if (feet >= minY && feet <= maxY)
					heights.add(feet);
			}
		}
		List<Double> ordered = new ArrayList<>(heights);
		// Example: for preferred 70 and floors 69, 70.5 and 71, the order is 70.5 (distance 0.5),
		// then 71 and 69. Those two tie at 1, and the higher 71 goes first.
		ordered.sort(Comparator.comparingDouble((Double y) -> Math.abs(y - preferredY))
				.thenComparing(Comparator.reverseOrder()));
		return ordered;
	}

	static List<BlockPos> candidateColumns(BlockPos center, boolean surface) {
		List<BlockPos> columns = new ArrayList<>(MAX_COLUMNS);
		// Example: a centre of (10, 64, 20) with the surface table gives (10, 0, 20), then (14, 0,
		// 20), (6, 0, 20), (10, 0, 24) and so on; Y is always 0.
		columns.add(new BlockPos(center.getX(), 0, center.getZ()));
		for (int radius : surface ? SURFACE_RADII : NEAR_RADII) {
			for (int[] direction : DIRECTIONS)
				columns.add(new BlockPos(center.getX() + direction[0] * radius, 0,
						center.getZ() + direction[1] * radius));
		}
		return List.copyOf(columns);
	}

	/**
	 * Invalid arguments or a footprint outside the border return false without loading anything.
	 */
	private static boolean loadColumn(ServerLevel level, ServerPlayer player, BlockPos column) {
		if (!validColumn(level, player, column))
			return false;
		loadFootprint(level, player.getDimensions(Pose.STANDING)
				.makeBoundingBox(new Vec3(column.getX() + 0.5, 0.0, column.getZ() + 0.5)));
		return true;
	}

	static boolean validColumn(ServerLevel level, ServerPlayer player, BlockPos column) {
		return level != null && player != null && column != null
				&& validFootprint(level, player, new Vec3(column.getX() + 0.5, 0.0, column.getZ() + 0.5));
	}

	static boolean validFootprint(ServerLevel level, ServerPlayer player, Vec3 position) {
		return level != null && player != null
				&& validFootprint(level, player.getDimensions(Pose.STANDING), position);
	}

	static boolean validFootprint(ServerLevel level, EntityDimensions dimensions, Vec3 position) {
		if (level == null)
			return false;
		return validCoordinates(position) && boundedDimensions(dimensions)
				&& withinBorder(level, dimensions.makeBoundingBox(position));
	}

	/**
	 * getChunkNow gives null for a chunk not fully loaded and never loads one. Subtraction binds
	 * before the shift, so x −0.3 gives block −1, then −2 >> 4 = −1, rounding down even for
	 * negatives.
	 */
	static boolean footprintLoaded(ServerLevel level, AABB box) {
		for (int x = net.minecraft.util.Mth.floor(box.minX) - 1 >> 4;
				x <= net.minecraft.util.Mth.floor(box.maxX) + 1 >> 4; x++) {
			for (int z = net.minecraft.util.Mth.floor(box.minZ) - 1 >> 4;
					z <= net.minecraft.util.Mth.floor(box.maxZ) + 1 >> 4; z++) {
				if (level.getChunkSource().getChunkNow(x, z) == null)
					return false;
			}
		}
		return true;
	}

	/**
	 * getChunk loads or generates each chunk before returning.
	 */
	private static void loadFootprint(ServerLevel level, AABB box) {
		for (int x = net.minecraft.util.Mth.floor(box.minX) - 1 >> 4;
				x <= net.minecraft.util.Mth.floor(box.maxX) + 1 >> 4; x++) {
			for (int z = net.minecraft.util.Mth.floor(box.minZ) - 1 >> 4;
					z <= net.minecraft.util.Mth.floor(box.maxZ) + 1 >> 4; z++)
				level.getChunk(x, z);
		}
	}

	/**
	 * Only X and Z are compared; height limits are checked in safeBlocks.
	 */
	private static boolean withinBorder(ServerLevel level, AABB box) {
		return box.minX >= level.getWorldBorder().getMinX() && box.maxX <= level.getWorldBorder().getMaxX()
				&& box.minZ >= level.getWorldBorder().getMinZ() && box.maxZ <= level.getWorldBorder().getMaxZ();
	}

	/**
	 * Limiting width to (0, 8] and height to (0, 24] bounds how many blocks and chunks one check
	 * scans.
	 */
	private static boolean boundedDimensions(EntityDimensions dimensions) {
		return dimensions != null && dimensions.width() > 0.0F && dimensions.width() <= 8.0F
				&& dimensions.height() > 0.0F && dimensions.height() <= 24.0F;
	}

	/**
	 * NaN, infinite or far-out values fail here before any block or chunk lookup.
	 */
	public static boolean validCoordinates(Vec3 position) {
		return position != null && Double.isFinite(position.x) && Double.isFinite(position.y)
				&& Double.isFinite(position.z) && Math.abs(position.x) < 29_999_984.0
				&& Math.abs(position.z) < 29_999_984.0 && Math.abs(position.y) < 20_000_000.0;
	}

	/**
	 * Any state holding fluid counts, so waterlogged blocks are hazards along with water and lava.
	 * Leaves are matched both by tag and by block class.
	 */
	private static boolean hazard(BlockState state) {
		return !state.getFluidState().isEmpty() || state.is(BlockTags.LEAVES) || state.getBlock() instanceof LeavesBlock
				|| state.is(Blocks.POWDER_SNOW) || state.is(Blocks.MAGMA_BLOCK) || state.is(Blocks.CACTUS)
				|| state.is(Blocks.FIRE) || state.is(Blocks.SOUL_FIRE) || state.is(Blocks.CAMPFIRE)
				|| state.is(Blocks.SOUL_CAMPFIRE) || state.is(Blocks.SWEET_BERRY_BUSH)
				|| state.is(Blocks.POINTED_DRIPSTONE) || state.is(Blocks.WITHER_ROSE);
	}
}
