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
 * Deterministic NPC generation: a seed plus an archetype fully determine the look, outfit, katana and name.
 * Every stream is derived from {@code (seed, archetype, part)}, so changing one part never changes another.
 */
public final class RaceNpcGenerator {
    private RaceNpcGenerator() {
    }

    /** Hair meshes eligible for male bodies. */
    static final List<Integer> MALE_HAIR = List.of(0, 1, 5, 10, 11, 12, 14, 15, 16, 17, 18, 23, 26, 27, 28, 29, 30, 32);

    /** Hair meshes eligible for female bodies. */
    static final List<Integer> FEMALE_HAIR = List.of(1, 2, 3, 8, 9, 13, 14, 19, 20, 21, 22);

    /** Unnatural hair colours, evenly weighted. */
    public static final List<Integer> UNNATURAL_HAIR = List.of(
        0x2B3A6B, 0x2E6E6A, 0x7A1E2E, 0xD98BB0, 0xA493C9, 0x9FB4C8, 0xB0262C, 0x2F6B3A);

    /** Natural eye colours, evenly weighted. */
    public static final List<Integer> NATURAL_EYES = List.of(
        0x3B2618, 0x5A3A22, 0x7A5A2E, 0x9A6A1E, 0x6E7680, 0x5A7088, 0x3E6AA8, 0x4E7A4A, 0x231812);

    /** Unusual eye colours, evenly weighted. */
    public static final List<Integer> UNUSUAL_EYES = List.of(
        0x7C5AA8, 0xA0282C, 0xC8A030, 0x2E9A9A);

    /** Katana guard colours. */
    public static final List<Integer> GUARD_COLOURS = List.of(
        0xC9A13B, 0xB8BCC4, 0x2B2B30, 0x8C6239, 0xA8603A);
    /** Katana handle wrap colours. */
    public static final List<Integer> WRAP_COLOURS = List.of(
        0x1A1A1E, 0x1F2A4A, 0x5A1E24, 0x1F3A2A, 0xE6E2D8, 0x3E2A55);

    /** The single blade colour. */
    public static final int BLADE_STEEL = 0xD6D8DD;
    public static final List<Integer> SHEATH_BASES = List.of(
        0x15151A, 0x4A1A1C, 0x1C2238, 0x3A2618, 0x2E1E2E, 0x2C3020);
    public static final List<Integer> SHEATH_HIGHLIGHTS = List.of(
        0xB89A55, 0xA9ADB5, 0x8C6239, 0x222226);

    /** Share of female bodies. */
    static final double FEMALE_SHARE = 0.40;
    /** Chance of a facial marking. */
    static final double MARKING_CHANCE = 0.08;
    /** Chance of an unusual eye colour (never for plus souls). */
    static final double UNUSUAL_EYE_CHANCE = 0.08;
    /** Chance that the sheath wrap matches the handle colour. */
    static final double WRAP_MATCH_CHANCE = 0.7;

    /**
     * Stream tags for stream(); changing any one re-rolls that part for every existing seed while
     * leaving the other parts alone.
     */
    static final long LOOK = 0x4C4F4F4BL;
    static final long GEAR = 0x47454152L;
    static final long WEAPON = 0x5745414CL;
    static final long NAME = 0x4E414D45L;
    /** Stream used to roll a lieutenant's division. */
    static final long SQUAD = 0x53515541L;

    /**
     * A katana: named guard/handle presets plus guard, handle and blade colours.
     */
    public record Katana(String guard, String handle, int guardRgb, int handleRgb, int bladeRgb) {
    }

    /**
     * A fully rolled identity, including the spawn definition built from it.
     */
    public record Identity(
        RaceNpcArchetype archetype,
        long seed,
        NpcLook look,
        @Nullable Katana katana,
        String given,
        String surname,
        String displayName,
        StoryNpcDefinition definition) {
        /**
         * The division number; 0 when unassigned.
         */
        public int squad() {
            return look.squad();
        }
    }

