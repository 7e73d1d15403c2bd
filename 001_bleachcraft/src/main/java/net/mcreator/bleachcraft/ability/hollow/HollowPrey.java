package net.mcreator.bleachcraft.ability.hollow;

import java.util.Locale;

import net.mcreator.bleachcraft.entity.AbstractStaticHollowEntity;
import net.mcreator.bleachcraft.entity.ProceduralHollowEntity;
import net.mcreator.bleachcraft.loot.HostileLootService;
import net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity;
import net.mcreator.bleachcraft.story.npc.human.RaceNpcArchetype;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.biome.Biome;

/**
 * Matches hunt-task targets against entities.
 *
 * <p>Targets are string ids:
 * <ul>
 *   <li>empty / {@code any_hollow} — any Hollow</li>
 *   <li>{@code demi}, {@code adjuchas}, {@code vasto}, {@code menos} — tier buckets</li>
 *   <li>{@code gillian_forest} — Gillians inside the Menos Forest biome</li>
 *   <li>{@code hollow:&lt;kind&gt;} — specific Hollow (e.g. {@code hollow:adjuchas},
 *       {@code hollow:spider}, {@code hollow:fishbone})</li>
 *   <li>{@code shinigami} / {@code shinigami:&lt;group&gt;} — Shinigami prey; groups are
 *       {@code fifth}, {@code sixth}, {@code fourth}, {@code thirteenth}, {@code ninth},
 *       {@code eleventh}, {@code onmitsukido}, {@code kido_corps}, and {@code lieutenant}
 *       (any lieutenant kit)</li>
 * </ul>
 */
public final class HollowPrey {

    /** Prefix for targets naming a specific Hollow kind. */
    public static final String HOLLOW_PREFIX = "hollow:";
    /** Bare target for any Shinigami. */
    public static final String SHINIGAMI = "shinigami";
    /** Prefix for a specific Shinigami group. */
    public static final String SHINIGAMI_PREFIX = "shinigami:";
    /** Bare target: Menos hollows standing inside the Menos Forest biome tag. */
    public static final String GILLIAN_FOREST = "gillian_forest";

    /** Biome tag used by the {@link #GILLIAN_FOREST} target. */
    public static final TagKey<Biome> MENOS_FOREST = TagKey.create(Registries.BIOME,
			Identifier.fromNamespaceAndPath("bleachcraft", "hueco/menos_habitat"));

    private HollowPrey() {
    }

    /** Lower-cased, trimmed target id (never {@code null}). */
    public static String normalize(String target) {
        return target == null ? "" : target.trim().toLowerCase(Locale.ROOT);
    }

    /** True if the target names a specific Hollow / Shinigami theme (vs. a plain tier bucket). */
    public static boolean isThemed(String target) {
        String t = normalize(target);
        return t.startsWith(HOLLOW_PREFIX) || t.equals(SHINIGAMI) || t.startsWith(SHINIGAMI_PREFIX)
				 ||
				t.equals(GILLIAN_FOREST);
    }

    /** True if the entity is on the Shinigami side -the prey pool for Shinigami-naming targets. */
    public static boolean isPrey(LivingEntity entity) {
        return shinigamiKit(entity) != null;
    }

    /** True if {@code entity} satisfies the given hunt target. */
    public static boolean matches(String target, LivingEntity entity) {
        if (entity == null) return false;
        String t = normalize(target);
        // The bare "shinigami" target and isPrey use the same test, so any non-named enemy kit
        // counts here.
        if (t.equals(SHINIGAMI)) return shinigamiKit(entity) != null;
        if (t.startsWith(SHINIGAMI_PREFIX)) {
            String kit = shinigamiKit(entity);
            // The group is whatever follows the prefix. "shinigami:" with nothing after it gives
            // an empty group, and since every kit id starts with "_"-prefixed text only if it
            // begins with "_", it rarely matches.
            return kit != null && kitInGroup(kit, t.substring(SHINIGAMI_PREFIX.length()));
        }
        if (t.equals(GILLIAN_FOREST)) {
            // The biome is read at the entity's current block position, so a Gillian that walks
            // out of the tagged biome stops counting for this target.
            return hollowKind(entity, "gillian") && entity.level().getBiome(entity.blockPosition()).is(MENOS_FOREST);
        }
        if (t.startsWith(HOLLOW_PREFIX)) return hollowKind(entity, t.substring(HOLLOW_PREFIX.length()));
        // Tier buckets (demi, adjuchas, vasto, menos), "any_hollow" and the empty target are not
        // matched here; only themed targets give true.
        return false;
    }

    /** True if a Shinigami enemy-kit id belongs to the given group. */
    public static boolean kitInGroup(String kitId, String group) {
        // "lieutenant" matches by suffix, so any kit ending in it counts, e.g. "sixth_lieutenant".
        // Other groups match by prefix plus "_", e.g. "fifth" matches "fifth_seat" but not
        // "fifthly".
        if (group.equals("lieutenant")) return kitId.endsWith("lieutenant");
        return kitId.startsWith(group + "_");
    }

