/*
 * Receives hollow VFX payloads on the client and turns each into a Play that records its start
 * tick, time scale and timeline offset. Up to 64 plays are kept, oldest first, in one shared list
 * that belongs to the active client level. The client tick handler retires expired plays and fires
 * each blood entry once. The camera handler adds decaying sine shakes from nearby plays.
 * Render-state extraction builds a Frame per play and issues batched glowing draws for instances,
 * rings, stomp rings and sigils, prebaking each model and clip pair once. Event listeners are
 * added lazily on the first payload, and a level change or logout empties the list.
 */
package net.mcreator.bleachcraft.client.hollowvfx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.mcreator.bleachcraft.client.explode.ExplodeParticleBridge;
import net.mcreator.bleachcraft.client.ginto.GintoModel;
import net.mcreator.bleachcraft.client.hollowform.HollowFormClient;
import net.mcreator.bleachcraft.client.vfx.GeckoMaterialLayers;
import net.mcreator.bleachcraft.client.vfx.SenbonzakuraBloodClient;
import net.mcreator.bleachcraft.combat.melee.KatanaMelee;
import net.mcreator.bleachcraft.combat.terrain.CombatImpactConfig;
import net.mcreator.bleachcraft.entity.gillian.GillianStompMath;
import net.mcreator.bleachcraft.network.HollowVfxPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Client side of the hollow timeline VFX: each {@link HollowVfxPayload} starts a {@link Play}, which is
 * ticked for blood and camera shake and drawn through the batched {@link ExplodeParticleBridge} as
 * animated models, rings, stomp rings and sigils.
 */
public final class HollowVfxClient {

    /**
     * Plays whose frame anchor is farther than this from the camera are skipped when rendering;
     * the check compares squared distances, so against 16384.
     */
    private static final double RENDER_DISTANCE = 128;
    /**
     * When the list already holds 64 plays, accept drops the oldest from the front, so the newest
     * effects always survive.
     */
    private static final int MAX_PLAYS = 64;
    /** Camera shake amplitude multiplier (degrees). */
    private static final double SHAKE_DEGREES = 1.6;
    /**
     * Shake falloff is linear from 1 at the play to 0 at this distance; e.g. a camera 24 blocks
     * away gets 0.5, which is squared to 0.25 in the shake sum.
     */
    private static final double SHAKE_REACH = 48;
    /** Glow for the flat ring and sigil planes. */
    private static final float RING_GLOW = 0.8f;
    private static final float SIGIL_GLOW = 0.6f;
    /** Glow for the stomp ring. */
    private static final float STOMP_GLOW = 0.55f;

    /** One in-flight effect play. Times are in timeline seconds. */
    private static final class Play {
        final HollowVfxTimelines.Effect fx;
        /**
         * 0 looks the effect up by name, any other value uses the melee lookup; 1 follows the
         * caster's body and draws no blood, and 2 draws only on-target content at the target.
         */
        final int kind;
        final int casterId;
        /**
         * -2 marks a play with no target; frame and rings treat that case specially.
         */
        final int targetId;
        final Vec3 origin;
        final float yaw;
        final Vec3 target;
        /**
         * Game tick the play counts from; it may lie up to 20 ticks in the future, which gives a
         * negative timeline time until reached.
         */
        final long start;
        /** Payload ticks over the first step's ticks, clamped to 0.3-3.0 (1.0 when not scaled). */
        final double timeScale;
        /** Starting timeline time: the first step's hit time for kind-2 plays, 0 otherwise. */
        final double offset;
        /**
         * One flag per blood entry of the effect, so each spurt fires at most once.
         */
        final boolean[] bled;
        final int seed;
        /** Model scale from the payload. */
        final float size;

        Play(HollowVfxTimelines.Effect fx, HollowVfxPayload p, long start, double timeScale, double offset) {
            this.fx = fx;
            this.kind = p.kind();
            this.casterId = p.casterId();
            this.targetId = p.targetId();
            this.origin = p.origin();
            this.yaw = p.yaw();
            this.target = p.target();
            this.start = start;
            this.timeScale = timeScale;
            this.offset = offset;
            this.bled = new boolean[fx.blood().size()];
            // Mixes start tick and caster id; e.g. start 1000 and caster 5 give 31000 + 85 =
            // 31085, which later varies each stomp ring's yaw.
            this.seed = (int) (start * 31 + casterId * 17L);
            this.size = p.size();
        }

