/*
 * Plays one Gritz cast on the client, driven by cue payloads and by seconds counted from the
 * cast's start tick. The first payload builds a Cast with the caster, target, toss parameters and
 * a phase timeline. Later LAND, RESIST, FIZZLE and BREAK cues change its target position, size,
 * ground data and how the coffin ends. tick fires one-shot sounds, holds the caster's facing,
 * starts the hold loop and spawns debris. extract submits the models for each frame: the tube and
 * trail in flight, then the splash, pour, pool, ribbon, coffin and ground crack. breakClip and
 * shatterAt set burst() and end(), which gate the late visuals and finished(), and stop releases
 * the loop and the facing hold.
 */
package net.mcreator.bleachcraft.client.ginto;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.mcreator.bleachcraft.ability.quincy.ginto.GintoGritzMath;
import net.mcreator.bleachcraft.ability.quincy.ginto.GintoKitMath;
import net.mcreator.bleachcraft.client.vfx.GeckoMaterialLayers;
import net.mcreator.bleachcraft.network.GintoCuePayload;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Client-side sounds and visuals for the Gritz cast: the tube toss, the coffin around the target
 * and the ground crack beneath it.
 */
public final class GintoGritzClient {

    /**
     * The coffin is drawn in both SOLID and LIT modes, and the map pairs the name prefixes
     * "solid_" and "lit_" with those modes.
     */
    public static final GintoModel COFFIN = GintoModel.of("gritz_coffin", null, GeckoMaterialLayers.Mode.SOLID,
            Map.of("solid_", GeckoMaterialLayers.Mode.SOLID, "lit_", GeckoMaterialLayers.Mode.LIT),
            Set.of(GeckoMaterialLayers.Mode.SOLID, GeckoMaterialLayers.Mode.LIT));
    public static final GintoModel RIBBON = GintoModel.of("gritz_ribbon", null, GeckoMaterialLayers.Mode.LIT,
            Map.of(), Set.of(GeckoMaterialLayers.Mode.LIT));
    public static final GintoModel GROUND = GintoModel.of("gritz_ground", null, GeckoMaterialLayers.Mode.SOLID,
            Map.of(), Set.of(GeckoMaterialLayers.Mode.SOLID));

    /**
     * Glow strengths are combined with the caster's look in the Cast constructor, one for each
     * material group.
     */
    static final float COFFIN_GLOW = 0.30F;
    static final float RIBBON_GLOW = 0.40F;
    static final float KIT_GLOW = 0.40F;

    /** Lead times of the sound cues before their visual moments, in seconds. */
    static final double DRAW_HIT = 0.07;
    /**
     * tick subtracts each lead from its visual moment: the cast sound fires at 0.41 - 0.27 = 0.14
     * s, before the toss at 0.41 s, and the draw sound at 0.07 - 0.04 = 0.03 s.
     */
    static final double CAST_HIT = 0.27;
    static final double TOSS_HIT = 0.00;
    static final double CRACK_HIT = 0.02;
    static final double WRAP_HIT = 0.00;
    static final double SEAL_HIT = 0.32;
    /**
     * The shatter sound starts 0.40 s before burst(), while the break sound uses BREAK_HIT and
     * starts only 0.02 s before.
     */
    static final double SHATTER_HIT = 0.40;
    static final double BREAK_HIT = 0.02;

    /**
     * Shared random source for the debris ring's angles, radii and speeds.
     */
    private static final RandomSource RANDOM = RandomSource.create();

    private GintoGritzClient() {
    }

    /**
     * State of one cast. Fields set once from the first payload are final, and the fields below
     * them can be changed by later cues or by target tracking.
     */
    static final class Cast implements GintoClient.CastView {
        final int casterId;
        final long startTick;
        final Vec3 casterFeet;
        final float yaw;

        final int targetId;
        final Vec3 from;
        final double flightTime;
        final double apex;
        /**
         * Target width and height, which a LAND cue may overwrite. They set the crack point, the
         * coffin scale and the centre height used for sounds.
         */
        double w;
        double h;
        /**
         * Phase times in seconds since startTick (crack, pour, pool, wrap, form, clamp, hold,
         * shatterClip) derived from the flight time.
         */
        final GintoGritzMath.Timeline t;

