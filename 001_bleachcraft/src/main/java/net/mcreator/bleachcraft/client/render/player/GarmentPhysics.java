/*
 * Turns each worn outfit model into per-bone deformers for one render frame. sample resolves every
 * worn wearable to a model name and fetches its cached profile through profile, load and parse,
 * then advances or rebuilds the matching cloth, limb, dangle and chain simulators. Those
 * simulators live in static maps keyed by entity id and model, and each is reused while its spec
 * stays the same object and, for cloth, its colliders still match. A sweep run from sample evicts
 * entries whose last-seen time is more than ten seconds from the current clock. Parsing converts
 * pixel units to blocks by dividing by 16, clamps tunables to fixed ranges, and throws on
 * malformed input so load can log the problem and cache an empty profile.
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
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Drives the moving parts of worn outfit models: verlet cloth, limb sway,
 * dangling pieces and chains. Each model is described by a JSON profile in
 * {@code assets/bleachcraft/garment_physics}; models without one stay rigid.
 * Cloth, limbs, dangles and chains are only simulated within the configured
 * reduced distance; beyond it only draped cloth keeps its rest pose.
 */
public final class GarmentPhysics {
	/**
	 * The leading slash makes getResourceAsStream resolve the path from the classpath root, not
	 * from this class's package.
	 */
	private static final String ROOT = "/assets/bleachcraft/garment_physics/";

	/** How long untouched state is kept before a sweep drops it. */
	private static final double FORGET_SECONDS = 10.0;

	/** Parsed profiles, keyed by model file name; empty = no profile for this model. */
	private static final Map<String, Optional<Garment>> PROFILES = new HashMap<>();

	/** Per-player cloth state, keyed by player entity id + model name + cloth index. */
	private static final Map<String, GarmentCloth> STATES = new HashMap<>();

	/** Per-player limb sway, keyed by player entity id + model name. */
	private static final Map<String, LimbSway> LIMBS = new HashMap<>();

	/** Per-player dangling pieces, keyed by player entity id + model name. */
	private static final Map<String, Dangle> DANGLES = new HashMap<>();

	/** Per-player chains, keyed by player + model + chain name. */
	private static final Map<String, ChainPhysics> CHAINS = new HashMap<>();

	/**
	 * Null until config() first reads the file, and null again after clearCache, which forces a
	 * fresh read.
	 */
	private static HairPhysics.Config config;
	/**
	 * Measured on the same clock as sample, game ticks divided by 20, and starts at zero.
	 */
	private static double lastSweep;

	private GarmentPhysics() {
	}

	/** One model's parsed profile: cloths, limbs, dangles and chains. */
	record Garment(List<GarmentCloth.Spec> cloths, Set<String> pieces,
			LimbSway.Spec limbs, Map<String, Dangle.Piece> dangles,
			List<ChainPhysics.Spec> chains) {
		/**
		 * A profile without chains gets an empty list, so callers can test chains().isEmpty()
		 * without a null check.
		 */
		Garment(List<GarmentCloth.Spec> cloths, Set<String> pieces, LimbSway.Spec limbs,
				Map<String, Dangle.Piece> dangles) {
			this(cloths, pieces, limbs, dangles, List.of());
		}

		/**
		 * Single-cloth form: a null spec gives no cloths, and limbs and dangles are left null.
		 */
		Garment(GarmentCloth.Spec spec, Set<String> pieces) {
			this(spec == null ? List.of() : List.of(spec), pieces, null, null);
		}

		GarmentCloth.Spec spec() {
			// The first cloth in profile order, or null when the profile has none.
			return cloths.isEmpty() ? null : cloths.get(0);
		}

		boolean drapes() {
			return cloths.stream().anyMatch(GarmentCloth.Spec::drape);
		}
	}

