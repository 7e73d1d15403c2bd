/*
 * Searches noise-generated terrain for a spot in a named bleachcraft biome where a target stands
 * on dry ground and the requested number of probe mobs can start around it with a usable approach
 * route. discover walks square rings of columns 256 blocks apart and keeps columns whose sampled
 * biome matches. It loads the chunks around each match and grids candidate targets in two passes.
 * For each target it tries 48 start points on two circles; a start is kept only if it is grounded,
 * spaced from earlier starts, has line of sight and a melee or, for duos, ranged destination, and
 * a path that ends closer. The probes are moved with setPos during the search. The search stops
 * with an exception after 90 seconds, 12 matching patches or radius 32768.
 */
package net.mcreator.bleachcraft.qa;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.mcreator.bleachcraft.entity.bawa.BawaPose;
import net.mcreator.bleachcraft.entity.hollow.NeutralHollowEntity;
import net.mcreator.bleachcraft.entity.hollow.animation.NeutralDuoPose;
import net.mcreator.bleachcraft.entity.hollow.combat.CombatGroundNavigation;
import net.mcreator.bleachcraft.entity.hollow.combat.FishboneCombatReach;
import net.mcreator.bleachcraft.entity.hollow.spider.SpiderHollowEntity;
import net.mcreator.bleachcraft.entity.hollow.spider.SpiderPose;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

final class GeneratedPursuitScenes {
	/**
	 * Target and spawns are feet positions; spawns are in acceptance order, which also fixes which
	 * probe each belongs to.
	 */
	record Scene(ServerLevel level, String biome, Vec3 target, List<Vec3> spawns) {}

	static Scene discover(ServerLevel level, String biome, Mob probe, int count) {
		return discover(level, biome, List.of(probe), count);
	}

