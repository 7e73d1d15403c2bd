/*
 * Runs a self-check of every animal species against real server entity ticks and returns the
 * findings as a nested report map. The private Fixture owns the shared state: it builds a stone
 * bank and water pool, spawns frozen animals, and records every block and entity it touches. run
 * calls prepare first, then per species a path/adult check, attack checks for species with damage
 * and a death check, then a capybara shore check. Any failed require throws IllegalStateException
 * and aborts the report, and the finally block still calls close, which discards leftover animals
 * and restores the saved blocks.
 */
package net.mcreator.bleachcraft.entity.animal;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.mcreator.bleachcraft.registry.BleachAnimals;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.navigation.AmphibiousPathNavigation;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.navigation.WaterBoundPathNavigation;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.registries.DeferredHolder;

public final class AnimalBehaviorAudit {

	private AnimalBehaviorAudit() {
	}

	public static Map<String, Object> run(ServerLevel level) {
		// Boolean.getBoolean reads a JVM system property, so the audit only runs when the server
		// was started with this property set to true.
		require(Boolean.getBoolean("bleachcraft.faunaAudit"),
				"Animal behavior audit requires the explicit fauna audit flag");
		require(level.getServer().isSameThread(), "Animal behavior audit requires the server thread");
		// The fixture rewrites blocks and ticks entities by hand, so it refuses to run while any
		// player is connected.
		require(level.getServer().getPlayerList().getPlayersByUUID().isEmpty(),
				"Animal behavior fixture requires no players");
		Fixture fixture = new Fixture(level);
		// The try/finally makes close run even when a require throws midway, so the world blocks
		// are restored on every exit path.
		try {
			fixture.prepare();
			List<Map<String, Object>> paths = new ArrayList<>();
			List<Map<String, Object>> attacks = new ArrayList<>();
			List<Map<String, Object>> deaths = new ArrayList<>();
			for (AnimalDefinition definition : AnimalDefinition.values()) {
				paths.add(fixture.checkNativePathAndAdult(definition));
				// Only species with nonzero damage get strike checks (bear, owl, elk, angler fish
				// and both sharks); aquatic attackers also get the leaves_water case.
				if (definition.damage() > 0.0) {
					attacks.add(fixture.checkStrike(definition, "in_range"));
					attacks.add(fixture.checkStrike(definition, "leaves_range"));
					if (definition.aquatic())
						attacks.add(fixture.checkStrike(definition, "leaves_water"));
				}
				deaths.add(fixture.checkDeath(definition));
			}
			Map<String, Object> report = new LinkedHashMap<>();
			report.put("native_paths_and_adults", paths);
			report.put("server_attacks", attacks);
			report.put("server_deaths", deaths);
			report.put("capybara_shore_paths", fixture.checkCapybaraShore());
			report.put("fixture_min_y", fixture.base);
			// This is the count of saved positions, 32 × 24 × 12 = 9216 once prepare has finished.
			report.put("fixture_blocks_restored", fixture.original.size());
			report.put("method",
					"Synchronous actual server entity ticks; no animation callbacks or action-clock substitute. Natural server-tick spawning is observed separately.");
			return report;
		} finally {
			fixture.close();
		}
	}

	private static void require(boolean condition, String message) {
		if (!condition)
			throw new IllegalStateException(message);
	}

	/**
	 * Holds the fixture's base height, the saved original block states and every animal it
	 * spawned, so that close can undo all of it.
	 */
	private static final class Fixture {
		final ServerLevel level;
		final int base;
		final Map<BlockPos, BlockState> original = new LinkedHashMap<>();
		final List<AbstractBleachAnimalEntity> spawned = new ArrayList<>();

		Fixture(ServerLevel level) {
			this.level = level;
			// For a level with min Y -64 and a top well above -146 this gives max(-48, -160) =
			// -48; a shallow level pushes base down toward 14 below its top, but never lower than
			// 16 above its bottom.
			base = Math.max(level.getMinY() + 16, Math.min(-160, level.getMaxY() - 14));
		}

