/*
 * Resolves a reishi bomb's server-side effects: a launch sound, a box sweep for candidates along
 * its path, and detonation. explode serves both moves, using kick behaviour when source is 0 and
 * bombing-run behaviour otherwise. It damages, crowd-controls and craters only when an owner is
 * present. Sounds and the client impact cue go out either way, through the owner's cue or through
 * cueNear.
 */
package net.mcreator.bleachcraft.ability.explode;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.combat.control.CombatControlRequest;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.entity.ExplodeReishiBombEntity;
import net.mcreator.bleachcraft.network.ExplodeCuePayload;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side handling of the reishi bombs: launch sound, target sweeps and detonation.
 */
public final class ExplodeBombs {
    private ExplodeBombs() {
    }

    public static void launched(ServerLevel level, LivingEntity owner, Vec3 at) {
        ExplodeReworkServer.sound(level, at, BleachSounds.EXPLODE_KICK_LAUNCH, 0.9f, 1.0f);
    }

    public static double boxDistance(Vec3 p, LivingEntity e) {
        return ExplodeReworkServer.boxDistance(p, e);
    }

    public static List<LivingEntity> sweepCandidates(ServerLevel level, LivingEntity owner, Vec3 from, Vec3 to) {
        // The box spans both endpoints and grows 2 blocks on every side, so entities beside the
        // segment are included.
        AABB box = new AABB(from, to).inflate(2.0);
        return CombatGeometry.livingEntities(level, owner, box, e -> ExplodeReworkServer.isValidTarget(owner, e));
    }

    public static void explode(ServerLevel level, LivingEntity owner, ExplodeReishiBombEntity bomb,
            Vec3 at, LivingEntity direct, int source, double aoe, double damage) {
        // Source 0 is the kick; any other value is treated as the bombing run.
        boolean kick = source == 0;
        String tag = kick ? "explode_kick" : "explode_bombing_run";
        if (owner != null) {
            List<LivingEntity> hits = ExplodeReworkServer.enemiesNear(level, owner, at, aoe, null);
            // A valid directly hit entity is added even if outside the aoe query, and only once.
            if (direct != null && ExplodeReworkServer.isValidTarget(owner, direct) && !hits.contains(direct)) {
                hits = append(hits, direct);
            }
            for (LivingEntity target : hits) {
                // Velocity is captured before damage so the result below is built on, or reset to,
                // the pre-hit motion.
                Vec3 before = target.getDeltaMovement();
                // Entities the damage call rejects get no control effect or push.
                if (!ExplodeReworkServer.damage(level, owner, target, damage)) {
                    continue;
                }
                if (kick) {
                    CombatControlService.apply(owner, target, CombatControlRequest.softCc(12).source("explode_kick").build());
                    // The kick pushes away from the blast at 0.72 of the flat direction plus 0.25
                    // upward, added to the pre-hit velocity.
                    Vec3 push = ExplodeKitMath.flat(target.position().subtract(at))
                            .scale(0.72);
                    target.setDeltaMovement(before.add(push.x, 0.25, push.z));
                    target.hurtMarked = true;
                } else {
                    // Bombing-run bombs restore the pre-hit velocity, discarding any change made
                    // during the damage call, and apply hitstun instead.
                    target.setDeltaMovement(before);
                    ExplodeReworkServer.hitstun(owner, target,
                            10, "explode_bombing_run_bomb");
                }
            }
            // The crater id joins the move tag and bomb id, e.g. explode_kick_bomb_57; the radius
            // is 3.5 for the kick and 2.6 for the bombing run.
            ExplodeReworkServer.crater(level, owner, tag + "_bomb_" + bomb.getId(), level.getGameTime(), 0, at,
                    kick ? 3.5 : 2.6, 2);
        }
        if (kick) {
            ExplodeReworkServer.sound(level, at, BleachSounds.EXPLODE_EXPLOSION_BIG,
                    1.0f, 1.0f);
        }
        ExplodeReworkServer.bombSound(level, at, kick ? "C" : "X", 0.95f);
        // Impact cue for clients: blast sphere, its outer radius and camera shake.
        double sphere = ExplodeKitMath.blastSphere(aoe);
        double[] shake = ExplodeKitMath.impactShake(aoe, damage);
        // Without an owner the cue carries the bomb's stored owner id; the outer radius is 2.2
        // times the sphere, as in impactCue.
        ExplodeCuePayload payload = ExplodeCuePayload.of(owner != null ? owner.getId() : bomb.ownerEntityId(),
                kick ? ExplodeCuePayload.Move.KICK : ExplodeCuePayload.Move.BOMBING_RUN,
                ExplodeCuePayload.Kind.IMPACT, level.getGameTime(), level.getGameTime(), at, at, Vec3.ZERO, 0f,
                -1, (float) sphere, (float) (sphere * 2.2),
                (float) shake[0], (float) shake[1], (float) shake[2], 0f);
        if (owner != null) {
            ExplodeReworkServer.cue(owner, payload);
        } else {
            ExplodeReworkServer.cueNear(level, payload);
        }
    }

    /**
     * Copies into a new list so the list returned by enemiesNear is never modified.
     */
    private static List<LivingEntity> append(List<LivingEntity> list, LivingEntity e) {
        ArrayList<LivingEntity> out = new ArrayList<>(list);
        out.add(e);
        return out;
    }
}
