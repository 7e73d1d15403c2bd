/*
 * Computes per-frame garment deformation poses for a player from JSON physics profiles, which are
 * loaded lazily from the class path and cached by model name. sample resolves each renderable
 * wearable to its runtime model and looks up that model's profile. It then advances the cloth
 * layers, limb sway, dangles and chains that live in static maps keyed by player id and model.
 * Their deformers are gathered into a Pose keyed by model name. State unseen for ten game seconds
 * is swept, and clearCache resets profiles, states and the lazily read configuration. The parse
 * methods convert pixel units to model units by dividing by 16, clamp tunables, and reject
 * malformed profiles with IllegalArgumentException; load turns that into a cached empty profile.
 */
package net.mcreator.bleachcraft.client.render.player;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.client.qa.HumanoidWorkAudit;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * <p>Per-player garment physics: cloth layers ({@link GarmentCloth}), limb sway ({@link LimbSway}),
 * dangling pieces ({@link Dangle}) and chains ({@link ChainPhysics}), driven by the profiles under
 * {@code /assets/bleachcraft/garment_physics/}.</p>
 *
 * <p>State not seen for ten seconds is forgotten; clearing the cache drops every profile, every
 * resident state and the configuration.</p>
 */
public final class GarmentPhysics {
    /**
     * Profiles resolve as ROOT + model + ".json", so model "coat" reads
     * /assets/bleachcraft/garment_physics/coat.json from the class path.
     */
    private static final String ROOT = "/assets/bleachcraft/garment_physics/";
    /**
     * Measured in game seconds (game ticks divided by 20); sweep uses it both as the interval
     * between sweeps and as the maximum age of resident state.
     */
    private static final double FORGET_SECONDS = 10.0;

    /**
     * Parsed profile per model name. An empty Optional records a missing or rejected file, so load
     * is not retried until clearCache empties the map.
     */
    private static final Map<String, Optional<Garment>> PROFILES = new HashMap<>();
    /**
     * Cloth state keyed by player id, model and layer index, for example "42|coat|0" for the first
     * layer of model "coat" on entity 42.
     */
    private static final Map<String, GarmentCloth> STATES = new HashMap<>();
    /** Limb sway state, keyed by player and model. */
    private static final Map<String, LimbSway> LIMBS = new HashMap<>();
    /** Dangling-piece state, keyed by player and model. */
    private static final Map<String, Dangle> DANGLES = new HashMap<>();
    /** Chain state, keyed by player, model and chain name. */
    private static final Map<String, ChainPhysics> CHAINS = new HashMap<>();
    /**
     * Read lazily by config() and reset to null by clearCache, so the next access rereads the
     * properties file.
     */
    private static HairPhysics.Config config;
    /**
     * Game-seconds time of the last sweep; it starts at zero and is moved only by sweep.
     */
    private static double lastSweep;

    /** A model's parsed physics profile. */
    record Garment(List<GarmentCloth.Spec> cloths, Set<String> pieces, LimbSway.Spec limbs,
                   Map<String, Dangle.Piece> dangles, List<ChainPhysics.Spec> chains) {
        /**
         * Profile without chains; the chain list defaults to empty rather than null, so callers
         * can test chains().isEmpty() directly.
         */
        Garment(List<GarmentCloth.Spec> cloths, Set<String> pieces, LimbSway.Spec limbs, Map<String, Dangle.Piece> dangles) {
            this(cloths, pieces, limbs, dangles, List.of());
        }

        /**
         * Single-layer profile without limbs or dangles; a null spec yields no cloth layers, and
         * chains come out empty through the four-argument constructor.
         */
        Garment(GarmentCloth.Spec spec, Set<String> pieces) {
            this(spec == null ? List.of() : List.of(spec), pieces, null, null);
        }

        /** The first cloth, or null when there is none. */
        GarmentCloth.Spec spec() {
            return cloths.isEmpty() ? null : cloths.get(0);
        }

        /**
         * A garment that drapes keeps its cloth skinned at rest in sample even when physics is
         * disabled or the player is beyond the reduced distance.
         */
        boolean drapes() {
            return cloths.stream().anyMatch(GarmentCloth.Spec::drape);
        }
    }

    private GarmentPhysics() {
    }

