/*
 * Broadcasts a fired bow shot from the server to the shooter and to every player tracking it. The
 * shot is tinted with the shooter's primary reiatsu color.
 */
package net.mcreator.bleachcraft.combat;

import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.network.QuincyBowShotPayload;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

public final class QuincyBowShotVfx {
	private QuincyBowShotVfx() {
	}

	public static void emit(LivingEntity shooter, Vec3 origin, Vec3 direction) {
		// Returns without sending on the client, or when either vector is null, non-finite or near
		// zero, because the payload needs a usable origin and direction.
		if (shooter == null || shooter.level().isClientSide() || origin == null || !origin.isFinite() || direction == null || !direction.isFinite() || direction.lengthSqr() < 1.0E-8)
			return;
		int color = AppearanceVariables.get(shooter).getReiatsuVisualProfile().primaryColor().rgb();
		QuincyBowShotPayload payload = new QuincyBowShotPayload(shooter.getId(), origin, direction, color);
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(shooter, payload);
	}
}
