/*
 * Bakes GeckoLib clips from a JSON animation document and builds a throwaway sampler model with
 * one zero-pivot bone for each bone name any clip animates. It then samples a clip at a normalized
 * phase into fixed bone poses. The static entry points share one lazily built instance read
 * through the client resource manager, and clear drops it so the next call reloads. The
 * two-argument constructor lets another curve file reuse the same baking and sampling.
 */
package net.mcreator.bleachcraft.client.render.player;

import com.geckolib.animation.AnimationProcessor;
import com.geckolib.animation.state.AnimationPoint;
import com.geckolib.animation.state.BoneSnapshot;
import com.geckolib.animation.state.ControllerState;
import com.geckolib.cache.animation.Animation;
import com.geckolib.cache.animation.BakedAnimations;
import com.geckolib.cache.animation.BoneAnimation;
import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.cache.model.GeoBone;
import com.geckolib.loading.loader.GeckoLibGsonLoader;
import com.geckolib.loading.math.MathParser;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import it.unimi.dsi.fastutil.objects.Reference2DoubleOpenHashMap;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

final class WeaponSheatheAnimationLibrary {
	static final Identifier ANIMATIONS = Identifier.fromNamespaceAndPath(// Name the bundled player animation definitions.
			"bleachcraft", "animations/player_sheathe.animation.json");

	private static final Identifier SAMPLER = Identifier.fromNamespaceAndPath(// Name the private sampler model.
		"bleachcraft", "player_sheathe_sampler.geo.json");

	/**
	 * Null until the first static sample or length call, and reset to null by clear.
	 */
	private static WeaponSheatheAnimationLibrary cached;

	private final BakedAnimations animations;

	/**
	 * Keys are every bone name found under any clip's "bones" object; values stay null until the
	 * constructor's last step swaps in the baked sampler bones.
	 */
	private final Map<String, GeoBone> bones = new HashMap<>();

	WeaponSheatheAnimationLibrary(JsonObject source) { // Bake every clip referenced by the sheathe file.
		this(source, ANIMATIONS);
	}

	WeaponSheatheAnimationLibrary(JsonObject source, Identifier resource) { // Reuse curves for another profile.
		GeckoLibGsonLoader loader = new GeckoLibGsonLoader();
		animations = ZanpakutoCurveCompatibility.correctAll(loader.bakeGeckoLibAnimationsFile(resource, source, MathParser.createWithDeduplication()));

		var geometry = new JsonObject();
		var description = new JsonObject();
		description.addProperty("identifier", "geometry.weapon_sheathe_sampler");
		description.addProperty("texture_width", 16);
		description.addProperty("texture_height", 16);
		geometry.add("description", description); // Describe the temporary sampled model.
		var entries = new JsonArray();
		// Expects an "animations" object whose clip values are JSON objects, otherwise
		// getAsJsonObject throws; clips without a "bones" object add no bones.
		source.getAsJsonObject("animations").entrySet().forEach(entry -> { // Collect all bones named by curves.
			JsonObject tracks = entry.getValue().getAsJsonObject().getAsJsonObject("bones");
			if (tracks != null)
				tracks.keySet().forEach(name -> {
					// Keeps each name once in the geometry even when several clips animate the
					// same bone.
					if (bones.containsKey(name))
						return;
					var bone = new JsonObject();
					bone.addProperty("name", name); // Create an identity temporary bone.
					bone.add("pivot", JsonParser.parseString("[0,0,0]"));
					entries.add(bone);
					bones.put(name, null); // Reserve the name until the sampler model is baked.
				});
		});
		geometry.add("bones", entries);
		JsonArray geometries = new JsonArray();
		geometries.add(geometry);
		var model = new JsonObject();
		model.addProperty("format_version", "1.12.0");
		model.add("minecraft:geometry", geometries);
		BakedGeoModel baked = loader.bakeGeckoLibModelFile(SAMPLER, model);
		// Every reserved name gets its baked bone; orElseThrow fails construction if the baked
		// model lacks any of them.
		bones.replaceAll((name, ignored) -> baked.getBone(name).orElseThrow());
	}

	static Map<String, HumanoidPlayerPoseSnapshot.BonePose> sample(String clip, double phase, HumanoidPlayerGeoRenderState state) {
		return library().sampleAtPhase(clip, phase, state);
	}

	static double length(String clip) {
		Animation animation = library().animations.getAnimation(clip);
		// A missing clip reports 0.0 rather than failing.
		return animation == null ? 0.0D : animation.length();
	}

	static void clear() { // Read changed curves for a future equipped model.
		cached = null;
	}

	Map<String, HumanoidPlayerPoseSnapshot.BonePose> sampleAtPhase(String clip, double phase, HumanoidPlayerGeoRenderState state) {
		Animation animation = animations.getAnimation(clip);
		// Callers then get an empty map, so every bone lookup in it yields null.
		if (animation == null || animation.length() <= 0.0D) // Ignore missing or invalid clips.
			return Map.of();
		Map<String, BoneSnapshot> pose = new HashMap<>();
		for (BoneAnimation track : animation.boneAnimations()) {
			GeoBone bone = bones.get(track.boneName());
			// Tracks whose bone was never collected from the source document are skipped.
			if (bone != null) // Snapshot a private sampler for immutable values.
				pose.put(track.boneName(), BoneSnapshot.create(bone));
		}
		// Phase 0.25 on a 2-second clip gives 0.5 seconds; phase 1.4 clamps to 1 and gives 2.0.
		double seconds = Math.clamp(phase, 0, 1) * animation.length(); // Map the phase onto the clip's duration.
		var point = AnimationPoint.createFor(animation, null, animation.loopType(), seconds);
		AnimationProcessor.createBoneSnapshots(new ControllerState(point,
			null, -1, 0, false, null, state, new Reference2DoubleOpenHashMap<>()), name -> Optional.ofNullable(pose.get(name)));
		Map<String, HumanoidPlayerPoseSnapshot.BonePose> result = new HashMap<>(); // Collapse Molang handles into fixed transforms.
		pose.forEach((name, snapshot) -> result.put(name, HumanoidPlayerPoseSnapshot.BonePose.copyOf(snapshot)));
		return Map.copyOf(result); // Own the pose after the private model is discarded.
	}

	private static WeaponSheatheAnimationLibrary library() {
		// A missing resource or read failure is rethrown as IllegalStateException naming the
		// resource, and cached stays null so the next call tries again.
		if (cached == null)
			try (var reader = Minecraft.getInstance().getResourceManager().getResourceOrThrow(ANIMATIONS).openAsReader()) {
				cached = new WeaponSheatheAnimationLibrary(JsonParser.parseReader(reader).getAsJsonObject());
			} catch (IOException exception) {
				throw new IllegalStateException("Cannot load " + ANIMATIONS, exception);
			}
		return cached;
	}
}
