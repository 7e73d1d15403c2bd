/*
 * Turns one geldschrank cue payload into the client-side show of the cast: timed sounds, items in
 * the caster's hand, world effect models and camera shake. A Cast is built once from the payload;
 * it derives the cube frame, the bolt flight and the timeline, and keeps them fixed. After that,
 * tick, props, extract and shake each read the seconds since startTick and pick what is due from
 * the shared timeline. The played set, fizzleAt, tubeArc and the two sound handles are the only
 * state that changes. A FIZZLE cue sets fizzleAt once and stops the sounds; later calls then draw
 * less or nothing, and finished ends the cast one second after it.
 */
package net.mcreator.bleachcraft.client.ginto;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.mcreator.bleachcraft.ability.quincy.ginto.GintoGeldschrankMath;
import net.mcreator.bleachcraft.ability.quincy.ginto.GintoKitMath;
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
import org.joml.Vector3f;

/**
 * Static holder only; the private constructor blocks instances, so the models, lead times and the
 * nested Cast are its whole content.
 */
public final class GintoGeldschrankClient {
    public static final GintoModel BURST = GintoModel.of("geldschrank_burst", null, GeckoMaterialLayers.Mode.REIATSU,
            Map.of(), Set.of(GeckoMaterialLayers.Mode.REIATSU));
    public static final GintoModel BOLT = GintoModel.of("geldschrank_bolt", null, GeckoMaterialLayers.Mode.REIATSU,
            Map.of(), Set.of(GeckoMaterialLayers.Mode.REIATSU));
    /**
     * CUBE is the only model given a "glass_" entry mapped to GLASS and a GLASS mode in its set;
     * the other four models use REIATSU alone.
     */
    public static final GintoModel CUBE = GintoModel.of("geldschrank_cube", null, GeckoMaterialLayers.Mode.REIATSU,
            Map.of("glass_", GeckoMaterialLayers.Mode.GLASS),
            Set.of(GeckoMaterialLayers.Mode.REIATSU, GeckoMaterialLayers.Mode.GLASS));
    public static final GintoModel DRAIN = GintoModel.of("geldschrank_drain", null, GeckoMaterialLayers.Mode.REIATSU,
            Map.of(), Set.of(GeckoMaterialLayers.Mode.REIATSU));
    public static final GintoModel BLAST = GintoModel.of("geldschrank_blast", null, GeckoMaterialLayers.Mode.REIATSU,
            Map.of(), Set.of(GeckoMaterialLayers.Mode.REIATSU));

    // -------- cue lead times (seconds) -------------------------------------
    static final double DRAW_HIT = 0.07;
    /**
     * Each lead time is subtracted from a timeline moment so its sound starts just before the
     * visual event; for example, the cube sound is due at t.hit() - 0.02.
     */
    static final double FIRE_HIT = 0.05;
    static final double CUBE_HIT = 0.02;
    static final double FLICK_HIT = 0.03;
    static final double CRACK_HIT = 0.02;
    /**
     * Much longer than the others: the implode sound is due 0.45 s before t.blast(), during the
     * cube's implode clip.
     */
    static final double IMPLODE_HIT = 0.45;
    static final double BLAST_HIT = 0.03;
    /**
     * Not a lead: this is the absolute second the hum loop starts, used both in the start check
     * and as the loop's own start time.
     */
    static final double HUM_FROM = 0.44999999999999996;

    private GintoGeldschrankClient() {
    }

    /**
     * One running geldschrank cast on the client, keyed by caster and start tick, answering the
     * GintoClient.CastView calls for sound, props, world objects and shake.
     */
    static final class Cast implements GintoClient.CastView {
        final int casterId;
        final long startTick;
        final Vec3 casterFeet;
        final float yaw;
        final int targetId;

        /**
         * frame through look are computed once in the constructor and never change, so later calls
         * all use the cast's original cube placement and bolt path.
         */
        final GintoGeldschrankMath.Frame frame;
        final GintoGeldschrankMath.Timeline t;
        final GintoGeldschrankMath.Bolt bolt;
        final Vec3 bowPoint;
        final Quaternionf travel;
        final Quaternionf embedded;
        final Quaternionf cubeYaw;
        final Vector3f cubeScale;
        final GeckoMaterialLayers.Look look;

