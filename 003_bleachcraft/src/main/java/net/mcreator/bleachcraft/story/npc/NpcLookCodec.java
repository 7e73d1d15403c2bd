package net.mcreator.bleachcraft.story.npc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.mcreator.bleachcraft.story.maiden.Maiden;
import net.mcreator.bleachcraft.story.npc.human.PocNpcs;

/**
 * The flat string form of {@link NpcLook}: one string of separator-joined fields, in a fixed order.
 * A string that does not parse as a full look decodes to a fallback look.
 */
public final class NpcLookCodec {
	/** Field separator, a control character. */
	private static final String SEP = "\u001F";

	/** Sub-list separator for the worn list. */
	private static final String LIST = "\u001E";

	private NpcLookCodec() {
	}

	/** Flattens every field into one string. */
	public static String encode(NpcLook look) {
		// The field order here must match the indexes read back in decode; adding or moving a
		// field changes both.
		return String.join(SEP,
				flag(look.female()), intText(look.hair()), intText(look.hairRgb()),
				intText(look.eyes()), intText(look.eyeRgb()),
				intText(look.mouth()), intText(look.marking()), Double.toString(look.markingSize()),
				intText(look.skinRgb()), look.gear(), look.weapon().name(),
				look.race(), look.rank(), intText(look.hole()), intText(look.mask()),
				intText(look.reiatsuRgb()),
				intText(look.sheatheBaseRgb()), intText(look.sheatheHighlightRgb()),
				intText(look.sheatheWrapRgb()),
				String.join(LIST, look.worn()),
				intText(look.wornStage()), intText(look.squad()));
	}

	/**
	 * Parses a string back to the look. A missing or malformed field makes the whole string fall back
	 * to the default look.
	 */
	public static net.mcreator.bleachcraft.story.npc.NpcLook decode(String s) {
		try {
			// The limit -1 keeps trailing empty fields, so an empty last slot still yields all 22
			// entries instead of shortening the array.
			String[] f = s.split(SEP, -1);
			// An empty worn slot means an empty list, not a list holding one empty string; a
			// mutable copy is made otherwise.
			List<String> worn = f[19].isEmpty() ? List.of() : new ArrayList<>(Arrays.asList(f[19].split(LIST, -1)));
			return new net.mcreator.bleachcraft.story.npc.NpcLook(
					"1".equals(f[0]), parse(f[1]), parse(f[2]), parse(f[3]), parse(f[4]),
					parse(f[5]), parse(f[6]), Double.parseDouble(f[7]), parse(f[8]), f[9],
					Maiden.Look.Weapon.valueOf(f[10]), f[11], f[12],
					parse(f[13]), parse(f[14]), parse(f[15]),
					parse(f[16]), parse(f[17]), parse(f[18]),
					worn, parse(f[20]), parse(f[21]));
		} catch (RuntimeException couldNotParse) {
			// Any failure, including a short array, a bad number or an unknown weapon name, lands
			// here rather than reaching the caller.
			return PocNpcs.KENJI_LOOK;
		}
	}

	/** {@code 1}/{@code 0} for a flag. */
	private static String flag(boolean on) {
		return on ? "1" : "0";
	}

	/** The int as text, for one slot of the flat record. */
	private static String intText(int value) {
		return Integer.toString(value);
	}

	/** Reads a slot back to its int. */
	private static int parse(String slot) {
		return Integer.parseInt(slot);
	}
}
