package net.mcreator.bleachcraft.story.arcs.inner;

import net.mcreator.bleachcraft.entity.yume.YumeZanpakuto;
import net.mcreator.bleachcraft.inventory.BleachInventoryService;
import net.mcreator.bleachcraft.server.AwakenServerHandler;
import net.mcreator.bleachcraft.story.npc.NpcLook;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * The spirit's look: an {@link NpcLook} re-tinted to the spirit's colours,
 * and the shikai sword it carries.
 */
public final class SpiritLooks {
	private SpiritLooks() {
	}

	/**
	 * Re-tints {@code base} with the identity's colours: hair and sheathe base
	 * take the tint, eyes and reiatsu take the reiatsu colour. Returns
	 * {@code base} unchanged when either argument is null.
	 */
	public static NpcLook dress(NpcLook base, SpiritIdentity identity) {
		if (base == null || identity == null) {
			return base;
		}
		// Arguments are positional. The third (hair colour) and the sheathe base take the tint.
		// The fifth (eye colour) and the reiatsu slot take the reiatsu colour. Every other field
		// comes from base.
		return new NpcLook(base.female(), base.hair(), identity.tintRgb(),
				base.eyes(), identity.reiatsuRgb(),
				base.mouth(), base.marking(), base.markingSize(),
				base.skinRgb(),
				base.gear(), base.weapon(), base.race(), base.rank(),
				base.hole(), base.mask(), identity.reiatsuRgb(), identity.tintRgb(),
				base.sheatheHighlightRgb(), base.sheatheWrapRgb(),
				base.worn(), base.wornStage(), base.squad(), base.backBow());
	}

	/**
	 * The shikai form of {@code sealed} for the element; falls back to the
	 * built-in spirit sword when none can be built.
	 */
	public static ItemStack shikaiSword(ItemStack sealed, String element) {
		// The element is normalized first, into the same slug form the identity table uses.
		ItemStack out = AwakenServerHandler.shikaiStack(sealed, SpiritIdentity.normalize(element));
		return out.isEmpty() ? YumeZanpakuto.create() : out;
	}

	/** The shikai form of the player's weapon-slot blade. */
	public static ItemStack shikaiSword(ServerPlayer player, String element) {
		return shikaiSword(BleachInventoryService.getWeaponSlot(player), element);
	}
}
