package net.mcreator.bleachcraft.qa;

import com.google.gson.GsonBuilder;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.IntPredicate;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.characterflow.CharacterFlowService;
import net.mcreator.bleachcraft.characterflow.CharacterSlotSnapshot;
import net.mcreator.bleachcraft.characterflow.CharacterSlotsSavedData;
import net.mcreator.bleachcraft.combat.guard.WeaponGuardService;
import net.mcreator.bleachcraft.entity.BawaBawaEntity;
import net.mcreator.bleachcraft.entity.ProceduralHollowEntity;
import net.mcreator.bleachcraft.entity.bawa.BawaCombatFlight;
import net.mcreator.bleachcraft.entity.bawa.BawaPose;
import net.mcreator.bleachcraft.entity.hollow.AcidwireEntity;
import net.mcreator.bleachcraft.entity.hollow.FishboneDEntity;
import net.mcreator.bleachcraft.entity.hollow.animation.AcidwirePose;
import net.mcreator.bleachcraft.entity.hollow.combat.AcidwireCombatReach;
import net.mcreator.bleachcraft.entity.hollow.combat.CombatTactics;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.FakePlayer;

@EventBusSubscriber(modid = "bleachcraft")
public final class HollowTacticalAudit {
    private static Run active;

    /**
     * Timeout and the age passed to the check are both in game ticks since the stage's setup.
     */
    private record Stage(String name, Runnable setup, IntPredicate check, int timeout) {}

    private static final class Run {
        final MinecraftServer server;
        ServerLevel level;
        Vec3 origin = new Vec3(96.5, 241.0, 96.5);
        FakePlayer player;
        FishboneDEntity fish;
        AcidwireEntity acid;
        BawaBawaEntity bawa;
        final List<Entity> actors = new ArrayList<>();
        final List<String> checks = new ArrayList<>();
        final Set<UUID> preparedObservers = new HashSet<>();
        final List<Map<String, Object>> trace = new ArrayList<>();
        final ArrayDeque<Stage> stages = new ArrayDeque<>();
        Stage stage;
        long started;
        int hits;
        int firstHit;
        float health;
        boolean sawDive;
        boolean parried;

        private Run(MinecraftServer server) { this.server = server; }

