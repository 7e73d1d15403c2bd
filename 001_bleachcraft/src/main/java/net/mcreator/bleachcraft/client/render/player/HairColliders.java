package net.mcreator.bleachcraft.client.render.player;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.gear.BleachWearableCatalog;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Collision proxies for hair simulation: the body's volumes plus collar boxes taken from worn gear
 * geometry.
 */
final class HairColliders {
	/**
	 * Collar boxes whose top stays below 24.4 px are dropped; the band down to 20 px frames the
	 * collar region around the neck line.
	 */
	private static final float COLLAR_TOP = 24.4f;
	private static final float COLLAR_BOTTOM = 20.0f;

	private static final Map<String, List<Box>> GEAR = new HashMap<>();
	/**
	 * Access-ordered map that evicts the least recently used set once more than 32 are held, so
	 * distinct outfits cannot grow it without bound. Callers reach it only through synchronized
	 * methods, since LinkedHashMap is not thread-safe.
	 */
	private static final Map<String, Set> CACHE = new LinkedHashMap<>(16, 0.75f, true) {
		@Override protected boolean removeEldestEntry(Map.Entry<String, Set> eldest) {return size() > 32;}
	};

	private HairColliders() {}

	/** The player-model group a collider moves with. */
	enum Frame {
		/**
		 * Pivots are in pixels; arms sit 5 px off centre at shoulder height 22, legs 2 px off
		 * centre at hip height 12.
		 */
		HEAD(0, 24), BODY(0, 24), RIGHT_ARM(5, 22), LEFT_ARM(-5, 22), RIGHT_LEG(2, 12), LEFT_LEG(-2, 12);

		/** Group pivot in player space (pixels / 16). */
		final Vector3f pivot;

		/**
		 * Dividing by 16 turns pixels into blocks, so HEAD's pivot is (0, 1.5, 0).
		 */
		Frame(float pivotX, float pivotY) {this.pivot = new Vector3f(pivotX, pivotY, 0).div(16);}
	}

	/** A collision volume in player space, with the bone frame it collides from. */
	record Box(Vector3f min, Vector3f max, boolean gear, Frame frame) {
		/**
		 * Boxes built without a frame move with the body.
		 */
		Box(Vector3f min, Vector3f max, boolean gear) {this(min, max, gear, Frame.BODY);}
	}

	/** A built collider set and its cache key. */
	record Set(String key, List<Box> boxes) {}

	/**
	 * The key is the sex flag, the chest flag and the ids and damage stages of every worn piece
	 * outside the head, face and back slots, in wear order, so two orders of the same pieces cache
	 * separately.
	 */
	static synchronized Set forAppearance(HumanoidPlayerRenderSnapshot appearance) {
		return forAppearance(appearance, appearance.renderableWearables());
	}

	/** As {@link #forAppearance(HumanoidPlayerRenderSnapshot)}, with the wearables the caller already read. */
	static synchronized Set forAppearance(HumanoidPlayerRenderSnapshot appearance,
			List<HumanoidPlayerRenderSnapshot.WearableState> wearables) {
		StringBuilder key = new StringBuilder().append(appearance.female()).append('|').append(appearance.chestHidden());
		List<HumanoidPlayerRenderSnapshot.WearableState> worn = new ArrayList<>();
		for (HumanoidPlayerRenderSnapshot.WearableState wearable : wearables) {
			BleachWearableCatalog.Slot slot = wearable.slot();
			if (slot == BleachWearableCatalog.Slot.HEAD || slot == BleachWearableCatalog.Slot.FACE
					|| slot == BleachWearableCatalog.Slot.BACK)
				continue;
			worn.add(wearable);
			key.append('|').append(wearable.id()).append(':').append(wearable.damageStage());
		}
		// Gear boxes are cached per source model path in GEAR, so one model shared by several
		// outfits is parsed once until clearCache.
		return CACHE.computeIfAbsent(key.toString(), k -> {
			List<Box> boxes = new ArrayList<>(body(appearance.female(), appearance.chestHidden()));
			for (HumanoidPlayerRenderSnapshot.WearableState wearable : worn) {
				BleachWearableAssetCatalog.ResolvedAsset asset = BleachWearableAssetCatalog.resolve(
						wearable.id(), appearance.female(), wearable.damageStage());
				// Wearables with no resolvable asset add no colliders but still count in the key.
				if (asset == null) continue;
				// Cloth bones of the runtime model are skipped so simulated cloth does not collide
				// with itself.
				java.util.Set<String> cloth = GarmentPhysics.clothBones(GarmentPhysics.modelName(asset.runtimeModel().getPath()));
				boxes.addAll(GEAR.computeIfAbsent(asset.sourceModel().getPath(), path -> collars(path, cloth)));
			}
			return new Set(k, List.copyOf(boxes));
		});
	}

