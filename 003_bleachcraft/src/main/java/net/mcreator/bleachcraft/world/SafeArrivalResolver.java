/*
 * Finds a feet position where a player can stand: resting on a collision surface, overlapping no
 * block collision box or entity, inside the world border and build height, and clear of fluids,
 * leaves and the listed hazard blocks. findNear checks the anchor first, then walks 65 columns in
 * growing rings and tries floors within 16 blocks of the anchor's height, nearest first.
 * findSurface walks wider rings and tries floors near the heightmap top, highest first. Both get
 * floors from floorHeights and check each one through isSafeLoaded and safeBlocks. The public
 * entry points load the chunks under the footprint first, while the Loaded variants use only
 * chunks already in memory and fail otherwise.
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
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Resolves safe feet positions. Every vertical candidate must be supported by a collision face and
 * its collision shapes must not intersect the occupied volume. Leaves, fluids and hazardous
 * blocks are rejected explicitly.
 */
public final class SafeArrivalResolver {
	/**
	 * One centre column plus 8 radii times 8 directions gives 1 + 64 = 65, which is the capacity
	 * candidateColumns reserves.
	 */
	public static final int MAX_COLUMNS = 65;
	/**
	 * Half-height of the feet-height window: findNear searches this far above and below the
	 * anchor, and surface searches this far above the heightmap.
	 */
	public static final int RETURN_VERTICAL_RADIUS = 16;
	/**
	 * A floor whose top equals the feet height only touches the body box, so shifting the box down
	 * by this amount makes that floor overlap the probe and count as support.
	 */
	private static final double SUPPORT_EPSILON = 1.0E-4D;

	/**
	 * Ring radii for findNear, so the farthest axis column is 64 blocks from the anchor.
	 */
	private static final int[] NEAR_RADII = { 1, 2, 4, 8, 16, 24, 32, 64 };
	private static final int[] SURFACE_RADII = { 4, 8, 16, 32, 64, 128, 256, 512 };
	/**
	 * Diagonal entries move the full radius on both axes, so a diagonal column at radius 4 lies at
	 * (+4, +4), about 5.66 blocks away.
	 */
	private static final int[][] DIRECTIONS = { { 1, 0 }, { -1, 0 }, { 0, 1 }, { 0, -1 }, { 1, 1 }, { 1, -1 }, { -1, 1 }, { -1, -1 } };

	private SafeArrivalResolver() {
	}

	/**
	 * Returns the first safe candidate in column order, then floor order, so a closer column wins
	 * even if a farther one has a floor nearer the anchor's height.
	 */
	public static Optional<SafeArrival> findNear(ServerLevel level, ServerPlayer player, Vec3 anchor) {
		if (!validCoordinates(anchor))
			return Optional.empty();
		if (isSafe(level, player, anchor))
			return Optional.of(new SafeArrival(anchor));

		// Computed once from the anchor, so every column uses the same ordering rule.
		boolean anchorInOpenSky = underOpenSky(level, anchor);
		for (BlockPos column : candidateColumns(BlockPos.containing(anchor), false)) {
			if (!loadColumn(level, player, column))
				continue;
			// Feet must be at least one block above the level's minimum Y because safeBlocks
			// rejects bodies below that.
			double minFeet = Math.max(level.getMinY() + 1, anchor.y - RETURN_VERTICAL_RADIUS);
			// Keeps the head at or below maxY + 1; with maxY 319 and a 1.8-tall body, feet can be
			// at most 318.2.
			double maxFeet = Math.min(level.getMaxY() + 1 - player.getDimensions(Pose.STANDING).height(), anchor.y + RETURN_VERTICAL_RADIUS);
			// A column that has no floor inside the window yields an empty list and is skipped.
			for (double feetY : nearFloorHeights(level, column, minFeet, maxFeet, anchor.y, anchorInOpenSky)) {
				Vec3 candidate = new Vec3(column.getX() + 0.5D, feetY, column.getZ() + 0.5D);
				if (isSafe(level, player, candidate))
					return Optional.of(new SafeArrival(candidate));
			}
		}
		return Optional.empty();
	}

