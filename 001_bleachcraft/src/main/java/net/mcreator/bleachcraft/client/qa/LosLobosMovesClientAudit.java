/*
 * Drives a scripted capture run: plan() fills EVENTS with actions keyed by client tick and VIEW
 * with camera names keyed by tick, and tick() advances a counter once a world and integrated
 * server exist. On each tick it applies the camera in effect, forces the player's aim and runs
 * that tick's actions. It also logs per-tick state while a step is labelled. Server work is queued
 * onto the integrated server through server() and command(), so report values arrive in later
 * server tasks while label, castTick and origin are read across threads. Screenshots raise pending
 * until their callbacks return, and finish() writes the JSON and stops the client only after the
 * planned end, with nothing pending, plus 30 settle ticks. The public observe hooks are fed by
 * rendering and supply the bone and grip data each screenshot frame records.
 */
package net.mcreator.bleachcraft.client.qa;

import com.geckolib.cache.GeckoLibResources;
import com.geckolib.cache.animation.Animation;
import com.geckolib.renderer.base.BoneSnapshots;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.IntFunction;

import net.mcreator.bleachcraft.BleachcraftGameRules;
import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.arrancar.LosLobosMoveMath;
import net.mcreator.bleachcraft.ability.arrancar.LosLobosMovesServer;
import net.mcreator.bleachcraft.ability.arrancar.LosLobosResurreccionServer;
import net.mcreator.bleachcraft.ability.arrancar.LosLobosUtils;
import net.mcreator.bleachcraft.ability.arrancar.PanteraResurreccionServer;
import net.mcreator.bleachcraft.ability.arrancar.ResurreccionMoveDispatcher;
import net.mcreator.bleachcraft.ability.arrancar.TiburonResurreccionServer;
import net.mcreator.bleachcraft.ability.kendo.KendoScheduler;
import net.mcreator.bleachcraft.client.render.player.HumanoidPlayerAssetCatalog;
import net.mcreator.bleachcraft.client.render.player.HumanoidWeaponAnimations;
import net.mcreator.bleachcraft.client.vfx.LosLobosCeros;
import net.mcreator.bleachcraft.client.vfx.LosLobosJudgingScreen;
import net.mcreator.bleachcraft.client.vfx.LosLobosMovesClient;
import net.mcreator.bleachcraft.client.vfx.LosLobosVfxBatch;
import net.mcreator.bleachcraft.combat.QuincyBasicCombatService;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.control.CombatControlType;
import net.mcreator.bleachcraft.combat.cooldown.AbilityUsePolicyService;
import net.mcreator.bleachcraft.combat.cooldown.BattleHotbarCooldownService;
import net.mcreator.bleachcraft.combat.hotbar.BattleHotbarGlobalBuffer;
import net.mcreator.bleachcraft.combat.hotbar.BattleHotbarSlots;
import net.mcreator.bleachcraft.combat.melee.MeleeCombatService;
import net.mcreator.bleachcraft.network.BattleStagedMovePayload;
import net.mcreator.bleachcraft.network.QuincyM1Payload;
import net.mcreator.bleachcraft.registry.BleachItems;
import net.minecraft.client.CameraType;
import net.minecraft.client.CloudStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.resources.sounds.AbstractSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.illager.Vindicator;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Frame-by-frame QA lab for the Los Lobos moves. Builds a temporary grass arena at Y 160, places a
 * Vindicator target dummy in front of the player, switches between fixed armor-stand cameras and
 * runs each move on a client-tick schedule, taking screenshots at planned ticks and writing a JSON
 * report. After the run finishes (or aborts) it exits the game. Dormant unless
 * -Dbleachcraft.losLobosMovesAudit=&lt;directory&gt; is supplied.
 */
@EventBusSubscriber(modid = "bleachcraft", value = Dist.CLIENT)
public final class LosLobosMovesClientAudit {
    /**
     * Empty means the lab is off and every event handler and observe hook returns at once;
     * otherwise it names the directory that receives the PNGs and the JSON report.
     */
    private static final String OUTPUT = System.getProperty("bleachcraft.losLobosMovesAudit", "");
    /** Comma-separated move keys (m1, wolves, trigger, carrera, metralleta, to_swords, sword_m1,
     * fanged, recast, bladedance, chain, judging, to_guns). Empty runs the whole schedule. */
    private static final List<String> ONLY = Arrays.stream(
            System.getProperty("bleachcraft.losLobosMovesOnly", "").split(",")).map(String::trim)
            .filter(s -> !s.isEmpty()).toList();
    /**
     * The grass layer is filled at this height and the origin sits one block above it, so the
     * player and dummy stand at Y 161.
     */
    private static final int FLOOR_Y = 160;
    /**
     * Entity tag shared by the tp, effect, data and kill selectors and by dummy(), which finds the
     * target by this tag.
     */
    private static final String DUMMY = "ll_dummy";

    /** Lab-space camera positions and look targets relative to the arena origin; the cameras are
     * armor stands summoned at the computed world positions. */
    private static final Map<String, double[][]> CAMS = new LinkedHashMap<>();
    /**
     * Stores the camera position as row 0 and its look target as row 1, both in lab coordinates
     * that world() later turns into world positions.
     */
    private static void cam(String name, double ox, double oy, double oz, double tx, double ty, double tz) {
        CAMS.put(name, new double[][]{{ox, oy, oz}, {tx, ty, tz}});
    }
    static {
        // The third-person camera sits 4.2 blocks behind and 2.6 above the origin and looks at a
        // point 2.5 blocks ahead, toward the dummy.
        cam("third", 0, 2.6, 4.2, 0, 1.4, -2.5);
        cam("side", 9, 2.2, -3, 0, 1.6, -3);
        cam("front", 0, 2.0, -9, 0, 1.4, -1);
        cam("wide", 18, 9, 8, 0, 2.5, -8);
        cam("target", 6, 2.6, -4, 0, 1.4, -8);
        cam("trigger_wide", 11, 5, 7, 0, 1.6, -9);
        cam("trigger_near", 3.5, 2.4, 2.5, 0, 1.4, -1.5);
        cam("metralleta_wide", 14, 6, 9, 1, 3, -10);
        cam("metralleta_near", 3.5, 2.4, 2.5, 0, 1.4, -1.5);
        cam("bladedance_side", 7, 2.6, 0.5, 0, 1.2, 0);
        cam("chain_wide", 11, 5, -3, 1, 0.8, -12);
        cam("chain_target", 5, 2.4, -8, 2, 1.2, -11);
        cam("judging_wide", 11, 6, 9, 0, 1.5, -1);
        cam("judging_third", 0, 2.6, 5.5, 0, 1.4, -3);
    }

    /** Yaw (degrees) of each of the three chain legs computed for the lab-space point (2, -11). */
    private static final float[] CHAIN_YAW = new float[3];
    static {
        // Each leg holds a start point [0] and an end point [1] as lab (x, z) pairs; the
        // lab-to-world flip negates both deltas, and atan2(-dx, dz) gives the yaw where 0 faces
        // +Z. For example a leg going straight forward in lab space (0, -1) gives dx 0, dz 1 and
        // yaw 0, while a leg along lab +x gives dx -1, dz 0 and yaw 90.
        double[][][] legs = LosLobosMoveMath.chainLegs(new double[]{2, -11});
        for (int i = 0; i < 3; i++) {
            double dx = -(legs[i][1][0] - legs[i][0][0]), dz = -(legs[i][1][1] - legs[i][0][1]);
            CHAIN_YAW[i] = (float) Math.toDegrees(Math.atan2(-dx, dz));
        }
    }

    /**
     * Forced on every tick with the FOV effect scale at 0, so speed effects cannot change the
     * framing; finish() puts the saved values back.
     */
    private static final int LAB_FOV = 55;
    /**
     * Written into the server's cast-id counter by seed() before each first cast of a step.
     */
    private static final int SEED = 1337;

