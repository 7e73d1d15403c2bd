/*
 * Loads a bundled GeckoLib model and animation set once into INSTANCE, turning the bone hierarchy,
 * nine hitbox cubes and twenty named clips into immutable lookup tables, then answers pose and
 * geometry queries against them. sample reads each clip's tracks at a clamped or wrapped time to
 * build a Pose, and blend mixes two Poses. encodePose and decodePose turn a Pose into a compact
 * Base64 snapshot keyed by bone index in model order. worldRegions and attachment both start from
 * rootMatrix, walk each bone's parent chain through boneMatrix, and map model-space boxes or
 * pivots into world space. Validation failures throw IllegalArgumentException built by invalid, so
 * bad assets surface when the class is first initialized.
 */
package net.mcreator.bleachcraft.entity.bawa;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4d;
import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Pure-data Bawa Bawa GeckoLib sampler; model geometry is mirrored across X when loaded.
 */
public final class BawaPose {
	/**
	 * Uniform factor that rootMatrix applies after rotation, so one model block spans three world
	 * blocks.
	 */
	public static final float WORLD_SCALE = 3.0F;
	public static final String MODEL_RESOURCE = "/assets/bleachcraft/geckolib/models/bawa_bawa.geo.json";
	public static final String ANIMATION_RESOURCE = "/assets/bleachcraft/geckolib/animations/bawa_bawa.animation.json";
	private static final String PREFIX = "animation.bawa_bawa.";
	private static final Vec3 ONE = new Vec3(1.0D, 1.0D, 1.0D);
	/**
	 * Identity bone state with no offset, no rotation and unit scale; it stands in for any bone a
	 * Pose leaves out, and encodePose drops non-animated bones equal to it.
	 */
	private static final BonePose REST = new BonePose(Vec3.ZERO, Vec3.ZERO, ONE);
	/**
	 * First four bytes of every snapshot; decodePose rejects input whose header differs.
	 */
	private static final int POSE_MAGIC = 0x42575031;
	/**
	 * Four-byte magic plus a two-byte bone count.
	 */
	private static final int POSE_HEADER_BYTES = 6;
	/**
	 * Two-byte bone index plus nine four-byte floats for translation, rotation and scale.
	 */
	private static final int POSE_BONE_BYTES = 38;
	/**
	 * Fixed clip order; each name is looked up with PREFIX in the animation file, and clipNames
	 * exposes this list as is.
	 */
	private static final List<String> CLIPS = List.of(
			"idle", "fly", "slither", "headbutt", "death", "spawn",
			"idle_to_slither", "slither_to_idle", "idle_to_fly", "fly_to_idle",
			"slither_to_fly", "fly_to_slither", "headbutt_from_slither", "headbutt_from_fly",
			"death_from_slither", "death_from_fly", "crawl_lunge", "body_sweep", "burrow", "erupt"
	);

	/**
	 * Built during class initialization, so a missing or malformed asset makes this class fail to
	 * initialize rather than failing on first use.
	 */
	public static final BawaPose INSTANCE = new BawaPose(
			resource(MODEL_RESOURCE),
			resource(ANIMATION_RESOURCE)
	);

	/**
	 * Keyed by bone name in model file order; values hold the pivot in blocks and the bind
	 * rotation in radians.
	 */
	private final Map<String, Bone> bones;
	/**
	 * Regions in index order hitbox_1 to hitbox_9, which is also the order worldRegions returns.
	 */
	private final List<Region> regions;
	private final Map<String, Clip> clips;
	/**
	 * A bone's position in this list is its wire index in encoded poses, so reordering bones in
	 * the model changes the snapshot format.
	 */
	private final List<String> boneNames;
	/**
	 * Union of bones that have a track in any clip; encoded and decoded poses must carry all of
	 * them.
	 */
	private final Set<String> animatedBoneNames;

	/**
	 * Translation is stored in unmirrored pixels and mirrored later in boneMatrix, while rotation
	 * is already in radians after rotation().
	 */
	public record BonePose(Vec3 translation, Vec3 rotation, Vec3 scale) {
	}

