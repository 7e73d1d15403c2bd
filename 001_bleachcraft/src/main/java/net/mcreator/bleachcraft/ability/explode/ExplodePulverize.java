/*
 * Runs a committed melee move. After a six-tick wind-up the caster dashes at a chosen target, or
 * six blocks forward when there is none. On contact it makes six passes through the target's foot
 * point, each at an accumulating horizontal angle, then skids away and detonates. step receives an
 * increasing age, and every action fires on an exact age value. dash and resolveDash fill in the
 * state that beginPass, cross and detonate read later. A miss ends the move early with its own
 * cooldown.
 */
package net.mcreator.bleachcraft.ability.explode;

import net.mcreator.bleachcraft.combat.armor.CombatArmorService;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.frames.InvincibilityFrameService;
import net.mcreator.bleachcraft.network.ExplodeCuePayload;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * [G] Pulverize: a committed dash, then on contact six passes through the target along an accumulating
 * turn angle, followed by a skid and a finishing detonation.
 *
 * Pass endpoints are clamped to at least the target's foot height, so passes never dip below it.
 */
final class ExplodePulverize extends ExplodeCast {
    /**
     * The same tag string goes to the hyper armor, hitstun, invincibility and crater calls made by
     * this move.
     */
    private static final String TAG = "explode_pulverize";

    private LivingEntity target;
    private boolean hit;
    private boolean missed;
    private Vec3 dashFrom;
    private Vec3 contact;
    private Vec3 dashDir;
    private Vec3 targetFeet;
    /**
     * Radians, summed over the passes and never reset during a cast, so each pass's heading builds
     * on the previous one.
     */
    private double turn;
    private Vec3 passFrom;
    private Vec3 passTo;
    private Vec3 passDir;
    private Vec3 skidFrom;
    private Vec3 skidTo;
    private Vec3 skidDir;

    ExplodePulverize(LivingEntity player, int slot) {
        super(player, slot, ExplodeCuePayload.Move.PULVERIZE, "G");
    }

    @Override
    int cooldownAtCast() {
        return 220;
    }

    @Override
    boolean movesCaster() {
        return true;
    }

    @Override
    void start(LivingEntity player) {
        // NPC casters reuse their assigned target. Otherwise laneTarget searches along the forward
        // direction.
        target = npc && npcTarget != null
                ? npcTarget
                : ExplodeReworkServer.laneTarget(level, player, feet, frame.forward(), 6.0, 1.1);
        // These lengths match the ages at which step returns true: a miss finishes at contactTick
        // + 8 = 19, and a hit finishes at finisher + 6 = 47. The ability lock runs two ticks
        // longer, so 21 or 49.
        int length = target == null ? 19 : 47;
        CombatControlService.lockAbilities(player, length + 2);
        CombatArmorService.grantHyperArmor(player, 11, TAG);
        ExplodeReworkServer.animate(player, "explode_pulverize_ready", 6);
        ExplodeReworkServer.sound(level, feet, BleachSounds.EXPLODE_PULV_READY, 0.90F, 1.00F);
        // Zeroing velocity keeps the caster in place during the wind-up before the dash at age 6.
        player.setDeltaMovement(Vec3.ZERO);
        player.hurtMarked = true;
        cue(player, ExplodeCuePayload.Kind.START, feet,
                target == null ? feet.add(frame.forward().scale(6.0)) : target.position(), frame.forward(),
                yaw, target == null ? -1 : target.getId(), length + 2, 0.0, 1.00);
    }

