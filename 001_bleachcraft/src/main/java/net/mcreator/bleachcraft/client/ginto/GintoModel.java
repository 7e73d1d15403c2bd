package net.mcreator.bleachcraft.client.ginto;

import com.geckolib.cache.model.GeoBone;

import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuShaderDescriptor;
import net.mcreator.bleachcraft.client.vfx.GeckoMaterialLayers;
import net.minecraft.resources.Identifier;

/**
 * One Ginto VFX model: geometry, texture, optional glow and reiatsu mask under
 * {@code textures/vfx/}, plus the per-bone material mode classifier.
 */
public final class GintoModel {

	private final String name;
	private final Identifier model, texture, glow, reiatsuMask;
	private final ReiatsuShaderDescriptor reiatsuDescriptor;
	private final GeckoMaterialLayers.Mode defaultMode;
	private final Map<String, GeckoMaterialLayers.Mode> prefixes;
	private final Set<GeckoMaterialLayers.Mode> layers;
	/**
	 * Keyed by bone name alone, so two bones with the same name but different parents share the
	 * first result computed.
	 */
	private final Map<String, GeckoMaterialLayers.Mode> cache = new ConcurrentHashMap<>();

	/**
	 * Without a reiatsu mask or descriptor.
	 *
	 * @param prefixes bone-name prefix -> mode; first match wins.
	 */
	private GintoModel(String name,
					   String geo,
					   String texture,
					   String glow,
					   GeckoMaterialLayers.Mode defaultMode,
					   Map<String, GeckoMaterialLayers.Mode> prefixes,
					   Set<GeckoMaterialLayers.Mode> layers) {
		// Without a mask or descriptor, the copy later gets the default spirit bow descriptor.
		this(name, geo, texture, glow, null, null, defaultMode, prefixes, layers);
	}

	private GintoModel(String name, String geo, String texture, String glow,
					   String reiatsuMask, ReiatsuShaderDescriptor reiatsuDescriptor,
					   GeckoMaterialLayers.Mode defaultMode,
					   Map<String, GeckoMaterialLayers.Mode> prefixes,
					   Set<GeckoMaterialLayers.Mode> layers) {
		this.name = name;
		this.reiatsuDescriptor = reiatsuDescriptor;
		this.reiatsuMask = reiatsuMask == null ? null
				: Identifier.fromNamespaceAndPath("bleachcraft", "textures/vfx/" + reiatsuMask + ".png");
		this.model = Identifier.fromNamespaceAndPath("bleachcraft", geo);
		this.texture = Identifier.fromNamespaceAndPath("bleachcraft", "textures/vfx/" + texture + ".png");
		this.glow = glow == null ? null
				: Identifier.fromNamespaceAndPath("bleachcraft", "textures/vfx/" + glow + ".png");
		this.defaultMode = defaultMode;
		// Copied into a LinkedHashMap so rule order follows the caller's map. With Map.of that
		// order is unspecified, so overlapping rules should not depend on it.
		this.prefixes = Collections.unmodifiableMap(new LinkedHashMap<>(prefixes));
		// EnumSet.copyOf throws on an empty set that is not an EnumSet, so at least one layer is
		// required.
		this.layers = Collections.unmodifiableSet(EnumSet.copyOf(layers));
	}

	/**
	 * A model whose geometry and texture share its name.
	 */
	public static GintoModel of(String name, String glow, GeckoMaterialLayers.Mode defaultMode,
								Map<String, GeckoMaterialLayers.Mode> prefixes,
								Set<GeckoMaterialLayers.Mode> layers) {
		return new GintoModel(name, name, name, glow, defaultMode, prefixes, layers);
	}

	/**
	 * A model with its own name but separately named geometry and texture.
	 */
	public static GintoModel variant(String name, String geo, String texture, String glow,
			GeckoMaterialLayers.Mode defaultMode, Map<String, GeckoMaterialLayers.Mode> prefixes,
			Set<GeckoMaterialLayers.Mode> layers) {
		return new GintoModel(name, geo, texture, glow, defaultMode, prefixes, layers);
	}

	/**
	 * Copy of this model with the given reiatsu mask texture (a name under {@code textures/vfx/}).
	 */
	public GintoModel withReiatsuMask(String textureName) {
		return copy(textureName, reiatsuDescriptor);
	}

	/**
	 * Copy of this model with the given reiatsu shader descriptor.
	 */
	public GintoModel withReiatsuDescriptor(ReiatsuShaderDescriptor descriptor) {
		// The mask is stored as a full Identifier, so it is turned back into a bare name before
		// rebuilding.
		return copy(reiatsuMask == null ? null : vfxName(reiatsuMask), descriptor);
	}

	private GintoModel copy(String mask, ReiatsuShaderDescriptor descriptor) {
		// The geometry path is passed through as is, because the constructor adds no folder prefix
		// to geo.
		return new GintoModel(name, model.getPath(), vfxName(texture),
				glow == null ? null : vfxName(glow), mask, descriptor,
				defaultMode, prefixes, layers);
	}

	private static String vfxName(Identifier id) {
		// Reverses the constructor's path building. Example: "textures/vfx/heizen_block.png"
		// becomes "heizen_block".
		return id.getPath().replace("textures/vfx/", "").replace(".png", "");
	}

	public Identifier reiatsuMask() {
		return reiatsuMask;
	}

	public ReiatsuShaderDescriptor reiatsuDescriptor() {
		return reiatsuDescriptor == null
				? ReiatsuShaderDescriptor.defaultSpiritBow()
				: reiatsuDescriptor;
	}

	public String name() {
		return name;
	}

	public Identifier model() {
		return model;
	}

	public Identifier texture() {
		return texture;
	}

	/** {@code null} when the model has no glow texture. */
	public Identifier glow() {
		return glow;
	}

	public GeckoMaterialLayers.Mode defaultMode() {
		return defaultMode;
	}

	/** Bone-name prefix -> mode rules, in priority order (a leading star makes a suffix rule). */
	public Map<String, GeckoMaterialLayers.Mode> prefixes() {
		return prefixes;
	}

	public Set<GeckoMaterialLayers.Mode> layers() {
		return layers;
	}

	/**
	 * The mode of the nearest bone, from this one up through its parents, whose name a
	 * rule matches; the default mode if none does. Cached by bone name.
	 */
	public GeckoMaterialLayers.Mode modeOf(GeoBone bone) {
		return cache.computeIfAbsent(bone.name(), k -> {
			// Walks up from the bone to its ancestors. The first name any rule matches decides the
			// mode.
			for (GeoBone b = bone; b != null; b = b.parent()) {
				GeckoMaterialLayers.Mode m = prefixMode(b.name());
				if (m != null) return m;
			}
			return defaultMode;
		});
	}

	/**
	 * The mode of the first rule matching this bone name itself, or {@code null}.
	 */
	public GeckoMaterialLayers.Mode prefixMode(String boneName) {
		for (var rule : prefixes.entrySet()) {
			String key = rule.getKey();
			// Example: rule "*_glow" matches "arm_glow", and rule "lit_" matches "lit_core".
			if (key.startsWith("*") ? boneName.endsWith(key.substring(1)) : boneName.startsWith(key)) {
				return rule.getValue();
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return name;
	}
}
