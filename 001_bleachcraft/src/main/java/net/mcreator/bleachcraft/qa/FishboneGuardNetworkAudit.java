/*
 * A server-side test fixture that runs only when a JVM system property is set. It first checks
 * that it is on an empty, offline, loopback-bound dedicated server, then clears a stone-floored
 * arena. It waits for two named real clients and runs a FIFO queue of timed stages covering guard
 * walking, parry, block, authored claw contact, breakout roar and every Fishbone pose clip. Event
 * handlers share one static Run: the server tick advances stages, the damage listener counts
 * contacts in two phases, and the entity tick listener freezes fixture actors while `visual` is
 * true. Any thrown failure goes to `finish`, which writes a JSON report and halts the server 100
 * ticks later.
 */
package net.mcreator.bleachcraft.qa;

import com.google.gson.GsonBuilder;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntPredicate;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.RaceDefense;
import net.mcreator.bleachcraft.WeaponDrawStateManager;
import net.mcreator.bleachcraft.characterflow.CharacterFlowService;
import net.mcreator.bleachcraft.characterflow.CharacterSlotSnapshot;
import net.mcreator.bleachcraft.characterflow.CharacterSlotsSavedData;
import net.mcreator.bleachcraft.combat.control.CombatAction;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.frames.InvincibilityFrameService;
import net.mcreator.bleachcraft.combat.guard.WeaponGuardService;
import net.mcreator.bleachcraft.combat.melee.MeleeCombatService;
import net.mcreator.bleachcraft.combat.melee.MeleeProfile;
import net.mcreator.bleachcraft.combat.melee.MeleeWeaponResolver;
import net.mcreator.bleachcraft.entity.hollow.FishboneDEntity;
import net.mcreator.bleachcraft.entity.hollow.animation.FishboneDPose;
import net.mcreator.bleachcraft.inventory.BleachInventoryData;
import net.mcreator.bleachcraft.inventory.BleachInventoryStorage;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.registry.BleachEntities;
import net.mcreator.bleachcraft.registry.BleachItems;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/// Isolated server-side Fishbone guard fixture.
/// Guarding and blocked contact arrive through real client payloads and native damage; visual clips freeze
/// entity gameplay ticks after authored placement.
@EventBusSubscriber(modid = BleachcraftMod.MODID)
public final class FishboneGuardNetworkAudit {
    /**
     * The trimmed contents of the file named by the marker system property must equal this text,
     * or `prepare` fails.
     */
    public static final String MARKER = "BleachCraft isolated FishboneGuard network audit v1";
    /**
     * The one Run that every handler reads; it stays null when the property is off and is cleared
     * just before the server halts.
     */
    private static Run active;

    private FishboneGuardNetworkAudit() {
    }

    @SubscribeEvent
    public static void started(ServerStartedEvent event) {
        // `Boolean.getBoolean` is true only when the JVM property exists and equals "true", so
        // normal servers skip the audit entirely.
        if (!Boolean.getBoolean("bleachcraft.fishboneGuardMultiplayerAudit")) return;
        active = new Run(event.getServer());
        try {
            active.prepare();
        } catch (Throwable failure) {
            // `active` stays set after a failed `prepare`, so `tick` still runs the finished
            // branch and halts the server after the report is written.
            active.finish(failure);
        }
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // Ticks from any other server instance are ignored, and nothing runs once `active` is
        // cleared.
        if (active == null || event.getServer() != active.server) return;
        try {
            active.tick();
        } catch (Throwable failure) {
            active.finish(failure);
        }
    }

    @SubscribeEvent
    public static void freeze(EntityTickEvent.Pre event) {
        // Cancelling the pre-tick stops all gameplay updates of fixture actors while `visual` is
        // true, which is the default after every `reset`; stages set it false only for the ticks
        // they need live behaviour.
        if (active != null && active.visual && active.actors.contains(event.getEntity()))
            event.setCanceled(true);
    }

