/*
 * Broadcasts a spirit-bow summon or dismiss effect from the server to the owner and to players
 * tracking it. It does this only for the four bleachcraft bow ids that supports accepts. The
 * effect starts just ahead of the owner's eyes, along the look direction, and carries the owner's
 * primary reiatsu color.
 */
package net.mcreator.bleachcraft.combat;

import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.inventory.BleachInventoryWhitelist;
import net.mcreator.bleachcraft.network.QuincyBowSummonPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

public final class QuincyBowSummonVfx {
	private QuincyBowSummonVfx() {
	}

	/**
	 * Both namespace and path must match, so a null id, or a bow path under another namespace,
	 * returns false.
	 */
	public static boolean supports(Identifier weapon) {
		if (weapon == null || !"bleachcraft".equals(weapon.getNamespace()))
			return false;
		return switch (weapon.getPath()) {
			case "bow_spirit_default", "bow_spirit_longbow", "bow_spirit_spiderweb", "bow_spirit_x_bow" -> true;
			default -> false;
		};
	}

	public static void emit(LivingEntity owner, ItemStack weapon, boolean summoning) {
		if (owner == null || owner.level().isClientSide() || weapon == null || weapon.isEmpty()
				|| !supports(BleachInventoryWhitelist.itemId(weapon)))
			return;
		Vec3 look = owner.getLookAngle();
		if (!look.isFinite() || look.lengthSqr() < 1.0E-8)
			return;
		// The look vector was only checked to be nonzero, so it is normalized here. That makes the
		// 0.8 scale below exactly 0.8 blocks ahead.
		Vec3 direction = look.normalize();
		// Slightly below eye level, pushed forward along the look direction
		Vec3 origin = owner.getEyePosition().add(0.0, -0.35, 0.0).add(direction.scale(0.8));
		// The summoning flag passes through unchanged, so one payload type carries both the appear
		// and the vanish effect.
		int rgb = AppearanceVariables.get(owner).getReiatsuVisualProfile().primaryColor().rgb();
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(owner,
				new QuincyBowSummonPayload(owner.getId(), origin, direction, rgb, summoning));
	}
}
