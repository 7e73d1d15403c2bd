/*
 * Drives the client-side presentation of one Sprenger cast from cue payloads. A Cast is built from
 * a cue's anchor, yaw and centre, and works out all of its geometry once. It then answers
 * per-frame calls against a timeline measured in seconds since startTick. tick plays timed sounds,
 * shake returns camera amplitude, props draws the Seele Schneider in the caster's hand until it is
 * staked at 0.7 s, and extract emits the world models. Later cues either add bound targets (LAND)
 * or set fizzleAt (FIZZLE), which the timing checks read to cut visuals. tick and stop share the
 * played set and the two loop handles, and stop ends the loops and releases the caster's local
 * hold.
 */
package net.mcreator.bleachcraft.client.ginto;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.mcreator.bleachcraft.ability.quincy.ginto.GintoKitMath;
import net.mcreator.bleachcraft.ability.quincy.ginto.GintoSprengerMath;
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

import org.joml.Quaternionf;

/**
 * Sprenger, client side: the staked Seele Schneider, the runner and its stream
 * trail, the seal, the binds on the captured targets, the pour, the blast and the
 * smoke, plus the cast's sounds and camera shake. A fizzle dissolves the stake and
 * cuts everything after it.
 */
public final class GintoSprengerClient {

    /**
     * Every model except SMOKE renders only in the reiatsu material mode.
     */
    public static final GintoModel STAB = GintoModel.of(
            "sprenger_stab", null, GeckoMaterialLayers.Mode.REIATSU,
            Map.of(), Set.of(GeckoMaterialLayers.Mode.REIATSU));
    public static final GintoModel RUNNER = GintoModel.of(
            "sprenger_runner", null, GeckoMaterialLayers.Mode.REIATSU,
            Map.of(), Set.of(GeckoMaterialLayers.Mode.REIATSU));
    public static final GintoModel SEAL = GintoModel.of(
            "sprenger_seal", null, GeckoMaterialLayers.Mode.REIATSU,
            Map.of(), Set.of(GeckoMaterialLayers.Mode.REIATSU));
    public static final GintoModel BIND = GintoModel.of(
            "sprenger_bind", null, GeckoMaterialLayers.Mode.REIATSU,
            Map.of(), Set.of(GeckoMaterialLayers.Mode.REIATSU));
    public static final GintoModel POUR = GintoModel.of(
            "sprenger_pour", null, GeckoMaterialLayers.Mode.REIATSU,
            Map.of(), Set.of(GeckoMaterialLayers.Mode.REIATSU));
    public static final GintoModel BLAST = GintoModel.of(
            "sprenger_blast", null, GeckoMaterialLayers.Mode.REIATSU,
            Map.of(), Set.of(GeckoMaterialLayers.Mode.REIATSU));
    /**
     * The smoke's base mode is metal, with the "rei_" key mapped to reiatsu, so both modes are
     * listed as available; extract still limits drawing to SMOKE_DRAWN.
     */
    public static final GintoModel SMOKE = GintoModel.of(
            "sprenger_smoke", null, GeckoMaterialLayers.Mode.METAL,
            Map.of("rei_", GeckoMaterialLayers.Mode.REIATSU),
            Set.of(GeckoMaterialLayers.Mode.METAL, GeckoMaterialLayers.Mode.REIATSU));

    /**
     * All seven models, in a fixed order, for code that needs to handle every Sprenger model at
     * once.
     */
    public static final List<GintoModel> MODELS =
            List.of(STAB, RUNNER, SEAL, BIND, POUR, BLAST, SMOKE);

    /** The smoke draws only its reiatsu glow layer. */
    static final Set<GeckoMaterialLayers.Mode> SMOKE_DRAWN =
            Set.of(GeckoMaterialLayers.Mode.REIATSU);

