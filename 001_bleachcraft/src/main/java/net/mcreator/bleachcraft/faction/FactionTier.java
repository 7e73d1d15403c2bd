package net.mcreator.bleachcraft.faction;

import java.util.Locale;

import org.jspecify.annotations.Nullable;

/**
 * Per-axis reputation tier, layered on the raw loyalty value.
 */
public enum FactionTier {
	/** The lowest tier. */
	HOSTILE(Integer.MIN_VALUE, true),
	/**
	 * Example: -500 is WARY and -501 is HOSTILE; the lower bound is inclusive.
	 */
	WARY(-500, true),
	NEUTRAL(-100, false),
	TRUSTED(250, false),
	HONORED(600, false);

	/** Lowest value (inclusive) of this tier. */
	public final int from;
	/** Whether this tier reads as hostile. */
	public final boolean bad;

	FactionTier(int from, boolean bad) {
		this.from = from;
		this.bad = bad;
	}

	/** The tier a raw loyalty value falls into (highest threshold not above it). */
	public static FactionTier of(int value) {
		// The loop relies on declaration order having ascending thresholds; reordering the
		// constants breaks of().
		FactionTier best = HOSTILE;
		for (FactionTier t : values())
			if (value >= t.from) best = t;
		return best;
	}

	/** The tier above this one, or null at the top. */
	public @Nullable FactionTier next() {
		int i = ordinal() + 1;
		return i < values().length ? values()[i] : null;
	}

	/** The tier below this one, or null at the bottom. */
	public @Nullable FactionTier below() {
		return ordinal() > 0 ? values()[ordinal() - 1] : null;
	}

	/**
	 * Points of standing still needed to reach the next tier up from {@code value}. 0 at the top.
	 */
	public static int toNext(int value) {
		FactionTier next = of(value).next();
		// Example: at 100 the tier is NEUTRAL, so 250 - 100 = 150 points are needed to reach
		// TRUSTED.
		return next == null ? 0 : next.from - value;
	}

	/** Lowercase identifier, e.g. {@code "honored"}. */
	public String id() {
		return name().toLowerCase(Locale.ROOT);
	}
}
