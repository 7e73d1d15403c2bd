package net.mcreator.bleachcraft.client.render.player;

import com.geckolib.animation.AnimationProcessor;
import com.geckolib.animation.state.AnimationPoint;
import com.geckolib.animation.state.BoneSnapshot;
import com.geckolib.animation.state.ControllerState;
import com.geckolib.cache.animation.Animation;
import com.geckolib.cache.animation.BakedAnimations;
import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.cache.model.GeoBone;
import com.geckolib.loading.loader.GeckoLibGsonLoader;
import com.geckolib.loading.math.MathParser;
import com.geckolib.renderer.base.BoneSnapshots;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import it.unimi.dsi.fastutil.objects.Reference2DoubleOpenHashMap;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.mcreator.bleachcraft.client.VisionaryAnimationClient;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

/**
 * Plays selected ability clips on top of the current animation instead of
 * replacing it wholesale. Only the bones each source lists are overridden.
 */
final class HumanoidAbilityLayer {
    /** Which bones an ability may drive, per channel. */
    record Source(Identifier resource, Set<String> rotated, Set<String> moved) {
        /**
         * Union of both channels, so a bone in both sets appears once; it decides which bones the
         * sampler model gets.
         */
        Set<String> bones() {
            var all = new HashSet<>(rotated);
            all.addAll(moved);
            return all;
        }
    }

    static final Source SENBONZAKURA = new Source(
            Identifier.fromNamespaceAndPath("bleachcraft", "geckolib/animations/player_senbonzakura.animation.json"),
            Set.of("bipedLeftArm"), Set.of());
    static final Source SOULS = new Source(
            Identifier.fromNamespaceAndPath("bleachcraft", "geckolib/animations/player_souls.animation.json"),
            Set.of("bipedBody", "bipedRightArm", "bipedLeftArm"),
            Set.of("bipedBody", "bipedHead", "bipedRightArm", "bipedLeftArm"));
    static final Source DEATHDEALING = new Source(
            Identifier.fromNamespaceAndPath("bleachcraft", "geckolib/animations/player_deathdealing.animation.json"),
            Set.of("bipedBody", "bipedRightArm", "bipedLeftArm", "leftNormal"),
            Set.of("bipedBody", "bipedHead", "bipedRightArm", "bipedLeftArm", "leftNormal"));
    static final Source DEATHDEALING_BODY = new Source(
            Identifier.fromNamespaceAndPath("bleachcraft", "geckolib/animations/player_deathdealing.animation.json"),
            Set.of("biped", "bipedBody", "bipedRightArm", "bipedLeftArm", "bipedRightLeg", "bipedLeftLeg"),
            Set.of("biped", "bipedBody", "bipedHead", "bipedRightArm", "bipedLeftArm", "bipedRightLeg", "bipedLeftLeg"));

    /** Clip name → its source. Unmapped clips are not layered. */
    static final Map<String, Source> CLIPS = Map.ofEntries(
            Map.entry("senbon_shroud", SENBONZAKURA),
            Map.entry("senbon_shroud_counter", SENBONZAKURA),
            Map.entry("soul_crush", SOULS),
            Map.entry("deathdealing_gift_ball_throw", DEATHDEALING),
            Map.entry("deathdealing_gift_bad_cast", DEATHDEALING),
            Map.entry("deathdealing_gift_ring_throw", DEATHDEALING),
            Map.entry("deathdealing_gift_ring_recover", DEATHDEALING),
            Map.entry("deathdealing_quick_gift", DEATHDEALING),
            Map.entry("deathdealing_gift_bad_overdrive", DEATHDEALING),
            Map.entry("deathdealing_hirenkyaku_first_teleport", DEATHDEALING_BODY),
            Map.entry("deathdealing_hirenkyaku_arrive", DEATHDEALING_BODY));
    /**
     * Ticks taken to ease in at the start and out before the end of a clip; at age 1.5 the raw
     * fraction is 0.5.
     */
    static final double EASE = 3.0;
    /** Rotation hand-off from the previous pose to this clip's first frame. */
    static final double HANDOFF = 2.0;