    @SubscribeEvent
    public static void contact(LivingDamageEvent.Post event) {
        // Roar contacts count only in the starter-pressure phase, only when the victim takes the
        // damage, the mob is the source and the mob is mid-roar.
        if (active != null
                && active.phase.equals("breakout_starter_pressure")
                && event.getEntity() == active.victim
                && event.getSource().getEntity() == active.mob
                && active.mob.breakoutRoaring()) {
            active.nativeContacts++;
            active.nativeDamage += event.getHealthDamage();
            active.trace.add(Map.of("phase", "starter_roar_contact",
                    "damage", event.getHealthDamage(), "fishboneHealth", active.mob.getHealth()));
        }
        // The claw-block branch matches a different phase string than the roar branch, so one
        // damage event is never counted twice.
        if (active == null || !active.phase.equals("native_claw_block")
                || event.getEntity() != active.victim || event.getSource().getEntity() != active.mob) return;
        active.nativeContacts++;
        active.nativeDamage += event.getHealthDamage();
        active.trace.add(Map.of("phase", "native_claw_contact", "rawDamage", event.getOriginalDamage(),
                "healthDamage", event.getHealthDamage()));
    }

    /**
     * `setup` runs once when the stage is dequeued; `observe` gets the age in game ticks since
     * setup and returns true to complete; `limit` is the largest age allowed before the run fails.
     */
    private record Stage(String name, Runnable setup, IntPredicate observe, int limit) {
    }

    /**
     * Holds all mutable fixture state; it is only touched from server tick and event threads
     * through the static `active`.
     */
    private static final class Run {
        final MinecraftServer server;
        final ServerLevel level;
        /**
         * The arena centre. Its x and z of 96.5 sit inside the cleared 64..145 square, and y 241
         * stands on the stone row at 240.
         */
        final Vec3 origin = new Vec3(96.5, 241.0, 96.5);
        /**
         * Every entity spawned by `create`; `freeze` and `phase` use it, and `reset` discards and
         * clears it.
         */
        final List<FishboneDEntity> actors = new ArrayList<>();
        final ArrayDeque<Stage> queue = new ArrayDeque<>();
        final List<String> checks = new ArrayList<>();
        final List<Map<String, Object>> trace = new ArrayList<>();
        /**
         * Start time for the wall-clock limit: 600_000_000_000 ns is 600 seconds.
         */
        final long wallStart = System.nanoTime();
        ServerPlayer victim;
        ServerPlayer observer;
        FishboneDEntity mob;
        Stage stage;
        /**
         * Read by the damage listener to decide which counter branch applies, so it must change
         * only through `phase`.
         */
        String phase = "boot";
        long started;
        long stopAt;
        boolean initialized;
        boolean visual = true;
        boolean finished;
        /**
         * Set once the victim is seen guarding before the observer joins, so the guard state is
         * already active when the late observer connects.
         */
        boolean lateGuardReady;
        /**
         * Victim movement speed captured before any guard, used as the reference for the
         * half-speed and release checks.
         */
        double baseSpeed;
        Vec3 walkStart;
        /**
         * Stage-local age at which the watched event happened; -1 means not yet.
         */
        int hitAt;
        /**
         * Reused per stage: the victim's health in the guard stages, the mob's health in the
         * starter-pressure stage.
         */
        float healthBefore;
        /**
         * Written only by `contact`; stages zero them in setup before they watch for hits.
         */
        int nativeContacts;
        float nativeDamage;

        Run(MinecraftServer server) {
            this.server = server;
            this.level = server.overworld();
        }

        void prepare() throws Exception {
            // Each precondition throws through `require`, so any mismatch ends in `finish` with a
            // failure report instead of touching the world.
            require(server.isDedicatedServer() && !server.usesAuthentication()
                    && server.getPlayerList().getPlayers().isEmpty(), "Disposable offline server required");
            require("127.0.0.1".equals(server.getLocalIp()) || "::1".equals(server.getLocalIp()),
                    "Loopback bind required");
            require(Files.readString(Path.of(System.getProperty("bleachcraft.fishboneGuardMultiplayerMarker", ""))).trim()
                    .equals(MARKER), "Marker mismatch");
            // The second argument locks the difficulty, and natural mob spawning is turned off so
            // only fixture entities appear in the arena.
            server.setDifficulty(Difficulty.NORMAL, true);
            level.getGameRules().set(GameRules.SPAWN_MOBS, false, server);
            // Chunks 4..9 span block coordinates 64..159, which covers the whole 64..145 arena;
            // forcing them keeps it loaded whatever the player positions.
            for (int x = 4; x <= 9; x++)
                for (int z = 4; z <= 9; z++) {
                    level.getChunk(x, z);
                    level.setChunkForced(x, z, true);
                }
            // Lays a stone row at y 240 with 14 layers of air above it over an 82 by 82 square, so
            // every stage has flat, clear ground.
            for (int x = 64; x <= 145; x++)
                for (int z = 64; z <= 145; z++)
                    for (int y = 240; y <= 254; y++)
                        level.setBlock(new BlockPos(x, y, z), (y == 240 ? Blocks.STONE : Blocks.AIR)
                                .defaultBlockState(), Block.UPDATE_CLIENTS);
            phase("await_victim");
        }