	/** Chain colliders for cloth garments: the body volumes without the head, plus leg boxes. */
	static synchronized Set forGarments(boolean female, boolean chestHidden) {
		String key = "garment|" + female + '|' + chestHidden;
		return CACHE.computeIfAbsent(key, k -> {
			List<Box> boxes = new ArrayList<>();
			for (Box box : body(female, chestHidden))
				if (box.frame() != Frame.HEAD) boxes.add(box);
			// Leg boxes span 0 to 12 px high, 4 px wide on each side of the centre line.
			boxes.add(box(0, 0, -2, 4, 12, 2, Frame.RIGHT_LEG));
			boxes.add(box(-4, 0, -2, 0, 12, 2, Frame.LEFT_LEG));
			return new Set(k, List.copyOf(boxes));
		});
	}

	/** Garment colliders, optionally with arm boxes added. */
	static synchronized Set forGarments(boolean female, boolean chestHidden, boolean arms) {
		if (!arms) return forGarments(female, chestHidden);
		Set base = forGarments(female, chestHidden);
		// The arm set is cached under the base key plus "|arms", so it shares eviction with the
		// base set.
		return CACHE.computeIfAbsent(base.key() + "|arms", k -> {
			List<Box> boxes = new ArrayList<>(base.boxes());
			// An arm 3 px wide on the female model gives x from 4 to 7 px; 4 px gives 4 to 8.
			float w = female ? 3f : 4f; // slim arms are narrower
			boxes.add(box(4, 12, -2, 4 + w, 24, 2, Frame.RIGHT_ARM));
			boxes.add(box(-4 - w, 12, -2, -4, 24, 2, Frame.LEFT_ARM));
			return new Set(k, List.copyOf(boxes));
		});
	}

	/**
	 * Both caches are cleared together so no built set keeps gear boxes from geometry that has
	 * since been reloaded.
	 */
	static synchronized void clearCache() {
		GEAR.clear();
		CACHE.clear();
	}

	static List<Box> body(boolean female, boolean chestHidden) {
		List<Box> boxes = new ArrayList<>(List.of(
				// Head volume.
				box(-4, 24, -4, 4, 32, 4, Frame.HEAD),
				// Torso volume.
				box(-4, 12, -2, 4, 24, 2, Frame.BODY)
		));
		// The chest box is tilted about its own centre (0, 20, -1.5) px so it follows the torso
		// front.
		if (female && !chestHidden)
			// Chest volume, tilted 35 degrees about X.
			boxes.add(rotatedBox(new float[] {-4, 18, -3.5f}, new float[] {4, 22, -0.74f}, 0,
					new float[] {0, 20, -1.5f}, new float[] {35, 0, 0}, false));
		return boxes;
	}

	/** Collar boxes read from a gear geometry resource. */
	static List<Box> collars(String path) {
		return collars(path, java.util.Set.of());
	}

