/*
 * Client view of one Seele Schneider cast, driven by the shared cast timeline `t` and the cast
 * clock in seconds since `startTick`. The constructor freezes the caster and sets a provisional
 * end point ahead of the caster. A HIT cue replaces that end point, records the targets and picks
 * the hit or miss timeline. `tick` plays the cast sounds at timeline moments, and `props` puts the
 * hilt, blade and surge on the right hand. `extract` draws the slash and, per target, the hit
 * stamp and the drain stream. `stop` ends the hum loop and releases the facing and freeze holds.
 */
package net.mcreator.bleachcraft.client.ginto;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.mcreator.bleachcraft.ability.quincy.ginto.GintoKitMath;
import net.mcreator.bleachcraft.ability.quincy.ginto.GintoSeeleSchneiderMath;
import net.mcreator.bleachcraft.client.vfx.GeckoMaterialLayers;
import net.mcreator.bleachcraft.network.GintoCuePayload;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;

import org.joml.Matrix3f;
import org.joml.Quaternionf;

/**
 * Seele Schneider client view: the blade held in the right hand, the cleave slash, and per
 * target the hit stamp and the drain stream, plus the cast sounds and camera kick.
 */
public final class GintoSeeleSchneiderClient {

    /** The cleave slash. */
    public static final GintoModel SLASH =
            GintoModel.of("seele_schneider_slash", "seele_schneider_slash_glow", GeckoMaterialLayers.Mode.LIT, Map.of("lit_", GeckoMaterialLayers.Mode.LIT), Set.of(GeckoMaterialLayers.Mode.LIT));
    /**
     * The hit stamp, drawn once per target at that target's chest.
     */
    public static final GintoModel HIT =
            GintoModel.of("seele_schneider_hit", "seele_schneider_hit_glow", GeckoMaterialLayers.Mode.LIT, Map.of("lit_", GeckoMaterialLayers.Mode.LIT), Set.of(GeckoMaterialLayers.Mode.LIT));
    /**
     * The drain stream, stretched from a target's chest to the intake point on the caster.
     */
    public static final GintoModel DRAIN =
            GintoModel.of("seele_schneider_drain", "seele_schneider_drain_glow", GeckoMaterialLayers.Mode.LIT, Map.of("lit_", GeckoMaterialLayers.Mode.LIT), Set.of(GeckoMaterialLayers.Mode.LIT));
    /**
     * Surge prop on the right hand, shown for 0.3 s from `t.surge()` and only when something was
     * hit.
     */
    public static final GintoModel SURGE =
            GintoModel.of("seele_schneider_surge", "seele_schneider_surge_glow", GeckoMaterialLayers.Mode.LIT, Map.of("lit_", GeckoMaterialLayers.Mode.LIT), Set.of(GeckoMaterialLayers.Mode.LIT));

    /** Blade glow. */
    static final float GLOW = 0.9f;

    // Sound lead times, in seconds before the moment they accompany.
    static final double DRAW_HIT = 0.05;
    /**
     * The slash sound starts this long before `t.hit()`; with a hit at 1.0 s it plays at 0.675 s.
     */
    static final double SLASH_HIT = 0.325;
    /**
     * Lead of each target's contact tone before `t.hit()`.
     */
    static final double HIT_HIT = 0.06;
    /**
     * Lead of the drain tone before `t.drainTo()`, not before the stream start.
     */
    static final double DRAIN_HIT = 0.6;
    /**
     * Lead of the finish sound before `t.holster()`.
     */
    static final double FINISH_HIT = 0.3;
    /**
     * This is a delay after the ignite at 0.26 s, not a lead, so the hum starts at 0.46 s.
     */
    static final double HUM_AFTER_IGNITE = 0.2;

    private GintoSeeleSchneiderClient() {
    }

    /** The caster's look, lit white at the blade glow. */
    static net.mcreator.bleachcraft.client.vfx.GeckoMaterialLayers.Look bladeLook(ClientLevel level, int casterId) {
        // Called once in the Cast constructor, so the blade keeps the look the caster had when the
        // cast began.
        return GintoClient.lit(GintoClient.look(level, casterId), 0xFFFFFF, 0.9f);
    }

    /** Adds the Seele hilt and blade to the right hand of a prop batch. */
    static void bladeInHand(GintoProps.Builder out, GintoVfxObject hilt, GintoVfxObject blade, double s, double grab,
            double ignite, double dissolveAt, double hiltUntil, GeckoMaterialLayers.Look look, int light) {
        // Fixes the bone to `rightItem` and the mount to the right-hand hilt for this spell.
        GintoClient.seeleInHand(out, "rightItem", hilt, blade, GintoKit.BLADE_LIT, s, grab, ignite, dissolveAt,
                hiltUntil, GintoKit.Mounts.HILT_RIGHT, look, null, light);
    }

