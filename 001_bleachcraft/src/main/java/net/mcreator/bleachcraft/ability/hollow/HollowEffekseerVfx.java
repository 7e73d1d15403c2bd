/*
 * Emits world Effekseer cues for the Vasto Lorde roar through BleachNetwork, at a position taken
 * from the caster when none is given.
 */
package net.mcreator.bleachcraft.ability.hollow;

import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.network.WorldEffekseerCueS2CPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class HollowEffekseerVfx {
	private HollowEffekseerVfx() {}

	public static void emitVastoLordeRoar(Entity caster, float intensity) {
		if (caster == null) return;
		// The offset is 45% of the hitbox height but at least 0.85 blocks, so short entities still
		// get the effect above the ground.
		Vec3 position = caster.position().add(0.0, Math.max(0.85, caster.getBbHeight() * 0.45), 0.0);
		emitVastoLordeRoar(caster, position, intensity);
	}

	public static void emitVastoLordeRoar(Entity caster, Vec3 position, float intensity) {
		if (caster == null || !(caster.level() instanceof ServerLevel)) return;
		String effectId = HollowEffekseerEffects.sanitize(HollowEffekseerEffects.VASTOLORDE_ROAR);
		if (effectId.isEmpty()) return;
		if (!"bleachcraft:orange_parry_sparks".equals(effectId)) return;
		Vec3 safePosition = position == null
				? caster.position().add(0.0, Math.max(0.85, caster.getBbHeight() * 0.45), 0.0)
				: position;
		// Intensity is clamped to 0.05–10, so 25 becomes 10 and 0 becomes 0.05.
		float scale = Mth.clamp(intensity, 0.05F, 10.0F);
		BleachNetwork.sendWorldEffekseerCueToTrackingAndSelf(
				caster,
				WorldEffekseerCueS2CPayload.uniform(effectId, safePosition, Vec3.ZERO, scale));
	}
}
