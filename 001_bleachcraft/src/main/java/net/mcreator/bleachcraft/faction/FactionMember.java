package net.mcreator.bleachcraft.faction;

/**
 * Implemented by entities that take part in the faction system.
 */
public interface FactionMember {
	/**
	 * Should never return null; use FactionIdentity.NONE for an entity with no faction.
	 */
	FactionIdentity factionIdentity();

	/**
	 * The loyalty this entity counts as having toward its own main faction.
	 * Signed; defaults to 0.
	 */
	default int ownFactionLoyalty() {
		return 0;
	}
}
