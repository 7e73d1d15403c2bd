package net.mcreator.bleachcraft.qa;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.entity.BawaBawaEntity;
import net.mcreator.bleachcraft.entity.bawa.BawaCombatReach;
import net.mcreator.bleachcraft.entity.hollow.AcidwireEntity;
import net.mcreator.bleachcraft.entity.hollow.FishboneDEntity;
import net.mcreator.bleachcraft.entity.hollow.animation.AcidwirePose;
import net.mcreator.bleachcraft.entity.hollow.combat.AcidwireCombatReach;
import net.mcreator.bleachcraft.entity.hollow.combat.AttackReservations;
import net.mcreator.bleachcraft.entity.hollow.combat.CombatGroundNavigation;
import net.mcreator.bleachcraft.entity.hollow.combat.CombatTactics;
import net.mcreator.bleachcraft.entity.hollow.combat.FishboneCombatReach;
import net.mcreator.bleachcraft.registry.BleachEntities;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.FakePlayer;

@EventBusSubscriber(modid = "bleachcraft")
public final class HollowTacticalAudit {
    private static final class Run {
        final MinecraftServer server;
        ServerLevel level;
        Vec3 origin = new Vec3(96.5, 241.0, 96.5);
        final List<Entity> actors = new ArrayList<>();
        final List<Runnable> releaseGeneratedChunks = new ArrayList<>();
        final Map<String, GeneratedPursuitScenes.Scene> generatedScenes = new HashMap<>();
        final Map<Integer, Vec3> initialPositions = new HashMap<>();
        final Map<Integer, Float> previousYaws = new HashMap<>();
        final Map<Integer, Float> turnTotals = new HashMap<>();
        final Map<Integer, Integer> attacks = new HashMap<>();
        final Map<Integer, Integer> lastSequences = new HashMap<>();
        final Map<Integer, Integer> readySince = new HashMap<>();
        final Map<Integer, Double> travelled = new HashMap<>();
        final Map<Integer, Vec3> lastPositions = new HashMap<>();

        final Map<Integer, Vec3> windowPositions = new HashMap<>();

        final Map<Integer, Float> windowTurns = new HashMap<>();

        final Map<Integer, Double> routeAdvances = new HashMap<>();

        final Map<Integer, Double> previousRemaining = new HashMap<>();

        final Map<Integer, Path> previousRoutes = new HashMap<>();

        final Map<Integer, Integer> headingSigns = new HashMap<>();

        final Map<Integer, Integer> headingReversals = new HashMap<>();

        final List<Map<String, Object>> trace = new ArrayList<>();
        FakePlayer player;
        Stage stage;
        int reversals;

        boolean spiderProbe;

        void enableGeneratedActor(Mob mob) {
            mob.setNoAi(false);
            mob.setNoGravity(false);
            mob.setOnGround(true);
            mob.setYRot(FishboneCombatReach.facing(mob.position(), player.position()));
            mob.yBodyRot = mob.yHeadRot = mob.getYRot();
            // Each actor gets a distinct, repeatable seed: 42 plus the number of actors already
            // listed.
            mob.getRandom().setSeed(42 + actors.size());
            // Seeding position and yaw here makes the first check see zero turn and zero travel.
            initialPositions.put(mob.getId(), mob.position());
            lastPositions.put(mob.getId(), mob.position());
            previousYaws.put(mob.getId(), mob.yBodyRot);
        }

