/*
 * Turns a held item stack into hand-space weapon volumes and blade points, using a JSON catalog
 * that is loaded once when the class initializes. For part-built zanpakuto visuals, resolve picks
 * the profile named by the model path and keeps the guard and handle parts, plus the blade when it
 * is not hidden. Registry items look up a profile by item id in fixed_items, and any unlisted item
 * gets the fallback profile with the fallback flag set. Each profile merges its selected part
 * boxes into a single Part, whose matrix comes from the profile's display transform and origin.
 * bladeBase and bladeCenter reuse that same profile and matrix.
 */
package net.mcreator.bleachcraft.combat.melee;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.mcreator.bleachcraft.item.ZanpakutoCustomItem;
import net.mcreator.bleachcraft.zanpakuto.ZangetsuBankaiVisuals;
import net.mcreator.bleachcraft.zanpakuto.ZangetsuShikaiVisuals;
import net.mcreator.bleachcraft.zanpakuto.ZanpakutoVisualState;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4d;
import org.joml.Matrix4dc;
import org.joml.Vector3d;

/** Render-derived vanilla/Zangetsu blade points and BAWA volumes share one transform. */
public final class MeleeWeaponShape {
	private static final String RESOURCE = "/data/bleachcraft/melee_weapon_shapes.json";
	/**
	 * Loaded during static initialization, so a missing or malformed resource makes the whole
	 * class unusable rather than failing on a later call.
	 */
	private static final Catalog CATALOG = load();

	private MeleeWeaponShape() {
	}

	/**
	 * Null and empty stacks give Shape.EMPTY, and part-built visuals go through custom. An item
	 * missing from fixed_items gets the fallback profile flagged as fallback. A listed item whose
	 * profile name is unknown also uses the fallback profile, but with the flag cleared.
	 */
	public static Shape resolve(ItemStack stack, boolean leftHand) {
		if (stack == null || stack.isEmpty())
			return Shape.EMPTY;
		ZanpakutoVisualState partBuilt = partBuiltVisual(stack);
		if (partBuilt != null)
			return custom(partBuilt, leftHand);
		Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
		// Maps built by Map.copyOf throw on a null key lookup, so a missing registry key is looked
		// up as an empty string instead.
		String profileName = CATALOG.fixedItems.get(id == null ? "" : id.toString());
		if (profileName == null)
			return CATALOG.fallback.shape(leftHand, true);
		return CATALOG.profiles.getOrDefault(profileName, CATALOG.fallback).shape(leftHand, false);
	}

	/**
	 * The ZanpakutoCustomItem check runs before the Zangetsu shikai and bankai checks. A null
	 * result means the caller treats the stack as a plain registry item.
	 */
	static ZanpakutoVisualState partBuiltVisual(ItemStack stack) {
		if (stack.getItem() instanceof ZanpakutoCustomItem)
			return ZanpakutoVisualState.resolve(stack);
		if (ZangetsuShikaiVisuals.isZangetsuShikai(stack))
			return ZangetsuShikaiVisuals.VISUAL;
		if (ZangetsuBankaiVisuals.isZangetsuBankai(stack))
			return ZangetsuBankaiVisuals.VISUAL;
		return null;
	}

	/**
	 * A model path with no profile gives the flagged fallback shape. Part names are canonicalized
	 * inside Profile.shape, so a root such as x_blade2 matches the catalog's x_blade box.
	 */
	static Shape custom(ZanpakutoVisualState visual, boolean leftHand) {
		if (visual == null)
			return Shape.EMPTY;
		Profile profile = CATALOG.profiles.get(visual.model().getPath());
		if (profile == null)
			return CATALOG.fallback.shape(leftHand, true);
		List<String> visibleParts = new ArrayList<>(3);
		visibleParts.add(visual.guardRoot());
		visibleParts.add(visual.handleRoot());
		if (!visual.hiddenBlade())
			visibleParts.add(visual.bladeRoot());
		return profile.shape(leftHand, false, visibleParts);
	}

