package net.mcreator.bleachcraft.entity.hollow.combat;

import it.unimi.dsi.fastutil.longs.Long2BooleanOpenHashMap;

import java.util.LinkedHashMap;
import java.util.List;

import net.mcreator.bleachcraft.entity.BawaBawaEntity;
import net.mcreator.bleachcraft.entity.bawa.BawaGroundFooting;
import net.mcreator.bleachcraft.entity.hollow.NeutralHollowEntity;
import net.mcreator.bleachcraft.entity.hollow.spider.SpiderHollowEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.PathNavigationRegion;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

public final class CombatGroundNavigation extends GroundPathNavigation {
	private @Nullable BlockPos routeTarget;
	private long nextLookahead;
	private long nextWideSearch;
	private boolean reversiblePaths;
	// Waypoints excluded from routing, mapped to the game time at which the exclusion expires.
	private final LinkedHashMap<BlockPos, Long> blockedWaypoints = new LinkedHashMap<>();

	// When the mob is pressed against a wall close to its next waypoint, exclude that waypoint from
	// routing for a while so the next search goes around it. Only the eight most recent are kept.
	public void avoidBlockedWaypoint() {
		if (!mob.horizontalCollision || path == null || path.isDone()) return;
		Vec3 waypoint = path.getNextEntityPos(mob);
		if (waypoint.subtract(mob.position()).horizontalDistance() <= Math.max(2, mob.getBbWidth() + 1)) {
			Node blocked = path.getNextNode();
			blockedWaypoints.put(new BlockPos(blocked.x, blocked.y, blocked.z), level.getGameTime() + 160);
			while (blockedWaypoints.size() > 8) blockedWaypoints.remove(blockedWaypoints.keySet().iterator().next());
		}
	}
	public void reversiblePaths(boolean required) { reversiblePaths = required; }
	private boolean clearSegment(Vec3 destination) { return clearWalk(mob, destination) && (!reversiblePaths || clearWalk(mob, destination, mob.position())); }

	public CombatGroundNavigation(Mob mob, Level level) { super(mob, level); }

