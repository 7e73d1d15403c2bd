package net.mcreator.bleachcraft.client.render.reiatsu;

import java.util.Locale;
import java.util.Objects;

/** Bloom mode; starts from the bleachcraft.reiatsuBloomMode system property and can be changed at runtime. */
public enum ReiatsuBloomMode {
	REFERENCE,
	ENHANCED;

	/**
	 * Read once at class load; any value other than "enhanced", ignoring case, selects REFERENCE.
	 */
	private static volatile ReiatsuBloomMode selected = "enhanced".equalsIgnoreCase(
			System.getProperty("bleachcraft.reiatsuBloomMode", "reference"))
			? ENHANCED : REFERENCE;

	public static ReiatsuBloomMode current() {
		return selected;
	}

	/**
	 * Volatile field, so a change from any thread is seen by the next current() call; null is
	 * rejected.
	 */
	public static void set(ReiatsuBloomMode mode) {
		selected = Objects.requireNonNull(mode);
	}

	public String commandName() {
		return name().toLowerCase(Locale.ROOT);
	}
}