	/**
	 * The deformers to apply to this wearer's worn models, per model.
	 * Returns the rest pose when nothing on the wearer moves.
	 */
	public static HairPhysics.Pose sample(AbstractClientPlayer player, HumanoidPlayerRenderSnapshot appearance,
			double gameTime, float partialTick, HumanoidPlayerRenderInstance renderInstance) {
		if (player == null || appearance == null || !appearance.hasRenderableWardrobe()) return HairPhysics.Pose.REST;
		// When HumanoidNpcPuppets.holdsLook reports true for this player, none of their garments
		// move.
		if (HumanoidNpcPuppets.holdsLook(player)) return HairPhysics.Pose.REST;
		HairPhysics.Config settings = config();
		// Game time is in ticks at 20 per second, so 200 ticks gives 10.0 seconds; the simulators
		// and the sweep all use this clock.
		double seconds = gameTime / 20.0;
		// Sweeping before any lookups means evicted entries are rebuilt from scratch further down
		// instead of resuming stale motion.
		sweep(seconds);
		Minecraft mc = Minecraft.getInstance();
		Vec3 camera = mc.gameRenderer.mainCamera().position();
		Vec3 position = player.getPosition(partialTick);
		double distance = camera.distanceTo(position);
		List<HumanoidPlayerRenderSnapshot.WearableState> worn = appearance.renderableWearables();
		// All worn ids are gathered first so clothWorn can test a profile's pieces against the
		// whole outfit, not just the current wearable.
		Set<String> wornIds = new HashSet<>();
		for (HumanoidPlayerRenderSnapshot.WearableState wearable : worn) {
			wornIds.add(wearable.id());
		}
		Map<String, HairPhysics.ModelPose> byModel = new HashMap<>();
		// Several wearables can resolve to the same model, and only the first is processed, so its
		// state advances once per frame.
		Set<String> sampled = new HashSet<>();
		// Built lazily, at most once per call, and only if some model is simulated or holds draped
		// cloth.
		HairPhysics.Rig rig = null;
		float scale = player.getScale();
		for (HumanoidPlayerRenderSnapshot.WearableState wearable : worn) {
			BleachWearableAssetCatalog.ResolvedAsset asset = BleachWearableAssetCatalog.resolve(
					wearable.id(), appearance.female(), wearable.damageStage());
			if (asset == null) continue;
			String model = modelName(asset.runtimeModel().getPath());
			Garment garment = profile(model).orElse(null);
			// Cloth and limbs only move when one of the profile's pieces is
			// worn (or the profile names no pieces); dangles and chains
			// move regardless.
			boolean clothWorn = garment != null && (garment.pieces().isEmpty()
					|| garment.pieces().stream().anyMatch(wornIds::contains));
			// Skips models with no profile, models already handled this frame, and models where
			// nothing could move because cloth and limbs are not worn and there are no dangles or
			// chains.
			if (garment == null || !sampled.add(model)
					|| !clothWorn && garment.dangles() == null && garment.chains().isEmpty()) continue;
			// For entity 42 and model robe this is 42|robe; cloth states append |index and chains
			// append |chain|name to it.
			String key = player.getId() + "|" + model;
			// Beyond the reduced distance (or with physics off) nothing is
			// simulated; only draped cloth keeps its state.
			boolean simulated = settings.enabled && distance <= settings.reducedDistance;
			if (!simulated) {
				LIMBS.remove(key);
				DANGLES.remove(key);
				CHAINS.keySet().removeIf(k -> k.startsWith(key + "|chain|"));
				if (!clothWorn || !garment.drapes()) {
					// The key plus a bar prefixes every cloth index of this model, so all its
					// cloth states go at once.
					STATES.keySet().removeIf(k -> k.startsWith(key + "|"));
					continue;
				}
			}
			if (rig == null) rig = HairPhysics.Rig.of(player, partialTick, position, renderInstance);
			Map<String, HairPhysics.Deformer> bent = new HashMap<>();
			for (int c = 0; clothWorn && c < garment.cloths().size(); c++) {
				GarmentCloth.Spec spec = garment.cloths().get(c);
				// The colliders depend on the current appearance, so a change of body or chest
				// visibility gives a non-matching set and rebuilds the cloth below.
				HairColliders.Set colliders = HairColliders.forGarments(
						appearance.female(), appearance.chestHidden(), spec.arms());
				// Draped cloth also gets the colliders with the chest hidden.
				HairColliders.Set modelledOn = spec.drape()
						? HairColliders.forGarments(appearance.female(), true, spec.arms()) : null;
				String clothKey = key + "|" + c;
				GarmentCloth cloth = STATES.get(clothKey);
				// A rebuild discards any motion in progress; it happens on first use or whenever
				// the spec or either collider set no longer matches.
				if (cloth == null || !cloth.matches(spec, colliders, modelledOn)) {
					cloth = new GarmentCloth(spec, colliders, modelledOn);
					STATES.put(clothKey, cloth);
				}
				if (!simulated) {
					// Unsimulated draped cloth is held at its rest pose.
					if (cloth.draped) {
						cloth.holdAtRest(seconds);
						bent.putAll(deformers(cloth, rig, scale));
					}
					continue;
				}
				// The last argument is true when the wearer is beyond fullDistance but still
				// within reducedDistance.
				cloth.advance(seconds, rig, scale, distance > settings.fullDistance);
				// Draped cloth is always deformed, even when at rest.
				if (!cloth.atRest || cloth.draped) {
					bent.putAll(deformers(cloth, rig, scale));
				}
			}
			// Unsimulated models return only draped-cloth deformers, since their limb, dangle and
			// chain state was dropped above.
			if (!simulated) {
				if (!bent.isEmpty()) {
					byModel.put(model, new HairPhysics.ModelPose(Map.of(), Map.copyOf(bent), Set.of()));
				}
				continue;
			}
			if (clothWorn && garment.limbs() != null) {
				LimbSway sway = LIMBS.get(key);
				// Compared by reference: the profile is cached, so the same spec object comes back
				// every frame until it is parsed again.
				if (sway == null || sway.spec != garment.limbs()) {
					sway = new LimbSway(garment.limbs());
					LIMBS.put(key, sway);
				}
				sway.advance(seconds, rig, scale);
				bent.putAll(sway.deformers());
			}
			if (garment.dangles() != null) {
				Dangle dangle = DANGLES.get(key);
				if (dangle == null || dangle.pieces != garment.dangles()) {
					dangle = new Dangle(garment.dangles());
					DANGLES.put(key, dangle);
				}
				// The last argument is true whenever the chest is not hidden.
				dangle.advance(seconds, rig, scale, !appearance.chestHidden());
				bent.putAll(dangle.deformers());
			}
			if (!garment.chains().isEmpty()) {
				HairColliders.Set body = HairColliders.forGarments(
						appearance.female(), appearance.chestHidden());
				// The ground only counts as a floor while the player stands on it.
				float floor = player.onGround() ? (float)position.y : Float.NaN;
				for (ChainPhysics.Spec spec : garment.chains()) {
					String chainKey = key + "|chain|" + spec.name();
					ChainPhysics chain = CHAINS.get(chainKey);
					if (chain == null || chain.spec != spec) {
						chain = new ChainPhysics(spec);
						CHAINS.put(chainKey, chain);
					}
					chain.advance(seconds, rig, scale, floor, body);
					// Cloth, limbs, dangles and chains are merged in that order with putAll, so if
					// two of them name the same bone the later one wins.
					bent.putAll(chain.deformers(rig, scale));
				}
			}
			if (!bent.isEmpty()) {
				byModel.put(model, new HairPhysics.ModelPose(Map.of(), Map.copyOf(bent), Set.of()));
			}
		}
		// REST is returned when no model produced a single deformer.
		return byModel.isEmpty() ? HairPhysics.Pose.REST : new HairPhysics.Pose(Map.copyOf(byModel));
	}

