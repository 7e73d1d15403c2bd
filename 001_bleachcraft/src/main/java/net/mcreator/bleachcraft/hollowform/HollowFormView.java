package net.mcreator.bleachcraft.hollowform;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.entity.bawa.BawaBox;
import net.mcreator.bleachcraft.entity.hollow.animation.NumericPoseSampler;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/**
 * The camera of a hollow form: the head bone that carries the eyes, and
 * the arms that stay visible from inside. Eye positions, extents and the
 * first-person rig are measured from the form's model and cached.
 */
public final class HollowFormView {
	private HollowFormView() {
	}

	/** Where a form sees from, in model units: the head bone, the eye
	 * point relative to it, the arms kept visible in first person, and
	 * the third-person camera's {@code distance} and {@code lift}. */
	public record View(String headBone, Vec3 eye, List<String> arms,
			float distance, float lift) {
	}

	/**
	 * Bones hidden from the first-person view, and the shift applied to the model so the eyes sit
	 * at the camera.
	 */
	public record FirstPerson(List<String> skipped, Vec3 offset) {
	}

	/**
	 * Only VIEWS is filled eagerly; the other three maps fill lazily under the class lock, one
	 * entry per form on first use.
	 */
	private static final Map<HollowForm, View> VIEWS =
			new EnumMap<>(HollowForm.class);
	private static final Map<HollowForm, Vec3> EYES =
			new EnumMap<>(HollowForm.class);
	private static final Map<HollowForm, FirstPerson> FIRST_PERSON =
			new EnumMap<>(HollowForm.class);
	private static final Map<HollowForm, Extent> EXTENTS =
			new EnumMap<>(HollowForm.class);

	static {
		// head bone / eye position / camera distance and lift / arms
		view(HollowForm.FISHBONE, "head", 0, 102, -29, 1.5f, 0.25f, "left_arm", "right_arm");
		// For the spider the legs listed here play the part of arms in first person.
		view(HollowForm.SPIDER, "head", 0, 18.5, -31, 2.5f, 0.6f, "leg", "leg4");
		view(HollowForm.BEAST_MINDLESS, "h_head", 0, 86.5, -24, 0.5f, 0.15f, "left_arm", "right_arm");
		view(HollowForm.BEAST_SCORPION, "h_head", 0, 10, -35, 2.5f, 0.9f, "leftarm", "rightarm");
		view(HollowForm.BEAST_MOSQUITO, "h_head", 0, 8.5, -8, 0, 0.2f, "leftarm", "rightarm");
		view(HollowForm.BEAST_CYCLOPS, "h_head", 0, 110, -20, 1, 0.2f, "left_arm", "right_arm");
		view(HollowForm.MENOS, "head", 0, 63.5, -5.8, 0, 0, "left_arm", "right_arm");
		view(HollowForm.ADJUCHAS_DEFAULT, "head", 0, 52, -3, 1.5f, 0.25f, "left_arm", "right_arm");
		view(HollowForm.ADJUCHAS_FISHBONE, "head", 0, 56, -14, 1.5f, 0.25f, "left_arm", "right_arm");
		view(HollowForm.ADJUCHAS_HORNED, "h_head", 0, 61, -12, 1.5f, 0.3f, "left_arm", "right_arm");
		view(HollowForm.ADJUCHAS_TENTACLES, "h_head", 0, 45, -55, 2.5f, 0.3f, "left_arm", "right_arm");
		view(HollowForm.ADJUCHAS_PANTHER, "h_head", 0, 28.5, -26, 1.5f, 0.35f, "leftthigh", "rightthigh");
		view(HollowForm.VASTO_WATER, "bipedHead", 0, 28, -4, 0, 0, "bipedRightArm", "bipedLeftArm");
		view(HollowForm.VASTO_WHITE, "bipedHead", 0, 28, -4, 0, 0, "bipedRightArm", "bipedLeftArm");
	}

	/**
	 * Eye coordinates are in model pixels; measure divides them by 16 to get blocks.
	 */
	private static void view(HollowForm form, String head, double x, double y,
			double z, float distance, float lift, String... arms) {
		VIEWS.put(form, new View(head, new Vec3(x, y, z), List.of(arms), distance, lift));
	}

	public static View of(HollowForm form) {
		// Null for any form without a view line above; measure and measureFirstPerson then fail on
		// the null and fall back.
		return VIEWS.get(form);
	}

