package net.mcreator.bleachcraft.client.cero;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.mcreator.bleachcraft.ability.cero.CeroStyle;
import net.mcreator.bleachcraft.client.ClientEntityIndex;
import net.mcreator.bleachcraft.client.explode.ExplodeParticleBridge;
import net.mcreator.bleachcraft.entity.CeroEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * State-driven Cero effects: every cero is drawn each frame from the entity's synced state (beam
 * length and radius, charge/active/fade ticks, mode and direction) through shared model clips, with
 * variation taken from its {@link CeroStyle}.
 *
 * <p>This class keeps only per-cero transient state: the first-seen position (muzzle for
 * projectiles), one-shot event flags and the last frame the cero was seen.</p>
 *
 * <p>Drawing errors are swallowed so a single cero cannot break the frame, and all tables are
 * cleared on level change and logout.</p>
 */
public final class CeroVfxClient {
    /** Camera distance beyond which nothing is drawn. */
    private static final double RENDER_DISTANCE = 192.0;

    // Glow per shape.
    private static final float GLOW_ORB = 1.3f;
    private static final float GLOW_BEAM = 1.1f;
    private static final float GLOW_BOLT = 1.2f;
    private static final float GLOW_RING = 0.9f;
    private static final float GLOW_FLASH = 1.4f;
    private static final float GLOW_IMPACT = 1.0f;
    private static final float GLOW_OVERLAY = 0.9f;
    private static final float GLOW_SLASH = 1.1f;

    /** Model-to-world scale divisors for the ring and halo clips. */
    private static final float RING_REACH = 1.66f;
    private static final float HALO_REACH = 1.7f;

    /** Fixed -90° rotation around X applied after the aim rotation. */
    private static final Quaternionf FORWARD_FIX = new Quaternionf().rotationX(-1.5707964f);

    /** Colour used for fire-style impacts. */
    private static final int FIRE_COLOUR = 0xD0400A;

    /** Per-cero state keyed by entity id. */
    private static final Map<Integer, State> STATES = new HashMap<>();

    /** Explosion clips left behind by removed projectiles, drawn until the clip ends. */
    private static final List<Linger> LINGER = new ArrayList<>();

    private static ClientLevel activeLevel;
    private static boolean registered;
    private static boolean prebaked;
    private static long frame;

    private static final class State {
        boolean released;
        boolean boomed;
        long lastEventTick = Long.MIN_VALUE;
        Vec3 firstPos;
        long seenFrame;
    }

    private record Linger(Vec3 at, CeroStyle style, int rgb, float scale, double start) {}

    private CeroVfxClient() {
    }

