/*
 * Builds immutable bone, cube-region and clip tables from a geometry JSON and an animation JSON,
 * and rejects malformed or unsupported data while constructing. Callers sample a clip at a time to
 * get a Pose of per-bone translation, radian rotation and scale, and may blend two poses. They
 * then pass a pose, a world position and a yaw to the geometry methods. These walk each region's
 * bone chain from a root matrix, caching bone matrices within one call, and return transformed
 * BawaBox boxes, optionally grouped by the names the boneGroups function gave. The lenient factory
 * sets a thread-local flag only while its constructor runs.
 */
package net.mcreator.bleachcraft.entity.hollow.animation;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import net.mcreator.bleachcraft.entity.bawa.BawaBox;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4d;
import org.joml.Vector3d;

/**
 * Evaluator for a numeric subset of Geckolib animation data.
 * Unknown data fails while building; sampling and hierarchy traversal have no
 * runtime resource, mutation or rendering dependency.
 */
public final class NumericPoseSampler {
	/**
	 * Translation is in the file's units and is mirrored and divided by 16 only inside boneMatrix;
	 * rotation is already in radians with x and y negated; scale is a per-axis multiplier.
	 */
	public record BonePose(Vec3 translation, Vec3 rotation, Vec3 scale) {}
	public record Pose(Map<String, BonePose> bones) {
		public Pose {
			// Copying into a LinkedHashMap keeps the caller's order and detaches the pose from
			// later changes to the caller's map.
			bones = Collections.unmodifiableMap(new LinkedHashMap<>(bones));
		}
	}

	/**
	 * Pivot is already x-mirrored and divided by 16, and rotation is already converted to radians.
	 */
	private record Bone(String name, String parent, Vec3 pivot, Vec3 rotation) {}
	/**
	 * Name is the "group#bone#index" key; bounds are bone-local and in block units before any
	 * transform.
	 */
	private record Region(String name, String bone, AABB bounds, Vec3 pivot, Vec3 rotation) {}
	private record Clip(double duration, boolean loops, Map<String, BoneTracks> tracks) {}
	private record BoneTracks(Track translation, Track rotation, Track scale) {}
	/**
	 * Times are non-negative and strictly increasing; spline[i] is the easing of key i and shapes
	 * the segment that ends at key i.
	 */
	private record Track(double[] times, Vec3[] values, byte[] spline) {
		Vec3 sample(double time) {
			// Times before the first key or after the last clamp to the end values, so a one-key
			// track always returns values[0].
			if (time <= times[0]) return values[0];
			int last = times.length - 1;
			if (time >= times[last]) return values[last];
			int exact = Arrays.binarySearch(times, time);
			if (exact >= 0) return values[exact];
			// A miss returns -(insertion point) - 1, and the insertion point is the first larger
			// key: times {0, 1, 2} at 1.5 gives -3, so right = 2, left = 1 and fraction = 0.5.
			int right = -exact - 1, left = right - 1;
			double fraction = (time - times[left]) / (times[right] - times[left]);
			return switch (spline[right]) {
				case CATMULL -> {
					// Outer neighbours are clamped to the array ends, so the first segment reuses
					// its start key as the point before it.
					Vec3 before = values[Math.max(0, left - 1)], start = values[left],
							end = values[right], after = values[Math.min(last, right + 1)];
					yield new Vec3(catmull(fraction, before.x, start.x, end.x, after.x),
							catmull(fraction, before.y, start.y, end.y, after.y),
							catmull(fraction, before.z, start.z, end.z, after.z));
				}
				// At fraction 0.5 the ease-in weight is 1 - cos(π/4) ≈ 0.293, so motion starts
				// slowly.
				case SINE_IN -> values[left].lerp(values[right],
						1 - Math.cos(fraction * Math.PI / 2));
				case SINE_OUT -> values[left].lerp(values[right],
						Math.sin(fraction * Math.PI / 2));
				case SINE_IN_OUT -> values[left].lerp(values[right],
						-(Math.cos(Math.PI * fraction) - 1) / 2);
				// LINEAR and any other byte interpolate straight between the two keys.
				default -> values[left].lerp(values[right], fraction);
			};
		}
	}
	private static final Vec3 ONE = new Vec3(1, 1, 1);
	/**
	 * Identity pose used for any bone a Pose leaves out.
	 */
	private static final BonePose REST = new BonePose(Vec3.ZERO, Vec3.ZERO, ONE);

