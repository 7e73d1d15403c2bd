package net.mcreator.bleachcraft.ability.visionary;

import java.util.List;

import net.mcreator.bleachcraft.ability.explode.ExplodeKitMath;
import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.combat.armor.CombatArmorService;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.melee.RootMotionMover;
import net.mcreator.bleachcraft.network.VisionaryCuePayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * G · Cookie — the cast that moves its caster.
 *
 * <p>The caster rushes forward until it hits a valid target, is blocked, or runs out of time. On
 * contact the target is shoved along the rush, frozen and made invisible as a "cookie", and later
 * shattered for damage. Enhanced casts hit harder.</p>
 */
final class VisionaryCookieCast extends VisionaryCast {
    /** Longest rush in ticks. */
    static final int RUSH_MAX = 160;
    /** Timeline tick at which contact happens. */
    static final int CONTACT_T = 5;
    /**
     * COOKIE_T is the tick of the bake; SHATTER_T is the tick of the timeline shatter; COOKIE_LIFE
     * is how long a bake may last in ticks before a forced shatter.
     */
    static final int COOKIE_T = 7;
    static final int SHATTER_T = 43;
    static final int COOKIE_LIFE = 100;
    /** Rush speed in blocks per tick. */
    static final double SPEED = 1.46;
    /**
     * Extra reach in blocks added on every side of the rush sweep box when looking for a hit.
     */
    static final double HIT_GROW = 0.95;

    /** How far the target is shoved on contact. */
    static final double DISPLACE = 2.0;
    /**
     * Shatter damage for the normal cast, before scale.
     */
    static final double SHATTER = 34.0;
    /** Shatter damage for the enhanced cast. */
    static final double SHATTER_ENHANCED = 44.0;

    private boolean rushing = true;
    private int rushMax = RUSH_MAX;
    private int contactAge = -1;
    private Vec3 dir;
    private Vec3 shovedFrom;
    private Vec3 cookieAt;
    private boolean cookie;
    private boolean shattered;
    private boolean addedInvisibility;

    VisionaryCookieCast(LivingEntity caster, LivingEntity owner, int slot, boolean enhanced) {
        super(caster, owner, slot, 'G', enhanced, false, null, null);
        dir = ExplodeKitMath.lookFlat(caster.getYRot());
    }

    /** Points the rush along a flat heading and caps its length. */
    void aim(Vec3 heading, int maxTicks) {
        Vec3 flat = heading == null ? Vec3.ZERO : new Vec3(heading.x, 0.0, heading.z);
        if (flat.lengthSqr() > 1e-6) dir = flat.normalize();
        // The rush always lasts between 1 and RUSH_MAX ticks, whatever maxTicks is given.
        rushMax = Math.max(1, Math.min(RUSH_MAX, maxTicks));
    }

    @Override
    boolean busy(int age) {
        // After contact the caster stays busy for 12 more ticks, matching the armor granted in
        // contact.
        return rushing || age < contactAge + 12;
    }

    @Override
    boolean movesCaster() {
        return rushing;
    }

    @Override
    void start() {
        // Light armor and an ability lock cover the whole rush.
        CombatArmorService.grantLightArmor(caster, rushMax + 2, source);
        // Two extra ticks keep armor and lock in place through the tick on which the rush ends.
        CombatControlService.lockAbilities(caster, rushMax + 2);
        VisionaryReworkServer.animate(caster, "visionary_g_rush", rushMax, true);
        VisionaryReworkServer.sound(level, caster.position().add(0, 1, 0), "v_sweep", 0.8F, 1.05F);
    }

    /** True while the given entity is this cast's unshattered cookie. */
    boolean isCookie(LivingEntity e) {
        return cookie && !shattered && e != null && e == target;
    }

    /**
     * Moves the timeline to just before the shatter tick, so the shatter runs on the next tick.
     */
    void shatterNow() {
        if (!cookie || shattered || timelineStart < 0) return;
        int t = (int) (level.getGameTime() - timelineStart);
        if (t >= SHATTER_T) return;
        // After this t is SHATTER_T - 1 and lastRun matches it, so the next tick runs only the
        // SHATTER_T events and skips anything in between.
        timelineStart = level.getGameTime() - SHATTER_T + 1L;
        lastRun = SHATTER_T - 1;
        cue(VisionaryCuePayload.Kind.CAST, List.of(), List.of());
    }

    @Override
    void onEvent(VisionaryTimelines.Event event, int t) {
        switch (event.type()) {
            case "cc" -> {
                // The tick checks tie these effects to one tick, so cc or damage events on other
                // ticks do nothing here.
                if (t == COOKIE_T) bake();
            }
            case "damage" -> {
                if (t == SHATTER_T) shatter();
            }
            default -> {
            }
        }
    }

    @Override
    void onCrater(VisionaryTimelines.Event event, int t) {
        // This cast digs no timeline craters.
    }

    @Override
    boolean step(int age, int t) {
        if (rushing) return rush(age);
        // Ticks CONTACT_T to CONTACT_T + 3 ease the target from its shove start toward DISPLACE
        // blocks along the rush direction.
        if (t >= CONTACT_T && t <= CONTACT_T + 3 && targetAlive() && shovedFrom != null && !shattered) {
            double q = Math.min(1.0, (t - CONTACT_T) / 3.0); // ease the shove over three ticks
            VisionaryReworkServer.drive(target, shovedFrom.add(dir.scale(DISPLACE * q)));
        } else if (cookie && targetAlive()) {
            VisionaryReworkServer.drive(target, cookieAt);
            if (t - COOKIE_T >= COOKIE_LIFE) shatter();
        }
        // This clears the cookie without running shatter, so no damage is dealt and the
        // invisibility is not removed.
        if (cookie && !targetAlive()) {
            // The target is gone mid-freeze: the cookie ends, the cast does not.
            cookie = false;
            shattered = true;
        }
        // The cast ends at the timeline length, 65 ticks with no timeline, and never while a
        // cookie is still held.
        return t >= (timeline != null ? timeline.length() : 65) && !cookie;
    }