    /** Stream ribbon widths (blocks): the runner lash, and the wide pour curtain. */
    static final double TRAIL_WIDTH = 1.6;
    /**
     * Width of the pour ribbon, passed to GintoKit.streamScale in extract.
     */
    static final double POUR_WIDTH = 2.5;
    /**
     * Height added to the trail ribbon's position above its segment.
     */
    static final double TRAIL_LIFT = 0.06;

    /** Staging end (s). */
    static final double RELEASE_END = 3.15;

    /**
     * Lead times subtracted from a visual beat so a sound starts slightly before it. For example,
     * the stab sound fires at 0.70 - 0.02 = 0.68 s against the 0.7 s stake. KIT_DRAW_HIT is used
     * directly as the draw sound's time.
     */
    static final double STAB_HIT = 0.02;
    static final double SEAL_HIT = 0.025;
    static final double BIND_HIT = 0.2;
    static final double CHARGE_HIT = 0.4;
    static final double BLAST_HIT = 0.02;
    static final double DEBRIS_HIT = 0.02;
    static final double KIT_DRAW_HIT = 0.07;

    /** Sound pitches per bound target, so several targets don't sound identical. */
    static final float[] PITCHES = {1.0F, 0.96F, 0.92F};

    /**
     * Holds only static members and nested classes; no instances.
     */
    private GintoSprengerClient() {
    }

    // ------------------------------------------------------------------- cast

    static final class Cast implements GintoClient.CastView {

        /**
         * Per-cast state; a new instance carries its own played set and its own VFX objects, so
         * separate casts never share animation state.
         */
        final int casterId;
        final long startTick;
        /**
         * The cue anchor, used as the caster's feet and as the fallback hand position when the
         * caster entity is not loaded.
         */
        final Vec3 feet;
        final float yaw;
        final Vec3 fwd;
        /**
         * The cue point, used as the seal, pour, blast and smoke position and as the runner's
         * destination.
         */
        final Vec3 centre;
        final GintoSprengerMath.Frame frame;
        final Vec3 stabPoint;
        final Vec3 grip;
        final GintoSprengerMath.Race race;
        /**
         * Two points (start, end) of the pour ribbon, derived from the seal frame.
         */
        final Vec3[] pour;
        final Quaternionf casterYaw;
        final Quaternionf sealYaw;
        final Quaternionf raceYaw;
        /**
         * Orientation of the staked blade: the caster-facing yaw combined with a 180-degree first
         * Euler angle.
         */
        final Quaternionf staked;
        final GeckoMaterialLayers.Look look;

        final GintoVfxObject hilt = new GintoVfxObject();
        final GintoVfxObject blade = new GintoVfxObject();
        final GintoVfxObject stab = new GintoVfxObject();
        final GintoVfxObject runner = new GintoVfxObject();
        final GintoVfxObject trail = new GintoVfxObject();
        final GintoVfxObject seal = new GintoVfxObject();
        final GintoVfxObject pourStream = new GintoVfxObject();
        final GintoVfxObject pourModel = new GintoVfxObject();
        final GintoVfxObject blast = new GintoVfxObject();
        final GintoVfxObject smoke = new GintoVfxObject();
        final List<Bound> bound = new ArrayList<>();
        /**
         * Names of the one-shot sounds already handled; keys are checked or added so each sound
         * plays at most once per cast.
         */
        final Set<String> played = new HashSet<>();

        /**
         * NaN means no fizzle. Otherwise it holds the fizzle time in seconds, which every cut and
         * fade check compares against.
         */
        double fizzleAt = Double.NaN;
        SoundInstance hum;
        SoundInstance pourLoop;

