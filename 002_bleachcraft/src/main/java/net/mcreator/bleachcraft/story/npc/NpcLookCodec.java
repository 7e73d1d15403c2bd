/*
 * Flattens an `NpcLook` into one string by joining its fields in a fixed order with `SEP`. The
 * worn list is joined internally with `LIST` and occupies field 19. `decode` reads the fields back
 * by index. Any parse failure yields `PocNpcs.KENJI_LOOK` instead of an exception.
 */
package net.mcreator.bleachcraft.story.npc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.mcreator.bleachcraft.story.maiden.Maiden;
import net.mcreator.bleachcraft.story.npc.human.PocNpcs;

public final class NpcLookCodec {

	private static final String SEP = "\u001F";
	private static final String LIST = "\u001E";

	private NpcLookCodec() {
	}

	public static String encode(NpcLook look) {
		// This field order is the index contract with `decode`; new fields must be appended at the
		// end to keep older strings readable.
		return String.join(SEP,
				bit(look.female()),
				toText(look.hair()), toText(look.hairRgb()),
				toText(look.eyes()), toText(look.eyeRgb()),
				toText(look.mouth()),
				toText(look.marking()), Double.toString(look.markingSize()),
				toText(look.skinRgb()),
				look.gear(),
				look.weapon().name(),
				look.race(),
				look.rank(),
				toText(look.hole()), toText(look.mask()),
				toText(look.reiatsuRgb()),
				toText(look.sheatheBaseRgb()), toText(look.sheatheHighlightRgb()), toText(look.sheatheWrapRgb()),
				String.join(LIST, look.worn()),
				toText(look.wornStage()),
				toText(look.squad()),
				bit(look.backBow()));
	}

	public static NpcLook decode(String encoded) {
		try {
			// The -1 limit keeps trailing empty fields, so an empty rank or worn list still
			// occupies its index.
			String[] field = encoded.split(SEP, -1);
			// An empty field 19 means no worn entries, not a list holding one empty string.
			List<String> worn = field[19].isEmpty() ? List.of() : new ArrayList<>(Arrays.asList(field[19].split(LIST, -1)));
			return new NpcLook(
					"1".equals(field[0]),
					toInt(field[1]), toInt(field[2]),
					toInt(field[3]), toInt(field[4]),
					toInt(field[5]),
					toInt(field[6]), Double.parseDouble(field[7]),
					toInt(field[8]),
					field[9],
					Maiden.Look.Weapon.valueOf(field[10]),
					field[11],
					field[12],
					toInt(field[13]), toInt(field[14]),
					toInt(field[15]),
					toInt(field[16]), toInt(field[17]), toInt(field[18]),
					worn,
					toInt(field[20]),
					toInt(field[21]),
					field.length > 22 && "1".equals(field[22]));
		} catch (RuntimeException corrupt) {
			return PocNpcs.KENJI_LOOK;
		}
	}

	private static String bit(boolean value) {
		return value ? "1" : "0";
	}

	private static String toText(int value) {
		return Integer.toString(value);
	}

	private static int toInt(String value) {
		return Integer.parseInt(value);
	}

}
