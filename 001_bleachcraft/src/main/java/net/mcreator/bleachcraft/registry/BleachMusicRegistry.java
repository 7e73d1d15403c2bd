/*
 * Reads a JSON manifest from the classpath during class initialization and queues one sound event
 * per listed track, under "music.<group>.<track>" in the bleachcraft namespace. Because this runs
 * in the static block, SOUNDS already holds every track before any other code can reach it. A
 * missing manifest, or one that throws while parsing, ends registration with a log message instead
 * of an exception. TRACKS stores the holders per Group for tracks and track, and Group.ofTrack
 * reverses the same path shape.
 */
package net.mcreator.bleachcraft.registry;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Music registry built from the manifest at class load: every track listed there is
 * registered as a sound event under "music.&lt;group&gt;.&lt;track&gt;".
 */
public final class BleachMusicRegistry {
	/** Resource listing every music track grouped by base theme. */
	private static final String MANIFEST_PATH = "assets/bleachcraft/music_manifest.json";

	/** Base music families. */
	public enum Group {
		MENU("menu"),
		CALM("calm"),
		CREATIVE("creative"),
		END("end"),
		GAME("game"),
		HUECO_MUNDO("hueco_mundo"),
		NETHER_HELL("nether_hell"),
		PIANO("piano"),
		SILBERN("silbern"),
		SOUL_PALACE("soul_palace"),
		SOUL_SOCIETY("soul_society");

		private final String id;

		Group(String id) {
			this.id = id;
		}

		public String id() {
			return this.id;
		}

		/**
		 * Takes the segment between "music." and the next dot, e.g.
		 * "bleachcraft:music.hueco_mundo.storm" gives "hueco_mundo" and so HUECO_MUNDO. Returns
		 * null for another namespace, a path without "music.", one with no second dot such as
		 * "music.calm", or an unknown group.
		 */
		public static Group ofTrack(Identifier id) {
			if (id == null || !"bleachcraft".equals(id.getNamespace())) {
				return null;
			}
			String path = id.getPath();
			if (!path.startsWith("music.")) {
				return null;
			}
			int dot = path.indexOf('.', "music.".length());
			return dot < 0 ? null : fromId(path.substring("music.".length(), dot));
		}

		/**
		 * Matches the lowercase id, not the enum name, so "CALM" gives null; a null id also gives
		 * null.
		 */
		static Group fromId(String id) {
			for (Group group : values()) {
				if (group.id.equals(id)) {
					return group;
				}
			}
			return null;
		}
	}

	public static final DeferredRegister<SoundEvent> SOUNDS =
			DeferredRegister.create(Registries.SOUND_EVENT, "bleachcraft");
	/** Registered holders indexed by base theme, populated from the manifest. */
	private static final Map<Group, List<DeferredHolder<SoundEvent, SoundEvent>>> TRACKS =
			new EnumMap<>(Group.class);

	static {
		// Every group gets a list before the manifest is read, so registerManifest can add to it
		// and TRACKS.get never returns null, even for groups the manifest omits.
		for (Group group : Group.values()) {
			TRACKS.put(group, new ArrayList<>());
		}
		registerManifest();
	}

	private BleachMusicRegistry() {
	}

	/** Unmodifiable list of every registered track in the group. */
	public static List<DeferredHolder<SoundEvent, SoundEvent>> tracks(Group group) {
		// Read-only view, so callers cannot add tracks; empty for a group with no manifest
		// entries.
		return Collections.unmodifiableList(TRACKS.get(group));
	}

	/**
	 * Rebuilds the path exactly as registerManifest does and scans the group linearly; returns
	 * null when the name is not listed. getId is usable before the holder binds.
	 */
	public static DeferredHolder<SoundEvent, SoundEvent> track(Group group, String name) {
		String path = "music." + group.id() + "." + name;
		for (DeferredHolder<SoundEvent, SoundEvent> track : TRACKS.get(group)) {
			if (track.getId().getPath().equals(path)) {
				return track;
			}
		}
		return null;
	}

	private static void registerManifest() {
		try (InputStream stream = BleachMusicRegistry.class.getClassLoader().getResourceAsStream(MANIFEST_PATH)) {
			if (stream == null) {
				// No manifest: every group stays empty.
				BleachcraftMod.LOGGER.warn("[BleachMusic] Missing manifest {}", MANIFEST_PATH);
				return;
			}
			JsonObject root = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8))
					.getAsJsonObject();
			// Expects a shape like {"groups": {"calm": ["a", "b"]}}; a missing "groups" object
			// makes the loop throw, which lands in the catch below.
			JsonObject groups = root.getAsJsonObject("groups");
			for (Map.Entry<String, JsonElement> entry : groups.entrySet()) {
				Group group = Group.fromId(entry.getKey());
				// Keys that match no Group and values that are not arrays are skipped without
				// logging.
				if (group == null || !entry.getValue().isJsonArray()) {
					continue;
				}
				for (JsonElement element : entry.getValue().getAsJsonArray()) {
					// Surrounding spaces are trimmed and blank names skipped; an element that is
					// not a string makes getAsString throw and ends the whole load.
					String track = element.getAsString().trim();
					if (track.isEmpty()) {
						continue;
					}
					String path = "music." + group.id() + "." + track;
					// The sound event id equals the registry path; a variable-range event's
					// hearing distance grows with its volume.
					TRACKS.get(group).add(SOUNDS.register(path,
							() -> SoundEvent.createVariableRangeEvent(
									Identifier.fromNamespaceAndPath("bleachcraft", path))));
				}
			}
		} catch (Exception exception) {
			// Holders queued before the failure stay registered; later tracks are lost.
			BleachcraftMod.LOGGER.error("[BleachMusic] Failed to register the music manifest", exception);
		}
	}
}
