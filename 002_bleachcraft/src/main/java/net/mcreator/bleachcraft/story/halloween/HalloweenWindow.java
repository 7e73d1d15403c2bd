package net.mcreator.bleachcraft.story.halloween;

import java.time.LocalDate;
import java.time.MonthDay;
import java.util.Locale;

import net.mcreator.bleachcraft.BleachServerConfig;

/**
 * The Halloween window: the calendar days on which the event runs. Dates come
 * from the server config as strings; missing or malformed ones fall back to the
 * defaults.
 */
public final class HalloweenWindow {
	/** Override of the calendar window. */
	public enum Force {
		AUTO, ON, OFF
	}

	/** The default window, unless the server config says otherwise. */
	public static final MonthDay DEFAULT_START = MonthDay.of(10, 24);
	public static final MonthDay DEFAULT_END = MonthDay.of(11, 7);

	/**
	 * volatile, so a change made on one thread is seen by the others.
	 */
	private static volatile Force force = Force.AUTO; // in-memory by construction: a restart clears it

	private HalloweenWindow() {
	}

	/**
	 * Parses {@code "MM-DD"} (tolerating a leading {@code "--"} and spaces);
	 * null or malformed input gives {@code fallback}.
	 */
	public static MonthDay parse(String raw, MonthDay fallback) {
		if (raw == null)
			return fallback;
		String s = raw.trim();
		// MonthDay.toString gives "--10-24", so that form is accepted too.
		if (s.startsWith("--"))
			s = s.substring(2);
		// Only two fields are accepted, so a full date such as "2024-10-24" falls back.
		String[] parts = s.split("-");
		if (parts.length != 2)
			return fallback;
		try {
			// Bad numbers and impossible days such as 02-30 or 13-01 throw, and land in the
			// fallback.
			return MonthDay.of(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()));
		} catch (RuntimeException exception) {
			return fallback;
		}
	}

	/** Inclusive at both ends; a start after the end wraps the turn of the year. */
	public static boolean inWindow(LocalDate date, MonthDay start, MonthDay end) {
		MonthDay d = MonthDay.from(date);
		// Example: start 12-20 and end 01-05 includes both Dec 25 and Jan 3.
		return !start.isAfter(end) ? !d.isBefore(start) && !d.isAfter(end)
				: !d.isBefore(start) || !d.isAfter(end); // wraps the turn of the year
	}

	/** Open on {@code date}, honouring the override. */
	public static boolean open(LocalDate date) {
		return switch (force) {
			case AUTO -> inWindow(date, start(), end());
			case ON -> true;
			case OFF -> false;
		};
	}

	public static boolean openToday() {
		// Uses the server's default time zone.
		return open(LocalDate.now());
	}

	public static MonthDay start() {
		// The config is read on every call, so edits apply without a restart.
		return parse(BleachServerConfig.halloweenStart(), DEFAULT_START);
	}

	public static MonthDay end() {
		return parse(BleachServerConfig.halloweenEnd(), DEFAULT_END);
	}

	public static Force force() {
		return force;
	}

	public static void force(Force value) {
		// Passing null resets the override to AUTO.
		force = value == null ? Force.AUTO : value;
	}

	/** The text form: two zero-padded fields, as {@link #parse} reads them. */
	public static String text(MonthDay day) {
		return String.format(Locale.ROOT, "%02d-%02d", day.getMonthValue(), day.getDayOfMonth());
	}
}