	/**
	 * The null checks come before getDimensions so a null player returns empty instead of failing.
	 */
	public static Optional<SafeArrival> findSurface(ServerLevel level, ServerPlayer player, BlockPos center) {
		if (level == null || player == null) return Optional.empty();
		return findSurface(level, player, center, player.getDimensions(Pose.STANDING));
	}

	// Searches the surface rings using the supplied dimensions as the required clearance.
	public static Optional<SafeArrival> findSurface(ServerLevel level, ServerPlayer player, BlockPos center, EntityDimensions candidateBody) {
		for (BlockPos column : candidateColumns(center, true)) {
			Optional<SafeArrival> arrival = atSurfaceColumn(level, player, column, candidateBody);
			if (arrival.isPresent())
				return arrival;
		}
		return Optional.empty();
	}

	/** Validates only the supplied column. */
	public static Optional<SafeArrival> atSurfaceColumn(ServerLevel level, ServerPlayer player, BlockPos column) {
		if (level == null || player == null) return Optional.empty();
		return atSurfaceColumn(level, player, column, player.getDimensions(Pose.STANDING));
	}

	public static Optional<SafeArrival> atSurfaceColumn(ServerLevel level, ServerPlayer player, BlockPos column, EntityDimensions candidateBody) {
		if (level == null || player == null || column == null) return Optional.empty();
		// Y is 0 because this sample only fixes the horizontal footprint used for the border test
		// and the chunk range.
		Vec3 sample = new Vec3(column.getX() + 0.5D, 0.0D, column.getZ() + 0.5D);
		if (!validFootprint(level, candidateBody, sample))
			return Optional.empty();
		// Loads before the Loaded variant runs, so its footprintLoaded check passes for this box.
		loadFootprint(level, candidateBody.makeBoundingBox(sample));
		return atSurfaceColumnLoaded(level, player, column, candidateBody);
	}

	// Does not load chunks; returns empty when the footprint is not already loaded.
	static Optional<SafeArrival> atSurfaceColumnLoaded(ServerLevel level, ServerPlayer player, BlockPos column) {
		return atSurfaceColumnLoaded(level, player, column, player.getDimensions(Pose.STANDING));
	}