	@Override protected PathFinder createPathFinder(int maxVisitedNodes) {
		this.nodeEvaluator = new WalkNodeEvaluator() {
			private List<AABB> allies = List.of();
			@Override public void prepare(PathNavigationRegion level, Mob mob) {
				super.prepare(level, mob);
				allies = mob.level().getEntities(mob, mob.getBoundingBox().inflate(24), entity -> entity instanceof TacticalCombatant && entity.isAlive())
						.stream().map(entity -> entity.getBoundingBox().inflate(0.15)).toList();
			}
			@Override public int getNeighbors(Node[] neighbors, Node node) {
				// Expired exclusions are dropped here, on every neighbour expansion, so
				// blockedWaypoints only holds entries whose expiry time is still ahead.
				blockedWaypoints.values().removeIf(until -> until <= level.getGameTime());
				// Filter the vanilla neighbours: blocked waypoints, steep drops, spider body clearance and allies.
				int count = super.getNeighbors(neighbors, node), found = 0;
				// Cell offset of a centered body: (int)(width + 1) * 0.5, e.g. width 0.6 gives 0.5
				// (cell center) and width 2.4 gives 1.5, the middle of a 3-cell footprint.
				double landingInset = (int) (mob.getBbWidth() + 1) * 0.5;
				for (int i = 0; i < count; i++) {
					Node neighbor = neighbors[i];
					if (blockedWaypoints.containsKey(new BlockPos(neighbor.x, neighbor.y, neighbor.z))) continue;
					// Drops larger than max(1.125, step height) are refused, so a route demanded
					// to be reversible can always be walked back up.
					if ((reversiblePaths || mob instanceof SpiderHollowEntity) && node.y - neighbor.y > Math.max(1.125, mob.maxUpStep())) continue;
					Vec3 reached = new Vec3(neighbor.x + landingInset, neighbor.y, neighbor.z + landingInset);
					if (mob instanceof SpiderHollowEntity spider) {
						Vec3 origin = new Vec3(node.x + landingInset, node.y, node.z + landingInset);
						float targetYaw = FishboneCombatReach.facing(origin, reached);
						boolean valid = spider.routeBodyClear(reached, targetYaw);
						// Sample the body along the turn from the incoming heading; if that fails, accept the
						// step only as a straight walk at the current yaw, with a cost penalty.
						float sourceYaw = mob.getYRot();
						if (node.cameFrom != null) {
							Vec3 previous = new Vec3(node.cameFrom.x + landingInset, node.cameFrom.y, node.cameFrom.z + landingInset);
							sourceYaw = FishboneCombatReach.facing(previous, origin);
						}
						float sweep = Mth.wrapDegrees(targetYaw - sourceYaw);
						// Samples at a quarter, half and three quarters of the turn; the full turn
						// was already checked at the neighbour itself.
						if (valid) for (int sample = 1; sample < 4; sample++) {
							if (!spider.routeBodyClear(origin, sourceYaw + sweep * sample / 4f)) { valid = false; break; }
						}
						if (!valid && (!spider.routeBodyClear(origin, mob.getYRot()) || !spider.routeBodyClear(reached, mob.getYRot())
								|| !clearWalk(mob, origin, reached))) continue;
						// A cost malus is only ever raised here, never lowered, so a higher
						// penalty set by the vanilla evaluator survives.
						if (!valid) neighbor.costMalus = Math.max(neighbor.costMalus, 2f);
					}
					// Penalize moving into an ally's body, unless already overlapping it and moving away.
					AABB body = mob.getBoundingBox().move(reached.subtract(mob.position()));
					boolean reserved = false;
					// An ally already overlapped is only counted when the step brings the body
					// closer to its center, so a mob wedged into an ally can still route out.
					for (AABB ally : allies) if (body.intersects(ally) && (!mob.getBoundingBox().intersects(ally) || reached.distanceToSqr(ally.getCenter()) < mob.position().distanceToSqr(ally.getCenter()))) { reserved = true; break; }
					// 12 is well above the turn penalty of 2, so an ally's body is avoided more
					// strongly than an awkward spider turn.
					if (reserved) neighbor.costMalus = Math.max(neighbor.costMalus, 12f);
					neighbors[found++] = neighbor;
				}
				return found;
			}
			@Override public void done() { allies = List.of(); super.done(); }
			@Override public Node getStart() {
				Node fallback = super.getStart();
				// Wide grounded mobs start from the nearest surrounding cell whose centered body can be reached.
				if (mob.getBbWidth() <= 0.75 || !mob.onGround()) return fallback;
				double inset = (int) (mob.getBbWidth() + 1) * 0.5;
				int baseX = Mth.floor(mob.getX() - inset), baseZ = Mth.floor(mob.getZ() - inset);
				BlockPos best = null; double bestDistance = Double.POSITIVE_INFINITY;
				// The four cells examined are the 2x2 block around the centered footprint's
				// corner; the closest one that can be started from and reached by a clear walk
				// wins.
				for (int x = 0; x <= 1; x++) for (int z = 0; z <= 1; z++) {
					BlockPos candidate = new BlockPos(baseX + x, fallback.y, baseZ + z);
					Vec3 center = new Vec3(candidate.getX() + inset, fallback.y, candidate.getZ() + inset);
					double distance = center.distanceToSqr(mob.position());
					if (distance < bestDistance && canStartAt(candidate) && clearWalk(mob, center)) { best = candidate; bestDistance = distance; }
				}
				return best == null ? fallback : getStartNode(best);
			}
		};
		// Very wide mobs search at most 96 nodes and spiders at most SPIDER_NODES, never more than
		// the caller's limit.
		return new PathFinder(this.nodeEvaluator, mob.getBbWidth() > 6 ? Math.min(maxVisitedNodes, 96) : mob instanceof SpiderHollowEntity ? Math.min(maxVisitedNodes, SPIDER_NODES) : maxVisitedNodes);
	}

	static final int SPIDER_NODES = 160, SPIDER_SEARCH_SPACING = 10;
	private static long spiderSearchTick = Long.MIN_VALUE;

	@Override public @Nullable Path createPath(BlockPos target, int accuracy) {
		// Rate-limit searches for very wide mobs.
		if (mob.getBbWidth() > 6 && mob.tickCount > 0) {
			var time = level.getGameTime();
			if (time < nextWideSearch) return null;
			// A wide mob searches at most once every 4 game ticks; calls in between return null
			// and leave the current path alone.
			nextWideSearch = time + 4;
		}
		// At most one spider search per game tick across all spiders, and a spacing per spider.
		if (mob instanceof SpiderHollowEntity && mob.tickCount > 0) {
			var time = level.getGameTime();
			// spiderSearchTick is static, so it is shared by every spider in every level; only the
			// first spider to search in a given game tick gets through, the rest return null and
			// try again on a later tick.
			if (time < nextWideSearch || spiderSearchTick == time) return null;
			nextWideSearch = time + SPIDER_SEARCH_SPACING;
			spiderSearchTick = time;
		}
		var previous = path;
		try {
			// Clear the current path so the search is not short-circuited into reusing it; it is
			// restored afterwards, so a failed search never replaces it.
			path = null;
			// super.createPath returns the current path unchanged when it already ends at the
			// target, so path is nulled first; the finally block puts the old path back whether
			// the search succeeds, returns null or throws, and the caller decides whether to
			// install the new one.
			return super.createPath(target, accuracy);
		} finally {
			path = previous;
		}
	}

