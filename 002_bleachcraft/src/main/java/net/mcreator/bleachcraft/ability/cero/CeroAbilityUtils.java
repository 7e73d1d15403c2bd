/*
 * Static server-side helpers shared by the Cero abilities: they place a shot's start point from
 * the caster's eyes and look direction, trace a beam against blocks and living entities, deal area
 * damage with falloff, and emit particles, sounds and action-bar text. A typical shot picks an
 * origin, passes it with look() into trace(), hurts the returned direct target, then calls
 * damageAround() on the impact point while excluding that target. Every origin helper goes through
 * look(), so a missing or zero look vector falls back to +Z instead of producing NaN. No state is
 * kept between calls.
 */
package net.mcreator.bleachcraft.ability.cero;

import java.util.List;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.AbilityUtils;
import net.mcreator.bleachcraft.ability.explode.ExplodeUtils;
import net.mcreator.bleachcraft.ability.vizard.VizardSystem;
import net.mcreator.bleachcraft.combat.AbilityHurtSound;
import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.combat.control.CombatControlRequest;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.particle.BleachParticleTypes;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

final class CeroAbilityUtils {
    private CeroAbilityUtils() {
    }

    static BleachcraftModVariables.PlayerVariables vars(ServerPlayer player) {
        return player == null ? null : BleachcraftModVariables.get(player);
    }

    static boolean isVizard(ServerPlayer player) {
        return CeroSkills.isVizard(vars(player));
    }

    static boolean isVizardMaskActive(ServerPlayer player) {
        return VizardSystem.isMaskActive(player, vars(player));
    }

    /**
     * Only when AbilityUtils.spendRei refuses does the player see failureMessage; callers are
     * expected to abort the cast on false.
     */
    static boolean spendRei(ServerPlayer player, double cost, String failureMessage) {
        if (AbilityUtils.spendRei(player, cost)) return true;
        sendActionBar(player, failureMessage);
        return false;
    }

    static int reiatsuColor(ServerPlayer player) {
        return CeroVfx.reiatsuColor(player);
    }

    /**
     * A null player or a vector with squared length below 1e-6 yields +Z (0,0,1), so callers can
     * scale and cross the result without dividing by zero.
     */
    static Vec3 look(ServerPlayer player) {
        Vec3 look = player == null ? new Vec3(0, 0, 1) : player.getLookAngle();
        return look.lengthSqr() < 1.0E-6 ? new Vec3(0, 0, 1) : look.normalize();
    }

    /**
     * Unlike look(), this needs a non-null player, since it reads the eye position directly.
     */
    static Vec3 eyeOrigin(ServerPlayer player) {
        Vec3 direction = look(player);
        return player.getEyePosition(1.0F).add(direction.scale(0.36)).add(0.0, 0.02, 0.0);
    }

    /**
     * A negative side offsets 0.44 blocks to the caster's left and any other value (including 0)
     * to the right; e.g. looking along +Z with side 1, right is (-1,0,0), so the origin moves 0.44
     * toward -X.
     */
    static Vec3 miradaSideOrigin(ServerPlayer player, int side) {
        Vec3 direction = look(player);
        Vec3 right = rightVector(direction);
        double sign = side < 0 ? -1.0 : 1.0;
        return player.getEyePosition(1.0F)
                .add(direction.scale(0.16))
                .add(right.scale(0.44 * sign))
                .add(0.0, -0.03, 0.0);
    }

    /**
     * CeroDoble charges and fires from this point, 0.56 ahead of and 0.18 below the eyes.
     */
    static Vec3 mouthOrigin(ServerPlayer player) {
        Vec3 direction = look(player);
        return player.getEyePosition(1.0F).add(direction.scale(0.56)).add(0.0, -0.18, 0.0);
    }

    static Vec3 fingerOrigin(ServerPlayer player) {
        Vec3 direction = look(player);
        Vec3 right = rightVector(direction);
        return player.getEyePosition(1.0F).add(direction.scale(0.74)).add(right.scale(0.30)).add(0.0, -0.42, 0.0);
    }

