/*
 * Loads each model's cloth profile from its JSON resource on first request and caches the result,
 * caching a missing or unreadable profile as empty. Each frame, sample drops the player's state
 * for any other profile and returns no pose when there is no profile, physics is off or the camera
 * is beyond the reduced distance. Otherwise it advances one GarmentCloth per cloth spec and one
 * ReleaseFurJiggle for the limbs, merging their deformers into a ModelPose. The non-private
 * methods synchronize on the class, and clear empties every cache and forgets the config.
 */
package net.mcreator.bleachcraft.client.render.player;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

/**
 * Cloth and fur physics for every {@code assets/bleachcraft/release_cloth/<model>.json} profile,
 * with per-player simulation state.
 */
final class ResurreccionOutfitCloth {

    private static final String ROOT = "/assets/bleachcraft/release_cloth/";

    /**
     * An empty Optional is kept too, so a model without a profile is not looked up again on later
     * frames.
     */
    private static final Map<String, Optional<GarmentPhysics.Garment>> PROFILES = new HashMap<>();
    private static final Map<String, GarmentCloth> STATES = new HashMap<>();
    /** Limb fur state per player and profile — see {@link ReleaseFurJiggle}. */
    private static final Map<String, ReleaseFurJiggle> JIGGLES = new HashMap<>();

    private static HairPhysics.Config config;

    private ResurreccionOutfitCloth() {}

    /** This frame's cloth response for {@code player} wearing {@code model} — {@link HairPhysics.ModelPose#NONE} when no profile exists or physics is off. */
    static synchronized HairPhysics.ModelPose sample(AbstractClientPlayer player, Identifier model, boolean female, boolean chestHidden, float tickDelta) {
        String prefix = player.getId() + "|";
        String profile = model == null ? null : model.getPath();
        GarmentPhysics.Garment garment = profile == null ? null : profile(profile).orElse(null);

        // Cloth keys look like "7|cape|0" for player 7, profile "cape", cloth 0; the trailing "|"
        // in the prefix stops player 7 from matching player 71's keys.
        STATES.keySet().removeIf(key -> key.startsWith(prefix) && (garment == null || !key.startsWith(prefix + profile + "|")));
        // Fur keys have no index, so they must equal the player-and-profile key exactly.
        JIGGLES.keySet().removeIf(key -> key.startsWith(prefix) && (garment == null || !key.equals(prefix + profile)));

        if (garment == null || (garment.cloths().isEmpty() && garment.limbs() == null) || !GarmentPhysics.physicsEnabled())
            return HairPhysics.ModelPose.NONE;

        HairPhysics.Config config = config();
        Vec3 base = player.getPosition(tickDelta);
        Vec3 camera = Minecraft.getInstance().gameRenderer.mainCamera().position();
        double distance = camera.distanceTo(base);

        // Dropping the state here means the cloth and fur start fresh when the player comes back
        // into range.
        if (distance > config.reducedDistance) {
            STATES.keySet().removeIf(key -> key.startsWith(prefix));
            JIGGLES.keySet().removeIf(key -> key.startsWith(prefix));
            return HairPhysics.ModelPose.NONE;
        }

        // Game time counts 20 ticks a second, so tick 100 with tickDelta 0.5 gives 5.025 seconds.
        double now = (player.level().getGameTime() + tickDelta) / 20D;
        // The negated test also evicts entries whose time is NaN, and the absolute value evicts
        // entries after time jumps backwards by more than 10 seconds.
        STATES.values().removeIf(state -> !(Math.abs(now - state.lastSeen()) <= 10D));
        JIGGLES.values().removeIf(jiggle -> !(Math.abs(now - jiggle.lastSeconds) <= 10D));

        HairPhysics.Rig rig = HairPhysics.Rig.of(player, tickDelta, base, HumanoidPlayerRenderInstance.world(player.getUUID()));
        float scale = player.getScale();
        Map<String, HairPhysics.Deformer> deformers = new HashMap<>();

        for (int index = 0; index < garment.cloths().size(); index++) {
            GarmentCloth.Spec spec = garment.cloths().get(index);
            HairColliders.Set colliders = HairColliders.forGarments(female, chestHidden, spec.arms());
            HairColliders.Set modelledOn = spec.drape() ? HairColliders.forGarments(female, true, spec.arms()) : null;

            String key = prefix + profile + "|" + index;
            GarmentCloth state = STATES.get(key);
            // A change in the spec or the collider sets, such as the chest being hidden, rebuilds
            // the cloth from scratch.
            if (state == null || !state.matches(spec, colliders, modelledOn)) {
                state = new GarmentCloth(spec, colliders, modelledOn);
                STATES.put(key, state);
            }

            // The last argument is true only between the full and reduced distances.
            state.advance(now, rig, scale, distance > config.fullDistance);

            // A resting cloth that is not draped adds no deformer this frame.
            if (state.atRest && !state.draped) continue;

            deformers.putAll(GarmentPhysics.deformers(state, rig, scale));
        }

        if (garment.limbs() != null) {
            ReleaseFurJiggle jiggle = JIGGLES.get(prefix + profile);
            // The check compares identity, so a profile reparsed after clear gets a new jiggle
            // even if its content is unchanged.
            if (jiggle == null || jiggle.spec != garment.limbs()) {
                jiggle = new ReleaseFurJiggle(garment.limbs());
                JIGGLES.put(prefix + profile, jiggle);
            }

            jiggle.advance(now, rig, scale);
            deformers.putAll(jiggle.deformers());
        }

        return deformers.isEmpty() ? HairPhysics.ModelPose.NONE : new HairPhysics.ModelPose(Map.of(), Map.copyOf(deformers), Set.of());
    }

    /** Every bone and decal the {@code model} profile's cloths deform. */
    static synchronized Set<String> clothBones(String model) {
        HashSet<String> out = new HashSet<>();
        profile(model).ifPresent(garment -> {
            for (GarmentCloth.Spec cloth : garment.cloths()) {
                out.addAll(cloth.bones());
                out.addAll(cloth.decals());
            }
        });
        return Set.copyOf(out);
    }

    static synchronized Optional<GarmentPhysics.Garment> profile(String model) {
        // The loader runs at most once per model until clear is called.
        return PROFILES.computeIfAbsent(model, ResurreccionOutfitCloth::load);
    }

    private static Optional<GarmentPhysics.Garment> load(String model) {
        try (InputStream stream = ResurreccionOutfitCloth.class.getResourceAsStream(ROOT + model + ".json")) {
            if (stream == null) return Optional.empty();
            try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                return Optional.of(GarmentPhysics.parse(model, JsonParser.parseReader(reader).getAsJsonObject()));
            }
        } catch (IOException | RuntimeException exception) {
            BleachcraftMod.LOGGER.warn("Ignoring release outfit cloth for {}: {}", model, exception.toString());
            return Optional.empty();
        }
    }

    private static HairPhysics.Config config() {
        // Read lazily on first use and read again after clear resets it to null.
        if (config == null)
            config = HairPhysics.readConfig("bleachcraft-garment-physics.properties", "garment cloth");
        return config;
    }

    static synchronized void clear() {
        PROFILES.clear();
        STATES.clear();
        JIGGLES.clear();
        config = null;
    }

}
