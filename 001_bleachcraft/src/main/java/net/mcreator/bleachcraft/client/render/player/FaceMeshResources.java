/*
 * Builds, on each client resource reload, a map from face-mesh name to its parsed OBJ mesh,
 * grouped parts and texture id, and lets renderers look entries up by eye, face or marking index.
 * register hooks a reload listener whose prepare step reads each catalog entry's OBJ and PNG,
 * widens palette UVs to the texture's pixel size, splits the mesh into parts, and logs and drops
 * any entry that throws or lacks a required layer. apply then publishes the finished immutable map
 * with one write to a volatile field, so snapshot returns either the previous set or the new one,
 * never a half-built map. The lookups take a snapshot as a parameter, letting a caller resolve
 * several indices against one consistent map.
 */
package net.mcreator.bleachcraft.client.render.player;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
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

/** Loads and catalogs the face meshes on each client resource reload. */
public final class FaceMeshResources {
    /**
     * List order matters: the index lookups return the first entry whose index matches, and
     * prepare loads entries in this order. Three-argument entries have no marking, and the boolean
     * given to the five-argument entries is passed on to FaceMeshParts.split.
     */
    public static final List<Definition> DEFINITIONS = List.of(
            new Definition("ichigo", 0, 16), new Definition("soifon", 3, 17), new Definition("yoruichi", 6, 18),
            new Definition("gojo", 13, 7), new Definition("megumi", 16, 4), new Definition("makima", 26, 19),
            new Definition("aizen", 5, 20), new Definition("askin", 10, 21, 7), new Definition("bambietta", 7, 22),
            new Definition("byakuya", 1, 12), new Definition("candice", 9, 23), new Definition("choso", 14, 3, 3),
            new Definition("gremmy", 8, 24), new Definition("grimmjow", 11, 25), new Definition("hana", 17, 5),
            new Definition("jugram", 12, 26), new Definition("kashimo", 18, 6), new Definition("kenjaku", 19, 8, 4),
            new Definition("kirara", 25, 15, 6), new Definition("naoya", 22, 11), new Definition("rukia", 2, 27),
            new Definition("starrk", 15, 28, 10), new Definition("toji", 21, 10), new Definition("utahime", 23, 13, 5),
            new Definition("yoru_csm", 20, 9, 0), new Definition("yuki", 24, 14),
            new Definition("hisagi", 27, 29, 12, true), new Definition("harribel", 28, 30, 13, true),
            new Definition("shunsui", 29, 31, -1, true), new Definition("hitsugaya", 30, 32, -1, true),
            new Definition("urahara", 31, 33, -1, true), new Definition("renji", 32, 34, 14, true),
            new Definition("ukitake", 33, 35, -1, true), new Definition("gin", 34, 36, -1, true),
            new Definition("quilge", 35, 37, -1, true), new Definition("yamamoto", 36, 38, 15, true));

    /** A face mesh and the eye, face and marking indices it serves; a marking index of -1 means none. */
    public record Definition(String name, int eyeIndex, int faceIndex, int markingIndex, boolean asAuthored) {
        public Definition(String name, int eyeIndex, int faceIndex, int markingIndex) {
            this(name, eyeIndex, faceIndex, markingIndex, false);
        }

        /**
         * A marking index of -1 means markings() never resolves this entry and the loader does not
         * require a markings layer for it.
         */
        public Definition(String name, int eyeIndex, int faceIndex) {
            this(name, eyeIndex, faceIndex, -1);
        }

        /**
         * Both paths come from name under the bleachcraft namespace; for example "gojo" gives
         * meshes/faces/face_gojo.obj here and textures/player/faces/face_gojo.png in texture().
         */
        public Identifier model() {
            return id("meshes/faces/face_" + name + ".obj");
        }

        public Identifier texture() {
            return id("textures/player/faces/face_" + name + ".png");
        }
    }

    /** Mesh, grouped parts, and texture loaded together. */
    public record LoadedMesh(String name, FaceObjMesh model, FaceMeshParts parts, Identifier texture) {
    }

    /**
     * Starts empty, so every lookup returns null until the first reload is applied; volatile makes
     * the map written by apply visible to threads that later call snapshot.
     */
    private static volatile Map<String, LoadedMesh> loaded = Map.of();

    private FaceMeshResources() {
    }

    public static Map<String, LoadedMesh> snapshot() {
        return loaded;
    }

