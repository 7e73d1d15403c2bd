/*
 * Runs the X move as a schedule keyed on step's age. A dash toward a lane or NPC target lands at
 * age 8. A miss then recovers and ends at age 16; a contact leads to five blink-and-slash frenzy
 * strikes, a backward flip from age 29 to 41 and a three-bomb throw at age 35. start picks the
 * target and sizes the ability lock, dash fixes the path, and resolveDash sets hit or missed,
 * which gate everything after. The helpers share targetFeet, dashDir and frenzyFrom/frenzyDir, so
 * dash must run before resolveDash, and each blink before its slash.
 */
package net.mcreator.bleachcraft.ability.explode;

import net.mcreator.bleachcraft.combat.armor.CombatArmorService;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.frames.InvincibilityFrameService;
import net.mcreator.bleachcraft.entity.ExplodeReishiBombEntity;
import net.mcreator.bleachcraft.network.ExplodeCuePayload;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** X — The Bombing Run. */
final class ExplodeBombingRun extends ExplodeCast {
    private static final String TAG = "explode_bombing_run";

    /**
     * Set to null in dash when the chosen target is no longer valid, which makes resolveDash
     * report a miss.
     */
    private LivingEntity target;
    /**
     * hit and missed both stay false until resolveDash at age 8 sets exactly one of them.
     */
    private boolean hit;
    private boolean missed;
    private Vec3 dashFrom;
    private Vec3 contact;
    /**
     * Last known target position: refreshed at dash, contact and each blink, but left unchanged
     * once the target is invalid, so later strikes aim where it was.
     */
    private Vec3 targetFeet;
    private Vec3 dashDir;
    private Vec3 frenzyFrom;
    private Vec3 frenzyDir;
    private Vec3 flipStart;

    ExplodeBombingRun(LivingEntity player, int slot) {
        super(player, slot, ExplodeCuePayload.Move.BOMBING_RUN, "X");
    }

    @Override
    int cooldownAtCast() {
        return 180;
    }

    @Override
    boolean movesCaster() {
        return true;
    }

    @Override
    void start(LivingEntity player) {
        // An NPC with a dispatched target skips the lane search; otherwise laneTarget searches
        // from the cast-start feet along the cast-start forward with 6.0 and 1.1.
        target = npc && npcTarget != null
                ? npcTarget
                : ExplodeReworkServer.laneTarget(level, player, feet, frame.forward(),
                6.0, 1.1);
        // 16 ticks matches the miss branch (done at dashEnd + 8) and 41 the hit branch (done at
        // flipBegin + 12); the ability lock adds 2, e.g. 43 with a target.
        int length = target == null
                ? 16
                : 41;
        CombatControlService.lockAbilities(player, length + 2);
        CombatArmorService.grantHyperArmor(player, 8, TAG);
        ExplodeReworkServer.animate(player, "explode_bombing_run_dash", 8);
        // Velocity is zeroed and hurtMarked so the stop is synced before the scripted dash moves
        // the caster.
        player.setDeltaMovement(Vec3.ZERO);
        player.hurtMarked = true;
        // The START cue points at the target, or 6 blocks ahead when there is none; -1 stands for
        // no target id.
        cue(player, ExplodeCuePayload.Kind.START, feet, target == null
                        ? feet.add(frame.forward().scale(6.0)) : target.position(),
                frame.forward(), yaw, target == null ? -1 : target.getId(), length + 2,
                0.0, 1.0);
    }