    /**
     * These sources are applied by applyLate rather than apply; every other source goes through
     * apply.
     */
    private static boolean late(Source source) {
        return source == SOULS || source == DEATHDEALING
                || source == DEATHDEALING_BODY;
    }

    /**
     * One baked sampler per source, built on first use and kept until clear().
     */
    private static final Map<Source, HumanoidAbilityLayer> CACHED = new HashMap<>();
    /**
     * Last frame actually drawn, per player. A single-bone rotation clip that
     * starts shortly after the previous one eases in from this rotation instead
     * of from the pose of that tick.
     */
    private static final Map<Integer, Drawn> DRAWN = new HashMap<>();
    private final BakedAnimations animations;
    private final Map<String, com.geckolib.cache.model.GeoBone> bones = new HashMap<>();

    /** One ability to play: clip, its start time and its duration in ticks. */
    record Action(int entityId, String name, long startGameTime, int durationTicks) {
    }

    /**
     * rotation is the last bone rotation written (zeroes if no rotated bone was present), from the
     * hand-off origin in use, at the render time of that frame.
     */
    private record Drawn(String name, long start, double at, float[] rotation, float[] from,
                         long handoffStart, boolean chained) {
    }

    /** Whether this layer will handle the clip at all — the call sites decide what host to draw it on. */
    static boolean layered(String name) {
        // Null-tolerant, so callers can pass an absent animation name directly.
        return name != null && CLIPS.containsKey(name);
    }

    /** A layered clip currently playing on {@code player}, with its timing. */
    static Action capture(AbstractClientPlayer player) {
        // Only clips present in CLIPS become an Action; anything else, or no active state, gives
        // null.
        var entry = VisionaryAnimationClient.getActiveState(player.getId(), player.level().getGameTime());
        if (entry != null && layered(entry.animationName)) {
            return new Action(player.getId(), entry.animationName, entry.startGameTime, entry.durationTicks);
        }
        return null;
    }

    HumanoidAbilityLayer(Source from, JsonObject source) {
        // Sample exactly this source's clips.
        JsonObject document = new JsonObject();
        document.addProperty("format_version", "1.8.0");
        JsonObject clips = new JsonObject();
        CLIPS.forEach((clip, owner) -> {
            // Source is a record, so DEATHDEALING and DEATHDEALING_BODY stay distinct despite
            // sharing a resource; each bakes only its own clips.
            if (owner.equals(from)) {
                clips.add(clip, source.getAsJsonObject("animations").get(clip));
            }
        });
        document.add("animations", clips);
        var loader = new GeckoLibGsonLoader();
        this.animations = loader.bakeGeckoLibAnimationsFile(from.resource(), document,
                MathParser.createWithDeduplication());

        JsonObject geometry = new JsonObject();
        JsonObject description = new JsonObject();
        description.addProperty("identifier", "geometry.ability_layer_sampler");
        description.addProperty("texture_width", 16);
        description.addProperty("texture_height", 16);
        geometry.add("description", description);
        JsonArray boneList = new JsonArray();
        for (String name : from.bones()) {
            JsonObject bone = new JsonObject();
            bone.addProperty("name", name);
            // Zero pivots keep the sampled values raw, so they can be blended straight into the
            // live snapshots.
            bone.add("pivot", JsonParser.parseString("[0,0,0]"));
            boneList.add(bone);
        }
        geometry.add("bones", boneList);
        JsonArray geometries = new JsonArray();
        geometries.add(geometry);
        JsonObject model = new JsonObject();
        model.addProperty("format_version", "1.12.0");
        model.add("minecraft:geometry", geometries);

        BakedGeoModel baked = loader.bakeGeckoLibModelFile(
                Identifier.fromNamespaceAndPath("bleachcraft", "ability_layer_sampler.geo.json"), model);
        for (String name : from.bones()) {
            // orElseThrow cannot fire here, since every name was just written into the geometry.
            this.bones.put(name, baked.getBone(name).orElseThrow());
        }
    }