    /**
     * Scans the catalog for the first matching eye index; the result is null when no entry has
     * that index or when the matching entry failed to load and so is absent from the snapshot.
     */
    public static LoadedMesh eyes(Map<String, LoadedMesh> snapshot, int eyeIndex) {
        for (Definition definition : DEFINITIONS) {
            if (definition.eyeIndex() == eyeIndex)
                return snapshot.get(definition.name());
        }
        return null;
    }

    public static LoadedMesh face(Map<String, LoadedMesh> snapshot, int faceIndex) {
        for (Definition definition : DEFINITIONS) {
            if (definition.faceIndex() == faceIndex)
                return snapshot.get(definition.name());
        }
        return null;
    }

    /**
     * Without this guard, a request for -1 would match the first entry that has no markings, so
     * every negative index returns null at once.
     */
    public static LoadedMesh markings(Map<String, LoadedMesh> snapshot, int markingIndex) {
        if (markingIndex < 0)
            return null;
        for (Definition definition : DEFINITIONS) {
            if (definition.markingIndex() == markingIndex)
                return snapshot.get(definition.name());
        }
        return null;
    }

    /**
     * Reads the live map rather than a passed snapshot, and returns null until a reload has loaded
     * the soifon entry.
     */
    public static FaceObjMesh soiFon() {
        LoadedMesh mesh = loaded.get("soifon");
        return mesh == null ? null : mesh.model();
    }

    /**
     * The reload listener itself is only created once the bus fires AddClientReloadListenersEvent.
     */
    public static void register(IEventBus bus) {
        bus.addListener(FaceMeshMaterials::register);
        bus.addListener(FaceMeshResources::addReloadListener);
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("bleachcraft", path);
    }

    private static void addReloadListener(AddClientReloadListenersEvent event) {
        event.addListener(id("face_meshes"), new SimplePreparableReloadListener<Map<String, LoadedMesh>>() {
            @Override
            protected Map<String, LoadedMesh> prepare(ResourceManager manager, ProfilerFiller profiler) {
                // prepare fills a private map and publishes nothing; only apply makes the result
                // visible.
                Map<String, LoadedMesh> prepared = new HashMap<>();
                for (Definition definition : DEFINITIONS) {
                    try (BufferedReader reader = manager.openAsReader(definition.model())) {
                        // The texture is checked before parsing so that a missing PNG rejects the
                        // entry with a message naming the texture path.
                        if (manager.getResource(definition.texture()).isEmpty())
                            throw new IOException("Missing face mesh texture " + definition.texture());
                        FaceObjMesh mesh = FaceObjMesh.parse(reader);
                        try (InputStream stream = manager.open(definition.texture());
                                NativeImage texture = NativeImage.read(stream)) {
                            // Palette expansion needs the real pixel size, so the PNG is decoded
                            // here and closed immediately; only its width and height are used.
                            mesh = mesh.expandPaletteUvs(texture.getWidth(), texture.getHeight());
                        }
                        FaceMeshParts grouped = FaceMeshParts.split(mesh, definition.name(), definition.asAuthored());
                        // Every entry must produce eyes and face groups, and entries with a
                        // marking index must also produce markings; otherwise the whole entry is
                        // rejected rather than kept partly loaded.
                        if (grouped.eyes().isEmpty() || grouped.face().isEmpty()
                                || definition.markingIndex() >= 0 && grouped.markings().isEmpty())
                            throw new IOException("Mesh is missing a cataloged layer: " + definition.name());
                        prepared.put(definition.name(),
                                new LoadedMesh(definition.name(), mesh, grouped, definition.texture()));
                    } catch (IOException | RuntimeException ex) {
                        // Catching RuntimeException as well means a parser or number error skips
                        // only this entry while the rest of the catalog still loads.
                        BleachcraftMod.LOGGER.warn(
                                "Could not load {} mesh; using Geo layer fallbacks", definition.name(), ex);
                    }
                }
                // apply receives an immutable copy, so the published map cannot change after the
                // swap.
                return Map.copyOf(prepared);
            }

            @Override
            protected void apply(Map<String, LoadedMesh> prepared, ResourceManager manager,
                    ProfilerFiller profiler) {
                // A single reference swap; any caller still holding the old snapshot keeps a valid
                // map.
                loaded = prepared;
            }
        });
    }
}
