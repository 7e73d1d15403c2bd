/*
 * Patches the GLSL of a fixed set of shader packs so that their lighting adds irradiance sampled
 * from a 64×64×64 light volume, and dims daylight for receivers under open water. A pack is
 * identified by its archive name and accepted only if the archive's SHA-256 matches. transform is
 * called for each program source and dispatches to a regex-anchored splice, a splice keyed to
 * BLISS's own light lines, or a water-fog patch. When programs link, registerSamplers and
 * registerCompositeSamplers bind the current and previous volume textures and accumulate
 * LinkEvidence for each pipeline. handlesCurrentPack reads that evidence, and the
 * bcReiatsuLightEnabled uniform depends on it, so the injected light stays off until the right
 * programs have linked.
 */
package net.mcreator.bleachcraft.shadercompat;

import com.mojang.logging.LogUtils;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.gl.sampler.GlSampler;
import net.irisshaders.iris.gl.sampler.SamplerHolder;
import net.irisshaders.iris.gl.texture.TextureType;
import net.irisshaders.iris.gl.uniform.DynamicUniformHolder;
import net.irisshaders.iris.gl.uniform.UniformUpdateFrequency;
import net.irisshaders.iris.pipeline.IrisRenderingPipeline;
import net.irisshaders.iris.pipeline.WorldRenderingPipeline;
import net.neoforged.fml.loading.FMLLoader;

import org.joml.Vector3f;

/** Adds material lighting only to accepted programs of verified shader packs. */
public final class PackMaterialLighting {
    /**
     * Sampler names must match the uniform names declared in GLSL, because registration looks
     * programs up by these exact strings.
     */
    private static final String CURRENT_SAMPLER = "bcReiatsuLightVolume";
    private static final String PREVIOUS_SAMPLER = "bcReiatsuPreviousLightVolume";
    /**
     * The three marker names are int uniforms that withMarker adds to the helper; registerSamplers
     * detects them by name to tell which kind of program linked.
     */
    private static final String TERRAIN_MARKER = "bcReiatsuTerrainProgram";
    private static final String ENTITY_MARKER = "bcReiatsuEntityProgram";
    private static final String COMPOSITE_MARKER = "bcReiatsuCompositeProgram";
    /**
     * Programs that receive the helper and the lighting splice; transformKnownSource leaves any
     * other name to the fog path or returns it untouched.
     */
    private static final Set<String> PROGRAMS = Set.of(
            "gbuffers_terrain", "gbuffers_terrain_solid", "gbuffers_terrain_cutout",
            "gbuffers_block", "gbuffers_entities", "gbuffers_entities_translucent",
            "gbuffers_water", "gbuffers_hand", "gbuffers_hand_water",
            "gbuffers_textured", "gbuffers_textured_lit", "gbuffers_basic");
    /**
     * Programs eligible for the water-fog patch; gbuffers_block, gbuffers_entities,
     * gbuffers_entities_translucent, gbuffers_textured and gbuffers_water also appear in PROGRAMS,
     * so they get both patches.
     */
    private static final Set<String> COMPLEMENTARY_FOG_PROGRAMS = Set.of(
            "composite", "composite1", "deferred1", "dh_water",
            "gbuffers_beaconbeam", "gbuffers_block", "gbuffers_block_translucent",
            "gbuffers_entities", "gbuffers_entities_glowing", "gbuffers_entities_translucent",
            "gbuffers_textured", "gbuffers_water");