        /**
         * One reusable effect object per drawn piece. hilt and blade serve both the nocked and the
         * embedded stage, boltObject serves both flight and stop, and tube serves both toss and
         * crack; in each pair the two stages are split by time checks, so they never draw in the
         * same frame.
         */
        final GintoVfxObject heldHilt = new GintoVfxObject();
        final GintoVfxObject heldBlade = new GintoVfxObject();
        final GintoVfxObject heldTube = new GintoVfxObject();
        final GintoVfxObject hilt = new GintoVfxObject();
        final GintoVfxObject blade = new GintoVfxObject();
        final GintoVfxObject burst = new GintoVfxObject();
        final GintoVfxObject boltObject = new GintoVfxObject();
        final GintoVfxObject cube = new GintoVfxObject();
        final GintoVfxObject drain = new GintoVfxObject();
        final GintoVfxObject tube = new GintoVfxObject();
        final GintoVfxObject splash = new GintoVfxObject();
        final GintoVfxObject blast = new GintoVfxObject();
        /**
         * Keys of cues already started. It is passed to every due check and checked directly for
         * the hum and drain loops, so each loop starts at most once per cast.
         */
        final Set<String> played = new HashSet<>();

        /**
         * NaN means no fizzle yet; otherwise it holds the cast second at which the fizzle took
         * effect.
         */
        double fizzleAt = Double.NaN;
        /**
         * Stays null until the first extract call after the tube is released, then it is kept.
         */
        GintoKitMath.Arc tubeArc;
        SoundInstance hum;
        SoundInstance drainLoop;

        /**
         * Payload values 0 and 1 are the cube width and height, defaulting to 0. The frame must be
         * built before the bolt, and the bolt before the timeline, because each step needs the one
         * before. Value 2 overrides the locally computed bolt.hit() flight time when present.
         * Value 3, defaulting to 0.3, is passed as the timeline's second argument.
         */
        Cast(ClientLevel level, GintoCuePayload p) {
            casterId = p.casterId();
            startTick = p.startTick();
            casterFeet = p.anchor();
            yaw = p.yaw();
            targetId = p.targetId();
            double w = p.value(0, 0f);
            double h = p.value(1, 0f);
            frame = GintoGeldschrankMath.cubeFrame(casterFeet, p.point(), w, h);
            bolt = GintoGeldschrankMath.boltFlight(
                    GintoGeldschrankMath.casterPoint(casterFeet, yaw, GintoGeldschrankMath.BOLT_FROM), frame);
            double hit = p.value(2, (float) bolt.hit());
            t = GintoGeldschrankMath.timeline(hit, p.value(3, 0.3f));

            bowPoint = GintoGeldschrankMath.casterPoint(casterFeet, yaw, GintoGeldschrankMath.BOW_POINT);
            travel = GintoKit.euler(GintoGeldschrankMath.travelEuler(bolt.dir()));
            embedded = GintoKit.yAlong(frame.normal().scale(-1));
            cubeYaw = GintoKit.yaw(frame.yaw());
            cubeScale = new Vector3f((float) frame.scale(), (float) frame.scale(), (float) frame.scale());
            look = GintoClient.look(level, casterId);

            // Facing and freeze both last until startTick plus ticks(1.2); stop releases them with
            // the same end tick.
            GintoClient.holdFacing(
                    casterId, yaw, startTick + GintoKitMath.ticks(1.2));
            GintoClient.freezeLocal(
                    casterId, startTick + GintoKitMath.ticks(1.2));
        }

        @Override public int casterId() {
            return casterId;
        }

        @Override public long startTick() {
            return startTick;
        }

        double seconds(double now) {
            return GintoClient.seconds(startTick, now);
        }

        boolean fizzled(double s) {
            // The NaN check makes this false until a fizzle arrives; after that it is true from
            // fizzleAt onward.
            return !Double.isNaN(fizzleAt) && s >= fizzleAt;
        }

