/*
 * Builds one shared sampler on first use: it copies only the clips named by
 * WeaponGuardClient.CLIPS out of the player animation file, bakes them, and pairs them with a stub
 * model holding just the five upper-body bones. Each frame, apply reads the guard action from the
 * render state and turns its timing into an eased weight. It then samples the clip at the action's
 * age and lerps every matching bone snapshot toward that pose. Last, it re-aims both arms by the
 * view pitch. clear() drops the sampler, and the next apply rebuilds it.
 */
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
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.mcreator.bleachcraft.client.WeaponGuardClient;
import net.mcreator.bleachcraft.combat.guard.GuardLookPose;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

import org.joml.Vector3d;

/**
 * Blends the authored guard clips over the upper-body bones while a guard
 * action is active, easing in and out by the guard weight.
 */
final class HumanoidGuardPose {
    static final Set<String> UPPER_BODY = Set.of(
            "bipedBody", "bipedRightArm", "bipedLeftArm", "rightNormal", "leftNormal");
    static final Identifier RESOURCE = Identifier.fromNamespaceAndPath("bleachcraft", "geckolib/animations/player.animation.json");
    /**
     * Shared sampler that library() builds lazily and clear() resets to null.
     */
    private static HumanoidGuardPose cached;

    private final BakedAnimations animations;
    private final Map<String, GeoBone> bones = new HashMap<>();

    /**
     * Keeps only the guard clips, looked up by name in the source's animations object, so baking
     * handles only the clips this class samples.
     */
    HumanoidGuardPose(JsonObject source) {
        JsonObject document = new JsonObject();
        document.addProperty("format_version", "1.8.0");
        JsonObject clips = new JsonObject();
        for (String name : WeaponGuardClient.CLIPS) {
            clips.add(name, source.getAsJsonObject("animations").get(name));
        }
        document.add("animations", clips);
        var loader = new GeckoLibGsonLoader();
        this.animations = loader.bakeGeckoLibAnimationsFile(RESOURCE, document, MathParser.createWithDeduplication());

        // Stub geometry with one cube-less bone per upper-body name and a zero pivot; it exists
        // only to give the animation processor named bones to write poses into.
        JsonObject geometry = new JsonObject();
        JsonObject description = new JsonObject();
        description.addProperty("identifier", "geometry.guard_sampler");
        description.addProperty("texture_width", 16);
        description.addProperty("texture_height", 16);
        geometry.add("description", description);
        JsonArray boneList = new JsonArray();
        for (String name : UPPER_BODY) {
            JsonObject bone = new JsonObject();
            bone.addProperty("name", name);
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
                Identifier.fromNamespaceAndPath("bleachcraft", "guard_sampler.geo.json"), model);
        // Every name was just added to the stub model, so this lookup is expected to succeed;
        // orElseThrow fails the construction otherwise.
        for (String name : UPPER_BODY) {
            bones.put(name, baked.getBone(name).orElseThrow());
        }
    }

    static void apply(HumanoidPlayerGeoRenderState state, BoneSnapshots snapshots) {
        apply(state, snapshots, null);
    }

    /**
     * A non-null sampler is used in place of the shared cached one, so a caller can supply its
     * own.
     */
    static void apply(HumanoidPlayerGeoRenderState state, BoneSnapshots snapshots, HumanoidGuardPose sampler) {
        WeaponGuardClient.Action action = state.guardInput;
        if (action == null) {
            return;
        }
        float weight = weight(action, state.animationGameTime);
        // At zero weight the lerps would leave every bone unchanged, so sampling is skipped
        // entirely.
        if (weight <= 0.0f) {
            return;
        }
        var pose = (sampler == null ? library() : sampler).sample(action, state);
        // Only bones present in both the sampled pose and the snapshots change; all other bones
        // keep their current pose.
        pose.forEach((name, source) -> snapshots.ifPresent(name, destination -> {
            destination.setRotation(
                    Mth.lerp(weight, destination.getRotX(), source.getRotX()),
                    Mth.lerp(weight, destination.getRotY(), source.getRotY()),
                    Mth.lerp(weight, destination.getRotZ(), source.getRotZ())
            ).setTranslation(
                    Mth.lerp(weight, destination.getTranslateX(), source.getTranslateX()),
                    Mth.lerp(weight, destination.getTranslateY(), source.getTranslateY()),
                    Mth.lerp(weight, destination.getTranslateZ(), source.getTranslateZ())
            );
            // The arms are re-oriented by the view pitch, scaled by the guard weight.
            if (name.equals("bipedRightArm") || name.equals("bipedLeftArm")) {
                // Runs after the clip blend, so the pitch correction acts on the blended rotation
                // and is scaled by the same weight.
                Vector3d rotation = GuardLookPose.rotation(destination.getRotX(), destination.getRotY(), destination.getRotZ(),
                        state.xRot, weight);
                destination.setRotation((float) rotation.x, (float) rotation.y, (float) rotation.z);
            }
        }));
    }

    Map<String, BoneSnapshot> sample(WeaponGuardClient.Action action, HumanoidPlayerGeoRenderState state) {
        Animation animation = animations.getAnimation(action.name());
        Map<String, BoneSnapshot> pose = new HashMap<>();
        // Fresh snapshots from the stub bones on every call, so no pose carries over between
        // frames.
        bones.forEach((name, bone) -> pose.put(name, BoneSnapshot.create(bone)));
        // Game ticks become seconds at 20 per tick-second, and a negative age clamps to 0.
        // Example: 30 ticks after start gives 1.5 s; a 1.0 s looping clip wraps that to 0.5 s,
        // while a non-looping one holds at 1.0 s.
        double seconds = Math.max(0.0, state.animationGameTime - action.startGameTime()) / 20.0;
        seconds = action.looping() ? seconds % animation.length() : Math.min(seconds, animation.length());
        AnimationPoint point = AnimationPoint.createFor(animation, null, animation.loopType(), seconds);
        AnimationProcessor.createBoneSnapshots(new ControllerState(point, null, -1.0, 0, false, null, state,
                new Reference2DoubleOpenHashMap()), bone -> Optional.ofNullable(pose.get(bone)));
        return pose;
    }

    /**
     * While guarding, the weight eases in over 3 ticks from guardStart; otherwise it eases out
     * over 3 ticks from startGameTime. Both use smoothstep. Example: 1 tick into a guard gives t =
     * 1/3 and a weight of 7/27, about 0.26; at 1.5 ticks the weight is exactly 0.5.
     */
    static float weight(WeaponGuardClient.Action action, double now) {
        double fraction = action.guarding()
                ? (now - action.guardStart()) / 3.0
                : 1.0 - (now - action.startGameTime()) / 3.0;
        float t = (float) Math.clamp(fraction, 0.0, 1.0);
        return t * t * (3.0f - 2.0f * t);
    }

    static void clear() {
        cached = null;
    }

    /**
     * Loads and parses the resource only when nothing is cached. An IOException becomes an
     * IllegalStateException, and cached stays null, so the next call tries again.
     */
    private static HumanoidGuardPose library() {
        if (cached == null) {
            try (var reader = Minecraft.getInstance().getResourceManager().getResourceOrThrow(RESOURCE).openAsReader()) {
                cached = new HumanoidGuardPose(JsonParser.parseReader(reader).getAsJsonObject());
            } catch (IOException exception) {
                throw new IllegalStateException("Cannot load authored guard clips", exception);
            }
        }
        return cached;
    }
}