        /**
         * The old actors and player are removed and old chunks released before `level` switches
         * dimension.
         */
        void prepareGenerated(String biome, int count, boolean large) {
            actors.forEach(Entity::discard);
            actors.clear();
            if (player != null) {
                server.getPlayerList().getPlayersByUUID().remove(player.getUUID());
                level.removePlayerImmediately(player, Entity.RemovalReason.DISCARDED);
                player = null;
            }
            // Each release closure holds the level it was created for, so chunks in the previous
            // dimension are unforced even after `level` is reassigned below.
            releaseGeneratedChunks.forEach(Runnable::run);
            releaseGeneratedChunks.clear();
            String dimension = biome.startsWith("hueco_") ? "hueco_mundo" : "soul_society";
            level = server.getLevel(ResourceKey.create(Registries.DIMENSION,
                    Identifier.fromNamespaceAndPath("bleachcraft", dimension)));
            require(level != null, "Missing generated dimension " + dimension);
            // Natural spawning is turned off so only audit actors enter the scene.
            level.getGameRules().set(GameRules.SPAWN_MOBS, false, server);
            // Scenes are cached by biome alone, so a later call for the same biome reuses the
            // first discovery whatever `large` or `spiderProbe` are then. The probe's entity type
            // follows the actor kind.
            if (!generatedScenes.containsKey(biome)) {
                Mob probe = large ? (Mob) ((EntityType) BleachEntities.BAWA_BAWA.get()).create(level, EntitySpawnReason.COMMAND)
                        : spiderProbe ? (Mob) ((EntityType) BleachEntities.HOLLOW_SPIDER.get()).create(level, EntitySpawnReason.COMMAND)
                                : (Mob) ((EntityType) BleachEntities.HOLLOW_FISHBONE_D.get()).create(level, EntitySpawnReason.COMMAND);
                require(probe != null, "Probe factory");
                generatedScenes.put(biome, GeneratedPursuitScenes.discover(level, biome, probe, large ? 1 : 6));
                probe.discard();
            }
            GeneratedPursuitScenes.Scene scene = generatedScenes.get(biome);
            origin = scene.target();
            // Captured so the release lambdas stay bound to this level rather than the mutable
            // field.
            ServerLevel selectedLevel = level;
            // Radius 3 forces a 7x7 block of chunks (49); radius 7 forces 15x15 (225).
            int radius = Boolean.getBoolean("bleachcraft.bawaBreakoutTerrainAudit") ? 7 : 3;
            // Keep the chunks around the scene loaded; each forced chunk is released on the next preparation
            for (int x = (int) Math.floor(origin.x / 16) - radius; x <= (int) Math.floor(origin.x / 16)
                    + radius; x++)
                for (int z = (int) Math.floor(origin.z / 16) - radius; z <= (int) Math.floor(origin.z / 16)
                        + radius; z++) {
                    // Copies are needed because the loop variables are not effectively final for
                    // the lambda.
                    int cx = x;
                    int cz = z;
                    level.getChunk(x, z);
                    // Only chunks whose forced state this call changed get a release, so chunks
                    // already forced elsewhere stay forced.
                    if (level.setChunkForced(x, z, true))
                        releaseGeneratedChunks.add(() -> selectedLevel.setChunkForced(cx, cz, false));
                }
            // The code below dereferences `player`, so reset() must leave it set after it was
            // nulled above.
            reset();
            player.setPos(origin);
            player.setNoGravity(false);
            // Runs at 40 ticks per second on a dedicated server and 20 otherwise.
            server.tickRateManager().setTickRate(server.isDedicatedServer() ? 40 : 20);
            // Per-entity tracking is cleared on every preparation so ids from the old scene cannot
            // leak into the new checks.
            initialPositions.clear();
            previousYaws.clear();
            turnTotals.clear();
            attacks.clear();
            lastSequences.clear();
            readySince.clear();
            travelled.clear();
            lastPositions.clear();
            windowPositions.clear();
            windowTurns.clear();
            routeAdvances.clear();
            previousRemaining.clear();
            previousRoutes.clear();
            headingSigns.clear();
            headingReversals.clear();
            trace.add(Map.of("scene", biome, "dimension", dimension, "seed", level.getSeed(), "target", origin.toString(),
                    "spawns", scene.spawns().toString(), "terrainModified", false));
        }