    /**
     * The volume is stored as 64 slices of 64×64 tiled 8 per row in a 512×512 atlas, e.g. cell
     * (3,5,10) reads texel (3+2*64, 5+1*64) = (131,69). Cells outside the volume read zero, and
     * the previous frame's volume is read at an offset and blended by bcReiatsuLightBlend. Output
     * keeps the field's hue but rescales its peak: a peak of 0.5 becomes 0.5^(1/1.6)*0.65 ≈ 0.42.
     */
    private static final String GLSL = """

// BleachCraft material irradiance, supplied by the owning mod at render time.
uniform sampler2D bcReiatsuLightVolume;
uniform sampler2D bcReiatsuPreviousLightVolume;
uniform vec3 bcReiatsuVolumeOrigin;
uniform vec3 bcReiatsuPreviousOffset;
uniform float bcReiatsuLightBlend;
uniform int bcReiatsuLightEnabled;
uniform vec3 bcReiatsuDaylightTransmission;
uniform float bcReiatsuWaterSurfaceOffset;
uniform float bcReiatsuWaterBottomOffset;
uniform int bcReiatsuIncomingDaylightEnabled;
vec3 bcReiatsuDaylightAt(float cameraRelativeY) {
    if (bcReiatsuIncomingDaylightEnabled == 0
            || cameraRelativeY > bcReiatsuWaterSurfaceOffset) return vec3(1.0);
    // Clamp at the sampled floor: sloped neighboring seafloor faces
    // must not jump from deep attenuation back to full daylight.
    float receiverY = max(cameraRelativeY, bcReiatsuWaterBottomOffset);
    float depth = max(bcReiatsuWaterSurfaceOffset - receiverY - 4.0, 0.0);
    return exp(-vec3(0.035, 0.018, 0.012) * depth);
}
vec3 bcReiatsuLightCell(ivec3 p) {
    vec3 current = vec3(0.0);
    vec3 previous = vec3(0.0);
    if (all(greaterThanEqual(p, ivec3(0))) && all(lessThan(p, ivec3(64)))) {
        ivec2 atlas = ivec2(p.x + (p.z % 8) * 64, p.y + (p.z / 8) * 64);
        current = texelFetch(bcReiatsuLightVolume, atlas, 0).rgb;
    }
    ivec3 prior = p + ivec3(bcReiatsuPreviousOffset);
    if (all(greaterThanEqual(prior, ivec3(0))) && all(lessThan(prior, ivec3(64)))) {
        ivec2 atlas = ivec2(prior.x + (prior.z % 8) * 64, prior.y + (prior.z / 8) * 64);
        previous = texelFetch(bcReiatsuPreviousLightVolume, atlas, 0).rgb;
    }
    return mix(previous, current, bcReiatsuLightBlend);
}
vec3 bcReiatsuMaterialLight(vec3 cameraRelativePosition, vec3 materialNormal) {
    if (bcReiatsuLightEnabled == 0) return vec3(0.0);
    vec3 p = cameraRelativePosition + materialNormal * 0.5 + bcReiatsuVolumeOrigin - vec3(0.5);
    ivec3 base = ivec3(floor(p));
    vec3 f = fract(p);
    vec3 c000 = bcReiatsuLightCell(base);
    vec3 c100 = bcReiatsuLightCell(base + ivec3(1,0,0));
    vec3 c010 = bcReiatsuLightCell(base + ivec3(0,1,0));
    vec3 c110 = bcReiatsuLightCell(base + ivec3(1,1,0));
    vec3 c001 = bcReiatsuLightCell(base + ivec3(0,0,1));
    vec3 c101 = bcReiatsuLightCell(base + ivec3(1,0,1));
    vec3 c011 = bcReiatsuLightCell(base + ivec3(0,1,1));
    vec3 c111 = bcReiatsuLightCell(base + ivec3(1,1,1));
    vec3 low = mix(mix(c000, c100, f.x), mix(c010, c110, f.x), f.y);
    vec3 high = mix(mix(c001, c101, f.x), mix(c011, c111, f.x), f.y);
    vec3 radiance = max(mix(low, high, f.z), vec3(0.0));
    float peak = max(radiance.r, max(radiance.g, radiance.b));
    if (peak <= 0.0) return vec3(0.0);
    // Shape amplitude only; the field's RGB hue and occlusion remain intact.
    float strength = pow(min(peak, 1.0), 1.0 / 1.6) * 0.65;
    float directional = 1.0;
    if (false /* BC_REIATSU_DIRECTIONAL_DIFFUSE */) {
        // Derivatives of the same trilinear field locate brighter
        // neighboring cells without any more texture fetches.
        vec3 dx = mix(mix(c100 - c000, c110 - c010, f.y),
                      mix(c101 - c001, c111 - c011, f.y), f.z);
        vec3 dy = mix(mix(c010 - c000, c110 - c100, f.x),
                      mix(c011 - c001, c111 - c101, f.x), f.z);
        vec3 dz = high - low;
        vec3 gradient = vec3(dot(dx, vec3(0.333333)),
                             dot(dy, vec3(0.333333)),
                             dot(dz, vec3(0.333333)));
        float gradientLength = length(gradient);
        float normalLength = length(materialNormal);
        if (gradientLength > 0.00001 && normalLength > 0.00001) {
            float facing = clamp(dot(gradient, materialNormal)
                                 / (gradientLength * normalLength), -1.0, 1.0);
            float contrast = gradientLength / max(dot(radiance, vec3(0.333333)), 0.001);
            float confidence = smoothstep(0.02, 0.12, contrast);
            // Facing the emitter retains full energy; away-facing
            // surfaces keep a quarter-strength ambient share.
            directional = mix(1.0, 0.625 + 0.375 * facing, confidence);
        }
    }
    return radiance / peak * strength * directional;
}

""";

    /** Same helper sampled with normalized texture lookups instead of integer texel fetches. */
    private static final String GLSL_BLISS = GLSL
            .replace("ivec2 atlas = ivec2(p.x + (p.z % 8) * 64, p.y + (p.z / 8) * 64);",
                    "vec2 atlas = vec2(float(p.x) + mod(float(p.z), 8.0) * 64.0, float(p.y) + floor(float(p.z) / 8.0) * 64.0);")
            .replace("ivec2 atlas = ivec2(prior.x + (prior.z % 8) * 64, prior.y + (prior.z / 8) * 64);",
                    "vec2 atlas = vec2(float(prior.x) + mod(float(prior.z), 8.0) * 64.0, float(prior.y) + floor(float(prior.z) / 8.0) * 64.0);")
            .replace("texelFetch(bcReiatsuLightVolume, atlas, 0).rgb",
                    "texture2D(bcReiatsuLightVolume, (atlas + vec2(0.5)) / 512.0).rgb")
            .replace("texelFetch(bcReiatsuPreviousLightVolume, atlas, 0).rgb",
                    "texture2D(bcReiatsuPreviousLightVolume, (atlas + vec2(0.5)) / 512.0).rgb");