	private final float worldScale;
	/**
	 * Maps each region key to its group, with null marking a decorative region.
	 */
	private final Map<String, String> regionGroups;
	private final Map<String, Bone> bones;
	private final List<Region> regions;
	private final Map<String, Clip> clips;
	/**
	 * Kept in the geometry file's bone order.
	 */
	private final List<String> boneNames;
	/**
	 * Union of bones that have tracks in at least one clip; blend uses it to decide which absent
	 * bones still get an explicit REST entry.
	 */
	private final Set<String> animatedBoneNames;

	public NumericPoseSampler(String geometryResource, String animationResource, String namespace, float worldScale,
			Function<String, String> boneGroups) {
		this(resource(geometryResource), resource(animationResource), namespace, worldScale, boneGroups);
	}

	public static NumericPoseSampler lenient(String geometryResource, String animationResource,
			String namespace) {
		// The flag is read during construction by the bone check and by keyframe, and the finally
		// removes it even when construction throws. Every bone maps to a null group here, so
		// regions() returns nothing and only allGeometry yields boxes.
		LENIENT.set(true);
		try {
			return new NumericPoseSampler(geometryResource, animationResource, namespace, 1F, bone -> null);
		} finally {
			LENIENT.remove();
		}
	}
	private static final ThreadLocal<Boolean> LENIENT = ThreadLocal.withInitial(() -> false);