    /** The Shinigami kit id an entity wears, or {@code null} when it is not on the Shinigami side. */
    public static String shinigamiKit(LivingEntity entity) {
        if (entity instanceof HumanNpcEntity npc) {
            RaceNpcArchetype archetype = npc.archetype();
            // Named kits are excluded, so only generic enemy Shinigami count as prey. The returned
            // value is the archetype id, not the kit's id.
            if (archetype != null && archetype.enemy() && archetype.kit() != null && !archetype.kit().isNamed())
                return archetype.id();
        }
        return null;
    }

    /** True if the entity is the named Hollow kind (procedural Hollows also match the {@code gillian}/{@code adjuchas}/{@code vasto} tiers). */
    public static boolean hollowKind(LivingEntity entity, String kind) {
        // Entities excluded from progression rewards never match any kind, procedural or static.
        if (HostileLootService.excludesProgressionRewards(entity)) return false;
        String id = registryPath(entity);
        // Procedural Hollows are judged only by tier or variant, never by registry path, and kinds
        // not listed here always fail for them.
        if (entity instanceof ProceduralHollowEntity.CustomEntity hollow) {
            ProceduralHollowEntity.HollowVariant variant = hollow.getVariant();
            return switch (kind) {
			// The "gillian" kind maps to the MENOS tier.
			case "gillian" -> hollow.getTier() == ProceduralHollowEntity.HollowTier.MENOS;
			case "adjuchas" -> hollow.getTier() == ProceduralHollowEntity.HollowTier.ADJUCHAS;
			case "vasto" -> hollow.getTier() == ProceduralHollowEntity.HollowTier.VASTO;
			case "fishbone" ->
					variant == ProceduralHollowEntity.HollowVariant.FISHBONE || variant == ProceduralHollowEntity.HollowVariant.ADJUCHAS_FISHBONE;
			case "spider" -> variant == ProceduralHollowEntity.HollowVariant.SPIDER;
			default -> false;
			};
        }
        boolean known = switch (kind) {
		case "mindless" -> id.equals("hollow_demi_mindless");
		case "scorpion" -> id.equals("hollow_scorpion");
		case "mosquito" -> id.equals("hollow_mosquito");
		case "cyclops" -> id.equals("hollow_cyclops");
		case "spider" -> id.equals("hollow_spider");
		case "horned" -> id.equals("hollow_adjucha_horned");
		case "tentacles" -> id.equals("hollow_adjucha_tentacles");
		case "demon" -> id.equals("hollow_boss_demon");
		case "gillian" -> id.equals("hollow_menos");
		// "adjuchas" on static Hollows covers only the horned and tentacles types.
		case "adjuchas" -> id.equals("hollow_adjucha_horned") || id.equals("hollow_adjucha_tentacles");
		default -> false;
		};
        // A listed id already starts with "hollow_", so the extra check always passes for a known
        // kind.
        return known && ((entity instanceof AbstractStaticHollowEntity) || id.startsWith("hollow_"));
    }

    private static String registryPath(LivingEntity entity) {
        net.minecraft.resources.Identifier id = entity == null ? null : BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        // An unregistered or null entity yields "", which matches no case in the switch above.
        return id == null ? "" : id.getPath();
    }

    /** Player-facing plural word ("Demi Hollows", …) used in task descriptions. */
    public static String plural(String target) {
        return switch (normalize(target)) {
		case "demi" -> "Demi Hollows";
		// Bucket and themed ids that name the same prey share one word.
		case "adjuchas", "hollow:adjuchas" -> "Adjuchas";
		case "elite_adjuchas" -> "Horned or Tentacle Adjuchas";
		case "vasto", "hollow:vasto" -> "Vasto Lorde";
		case "menos", "hollow:gillian" -> "Gillians";
		case "gillian_forest" -> "Gillians in the Menos Forest";
		case "shinigami" -> "Shinigami";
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
		// Unknown targets, including the empty one, fall back to the generic "Hollows".
		default -> "Hollows";
		};
    }

    /** A one-line, player-facing hint on HOW and WHERE the hunter can find this prey. */
    public static String where(String target) {
        String t = normalize(target);
        if (t.equals(GILLIAN_FOREST))
            return "Go to the Menos Forest under the sands of Hueco Mundo (follow the arrow) and kill the Gillians there.";
        if (t.equals(SHINIGAMI) || t.startsWith(SHINIGAMI_PREFIX))
            return "They find you in the Human World or Hueco Mundo while this task is open.";
        // Checked after the themed targets, so the themed hints take priority.
        if (t.isEmpty() || t.equals("any_hollow"))
            return "Any Hollow counts.";
        return "They show up near you in the Human World or Hueco Mundo while this task is open.";
    }
}
