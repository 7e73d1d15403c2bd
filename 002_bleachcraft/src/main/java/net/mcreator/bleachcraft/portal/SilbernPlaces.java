/*
 * Records which named Silbern places a Quincy player has reached by storing one boolean per place
 * id in a compound in the player's persistent data. A server-side tick handler runs once every 20
 * ticks while the player is in Silbern and marks every place whose spot is within 24 blocks
 * horizontally. mask returns 0 unless the player is an unlocked Quincy; otherwise it returns the
 * OFFERED bit plus one bit per open place, so "offered but nothing open" can be told apart from
 * "not offered".
 */
package net.mcreator.bleachcraft.portal;

import net.mcreator.bleachcraft.story.silbern.SilbernSpots;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "bleachcraft")
public final class SilbernPlaces {
	public static final double REACH = 24.0;
	private static final String KEY = "bc_silbern_places";
	private static final int CHECK_TICKS = 20;
	/**
	 * Bit 30 lies above the place bits, which use enum ordinals 0 to 12.
	 */
	public static final int OFFERED = 1 << 30;

	/**
	 * Ordinal order defines the bit positions in mask, so reordering or inserting constants
	 * changes what existing masks mean.
	 */
	public enum Place {
		GATE("gate", "Gate", new SilbernSpots.Spot(1, 1519, 180F)),
		QUILGE_HALL("quilge_hall", "Quilge Hall", SilbernSpots.QUILGE_HALL),
		FORUM("forum", "Forum", SilbernSpots.FORUM_GROUNDS),
		ASKIN("askin", "Askin", SilbernSpots.ASKIN_DOOR),
		BAZZ_B("bazz_b", "Bazz-B Court", SilbernSpots.BAZZ_B_COURT),
		CASTLE_DOOR("castle_door", "Castle Door", new SilbernSpots.Spot(-29, 222, 180F)),
		COURTYARD("courtyard", "Courtyard", new SilbernSpots.Spot(0, 5, 0F)),
		INN("inn", "Inn", SilbernSpots.TOBIAS_INN),
		MILA_HOUSE("mila_house", "Mila House", SilbernSpots.MILA_HOUSE),
		NORTH("north", "North Towers", SilbernSpots.BAMBIETTA_NORTH),
		EAST("east", "East Quarter", SilbernSpots.CANDICE_EAST),
		REGISTRAR("registrar", "Registrar", new SilbernSpots.Spot(-112, 1703, 0F)),
		ARENA("arena", "Arena", new SilbernSpots.Spot(-112, 1744, 0F));

		public final String id;
		public final String label;
		public final SilbernSpots.Spot spot;

		Place(String id, String label, SilbernSpots.Spot spot) {
			this.id = id;
			this.label = label;
			this.spot = spot;
		}

		/**
		 * This is a linear scan over the constants, and an unknown id returns null.
		 */
		public static Place byId(String id) {
			for (Place p : values()) if (p.id.equals(id)) return p;
			return null;
		}
	}

	private SilbernPlaces() {
	}

	/**
	 * When the key is absent, the empty compound is stored first so that later writes to it
	 * persist.
	 */
	private static CompoundTag tag(ServerPlayer player) {
		var data = player.getPersistentData();
		var tag = data.getCompoundOrEmpty(KEY);
		if (!data.contains(KEY)) data.put(KEY, tag);
		return tag;
	}

	public static boolean isOpen(ServerPlayer player, Place place) {
		// unlockedAll opens every place regardless of the stored flags.
		return DimensionUnlocks.unlockedAll(player) || tag(player).getBooleanOr(place.id, false);
	}

	public static int mask(ServerPlayer player) {
		if (!DimensionUnlocks.isQuincy(player) ||
				!DimensionUnlocks.isUnlocked(player, DimensionUnlocks.Destination.SILBERN)) return 0;
		int mask = OFFERED;
		for (Place p : Place.values()) if (isOpen(player, p)) mask |= 1 << p.ordinal();
		return mask;
	}

	@SubscribeEvent
	public static void onPlayerTick(net.neoforged.neoforge.event.tick.PlayerTickEvent.Post event) {
		// The modulo check selects tick 11 of each 20-tick cycle, so the scan runs once per second
		// per player.
		if (!(event.getEntity() instanceof ServerPlayer player) || player.tickCount % CHECK_TICKS != 11) return;
		if (!BleachDimensions.SILBERN.equals(player.level().dimension()) || !DimensionUnlocks.isQuincy(player)) return;
		CompoundTag tag = null;
		double reach2 = REACH * REACH;
		for (Place p : Place.values()) {
			// Only horizontal distance to the block centre counts, and Y is ignored. For example,
			// GATE's centre is (1.5, 1519.5); a player at x 20, z 1519.5 has dx 18.5, giving
			// 342.25, which is within 576, so GATE is marked.
			double dx = player.getX() - (p.spot.x() + 0.5), dz = player.getZ() - (p.spot.z() + 0.5);
			if (dx * dx + dz * dz > reach2) continue;
			// The compound is fetched lazily so players near no place never get one created.
			if (tag == null) tag = tag(player);
			tag.putBoolean(p.id, true);
		}
	}
}
