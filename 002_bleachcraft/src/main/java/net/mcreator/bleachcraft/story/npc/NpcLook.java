/*
 * Holds an immutable NPC appearance: face parts and colours, gear and rank text, weapon, hollow
 * hole and mask, aura and sheath colours, worn item names, squad, and a back-bow flag. The compact
 * constructor normalises nulls and negative squads. The shorter constructors default `squad` to 0
 * and `backBow` to false. `of` converts a `Maiden.Look`, and the helper methods derive yes/no
 * answers from the stored values.
 */
package net.mcreator.bleachcraft.story.npc;

import java.util.List;

import net.mcreator.bleachcraft.story.maiden.Maiden;

public record NpcLook(
		boolean female,
		int hair,
		int hairRgb,
		int eyes,
		int eyeRgb,
		int mouth,
		int marking,
		double markingSize,
		int skinRgb,

		String gear,
		Maiden.Look.Weapon weapon,
		String race,
		String rank,
		int hole,
		int mask,

		int reiatsuRgb,
		int sheatheBaseRgb,
		int sheatheHighlightRgb,
		int sheatheWrapRgb,

		List<String> worn,
		int wornStage,

		int squad,

		boolean backBow) {

	/**
	 * This sentinel marks a colour as unset. `of` fills the aura and sheath colours with it, and
	 * `ink` never counts it as dark.
	 */
	public static final int DEFAULT = -1;

	public NpcLook {
		gear = gear == null ? "" : gear;
		weapon = weapon == null ? Maiden.Look.Weapon.ZANPAKUTO : weapon;
		race = race == null ? "" : race;
		rank = rank == null ? "" : rank;
		// `List.copyOf` makes the stored list unmodifiable and independent of the caller's list;
		// it rejects null elements.
		worn = worn == null ? List.of() : List.copyOf(worn);
		// A negative squad is clamped, so -3 is stored as 0.
		squad = Math.max(0, squad);
	}

	public NpcLook(boolean female, int hair, int hairRgb, int eyes, int eyeRgb, int mouth, int marking, double markingSize, int skinRgb, String gear, Maiden.Look.Weapon weapon, String race, String rank, int hole, int mask, int reiatsuRgb, int sheatheBase, int sheatheHighlight, int sheatheWrap, List<String> worn, int wornStage, int squad) {
		this(female, hair, hairRgb, eyes, eyeRgb, mouth, marking, markingSize, skinRgb, gear, weapon, race, rank, hole, mask, reiatsuRgb, sheatheBase, sheatheHighlight, sheatheWrap, worn, wornStage, squad, false);
	}

	public NpcLook(boolean female, int hair, int hairRgb, int eyes, int eyeRgb, int mouth, int marking, double markingSize, int skinRgb, String gear, Maiden.Look.Weapon weapon, String race, String rank, int hole, int mask, int reiatsuRgb, int sheatheBase, int sheatheHighlight, int sheatheWrap, List<String> worn, int wornStage) {
		this(female, hair, hairRgb, eyes, eyeRgb, mouth, marking, markingSize, skinRgb, gear, weapon, race, rank, hole, mask, reiatsuRgb, sheatheBase, sheatheHighlight, sheatheWrap, worn, wornStage, 0, false);
	}

	public static NpcLook of(Maiden.Look look) {
		// The look is always female here. All four aura and sheath colours are `DEFAULT`, the worn
		// list is empty, `wornStage` and `squad` are zero, and `backBow` is set only for a Quincy
		// bow.
		return new NpcLook(true, look.hair(), look.hairRgb(), look.eyes(), look.eyeRgb(), look.mouth(), look.marking(), look.markingSize(), look.skinRgb(), look.gear(), look.weapon(), look.race(), look.rank(), look.hole(), look.mask(),
				DEFAULT, DEFAULT, DEFAULT, DEFAULT,
				List.of(), 0, 0, look.weapon() == Maiden.Look.Weapon.QUINCY_BOW);
	}

	public NpcLook withBackBow() {
		// Copies every field and forces `backBow` to true. It has no visible effect unless the
		// weapon is `QUINCY_BOW`, per `showsBackBow`.
		return new NpcLook(female, hair, hairRgb, eyes, eyeRgb, mouth, marking, markingSize, skinRgb, gear, weapon, race, rank, hole, mask, reiatsuRgb, sheatheBaseRgb, sheatheHighlightRgb, sheatheWrapRgb, worn, wornStage, squad, true);
	}

	public boolean showsBackBow() {
		// Both conditions are required, so a stray `backBow` flag on another weapon shows nothing.
		return weapon == Maiden.Look.Weapon.QUINCY_BOW && backBow;
	}

	public boolean silhouette() {
		// This is true only when skin, hair and eyes are all near-black.
		return ink(skinRgb) && ink(hairRgb) && ink(eyeRgb);
	}

	private static boolean ink(int rgb) {
		// Each channel must be 24 or less. For example, 0x101010 (16 each) counts as dark, while
		// 0x191010 (red 25) does not.
		return rgb != DEFAULT && ((rgb >> 16) & 0xFF) <= 24 && ((rgb >> 8) & 0xFF) <= 24 && (rgb & 0xFF) <= 24;
	}

	public boolean backSheath() {
		// A greatsword always uses the back sheath; a bow does only when `showsBackBow` holds.
		return showsBackBow() || weapon == Maiden.Look.Weapon.GREATSWORD;
	}

}
