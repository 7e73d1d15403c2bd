/*
 * Chooses the key and rank rules used to sort garment quads so that they match how the active
 * VertexSorting orders them. select maps the two VertexSorting singletons to a cached Selection
 * that inspect builds by recognising either a Sodium sorter class or a vanilla lambda.
 * verifyTargets then checks each pinned class file digest and refuses any class with Mixin-merged
 * methods. The chosen constant supplies key, ascendingRank and descendingRank, and corpusSelection
 * re-checks a later sorter against an earlier selection's pins.
 */
package net.mcreator.bleachcraft.client.render.garment;

import com.mojang.blaze3d.vertex.VertexSorting;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.joml.Vector3f;

/** Key and comparator rules for the deterministic GPU sort. */
public enum GarmentGpuSortPolicy {
	VANILLA_JOML(0), SODIUM_0_9_2(1);

	/** Numeric identifier of this policy. */
	final int shaderId;

	GarmentGpuSortPolicy(int shaderId) {
		this.shaderId = shaderId;
	}

	private static final String SODIUM = "net.caffeinemc.mods.sodium.client.util.sorting.VertexSorters";
	/**
	 * Pinned digests of the Sodium sorting classes that are checked for either projection; inspect
	 * adds the pin of the specific sorter class on top of these.
	 */
	private static final Map<String, String> SODIUM_COMMON = Map.of(SODIUM,
			"89590bef1c1bd5e248b9cf17e1aee4cff07eae2643cd4d7809c1fcf9a72e9663",
			SODIUM + "$AbstractSorter", "1120764c52e5aef89575cf73f4d758fccb357ad49efac638d93562ded3787825",
			"net.caffeinemc.mods.sodium.client.util.MathUtil",
			"36b1825dd52928d80a30762e2160461b2b3252dc932fd03b4ed33be64068175b",
			"net.caffeinemc.mods.sodium.client.util.sorting.RadixSort",
			"81e4d555a2c326095a8d7342706fcaca2c95b41b9637a0352ffee11c1ccea674");

	/**
	 * Orthographic keys are -z for both policies, so larger z sorts earlier in ascending order;
	 * for example (1, 2, 2) gives -2 here and 9 as a squared distance.
	 */
	public float key(float x, float y, float z, GarmentGpuSortOrder.Projection projection) {
		Objects.requireNonNull(projection, "projection");
		if (projection == GarmentGpuSortOrder.Projection.ORTHOGRAPHIC_Z) return -z;
		// Sodium's squared distance is summed directly in this order, while vanilla goes through
		// JOML's distanceSquared from the origin.
		if (this == SODIUM_0_9_2) return x * x + y * y + z * z;
		return new Vector3f().distanceSquared(x, y, z);
	}

	/** Raw-bit transform of the key actually consumed by this policy's comparator. */
	public int ascendingRank(float key) {
		// floatToIntBits folds every NaN to one canonical pattern, while the raw form used for
		// Sodium keeps the NaN payload bits.
		int bits = this == SODIUM_0_9_2 ? Float.floatToRawIntBits(key) : Float.floatToIntBits(key);
		// Maps float order onto unsigned int order: 1.0f (0x3F800000) becomes 0xBF800000, -1.0f
		// becomes 0x407FFFFF, 0f becomes 0x80000000 and -0f becomes 0x7FFFFFFF, just below it.
		return bits < 0 ? ~bits : bits ^ 0x8000_0000;
	}

	/** Descending rank; the Sodium policy flips the sign bit when there are more than 80 quads. */
	public int descendingRank(float key, int quadCount) {
		if (quadCount < 0) throw new IllegalArgumentException("Negative quad count");
		// Inverting every bit reverses the unsigned order of ascendingRank.
		int rank = ~ascendingRank(key);
		// XOR with the sign bit makes the rank compare as a signed int in the same order that the
		// unflipped rank has as an unsigned int.
		return this == SODIUM_0_9_2 && quadCount > 80 ? rank ^ 0x8000_0000 : rank;
	}

	/**
	 * Returns null unless the sorter is a VertexSorting lambda and the VertexSorting class file
	 * still matches its pin; the selection records the lambda's class name.
	 */
	private static Selection vanilla(VertexSorting sorting, GarmentGpuBackend.Projection projection) {
		Class<?> implementation = sorting.getClass();
		if (!vanillaLambda(implementation)) return null;
		Map<String, String> pins = Map.of(VertexSorting.class.getName(),
				"01689276004b3a65150941d019a8e71929823f35f061f6da26c170f6d0181aa7");
		return verifyTargets(implementation.getClassLoader(), pins)
				? new Selection(VANILLA_JOML, projection, implementation.getName(), pins) : null;
	}

	// Accepts only a hidden synthetic lambda nested in VertexSorting and loaded by its class loader.
	private static boolean vanillaLambda(Class<?> implementation) {
		return implementation.isHidden() && implementation.isSynthetic()
				&& implementation.getNestHost() == VertexSorting.class
				&& implementation.getClassLoader() == VertexSorting.class.getClassLoader();
	}

	/** Re-derives a selection for a later sorting from the pinned targets of a projected one. */
	static Selection corpusSelection(VertexSorting actual, Selection projected) {
		// A vanilla selection is rebuilt from scratch and ignores its earlier pins.
		if (projected.policy() == VANILLA_JOML) return vanilla(actual, projected.projection());
		// For Sodium, only the fallback sorter class is accepted; every earlier pin is checked
		// again, together with the fallback's own pin.
		if (!actual.getClass().getName().equals(SODIUM + "$SortByFallback")) return null;
		LinkedHashMap<String, String> pins = new LinkedHashMap<>(projected.resourcePins());
		pins.put(SODIUM + "$SortByFallback", "43e70027dbf1d0d03943214f998d52bacd31edb2f180db7e9c92950927ff5aad");
		return verifyTargets(actual.getClass().getClassLoader(), pins)
				? new Selection(SODIUM_0_9_2, projected.projection(), actual.getClass().getName(), pins) : null;
	}

