/*
 * Re-encodes a captured garment mesh through a fresh runtime BufferBuilder to obtain reference
 * vertex bytes and a witness map of how they were made. emit resolves each skin lease's values
 * once, snapshots Iris state, then feeds the capture into the builder while finalized counts
 * per-quad finalizer calls for that builder through static fields. For 56-byte formats it also
 * requires Iris admission state and IDs, checks builder members by reflection, and pins class and
 * archive digests. Bytes are returned only if mesh shape, finalizer count and Iris state all check
 * out.
 */
package net.mcreator.bleachcraft.client.render.garment;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.irisshaders.iris.shadows.ShadowRenderingState;
import net.irisshaders.iris.uniforms.CapturedRenderingState;
import net.irisshaders.iris.vertices.ImmediateState;
import net.neoforged.fml.ModList;

final class GarmentGpuProofOracle {
    /**
     * Builder emit is filling, compared by identity in finalized; non-null while an emission runs.
     */
    private static Object selected;
    private static int completedQuads;
    /**
     * Cached after the first Iris emission whose engine digest passes the pin.
     */
    private static Map<String, Object> runtimeWitness;

    record Emitted(byte[] bytes, Map<String, Object> witness) {}

    private GarmentGpuProofOracle() {}

    /**
     * Counts one quad per finalizer call on the selected builder only; a selected call with other
     * than 4 vertices aborts.
     */
    public static void finalized(Object builder, int vertices) {
        if (selected == builder) {
            if (vertices != 4) throw new IllegalStateException("Unexpected selected Iris finalizer arity");
            completedQuads++;
        }
    }