    /**
     * Rolls a complete NPC, fully determined by (seed, archetype); kits with a named look use it verbatim.
     */
    public static Identity generate(RaceNpcArchetype archetype, long seed) {
        // Named kits skip every roll, so the seed is kept on the Identity but does not affect the
        // look or name.
        var named = archetype.kit() == null ? null : archetype.kit().named();
        if (named != null) return named(archetype, seed, named);
        var random = stream(seed, archetype, LOOK);
        // Every LOOK draw below happens in a fixed order on one stream; inserting, removing or
        // reordering a draw shifts all later results for the same seed.
        boolean female = random.nextDouble() < FEMALE_SHARE;
        int hairType = pick(random, enabledHair(female));
        int hairRgb = hairColour(random, archetype);
        int eyeType = HumanoidAppearanceCatalog.randomEyeType(random);
        // The chance draw happens even for plus souls, so the stream stays aligned between
        // archetypes; only the result is forced to natural.
        int eyeRgb = random.nextDouble() < UNUSUAL_EYE_CHANCE && !archetype.plus()
            ? pick(random, UNUSUAL_EYES) : pick(random, NATURAL_EYES);
        int mouthType = HumanoidAppearanceCatalog.randomMouthType(random);
        int markingType = HumanoidAppearanceCatalog.randomMarkingOrNone(random, MARKING_CHANCE);
        // The skin index is drawn in 0..5; the palette call receives that index.
        var skin = HumanoidAppearanceCatalog.selectableSkinPalette(random.nextInt(6));
        // Gear has its own stream, so outfit weights can change without altering the face.
        var outfit = RaceNpcGear.roll(RaceNpcGear.table(archetype), female, stream(seed, archetype, GEAR));
        Katana katana = null;
        // -1 marks no sheath colour on unarmed NPCs.
        int sheathBase = -1;
        int sheathHighlight = -1;
        int sheathWrap = -1;
        if (archetype.armed()) {
            var weaponRandom = stream(seed, archetype, WEAPON);
            katana = katana(weaponRandom);
            sheathBase = pick(weaponRandom, SHEATH_BASES);
            sheathHighlight = pick(weaponRandom, SHEATH_HIGHLIGHTS);
            // With chance 0.7 the sheath wrap repeats the handle colour; the alternative draw
            // happens only on the other branch.
            sheathWrap = weaponRandom.nextDouble() < WRAP_MATCH_CHANCE ? katana.handleRgb()
                : pick(weaponRandom, WRAP_COLOURS);
        }
        // Plain lieutenants roll a division 1..13; kit lieutenants use their kit's division; others have none.
        var kit = archetype.kit();
        // nextInt(13) gives 0..12, so divisions run 1..13.
        int squad = archetype == RaceNpcArchetype.SHINIGAMI_LIEUTENANT
            ? 1 + stream(seed, archetype, SQUAD).nextInt(13)
            : kit != null && "Lieutenant".equals(kit.rank()) ? kit.division() : 0;
        var look = new NpcLook(
            female, hairType, rgb(hairRgb), eyeType, eyeRgb, mouthType, markingType, 1.0,
            rgb(skin), outfit.encoded(), kit != null && kit.bowChain()
            ? Maiden.Look.Weapon.QUINCY_BOW
            : Maiden.Look.Weapon.ZANPAKUTO, archetype.race(),
            archetype.rank(), 0, 0, kit != null && kit.isQuincy() ? kit.palette() : -1,
            sheathBase, sheathHighlight, sheathWrap, List.of(), 0, squad);
        var nameRandom = stream(seed, archetype, NAME);
        boolean quincy = kit != null && kit.isQuincy();
        String given = quincy ? RaceNpcNames.quincyGiven(nameRandom, female) : RaceNpcNames.given(nameRandom, female);
        String surname = quincy ? RaceNpcNames.quincySurname(nameRandom) : RaceNpcNames.surname(nameRandom);
        String title = archetype.title();
        // An empty title adds no prefix or space, e.g. "Lieutenant Given Surname" versus "Given
        // Surname".
        String displayName = (title.isEmpty() ? "" : title + " ") + given + " " + surname;
        var definition = new StoryNpcDefinition(
            archetype.id(), displayName, null, archetype.kind(), archetype.faction(),
            archetype.enemy() ? RaceNpcArchetype.ENEMY_OWN_LOYALTY : 0, look,
            StoryNpcDefinition.Body.HUMAN, null);
        return new Identity(archetype, seed, look, katana, given, surname, displayName, definition);
    }