	/** Immutable rigid-pose snapshot: local bone translation (pixels), XYZ rotation (radians), and scale. */
	public record Pose(Map<String, BonePose> bones) {
		public Pose {
			// Copying into a LinkedHashMap keeps the caller's order, and the unmodifiable wrapper
			// stops edits through the record.
			bones = Collections.unmodifiableMap(new LinkedHashMap<>(bones));
		}
	}

	public record Orientation(float yaw, float pitch, float bank) {
		/**
		 * Non-finite angles are rejected here so rootMatrix never builds a NaN matrix.
		 */
		public Orientation {
			if (!Float.isFinite(yaw) || !Float.isFinite(pitch) || !Float.isFinite(bank))
				throw invalid("Non-finite root orientation");
		}
	}

	/** World-space attachment point and orientation. */
	public record Attachment(Vec3 position, Quaterniond orientation) {
	}

	/**
	 * Parses bones and hitboxes before clips, because every clip track is checked against the
	 * parsed bone names.
	 */
	BawaPose(JsonObject model, JsonObject animations) {
		LinkedHashMap<String, Bone> parsed = new LinkedHashMap<>();
		Map<String, Region> parsedRegions = new HashMap<>();
		// Only the first geometry entry is read.
		JsonArray bonesJson = model.getAsJsonArray("minecraft:geometry").get(0).getAsJsonObject().getAsJsonArray("bones");
		for (JsonElement element : bonesJson) {
			var object = element.getAsJsonObject();
			String name = object.get("name").getAsString();
			String parent = object.has("parent") ? object.get("parent").getAsString() : null;
			// The pivot is mirrored across X and divided by 16 to go from pixels to blocks; the
			// bind rotation goes through rotation().
			Bone bone = new Bone(name, parent, mirrored(vector(object, "pivot", Vec3.ZERO)).scale(1.0D / 16.0D), rotation(vector(object, "rotation", Vec3.ZERO)));
			if (parsed.putIfAbsent(name, bone) != null)
				throw invalid("Duplicate bone " + name);
			// A hitbox_ bone also yields a collision region from its single cube, while still
			// taking part in the hierarchy as an ordinary bone.
			if (name.startsWith("hitbox_")) {
				JsonArray cubes = object.getAsJsonArray("cubes");
				if (cubes == null || cubes.size() != 1) throw invalid(name + " must contain exactly one cube");
				var cube = cubes.get(0).getAsJsonObject();
				Vec3 origin = vector(cube, "origin", null);
				Vec3 size = vector(cube, "size", null);
				if (size.x <= 0.0D || size.y <= 0.0D || size.z <= 0.0D) throw invalid("Non-positive region size " + name);
				// Inflate grows every face outward by the same pixel amount.
				double inflate = cube.has("inflate") ? finite(cube.get("inflate").getAsDouble()) : 0.0D;
				// Mirrors the cube across X in pixel units, then converts the bounds to blocks (16 pixels each).
				AABB logicalBounds = new AABB(
						(-origin.x - size.x - inflate),
						origin.y - inflate,
						origin.z - inflate,
						(-origin.x + inflate),
						origin.y + size.y + inflate,
						origin.z + size.z + inflate
				);
					// For example origin x 2, size x 4 and no inflate give X bounds -6 to -2
					// pixels, which become -0.375 to -0.125 blocks.
					AABB bounds = new AABB(
							logicalBounds.minX / 16.0D, logicalBounds.minY / 16.0D, logicalBounds.minZ / 16.0D,
							logicalBounds.maxX / 16.0D, logicalBounds.maxY / 16.0D, logicalBounds.maxZ / 16.0D
					);
					// The cube's own pivot and rotation are kept apart from the bone and applied
					// by pivotRotation after the bone matrix.
					parsedRegions.put(name, new Region(name, bounds, mirrored(vector(cube, "pivot", Vec3.ZERO)).scale(1.0D / 16.0D), rotation(vector(cube, "rotation", Vec3.ZERO))));
				}
			}
			// Walks each bone up its parent chain; revisiting a name means a cycle, and this check
			// is what keeps the recursion in boneMatrix finite.
			for (Bone bone : parsed.values()) {
				Set<String> seen = new HashSet<>();
				for (Bone current = bone; current != null; current = current.parent == null ? null : parsed.get(current.parent)) {
					if (!seen.add(current.name)) throw invalid("Cyclic bone parent " + current.name);
					if (current.parent != null && !parsed.containsKey(current.parent))
						throw invalid("Missing parent " + current.parent);
				}
			}
			// With exactly nine hitbox_ names and each of hitbox_1 through hitbox_9 found below,
			// no other hitbox name can be present.
			if (parsedRegions.size() != 9) throw invalid("Expected exactly nine hitbox bones");
			List<Region> orderedRegions = new ArrayList<>(9);
			for (int index = 1; index <= 9; index++) {
				Region region = parsedRegions.get("hitbox_" + index);
				if (region == null) throw invalid("Missing hitbox_" + index);
				orderedRegions.add(region);
				}
			bones = Collections.unmodifiableMap(parsed);
			regions = List.copyOf(orderedRegions);
		LinkedHashMap<String, Clip> parsedClips = new LinkedHashMap<>();
		JsonObject animationSet = animations.getAsJsonObject("animations");
		// The exact count plus the per-name lookup below means the file holds these clips and no
		// others.
		if (animationSet == null || animationSet.size() != CLIPS.size()) throw invalid("Expected exactly " + CLIPS.size() + " animation clips");
		for (String clipName : CLIPS) {
			var animation = animationSet.getAsJsonObject(PREFIX + clipName);
			if (animation == null) throw invalid("Missing animation " + clipName);
			// Lengths are in seconds and must be positive, since looping clips take time modulo
			// this length.
			double length = finite(animation.get("animation_length").getAsDouble());
			if (length <= 0.0D) throw invalid("Non-positive duration " + clipName);
			boolean loop = looping(animation.get("loop"));
			LinkedHashMap<String, BoneTracks> tracks = new LinkedHashMap<>();
			// Only bones listed in a clip get tracks; bones absent from it stay at REST when that
			// clip is sampled.
			for (Map.Entry<String, JsonElement> trackEntry : animation.getAsJsonObject("bones").entrySet()) {
				if (!parsed.containsKey(trackEntry.getKey()))
					throw invalid("Animation references unknown bone " + trackEntry.getKey());
				var channels = trackEntry.getValue().getAsJsonObject();
				// A missing channel becomes a constant track: zero translation and rotation, unit
				// scale.
				tracks.put(trackEntry.getKey(), new BoneTracks(
						track(channels.get("position"), Vec3.ZERO),
						track(channels.get("rotation"), Vec3.ZERO),
						track(channels.get("scale"), ONE)));
			}
			parsedClips.put(clipName, new Clip(length, loop, Collections.unmodifiableMap(tracks)));
		}
		clips = Collections.unmodifiableMap(parsedClips);
		this.boneNames = List.copyOf(parsed.keySet());
		Set<String> animated = new HashSet<>();
		clips.values().forEach(clip -> animated.addAll(clip.tracks.keySet()));
		this.animatedBoneNames = Set.copyOf(animated);
	}