    // tick-scheduled actions and camera switches
    private static final TreeMap<Integer, List<Consumer<Minecraft>>> EVENTS = new TreeMap<>();
    /**
     * Read with floorEntry, so a camera stays selected until a later tick names another one.
     */
    private static final TreeMap<Integer, String> VIEW = new TreeMap<>();
    // state shared between the tick driver, the observers, the sound listener and the render event
    private static final Map<String, Object> REPORT = new LinkedHashMap<>();
    /**
     * Filled from the screenshot callbacks, one "name: message" entry per grab that has returned.
     */
    private static final List<String> SHOTS = new ArrayList<>();
    /**
     * One metadata map per screenshot, built when the shot is requested.
     */
    private static final List<Map<String, Object>> FRAMES = new ArrayList<>();
    /**
     * Only sounds that pass the id filter in sound() are added here.
     */
    private static final List<String> SOUNDS = new ArrayList<>();
    /**
     * Per-step lists of the lines written by log() while a step's logging window is open.
     */
    private static final Map<String, List<String>> TICKS = new LinkedHashMap<>();
    /**
     * Stays null until the tick-40 arena task runs on the server; until then reset, chain, face
     * and dummyState skip their position work.
     */
    private static volatile Vec3 origin;
    private static volatile String label = "";
    /**
     * Long.MIN_VALUE marks "cast not yet recorded on the server"; shots then report t as NaN and
     * sounds report "?".
     */
    private static volatile long castTick = Long.MIN_VALUE;
    /**
     * Copied into each screenshot frame as its "move" field.
     */
    private static volatile String castMove = "";
    /** Yaw the player is held at every tick; null leaves the yaw free. */
    private static volatile Float hold = 0f;
    /** Per-tick aim override relative to the active step ([0]=yaw, [1]=pitch degrees). */
    private static volatile IntFunction<float[]> aim;
    /**
     * Client tick that counts as t = 0 for the aim function; sweep() sets it two ticks after the
     * sweep starts.
     */
    private static int stepTick;

    /**
     * Client tick counter that only advances while a world and integrated server are present;
     * every key in EVENTS and VIEW is compared against it.
     */
    private static int ticks;
    /**
     * Screenshots requested whose callback has not yet returned; the run cannot finish while this
     * is above zero.
     */
    private static int pending;
    /**
     * Counts ticks after the end tick during which no screenshot was pending; past 30 the run
     * finishes.
     */
    private static int settle;
    /**
     * Stays 0 until plan() sets it, which keeps the finish check in tick() switched off.
     */
    private static int end;
    private static int shotCount;
    /**
     * Client-tick window set by begin(); log() runs only inside it and only while label is
     * non-empty.
     */
    private static int logFrom, logTo;
    /**
     * Game time plus the partial tick of the latest rendered frame, so each frame's "t" can hold
     * sub-tick values.
     */
    private static double lastFrameTime;
    /**
     * Set first in finish(), so every event handler stops before the report is written.
     */
    private static boolean finished;
    /**
     * The -1 sentinel keeps finish() from writing a FOV back if the run never reached its first
     * tick.
     */
    private static int savedFov = -1;
    private static double savedFovEffect = -1;
    /** Most recent observed bone state for the audited player (raw and final). */
    private static volatile String lastRaw = "";
    /**
     * Bone rotations from observePlayer, copied into each screenshot frame as "final".
     */
    private static volatile String lastFinal = "";
    /** Hand whose held item is currently being rendered, set by observeHand. */
    private static final ThreadLocal<String> HAND = new ThreadLocal<>();
    /** Last-observed held-item transform points per hand (lab-frame pixels), reported per screenshot. */
    private static final Map<String, String> HELD = new ConcurrentHashMap<>();

    /**
     * Static entry points only; there is nothing to instantiate.
     */
    private LosLobosMovesClientAudit() {
    }