	/** The skin for the panel and one for its decal bones. */
	static Map<String, HairPhysics.Deformer> deformers(GarmentCloth cloth, HairPhysics.Rig rig, float scale) {
		GarmentCloth.Skin skin = cloth.skin(rig, scale);
		// The decal skin is derived from the panel skin, and the two are computed once for all the
		// cloth's bones.
		GarmentCloth.Skin decal = skin.decal();
		Map<String, HairPhysics.Deformer> out = new HashMap<>();
		for (String bone : cloth.spec.bones()) {
			// Bones listed as decals get the decal skin and every other cloth bone gets the panel
			// skin.
			out.put(bone, cloth.spec.decals().contains(bone) ? decal : skin);
		}
		return Map.copyOf(out);
	}

	static String modelName(String path) {
		// Keeps the text after the last slash; a path with no slash comes back whole, because
		// lastIndexOf returns -1.
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/** Drop every player's motion state, the parsed profiles and the loaded config. */
	public static synchronized void clearCache() {
		PROFILES.clear();
		STATES.clear();
		LIMBS.clear();
		DANGLES.clear();
		CHAINS.clear();
		config = null;
		ZangetsuBankaiOutfitCloth.clear();
	}

	/** The bones {@link #sample} moves with cloth on this model. */
	static Set<String> clothBones(String model) {
		// Includes the decal bones, and stays empty for a model with no profile.
		Set<String> out = new HashSet<>();
		profile(model).ifPresent(garment -> {
			for (GarmentCloth.Spec spec : garment.cloths()) {
				out.addAll(spec.bones());
				out.addAll(spec.decals());
			}
		});
		return out;
	}

	static synchronized Optional<Garment> profile(String model) {
		// Missing or broken profiles are cached as empty, so load runs at most once per model name
		// until clearCache.
		return PROFILES.computeIfAbsent(model, GarmentPhysics::load);
	}

	private static Optional<Garment> load(String model) {
		try (InputStream stream = GarmentPhysics.class.getResourceAsStream(ROOT + model + ".json")) {
			// A model with no JSON resource simply has no profile, and nothing is logged.
			if (stream == null) return Optional.empty();
			try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
				return Optional.of(parse(model, JsonParser.parseReader(reader).getAsJsonObject()));
			}
		} catch (IOException | RuntimeException e) {
			BleachcraftMod.LOGGER.warn("Ignoring garment physics for {}: {}", model, e.toString());
			return Optional.empty();
		}
	}

