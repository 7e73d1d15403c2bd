/*
 * Audits Hollow spawning in the Hueco Mundo dimension and returns a report map of measured values,
 * a shared failures list and a final passed flag. inspect drives everything: it checks the
 * hunt-phase tables with pressure, then uses find over the columns from candidates to locate a
 * loaded forest floor below Y 0. It then tests wildlife denial there and inserts a real Menos and
 * a smaller Hollow to exercise obstruction and population caps. Calls reaches
 * ProceduralHollowSpawner's private production checks by reflection. Most checks append to
 * failures and go on, while hard preconditions throw and are caught into failures. The finally
 * block discards the probes and compares loaded-chunk counts.
 */
package net.mcreator.bleachcraft.worldgen.hueco;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import net.mcreator.bleachcraft.BleachcraftGameRules;
import net.mcreator.bleachcraft.VanillaMobSpawnBlocker;
import net.mcreator.bleachcraft.entity.HuecoSpawnPlacement;
import net.mcreator.bleachcraft.entity.ProceduralHollowSpawner;
import net.mcreator.bleachcraft.registry.BleachAnimals;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.gamerules.GameRule;
import net.neoforged.neoforge.event.entity.living.MobSpawnEvent;

public final class HuecoFaunaChecks {
	/**
	 * find accepts a floor only when its biome is in both this tag and HOLLOWS.
	 */
	private static final TagKey<Biome> FOREST = TagKey.create(Registries.BIOME, Identifier.fromNamespaceAndPath("bleachcraft", "hueco/menos_habitat"));
	private static final TagKey<Biome> HOLLOWS = TagKey.create(Registries.BIOME, Identifier.fromNamespaceAndPath("bleachcraft", "hueco/hollow_habitat"));

	private HuecoFaunaChecks() {
	}