    static void apply(HumanoidPlayerGeoRenderState state, BoneSnapshots snapshots) {
        var action = state.abilityLayer;
        // Exactly one of apply and applyLate handles a given clip, so a layer is never blended
        // twice in one frame.
        if (action == null || late(CLIPS.get(action.name()))) {
            return;
        }
        layer(state, snapshots, action);
    }

    /** Counterpart of {@link #apply} for the sources that are applied late. */
    static void applyLate(HumanoidPlayerGeoRenderState state, BoneSnapshots snapshots) {
        var action = state.abilityLayer;
        if (action == null || !late(CLIPS.get(action.name()))) {
            return;
        }
        layer(state, snapshots, action);
    }

    /**
     * Blend factor (0..1) by which a deathdealing gesture claims control over the
     * look bones — 0 for any other clip.
     */
    static float lookSuppression(HumanoidPlayerGeoRenderState state) {
        var action = state == null ? null : state.abilityLayer;
        var source = action == null ? null : CLIPS.get(action.name());
        if (source != DEATHDEALING && source != DEATHDEALING_BODY) {
            return 0.0f;
        }
        var last = DRAWN.get(action.entityId());
        // Same clip and start time means the frame continues what was drawn last, so the chained
        // flag it recorded is reused.
        boolean same = last != null && last.name().equals(action.name()) && last.start() == action.startGameTime();
        boolean chained = same
                ? last.chained()
                : last != null && CLIPS.get(last.name()) == source && action.startGameTime() - last.at() <= 1.5;
        return gestureWeight(chained || source == DEATHDEALING_BODY,
                state.animationGameTime - action.startGameTime(), action.durationTicks());
    }

    /**
     * How far a gesture has taken over, 0 (not yet) to 1 (fully), from its age in
     * ticks. It eases out before the end, and eases in from the start unless
     * {@code fullFromStart}.
     */
    static float gestureWeight(boolean fullFromStart, double age, int durationTicks) {
        // Example with duration 20: at age 1.5 the weight is ease(0.5) = 0.5; at age 18.5 out is
        // 0.5, so it is 0.5 again.
        double out = (durationTicks - age) / EASE;
        return ease(fullFromStart ? out : Math.min(age / EASE, out));
    }