        @Override public void cue(ClientLevel level, GintoCuePayload p) {
            // Only the first FIZZLE counts, and later fizzle cues are ignored. A fizzle stamped
            // before the start is clamped to second 0.
            if (p.phase() == GintoCuePayload.Phase.FIZZLE && Double.isNaN(fizzleAt)) {
                fizzleAt = Math.max(0.0, GintoClient.seconds(startTick, p.gameTime()));
                Minecraft mc = Minecraft.getInstance();
                GintoClient.stop(mc, hum);
                GintoClient.stop(mc, drainLoop);
                // stop stops the two loops again, clears their handles and releases the facing and
                // freeze holds.
                stop(mc);
            }
        }

        @Override public boolean finished(double now) {
            double s = seconds(now);
            // A fizzled cast ends one second after the fizzle, whatever the timeline says.
            // Otherwise, for example, a timeline length of 3.0 ends the cast once s passes 3.5.
            // The s < -40 check also ends a cast whose start lies far in the future.
            if (!Double.isNaN(fizzleAt)) {
                return s > fizzleAt + 1.0;
            }
            return s > t.length() + 0.5 || s < -40.0;
        }

        // live caster position, falling back to the cast snapshot while the entity isn't loaded
        Vec3 casterNow(ClientLevel level, float partial) {
            Entity e = level.getEntity(casterId);
            return e != null ? e.getPosition(partial) : casterFeet;
        }

        // ---- ticks ---------------------------------------------------------

        @Override public void tick(Minecraft mc, ClientLevel level, double now) {
            double s = seconds(now);
            if (fizzled(s)) {
                return;
            }
            // Sounds are placed 1.2 above the caster's current feet, and fall back to the snapshot
            // feet when the caster is not loaded.
            Vec3 caster = casterNow(level, 0f).add(0, 1.2, 0);
            Vec3 centre = frame.centre();

            // keep the caster turned toward the cube while the facing window is open
            if (s >= t.facingFrom() && s < t.facingTo()) {
                // The direction from the live feet to the cube bottom is flattened to horizontal,
                // so the turn is yaw only; the hold is renewed each tick until facingTo.
                Vec3 d = frame.bottom().subtract(casterNow(level, 0f));
                GintoClient.holdFacing(casterId, (float) GintoKitMath.yawOf(new Vec3(d.x, 0, d.z)),
                        startTick + GintoKitMath.ticks(t.facingTo()));
            }

            if (GintoClient.due(played, "draw", DRAW_HIT, s)) {
                GintoClient.play(BleachSounds.GINTO_COMMON_DRAW, caster, 0.9f);
            }
            if (GintoClient.due(played, "ignite", 0.3, s)) {
                GintoClient.play(BleachSounds.GINTO_COMMON_SEELE_IGNITE, caster, 1f);
            }
            // The hum loop gets suppliers rather than values, so it keeps reading the caster's
            // position and the game time after this tick. Its last supplier turns false once the
            // cast fizzles.
            if (s >= HUM_FROM && s < 0.7 && !played.contains("hum")) {
                played.add("hum");
                // follows the caster's chest every tick
                hum = GintoClient.loop(BleachSounds.GINTO_COMMON_SEELE_HUM_LOOP,
                        () -> casterNow(level, 0f).add(0, 1.2, 0),
                        () -> seconds(level.getGameTime()), HUM_FROM, 0.7,
                        0.8f,
                        () -> !fizzled(seconds(level.getGameTime())));
            }
            if (GintoClient.due(played, "fire", 0.6499999999999999, s)) {
                GintoClient.play(BleachSounds.GINTO_GELDSCHRANK_FIRE, caster, 1f);
            }

            if (GintoClient.due(played, "cube", t.hit() - CUBE_HIT, s)) {
                GintoClient.play(BleachSounds.GINTO_GELDSCHRANK_CUBE, centre, 1f);
            }
            // The drain loop only runs when the payload named a target (targetId >= 0), between
            // walls and strike. Its position supplier returns the fixed cube centre.
            if (targetId >= 0 && s >= t.walls() && s < t.strike() && !played.contains("drain")) {
                played.add("drain");
                drainLoop = GintoClient.loop(BleachSounds.GINTO_GELDSCHRANK_DRAIN_LOOP,
                        () -> centre, () -> seconds(level.getGameTime()), t.walls(), t.strike(),
                        0.8f,
                        () -> !fizzled(seconds(level.getGameTime())));
            }

            // The draw sound is reused for grabbing the tube, with the same 0.07 s lead as the
            // opening draw.
            if (GintoClient.due(played, "flick_draw", t.flickGrab() - DRAW_HIT, s)) {
                GintoClient.play(BleachSounds.GINTO_COMMON_DRAW, caster, 0.9f);
            }
            if (GintoClient.due(played, "flick", t.flickRelease() - FLICK_HIT, s)) {
                GintoClient.play(BleachSounds.GINTO_GELDSCHRANK_FLICK, caster, 1f);
            }
            if (GintoClient.due(played, "toss", t.flickRelease(), s)) {
                GintoClient.play(BleachSounds.GINTO_COMMON_TOSS, caster, 0.9f);
            }

            if (GintoClient.due(played, "crack", t.strike() - CRACK_HIT, s)) {
                GintoClient.play(BleachSounds.GINTO_COMMON_CRACK, frame.grip(), 1f);
            }
            if (GintoClient.due(played, "dissolve", t.strike(), s)) {
                GintoClient.play(BleachSounds.GINTO_COMMON_SEELE_DISSOLVE, frame.grip(), 0.9f);
            }
            if (GintoClient.due(played, "implode", t.blast() - IMPLODE_HIT, s)) {
                GintoClient.play(BleachSounds.GINTO_GELDSCHRANK_IMPLODE, centre, 1f);
            }
            if (GintoClient.due(played, "blast", t.blast() - BLAST_HIT, s)) {
                GintoClient.play(BleachSounds.GINTO_GELDSCHRANK_BLAST, centre, 1f);
            }
        }

