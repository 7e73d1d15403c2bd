/*
 * Loads the coat's cloth profile once from a bundled class-path JSON and keeps one cloth solver
 * per client entity id, advancing it each frame to return a deformer or null. sample drops a
 * player's solver when the coat is hidden, there is no profile, physics is off, or the camera is
 * past the reduced distance. It also prunes solvers not seen within ten seconds. The profile,
 * solver map, distance settings and mesh cache are shared static state that clear resets together.
 */
package net.mcreator.bleachcraft.client.render.player;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.client.zangetsu.ZangetsuBankaiOutfitClient;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;

/// The Tensa Zangetsu coat's public cloth profile and per-player solver states.

final class ZangetsuBankaiOutfitCloth {
	static final String PROFILE = "tensa_zangetsu_coat";

	private static final String ROOT = "/assets/bleachcraft/bankai_cloth/"; // Locate bundled outfit-profile JSON.

	/**
	 * Null means not yet loaded; an empty Optional records a missing or broken file and is kept,
	 * so loading is not retried until clear.
	 */
	private static Optional<GarmentPhysics.Garment> profile; // Parsed lazily on first use.

	private static final Map<Integer, GarmentCloth> STATES = new HashMap<>(); // Cloth solver state for each client entity id.

	private static HairPhysics.Config config; // Optionally tune LOD distances without recompiling.

	private ZangetsuBankaiOutfitCloth() {}

	static Optional<GarmentPhysics.Garment> profile() {
		if (profile == null)
			profile = load();
		return profile;
	}

	static GarmentMesh mesh(boolean female) {
		var spec = profile().map(GarmentPhysics.Garment::spec).orElse(null);
		// No profile, or a profile without a mesh path, gives null.
		if (spec == null || spec.mesh() == null)
			return null;
		// A female variant is tried first, so "coat.mesh.json" becomes "coat_female.mesh.json"; if
		// that fails to load, the base mesh is used.
		if (female && spec.mesh().endsWith(".mesh.json")) {
			var variant = GarmentMesh.load(spec.mesh().replace(".mesh.json", "_female.mesh.json")).orElse(null);
			if (variant != null)
				return variant;
		}
		return GarmentMesh.load(spec.mesh()).orElse(null);
	}

	static HairPhysics.Deformer sample(AbstractClientPlayer player, boolean shown, boolean female, boolean chestHidden, float partialTick) {
		int identity = player.getId();
		var spec = profile().map(GarmentPhysics.Garment::spec).orElse(null);
		if (!shown || spec == null || !GarmentPhysics.physicsEnabled()) {
			STATES.remove(identity);
			return null;
		}
		HairPhysics.Config runtimeConfig = config();
		var position = player.getPosition(partialTick);
		var camera = Minecraft.getInstance().gameRenderer.mainCamera().position();
		// Straight-line distance between the camera and the player's interpolated position.
		double distance = camera.distanceTo(position);
		if (distance > runtimeConfig.reducedDistance) { // Drop the cloth state beyond the reduced distance.
			STATES.remove(identity);
			return null;
		}
		// Game ticks plus the partial tick over 20 ticks per second; tick 200 with partial 0.5
		// gives 10.025 seconds.
		double seconds = (player.level().getGameTime() + partialTick) / 20.0D;
		// Removes every solver whose lastSeen is more than ten seconds from now in either
		// direction; the negated test also removes a solver whose difference is NaN.
		STATES.values().removeIf(state -> !(Math.abs(seconds - state.lastSeen()) <= 10.0D));

		var rig = HairPhysics.Rig.of(player, partialTick, position, HumanoidPlayerRenderInstance.world(player.getUUID()));
		var colliders = HairColliders.forGarments(female, chestHidden, spec.arms());
		var state = STATES.get(identity);
		// A stored solver is replaced when its spec or colliders no longer match, for example
		// after the chest-hidden flag changes.
		if (state == null || !state.matches(spec, colliders)) {
			state = new GarmentCloth(spec, colliders);
			STATES.put(identity, state);
		}
		state.air(ZangetsuBankaiOutfitClient.air(player.getUUID())); // Feed the player's current air state to the cloth.
		float visualScale = player.getScale();
		// The last argument is true only between fullDistance and reducedDistance, since players
		// farther away returned earlier.
		state.advance(seconds, rig, visualScale, distance > runtimeConfig.fullDistance);
		// A solver at rest yields no deformer.
		return state.atRest ? null : state.skin(rig, visualScale);
	}

	private static Optional<GarmentPhysics.Garment> load() {
		// Resolves to /assets/bleachcraft/bankai_cloth/tensa_zangetsu_coat.json on the class path;
		// if it is absent the profile is empty and no warning is logged.
		try (var in = ZangetsuBankaiOutfitCloth.class.getResourceAsStream(ROOT + PROFILE + ".json")) {
			if (in == null)
				return Optional.empty();
			try (var reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
				return Optional.of(GarmentPhysics.parse(PROFILE, JsonParser.parseReader(reader).getAsJsonObject()));
			}
		} catch (IOException | RuntimeException exception) {
			BleachcraftMod.LOGGER.warn("Ignoring Tensa Zangetsu's coat cloth: {}", exception.toString());
			return Optional.empty();
		}
	}

	private static HairPhysics.Config config() {
		if (config == null)
			config = HairPhysics.readConfig("bleachcraft-garment-physics.properties", "garment cloth");
		return config;
	}

	static void clear() { // Drop the cached profile, solver states, settings and meshes.
		profile = null;
		STATES.clear();
		config = null;
		GarmentMesh.clearCache();
	}
}