    /**
     * Returns REST when nothing bends. Otherwise it returns one ModelPose per model that produced
     * at least one deformer, holding only bone deformers with empty maps and sets for the other
     * parts.
     */
    public static HairPhysics.Pose sample(AbstractClientPlayer player, HumanoidPlayerRenderSnapshot appearance,
                                          double gameTime, float partialTick, HumanoidPlayerRenderInstance renderInstance) {
        // A zero handle means auditing is off; every later audit call is guarded by audit != 0L,
        // and the finally block closes the handle on every return path.
        long audit = HumanoidWorkAudit.active()
                ? HumanoidWorkAudit.enter(HumanoidWorkAudit.Scope.GARMENT_SAMPLE, player, renderInstance) : 0L;
        try {
        if (player == null || appearance == null) {
            if (audit != 0L) HumanoidWorkAudit.count(HumanoidWorkAudit.Counter.EARLY_RETURN);
            return HairPhysics.Pose.REST;
        }
        List<HumanoidPlayerRenderSnapshot.WearableState> worn = appearance.renderableWearables();
        // A player for whom HumanoidNpcPuppets.holdsLook is true gets no garment motion, just like
        // a player wearing nothing renderable.
        if (worn.isEmpty() || HumanoidNpcPuppets.holdsLook(player)) {
            if (audit != 0L) HumanoidWorkAudit.count(HumanoidWorkAudit.Counter.EARLY_RETURN);
            return HairPhysics.Pose.REST;
        }
        HairPhysics.Config settings = config();
        // Game time arrives in ticks, so 12000 ticks become 600 seconds; the sweep runs before any
        // state is read so stale entries are gone first.
        double seconds = gameTime / 20.0;
        sweep(seconds);
        Vec3 camera = Minecraft.getInstance().gameRenderer.mainCamera().position();
        Vec3 position = player.getPosition(partialTick);
        // Camera distance selects full detail (up to fullDistance), reduced detail (up to
        // reducedDistance) or rest-only handling beyond that.
        double distance = camera.distanceTo(position);

        // Ids of every worn wearable, used below to decide whether a profile's listed pieces are
        // actually worn.
        Set<String> wornIds = new HashSet<>();
        for (HumanoidPlayerRenderSnapshot.WearableState wearable : worn) wornIds.add(wearable.id());
        Map<String, HairPhysics.ModelPose> byModel = new HashMap<>();
        /* Each model is simulated once per player, even when several wearables resolve to it. */
        Set<String> sampled = new HashSet<>();
        // The rig is built at most once per call, and only when some model reaches the skinning or
        // simulation steps.
        HairPhysics.Rig rig = null;
        float scale = player.getScale();

        for (HumanoidPlayerRenderSnapshot.WearableState wearable : worn) {
            BleachWearableAssetCatalog.ResolvedAsset asset =
                    BleachWearableAssetCatalog.resolve(wearable.id(), appearance.female(), wearable.damageStage());
            if (asset == null) continue;
            String model = modelName(asset.runtimeModel().getPath());
            if (audit != 0L) HumanoidWorkAudit.count(HumanoidWorkAudit.Counter.MODEL_VISITED);
            Garment garment = profile(model).orElse(null);
            if (audit != 0L && garment == null) HumanoidWorkAudit.count(HumanoidWorkAudit.Counter.PROFILE_MISSING);
            // Cloth and limb sway apply when the profile lists no pieces or when any listed piece
            // id is worn; dangles and chains do not depend on this test.
            boolean clothWorn = garment != null
                    && (garment.pieces().isEmpty() || garment.pieces().stream().anyMatch(wornIds::contains));
            // sampled.add runs only for models with a profile, so a model lacking a profile is
            // never counted as a duplicate.
            boolean duplicate = garment != null && !sampled.add(model);
            if (audit != 0L && duplicate) HumanoidWorkAudit.count(HumanoidWorkAudit.Counter.MODEL_DUPLICATE);
            if (garment == null || duplicate) continue;
            // Nothing would act on this model: its cloth is not worn and it has neither dangles
            // nor chains.
            if (!clothWorn && garment.dangles() == null && garment.chains().isEmpty()) continue;
            // Per-player, per-model key shared by the limb and dangle maps and used as the prefix
            // of the cloth and chain keys.
            String key = player.getId() + "|" + model;

            // With reducedDistance 32, a player 40 blocks away is not simulated, and neither is
            // any player while the config is disabled.
            boolean simulated = settings.enabled && distance <= settings.reducedDistance;
            if (!simulated) {
                if (audit != 0L) {
                    HumanoidWorkAudit.count(!settings.enabled
                            ? HumanoidWorkAudit.Counter.DISABLED : HumanoidWorkAudit.Counter.DISTANCE_SKIPPED);
                }
                // Motion state is dropped while unsimulated, so sway, dangles and chains start
                // fresh when simulation resumes; chain entries are matched by their "<key>|chain|"
                // prefix.
                LIMBS.remove(key);
                DANGLES.remove(key);
                CHAINS.keySet().removeIf(k -> k.startsWith(key + "|chain|"));
                // Cloth state survives only for a worn, draping garment, which still needs rest
                // skinning; otherwise every layer key starting with key + "|" is removed.
                if (!clothWorn || !garment.drapes()) {
                    STATES.keySet().removeIf(k -> k.startsWith(key + "|"));
                    continue;
                }
            }
            if (rig == null) {
                if (audit != 0L) HumanoidWorkAudit.count(HumanoidWorkAudit.Counter.RIG_PREPARATION);
                rig = HairPhysics.Rig.of(player, partialTick, position, renderInstance);
            }

            // Collects deformers by bone name from every source of this model; a later put
            // replaces an earlier deformer for the same bone.
            Map<String, HairPhysics.Deformer> bent = new HashMap<>();
            for (int c = 0; clothWorn && c < garment.cloths().size(); c++) {
                GarmentCloth.Spec spec = garment.cloths().get(c);
                if (audit != 0L) {
                    HumanoidWorkAudit.add(HumanoidWorkAudit.Counter.COLLIDER_PREPARATION,
                            spec.drape() ? 2L : 1L);
                }
                // Draped layers also get a second collider set built with the chest treated as
                // hidden; the stored state is reused only when matches accepts the current spec
                // and both collider sets, otherwise it is replaced.
                HairColliders.Set colliders = HairColliders.forGarments(appearance.female(), appearance.chestHidden(), spec.arms());
                HairColliders.Set modelledOn = spec.drape()
                        ? HairColliders.forGarments(appearance.female(), true, spec.arms()) : null;
                // State is addressed by the layer's index in the profile's cloth list.
                String clothKey = key + "|" + c;
                GarmentCloth cloth = STATES.get(clothKey);
                if (cloth != null && cloth.matches(spec, colliders, modelledOn)) {
                    if (audit != 0L) HumanoidWorkAudit.count(HumanoidWorkAudit.Counter.STATE_REUSED);
                } else {
                    boolean created = cloth == null;
                    cloth = new GarmentCloth(spec, colliders, modelledOn);
                    STATES.put(clothKey, cloth);
                    if (audit != 0L) {
                        HumanoidWorkAudit.count(created
                                ? HumanoidWorkAudit.Counter.STATE_CREATED
                                : HumanoidWorkAudit.Counter.STATE_REPLACED);
                    }
                }
                // In rest-only mode only layers whose draped field is set are held and skinned;
                // the others add nothing.
                if (!simulated) {
                    /* Not simulated: a draped layer is held at rest and still skinned. */
                    if (cloth.draped) {
                        cloth.holdAtRest(seconds);
                        appendDeformers(bent, cloth, cloth.skin(rig, scale));
                    }
                    continue;
                }
                /* The last argument marks the player as beyond the full-detail distance. */
                GarmentCloth.Skin skin = cloth.advanceAndSkin(seconds, rig, scale,
                        distance > settings.fullDistance);
                if (skin != null) appendDeformers(bent, cloth, skin);
            }

            // Rest-only models end here: limbs, dangles and chains are skipped, and their state
            // was already removed above.
            if (!simulated) {
                if (!bent.isEmpty()) byModel.put(model, new HairPhysics.ModelPose(Map.of(), Map.copyOf(bent), Set.of()));
                continue;
            }

            if (clothWorn && garment.limbs() != null) {
                LimbSway sway = LIMBS.get(key);
                // State is rebuilt when the spec differs by reference, as happens after clearCache
                // reparses the profile into new objects.
                if (sway == null || sway.spec != garment.limbs()) {
                    sway = new LimbSway(garment.limbs());
                    LIMBS.put(key, sway);
                }
                sway.advance(seconds, rig, scale);
                bent.putAll(sway.deformers());
            }
            if (garment.dangles() != null) {
                // Dangles run whether or not the cloth pieces are worn, as long as the profile
                // defines them.
                Dangle dangle = DANGLES.get(key);
                if (dangle == null || dangle.pieces != garment.dangles()) {
                    dangle = new Dangle(garment.dangles());
                    DANGLES.put(key, dangle);
                }
                /* The last argument tells whether the chest is shown. */
                dangle.advance(seconds, rig, scale, !appearance.chestHidden());
                bent.putAll(dangle.deformers());
            }
            if (!garment.chains().isEmpty()) {
                // One body collider set is shared by all chains of the model for this frame.
                HairColliders.Set body = HairColliders.forGarments(appearance.female(), appearance.chestHidden());
                /* Chains only meet the ground while the player stands on it. */
                float floor = player.onGround() ? (float) position.y : Float.NaN;
                for (ChainPhysics.Spec spec : garment.chains()) {
                    // Chain names keep several chains of one model apart under the same player and
                    // model key.
                    String chainKey = key + "|chain|" + spec.name();
                    ChainPhysics chain = CHAINS.get(chainKey);
                    if (chain == null || chain.spec != spec) {
                        chain = new ChainPhysics(spec);
                        CHAINS.put(chainKey, chain);
                    }
                    chain.advance(seconds, rig, scale, floor, body);
                    bent.putAll(chain.deformers(rig, scale));
                }
            }
            if (!bent.isEmpty()) byModel.put(model, new HairPhysics.ModelPose(Map.of(), Map.copyOf(bent), Set.of()));
        }
        // Map.copyOf gives the caller an unmodifiable snapshot that later frames cannot change.
        return byModel.isEmpty() ? HairPhysics.Pose.REST : new HairPhysics.Pose(Map.copyOf(byModel));
        } finally {
            if (audit != 0L) HumanoidWorkAudit.exit(audit);
        }
    }