    /** The whole run, scheduled by client tick. */
    private static void plan() {
        // The arena comes 20 ticks before the cameras because cameras() needs origin, which the
        // arena's server task sets; if origin is still null, cameras() throws and the run ends as
        // failed.
        at(40, LosLobosMovesClientAudit::arena);
        at(60, LosLobosMovesClientAudit::cameras);
        // Runs the unlock command for the release before the tick-100 task records race, stage and
        // has_los_lobos into the report.
        at(80, mc -> command(mc, "unlockhollow arrancar los_lobos Dev"));
        // Turns off the two other releases and fills ModeMeter to 600, then stores the player's
        // baseline state and the cooldown policy result for a 100-tick cooldown.
        at(100, mc -> server(mc, sp -> {
            TiburonResurreccionServer.setActive(sp, false);
            PanteraResurreccionServer.deactivate(sp);
            BleachcraftModVariables.PlayerVariables v = BleachcraftModVariables.get(sp);
            v.ModeMeter = 600;
            v.syncPlayerVariables(sp);
            REPORT.put("race", v.Race);
            REPORT.put("release", v.CurrentResurreccion);
            REPORT.put("arrancar_stage", v.ArrancarStage);
            REPORT.put("has_los_lobos", LosLobosUtils.hasLosLobos(sp));
            REPORT.put("cooldown_policy_100t", AbilityUsePolicyService.normalCooldownStartTicks(sp, 100));
        }));
        // The release is switched on at 110 and read back 20 ticks later at 130, leaving time for
        // the server state to settle.
        at(110, mc -> server(mc, sp -> LosLobosResurreccionServer.setActive(sp, true)));
        at(130, mc -> {
            server(mc, sp -> {
                REPORT.put("released", LosLobosResurreccionServer.isActive(sp));
                REPORT.put("holding", LosLobosUtils.isHoldingLosLobos(sp));
                REPORT.put("weapon", String.valueOf(LosLobosUtils.currentWeapon(sp).getItem()));
                REPORT.put("battle_mode", BleachcraftModVariables.get(sp).BattleMode);
            });
            // Client-side capture and the loaded baked clips of every clip the lab touches
            REPORT.put("client_family", String.valueOf(HumanoidWeaponAnimations.capture(mc.player).family()));
            for (String clip : new String[]{
                    "starrk_shoot_1", "loslobos_wolfsummon", "loslobos_cerotrigger_start",
                    "loslobos_carrera", "loslobos_metralleta_start", "loslobos_stance_swords",
                    "loslobos_melee_1", "loslobos_fangedstrike", "loslobos_bladedance",
                    "loslobos_carrera_swords", "loslobos_judgingstrikes"}) {
                // Looks each clip up in the baked GeckoLib cache with no extra identifiers; an
                // absent clip is reported as "MISSING", and a present one as its length and bone
                // count.
                Animation baked = GeckoLibResources.getBakedAnimations()
                        .getAnimation(HumanoidPlayerAssetCatalog.LOS_LOBOS_ANIMATION,
                                new Identifier[0], clip);
                REPORT.put("baked_" + clip, baked == null ? "MISSING"
                        : baked.length() + "s " + baked.boneAnimations().length + " bones");
            }
        });

        // Default camera from tick 0, used until the first shots() switch.
        view(0, "third");
        // m is the start tick of the current step; each builder below schedules around it and
        // returns the start of the next step.
        int m = 150;
        // Every step resets 14 ticks before its start, leaving time for teleports, mode changes
        // and the dummy to settle.
        reset(m - 14, 10, false);
        at(m, mc -> {
            server(mc, sp -> {
                fillRei(sp);
                face(sp);
                clearCooldowns(sp);
            });
            // Staged move 4 sent through the real network packet
            ClientPacketDistributor.sendToServer(new BattleStagedMovePayload(4));
        });
        at(m + 10, mc -> server(mc, sp -> REPORT.put("packet_c_cooldown",
                BattleHotbarCooldownService.remainingTicks(sp, "arrancar_los_lobos_gun",
                        BattleHotbarSlots.stagedSlot(4)))));
        // Leaves 140 ticks after the packet cast before the first gated step; this part of the
        // plan and everything above it run whatever ONLY contains.
        m += 140;

        // === Gun M1: four taps, from the side, third person and a close side camera ===
        if (want("m1")) {
        // Screenshot offsets in ticks after the cast; the same list is reused for the side and
        // third-person runs so their frames line up.
        int[] m1 = {2, 4, 5, 8, 14, 17, 18, 26, 27, 35, 36, 42, 50};
        m = gunM1(m, "m1_side", "side", 10, m1);
        m = gunM1(m, "m1_third", "third", 10, m1);
        // The close run moves the dummy to 6 blocks instead of 10 and takes fewer shots.
        m = gunM1(m, "m1_close", "side", 6, new int[]{5, 18, 27, 36, 44});
        }

        // === Wolves (staged move 4) ===
        if (want("wolves")) {
            int[] wolves = {4, 8, 10, 14, 20, 30, 40, 48, 56, 64, 72, 84, 100};
            // The first run casts through the staged-move dispatcher (viaKey true) and the second
            // through tryUse directly, so the report holds both paths for the same move.
            m = move(m, "wolves_wide", 4, "los_lobos_c", 10, 120, true, "wide", wolves, false);
            m = move(m, "wolves_third", 4, "los_lobos_c", 10, 120, false, "third", wolves, false);
        }

        // === Cero trigger (staged move 2) ===
        if (want("trigger")) {
        int[] trigger = {10, 30, 60, 80, 82, 84, 88, 96, 120, 180, 240, 246, 256};
        // Scripted aim sweep over each of the two trigger runs
        sweep(m - 2, m + 286);
        sweep(m + 288, m + 580);
        // The dummy stands 16 blocks out for the trigger runs.
        m = move(m, "trigger_wide", 2, "los_lobos_z", 16, 280, true, "trigger_wide", trigger, false);
        m = move(m, "trigger_near", 2, "los_lobos_z", 16, 280, false, "trigger_near", trigger, false);
        }

        // === Carrera (staged move 1) ===
        if (want("carrera")) {
        int[] carrera = {1, 2, 4, 6, 9, 14, 20, 28, 36, 44, 56, 70};
        m = move(m, "carrera_side", 1, "los_lobos_g", 10, 110, true, "side", carrera, false);
        m = move(m, "carrera_wide", 1, "los_lobos_g", 10, 110, false, "wide", carrera, false);
        }

        // === Metralleta (staged move 0) ===
        if (want("metralleta")) {
        int[] metra = {20, 60, 100, 118, 121, 124, 130, 145, 170, 220, 300, 322, 336};
        // The longest runs in the plan at 345 ticks, with the dummy 18 blocks out.
        m = move(m, "metralleta_wide", 0, "los_lobos_r", 18, 345, true, "metralleta_wide", metra, false);
        m = move(m, "metralleta_near", 0, "los_lobos_r", 18, 345, false, "metralleta_near", metra, false);
        }

        // === Stance switch into the swords and the sword moves ===
        int[] stance = {2, 4, 6, 7, 8, 10, 13, 18};
        // Although swords is true here, move() flips it for los_lobos_x, so the player starts in
        // gun mode and the cast switches to swords.
        if (want("to_swords")) m = move(m, "to_swords_third", 3, "los_lobos_x", 10, 24, true, "third", stance, true);
        if (want("sword_m1")) {
        int[] swing = {3, 5, 7, 10, 15, 18, 20, 24, 30, 35, 39, 44, 50};
        // Sword swings keep the dummy at 2.6 blocks, within melee reach of the player.
        m = swordM1(m, "sword_m1_third", "third", 2.6, swing);
        m = swordM1(m, "sword_m1_side", "side", 2.6, swing);
        m = swordM1(m, "sword_m1_close", "side", 1.5, new int[]{5, 20, 39});
        }
        if (want("fanged")) {
            int[] fanged = {3, 6, 9, 11, 12, 13, 14, 16, 19, 23, 28};
            // The same slot and id as the wolves step, but with swords true, so the cast happens
            // in sword mode.
            m = move(m, "fanged_side", 4, "los_lobos_c", 6, 30, true, "side", fanged, true);
            m = move(m, "fanged_third", 4, "los_lobos_c", 6, 30, false, "third", fanged, true);
        }
        if (want("recast")) {
            int[] recast = {12, 16, 22, 23, 24, 25, 26, 28, 30, 33, 37, 42};
            m = recast(m, "recast_side", "side", true, recast);
            m = recast(m, "recast_target", "target", false, recast);
        }
        if (want("bladedance")) {
            int[] dance = {1, 2, 4, 6, 10, 14, 18, 22, 26, 30, 34, 38, 42, 48};
            // Slot 2 with id los_lobos_z is the cero trigger in gun mode; with swords true it is
            // cast in sword mode here.
            m = move(m, "bladedance_side", 2, "los_lobos_z", 2.5, 50, true, "bladedance_side", dance, true);
            m = move(m, "bladedance_third", 2, "los_lobos_z", 2.5, 50, false, "third", dance, true);
        }

        // === Carrera chain: three dashes, each at its own leg yaw ===
        if (want("chain")) {
        int[] chain = {0, 1, 2, 4, 8, 14, 15, 16, 18, 22, 28, 30, 32, 40, 52};
        m = chain(m, "chain_wide", "chain_wide", true, chain);
        m = chain(m, "chain_target", "chain_target", false, chain);
        }

        // === Judging Strikes (staged move 0 in sword mode) ===
        if (want("judging")) {
        int[] judging = {4, 12, 24, 40, 56, 61, 62, 63, 64, 66, 70, 76, 84, 92, 100, 106};
        // Judging Strikes is staged slot 0 in sword mode, with the dummy at 3.5 blocks.
        m = move(m, "judging_wide", 0, "los_lobos_r", 3.5, 112, true, "judging_wide", judging, true);
        m = move(m, "judging_third", 0, "los_lobos_r", 3.5, 112, false, "judging_third", judging, true);
        }
        // swords false is flipped for los_lobos_x, so this step starts in sword mode and switches
        // back to guns.
        if (want("to_guns")) m = move(m, "to_guns_third", 3, "los_lobos_x", 10, 24, true, "third", stance, false);

        // The run may finish once the tick passes this point, no screenshot is pending and 30 more
        // ticks have passed.
        end = m + 10;
    }

    // -----------------------------------------------------------------------------------------
    // Building blocks of the schedule
    // -----------------------------------------------------------------------------------------

    private static boolean want(String step) {
        // An empty list selects every gated step; otherwise a step runs only when its exact key
        // was supplied.
        return ONLY.isEmpty() || ONLY.contains(step);
    }

    /**
     * Installs an aim override at from and removes it at to; tick() applies it in place of the yaw
     * hold while it is set.
     */
    private static void sweep(int from, int to) {
        // Two ticks ahead, so t = 0 of the aim function falls on the cast tick of a step whose
        // sweep starts at m - 2.
        at(from, mc -> { stepTick = ticks + 2;
            aim = t -> {
                // Yaw stays 0 up to t = 82 and then swings as 0.18 rad times sin(0.05·(t−82)),
                // about ±10.3°. For example t = 113 gives sin(1.55) ≈ 1 and a yaw near 10.3°.
                double fire = Math.max(0, t - 82);
                double yaw = t > 82 ? 0.18 * Math.sin(fire * 0.05) : 0;
                // Constant for the whole sweep: asin(0.02/√1.0004) ≈ 0.02 rad, a pitch of about
                // 1.15°, where a positive pitch looks slightly down.
                double pitch = Math.asin(0.02 / Math.sqrt(1.0004));
                return new float[]{(float) Math.toDegrees(yaw), (float) Math.toDegrees(pitch)};
            }; });
        // Setting aim to null hands control back to the yaw hold on the next tick.
        at(to, mc -> aim = null);
    }

