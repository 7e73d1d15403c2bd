/*
 * Runs an opt-in fauna check on a freshly started server and writes a JSON report. On server start
 * a single Run verifies spawn registrations, civic and foreign-dimension predicates and variant
 * persistence, runs the behaviour audit, and searches bounded sets of chunks for spawn-valid
 * positions per species in Soul Society and the overworld. It then picks a verified hadal water
 * anchor and adds a synthetic survival player near it. On each post-tick it records newly seen
 * aquatic animals carrying the natural-origin marker until 600 ticks pass. Any exception, or the
 * eight-minute bound, goes to finish, which writes the final status, removes the observer and may
 * halt the server.
 */
package net.mcreator.bleachcraft.world.fauna;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mojang.authlib.GameProfile;

import io.netty.channel.ChannelFutureListener;
import io.netty.channel.embedded.EmbeddedChannel;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.entity.animal.AbstractBleachAnimalEntity;
import net.mcreator.bleachcraft.entity.animal.AnimalBehaviorAudit;
import net.mcreator.bleachcraft.entity.animal.AnimalDefinition;
import net.mcreator.bleachcraft.registry.BleachAnimals;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.tags.TagKey;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * Executable fauna integration audit for a generated Soul Society server.
 *
 * <p>Only newly observed aquatic arrivals are counted as native spawn
 * evidence.  Land-species evidence requires a registry-verified biome and an
 * independently valid in-registry placement predicate; mod registration tests
 * and predicate samples are deliberately not presented as spawn evidence.
 */
public final class FaunaRuntimeAudit {
	/**
	 * Pretty-printing serializer used by write for the whole report map.
	 */
	private static final Gson JSON = new GsonBuilder().setPrettyPrinting().create();
	private static final int OBSERVATION_TICKS = 600;
	/**
	 * Eight minutes in nanoseconds: 8 × 60 × 1,000,000,000 = 480,000,000,000; the long literals
	 * keep the product from overflowing int.
	 */
	private static final long MAX_NANOS = 8L * 60L * 1_000_000_000L;
	/**
	 * The single current run; set in onServerStarted, read by onServerTick, and cleared in
	 * finish's finally block.
	 */
	private static Run active;

	private FaunaRuntimeAudit() {}

	/**
	 * Boolean.getBoolean is true only when the JVM system property bleachcraft.faunaAudit equals
	 * "true", so by default nothing runs; a failure in start is routed to finish, which marks the
	 * run finished and clears active.
	 */
	public static void onServerStarted(ServerStartedEvent event) {
		if (!Boolean.getBoolean("bleachcraft.faunaAudit")) return;
		active = new Run(event.getServer());
		try {
			active.start();
		} catch (Exception failure) {
			active.finish(failure);
		}
	}

	public static void onServerTick(ServerTickEvent.Post event) {
		Run run = active;
		// Ignores ticks from a different server instance and any tick after finish has run.
		if (run == null || run.server != event.getServer() || run.finished) return;
		try {
			run.tick();
		} catch (Exception failure) {
			run.finish(failure);
		}
	}

	private static final class Run {
		private final MinecraftServer server;
		/**
		 * Output path comes from the bleachcraft.faunaAuditOutput system property, defaulting to
		 * fauna-audit.json resolved against the working directory.
		 */
		private final Path output = Path.of(System.getProperty("bleachcraft.faunaAuditOutput", "fauna-audit.json")).toAbsolutePath().normalize();
		private final long started = System.nanoTime();
		/**
		 * Insertion order is kept so the JSON lists stages in the order they ran.
		 */
		private final Map<String, Object> report = new LinkedHashMap<>();
		private final List<Map<String, Object>> habitats = new ArrayList<>();
		/**
		 * UUIDs of entities already present or already examined; tick uses it so each entity is
		 * inspected only once.
		 */
		private final Set<UUID> seen = new HashSet<>();
		/**
		 * Keys are "species/variant" and values are counts of marked arrivals.
		 */
		private final Map<String, Integer> observedAquatics = new LinkedHashMap<>();
		private final List<Map<String, Object>> observedPositions = new ArrayList<>();
		/**
		 * Keyed by species id only, and filled only for arrivals at Y <= -260 inside a
		 * hadal_waters biome.
		 */
		private final Map<String, Integer> observedHadalAquatics = new LinkedHashMap<>();
		private ServerPlayer player;
		private CaptureListener listener;
		private ServerLevel observationLevel;
		private int ticks;
		private boolean finished;

