/*
 * Decides once, at first use, whether a fast vertex-writing path for Iris's entity vertex format
 * may run, and tracks when that path must be bypassed. A lazily built proof checks pinned mod
 * versions, SHA-256 digests of dependency class files, which mixins were merged into BufferBuilder
 * and VertexConsumer, and the exact attribute layout of the Iris ENTITY format. The eligibility
 * checks succeed only when that proof produced a format, no bypass scope is open and the path has
 * not been disabled. Optional audit counters record how many vertices took each path between
 * beginAudit and endAudit.
 */
package net.mcreator.bleachcraft.client.compat;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.mcreator.bleachcraft.mixin.IrisImmediatePoseAccessor;
import net.neoforged.fml.ModList;

import org.joml.Matrix3f;
import org.joml.Matrix4fc;

/** Single bytecode-proved Iris immediate BufferBuilder bridge; everything else remains vanilla. */
public final class IrisImmediateVertexCompat {
	/**
	 * Mixin owner class names that provenance accepts, plus further dependency class names whose
	 * bytecode is hashed.
	 */
	private static final String OWN = "net.mcreator.bleachcraft.mixin.IrisImmediateBufferBuilderMixin";
	private static final String IRIS = "net.irisshaders.iris.mixin.vertices.MixinBufferBuilder";
	private static final String FLORA_ACCESSOR = "net.mcreator.bleachcraft.shadercompat.mixin.FloraBufferBuilderAccessor";
	private static final String SODIUM_CORE = "net.caffeinemc.mods.sodium.mixin.core.render.immediate.consumer.BufferBuilderMixin";
	private static final String SODIUM_INTRINSICS = "net.caffeinemc.mods.sodium.mixin.features.render.immediate.buffer_builder.intrinsics.BufferBuilderMixin";
	private static final String SODIUM_POSE = "net.caffeinemc.mods.sodium.mixin.features.render.immediate.matrix_stack.VertexConsumerMixin";
	private static final String GARMENT_WITNESS = "net.mcreator.bleachcraft.mixin.garment.GarmentIrisProofWitnessMixin";
	/**
	 * The only mixin owners allowed on BufferBuilder; provenance also requires every one of them
	 * to be present.
	 */
	private static final Set<String> BUFFER_BUILDER_MIXINS = Set.of(
		OWN, IRIS, SODIUM_CORE, SODIUM_INTRINSICS, FLORA_ACCESSOR, GARMENT_WITNESS);
	/**
	 * Expected lowercase hex SHA-256 of each named class file; iteration order of Map.of is
	 * unspecified, so the order of checks is too.
	 */
	private static final Map<String, String> HASHES = Map.of(
		GARMENT_WITNESS, "433ac1209585c5ab50161e4874fba77380f07588ad39e689264160c80180604c",
		FLORA_ACCESSOR, "c362a08bba44ca936d4b3a804b44d4feb549382cc97c9a2c3b38fdef3b84732b",
		IRIS, "1b091e8bb0fe79f88f777c3da5dd556ab82601eaf92a5fa900b9949cf75c3760",
		"net.irisshaders.iris.vertices.IrisVertexFormats", "71706f5f2b7694f195b11a2cfe59df9f1c27b6a199ba4c06b17eb22f500402c8",
		SODIUM_CORE, "4deaf9945cf8c34d569a22a800812dd6d5c769991735287bb3e67fa2cec79abb",
		SODIUM_INTRINSICS, "71d1f2d108720099f6be7fb272e89c4397d02738b622fcbc15a46df81944dfe6",
		SODIUM_POSE, "33cbb375b206e185f0beb7a264d48d6a7295d55ea816b7fdee6357da309f914f",
		"net.caffeinemc.mods.sodium.api.math.MatrixHelper", "ab6c17c9863e808ea6958ffe91d0cc06261ba18f6bac3f72b0e67bc7c46a2914");