    /** Routes one layer's skin to its bones; decal bones get the skin's decal, made at most once. */
    private static void appendDeformers(Map<String, HairPhysics.Deformer> out, GarmentCloth cloth, GarmentCloth.Skin skin) {
        // Null until the first decal bone asks for it.
        GarmentCloth.Skin decal = null;
        for (String bone : cloth.spec.bones()) {
            if (cloth.spec.decals().contains(bone)) {
                if (decal == null) decal = skin.decal();
                out.put(bone, decal);
            } else {
                out.put(bone, skin);
            }
        }
    }

    /** The deformers of a layer skinned on the rig; decal bones follow the decal skin. */
    static Map<String, HairPhysics.Deformer> deformers(GarmentCloth cloth, HairPhysics.Rig rig, float scale) {
        return deformers(cloth, cloth.skin(rig, scale));
    }

    /** Routes an already computed skin to the layer's bones. */
    private static Map<String, HairPhysics.Deformer> deformers(GarmentCloth cloth, GarmentCloth.Skin skin) {
        // Unlike appendDeformers, this computes the decal skin up front even when no bone is a
        // decal bone.
        GarmentCloth.Skin decal = skin.decal();
        Map<String, HairPhysics.Deformer> out = new HashMap<>();
        for (String bone : cloth.spec.bones()) {
            out.put(bone, cloth.spec.decals().contains(bone) ? decal : skin);
        }
        return Map.copyOf(out);
    }

