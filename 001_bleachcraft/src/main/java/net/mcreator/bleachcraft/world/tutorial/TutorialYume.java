package net.mcreator.bleachcraft.world.tutorial;

import net.mcreator.bleachcraft.network.TutorialCuePayload;
import net.mcreator.bleachcraft.network.TutorialMusicCue;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The Yume leg of the tutorial. A YumeEntity is spawned in front of the
 * arriving player, points at them, speaks her line, fights, and is defeated.
 * Works through entities and payloads only.
 *
 * Phases: 0 waiting for the player to reach the courtyard, 1 presenting
 * (arrival shot, point, then the line), 2 line playing, 3+ battle.
 */
final class TutorialYume {

    /* Arrival: Yume appears at most this many blocks along the approach axis,
       in front of the player. */
    static final double ARRIVE_AHEAD = 7.0;
    /* Horizontal distance from the courtyard at which Yume arrives. */
    static final double ARRIVE_RADIUS = 18.0;
    /* Tick into the arrival shot at which Yume points at the player. */
    static final int POINT_AT = 10;
    /* Tick into the arrival shot at which the dialogue shot and line start. */
    static final int SPEAK_AT = 50;

    private TutorialYume() {}

    /**
     * Runs once per tick for the player in this leg; the beat number picks the phase, and each
     * phase first checks that Yume still exists before it acts.
     */
    static void tick(ServerPlayer p, int slot, TutorialDirector.Beats b) {
        Mob yume = b.yume();

        switch (b.beat()) {
            case 0 -> { /* idle: wait until the player is near the courtyard. */
                // The timer is advanced here during idle too, so the arrival shot counts its ticks
                // from the moment phase 1 begins.
                b.timer();
                Vec3 corridor = TutorialDirector.on(
                        slot, TutorialDirector.COURTYARD_3);
                if (!TutorialDirector.near(
                        p.position(), corridor, ARRIVE_RADIUS, 10)) return;
                /* Respawning between arrival and fight comes back here. */
                TutorialIslandService.setRespawn(
                        p,
                        TutorialDirector.checkpoint(
                                slot, TutorialDirector.COURTYARD_3),
                        180.0f);
                // The respawn point is set before the spawn, so a failed spawn still leaves the
                // player respawning at this courtyard, and phase 0 simply tries again next tick.
                yume = arrive(p.level(), p, corridor);
                if (yume == null) return; // Yume could not be created or added.
                b.yume(yume);
                TutorialMusicCue.send(p, "yume");
                /* Arrival shot framed on Yume. */
                TutorialDirector.Beats.cue(
                        p,
                        TutorialCuePayload.camera(
                                yume.getId(), TutorialShot.ARRIVAL.ordinal()));
                // Phase 1 begins only when Yume exists, so phases 1 and up can treat a null Yume
                // as a lost entity.
                b.beat(1);
            }

            case 1 -> { /* presenting: at POINT_AT Yume points at the player;
                         * at SPEAK_AT the dialogue shot opens and the line
                         * plays. */
                if (yume == null || yume.isRemoved()) {
                    reset(p, b);
                    return;
                }
                int t = b.timer();
                // This is an exact match, so the point happens once; if the timer ever skips this
                // tick, she never points.
                if (t == POINT_AT) YumeControl.pointAt(yume);
                // Uses >= and not ==, so the line still starts if the exact tick is missed; moving
                // to phase 2 stops it from being sent again.
                if (t >= SPEAK_AT) {
                    TutorialDirector.Beats.cue(
                            p,
                            TutorialCuePayload.camera(
                                    yume.getId(),
                                    TutorialShot.DIALOGUE.ordinal()));
                    b.play(p, TutorialScript.YUME);
                    b.beat(2);
                }
            }

            case 2 -> { /* held while the line plays; spoken() hands off to
                         * battle. If Yume is gone, reset cleanly. */
                if (yume == null || yume.isRemoved()) reset(p, b);
            }

            default -> { /* 3+: battle. A missing Yume restarts the leg. */
                if (yume == null || yume.isRemoved()) {
                    reset(p, b);
                    return;
                }
                // The fallen shot and won() run on every tick the check holds while the beat stays
                // here, so won() must move the beat or end the leg.
                if (YumeControl.defeated(yume)) {
                    TutorialDirector.Beats.cue(
                            p,
                            TutorialCuePayload.camera(
                                    yume.getId(), TutorialShot.FALLEN.ordinal()));
                    b.won(p);
                }
            }
        }
    }

    /** Phase 2 → 3: Yume's line finished; she fights. */
    static void spoken(ServerPlayer p, TutorialDirector.Beats b) {
        // The camera is turned off before the Yume check, so the player gets their view back on
        // both paths.
        TutorialDirector.Beats.cue(
                p,
                TutorialCuePayload.camera(0, TutorialShot.OFF.ordinal()));
        Mob yume = b.yume();
        if (yume == null || yume.isRemoved()) {
            reset(p, b); // she vanished during the line — restart.
            return;
        }
        // The AI is switched on here before the fight begins.
        yume.setNoAi(false);
        YumeControl.fight(yume);
        b.beat(3);
    }

    /** Discard Yume, turn the camera off and put the player back at the
     *  start of this leg. */
    private static void reset(ServerPlayer p, TutorialDirector.Beats b) {
        Mob yume = b.yume();
        // Only entities still in the level are discarded; the stored reference is cleared either
        // way, so the next arrival spawns a new Yume.
        if (yume != null && !yume.isRemoved()) yume.discard();
        b.yume(null);
        TutorialDirector.Beats.cue(
                p,
                TutorialCuePayload.camera(0, TutorialShot.OFF.ordinal()));
        b.beat(0);
    }

    /* ---------- arrival ---------- */

    /** Spawn Yume a few blocks along the player's approach axis, facing the
     *  player, and bond her. Null if the entity could not be created or
     *  added to the level. */
    private static @Nullable Mob arrive(ServerLevel level, ServerPlayer p, Vec3 corridor) {
        Vec3 eye = p.position();
        // Only the horizontal part counts; her height is taken later from the player's y.
        Vec3 flat = new Vec3(corridor.x - eye.x, 0, corridor.z - eye.z);
        double len = flat.length();
        // With the player exactly on the courtyard there is no direction, so the fixed -Z axis is
        // used.
        Vec3 axis =
                len < 0.001
                        ? new Vec3(0, 0, -1)
                        : flat.scale(1.0 / len);
        /* Distance ahead is clamped between 3 blocks and ARRIVE_AHEAD. */
        Vec3 pos = eye.add(axis.scale(
                Math.min(ARRIVE_AHEAD, Math.max(3.0, len))));

        Mob yume = YumeControl.create(level);
        if (yume == null) return null;
        float yaw = TutorialDirector.yawToward(pos, eye);
        yume.snapTo(pos.x, eye.y, pos.z, yaw, 0f);
        yume.setYHeadRot(yaw);
        yume.setYBodyRot(yaw);
        // Ownership and the bond are set before the entity is added, so she is complete when she
        // first appears in the level.
        TutorialDirector.Beats.own(yume, p);
        YumeControl.bindOwner(yume, p);
        // If adding fails, the entity is dropped without being discarded, and phase 0 tries again.
        if (!level.addFreshEntity(yume)) return null;
        YumeControl.arrive(yume);
        return yume;
    }
}