    /**
     * Crosses the flattened forward with world up, so pitch is ignored; looking straight up or
     * down leaves no horizontal part, and forward falls back to +Z, giving right = (-1,0,0).
     */
    static Vec3 rightVector(Vec3 forward) {
        Vec3 flat = new Vec3(forward.x, 0.0, forward.z);
        if (flat.lengthSqr() < 1.0E-6) flat = new Vec3(0, 0, 1);
        else flat = flat.normalize();
        Vec3 right = flat.cross(new Vec3(0, 1, 0));
        return right.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : right.normalize();
    }

    /**
     * One soft crowd-control request blocks abilities and movement and zeroes motion for the given
     * ticks; CeroDoble uses it to hold the caster still through the whole charge and fire
     * sequence.
     */
    static void rootAndSilence(ServerPlayer player, int ticks, String source) {
        CombatControlService.apply(player, CombatControlRequest.softCc(ticks)
                .lockAbilities(true)
                .lockMovement(true)
                .zeroMotion(true)
                .source(source)
                .build());
    }

    static void lockAbilities(ServerPlayer player, int ticks) {
        CombatControlService.lockAbilities(player, ticks);
    }

    /**
     * Clips against block colliders first (fluids ignored) to shorten the range, then tests each
     * damageable living entity in the segment's box, inflated by entityRadius + 1, for contact
     * within entityRadius of the line. The nearest contact not beyond the block wins and becomes
     * directTarget; with no hit, impact is the full-range end and directTarget is null. A zero
     * direction falls back to the caster's look.
     */
    static LineTrace trace(ServerLevel level, ServerPlayer caster, Vec3 start, Vec3 direction, double range, double entityRadius) {
        Vec3 dir = direction.lengthSqr() < 1.0E-6 ? look(caster) : direction.normalize();
        Vec3 end = start.add(dir.scale(range));
        double nearest = range;
        Vec3 impact = end;
        LivingEntity direct = null;
        BlockHitResult blockHit = level.clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        if (blockHit.getType() != HitResult.Type.MISS) {
            nearest = start.distanceTo(blockHit.getLocation());
            impact = blockHit.getLocation();
        }
        AABB box = new AABB(Math.min(start.x, end.x), Math.min(start.y, end.y), Math.min(start.z, end.z),
                Math.max(start.x, end.x), Math.max(start.y, end.y), Math.max(start.z, end.z)).inflate(entityRadius + 1.0);
        List<LivingEntity> targets = CombatGeometry.livingEntities(level, caster, box, target -> canDamage(caster, target));
        for (LivingEntity target : targets) {
            Vec3 contact = CombatGeometry.beamContact(target, start, end, entityRadius).orElse(null);
            if (contact == null) {
                continue;
            }
            double along = start.distanceTo(contact);
            // Using <= means an entity touching exactly at the block distance still wins, and on
            // equal distances the later entity in the list replaces the earlier.
            if (along <= nearest) {
                nearest = along;
                impact = contact;
                direct = target;
            }
        }
        return new LineTrace(impact, direct);
    }

    /**
     * Returns how many hurts landed. The box is only 0.65 of radius tall, so entities above or
     * below that band are skipped even inside the sphere. Falloff is linear, floored at 35%:
     * radius 4 and distance 2 give 1 - 0.5 * 0.6 = 0.7 of maxDamage; Math.max(0.1, radius) keeps a
     * zero radius from dividing by zero.
     */
    static int damageAround(ServerLevel level, ServerPlayer caster, Vec3 center, double radius, LivingEntity exclude, float maxDamage) {
        AABB box = new AABB(center, center).inflate(radius, radius * 0.65, radius);
        int hits = 0;
        for (LivingEntity target : CombatGeometry.livingEntities(level, caster, box,
                entity -> entity != exclude && canDamage(caster, entity))) {
            double distance = Math.sqrt(CombatGeometry.distanceToSqr(target, center));
            if (distance > radius) continue;
            float falloff = (float) Math.max(0.35, 1.0 - (distance / Math.max(0.1, radius)) * 0.60);
            if (hurt(level, caster, target, maxDamage * falloff)) hits++;
        }
        return hits;
    }