	/**
	 * Refuses to run unless the system property bleachcraft.huecoAudit is true and the level is
	 * Hueco Mundo. The LinkedHashMap keeps report keys in insertion order, and passed is true only
	 * when no step added a failure.
	 */
	public static Map<String, Object> inspect(ServerLevel level) {
		if (!Boolean.getBoolean("bleachcraft.huecoAudit") || !BleachDimensions.HUECO_MUNDO.equals(level.dimension()))
			throw new IllegalStateException("Fauna checks require the isolated Hueco audit");
		Map<String, Object> report = new LinkedHashMap<>();
		List<String> failures = new ArrayList<>();
		List<Mob> created = new ArrayList<>();
		// The list is stored by reference, so failures added later still appear in the report.
		report.put("failures", failures);
		report.put("limitations", List.of("Direct production-factory/placement/cap checks and real addFreshEntity acceptance; the random player-driven 80-tick population scheduler is not simulated.", "Hunt-phase spawn chances and population caps are checked; character quest progression and target selection are not advanced.", "Only preloaded FULL chamber chunks are inspected. No terrain, player or persistence records are changed; probe entities are discarded before return."));
		// Baseline for the finally block; a probe that loaded a chunk would change this count.
		int loadedBefore = level.getChunkSource().getLoadedChunksCount();
		try {
			Calls calls = new Calls();
			HuecoDensity layout = HuecoDensity.from(level.getChunkSource().randomState());
			if (layout == null) throw new IllegalStateException("Missing native Hueco layout");
			List<BlockPos> candidates = candidates(layout);
			report.put("candidate_columns_bound", candidates.size());
			report.put("pressure_policy", pressure(calls, failures));
			// Three factory-built mobs: menos for the real insertion, demi for the overlap and
			// smaller-Hollow tests, and probe for negative controls that move it around. Each goes
			// into created so cleanup covers it even after an exception.
			Mob menos = calls.create(level, "MENOS");
			Mob demi = calls.create(level, "DEMI_MINDLESS");
			Mob probe = calls.create(level, "MENOS");
			created.add(menos);
			created.add(demi);
			created.add(probe);
			// A null last argument lets any candidate chunk match.
			BlockPos site = find(level, layout, candidates, menos, calls, null);
			if (site == null) throw new IllegalStateException("No loaded forest floor with full Gillian clearance; generate a bounded FULL chamber region before fauna checks");
			report.put("ordinary_wildlife_denial", wildlife(level, site, failures));
			report.put("menos_position", coordinates(site));
			report.put("menos_biome", level.getBiome(site).unwrapKey().orElseThrow().identifier().toString());
			report.put("menos_dimensions", List.of(menos.getBbWidth(), menos.getBbHeight()));
			// find already rejects Y at or above 0, so this is a second guard on the chosen floor.
			if (site.getY() >= 0) failures.add("Gillian floor was not below Y 0");
			boolean clearance = calls.place(level, menos, site);
			boolean nativeObstruction = menos.checkSpawnObstruction(level);
			report.put("production_placement_clear", clearance);
			report.put("native_spawn_obstruction_clear", nativeObstruction);
			if (!clearance || !nativeObstruction) failures.add("Actual Menos body obstruction/placement check failed");
			// Two blocks above the floor the feet have no support, so production placement is
			// expected to refuse.
			boolean floatingRejected = !calls.place(level, probe, site.above(2));
			double ceiling = layout.column(site.getX(), site.getZ()).roof();
			// Feet go 17 blocks below the ceiling rounded up; a roof of 40.3 gives ceil 41 and
			// feet at 24, and the body box is expected to reach the ceiling, so dryBodyClear must
			// be false.
			probe.setPos(site.getX() + 0.5, Math.ceil(ceiling) - 17.0, site.getZ() + 0.5);
			boolean lowCeilingRejected = !HuecoSpawnPlacement.dryBodyClear(level, probe.getBoundingBox());
			report.put("unsupported_feet_rejected", floatingRejected);
			report.put("full_height_ceiling_intersection_rejected", lowCeilingRejected);
			if (!floatingRejected || !lowCeilingRejected) failures.add("Menos support or complete-height negative control failed");
			// Far outside any preloaded region, so its footprint should be unloaded
			BlockPos unloaded = new BlockPos(1000008, -24, 1000008);
			probe.setPos(unloaded.getX() + 0.5, unloaded.getY(), unloaded.getZ() + 0.5);
			boolean missing = !HuecoSpawnPlacement.footprintLoaded(level, probe.getBoundingBox());
			// Short-circuit: placement is only asked when the footprint really is unloaded, so a
			// loaded control counts as a failure without calling place.
			boolean missingRejected = missing && !calls.place(level, probe, unloaded);
			report.put("unloaded_footprint_rejected", missingRejected);
			if (!missingRejected) failures.add("Missing-chunk control was loaded or was not rejected");

			// Every later cap check assumes an empty Menos cap, so an occupied one aborts the run.
			boolean initialMenosCap = calls.caps(level, site, "MENOS");
			report.put("initial_menos_cap_available", initialMenosCap);
			if (!initialMenosCap) throw new IllegalStateException("Existing population occupies the isolated Menos cap");
			// With no AI and full health, the Menos stays at site for the overlap and cap checks
			// that follow.
			menos.setNoAi(true);
			menos.setHealth(menos.getMaxHealth());
			menos.getPersistentData().putBoolean("bc_ambient_hueco_hollow", true);
			boolean addedMenos = level.addFreshEntity(menos);
			report.put("real_menos_added", addedMenos);
			// Looking the entity up by id confirms it is registered, not just that addFreshEntity
			// returned true.
			report.put("real_menos_registered", level.getEntity(menos.getId()) == menos);
			if (!addedMenos || level.getEntity(menos.getId()) != menos) failures.add("Actual Menos insertion/visibility failed in the loaded FULL chamber");
			// demi is tested at the site the Menos now occupies, so both checks below are expected
			// to be false.
			boolean overlappingProductionPlacement = calls.place(level, demi, site);
			boolean overlappingNativeObstruction = demi.checkSpawnObstruction(level);
			report.put("occupied_position_production_placement_clear", overlappingProductionPlacement);
			report.put("occupied_position_native_obstruction_clear", overlappingNativeObstruction);

			if (overlappingProductionPlacement) failures.add("Production placement did not reject the inserted Menos occupying the candidate position");
			if (overlappingNativeObstruction) failures.add("Native obstruction did not reject the inserted Menos occupying the candidate position");

			// Negated: with one real Menos present, the cap must now refuse another.
			boolean oneMenosBlocksSecond = !calls.caps(level, site, "MENOS");
			report.put("one_menos_blocks_second", oneMenosBlocksSecond);
			if (!oneMenosBlocksSecond) failures.add("Menos population cap did not see the real inserted Gillian");
			// Passing site limits the search to the Menos chunk, and demi's placement and
			// obstruction checks now see the Menos body, so a returned floor is a separate spot.
			BlockPos smallSite = find(level, layout, candidates, demi, calls, site);
			if (smallSite == null) throw new IllegalStateException("No separate small-Hollow floor in the Menos test chunk");
			report.put("small_hollow_position", coordinates(smallSite));
			report.put("small_hollow_dimensions", List.of(demi.getBbWidth(), demi.getBbHeight()));
			boolean smallNegativeY = smallSite.getY() < 0;
			boolean smallCapAvailable = calls.caps(level, smallSite, "DEMI_MINDLESS");
			boolean smallPlacement = calls.place(level, demi, smallSite);
			boolean smallObstruction = demi.checkSpawnObstruction(level);
			report.put("small_hollow_negative_y", smallNegativeY);
			report.put("small_hollow_cap_available", smallCapAvailable);
			report.put("small_hollow_production_placement_clear", smallPlacement);
			report.put("small_hollow_native_obstruction_clear", smallObstruction);
			// Recorded for inspection only; no failure depends on it.
			report.put("small_hollow_body_intersects_menos", demi.getBoundingBox().intersects(menos.getBoundingBox()));
			// Throws rather than recording, because inserting demi needs a valid site.
			if (!smallNegativeY || !smallCapAvailable || !smallPlacement || !smallObstruction) throw new IllegalStateException("Small-Hollow production placement/cap/negative-Y check failed");
			demi.setNoAi(true);
			demi.setHealth(demi.getMaxHealth());
			demi.getPersistentData().putBoolean("bc_ambient_hueco_hollow", true);
			boolean addedDemi = level.addFreshEntity(demi);
			report.put("real_small_hollow_added", addedDemi);
			report.put("real_small_hollow_registered", level.getEntity(demi.getId()) == demi);
			if (!addedDemi || level.getEntity(demi.getId()) != demi) failures.add("Actual smaller-Hollow insertion/visibility failed");
			// Expected count is 2, the Menos plus demi, and with both present the small-Hollow
			// chunk cap must refuse a third.
			int inChunk = (Integer)calls.countChunk.invoke(null, level, site);
			boolean chunkCap = !calls.caps(level, site, "DEMI_MINDLESS");
			report.put("actual_hollows_in_test_chunk", inChunk);
			report.put("two_hollows_block_chunk", chunkCap);
			if (inChunk != 2 || !chunkCap) failures.add("Two real Hollows did not activate the preserved chunk cap");
		} catch (Exception error) {
			failures.add(error.toString());
		} finally {
			// Null-tolerant so cleanup runs even if creation stopped part way; the check after it
			// confirms no id still resolves to an entity.
			for (Mob mob : created) if (mob != null && !mob.isRemoved()) mob.discard();
			boolean cleaned = created.stream().allMatch(mob -> mob == null || level.getEntity(mob.getId()) == null);
			report.put("probe_entities_removed", cleaned);
			if (!cleaned) failures.add("A probe entity remained registered after cleanup");
			int loadedAfter = level.getChunkSource().getLoadedChunksCount();
			report.put("loaded_chunks_before", loadedBefore);
			report.put("loaded_chunks_after", loadedAfter);
			if (loadedBefore != loadedAfter) failures.add("Loaded chunk count changed during the nonloading fauna probe");
		}
		report.put("passed", failures.isEmpty());
		return report;
	}