	/** The schema-2 grammar: cloth, limbs, dangles and optional chains. */
	static Garment parse(String model, JsonObject json) {
		// With no schema field, json.get returns null and the call throws, which load catches like
		// any other bad profile.
		if (json.get("schema").getAsInt() != 2) {
			throw new IllegalArgumentException("unsupported garment physics schema");
		}
		Set<String> pieces = new HashSet<>();
		// Pieces are optional, and an empty set lets cloth and limbs move whenever the model is
		// worn.
		if (json.has("pieces")) {
			json.getAsJsonArray("pieces").forEach(id -> pieces.add(id.getAsString()));
		}
		LimbSway.Spec limbs = json.has("limbs")
				? parseLimbs(model, json.getAsJsonObject("limbs"), model.contains("female")) : null;
		Map<String, Dangle.Piece> dangles = json.has("dangles")
				? parseDangles(model, json.getAsJsonObject("dangles")) : null;
		List<ChainPhysics.Spec> chains = json.has("chains")
				? parseChains(model, json.getAsJsonArray("chains")) : List.of();
		// A profile without cloth must still describe at least one moving part, or it is rejected.
		if (!json.has("cloth")) {
			if (limbs == null && dangles == null && chains.isEmpty()) {
				throw new IllegalArgumentException(model + ": needs cloth, limbs, dangles or chains");
			}
			return new Garment(List.of(), Set.copyOf(pieces), limbs, dangles, chains);
		}
		List<GarmentCloth.Spec> cloths = new ArrayList<>();
		JsonElement cloth = json.get("cloth");
		// The cloth field may be a single object or an array of them, and both forms produce a
		// list.
		if (cloth.isJsonArray()) {
			for (JsonElement each : cloth.getAsJsonArray()) {
				cloths.add(parseCloth(model, each.getAsJsonObject()));
			}
		} else {
			cloths.add(parseCloth(model, cloth.getAsJsonObject()));
		}
		// Each bone may belong to only one cloth, since a model's deformers are keyed by bone
		// name.
		Set<String> clothBones = new HashSet<>();
		for (GarmentCloth.Spec spec : cloths) {
			for (String bone : spec.bones()) {
				if (!clothBones.add(bone)) {
					throw new IllegalArgumentException(model + ": " + bone + " is in two cloths");
				}
			}
		}
		return new Garment(List.copyOf(cloths), Set.copyOf(pieces), limbs, dangles, chains);
	}

	static List<ChainPhysics.Spec> parseChains(String model, JsonArray array) {
		List<ChainPhysics.Spec> chains = new ArrayList<>();
		for (JsonElement element : array) {
			JsonObject c = element.getAsJsonObject();
			String name = c.get("name").getAsString();
			JsonArray nodes = c.getAsJsonArray("nodes");
			// Node positions are read in pixels, so [0, -8, 2] becomes (0, -0.5, 0.125) in blocks.
			Vector3f[] rest = new Vector3f[nodes.size()];
			for (int i = 0; i < rest.length; i++) {
				JsonArray p = nodes.get(i).getAsJsonArray();
				rest[i] = new Vector3f(p.get(0).getAsFloat(), p.get(1).getAsFloat(),
						p.get(2).getAsFloat()).div(16.0F);
			}
			java.util.Map<Integer, HairColliders.Frame> pins = new java.util.HashMap<>();
			for (java.util.Map.Entry<String, JsonElement> pin : c.getAsJsonObject("pins").entrySet()) {
				// Pin keys are node indices written as strings; a non-numeric key throws
				// NumberFormatException, which load catches.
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
				// Each link must join two distinct nodes that exist.
				if (from < 0 || to < 0 || from >= rest.length || to >= rest.length || from == to) {
					throw new IllegalArgumentException(model + ": chain " + name + " has a bad link " + link);
				}
				links.add(new ChainPhysics.Link(link.get("bone").getAsString(), from, to));
			}
			// A chain needs at least one pin and one link to be accepted.
			if (pins.isEmpty() || links.isEmpty()) {
				throw new IllegalArgumentException(model + ": chain " + name + " needs pins and links");
			}
			chains.add(new ChainPhysics.Spec(name, chainFrame(model, c.get("frame").getAsString()),
					rest, java.util.Map.copyOf(pins), List.copyOf(links), flag(c, "floor")));
		}
		return List.copyOf(chains);
	}