    /**
     * Each constant binds an archive name, its expected SHA-256, a regex locating the lighting
     * function, a regex locating the statement to insert before, and the GLSL to insert. The
     * three-argument constructor copies all three from another constant. BLISS copies SOLAS's, but
     * transformKnownSource sends BLISS to transformBliss, so the copied anchors are not used for
     * it.
     */
    enum Pack {
        /**
         * The addition relies on worldPos, worldNormal, blockLighting, sceneLighting and
         * specularHighlight being in scope at the nightVision statement. Sunlit and specular terms
         * are scaled by the underwater daylight factor.
         */
        SOLAS("Solas Shader V3.7b.zip", "b7dfe4c7353d677a92cc4c86b87bc0633f1014305d927ca6a482c303427bf825",
                "void\\s+gbuffersLighting\\s*\\(",
                "sceneLighting\\s*\\+=\\s*nightVision\\s*\\*\\s*vec3\\s*\\(",
                """

    blockLighting += bcReiatsuMaterialLight(worldPos, worldNormal);
    vec3 bcDaylightAtMaterial = bcReiatsuDaylightAt(worldPos.y);
    sceneLighting *= bcDaylightAtMaterial;
    specularHighlight *= bcDaylightAtMaterial;
"""),
        /**
         * The view-space normal is turned to world space with the inverse model-view matrix and
         * normalized, falling back to zero when its length is near zero. Radiance is raised to
         * 2/2.2, e.g. 0.25 becomes about 0.28. Scene light is scaled by the square root of
         * daylight, so a factor of 0.64 dims it only to 0.8. minLighting slides toward a
         * night-vision floor: it is unchanged at daylight 1 and equals the floor at daylight 0.
         */
        COMPLEMENTARY(
                "ComplementaryReimagined_r5.9.zip",
                "46ed277127f04bac69af03effa897815bd20af959023784fa12a003d31425dfe",
                "void\\s+DoLighting\\s*\\(",
                "vec3\\s+finalDiffuse\\s*=",
                """

    vec3 bcMaterialNormal = mat3(gbufferModelViewInverse) * normalM;
    float bcMaterialNormalLength = length(bcMaterialNormal);
    bcMaterialNormal = bcMaterialNormalLength > 0.00001 ? bcMaterialNormal / bcMaterialNormalLength : vec3(0.0);
    vec3 bcMaterialRadiance = bcReiatsuMaterialLight(playerPos, bcMaterialNormal);
    blockLighting += pow(max(bcMaterialRadiance, vec3(0.0)), vec3(2.0 / 2.2));
    vec3 bcDaylightAtMaterial = bcReiatsuDaylightAt(playerPos.y);
    sceneLighting *= sqrt(bcDaylightAtMaterial);
    lightHighlight *= bcDaylightAtMaterial;
    vec3 bcNightVisionFloor = min(minLighting, nightVision * vec3(0.5, 0.5, 0.75));
    minLighting = bcNightVisionFloor + (minLighting - bcNightVisionFloor) * bcDaylightAtMaterial;
"""),
        COMPLEMENTARY_593(
                "ComplementaryReimagined_r5.9.3.zip",
                "fed6c879e732cf7fc7bc6570ebb1def43235aa7e96f62859fbdbdbfa0b484b38",
                COMPLEMENTARY),
        SPOOKLEMENTARY(
                "Spooklementary_v2.0.4.zip",
                "34ae1317940876f42272e3fd8f9ec2be97b2cdfe2eb8aeaf7bf971304d1a168d",
                COMPLEMENTARY),
        BLISS(
                "Bliss_v2.1.2_(Chocapic13_Shaders_edit).zip",
                "f41db92acc585fe9ffe0cc124d6ecaea27cef9ded91129ebc2a8e60226947b2c",
                SOLAS);

        final String fileName;
        final String sha256;
        final Pattern function;
        final Pattern insertion;
        final String addition;

        /**
         * Both regexes are compiled once when the enum initializes, so a malformed pattern fails
         * class initialization rather than a later transform.
         */
        Pack(String fileName, String sha256, String function, String insertion, String addition) {
            this.fileName = fileName;
            this.sha256 = sha256;
            this.function = Pattern.compile(function);
            this.insertion = Pattern.compile(insertion);
            this.addition = addition;
        }

        Pack(String fileName, String sha256, Pack sameLightingContract) {
            this.fileName = fileName;
            this.sha256 = sha256;
            this.function = sameLightingContract.function;
            this.insertion = sameLightingContract.insertion;
            this.addition = sameLightingContract.addition;
        }
    }

    /**
     * File size and modification time form a cheap cache key; the archive is hashed again only
     * when either changes.
     */
    private record Fingerprint(long bytes, long modifiedMillis, String sha256) {}
    /**
     * Accumulated per pipeline. programCount counts sampler registrations, and each flag records
     * whether any such program has linked so far.
     */
    private record LinkEvidence(Pack pack, int programCount, boolean terrainLinked, boolean entityLinked) {}

    /**
     * Cached per resolved pack path.
     */
    private static final Map<Path, Fingerprint> FINGERPRINTS = new HashMap<>();
    /**
     * Holds every key passed to logOnce; each key is logged at most once while the class is
     * loaded.
     */
    private static final Set<String> LOGGED = new HashSet<>();
    /**
     * Names are added whenever a patch succeeds; diagnostics reports them for the pack in the
     * current pipeline's evidence.
     */
    private static final Map<Pack, Set<String>> TRANSFORMED_PROGRAMS = new HashMap<>();
    /**
     * Keys are weakly held, so evidence for a discarded pipeline can be collected without explicit
     * cleanup.
     */
    private static final Map<IrisRenderingPipeline, LinkEvidence> LINKED_PIPELINES = new WeakHashMap<>();

