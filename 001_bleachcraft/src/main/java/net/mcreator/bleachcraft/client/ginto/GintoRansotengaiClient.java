package net.mcreator.bleachcraft.client.ginto;

import java.util.HashSet;
import java.util.Set;

import net.mcreator.bleachcraft.ability.quincy.ginto.GintoKitMath;
import net.mcreator.bleachcraft.ability.quincy.ginto.GintoRansotengaiMath;
import net.mcreator.bleachcraft.network.GintoCuePayload;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;

/**
 * Ransotengai client view: the strand's look frame, its flow phase, the cast sounds and the
 * caster's facing / freeze holds, including the kneel at the end.
 */
public final class GintoRansotengaiClient {

    static final double EMIT_HIT = 0.01;

    private GintoRansotengaiClient() {
    }

    /**
     * The strand's look frame for the player's active cast, or null when there is no cast or the
     * strand isn't visible at this time.
     */
    public static RansotengaiLook.Frame strandFrame(Level level, int playerId, float partial, boolean firstPerson) {
        // Casts are tracked only on the client level, so any other level has no strand.
        if (!(level instanceof ClientLevel)) {
            return null;
        }
        if (GintoClient.active(GintoCuePayload.Spell.RANSOTENGAI, playerId, level) instanceof Cast cast) {
            double now = level.getGameTime() + partial;
            double localTime = cast.seconds(now);
            GintoRansotengaiMath.State state = GintoRansotengaiMath.strandState(localTime, cast.endAt);
            if (!state.visible()) {
                return null;
            }
            double flowX = cast.flowAt(partial);
            // floorMod keeps the per-player value in 0..996 even for a negative id.
            return new RansotengaiLook.Frame((float) localTime, (float) flowX, (float) state.reveal(), (float) state.fray(),
                    (float) state.cinch(), Math.floorMod(playerId, 997), firstPerson);
        }
        return null;
    }

    /** Ransotengai client view: the strand, its flow, and the kneel. */
    static final class Cast implements GintoClient.CastView {

        final int casterId;
        final long startTick;
        final Set<String> played = new HashSet<>();

        /**
         * This is the upper bound on strand time in seconds. END cues can only lower it.
         */
        double endAt = 10.0; // lowered by the END cue
        boolean kneels;
        long facingUntil;
        long freezeUntil = Long.MIN_VALUE;
        /** Flow phase of the last two ticks, interpolated per frame. NaN before the first tick. */
        double flowPrev = Double.NaN;
        double flowCur = Double.NaN;
        SoundInstance hold;

        Cast(ClientLevel level, GintoCuePayload cue) {
            this.casterId = cue.casterId();
            this.startTick = cue.startTick();
            // Hold the caster's facing; movement is only frozen for a kneeling END.
            facingUntil = startTick + GintoKitMath.ticks(1.1);
            GintoClient.holdFacing(casterId, cue.yaw(), facingUntil);
        }

        @Override public int casterId() { return casterId; }
        @Override public long startTick() { return startTick; }

        double seconds(double now) {
            return GintoClient.seconds(startTick, now);
        }

        // ---- lifecycle --------------------------------------------------------------------

        @Override
        public void cue(ClientLevel level, GintoCuePayload cue) {
            if (cue.phase() == GintoCuePayload.Phase.END) {
                long endTick = cue.gameTime();
                double endSeconds = GintoClient.seconds(startTick, endTick);
                // The min keeps the earliest END when several arrive. The max sets a 0.2 s floor,
                // so an END that arrives at or right after the start still leaves a brief strand.
                // For example, an END two ticks in gives 0.1 s, which is raised to 0.2.
                endAt = Math.min(endAt, Math.max(0.2, endSeconds));
                // targetId 1 marks a kneeling end: hold facing and freeze until the kneel is over.
                if (cue.targetId() == 1 && !kneels) {
                    kneels = true;
                    long kneelUntil = endTick + GintoKitMath.ticks(2.5);
                    facingUntil = kneelUntil;
                    freezeUntil = kneelUntil;
                    GintoClient.holdFacing(casterId, cue.yaw(), kneelUntil);
                    GintoClient.freezeLocal(casterId, kneelUntil);
                }
            }
        }