        /**
         * Stages are queued in this order and run one at a time.
         */
        void schedule() {
            stages.add(new Stage("fishbone_guard_has_vulnerable_visible_raise", () -> { reset(); fish(); call(fish, "begin", new Class<?>[]{String.class, boolean.class, float.class}, "block_start", false, 0F); require(!WeaponGuardService.isGuarding(fish), "Protection before raised pose"); }, age -> {
                if (age < 7) { require(!WeaponGuardService.isGuarding(fish), "Guard active during raise"); return false; }
                require(WeaponGuardService.isGuarding(fish) && WeaponGuardService.isParryWindow(fish), "Guard/parry did not open after raise"); return true;
            }, 9));

            stages.add(new Stage("acidwire_claw_retimed_contact_once", () -> { reset(); acid(); call(acid, "begin", new Class<?>[]{String.class, int.class, boolean.class}, "claw_left", 29, false); player.setPos(acid.animationAnchor("contact_claw_left", 0F).add(0, -0.9, 0)); }, age -> {
                if (player.getHealth() < health) { hits++; health = player.getHealth(); if (firstHit < 0) firstHit = age; }
                // Clearing invulnerability every tick lets a second contact register as a second
                // hit instead of being absorbed, so a double strike fails the hit count.
                player.invulnerableTime = 0;
                // The player is kept on the claw's contact point, so only the strike's timing
                // decides hits. The sample time is age * 0.85 ticks, divided by 20 for seconds. At
                // age 10 that is 8.5 ticks, or 0.425 s.
                double nextPhase = Math.max(0, age + 1 - 1) * 0.85;
                player.setPos(AcidwireCombatReach.contact("claw_left", nextPhase / 20.0, acid.clawAimPitch(), origin, acid.lockedBodyYaw()).add(0, -0.9, 0));
                if (age < 8) require(hits == 0, "Claw hit before anticipation");
                // One claw contact takes health from 500 to 496. Any extra contact, or a first hit
                // before age 8, fails here.
                if (age >= 16) { require(hits == 1 && firstHit >= 8 && health == 496F, "Retimed claw: hits=" + hits + " first=" + firstHit + " health=" + health); return true; }
                return false;
            }, 18));

            stages.add(new Stage("rush_parry_overrides_stagger_resistance", () -> { reset(); acid(); require(acid.tryStartRush(player), "Rush start refused"); }, age -> {
                if (age < 14) return false;
                require(acid.animationClip().equals("rush_loop"), "Rush did not enter travel");
                // Yaw 180 faces -Z, so the player stands 4 blocks +Z of the hollow and looks back
                // at it.
                player.setPos(acid.position().add(0, 0, 4)); player.setYRot(180F); player.setYHeadRot(180F);
                WeaponGuardService.handleInput(player, true); require(!player.hurtServer(level, player.damageSources().mobAttack(acid), 4F), "Parry leaked damage");
                require(acid.animationClip().equals("rush_interrupt") && !acid.rejectsCombatControl(), "Rush survived parry"); return true;
            }, 16));

            stages.add(new Stage("rush_damage_budget_breaks_commitment", () -> { reset(); acid(); player.setPos(origin.add(0, 0, 25)); require(acid.tryStartRush(player), "Rush start refused"); }, age -> {
                if (age < 14) return false;
                // Two 6-damage hits: the rush must survive the first and break on the second. This
                // pins the damage budget between those totals. Resetting invulnerability keeps the
                // second hit from being ignored.
                acid.invulnerableTime = 0; acid.hurtServer(level, acid.damageSources().generic(), 6F); require(acid.animationClip().equals("rush_loop"), "Budget broke early");
                acid.invulnerableTime = 0; acid.hurtServer(level, acid.damageSources().generic(), 6F); require(acid.animationClip().equals("rush_interrupt"), "Budget did not interrupt"); return true;
            }, 16));

            stages.add(new Stage("rush_hits_grounded_target_once", () -> { reset(); acid(); player.setPos(origin.add(0, 0, 12)); require(acid.tryStartRush(player), "Rush start refused"); }, age -> {
                if (player.getHealth() < health) { hits++; health = player.getHealth(); }
                player.invulnerableTime = 0;
                if (age >= 48) { require(hits == 1 && health == 496F, "Rush contact: hits=" + hits + " health=" + health); return true; }
                return false;
            }, 50));

            stages.add(new Stage("bawa_low_ceiling_rejects_takeoff", () -> { reset(); bawa();
                // A 17x17 stone slab centred on the origin column, seven blocks above origin
                // height, sits directly over the bawa.
                for (int x = 88; x <= 104; x++) for (int z = 88; z <= 104; z++) level.setBlock(new BlockPos(x, 248, z), Blocks.STONE.defaultBlockState(), 2);
            }, age -> {
                if (age < 20) return false;
                bawa.setOnGround(true); boolean accepted = (boolean) call(bawa, "tryCombatFlight", new Class<?>[]{ServerLevel.class, Player.class}, level, player);
                // The ceiling is removed before the assertion, so the slab never outlives this
                // stage whatever the result.
                for (int x = 88; x <= 104; x++) for (int z = 88; z <= 104; z++) level.setBlock(new BlockPos(x, 248, z), Blocks.AIR.defaultBlockState(), 2);
                require(!accepted, "Takeoff passed through ceiling"); return true;
            }, 22));

            stages.add(new Stage("bawa_rejects_walls_water_cliffs_and_unloaded_routes", () -> { reset(); bawa(); }, age -> {
                var orientation = new BawaPose.Orientation(0F, 0F, 0F); var airborne = origin.add(0, 8, 0);
                require(BawaCombatFlight.clear(level, bawa, "fly", 0, airborne, orientation), "Open fixture obstructed");
                // Each obstacle is placed, probed and restored before the next, so each probe sees
                // only one change.
                BlockPos wall = BlockPos.containing(airborne.add(0, 1, 0)); level.setBlock(wall, Blocks.STONE.defaultBlockState(), 2);
                require(!BawaCombatFlight.clear(level, bawa, "fly", 0, airborne, orientation), "Body passed wall"); level.setBlock(wall, Blocks.AIR.defaultBlockState(), 2);
                // The block just under the origin is the landing surface. It is tried as water,
                // then air, and finally restored to stone.
                BlockPos floor = BlockPos.containing(origin.add(0, -0.15, 0)); level.setBlock(floor, Blocks.WATER.defaultBlockState(), 2);
                require(!BawaCombatFlight.supported(level, bawa, origin), "Water landing accepted"); level.setBlock(floor, Blocks.AIR.defaultBlockState(), 2);
                require(!BawaCombatFlight.supported(level, bawa, origin), "Unsupported landing accepted"); level.setBlock(floor, Blocks.STONE.defaultBlockState(), 2);
                // A 10,000-block offset puts the route in chunks the fixture never loads.
                require(!BawaCombatFlight.clear(level, bawa, "fly", 0, origin.add(10_000, 8, 0), orientation), "Unloaded route accepted");
                require(!BawaCombatFlight.corridor(level, bawa, airborne, airborne.add(100, 0, 0), orientation), "Unbounded search accepted");
                return true;
            }, 3));

            // The player is placed on the grab anchor so the grab is accepted. It is then moved 40
            // blocks away so the grab must miss.
            stages.add(new Stage("acidwire_missed_grab_has_recovery_and_cooldown", () -> { reset(); acid(); player.setPos(AcidwirePose.INSTANCE.worldPoint(AcidwirePose.INSTANCE.sample("grab_start", 0.6), "anchor_victim", origin, 0)); require(acid.tryStartGrab(player), "Grab setup refused"); player.setPos(origin.add(0, 0, 40)); }, age -> {
                require(player.getHealth() == 500F && !acid.isGrabActive(), "Missed grab captured or hurt player"); if (age < 24) return false;
                // After a miss, the next attack must be at least 24 ticks away and the next grab
                // at least 160.
                require(acid.animationClip().equals("idle"), "Miss did not complete visible reset"); require((long) field(acid, "nextAttack") - level.getGameTime() >= 24, "Missing punishable recovery"); require((long) field(acid, "nextGrab") - level.getGameTime() >= 160, "Missing grab cooldown"); return true;
            }, 26));

            stages.add(new Stage("acidwire_interrupted_windup_cannot_capture", () -> { reset(); acid(); player.setPos(AcidwirePose.INSTANCE.worldPoint(AcidwirePose.INSTANCE.sample("grab_start", 0.6), "anchor_victim", origin, 0)); require(acid.tryStartGrab(player), "Grab setup refused"); acid.hurtServer(level, acid.damageSources().generic(), 1F); }, age -> {
                require(!acid.isGrabActive() && player.getHealth() == 500F, "Interrupted grab survived"); return age >= 30;
            }, 32));

            // The fishbone holds the reservation, so the acidwire is refused. The fishbone then
            // releases it through finish.
            stages.add(new Stage("group_reservation_serializes_species", () -> { reset(); fish(); acid(); var first = (CombatTactics) field(fish, "tactics"); var second = (CombatTactics) field(acid, "tactics"); require(first.reserve(fish, player), "First reservation failed"); require(!second.reserve(acid, player), "Overlapping reservation accepted"); first.finish(fish, 0); }, age -> {
                // The freed reservation must still refuse the acidwire for the first 11 ticks and
                // accept it at age 12.
                var second = (CombatTactics) field(acid, "tactics"); if (age < 12) { require(!second.reserve(acid, player), "Handoff gap bypassed"); return false; } require(second.reserve(acid, player), "Reservation never released"); return true;
            }, 14));

            // The same flight runs twice. The parry run must end with no damage, the plain run
            // with exactly one 8-damage contact.
            for (boolean parry : new boolean[]{false, true}) stages.add(new Stage(parry ? "bawa_dive_parry_cancels_pending_damage" : "bawa_takeoff_dive_landing_and_recovery", () -> { reset(); bawa(); }, age -> {
                if (age == 20) { bawa.setOnGround(true); require((boolean) call(bawa, "tryCombatFlight", new Class<?>[]{ServerLevel.class, Player.class}, level, player), "Open-air route rejected"); }
                var flight = (BawaCombatFlight) field(bawa, "combatFlight");
                if (age % 4 == 0) trace.add(Map.of("stage", stage.name, "age", age, "clip", bawa.animationClip(), "flight", flight.phase().name(), "position", bawa.position().toString(), "health", player.getHealth()));
                if (flight.phase() == BawaCombatFlight.Phase.DIVE) {
                    sawDive = true;
                    // The parry happens only on the first dive tick, facing the bawa, and must
                    // switch the flight straight to LAND.
                    if (parry && !parried) { player.setYRot(bawa.poseYaw(0F) + 180F); player.setYHeadRot(player.getYRot()); WeaponGuardService.handleInput(player, true); require(!player.hurtServer(level, player.damageSources().mobAttack(bawa), 8F), "Dive parry leaked damage"); require(flight.phase() == BawaCombatFlight.Phase.LAND, "Dive did not abort"); parried = true; }
                }
                // Takeoff was at age 20, so a flight still active at 121 has run past 100 ticks.
                if (age >= 121) { require(sawDive, "Never committed a dive"); require(!flight.active(), "Flight exceeded 100 ticks"); require(!bawa.isMountFlying(), "Autonomous flight changed mount state"); if (parry) require(player.getHealth() == 500F, "Canceled dive dealt damage"); else require(player.getHealth() == 492F, "Dive should deal exactly one eight-damage contact"); return true; }
                return false;
            }, 125));

            // Seeding the hollow's random makes the live AI run repeatable for each seed.
            for (int seed : new int[]{42, 73}) stages.add(new Stage("fishbone_live_approach_probe_and_recovery_seed_" + seed, () -> { reset(); fish(); fish.getRandom().setSeed(seed); player.setPos(origin.add(0, 0, 12)); fish.setNoAi(false); fish.setNoGravity(false); fish.setOnGround(true); }, age -> {
                // Zeroing the player's motion every tick keeps the target grounded and in place.
                player.setDeltaMovement(Vec3.ZERO);
                if (age % 20 == 0) trace.add(Map.of("stage", stage.name, "age", age, "clip", fish.animationClip(), "position", fish.position().toString(), "health", player.getHealth()));
                if (age < 180) return false; require(player.getHealth() < 500F, "Live Fishbone never contacted grounded player"); return true;
            }, 182));

            stages.add(new Stage("acidwire_live_approach_and_pressure", () -> { reset(); acid(); player.setPos(origin.add(0, 0, 12)); acid.setNoAi(false); acid.setNoGravity(false); acid.setOnGround(true); }, age -> {
                player.setDeltaMovement(Vec3.ZERO); if (age < 180) return false; require(player.getHealth() < 500F, "Live Acidwire never contacted grounded player"); return true;
            }, 182));
        }

