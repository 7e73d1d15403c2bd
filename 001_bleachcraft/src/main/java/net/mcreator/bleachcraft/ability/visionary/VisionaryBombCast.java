/*
 * Runs the R ability. step spawns count bomb clones (4, or 8 enhanced) around the caster, one per
 * tick from SPAWN. blast then runs once, from a timeline damage event or at BOOM. It detonates the
 * owner's bombs and damages enemies near the target in proportion to how many there were, then
 * knocks them back. cancel detonates leftover bombs without dealing damage, and blasted prevents a
 * second blast either way.
 */
package net.mcreator.bleachcraft.ability.visionary;

import java.util.List;

import net.mcreator.bleachcraft.ability.explode.ExplodeKitMath;
import net.mcreator.bleachcraft.entity.VisionaryCloneEntity;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** R: spawns bomb clones around the caster and detonates them in one blast at the target. */
final class VisionaryBombCast extends VisionaryCast {
    static final int SPAWN = 6;
    static final int HOLD_T = 16;
    static final int BOOM = 124;
    static final int CC = 8, CC_ENHANCED = 40;
    static final double DAMAGE = 21, DAMAGE_ENHANCED = 24;
    static final double AOE = 9;
    static final double KNOCK = 1.12;
    static final double OWNER_KNOCK = 0.82, OWNER_KNOCK_REACH = 16;
    static final double NPC_DAMAGE_SCALE = 0.4;

    private final int count;
    private boolean blasted;
    private int spawned;

    VisionaryBombCast(LivingEntity caster,
                       net.minecraft.world.entity.LivingEntity owner, int slot, boolean enhanced, LivingEntity target) {
        super(caster, owner, slot, 'R', enhanced, true, target, null);
        count = enhanced ? 8 : 4;
    }

    @Override
    boolean busy(int age) {
        // Matches the 20-tick lock set in start.
        return age < 20;
    }

    @Override
    void start() {
        lockCaster(20, true);
        super.start();
    }

    @Override
    void onEvent(VisionaryTimelines.Event event, int t) {
        switch (event.type()) {
            case "cc" -> {
                if (targetValid()) control(target, enhanced ? CC_ENHANCED : CC, true);
            }
            case "damage" -> blast();
            default -> {
            }
        }
    }

    @Override
    void onCrater(VisionaryTimelines.Event event, int t) {
        Vec3 at = resolve(event, "pos");
        if (at == null) return;
        // With no radius or depth in the event, the crater has radius 7 and depth 2.
        crater(at, event.num("radius", 7), (int) event.num("depth", 2));
    }

    @Override
    Vec3 resolve(VisionaryTimelines.Event event, String field) {
        // A "mixed" anchor reads its offset from the field name plus "_target", applied at the
        // target's feet with the caster's yaw.
        if ("mixed".equals(event.anchor(field))) {
            Vec3 off = event.vec(field + "_target");
            return off == null ? null : VisionaryTimelines.targetToWorld(targetFeet(), yaw, off);
        }
        return super.resolve(event, field);
    }

    /**
     * Clone i spawns at tick SPAWN + i, so four clones appear at ticks 6 to 9. The loop catches up
     * if several ticks pass at once.
     */
    @Override
    boolean step(int age, int t) {
        while (spawned < count && t >= SPAWN + spawned) spawnClone(spawned++);
        if (t >= BOOM && !blasted) blast();
        return t >= (timeline != null ? timeline.length() : BOOM + 50);
    }

    private void spawnClone(int i) {
        net.minecraft.world.entity.LivingEntity owner = owner();
        // A skipped clone still counts in spawned, which blast falls back on.
        if (owner == null || !targetAlive()) return;
        // Spreads clones 0.55 rad apart around the middle. With count 4, clone 0 gets a = -0.825
        // and sits at local (-1.18, 0, -0.68).
        double a = (i - (count - 1) / 2.0) * 0.55;
        Vec3 at = VisionaryTimelines.toWorld(feet, yaw, new Vec3(
                Math.sin(a) * 1.6, 0.0, -Math.cos(a) * 1.0
        ));
        VisionaryCloneEntity.spawnBomb(level, owner, at, target, i);
    }

    private void blast() {
        if (blasted) return;
        blasted = true;
        net.minecraft.world.entity.LivingEntity owner = owner();
        List<Vec3> bombs = owner == null ? List.of()
                : VisionaryCloneEntity.detonateBombs(owner);
        int n = Math.max(bombs.size(), 0);
        // Example: four bombs from a player owner deal 4 × 21 = 84, and from a non-player owner 84
        // × 0.4 = 33.6. Eight enhanced bombs deal 8 × 24 = 192.
        if (n == 0) n = Math.min(spawned, count); // no bombs detonated: count the clones spawned
        Vec3 centre = targetFeet().add(0, 1, 0);
        for (LivingEntity e : enemiesNear(centre, AOE)) {
            double scale = owner instanceof ServerPlayer ? 1 : NPC_DAMAGE_SCALE;
            damage(e, n * (enhanced ? DAMAGE_ENHANCED : DAMAGE) * scale);
            if (!e.isAlive()) continue;
            // Survivors are released from control, then pushed horizontally away from the caster
            // with a fixed 0.45 lift.
            release(e);
            net.minecraft.world.phys.Vec3 dir =
                    ExplodeKitMath.flat(e.position().subtract(caster.position()));
            VisionaryReworkServer.push(e, new Vec3(dir.x * KNOCK, 0.45, dir.z * KNOCK));
        }
        // Push the owner away from the blast when it stands where the caster is and close to the centre.
        if (owner != null && owner.distanceTo(caster) < 1.0e-2
                && owner.position().distanceTo(centre) < OWNER_KNOCK_REACH) {
            net.minecraft.world.phys.Vec3 dir = ExplodeKitMath.flat(owner.position().subtract(centre));
            VisionaryReworkServer.push(owner, new Vec3(dir.x * OWNER_KNOCK, 0.30, dir.z * OWNER_KNOCK));
        }
    }

    @Override
    void cancel() {
        if (ended) return;
        // blasted is set first so a later step cannot still deal blast damage.
        if (!blasted) {
            blasted = true;
            // Remaining bombs are detonated without dealing the blast damage.
            net.minecraft.world.entity.LivingEntity owner = owner();
            if (owner != null)
                VisionaryCloneEntity.detonateBombs(owner);
        }
        super.cancel();
    }
}