    @Override
    boolean step(LivingEntity player, int age) {
        // Timeline: the dash starts at 6 and the caster is lerped toward contact at fractions 0.2
        // through 1.0 over ages 7 to 11. Contact is resolved at 11.
        int d = 6;
        int d1 = d + 5;
        int contactTick = d1;
        if (age == d) dash(player);
        if (age > d && age <= d1 && dashFrom != null) ExplodeReworkServer.moveTo(player, dashFrom.lerp(contact, (age - d) / 5.0));
        if (age == d1) resolveDash(player);
        // On a miss, the 140-tick cooldown is set at age 12 and the move ends at age 19, skipping
        // the passes.
        if (missed) {
            if (age == contactTick + 1) ExplodeReworkServer.startCooldown(player, slot, 140);
            return age >= contactTick + 8;
        }
        // Before age 11 neither flag is set, so this returns false and only the dash runs.
        if (!hit || age < contactTick) return false;

        if (age == contactTick + 1) ExplodeReworkServer.animate(player, "explode_pulverize_passes", 30);
        // For each pass, the caster moves from passFrom to passTo over the four ticks after its
        // start, and the hit lands at s + 2. Sound pitch rises from 0.98 on the first pass to 1.18
        // on the sixth.
        for (int i = 0; i < 6; i++) {
            int s = ExplodeKitMath.passStart(i);
            if (age == s) beginPass(player, i);
            if (age > s && age <= s + 4 && passFrom != null) ExplodeReworkServer.moveTo(player, passFrom.lerp(passTo, (age - s) / 4.0));
            if (age == s + 1) ExplodeReworkServer.sound(level, targetFeet.add(0, 0.9, 0), BleachSounds.EXPLODE_PULV_PASS, 1.00F, (float) (0.94 + 0.04 * (i + 1)));
            if (age == s + 2) cross(player, i);
        }
        // finisher is 41. The skid is set up at 40 and lerped at (age − 40) / 7, so it reaches
        // skidTo exactly at 47. Detonation happens at 44.
        int finisher = contactTick + 30;
        if (age == finisher - 1) {
            ExplodeReworkServer.animate(player, "explode_pulverize_finish", 14);
            skidFrom = player.position();
            // The skid heads flat away from the target, 1.6 blocks out, with its end snapped to
            // the target's foot height.
            skidDir = ExplodeKitMath.flat(skidFrom.subtract(targetFeet));
            Vec3 end = skidFrom.add(skidDir.scale(1.6));
            skidTo = new Vec3(end.x, targetFeet.y, end.z);
        }
        if (skidFrom != null && age > finisher - 1 && age <= finisher + 6) {
            ExplodeReworkServer.moveTo(player, skidFrom.lerp(skidTo, (age - (finisher - 1)) / 7.0));
        }
        if (age == finisher + 3) detonate(player);
        if (age >= finisher + 6) {
            ExplodeReworkServer.noFallFor(player, 20);
            return true;
        }
        return false;
    }

    private void dash(LivingEntity player) {
        dashFrom = player.position();
        // The target is checked again at dash time. If it is gone, target becomes null, the dash
        // runs six blocks forward, and resolveDash then records a miss.
        if (target != null && ExplodeReworkServer.isValidTarget(player, target)) {
            Vec3 pos = target.position();
            dashDir = ExplodeKitMath.flat(pos.subtract(dashFrom));
            // Stop just short of the target along the dash direction.
            contact = new Vec3(pos.x, dashFrom.y, pos.z).subtract(dashDir.scale(0.90));
        } else {
            target = null;
            dashDir = frame.forward();
            contact = dashFrom.add(dashDir.scale(6.0));
        }
        ExplodeReworkServer.animate(player, "explode_pulverize_dash", 5);
        ExplodeReworkServer.sound(level, dashFrom, BleachSounds.EXPLODE_PULV_DASH, 1.00F, 1.00F);
        cue(player, ExplodeCuePayload.Kind.DASH, dashFrom, contact, dashDir,
                ExplodeKitMath.yawTo(dashFrom, contact), -1, 1.00);
    }

    private void resolveDash(LivingEntity player) {
        // Distance is measured from one block above the caster's feet to the target's box, and
        // must be 1.8 or less.
        if (target != null && ExplodeReworkServer.isValidTarget(player, target)
                && ExplodeReworkServer.boxDistance(player.position().add(0, 1.0, 0), target) <= 1.8) {
            hit = true;
            targetFeet = target.position();
            Vec3 mark = targetFeet.add(0, 0.9, 0);
            ExplodeReworkServer.damage(level, player, target, 5.0);
            ExplodeReworkServer.hitstun(player, target, 12, TAG);
            cue(player, ExplodeCuePayload.Kind.SLASH, mark, mark, dashDir,
                    ExplodeKitMath.yawTo(player.position(), targetFeet), target.getId(), 0.0, 1.10, 1.00, 1.00);
            // 38 ticks of invincibility, granted at age 11, last through age 49, covering the
            // passes, the skid and the finish.
            InvincibilityFrameService.grant(player, 38, TAG);
            return;
        }
        missed = true;
        ExplodeReworkServer.animate(player, "explode_pulverize_finish", 14);
    }

