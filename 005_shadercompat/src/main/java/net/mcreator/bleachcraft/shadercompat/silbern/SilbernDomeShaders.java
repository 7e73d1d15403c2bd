/*
 * Rewrites Solas or Complementary shader source so that the Silbern dome fades out the pack's sky,
 * stars, clouds, light shafts and similar effects, and supplies the per-frame uniforms those
 * rewrites read. registerUniforms binds four uniform names to suppliers that read the current
 * level and camera, and apply splices GLSL into the pack text. apply first renames the skyColor
 * uniform, then asks wrap, scale and tint to each record at most one Edit. It then sorts and
 * checks the edits and copies the source with a shared helper block inserted once, just before the
 * first edit. The helper block declares the same uniform names registerUniforms supplies.
 */
package net.mcreator.bleachcraft.shadercompat.silbern;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.irisshaders.iris.gl.uniform.DynamicUniformHolder;
import net.irisshaders.iris.gl.uniform.UniformUpdateFrequency;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.mcreator.bleachcraft.world.silbern.SilbernDome;
import net.minecraft.client.Minecraft;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Wires the Silbern dome ({@link SilbernDome}) to the Solas and Complementary shader packs.
 *
 * Pack functions and statements are located with regular expressions against the pack sources and
 * wrapped, scaled or tinted through the {@code bcSilbernDome} uniform; anything that does not match
 * exactly once is skipped.
 */
public final class SilbernDomeShaders {
	/**
	 * GLSL literals spliced verbatim into the helper block; the Solas variant is chosen when
	 * packId is "solas", the Complementary one otherwise.
	 */
	private static final String SKY_SOLAS = "vec3(0.168, 0.0, 0.02)";
	private static final String SKY_COMPLEMENTARY = "vec3(0.41, 0.0, 0.048)";
	/**
	 * Exponent applied to bcSilbernDomeSky through pow in the helper sky function; at 1.0 the
	 * brightness passes through linearly.
	 */
	private static final String BRIGHTNESS_EXPONENT_SOLAS = "1.0";
	private static final String BRIGHTNESS_EXPONENT_COMPLEMENTARY = "1.15";
	/**
	 * Used only by the Complementary GetAtmFogColor wrapper, which blends the pack's fog colour
	 * toward this value as the dome factor rises.
	 */
	private static final String HAZE_COMPLEMENTARY = "vec3(0.09, 0.21, 0.31)";
	/**
	 * Apex scale: the dome colour is multiplied by mix(1.0, apex, smoothstep(up)), so straight up
	 * (up = 1) Solas dims it to 0.75, while at or below the horizon it is unchanged.
	 */
	private static final String APEX_SOLAS = "0.75";
	private static final String APEX_COMPLEMENTARY = "0.8";
	/**
	 * Cool tint is mixed from white by the dome factor; Complementary's vec3(1.0) makes it a no-op
	 * at any factor.
	 */
	private static final String COOL_SOLAS = "vec3(0.78, 0.95, 1.0)";
	private static final String COOL_COMPLEMENTARY = "vec3(1.0)";

	private SilbernDomeShaders() {
	}

	/**
	 * Registers the per-frame dome uniforms with Iris.
	 */
	public static void registerUniforms(DynamicUniformHolder uniforms) {
		// These names must match the declarations in the helper block; PER_FRAME suppliers are
		// re-read each frame, so the values follow the camera.
		uniforms.uniform1f(UniformUpdateFrequency.PER_FRAME, "bcSilbernDome", SilbernDomeShaders::factor);
		uniforms.uniform1f(UniformUpdateFrequency.PER_FRAME, "bcSilbernDomeSky", SilbernDomeShaders::brightness);
		// The sky colour as it would be without the dome; replaces the pack's skyColor uniform.
		uniforms.uniform3f(UniformUpdateFrequency.PER_FRAME, "bcSilbernBaseSky", () -> undomed(true));
		// Tint applied to the packs' light and ambient colours.
		uniforms.uniform3f(UniformUpdateFrequency.PER_FRAME, "bcSilbernDomeLight", () -> {
			// The light tint is derived from the same factor as bcSilbernDome, so lighting and sky
			// blending stay in step.
			float[] tint = SilbernDome.skyLightTintLinear(factor());
			return new Vector3f(tint[0], tint[1], tint[2]);
		});
	}