	/** Hand-space point where the blade starts: the blade end nearest the hand for custom blades, 30% up the weapon otherwise. */
	public static Vec3 bladeBase(ItemStack stack, boolean leftHand) {
		if (stack == null || stack.isEmpty())
			return null;
		ZanpakutoVisualState visual = partBuiltVisual(stack);
		if (visual != null) {
			// A hidden blade has no base point, so callers get null as they do for an unknown
			// profile or a missing blade box.
			if (visual.hiddenBlade())
				return null;
			Profile profile = CATALOG.profiles.get(visual.model().getPath());
			if (profile == null)
				return null;
			AABB blade = profile.parts.get(canonicalRoot(visual.bladeRoot()));
			if (blade == null)
				return null;
			// For custom blades, the base is whichever end of the blade box's long axis lies
			// closer to the hand origin in hand space.
			Vector3d[] ends = longEnds(blade, profile.display.matrix(leftHand, profile.origin));
			return nearer(ends[0], ends[1]);
		}
		// Other items use the first part of their resolved shape. Profile.shape yields at most one
		// part, which is the union of all selected boxes, so this spans the whole weapon and not
		// just its blade.
		Shape shape = resolve(stack, leftHand);
		if (shape.parts().isEmpty())
			return null;
		Part part = shape.parts().getFirst();
		Vector3d[] ends = longEnds(part.modelBounds(), part.modelToHand());
		Vector3d grip = ends[0].lengthSquared() < ends[1].lengthSquared() ? ends[0] : ends[1];
		Vector3d tip = grip == ends[0] ? ends[1] : ends[0];
		// Moves 30% from the grip end toward the far end; for example, a grip at (0,0,0) and a tip
		// at (0,1,0) give a base of (0,0.3,0).
		Vector3d base = new Vector3d(grip).lerp(tip, 0.30);
		return new Vec3(base.x, base.y, base.z);
	}

	/**
	 * Chooses the box's longest axis: Y wins an X/Y tie, and Z wins only when strictly longer. It
	 * returns the centers of the two faces across that axis in hand space, with index 0 on the min
	 * side and index 1 on the max side. For sizes (0.1,1.2,0.1) the axis is Y, giving the points
	 * (cx,minY,cz) and (cx,maxY,cz).
	 */
	private static Vector3d[] longEnds(AABB bounds, Matrix4dc toHand) {
		Vec3 center = bounds.getCenter();
		int axis = bounds.getXsize() > bounds.getYsize() ? 0 : 1;
		if (bounds.getZsize() > (axis == 0 ? bounds.getXsize() : bounds.getYsize()))
			axis = 2;
		double[] low = {center.x, center.y, center.z};
		double[] high = low.clone();
		low[axis] = axis == 0 ? bounds.minX : axis == 1 ? bounds.minY : bounds.minZ;
		high[axis] = axis == 0 ? bounds.maxX : axis == 1 ? bounds.maxY : bounds.maxZ;
		return new Vector3d[] {
			toHand.transformPosition(low[0], low[1], low[2], new Vector3d()),
			toHand.transformPosition(high[0], high[1], high[2], new Vector3d())
		};
	}

	/**
	 * On equal distance from the hand origin the second point is returned.
	 */
	private static Vec3 nearer(Vector3d a, Vector3d b) {
		Vector3d n = a.lengthSquared() < b.lengthSquared() ? a : b;
		return new Vec3(n.x, n.y, n.z);
	}

	/** Hand-space blade center: the rendered blade cuboid's middle for custom blades, an approximation otherwise. */
	public static Vec3 bladeCenter(ItemStack stack, boolean leftHand) {
		if (stack == null || stack.isEmpty())
			return null;
		ZanpakutoVisualState partBuilt = partBuiltVisual(stack);
		if (partBuilt != null)
			return customBladeCenter(partBuilt, leftHand);
		return approximateBladeCenter(resolve(stack, leftHand));
	}

	/**
	 * Uses the same lookup chain as bladeBase, where any missing link gives null, but transforms
	 * the blade box's center instead of one of its ends.
	 */
	static Vec3 customBladeCenter(ZanpakutoVisualState visual, boolean leftHand) {
		if (visual == null || visual.hiddenBlade())
			return null;
		Profile profile = CATALOG.profiles.get(visual.model().getPath());
		if (profile == null)
			return null;
		AABB blade = profile.parts.get(canonicalRoot(visual.bladeRoot()));
		if (blade == null)
			return null;
		Vec3 center = blade.getCenter();
		Vector3d worldPoint = profile.display.matrix(leftHand, profile.origin)
				.transformPosition(center.x, center.y, center.z, new Vector3d());
		return new Vec3(worldPoint.x, worldPoint.y, worldPoint.z);
	}