        /**
         * Prepares one client: spectators float with no gravity, and the defender gets survival
         * mode and an ASAUCHI in the main hand. Both get a 500 health pool, preset race and rank
         * variables, and a completed character snapshot in active slot 0 before character flow is
         * closed.
         */
        void player(ServerPlayer player, boolean spectate) {
            player.setGameMode(spectate ? GameType.SPECTATOR : GameType.SURVIVAL);
            player.setInvulnerable(false);
            player.setNoGravity(spectate);
            // Raising the base maximum first lets the 500 health set next stay within the
            // attribute cap.
            player.getAttribute(Attributes.MAX_HEALTH).setBaseValue(500.0);
            player.setHealth(500.0F);
            player.getFoodData().setFoodLevel(10);
            var vars = BleachcraftModVariables.get(player);
            vars.Race = "Shinigami";
            vars.Rank = "Human";
            vars.CharacterName = player.getScoreboardName();
            vars.syncPlayerVariables(player);
            var data = CharacterSlotsSavedData.get(level);
            var slots = data.getOrCreate(player.getUUID());
            slots.setSlot(0, CharacterSlotSnapshot.capture(player, CharacterSlotSnapshot.CreationStage.COMPLETE));
            slots.setActiveSlot(0);
            data.markChanged();
            CharacterFlowService.close(player);
            if (!spectate) player.setItemInHand(InteractionHand.MAIN_HAND,
                    new ItemStack(BleachItems.ASAUCHI.get()));
        }

        FishboneDEntity create(Vec3 pos) {
            // The factory may return null, which `require` turns into a fixture failure.
            FishboneDEntity entity = BleachEntities.HOLLOW_FISHBONE_D.get().create(level, EntitySpawnReason.COMMAND);
            require(entity != null, "Fishbone factory");
            // No AI and no gravity keep the actor exactly at its placement; stages drive it
            // through targets, reflective poses and direct calls instead.
            entity.setNoAi(true);
            entity.setNoGravity(true);
            entity.snapTo(pos.x, pos.y, pos.z, 0.0F, 0.0F);
            entity.setOnGround(true);
            require(level.addFreshEntity(entity), "Fishbone insertion");
            // Registering in `actors` puts the entity under `freeze`, phase naming and the next
            // `reset`.
            actors.add(entity);
            return entity;
        }

        /**
         * Returns to a known state: melee input and draw state on the victim are cleared, old
         * actors are removed and one fresh mob is spawned at the origin. Combat control and
         * i-frames are cleared, full health restored and the victim placed 10 blocks south. On the
         * first call the observer is still null and is skipped.
         */
        void reset() {
            MeleeCombatService.handleInput(victim, false);
            WeaponDrawStateManager.remove(victim.getUUID());
            for (FishboneDEntity actor : actors) actor.discard();
            actors.clear();
            // A new mob starts frozen; any stage that needs live behaviour must set `visual` false
            // after calling `reset`.
            visual = true;
            mob = create(origin);
            CombatControlService.clearAll(victim);
            InvincibilityFrameService.clear(victim);
            victim.invulnerableTime = 0;
            victim.setHealth(500.0F);
            victim.setGameMode(GameType.SURVIVAL);
            victim.setNoGravity(false);
            place(victim, origin.add(0.0, 0.0, 10.0));
            if (observer != null) place(observer, origin.add(16.0, 7.0, 22.0));
        }

