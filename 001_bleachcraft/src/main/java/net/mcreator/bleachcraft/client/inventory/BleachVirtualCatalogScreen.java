/*
 * Catalog screen whose grid actions become inventory action payloads: granting sends CATALOG_GRANT
 * and deleting sends DELETE_ITEM, each with open_screen false. Icons are drawn through
 * BleachItemIcons. Two element items are drawn with textures chosen by the player's race, and gear
 * is drawn with its card for the player's gender.
 */
package net.mcreator.bleachcraft.client.inventory;

import net.mcreator.bleachcraft.client.elementroll.ElementBagIcon;
import net.mcreator.bleachcraft.client.menu.BleachCatalogScreen;
import net.mcreator.bleachcraft.client.menu.ElementRollClient;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.inventory.BleachVirtualItemCatalog;
import net.mcreator.bleachcraft.network.BleachInventoryActionPayload;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/**
 * Catalog grid that grants or deletes entries through inventory actions.
 */
public final class BleachVirtualCatalogScreen extends BleachCatalogScreen {
	public BleachVirtualCatalogScreen(CompoundTag snapshot, String message) { super(snapshot, message); }

	@Override
	protected void sendGrant(BleachVirtualItemCatalog.Entry entry, int amount) {
		// The grant carries the entry key as item_id and the requested amount as count.
		CompoundTag arguments = new CompoundTag();
		arguments.putString("item_id", entry.getKey());
		arguments.putInt("count", amount);
		arguments.putBoolean("open_screen", false);
		BleachInventoryClient.sendAction(BleachInventoryActionPayload.Action.CATALOG_GRANT, arguments);
	}

	@Override
	protected void sendDelete(BleachVirtualItemCatalog.Entry entry) {
		CompoundTag arguments = new CompoundTag();
		// Gear entries are deleted as owned gear and all other entries as virtual items; the
		// catalog flag marks the request as coming from this screen.
		arguments.putString("kind", entry.isGear() ? "GEAR_OWNED" : "VIRTUAL");
		arguments.putString("key", entry.getKey());
		arguments.putBoolean("catalog", true);
		arguments.putBoolean("open_screen", false);
		BleachInventoryClient.sendAction(BleachInventoryActionPayload.Action.DELETE_ITEM, arguments);
	}

	@Override
	protected void drawEntryIcon(GuiGraphicsExtractor graphics, BleachVirtualItemCatalog.Entry entry, float x, float y, float size) {
		// The element reroll and element bag icons depend on the client's race. When no texture is
		// found for that race, both fall through to the generic icon path.
		if ("item:element_reroll".equals(entry.getKey())) {
			Identifier reroll = ElementRollClient.icon(ElementRollClient.race());
			if (reroll != null) { BleachItemIcons.drawTexture(graphics, reroll, 18, 18, x, y, size); return; }
		}
		if ("item:element_bag".equals(entry.getKey())) {
			Identifier bag = ElementBagIcon.icon(ElementRollClient.race());
			if (bag != null) { BleachItemIcons.drawTexture(graphics, bag, 18, 18, x, y, size); return; }
		}
		// When an icon item stack is present, draw uses it and ignores the texture below.
		ItemStack stack = BleachInventoryEntries.itemStack(entry.getIconItemId());
		// A gear entry whose gender-specific card cannot be found falls back to the entry's own
		// sprite.
		Identifier texture = entry.isGear() ? BleachItemIcons.gearCard(entry.getKey(), isFemale()) : entry.getSprite();
		if (texture == null) texture = entry.getSprite();
		BleachItemIcons.draw(graphics, font, stack, texture, entry.getDisplayName(), x, y, size);
	}

	private boolean isFemale() {
		// Without a client or player, for example before a world is joined, gear cards use the
		// male variant.
		if (minecraft == null || minecraft.player == null) return false;
		AppearanceVariables appearance = AppearanceVariables.get(minecraft.player);
		// Any gender value other than "female", ignoring case, including a missing appearance,
		// counts as not female.
		return appearance != null && "female".equalsIgnoreCase(appearance.Gender);
	}
}