	public List<String> clipNames() {
		return CLIPS;
	}

	public double durationSeconds(String clip) {
		return clip(clip).duration;
	}

	public boolean looping(String clip) {
		return clip(clip).loops;
	}

	/**
	 * Returns only the bones the clip animates; other bones fall back to REST wherever the Pose is
	 * consumed.
	 */
	public Pose sample(String clipName, double seconds) {
		Clip clip = clip(clipName);
		// Called only for its check; a NaN or infinite time throws.
		finite(seconds);
		double time = Math.max(0.0D, seconds);
		// Negative time is clamped to zero, then a looping clip wraps and any other clip holds its
		// end; with duration 2.0 and 5.5 seconds, a loop samples 1.5 and a one-shot samples 2.0.
		time = clip.loops ? time % clip.duration : Math.min(time, clip.duration);
		LinkedHashMap<String, BonePose> sampled = new LinkedHashMap<>();
		for (Map.Entry<String, BoneTracks> entry : clip.tracks.entrySet()) {
			BoneTracks tracks = entry.getValue();
			// Rotation keyframes are interpolated in degrees and converted after sampling, so the
			// X and Y sign flip applies to the interpolated value.
			sampled.put(entry.getKey(), new BonePose(
					tracks.translation.sample(time),
					rotation(tracks.rotation.sample(time)),
					tracks.scale.sample(time)));
		}
		return new Pose(sampled);
	}