	public NumericPoseSampler(JsonObject geometry, JsonObject animations, String namespace, float worldScale,
			Function<String, String> boneGroups) {
		// NaN fails the isFinite test even though NaN <= 0 is false.
		if (worldScale <= 0 || !Float.isFinite(worldScale)) throw invalid("Invalid scale");
		this.worldScale = worldScale;

		LinkedHashMap<String, String> groups = new LinkedHashMap<>();
		LinkedHashMap<String, Bone> boneData = new LinkedHashMap<>();
		Map<String, Region> regionData = new HashMap<>();
		// Only the first geometry entry is read.
		JsonArray geometryBones = geometry.getAsJsonArray("minecraft:geometry").get(0).getAsJsonObject().getAsJsonArray("bones");
		for (JsonElement value : geometryBones) {
			JsonObject raw = value.getAsJsonObject();
			String name = raw.get("name").getAsString();
			String parent = raw.has("parent") ? raw.get("parent").getAsString() : null;
			// Pivot [8, 24, 0] becomes (-0.5, 1.5, 0).
			Bone bone = new Bone(name, parent, mirrored(vector(raw, "pivot", Vec3.ZERO)).scale(1 / 16D),
					rotation(vector(raw, "rotation", Vec3.ZERO)));
			// putIfAbsent returns the earlier bone when the name repeats.
			if (boneData.putIfAbsent(name, bone) != null) throw invalid("Duplicate bone " + name);
			String group = boneGroups.apply(name);
			JsonArray cubes = raw.getAsJsonArray("cubes");
			// The index i counts skipped cubes too, so region keys keep the cube's position in the
			// file.
			if (cubes != null) for (int i = 0; i < cubes.size(); i++) {
				JsonObject cube = cubes.get(i).getAsJsonObject();
				Vec3 origin = vector(cube, "origin", null), size = vector(cube, "size", null);
				if (size.x < 0 || size.y < 0 || size.z < 0) throw invalid("Negative cube size");
				double inflate = cube.has("inflate") ? finite(cube.get("inflate").getAsDouble()) : 0;
				// Cubes whose inflated size is non-positive are skipped.
				if (size.x + inflate * 2 <= 0 || size.y + inflate * 2 <= 0 || size.z + inflate * 2 <= 0) continue;
				// The x range [origin.x, origin.x + size.x] is mirrored to [-(origin.x + size.x),
				// -origin.x]; origin [-4, 0, -2], size [8, 12, 4] and no inflate give x
				// -0.25..0.25, y 0..0.75, z -0.125..0.125.
				AABB bounds = new AABB((-origin.x - size.x - inflate) / 16, (origin.y - inflate) / 16,
						(origin.z - inflate) / 16, (-origin.x + inflate) / 16, (origin.y + size.y + inflate) / 16,
						(origin.z + size.z + inflate) / 16);
				// Putting the group first means the name-sorted region list clusters regions by
				// group.
				String key = (group == null ? "decorative" : group) + "#" + name + "#" + i;
				groups.put(key, group);
				regionData.put(key, new Region(key, name, bounds, mirrored(vector(cube, "pivot", Vec3.ZERO)).scale(1 / 16D),
					rotation(vector(cube, "rotation", Vec3.ZERO))));
			}
		}
		for (Bone bone : boneData.values()) {
			Set<String> seen = new HashSet<>();
			// Walks each bone up to its root; the seen set catches a cycle and the containsKey
			// test catches a parent that is not in the file, so later recursive matrix building
			// always ends.
			for (Bone cursor = bone; cursor != null; cursor = cursor.parent == null ? null : boneData.get(cursor.parent)) {
				if (!seen.add(cursor.name)) throw invalid("Cyclic bone parent " + cursor.name);
				if (cursor.parent != null && !boneData.containsKey(cursor.parent))
					throw invalid("Missing parent " + cursor.parent);
			}
		}
		// regionData is a HashMap, so sorting by key gives a fixed region order.
		List<Region> orderedRegions = regionData.values().stream().sorted(Comparator.comparing(Region::name)).toList();
		this.regionGroups = Collections.unmodifiableMap(groups);
		this.bones = Collections.unmodifiableMap(boneData);
		this.regions = List.copyOf(orderedRegions);

		LinkedHashMap<String, Clip> clipData = new LinkedHashMap<>();
		JsonObject definitions = animations.getAsJsonObject("animations");
		if (definitions == null || definitions.isEmpty()) throw invalid("No animation clips");
		for (String fullName : definitions.keySet()) {
			// Every clip key must carry the namespace prefix, which is stripped: with namespace
			// "anim.x." the key "anim.x.walk" is stored as "walk".
			if (!fullName.startsWith(namespace)) throw invalid("Unexpected animation prefix " + fullName);
			String shortName = fullName.substring(namespace.length());
			JsonObject raw = definitions.getAsJsonObject(fullName);
			if (raw == null) throw invalid("Missing animation " + shortName);
			double duration = finite(raw.get("animation_length").getAsDouble());
			if (duration <= 0) throw invalid("Non-positive duration " + shortName);
			// Only true loops; false, a missing value and "hold_on_last_frame" all clamp at the
			// end.
			boolean loops = looping(raw.get("loop"));
			LinkedHashMap<String, BoneTracks> tracks = new LinkedHashMap<>();
			for (Map.Entry<String, JsonElement> member : raw.getAsJsonObject("bones").entrySet()) {
				if (!boneData.containsKey(member.getKey())) {
					// Lenient mode drops tracks for bones the geometry lacks; strict mode rejects
					// them.
					if (LENIENT.get()) continue;
					throw invalid("Animation references unknown bone " + member.getKey());
				}
				JsonObject channels = member.getValue().getAsJsonObject();
				// A missing channel becomes a constant track, zero for position and rotation and
				// one for scale.
				tracks.put(member.getKey(), new BoneTracks(track(channels.get("position"), Vec3.ZERO),
						track(channels.get("rotation"), Vec3.ZERO), track(channels.get("scale"), ONE)));
			}
			clipData.put(shortName, new Clip(duration, loops, Collections.unmodifiableMap(tracks)));
		}
		this.clips = Collections.unmodifiableMap(clipData);
		this.boneNames = List.copyOf(bones.keySet());
		Set<String> animated = new HashSet<>();
		clips.values().forEach(clip -> animated.addAll(clip.tracks.keySet()));
		this.animatedBoneNames = Set.copyOf(animated);
	}

