/*
 * Periodically populates the Hueco Mundo dimension with ambient Hollows around players. Every 200
 * game ticks the tick handler walks the level's players, rolls a per-player chance and checks
 * nearby and wide population caps. It then picks a species, builds one mob and tries random
 * positions 28 to 72 blocks away until one passes the habitat, density and placement checks. An
 * active Adjuchas hunt raises that player's spawn chance, caps and attempt count, and skews the
 * species choice toward the player's outstanding hunt targets. The same chunk, cluster, nearby and
 * wide caps are also exposed to other code through a public capacity query.
 */
package net.mcreator.bleachcraft.entity;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.bleachcraft.ability.hollow.adjuchasevolution.AdjuchasEvolutionService;
import net.mcreator.bleachcraft.entity.hollow.AcidwireEntity;
import net.mcreator.bleachcraft.entity.hollow.FishboneDEntity;
import net.mcreator.bleachcraft.entity.hollow.FishboneDTuning;
import net.mcreator.bleachcraft.entity.hollow.spider.SpiderHollowEntity;
import net.mcreator.bleachcraft.entity.hollow.spider.SpiderSpawnRules;
import net.mcreator.bleachcraft.registry.BleachEntities;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

public final class ProceduralHollowSpawner {
    /**
     * Persistent-data flag set to true on every mob this spawner adds to the level.
     */
    private static final String AMBIENT_HUECO_HOLLOW_KEY = "bc_ambient_hueco_hollow";
    /**
     * At the standard 20 ticks per second this is one spawn pass every ten seconds; a pass runs
     * only when game time is an exact multiple of this value.
     */
    private static final int SPAWN_INTERVAL_TICKS = 200;
    /**
     * Per-pass chance for each eligible player without hunt pressure; the phase constants below
     * replace it as the hunt phase rises.
     */
    private static final float SPAWN_CHANCE_PER_PLAYER = 0.18F;
    private static final float ADJUCHAS_PRESSURE_PHASE_ONE_CHANCE = 0.22F;
    private static final float ADJUCHAS_PRESSURE_PHASE_TWO_CHANCE = 0.26F;
    private static final float ADJUCHAS_PRESSURE_LATE_CHANCE = 0.30F;
    private static final int ATTEMPTS_PER_PLAYER = 6;
    private static final int ADJUCHAS_PRESSURE_ATTEMPTS_PER_PLAYER = 8;
    /**
     * The spawn distance is drawn uniformly between the minimum and maximum radius, so a hollow
     * lands 28 to 72 blocks from the player horizontally.
     */
    private static final int MIN_SPAWN_RADIUS = 28;
    private static final int MAX_SPAWN_RADIUS = 72;
    /**
     * Horizontal half-width of the box around a player whose hollow count is compared to the
     * nearby cap; hollowBox stretches it vertically to at least 64.
     */
    private static final int NEARBY_RADIUS = 96;
    private static final int NEARBY_CAP = 3;
    private static final int ADJUCHAS_PRESSURE_PHASE_ONE_NEARBY_CAP = 4;
    private static final int ADJUCHAS_PRESSURE_PHASE_TWO_NEARBY_CAP = 4;
    private static final int ADJUCHAS_PRESSURE_LATE_NEARBY_CAP = 5;
    private static final int WIDE_RADIUS = 256;
    // The wide population cap grows with the number of eligible players in the level.
    private static final int WIDE_CAP_PER_PLAYER = 4;
    // Per-player wide cap while Adjuchas hunt pressure is active.
    private static final int ADJUCHAS_PRESSURE_WIDE_CAP_PER_PLAYER = 6;
    private static final int WIDE_CAP_MAX = 14;
    /**
     * The chunk, cluster, elite and Menos caps are measured around the chosen spawn position, not
     * the player; a candidate is rejected once the existing count reaches the cap.
     */
    private static final int CHUNK_CAP = 2;
    private static final int CLUSTER_RADIUS = 36;
    private static final int CLUSTER_CAP = 2;
    private static final int ELITE_RADIUS = 144;
    private static final int ELITE_CAP = 3;
    private static final int MENOS_RADIUS = 192;
    private static final int MENOS_CAP = 1;
    private static final TagKey<Biome> HOLLOW_HABITAT = TagKey.create(
            Registries.BIOME,
            Identifier.fromNamespaceAndPath("bleachcraft", "hueco/hollow_habitat"));
    private static final TagKey<Biome> MENOS_HABITAT = TagKey.create(
            Registries.BIOME,
            Identifier.fromNamespaceAndPath("bleachcraft", "hueco/menos_habitat"));

