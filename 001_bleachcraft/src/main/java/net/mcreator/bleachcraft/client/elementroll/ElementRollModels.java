/*
 * Loads geo models through a lookup that callers inject, caching each parsed model by file path
 * and each rendered sprite by a string key. It renders a model flat into a square Texels sprite.
 * Weapons and creatures share one pipeline: model() reads and parses the file and remembers
 * failures. sprite() then projects every posed cube corner to find the bounds, and hands
 * ClanRollGeo.paint a transform that centres and scales that box. Until setSource runs, every
 * lookup reads as absent, and that absence is cached until the next setSource.
 */
package net.mcreator.bleachcraft.client.elementroll;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import net.mcreator.bleachcraft.client.clanroll.ClanRollGeo;
import net.mcreator.bleachcraft.client.clanroll.Texels;

import org.jspecify.annotations.Nullable;

/**
 * The element roll's 3D sprites: each element's weapon model, and the creatures some releases
 * summon, read once through the asset source and painted flat into square sprites. Weapons live at
 * {@code element_roll/weapons/<id>.geo.json}; a creature has
 * {@code element_roll/creatures/<name>.geo.json} and its {@code .animation.json}. Sprites are
 * cached by every argument that changes them.
 */
public final class ElementRollModels {
	private static final int[] BODY = {232, 226, 212};
	private static final int[] INK = {10, 12, 16};
	private static final int[] WHITE = {255, 255, 255};

	/**
	 * Null until setSource runs; read() returns null for every path until then.
	 */
	private static @Nullable Function<String, InputStream> source;
	/** Model per path; an empty entry marks a path that could not be read, so it is not read again. */
	private static final Map<String, Optional<ClanRollGeo.Model>> MODELS = new HashMap<>();
	/**
	 * Keys start with "w|" or "c|", so weapon and creature sprites never collide; only setSource
	 * empties this map.
	 */
	private static final Map<String, Texels> SPRITES = new HashMap<>();

	private ElementRollModels() {
	}

	/** Points the loader at an asset lookup (path to stream, or null when absent); forgets what was read. */
	public static void setSource(Function<String, InputStream> open) {
		source = open;
		// Both caches are cleared because models and sprites read through the previous lookup may
		// not match the new assets.
		MODELS.clear();
		SPRITES.clear();
	}

	/** Whether the element has a weapon model. */
	public static boolean hasWeapon(String id) {
		return model("element_roll/weapons/" + id + ".geo.json", null) != null;
	}

	/** Reads every listed weapon's model ahead of the roll. */
	public static void preload(List<String> ids) {
		for (String id : ids)
			hasWeapon(id);
	}

	/**
	 * The weapon of an element as an h x h sprite: turned {@code yaw} degrees about its long axis,
	 * tilted {@code tilt} degrees in the picture, fitted to the sprite; inked dark when {@code ink},
	 * otherwise pale with a rim in {@code rim}, lightened toward white by {@code flash} (0..1).
	 * Null when the element has no model.
	 */
	public static @Nullable Texels weapon(String id, double h, double yaw, double tilt, boolean ink, int @Nullable [] rim,
			double flash) {
		ClanRollGeo.Model model = model("element_roll/weapons/" + id + ".geo.json", null);
		if (model == null)
			return null;
		// The size is rounded to whole pixels with a minimum of 1, so h = 0.4 still gives a 1 x 1
		// sprite and 31.6 and 32.4 share a cache entry.
		int size = Math.max(1, (int) Math.round(h));
		// The rim is keyed by its contents through Arrays.toString, so equal colours passed in
		// different arrays share a sprite. Yaw, tilt and flash are keyed unrounded, so each
		// distinct value adds an entry.
		String key = "w|" + id + "|" + size + "|" + yaw + "|" + tilt + "|" + ink + "|" + java.util.Arrays.toString(rim) + "|" + flash;
		// In ink mode the rim is dropped and flash does not change the colour, though flash still
		// separates cache keys.
		return SPRITES.computeIfAbsent(key, k -> sprite(model, Map.of(), size, yaw, tilt, ink ? INK
				: mix(BODY, WHITE, flash), ink ? null : rim));
	}