    /** One move cast at the step start, with its screenshots and a closing dummy report. */
    private static int move(int m, String step, int slot, String id, double dummyZ, int runTicks,
            boolean viaKey, String cam, int[] shots, boolean swords) {
        // A stance switch starts from the opposite mode
        boolean swordCast = "los_lobos_x".equals(id) ? !swords : swords;
        // For stance switches swordCast is the mode opposite the target mode, so the cast starts
        // from the other mode.
        reset(m - 14, dummyZ, swordCast);
        // The cast goes inside begin's server task, so castTick is already set when seed() and
        // cast() run; fresh true clears the cooldowns on the key path.
        at(m, mc -> begin(mc, step, id, runTicks, sp -> {
            seed();
            cast(sp, step, slot, id, viaKey, true);
        }));
        shots(m, step, cam, shots);
        // The dummy report runs six ticks before the run ends, but never earlier than four ticks
        // in. For example runTicks 24 reports at m + 18 and runTicks 280 at m + 274.
        at(m + Math.max(runTicks - 6, 4),
                mc -> server(mc, sp -> REPORT.put(step + "_dummy_end", dummyState(sp))));
        // The next step's reset lands at the returned value minus 14, which is m + runTicks - 4;
        // it clears label and so closes this step's logging window early.
        return m + runTicks + 10;
    }

    /**
     * Four Quincy M1 taps ten server ticks apart, with screenshots and a dummy report; the next
     * step starts 70 ticks later.
     */
    private static int gunM1(int m, String step, String cam, double dummyZ, int[] shots) {
        // Gun mode (swords false), with the dummy at the distance given by the caller.
        reset(m - 14, dummyZ, false);
        at(m, mc -> begin(mc, step, "m1", 60, sp -> {
            seed();
            BleachcraftModVariables.PlayerVariables v = BleachcraftModVariables.get(sp);
            ServerLevel level = sp.level();
            // Four taps, ten ticks apart
            for (int i = 0; i < 4; i++) {
                // Copies the loop index into a final local so each scheduled tap reports its own
                // number.
                int k = i;
                Runnable tap = () -> {
                    QuincyBasicCombatService.handleInput(sp, QuincyM1Payload.Action.START);
                    QuincyBasicCombatService.handleInput(sp, QuincyM1Payload.Action.RELEASE);
                    // Tap timing is measured from castTick, which begin() set just before this
                    // work ran, so tap 0 reports 0 and the scheduled taps about 10, 20 and 30.
                    REPORT.put(step + "_tap" + k, sp.level().getGameTime() - castTick);
                };
                // The first tap runs at once inside the server task; the rest are scheduled i*10
                // ticks later on the player's level.
                if (i == 0) tap.run();
                else KendoScheduler.runLater(level, i * 10, tap);
            }
            REPORT.put(step + "_mode", v.CurrentResurreccion);
        }));
        shots(m, step, cam, shots);
        // Registered before the next step's reset, which falls on the same tick m + 56, so the
        // dummy is read before it is reset.
        at(m + 56, mc -> server(mc, sp -> REPORT.put(step + "_dummy_end", dummyState(sp))));
        return m + 70;
    }

    /**
     * Holds melee input for 48 ticks in sword mode, with the same screenshot and dummy report
     * pattern as the gun taps.
     */
    private static int swordM1(int m, String step, String cam, double dummyZ, int[] shots) {
        reset(m - 14, dummyZ, true);
        // The begin work is empty because the swings come only from the held input scheduled
        // below.
        at(m, mc -> begin(mc, step, "sword_m1", 56, sp -> { }));
        // Melee input held for the first 48 ticks
        for (int k = 0; k < 48; k++) {
            // One event per client tick, and each queues its own server call, so the input is
            // reported as held on every one of those ticks.
            at(m + k, mc -> server(mc, sp -> MeleeCombatService.handleInput(sp, true)));
        }
        shots(m, step, cam, shots);
        // Runs two ticks before the next step's reset at m + 56.
        at(m + 54, mc -> server(mc, sp -> REPORT.put(step + "_dummy_end", dummyState(sp))));
        return m + 70;
    }

    /**
     * Casts the fanged strike in sword mode with the dummy 6 blocks out, then casts it again 23
     * ticks later.
     */
    private static int recast(int m, String step, String cam, boolean viaKey, int[] shots) {
        reset(m - 14, 6, true);
        at(m, mc -> begin(mc, step, "fanged_recast", 44, sp -> {
            seed();
            cast(sp, step, 4, "los_lobos_c", viaKey, true);
        }));
        // Recast 23 ticks in, releasing the yaw hold and keeping the cooldowns
        at(m + 23, mc -> {
            // Clearing the hold lets the player's yaw follow the move instead of being forced back
            // to 0 each tick.
            hold = null;
            server(mc, sp -> {
                // fresh false leaves the first cast's cooldowns in place, so the report shows how
                // the second press is handled while they run.
                cast(sp, step + "_recast", 4, "los_lobos_c", viaKey, false);
                // Records where the player stands relative to the origin, and the rounded server
                // yaw, when the second cast is made.
                REPORT.put(step + "_recast_landing", offset(sp) + " yaw " + Math.round(sp.getYRot()));
            });
        });
        shots(m, step, cam, shots);
        at(m + 40, mc -> server(mc, sp -> REPORT.put(step + "_dummy_end", dummyState(sp))));
        // Returns m + 54, so the next reset falls at m + 40 right after this step's dummy report,
        // which was registered first.
        return m + 54;
    }

    /**
     * Three carrera dashes 14 ticks apart in sword mode, each turned to the yaw of its leg toward
     * the lab point (2, -11).
     */
    private static int chain(int m, String step, String cam, boolean viaKey, int[] shots) {
        // The reset puts the dummy at dummyZ 0; the tp two ticks later moves it to the chain's
        // target point.
        reset(m - 14, 0, true);
        // Move the dummy to the lab point (2, -11) before the chain starts
        at(m - 12, mc -> {
            Vec3 o = origin;
            if (o != null) {
                // Lab (2, -11) becomes world (o.x − 2, o.z + 11) under the same flip that world()
                // uses, and yaw 180 turns the dummy to face the player.
                command(mc, String.format(Locale.ROOT, "tp @e[tag=%s] %.2f %.2f %.2f 180 0",
                        DUMMY, o.x - 2, o.y, o.z + 11));
            }
        });
        // Three dashes 14 ticks apart, each held at its leg's yaw
        for (int i = 0; i < 3; i++) {
            final int leg = i;
            at(m + leg * 14, mc -> {
                // The client-side hold keeps the camera and the model at the leg yaw between
                // dashes.
                hold = CHAIN_YAW[leg];
                Runnable press = () -> server(mc, sp -> {
                    // The server rotation is set before the cast so the dash leaves along the
                    // leg's direction.
                    sp.setYRot(CHAIN_YAW[leg]);
                    sp.setYHeadRot(CHAIN_YAW[leg]);
                    sp.yBodyRot = CHAIN_YAW[leg];
                    if (leg == 0) seed();
                    // Only the first dash starts fresh; the later dashes keep the cooldowns from
                    // the earlier ones.
                    cast(sp, step + "_dash" + leg, 1, "los_lobos_g", viaKey, leg == 0);
                    REPORT.put(step + "_dash" + leg + "_from", offset(sp));
                });
                // The first leg goes through begin(), which labels the step, opens the logging
                // window and records castTick; legs 1 and 2 only press on the server.
                if (leg == 0) begin(mc, step, "carrera_chain", 60, sp -> {
                    sp.setYRot(CHAIN_YAW[0]);
                    sp.setYHeadRot(CHAIN_YAW[0]);
                    sp.yBodyRot = CHAIN_YAW[0];
                    seed();
                    cast(sp, step + "_dash0", 1, "los_lobos_g", viaKey, true);
                });
                else press.run();
            });
            // Eight ticks after each dash, the player's position relative to the origin is logged
            // as that leg's end point.
            at(m + leg * 14 + 8, mc -> server(mc,
                    sp -> REPORT.put(step + "_dash" + leg + "_to", offset(sp))));
        }
        shots(m, step, cam, shots);
        at(m + 56, mc -> server(mc, sp -> REPORT.put(step + "_dummy_end", dummyState(sp))));
        return m + 70;
    }

    // -----------------------------------------------------------------------------------------
    // Timeline primitives
    // -----------------------------------------------------------------------------------------