        /**
         * Fills the queue in run order. `guard_walk` and `guard_block` have no `reset` in setup
         * and rely on the state left by the preceding step.
         */
        void initialize() {
            initialized = true;
            queue.add(new Stage("guard_walk", () -> walkStart = victim.position(), age -> {
                require(WeaponGuardService.isGuarding(victim), "Guard lost while walking");
                // The speed ratio must be 0.5 within 1.0E-6 on every observed tick, not just at
                // the end.
                require(Math.abs(victim.getAttributeValue(Attributes.MOVEMENT_SPEED) / baseSpeed - 0.5) < 1.0E-6,
                        "Guard speed is not50percent");
                // The walk check runs at age 100, leaving five ticks of slack before the 105-tick
                // limit.
                if (age < 100) return false;
                require(victim.position().distanceTo(walkStart) > 1.0, "Real client did not walk while guarding");
                trace.add(Map.of("phase", phase, "walk_distance", victim.position().distanceTo(walkStart),
                        "speed_multiplier", 0.5D));
                return true;
            }, 105));
            release("guard_release");
            queue.add(new Stage("parry_press", () -> {
                reset();
                healthBefore = victim.getHealth();
                hitAt = -1;
            }, age -> {
                // Fires on the first tick the new guard is seen, so the parry window is tested
                // against fresh client input.
                if (hitAt < 0 && WeaponGuardService.isGuarding(victim)) {
                    require(WeaponGuardService.isParryWindow(victim), "Fresh input missed five-tick parry window");
                    hitAt = age;
                    // Zeroing `invulnerableTime` keeps vanilla post-hit immunity from swallowing
                    // the direct `hurtServer` call.
                    victim.invulnerableTime = 0;
                    victim.hurtServer(level, mob.damageSources().mobAttack(mob), 5.0F);
                    require(victim.getHealth() == healthBefore, "Parry did not negate contact");
                    require(!CombatControlService.canAct(mob, CombatAction.NPC_ABILITY),
                            "Parried attacker actions not stunned");
                    checks.add("native_player_parry_damage_and_attacker_stun");
                }
                // Completes 12 ticks after the parry; with a limit of 90 the client must start
                // guarding within about 78 ticks.
                return hitAt >= 0 && age >= hitAt + 12;
            }, 90));
            // Runs straight after the parry stage with the guard still held, so by age 8 the parry
            // window must have closed.
            queue.add(new Stage("guard_block", () -> {
                healthBefore = victim.getHealth();
                victim.invulnerableTime = 0;
                InvincibilityFrameService.clear(victim);
            }, age -> {
                if (age == 8) {
                    require(WeaponGuardService.isGuarding(victim) && !WeaponGuardService.isParryWindow(victim),
                            "Held guard did not leave parry window");
                    victim.hurtServer(level, mob.damageSources().mobAttack(mob), 5.0F);
                    // A 5-damage hit must cost exactly 1.5 health, for example 500 to 498.5,
                    // within 1.0E-3.
                    require(Math.abs(victim.getHealth() - (healthBefore - 1.5)) < 1.0E-3,
                            "Block did not reduce5 damage to1.5");
                    require(!CombatControlService.isMovementLocked(victim), "Blocking player got hitstunned");
                }
                return age >= 24;
            }, 26));
            release("guard_release_after_hit");
            queue.add(new Stage("native_claw_block", () -> {
                reset();
                // No gravity keeps the defender at the exact contact height set below.
                victim.setNoGravity(true);
                hitAt = -1;
                healthBefore = 500.0F;
                nativeContacts = 0;
                nativeDamage = 0.0F;
            }, age -> {
                if (hitAt < 0 && WeaponGuardService.isGuarding(victim)) hitAt = age;
                if (hitAt < 0) return false;
                int elapsed = age - hitAt;
                // Ten ticks after guard starts, the claw clip is started, the actors are unfrozen
                // and the victim is moved to the pose's contact point sampled at 0.65 of the clip,
                // lowered by 0.9.
                if (elapsed == 10) {
                    trace.add(Map.of("phase", "native_claw_setup", "damage",
                            mob.getAttributeValue(Attributes.ATTACK_DAMAGE),
                            "defense", RaceDefense.getEffectiveDefensePct(victim,
                                    BleachcraftModVariables.get(victim)),
                            "difficulty", level.getDifficulty().toString(),
                            "health", victim.getHealth(), "invulnerability", victim.invulnerableTime));
                    mob.setTarget(victim);
                    pose(mob, "claw_slash_left");
                    visual = false;
                    place(victim, FishboneDPose.contact(FishboneDPose.INSTANCE.sample("claw_slash_left", .65),
                            true, origin, 0.0F).add(0.0, -.9, 0.0));
                }
                // Live gameplay runs for 19 ticks (elapsed 10 to 28) before the actors are frozen
                // again and the contact count is checked.
                if (elapsed < 29) return false;
                visual = true;
                require(nativeContacts == 1, "Authored native claw must contact real defender exactly once: "
                        + nativeContacts);
                trace.add(Map.of("phase", "native_claw_block", "healthBefore", healthBefore,
                        "healthAfter", victim.getHealth(), "yaw", victim.getYRot(),
                        "position", victim.position().toString()));
                // An expected 0.9 from a 3-damage claw matches the same 30 percent pass-through
                // that `guard_block` checks with 5 becoming 1.5.
                require(Math.abs(nativeDamage - .9) < 1.0E-3, "Native claw should block exactly one 3-damage contact; damage="
                        + nativeDamage);
                require(!CombatControlService.isMovementLocked(victim), "Native blocked claw hitstunned defender");
                checks.add("authored_native_claw_contact_blocked_once");
                return true;
            }, 100));
            release("guard_release_native_claw");
            queue.add(new Stage("breakout_live", () -> {
                reset();
                visual = false;
                place(victim, origin.add(0.0, 0.0, 4.0));
                // The observer is moved 500 blocks away during setup and brought back at age 20.
                place(observer, origin.add(500.0, 8.0, 0.0));
                mob.setTarget(victim);
                // Six confirmed hits with distinct ids, for example game time 1200 giving
                // 120000..120005, must put the mob into breakout protection at once.
                for (int i = 0; i < 6; i++) mob.onConfirmedMeleeHit(victim, level.getGameTime() * 100L + i, 4);
                require(mob.breakoutProtected(), "Breakout did not protect immediately");
                healthBefore = victim.getHealth();
            }, age -> {
                if (age == 20) place(observer, origin.add(16.0, 7.0, 22.0));
                if (age == 30) require(victim.getHealth() < healthBefore, "Live roar missed victim");
                // By age 54 protection must have ended and the victim must be at least 5
                // horizontal blocks from the spot it started on.
                if (age >= 54) {
                    require(!mob.breakoutProtected(), "Breakout armor persisted");
                    double distance = victim.position().subtract(origin.add(0.0, 0.0, 4.0)).horizontalDistance();
                    require(distance >= 5.0, "Roar failed to create meaningful separation: " + distance);
                    trace.add(Map.of("phase", "roar_push_distance", "blocks", distance));
                    visual = true;
                    return true;
                }
                return false;
            }, 60));
            queue.add(new Stage("breakout_starter_pressure", () -> {
                reset();
                visual = false;
                place(victim, origin.add(0.0, 0.0, 2.0));
                place(observer, origin.add(6.0, 0.0, 11.0));
                mob.setTarget(victim);
                // Arms the victim through real state: battle mode, unsheathed weapon, a saved
                // weapon slot and drawn state, all synced to clients so the client's melee input
                // resolves a katana.
                var vars = BleachcraftModVariables.get(victim);
                vars.BattleMode = true;
                vars.WeaponSheathed = false;
                ItemStack sword = new ItemStack(BleachItems.ASAUCHI.get());
                var inventory = BleachInventoryStorage.loadOrCreate(victim);
                inventory.setWeaponSlot(sword.copy());
                BleachInventoryStorage.save(victim, inventory);
                WeaponDrawStateManager.setDrawn(victim.getUUID(), sword, 0);
                vars.syncPlayerVariables(victim);
                BleachNetwork.sendWeaponSlotToTrackingAndSelf(victim);
                try {
                    // Reflection pushes the mob's next attack and guard 10,000 ticks ahead and
                    // marks it as already roared, so only the player's pressure drives it.
                    for (String field : List.of("nextAttack", "nextGuard")) {
                        var f = FishboneDEntity.class.getDeclaredField(field);
                        f.setAccessible(true);
                        f.setLong(mob, level.getGameTime() + 10_000L);
                    }
                    var f = FishboneDEntity.class.getDeclaredField("roared");
                    f.setAccessible(true);
                    f.setBoolean(mob, true);
                } catch (ReflectiveOperationException error) {
                    throw new IllegalStateException(error);
                }
                // `healthBefore` now tracks the mob's health, starting at 50, so changes can be
                // traced each tick.
                require(mob.getHealth() == 50.0F, "Starter pressure fixture changed Fishbone health");
                nativeContacts = 0;
                nativeDamage = 0.0F;
                hitAt = -1;
                healthBefore = 50.0F;
            }, age -> {
                MeleeWeaponResolver.Selection selection = MeleeWeaponResolver.resolve(victim);
                // The weapon resolution is checked on every tick, so losing the katana at any
                // point fails the stage.
                require(selection != null && selection.profile().family()
                        == MeleeProfile.Family.KATANA, "Network attacker lost starter katana");
                if (mob.getHealth() != healthBefore) {
                    healthBefore = mob.getHealth();
                    trace.add(Map.of("phase", phase, "age", age, "fishboneHealth", healthBefore,
                            "pressure", mob.meleePressure(), "protected", mob.breakoutProtected()));
                }
                require(mob.isAlive(), "Continuous starter M1 killed Fishbone before roar contact");
                // Records the first tick of the roar; the stage ends 32 ticks later, once a
                // contact has been counted.
                if (mob.breakoutRoaring() && hitAt < 0) hitAt = age;
                if (nativeContacts > 0) {
                    // Exactly one roar contact dealing 3.0 health damage, within 1.0E-2, is
                    // accepted.
                    require(nativeContacts == 1 && Math.abs(nativeDamage - 3.0F) < 1.0E-2,
                            "Network roar damage mismatch");
                    MeleeCombatService.handleInput(victim, false);
                    return age - hitAt >= 32;
                }
                // Until the roar lands, the victim is re-placed 2 blocks south of the mob each
                // tick so it stays in melee range.
                place(victim, mob.position().add(0.0, 0.0, 2.0));
                return false;
            }, 260));
            // Visual stages come last, one per clip name the pose data reports.
            for (String clip : FishboneDPose.INSTANCE.clipNames()) visual(clip);
        }