    static Emitted emit(GarmentGpuTopology.Captured capture, VertexFormat format,
        GarmentGpuEmissionEncoding.IrisIds ids) {
        // The static state makes emit non-reentrant, so a call during another emission is refused.
        if (!capture.complete() || selected != null) throw new IllegalStateException("Incomplete/reentrant oracle");
        // Keyed by identity, so each lease's prefix values are computed once however many
        // occurrences share it.
        IdentityHashMap<GarmentGpuSkinLease, List<GarmentGpuSkinLease.Value>> domains = new IdentityHashMap<>();
        for (GarmentGpuSkinLease.Occurrence occurrence : capture.occurrences()) {
            domains.computeIfAbsent(occurrence.lease(), lease -> {
                List<GarmentGpuSkinLease.Occurrence> prefix = lease.occurrences();
                int resolved = lease.resolvedCount();
                // Snapshots resolved count and materialized flags so the checks below prove
                // oraclePrefix left the live lease unchanged.
                boolean[] materializedBefore = new boolean[prefix.size()];
                for (int i = 0; i < materializedBefore.length; i++) {
                    materializedBefore[i] = prefix.get(i).materialized();
                }
                List<GarmentGpuSkinLease.Value> prefixValues = lease.oraclePrefix(prefix);
                if (resolved != lease.resolvedCount()) {
                    throw new IllegalStateException("Oracle changed live resolved prefix");
                }
                for (int i = 0; i < materializedBefore.length; i++) {
                    if (materializedBefore[i] != prefix.get(i).materialized()) {
                        throw new IllegalStateException("Oracle materialized a live occurrence");
                    }
                }
                return prefixValues;
            });
        }
        ArrayList<GarmentGpuSkinLease.Value> values = new ArrayList<>(capture.occurrences().size());
        for (GarmentGpuSkinLease.Occurrence occurrence : capture.occurrences()) {
            // Values follow capture order, each taken from its lease's prefix at the occurrence's
            // ordinal.
            values.add(domains.get(occurrence.lease()).get(occurrence.ordinal()));
        }
        // Only a 56-byte vertex size takes the Iris path; other sizes skip every Iris check.
        boolean iris = format.getVertexSize() == 56;
        Map<String, Object> before = iris ? Iris.state() : Map.of("iris", false);
        if (iris) Iris.require(before, ids);
        // multiplyExact throws on overflow instead of sizing storage wrongly; 8 vertices at 56
        // bytes give 448.
        int bytes = Math.multiplyExact(capture.topology().vertices().size(), format.getVertexSize());
        Map<String, Object> witness = new LinkedHashMap<>();
        try (ByteBufferBuilder storage = ByteBufferBuilder.exactlySized(bytes)) {
            BufferBuilder builder = new BufferBuilder(storage, PrimitiveTopology.QUADS, format);
            // extending must already be true on a fresh builder on the Iris path.
            Field extending = iris ? field(builder.getClass(), "extending", boolean.class) : null;
            Field vertexCount = iris ? field(builder.getClass(), "iris$vertexCount", int.class) : null;
            if (iris) {
                requireFinalizer(builder.getClass());
                if (!extending.getBoolean(builder)) throw new IllegalStateException("Runtime Iris builder did not extend");
                witness.put("runtimeClass", builder.getClass().getName());
                witness.put("classLoader", String.valueOf(builder.getClass().getClassLoader()));
                // The engine class digest must match the pin before the Iris class and archive
                // digests are taken and cached.
                if (runtimeWitness == null) {
                    Map<String, Object> engine = resource(builder.getClass());
                    if (!"d0b10885af09fb89242b3a89800c6dab8f62259c72b138baba59df756a04d228"
                        .equals(engine.get("sha256"))) {
                        throw new IOException("Original BufferBuilder resource pin changed");
                    }
                    runtimeWitness = Map.of("engine", engine,
                        "iris", resource(net.irisshaders.iris.Iris.class), "irisArchive", Iris.archive());
                }
                witness.put("runtimeResources", runtimeWitness);
                witness.put("finalizer", "fillExtendedData(int):void; observed at RETURN");
                witness.put("extending", true);
            }
            // Set just before emission so only this builder's finalizer calls count; both are
            // reset in finally.
            selected = builder; completedQuads = 0;
            capture.emitOracle(builder, values);
            try (MeshData mesh = builder.buildOrThrow()) {
                // Same format instance, and byte and vertex counts equal to the capture's.
                if (mesh.drawState().format() != format || mesh.vertexBuffer().remaining() != bytes
                    || mesh.drawState().vertexCount() != capture.topology().vertices().size()) {
                    throw new IllegalStateException("Oracle runtime format/count changed");
                }
                // Every quad must hit the finalizer once (8 vertices need 2 calls) and the Iris
                // vertex counter must be back at 0.
                if (iris && (completedQuads != capture.topology().vertices().size() / 4
                    || vertexCount.getInt(builder) != 0 || !extending.getBoolean(builder))) {
                    throw new IllegalStateException(
                        "Missing/ambiguous actual Iris quad finalizer witness");
                }
                byte[] copied = new byte[bytes];
                mesh.vertexBuffer().duplicate().get(copied);
                Map<String, Object> after = iris ? Iris.state() : Map.of("iris", false);
                // Emission must leave every Iris flag and ID as it found them.
                if (!before.equals(after)) throw new IllegalStateException("Oracle changed original Iris state/IDs");
                witness.put("stateBeforeAfter", before); witness.put("stride", format.getVertexSize());
                witness.put("completedQuads", completedQuads); witness.put("stateUnchanged", true);
                return new Emitted(copied, Map.copyOf(witness));
            }
        } catch (ReflectiveOperationException | java.io.IOException failure) {
            throw new IllegalStateException("Runtime Iris oracle witness refused", failure);
        } finally { selected = null; completedQuads = 0; }
    }

    /**
     * Walks every superclass; a second field with the name or one of another type counts as
     * ambiguous, none as missing.
     */
    private static Field field(Class<?> type, String name, Class<?> expected)
        throws ReflectiveOperationException {
        Field found = null;
        for (Class<?> c = type; c != null; c = c.getSuperclass()) for (Field candidate : c.getDeclaredFields()) {
            if (candidate.getName().equals(name)) {
                if (found != null || candidate.getType() != expected) throw new NoSuchFieldException("Ambiguous Iris " + name);
                found = candidate;
            }
        }
        if (found == null) throw new NoSuchFieldException("Missing Iris " + name);
        found.setAccessible(true); return found;
    }

    private static void requireFinalizer(Class<?> type) throws ReflectiveOperationException {
        // Only methods declared on the runtime class itself are checked, not inherited ones.
        Method method = type.getDeclaredMethod("fillExtendedData", int.class);
        if (method.getReturnType() != void.class) throw new NoSuchMethodException("Iris finalizer signature changed");
    }

