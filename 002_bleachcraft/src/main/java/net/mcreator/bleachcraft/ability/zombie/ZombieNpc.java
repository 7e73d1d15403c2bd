/*
 * Static server-side helpers for zombie ability effects. The cue methods build a ZombieCuePayload
 * that carries the level's current game time in both of its time fields. They send it to players
 * near a point or to those tracking a target. The other helpers play a sound, work out a hand
 * position in front of the caster, or trace a wave path over the ground. Each helper that reaches
 * the level does nothing unless the caster is in a ServerLevel.
 */
package net.mcreator.bleachcraft.ability.zombie;

import java.util.List;

import net.mcreator.bleachcraft.ability.quincy.ginto.GintoServer;
import net.mcreator.bleachcraft.network.ZombieCuePayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

public final class ZombieNpc {

    private ZombieNpc() {}

    public static void cue(LivingEntity caster, ZombieCuePayload.Move move,
            ZombieCuePayload.Kind kind, Vec3 from, Vec3 to, int targetId, int colour, long seed,
            double... values) {
        if (!(caster.level() instanceof ServerLevel level)) return;
        long now = level.getGameTime();
        ZombieCuePayload payload = ZombieCuePayload.of(caster.getId(), move, kind,
                now, now, from, to, targetId, colour, seed, values);
        // The 160-block radius is measured from the destination `to`, not from `from`. The null
        // leaves no player excluded.
        PacketDistributor.sendToPlayersNear(level, null, to.x, to.y, to.z, 160, payload);
    }

    public static void cueTarget(LivingEntity caster, LivingEntity target, ZombieCuePayload.Move move,
            ZombieCuePayload.Kind kind, int colour, long seed, double... values) {
        if (!(caster.level() instanceof ServerLevel level)) return;
        long now = level.getGameTime();
        // Both ends are the target's position and the target id is filled in, so the cue is tied
        // to the target. The target also receives it when it is a player.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(target, ZombieCuePayload.of(caster.getId(), move, kind,
                now, now, target.position(), target.position(), target.getId(), colour, seed, values));
    }

    public static void shake(LivingEntity caster, Vec3 at, ZombieKitMath.Shake shake) {
        // The cue uses target id -1, colour 0 and seed 0, and sends the shake's radius, ticks and
        // intensity in that order as its values.
        cue(caster, ZombieCuePayload.Move.PASSIVE, ZombieCuePayload.Kind.SHAKE, at, at, -1, 0, 0L,
                shake.radius(), shake.ticks(), shake.intensity());
    }

    public static void sound(LivingEntity caster, Vec3 at, String beat) {
        if (caster.level() instanceof ServerLevel level) ZombieServer.sound(level, null, at, beat);
    }

    /**
     * Yaw alone sets the direction and pitch is ignored. At yaw 0, f is (0,0,1) and right is
     * (-1,0,0), so side 1 gives eye + (-0.3, -0.4, 0.5) and side -1 mirrors it on x.
     */
    public static Vec3 palm(LivingEntity caster, int side) {
        double r = Math.toRadians(caster.getYRot());
        Vec3 f = new Vec3(-Math.sin(r), 0, Math.cos(r));
        Vec3 right = new Vec3(-f.z, 0, f.x);
        return caster.getEyePosition().add(f.scale(0.5)).add(right.scale(0.3 * side)).add(0, -0.4, 0);
    }

    public static List<Vec3> wavePath(ServerLevel level, Vec3 start, Vec3 dir, double range) {
        return ZombieKitMath.crestPath(start, dir, range,
                (x, z, fromY) -> GintoServer.groundAt(level, x, z, fromY + 1.0 + 0.5, 2.5));
    }
}