		void prepare() {
			// Covers x 80..111, z 80..103 and y base..base+11; the bank at z < 90 tops out at base
			// + 3, so land animals stand at base + 4.
			for (int x = 80; x < 112; x++)
				for (int z = 80; z < 104; z++)
					for (int y = base; y <= base + 11; y++) {
						BlockPos pos = new BlockPos(x, y, z);
						// Block entities are not saved by the original-state map, so any overlap
						// with one aborts instead of destroying its data.
						require(level.getBlockEntity(pos) == null,
								"Fixture intersects a block entity at " + pos);
						original.put(pos, level.getBlockState(pos));
						// Stone floor, a stone bank for z < 90 and a water pool for z >= 90 up to base + 3, air above
						BlockState state = (y == base ? Blocks.STONE
								: z >= 90 || y > base + 3 ? z >= 90 && y <= base + 3 ? Blocks.WATER : Blocks.AIR
										: Blocks.STONE).defaultBlockState();
						// Flag 2 sends the change to clients without triggering neighbour block
						// updates, so placed water does not flow out of the pool.
						level.setBlock(pos, state, 2);
					}
		}

		/**
		 * Spawns one animal of the species' first variant, at full health, with AI and gravity off
		 * and persistence on, then records it in spawned so close can discard it.
		 */
		AbstractBleachAnimalEntity create(AnimalDefinition definition, Vec3 pos) {
			AbstractBleachAnimalEntity animal = (AbstractBleachAnimalEntity) BleachAnimals.TYPES.get(definition).get()
					.create(level, EntitySpawnReason.COMMAND);
			require(animal != null, "Animal factory failed for " + definition);
			animal.setVariant(definition.variants().getFirst());
			animal.setHealth(animal.getMaxHealth());
			animal.setNoAi(true);
			animal.setNoGravity(true);
			animal.setPersistenceRequired();
			animal.behaviorCooldown = 10_000;
			animal.snapTo(pos.x, pos.y, pos.z, 0.0F, 0.0F);
			// The animal is added to spawned only after the level accepts it, so close never
			// discards an entity the level rejected.
			require(level.addFreshEntity(animal), "Fixture entity rejected for " + definition);
			spawned.add(animal);
			// One pinned tick right after spawning runs the entity's first server tick while
			// holding it exactly at pos.
			pinTick(animal, pos);
			return animal;
		}

		/**
		 * Aquatic animals start in the bottom water layer of the pool; land animals start on top
		 * of the bank, and the owl starts three blocks higher in open air.
		 */
		Vec3 position(AnimalDefinition definition) {
			return definition.aquatic() ? new Vec3(86.5, base + 1, 96.5)
					: new Vec3(86.5, base + (definition == AnimalDefinition.OWL ? 7 : 4), 85.5);
		}

		Map<String, Object> checkNativePathAndAdult(AnimalDefinition definition) {
			AbstractBleachAnimalEntity animal = create(definition, position(definition));
			// Setting a baby age must be ignored: the animal must stay adult with age 0 and offer
			// no offspring.
			animal.setAge(-24_000);
			require(!animal.isBaby() && animal.getAge() == 0,
					"Baby age accepted for " + definition);
			require(animal.getBreedOffspring(level, animal) == null,
					"Offspring unexpectedly available for " + definition);
			PathNavigation navigation = animal.getNavigation();
			boolean expected = definition.aquatic() ? navigation instanceof WaterBoundPathNavigation
					: definition == AnimalDefinition.OWL ? navigation instanceof FlyingPathNavigation
							: definition == AnimalDefinition.CAPYBARA ? navigation instanceof AmphibiousPathNavigation
									: navigation instanceof GroundPathNavigation;
			require(expected, "Wrong native navigation for " + definition + ": " + navigation.getClass().getName());
			if (definition.movement() == AnimalDefinition.Movement.LAND) {
				// With gravity off the animal would never settle, so a small downward move is made
				// to produce floor contact.
				animal.move(MoverType.SELF, new Vec3(0.0, -0.1, 0.0));
				require(animal.onGround(), "Native floor collision failed for " + definition);
			}
			if (definition.aquatic())
				require(animal.isInWater(), "Native water path fixture is dry for " + definition);
			// The target is 6 blocks along +x from the start, e.g. x 92.5 on the bank for land
			// animals or inside the pool for aquatic ones.
			BlockPos destination = BlockPos.containing(position(definition).add(6.0, 0.0, 0.0));
			Path path = navigation.createPath(destination, 0);
			require(path != null && path.canReach(),
					"Native path could not reach fixture destination for " + definition
							+ " (ground=" + animal.onGround() + ", water=" + animal.isInWater()
							+ ", nodes=" + (path == null ? 0 : path.getNodeCount()) + ")");
			Map<String, Object> result = Map.of("species", definition.registryId(), "adult", true,
					"navigation", navigation.getClass().getSimpleName(), "path_nodes",
					path.getNodeCount(), "target_y", destination.getY());
			animal.discard();
			return result;
		}

