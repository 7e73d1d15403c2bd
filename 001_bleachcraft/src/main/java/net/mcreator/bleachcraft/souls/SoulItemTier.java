package net.mcreator.bleachcraft.souls;

import java.util.Locale;
import java.util.function.DoubleSupplier;

import net.mcreator.bleachcraft.inventory.BleachRarity;
import net.minecraft.world.item.Rarity;

import org.jetbrains.annotations.Nullable;

/**
 * The Soul item ladder: nine consumable items that each grant a randomized Soul range on use.
 *
 * <p>Each payout rolls in {@code [min, max]} per item, times the batch count on a whole-stack use,
 * so a stack of 16 {@link #WEAK_HOLLOW_SOUL Weak Hollow Souls} yields 1,600–4,000.
 *
 * <p>Items stored in the Bleach inventory are held as virtual counts under {@link #virtualKey()}.
 *
 * <p>Pure model — rolling is {@link #roll(double)} so the range math needs no world; the server
 * side ({@code SoulItems}) supplies real random and commits the Souls.
 */
public enum SoulItemTier {
	PLUS_SOUL("plus_soul", "Plus Soul", 25L, 50L, BleachRarity.COMMON, 64, 4, 0.07F, 0.0F),
	WEAK_HOLLOW_SOUL("weak_hollow_soul", "Weak Hollow Soul", 100L, 250L, BleachRarity.COMMON, 64, 6, 0.075F, 0.0F),
	BUNDLE_OF_SOULS("bundle_of_souls", "Bundle of Souls", 1_250L, 1_500L, BleachRarity.UNCOMMON, 64, 9, 0.08F, 0.0F),
	DENSELY_PACKED_SOULS("densely_packed_souls", "Densely Packed Souls", 2_500L, 5_000L, BleachRarity.UNCOMMON, 64, 12, 0.085F, 0.0F),
	MODIFIED_SOUL("modified_soul", "Modified Soul", 10_000L, 15_000L, BleachRarity.RARE, 64, 15, 0.09F, 0.0F),
	HYPER_MODIFIED_SOUL("hyper_modified_soul", "Hyper-Modified Soul", 25_000L, 35_000L, BleachRarity.RARE, 64, 18, 0.095F, 0.0F),
	SHADOW_SOUL("shadow_soul", "Shadow Soul", 50_000L, 65_000L, BleachRarity.EPIC, 32, 22, 0.1F, 0.0F),
	SLIVER_OF_REIO("sliver_of_reio", "Sliver of Reio", 100_000L, 250_000L, BleachRarity.LEGENDARY, 16, 28, 0.1F, 0.55F),
	FRAGMENT_OF_REIO("fragment_of_reio", "Fragment of Reio", 500_000L, 750_000L, BleachRarity.MYTHICAL, 16, 36, 0.11F, 0.8F);

	public static final String VIRTUAL_PREFIX = "item:";
	public static final int MAX_BATCH = 64;

	private final String id;
	private final String displayName;
	private final long min;
	private final long max;
	private final BleachRarity rarity;
	private final int stackSize;
	private final int wisps;
	private final float wispSize;
	private final float gold;

	SoulItemTier(String id, String displayName, long min, long max, BleachRarity rarity, int stackSize, int wisps, float wispSize, float gold) {
		this.id = id;
		this.displayName = displayName;
		this.min = min;
		this.max = max;
		this.rarity = rarity;
		this.stackSize = stackSize;
		this.wisps = wisps;
		this.wispSize = wispSize;
		this.gold = gold;
	}

	public String id() {
		return id;
	}

	public String displayName() {
		return displayName;
	}

	public long min() {
		return min;
	}

	public long max() {
		return max;
	}

	public BleachRarity rarity() {
		return rarity;
	}

	public Rarity vanillaRarity() {
		return switch (rarity) {
			case COMMON -> Rarity.COMMON;
			case UNCOMMON -> Rarity.UNCOMMON;
			case RARE -> Rarity.RARE;
			// LEGENDARY, MYTHICAL and any other Bleach rarity all show as the vanilla EPIC rarity.
			default -> Rarity.EPIC;
		};
	}

	public int stackSize() {
		return stackSize;
	}