    /** Per-tick rush: stops on a wall or timeout, or ends in contact with the nearest valid target. */
    private boolean rush(int age) {
        if (age >= rushMax) return miss();
        // Players can steer the rush with their look direction; other casters keep the aimed
        // heading.
        if (caster instanceof ServerPlayer) dir = ExplodeKitMath.lookFlat(caster.getYRot());
        Vec3 step = dir.scale(SPEED);
        // Blocked only when neither a flat step nor a one-block step up is free.
        if (!level.noCollision(caster, caster.getBoundingBox().move(step.x, 0, step.z))
                && !level.noCollision(caster, caster.getBoundingBox().move(step.x, 1, step.z))) {
            return miss();
        }
        AABB sweep = caster.getBoundingBox().expandTowards(step).inflate(HIT_GROW);
        LivingEntity hit = null;
        double best = Double.MAX_VALUE;
        // The nearest valid entity by distance to the caster wins, so entities behind a closer one
        // are not hit.
        for (LivingEntity e : CombatGeometry.livingEntities(level, caster, sweep, this::valid)) {
            double d = e.distanceToSqr(caster);
            if (d < best) {
                best = d;
                hit = e;
            }
        }
        if (hit != null) {
            // Advance only up to the hit entity's edge, not into it.
            Vec3 to = hit.position().subtract(caster.position());
            // Example: 3 blocks apart with widths 0.6 and 0.6 gives a reach of 3 - 0.6 - 0.1 = 2.3
            // blocks, capped at SPEED.
            double reach = Math.max(0.0, Math.sqrt(to.x * to.x + to.z * to.z)
                    - (hit.getBbWidth() + caster.getBbWidth()) / 2.0F - 0.1);
            move(dir.scale(Math.min(SPEED, reach)));
            contact(hit);
            return false;
        }
        move(step);
        return false;
    }

    private void move(Vec3 step) {
        if (step.lengthSqr() < 1e-8) return;
        if (caster instanceof ServerPlayer player) RootMotionMover.move(player, step, 0.6);
        else caster.move(MoverType.SELF, step);
        // Clearing fall distance stops the rush, including its step-ups, from building up fall
        // damage.
        caster.resetFallDistance();
    }

    private boolean miss() {
        rushing = false;
        CombatControlService.clearAbilityLock(caster);
        VisionaryReworkServer.stopAnimation(caster);
        return true;
    }

    private void contact(LivingEntity hit) {
        rushing = false;
        contactAge = (int) (level.getGameTime() - castTick);
        // The rush is over, so its ability lock ends; a short armor grant covers the shove.
        CombatControlService.clearAbilityLock(caster);
        CombatArmorService.grantLightArmor(caster, 12, source);
        caster.setDeltaMovement(Vec3.ZERO);
        // hurtMarked makes the server send the zeroed velocity to the client.
        caster.hurtMarked = true;
        target = hit;
        dir = ExplodeKitMath.flat(hit.position().subtract(caster.position()));
        feet = caster.position();
        yaw = (float) Math.toDegrees(Math.atan2(-dir.x, dir.z));
        shovedFrom = hit.position(); // the server shove is +DISPLACE along dir from here
        cueTargetFeet = hit.position();
        lastTargetFeet = cueTargetFeet;
        cookieAt = shovedFrom.add(dir.scale(DISPLACE));
        control(hit, 3, true); // short hold until the bake
        // Starting the timeline CONTACT_T ticks in the past puts t at CONTACT_T now and skips the
        // events before contact.
        startTimeline(level.getGameTime() - CONTACT_T, CONTACT_T);
    }

    private void bake() {
        if (!targetValid() || shattered) return;
        cookie = true;
        // Freeze at the end of the planned shove, which is still easing in on this tick.
        cookieAt = shovedFrom != null ? shovedFrom.add(dir.scale(DISPLACE)) : target.position();
        control(target, COOKIE_LIFE + 2, true);
        // Invisibility is added, and later removed, only when the target did not already have it,
        // so an existing effect is left alone.
        if (!target.hasEffect(MobEffects.INVISIBILITY)) {
            target.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY,
                    COOKIE_LIFE + 2, 0, false, false, false));
            addedInvisibility = true;
        }
    }

    private void shatter() {
        if (shattered) return;
        boolean wasCookie = cookie;
        shattered = true; // set first so the shatter runs only once
        cookie = false;
        unhide();
        if (targetAlive()) release(target);
        // Damage is dealt only if the bake happened and the target is still valid.
        if (wasCookie && targetValid()) {
            damage(target, enhanced ? SHATTER_ENHANCED : SHATTER);
        }
    }

    private void unhide() {
        if (addedInvisibility && target != null) {
            target.removeEffect(MobEffects.INVISIBILITY);
            addedInvisibility = false;
        }
    }

    @Override
    void cancel() {
        if (ended) return;
        // Unhide runs before super.cancel, since that releases control but leaves effects on the
        // target.
        unhide();
        cookie = false;
        super.cancel();
    }
}
