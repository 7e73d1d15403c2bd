/*
 * Works out, each render, which bow animation frame a holder is in and poses the spirit bow's
 * string, nock and arrow bones from it. capture picks the frame from the character selection frame
 * set on the current thread, active item use, the current ranged animation event, or a short
 * release that keeps playing after use stops. apply then turns the frame into bone changes. It
 * uses either the per-variant string rigs, the default rotate-and-stretch rig, or character
 * selection clip data. Draw tracks and rigs load lazily from resources on first use and stay
 * cached until clear.
 */
package net.mcreator.bleachcraft.client.render.item;

import com.geckolib.animation.state.BoneSnapshot;
import com.geckolib.cache.model.GeoBone;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import net.mcreator.bleachcraft.client.QuincyRangedAnimationClient;
import net.mcreator.bleachcraft.combat.QuincyBowComboTiming;
import net.mcreator.bleachcraft.item.SpiritBowItem;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class SpiritBowDrawAnimation {
    /**
     * A clip name, the time into it in seconds, a fixed draw amount (NaN means the clip's draw
     * track is sampled instead) and whether the arrow is shown.
     */
    public record Frame(String clip, double seconds, double override, boolean arrow) {
        public static final Frame NONE = new Frame("", 0, 0, false);
    }
    public record StringPose(float x, float z, float lengthScale) {}
    /**
     * Draw tracks keyed by animation name, each mapping keyframe seconds to the string_draw bone's
     * z position.
     */
    private static final Map<String, NavigableMap<Double, Double>> TRACKS = new HashMap<>();

    /**
     * Per entity id, the draw/release state that lets the release clip keep playing for a moment
     * after use ends.
     */
    private static final Map<Integer, Charge> CHARGES = new HashMap<>();

    /**
     * The level the charges belong to, compared by identity; a new level clears every charge.
     */
    private static Object chargeLevel;

    private static JsonObject rigs;

    private static boolean loaded;

    /**
     * Frame forced for the current thread while withCharacterSelectionFrame runs; it takes
     * precedence over every other source in capture.
     */
    private static final ThreadLocal<Frame> CHARACTER_SELECTION = new ThreadLocal<>();

public static void withCharacterSelectionFrame(String clip, double seconds, Runnable action) {
        // The previous value is restored afterwards, so nested calls unwind correctly; at the
        // outermost level the thread-local is removed.
        Frame previous = CHARACTER_SELECTION.get();
        try {
            CHARACTER_SELECTION.set(new Frame(clip, seconds, Double.NaN, false));
            action.run();
        } finally {
            if (previous == null) CHARACTER_SELECTION.remove();
            else CHARACTER_SELECTION.set(previous);
        }
    }

    static Frame characterSelectionFrame() { return CHARACTER_SELECTION.get(); }

    private SpiritBowDrawAnimation() {}

    /**
     * Sources are checked in a fixed order: selection frame, active use of this stack, combo event
     * frames, draw and release events, the tracked release tail, then bowshoot. The first match
     * wins.
     */
    public static Frame capture(LivingEntity owner, ItemStack stack, float partialTick) {
Frame selection = CHARACTER_SELECTION.get();
if (selection != null) return selection;
        if (owner == null) return Frame.NONE;
        // Maps the rendered stack to the instance the entity actually holds, so the identity
        // checks against getUseItem and the stored charge work.
        stack = resolveHeldStack(stack, owner.getMainHandItem(), owner.getUseItem());
        if (!owner.isAlive() || !(stack.getItem() instanceof SpiritBowItem)) {
            CHARGES.remove(owner.getId());
            return Frame.NONE;
        }
        if (chargeLevel != owner.level()) {
            CHARGES.clear();
            chargeLevel = owner.level();
        }
        double now = owner.level().getGameTime() + partialTick;
        String event = QuincyRangedAnimationClient.currentAnimation(owner.getId());
        // Age in ticks since the current ranged animation started.
        double age = owner.level().getGameTime() + partialTick
                - QuincyRangedAnimationClient.startGameTime(owner.getId());
        // While drawing, the charge is refreshed every frame with releaseStart 0. The draw clip
        // time is use ticks over 20, capped at 1.5 s, so 10 ticks gives 0.5 s and 40 ticks gives
        // 1.5 s.
        if (owner.isUsingItem() && owner.getUseItem() == stack) {
            CHARGES.put(owner.getId(), new Charge(true, 0, now, stack));
            return new Frame("uryu_bow_draw",
                    Math.clamp(((double)owner.getTicksUsingItem() + partialTick) / 20.0D, 0, 1.5D), Double.NaN, true);
        }
        Frame combo = eventFrame(event, age);
        if (!combo.clip().isEmpty()) return combo;
        // A draw event is honoured for up to 1200 ticks; the release and bowshoot events are
        // honoured for 11 ticks, about 0.55 s of clip.
        if (event.equals("uryu_bow_draw") && age >= 0 && age < 1_200) {
return new Frame("uryu_bow_draw", Math.min(age / 20.0D, 1.5D), Double.NaN, true);
}
if (event.equals("uryu_bow_release") && age >= 0 && age < 11) {
return new Frame("uryu_bow_release", age / 20.0D, Double.NaN, false);
}
// After the bow stops being used, the release clip plays on briefly from the tracked charge.
Charge charge = CHARGES.get(owner.getId());
        // A charge is dropped when the stack instance changed or it was not refreshed for more
        // than 2 ticks, so a stale charge never starts a release.
        if (charge != null && (charge.stack() != stack || now - charge.lastSeen() > 2.0D)) {
            CHARGES.remove(owner.getId());
            charge = null;
        }
        if (charge != null) {
            // The first frame after use ends turns the charge into a release starting now. For
            // example, at now 100.0, a frame at 105.5 gives a release age of 0.275 s, and the tail
            // ends once it reaches 0.55 s.
            if (charge.using()) {
                charge = new Charge(false, now, now, stack);
                CHARGES.put(owner.getId(), charge);
            }
            CHARGES.put(owner.getId(), new Charge(false, charge.releaseStart(), now, stack));
            double releaseAge = (now - charge.releaseStart()) / 20.0D;
            if (releaseAge >= 0 && releaseAge < 0.55D) {
                return new Frame("uryu_bow_release", releaseAge, Double.NaN, false);
            }
            CHARGES.remove(owner.getId());
        }
        if (event.equals("bowshoot") && age >= 0 && age < 11) {
            return new Frame("uryu_bow_release", age / 20.0D, Double.NaN, false);
        }
        return Frame.NONE;
    }

    /**
     * Returns the use stack before the main hand stack when both match by item and components. It
     * returns EMPTY when the rendered stack matches neither, which capture treats as not holding a
     * bow.
     */
    static ItemStack resolveHeldStack(ItemStack rendered, ItemStack main, ItemStack use) {
        if (rendered.isEmpty()) return ItemStack.EMPTY;
        if (!use.isEmpty() && ItemStack.isSameItemSameComponents(rendered, use)) return use;
        if (!main.isEmpty() && ItemStack.isSameItemSameComponents(rendered, main)) return main;
        return ItemStack.EMPTY;
    }

    /**
     * Combo frames come from QuincyBowComboTiming. The arrow shows until the release tick of the
     * event's stage has passed.
     */
    public static Frame eventFrame(String event, double ageTicks) {
QuincyBowComboTiming.Frame frame = QuincyBowComboTiming.sampleClip(event, ageTicks);
        if (frame == null) return Frame.NONE;
        return new Frame(frame.clip(), frame.seconds(), Double.NaN,
                ageTicks <= QuincyBowComboTiming.releaseTick(QuincyBowComboTiming.stage(event)));
}

    /** How far the string is drawn in this frame: its fixed override, or the clip's track sampled. */
    public static double drawAmount(Frame frame) {
        load();
        // load must run before the track lookup; apply also relies on this call having filled
        // rigs.
        return Double.isNaN(frame.override()) ? sample(frame.clip(), frame.seconds()) : frame.override();
    }

    /**
     * Returns false only when no pose was applied, meaning a DEFAULT or ASKIN bow with an empty
     * clip; every other path sets bones and returns true.
     */
    public static boolean apply(SpiritBowItem bow, Frame frame, RenderPassInfo<GeoRenderState> pass,
            BoneSnapshots snapshots) {
if (CharacterSelectionBowAnimation.isAim(frame.clip())) return applyCharacterSelection(bow, frame, snapshots);
        // Every variant except DEFAULT and ASKIN is posed from its named rig in
        // quincy_bow_rigs.json.
        boolean authored = bow.variant() != SpiritBowItem.Variant.DEFAULT && bow.variant() != SpiritBowItem.Variant.ASKIN;
        if (!authored && frame.clip().isEmpty()) {
return false;
}
        float visualScale = bow.variant() == SpiritBowItem.Variant.SPIDERWEB ? 1.3125F : 1.0F;
        snapshots.ifPresent("Bow", b -> b.setScale(visualScale, visualScale, visualScale));
// Called before rigs is read, because drawAmount triggers the lazy load.
double amount = drawAmount(frame);
if (authored) {
String name = bow.variant().name().toLowerCase(Locale.ROOT);
JsonObject rig = rigs.getAsJsonObject(name);
// A missing rig for an authored variant throws instead of rendering an unposed string.
if (rig == null) {throw new IllegalStateException("Missing bow rig " + name);}
double drawZ = rig.get("draw_z").getAsDouble();
for (JsonElement element : rig.getAsJsonArray("strings")) {
JsonObject string = element.getAsJsonObject();
Vec3 anchor = vector(string.get("design_anchor"));
Vec3 rest = vector(string.get("design_nock"));
// The nock moves from its rest z toward draw_z by the draw amount. With rest z 1, draw_z 5 and
// amount 0.5, it sits at z 3.
Vec3 nock = new Vec3(rest.x, rest.y, rest.z + (drawZ - rest.z) * amount);
StringPose pose = solve(anchor, nock, string.get("length").getAsDouble());
snapshots.ifPresent(string.get("bone").getAsString(), b -> applyStringPose(b, pose));
}
} else {
// The default rig rotates the two strings in opposite directions and widens the nocks linearly
// with the amount. Amount 1 gives nock scale 3.544 and arrow offset 8, the same values as
// SpiritBowPose.PULLING_1.
float angle = (float) (0.7853981633974483D * amount);
snapshots.ifPresent("LeftString", b -> b.setRotY(angle));
snapshots.ifPresent("RightString", b -> b.setRotY(-angle));
float scale = (float) (1.0D + 2.5439999999999996D * amount);
snapshots.ifPresent("LeftNock", b -> b.setScaleX(scale));
snapshots.ifPresent("RightNock", b -> b.setScaleX(scale));
}
// The arrow and its children are hidden unless the frame shows the arrow; it slides back 8 units
// per unit of draw.
snapshots.ifPresent("Arrow", b -> b.skipRender(!frame.arrow())
.skipChildrenRender(!frame.arrow()).setTranslateZ((float) (8.0D * amount)));
return true;
}

    private static boolean applyCharacterSelection(SpiritBowItem bow, Frame frame, BoneSnapshots snapshots) {
        SpiritBowItem.Variant variant = bow.variant();
// Selection frames read their poses from the character selection clip data instead of the draw
// tracks.
JsonObject bones = CharacterSelectionBowAnimation.bones(frame.clip());
snapshots.ifPresent("Bow", b -> b.setScale(variant == SpiritBowItem.Variant.SPIDERWEB ? 1.3125F : 1.0F,
                variant == SpiritBowItem.Variant.SPIDERWEB ? 1.3125F : 1.0F,
                variant == SpiritBowItem.Variant.SPIDERWEB ? 1.3125F : 1.0F));
        if (variant == SpiritBowItem.Variant.DEFAULT) {
Vector3f rotation = CharacterSelectionBowAnimation.sample(
                    bones.getAsJsonObject("bow_string_upper"), "rotation", frame.seconds());
            // For the default variant, only the upper string's Y rotation is sampled, in degrees.
            // Its absolute value in radians drives both strings, and dividing by the line-163
            // factor recovers the draw amount for the nock scale.
            float angle = Math.abs(rotation.y) * (float)Math.PI / 180.0F;
            snapshots.ifPresent("LeftString", b -> b.setRotY(angle));
            snapshots.ifPresent("RightString", b -> b.setRotY(-angle));
            float amount = angle / 0.7853982F;
            float nockScale = 1.0F + 2.544F * amount;
            snapshots.ifPresent("LeftNock", b -> b.setScaleX(nockScale));
            snapshots.ifPresent("RightNock", b -> b.setScaleX(nockScale));
        } else {
// For other variants, each bone named prefix + "_quincy_" + ...String is copied onto the model
// bone named by the rest of the key.
String prefix = CharacterSelectionBowAnimation.variantPrefix(frame.clip()) + "_quincy_";
for (Map.Entry<String, JsonElement> entry : bones.entrySet()) {
if (!entry.getKey().startsWith(prefix) || !entry.getKey().endsWith("String")) {continue;}
String target = entry.getKey().substring(prefix.length());
JsonObject channels = entry.getValue().getAsJsonObject();
Vector3f rotation = CharacterSelectionBowAnimation.sample(channels, "rotation", frame.seconds());
Vector3f scale = CharacterSelectionBowAnimation.sample(channels, "scale", frame.seconds());
snapshots.ifPresent(target, b -> applySelectionStringPose(b, rotation, scale));
}
}
// The arrow is always hidden during character selection.
snapshots.ifPresent("Arrow", b -> b.skipRender(true).skipChildrenRender(true));
return true;
}

    static void applySelectionStringPose(BoneSnapshot snapshot, Vector3f rotation, Vector3f scale) {
// Converts the clip's degrees to radians. X and Y are negated and Z is kept as is.
float radians = 0.017453292F;
snapshot
                .setRotation(-rotation.x * radians, -rotation.y * radians, rotation.z * radians)
                .setScale(scale.x, scale.y, scale.z);
}

    static void applyStringPose(BoneSnapshot snapshot, StringPose pose) {
        GeoBone bone = snapshot.getBone();
        // Subtracts the bone's base rotation so the final rotation equals the solved angles, and
        // cancels any base Y rotation. Only the Y scale carries the stretch.
        snapshot.setRotation(pose.x() - bone.baseRotX(), -bone.baseRotY(), pose.z() - bone.baseRotZ())
                .setScaleY(pose.lengthScale());
    }

    // Rotation that points a string from anchor to nock, plus its stretch relative to the rest length.
    public static StringPose solve(Vec3 anchor, Vec3 nock, double restLength) {
// X tilt is asin of the z share of the string vector, and Z rotation is atan2(-x, y). For anchor
// (0,0,0), nock (0,2,0) and rest length 1, the result is x 0, z 0 and scale 2. A zero length or
// rest length throws.
Vec3 v = nock.subtract(anchor);
        double length = v.length();
        if (restLength <= 0 || length <= 0) {throw new IllegalArgumentException("Degenerate bowstring");}
        return new StringPose((float) Math.asin(Math.clamp(v.z / length, -1, 1)),
                (float) Math.atan2(-v.x, v.y), (float) (length / restLength));
    }

    private static double sample(String clip, double seconds) {
// Linear interpolation between the keyframes around the time, held at the first or last value
// outside the range. With keys 0→0 and 1→2, 0.25 s gives 0.5. An unknown or empty clip gives 0.
NavigableMap<Double, Double> values = TRACKS.get(clip);
        if (values == null || values.isEmpty()) {return 0;}
        var a = values.floorEntry(seconds);
        var b = values.ceilingEntry(seconds);
        if (a == null) {return values.firstEntry().getValue();}
        if (b == null) {return values.lastEntry().getValue();}
        if (a.getKey().equals(b.getKey())) {return a.getValue();}
        return a.getValue() + (b.getValue() - a.getValue())
                * (seconds - a.getKey()) / (b.getKey() - a.getKey());
    }

    private static Vec3 vector(JsonElement value) {
        JsonArray v = value.getAsJsonArray();
        return new Vec3(v.get(0).getAsDouble(), v.get(1).getAsDouble(), v.get(2).getAsDouble());
    }

    private static JsonObject resource(String path) {
        try (BufferedReader reader = Minecraft.getInstance().getResourceManager()
                .getResourceOrThrow(Identifier.fromNamespaceAndPath("bleachcraft", path)).openAsReader()) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot load bow animation " + path, e);
        }
    }

    private static void load() {
        // loaded is set only after everything is parsed, so a failed load is retried on the next
        // call.
        if (loaded) {return;}
        rigs = resource("animations/quincy_bow_rigs.json");
        JsonObject animations = resource("geckolib/animations/spiritbow_longbow.animation.json")
                .getAsJsonObject("animations");
        for (var entry : animations.entrySet()) {
            JsonObject bones = entry.getValue().getAsJsonObject().getAsJsonObject("bones");
            // Only animations with a string_draw bone get a track; the others sample as 0.
            if (bones == null || !bones.has("string_draw")) {continue;}
            JsonElement track = bones.getAsJsonObject("string_draw").get("position");
            NavigableMap<Double, Double> values = new TreeMap<>();
            // An array position is one constant keyframe at time 0. Otherwise the keys are time
            // strings and each keyframe object yields its "post" vector, or its "vector" when
            // there is no post, taking "vector" again if that is itself an object.
            if (track.isJsonArray()) {
                values.put(0.0D, vector(track).z);
            } else {
                for (var key : track.getAsJsonObject().entrySet()) {
                    JsonElement value = key.getValue();
                    if (value.isJsonObject()) {
                        JsonObject o = value.getAsJsonObject();
                        value = o.has("post") ? o.get("post") : o.get("vector");
                    }
                    if (value.isJsonObject()) {value = value.getAsJsonObject().get("vector");}
                    values.put(Double.parseDouble(key.getKey()), vector(value).z);
                }
            }
            TRACKS.put(entry.getKey(), values);
        }
        loaded = true;
    }

    /**
     * Drops every cache here and in CharacterSelectionBowAnimation, so the next drawAmount reloads
     * from resources.
     */
    public static void clear() {
        TRACKS.clear();
        CHARGES.clear();
chargeLevel = null;
rigs = null;
loaded = false;
CharacterSelectionBowAnimation.clear();
}

    /**
     * using marks an active draw; releaseStart is the time the release began, and lastSeen is the
     * last frame that refreshed it.
     */
    private record Charge(boolean using, double releaseStart, double lastSeen, ItemStack stack) {}
}