		private Run(MinecraftServer server) {
			this.server = server;
			report.put("schema", 1);
			report.put("started_utc", Instant.now().toString());
			report.put("status", "running");
			// The collections are stored live, so later additions appear in every subsequent write
			// without re-putting them.
			report.put("habitat_checks", habitats);
			report.put("observed_native_aquatic_spawns", observedAquatics);
			report.put("observed_native_aquatic_positions", observedPositions);
			report.put("observed_native_hadal_spawns_below_y_minus_260", observedHadalAquatics);
			report.put("limitations", List.of(
				"Habitat discovery is bounded and may miss rare species; missing examples are inconclusive.",
				"Registry and predicate tests do not demonstrate natural spawning.",
				"Persistence fixtures are created in memory, serialized and reloaded without adding entities to the world.",
				"Only newly observed aquatic entities with their natural-origin marker count as native tick spawning evidence.",
				"A synthetic non-spectator player replaces client transport; this is not a client/rendering or long-term population audit.",
				"The observation lasts 600 real server ticks near verified Soul Society hadal water at or below Y=-260."
			));
		}

		/**
		 * Order matters: preconditions, registry checks, persistence, behaviour audit, habitat
		 * discovery, hadal anchor, then the observer; any require failure throws out to
		 * onServerStarted's catch, so the observer is only added once every earlier check has
		 * passed.
		 */
		private void start() throws Exception {
			// With no real players, the synthetic observer is the only player spawning can be
			// attributed to.
			require(server.getPlayerList().getPlayersByUUID().isEmpty(), "Fauna QA requires a server with no connected players");
			ServerLevel soul = server.getLevel(BleachDimensions.SOUL_SOCIETY);
			require(soul != null, "Soul Society is unavailable");
			report.put("soul_seed", soul.getSeed());
			report.put("soul_min_y", soul.getMinY());
			checkRegistries(soul);
			checkPersistence(soul);
			report.put("behavior_checks", AnimalBehaviorAudit.run(soul));
			// Soul Society gets a budget of 16 target chunks and the overworld 12; the budget is
			// shared by all twelve listed species through the loaded set, so later species can
			// find it exhausted and record no position.
			for (ServerLevel level : List.of(soul, server.overworld())) {
				Set<Long> loaded = new HashSet<>();
				int maximum = level == soul ? 16 : 12;
				for (AnimalDefinition animal : List.of(AnimalDefinition.ANGLER_FISH, AnimalDefinition.SEA_SQUID,
					AnimalDefinition.GREAT_WHITE_SHARK, AnimalDefinition.HAMMERHEAD_SHARK, AnimalDefinition.SOUL_KOI,
					AnimalDefinition.CAPYBARA, AnimalDefinition.BEAR, AnimalDefinition.RED_PANDA, AnimalDefinition.ELK,
					AnimalDefinition.OWL, AnimalDefinition.RACCOON, AnimalDefinition.SKUNK)) {
					checkTime();
					// A null result records valid_generated_spawn_position as false, which the
					// limitations treat as inconclusive rather than as a failure.
					BlockPos spot = discover(level, animal, loaded, maximum);
					Map<String, Object> evidence = new LinkedHashMap<>();
					evidence.put("dimension", level.dimension().identifier().toString());
					evidence.put("species", animal.registryId());
					evidence.put("valid_generated_spawn_position", spot != null);
					if (spot != null) {
						evidence.put("position", coordinates(spot));
						evidence.put("biome", level.getBiome(spot).unwrapKey().orElseThrow().identifier().toString());
						evidence.put("raw_brightness", level.getRawBrightness(spot, 0));
					}
					habitats.add(evidence);
				}
				report.put(level == soul ? "soul_target_chunks" : "overworld_target_chunks", loaded.size());
			}
			BlockPos water = discoverHadalObservation(soul);
			require(water != null, "No generated hadal water at or below Y=-260 passed both angler and Sea Squid predicates within eight target chunks");
			observationLevel = soul;
			// Snapshots every entity already in the level so that only later arrivals can be
			// counted in tick.
			for (Entity entity : soul.getAllEntities()) seen.add(entity.getUUID());
			// A random UUID keeps the observer from matching any stored player data.
			player = new ServerPlayer(server, soul, new GameProfile(UUID.randomUUID(), "FaunaQa"), ClientInformation.createDefault());
			listener = new CaptureListener(server, player);
			// The observer stands 40 blocks along X from the anchor, centred on the block in X and
			// Z, at the anchor's height.
			player.setPos(water.getX() + 40.5, water.getY(), water.getZ() + 0.5);
			player.setGameMode(GameType.SURVIVAL);
			player.setInvulnerable(true);
			player.setNoGravity(true);
			// Put straight into the player list map, so tick can require that its UUID is the only
			// key present.
			server.getPlayerList().getPlayersByUUID().put(player.getUUID(), player);
			soul.addNewPlayer(player);
			player.initInventoryMenu();
			report.put("observation_anchor", coordinates(water));
			report.put("observation_anchor_biome", soul.getBiome(water).unwrapKey().orElseThrow().identifier().toString());
			report.put("observation_anchor_verified_species", List.of("angler_fish", "sea_squid"));
			report.put("observer_position", coordinates(player.blockPosition()));
			report.put("observer_spectator", player.isSpectator());
			// Writes an intermediate report whose status is still "running".
			write();
			BleachcraftMod.LOGGER.info("[Fauna audit] Predicate checks complete; observing {} native ticks at {}", OBSERVATION_TICKS, water);
		}