    /**
     * Takes the text after the last '/', so "garments/coat" gives "coat"; a path without '/' is
     * returned whole, because lastIndexOf yields -1.
     */
    static String modelName(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** Reports the number of resident states to the work audit. */
    public static void auditResidents() {
        // A no-op unless the work audit is active.
        if (!HumanoidWorkAudit.active()) return;
        HumanoidWorkAudit.resident(HumanoidWorkAudit.Resident.GARMENT_CLOTH, STATES.size());
        HumanoidWorkAudit.resident(HumanoidWorkAudit.Resident.GARMENT_LIMB, LIMBS.size());
        HumanoidWorkAudit.resident(HumanoidWorkAudit.Resident.GARMENT_DANGLE, DANGLES.size());
        HumanoidWorkAudit.resident(HumanoidWorkAudit.Resident.GARMENT_CHAIN, CHAINS.size());
    }

    /**
     * Also clears ZangetsuBankaiOutfitCloth, so a reload rebuilds that cloth together with the
     * profiles and states dropped here.
     */
    public static synchronized void clearCache() {
        PROFILES.clear();
        STATES.clear();
        LIMBS.clear();
        DANGLES.clear();
        CHAINS.clear();
        config = null;
        net.mcreator.bleachcraft.client.render.player.ZangetsuBankaiOutfitCloth.clear();
    }

    /** Bones and decals of every cloth layer of a model. */
    static Set<String> clothBones(String model) {
        Set<String> out = new HashSet<>();
        profile(model).ifPresent(garment -> {
            for (GarmentCloth.Spec spec : garment.cloths()) {
                out.addAll(spec.bones());
                out.addAll(spec.decals());
            }
        });
        return out;
    }

    /**
     * Synchronized so that only one thread fills PROFILES; the result is cached even when empty,
     * so a broken file is read once per cache lifetime.
     */
    static synchronized Optional<Garment> profile(String model) {
        return PROFILES.computeIfAbsent(model, GarmentPhysics::load);
    }

    /**
     * A missing resource gives an empty profile without a warning; I/O and runtime failures,
     * including malformed JSON, a missing required key and every validation error from parse, are
     * logged and give an empty profile.
     */
    private static Optional<Garment> load(String model) {
        try (InputStream stream = GarmentPhysics.class.getResourceAsStream(ROOT + model + ".json")) {
            if (stream == null) return Optional.empty();
            try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                return Optional.of(parse(model, JsonParser.parseReader(reader).getAsJsonObject()));
            }
        } catch (IOException | RuntimeException exception) {
            BleachcraftMod.LOGGER.warn("Ignoring garment physics for {}: {}", model, exception.toString());
            return Optional.empty();
        }
    }