        /**
         * Returns true once the run has succeeded and false to keep going; any failed requirement
         * ends the run.
         */
        boolean checkGenerated(int age, int count) {
            // Both timers are counted down once per check so later hits can land.
            if (player.invulnerableTime > 0)
                player.invulnerableTime--;
            if (player.hurtTime > 0)
                player.hurtTime--;
            // Between ages 100 and 220, every 4 ages, the target drifts. Its x swings by up to 3
            // blocks and its z advances up to 4 blocks by age 220. A move only happens onto dry
            // ground within one block of the current height.
            if ((count > 1 || Boolean.getBoolean("bleachcraft.generatedPursuitMovingSolo")) && age >= 100 && age <= 220
                    && age % 4 == 0 && !CombatControlService.isMovementLocked(player)) {
                Vec3 candidate = GeneratedPursuitScenes.surface(level,
                        (int) Math.floor(origin.x + Math.sin(age / 35.0) * 3.0),
                        (int) Math.floor(origin.z + (age - 100) / 30.0));
                if (Math.abs(candidate.y - player.getY()) <= 1.0
                        && GeneratedPursuitScenes.dryPlayerSpace(level, candidate))
                    player.setPos(candidate);
            }
            // Zeroing velocity keeps the player exactly where it was placed.
            player.setDeltaMovement(Vec3.ZERO);
            int activeAttacks = 0;
            for (Entity actor : actors) {
                Mob mob = (Mob) actor;
                CombatTactics tactics = (CombatTactics) field(mob, "tactics");
                String clip = mob instanceof FishboneDEntity f ? f.animationClip()
                        : mob instanceof AcidwireEntity a ? a.animationClip()
                                : ((BawaBawaEntity) mob).animationClip();
                int sequence = mob instanceof FishboneDEntity f ? f.animationSequence()
                        : mob instanceof AcidwireEntity a ? a.animationSequence()
                                : ((BawaBawaEntity) mob).animationSequence();
                boolean attacking = clip.startsWith("claw_") || clip.startsWith("claw_slash_") || clip.startsWith("headbutt") || clip.equals("rush_start")
                        || clip.equals("grab_start") || clip.startsWith("walk_to_combat_");
                // An attack is counted once per new animation sequence, not once per check. The
                // default of -1 lets the first attacking check count.
                if (attacking && lastSequences.getOrDefault(mob.getId(), -1) != sequence)
                    attacks.merge(mob.getId(), 1, Integer::sum);
                lastSequences.put(mob.getId(), sequence);
                if (attacking)
                    activeAttacks++;
                // Idle is included so turn limits also apply while standing.
                boolean moving = clip.equals("walk") || clip.equals("run") || clip.equals("slither")
                        || clip.equals("idle");
                // wrapDegrees makes a step from 359 to 1 count as 2 degrees, not 358.
                float turn = Mth.wrapDegrees(
                        mob.yBodyRot - previousYaws.getOrDefault(mob.getId(), mob.yBodyRot));
                if (moving)
                    turnTotals.merge(mob.getId(), Math.abs(turn), Float::sum);
                previousYaws.put(mob.getId(), mob.yBodyRot);
                Vec3 previous = lastPositions.put(mob.getId(), mob.position());
                if (previous != null)
                    travelled.merge(mob.getId(), previous.distanceTo(mob.position()), Double::sum);
                Path currentRoute = mob.getNavigation().getPath();
                Path oldRoute = previousRoutes.put(mob.getId(), currentRoute);
                double remaining = mob.getNavigation() instanceof CombatGroundNavigation navigation
                        ? navigation.remainingDistance()
                        : 0.0;
                Double oldRemaining = previousRemaining.put(mob.getId(), remaining);
                // Route advance only counts while the Path object is the same one as last check.
                // Each check adds the smaller of the real displacement and the drop in remaining
                // distance, floored at zero. Example: moving 0.3 while remaining goes 5.0 to 4.6
                // adds 0.3. A replan or a growing remaining distance adds nothing.
                if (previous != null && currentRoute != null && currentRoute == oldRoute && oldRemaining != null)
                    routeAdvances.merge(mob.getId(),
                            Math.min(previous.distanceTo(mob.position()), Math.max(0.0, oldRemaining - remaining)),
                            Double::sum);
                // A reversal is a turn above 2 degrees whose sign differs from the previous such
                // turn. Smaller turns keep the last sign; a non-moving clip forgets it.
                if (moving && Math.abs(turn) > 2.0f) {
                    int sign = turn > 0.0f ? 1 : -1;
                    Integer previousSign = headingSigns.put(mob.getId(), sign);
                    if (previousSign != null && sign != previousSign)
                        headingReversals.merge(mob.getId(), 1, Integer::sum);
                } else if (!moving)
                    headingSigns.remove(mob.getId());
                // Windows are 100 ages long. turnTotals is cumulative, so the window's turn is the
                // difference from the total stored at the last window.
                if (age % 100 == 0) {
                    Vec3 start = windowPositions.put(mob.getId(), mob.position());
                    float total = turnTotals.getOrDefault(mob.getId(), 0.0f);
                    float previousTotal = windowTurns.getOrDefault(mob.getId(), 0.0f);
                    windowTurns.put(mob.getId(), total);
                    double advance = routeAdvances.getOrDefault(mob.getId(), 0.0);
                    int reversals = headingReversals.getOrDefault(mob.getId(), 0);
                    trace.add(Map.of("motionWindow", mob.getId(), "age", age, "turn", total - previousTotal,
                            "routeAdvance", advance, "headingReversals", reversals));
                    // From age 400, a mob that stayed within 1.5 blocks (2.25 squared) of the
                    // window start may turn at most 180 degrees, or 360 if its route advanced at
                    // least 2 blocks.
                    if (age >= 400 && start != null && start.distanceToSqr(mob.position()) < 2.25)
                        require(total - previousTotal <= (advance >= 2.0 ? 360 : 180),
                                "Turning without route progress: " + mob.getId() + " degrees="
                                        + (total - previousTotal) + " routeAdvance=" + advance);
                    if (age >= 400)
                        require(reversals <= 8, "Repeated heading reversals: " + mob.getId() + " reversals=" + reversals);
                    // Advance and reversals are per window, unlike the cumulative turn total.
                    routeAdvances.remove(mob.getId());
                    headingReversals.remove(mob.getId());
                }
                float targetYaw = FishboneCombatReach.facing(mob.position(), player.position());
                // BawaBawa contact uses its body yaw, while the others test contact toward the
                // target yaw with both flag values.
                boolean actualContact = mob instanceof FishboneDEntity
                        ? FishboneCombatReach.canContact(mob, mob.position(), targetYaw, player.getBoundingBox(), true) || FishboneCombatReach.canContact(mob, mob.position(), targetYaw, player.getBoundingBox(), false)
                        : mob instanceof AcidwireEntity
                                ? AcidwireCombatReach.canContact(mob, mob.position(), targetYaw, player.getBoundingBox(), true)
                                        || AcidwireCombatReach.canContact(mob, mob.position(), targetYaw, player.getBoundingBox(), false)
                                : BawaCombatReach.canContact(mob.position(), mob.yBodyRot, player.getBoundingBox());
                // BawaBawa keeps its attack cooldown under a different field name.
                long attackAfter = (long) field(mob, mob instanceof BawaBawaEntity ? "nextCombatAttack" : "nextAttack");
                // Ready means every condition that should let an attack start now holds, including
                // facing the target within 10 degrees.
                boolean ready = tactics.engagement() == CombatTactics.Engagement.READY && actualContact
                        && tactics.mayCommit(mob) && level.getGameTime() >= attackAfter
                        && Math.abs(Mth.wrapDegrees(targetYaw - mob.yBodyRot)) <= 10.0f
                        && tactics.reservationStatus(mob, player) == AttackReservations.Status.AVAILABLE
                        && tactics.decision() != CombatTactics.Decision.WAIT && tactics.decision() != CombatTactics.Decision.GUARD
                        && !tactics.controlled(mob)
                        && tactics.canStart(mob, mob instanceof AcidwireEntity ? 9 : mob instanceof FishboneDEntity ? 13 : 10, false);
                if (ready && !attacking) {
                    // computeIfAbsent keeps the first age at which the mob became ready. A ready
                    // mob must show an attack clip within 2 ages of that.
                    int since = readySince.computeIfAbsent(mob.getId(), key -> age);
                    require(age - since <= 2, "Ready attacker delayed its visible start: " + mob.getId());
                } else
                    readySince.remove(mob.getId());
                // Claw contact points are traced only between animation phases 6 and 9 ticks
                // (seconds times 20).
                if (mob instanceof AcidwireEntity acidMob
                        && clip.startsWith("claw_") && acidMob.animationSeconds(0) * 20.0 >= 6
                        && acidMob.animationSeconds(0) * 20.0 <= 9) {
                    Vec3 point = AcidwirePose.INSTANCE.worldPoint(
                            AcidwirePose.INSTANCE.sample(clip, acidMob.animationSeconds(0)),
                            clip.equals("claw_left") ? "contact_claw_left" : "contact_claw_right",
                            mob.position(), acidMob.poseYaw(0));
                    trace.add(Map.of("contactCheck", mob.getId(), "age", age, "phase", acidMob.animationSeconds(0) * 20.0,
                            "point", point.toString(), "victim", player.getBoundingBox().toString(),
                            "distance", Math.sqrt(player.getBoundingBox().distanceToSqr(point)),
                            "invulnerable", player.invulnerableTime,
                            "visible", mob.hasLineOfSight(player),
                            "registered", level.players().contains(player),
                            "outcome", tactics.memory.outcome().name()));
                }
                if (age % 40 == 0 && !attacking) {
                    Path route = mob.getNavigation().getPath();
                    ArrayList<String> nodes = new ArrayList<>();
                    if (route != null)
                        for (int node = route.getNextNodeIndex(); node < Math.min(route.getNodeCount(),
                                route.getNextNodeIndex() + 8); node++)
                            nodes.add(route.getEntityPosAtNode(mob, node).toString());
                    trace.add(Map.of("entity", mob.getId(), "age", age, "plan", String.valueOf(tactics.approachPlan()), "nodes", nodes,
                            "collision", mob.horizontalCollision,
                            "wanted", mob.getMoveControl().getWantedX() + "," + mob.getMoveControl().getWantedY() + "," + mob.getMoveControl().getWantedZ(),
                            "yaw", mob.getYRot()));
                    if (age >= 600 && tactics.approachPlan() != null) {
                        Vec3 goal = tactics.approachPlan().feet();
                        trace.add(Map.of("routeDiagnosis", mob.getId(), "age", age,
                                "ground", String.valueOf(CombatGroundNavigation.groundPosition(mob, goal)),
                                "direct", CombatGroundNavigation.clearWalk(mob, goal),
                                "speed", mob.getSpeed(), "velocity", mob.getDeltaMovement().toString(),
                                "wanted", mob.getMoveControl().hasWanted(), "grounded", mob.onGround()));
                    }
                }
                if (age % 10 == 0)
                    trace.add(Map.of("stage", stage.name, "age", age, "entity", mob.getId(), "clip", clip,
                            "position", mob.position().toString(), "engagement", tactics.engagement().name(),
                            "wait", tactics.waitingReason(), "turn", turnTotals.getOrDefault(mob.getId(), 0.0f),
                            "attacks", attacks.getOrDefault(mob.getId(), 0), "health", player.getHealth()));
                // Per-check turn limits: 6.1 degrees for BawaBawa, 10.1 for Acidwire, 8.1
                // otherwise. The first ages are skipped while actors settle onto their facing.
                if (moving && age > 2)
                    require(Math.abs(turn) <= (mob instanceof BawaBawaEntity ? 6.1
                            : mob instanceof AcidwireEntity ? 10.1 : 8.1), "Abrupt generated-terrain turn: " + turn);
                // At age 180, a mob that has travelled 2 blocks or less and never attacked fails
                // the run.
                if (age == 180 && (travelled.getOrDefault(mob.getId(), 0.0) <= 2.0) && !attacks.containsKey(mob.getId())) {
                    trace.add(Map.of("pathFailure", mob.getId(), "plan", String.valueOf(tactics.approachPlan()),
                            "destination", String.valueOf(field(tactics, "pathDestination")),
                            "path", String.valueOf(mob.getNavigation().getPath()),
                            "body", mob.getBoundingBox().toString(),
                            "collision", mob.horizontalCollision));
                    require(false, "Group member never pursued: " + mob.getId());
                }
            }
            // At most one actor may be in an attacking clip during any check.
            require(activeAttacks <= 1, "Overlapping damaging commitments: " + activeAttacks);
            // Success needs every actor to have attacked (distinct ids), the player's health to be
            // below 500, and the age to be past 100, or past 300 for a moving solo run.
            if (age > (Boolean.getBoolean("bleachcraft.generatedPursuitMovingSolo") ? 300 : 100) && attacks.size() == count && player.getHealth() < 500.0f)
                return true;
            // Solo runs time out at age 800, groups at 1400.
            require(age < (count == 1 ? 800 : 1400),
                    "Generated pursuit did not give every member an attack: " + attacks + " / "
                            + actors.stream().map(Entity::getId).toList());
            return false;
        }

    }

}
