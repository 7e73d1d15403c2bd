package net.mcreator.bleachcraft.client.mount.display;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The numeric inputs to {@link SubmarineGlassDisplayPainter} for a single repaint.
 */
public record SubmarineGlassDisplayReadings(
		double now,
		double depth,
		int maxDepth,
		double depthRate,
		int overDepthTicks,
		int air,
		int airCapacity,
		boolean submerged,
		double surfacedAt,
		float hull,
		float maxHull,
		double lastHit,
		double heading,
		List<SubmarineGlassDisplayReadings.Contact> contacts) {
	public record Contact(int id, boolean large, double right, double up, double forward, double range, double bearing) {}

	/** Proximity thresholds in blocks; the nearest contact lights one mark for each it is within. */
	public static final double[] PROXIMITY_RANGES = {16.0, 10.0, 5.0};

	/** Air left, in ticks, at or below which the low-air alert shows. */
	public static final int LOW_AIR_TICKS = 60 * 20;

	/** Sonar range in blocks. */
	public static final double SONAR_RANGE = 48.0;

	public enum Level {
		CAUTION,
		DANGER,
		PROXIMITY
	}

	/** One alert line; {@code PROXIMITY} carries one {@code !} per mark. */
	public record Alert(String text, Level level, int marks) {}

	/** Compass heading in degrees, 0 being north. */
	public static double heading(float yaw) {
		// Yaw 0 gives heading 180, so adding 180 turns yaw into a heading with 0 at north; the
		// sign fix maps negatives, e.g. yaw -270 gives -90, then 270.
		double heading = (yaw + 180.0) % 360.0;
		return heading < 0.0 ? heading + 360.0 : heading;
	}

	/**
	 * Turns a world offset {@code dx, dy, dz} into the boat's frame for the given yaw.
	 */
	public static Contact relative(
			int id, boolean large, double dx, double dy, double dz, float yaw) {
		double rad = Math.toRadians(yaw);
		// Projects the offset onto the boat's facing direction (-sin yaw, cos yaw); right is the
		// perpendicular.
		double forward = -dx * Math.sin(rad) + dz * Math.cos(rad);
		double right = -dx * Math.cos(rad) - dz * Math.sin(rad);
		return new Contact(
				id, large, right, dy, forward, Math.hypot(right, forward), Math.toDegrees(Math.atan2(right, forward)));
	}

	/** Marks lit for the nearest of these contacts, 0..{@code PROXIMITY_RANGES.length}. */
	public static int proximity(List<Contact> contacts) {
		// With no contacts nearest stays infinite and no marks light.
		double nearest = Double.POSITIVE_INFINITY;
		for (Contact contact : contacts) nearest = Math.min(nearest, contact.range());
		int marks = 0;
		// Thresholds go from far to near, so marks count up as a contact closes: 12 blocks gives
		// 1, 4 blocks gives 3.
		for (double range : PROXIMITY_RANGES) {
			if (nearest <= range) marks++;
		}
		return marks;
	}

	/** {@code M:SS}, rounded up to whole seconds. */
	public static String clock(int ticks) {
		// Adding 19 rounds up, e.g. 21 ticks shows 0:02; negative ticks show 0:00.
		int seconds = Math.max(0, (ticks + 19) / 20);
		return seconds / 60 + ":" + String.format(Locale.ROOT, "%02d", seconds % 60);
	}

	/** Seconds left of the 300-tick grace period while over depth. */
	public static int pressureSeconds(int overDepthTicks) {
		// Rounds up like clock; e.g. 290 ticks over depth leaves 10 ticks, shown as 1 second.
		return Math.max(0, (300 - overDepthTicks + 19) / 20);
	}

	/**
	 * The active alerts, most urgent first: crush, no air, low hull, low air, then nearby contacts.
	 */
	public List<Alert> alerts() {
		List<Alert> list = new ArrayList<>();
		if (overDepthTicks > 0) {
			list.add(new Alert("CRUSH " + pressureSeconds(overDepthTicks) + "S", Level.DANGER, 0));
		}
		if (air <= 0) {
			list.add(new Alert("NO AIR", Level.DANGER, 0));
		}
		// The maxHull check avoids dividing by zero; hull at or below 25% triggers it.
		if (maxHull > 0.0F && hull / maxHull <= 0.25F) {
			list.add(new Alert(
					"HULL " + Math.round(hull / maxHull * 100.0F) + "%", Level.DANGER, 0));
		}
		// Zero air is covered by NO AIR above, so this shows only while some air remains.
		if (air > 0 && air <= LOW_AIR_TICKS) {
			list.add(new Alert("AIR " + clock(air), Level.CAUTION, 0));
		}
		int marks = proximity(contacts);
		if (marks > 0) {
			list.add(new Alert("!".repeat(marks), Level.PROXIMITY, marks));
		}
		return list;
	}

	/** The alert on screen, cycling through them every 1.6 seconds, or {@code null} if none. */
	public Alert currentAlert() {
		List<Alert> list = alerts();
		if (list.isEmpty()) return null;
		// Wall-clock slots keep the cycle steady between repaints; the index wraps when the list
		// size changes.
		int slot = (int) Math.floor(now / 1.6);
		return list.get(slot % list.size());
	}
}
