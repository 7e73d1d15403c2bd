/*
 * Sends spark-effect payloads from the server to clients, and answers whether an entity or race
 * string counts as quincy. The full emit overload checks its inputs, flattens the direction onto
 * the horizontal plane, reads the primary reiatsu colour from the colour source's appearance data
 * and broadcasts to everyone tracking the owner plus the owner.
 */
package net.mcreator.bleachcraft.movement;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.RaceStateResolver;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.network.HirenkyakuPayload;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/** Server-side entry point for rendering Hirenkyaku sparks on nearby clients. */
public final class HirenkyakuVfx {
    private HirenkyakuVfx() {}

    /**
     * Non-players always return false, as does a player with no variables.
     */
    public static boolean isQuincy(LivingEntity owner) {
        if (!(owner instanceof Player player)) {
            return false;
        }

        BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
        // The effective race comes from Race, Rank and ArrancarStage together, so the stored Race
        // string alone does not decide the result.
        return variables != null && "quincy".equals(RaceStateResolver.resolveEffectiveRace(
            variables.Race, variables.Rank, variables.ArrancarStage));
    }

    public static boolean isQuincyRace(String race) {
        // Only normalises the raw string, with no rank or stage adjustment.
        return "quincy".equals(RaceStateResolver.normalizeRace(race));
    }

    /**
     * The owner also supplies the colour.
     */
    public static void emit(LivingEntity owner, Vec3 origin, Vec3 direction, boolean burst, int delayTicks) {
        emit(owner, owner, origin, direction, burst, delayTicks);
    }

    /**
     * Sends a Hirenkyaku particle payload to clients tracking the owner, and to the owner itself.
     *
     * @param owner      the entity the spark belongs to
     * @param colourFrom the entity whose AppearanceVariables supply the reiatsu colour;
     *                   falls back to {@code owner} when null
     */
    public static void emit(LivingEntity owner,
                            LivingEntity colourFrom,
                            Vec3 origin,
                            Vec3 direction,
                            boolean burst,
                            int delayTicks) {
        // Defaulted before the owner null check, so a null owner still returns below.
        if (colourFrom == null) {
            colourFrom = owner;
        }
        // Client-side calls and non-finite vectors do nothing, so payloads only leave the server.
        if (owner == null || owner.level().isClientSide() || origin == null || !origin.isFinite()
            || direction == null || !direction.isFinite()) {
            return;
        }

        // The vertical component is dropped and the result is not normalised, so its magnitude is
        // kept; a straight-up (0,1,0) direction collapses to zero here.
        Vec3 horizontal = new Vec3(direction.x, 0.0D, direction.z);
        if (horizontal.lengthSqr() < 1.0E-8D) {
            // The fallback is unit length: yaw 0 gives (0,0,1) and yaw 90 gives (-1,0,0); a
            // non-finite rotation counts as 0.
            double yaw = Math.toRadians(Float.isFinite(owner.getYRot()) ? owner.getYRot() : 0.0F);
            horizontal = new Vec3(-Math.sin(yaw), 0.0D, Math.cos(yaw));
        }

        // Read from colourFrom, not necessarily the owner.
        int color = AppearanceVariables
                        .get(colourFrom)
                        .getReiatsuVisualProfile()
                        .primaryColor()
                        .rgb();
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(owner,
            new HirenkyakuPayload(owner.getId(), origin, horizontal, color, burst, delayTicks));
    }
}