        /** Timeline time at {@code now} (game ticks). */
        double labTime(double now) {
            // E.g. start 100, now 130, timeScale 1.5, offset 0.2: (30 / 20) / 1.5 = 1.0 seconds,
            // plus 0.2 gives 1.2.
            return offset + ((now - start) / 20.0) / timeScale;
        }

        /** Kind-2 plays are drawn on the target. */
        boolean drawsOnTarget() {
            return kind == 2;
        }
    }

    /**
     * Oldest play first; tick, camera and extract all iterate it, and accept trims it from the
     * front.
     */
    private static final List<Play> PLAYS = new ArrayList<>();
    /**
     * Lazily built models, keyed by model name or by name plus a hash of the hidden bone list.
     */
    private static final Map<String, GintoModel> MODELS = new HashMap<>();
    /**
     * "model#clip" keys already passed to prebake; accept and the draw helpers share it, and
     * nothing clears it, so each pair is prebaked once.
     */
    private static final Set<String> PREBAKED = new HashSet<>();

    /** The flat ring and sigil planes, drawn lit. */
    private static final GintoModel RING = GintoModel.of("hollow_ring", null, GeckoMaterialLayers.Mode.LIT, Map.of(),
            Set.of(GeckoMaterialLayers.Mode.LIT));
    private static final GintoModel SIGIL = GintoModel.of("hollow_sigil", null, GeckoMaterialLayers.Mode.LIT, Map.of(),
            Set.of(GeckoMaterialLayers.Mode.LIT));

    /** The stomp ring: the {@code gillian_stomp_impact} model with its "ring" bone lit and the rest solid. */
    private static final GintoModel STOMP_RING = GintoModel.variant("hollow_stomp_ring", "gillian_stomp_impact",
            "gillian_stomp_impact", null, GeckoMaterialLayers.Mode.SOLID, Map.of("ring", GeckoMaterialLayers.Mode.LIT),
            Set.of(GeckoMaterialLayers.Mode.LIT));

    /**
     * Set by ensureRegistered so the four listeners are added only once.
     */
    private static boolean registered;

    private HollowVfxClient() {
    }