	public List<String> clipNames() {
		// Returns a new copy on each call.
		return List.copyOf(clips.keySet());
	}

	public List<String> boneNames() {
		return boneNames;
	}

	public String parentOf(String bone) {
		Bone data = bones.get(bone);
		return data == null ? null : data.parent;
	}

	public Vec3 pivotOf(String bone) {
		Bone data = bones.get(bone);
		return data == null ? null : data.pivot;
	}

	public double durationSeconds(String clip) {
		return clip(clip).duration;
	}

	public boolean looping(String clip) {
		return clip(clip).loops;
	}

	/**
	 * The pose holds only bones with tracks in this clip; boneMatrix treats the rest as REST.
	 */
	public Pose sample(String clipName, double seconds) {
		Clip clip = clip(clipName);
		// Non-finite seconds throw, and negative seconds clamp to zero.
		finite(seconds);
		double time = Math.max(0D, seconds);
		// A looping clip of 2 s sampled at 5.5 s plays 1.5 s; a non-looping clip holds its end. A
		// looping clip sampled at exactly its duration wraps to 0.
		time = clip.loops ? time % clip.duration : Math.min(time, clip.duration);
		LinkedHashMap<String, BonePose> result = new LinkedHashMap<>();
		for (var member : clip.tracks.entrySet()) {
			BoneTracks track = member.getValue();
			result.put(member.getKey(), new BonePose(track.translation.sample(time),
					rotation(track.rotation.sample(time)), track.scale.sample(time)));
		}
		return new Pose(result);
	}

	public Pose blend(Pose source, Pose target, double weight) {
		finite(weight);
		validatePose(source);
		validatePose(target);
		// After validation, a weight at or outside 0..1 returns the given pose object itself.
		if (weight <= 0D) return source;
		if (weight >= 1D) return target;
		Map<String, BonePose> blended = new LinkedHashMap<>();
		for (String name : boneNames) {
			// Bones absent from both poses and never animated stay at REST anyway, so they are
			// left out.
			if (!animatedBoneNames.contains(name) && !source.bones.containsKey(name)
					&& !target.bones.containsKey(name)) continue;
			BonePose from = source.bones.getOrDefault(name, REST), to = target.bones.getOrDefault(name, REST);
			// Each component is interpolated on its own, rotations as separate radian angles per
			// axis.
			blended.put(name, new BonePose(from.translation.lerp(to.translation, weight),
					from.rotation.lerp(to.rotation, weight), from.scale.lerp(to.scale, weight)));
		}
		return new Pose(blended);
	}

	public Map<String, List<BawaBox>> groupedRegions(Pose pose, Vec3 position, float yaw) {
		Map<String, List<BawaBox>> groups = new LinkedHashMap<>();
		for (BawaBox box : regions(pose, position, yaw))
			groups.computeIfAbsent(regionGroups.get(box.name()), ignored -> new ArrayList<>()).add(box);
		groups.replaceAll((ignored, boxes) -> List.copyOf(boxes));
		return Collections.unmodifiableMap(groups);
	}

	public List<BawaBox> regions(Pose pose, Vec3 position, float yaw) {
		return geometry(pose, position, yaw, false);
	}

	public List<BawaBox> allGeometry(Pose pose, Vec3 position, float yaw) {
		return geometry(pose, position, yaw, true);
	}

	/**
	 * One cache per call lets every region on the same bone reuse one bone matrix.
	 */
	private List<BawaBox> geometry(Pose pose, Vec3 position, float yaw, boolean includeDecorative) {
		Matrix4d root = rootMatrix(position, yaw);
		Map<String, Matrix4d> cache = new HashMap<>();
		List<BawaBox> result = new ArrayList<>(regions.size());
		for (Region region : regions) {
			if (!includeDecorative && regionGroups.get(region.name) == null) continue;
			// The cached matrix is shared with later regions, so it is copied before pivotRotation
			// changes it.
			Matrix4d matrix = new Matrix4d(boneMatrix(region.bone, pose, root, cache));
			pivotRotation(matrix, region.pivot, region.rotation);
			result.add(BawaBox.transformed(region.name, region.bounds, matrix));
		}
		return List.copyOf(result);
	}

