/*
 * Adapts an Iris shaderpack for a set of BleachCraft blocks without touching the pack archive.
 * configure hashes the pack ZIP and named members against a bundled manifest. On a match it adds
 * the blocks' IDs to Iris's material property map and binds the profile to the ID map object
 * through a weak reference. transform looks up that binding for each program and stage, applies
 * light-colour and dome edits, then inserts a surface block before one anchor call in terrain
 * fragment shaders, logging a hash proof of each change. All public methods are synchronized
 * because they share static lists and maps, and configure must run for an ID map before transform
 * can patch its sources.
 */
package net.mcreator.bleachcraft.shadercompat.silbern;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import it.unimi.dsi.fastutil.ints.Int2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.irisshaders.iris.shaderpack.materialmap.BlockEntry;
import net.irisshaders.iris.shaderpack.materialmap.NamespacedId;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;

/** Patches original Iris pack strings only; never mutates or writes a shaderpack archive. */
public final class SilbernPaletteShaders {
	/**
	 * Parses the bundled manifest and serializes proofs and the status map.
	 */
	private static final Gson JSON = new Gson();
	private static final System.Logger LOG = System.getLogger("SilbernPaletteShader");
	/**
	 * Each entry ties one ID map object to the profile verified for it; configure prunes entries
	 * whose map has been collected or is being reconfigured.
	 */
	private static final List<Binding> PROFILES = new ArrayList<>();
	/**
	 * Proof records, each with an "operations" list that statusSnapshot counts by operation name.
	 */
	private static final List<Map<String, Object>> PATCHES = new ArrayList<>();
	/**
	 * One summary line per transform call, capped at 2000 entries by call.
	 */
	private static final List<String> CALLS = new ArrayList<>();
	/**
	 * Reasons kept free of duplicates by rejectOnce and cleared by every configure.
	 */
	private static final List<String> REJECTIONS = new ArrayList<>();
	/**
	 * Block ID to material number from the latest configure; recordStates compares real states
	 * against these numbers.
	 */
	private static final Map<String, Integer> MATERIALS = new LinkedHashMap<>();
	private static final Map<String, Integer> STATE_COUNTS = new LinkedHashMap<>();
	private static String irisVersion = "not inspected";
	/**
	 * Defaults to true, so configure proceeds even if recordIris is never called.
	 */
	private static boolean irisSupported = true;
	/**
	 * Profile from the most recent successful configure; null means no verified pack, and
	 * statusSnapshot then reports empty pack fields.
	 */
	private static Profile latest;
	private static int actualMappedStates;
	private static int configureCalls;
	/**
	 * Material numbers written into the property map; the GLSL patch text in transform repeats
	 * them as literals (10190, 10198, 12000, 12004), so changing a constant means editing that
	 * text too.
	 */
	private static final int ICE_SOLAS = 10190;
	private static final String ICE_LIGHT_SOLAS = "normalize(vec3(0.35, 0.70, 1.00)) * 0.50";
	private static final int ICE_VOXEL_COMPLEMENTARY = 90;
	private static final String ICE_LIGHT_COMPLEMENTARY = "vec3(0.35, 0.70, 1.00) * 2.0";
	private static final int BLUE_SOLAS = 10198, INDIGO_SOLAS = 10198, FROSTED_COMPLEMENTARY = 12000, GLACIAL_COMPLEMENTARY = 12004;
	/**
	 * Exact anchor texts for transform, each of which must occur exactly once in an expanded
	 * source; the Complementary anchor is only the opening of the call and ends at a comma.
	 */
	private static final String SOLAS_CALL = "gbuffersLighting(color, albedo, screenPos, viewPos, worldPos, newNormal, shadow, lightmap, NoU, NoL, NoE, subsurface, emission, smoothness, metalness, f0, parallaxShadow);";
	private static final String COMPLEMENTARY_CALL = "DoLighting(color, shadowMult, playerPos, viewPos, lViewPos, geoNormal, normalM, dither,";

	private SilbernPaletteShaders() {}

	/**
	 * A false flag makes configure return right after clearing state, so no binding exists and
	 * transform returns every source unchanged.
	 */
	public static synchronized void recordIris(String version, boolean supported) {
		irisVersion = version; irisSupported = supported;
		LOG.log(System.Logger.Level.INFO, "Optional Iris adapter: version={0}, enabled={1}", version, supported);
	}