        /**
         * Waits for the client to drop guard; speed must then be back to the base value, and the
         * stage completes at age 10 or later. A late release that comes after age 10 completes on
         * that tick.
         */
        void release(String name) {
            queue.add(new Stage(name, () -> {}, age -> {
                if (WeaponGuardService.isGuarding(victim)) return false;
                require(Math.abs(victim.getAttributeValue(Attributes.MOVEMENT_SPEED) - baseSpeed) < 1.0E-6,
                        "Release retained slow");
                return age >= 10;
            }, 80));
        }

        void visual(String clip) {
            // Clip length in ticks plus 8, with a floor of 38. For example, 1.5 s gives ceil(30)+8
            // = 38 and 2.0 s gives 48; the limit adds two more ticks.
            int duration = Math.max(38, (int) Math.ceil(FishboneDPose.INSTANCE.durationSeconds(clip) * 20.0) + 8);
            queue.add(new Stage("visual_" + clip, () -> {
                reset();
                victim.setGameMode(GameType.SPECTATOR);
                victim.setNoGravity(true);
                place(victim, origin.add(-17.0, 7.0, 22.0));
                place(observer, origin.add(17.0, 7.0, 22.0));
                // A second actor 10 blocks east plays the same clip; the victim becomes a
                // spectator and both clients frame the pair from opposite sides.
                FishboneDEntity other = create(origin.add(10.0, 0.0, 0.0));
                if (clip.equals("death")) {
                    // For the death clip both actors first take 1000 generic damage.
                    mob.hurtServer(level, mob.damageSources().generic(), 1000.0F);
                    other.hurtServer(level, other.damageSources().generic(), 1000.0F);
                }
                pose(mob, clip);
                pose(other, clip);
            }, age -> {
                // After `reset` the mob is at index 0, so index 1 is the second actor, whose clip
                // is started again at age 7.
                if (age == 7) pose(actors.get(1), clip);
                return age >= duration;
            }, duration + 2));
        }