        Vec3 targetFeet;
        Vec3 crack;
        boolean landed;
        boolean resisted;
        boolean fizzled;
        boolean groundFound;
        double groundOffset;
        /**
         * Starts at the timeline's shatter time. RESIST or BREAK move it earlier and set
         * breakClip, which changes the end clip, the sound and burst().
         */
        double shatterAt;
        boolean breakClip;
        /**
         * One-shot guard, so debris is weighed only once, at the first tick at or after the clamp.
         */
        boolean debris;

        final GeckoMaterialLayers.Look coffinLook;
        final GeckoMaterialLayers.Look ribbonLook;
        final GeckoMaterialLayers.Look kitLook;
        final GintoVfxObject heldTube = new GintoVfxObject();
        final GintoVfxObject tube = new GintoVfxObject();
        final GintoVfxObject trail = new GintoVfxObject();
        final GintoVfxObject splash = new GintoVfxObject();
        final GintoVfxObject pour = new GintoVfxObject();
        final GintoVfxObject pool = new GintoVfxObject();
        final GintoVfxObject ribbon = new GintoVfxObject();
        final GintoVfxObject coffin = new GintoVfxObject();
        final GintoVfxObject ground = new GintoVfxObject();

        /**
         * Cue names passed to GintoClient.due. "hold_loop" is added here directly, so the hold
         * loop is started at most once.
         */
        final Set<String> played = new HashSet<>();
        SoundInstance holdLoop;
        /**
         * Arc built by the latest arc() call.
         */
        GintoKitMath.Arc lastArc;