    /**
     * Incremented for each successful patch step, so a program that gets both the splice and the
     * fog patch adds two.
     */
    private static long transformedSources;

    private PackMaterialLighting() {
    }

    /**
     * composite1 and composite2 are admitted here even though they are not in PROGRAMS. composite2
     * is only patched for BLISS; other packs return it unchanged in transformKnownSource. A
     * missing bridge, null source, unlisted name or unverified pack returns the source as given.
     */
    public static String transform(String programName, String source) {
        if (IrisReiatsuBridge.instance == null) return source;
        if (source == null || (!PROGRAMS.contains(programName)
                && !"composite1".equals(programName)
                && !"composite2".equals(programName)
                && !COMPLEMENTARY_FOG_PROGRAMS.contains(programName))) return source;

        Pack pack = currentVerifiedPack();
        if (pack == null) return source;
        return transformKnownSource(pack, programName, source);
    }

    /**
     * Unlike transform, this takes the pack directly and does no archive verification.
     */
    static String transformKnownSource(Pack pack, String programName, String source) {
        if (pack == null || source == null) return source;
        if (pack == Pack.BLISS) return transformBliss(pack, programName, source);
        if (!PROGRAMS.contains(programName) && COMPLEMENTARY_FOG_PROGRAMS.contains(programName))
            return transformFogIllumination(pack, programName, source);
        if (!PROGRAMS.contains(programName)) return source;
        // A source that already contains the helper is returned as is, so repeated calls never
        // inject it twice.
        if (source.contains("bcReiatsuMaterialLight")) return source;

        Matcher function = pack.function.matcher(source);
        Matcher insertion = pack.insertion.matcher(source);
        // Each find() advances the matcher, so the second find() calls below look for a second
        // occurrence after the first.
        boolean hasFunction = function.find();
        boolean hasInsertion = insertion.find();
        if (!hasFunction || !hasInsertion) {
            logOnce("material-anchor:" + pack + ":" + programName,
                    "Material adapter missing function/insertion for " + pack.fileName + "/"
                            + programName + ": " + hasFunction + "/" + hasInsertion);
            return source;
        }
        int functionOffset = function.start();
        int insertionOffset = insertion.start();
        // The patch is refused unless each anchor occurs exactly once, the insertion point follows
        // the function start, and the source names blockLighting and gbufferModelViewInverse,
        // which the additions use.
        if (function.find() || insertion.find() || insertionOffset <= functionOffset
                || !source.contains("blockLighting") || !source.contains("gbufferModelViewInverse")) {
            logOnce("rejected:" + pack + ":" + programName,
                    "Rejected ambiguous material adapter for " + pack.fileName + "/" + programName);
            return source;
        }

        // Prefix matching means gbuffers_terrain_solid and gbuffers_terrain_cutout get the terrain
        // marker, and gbuffers_entities_translucent gets the entity marker; other programs link
        // without a marker.
        String marker = programName.startsWith("gbuffers_terrain") ? TERRAIN_MARKER
                : programName.startsWith("gbuffers_entities") ? ENTITY_MARKER : null;
        // Complementary-based packs also get the directional diffuse term.
        String helper = pack == Pack.SPOOKLEMENTARY || pack == Pack.COMPLEMENTARY
                || pack == Pack.COMPLEMENTARY_593
                ? GLSL.replace("if (false /* BC_REIATSU_DIRECTIONAL_DIFFUSE */)",
                        "if (true /* BC_REIATSU_DIRECTIONAL_DIFFUSE */)")
                : GLSL;
        if (marker != null) helper = withMarker(helper, marker);
        // Both offsets come from the unmodified source and the pieces are joined in one
        // expression, so neither insertion shifts the other. With the function at 100 and the
        // insertion at 500, the result is [0,100) + helper + [100,500) + addition + [500,end).
        String patched = source.substring(0, functionOffset) + helper +
                source.substring(functionOffset, insertionOffset) + pack.addition
                + source.substring(insertionOffset);
        // Programs in both name sets also get their fog anchor patched, working on the already
        // spliced text.
        if (COMPLEMENTARY_FOG_PROGRAMS.contains(programName)) {
            patched = transformFogIllumination(pack, programName, patched);
        }
        transformedSources++;
        TRANSFORMED_PROGRAMS.computeIfAbsent(pack, ignored -> new HashSet<>()).add(programName);
        logOnce("source:" + pack + ":" + programName, "Prepared material lighting source for "
                + pack.fileName + "/" + programName);
        return patched;
    }