        /**
         * Everything here is derived once from the cue, so the per-frame methods do no geometry
         * beyond the race position and stream segments.
         */
        Cast(ClientLevel level, GintoCuePayload cue) {
            casterId = cue.casterId();
            startTick = cue.startTick();
            feet = cue.anchor();
            yaw = cue.yaw();
            fwd = GintoKitMath.lookFlat(yaw);
            centre = cue.point();
            frame = GintoSprengerMath.sealFrame(centre, fwd);
            // stabPoint returns the stake point in slot 0 and the grip in slot 1.
            Vec3[] sp = GintoSprengerMath.stabPoint(feet, fwd);
            stabPoint = sp[0];
            grip = sp[1];
            race = GintoSprengerMath.racePlan(stabPoint, centre);
            pour = GintoSprengerMath.pourSegment(frame);
            casterYaw = GintoKit.yaw(GintoKitMath.faceYawBb(fwd));
            sealYaw = GintoKit.yaw(GintoKitMath.faceYawBb(frame.f()));
            // The runner faces its travel; with no horizontal travel it keeps the cast direction.
            Vec3 travel = centre.subtract(stabPoint);
            raceYaw = GintoKit.yaw(GintoKitMath.faceYawBb(
                    travel.horizontalDistanceSqr() < 1e-6 ? fwd : travel));
            staked = GintoKit.euler(180.0, GintoKitMath.faceYawBb(fwd), 0.0);
            look = GintoClient.look(level, casterId);

            // The caster is frozen locally until the 2.25 s blast and held facing the cast yaw
            // until RELEASE_END. stop passes the same two end ticks to releaseOwn.
            GintoClient.freezeLocal(casterId, startTick + GintoKitMath.ticks(2.25));
            GintoClient.holdFacing(casterId, yaw, startTick + GintoKitMath.ticks(RELEASE_END));
        }

        @Override
        public int casterId() {
            return casterId;
        }

        @Override
        public long startTick() {
            return startTick;
        }

        double seconds(double now) {
            return GintoClient.seconds(startTick, now);
        }

        boolean fizzled() {
            return !Double.isNaN(fizzleAt);
        }

        /**
         * The Seele dissolves at 2.3 s in a normal cast, or at the fizzle instant after a fizzle.
         * The hum, the dissolve sound and the staked-pair fade all key on this value.
         */
        double dissolveAt() {
            return fizzled() ? fizzleAt : 2.3;
        }

        /** True once the fizzle instant has passed; later visuals are cut. */
        boolean cut(double s) {
            // Before the fizzle instant the cast plays normally. For example, with fizzleAt = 1.0,
            // the runner still draws at 0.9 s but is gone at 1.0 s.
            return fizzled() && s >= fizzleAt;
        }

        /**
         * LAND may arrive several times, and each call appends its ids. A target not loaded on
         * this client starts at the centre until extract finds it alive.
         */
        @Override
        public void cue(ClientLevel level, GintoCuePayload cue) {
            switch (cue.phase()) {
                case LAND -> {
                    for (int id : cue.ids()) {
                        Entity e = level.getEntity(id);
                        bound.add(new Bound(id, e == null ? centre : e.position()));
                    }
                }
                case FIZZLE -> {
                    // Only the first FIZZLE counts; repeats return early so fizzleAt and the
                    // caster's release are not reset.
                    if (fizzled()) {
                        return;
                    }
                    // A fizzle timestamped before startTick is clamped to 0 s, which keeps the cut
                    // and fade windows non-negative.
                    fizzleAt = Math.max(0.0, GintoClient.seconds(startTick, cue.gameTime()));
                    GintoClient.unfreezeLocal(casterId);
                    GintoClient.releaseFacing(casterId);
                }
                default -> {
                }
            }
        }

        /**
         * After a fizzle the cast ends 0.7 s past the fizzle instant: 0.4 s of dissolve plus 0.3 s
         * of slack. For example, fizzleAt 1.0 finishes once s > 1.7. The s < -40 test also ends a
         * cast whose start lies far ahead of the current clock.
         */
        @Override
        public boolean finished(double now) {
            double s = seconds(now);
            if (fizzled()) {
                return s > fizzleAt + 0.4 + 0.3 || s < -40.0;
            }
            return s > GintoSprengerMath.DURATION + 0.2 || s < -40.0;
        }

