/*
 * Runs the Visionary R cast. From tick 6 it spawns one bomb clone per tick in a fan around the
 * caster's feet, 4 clones or 8 when enhanced. Timeline events apply crowd control and trigger the
 * blast, and tick 124 triggers it if no event did. The blast detonates the owner's bombs and deals
 * damage per bomb to enemies within 9 blocks of the target. It then releases those enemies and
 * knocks them away from the caster, and may push the owner back. The blasted flag keeps the blast
 * to one time, including when cancel detonates the remaining bombs.
 */
package net.mcreator.bleachcraft.ability.visionary;

import java.util.List;

import net.mcreator.bleachcraft.ability.explode.ExplodeKitMath;
import net.mcreator.bleachcraft.combat.DodgeRule;
import net.mcreator.bleachcraft.entity.VisionaryCloneEntity;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * R: spawns bomb clones around the caster that are detonated together; the blast
 * damages and knocks back enemies around the target, scaled by the bomb count.
 */
final class VisionaryBombCast extends VisionaryCast {
    /**
     * Clone i is due at tick SPAWN + i, so 4 clones fall on ticks 6 to 9.
     */
    static final int SPAWN = 6, HOLD_T = 16, BOOM = 124;
    static final int CC = 8, CC_ENHANCED = 40;
    static final double DAMAGE = 21.0, DAMAGE_ENHANCED = 24.0, AOE = 9.0;
    static final double KNOCK = 1.12, OWNER_KNOCK = 0.82, OWNER_KNOCK_REACH = 16.0;
    static final double NPC_DAMAGE_SCALE = 0.4;

    private final int count;
    private boolean blasted;
    /**
     * Counts spawn attempts, including clones skipped because the owner or target was gone.
     */
    private int spawned;

    VisionaryBombCast(LivingEntity caster, LivingEntity owner, int slot,
                      boolean enhanced, LivingEntity target) {
        super(caster, owner, slot, 'R', enhanced, true, target, null);
        count = enhanced ? 8 : 4;
    }

    @Override String releaseMove() { return "bomb_clones"; }
    @Override boolean busy(int age) { return age < 20; }

    @Override
    void start() {
        lockCaster(20, true);
        super.start();
    }

    @Override
    void onEvent(VisionaryTimelines.Event event, int t) {
        switch (event.type()) {
            case "cc" -> {
                // Control lands only if the target is still at its cue feet: 8 ticks, or 40 when
                // enhanced.
                if (targetValid() && DodgeRule.stillThere(target, cueTargetFeet))
                    control(target, enhanced ? CC_ENHANCED : CC, true);
            }
            case "damage" -> blast();
            default -> { }
        }
    }

    @Override
    void onCrater(VisionaryTimelines.Event event, int t) {
        Vec3 at = resolve(event, "pos"); if (at == null) return;
        // Radius defaults to 7 and depth to 2 when the event omits them.
        crater(at, event.num("radius", 7.0),
                (int) event.num("depth", 2));
    }

    @Override
    Vec3 resolve(VisionaryTimelines.Event event, String field) {
        // Mixed anchors are offsets from the target's feet, rotated by the caster's yaw; other
        // anchors use the base resolution.
        if ("mixed".equals(event.anchor(field))) {
            Vec3 off = event.vec(field + "_target"); if (off == null) return null;
            return VisionaryTimelines.targetToWorld(targetFeet(), yaw, off);
        }
        return super.resolve(event, field);
    }

    /**
     * The while loop catches up after skipped ticks, spawning every clone whose tick has passed;
     * without a timeline the cast ends at tick 174.
     */
    @Override
    boolean step(int age, int t) {
        while (spawned < count && t >= SPAWN + spawned) spawnClone(spawned++);
        if (t >= BOOM && !blasted) blast();
        return t >= (timeline != null ? timeline.length() : 174);
    }

    private void spawnClone(int i) {
        LivingEntity owner = owner();
        if (owner == null || !targetAlive())
            return;
        // Angles are centred on zero and spaced 0.55 rad apart; with 4 clones, i = 0..3 gives
        // -0.825, -0.275, 0.275 and 0.825.
        double angle = (i - (count - 1) / 2.0) * 0.55;
        Vec3 at = VisionaryTimelines.toWorld(feet, yaw,
                new Vec3(Math.sin(angle) * 1.6, 0,
                        -Math.cos(angle) * 1.0));
        VisionaryCloneEntity.spawnBomb(level, owner, at, target, i);
    }

    private void blast() {
        if (blasted) return;
        blasted = true;
        LivingEntity owner = owner();
        // Detonate the owner's bombs; if none report back, fall back to the number spawned.
        List<Vec3> bombs = owner == null ? List.of() : VisionaryCloneEntity.detonateBombs(owner);
        int bombCount = Math.max(bombs.size(), 0);
        // The attempt count is capped at count, so it never exceeds 4 or 8.
        if (bombCount == 0) bombCount = Math.min(spawned, count);
        Vec3 centre = targetFeet().add(0, 1, 0);
        for (LivingEntity e : enemiesNear(centre, AOE)) {
            // Non-player owners deal reduced damage.
            double scale = owner instanceof ServerPlayer ? 1.0 : NPC_DAMAGE_SCALE;
            // Damage scales with bomb count; for example, 4 × 21 = 84 for a player owner, or 8 ×
            // 24 × 0.4 = 76.8 for an enhanced non-player owner.
            damage(e, bombCount * (enhanced ? DAMAGE_ENHANCED : DAMAGE) * scale);
            if (!e.isAlive()) continue;
            // Survivors are released from control, then pushed horizontally away from the caster
            // with a 0.45 lift.
            release(e);
            Vec3 dir = ExplodeKitMath.flat(e.position().subtract(caster.position()));
            VisionaryReworkServer.push(e, new Vec3(dir.x * KNOCK, 0.45, dir.z * KNOCK));
        }
        // When the owner is the caster and near the blast, push them away from its centre.
        if (owner != null && owner.distanceTo(caster) < 0.01
                && owner.position().distanceTo(centre) < OWNER_KNOCK_REACH) {
            Vec3 dir = ExplodeKitMath.flat(owner.position().subtract(centre));
            VisionaryReworkServer.push(owner, new Vec3(dir.x * OWNER_KNOCK, 0.30, dir.z * OWNER_KNOCK));
        }
    }

    @Override
    void cancel() {
        if (ended) return;
        if (!blasted) { // detonate any remaining bombs on cancel
            blasted = true;
            LivingEntity owner = owner();
            // Bomb positions are ignored here, so cancelling deals no blast damage.
            if (owner != null) VisionaryCloneEntity.detonateBombs(owner);
        }
        super.cancel();
    }
}
