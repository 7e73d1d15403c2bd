package net.mcreator.bleachcraft.story.npc.human;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.bleachcraft.combat.AbilityHurtSound;
import net.mcreator.bleachcraft.combat.melee.MeleeProfile;
import net.mcreator.bleachcraft.combat.melee.MeleeProfiles;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Unarmed hakuda fighter: runs combos from the unarmed melee chain
 * ({@code bleachcraft:unarmed}), with an occasional heavy finisher, and rests between combos.
 * Hits land on the step's hit frames, using reach plus half the target's width and a facing
 * cone; a miss wastes the frame.
 */
final class HakudaBrain implements HumanNpcBrain {
    /** Light punch damage. */
    static final float PUNCH_DAMAGE = 3.0f;
    static final float HEAVY_DAMAGE = 5.0f;
    /** Reach to the target's edge, cone half-angle, striking range, and run distance. */
    static final double REACH = 2.4;
    static final double HALF_ANGLE = 70.0;
    static final double STRIKE_RANGE = 2.2;
    static final double RUN_FROM = 5.0;
    /** Rest between combos: an NPC's cooldown, in ticks, with a random edge. */
    static final int REST_TICKS = 18;
    static final int REST_JITTER = 14;
    /** Preferred distance while resting. */
    static final double SPACING = 3.0;
    /** Chance a combo ends with the heavy finisher. */
    static final double HEAVY_CHANCE = 0.35;

    private final HumanNpcEntity npc;
    // Handles the NPC while it has no partner to fight.
    private final PassiveBrain calm;

    private final List<Integer> combo = new ArrayList<>();
    private int comboAt;
    private long stepStart = Long.MIN_VALUE;
    private long restUntil;
    private float circle = 1.0f;
    private String state = "idle";

    HakudaBrain(HumanNpcEntity npc) {
        this.npc = npc;
        this.calm = new PassiveBrain(npc);
    }

    /**
     * The hit plan for one run against a chain of {@code chainLength} steps (last is the
     * finisher): two or three lights, capped under the chain's length; then the heavy
     * finisher on the odds.
     */
    static List<Integer> combo(int chainLength, double lengthRoll, double heavyRoll) {
        List<Integer> out = new ArrayList<>();
        // Lights are 2 or 3, cut to chain length minus one so the finisher step stays reserved,
        // and never below 1. Example: chain of 3, roll 0.7 gives lights 0 and 1, then possibly
        // step 2.
        int light = Math.min(Math.max(1, chainLength - 1), lengthRoll < 0.5 ? 2 : 3);
        for (int i = 0; i < light; i++) out.add(i);
        // A single-step chain has light equal to its length, so it never gets the finisher.
        if (chainLength > light && heavyRoll < HEAVY_CHANCE) out.add(chainLength - 1);
        return out;
    }

    /** Reach plus the target's half-width from the attacker, with the step's cone test. */
    static boolean lands(double dx, double dz, double halfWidth, float yaw, float facing) {
        double reach = REACH + halfWidth;
        // Distance is compared squared to skip the square root; wrapDegrees keeps the angle within
        // plus or minus 180 so the cone works across the yaw seam.
        return dx * dx + dz * dz <= reach * reach
                && Math.abs(Mth.wrapDegrees(yaw - facing)) <= HALF_ANGLE;
    }

    @Override
    public void tick(ServerLevel level, long now) {
        npc.setDrawn(false);
        LivingEntity partner = npc.target();
        if (partner == null) {
            // Drops an unfinished combo when the partner is lost so a later fight starts fresh.
            if (stepStart != Long.MIN_VALUE || !combo.isEmpty()) reset();
            state = "idle";
            calm.tick(level, now);
            return;
        }
        MeleeProfile chain = MeleeProfiles.get("bleachcraft:unarmed");
        // Without the unarmed chain the NPC behaves passively even while it has a target.
        if (chain == null) {
            calm.tick(level, now);
            return;
        }

        // A running step is finished before rest or range are checked, so a combo is never cut off
        // mid-swing by distance.
        if (stepStart != Long.MIN_VALUE) {
            tickStep(level, partner, chain, now);
            return;
        }
        double distance = npc.horizontalDistance(partner);
        if (now < restUntil) {
            giveGround(partner, distance, now);
            return;
        }
        if (distance > STRIKE_RANGE || !npc.hasLineOfSight(partner)) {
            approach(partner, distance, now);
            return;
        }
        combo.clear();
        combo.addAll(
                combo(chain.comboLength(), level.getRandom().nextDouble(), level.getRandom().nextDouble()));
        comboAt = 0;
        startStep(level, partner, chain, now);
    }