        /**
         * The hand point is 1.2 blocks above the caster's live position, or above the cue anchor
         * when the caster is not loaded.
         */
        Vec3 casterHand(ClientLevel level) {
            Entity caster = level.getEntity(casterId);
            return caster != null
                    ? caster.position().add(0.0, 1.2, 0.0)
                    : feet.add(0.0, 1.2, 0.0);
        }

        // ------------------------------------------------------------- audio

        @Override
        public void tick(Minecraft mc, ClientLevel level, double now) {
            // Sounds are tested in timeline order on every tick. A fizzle returns before any cue
            // after the stake would play.
            final double s = seconds(now);
            Vec3 hand = casterHand(level);
            Vec3 lift = centre.add(0.0, 1.0, 0.0);

            if (GintoClient.due(played, "draw", KIT_DRAW_HIT, s)) {
                GintoClient.play(BleachSounds.GINTO_COMMON_DRAW, hand, 0.9F);
            }
            if (GintoClient.due(played, "ignite", 0.30, s)) {
                GintoClient.play(BleachSounds.GINTO_COMMON_SEELE_IGNITE, hand, 1.0F);
            }
            // The hum starts at 0.40 s unless the Seele has already dissolved. It follows the hand
            // until 0.70 s, then the staked grip, and its condition stops it once dissolveAt
            // passes, which may be earlier after a fizzle.
            if (s >= 0.40 && s < dissolveAt() && !played.contains("hum")) {
                played.add("hum");
                hum = GintoClient.loop(BleachSounds.GINTO_COMMON_SEELE_HUM_LOOP,
                        () -> seconds(level.getGameTime()) < 0.70 ? casterHand(level) : grip,
                        () -> seconds(level.getGameTime()), 0.40, 1.0e9, 0.70F,
                        () -> seconds(level.getGameTime()) < dissolveAt());
            }
            if (fizzled()) {
                // The fizzle dissolve sound plays at the hand if the fizzle came before the stake
                // at 0.70 s, otherwise at the grip.
                if (GintoClient.due(played, "fizzle", fizzleAt, s)) {
                    GintoClient.play(BleachSounds.GINTO_COMMON_SEELE_DISSOLVE,
                            s < 0.70 ? hand : grip, 0.9F);
                }
                return;
            }
            if (GintoClient.due(played, "stab", 0.70 - STAB_HIT, s)) {
                GintoClient.play(BleachSounds.GINTO_SPRENGER_STAB, stabPoint, 1.0F);
            }
            if (GintoClient.due(played, "race", 0.72, s)) {
                // The race sound is placed at the runner's path position for about 0.92 s, partway
                // along its run.
                GintoClient.play(BleachSounds.GINTO_SPRENGER_RACE,
                        race.at(0.9199999999999999), 1.0F);
            }
            if (GintoClient.due(played, "seal", 1.10 - SEAL_HIT, s)) {
                GintoClient.play(BleachSounds.GINTO_SPRENGER_SEAL, lift, 1.0F);
            }
            if (GintoClient.due(played, "bind", 1.34 - BIND_HIT, s)) {
                GintoClient.play(BleachSounds.GINTO_SPRENGER_BIND, lift, 0.9F);
            }
            // Extra bind sounds fire once, as soon as LAND has recorded a second target, rather
            // than at a set time. Only targets 1 and 2 get one, so with five targets just two
            // extra sounds play, at pitches 0.96 and 0.92.
            if (bound.size() > 1 && !played.contains("bind_more")) {
                played.add("bind_more");
                for (int i = 1; i < Math.min(3, bound.size()); i++) {
                    GintoClient.play(BleachSounds.GINTO_SPRENGER_BIND,
                            bound.get(i).feet.add(0.0, 0.5, 0.0),
                            0.9F, PITCHES[i]);
                }
            }
            if (GintoClient.due(played, "pour", 1.8, s)) {
                GintoClient.play(BleachSounds.GINTO_SPRENGER_POUR,
                        centre.add(0.0, 2.5, 0.0), 1.0F);
            }
            // The pour loop covers 1.82 to 2.25 s, is placed 2.5 blocks above the centre, and its
            // condition stops it if a fizzle arrives mid-pour.
            if (s >= 1.82 && s < 2.25
                    && !played.contains("pour_loop")) {
                played.add("pour_loop");
                pourLoop = GintoClient.loop(BleachSounds.GINTO_COMMON_POUR_LOOP,
                        () -> centre.add(0.0, 2.5, 0.0),
                        () -> seconds(level.getGameTime()), 1.82,
                        2.25, 0.8F, () -> !fizzled());
            }
            if (GintoClient.due(played, "charge", 1.85, s)) {
                GintoClient.play(BleachSounds.GINTO_SPRENGER_CHARGE, lift, 1.0F);
            }
            if (GintoClient.due(played, "blast", 2.25 - BLAST_HIT, s)) {
                GintoClient.play(BleachSounds.GINTO_SPRENGER_BLAST, lift, 1.4F);
            }
            if (GintoClient.due(played, "stun", 2.25, s)) {
                // Up to three targets get a stun sound; the cap keeps the index within PITCHES,
                // which has three entries.
                for (int i = 0; i < Math.min(3, bound.size()); i++) {
                    GintoClient.play(BleachSounds.GINTO_SPRENGER_STUN,
                            bound.get(i).feet.add(0.0, 0.8, 0.0),
                            0.8F, PITCHES[i]);
                }
            }
            // Without a fizzle this fires at 2.3 s at the grip. After a fizzle the method has
            // already returned, so the fizzle branch above plays the dissolve instead.
            if (GintoClient.due(played, "dissolve", dissolveAt(), s)) {
                GintoClient.play(BleachSounds.GINTO_COMMON_SEELE_DISSOLVE, grip, 0.9F);
            }
            if (GintoClient.due(played, "debris", 2.43, s)) {
                GintoClient.play(BleachSounds.GINTO_SPRENGER_DEBRIS, centre, 1.0F);
            }
        }