	/** Linearly interpolates translation, rotation and scale; alpha at or past 0 or 1 returns the matching input. */
	public Pose blend(Pose from, Pose to, double alpha) {
		finite(alpha);
		validatePose(from);
		validatePose(to);
		// Both ends return the given Pose object itself, after validation.
		if (alpha <= 0.0D) return from;
		if (alpha >= 1.0D) return to;
		// Rotation blends component by component on the Euler angles in radians, not as a
		// quaternion.
		Map<String, BonePose> blended = new LinkedHashMap<>();
		for (String bone : boneNames) {
			// A bone is skipped only when no clip animates it and neither pose names it; otherwise
			// a missing side counts as REST, so alpha 0.25 from REST to a translation of (8, 0, 0)
			// yields (2, 0, 0).
			if (!animatedBoneNames.contains(bone) && !from.bones.containsKey(bone) && !to.bones.containsKey(bone)) continue;
			BonePose start = from.bones.getOrDefault(bone, REST);
			BonePose end = to.bones.getOrDefault(bone, REST);
			blended.put(bone, new BonePose(
					start.translation.lerp(end.translation, alpha),
					start.rotation.lerp(end.rotation, alpha),
					start.scale.lerp(end.scale, alpha)));
		}
		return new Pose(blended);
	}

	/** Encodes as Base64: magic, bone count, then per bone its index and three float vectors. */
	public String encodePose(Pose pose) {
		validatePose(pose);
		// Every animated bone is written even when at rest, so decodePose can demand them all;
		// other bones are written only when they differ from REST.
		List<String> changed = boneNames.stream()
				.filter(bone -> animatedBoneNames.contains(bone)
						|| !pose.bones.getOrDefault(bone, REST).equals(REST))
				.toList();
		// Three written bones, for example, need 6 + 3 × 38 = 120 bytes.
		ByteBuffer out = ByteBuffer.allocate(POSE_HEADER_BYTES + changed.size() * POSE_BONE_BYTES);
		// ByteBuffer writes big-endian by default, and decodePose reads it back the same way.
		out.putInt(POSE_MAGIC).putShort((short) changed.size());
		for (String bone : changed) {
			// Bones are filtered from boneNames in order, so indices come out strictly increasing,
			// as decodePose requires.
			out.putShort((short) boneNames.indexOf(bone));
			BonePose value = pose.bones.getOrDefault(bone, REST);
			writeVector(out, value.translation);
			writeVector(out, value.rotation);
			writeVector(out, value.scale);
		}
		return Base64.getEncoder().encodeToString(out.array());
	}

	public Pose decodePose(String encoded) {
		// The largest valid snapshot holds every bone; its padded Base64 length, 4 × ceil(bytes /
		// 3), caps input size before decoding.
		int maximumBytes = POSE_HEADER_BYTES + boneNames.size() * POSE_BONE_BYTES;
		// encodePose output is padded, so its length is a multiple of four.
		if (encoded == null || encoded.isEmpty() || encoded.length() > 4 * ((maximumBytes + 2) / 3)
				|| (encoded.length() % 4) != 0)
			throw invalid("Invalid encoded pose length");
		byte[] bytes;
		try {
			bytes = Base64.getDecoder().decode(encoded);
		} catch (IllegalArgumentException exception) {
			throw invalid("Invalid pose Base64");
		}
		if (bytes.length < POSE_HEADER_BYTES) throw invalid("Truncated pose header");
		ByteBuffer in = ByteBuffer.wrap(bytes);
		if (in.getInt() != POSE_MAGIC) throw invalid("Unsupported pose snapshot version");
		// The count is read unsigned, must lie between the number of animated bones and the number
		// of model bones, and must match the byte length exactly.
		int count = Short.toUnsignedInt(in.getShort());
		if (count < animatedBoneNames.size() || count > boneNames.size()
				|| bytes.length != POSE_HEADER_BYTES + count * POSE_BONE_BYTES)
			throw invalid("Invalid pose bone count or length");
		Map<String, BonePose> decoded = new LinkedHashMap<>();
		int previous = -1;
		for (int index = 0; index < count; index++) {
			int boneIndex = Short.toUnsignedInt(in.getShort());
			// Strictly increasing indices rule out duplicate and out-of-range bones.
			if (boneIndex <= previous || boneIndex >= boneNames.size())
				throw invalid("Invalid pose bone index or order");
			previous = boneIndex;
			decoded.put(boneNames.get(boneIndex), new BonePose(
					readVector(in), readVector(in), readVector(in)));
		}
		// The count alone does not ensure coverage; this checks that each animated bone name is
		// present.
		if (!decoded.keySet().containsAll(animatedBoneNames)) throw invalid("Pose omitted an animated bone");
		return new Pose(decoded);
	}