	/**
	 * A creature as an h x h sprite, facing {@code face} degrees, {@code t} seconds into its clip,
	 * rimmed in the accent when given. An empty sprite when the creature cannot be read.
	 */
	public static Texels creature(String name, double h, double face, String clip, double t, int @Nullable [] accent) {
		String base = "element_roll/creatures/" + name;
		ClanRollGeo.Model model = model(base + ".geo.json", base + ".animation.json");
		int size = Math.max(1, (int) Math.round(h));
		// A missing creature gives a blank sprite of the requested size, while weapon() returns
		// null in that case.
		if (model == null)
			return new Texels(size, size);
		// Poses are sampled at 20 steps a second, so the cache stays bounded while the clip plays.
		double step = Math.floor(t * 20) / 20;
		// Example: t = 1.234 floors to step 1.2, so every time from 1.20 up to 1.25 reuses one
		// pose and one sprite.
		String key = "c|" + name + "|" + size + "|" + face + "|" + clip + "|" + step + "|" + java.util.Arrays.toString(accent);
		return SPRITES.computeIfAbsent(key,
				k -> sprite(model, ClanRollGeo.poseAt(model, clip, step), size, face, 0, BODY, accent));
	}

	/** Paints a posed model turned and tilted, scaled to fill 90% of an h x h square. */
	private static Texels sprite(ClanRollGeo.Model model, Map<String, ClanRollGeo.BonePose> pose, int h, double yaw,
			double tilt, int[] colour, int @Nullable [] rim) {
		Texels t = new Texels(h, h);
		double cy = Math.cos(Math.toRadians(yaw)), sy = Math.sin(Math.toRadians(yaw));
		double ct = Math.cos(Math.toRadians(tilt)), st = Math.sin(Math.toRadians(tilt));
		Function<double[], double[]> view = p -> {
			// Yaw turns the point about the vertical axis and drops its depth; tilt then rotates
			// the result within the picture plane.
			double x = p[0] * cy + p[2] * sy;
			return new double[] {x * ct - p[1] * st, x * st + p[1] * ct};
		};
		// The first pass finds the projected bounding box of every posed cube corner, so the fit
		// follows the actual pose.
		double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
		for (ClanRollGeo.Bone bone : model.bones().values())
			for (ClanRollGeo.Cube cube : bone.cubes())
				for (double[] corner : ClanRollGeo.corners(cube)) {
					double[] v = view.apply(ClanRollGeo.posed(model, bone, corner, pose));
					minX = Math.min(minX, v[0]);
					maxX = Math.max(maxX, v[0]);
					minY = Math.min(minY, v[1]);
					maxY = Math.max(maxY, v[1]);
				}
		// A model with no cubes leaves min above max, and the blank sprite is returned.
		if (minX > maxX)
			return t;
		// The larger side of the box maps to 90% of h, which keeps the aspect ratio; the 1e-6
		// floor avoids dividing by zero for a flat model. Example: a 20 x 10 box in a 32 sprite
		// gives scale 28.8 / 20 = 1.44.
		double scale = h * 0.9 / Math.max(1e-6, Math.max(maxX - minX, maxY - minY));
		double mx = (minX + maxX) / 2, my = (minY + maxY) / 2;
		// The same Look is returned for every bone name, so the whole model shares one colour and
		// rim.
		ClanRollGeo.Look look = new ClanRollGeo.Look(colour, 1.0, rim);
		ClanRollGeo.paint(t, model, pose, p -> {
			double[] v = view.apply(p);
			// Screen y grows downward, so model y is subtracted from the centre.
			return new double[] {h / 2.0 + (v[0] - mx) * scale, h / 2.0 - (v[1] - my) * scale};
		}, new String[0], name -> look);
		return t;
	}

	private static ClanRollGeo.@Nullable Model model(String geo, @Nullable String animation) {
		// The cache is keyed by the geo path alone, so a creature's animation file is read only on
		// the first request for that geo.
		return MODELS.computeIfAbsent(geo, k -> {
			String geoJson = read(geo);
			if (geoJson == null)
				return Optional.empty();
			String animationJson = animation == null ? null : read(animation);
			try {
				// A model without an animation file gets an empty animation set, so loadModel
				// always receives JSON.
				return Optional.of(ClanRollGeo.loadModel(geoJson,
						animationJson == null ? "{\"animations\":{}}" : animationJson));
			} catch (RuntimeException broken) {
				// Parse failures are cached as empty, like unreadable files, so a broken asset is
				// not parsed again on every request.
				return Optional.empty();
			}
		}).orElse(null);
	}

	private static @Nullable String read(String path) {
		if (source == null)
			return null;
		// A null stream means the asset is absent; read and I/O failures are also reported as
		// null.
		try (InputStream in = source.apply(path)) {
			return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (java.io.IOException | RuntimeException broken) {
			return null;
		}
	}

	private static int[] mix(int[] a, int[] b, double k) {
		// k is clamped, so flash above 1 gives pure white and a negative flash gives the plain
		// body colour.
		double t = Math.max(0, Math.min(1, k));
		return new int[] {(int) Math.round(a[0] + (b[0] - a[0]) * t), (int) Math.round(a[1] + (b[1] - a[1]) * t),
				(int) Math.round(a[2] + (b[2] - a[2]) * t)};
	}
}
