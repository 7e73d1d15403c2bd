package net.mcreator.bleachcraft.ability.hollow;

import java.util.Locale;

import net.mcreator.bleachcraft.combat.terrain.CombatTerrainDestructionService;
import net.mcreator.bleachcraft.entity.AbstractStaticHollowEntity;
import net.mcreator.bleachcraft.entity.ProceduralHollowEntity;
import net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity;
import net.mcreator.bleachcraft.story.npc.human.RaceNpcArchetype;
import net.mcreator.bleachcraft.story.npc.human.ShinigamiKits;
import net.mcreator.bleachcraft.world.tutorial.TutorialDirector;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.biome.Biome;

/**
 * The prey vocabulary, and the single place a living entity is sorted into it.
 *
 * <p>Prey names are {@code hollow:<kind>}, {@code shinigami}, {@code shinigami:<group>}
 * and {@code gillian_forest}.
 */
public final class HollowPrey {
    public static final String HOLLOW_PREFIX = "hollow:";

    public static final String SHINIGAMI = "shinigami";
    public static final String SHINIGAMI_PREFIX = "shinigami:";
    public static final String GILLIAN_FOREST = "gillian_forest";

    /** The Menos forest habitat biome tag. */
    public static final TagKey<Biome> MENOS_FOREST = TagKey.create(Registries.BIOME,
            Identifier.fromNamespaceAndPath("bleachcraft", "hueco/menos_habitat"));

	private HollowPrey() {}

    /** Lowercased + trimmed; null-safe. */
    public static String normalize(String target) {
        // Locale.ROOT keeps lowercasing independent of the server locale.
        return target == null ? "" : target.trim().toLowerCase(Locale.ROOT);
    }

    /** True if {@code target} is a prey name this vocabulary understands. */
    public static boolean isThemed(String target) {
        String t = normalize(target);
        // Only the prefix is checked: "hollow:xyz" is themed even though hollowKind matches
        // nothing for it.
        return t.startsWith(HOLLOW_PREFIX) || t.equals(SHINIGAMI) || t.startsWith(SHINIGAMI_PREFIX)
                || t.equals(GILLIAN_FOREST);
    }

    /**
     * A shinigami that counts as prey: an enemy NPC whose archetype has a combat kit
     * that is not a named one and is listed in {@code ShinigamiKits.ALL}.
     */
    public static boolean isPrey(LivingEntity entity) {
        // Same test as matches("shinigami").
        return shinigamiKit(entity) != null;
    }

    /** Whether {@code entity} matches the prey name {@code target}; unknown names match nothing. */
    public static boolean matches(String target, LivingEntity entity) {
        if (entity == null) return false;
        String t = normalize(target);
        if (t.equals(SHINIGAMI)) return shinigamiKit(entity) != null;
        if (t.startsWith(SHINIGAMI_PREFIX)) {
            String kit = shinigamiKit(entity);
            // The group is the text after "shinigami:". An empty group only matches kits starting
            // with "_".
            return kit != null && kitInGroup(kit, t.substring(SHINIGAMI_PREFIX.length()));
        }
        if (t.equals(GILLIAN_FOREST))
            return hollowKind(entity, "gillian") && (entity.level().getBiome(entity.blockPosition()).is(MENOS_FOREST)
                    // An indestructible biome also counts as the forest.
                    || entity.level() instanceof ServerLevel sl
                            && CombatTerrainDestructionService.indestructibleBiome(sl, entity.blockPosition()));
        if (t.startsWith(HOLLOW_PREFIX)) return hollowKind(entity, t.substring(HOLLOW_PREFIX.length()));
        return false;
    }

    /**
     * Group membership by kit name: {@code lieutenant} matches every kit ending in
     * "lieutenant"; any other group matches kits starting with the group and an underscore.
     */
    public static boolean kitInGroup(String kitId, String group) {
        // Suffix match, so a kit like "x_lieutenant" also belongs to group "x".
        if (group.equals("lieutenant")) return kitId.endsWith("lieutenant");
        // The trailing underscore stops "six" from matching a kit "sixth_y".
        return kitId.startsWith(group + "_");
    }

    /** The kit archetype id of a shinigami NPC in combat dress, or null. */
    public static String shinigamiKit(LivingEntity entity) {
        if (!(entity instanceof HumanNpcEntity npc)) return null;
        RaceNpcArchetype arch = npc.archetype();
        // Must be an enemy with a combat kit that is not a named one.
        if (arch == null || !arch.enemy() || arch.kit() == null || arch.kit().isNamed()) return null;
        // The archetype id must also be listed in ShinigamiKits.ALL; that id is what gets
        // returned.
        if (!ShinigamiKits.ALL.containsKey(arch.id())) return null;
        return arch.id();
    }

