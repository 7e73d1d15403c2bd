package net.mcreator.bleachcraft.combat.mode;

/** Player transformation forms and whether they boost the primary ability slots. */
public enum TransformationMode {
	/**
	 * true marks modes whose primary slots get the damage multiplier.
	 */
	BANKAI(true),
	VOLLSTANDIG(true),
	RESURRECCION(false);

	private final boolean boostsPrimarySlots;

	TransformationMode(boolean boostsPrimarySlots) {
		this.boostsPrimarySlots = boostsPrimarySlots;
	}

	public boolean boostsPrimarySlots() {
		return boostsPrimarySlots;
	}
}