        void tick() {
            // On an integrated server, stage work waits until a real player is connected to watch.
            if (!server.isDedicatedServer()) {
                var observers = server.getPlayerList().getPlayers().stream().filter(p -> !(p instanceof FakePlayer)).toList();
                if (observers.isEmpty()) return;
                for (var observer : observers) {
                    // Set.add returns false for a known UUID, so this setup runs once per
                    // observer.
                    if (preparedObservers.add(observer.getUUID())) {
                        if (player != null) {
                            // These packets make the fake player visible to this observer's
                            // client.
                            observer.connection.send(ClientboundPlayerInfoUpdatePacket.createPlayerInitializing(List.of(player)));
                            observer.connection.send(new ClientboundAddEntityPacket(player, 0, player.blockPosition()));
                        }
                        var vars = BleachcraftModVariables.get(observer);
                        vars.Race = "Shinigami";
                        vars.Rank = "Human";
                        vars.CharacterName = "TacticalObserver";
                        vars.syncPlayerVariables(observer);
                        var data = CharacterSlotsSavedData.get(level);
                        var slots = data.getOrCreate(observer.getUUID());
                        slots.setSlot(0, CharacterSlotSnapshot.capture(observer, CharacterSlotSnapshot.CreationStage.COMPLETE));
                        slots.setActiveSlot(0);
                        data.markChanged();
                        CharacterFlowService.close(observer);
                    }
                    observer.setGameMode(GameType.SPECTATOR);
                    // The observer is moved to the audit level, twelve blocks above the origin.
                    if (observer.level() != level) observer.teleportTo(level, origin.x, origin.y + 12, origin.z, Set.of(), 0, 0, true);
                    // The camera follows the bawa first, then the acidwire, then the fishbone,
                    // then the first actor.
                    Entity target = bawa != null ? bawa : (acid != null ? acid : (fish != null ? fish : (actors.isEmpty() ? null : actors.getFirst())));
                    if (target != null) {
                        var camera = target.position().add(bawa != null ? 45 : 12, bawa != null ? 15 : 5, bawa != null ? 35 : 10);
                        if (target instanceof ProceduralHollowEntity.CustomEntity) camera = target.position().add(30, 14, 32);
                        // The audit system properties override the default camera offsets, and the
                        // later one wins.
                        if (Boolean.getBoolean("bleachcraft.fishboneRoarAudit")) camera = target.position().add(6, 0, 11);
                        if (Boolean.getBoolean("bleachcraft.bawaImpactAudit") && player != null) camera = player.position().add(24, 12, 24);
                        observer.connection.teleport(camera.x, camera.y, camera.z, observer.getYRot(), observer.getXRot());
                    }
                }
            }
            // A new stage only runs its setup on this tick. Checks start on a later tick, so age
            // is measured from the setup tick.
            if (stage == null) {
                stage = stages.poll();
                if (stage == null) { finish(null); return; }
                stage.setup.run();
                for (Entity actor : actors) actor.setCustomName(Component.literal("Tactical QA|" + stage.name));
                started = level.getGameTime();
                BleachcraftMod.LOGGER.info("Tactical audit {}", stage.name);
                return;
            }
            int age = (int) (level.getGameTime() - started);
            // The guard state advances before the check so that checks see this tick's guard.
            WeaponGuardService.tick(player);
            // Each timeout is a couple of ticks beyond the age at which its check finishes.
            require(age <= stage.timeout, "Timeout: " + stage.name);
            if (Boolean.getBoolean("bleachcraft.generatedPursuitAudit") && age % 100 == 0) {
                try {
                    // progress.json is written next to the configured output path. Any I/O failure
                    // is rethrown unchecked.
                    var outputPath = java.nio.file.Path.of(System.getProperty("bleachcraft.tacticalAuditOutput")).toAbsolutePath();
                    var output = outputPath.getParent();
                    Files.createDirectories(output);
                    // Only the last 30 trace entries are included, so the file stays bounded.
                    Files.writeString(output.resolve("progress.json"), new GsonBuilder().setPrettyPrinting().create().toJson(Map.of("stage", stage.name, "age", age, "checks", checks, "recent", trace.subList(Math.max(0, trace.size() - 30), trace.size()))));
                } catch (Exception error) { throw new IllegalStateException(error); }
            }
            // A check that returns true records its name and clears the stage, so the next stage
            // is taken on the following tick.
            if (stage.check.test(age)) { checks.add(stage.name); stage = null; }
        }
    }

}