        // ------------------------------------------------------------- camera

        @Override
        public double shake(double now, Vec3 eye) {
            // A fizzled cast adds no shake at all, not even the caster's stab kick.
            if (fizzled()) {
                return 0.0;
            }
            double s = seconds(now);
            // Falloff depends only on horizontal distance from the centre, so height difference
            // does not weaken the shake.
            double falloff = GintoSprengerMath.shakeAt(Math.hypot(eye.x - centre.x, eye.z - centre.z));
            double amplitude = 0.0;

            Minecraft mc = Minecraft.getInstance();
            // Only the caster's own view gets the stake kick at 0.7 s, and it is not scaled by
            // distance.
            if (mc.player != null && mc.player.getId() == casterId) {
                amplitude += GintoClient.kick(s, 0.7, 0.04, 0.15);
            }
            if (falloff <= 0.0) {
                return amplitude;
            }
            // The charge rumble ramps linearly from 0 at 1.92 s to 0.03 × falloff at 2.25 s. For
            // example, at s = 2.085 it is 0.015 × falloff.
            if (s >= 1.92 && s < 2.25) {
                amplitude += 0.03 * falloff * (s - 1.92) / 0.33;
            }
            amplitude += GintoClient.kick(s, 2.25, 0.15, 0.7) * falloff;
            return amplitude;
        }

        /**
         * Hand props exist only before the stake at 0.7 s. After that stakedPair draws the blade
         * in the world, unless a fizzle came before 0.7 s, in which case the hand copy stays
         * through its fade.
         */
        @Override
        public void props(GintoProps.Builder out, AbstractClientPlayer player,
                          double now, float partial) {
            double s = seconds(now);
            boolean early = fizzled() && fizzleAt < 0.7;
            if (s >= 0.7 && !early) {
                return;
            }
            int light = GintoClient.worldLight(
                    (ClientLevel) player.level(), player.position().add(0.0, 1.0, 0.0));
            // A fizzle before the stake dissolves the hand-held blade from fizzleAt over 0.4 s
            // instead of handing it off to the stake.
            if (early) {
                GintoClient.seeleInHand(out, "rightItem", hilt, blade, GintoKit.BLADE, s,
                        0.14, 0.3,
                        fizzleAt, fizzleAt + 0.4, Mounts.STAB, look, null, light);
                return;
            }
            // Normal case: no dissolve (NaN), and the hand copy ends at 0.7 s when the staked pair
            // takes over.
            GintoClient.seeleInHand(out, "rightItem", hilt, blade, GintoKit.BLADE, s,
                    0.14, 0.3,
                    Double.NaN, 0.7,
                    Mounts.STAB, look, null, light);
        }