	/**
	 * Nine world-space hitbox regions for the given clip time, body position and body yaw.
	 */
	public List<BawaBox> worldRegions(String clip, double seconds, Vec3 body, float bodyYaw) {
		// Yaw-only form: pitch and bank are zero.
		return worldRegions(clip, seconds, body, new Orientation(bodyYaw, 0.0F, 0.0F));
	}

	public List<BawaBox> worldRegions(String clip, double seconds, Vec3 body, Orientation orientation) {
		return worldRegions(sample(clip, seconds), body, orientation);
	}

	/**
	 * The memo is shared across all nine regions, so hitbox bones with common ancestors compute
	 * those ancestor matrices once per call.
	 */
	public List<BawaBox> worldRegions(Pose pose, Vec3 body, Orientation orientation) {
		Matrix4d root = rootMatrix(body, orientation);
		Map<String, Matrix4d> matrices = new HashMap<>();
		List<BawaBox> boxes = new ArrayList<>(9);
		for (Region region : regions) {
			// Copied because pivotRotation mutates its argument, and the memoized matrix may be a
			// parent needed by a later region.
			Matrix4d transform = new Matrix4d(boneMatrix(region.name, pose, root, matrices));
			pivotRotation(transform, region.pivot, region.rotation);
			boxes.add(BawaBox.transformed(region.name, region.bounds, transform));
		}
		return List.copyOf(boxes);
	}

	public Matrix4d rootMatrix(Vec3 body, Orientation orientation) {
		// The body position must be finite; the orientation was checked when its record was built.
		finite(body.x); finite(body.y); finite(body.z);
		// Applies translation, then 180 - yaw degrees about Y, negated pitch about X, bank about
		// Z, then WORLD_SCALE; yaw 0 gives a half-turn about Y.
		return new Matrix4d().translation(body.x, body.y, body.z)
				.rotateY(Math.toRadians(180.0F - orientation.yaw))
				.rotateX(Math.toRadians(-orientation.pitch))
				.rotateZ(Math.toRadians(orientation.bank))
				.scale(WORLD_SCALE);
	}

	public Attachment attachment(String boneName, String clip, double seconds, Vec3 body, Orientation orientation) {
		Bone bone = bones.get(boneName);
		if (bone == null) throw invalid("Missing attachment bone " + boneName);
		// Same time clamping and wrapping as sample.
		Clip animation = clip(clip); double time = Math.max(0.0D, finite(seconds));
		time = animation.loops ? time % animation.duration : Math.min(time, animation.duration);
		Map<String, BonePose> sampled = new LinkedHashMap<>();
		// Samples only the bone and its ancestors, the only bones boneMatrix visits for this name.
		for (Bone cursor = bone; cursor != null; cursor = cursor.parent == null ? null : bones.get(cursor.parent)) {
			BoneTracks tracks = animation.tracks.get(cursor.name);
			if (tracks != null)
				sampled.put(cursor.name, new BonePose(tracks.translation.sample(time), rotation(tracks.rotation.sample(time)), tracks.scale.sample(time)));
		}
		Matrix4d transform = boneMatrix(boneName, new Pose(sampled), rootMatrix(body, orientation), new HashMap<>());
		// Since boneMatrix ends by translating back from the pivot, the pivot lands at its
		// parent-space position plus the animated translation, unaffected by the bone's own
		// rotation and scale.
		Vector3d point = transform.transformPosition(new Vector3d(bone.pivot.x, bone.pivot.y, bone.pivot.z));
		// Rotation is extracted without assuming unit scale, since WORLD_SCALE and bone scales are
		// folded into the matrix, then normalized.
		return new Attachment(new Vec3(point.x, point.y, point.z), transform.getUnnormalizedRotation(new Quaterniond()).normalize());
	}