	/**
	 * Resets all per-run state before verifying, so a failed or unsupported pack leaves no
	 * material map or profile from an earlier run.
	 */
	public static synchronized void configure(Object idMap, Path shaderPath, Int2ObjectLinkedOpenHashMap<List<BlockEntry>> properties) {
		configureCalls++;
		PROFILES.removeIf(binding -> binding.idMap.get() == null || binding.idMap.get() == idMap);
		latest = null; MATERIALS.clear(); STATE_COUNTS.clear(); PATCHES.clear(); REJECTIONS.clear(); actualMappedStates = 0;
		if (!irisSupported) return;
		try {
			Profile profile = verify(shaderPath);
			if (profile == null) {
				REJECTIONS.add("Unsupported pack identity; vanilla and optional LabPBR fallback only.");
				LOG.log(System.Logger.Level.INFO, "Custom palette adapter inactive: unsupported pack at {0}", shaderPath);
				return;
			}
			latest = profile; boolean solas = profile.id.equals("solas");
			// The three suffixes give IDs such as bleachcraft:silbern_frosted_ice_slab; six ice
			// IDs plus four crystal IDs make ten MATERIALS entries. With Solas all ice shares
			// 10190 and all crystals 10198; otherwise frosted uses 12000, glacial 12004, blue
			// 10320 and indigo 10356.
			for (String suffix : List.of("", "_slab", "_stairs")) {
				add(properties, "silbern_frosted_ice" + suffix, solas ? ICE_SOLAS : FROSTED_COMPLEMENTARY);
				add(properties, "silbern_glacial_ice" + suffix, solas ? ICE_SOLAS : GLACIAL_COMPLEMENTARY);
			}
			for (String part : List.of("_crystal_block", "_crystal_cluster")) {
				add(properties, "silbern_blue" + part, solas ? BLUE_SOLAS : 10320);
				add(properties, "silbern_indigo" + part, solas ? INDIGO_SOLAS : 10356);
			}
			// The binding is added only after every add succeeds; the catch below drops it and
			// latest but leaves MATERIALS and any entries already written into properties.
			PROFILES.add(new Binding(new WeakReference<>(idMap), profile));
			LOG.log(System.Logger.Level.INFO, "Verified {0}: {1}; mapped {2} real BleachCraft block IDs; ZIP unchanged.", profile.id, profile.sha256, MATERIALS.size());
		} catch (Exception exception) {
			PROFILES.removeIf(binding -> binding.idMap.get() == idMap); latest = null;
			REJECTIONS.add("Pack verification failed: " + exception.getClass().getSimpleName() + ": " + exception.getMessage());
			LOG.log(System.Logger.Level.WARNING, "Palette adapter retained fallback: {0}", exception.toString());
		}
	}

	/**
	 * Builds a fresh list from the existing one and puts it back instead of appending in place;
	 * for example, material 10190 holding [x] becomes [x, bleachcraft:silbern_frosted_ice] with an
	 * empty state-property map. A repeated ID overwrites its MATERIALS value.
	 */
	private static void add(Int2ObjectLinkedOpenHashMap<List<BlockEntry>> properties, String path, int material) {
		String id = "bleachcraft:" + path; List<BlockEntry> previous = properties.get(material);
		List<BlockEntry> updated = previous == null ? new ArrayList<>() : new ArrayList<>(previous);
		updated.add(new BlockEntry(new NamespacedId(id), Map.of())); properties.put(material, updated); MATERIALS.put(id, material);
	}

