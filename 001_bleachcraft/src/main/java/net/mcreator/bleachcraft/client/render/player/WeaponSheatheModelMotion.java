/*
 * Keeps one lazily loaded curve set baked from its own transforms resource, using the sheathe
 * library's baking and sampling. It returns the pose of one named control bone for a clip at a
 * phase. clear drops the instance so the next library call rereads the resource.
 */
package net.mcreator.bleachcraft.client.render.player;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

/// Evaluates the sheathe clips against the actual held-weapon model.

final class WeaponSheatheModelMotion {
	static final Identifier RESOURCE = Identifier.fromNamespaceAndPath(
			"bleachcraft", "animations/player_sheathe_weapon_transforms.json");

	private static WeaponSheatheModelMotion cached;

	private final WeaponSheatheAnimationLibrary curves;

	WeaponSheatheModelMotion(JsonObject source) { // Reuse exact GeckoLib curve semantics.
		curves = new WeaponSheatheAnimationLibrary(source, RESOURCE);
	}

	HumanoidPlayerPoseSnapshot.BonePose sample(String clip, String control, double phase, HumanoidPlayerGeoRenderState state) {
		// Null when the clip is missing, has no positive length, or does not animate the control
		// bone.
		return curves.sampleAtPhase(clip, phase, state).get(control);
	}

	static WeaponSheatheModelMotion library() {
		if (cached == null)
			try (var reader = Minecraft.getInstance().getResourceManager().getResourceOrThrow(RESOURCE).openAsReader()) {
				cached = new WeaponSheatheModelMotion(JsonParser.parseReader(reader).getAsJsonObject());
			} catch (IOException exception) {
				throw new IllegalStateException("Cannot load " + RESOURCE, exception);
			}
		return cached;
	}

	static void clear() { // Rebuild the lazy bake on next use.
		cached = null;
	}
}