		/**
		 * Checks that one attack starts, rejects an overlapping second start, and lands exactly
		 * one hit on the windup tick only when the target stays in reach and in the same medium.
		 */
		Map<String, Object> checkStrike(AnimalDefinition definition, String scenario) {
			Vec3 attackerPos = position(definition);
			AbstractBleachAnimalEntity attacker = create(definition, attackerPos);
			if (definition.aquatic() && scenario.equals("leaves_water")) {
				// For the leaves_water case the attacker moves up to the top water layer, so that
				// at tick 3 a target lifted one block to base + 4 leaves the water while staying
				// level with it.
				attackerPos = new Vec3(attackerPos.x, base + 3, attackerPos.z);
				pinTick(attacker, attackerPos);
			}
			// Gap between the two animals' centres: half the attacker's width plus 0.85, e.g. bear
			// 2.5 → 1.25 + 0.85 = 2.1 blocks.
			double gap = attacker.getBbWidth() / 2.0F + 0.5 + 0.35;
			Vec3 targetPos = attackerPos.add(gap, 0.0, 0.0);
			AbstractBleachAnimalEntity target = create(AnimalDefinition.CAPYBARA, targetPos);
			// The capybara target gets 500 health and full knockback resistance, so hits neither
			// kill it nor push it off its pinned spot.
			target.getAttribute(Attributes.MAX_HEALTH).setBaseValue(500.0);
			target.getAttribute(Attributes.KNOCKBACK_RESISTANCE).setBaseValue(1.0);
			target.setHealth(500.0F);
			if (definition.aquatic())
				require(attacker.isInWater() && target.isInWater(),
						"Aquatic strike fixture must start wet");
			float previous = target.getHealth();
			require(attacker.doHurtTarget(level, target), "Server attack failed to begin for " + definition);
			require(!attacker.doHurtTarget(level, target), "Overlapping server attack accepted for " + definition);
			// The hit must not land when the attack starts; only the windup tick may reduce
			// health.
			require(target.getHealth() == previous, "Damage applied before the windup for " + definition);
			// Windup tick: bear 18, elk 8, others 12 (owl, angler fish, sharks).
			int expectedHit = 2 + (definition == AnimalDefinition.BEAR ? 16
					: definition == AnimalDefinition.ELK ? 6 : 10);
			// Tick budget: bear and sharks 32, elk 18, others 22, and the loop runs 4 ticks beyond
			// it so that a late hit would still be counted.
			int duration = 2 + (definition == AnimalDefinition.BEAR || definition.shark() ? 30
					: definition == AnimalDefinition.ELK ? 16 : 20);
			int hits = 0;
			int hitTick = 0;
			for (int tick = 1; tick <= duration + 4; tick++) {
				// Moving the target at tick 3 happens before the hit tick of every species (8 or
				// later), so leaves_range (14 blocks away) and leaves_water must both end with
				// zero hits.
				if (tick == 3) {
					if (scenario.equals("leaves_range"))
						targetPos = targetPos.add(14.0, 0.0, 0.0);
					if (scenario.equals("leaves_water"))
						targetPos = new Vec3(targetPos.x, base + 4, targetPos.z);
				}
				// Clearing invulnerability each tick lets any repeated damage show as a separate
				// health drop instead of being hidden by the hurt cooldown.
				target.invulnerableTime = 0;
				pinTick(target, targetPos);
				if (scenario.equals("leaves_water") && tick >= 3)
					require(!target.isInWater(), "Dry target fixture is still wet");
				// The target is pinned before the attacker, so damage dealt during the attacker's
				// tick shows in the health read in the same loop pass.
				pinTick(attacker, attackerPos);
				float health = target.getHealth();
				if (health < previous) {
					hits++;
					hitTick = tick;
				}
				previous = health;
			}
			boolean shouldHit = scenario.equals("in_range");
			require(hits == (shouldHit ? 1 : 0), "Wrong actual server hit count for " + definition
					+ "/" + scenario + ": " + hits);
			if (shouldHit)
				require(hitTick == expectedHit, "Wrong server windup tick for " + definition + ": " + hitTick);
			// The attack action must be over after the loop, so the duration fits within duration
			// + 4 ticks.
			require(!attacker.hasAction(), "Attack did not finish for " + definition);
			target.discard();
			attacker.discard();
			return Map.of("species", definition.registryId(), "scenario", scenario,
					"health_decrease_events", hits, "damage_tick", hitTick,
					"expected_windup_tick", expectedHit,
					"invulnerability_masking_disabled", true);
		}

