package net.mcreator.bleachcraft.client.render.zanpakuto;

import java.util.Locale;
import java.util.Map;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.zanpakuto.ZangetsuSwordModels;
import net.mcreator.bleachcraft.zanpakuto.ZanpakutoVisualState;
import net.minecraft.resources.Identifier;

/**
 * Client material policy for the first-party held Zanpakuto families.
 *
 * <p>Selects the PNG texture for each model part and the tint to draw it with: either a
 * brightened version of the user's colour, no tint, or an exact palette recolor.</p>
 */
public final class ZanpakutoMaterialResolver {

	/** Tintable texture used for Zanpakuto drawn with the katana model. */
	public static final Identifier DEFAULT_KATANA_TEXTURE =
			id("textures/items/customizable_zanpakutokatana_default.png");

	private static final Map<String, Identifier> GREATSWORD_TEXTURES =
			Map.of(
					"bork", id("textures/items/greatsword_bork.png"),
					"moonlight", id("textures/items/greatsword_moonlight.png"),
					"bloodstone", id("textures/items/greatsword_bloodstone.png"),
					"wyld", id("textures/items/greatsword_wyld.png"),
					"scarlet", id("textures/items/greatsword_scarlet.png"),
					"starscourge", id("textures/items/greatsword_starscourge.png"),
					"ichigo", id("textures/items/greatsword_ichigo_sealed.png"),
					"zangetsu", id("textures/items/greatsword_zangetsu.png"));

	private ZanpakutoMaterialResolver() {
	}

	public record Material(Identifier texture, int argbColor) {
		public Material {
			if (texture == null)
				throw new IllegalArgumentException("texture cannot be null");
		}
	}

	public static Material resolve(ZanpakutoVisualState visual, ZanpakutoPartKind part,
			String authoredRoot) {
		// The authored root must name the same part kind, so a mismatched root/part pair yields no
		// material.
		if (visual == null || part == null || authoredRoot == null
				|| ZanpakutoPartKind.fromRoot(authoredRoot) != part) {
			return null;
		}
		int rgb = colorFor(visual, part) & 0xffffff;

		// False Zangetsu uses its own untinted texture for every part.
		if (ZangetsuSwordModels.isFalseZangetsu(visual))
			return new Material(ZangetsuSwordModels.FALSE_ZANGETSU_TEXTURE, -1);

		if (!visual.usesGreatswordModel())
			return new Material(DEFAULT_KATANA_TEXTURE, boostedArgb(rgb));

		String base = greatswordBaseFromRoot(authoredRoot);
		// A base encoded in the root name takes precedence over the visual state's base.
		if (base.isEmpty())
			base = normalizeBase(visual.greatswordBase());
		var texture = GREATSWORD_TEXTURES.get(base);
		// Unknown bases return null rather than falling back to a default texture.
		if (texture == null)
			return null;

		if ("zangetsu".equals(base))
			return new Material(texture, -1);
		// The Bloodstone handle is drawn untinted and unrecoloured, since targetsFor covers only
		// its guard and blade.
		if ("bloodstone".equals(base) && part == ZanpakutoPartKind.HANDLE)
			return new Material(texture, -1);
		// Bloodstone/Starscourge recolor exact palette pixels instead of tinting the whole texture.
		if (ZanpakutoDynamicTextureCache.targetsFor(base, part) != null)
			return new Material(ZanpakutoDynamicTextureCache.resolve(texture, base, part, rgb), -1);
		return new Material(texture, boostedArgb(rgb));
	}

	public static Identifier textureForGreatswordBase(String base) {
		return GREATSWORD_TEXTURES.get(normalizeBase(base));
	}

	public static void clearDynamicTextures() {
		ZanpakutoDynamicTextureCache.clear();
	}

	static int colorFor(ZanpakutoVisualState visual, ZanpakutoPartKind part) {
		return switch (part) {
		case GUARD -> visual.guardColor();
		case HANDLE -> visual.handleColor();
		case BLADE -> visual.bladeColor();
		};
	}

	/** Lifts each channel of the #RRGGBB colour to a small floor and returns it as opaque ARGB. */
	static int boostedArgb(int rgb) {
		int red = boosted((rgb >> 16) & 0xff);
		int green = boosted((rgb >> 8) & 0xff);
		int blue = boosted(rgb & 0xff);
		return 0xff000000 | (red << 16) | (green << 8) | blue;
	}

	static String greatswordBaseFromRoot(String authoredRoot) {
		String canonical = ZanpakutoPartKind.canonicalRoot(authoredRoot);
		ZanpakutoPartKind part = ZanpakutoPartKind.fromRoot(canonical);
		if (part == null)
			return "";
		// Assumes canonicalRoot ends in "_" plus the part name, as fromRoot accepted it; the
		// suffix is stripped to leave the base.
		String suffix = "_" + part.serializedName();
		String base = canonical.substring(0, canonical.length() - suffix.length());
		return normalizeBase(base);
	}

	static String normalizeBase(String raw) {
		String base = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
		// Aliases collapse to the keys of GREATSWORD_TEXTURES; anything else becomes "", which has
		// no texture.
		return switch (base) {
		case "bork", "moonlight", "bloodstone", "wyld", "scarlet", "starscourge" -> base;
		case "greatsword_sealed", "ichigo_sealed", "ichigo" -> "ichigo";
		case "zangetsu", "zangetsu_shikai", "shikai_zangetsu" -> "zangetsu";
		default -> "";
		};
	}

	private static int boosted(int channel) {
		float r = (channel & 0xff) / 255.0F;
		return Math.round(255.0F * (0.06F + r * 0.94F));
	}

	private static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath(BleachcraftMod.MODID, path);
	}
}