    /**
     * Species the spawner can create; the elite flag marks choices that must also pass the elite
     * cap in passesDensityCaps.
     */
    private enum SpawnChoice {
        SPIDER(false),
        ACIDWIRE(false),
        FISHBONE_D(false),
        DEMI_MINDLESS(false),
        SCORPION(false),
        CYCLOPS(false),
        ADJUCHA_TENTACLES(true),
        ADJUCHA_HORNED(true),
        MENOS(true),
        VASTO(true);

        private final boolean elite;

        SpawnChoice(boolean elite) {
            this.elite = elite;
        }
    }

    private ProceduralHollowSpawner() {
    }

    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !BleachDimensions.HUECO_MUNDO.equals(level.dimension())
                || !AcidwireSpawnRules.populationEnabled(level)) {
            return;
        }
        // Skips levels with no players and every tick except one in each 200.
        if (level.players().isEmpty() || level.getGameTime() % SPAWN_INTERVAL_TICKS != 0L) {
            return;
        }
        // Eligible players are counted once up front because the wide cap scales with this count;
        // three eligible players give a per-player product of 12.
        int activePlayers = 0;
        for (ServerPlayer player : level.players()) {
            if (isSpawnEligiblePlayer(player)) {
                activePlayers++;
            }
        }
        if (activePlayers <= 0) {
            return;
        }
        // The caps are recomputed for each player because the hunt phase belongs to each player.
        for (ServerPlayer player : level.players()) {
            boolean huntPressure = AdjuchasEvolutionService.isAmbientHuntPressureActive(player);
            int huntPhase = huntPressure ? AdjuchasEvolutionService.getActiveHuntPhase(player) : 0;
            int nearbyCap = getNearbyCap(huntPhase);
            int wideCap = getWideCap(activePlayers, huntPhase);
            // Ineligible players are skipped before the random roll, so they draw no random
            // number; a roll above the phase's chance skips the player for this pass.
            if (!isSpawnEligiblePlayer(player) || level.getRandom().nextFloat() > getSpawnChance(huntPhase)) {
                continue;
            }
            BlockPos center = player.blockPosition();
            // One query over the 256-block box serves both caps: its size is checked against the
            // wide cap, and the entries whose bounding boxes touch the 96-block box are checked
            // against the nearby cap.
            List<Entity> wideHollows = collectAllHollows(level, center, WIDE_RADIUS);
            if (countIntersecting(wideHollows, hollowBox(center, NEARBY_RADIUS)) >= nearbyCap
                    || wideHollows.size() >= wideCap) {
                continue;
            }
            trySpawnNearPlayer(level, player, huntPressure, huntPhase);
        }
    }

    private static boolean isSpawnEligiblePlayer(ServerPlayer player) {
        return player != null && player.isAlive() && !player.isCreative() && !player.isSpectator();
    }

    /**
     * Phase 0 or below gives 0.18, phase 1 gives 0.22, phase 2 gives 0.26, and any phase of 3 or
     * more gives 0.30.
     */
    private static float getSpawnChance(int huntPhase) {
        if (huntPhase <= 0) {
            return SPAWN_CHANCE_PER_PLAYER;
        }
        if (huntPhase == 1) {
            return ADJUCHAS_PRESSURE_PHASE_ONE_CHANCE;
        }
        if (huntPhase == 2) {
            return ADJUCHAS_PRESSURE_PHASE_TWO_CHANCE;
        }
        return ADJUCHAS_PRESSURE_LATE_CHANCE;
    }

    /**
     * Same phase ladder for the nearby cap: 3 without pressure, 4 in phases 1 and 2, 5 from phase
     * 3 on.
     */
    private static int getNearbyCap(int huntPhase) {
        if (huntPhase <= 0) {
            return NEARBY_CAP;
        }
        if (huntPhase == 1) {
            return ADJUCHAS_PRESSURE_PHASE_ONE_NEARBY_CAP;
        }
        if (huntPhase == 2) {
            return ADJUCHAS_PRESSURE_PHASE_TWO_NEARBY_CAP;
        }
        return ADJUCHAS_PRESSURE_LATE_NEARBY_CAP;
    }

    /**
     * The per-player product is raised to at least the nearby cap and clamped to 14. One player in
     * phase 0 gives max(3, 4) = 4; three players in phase 2 give max(4, 18) = 18, clamped to 14.
     */
    private static int getWideCap(int activePlayers, int huntPhase) {
        int perPlayerCap = huntPhase > 0 ? ADJUCHAS_PRESSURE_WIDE_CAP_PER_PLAYER : WIDE_CAP_PER_PLAYER;
        return Math.min(WIDE_CAP_MAX, Math.max(getNearbyCap(huntPhase), activePlayers * perPlayerCap));
    }

    /**
     * The species and mob are chosen once; only the position is re-rolled on each of the 6
     * attempts, or 8 under hunt pressure.
     */
    private static void trySpawnNearPlayer(ServerLevel level, ServerPlayer player, boolean huntPressure, int huntPhase) {
        SpawnChoice choice = chooseSpawn(player, level.getRandom(), huntPressure, huntPhase);
        Mob hollow = createHollow(level, choice);
        // A null mob ends this player's pass without any placement attempt.
        if (hollow == null) {
            return;
        }
        int attempts = huntPressure ? ADJUCHAS_PRESSURE_ATTEMPTS_PER_PLAYER : ATTEMPTS_PER_PLAYER;
        for (int attempt = 0; attempt < attempts; attempt++) {
            BlockPos spawnPos = findSpawnPosition(level, player, choice, hollow);
            // canPlace must stay last: besides checking, it moves the mob onto spawnPos with a
            // random yaw, which is where it is then added. passesDensityCaps only reads the level.
            if (spawnPos == null || !passesDensityCaps(level, spawnPos, choice) || !canPlace(level, hollow, spawnPos)) {
                continue;
            }
            // If addFreshEntity returns false, the loop retries the same mob object, already
            // flagged and healed, at a new position.
            hollow.setHealth(hollow.getMaxHealth());
            hollow.getPersistentData().putBoolean(AMBIENT_HUECO_HOLLOW_KEY, true);
            if (level.addFreshEntity(hollow)) {
                return;
            }
        }
    }

    /**
     * Under hunt pressure, 68% of passes first try a hunt target; when the player needs none, and
     * in the other 32%, the ambient table decides.
     */
    private static SpawnChoice chooseSpawn(ServerPlayer player, RandomSource random, boolean huntPressure, int huntPhase) {
        if (huntPressure && random.nextFloat() < 0.68F) {
            SpawnChoice huntChoice = chooseAdjuchasEvolutionTarget(player, random, huntPhase);
            if (huntChoice != null) {
                return huntChoice;
            }
        }
        return chooseAmbientSpawn(random, huntPhase);
    }

    private static SpawnChoice chooseAmbientSpawn(RandomSource random, int huntPhase) {
        // Each hunt-phase row of weights sums to 100, so the weights read as percentages; phase 1
        // gives 46 Demi, 22 Scorpion, 16 Cyclops, 6 for each Adjucha and 4 Menos. VASTO has weight
        // 0, so chooseWeighted always stops in the Menos band and never returns Vasto from this
        // table.
        if (huntPhase > 0) {
            return chooseWeighted(
                    random,
                    SpawnChoice.DEMI_MINDLESS, switch (huntPhase) { case 1 -> 46; case 2 -> 28; case 3 -> 20; default -> 16; },
                    SpawnChoice.SCORPION, switch (huntPhase) { case 1 -> 22; case 2 -> 18; case 3 -> 14; default -> 12; },
                    SpawnChoice.CYCLOPS, switch (huntPhase) { case 1 -> 16; case 2 -> 14; case 3 -> 12; default -> 10; },
                    SpawnChoice.ADJUCHA_TENTACLES, switch (huntPhase) { case 1 -> 6; case 2 -> 10; case 3 -> 20; default -> 24; },
                    SpawnChoice.ADJUCHA_HORNED, switch (huntPhase) { case 1 -> 6; case 2 -> 10; case 3 -> 20; default -> 24; },
                    SpawnChoice.MENOS, switch (huntPhase) { case 1 -> 4; case 2 -> 20; case 3 -> 14; default -> 14; },
                    SpawnChoice.VASTO, 0);
        }
        // With phase 0 or below, one roll from 0 to 99 is offered to the Acidwire, Fishbone D and
        // Spider rules in that order, and the first that claims it decides the species; otherwise
        // the bands below decide.
        int roll = random.nextInt(100);
        if (AcidwireSpawnPolicy.acidwireRoll(roll, huntPhase)) {
            return SpawnChoice.ACIDWIRE;
        }
        if (FishboneDTuning.huecoRoll(roll, huntPhase)) {
            return SpawnChoice.FISHBONE_D;
        }
        if (SpiderSpawnRules.huecoRoll(roll, huntPhase)) {
            return SpawnChoice.SPIDER;
        }
        // Ordinary rolls are weighted toward low and middle tiers; elite rolls remain possible.
        if (roll < 40) {
            // Band widths out of 100: 0-39 Demi, 40-61 Scorpion, 62-75 Cyclops, 76-85 tentacled
            // Adjucha, 86-93 horned Adjucha, 94-99 Menos. A roll claimed by one of the rules above
            // never reaches these bands.
            return SpawnChoice.DEMI_MINDLESS;
        } else if (roll < 62) {
            return SpawnChoice.SCORPION;
        } else if (roll < 76) {
            return SpawnChoice.CYCLOPS;
        } else if (roll < 86) {
            return SpawnChoice.ADJUCHA_TENTACLES;
        } else if (roll < 94) {
            return SpawnChoice.ADJUCHA_HORNED;
        } else {
            return SpawnChoice.MENOS;
        }
    }

    /**
     * Gives a phase-dependent weight to each hunt target the player still needs and draws one by
     * subtracting weights in order. In phase 3, needing only demi and elite Adjuchas gives weights
     * 18 and 38, total 56: rolls 0-17 yield a Demi-tier species and 18-55 an Adjucha. Returns null
     * when nothing is needed, so the caller falls back to the ambient table.
     */
    private static SpawnChoice chooseAdjuchasEvolutionTarget(ServerPlayer player, RandomSource random, int huntPhase) {
        boolean needsDemi = AdjuchasEvolutionService.needsAmbientHuntTarget(player, "demi");
        boolean needsMenos = AdjuchasEvolutionService.needsAmbientHuntTarget(player, "menos");
        boolean needsAdjuchas = AdjuchasEvolutionService.needsAmbientHuntTarget(player, "adjuchas");
        boolean needsEliteAdjuchas = AdjuchasEvolutionService.needsAmbientHuntTarget(player, "elite_adjuchas");
        // Vasto is only considered from phase 4 on.
        boolean needsVasto = huntPhase >= 4 && AdjuchasEvolutionService.needsAmbientHuntTarget(player, "vasto");

        int demiWeight = needsDemi ? (huntPhase <= 1 ? 42 : 18) : 0;
        int menosWeight = needsMenos ? (huntPhase == 2 ? 34 : 20) : 0;
        int adjuchasWeight = needsAdjuchas ? (huntPhase >= 3 ? 34 : 24) : 0;
        int eliteAdjuchasWeight = needsEliteAdjuchas ? (huntPhase >= 3 ? 38 : 18) : 0;
        int vastoWeight = needsVasto ? 26 : 0;
        int total = demiWeight + menosWeight + adjuchasWeight + eliteAdjuchasWeight + vastoWeight;
        if (total <= 0) {
            return null;
        }
        int roll = random.nextInt(total);
        roll -= demiWeight;
        if (roll < 0) {
            return chooseDemiSpawn(random);
        }
        roll -= menosWeight;
        if (roll < 0) {
            return SpawnChoice.MENOS;
        }
        roll -= adjuchasWeight;
        if (roll < 0) {
            // Both the Adjuchas and the elite Adjuchas targets resolve to the same two Adjucha
            // species.
            return chooseAdjuchasSpawn(random);
        }
        roll -= eliteAdjuchasWeight;
        if (roll < 0) {
            return chooseAdjuchasSpawn(random);
        }
        return SpawnChoice.VASTO;
    }

    /**
     * Rolls 0-51 give Demi (52%), 52-75 give Scorpion (24%) and 76-99 give Cyclops (24%).
     */
    private static SpawnChoice chooseDemiSpawn(RandomSource random) {
        int roll = random.nextInt(100);
        if (roll < 52) {
            return SpawnChoice.DEMI_MINDLESS;
        }
        return roll < 76 ? SpawnChoice.SCORPION : SpawnChoice.CYCLOPS;
    }

    private static SpawnChoice chooseAdjuchasSpawn(RandomSource random) {
        return random.nextBoolean() ? SpawnChoice.ADJUCHA_TENTACLES : SpawnChoice.ADJUCHA_HORNED;
    }

    /**
     * Picks one of seven fixed choices by subtracting each weight in turn from a roll in [0,
     * total) until the roll goes negative.
     */
    private static SpawnChoice chooseWeighted(
            RandomSource random,
            SpawnChoice first,
            int firstWeight,
            SpawnChoice second,
            int secondWeight,
            SpawnChoice third,
            int thirdWeight,
            SpawnChoice fourth,
            int fourthWeight,
            SpawnChoice fifth,
            int fifthWeight,
            SpawnChoice sixth,
            int sixthWeight,
            SpawnChoice seventh,
            int seventhWeight) {
        int total = firstWeight + secondWeight + thirdWeight + fourthWeight + fifthWeight + sixthWeight + seventhWeight;
        // Math.max keeps the nextInt bound at least 1 when all weights are 0; the roll is then 0,
        // no band catches it, and seventh is returned.
        int roll = random.nextInt(Math.max(1, total));
        roll -= firstWeight;
        if (roll < 0) {
            return first;
        }
        roll -= secondWeight;
        if (roll < 0) {
            return second;
        }
        roll -= thirdWeight;
        if (roll < 0) {
            return third;
        }
        roll -= fourthWeight;
        if (roll < 0) {
            return fourth;
        }
        roll -= fifthWeight;
        if (roll < 0) {
            return fifth;
        }
        // After five subtractions the roll lies in [0, sixthWeight + seventhWeight), so this
        // comparison splits the remainder between the last two choices.
        return roll < sixthWeight ? sixth : seventh;
    }

    /**
     * Picks a random point on a ring around the player and asks HuecoSpawnPlacement.nearestFloor
     * for a floor near it that satisfies the predicate. Returns null if the mob's footprint at the
     * ring point is not loaded, and otherwise whatever nearestFloor returns.
     */
    private static BlockPos findSpawnPosition(ServerLevel level, ServerPlayer player, SpawnChoice choice, Mob hollow) {
        RandomSource random = level.getRandom();
        double angle = random.nextDouble() * Math.PI * 2.0D;
        double radius = MIN_SPAWN_RADIUS + random.nextDouble() * (MAX_SPAWN_RADIUS - MIN_SPAWN_RADIUS);
        int x = Mth.floor(player.getX() + Math.cos(angle) * radius);
        int z = Mth.floor(player.getZ() + Math.sin(angle) * radius);
        // The mob is moved to the column only so its bounding box can be used for the
        // loaded-footprint check.
        hollow.setPos(x + 0.5D, player.getY(), z + 0.5D);
        if (!HuecoSpawnPlacement.footprintLoaded(level, hollow.getBoundingBox())) {
            return null;
        }
        int surface = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        // The surface height is the search start only when it lies within 24 blocks vertically of
        // the player; a surface at 150 with the player at 70 starts the search at 70.
        int preferredY = Math.abs(surface - player.getY()) <= 24.0D ? surface : player.blockPosition().getY();
        // Menos spawns are held to the Menos habitat 80% of the time; the other 20% accept any
        // Hollow habitat.
        boolean preferForest = choice == SpawnChoice.MENOS && random.nextFloat() < 0.80F;
        // The predicate calls canPlace, so every candidate it tests moves the mob; the caller runs
        // canPlace again to put it back on the returned position.
        return HuecoSpawnPlacement.nearestFloor(level, new BlockPos(x, preferredY, z), pos -> {
            Holder<Biome> habitat = level.getBiome(pos);
            // Only spawn inside the Hollow habitat tag; preferred Menos spawns also need the Menos habitat tag.
            if (!habitat.is(HOLLOW_HABITAT) || (preferForest && !habitat.is(MENOS_HABITAT))) {
                return false;
            }
            // Acidwire also needs its own habitat tag on top of the Hollow habitat.
            if (choice == SpawnChoice.ACIDWIRE && !habitat.is(AcidwireSpawnRules.HUECO_HABITAT)) {
                return false;
            }
            // No spawns within 24 blocks of any player.
            return level.getNearestPlayer(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D, 24.0D, false) == null
                    && canPlace(level, hollow, pos);
        });
    }

    /**
     * Species-specific rules run first, then the general caps: fewer than 2 hollows in the chunk
     * and within 36 blocks, fewer than 3 elites within 144 blocks for elite choices, and no live
     * Menos within 192 blocks for a Menos.
     */
    private static boolean passesDensityCaps(ServerLevel level, BlockPos pos, SpawnChoice choice) {
        if (choice == SpawnChoice.SPIDER && !SpiderSpawnRules.canSpawnNaturally(level, pos)) {
            return false;
        }
        if (choice == SpawnChoice.ACIDWIRE && !AcidwireSpawnRules.canSpawnNaturally(level, pos)) {
            return false;
        }
        if (choice == SpawnChoice.FISHBONE_D && !FishboneSpawnRules.canSpawnNaturally(level, pos)) {
            return false;
        }
        if (countAllHollowsInChunk(level, pos) >= CHUNK_CAP
                || countAllHollows(level, pos, CLUSTER_RADIUS) >= CLUSTER_CAP) {
            return false;
        }
        if (choice.elite && countEliteHollows(level, pos, ELITE_RADIUS) >= ELITE_CAP) {
            return false;
        }
        return choice != SpawnChoice.MENOS || countMenos(level, pos, MENOS_RADIUS) < MENOS_CAP;
    }

    /**
     * Centres the mob on the block with a random yaw and level pitch, then requires its body to be
     * loaded and inside the world border, to pass HuecoSpawnPlacement's floor and dry-body checks,
     * to be free of block and entity collisions, and to pass the mob's own obstruction check. The
     * move is kept even when a check fails.
     */
    private static boolean canPlace(ServerLevel level, Mob hollow, BlockPos pos) {
        hollow.setPos(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D);
        hollow.setYRot(level.getRandom().nextFloat() * 360.0F);
        hollow.setXRot(0.0F);
        AABB body = hollow.getBoundingBox();
        return HuecoSpawnPlacement.footprintLoaded(level, body)
                && level.getWorldBorder().isWithinBounds(body)
                && HuecoSpawnPlacement.floor(level, pos)
                && HuecoSpawnPlacement.dryBodyClear(level, body)
                && level.noCollision(hollow, body)
                && level.noEntityCollision(hollow, body)
                && hollow.checkSpawnObstruction(level);
    }

    /**
     * Maps each choice to a new entity not yet added to the level; Menos always uses the Gillian
     * variant, while Vasto picks one of two variants with equal chance.
     */
    private static Mob createHollow(ServerLevel level, SpawnChoice choice) {
        return switch (choice) {
            case SPIDER -> new SpiderHollowEntity(BleachEntities.HOLLOW_SPIDER.get(), level);
            case ACIDWIRE -> new AcidwireEntity(BleachEntities.HOLLOW_ACIDWIRE.get(), level);
            case FISHBONE_D -> new FishboneDEntity(BleachEntities.HOLLOW_FISHBONE_D.get(), level);
            case DEMI_MINDLESS -> new HollowDemiMindlessEntity(BleachEntities.HOLLOW_DEMI_MINDLESS.get(), level);
            case SCORPION -> new HollowScorpionEntity(BleachEntities.HOLLOW_SCORPION.get(), level);
            case CYCLOPS -> new HollowCyclopsEntity(BleachEntities.HOLLOW_CYCLOPS.get(), level);
            case ADJUCHA_TENTACLES -> new HollowAdjuchaTentaclesEntity(BleachEntities.HOLLOW_ADJUCHA_TENTACLES.get(), level);
            case ADJUCHA_HORNED -> new HollowAdjuchaHornedEntity(BleachEntities.HOLLOW_ADJUCHA_HORNED.get(), level);
            case MENOS -> ProceduralHollowEntity.create(level, ProceduralHollowEntity.HollowTier.MENOS, ProceduralHollowEntity.HollowVariant.GILLIAN);
            case VASTO -> ProceduralHollowEntity.create(level,
                    ProceduralHollowEntity.HollowTier.VASTO,
                    level.getRandom().nextBoolean() ? ProceduralHollowEntity.HollowVariant.VASTO_WHITE : ProceduralHollowEntity.HollowVariant.VASTO_WATER);
        };
    }

    /**
     * AABB(center) is the unit cube of the block; inflating it extends radius blocks on each
     * horizontal side and at least 64 up and down, so radius 36 reaches 64 vertically while 256
     * reaches 256.
     */
    private static AABB hollowBox(BlockPos center, int radius) {
        return new AABB(center).inflate(radius, Math.max(64, radius), radius);
    }

    /**
     * Gathers live hollows of the five tracked classes into one list, so the caller can count it
     * against two boxes from a single query.
     */
    private static List<Entity> collectAllHollows(ServerLevel level, BlockPos center, int radius) {
        AABB box = hollowBox(center, radius);
        List<Entity> found = new ArrayList<>();
        found.addAll(level.getEntitiesOfClass(AbstractStaticHollowEntity.class, box,
                hollow -> hollow != null && hollow.isAlive()));
        found.addAll(level.getEntitiesOfClass(ProceduralHollowEntity.CustomEntity.class, box,
                hollow -> hollow != null && hollow.isAlive()));
        found.addAll(level.getEntitiesOfClass(SpiderHollowEntity.class, box, Entity::isAlive));
        found.addAll(level.getEntitiesOfClass(AcidwireEntity.class, box, Entity::isAlive));
        found.addAll(level.getEntitiesOfClass(FishboneDEntity.class, box, Entity::isAlive));
        return found;
    }

    /**
     * Counts by bounding-box overlap, so a hollow whose body only touches the box still counts.
     */
    private static int countIntersecting(List<Entity> entities, AABB box) {
        int count = 0;
        for (Entity entity : entities) {
            if (entity.getBoundingBox().intersects(box)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Same five classes and same box shape as collectAllHollows, returning only the count.
     */
    private static int countAllHollows(ServerLevel level, BlockPos center, int radius) {
        AABB box = new AABB(center).inflate(radius, Math.max(64, radius), radius);
        return level.getEntitiesOfClass(AbstractStaticHollowEntity.class, box, hollow -> hollow != null && hollow.isAlive()).size()
                + level.getEntitiesOfClass(ProceduralHollowEntity.CustomEntity.class, box, hollow -> hollow != null && hollow.isAlive()).size()
                + level.getEntitiesOfClass(SpiderHollowEntity.class, box, Entity::isAlive).size()
                + level.getEntitiesOfClass(AcidwireEntity.class, box, Entity::isAlive).size()
                + level.getEntitiesOfClass(FishboneDEntity.class, box, Entity::isAlive).size();
    }

    private static int countAllHollowsInChunk(ServerLevel level, BlockPos pos) {
        // Shifting right and then left by 4 rounds down to the chunk's 16-block boundary,
        // negatives included: x = -5 becomes -16 and x = 37 becomes 32. The box spans the level's
        // full height.
        int minX = pos.getX() >> 4 << 4;
        int minZ = pos.getZ() >> 4 << 4;
        AABB box = new AABB(minX, level.getMinY(), minZ, minX + 16, level.getMaxY(), minZ + 16);
        return level.getEntitiesOfClass(AbstractStaticHollowEntity.class, box, hollow -> hollow != null && hollow.isAlive()).size()
                + level.getEntitiesOfClass(ProceduralHollowEntity.CustomEntity.class, box, hollow -> hollow != null && hollow.isAlive()).size()
                + level.getEntitiesOfClass(SpiderHollowEntity.class, box, Entity::isAlive).size()
                + level.getEntitiesOfClass(AcidwireEntity.class, box, Entity::isAlive).size()
                + level.getEntitiesOfClass(FishboneDEntity.class, box, Entity::isAlive).size();
    }

    /**
     * Counts static hollows whose definition isStaticElite accepts, plus procedural hollows of any
     * tier except DEMI; spider, Acidwire and Fishbone D mobs never count here.
     */
    private static int countEliteHollows(ServerLevel level, BlockPos center, int radius) {
        AABB box = new AABB(center).inflate(radius, Math.max(64, radius), radius);
        return level.getEntitiesOfClass(AbstractStaticHollowEntity.class, box,
                        hollow -> hollow != null && hollow.isAlive() && isStaticElite(hollow)).size()
                + level.getEntitiesOfClass(ProceduralHollowEntity.CustomEntity.class, box,
                        hollow -> hollow != null && hollow.isAlive() && hollow.getTier() != ProceduralHollowEntity.HollowTier.DEMI).size();
    }

    /**
     * Counts only procedural hollows of MENOS tier, which is how createHollow builds this
     * spawner's Menos.
     */
    private static int countMenos(ServerLevel level, BlockPos center, int radius) {
        AABB box = new AABB(center).inflate(radius, Math.max(64, radius), radius);
        return level.getEntitiesOfClass(ProceduralHollowEntity.CustomEntity.class, box,
                hollow -> hollow != null && hollow.isAlive() && hollow.getTier() == ProceduralHollowEntity.HollowTier.MENOS).size();
    }

    private static boolean isStaticElite(AbstractStaticHollowEntity hollow) {
        StaticHollowDefinition definition = hollow.getDefinition();
        return definition == StaticHollowDefinition.ADJUCHA_TENTACLES
                || definition == StaticHollowDefinition.ADJUCHA_HORNED
                || definition == StaticHollowDefinition.BOSS_DEMON;
    }

    /**
     * Checks a position against the no-pressure caps: at least one eligible player in the level,
     * fewer than 2 hollows in the chunk and within 36 blocks, fewer than 3 within 96, and fewer
     * than the phase-0 wide cap within 256. All boxes are centred on pos rather than on a player.
     * With two eligible players the wide cap is min(14, max(3, 8)) = 8.
     */
    public static boolean hasSharedOrdinarySpawnCapacity(ServerLevel level, BlockPos pos) {
        int activePlayers = (int) level.players().stream().filter(ProceduralHollowSpawner::isSpawnEligiblePlayer).count();
        return activePlayers > 0
                && countAllHollowsInChunk(level, pos) < CHUNK_CAP
                && countAllHollows(level, pos, CLUSTER_RADIUS) < CLUSTER_CAP
                && countAllHollows(level, pos, NEARBY_RADIUS) < NEARBY_CAP
                && countAllHollows(level, pos, WIDE_RADIUS) < getWideCap(activePlayers, 0);
    }
}