    static Garment parse(String model, JsonObject json) {
        // Only schema 2 is accepted; a missing "schema" key fails with a runtime exception, which
        // load catches like any other rejection.
        if (json.get("schema").getAsInt() != 2) throw new IllegalArgumentException("unsupported garment physics schema");
        Set<String> pieces = new HashSet<>();
        // Piece ids listed here gate cloth and limb sway in sample; an absent list means they
        // always apply.
        if (json.has("pieces")) json.getAsJsonArray("pieces").forEach(id -> pieces.add(id.getAsString()));

        // Limb sway takes its female flag from whether the model name contains "female".
        LimbSway.Spec limbs = json.has("limbs") ? parseLimbs(model, json.getAsJsonObject("limbs"), model.contains("female")) : null;
        Map<String, Dangle.Piece> dangles = json.has("dangles") ? parseDangles(model, json.getAsJsonObject("dangles")) : null;
        List<ChainPhysics.Spec> chains = json.has("chains") ? parseChains(model, json.getAsJsonArray("chains")) : List.of();
        // A profile without cloth must still define limbs, dangles or chains, or it is rejected.
        if (!json.has("cloth")) {
            if (limbs == null && dangles == null && chains.isEmpty()) {
                throw new IllegalArgumentException(model + ": needs cloth, limbs, dangles or chains");
            }
            return new Garment(List.of(), Set.copyOf(pieces), limbs, dangles, chains);
        }
        /* "cloth" is one layer or an array of layers; no bone may belong to two layers. */
        List<GarmentCloth.Spec> cloths = new ArrayList<>();
        JsonElement cloth = json.get("cloth");
        if (cloth.isJsonArray()) {
            for (JsonElement each : cloth.getAsJsonArray()) cloths.add(parseCloth(model, each.getAsJsonObject()));
        } else {
            cloths.add(parseCloth(model, cloth.getAsJsonObject()));
        }
        // Each bone may belong to only one layer, because sample routes every bone to a single
        // layer's deformer; a repeated bone rejects the whole profile.
        Set<String> clothBones = new HashSet<>();
        for (GarmentCloth.Spec spec : cloths) {
            for (String bone : spec.bones()) {
                if (!clothBones.add(bone)) throw new IllegalArgumentException(model + ": " + bone + " is in two cloths");
            }
        }
        return new Garment(List.copyOf(cloths), Set.copyOf(pieces), limbs, dangles, chains);
    }

    /** Nodes, pins and links; pins and links that name no node are rejected. */
    static List<ChainPhysics.Spec> parseChains(String model, JsonArray array) {
        List<ChainPhysics.Spec> chains = new ArrayList<>();
        for (JsonElement element : array) {
            JsonObject c = element.getAsJsonObject();
            String name = c.get("name").getAsString();
            JsonArray nodes = c.getAsJsonArray("nodes");
            Vector3f[] rest = new Vector3f[nodes.size()];
            for (int i = 0; i < rest.length; i++) {
                JsonArray p = nodes.get(i).getAsJsonArray();
                rest[i] = new Vector3f(p.get(0).getAsFloat(), p.get(1).getAsFloat(), p.get(2).getAsFloat()).div(16f);
            }
            Map<Integer, HairColliders.Frame> pins = new HashMap<>();
            for (java.util.Map.Entry<String, JsonElement> pin : c.getAsJsonObject("pins").entrySet()) {
                // Pin keys are node indices written as strings; {"0": "body"} pins node 0 to the
                // body frame, while a non-numeric key throws NumberFormatException.
                int node = Integer.parseInt(pin.getKey());
                if (node < 0 || node >= rest.length) {
                    throw new IllegalArgumentException(model + ": chain " + name + " pins no node " + node);
                }
                pins.put(node, chainFrame(model, pin.getValue().getAsString()));
            }
            List<ChainPhysics.Link> links = new ArrayList<>();
            for (JsonElement l : c.getAsJsonArray("links")) {
                JsonObject link = l.getAsJsonObject();
                int from = link.get("from").getAsInt();
                int to = link.get("to").getAsInt();
                // A link must join two distinct existing nodes; with three nodes, from 0 to 3 or
                // from 1 to 1 are both rejected.
                if (from < 0 || to < 0 || from >= rest.length || to >= rest.length || from == to) {
                    throw new IllegalArgumentException(model + ": chain " + name + " has a bad link " + link);
                }
                links.add(new ChainPhysics.Link(link.get("bone").getAsString(), from, to));
            }
            // A chain needs at least one pin and one link to be simulated.
            if (pins.isEmpty() || links.isEmpty()) {
                throw new IllegalArgumentException(model + ": chain " + name + " needs pins and links");
            }
            chains.add(new ChainPhysics.Spec(name, chainFrame(model, c.get("frame").getAsString()),
                    rest, Map.copyOf(pins), List.copyOf(links), flag(c, "floor")));
        }
        return List.copyOf(chains);
    }