	public Attachment ridingAnchor(String clip, double seconds, Vec3 body, Orientation orientation) {
		// Needs a model bone named player_riding_anchor, or attachment throws.
		return attachment("player_riding_anchor", clip, seconds, body, orientation);
	}

	/** World-space pivot and orientation of a bone in the given pose. */
	public Attachment attachment(String boneName, Pose pose, Vec3 body, Orientation orientation) {
		Bone bone = bones.get(boneName);
		if (bone == null) throw invalid("Missing attachment bone " + boneName);
		Matrix4d transform = boneMatrix(boneName, pose, rootMatrix(body, orientation), new HashMap<>());
		Vector3d point = transform.transformPosition(new Vector3d(bone.pivot.x, bone.pivot.y, bone.pivot.z));
		return new Attachment(new Vec3(point.x, point.y, point.z), transform.getUnnormalizedRotation(new Quaterniond()).normalize());
	}

	public Attachment ridingAnchor(Pose pose, Vec3 body, Orientation orientation) {
		return attachment("player_riding_anchor", pose, body, orientation);
	}

	/**
	 * Builds a bone's model-to-world matrix by recursing to its parent first; results are cached
	 * in memo, so each bone is computed once per memo.
	 */
	private Matrix4d boneMatrix(String boneName, Pose pose, Matrix4d root, Map<String, Matrix4d> memo) {
		Matrix4d cached = memo.get(boneName);
		if (cached != null) return cached;
		Bone bone = bones.get(boneName);
		// Copied so that appending this bone's steps leaves the parent's cached matrix intact.
		Matrix4d transform = new Matrix4d(bone.parent == null ? root : boneMatrix(bone.parent, pose, root, memo));
		BonePose sampled = pose.bones.getOrDefault(boneName, REST);
		// Animated translation is mirrored and converted to blocks here, matching how pivots were
		// stored.
		Vec3 translation = mirrored(sampled.translation).scale(1.0D / 16.0D);
		// Bind and animated rotations add as Euler angles in radians.
		Vec3 rotation = bone.rotation.add(sampled.rotation);
		// Offsets by the animated translation, then rotates Z, Y, X and scales about the pivot.
		transform.translate(translation.x, translation.y, translation.z)
				.translate(bone.pivot.x, bone.pivot.y, bone.pivot.z)
				.rotateZ(rotation.z).rotateY(rotation.y).rotateX(rotation.x)
				.scale(sampled.scale.x, sampled.scale.y, sampled.scale.z)
				.translate(-bone.pivot.x, -bone.pivot.y, -bone.pivot.z);
		memo.put(boneName, transform);
		return transform;
	}

	/**
	 * Same pivot rotation as in bone matrices but without scale, used for a hitbox cube's own
	 * rotation.
	 */
	private static void pivotRotation(Matrix4d transform, Vec3 pivot, Vec3 rotation) {
		transform.translate(pivot.x, pivot.y, pivot.z)
				.rotateZ(rotation.z).rotateY(rotation.y).rotateX(rotation.x)
				.translate(-pivot.x, -pivot.y, -pivot.z);
	}

	private Clip clip(String name) {
		Clip clip = clips.get(name);
		if (clip == null) throw invalid("Unknown clip " + name);
		return clip;
	}

	/**
	 * Rejects a null pose, too many entries, names not in the model, null values and non-finite
	 * components.
	 */
	private void validatePose(Pose pose) {
		if (pose == null || pose.bones.size() > boneNames.size())
			throw invalid("Invalid pose snapshot");
		for (Map.Entry<String, BonePose> entry : pose.bones.entrySet()) {
			if (!bones.containsKey(entry.getKey()) || entry.getValue() == null)
				throw invalid("Unknown or null pose bone " + entry.getKey());
			BonePose value = entry.getValue();
			validateVector(value.translation);
			validateVector(value.rotation);
			validateVector(value.scale);
		}
	}