		/**
		 * Kills the animal and checks that it stays in the world as a dying entity for its
		 * authored death time, then is removed on the next tick.
		 */
		Map<String, Object> checkDeath(AnimalDefinition definition) {
			AbstractBleachAnimalEntity animal = create(definition, position(definition));
			require(animal.hurtServer(level, animal.damageSources().genericKill(), Float.MAX_VALUE),
					"Lethal server damage rejected for " + definition);
			require(!animal.isAlive() && !animal.isRemoved(),
					"Death pose was removed immediately for " + definition);
			// Example: bear has 40 death ticks, so it must survive ticks 1..41 and be removed on
			// tick 42.
			int expectedRemoval = definition.deathTicks() + 2;
			for (int tick = 1; tick < expectedRemoval; tick++) {
				animal.tick();
				require(!animal.isRemoved(), "Authored death removed early for " + definition + " at "
						+ tick);
			}
			animal.tick();
			require(animal.isRemoved(), "Death did not remove entity at authored duration for " + definition);
			return Map.of("species", definition.registryId(), "server_death_ticks", expectedRemoval,
					"authored_pose_ticks", definition.deathTicks(), "removed_after_pose", true);
		}

		/**
		 * Checks that a capybara can path from the bank into the pool and back, floats upward in
		 * water and still breathes air.
		 */
		Map<String, Object> checkCapybaraShore() {
			// The bank point stands on stone at z 87; the water point is in the top water layer at
			// z 94.
			Vec3 bank = new Vec3(98.5, base + 4, 87.5);
			Vec3 water = new Vec3(98.5, base + 3, 94.5);
			CapybaraEntity capy = (CapybaraEntity) create(AnimalDefinition.CAPYBARA, bank);
			require(capy.getPathfindingMalus(PathType.WATER) == 0.0F,
					"Capybara still penalizes bank water");
			Path enter = capy.getNavigation().createPath(BlockPos.containing(water), 0);
			require(enter != null && enter.canReach(),
					"Capybara cannot path from land into bank water");
			pinTick(capy, water);
			Path exit = capy.getNavigation().createPath(BlockPos.containing(bank), 0);
			require(exit != null && exit.canReach(),
					"Capybara cannot path from bank water onto land");
			// Stopping navigation and zeroing velocity leaves only the move controller's own push,
			// so a positive y after one controller tick is buoyancy.
			capy.setDeltaMovement(Vec3.ZERO);
			capy.getNavigation().stop();
			capy.getMoveControl().tick();
			require(capy.getDeltaMovement().y > 0.0,
					"Native capybara water controller supplies no surface buoyancy");
			require(!capy.canBreatheUnderwater(),
					"Capybara lost native air breathing");
			Map<String, Object> result = Map.of("land_to_water_nodes", enter.getNodeCount(),
					"water_to_land_nodes", exit.getNodeCount(), "native_surface_buoyancy",
					capy.getDeltaMovement().y, "air_breathing", true);
			capy.discard();
			return result;
		}

		/**
		 * Position and velocity are set before the tick so it starts from the pinned state, and
		 * again after it so any movement the tick applied is undone.
		 */
		void pinTick(AbstractBleachAnimalEntity animal, Vec3 pos) {
			animal.setPos(pos);
			animal.setDeltaMovement(Vec3.ZERO);
			animal.tick();
			animal.setPos(pos);
			animal.setDeltaMovement(Vec3.ZERO);
		}

		/**
		 * Discards remaining animals first, then writes back every saved block in the order it was
		 * recorded.
		 */
		void close() {
			for (AbstractBleachAnimalEntity animal : spawned)
				if (!animal.isRemoved())
					animal.discard();
			for (Map.Entry<BlockPos, BlockState> entry : original.entrySet())
				level.setBlock(entry.getKey(), entry.getValue(), 2);
		}
	}
}
