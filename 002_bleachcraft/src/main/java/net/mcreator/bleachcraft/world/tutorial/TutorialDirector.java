package net.mcreator.bleachcraft.world.tutorial;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.characterflow.CharacterFlowService;
import net.mcreator.bleachcraft.entity.DimensionalPortalEntity;
import net.mcreator.bleachcraft.entity.ProceduralHollowEntity;
import net.mcreator.bleachcraft.inventory.BleachInventoryService;
import net.mcreator.bleachcraft.network.TutorialActionPayload;
import net.mcreator.bleachcraft.network.TutorialCuePayload;
import net.mcreator.bleachcraft.network.TutorialMusicCue;
import net.mcreator.bleachcraft.portal.PortalType;
import net.mcreator.bleachcraft.registry.BleachEntities;
import net.mcreator.bleachcraft.registry.BleachItems;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.mcreator.bleachcraft.souls.Souls;
import net.mcreator.bleachcraft.souls.SoulsTuning;
import net.mcreator.bleachcraft.weapon.WeaponDrawService;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.mcreator.bleachcraft.world.inner.HoloWalls;
import net.mcreator.bleachcraft.worldgen.tutorial.TutorialIslandLayout;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jspecify.annotations.Nullable;

/**
 * Runs a player through their own copy of the tutorial island: the scripted
 * scenes, the katana pick-up, the fights and the endings.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class TutorialDirector {
    /** Which step of the tutorial the player is on, by name. */
    public static final String STEP_KEY = "bc_tutorial_step";

    /** Reward levels waiting to be paid when the tutorial ends. */
    public static final String REWARD_KEY = "bc_tutorial_reward_levels";

    /** Set once the Yume souls have been paid, so they are paid only once. */
    public static final String YUME_PAID_KEY = "bc_tutorial_yume_souls_paid";

    /** The UUID of the player a tutorial entity was placed for. */
    public static final String OWNER_KEY = "bc_tutorial_owner";

    public static final int REWARD_LEVELS = 3;

    /** In schedule order. */
    public enum Step {
        /**
         * start() compares ordinals, so this order is part of the behaviour. Inserting or moving a
         * constant changes which steps count as past HOLLOW_TALK.
         */
        OPENING,
        WEAPON_TALK,
        WEAPON,
        HOLLOW_TALK,
        FISHBONE,
        PRESSURE_TALK,
        GILLIAN,
        SOMEBODY_TALK,
        YUME,
        ENDING_WON,
        ENDING_LOST,
        ROAM;

        /** Unknown names, and OPENING, resume at WEAPON_TALK. */
        static Step named(String name) {
            for (Step step : values()) {
                if (step.name().equalsIgnoreCase(name)) return step == OPENING ? WEAPON_TALK : step;
            }
            return WEAPON_TALK;
        }
    }

    // --- where things happen, inside the copy ---

    /** Where the katana is placed. */
    static final Vec3 KATANA = new Vec3(-11.5, 97.0, 136.5);

    /** Where the first fight is. */
    static final Vec3 COURTYARD_1 = new Vec3(-3.5, 90.0, 80.5);

    /** Where the second fight is. */
    static final Vec3 COURTYARD_2 = new Vec3(-15.5, 107.0, -23.5);

    /** Where the third fight and the parting are. */
    static final Vec3 COURTYARD_3 = new Vec3(-16.5, 128.0, -124.5);

    /** How far south of a yard its checkpoint lies. */
    static final double CHECKPOINT_BACK = 12.0;

    /** How close to a yard's middle the player must come to start its fight. */
    static final double ARRIVE_RADIUS = 20.0;
    static final double ARRIVE_HEIGHT = 10.0;

    /** The same two distances for the Menos yard, which is larger. */
    static final double MENOS_BACK = 22.0;
    static final double MENOS_RADIUS = 28.0;

    // --- timing, in ticks ---

    static final int OPENING_DELAY = 10;
    static final int AWAKE_DELAY = 10;
    static final int TALK_DELAY = 30;
    static final int SLAIN_DELAY = 60;
    static final int GATE_STARTUP = 5;
    static final int GATE_OPEN = 75;
    static final int GATE_CLOSE = 20;
    static final int STEP_OUT = 25;
    static final int FALL_OUT = 10;
    static final int FALL_HOLD = 20;
    static final int FALL_IN = 25;
    static final int RETRY_DELAY = 60;
    static final int PICK_UP_TICKS = 40;
    /** How many ticks into the pick-up the katana is taken into the hand. */
    static final int PICK_UP_GRIP = 17;
    static final int GATE_SOUND_EVERY = 50;
    static final float GATE_SOUND_VOLUME = 1.0f;

    /**
     * Keyed by player UUID, so a player has at most one session.
     */
    private static final Map<UUID, Session> SESSIONS = new ConcurrentHashMap<>();
    /**
     * Holds the UUIDs of entities own() registered during this server run. onJoin admits tagged
     * entities only if they are listed here.
     */
    private static final Set<UUID> PLACED = ConcurrentHashMap.newKeySet();
    /**
     * This is incremented for every scene played, for all players. A SCENE_DONE must echo the
     * current value or it is ignored.
     */
    private static int nextToken = 1;

    // --- the wall ---

    static final int WALL_TINT = 9427199;
    /** How far past the wall a player may get before being brought back. */
    static final double RESCUE_MARGIN = 4.0;
    static final double WALL_INSET = 0.6;
    static final int WALL_HEIGHT = 150;
    /** A fight's yard, measured from its middle. */
    static final double YARD_HALF_X = 42.0;
    static final double YARD_NORTH = 42.0;
    static final double YARD_SOUTH = 30.0;

    private TutorialDirector() {}

    // --- lifecycle -------------------------------------------------------

    /** Starts the tutorial from its first step. */
    public static void begin(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        // The tutorial starts at WEAPON_TALK, not OPENING.
        data.putString(STEP_KEY, Step.WEAPON_TALK.name());
        // YUME_PAID_KEY is kept, so souls already paid stay paid on a new run.
        data.remove(REWARD_KEY);
        Session session = SESSIONS.remove(player.getUUID());
        if (session != null) session.clear();
        send(player, TutorialCuePayload.reset());
    }

    /** Leaves the copy behind, keeping nothing of it. */
    public static void forget(ServerPlayer player) {
        Session session = SESSIONS.remove(player.getUUID());
        if (session != null) session.clear();
        player.getPersistentData().remove(STEP_KEY);
        player.getPersistentData().remove(REWARD_KEY);
        if (player.connection != null) {
            send(player, TutorialCuePayload.reset());
            PacketDistributor.sendToPlayer(player, TutorialBarrierPayload.NONE);
        }
    }

    public static Step step(ServerPlayer player) {
        return Step.named(player.getPersistentData().getStringOr(STEP_KEY, Step.WEAPON_TALK.name()));
    }

    /** Called when the tutorial ends. Pays whatever was earned. */
    public static void payReward(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        int levels = data.getIntOr(REWARD_KEY, 0);
        // The reward and step are removed before any check, so a second call finds 0 levels and
        // pays nothing.
        data.remove(REWARD_KEY);
        data.remove(STEP_KEY);
        // With no reward levels nothing is paid, even if the souls were never paid. The number of
        // levels only decides whether to pay, not how much.
        if (levels <= 0) return;
        // The Yume souls are paid at most once.
        if (data.getBooleanOr(YUME_PAID_KEY, false)) return;
        data.putBoolean(YUME_PAID_KEY, true);
        Souls.add(player, yumeSouls());
    }

    static long yumeSouls() {
        return SoulsTuning.yumeReward(1);
    }

    // --- geometry --------------------------------------------------------

    /** A point in the copy in a slot. */
    static Vec3 on(int slot, Vec3 point) {
        // Copies sit 2048 blocks apart along x, with slot 0 at the given coordinates. For example,
        // the katana in slot 3 is at x = -11.5 + 6144 = 6132.5.
        return point.add(slot * 2048.0, 0, 0);
    }

    /** The same position, moved from one copy to another. */
    static Vec3 sameSpotOn(int slot, int from, Vec3 at) {
        // The shift is the difference of the slots. For example, moving from slot 2 to slot 0
        // lowers x by 4096.
        return at.add((slot - from) * 2048.0, 0, 0);
    }

    /** Where a player re-enters a yard: south of its middle. */
    static Vec3 checkpoint(int slot, Vec3 courtyard) {
        // COURTYARD_2 is matched by identity, so only the constant itself gets the Menos distance.
        // For example, COURTYARD_1's checkpoint is at z 80.5 + 12 = 92.5, and COURTYARD_2's is at
        // z -23.5 + 22 = -1.5.
        return on(slot, courtyard.add(0, 0, courtyard == COURTYARD_2 ? MENOS_BACK : CHECKPOINT_BACK));
    }

    static double arriveRadius(Vec3 courtyard) {
        // This uses the same identity test as checkpoint: only the COURTYARD_2 constant gets 28.
        return courtyard == COURTYARD_2 ? MENOS_RADIUS : ARRIVE_RADIUS;
    }

    /** Where a step puts the player in a given copy. */
    public static Vec3 checkpointOf(int slot, Step step) {
        return respawnFor(slot, step);
    }

    /** Where a step puts the player when the story resumes there, and where
     *  they return after dying during it. */
    static Vec3 respawnFor(int slot, Step step) {
        return switch (step) {
            // Every step before the first fight returns to the island's spawn.
            case OPENING, WEAPON_TALK -> TutorialIslandLayout.get().spawn(slot);
            case WEAPON, HOLLOW_TALK -> TutorialIslandLayout.get().spawn(slot);
            case FISHBONE, PRESSURE_TALK -> checkpoint(slot, COURTYARD_1);
            case GILLIAN, SOMEBODY_TALK -> checkpoint(slot, COURTYARD_2);
            case YUME, ENDING_WON, ENDING_LOST, ROAM -> checkpoint(slot, COURTYARD_3);
        };
    }

    /** Which way the player faces at a step's respawn point. */
    static float yawFor(Step step) {
        return switch (step) {
            case OPENING, WEAPON_TALK, WEAPON, HOLLOW_TALK -> TutorialIslandLayout.get().spawnYaw();
            // Yaw 180 faces -z, toward the yard that the checkpoint lies south of.
            default -> 180f;
        };
    }

    static boolean near(Vec3 at, Vec3 point, double radius, double height) {
        double dx = at.x - point.x, dz = at.z - point.z;
        // The horizontal distance is checked as a circle, compared squared to avoid a root; the
        // height is a separate band of plus or minus height. For example, exactly 20 blocks out
        // gives 400 <= 400, which counts as inside.
        return dx * dx + dz * dz <= radius * radius && Math.abs(at.y - point.y) <= height;
    }

    /** The yaw that faces from one point toward another. */
    static float yawToward(Vec3 from, Vec3 to) {
        // Minecraft yaw 0 faces +z, while atan2 measures from +x, hence the 90 degree shift. For
        // example, a target due south gives atan2(1, 0) = 90 degrees, so yaw 0.
        return (float) (Mth.atan2(to.z - from.z, to.x - from.x) * Mth.RAD_TO_DEG) - 90f;
    }

    // --- one player's run ------------------------------------------------

    private static final class Session {
        final UUID player;
        final int slot;
        Step step;

        /** Where in that step: fighting, winning, falling. */
        int beat;

        int timer;
        @Nullable TutorialScript scene;
        int sceneToken;

        /** Counting down a fade out and back. */
        int fall;
        /** This fade is from the wall, not a defeat: only move the player. */
        boolean rescue;
        /** What the barrier was last told: sent on change, not every tick. */
        @Nullable TutorialBarrierPayload wallSent;

        /** Counting down before a fight may start again. */
        int retry;
        /** Counting down the pick-up. */
        int pickUp;
        /** When to repeat the gate's roar. */
        int gateSound;

        /** What is in the world for this player alone. Null when absent. */
        @Nullable TutorialKatanaEntity katana;
        @Nullable LivingEntity enemy;
        @Nullable DimensionalPortalEntity gate;
        @Nullable Mob yume;

        /** The guide block last sent, so it is sent only on change. */
        @Nullable BlockPos guideSent;
        boolean guideKnown;

        Session(UUID player, int slot, Step step) {
            this.player = player;
            this.slot = slot;
            this.step = step;
        }

        List<Entity> placed() {
            List<Entity> all = new ArrayList<>();
            if (katana != null) all.add(katana);
            if (enemy != null) all.add(enemy);
            if (gate != null) all.add(gate);
            if (yume != null) all.add(yume);
            return all;
        }

        /**
         * Each entity leaves PLACED before it is discarded, so onJoin would refuse it if it were
         * loaded back. Entities already removed are not discarded again.
         */
        void clear() {
            for (Entity entity : placed()) {
                PLACED.remove(entity.getUUID());
                if (!entity.isRemoved()) entity.discard();
            }
            katana = null;
            enemy = null;
            gate = null;
            yume = null;
        }

        /** Whether the player takes no damage right now. */
        boolean sheltered() {
            // For YUME, only beats 1 and 2 are sheltered; beat 0 and beats from 3 on are not. Even
            // a sheltered player still takes /kill and void damage (see onIncomingDamage).
            return scene != null || fall > 0 || step == Step.OPENING
                    || step == Step.WEAPON_TALK || step == Step.ENDING_WON || step == Step.ENDING_LOST
                    || (step == Step.YUME && beat > 0 && beat < 3);
        }

        /** Whether the enemies are held still right now. */
        boolean still() {
            // This is narrower than sheltered(). WEAPON_TALK and Yume's beats 1 to 2 do not freeze
            // enemies.
            return scene != null || fall > 0 || step == Step.ENDING_LOST || step == Step.ENDING_WON;
        }
    }

    // --- clocks ----------------------------------------------------------

    private static void send(ServerPlayer player, TutorialCuePayload cue) {
        PacketDistributor.sendToPlayer(player, cue);
        // A reset drops the client's guide, so the next one has to be sent
        // even if it names the same block.
        if (cue.kind() == TutorialCuePayload.Kind.RESET) {
            Session session = SESSIONS.get(player.getUUID());
            if (session != null) session.guideKnown = false;
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.level().isClientSide()) return;

        Session session = SESSIONS.get(player.getUUID());
        boolean active = TutorialIslandService.isOnIsland(player)
                && !player.isSpectator() && player.isAlive()
                && !CharacterFlowService.isOpen(player)
                && CharacterFlowService.inTutorial(player);
        if (!active) {
            // A dead player keeps the session until the respawn clears it.
            if (session != null && player.isAlive()) end(player, session);
            return;
        }

        if (session == null) {
            session = start(player);
            if (session == null) return;
        }

        try {
            tick(player, session);
            // Only if nothing ended the session above.
            if (SESSIONS.get(player.getUUID()) == session) updateGuide(player, session);
        } catch (RuntimeException failure) {
            BleachcraftMod.LOGGER.warn("Tutorial step {} failed for {}",
                    session.step, player.getGameProfile().name(), failure);
            // Any runtime failure in a step ends the session. The saved step is kept, so the next
            // active tick starts a new session from that step.
            end(player, session);
        }
    }

    private static @Nullable Session start(ServerPlayer player) {
        int slot = TutorialIslandService.slot(player);
        Step step = step(player);
        Session session = new Session(player.getUUID(), slot, step);
        SESSIONS.put(player.getUUID(), session);

        // Bring the player onto their own copy if they stand on another one.
        int standing = TutorialIslandLayout.get().slotAt(player.getBlockX());
        // With shared instancing and slot 0 as the player's copy, a player standing on another
        // copy keeps their exact spot, shifted onto slot 0. Only their respawn is moved.
        if (standing > 0 && slot == 0 && TutorialInstancing.shared()) {
            // Shared copy: keep the same spot, moved onto slot 0.
            TutorialIslandService.send(player, sameSpotOn(slot, standing, player.position()), player.getYRot());
            TutorialIslandService.setRespawn(player, respawnFor(slot, step), yawFor(step));
        } else if (standing != slot) {
            TutorialIslandService.send(player, respawnFor(slot, step), yawFor(step));
        } else {
            // A player already on their own copy stays where they stand; only the respawn is set.
            TutorialIslandService.setRespawn(player, respawnFor(slot, step), yawFor(step));
        }

        enter(player, session, step);
        TutorialMusicCue.send(player, "arrival");
        // Past the hollow lecture the controls have already been shown.
        if (step.ordinal() > Step.HOLLOW_TALK.ordinal()) {
            send(player, TutorialCuePayload.controls(0));
        }
        // A run resumed at ENDING_WON skips the YUME_FALLS scene and goes straight to roaming.
        if (step == Step.ROAM || step == Step.ENDING_WON) roam(player, session);
        return session;
    }

    private static void end(ServerPlayer player, Session session) {
        // The two-argument remove drops the entry only if it still maps to this session, so a
        // newer session for the same player is left alone.
        SESSIONS.remove(player.getUUID(), session);
        session.clear();
        // With no connection, no packets are sent; the entities are still cleared above.
        if (player.connection == null) return;
        send(player, TutorialCuePayload.reset());
        // The client's barrier is only cleared if one was ever sent.
        if (session.wallSent != null) {
            PacketDistributor.sendToPlayer(player, TutorialBarrierPayload.NONE);
            session.wallSent = null;
        }
    }

    private static void enter(ServerPlayer player, Session session, Step step) {
        // The opening is never replayed.
        if (step == Step.OPENING) step = Step.WEAPON_TALK;
        session.step = step;
        session.beat = 0;
        session.scene = null;
        session.timer = switch (step) {
            case OPENING -> OPENING_DELAY;
            case WEAPON_TALK -> AWAKE_DELAY;
            case PRESSURE_TALK, SOMEBODY_TALK -> SLAIN_DELAY;
            default -> TALK_DELAY;
        };
        player.getPersistentData().putString(STEP_KEY, step.name());
    }

    private static void tick(ServerPlayer player, Session session) {
        // hold runs first, so the enemy's AI matches still() before any step logic this tick,
        // including a fade that returns early.
        hold(session);
        // During a fade, neither the step logic nor the wall runs.
        if (session.fall > 0) {
            tickFall(player, session);
            return;
        }
        // The wall is neither shown nor enforced while a scene plays.
        if (session.scene == null) holoWall(player, session);

        switch (session.step) {
            case OPENING -> talk(player, session, TutorialScript.OPENING);

            case WEAPON_TALK -> {
                ensureKatana(player, session);
                talk(player, session, TutorialScript.WEAPON);
            }

            case WEAPON -> {
                if (session.pickUp > 0) tickPickUp(player, session);
                else ensureKatana(player, session);
            }

            case HOLLOW_TALK -> talk(player, session, TutorialScript.HOLLOW);
            case FISHBONE -> fight(player, session, COURTYARD_1, false);

            case PRESSURE_TALK -> talk(player, session, TutorialScript.PRESSURE);

            case GILLIAN -> fight(player, session, COURTYARD_2, true);

            case SOMEBODY_TALK -> talk(player, session, TutorialScript.SOMEBODY);

            case YUME -> TutorialYume.tick(player, session.slot, new Beats(session));

            case ENDING_WON -> talk(player, session, TutorialScript.YUME_FALLS);

            case ENDING_LOST -> {
                // Beat 0 runs only once; setting beat 1 stops it repeating while the YUME_WINS
                // scene waits.
                if (session.beat == 0) {
                    // Yume leaves once she has won.
                    if (session.yume != null) {
                        PLACED.remove(session.yume.getUUID());
                        session.yume.discard();
                        session.yume = null;
                    }
                    heal(player);
                    TutorialMusicCue.send(player, "arrival");
                    send(player, TutorialCuePayload.camera(0, TutorialShot.OFF.ordinal()));
                    session.beat = 1;
                }
                talk(player, session, TutorialScript.YUME_WINS);
            }

            case ROAM -> {
                // Nothing runs here; leaving is asked for by the player.
            }
        }
    }

    /** Holds the enemy, and Yume outside her own step, still while the
     *  session is still, and lets them go again afterwards. */
    private static void hold(Session session) {
        boolean still = session.still();
        // setNoAi is only called when the state differs, so nothing is touched on the ticks
        // between changes.
        if (session.enemy instanceof Mob mob && mob.isAlive() && mob.isNoAi() != still) {
            mob.setNoAi(still);
        }
        // During the YUME step itself, Yume is not touched here.
        if (session.yume != null && session.yume.isAlive()
                && session.step != Step.YUME && session.yume.isNoAi() != still) {
            session.yume.setNoAi(still);
        }
    }

    // --- pointing the way ------------------------------------------------

    /** Where the guide points at the start of a step in a given copy. */
    public static @Nullable Vec3 guideOf(int slot, Step step) {
        return guide(step, 0, slot, false, false, null);
    }

    /** Where the guide points, or null for no guide. */
    static @Nullable Vec3 guide(Step step, int beat, int slot, boolean sheltered,
                                boolean pickingUp, @Nullable Vec3 katana) {
        // There is no guide during sheltered moments or the pick-up. During WEAPON the guide
        // follows the katana, and is null when there is none.
        if (sheltered || pickingUp) return null;
        return switch (step) {
            case WEAPON -> katana;
            // A fight guides only in beat 0, before its gate opens.
            case FISHBONE -> beat == 0 ? on(slot, COURTYARD_1) : null;
            case GILLIAN -> beat == 0 ? on(slot, COURTYARD_2) : null;
            case YUME -> beat == 0 ? on(slot, COURTYARD_3) : null;
            default -> null;
        };
    }

    private static void updateGuide(ServerPlayer player, Session session) {
        TutorialKatanaEntity katana = session.katana;
        Vec3 at = guide(session.step, session.beat, session.slot, session.sheltered(),
                session.pickUp > 0, katana == null || katana.isRemoved() ? null : katana.position());
        BlockPos pos = at == null ? null : BlockPos.containing(at);
        // When guideKnown is false, as after a reset, the guide is sent even for the same block. A
        // null position is sent as noGuide.
        if (session.guideKnown && Objects.equals(pos, session.guideSent)) return;
        session.guideKnown = true;
        session.guideSent = pos;
        send(player, pos == null
                ? TutorialCuePayload.noGuide()
                : TutorialCuePayload.guide(pos.getX(), pos.getY(), pos.getZ()));
    }

    // --- dialog ----------------------------------------------------------

    private static void talk(ServerPlayer player, Session session, TutorialScript script) {
        if (session.scene != null) return;
        // The timer set by enter() counts down first, and the scene plays when it reaches zero.
        // Nothing more happens until the client reports the scene done.
        if (session.timer > 0) {
            session.timer--;
            return;
        }
        play(player, session, script);
    }

    static void play(ServerPlayer player, Session session, TutorialScript script) {
        session.scene = script;
        // A new token per scene lets handle() ignore a SCENE_DONE meant for an earlier scene.
        session.sceneToken = nextToken++;
        // Called here so enemies freeze on the same tick the scene starts.
        hold(session);
        send(player, TutorialCuePayload.scene(script.ordinal(), session.sceneToken));
    }

    private static void sceneDone(ServerPlayer player, Session session, TutorialScript script, int choice) {
        // The scene is cleared before the switch, so a case that plays a follow-up scene can
        // install it.
        session.scene = null;
        switch (script) {
            case OPENING -> enter(player, session, Step.WEAPON_TALK);
            case WEAPON -> enter(player, session, Step.WEAPON);
            case HOLLOW -> {
                send(player, TutorialCuePayload.controls(0));
                enter(player, session, Step.FISHBONE);
            }
            case PRESSURE -> enter(player, session, Step.GILLIAN);
            case SOMEBODY -> enter(player, session, Step.YUME);

            case YUME -> TutorialYume.spoken(player, new Beats(session));

            case YUME_FALLS -> roam(player, session);

            case YUME_WINS -> {
                // Choice 0 is the first answer.
                if (choice == 0) play(player, session, TutorialScript.GOODBYE);
                else roam(player, session);
            }

            case LEAVE -> {
                if (choice == 0) play(player, session, TutorialScript.GOODBYE);
                else send(player, TutorialCuePayload.roam(true));
            }

            case GOODBYE -> finish(player, session);
        }
    }

    // --- endings ---------------------------------------------------------

    /** Leaves the player free to wander the island until they choose to leave. */
    private static void roam(ServerPlayer player, Session session) {
        TutorialIslandService.setRespawn(player, checkpoint(session.slot, COURTYARD_3), 180);
        enter(player, session, Step.ROAM);
        TutorialMusicCue.send(player, "arrival");
        send(player, TutorialCuePayload.camera(0, TutorialShot.OFF.ordinal()));
        send(player, TutorialCuePayload.roam(true));
    }

    /** Ends the tutorial and hands the player back to the character flow. */
    private static void finish(ServerPlayer player, Session session) {
        // Entities are cleared before the flow is asked to move on. If the flow refuses, the
        // player keeps the session with nothing placed.
        session.clear();
        send(player, TutorialCuePayload.camera(0, TutorialShot.OFF.ordinal()));
        send(player, TutorialCuePayload.roam(false));
        TutorialMusicCue.stop(player);
        if (CharacterFlowService.finishTutorial(player)) {
            SESSIONS.remove(player.getUUID(), session);
            return;
        }
        // The flow did not advance: keep the session and offer the goodbye again.
        play(player, session, TutorialScript.GOODBYE);
    }

    // --- what the player answered ----------------------------------------

    public static void handle(ServerPlayer player, TutorialActionPayload payload) {
        Session session = SESSIONS.get(player.getUUID());
        if (session == null) return;

        switch (payload.kind()) {
            case SCENE_DONE -> {
                // A late report for a scene that is no longer playing is ignored.
                if (session.scene != null && payload.value() == session.sceneToken) {
                    sceneDone(player, session, session.scene, payload.choice());
                }
            }
            case PICK_UP -> pickUp(player, session, payload.value());
            case CONTINUE -> {
                // CONTINUE is only accepted while roaming with no scene open.
                if (session.step == Step.ROAM && session.scene == null) {
                    send(player, TutorialCuePayload.roam(false));
                    play(player, session, TutorialScript.LEAVE);
                }
            }
        }
    }

    // --- the katana ------------------------------------------------------

    private static void ensureKatana(ServerPlayer player, Session session) {
        // This runs on every tick of WEAPON_TALK and WEAPON, so a missing or removed katana is
        // placed again.
        if (session.katana != null && !session.katana.isRemoved()) return;
        ServerLevel level = player.level();
        TutorialKatanaEntity katana = BleachEntities.TUTORIAL_KATANA.get().create(level, EntitySpawnReason.TRIGGERED);
        // If create returns null, no katana is placed and the next tick tries again.
        if (katana == null) return;
        Vec3 at = on(session.slot, KATANA);
        katana.setPos(at.x, at.y, at.z);
        // The katana is tagged and listed before it is added, for the same reason as the hollow;
        // otherwise onJoin would cancel its join.
        own(katana, player);
        session.katana = katana;
        level.addFreshEntity(katana);
    }

    private static void pickUp(ServerPlayer player, Session session, int entityId) {
        TutorialKatanaEntity katana = session.katana;
        // The request must name the session's own katana by entity id and come within 6 blocks,
        // measured from the eyes to the centre of the katana's box.
        if (session.step != Step.WEAPON || katana == null || katana.getId() != entityId
                || katana.isRemoved()
                || player.getEyePosition().distanceTo(katana.getBoundingBox().getCenter()) > 6.0) {
            return;
        }
        // A second request during the pick-up is ignored.
        if (session.pickUp > 0) return;
        // Turn the player to the katana for the pick-up clip and camera.
        float yaw = yawToward(player.position(), katana.position());
        player.setYRot(yaw);
        player.setYHeadRot(yaw);
        player.setYBodyRot(yaw);
        session.pickUp = PICK_UP_TICKS;
        TutorialPlayerClips.playPickUp(player);
        send(player, TutorialCuePayload.camera(player.getId(), TutorialShot.PICKUP.ordinal()));
    }

    private static void tickPickUp(ServerPlayer player, Session session) {
        session.pickUp--;
        // The moment the hand closes on the blade.
        if (session.pickUp == PICK_UP_TICKS - PICK_UP_GRIP && session.katana != null) {
            PLACED.remove(session.katana.getUUID());
            session.katana.discard();
            session.katana = null;
            TutorialPlayerClips.grab(player, new ItemStack(BleachItems.ASAUCHI.get()));
            BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
            // toggleBattleMode flips the state, so it is only called when the player is not
            // already in battle mode.
            if (vars != null && !vars.BattleMode) WeaponDrawService.toggleBattleMode(player);
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                    BleachSounds.SWOOSH.get(), SoundSource.PLAYERS, 0.8f, 1.1f);
        }
        // After all 40 ticks the camera returns. The weapon-slot check covers a pick-up whose grip
        // tick found no katana.
        if (session.pickUp <= 0) {
            send(player, TutorialCuePayload.camera(0, TutorialShot.OFF.ordinal()));
            // Make sure the player ends up holding the Asauchi.
            if (BleachInventoryService.getWeaponSlot(player).isEmpty()) {
                TutorialPlayerClips.grab(player, new ItemStack(BleachItems.ASAUCHI.get()));
            }
            enter(player, session, Step.HOLLOW_TALK);
        }
    }

    // --- the fights ------------------------------------------------------

    private static void fight(ServerPlayer player, Session session, Vec3 courtyard, boolean menos) {
        ServerLevel level = player.level();
        Vec3 middle = on(session.slot, courtyard);
        switch (session.beat) {
            case 0 -> {
                // After a defeat or a vanished hollow, RETRY_DELAY (60 ticks) must pass before
                // arriving counts again.
                if (session.retry > 0) {
                    session.retry--;
                    return;
                }
                // The player has reached the yard: open the gate.
                if (near(player.position(), middle, arriveRadius(courtyard), ARRIVE_HEIGHT)) {
                    // From here on, deaths in this step return to this yard's checkpoint.
                    TutorialIslandService.setRespawn(player, checkpoint(session.slot, courtyard), 180);
                    openGate(level, player, session, middle, menos ? 4.8f : 2.0f);
                    session.beat = 1;
                    session.timer = 0;
                }
            }
            case 1 -> {
                session.timer++;
                // The hollow steps out 25 ticks after the gate opens.
                if (session.timer >= STEP_OUT) {
                    session.enemy = stepOut(level, player, middle, menos);
                    session.beat = 2;
                }
            }
            case 2 -> {
                session.timer++;
                closeGate(session);
                // && binds tighter than ||. The fight restarts when there is no enemy, or when the
                // enemy was removed without dying. A killed hollow falls through to the check
                // below.
                if (session.enemy == null || session.enemy.isRemoved() && !session.enemy.isDeadOrDying()) {
                    // The hollow is gone without being killed: start the fight again.
                    session.enemy = null;
                    session.beat = 0;
                    session.retry = RETRY_DELAY;
                    return;
                }
                if (session.enemy.isDeadOrDying()) {
                    heal(player);
                    session.beat = 3;
                    session.timer = 0;
                }
            }
            default -> {
                session.timer++;
                closeGate(session);
                // This slain pause lasts 60 ticks. The following talk step then waits its own
                // SLAIN_DELAY as well.
                if (session.timer >= SLAIN_DELAY) {
                    // The dead hollow is only dropped from PLACED; it is not discarded here.
                    if (session.enemy != null) PLACED.remove(session.enemy.getUUID());
                    session.enemy = null;
                    enter(player, session, menos ? Step.SOMEBODY_TALK : Step.PRESSURE_TALK);
                }
            }
        }
    }

    private static void openGate(ServerLevel level, ServerPlayer player, Session session, Vec3 at, float scale) {
        DimensionalPortalEntity gate = new DimensionalPortalEntity(BleachEntities.DIMENSIONAL_PORTAL.get(), level);
        gate.setPos(at.x, at.y, at.z);
        gate.configure(PortalType.GARGANTA, null, level.dimension(), at.x, at.y, at.z,
                GATE_STARTUP, GATE_OPEN, GATE_CLOSE, yawToward(player.position(), at), scale, scale);
        gate.setScenic();
        // The gate follows the same ordering rule: it is owned before addFreshEntity, or onJoin
        // cancels it.
        own(gate, player);
        session.gate = gate;
        level.addFreshEntity(gate);
        roar(gate);
        session.gateSound = GATE_SOUND_EVERY;
    }

    /** Plays the garganta sound at the gate. */
    private static void roar(DimensionalPortalEntity gate) {
        gate.level().playSound(null, gate.getX(), gate.getY() + 2.0, gate.getZ(),
                BleachSounds.GARGANTA_SFX.get(), SoundSource.HOSTILE, GATE_SOUND_VOLUME, 1.0f);
    }

    private static void closeGate(Session session) {
        DimensionalPortalEntity gate = session.gate;
        // The prefix decrement counts gateSound down on every call while the gate stands. At zero
        // the gate roars and the count restarts at GATE_SOUND_EVERY, giving one roar every 50
        // ticks.
        if (gate != null && !gate.isRemoved() && --session.gateSound <= 0) {
            roar(gate);
            session.gateSound = GATE_SOUND_EVERY;
        }
        // The timer is not reset between beat 1 and beat 2, so 65 counts from the gate's opening.
        // The hollow steps out at 25, and the gate is closed 40 ticks after that.
        if (gate != null && (gate.isRemoved() || session.timer >= 65)) {
            if (!gate.isRemoved()) gate.closeGarganta();
            PLACED.remove(gate.getUUID());
            session.gate = null;
        }
    }

    /** Spawns the hollow at the gate, facing and targeting the player.
     *  Returns null if the hollow could not be created or added. */
    private static @Nullable LivingEntity stepOut(ServerLevel level, ServerPlayer player, Vec3 at, boolean menos) {
        Mob hollow = menos
                ? BleachEntities.HOLLOW_MENOS.get().create(level, EntitySpawnReason.TRIGGERED)
                : BleachEntities.HOLLOW_FISHBONE_D.get().create(level, EntitySpawnReason.TRIGGERED);
        // A null here sends beat 2 into its restart branch.
        if (hollow == null) return null;
        float yaw = yawToward(at, player.position());
        hollow.snapTo(at.x, at.y, at.z, yaw, 0);
        hollow.setYHeadRot(yaw);
        hollow.setYBodyRot(yaw);
        if (hollow instanceof ProceduralHollowEntity.CustomEntity gillian) {
            TutorialHollows.tune(gillian);
        }
        // own() must run before addFreshEntity. onJoin cancels any entity carrying the owner tag
        // whose UUID is not yet in PLACED, so adding the hollow first would drop it.
        own(hollow, player);
        hollow.setTarget(player);
        // If the level refuses the entity, it is taken off PLACED and null is returned, which
        // restarts the fight.
        if (!level.addFreshEntity(hollow)) {
            PLACED.remove(hollow.getUUID());
            return null;
        }
        return hollow;
    }

    private static void fall(ServerPlayer player, Session session) {
        // The fade lasts 10 + 20 + 25 = 55 ticks in all, matching the fade sent to the client.
        session.fall = FALL_OUT + FALL_HOLD + FALL_IN;
        send(player, TutorialCuePayload.fade(FALL_OUT, FALL_HOLD, FALL_IN));
    }

    // --- the wall ----------------------------------------------------------

    /** The rectangle this player may move inside, as min-x, min-z, max-x, max-z:
     *  the whole copy, or the yard while a fight there is in progress. */
    private static double[] allowedBox(Session session) {
        TutorialIslandLayout layout = TutorialIslandLayout.get();
        // Each copy's island rectangle starts at the layout origin, shifted 2048 blocks per slot.
        double x0 = layout.origin().getX() + session.slot * 2048.0;
        double z0 = layout.origin().getZ();
        double[] island = {x0, z0, x0 + layout.sizeX(), z0 + layout.sizeZ()};

        Vec3 yard = null;
        // The yard confines the player only during beat 2 of a fight, not while the gate opens,
        // and from beat 3 of YUME on.
        if (session.step == Step.FISHBONE && session.beat == 2) yard = COURTYARD_1;
        else if (session.step == Step.GILLIAN && session.beat == 2) yard = COURTYARD_2;
        else if (session.step == Step.YUME && session.beat >= 3) yard = COURTYARD_3;
        if (yard == null) return island;

        Vec3 c = on(session.slot, yard);
        // The yard is clamped to the island. For example, COURTYARD_1 in slot 0 gives x from -45.5
        // to 38.5 and z from 38.5 to 110.5, which contains its checkpoint at z 92.5.
        return new double[] {
                Math.max(island[0], c.x - YARD_HALF_X),
                Math.max(island[1], c.z - YARD_NORTH),
                Math.min(island[2], c.x + YARD_HALF_X),
                Math.min(island[3], c.z + YARD_SOUTH)
        };
    }

    /** Shows the player the edge of their allowed area, and brings them back
     *  when they get too far outside it. */
    private static void holoWall(ServerPlayer player, Session session) {
        ServerLevel level = player.level();
        TutorialIslandLayout layout = TutorialIslandLayout.get();
        double[] box = allowedBox(session);
        double floor = layout.origin().getY();

        // Only being more than 4 blocks past an edge triggers a rescue; nearer than that, the wall
        // is just shown and held.
        boolean outside = player.getX() < box[0] - RESCUE_MARGIN
                || player.getX() > box[2] + RESCUE_MARGIN
                || player.getZ() < box[1] - RESCUE_MARGIN
                || player.getZ() > box[3] + RESCUE_MARGIN;
        // Being more than 8 blocks below the origin's y, or more than 24 above the island's top,
        // also triggers a rescue.
        boolean falling = player.getY() < floor - 8.0
                || player.getY() > floor + layout.sizeY() + 24.0;

        if (outside || falling) {
            // rescue marks the fade as a move only, so tickFall leaves the fight's state alone.
            session.rescue = true;
            fall(player, session);
            return;
        }

        // The client is told the box as centre and half sizes.
        TutorialBarrierPayload view = new TutorialBarrierPayload(true,
                (box[0] + box[2]) / 2.0, (box[1] + box[3]) / 2.0,
                (box[2] - box[0]) / 2.0, (box[3] - box[1]) / 2.0,
                (int) floor - 2,
                WALL_HEIGHT, WALL_TINT);
        // The barrier is sent only when it differs, by equals, from the last one sent.
        if (!view.equals(session.wallSent)) {
            session.wallSent = view;
            PacketDistributor.sendToPlayer(player, view);
        }

        HoloWalls.hold(level, player, box[0], box[1], box[2], box[3], Double.POSITIVE_INFINITY);
    }

    private static void tickFall(ServerPlayer player, Session session) {
        session.fall--;
        if (session.rescue) {
            // Once the screen is dark, move the player back to the step's point.
            if (session.fall == FALL_IN + FALL_HOLD) {
                TutorialIslandService.send(player, respawnFor(session.slot, session.step),
                        yawFor(session.step));
                player.setDeltaMovement(Vec3.ZERO);
                player.fallDistance = 0;
            }
            // The flag is dropped when the fade ends, so a later defeat fade is handled as a
            // defeat.
            if (session.fall == 0) session.rescue = false;
            return;
        }
        // This is the same dark-screen moment. For a defeat, the enemy and the gate are removed
        // and the fight rewinds to beat 0.
        if (session.fall == FALL_IN + FALL_HOLD) {
            if (session.enemy != null) {
                PLACED.remove(session.enemy.getUUID());
                session.enemy.discard();
                session.enemy = null;
            }
            if (session.gate != null) {
                PLACED.remove(session.gate.getUUID());
                session.gate.discard();
                session.gate = null;
            }
            Vec3 back = respawnFor(session.slot, session.step);
            TutorialIslandService.send(player, back, yawFor(session.step));
            player.setHealth(player.getMaxHealth());
            player.clearFire();
            player.removeAllEffects();
            // The fight starts over after a pause.
            session.beat = 0;
            session.timer = 0;
            session.retry = RETRY_DELAY;
        }
    }

    private static void heal(ServerPlayer player) {
        player.setHealth(player.getMaxHealth());
        player.clearFire();
    }

    // --- owned entities --------------------------------------------------

    /** The view of a session that the Yume fight works through. */
    static final class Beats {
        private final Session session;

        private Beats(Session session) {
            this.session = session;
        }

        int beat() {
            return session.beat;
        }

        void beat(int value) {
            // Setting a beat resets the timer, so each beat counts from 0.
            session.beat = value;
            session.timer = 0;
        }

        /** Counts one tick and returns how many had gone before. */
        int timer() {
            // This is a post-increment: the first call in a beat returns 0, then 1, and so on.
            return session.timer++;
        }

        @Nullable Mob yume() {
            return session.yume;
        }

        void yume(@Nullable Mob value) {
            // A replaced Yume leaves PLACED but is not discarded here.
            if (session.yume != null && session.yume != value) PLACED.remove(session.yume.getUUID());
            session.yume = value;
        }

        boolean speaking() {
            return session.scene != null;
        }

        void play(ServerPlayer player, TutorialScript script) {
            TutorialDirector.play(player, session, script);
        }

        void won(ServerPlayer player) {
            TutorialDirector.heal(player);
            // Yume's souls drop as a kill, once only.
            CompoundTag data = player.getPersistentData();
            // The souls are marked paid only if dropKill returned non-null. Otherwise the flag
            // stays unset and payReward can still pay them.
            if (!data.getBooleanOr(YUME_PAID_KEY, false) && session.yume != null
                    && Souls.dropKill(session.yume, player, yumeSouls()) != null) {
                data.putBoolean(YUME_PAID_KEY, true);
            }
            enter(player, session, Step.ENDING_WON);
        }

        void lost(ServerPlayer player) {
            enter(player, session, Step.ENDING_LOST);
        }

        static void cue(ServerPlayer player, TutorialCuePayload cue) {
            TutorialDirector.send(player, cue);
        }

        static void own(Entity entity, ServerPlayer player) {
            TutorialDirector.own(entity, player);
        }
    }

    static void own(Entity entity, ServerPlayer player) {
        entity.getPersistentData().putString(OWNER_KEY, player.getUUID().toString());
        PLACED.add(entity.getUUID());
    }

    /** True for anything the tutorial itself put into the world. */
    public static boolean isTutorialEntity(Entity entity) {
        // Any entity with a non-blank owner tag counts, whichever player it belongs to.
        return !entity.getPersistentData().getStringOr(OWNER_KEY, "").isBlank();
    }

    /** Keeps tutorial entities out of the world unless this run placed them,
     *  such as ones loaded back from a save. */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // PLACED lives only in memory and is emptied when the server stops. A tagged entity loaded
        // back from a saved chunk is therefore not in it and is refused; only entities own()
        // listed during this run get in.
        Entity entity = event.getEntity();
        if (event.getLevel().isClientSide() || !isTutorialEntity(entity)) return;
        if (!PLACED.contains(entity.getUUID())) event.setCanceled(true);
    }

    // --- damage ----------------------------------------------------------

    /** A sheltered player takes no damage, except from /kill and the void. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        // HIGHEST priority cancels the hit before other handlers act on it. GENERIC_KILL and
        // FELL_OUT_OF_WORLD are let through below.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        Session session = SESSIONS.get(player.getUUID());
        if (session == null || !session.sheltered()) return;
        if (event.getSource().is(DamageTypes.GENERIC_KILL)) return;
        if (event.getSource().is(DamageTypes.FELL_OUT_OF_WORLD)) return;
        event.setCanceled(true);
    }

    /** A lethal hit in a fight is turned into a defeat instead of a death. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDamage(LivingDamageEvent.Pre event) {
        // This runs at LOWEST priority, so it sees the damage after other handlers have changed
        // it.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        Session session = SESSIONS.get(player.getUUID());
        if (session == null) return;
        // Only a hit that would bring health to zero or below is handled here. Any smaller hit
        // passes untouched.
        if (event.getNewDamage() < player.getHealth()) return;
        if (event.getSource().is(DamageTypes.GENERIC_KILL)) return;
        if (event.getSource().is(DamageTypes.FELL_OUT_OF_WORLD)) return;

        // Beat 1 onward includes the gate opening as well as the fight. In any step not matched
        // here, a lethal hit goes through and onRespawn ends the session.
        if ((session.step == Step.FISHBONE || session.step == Step.GILLIAN) && session.beat >= 1) {
            // Fade out and start the fight again.
            event.setNewDamage(0f);
            fall(player, session);
        } else if (session.step == Step.YUME && session.beat >= 3) {
            // Losing to Yume leads to the losing ending.
            event.setNewDamage(0f);
            // With no AI, Yume stops at once. ENDING_LOST's first tick then removes her.
            if (session.yume != null) session.yume.setNoAi(true);
            enter(player, session, Step.ENDING_LOST);
        }
    }

    // --- tidying ---------------------------------------------------------

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Removed here, so the next active tick builds a fresh session from the saved step, at its
        // checkpoint.
        Session session = SESSIONS.remove(player.getUUID());
        if (session == null) return;
        session.clear();
        send(player, TutorialCuePayload.reset());
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        Session session = SESSIONS.remove(player.getUUID());
        if (session != null) session.clear();
    }

    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        for (Session session : SESSIONS.values()) session.clear();
        SESSIONS.clear();
        // Once PLACED is emptied, tagged entities loaded later are refused by onJoin.
        PLACED.clear();
    }

    /** Players outside creative cannot break or place blocks on the island. */
    @SubscribeEvent
    public static void onBreak(BreakBlockEvent event) {
        // Players in creative mode are exempt.
        if (event.getPlayer() instanceof ServerPlayer player
                && TutorialIslandService.isOnIsland(player) && !player.isCreative()) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        if (event.getEntity() instanceof ServerPlayer player
                && TutorialIslandService.isOnIsland(player) && !player.isCreative()) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onExplosion(ExplosionEvent.Detonate event) {
        if (event.getLevel().dimension().equals(BleachDimensions.TUTORIAL_ISLAND)) {
            // Only the block list is cleared; entities are still hit by the explosion.
            event.getAffectedBlocks().clear();
        }
    }

    // --- commands -----------------------------------------------------------

    /** A one-line account of where the player is in the tutorial. */
    public static String describe(ServerPlayer player) {
        Session session = SESSIONS.get(player.getUUID());
        String step = step(player).name().toLowerCase(Locale.ROOT);
        if (session == null) return step + " (not running)";
        return step + ", beat " + session.beat + ", copy " + session.slot
                + (session.scene != null ? ", in " + session.scene.name().toLowerCase(Locale.ROOT) : "");
    }

    /** Puts the player at the named step, discarding the one they were on.
     *  Returns whether the name matched a step. */
    public static boolean jump(ServerPlayer player, String name) {
        Step step = null;
        for (Step candidate : Step.values()) {
            // Step names are unique, so at most one matches. Unlike Step.named, an unknown name is
            // rejected, and OPENING is stored as is, which step() then reads as WEAPON_TALK.
            if (candidate.name().equalsIgnoreCase(name)) step = candidate;
        }
        if (step == null) return false;

        // No session is made here; the next active tick starts one at the stored step.
        Session session = SESSIONS.remove(player.getUUID());
        if (session != null) session.clear();
        player.getPersistentData().putString(STEP_KEY, step.name());
        send(player, TutorialCuePayload.reset());
        int slot = TutorialIslandService.slot(player);
        TutorialIslandService.send(player, respawnFor(slot, step), yawFor(step));
        return true;
    }

    /** Whether the player is in a scripted moment: a scene, a fade, the
     *  pick-up, the opening or an ending. */
    public static boolean inScene(ServerPlayer player) {
        // Unlike sheltered(), this counts the pick-up but not Yume's beats 1 to 2.
        Session session = player == null ? null : SESSIONS.get(player.getUUID());
        return session != null && (session.scene != null || session.fall > 0
                || session.pickUp > 0
                || session.step == Step.OPENING
                || session.step == Step.WEAPON_TALK
                || session.step == Step.ENDING_WON
                || session.step == Step.ENDING_LOST);
    }

    /** Ends the scene that is playing as if the player had finished it with
     *  the first choice. Returns whether a scene was playing. */
    public static boolean skipScene(ServerPlayer player) {
        Session session = SESSIONS.get(player.getUUID());
        if (session == null || session.scene == null) return false;
        // The reset goes first so the client drops the scene. It also marks the guide unknown, so
        // the guide is sent again.
        send(player, TutorialCuePayload.reset());
        // The skipped scene is taken as finished with the first choice, 0.
        sceneDone(player, session, session.scene, 0);
        return true;
    }
}