    /**
     * Uses literal anchors instead of the enum regexes. The helper goes before main, the group's
     * precedingAddition before the block-light line, and the material light just before the final
     * colour line. Unrecognised program names are returned untouched.
     */
    private static String transformBliss(Pack pack, String programName, String source) {
        if (source.contains("bcReiatsuMaterialLight")) return source;
        String precedingAnchor;
        String finalAnchor;
        String normal;
        String precedingAddition;
        // In composite2 the daylight adjustment goes after blockLightColor is computed, because it
        // needs that value.
        if ("composite2".equals(programName)) {
            precedingAnchor = "vec3 blockLightColor = doBlockLightLighting(";
            finalAnchor = "gl_FragData[0].rgb = (Indirect_lighting + Direct_lighting) * albedo;";
            normal = "slopednormal";
            precedingAddition = "";
        } else if (Set.of("gbuffers_water", "gbuffers_entities_translucent", "gbuffers_hand_water").contains(programName)) {
            precedingAnchor = "Indirect_lighting += doBlockLightLighting(";
            finalAnchor = "vec3 FinalColor = (Indirect_lighting + Direct_lighting) * Albedo;";
            normal = "worldSpaceNormal";
            precedingAddition = "vec3 bcDaylightAtMaterial = bcReiatsuDaylightAt(feetPlayerPos.y);\n"
                    + "    Indirect_lighting *= bcDaylightAtMaterial;\n"
                    + "    Direct_lighting *= bcDaylightAtMaterial;\n"
                    + "    ";
        } else if (Set.of("gbuffers_textured", "gbuffers_textured_lit", "gbuffers_basic").contains(programName)) {
            precedingAnchor = "Indirect_lighting += doBlockLightLighting(";
            finalAnchor = "gl_FragData[0].rgb = (Indirect_lighting + Direct_lighting) * Albedo;";
            normal = "vec3(0.0)";
            precedingAddition = "vec3 bcDaylightAtMaterial = bcReiatsuDaylightAt(feetPlayerPos.y);\n"
                    + "        Indirect_lighting *= bcDaylightAtMaterial;\n"
                    + "        Direct_lighting *= bcDaylightAtMaterial;\n"
                    + "        ";
        } else {
            return source;
        }
        int functionAt = source.indexOf("void main() {");
        int precedingAt = source.indexOf(precedingAnchor);
        int finalAt = source.indexOf(finalAnchor);
        // main, the block-light anchor and the final anchor must each occur exactly once and in
        // that order, and gbufferModelViewInverse and feetPlayerPos must appear, since the
        // additions reference them.
        if (functionAt < 0 || precedingAt <= functionAt || finalAt <= precedingAt
                || source.indexOf("void main() {", functionAt + 1) >= 0
                || source.indexOf(precedingAnchor, precedingAt + 1) >= 0
                || source.indexOf(finalAnchor, finalAt + 1) >= 0
                || !source.contains("gbufferModelViewInverse") || !source.contains("feetPlayerPos")) {
            logOnce("bliss-anchor:" + programName, "Rejected Bliss native light anchors for " + programName);
            return source;
        }
        String helper = GLSL_BLISS;
        if ("composite2".equals(programName)) helper = withMarker(helper, COMPOSITE_MARKER);
        String addition = "";
        // Only the part of indirect light above the block-light colour is attenuated. Indirect
        // 0.6, block light 0.2 and daylight 0.5 give 0.2 + 0.4*0.5 = 0.4.
        if ("composite2".equals(programName)) {
            addition += "vec3 bcDaylightAtMaterial = bcReiatsuDaylightAt(feetPlayerPos.y);\n"
                    + "        vec3 bcLocalBlock = min(max(Indirect_lighting, vec3(0.0)), max(blockLightColor, vec3(0.0)));\n"
                    + "        Indirect_lighting = bcLocalBlock + (Indirect_lighting - bcLocalBlock) * bcDaylightAtMaterial;\n"
                    + "        Direct_lighting *= bcDaylightAtMaterial;\n"
                    + "        ";
        }
        addition += "Indirect_lighting += bcReiatsuMaterialLight(feetPlayerPos, "
                + normal + ");\n        ";
        // Offsets come from the untouched source, so the three insertions are placed in one
        // concatenation without shifting each other.
        String patched = source.substring(0, functionAt) + helper
                + source.substring(functionAt, precedingAt) + precedingAddition
                + source.substring(precedingAt, finalAt) + addition
                + source.substring(finalAt);
        transformedSources++;
        TRANSFORMED_PROGRAMS.computeIfAbsent(pack, ignored -> new HashSet<>()).add(programName);
        logOnce("source:" + pack + ":" + programName,
                "Prepared native material lighting source for " + pack.fileName
                        + "/" + programName);
        return patched;
    }

    /**
     * Each target text occurs once in the helper. registerUniforms sets every marker to 0, so the
     * added `< 0` test never disables lighting by itself; it makes the enable check read the
     * marker uniform.
     */
    private static String withMarker(String helper, String marker) {
        return helper
                .replace("uniform int bcReiatsuLightEnabled;",
                        "uniform int bcReiatsuLightEnabled;\nuniform int " + marker + ";")
                .replace("if (bcReiatsuLightEnabled == 0)",
                        "if (bcReiatsuLightEnabled == 0 || " + marker + " < 0)");
    }