        @Override public double shake(double now, Vec3 eye) {
            double s = seconds(now);
            if (fizzled(s)) {
                return 0.0;
            }
            // Linear distance falloff from the cube centre, reaching zero at 16 blocks; for
            // example, an eye 4 blocks away gets 1 - 4/16 = 0.75.
            double falloff = Math.max(0.0, 1.0 - eye.distanceTo(frame.centre()) / 16.0);
            if (falloff <= 0.0) {
                return 0.0;
            }
            // Two kicks, a larger one at the blast and a smaller one at the bolt hit, are summed
            // and then scaled by the falloff.
            return (GintoClient.kick(s, t.blast(), 0.09, 0.5)
                    + GintoClient.kick(s, t.hit(), 0.02, 0.2)) * falloff;
        }

        // ---- caster props --------------------------------------------------

        @Override public void props(
                GintoProps.Builder out, AbstractClientPlayer player, double now, float partial
        ) {
            double s = seconds(now);
            if (fizzled(s)) {
                return;
            }
            // Light is sampled one block above the player's feet, and both held items use it.
            int light = GintoClient.worldLight((ClientLevel) player.level(), player.position().add(0, 1, 0));

            // The seele is held in hand from 0.14 until 0.42. At 0.42 extract starts drawing it
            // nocked on the bow, so the hand stage and the world stage hand over without a gap.
            if (s >= 0.14 && s < 0.42) {
                GintoClient.seeleInHand(out, "rightItem", heldHilt, heldBlade, GintoKit.BLADE,
                        s, 0.14, 0.3,
                        Double.NaN, 0.42, GintoKit.Mounts.HILT_RIGHT,
                        look, null, light);
            }

            // the tube sits in the right hand between grab and release
            if (s >= t.flickGrab() && s < t.flickRelease()) {
                // The held-tube clip loops every 1.6 s, counted from the grab.
                GintoVfxRenderer.Frame held = GintoClient.held("ginto_tube_held", (s - t.flickGrab()) % 1.6, true,
                        GintoKit.Mounts.TUBE_RIGHT, look, null, light);
                out.prop("rightItem", GintoKit.TUBE, heldTube, c -> held);
            }
        }

        // ---- world ---------------------------------------------------------