		/**
		 * For each definition, checks category, placement type (IN_WATER for aquatic, ON_GROUND
		 * otherwise) and biome spawn lists; for example, a biome listing the type twice raises
		 * both matching and duplicates and fails the require.
		 */
		private void checkRegistries(ServerLevel soul) {
			List<Map<String, Object>> results = new ArrayList<>();
			// Loads the origin chunk so the heightmap query below reads generated terrain.
			soul.getChunk(BlockPos.ZERO);
			BlockPos civicPosition = new BlockPos(0, soul.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, 0, 0), 0);
			// The civic predicate is only exercised when the origin surface biome carries the
			// civic_excluded tag; otherwise false is reported and that check is skipped for every
			// species.
			boolean civicAtOrigin = soul.getBiome(civicPosition).is(tag("civic_excluded"));
			report.put("actual_civic_predicate_checked_at_origin", civicAtOrigin);
			for (AnimalDefinition animal : AnimalDefinition.values()) {
				// Unchecked cast of the registry map value to reach the concrete animal entity
				// type.
				EntityType<? extends AbstractBleachAnimalEntity> type = ((DeferredHolder<EntityType<?>, EntityType<? extends AbstractBleachAnimalEntity>>) BleachAnimals.TYPES.get(animal)).get();
				require(type.getCategory() == animal.category(), "Wrong category for " + animal);
				require(SpawnPlacements.getPlacementType(type) == (animal.aquatic() ? SpawnPlacementTypes.IN_WATER : SpawnPlacementTypes.ON_GROUND),
					"Missing native placement registration for " + animal);
				int matching = 0;
				int duplicates = 0;
				int civic = 0;
				for (var biome : soul.registryAccess().lookupOrThrow(Registries.BIOME).listElements().toList()) {
					long entries = biome.value().getMobSettings().getMobs(animal.category()).unwrap().stream()
						.filter(entry -> entry.value().type() == type).count();
					if (entries > 0) matching++;
					if (entries > 1) duplicates++;
					if (biome.is(tag("civic_excluded")) && entries > 0) civic++;
				}
				require(matching > 0 && duplicates == 0 && civic == 0, "Spawn ownership/civic registry violation for " + animal);
				if (civicAtOrigin) require(!AnimalHabitatRules.canSpawn(type, soul, EntitySpawnReason.NATURAL, civicPosition, soul.getRandom()),
					"Civic spawn predicate accepted " + animal);
				// Dimensions that are not loaded on this server return null and are skipped.
				for (ResourceKey<net.minecraft.world.level.Level> dimension : List.of(Level.NETHER, Level.END,
					BleachDimensions.HUECO_MUNDO, BleachDimensions.DANGAI, BleachDimensions.INNER_WORLD)) {
					ServerLevel forbidden = server.getLevel(dimension);
					if (forbidden != null) require(!AnimalHabitatRules.canSpawn(type, forbidden, EntitySpawnReason.NATURAL, BlockPos.ZERO, forbidden.getRandom()),
						"Foreign-dimension spawn accepted for " + animal);
				}
				results.add(Map.of("species", animal.registryId(), "category", animal.category().getName(),
					"biomes_with_one_entry", matching, "duplicate_entries", duplicates, "civic_entries", civic));
			}
			report.put("registry_checks", results);
		}