    /**
     * For SOLAS only its composite program is changed: the uniform is declared before getWaterFog
     * and the fog colour is scaled just before it is returned. For the other packs a
     * program-specific water line must be present before the fog colour anchor is rewritten. In
     * composite1 the volumetric term is also scaled.
     */
    private static String transformFogIllumination(Pack pack, String programName, String source) {
        if (pack == Pack.SOLAS) {
            if (!"composite".equals(programName)) return source;
            String function = "vec4 getWaterFog(inout vec3 colorMult, vec3 viewPos) {";
            String anchor = "return vec4(waterFogColor, fog);";
            // Already patched, so the text is returned unchanged and not counted again.
            if (source.contains("waterFogColor *= bcReiatsuDaylightTransmission;")) return source;
            int functionAt = source.indexOf(function);
            int anchorAt = source.indexOf(anchor);
            // Both strings must occur exactly once and in order; otherwise the source stays as it
            // was.
            if (functionAt < 0 || anchorAt <= functionAt
                    || source.indexOf(function, functionAt + 1) >= 0
                    || source.indexOf(anchor, anchorAt + 1) >= 0) return source;
            String patched = source.substring(0, functionAt)
                    + "uniform vec3 bcReiatsuDaylightTransmission;\n"
                    + source.substring(functionAt, anchorAt)
                    + "waterFogColor *= bcReiatsuDaylightTransmission;\n\t"
                    + source.substring(anchorAt);
            transformedSources++;
            TRANSFORMED_PROGRAMS.computeIfAbsent(pack, ignored -> new HashSet<>()).add(programName);
            return patched;
        }

        if (!COMPLEMENTARY_FOG_PROGRAMS.contains(programName)) return source;
        if ("composite1".equals(programName)) {
            if (!source.contains("if (z0 == 1.0) color.rgb = waterFogColor;")) return source;
        } else if (!source.contains("if (isEyeInWater == 1) DoWaterFog(color, lViewPos);")) return source;
        // SPOOKLEMENTARY's fog expression carries an extra 0.8 factor, so its anchor text differs.
        String fogBase = pack == Pack.SPOOKLEMENTARY
                ? "underwaterColorM2 * vec3(0.2 + 0.1 * vsBrightness) * 0.8"
                : "underwaterColorM2 * vec3(0.2 + 0.1 * vsBrightness)";
        String anchor = "vec3 waterFogColor = " + fogBase + ";";
        String patchedAnchor = "vec3 waterFogColor = " + fogBase
                + " * bcReiatsuDaylightTransmission;";
        String patched = source;
        if (!patched.contains(patchedAnchor)) {
            // The fog anchor must occur exactly once.
            int at = patched.indexOf(anchor);
            // An anchor that is missing or occurs more than once leaves the source unpatched.
            if (at < 0 || patched.indexOf(anchor, at + 1) >= 0) return source;
            String declaration = "uniform vec3 bcReiatsuDaylightTransmission;\n";
            // An existing single declaration is moved next to the patched anchor.
            int declarationAt = patched.indexOf(declaration);
            if (declarationAt >= 0) {
                // Two existing declarations make the source ambiguous, so it is left as is.
                if (patched.indexOf(declaration, declarationAt + 1) >= 0) return source;
                patched = patched.substring(0, declarationAt)
                        + patched.substring(declarationAt + declaration.length());
            }
            // Searched again because removing the declaration may have moved the anchor.
            at = patched.indexOf(anchor);
            patched = patched.substring(0, at) + declaration + patchedAnchor
                    + patched.substring(at + anchor.length());
        }
        if ("composite1".equals(programName)) {
            String volumeBase = pack == Pack.SPOOKLEMENTARY
                    ? "underwaterMult * 0.71" : "underwaterMult * 0.55";
            String volumeAnchor = "volumetricEffect.rgb *= pow2(" + volumeBase + ");";
            String volumePatched = "volumetricEffect.rgb *= pow2(" + volumeBase
                    + ") * bcReiatsuDaylightTransmission;";
            int volumeAt = patched.indexOf(volumeAnchor);
            // The volumetric rewrite is optional. It is skipped when already applied, missing or
            // duplicated, while the fog rewrite above still stands.
            if (!patched.contains(volumePatched) && volumeAt >= 0
                    && patched.indexOf(volumeAnchor, volumeAt + 1) < 0)
                patched = patched.substring(0, volumeAt) + volumePatched
                        + patched.substring(volumeAt + volumeAnchor.length());
        }
        // No edit means no counting and no recorded program name.
        if (patched.equals(source)) return source;
        transformedSources++;
        TRANSFORMED_PROGRAMS.computeIfAbsent(pack, ignored -> new HashSet<>()).add(programName);
        return patched;
    }

    public static void registerSamplers(IrisRenderingPipeline pipeline, SamplerHolder samplers,
                                        boolean shadow) {
        // Shadow passes, and programs that do not declare both volume samplers, get nothing bound.
        if (IrisReiatsuBridge.instance == null || shadow || !samplers.hasSampler(CURRENT_SAMPLER)
                || !samplers.hasSampler(PREVIOUS_SAMPLER)) return;
        Pack pack = currentVerifiedPack();
        if (pack == null) return;

        // Texture ids are supplied lazily through the bridge on each bind and sampled with nearest
        // filtering, matching the integer texel fetches in the helper.
        boolean current = samplers.addDynamicSampler(TextureType.TEXTURE_2D,
                IrisReiatsuBridge::lightTextureId, () -> GlSampler.NEAREST, CURRENT_SAMPLER);
        boolean previous = samplers.addDynamicSampler(TextureType.TEXTURE_2D,
                IrisReiatsuBridge::previousLightTextureId, () -> GlSampler.NEAREST, PREVIOUS_SAMPLER);
        // Both samplers are declared in the program at this point, so failing to add either is
        // treated as an error rather than leaving one unbound.
        if (!current || !previous) throw new IllegalStateException(
                "Reiatsu material shader linked without both light-volume samplers");

        LinkEvidence previousEvidence = LINKED_PIPELINES.get(pipeline);
        boolean terrain = samplers.hasSampler(TERRAIN_MARKER);
        boolean entity = samplers.hasSampler(ENTITY_MARKER);
        // Evidence grows with each program. A terrain program followed by an entity program yields
        // (1, true, false) and then (2, true, true). The pack recorded is the one verified for the
        // latest registration.
        LINKED_PIPELINES.put(pipeline, new LinkEvidence(pack,
                previousEvidence == null ? 1 : previousEvidence.programCount + 1,
                terrain || (previousEvidence != null && previousEvidence.terrainLinked),
                entity || (previousEvidence != null && previousEvidence.entityLinked)));
        // Keys use the pipeline's identity hash, so each pipeline logs its link messages once.
        logOnce("linked:" + System.identityHashCode(pipeline),
                "Linked native material lighting samplers for " + pack.fileName);
        if (terrain) logOnce("terrain-linked:" + System.identityHashCode(pipeline),
                "Verified native terrain material lighting for " + pack.fileName);
        if (entity) logOnce("entity-linked:" + System.identityHashCode(pipeline),
                "Verified native entity material lighting for " + pack.fileName);
    }

