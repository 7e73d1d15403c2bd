package net.mcreator.bleachcraft.client.inventory;

/** Tracks the last observed player and level instances to detect a session change. */
final class BleachInventorySessionIdentity {

	private Object playerIdentity;
	private Object levelIdentity;
	private boolean observed;

	/** @return true when both are present and differ from the last observed player/level pair. */
	boolean observe(Object player, Object level) {
		// A missing player or level leaves the last observed pair untouched and reports no change.
		if (player == null || level == null) return false;
		// Compares by reference, so an equal but newly created player or level still counts as a
		// session change.
		if (observed && playerIdentity == player && levelIdentity == level) return false;
		playerIdentity = player;
		levelIdentity = level;
		observed = true;
		return true;
	}

	void reset() {
		playerIdentity = null;
		levelIdentity = null;
		observed = false;
	}

}