	/**
	 * Returns null for any path not inside a jar: filesystem, and for a ZIP whose hash matches no
	 * manifest profile. A matching profile whose listed member is missing or differs throws, which
	 * configure records as a rejection.
	 */
	private static Profile verify(Path shaderPath) throws Exception {
		URI uri = shaderPath.toUri(); if (!"jar".equals(uri.getScheme())) return null;
		String wrapped = uri.getRawSchemeSpecificPart(); int separator = wrapped.indexOf("!/");
		if (separator < 0) return null;
		Path zip = Path.of(URI.create(wrapped.substring(0, separator))).toRealPath(); String zipHash;
		try (InputStream stream = Files.newInputStream(zip)) { zipHash = hash(stream); }
		JsonObject manifest; try (InputStream stream = SilbernPaletteShaders.class.getResourceAsStream("/bleachcraft_silbern_shader_profiles.json")) {
			if (stream == null) throw new IllegalStateException("Missing exact-pack manifest");
			manifest = JSON.fromJson(new String(stream.readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
		}
		for (JsonElement entry : manifest.getAsJsonArray("profiles")) {
			// Hashes are compared as lowercase hex strings with exact equality, so manifest values
			// must also be lowercase; the first matching profile wins.
			JsonObject profile = entry.getAsJsonObject(); if (!zipHash.equals(profile.get("sha256").getAsString())) continue;
			Map<String, String> sourceHashes = new LinkedHashMap<>(); try (ZipFile archive = new ZipFile(zip.toFile())) {
				for (Map.Entry<String, JsonElement> source : profile.getAsJsonObject("sources").entrySet()) {
					ZipEntry member = archive.getEntry(source.getKey()); if (member == null) throw new IllegalStateException("Missing source " + source.getKey());
					String sourceHash; try (InputStream stream = archive.getInputStream(member)) { sourceHash = hash(stream); }
					if (!sourceHash.equals(source.getValue().getAsString())) throw new IllegalStateException("Source hash mismatch " + source.getKey());
					sourceHashes.put(source.getKey(), sourceHash);
				}
			}
			return new Profile(profile.get("id").getAsString(), profile.get("file").getAsString(), zipHash, zip.toString(), Map.copyOf(sourceHashes));
		}
		return null;
	}

	/**
	 * Returns the incoming text unchanged when there is no ID map or no profile bound to it, still
	 * logging the call.
	 */
	public static synchronized String transform(Object idMap, String program, String stage, String incoming) {
		if (idMap == null) { call(program, stage, "no_id_map", incoming, incoming); return incoming; }
		Profile profile = PROFILES.stream().filter(binding -> binding.idMap.get() == idMap).map(Binding::profile).findFirst().orElse(null);
		if (profile == null) { call(program, stage, "no_profile", incoming, incoming); return incoming; }
		// Light-colour edits run first, then dome edits, and both finish before the surface patch,
		// so the surface anchor search sees their output and "expanded" here already includes
		// them.
		String expanded = dome(profile, program, stage, lightColour(profile, program, stage, incoming));
		call(program, stage, profile.id, incoming, expanded);
		// Only fragment stages of programs starting with gbuffers_terrain get the surface patch,
		// and the bcSilbernPalette marker check keeps a second pass from inserting it twice.
		if (!stage.equals("fragment") || !program.startsWith("gbuffers_terrain") || expanded.contains("bcSilbernPalette")) return expanded;
		boolean solas = profile.id.equals("solas");
		String anchor = solas ? SOLAS_CALL : COMPLEMENTARY_CALL;
		int at = expanded.indexOf(anchor);
		// Zero or several matches both stop the patch, since inserting at the wrong call site
		// would corrupt the shader.
		if (at < 0 || expanded.indexOf(anchor, at + 1) >= 0) { rejectOnce(profile.id + ": " + program + " surface anchor missing or ambiguous"); return expanded; }
		// This exact line marks the Complementary variant with integrated PBR, where the patch
		// also sets its material mask, smoothness and highlight variables.
		boolean complementaryIpbr = !solas && expanded.contains("smoothnessD = pow1_5(color.g);");
		// In the Solas crystal branch, a texel (0.2, 0.5, 0.8) gives saturation 0.6, scaled to 9.6
		// and clamped to 1.0, and light about 0.964, so emission rises to at least about 0.29;
		// saturation at or below 0.1 adds nothing.
		String patch = solas
				? "\n    // bcSilbernPalette: Silbern ice and crystals.\n"
				+ "    if (mat == 10190 || mat == 10198 || mat == 10198) {\n"
				+ "        vec3 bcTex = albedoTexture.rgb;\n"
				+ "        float bcLight = clamp(length(bcTex), 0.0, 1.0);\n"
				+ "        if (mat == 10190) {\n"
				+ "            smoothness = max(smoothness, bcLight * bcLight * bcLight * 0.65);\n"
				+ "            subsurface = max(subsurface, 0.6);\n"
				+ "            emission = max(emission, bcLight * bcLight * 0.02);\n"
				+ "        } else {\n"
				+ "            float bcSat = max(bcTex.r, max(bcTex.g, bcTex.b)) - min(bcTex.r, min(bcTex.g, bcTex.b));\n"
				+ "            emission = max(emission, clamp(bcSat * float(bcSat > 0.1) * 16.0, 0.0, 1.0) * (0.05 + 0.25 * bcLight));\n"
				+ "        }\n"
				+ "    }\n"
				+ "    "
				: "\n    // bcSilbernPalette: Silbern ice with Complementary's own packed and blue ice shading, glowing slightly.\n"
				+ "    if (mat == 12000 || mat == 12004) {\n"
				+ "        bool bcFrosted = mat == 12000;\n"
				+ (complementaryIpbr
				? "            materialMask = OSIEBCA;\n"
				+ "            float bcFactor = bcFrosted ? pow2(color.g) : min1(pow2(color.g) * 1.38);\n"
				+ "            smoothnessG = 1.0 - 0.5 * bcFactor;\n"
				+ "            highlightMult = pow2(bcFactor) * 3.5;\n"
				+ "            smoothnessD = bcFrosted ? bcFactor : pow1_5(color.g);\n"
				: "")
				+ "        emission = max(emission, 0.25 * pow2(color.g));\n"
				+ "    }\n"
				+ "    ";
		// The patch goes directly before the anchor so its material values are set before the
		// lighting call reads them.
		String source = expanded.substring(0, at) + patch + expanded.substring(at); Map<String, Object> proof = new LinkedHashMap<>();
		proof.put("pack", profile.id); proof.put("program", program); proof.put("stage", stage); proof.put("operations", List.of("palette_surface"));
		proof.put("expandedSourceSha256", hash(expanded.getBytes(StandardCharsets.UTF_8))); proof.put("transformedSourceSha256", hash(source.getBytes(StandardCharsets.UTF_8)));
		// Record one proof per distinct expanded source and program.
		if (PATCHES.stream().noneMatch(q -> q.get("expandedSourceSha256").equals(proof.get("expandedSourceSha256")) && program.equals(q.get("program")))) {
			PATCHES.add(proof); LOG.log(System.Logger.Level.INFO, "Shader source proof {0}", JSON.toJson(proof));
		}
		return source;
	}

	/**
	 * The bcSilbernIceLight marker makes a second pass over already patched text a no-op. Unlike
	 * the surface proof, these proofs are added on every call that changes something.
	 */
	private static String lightColour(Profile profile, String program, String stage, String original) {
		if (original.contains("bcSilbernIceLight")) return original; // already patched
		String source = original; List<String> applied = new ArrayList<>();
		if (profile.id.equals("solas")) {
			// Solas gets an early return in getBlocklightColor for light ID 190; a rejection is
			// logged only if the function text is present but the pattern does not match exactly
			// once.
			if (source.contains("getBlocklightColor")) {
				String next = insert(source, "vec3\\s+getBlocklightColor\\s*\\(\\s*int\\s+id\\s*\\)\\s*\\{", "\n    // bcSilbernIceLight: Silbern ice spills icy blue light.\n    if (id == 190) return normalize(vec3(0.35, 0.70, 1.00)) * 0.50;\n", true);
				if (next != null) { source = next; applied.add("ice_light_colour"); }
				else if (source.contains("getBlocklightColor(int")) rejectOnce(profile.id + ": " + program + "/" + stage + " light-colour anchor ambiguous");
			}
		} else {
			if (source.contains("GetVoxelIDs")) {
				// Complementary maps both ice materials to voxel ID 90, and the next edit gives
				// voxel 90 its colour, so both edits are needed for coloured ice light.
				String next = insert(source, "int\\s+GetVoxelIDs\\s*\\(\\s*int\\s+mat\\s*\\)\\s*\\{", "\n    // bcSilbernIceLight: Silbern ice in colored lighting.\n    if (mat == 12000 || mat == 12004) return 90;\n", true);
				if (next != null) { source = next; applied.add("ice_voxel_mapping"); }
				else rejectOnce(profile.id + ": " + program + "/" + stage + " voxel anchor missing or ambiguous");
			}
			if (source.contains("GetSpecialBlocklightColor")) {
				String next = insert(source, "vec4\\s+GetSpecialBlocklightColor\\s*\\(\\s*int\\s+mat\\s*\\)\\s*\\{", "\n    // bcSilbernIceLight: icy blue; alpha 0 keeps the native light-level reach.\n    if (mat == 90) return vec4(vec3(0.35, 0.70, 1.00) * 2.0, 0.0);\n", true);
				if (next != null) { source = next; applied.add("ice_light_colour"); }
				else rejectOnce(profile.id + ": " + program + "/" + stage + " light-colour anchor missing or ambiguous");
			}
		}
		if (!applied.isEmpty()) {
			Map<String, Object> proof = new LinkedHashMap<>(); proof.put("pack", profile.id); proof.put("program", program); proof.put("stage", stage); proof.put("operations", List.copyOf(applied));
			proof.put("expandedSourceSha256", hash(original.getBytes(StandardCharsets.UTF_8))); proof.put("transformedSourceSha256", hash(source.getBytes(StandardCharsets.UTF_8)));
			PATCHES.add(proof); LOG.log(System.Logger.Level.INFO, "Shader source proof {0}", JSON.toJson(proof));
		}
		return source;
	}

	/**
	 * SilbernDomeShaders.apply reports what it changed by appending operation names to the list;
	 * an empty list means no proof is recorded.
	 */
	private static String dome(Profile profile, String program, String stage, String original) {
		List<String> applied = new ArrayList<>(); String source = SilbernDomeShaders.apply(profile.id, original, applied);
		if (!applied.isEmpty()) {
			Map<String, Object> proof = new LinkedHashMap<>(); proof.put("pack", profile.id); proof.put("program", program); proof.put("stage", stage); proof.put("operations", List.copyOf(applied));
			proof.put("expandedSourceSha256", hash(original.getBytes(StandardCharsets.UTF_8))); proof.put("transformedSourceSha256", hash(source.getBytes(StandardCharsets.UTF_8)));
			PATCHES.add(proof); LOG.log(System.Logger.Level.INFO, "Shader source proof {0}", JSON.toJson(proof));
		}
		return source;
	}

	private static void call(String program, String stage, String outcome, String incoming, String outgoing) {
		// Lines look like "gbuffers_terrain/fragment solas 12000->12480", giving input and output
		// lengths.
		if (CALLS.size() < 2000) CALLS.add(program + "/" + stage + " " + outcome + " " + incoming.length() + "->" + outgoing.length());
		// Dumping happens only when the bleachcraft.silbernShaderDump system property names a
		// directory.
		String dump = System.getProperty("bleachcraft.silbernShaderDump", ""); if (dump.isBlank()) return;
		// The call count makes file names distinct until the cap is reached; after that names
		// repeat and later dumps replace earlier ones. Write errors are swallowed so dumping never
		// changes the returned source.
		try { Path dir = Path.of(dump); Files.createDirectories(dir); String base = (program + "_" + stage + "_" + CALLS.size()).replaceAll("[^a-zA-Z0-9_-]", "_");
			Files.writeString(dir.resolve(base + ".in.glsl"), incoming); if (!outgoing.equals(incoming)) Files.writeString(dir.resolve(base + ".out.glsl"), outgoing); } catch (Exception ignored) {}
	}

	/**
	 * Returns null unless the pattern matches exactly once. With after set, the text goes right
	 * after the match, for example just past the opening brace of vec3 getBlocklightColor(int id)
	 * {.
	 */
	private static String insert(String source, String regex, String addition, boolean after) {
		Matcher matcher = Pattern.compile(regex).matcher(source); if (!matcher.find()) return null;
		int position = after ? matcher.end() : matcher.start(); if (matcher.find()) return null;
		return source.substring(0, position) + addition + source.substring(position);
	}

	/**
	 * Logs each distinct reason once per configure cycle, because configure clears the list.
	 */
	private static void rejectOnce(String reason) { if (!REJECTIONS.contains(reason)) { REJECTIONS.add(reason); LOG.log(System.Logger.Level.WARNING, reason); } }

	/** Counts the real block states whose Iris material matches the expected mapping. */
	public static synchronized void recordStates(Object2IntMap<BlockState> states) {
		// Counts are rebuilt from scratch on each call.
		STATE_COUNTS.clear(); actualMappedStates = 0;
		for (var entry : states.object2IntEntrySet()) {
			String id = BuiltInRegistries.BLOCK.getKey(entry.getKey().getBlock()).toString(); Integer expected = MATERIALS.get(id);
			// The Integer unboxes here, so the comparison is numeric; every matching state counts,
			// so one block with several states adds several.
			if (expected != null && expected == entry.getIntValue()) { STATE_COUNTS.merge(id, 1, Integer::sum); actualMappedStates++; }
		}
		if (latest != null) LOG.log(System.Logger.Level.INFO, "Actual native Iris map: {0} block IDs / {1} block states", STATE_COUNTS.size(), actualMappedStates);
	}

	/**
	 * Collections are copied so later runs do not change a snapshot already handed out.
	 */
	public static synchronized Map<String, Object> statusSnapshot() {
		Map<String, Object> result = new LinkedHashMap<>(); result.put("schema", "bleachcraft.silbern_shader_runtime.v1");
		result.put("irisVersion", irisVersion); result.put("irisSupported", irisSupported); result.put("configureCalls", configureCalls); result.put("packVerified", latest != null);
		result.put("pack", latest == null ? "unsupported_or_off" : latest.id); result.put("packSha256", latest == null ? "" : latest.sha256);
		result.put("resolvedPackZip", latest == null ? "" : latest.resolvedZip); result.put("verifiedOriginalSourceHashes", latest == null ? Map.of() : latest.verifiedSourceHashes);
		result.put("materialEntryCount", MATERIALS.size()); result.put("materialMap", Map.copyOf(MATERIALS)); result.put("actualMappedBlockIds", STATE_COUNTS.size()); result.put("actualMappedStateCount", actualMappedStates); result.put("mappedStatesPerBlockId", Map.copyOf(STATE_COUNTS));
		// Each count is the number of proof records whose operations list contains the given name.
		result.put("surfacePatchCount", PATCHES.stream().filter(p -> ((List<?>) p.get("operations")).contains("palette_surface")).count());
		result.put("voxelMappingPatchCount", PATCHES.stream().filter(p -> ((List<?>) p.get("operations")).contains("blue_violet_voxel_mapping")).count());
		result.put("coloredPalettePatchCount", PATCHES.stream().filter(p -> ((List<?>) p.get("operations")).contains("blue_violet_light_palette")).count());
		result.put("sourceProofs", new ArrayList<>(PATCHES)); result.put("rejections", List.copyOf(REJECTIONS));
		result.put("transformCalls", new ArrayList<>(CALLS)); result.put("writesShaderZip", false);
		result.put("writesOptions", false); result.put("complementaryColoredSpill", "Only when shaderpack native COLORED_LIGHTING is enabled; unchanged default is off.");
		result.put("evidenceLimit", "Proves exact original files, actual mappings and source transformations; native images must establish visual acceptance.");
		return result;
	}

	/**
	 * Serializes the same snapshot, so it holds the lock while reading state.
	 */
	public static synchronized String statusJson() { return JSON.toJson(statusSnapshot()); }
	/**
	 * Reads in 64 KiB chunks so a large pack ZIP is never loaded whole, and returns lowercase hex.
	 */
	private static String hash(InputStream stream) throws Exception { MessageDigest digest = MessageDigest.getInstance("SHA-256"); byte[] buffer = new byte[65536]; int count; while ((count = stream.read(buffer)) != -1) digest.update(buffer, 0, count); return HexFormat.of().formatHex(digest.digest()); }
	/**
	 * SHA-256 must be present on every Java platform, so failure here is treated as impossible.
	 */
	private static String hash(byte[] bytes) { try { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)); } catch (Exception impossible) { throw new AssertionError(impossible); } }

	/**
	 * id chooses the Solas or the other branch throughout; sha256, resolvedZip and the verified
	 * source hashes feed the status report.
	 */
	private record Profile(String id, String file, String sha256, String resolvedZip, Map<String, String> verifiedSourceHashes) {}
	/**
	 * The weak reference keeps a binding from holding the ID map in memory.
	 */
	private record Binding(WeakReference<Object> idMap, Profile profile) {}
}