    private static Map<String, Object> resource(Class<?> type) throws java.io.IOException {
        String name = "/" + type.getName().replace('.', '/') + ".class";
        java.net.URL url = type.getResource(name);
        if (url == null) throw new java.io.IOException("Missing runtime class resource " + name);
        byte[] bytes;
        // Reads one byte past the 4,194,304-byte limit, so an oversize resource is detected
        // without reading all of it.
        try (java.io.InputStream stream = url.openStream()) { bytes = stream.readNBytes(4_194_305); }
        if (bytes.length > 4_194_304) {
            throw new java.io.IOException("Oversize runtime class resource");
        }
        return Map.of("url", url.toString(), "sha256", GarmentGpuPrograms.digest(bytes),
            "scope", "classloader resource; transformed behavior independently witnessed by fields/method/RETURN observer");
    }

    /**
     * Short-circuits, so Iris classes are reached only when the mod is loaded.
     */
    static boolean shadow() { return ModList.get().isLoaded("iris") && Iris.shadow(); }
    private static final class Iris {
        // Pins the exact installed Iris archive bytes by SHA-256.
        static java.util.Map<String, Object> archive() throws java.io.IOException {
            // Hashes the archive at the code-source location in 64 KiB blocks, not the class
            // resource.
            java.security.CodeSource source = net.irisshaders.iris.Iris.class.getProtectionDomain()
                .getCodeSource();
            if (source == null) throw new java.io.IOException("Unknown Iris code source");
            String hash;
            try (java.io.InputStream stream = source.getLocation().openStream()) {
                java.security.MessageDigest digest = java.security.MessageDigest.getInstance("SHA-256");
                byte[] block = new byte[65_536];
                for (int count; (count = stream.read(block)) != -1; ) digest.update(block, 0, count);
                hash = java.util.HexFormat.of().formatHex(digest.digest());
            } catch (java.security.NoSuchAlgorithmException impossible) {
                // Every Java platform must provide SHA-256, so this is not expected to happen.
                throw new AssertionError(impossible);
            }
            if (!"5faeb646ff117bfc29e636baa9085f6fff6d048a328618749a991fd01c70019d".equals(hash)) {
                throw new java.io.IOException("Installed Iris archive pin changed; finalizer mapping unreviewed");
            }
            return Map.of("url", source.getLocation().toString(), "sha256", hash);
        }
        static boolean shadow() { return ShadowRenderingState.areShadowsCurrentlyBeingRendered(); }
        /**
         * Flags and current rendered IDs; emit compares two snapshots for equality.
         */
        static Map<String, Object> state() {
            CapturedRenderingState ids = CapturedRenderingState.INSTANCE;
            return Map.ofEntries(
                Map.entry("pack", net.irisshaders.iris.Iris.isPackInUseQuick()), Map.entry("level", ImmediateState.isRenderingLevel),
                Map.entry("blockEntities", ImmediateState.isRenderingBEs), Map.entry("bypass", ImmediateState.bypass),
                Map.entry("skip", ImmediateState.skipExtension.get()), Map.entry("ignore", ImmediateState.temporarilyIgnorePass),
                Map.entry("tessellation", ImmediateState.usingTessellation), Map.entry("shadow", shadow()),
                Map.entry("entity", ids.getCurrentRenderedEntity()), Map.entry("blockEntity", ids.getCurrentRenderedBlockEntity()),
                Map.entry("item", ids.getCurrentRenderedItem()));
        }
        static void require(Map<String, Object> state, GarmentGpuEmissionEncoding.IrisIds ids) {
            // Requires a pack in use and level rendering, the other flags false and matching IDs;
            // shadow is recorded but not checked. A missing or non-Boolean value fails.
            if (!Boolean.TRUE.equals(state.get("pack")) || !Boolean.TRUE.equals(state.get("level"))
                || !Boolean.FALSE.equals(state.get("blockEntities")) || !Boolean.FALSE.equals(state.get("bypass"))
                || !Boolean.FALSE.equals(state.get("skip")) || !Boolean.FALSE.equals(state.get("ignore"))
                || !Boolean.FALSE.equals(state.get("tessellation"))
                || !Integer.valueOf(ids.entity()).equals(state.get("entity"))
                || !Integer.valueOf(ids.blockEntity()).equals(state.get("blockEntity"))
                || !Integer.valueOf(ids.item()).equals(state.get("item"))) {
                throw new IllegalStateException("Original Iris oracle admission/IDs absent");
            }
        }
    }
}