        @Override
        public void extract(GintoClient.Sink out, ExtractLevelRenderStateEvent event,
                            double now, float partial, Vec3 camera) {
            double s = seconds(now);
            ClientLevel level = event.getLevel();
            // A fixed packed light value is passed for the glowing models, in place of light
            // sampled from the world; the hilt and the smoke sample world light instead.
            int full = 15728880;

            stakedPair(out, level, s);
            // False only when a fizzle happened before the stake, since then no stab was ever
            // planted.
            boolean staked = !fizzled() || !(fizzleAt < 0.7);
            if (staked && s >= 0.7
                    && out.visible(new AABB(stabPoint, stabPoint).inflate(2.0))) {
                double fadeAt = dissolveAt();
                double strikeEnd = 1.20;
                // The stab strike clip runs from 0.7 to 1.2 s, then the hold clip loops until the
                // dissolve, then a 0.4 s fade plays. For example, s = 1.0 gives strike at local
                // 0.3, and s = 1.5 gives hold at local 0.3.
                if (s < fadeAt) {
                    boolean striking = s < strikeEnd;
                    out.add(stab, STAB,
                            striking ? "sprenger_stab_strike" : "sprenger_stab_hold",
                            striking ? s - 0.7 : s - strikeEnd,
                            !striking, stabPoint, casterYaw, null, look, null, full);
                } else if (s < fadeAt + 0.4) {
                    out.add(stab, STAB, "sprenger_stab_fade", s - fadeAt, false,
                            stabPoint, casterYaw, null, look, null, full);
                }
            }

            // The stake and its fade are drawn above this check so a fizzle still dissolves them;
            // everything below is cut at the fizzle instant.
            if (cut(s)) {
                return;
            }
            // Runner travels the race path from the stake to the centre.
            if (s >= race.start() && s < race.end()) {
                Vec3 head = race.at(s);
                if (out.visible(new AABB(head, head).inflate(2.0))) {
                    out.add(runner, RUNNER, "sprenger_runner_race", s - race.start(), true,
                            head, raceYaw, null, look, null, full);
                }
            }
            // Stream trail behind the runner, fading out once the binds start.
            double trailFade = 1.34;
            // The length test skips the ribbon when the stake and the centre coincide, because
            // there is no path to stretch it along. The ribbon is built from the stake toward the
            // centre at the runner's eased progress, and fades for 0.4 s starting at 1.34 s.
            if (s >= race.start() && s < trailFade + 0.4 && race.length() > 1e-3) {
                GintoKitMath.Segment seg = GintoKitMath.streamSegment(
                        stabPoint, centre, race.eased(s));
                boolean fading = s >= trailFade;
                out.add(trail, GintoKit.STREAM,
                        fading ? "ginto_stream_fade" : "ginto_stream_flow",
                        fading ? s - trailFade : s - race.start(),
                        !fading, seg.position().add(0.0, TRAIL_LIFT, 0.0),
                        GintoKit.streamRotation(seg), GintoKit.streamScale(seg, TRAIL_WIDTH),
                        look, null, full);
            }
            // Seal, pour, blast and smoke are skipped while the centre is out of view.
            boolean centreVisible = out.visible(new AABB(
                    centre.x - 5.0, centre.y - 1.5, centre.z - 5.0,
                    centre.x + 5.0, centre.y + 12.0 + 1.5, centre.z + 5.0));
            if (centreVisible) {
                seal(out, s, full);
            }
            // Held-point binds — every captured feet live, independent of the centre cull.
            if (s >= 1.34 && s < 3.25) {
                double cinchEnd = 1.59;
                for (Bound b : bound) {
                    Entity e = level.getEntity(b.id);
                    // Live targets are tracked at their partial-tick position. A dead or unloaded
                    // target keeps its last known feet, so its bind stays where it was last seen.
                    if (e != null && e.isAlive()) {
                        b.feet = e.getPosition(partial);
                    }
                    String clip;
                    double local;
                    boolean loop = false;
                    // Timeline: cinch 1.34–1.59 s, hold looping until 2.25 s, then stun. For
                    // example, s = 2.0 gives hold at local 0.41.
                    if (s < cinchEnd) {
                        clip = "sprenger_bind_cinch";
                        local = s - 1.34;
                    } else if (s < 2.25) {
                        clip = "sprenger_bind_hold";
                        local = s - cinchEnd;
                        loop = true;
                    } else {
                        clip = "sprenger_bind_stun";
                        local = s - 2.25;
                    }
                    if (out.visible(new AABB(b.feet, b.feet).inflate(1.5, 2.5, 1.5))) {
                        out.add(b.bind, BIND, clip, local, loop, b.feet, casterYaw,
                                null, look, null, full);
                    }
                }
            }

            // Everything after this point is drawn at the centre, so it shares the seal's cull
            // test.
            if (!centreVisible) {
                return;
            }
            // Pour: a stream ribbon plus the pour model's start, flow and end clips.
            if (s >= 1.8 && s < 2.65) {
                GintoKitMath.Segment seg = GintoKitMath.streamSegment(pour[0], pour[1]);
                double flowFrom = 2.05;
                // Pour ribbon: draw 1.8–2.05 s, looping flow to 2.25 s, fade to 2.65 s. Only the
                // flow clip loops, which the name suffix check selects.
                String clip = s < flowFrom ? "ginto_stream_draw"
                        : s < 2.25 ? "ginto_stream_flow" : "ginto_stream_fade";
                double local = s < flowFrom ? s - 1.8
                        : s < 2.25 ? s - flowFrom
                        : s - 2.25;
                out.add(pourStream, GintoKit.STREAM, clip, local,
                        clip.endsWith("_flow"), seg.position(), GintoKit.streamRotation(seg),
                        GintoKit.streamScale(seg, POUR_WIDTH), look, null, full);
            }
            if (s >= 1.8 && s < 2.45) {
                // Pour model: start 1.8–1.92 s, flow to 2.25 s, end to 2.45 s, each clip timed
                // from its own start.
                String clip = s < 1.92
                        ? "sprenger_pour_start"
                        : s < 2.25
                        ? "sprenger_pour_flow" : "sprenger_pour_end";
                double local = s < 1.92
                        ? s - 1.8
                        : s < 2.25
                        ? s - 1.92
                        : s - 2.25;
                out.add(pourModel, POUR, clip, local, clip.endsWith("_flow"),
                        centre, sealYaw, null, look, null, full);
            }
            // The blast plays once for 1.6 s from the 2.25 s detonation.
            if (s >= 2.25 && s < 3.85) {
                out.add(blast, BLAST, "sprenger_blast", s - 2.25,
                        false, centre, sealYaw, null, look, null, full);
            }
            // The smoke starts 0.05 s after the blast, is lit by world light sampled one block
            // above the centre, and draws only the reiatsu layer.
            if (s >= 2.3 && s < 4.699999999999999) {
                out.add(smoke, SMOKE, "sprenger_smoke", s - 2.3,
                        false, centre, sealYaw, null, look, null,
                        GintoClient.worldLight(level, centre.add(0.0, 1.0, 0.0)), SMOKE_DRAWN);
            }
        }

