/*
 * Runs the Visionary X cast. After a 20-tick windup, a channel damages the target every tick while
 * it is within RANGE, and stuns it while it stays within ZONE of its cue position. Missile vfx
 * events from the timeline add homing missiles, which this class moves and detonates itself. The
 * channel lasts 60 fire ticks, or 120 in the limitless form, ending at tick 80 or 140. The channel
 * flag gates damage, craters and new missiles; missiles already in flight keep stepping after the
 * channel ends. The cast finishes when the channel is over, no missiles remain and the timeline,
 * or fireEnd plus 44 ticks, has elapsed.
 */
package net.mcreator.bleachcraft.ability.visionary;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.bleachcraft.combat.DodgeRule;
import net.mcreator.bleachcraft.combat.armor.CombatArmorService;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.network.VisionaryCuePayload;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * X channels fire at the target within range, and launches homing missiles from
 * missile visual events. The stun still requires the target to remain within
 * ZONE of its cue position.
 */
final class VisionaryArsenalCast extends VisionaryCast {
    static final int WINDUP = 20;
    static final int FIRE = 60;
    static final int FIRE_LIMITLESS = 120;
    static final int STUN = 6;
    static final double PER_TICK = 0.85;
    static final double PER_TICK_LIMITLESS = 0.37;
    static final double RANGE = 24.0;
    static final int MISSILE_RISE = 20;
    static final int MISSILE_ARM = 4;
    static final int MISSILE_LIFE = 60;
    static final double MISSILE_SPEED = 1.26;
    static final double MISSILE_DAMAGE = 2.5;
    static final double MISSILE_AOE = 2.35;
    static final double MISSILE_CRATER = 2.0;
    static final double ZONE = 2.5;

    /**
     * WINDUP plus FIRE or FIRE_LIMITLESS, so 80 for a normal cast and 140 for a limitless one.
     */
    private final int fireEnd;
    /**
     * Cleared only by endChannel; once false, step deals no fire damage, onVisual adds no missiles
     * and onCrater makes no craters.
     */
    private boolean channel = true;
    private final List<Missile> missiles = new ArrayList<>();

    private static final class Missile {
        /**
         * Mutable per-missile state; done marks a missile for removal by the removeIf in step.
         */
        Vec3 position; Vec3 velocity; int age; boolean done;
        Missile(Vec3 position, Vec3 velocity) { this.position = position; this.velocity = velocity; }
    }

    VisionaryArsenalCast(LivingEntity caster, LivingEntity owner, int slot,
                         boolean enhanced, boolean limitless, LivingEntity target) {
        super(caster, owner, slot, 'X', enhanced, limitless, target, null);
        fireEnd = WINDUP + (limitless ? FIRE_LIMITLESS : FIRE);
    }

    @Override double scale() { return limitless ? 1.2 : 1.0; }
    /**
     * Limitless wins over enhanced when choosing the release move.
     */
    @Override String releaseMove() { return limitless ? "twin_arsenal" : enhanced ? "missile_barrage" : "gun_barrage"; }
    @Override boolean busy(int age) { return channel && age < fireEnd; }
    /**
     * True only while an enhanced cast is channeling and not ended; interruptible needs a cast
     * that is neither enhanced nor limitless, so the two never hold together.
     */
    boolean halvesDamage() { return channel && enhanced && !ended; }
    boolean interruptible() { return channel && !enhanced && !limitless && !ended; }

