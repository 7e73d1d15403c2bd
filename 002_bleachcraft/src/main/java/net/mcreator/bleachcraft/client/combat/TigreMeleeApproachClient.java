/*
 * Keeps the local player from walking into the target of an active Tigre melee cast. On each
 * movement-input update it finds the horizontal direction to a living target closer than STOP. It
 * then removes the part of both the movement input and the current velocity that points along that
 * direction, so sideways and backward motion still work.
 */
package net.mcreator.bleachcraft.client.combat;

import net.mcreator.bleachcraft.ability.arrancar.tigre.TigreClientCasts;
import net.mcreator.bleachcraft.ability.arrancar.tigre.TigreMoves;
import net.mcreator.bleachcraft.client.heilig.LichtSchildRushClient;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;

@EventBusSubscriber(modid = "bleachcraft", value = Dist.CLIENT)
public final class TigreMeleeApproachClient {
    /**
     * Horizontal distance in blocks inside which approach is blocked; at this distance or beyond,
     * movement is left alone.
     */
    static final double STOP = 1.6;

    private TigreMeleeApproachClient() {}

    @SubscribeEvent
    public static void onMovementInput(MovementInputUpdateEvent event) {
        if (!(event.getEntity() instanceof LocalPlayer player) || player.level() == null) return;
        Vec3 into = into(player);
        if (into == null) return;
        Vec2 move = event.getInput().getMoveVector();
        // The input vector is relative to the player's facing, so rotating it by yaw gives world X
        // and Z that can be compared with the world-space target direction.
        double yaw = Math.toRadians(player.getYRot());
        double sin = Math.sin(yaw), cos = Math.cos(yaw);
        double wx = move.x * cos - move.y * sin;
        double wz = move.y * cos + move.x * sin;

        // Remove the part of the movement input that pushes into the target, so the player
        // can still move around it but not closer.
        double toward = wx * into.x + wz * into.z;
        // Only a positive dot product means pushing toward the target. Example: at yaw 0, forward
        // input gives (wx, wz) = (0, 1); with into = (0, 0, 1), toward is 1, both parts drop to 0,
        // and the inverse rotation writes a zero input.
        if (toward > 0) {
            wx -= toward * into.x;
            wz -= toward * into.z;
            LichtSchildRushClient.setMoveVector(event.getInput(),
                    new Vec2((float) (wx * cos + wz * sin), (float) (-wx * sin + wz * cos)));
        }
        // Also cut the velocity that already carries the player into the target.
        Vec3 velocity = player.getDeltaMovement();
        // The same projection is applied to velocity, and vertical speed is kept so jumping and
        // falling are unaffected.
        double speedInto = velocity.x * into.x + velocity.z * into.z;
        if (speedInto > 0)
            player.setDeltaMovement(
                    velocity.x - speedInto * into.x,
                    velocity.y,
                    velocity.z - speedInto * into.z);
    }

    /** @return horizontal unit direction from the player to the locked melee target, or null */
    private static Vec3 into(LocalPlayer player) {
        long now = player.level().getGameTime();
        TigreClientCasts.Cast cast = TigreClientCasts.live(player.getId(), now, 0);
        // Approach is locked only for casts with a non-negative target id whose clip is in the M1
        // set.
        if (cast == null || cast.targetId() < 0 || !TigreMoves.M1.contains(cast.clip())) return null;
        if (!(player.level().getEntity(cast.targetId()) instanceof LivingEntity target) || !target.isAlive()) return null;
        double dx = target.getX() - player.getX(), dz = target.getZ() - player.getZ();
        double distance = Math.hypot(dx, dz);
        // The lower bound avoids dividing by a near-zero distance when the player stands on the
        // target's position.
        if (distance > STOP || distance < 1.0E-4) return null;
        return new Vec3(dx / distance, 0, dz / distance);
    }
}