    // ---- trackers ---------------------------------------------------------------------------

    private static final class Target {
        /**
         * Entity id of the target, also used to build the per-target sound key.
         */
        final int id;
        /**
         * Last known chest point; `extract` refreshes it while the entity is loaded and alive.
         */
        Vec3 chest;
        /**
         * Each target has its own state holders, so several hit stamps and drain streams animate
         * independently.
         */
        final GintoVfxObject hit = new GintoVfxObject();
        final GintoVfxObject drain = new GintoVfxObject();

        Target(int id, Vec3 chest) {
            this.id = id;
            this.chest = chest;
        }
    }

    /**
     * State of one cast, built from a cue and then fed later cues, 20 Hz ticks and render-time
     * calls.
     */
    static final class Cast implements GintoClient.CastView {

        final int casterId;
        final long startTick;
        final Vec3 feet;
        final float yaw;
        /**
         * Flat forward direction from the cue yaw; it orients both the provisional end point and
         * the slash.
         */
        final Vec3 fwd;
        /**
         * Cue value 0, or 3 blocks when the cue has none.
         */
        final double dash;
        final GeckoMaterialLayers.Look look;

        final GintoVfxObject hilt = new GintoVfxObject();
        final GintoVfxObject blade = new GintoVfxObject();
        final GintoVfxObject surge = new GintoVfxObject();
        /**
         * State holder for the slash effect.
         */
        final GintoVfxObject arc = new GintoVfxObject();
        final List<Target> targets = new ArrayList<>();
        /**
         * Keys of one-shot events; `hold` and `hum` are added by hand so they run at most once.
         */
        final Set<String> played = new HashSet<>();

        /**
         * Until a HIT cue arrives, `tick`, `props`, `extract` and `finished` all run on the miss
         * timeline.
         */
        GintoSeeleSchneiderMath.Timeline t = GintoSeeleSchneiderMath.castTimeline(false); // updated by the HIT cue
        /**
         * Starts `dash` blocks ahead of `feet`, e.g. 3 blocks along `fwd`; it is the fallback
         * caster position and the centre of the shake falloff.
         */
        Vec3 end;
        /**
         * Null until the slash window opens, then latched to one point.
         */
        Vec3 arcAt;
        /**
         * Handle of the hum loop, stopped in `stop`.
         */
        SoundInstance hum;

        Cast(ClientLevel level, GintoCuePayload cue) {
            this.casterId = cue.casterId();
            this.startTick = cue.startTick();
            this.feet = cue.anchor();
            this.yaw = cue.yaw();
            this.fwd = GintoKitMath.lookFlat(yaw);
            this.dash = cue.value(0, 3.0f); // provisional; the HIT cue replaces the end point
            this.end = feet.add(fwd.scale(dash));
            this.look = bladeLook(level, casterId);
            // Freeze for the longer of the two timelines.
            GintoClient.freezeLocal(casterId, startTick + GintoKitMath.ticks(
                    GintoSeeleSchneiderMath.castTimeline(true).end()));
        }

        @Override public int casterId() { return casterId; }
        @Override public long startTick() { return startTick; }

        /**
         * Cast-local seconds measured from `startTick`.
         */
        double seconds(double now) { return GintoClient.seconds(startTick, now); }

        // ---- lifecycle --------------------------------------------------------------------

        @Override
        public void cue(ClientLevel level, GintoCuePayload cue) {
            // Cues of every other phase are ignored.
            if (cue.phase() == GintoCuePayload.Phase.HIT) {
                end = cue.anchor();
                // Ids and points are paired by index. Targets are appended, so a second HIT cue
                // adds its ids again.
                for (int i = 0; i < cue.ids().size(); i++) {
                    targets.add(new Target(cue.ids().get(i), cue.pointAt(i, end)));
                }
                // An empty id list keeps the miss timeline; any id switches to the hit timeline.
                t = GintoSeeleSchneiderMath.castTimeline(!targets.isEmpty());
                // Extends the facing hold to the end of the timeline just chosen.
                GintoClient.holdFacing(casterId, yaw, startTick + GintoKitMath.ticks(t.end()));
            }
        }

        @Override
        public boolean finished(double now) {
            double s = seconds(now);
            // Runs a little past the later of the timeline end and the slash window; with an end
            // of 2.0 s and `arcAt` 1.7 s it finishes after 2.8 s. It also finishes when the clock
            // reads more than 40 s before the start.
            return s > Math.max(t.end(), t.arcAt() + 0.6) + 0.5 || s < -40.0;
        }

        /** The caster's position, or the end point when the caster isn't loaded. */
        Vec3 casterNow(ClientLevel level, float partial) {
            Entity entity = level.getEntity(casterId);
            // Partial 0 gives the tick position, and a partial frame value interpolates.
            return entity != null ? entity.getPosition(partial) : end;
        }