    /**
     * Entry point for each received payload: registers listeners, validates the level and effect,
     * derives start, scale and offset, stores the play and prebakes what it will draw.
     */
    public static void accept(HollowVfxPayload payload) {
        // Runs before the null checks, so listeners are added even when the first payload is
        // ignored.
        ensureRegistered();
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || payload == null) {
            return;
        }
        // Discards plays from a previous level before adding one for this level.
        ensureLevel(level);
        HollowVfxTimelines.Effect fx = payload.kind() == 0
                ? HollowVfxTimelines.get(payload.effect()) : HollowVfxTimelines.melee(payload.effect());
        if (fx == null) {
            return;
        }
        long now = level.getGameTime();
        // The payload tick is trusted only within 20 ticks of local game time; e.g. now 500 and
        // payload 470 start at 500, while payload 490 starts at 490 so the play is already half a
        // second in.
        long start = Math.abs(now - payload.tick()) > 20 ? now : payload.tick();
        double timeScale = 1.0;
        double offset = 0;
        if (payload.kind() != 0 && !fx.steps().isEmpty()) {
            // Scale the timeline to the payload's duration relative to the first step.
            HollowVfxTimelines.Step s0 = fx.steps().getFirst();
            // E.g. payload ticks 30 over a first step of 20 gives 1.5, so the timeline runs 1.5
            // times slower; 100 over 20 would give 5, clamped to 3.0, and a zero-tick step keeps
            // 1.0.
            timeScale = s0.ticks() > 0 ? Math.clamp((double) payload.ticks() / s0.ticks(), 0.3, 3.0) : 1.0;
            // Kind-2 plays start at the first step's hit time.
            offset = payload.kind() == 2 ? s0.hitAt() : 0;
        }
        // Makes room before adding, so the size never exceeds MAX_PLAYS.
        while (PLAYS.size() >= MAX_PLAYS) {
            PLAYS.removeFirst();
        }
        PLAYS.add(new Play(fx, payload, start, timeScale, offset));
        // Ring, stomp and sigil models are not prebaked here; their draw helpers prebake them
        // lazily on first use.
        if (ExplodeParticleBridge.batchEnabled()) {
            // Prebake every instance this play draws, once per model and clip.
            for (HollowVfxTimelines.Instance i : fx.instances()) {
                // Same filter as instances(): kind-2 plays draw only on-target instances and every
                // other kind only the rest, so only what will be drawn is prebaked.
                if (i.onTarget() != (payload.kind() == 2)) {
                    continue;
                }
                GintoModel model = model(i);
                if (PREBAKED.add(model.name() + "#" + i.clip())) {
                    ExplodeParticleBridge.prebake(model, i.clip(), i.length());
                }
            }
        }
    }

    private static void ensureRegistered() {
        if (registered) {
            return;
        }
        registered = true;
        NeoForge.EVENT_BUS.addListener(HollowVfxClient::extract);
        NeoForge.EVENT_BUS.addListener(HollowVfxClient::tick);
        NeoForge.EVENT_BUS.addListener(HollowVfxClient::camera);
        // Logging out drops all plays and forgets the level.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> clear());
    }

    /**
     * A different level means the stored entity ids and ticks no longer apply, so all plays are
     * dropped.
     */
    private static void ensureLevel(ClientLevel level) {
        if (level != activeLevel) {
            PLAYS.clear();
            activeLevel = level;
        }
    }

    private static void clear() {
        PLAYS.clear();
        activeLevel = null;
    }

    /**
     * Level the stored plays belong to; null when there is no level or after logout.
     */
    private static ClientLevel activeLevel;

    // ---- tick: trigger blood at its time, retire expired plays -----------------------------------

    private static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            clear();
            return;
        }
        ensureLevel(mc.level);
        // While paused nothing retires or bleeds, but game time is also read fresh, so timing
        // resumes from the level clock.
        if (mc.isPaused() || PLAYS.isEmpty()) {
            return;
        }
        // Whole game ticks only; blood timing needs no partial tick.
        double now = mc.level.getGameTime();
        Iterator<Play> it = PLAYS.iterator();
        while (it.hasNext()) {
            Play p = it.next();
            double t = p.labTime(now);
            // Half a second of timeline time past the effect end, which is longer in game time
            // when timeScale is above 1.
            if (t > p.fx.end() + 0.5) {
                it.remove();
                continue;
            }
            // Retirement above still applies to kind-1 plays; only their blood is skipped.
            if (p.kind == 1) {
                continue; // kind-1 plays draw no blood
            }
            for (int k = 0; k < p.bled.length; k++) {
                HollowVfxTimelines.Blood b = p.fx.blood().get(k);
                // An entry fires on the first tick whose timeline time reaches its t, and never
                // again.
                if (p.bled[k] || t < b.t()) {
                    continue;
                }
                // Flagged before the readiness and victim checks, so a spurt missed because blood
                // is not ready or the target is not a loaded living entity is not retried.
                p.bled[k] = true;
                if (!SenbonzakuraBloodClient.ready()
                        || !(mc.level.getEntity(p.targetId) instanceof LivingEntity victim)) {
                    continue;
                }
                if (b.hemorrhage()) {
                    SenbonzakuraBloodClient.hemorrhage(mc.level, victim);
                } else {
                    // Partial 1 uses end-of-tick positions; a null frame means the target or
                    // caster could not be resolved.
                    Frame f = frame(p, mc.level, 1f, p.drawsOnTarget());
                    if (f == null) {
                        continue;
                    }
                    // The blood direction is stored in the play's local space; rotating it by the
                    // frame facing gives a world direction, and its y is dropped.
                    Vector3f way = f.rot.transform(new Vector3f(b.dx(), 0, b.dz()));
                    SenbonzakuraBloodClient.spurt(mc.level, victim, new Vec3(way.x, 0, way.z), b.stacks());
                }
            }
        }
    }

    // ---- camera: a small additive shake while a shake window is active ----------------------------

    private static void camera(ViewportEvent.ComputeCameraAngles event) {
        Minecraft mc = Minecraft.getInstance();
        // Only plays of the active level shake the camera.
        if (mc.level == null || mc.level != activeLevel || mc.isPaused() || PLAYS.isEmpty()) {
            return;
        }
        // Shares the impact shake strength setting.
        double strength = CombatImpactConfig.IMPACT_SHAKE_STRENGTH.get();
        if (strength <= 0) {
            return;
        }
        // Includes the partial tick so the shake moves smoothly between ticks.
        double now = mc.level.getGameTime() + mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        Vec3 eye = event.getCamera().position();
        double pitch = 0;
        double yaw = 0;
        double roll = 0;
        for (Play p : PLAYS) {
            double t = p.labTime(now);
            // Kind-2 plays shake from the target point, others from the origin.
            Vec3 at = p.kind == 2 ? p.target : p.origin;
            double falloff = Math.max(0, 1 - eye.distanceTo(at) / SHAKE_REACH);
            if (falloff <= 0) {
                continue;
            }
            for (HollowVfxTimelines.Shake s : p.fx.shakes()) {
                if (s.onTarget() != p.drawsOnTarget()) {
                    continue;
                }
                // u runs from 0 to 1 across the shake window; the 0.05 floor keeps a zero duration
                // from dividing by zero.
                double u = (t - s.t()) / Math.max(0.05, s.duration());
                if (u < 0 || u > 1) {
                    continue;
                }
                // Quadratic decay in both time and distance; e.g. strength 1, u 0.5, falloff 0.5
                // and setting 1 give 1 × 0.25 × 0.25 = 0.0625.
                double e = s.strength() * (1 - u) * (1 - u) * falloff * falloff * strength;
                // Phase advances 60 radians per timeline second, offset by the shake start so
                // separate shakes are out of step; each axis uses its own frequency and phase.
                double w = (t - s.t()) * 60 + s.t() * 13;
                pitch += e * Math.sin(w * 1.07);
                yaw += e * Math.sin(w * 0.83 + 1.7);
                roll += e * 0.6 * Math.sin(w * 1.31 + 3.1);
            }
        }
        // Leaves the camera untouched when no shake contributed.
        if (pitch == 0 && yaw == 0 && roll == 0) {
            return;
        }
        // Each axis is clamped in degrees, pitch and yaw to ±2.5 and roll to ±1.5; e.g. a pitch
        // sum of 2 × 1.6 = 3.2 becomes 2.5.
        event.setPitch(event.getPitch() + (float) Math.clamp(pitch * SHAKE_DEGREES, -2.5, 2.5));
        event.setYaw(event.getYaw() + (float) Math.clamp(yaw * SHAKE_DEGREES, -2.5, 2.5));
        event.setRoll(event.getRoll() + (float) Math.clamp(roll * SHAKE_DEGREES, -1.5, 1.5));
    }

    // ---- render: animated models, rings, stomp rings and sigils ----------------------------------

    private static void extract(ExtractLevelRenderStateEvent event) {
        // Ignores extraction for any level other than the current client level.
        if (!(event.getLevel() instanceof ClientLevel level) || level != Minecraft.getInstance().level) {
            return;
        }
        // A level change here drops the plays, just as ensureLevel does.
        if (level != activeLevel) {
            clear();
            activeLevel = level;
        }
        // Every draw goes through the batched bridge, so nothing is drawn while batching is off.
        if (PLAYS.isEmpty() || !ExplodeParticleBridge.batchEnabled()) {
            return;
        }
        float partial = event.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        double now = level.getGameTime() + partial;
        Vec3 camera = event.getCamera().position();
        for (Play p : PLAYS) {
            double t = p.labTime(now);
            // Negative time occurs when the play's start tick lies ahead of the current game time.
            if (t < 0) {
                continue;
            }
            // A kind-1 play is hidden once the caster's hollow-form action started after this play
            // did.
            if (p.kind == 1
                    && HollowFormClient.action(p.casterId) instanceof HollowFormClient.Action action
                    && action.startTick() > p.start) {
                continue; // a newer hollow-form action of the caster replaced this play
            }
            Frame f = frame(p, level, partial, p.drawsOnTarget());
            // Skips plays whose target or caster is unresolved or whose anchor is beyond
            // RENDER_DISTANCE.
            if (f == null || f.anchor.distanceToSqr(camera) > RENDER_DISTANCE * RENDER_DISTANCE) {
                continue;
            }
            // Instances are drawn for every play; rings, stomps and sigils only for plays not
            // drawn on the target.
            instances(p, f, t);
            if (p.drawsOnTarget()) {
                continue; // on-target plays draw only their instances
            }
            rings(p, f, t, camera);
            stomps(p, f, t);
            sigils(p, f, t);
        }
    }

    /** Where the play's local space sits this frame, with the horizontal stretch toward the aim. */
    private record Frame(Vec3 anchor, Quaternionf rot, double stretch, double rise, double range, float size) {
        /** A local point to world: negative z is stretched and lifted toward the aim, then the point is
         *  scaled, rotated and offset by the anchor. */
        Vec3 point(float x, float y, float z) {
            // E.g. stretch 2, range 4, rise 3 and local z = -2: zz = -4 and yy = y + 3 × min(1,
            // 0.5) = y + 1.5, so points ahead are spread and lifted toward the aim.
            double zz = z < 0 ? z * stretch : z;
            double yy = y + (z < 0 && range > 0 ? rise * Math.min(1, -z / range) : 0);
            Vector3f v = rot.transform(new Vector3f((float) (x * (double) size), (float) yy * size, (float) zz * size));
            return anchor.add(v.x, v.y, v.z);
        }

        /**
         * Reads the first three entries as x, y and z.
         */
        Vec3 point(float[] p) {
            return point(p[0], p[1], p[2]);
        }

    }

    /**
     * Turns a game yaw into a rotation whose local -z points along the look direction: yaw 0 sends
     * -z to +z, and yaw 90 sends it to -x.
     */
    private static Quaternionf facing(double yawDegrees) {
        return new Quaternionf().rotateY((float) Math.toRadians(180 - yawDegrees));
    }

    /**
     * Three cases: on-target plays anchor at the victim's torso, kind-1 plays follow the caster's
     * body, and the rest sit at the origin, stretched toward the target unless there is none.
     */
    private static Frame frame(Play p, ClientLevel level, float partial, boolean onTarget) {
        Entity caster = level.getEntity(p.casterId);
        if (onTarget) {
            if (!(level.getEntity(p.targetId) instanceof LivingEntity victim)) {
                return null;
            }
            Vec3 body = victim.getPosition(partial);
            Vec3 from = caster != null ? caster.getPosition(partial) : p.origin;
            // anchor at 60% of the victim's height, on the side facing the caster
            Vec3 way = new Vec3(body.x - from.x, 0, body.z - from.z);
            // If caster and victim share a position, the default +z direction is used so normalize
            // never gets a zero vector.
            way = way.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : way.normalize();
            // 60% up the victim, moved back toward the caster by half the width plus 0.05; e.g.
            // width 0.6 gives 0.35 blocks.
            Vec3 torso = body.add(0, victim.getBbHeight() * 0.6, 0)
                    .subtract(way.scale(victim.getBbWidth() * 0.5 + 0.05));
            // atan2(-x, z) converts the caster-to-victim direction back to a game yaw, so local -z
            // points into the victim.
            return new Frame(torso, facing(Math.toDegrees(Math.atan2(-way.x, way.z))), 1, 0, 0, p.size);
        }
        if (p.kind == 1) {
            if (caster == null) {
                return null;
            }
            // Living casters use body yaw interpolated between ticks; other casters use the
            // payload yaw.
            float bodyYaw = caster instanceof LivingEntity l ? Mth.rotLerp(partial, l.yBodyRotO, l.yBodyRot)
                    : p.yaw;
            return new Frame(caster.getPosition(partial), facing(bodyYaw), 1, 0, 0, p.size);
        }
        if (p.targetId == -2) {
            // no target: the play is not stretched toward an aim
            return new Frame(p.origin, facing(p.yaw), 1, 0, 0, 1f);
        }
        // stretch the timeline's -z axis onto the horizontal distance to the target, rising to its height
        double dx = p.target.x - p.origin.x;
        double dz = p.target.z - p.origin.z;
        double d = Math.sqrt(dx * dx + dz * dz);
        double range = Math.max(0.5, p.fx.range());
        // E.g. distance 6 over range 3 stretches by 2, while distance 20 gives 6.67, clamped to 4;
        // under 0.25 blocks there is no stretch or rise. Payload size applies only to the two
        // frames above.
        double stretch = d < 0.25 ? 1 : Math.clamp(d / range, 0.25, 4.0);
        return new Frame(p.origin, facing(p.yaw), stretch,
                d < 0.25 ? 0 : p.target.y - p.origin.y, range, 1f);
    }

    /**
     * Interpolates each visible instance's transform between its bracketing samples and draws it
     * with the frame applied.
     */
    private static void instances(Play p, Frame f, double t) {
        // the caster's own client skips the katana tell model
        LocalPlayer self = Minecraft.getInstance().player;
        boolean own = self != null && self.getId() == p.casterId;
        for (HollowVfxTimelines.Instance i : p.fx.instances()) {
            if (i.onTarget() != p.drawsOnTarget()) {
                continue;
            }
            // On the caster's own client, the katana tell model is left out.
            if (own && i.model().equals(KatanaMelee.TELL.model())) {
                continue;
            }
            HollowVfxTimelines.Sample[] s = i.samples();
            // Visible from the later of t0 and 0.05 s before the first sample until 0.05 s after
            // t1; at least one sample is assumed.
            if (t < Math.max(i.t0(), s[0].t() - 0.05f) || t > i.t1() + 0.05f) {
                continue;
            }
            double age = t - i.t0();
            // Non-looping instances stop once their age passes the clip length.
            if (age < 0 || !i.loop() && age > i.length()) {
                continue;
            }
            // before the first sample, hold it
            HollowVfxTimelines.Sample a = s[0];
            HollowVfxTimelines.Sample b = s[0];
            float k = 0;
            if (s.length > 1) {
                int n = 0;
                // Finds the last sample at or before t; e.g. samples at 0, 0.2 and 0.5 with t =
                // 0.3 give n = 1 and k = 0.1 / 0.3 ≈ 0.33, and after the last sample b equals a.
                while (n + 1 < s.length && s[n + 1].t() <= t) {
                    n++;
                }
                a = s[n];
                b = s[Math.min(s.length - 1, n + 1)];
                // zero span between samples: no interpolation, avoiding a division by zero
                k = b.t() > a.t() ? (float) Math.clamp((t - a.t()) / (b.t() - a.t()), 0, 1) : 0f;
            }
            Vec3 at = f.point(Mth.lerp(k, a.x(), b.x()), Mth.lerp(k, a.y(), b.y()), Mth.lerp(k, a.z(), b.z()));
            Quaternionf qa = new Quaternionf(a.qx(), a.qy(), a.qz(), a.qw());
            Quaternionf qb = new Quaternionf(b.qx(), b.qy(), b.qz(), b.qw());
            // Applies the frame facing first, then the sample rotation blended by normalized
            // linear interpolation.
            Quaternionf rotation = new Quaternionf(f.rot).mul(qa.nlerp(qb, k));
            Vector3f scale = new Vector3f(Mth.lerp(k, a.sx(), b.sx()), Mth.lerp(k, a.sy(), b.sy()),
                    Mth.lerp(k, a.sz(), b.sz()))
                    .mul(f.size); // payload size
            float fade = Mth.lerp(k, a.fade(), b.fade());
            // Age is floored at 0 for instances drawn slightly before their t0.
            ExplodeParticleBridge.drawGlowing(model(i), i.clip(), i.length(), i.loop(), Math.max(0, age), at,
                    rotation, scale, i.rgb(), i.glow(), 0, fade);
        }
    }

    /**
     * Draws each ring as either expanding pulses in place or pulses that travel along a direction.
     */
    private static void rings(Play p, Frame f, double t, Vec3 camera) {
        for (HollowVfxTimelines.Ring r : p.fx.rings()) {
            Vec3 origin = f.point(r.at());
            if (r.radiate()) {
                // expanding pulses: one disc facing the camera, one flat on the ground
                for (int i = 0; i < r.pulses(); i++) {
                    // Pulse i begins i × every seconds after t0 and spans life seconds; e.g. at u
                    // = 0.5 the radius is 0.06 + 0.94 × (1 - 0.5^1.35) ≈ 0.63 of full.
                    double u = (t - r.t0() - i * r.every()) / r.life();
                    if (u < 0 || u > 1) {
                        continue;
                    }
                    double radius = r.radius() * (0.06 + 0.94 * (1 - Math.pow(1 - u, 1.35)));
                    // Fades in over the first 8% of the pulse and out over the last 40%.
                    double alpha = 0.95 * smooth(u / 0.08) * (1 - smooth((u - 0.6) / 0.4));
                    // Colours repeat in order across pulse indices.
                    int color = r.colors()[i % r.colors().length];
                    Vec3 toCamera = camera.subtract(origin);
                    ring(origin, toCamera.lengthSqr() < 1e-6 ? new Vec3(0, 1, 0) : toCamera.normalize(),
                            radius, alpha, color);
                    ring(origin, new Vec3(0, 1, 0), radius * 0.92, alpha * 0.8, color);
                }
                continue;
            }
            // travelling pulses along the ring's direction (or toward the target when there is none)
            float[] d = r.dir() == null ? new float[]{0, 0, -1} : r.dir();
            Vector3f w = f.rot.transform(new Vector3f(d[0], d[1], d[2]));
            Vec3 dir = new Vec3(w.x, w.y, w.z).normalize();
            // For a play without a target, the direction is replaced by the line from the ring
            // origin to the stored target point when the two are apart.
            if (p.targetId == -2) {
                Vec3 toAim = p.target.subtract(origin);
                if (toAim.lengthSqr() > 0.0001) {
                    dir = toAim.normalize();
                }
            }
            // Pulses start 2 ticks apart and each lasts 18 ticks.
            double ticks = (t - r.t0()) * 20;
            for (int i = 0; i < r.pulses(); i++) {
                double tt = ticks - i * 2;
                if (tt < 0 || tt > 18) {
                    continue;
                }
                // Radius grows from 0.12/8 of the ring radius to the full radius at tick 18;
                // travel accelerates, e.g. speed 0.5 at tick 10 gives 5 + 3 = 8 blocks.
                double radius = (0.12 + 7.88 * Math.pow(tt / 18, 1.1)) * r.radius() / 8;
                double travel = r.speed() * tt + 0.03 * tt * tt;
                double alpha = 0.9 * smooth(tt / 0.65) * smooth((18 - tt) / 16);
                Vec3 at = origin.add(dir.scale(travel));
                ring(at, dir, radius, alpha, 0xFFFFFF);
                // A fainter trailing disc sits 0.55 radius behind, at 82% of the size and 22% of
                // the alpha.
                ring(at.subtract(dir.scale(0.55 * radius)), dir, 0.82 * radius, alpha * 0.22, 0xFFFFFF);
            }
        }
    }

    /** Draws one ring disc of {@code radius} at {@code at}, facing along {@code axis}. */
    public static void ring(Vec3 at, Vec3 axis, double radius, double alpha, int color) {
        // Nearly invisible or empty discs are skipped before any prebake or draw.
        if (alpha <= 0.002 || radius <= 0) {
            return;
        }
        prebake(RING, "ring", 0.05);
        // Rotates the ring model's +z onto the axis; the scale is the diameter.
        Quaternionf q = new Quaternionf().rotationTo(0, 0, 1, (float) axis.x, (float) axis.y, (float) axis.z);
        float size = (float) (radius * 2d);
        // near-black rings get no glow
        boolean dark = ((color >> 16 & 0xff) + (color >> 8 & 0xff) + (color & 0xff)) < 60;
        ExplodeParticleBridge.drawGlowing(RING, "ring", 0.05, false, 0, at, q, new Vector3f(size, size, size),
                color, dark ? 0f : RING_GLOW, 0, (float) alpha);
    }

    // ---- stomp rings ------------------------------------------------------------------------------

    private static void stomps(Play p, Frame f, double t) {
        int i = 0;
        for (HollowVfxTimelines.Stomp s : p.fx.stomps()) {
            // Counts from 1 and advances before any skip, so each stomp's yaw depends only on its
            // place in the list.
            i++;
            // unknown kinds fall back to STOMP
            GillianStompMath.Kind kind;
            try {
                kind = GillianStompMath.Kind.valueOf(s.kind());
            } catch (IllegalArgumentException unknown) {
                kind = GillianStompMath.Kind.STOMP;
            }
            double age = t - s.t();
            if (age < 0 || age > kind.lifetime()) {
                continue;
            }
            float alpha = kind.ringAlpha(age);
            if (alpha <= 0) {
                continue;
            }
            // pseudo-random yaw per play and stomp
            float yaw = (float) (((p.seed * 7919L + i * 104729L) & 0xffff) / 65536.0 * Math.PI * 2);
            stompRing(kind, age, f.point(s.at()), yaw, GillianStompMath.scale(s.radius() * f.size), p.fx.color());
        }
    }

    /**
     * Draws one stomp ring of {@code kind} at {@code feet}, tinted from {@code rgb}.
     * @return false when the batched pipeline is off, true otherwise.
     */
    public static boolean stompRing(GillianStompMath.Kind kind, double age, Vec3 feet, float yaw, float scale,
            int rgb) {
        if (!ExplodeParticleBridge.batchEnabled()) {
            return false;
        }
        // Bounds are checked again because other callers may pass any age.
        float alpha = kind.ringAlpha(age);
        if (alpha <= 0 || age < 0 || age > kind.lifetime()) {
            return true;
        }
        prebake(STOMP_RING, kind.clip, kind.length);
        // Each channel is lifted toward white; e.g. 0 becomes 51, 128 becomes 153 and 255 stays
        // 255.
        int tint = lift(rgb >> 16 & 0xff) << 16 | lift(rgb >> 8 & 0xff) << 8 | lift(rgb & 0xff);
        ExplodeParticleBridge.drawGlowing(STOMP_RING, kind.clip, kind.length, false,
                Math.min(age, kind.length),
                feet, new Quaternionf().rotateY(yaw), new Vector3f(scale, scale, scale),
                tint, STOMP_GLOW,
                0, alpha);
        return true;
    }

    /** Lightens one colour channel toward white. */
    private static int lift(int channel) {
        return Math.round(51 + 0.8f * channel);
    }

    /** Sigil decals: the sample at or before {@code t} picks the scale, frame clip and spin. */
    private static void sigils(Play p, Frame f, double t) {
        for (HollowVfxTimelines.Sigil s : p.fx.sigils()) {
            float[][] samples = s.samples();
            // Skips sigils with no samples or whose time is outside the sample span plus 0.05 s.
            if (samples.length == 0 || t < samples[0][0] || t > samples[samples.length - 1][0] + 0.05) {
                continue;
            }
            int i = 0;
            // Takes the last sample at or before t; sigils step between samples without
            // interpolation.
            while (i + 1 < samples.length && samples[i + 1][0] <= t) {
                i++;
            }
            float[] v = samples[i]; // t, scale, frame, spin
            // The frame index is clamped to 0 to 5 and picks clip f0 to f5.
            String clip = "f" + Math.clamp((int) v[2], 0, 5);
            prebake(SIGIL, clip, 0.05);
            // Spin is in radians, about Y, after the frame facing.
            Quaternionf q = new Quaternionf(f.rot).rotateY(v[3]); // spin adds on the frame rotation
            // Raised 0.03 blocks above the frame point so the decal sits just over the surface.
            ExplodeParticleBridge.drawGlowing(SIGIL, clip, 0.05, false, 0,
                    f.point(s.at()).add(0, 0.03, 0), q, new Vector3f(v[1], v[1], v[1]), s.rgb(), SIGIL_GLOW,
                    0, 1f);
        }
    }

    /**
     * Smoothstep after clamping to 0 to 1; e.g. 0.25 gives 0.156 and 0.5 gives 0.5.
     */
    private static double smooth(double x) {
        double k = Math.clamp(x, 0, 1);
        return k * k * (3 - 2 * k);
    }

    /**
     * Shares PREBAKED with accept, so a pair already prebaked there is not repeated.
     */
    private static void prebake(GintoModel model, String clip, double length) {
        if (PREBAKED.add(model.name() + '#' + clip)) {
            ExplodeParticleBridge.prebake(model, clip, length);
        }
    }

    private static GintoModel model(HollowVfxTimelines.Instance i) {
        // The "flashstep" model is drawn from its "flashstep_pixel" asset.
        String name = "flashstep".equals(i.model()) ? "flashstep_pixel" : i.model();
        if (i.hide().isEmpty()) {
            return MODELS.computeIfAbsent(name, n -> GintoModel.of(n, null, GeckoMaterialLayers.Mode.LIT, Map.of(),
                    Set.of(GeckoMaterialLayers.Mode.LIT)));
        }
        // Variant of the model with the listed bones in SOLID mode, cached per bone list.
        String key = name + '~' + String.join(",", i.hide()).hashCode();
        return MODELS.computeIfAbsent(key, k -> {
            // Keeps the hidden bones in the instance's listed order.
            Map<String, GeckoMaterialLayers.Mode> hidden = new LinkedHashMap<>();
            for (String bone : i.hide()) {
                hidden.put(bone, GeckoMaterialLayers.Mode.SOLID);
            }
            return GintoModel.variant(k, name, name, null, GeckoMaterialLayers.Mode.LIT,
                    hidden, Set.of(GeckoMaterialLayers.Mode.LIT));
        });
    }
}