	@Override public boolean moveTo(@Nullable Path navigationPath, double speedModifier) {
		boolean starting = super.moveTo(navigationPath, speedModifier);
		// routeTarget is only recorded when the path was actually accepted, so recomputePath keeps
		// aiming at the last route that started.
		if (starting) routeTarget = navigationPath.getTarget();
		return starting;
	}

	@Override public void stop() { super.stop(); routeTarget = null; hasDelayedRecomputation = false; }

	@Override public void recomputePath() {
		if (routeTarget == null) return;
		// Recompute no more than once every 20 game ticks; a request inside that window is
		// remembered in hasDelayedRecomputation instead.
		if (level.getGameTime() - timeLastRecompute > 20 && canUpdatePath()) {
			var recomputed = createPath(routeTarget, 0);
			// A rate-limited or failed search returns null, so the current path is kept rather
			// than cleared.
			if (recomputed != null) path = recomputed;
			timeLastRecompute = level.getGameTime();
			hasDelayedRecomputation = false;
		} else hasDelayedRecomputation = true;
	}

	// Length of the remaining route, measured from the mob's position through the remaining waypoints.
	public double remainingDistance() {
		if (path == null || path.isDone()) return 0;
		double remaining = 0;
		Vec3 current = mob.position();
		for (int node = path.getNextNodeIndex(); node < path.getNodeCount(); node++) {
			Vec3 next = path.getEntityPosAtNode(mob, node);
			remaining += current.distanceTo(next);
			current = next;
		}
		return remaining;
	}

	// True when there is no path left or only its last waypoint remains.
	public boolean finalWaypoint() { return path == null || path.isDone() || path.getNextNodeIndex() >= path.getNodeCount() - 1; }

	@Override protected void followThePath() {
		if (path == null || path.isDone()) return;
		// Neutral hollows escaping water measure progress from their actual position with a looser vertical tolerance.
		boolean escapingWater = mob instanceof NeutralHollowEntity duo && duo.escapingWater();
		Vec3 mobPos = escapingWater ? mob.position() : getTempMobPos();
		Vec3 waypoint = path.getNextEntityPos(mob);
		// Reset every tick because the vanilla follower widens this field with the mob's size.
		this.maxDistanceToWaypoint = 0.6f;
		int nodeIndex = path.getNextNodeIndex();
		// Spiders may count a waypoint as reached while up to one step above it.
		boolean climbing = mob instanceof SpiderHollowEntity && mobPos.y >= waypoint.y && mobPos.y - waypoint.y <= 1.125;
		// 0.36 is 0.6 squared, matching the 0.6 horizontal waypoint tolerance.
		boolean arrived = mobPos.subtract(waypoint).horizontalDistanceSqr() <= 0.36
				&& (climbing || Math.abs(mobPos.y - waypoint.y) < (escapingWater ? 1.5 : 0.75));
		// A waypoint that was passed without being entered is also skipped, provided the following
		// segment is walkable and free of allies.
		boolean reconciled = nodeIndex > 0 && nodeIndex + 1 < path.getNodeCount()
				&& GroundRouteProgress.passed(path.getEntityPosAtNode(mob, nodeIndex - 1), waypoint, mobPos, 0.85)
				&& clearSegment(path.getEntityPosAtNode(mob, nodeIndex + 1)) && clearAllies(mob, path.getEntityPosAtNode(mob, nodeIndex + 1));
		// The start node is left once close to it and the next segment is walkable.
		boolean leavingStart = nodeIndex == 0 && nodeIndex + 1 < path.getNodeCount() && mobPos.distanceToSqr(waypoint) < 2.25
				&& clearSegment(path.getEntityPosAtNode(mob, nodeIndex + 1));
		if (arrived || reconciled || leavingStart) path.advance();
		// Every few ticks, skip ahead to the farthest of the next five waypoints that is within six blocks
		// and reachable by a clear straight walk.
		if (!path.isDone() && level.getGameTime() >= nextLookahead) {
			// The lookahead runs at most once every 4 game ticks because each candidate costs a
			// full walk and ally sweep.
			nextLookahead = level.getGameTime() + 4;
			int start = path.getNextNodeIndex();
			// Searches backwards from at most five waypoints ahead, never past the last node, so
			// the first clear candidate is the farthest; 36 is six blocks squared.
			for (int far = Math.min(path.getNodeCount() - 1, start + 5); far > start; far--) {
				Vec3 candidate = path.getEntityPosAtNode(mob, far);
				if (mobPos.subtract(candidate).horizontalDistanceSqr() <= 36 && clearSegment(candidate) && clearAllies(mob, candidate)) { path.setNextNodeIndex(far); break; }
			}
		}
		doStuckDetection(mobPos);
	}

