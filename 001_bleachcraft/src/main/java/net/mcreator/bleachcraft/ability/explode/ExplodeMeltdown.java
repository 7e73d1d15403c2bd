/*
 * Runs the Z cast through its start hook and per-tick step. Aiming picks a cone target or a
 * look-ahead fallback point, and it is repeated while the caster is rooted. The orb set comes from
 * a seed that the START cue also carries, so the receiver can rebuild the same flight paths. Each
 * step lands the orbs whose arrival tick it is and reports the cast finished once the latest
 * arrival has passed.
 */
package net.mcreator.bleachcraft.ability.explode;

import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.network.ExplodeCuePayload;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Z — Meltdown: ten seeded orbs curl up around the caster and fly to their goals.
 * Damaging orbs land on the target (or the fallback point), cosmetic ones on a ring
 * around it; each landing plays its impact and digs a crater. */
final class ExplodeMeltdown extends ExplodeCast {
    private static final String TAG = ExplodeKitMath.Z_CLIP;
    /**
     * Keeps the low 24 bits of the cast seed as a non-negative int. It must be declared before
     * orbs, because field initializers run in order.
     */
    private final int orbSeed = (int) (seed & 0xFFFFFFL);
    /**
     * With the current constants, damaging orbs arrive at ticks 24, 27, 30, 33 and 36, and
     * cosmetic ones at 25, 28, 31, 34 and 37.
     */
    private final ExplodeKitMath.Orb[] orbs = ExplodeKitMath.meltdownOrbs(orbSeed);

    private LivingEntity target;
    private Vec3 fallback; // aim point used while there is no target

    ExplodeMeltdown(LivingEntity player, int slot) { super(player, slot, ExplodeCuePayload.Move.MELTDOWN, "Z"); }
    @Override int cooldownAtCast() { return ExplodeKitMath.Z_COOLDOWN; }

    @Override
    void start(LivingEntity player) {
        aim(player);
        CombatControlService.lockMovement(player, player, ExplodeKitMath.Z_ROOT_TICKS, TAG);
        CombatControlService.lockAbilities(player, ExplodeKitMath.Z_ROOT_TICKS);
        ExplodeReworkServer.animate(player, TAG, ExplodeKitMath.Z_CLIP_TICKS);
        ExplodeReworkServer.sound(level, feet, BleachSounds.EXPLODE_MELT_SPIN, 1.0F, 1.0F);
        cue(player, ExplodeCuePayload.Kind.START, feet, goal(), frame.forward(), yaw,
            target == null ? -1 : target.getId(),
            20.0, orbSeed, 0.0);
    }

    @Override
    boolean npcCommits(int age) { return age < ExplodeKitMath.Z_CLIP_TICKS; }

    private void aim(LivingEntity player) {
        if (npc) { aimNpc(player); return; }
        LivingEntity found = ExplodeReworkServer.coneTarget(player, ExplodeKitMath.Z_TARGET_RANGE, ExplodeKitMath.Z_TARGET_CONE);
        // A fresh cone hit always wins. Otherwise a still-valid target is kept, and the fallback
        // is only recomputed once no valid target remains.
        if (found != null) { target = found; fallback = null; }
        else if (target == null || !ExplodeReworkServer.isValidTarget(player, target)) {
            target = null;
            fallback = ExplodeReworkServer.lookAim(player, ExplodeKitMath.Z_FALLBACK_AHEAD);
        }
    }
    /** NPC: uses its assigned target if it has one, otherwise aims straight ahead. */
    private void aimNpc(LivingEntity caster) {
        // An assigned target is taken only while neither a target nor a fallback is set, so once a
        // target is lost to a fallback it is not picked up again.
        if (npcTarget != null) { if (target == null && fallback == null) target = npcTarget; }
        else { target = null; fallback = ExplodeReworkServer.lookAim(caster, ExplodeKitMath.Z_TARGET_RANGE); }
    }

    /**
     * Cosmetic rings centre on the feet, while damaging orbs aim at the body centre from goal().
     */
    private Vec3 targetFeet() { return target != null ? target.position() : fallback; }
    private Vec3 goal() {
        return target != null ? ExplodeReworkServer.centreOf(target, 0.5) : fallback;
    }

    @Override
    boolean step(LivingEntity player, int age) {
        // a target that is no longer valid leaves its last position as the fallback
        if (target != null && !ExplodeReworkServer.isValidTarget(player, target)) {
            Vec3 last = target.position(); target = null; fallback = last;
            cue(player, ExplodeCuePayload.Kind.RETARGET, feet, fallback, Vec3.ZERO, yaw, -1);
        }
        // Re-aims only on ages 1 to 20, the root window. After that the goal is fixed except for
        // the invalid-target drop above.
        if (age > 0 && age <= ExplodeKitMath.Z_ROOT_TICKS) {
            LivingEntity before = target; Vec3 beforeFallback = fallback; aim(player);
            // A RETARGET cue is sent on a target change, or when the fallback moves more than one
            // block (squared distance above 1).
            if (before != target || (target == null && beforeFallback != null && fallback != null
                    && beforeFallback.distanceToSqr(fallback) > 1.0)) {
                cue(player, ExplodeCuePayload.Kind.RETARGET, feet, goal(), Vec3.ZERO, yaw,
                    target == null ? -1 : target.getId());
            }
        }

        if (age == 7) ExplodeReworkServer.sound(level, player.position(), BleachSounds.EXPLODE_MELT_ORBS, 0.9F, 1.0F);
        if (age == 21) ExplodeReworkServer.sound(level, player.position(), BleachSounds.EXPLODE_MELT_COMET, 0.8F, 1.0F);
        // The latest arrival is recomputed every tick. With the seeded set that is 37, so step
        // returns true from age 37 on.
        int last = 0;
        for (ExplodeKitMath.Orb orb : orbs) {
            last = Math.max(last, orb.arrive());
            if (age == orb.arrive()) land(player, orb);
        }
        return age >= last;
    }

    private void land(LivingEntity player, ExplodeKitMath.Orb orb) {
        Vec3 at = orb.damaging() ? goal() : ExplodeKitMath.meltdownCosmeticGoal(orb, targetFeet());
        if (orb.damaging()) {
            for (LivingEntity e : ExplodeReworkServer.enemiesNear(level, player, at, ExplodeKitMath.Z_AOE, null)) {
                if (ExplodeReworkServer.damage(level, player, e, ExplodeKitMath.Z_DAMAGE)) ExplodeReworkServer.hitstun(player, e, ExplodeKitMath.Z_HITSTUN, TAG);
            }
        }
        // Cosmetic landings still send an impact cue and dig a shallower crater, but with zero
        // damage.
        impactCue(player, at, ExplodeKitMath.Z_AOE, orb.damaging() ? ExplodeKitMath.Z_DAMAGE : 0.0, false);
        ExplodeReworkServer.bombSound(level, at, "Z", orb.damaging() ? 0.95F : 0.7F);
        ExplodeReworkServer.crater(level, player, TAG, startTick, nextDig(), at,
            orb.damaging() ? ExplodeKitMath.DIG_Z_DAMAGING_RADIUS : ExplodeKitMath.DIG_Z_COSMETIC_RADIUS,
            orb.damaging() ? ExplodeKitMath.DIG_Z_DAMAGING_DEPTH : ExplodeKitMath.DIG_Z_COSMETIC_DEPTH);
    }
}
