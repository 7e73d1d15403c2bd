package net.mcreator.bleachcraft.qa;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.IntPredicate;
import net.mcreator.bleachcraft.combat.armor.CombatArmorService;
import net.mcreator.bleachcraft.combat.control.CombatControlRequest;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.control.CombatControlType;
import net.mcreator.bleachcraft.combat.guard.WeaponGuardService;
import net.mcreator.bleachcraft.combat.melee.MeleeCombatService;
import net.mcreator.bleachcraft.combat.terrain.CombatImpactConfig;
import net.mcreator.bleachcraft.combat.terrain.CombatImpactService;
import net.mcreator.bleachcraft.entity.BawaBawaEntity;
import net.mcreator.bleachcraft.entity.bawa.BawaBox;
import net.mcreator.bleachcraft.entity.bawa.BawaCombatFlight;
import net.mcreator.bleachcraft.entity.hollow.combat.CombatGroundNavigation;
import net.mcreator.bleachcraft.entity.hollow.combat.FishboneCombatReach;
import net.mcreator.bleachcraft.entity.hollow.combat.MeleePressure;
import net.mcreator.bleachcraft.registry.BleachEntities;
import net.mcreator.bleachcraft.registry.BleachItems;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "bleachcraft")
public final class HollowTacticalAudit {
    /**
     * Each check ends with its own age limit two ticks below this timeout (e.g. 140 against 142),
     * so a stalled stage fails with its specific message.
     */
    private record Stage(String name, Runnable setup, IntPredicate check, int timeout) {
    }

    private static final class Run {
        ServerLevel level;
        Vec3 origin = new Vec3(96.5, 241.0, 96.5);
        final List<Entity> actors = new ArrayList<>();
        final List<Map<String, Object>> trace = new ArrayList<>();
        final ArrayDeque<Stage> stages = new ArrayDeque<>();
        FakePlayer player;
        BawaBawaEntity bawa;
        Stage stage;
        int hits;
        /**
         * Age of the first DIVE tick, or -1 until one is seen.
         */
        int firstHit;
        float health;
        /**
         * This flag means different things per stage: a dive seen in the breakout stages, and
         * "breakout currently running" in the starter-pressure stages.
         */
        boolean sawDive;
        boolean beganAttack;
        int travelSamples;
        CombatTerrainAudit terrainImpactAudit;

