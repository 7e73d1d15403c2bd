package net.mcreator.bleachcraft.inventory;

import net.mcreator.bleachcraft.souls.SoulItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;

/**
 * Rarity tiers for Bleach items, each with an ARGB colour for dark backgrounds
 * and one for light paper backgrounds.
 * <p>
 * The first four tiers mirror vanilla's {@link Rarity} scale.
 */
public enum BleachRarity {
	/**
	 * Each tier pairs the dark-background colour with the paper colour, both as opaque ARGB.
	 */
	COMMON(0xFFEEF1F5, 0xFF0A0C11),     // off-white / near-black
	UNCOMMON(0xFF7BE07B, 0xFF1E7F2C),   // light green / dark green
	RARE(0xFF5FB0FF, 0xFF1A5BC0),       // sky blue / dark blue
	EPIC(0xFFC08AFF, 0xFF7230C2),       // lavender / purple
	LEGENDARY(0xFFFFC23D, 0xFFA86400),  // gold / dark amber
	MYTHICAL(0xFFFF5C5C, 0xFFBE1A2B);   // coral / dark red

	/** ARGB colour used on dark backgrounds. */
	private final int colour;
	/** ARGB colour used on light paper backgrounds. */
	private final int paperColour;

	BleachRarity(int colour, int paperColour) {
		this.colour = colour;
		this.paperColour = paperColour;
	}

	public int colour() {
		return this.colour;
	}

	public int paperColour() {
		return this.paperColour;
	}

	public int colour(boolean onPaper) {
		return onPaper ? this.paperColour : this.colour;
	}

	/**
	 * Vanilla has no tier above EPIC, so null and any unmatched rarity fall back to COMMON;
	 * LEGENDARY and MYTHICAL are never produced here.
	 */
	public static BleachRarity of(Rarity rarity) {
		if (rarity == null) {
			return COMMON;
		}
		return switch (rarity) {
			case UNCOMMON -> UNCOMMON;
			case RARE -> RARE;
			case EPIC -> EPIC;
			default -> COMMON;
		};
	}

	/**
	 * Soul items take their rarity from their tier before the empty-stack check, so they never go
	 * through the vanilla mapping.
	 */
	public static BleachRarity of(ItemStack stack) {
		if (stack != null && stack.getItem() instanceof SoulItem soul) {
			return soul.tier().rarity();
		}
		return stack == null || stack.isEmpty() ? COMMON : of(stack.getRarity());
	}

	/** Rarity for a gear or weapon id or key. */
	public static BleachRarity ofGear(String rawIdOrKey) {
		return BleachGearRarities.of(rawIdOrKey);
	}
}