        void pose(FishboneDEntity entity, String clip) {
            // Calls the private `begin` with the clip's looping flag from pose data and a start
            // value of 0; reflection errors are rethrown so `tick` ends the run with a failure.
            try {
                var method = FishboneDEntity.class.getDeclaredMethod("begin",
                        String.class, boolean.class, float.class);
                method.setAccessible(true);
                method.invoke(entity, clip, FishboneDPose.INSTANCE.looping(clip), 0.0F);
            } catch (ReflectiveOperationException error) {
                throw new IllegalStateException(error);
            }
        }

        void tick() {
            // After `finish`, the method only waits until `stopAt`, then clears `active` before
            // halting so no handler runs again.
            if (finished) {
                if (level.getGameTime() >= stopAt) {
                    active = null;
                    server.halt(false);
                }
                return;
            }
            require(System.nanoTime() - wallStart < 600_000_000_000L, "Fixture timeout");
            // Each pre-initialize step returns until its condition holds and is retried on later
            // ticks; the phase and flag checks make each one-time setup run once.
            if (!initialized) {
                victim = server.getPlayerList().getPlayerByName("FishboneVictim");
                // The victim must have existed for at least 60 ticks before it is configured.
                if (victim == null || victim.tickCount < 60) return;
                if (phase.equals("await_victim")) {
                    player(victim, false);
                    baseSpeed = victim.getAttributeValue(Attributes.MOVEMENT_SPEED);
                    reset();
                    phase("await_guard");
                }
                if (!lateGuardReady) {
                    if (!WeaponGuardService.isGuarding(victim)) return;
                    lateGuardReady = true;
                    phase("await_observer");
                }
                observer = server.getPlayerList().getPlayerByName("FishboneObserver");
                if (observer == null || observer.tickCount < 60) return;
                player(observer, true);
                place(observer, origin.add(16.0, 7.0, 22.0));
                checks.add("guard_active_before_late_observer_join");
                initialize();
            }
            // Either client disconnecting after initialization fails the run.
            require(!victim.hasDisconnected() && !observer.hasDisconnected(), "Native client disconnected");
            // Starting a stage takes its own tick, so `observe` is first called on a later tick
            // with a positive age.
            if (stage == null) {
                stage = queue.poll();
                if (stage == null) {
                    finish(null);
                    return;
                }
                stage.setup.run();
                phase(stage.name);
                started = level.getGameTime();
                return;
            }
            int age = (int) (level.getGameTime() - started);
            // The age limit is checked before `observe`, so a stage that never returns true fails
            // with its own name.
            require(age <= stage.limit, "Timeout in " + stage.name);
            if (stage.observe.test(age)) {
                // Each completed stage name goes into the report's checks after the checks stages
                // add themselves.
                checks.add(stage.name);
                stage = null;
            }
        }