	static Optional<SafeArrival> atSurfaceColumnLoaded(ServerLevel level, ServerPlayer player, BlockPos column, EntityDimensions candidateBody) {
		Vec3 sample = new Vec3(column.getX() + 0.5D, 0.0D, column.getZ() + 0.5D);
		if (!validFootprint(level, candidateBody, sample) || !footprintLoaded(level, candidateBody.makeBoundingBox(sample)))
			return Optional.empty();

		// Searches from just below the heightmap surface up to 16 blocks above it, highest floor first.
		int hint = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column.getX(), column.getZ());
		double minFeet = Math.max(level.getMinY() + 1, hint - 2);
		// With a very tall body near the ceiling, maxFeet can fall below minFeet, and the search
		// then finds nothing.
		double maxFeet = Math.min(level.getMaxY() + 1 - candidateBody.height(), hint + RETURN_VERTICAL_RADIUS);
		for (double feetY : floorHeights(level, column, minFeet, maxFeet, maxFeet)) {
			Vec3 candidate = new Vec3(column.getX() + 0.5D, feetY, column.getZ() + 0.5D);
			if (isSafeLoaded(level, player, candidate, candidateBody))
				return Optional.of(new SafeArrival(candidate));
		}
		return Optional.empty();
	}

	/**
	 * Unlike isSafeLoaded, this may force chunks to load before the check.
	 */
	public static boolean isSafe(ServerLevel level, ServerPlayer player, Vec3 feet) {
		if (level == null || player == null || !validCoordinates(feet))
			return false;
		EntityDimensions dimensions = player.getDimensions(Pose.STANDING);
		AABB box = dimensions.makeBoundingBox(feet);
		if (!withinBorder(level, box) || !boundedDimensions(dimensions))
			return false;
		// Loads the chunks under the footprint before checking it.
		loadFootprint(level, box);
		return isSafeLoaded(level, player, feet);
	}

	public static boolean isSafeLoaded(ServerLevel level, ServerPlayer player, Vec3 feet) {
		return player != null && isSafeLoaded(level, player, feet, player.getDimensions(Pose.STANDING));
	}

	/**
	 * Terrain is checked for both the player's standing body and the supplied body, but entity
	 * collision is checked only for the supplied body's box.
	 */
	public static boolean isSafeLoaded(ServerLevel level, ServerPlayer player, Vec3 feet, EntityDimensions dimensions) {
		if (level == null || player == null || !validCoordinates(feet) || !boundedDimensions(dimensions))
			return false;
		AABB box = dimensions.makeBoundingBox(feet);
		return withinBorder(level, box) && footprintLoaded(level, box)
				&& safeBlocks(level, feet, player.getDimensions(Pose.STANDING), dimensions, CollisionContext.withPosition(player, feet.y))
				&& level.noEntityCollision(player, box);
	}

	/**
	 * Validates terrain for both the standing body and the clearance body.
	 */
	static boolean safeBlocks(BlockGetter level, Vec3 feet, EntityDimensions standing, EntityDimensions clearance, CollisionContext context) {
		// Equal dimensions need only one check.
		if (standing.width() == clearance.width() && standing.height() == clearance.height()) {
			return safeBlocks(level, feet, standing, context);
		}
		return safeBlocks(level, feet, standing, context) && safeBlocks(level, feet, clearance, context);
	}

	/**
	 * Scans every block in the body's block range widened by one on each side. Any hazard
	 * overlapping the body or the probe rejects, and so does any collision box overlapping the
	 * body. At least one box must touch the probe for the position to count as supported.
	 */
	static boolean safeBlocks(BlockGetter level, Vec3 feet, EntityDimensions dimensions, CollisionContext context) {
		if (!validCoordinates(feet) || !boundedDimensions(dimensions))
			return false;
		AABB body = dimensions.makeBoundingBox(feet);
		// The body must stay inside the level's build height.
		if (body.minY < level.getMinY() + 1 || body.maxY > level.getMaxY() + 1)
			return false;
		// The probe is the body box lowered by SUPPORT_EPSILON, so it reaches only surfaces
		// directly under the feet.
		AABB supportProbe = body.move(0.0D, -SUPPORT_EPSILON, 0.0D);
		boolean supported = false;
		for (BlockPos pos : BlockPos.betweenClosed(Mth.floor(body.minX) - 1, Mth.floor(body.minY) - 1, Mth.floor(body.minZ) - 1, Mth.floor(body.maxX) + 1,
				Mth.floor(body.maxY) + 1, Mth.floor(body.maxZ) + 1)) {
			BlockState state = level.getBlockState(pos);
			// Hazards are tested against the whole block cube, not their collision shape, so fire
			// or fluid with no collision still rejects the spot.
			if (hazard(state) && (new AABB(pos).intersects(supportProbe) || new AABB(pos).intersects(body)))
				return false;
			VoxelShape collision = state.getCollisionShape(level, pos, context);
			for (AABB localBox : collision.toAabbs()) {
				AABB shape = localBox.move(pos);
				if (shape.intersects(body))
					return false;
				if (shape.intersects(supportProbe)) {
					// A collision-producing snow layer above hazardous terrain is not a support surface.
					if (state.getBlock() instanceof SnowLayerBlock && unsafeSnowBase(level, pos))
						return false;
					supported = true;
				}
			}
		}
		return supported;
	}

	/**
	 * Walks down through stacked snow layers for up to 16 blocks; the first block that is neither
	 * snow nor a hazard means the snow is safe to stand on.
	 */
	private static boolean unsafeSnowBase(BlockGetter level, BlockPos snow) {
		BlockPos base = snow.below();
		for (int checked = 0; checked < 16 && base.getY() >= level.getMinY(); checked++, base = base.below()) {
			BlockState state = level.getBlockState(base);
			if (hazard(state))
				return true;
			if (!(state.getBlock() instanceof SnowLayerBlock))
				return false;
		}
		// A snow stack deeper than 16 blocks, or one reaching the bottom of the level, is rejected.
		return true;
	}

	/**
	 * Each non-hazard block in the column adds a candidate feet height for every collision box it
	 * has: its Y plus that box's top. A slab at y 63 gives 63.5, and a full block there gives
	 * 64.0. The TreeSet removes duplicate heights. Only the column itself is read here; the blocks
	 * around it are left to safeBlocks.
	 */
	static List<Double> floorHeights(BlockGetter level, BlockPos column, double minFeet, double maxFeet, double preferredY) {
		TreeSet<Double> floors = new TreeSet<>();
		// Include the block below the lowest acceptable feet level so each collision top is observed.
		for (int y = Math.max(level.getMinY(), Mth.floor(minFeet) - 1); y <= Math.min(level.getMaxY(), Mth.floor(maxFeet)); ++y) {
			BlockPos pos = new BlockPos(column.getX(), y, column.getZ());
			BlockState state = level.getBlockState(pos);
			if (hazard(state))
				continue;
			for (AABB local : state.getCollisionShape(level, pos).toAabbs()) {
				double feetY = y + local.maxY;
				if (feetY >= minFeet && feetY <= maxFeet)
					floors.add(feetY);
			}
		}
		List<Double> candidates = new ArrayList<>(floors);
		// Closest to the preferred height first; ties go to the higher floor.
		candidates.sort(Comparator.comparingDouble((Double feetY) -> Math.abs(feetY - preferredY)).thenComparing(Comparator.reverseOrder()));
		return candidates;
	}

	/**
	 * When the anchor is under open sky, floors at or above one block below the column's surface are
	 * tried before lower floors; otherwise the plain distance ordering is kept.
	 */
	static List<Double> nearFloorHeights(ServerLevel level, BlockPos column, double minFeet, double maxFeet, double anchorY, boolean anchorInOpenSky) {
		// With the anchor under a roof, floors keep plain distance order, so a cave anchor stays
		// in its cave.
		List<Double> all = floorHeights(level, column, minFeet, maxFeet, anchorY);
		if (!anchorInOpenSky)
			return all;
		// With a surface of 65, feet heights of 64 and up go first, and each group keeps its
		// distance order from floorHeights.
		int surface = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column.getX(), column.getZ());
		List<Double> connected = new ArrayList<>(all.size());
		for (double feetY : all) {
			if (feetY >= surface - 1)
				connected.add(feetY);
		}
		for (double feetY : all) {
			if (feetY < surface - 1)
				connected.add(feetY);
		}
		return connected;
	}

	/**
	 * True when the position is at most two blocks below the heightmap surface. The height map ignores
	 * leaves.
	 */
	static boolean underOpenSky(ServerLevel level, Vec3 position) {
		// For example, with a surface of 70, y 68 counts as open sky but y 67.9 does not.
		int surface = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Mth.floor(position.x), Mth.floor(position.z));
		return position.y >= surface - 2;
	}

	/**
	 * The centre comes first, then each radius in turn with all eight directions, so inner rings
	 * are always tried first. Y is set to 0 because callers use only X and Z, and the returned
	 * list cannot be modified.
	 */
	static List<BlockPos> candidateColumns(BlockPos center, boolean surfaceRings) {
		List<BlockPos> columns = new ArrayList<>(MAX_COLUMNS);
		columns.add(new BlockPos(center.getX(), 0, center.getZ()));
		for (int radius : surfaceRings ? SURFACE_RADII : NEAR_RADII) {
			for (int[] direction : DIRECTIONS)
				columns.add(new BlockPos(center.getX() + direction[0] * radius, 0, center.getZ() + direction[1] * radius));
		}
		return List.copyOf(columns);
	}

	/**
	 * Returns false without loading anything when the footprint is out of bounds, so findNear
	 * skips that column.
	 */
	private static boolean loadColumn(ServerLevel level, ServerPlayer player, BlockPos column) {
		if (!validColumn(level, player, column))
			return false;
		Vec3 sample = new Vec3(column.getX() + 0.5D, 0.0D, column.getZ() + 0.5D);
		loadFootprint(level, player.getDimensions(Pose.STANDING).makeBoundingBox(sample));
		return true;
	}

	static boolean validColumn(ServerLevel level, ServerPlayer player, BlockPos column) {
		// The sample uses Y 0, so only horizontal bounds and the body size are tested here.
		return level != null && player != null && column != null && validFootprint(level, player,
				new Vec3(column.getX() + 0.5D, 0.0D, column.getZ() + 0.5D));
	}

	static boolean validFootprint(ServerLevel level, ServerPlayer player, Vec3 sample) {
		return level != null && player != null && validFootprint(level, player.getDimensions(Pose.STANDING), sample);
	}

	static boolean validFootprint(ServerLevel level, EntityDimensions dimensions, Vec3 sample) {
		return level != null && validCoordinates(sample) && boundedDimensions(dimensions) && withinBorder(level, dimensions.makeBoundingBox(sample));
	}

	static boolean footprintLoaded(ServerLevel level, AABB box) {
		// Includes a one-block margin around the box.
		int minChunkX = (Mth.floor(box.minX) - 1) >> 4;
		int maxChunkX = (Mth.floor(box.maxX) + 1) >> 4;
		int minChunkZ = (Mth.floor(box.minZ) - 1) >> 4;
		int maxChunkZ = (Mth.floor(box.maxZ) + 1) >> 4;
		for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
			for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
				// getChunkNow returns null for a chunk not currently loaded, so this check never
				// triggers a load.
				if (level.getChunkSource().getChunkNow(chunkX, chunkZ) == null)
					return false;
			}
		}
		return true;
	}

	/**
	 * Covers the same one-block-margin chunk range as footprintLoaded, using getChunk so those
	 * chunks are brought into memory.
	 */
	private static void loadFootprint(ServerLevel level, AABB box) {
		int minChunkX = (Mth.floor(box.minX) - 1) >> 4;
		int maxChunkX = (Mth.floor(box.maxX) + 1) >> 4;
		int minChunkZ = (Mth.floor(box.minZ) - 1) >> 4;
		int maxChunkZ = (Mth.floor(box.maxZ) + 1) >> 4;
		for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
			for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++)
				level.getChunk(chunkX, chunkZ);
		}
	}

	/**
	 * Only horizontal extents are compared; vertical limits are enforced in safeBlocks.
	 */
	private static boolean withinBorder(ServerLevel level, AABB box) {
		return box.minX >= level.getWorldBorder().getMinX() && box.maxX <= level.getWorldBorder().getMaxX()
				&& box.minZ >= level.getWorldBorder().getMinZ() && box.maxZ <= level.getWorldBorder().getMaxZ();
	}

	private static boolean boundedDimensions(EntityDimensions dimensions) {
		// Caps the body at 8 wide and 24 tall, which keeps the block scan in safeBlocks small;
		// zero or negative sizes are rejected.
		return dimensions != null && dimensions.width() > 0.0F && dimensions.width() <= 8.0F && dimensions.height() > 0.0F && dimensions.height() <= 24.0F;
	}

	public static boolean validCoordinates(Vec3 position) {
		// NaN and infinite coordinates fail here before any block lookup.
		if (position == null || !Double.isFinite(position.x) || !Double.isFinite(position.y) || !Double.isFinite(position.z))
			return false;
		// Keeps positions inside fixed horizontal and vertical coordinate limits.
		return Math.abs(position.x) < 29_999_984.0D && Math.abs(position.z) < 29_999_984.0D && Math.abs(position.y) < 20_000_000.0D;
	}

	private static boolean hazard(BlockState state) {
		// A non-empty fluid state catches waterlogged blocks as well as plain fluids, and leaves
		// are matched both by tag and by block class.
		return !state.getFluidState().isEmpty() || state.is(BlockTags.LEAVES) || state.getBlock() instanceof LeavesBlock
				|| state.is(Blocks.POWDER_SNOW) || state.is(Blocks.MAGMA_BLOCK) || state.is(Blocks.CACTUS) || state.is(Blocks.FIRE)
				|| state.is(Blocks.SOUL_FIRE) || state.is(Blocks.CAMPFIRE) || state.is(Blocks.SOUL_CAMPFIRE) || state.is(Blocks.SWEET_BERRY_BUSH)
				|| state.is(Blocks.POINTED_DRIPSTONE) || state.is(Blocks.WITHER_ROSE);
	}
}