    private static void begin(Minecraft mc, String step, String move, int runTicks, Consumer<ServerPlayer> work) {
        // The label, move and castTick are set on the client at once; the server task below sets
        // castTick later, so anything that runs before it reports the time as unknown.
        label = step;
        castMove = move;
        castTick = Long.MIN_VALUE;
        // The window counts client ticks from now, so per-tick logging covers runTicks ticks
        // unless a reset clears label first.
        logFrom = ticks;
        logTo = ticks + runTicks;
        server(mc, sp -> {
            fillRei(sp);
            // Reiryoku is filled and the ability lock cleared before castTick is recorded, and
            // castTick is set before work runs, so all work timing is relative to this server
            // tick.
            CombatControlService.clearAbilityLock(sp);
            castTick = sp.level().getGameTime();
            REPORT.put(step + "_server_tick", castTick);
            work.accept(sp);
        });
    }

    /**
     * Casts a staged move on the server and records the outcome under name + "_cast"; fresh only
     * matters on the key path, where it clears cooldowns first.
     */
    private static void cast(ServerPlayer sp, String name, int slot, String id, boolean viaKey, boolean fresh) {
        if (viaKey) {
            if (fresh) clearCooldowns(sp);
            // The key path goes through the staged-move dispatcher and then reads the remaining
            // cooldown in the domain the move server reports for this id and slot.
            boolean staged = ResurreccionMoveDispatcher.onStagedMove(sp, slot);
            String domain = LosLobosMovesServer.cooldownDomain(sp, id);
            int cooldown = BattleHotbarCooldownService.remainingTicks(sp, domain, BattleHotbarSlots.stagedSlot(slot));
            REPORT.put(name + "_cast", "onStagedMove(" + slot + ") handled " + staged + ", " + domain
                    + " cooldown " + cooldown);
        } else {
            // The direct path calls tryUse with the staged slot and records the string form of its
            // result.
            REPORT.put(name + "_cast",
                    LosLobosMovesServer.tryUse(sp, BattleHotbarSlots.stagedSlot(slot), id).toString());
        }
    }

    private static void clearCooldowns(ServerPlayer sp) {
        // Clears the gun, sword and mode cooldown domains and the global hotbar buffer.
        BattleHotbarCooldownService.clear(sp, "arrancar_los_lobos_gun");
        BattleHotbarCooldownService.clear(sp, "arrancar_los_lobos_sword");
        BattleHotbarCooldownService.clear(sp, "arrancar_los_lobos_mode");
        BattleHotbarGlobalBuffer.clear(sp);
    }

    /** Schedules a screenshot at each tick offset, switching to the camera three ticks before. */
    private static void shots(int m, String step, String cam, int[] shots) {
        // The name gets a three-digit offset, so step "wolves_wide" at offset 4 becomes
        // "wolves_wide_t004".
        for (int dt : shots) {
            String name = String.format(Locale.ROOT, "%s_t%03d", step, dt);
            // The camera switches three ticks early so the stand is the camera entity before the
            // frame is captured; an offset below 3 switches before the step starts.
            view(m + dt - 3, cam);
            at(m + dt, mc -> shot(mc, name, step, cam, dt));
        }
    }

    /**
     * Schedules the reset that puts the player, the dummy and the player's combat state back into
     * a known layout before a step.
     */
    private static void reset(int tick, double dummyZ, boolean swords) {
        at(tick, mc -> {
            // An empty label stops log(), and hold 0 keeps the player facing +Z, toward the dummy.
            label = "";
            hold = 0f;
            Vec3 o = origin;
            // Nothing is reset before the arena has set origin.
            if (o == null) return;
            // The commands are queued on the server ahead of the server task below, so the
            // teleports happen before the state is cleared.
            command(mc, String.format(Locale.ROOT, "tp Dev %.2f %.2f %.2f 0 0", o.x, o.y, o.z));
            // The dummy stands dummyZ blocks in front of the player at yaw 180, facing back toward
            // the player.
            command(mc, String.format(Locale.ROOT, "tp @e[tag=%s] %.2f %.2f %.2f 180 0",
                    DUMMY, o.x, o.y, o.z + dummyZ));
            command(mc, "effect clear @e[tag=" + DUMMY + "]");
            // Restores health to 1000 and zeroes the motion the dummy picked up in the previous
            // step.
            command(mc, "data merge entity @e[tag=" + DUMMY + ",limit=1] {Health:1000f,Motion:[0d,0d,0d]}");
            server(mc, sp -> {
                BleachcraftModVariables.PlayerVariables v = BleachcraftModVariables.get(sp);
                v.ModeMeter = 600;
                v.syncPlayerVariables(sp);
                LosLobosMovesServer.clearRuntimeState(sp);
                // The release is switched on only if it is off, and sword mode is changed only
                // when it differs from the mode this step needs.
                if (!LosLobosResurreccionServer.isActive(sp)) LosLobosResurreccionServer.setActive(sp, true);
                if (LosLobosResurreccionServer.isSwordMode(sp) != swords)
                    LosLobosResurreccionServer.setSwordMode(sp, swords);
                CombatControlService.clearAbilityLock(sp);
                CombatControlService.clearMovementLock(sp);
                LivingEntity dummy = dummy(sp);
                // The player's state is still reset when no tagged dummy is found within range.
                if (dummy == null) return;
                CombatControlService.clearType(dummy, CombatControlType.HARD_CC);
                CombatControlService.clearMovementLock(dummy);
                dummy.resetFallDistance();
            });
        });
    }