    private void beginPass(LivingEntity player, int index) {
        double[] angles = ExplodeKitMath.G_PASS_ANGLES[index];
        // The heading rotates dashDir about the vertical axis by the running turn, and the second
        // angle tilts it upward by the elevation.
        turn += angles[0] * (Math.PI / 180.0);
        double elevation = angles[1] * (Math.PI / 180.0);
        Vec3 horizontal = dashDir.scale(Math.cos(turn))
                .add(ExplodeKitMath.rightOf(dashDir).scale(Math.sin(turn)));
        passDir = horizontal.scale(Math.cos(elevation)).add(0.0, Math.sin(elevation), 0.0);
        // The first pass starts where the dash ended. Each later pass teleports 6.8 blocks before
        // the target's feet on the far side, so a pass spans 13.6 blocks through that point.
        Vec3 enter = index == 0 ? player.position() : targetFeet.subtract(passDir.scale(6.8));
        Vec3 exit = targetFeet.add(passDir.scale(6.8));
        passFrom = new Vec3(enter.x, Math.max(targetFeet.y, enter.y), enter.z);
        passTo = new Vec3(exit.x, Math.max(targetFeet.y, exit.y), exit.z);
        if (index > 0) ExplodeReworkServer.moveTo(player, passFrom);
        cue(player, ExplodeCuePayload.Kind.DASH, passFrom, passTo, passDir,
                ExplodeKitMath.yawTo(passFrom, targetFeet), -1, 1.80);
    }

    private void cross(LivingEntity player, int index) {
        double[] angles = ExplodeKitMath.G_PASS_ANGLES[index];
        Vec3 mark = targetFeet.add(0, 0.9, 0);
        if (target != null && ExplodeReworkServer.isValidTarget(player, target)
                && ExplodeReworkServer.boxDistance(mark, target) <= 2.5) {
            ExplodeReworkServer.damage(level, player, target, 3.0);
        }
        for (LivingEntity enemy : ExplodeReworkServer.enemiesNear(level, player, mark, 2.5, null)) {
            if (ExplodeReworkServer.damage(level, player, enemy, 4.0)) {
                ExplodeReworkServer.hitstun(player, enemy, 10, TAG);
            }
        }
        // The yaw is taken from the pass start toward the target's feet, not from the caster's
        // current position.
        float authoredYaw = ExplodeKitMath.yawTo(passFrom, targetFeet);
        cue(player, ExplodeCuePayload.Kind.SLASH, mark, mark, passDir, authoredYaw,
                -1, angles[1] * 3.0, 1.70, 1.00, 1.00);
        cue(player, ExplodeCuePayload.Kind.CROSS, mark, mark, passDir, authoredYaw, -1, 0.0);
        impactCue(player, mark, 2.5, 4.0, false);
        ExplodeReworkServer.bombSound(level, mark, "G", 0.95F);
        Vec3 outward = ExplodeKitMath.flat(passDir).scale(1.4);
        // Crater radius grows as 2.8 × (0.80 + 0.08 × index), from 2.24 on pass 0 to 3.36 on pass
        // 5. Integer division gives depths of 1, 1, 2, 2, 3, 3.
        ExplodeReworkServer.crater(level, player, TAG, startTick, nextDig(),
                targetFeet.add(outward.x, 0, outward.z), 2.8 * (0.80 + 0.08 * index), Math.min(3, 1 + index / 2));
    }

    private void detonate(LivingEntity player) {
        Vec3 center = targetFeet.add(0, 0.9, 0);
        for (LivingEntity enemy : ExplodeReworkServer.enemiesNear(level, player, center, 4.5, null)) {
            ExplodeReworkServer.damage(level, player, enemy, 8.0);
        }
        // dashDir is used when no skid direction was computed.
        Vec3 direction = skidDir == null ? dashDir : skidDir;
        cue(player, ExplodeCuePayload.Kind.CROSS, center.add(0, 1.1, 0), center.add(0, 1.1, 0),
                direction, yaw, -1, 1.0);
        impactCue(player, center, 4.5, 8.0, true);
        ExplodeReworkServer.sound(level, center, BleachSounds.EXPLODE_EXPLOSION_BIG, 1.00F, 1.00F);
        ExplodeReworkServer.bombSound(level, center, "G", 0.95F);
        // The final crater is centred on the target's feet and uses the same 4.5 radius as the
        // damage sweep.
        ExplodeReworkServer.crater(level, player, TAG, startTick, nextDig(), targetFeet, 4.5, 3);
    }
}
