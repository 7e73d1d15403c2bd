package net.mcreator.bleachcraft.story.npc.human;

import java.util.List;
import java.util.Random;
import java.util.random.RandomGenerator;

import net.mcreator.bleachcraft.customization.HumanoidAppearanceCatalog;
import net.mcreator.bleachcraft.story.maiden.Maiden;
import net.mcreator.bleachcraft.story.npc.NpcLook;
import net.mcreator.bleachcraft.story.npc.StoryNpcDefinition;
import net.mcreator.bleachcraft.zanpakuto.CustomZanpakutoData;

import org.jspecify.annotations.Nullable;

/**
 * Generator for race-carrying humanoid NPCs.
 *
 * <p>The archetype defines race and side; the seed rolls the individual around it: gender,
 * hair, eyes, gear, name and (for armed archetypes) a katana drawn from the shared pools of
 * {@link CustomZanpakutoData}. Every roll comes from a stream derived from the seed, so the
 * same seed always yields the same identity.</p>
 */
public final class RaceNpcGenerator {
	/**
	 * Static entry points only; every roll is derived from the archetype and seed passed in.
	 */
	private RaceNpcGenerator() {}

	/** The sword an armed NPC carries: its fittings and their colours. */
	public record Katana(String guard, String handle, int guardRgb, int handleRgb, int bladeRgb) {
	}

	/** The fixed rolls of one NPC seed. */
	public record Identity(
			RaceNpcArchetype archetype,
			long seed,
			NpcLook look,
			@Nullable Katana katana, // null when unarmed or named
			String given,
			String surname,
			String displayName,
			StoryNpcDefinition definition
	) {
		/** The division this NPC serves in, or 0. */
		public int squad() {
			return look.squad();
		}
	}

	public static Identity generate(RaceNpcArchetype archetype, long seed) {
		ShinigamiKit mission = archetype.kit();
		// Named kits skip the rolls and use their authored identity
		if (mission != null && mission.named() != null) {
			return named(archetype, seed, mission.named());
		}
		// The order of draws on this stream is part of every seed's identity. Inserting, removing
		// or reordering a draw changes all later traits for existing seeds.
		RandomGenerator look = stream(seed, archetype, LOOK);
		boolean female = look.nextDouble() < FEMALE_SHARE;
		int hair = pick(look, enabledHair(female));
		int hairColour = hairColour(look, archetype);
		int eyeType = HumanoidAppearanceCatalog.randomEyeType(look);
		// nextDouble runs before the plus check, so plus souls still use up this draw. That keeps
		// the draws after it at the same position for every archetype.
		int eyeColour = look.nextDouble() < UNUSUAL_EYE_CHANCE && !archetype.plus()
				? pick(look, UNUSUAL_EYES) : pick(look, NATURAL_EYES);
		int mouth = HumanoidAppearanceCatalog.randomMouthType(look);
		int marking = HumanoidAppearanceCatalog.randomMarkingOrNone(look, MARKING_CHANCE);
		// Index 0 to 5 into the selectable skin palettes.
		HumanoidAppearanceCatalog.Rgb skin = HumanoidAppearanceCatalog.selectableSkinPalette(look.nextInt(6));

		Katana katana = null;
		int sheathBase = -1;
		int sheathHighlight = -1;
		int sheathWrap = -1;
		// Weapon rolls use their own stream, so being armed never shifts the look, gear or name
		// draws. Unarmed NPCs keep a null katana and -1 for the three sheath colours.
		if (archetype.armed()) {
			RandomGenerator weapon = stream(seed, archetype, WEAPON);
			katana = katana(weapon);
			sheathBase = pick(weapon, SHEATH_BASES);
			sheathHighlight = pick(weapon, SHEATH_HIGHLIGHTS);
			// The wrap copies the hilt colour 70% of the time; otherwise it comes from
			// WRAP_COLOURS.
			sheathWrap = weapon.nextDouble() < WRAP_MATCH_CHANCE ? katana.handleRgb() : pick(weapon, WRAP_COLOURS);
		}

		RaceNpcGear.Outfit outfit = RaceNpcGear.roll(RaceNpcGear.table(archetype), female,
				stream(seed, archetype, GEAR));
		ShinigamiKit kit = archetype.kit();
		// A generic lieutenant draws a division; a kit lieutenant shows his own
		int squad = switch (archetype) {
			// Draws a division from 1 to 13 on a stream of its own.
			case SHINIGAMI_LIEUTENANT -> 1 + stream(seed, archetype, SQUAD).nextInt(13);
			default -> kit != null && "Lieutenant".equals(kit.rank()) ? kit.division() : 0;
		};
		NpcLook npcLook = new NpcLook(female, hair, rgb(hairColour), eyeType, eyeColour, mouth, marking, 1.0,
				rgb(skin), outfit.encoded(),
				kit != null && kit.bowChain() ? Maiden.Look.Weapon.QUINCY_BOW : Maiden.Look.Weapon.ZANPAKUTO,
				archetype.race(), archetype.rank(), 0, 0,
				// Quincy kits dye their cloth with the kit's own palette
				kit != null && kit.isQuincy() ? kit.palette() : -1,
				sheathBase, sheathHighlight, sheathWrap,
				List.of(), 0, squad,
				// marks the NPC as a bow quincy
				kit != null && kit.bowChain());

		RandomGenerator name = stream(seed, archetype, NAME);
		// Quincy kits draw from the Quincy name pools
		boolean quincyName = kit != null && kit.isQuincy();
		String given = quincyName ? RaceNpcNames.quincyGiven(name, female) : RaceNpcNames.given(name, female);
		String surname = quincyName ? RaceNpcNames.quincySurname(name) : RaceNpcNames.surname(name);
		String title = archetype.title();
		// An empty title adds no leading space, giving "given surname".
		String displayName = (title.isEmpty() ? "" : title + " ") + given + " " + surname;

		StoryNpcDefinition definition = new StoryNpcDefinition(archetype.id(), displayName, null, archetype.kind(),
				archetype.faction(), archetype.enemy() ? -150 : 0, npcLook, StoryNpcDefinition.Body.HUMAN, null);
		return new Identity(archetype, seed, npcLook, katana, given, surname, displayName, definition);
	}

