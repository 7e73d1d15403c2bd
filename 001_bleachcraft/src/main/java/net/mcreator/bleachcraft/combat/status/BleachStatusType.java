/*
 * Lists the status types, each with the string id stored in status entries and a category.
 * BleachStatusService finds entries by comparing these ids, so changing an id stops entries
 * already saved under the old id from matching their type.
 */
package net.mcreator.bleachcraft.combat.status;

public enum BleachStatusType {
	ROOT("root", BleachStatusCategory.COMBAT_DRIVEN),
	SILENCE("silence", BleachStatusCategory.COMBAT_DRIVEN),
	SLOW("slow", BleachStatusCategory.COMBAT_DRIVEN),
	FATIGUED("fatigued", BleachStatusCategory.COMBAT_DRIVEN),
	WEAKENED("weakened", BleachStatusCategory.COMBAT_DRIVEN),
	POISONED("poisoned", BleachStatusCategory.COMBAT_DRIVEN),
	DECAYING("decaying", BleachStatusCategory.COMBAT_DRIVEN),
	BLINDED("blinded", BleachStatusCategory.COMBAT_DRIVEN),
	DISORIENTED("disoriented", BleachStatusCategory.COMBAT_DRIVEN),
	SLOW_FALLING("slow_falling", BleachStatusCategory.COMBAT_DRIVEN),
	AIRBORNE_HOLD("airborne_hold", BleachStatusCategory.COMBAT_DRIVEN),
	REVEALED("revealed", BleachStatusCategory.COMBAT_DRIVEN),
	LETHAL_DOSAGE("lethal_dosage", BleachStatusCategory.ABILITY_STACK_DRIVEN),
	BLEEDING_PREY("bleeding_prey", BleachStatusCategory.ABILITY_STACK_DRIVEN),
	SENBONZAKURA_BLOOD_LOSS("senbonzakura_blood_loss", BleachStatusCategory.ABILITY_STACK_DRIVEN),
	SAKANADE_INVERTED_WORLD("sakanade_inverted_world", BleachStatusCategory.ABILITY_STACK_DRIVEN),
	MARKED("marked", BleachStatusCategory.ABILITY_STACK_DRIVEN),
	CUSTOM_STACK("custom_stack", BleachStatusCategory.ABILITY_STACK_DRIVEN);

	private final String id;
	private final BleachStatusCategory category;

	BleachStatusType(String id, BleachStatusCategory category) {
		this.id = id;
		this.category = category;
	}

	public String getId() {
		return id;
	}

	public BleachStatusCategory getCategory() {
		return category;
	}

	/**
	 * Maps a stored id back to its type with a linear search over the values. A null or unknown id
	 * yields CUSTOM_STACK rather than null, so callers get a type in every case.
	 */
	public static BleachStatusType byId(String id) {
		if (id == null)
			return CUSTOM_STACK;
		for (BleachStatusType type : values()) {
			if (type.id.equals(id))
				return type;
		}
		return CUSTOM_STACK;
	}
}