	public Matrix4d rootMatrix(Vec3 position, float yaw) {
		finite(position.x);
		finite(position.y);
		finite(position.z);
		finite(yaw);
		// Translate, then turn about Y by 180 - yaw degrees, then scale uniformly; yaw 90 gives a
		// 90° turn and yaw 0 a half turn.
		return new Matrix4d().translation(position.x, position.y, position.z)
				.rotateY(Math.toRadians(180F - yaw)).scale(worldScale);
	}

	public Matrix4d worldBoneMatrix(Pose pose, String bone, Vec3 position, float yaw) {
		if (!bones.containsKey(bone)) throw invalid("Missing attachment bone " + bone);
		// A fresh cache per call means matrices never carry over between poses.
		return boneMatrix(bone, pose, rootMatrix(position, yaw), new HashMap<>());
	}

	public Matrix4d worldLocalBoneMatrix(Pose pose, String bone, Vec3 position, float yaw) {
		Vec3 pivot = bones.get(bone).pivot;
		// Moves the bone's world matrix onto its pivot.
		return worldBoneMatrix(pose, bone, position, yaw).translate(pivot.x, pivot.y, pivot.z);
	}

	public Vec3 worldPoint(Pose pose, String bone, Vec3 position, float yaw) {
		Bone data = bones.get(bone);
		if (data == null) throw invalid("Missing attachment bone " + bone);
		// The bone matrix maps bone-local coordinates, in which the pivot is stored, so
		// transforming the pivot gives its world position.
		Matrix4d matrix = boneMatrix(bone, pose, rootMatrix(position, yaw), new HashMap<>());
		Vector3d point = matrix.transformPosition(new Vector3d(data.pivot.x, data.pivot.y, data.pivot.z));
		return new Vec3(point.x, point.y, point.z);
	}

	public Vec3 handPosition(String clip, double seconds, Vec3 position, float yaw) {
		// Needs a bone named "anchor_victim" in the geometry; otherwise worldPoint throws.
		return worldPoint(sample(clip, seconds), "anchor_victim", position, yaw);
	}

	/**
	 * Builds parent × T(offset) × T(pivot) × Rz × Ry × Rx × S × T(-pivot) recursively from the
	 * root down, so rotation and scale act about the pivot; rest and animated rotations add per
	 * axis. The bone must exist in the geometry.
	 */
	private Matrix4d boneMatrix(String bone, Pose pose, Matrix4d root, Map<String, Matrix4d> cache) {
		Matrix4d cached = cache.get(bone);
		if (cached != null) return cached;
		Bone data = bones.get(bone);
		// Copies the parent's cached matrix so building the child does not alter it.
		Matrix4d matrix = new Matrix4d(data.parent == null ? root : boneMatrix(data.parent, pose, root, cache));
		BonePose animated = pose.bones.getOrDefault(bone, REST);
		// Animated translation gets the same x-mirror and 1/16 scale as pivots.
		Vec3 offset = mirrored(animated.translation).scale(1 / 16D);
		Vec3 rotationValue = data.rotation.add(animated.rotation);
		matrix.translate(offset.x, offset.y, offset.z).translate(data.pivot.x, data.pivot.y, data.pivot.z)
				.rotateZ(rotationValue.z).rotateY(rotationValue.y).rotateX(rotationValue.x)
				.scale(animated.scale.x, animated.scale.y, animated.scale.z)
				.translate(-data.pivot.x, -data.pivot.y, -data.pivot.z);
		cache.put(bone, matrix);
		return matrix;
	}

	/**
	 * Turns a cube about its own pivot, after its bone's transform and without scaling.
	 */
	private static void pivotRotation(Matrix4d matrix, Vec3 pivot, Vec3 rotationValue) {
		matrix.translate(pivot.x, pivot.y, pivot.z).rotateZ(rotationValue.z).rotateY(rotationValue.y)
				.rotateX(rotationValue.x).translate(-pivot.x, -pivot.y, -pivot.z);
	}

