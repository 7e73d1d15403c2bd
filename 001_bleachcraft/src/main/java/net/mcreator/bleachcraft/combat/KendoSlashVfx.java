/*
 * Sends a slash visual payload from the server to the owner and every player tracking it.
 */
package net.mcreator.bleachcraft.combat;

import net.mcreator.bleachcraft.network.KendoSlashPayload;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

public final class KendoSlashVfx {

	/**
	 * Roll and mirror presets for two strike cuts, in the form emit takes.
	 */
	public static final float STRIKE_CUT_1_ROLL = -48.13F;
	public static final float STRIKE_CUT_2_ROLL = -131.87F;

	public static final boolean STRIKE_CUT_1_MIRROR = false;
	public static final boolean STRIKE_CUT_2_MIRROR = true;

	static final double FORWARD = 3.0;

	private KendoSlashVfx() {
	}

	public static void emit(LivingEntity owner, float rollDegrees, float scale, boolean mirror) {
		if (owner == null || owner.level().isClientSide())
			return;

		Vec3 look = owner.getLookAngle();
		// A non-finite or zero look vector cannot be normalised, so nothing is sent.
		if (!look.isFinite() || look.lengthSqr() < 1.0e-8)
			return;
		look = look.normalize();

		float clamped = Math.clamp(scale, 0.25F, 3.0F);

		// Each scale unit above 1 adds 0.6 blocks, e.g. scale 2 puts the origin 3.6 ahead of the
		// eyes.
		Vec3 origin = owner.getEyePosition().add(look.scale(FORWARD + (clamped - 1.0F) * 0.6));

		PacketDistributor.sendToPlayersTrackingEntityAndSelf(owner, new KendoSlashPayload(origin, look, rollDegrees, clamped, mirror));
	}
}