    /**
     * Handles only BLISS's composite2, the one program that withMarker tags with the composite
     * marker.
     */
    public static void registerCompositeSamplers(IrisRenderingPipeline pipeline,
                                                 SamplerHolder samplers) {
        if (IrisReiatsuBridge.instance == null
                || !samplers.hasSampler(COMPOSITE_MARKER)) return;
        Pack pack = currentVerifiedPack();
        if (pack != Pack.BLISS || !samplers.hasSampler(CURRENT_SAMPLER)
                || !samplers.hasSampler(PREVIOUS_SAMPLER)) return;
        boolean current = samplers.addDynamicSampler(TextureType.TEXTURE_2D,
                IrisReiatsuBridge::lightTextureId, () -> GlSampler.NEAREST, CURRENT_SAMPLER);
        boolean previous = samplers.addDynamicSampler(TextureType.TEXTURE_2D,
                IrisReiatsuBridge::previousLightTextureId, () -> GlSampler.NEAREST,
                PREVIOUS_SAMPLER);
        if (!current || !previous) throw new IllegalStateException(
                "Bliss composite linked without both light-volume samplers");
        LinkEvidence previousEvidence = LINKED_PIPELINES.get(pipeline);
        // Both flags are set to true, so a linked BLISS composite alone satisfies
        // handlesCurrentPack and handlesCurrentOpaqueLayerPack.
        LINKED_PIPELINES.put(pipeline, new LinkEvidence(pack,
                previousEvidence == null ? 1 : previousEvidence.programCount + 1, true, true));
        logOnce("composite-linked:" + System.identityHashCode(pipeline),
                "Verified native deferred material lighting for " + pack.fileName);
    }

    /**
     * All values are read from their suppliers every frame.
     */
    public static void registerUniforms(DynamicUniformHolder uniforms) {
        uniforms.uniform3f(UniformUpdateFrequency.PER_FRAME, "bcReiatsuVolumeOrigin",
                IrisReiatsuBridge::lightVolumeOrigin);
        uniforms.uniform3f(UniformUpdateFrequency.PER_FRAME, "bcReiatsuPreviousOffset",
                IrisReiatsuBridge::previousLightVolumeOffset);
        uniforms.uniform1f(UniformUpdateFrequency.PER_FRAME, "bcReiatsuLightBlend",
                IrisReiatsuBridge::lightVolumeBlend);
        // Material light is enabled only while the current pipeline holds terrain evidence and the
        // bridge reports its volume active.
        uniforms.uniform1i(UniformUpdateFrequency.PER_FRAME, "bcReiatsuLightEnabled",
                () -> handlesCurrentPack() && IrisReiatsuBridge.lightVolumeEnabled() ? 1 : 0);
        // Outside the submerged case the transmission is white, which leaves the patched fog
        // colours unchanged when multiplied.
        uniforms.uniform3f(UniformUpdateFrequency.PER_FRAME, "bcReiatsuDaylightTransmission",
                () -> UnderwaterEnvironment.enabled()
                        && UnderwaterEnvironment.cameraSubmerged()
                        ? UnderwaterEnvironment.daylightTransmission() : new Vector3f(1.0F));
        uniforms.uniform1f(UniformUpdateFrequency.PER_FRAME, "bcReiatsuWaterSurfaceOffset",
                UnderwaterEnvironment::surfaceOffset);
        uniforms.uniform1f(UniformUpdateFrequency.PER_FRAME, "bcReiatsuWaterBottomOffset",
                UnderwaterEnvironment::bottomOffset);
        uniforms.uniform1i(UniformUpdateFrequency.PER_FRAME,
                "bcReiatsuIncomingDaylightEnabled",
                () -> UnderwaterEnvironment.waterColumnOpenSky() ? 1 : 0);
        // Markers are fixed at 0, which passes the `< 0` check added by withMarker.
        uniforms.uniform1i(UniformUpdateFrequency.PER_FRAME, TERRAIN_MARKER, () -> 0);
        uniforms.uniform1i(UniformUpdateFrequency.PER_FRAME, ENTITY_MARKER, () -> 0);
        uniforms.uniform1i(UniformUpdateFrequency.PER_FRAME, COMPOSITE_MARKER, () -> 0);
    }