	private Clip clip(String name) {
		Clip clip = clips.get(name);
		if (clip == null) throw invalid("Unknown clip " + name);
		return clip;
	}

	private static boolean looping(JsonElement value) {
		if (value == null) return false;
		if (value.isJsonPrimitive()) {
			if (value.getAsJsonPrimitive().isBoolean()) return value.getAsBoolean();
			if (value.getAsJsonPrimitive().isString() && value.getAsString().equals("hold_on_last_frame"))
				return false;
		}
		throw invalid("Unsupported loop mode " + value);
	}

	private void validatePose(Pose pose) {
		// A pose with more bones than the geometry fails at once; otherwise each bone must be
		// known, non-null and hold finite vectors.
		if (pose == null || pose.bones.size() > boneNames.size()) throw invalid("Invalid pose snapshot");
		for (var entry : pose.bones.entrySet()) {
			if (!bones.containsKey(entry.getKey()) || entry.getValue() == null)
				throw invalid("Unknown or null pose bone " + entry.getKey());
			BonePose bone = entry.getValue();
			validateVector(bone.translation);
			validateVector(bone.rotation);
			validateVector(bone.scale);
		}
	}

	private static void validateVector(Vec3 vector) {
		if (vector == null) throw invalid("Null pose vector");
		finite(vector.x);
		finite(vector.y);
		finite(vector.z);
	}

	private static Track track(JsonElement value, Vec3 fallback) {
		// A missing channel is a single fallback key at time 0.
		if (value == null) return new Track(new double[] { 0D }, new Vec3[] { fallback }, new byte[] { LINEAR });
		// A bare array, a number or an object with "vector" is a single constant keyframe rather
		// than a time-keyed map.
		if (value.isJsonArray() || value.isJsonPrimitive() || value.getAsJsonObject().has("vector")) {
			return new Track(new double[] { 0D }, new Vec3[] { keyframe(value) }, new byte[] { mode(value) });
		}
		List<Map.Entry<String, JsonElement>> entries = new ArrayList<>(value.getAsJsonObject().entrySet());
		// Keys are strings, so they are sorted as numbers: as text "10.0" would sort before "2.0".
		entries.sort((a, b) -> Double.compare(Double.parseDouble(a.getKey()), Double.parseDouble(b.getKey())));
		if (entries.isEmpty()) throw invalid("Empty animation channel");
		double[] times = new double[entries.size()];
		Vec3[] values = new Vec3[times.length];
		byte[] splines = new byte[times.length];
		for (int i = 0; i < times.length; i++) {
			times[i] = finite(Double.parseDouble(entries.get(i).getKey()));
			// Strict ordering also rejects keys that parse equal, such as "1" and "1.0".
			if (times[i] < 0 || i > 0 && times[i] <= times[i - 1]) throw invalid("Invalid keyframe order");
			values[i] = keyframe(entries.get(i).getValue());
			splines[i] = mode(entries.get(i).getValue());
		}
		return new Track(times, values, splines);
	}

	/**
	 * Values match the cases in Track.sample.
	 */
	private static final byte LINEAR = 0, CATMULL = 1, SINE_IN = 2, SINE_OUT = 3, SINE_IN_OUT = 4;

	private static byte mode(JsonElement value) {
		if (!value.isJsonObject()) return LINEAR;
		JsonObject object = value.getAsJsonObject();
		// A catmullrom lerp_mode wins over any easing on the same key.
		if (object.has("lerp_mode") && object.get("lerp_mode").getAsString().equals("catmullrom"))
			return CATMULL;
		if (!object.has("easing")) return LINEAR;
		return switch (object.get("easing").getAsString()) {
			case "catmullrom" -> CATMULL;
			case "easeInSine" -> SINE_IN;
			case "easeOutSine" -> SINE_OUT;
			case "easeInOutSine" -> SINE_IN_OUT;
			default -> LINEAR;
		};
	}

