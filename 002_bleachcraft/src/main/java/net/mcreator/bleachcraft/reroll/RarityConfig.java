package net.mcreator.bleachcraft.reroll;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;

/**
 * Rarity balance, loaded from {@code <game>/config/bleachcraft/rarity.json}: the
 * two {@link RarityProfile}s' element and clan-tier weight tables, plus the top-level
 * {@code profile} switch that chooses which of them actually rolls.
 *
 * <p>{@code "profile"} is {@code "auto"} (the default), which follows the server —
 * a dedicated server runs the server tables, any other runs the singleplayer
 * tables — or it can be pinned to {@code "server"} / {@code "singleplayer"}.</p>
 *
 * <p>Defaults are written out when the file is missing, a missing section falls back
 * to the built-in odds, and malformed entries are skipped rather than failing the
 * whole load.</p>
 */
public final class RarityConfig {

	/** The layout version written to rarity.json. */
	public static final int VERSION = 1;

	private static final Logger LOGGER = LogUtils.getLogger();
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

	/** Guards the one-time load. */
	private static final Object LOCK = new Object();
	/**
	 * Written only under LOCK and read without it. Volatile makes a fully built Settings visible
	 * to threads that skip the lock.
	 */
	private static volatile Settings settings;
	/** The last profile logged, so a change of profile is logged once. */
	private static volatile RarityProfile loggedProfile;

	private RarityConfig() {
	}

	/**
	 * The whole config: which profile rolls, and per-profile weights — element
	 * weights and clan-tier weights, each by {@link RerollRarity} — for both profiles.
	 */
	public record Settings(
			String profile,
			Map<RarityProfile, Map<RerollRarity, Integer>> elementWeights,
			Map<RarityProfile, Map<RerollRarity, Integer>> clanTierWeights) {

		/** The built-in odds under the {@code "auto"} profile. */
		public static Settings defaults() {
			// One entry per profile, so the per-profile lookups below always find a table.
			Map<RarityProfile, Map<RerollRarity, Integer>> elements = new EnumMap<>(RarityProfile.class);
			Map<RarityProfile, Map<RerollRarity, Integer>> clans = new EnumMap<>(RarityProfile.class);
			for (RarityProfile profile : RarityProfile.values()) {
				elements.put(profile, profile.defaultElementWeights());
				clans.put(profile, profile.defaultClanTierWeights());
			}
			return new Settings("auto", Collections.unmodifiableMap(elements), Collections.unmodifiableMap(clans));
		}

		/** Element {@code rarity}'s weight for {@code profile}; {@code 0} for tiers the table omits. */
		public int elementWeight(RarityProfile profile, RerollRarity rarity) {
			// Every Settings built by defaults() or parse() has a table for each profile.
			return elementWeights.get(profile).getOrDefault(rarity, 0);
		}

		/** Clan tier {@code rarity}'s weight for {@code profile}; {@code 0} for tiers the table omits. */
		public int clanTierWeight(RarityProfile profile, RerollRarity rarity) {
			return clanTierWeights.get(profile).getOrDefault(rarity, 0);
		}

		/** The pinned profile, or what {@code "auto"} resolves to for {@code dedicatedServer}. */
		public RarityProfile resolve(boolean dedicatedServer) {
			// byId gives null for "auto" and for unknown text, and both fall through to auto
			// resolution.
			RarityProfile fixed = RarityProfile.byId(profile);
			return fixed != null ? fixed : RarityProfile.auto(dedicatedServer);
		}
	}

	/** The loaded config, loading from disk (or writing the defaults) on first call. */
	public static Settings settings() {
		// Read the volatile field once, so the fast path returns the same instance it tested.
		Settings current = settings;
		if (current != null) {
			return current;
		}
		synchronized (LOCK) {
			// Check again under the lock: another thread may have loaded while this one waited,
			// and the file must be read or written only once.
			if (settings == null) {
				settings = loadOrCreate();
			}
			return settings;
		}
	}

	/**
	 * The profile in effect on {@code server}: a dedicated server is the multiplayer
	 * ("server") profile unless {@code "profile"} pins one. Logs whenever the
	 * effective profile changes.
	 */
	public static RarityProfile profile(MinecraftServer server) {
		// With no server running (null), "auto" resolves as non-dedicated, so the singleplayer
		// tables roll.
		RarityProfile profile = settings().resolve(server != null && server.isDedicatedServer());
		// Only a change from the last logged profile is logged, so repeated calls with a steady
		// profile stay quiet.
		if (loggedProfile != profile) {
			loggedProfile = profile;
			LOGGER.info("Rarity: rolling with the {} weights (profile setting \"{}\")", profile.id(), settings().profile());
		}
		return profile;
	}

	/** {@link #profile(net.minecraft.server.MinecraftServer)} for whatever server is running now. */
	public static RarityProfile profile() {
		return profile(ServerLifecycleHooks.getCurrentServer());
	}

	/** {@code rarity}'s current element weight for {@code profile}. */
	public static int elementWeight(RarityProfile profile, RerollRarity rarity) {
		return settings().elementWeight(profile, rarity);
	}

	/** {@code rarity}'s current clan-tier weight for {@code profile}. */
	public static int clanTierWeight(RarityProfile profile, RerollRarity rarity) {
		return settings().clanTierWeight(profile, rarity);
	}

