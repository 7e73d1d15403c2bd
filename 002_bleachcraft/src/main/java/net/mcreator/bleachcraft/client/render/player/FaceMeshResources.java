/*
 * Loads one OBJ face mesh and its PNG texture for each catalog entry on every client resource
 * reload, splits each mesh into eye, face and marking parts, and publishes the results as one
 * immutable map keyed by name. Renderers read that map through snapshot() and resolve an eye, face
 * or marking index to a mesh by scanning the catalog. The reload listener's prepare step clears
 * the pairing copy and builds the new map, and apply swaps it in and advances a counter. The
 * reload-finished event then copies the same reference into the pairing field, so pairing counts
 * as current only once the whole client reload has ended. An entry that fails to load is logged
 * and left out of the map.
 */
package net.mcreator.bleachcraft.client.render.player;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.ClientResourceLoadFinishedEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class FaceMeshResources {
	/**
	 * One catalog entry. The name builds both resource paths, and the three indices are the slots
	 * that eyes, face and markings match against, with -1 meaning no markings. asAuthored is
	 * handed unchanged to FaceMeshParts.split.
	 */
	public record Definition(String name, int eyeIndex, int faceIndex, int markingIndex, boolean asAuthored) {
		public Definition(String name, int eyeIndex, int faceIndex) {
			// Defaults to no markings (-1), and the next constructor defaults asAuthored to false.
			this(name, eyeIndex, faceIndex, -1);
		}

		public Definition(String name, int eyeIndex, int faceIndex, int markingIndex) {
			this(name, eyeIndex, faceIndex, markingIndex, false);
		}

		public Identifier model() {
			// For example, the name "gojo" gives bleachcraft:meshes/faces/face_gojo.obj.
			return id("meshes/faces/face_" + this.name + ".obj");
		}

		public Identifier texture() {
			return id("textures/player/faces/face_" + this.name + ".png");
		}
	}

	public record LoadedMesh(String name, FaceObjMesh model, FaceMeshParts parts, Identifier texture, EyePlans eyePlans) {
		public LoadedMesh(String name, FaceObjMesh model, FaceMeshParts parts, Identifier texture) {
			// A mesh built without plans gets NONE, where both plans are empty.
			this(name, model, parts, texture, EyePlans.NONE);
		}
	}

	// Eye-pair topology plans for the shaded eyes and the emissive irises,
	// derived once at load.
	record EyePlans(java.util.Optional<EyePairTopology.Plan> shaded,
			java.util.Optional<EyePairTopology.Plan> emissive) {
		static final EyePlans NONE = new EyePlans(
				java.util.Optional.empty(), java.util.Optional.empty());
	}

	// SHA-256 hashes of the exact Rukia mesh and texture the eye plans are
	// derived for; any other face gets no plan.
	private static final String RUKIA_OBJ =
			"2879d6438b5378e2414cfbca778d1c70ff1caebab46bd88ccdcf2bdaa6728bf4";
	private static final String RUKIA_PNG =
			"8d22b555264665ebf4bcf2f6cd0cf208f724d2abe6003c82d639d327f0b05df5";

	/**
	 * Plans are derived only when the name is "rukia" and both the raw OBJ bytes and the raw PNG
	 * bytes hash to the stored values. The hash covers the bytes as read, before parsing or UV
	 * expansion, so any resource pack that changes either file makes the mesh fall back to NONE.
	 */
	static EyePlans eyePlans(String name, byte[] objBytes, byte[] pngBytes, FaceMeshParts parts) {
		if (!"rukia".equals(name)
				|| !RUKIA_OBJ.equals(sha256(objBytes))
				|| !RUKIA_PNG.equals(sha256(pngBytes))) {
			return EyePlans.NONE;
		}
		return new EyePlans(
				EyePairTopology.derive(parts.shadedEyes(), EyePairTopology.Partition.SHADED),
				EyePairTopology.derive(parts.irises(), EyePairTopology.Partition.EMISSIVE));
	}

	/**
	 * Produces lowercase hex, the same form as the stored constants. Every Java platform must
	 * provide SHA-256, so the catch only rewraps the checked exception.
	 */
	private static String sha256(byte[] data) {
		try {
			return java.util.HexFormat.of().formatHex(
					java.security.MessageDigest.getInstance("SHA-256").digest(data));
		} catch (java.security.NoSuchAlgorithmException impossible) {
			throw new IllegalStateException(impossible);
		}
	}

	/**
	 * Lookups scan this list in order and take the first match, so a repeated eye, face or marking
	 * index would leave every later entry with that index unreachable for that lookup. The load
	 * loop follows the same order.
	 */
	public static final List<Definition> DEFINITIONS = List.of(
			new Definition("ichigo", 0, 16), new Definition("soifon", 3, 17),
			new Definition("yoruichi", 6, 18), new Definition("gojo", 13, 7),
			new Definition("megumi", 16, 4), new Definition("makima", 26, 19),
			new Definition("aizen", 5, 20), new Definition("askin", 10, 21, 7),
			new Definition("bambietta", 7, 22), new Definition("byakuya", 1, 12),
			new Definition("candice", 9, 23), new Definition("choso", 14, 3, 3),
			new Definition("gremmy", 8, 24), new Definition("grimmjow", 11, 25),
			new Definition("hana", 17, 5), new Definition("jugram", 12, 26),
			new Definition("kashimo", 18, 6), new Definition("kenjaku", 19, 8, 4),
			new Definition("kirara", 25, 15, 6), new Definition("naoya", 22, 11),
			new Definition("rukia", 2, 27), new Definition("starrk", 15, 28, 10),
			new Definition("toji", 21, 10), new Definition("utahime", 23, 13, 5),
			new Definition("yoru_csm", 20, 9, 0), new Definition("yuki", 24, 14),
			new Definition("hisagi", 27, 29, 12, true), new Definition("harribel", 28, 30, 13, true),
			new Definition("shunsui", 29, 31, -1, true), new Definition("hitsugaya", 30, 32, -1, true),
			new Definition("urahara", 31, 33, -1, true), new Definition("renji", 32, 34, 14, true),
			new Definition("ukitake", 33, 35, -1, true), new Definition("gin", 34, 36, -1, true),
			new Definition("quilge", 35, 37, -1, true), new Definition("yamamoto", 36, 38, 15, true),
			new Definition("yhwach", 37, 39, -1, true), new Definition("bazzb", 38, 40, -1, true),
			new Definition("isane", 39, 41, -1, true),
			new Definition("giselle", 40, 42, -1, true));

	// Replaced as a whole by the reload listener once a generation is applied.
	private static volatile Map<String, LoadedMesh> loaded = Map.of();

	// Copy of `loaded` taken once the whole client resource reload finished;
	// reset to empty while a new reload is preparing.
	private static volatile Map<String, LoadedMesh> pairingGeneration = Map.of();
	// Advanced every time a reloaded mesh generation is applied.
	private static volatile long generation;

	private FaceMeshResources() {
	}

	/**
	 * Returns the live field. A reload can replace it between two reads, so passing one snapshot
	 * to eyes, face and markings keeps all three lookups on the same generation.
	 */
	public static Map<String, LoadedMesh> snapshot() {
		return loaded;
	}

	/**
	 * Returns the mesh of the first definition with this eye index. It returns null when no
	 * definition matches or when that mesh failed to load. For example, index 2 resolves to
	 * "rukia".
	 */
	public static LoadedMesh eyes(Map<String, LoadedMesh> snapshot, int index) {
		for (Definition definition : DEFINITIONS)
			if (definition.eyeIndex() == index)
				return snapshot.get(definition.name());
		return null;
	}

	public static LoadedMesh face(Map<String, LoadedMesh> snapshot, int index) {
		for (Definition definition : DEFINITIONS)
			if (definition.faceIndex() == index)
				return snapshot.get(definition.name());
		return null;
	}

	/**
	 * The negative guard matters because -1 is the no-markings value. Without it, -1 would match
	 * "ichigo", whose marking index the three-argument constructor sets to -1.
	 */
	public static LoadedMesh markings(Map<String, LoadedMesh> snapshot, int index) {
		if (index < 0)
			return null;
		for (Definition definition : DEFINITIONS)
			if (definition.markingIndex() == index)
				return snapshot.get(definition.name());
		return null;
	}

	/**
	 * Reads the live field rather than a snapshot. It returns null before the first reload has
	 * applied or when "soifon" failed to load.
	 */
	public static FaceObjMesh soiFon() {
		LoadedMesh mesh = loaded.get("soifon");
		return mesh == null ? null : mesh.model();
	}

	/**
	 * Materials and both reload listeners go on the mod bus, while the reload-finished listener
	 * goes on the game event bus.
	 */
	public static void register(IEventBus modBus) {
		modBus.addListener(FaceMeshMaterials::register);
		modBus.addListener(FaceMeshResources::addReloadListener);
		modBus.addListener(CubeFaceClips::addReloadListener);
		NeoForge.EVENT_BUS.addListener(FaceMeshResources::reloadFinished);
	}

	private static void reloadFinished(ClientResourceLoadFinishedEvent event) {
		// The reference is copied, not the contents, so pairingCurrent and eyePairGenerationReady
		// can compare the two fields by identity.
		pairingGeneration = loaded;
	}

	// True only when the mesh belongs to the current generation and that
	// generation's reload has fully finished.
	static boolean pairingCurrent(LoadedMesh mesh) {
		// Reads loaded only once so that both checks see the same map. The identity test on the
		// entry rejects a mesh kept from an older generation, even when its name still exists in
		// the new map.
		Map<String, LoadedMesh> committed = loaded;
		return pairingGeneration == committed && committed.get(mesh.name()) == mesh;
	}

	public static long eyePairGeneration() {
		// Callers compare this value against one they stored earlier to notice that a new map was
		// applied.
		return generation;
	}

	public static boolean eyePairGenerationReady() {
		// This is false from the start of prepare until the reload-finished event fires.
		return pairingGeneration == loaded;
	}

	private static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath("bleachcraft", path);
	}

	private static void addReloadListener(AddClientReloadListenersEvent event) {
		event.addListener(id("face_meshes"), new SimplePreparableReloadListener<Map<String, LoadedMesh>>() {
			@Override
			protected Map<String, LoadedMesh> prepare(ResourceManager resources, ProfilerFiller profiler) {
				// Clearing the pairing field here keeps the readiness checks false through prepare
				// and apply, until reloadFinished copies the new map.
				pairingGeneration = Map.of();
				Map<String, LoadedMesh> meshes = new HashMap<>();
				for (Definition definition : DEFINITIONS) {
					// Each definition has its own try block, so a failure skips only that name.
					try (InputStream stream = resources.open(definition.model())) {
						// The texture's presence is checked before any parsing work is done.
						if (resources.getResource(definition.texture()).isEmpty())
							throw new IOException("Missing face mesh texture " + definition.texture());
						// The raw bytes are kept so that eyePlans can hash exactly what was read.
						// The parser reads them again through a byte stream.
						byte[] objBytes = stream.readAllBytes();
						FaceObjMesh mesh = FaceObjMesh.parse(new InputStreamReader(
								new ByteArrayInputStream(objBytes), StandardCharsets.UTF_8));
						byte[] pngBytes;
						try (InputStream textureStream = resources.open(definition.texture())) {
							pngBytes = textureStream.readAllBytes();
						}
						// The decoded image is only used for its width and height, and
						// try-with-resources frees its native memory.
						try (NativeImage texture = NativeImage.read(
								new ByteArrayInputStream(pngBytes))) {
							mesh = mesh.expandPaletteUvs(texture.getWidth(), texture.getHeight());
						}
						// Every mesh needs eyes and a face, plus markings when it lists any.
						FaceMeshParts parts = FaceMeshParts.split(mesh, definition.name(),
								definition.asAuthored());
						// Because && binds tighter than ||, the marking check applies only when
						// markingIndex is 0 or more.
						if (parts.eyes().isEmpty() || parts.face().isEmpty()
								|| definition.markingIndex() >= 0 && parts.markings().isEmpty())
							throw new IOException("Mesh is missing a cataloged layer: " + definition.name());
						meshes.put(definition.name(), new LoadedMesh(definition.name(), mesh,
								parts, definition.texture(), eyePlans(definition.name(),
										objBytes, pngBytes, parts)));
					} catch (IOException | RuntimeException error) {
						// Unchecked exceptions are caught as well, so a malformed file drops only
						// its own entry and the reload continues.
						BleachcraftMod.LOGGER.warn("Could not load {} mesh; using Geo layer fallbacks",
								definition.name(), error);
					}
				}
				// Map.copyOf makes the result immutable, so readers can share it without locks.
				return Map.copyOf(meshes);
			}

			@Override
			protected void apply(Map<String, LoadedMesh> prepared, ResourceManager resources, ProfilerFiller profiler) {
				// Replacing the whole reference means that a reader holding the old snapshot keeps
				// a consistent map.
				loaded = prepared;
				generation++;
			}
		});
	}
}