	static Scene discover(ServerLevel level, String biome, List<? extends Mob> probes, int count) {
		// Biome lookup uses this generator's biome source and climate sampler, so other generators
		// are refused.
		if (!(level.getChunkSource().getGenerator() instanceof NoiseBasedChunkGenerator generator))
			throw new IllegalStateException("Generated audit requires noise terrain");
		Identifier id = Identifier.fromNamespaceAndPath("bleachcraft", biome);
		Climate.Sampler sampler = level.getChunkSource().randomState().sampler();
		int loaded = 0;
		Set<Long> tested = new HashSet<>();
		// Wall-clock limit of 90 seconds, checked both per column and per target.
		long deadline = System.nanoTime() + 90_000_000_000L;
		// Ring r gives four edge points per step of along. At r = 256 each corner is hit twice,
		// and tested skips the repeat by its chunk.
		for (int radius = 0; radius <= 32_768; radius += 256) {
			for (int along = -radius; along <= radius; along += 256) {
				for (int[] column : radius == 0 ? new int[][] { { 0, 0 } }
						: new int[][] { { along, -radius }, { radius, along }, { -along, radius }, { -radius, -along } }) {
					if (System.nanoTime() > deadline)
						throw new IllegalStateException("Biome discovery exceeded 90 seconds: " + biome);
					int x = column[0], z = column[1];
					// Biome is sampled in quart coordinates at sea level + 8. Only matching chunks
					// enter tested, so each chunk is examined once.
					if (!generator.getBiomeSource().getNoiseBiome(x >> 2, (level.getSeaLevel() + 8) >> 2, z >> 2, sampler).is(id)
							|| !tested.add(ChunkPos.pack(x >> 4, z >> 4)))
						continue;
					// Every new matching chunk counts as a patch; the 13th throws.
					if (++loaded > 12)
						throw new IllegalStateException("No body-clear encounter among 12 generated patches: " + biome);
					// Loads the 7×7 chunks around the column so paths and collisions near the
					// patch are available.
					for (int cx = (x >> 4) - 3; cx <= (x >> 4) + 3; cx++)
						for (int cz = (z >> 4) - 3; cz <= (z >> 4) + 3; cz++)
							level.getChunk(cx, cz);
					// Pass 0 tries every 8 blocks within ±32 (81 points). Pass 1 uses a 4-block
					// step and skips points already on the 8 grid (208 more).
					for (int pass = 0; pass < 2; pass++)
						for (int dx = -32; dx <= 32; dx += pass == 0 ? 8 : 4)
							for (int dz = -32; dz <= 32; dz += pass == 0 ? 8 : 4) {
								if (pass == 1 && dx % 8 == 0 && dz % 8 == 0)
									continue;
								if (System.nanoTime() > deadline)
									throw new IllegalStateException("Biome discovery exceeded 90 seconds: " + biome);
								Vec3 target = surface(level, x + dx, z + dz);
								if (!level.getBiome(BlockPos.containing(target)).is(id) || !dryPlayerSpace(level, target))
									continue;
								List<Vec3> starts = new ArrayList<>();
								// Probes rotate by accepted-start count, so the probe changes only
								// when a start is kept. The angle steps π/12, two circles of 24.
								// Width over 6 uses 30 blocks, spiders 10 then 16, others 18 then
								// 26.
								for (int index = 0; index < 48; index++) {
									Mob probe = probes.get(starts.size() % probes.size());
									double angle = Math.PI * index / 12.0;
									double distance = probe.getBbWidth() > 6.0F ? 30.0
											: probe instanceof SpiderHollowEntity ? 10 + index / 24 * 6 : 18 + index / 24 * 8;
									Vec3 raw = surface(level, (int) Math.floor(target.x + Math.cos(angle) * distance),
											(int) Math.floor(target.z + Math.sin(angle) * distance));
									// groundPosition takes the probe itself, so it is placed at
									// the raw point first.
									probe.setPos(raw);
									probe.setOnGround(true);
									Vec3 grounded = CombatGroundNavigation.groundPosition(probe, raw);
									if (grounded == null)
										continue;
									boolean occupied = false;
									// The probe at prior % probes.size() is the one accepted for
									// that start. Two width-2 probes must be at least (2+2)×0.5+2
									// = 4 blocks apart.
									for (int prior = 0; prior < starts.size(); prior++)
										if (starts.get(prior).distanceToSqr(grounded) < Math.pow((probe.getBbWidth()
												+ probes.get(prior % probes.size()).getBbWidth()) * 0.5 + 2.0, 2.0)) {
											occupied = true;
											break;
										}
									if (occupied)
										continue;
									probe.setPos(grounded);
									// Skips only when the eye-to-head ray is blocked and the body
									// ray is also blocked; spiders get no body ray, so they need
									// the eye ray clear.
									if (level.clip(new ClipContext(probe.getEyePosition(), target.add(0.0, 1.6, 0.0),
											ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, probe)).getType() != HitResult.Type.MISS
											&& (probe instanceof SpiderHollowEntity || level.clip(new ClipContext(probe.position()
											.add(0.0, Math.min(1.8, probe.getBbHeight() * 0.5), 0.0), target.add(0.0, 0.9, 0.0),
											ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, probe)).getType() != HitResult.Type.MISS))
										continue;
									// Width rounded down after adding 1, halved. Width 2.5 gives
									// 1.5, shifting the path goal block by -1 on x and z.
									double offset = (int) (probe.getBbWidth() + 1.0F) * 0.5;
									// Horizontal unit vector from target toward the start; the
									// ranged fallback places firing points along it.
									Vec3 radial = grounded.subtract(target).multiply(1.0, 0.0, 1.0).normalize();
									// Player-sized hit box standing at the target.
									AABB victim = new AABB(target.x - 0.3, target.y, target.z - 0.3,
											target.x + 0.3, target.y + 1.8, target.z + 0.3);
									float yaw = FishboneCombatReach.facing(grounded, target);
									Vec3 destination;
									if (probe.getBbWidth() > 6.0F) {
										// Shifts the wide probe so the headbutt region, at pose
										// time 0.5, is centered over the target.
										Vec3 head = BawaPose.INSTANCE.worldRegions("headbutt", 0.5, Vec3.ZERO, yaw).getFirst().center();
										destination = target.subtract(head.x, 0.0, head.z);
									} else if (probe instanceof NeutralHollowEntity duo)
										destination = NeutralDuoPose.approach(duo.getDefinition(), grounded, victim);
									else if (probe instanceof SpiderHollowEntity)
										destination = SpiderPose.approach(grounded, victim);
									else
										destination = FishboneCombatReach.approach(grounded, victim, probe.getBbWidth());
									destination = CombatGroundNavigation.groundPosition(probe, destination);
									// Probes 6 or wider that are neither duo nor spider count as
									// melee once the destination is grounded, without a contact
									// check.
									boolean melee = destination != null;
									if (probe instanceof NeutralHollowEntity duo)
										melee = destination != null && NeutralDuoPose.canContact(duo.getDefinition(), destination, yaw, victim);
									else if (probe instanceof SpiderHollowEntity spider)
										melee = destination != null && spider.stanceClear(destination, yaw)
												&& SpiderPose.canStab(destination, yaw, victim, spider.missingMask());
									else if (probe.getBbWidth() < 6.0F)
										melee = destination != null && FishboneCombatReach.canContact(probe, destination, yaw, victim, true);
									// Paths to the block holding the offset-shifted destination,
									// accepting arrival within 1 block.
									Path path = melee ? probe.getNavigation().createPath(
											BlockPos.containing(destination.add(0.5 - offset, 0.0, 0.5 - offset)), 1) : null;
									// Duo hollows without a melee route fall back to a ranged firing position with line of sight.
									if ((path == null || !path.canReach()) && probe instanceof NeutralHollowEntity duo) {
										// Tries 10, 14, then 7 blocks out. A firing point needs
										// ground, a clear ray from the idle pose's anchor_cero
										// point to the victim center, and a reachable path. The
										// first that passes wins.
										for (double radiusCandidate : new double[] { 10.0, 14.0, 7.0 }) {
											Vec3 firing = CombatGroundNavigation.groundPosition(probe,
													target.add(radial.scale(radiusCandidate)));
											if (firing == null)
												continue;
											Vec3 anchor = NeutralDuoPose.sampler(duo.getDefinition())
													.worldPoint(NeutralDuoPose.sampler(duo.getDefinition()).sample("idle", 0.0),
															"anchor_cero", firing, yaw);
											if (level.clip(new ClipContext(anchor, victim.getCenter(),
													ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, probe)).getType() != HitResult.Type.MISS)
												continue;
											Path route = probe.getNavigation().createPath(
													BlockPos.containing(firing.add(0.5 - offset, 0.0, 0.5 - offset)), 1);
											if (route != null && route.canReach()) {
												destination = firing;
												path = route;
												break;
											}
										}
									}
									// A path of fewer than 2 nodes means no approach movement.
									if (path == null || !path.canReach() || path.getNodeCount() < 2)
										continue;
									Vec3 end = path.getEntityPosAtNode(probe, path.getNodeCount() - 1);
									// Compares squared distances. A start 18 away (324) needs the
									// path end under 320, about 17.9 blocks.
									if (end.distanceToSqr(target) >= grounded.distanceToSqr(target) - 4.0)
										continue;
									// A spider that cannot stab from the path's end must be able
									// to walk clear from there to its destination.
									if (probe instanceof SpiderHollowEntity spider) {
										float endHeading = FishboneCombatReach.facing(end, target);
										boolean endContact = spider.stanceClear(end, endHeading)
												&& SpiderPose.canStab(end, endHeading, victim, spider.missingMask());
										if (!endContact && !CombatGroundNavigation.clearWalk(probe, end, destination))
											continue;
									}
									starts.add(grounded);
									// Returns as soon as count starts exist; starts from targets
									// already abandoned are discarded with their list.
									if (starts.size() == count)
										return new Scene(level, biome, target, List.copyOf(starts));
								}
							}
				}
			}
		}
		throw new IllegalStateException("Biome not found within bounded search: " + biome);
	}

	static Vec3 surface(ServerLevel level, int x, int z) {
		// y is the heightmap's free height above the highest motion-blocking non-leaf block, with
		// x and z at the column center.
		return new Vec3(x + 0.5, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z + 0.5);
	}

	static boolean dryPlayerSpace(ServerLevel level, Vec3 feet) {
		// Box raised 0.01 above the feet so the floor block itself does not count as a collision.
		// The space must hold no liquid or colliding block, and the block just below the feet must
		// have a collision shape.
		AABB box = new AABB(feet.x - 0.3, feet.y + 0.01, feet.z - 0.3, feet.x + 0.3, feet.y + 1.8, feet.z + 0.3);
		return !level.containsAnyLiquid(box) && level.getBlockCollisions(null, box).iterator().hasNext() == false
				&& !level.getBlockState(BlockPos.containing(feet.add(0.0, -0.1, 0.0)))
				.getCollisionShape(level, BlockPos.containing(feet.add(0.0, -0.1, 0.0))).isEmpty();
	}
}