		/**
		 * Per variant, two fresh entities are created but never added to the world; the first is
		 * saved and the second loaded from that data, and the variant must match.
		 */
		private void checkPersistence(ServerLevel level) {
			int checked = 0;
			for (AnimalDefinition animal : AnimalDefinition.values()) {
				EntityType<? extends AbstractBleachAnimalEntity> type = ((DeferredHolder<EntityType<?>, EntityType<? extends AbstractBleachAnimalEntity>>) BleachAnimals.TYPES.get(animal)).get();
				for (String variant : animal.variants()) {
					AbstractBleachAnimalEntity original = type.create(level, EntitySpawnReason.COMMAND);
					AbstractBleachAnimalEntity restored = type.create(level, EntitySpawnReason.COMMAND);
					require(original != null && restored != null, "Unable to construct " + animal);
					original.setVariant(variant);
					TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, level.registryAccess());
					original.saveWithoutId(output);
					restored.load(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), output.buildResult()));
					require(variant.equals(restored.variant()), "Variant did not persist: " + animal + "/" + variant);
					checked++;
				}
			}
			report.put("variant_entity_nbt_roundtrips", checked);
			report.put("persistence_entities_added_to_world", 0);
		}

		/**
		 * Samples columns on square rings around the origin every 512 blocks out to 32768, keeping
		 * those whose noise biome at sea level - 1 carries the species' fauna tag; a non-noise
		 * generator yields null. For radius 512, along takes -512, 0 and 512, each giving four
		 * rotated columns, twelve in all.
		 */
		private BlockPos discover(ServerLevel level, AnimalDefinition animal, Set<Long> loaded, int maximum) {
			if (!(level.getChunkSource().getGenerator() instanceof NoiseBasedChunkGenerator generator)) return null;
			int attempts = 0;
			var source = generator.getBiomeSource();
			var random = level.getChunkSource().randomState();
			for (int radius = 0; radius <= 32768; radius += 512) {
				for (int along = -radius; along <= radius; along += 512) {
					int[][] columns = radius == 0 ? new int[][] {{0, 0}} : new int[][] {
						{along, -radius}, {radius, along}, {-along, radius}, {-radius, -along}
					};
					for (int[] column : columns) {
						checkTime();
						int x = column[0];
						int z = column[1];
						// x >> 2 converts block to biome-quart coordinates, e.g. x = 1024 becomes
						// quart 256.
						if (!source.getNoiseBiome(x >> 2, (level.getSeaLevel() - 1) >> 2, z >> 2, random.sampler()).is(tag(animal.registryId()))) continue;
						if (animal.aquatic()) {
							int floor = generator.getBaseHeight(x, z, Heightmap.Types.OCEAN_FLOOR_WG, level, random);
							// Angler fish needs a generated ocean floor at or below 12 in the
							// overworld and at or below -80 in any other level.
							if (animal == AnimalDefinition.ANGLER_FISH && floor > (level == server.overworld() ? 12 : -80)) continue;
						}
						long chunk = ChunkPos.pack(x >> 4, z >> 4);
						// Loading a new chunk beyond the budget ends the search for this species;
						// chunks already in the set can be revisited freely.
						if (!loaded.contains(chunk) && loaded.size() >= maximum) return null;
						loaded.add(chunk);
						level.getChunk(x >> 4, z >> 4);
						// Chunk origin in block coordinates, e.g. x = -700: -700 >> 4 = -44, then
						// -44 << 4 = -704.
						int startX = (x >> 4) << 4;
						int startZ = (z >> 4) << 4;
						// Tests a 4×4 grid at offsets 2, 6, 10 and 14 inside the chunk.
						for (int dx = 2; dx <= 14; dx += 4) {
							for (int dz = 2; dz <= 14; dz += 4) {
								int px = startX + dx;
								int pz = startZ + dz;
								if (animal.aquatic()) {
									// Aquatic species scan downwards from 16 above sea level to 16
									// above the minimum Y in steps of 4, returning the highest
									// valid position.
									for (int y = level.getSeaLevel() + 16; y >= level.getMinY() + 16; y -= 4) {
										BlockPos pos = new BlockPos(px, y, pz);
										if (valid(level, animal, pos)) return pos;
									}
								} else {
									BlockPos pos = new BlockPos(px, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, px, pz), pz);
									if (valid(level, animal, pos)) return pos;
								}
							}
						}
						// At most two matching columns get their chunks scanned per species before
						// giving up.
						if (++attempts >= 2) return null;
					}
				}
			}
			return null;
		}

		/**
		 * Applies the registered placement test, the registered spawn rules with a NATURAL reason,
		 * then the entity's own spawn rules and obstruction check on a throwaway instance centred
		 * on the block; the instance is never added to the world.
		 */
		private boolean valid(ServerLevel level, AnimalDefinition animal, BlockPos pos) {
			EntityType<? extends AbstractBleachAnimalEntity> type = ((DeferredHolder<EntityType<?>, EntityType<? extends AbstractBleachAnimalEntity>>) BleachAnimals.TYPES.get(animal)).get();
			if (!SpawnPlacements.isSpawnPositionOk(type, level, pos)) return false;
			if (!SpawnPlacements.checkSpawnRules(type, level, EntitySpawnReason.NATURAL, pos, level.getRandom())) return false;
			AbstractBleachAnimalEntity entity = type.create(level, EntitySpawnReason.NATURAL);
			if (entity == null) return false;
			entity.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
			return entity.checkSpawnRules(level, EntitySpawnReason.NATURAL) && entity.checkSpawnObstruction(level);
		}

		/**
		 * Up to three passes with cumulative chunk limits of 4, 6 and 8, because loaded is shared
		 * across passes: pass 0 takes only Mariana Trench columns with base floor <= -317, pass 1
		 * any hadal_waters column with that floor, pass 2 any hadal_waters column with floor <=
		 * -276.
		 */
		private BlockPos discoverHadalObservation(ServerLevel level) {
			if (!(level.getChunkSource().getGenerator() instanceof NoiseBasedChunkGenerator generator)) return null;
			var source = generator.getBiomeSource();
			var random = level.getChunkSource().randomState();
			Identifier mariana = Identifier.parse("bleachcraft:mariana_trench");
			Set<Long> loaded = new HashSet<>();
			BlockPos fallback = null;
			int fallbackFloor = 0;
			// Prefer deep, fully open Mariana. Later passes scan generated
			// surrounding hadal regions before falling back to any verified
			// shallow anchor; predicate validity is never relaxed.
			for (int pass = 0; pass < 3; pass++) {
				int passLimit = pass == 0 ? 4 : pass == 1 ? 6 : 8;
				int maximumBaseFloor = pass < 2 ? -317 : -276;
				scan:
				for (int radius = 512; radius <= 32768; radius += 512) {
					for (int along = -radius; along <= radius; along += 512) {
						for (int[] column : new int[][] {
							{along, -radius}, {radius, along}, {-along, radius}, {-radius, -along}
						}) {
							checkTime();
							// Reaching the pass limit ends only the current pass; the next pass
							// has a higher limit.
							if (loaded.size() >= passLimit) break scan;
							int x = column[0];
							int z = column[1];
							var candidateBiome = source.getNoiseBiome(x >> 2, (level.getSeaLevel() - 1) >> 2, z >> 2, random.sampler());
							if (!candidateBiome.is(tag("hadal_waters"))) continue;
							if (pass == 0 && !candidateBiome.unwrapKey().orElseThrow().identifier().equals(mariana)) continue;
							int baseFloor = generator.getBaseHeight(x, z, Heightmap.Types.OCEAN_FLOOR_WG, level, random);
							if (baseFloor > maximumBaseFloor) continue;
							long chunk = ChunkPos.pack(x >> 4, z >> 4);
							// A chunk tried in an earlier pass is skipped, so later passes only
							// examine new chunks.
							if (!loaded.add(chunk)) continue;
							report.put("hadal_observation_target_chunks", loaded.size());
							level.getChunk(x >> 4, z >> 4);
							int startX = (x >> 4) << 4;
							int startZ = (z >> 4) << 4;
							for (int dx = 2; dx <= 14; dx += 4) {
								for (int dz = 2; dz <= 14; dz += 4) {
									int px = startX + dx;
									int pz = startZ + dz;
									int floor = level.getHeight(Heightmap.Types.OCEAN_FLOOR, px, pz);
									// Floor + 16 capped at -324; e.g. floor -350 gives -334, while
									// floor -300 gives -324, which lies below floor + 8 = -292 and
									// is skipped, leaving -284 as the next candidate.
									int preferredY = Math.min(-324, floor + 16);
									for (int y : new int[] {preferredY, floor + 16, floor + 8}) {
										// Candidates must be at or below Y = -260 and at least 8
										// blocks above the floor.
										if (y > -260 || y < floor + 8) continue;
										BlockPos pos = new BlockPos(px, y, pz);
										var biome = level.getBiome(pos);
										if (biome.is(tag("hadal_waters"))
												&& valid(level, AnimalDefinition.ANGLER_FISH, pos)
												&& valid(level, AnimalDefinition.SEA_SQUID, pos)
												&& openWaterColumn(level, px, pz, floor)) {
											// Returns at once only at Y <= -324 and, in pass 0,
											// when the exact position is in the Mariana biome; any
											// other passing position is kept as a fallback, with
											// the lowest Y winning.
											if (y <= -324 && (pass != 0 || biome.unwrapKey().orElseThrow().identifier().equals(mariana))) {
												report.put("hadal_observation_selection",
													pass == 0 ? "preferred_deep_mariana" : "preferred_deep_hadal");
												report.put("hadal_observation_floor_first_free_y", floor);
												report.put("hadal_observation_open_water_to_sea_level", true);
												return pos;
											}
											if (fallback == null || y < fallback.getY()) {
												fallback = pos;
												fallbackFloor = floor;
											}
										}
									}
								}
							}
						}
					}
				}
			}
			// Fallback selection is recorded only after all three passes are exhausted without a
			// deep match.
			if (fallback != null) {
				report.put("hadal_observation_selection", "bounded_shallower_fallback");
				report.put("hadal_observation_floor_first_free_y", fallbackFloor);
				report.put("hadal_observation_open_water_to_sea_level", true);
			}
			return fallback;
		}

		/**
		 * Every block from the floor up to sea level - 1 must be a water source block; a floor at
		 * or above sea level is rejected outright.
		 */
		private boolean openWaterColumn(ServerLevel level, int x, int z, int floor) {
			if (floor >= level.getSeaLevel()) return false;
			BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
			for (int y = floor; y < level.getSeaLevel(); y++) {
				pos.set(x, y, z);
				BlockState state = level.getBlockState(pos);
				if (!state.is(Blocks.WATER) || !state.getFluidState().isSource()) return false;
			}
			return true;
		}

		/**
		 * Each call enforces the time bound, the lone observer and its eligibility before
		 * scanning; an entity is examined on its first sighting only, so a marker that appears
		 * later is never counted.
		 */
		private void tick() throws Exception {
			checkTime();
			require(server.getPlayerList().getPlayersByUUID().keySet().stream().allMatch(player.getUUID()::equals),
				"A real player joined the isolated fauna audit");
			require(player.isAlive() && !player.isRemoved() && !player.isSpectator(), "Synthetic observer is not eligible for spawning");
			ticks++;
			for (Entity entity : observationLevel.getAllEntities()) {
				// seen.add returns false for known UUIDs, which also marks non-animal and land
				// entities as seen so they are skipped cheaply afterwards.
				if (!seen.add(entity.getUUID()) || !(entity instanceof AbstractBleachAnimalEntity animal) || !animal.definition().aquatic()) continue;
				TagValueOutput data = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, observationLevel.registryAccess());
				animal.saveWithoutId(data);
				// The NaturalFauna flag is read from freshly saved entity data, defaulting to
				// false when it is absent.
				if (!data.buildResult().getBooleanOr("NaturalFauna", false)) continue;
				observedAquatics.merge(animal.definition().registryId() + "/" + animal.variant(), 1, Integer::sum);
				BlockPos pos = animal.blockPosition();
				String biome = observationLevel.getBiome(pos).unwrapKey().orElseThrow().identifier().toString();
				observedPositions.add(Map.of("species", animal.definition().registryId(), "variant", animal.variant(),
					"position", coordinates(pos), "biome", biome));
				if (pos.getY() <= -260 && observationLevel.getBiome(pos).is(tag("hadal_waters"))) {
					observedHadalAquatics.merge(animal.definition().registryId(), 1, Integer::sum);
				}
			}
			// finish runs on the 600th counted tick, after that tick's scan.
			if (ticks >= OBSERVATION_TICKS) finish(null);
		}

		/**
		 * Measured from the Run's construction, so start's discovery work and the observation
		 * share the same eight minutes.
		 */
		private void checkTime() {
			require(System.nanoTime() - started <= MAX_NANOS, "Fauna audit exceeded eight-minute time bound");
		}

		/**
		 * Overwrites the whole file each time, creating parent directories first.
		 */
		private void write() throws Exception {
			Files.createDirectories(output.getParent());
			Files.writeString(output, JSON.toJson(report), StandardCharsets.UTF_8);
		}

		/**
		 * The finished flag makes this run at most once; summary flags are derived from the
		 * observation maps before cleanup.
		 */
		private void finish(Exception failure) {
			if (finished) return;
			finished = true;
			report.put("status", failure == null ? "complete" : "error");
			report.put("observation_ticks", ticks);
			report.put("native_aquatic_spawning_observed", !observedAquatics.isEmpty());
			// True only when both angler_fish and sea_squid were seen at hadal depth.
			report.put("native_hadal_angler_and_squid_spawning_observed", observedHadalAquatics.containsKey("angler_fish") && observedHadalAquatics.containsKey("sea_squid"));
			report.put("elapsed_seconds", (System.nanoTime() - started) / 1.0E9);
			if (failure != null) report.put("error", failure.toString());
			try {
				if (player != null) {
					// The two-argument remove only drops the entry if it still maps to this
					// observer.
					server.getPlayerList().getPlayersByUUID().remove(player.getUUID(), player);
					player.level().removePlayerImmediately(player, Entity.RemovalReason.DISCARDED);
				}
				if (listener != null) listener.closeTransport();
				write();
			} catch (Exception cleanupFailure) {
				BleachcraftMod.LOGGER.error("[Fauna audit] Unable to finish report", cleanupFailure);
				return;
			} finally {
				active = null;
				BleachcraftMod.LOGGER.info("[Fauna audit] {}: {}", report.get("status"), output);
				// Halts only when the bleachcraft.faunaAuditStop system property is "true".
				if (Boolean.getBoolean("bleachcraft.faunaAuditStop")) server.halt(false);
			}
		}
	}

	/**
	 * Game packet listener for the synthetic observer, backed by an in-memory channel; outgoing
	 * packets are dropped instead of being encoded.
	 */
	private static final class CaptureListener extends ServerGamePacketListenerImpl {
		private CaptureListener(MinecraftServer server, ServerPlayer player) {
			super(server, connection(), player, CommonListenerCookie.createInitial(player.getGameProfile(), false));
		}

		private static Connection connection() {
			Connection connection = new Connection(PacketFlow.SERVERBOUND);
			// The embedded channel adds the connection to its pipeline and activates it, giving
			// the connection a channel without any network socket.
			new EmbeddedChannel(connection);
			return connection;
		}

		public boolean hasChannel(Identifier id) {
			return true; // treat every payload channel as registered
		}

		@Override
		public void send(Packet<?> packet) { /* no remote client is connected */ }

		public void send(Packet<?> packet, ChannelFutureListener callback) { /* no remote client is connected */ }

		private void closeTransport() {
			// Finishing the embedded channel closes it and releases any messages still queued in
			// it.
			if (getConnection().channel() instanceof EmbeddedChannel channel) channel.finishAndReleaseAll();
		}
	}

	/**
	 * Builds the biome tag bleachcraft:fauna/<name>, e.g. "hadal_waters" becomes
	 * bleachcraft:fauna/hadal_waters.
	 */
	private static TagKey<Biome> tag(String name) {
		return TagKey.create(Registries.BIOME, Identifier.fromNamespaceAndPath("bleachcraft", "fauna/" + name));
	}

	private static Map<String, Integer> coordinates(BlockPos pos) {
		return Map.of("x", pos.getX(), "y", pos.getY(), "z", pos.getZ());
	}

	/**
	 * The IllegalStateException is caught by both event handlers and passed to finish, which
	 * records its message as the report error.
	 */
	private static void require(boolean condition, String message) {
		if (!condition) throw new IllegalStateException(message);
	}
}