	/**
	 * A missing loop field means play once; hold_on_last_frame also plays once, since sample
	 * clamps non-looping time at the end.
	 */
	private static boolean looping(JsonElement loop) {
		if (loop == null) return false;
		if (loop.isJsonPrimitive()) {
			if (loop.getAsJsonPrimitive().isBoolean()) return loop.getAsBoolean();
			if (loop.getAsJsonPrimitive().isString() && loop.getAsString().equals("hold_on_last_frame")) return false;
		}
		throw invalid("Unsupported loop mode " + loop);
	}

	private static void validateVector(Vec3 value) {
		if (value == null) throw invalid("Null pose vector");
		finite(value.x); finite(value.y); finite(value.z);
	}

	private static void writeVector(ByteBuffer out, Vec3 value) {
		for (double component : new double[]{value.x, value.y, value.z}) {
			// Narrowing to float can overflow to infinity for large doubles, which is rejected.
			float stored = (float)component;
			if (!Float.isFinite(stored)) throw invalid("Pose exceeds finite float range");
			out.putFloat(stored);
		}
	}

	private static Vec3 readVector(ByteBuffer in) {
		// Reads back the three floats writeVector wrote, rejecting NaN or infinite values.
		return new Vec3(finite(in.getFloat()), finite(in.getFloat()), finite(in.getFloat()));
	}

	/**
	 * A missing channel gets a single fallback key at time 0.
	 */
	private static Track track(JsonElement element, Vec3 fallback) {
		if (element == null)
			return new Track(new double[]{0.0D}, new Vec3[]{fallback}, new boolean[1]);
		// A bare array, a number, or an object with vector is one constant keyframe; any other
		// object maps time strings to keyframes.
		if (element.isJsonArray() || element.isJsonPrimitive() || element.getAsJsonObject().has("vector"))
			return new Track(new double[]{0.0D}, new Vec3[]{keyframe(element)}, new boolean[]{smooth(element)});
		List<Map.Entry<String, JsonElement>> entries = new ArrayList<>(element.getAsJsonObject().entrySet());
		// Keys are sorted as numbers, so 10 follows 2 rather than coming first as in string order.
		entries.sort((left, right) -> Double.compare(Double.parseDouble(left.getKey()), Double.parseDouble(right.getKey())));
		if (entries.isEmpty()) throw invalid("Empty animation channel");
		double[] times = new double[entries.size()];
		Vec3[] values = new Vec3[entries.size()];
		boolean[] smooth = new boolean[entries.size()];
		for (int index = 0; index < times.length; index++) {
			times[index] = finite(Double.parseDouble(entries.get(index).getKey()));
			// Times must be non-negative and strictly increasing, which the binary search in
			// Track.sample needs.
			if (times[index] < 0.0D || index > 0 && times[index] <= times[index - 1])
				throw invalid("Invalid keyframe order");
			values[index] = keyframe(entries.get(index).getValue());
			smooth[index] = smooth(entries.get(index).getValue());
		}
		return new Track(times, values, smooth);
	}

	/**
	 * Catmull-Rom if either easing or lerp_mode says catmullrom, linear otherwise; any other value
	 * throws.
	 */
	private static boolean smooth(JsonElement element) {
		if (!element.isJsonObject()) return false;
		boolean catmullRom = false;
		for (String field : List.of("easing", "lerp_mode")) {
			if (!element.getAsJsonObject().has(field)) continue;
			String interpolation = element.getAsJsonObject().get(field).getAsString();
			if (interpolation.equals("catmullrom")) catmullRom = true;
			else if (!interpolation.equals("linear"))
				throw invalid("Unsupported interpolation " + interpolation);
		}
		return catmullRom;
	}

	/**
	 * An object may carry only vector plus the interpolation fields; a single number such as 2
	 * expands to (2, 2, 2).
	 */
	private static Vec3 keyframe(JsonElement element) {
		if (element.isJsonObject()) {
			var object = element.getAsJsonObject();
			for (String key : object.keySet())
				if (!key.equals("vector") && !key.equals("easing") && !key.equals("lerp_mode"))
					throw invalid("Unsupported numeric keyframe field " + key);
			element = object.get("vector");
		}
		if (element == null) throw invalid("Keyframe without numeric vector");
		if (element.isJsonPrimitive()) {
			double value = finite(element.getAsDouble());
			return new Vec3(value, value, value);
		}
		return vector(element);
	}