	/**
	 * Loads the Sodium factory class through the sorter's own loader, without initialising it, to
	 * ask which instance the factory hands out.
	 */
	private static boolean sodiumSingleton(VertexSorting actual, GarmentGpuBackend.Projection projection) {
		try {
			Class<?> factories = Class.forName(SODIUM, false, actual.getClass().getClassLoader());
			Object expected = projection == GarmentGpuBackend.Projection.ORTHOGRAPHIC_Z
					? factories.getMethod("orthographicZ").invoke(null)
					: factories.getMethod("distance", float.class, float.class, float.class)
							.invoke(null, 0f, 0f, 0f);
			// Requires the very same instance, not just the same class; any reflective, runtime or
			// linkage failure counts as a mismatch.
			return actual == expected;
		} catch (ReflectiveOperationException | RuntimeException | LinkageError refused) {
			return false;
		}
	}

	/** Checks each pinned class file digest and refuses classes with observable MixinMerged methods. */
	static boolean verifyTargets(ClassLoader loader, Map<String, String> pins) {
		for (var entry : pins.entrySet()) {
			try (InputStream stream = loader.getResourceAsStream(
					entry.getKey().replace('.', '/') + ".class")) {
				if (stream == null) return false;
				// Reading one byte past the 1 MiB limit is how an oversized class file is told
				// apart from one that is exactly 1 MiB.
				byte[] bytes = stream.readNBytes(1048577);
				if (bytes.length > 1048576
						|| !GarmentGpuPrograms.digest(bytes).equals(entry.getValue())) return false;
				// Only annotations retained at runtime show up through reflection, so these are
				// the only merged methods this scan can reject; an empty pin map passes.
				Class<?> target = Class.forName(entry.getKey(), false, loader);
				for (Method method : target.getDeclaredMethods())
					for (Annotation annotation : method.getDeclaredAnnotations())
						if (annotation.annotationType().getName()
								.equals("org.spongepowered.asm.mixin.transformer.meta.MixinMerged"))
							return false;
			} catch (IOException | ReflectiveOperationException | RuntimeException | LinkageError refused) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns null for any other sorter, or when the identity, singleton or digest checks fail.
	 */
	private static Selection inspect(VertexSorting sorting) {
		if (sorting == null) return null;
		GarmentGpuBackend.Projection projection;
		String suffix;
		String pin;
		if (sorting == VertexSorting.DISTANCE_TO_ORIGIN) {
			projection = GarmentGpuBackend.Projection.DISTANCE_TO_ORIGIN;
			suffix = "$SortByDistanceToOrigin";
			pin = "58dc793b013d8463fbb6ea4133cb8b3fc837ccd629a02cf7607d4b48d369892d";
		} else if (sorting == VertexSorting.ORTHOGRAPHIC_Z) {
			projection = GarmentGpuBackend.Projection.ORTHOGRAPHIC_Z;
			suffix = "$SortByOrthographicZ";
			pin = "9f623ee9b361e029aac9b8f32f776530bf6d6254dc0f512e7f7da3b9e90afb8e";
		} else {
			return null;
		}
		Class<?> implementation = sorting.getClass();
		// A sorter whose class is not the matching Sodium class is judged by the vanilla lambda
		// rules instead.
		if (!implementation.getName().equals(SODIUM + suffix))
			return vanilla(sorting, projection);
		LinkedHashMap<String, String> pins = new LinkedHashMap<>(SODIUM_COMMON);
		pins.put(SODIUM + suffix, pin);
		// The instance check runs before any class file is read.
		if (!sodiumSingleton(sorting, projection)) return null;
		return verifyTargets(implementation.getClassLoader(), pins)
				? new Selection(SODIUM_0_9_2, projection, implementation.getName(), pins) : null;
	}

	/**
	 * Holder class: both singletons are inspected together, once, on the first select that hits
	 * either of them, and a null result stays cached.
	 */
	private static final class PinnedSingletons {
		static final Selection ORIGIN = inspect(VertexSorting.DISTANCE_TO_ORIGIN);
		static final Selection ORTHOGRAPHIC = inspect(VertexSorting.ORTHOGRAPHIC_Z);
	}

	/** Resolves only the two pinned VertexSorting singletons. */
	public static Selection select(VertexSorting sorting) {
		// Compared by identity, so any other sorter, including an equal one, gets null.
		if (sorting == VertexSorting.DISTANCE_TO_ORIGIN)
			return PinnedSingletons.ORIGIN;
		if (sorting == VertexSorting.ORTHOGRAPHIC_Z)
			return PinnedSingletons.ORTHOGRAPHIC;
		return null;
	}

	public record Selection(GarmentGpuSortPolicy policy, GarmentGpuBackend.Projection projection,
			String sorterClass, Map<String, String> resourcePins) {
		/**
		 * Map.copyOf makes the pins immutable and rejects null keys or values.
		 */
		public Selection {
			Objects.requireNonNull(policy);
			Objects.requireNonNull(projection);
			Objects.requireNonNull(sorterClass);
			resourcePins = Map.copyOf(resourcePins);
		}

		/**
		 * Describes the selection as plain names and pins, including the fixed rule on
		 * Mixin-merged methods.
		 */
		Map<String, Object> receipt() {
			return Map.of("policy", policy.name(), "sorterClass", sorterClass,
					"resourcePins", resourcePins, "projection", projection.name(),
					"runtimeTransformPolicy",
					"reject observable MixinMerged methods in all pinned targets; no invisible-transform attestation");
		}
	}

}