	/**
	 * Only these five bone names are accepted, for pins and for a chain's frame alike.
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

	static GarmentCloth.Spec parseCloth(String model, JsonObject c) {
		List<String> bones = new ArrayList<>();
		c.getAsJsonArray("bones").forEach(name -> bones.add(name.getAsString()));
		float pinY = c.get("pinY").getAsFloat();
		float bottomY = c.get("bottomY").getAsFloat();
		JsonArray reach = c.getAsJsonArray("radius");
		// The mesh name is optional, but when given it must pass GarmentMesh.validName.
		String mesh = c.has("mesh") ? c.get("mesh").getAsString() : null;
		if (mesh != null && !GarmentMesh.validName(mesh)) {
			throw new IllegalArgumentException(model + ": bad garment mesh name " + mesh);
		}
		// The negated comparison also rejects NaN; pinY must exceed bottomY by more than one
		// pixel, so 12 and 11.5 fail while 12 and 10 pass.
		if ((bones.isEmpty() && mesh == null) || !(pinY - bottomY > 1.0F)) {
			throw new IllegalArgumentException(model + ": needs bones (or a mesh) and pinY above bottomY");
		}
		Set<String> decals = new HashSet<>();
		if (c.has("decals")) {
			c.getAsJsonArray("decals").forEach(name -> decals.add(name.getAsString()));
		}
		Map<String, Set<Integer>> rigid = new HashMap<>();
		if (c.has("rigid")) {
			for (Map.Entry<String, JsonElement> entry : c.getAsJsonObject("rigid").entrySet()) {
				Set<Integer> cubes = new HashSet<>();
				entry.getValue().getAsJsonArray().forEach(cube -> cubes.add(cube.getAsInt()));
				rigid.put(entry.getKey(), Set.copyOf(cubes));
			}
		}
		// Each layer holds six pixel values, read as two vectors of three and scaled to blocks.
		List<HairColliders.Box> layers = new ArrayList<>();
		if (c.has("layers")) {
			for (JsonElement layer : c.getAsJsonArray("layers")) {
				JsonArray v = layer.getAsJsonArray();
				layers.add(new HairColliders.Box(
						new Vector3f(v.get(0).getAsFloat(), v.get(1).getAsFloat(), v.get(2).getAsFloat()).div(16.0F),
						new Vector3f(v.get(3).getAsFloat(), v.get(4).getAsFloat(), v.get(5).getAsFloat()).div(16.0F),
						false));
			}
		}
		// Each tunable falls back to its default and is clamped, so an iterations value of 50
		// becomes 20 and a reach of 24 becomes 1.5 blocks.
		GarmentCloth.Tuning tuning = new GarmentCloth.Tuning(
				number(c, "gravity", 30.0F, 0.0F, 100.0F),
				number(c, "damping", 5.0F, 0.0F, 60.0F),
				number(c, "drag", 1.2F, 0.0F, 30.0F),
				(int)number(c, "iterations", 6.0F, 1.0F, 20.0F),
				number(c, "shear", 0.6F, 0.0F, 1.0F),
				number(c, "bend", 0.3F, 0.0F, 1.0F),
				number(c, "reach", 6.0F, 0.0F, 24.0F) / 16.0F,
				number(c, "fullness", 0.0F, 0.0F, 3.0F),
				number(c, "drive", 0.0F, 0.0F, 400.0F),
				number(c, "legFollow", 0.5F, 0.0F, 1.0F),
				number(c, "armFollow", 0.0F, 0.0F, 1.0F));
		GarmentCloth.Spec spec = new GarmentCloth.Spec(
				List.copyOf(bones),
				pinY / 16.0F,
				bottomY / 16.0F,
				new Vector3f(reach.get(0).getAsFloat(), reach.get(1).getAsFloat(),
						reach.size() > 2 ? reach.get(2).getAsFloat() : reach.get(1).getAsFloat()).div(16.0F),
				(int)number(c, "columns", 16.0F, 8.0F, 32.0F),
				number(c, "rowSpacing", 1.6F, 0.5F, 4.0F) / 16.0F,
				number(c, "clearance", 0.6F, 0.1F, 2.0F) / 16.0F,
				c.has("closed") && c.get("closed").getAsBoolean(),
				Set.copyOf(decals),
				Map.copyOf(rigid),
				List.copyOf(layers),
				tuning,
				flag(c, "arms"),
				flag(c, "drape"),
				flag(c, "legClear"),
				mesh);
		// Runs after the spec is built; any decal that is not one of the bones rejects the whole
		// profile, so a mesh-only cloth cannot have decals.
		if (!bones.containsAll(decals)) {
			throw new IllegalArgumentException(model + ": decals must be cloth bones");
		}
		return spec;
	}

	private static boolean flag(JsonObject object, String key) {
		// A flag that is absent reads as false.
		return object.has(key) && object.get(key).getAsBoolean();
	}

	/** Parse a profile's {@code dangles} map. */
	static Map<String, Dangle.Piece> parseDangles(String model, JsonObject d) {
		Map<String, Dangle.Piece> out = new HashMap<>();
		for (Map.Entry<String, JsonElement> entry : d.entrySet()) {
			JsonObject p = entry.getValue().getAsJsonObject();
			JsonArray knot = p.getAsJsonArray("knot");
			float length = p.get("length").getAsFloat() / 16.0F;
			// The length in blocks must exceed 1/160, which is a tenth of a pixel; the negated
			// test also rejects NaN.
			if (!(length > 1.0F / 160.0F)) {
				throw new IllegalArgumentException(model + ": " + entry.getKey() + " has no length");
			}
			Quaternionf direction = null;
			if (p.has("direction")) {
				JsonArray way = p.getAsJsonArray("direction");
				Vector3f pointing = new Vector3f(way.get(0).getAsFloat(),
						way.get(1).getAsFloat(), way.get(2).getAsFloat());
				// The direction must be longer than 0.01 before it is normalised, so a zero vector
				// is refused.
				if (!(pointing.length() > 0.01F)) {
					throw new IllegalArgumentException(model + ": " + entry.getKey() + " has no direction");
				}
				// Rotates straight down onto the given direction; when no direction is given it
				// stays null.
				direction = new Quaternionf().rotationTo(new Vector3f(0.0F, -1.0F, 0.0F), pointing.normalize());
			}
			out.put(entry.getKey(), new Dangle.Piece(
					new Vector3f(knot.get(0).getAsFloat(), knot.get(1).getAsFloat(),
							knot.get(2).getAsFloat()).div(16.0F),
					length,
					radians(p, "forward", 40.0F),
					radians(p, "back", 0.0F),
					radians(p, "side", 25.0F),
					radians(p, "restTilt", 0.0F),
					p.has("bend") ? p.get("bend").getAsFloat() / 16.0F : 0.0F,
					p.has("shift") ? p.get("shift").getAsFloat() / 16.0F : 0.0F,
					flag(p, "standing"),
					p.has("followHead") ? Math.clamp(p.get("followHead").getAsFloat(), 0.0F, 1.0F) : 0.0F,
					flag(p, "head"),
					direction,
					number(p, "spring", 25.0F, 1.0F, 2000.0F),
					number(p, "damping", 5.0F, 0.0F, 200.0F)));
		}
		return Map.copyOf(out);
	}

