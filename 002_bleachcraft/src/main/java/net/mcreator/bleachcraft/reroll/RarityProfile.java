package net.mcreator.bleachcraft.reroll;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

/**
 * The two weight tables {@link RarityConfig} balances the rolls with: one for a
 * dedicated <em>server</em> and one for <em>single-player</em>.
 *
 * <p>Which table <em>rolls</em> is a setting of its own ({@code profile} in
 * {@code config/bleachcraft/rarity.json}): the default {@code "auto"} runs
 * {@link #SERVER} on a dedicated server and {@link #SINGLEPLAYER} otherwise, but it
 * can be pinned to one of these.</p>
 *
 * <p>The numbers live in {@code config/bleachcraft/rarity.json} (see {@link RarityConfig});
 * these are its defaults and its vocabulary. Weights are relative integer weights per
 * {@link RerollRarity} tier, for elements and for clan tiers.</p>
 */
public enum RarityProfile {
	/** Dedicated servers. */
	SERVER("server",
			weights(1000,  450,   150,  35,   6,    1,    0),
			weights(6199, 2500,   900, 300,  80,   20,    1)),

	/** Single-player and other non-dedicated servers. */
	SINGLEPLAYER("singleplayer",
			weights(1000,  600,   300, 100,  25,    4,    0),
			weights(4199, 2800,  1800, 800, 300,  100,    1));

	/** The config key / display name of this profile. */
	private final String id;

	/** Weight per {@link RerollRarity}, listed low to high in {@link #weights}. */
	private final Map<RerollRarity, Integer> elementWeights;
	/**
	 * Both built-in clan tables sum to 10000, so each weight reads as hundredths of a percent:
	 * 6199 is 61.99%, 1 is 0.01%.
	 */
	private final Map<RerollRarity, Integer> clanTierWeights;

	RarityProfile(String id, Map<RerollRarity, Integer> elementWeights, Map<RerollRarity, Integer> clanTierWeights) {
		this.id = id;
		this.elementWeights = elementWeights;
		this.clanTierWeights = clanTierWeights;
	}

	/** The config key / display name of this profile (the rarity.json value under {@code "profile"}). */
	public String id() {
		return id;
	}

	/** The built-in weight for an element of {@code r} under this profile (the config default). */
	public int defaultElementWeight(RerollRarity r) {
		return elementWeights.getOrDefault(r, 0);
	}

	/** The built-in weight for a clan of {@code r} under this profile (the config default). */
	public int defaultClanTierWeight(RerollRarity r) {
		return clanTierWeights.getOrDefault(r, 0);
	}

	/** The whole built-in element table (the config default). */
	public Map<RerollRarity, Integer> defaultElementWeights() {
		// Returns the shared map. It is unmodifiable, so callers cannot alter the built-in odds.
		return elementWeights;
	}

	/** The whole built-in clan-tier table (the config default). */
	public Map<RerollRarity, Integer> defaultClanTierWeights() {
		return clanTierWeights;
	}

	/** The profile named {@code raw} (case-insensitive), or {@code null} for {@code "auto"}/unknown. */
	public static RarityProfile byId(String raw) {
		// Null counts as empty text and, like any unmatched text, yields null.
		String value = raw == null ? "" : raw.trim().toLowerCase(java.util.Locale.ROOT);
		return switch (value) {
			// Aliases are accepted on input, but only id() is ever written back.
			case "server", "dedicated", "multiplayer" -> SERVER;
			case "singleplayer", "single", "sp", "integrated", "lan" -> SINGLEPLAYER;
			default -> null;
		};
	}

	/** {@code "auto"} resolution: {@link #SERVER} on a dedicated server, {@link #SINGLEPLAYER} otherwise. */
	public static RarityProfile auto(boolean dedicatedServer) {
		return dedicatedServer ? SERVER : SINGLEPLAYER;
	}

	/**
	 * Arguments follow tier order from COMMON to UNIQUE. Swapping two silently moves their
	 * weights. The element tables give UNIQUE 0, so by default no element rolls that tier.
	 */
	private static Map<RerollRarity, Integer> weights(int common, int uncommon, int rare, int epic,
			int legendary, int mythical, int unique) {
		// EnumMap iterates in tier declaration order, whatever the put order.
		Map<RerollRarity, Integer> map = new EnumMap<>(RerollRarity.class);
		map.put(RerollRarity.COMMON, common);
		map.put(RerollRarity.UNCOMMON, uncommon);
		map.put(RerollRarity.RARE, rare);
		map.put(RerollRarity.EPIC, epic);
		map.put(RerollRarity.LEGENDARY, legendary);
		map.put(RerollRarity.MYTHICAL, mythical);
		map.put(RerollRarity.UNIQUE, unique);
		return Collections.unmodifiableMap(map);
	}
}