	/** Parse {@code root}, layering every value it holds over {@link Settings#defaults()}. */
	public static Settings parse(JsonObject root) {
		Settings defaults = Settings.defaults();
		String profile = defaults.profile();
		if (root.has("profile") && root.get("profile").isJsonPrimitive()) {
			String raw = root.get("profile").getAsString().trim();
			// Accepts "auto" or any alias byId knows, in any case. It is stored lower-cased, so "
			// Dedicated " is kept as "dedicated" and still resolves to SERVER.
			if ("auto".equalsIgnoreCase(raw) || RarityProfile.byId(raw) != null) {
				profile = raw.toLowerCase(java.util.Locale.ROOT);
			}
			// Anything else is ignored, not an error: the default profile stands.
		}
		return new Settings(
				profile,
				readTables(root, "elementWeights", defaults.elementWeights()),
				readTables(root, "clanTierWeights", defaults.clanTierWeights()));
	}

	/** {@code value} as a rarity.json document: both tables for both profiles, plus the version and profile. */
	public static JsonObject toJson(Settings value) {
		JsonObject root = new JsonObject();
		// The version is written out but parse never reads it back.
		root.addProperty("version", VERSION);
		root.addProperty("profile", value.profile());
		root.add("elementWeights", writeTables(value.elementWeights()));
		root.add("clanTierWeights", writeTables(value.clanTierWeights()));
		return root;
	}

	private static Map<RarityProfile, Map<RerollRarity, Integer>> readTables(
			JsonObject root, String key, Map<RarityProfile, Map<RerollRarity, Integer>> fallback) {
		// A missing or non-object section reads as empty, so every profile keeps its fallback
		// table.
		JsonObject tables = root.has(key) && root.get(key).isJsonObject() ? root.getAsJsonObject(key) : new JsonObject();
		Map<RarityProfile, Map<RerollRarity, Integer>> out = new EnumMap<>(RarityProfile.class);
		for (RarityProfile profile : RarityProfile.values()) {
			// Start from a copy of the fallback so tiers the file omits keep their defaults.
			// EnumMap's copy constructor rejects an empty non-EnumMap source, and the built-in
			// tables always hold every tier.
			Map<RerollRarity, Integer> table = new EnumMap<>(fallback.get(profile));
			JsonElement raw = tables.get(profile.id());
			if (raw != null && raw.isJsonObject()) {
				for (Map.Entry<String, JsonElement> kv : raw.getAsJsonObject().entrySet()) {
					RerollRarity rarity = RerollRarity.fromAny(kv.getKey());
					// Keep the entry only if its key is exactly a tier id, ignoring case and
					// surrounding spaces. Whatever fromAny maps other text to is not used.
					if (!rarity.id().equalsIgnoreCase(kv.getKey().trim())) {
						continue; // not a rarity name: a typo, not a weight for the common tier
					}
					try {
						// Negative weights clamp to 0, so -5 stores 0 and that tier never rolls.
						table.put(rarity, Math.max(0, kv.getValue().getAsInt()));
					} catch (RuntimeException ignored) {
						// non-numeric weight: keep the fallback's value for this tier
					}
				}
			}
			// Tables are unmodifiable once parsed, so a Settings cannot change after load.
			out.put(profile, Collections.unmodifiableMap(table));
		}
		return Collections.unmodifiableMap(out);
	}

	private static JsonObject writeTables(Map<RarityProfile, Map<RerollRarity, Integer>> tables) {
		JsonObject out = new JsonObject();
		for (RarityProfile profile : RarityProfile.values()) {
			JsonObject table = new JsonObject();
			for (RerollRarity rarity : RerollRarity.values()) {
				// Every tier is written, with 0 for tiers the table lacks, so the file lists the
				// full vocabulary.
				table.addProperty(rarity.id(), tables.get(profile).getOrDefault(rarity, 0));
			}
			out.add(profile.id(), table);
		}
		return out;
	}

	private static Settings loadOrCreate() {
		Path path = configPath();
		if (path == null) {
			return Settings.defaults();
		}
		try {
			// An existing file is never rewritten. Defaults go to disk only when the file is
			// absent.
			if (Files.exists(path)) {
				// Malformed JSON throws here and lands in the catch below.
				JsonElement root = JsonParser.parseString(Files.readString(path, StandardCharsets.UTF_8));
				if (root.isJsonObject()) {
					return parse(root.getAsJsonObject());
				}
				LOGGER.warn("Rarity: {} is not a JSON object; using the defaults", path);
				return Settings.defaults();
			}
			Settings defaults = Settings.defaults();
			Files.createDirectories(path.getParent());
			Files.writeString(path, GSON.toJson(toJson(defaults)), StandardCharsets.UTF_8);
			return defaults;
		} catch (Exception failure) {
			LOGGER.warn("Rarity: could not read {}; using the defaults", path, failure);
			return Settings.defaults();
		}
	}

	private static Path configPath() {
		try {
			return FMLPaths.GAMEDIR.get().resolve("config").resolve("bleachcraft").resolve("rarity.json");
		} catch (Exception ignored) {
			// FMLPaths can be unavailable outside a running loader.
			return null; // game directory unavailable: the caller falls back to the defaults
		}
	}
}
