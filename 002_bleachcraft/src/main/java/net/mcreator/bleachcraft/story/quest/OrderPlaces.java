package net.mcreator.bleachcraft.story.quest;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Fixed places where an order's dialog node may stand: grounds (a point with a facing and a
 * radius) and areas (a point with a spread).
 */
public final class OrderPlaces {

	/**
	 * A nonzero {@code spread} marks an area; a ground's is {@code 0}.
	 */
	public record Place(String id, String dimension, int x, int z, float yaw, int radius, int spread,
			String name) {
		/**
		 * Grounds are built with spread 0 and areas with spread 160.
		 */
		public boolean area() {
			return spread > 0;
		}
	}

	public static final String SOUL_SOCIETY = "bleachcraft:soul_society";
	public static final String SILBERN = "bleachcraft:silbern";

	/**
	 * Insertion order is kept, so all() lists places as declared. Re-using an id replaces the
	 * entry but keeps its first position.
	 */
	private static final Map<String, Place> PLACES = new LinkedHashMap<>();

	static {
		// Seireitei grounds.
		ground("seireitei_eleventh_yard", SOUL_SOCIETY, -786, 22, 324, 14);
		ground("seireitei_onmitsukido_grounds", SOUL_SOCIETY, -96, -961, 357, 14);
		ground("seireitei_kido_range", SOUL_SOCIETY, 571, -729, 17, 18);
		ground("seireitei_fifth_court", SOUL_SOCIETY, 35, -529, 1, 14);
		ground("seireitei_sixth_halls", SOUL_SOCIETY, -474, -880, 347, 14);
		ground("seireitei_relief_garden", SOUL_SOCIETY, 219, 626, 25, 16);
		ground("seireitei_ninth_yard", SOUL_SOCIETY, 612, 355, 39, 16);
		ground("seireitei_thirteenth_park", SOUL_SOCIETY, -790, -310, 331, 16);
		ground("seireitei_first_approach", SOUL_SOCIETY, 0, 463, 0, 16);

		for (String p : new String[] { "rukongai_west", "rukongai_north", "rukongai_east" }) {
			// Resolves to west (-1480, 0), east (1480, 0) and north (0, -1480).
			area(p, SOUL_SOCIETY, p.equals("rukongai_west") ? -1480 : (p.equals("rukongai_east") ? 1480 : 0),
					p.equals("rukongai_north") ? -1480 : 0, 160);
		}

		// Silbern grounds.
		ground("silbern_forum_drill", SILBERN, -20, 1000, 358.0f, 14);
		ground("silbern_avenue_range", SILBERN, 0, 700, 0, 18);
		ground("silbern_bazz_court", SILBERN, -247, 915, 338.0f, 14);
		ground("silbern_askin_workshop", SILBERN, -107, 883, 350.0f, 14);
		ground("silbern_jagdarmee_hall", SILBERN, -23, 1437, 344.0f, 16);
		ground("silbern_north_quarter", SILBERN, 63, -958, 1, 16);
		ground("silbern_east_district", SILBERN, 1104, 763, 56.0f, 16);
		ground("silbern_west_quarter", SILBERN, -554, 8, 340.0f, 14);
		ground("silbern_castle_approach", SILBERN, 0, 260, 0, 18);

		// Gate and ward grounds.
		ground("seireitei_west_gate", SOUL_SOCIETY, -1100, 0, 315, 16);
		ground("seireitei_north_gate", SOUL_SOCIETY, 0, -1100, 0, 16);
		ground("seireitei_east_gate", SOUL_SOCIETY, 1100, 3, 45, 16);
		ground("seireitei_southeast_ward", SOUL_SOCIETY, 630, 630, 53, 16);
		ground("seireitei_southwest_ward", SOUL_SOCIETY, -424, 424, 328, 16);

		ground("silbern_west_ward", SILBERN, -949, 0, 328, 16);
		ground("silbern_northwest_ward", SILBERN, -620, -658, 344, 16);
		ground("silbern_northeast_ward", SILBERN, 645, -660, 16, 16);
		ground("silbern_east_ward", SILBERN, 1121, 3, 36, 16);
		ground("silbern_southwest_ward", SILBERN, -632, 636, 324, 16);
	}

	private OrderPlaces() {
	}

	private static void ground(String id, String dim, int x, int z, float yaw, int radius) {
		PLACES.put(id, new Place(id, dim, x, z, yaw, radius, 0, nameKey(id)));
	}

	private static void area(String id, String dim, int x, int z, int spread) {
		// Areas always get yaw 0 and radius 10.
		PLACES.put(id, new Place(id, dim, x, z, 0, 10, spread, nameKey(id)));
	}

	public static String nameKey(String id) {
		return "order.bleachcraft.place." + id;
	}

	public static @Nullable Place get(@Nullable String id) {
		return id == null ? null : PLACES.get(id);
	}

	public static List<Place> all() {
		// Returns an unmodifiable snapshot.
		return List.copyOf(PLACES.values());
	}

	/**
	 * The spot of member {@code index} of {@code count} in a line standing in front of the place,
	 * along its yaw, spaced sideways and kept within the place's radius.
	 */
	public static double[] lineSpot(Place place, int index, int count) {
		// Yaw 0 faces +Z, so the forward vector is (0, 1) and the sideways vector is (-1, 0).
		double rad = Math.toRadians(place.yaw());
		double fx = -Math.sin(rad);
		double fz = Math.cos(rad);
		double rx = -fz;
		double rz = fx;
		// Members are centred on the place, 2.4 apart. For example, with count 3 the lateral
		// offsets are -2.4, 0 and 2.4.
		double lateral = (index - (count - 1) / 2.0) * 2.4;
		// The ends sit nearer the point than the middle: 3.0 ahead in the centre, 2.4 at lateral
		// ±2.4.
		double ahead = 3.0 - Math.abs(lateral) * 0.25;
		// Pull the spot in so it stays a few blocks inside the radius.
		double reach = Math.max(2.0, place.radius() - 3.0);
		double magnitude = Math.hypot(lateral, ahead);
		if (magnitude > reach) {
			// Both components are scaled by the same factor, so the direction is kept and only the
			// distance shrinks.
			double scale = reach / magnitude;
			lateral *= scale;
			ahead *= scale;
		}
		// The +0.5 puts the spot at the block centre.
		return new double[] { place.x() + 0.5 + rx * lateral + fx * ahead,
				place.z() + 0.5 + rz * lateral + fz * ahead };
	}
}
