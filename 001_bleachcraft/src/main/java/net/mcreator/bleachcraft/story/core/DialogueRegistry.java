package net.mcreator.bleachcraft.story.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.AddServerReloadListenersEvent;

import org.jspecify.annotations.Nullable;

/**
 * Loads and serves the dialogue files from the {@code dialogue} data-pack directory.
 * Each file is validated on its own, so one bad file does not reject the rest.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class DialogueRegistry {

	/** The data-pack directory holding the files. */
	public static final String DIRECTORY = "dialogue";

	/**
	 * Each reload swaps in a new immutable map as a whole, so readers on other threads see either
	 * the old set or the new one and never a half-built map.
	 */
	private static volatile Map<String, DialogueDefinition> loaded = Map.of();
	private static volatile Map<String, List<String>> errors = Map.of();

	private DialogueRegistry() {
	}

	/** Looks up a dialogue, or {@code null} if it is unknown or was rejected. */
	public static @Nullable DialogueDefinition get(@Nullable String id) {
		// A null or blank id normalizes to null and is answered with null, never with an
		// exception.
		String key = key(id);
		return key == null ? null : loaded.get(key);
	}

	/** Every known id, sorted. */
	public static List<String> ids() {
		// This copies the keys, so the caller may sort or change the list without touching the
		// live map.
		List<String> out = new ArrayList<>(loaded.keySet());
		Collections.sort(out);
		return out;
	}

	/** Files that were rejected, by id, with every reason. */
	public static Map<String, List<String>> errors() {
		// The map comes straight from install, where Map.copyOf made it immutable, so callers
		// cannot change it.
		return errors;
	}

	/**
	 * Every loaded dialogue whose family is {@code family}, or empty when the family is
	 * null, blank or unknown.
	 */
	public static List<DialogueDefinition> family(@Nullable String family) {
		List<DialogueDefinition> out = new ArrayList<>();
		if (family == null || family.isBlank()) {
			return out;
		}
		// Definitions with a null family never match, because equals is called on the non-null
		// argument.
		for (DialogueDefinition each : loaded.values()) {
			if (family.equals(each.family())) {
				out.add(each);
			}
		}
		return out;
	}

	/** Trimmed, lowercased id without the redundant {@code bleachcraft:}. */
	static @Nullable String key(@Nullable String id) {
		if (id == null || id.isBlank()) {
			return null;
		}
		String key = id.trim().toLowerCase(Locale.ROOT);
		// For example, " BleachCraft:Intro " becomes "intro", so ids with or without the own
		// namespace find the same entry. Other namespaces stay in the key.
		return key.startsWith("bleachcraft:") ? key.substring("bleachcraft".length() + 1) : key;
	}

	/**
	 * Turns a resource path under {@code dialogue/} into a dialogue id, prefixed with its
	 * namespace unless that is {@code bleachcraft}.
	 */
	static String idOf(Identifier file) {
		String path = file.getPath();
		// For example, dialogue/npc/intro.json becomes npc/intro. This depends on the path
		// starting with "dialogue/" and ending with ".json", as the listResources filter
		// guarantees.
		String name = path.substring(DIRECTORY.length() + 1, path.length() - ".json".length());
		return file.getNamespace().equals("bleachcraft") ? name : file.getNamespace() + ":" + name;
	}

	/** Installs the parsed definitions and the rejections. */
	public static void install(Map<String, DialogueDefinition> definitions,
			Map<String, List<String>> failures) {
		// Both maps are copied before publishing, so the caller's later edits do not show.
		// Map.copyOf rejects null values, so every definition and error list must be non-null.
		loaded = Map.copyOf(definitions);
		errors = Map.copyOf(failures);
	}

	/**
	 * Parses and installs a whole file set, rejecting bad files one at a time.
	 * Returns the rejections.
	 */
	public static Map<String, List<String>> load(Map<String, JsonElement> files) {
		Map<String, DialogueDefinition> ok = new LinkedHashMap<>();
		Map<String, List<String>> failed = new LinkedHashMap<>();
		// Each file is parsed on its own, so a rejected file only lands in the failures and does
		// not stop the others from loading.
		for (Map.Entry<String, JsonElement> file : files.entrySet()) {
			DialogueDefinition.Result result = DialogueDefinition.parse(file.getKey(), file.getValue());
			if (result.ok()) {
				ok.put(file.getKey(), result.definition());
				continue;
			}
			failed.put(file.getKey(), result.errors());
			for (String error : result.errors()) {
				StoryLog.LOGGER.error("Dialogue {} rejected: {}", file.getKey(), error);
			}
		}
		// The whole previous set is replaced, including the errors. Dialogues deleted from the
		// data packs disappear on reload.
		install(ok, failed);
		StoryLog.LOGGER.info("Loaded {} dialogue(s){}", ok.size(),
				failed.isEmpty() ? "" : ", " + failed.size() + " rejected");
		return failed;
	}

	@SubscribeEvent
	public static void onAddReloadListeners(AddServerReloadListenersEvent event) {
		// The listener is registered under bleachcraft:dialogue on every server reload, so the
		// data is rebuilt from the current packs each time.
		event.addListener(Identifier.fromNamespaceAndPath("bleachcraft", DIRECTORY), new Listener());
	}

	static final class Listener extends SimplePreparableReloadListener<Map<String, JsonElement>> {
		@Override
		protected Map<String, JsonElement> prepare(ResourceManager resources, ProfilerFiller profiler) {
			Map<String, JsonElement> files = new LinkedHashMap<>();
			Map<Identifier, Resource> found =
					resources.listResources(DIRECTORY, path -> path.getPath().endsWith(".json"));
			for (Map.Entry<Identifier, Resource> file : found.entrySet()) {
				// Two namespaces can both produce an id here. The last one read overwrites the
				// earlier one in the map.
				String id = DialogueRegistry.idOf(file.getKey());
				try (Reader reader = file.getValue().openAsReader()) {
					files.put(id, JsonParser.parseReader(reader));
				} catch (Exception unreadable) {
					StoryLog.LOGGER.error("Dialogue {} unreadable: {}", id, unreadable.toString());
					// An unreadable file is still passed on to parsing, as null.
					files.put(id, null);
				}
			}
			return files;
		}

		@Override
		protected void apply(Map<String, JsonElement> prepared, ResourceManager resources, ProfilerFiller profiler) {
			// apply runs on the main thread after prepare, so the new definitions are published in
			// one step there.
			DialogueRegistry.load(prepared);
		}
	}
}