        @Override public void extract(
                GintoClient.Sink out, ExtractLevelRenderStateEvent event, double now, float partial, Vec3 camera
        ) {
            double s = seconds(now);
            // Before 0.42 the seele is a hand prop only, so the world has nothing to show.
            if (s < 0.42) {
                return;
            }
            ClientLevel level = event.getLevel();
            // This fixed light value is given to the self-lit pieces (burst, bolt, cube, drain,
            // splash, blast) instead of a worldLight sample.
            int full = 15728880;
            boolean fizzled = fizzled(s);

            // the seele nocked on the bow until the bolt fires
            if (!fizzled && s < 0.7) {
                Vec3 feet = casterNow(level, partial);
                // hilt laid along the line from the nocked grip to the tip
                Vec3[] nock = GintoGeldschrankMath.nockLocal(s);
                Vec3 grip = GintoGeldschrankMath.casterPoint(feet, yaw,
                        new double[]{nock[0].x, nock[0].y, nock[0].z});
                Vec3 tip = GintoGeldschrankMath.casterPoint(feet, yaw,
                        new double[]{nock[1].x, nock[1].y, nock[1].z});
                Quaternionf along = GintoKit.yAlong(tip.subtract(grip));
                int light = GintoClient.worldLight(level, grip);
                out.add(hilt, GintoKit.HILT, "seele_schneider_hilt_hold", s % 0.2,
                        true, grip, along, null, look, null, light);
                out.add(blade, GintoKit.BLADE, "seele_schneider_blade_hold", s % 0.2,
                        true, grip, along, null, look, null, light);
                // Returning here keeps every later stage off screen until the bolt leaves at 0.7.
                return;
            }
            // fizzled before impact: nothing lands
            if (fizzled && fizzleAt < t.hit()) {
                return;
            }

            // r is the release moment; the burst clip plays at bowPoint from 0.7 until 1.0.
            double r = 0.7;
            if (s < r + 0.3) {
                out.add(burst, BURST, "geldschrank_burst", s - r,
                        false, bowPoint, travel, null, look, null, full);
            }
            if (s < t.hit()) {
                // bolt.at may return null. The bolt is only drawn when a 3-block box around its
                // head is visible.
                Vec3 head = bolt.at(s);
                if (head != null && out.visible(new AABB(head, head).inflate(3.0))) {
                    out.add(boltObject, BOLT, "geldschrank_bolt_fly", (s - r) % 0.2,
                            true, head, travel, null, look, null, full);
                }
                // While the bolt is in flight nothing past this point draws, so the cube and the
                // rest only begin at the hit.
                return;
            }
            if (s < t.hit() + 0.3 && !fizzled) {
                out.add(boltObject, BOLT, "geldschrank_bolt_stop", s - t.hit(),
                        false, frame.tip(), travel, null, look, null, full);
            }
            // Everything after the bolt stop sits near the cube, so one visibility test sized to
            // the frame plus 4 culls the rest.
            if (!out.visible(new AABB(frame.centre(), frame.centre()).inflate(frame.size() + 4.0))) {
                return;
            }

            // the seele, embedded where it hit
            double dissolveAt = Double.isNaN(fizzleAt) ? t.strike() : Math.min(fizzleAt, t.strike());
            int gripLight = GintoClient.worldLight(level, frame.grip());
            if (s < dissolveAt) {
                out.add(hilt, GintoKit.HILT, "seele_schneider_hilt_hold", (s - t.hit()) % 0.2,
                        true, frame.grip(), embedded, null, look, null, gripLight);
                out.add(blade, GintoKit.BLADE, "seele_schneider_blade_hold", (s - t.hit()) % 0.2,
                        true, frame.grip(), embedded, null, look, null, gripLight);
            } else if (s < dissolveAt + 0.4) {
                out.add(hilt, GintoKit.HILT, "seele_schneider_hilt_dissolve", s - dissolveAt,
                        false, frame.grip(), embedded, null, look, null, gripLight);
                out.add(blade, GintoKit.BLADE, "seele_schneider_blade_dissolve", s - dissolveAt,
                        false, frame.grip(), embedded, null, look, null, gripLight);
            }
            // a fizzled cast shows no cube, drain, tube or blast
            if (fizzled) {
                return;
            }

            // The cube clip is chosen by phase: form from the hit, a hold looping every 2.0 s from
            // formed, and implode from strike until blast. Each clip time is counted from the
            // start of its own phase.
            if (s < t.blast()) {
                String clip;
                double ct;
                boolean loop = false;
                if (s >= t.strike()) {
                    clip = "geldschrank_cube_implode";
                    ct = s - t.strike();
                } else if (s >= t.formed()) {
                    clip = "geldschrank_cube_hold";
                    ct = (s - t.formed()) % 2.0;
                    loop = true;
                } else {
                    clip = "geldschrank_cube_form";
                    ct = s - t.hit();
                }
                out.add(cube, CUBE, clip, ct, loop, frame.bottom(), cubeYaw, cubeScale, look, null, full);
            }

            // The drain loops every 0.8 s from walls until the strike, then plays its end clip for
            // 0.3 s. As with the sound, it only runs when there is a target.
            if (targetId >= 0 && s >= t.walls() && s < t.strike() + 0.3) {
                boolean end = s >= t.strike();
                out.add(drain, DRAIN, end ? "geldschrank_drain_end" : "geldschrank_drain_loop",
                        end ? s - t.strike() : (s - t.walls()) % 0.8,
                        !end, frame.bottom(), cubeYaw, cubeScale, look, null, full);
            }

            // the tube's arc is fixed once at release, from the caster's hand to the grip
            if (s >= t.flickRelease() && s < t.strike()) {
                // The arc is built on the first frame after release, from the hand point (facing
                // the cube bottom) to the grip. It lasts t.tubeFlight() and is then kept, so the
                // tube does not follow the caster mid-flight.
                if (tubeArc == null) {
                    Vec3 feet = casterNow(level, partial);
                    Vec3 d = frame.bottom().subtract(feet);
                    double faceYaw = GintoKitMath.yawOf(new Vec3(d.x, 0, d.z));
                    tubeArc = GintoKitMath.tossArc(
                            GintoGeldschrankMath.casterPoint(feet, faceYaw, GintoGeldschrankMath.TUBE_FROM),
                            frame.grip(), 0.5, t.tubeFlight());
                }
                double u = s - t.flickRelease();
                Vec3 at = tubeArc.point(u);
                out.add(tube, GintoKit.TUBE, "ginto_tube_toss", u % 0.4,
                        true, at, GintoKit.yaw(GintoKitMath.tossYaw(tubeArc)),
                        null, look, null, GintoClient.worldLight(level, at));
            }
            if (s >= t.strike() && s < t.strike() + 0.7) {
                // The crack uses the arc's yaw when an arc was built. It falls back to the cube
                // yaw when no frame was drawn between release and strike.
                Quaternionf yawq = tubeArc == null ? cubeYaw
                        : GintoKit.yaw(GintoKitMath.tossYaw(tubeArc));
                out.add(tube, GintoKit.TUBE, "ginto_tube_crack", s - t.strike(),
                        false, frame.grip(), yawq, null, look, null, gripLight);
            }
            if (s >= t.strike() && s < t.strike() + 0.8) {
                out.add(splash, GintoKit.SPLASH, "ginto_splash", s - t.strike(),
                        false, frame.grip(), null, null, look, null, full);
            }

            // The blast clip plays for two seconds at the cube bottom, with no rotation.
            if (s >= t.blast() && s < t.blast() + 2.0) {
                out.add(blast, BLAST, "geldschrank_blast", s - t.blast(),
                        false, frame.bottom(), null, null, look, null, full);
            }
        }

        /**
         * Also reached from cue on a fizzle. Clearing the handles leaves nothing to stop twice,
         * and the release uses the same end ticks that the constructor and tick set for the holds.
         */
        @Override public void stop(Minecraft mc) {
            GintoClient.stop(mc, hum);
            GintoClient.stop(mc, drainLoop);
            hum = null;
            drainLoop = null;
            GintoClient.releaseOwn(casterId, startTick + GintoKitMath.ticks(t.facingTo()),
                    startTick + GintoKitMath.ticks(1.2));
        }

    }
}
