package net.mcreator.bleachcraft.client.render.hozukimaru;

import java.util.HashMap;
import java.util.Map;

import net.mcreator.bleachcraft.ability.hozukimaru.HozukimaruFrame;
import net.mcreator.bleachcraft.ability.hozukimaru.HozukimaruLayout;

import org.jspecify.annotations.Nullable;

/**
 * Per-entity weapon points published by the spear renderer: the blade tip and
 * butt from the held item frame, and the sword center with a point above it.
 * Readers get copies, and only of points published within FRESH_TICKS.
 */
public final class HozukimaruWeaponPoints {

	/** Height above the center anchor, in model units, of the published center-top point. */
	static final double CENTER_TOP = 19.5;
	/** How many render ticks a published point stays readable. */
	static final double FRESH_TICKS = 3.0;
	/** Entries older than this many render ticks are evicted once the map holds more than 32. */
	static final double FORGET_TICKS = 200.0;

	/**
	 * Copies of one entity's fresh points; points that aren't fresh are null.
	 */
	public record Points(double[] tip, double[] butt, double[] center, double[] centerTop) {
		public boolean hasWeapon() { return tip != null && butt != null; }
		public boolean hasCenter() { return center != null && centerTop != null; }
	}

	/** Weapon and center points each keep their own publish time. */
	private static final class Entry {
		double[] tip;
		double[] butt;
		double[] center;
		double[] centerTop;
		/**
		 * Negative infinity keeps an unpublished half never fresh and lets an untouched entry be
		 * evicted.
		 */
		double weaponTicks = Double.NEGATIVE_INFINITY;
		double centerTicks = Double.NEGATIVE_INFINITY;
	}

	/** Keyed by entity id. */
	private static final Map<Integer, Entry> ENTRIES = new HashMap<>();

	private HozukimaruWeaponPoints() {}

	/** The points published within {@value #FRESH_TICKS} render ticks of
	 * renderTicks, or null when none are. */
	public static @Nullable Points of(int entityId, double renderTicks) {
		Entry e = ENTRIES.get(entityId);
		if (e == null) return null;
		// Absolute difference, so a point published at 100.0 is fresh for reads from 97.0 through
		// 103.0.
		boolean weapon = Math.abs(renderTicks - e.weaponTicks) <= FRESH_TICKS;
		boolean center = Math.abs(renderTicks - e.centerTicks) <= FRESH_TICKS;
		if (!weapon && !center) return null;
		// Clones keep callers from changing the stored arrays.
		return new Points(
				weapon ? e.tip.clone() : null, weapon ? e.butt.clone() : null,
				center ? e.center.clone() : null, center ? e.centerTop.clone() : null);
	}

	/** Publishes the spear's tip and butt from the held item frame. */
	static void publishHand(int entityId, HozukimaruFrame frame, double ticks) {
		HozukimaruLayout.Spear spec = HozukimaruLayout.spear();
		Entry e = entry(entityId, ticks);
		// Tip is the last layout offset plus y0 along the frame's y axis; butt is at y0 alone.
		e.tip = frame.at(0, spec.to()[spec.to().length - 1] + spec.y0(), 0);
		e.butt = frame.at(0, spec.y0(), 0);
		e.weaponTicks = ticks;
	}

	/** Publishes the sword center and the point CENTER_TOP above it. */
	static void publishCenter(int entityId, HozukimaruFrame anchor, double ticks) {
		Entry e = entry(entityId, ticks);
		// Stored as a copy so later writes to the frame's origin array don't reach the entry.
		e.center = anchor.origin().clone();
		e.centerTop = anchor.at(0, CENTER_TOP, 0);
		e.centerTicks = ticks;
	}

	private static Entry entry(int entityId, double ticks) {
		// Eviction runs only above 32 entries and keeps anything published within 200 ticks; it
		// precedes the lookup, so a stale entry for this id is replaced by an empty one.
		if (ENTRIES.size() > 32) ENTRIES.values().removeIf(e ->
				ticks - Math.max(e.weaponTicks, e.centerTicks) > FORGET_TICKS);
		return ENTRIES.computeIfAbsent(entityId, id -> new Entry());
	}

	public static void clear() { ENTRIES.clear(); }
}