	/** The measured eye position of a form, cached after the first call. */
	public static synchronized Vec3 eye(HollowForm form) {
		Vec3 cached = EYES.get(form);
		if (cached != null) return cached;
		// A failed measurement is cached too, so the fallback eye is kept for the rest of the run.
		Vec3 measured = measure(form);
		EYES.put(form, measured);
		return measured;
	}

	/** Eye height above the entity's feet. */
	public static float eyeHeight(HollowForm form) {
		return (float) eye(form).y;
	}

	/** Height, horizontal radius and lowest point of a form's idle pose. */
	public record Extent(double height, double radius, double bottom) {
	}

	/** The form's extent at the scale it is drawn, cached after the first
	 * call. */
	public static synchronized Extent extent(HollowForm form) {
		Extent cached = EXTENTS.get(form);
		if (cached != null) return cached;
		Extent measured = measureExtent(form);
		EXTENTS.put(form, measured);
		return measured;
	}

	public static final double PREVIEW_HEIGHT = 2.0;
	public static final double PREVIEW_RADIUS = 1.7;

	/** Scale that fits the form into the preview's height and radius,
	 * never above 1. */
	public static float previewFit(HollowForm form) {
		Extent ext = extent(form);
		// Example: an extent of height 4 and radius 1 gives min(1, 2/4, 1.7/1) = 0.5. The 0.1
		// floor keeps a zero-sized body from dividing by zero.
		return (float) Math.min(1,
				Math.min(PREVIEW_HEIGHT / Math.max(0.1, ext.height()),
						PREVIEW_RADIUS / Math.max(0.1, ext.radius())));
	}

	/** Height, radius and bottom are taken separately over all boxes of
	 * the idle pose, then scaled and raised by the form's hover. */
	static Extent measureExtent(HollowForm form) {
		try {
			NumericPoseSampler sampler = sampler(form);
			// Sample the idle pose rather than the bare rest pose
			NumericPoseSampler.Pose pose = idle(sampler, form);
			// Top and radius start at 0, so a body entirely below or beside the origin still
			// counts the origin as part of its extent.
			double top = 0;
			double radius = 0;
			double bottom = Double.POSITIVE_INFINITY;
			for (BawaBox box : sampler.allGeometry(pose, Vec3.ZERO, 0)) {
				AABB bounds = box.bounds();
				top = Math.max(top, bounds.maxY);
				bottom = Math.min(bottom, bounds.minY);
				radius = Math.max(radius, Math.max(
						Math.max(Math.abs(bounds.minX), Math.abs(bounds.maxX)),
						Math.max(Math.abs(bounds.minZ), Math.abs(bounds.maxZ))));
			}
			// Bottom stays infinite only when the pose has no boxes; it then reports 0 plus the
			// hover.
			return new Extent(
					top * form.renderScale + form.hover,
					radius * form.renderScale,
					(bottom == Double.POSITIVE_INFINITY
							? 0 : bottom * form.renderScale) + form.hover);
		} catch (RuntimeException exception) {
			// Fall back to an unscaled human-sized extent rather than crash
			BleachcraftMod.LOGGER.error("Hollow form {} cannot measure its "
					+ "body; previews draw it unscaled", form, exception);
			// A 1.8 high, 0.5 wide extent is roughly a player's size.
			return new Extent(1.8, 0.5, 0);
		}
	}

	/** The eye point placed on the head bone of the form's idle pose, or
	 * the rest pose when the form has no idle clip. */
	static Vec3 measure(HollowForm form) {
		View view = of(form);
		try {
			NumericPoseSampler sampler = sampler(form);
			// The x is negated before placing the eye on the head bone, since model x runs
			// opposite to the sampler's x.
			Vector3d eye = sampler.worldBoneMatrix(idle(sampler, form),
							view.headBone(), Vec3.ZERO, 0)
					.transformPosition(new Vector3d(-view.eye.x / 16.0,
							view.eye.y / 16.0, view.eye.z / 16.0));
			// scale and hover offset
			return new Vec3(eye.x * form.renderScale,
					eye.y * form.renderScale + form.hover,
					eye.z * form.renderScale);
		} catch (RuntimeException exception) {
			BleachcraftMod.LOGGER.error("Hollow form {} cannot place its "
					+ "eyes; using a human's", form, exception);
			// 1.62 is a standing player's eye height.
			return new Vec3(0, 1.62, 0);
		}
	}

