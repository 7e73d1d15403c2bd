/*
 * Decides whether a living entity matches a hunt task's prey tag, and gives task text naming the
 * prey and where to find it. Every entry point first normalizes the tag. Shinigami forms go
 * through shinigamiKit and kitInGroup, Hollow forms through hollowKind, and the forest form also
 * checks the biome at the entity's block. Tags of no recognized form never match.
 */
package net.mcreator.bleachcraft.ability.hollow;

import java.util.Locale;

import net.mcreator.bleachcraft.combat.terrain.CombatTerrainDestructionService;
import net.mcreator.bleachcraft.entity.AbstractStaticHollowEntity;
import net.mcreator.bleachcraft.entity.ProceduralHollowEntity;
import net.mcreator.bleachcraft.loot.HostileLootService;
import net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity;
import net.mcreator.bleachcraft.story.npc.human.RaceNpcArchetype;
import net.mcreator.bleachcraft.story.npc.human.ShinigamiKits;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.biome.Biome;

/**
 * Matches a living entity against a hunt task's {@code prey} tag.
 */
public final class HollowPrey {
	/** A specific Hollow kind ("hollow:mindless", "hollow:demon", …). */
	public static final String HOLLOW_PREFIX = "hollow:";
	/** Any Shinigami ("shinigami"). */
	public static final String SHINIGAMI = "shinigami";
	/** A specific Shinigami roster group ("shinigami:ninth", "shinigami:onmitsukido", "shinigami:lieutenant"). */
	public static final String SHINIGAMI_PREFIX = "shinigami:";
	/**
	 * Unlike "hollow:gillian", this form counts a Gillian only where it stands.
	 */
	public static final String GILLIAN_FOREST = "gillian_forest";

	/** Biome tag of the Menos Forest under the sands. */
	public static final TagKey<Biome> MENOS_FOREST = TagKey.create(Registries.BIOME,
			Identifier.fromNamespaceAndPath("bleachcraft", "hueco/menos_habitat"));

	private HollowPrey() {
	}

	/**
	 * Null becomes the empty string, and " Hollow:Demon " becomes "hollow:demon".
	 */
	public static String normalize(String prey) {
		return prey == null ? "" : prey.trim().toLowerCase(Locale.ROOT);
	}

	/** True when the tag uses one of the themed forms handled here. */
	public static boolean isThemed(String prey) {
		// A bare "shinigami:" or "hollow:" also counts as themed, though it names no group or
		// kind.
		String key = normalize(prey);
		return key.startsWith(HOLLOW_PREFIX) || key.equals(SHINIGAMI) || key.startsWith(SHINIGAMI_PREFIX)
				|| key.equals(GILLIAN_FOREST);
	}

	/** True when the entity is a hostile roster Shinigami. */
	public static boolean isPrey(LivingEntity entity) {
		// Ignores any tag: any entity with a roster kit counts.
		return shinigamiKit(entity) != null;
	}

	/** True when the given prey tag names this entity. */
	public static boolean matches(String prey, LivingEntity entity) {
		if (entity == null) {
			return false;
		}
		String key = normalize(prey);
		if (key.equals(SHINIGAMI)) {
			return shinigamiKit(entity) != null;
		}
		if (key.startsWith(SHINIGAMI_PREFIX)) {
			String kitId = shinigamiKit(entity);
			// For "shinigami:ninth" the group is "ninth", so the kit id must start with "ninth_".
			return kitId != null && kitInGroup(kitId, key.substring(SHINIGAMI_PREFIX.length()));
		}
		if (key.equals(GILLIAN_FOREST)) {
			// A Gillian counts only inside the Menos Forest or an indestructible biome.
			return hollowKind(entity, "gillian") && (entity.level().getBiome(entity.blockPosition()).is(MENOS_FOREST)
					|| entity.level() instanceof ServerLevel level
							&& CombatTerrainDestructionService.indestructibleBiome(level, entity.blockPosition()));
		}
		if (key.startsWith(HOLLOW_PREFIX)) {
			// Kinds not listed in hollowKind match nothing.
			return hollowKind(entity, key.substring(HOLLOW_PREFIX.length()));
		}
		return false;
	}

	/** "lieutenant" matches any kit ending in "lieutenant"; other groups match kits prefixed by the group name. */
	public static boolean kitInGroup(String kitId, String group) {
		if (group.equals("lieutenant")) {
			// A kit id such as "ninth_lieutenant" matches both "shinigami:lieutenant" and
			// "shinigami:ninth".
			return kitId.endsWith("lieutenant");
		}
		// The underscore makes the group match a whole leading segment of the kit id, not just any
		// prefix.
		return kitId.startsWith(group + "_");
	}

	/**
	 * The roster kit of a hostile Shinigami NPC without a named kit, or null for anything else.
	 */
	public static String shinigamiKit(LivingEntity entity) {
		if (!(entity instanceof HumanNpcEntity npc)) {
			return null;
		}
		RaceNpcArchetype arch = npc.archetype();
		// Null for non-enemy archetypes, archetypes without a kit, and named kits.
		if (arch == null || !arch.enemy() || arch.kit() == null || arch.kit().isNamed()) {
			return null;
		}
		// Returns the archetype id, which must also be a key of ShinigamiKits.ALL; other
		// archetypes give null.
		return ShinigamiKits.ALL.containsKey(arch.id()) ? arch.id() : null;
	}