        @Override
        public boolean finished(double now) {
            double s = seconds(now);
            // The cast ends 0.2 s after the math's cast end for endAt. It also ends when the start
            // lies more than 40 s ahead of now.
            return s > GintoRansotengaiMath.castEnd(endAt) + 0.2 || s < -40.0;
        }

        Entity caster(ClientLevel level) {
            return level.getEntity(casterId);
        }

        /** Flow phase lerped between the last two ticks; 0 before the first tick, the single
         *  value after it. */
        double flowAt(float partial) {
            // A NaN flowCur means no tick has passed 0.2 s yet.
            if (Double.isNaN(flowCur)) {
                return 0.0;
            }
            // After only one tick, flowPrev is still NaN and the single value is used without
            // interpolation.
            return Double.isNaN(flowPrev) ? flowCur : flowPrev + (flowCur - flowPrev) * partial;
        }

        // ---- 20Hz: sounds + flow phase ----------------------------------------------------

        @Override
        public void tick(Minecraft mc, ClientLevel level, double now) {
            double s = seconds(now);

            // Flow phase: from 0.2 s on it advances each tick by a step driven by the caster's
            // horizontal speed.
            if (s >= 0.2) {
                Entity caster = caster(level);
                double speed = caster == null ? 0.0
                        : Math.hypot(caster.getX() - caster.xo, caster.getZ() - caster.zo) * 20.0;
                if (Double.isNaN(flowCur)) {
                    // The first advancing tick seeds the phase with the time elapsed since 0.2 s.
                    // A client that picks up the cast late starts mid-phase, not at 0.
                    flowCur = s - 0.2;
                }
                // flowPrev is copied before the advance, so flowAt interpolates across exactly the
                // last step.
                flowPrev = flowCur;
                // 0.05 s is one tick at 20 Hz.
                flowCur += GintoRansotengaiMath.flowStep(0.05, speed);
            }

            Entity caster = caster(level);
            Vec3 at = caster != null ? caster.position().add(0.0, 1.0, 0.0) : null;
            // Sounds need the caster loaded. The flow phase above still advances without it, at
            // zero speed.
            if (at == null) {
                return;
            }
            if (GintoClient.due(played, "emit", 0.15, s)) {
                GintoClient.play(BleachSounds.GINTO_RANSOTENGAI_EMIT, at, 0.9f);
            }
            if (GintoClient.due(played, "coil", 0.3, s)) {
                GintoClient.play(BleachSounds.GINTO_RANSOTENGAI_COIL, at, 0.9f);
            }
            if (GintoClient.due(played, "pull", 0.62, s)) {
                GintoClient.play(BleachSounds.GINTO_RANSOTENGAI_PULL, at, 1.0f);
            }
            // Hold loop from the pull until the strand ends.
            if (s >= 0.62 && s < endAt && !played.contains("hold")) {
                played.add("hold");
                hold = GintoClient.loop(BleachSounds.GINTO_RANSOTENGAI_HOLD_LOOP,
                        () -> {
                            Entity owner = caster(level);
                            // If the caster unloads while the loop plays, the sound stays at the
                            // position captured when the loop began.
                            return owner != null ? owner.position().add(0.0, 1.0, 0.0) : at;
                        },
                        () -> seconds(level.getGameTime()), 0.62, 1e9, 0.5f,
                        () -> seconds(level.getGameTime()) < endAt);
            }
            if (GintoClient.due(played, "unwind", endAt, s)) {
                GintoClient.play(BleachSounds.GINTO_RANSOTENGAI_UNWIND, at, 0.9f);
            }
            // The kneel plays at the same moment as the unwind, and only for a kneeling END.
            if (kneels && GintoClient.due(played, "kneel", endAt, s)) {
                GintoClient.play(BleachSounds.GINTO_RANSOTENGAI_KNEEL, at, 1.0f);
            }
        }

        @Override
        public void extract(GintoClient.Sink out, ExtractLevelRenderStateEvent event, double now, float partial, Vec3 cam) {
        }

        @Override
        public void stop(Minecraft mc) {
            GintoClient.stop(mc, hold);
            hold = null;
            // This releases the facing and freeze holds using the latest times this cast set.
            GintoClient.releaseOwn(casterId, facingUntil, freezeUntil);
        }
    }
}