    @Override
    boolean step(LivingEntity player, int age) {
        int dashStart = 3;
        int dashEnd = 8;
        if (age == dashStart) {
            dash(player);
        }
        // Ages 4 to 8 lerp in fifths, e.g. age 4 is 0.2 of the way and age 8 lands exactly on
        // contact; the null check covers ages before dash has run.
        if (age > dashStart && age <= dashEnd && dashFrom != null) {
            ExplodeReworkServer.moveTo(player,
                    dashFrom.lerp(contact, (age - dashStart) / 5.0));
        }
        if (age == dashEnd) {
            resolveDash(player);
        }

        // A miss starts a 120-tick cooldown on the slot one tick after the dash and ends the cast
        // at age 16.
        if (missed) {
            if (age == dashEnd + 1) {
                ExplodeReworkServer.startCooldown(player, slot, 120);
            }
            return age >= dashEnd + 8;
        }
        if (!hit || age <= dashEnd) {
            return false;
        }

        // Each strike k blinks one tick before its frenzyTick, slashes on it, and slides 0.25 then
        // 0.5 blocks along frenzyDir on that tick and the next.
        for (int k = 0; k < 5; k++) {
            int strike = ExplodeKitMath.frenzyTick(k);
            if (age == strike - 1) {
                frenzyBlink(player, k);
            }
            if (age == strike) {
                frenzySlash(player, k);
            }
            if ((age == strike || age == strike + 1) && frenzyFrom != null) {
                ExplodeReworkServer.moveTo(player, frenzyFrom.add(frenzyDir.scale(0.25 * (age - strike + 1))));
            }
        }

        // The flip runs ages 29 to 41 as k 0..12; at 41 it places the final point, calls noFallFor
        // for 20 ticks and returns true in the same tick.
        int flipBegin = 29;
        if (age >= flipBegin && age <= flipBegin + 12) {
            flip(player, age - flipBegin);
        }
        // Age 35 is flip step 6, the top of the arc where progress is 0.5.
        if (age == 35) {
            throwBombs(player);
        }
        if (age >= flipBegin + 12) {
            ExplodeReworkServer.noFallFor(player, 20);
            return true;
        }
        return false;
    }

    private void dash(LivingEntity player) {
        dashFrom = player.position();
        // Validity is re-checked at dash time; an invalid target turns this into a plain 6-block
        // forward dash.
        if (target != null && ExplodeReworkServer.isValidTarget(player, target)) {
            targetFeet = target.position();
            dashDir = ExplodeKitMath.flat(targetFeet.subtract(dashFrom));
            // Contact stays at the caster's own height and stops 0.9 blocks short of the target
            // along the flat dash direction.
            contact = new Vec3(targetFeet.x, dashFrom.y, targetFeet.z)
                    .subtract(dashDir.scale(0.9));
        } else {
            target = null;
            dashDir = frame.forward();
            contact = dashFrom.add(dashDir.scale(6.0));
        }
        float facing = ExplodeKitMath.yawTo(dashFrom, contact);
        ExplodeReworkServer.sound(level, dashFrom, BleachSounds.EXPLODE_BRUN_DASH, 1.0f, 1.0f);
        cue(player, ExplodeCuePayload.Kind.DASH, dashFrom, contact, dashDir,
                facing, -1, 1.0);
    }

    private void resolveDash(LivingEntity player) {
        // Measured after the dash has moved the caster, from one block above its feet to the
        // target's box.
        if (target != null && ExplodeReworkServer.isValidTarget(player, target)
                && ExplodeReworkServer.boxDistance(player.position().add(0.0, 1.0, 0.0), target)
                <= 1.8) {
            hit = true;
            targetFeet = target.position();
            Vec3 at = targetFeet.add(0.0, 1.0, 0.0);
            ExplodeReworkServer.damage(level, player, target, 6.0);
            ExplodeReworkServer.hitstun(player, target, 14, TAG);
            cue(player, ExplodeCuePayload.Kind.SLASH, at, at, dashDir,
                    ExplodeKitMath.yawTo(player.position(), targetFeet), target.getId(),
                    0.0, 2.2, 1.15, 0.9);
            ExplodeReworkServer.animate(player, "explode_bombing_run_frenzy", 21);
            // 35 ticks granted at age 8 reach age 43, past the hit branch's end at 41.
            InvincibilityFrameService.grant(player,
                    35, TAG);
        } else {
            missed = true;
            ExplodeReworkServer.animate(player, "explode_bombing_run_miss",
                    8);
        }
    }

    private void frenzyBlink(LivingEntity player, int k) {
        if (target != null && ExplodeReworkServer.isValidTarget(player, target)) {
            targetFeet = target.position();
        }
        double[] entry = ExplodeKitMath.X_FRENZY_ANGLES[k];
        double radians = Math.toRadians(entry[0]);
        Vec3 right = ExplodeKitMath.rightOf(dashDir);
        // out points from the target to the blink spot: angle 0 gives -dashDir, the approach side,
        // and 90 degrees gives -right; the spot is 1.7 blocks out and raised by entry[1].
        Vec3 out = dashDir.scale(Math.cos(radians))
                .add(right.scale(Math.sin(radians))).scale(-1.0);
        Vec3 from = targetFeet.add(out.scale(1.7))
                .add(0.0, entry[1], 0.0);
        Vec3 before = player.position();
        ExplodeReworkServer.blink(player, level, from);
        // Read back from the caster after the blink rather than from the requested point, so the
        // slide and facing start where the caster actually is.
        frenzyFrom = player.position();
        frenzyDir = ExplodeKitMath.flat(targetFeet.subtract(frenzyFrom));
        cue(player, ExplodeCuePayload.Kind.BLINK, before, frenzyFrom,
                frenzyDir, ExplodeKitMath.yawTo(frenzyFrom, targetFeet), -1);
    }