	/** Takes 55% of the way from the hand origin to the far end of the weapon's long axis. */
	static Vec3 approximateBladeCenter(Shape shape) {
		if (shape.parts().isEmpty())
			return null;
		Part part = shape.parts().getFirst();
		AABB bounds = part.modelBounds();
		Vec3 center = bounds.getCenter();
		int axis = bounds.getXsize() > bounds.getYsize() ? 0 : 1;
		if (bounds.getZsize() > (axis == 0 ? bounds.getXsize() : bounds.getYsize()))
			axis = 2;
		double[] low = {center.x, center.y, center.z};
		double[] high = low.clone();
		low[axis] = axis == 0 ? bounds.minX : axis == 1 ? bounds.minY : bounds.minZ;
		high[axis] = axis == 0 ? bounds.maxX : axis == 1 ? bounds.maxY : bounds.maxZ;
		Vector3d a = part.modelToHand().transformPosition(low[0], low[1], low[2], new Vector3d());
		Vector3d b = part.modelToHand().transformPosition(high[0], high[1], high[2], new Vector3d());
		// Scales the far end toward the hand origin, not toward the near end; for example, a far
		// end of (0,2,0) gives (0,1.1,0).
		Vector3d tip = a.lengthSquared() > b.lengthSquared() ? a : b;
		return new Vec3(tip.x, tip.y, tip.z).scale(0.55);
	}

	/**
	 * Same lookup as the registry branch of resolve, but it takes the item id as a string
	 * directly.
	 */
	static Shape fixed(String itemId, boolean leftHand) {
		String profileName = CATALOG.fixedItems.get(itemId);
		if (profileName == null)
			return CATALOG.fallback.shape(leftHand, true);
		return CATALOG.profiles.getOrDefault(profileName, CATALOG.fallback).shape(leftHand, false);
	}

	/**
	 * fallback marks shapes built from the catalog's fallback profile for unlisted items or
	 * models. The compact constructor copies parts into an immutable list.
	 */
	public record Shape(List<Part> parts, boolean fallback) {
		public static final Shape EMPTY = new Shape(List.of(), false);

		public Shape {
			parts = List.copyOf(parts);
		}
	}

	/**
	 * modelBounds stays in model coordinates, and modelToHand carries them into hand space.
	 */
	public record Part(String name, AABB modelBounds, Matrix4dc modelToHand) {
	}

	private record Display(double tx, double ty, double tz, double rx, double ry, double rz, double sx, double sy, double sz) {
		/**
		 * Composes translate, then rotateXYZ, then scale, with the translation divided by 16 (tx 8
		 * becomes 0.5). For the left hand, the X translation and the Y and Z rotations are
		 * negated, mirroring the transform across X. The origin shift is multiplied in last, so it
		 * acts on model points before scaling: VANILLA recenters a 0..1 model by -0.5, GEO lifts
		 * by 0.01, and NATIVE adds nothing.
		 */
		Matrix4dc matrix(boolean leftHand, Origin origin) {
			double lateral = leftHand ? -1 : 1;
			Matrix4d result = new Matrix4d()
				.translate(lateral * tx / 16, ty / 16, tz / 16)
				.rotateXYZ(Math.toRadians(rx), Math.toRadians(lateral * ry), Math.toRadians(lateral * rz))
				.scale(sx, sy, sz);
			return switch (origin) {
				case GEO -> result.translate(0, 0.01, 0);
				case VANILLA -> result.translate(-0.5, -0.5, -0.5);
				case NATIVE -> result;
			};
		}
	}

	private enum Origin {
		GEO, VANILLA, NATIVE
	}

	private record Profile(Origin origin, Display display, Map<String, AABB> parts) {
		Shape shape(boolean leftHand, boolean fallback) {
			return shape(leftHand, fallback, parts.keySet());
		}