    /**
     * Only these five body-part names are valid chain frames; any other name rejects the profile.
     */
    private static HairColliders.Frame chainFrame(String model, String bone) {
        return switch (bone) {
            case "body" -> HairColliders.Frame.BODY;
            case "right_arm" -> HairColliders.Frame.RIGHT_ARM;
            case "left_arm" -> HairColliders.Frame.LEFT_ARM;
            case "right_leg" -> HairColliders.Frame.RIGHT_LEG;
            case "left_leg" -> HairColliders.Frame.LEFT_LEG;
            default -> throw new IllegalArgumentException(model + ": no chain bone " + bone);
        };
    }

    /** Parses one cloth layer; lengths are given in model pixels. */
    static GarmentCloth.Spec parseCloth(String model, JsonObject c) {
        List<String> bones = new ArrayList<>();
        c.getAsJsonArray("bones").forEach(name -> bones.add(name.getAsString()));
        float pinY = c.get("pinY").getAsFloat();
        float bottomY = c.get("bottomY").getAsFloat();
        // Takes two or three values; a missing third component repeats the second, so [4, 3]
        // becomes (4, 3, 3) / 16.
        JsonArray reach = c.getAsJsonArray("radius");

        String mesh = c.has("mesh") ? c.get("mesh").getAsString() : null;
        // An optional mesh name must pass GarmentMesh.validName; a layer with a mesh may list no
        // bones.
        if (mesh != null && !GarmentMesh.validName(mesh)) {
            throw new IllegalArgumentException(model + ": bad garment mesh name " + mesh);
        }
        // The pin must sit more than one pixel above the bottom; pinY 12 with bottomY 11 is
        // rejected, 12 with 10.5 passes, and the negated test also rejects NaN.
        if ((bones.isEmpty() && mesh == null) || !(pinY - bottomY > 1f)) {
            throw new IllegalArgumentException(model + ": needs bones (or a mesh) and pinY above bottomY");
        }
        Set<String> decals = new HashSet<>();
        if (c.has("decals")) c.getAsJsonArray("decals").forEach(name -> decals.add(name.getAsString()));
        // Maps a bone name to the cube indices listed for it under "rigid".
        Map<String, Set<Integer>> rigid = new HashMap<>();
        if (c.has("rigid")) {
            for (java.util.Map.Entry<String, JsonElement> entry : c.getAsJsonObject("rigid").entrySet()) {
                Set<Integer> cubes = new HashSet<>();
                entry.getValue().getAsJsonArray().forEach(cube -> cubes.add(cube.getAsInt()));
                rigid.put(entry.getKey(), Set.copyOf(cubes));
            }
        }
        // Each layer box is six pixel values giving two corners, converted to model units.
        List<HairColliders.Box> layers = new ArrayList<>();
        if (c.has("layers")) {
            for (JsonElement layer : c.getAsJsonArray("layers")) {
                JsonArray v = layer.getAsJsonArray();
                layers.add(new HairColliders.Box(
                        new Vector3f(v.get(0).getAsFloat(), v.get(1).getAsFloat(), v.get(2).getAsFloat()).div(16f),
                        new Vector3f(v.get(3).getAsFloat(), v.get(4).getAsFloat(), v.get(5).getAsFloat()).div(16f),
                        false));
            }
        }
        /* Missing values take defaults; every value is clamped to its range. */
        GarmentCloth.Tuning tuning = new GarmentCloth.Tuning(
                number(c, "gravity", 30f, 0f, 100f),
                number(c, "damping", 5f, 0f, 60f),
                number(c, "drag", 1.2f, 0f, 30f),
                (int) number(c, "iterations", 6f, 1f, 20f),
                number(c, "shear", 0.6f, 0f, 1f),
                number(c, "bend", 0.3f, 0f, 1f),
                number(c, "reach", 6f, 0f, 24f) / 16f,
                number(c, "fullness", 0f, 0f, 3f),
                number(c, "drive", 0f, 0f, 400f),
                number(c, "legFollow", 0.5f, 0f, 1f),
                number(c, "armFollow", 0f, 0f, 1f));
        // Columns are clamped to 8..32 and truncated, while row spacing and clearance are clamped
        // in pixels before dividing by 16.
        GarmentCloth.Spec spec = new GarmentCloth.Spec(List.copyOf(bones),
                pinY / 16f, bottomY / 16f,
                new Vector3f(reach.get(0).getAsFloat(), reach.get(1).getAsFloat(),
                        reach.size() > 2 ? reach.get(2).getAsFloat() : reach.get(1).getAsFloat()).div(16f),
                (int) number(c, "columns", 16f, 8f, 32f),
                number(c, "rowSpacing", 1.6f, 0.5f, 4f) / 16f,
                number(c, "clearance", 0.6f, 0.1f, 2f) / 16f,
                c.has("closed") && c.get("closed").getAsBoolean(),
                Set.copyOf(decals), Map.copyOf(rigid), List.copyOf(layers), tuning,
                flag(c, "arms"),
                flag(c, "drape"),
                flag(c, "legClear"),
                mesh);
        // Decals must name bones of this same layer, because appendDeformers only routes bones
        // listed in the layer.
        if (!bones.containsAll(decals)) {
            throw new IllegalArgumentException(model + ": decals must be cloth bones");
        }
        return spec;
    }

