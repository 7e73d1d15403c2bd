/*
 * Computes the pose-stack transform that places a Spirit Bow in the player's hand while a bow
 * animation or a character-selection aim clip owns the pose. The desired bow matrix comes from one
 * of three sources. These are a sampled character-selection clip, a fixed ready pose for bow
 * locomotion, or keyframes of the "Bow" bone in a bundled attachment animation file, parsed lazily
 * into a shared static. Each desired matrix is wrapped as nativeGrip⁻¹ · desired · itemTail⁻¹, so
 * it stands in for the grip and item offsets. During a bow blend, the previous clip's matrix is
 * blended into the current one.
 */
package net.mcreator.bleachcraft.client.render.player;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import net.mcreator.bleachcraft.client.render.item.CharacterSelectionBowAnimation;
import net.mcreator.bleachcraft.client.render.item.SpiritBowDrawAnimation;
import net.mcreator.bleachcraft.item.SpiritBowItem;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class QuincyBowItemAttachmentPose {
	/**
	 * Holds the parsed "animations" object of the attachment file; it is null until load() runs
	 * and again after clear().
	 */
	private static JsonObject clips;
	private static final String READY = "uryu_bow_ready";
	private QuincyBowItemAttachmentPose() {}

	/**
	 * Ownership holds in two cases: a Spirit Bow during a character-selection aim clip, or an
	 * owned animation pose where the stack matches the entity's main-hand item, components
	 * included.
	 */
	public static boolean owns(AvatarRenderState state, ItemStack stack) {
		if (stack != null && stack.getItem() instanceof SpiritBowItem
				&& CharacterSelectionBowAnimation.isAim(HumanoidPlayerRenderer.characterSelectionClip(state)))
			return true;
		Minecraft mc = Minecraft.getInstance();
		return stack != null && stack.getItem() instanceof SpiritBowItem
				&& HumanoidPlayerRenderer.ownsAnimationPose(state)
				&& mc.level != null && mc.level.getEntity(state.id) instanceof LivingEntity owner
				&& ItemStack.isSameItemSameComponents(owner.getMainHandItem(), stack);
	}

	public static void apply(AvatarRenderState state, ItemStack item, PoseStack stack, boolean leftDisplay) {
		String selectionClip = HumanoidPlayerRenderer.characterSelectionClip(state);
		if (CharacterSelectionBowAnimation.isAim(selectionClip)) {
			applyCharacterSelection(selectionClip, HumanoidPlayerRenderer.characterSelectionSeconds(state),
					item, stack, leftDisplay);
			return;
		}
		// Relies on the entity with state.id being a LivingEntity in the loaded level, which the
		// second branch of owns() checks.
		LivingEntity owner = (LivingEntity) Minecraft.getInstance().level.getEntity(state.id);
		// The partial tick is recovered as render age minus the entity's tick count.
		float partial = state.ageInTicks - owner.tickCount;
		SpiritBowDrawAnimation.Frame frame = SpiritBowDrawAnimation.capture(owner, owner.getMainHandItem(), partial);
		SpiritBowItem.Variant variant = ((SpiritBowItem)item.getItem()).variant();
		Matrix4f current = null;
		// With no draw clip, the locomotion ready pose is tried first; it is null when the
		// locomotion clip is not a ready clip, and then the "uryu_bow_ready" attachment clip is
		// used.
		if (frame.clip().isEmpty())
			current = variantLocomotion(HumanoidPlayerRenderer.bowLocomotionClip(state),
					HumanoidPlayerRenderer.bowLocomotionSeconds(state), variant, leftDisplay);
		if (current == null)
			current = attachment(frame.clip().isEmpty() ? READY : frame.clip(), frame.seconds(), variant, leftDisplay);
		float blend = HumanoidPlayerRenderer.bowBlend(state);
		String previous = HumanoidPlayerRenderer.bowPreviousClip(state);
		// For the previous clip, the ready pose is tried first, then its own attachment clip if
		// the file has one, and READY otherwise.
		if (blend < 1F && !previous.isEmpty()) {
			double seconds = HumanoidPlayerRenderer.bowPreviousSeconds(state);
			Matrix4f from = variantLocomotion(previous, seconds, variant, leftDisplay);
			if (from == null) {
				load();
				from = attachment(clips.has(previous) ? previous : READY, seconds, variant, leftDisplay);
			}
			current = blend(from, current, blend);
		}
		stack.mulPose(current);
	}

	private static Matrix4f attachment(String clip, double seconds, SpiritBowItem.Variant variant, boolean leftDisplay) {
		load();
		// An unknown clip name falls back to READY. A clip without a "Bow" bone samples absent
		// tracks, which gives zero position, zero rotation and unit scale.
		JsonObject bones = clips.getAsJsonObject(clips.has(clip) ? clip : READY).getAsJsonObject("bones");
		JsonObject bow = bones.has("Bow") ? bones.getAsJsonObject("Bow") : new JsonObject();
		Matrix4f desired = authoredMatrix(
				sample(bow.get("position"), seconds, false),
				sample(bow.get("rotation"), seconds, false),
				sample(bow.get("scale"), seconds, true));
		alignDefaultGrip(desired, variant);
		// The ASKIN variant undoes the quarter-turn authoring basis and then applies its own fixed
		// scale and offset.
		if (variant == SpiritBowItem.Variant.ASKIN)
			desired.rotateZ(VARIANT_AUTHORING_BASIS_UNDO).scale(0.6124243F).translate(0.07731125F, -0.9265625F, -0.3707675F);
		// Multiplying by the inverse native grip and the inverse item tail cancels the transforms
		// the item is already placed with, so the net placement is the desired matrix.
		return nativeGrip().invert().mul(desired).mul(itemTail(variant, leftDisplay).invert());
	}

	private static void applyCharacterSelection(String clip, double seconds, ItemStack item, PoseStack stack,
			boolean leftDisplay) {
		SpiritBowItem.Variant variant = ((SpiritBowItem)item.getItem()).variant();
		// Only DEFAULT uses the plain "Bow" bone; other variants read a bone named from the clip's
		// variant prefix.
		String boneName = variant == SpiritBowItem.Variant.DEFAULT ? "Bow"
				: CharacterSelectionBowAnimation.variantPrefix(clip) + "_quincy_Bow";
		JsonObject bow = CharacterSelectionBowAnimation.bones(clip).getAsJsonObject(boneName);
		Vector3f position = CharacterSelectionBowAnimation.sample(bow, "position", seconds);
		Vector3f rotation = CharacterSelectionBowAnimation.sample(bow, "rotation", seconds);
		Vector3f scale = CharacterSelectionBowAnimation.sample(bow, "scale", seconds);
		Matrix4f desired;
		if (variant == SpiritBowItem.Variant.DEFAULT) {
			desired = authoredMatrix(position, rotation, scale);
			alignDefaultGrip(desired, variant);
		} else {
			desired = selectionVariantMatrix(position, rotation, scale);
		}
		stack.mulPose(nativeGrip().invert().mul(desired).mul(itemTail(variant, leftDisplay).invert()));
	}

	private static Matrix4f variantLocomotion(String clip, double seconds, SpiritBowItem.Variant variant, boolean leftDisplay) {
		// Null tells callers to fall back to attachment-file sampling.
		if (!QuincyBowReadyClips.isClip(clip)) return null;
		return nativeGrip().invert().mul(readyMatrix(variant)).mul(itemTail(variant, leftDisplay).invert());
	}

	static Matrix4f readyMatrix(SpiritBowItem.Variant variant) {
		QuincyBowReadyClips.Pose pose = QuincyBowReadyClips.pose(variant);
		// Poses without Uryu channels use the selection-variant basis. The others use the authored
		// basis and the same default-grip and ASKIN adjustments as attachment().
		if (!pose.uryuChannels()) return selectionVariantMatrix(pose.position(), pose.rotation(), new Vector3f(1F));
		Matrix4f desired = authoredMatrix(pose.position(), pose.rotation(), new Vector3f(1F));
		alignDefaultGrip(desired, variant);
		if (variant == SpiritBowItem.Variant.ASKIN)
			desired.rotateZ(VARIANT_AUTHORING_BASIS_UNDO).scale(0.6124243F).translate(0.07731125F, -0.9265625F, -0.3707675F);
		return desired;
	}

	/**
	 * Translation and scale are lerped and rotation is slerped, with t clamped to the ends. For
	 * example, t = 0.25 moves the translation a quarter of the way from `from` to `to`.
	 */
	static Matrix4f blend(Matrix4f from, Matrix4f to, float t) {
		if (t >= 1F) return new Matrix4f(to);
		if (t <= 0F) return new Matrix4f(from);
		// A negative determinant marks a mirrored matrix. It is un-flipped on Y first so a proper
		// rotation can be extracted, and the mirroring of whichever end is nearer to t is
		// re-applied.
		boolean fromMirrored = from.determinant() < 0F;
		boolean toMirrored = to.determinant() < 0F;
		Matrix4f a = fromMirrored ? new Matrix4f(from).scale(1F, -1F, 1F) : new Matrix4f(from);
		Matrix4f b = toMirrored ? new Matrix4f(to).scale(1F, -1F, 1F) : new Matrix4f(to);
		// Normalizing removes the scale left in the unnormalized rotation.
		Quaternionf ra = a.getUnnormalizedRotation(new Quaternionf()).normalize();
		Quaternionf rb = b.getUnnormalizedRotation(new Quaternionf()).normalize();
		Vector3f translation = a.getTranslation(new Vector3f()).lerp(b.getTranslation(new Vector3f()), t);
		Vector3f scale = a.getScale(new Vector3f()).lerp(b.getScale(new Vector3f()), t);
		Matrix4f result = new Matrix4f().translationRotateScale(translation, ra.slerp(rb, t), scale);
		boolean mirrored = t < 0.5F ? fromMirrored : toMirrored;
		return mirrored ? result.scale(1F, -1F, 1F) : result;
	}

	static Matrix4f selectionVariantMatrix(Vector3f position, Vector3f rotation, Vector3f scale) {
		float radians = 0.017453292F;
		// Positions are in sixteenths of a block, taken relative to x = 5 and with y flipped about
		// 22; for example, position (5, 22, 0) maps to the origin.
		return new Matrix4f()
				.translation((position.x - 5F) / 16F, (22F - position.y) / 16F, position.z / 16F)
				.rotateZYX(rotation.z * radians, rotation.y * radians, rotation.x * radians)
				.scale(scale).scale(-1F, -1F, 1F).rotateZ(VARIANT_AUTHORING_BASIS_UNDO);
	}

	static void alignDefaultGrip(Matrix4f desired, SpiritBowItem.Variant variant) {
		// Only DEFAULT is changed, with a 0.58 scale and a small offset; other variants pass
		// through untouched.
		if (variant == SpiritBowItem.Variant.DEFAULT) desired.scale(0.58F).translate(0F, -0.0625F, 0.08757875F);
	}

	/**
	 * A quarter turn, π/2 radians, about Z.
	 */
	static final float VARIANT_AUTHORING_BASIS_UNDO = (float)(Math.PI / 2.0D);

	static Matrix4f authoredMatrix(Vector3f position, Vector3f rotation, Vector3f scale) {
		float radians = 0.017453292F;
		return new Matrix4f()
				.translation((-10.60335F + position.x) / 16F, (10.5552F - position.y) / 16F, (-0.70438F + position.z) / 16F)
				.rotateZYX((90F + rotation.z) * radians, (-90F + rotation.y) * radians, rotation.x * radians)
				.scale(scale).translate(0.037709374F, -0.004025F, -0.045504376F)
				.scale(1F, -1F, 1F);
	}
	static Matrix4f nativeGrip() {
		// The grip transform that nativeGrip() returns; attachment(), applyCharacterSelection()
		// and variantLocomotion() multiply by its inverse so their desired matrices are not added
		// on top of it.
		return new Matrix4f().rotateX(-(float)(Math.PI / 2D)).rotateY((float)Math.PI).translate(-0.0625F, 0.125F, -0.625F);
	}
	static Matrix4f itemTail(SpiritBowItem.Variant variant, boolean left) {
		if (variant == SpiritBowItem.Variant.ASKIN) {
			return new Matrix4f().translation(-0.078125F, -1.046875F, 0.03125F)
					.scale(0.93359F)
					.translate(0F, 0.01F, 0F);
		}
		// The left side mirrors the right: the x offset becomes +4.5/16 instead of -4.5/16, and
		// the quarter turn about Z reverses direction.
		return new Matrix4f().translation((left ? 4.5F : -4.5F) / 16F, -0.109375F, 0.03125F)
				.rotateZ((left ? -1F : 1F) * (float)Math.PI / 2F)
				.scale(0.58F).translate(0F, -0.49F, 0F);
	}
	/**
	 * A missing track yields 0, or 1 for scale, and an array is a constant value. For an object,
	 * keys are times in seconds and the value is held at the first and last keys. Between keys it
	 * is interpolated linearly, so keys 0→(0,0,0) and 1→(10,0,0) give (2.5,0,0) at 0.25.
	 */
	private static Vector3f sample(JsonElement track, double time, boolean scale) {
		if (track == null) return new Vector3f(scale ? 1F : 0F);
		if (track.isJsonArray()) return vector(track);
		NavigableMap<Double, Vector3f> keys = new TreeMap<>();
		for (Map.Entry<String, JsonElement> e : track.getAsJsonObject().entrySet())
			keys.put(Double.parseDouble(e.getKey()), vector(e.getValue()));
		Map.Entry<Double, Vector3f> a = keys.floorEntry(time);
		Map.Entry<Double, Vector3f> b = keys.ceilingEntry(time);
		if (a == null) return new Vector3f(keys.firstEntry().getValue());
		if (b == null) return new Vector3f(keys.lastEntry().getValue());
		if (a.getKey().equals(b.getKey())) return new Vector3f(a.getValue());
		return new Vector3f(a.getValue()).lerp(b.getValue(), (float)((time - a.getKey()) / (b.getKey() - a.getKey())));
	}
	private static Vector3f vector(JsonElement e) {
		// Keyframe objects read "post" when it is present and "vector" otherwise.
		if (e.isJsonObject()) { JsonObject o = e.getAsJsonObject(); return vector(o.has("post") ? o.get("post") : o.get("vector")); }
		JsonArray a = e.getAsJsonArray();
		return new Vector3f(a.get(0).getAsFloat(), a.get(1).getAsFloat(), a.get(2).getAsFloat());
	}
	private static void load() {
		// The file is parsed once. IOException is rethrown as an unchecked IllegalStateException,
		// so a failed load surfaces at render time.
		if (clips != null) return;
		try (BufferedReader r = Minecraft.getInstance().getResourceManager()
				.getResourceOrThrow(Identifier.fromNamespaceAndPath("bleachcraft", "geckolib/animations/quincy_bow_attachment.animation.json"))
				.openAsReader()) {
			clips = JsonParser.parseReader(r).getAsJsonObject().getAsJsonObject("animations");
		} catch (IOException e) {
			throw new IllegalStateException("Missing Quincy bow attachment animations", e);
		}
	}
	/**
	 * Also clears the character-selection cache; the next use reloads both.
	 */
	public static void clear() {
		clips = null;
		CharacterSelectionBowAnimation.clear();
	}
}