	private static float radians(JsonObject object, String key, float fallbackDegrees) {
		// Degrees are clamped to plus or minus 90 before conversion, so 120 becomes 90 and then
		// about 1.571 radians.
		return (float)Math.toRadians(Math.clamp(
				object.has(key) ? object.get(key).getAsFloat() : fallbackDegrees, -90.0F, 90.0F));
	}

	/** Parse a profile's {@code limbs} object, rejecting half-described entries. */
	static LimbSway.Spec parseLimbs(String model, JsonObject l, boolean female) {
		Map<String, LimbSway.Limb> bones = new HashMap<>();
		for (Map.Entry<String, JsonElement> entry : l.getAsJsonObject("bones").entrySet()) {
			bones.put(entry.getKey(), LimbSway.Limb.named(entry.getValue().getAsString()));
		}
		Map<LimbSway.Limb, Float> room = new EnumMap<>(LimbSway.Limb.class);
		for (Map.Entry<String, JsonElement> entry : l.getAsJsonObject("room").entrySet()) {
			// Room is clamped to between 0 and 2 pixels, so it never exceeds 0.125 block.
			room.put(LimbSway.Limb.named(entry.getKey()),
					Math.clamp(entry.getValue().getAsFloat(), 0.0F, 2.0F) / 16.0F);
		}
		// At least one bone is required, and every limb a bone names must also have a room entry.
		if (bones.isEmpty() || !room.keySet().containsAll(bones.values())) {
			throw new IllegalArgumentException(model + ": every swaying limb needs its room");
		}
		Map<String, Set<Integer>> fitted = new HashMap<>();
		if (l.has("fitted")) {
			for (Map.Entry<String, JsonElement> entry : l.getAsJsonObject("fitted").entrySet()) {
				Set<Integer> cubes = new HashSet<>();
				entry.getValue().getAsJsonArray().forEach(cube -> cubes.add(cube.getAsInt()));
				fitted.put(entry.getKey(), Set.copyOf(cubes));
			}
		}
		Map<String, float[]> span = new HashMap<>();
		if (l.has("span")) {
			for (Map.Entry<String, JsonElement> entry : l.getAsJsonObject("span").entrySet()) {
				JsonArray v = entry.getValue().getAsJsonArray();
				float top = v.get(0).getAsFloat() / 16.0F;
				float bottom = v.get(1).getAsFloat() / 16.0F;
				// Top must exceed bottom by more than half a pixel, so [8, 7.6] is rejected
				// because 0.025 is less than 0.03125.
				if (!(top - bottom > 1.0F / 32.0F)) {
					throw new IllegalArgumentException(model + ": " + entry.getKey() + " sways over nothing");
				}
				span.put(entry.getKey(), new float[] { top, bottom });
			}
		}
		return new LimbSway.Spec(Map.copyOf(bones), Map.copyOf(fitted), Map.copyOf(room), female, Map.copyOf(span));
	}

