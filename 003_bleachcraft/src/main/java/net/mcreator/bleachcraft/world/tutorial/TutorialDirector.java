package net.mcreator.bleachcraft.world.tutorial;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.characterflow.CharacterFlowService;
import net.mcreator.bleachcraft.entity.DimensionalPortalEntity;
import net.mcreator.bleachcraft.entity.ProceduralHollowEntity;
import net.mcreator.bleachcraft.inventory.BleachInventoryService;
import net.mcreator.bleachcraft.network.TutorialActionPayload;
import net.mcreator.bleachcraft.network.TutorialCuePayload;
import net.mcreator.bleachcraft.portal.PortalType;
import net.mcreator.bleachcraft.registry.BleachEntities;
import net.mcreator.bleachcraft.registry.BleachItems;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.mcreator.bleachcraft.souls.Souls;
import net.mcreator.bleachcraft.souls.SoulsTuning;
import net.mcreator.bleachcraft.worldgen.tutorial.TutorialIslandLayout;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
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
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jspecify.annotations.Nullable;

/**
 * The tutorial, as a sequence of steps.
 *
 * The step is persisted on the player, so a relog mid-step puts you back where you
 * were rather than restarting the island.
 *
 * This class is transitions and authority only. What the creatures do is in
 * {@link TutorialHollows} and {@link TutorialYume}.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class TutorialDirector {
    /** Where the player is in the tutorial. Persisted on the player. */
    public static final String STEP_KEY = "bc_tutorial_step";
    /** Levels you are owed but have not been paid yet — see {@link #payReward}. */
    public static final String REWARD_KEY = "bc_tutorial_reward_levels";
    /** The one-time Yume souls reward, paid exactly once, on whichever path. */
    public static final String YUME_PAID_KEY = "bc_tutorial_yume_souls_paid";
    /**
     * Marks an entity we placed in the tutorial. A marked entity only joins a level
     * while it is registered in {@link #PLACED}.
     */
    public static final String OWNER_KEY = "bc_tutorial_owner";
    public static final int REWARD_LEVELS = 3;

    /**
     * One scene per step, in order. The names double as the persisted value, so a
     * renamed step cannot be read back by {@link #named(String)} and falls back to
     * {@code OPENING}.
     */
    public enum Step {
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

        /** The step with this name, ignoring case, or {@code OPENING} if nothing matches. Never throws. */
        static Step named(String name) {
            // Case-insensitive: "roam" and "ROAM" both match. Empty or unknown text falls back to
            // OPENING.
            for (Step step : values())
                if (step.name().equalsIgnoreCase(name))
                    return step;
            return OPENING;
        }
    }

    // Positions on copy 0. Use them through the methods below, which shift them onto
    // the slot's own copy.
    static final Vec3 KATANA = new Vec3(-11.5, 97, 136.5);

    static final Vec3 COURTYARD_1 = new Vec3(-3.5, 90, 80.5);
    static final Vec3 COURTYARD_2 = new Vec3(-15.5, 107, -23.5);
    static final Vec3 COURTYARD_3 = new Vec3(-16.5, 128, -124.5);

    /** How far behind the fight the player's island checkpoint sits. */
    static final double CHECKPOINT_BACK = 12;

    /** Walk within this of a courtyard and the fight starts. */
    static final double ARRIVE_RADIUS = 20;
    /** Checkpoint distance and arrival radius for the second courtyard. */
    static final double MENOS_BACK = 22;
    static final double MENOS_RADIUS = 28;
    static final double ARRIVE_HEIGHT = 10;

    // Delays, in ticks.
    static final int OPENING_DELAY = 10;
    static final int AWAKE_DELAY = 140;
    static final int TALK_DELAY = 30;
    static final int SLAIN_DELAY = 60;
    static final int GATE_STARTUP = 5;
    static final int GATE_OPEN = 75;
    static final int GATE_CLOSE = 20;

    /** Ticks between the gate opening and the Hollow stepping out of it. */
    static final int STEP_OUT = 25;
    /** Fade out, hold, fade in: the white-out when a fight knocks the player down. */
    static final int FALL_OUT = 10;
    static final int FALL_HOLD = 20;
    static final int FALL_IN = 25;
    static final int RETRY_DELAY = 60;
    /**
     * Length of the pick-up clip, and how many ticks into it the sword leaves the
     * ground and goes into the hand.
     */
    static final int PICK_UP_TICKS = 40;
    static final int PICK_UP_GRIP = 17;
    /** Re-sound the gate this often while it stands. */
    static final int GATE_SOUND_EVERY = 50;
    static final float GATE_SOUND_VOLUME = 1.0f;

    private static final Map<UUID, Session> SESSIONS = new ConcurrentHashMap<>();
    /** Everything we placed, by uuid; a marked entity that is not in here is refused on join. */
    private static final Set<UUID> PLACED = ConcurrentHashMap.newKeySet();
    /**
     * Every scene played gets a new, higher token, so a SCENE_DONE carrying an earlier scene's
     * token does not match the current one.
     */
    private static int nextToken = 1;

    private TutorialDirector() {
    }

    /** Send the player back to the first step. */
    public static void begin(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        data.putString(STEP_KEY, Step.OPENING.name());
        data.remove(REWARD_KEY);
        Session old = SESSIONS.remove(player.getUUID());
        if (old != null)
            old.clear();
        send(player, TutorialCuePayload.reset());
    }

    /** Forget everything about the player's tutorial. */
    public static void forget(ServerPlayer player) {
        Session old = SESSIONS.remove(player.getUUID());
        if (old != null)
            old.clear();
        player.getPersistentData().remove(STEP_KEY);
        player.getPersistentData().remove(REWARD_KEY);
        // A player who is mid-disconnect may have no connection left to send on.
        if (player.connection != null)
            send(player, TutorialCuePayload.reset());
    }

    public static Step step(ServerPlayer player) {
        // A missing key reads as OPENING, so a new player starts at the beginning.
        return Step.named(player.getPersistentData().getStringOr(STEP_KEY, Step.OPENING.name()));
    }

    /** Clears the tutorial state and, if levels were owed, pays the Yume souls reward. */
    public static void payReward(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        // A missing key reads as 0, which skips the payment but still clears both keys.
        int levels = data.getIntOr(REWARD_KEY, 0);
        data.remove(REWARD_KEY);
        data.remove(STEP_KEY);
        // Exactly once: the same key is written when the kill itself pays.
        if (levels > 0 && !data.getBooleanOr(YUME_PAID_KEY, false)) {
            data.putBoolean(YUME_PAID_KEY, true);
            Souls.add(player, yumeSouls());
        }
    }

    /** The reward is one Yume's worth of souls. */
    static long yumeSouls() {
        return SoulsTuning.yumeReward(1);
    }

    /**
     * Each slot's copy of the island sits 2048 blocks further along x. For example, slot 2 turns
     * KATANA's x of -11.5 into 4084.5, while y and z are unchanged.
     */
    static Vec3 on(int slot, Vec3 point) {
        return point.add(slot * 2048.0, 0, 0);
    }

    static Vec3 checkpoint(int slot, Vec3 courtyard) {
        // The second courtyard's checkpoint sits further back.
        return on(slot, courtyard.add(0, 0, courtyard == COURTYARD_2 ? MENOS_BACK : CHECKPOINT_BACK));
    }

    /** The second courtyard is entered from further away. */
    static double arriveRadius(Vec3 courtyard) {
        // This is the same reference comparison as in checkpoint, so callers must pass the
        // constant itself.
        return courtyard == COURTYARD_2 ? MENOS_RADIUS : ARRIVE_RADIUS;
    }

    /**
     * Where a player on {@code step} comes back on {@code slot}'s copy: the island
     * spawn before the fights, the checkpoint of the last courtyard reached after.
     */
    static Vec3 respawnFor(int slot, Step step) {
        TutorialIslandLayout layout = TutorialIslandLayout.get();
        return switch (step) {
            // The switch has no default, so adding a step fails to compile until it is given a
            // respawn.
            case OPENING, WEAPON_TALK, WEAPON, HOLLOW_TALK -> layout.spawn(slot);
            case FISHBONE, PRESSURE_TALK -> checkpoint(slot, COURTYARD_1);
            case GILLIAN, SOMEBODY_TALK -> checkpoint(slot, COURTYARD_2);
            case YUME, ENDING_WON, ENDING_LOST, ROAM -> checkpoint(slot, COURTYARD_3);
        };
    }

    /** The spawn's own facing before the fights, 180 after. */
    static float yawFor(Step step) {
        return switch (step) {
            case OPENING, WEAPON_TALK, WEAPON, HOLLOW_TALK -> TutorialIslandLayout.get().spawnYaw();
            // Every step from FISHBONE on faces 180, which is -z, toward the next courtyard.
            default -> 180.0F;
        };
    }

    static boolean near(Vec3 at, Vec3 point, double horizontal, double vertical) {
        double dx = at.x - point.x;
        double dz = at.z - point.z;
        // This is a vertical cylinder, not a sphere. Squared distances avoid a square root, and a
        // negative radius squares the same as a positive one.
        return (dx * dx + dz * dz) <= horizontal * horizontal
                && Math.abs(at.y - point.y) <= vertical;
    }

    static float yawToward(Vec3 from, Vec3 toward) {
        // atan2 measures from +x, while a yaw of 0 faces +z, hence the 90 degree shift. For
        // example, a target straight down +z gives atan2(1, 0) = 90 degrees, and 90 - 90 = 0.
        return (float) (Mth.atan2(toward.z - from.z, toward.x - from.x) * Mth.RAD_TO_DEG) - 90.0F;
    }

    /** Live state for anyone on an island. Rebuilt from {@link #STEP_KEY} on the next tick. */
    private static final class Session {
        final java.util.UUID player;
        final int slot;
        Step step;
        int beat;
        int timer;
        @Nullable TutorialScript scene;
        int sceneToken;
        int fall;
        int retry;
        int pickUp;
        int gateSound;
        @Nullable TutorialKatanaEntity katana;
        @Nullable LivingEntity enemy;
        @Nullable DimensionalPortalEntity gate;
        @Nullable Mob yume;
        /** What we last told the client, so a changed guide is sent and an unchanged one is not. */
        @Nullable net.minecraft.core.BlockPos guideSent;
        /** False until something was said. A player who has never been sent a guide and one who was sent none look identical, and they are not. */
        boolean guideKnown;

        Session(java.util.UUID player, int slot, Step step) {
            this.player = player;
            this.slot = slot;
            this.step = step;
        }

        /** Everything we placed, including whatever the fight is currently fighting. */
        List<net.minecraft.world.entity.Entity> placed() {
            List<net.minecraft.world.entity.Entity> all = new java.util.ArrayList<>();
            if (katana != null)
                all.add(katana);
            if (enemy != null)
                all.add(enemy);
            if (gate != null)
                all.add(gate);
            if (yume != null)
                all.add(yume);
            return all;
        }

        void clear() {
            for (net.minecraft.world.entity.Entity e : placed()) {
                // Unregistering here means a discarded entity could not rejoin even if it were
                // loaded again.
                PLACED.remove(e.getUUID());
                if (!e.isRemoved())
                    e.discard();
            }
            katana = null;
            enemy = null;
            gate = null;
            yume = null;
        }

        /**
         * True while incoming damage to the player is cancelled: during a scene, a
         * fall, the opening, the endings and Yume's opening beats.
         */
        boolean sheltered() {
            // Yume's fight is sheltered only on beats 1 and 2. Beat 0 (walking to the courtyard)
            // and beat 3 onward take damage normally.
            return scene != null || fall > 0 || step == Step.OPENING || step == Step.ENDING_WON
                    || step == Step.ENDING_LOST
                    || (step == Step.YUME && beat > 0 && beat < 3);
        }

        /**
         * True while the creatures are held without AI. Deliberately narrower than
         * {@link #sheltered}.
         */
        boolean still() {
            // Unlike sheltered, the opening and Yume's early beats leave the creatures free to
            // act.
            return scene != null || fall > 0 || step == Step.ENDING_LOST || step == Step.ENDING_WON;
        }
    }

    private static void send(ServerPlayer player, TutorialCuePayload payload) {
        PacketDistributor.sendToPlayer(player, payload);
        // A reset clears the client's guide; send it again on the next update rather
        // than assuming it is still there.
        if (payload.kind() == TutorialCuePayload.Kind.RESET) {
            Session session = SESSIONS.get(player.getUUID());
            // A reset wipes the client's guide, so the next updateGuide must send it even if
            // unchanged.
            if (session != null)
                session.guideKnown = false;
        }
    }

    // === Ticking =================================================================

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.level().isClientSide())
            return;
        Session session = SESSIONS.get(player.getUUID());
        boolean onIsland = TutorialIslandService.isOnIsland(player) && !player.isSpectator() && player.isAlive();
        boolean conversing = onIsland && !CharacterFlowService.isOpen(player) && CharacterFlowService.inTutorial(player);
        // Any reason to stop conversing ends the live session, but STEP_KEY is kept, so start()
        // resumes from it next time.
        if (!conversing) {
            // The session ends, but the step stays persisted and picks up once he is
            // back. A dead player's session is left for onRespawn to drop.
            if (session != null && player.isAlive())
                end(player, session);
            return;
        }
        if (session == null) {
            session = start(player);
            if (session == null)
                return;
        }
        try {
            tick(player, session);
            // A scene that was just finished may have ended the session.
            if (SESSIONS.get(player.getUUID()) == session)
                updateGuide(player, session);
        } catch (RuntimeException bug) {
            // One error must not stop the tutorial from ever starting again.
            BleachcraftMod.LOGGER.warn("Tutorial step {} failed for {}", session.step, player.getGameProfile().name(), bug);
            end(player, session);
        }
    }

    private static @Nullable Session start(ServerPlayer player) {
        int slot = TutorialIslandService.slot(player);
        Step step = step(player);
        Session session = new Session(player.getUUID(), slot, step);
        // The session is stored before enter() runs, so sends made during the start find it.
        SESSIONS.put(player.getUUID(), session);
        // Off his own copy, he is sent to where the tutorial left him; on it, only the
        // respawn is moved there.
        if (TutorialIslandLayout.get().slotAt(player.getBlockX()) != slot)
            TutorialIslandService.send(player, respawnFor(slot, step), yawFor(step));
        else
            TutorialIslandService.setRespawn(player, respawnFor(slot, step), yawFor(step));
        enter(player, session, step);
        net.mcreator.bleachcraft.network.TutorialMusicCue.send(player, "arrival");
        // Past the hollow lesson, the controls cue is sent straight away.
        if (step.ordinal() > Step.HOLLOW_TALK.ordinal())
            send(player, TutorialCuePayload.controls(0));
        // Resuming after the scenes are over, the client is sent its roaming state again.
        if (step == Step.ROAM || step == Step.ENDING_WON)
            roam(player, session);
        return session;
    }

    private static void end(ServerPlayer player, Session session) {
        // remove(uuid, expected): if the player respawned this very tick the session was
        // already replaced, and finishing the OLD one must not take his new state with it.
        SESSIONS.remove(player.getUUID(), session);
        session.clear();
        if (player.connection != null)
            send(player, TutorialCuePayload.reset());
    }

    private static void enter(ServerPlayer player, Session session, Step step) {
        session.step = step;
        session.beat = 0;
        session.scene = null;
        // This timer counts down in talk(); the fights reuse the same field counting up.
        session.timer = switch (step) {
            case OPENING -> OPENING_DELAY;
            case WEAPON_TALK -> AWAKE_DELAY;
            case PRESSURE_TALK, SOMEBODY_TALK -> SLAIN_DELAY;
            default -> TALK_DELAY;
        };
        // The step is written as soon as it is entered, so a relog resumes here even mid-delay.
        player.getPersistentData().putString(STEP_KEY, step.name());
    }

    private static void tick(ServerPlayer player, Session session) {
        // Hold runs before the fall check, so creatures are frozen on the same tick a fall begins.
        hold(session);
        // While he is coming round from a fall, nothing else happens — dialogue included.
        if (session.fall > 0) {
            tickFall(player, session);
            return;
        }

        switch (session.step) {
            case OPENING -> talk(player, session, TutorialScript.OPENING);
            case WEAPON_TALK -> {
                ensureKatana(player, session);
                talk(player, session, TutorialScript.WEAPON);
            }
            case WEAPON -> {
                if (session.pickUp > 0) {
                    tickPickUp(player, session);
                    break;
                }
                // Put the sword back if it went missing.
                ensureKatana(player, session);
            }
            case HOLLOW_TALK -> talk(player, session, TutorialScript.HOLLOW);
            case FISHBONE -> fight(player, session, COURTYARD_1, false);
            case PRESSURE_TALK -> talk(player, session, TutorialScript.PRESSURE);
            case GILLIAN -> fight(player, session, COURTYARD_2, true);
            case SOMEBODY_TALK -> talk(player, session, TutorialScript.SOMEBODY);
            case YUME -> TutorialYume.tick(player, session.slot, new Beats(session));
            case ENDING_WON -> talk(player, session, TutorialScript.YUME_FALLS);
            case ENDING_LOST -> {
                // Beat 0 runs once; setting beat to 1 keeps Yume from being removed again on later
                // ticks.
                if (session.beat == 0) {
                    if (session.yume != null) {
                        PLACED.remove(session.yume.getUUID());
                        session.yume.discard();
                        session.yume = null;
                    }
                    heal(player);
                    net.mcreator.bleachcraft.network.TutorialMusicCue.send(player, "arrival");
                    // The camera is released before the words.
                    send(player, TutorialCuePayload.camera(0, TutorialShot.OFF.ordinal()));
                    session.beat = 1;
                }
                talk(player, session, TutorialScript.YUME_WINS);
            }
            default -> {
            }
        }
    }

    // === Holding him still =======================================================

    /** While the session is still, the creatures in it are held without AI. */
    private static void hold(Session session) {
        boolean still = session.still();
        // setNoAi is only called when the value would change, so a steady state costs nothing.
        if (session.enemy instanceof Mob enemy && enemy.isAlive() && enemy.isNoAi() != still)
            enemy.setNoAi(still);
        // During YUME, Yume's AI is left to TutorialYume.
        if (session.yume != null && session.yume.isAlive() && session.step != Step.YUME
                && session.yume.isNoAi() != still)
            session.yume.setNoAi(still);
    }

    // === Guide ===================================================================

    /**
     * Where the guide points for this step, or {@code null} for nowhere. {@code null}
     * is something to say as much as anything else: telling him to go nowhere is not
     * the same as never having told him at all.
     *
     * <p>Positions follow the slot's copy through {@link #on}.
     */
    static @Nullable Vec3 guide(Step step, int beat, int slot, boolean sheltered,
                                boolean pickingUp, @Nullable Vec3 katana) {
        // Nowhere to go while sheltered or picking up the sword.
        if (sheltered || pickingUp)
            return null;
        return switch (step) {
            case WEAPON -> katana;
            case FISHBONE -> beat == 0 ? on(slot, COURTYARD_1) : null;
            case GILLIAN -> beat == 0 ? on(slot, COURTYARD_2) : null;
            case YUME -> beat == 0 ? on(slot, COURTYARD_3) : null;
            default -> null;
        };
    }

    /** The guide for the first beat of a step. */
    public static @Nullable Vec3 guideOf(int slot, Step step) {
        return guide(step, 0, slot, false, false, null);
    }

    /** Tell the client whatever changed. No change costs no packet, which is most ticks. */
    private static void updateGuide(ServerPlayer player, Session session) {
        @Nullable TutorialKatanaEntity katana = session.katana;
        @Nullable Vec3 where = guide(session.step, session.beat, session.slot, session.sheltered(),
                session.pickUp > 0, katana != null && !katana.isRemoved() ? katana.position() : null);
        // Compared by block, not by point.
        net.minecraft.core.BlockPos block = where == null ? null : net.minecraft.core.BlockPos.containing(where);
        // Compared by block, so movement within one block sends nothing. guideKnown forces a send
        // after a reset even when the block matches.
        if (session.guideKnown && java.util.Objects.equals(block, session.guideSent))
            return;
        session.guideKnown = true;
        session.guideSent = block;
        send(player, block == null
                ? TutorialCuePayload.noGuide()
                : TutorialCuePayload.guide(block.getX(), block.getY(), block.getZ()));
    }

    // === Scenes ==================================================================

    private static void talk(ServerPlayer player, Session session, TutorialScript script) {
        // While a scene runs, its delay is frozen; the countdown resumes only after it ends.
        if (session.scene != null)
            return;
        if (session.timer > 0) {
            session.timer--;
            return;
        }
        play(player, session, script);
    }

    static void play(ServerPlayer player, Session session, TutorialScript script) {
        session.scene = script;
        // The token is taken before the packet is sent, so the client always echoes the value the
        // session now holds.
        session.sceneToken = nextToken++;
        hold(session);
        PacketDistributor.sendToPlayer(player, TutorialCuePayload.scene(script.ordinal(), session.sceneToken));
    }

    private static void sceneDone(ServerPlayer player, Session session, TutorialScript script, int choice) {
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
            case YUME -> {
                TutorialYume.spoken(player, new Beats(session));
                return;
            }
            case YUME_FALLS -> roam(player, session);
            case YUME_WINS -> {
                // Choice 0 says goodbye; any other lets him roam.
                if (choice == 0)
                    play(player, session, TutorialScript.GOODBYE);
                else
                    roam(player, session);
            }
            case LEAVE -> {
                if (choice == 0)
                    play(player, session, TutorialScript.GOODBYE);
                else
                    send(player, TutorialCuePayload.roam(true));
            }
            case GOODBYE -> finish(player, session);
        }
    }

    /** Everything is said, and he is free to walk the island. */
    private static void roam(ServerPlayer player, Session session) {
        TutorialIslandService.setRespawn(player, checkpoint(session.slot, COURTYARD_3), 180.0F);
        enter(player, session, Step.ROAM);
        net.mcreator.bleachcraft.network.TutorialMusicCue.send(player, "arrival");
        send(player, TutorialCuePayload.camera(0, TutorialShot.OFF.ordinal()));
        send(player, TutorialCuePayload.roam(true));
    }

    /**
     * Ends the tutorial: removes what we placed, releases the client and hands the
     * player over to the character flow.
     */
    private static void finish(ServerPlayer player, Session session) {
        // Remove our things now.
        session.clear();
        // Release the camera and roaming before the character flow takes him.
        send(player, TutorialCuePayload.camera(0, TutorialShot.OFF.ordinal()));
        send(player, TutorialCuePayload.roam(false));
        net.mcreator.bleachcraft.network.TutorialMusicCue.stop(player);
        // The session is only dropped once the hand-over succeeds; until then, GOODBYE keeps
        // replaying.
        if (CharacterFlowService.finishTutorial(player))
            SESSIONS.remove(player.getUUID(), session);
        else
            // Not handed over yet; the goodbye plays again.
            play(player, session, TutorialScript.GOODBYE);
    }

    // === Input ===================================================================

    /** Everything the client is allowed to tell us, each checked against the session. */
    public static void handle(ServerPlayer player, TutorialActionPayload input) {
        Session session = SESSIONS.get(player.getUUID());
        if (session == null)
            return;
        switch (input.kind()) {
            case SCENE_DONE -> {
                // The client says a scene is finished; only if we also think it is, and a
                // packet that lies about it is just ignored.
                if (session.scene != null && input.value() == session.sceneToken)
                    sceneDone(player, session, session.scene, input.choice());
            }
            case PICK_UP -> pickUp(player, session, input.value());
            case CONTINUE -> {
                // Only a roaming player with no scene running can ask to leave; repeats are
                // ignored while LEAVE plays.
                if (session.step == Step.ROAM && session.scene == null) {
                    send(player, TutorialCuePayload.roam(false));
                    play(player, session, TutorialScript.LEAVE);
                }
            }
            default -> {
            }
        }
    }

    // === Katana ==================================================================

    private static void ensureKatana(ServerPlayer player, Session session) {
        if (session.katana != null && !session.katana.isRemoved())
            return;
        ServerLevel level = player.level();
        TutorialKatanaEntity katana = BleachEntities.TUTORIAL_KATANA.get().create(level, EntitySpawnReason.TRIGGERED);
        if (katana == null)
            return;
        Vec3 at = on(session.slot, KATANA);
        katana.setPos(at.x, at.y, at.z);
        // The same ordering applies here: register first, then add.
        own(katana, player);
        session.katana = katana;
        level.addFreshEntity(katana);
    }

    private static void pickUp(ServerPlayer player, Session session, int entityId) {
        TutorialKatanaEntity katana = session.katana;
        if (session.step != Step.WEAPON || katana == null || katana.getId() != entityId || katana.isRemoved())
            return;
        // The sword must be within 6 blocks of the eyes, measured to the centre of its box. The
        // entity id must also match the session's own sword, so a stale or foreign id is ignored.
        if (player.getEyePosition().distanceTo(katana.getBoundingBox().getCenter()) > 6.0)
            return;
        // Being told three times must not run the clip three times.
        if (session.pickUp > 0)
            return;
        // Turn him toward the sword before the clip reaches for it.
        float toward = yawToward(player.position(), katana.position());
        player.setYRot(toward);
        player.setYHeadRot(toward);
        player.setYBodyRot(toward);
        session.pickUp = PICK_UP_TICKS;
        TutorialPlayerClips.playPickUp(player);
        // Frame him for the pick-up.
        send(player, TutorialCuePayload.camera(player.getId(), TutorialShot.PICKUP.ordinal()));
    }

    private static void tickPickUp(ServerPlayer player, Session session) {
        session.pickUp--;
        // At the grip, the sword leaves the ground and goes into his hand.
        if (session.pickUp == PICK_UP_TICKS - PICK_UP_GRIP && session.katana != null) {
            PLACED.remove(session.katana.getUUID());
            session.katana.discard();
            session.katana = null;
            TutorialPlayerClips.grab(player,
                    new ItemStack(BleachItems.ASAUCHI.get()));
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                    BleachSounds.SWOOSH.get(), net.minecraft.sounds.SoundSource.PLAYERS, 0.8f, 1.1f);
        }
        // The step only advances once the whole clip has run, never at the grip.
        if (session.pickUp <= 0) {
            send(player, TutorialCuePayload.camera(0, TutorialShot.OFF.ordinal()));
            // If the sword did not end up in the weapon slot, hand it over again.
            if (BleachInventoryService.getWeaponSlot(player).isEmpty())
                TutorialPlayerClips.grab(player,
                        new ItemStack(BleachItems.ASAUCHI.get()));
            enter(player, session, Step.HOLLOW_TALK);
        }
    }

    // === Fights ==================================================================

    private static void fight(ServerPlayer player, Session session, Vec3 courtyard, boolean menos) {
        ServerLevel level = player.level();
        Vec3 middle = on(session.slot, courtyard);
        switch (session.beat) {
            case 0 -> {
                // After a retry, the fight waits a moment before it can start again.
                if (session.retry > 0) {
                    session.retry--;
                    return;
                }
                if (near(player.position(), middle, arriveRadius(courtyard), ARRIVE_HEIGHT)) {
                    // The checkpoint is set when he arrives, so a death in this fight brings him
                    // back just outside it.
                    TutorialIslandService.setRespawn(player, checkpoint(session.slot, courtyard), 180.0f);
                    // The Menos gets a bigger gate.
                    openGate(level, player, session, middle, menos ? 4.8f : 2.0f);
                    session.beat = 1;
                    session.timer = 0;
                }
            }
            case 1 -> {
                // Let the gate sit open for a moment before anything comes through it.
                session.timer++;
                if (session.timer >= STEP_OUT) {
                    session.enemy = stepOut(level, player, middle, menos);
                    session.beat = 2;
                }
            }
            case 2 -> {
                session.timer++;
                closeGate(session);
                LivingEntity enemy = session.enemy;
                // Read as "enemy == null || (enemy.isRemoved() && !enemy.isDeadOrDying())", since
                // && binds tighter than ||. A Hollow that is removed because it died falls through
                // to the kill branch and is not treated as lost.
                if (enemy == null || enemy.isRemoved() && !enemy.isDeadOrDying()) {
                    // Lost him without killing him: set it going again instead of
                    // standing over nothing.
                    session.enemy = null;
                    session.beat = 0;
                    session.retry = RETRY_DELAY;
                } else if (enemy.isDeadOrDying()) {
                    heal(player);
                    session.beat = 3;
                    session.timer = 0;
                }
            }
            default -> {
                // Let the kill land before anyone talks over it.
                session.timer++;
                closeGate(session);
                if (session.timer >= SLAIN_DELAY) {
                    if (session.enemy != null) {
                        PLACED.remove(session.enemy.getUUID());
                        session.enemy = null;
                    }
                    enter(player, session, menos ? Step.SOMEBODY_TALK : Step.PRESSURE_TALK);
                }
            }
        }
    }

    private static void openGate(ServerLevel level, ServerPlayer player, Session session, Vec3 floor,
                                 float scale) {
        DimensionalPortalEntity gate = new DimensionalPortalEntity(BleachEntities.DIMENSIONAL_PORTAL.get(), level);
        gate.setPos(floor.x, floor.y, floor.z);
        gate.configure(PortalType.GARGANTA, null, level.dimension(), floor.x, floor.y, floor.z,
                GATE_STARTUP, GATE_OPEN, GATE_CLOSE, yawToward(player.position(), floor), scale, scale);
        gate.setScenic();
        // This is also registered before it is added, for the same reason.
        own(gate, player);
        session.gate = gate;
        level.addFreshEntity(gate);
        roar(gate);
        session.gateSound = GATE_SOUND_EVERY;
    }

    private static void roar(DimensionalPortalEntity gate) {
        // At the gate, not at the player.
        gate.level().playSound(null, gate.getX(), gate.getY() + 2, gate.getZ(),
                BleachSounds.GARGANTA_SFX.get(), SoundSource.HOSTILE, GATE_SOUND_VOLUME, 1.0F);
    }

    private static void closeGate(Session session) {
        DimensionalPortalEntity gate = session.gate;
        // Keep sounding the gate while it stands.
        if (gate != null && !gate.isRemoved() && --session.gateSound <= 0) {
            roar(gate);
            session.gateSound = GATE_SOUND_EVERY;
        }
        // Beat 1 never resets the timer, so during beat 2 it keeps counting from the moment the
        // gate opened. The step-out at 25 ticks is therefore already part of this count.
        if (gate != null && (gate.isRemoved() || session.timer >= 65)) {
            if (!gate.isRemoved())
                gate.closeGarganta();
            PLACED.remove(gate.getUUID());
            session.gate = null;
        }
    }

    private static @Nullable LivingEntity stepOut(ServerLevel level, ServerPlayer player, Vec3 at, boolean menos) {
        Mob hollow = menos
                ? BleachEntities.HOLLOW_MENOS.get().create(level, EntitySpawnReason.TRIGGERED)
                : BleachEntities.HOLLOW_FISHBONE_D.get().create(level, EntitySpawnReason.TRIGGERED);
        if (hollow == null)
            return null;
        float yaw = yawToward(at, player.position());
        hollow.snapTo(at.x, at.y, at.z, yaw, 0.0F);
        hollow.setYHeadRot(yaw);
        hollow.setYBodyRot(yaw);
        if (hollow instanceof ProceduralHollowEntity.CustomEntity procedural)
            TutorialHollows.tune(procedural);
        // own() must run before addFreshEntity, or onJoin cancels the tagged mob for not being
        // registered.
        own(hollow, player);
        hollow.setTarget(player);
        // A spawn that the level refused is unregistered again; otherwise its uuid would stay in
        // PLACED.
        if (!level.addFreshEntity(hollow)) {
            PLACED.remove(hollow.getUUID());
            return null;
        }
        return hollow;
    }

    // === Going down ==============================================================

    private static void fall(ServerPlayer player, Session session) {
        // Set before the fade is sent; tick() then does nothing but count this down for 55 ticks.
        session.fall = FALL_OUT + FALL_HOLD + FALL_IN;
        send(player, TutorialCuePayload.fade(FALL_OUT, FALL_HOLD, FALL_IN));
    }

    private static void tickFall(ServerPlayer player, Session session) {
        session.fall--;
        // The fall counts down from FALL_OUT + FALL_HOLD + FALL_IN, which is 10 + 20 + 25 = 55. It
        // equals FALL_HOLD + FALL_IN (45) exactly once, on the tick the fade-out has finished and
        // the screen is fully white.
        if (session.fall == FALL_HOLD + FALL_IN) {
            // Under the white, not after it — otherwise he sees a creature vanish.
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
            // respawnFor uses the current step, so a fall in GILLIAN puts him back at the second
            // courtyard's checkpoint.
            TutorialIslandService.send(player, back, yawFor(session.step));
            player.setHealth(player.getMaxHealth());
            player.clearFire();
            player.removeAllEffects();
            session.beat = 0;
            session.timer = 0;
            // The courtyard must be re-entered after RETRY_DELAY ticks before the gate opens
            // again.
            session.retry = RETRY_DELAY;
        }
    }

    private static void heal(ServerPlayer player) {
        player.setHealth(player.getMaxHealth());
        player.clearFire();
    }

    // === Handles used by the files underneath ===================================

    /** The session as {@link TutorialYume} gets to see it. */
    static final class Beats {
        private final Session session;

        private Beats(Session session) {
            this.session = session;
        }

        int beat() {
            return session.beat;
        }

        void beat(int beat) {
            session.beat = beat;
            session.timer = 0;
        }

        int timer() {
            // Returns the value before the increment. Each call advances the timer by one, so two
            // calls in the same tick advance it twice.
            return session.timer++;
        }

        @Nullable Mob yume() {
            return session.yume;
        }

        void yume(@Nullable Mob yume) {
            // Replacing Yume unregisters the previous one. Setting the same mob again leaves it
            // registered.
            if (session.yume != null && session.yume != yume)
                PLACED.remove(session.yume.getUUID());
            session.yume = yume;
        }

        boolean speaking() {
            return session.scene != null;
        }

        void play(ServerPlayer player, TutorialScript script) {
            TutorialDirector.play(player, session, script);
        }

        void won(ServerPlayer player) {
            TutorialDirector.heal(player);
            // Souls for the kill, unless the reward was already paid.
            CompoundTag data = player.getPersistentData();
            // The flag is only set when dropKill returns non-null, so a kill that dropped nothing
            // leaves the reward to payReward.
            if (!data.getBooleanOr(YUME_PAID_KEY, false) && session.yume != null
                    && Souls.dropKill(session.yume, player, TutorialDirector.yumeSouls()) != null)
                data.putBoolean(YUME_PAID_KEY, true);
            TutorialDirector.enter(player, session, Step.ENDING_WON);
        }

        void lost(ServerPlayer player) {
            TutorialDirector.enter(player, session, Step.ENDING_LOST);
        }

        static void cue(ServerPlayer player, TutorialCuePayload cue) {
            TutorialDirector.send(player, cue);
        }

        static void own(net.minecraft.world.entity.Entity entity, ServerPlayer player) {
            TutorialDirector.own(entity, player);
        }
    }

    // === Guard rails =============================================================

    /** Tag and register — every character we place goes through here. */
    static void own(net.minecraft.world.entity.Entity entity, ServerPlayer player) {
        // Tag and register together, because the register is what the join guard reads.
        entity.getPersistentData().putString(OWNER_KEY, player.getUUID().toString());
        // The tag alone is not enough; onJoin refuses a tagged entity whose uuid is missing here.
        // That includes one reloaded from disk after a restart, since PLACED lives only in memory.
        PLACED.add(entity.getUUID());
    }

    /** Did the tutorial put this here? Read from the entity's own tag. */
    public static boolean isTutorialEntity(net.minecraft.world.entity.Entity entity) {
        // Any non-blank owner marks the entity. The value is not compared with a player.
        return !entity.getPersistentData().getStringOr(OWNER_KEY, "").isBlank();
    }

    /** A tagged entity only joins a level if we placed it and still hold it. */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        net.minecraft.world.entity.Entity entity = event.getEntity();
        if (event.getLevel().isClientSide() || !isTutorialEntity(entity))
            return;
        // Entities registered by a live session join normally. Everything else that carries the
        // tag is cancelled.
        if (PLACED.contains(entity.getUUID()))
            return;
        // If we don't know it, there isn't one.
        event.setCanceled(true);
    }

    /**
     * While sheltered, the player takes no damage at all, except from kills that
     * cannot be blocked. Highest, so nothing else acts on a blow that is cancelled.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player))
            return;
        Session session = SESSIONS.get(player.getUUID());
        if (session == null || !session.sheltered())
            return;
        // Kill commands and the void still go through, so a sheltered player can always be killed
        // by them.
        if (event.getSource().is(net.minecraft.world.damagesource.DamageTypes.GENERIC_KILL)
                || event.getSource().is(net.minecraft.world.damagesource.DamageTypes.FELL_OUT_OF_WORLD))
            return;
        // Cancelling here, at HIGHEST, stops the blow before any lower-priority listener acts on
        // it.
        event.setCanceled(true);
    }

    /**
     * A blow that would kill the player: during a fight it becomes a fall, late in
     * Yume's fight it ends the tutorial lost. Lowest, so it sees the final damage.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDamage(LivingDamageEvent.Pre event) {
        if (!(event.getEntity() instanceof ServerPlayer player))
            return;
        Session session = SESSIONS.get(player.getUUID());
        // Only a blow that would take health to zero or below is handled; anything smaller passes
        // untouched. Players without a session are never affected.
        if (session == null || event.getNewDamage() < player.getHealth())
            return;
        // A kill that cannot be blocked has to be able to happen.
        if (event.getSource().is(net.minecraft.world.damagesource.DamageTypes.GENERIC_KILL)
                || event.getSource().is(net.minecraft.world.damagesource.DamageTypes.FELL_OUT_OF_WORLD))
            return;
        switch (session.step) {
            // A blow that would kill him in a fight knocks him down instead.
            case FISHBONE, GILLIAN -> {
                // Beat 0 is the walk to the courtyard, so only from the gate opening onward does a
                // killing blow become a fall.
                if (session.beat >= 1) {
                    event.setNewDamage(0.0f);
                    fall(player, session);
                }
            }
            // Late in Yume's fight, a killing blow ends it lost.
            case YUME -> {
                // Below beat 3 a killing blow is already cancelled by shelter or lands normally;
                // from beat 3 on, it ends the tutorial lost.
                if (session.beat >= 3) {
                    event.setNewDamage(0.0f);
                    // Stop Yume where it stands.
                    if (session.yume != null)
                        session.yume.setNoAi(true);
                    enter(player, session, Step.ENDING_LOST);
                }
            }
            default -> {
            }
        }
    }

    /** Dying ends the session; coming back up, it starts again from the persisted step. */
    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player))
            return;
        Session session = SESSIONS.remove(player.getUUID());
        if (session != null) {
            session.clear();
            send(player, TutorialCuePayload.reset());
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player))
            return;
        Session session = SESSIONS.remove(player.getUUID());
        if (session != null)
            session.clear();
    }

    /** Nothing we placed survives the server stopping. */
    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        // Clears every session's entities before emptying both maps, so no registration outlives
        // the server.
        for (Session session : SESSIONS.values())
            session.clear();
        SESSIONS.clear();
        PLACED.clear();
    }

    /** Nothing is broken or placed on the islands, outside creative. */
    @SubscribeEvent
    public static void onBreak(net.neoforged.neoforge.event.level.block.BreakBlockEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayer player))
            return;
        // Both checks must hold: on the island and not in creative.
        if (TutorialIslandService.isOnIsland(player) && !player.isCreative())
            event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onPlace(net.neoforged.neoforge.event.level.BlockEvent.EntityPlaceEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player))
            return;
        if (TutorialIslandService.isOnIsland(player) && !player.isCreative())
            event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onExplosion(net.neoforged.neoforge.event.level.ExplosionEvent.Detonate event) {
        // Dimension is enough here: an explosion is not an entity, and has no player.
        if (!event.getLevel().dimension().equals(net.mcreator.bleachcraft.world.BleachDimensions.TUTORIAL_ISLAND))
            return;
        // Emptying the block list keeps the blast's effect on entities but leaves every block
        // standing.
        event.getAffectedBlocks().clear();
    }

    // === Debugging ===============================================================

    /** What we think of a player right now, for finding out why a scene did not start. */
    public static String describe(ServerPlayer player) {
        Session session = SESSIONS.get(player.getUUID());
        String step = step(player).name().toLowerCase(java.util.Locale.ROOT);
        if (session == null)
            return step + " (not running)";
        return step + ", beat " + session.beat + ", copy " + session.slot
                + (session.scene != null ? ", in " + session.scene.name().toLowerCase(java.util.Locale.ROOT) : "");
    }

    /**
     * Put a player at the start of any step, without having to win the fights in
     * front of it first. Everything placed for the old session is removed.
     *
     * @return false if there is no step by that name
     */
    public static boolean jump(ServerPlayer player, String name) {
        // Unlike Step.named, an unknown name yields null, so the call fails rather than landing on
        // OPENING.
        Step step = null;
        for (Step candidate : Step.values())
            if (candidate.name().equalsIgnoreCase(name))
                step = candidate;
        if (step == null)
            return false;
        Session old = SESSIONS.remove(player.getUUID());
        if (old != null)
            old.clear();
        // The new session is built by onPlayerTick from this key, not here.
        player.getPersistentData().putString(STEP_KEY, step.name());
        send(player, TutorialCuePayload.reset());
        int slot = TutorialIslandService.slot(player);
        TutorialIslandService.send(player, respawnFor(slot, step), yawFor(step));
        return true;
    }

    /** Is something of ours happening to the player right now? */
    public static boolean inScene(@Nullable ServerPlayer player) {
        Session session = player == null ? null : SESSIONS.get(player.getUUID());
        // Covers the pick-up clip and the opening too, which sheltered() treats differently.
        return session != null && (session.scene != null || session.fall > 0
                || session.pickUp > 0 || session.step == Step.OPENING
                || session.step == Step.ENDING_WON || session.step == Step.ENDING_LOST);
    }

    /** Ends the current scene as if its first choice had been taken. */
    public static boolean skipScene(ServerPlayer player) {
        Session session = SESSIONS.get(player.getUUID());
        if (session == null || session.scene == null)
            return false;
        // The reset comes first so the next update resends the guide; sceneDone may then start a
        // new scene with a new token.
        send(player, TutorialCuePayload.reset());
        sceneDone(player, session, session.scene, 0);
        return true;
    }
}