        void scheduleBawaBreakout() {
        for (String obstacle : new String[]{"tail","root","ceiling","parry"})
            stages.add(new Stage("duo_bawa_phase_"+obstacle,() -> {
                reset();
                bawa();
                bawa.setNoAi(false);
                bawa.setNoGravity(false);
                player.setPos(origin.add(0, 0, 21));
            }, age -> {
                BawaCombatFlight flight = (BawaCombatFlight) field(bawa, "combatFlight");
                if (age == 62) {
                    AABB tail = bawa.hitboxes(0).getLast().bounds();
                    // "tail" caps the area just above the tail hitbox's top. "ceiling" puts a
                    // 17x17 slab 10 above the body. "root" and "parry" put a 5x5 slab 1 above it.
                    Vec3 center = obstacle.equals("tail") ? new Vec3(tail.getCenter().x, Math.ceil(tail.maxY) + 1, tail.getCenter().z)
                            : bawa.position().add(0, obstacle.equals("ceiling") ? 10 : 1, 0);
                    int half = obstacle.equals("ceiling") ? 8 : 2;
                    for (int x = -half; x <= half; x++) for (int z = -half; z <= half; z++)
                        terrainBlock(BlockPos.containing(center).offset(x, 0, z), Blocks.STONE);
                    triggerBawaBreakout();
                    // The obstacle has to block a straight 20-block launch at the moment of
                    // triggering. Without this, the stage would pass without exercising phasing.
                    require(!BawaCombatFlight.takeoffClear(level, bawa, bawa.position().add(0, 20, 0), "idle_to_fly", bawa.poseOrientation(0)),
                            "Phasing regression did not obstruct the original launch: "+obstacle);
                }
                if (age <= 62) return false;
                require(!bawa.noPhysics, "Launch leaked a global noPhysics flag");
                if (obstacle.equals("parry") && flight.phasesLaunchBlocks()) {
                    bawa.onAttackDefended(true);
                    require(!flight.phasesLaunchBlocks() && !bawa.breakoutProtected(), "Parry retained launch phasing/armor");
                    return true;
                }
                if (flight.phase() == BawaCombatFlight.Phase.RETREAT && !flight.phasesLaunchBlocks()) {
                    require(bawa.getY() - origin.y >= 20, "Block phasing ended before airborne clearance");
                    require(bawa.animationClip().equals("fly"), "Phased launch lost fly animation");
                    // Once phasing ends, a stone one block east at head height must stop the move,
                    // and the position must stay exactly unchanged.
                    Vec3 blocked = bawa.position().add(1, 0, 0);
                    terrainBlock(BlockPos.containing(blocked.add(0, 1, 0)), Blocks.STONE);
                    Vec3 before = bawa.position();
                    require(!(Boolean) call(bawa, "moveCombatFlight", new Class<?>[]{ServerLevel.class, Vec3.class, float.class}, level, blocked, 0f),
                            "Airborne block collision was not restored");
                    require(bawa.position().equals(before), "Restored collision moved through the test obstacle");
                    return true;
                }
                require(age < 140, "Blocked armored launch failed to reach open air: "+obstacle+" phase="+flight.phase());
                return false;
            }, 142));
        // Boolean.getBoolean reads a JVM system property, so these follow-up stages run only with
        // -Dbleachcraft.bawaDuoFollowupAudit=true.
        if (Boolean.getBoolean("bleachcraft.bawaDuoFollowupAudit")) {
        stages.add(new Stage("duo_bawa_pressure_during_entrance",() -> {
            reset(); bawa(); bawa.setNoAi(false); bawa.setNoGravity(false);
        }, age -> {
            if (age == 20) {
                for (int hit=0; hit<11; hit++)
                    bawa.onConfirmedMeleeHit(player, level.getGameTime()*100L+hit, 5, 6F);
                require(bawa.animationClip().equals("spawn"), "Breakout truncated the entrance");
            }
            if (age < 62) return false;
            // Pressure earned while emerging must still start the breakout once the entrance ends
            // around age 62.
            require(bawa.breakingOut(), "Pressure earned during duo entrance was never activated after emergence");
            return true;
        }, 65));
        }

        if (Boolean.getBoolean("bleachcraft.bawaDuoFollowupAudit")) {
        stages.add(new Stage("duo_bawa_wide_spawn_footing",() -> {
            reset();
            terrainBlock(BlockPos.containing(origin.add(4, 0, 0)), Blocks.STONE);
            bawa();
            require(!level.getBlockCollisions(bawa, bawa.getBoundingBox().deflate(0.01)).iterator().hasNext(),
                    "Duo Bawa spawned embedded in neighboring terrain: "+bawa.position());
            require(Math.abs(bawa.getX()-origin.x) < 0.01 && Math.abs(bawa.getZ()-origin.z) < 0.01,
                    "Entrance moved away from the defeat location");
            // The stone four blocks away sits under the wide footprint, so the spawn must rise
            // exactly one block and keep its x and z.
            require(Math.abs(bawa.getY()-origin.y - 1.0) < 0.01,
                    "Wide spawn was not projected onto the ridge");
        }, age -> {
            if (age < 62) return false;
            triggerBawaBreakout();
            require((Boolean) call(bawa,"tryCombatFlight",new Class<?>[]{ServerLevel.class,Player.class},level,player),
                    "Terrain-corrected follow-up could not take off");
            return true;
        }, 65));
        }

        if (Boolean.getBoolean("bleachcraft.bawaDuoFollowupAudit")) {
        stages.add(new Stage("duo_bawa_tall_obstacle_spawn",() -> {
            reset();
            for (int y=0; y<5; y++)
                terrainBlock(BlockPos.containing(origin.add(4, y, 0)), Blocks.OAK_LOG);
            BawaBawaEntity original = BleachEntities.BAWA_BAWA.get()
                    .create(level, EntitySpawnReason.TRIGGERED);
            original.setPos(origin);
            // These two checks confirm that the log column really leaves the unadjusted position
            // without footing and embedded. Otherwise the relocation below proves nothing.
            require(CombatGroundNavigation.groundPosition(original, origin) == null,
                    "Tall-obstacle regression no longer exercises failed original footing");
            require(level.getBlockCollisions(original, original.getBoundingBox().deflate(0.01)).iterator().hasNext(),
                    "Original defeat position was unexpectedly clear");
            original.discard();
            bawa(); bawa.setNoAi(false); bawa.setNoGravity(false);
            require(!level.getBlockCollisions(bawa, bawa.getBoundingBox().deflate(0.01)).iterator().hasNext(),
                    "Duo Bawa's core remained embedded beside a tall obstacle");
            // Relocation is accepted only within 25 blocks of the defeat position.
            require(bawa.position().distanceTo(origin) <= 25,
                    "Fallback escaped the bounded defeat area");
        }, age -> {
            if (age == 62) triggerBawaBreakout();
            if (bawa.combatPhase() == BawaCombatFlight.Phase.LIFT
                    || bawa.combatPhase() == BawaCombatFlight.Phase.TAKEOFF) return true;
            require(age < 100, "Terrain-adjusted duo Bawa could not launch beside a tall obstacle");
            return false;
        }, 102));
        }

        if (Boolean.getBoolean("bleachcraft.bawaDuoFollowupAudit")) {
        // Spawns through the real spawn egg item instead of the test helper.
        stages.add(new Stage("duo_bawa_egg_pressure_parity",() -> {
            reset();
            player.setItemInHand(InteractionHand.MAIN_HAND,
                    new ItemStack(BleachItems.BAWA_BAWA_SPAWN_EGG.get()));
            BlockPos floor = BlockPos.containing(origin).below();
            BleachItems.BAWA_BAWA_SPAWN_EGG.get().useOn(new UseOnContext(
                    player, InteractionHand.MAIN_HAND, new BlockHitResult(
                    origin, Direction.UP, floor, false)));
            List<BawaBawaEntity> eggSpawned = level.getEntitiesOfClass(
                    BawaBawaEntity.class, new AABB(origin, origin).inflate(64), Entity::isAlive);
            // Exactly one live Bawa within 64 blocks means the egg spawned one and nothing from an
            // earlier stage remains nearby.
            require(eggSpawned.size() == 1, "Using the actual egg did not spawn exactly one Bawa");
            bawa = eggSpawned.getFirst();
            require(bawa != null && bawa.animationClip().equals("spawn"),
                    "Native egg did not initialize entrance");
            actors.add(bawa);
            bawa.engageEncounter(player);
        }, age -> {
            if (age == 20) {
                triggerBawaBreakout();
                require(bawa.animationClip().equals("spawn"), "Egg pressure truncated entrance");
            }
            if (bawa.combatPhase() == BawaCombatFlight.Phase.DIVE) sawDive = true;
            if (age > 62 && !bawa.breakingOut()) {
                require(sawDive, "Egg breakout ended before its dive");
                return true;
            }
            require(age < 300, "Native egg did not complete its queued breakout");
            return false;
        }, 302));
        }
        // Terrain impact stages run only when the bleachcraft.bawaImpactAudit system property is
        // true.
        if (Boolean.getBoolean("bleachcraft.bawaImpactAudit"))
            for (String scenario : CombatTerrainAudit.CASES)
                stages.add(new Stage("terrain_"+scenario,() -> {
                    reset(); bawa();
                    terrainImpactAudit = new CombatTerrainAudit(
                            level, bawa, origin.add(0, 0, 42), scenario);
                }, age -> terrainImpactAudit.tick(age), 65));

        stages.add(new Stage("bawa_three_consecutive_starter_breakouts", () -> {
            reset();
            bawa();
            bawa.setNoAi(false);
            bawa.setNoGravity(false);
            equipMeleeFixture(new ItemStack(BleachItems.ASAUCHI.get()));
            health = bawa.getHealth();
            travelSamples = 0;
            hits = 0;
            sawDive = false;
            beganAttack = false;
            // Terrain destruction is global config. It is turned off here and turned back on only
            // when the third cycle lands.
            CombatImpactConfig.TERRAIN_DESTRUCTION.set(false);
        }, age -> {
            player.setDeltaMovement(Vec3.ZERO);
            // Hurt cooldowns are counted down here every tick so they run out during the run.
            if (player.invulnerableTime > 0) player.invulnerableTime--;
            if (player.hurtTime > 0) player.hurtTime--;
            // Records that the dive actually started in this cycle, so a breakout that ends
            // without attacking is caught at landing.
            if (bawa.combatPhase() == BawaCombatFlight.Phase.DIVE) beganAttack = true;
            // While the breakout ignores melee pressure, the player stops attacking and is dropped
            // back to origin height. The cycle is counted once on its first tick.
            if (bawa.ignoresMeleePressure()) {
                if (!sawDive) {
                    travelSamples++;
                    sawDive = true;
                    player.setPos(player.getX(), origin.y, player.getZ());
                    trace.add(Map.of("stage",stage.name,"cycle",travelSamples,
                            "hits",hits,"health",bawa.getHealth()));
                }
                clearMeleeFixture();
                return false;
            }
            // A cycle that just ended must have dived and be grounded or recovering. Its counters
            // are then reset so pressure rebuilds from zero.
            if (sawDive) {
                require(beganAttack && (bawa.combatPhase() == BawaCombatFlight.Phase.GROUNDED
                        || bawa.combatPhase() == BawaCombatFlight.Phase.RECOVERY),
                        "Repeated breakout aborted before landing");
                // After the third cycle, the check waits for GROUNDED before passing.
                if (travelSamples == 3) {
                    if (bawa.combatPhase() != BawaCombatFlight.Phase.GROUNDED) return false;
                    CombatImpactConfig.TERRAIN_DESTRUCTION.set(true);
                    return true;
                }
                sawDive = false;
                beganAttack = false;
                hits = 0;
                health = bawa.getHealth();
                equipMeleeFixture(new ItemStack(BleachItems.ASAUCHI.get()));
            }
            BawaBox box = bawa.hitboxes(0).getLast();
            // The player stands one block outward from the middle of the hitbox's +1 face and 0.9
            // lower, never below origin height.
            Vec3 contact = box.pointAt(1, .5, .5);
            Vec3 outward = contact.subtract(box.center()).multiply(1, 0, 1).normalize();
            Vec3 feet = contact.add(outward).add(0, -.9, 0);
            player.setPos(feet.x, Math.max(origin.y, feet.y), feet.z);
            float yaw = FishboneCombatReach.facing(player.position(), box.center());
            player.setYRot(yaw);
            player.setYHeadRot(yaw);
            player.setXRot(0);
            player.setOnGround(true);
            // An attack is pressed every 16 ticks. The melee service is still ticked every tick so
            // swings resolve between presses.
            if (age % 16 == 0) MeleeCombatService.handleInput(player, true);
            MeleeCombatService.onPlayerTick(new PlayerTickEvent.Post(player));
            if (bawa.getHealth() < health) {
                hits++;
                health = bawa.getHealth();
                double pressure = ((MeleePressure) field(bawa, "pressure"))
                        .value(level.getGameTime());
                require(bawa.breakingOut() || pressure > 0,
                        "Landed recovery M1 did not rebuild breakout pressure");
                trace.add(Map.of("stage", stage.name, "hit", hits, "cycle", travelSamples,
                        "phase", bawa.combatPhase().name(), "pressure", pressure, "health", health));
            }
            require(bawa.isAlive(), "Bawa died before completing three starter breakouts");
            // Each cycle's breakout must begin by the 11th landed hit.
            require(hits <= 11, "Repeat breakout did not activate after 11 landed starter hits, cycle=" + travelSamples);
            require(age < 1600, "Repeated starter breakout stalled");
            return false;
        }, 1602));

        // Cadence 0 attacks every tick; the others attack every n ticks with live AI.
        for (int cadence : new int[] {0, 16, 24})
        stages.add(new Stage(cadence == 0 ? "bawa_native_starter_pressure"
                : "bawa_live_ai_starter_"+cadence, () -> {
            reset(); bawa();
            // Spawn must already apply the raised 400 maximum before the migration check below.
            require(bawa.getMaxHealth() == 400 && bawa.getHealth() == 400,
                    "Bawa health was not raised to 400");
            if (cadence > 0) {
                bawa.setNoAi(false);
                bawa.setNoGravity(false);
            }
            // A pre-raise 80-health state is simulated and round-tripped through save and load.
            bawa.getAttribute(Attributes.MAX_HEALTH).setBaseValue(80);
            bawa.setHealth(40);
            var saved = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, level.registryAccess());
            bawa.saveWithoutId(saved);
            bawa.load(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), saved.buildResult()));
            // Proportional migration: 40 of 80 is half, so after the reload the stored health must
            // scale to 200 of the raised 400 maximum.
            require(bawa.getMaxHealth() == 400 && bawa.getHealth() == 200, "Legacy health did not migrate proportionally");
            // Full health is restored, so hit counting starts from 400.
            bawa.setHealth(400);
            equipMeleeFixture(new ItemStack(BleachItems.ASAUCHI.get()));
            health = bawa.getHealth();
        }, age -> {
            // Once the breakout has started, health tracks the player for the slam check.
            if (sawDive) {
                clearMeleeFixture();
                player.setDeltaMovement(Vec3.ZERO);
                if (age % 10 == 0) trace.add(Map.of("stage", stage.name,
                        "phase", bawa.combatPhase().name(), "position", bawa.position().toString(),
                        "player", player.position().toString()));
                if (bawa.combatPhase() == BawaCombatFlight.Phase.DIVE) beganAttack = true;
                if (!bawa.breakingOut()) {
                    // The slam must cost exactly 8 health from the player's value when the
                    // breakout began, e.g. 500 becomes 492.
                    require(beganAttack && player.getHealth() == health - 8,
                            "Actual M1 breakout canceled before completing its flight and slam");
                    return true;
                }
                require(age < 750, "Actual M1 breakout did not finish");
                return false;
            }
            BawaBox box = bawa.hitboxes(0).getLast();
            Vec3 contact = box.pointAt(1, .5, .5);
            Vec3 outward = contact.subtract(box.center()).multiply(1, 0, 1).normalize();
            // Stand just outside the last hitbox, facing its center.
            player.setPos(contact.add(outward).add(0, -.9, 0));
            float facing = FishboneCombatReach.facing(player.position(), box.center());
            player.setYRot(facing);
            player.setYHeadRot(facing);
            player.setXRot(0);
            player.setDeltaMovement(Vec3.ZERO);
            player.setOnGround(true);
            // Cadence 0 presses attack every tick. Cadences 16 and 24 press every 16th or 24th
            // tick.
            if (cadence == 0 || age % cadence == 0)
                MeleeCombatService.handleInput(player, true);
            MeleeCombatService.onPlayerTick(new PlayerTickEvent.Post(player));
            if (bawa.getHealth() < health) {
                hits++;
                health = bawa.getHealth();
                trace.add(Map.of("stage", stage.name, "hit", hits, "age", age,
                        "health", health, "noAi", bawa.isNoAi()));
            }
            if (bawa.breakingOut()) {
                // The breakout must trigger between the 9th and 11th landed hit, and the
                // triggering hit must not leave hitstun.
                require(hits >= 9 && hits <= 11, "Starter breakout outside the 9–11 hit range: " + hits);
                require(bawa.breakoutProtected()
                        && !CombatControlService.isControlled(bawa, CombatControlType.HITSTUN),
                        "Threshold hit left Bawa in hitstun");
                trace.add(Map.of("stage", stage.name, "hits", hits, "health", health));
                sawDive = true;
                beganAttack = false;
                // From here, the health field tracks the player so the slam damage can be
                // measured.
                health = player.getHealth();
                clearMeleeFixture();
                // The player may stand above origin height beside the hitbox, so it is lowered
                // back before the breakout flies.
                player.setPos(player.getX(), origin.y, player.getZ());
                return false;
            }
            require(age < 550, "Actual starter M1s did not activate the breakout; hits=" + hits);
            return false;
        }, 752));

        for (String scenario : new String[] {"hit", "knockback_launch", "airborne_launch", "dodge", "block", "parry",
                "parry_11", "parry_12", "hard_control", "target_loss", "blocked", "mount_cleanup"})
            stages.add(new Stage("bawa_breakout_" + scenario, () -> {
                reset();
                bawa();
                player.setPos(origin.add(0, 0, 21));
                // These absolute coordinates frame the fixed origin (96.5, 241, 96.5): x 80..112
                // is 16 blocks either side, z 65..125 covers both the origin and the player at
                // z+21, and y is 25 above. Moving the origin requires moving this slab as well.
                if (scenario.equals("blocked")) for (int x = 80; x <= 112; x++)
                    for (int z = 65; z <= 125; z++) terrainBlock(new BlockPos(x, (int) origin.y + 25, z), Blocks.STONE);
                triggerBawaBreakout();
                firstHit = -1;
                // The player is expected at 500 health; one slam contact leaves 492.
                health = 500;
                if (scenario.equals("knockback_launch")) {
                    // 0.3 blocks simulates a knockback hop and 3.5 blocks an airborne start, both
                    // off the ground.
                    bawa.setPos(bawa.position().add(0, .3, 0));
                    bawa.setOnGround(false);
                }
                if (scenario.equals("airborne_launch")) {
                    bawa.setPos(bawa.position().add(0, 3.5, 0));
                    bawa.setOnGround(false);
                }
            }, age -> {
                player.setDeltaMovement(Vec3.ZERO);
                BawaCombatFlight.Phase phase = bawa.combatPhase();
                if (age % 5 == 0) trace.add(Map.of("stage", stage.name, "age", age, "phase", phase.name(),
                        "clip", bawa.animationClip(), "position", bawa.position().toString(),
                        "armor", bawa.breakoutProtected(), "health", player.getHealth(),
                        "pitch", bawa.posePitch(0), "rate", bawa.animationRate()));
                if (phase == BawaCombatFlight.Phase.RETREAT)
                    require(bawa.animationClip().equals("fly"), "Retreat did not play flight animation");
                if (phase == BawaCombatFlight.Phase.TELEGRAPH) {
                    // The first telegraph tick bounds how long the climb and retreat took.
                    if (!sawDive) require(age <= 35, "Breakout climb/retreat was too slow");
                    sawDive = true;
                    // The 0.1 slack allows for floating-point positions on the 50-block climb and
                    // the 30-block retreat.
                    require(bawa.getY() - origin.y >= 49.9, "Open route did not climb 50 blocks");
                    require(bawa.position().subtract(origin).horizontalDistance() >= 29.9,
                            "Open route did not retreat 30 blocks");
                }
                // Damage at age 5 checks the armor while it is active. The blocked route is
                // skipped.
                if (age == 5 && !scenario.equals("blocked")) {
                    float before = bawa.getHealth();
                    bawa.invulnerableTime = 0;
                    bawa.hurtServer(level, bawa.damageSources().playerAttack(player), 20);
                    // Breakout armor must let the damage through but block the hitstun.
                    CombatControlService.apply(player, bawa,
                            CombatControlRequest.hitstun(8).source("qa_m1").build());
                    require(bawa.getHealth() == before - 20 && bawa.breakoutProtected()
                            && !CombatControlService.isControlled(bawa, CombatControlType.HITSTUN),
                            "Armor failed or prevented damage");
                }
                // The first DIVE tick is recorded once as the reference for dodge and parry
                // timing.
                if (phase == BawaCombatFlight.Phase.DIVE && firstHit < 0) {
                    firstHit = age;
                    require(bawa.posePitch(0) >= 45F, "Dive failed to aim body downward");
                }
                // At two ticks into the dive, dodge and parry_N step 12 blocks aside.
                if ((scenario.equals("dodge") || scenario.startsWith("parry_")) && firstHit >= 0 && age - firstHit == 2)
                    player.setPos(origin.add(12, 0, 21));
                // parry_11 and parry_12 parse their suffix, return the player and raise the guard
                // 10 or 11 ticks after the dive starts.
                if (scenario.startsWith("parry_") && firstHit >= 0
                        && age - firstHit == Integer.parseInt(scenario.substring(6)) - 1) {
                    player.setPos(origin.add(0, 0, 21));
                    player.setYRot(180);
                    player.setYHeadRot(180);
                    WeaponGuardService.handleInput(player, true);
                }
                if (scenario.equals("block") && phase == BawaCombatFlight.Phase.TELEGRAPH) {
                    player.setYRot(180);
                    player.setYHeadRot(180);
                    WeaponGuardService.handleInput(player, true);
                }
                // The plain parry raises the guard 9 ticks into the dive, while the player stays
                // in place.
                if (scenario.equals("parry") && firstHit >= 0 && age - firstHit == 9) {
                    player.setYRot(180);
                    player.setYHeadRot(180);
                    WeaponGuardService.handleInput(player, true);
                }
                if (scenario.equals("hard_control") && age == 30)
                    CombatControlService.applyHardCc(bawa, 20, true, "qa_hard_control");
                if (scenario.equals("target_loss") && age == 30) player.setGameMode(GameType.SPECTATOR);
                if (scenario.equals("mount_cleanup") && age == 30) bawa.clearMountRuntime();
                // A finished breakout must shed all armor. Block skips the health check because
                // guarding may still take damage.
                if (!bawa.breakingOut() && phase == BawaCombatFlight.Phase.GROUNDED) {
                    require(!bawa.breakoutProtected() && !CombatArmorService.hasHyperArmor(bawa),
                            "Armor leaked after cleanup");
                    if (scenario.equals("hit") || scenario.equals("knockback_launch") || scenario.equals("airborne_launch"))
                        require(sawDive && player.getHealth() == 492,
                                "Slam failed to deal one 8-damage contact");
                    else if (!scenario.equals("block"))
                        require(player.getHealth() == 500, "Cancelled or avoided slam damaged the player");
                    return true;
                }
                if (phase == BawaCombatFlight.Phase.RECOVERY) {
                    require(!bawa.breakoutProtected(), "Landing recovery retained armor");
                    // Within 32 ticks of the dive, a completed slam must have committed exactly
                    // one impact.
                    if (Boolean.getBoolean("bleachcraft.bawaImpactAudit") && age - firstHit <= 32)
                        require(CombatImpactService.recentCount(level, bawa.getUUID()) == 1,
                                "Successful slam did not commit exactly one impact");
                }
                // startsWith("parry") covers parry, parry_11 and parry_12. Every canceled route
                // must commit no impact.
                if (Boolean.getBoolean("bleachcraft.bawaImpactAudit")
                        && (scenario.startsWith("parry") || scenario.equals("hard_control") || scenario.equals("target_loss")
                        || scenario.equals("blocked") || scenario.equals("mount_cleanup")))
                    require(CombatImpactService.recentCount(level, bawa.getUUID()) == 0,
                            "Canceled impact escaped to clients");
                require(age < 250, "Bawa did not finish or safely cancel its breakout");
                return false;
            }, 252));
        }
    }

}