    /**
     * An absent key reads as false; a present non-boolean value throws and rejects the profile.
     */
    private static boolean flag(JsonObject object, String key) {
        return object.has(key) && object.get(key).getAsBoolean();
    }

    /** Each piece's knot, length and swing limits; lengths in model pixels, angles in degrees. */
    static Map<String, Dangle.Piece> parseDangles(String model, JsonObject d) {
        Map<String, Dangle.Piece> out = new HashMap<>();
        for (java.util.Map.Entry<String, JsonElement> entry : d.entrySet()) {
            JsonObject p = entry.getValue().getAsJsonObject();
            JsonArray knot = p.getAsJsonArray("knot");
            float length = p.get("length").getAsFloat() / 16f;
            // A length must exceed a tenth of a pixel (1/160 model units); a length of 0.05
            // pixels, or NaN, is rejected.
            if (!(length > 1f / 160f)) {
                throw new IllegalArgumentException(model + ": " + entry.getKey() + " has no length");
            }
            Quaternionf direction = null;
            if (p.has("direction")) {
                JsonArray way = p.getAsJsonArray("direction");
                Vector3f pointing = new Vector3f(way.get(0).getAsFloat(), way.get(1).getAsFloat(), way.get(2).getAsFloat());
                // A near-zero vector such as (0, 0, 0.001) gives no usable direction and is
                // rejected before normalizing.
                if (!(pointing.length() > 0.01F)) {
                    throw new IllegalArgumentException(model + ": " + entry.getKey() + " has no direction");
                }
                /* Rotation from hanging straight down (model -Y) to the given direction. */
                direction = new Quaternionf().rotationTo(new Vector3f(0f, -1f, 0f), pointing.normalize());
            }
            out.put(entry.getKey(), new Dangle.Piece(
                    new Vector3f(knot.get(0).getAsFloat(), knot.get(1).getAsFloat(), knot.get(2).getAsFloat()).div(16f),
                    length,
                    radians(p, "forward", 40f),
                    radians(p, "back", 0f),
                    radians(p, "side", 25f),
                    radians(p, "restTilt", 0f),
                    p.has("bend") ? p.get("bend").getAsFloat() / 16f : 0f,
                    p.has("shift") ? p.get("shift").getAsFloat() / 16f : 0f,
                    flag(p, "standing"),
                    p.has("followHead") ? java.lang.Math.clamp(p.get("followHead").getAsFloat(), 0f, 1f) : 0f,
                    flag(p, "head"),
                    direction,
                    number(p, "spring", 25f, 1f, 2000f),
                    number(p, "damping", 5f, 0f, 200f)));
        }
        return Map.copyOf(out);
    }

    /**
     * Degrees are clamped to -90..90 before conversion, so 120 becomes 90, about 1.571 radians; a
     * missing key uses the fallback.
     */
    private static float radians(JsonObject object, String key, float fallbackDegrees) {
        return (float) Math.toRadians(java.lang.Math.clamp(object.has(key) ? object.get(key).getAsFloat() : fallbackDegrees, -90f, 90f));
    }