	/**
	 * Nesting depth of original scopes; any value above zero turns both eligibility checks off.
	 */
	private static int originalDepth;
	/**
	 * One-way switch: nothing in this class clears it once set.
	 */
	private static boolean disabled;
	/**
	 * Non-null only between beginAudit and endAudit; the counting methods do nothing while it is
	 * null.
	 */
	private static Counts counts;

	private IrisImmediateVertexCompat() {
	}

	/**
	 * Holder class so that inspect runs once, on first access to PROOF, under the JVM's
	 * class-initialisation guarantee.
	 */
	private static final class Known {
		static final Proof PROOF = inspect();

		private Known() {
		}
	}

	private record Proof(VertexFormat format, Map<String, Object> evidence) {
	}

	public interface Access {
		boolean bleachcraft$irisImmediateEligible();
	}

	/** Fast quad eligibility check. */
	public static boolean eligible(Object builder, VertexFormat format, PrimitiveTopology topology, int stride) {
		// When inspection failed the proof format is null, so no real format passes the final
		// comparison; 56 is the vertex size inspect requires of the Iris layout.
		return originalDepth == 0 && !disabled && builder.getClass() == BufferBuilder.class
			&& topology == PrimitiveTopology.QUADS && stride == 56 && format == Known.PROOF.format();
	}

	public static boolean faceEligible(VertexConsumer consumer) {
		// The exact-class test excludes BufferBuilder subclasses, and the consumer must also
		// implement Access and report itself eligible.
		return originalDepth == 0 && !disabled && consumer.getClass() == BufferBuilder.class
			&& consumer instanceof Access access && access.bleachcraft$irisImmediateEligible();
	}

	public static Map<String, Object> evidence() {
		return Known.PROOF.evidence();
	}

	public static VertexFormat irisFormat() {
		return Known.PROOF.format();
	}

	public static void disable() {
		disabled = true;
	}

	/** Runs the action with the fast path bypassed. */
	public static <T> T original(Supplier<T> action) {
		// A counter rather than a flag, so nested original calls keep the bypass until the
		// outermost one returns; finally restores the depth even when the action throws.
		originalDepth++;
		try {
			return action.get();
		} finally {
			originalDepth--;
		}
	}

	public static void beginAudit() {
		// Requires no open audit and no open bypass scope, so beginAudit and endAudit must
		// alternate.
		if (counts != null || originalDepth != 0) {
			throw new IllegalStateException("Nested Iris immediate audit");
		}
		counts = new Counts();
	}

	public static Map<String, Object> endAudit() {
		Counts result = counts;
		// Counts is cleared before the leak check, so a throwing endAudit still ends the audit and
		// a later beginAudit can start.
		counts = null;
		if (originalDepth != 0) {
			throw new IllegalStateException("Iris immediate bypass scope leaked");
		}
		return result == null ? Map.of() : Map.of("fastVertices", result.fast, "faceVertices", result.face,
			"unexpectedMaskTails", result.unexpectedMask);
	}

	public static void fastVertex() {
		if (counts != null) {
			counts.fast++;
		}
	}

	public static void unexpectedMask() {
		if (counts != null) {
			counts.unexpectedMask++;
		}
	}

	private static final class Counts {
		long fast;
		long face;
		long unexpectedMask;
	}