	/**
	 * Covers both gamerule values, seven types and three reasons, giving 42 rows. Each mob is
	 * finalized and sent through VanillaMobSpawnBlocker's placement handler, then actually added.
	 * NATURAL and CHUNK_GENERATION must be denied at placement and not added, while COMMAND must
	 * pass placement and be added. The gamerule is restored in finally.
	 */
	private static List<Object> wildlife(ServerLevel level, BlockPos pos, List<String> failures) {
		List<Object> rows = new ArrayList<>();
		GameRule<Boolean> rule = BleachcraftGameRules.DISABLE_VANILLA_MOBS.get();
		boolean previous = level.getGameRules().get(rule);
		List<EntityType<? extends Mob>> types = List.of(EntityTypes.CAMEL, EntityTypes.COW, EntityTypes.BAT, EntityTypes.GLOW_SQUID, BleachAnimals.BEAR.get(), BleachAnimals.OWL.get(), BleachAnimals.ANGLER_FISH.get());
		try {
			// The expectation is the same for both values, so denial here must not depend on the
			// gamerule.
			for (boolean disabled : new boolean[] {false, true}) {
				level.getGameRules().set(rule, disabled, level.getServer());
				for (EntityType<? extends Mob> type : types) {
					for (EntitySpawnReason reason : List.of(EntitySpawnReason.NATURAL, EntitySpawnReason.CHUNK_GENERATION, EntitySpawnReason.COMMAND)) {
						Mob mob = type.create(level, reason);
						if (mob == null) throw new IllegalStateException("Cannot instantiate wildlife probe " + type);
						try {
							mob.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
							mob.finalizeSpawn(level, level.getCurrentDifficultyAt(pos), reason, null);
							mob.setNoAi(true);
							// The event is built here and handed straight to the handler rather
							// than posted, so only that handler's result is read.
							MobSpawnEvent.SpawnPlacementCheck placement = new MobSpawnEvent.SpawnPlacementCheck(type, level, reason, pos, level.getRandom(), true);
							VanillaMobSpawnBlocker.onSpawnPlacementCheck(placement);
							boolean natural = reason != EntitySpawnReason.COMMAND;
							boolean placementDenied = placement.getResult() == MobSpawnEvent.SpawnPlacementCheck.Result.FAIL;
							boolean added = level.addFreshEntity(mob);
							// For COMMAND, natural is false, so placement must not be FAIL and the
							// add must succeed; otherwise both must be the reverse.
							boolean passed = placementDenied == natural && added != natural;
							rows.add(Map.of("entity", BuiltInRegistries.ENTITY_TYPE.getKey(type).toString(), "reason", reason.toString(), "disable_vanilla_mobs", disabled, "placement_denied", placementDenied, "added", added, "passed", passed));
							if (!passed) failures.add("Wildlife denial mismatch for " + type + " / " + reason + " / gamerule " + disabled);
						} finally {
							// Runs even when the add succeeded, so no wildlife probe stays in the
							// world.
							if (!mob.isRemoved()) mob.discard();
						}
					}
				}
			}
		} finally {
			level.getGameRules().set(rule, previous, level.getServer());
		}
		return rows;
	}