        /**
         * Also renames every current actor with the phase and game time and logs the change;
         * actors spawned in a stage's setup exist before `phase` runs and get the new name.
         */
        void phase(String value) {
            phase = value;
            for (FishboneDEntity actor : actors)
                actor.setCustomName(Component.literal("Fishbone QA|" + phase + "|" + level.getGameTime()));
            BleachcraftMod.LOGGER.info("FishboneGuard multiplayer audit phase {}", phase);
        }

        void finish(Throwable error) {
            // Idempotent, so a second failure after the first cannot overwrite the report or push
            // `stopAt` back.
            if (finished) return;
            finished = true;
            stopAt = level.getGameTime() + 100L;
            phase(error == null ? "done" : "failed");
            // A `LinkedHashMap` keeps status, checks, trace and method in this order in the JSON.
            Map<String, Object> report = new LinkedHashMap<>();
            report.put("status", error == null ? "passed" : "failed");
            report.put("checks", checks);
            report.put("trace", trace);
            report.put("method", "Real client guard payloads and native damage; visual_* scenes publish authored clocks with entity gameplay frozen.");
            if (error != null) {
                report.put("failure", error.toString());
                BleachcraftMod.LOGGER.error("Fishbone network audit failed", error);
            }
            try {
                // The report goes into the directory named by the output property; a write failure
                // is only logged, so the server still halts on schedule.
                Path path = Path.of(System.getProperty("bleachcraft.fishboneGuardMultiplayerOutput", ""))
                        .resolve("fishbone-guard-server-audit.json");
                Files.createDirectories(path.getParent());
                Files.writeString(path, new GsonBuilder().setPrettyPrinting().create().toJson(report));
            } catch (Exception failure) {
                BleachcraftMod.LOGGER.error("Cannot write Fishbone network audit", failure);
            }
        }

        void place(ServerPlayer player, Vec3 point) {
            // Clearing velocity first keeps earlier motion from carrying the player off the target
            // point after the teleport.
            player.setDeltaMovement(Vec3.ZERO);
            player.teleportTo(point.x, point.y, point.z);
        }
    }

    /**
     * Every fixture assertion throws `IllegalStateException` with its message, which the handlers
     * catch and pass to `finish`.
     */
    private static void require(boolean value, String message) {
        if (!value) throw new IllegalStateException(message);
    }
}