    @Override
    void start() {
        lockCaster(fireEnd, true);
        if (!enhanced && !limitless) CombatArmorService.grantMediumArmor(caster, fireEnd, source);
        // Resistance amplifier 1 for fireEnd ticks; endChannel removes it only while the amplifier
        // and remaining duration still fit this grant, so a stronger or longer effect is left
        // alone.
        if (enhanced) caster.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, fireEnd, 1, false, false, true));
        if (caster instanceof ServerPlayer player)
            VisionaryReworkServer.BleachcraftVars.setChannel(player, true, enhanced);
        super.start();
    }

    /**
     * Missile impact sounds come from explode, with a random volume, instead of from the timeline.
     */
    @Override boolean playsSound(String key) { return !"missiles_impact".equals(key); }

    @Override
    void onCrater(VisionaryTimelines.Event event, int t) {
        // Craters at mixed anchors are always skipped; other craters happen only during the
        // channel.
        if ("mixed".equals(event.anchor("pos"))) return;
        if (channel) super.onCrater(event, t);
    }

    @Override
    void onVisual(VisionaryTimelines.Event event, int t) {
        if (!channel || !"vfx".equals(event.type()) || !"visionary_missile".equals(event.str("model", ""))) return;
        Vec3 local = event.vec("pos"); if (local == null) return;
        // The sign of the local x decides which side the missile drifts toward; x of 0 counts as
        // positive.
        double side = local.x >= 0 ? 1 : -1;
        Vec3 origin = VisionaryTimelines.toWorld(feet, yaw, local);
        // Initial velocity is 0.12 sideways, 0.42 up and 0.18 along local z, rotated by yaw around
        // a zero origin, so the result is a direction, not a point.
        Vec3 velocity = VisionaryTimelines.toWorld(Vec3.ZERO, yaw,
                new Vec3(side * 0.12, 0.42, 0.18));
        missiles.add(new Missile(origin, velocity));
    }

    @Override
    boolean step(int age, int t) {
        // Fire needs the channel, a tick t in [WINDUP, fireEnd), a valid target and a distance of
        // at most RANGE; a plain cast deals 0.85 per tick, or 51 over 60 ticks if the target stays
        // in range.
        if (channel && t >= WINDUP && t < fireEnd && targetValid() && caster.distanceTo(target) <= RANGE) {
            damage(target, limitless ? PER_TICK_LIMITLESS : PER_TICK);
            // The 6-tick stun is reapplied each tick only while the target is alive and still near
            // its cue feet, so a target that moves away is not re-controlled.
            if (target.isAlive() && DodgeRule.stillThere(target, cueTargetFeet, ZONE))
                control(target, STUN, true);
        }
        // Only the channel ends here; missiles keep being stepped below.
        if (channel && t >= fireEnd) endChannel();
        for (Missile m : missiles) stepMissile(m);
        missiles.removeIf(missile -> missile.done);
        return !channel && missiles.isEmpty() && t >= (timeline != null ? timeline.length() : fireEnd + 44);
    }

    private void stepMissile(Missile m) {
        if (m.done) return;
        m.age++;
        // Missiles aim at 55% of a living target's height, otherwise one block above its stored
        // feet.
        Vec3 aim = targetAlive() ? target.position().add(0, target.getBbHeight() * 0.55, 0)
                : targetFeet().add(0, 1, 0);
        // For the first 20 ticks missiles coast and slow (x and z lose 6%, y loses 7% per tick);
        // after that, velocity moves 35% of the way toward a speed of 1.26 aimed at the target
        // each tick.
        if (m.age > MISSILE_RISE) {
            Vec3 to = aim.subtract(m.position);
            // Within 0.001 blocks of the aim the desired velocity is zero.
            Vec3 want = to.lengthSqr() < 1.0E-6 ? Vec3.ZERO : to.normalize().scale(MISSILE_SPEED);
            m.velocity = m.velocity.add(want.subtract(m.velocity).scale(0.35));
        } else m.velocity = new Vec3(m.velocity.x * 0.94, m.velocity.y * 0.93, m.velocity.z * 0.94);
        m.position = m.position.add(m.velocity);
        // Before tick 4 a missile can neither hit the aim nor collide with blocks, but the 60-tick
        // lifetime check still applies.
        boolean armed = m.age >= MISSILE_ARM;
        // Hit radius is 0.8 plus half the target's width; for example, a 0.6-wide target gives
        // 1.1.
        double reach = 0.8 + (targetAlive() ? target.getBbWidth() * 0.5 : 0.0);
        boolean blocked = armed && !level.getBlockState(BlockPos.containing(m.position))
                .getCollisionShape(level, BlockPos.containing(m.position)).isEmpty();
        if ((armed && m.position.distanceTo(aim) < reach) || blocked || m.age >= MISSILE_LIFE) explode(m);
    }

    private void explode(Missile m) {
        m.done = true;
        // Every enemy within 2.35 blocks of the blast takes 2.5 damage.
        for (LivingEntity e : enemiesNear(m.position, MISSILE_AOE)) damage(e, MISSILE_DAMAGE);
        impact(m.position, MISSILE_CRATER, 1);
        VisionaryReworkServer.sound(level, m.position, "missiles_impact",
                0.5F + 0.18F * level.getRandom().nextFloat(), 1.0F);
    }

    private void endChannel() {
        if (!channel) return;
        // Guarded so that step, interrupt and cancel together undo the channel effects only once.
        channel = false;
        var resistance = caster.getEffect(MobEffects.RESISTANCE);
        if (enhanced && resistance != null && resistance.getAmplifier() == 1
                && resistance.getDuration() <= fireEnd) caster.removeEffect(MobEffects.RESISTANCE);
        CombatControlService.clearMovementLock(caster);
        CombatControlService.clearAbilityLock(caster);
        if (caster instanceof ServerPlayer player)
            VisionaryReworkServer.BleachcraftVars.clearChannel(player);
    }

    void interrupt() {
        if (ended) return;
        endChannel();
        ended = true;
        // Iterates a copy of controlled while releasing each entity, then sends a CANCEL cue and
        // plays the end clip.
        for (LivingEntity released : new ArrayList<>(controlled)) release(released);
        cue(VisionaryCuePayload.Kind.CANCEL, List.of(), List.of());
        VisionaryReworkServer.animate(caster, "visionary_x_end",
                VisionaryReworkServer.clipTicks("visionary_x_end"), false);
    }

    /**
     * Cancel also strips the channel effects before the base cancel; a cast that has already ended
     * is left alone.
     */
    @Override void cancel() { if (!ended) { endChannel(); super.cancel(); } }
}