	/** Collar boxes with the cubes of skipped bones (and their descendants) left out. */
	static List<Box> collars(String path, java.util.Set<String> skipped) {
		// A missing resource yields no boxes; any parse or shape error is logged and also yields
		// no boxes, so hair keeps the body colliders.
		try (InputStream stream = HairColliders.class.getResourceAsStream("/assets/bleachcraft/" + path)) {
			if (stream == null) return List.of();
			JsonObject geometry;
			try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
				geometry = JsonParser.parseReader(reader).getAsJsonObject()
						.getAsJsonArray("minecraft:geometry").get(0).getAsJsonObject();
			}
			return collars(geometry, skipped);
		} catch (Exception exception) {
			BleachcraftMod.LOGGER.warn("No hair collision for {}: {}", path, exception.toString());
			return List.of();
		}
	}

	static List<Box> collars(JsonObject geometry) {
		return collars(geometry, java.util.Set.of());
	}

	static List<Box> collars(JsonObject geometry, java.util.Set<String> skipped) {
		Map<String, String> parents = new HashMap<>();
		List<JsonObject> bones = new ArrayList<>();
		for (JsonElement element : geometry.getAsJsonArray("bones")) {
			JsonObject bone = element.getAsJsonObject();
			bones.add(bone);
			parents.put(bone.get("name").getAsString(),
					bone.has("parent") ? bone.get("parent").getAsString() : null);
		}

		List<Box> boxes = new ArrayList<>();
		for (JsonObject bone : bones) {
			Frame frame = bone.has("cubes") && !under(bone.get("name").getAsString(), skipped, parents)
					? frameOf(bone.get("name").getAsString(), parents) : null;
			if (frame == null) continue;
			for (JsonElement element : bone.getAsJsonArray("cubes")) {
				JsonObject cube = element.getAsJsonObject();
				float[] origin = floats(cube.getAsJsonArray("origin"));
				float[] size = floats(cube.getAsJsonArray("size"));
				float inflate = cube.has("inflate") ? cube.get("inflate").getAsFloat() : 0f;
				// Mirror X into player space.
				float[] from = {-(origin[0] + size[0]), origin[1], origin[2]};
				float[] to = {-origin[0], origin[1] + size[1], origin[2] + size[2]};
				float[] pivot = cube.has("pivot") ? floats(cube.getAsJsonArray("pivot")) : new float[3];
				float[] rotation = cube.has("rotation") ? floats(cube.getAsJsonArray("rotation")) : new float[3];
				// Mirroring X negates the pivot X and flips the sense of the Y and Z rotations,
				// while rotation about X keeps its sign.
				Box rotated = rotatedBox(from, to, inflate, new float[] {-pivot[0], pivot[1], pivot[2]},
						new float[] {-rotation[0], -rotation[1], rotation[2]}, true);
				Box box = new Box(rotated.min(), rotated.max(), true, frame);
				// Comparison is in pixels because the box is already in blocks.
				if (box.max().y * 16 < COLLAR_TOP) continue;
				// Clamping the bottom to 1.25 blocks (20 px) keeps only the part at or above the
				// collar band.
				box.min().y = Math.max(box.min().y, COLLAR_BOTTOM / 16);
				if (box.max().y - box.min().y > 0.01875f) boxes.add(box); // drop boxes thinner than 0.3 px
			}
		}
		return List.copyOf(boxes);
	}

	/** Whether a bone sits under a skipped one (climbing the ancestor chain). */
	private static boolean under(String bone, java.util.Set<String> skipped, Map<String, String> parents) {
		// An empty skip set returns at once without walking ancestors.
		for (String at = bone; at != null && !skipped.isEmpty(); at = parents.get(at))
			if (skipped.contains(at)) return true;
		return false;
	}

	/**
	 * The frame a bone collides from, found by walking its ancestors: only bones under bipedBody
	 * collide; head and arm subtrees yield none.
	 */
	private static Frame frameOf(String bone, Map<String, String> parents) {
		// The nearest named biped ancestor decides, so a bone under an arm that is itself under
		// bipedBody yields none.
		for (String at = bone; at != null; at = parents.get(at)) {
			switch (at) {
				case "bipedHead" -> {return null;}
				case "bipedBody" -> {return Frame.BODY;}
				case "bipedRightArm", "bipedLeftArm" -> {return null;}
			}
		}
		return null;
	}

	private static Box box(float x0, float y0, float z0, float x1, float y1, float z1, Frame frame) {
		return new Box(new Vector3f(x0, y0, z0).div(16), new Vector3f(x1, y1, z1).div(16), false, frame);
	}

	static Box rotatedBox(float[] from, float[] to, float inflate, float[] origin, float[] rotation, boolean gear) {
		// Rotation applies X first, then Y, then Z, to each corner around the pivot.
		Quaternionf q = new Quaternionf().rotateZ((float) Math.toRadians(rotation[2]))
				.rotateY((float) Math.toRadians(rotation[1])).rotateX((float) Math.toRadians(rotation[0]));
		// The result is the axis-aligned bound of the eight rotated, inflated corners, converted
		// to blocks.
		Vector3f min = new Vector3f(Float.MAX_VALUE), max = new Vector3f(-Float.MAX_VALUE);
		for (int i = 0; i < 8; i++) {
			Vector3f p = new Vector3f((i & 1) == 0 ? from[0] - inflate : to[0] + inflate,
					(i & 2) == 0 ? from[1] - inflate : to[1] + inflate,
					(i & 4) == 0 ? from[2] - inflate : to[2] + inflate)
					.sub(origin[0], origin[1], origin[2]).rotate(q).add(origin[0], origin[1], origin[2]);
			min.min(p);
			max.max(p);
		}
		return new Box(min.div(16), max.div(16), gear);
	}

	private static float[] floats(JsonArray array) {
		return new float[] {array.get(0).getAsFloat(), array.get(1).getAsFloat(), array.get(2).getAsFloat()};
	}
}
