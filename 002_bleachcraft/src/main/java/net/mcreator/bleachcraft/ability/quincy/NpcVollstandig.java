/*
 * Runs a timed, server-side transformation cutscene for non-player NPCs. start checks the letter
 * and the NPC, records a Run keyed by the NPC's UUID, pins the NPC at its position and sends start
 * and watch payloads to clients. On each server tick, tick() holds the NPC in place again and
 * fires, in declaration order, every beat whose offset has passed since the run's start game time.
 * The COMPLETE beat removes the run, restores the saved flags and marks the NPC as fully
 * transformed. Death, leaving the level or a clear() call ends a run early; the persistent hold
 * tag lets the join handler undo a hold that outlived its run.
 */
package net.mcreator.bleachcraft.ability.quincy;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.mcreator.bleachcraft.ability.kendo.KendoCaster;
import net.mcreator.bleachcraft.entity.VollstandigPillarEntity;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.network.LateTrackingClock;
import net.mcreator.bleachcraft.network.VollstandigCutscenePayload;
import net.mcreator.bleachcraft.quincy.VollstandigTransformationServer;
import net.mcreator.bleachcraft.story.boss.BossAirWalk;
import net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity;
import net.mcreator.bleachcraft.world.instance.Instances;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server-side owner of the NPC Vollständig cutscene transformation.
 * <p>
 * A running cutscene holds the NPC at its launch anchor; the saved gravity and
 * Invulnerable flags return only when the cutscene finishes or is interrupted.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class NpcVollstandig {
    /**
     * Cutscene beats, each with its tick offset from the run's start; passed() depends on
     * declaration order matching ascending ticks.
     */
    enum Beat {
        PILLAR(26),
        SHATTER(135),
        WINGS(136),
        COMPLETE(234);

        final int tick;

        Beat(int tick) {
            this.tick = tick;
        }
    }

    /**
     * Cached once because values() returns a fresh array copy on every call.
     */
    private static final Beat[] BEATS = Beat.values();
    // Persistent marker that the NPC is held by a cutscene, so a stale hold can be released later.
    static final String HOLD_TAG = "bc_npc_vollstandig_hold";
    /**
     * Pillar colour used when the NPC has no usable reiatsu colour of its own.
     */
    private static final int DEFAULT_RGB = 0x00BFFF;

    /**
     * Per-NPC state captured when the cutscene starts; after construction only fired changes.
     */
    private static final class Run {
        final UUID npc;
        final int npcId;
        final ServerLevel level;
        final String letter;
        final Vec3 anchor;
        final float yaw;
        final long start;
        final boolean noGravityBefore;
        final boolean invulnerableBefore;
        /**
         * Index of the next beat in BEATS to fire, which is also the count of beats already fired.
         */
        int fired;

        Run(LivingEntity npc, ServerLevel level, String letter, long start) {
            this.npc = npc.getUUID();
            this.npcId = npc.getId();
            this.level = level;
            this.letter = letter;
            this.anchor = npc.position();
            this.yaw = npc.getYRot();
            this.start = start;
            // No-gravity that comes from air walking is not saved as the NPC's own setting;
            // release() adds the air-walk state back when it restores the flag.
            this.noGravityBefore = npc.isNoGravity() && !BossAirWalk.airborne(npc);
            this.invulnerableBefore = npc.isInvulnerable();
        }
    }

    /**
     * Holds at most one run per NPC UUID, because start refuses any UUID that is already present.
     */
    private static final Map<UUID, Run> RUNS = new HashMap<>();

    private NpcVollstandig() {}

    /** Owns one active transformation per NPC until its final beat or early loss of identity. */
    public static boolean start(LivingEntity npc, String letter, List<ServerPlayer> viewers) {
        String form = letter(letter);
        // Refuses unknown letters, players, client-side levels, dead or removed NPCs, NPCs already
        // in a run and NPCs already fully transformed; false means nothing was started.
        if (form.isEmpty() || npc == null || npc instanceof Player
                || !(npc.level() instanceof ServerLevel level) || !npc.isAlive() || npc.isRemoved()
                || RUNS.containsKey(npc.getUUID()) || NpcSchriftState.vollstandig(npc)) return false;

        long now = level.getGameTime();
        // Turns body and head to the current yaw so the saved yaw matches the visible facing.
        npc.setYBodyRot(npc.getYRot());
        npc.setYHeadRot(npc.getYRot());
        Run run = new Run(npc, level, form, now);
        RUNS.put(run.npc, run);
        // The tag is set before the hold so that a save during the cutscene keeps the marker that
        // onJoinLevel checks.
        npc.getPersistentData().putBoolean(HOLD_TAG, true);
        hold(npc, run);

        // The start payload goes out through the network helper for the NPC; each listed viewer
        // also gets a watch payload with the same timing, except null, dead or other-level
        // players.
        BleachNetwork.sendVollstandigCutscene(npc,
                VollstandigCutscenePayload.start(run.npcId, now, run.anchor, run.yaw, form));
        if (viewers != null) {
            VollstandigCutscenePayload watch = VollstandigCutscenePayload.watch(
                    run.npcId, now, run.anchor, run.yaw, form);
            for (ServerPlayer viewer : viewers) {
                if (viewer == null || viewer.level() != level || !viewer.isAlive()) continue;
                PacketDistributor.sendToPlayer(viewer, watch);
            }
        }

        // The clip and the forced facing last the full 234 ticks for any letter.
        int ticks = releaseTicks(form);
        KendoCaster.playClip(npc, "D".equals(form)
                ? "vollstandig_transform_deathdealing"
                : "vollstandig_transform", ticks);
        KendoCaster.face(npc, run.yaw, ticks);

        VollstandigTransformationServer.playRiser(npc);
        return true;
    }

    /**
     * True from start until the COMPLETE beat or clear() removes the run.
     */
    public static boolean releasing(LivingEntity npc) {
        return npc != null && RUNS.containsKey(npc.getUUID());
    }

    /** Full cutscene duration in ticks. */
    public static int releaseTicks(String letter) {
        // Equals the COMPLETE beat's tick, so the clip, the facing and the late-tracking window
        // end together with the run.
        return 234;
    }

    /** Stops an owned cutscene and restores the flags saved when that run started. */
    public static void clear(LivingEntity npc) {
        // Players never own runs, so they are ignored.
        if (npc == null || npc instanceof Player) return;
        Run run = RUNS.remove(npc.getUUID());
        if (run != null) {
            BleachNetwork.sendVollstandigCutscene(npc,
                    VollstandigCutscenePayload.stop(npc.getId()));
            // Replaces the transform clip with an empty zero-tick clip, but only on an NPC that is
            // still present.
            if (npc.isAlive() && !npc.isRemoved()) KendoCaster.playClip(npc, "", 0);
            release(npc, run.noGravityBefore, run.invulnerableBefore);
        } else if (npc.getPersistentData().getBooleanOr(HOLD_TAG, false)) {
            // A hold left over without its run: fall back to default flags.
            release(npc, false, false);
        }
        // Reached in every non-player case, so schrift state is also cleared for an NPC whose
        // transformation already completed.
        NpcSchriftState.clear(npc);
    }

    /** Accepts only the letters E, D and Z, stripping surrounding quotes. */
    static String letter(String raw) {
        // Example: the input "\" e \"" is trimmed, loses its quotes, becomes "e" and then "E"; an
        // input of "x" returns the empty string.
        if (raw == null) {
            return "";
        }

        String value = raw.trim();
        if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
            value = value.substring(1, value.length() - 1).trim();
        }

        value = value.toUpperCase(Locale.ROOT);

        return "E".equals(value) || "D".equals(value) || "Z".equals(value) ? value : "";
    }

    /**
     * Counts the beats whose tick is at or below elapsed: 10 gives 0, 135 gives 2 (PILLAR and
     * SHATTER), 300 gives 4.
     */
    static int passed(long elapsed) {
        int n = 0;
        while (n < BEATS.length && elapsed >= BEATS[n].tick) n++;
        return n;
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (RUNS.isEmpty()) return;
        // Iterates over a copy because tick and beat remove entries from RUNS during the loop.
        for (Run run : List.copyOf(RUNS.values())) tick(event.getServer(), run);
    }

    private static void tick(MinecraftServer server, Run run) {
        // The NPC is looked up only when the run's level belongs to this server; in any other case
        // it stays null and the cleanup path runs.
        LivingEntity npc = run.level.getServer() == server
                && run.level.getEntity(run.npc) instanceof LivingEntity living ? living : null;
        // Pin the NPC's instance while the cutscene's packets and effects run.
        UUID instPrev = Instances.enter(Instances.instanceOf(npc));
        try {
        // A gone NPC ends the run: if it can still be found, clear() restores its flags; if not,
        // the run is dropped and players within 128 blocks of the anchor get a stop payload.
        if (npc == null || !npc.isAlive() || npc.isRemoved()) {
            if (npc != null) clear(npc);
            else {
                // The two-argument remove deletes the entry only if the map still holds this exact
                // run.
                RUNS.remove(run.npc, run);
                if (run.level.getServer() == server) {
                    PacketDistributor.sendToPlayersNear(run.level, null,
                            run.anchor.x, run.anchor.y, run.anchor.z, 128.0,
                            VollstandigCutscenePayload.stop(run.npcId));
                }
            }
            return;
        }

        // Applied again each tick, which returns the NPC to the anchor and re-forces no gravity
        // and invulnerability if anything changed them.
        hold(npc, run);
        // Catches up after skipped ticks by firing several beats in order; the identity check
        // stops the loop once a beat (COMPLETE) removes the run.
        int due = passed(run.level.getGameTime() - run.start);
        while (run.fired < due && RUNS.get(run.npc) == run) beat(npc, run, BEATS[run.fired++]);
        } finally {
            Instances.exit(instPrev);
        }
    }

    private static void beat(LivingEntity npc, Run run, Beat beat) {
        switch (beat) {
            case PILLAR -> {
                VollstandigTransformationServer.playTransformFeedback(npc);
                VollstandigPillarEntity pillar = VollstandigPillarEntity.spawn(
                        run.level, npc, reiatsu(npc), run.yaw);
                if (pillar != null) pillar.setShatterStartTick(110);
            }
            case SHATTER -> VollstandigTransformationServer.playShatterSound(npc);
            case WINGS -> NpcSchriftState.setVisuals(npc, run.letter);
            // The run is removed first so that releasing() turns false and a later clear() does
            // not restore the flags a second time.
            case COMPLETE -> {
                RUNS.remove(run.npc, run);
                release(npc, run.noGravityBefore, run.invulnerableBefore);
                NpcSchriftState.setVollstandig(npc, run.letter);
                NpcSchriftState.setVisuals(npc, "");
            }
        }
    }

    private static void hold(LivingEntity npc, Run run) {
        npc.setNoGravity(true);
        npc.setInvulnerable(true);
        npc.setDeltaMovement(Vec3.ZERO);
        npc.resetFallDistance();
        // Flags the entity so the zeroed velocity is sent to clients.
        npc.hurtMarked = true;
        if (npc instanceof Mob mob) mob.getNavigation().stop();
        // Moves the NPC back only when it is more than 0.02 blocks (the square root of 0.0004)
        // from the anchor, so tiny drift does not cause a reset.
        if (npc.distanceToSqr(run.anchor) > 0.0004) npc.setPos(run.anchor);
    }

    private static void release(LivingEntity npc, boolean noGravity, boolean invulnerable) {
        // Gravity stays off if the NPC is air walking at the moment of release.
        npc.setNoGravity(noGravity || BossAirWalk.airborne(npc));
        npc.setInvulnerable(invulnerable);
        npc.getPersistentData().remove(HOLD_TAG);
    }

    private static int reiatsu(LivingEntity npc) {
        try {
            if (!(npc instanceof HumanNpcEntity human)) return DEFAULT_RGB;
            int rgb = human.definition().look().reiatsuRgb();
            // A value of -1 means unset and gives the default colour; any other value has its top
            // byte masked off, and any runtime failure during the lookup also falls back to the
            // default.
            return rgb == -1 ? DEFAULT_RGB : rgb & 0x00FFFFFF;
        } catch (RuntimeException ignored) {
            return DEFAULT_RGB;
        }
    }

    /** Resends a still-running cutscene to a player who starts tracking the NPC. */
    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (RUNS.isEmpty()
                || !(event.getEntity() instanceof ServerPlayer tracker)
                || !(event.getTarget() instanceof LivingEntity npc)) {
            return;
        }

        Run run = RUNS.get(npc.getUUID());
        // Resends the original start tick so the new tracker joins mid-cutscene, gated by
        // LateTrackingClock on start, current time and duration.
        if (run != null && LateTrackingClock.running(
                run.start, run.level.getGameTime(), releaseTicks(run.letter))) {
            PacketDistributor.sendToPlayer(tracker,
                    VollstandigCutscenePayload.start(npc.getId(), run.start,
                            run.anchor, run.yaw, run.letter));
        }
    }

    /**
     * Lowest priority makes this run after death listeners of higher priority.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        if (dead.level().isClientSide() || dead instanceof Player) return;

        // Also clears NPCs that carry a schrift token but have no run, such as ones whose
        // transformation completed.
        if (RUNS.containsKey(dead.getUUID()) || !NpcSchriftState.token(dead).isEmpty()) {
            clear(dead);
        }
    }

    /** Unloads end a cutscene too. */
    @SubscribeEvent
    public static void onLeaveLevel(EntityLeaveLevelEvent event) {
        if (event.getLevel().isClientSide()
                || !(event.getEntity() instanceof LivingEntity living)
                || living instanceof Player) {
            return;
        }

        // Uses the same condition as onDeath, so an unload ends a running cutscene and clears
        // schrift state.
        if (RUNS.containsKey(living.getUUID()) || !NpcSchriftState.token(living).isEmpty()) {
            clear(living);
        }
    }

    /**
     * Clears a stale {@link #HOLD_TAG} on rejoin once no run owns the NPC, restoring
     * default gravity and invulnerability.
     */
    @SubscribeEvent
    public static void onJoinLevel(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide()
                || !(event.getEntity() instanceof LivingEntity living)
                || living instanceof Player) {
            return;
        }
        // Applies only when no run owns the NPC, so an NPC that rejoins during its cutscene keeps
        // its hold.
        if (!RUNS.containsKey(living.getUUID())
                && living.getPersistentData().getBooleanOr(HOLD_TAG, false)) {
            release(living, false, false);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Runs hold ServerLevel references, and clearing them stops those references from carrying
        // over into a later server in the same JVM.
        RUNS.clear();
    }
}