	/**
	 * For each chamber in region 0,0 it takes the chunk holding the center and a 7 by 7 chunk
	 * square around it, with four columns per chunk at local offsets 6 and 10. A center x of 100.7
	 * gives chunk 6, chunks 3 to 9, and columns such as 54 and 58. Y is a placeholder 0, and the
	 * set drops columns where chamber squares overlap while keeping order.
	 */
	private static List<BlockPos> candidates(HuecoDensity layout) {
		LinkedHashSet<BlockPos> result = new LinkedHashSet<>();
		for (HuecoLayout.Chamber chamber : layout.region(0, 0).chambers()) {
			int centerX = (int)chamber.x() >> 4;
			int centerZ = (int)chamber.z() >> 4;
			for (int dx = -3; dx <= 3; dx++) for (int dz = -3; dz <= 3; dz++) for (int x : new int[] {6, 10}) for (int z : new int[] {6, 10})
				result.add(new BlockPos(((centerX + dx) << 4) + x, 0, ((centerZ + dz) << 4) + z));
		}
		return List.copyOf(result);
	}

	/**
	 * Returns the first floor, in candidate order, where mob passes both production placement and
	 * native obstruction, or null if none does.
	 */
	private static BlockPos find(ServerLevel level, HuecoDensity layout, List<BlockPos> candidates, Mob mob, Calls calls, BlockPos sameChunkAs) throws Exception {
		for (BlockPos column : candidates) {
			// Chunk coordinates are compared by shifting right by 4.
			if (sameChunkAs != null && (column.getX() >> 4 != sameChunkAs.getX() >> 4 || column.getZ() >> 4 != sameChunkAs.getZ() >> 4)) continue;
			// Y -24 only positions the body so its footprint can be tested; columns with any
			// unloaded chunk are skipped, so the search never loads terrain.
			mob.setPos(column.getX() + 0.5, -24.0, column.getZ() + 0.5);
			if (!HuecoSpawnPlacement.footprintLoaded(level, mob.getBoundingBox())) continue;
			HuecoLayout.Column shape = layout.column(column.getX(), column.getZ());
			// Starts one block above the layout's floor and needs forest three blocks above that.
			int hint = (int)Math.floor(shape.floor()) + 1;
			if (!shape.forest(hint + 3)) continue;
			BlockPos result = HuecoSpawnPlacement.nearestFloor(level, new BlockPos(column.getX(), hint, column.getZ()), p -> {
				// Rejects floors at or above Y 0 and biomes missing either tag before the
				// reflective checks run.
				if (p.getY() >= 0 || !level.getBiome(p).is(FOREST) || !level.getBiome(p).is(HOLLOWS)) return false;
				// The lambda cannot throw checked exceptions, so reflective failures are wrapped
				// as unchecked.
				try { return calls.place(level, mob, p) && mob.checkSpawnObstruction(level); }
				catch (Exception error) { throw new IllegalStateException("Production placement invocation failed", error); }
			});
			if (result != null) return result;
		}
		return null;
	}