        /**
         * Seal timeline: draw 1.1–1.34 s, hold looping until the pour charge at 1.92 s, charge
         * until 2.25 s, then flare until 2.95 s. For example, s = 2.0 gives charge at local 0.08.
         */
        void seal(GintoClient.Sink out, double s, int full) {
            if (s < 1.1 || s >= 2.95) {
                return;
            }
            String clip;
            double local;
            boolean loop = false;
            if (s < 1.34) {
                clip = "sprenger_seal_draw";
                local = s - 1.1;
            } else if (s < 1.92) {
                clip = "sprenger_seal_hold";
                local = s - 1.34;
                loop = true;
            } else if (s < 2.25) {
                clip = "sprenger_seal_charge";
                local = s - 1.92;
            } else {
                clip = "sprenger_seal_flare";
                local = s - 2.25;
            }
            out.add(seal, SEAL, clip, local, loop, centre, sealYaw, null, look,
                    null, full);
        }

        /** The staked Seele Schneider: hilt and blade at the grip. */
        void stakedPair(GintoClient.Sink out, ClientLevel level, double s) {
            // Nothing is staked before 0.7 s, and nothing at all when a fizzle came before the
            // stake; props keeps that blade in hand.
            if (s < 0.7
                    || (fizzled() && fizzleAt < 0.7)) {
                return;
            }
            double dissolve = dissolveAt();
            // The pair disappears 0.4 s after the dissolve begins, or when the grip is outside the
            // view.
            if (s >= dissolve + 0.4
                    || !out.visible(new AABB(grip, grip).inflate(2.0))) {
                return;
            }
            double holdFrom = 1.2;
            String phase;
            double local;
            boolean loop = false;
            // The dissolve is checked first so it overrides the stake and hold clips. A fizzle
            // during the stake clip therefore switches straight to dissolving.
            if (s >= dissolve) {
                phase = "_dissolve";
                local = s - dissolve;
            } else if (s < holdFrom) {
                phase = "_stake";
                local = s - 0.7;
            } else {
                phase = "_hold";
                // The hold clip's local time wraps every 0.2 s here. For example, s = 1.53 gives
                // (0.33) % 0.2 = 0.13.
                local = (s - holdFrom) % 0.2;
                loop = true;
            }
            // The hilt takes world light at the grip while the blade is drawn at the fixed glow
            // value.
            int light = GintoClient.worldLight(level, grip);
            out.add(hilt, GintoKit.HILT, "seele_schneider_hilt" + phase, local, loop,
                    grip, staked, null, look, null, light);
            out.add(blade, GintoKit.BLADE, "seele_schneider_blade" + phase, local, loop,
                    grip, staked, null, look, null, 15728880);
        }