	/** An authored identity taken whole from the kit. */
	private static Identity named(RaceNpcArchetype archetype, long seed, ShinigamiKit.Named named) {
		String displayName = named.displayName();
		StoryNpcDefinition definition = new StoryNpcDefinition(archetype.id(), displayName, null, archetype.kind(),
				archetype.faction(), archetype.enemy() ? -150 : 0, named.look(), StoryNpcDefinition.Body.HUMAN, null);
		return new Identity(archetype, seed, named.look(), null, named.given(), named.surname(), displayName,
				definition);
	}

	/** Rolls the sword for one NPC seed. */
	public static Katana katana(long seed) {
		// Uses the unseated stream, and the katana is the first draw on it. The result is
		// therefore the same sword that generate gives an unseated NPC with this seed.
		return katana(stream(seed, RaceNpcArchetype.SHINIGAMI_UNSEATED, WEAPON));
	}

	static Katana katana(RandomGenerator weapon) {
		return new Katana(pick(weapon, CustomZanpakutoData.GUARD_PRESETS),
				pick(weapon, CustomZanpakutoData.HANDLE_PRESETS),
				pick(weapon, GUARD_COLOURS), pick(weapon, HILT_COLOURS), BLADE_STEEL);
	}

	static List<Integer> enabledHair(boolean female) {
		// If no listed hair type passes the catalog check, the list is empty and pick throws.
		return (female ? FEMALE_HAIR : MALE_HAIR).stream().filter(HumanoidAppearanceCatalog::isValidHairType).toList();
	}

	static int hairColour(RandomGenerator rng, RaceNpcArchetype archetype) {
		// Chance of an unnatural hair colour per archetype; plus souls always keep natural colours
		double unnaturalChance = switch (archetype) {
			case SHINIGAMI_LIEUTENANT -> 0.18;
			case SHINIGAMI_TRAINEE, SHINIGAMI_UNSEATED -> 0.12;
			case PLUS_SOUL, PLUS_CHILD -> 0.0;
			default -> 0.18;
		};
		// The chance draw is always taken, even when the chance is 0.0, so the stream stays
		// aligned.
		return rng.nextDouble() < unnaturalChance ? pick(rng, UNNATURAL_HAIR)
				: rgb(HumanoidAppearanceCatalog.randomNaturalHairColor(rng));
	}