    /**
     * Builds the arena around the player's current block and spawns the target dummy, storing
     * origin once both exist.
     */
    private static void arena(Minecraft mc) {
        command(mc, "time set noon");
        command(mc, "weather clear");
        command(mc, "difficulty normal");
        command(mc, "gamerule doDaylightCycle false");
        command(mc, "gamerule doMobSpawning false");
        // Removes dummies, Vindicators and armor stands left by an earlier run before new ones are
        // spawned and the cameras are summoned.
        command(mc, "kill @e[tag=" + DUMMY + "]");
        command(mc, "kill @e[type=vindicator]");
        command(mc, "kill @e[type=armor_stand]");
        server(mc, sp -> {
            // The origin is the center of the player's block column, one block above the grass
            // layer.
            Vec3 o = new Vec3(Math.floor(sp.getX()) + 0.5, FLOOR_Y + 1, Math.floor(sp.getZ()) + 0.5);
            MinecraftServer server = sp.level().getServer();
            CommandSourceStack src = server.createCommandSourceStack().withSuppressedOutput();
            int x = (int) Math.floor(o.x);
            int z = (int) Math.floor(o.z);
            // The floor is 81 by 101 blocks and reaches 70 blocks toward +Z but only 30 toward −Z,
            // so there is more room in front of the player than behind.
            server.getCommands().performPrefixedCommand(src,
                    String.format(Locale.ROOT, "fill %d %d %d %d %d %d minecraft:grass_block",
                            x - 40, FLOOR_Y, z - 30, x + 40, FLOOR_Y, z + 70));
            // Fills with air the 24 blocks above the floor over the same area.
            server.getCommands().performPrefixedCommand(src,
                    String.format(Locale.ROOT, "fill %d %d %d %d %d %d minecraft:air",
                            x - 40, FLOOR_Y + 1, z - 30, x + 40, FLOOR_Y + 24, z + 70));
            sp.teleportTo(sp.level(), o.x, o.y, o.z, Set.of(), 0f, 0f, false);
            // Allow vanilla mobs, then add a goal-less, immobile Vindicator as the target dummy
            sp.level().getGameRules()
                    .set(BleachcraftGameRules.DISABLE_VANILLA_MOBS.get(), false, server);
            Vindicator dummy = EntityTypes.VINDICATOR.create(sp.level(), EntitySpawnReason.COMMAND);
            if (dummy != null) {
                // With every goal removed and movement speed 0, the Vindicator stands still and
                // only reacts to what hits it.
                dummy.goalSelector.removeAllGoals(goal -> true);
                dummy.targetSelector.removeAllGoals(goal -> true);
                dummy.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0);
                dummy.setSilent(true);
                dummy.setPersistenceRequired();
                dummy.addTag(DUMMY);
                dummy.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000);
                dummy.setHealth(1000);
                // The dummy spawns 10 blocks in front of the origin at yaw 180, facing the player.
                dummy.snapTo(o.x, o.y, o.z + 10, 180f, 0f);
                REPORT.put("dummy_spawned", sp.level().addFreshEntity(dummy));
            }
            // Set last, after the dummy is added, so any code that sees a non-null origin also
            // finds the arena built.
            origin = o;
        });
    }

    /**
     * Summons one invisible marker armor stand per CAMS entry and turns it toward its look target.
     */
    private static void cameras(Minecraft mc) {
        Vec3 o = origin;
        // This is thrown inside tick(), whose catch ends the run as failed.
        if (o == null) throw new IllegalStateException("The arena was not built");
        for (Map.Entry<String, double[][]> e : CAMS.entrySet()) {
            // The "ll_" name is what camera() matches against each stand's custom name when it
            // picks a camera.
            String name = "ll_" + e.getKey();
            Vec3 at = world(o, e.getValue()[0]);
            Vec3 look = world(o, e.getValue()[1]);
            // Summon the camera stand at its world position, then turn it to face the look target
            command(mc, String.format(Locale.ROOT,
                    "summon armor_stand %.3f %.3f %.3f {Invisible:1b,NoGravity:1b,Marker:1b,CustomName:\"%s\",CustomNameVisible:0b,Tags:[\"ll_cam\",\"%s\"]}",
                    at.x, at.y, at.z, name, name));
            // A tp with "facing" orients the stand, which then serves as the camera entity in
            // first-person view.
            command(mc, String.format(Locale.ROOT, "tp @e[tag=%s] %.3f %.3f %.3f facing %.3f %.3f %.3f",
                    name, at.x, at.y, at.z, look.x, look.y, look.z));
        }
    }

    /**
     * Lab x and z are negated and y is added. For example "side" (9, 2.2, -3) lands at (o.x − 9,
     * o.y + 2.2, o.z + 3).
     */
    private static Vec3 world(Vec3 o, double[] lab) {
        return new Vec3(o.x - lab[0], o.y + lab[1], o.z - lab[2]);
    }

    // -----------------------------------------------------------------------------------------
    // Client tick driver, frame capture, sound observation, abort-and-exit
    // -----------------------------------------------------------------------------------------

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        // Runs on every client tick: set-up on the first tick, then view forcing, camera and aim,
        // scheduled actions, logging and the finish check.
        if (OUTPUT.isEmpty() || finished) return;
        Minecraft mc = Minecraft.getInstance();
        // ticks does not advance until a world and integrated server exist, so every scheduled
        // tick counts from the first tick in the world.
        if (mc.level == null || mc.player == null || mc.getSingleplayerServer() == null) return;
        try {
            // Post-increment: set-up runs on the first tick and that same tick continues with t =
            // 1.
            if (ticks++ == 0) {
                Files.createDirectories(Path.of(OUTPUT));
                savedFov = mc.options.fov().get();
                savedFovEffect = mc.options.fovEffectScale().get();
                plan();
            }
            // Closes any screen and hides the HUD on every tick, so no menu or overlay shows up in
            // the screenshots.
            mc.gui.setScreen(null);
            if (!mc.gui.hud.isHidden()) mc.gui.hud.toggle();
            if (mc.options.cloudStatus().get() != CloudStatus.OFF) mc.options.cloudStatus().set(CloudStatus.OFF);
            if (mc.options.fov().get() != LAB_FOV) mc.options.fov().set(LAB_FOV);
            if (mc.options.fovEffectScale().get() != 0.0) mc.options.fovEffectScale().set(0.0);
            int t = ticks;
            // A VIEW entry is not expected before tick 0, so "third" is only a fallback.
            Map.Entry<Integer, String> view = VIEW.floorEntry(t);
            camera(mc, view == null ? "third" : view.getValue());
            // An aim sweep turns yaw, head and pitch; otherwise a held yaw also sets the body
            Float yaw = hold;
            // The aim function takes the tick relative to stepTick; a non-null result overrides
            // the yaw hold.
            float[] sweep = aim == null ? null : aim.apply(t - stepTick);
            if (sweep != null) {
                mc.player.setYRot(sweep[0]);
                mc.player.yHeadRot = sweep[0];
                mc.player.setXRot(sweep[1]);
            } else {
                if (yaw != null) {
                    mc.player.setYRot(yaw);
                    mc.player.yBodyRot = yaw;
                    mc.player.yHeadRot = yaw;
                }
                // Pitch is reset to level on every tick that has no sweep.
                mc.player.setXRot(0);
            }
            // Only actions registered for exactly this tick run, in the order they were
            // registered.
            List<Consumer<Minecraft>> now = EVENTS.get(t);
            if (now != null) {
                for (Consumer<Minecraft> e : now) e.accept(mc);
            }
            if (!label.isEmpty() && t >= logFrom && t <= logTo) log(mc);
            // Finishing needs end to be set, the tick to be past it, no screenshot pending and
            // more than 30 such ticks counted.
            if (end > 0 && t > end && pending == 0 && ++settle > 30) finish(mc, null);
            // At 18000 client ticks (15 minutes at 20 ticks a second) the run fails as timed out.
            if (t > 18000) throw new IllegalStateException("Audit timeout");
        } catch (Throwable throwable) {
            // Any exception or error here, including the timeout, ends the run with a failed
            // status.
            finish(mc, throwable);
        }
    }

    /**
     * Records the latest rendered frame's interpolated game time for the screenshot timing.
     */
    @SubscribeEvent
    public static void frame(RenderFrameEvent.Post event) {
        if (OUTPUT.isEmpty() || finished) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        lastFrameTime = mc.level.getGameTime()
                + mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
    }

    /** Records the move-related sounds played, with their tick relative to the cast and their
     * volume and pitch. */
    @SubscribeEvent
    public static void sound(PlaySoundEvent event) {
        // Ignores events without an original sound; the id must contain one of the listed
        // substrings to be kept.
        if (OUTPUT.isEmpty() || finished || event.getOriginalSound() == null) return;
        String id = String.valueOf(event.getOriginalSound().getIdentifier());
        if (!(id.contains("loslobos") || id.contains("swoosh") || id.contains("sonido")
                || id.contains("explode_midnight") || id.contains("unsheathe") || id.contains("cero"))) return;
        Minecraft mc = Minecraft.getInstance();
        // Client game time minus castTick, which the server recorded; the relative tick is "?"
        // until the cast is recorded.
        long now = mc.level == null ? 0 : mc.level.getGameTime();
        SoundInstance s = event.getOriginalSound();
        SOUNDS.add(String.format(Locale.ROOT, "%s t%s %s vol %.2f pitch %.2f", label,
                castTick == Long.MIN_VALUE ? "?" : String.valueOf(now - castTick), id,
                raw(s, "volume"), raw(s, "pitch")));
    }

    /** Reads an AbstractSoundInstance float field by reflection; NaN when it cannot be read. */
    private static float raw(Object sound, String field) {
        // getDeclaredField only looks at AbstractSoundInstance itself; a sound of another type
        // makes getFloat throw IllegalArgumentException, which becomes NaN.
        try {
            Field f = AbstractSoundInstance.class.getDeclaredField(field);
            f.setAccessible(true);
            return f.getFloat(sound);
        } catch (ReflectiveOperationException | ClassCastException | IllegalArgumentException ignored) {
            return Float.NaN;
        }
    }

    /**
     * Builds one per-tick log line: client animation data is read on this thread, then the server
     * task adds position, yaw, invulnerability and dummy state.
     */
    private static void log(Minecraft mc) {
        // The label is captured now because a reset may clear it before the server task runs.
        String step = label;
        HumanoidWeaponAnimations.Input input = HumanoidWeaponAnimations.capture(mc.player);
        // Gives the active clip and its age in ticks, for example "name@12", or "none".
        String clip = input.action() == null ? "none"
                : input.action().name() + "@" + (mc.level.getGameTime() - input.action().startTick());
        String casts = LosLobosMovesClient.debugSummary();
        String raw = lastRaw;
        server(mc, sp -> {
            // -1 means the cast has not been recorded yet.
            long t = castTick == Long.MIN_VALUE ? -1 : sp.level().getGameTime() - castTick;
            TICKS.computeIfAbsent(step, k -> new ArrayList<>()).add(String.format(Locale.ROOT,
                    "t%d dev %s yaw %.0f%s | %s | clip %s | %s | raw %s", t, offset(sp), sp.getYRot(),
                    sp.isInvulnerable() ? " INV" : "", dummyState(sp), clip, casts, raw));
        });
    }

    /**
     * Actions that share a tick are kept in a list and run in the order they were registered.
     */
    private static void at(int tick, Consumer<Minecraft> work) {
        EVENTS.computeIfAbsent(tick, k -> new ArrayList<>()).add(work);
    }

    /**
     * A second camera at the same tick replaces the first.
     */
    private static void view(int tick, String name) {
        VIEW.put(tick, name);
    }

    /**
     * Queues work on the integrated server thread and looks the player up by UUID when it runs; if
     * the player is gone, the work is skipped.
     */
    private static void server(Minecraft mc, Consumer<ServerPlayer> work) {
        IntegratedServer server = mc.getSingleplayerServer();
        UUID id = mc.player.getUUID();
        server.execute(() -> {
            ServerPlayer sp = server.getPlayerList().getPlayer(id);
            if (sp != null) work.accept(sp);
        });
    }

    /**
     * Runs the command as the server's own source with its output suppressed, queued behind any
     * earlier server work.
     */
    private static void command(Minecraft mc, String cmd) {
        IntegratedServer server = mc.getSingleplayerServer();
        server.execute(() -> server.getCommands()
                .performPrefixedCommand(server.createCommandSourceStack().withSuppressedOutput(), cmd));
    }

    /**
     * Runs every tick: uses the named stand within 96 blocks as a first-person camera, or falls
     * back to the player in third-person back view.
     */
    private static void camera(Minecraft mc, String name) {
        String tag = "ll_" + name;
        for (ArmorStand stand : mc.level.getEntitiesOfClass(ArmorStand.class,
                mc.player.getBoundingBox().inflate(96))) {
            if (stand.getCustomName() != null && stand.getCustomName().getString().equals(tag)) {
                mc.setCameraEntity(stand);
                mc.options.setCameraType(CameraType.FIRST_PERSON);
                return;
            }
        }
        mc.setCameraEntity(mc.player);
        mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
    }

    /**
     * Sets the player's reiryoku to 10000 and syncs it before each cast.
     */
    private static void fillRei(ServerPlayer sp) {
        BleachcraftModVariables.PlayerVariables v = BleachcraftModVariables.get(sp);
        v.CurrentReiryoku = 10000;
        v.syncPlayerVariables(sp);
    }

    /**
     * Puts the player on the origin and turns yaw, pitch, head and body to 0, facing +Z toward the
     * dummy.
     */
    private static void face(ServerPlayer sp) {
        Vec3 o = origin;
        if (o != null) sp.teleportTo(sp.level(), o.x, o.y, o.z, Set.of(), 0f, 0f, false);
        sp.setYRot(0f);
        sp.setXRot(0f);
        sp.setYHeadRot(0f);
        sp.yBodyRot = 0f;
    }

    /** Pins the server's cast-id counter so cast ids compare across runs. */
    private static void seed() {
        // A failed lookup is written to the report and the run carries on with the counter as it
        // was.
        try {
            Field f = LosLobosMovesServer.class.getDeclaredField("CAST_IDS");
            f.setAccessible(true);
            ((AtomicInteger) f.get(null)).set(SEED);
        } catch (ReflectiveOperationException reflectionFailure) {
            REPORT.put("seed_failure", String.valueOf(reflectionFailure));
        }
    }

    /**
     * Reports "0.00 0.00 0.00" when origin is not set yet.
     */
    private static String offset(ServerPlayer sp) {
        Vec3 o = origin;
        Vec3 v = o == null ? Vec3.ZERO : sp.position().subtract(o);
        return String.format(Locale.ROOT, "%.2f %.2f %.2f", v.x, v.y, v.z);
    }

    /**
     * Returns the first living entity within 80 blocks of the player that has the dummy tag, or
     * null if there is none.
     */
    private static LivingEntity dummy(ServerPlayer sp) {
        List<LivingEntity> found = sp.level().getEntitiesOfClass(LivingEntity.class,
                sp.getBoundingBox().inflate(80), e -> e.entityTags().contains(DUMMY));
        return found.isEmpty() ? null : found.getFirst();
    }

    /**
     * Formats health and position relative to the origin, then flags for hard CC, movement lock,
     * slowness and being off the ground; for example "hp 1000.0 at 0.00 0.00 10.00".
     */
    private static String dummyState(ServerPlayer sp) {
        LivingEntity dummy = dummy(sp);
        Vec3 o = origin;
        if (dummy == null || o == null) return "no dummy";
        Vec3 off = dummy.position().subtract(o);
        return String.format(Locale.ROOT, "hp %.1f at %.2f %.2f %.2f%s%s%s%s", dummy.getHealth(), off.x, off.y, off.z,
                CombatControlService.isHardCc(dummy) ? " CC" : "",
                CombatControlService.isMovementLocked(dummy) ? " LOCK" : "",
                dummy.hasEffect(MobEffects.SLOWNESS) ? " SLOW" : "",
                dummy.onGround() ? "" : " AIR");
    }

    // -----------------------------------------------------------------------------------------
    // Observation hooks called from the player and held-item rendering
    // -----------------------------------------------------------------------------------------

    public static void observeRaw(UUID player, String name, BoneSnapshots bones) {
        // Only the local player's bones are kept; the clip name is stored with the rotations.
        if (OUTPUT.isEmpty() || bones == null) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || !mc.player.getUUID().equals(player)) return;
        lastRaw = name + " " + bones(bones);
    }

    /**
     * Keeps the local player's bone rotations for the "final" field.
     */
    public static void observePlayer(UUID player, BoneSnapshots bones) {
        if (OUTPUT.isEmpty() || bones == null) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || !mc.player.getUUID().equals(player)) return;
        lastFinal = bones(bones);
    }

    /**
     * Marks which hand's item is being rendered and records that hand's grip frame, for the sword
     * or gun items only.
     */
    public static void observeHand(int entityId, HumanoidArm arm, ItemStack stack, Matrix4f pose) {
        // Cleared first, so an early return leaves no hand set and observeItem ignores items that
        // are not tracked.
        HAND.remove();
        if (OUTPUT.isEmpty() || stack == null) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.player.getId() != entityId) return;
        String kind = stack.is(BleachItems.COLMILLO_LOS_LOBOS_SWORD.get())
                ? "sword" : stack.is(BleachItems.RESURRECCION_LOS_LOBOS_GUN.get())
                ? "gun" : null;
        if (kind == null) return;
        // The key takes the form kind_side, for example "gun_right", which observeItem uses as its
        // HELD key.
        String side = arm == HumanoidArm.RIGHT ? "right" : "left";
        HAND.set(kind + "_" + side);
        // Grip origin (lab-frame pixels) and its y and z axes
        HELD.put("grip_" + side, kind + " " + framePx(pose, 0f, 0f, 0f) + " y" + frameDir(pose, 0f, 1f, 0f)
                + " z" + frameDir(pose, 0f, 0f, 1f));
    }

    /**
     * Clears the marker after a hand's item, so later item renders are not credited to that hand.
     */
    public static void endHand() {
        HAND.remove();
    }

    /**
     * Records points of the item currently being rendered under the hand set by observeHand.
     */
    public static void observeItem(Matrix4f pose) {
        String hand = HAND.get();
        if (hand == null || pose == null) return;
        // For swords, three model-space points along the item's y axis are recorded; for guns, the
        // root and the three axis directions.
        if (hand.startsWith("sword")) {
            HELD.put(hand, "root " + framePx(pose, 0f, 0f, 0f)
                    + " base " + framePx(pose, 0f, 0.5875f, 0f)
                    + " point " + framePx(pose, 0f, 1.93125f, 0.0125f));
        } else {
            HELD.put(hand, "root " + framePx(pose, 0f, 0f, 0f) + " x" + frameDir(pose, 1f, 0f, 0f)
                    + " y" + frameDir(pose, 0f, 1f, 0f) + " z" + frameDir(pose, 0f, 0f, 1f));
        }
    }

    /** Transforms a model-space point or direction of the current hand item into the player's lab
     * frame at this frame's interpolated body yaw. */
    private static double[] frameOf(Matrix4f pose, float x, float y, float z, boolean direction) {
        // Transforms a point or a direction by the pose and then converts it into the player's
        // frame with the interpolated body yaw.
        Minecraft mc = Minecraft.getInstance();
        Vector3f p = direction ? pose.transformDirection(new Vector3f(x, y, z))
                : pose.transformPosition(new Vector3f(x, y, z));
        // Uses the same partial tick for the yaw and the feet position, so both belong to the same
        // frame.
        float partial = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        float yaw = Mth.rotLerp(partial, mc.player.yBodyRotO, mc.player.yBodyRot);
        if (direction) return LosLobosMoveMath.dirToFrame(new Vec3(p.x(), p.y(), p.z()), yaw);
        Vec3 cam = mc.gameRenderer.mainCamera().position();
        Vec3 feet = mc.player.getPosition(partial);
        // The transformed position is added to the camera position to give a world point, which is
        // then expressed relative to the player's interpolated feet.
        return LosLobosMoveMath.toFrame(cam.add(p.x(), p.y(), p.z()), feet, yaw);
    }

    /**
     * Formats a frame point as pixel values at 16/0.9375 ≈ 17.07 per block, so a frame value of
     * 0.9375 prints as 16.00.
     */
    private static String framePx(Matrix4f pose, float x, float y, float z) {
        double[] f = frameOf(pose, x, y, z, false);
        double px = 16d / 0.9375d;
        return String.format(Locale.ROOT, "(%.2f %.2f %.2f)", f[0] * px, f[1] * px, f[2] * px);
    }

    private static String frameDir(Matrix4f pose, float x, float y, float z) {
        double[] f = frameOf(pose, x, y, z, true);
        // Prints the unit direction followed by its length; the 1e-9 floor keeps a zero vector
        // from dividing by zero.
        double len = Math.max(1e-9, Math.sqrt(f[0] * f[0] + f[1] * f[1] + f[2] * f[2]));
        return String.format(Locale.ROOT, "(%.3f %.3f %.3f |%.3f)", f[0] / len, f[1] / len, f[2] / len, len);
    }

    /**
     * Lists the rotations of the four biped bones in whole degrees, for example "bipedHead(0 45
     * 0)"; bones that are missing are skipped.
     */
    private static String bones(BoneSnapshots bones) {
        StringBuilder out = new StringBuilder();
        for (String name : new String[]{"bipedRightArm", "bipedLeftArm", "bipedHead", "bipedBody"}) {
            bones.get(name).ifPresent(b -> out.append(String.format(Locale.ROOT, "%s(%.0f %.0f %.0f) ",
                    name, Math.toDegrees(b.getRotX()), Math.toDegrees(b.getRotY()), Math.toDegrees(b.getRotZ()))));
        }
        return out.toString().trim();
    }

    /**
     * Stores this shot's metadata and requests the screenshot; pending stays raised until the
     * callback returns.
     */
    private static void shot(Minecraft mc, String name, String step, String cam, int dt) {
        shotCount++;
        pending++;
        Map<String, Object> frame = new LinkedHashMap<>();
        frame.put("name", name);
        frame.put("step", step);
        frame.put("move", castMove);
        frame.put("camera", cam);
        frame.put("planned_t", dt);
        // Time since the cast from the last frame, rounded to 3 decimals; for example a frame time
        // of 1234.5 with castTick 1230 gives 4.5.
        frame.put("t", castTick == Long.MIN_VALUE ? Double.NaN
                : Math.round((lastFrameTime - castTick) * 1000.0) / 1000.0);
        HumanoidWeaponAnimations.Input input = HumanoidWeaponAnimations.capture(mc.player);
        // Gives the model family with the active clip, its age and its duration, such as
        // "t=12/40", or "none".
        frame.put("model", input.family() + " " + (input.action() == null ? "none"
                : input.action().name() + " t=" + (mc.level.getGameTime() - input.action().startTick()) + "/"
                + input.action().durationTicks()));
        frame.put("raw", lastRaw);
        frame.put("final", lastFinal);
        // A sorted copy, so the frame keeps its values after HELD is cleared.
        frame.put("held", new TreeMap<>(HELD));
        // Cleared after reading so each screenshot reports only grips observed since the last one
        HELD.clear();
        frame.put("casts", LosLobosMovesClient.debugSummary());
        // Judging screen values and the judging view are added only when the client returns them.
        float[] judging = LosLobosJudgingScreen.debugValues();
        if (judging != null) {
            frame.put("judging_screen", Arrays.toString(judging));
        }
        LosLobosMovesClient.JudgingView view = LosLobosMovesClient.judging();
        if (view != null) {
            frame.put("judging_view", String.format(Locale.ROOT,
                    "t %.2f grade %.3f form %.3f shatter %.3f frozen lines %d",
                    view.t(), view.post().grade(), view.post().form(),
                    view.post().shatter(), view.frozenLines().size()));
        }
        FRAMES.add(frame);
        // The callback is sent back to the client thread, where it records the result and lowers
        // pending.
        Screenshot.grab(Path.of(OUTPUT).toFile(), name + ".png", mc.gameRenderer.mainRenderTarget(), 1,
                message -> mc.execute(() -> {
                    SHOTS.add(name + ": " + message.getString());
                    pending--;
                }));
    }

    /**
     * Marks the run finished, builds and writes the report, then stops the client; it runs for
     * both a finished run and a failure.
     */
    private static void finish(Minecraft mc, Throwable failure) {
        finished = true;
        REPORT.put("status", failure == null ? "done" : "failed");
        if (failure != null) {
            REPORT.put("failure", failure.toString());
            BleachcraftMod.LOGGER.error("Los Lobos moves audit", failure);
        }
        REPORT.put("batch", LosLobosVfxBatch.enabled() ? "on" : "OFF");
        REPORT.put("ceros", LosLobosCeros.enabled() ? "on" : "OFF");
        REPORT.put("judging_screen", LosLobosJudgingScreen.enabled()
                ? "on" : "OFF");
        REPORT.put("shots", shotCount);
        REPORT.put("frames", FRAMES);
        REPORT.put("sounds", SOUNDS);
        REPORT.put("ticks", TICKS);
        REPORT.put("screenshots", SHOTS);
        try {
            // Restoring the options is wrapped so a failure here cannot stop the report from being
            // written.
            if (savedFov > 0) mc.options.fov().set(savedFov);
            if (savedFovEffect >= 0) mc.options.fovEffectScale().set(savedFovEffect);
        } catch (RuntimeException ignored) {
        }
        try {
            Files.createDirectories(Path.of(OUTPUT));
            // NaN can appear in the "t" and volume fields, so special floating point values must
            // be allowed for the JSON to serialize.
            Files.writeString(Path.of(OUTPUT).resolve("loslobos-moves-audit.json"),
                    new GsonBuilder().setPrettyPrinting().serializeSpecialFloatingPointValues()
                            .create().toJson(REPORT));
        } catch (Exception reportFailure) {
            BleachcraftMod.LOGGER.error("Los Lobos moves audit report", reportFailure);
        }
        // The client stops even if writing the report failed; that error is only logged.
        mc.stop();
    }
}