    /** Maps bones to the limbs they sway with, and gives each limb its room. */
    static LimbSway.Spec parseLimbs(String model, JsonObject l, boolean female) {
        Map<String, LimbSway.Limb> bones = new HashMap<>();
        for (java.util.Map.Entry<String, JsonElement> entry : l.getAsJsonObject("bones").entrySet()) {
            bones.put(entry.getKey(), LimbSway.Limb.named(entry.getValue().getAsString()));
        }
        Map<LimbSway.Limb, Float> room = new EnumMap<>(LimbSway.Limb.class);
        for (java.util.Map.Entry<String, JsonElement> entry : l.getAsJsonObject("room").entrySet()) {
            room.put(LimbSway.Limb.named(entry.getKey()),
                    java.lang.Math.clamp(entry.getValue().getAsFloat(), 0f, 2f) / 16f);
        }
        /* Every limb a bone sways with must have its room declared. */
        if (bones.isEmpty() || !room.keySet().containsAll(bones.values())) {
            throw new IllegalArgumentException(model + ": every swaying limb needs its room");
        }
        // Optional per-bone cube indices stored as "fitted" in the spec.
        Map<String, Set<Integer>> fitted = new HashMap<>();
        if (l.has("fitted")) {
            for (java.util.Map.Entry<String, JsonElement> entry : l.getAsJsonObject("fitted").entrySet()) {
                Set<Integer> cubes = new HashSet<>();
                entry.getValue().getAsJsonArray().forEach(cube -> cubes.add(cube.getAsInt()));
                fitted.put(entry.getKey(), Set.copyOf(cubes));
            }
        }
        Map<String, float[]> span = new HashMap<>();
        if (l.has("span")) {
            for (java.util.Map.Entry<String, JsonElement> entry : l.getAsJsonObject("span").entrySet()) {
                JsonArray v = entry.getValue().getAsJsonArray();
                // The first value is the top and the second the bottom, both in pixels; for
                // example [8, 2] gives 0.5 and 0.125.
                float top = v.get(0).getAsFloat() / 16f;
                float bottom = v.get(1).getAsFloat() / 16f;
                /* A span must reach more than half a pixel from top down to bottom. */
                if (!(top - bottom > 1f / 32f)) {
                    throw new IllegalArgumentException(model + ": " + entry.getKey() + " sways over nothing");
                }
                span.put(entry.getKey(), new float[] {top, bottom});
            }
        }
        return new LimbSway.Spec(Map.copyOf(bones), Map.copyOf(fitted), Map.copyOf(room), female, Map.copyOf(span));
    }

    /**
     * The fallback is clamped like a read value; a value given but not numeric throws and rejects
     * the profile.
     */
    private static float number(JsonObject object, String key, float fallback, float min, float max) {
        return java.lang.Math.clamp(object.has(key) ? object.get(key).getAsFloat() : fallback, min, max);
    }

    /** Drops state not seen for {@link #FORGET_SECONDS}; runs at most once per that interval,
     *  or whenever time goes backwards. */
    private static void sweep(double seconds) {
        // With lastSweep at 0, a call at 9.9 seconds returns early, while 10 seconds or any time
        // earlier than lastSweep, such as after the clock resets, runs a sweep.
        if (seconds - lastSweep < FORGET_SECONDS && seconds >= lastSweep) return;
        lastSweep = seconds;
        // Ages are absolute differences; the cloth test is negated, so a NaN lastSeen is also
        // dropped, while the other three maps compare with a plain greater-than.
        STATES.values().removeIf(cloth -> !(Math.abs(seconds - cloth.lastSeen()) <= FORGET_SECONDS));
        LIMBS.values().removeIf(sway -> java.lang.Math.abs(seconds - sway.lastSeconds) > FORGET_SECONDS);
        DANGLES.values().removeIf(dangle -> java.lang.Math.abs(seconds - dangle.lastSeconds) > FORGET_SECONDS);
        CHAINS.values().removeIf(chain -> java.lang.Math.abs(seconds - chain.lastSeconds) > FORGET_SECONDS);
    }

    /**
     * Synchronized with clearCache, so the file is read once after each reset even when several
     * threads ask.
     */
    private static synchronized HairPhysics.Config config() {
        if (config == null) config = HairPhysics.readConfig("bleachcraft-garment-physics.properties", "garment cloth");
        return config;
    }

    public static synchronized boolean physicsEnabled() {
        return config().enabled;
    }

    /**
     * The change is written straight back to the same properties file that config() reads.
     */
    public static synchronized void setPhysicsEnabled(boolean enabled) {
        config().enabled = enabled;
        HairPhysics.writeConfig("bleachcraft-garment-physics.properties", "garment cloth", config());
    }
}