	public static void faceVertex(PoseStack.Pose pose, VertexConsumer consumer, float x, float y, float z, int color,
		float u, float v, int overlay, int light, float nx, float ny, float nz) {
		Matrix4fc matrix = pose.pose();
		float tx = positionX(matrix, x, y, z);
		float ty = positionY(matrix, x, y, z);
		float tz = positionZ(matrix, x, y, z);
		Matrix3f normal = pose.normal();
		float tnx = normalX(normal, nx, ny, nz);
		float tny = normalY(normal, nx, ny, nz);
		float tnz = normalZ(normal, nx, ny, nz);
		// Example: a transformed normal of (3, 4, 0) gives an inverse length of 1/5 and becomes
		// (0.6, 0.8, 0).
		if (!((IrisImmediatePoseAccessor) (Object) pose).bleachcraft$trustedNormals()) {
			// Normalizes the transformed normal unless the pose marks it as trusted.
			float inverse = org.joml.Math.invsqrt(org.joml.Math.fma(tnx, tnx, org.joml.Math.fma(tny, tny, tnz * tnz)));
			tnx *= inverse;
			tny *= inverse;
			tnz *= inverse;
		}
		consumer.addVertex(tx, ty, tz, color, u, v, overlay, light, tnx, tny, tnz);
		if (counts != null) {
			counts.face++;
		}
	}

	// Transforms a position by the pose matrix and a normal by the normal matrix.
	static float positionX(Matrix4fc m, float x, float y, float z) {
		// Computes the pose matrix times (x, y, z, 1); for an identity matrix with m30 = 5, x = 1
		// yields 6.
		return m.m00() * x + (m.m10() * y + (m.m20() * z + m.m30()));
	}

	static float positionY(Matrix4fc m, float x, float y, float z) {
		return m.m01() * x + (m.m11() * y + (m.m21() * z + m.m31()));
	}

	static float positionZ(Matrix4fc m, float x, float y, float z) {
		return m.m02() * x + (m.m12() * y + (m.m22() * z + m.m32()));
	}

	static float normalX(Matrix3f m, float x, float y, float z) {
		// Same product without a translation term, as normals are directions.
		return m.m00() * x + (m.m10() * y + m.m20() * z);
	}

	static float normalY(Matrix3f m, float x, float y, float z) {
		return m.m01() * x + (m.m11() * y + m.m21() * z);
	}

	static float normalZ(Matrix3f m, float x, float y, float z) {
		return m.m02() * x + (m.m12() * y + m.m22() * z);
	}