        // ---- 20Hz: sounds -----------------------------------------------------------------

        @Override
        public void tick(Minecraft mc, ClientLevel level, double now) {
            double s = seconds(now);
            // Runs on the first tick only, using whichever timeline is current then.
            if (!played.contains("hold")) {
                played.add("hold");
                GintoClient.holdFacing(casterId, yaw, startTick + GintoKitMath.ticks(t.end()));
            }
            // Every sound except the per-target hit tones plays at this point, 1.2 blocks above
            // the caster.
            Vec3 hand = casterNow(level, 0.0f).add(0.0, 1.2, 0.0);
            // Plays at 0.07 s, just ahead of the grab at 0.12 s that `props` passes to the blade.
            if (GintoClient.due(played, "draw", 0.12 - DRAW_HIT, s)) {
                GintoClient.play(BleachSounds.GINTO_SEELE_SCHNEIDER_DRAW, hand, 0.9f);
            }
            // Same moment as the ignite time passed to `bladeInHand`.
            if (GintoClient.due(played, "ignite", 0.26, s)) {
                GintoClient.play(BleachSounds.GINTO_COMMON_SEELE_IGNITE, hand, 1.0f);
            }
            // Hum loop from shortly after the ignite until the blade dissolves.
            double humFrom = 0.26 + HUM_AFTER_IGNITE;
            // If the first tick runs at or after `t.dissolve()`, no hum is ever started.
            if (s >= humFrom && s < t.dissolve() && !played.contains("hum")) {
                played.add("hum");
                // The last supplier reads `t` on each call, so a timeline switched by the HIT cue
                // still decides when the loop ends.
                hum = GintoClient.loop(BleachSounds.GINTO_COMMON_SEELE_HUM_LOOP,
                        () -> casterNow(level, 0.0f).add(0.0, 1.2, 0.0),
                        () -> seconds(level.getGameTime()), humFrom, 1e9,
                        0.7f,
                        () -> seconds(level.getGameTime()) < t.dissolve());
            }
            if (GintoClient.due(played, "slash", t.hit() - SLASH_HIT, s)) {
                GintoClient.play(BleachSounds.GINTO_SEELE_SCHNEIDER_SLASH, hand, 1.0f);
            }
            // Per-target contact tone at that target's chest (a miss has no targets and stays silent).
            for (Target target : targets) {
                // The key includes the id, so each target sounds once, and duplicate ids share one
                // tone.
                if (GintoClient.due(played, "hit" + target.id, t.hit() - HIT_HIT, s)) {
                    GintoClient.play(BleachSounds.GINTO_SEELE_SCHNEIDER_HIT, target.chest, 1.0f);
                }
            }
            // Drain tone only when something was hit.
            if (!targets.isEmpty() && GintoClient.due(played, "drain", t.drainTo() - DRAIN_HIT, s)) {
                GintoClient.play(BleachSounds.GINTO_SEELE_SCHNEIDER_DRAIN, hand, 0.9f);
            }
            // Played at the dissolve moment itself, with no lead.
            if (GintoClient.due(played, "dissolve", t.dissolve(), s)) {
                GintoClient.play(BleachSounds.GINTO_COMMON_SEELE_DISSOLVE, hand, 0.9f);
            }
            if (GintoClient.due(played, "finish", t.holster() - FINISH_HIT, s)) {
                GintoClient.play(BleachSounds.GINTO_SEELE_SCHNEIDER_FINISH, hand, 0.9f);
            }
        }

        /** Camera kick at the hit, falling off with distance from the end point; none on a miss. */
        @Override
        public double shake(double now, Vec3 cam) {
            if (targets.isEmpty()) {
                return 0.0;
            }
            // Linear over 16 blocks: a camera 4 blocks from `end` gets 0.75, and one at 16 blocks
            // or more gets nothing.
            double falloff = Math.max(0.0, 1.0 - cam.distanceTo(end) / 16.0);
            return falloff <= 0.0 ? 0.0
                    : GintoClient.kick(seconds(now), t.hit(),
                    0.03, 0.2) * falloff;
        }

        // ---- props: the held blade + the surge ------------------------------------------

        @Override
        public void props(GintoProps.Builder out, AbstractClientPlayer player, double now, float partial) {
            double s = seconds(now);
            // Light is sampled 1 block above the player's feet and applied to the hand-held parts.
            int light = GintoClient.worldLight((ClientLevel) player.level(),
                    player.position().add(0, 1.0, 0));
            // The grab and ignite times match the draw and ignite sound moments in `tick`.
            bladeInHand(out, hilt, blade, s, 0.12, 0.26, t.dissolve(), t.holster(), look, light);
            if (!targets.isEmpty() && s >= t.surge() && s < t.surge() + 0.3) {
                // The frame is built once here, and the lambda ignores its context and returns it
                // unchanged.
                GintoVfxRenderer.Frame frame = GintoClient.held("seele_surge", s - t.surge(), false, GintoKit.Mounts.HILT_RIGHT, look, null, light);
                out.prop("rightItem", SURGE, surge, c -> frame);
            }
        }