	/**
	 * Compares each hunt phase 0 to 4 with fixed expected values. Chance and nearby cap come from
	 * the arrays, and phases 3 and 4 expect the same values. The one-player wide cap is 10 in
	 * phase 0 and 14 after, and the eight-player cap is 36 in every phase. Floats are compared
	 * exactly.
	 */
	private static List<Object> pressure(Calls calls, List<String> failures) throws Exception {
		ArrayList<Object> rows = new ArrayList<>();
		float[] chance = {.28f, .34f, .40f, .46f, .46f};
		int[] nearby = {8, 9, 10, 11, 11};
		for (int phase = 0; phase < chance.length; phase++) {
			float actualChance = (Float)calls.chance.invoke(null, phase);
			int actualNearby = (Integer)calls.nearby.invoke(null, phase);
			int single = (Integer)calls.wide.invoke(null, 1, phase);
			int eight = (Integer)calls.wide.invoke(null, 8, phase);
			boolean pass = actualChance == chance[phase] && actualNearby == nearby[phase] && single == (phase == 0 ? 10 : 14) && eight == 36;
			rows.add(Map.of("phase", phase, "chance", actualChance, "nearby_cap", actualNearby, "one_player_wide_cap", single, "eight_player_wide_cap", eight, "passed", pass));
			if (!pass) failures.add("Original hunt pressure/cap values changed for phase " + phase);
		} return rows;
	}

	private static List<Integer> coordinates(BlockPos p) {
		return List.of(p.getX(), p.getY(), p.getZ());
	}

	// Reflective access to the spawner's private production checks
	private static final class Calls {
		/**
		 * The nested SpawnChoice type is found by simple name; orElseThrow fails construction if
		 * it is absent.
		 */
		final Class<?> choice = Arrays.stream(ProceduralHollowSpawner.class.getDeclaredClasses()).filter(c -> c.getSimpleName().equals("SpawnChoice")).findFirst().orElseThrow();
		final Method factory = method("createHollow", ServerLevel.class, choice);
		final Method place = method("canPlace", ServerLevel.class, Mob.class, BlockPos.class);
		final Method caps = method("passesDensityCaps", ServerLevel.class, BlockPos.class, choice);
		final Method countChunk = method("countAllHollowsInChunk", ServerLevel.class, BlockPos.class);
		/**
		 * Each lookup names exact parameter types, and invoke passes a null receiver, so every
		 * target is called as a static method.
		 */
		final Method chance = method("getSpawnChance", int.class), nearby = method("getNearbyCap", int.class), wide = method("getWideCap", int.class, int.class);
		/**
		 * Picks the enum constant whose toString equals the name, such as MENOS or DEMI_MINDLESS.
		 */
		private Object choice(String name) { return Arrays.stream(choice.getEnumConstants()).filter(v -> v.toString().equals(name)).findFirst().orElseThrow(); }
		Mob create(ServerLevel level, String name) throws Exception { return (Mob)factory.invoke(null, level, choice(name)); }
		boolean place(ServerLevel level, Mob mob, BlockPos pos) throws Exception { return (Boolean)place.invoke(null, level, mob, pos); }
		boolean caps(ServerLevel level, BlockPos pos, String name) throws Exception { return (Boolean)caps.invoke(null, level, pos, choice(name)); }
		/**
		 * Lookup errors become IllegalStateException, so building Calls inside inspect's try ends
		 * up as a failure entry.
		 */
		private static Method method(String name, Class<?>... args) { try { Method result = ProceduralHollowSpawner.class.getDeclaredMethod(name, args); result.setAccessible(true); return result; } catch (ReflectiveOperationException error) { throw new IllegalStateException(error); } }
	}
}