    /**
     * Needs a pack in use, an Iris pipeline with terrain evidence, and evidence whose pack file
     * name equals the pack now active.
     */
    public static boolean handlesCurrentPack() {
        if (!Iris.isPackInUseQuick()) return false;
        WorldRenderingPipeline current = Iris.getPipelineManager().getPipelineNullable();
        if (!(current instanceof IrisRenderingPipeline pipeline)) return false;
        LinkEvidence evidence = LINKED_PIPELINES.get(pipeline);
        return evidence != null && evidence.terrainLinked
                && evidence.pack.fileName.equals(Iris.getCurrentPackName());
    }

    /** True when the current pack is Solas with linked entity material lighting. */
    public static boolean handlesCurrentSolasPack() {
        if (!handlesCurrentPack()) return false;
        // Looked up again because handlesCurrentPack returns only a boolean.
        LinkEvidence evidence = LINKED_PIPELINES.get(Iris.getPipelineManager().getPipelineNullable());
        return evidence != null && evidence.pack == Pack.SOLAS && evidence.entityLinked;
    }

    /** True when both terrain and entity material programs are linked for the current pack. */
    public static boolean handlesCurrentOpaqueLayerPack() {
        if (!handlesCurrentPack()) return false;
        LinkEvidence evidence = LINKED_PIPELINES.get(Iris.getPipelineManager().getPipelineNullable());
        return evidence != null && opaqueLayerEvidence(evidence.pack, evidence.terrainLinked,
                evidence.entityLinked);
    }

    /**
     * Kept separate from pipeline state so the rule can be evaluated without a pipeline.
     */
    static boolean opaqueLayerEvidence(Pack pack, boolean terrainLinked, boolean entityLinked) {
        return pack != null && terrainLinked && entityLinked;
    }

    public static Map<String, Object> diagnostics() {
        WorldRenderingPipeline pipeline = Iris.getPipelineManager().getPipelineNullable();
        // A null pipeline is a valid WeakHashMap key here and simply finds no evidence.
        LinkEvidence evidence = LINKED_PIPELINES.get(pipeline);
        // Every value is non-null, as Map.of requires.
        return Map.of(
                "currentPackHandled", handlesCurrentPack(),
                "transformedSources", transformedSources,
                "currentOpaqueLayerPackHandled", handlesCurrentOpaqueLayerPack(),
                "linkedMaterialPrograms", evidence == null ? 0 : evidence.programCount,
                "terrainMaterialLinked", evidence != null && evidence.terrainLinked,
                "entityMaterialLinked", evidence != null && evidence.entityLinked,
                "transformedProgramNames",
                evidence == null ? List.<String>of()
                        : TRANSFORMED_PROGRAMS.getOrDefault(evidence.pack, Set.of()).stream().sorted().toList(),
                "lightingContract", "Surface-material irradiance and open-water daylight attenuation before pack tonemapping; existing water-fog illumination only");
    }

    private static Pack currentVerifiedPack() {
        String name = Iris.getCurrentPackName();
        Pack pack = null;
        // The loop keeps the last match; file names differ between constants, so at most one
        // constant matches.
        for (Pack candidate : Pack.values()) if (candidate.fileName.equals(name)) pack = candidate;
        if (pack == null) return null;

        // The archive is expected directly under the game directory's shaderpacks folder; a pack
        // unpacked as a directory fails the regular-file check.
        Path path = FMLLoader.getCurrent().getGameDir().resolve("shaderpacks").resolve(pack.fileName);
        try {
            BasicFileAttributes attributes = Files.readAttributes(path, BasicFileAttributes.class);
            if (!attributes.isRegularFile()) return null;
            Fingerprint fingerprint = FINGERPRINTS.get(path);
            if (fingerprint == null || fingerprint.bytes != attributes.size()
                    || fingerprint.modifiedMillis != attributes.lastModifiedTime().toMillis()) {
                // The archive is streamed through SHA-256 in 64 KiB chunks, so memory use does not
                // depend on its size.
                MessageDigest hash = MessageDigest.getInstance("SHA-256");
                try (InputStream input = Files.newInputStream(path)) {
                    byte[] buffer = new byte[65536];
                    for (int count; (count = input.read(buffer)) != -1; ) hash.update(buffer, 0, count);
                }
                // HexFormat.of() produces lowercase hex, which the expected strings in Pack must
                // also use for equals to succeed.
                fingerprint = new Fingerprint(attributes.size(), attributes.lastModifiedTime().toMillis(),
                        HexFormat.of().formatHex(hash.digest()));
                FINGERPRINTS.put(path, fingerprint);
            }
            if (pack.sha256.equals(fingerprint.sha256)) return pack;
            // Mismatches are logged once per path and digest, so replacing the archive with yet
            // another file logs again.
            logOnce("fingerprint:" + path + ":" + fingerprint.sha256,
                    "Material adapter disabled: unexpected shaderpack SHA-256 for " + path.getFileName());
        } catch (Exception e) {
            logOnce("fingerprint-error:" + path, "Material adapter cannot verify shaderpack "
                    + path.getFileName() + ": " + e);
        }
        return null;
    }

    private static void logOnce(String key, String message) {
        // Set.add returns false for a key already seen, so later messages under the same key are
        // dropped even if their text differs.
        if (LOGGED.add(key)) LogUtils.getLogger().info("BleachCraft Shader Compatibility: {}", message);
    }
}