	static RandomGenerator stream(long seed, RaceNpcArchetype archetype, long salt) {
		// The salt is multiplied before the XORs. The archetype id hash goes into the high half so
		// that the same seed differs across archetypes. The shift-and-multiply steps spread every
		// input bit across the result, so neighbouring seeds and salts give unrelated streams.
		long mixed = seed ^ salt * 0x9E3779B97F4A7C15L ^ ((long) archetype.id().hashCode() << 32);
		mixed ^= mixed >>> 30;
		mixed *= 0xBF58476D1CE4E5B9L;
		mixed ^= mixed >>> 27;
		mixed *= 0x94D049BB133111EBL;
		mixed ^= mixed >>> 31;
		return new Random(mixed);
	}

	static <T> T pick(RandomGenerator rng, List<T> pool) {
		// An empty pool throws, because nextInt(0) rejects its bound.
		return pool.get(rng.nextInt(pool.size()));
	}

	static int rgb(HumanoidAppearanceCatalog.@Nullable Rgb color) {
		// A null colour becomes 0. Each channel is masked to 8 bits before packing, for example
		// (255, 128, 0) gives 0xFF8000.
		return color == null ? 0 : ((color.red() & 0xFF) << 16) | ((color.green() & 0xFF) << 8) | (color.blue() & 0xFF);
	}

	static int rgb(int value) {
		// Keeps only the low 24 RGB bits and drops any alpha byte.
		return value & 0x00FFFFFF;
	}

	// Hair types each gender draws from, filtered by enabledHair
	static final List<Integer> MALE_HAIR = List.of(0, 1, 5, 10, 11, 12, 14, 15, 16, 17, 18, 23, 26, 27, 28, 29, 30, 32);
	static final List<Integer> FEMALE_HAIR = List.of(1, 2, 3, 8, 9, 13, 14, 19, 20, 21, 22);
	// Rare unnatural hair colours
	public static final List<Integer> UNNATURAL_HAIR = List.of(0x2B3A6B, 0x2E6E6A, 0x7A1E2E,
			0xD98BB0, 0xA493C9, 0x9FB4C8, 0xB0262C, 0x2F6B3A);

	public static final List<Integer> NATURAL_EYES = List.of(0x3B2618, 0x5A3A22, 0x7A5A2E,
			0x9A6A1E, 0x6E7680, 0x5A7088, 0x3E6AA8, 0x4E7A4A, 0x231812);
	// Rare eye colours; plus souls never draw them
	public static final List<Integer> UNUSUAL_EYES = List.of(0x7C5AA8, 0xA0282C, 0xC8A030, 0x2E9A9A);

	// Katana fittings; every blade is the same steel
	public static final List<Integer> GUARD_COLOURS = List.of(0xC9A13B, 0xB8BCC4, 0xD8C07A, 0x9DA2AA);
	public static final List<Integer> HILT_COLOURS = List.of(0x2F6B3A, 0x9E2A2B, 0x5B3A8C, 0x2B4A8C,
			0x2A7A78, 0x6A1E2E, 0x1F2A5A, 0xB0582A, 0x7A3A7A);
	public static final List<Integer> WRAP_COLOURS = List.of(0x1A1A1E, 0x1F2A4A, 0x5A1E24, 0x1F3A2A, 0xE6E2D8, 0x3E2A55);
	public static final int BLADE_STEEL = 0xD6D8DD;

	// Sheath colours
	public static final List<Integer> SHEATH_BASES = List.of(0x15151A, 0x4A1A1C, 0x1C2238, 0x3A2618, 0x2E1E2E, 0x2C3020);
	public static final List<Integer> SHEATH_HIGHLIGHTS = List.of(0xB89A55, 0xA9ADB5, 0x8C6239, 0x222226);

	static final double FEMALE_SHARE = 0.40;
	static final double MARKING_CHANCE = 0.08;
	static final double UNUSUAL_EYE_CHANCE = 0.08;
	static final double WRAP_MATCH_CHANCE = 0.70;

	// Salts naming independent streams off one seed (ASCII tags)
	static final long LOOK = 0x4C4F4F4BL;
	/**
	 * Salts must stay distinct. Changing one re-rolls that stream for every existing seed.
	 */
	static final long GEAR = 0x47454152L;
	static final long WEAPON = 0x5745414CL;
	static final long NAME = 0x4E414D45L;
	static final long SQUAD = 0x53515541L;
}
