/*
 * Holds the merchant definitions built from JSON data files. On each reload, Listener sorts the
 * files by identifier, keys them by path alone and passes them to load. load parses each file with
 * MerchantRules.parse and checks every item a slot gives against the item registry. It then
 * publishes the result in one assignment for get and all to read. Each problem comes back as a
 * "file: reason" string, which Listener logs as an error.
 */
package net.mcreator.bleachcraft.merchant;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.ExtraCodecs;
import net.minecraft.util.profiling.ProfilerFiller;

import org.jspecify.annotations.Nullable;

/**
 * The parsed merchants, loaded from the {@code merchants} data folder. Everything here is inert data —
 * {@link MerchantRules} does the deciding.
 */
public final class MerchantDefinitions {
	public static final Identifier LISTENER_ID = Identifier.fromNamespaceAndPath("bleachcraft", "merchants");

	public static final String URAHARA = "urahara";
	public static final String WANDERING = "wandering_merchant";

	/**
	 * This map is replaced whole by load, never changed in place, so readers see either the old
	 * set or the new one. It stays empty until the first reload.
	 */
	private static volatile Map<String, MerchantRules.Merchant> merchants = Map.of();

	private MerchantDefinitions() {}

	public static MerchantRules.@Nullable Merchant get(String id) {
		// The published map comes from Map.copyOf or Map.of, and such immutable maps throw on
		// get(null), so a null id is answered here.
		return id == null ? null : merchants.get(id);
	}

	public static Map<String, MerchantRules.Merchant> all() {
		return merchants;
	}

	/** Builds the live set, returning per-file problems. */
	static List<String> load(Map<String, JsonElement> files) {
		Map<String, MerchantRules.Merchant> next = new LinkedHashMap<>();
		List<String> all = new ArrayList<>();
		for (Map.Entry<String, JsonElement> e : files.entrySet()) {
			List<String> problems = new ArrayList<>();
			MerchantRules.Merchant m = null;
			if (e.getValue() == null || !e.getValue().isJsonObject()) {
				problems.add("not a JSON object");
			} else {
				try {
					// parse returns null with its reasons added to problems. Gson getters throw on
					// wrong JSON types, and those exceptions are caught as one problem each.
					// String.valueOf turns a null message into the text "null".
					m = MerchantRules.parse(e.getKey(), e.getValue().getAsJsonObject(), problems);
				} catch (RuntimeException bad) {
					problems.add(String.valueOf(bad.getMessage()));
				}
			}
			if (m != null) {
				// Every item a slot gives must exist in the item registry.
				for (MerchantRules.Slot slot : m.slots()) {
					String item = slot.give().item();
					Identifier id = item == null ? null : Identifier.tryParse(item);
					// A null item means a virtual give, so it is not checked. An unknown item is
					// reported, but the merchant is still added.
					if (item != null && (id == null || !BuiltInRegistries.ITEM.containsKey(id))) {
						problems.add("slot " + slot.id() + ": unknown item " + item);
					}
				}
				// When two files share a merchant id, the later file in sorted order replaces the
				// earlier one. That later file is also the one reported as the duplicate.
				if (next.put(m.id(), m) != null) {
					problems.add("duplicate merchant id " + m.id());
				}
			}
			for (String p : problems) {
				all.add(e.getKey() + ": " + p);
			}
		}
		// Map.copyOf keeps no insertion order, so the order of all() is unspecified.
		merchants = Map.copyOf(next);
		return all;
	}

	public static final class Listener extends SimpleJsonResourceReloadListener<JsonElement> {
		public Listener() {
			super(ExtraCodecs.JSON, FileToIdConverter.json("merchants"));
		}

		@Override
		protected void apply(Map<Identifier, JsonElement> files, ResourceManager manager, ProfilerFiller profiler) {
			Map<String, JsonElement> byId = new LinkedHashMap<>();
			files.entrySet().stream().sorted(Map.Entry.comparingByKey())
					.forEach(entry -> byId.put(entry.getKey().getPath(), entry.getValue()));
			List<String> problems = MerchantDefinitions.load(byId);
			// The size is read after load has swapped in the new map.
			BleachcraftMod.LOGGER.info("Merchants: {} loaded, {} problem(s)", merchants.size(), problems.size());
			for (String p : problems) {
				BleachcraftMod.LOGGER.error("Merchant {}", p);
			}
		}
	}
}
