/*
 * Runs the Severance (X) ability as a timed cast. start plays the animation, begins the slot
 * cooldown and a sound, then step is called with the cast's age and fires each effect on the exact
 * tick the SEVERANCE clip names. At release the first visible enemy inside a 75 fan up to 18
 * blocks is picked, a spray cue is sent, and the hit is scheduled for when the spray would arrive.
 * hit looks the target up again by id, so a target that is gone or no longer an enemy takes
 * nothing.
 */
package net.mcreator.bleachcraft.ability.zombie;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.network.ZombieCuePayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

final class ZombieSeverance extends ZombieCast {

    static final String ROOT_SOURCE = "zombie_severance";

    ZombieSeverance(ServerPlayer caster, int slot) {
        super(caster, slot, ZombieCuePayload.Move.SEVERANCE, ZombieSkills.ID_X);
    }

    @Override
    void start(ServerPlayer caster) {
        ZombieServer.animate(caster, ZombieKitMath.SEVERANCE);
        ZombieServer.startCooldown(caster, slot, ZombieKitMath.X_COOLDOWN);
        ZombieServer.sound(level, caster, caster.position(), "bow_out");
    }

    @Override
    boolean step(ServerPlayer caster, int age) {
        final ZombieKitMath.Clip clip = ZombieKitMath.SEVERANCE;
        // Each check uses equality on age, so each effect fires on exactly one tick even though
        // step runs every tick.
        if (age == clip.cut()) {
            final Vec3 palm = ZombieServer.palm(caster, -1);
            cue(caster, ZombieCuePayload.Kind.CUT, palm, palm, -1, 1, seed);
            ZombieServer.sound(level, caster, palm, "palm_cut");
        }
        if (age == clip.release()) release(caster);
        if (age == ZombieKitMath.SEVERANCE_SPLATTER)
            ZombieServer.sound(level, caster, ZombieServer.palm(caster, -1), "blood_splatter");
        if (age == clip.bowBack()) ZombieServer.sound(level, caster, caster.position(), "bow_back");
        // Returns false on every earlier tick and true from clip.length() onward.
        return age >= clip.length();
    }

    /**
     * The target is chosen at release: the first visible enemy inside the aimed fan. The hit
     * lands once the spray has travelled to it.
     */
    private void release(ServerPlayer caster) {
        final Vec3 from = ZombieServer.palm(caster, -1);
        final Vec3 aim = ZombieKitMath.flat(ZombieServer.look(caster));
        // The spray's end point lies 18 blocks along the aim, the same reach used as the fan
        // radius in firstReached.
        final Vec3 end = from.add(aim.scale(18.0));
        final LivingEntity first = firstReached(caster, from, aim);
        // The cue is sent even when nothing is hit; the target id is then -1.
        cue(caster, ZombieCuePayload.Kind.DROPS, from, end,
                first == null ? -1 : first.getId(), 1, seed, 32.0,
                75.0, 7.0,
                16.0, ZombieKitMath.X_SPRAY);
        if (first == null) return;
        final int arrival = ZombieKitMath.arrivalTicks(first.position().distanceTo(from));
        // Only the id is kept, so hit re-resolves the entity when the delay runs out.
        final int targetId = first.getId();
        ZombieServer.later(caster, arrival, () -> hit(caster, targetId));
    }

    private LivingEntity firstReached(ServerPlayer caster, Vec3 from, Vec3 aim) {
        final double r = 18.0;
        final List<LivingEntity> enemies = new ArrayList<>();
        final List<Vec3> points = new ArrayList<>();
        // The box reaches 19 blocks around the caster. The exact 18-block range is left to
        // firstInFan.
        for (final LivingEntity e : ZombieServer.enemiesIn(level, caster,
                caster.getBoundingBox().inflate(r + 1.0))) {
            final Vec3 at = ZombieServer.aimCentre(e);
            // Sight is checked from the palm to the aim point, while the fan test uses aimCentre.
            // The two lists grow together, so firstInFan's index maps straight back to the enemy.
            if (!CombatGeometry.visible(level, caster, from, CombatGeometry.aimPoint(e, from))) continue;
            enemies.add(e);
            points.add(at);
        }
        final int i = ZombieKitMath.firstInFan(from, aim, points, 75.0, r);
        return i < 0 ? null : enemies.get(i);
    }

    private void hit(ServerPlayer caster, int targetId) {
        if (!(level.getEntity(targetId) instanceof LivingEntity target)
                || !ZombieServer.isEnemy(caster, target)) return;
        final long now = level.getGameTime();
        final Vec3 at = ZombieServer.chest(target);
        ZombieServer.cue(caster, ZombieCuePayload.of(caster.getId(), move,
                ZombieCuePayload.Kind.SPLAT, startTick, now, at, at, target.getId(), 1, seed,
                15.0));
        ZombieServer.sound(level, caster, at, "spray_hit");
        // Root and Zombification apply only when damage reports that it landed.
        if (!ZombieServer.damage(caster, target, 15.0, "severance")) return;
        ZombieServer.root(caster, move, target, ZombieKitMath.X_ROOT, ROOT_SOURCE, "root_x");
        Zombification.addFromKit(caster, target);
    }
}