    /**
     * Clearing hurt immunity lets repeated hits in a burst land; the hurt sound is muted. On
     * success hurtMarked is set so the velocity change is sent to clients; on failure the old
     * immunity is restored so a refused hit leaves the target unchanged.
     */
    static boolean hurt(ServerLevel level, ServerPlayer caster, LivingEntity target, float damage) {
        int immunity = target.invulnerableTime;
        target.invulnerableTime = 0;
        boolean hurt = AbilityHurtSound.muted(() -> target.hurtServer(level, caster.damageSources().playerAttack(caster), damage));
        if (hurt) {
            target.hurtMarked = true;
        } else {
            target.invulnerableTime = immunity;
        }
        return hurt;
    }

    static boolean canDamage(ServerPlayer caster, LivingEntity target) {
        return caster != null && target != null
                && target.isAlive()
                && !target.isSpectator()
                && !ExplodeUtils.isSameTeamOrSelf(caster, target);
    }

    /**
     * Sends a third of count (at least one) impact puffs, count reishi particles spread wider and
     * slightly raised, and one flash; spreads scale with radius.
     */
    static void spawnBurst(ServerLevel level, Vec3 pos, double radius, int count) {
        level.sendParticles(BleachParticleTypes.REISHI_IMPACT, pos.x, pos.y, pos.z, Math.max(1, count / 3), radius * 0.22, radius * 0.16, radius * 0.22, 0.0);
        level.sendParticles(BleachParticleTypes.REISHI_PARTICLE, pos.x, pos.y + 0.08, pos.z, count, radius * 0.42, radius * 0.22, radius * 0.42, 0.04);
        level.sendParticles(ColorParticleOption.create(ParticleTypes.FLASH, -1), pos.x, pos.y, pos.z, 1, 0.0, 0.0, 0.0, 0.0);
    }

    /**
     * Places at least two evenly spaced points from start to end inclusive; steps 5 gives t = 0,
     * 0.25, 0.5, 0.75, 1, with end-rod particles added at the even indices 0, 0.5 and 1.
     */
    static void spawnLineParticles(ServerLevel level, Vec3 start, Vec3 end, int steps, double spread) {
        Vec3 delta = end.subtract(start);
        int count = Math.max(2, steps);
        for (int i = 0; i < count; i++) {
            double t = count == 1 ? 0.0 : i / (double) (count - 1);
            Vec3 point = start.add(delta.scale(t));
            level.sendParticles(BleachParticleTypes.REISHI_PARTICLE, point.x, point.y, point.z, 1, spread, spread, spread, 0.0);
            if ((i & 1) == 0) level.sendParticles(ParticleTypes.END_ROD, point.x, point.y, point.z, 1, spread * 0.35, spread * 0.35, spread * 0.35, 0.0);
        }
    }

    /**
     * Falls back to a pitched-down beacon hum when the mod sound is not bound; the null source
     * player means every nearby player, the caster included, hears it.
     */
    static void playCeroCharge(ServerPlayer player) {
        if (!(player != null && player.level() instanceof ServerLevel level)) return;
        if (BleachSounds.CERO_BASIC.isBound()) {
            level.playSound(null, player.getX(), player.getY(), player.getZ(), BleachSounds.CERO_BASIC.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
        } else {
            level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.BEACON_AMBIENT, SoundSource.PLAYERS, 0.8F, 0.55F);
        }
    }

    static void playCeroFire(ServerPlayer player) {
        if (!(player != null && player.level() instanceof ServerLevel level)) return;
        if (BleachSounds.CERO_SHORT.isBound()) {
            level.playSound(null, player.getX(), player.getY(), player.getZ(), BleachSounds.CERO_SHORT.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
        } else {
            level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.BLAZE_SHOOT, SoundSource.PLAYERS, 0.9F, 0.75F);
        }
    }

    /**
     * The true flag sends the text to the action bar rather than chat; null players or null or
     * empty messages are ignored.
     */
    static void sendActionBar(ServerPlayer player, String message) {
        if (player == null || message == null || message.isEmpty()) return;
        player.sendSystemMessage(Component.literal(message), true);
    }

    /**
     * impact is where the beam stopped; directTarget is null when it ended on a block or at full
     * range.
     */
    record LineTrace(Vec3 impact, LivingEntity directTarget) {
    }
}