        @Override
        public void stop(Minecraft mc) {
            // Both loops are stopped and their handles cleared, then the caster's freeze and
            // facing hold are released. releaseOwn gets the same end ticks that the constructor
            // used.
            GintoClient.stop(mc, hum);
            GintoClient.stop(mc, pourLoop);
            hum = null;
            pourLoop = null;
            GintoClient.releaseOwn(casterId, startTick + GintoKitMath.ticks(RELEASE_END),
                    startTick + GintoKitMath.ticks(2.25));
        }
    }

    // ------------------------------------------------------------------ rigs

    static final class Mounts {

        /**
         * Mount used by props to place the hand-held Seele.
         */
        static final GintoVfxRenderer.Mount STAB =
                GintoVfxRenderer.Mount.of(GintoSprengerMath.STAB_MOUNT);

        private Mounts() {
        }
    }

    /** A bound target: its own bind model over the target's (live) feet. */
    private static final class Bound {

        /**
         * Entity id looked up each frame in extract to refresh the feet.
         */
        final int id;
        final GintoVfxObject bind = new GintoVfxObject();

        /**
         * Mutable: starts at the entity's position (or the centre) on LAND, and extract updates it
         * each frame while the target is alive.
         */
        Vec3 feet;

        Bound(int id, Vec3 feet) {
            this.id = id;
            this.feet = feet;
        }
    }
}
