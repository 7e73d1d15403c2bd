/*
 * Runs a channelled X ability. From WINDUP to fireEnd, step damages the target every tick while it
 * is within RANGE and reapplies a short stun. Timeline visual events for visionary_missile spawn
 * missiles that drift, then home on the target and explode. start locks the caster and adds
 * tier-specific protection, and endChannel undoes the locks and the channel state. The cast
 * finishes when the channel is over, no missiles remain and the timeline length (or fireEnd + 44)
 * is reached.
 */
package net.mcreator.bleachcraft.ability.visionary;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.bleachcraft.combat.armor.CombatArmorService;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.network.VisionaryCuePayload;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** X: channelled barrage that damages the target each tick and launches homing missiles. */
final class VisionaryArsenalCast extends VisionaryCast {
    static final int WINDUP = 20;
    static final int FIRE = 60;
    static final int FIRE_LIMITLESS = 120;
    static final int STUN = 6;
    static final double PER_TICK = 0.85;
    static final double PER_TICK_LIMITLESS = 0.37;
    static final double RANGE = 24;

    static final int MISSILE_RISE = 20;     // ticks of drifting before the missile homes in
    static final int MISSILE_ARM = 4;       // grace before impact counts
    static final int MISSILE_LIFE = 60;
    static final double MISSILE_SPEED = 1.26;
    static final double MISSILE_DAMAGE = 2.5;
    static final double MISSILE_AOE = 2.35;
    static final double MISSILE_CRATER = 2.0;

    /**
     * WINDUP plus the fire time: 20 + 60 = 80 normally, 20 + 120 = 140 when limitless.
     */
    private final int fireEnd;
    /**
     * True until endChannel. It gates tick damage, craters, missile spawning and busy.
     */
    private boolean channel = true;
    private final List<Missile> missiles = new ArrayList<>();

    private static final class Missile {
        /**
         * p is the world position. v is the velocity added to p each tick.
         */
        Vec3 p, v;
        int age;
        boolean done;
        Missile(Vec3 p, Vec3 v) { this.p = p; this.v = v; }
    }

    VisionaryArsenalCast(LivingEntity caster,
                          net.minecraft.world.entity.LivingEntity owner, int slot, boolean enhanced, boolean limitless,
                          LivingEntity target) {
        super(caster, owner, slot, 'X', enhanced, limitless, target, null);
        fireEnd = WINDUP + (limitless ? FIRE_LIMITLESS : FIRE);
    }

    @Override
    double scale() {
        return limitless ? 1.2 : 1.0;
    }

    @Override
    boolean busy(int age) {
        return channel && age < fireEnd;
    }

    /**
     * True only while the enhanced tier is channelling and the cast has not ended.
     */
    boolean halvesDamage() {
        return channel && enhanced && !ended;
    }

    /** Only the normal tier can be interrupted while channelling. */
    boolean interruptible() {
        return channel && !enhanced && !limitless && !ended;
    }

