/*
 * Item class for tailored-gear tokens. Its name and tooltip come from the catalog entry for the
 * gear id read by ReishiTailoring.gearOf. A token whose id is unknown to the catalog shows the
 * default item name and adds no tooltip line.
 */
package net.mcreator.bleachcraft.gear.tailoring;

import java.util.function.Consumer;

import net.mcreator.bleachcraft.gear.BleachWearableCatalog;
import net.mcreator.bleachcraft.inventory.BleachGearRarities;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

/**
 * A token for one wearable piece. Once it sits in a player's inventory or on the cursor, it is
 * turned into that piece in the Gear pool.
 */
public class TailoredGearItem extends Item {
	public TailoredGearItem(Properties properties) {
		super(properties);
	}

	/**
	 * The name is coloured by the piece's rarity. Masking with 0xFFFFFF keeps the low 24 bits, so
	 * a colour of 0xFF55FF55 becomes 0x55FF55.
	 */
	@Override
	public Component getName(ItemStack stack) {
		BleachWearableCatalog.Wearable wearable = BleachWearableCatalog.get(ReishiTailoring.gearOf(stack));
		if (wearable == null) {
			return super.getName(stack);
		}
		return Component.literal(wearable.displayName())
				.withColor(BleachGearRarities.of(wearable.id()).colour() & 0xFFFFFF);
	}

	@Override
	public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
			Consumer<Component> builder, TooltipFlag flag) {
		// Unrecognised tokens get no extra line.
		BleachWearableCatalog.Wearable wearable = BleachWearableCatalog.get(ReishiTailoring.gearOf(stack));
		if (wearable == null) {
			return;
		}
		// A single gray line: the slot's display name followed by " - goes to your gear".
		builder.accept(Component.literal(wearable.slot().displayName() + " - goes to your gear")
				.withStyle(ChatFormatting.GRAY));
	}
}