	/**
	 * Returns the fallback when the field is absent; with a null fallback the field is required.
	 */
	private static Vec3 vector(JsonObject object, String field, Vec3 fallback) {
		if (object.has(field)) return vector(object.get(field));
		if (fallback != null) return fallback;
		throw invalid("Missing " + field);
	}

	/**
	 * Requires exactly three finite numbers.
	 */
	private static Vec3 vector(JsonElement element) {
		JsonArray values = element.getAsJsonArray();
		if (values.size() != 3) throw invalid("Expected three components");
		return new Vec3(finite(values.get(0).getAsDouble()), finite(values.get(1).getAsDouble()), finite(values.get(2).getAsDouble()));
	}

	/**
	 * Negates X only, matching the mirrored hitbox bounds.
	 */
	private static Vec3 mirrored(Vec3 value) {
		return new Vec3(-value.x, value.y, value.z);
	}

	/** Degrees to radians, with the X and Y angles negated. */
	private static Vec3 rotation(Vec3 degrees) {
		// For example (90, 30, 45) degrees becomes (-π/2, -π/6, π/4) radians.
		return new Vec3(Math.toRadians(-degrees.x), Math.toRadians(-degrees.y), Math.toRadians(degrees.z));
	}

	private static double finite(double value) {
		if (!Double.isFinite(value)) throw invalid("Non-finite number");
		return value;
	}

	/**
	 * Returns rather than throws, so callers write throw invalid(...).
	 */
	private static IllegalArgumentException invalid(String message) {
		return new IllegalArgumentException("Bawa Bawa assets: " + message);
	}

	/**
	 * Paths are absolute from the classpath root; a missing resource throws
	 * IllegalArgumentException, an I/O failure IllegalStateException.
	 */
	private static JsonObject resource(String path) {
		try (InputStream stream = BawaPose.class.getResourceAsStream(path)) {
			if (stream == null) throw invalid("Missing bundled resource " + path);
			return JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
		} catch (IOException exception) {
			throw new IllegalStateException("Cannot load Bawa Bawa resource " + path, exception);
		}
	}

	private record Bone(String name, String parent, Vec3 pivot, Vec3 rotation) {
	}

	private record Region(String name, AABB bounds, Vec3 pivot, Vec3 rotation) {
	}

	private record Clip(double duration, boolean loops, Map<String, BoneTracks> tracks) {
	}

	private record BoneTracks(Track translation, Track rotation, Track scale) {
	}

	/**
	 * Arrays are parallel: times[i] holds values[i], and smooth[i] selects the curve for the
	 * segment ending at key i.
	 */
	private record Track(double[] times, Vec3[] values, boolean[] smooth) {
		Vec3 sample(double time) {
			// Times before the first key or after the last hold the end value.
			if (time <= times[0]) return values[0];
			int last = times.length - 1;
			if (time >= times[last]) return values[last];
			int found = Arrays.binarySearch(times, time);
			if (found >= 0) return values[found];
			// A miss returns -(insertion point) - 1, so upper is the first later key; with times
			// 0, 1, 2 and time 1.5, upper is 2, lower is 1 and mix is 0.5.
			int upper = -found - 1;
			int lower = upper - 1;
			double mix = (time - times[lower]) / (times[upper] - times[lower]);
			if (!smooth[upper]) return values[lower].lerp(values[upper], mix);
			Vec3 p1 = values[lower];
			Vec3 p2 = values[upper];
			// Neighbours past either end repeat the end key, so the curve still passes through p1
			// and p2.
			Vec3 p0 = values[Math.max(lower - 1, 0)];
			Vec3 p3 = values[Math.min(upper + 1, last)];
			return new Vec3(spline(mix, p0.x, p1.x, p2.x, p3.x), spline(mix, p0.y, p1.y, p2.y, p3.y), spline(mix, p0.z, p1.z, p2.z, p3.z));
		}

		/**
		 * Uniform Catmull-Rom: t 0 gives p1 and t 1 gives p2.
		 */
		static double spline(double t, double p0, double p1, double p2, double p3) {
			return 0.5D * ((2.0D * p1) + (p2 - p0) * t + (2.0D * p0 - 5.0D * p1 + 4.0D * p2 - p3) * t * t
					+ (3.0D * p1 - p0 - 3.0D * p2 + p3) * t * t * t);
		}
	}
}