    @Override
    void start() {
        // The caster stays locked for the whole channel.
        lockCaster(fireEnd, true);
        // The normal tier gets medium armor for fireEnd ticks. Enhanced gets Resistance at
        // amplifier 1 with no particles but a shown icon, and limitless gets neither.
        if (!enhanced && !limitless) CombatArmorService.grantMediumArmor(caster, fireEnd, source);
        if (enhanced)
            caster.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, fireEnd, 1, false, false, true));
        if (caster instanceof ServerPlayer player)
            VisionaryReworkServer.BleachcraftVars.setChannel(player, true, enhanced);
        super.start();
    }

    @Override
    boolean playsSound(String key) {
        // The timeline's impact sound is skipped because explode plays it at each missile's
        // position.
        return !"missiles_impact".equals(key);
    }

    @Override
    void onCrater(VisionaryTimelines.Event event, int t) {
        // Positions anchored as "mixed" are not carved.
        if ("mixed".equals(event.anchor("pos"))) return;
        // Craters are only carved while channelling.
        if (channel) super.onCrater(event, t);
    }

    @Override
    void onVisual(VisionaryTimelines.Event event, int t) {
        if (!channel || !"vfx".equals(event.type()) || !"visionary_missile".equals(event.str("model", ""))) return;
        Vec3 local = event.vec("pos");
        if (local == null) return;
        // Each missile starts mostly upward and slightly forward, leaning toward the side of the
        // caster it spawned on, with (±0.12, 0.42, 0.18) rotated by yaw.
        double side = local.x >= 0 ? 1 : -1;
        missiles.add(new Missile(VisionaryTimelines.toWorld(feet, yaw, local),
                VisionaryTimelines.toWorld(Vec3.ZERO, yaw, new Vec3(side * 0.12, 0.42, 0.18))));
    }

    @Override
    boolean step(int age, int t) {
        // Raw amounts passed to damage: normal 0.85 × 60 ticks = 51 if the target stays in range,
        // limitless 0.37 × 120 = 44.4.
        if (channel && t >= WINDUP && t < fireEnd && targetValid()
                && caster.distanceTo(target) <= RANGE) {
            damage(target, limitless ? PER_TICK_LIMITLESS : PER_TICK);
            if (target.isAlive()) control(target, STUN, true);
        }
        if (channel && t >= fireEnd) endChannel();
        for (Missile m : missiles) stepMissile(m);
        missiles.removeIf(missile -> missile.done);
        return !channel && missiles.isEmpty()
                && t >= (timeline != null ? timeline.length() : fireEnd + 44);
    }

    /**
     * Aims at 55% of the target's height, or one block above targetFeet once the target is dead.
     * For the first 20 ticks the velocity decays by 6% horizontally and 7% vertically per tick.
     * After that it moves 35% of the way each tick toward a velocity of MISSILE_SPEED pointing at
     * the aim.
     */
    private void stepMissile(Missile m) {
        if (m.done) return;
        m.age++;
        Vec3 aim = targetAlive() ? target.position().add(0, target.getBbHeight() * 0.55, 0)
                : targetFeet().add(0, 1, 0);
        if (m.age > MISSILE_RISE) {
            Vec3 to = aim.subtract(m.p);
            Vec3 want = to.lengthSqr() < 1.0e-6 ? Vec3.ZERO : to.normalize().scale(MISSILE_SPEED);
            m.v = m.v.add(want.subtract(m.v).scale(0.35));
        } else {
            m.v = new Vec3(m.v.x * 0.94, m.v.y * 0.93, m.v.z * 0.94);
        }
        m.p = m.p.add(m.v);
        // Before age 4, neither proximity nor blocks can trigger a blast, so missiles spawned
        // inside geometry or near the target still launch.
        boolean armed = m.age >= MISSILE_ARM;
        // Example: a target 0.6 wide is reached within 0.8 + 0.3 = 1.1.
        double reach = 0.8 + (targetAlive() ? target.getBbWidth() * 0.5 : 0);
        boolean blocked = armed && !level.getBlockState(BlockPos.containing(m.p))
                .getCollisionShape(level, BlockPos.containing(m.p)).isEmpty();
        // The missile also explodes on reaching MISSILE_LIFE, whatever its position.
        if ((armed && m.p.distanceTo(aim) < reach) || blocked || m.age >= MISSILE_LIFE)
            explode(m);
    }

    private void explode(Missile m) {
        m.done = true;
        for (LivingEntity e : enemiesNear(m.p, MISSILE_AOE))
            damage(e, MISSILE_DAMAGE);
        impact(m.p, MISSILE_CRATER, 1);
        // Volume varies randomly between 0.5 and 0.68.
        VisionaryReworkServer.sound(level, m.p, "missiles_impact",
                0.5f + 0.18f * level.getRandom().nextFloat(), 1);
    }

    private void endChannel() {
        if (!channel) return;
        channel = false;
        // Removes Resistance only if it still matches what start added (amplifier 1, remaining ≤
        // fireEnd), leaving a stronger or longer effect from elsewhere in place.
        MobEffectInstance resistance = caster.getEffect(MobEffects.RESISTANCE);
        if (enhanced && resistance != null
                && resistance.getAmplifier() == 1 && resistance.getDuration() <= fireEnd)
            caster.removeEffect(MobEffects.RESISTANCE);
        CombatControlService.clearMovementLock(caster);
        CombatControlService.clearAbilityLock(caster);
        if (caster instanceof ServerPlayer player)
            VisionaryReworkServer.BleachcraftVars.clearChannel(player);
    }

    /**
     * Unlike cancel, this does not call super.cancel. It releases every controlled entity, sends a
     * CANCEL cue and plays the end clip itself. The controlled list is copied because release may
     * change it.
     */
    void interrupt() {
        if (ended) return;
        endChannel();
        ended = true;
        for (LivingEntity e : new ArrayList<>(controlled)) release(e);
        cue(VisionaryCuePayload.Kind.CANCEL, List.of(), List.of());
        VisionaryReworkServer.animate(caster, "visionary_x_end",
                VisionaryReworkServer.clipTicks("visionary_x_end"), false);
    }

    @Override
    void cancel() {
        if (ended) return;
        endChannel();
        super.cancel();
    }
}