        /**
         * payload.value(i, default) reads numbered float slots with fallbacks. Missing slots give
         * a 0.20 s flight, a 0.08 apex and a 0.6 by 1.8 target, and a missing point 0 falls back
         * to the release point from the caster's feet and yaw.
         */
        Cast(ClientLevel level, GintoCuePayload payload) {
            casterId = payload.casterId();
            startTick = payload.startTick();
            casterFeet = payload.anchor();
            yaw = payload.yaw();
            targetId = payload.targetId();
            from = payload.pointAt(0, GintoGritzMath.releasePoint(casterFeet, yaw));
            flightTime = payload.value(0, 0.20F);
            apex = payload.value(1, 0.08F);
            w = payload.value(2, 0.6F);
            h = payload.value(3, 1.8F);
            crack = payload.point();
            t = GintoGritzMath.timeline(flightTime, Double.NaN);
            shatterAt = t.shatterClip();

            // When the target is not loaded, its feet are placed 0.72*h below the crack point:
            // with h = 1.8 that is 1.296 blocks down.
            Entity target = level.getEntity(targetId);
            targetFeet = target != null
                    ? target.position()
                    : new Vec3(crack.x, crack.y - 0.72 * h, crack.z);

            // Coffin and ribbon take a white tint at different glows, and the kit takes the
            // 0xA0CDFF tint.
            GeckoMaterialLayers.Look look = GintoClient.look(level, casterId);
            coffinLook = GintoClient.lit(look, 0xFFFFFF, COFFIN_GLOW);
            ribbonLook = GintoClient.lit(look, 0xFFFFFF, RIBBON_GLOW);
            kitLook = GintoClient.lit(look, 0xA0CDFF, KIT_GLOW);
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

        /**
         * With a break clip, burst() is 0.08 s after shatterAt. Otherwise it is fixed at 3.0 s
         * after the crack, so a crack at 0.6 s gives a burst at 3.6 s.
         */
        double burst() {
            return breakClip ? shatterAt + 0.08 : t.crack() + 3.0;
        }

        /**
         * The caster keeps facing the target until half a second after the clamp.
         */
        double facingEnd() {
            return t.clamp() + 0.5;
        }

        /**
         * end() takes the later of the coffin's last clip (1.2 s for break, 1.6 s for shatter) and
         * the ground fade (burst + 1.2), plus 0.2 s. For example, shatterAt 2.0 and crack 0.6 give
         * max(3.6, 4.8) + 0.2 = 5.0.
         */
        double end() {
            return Math.max(shatterAt + (breakClip ? 1.2 : 1.6), burst() + 1.2)
                    + 0.2;
        }

        /**
         * at is the cue's own time on the cast's clock, and only BREAK uses it.
         */
        @Override public void cue(ClientLevel level, GintoCuePayload payload) {
            double at = GintoClient.seconds(startTick, payload.gameTime());
            switch (payload.phase()) {
                // Slot 2 marks ground as found only when it is positive. Slot 3 is the ground
                // height relative to the feet, used for the debris, pour floor and ground crack.
                case LAND -> {
                    landed = true;
                    targetFeet = payload.anchor();
                    crack = payload.point();
                    w = payload.value(0, (float) w);
                    h = payload.value(1, (float) h);
                    groundFound = payload.value(2, -1.0F) > 0;
                    groundOffset = payload.value(3, 0.0F);
                }
                // A resisted cast breaks as soon as it clamps, and tick skips the hold loop.
                case RESIST -> {
                    landed = true;
                    resisted = true;
                    targetFeet = payload.anchor();
                    crack = payload.point();
                    shatterAt = t.clamp();
                    breakClip = true;
                }
                // After a fizzle only the crack point changes. tick, extract and shake return
                // before any target effects.
                case FIZZLE -> {
                    fizzled = true;
                    crack = payload.point();
                }
                // Applies only once and only before the scheduled shatter, and never earlier than
                // the clamp. A break at 1.0 s with the clamp at 1.4 s sets shatterAt to 1.4 s.
                case BREAK -> {
                    if (!breakClip && at < shatterAt) {
                        shatterAt = Math.max(t.clamp(), at);
                        breakClip = true;
                    }
                }
                default -> {
                }
            }
        }

        /**
         * A fizzled cast ends 1 s after the crack. Other casts end half a second after end(), or
         * when now lies more than 40 s before startTick.
         */
        @Override public boolean finished(double now) {
            double s = seconds(now);
            if (fizzled) return s > t.crack() + 1.0;
            return s > end() + 0.5 || s < -40.0;
        }

        /** Follows the live target until the burst, then keeps its last position. */
        Vec3 feetNow(ClientLevel level, float partial, double s) {
            Entity target = level.getEntity(targetId);
            // Dead or unloaded targets stop updating, so visuals stay at the last known feet.
            if (target != null && target.isAlive() && s < burst()) {
                targetFeet = target.getPosition(partial);
            }

            return targetFeet;
        }

        /** Re-aims the crack point at the target until the crack, then keeps it fixed. */
        GintoKitMath.Arc arc(ClientLevel level, float partial, double s) {
            if (!fizzled && s < t.crack()) {
                Vec3 feet = feetNow(level, partial, s);
                crack = GintoGritzMath.crackPoint(feet, w, h, from);
            }

            // The arc is rebuilt on every call. After the crack its endpoints are fixed, so it
            // stays the same.
            lastArc = GintoKitMath.tossArc(from, crack, apex, flightTime);
            return lastArc;
        }

        /**
         * Uses the crack's horizontal position at the target's feet height, raised by groundOffset
         * only when LAND reported ground.
         */
        Vec3 groundBelowCrack() {
            return new Vec3(crack.x, targetFeet.y + (groundFound ? groundOffset : 0.0), crack.z);
        }

        /**
         * The draw, cast, toss and crack sounds come before the fizzle return, so they play even
         * for a fizzled cast. The sounds that belong to the target come after it.
         */
        @Override public void tick(Minecraft mc, ClientLevel level, double now) {
            double s = seconds(now);
            // The caster-side sounds play 1.2 blocks above the caster's feet as recorded at the
            // cast.
            Vec3 hand = casterFeet.add(0.0, 1.2, 0.0);
            if (GintoClient.due(played, "draw", DRAW_HIT - 0.04, s)) {
                GintoClient.play(BleachSounds.GINTO_COMMON_DRAW, hand, 0.9F);
            }
            if (GintoClient.due(played, "cast", 0.41 - CAST_HIT, s)) {
                GintoClient.play(BleachSounds.GINTO_GRITZ_CAST, hand, 1.0F);
            }

            if (GintoClient.due(played, "toss", 0.41, s)) {
                GintoClient.play(BleachSounds.GINTO_COMMON_TOSS, hand, 0.9F);
            }

            if (GintoClient.due(played, "crack", t.crack() - CRACK_HIT, s)) {
                GintoClient.play(BleachSounds.GINTO_COMMON_CRACK, crack, 1.0F);
            }

            // The caster turns horizontally toward the target's feet. When the target is straight
            // above or below (squared horizontal distance under 1e-6), it keeps the cast yaw,
            // which avoids a yaw from a zero vector.
            if (!fizzled && s < facingEnd()) {
                Entity caster = level.getEntity(casterId);
                Vec3 from = caster != null ? caster.position() : casterFeet;
                Vec3 d = targetFeet.subtract(from);
                float facing = d.horizontalDistanceSqr() < 1.0e-6
                        ? yaw
                        : (float) GintoKitMath.yawOf(new Vec3(d.x, 0.0, d.z));
                GintoClient.holdFacing(casterId, facing, startTick + GintoKitMath.ticks(facingEnd()));
            }

            if (fizzled) return;
            // Mid-height of the target, where the wrap, seal and burst sounds play.
            Vec3 centre = targetFeet.add(0.0, h * 0.5, 0.0);
            if (GintoClient.due(played, "wrap", t.wrap() - WRAP_HIT, s)) {
                GintoClient.play(BleachSounds.GINTO_GRITZ_WRAP, centre, 1.0F);
            }

            if (GintoClient.due(played, "seal", t.clamp() - SEAL_HIT, s)) {
                GintoClient.play(BleachSounds.GINTO_GRITZ_SEAL, centre, 1.0F);
            }

            // The loop's position supplier reads targetFeet, so it follows the tracked target. Its
            // last supplier keeps it alive only while the cast's clock is before burst().
            if (!resisted && s >= t.hold() && s < burst() && !played.contains("hold_loop")) {
                played.add("hold_loop");
                holdLoop = GintoClient.loop(
                        BleachSounds.GINTO_GRITZ_HOLD_LOOP,
                        () -> targetFeet.add(0.0, h * 0.5, 0.0),
                        () -> seconds(level.getGameTime()),
                        t.hold(),
                        1.0E9,
                        0.8F,
                        () -> seconds(level.getGameTime()) < burst()
                );
            }

            // Both ending sounds share the "burst" key, so only one of break or shatter can fire.
            if (breakClip) {
                if (GintoClient.due(played, "burst", burst() - BREAK_HIT, s)) {
                    GintoClient.play(BleachSounds.GINTO_GRITZ_BREAK, centre, 1.0F);
                }
            } else if (GintoClient.due(played, "burst", burst() - SHATTER_HIT, s)) {
                GintoClient.play(BleachSounds.GINTO_GRITZ_SHATTER, centre, 1.0F);
            }

            // When the first tick after the clamp is 0.5 s or more late, the flag is still set,
            // and no particles spawn for a clamp long past.
            if (!debris && s >= t.clamp() && groundFound) {
                debris = true;
                if (s - t.clamp() < 0.5) {
                    debris(level);
                }
            }
        }

        /** Kicks block particles up in a ring just outside the coffin's foot. */
        void debris(ClientLevel level) {
            Vec3 at = groundBelowCrack();
            // Samples the block half a block below the ground point. With air there, no particles
            // spawn.
            BlockPos pos = BlockPos.containing(at.x, at.y - 0.5, at.z);
            BlockState state = level.getBlockState(pos);
            if (state.isAir()) return;
            // There are 18 particles. Each starts at the coffin foot's inradius plus up to 0.6
            // blocks, with an outward speed of 0.08 and an upward speed of 0.12 to 0.27.
            double r0 = GintoGritzMath.coffinSize(w, h).footInradius();
            for (int n = 0; n < 18; n++) {
                double a = RANDOM.nextDouble() * Math.PI * 2.0;
                double r = r0 + RANDOM.nextDouble() * 0.6;
                Vec3 v = new Vec3(
                        Math.cos(a) * 0.08, 0.12 + RANDOM.nextDouble() * 0.15, Math.sin(a) * 0.08);
                level.addParticle(
                        new BlockParticleOption(ParticleTypes.BLOCK, state),
                        at.x + Math.cos(a) * r, at.y + 0.1, at.z + Math.sin(a) * r, v.x, v.y, v.z);
            }
        }

        /**
         * Two kicks, one at the clamp and one at the burst, fade linearly to zero at 20 blocks
         * from the target: at 5 blocks the factor is 0.75.
         */
        @Override public double shake(double now, Vec3 eye) {
            if (fizzled) return 0.0;
            double s = seconds(now);
            double falloff = Math.max(0.0, 1.0 - eye.distanceTo(targetFeet) / 20.0);
            if (falloff <= 0.0) return 0.0;
            return (GintoClient.kick(s, t.clamp(), 0.04, 0.30) + GintoClient.kick(s, burst(), 0.05, 0.35))
                    * falloff;
        }

        /**
         * The held tube shows only from 0.10 s until the toss at 0.41 s. Its clip time wraps every
         * 1.6 s.
         */
        @Override public void props(GintoProps.Builder out, AbstractClientPlayer player, double now, float partial) {
            double s = seconds(now);
            if (s < 0.10 || s >= 0.41) return;

            int light = GintoClient.worldLight((ClientLevel) player.level(), player.position().add(0, 1, 0));
            GintoVfxRenderer.Frame frame = GintoClient.held("ginto_tube_held", (s - 0.10) % 1.6, true,
                    GintoKit.Mounts.TUBE_RIGHT, kitLook, GeckoMaterialLayers.Mode.LIT, light);
            out.prop("rightItem", GintoKit.TUBE, heldTube, context -> frame);
        }

        @Override public void extract(GintoClient.Sink out, ExtractLevelRenderStateEvent event,
                double now, float partial, Vec3 camera) {
            double s = seconds(now);
            // Nothing is drawn in the world before the toss at 0.41 s.
            if (s < 0.41) return;
            ClientLevel level = event.getLevel();

            double tc = t.crack();

            // Called every frame, so the crack point keeps following the target until the crack
            // time.
            GintoKitMath.Arc arc = arc(level, partial, s);
            Quaternionf tubeYaw = GintoKit.yaw(GintoKitMath.tossYaw(arc));
            int light = GintoClient.worldLight(level, crack);

            // In flight, u counts from the toss, the tube rides the arc with a toss clip looping
            // every 0.40 s, and the method returns before any target effects.
            if (s < tc) {
                double u = s - 0.41;
                Vec3 at = arc.at(u);
                if (out.visible(new AABB(at, at).inflate(1.0))) {
                    out.add(tube, GintoKit.TUBE, "ginto_tube_toss", u % 0.40, true, at, tubeYaw,
                            null, kitLook, GeckoMaterialLayers.Mode.LIT, GintoClient.worldLight(level, at));
                }

                addTrail(out, arc, u, "ginto_stream_flow", u % 0.60, true);
                return;
            }

            // After the crack, the trail fades over 0.4 s using the full flight time as its head,
            // the tube's crack clip runs 0.7 s and the splash runs 0.8 s.
            if (s < tc + 0.4) {
                addTrail(out, arc, flightTime, "ginto_stream_fade", s - tc, false);
            }

            if (s < tc + 0.7) {
                out.add(tube, GintoKit.TUBE, "ginto_tube_crack", s - tc, false, crack, tubeYaw,
                        null, kitLook, GeckoMaterialLayers.Mode.LIT, light);
            }

            if (s < tc + 0.8) {
                out.add(splash, GintoKit.SPLASH, "ginto_splash", s - tc, false, crack, null, null,
                        kitLook, GeckoMaterialLayers.Mode.LIT, light);
            }

            if (fizzled) return;
            Vec3 feet = feetNow(level, partial, s);
            // Everything below is culled when a box 4 blocks around and 9 blocks above the feet is
            // out of view.
            if (!out.visible(new AABB(feet, feet).inflate(4.0, 1.0, 4.0).expandTowards(0.0, 9.0, 0.0)))
                return;

            Vec3 floor = groundBelowCrack();

            double pourAt = t.pour();
            // The pour stream runs from crack to floor until 0.7 s after the crack and fades in
            // the last 0.4 s. Its draw clip time is capped at 0.25 s, and the stream is skipped
            // when the crack sits within 0.1 block of the floor.
            if (s >= pourAt && s < tc + 0.3 + 0.4 && crack.y - floor.y > 0.1) {
                GintoKitMath.Segment seg = GintoKitMath.streamSegment(crack, floor);
                boolean fading = s >= tc + 0.3;
                out.add(pour, GintoKit.STREAM, fading ? "ginto_stream_fade" : "ginto_stream_draw",
                        fading ? s - tc - 0.3 : Math.min(s - pourAt, 0.25), false,
                        crack, GintoKit.streamRotation(seg), GintoKit.streamScale(seg, 1.0),
                        kitLook, GeckoMaterialLayers.Mode.LIT, light);
            }

            if (s >= t.pool() && s < t.pool() + 0.8) {
                out.add(pool, GintoKit.SPLASH, "ginto_splash", s - t.pool(), false, floor, null, null,
                        kitLook, GeckoMaterialLayers.Mode.LIT, light);
            }

            // sr scales both horizontal axes and sy the height. The yaw turns the coffin from the
            // caster's recorded feet toward the target.
            GintoGritzMath.Scale scale = GintoGritzMath.coffinScale(w, h);
            Vector3f coffinScale = new Vector3f((float) scale.sr(), (float) scale.sy(), (float) scale.sr());
            Quaternionf coffinYaw = GintoKit.yaw(GintoGritzMath.coffinYaw(feet, casterFeet));
            int coffinLight = GintoClient.worldLight(level, feet.add(0.0, 1.0, 0.0));

            if (s >= t.wrap() && s < t.wrap() + 0.6) {
                out.add(ribbon, RIBBON, "gritz_ribbon_wrap", s - t.wrap(), false, feet, coffinYaw,
                        coffinScale, ribbonLook, null, LightTexture.FULL_BRIGHT);
            }

            // Clips run in order: form, then the hold loop on a 1.6 s cycle, then shatter or
            // break. Once the end clip's length has passed, clip becomes null and the coffin is
            // hidden, even though s may still be before end().
            if (s >= t.form() && s < end()) {
                String clip;
                double ct;
                boolean loop = false;
                if (s >= shatterAt) {
                    clip = breakClip ? "gritz_coffin_break" : "gritz_coffin_shatter";
                    ct = s - shatterAt;
                    if (ct >= (breakClip ? 1.2 : 1.6)) {
                        clip = null;
                    }
                    ct = Math.min(ct, breakClip ? 1.2 : 1.6);
                } else if (s >= t.hold()) {
                    clip = "gritz_coffin_hold";
                    ct = (s - t.hold()) % 1.6;
                    loop = true;
                } else {
                    clip = "gritz_coffin_form";
                    ct = s - t.form();
                }

                if (clip != null) {
                    out.add(coffin, COFFIN, clip, ct, loop, feet, coffinYaw, coffinScale, coffinLook,
                            null, coffinLight);
                }
            }

            // The crack clip time is capped at 1.0 s, and after burst() the fade clip runs for 1.2
            // s. The scale is uniform sr, and the light is sampled half a block above.
            if (groundFound && s >= t.clamp() && s < burst() + 1.2) {
                boolean fade = s >= burst();
                Vec3 at = new Vec3(feet.x, feet.y + groundOffset, feet.z);
                out.add(ground, GROUND,
                        fade ? "gritz_ground_fade" : "gritz_ground_crack",
                        fade ? s - burst() : Math.min(s - t.clamp(), 1.0), false,
                        at, coffinYaw, new Vector3f((float) scale.sr(), (float) scale.sr(), (float) scale.sr()),
                        coffinLook, null, GintoClient.worldLight(level, at.add(0.0, 0.5, 0.0)));
            }
        }

        /**
         * The trail spans a time window of 4 / max(36, vmax) behind the head: with vmax = 20 that
         * is 0.111 s. It is skipped when it is shorter than 0.05 blocks or out of view.
         */
        void addTrail(GintoClient.Sink out, GintoKitMath.Arc arc, double u, String clip,
                double clipTime, boolean loop) {
            double vmax = Math.max(arc.v0().length(), arc.velocity(arc.time()).length());
            double head = Math.min(arc.time(), Math.max(0.0, u));
            double tail = Math.max(0.0, head - 4.0 / Math.max(36.0, vmax));
            Vec3 a = arc.at(tail);
            Vec3 b = arc.at(head);
            if (a.distanceTo(b) < 0.05 || !out.visible(new AABB(a, b).inflate(0.5))) return;
            GintoKitMath.Segment seg = GintoKitMath.streamSegment(a, b);
            out.add(trail, GintoKit.STREAM, clip, clipTime, loop, a, GintoKit.streamRotation(seg),
                    GintoKit.streamScale(seg, 1.6), kitLook, GeckoMaterialLayers.Mode.LIT, LightTexture.FULL_BRIGHT);
        }

        /**
         * The facing hold is released using the same expiry tick that tick passed to holdFacing.
         */
        @Override public void stop(Minecraft mc) {
            GintoClient.stop(mc, holdLoop);
            holdLoop = null;
            GintoClient.releaseOwn(casterId, startTick + GintoKitMath.ticks(facingEnd()), Long.MIN_VALUE);
        }
    }
}