	public static @Nullable Vec3 groundPosition(Mob mob, Vec3 requested) { return groundPosition(mob, requested, 0.1); }

	public static @Nullable Vec3 groundPosition(Mob mob, Vec3 requested, double allowedStep) { return groundPosition(mob, requested, allowedStep, false); }

	private static @Nullable Vec3 groundPosition(Mob mob, Vec3 requested, double allowedStep, boolean allowInitiallyUnsafeFooting) {
		// Probe the support under the footprint's center and four corners; the center must be supported.
		double radius = Math.max(0.1, mob.getBbWidth() * 0.5 - allowedStep);
		boolean spider = mob instanceof SpiderHollowEntity;
		double highest = Double.NEGATIVE_INFINITY, lowest = Double.POSITIVE_INFINITY; int supports = 0;
		for (double[] offset : new double[][]{{0, 0}, {-radius, -radius}, {radius, -radius}, {-radius, radius}, {radius, radius}}) {
			double local = surface(mob, requested.x + offset[0], requested.z + offset[1], requested.y);
			if (Double.isFinite(local)) { supports++; highest = Math.max(highest, local); lowest = Math.min(lowest, local); }
			else if (offset[0] == 0 && offset[1] == 0) return null;
		}
		boolean tolerateLevelSplit = mob instanceof BawaBawaEntity;
		if (mob instanceof BawaBawaEntity bawa && (bawa.usesCombatFooting() && !BawaGroundFooting.supported(highest, lowest))) {
			// Unsupported footing is only accepted as an escape from the footing Bawa currently stands on.
			double currentHighest = Double.NEGATIVE_INFINITY, currentLowest = Double.POSITIVE_INFINITY;
			for (double[] offset : new double[][]{{0, 0}, {-radius, -radius}, {radius, -radius}, {-radius, radius}, {radius, radius}}) {
				double current = surface(mob, mob.getX() + offset[0], mob.getZ() + offset[1], mob.getY());
				if (!Double.isFinite(current)) return null;
				currentHighest = Math.max(currentHighest, current);
				currentLowest = Math.min(currentLowest, current);
			}
			// The current footing's split is passed so the escape check can compare the new
			// footing against the old.
			if (!BawaGroundFooting.escape(highest, lowest, mob.getY(), currentHighest - currentLowest)) return null;
		}
		// The height split between the highest and lowest support is capped at step height plus
		// one, at most 3, or 10 for Bawa; the result stands on the highest support.
		if (supports < 3 || (!allowInitiallyUnsafeFooting && highest - lowest > (tolerateLevelSplit ? 10f : Math.min(3f, mob.maxUpStep() + 1)))) return null;
		var result = new Vec3(requested.x, highest, requested.z);
		if (mob instanceof BawaBawaEntity bawaBody && !bawaBody.safeGroundStep(mob.position(), result)) return null;
		if (clearBody(mob, result)) return result;
		// Bawa and spiders may instead stand on top of a collision box inside their body, if it is within step height.
		if (tolerateLevelSplit || spider) {
			AABB bounds = mob.getBoundingBox().move(result.subtract(mob.position())).deflate(0.01);
			if (!mob.level().hasChunksAt(BlockPos.containing(bounds.minX, bounds.minY, bounds.minZ), BlockPos.containing(bounds.maxX, bounds.maxY, bounds.maxZ))) return null;
			double top = highest;
			for (VoxelShape shape : mob.level().getBlockCollisions(mob, bounds)) for (AABB box : shape.toAabbs()) top = Math.max(top, box.maxY);
			// A raised top must still be within step height of the requested height and higher
			// than the found surface, or it is rejected.
			if (top <= requested.y + mob.maxUpStep() + 0.01 && top > highest) {
				Vec3 raised = new Vec3(result.x, top, result.z);
				if (mob instanceof BawaBawaEntity bawaRaised && (bawaRaised.usesCombatFooting()
						&& (!BawaGroundFooting.supported(top, lowest) || !bawaRaised.safeGroundStep(mob.position(), raised)))) return null;
				if (clearBody(mob, raised)) return raised;
			}
		}
		return null;
	}