    private static void layer(HumanoidPlayerGeoRenderState state, BoneSnapshots snapshots, Action action) {
        double age = state.animationGameTime - action.startGameTime();
        var last = DRAWN.get(action.entityId());
        // A single-bone clip starting right after another hands off from the
        // rotation last drawn; a multi-bone clip following one of the same
        // source chains at full weight instead of easing in again.
        boolean continuous = last != null && last.name().equals(action.name())
                && last.start() == action.startGameTime();
        // Only clips with a single rotated bone take the rotation hand-off; multi-bone clips use
        // chaining instead.
        boolean simple = CLIPS.get(action.name()).rotated().size() == 1;
        float[] from = !simple ? null
                : continuous ? last.from()
                : last != null && action.startGameTime() - last.at() <= 1.5 ? last.rotation() : null;
        // The hand-off keeps its start through a continuation of the same clip.
        long handoffStart = continuous ? last.handoffStart() : action.startGameTime();
        boolean chained = continuous ? last.chained()
                : !simple && last != null && CLIPS.get(last.name()) == CLIPS.get(action.name())
                && action.startGameTime() - last.at() <= 1.5;
        // The whole-body clips draw at full weight from the first frame.
        boolean noEaseIn = CLIPS.get(action.name()) == DEATHDEALING_BODY;
        // Hand-off, chained and whole-body clips skip the ease-in, because their start already
        // matches the pose on screen.
        float weight = from == null && !chained && !noEaseIn
                ? ease(Math.min(age / EASE, (action.durationTicks() - age) / EASE)) : 1.0f;
        // Over HANDOFF ticks the rotation moves from the stored rotation to the clip's own; with
        // no origin the clip is used as is.
        float handoff = from == null ? 1.0f : ease((state.animationGameTime - handoffStart) / HANDOFF);
        // Those clips still ease out across the final EASE ticks so they release the bones
        // smoothly.
        if ((from != null || chained || noEaseIn) && action.durationTicks() - age < EASE) {
            weight = ease((action.durationTicks() - age) / EASE);
        }
        Source clip = CLIPS.get(action.name());
        var pose = library(clip).sample(action, state);
        float[] drawn = new float[3];
        float w = weight;
        // Only bones present in both the sample and the live snapshots are touched.
        pose.forEach((name, source) -> snapshots.ifPresent(name, destination -> {
            // Translation follows the same weight as the rotation.
            if (clip.moved().contains(name)) {
                destination.setTranslation(
                        Mth.lerp(w, destination.getTranslateX(), source.getTranslateX()),
                        Mth.lerp(w, destination.getTranslateY(), source.getTranslateY()),
                        Mth.lerp(w, destination.getTranslateZ(), source.getTranslateZ()));
            }
            if (!clip.rotated().contains(name)) {
                return;
            }
            float x = source.getRotX();
            float y = source.getRotY();
            float z = source.getRotZ();
            if (from != null) {
                x = Mth.lerp(handoff, from[0], x);
                y = Mth.lerp(handoff, from[1], y);
                z = Mth.lerp(handoff, from[2], z);
            }
            destination.setRotation(Mth.lerp(w, destination.getRotX(), x),
                    Mth.lerp(w, destination.getRotY(), y),
                    Mth.lerp(w, destination.getRotZ(), z));
            // With several rotated bones only the last one visited is kept; the hand-off reads it
            // only for single-bone clips.
            drawn[0] = destination.getRotX();
            drawn[1] = destination.getRotY();
            drawn[2] = destination.getRotZ();
        }));
        // Recorded every frame, even at zero weight, so the next clip can chain or hand off from
        // it.
        DRAWN.put(action.entityId(), new Drawn(action.name(), action.startGameTime(), state.animationGameTime, drawn, from, handoffStart, chained));
    }

    /** Samples the clip at the action's age on this source's own bones, clamped to the clip's length. */
    Map<String, BoneSnapshot> sample(Action action, HumanoidPlayerGeoRenderState state) {
        Animation animation = animations.getAnimation(action.name());
        Map<String, BoneSnapshot> pose = new HashMap<>();
        bones.forEach((name, bone) -> pose.put(name, BoneSnapshot.create(bone)));
        // Game ticks to seconds at 20 per second: age 30 gives 1.5 s. Negative ages clamp to 0,
        // and the clip holds its last frame past its end.
        double seconds = Math.min(Math.max(0.0, state.animationGameTime - action.startGameTime()) / 20.0,
                animation.length());
        AnimationPoint point = AnimationPoint.createFor(animation, null, animation.loopType(), seconds);
        AnimationProcessor.createBoneSnapshots(new ControllerState(point, null, -1.0, 0, false, null, state,
                new Reference2DoubleOpenHashMap()), bone -> Optional.ofNullable(pose.get(bone)));
        return pose;
    }

    private static float ease(double u) {
        // Smoothstep on [0,1]: 0.5 maps to 0.5, 0.25 to about 0.156; values outside the range
        // clamp.
        float t = (float) Math.clamp(u, 0.0, 1.0);
        return t * t * (3.0f - 2.0f * t);
    }

    /**
     * Drops baked clips and drawn history so resources load again and no stale hand-off survives.
     */
    static void clear() {
        CACHED.clear();
        DRAWN.clear();
    }

    private static HumanoidAbilityLayer library(Source from) {
        return CACHED.computeIfAbsent(from, source -> {
            // A missing resource or read failure becomes an IllegalStateException, and nothing is
            // cached, so the next call tries again.
            try (var reader = Minecraft.getInstance().getResourceManager().getResourceOrThrow(source.resource()).openAsReader()) {
                return new HumanoidAbilityLayer(source, JsonParser.parseReader(reader).getAsJsonObject());
            } catch (IOException exception) {
                throw new IllegalStateException("Cannot load the layered ability clips", exception);
            }
        });
    }
}
