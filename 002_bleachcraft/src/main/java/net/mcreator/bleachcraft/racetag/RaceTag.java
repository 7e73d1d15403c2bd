package net.mcreator.bleachcraft.racetag;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.RaceStateResolver;
import net.mcreator.bleachcraft.ability.cero.CeroSkills;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.Identifier;

/**
 * The race tag shown before a player's name. Each tag is drawn from glyphs of the race tag font
 * (codepoint = base + enum ordinal), so the enum order must match the font art.
 *
 * <p>Each tag carries its own palette: a {@link #chat} color, a bright {@link #light}, a
 * {@link #mid} tint and a dark {@link #deep} tone.
 *
 * <p>The server resolves each player's tag ({@link #of}) and sends it to clients in a
 * {@link RaceRosterPayload}.
 */
public enum RaceTag {
	/**
	 * Declaration order is both the glyph offset and the byte sent in RaceRosterPayload.
	 * Reordering or inserting changes which art each tag draws and how received bytes map, so
	 * append new tags only, with matching font glyphs.
	 */
	SHINIGAMI("Shinigami", 0xF69C40, 0xFFD6A0, 0xF49638, 0x8A4812),
	VIZARD("Vizard", 0xF06840, 0xFFBEAA, 0xE85C34, 0x6E1E0E),
	HOLLOW("Hollow", 0xF0405C, 0xFFACBA, 0xD62848, 0x60081E),
	ARRANCAR("Arrancar", 0xB692FF, 0xDECEFF, 0x9E76F4, 0x40247A),
	QUINCY("Quincy", 0x2CC8F8, 0xB0F0FF, 0x2CC8F8, 0x0E68AA),
	/**
	 * FULLBRINGER and LOST_SOUL share light, mid and deep; only their chat color differs.
	 */
	FULLBRINGER("Fullbringer", 0xC4CAD4, 0xD6DCE4, 0x96A0AA, 0x464C58),
	/** The fallback for players without a race. */
	LOST_SOUL("Lost Soul", 0xA0A8B4, 0xD6DCE4, 0x96A0AA, 0x464C58);

	/** The font holding the tag art. */
	public static final FontDescription.Resource FONT =
			new FontDescription.Resource(Identifier.fromNamespaceAndPath("bleachcraft", "race_tag"));

	/** Base codepoints of the word and bracketed glyphs (codepoint = base + enum ordinal). */
	private static final int WORD = 0xE200;
	/**
	 * The bracketed base sits 0x10 above the word base, so at most 16 tags fit before word glyphs
	 * run into bracketed ones. For example, LOST_SOUL (ordinal 6) draws word 0xE206 and bracketed
	 * 0xE216.
	 */
	private static final int BRACKETED = 0xE210;

	/** White styling in the tag font for the tag glyphs. */
	private static final Style ART = Style.EMPTY.withFont(FONT).withColor(TextColor.fromRgb(0xFFFFFF));

	/** The player name and the chat separator colors. */
	public static final int NAME = 0xFFFFFF;
	public static final int SEPARATOR = 0xAAAAAA;
	/** Color given to message parts that have no color of their own. */
	public static final int MESSAGE = 0xFFFFFF;

	public final String label;
	public final int chat;
	/** Bright tint. */
	public final int light;
	/** Middle tint. */
	public final int mid;
	/** Dark tone. */
	public final int deep;

	RaceTag(String label, int chat, int light, int mid, int deep) {
		this.label = label;
		this.chat = chat;
		this.light = light;
		this.mid = mid;
		this.deep = deep;
	}

	/**
	 * The column this tag shows under: Vizard folds into Shinigami and Arrancar into Hollow; every
	 * other tag is its own column.
	 */
	public RaceTag column() {
		return switch (this) {
			case VIZARD -> SHINIGAMI;
			case ARRANCAR -> HOLLOW;
			default -> this;
		};
	}

	/** The bare race word glyph. */
	public MutableComponent word() { return art(WORD + ordinal()); }

	/** The bracketed tag glyph. */
	public MutableComponent bracketed() { return art(BRACKETED + ordinal()); }

	private static MutableComponent art(int codepoint) {
		// These codepoints are in the Basic Multilingual Plane private use area, so toChars yields
		// one char.
		return Component.literal(new String(Character.toChars(codepoint))).withStyle(ART);
	}

	/** The chat head for a player: the bracketed tag, a space, then the white player name. */
	public MutableComponent chatHead(Component name) {
		// An empty root holds the parts as siblings, so the tag font stays on the glyph alone. The
		// name is forced white over any color it carries.
		return Component.empty()
				.append(bracketed())
				.append(Component.literal(" ").withStyle(Style.EMPTY.withColor(TextColor.fromRgb(NAME))))
				.append(name.copy().withStyle(Style.EMPTY.withColor(TextColor.fromRgb(NAME))));
	}

	/**
	 * A full chat line: the chat head, a gray {@code ": "}, then the message. Message parts without
	 * a color of their own are colored {@link #MESSAGE}.
	 */
	public MutableComponent chatLine(Component name, Component message) {
		return chatHead(name)
				.append(Component.literal(": ").withStyle(Style.EMPTY.withColor(TextColor.fromRgb(SEPARATOR))))
				.append(message.copy().withStyle(s -> s.getColor() == null
						? s.withColor(TextColor.fromRgb(MESSAGE)) : s));
	}

	/**
	 * Resolve a player's tag from their stored variables via their effective race. A Shinigami that
	 * counts as a Vizard shows as VIZARD; anything unrecognised falls back to LOST_SOUL.
	 */
	public static RaceTag of(BleachcraftModVariables.PlayerVariables vars) {
		if (vars == null) return LOST_SOUL;
		String race = RaceStateResolver.resolveEffectiveRace(vars.Race, vars.Rank, vars.ArrancarStage);
		// A null race would throw here, so the resolver must return non-null. Matching is exact
		// and case-sensitive.
		return switch (race) {
			// Only the shinigami branch consults isVizard; a resolved "vizard" maps straight to
			// VIZARD.
			case "shinigami" -> CeroSkills.isVizard(vars) ? VIZARD : SHINIGAMI;
			case "vizard" -> VIZARD;
			case "hollow" -> HOLLOW;
			case "arrancar" -> ARRANCAR;
			case "fullbringer" -> FULLBRINGER;
			case "quincy" -> QUINCY;
			default -> LOST_SOUL;
		};
	}

	/** Resolve a tag from the wire ordinal, defaulting to LOST_SOUL for any out-of-range value. */
	public static RaceTag byOrdinal(int ordinal) {
		RaceTag[] all = values();
		return ordinal >= 0 && ordinal < all.length ? all[ordinal] : LOST_SOUL;
	}
}