    /**
     * A named character's fixed look and name, with no rolled katana.
     */
    private static Identity named(RaceNpcArchetype archetype, long seed, ShinigamiKit.Named named) {
        var look = named.look();
        String displayName = named.displayName();
        var definition = new StoryNpcDefinition(
            archetype.id(), displayName, null, archetype.kind(), archetype.faction(),
            archetype.enemy() ? RaceNpcArchetype.ENEMY_OWN_LOYALTY : 0, look,
            StoryNpcDefinition.Body.HUMAN, null);
        return new Identity(archetype, seed, look, null, named.given(), named.surname(), displayName, definition);
    }

    /**
     * One katana from one seed, on the unseated archetype's weapon stream.
     */
    public static Katana katana(long seed) {
        // Fixing the archetype to SHINIGAMI_UNSEATED makes this match the katana that the unseated
        // archetype rolls for the same seed.
        return katana(stream(seed, RaceNpcArchetype.SHINIGAMI_UNSEATED, WEAPON));
    }

    static Katana katana(RandomGenerator random) {
        return new Katana(
            pick(random, CustomZanpakutoData.GUARD_PRESETS),
            pick(random, CustomZanpakutoData.HANDLE_PRESETS),
            pick(random, GUARD_COLOURS),
            pick(random, WRAP_COLOURS),
            BLADE_STEEL);
    }

    static List<Integer> enabledHair(boolean female) {
        return (female ? FEMALE_HAIR : MALE_HAIR).stream()
            .filter(HumanoidAppearanceCatalog::isValidHairType).toList();
    }

    /**
     * Unnatural hair is rare, and never rolled for plus souls.
     */
    static int hairColour(RandomGenerator random, RaceNpcArchetype archetype) {
        double unnatural = switch (archetype) {
            case PLUS_SOUL, PLUS_CHILD -> 0.0;
            case SHINIGAMI_TRAINEE, SHINIGAMI_UNSEATED -> 0.12;
            case SHINIGAMI_LIEUTENANT -> 0.18;
            // Lieutenants and all kit-backed archetypes share the 0.18 chance.
            default -> 0.18;
        };
        return random.nextDouble() < unnatural
            ? pick(random, UNNATURAL_HAIR) : rgb(HumanoidAppearanceCatalog.randomNaturalHairColor(random));
    }

    /**
     * One stream per concern: a gear-weight tweak must not change anybody's face.
     */
    static RandomGenerator stream(long seed, RaceNpcArchetype archetype, long part) {
        // The archetype id hash is shifted into the high 32 bits so the same seed gives different
        // streams per archetype; part is spread by the golden-ratio multiplier.
        long mixed = seed ^ (part * 0x9E3779B97F4A7C15L) ^ ((long) archetype.id().hashCode() << 32);
        // splitmix64 finaliser: decorrelates near-sequential seeds.
        mixed = (mixed ^ (mixed >>> 30)) * 0xBF58476D1CE4E5B9L;
        mixed = (mixed ^ (mixed >>> 27)) * 0x94D049BB133111EBL;
        // java.util.Random keeps only 48 bits of this seed, which the finaliser has already mixed.
        return new Random(mixed ^ (mixed >>> 31));
    }

    static <T> T pick(RandomGenerator random, List<T> pool) {
        // An empty pool throws, since nextInt requires a positive bound.
        return pool.get(random.nextInt(pool.size()));
    }

    static int rgb(HumanoidAppearanceCatalog.Rgb color) {
        // A null colour maps to 0 (black); each channel is masked to 8 bits before packing into
        // 0xRRGGBB.
        return color == null ? 0
            : ((color.red() & 0xFF) << 16) | ((color.green() & 0xFF) << 8) | (color.blue() & 0xFF);
    }

    static int rgb(int rgb) {
        // Drops any alpha or high bits so only 24-bit RGB is stored.
        return rgb & 0xFFFFFF;
    }
}