		/**
		 * Selected names are canonicalized, and names without a box are skipped. When nothing
		 * matches, a non-fallback call returns Shape.EMPTY, while a fallback call returns an
		 * empty-parts shape that still carries the flag.
		 */
		Shape shape(boolean leftHand, boolean fallback, Iterable<String> selected) {
			Matrix4dc transform = display.matrix(leftHand, origin);
			AABB union = null;
			for (String raw : selected) {
				String name = canonicalRoot(raw);
				AABB bounds = parts.get(name);
				if (bounds != null)
					union = union == null ? bounds : new AABB(
							Math.min(union.minX, bounds.minX), Math.min(union.minY, bounds.minY), Math.min(union.minZ, bounds.minZ),
							Math.max(union.maxX, bounds.maxX), Math.max(union.maxY, bounds.maxY), Math.max(union.maxZ, bounds.maxZ));
			}
			List<Part> result = union == null ? List.of() : List.of(new Part("weapon", union, transform));
			return result.isEmpty() && !fallback ? Shape.EMPTY : new Shape(result, fallback);
		}
	}

	/**
	 * fixedItems maps registry id strings to profile names.
	 */
	private record Catalog(Map<String, Profile> profiles, Map<String, String> fixedItems, Profile fallback) {
	}

	/**
	 * Reads the profiles, fixed_items and fallback sections. A missing section fails inside the
	 * try and surfaces as ExceptionInInitializerError, like any other read or parse error.
	 */
	private static Catalog load() {
		try (InputStream stream = MeleeWeaponShape.class.getResourceAsStream(RESOURCE)) {
			if (stream == null)
				throw new IllegalStateException("Missing " + RESOURCE);
			JsonObject root = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
			Map<String, Profile> profiles = new LinkedHashMap<>();
			root.getAsJsonObject("profiles").entrySet().forEach(entry ->
					profiles.put(entry.getKey(), profile(entry.getValue().getAsJsonObject())));
			Map<String, String> fixed = new LinkedHashMap<>();
			root.getAsJsonObject("fixed_items").entrySet().forEach(entry -> fixed.put(entry.getKey(), entry.getValue().getAsString()));
			return new Catalog(Map.copyOf(profiles), Map.copyOf(fixed), profile(root.getAsJsonObject("fallback")));
		} catch (Exception exception) {
			throw new ExceptionInInitializerError(exception);
		}
	}

	/**
	 * Missing display translation and rotation default to zeros, and missing scale defaults to
	 * ones. Each part is six numbers, min x,y,z then max x,y,z. Keys are canonicalized, so two
	 * keys that canonicalize alike keep the later box. The origin text is upper-cased to match
	 * Origin, and an unknown value throws.
	 */
	private static Profile profile(JsonObject object) {
		JsonObject display = object.getAsJsonObject("display");
		double[] translation = vector(display, "translation", 0.0), rotation = vector(display, "rotation", 0.0), scale = vector(display, "scale", 1.0);
		Map<String, AABB> parts = new LinkedHashMap<>();
		object.getAsJsonObject("parts").entrySet().forEach(entry -> {
			JsonArray values = entry.getValue().getAsJsonArray();
			parts.put(canonicalRoot(entry.getKey()), new AABB(
					values.get(0).getAsDouble(), values.get(1).getAsDouble(), values.get(2).getAsDouble(),
					values.get(3).getAsDouble(), values.get(4).getAsDouble(), values.get(5).getAsDouble()));
		});
		return new Profile(Origin.valueOf(object.get("origin").getAsString().toUpperCase(Locale.ROOT)),
				new Display(translation[0], translation[1], translation[2], rotation[0], rotation[1], rotation[2], scale[0], scale[1], scale[2]),
				Map.copyOf(parts));
	}

	/**
	 * Reads up to three numbers, ignoring extras and keeping the fallback for missing ones; for
	 * example, [2] with fallback 1 gives {2,1,1}.
	 */
	private static double[] vector(JsonObject object, String name, double fallback) {
		JsonArray values = object.getAsJsonArray(name);
		double[] result = {fallback, fallback, fallback};
		if (values != null)
			for (int index = 0; index < Math.min(3, values.size()); index++)
				result[index] = values.get(index).getAsDouble();
		return result;
	}

	/**
	 * Trims and lower-cases the name, turns null into an empty string, and strips a trailing
	 * number from _guard, _handle or _blade (x_blade2 becomes x_blade). It also replaces a teken_
	 * prefix with tenken_, so catalog keys and visual roots compare equal.
	 */
	private static String canonicalRoot(String raw) {
		String root = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
		root = root.replaceFirst("_guard\\d+$", "_guard").replaceFirst("_handle\\d+$", "_handle").replaceFirst("_blade\\d+$", "_blade");
		return root.startsWith("teken_") ? "tenken_" + root.substring("teken_".length()) : root;
	}
}