    /** Idempotent one-time install. */
    public static void ensureRegistered() {
        if (registered) return;
        registered = true;
        ClientEntityIndex.track(CeroEntity.class);
        NeoForge.EVENT_BUS.addListener(CeroVfxClient::extract);
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> clear());
        CeroEntity.clientRemovalHook = CeroVfxClient::removed;
    }

    /** Whether the batched particle path is enabled; otherwise this pass draws nothing. */
    public static boolean active() {
        return ExplodeParticleBridge.batchEnabled();
    }

    private static void extract(ExtractLevelRenderStateEvent event) {
        // Only the level the client is currently in is drawn; render events for other levels are
        // ignored.
        if (!(event.getLevel() instanceof ClientLevel level) || level != Minecraft.getInstance().level) return;
        // A new level invalidates every entity id, so all tables are reset before use.
        if (level != activeLevel) {
            clear();
            activeLevel = level;
        }
        // Dropping state while the batched path is off keeps stale flags and explosions from
        // showing when it comes back on.
        if (!active()) {
            STATES.clear();
            LINGER.clear();
            return;
        }
        // Clips are prebaked once, on the first frame the batched path is active.
        if (!prebaked) {
            prebaked = true;
            for (CeroModels.Clip clip : CeroModels.ALL) clip.prebake();
        }
        frame++;
        float partial = event.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        double now = level.getGameTime() + partial;
        Vec3 camera = event.getCamera().position();
        ClientEntityIndex.forEach(CeroEntity.class, level, cero -> {
            if (cero.isHidden() || cero.isRemoved()) return;
            CeroStyle style = cero.getVfxStyle();
            if (style == null) return;
            State state = STATES.computeIfAbsent(cero.getId(), id -> new State());
            state.seenFrame = frame;
            // Only the first position is kept; projectiles use it as their muzzle.
            if (state.firstPos == null) state.firstPos = cero.position();
            try {
                draw(level, cero, style, state, partial, now, camera);
            } catch (RuntimeException ignored) {
                // never let one cero's geometry take down the frame
            }
        });
        // Any state whose cero was not visited this frame is dropped, so a cero that reappears
        // starts over with fresh one-shot flags and a new first position.
        STATES.values().removeIf(s -> s.seenFrame != frame); // ceros not seen this frame are dropped
        // Lingering explosions: drawn until the clip's natural end, never longer.
        Iterator<Linger> lingering = LINGER.iterator();
        while (lingering.hasNext()) {
            Linger l = lingering.next();
            // Converts game ticks to seconds. start is the whole game time at removal and now
            // includes the partial tick.
            double dt = (now - l.start) / 20.0;
            if (dt > CeroModels.BOOM.length()) {
                lingering.remove();
                continue;
            }
            // Entries before their start or out of range are skipped but kept, so they can still
            // show later.
            if (dt < 0 || l.at.distanceToSqr(camera) > RENDER_DISTANCE * RENDER_DISTANCE) continue;
            draw(CeroModels.BOOM, dt, l.at, null, uniform(l.scale),
                    l.style.fireImpact() ? FIRE_COLOUR : l.rgb, GLOW_IMPACT, l.style.dark() ? 4 : 0);
        }
    }

    private static void draw(ClientLevel level, CeroEntity cero, CeroStyle style, State state,
            float partial, double now, Vec3 camera) {
        Vec3 origin = cero.getPosition(partial);
        Vec3 u = cero.getCeroDirection();
        float t = cero.visualAge(partial);
        int C = cero.getChargeTicksSynced();
        int A = cero.getActiveTicksSynced();
        int F = cero.getFadeTicksSynced();
        // Size factor relative to the style's base beam radius.
        float k = cero.getBeamRadius() / Math.max(0.01f, style.beamRadius);
        // Drops the alpha byte; the draw calls take RGB only.
        int rgb = cero.getBloomColor() & 0xFFFFFF;
        boolean dark = style.dark();
        boolean projectile = cero.isProjectileMode();
        // Skip when both the origin and the beam end are out of range.
        float reachLen = projectile ? cero.getActualBeamLength() : Math.max(cero.getActualBeamLength(), 0.0f);
        Vec3 far = origin.add(u.scale(reachLen));
        if (origin.distanceToSqr(camera) > RENDER_DISTANCE * RENDER_DISTANCE
                && far.distanceToSqr(camera) > RENDER_DISTANCE * RENDER_DISTANCE) return;

        Quaternionf up = facing(u);
        double lt = t / 20.0;
        long tick = level.getGameTime();
        // extract runs every frame, often several times per game tick. Particle events fire only
        // on the first frame of each tick. Long.MIN_VALUE makes the first frame count.
        boolean oncePerTick = state.lastEventTick != tick;
        state.lastEventTick = tick;

        if (!projectile && C > 0 && t < C) {
            // Charge phase: growing orb (squeezed near the end) plus the style's charge overlay.
            float p = t / C;
            // Over the last 15% of the charge the orb shrinks from full size to 70%. At p = 0.925
            // the squash is 0.85.
            float squash = p > 0.85f ? 1f - 0.3f * (p - 0.85f) / 0.15f : 1f;
            // Grows from 20% to 100% of the orb radius, reaching full size at 60% of the charge.
            float r = cero.getOrbRadius() * (0.2f + 0.8f * smooth(0, 0.6f, p)) * squash;
            drawCharge(style, origin, up, r, lt, rgb, dark);
            // Together with oncePerTick, motes spawn at most once every 4 ticks.
            if (oncePerTick && tick % 4 == 0) { // motes drawn in toward the orb
                Vec3 off = new Vec3(level.getRandom().nextDouble() - 0.5, level.getRandom().nextDouble() - 0.5,
                        level.getRandom().nextDouble() - 0.5).normalize().scale(Math.max(0.6, r * 4));
                ExplodeParticleBridge.motes(level, origin.add(off), origin, rgb, dark ? 5 : 0, 0);
            }
            return;
        }

        // t0 counts ticks since the charge ended, and never goes below 0.
        float t0 = Math.max(0f, t - C);
        // Charge-only shot (no beam length): nothing fires, the orb drains in place.
        boolean chargeOnly = !projectile && cero.getMaxBeamLength() < 0.5f;
        if (chargeOnly) {
            // Drains linearly from 1 to 0 over A + F ticks; with A = 10, F = 10 and t0 = 5 the
            // drain is 0.75. The floor of 1 avoids dividing by zero.
            float drain = 1f - Math.min(1f, t0 / Math.max(1, A + F));
            if (drain > 0.02f) drawOrb(origin, up, cero.getOrbRadius() * 0.8f * drain, lt, rgb, dark);
            return;
        }
        // projectiles start at the first-seen point
        Vec3 muzzle = projectile ? state.firstPos : origin;

        // Release: ring and flash at the muzzle, plus a one-time burst
        if (t0 < CeroModels.RING.length() * 20.0)
            draw(CeroModels.RING, t0 / 20.0, muzzle, up, uniform(style.ring * k / RING_REACH),
                    rgb, GLOW_RING, dark ? 4 : 0);
        if (style.flash > 0 && t0 < CeroModels.FLASH.length() * 20.0) {
            float d = (style.ring * 0.6f + 1f) * style.flash * k;
            draw(CeroModels.FLASH, t0 / 20.0, muzzle, up, uniform(d / 3f), rgb, GLOW_FLASH, 0);
        }
        // The burst is one-shot per state, so it repeats only if the state was dropped.
        if (!state.released) {
            state.released = true;
            ExplodeParticleBridge.burst(level, muzzle, Math.max(0.8, style.ring * k * 0.5),
                    style.pixelImpact ? 2 : 0, 6, rgb, dark ? 5 : 0);
        }

        float vScale = impactScale(cero, style, k);

        if (projectile) {
            // one bolt (or slash) whose head sits at the synced beam length ahead of the entity
            float len = Math.max(0.5f, cero.getActualBeamLength());
            float r = cero.getBeamRadius();
            Vec3 head = origin.add(u.scale(len));
            if (style.kind == CeroStyle.Kind.SLASH) {
                draw(CeroModels.SLASH, lt, head, up, uniform(r * 2.4f), rgb, GLOW_SLASH, 0);
            } else {
                draw(CeroModels.BOLT, lt, head, up, new Vector3f(r * 2f, len, r * 2f),
                        rgb, GLOW_BOLT, dark ? 4 : 0);
                drawOrb(head, up, r * 1.3f, lt, rgb, dark);
            }
            if (oncePerTick && tick % 2 == 0) motesAlong(level, origin, head, rgb, dark);
            return;
        }

        // Beam and wave styles
        float len = cero.getActualBeamLength();
        Vec3 tip = origin.add(u.scale(len));
        // slight pulsing of the beam radius
        float r0 = cero.getBeamRadius() * (1f + 0.05f * (float) Math.sin(t * 1.7f));

        if (style.kind == CeroStyle.Kind.BEAM) {
            // The fraction of the beam length drawn so far. A travelTicks of 0 or less means full
            // length at once.
            float reach = style.travelTicks <= 0 ? 1f : Math.min(1f, t0 / style.travelTicks);
            // fade fraction: 0 while active, rising to 1 over the fade ticks (instant when there are none)
            float fC = F <= 0 ? (t0 >= A ? 1f : 0f) : clamp((t0 - A) / F);
            // The core starts at 55% width, reaches 85% at t0 = 2, and is full from t0 = 3.
            float rCore = r0 * (t0 < 3 ? 0.55f + 0.15f * t0 : 1f); // narrower for the first ticks
            float shrinkStart = 0f;
            // THIN fades by narrowing to nothing in place. Other fades pull the back toward the
            // tip and narrow only to 65%.
            if (style.fade == CeroStyle.Fade.THIN) {
                rCore *= (float) Math.pow(1f - fC, 0.8f);
            } else {
                shrinkStart = len * smooth(0, 1f, fC); // the back of the beam catches up with the tip
                rCore *= 1f - 0.35f * fC;
            }
            float front = len * reach;
            float back = shrinkStart;
            if (front - back > 0.05f && rCore > 0.01f)
                drawBeam(origin.add(u.scale(back)), up, front - back, rCore, lt, rgb, dark);
            if (fC < 0.999f && back < 0.5f) { // orb at the origin until the fade or the shrink reaches it
                float orbR = Math.max(cero.getOrbRadius() * 0.85f, rCore * 1.25f) * (1f - fC);
                drawOrb(origin, up, orbR, lt, rgb, dark);
            }
            if (reach >= 1f && fC < 0.999f) { // the impact dome fades with the beam
                draw(CeroModels.IMPACT, lt, tip, null, uniform(vScale * (1f - 0.9f * fC)),
                        style.fireImpact() ? FIRE_COLOUR : rgb, GLOW_IMPACT, dark ? 4 : 0);
                // Periodic events run only during the active ticks, not during the fade.
                if (oncePerTick && t0 < A) beamEvents(level, style, origin.add(u.scale(back)), tip, rgb, vScale, tick);
            }
            return;
        }

        // Wave: the front travels out at the style's speed, the back follows after the hold ticks
        float v = Math.max(0.1f, style.speed);
        // With speed 2, 5 hold ticks and length 20, the front is at 8 when t0 = 4 and reaches the
        // end at t0 = 10. The back starts moving at t0 = 5.
        float front = Math.min(len, t0 * v);
        float back = clamp((t0 - style.holdTicks) * v, 0f, len);
        float rW = r0 * (1f + 0.06f * (float) Math.sin(t * 2.1f));
        if (front - back > 0.05f) drawBeam(origin.add(u.scale(back)), up, front - back, rW, lt, rgb, dark);
        float holdT = style.holdTicks + 2f;
        // The orb shrinks linearly to nothing two ticks after the hold ends.
        if (t0 < holdT) drawOrb(origin, up, Math.max(cero.getOrbRadius(), rW * 1.3f) * (1f - t0 / holdT), lt, rgb, dark);
        // explosion once the front reaches the end
        float ipT = t0 - len / v;
        if (ipT >= 0 && ipT < CeroModels.BOOM.length() * 20.0) {
            draw(CeroModels.BOOM, ipT / 20.0, tip, null, uniform(vScale), style.fireImpact() ? FIRE_COLOUR : rgb, GLOW_IMPACT, dark ? 4 : 0);
            if (!state.boomed) {
                state.boomed = true;
                impactBurst(level, style, tip, rgb, vScale);
            }
        }
        if (oncePerTick && tick % 2 == 0 && front - back > 0.5f)
            motesAlong(level, origin.add(u.scale(back)), origin.add(u.scale(front)), rgb, dark);
    }

    private static void drawCharge(CeroStyle style, Vec3 at, Quaternionf up, float r, double lt, int rgb, boolean dark) {
        drawOrb(at, up, r, lt, rgb, dark);
        switch (style.charge) {
            case NEEDLES -> draw(CeroModels.NEEDLES, lt, at, up, uniform(r * 2f), rgb, GLOW_OVERLAY, 0);
            case LIGHTNING -> draw(CeroModels.LIGHTNING, lt, at, up, uniform(r * 2f), rgb, GLOW_OVERLAY, 0);
            case CONVERGE -> draw(CeroModels.CONVERGE, lt, at, up, uniform(r * 2f), rgb, GLOW_OVERLAY, dark ? 4 : 0);
            case HALO -> draw(CeroModels.HALO, lt, at, up, uniform(r * 1.6f / HALO_REACH), rgb, GLOW_OVERLAY, 0);
            case PETALS -> draw(CeroModels.PETALS, lt, at, up, uniform(r * 2f), rgb, GLOW_OVERLAY, 4);
            default -> { }
        }
    }

    private static void drawOrb(Vec3 at, Quaternionf up, float r, double lt, int rgb, boolean dark) {
        if (r <= 0.01f) return;
        draw(dark ? CeroModels.ORB_DARK_LOOP : CeroModels.ORB_LOOP, lt, at, up, uniform(r * 2f), rgb, GLOW_ORB, dark ? 4 : 0);
    }

    private static void drawBeam(Vec3 from, Quaternionf up, float len, float r, double lt, int rgb, boolean dark) {
        draw(dark ? CeroModels.BEAM_DARK_LOOP : CeroModels.BEAM_LOOP, lt, from, up,
                new Vector3f(r * 2f, len, r * 2f), rgb, GLOW_BEAM, dark ? 4 : 0);
    }

    private static void draw(CeroModels.Clip clip, double tSeconds, Vec3 at, Quaternionf rot, Vector3f scale,
            int rgb, float glow, int material) {
        if (at == null || !at.isFinite()) return;
        // Skipped only when all three axes are near zero, so a thin beam with only length still
        // draws.
        if (scale.x <= 0.001f && scale.y <= 0.001f && scale.z <= 0.001f) return;
        // pass a copy of the rotation
        ExplodeParticleBridge.drawGlowing(clip.model(), clip.clip(), clip.length(), clip.loop(),
                Math.max(0, tSeconds), at, rot == null ? null : new Quaternionf(rot), scale,
                rgb, glow, material);
    }

    /** Periodic motes and bursts along an active beam and at its tip. */
    private static void beamEvents(ClientLevel level, CeroStyle style, Vec3 from, Vec3 tip, int rgb,
            float vScale, long tick) {
        boolean dark = style.dark();
        if (tick % 3 == 0) motesAlong(level, from, tip, rgb, dark);
        if (style.pixelImpact && tick % 5 == 0) {
            ExplodeParticleBridge.burst(level, tip, Math.max(1.0, vScale * 1.2), 4, 3,
                    style.fireImpact() ? FIRE_COLOUR : rgb, dark ? 5 : 0);
            if (style.fireImpact() && tick % 10 == 0) // extra burst above fire impacts
                ExplodeParticleBridge.burst(level, tip.add(0, vScale * 0.6, 0),
                        Math.max(1.5, vScale * 1.6), 3, 0, rgb, 5);
        } else if (tick % 6 == 0) {
            ExplodeParticleBridge.burst(level, tip, Math.max(0.8, vScale), 0, 4, rgb, dark ? 5 : 0);
        }
    }

    /** Impact burst; fire styles add a second burst above the impact point. */
    private static void impactBurst(ClientLevel level, CeroStyle style, Vec3 at, int rgb, float vScale) {
        boolean dark = style.dark();
        int colour = style.fireImpact() ? FIRE_COLOUR : rgb;
        ExplodeParticleBridge.burst(level, at, Math.max(1.0, vScale * 1.4),
                style.pixelImpact ? 6 : 0, 8, colour, dark ? 5 : 0);
        if (style.fireImpact()) {
            ExplodeParticleBridge.burst(level, at.add(0, vScale * 0.6, 0),
                    Math.max(1.5, vScale * 2.0), 4, 0, rgb, 5);
        }
    }

    private static void motesAlong(ClientLevel level, Vec3 from, Vec3 to, int rgb, boolean dark) {
        double len = from.distanceTo(to);
        // One mote segment per 5 blocks, clamped to between 1 and 6. A 12-block span gives 3
        // segments.
        int n = (int) Math.min(6, Math.max(1, Math.ceil(len / 5)));
        for (int i = 0; i < n; i++) {
            Vec3 a = from.lerp(to, (double) i / n);
            Vec3 b = from.lerp(to, (double) (i + 1) / n);
            ExplodeParticleBridge.motes(level, a, b, rgb, dark ? 5 : 0, 0);
        }
    }

    /** Projectile removal: leaves a lingering explosion and a burst where the projectile stopped. */
    private static void removed(CeroEntity cero) {
        try {
        ClientLevel level = Minecraft.getInstance().level;
        // Removed before any early return so the state never outlives the entity.
        STATES.remove(cero.getId());
        if (level == null || cero.level() != level || !cero.isProjectileMode() || !active()) return;
        CeroStyle style = cero.getVfxStyle();
        if (style == null || cero.isHidden()) return;
        // no explosion when the projectile simply ran out of range
        if (cero.getProjectileTravel() + cero.getProjectileSpeed() * 1.5f
                >= cero.getProjectileMaxDistance()) return;
        // The explosion sits past the head: beam length plus half a tick of travel ahead of the
        // entity.
        Vec3 at = cero.position().add(cero.getCeroDirection().scale(
                cero.getActualBeamLength() + cero.getProjectileSpeed() * 0.5f));
        float k = cero.getBeamRadius() / Math.max(0.01f, style.beamRadius);
        float vScale = impactScale(cero, style, k);
        int rgb = cero.getBloomColor() & 0xFFFFFF;
        // At most 128 lingering explosions; further removals still burst but do not linger.
        if (LINGER.size() < 128) LINGER.add(new Linger(at, style, rgb, vScale, level.getGameTime()));
        impactBurst(level, style, at, rgb, vScale);
        } catch (RuntimeException ignored) {
            // never let effect errors break entity removal
        }
    }

    private static float impactScale(CeroEntity cero, CeroStyle style, float k) {
        // Uses the larger of the style's impact times k and 60% of the area radius, then scales by
        // 0.8. Impact 2 with k 1.5 gives 3; area 4 gives 2.4; the result is 3 × 0.8 = 2.4.
        float fxRadius = Math.max(style.impact * k, cero.getImpactAoeRadius() * 0.6f);
        return fxRadius * 0.8f;
    }

    /** Rotation that points the clips along the given direction (+Z when missing or zero). */
    static Quaternionf facing(Vec3 u) {
        // A missing or near-zero direction falls back to +Z, so the angles below never see NaN.
        Vec3 d = (u == null || u.lengthSqr() < 1.0e-8) ? new Vec3(0, 0, 1) : u.normalize();
        float yaw = (float) Math.atan2(-d.x, d.z);
        // A normalized y can overshoot ±1 by rounding; clamping keeps asin from returning NaN.
        float pitch = (float) Math.asin(Math.max(-1, Math.min(1, d.y)));
        // Yaw, then pitch, then FORWARD_FIX; the fix must come last to act in the clip's own
        // frame.
        return new Quaternionf().rotateY(3.1415927f - yaw).rotateX(pitch).mul(FORWARD_FIX);
    }

    private static Vector3f uniform(float s) {
        return new Vector3f(s, s, s);
    }

    private static float clamp(float v) {
        return Math.max(0f, Math.min(1f, v));
    }

    private static float clamp(float v, float lo, float hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    /** smoothstep */
    private static float smooth(float a, float b, float v) {
        float t = clamp((v - a) / (b - a));
        return t * t * (3f - 2f * t);
    }

    private static void clear() {
        STATES.clear();
        LINGER.clear();
        activeLevel = null;
    }
}
