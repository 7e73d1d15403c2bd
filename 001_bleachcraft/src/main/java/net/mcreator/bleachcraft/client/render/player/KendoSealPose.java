/*
 * Overrides the left arm's rotation during a kendo kaeshi seal window with the seal clip's own
 * left-arm curve, easing in and out over two ticks at each end. apply reads the seal start and end
 * times from the render state, derives a weight and a clip time, and lerps the arm's existing
 * snapshot rotation toward a sample. Samples come from a lazily built, cached library holding only
 * that clip on a one-bone model, and clear drops the cache so the next apply reloads the resource.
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

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

/**
 * Samples the authored {@code bipedLeftArm} curve of the kaeshi seal clip
 * and blends it over the arm rotation already in the snapshot.
 */
final class KendoSealPose {
	static final String CLIP = "kendo_kaeshi_seal";
	static final String ARM = "bipedLeftArm";
	/**
	 * Clip time, in seconds, after which sampling stops advancing and the arm holds its last
	 * sampled pose.
	 */
	static final double LENGTH = 0.45;
	/**
	 * Ease length in ticks at each end of the seal window.
	 */
	static final double EASE_TICKS = 2.0;
	static final Identifier RESOURCE = Identifier.fromNamespaceAndPath("bleachcraft",
			"geckolib/animations/player_kendo.animation.json");
	/**
	 * Built on first use by library(); null after clear() or a failed load.
	 */
	private static KendoSealPose cached;

	private final BakedAnimations animations;
	private final GeoBone bone;

	KendoSealPose(JsonObject source) {
		JsonObject document = new JsonObject();
		document.addProperty("format_version", "1.8.0");
		JsonObject clips = new JsonObject();
		// Only the seal clip is copied out of the full kendo animation file.
		clips.add(CLIP, source.getAsJsonObject("animations").get(CLIP));
		document.add("animations", clips);
		GeckoLibGsonLoader gsonLoader = new GeckoLibGsonLoader();
		animations = gsonLoader.bakeGeckoLibAnimationsFile(RESOURCE, document, MathParser.createWithDeduplication());
		// A one-bone geometry with the arm at an origin pivot gives the processor a bone to write
		// the sampled rotation into.
		JsonObject geometry = new JsonObject();
		JsonObject description = new JsonObject();
		description.addProperty("identifier", "geometry.kaeshi_seal_sampler");
		description.addProperty("texture_width", 16);
		description.addProperty("texture_height", 16);
		geometry.add("description", description);
		JsonArray boneList = new JsonArray();
		JsonObject arm = new JsonObject();
		arm.addProperty("name", ARM);
		arm.add("pivot", JsonParser.parseString("[0,0,0]"));
		boneList.add(arm);
		geometry.add("bones", boneList);
		JsonArray geometries = new JsonArray();
		geometries.add(geometry);
		JsonObject model = new JsonObject();
		model.addProperty("format_version", "1.12.0");
		model.add("minecraft:geometry", geometries);
		BakedGeoModel baked = gsonLoader.bakeGeckoLibModelFile(Identifier.fromNamespaceAndPath("bleachcraft",
				"kaeshi_seal_sampler.geo.json"), model);
		bone = baked.getBone(ARM).orElseThrow();
	}

	/** Eases the sampled seal arm rotation in and out over the seal window. */
	static void apply(HumanoidPlayerGeoRenderState state, BoneSnapshots snapshots) {
		// A NaN start means no seal is active.
		if (Double.isNaN(state.kaeshiSealStart)) return;
		double ticks = state.animationGameTime - state.kaeshiSealStart;
		// The weight is zero at or before the start and at or after the end, since both ease terms
		// clamp at zero.
		float weight = weight(ticks, state.kaeshiSealEnd - state.animationGameTime);
		if (weight <= 0.0F) return;
		// Ticks become seconds at 20 per second: 5 ticks in samples 0.25 s, and from 9 ticks on
		// the sample holds at 0.45 s.
		BoneSnapshot pose = library().sample(Math.min(LENGTH, ticks / 20.0), state);
		// Each axis moves from the rotation already in the snapshot toward the sample by the
		// weight, so full weight replaces the arm rotation outright.
		snapshots.ifPresent(ARM, destination -> destination.setRotation(
				Mth.lerp(weight, destination.getRotX(), pose.getRotX()),
				Mth.lerp(weight, destination.getRotY(), pose.getRotY()),
				Mth.lerp(weight, destination.getRotZ(), pose.getRotZ())));
	}

	/** Two-tick cubic smoothstep at both ends of the seal. */
	static float weight(double sinceStart, double untilEnd) {
		float in = (float)Math.clamp(sinceStart / EASE_TICKS, 0.0, 1.0);
		float out = (float)Math.clamp(untilEnd / EASE_TICKS, 0.0, 1.0);
		// The smaller ramp wins, so a window shorter than four ticks never reaches full weight.
		float t = Math.min(in, out);
		// Cubic smoothstep: sinceStart 1 and untilEnd 10 give t 0.5 and weight 0.5, while 0.5
		// ticks in gives t 0.25 and weight about 0.156.
		return t * t * (3.0F - 2.0F * t);
	}

	BoneSnapshot sample(double seconds, HumanoidPlayerGeoRenderState state) {
		Animation animation = animations.getAnimation(CLIP);
		BoneSnapshot pose = BoneSnapshot.create(bone);
		AnimationPoint point = AnimationPoint.createFor(animation, null,
				animation.loopType(), Math.min(seconds, animation.length()));
		AnimationProcessor.createBoneSnapshots(new ControllerState(point, null, -1.0, 0, false, null,
				state, new Reference2DoubleOpenHashMap<>()), name -> ARM.equals(name) ? Optional.of(pose) : Optional.empty());
		return pose;
	}

	static void clear() {
		cached = null;
	}

	private static KendoSealPose library() {
		if (cached == null) {
			// A missing resource or read failure becomes IllegalStateException, and cached stays
			// null so a later call retries.
			try (BufferedReader reader = Minecraft.getInstance().getResourceManager()
					.getResourceOrThrow(RESOURCE).openAsReader()) {
				cached = new KendoSealPose(JsonParser.parseReader(reader).getAsJsonObject());
			} catch (IOException exception) {
				throw new IllegalStateException("Cannot load Kendo Kaeshi's seal", exception);
			}
		}
		return cached;
	}
}