	private static float number(JsonObject object, String key, float fallback, float min, float max) {
		// Both an explicit value and the fallback are clamped to the range from min to max.
		return Math.clamp(object.has(key) ? object.get(key).getAsFloat() : fallback, min, max);
	}

	/** At most every ten seconds, drop state untouched for over ten seconds. */
	private static void sweep(double seconds) {
		// With lastSweep at 100, a call at 105 returns at once and one at 110 sweeps; if the clock
		// runs backwards, it sweeps right away.
		if (seconds - lastSweep < FORGET_SECONDS && seconds >= lastSweep) return;
		lastSweep = seconds;
		// The absolute difference also drops state from a clock that has jumped backwards, and the
		// negated test drops a NaN last-seen time as well.
		STATES.values().removeIf(cloth -> !(Math.abs(seconds - cloth.lastSeen()) <= FORGET_SECONDS));
		LIMBS.values().removeIf(sway -> Math.abs(seconds - sway.lastSeconds) > FORGET_SECONDS);
		DANGLES.values().removeIf(dangle -> Math.abs(seconds - dangle.lastSeconds) > FORGET_SECONDS);
		CHAINS.values().removeIf(chain -> Math.abs(seconds - chain.lastSeconds) > FORGET_SECONDS);
	}

	private static synchronized HairPhysics.Config config() {
		if (config == null) {
			config = HairPhysics.readConfig("bleachcraft-garment-physics.properties", "garment cloth");
		}
		return config;
	}

	/** Whether the garment simulation is enabled. */
	public static synchronized boolean physicsEnabled() {
		return config().enabled;
	}

	/** Toggle the garment simulation at runtime and write the setting to its config file. */
	public static synchronized void setPhysicsEnabled(boolean enabled) {
		// This changes the cached config in place before writing it, so sample sees the new
		// setting on its next call.
		config().enabled = enabled;
		HairPhysics.writeConfig("bleachcraft-garment-physics.properties", "garment cloth", config());
	}
}