        // ---- world effects: slash, then per target the hit stamp and the drain stream -------

        @Override
        public void extract(GintoClient.Sink out, ExtractLevelRenderStateEvent event, double now, float partial, Vec3 cam) {
            double s = seconds(now);
            ClientLevel level = event.getLevel();
            int full = 15728880; // full bright: these effects are self-lit
            // The slash spawns where the caster stands when it starts and stays there.
            if (s >= t.arcAt() && s < t.arcAt() + 0.6) {
                // Latched on the first frame inside the window and never reset, so the slash stays
                // put if the caster moves.
                if (arcAt == null) {
                    arcAt = casterNow(level, partial);
                }
                // The effect is culled against a box 3.5 blocks around the slash point.
                if (out.visible(new AABB(arcAt, arcAt).inflate(3.5))) {
                    // Oriented by the cast yaw through `fwd`, not by the caster's current facing.
                    out.add(arc, SLASH, "seele_slash", s - t.arcAt(), false, arcAt,
                            GintoKit.yaw(GintoKitMath.faceYawBb(fwd)), null, look, null, full);
                }
            }
            if (targets.isEmpty()) {
                return; // a miss shows only the slash
            }
            Vec3 caster = casterNow(level, partial);
            // Cut direction taken relative to the cast yaw, shared by every target's hit frame.
            Vec3 cut = GintoSeeleSchneiderMath.casterDir(yaw, GintoSeeleSchneiderMath.CUT_DIR);
            // Intake point on the caster where each drain stream ends.
            Vec3 intake = GintoSeeleSchneiderMath.casterPoint(caster, yaw, GintoSeeleSchneiderMath.DRAIN_B);
            for (Target target : targets) {
                Entity entity = level.getEntity(target.id);
                if (entity != null && entity.isAlive()) {
                    // Follow the live target's chest; otherwise keep the last known point.
                    Vec3 pos = entity.getPosition(partial);
                    // Chest height is 0.62 of the bounding-box height; a 1.8-block entity gives
                    // 1.116 above its feet.
                    target.chest = new Vec3(pos.x, pos.y + entity.getBbHeight() * 0.62, pos.z);
                }
                // The hit stamp plays for 0.6 s from `t.hit()`.
                if (s >= t.hit() && s < t.hit() + 0.6) {
                    Vec3[] axes = GintoSeeleSchneiderMath.hitFrame(target.chest, caster, cut);
                    out.add(target.hit, HIT, "seele_hit", s - t.hit(), false,
                            target.chest, fromAxes(axes), null, look, null, full);
                }
                // The drain stream runs from the chest to the caster in two halves: start, then end.
                double from = t.drainFrom();
                // Each half lasts 0.26 s. With `drainFrom` at 1.0, the start animation runs
                // 1.0–1.26 s and the end animation runs 1.26–1.52 s, each from local time 0.
                double mid = from + 0.26;
                double stop = mid + 0.26;
                if (s >= from && s < stop) {
                    // Recomputed every frame, so the stream follows both the target's chest and
                    // the moving caster.
                    GintoKitMath.Segment seg = GintoKitMath.streamSegment(target.chest, intake);
                    boolean ending = s >= mid;
                    out.add(target.drain, DRAIN,
                            ending ? "seele_drain_end" : "seele_drain_start", ending ? s - mid : s - from, false,
                            target.chest, GintoKit.streamRotation(seg), GintoKit.streamScale(seg, 1.0), look, null,
                            full);
                }
            }
        }

        /** Rotation whose matrix columns are the given axes. */
        static Quaternionf fromAxes(Vec3[] axes) {
            // JOML's nine-value constructor is column-major, so each axis becomes one column.
            Matrix3f m = new Matrix3f(
                    (float) axes[0].x, (float) axes[0].y, (float) axes[0].z,
                    (float) axes[1].x, (float) axes[1].y, (float) axes[1].z,
                    (float) axes[2].x, (float) axes[2].y, (float) axes[2].z);
            // `setFromNormalized` expects the axes to be unit length and mutually perpendicular.
            return new Quaternionf().setFromNormalized(m);
        }

        @Override
        public void stop(Minecraft mc) {
            GintoClient.stop(mc, hum);
            hum = null;
            // Uses the hit timeline's end whatever timeline ran, matching the freeze set in the
            // constructor.
            long until = startTick + GintoKitMath.ticks(
                    GintoSeeleSchneiderMath.castTimeline(true).end());
            GintoClient.releaseOwn(casterId, until, until);
        }
    }

}