	/** The form's first-person rig, cached after the first call. */
	public static synchronized FirstPerson firstPerson(HollowForm form) {
		FirstPerson cached = FIRST_PERSON.get(form);
		if (cached != null) return cached;
		FirstPerson measured = measureFirstPerson(form);
		FIRST_PERSON.put(form, measured);
		return measured;
	}

	private static NumericPoseSampler sampler(HollowForm form) {
		return NumericPoseSampler.lenient(form.modelResourcePath(),
				form.animationResourcePath(), form.clipPrefix);
	}

	private static NumericPoseSampler.Pose idle(NumericPoseSampler sampler,
			HollowForm form) {
		var clips = sampler.clipNames();
		// Without the idle clip, an empty pose leaves every bone at rest.
		return clips.contains(form.idleClip)
				? sampler.sample(form.idleClip, 0)
				: new NumericPoseSampler.Pose(Map.of());
	}

	/** Every bone outside the chains of the view's arms is skipped in
	 * first person. The offset moves the eyes to the origin and then
	 * forward, so that the arms sit at least a little ahead of them. */
	static FirstPerson measureFirstPerson(HollowForm form) {
		View view = of(form);
		Vec3 eye = eye(form);
		List<String> skipped = new ArrayList<>();
		// Starts as the plain eye-to-origin shift. It is still used when the arm search below
		// fails, and then nothing is skipped.
		Vec3 offset = new Vec3(0, -eye.y, -eye.z);
		try {
			Map<String, String> parents = parents(form);
			Set<String> exempt = new HashSet<>(view.arms());
			// A bone is kept when it, or any ancestor up its parent chain, is one of the view's
			// arms. A cycle in the parents would loop forever.
			for (String arm : parents.keySet()) {
				String ancestor = arm;
				while (ancestor != null) {
					if (view.arms().contains(ancestor)) { exempt.add(arm); break; }
					ancestor = parents.get(ancestor);
				}
			}
			for (String bone : parents.keySet()) if (!exempt.contains(bone)) skipped.add(bone);
			NumericPoseSampler sampler = sampler(form);
			NumericPoseSampler.Pose pose = idle(sampler, form);
			double armZ = 0;
			for (String arm : view.arms()) armZ += sampler.worldPoint(pose, arm, Vec3.ZERO, 0).z * form.renderScale;
			// Each form lists two arms, so this never divides by zero for the forms defined here.
			armZ /= view.arms().size();
			// The wanted lead of the arms ahead of the eyes grows with eye height, clamped to
			// 0.25..2. Example: an eye at 4 gives 0.5.
			double middle = Math.max(0.25, Math.min(2, eye.y / 8));
			// Only pushes forward. Example: with middle 0.5 and arms already 0.2 ahead of the
			// eyes, the camera moves 0.3.
			double forward = Math.max(0, middle - (armZ - eye.z));
			offset = offset.add(0, 0, forward);
		} catch (RuntimeException exception) {
			BleachcraftMod.LOGGER.error("Hollow form {} cannot find its first-person arms", form, exception);
		}
		return new FirstPerson(List.copyOf(skipped), offset);
	}

	private static Map<String, String> parents(HollowForm form) {
		// Reads the bone hierarchy straight from the Bedrock geometry JSON, using only its first
		// geometry entry.
		try (InputStream stream = HollowFormView.class.getResourceAsStream(form.modelResourcePath())) {
			if (stream == null) throw new IllegalStateException("Missing " + form.modelResourcePath());
			JsonObject geometry = JsonParser.parseReader(
					new InputStreamReader(stream, StandardCharsets.UTF_8)
			).getAsJsonObject().getAsJsonArray("minecraft:geometry").get(0).getAsJsonObject();
			Map<String, String> result = new LinkedHashMap<>();
			for (JsonElement element : geometry.getAsJsonArray("bones")) {
				JsonObject bone = element.getAsJsonObject();
				// A root bone maps to null, which ends the ancestor walk.
				result.put(bone.get("name").getAsString(), bone.has("parent") ? bone.get("parent").getAsString() : null);
			}
			return result;
		} catch (IOException exception) { throw new IllegalStateException(exception); }
	}
}