	/**
	 * Only four fields are allowed; strict mode accepts just the "linear" easing, while lenient
	 * mode also allows catmullrom and the three sine easings.
	 */
	private static Vec3 keyframe(JsonElement value) {
		if (value.isJsonObject()) {
			JsonObject object = value.getAsJsonObject();
			for (String member : object.keySet()) if (!List.of("vector", "post", "easing", "lerp_mode").contains(member))
				throw invalid("Unsupported numeric keyframe field " + member);
			if (object.has("easing") && !object.get("easing").getAsString().equals("linear")
					&& (!LENIENT.get() || !List.of("catmullrom", "easeInSine", "easeOutSine",
					"easeInOutSine").contains(object.get("easing").getAsString())))
				throw invalid("Unsupported easing " + object.get("easing"));
			if (object.has("lerp_mode") && !List.of("linear", "catmullrom").contains(object.get("lerp_mode").getAsString()))
				throw invalid("Unsupported interpolation " + object.get("lerp_mode"));
			// "post" wins over "vector", and recursion unwraps the chosen value, so {"post": [1,
			// 2, 3]} gives (1, 2, 3).
			value = object.has("post") ? object.get("post") : object.get("vector");
			if (value == null) throw invalid("Keyframe without numeric vector");
			return keyframe(value);
		}
		if (value == null) throw invalid("Keyframe without numeric vector");
		if (value.isJsonPrimitive()) {
			// A bare number applies to all three axes: 2 gives (2, 2, 2).
			double constant = finite(value.getAsDouble());
			return new Vec3(constant, constant, constant);
		}
		return vector(value);
	}

	private static Vec3 vector(JsonObject object, String key, Vec3 fallback) {
		if (object.has(key)) return vector(object.get(key));
		// A null fallback marks the field as required.
		if (fallback == null) throw invalid("Missing " + key);
		return fallback;
	}

	private static Vec3 vector(JsonElement value) {
		JsonArray array = value.getAsJsonArray();
		// Needs exactly three finite numbers.
		if (array.size() != 3) throw invalid("Expected three components");
		return new Vec3(finite(array.get(0).getAsDouble()), finite(array.get(1).getAsDouble()),
				finite(array.get(2).getAsDouble()));
	}

	private static Vec3 mirrored(Vec3 value) {
		return new Vec3(-value.x, value.y, value.z);
	}

	private static Vec3 rotation(Vec3 value) {
		// Degrees become radians with x and y negated: (90, 0, 0) gives (-π/2, 0, 0).
		return new Vec3(Math.toRadians(-value.x), Math.toRadians(-value.y), Math.toRadians(value.z));
	}

	private static double finite(double value) {
		if (!Double.isFinite(value)) throw invalid("Non-finite number");
		return value;
	}

	private static IllegalArgumentException invalid(String reason) {
		// Every validation failure is an IllegalArgumentException with a shared prefix, so bad
		// assets fail when the sampler is built.
		return new IllegalArgumentException("Numeric pose assets: " + reason);
	}

	/**
	 * Uniform Catmull-Rom through p1 and p2, with p0 and p3 setting the tangents; a = 0 returns p1
	 * and a = 1 returns p2.
	 */
	static double catmull(double a, double p0, double p1, double p2, double p3) {
		double a2 = a * a, a3 = a2 * a;
		return .5 * (2 * p1 + (p2 - p0) * a + (2 * p0 - 5 * p1 + 4 * p2 - p3) * a2
				+ (3 * p1 - p0 - 3 * p2 + p3) * a3);
	}

	private static JsonObject resource(String path) {
		// Class.getResourceAsStream resolves a path without a leading "/" relative to this class's
		// package and returns null when nothing is found.
		try (InputStream stream = NumericPoseSampler.class.getResourceAsStream(path)) {
			if (stream == null) throw invalid("Missing bundled resource " + path);
			return JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
		} catch (IOException exception) {
			throw new IllegalStateException("Cannot load Numeric pose resource " + path, exception);
		}
	}
}
