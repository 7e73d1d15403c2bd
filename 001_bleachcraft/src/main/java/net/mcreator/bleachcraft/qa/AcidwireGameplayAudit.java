/*
 * Runs a scripted server-side audit of the Acidwire hollow when an audit system property is set,
 * driving real world ticks and native damage through a queue of timed stages and checking each
 * result with require. started builds a Run, clears an isolated flat arena and either registers a
 * fake victim or waits for real players to join; tick then takes one stage at a time, runs its
 * setup once and calls its observe predicate each later tick with the stage's age until it returns
 * true or passes its limit. Stages share the Run's mutable fields (mob, victim, hit counters,
 * terrain backups), so most setups begin with reset. Any thrown error goes to finish, which writes
 * a JSON report, and cleanup later releases forced chunks and may halt the server.
 */
package net.mcreator.bleachcraft.qa;

import com.google.gson.GsonBuilder;
import com.mojang.authlib.GameProfile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.IntPredicate;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.WeaponDrawStateManager;
import net.mcreator.bleachcraft.characterflow.CharacterFlowService;
import net.mcreator.bleachcraft.characterflow.CharacterSlotSnapshot;
import net.mcreator.bleachcraft.characterflow.CharacterSlotsSavedData;
import net.mcreator.bleachcraft.combat.armor.CombatArmorService;
import net.mcreator.bleachcraft.combat.control.CombatAction;
import net.mcreator.bleachcraft.combat.control.CombatControlRequest;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.frames.InvincibilityFrameService;
import net.mcreator.bleachcraft.combat.grab.ControlledGrabService;
import net.mcreator.bleachcraft.combat.guard.WeaponGuardService;
import net.mcreator.bleachcraft.combat.melee.MeleeCombatService;
import net.mcreator.bleachcraft.entity.AcidwireSpawnRules;
import net.mcreator.bleachcraft.entity.classification.BossCategory;
import net.mcreator.bleachcraft.entity.classification.HollowRank;
import net.mcreator.bleachcraft.entity.hollow.AcidwireEntity;
import net.mcreator.bleachcraft.entity.hollow.animation.AcidwirePose;
import net.mcreator.bleachcraft.entity.hollow.combat.AcidwireBreakout;
import net.mcreator.bleachcraft.entity.hollow.combat.CombatGroundNavigation;
import net.mcreator.bleachcraft.inventory.BleachInventoryData;
import net.mcreator.bleachcraft.inventory.BleachInventoryService;
import net.mcreator.bleachcraft.inventory.BleachInventoryStorage;
import net.mcreator.bleachcraft.mixin.LivingDamageMemoryAccessor;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.progression.ShinigamiProgressionService;
import net.mcreator.bleachcraft.registry.BleachEntities;
import net.mcreator.bleachcraft.registry.BleachItems;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The annotation registers the static SubscribeEvent handlers below on the game bus; active holds
 * the one Run in progress and is null both before an audit starts and after cleanup.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class AcidwireGameplayAudit {
    /**
     * A network run is refused unless the file named by the bleachcraft.acidwireMultiplayerMarker
     * property holds exactly this text once trimmed, because the run rewrites a large block area
     * of the world.
     */
    private static final String MARKER = "BleachCraft isolated Acidwire network audit v1";
    private static Run active;

    private AcidwireGameplayAudit() {
    }

    /**
     * Does nothing unless one of the two audit properties is true; an error thrown while preparing
     * is passed to finish at once, so a failed setup still writes a report.
     */
    @SubscribeEvent
    public static void started(ServerStartedEvent event) {
        if (!Boolean.getBoolean("bleachcraft.acidwireAudit")
                && !Boolean.getBoolean("bleachcraft.acidwireMultiplayerAudit")) return;
        active = new Run(event.getServer());
        try {
            active.prepare();
        } catch (Throwable error) {
            active.finish(error);
        }
    }

    /**
     * Runs once per server tick after the level has ticked; ticks from any server other than the
     * one the Run was built for are ignored, and every throwable from a stage becomes a failed
     * report rather than escaping into the server loop.
     */
    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        Run run = active;
        if (run == null || run.server != event.getServer()) return;
        try {
            run.tick();
        } catch (Throwable error) {
            run.finish(error);
        }
    }

    /**
     * While visual is set, cancelling the pre-tick event skips every tick of the tracked
     * Acidwires, so their pose stays at the clip published for them and they cannot move, target
     * or attack.
     */
    @SubscribeEvent
    public static void freezeVisualFixture(EntityTickEvent.Pre event) {
        if (active != null && active.visual && active.actors.contains(event.getEntity()))
            event.setCanceled(true);
    }

    /**
     * setup runs on the tick the stage is dequeued; observe then gets the age in game ticks since
     * that tick, starting at 1, and returns true when the stage passes; tick fails the run once
     * age exceeds limit.
     */
    private record Stage(String name, Runnable setup, IntPredicate observe, int limit) {
    }

    /**
     * Holds all state of one audit: the arena, the players, the current Acidwire under test, the
     * stage queue and the counters that observe lambdas update across ticks.
     */
    private static final class Run {
        final MinecraftServer server;
        final ServerLevel level;
        /**
         * Multiplayer mode needs real victim and observer connections; integrated mode waits for
         * one real player; with neither, a fake player is the victim.
         */
        final boolean network = Boolean.getBoolean("bleachcraft.acidwireMultiplayerAudit");
        final boolean integrated = Boolean.getBoolean("bleachcraft.acidwireIntegratedAudit");
        /**
         * Every Acidwire built by create is added here; reset and cleanup release and discard them
         * all, and freezeVisualFixture checks membership.
         */
        final List<AcidwireEntity> actors = new ArrayList<>();
        /**
         * Only chunks whose forced state this run actually changed are recorded, so cleanup does
         * not unforce chunks that were already forced before the audit.
         */
        final List<ChunkPos> forced = new ArrayList<>();
        /**
         * Names of stages that passed, in completion order, written to the report as checks.
         */
        final List<String> checks = new ArrayList<>();
        /**
         * Per-stage measurements such as hit ticks and distances, added when a stage passes and
         * written to the report as trace.
         */
        final List<Map<String, Object>> trace = new ArrayList<>();
        /**
         * Original block states replaced by the blocked_release fixture, restored once that stage
         * has checked the escape position.
         */
        final Map<BlockPos, BlockState> blockedRelease = new LinkedHashMap<>();
        final ArrayDeque<Stage> queue = new ArrayDeque<>();
        /**
         * Centre of block column 96,96, standing on the stone floor laid at y 240; every fixture
         * position is an offset from here.
         */
        final Vec3 origin = new Vec3(96.5, 241, 96.5);
        /**
         * Start of the wall-clock budget that tick checks against 600 seconds.
         */
        final long wallStart = System.nanoTime();
        ServerPlayer victim;
        /**
         * Null outside multiplayer mode; place ignores a null player, so shared fixtures can move
         * the observer unconditionally.
         */
        ServerPlayer observer;
        ServerLevel travelLevel;
        /**
         * The Acidwire the current stage is testing; reset replaces it, and some stages point it
         * at another actor to reuse helpers such as quietAttack.
         */
        AcidwireEntity mob;
        Stage stage;
        String phase = "boot";
        /**
         * Game time at which the current stage's setup ran; ages are measured from it.
         */
        long started;
        /**
         * Game time at which cleanup runs after finish.
         */
        long stopAt;
        boolean initialized;
        /**
         * Freezes all actors through freezeVisualFixture while set; reset clears it.
         */
        boolean visual;
        boolean finished;
        /**
         * Set just before the victim is deliberately disconnected, so the per-tick connection
         * check in tick stops failing on the victim.
         */
        boolean expectedDeparture;
        /**
         * Shared counters: stages set them in setup and update them in observe by comparing
         * current health to priorHealth each tick.
         */
        int hits;
        int firstHit;
        float priorHealth;
        /**
         * Body yaw seen on the previous tick, used to bound how far a rush turns per tick.
         */
        float priorYaw;
        /**
         * Block placed by the blocked_path fixture, cleared once the grab cleanup stage finishes.
         */
        BlockPos obstruction;
        /**
         * Z of the stone wall used by the back_wall and embedded_wall breakout scenarios.
         */
        int backWallZ;
        /**
         * Becomes true on the tick the native starter attacks first make the Acidwire
         * breakout-protected.
         */
        boolean nativeTriggered;

        Run(MinecraftServer server) {
            this.server = server;
            this.level = server.overworld();
        }

        /**
         * Validates the server, fixes difficulty and spawning, forces chunks and clears the arena,
         * then either waits for players or starts the single-player fixture at once.
         */
        void prepare() throws Exception {
            // The fixture relies on specific player names and on being the only players, so it
            // refuses to start with anyone already connected.
            require(server.getPlayerList().getPlayers().isEmpty(), "Isolated fixture requires no initial players");
            // Multiplayer mode accepts only an offline dedicated server bound to loopback and a
            // disposable world carrying the marker file.
            if (network) {
                require(server.isDedicatedServer() && !server.usesAuthentication(),
                        "Network audit needs offline dedicated server");
                require("127.0.0.1".equals(server.getLocalIp()) || "::1".equals(server.getLocalIp()),
                        "Explicit loopback bind required");
                require(Files.readString(Path.of(System.getProperty("bleachcraft.acidwireMultiplayerMarker", "")))
                        .trim().equals(MARKER), "Disposable network marker missing");
            }
            // Normal difficulty keeps the hostile Acidwire in the world; the peaceful_removal
            // stage shows it is removed under Peaceful.
            server.setDifficulty(Difficulty.NORMAL, true);
            // Natural spawning stays off so no other mobs enter the arena; spawning turns it on
            // only briefly for its checks.
            level.getGameRules().set(GameRules.SPAWN_MOBS, false, server);
            // Chunks 3 to 14 cover blocks 48 to 239 on both axes, which contains the cleared area
            // of 64 to 223 and so keeps every fixture loaded.
            for (int x = 3; x <= 14; x++) for (int z = 3; z <= 14; z++) {
                level.getChunk(x, z);
                if (level.setChunkForced(x, z, true)) forced.add(new ChunkPos(x, z));
            }
            // Lays a 160 by 160 stone floor at y 240 with air up to y 254; flag 2 sends the change
            // to clients without neighbour block updates.
            for (int x = 64; x <= 223; x++) for (int z = 64; z <= 223; z++) for (int y = 240; y <= 254; y++)
                level.setBlock(new BlockPos(x, y, z), (y == 240 ? Blocks.STONE : Blocks.AIR).defaultBlockState(), 2);
            // With real players the fixture is built later by tick once they have joined and
            // settled.
            if (network || integrated) phase("await_victim");
            else {
                // The fake victim gets a random UUID, is put in the player list's UUID map and
                // added to the level, and starts 20 blocks east of the origin, away from the mob.
                AuditPlayer fake = new AuditPlayer(level, new GameProfile(UUID.randomUUID(), "AcidwireQa"));
                victim = fake;
                server.getPlayerList().getPlayersByUUID().put(fake.getUUID(), fake);
                fake.setPos(origin.add(20, 0, 0));
                level.addNewPlayer(fake);
                fake.connection.markClientLoaded();
                preparePlayer(victim, false);
                initialize();
            }
        }

        /**
         * Gives a player a known start: 500 health, floating in place, half food, and for real
         * players a finished Human character so the character flow stays closed during the audit.
         */
        void preparePlayer(ServerPlayer player, boolean spectate) {
            player.setGameMode(spectate ? GameType.SPECTATOR : GameType.SURVIVAL);
            player.setInvulnerable(false);
            // No gravity keeps players exactly where place puts them, including the slightly
            // raised grab position and the observer's viewpoint ten blocks up.
            player.setNoGravity(true);
            // Stages count damage by comparing health against 500, so the base maximum is raised
            // to match.
            player.getAttribute(Attributes.MAX_HEALTH).setBaseValue(500);
            player.setHealth(500);
            player.getFoodData().setFoodLevel(10);
            // Mod variables and character slots are set only for real players; the fake victim
            // skips them.
            if (!(player instanceof FakePlayer)) {
                BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
                variables.Race = "Human";
                variables.Rank = "Human";
                variables.CharacterName = player.getScoreboardName();
                variables.syncPlayerVariables(player);
                CharacterSlotsSavedData data = CharacterSlotsSavedData.get(level);
                CharacterSlotsSavedData.PlayerSlots slots = data.getOrCreate(player.getUUID());
                // Captures the current state as a completed character in slot 0 and makes it
                // active, so CharacterFlowService.close leaves the player in play.
                slots.setSlot(0, CharacterSlotSnapshot.capture(player,
                        CharacterSlotSnapshot.CreationStage.COMPLETE));
                slots.setActiveSlot(0);
                data.markChanged();
                CharacterFlowService.close(player);
            }
        }

        /**
         * Chooses the stage list from system properties: grab HUD mode, combat fix mode, or the
         * default full audit; it only enqueues stages, and tick runs them later.
         */
        void initialize() {
            initialized = true;
            if (Boolean.getBoolean("bleachcraft.acidwireGrabHudAudit")) {
                // The HUD mode alternates handoff pauses with a hit grab, a plain grab, a rescued
                // grab and an ordinary minecart ride.
                combatHandoff(); armoredGrab("hit"); combatHandoff(); grab(false);
                combatHandoff(); grab(true); combatHandoff(); normalMountHud(); return;
            }
            if (Boolean.getBoolean("bleachcraft.acidwireCombatFixAudit")) {
                // Each armored grab scenario is preceded by a 40-tick frozen handoff so every
                // stage starts from a fresh mob.
                for (String scenario : new String[]{"close", "near", "small_retreat", "side_step",
                        "late_entry", "late_dodge", "downhill", "hit", "armor", "block", "miss", "wall",
                        "escape", "rescue", "hard_cc", "reload", "death", "target_loss"}) {
                    combatHandoff(); armoredGrab(scenario);
                }
                combatHandoff(); queuedBreakouts(true);
                for (String scenario : new String[]{"hit", "block", "immune", "parry"}) {
                    combatHandoff(); rushThrough(scenario);
                }
                // Two very close claw cases for each arm, run with the target on the mob's own
                // floor level.
                for (boolean left : new boolean[]{true, false}) for (String scenario : new String[]{
                        "very_close", "step_down_close"}) clawAim(left, 0, scenario);
                for (String terrain : new String[]{"step", "slab", "cliff", "water", "corner", "ally",
                        "unloaded", "border"}) {
                    combatHandoff(); breakoutTerrain(terrain);
                }
                for (String scenario : new String[]{"hit", "small_retreat", "lateral_adjustment",
                        "left_arm", "right_arm", "raised_target", "lower_target", "downhill",
                        "downhill_left", "downhill_right", "uphill", "armor", "parry", "block",
                        "dodge", "immune", "retreating", "back_wall", "embedded_wall", "hard_cc", "wall",
                        "recovery", "reload", "death"}) {
                    combatHandoff(); breakout(scenario);
                }
                combatHandoff(); queuedBreakouts();
                // Three fixed seeds make the native melee breakout trials repeatable.
                for (long seed : new long[]{42, 73, 202}) {
                    combatHandoff(); nativeBreakout(seed);
                }
                // Claw aim is tried for each arm with the target from 1.5 blocks below to 1 block
                // above the mob's feet.
                for (boolean left : new boolean[]{true, false}) for (double floor : new double[]{
                        -1.5, -1.0, -0.5, 0, 0.5, 1.0}) clawAim(left, floor, "hit");
                for (boolean left : new boolean[]{true, false}) for (String scenario : new String[]{
                        "close", "walk_in", "walk_across"}) clawAim(left, 0, scenario);
                clawAim(true, 0, "dodge"); clawAim(false, 0, "control"); clawAim(true, 0, "wall");
                // Grabs and the two claw visuals run only when a real player is present to see
                // them.
                if (network || integrated) {
                    combatHandoff(); grab(true); combatHandoff(); grab(false);
                    visual("claw_left"); visual("claw_right");
                }
                return;
            }
            // reset(false) inserts an Acidwire that was never saved and loaded, so it plays its
            // spawn clip; creative mode keeps it from targeting the victim during the clip.
            queue.add(new Stage("native_spawn_76", () -> {
                reset(false);
                victim.setGameMode(GameType.CREATIVE);
            }, age -> {
                // The spawn clip must last ages 1 to 75 and give way to idle at exactly age 76.
                require(mob.animationClip().equals(age < 76 ? "spawn" : "idle"), "Spawn clock at " + age + ": " + mob.animationClip());
                // The mob must stay within 0.1 block of the origin, since distanceToSqr below 0.01
                // means a distance below 0.1.
                require(mob.position().distanceToSqr(origin) < .01, "Spawn moved");
                return age == 76;
            }, 77));
            // A loaded Acidwire must have 100 health, 15 attack damage, the monster category,
            // seven parts, a Demi Hollow ordinary classification, and must not replay its spawn
            // clip.
            once("registration_parts_classification", () -> {
                reset(true);
                require(mob.getMaxHealth() == 100 && mob.getAttributeValue(Attributes.ATTACK_DAMAGE) == 15, "Combat attributes");
                require(mob.getType().getCategory() == MobCategory.MONSTER && mob.getParts().length == 7, "Category/parts");
                require(mob.hollowClassification().rank() == HollowRank.DEMI_HOLLOW
                        && mob.hollowClassification().bossCategory() == BossCategory.ORDINARY, "Classification");
                require(mob.animationClip().equals("idle"), "Loaded entity replayed spawn");
            });
            // Makes the victim a level 15 Shinigami and kills the Acidwire with a
            // player-attributed hit, then checks that no virtual items, level, Soul Points or
            // vanilla XP were gained.
            once("player_attributed_shinigami_death_no_level_or_loot", () -> {
                reset(true);
                BleachcraftModVariables.PlayerVariables variables =
                        BleachcraftModVariables.get(victim);
                String previousRace = variables.Race;
                String previousRank = variables.Rank;
                double previousLevel = variables.Level;
                double previousPoints = variables.SoulPoints;
                // The finally block restores race, rank, level and Soul Points and builds a new
                // mob, even when a check throws.
                try {
                    variables.Race = "Shinigami";
                    variables.Level = 15;
                    ShinigamiProgressionService.reconcile(victim);
                    Map<String, Integer> beforeItems = new LinkedHashMap<>(BleachInventoryService
                            .getData(victim).getVirtualItems());
                    double beforeLevel = variables.Level;
                    double beforePoints = variables.SoulPoints;
                    int beforeVanillaXp = victim.totalExperience;
                    // 1,000 damage is far above the 100 maximum health, so one hit must be lethal
                    // and start the death clip.
                    require(mob.hurtServer(level, mob.damageSources().playerAttack(victim), 1_000), "Player-attributed lethal hit rejected");
                    require(mob.isDeadOrDying() && mob.animationClip().equals("death"), "Player kill did not start authored death");
                    require(beforeItems.equals(BleachInventoryService.getData(victim).getVirtualItems()),
                            "Acidwire kill granted virtual loot");
                    require(variables.Level == beforeLevel && variables.SoulPoints == beforePoints
                            && victim.totalExperience == beforeVanillaXp,
                            "Acidwire kill changed the level, Soul Points or vanilla XP");
                    require(!mob.shouldDropExperience(), "Acidwire player kill permits experience drops");
                    // Each listed service's isHollowTarget is called through reflection; invoke
                    // with a null receiver only works for a static method, and each must return
                    // false for the Acidwire.
                    Class<?>[] services = {
                            net.mcreator.bleachcraft.ability.hollow.evolution.BeastEvolutionService.class,
                            net.mcreator.bleachcraft.ability.hollow.menosevolution.MenosEvolutionService.class,
                            net.mcreator.bleachcraft.ability.hollow.adjuchasevolution.AdjuchasEvolutionService.class};
                    for (Class<?> service : services) {
                        try {
                            java.lang.reflect.Method classifier = service.getDeclaredMethod(
                                    "isHollowTarget", LivingEntity.class);
                            // setAccessible lets the audit call the classifier even though it is
                            // not public; reflection failures become an IllegalStateException that
                            // fails the run.
                            classifier.setAccessible(true);
                            require(Boolean.FALSE.equals(classifier.invoke(null, mob)),
                                    service.getSimpleName() + " admitted Acidwire progression");
                        } catch (ReflectiveOperationException error) {
                            throw new IllegalStateException("Native evolution reward classifier check failed", error);
                        }
                    }
                } finally {
                    variables.Race = previousRace;
                    variables.Rank = previousRank;
                    variables.Level = previousLevel;
                    variables.SoulPoints = previousPoints;
                    reset(true);
                }
            });
            if (!network) {
                // The geometry audit returns its own check names, which are appended to checks
                // alongside this stage's name.
                once("native_exact_multipart_geometry", () -> {
                    reset(true); checks.addAll(AcidwireGeometryAudit.run(level, mob, victim)); reset(true);
                });
                once("native_natural_admission_and_exclusions", this::spawning);
                // A survival player 31 blocks away must be targeted by age 11; moved to 49 blocks
                // it must be dropped by age 12; a creative player and later a spectator only 5
                // blocks away must never be acquired.
                queue.add(new Stage("native_acquisition_range_and_invalid_target", () -> {
                    reset(true); victim.setPos(origin.add(0, 0, 31));
                }, age -> {
                    if (age == 11) {
                        require(mob.getTarget() == victim, "Visible survival player inside32 not acquired");
                        victim.setPos(origin.add(0, 0, 49));
                    }
                    if (age == 12) {
                        require(mob.getTarget() == null, "Target beyond48 not forgotten");
                        victim.setGameMode(GameType.CREATIVE); victim.setPos(origin.add(0, 0, 5));
                    }
                    if (age >= 13) require(mob.getTarget() == null, "Creative target acquired");
                    if (age == 24) victim.setGameMode(GameType.SPECTATOR);
                    return age == 36;
                }, 37));
                // The wall at z 102 stands between the mob and the victim 20 blocks away; the
                // target must be kept for ages below 200 and be gone at 200, and then the wall is
                // removed.
                queue.add(new Stage("native_unseen_target_retained_199_dropped_200", () -> {
                    reset(true); victim.setPos(origin.add(0, 0, 20)); mob.setTarget(victim); wall(true);
                }, age -> {
                    require((mob.getTarget() == victim) == (age < 200), "Unseen target retention at " + age);
                    if (age < 200) return false; wall(false); return true;
                }, 201));
                // A claw is started and the mob saved and loaded; the copy must come back idle
                // with no target, and it is discarded since it was never inserted.
                once("saved_live_attack_does_not_resume", () -> {
                    reset(true); victim.setPos(origin.add(0, 0, 4.5)); mob.setTarget(victim);
                    require(mob.tryStartClaw(victim), "Saved attack fixture start");
                    AcidwireEntity copy = roundTrip(mob);
                    require(copy.animationClip().equals("idle") && copy.getTarget() == null,
                            "Loaded entity resumed pending attack/target");
                    copy.discard();
                });
                claw("hit"); claw("dodge"); claw("control"); claw("wall_after_start");
                // Damage at setup and again at age 8 must keep the owner movement-locked through
                // age 23 and free at 24; the refresh ends the lock 16 ticks after the second hit
                // instead of 16 after the first.
                queue.add(new Stage("owner_hitstun_refresh", () -> {
                    reset(true); damageOwner(1);
                }, age -> {
                    if (age == 8) damageOwner(1);
                    require(CombatControlService.isMovementLocked(mob) == (age < 24), "Owner hitstun refresh at " + age);
                    return age == 24;
                }, 25));
                // Once a rush starts, hard crowd control and an ability lock must not take hold;
                // 24 damage at age 5 leaves the rush running, and one more point at age 6, 25 in
                // total, must interrupt it with a movement lock.
                queue.add(new Stage("rush_control_and_damage_interrupt", () -> {
                    reset(true); victim.setPos(origin.add(0, 0, 5)); mob.setTarget(victim); mob.setOnGround(true);
                    require(mob.tryStartRush(victim), "Rush did not begin");
                    CombatControlService.applyHardCc(mob, 100, true, "acidwire_qa");
                    CombatControlService.lockAbilities(mob, 100);
                    require(!CombatControlService.isMovementLocked(mob)
                            && CombatControlService.canAct(mob, CombatAction.NPC_ABILITY), "Rush accepted control");
                }, age -> {
                    if (age == 5) { damageOwner(24); require(mob.animationClip().equals("rush_start"), "Rush interrupted below threshold"); }
                    if (age == 6) { damageOwner(1); require(mob.animationClip().equals("rush_interrupt")
                            && CombatControlService.isMovementLocked(mob), "25 damage did not stun rush"); }
                    return age == 7;
                }, 8));
                // Tracks a moving target for the whole rush and counts each tick the victim loses
                // health; the victim's own hurt cooldown and last-damage memory are set beforehand
                // so later checks can prove the rush left them alone.
                queue.add(new Stage("rush_twenty_five_native_pulses", () -> {
                    reset(true); victim.setPos(origin.add(0, 0, 5)); mob.setTarget(victim); mob.setOnGround(true);
                    require(mob.tryStartRush(victim), "Rush pulse fixture start");
                    hits = 0; priorHealth = 500; priorYaw = mob.lockedBodyYaw();
                    // Preexisting native damage memory that the rush pulses must leave untouched.
                    victim.invulnerableTime = 37;
                    ((LivingDamageMemoryAccessor) victim).bleachcraft$previousDamage(7);
                }, age -> {
                    // Body yaw may change at most three degrees per tick, with a small float
                    // tolerance.
                    require(Math.abs(Mth.wrapDegrees(mob.lockedBodyYaw() - priorYaw)) <= 3.001, "Moving-target rush exceeded turn limit"); priorYaw = mob.lockedBodyYaw();
                    require(victim.invulnerableTime == 37
                            && ((LivingDamageMemoryAccessor) victim).bleachcraft$previousDamage() == 7,
                            "Rush pulse changed preexisting native cooldown/differential-damage memory");
                    if (victim.getHealth() < priorHealth) hits++; priorHealth = victim.getHealth();
                    // The victim is moved to 4 blocks east and 1 south of the mob every tick, so
                    // the target moves with the rush until age 113.
                    victim.setPos(mob.position().add(4, 0, 1)); victim.setDeltaMovement(Vec3.ZERO); if (age < 113) return false;
                    // 25 pulses must bring health from 500 to 450, which is 2 damage per pulse.
                    require(hits == 25 && victim.getHealth() == 450, "Rush pulses/damage: " + hits + "/" + victim.getHealth());
                    trace.add(Map.of("stage", phase, "pulses", hits, "damage", 500 - victim.getHealth())); return true;
                }, 114));
                rushProtection("ability_iframes"); rushProtection("shield");
                // With the wall at z 102 in the way, the rush must still turn at most three
                // degrees per tick, and the stage passes on the first tick the clip is rush_stop.
                queue.add(new Stage("rush_wall_stop_turn_limit", () -> {
                    reset(true); victim.setPos(origin.add(0, 0, 20)); mob.setTarget(victim); mob.setOnGround(true);
                    require(mob.tryStartRush(victim), "Wall rush start"); priorYaw = mob.lockedBodyYaw(); wall(true);
                }, age -> {
                    float turn = Math.abs(Mth.wrapDegrees(mob.lockedBodyYaw() - priorYaw)); priorYaw = mob.lockedBodyYaw();
                    require(turn <= 3.001, "Rush exceeded three degrees/tick");
                    if (!mob.animationClip().equals("rush_stop")) return false;
                    // The mob must have stopped short of z 101.5, before the wall at z 102.
                    require(mob.getZ() < origin.z + 5, "Rush passed solid wall"); wall(false); return true;
                }, 35));
                // A lethal hit during a rush must switch to the death clip, and the dying mob must
                // no longer reject combat control.
                once("rush_death_priority", () -> {
                    reset(true); victim.setPos(origin.add(0, 0, 5)); mob.setTarget(victim); mob.setOnGround(true);
                    require(mob.tryStartRush(victim), "Death priority rush start"); damageOwner(1_000);
                    require(mob.animationClip().equals("death") && !mob.rejectsCombatControl(), "Rush overrode death");
                });
                grabFailure("miss");
            }
            if (network) {
                // Even a forced riding request must fail while the Acidwire holds no grab lease on
                // the victim.
                once("unauthorized_force_mount_rejected", () -> {
                    reset(true);
                    require(!victim.startRiding(mob, true, true), "Forced mounting bypassed source grab lease");
                });
                for (String failure : List.of("miss", "external_dismount", "owner_reload", "blocked_path",
                        "blocked_release", "owner_removal", "victim_creative", "dimension_change")) grabFailure(failure);
                pursuit();
                // With the observer watching, a real network rush must be in its loop clip and
                // more than 5 blocks from the origin by age 37.
                queue.add(new Stage("rush_network_native_motion", () -> {
                    reset(true); place(victim, origin.add(0, 0, 5)); place(observer, origin.add(22, 10, 25));
                    mob.setTarget(victim); mob.setOnGround(true); require(mob.tryStartRush(victim), "Native network rush start");
                }, age -> {
                    if (age < 37) return false;
                    require(mob.animationClip().equals("rush_loop") && mob.position().distanceToSqr(origin) > 25,
                            "Real network rush did not move through its native loop");
                    trace.add(Map.of("stage", phase, "native_loop_ticks", 24, "displacement",
                            mob.position().distanceTo(origin), "victim_damage", 500 - victim.getHealth()));
                    return true;
                }, 38));
                grab(false); grab(true);
            }
            if (!network) {
                // After a lethal hit the corpse is saved and loaded at age 20; the copy's death
                // clock must match within 0.051 seconds, about one tick at 20 ticks per second,
                // and the copy must be removed at exactly age 72.
                queue.add(new Stage("death_72_saved_progress", () -> {
                    reset(true); victim.setGameMode(GameType.CREATIVE);
                    damageOwner(1_000); require(mob.animationClip().equals("death"), "Lethal hit did not select death");
                }, age -> {
                    if (age == 20) { AcidwireEntity copy = roundTrip(mob);
                        require(Math.abs(copy.animationSeconds(0) - mob.animationSeconds(0)) < .051, "Saved death restarted");
                        // The copy replaces the discarded mob; it is given a fresh UUID before
                        // insertion so it does not share the discarded original's identity, and it
                        // joins actors so later cleanup finds it.
                        mob.discard(); copy.setUUID(UUID.randomUUID()); copy.setNoAi(true); copy.setNoGravity(true);
                        require(level.addFreshEntity(copy), "Saved corpse native insertion");
                        actors.add(copy); mob = copy; }
                    require(mob.isRemoved() == (age >= 72), "Death removal at " + age);
                    return age == 72;
                }, 73));
                // Switching to Peaceful must remove the hostile by age 1; Normal is restored in
                // the same tick so later stages keep their mob.
                queue.add(new Stage("peaceful_removal", () -> {
                    reset(true); server.setDifficulty(Difficulty.PEACEFUL, true);
                }, age -> { require(mob.isRemoved(), "Hostile remained in Peaceful");
                    server.setDifficulty(Difficulty.NORMAL, true); return true; }, 3));
            } else {
                // In multiplayer mode every authored clip is shown to the real clients as a frozen
                // visual fixture.
                for (String clip : AcidwirePose.INSTANCE.clipNames()) visual(clip);
                // The victim is captured, then disconnected at age 20; by age 23 the connection
                // must be gone and the mob must hold no grab lease.
                queue.add(new Stage("grab_logout_final", () -> {
                    reset(true); place(victim, origin.add(0, .03, 4.06)); mob.setTarget(victim);
                    require(mob.tryStartGrab(victim), "Final logout grab start: " + grabDiagnostics());
                }, age -> {
                    if (age == 13) { require(victim.getVehicle() == mob, "Logout fixture did not capture");
                        phase("expected_logout"); }
                    // expectedDeparture must be set before the disconnect, otherwise tick's own
                    // connection check would fail the run on the next tick.
                    if (age == 20) { expectedDeparture = true;
                        victim.connection.disconnect(Component.literal("Acidwire audit expected captured logout")); }
                    if (age < 23) return false;
                    require(victim.hasDisconnected() && server.getPlayerList().getPlayerByName("AcidwireVictim") == null,
                            "Expected native logout did not remove connection");
                    require(ControlledGrabService.victim(mob) == null && !mob.isGrabActive(),
                            "Actual captured logout retained source lease");
                    trace.add(Map.of("stage", "grab_logout_final", "actual_disconnect", true,
                            "lease_cleared", true));
                    return true;
                }, 25));
            }
        }

        /**
         * A one-shot stage whose action runs as setup and which passes on its first observed tick,
         * age 1; any require in the action fails the run at once.
         */
        void once(String name, Runnable action) { queue.add(new Stage(name, action, age -> true, 2)); }

        /**
         * Clears all actors, then checks natural spawn admission at the origin under midnight, the
         * mob gamerule, noon, a roof ten blocks up and the species cap, and leaves spawning
         * disabled.
         */
        void spawning() {
            actors.forEach(Entity::discard); actors.clear(); mob = null;
            victim.setPos(origin.add(30, 0, 0));
            level.getGameRules().set(GameRules.SPAWN_MOBS, true, server);
            level.getGameRules().set(GameRules.SPAWN_MONSTERS, true, server);
            command("time set midnight"); BlockPos pos = BlockPos.containing(origin);
            require(AcidwireSpawnRules.canSpawnNaturally(level, pos), "Flat dry open midnight positive admission failed");
            level.getGameRules().set(GameRules.SPAWN_MOBS, false, server);
            require(!AcidwireSpawnRules.canSpawnNaturally(level, pos), "Mob gamerule ignored");
            level.getGameRules().set(GameRules.SPAWN_MOBS, true, server);
            command("time set noon");
            require(!AcidwireSpawnRules.canSpawnNaturally(level, pos), "Day admitted");
            command("time set midnight"); level.setBlock(pos.above(10), Blocks.STONE.defaultBlockState(), 2);
            require(!AcidwireSpawnRules.canSpawnNaturally(level, pos), "Covered spawn admitted");
            level.setBlock(pos.above(10), Blocks.AIR.defaultBlockState(), 2);
            // One loaded Acidwire 25 blocks away must be enough to refuse another natural spawn.
            mob = create(true, origin.add(25, 0, 0));
            require(!AcidwireSpawnRules.canSpawnNaturally(level, pos), "Species cap ignored");
            level.getGameRules().set(GameRules.SPAWN_MOBS, false, server);
        }

        /**
         * A 40-tick pause with a fresh, frozen loaded mob between heavier stages, so each
         * following stage starts from a settled state.
         */
        void combatHandoff() {
            queue.add(new Stage("combat_handoff", () -> { reset(true); visual = true; },
                    age -> age >= 40, 42));
        }

        /**
         * Moves the private nextAttack time 1,000 ticks ahead so the mob starts no attacks of its
         * own while a fixture drives it; observe lambdas call it every tick to keep the time
         * pushed ahead.
         */
        void quietAttack() {
            try {
                java.lang.reflect.Field field = AcidwireEntity.class.getDeclaredField("nextAttack");
                field.setAccessible(true);
                field.setLong(mob, level.getGameTime() + 1_000);
            } catch (Exception error) { throw new IllegalStateException(error); }
        }

        void triggerBreakout() {
            triggerBreakout(false);
        }

        /**
         * Finds the first seed whose first roll out of 100 gives the wanted grab-or-rush choice,
         * then lands up to six one-damage confirmed melee hits, reseeding before each so the same
         * roll decides the breakout.
         */
        void triggerBreakout(boolean grab) {
            mob.setTarget(victim);
            long seed = 0;
            // The loop increments after seeding, so seed-- afterwards recovers the seed that
            // matched; if seed 0 already matches, the loop exits with 1 and the decrement gives 0
            // back.
            do mob.getRandom().setSeed(seed++);
            while (AcidwireBreakout.chooseGrab(mob.getRandom().nextInt(100))
                    != grab);
            seed--;
            // The loop stops as soon as a breakout starts, so at most six hits land; the hit index
            // is passed as the combo position.
            for (int hit = 0; hit < 6 && !mob.breakingOut(); hit++) {
                damageOwner(1);
                mob.getRandom().setSeed(seed);
                mob.onConfirmedMeleeHit(victim, hit, 5, 1);
            }
            // The breakout must make the mob protected immediately, match the seeded choice and
            // drop the lock that the melee hits applied.
            require(mob.breakoutProtected(), "M1 pressure did not immediately protect Acidwire");
            require(mob.grabBreakout() == grab, "Wrong seeded breakout choice");
            require(!CombatControlService.isMovementLocked(mob), "Breakout retained M1 movement lock");
        }

        /**
         * Triggers a seeded grab breakout and checks its armor, heading lock, capture outcome,
         * bite timing and cancellation for the given scenario.
         */
        void armoredGrab(String scenario) {
            // One-element arrays let the setup and observe lambdas share mutable values across
            // ticks.
            float[] lockedYaw = new float[]{0};
            int[] capturedAt = new int[]{-1};
            queue.add(new Stage("armored_grab_" + scenario, () -> {
                // Base fixture: the victim stands 4.06 blocks south of the mob, facing it with yaw
                // 180.
                reset(true); quietAttack(); place(victim, origin.add(0, .03, 4.06));
                victim.setYRot(180); victim.setYHeadRot(180);
                // Close and near scenarios move the victim in to 1.25 and 2 blocks.
                if (scenario.equals("close")) place(victim, origin.add(0, 0, 1.25));
                if (scenario.equals("near")) place(victim, origin.add(0, 0, 2));
                // Raises a stone patch under the mob so it stands one block up; the victim at 2.25
                // blocks stands on block z 98, outside the patch, one block lower.
                if (scenario.equals("downhill")) {
                    for (int x = 94; x <= 98; x++) for (int z = 92; z <= 97; z++)
                        terrainBlock(new BlockPos(x, 241, z), Blocks.STONE.defaultBlockState());
                    mob.setPos(origin.add(0, 1, 0)); place(victim, origin.add(0, 0, 2.25));
                }
                triggerBreakout(true); hits = 0; priorHealth = 500; firstHit = -1; seedGrabHudMessage();
                if (scenario.equals("block")) equipStarter();
                // For the hit case with real players the observer starts 350 blocks away and is
                // brought back at age 18.
                if (scenario.equals("hit") && network) place(observer, origin.add(350, 20, 0));
            }, age -> {
                quietAttack(); victim.setDeltaMovement(Vec3.ZERO);
                // Block input is sent every tick so the guard stays raised throughout the grab.
                if (scenario.equals("block")) WeaponGuardService.handleInput(victim, true);
                if (age == 1) require(mob.grabBreakout() && mob.animationClip().equals("grab_start"),
                        "Grab breakout failed to start promptly");
                // From age 2 to 8 the victim slides east 0.18 blocks per tick, reaching 1.26
                // blocks off axis at age 8, which the windup must follow.
                if (scenario.equals("side_step") && age >= 2 && age <= 8)
                    place(victim, origin.add((age - 1) * .18, 0, 4.06));
                // At age 10 the heading is recorded; side_step must have turned more than one
                // degree by then.
                if (age == 10) {
                    lockedYaw[0] = mob.lockedBodyYaw();
                    if (scenario.equals("side_step"))
                        require(Math.abs(lockedYaw[0]) > 1, "Windup did not track visible lateral movement");
                    if (scenario.equals("small_retreat")) place(victim, origin.add(0, 0, 5.75));
                    // Late scenarios put the victim 5 blocks to the side once the heading is
                    // locked; late_entry brings it back to 1 block at age 15.
                    if (scenario.equals("late_dodge") || scenario.equals("late_entry"))
                        place(victim, origin.add(5, 0, 4));
                }
                if (age == 15 && scenario.equals("late_entry")) place(victim, origin.add(1, 0, 4));
                // From age 11 to 17 the heading must not move, proving the lock holds.
                if (age > 10 && age <= 17)
                    require(Math.abs(Mth.wrapDegrees(mob.lockedBodyYaw() - lockedYaw[0])) < .01,
                            "Grab tracked after heading lock");
                // Records the first age at which the victim rides the mob.
                if (victim.getVehicle() == mob && capturedAt[0] < 0) capturedAt[0] = age;
                // Age 5 is where each disruptive scenario acts: armor damage, a miss, a wall, an
                // escape hit, hard control, a reload, death or target loss.
                if (age == 5) {
                    // 20 damage must go through while protection holds and a movement-locking
                    // hitstun is refused.
                    if (scenario.equals("armor")) {
                        float health = mob.getHealth(); damageOwner(20);
                        CombatControlService.apply(mob, mob, CombatControlRequest.hitstun(20).lockMovement(true)
                                .source("acidwire_grab_audit").build());
                        require(mob.getHealth() == health - 20 && mob.breakoutProtected()
                                && !CombatControlService.isMovementLocked(mob),
                                "Grab armor suppressed damage or admitted hitstun");
                    }
                    if (scenario.equals("miss")) place(victim, origin.add(8, 0, 4));
                    if (scenario.equals("wall")) clawWall(true);
                    // The mob hits the victim for 1; priorHealth is updated right after so this
                    // fixture hit is not counted as grab damage.
                    if (scenario.equals("escape")) {
                        victim.invulnerableTime = 0;
                        victim.hurtServer(level, mob.damageSources().mobAttack(mob), 1);
                        priorHealth = victim.getHealth();
                    }
                    if (scenario.equals("hard_cc")) CombatControlService.applyHardCc(mob, 30, true, "acidwire_grab_audit");
                    // A saved and loaded copy must carry none of the breakout state; the target is
                    // then cleared on the live mob.
                    if (scenario.equals("reload")) {
                        AcidwireEntity copy = roundTrip(mob);
                        require(!copy.breakingOut() && !copy.grabBreakout() && !copy.breakoutProtected(),
                            "Reload retained armored grab");
                        copy.discard(); mob.setTarget(null);
                    }
                    if (scenario.equals("death")) damageOwner(1_000);
                    if (scenario.equals("target_loss")) mob.setTarget(null);
                }
                // For canceled scenarios, by age 6 all breakout state must be gone and the victim
                // free, and the stage passes there.
                if (age == 6 && Set.of("hard_cc", "reload", "death", "target_loss").contains(scenario)) {
                    require(!mob.breakingOut() && !mob.grabBreakout() && !mob.breakoutProtected()
                    && victim.getVehicle() == null, "Canceled grab retained armor or victim");
                    return true;
                }
                boolean miss = Set.of("miss", "wall", "escape", "late_dodge").contains(scenario);
                // Ages 17 to 20 are the capture marker: protection must be off, the victim
                // captured unless the scenario misses, and no mount health bar shown.
                if (age >= 17 && age <= 20) {
                    require(!mob.breakoutProtected(), "Grab armor survived capture marker");
                    require((victim.getVehicle() == mob) == !miss,
                        "Wrong grab contact outcome: " + scenario + " " + grabDiagnostics());
                    require(!mob.showVehicleHealth(), "Captured victim got mount HUD");
                }
                if (age == 18 && scenario.equals("hit") && network)
                    place(observer, origin.add(22, 10, 25));
                // A one-point hit on the owner at age 20 must free the victim and drop the
                // victim's movement lock immediately.
                if (age == 20 && scenario.equals("rescue")) {
                    damageOwner(1);
                    require(!mob.breakingOut() && victim.getVehicle() == null
                            && !CombatControlService.isMovementLocked(victim), "Armored grab prevented rescue");
                    return true;
                }
                if (victim.getHealth() < priorHealth) { hits++; firstHit = age; }
                priorHealth = victim.getHealth();
                // Missed grabs end at age 54 and captures at 127, when all breakout state and the
                // victim lease must be gone.
                if (age < (miss ? 54 : 127)) return false;
                require(!mob.breakingOut() && !mob.grabBreakout() && !mob.breakoutProtected(),
                        "Grab completion leaked breakout state");
                require(victim.getVehicle() == null && !CombatControlService.isMovementLocked(victim),
                        "Grab completion leaked lease");
                // A capture must bite exactly once, at age 73, and a missed grab never.
                require(hits == (miss ? 0 : 1), "Grab damage count: " + hits + " " + scenario);
                if (!miss) require(firstHit == 73, "Armored grab changed bite timing: " + firstHit);
                if (scenario.equals("late_entry")) require(capturedAt[0] >= 15,
                        "Fixture did not exercise the later capture window");
                if (scenario.equals("wall")) clawWall(false);
                // terrainBackup holds each touched block's first state, so putting them back
                // undoes the downhill patch.
                terrainBackup.forEach((pos, state) -> level.setBlock(pos, state, 2)); terrainBackup.clear();
                if (scenario.equals("block")) clearStarter();
                trace.add(Map.of("stage", phase, "hits", hits, "bite_tick", firstHit,
                    "capture_tick", capturedAt[0], "armor_cleared", true)); return true;
            }, 130));
        }

        /**
         * Triggers a rush breakout against a victim 4 blocks south and checks retreat, windup,
         * lunge distance, contact count and cancellation for each scenario.
         */
        void breakout(String scenario) {
            queue.add(new Stage("breakout_" + scenario, () -> {
                reset(true); quietAttack(); place(victim, origin.add(0, 0, 4));
                victim.setYRot(180); victim.setYHeadRot(180);
                // Downhill raises the ground at z up to 98 under the mob; uphill raises z from 99
                // under the victim, who is then placed one block up.
                if (scenario.startsWith("downhill") || scenario.equals("uphill")) {
                    boolean downhill = scenario.startsWith("downhill");
                    for (int x = 85; x <= 109; x++) for (int z = 70; z <= 112; z++) if (downhill ? z <= 98 : z >= 99)
                        terrainBlock(new BlockPos(x, 241, z), Blocks.STONE.defaultBlockState());
                    if (downhill) mob.setPos(origin.add(0, 1, 0));
                    place(victim, origin.add(0, downhill ? 0 : 1, 4));
                }
                triggerBreakout(); hits = 0; firstHit = -1; priorHealth = 500;
                // For the hit case the observer is moved 350 blocks away and returns at age 10.
                if (scenario.equals("hit") && observer != null) place(observer, origin.add(350, 10, 25));
                if (scenario.equals("block") || scenario.equals("parry")) equipStarter();
                // A stone wall at z 99 stands between the mob and the victim.
                if (scenario.equals("wall")) for (int x = 94; x <= 99; x++)
                    for (int y = 241; y <= 249; y++) level.setBlock(new BlockPos(x, y, 99), Blocks.STONE.defaultBlockState(), 2);
                // For back_wall, the wall goes one block behind the most southward... rather the
                // lowest minimum z of the breakout clearance boxes at the origin, floored;
                // otherwise z 91 is used for embedded_wall.
                backWallZ = scenario.equals("back_wall")
                        ? (int) Math.floor(AcidwireBreakout.clearance(origin, 0).stream()
                        .mapToDouble(box -> box.bounds().minZ).min().orElseThrow()) - 1 : 91;
                if (scenario.equals("back_wall") || scenario.equals("embedded_wall"))
                    for (int x = 94; x <= 99; x++) for (int y = 241; y <= 249; y++)
                        level.setBlock(new BlockPos(x, y, backWallZ), Blocks.STONE.defaultBlockState(), 2);
                if (scenario.equals("immune")) InvincibilityFrameService.grant(victim, 100, "acidwire_retreat_audit");
            }, age -> {
                // Recovery is verified before quietAttack runs, since verifyRushRecovery reads the
                // same nextAttack field that quietAttack overwrites.
                if (Set.of("hit", "block", "immune").contains(scenario)) verifyRushRecovery();
                // Zeroing the victim's hurt cooldown each tick lets any second contact register,
                // so repeat hits cannot hide.
                victim.setDeltaMovement(Vec3.ZERO); victim.invulnerableTime = 0; quietAttack();
                if (age == 10 && scenario.equals("hit") && observer != null)
                    place(observer, origin.add(22, 10, 25));
                if (victim.getHealth() < priorHealth) { hits++; if (firstHit < 0) firstHit = age; }
                priorHealth = victim.getHealth();
                // By age 3 the breakout must be in its retreat phase.
                if (age == 3) {
                    require(mob.breakoutPhase() == AcidwireBreakout.Phase.RETREAT,
                        "Breakout did not start retreat promptly: " + mob.animationClip());
                    // 20 damage must go through with armor kept, and an ordinary hitstun with
                    // movement and ability locks must not take hold.
                    if (scenario.equals("armor")) {
                        float health = mob.getHealth(); damageOwner(20);
                        require(mob.getHealth() == health - 20 && mob.breakoutProtected(),
                        "Armored windup blocked damage or lost armor");
                        CombatControlService.apply(mob, CombatControlRequest.hitstun(30).lockMovement(true)
                        .lockAbilities(true).build());
                        require(!CombatControlService.isMovementLocked(mob),
                        "Armored windup accepted ordinary hitstun");
                    }
                    if (scenario.equals("block")) WeaponGuardService.handleInput(victim, true);
                    if (scenario.equals("hard_cc")) CombatControlService.applyHardCc(mob, 30, true, "acidwire_breakout_audit");
                    if (scenario.equals("reload")) {
                        AcidwireEntity copy = roundTrip(mob);
                        require(!copy.breakingOut() && !copy.breakoutProtected(), "Reload retained breakout");
                        copy.discard(); mob.setTarget(null);
                    }
                    if (scenario.equals("death")) damageOwner(1_000);
                    // Hard control, reload and death must clear the breakout and its armor at
                    // once, and hard control must itself stay visible.
                    if (Set.of("hard_cc", "reload", "death").contains(scenario)) {
                        require(!mob.breakingOut() && !mob.breakoutProtected(),
                        "Cancellation retained breakout armor");
                        if (scenario.equals("hard_cc"))
                        require(CombatControlService.isHardCc(mob),
                        "Hard control was hidden by rush immunity");
                    }
                }
                // Uncanceled, unwalled breakouts must have retreated exactly ten blocks by age 21,
                // to z 86.5 within 0.05.
                if (age == 21 && !Set.of("hard_cc", "reload", "death", "wall", "back_wall", "embedded_wall").contains(scenario)) {
                    require(Math.abs(mob.getZ() - (origin.z - 10)) < .05,
                    "Retreat did not cover ten blocks: " + mob.position());
                    trace.add(Map.of("stage", phase, "retreat_distance", origin.z - mob.getZ()));
                }
                // Nothing may damage the victim during the retreat and windup, through age 33.
                if (age <= 33) require(hits == 0, "Windup damaged player");
                if (age == 42 && scenario.equals("parry")) WeaponGuardService.handleInput(victim, true);
                // At age 31 the target is shifted to test late aim: 0.25 blocks back, 0.6
                // sideways, 2 blocks to either arm, half a block up or down, or 12 blocks away to
                // dodge.
                if (age == 31 && scenario.equals("small_retreat")) place(victim, origin.add(0, 0, 4.25));
                if (age == 31 && scenario.equals("lateral_adjustment")) place(victim, origin.add(.6, 0, 4));
                if (age == 31 && scenario.equals("left_arm")) place(victim, origin.add(-2, 0, 4));
                if (age == 31 && scenario.equals("right_arm")) place(victim, origin.add(2, 0, 4));
                if (age == 31 && scenario.equals("downhill_left")) place(victim, origin.add(-2, 0, 4));
                if (age == 31 && scenario.equals("downhill_right")) place(victim, origin.add(2, 0, 4));
                if (age == 31 && scenario.equals("raised_target")) place(victim, origin.add(0, .5, 4));
                if (age == 31 && scenario.equals("lower_target")) place(victim, origin.add(0, -.5, 4));
                if (age == 31 && scenario.equals("dodge")) place(victim, origin.add(12, 0, 4));
                // From age 31 to 61 the victim walks 0.7 blocks south per tick, 31 moves or 21.7
                // blocks in all, outrunning the lunge.
                if (age >= 31 && age <= 61 && scenario.equals("retreating")) {
                    place(victim, victim.position().add(0, 0, .7));
                }
                // During armored travel at age 35, 20 damage must neither remove protection nor
                // interrupt the rush loop.
                if (age == 35 && scenario.equals("armor")) {
                    require(mob.animationClip().equals("rush_loop"), "Missing armored travel");
                    damageOwner(20);
                    require(mob.breakoutProtected() && mob.animationClip().equals("rush_loop"),
                    "Breakout inherited ordinary rush damage budget");
                }
                if (scenario.equals("block")) require(!CombatControlService.isMovementLocked(victim), "Blocked breakout applied hitstun");
                // A guard raised at age 42 must have interrupted the rush by age 50.
                if (scenario.equals("parry") && age == 50) require(!mob.breakingOut() && mob.animationClip().equals("rush_interrupt"), "Actual player parry failed to cancel rush");
                // With the victim locked at z 100.5, the lunge must end ten blocks beyond it, at z
                // 110.5 within 0.05, by age 62.
                if (age == 62 && Set.of("hit", "block", "immune", "small_retreat", "lateral_adjustment", "left_arm", "right_arm").contains(scenario))
                    require(Math.abs(mob.getZ() - (origin.z + 14)) < .05,
                        "Lunge did not travel ten blocks beyond the locked player position: " + mob.position());
                require(hits <= 1, "Lunge damaged the same player repeatedly");
                // Once the stop clip plays the mob must be unprotected, and one point of damage
                // must end the breakout and lock its movement.
                if (scenario.equals("recovery") && mob.animationClip().equals("rush_stop") && mob.breakingOut()) {
                    require(!mob.breakoutProtected(), "Recovery retained protection");
                    damageOwner(1);
                    require(!mob.breakingOut() && CombatControlService.isMovementLocked(mob), "Recovery was not punishable");
                }
                if (age < 90) return false;
                require(!mob.breakoutProtected(), "Armor leaked after breakout");
                if (Set.of("hit", "block", "immune").contains(scenario))
                    require(recoveryChecked, "Missing breakout recovery verification");
                // Canceled scenarios must never land a hit, and all others exactly one, between
                // ages 34 and 52.
                boolean canceled = Set.of("parry", "dodge", "immune", "retreating", "embedded_wall",
                    "hard_cc", "wall", "reload", "death").contains(scenario);
                require(hits == (canceled ? 0 : 1), "Breakout contact count: " + hits
                    + " scenario=" + scenario + " mob=" + mob.position() + " target=" + victim.position());
                if (hits > 0) require(firstHit >= 34 && firstHit <= 52, "Unreadable breakout contact: " + firstHit);
                // Removes the wall blocks this scenario placed and restores the sloped terrain
                // before passing.
                if (scenario.equals("wall")) for (int x = 94; x <= 99; x++)
                    for (int y = 241; y <= 249; y++) level.setBlock(new BlockPos(x, y, 99), Blocks.AIR.defaultBlockState(), 2);
                if (scenario.equals("back_wall") || scenario.equals("embedded_wall"))
                    for (int x = 94; x <= 99; x++) for (int y = 241; y <= 249; y++)
                        level.setBlock(new BlockPos(x, y, backWallZ), Blocks.AIR.defaultBlockState(), 2);
                if (scenario.equals("block") || scenario.equals("parry")) clearStarter();
                terrainBackup.forEach((pos, state) -> level.setBlock(pos, state, 2)); terrainBackup.clear();
                trace.add(Map.of("stage", phase, "hits", hits, "contact_tick", firstHit)); return true;
            }, 92));
        }

        /**
         * Terrain fixture state: original blocks for restoration, the retreat start point, the two
         * mobs of a serialized pair and the game time the first pair member stopped.
         */
        final Map<BlockPos, BlockState> terrainBackup = new LinkedHashMap<>();
        Vec3 retreatStart;
        AcidwireEntity firstBreaker, secondBreaker;
        long firstReleased;

        /**
         * Keeps only the first original state of a position, so placing twice still restores the
         * true original block.
         */
        void terrainBlock(BlockPos pos, BlockState state) {
            terrainBackup.putIfAbsent(pos, level.getBlockState(pos));
            level.setBlock(pos, state, 2);
        }

        /** Exercises real path/destination/entity supports while the normal breakout retreat is live. */
        void breakoutTerrain(String terrain) {
            // The area behind the mob, x 90 to 103 and z 85 to 94, is changed into a one-block
            // step, a slab, a removed floor for cliff, or water.
            queue.add(new Stage("breakout_terrain_" + terrain, () -> {
                reset(true); quietAttack(); place(victim, origin.add(0, 0, 4));
                retreatStart = mob.position();
                if (Set.of("step", "slab", "cliff", "water").contains(terrain)) {
                    for (int x = 90; x <= 103; x++) for (int z = 85; z <= 94; z++) {
                        int y = terrain.equals("cliff") ? 240 : 241;
                        Block material = switch (terrain) {
                            case "step" -> Blocks.STONE;
                            case "slab" -> Blocks.STONE_SLAB;
                            case "water" -> Blocks.WATER;
                            default -> Blocks.AIR;
                        };
                        terrainBlock(new BlockPos(x, y, z), material.defaultBlockState());
                    }
                }
                // Two stone walls at x 94 and x 99 form a narrow corridor behind the mob.
                if (terrain.equals("corner")) for (int y = 241; y <= 249; y++)
                    for (int z = 89; z <= 100; z++) { terrainBlock(new BlockPos(94, y, z), Blocks.STONE.defaultBlockState());
                        terrainBlock(new BlockPos(99, y, z), Blocks.STONE.defaultBlockState()); }
                // A second Acidwire under hard control stands 4 blocks behind as an obstacle.
                if (terrain.equals("ally")) {
                    AcidwireEntity ally = create(true, origin.add(0, 0, -4));
                    CombatControlService.applyHardCc(ally, 120, true, "terrain_fixture");
                }
                // A ground query at a far, unloaded position must return null and must not load
                // the chunk.
                if (terrain.equals("unloaded")) {
                    BlockPos far = new BlockPos(1_000_000, 241, 1_000_000);
                    require(!level.hasChunkAt(far), "Unloaded fixture was loaded");
                    require(CombatGroundNavigation.groundPosition(mob, Vec3.atBottomCenterOf(far)) == null,
                        "Unloaded terrain admitted");
                    require(!level.hasChunkAt(far), "Terrain query loaded a chunk");
                }
                // A 24-block border centred 10 blocks south of the origin has its north edge at z
                // 94.5, leaving only about two blocks of room to retreat.
                if (terrain.equals("border")) {
                    level.getWorldBorder().setCenter(origin.x, origin.z + 10);
                    level.getWorldBorder().setSize(24);
                }
                triggerBreakout(); priorHealth = 500;
            }, age -> {
                quietAttack(); victim.setDeltaMovement(Vec3.ZERO);
                if (age <= 33) require(victim.getHealth() == 500, "Terrain windup dealt damage");
                // The mob may never fall more than about one block below its start, nor leave the
                // border.
                require(mob.getY() >= origin.y - 1.01,
                    "Unsafe drop during " + terrain);
                require(level.getWorldBorder().isWithinBounds(mob.getBoundingBox()),
                    "Crossed world border");
                // While traveling, and not yet recovering, the mob's yaw must stay at zero.
                if (mob.breakoutPhase() != AcidwireBreakout.Phase.RECOVERY
                        && mob.breakingOut())
                    require(Math.abs(mob.lockedBodyYaw()) < .01,
                        "Committed travel changed direction");
                // At age 21 the retreat is at most ten blocks; a step must be climbed by 0.9 and a
                // slab by 0.4; unsafe cases must stop before z 93.6.
                if (age == 21) {
                    require(mob.position().subtract(retreatStart).horizontalDistance() <= 10.01,
                    "Retreat exceeded bound");
                    if (terrain.equals("step")) require(mob.getY() > origin.y + .9,
                    "Supported step was rejected: " + mob.position() + " " + mob.breakoutPathFailure());
                    if (terrain.equals("slab")) require(mob.getY() > origin.y + .4,
                    "Supported slope was rejected: " + mob.position() + " " + mob.breakoutPathFailure());
                    if (Set.of("cliff", "water", "ally", "border").contains(terrain))
                    require(mob.getZ() > origin.z - 2.9, "Unsafe retreat was not shortened");
                    trace.add(Map.of("stage", phase, "retreat_position", mob.position().toString()));
                }
                if (age < 90) return false;
                require(!mob.breakingOut(), "Terrain action failed to recover");
                terrainBackup.forEach((pos, state) -> level.setBlock(pos, state, 2)); terrainBackup.clear();
                // Restores the border to centre 0,0 and a size of 59,999,968.
                if (terrain.equals("border")) { level.getWorldBorder().setCenter(0, 0);
                    level.getWorldBorder().setSize(59_999_968); }
                return true;
            }, 92));
        }

        void queuedBreakouts() { queuedBreakouts(false); }

        /**
         * Two Acidwires break out together; the second must stay idle and protected until the
         * first has finished and waited at least 12 ticks.
         */
        void queuedBreakouts(boolean grabFirst) {
            queue.add(new Stage(grabFirst ? "breakout_serialized_grab_rush" : "breakout_serialized_pair",
                    () -> {
                reset(true); place(victim, origin.add(0, 0, 4));
                firstBreaker = mob; quietAttack(); triggerBreakout(grabFirst);
                // The second mob stands 2 blocks east; mob points to it after setup so reset later
                // discards both through actors.
                mob = create(true, origin.add(2, 0, 0)); secondBreaker = mob;
                quietAttack(); triggerBreakout(); firstReleased = -1; firstHit = -1;
                    },
                age -> {
                    victim.setDeltaMovement(Vec3.ZERO);
                    // Reassigns mob to each breaker in turn so quietAttack holds off both, ending
                    // on the second.
                    mob = firstBreaker; quietAttack(); mob = secondBreaker; quietAttack();
                    if (!firstBreaker.breakingOut() && firstReleased < 0)
                    firstReleased = level.getGameTime();
                    // When the second leaves idle, at least 12 ticks must have passed since the
                    // first stopped, for example release at 100 and start at 112 or later.
                    if (!secondBreaker.animationClip().equals("idle") && firstHit < 0) {
                        require(firstReleased >= 0 && level.getGameTime() - firstReleased >= 12,
                        "Pending breakout bypassed recovery handoff");
                        firstHit = age;
                    }
                    if (firstReleased < 0)
                    require(secondBreaker.breakoutProtected()
                            && secondBreaker.animationClip().equals("idle"),
                        "Waiting breakout lost armor or began early");
                    // The grab-first pair needs up to age 235, the rush pair 195.
                    if (age < (grabFirst ? 235 : 195)) return false;
                    require(firstHit > 0 && !firstBreaker.breakingOut()
                    && !secondBreaker.breakingOut(), "Pair did not finish both breakouts");
                    trace.add(Map.of("stage", phase, "second_start_tick", firstHit));
                    return true;
                }, 237));
        }

        /**
         * Makes the victim a Shinigami in battle mode with the starter blade drawn in hand, stored
         * in the weapon slot and sent to clients, so guard and melee input work natively.
         */
        void equipStarter() {
            ItemStack weapon = new ItemStack(BleachItems.ASAUCHI.get());
            BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(victim);
            vars.Race = "Shinigami";
            vars.BattleMode = true;
            vars.WeaponSheathed = false;
            // Each use gets its own copy of the stack so the hand, slot and draw state never share
            // one instance.
            victim.setItemInHand(InteractionHand.MAIN_HAND, weapon.copy());
            BleachInventoryData inventory = BleachInventoryStorage.loadOrCreate(victim);
            inventory.setWeaponSlot(weapon.copy());
            BleachInventoryStorage.save(victim, inventory);
            WeaponDrawStateManager.setDrawn(victim.getUUID(), weapon.copy(),
                    victim.getInventory().getSelectedSlot());
            vars.syncPlayerVariables(victim);
            BleachNetwork.sendWeaponSlotToTrackingAndSelf(victim);
        }

        /**
         * Releases guard and melee input and reverses equipStarter, leaving the victim an unarmed
         * Human.
         */
        void clearStarter() {
            WeaponGuardService.handleInput(victim, false);
            MeleeCombatService.handleInput(victim, false);
            WeaponDrawStateManager.remove(victim.getUUID());
            BleachInventoryData inventory = BleachInventoryStorage.loadOrCreate(victim);
            inventory.setWeaponSlot(ItemStack.EMPTY);
            BleachInventoryStorage.save(victim, inventory);
            BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(victim);
            vars.BattleMode = false;
            vars.Race = "Human";
            vars.syncPlayerVariables(victim);
        }

        /**
         * Holds real melee input with the starter blade until the Acidwire turns
         * breakout-protected, checks that 3 to 6 confirmed hits caused it, and waits 80 ticks for
         * the armor to clear.
         */
        void nativeBreakout(long seed) {
            queue.add(new Stage("breakout_native_starter_" + seed, () -> {
                reset(true); quietAttack(); mob.getRandom().setSeed(seed); mob.setTarget(victim);
                place(victim, origin.add(0, 0, 3)); victim.setYRot(180); victim.setYHeadRot(180);
                equipStarter(); nativeTriggered = false; hits = 0;
                priorHealth = mob.getHealth(); firstHit = -1;
            }, age -> {
                quietAttack(); victim.setDeltaMovement(Vec3.ZERO);
                // Input stays held until the trigger and is released once nativeTriggered is set.
                MeleeCombatService.handleInput(victim, !nativeTriggered);
                if (mob.getHealth() < priorHealth) hits++;
                priorHealth = mob.getHealth();
                require(mob.isAlive(), "Starter M1 killed Acidwire before breakout");
                if (mob.breakoutProtected() && !nativeTriggered) {
                    nativeTriggered = true; firstHit = age;
                    require(hits >= 3 && hits <= 6, "Starter pressure trigger outside expected window: " + hits);
                    require(!CombatControlService.isMovementLocked(mob), "Native M1 lock survived breakout");
                    MeleeCombatService.handleInput(victim, false);
                    trace.add(Map.of("stage", phase, "trigger_tick", age, "confirmed_hits", hits,
                            "health", mob.getHealth()));
                }
                if (nativeTriggered && age - firstHit >= 80) {
                    require(!mob.breakoutProtected(), "Native breakout leaked armor");
                    clearStarter(); return true;
                }
                return false;
            }, 280));
        }

        /**
         * Freezes the mob for 15 ticks with a forced arm choice and a target at a set height and
         * distance, then starts the claw and checks hit count, timing and damage.
         */
        void clawAim(boolean left, double floor, String scenario) {
            queue.add(new Stage("claw_aim_" + left + "_" + floor + "_" + scenario, () -> {
                reset(true); visual = true;
                // For targets below the mob's feet the mob is raised by the rounded-up drop, so
                // floor -1.5 puts it 2 blocks up and the target 0.5 above the ground.
                mob.setPos(origin.add(0, floor < 0 ? Math.ceil(-floor) : 0, 0));
                victim.setNoGravity(true);
                // The target starts 1.25 blocks away for very_close, 2 for close and 4 otherwise.
                place(victim, mob.position().add(0, floor, scenario.equals("very_close") ? 1.25
                        : scenario.equals("close") ? 2 : 4));
                if (scenario.equals("step_down_close")) {
                    for (int x = 94; x <= 98; x++) for (int z = 92; z <= 97; z++)
                        terrainBlock(new BlockPos(x, 241, z), Blocks.STONE.defaultBlockState());
                    mob.setPos(origin.add(0, 1, 0)); place(victim, origin.add(0, 0, 2.25));
                }
                mob.setTarget(victim);
                // The private nextLeft field is set through reflection to force the chosen arm.
                try {
                    java.lang.reflect.Field side = AcidwireEntity.class.getDeclaredField("nextLeft");
                    side.setAccessible(true); side.setBoolean(mob, left);
                } catch (ReflectiveOperationException error) { throw new IllegalStateException(error); }
                hits = 0; firstHit = -1; priorHealth = 500;
            }, age -> {
                if (age < 15) return false;
                // Unfreezing at age 15 lets the claw run; it must start and use the matching arm.
                if (age == 15) { visual = false;
                    require(mob.tryStartClaw(victim), "Torso-height claw refused");
                    require(mob.animationClip().equals(left ? "claw_left" : "claw_right"), "Wrong claw selected"); }
                if (age == 18 && scenario.equals("dodge")) place(victim, origin.add(0, 1, -10));
                if (age == 18 && scenario.equals("control")) CombatControlService.applyHardCc(mob, 80, true, "acidwire_qa");
                if (age == 18 && scenario.equals("wall")) clawWall(true);
                // walk_in moves the target 0.4 blocks closer per tick from age 20 to 24, from 4
                // blocks down to 2.
                if (age >= 20 && age <= 24 && scenario.equals("walk_in")) place(victim, mob.position().add(0, floor, 4 - (age - 19) * .4));
                // walk_across shifts the target 0.25 blocks east per tick over the same ages, up
                // to 1.25.
                if (age >= 20 && age <= 24 && scenario.equals("walk_across")) place(victim, mob.position().add((age - 19) * .25, floor, 4));
                if (victim.getHealth() < priorHealth) { hits++; if (firstHit < 0) firstHit = age; }
                priorHealth = victim.getHealth(); victim.invulnerableTime = 0; victim.setDeltaMovement(Vec3.ZERO);
                if (age < 37) return false;
                // Listed scenarios must hit once, between ages 23 and 29, for 1 to 4 damage;
                // dodge, control and wall must miss.
                require(hits == (Set.of("hit", "very_close", "close", "walk_in", "walk_across", "step_down_close").contains(scenario) ? 1 : 0),
                        "Claw count: " + hits + " floor=" + floor + " scenario=" + scenario);
                if (hits > 0) require(firstHit >= 23 && firstHit <= 29 && victim.getHealth() >= 496 && victim.getHealth() < 500, "Claw timing/damage: " + firstHit + " / " + victim.getHealth());
                if (scenario.equals("wall")) clawWall(false);
                terrainBackup.forEach((pos, state) -> level.setBlock(pos, state, 2)); terrainBackup.clear();
                trace.add(Map.of("stage", phase, "hits", hits, "hit_tick", firstHit, "target_floor", floor)); return true;
            }, 39));
        }

        /**
         * Starts a claw at 4.5 blocks and checks one hit with hitstun for hit, and none after a
         * dodge, hard control or wall at age 3.
         */
        void claw(String scenario) {
            queue.add(new Stage("claw_" + scenario, () -> {
                reset(true); victim.setPos(origin.add(0, 0, 4.5)); mob.setTarget(victim);
                require(mob.tryStartClaw(victim), "Claw start rejected at authored reachable point");
                require(victim.getHealth() == 500, "Claw damaged on start"); hits = 0; firstHit = -1; priorHealth = 500;
            }, age -> {
                if (age == 3 && scenario.equals("dodge")) victim.setPos(origin.add(0, 0, -10));
                if (age == 3 && scenario.equals("control")) CombatControlService.applyHardCc(mob, 80, true, "acidwire_qa");
                if (age == 3 && scenario.equals("wall_after_start")) clawWall(true);
                if (victim.getHealth() < priorHealth) {
                    hits++; firstHit = age;
                    require(CombatControlService.isMovementLocked(victim), "Claw hit lacked hitstun");
                }
                priorHealth = victim.getHealth(); victim.invulnerableTime = 0; victim.setDeltaMovement(Vec3.ZERO);
                if (age < 23) return false;
                require(hits == (scenario.equals("hit") ? 1 : 0), "Claw contact count " + hits);
                // A landed claw must come between ages 6 and 11 and take exactly 15 health,
                // matching the 15 attack damage.
                if (hits > 0) require(firstHit >= 6 && firstHit <= 11 && victim.getHealth() == 485, "Claw timing/damage");
                trace.add(Map.of("stage", phase, "hits", hits, "hit_tick", firstHit));
                if (scenario.equals("wall_after_start")) clawWall(false);
                return true;
            }, 24));
        }

        /**
         * Starts a grab at 4.06 blocks and either checks the bite, drop and fall or checks that
         * owner damage at age 20 frees the victim and keeps another source's control.
         */
        void grab(boolean rescue) {
            Vec3[] dropped = new Vec3[]{null};
            String name = rescue ? "grab_rescue_preserves_other_control" : "grab_network_native_bite_release";
            queue.add(new Stage(name, () -> {
                reset(true); place(victim, origin.add(0, .03, 4.06)); mob.setTarget(victim);
                require(mob.tryStartGrab(victim), "Grab start rejected: " + grabDiagnostics()); hits = 0; priorHealth = 500;
                seedGrabHudMessage();
                // With real players the observer leaves and returns at age 18, so the capture is
                // first seen by a newly arriving client.
                if (network) place(observer, origin.add(350, 20, 0));
            }, age -> {
                if (age == 18 && network) place(observer, origin.add(22, 10, 25));
                // While held, the victim must ride the mob, be locked and unable to act, and the
                // owner must stay at full health.
                if (age >= 13 && age <= (rescue ? 20 : 75)) {
                    require(victim.getVehicle() == mob && mob.grabbedVictimId() == victim.getId(), "Native grab attachment lost at " + age + ": " + grabDiagnostics());
                    require(CombatControlService.isMovementLocked(victim)
                            && !CombatControlService.canAct(victim, CombatAction.NPC_ABILITY), "Victim control lease absent");
                    require(mob.getHealth() == 100, "Victim attack input damaged owner while held");
                }
                // Hard control from another source is applied before the rescue; after release the
                // victim must still be locked by it.
                if (rescue && age == 20) {
                    CombatControlService.applyHardCc(victim, 100, true, "acidwire_qa_preexisting");
                    damageOwner(1);
                    require(victim.getVehicle() == null && mob.grabbedVictimId() < 0, "Owner damage did not release immediately");
                    require(CombatControlService.isMovementLocked(victim), "Release cleared another source control");
                    require(victim.getHealth() == 500, "Rescue incurred bite damage"); return true;
                }
                if (victim.getHealth() < priorHealth) { hits++; firstHit = age; }
                priorHealth = victim.getHealth();
                // At age 76 the victim must be dropped and free, at the current victim anchor
                // within 0.1 block; gravity is turned back on so the fall can be checked.
                if (age == 76) {
                    require(victim.getVehicle() == null && !ControlledGrabService.isHeld(victim)
                            && !CombatControlService.isMovementLocked(victim), "Eat tick50 did not restore control");
                    dropped[0] = victim.position();
                    require(dropped[0].distanceToSqr(mob.animationAnchor("anchor_victim", 0)) < .01,
                            "Normal drop relocated to capture/origin instead of current anchor");
                    victim.setNoGravity(false);
                }
                if (age >= 77) require(victim.getVehicle() == null, "Victim reattached during eat recovery");
                if (age < 100) return false;
                // One bite at age 72 taking 1 to 8 health, and by age 100 the victim must have
                // fallen more than 0.2 blocks below the drop point.
                require(hits == 1 && victim.getHealth() >= 492 && victim.getHealth() < 500
                        && firstHit == 72, "Bite timing/count/damage: " + firstHit + "/" + hits + "/" + victim.getHealth());
                require(victim.getVehicle() == null && mob.grabbedVictimId() < 0
                        && !CombatControlService.isMovementLocked(victim), "Release left capture/locks");
                require(dropped[0] != null && victim.getY() < dropped[0].y - .2, "Detached player did not fall");
                trace.add(Map.of("stage", phase, "actual_network_player", !(victim instanceof FakePlayer),
                        "bite_tick", firstHit, "damage", 30, "drop_eat_tick", 50, "drop_overall_tick", 76,
                        "fall_after_drop", true)); return true;
            }, 102));
        }

        /**
         * Only in grab HUD mode, puts known action-bar text on the victim's client as a grab
         * starts.
         */
        void seedGrabHudMessage() {
            if (Boolean.getBoolean("bleachcraft.acidwireGrabHudAudit")) {
                victim.connection.send(new ClientboundSetActionBarTextPacket(
                        Component.literal("Acidwire HUD audit")));
            }
        }

        /**
         * After grab stages, an ordinary minecart ride must start at age 10 and keep its passenger
         * through age 34.
         */
        void normalMountHud() {
            Entity[] cart = new Entity[]{null};
            queue.add(new Stage("ordinary_mount_hud", () -> {
                reset(true); quietAttack();
                cart[0] = EntityTypes.MINECART.create(level, EntitySpawnReason.COMMAND);
                require(cart[0] != null, "Minecart creation failed");
                cart[0].setNoGravity(true); cart[0].setPos(victim.position());
                require(level.addFreshEntity(cart[0]), "Minecart insertion failed");
            }, age -> {
                quietAttack();
                if (age == 10) require(victim.startRiding(cart[0], true, true), "Normal riding failed after grab release");
                if (age > 10 && age < 35)
                    require(victim.getVehicle() == cart[0], "Normal passenger lost its mount");
                if (age < 35) return false;
                victim.stopRiding(); cart[0].discard(); return true;
            }, 37));
        }

        /**
         * With AI and gravity on, the mob must chase a victim that moves twice, running at least
         * 30 ticks, ending over 5 blocks from the origin, with at most 8 clip changes.
         */
        void pursuit() {
            int[] counts = new int[]{0, 0};
            String[] prior = new String[]{"idle"};
            queue.add(new Stage("pursuit_native_motion", () -> {
                reset(true); mob.setNoAi(false); mob.setNoGravity(false); mob.setOnGround(true);
                place(victim, origin.add(20, 0, 20));
                place(observer, origin.add(-15, 12, 18));
            }, age -> {
                if (age == 40) place(victim, origin.add(20, 0, -12));
                if (age == 80) place(victim, origin.add(-20, 0, 20));
                String clip = mob.animationClip();
                if (!clip.equals(prior[0])) { counts[0]++; prior[0] = clip; }
                if (clip.equals("run")) counts[1]++;
                if (age < 100) return false;
                require(mob.position().distanceTo(origin) > 5 && counts[1] >= 30,
                    "Native enabled AI failed to pursue");
                require(counts[0] <= 8, "Locomotion repeatedly restarted while pursuing: " + counts[0]);
                trace.add(Map.of("stage", phase, "native_ai_enabled", true, "run_ticks", counts[1],
                        "clip_changes", counts[0], "displacement", mob.position().distanceTo(origin)));
                return true;
            }, 102));
        }

        /**
         * Runs long enough to show the whole clip: ceil of the duration times 20, plus 13, but
         * never less than 55; a 3-second clip gives 73 ticks.
         */
        void visual(String clip) {
            int duration = Math.max(55, (int) Math.ceil(AcidwirePose.INSTANCE
                    .durationSeconds(clip) * 20) + 13);
            queue.add(new Stage("visual_" + clip, () -> {
                command("time set midnight");
                // Both players watch as spectators from opposite sides while two frozen Acidwires
                // show the clip.
                reset(true); victim.setGameMode(GameType.SPECTATOR);
                place(victim, origin.add(-22, 10, 25)); place(observer, origin.add(22, 10, 25));
                AcidwireEntity other = create(true, origin.add(14, 0, 10));
                visual = true;
                if (clip.equals("death")) { mob.hurtServer(level, mob.damageSources().generic(), 1_000);
                    other.hurtServer(level, other.damageSources().generic(), 1_000); }
                publishPose(mob, clip); publishPose(other, clip);
            }, age -> {
                // The second actor's clip is published again at age 8, restarting it there.
                if (age == 8) publishPose(actors.get(1), clip);
                return age >= duration;
            }, duration + 2));
        }

        /**
         * Shared between the rush and breakout stages; reset clears both so each stage checks its
         * own recovery.
         */
        long recoveryStarted = -1;
        boolean recoveryChecked;

        /**
         * On each tick of the stop clip, checks the ten-tick duration, the turn back toward the
         * victim and the clip clock; when the clip ends, checks it took at most 11 ticks and added
         * no cooldown.
         */
        void verifyRushRecovery() {
            if (mob.animationClip().equals("rush_stop")) {
                if (recoveryStarted < 0) {
                    // The start tick is the clip's own start, so elapsed counts from when the stop
                    // actually began.
                    recoveryStarted = mob.animationStartTick();
                    require(Math.abs(Mth.wrapDegrees(mob.lockedBodyYaw())) > 1,
                            "Rush did not begin turning immediately");
                    require(mob.animationDurationTicks() == 10, "Rush recovery is not ten ticks");
                }
                long elapsed = level.getGameTime() - recoveryStarted;
                require(!mob.breakoutProtected(), "Recovery retained hyperarmor");
                // The stop clip is expected to advance 0.07 seconds per game tick.
                require(Math.abs(mob.animationSeconds(0) - elapsed * .07) < .00001,
                        "Stop clip retiming differs from gameplay clock");
                // From eight ticks in, the body must face within 2 degrees of the victim.
                if (elapsed >= 8) require(Math.abs(Mth.wrapDegrees(mob.lockedBodyYaw()
                        - net.mcreator.bleachcraft.entity.hollow.combat.AcidwireCombatReach
                        .facing(mob.position(), victim.position()))) < 2,
                        "Rush has not turned back during recovery");
            } else if (recoveryStarted >= 0 && !recoveryChecked) {
                require(level.getGameTime() - recoveryStarted <= 11, "Rush recovery lingered");
                // Reads nextAttack directly; callers run this before quietAttack so the check does
                // not see quietAttack's own pushed time.
                try {
                    java.lang.reflect.Field field = AcidwireEntity.class
                            .getDeclaredField("nextAttack");
                    field.setAccessible(true);
                    require(field.getLong(mob) <= level.getGameTime(),
                            "Rush added another cooldown after visible recovery");
                } catch (ReflectiveOperationException error) { throw new IllegalStateException(error); }
                recoveryChecked = true;
                trace.add(Map.of("stage", phase, "recovery_ticks",
                        level.getGameTime() - recoveryStarted, "recovery_yaw", mob.lockedBodyYaw()));
            }
        }

        /** Validates ordinary rush contact and its ten-block follow-through. */
        void rushThrough(String scenario) {
            // nextAttack is reset to zero through reflection so the rush can start at once.
            queue.add(new Stage("rush_through_" + scenario, () -> {
                reset(true); quietAttack(); place(victim, origin.add(0, 0, 5)); mob.setTarget(victim);
                mob.setOnGround(true); victim.setYRot(180); victim.setYHeadRot(180);
                if (scenario.equals("block") || scenario.equals("parry")) equipStarter();
                if (scenario.equals("block")) WeaponGuardService.handleInput(victim, true);
                if (scenario.equals("immune")) InvincibilityFrameService.grant(victim, 100, "acidwire_rush_through_audit");
                try {
                    java.lang.reflect.Field field = AcidwireEntity.class.getDeclaredField("nextAttack");
                    field.setAccessible(true); field.setLong(mob, 0);
                } catch (ReflectiveOperationException error) { throw new IllegalStateException(error); }
                require(mob.tryStartRush(victim), "Ordinary rush refused");
                hits = 0; firstHit = -1; priorHealth = 500;
            }, age -> {
                if (!scenario.equals("parry")) verifyRushRecovery();
                quietAttack(); victim.setDeltaMovement(Vec3.ZERO); victim.invulnerableTime = 0;
                // A guard raised at age 13 must have interrupted the rush by age 22.
                if (age == 13 && scenario.equals("parry")) WeaponGuardService.handleInput(victim, true);
                if (victim.getHealth() < priorHealth) { hits++; if (firstHit < 0) firstHit = age; }
                priorHealth = victim.getHealth();
                require(hits <= 1, "Ordinary rush repeated damage");
                if (scenario.equals("block")) require(!CombatControlService.isMovementLocked(victim), "Blocked rush applied hitstun");
                if (age == 22 && scenario.equals("parry"))
                    require(mob.animationClip().equals("rush_interrupt"), "Parry did not stop ordinary rush");
                if (age < 55) return false;
                if (!scenario.equals("parry")) require(recoveryChecked, "Missing ordinary recovery verification");
                // Hit and block must each register one contact, since a blocked rush still lowers
                // health; immune and parry none.
                require(hits == (Set.of("hit", "block").contains(scenario) ? 1 : 0),
                    "Ordinary rush contact count " + hits + " scenario=" + scenario);
                // A parried rush must stop before z 101.5; others must end at z 111.49 or beyond,
                // ten blocks past the victim at z 101.5.
                require(scenario.equals("parry") ? mob.getZ() < origin.z + 5
                        : mob.getZ() >= origin.z + 14.99, "Ordinary rush failed ten-block follow-through/parry: " + mob.position());
                if (scenario.equals("block") || scenario.equals("parry")) clearStarter();
                InvincibilityFrameService.clear(victim);
                trace.add(Map.of("stage", phase, "hits", hits, "contact_tick", firstHit,
                    "end_position", mob.position().toString())); return true;
            }, 57));
        }

        /**
         * Holds the victim 4 blocks beside the rush with either ability invincibility or a raised
         * shield, and requires full health for 45 ticks.
         */
        void rushProtection(String protection) {
            queue.add(new Stage("rush_preserves_" + protection, () -> {
                reset(true); victim.setPos(origin.add(0, 0, 5)); mob.setTarget(victim); mob.setOnGround(true);
                if (protection.equals("ability_iframes")) InvincibilityFrameService.grant(victim, 200, "acidwire_qa");
                else { victim.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(net.minecraft.world.item.Items.SHIELD)); victim.startUsingItem(InteractionHand.MAIN_HAND); }
                require(mob.tryStartRush(victim), "Protected rush start");
            }, age -> {
                victim.setPos(mob.position().add(4, 0, 1)); victim.setDeltaMovement(Vec3.ZERO);
                // Keep the victim facing the rushing mob every tick so the shield block applies.
                Vec3 toward = mob.position().subtract(victim.position());
                // atan2 of minus dx and dz gives Minecraft yaw; a mob due south gives 0 and one
                // due west, negative x, gives 90.
                victim.setYRot((float) Math.toDegrees(Math.atan2(-toward.x, toward.z)));
                victim.setXRot(0); victim.setYHeadRot(victim.getYRot());
                require(victim.getHealth() == 500, "Rush bypassed " + protection + " at " + age
                        + " blocking=" + victim.isBlocking() + " useAge=" + victim.getTicksUsingItem()
                        + " head=" + victim.getYHeadRot() + " yaw=" + victim.getYRot()
                        + " health=" + victim.getHealth() + " clip=" + mob.animationClip());
                if (age < 45) return false;
                InvincibilityFrameService.clear(victim); victim.stopUsingItem();
                victim.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY); return true;
            }, 46));
        }

        /**
         * Starts a grab and applies one failure at capture, age 14; by age 16 the lease must be
         * cleared and the victim unharmed and free.
         */
        void grabFailure(String failure) {
            queue.add(new Stage("grab_cleanup_" + failure, () -> {
                reset(true); place(victim, origin.add(0, .03, 4.06)); mob.setTarget(victim);
                require(mob.tryStartGrab(victim), "Adverse grab start: " + grabDiagnostics());
            }, age -> {
                if (age == 3 && failure.equals("miss")) place(victim, origin.add(0, 0, -10));
                // Failures other than miss must first reach a real capture.
                if (age == 14 && !failure.equals("miss")) {
                    require(victim.getVehicle() == mob, "Adverse fixture did not capture: " + grabDiagnostics());
                    // Saving the held victim must not record the grab as a vehicle, and a second
                    // Acidwire must be unable to capture it.
                    TagValueOutput playerSave = TagValueOutput.createWithContext(
                            ProblemReporter.DISCARDING, level.registryAccess());
                    victim.saveWithoutId(playerSave);
                    require(!playerSave.buildResult().contains("RootVehicle"),
                            "Autosave retained ephemeral grabbed vehicle");
                    AcidwireEntity rival = create(true, origin.add(20, 0, 0));
                    require(!ControlledGrabService.canCapture(rival, victim), "Second owner could capture held victim");
                    rival.discard(); actors.remove(rival);
                    switch (failure) {
                        case "external_dismount" -> victim.stopRiding();
                        // The mob is saved and loaded into itself in place.
                        case "owner_reload" -> { TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, level.registryAccess());
                            mob.saveWithoutId(output); mob.load(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), output.buildResult())); }
                        case "blocked_path" -> { obstruction = BlockPos.containing(victim.position().add(0, 1, 0));
                            level.setBlock(obstruction, Blocks.STONE.defaultBlockState(), 2); }
                        // A 7 by 7 by 3 stone block around the capture point is filled, originals
                        // saved, and the grab released.
                        case "blocked_release" -> {
                            BlockPos capture = BlockPos.containing(origin.add(0, .03, 4.06));
                            for (int dx = -3; dx <= 3; dx++) for (int dz = -3; dz <= 3; dz++) for (int dy = 0; dy <= 2; dy++) {
                                BlockPos pos = capture.offset(dx, dy, dz);
                                blockedRelease.put(pos, level.getBlockState(pos));
                                level.setBlock(pos, Blocks.STONE.defaultBlockState(), 2);
                            }
                            mob.releaseGrab();
                        }
                        case "owner_removal" -> mob.discard();
                        case "victim_creative" -> victim.setGameMode(GameType.CREATIVE);
                        // Moves the held victim to the Nether pad through the native
                        // cross-dimension teleport.
                        case "dimension_change" -> { prepareTravelPad();
                            require(victim.teleportTo(travelLevel, 98.5, 101, 98.5,
                                    java.util.Set.of(), 0, 0, true), "Native Nether transfer rejected"); }
                        default -> {}
                    }
                }
                if (age < 16) return false;
                if (obstruction != null) { level.setBlock(obstruction, Blocks.AIR.defaultBlockState(), 2); obstruction = null; }
                require(victim.getVehicle() == null && !ControlledGrabService.isHeld(victim)
                        && ControlledGrabService.victim(mob) == null, "Adverse grab left capture lease");
                require(victim.getHealth() == 500 && !CombatControlService.isMovementLocked(victim),
                    "Adverse grab damaged/locked victim");
                // External dismount must leave the victim collision-free, within 10 blocks and
                // with no fall distance.
                if (failure.equals("external_dismount")) require(level.noCollision(victim, victim.getBoundingBox())
                    && victim.position().distanceToSqr(origin.add(0, .03, 4.06)) <= 100
                    && victim.fallDistance == 0, "External dismount missed safe release/fall reset");
                // A blocked release must find a collision-free spot within the border, at most 8
                // blocks across and 16 up or down.
                if (failure.equals("blocked_release")) {
                    Vec3 displacement = victim.position().subtract(origin.add(0, .03, 4.06));
                    require(level.noCollision(victim, victim.getBoundingBox())
                    && level.getWorldBorder().isWithinBounds(victim.getBoundingBox())
                    && displacement.horizontalDistance() <= 8 && Math.abs(displacement.y) <= 16,
                    "Blocked capture/current/lastSafe release did not find nearby collision-free escape");
                    blockedRelease.forEach((pos, state) -> level.setBlock(pos, state, 2)); blockedRelease.clear();
                }
                // The victim must be in the Nether until age 34, when it returns 20 blocks east of
                // the origin, and the stage ends at 54.
                if (failure.equals("dimension_change") && age >= 16) {
                    if (age == 34) require(victim.teleportTo(level, origin.x + 20, origin.y, origin.z,
                            java.util.Set.of(), 0, 0, true), "Native return transfer rejected");
                    require(victim.level() == (age < 34 ? travelLevel : level),
                            "Native dimension transfer did not change actual player level");
                    if (age < 54) return false;
                    trace.add(Map.of("stage", phase, "destination", "minecraft:the_nether",
                            "returned_overworld", true, "source_lease_cleared", true));
                }
                return true;
            }, failure.equals("dimension_change") ? 55 : 17));
        }

        /**
         * Stone or air at z 102, x 91 to 102, y 241 to 250, between the mob and targets placed 20
         * blocks south.
         */
        void wall(boolean present) {
            for (int x = 91; x <= 102; x++) for (int y = 241; y <= 250; y++)
                level.setBlock(new BlockPos(x, y, 102), (present ? Blocks.STONE : Blocks.AIR).defaultBlockState(), 2);
        }

        /**
         * Stone or air at z 99, x 90 to 103, y 241 to 250, just in front of claw targets at 4 or
         * 4.5 blocks.
         */
        void clawWall(boolean present) {
            for (int x = 90; x <= 103; x++) for (int y = 241; y <= 250; y++)
                level.setBlock(new BlockPos(x, y, 99), (present ? Blocks.STONE : Blocks.AIR).defaultBlockState(), 2);
        }

        /**
         * Built once per run: forces Nether chunk 6,6 and lays a 5 by 5 stone pad at y 100 with
         * air above, at the teleport target.
         */
        void prepareTravelPad() {
            if (travelLevel != null) return;
            travelLevel = server.getLevel(Level.NETHER);
            require(travelLevel != null, "Native Nether level absent");
            travelLevel.getChunk(6, 6); travelLevel.setChunkForced(6, 6, true);
            for (int x = 96; x <= 100; x++) for (int z = 96; z <= 100; z++)
                for (int y = 100; y <= 104; y++)
                    travelLevel.setBlock(new BlockPos(x, y, z), (y == 100 ? Blocks.STONE : Blocks.AIR).defaultBlockState(), 2);
        }

        /**
         * Grab start state for failure messages; the anchor is sampled 0.6 seconds, 12 ticks, into
         * grab_start at the mob's position with yaw 0.
         */
        String grabDiagnostics() {
            Vec3 anchor = AcidwirePose.INSTANCE.worldPoint(
                    AcidwirePose.INSTANCE.sample("grab_start", .6), "anchor_victim", mob.position(), 0);
            return "clip=" + mob.animationClip() + " canCapture=" + ControlledGrabService.canCapture(mob, victim)
                    + " attack=" + mob.canAttack(victim) + " LOS=" + mob.hasLineOfSight(victim)
                    + " ownerControl=" + CombatControlService.isMovementLocked(mob) + "/"
                    + CombatControlService.canAct(mob, CombatAction.NPC_ABILITY)
                    + " victim=" + victim.position() + " anchor12yaw0=" + anchor
                    + " vehicle=" + victim.getVehicle() + " alive=" + victim.isAlive()
                    + " creative=" + victim.isCreative() + " spectator=" + victim.isSpectator()
                    + " disconnected=" + victim.hasDisconnected() + " iframes="
                    + InvincibilityFrameService.hasIFrames(victim) + " armor="
                    + CombatArmorService.protectsMeleeAttack(victim) + " held="
                    + ControlledGrabService.isHeld(victim) + " sameLevel=" + (victim.level() == level);
        }

        /**
         * Calls the private begin through reflection with the clip length in ticks, at least 1,
         * and its looping flag.
         */
        void publishPose(AcidwireEntity entity, String clip) {
            try {
                java.lang.reflect.Method method = AcidwireEntity.class
                    .getDeclaredMethod("begin", String.class, int.class, boolean.class);
                method.setAccessible(true);
                method.invoke(entity, clip, Math.max(1, (int) Math.ceil(
                    AcidwirePose.INSTANCE.durationSeconds(clip) * 20)),
                    AcidwirePose.INSTANCE.looping(clip));
            } catch (ReflectiveOperationException error) { throw new IllegalStateException(error); }
        }

        /**
         * A loaded Acidwire is saved and loaded before insertion so it starts idle instead of
         * spawning; all are inserted with no AI or gravity, facing yaw 0, and tracked in actors.
         */
        AcidwireEntity create(boolean loaded, Vec3 position) {
            AcidwireEntity entity = BleachEntities.HOLLOW_ACIDWIRE.get().create(level, EntitySpawnReason.COMMAND);
            require(entity != null, "Acidwire factory failed");
            if (loaded) {
                AcidwireEntity copy = roundTrip(entity); entity.discard(); entity = copy;
            }
            entity.setNoAi(true); entity.setNoGravity(true);
            entity.snapTo(position.x, position.y, position.z, 0, 0); entity.setOnGround(true);
            require(level.addFreshEntity(entity), "Acidwire insertion failed"); actors.add(entity);
            return entity;
        }

        /**
         * The copy is built with the LOAD reason and not inserted, so callers insert or discard
         * it.
         */
        AcidwireEntity roundTrip(AcidwireEntity source) {
            TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, level.registryAccess());
            source.saveWithoutId(output);
            AcidwireEntity copy = BleachEntities.HOLLOW_ACIDWIRE.get().create(level, EntitySpawnReason.LOAD);
            require(copy != null, "LOAD factory");
            copy.load(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), output.buildResult()));
            return copy;
        }

        /**
         * Clears recovery and freeze flags, discards all actors after releasing grabs, restores
         * the victim to a full survival state 20 blocks east, and inserts a new mob at the origin.
         */
        void reset(boolean loaded) {
            recoveryStarted = -1; recoveryChecked = false; visual = false;
            for (AcidwireEntity entity : actors) { entity.releaseGrab(); entity.discard(); }
            actors.clear(); CombatControlService.clearAll(victim);
            InvincibilityFrameService.clear(victim); victim.stopUsingItem();
            victim.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            victim.stopRiding(); victim.setGameMode(GameType.SURVIVAL);
            victim.setHealth(500); victim.invulnerableTime = 0;
            victim.getFoodData().setFoodLevel(10); place(victim, origin.add(20, 0, 0));
            mob = create(loaded, origin);
        }

        /**
         * Zeroing the hurt cooldown first lets consecutive calls in one tick all land; a rejected
         * hit fails the run.
         */
        void damageOwner(float amount) {
            mob.invulnerableTime = 0;
            require(mob.hurtServer(level, mob.damageSources().generic(), amount), "Native owner damage rejected");
        }

        void command(String command) {
            server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), command);
        }

        /**
         * Fake players are moved directly; real players are teleported so their clients receive
         * the new position.
         */
        void place(ServerPlayer player, Vec3 position) {
            if (player == null) return;
            player.setDeltaMovement(Vec3.ZERO);
            if (player instanceof FakePlayer) player.setPos(position);
            else player.teleportTo(position.x, position.y, position.z);
        }

        /**
         * Labels every actor with the phase and current game time and logs it, so clients and logs
         * show which stage runs.
         */
        void phase(String value) {
            phase = value;
            for (AcidwireEntity entity : actors)
                entity.setCustomName(Component.literal("Acidwire QA|" + phase + "|" + level.getGameTime()));
            BleachcraftMod.LOGGER.info("Acidwire multiplayer audit phase {}", phase);
        }

        /**
         * Per-tick state machine: wait for cleanup after finish, wait for players, check
         * connections, then start the next stage or advance the current one.
         */
        void tick() {
            if (finished) { if (level.getGameTime() >= stopAt) cleanup(); return; }
            // The fake victim is advanced in item use each tick so a raised shield keeps
            // progressing.
            if (victim instanceof AuditPlayer fake) fake.tickHeldItem();
            // 600,000,000,000 nanoseconds is a 600-second limit for the whole run.
            require(System.nanoTime() - wallStart < 600_000_000_000L, "Acidwire audit timed out");
            if (!initialized && (network || integrated)) {
                if (integrated) {
                    // Integrated mode waits for the player to have ticked 60 times before building
                    // the fixture.
                    victim = server.getPlayerList().getPlayerByName("AcidwireQa");
                    if (victim == null || victim.tickCount < 60) return;
                    preparePlayer(victim, false); initialize();
                } else {
                    if (victim == null) {
                        victim = server.getPlayerList().getPlayerByName("AcidwireVictim");
                        if (victim == null) return;
                        require(!(victim instanceof FakePlayer), "Real victim connection required");
                    }
                    require(server.getPlayerList().getPlayerByName("AcidwireVictim") == victim
                        && !victim.isRemoved() && !victim.hasDisconnected(),
                        "Real victim disconnected while awaiting observer");
                    if (victim.tickCount < 60) return;
                    // After the victim settles, a frozen mob is created and the run waits for the
                    // observer.
                    if (phase.equals("await_victim")) {
                        preparePlayer(victim, false); place(victim, origin.add(-22, 0, -25));
                        mob = create(true, origin); visual = true; phase("await_observer");
                    }
                    observer = server.getPlayerList().getPlayerByName("AcidwireObserver");
                    if (observer == null || observer.tickCount < 60) return;
                    require(!(observer instanceof FakePlayer), "Real observer connection required");
                    preparePlayer(observer, true); place(observer, origin.add(22, 10, 25));
                    initialize();
                }
            }
            if (network) {
                // && binds tighter than ||, so the victim passes if a departure is expected or it
                // is still listed, present and connected.
                require(expectedDeparture || server.getPlayerList().getPlayerByName("AcidwireVictim") == victim
                    && !victim.isRemoved() && !victim.hasDisconnected(),
                    "Real victim disconnected during " + phase);
                require(server.getPlayerList().getPlayerByName("AcidwireObserver") == observer
                    && !observer.isRemoved() && !observer.hasDisconnected(),
                    "Real observer disconnected during " + phase);
            }
            // Starting a stage uses up its tick, so observe first runs on the next tick with age
            // 1.
            if (stage == null) {
                stage = queue.poll();
                if (stage == null) { finish(null); return; }
                stage.setup.run(); phase(stage.name); started = level.getGameTime(); return;
            }
            int age = (int) (level.getGameTime() - started);
            // Age above the stage limit fails the run, naming the stage.
            require(age <= stage.limit, "Stage timeout " + stage.name);
            if (stage.observe.test(age)) { checks.add(stage.name); stage = null; }
        }

        /**
         * Runs once; schedules cleanup 100 ticks later with real players, or 1 tick later
         * otherwise, and writes the report.
         */
        void finish(Throwable error) {
            if (finished) return;
            finished = true;
            stopAt = level.getGameTime() + (network || integrated ? 100 : 1);
            phase(error == null ? "done" : "failed");
            Map<String, Object> report = new LinkedHashMap<>();
            report.put("status", error == null ? "passed" : "failed");
            report.put("checks", checks); report.put("trace", trace); report.put("network", network);
            report.put("method", "Native world ticks and native damage; visual_* fixtures explicitly publish authored animation clocks without gameplay simulation.");
            report.put("integrated", integrated);
            if (error != null) {
                report.put("failure", error.toString());
                // The failing stage name is used if one was running, otherwise the current phase.
                report.put("stage", stage == null ? phase : stage.name);
                BleachcraftMod.LOGGER.error("Acidwire native audit failed", error);
            }
            try {
                // In multiplayer mode the output property names a directory and the file name is
                // added; otherwise it names the file, defaulting to the working directory.
                String key = network ? "bleachcraft.acidwireMultiplayerOutput"
                    : "bleachcraft.acidwireAuditOutput";
                Path path = Path.of(System.getProperty(key, "acidwire-server-audit.json")).toAbsolutePath();
                if (network) path = path.resolve("acidwire-server-audit.json");
                Files.createDirectories(path.getParent());
                Files.writeString(path, new GsonBuilder().setPrettyPrinting().create().toJson(report));
            } catch (Exception failure) {
                // A write failure is logged and not thrown, so cleanup still runs.
                BleachcraftMod.LOGGER.error("Cannot write Acidwire audit", failure);
            }
        }

        /**
         * Clearing active first stops further ticks; actors, the fake victim and forced chunks are
         * released, and the server halts in multiplayer mode or when the stop property is set.
         */
        void cleanup() {
            active = null;
            for (AcidwireEntity entity : actors) { entity.releaseGrab(); entity.discard(); }
            if (victim instanceof FakePlayer fake) {
                server.getPlayerList().getPlayersByUUID().remove(fake.getUUID(), fake);
                level.removePlayerImmediately(fake, Entity.RemovalReason.DISCARDED);
            }
            // Only chunks this run forced are released.
            for (ChunkPos chunk : forced) level.setChunkForced(chunk.x(), chunk.z(), false);
            if (travelLevel != null) travelLevel.setChunkForced(6, 6, false);
            if (network || Boolean.getBoolean("bleachcraft.acidwireAuditStop"))
                server.halt(false);
        }
    }

    /**
     * A fake player used as victim that tick can advance in item use.
     */
    private static final class AuditPlayer extends FakePlayer {
        AuditPlayer(ServerLevel level, GameProfile profile) { super(level, profile); }

        void tickHeldItem() {
            if (isUsingItem()) updateUsingItem(getUseItem());
        }
    }

    /**
     * Every failed check throws here; tick and started catch it and end the run through finish.
     */
    private static void require(boolean condition, String message) {
        if (!condition) throw new IllegalStateException(message);
    }
}