	private static Proof inspect() {
		Map<String, Object> evidence = new LinkedHashMap<>();
		try {
			Map<String, String> versions = new LinkedHashMap<>();
			// Missing mods are recorded as absent, which never equals a pinned version and so
			// fails the check below.
			for (String id : List.of("minecraft", "neoforge", "iris", "sodium", "geckolib")) {
				versions.put(id, ModList.get().getMods().stream().filter(mod -> mod.getModId().equals(id))
					.findFirst().map(mod -> mod.getVersion().toString()).orElse("absent"));
			}
			evidence.put("versions", versions);
			// Any mismatch throws; the catch at the end turns every failure into an unsupported
			// proof carrying the reason.
			if (!versions.get("minecraft").equals("26.2") || !Set.of("26.2.0.76", "26.2.0.7-beta").contains(versions.get("neoforge"))
				|| !versions.get("iris").equals("1.11.4+mc26.2") || !versions.get("sodium").equals("0.9.2+mc26.2")
				|| !versions.get("geckolib").equals("5.5.6")) {
				throw new IllegalStateException("Unsupported installed dependency versions");
			}
			Map<String, String> hashes = new LinkedHashMap<>();
			for (Map.Entry<String, String> expected : HASHES.entrySet()) {
				// Reads the raw class file through the class loader's resources, so the digest
				// covers the bytes on disk.
				try (var stream = IrisImmediateVertexCompat.class.getClassLoader()
					.getResourceAsStream(expected.getKey().replace('.', '/') + ".class")) {
					if (stream == null) {
						throw new IllegalStateException("Missing dependency bytecode: " + expected.getKey());
					}
					String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(stream.readAllBytes()));
					hashes.put(expected.getKey(), hash);
					// The first mismatch throws, so a failing check stops before the remaining
					// classes are hashed.
					if (!hash.equals(expected.getValue())) {
						throw new IllegalStateException("Changed dependency bytecode: " + expected.getKey());
					}
				}
			}
			evidence.put("dependencyClassSha256", hashes);
			evidence.put("actualBufferBuilderMixins", provenance(BufferBuilder.class, BUFFER_BUILDER_MIXINS));
			evidence.put("actualVertexConsumerMixins", provenance(VertexConsumer.class, Set.of(SODIUM_POSE)));

			// Verify the Iris ENTITY vertex layout.
			VertexFormat format = (VertexFormat) Class.forName("net.irisshaders.iris.vertices.IrisVertexFormats")
				.getField("ENTITY").get(null);
			String[] names = {"Position", "Color", "UV0", "UV1", "UV2", "Normal", "iris_Entity", "mc_midTexCoord", "at_tangent"};
			// Offsets follow from element sizes: the last attribute at 52 takes four bytes and
			// ends at the 56-byte vertex size checked below.
			int[] offsets = {0, 12, 16, 24, 28, 32, 36, 44, 52};
			GpuFormat[] types = {GpuFormat.RGB32_FLOAT, GpuFormat.RGBA8_UNORM, GpuFormat.RG32_FLOAT, GpuFormat.RG16_SINT,
				GpuFormat.RG16_SINT, GpuFormat.RGBA8_SNORM, GpuFormat.RGBA16_UINT, GpuFormat.RG32_FLOAT, GpuFormat.RGBA8_SNORM};
			// Counting elements as well rules out any extra attribute beyond the nine named ones.
			if (format.getVertexSize() != 56 || format.getElements().size() != names.length) {
				throw new IllegalStateException("Unsupported Iris ENTITY layout");
			}
			for (int i = 0; i < names.length; i++) {
				if (format.getElement(names[i]) == null || format.getElement(names[i]).offset() != offsets[i]
					|| format.getElement(names[i]).format() != types[i]) {
					throw new IllegalStateException("Unsupported Iris attribute: " + names[i]);
				}
			}
			evidence.put("supported", true);
			// Map.copyOf freezes the evidence so callers of evidence cannot change it.
			return new Proof(format, Map.copyOf(evidence));
		} catch (Throwable failure) {
			evidence.put("supported", false);
			evidence.put("reason", failure.toString());
			return new Proof(null, Map.copyOf(evidence));
		}
	}

	/**
	 * Reads Mixin's merge annotation by reflection, so no compile-time Mixin types are needed;
	 * every merged method must come from an expected owner, and every expected owner must appear
	 * at least once.
	 */
	private static Map<String, Object> provenance(Class<?> target, Set<String> expected) throws Exception {
		Set<String> found = new LinkedHashSet<>();
		List<String> methods = new ArrayList<>();
		for (Method method : target.getDeclaredMethods()) {
			for (Annotation annotation : method.getDeclaredAnnotations()) {
				if (annotation.annotationType().getName().equals("org.spongepowered.asm.mixin.transformer.meta.MixinMerged")) {
					String owner = (String) annotation.annotationType().getMethod("mixin").invoke(annotation);
					if (!expected.contains(owner)) {
						throw new IllegalStateException("Unverified mixed target " + target.getName() + ": " + owner);
					}
					// The Flora accessor may contribute only a public, non-static, no-argument
					// method of that name returning VertexFormat.
					if (owner.equals(FLORA_ACCESSOR) && (!method.getName().equals("bleachcraft$getFormat")
						|| method.getParameterCount() != 0 || method.getReturnType() != VertexFormat.class
						|| !Modifier.isPublic(method.getModifiers()) || Modifier.isStatic(method.getModifiers()))) {
						throw new IllegalStateException("Unexpected Flora format accessor signature: " + method.toGenericString());
					}
					found.add(owner);
					methods.add(owner + " :: " + method.toGenericString());
				}
			}
		}
		if (!found.containsAll(expected)) {
			throw new IllegalStateException("Missing expected mixed target owners for " + target.getName() + ": " + found);
		}
		// Owners are listed in discovery order.
		return Map.of("owners", new ArrayList<>(found), "mergedMethods", methods);
	}
}