	public int wisps() {
		return wisps;
	}

	public float wispSize() {
		return wispSize;
	}

	public float gold() {
		return gold;
	}

	/** Bleach-inventory virtual item key, e.g. {@code item:plus_soul}. */
	public String virtualKey() {
		return VIRTUAL_PREFIX + id;
	}

	/** The real registry id, e.g. {@code bleachcraft:plus_soul}. */
	public String itemId() {
		return "bleachcraft:" + id;
	}

	/** Human-readable payout line, e.g. {@code Use: gain 25-50 souls}. */
	public String useLine() {
		return "Use: gain " + group(min) + "-" + group(max) + " souls";
	}

	/**
	 * One item's payout for a uniform random {@code unit} in {@code [0, 1)}. Total over
	 * {@code [min, max]} inclusive; non-finite/out-of-range units clamp to a valid result rather
	 * than throwing.
	 */
	public long roll(double unit) {
		// NaN and infinities become 0, and the upper bound is just below 1.0, so u is always in
		// [0, 1).
		double u = Double.isFinite(unit) ? Math.clamp(unit, 0.0D, Math.nextDown(1.0D)) : 0.0D;
		// The +1 makes max reachable; e.g. PLUS_SOUL has span 26 (25..50).
		long span = max - min + 1L;
		// With u just under 1, floor(u*26) is 25, giving 50; the min() guards against rounding
		// pushing past max.
		return Math.min(max, min + (long) Math.floor(u * span));
	}

	/**
	 * Batch size for one use: a whole-stack use consumes the full held stack (capped at
	 * {@link #MAX_BATCH}); otherwise exactly one item. Non-positive holdings consume nothing.
	 */
	public static int batch(int held, boolean wholeStack) {
		if (held <= 0) return 0;
		// A single use takes exactly one item even when more are held; a whole-stack use takes at
		// most 64.
		return wholeStack ? Math.min(held, MAX_BATCH) : 1;
	}

	/**
	 * Sum of {@code count} independent rolls. Saturates at {@link Long#MAX_VALUE} instead of
	 * wrapping.
	 */
	public long rollMany(int count, DoubleSupplier units) {
		long total = 0L;
		for (int i = 0; i < count; i++) {
			// A negative count runs no iterations and yields 0.
			long next = total + roll(units.getAsDouble());
			total = next < total ? Long.MAX_VALUE : next; // overflow check (ranges are positive)
		}
		return total;
	}

	/** Tier for a resource key ({@code weak_hollow_soul}, also tolerating {@code item:}/{@code bleachcraft:} prefixes), or null. */
	@Nullable
	public static SoulItemTier byId(@Nullable String raw) {
		if (raw == null) return null;
		// Lookup ignores case and surrounding spaces; the virtual prefix is stripped before the
		// namespace, so "item:bleachcraft:x" also resolves.
		String key = raw.trim().toLowerCase(Locale.ROOT);
		if (key.startsWith(VIRTUAL_PREFIX)) key = key.substring(VIRTUAL_PREFIX.length());
		if (key.startsWith("bleachcraft:")) key = key.substring("bleachcraft:".length());
		for (SoulItemTier tier : values()) {
			if (tier.id.equals(key)) return tier;
		}
		return null;
	}

	/** Tier for a virtual item key ({@code item:weak_hollow_soul}), or null if not a Soul item key. */
	@Nullable
	public static SoulItemTier byVirtualKey(@Nullable String key) {
		// Unlike byId, a bare id or a "bleachcraft:" id is rejected here; only keys starting with
		// "item:" match.
		if (key == null || !key.trim().toLowerCase(Locale.ROOT).startsWith(VIRTUAL_PREFIX)) return null;
		return byId(key);
	}

	/** Tier by declaration order ({@link #values()}), or null when out of range. */
	@Nullable
	public static SoulItemTier byOrdinal(int ordinal) {
		SoulItemTier[] all = values();
		// Ordinal lookup depends on declaration order, which the crush payload sends across the
		// network; reordering constants changes what a given index means.
		return ordinal >= 0 && ordinal < all.length ? all[ordinal] : null;
	}

	private static String group(long value) {
		return String.format(Locale.ROOT, "%,d", value);
	}
}