    private void frenzySlash(LivingEntity player, int k) {
        double[] entry = ExplodeKitMath.X_FRENZY_ANGLES[k];
        // Two rolls seeded from the cast seed and strike index vary each slash cue's angle, length
        // and scale.
        double vRoll = new ExplodeKitMath.Rng(seed * 31L + k).next();
        double wRoll = new ExplodeKitMath.Rng(seed * 57L + k).next();
        Vec3 at = targetFeet.add(0.0, 0.9, 0.0);
        // Damage needs the target still valid and within 2.5 of the chest-height point, which may
        // be stale if the target became invalid.
        if (target != null && ExplodeReworkServer.isValidTarget(player, target)
                && ExplodeReworkServer.boxDistance(at, target) <= 2.5) {
            ExplodeReworkServer.damage(level, player, target, 4.0);
            ExplodeReworkServer.hitstun(player, target, 10, TAG);
        }
        cue(player, ExplodeCuePayload.Kind.SLASH, at, at, frenzyDir,
                ExplodeKitMath.yawTo(frenzyFrom, targetFeet), target == null ? -1 : target.getId(),
                entry[2] + (wRoll - 0.5) * 24.0, 2.0 * (0.85 + 0.3 * vRoll),
                0.85 + 0.35 * wRoll, 0.80 + 0.40 * vRoll);
        boolean last = k == 4;
        // The fifth strike (k 4) uses the finish sound; pitch rises 0.06 per strike, from 1.0 to
        // 1.24.
        ExplodeReworkServer.sound(level, at,
                last ? BleachSounds.EXPLODE_BRUN_FINISH : BleachSounds.EXPLODE_BRUN_SLASH, 1.0f, (float) (1.0 + 0.06 * k));
    }

    private void flip(LivingEntity player, int k) {
        if (k == 0) {
            // The flip starts 1.2 blocks behind the target on the approach side, at the target's
            // height.
            flipStart = new Vec3(targetFeet.x, targetFeet.y, targetFeet.z).subtract(dashDir.scale(1.2));
            Vec3 before = player.position();
            ExplodeReworkServer.blink(player, level, flipStart);
            ExplodeReworkServer.animate(player, "explode_bombing_run_flip",
                    19);
            ExplodeReworkServer.sound(level, flipStart, BleachSounds.EXPLODE_BRUN_FLIP, 0.9f, 1.0f);
            cue(player, ExplodeCuePayload.Kind.BLINK, before, flipStart,
                    dashDir, ExplodeKitMath.yawTo(flipStart, targetFeet), -1);
            return;
        }
        // Horizontal travel is linear, 6.4 blocks along -dashDir by k 12, while height follows
        // 12.8·p·(1−p), zero at both ends and peaking at 3.2 blocks when p is 0.5.
        double progress = k / 12.0;
        Vec3 point = flipStart.subtract(dashDir.scale(6.4 * progress))
                .add(0.0, 12.8 * progress * (1.0 - progress), 0.0);
        ExplodeReworkServer.moveTo(player, point);
    }

    private void throwBombs(LivingEntity player) {
        Vec3 hand = player.position().add(0.0, 0.2, 0.0);
        // Bombs get an aim target only while the target is still valid; otherwise they are thrown
        // with null.
        LivingEntity aim = target != null && ExplodeReworkServer.isValidTarget(player, target)
                ? target : null;
        for (int i = 0; i < 3; i++) {
            // i = 0, 1, 2 gives −40, 0 and +40 degrees; dashDir is rotated about the vertical axis
            // by that angle, given 0.6 upward and normalised.
            double spread = Math.toRadians((i - 1.0) * 40.0);
            Vec3 out = new Vec3(dashDir.x * Math.cos(spread) - dashDir.z * Math.sin(spread),
                    0.6,
                    dashDir.z * Math.cos(spread) + dashDir.x * Math.sin(spread)).normalize();
            ExplodeReishiBombEntity.thrown(level, player, hand, out, aim);
        }
        ExplodeReworkServer.sound(level, hand, BleachSounds.EXPLODE_BOMB_THROW, 1.0f, 1.0f);
    }

}
