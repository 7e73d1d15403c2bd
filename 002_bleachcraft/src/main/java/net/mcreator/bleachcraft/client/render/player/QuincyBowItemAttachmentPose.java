/*
 * Works out the transform that carries a Quincy spirit bow from the renderer's default hand
 * placement to its animated pose, and multiplies it onto the caller's PoseStack. apply takes one
 * of three routes. Character-selection aim clips come first. Next is the Eromiel variant, placed
 * between both fists when all four root matrices are given. Otherwise it uses a static ready pose
 * or a keyframed clip from a lazily loaded animation JSON, cross-faded from the previous clip
 * while the blend is under 1. Item-space targets are wrapped as nativeGrip⁻¹ · target ·
 * itemTail⁻¹, which cancels the grip and handed tail that the renderer applies afterwards. The
 * parsed JSON is cached statically until clear.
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
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class QuincyBowItemAttachmentPose {
    /**
     * The "animations" object of the attachment JSON. It stays null until load runs, and clear
     * resets it so the next lookup rereads the resource.
     */
    private static JsonObject clips;
    /**
     * Clip used when the draw frame has no clip, or when a named clip or previous clip is not in
     * the JSON.
     */
    private static final String READY = "uryu_bow_ready";

    private QuincyBowItemAttachmentPose() {
    }

    /**
     * The selection-screen aim case needs only the item type. The in-world case also needs
     * animation-pose ownership, a loaded level, and a living entity under state.id whose main-hand
     * item equals this stack in item and components.
     */
    public static boolean owns(AvatarRenderState state, ItemStack stack) {
        if (stack != null && stack.getItem() instanceof SpiritBowItem
                && CharacterSelectionBowAnimation.isAim(HumanoidPlayerRenderer.characterSelectionClip(state)))
            return true;
        Minecraft minecraft = Minecraft.getInstance();
        return stack != null && stack.getItem() instanceof SpiritBowItem
                && HumanoidPlayerRenderer.ownsAnimationPose(state)
                && minecraft.level != null
                && minecraft.level.getEntity(state.id) instanceof LivingEntity owner
                && ItemStack.isSameItemSameComponents(owner.getMainHandItem(), stack);
    }

    /**
     * A quarter turn (π/2 rad) about Z, added to every variant-frame matrix and to the ASKIN
     * correction.
     */
    static final float VARIANT_AUTHORING_BASIS_UNDO = Mth.HALF_PI;

    /**
     * Passing null roots rules out the Eromiel float route, so Eromiel bows fall through to the
     * clip route here.
     */
    public static void apply(AvatarRenderState state, ItemStack stack, PoseStack pose, boolean left) {
        apply(state, stack, pose, left, null, null, null, null);
    }

    public static void apply(AvatarRenderState state, ItemStack stack, PoseStack pose, boolean left,
                             Matrix4f rootLeftArm, Matrix4f rootRightArm,
                             Matrix4f rootBiped, Matrix4f rootBody) {
        String selection = HumanoidPlayerRenderer.characterSelectionClip(state);
        // Returns before the world lookup, so this route needs no entity in a level.
        if (CharacterSelectionBowAnimation.isAim(selection)) {
            applyCharacterSelection(selection, HumanoidPlayerRenderer.characterSelectionSeconds(state), stack, pose, left);
            return;
        }
        // Expects a loaded level and a LivingEntity under state.id, the conditions owns checks; a
        // missing entity would fail here.
        LivingEntity entity = (LivingEntity) Minecraft.getInstance().level.getEntity(state.id);
        // The fraction of the current tick. For example, ageInTicks 100.4 with tickCount 100 gives
        // 0.4.
        float ticks = state.ageInTicks - entity.tickCount;
        // Sampled from the entity's main-hand item, not the passed stack.
        SpiritBowDrawAnimation.Frame draw = SpiritBowDrawAnimation.capture(entity, entity.getMainHandItem(), ticks);
        SpiritBowItem.Variant variant = ((SpiritBowItem) stack.getItem()).variant();
        // All four root matrices are required; with any one missing, Eromiel uses the ordinary
        // clip route.
        if (variant == SpiritBowItem.Variant.EROMIEL && rootLeftArm != null && rootRightArm != null
                && rootBiped != null && rootBody != null) {
            // Eromiel's bow floats between both fists: place it from the
            // arm and body matrices, record the nock, then express the
            // placement relative to the left arm.
            float[] hitDraw = EromielBowFloat.tracks(draw.clip(), draw.seconds());
            // Fist offsets are in model pixels, so dividing by 16 turns them into block units
            // before they are moved by each arm's matrix.
            EromielBowFloat.Placement placed = EromielBowFloat.place(
                   rootBiped,
                   rootBody,
                   rootLeftArm.transformPosition(new Vector3f(EromielBowFloat.LEFT_FIST).div(16.0F)),
                   rootRightArm.transformPosition(new Vector3f(EromielBowFloat.RIGHT_FIST).div(16.0F)),
                   state.xRot,
                   hitDraw[0],
                   hitDraw[1]);
            // Stores the placement in EromielBowFloat's static state, which clear() also resets.
            EromielBowFloat.setCurrentNock(placed);
            Matrix4f desired = eromielDesired(rootLeftArm, placed.item());
            pose.mulPose(nativeGrip().invert().mul(desired).mul(itemTail(variant, left).invert()));
            return;
        }
        Matrix4f desired = null;
        // The locomotion ready pose is tried only when no draw clip is playing. It returns null
        // for any clip that is not a ready clip.
        if (draw.clip().isEmpty())
            desired = variantLocomotion(
                    HumanoidPlayerRenderer.bowLocomotionClip(state),
                    HumanoidPlayerRenderer.bowLocomotionSeconds(state),
                    variant,
                    left);
        String clip = draw.clip().isEmpty()
                ? READY
                : draw.clip();
        if (desired == null)
            desired = attachment(clip, draw.seconds(), variant, left);
        // A blend weight below 1 with a known previous clip means a cross-fade is in progress. For
        // example, a weight of 0.25 keeps mostly the old pose.
        float blend = HumanoidPlayerRenderer.bowBlend(state);
        String previous = HumanoidPlayerRenderer.bowPreviousClip(state);
        if (blend < 1.0F && !previous.isEmpty()) {
            double previousSeconds = HumanoidPlayerRenderer.bowPreviousSeconds(state);
            Matrix4f old = variantLocomotion(previous, previousSeconds, variant, left);
            if (old == null) {
                // Needed before clips.has, because that argument is evaluated before attachment
                // would load the JSON.
                load();
                // A previous clip missing from the JSON is replaced by READY, the same fallback
                // attachment uses.
                old = attachment(clips.has(previous) ? previous : READY, previousSeconds, variant, left);
            }
            desired = blend(old, desired, blend);
        }
        pose.mulPose(desired);
    }

    /**
     * The placed bow matrix expressed in the left arm's space.
     */
    static Matrix4f eromielDesired(Matrix4f rootLeftArm, Matrix4f placedBow) {
        // Left-multiplying by the inverse of the left-arm matrix gives the placed bow relative to
        // the left arm.
        return new Matrix4f(rootLeftArm).invert().mul(placedBow);
    }

    private static Matrix4f attachment(String name, double time, SpiritBowItem.Variant variant, boolean left) {
        load();
        // Unknown names sample READY. A clip without a Bow bone samples an empty object, which
        // gives zero position and rotation and unit scale.
        JsonObject clip = clips.getAsJsonObject(clips.has(name) ? name : READY);
        JsonObject bones = clip.getAsJsonObject("bones");
        JsonObject bow = bones.has("Bow") ? bones.getAsJsonObject("Bow") : new JsonObject();
        Matrix4f desired = authoredMatrix(sample(bow.get("position"), time, false),
           sample(bow.get("rotation"), time, false),
           sample(bow.get("scale"), time, true));
        alignDefaultGrip(desired, variant);
        // ASKIN gets a further basis quarter turn, scale and offset after the shared mapping; this
        // block is the same in readyMatrix.
        if (variant == SpiritBowItem.Variant.ASKIN)
            desired.rotateZ(VARIANT_AUTHORING_BASIS_UNDO).scale(0.6124243F).translate(0.07731125F, -0.9265625F, -0.3707675F);
        // Convert the authored item-space target into the renderer's parent
        // space, then undo the handed item tail.
        return nativeGrip().invert().mul(desired).mul(itemTail(variant, left).invert());
    }

    private static void applyCharacterSelection(String clip, double time, ItemStack stack, PoseStack pose, boolean left) {
        SpiritBowItem.Variant variant = ((SpiritBowItem) stack.getItem()).variant();
        // DEFAULT, EROMIEL and ZOMBIE share the plain "Bow" bone and the authored frame. Every
        // other variant reads its own prefixed bone in the selection frame.
        boolean defaultFrame = variant == SpiritBowItem.Variant.DEFAULT
                || variant == SpiritBowItem.Variant.EROMIEL
                || variant == SpiritBowItem.Variant.ZOMBIE;
        String bone = defaultFrame ? "Bow" : CharacterSelectionBowAnimation.variantPrefix(clip) + "_quincy_Bow";
        JsonObject source = CharacterSelectionBowAnimation.bones(clip).getAsJsonObject(bone);
        Vector3f position = CharacterSelectionBowAnimation.sample(source, "position", time);
        Vector3f rotation = CharacterSelectionBowAnimation.sample(source, "rotation", time);
        Vector3f scale = CharacterSelectionBowAnimation.sample(source, "scale", time);
        Matrix4f desired;
        if (defaultFrame) {
            desired = authoredMatrix(position, rotation, scale);
            alignDefaultGrip(desired, variant);
        } else {
            desired = selectionVariantMatrix(position, rotation, scale);
        }
        pose.mulPose(nativeGrip().invert().mul(desired).mul(itemTail(variant, left).invert()));
    }

    private static Matrix4f variantLocomotion(String clip, double time, SpiritBowItem.Variant variant, boolean left) {
        // The time argument is unused, because a ready pose is static for each variant.
        if (!QuincyBowReadyClips.isClip(clip)) return null;
        Matrix4f desired = readyMatrix(variant);
        return nativeGrip().invert().mul(desired).mul(itemTail(variant, left).invert());
    }

    /** The ready pose of the variant, in the authored frame its channels use. */
    static Matrix4f readyMatrix(SpiritBowItem.Variant variant) {
        QuincyBowReadyClips.Pose pose = QuincyBowReadyClips.pose(variant);
        // Variants without Uryu-style channels use the selection frame, with unit scale in both
        // branches.
        if (!pose.uryuChannels())
            return selectionVariantMatrix(pose.position(), pose.rotation(), new Vector3f(1.0F));
        Matrix4f desired = authoredMatrix(pose.position(), pose.rotation(), new Vector3f(1.0F));
        alignDefaultGrip(desired, variant);
        if (variant == SpiritBowItem.Variant.ASKIN)
            desired.rotateZ(VARIANT_AUTHORING_BASIS_UNDO).scale(0.6124243F).translate(0.07731125F, -0.9265625F, -0.3707675F);
        return desired;
    }

    /**
     * Maps a character-selection variant bow bone (pivot 5, 22, 0 in pixels)
     * to item space.
     */
    static Matrix4f selectionVariantMatrix(Vector3f position, Vector3f rotation, Vector3f scale) {
        // The pivot is subtracted so that position (5, 22, 0) maps to zero translation, and Y is
        // flipped. The scale of (−1, −1, 1) equals a half turn about Z, so the result stays
        // unmirrored.
        float deg = Mth.DEG_TO_RAD;
        return new Matrix4f()
                .translation((position.x - 5.0F) / 16.0F, (22.0F - position.y) / 16.0F, position.z / 16.0F)
                .rotateZYX(rotation.z * deg, rotation.y * deg, rotation.x * deg)
                .scale(scale)
                .scale(-1.0F, -1.0F, 1.0F)
                .rotateZ(VARIANT_AUTHORING_BASIS_UNDO);
    }

    /**
     * Other variants are left unchanged; this shrinks the default family to 0.58 and shifts it
     * down one pixel.
     */
    static void alignDefaultGrip(Matrix4f desired, SpiritBowItem.Variant variant) {
        if (variant == SpiritBowItem.Variant.DEFAULT
                || variant == SpiritBowItem.Variant.EROMIEL
                || variant == SpiritBowItem.Variant.ZOMBIE)
            desired.scale(0.58F).translate(0.0F, -1.0F / 16.0F, 0.08757875F);
    }

    /**
     * Maps the authored Bow bone channels to item space.
     */
    static Matrix4f authoredMatrix(Vector3f position, Vector3f rotation, Vector3f scale) {
        // Position (10.60335, 10.5552, 0.70438) maps to zero translation. The closing Y flip
        // mirrors the result, giving a negative determinant at positive scale, which is the case
        // blend unmirrors.
        float deg = Mth.DEG_TO_RAD;
        return new Matrix4f()
                .translation((-10.60335F + position.x) / 16.0F,
                        (10.5552F - position.y) / 16.0F,
                        (-0.70438F + position.z) / 16.0F)
                .rotateZYX((90F + rotation.z) * deg, (-90F + rotation.y) * deg, rotation.x * deg)
                .scale(scale)
                .translate(0.037709374F, -0.004025F, -0.045504376F)
                .scale(1.0F, -1.0F, 1.0F);
    }

    /** The renderer's normal item-display map minus its handed item tail. */
    static Matrix4f nativeGrip() {
        // A −90° X turn, then 180° about Y, then a fixed offset.
        return new Matrix4f()
                .rotateX(-Mth.HALF_PI)
                .rotateY(Mth.PI)
                .translate(-0.0625F, 0.125F, -0.625F);
    }

    /** The handed item path applied after the grip. */
    static Matrix4f itemTail(SpiritBowItem.Variant variant, boolean left) {
        // ASKIN ignores the hand side. The other variants mirror the X offset and the Z quarter
        // turn by hand.
        if (variant == SpiritBowItem.Variant.ASKIN)
            return new Matrix4f()
                    .translation(-5.0F / 64.0F, -1.046875F, 2.0F / 64.0F)
                    .scale(0.93359F)
                    .translate(0.0F, 0.01F, 0.0F);
        return new Matrix4f()
                .translation((left ? 4.5F : -4.5F) / 16.0F, -1.75F / 16.0F, 2.0F / 64.0F)
                .rotateZ((left ? -1 : 1) * Mth.PI / 2.0F)
                .scale(0.58F)
                .translate(0.0F, -0.49F, 0.0F);
    }

    private static Vector3f sample(JsonElement source, double time, boolean scale) {
        // A missing channel gives the rest value: 0 for position and rotation, 1 for scale.
        if (source == null) return new Vector3f(scale ? 1.0F : 0.0F);
        if (source.isJsonArray()) return vector(source);
        NavigableMap<Double, Vector3f> keys = new TreeMap<>();
        for (Map.Entry<String, JsonElement> key : source.getAsJsonObject().entrySet())
            keys.put(Double.parseDouble(key.getKey()), vector(key.getValue()));
        var low = keys.floorEntry(time);
        var high = keys.ceilingEntry(time);
        // Times before the first key or after the last are held at the end value.
        if (low == null) return new Vector3f(keys.firstEntry().getValue());
        if (high == null) return new Vector3f(keys.lastEntry().getValue());
        // An exact key hit returns early, which also avoids dividing by a zero span.
        if (low.getKey().equals(high.getKey())) return new Vector3f(low.getValue());
        // Linear interpolation. For example, keys 0→0 and 1→10 at time 0.25 give t = 0.25 and a
        // value of 2.5.
        double t = (time - low.getKey()) / (high.getKey() - low.getKey());
        return new Vector3f(low.getValue()).lerp(high.getValue(), (float) t);
    }

    private static Vector3f vector(JsonElement source) {
        if (source.isJsonObject()) {
            JsonObject object = source.getAsJsonObject();
            // A keyframe object prefers its "post" value, then "vector", and is unwrapped again in
            // case that is nested too.
            return vector(object.has("post") ? object.get("post") : object.get("vector"));
        }
        JsonArray values = source.getAsJsonArray();
        return new Vector3f(values.get(0).getAsFloat(), values.get(1).getAsFloat(), values.get(2).getAsFloat());
    }

    private static void load() {
        // Parses once; after the first success, later calls return immediately until clear.
        if (clips != null) return;
        try {
            Identifier path = Identifier.fromNamespaceAndPath(
                    "bleachcraft",
                    "geckolib/animations/quincy_bow_attachment.animation.json");
            try (BufferedReader reader = Minecraft.getInstance()
                    .getResourceManager()
                    .getResourceOrThrow(path)
                    .openAsReader()) {
                clips = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("animations");
            }
        } catch (IOException error) {
            // Read failures are turned into an unchecked exception, so render callers need no
            // IOException handling.
            throw new IllegalStateException("Missing Quincy bow attachment animations", error);
        }
    }

    /**
     * Interpolates two poses; a mirrored side is unmirrored for the blend and
     * the mirror of the nearer end is restored afterwards.
     */
    static Matrix4f blend(Matrix4f from, Matrix4f to, float weight) {
        // Weights outside (0, 1) return a copy of the end pose without decomposing it.
        if (weight >= 1.0F) return new Matrix4f(to);
        if (weight <= 0.0F) return new Matrix4f(from);
        boolean fromMirror = from.determinant() < 0.0F;
        boolean toMirror = to.determinant() < 0.0F;
        // Flipping Y on a mirrored matrix gives a proper rotation that the quaternion extraction
        // and slerp can handle.
        Matrix4f fromMatrix = fromMirror ? new Matrix4f(from).scale(1.0F, -1.0F, 1.0F) : new Matrix4f(from);
        Matrix4f toMatrix = toMirror ? new Matrix4f(to).scale(1.0F, -1.0F, 1.0F) : new Matrix4f(to);
        Quaternionf fromRotation = fromMatrix.getUnnormalizedRotation(new Quaternionf()).normalize();
        Quaternionf toRotation = toMatrix.getUnnormalizedRotation(new Quaternionf()).normalize();
        Vector3f position = fromMatrix.getTranslation(new Vector3f()).lerp(toMatrix.getTranslation(new Vector3f()), weight);
        Vector3f scale = fromMatrix.getScale(new Vector3f()).lerp(toMatrix.getScale(new Vector3f()), weight);
        Matrix4f blended = new Matrix4f().translationRotateScale(position, fromRotation.slerp(toRotation, weight), scale);
        // The mirror follows the nearer end. For example, a weight of 0.3 takes from's mirror
        // flag, so the mirror switches at 0.5 instead of blending through zero scale.
        boolean mirror = weight < 0.5F ? fromMirror : toMirror;
        return mirror ? blended.scale(1.0F, -1.0F, 1.0F) : blended;
    }

    /**
     * Drops this class's JSON cache and the two helper caches together, so all of them reload on
     * next use.
     */
    public static void clear() {
        clips = null;
        CharacterSelectionBowAnimation.clear();
        EromielBowFloat.clear();
    }
}