    private void startStep(ServerLevel level, LivingEntity partner, MeleeProfile chain, long now) {
        int index = combo.get(comboAt);
        MeleeProfile.Animation clip = chain.step(index).animation(0);
        npc.stationary();
        npc.face(partner);
        stepStart = now;
        state = "punch_" + (index + 1);
        npc.play(2, clip.name(), clip.durationTicks(), false);
        npc.sound(level, BleachSounds.SWOOSH.get(), 0.6f, 1.0f + index * 0.04f);
        npc.count("punch");
    }

    private void tickStep(ServerLevel level, LivingEntity partner, MeleeProfile chain, long now) {
        int index = combo.get(comboAt);
        MeleeProfile.Step step = chain.step(index);
        // A hit frame fires only on its exact tick; a skipped tick skips that hit.
        int elapsed = (int) (now - stepStart);

        // Before the first hit frame the NPC keeps turning toward the partner.
        if (elapsed < step.firstHitTick()) npc.turnToward(partner, 25.0f);
        for (MeleeProfile.HitFrame frame : step.hitFrames()) {
            // Only the chain's last step counts as heavy, matching the finisher combo() appends.
            if (frame.tick() == elapsed) punch(level, partner, index == chain.comboLength() - 1, frame.multiplier());
        }

        if (elapsed < step.animation(0).durationTicks()) return;
        // Step done: the combo goes on while the partner is alive and close.
        stepStart = Long.MIN_VALUE;
        comboAt++;
        // The 3.2 continuation distance is looser than the 2.2 striking range, so a partner
        // knocked back slightly still eats the rest of the combo.
        if (comboAt < combo.size() && partner.isAlive() && npc.horizontalDistance(partner) <= 3.2) {
            startStep(level, partner, chain, now);
            return;
        }
        combo.clear();
        circle = level.getRandom().nextBoolean() ? 1.0f : -1.0f;
        // Rest is 18 to 32 ticks; the random circle direction is kept for the whole rest.
        restUntil = now + REST_TICKS + level.getRandom().nextInt(REST_JITTER + 1);
    }

    private void punch(ServerLevel level, LivingEntity partner, boolean heavy, float multiplier) {
        Vec3 to = partner.position().subtract(npc.position());
        float yaw = HumanNpcEntity.yawFrom(npc.position(), partner.position());
        if (!lands(to.x, to.z, partner.getBbWidth() * 0.5, yaw, npc.getYRot())) return;
        // A partner out of the cone or behind a wall is a miss.
        if (!npc.hasLineOfSight(partner)) return;
        float damage = (heavy ? HEAVY_DAMAGE : PUNCH_DAMAGE) * multiplier;
        // The hurt sound is muted; the NPC plays its own hit sound below.
        boolean hurt = AbilityHurtSound.muted(() ->
                partner.hurtServer(level, npc.damageSources().mobAttack(npc), damage));
        // A blocked or cancelled hit plays no sound, counts nothing and gives no knockback.
        if (!hurt) return;
        npc.count(heavy ? "punch_heavy_hit" : "punch_hit");
        level.playSound(null, partner.getX(), partner.getY(0.6), partner.getZ(),
                heavy ? SoundEvents.PLAYER_ATTACK_STRONG : SoundEvents.PLAYER_ATTACK_WEAK,
                SoundSource.NEUTRAL, 0.9f, 0.95f + level.getRandom().nextFloat() * 0.1f);
        if (heavy) {
            Vec3 push = new Vec3(to.x, 0, to.z);
            // Overlapping positions give no direction: push straight up then.
            push = push.lengthSqr() < 1.0e-4 ? Vec3.ZERO : push.normalize().scale(0.55);
            partner.push(push.x, 0.15, push.z);
            // Marks the partner so the velocity change reaches clients.
            partner.hurtMarked = true;
        }
    }

    private void approach(LivingEntity partner, double distance, long now) {
        state = "approach";
        npc.turnToward(partner, 20.0f);
        boolean run = distance > RUN_FROM;
        npc.setSprinting(run);
        // Paths are recomputed every five ticks, offset by id, while the current path is still
        // running.
        if (npc.getNavigation().isDone() || (now + npc.getId()) % 5 == 0)
            npc.runTo(partner, run ? 1.35 : 1.05);
    }

    /** In range but resting: face them and give ground or hold, never stand square. */
    private void giveGround(LivingEntity partner, double distance, long now) {
        state = "circle";
        npc.getNavigation().stop();
        npc.setSprinting(false);
        npc.face(partner);
        // Backs off under 3 blocks, closes in beyond 4.5, and between them only circles.
        float back = distance < 3.0 ? -0.6f
                : distance > 4.5 ? 0.5f : 0.0f;
        npc.getMoveControl().strafe(back, 0.45f * circle);
    }

    private void reset() {
        stepStart = Long.MIN_VALUE;
        combo.clear();
        npc.stopAction();
    }

    @Override
    public String state() {
        return state;
    }
}