	/**
	 * Returns 0 when no level is loaded or outside Silbern, which reduces every mix(...,
	 * bcSilbernDome) and 1.0 - bcSilbernDome term to the pack's own output.
	 */
	static float factor() {
		Minecraft mc = Minecraft.getInstance();
		return mc.level != null && BleachDimensions.SILBERN.equals(mc.level.dimension())
				? SilbernDome.factor(camera(mc))
				: 0.0F;
	}

	/**
	 * Defaults to 1.0 off Silbern so pow(bcSilbernDomeSky, exponent) stays 1 and leaves the dome
	 * colour unscaled.
	 */
	static float brightness() {
		Minecraft mc = Minecraft.getInstance();
		return mc.level != null && BleachDimensions.SILBERN.equals(mc.level.dimension())
				? SilbernDome.skyBrightness(mc.level, camera(mc))
				: 1.0F;
	}

	/**
	 * The undomed sky (or fog) colour at the camera as 0..1 RGB. On Silbern it is the dimension's
	 * undomed colour, elsewhere the level's own environment colour. Black before a level exists.
	 */
	static Vector3f undomed(boolean sky) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null) {
			return new Vector3f();
		}
		// Both branches yield packed 0xRRGGBB ints; off Silbern the colour is sampled from the
		// level's environment attributes at the camera position.
		int rgb = BleachDimensions.SILBERN.equals(mc.level.dimension())
				? (sky ? SilbernDome.undomedSkyColor(mc.level) : SilbernDome.undomedFogColor(mc.level))
				: mc.level.environmentAttributes().getValue(sky ? EnvironmentAttributes.SKY_COLOR : EnvironmentAttributes.FOG_COLOR, camera(mc));
		// Unpacks bytes to 0..1; for example 0x80FF00 gives (128/255 ≈ 0.502, 1.0, 0.0). Any bits
		// above the low 24 are ignored.
		return new Vector3f(((rgb >> 16) & 0xFF) / 255.0F, ((rgb >> 8) & 0xFF) / 255.0F, (rgb & 0xFF) / 255.0F);
	}

	private static Vec3 camera(Minecraft mc) {
		return mc.gameRenderer.mainCamera().position();
	}

	/**
	 * Applies the dome edits to one pack source and records the applied edit names. The source is
	 * returned unchanged when it already carries the helpers, nothing matched, or edits overlap.
	 */
	static String apply(String packId, String source, List<String> applied) {
		// Runs before the marker check, so the skyColor rename is applied even to source that
		// already carries the helpers; the renamed uniform is fed by undomed(true).
		source = undomedUniform(source, "skyColor", "bcSilbernBaseSky", applied);
		// The marker means the helpers were already inserted; redeclaring the uniforms and
		// functions would not compile.
		if (source.contains(HELPER_MARKER)) {
			return source;
		}
		// Any pack id other than "solas" takes the Complementary edits.
		boolean solas = packId.equals("solas");
		List<Edit> edits = new ArrayList<>();
		if (solas) {
			// Each wrap or tint call adds at most one Edit, labelled so that apply later records
			// it as "dome_<label>".
			wrap(source, "vec3", "getAtmosphere", "vec3 viewPos, vec3 worldPos, out float atmosphereHardMixFactor",
					"viewPos, worldPos, atmosphereHardMixFactor",
					"return bcSilbernDomeSkyColour(%s, normalize(worldPos).y);", edits, "sky");
			// Keeps the colour from before the pack call, so at factor 1 whatever the pack drew is
			// discarded, at 0 it is kept, and in between it is blended.
			wrap(source, "void", "drawStars", "inout vec3 color, in vec3 worldPos, in float VoU, in float VoL, in float caveFactor, in float nebulaFactor, in float occlusion, in float size",
					"color, worldPos, VoU, VoL, caveFactor, nebulaFactor, occlusion, size",
					"vec3 bcBefore = color; %s; color = mix(color, bcBefore, bcSilbernDome);", edits, "stars");
			wrap(source, "void", "getShootingStars", "inout vec3 color, in vec3 worldPos, float VoU, float VoL",
					"color, worldPos, VoU, VoL",
					"vec3 bcBefore = color; %s; color = mix(color, bcBefore, bcSilbernDome);", edits, "shooting_stars");
			wrap(source, "void", "drawSunMoon", "inout vec3 color, in vec3 worldPos, in vec3 nViewPos, in float VoU, in float VoS, in float VoM, in float caveFactor, inout float occlusion",
					"color, worldPos, nViewPos, VoU, VoS, VoM, caveFactor, occlusion",
					"vec3 bcBefore = color; %s; color = mix(color, bcBefore, bcSilbernDome);", edits, "sun_moon");
			wrap(source, "void", "LensFlare", "inout vec3 color, vec2 lightPos, float truePos, float multiplier",
					"color, lightPos, truePos, multiplier",
					"vec3 bcBefore = color; %s; color = mix(color, bcBefore, bcSilbernDome);", edits, "lens_flare");
			wrap(source, "void", "computeVolumetricLight", "inout vec3 vl, in vec3 translucent, in float dither",
					"vl, translucent, dither", "vec3 bcBefore = vl; %s; vl = mix(vl, bcBefore, bcSilbernDome);", edits, "volumetric_light");
			// Clouds and aurora are faded by scaling the pack's inout result by 1 - factor after
			// the call.
			wrap(source, "void", "computeVolumetricClouds", "inout vec4 vc, in vec3 atmosphereColor, float z, float dither, inout float currentDepth",
					"vc, atmosphereColor, z, dither, currentDepth",
					"%s; vc *= 1.0 - bcSilbernDome;", edits, "volumetric_clouds");
			wrap(source, "void", "drawPlanarClouds", "inout vec4 pc, in vec3 atmosphereColor, in vec3 worldPos, in vec3 viewPos, in float VoU, in float caveFactor, inout float occlusion",
					"pc, atmosphereColor, worldPos, viewPos, VoU, caveFactor, occlusion",
					"%s; pc *= 1.0 - bcSilbernDome;", edits, "planar_clouds");
			wrap(source, "void", "computeVolumetricAurora", "inout vec3 aurora, float z, float dither, in float caveFactor, in float occlusion, inout float auroraOcclusion",
					"aurora, z, dither, caveFactor, occlusion, auroraOcclusion",
					"%s; aurora *= 1.0 - bcSilbernDome;", edits, "aurora");
			// Pushing the shadow noise toward 1.0 removes cloud shadows as the dome closes.
			wrap(source, "void", "getCloudShadow", "vec2 coord, vec2 wind, float amount, float density, inout float noise",
					"coord, wind, amount, density, noise",
					"%s; noise = mix(noise, 1.0, bcSilbernDome);", edits, "cloud_shadow");
			// Tint patterns match the pack's exact right-hand side with escaped literals; only
			// whitespace around the name and = may vary.
			tint(source, "vec3\\s+lightCol\\s*=\\s*pow\\(lightColSqrt \\* \\(1\\.0 - wetness \\* 0\\.5\\), vec3\\(2\\.0 - wetness\\)\\)", edits, "light");
			tint(source, "vec3\\s+ambientCol\\s*=\\s*ambientColSqrt \\* ambientColSqrt", edits, "ambient");
		} else {
			wrap(source, "vec3", "GetSky", "float VdotU, float VdotS, float dither, bool doGlare, bool doGround",
					"VdotU, VdotS, dither, doGlare, doGround", "return bcSilbernDomeSkyColour(%s, VdotU);", edits, "sky");
			wrap(source, "vec3", "GetStars", "vec2 starCoord, float VdotU, float VdotS",
					"starCoord, VdotU, VdotS", "return %s * (1.0 - bcSilbernDome);", edits, "stars");
			wrap(source, "vec4", "GetClouds",
					"inout float cloudLinearDepth, float skyFade, vec3 cameraPosOffset, vec3 playerPos, float lViewPos, float VdotS, float VdotU, float dither, vec3 auroraBorealis, vec3 nightNebula",
					"cloudLinearDepth, skyFade, cameraPosOffset, playerPos, lViewPos, VdotS, VdotU, dither, auroraBorealis, nightNebula",
					"return %s * (1.0 - bcSilbernDome);", edits, "clouds");
			wrap(source, "vec3", "GetAuroraBorealis", "vec3 viewPos, float VdotU, float dither",
					"viewPos, VdotU, dither", "return %s * (1.0 - bcSilbernDome);", edits, "aurora");
			wrap(source, "vec3", "GetNightNebula", "vec3 viewPos, float VdotU, float VdotS",
					"viewPos, VdotU, VdotS", "return %s * (1.0 - bcSilbernDome);", edits, "nebula");
			wrap(source, "float", "GetCloudShadow", "vec3 playerPos",
					"playerPos", "return mix(%s, 1.0, bcSilbernDome);", edits, "cloud_shadow");
			wrap(source, "vec4", "GetVolumetricLight",
					"inout float vlFactor, vec3 translucentMult, float lViewPos0, float lViewPos1, vec3 nViewPos, float VdotL, float VdotU, float z0, float z1, float z1lod, float dither",
					"vlFactor, translucentMult, lViewPos0, lViewPos1, nViewPos, VdotL, VdotU, z0, z1, z1lod, dither",
					"return %s * (1.0 - bcSilbernDome);", edits, "volumetric_light");
			wrap(source, "vec3", "GetAtmFogColor", "float altitudeFactorRaw, float VdotS",
					"altitudeFactorRaw, VdotS", "return mix(%s, " + HAZE_COMPLEMENTARY + ", bcSilbernDome);", edits, "haze");
			// The only non-global edit: this statement sits inside a function body, so the helper
			// block cannot be placed in front of it.
			scale(source, "float\\s+sunMoonMixer\\s*=\\s*sqrt1\\(sunSizeFactor2\\s*\\*\\s*\\(absVdotS\\s*-\\s*sunSizeFactor1\\)\\)", edits, "sun_moon");
			tint(source, "vec3\\s+lightColor\\s*=\\s*mix\\(clearLightColor,\\s*rainLightColor,\\s*rainFactor\\)", edits, "light");
			tint(source, "vec3\\s+ambientColor\\s*=\\s*mix\\(clearAmbientColor,\\s*rainAmbientColor,\\s*rainFactor\\)", edits, "ambient");
		}
		if (edits.isEmpty()) {
			return source;
		}
		// Sorting by start lets the splice loop walk the source left to right and lets the overlap
		// check compare neighbours only.
		edits.sort((first, second) -> Integer.compare(first.start(), second.start()));
		// The helpers are inserted before the first edit, which therefore must be at global scope.
		if (!edits.getFirst().global()) {
			edits.removeIf(edit -> !edit.global());
		}
		if (edits.isEmpty()) {
			return source;
		}
		// Any edit starting before the previous one ends makes the whole set unusable, so no dome
		// edits are applied, though the skyColor rename stays.
		for (int i = 1; i < edits.size(); i++) {
			if (edits.get(i).start() < edits.get(i - 1).end()) {
				return source;
			}
		}
		// The sky helper multiplies the dome colour by brightness and the apex falloff, then
		// blends from the pack's sky toward it by the dome factor.
		String helpers = "\n// " + HELPER_MARKER + ": the Silbern dome (BleachCraft).\n"
				+ "uniform float bcSilbernDome;\n"
				+ "uniform float bcSilbernDomeSky;\n"
				+ "uniform vec3 bcSilbernDomeLight;\n"
				+ "vec3 bcSilbernDomeCool = mix(vec3(1.0), " + (solas ? COOL_SOLAS : COOL_COMPLEMENTARY) + ", bcSilbernDome);\n"
				+ "vec3 bcSilbernDomeSkyColour(vec3 packSky, float up) {\n"
				+ "    vec3 dome = " + (solas ? SKY_SOLAS : SKY_COMPLEMENTARY)
				+ " * pow(bcSilbernDomeSky, " + (solas ? BRIGHTNESS_EXPONENT_SOLAS : BRIGHTNESS_EXPONENT_COMPLEMENTARY) + ");\n"
				+ "    dome *= mix(1.0, " + (solas ? APEX_SOLAS : APEX_COMPLEMENTARY) + ", smoothstep(0.0, 1.0, clamp(up, 0.0, 1.0)));\n"
				+ "    return mix(packSky, dome, bcSilbernDome);\n"
				+ "}\n";
		// The extra 2048 characters is only a capacity hint for the helper block and wrappers.
		StringBuilder out = new StringBuilder(source.length() + 2048);
		int cursor = 0;
		boolean helped = false;
		for (Edit edit : edits) {
			// Copies the unchanged text between the previous edit's end and this edit's start.
			out.append(source, cursor, edit.start());
			// Inserts the helpers once, directly before the first (global) edit, so they are
			// declared before any wrapper uses them.
			if (!helped) {
				out.append(helpers);
				helped = true;
			}
			out.append(edit.replacement());
			cursor = edit.end();
			// Applied names are recorded only for edits actually spliced in.
			applied.add("dome_" + edit.name());
		}
		out.append(source, cursor, source.length());
		return out.toString();
	}

	/**
	 * Written into the helper block's comment line, so a second apply on the output detects it and
	 * stops.
	 */
	private static final String HELPER_MARKER = "bcSilbernDomeHelpers";

	/**
	 * Renames every use of a declared {@code uniform vec3 name;} to the replacement uniform.
	 */
	private static String undomedUniform(String source, String name, String replacement, List<String> applied) {
		// Renaming happens only when the source declares the name as a vec3 uniform.
		if (!Pattern.compile("uniform\\s+vec3\\s+" + name + "\\s*;").matcher(source).find()) {
			return source;
		}
		applied.add("dome_undomed_" + name);
		// Word boundaries rename the declaration and every use, for example skyColor.rgb becoming
		// bcSilbernBaseSky.rgb, while longer identifiers that merely contain the name are
		// untouched.
		return source.replaceAll("\\b" + name + "\\b", replacement);
	}

	/**
	 * A replacement of {@code source[start, end)}; non-global edits sit inside a function body.
	 */
	private record Edit(int start, int end, String replacement, String name, boolean global) {
		/**
		 * Shorthand used by wrap and tint, which always mark their edits as global.
		 */
		Edit(int start, int end, String replacement, String name) {
			this(start, end, replacement, name, true);
		}
	}

	/**
	 * Renames the pack function to {@code bcPack<Name>} and puts a wrapper with the original
	 * signature in front of it. Skipped unless the signature matches exactly once.
	 */
	private static void wrap(String source, String type, String name, String params, String args, String body,
			List<Edit> edits, String label) {
		// Type and name are quoted, and each parameter is split into quoted tokens joined by \s+;
		// for example "inout vec3 color" must appear with those exact words, but spacing may
		// differ.
		StringBuilder regex = new StringBuilder(Pattern.quote(type) + "\\s+" + Pattern.quote(name) + "\\s*\\(\\s*");
		String[] parts = params.split(",");
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) {
				regex.append("\\s*,\\s*");
			}
			regex.append(String.join("\\s+", Arrays.stream(parts[i].trim().split("\\s+")).map(Pattern::quote).toList()));
		}
		// Requiring the opening brace matches only the definition, not a prototype ending in a
		// semicolon.
		regex.append("\\s*\\)\\s*\\{");
		Matcher matcher = Pattern.compile(regex.toString()).matcher(source);
		if (!matcher.find()) {
			return;
		}
		int start = matcher.start();
		int end = matcher.end();
		// A second definition, for example in another preprocessor branch, makes the target
		// ambiguous, so nothing is recorded.
		if (matcher.find()) {
			return;
		}
		// Capitalises the first letter: drawStars becomes bcPackDrawStars.
		String renamed = "bcPack" + name.substring(0, 1).toUpperCase() + name.substring(1);
		String call = renamed + "(" + args + ")";
		// The match ends at the opening brace, so the renamed header reopens the pack's original
		// body. The forward declaration lets the wrapper, placed first, call a function defined
		// after it.
		String replacement = type + " " + renamed + "(" + params + ");\n"
				+ type + " " + name + "(" + params + ") {\n    " + String.format(body, call) + "\n}\n"
				+ type + " " + renamed + "(" + params + ") {";
		edits.add(new Edit(start, end, replacement, label));
	}

	/**
	 * Multiplies the right-hand side of a unique assignment by {@code 1.0 - bcSilbernDome}.
	 */
	private static void scale(String source, String regex, List<Edit> edits, String label) {
		// The semicolon is appended to the pattern, so end includes it and end - 1 excludes it.
		Matcher matcher = Pattern.compile(regex + "\\s*;").matcher(source);
		if (!matcher.find()) {
			return;
		}
		int start = matcher.start();
		int end = matcher.end();
		if (matcher.find()) {
			return;
		}
		// Splits at the first '='. For example "float m = sqrt1(x);" becomes "float m = (sqrt1(x))
		// * (1.0 - bcSilbernDome);".
		String statement = source.substring(start, end - 1).trim();
		int equals = statement.indexOf('=');
		edits.add(new Edit(start, end,
				statement.substring(0, equals + 1) + " (" + statement.substring(equals + 1).trim() + ") * (1.0 - bcSilbernDome);",
				label, false));
	}

	/**
	 * Multiplies a unique colour assignment by the dome light and cool tints.
	 */
	private static void tint(String source, String regex, List<Edit> edits, String label) {
		Matcher matcher = Pattern.compile(regex + "\\s*;").matcher(source);
		if (!matcher.find()) {
			return;
		}
		int start = matcher.start();
		int end = matcher.end();
		if (matcher.find()) {
			return;
		}
		String statement = source.substring(start, end - 1).trim();
		// The factors are appended without parentheses; each matched right-hand side is a single
		// call or a product, so the whole value is multiplied.
		edits.add(new Edit(start, end, statement + " * bcSilbernDomeLight * bcSilbernDomeCool;", label));
	}
}