	public static boolean hollowKind(LivingEntity entity, String kind) {
		// Mobs excluded from progression rewards never count.
		if (HostileLootService.excludesProgressionRewards(entity)) {
			return false;
		}
		String path = registryPath(entity);
		// Generated Hollows are judged only by tier or variant, never by registry path. Kinds such
		// as "mindless" or "demon" are false for them.
		if (entity instanceof ProceduralHollowEntity.CustomEntity generated) {
			ProceduralHollowEntity.HollowVariant variant = generated.getVariant();
			return switch (kind) {
				case "gillian" -> generated.getTier() == ProceduralHollowEntity.HollowTier.MENOS;
				case "adjuchas" -> generated.getTier() == ProceduralHollowEntity.HollowTier.ADJUCHAS;
				case "vasto" -> generated.getTier() == ProceduralHollowEntity.HollowTier.VASTO;
				// Both the plain and the Adjuchas Fishbone variants count.
				case "fishbone" -> variant == ProceduralHollowEntity.HollowVariant.FISHBONE || variant == ProceduralHollowEntity.HollowVariant.ADJUCHAS_FISHBONE;
				case "spider" -> variant == ProceduralHollowEntity.HollowVariant.SPIDER;
				default -> false;
			};
		}
		// Other entities are matched by the path of their registered entity type.
		boolean matched = switch (kind) {
			case "mindless" -> path.equals("hollow_demi_mindless");
			case "gillian" -> path.equals("hollow_menos");
			case "adjuchas" -> path.equals("hollow_adjucha_horned") || path.equals("hollow_adjucha_tentacles");
			case "horned" -> path.equals("hollow_adjucha_horned");
			case "tentacles" -> path.equals("hollow_adjucha_tentacles");
			case "demon" -> path.equals("hollow_boss_demon");
			case "spider" -> path.equals("hollow_spider");
			case "cyclops" -> path.equals("hollow_cyclops");
			case "mosquito" -> path.equals("hollow_mosquito");
			case "scorpion" -> path.equals("hollow_scorpion");
			default -> false;
		};
		// A kind match must also be an AbstractStaticHollowEntity or have a path starting with
		// "hollow_".
		return matched && (entity instanceof AbstractStaticHollowEntity || path.startsWith("hollow_"));
	}

	private static String registryPath(LivingEntity entity) {
		// An entity type with no registry key gives an empty path, which matches no kind.
		Identifier id = entity == null ? null : BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
		return id == null ? "" : id.getPath();
	}

	public static String plural(String prey) {
		// Besides the themed forms this also names keys such as "demi", "menos" and
		// "elite_adjuchas". Any unknown key reads "Hollows".
		return switch (normalize(prey)) {
			case "hollow:mindless" -> "Mindless Hollows";
			case "demi" -> "Demi-Hollows";
			case "hollow:gillian", "menos" -> "Gillians";
			case "hollow:adjuchas", "adjuchas" -> "Adjuchas";
			case "elite_adjuchas" -> "Horned or Tentacle Adjuchas";
			case "hollow:vasto", "vasto" -> "Vasto Lorde";
			case GILLIAN_FOREST -> "Gillians in the Menos Forest";
			case "hollow:horned" -> "Horned Adjuchas";
			case "hollow:tentacles" -> "Tentacle Adjuchas";
			case "hollow:demon" -> "Demon Hollows";
			case "hollow:spider" -> "Spider Hollows";
			case "hollow:cyclops" -> "Cyclops Hollows";
			case "hollow:mosquito" -> "Mosquito Hollows";
			case "hollow:scorpion" -> "Scorpion Hollows";
			case "hollow:fishbone" -> "Fishbone Hollows";
			case SHINIGAMI -> "Shinigami";
			case "shinigami:lieutenant" -> "Shinigami Lieutenants";
			case "shinigami:ninth" -> "9th Division Shinigami";
			case "shinigami:thirteenth" -> "13th Division Shinigami";
			case "shinigami:fourth" -> "4th Division Shinigami";
			case "shinigami:sixth" -> "6th Division Shinigami";
			case "shinigami:fifth" -> "5th Division Shinigami";
			case "shinigami:kido_corps" -> "Kido Corps Shinigami";
			case "shinigami:onmitsukido" -> "Onmitsukido Shinigami";
			case "shinigami:eleventh" -> "11th Division Shinigami";
			case "", "any_hollow" -> "Hollows";
			default -> "Hollows";
		};
	}

	/** Where a player should look for the given prey. */
	public static String where(String prey) {
		String key = normalize(prey);
		// The forest form is checked first because it alone points to one fixed location.
		if (key.equals(GILLIAN_FOREST)) {
			return "Go to the Menos Forest under the sands of Hueco Mundo (follow the arrow) and kill the Gillians there.";
		}
		if (key.equals(SHINIGAMI) || key.startsWith(SHINIGAMI_PREFIX)) {
			return "They find you in the Human World or Hueco Mundo while this task is open.";
		}
		// Any key other than the empty string and "any_hollow", including unknown ones, gets the
		// generic spawn hint.
		return switch (key) {
			case "", "any_hollow" -> "Any Hollow counts.";
			default -> "They show up near you in the Human World or Hueco Mundo while this task is open.";
		};
	}
}
