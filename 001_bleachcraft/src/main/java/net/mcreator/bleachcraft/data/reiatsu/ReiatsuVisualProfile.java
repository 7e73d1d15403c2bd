/*
 * Holds every visual setting for a reiatsu effect as one immutable record made of nested records:
 * palette, three style layers, motion, material, sparkle, light and pattern size. Each nested
 * record's compact constructor normalizes its own inputs. Null references become defaults,
 * non-finite numbers fall back to a fixed value, and finite numbers are clamped into range through
 * finiteClamp. The outer record swaps null parts for defaults and stamps CURRENT_VERSION. Flat
 * accessors read through to the nested parts. Builder edits one part at a time by building a
 * replacement record, so every edit re-runs the same normalization before build().
 */
package net.mcreator.bleachcraft.data.reiatsu;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.resources.Identifier;

public record ReiatsuVisualProfile(
	int version,
	Palette palette,
	Layers layers,
	Motion motion,
	Material material,
	Sparkle sparkle,
	VisualLight light,
	PatternSize patternSize
) {
	/**
	 * Written into every instance by the compact constructor, so a profile can never report a
	 * different version.
	 */
	public static final int CURRENT_VERSION = 6;
	/**
	 * Serves both as the upper clamp for Sparkle density and as its fallback when a non-finite
	 * density is given.
	 */
	public static final double MAX_SPARKLE_DENSITY = 128.0D;
	public static final double DEFAULT_SPARKLE_DENSITY = 128.0D;
	/**
	 * Used as the radius in Material.defaults() and also as the fallback when a non-finite glow
	 * radius is passed in.
	 */
	public static final double DEFAULT_GLOW_RADIUS = 1.2D;

	/**
	 * For callers that have no pattern sizes; it delegates with PatternSize.defaults() so the
	 * canonical constructor always gets all eight parts.
	 */
	public ReiatsuVisualProfile(
		int version,
		Palette palette,
		Layers layers,
		Motion motion,
		Material material,
		Sparkle sparkle,
		VisualLight light
	) {
		this(version, palette, layers, motion, material, sparkle, light, PatternSize.defaults());
	}

	public ReiatsuVisualProfile {
		// Every profile is stored at the current version, whatever was passed in.
		version = CURRENT_VERSION;
		// Each null part is replaced here, so the accessors below can dereference palette, layers,
		// motion and the rest without null checks.
		palette = palette == null ? Palette.defaults() : palette;
		layers = layers == null ? Layers.defaults() : layers;
		motion = motion == null ? Motion.defaults() : motion;
		material = material == null ? Material.defaults() : material;
		sparkle = sparkle == null ? Sparkle.defaults() : sparkle;
		light = light == null ? VisualLight.defaults() : light;
		patternSize = patternSize == null ? PatternSize.defaults() : patternSize;
	}

	/**
	 * Goes through the seven-argument constructor, so patternSize also comes out as
	 * PatternSize.defaults().
	 */
	public static ReiatsuVisualProfile defaults() {
		return new ReiatsuVisualProfile(
			CURRENT_VERSION,
			Palette.defaults(),
			Layers.defaults(),
			Motion.defaults(),
			Material.defaults(),
			Sparkle.defaults(),
			VisualLight.defaults()
		);
	}

	/**
	 * The builder starts from this profile's parts, and its setters replace parts rather than
	 * modify them, so editing the builder leaves this profile unchanged.
	 */
	public Builder toBuilder() {
		return new Builder(this);
	}

	public ReiatsuColor primaryColor() {
		return this.palette.primary();
	}

	public ReiatsuColor secondaryColor() {
		return this.palette.secondary();
	}

	public ReiatsuColor coreColor() {
		return this.palette.core();
	}

	public PaletteMode paletteMode() {
		return this.palette.mode();
	}

	public List<Identifier> styleIds() {
		return this.layers.styleIds();
	}

	public int layerCount() {
		return this.layers.count();
	}

	public MotionStyle motionStyle() {
		return this.motion.style();
	}

	public double motionSpeed() {
		return this.motion.speed();
	}

	public double pulseIntensity() {
		return this.motion.pulseIntensity();
	}

	public double pulseSpeed() {
		return this.motion.pulseSpeed();
	}

	public double distortionIntensity() {
		return this.motion.distortionIntensity();
	}

	public double distortionSpeed() {
		return this.motion.distortionSpeed();
	}

	/**
	 * Only PULSE style reports its pulse intensity, and other styles return 0 while the stored
	 * value is kept. With the default motion (FLOW, pulseIntensity 1.0), pulseIntensity() gives
	 * 1.0 but this gives 0.0.
	 */
	public double activePulseIntensity() {
		return this.motion.style() == MotionStyle.PULSE ? this.motion.pulseIntensity() : 0.0D;
	}

	/**
	 * Same gate as the pulse case: the distortion intensity counts only when the style is DISTORT,
	 * and otherwise this returns 0.0.
	 */
	public double activeDistortionIntensity() {
		return this.motion.style() == MotionStyle.DISTORT ? this.motion.distortionIntensity() : 0.0D;
	}

	public double exposure() {
		return this.material.exposure();
	}

	public double contrast() {
		return this.material.contrast();
	}

	public double interiorFill() {
		return this.material.interiorFill();
	}

	public double edgeIntensity() {
		return this.material.edgeIntensity();
	}

	public double edgeWidth() {
		return this.material.edgeWidth();
	}

	public double glowIntensity() {
		return this.material.glowIntensity();
	}

	public double glowSoftness() {
		return this.material.glowSoftness();
	}

	public double glowRadius() {
		return this.material.glowRadius();
	}

	public boolean outerSparkleEnabled() {
		return this.sparkle.enabled();
	}

	public double outerSparkleIntensity() {
		return this.sparkle.intensity();
	}

	public double outerSparkleDensity() {
		return this.sparkle.density();
	}

	public double outerSparkleSize() {
		return this.sparkle.size();
	}

	public double outerSparkleSpeed() {
		return this.sparkle.speed();
	}

	public boolean visualLightEnabled() {
		return this.light.enabled();
	}

	public double visualLightIntensity() {
		return this.light.intensity();
	}

	public double visualLightRadius() {
		return this.light.radius();
	}

	public record Palette(ReiatsuColor primary, ReiatsuColor secondary, ReiatsuColor core, PaletteMode mode) {
		public Palette {
			// Primary is resolved before secondary, so a null secondary copies the resolved
			// primary. If both are null, both become DEFAULT.
			primary = primary == null ? ReiatsuColor.DEFAULT : primary;
			secondary = secondary == null ? primary : secondary;
			// These null fallbacks (WHITE core, MONO mode) differ from defaults(), which uses
			// explicit colors and CUSTOM mode.
			core = core == null ? ReiatsuColor.WHITE : core;
			mode = mode == null ? PaletteMode.MONO : mode;
		}

		public static Palette defaults() {
			return new Palette(new ReiatsuColor(0x2ECBFF), new ReiatsuColor(0x8AE8FF), new ReiatsuColor(0x000000), PaletteMode.CUSTOM);
		}
	}

	public record Layers(List<Identifier> styleIds, int count) {
		public Layers {
			// At most three ids are taken, and any after the third are ignored. Every accepted id
			// passes through ReiatsuStyleIds.sanitize.
			List<Identifier> sanitized = new ArrayList<>(3);
			if (styleIds != null) {
				for (Identifier id : styleIds) {
					if (sanitized.size() == 3) {
						break;
					}
					sanitized.add(ReiatsuStyleIds.sanitize(id));
				}
			}

			// A null or empty list becomes a single STARRY entry, which the fill loop below then
			// repeats.
			if (sanitized.isEmpty()) {
				sanitized.add(ReiatsuStyleIds.STARRY);
			}

			// The count is clamped on its own, apart from the list: 0 becomes 1 and 7 becomes 3.
			// Example: styleIds [A] with count 5 ends as [A, A, A] with count 3.
			count = Math.clamp(count, 1, 3);
			// Always keep three style slots, repeating the last style to fill gaps.
			while (sanitized.size() < 3) {
				sanitized.add(sanitized.getLast());
			}

			// The stored list is an unmodifiable copy, so later changes to the caller's list do
			// not reach the record, and styleIds() cannot be modified.
			styleIds = List.copyOf(sanitized);
		}

		public static Layers defaults() {
			return new Layers(List.of(ReiatsuStyleIds.STARRY, ReiatsuStyleIds.STARRY, ReiatsuStyleIds.STARRY), 3);
		}

		public Identifier style(int oneBasedLayer) {
			// The layer number is clamped first, so 0 reads layer 1 and 9 reads layer 3.
			int index = Math.clamp(oneBasedLayer, 1, 3) - 1;
			return index < this.styleIds.size() ? this.styleIds.get(index) : this.styleIds.getLast();
		}
	}

	public record Motion(MotionStyle style, double speed, double pulseSpeed, double pulseIntensity, double distortionSpeed, double distortionIntensity) {
		public Motion(MotionStyle style, double speed) {
			// These extra values equal the fallbacks used below, so only style and speed change
			// anything here.
			this(style, speed, 0.5D, 0.0D, 0.3D, 0.0D);
		}

		public Motion {
			style = style == null ? MotionStyle.STEADY : style;
			// A non-finite speed falls back to 0.9, and finite values are clamped to 0..8: speed
			// 10 becomes 8. Distortion intensity has the narrowest range, capped at 0.08.
			speed = ReiatsuVisualProfile.finiteClamp(speed, 0.0D, 8.0D, 0.9D);
			pulseSpeed = ReiatsuVisualProfile.finiteClamp(pulseSpeed, 0.0D, 4.0D, 0.5D);
			pulseIntensity = ReiatsuVisualProfile.finiteClamp(pulseIntensity, 0.0D, 1.0D, 0.0D);
			distortionSpeed = ReiatsuVisualProfile.finiteClamp(distortionSpeed, 0.0D, 4.0D, 0.3D);
			distortionIntensity = ReiatsuVisualProfile.finiteClamp(distortionIntensity, 0.0D, 0.08D, 0.0D);
		}

		public static Motion defaults() {
			return new Motion(MotionStyle.FLOW, 5.6D, 4.0D, 1.0D, 0.0D, 0.0D);
		}
	}

	public record Material(
		double exposure,
		double contrast,
		double interiorFill,
		double edgeIntensity,
		double edgeWidth,
		double glowIntensity,
		double glowSoftness,
		double glowRadius
	) {
		public Material {
			// Every field is clamped at 0 except glowRadius, whose lower bound is 0.1, so a radius
			// of 0 becomes 0.1.
			exposure = ReiatsuVisualProfile.finiteClamp(exposure, 0.0D, 4.0D, 1.0D);
			contrast = ReiatsuVisualProfile.finiteClamp(contrast, 0.0D, 4.0D, 1.0D);
			interiorFill = ReiatsuVisualProfile.finiteClamp(interiorFill, 0.0D, 1.0D, 0.35D);
			edgeIntensity = ReiatsuVisualProfile.finiteClamp(edgeIntensity, 0.0D, 4.0D, 1.0D);
			edgeWidth = ReiatsuVisualProfile.finiteClamp(edgeWidth, 0.0D, 4.0D, 3.0D);
			glowIntensity = ReiatsuVisualProfile.finiteClamp(glowIntensity, 0.0D, 8.0D, 0.7D);
			glowSoftness = ReiatsuVisualProfile.finiteClamp(glowSoftness, 0.0D, 1.0D, 0.5D);
			glowRadius = ReiatsuVisualProfile.finiteClamp(glowRadius, 0.1D, 4.0D, ReiatsuVisualProfile.DEFAULT_GLOW_RADIUS);
		}

		public static Material defaults() {
			return new Material(2.63D, 1.65D, 0.37D, 3.33D, 3.99D, 0.89D, 0.39D, ReiatsuVisualProfile.DEFAULT_GLOW_RADIUS);
		}
	}

	public record Sparkle(boolean enabled, double intensity, double density, double size, double speed) {
		public Sparkle {
			// The enabled flag is stored as given. Density falls back to MAX_SPARKLE_DENSITY, and
			// size has a lower bound of 0.01, so 0 becomes 0.01.
			intensity = ReiatsuVisualProfile.finiteClamp(intensity, 0.0D, 4.0D, 0.3D);
			density = ReiatsuVisualProfile.finiteClamp(density, 0.0D, MAX_SPARKLE_DENSITY, MAX_SPARKLE_DENSITY);
			size = ReiatsuVisualProfile.finiteClamp(size, 0.01D, 2.0D, 1.0D);
			speed = ReiatsuVisualProfile.finiteClamp(speed, 0.0D, 4.0D, 1.0D);
		}

		public static Sparkle defaults() {
			return new Sparkle(true, 4.0D, DEFAULT_SPARKLE_DENSITY, 0.31D, 4.0D);
		}
	}

	public record VisualLight(boolean enabled, double intensity, double radius) {
		public VisualLight {
			// Radius allows up to 12, while intensity shares the 0..4 range used by Sparkle.
			intensity = ReiatsuVisualProfile.finiteClamp(intensity, 0.0D, 4.0D, 0.3D);
			radius = ReiatsuVisualProfile.finiteClamp(radius, 0.0D, 12.0D, 2.0D);
		}

		public static VisualLight defaults() {
			return new VisualLight(true, 0.3D, 2.0D);
		}
	}

	public record PatternSize(
		double starsMin,
		double starsMax,
		double energyMin,
		double energyMax,
		double ripplesMin,
		double ripplesMax
	) {
		/**
		 * Shared bounds for all six pattern size fields. The Builder pattern setters clamp against
		 * them too.
		 */
		public static final double MIN = 0.1D;
		public static final double MAX = 2.0D;

		public PatternSize {
			// Values are clamped first and ordered after, so the swap compares clamped values.
			// Example: starsMin 5.0 and starsMax 0.5 become 2.0 and 0.5, then swap to 0.5 and 2.0.
			starsMin = ReiatsuVisualProfile.finiteClamp(starsMin, MIN, MAX, 0.3D);
			starsMax = ReiatsuVisualProfile.finiteClamp(starsMax, MIN, MAX, 1.0D);
			energyMin = ReiatsuVisualProfile.finiteClamp(energyMin, MIN, MAX, 1.0D);
			energyMax = ReiatsuVisualProfile.finiteClamp(energyMax, MIN, MAX, 1.0D);
			ripplesMin = ReiatsuVisualProfile.finiteClamp(ripplesMin, MIN, MAX, 1.0D);
			ripplesMax = ReiatsuVisualProfile.finiteClamp(ripplesMax, MIN, MAX, 1.0D);
			// Swap each pair if needed so min never exceeds max.
			double low = Math.min(starsMin, starsMax);
			double high = Math.max(starsMin, starsMax);
			starsMin = low;
			starsMax = high;
			low = Math.min(energyMin, energyMax);
			high = Math.max(energyMin, energyMax);
			energyMin = low;
			energyMax = high;
			low = Math.min(ripplesMin, ripplesMax);
			high = Math.max(ripplesMin, ripplesMax);
			ripplesMin = low;
			ripplesMax = high;
		}

		public static PatternSize defaults() {
			return new PatternSize(0.3D, 1.0D, 1.0D, 1.0D, 1.0D, 1.0D);
		}
	}

	/**
	 * Holds one of each part and returns itself from every setter for chaining. Each setter builds
	 * a new part record, so that record's clamps and null fallbacks apply right away.
	 */
	public static final class Builder {
		private Palette palette;
		private Layers layers;
		private Motion motion;
		private Material material;
		private Sparkle sparkle;
		private VisualLight light;
		private PatternSize patternSize;

		public Builder() {
			this(defaults());
		}

		/**
		 * The parts are shared with the source profile. They are records, and the setters replace
		 * them rather than change them, so the source keeps its values.
		 */
		private Builder(ReiatsuVisualProfile source) {
			this.palette = source.palette;
			this.layers = source.layers;
			this.motion = source.motion;
			this.material = source.material;
			this.sparkle = source.sparkle;
			this.light = source.light;
			this.patternSize = source.patternSize;
		}

		/**
		 * A null color goes through the Palette constructor and becomes DEFAULT, and secondary,
		 * core and mode are kept as they are.
		 */
		public Builder primaryColor(ReiatsuColor color) {
			this.palette = new Palette(color, this.palette.secondary, this.palette.core, this.palette.mode);
			return this;
		}

		public Builder palette(Palette value) {
			// A null argument resets the whole palette to Palette.defaults(), not to the per-field
			// null fallbacks.
			this.palette = Objects.requireNonNullElse(value, Palette.defaults());
			return this;
		}

		public Builder secondaryColor(ReiatsuColor color) {
			this.palette = new Palette(this.palette.primary, color, this.palette.core, this.palette.mode);
			return this;
		}

		public Builder coreColor(ReiatsuColor color) {
			this.palette = new Palette(this.palette.primary, this.palette.secondary, color, this.palette.mode);
			return this;
		}

		public Builder paletteMode(PaletteMode mode) {
			this.palette = new Palette(this.palette.primary, this.palette.secondary, this.palette.core, mode);
			return this;
		}

		public Builder style(int oneBasedLayer, Identifier styleId) {
			// The layer number is clamped as in Layers.style. A new Layers is built, so sanitizing
			// runs again and the current count is kept.
			int index = Math.clamp(oneBasedLayer, 1, 3) - 1;
			List<Identifier> styles = new ArrayList<>(this.layers.styleIds);
			while (styles.size() <= index) {
				styles.add(styles.getLast());
			}
			styles.set(index, styleId);
			this.layers = new Layers(styles, this.layers.count);
			return this;
		}

		public Builder layers(int count) {
			// Keeps the current styles. Layers clamps the count to 1..3, so layers(0) gives 1.
			this.layers = new Layers(this.layers.styleIds, count);
			return this;
		}

		public Builder motion(MotionStyle style, double speed) {
			// Changes only style and speed, and the pulse and distortion settings are carried
			// over.
			this.motion = new Motion(style, speed, this.motion.pulseSpeed, this.motion.pulseIntensity, this.motion.distortionSpeed, this.motion.distortionIntensity);
			return this;
		}

		public Builder pulse(double speed, double intensity) {
			this.motion = new Motion(this.motion.style, this.motion.speed, speed, intensity, this.motion.distortionSpeed, this.motion.distortionIntensity);
			return this;
		}

		public Builder distortion(double speed, double intensity) {
			this.motion = new Motion(this.motion.style, this.motion.speed, this.motion.pulseSpeed, this.motion.pulseIntensity, speed, intensity);
			return this;
		}

		public Builder material(Material value) {
			this.material = Objects.requireNonNullElse(value, Material.defaults());
			return this;
		}

		public Builder exposure(double value) {
			this.material = new Material(value, this.material.contrast, this.material.interiorFill, this.material.edgeIntensity, this.material.edgeWidth, this.material.glowIntensity, this.material.glowSoftness, this.material.glowRadius);
			return this;
		}

		public Builder contrast(double value) {
			this.material = new Material(this.material.exposure, value, this.material.interiorFill, this.material.edgeIntensity, this.material.edgeWidth, this.material.glowIntensity, this.material.glowSoftness, this.material.glowRadius);
			return this;
		}

		public Builder interiorFill(double value) {
			this.material = new Material(this.material.exposure, this.material.contrast, value, this.material.edgeIntensity, this.material.edgeWidth, this.material.glowIntensity, this.material.glowSoftness, this.material.glowRadius);
			return this;
		}

		public Builder glow(double intensity, double softness) {
			// Keeps the current glow radius. The single-field glow setters below all route through
			// the three-argument form.
			return this.glow(intensity, softness, this.material.glowRadius);
		}

		public Builder glow(double intensity, double softness, double radius) {
			this.material = new Material(this.material.exposure, this.material.contrast, this.material.interiorFill, this.material.edgeIntensity, this.material.edgeWidth, intensity, softness, radius);
			return this;
		}

		public Builder glowIntensity(double value) {
			return this.glow(value, this.material.glowSoftness, this.material.glowRadius);
		}

		public Builder glowSoftness(double value) {
			return this.glow(this.material.glowIntensity, value, this.material.glowRadius);
		}

		public Builder glowRadius(double value) {
			return this.glow(this.material.glowIntensity, this.material.glowSoftness, value);
		}

		public Builder outline(double intensity, double width) {
			// Sets edgeIntensity and edgeWidth together. outlineIntensity and outlineWidth each
			// pass the other current value back through here.
			this.material = new Material(this.material.exposure, this.material.contrast, this.material.interiorFill, intensity, width, this.material.glowIntensity, this.material.glowSoftness, this.material.glowRadius);
			return this;
		}

		public Builder outlineIntensity(double value) {
			return this.outline(value, this.material.edgeWidth);
		}

		public Builder outlineWidth(double value) {
			return this.outline(this.material.edgeIntensity, value);
		}

		public Builder sparkle(boolean enabled, double intensity, double density, double size, double speed) {
			// Field-level sparkle setters rebuild through this method, so each of them also
			// re-runs the Sparkle clamps.
			this.sparkle = new Sparkle(enabled, intensity, density, size, speed);
			return this;
		}

		public Builder sparkle(Sparkle value) {
			this.sparkle = Objects.requireNonNullElse(value, Sparkle.defaults());
			return this;
		}

		public Builder sparkleEnabled(boolean value) {
			return this.sparkle(value, this.sparkle.intensity, this.sparkle.density, this.sparkle.size, this.sparkle.speed);
		}

		public Builder sparkleIntensity(double value) {
			return this.sparkle(this.sparkle.enabled, value, this.sparkle.density, this.sparkle.size, this.sparkle.speed);
		}

		public Builder sparkleDensity(double value) {
			return this.sparkle(this.sparkle.enabled, this.sparkle.intensity, value, this.sparkle.size, this.sparkle.speed);
		}

		public Builder sparkleSize(double value) {
			return this.sparkle(this.sparkle.enabled, this.sparkle.intensity, this.sparkle.density, value, this.sparkle.speed);
		}

		public Builder sparkleSpeed(double value) {
			return this.sparkle(this.sparkle.enabled, this.sparkle.intensity, this.sparkle.density, this.sparkle.size, value);
		}

		public Builder light(boolean enabled, double intensity, double radius) {
			// The lightEnabled, lightIntensity and lightRadius setters call this with the other
			// two current values.
			this.light = new VisualLight(enabled, intensity, radius);
			return this;
		}

		public Builder light(VisualLight value) {
			this.light = Objects.requireNonNullElse(value, VisualLight.defaults());
			return this;
		}

		public Builder lightEnabled(boolean value) {
			return this.light(value, this.light.intensity, this.light.radius);
		}

		public Builder lightIntensity(double value) {
			return this.light(this.light.enabled, value, this.light.radius);
		}

		public Builder lightRadius(double value) {
			return this.light(this.light.enabled, this.light.intensity, value);
		}

		public Builder patternSize(PatternSize value) {
			this.patternSize = Objects.requireNonNullElse(value, PatternSize.defaults());
			return this;
		}

		public Builder patternStarsMin(double value) {
			// The current min is the fallback, so a NaN argument leaves it unchanged. Raising min
			// above max pulls max up with it: min 0.3, max 1.0, call 1.5 gives 1.5 and 1.5.
			value = ReiatsuVisualProfile.finiteClamp(value, PatternSize.MIN, PatternSize.MAX, this.patternSize.starsMin);
			return this.patternSize(new PatternSize(value, Math.max(value, this.patternSize.starsMax), this.patternSize.energyMin, this.patternSize.energyMax, this.patternSize.ripplesMin, this.patternSize.ripplesMax));
		}

		public Builder patternStarsMax(double value) {
			// Lowering max below min pulls min down with it: min 0.3, call 0.2 gives 0.2 and 0.2.
			// A NaN argument keeps the current max.
			value = ReiatsuVisualProfile.finiteClamp(value, PatternSize.MIN, PatternSize.MAX, this.patternSize.starsMax);
			return this.patternSize(new PatternSize(Math.min(value, this.patternSize.starsMin), value, this.patternSize.energyMin, this.patternSize.energyMax, this.patternSize.ripplesMin, this.patternSize.ripplesMax));
		}

		public Builder patternEnergyMin(double value) {
			// Same rule as the stars pair, applied to the energy pair. Ripples follow the same
			// pattern below.
			value = ReiatsuVisualProfile.finiteClamp(value, PatternSize.MIN, PatternSize.MAX, this.patternSize.energyMin);
			return this.patternSize(new PatternSize(this.patternSize.starsMin, this.patternSize.starsMax, value, Math.max(value, this.patternSize.energyMax), this.patternSize.ripplesMin, this.patternSize.ripplesMax));
		}

		public Builder patternEnergyMax(double value) {
			value = ReiatsuVisualProfile.finiteClamp(value, PatternSize.MIN, PatternSize.MAX, this.patternSize.energyMax);
			return this.patternSize(new PatternSize(this.patternSize.starsMin, this.patternSize.starsMax, Math.min(value, this.patternSize.energyMin), value, this.patternSize.ripplesMin, this.patternSize.ripplesMax));
		}

		public Builder patternRipplesMin(double value) {
			value = ReiatsuVisualProfile.finiteClamp(value, PatternSize.MIN, PatternSize.MAX, this.patternSize.ripplesMin);
			return this.patternSize(new PatternSize(this.patternSize.starsMin, this.patternSize.starsMax, this.patternSize.energyMin, this.patternSize.energyMax, value, Math.max(value, this.patternSize.ripplesMax)));
		}

		public Builder patternRipplesMax(double value) {
			value = ReiatsuVisualProfile.finiteClamp(value, PatternSize.MIN, PatternSize.MAX, this.patternSize.ripplesMax);
			return this.patternSize(new PatternSize(this.patternSize.starsMin, this.patternSize.starsMax, this.patternSize.energyMin, this.patternSize.energyMax, Math.min(value, this.patternSize.ripplesMin), value));
		}

		public ReiatsuVisualProfile build() {
			// The version passed here is overwritten by the compact constructor anyway. Each call
			// returns a new profile that shares the builder's current parts.
			return new ReiatsuVisualProfile(CURRENT_VERSION, this.palette, this.layers, this.motion, this.material, this.sparkle, this.light, this.patternSize);
		}
	}

	/** Clamps {@code value} into [min, max], or returns {@code fallback} for NaN and infinities. */
	static double finiteClamp(double value, double min, double max, double fallback) {
		// The fallback is returned without clamping, so callers pass one already inside [min,
		// max]. Example: (NaN, 0, 8, 0.9) gives 0.9, and (10, 0, 8, 0.9) gives 8.
		return Double.isFinite(value) ? Math.clamp(value, min, max) : fallback;
	}
}