	// Hazard probes cached per game tick, keyed by support position.
	private final Long2BooleanOpenHashMap hazards = new Long2BooleanOpenHashMap();
	private long hazardTick = Long.MIN_VALUE;

	private boolean hazardAbove(BlockPos support) {
		long tick = level.getGameTime();
		// The cache is emptied every new game tick, and also past 8192 entries to bound its memory
		// within one busy tick.
		if (tick != hazardTick || hazards.size() > 8192) {
			hazards.clear();
			hazardTick = tick;
		}
		long key = support.asLong();
		if (hazards.containsKey(key)) return hazards.get(key);
		boolean hazard = hazard(mob, support);
		hazards.put(key, hazard);
		return hazard;
	}

	private static boolean hazard(Mob mob, BlockPos support) {
		// Fire, damaging blocks and lava in or next to the space above the support make it unsafe.
		var above = WalkNodeEvaluator.getPathTypeStatic(mob, support.above());
		return above == PathType.FIRE || above == PathType.DAMAGING || above == PathType.FIRE_IN_NEIGHBOR
				|| above == PathType.DAMAGING_IN_NEIGHBOR || above == PathType.LAVA;
	}

	private static double surface(Mob mob, double x, double z, double aroundY) {
		// Scan from step height above down to the allowed drop: ten blocks for Bawa, at most three otherwise.
		double fallAllowance = mob instanceof BawaBawaEntity ? 10 : Math.min(3, mob.getMaxFallDistance());
		// The 0.01 margin keeps a support exactly at step height inside the scan despite
		// floating-point error.
		int scanTop = Mth.floor(aroundY + mob.maxUpStep() + 0.01), scanBottom = Mth.floor(aroundY - fallAllowance);
		for (int y = scanTop; y >= scanBottom; y--) {
			var support = BlockPos.containing(x, y, z);
			// Unloaded chunks read as no support, so routes never lead into them.
			if (!mob.level().hasChunkAt(support)) return Double.NaN;
			var state = mob.level().getBlockState(support);
			if (mob.getNavigation() instanceof CombatGroundNavigation navigation ? navigation.hazardAbove(support) : hazard(mob, support)) return Double.NaN;
			// Fluids and these contact-damaging blocks count as no support rather than being
			// stepped over.
			if (!state.getFluidState().isEmpty() || state.is(Blocks.MAGMA_BLOCK) || state.is(Blocks.CAMPFIRE) || state.is(Blocks.SOUL_CAMPFIRE) || state.is(Blocks.CACTUS) || state.is(Blocks.POWDER_SNOW)) return Double.NaN;
			VoxelShape shape = state.getCollisionShape(mob.level(), support);
			for (AABB box : shape.toAabbs()) {
				// Only a collision box under the probe's own x and z counts, so a partial block
				// such as a slab edge beside the probe is ignored.
				if (x - support.getX() < box.minX || x - support.getX() > box.maxX || z - support.getZ() < box.minZ || z - support.getZ() > box.maxZ) continue;
				double top = y + box.maxY;
				// Only a top within the scanned height range counts as support.
				if (top <= aroundY + mob.maxUpStep() + 0.01 && top >= aroundY - fallAllowance) return top;
			}
		}
		return Double.NaN;
	}

	public static boolean levelSupport(Mob mob, Vec3 position) {
		double radius = Math.max(0.1, mob.getBbWidth() * 0.5 - 0.1);
		int supports = 0;
		for (double[] offset : new double[][]{{0, 0}, {-radius, -radius}, {radius, -radius}, {-radius, radius}, {radius, radius}}) {
			double support = surface(mob, position.x + offset[0], position.z + offset[1], position.y);
			// Level support means the surface is within 0.125 of the requested height; a step or
			// drop does not count.
			if (Double.isFinite(support) && Math.abs(support - position.y) < 0.125) supports++;
			else if (offset[0] == 0 && offset[1] == 0) return false;
		}
		return supports >= 3;
	}