    /**
     * The table behind the {@code hollow:<kind>} prey vocabulary. Procedural Hollows
     * are judged by their tier and variant; other entities by their registry id.
     */
    public static boolean hollowKind(LivingEntity entity, String kind) {
        // Tutorial hollows were not hunted in the world and never count.
        if (excludedFromEvolution(entity)) return false;
        String id = registryPath(entity);
        // Procedural Hollows use only tier and variant. Kinds such as "horned" or "mindless" are
        // always false for them.
        if (entity instanceof ProceduralHollowEntity.CustomEntity pe) {
            ProceduralHollowEntity.HollowVariant v = pe.getVariant();
            return switch (kind) {
                case "gillian" -> pe.getTier() == ProceduralHollowEntity.HollowTier.MENOS;
                case "adjuchas" -> pe.getTier() == ProceduralHollowEntity.HollowTier.ADJUCHAS;
                case "vasto" -> pe.getTier() == ProceduralHollowEntity.HollowTier.VASTO;
                // Both fishbone variants count as "fishbone".
                case "fishbone" -> v == ProceduralHollowEntity.HollowVariant.FISHBONE
                        || v == ProceduralHollowEntity.HollowVariant.ADJUCHAS_FISHBONE;
                case "spider" -> v == ProceduralHollowEntity.HollowVariant.SPIDER;
                default -> false;
            };
        }
        // Compares the registry path only, so the namespace is ignored.
        return switch (kind) {
            case "gillian" -> id.equals("hollow_menos");
            case "adjuchas" -> id.equals("hollow_adjucha_horned") || id.equals("hollow_adjucha_tentacles")
                    || id.equals("hollow_adjucha_masked") || id.equals("hollow_adjucha_panther");
            case "vasto" -> id.equals("hollow_vasto_water") || id.equals("hollow_vasto_white");
            case "horned" -> id.equals("hollow_adjucha_horned");
            case "tentacles" -> id.equals("hollow_adjucha_tentacles");
            case "panther" -> id.equals("hollow_adjucha_panther");
            case "fishbone" -> id.equals("hollow_fishbone_d");
            case "mindless" -> id.equals("hollow_demi_mindless");
            case "acidwire" -> id.equals("hollow_acidwire");
            case "scorpion" -> id.equals("hollow_scorpion");
            case "mosquito" -> id.equals("hollow_mosquito");
            case "cyclops" -> id.equals("hollow_cyclops");
            case "spider" -> id.equals("hollow_spider");
            case "demon" -> id.equals("hollow_boss_demon");
            default -> false;
        } && (entity instanceof AbstractStaticHollowEntity || id.startsWith("hollow_"));
    }

    public static boolean excludedFromEvolution(LivingEntity entity) {
        return entity != null && TutorialDirector.isTutorialEntity(entity);
    }

    private static String registryPath(LivingEntity entity) {
        // A null entity or unregistered type gives "", which matches no kind.
        net.minecraft.resources.Identifier id = entity == null ? null
                : BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        return id == null ? "" : id.getPath();
    }

    /** The name rendered as a group noun for dares and checklists. */
    public static String plural(String target) {
        String t = normalize(target);
        // Accepts names outside the prey vocabulary too (any_hollow, demi, menos, elite_adjuchas).
        // Unlisted names such as "hollow:panther" fall back to "Hollows".
        return switch (t) {
            case "", "any_hollow" -> "Hollows";
            case "demi" -> "Demi-Hollows";
            case "menos", "hollow:gillian" -> "Gillians";
            case "adjuchas", "hollow:adjuchas" -> "Adjuchas";
            case "elite_adjuchas" -> "Horned or Tentacle Adjuchas";
            case "vasto", "hollow:vasto" -> "Vasto Lorde";
            case "gillian_forest" -> "Gillians in the Menos Forest";
            case SHINIGAMI -> "Shinigami";
            case "hollow:mindless" -> "Mindless Hollows";
            case "hollow:scorpion" -> "Scorpion Hollows";
            case "hollow:mosquito" -> "Mosquito Hollows";
            case "hollow:cyclops" -> "Cyclops Hollows";
            case "hollow:spider" -> "Spider Hollows";
            case "hollow:horned" -> "Horned Adjuchas";
            case "hollow:tentacles" -> "Tentacle Adjuchas";
            case "hollow:demon" -> "Demon Hollows";
            case "hollow:fishbone" -> "Fishbone Hollows";
            case "shinigami:eleventh" -> "11th Division Shinigami";
            case "shinigami:onmitsukido" -> "Onmitsukido Shinigami";
            case "shinigami:kido_corps" -> "Kido Corps Shinigami";
            case "shinigami:fifth" -> "5th Division Shinigami";
            case "shinigami:sixth" -> "6th Division Shinigami";
            case "shinigami:fourth" -> "4th Division Shinigami";
            case "shinigami:thirteenth" -> "13th Division Shinigami";
            case "shinigami:ninth" -> "9th Division Shinigami";
            case "shinigami:lieutenant" -> "Shinigami Lieutenants";
            default -> "Hollows"; // anything unknown
        };
    }

    /** Tells the player where the prey for {@code target} is found. */
    public static String where(String target) {
        String t = normalize(target);
        if (t.equals(GILLIAN_FOREST))
            return "You are taken into the Menos Forest under the sands of Hueco Mundo: kill the Gillians there "
                    + "(out of it, the arrow leads back).";
        if (t.equals(SHINIGAMI) || t.startsWith(SHINIGAMI_PREFIX))
            return "They find you in the Human World or Hueco Mundo while this task is open.";
        // An empty target or "any_hollow" means any Hollow.
        return t.isEmpty() || t.equals("any_hollow")
                ? "Any Hollow counts."
                : "They show up near you in the Human World or Hueco Mundo while this task is open.";
    }
}
