package net.mcreator.bleachcraft.client.inventory;

/**
 * Decides whether a standard inventory screen that is opening gets redirected to the Bleach
 * inventory. Pressing the inventory key with Shift arms a short bypass that lets the vanilla
 * inventory open instead.
 */
final class BleachInventoryRedirectPolicy {

	static final int BYPASS_LIFETIME_TICKS = 2;

	enum OpeningDecision { IGNORE, OPEN_BLEACH_INVENTORY, ALLOW_VANILLA_INVENTORY }

	private int bypassTicksRemaining;

	/**
	 * A plain press disarms any pending bypass, so only a Shift press lets the next inventory
	 * screen through as vanilla.
	 */
	void onInventoryKeyPressed(boolean shiftDown) {
		if (shiftDown) armVanillaBypass();
		else clear();
	}

	void armVanillaBypass() {
		bypassTicksRemaining = BYPASS_LIFETIME_TICKS;
	}

	OpeningDecision onScreenOpening(boolean vanillaInventoryScreen) {
		if (!vanillaInventoryScreen) {
			// Any other screen invalidates an unused bypass.
			clear();
			return OpeningDecision.IGNORE;
		}
		// The bypass is consumed on use, so one Shift press lets exactly one vanilla inventory
		// through.
		if (bypassTicksRemaining > 0) {
			clear();
			return OpeningDecision.ALLOW_VANILLA_INVENTORY;
		}
		return OpeningDecision.OPEN_BLEACH_INVENTORY;
	}

	void tick() {
		// Counts down to zero and stops there; after two ticks without a matching screen the
		// bypass lapses.
		if (bypassTicksRemaining > 0) bypassTicksRemaining--;
	}

	void clear() {
		bypassTicksRemaining = 0;
	}

}
