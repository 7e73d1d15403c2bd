package net.mcreator.bleachcraft.ability.arrancar;

import java.util.Set;

import net.mcreator.bleachcraft.movement.AirWalkHandler;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Server-authoritative body-lock for the Resurreccion release window: keeps the
 * player still at the position where the release began, stored in persistent data.
 */
public final class ResurreccionReleaseHold {
    /**
     * The anchor is kept in persistent data. NBT_Y doubles as the marker that a hold is in
     * progress.
     */
    private static final String NBT_X = "bc_res_hold_x";
    private static final String NBT_Y = "bc_res_hold_y";
    private static final String NBT_Z = "bc_res_hold_z";
    private static final String NBT_FLOAT = "bc_res_hold_float";

    private ResurreccionReleaseHold() {}

    /**
     * Anchor the player AT THEIR CURRENT POSITION for the duration.
     *
     * <p>Airborne or air-walking players are floated on NoGravity so they keep their
     * altitude; grounded players keep gravity. Whatever state they came from is
     * restored at {@link #end}.
     */
    public static void begin(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        data.putDouble(NBT_X, player.getX());
        data.putDouble(NBT_Y, player.getY());
        data.putDouble(NBT_Z, player.getZ());
        // Players who are off the ground or air-walking are held without gravity. Grounded players
        // keep gravity, and the hold still pins them in place.
        data.putBoolean(NBT_FLOAT, !player.onGround() || AirWalkHandler.isAirWalking(player));
        tick(player);
    }

    /**
     * Zero the player's velocity and fall distance and slide them back to the anchor
     * if they were pushed away from it.
     */
    public static void tick(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        if (data.getBooleanOr(NBT_FLOAT, false)) player.setNoGravity(true);
        player.setDeltaMovement(Vec3.ZERO);
        player.fallDistance = 0.0;
        player.hurtMarked = true; // push position + zeroed velocity to the client now
        // Without an anchor (no begin, or after end), only the motion freeze applies.
        if (!data.contains(NBT_Y) || !(player.level() instanceof ServerLevel level)) return;
        double x = data.getDoubleOr(NBT_X, player.getX());
        double y = data.getDoubleOr(NBT_Y, player.getY());
        double z = data.getDoubleOr(NBT_Z, player.getZ());
        // 0.0004 is the squared distance, so the threshold is 0.02 blocks, about 2 cm.
        if (player.distanceToSqr(x, y, z) > 0.0004) { // pushed ~2cm+: slide back
            // The empty relative-flag set makes this an absolute teleport. The current rotation is
            // kept.
            player.teleportTo(level, x, y, z, Set.of(), player.getYRot(), player.getXRot(), false);
            player.setDeltaMovement(Vec3.ZERO);
        }
    }

    /** Clear the motion lock and restore the player's pre-release state. */
    public static void end(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        // Returns early when no hold was started, so a repeated end call does nothing.
        if (!data.contains(NBT_Y)) return;
        boolean floated = data.getBooleanOr(NBT_FLOAT, false);
        double y = data.getDoubleOr(NBT_Y, player.getY());
        data.remove(NBT_X);
        data.remove(NBT_Y);
        data.remove(NBT_Z);
        data.remove(NBT_FLOAT);
        // Grounded holds never changed gravity, so there is nothing more to restore.
        if (!floated) return;
        player.setNoGravity(false);
        player.fallDistance = 0.0;
        // An air-walking player goes back to air walking at the anchored height.
        if (player.isAlive() && AirWalkHandler.isAirWalking(player)) {
            // The anchored Y is read before the keys are removed, so air walking resumes at the
            // height where the hold began.
            AirWalkHandler.enableAirWalk(player, y);
        }
    }
}