	private static boolean clearBody(Mob mob, Vec3 leapPos) {
		// Deflating by 0.01 keeps the body from colliding with floors and walls it merely touches.
		AABB body = mob.getBoundingBox().move(leapPos.subtract(mob.position())).deflate(0.01);
		if (!mob.level().hasChunksAt(BlockPos.containing(body.minX, body.minY, body.minZ), BlockPos.containing(body.maxX, body.maxY, body.maxZ))
				|| !mob.level().getWorldBorder().isWithinBounds(body) || mob.level().containsAnyLiquid(body)) return false;
		if (mob instanceof SpiderHollowEntity spider && !spider.terrainClear(leapPos)) return false;
		return !mob.level().getBlockCollisions(mob, body).iterator().hasNext();
	}

	public static boolean clearWalk(Mob mob, Vec3 target) { return clearWalk(mob, mob.position(), target); }

	public static boolean clearWalk(Mob mob, Vec3 from, Vec3 target) {
		return clearWalk(mob, from, target, 0.1);
	}

	// Walks the straight line in quarter-block steps, following the ground and checking the body at each
	// step height change. A neutral hollow standing on footing that no longer qualifies may still walk off it.
	public static boolean clearWalk(Mob mob, Vec3 from, Vec3 target, double allowedFoundationSeparation) {
		Vec3 ground = target.subtract(from);
		// Walks over six blocks horizontally are refused outright, which also bounds the step
		// count to 24.
		if (ground.horizontalDistanceSqr() > 36) return false;
		// Quarter-block steps: a 2.5-block walk is checked at 10 points.
		int steps = Math.max(1, (int) Math.ceil(ground.horizontalDistance() * 4));
		boolean allowedUnsafeFooting = false, seekingFooting = false;
		Vec3 previous = from;
		// Only the horizontal position is interpolated; the height comes from the ground found at each step.
		for (int step = 1; step <= steps; step++) {
			Vec3 flat = from.add(ground.scale(step / (double) steps));
			Vec3 point = new Vec3(flat.x, previous.y, flat.z);
			Vec3 current = groundPosition(mob, point, allowedFoundationSeparation, allowedUnsafeFooting);
			if (current == null && !seekingFooting && mob instanceof NeutralHollowEntity && mob.onGround()) {
				seekingFooting = true;
				// Unsafe footing is only allowed when the start itself fails as ground yet the
				// body is clear there, and this is decided once per walk.
				allowedUnsafeFooting = groundPosition(mob, from, allowedFoundationSeparation) == null && clearBody(mob, from);
				if (allowedUnsafeFooting) current = groundPosition(mob, point, allowedFoundationSeparation, true);
			}
			// Each step may climb at most step height and drop at most three blocks, or the mob's
			// fall distance if smaller.
			if (current == null || current.y - previous.y > mob.maxUpStep() + 0.01 || previous.y - current.y > Math.min(3, mob.getMaxFallDistance())) return false;
			double transitLevel = Math.max(previous.y, current.y);
			// Check the body at the higher of the two heights above the previous point (always on the first step)...
			if ((step == 1 || transitLevel > previous.y) && !clearBody(mob, new Vec3(previous.x, transitLevel, previous.z))) return false;
			// ...and above the new point when stepping down.
			if (transitLevel > current.y && !clearBody(mob, new Vec3(current.x, transitLevel, current.z))) return false;
			previous = current;
		}
		// The walk must end within 0.75 vertically of the target, so a ground-following line that
		// drifted to another level fails.
		return Math.abs(previous.y - target.y) <= 0.75;
	}

	// Sweeps the body toward the destination against nearby combatant allies. An ally the body already
	// overlaps is ignored when the move leads away from it.
	public static boolean clearAllies(Mob mob, Vec3 destination) {
		AABB move = mob.getBoundingBox();
		Vec3 motion = destination.subtract(mob.position());
		var allies = mob.level().getEntities(mob, move.expandTowards(motion).inflate(0.15), entity -> entity instanceof TacticalCombatant && entity.isAlive());
		for (Entity entity : allies) {
			AABB body = entity.getBoundingBox().inflate(0.15);
			// An ally already overlapped is skipped only when the destination is farther from it
			// than the current position.
			if (move.intersects(body) && destination.distanceToSqr(entity.position()) > mob.position().distanceToSqr(entity.position())) continue;
			// Two samples per block of motion, at least one, so a short move still checks its end
			// position.
			int samples = Math.max(1, (int) Math.ceil(motion.length() * 2));
			for (int sample = 1; sample <= samples; sample++) if (move.move(motion.scale(sample / (double) samples)).intersects(body)) return false;
		}
		return true;
	}
}
