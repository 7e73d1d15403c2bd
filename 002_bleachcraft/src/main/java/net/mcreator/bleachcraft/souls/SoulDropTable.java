package net.mcreator.bleachcraft.souls;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.DoubleSupplier;

import net.mcreator.bleachcraft.entity.classification.BossCategory;
import net.mcreator.bleachcraft.entity.classification.HollowRank;

import org.jetbrains.annotations.Nullable;

/**
 * What each hollow pays out in souls and soul items when it is killed.
 */
public final class SoulDropTable {
	private SoulDropTable() {
	}

	/**
	 * One independent roll: a chance to drop, and a stack size when it does.
	 *
	 * @param chance chance in (0, 1]; 1 with min == max is a guaranteed fixed drop
	 * @param min    smallest stack rolled
	 * @param max    largest stack rolled
	 */
	public record Rule(SoulItemTier tier, double chance, int min, int max) {
		public Rule {
			// The negated test also rejects NaN. Since profiles build their rules during enum
			// initialisation, a bad rule fails class loading.
			if (tier == null || !(chance > 0 && chance <= 1) || min < 1 || max < min)
				throw new IllegalArgumentException("bad soul drop rule " + tier + " " + chance + " " + min + "-" + max);
		}

		/** Expected souls this rule is worth: chance times mean stack times mean tier size. */
		public double expectedSouls() {
			// Take chance 0.40, stacks 1-2 and a tier worth 2-4 souls: 0.40 × 1.5 × 3 = 1.8
			// expected souls.
			return chance * ((min + max) / 2.0) * ((tier.min() + tier.max()) / 2.0);
		}
	}

	/** One soul-item stack dropped by a kill. */
	public record Drop(SoulItemTier tier, int count) {
	}

	private static Rule rule(SoulItemTier tier, double chance, int min, int max) {
		return new Rule(tier, chance, min, max);
	}

	private static Rule rule(SoulItemTier tier, double chance) {
		return new Rule(tier, chance, 1, 1);
	}

	/**
	 * killSouls is computed from SoulsTuning when the enum initialises. BAWA pays 0 for the kill
	 * and earns only through its rules.
	 */
	public enum Profile {
		/** Ordinary hollows, by rank. */
		DEMI(SoulsTuning.hollowRankSouls(HollowRank.DEMI_HOLLOW),
				rule(SoulItemTier.PLUS_SOUL, 0.40, 1, 2),
				rule(SoulItemTier.WEAK_HOLLOW_SOUL, 0.05)),
		BEAST(SoulsTuning.hollowRankSouls(HollowRank.BEAST_HOLLOW),
				rule(SoulItemTier.PLUS_SOUL, 0.40, 1, 3),
				rule(SoulItemTier.WEAK_HOLLOW_SOUL, 0.12)),
		GILLIAN(SoulsTuning.hollowRankSouls(HollowRank.GILLIAN_MENOS),
				rule(SoulItemTier.WEAK_HOLLOW_SOUL, 0.50, 1, 2),
				rule(SoulItemTier.BUNDLE_OF_SOULS, 0.06)),
		ADJUCHAS(SoulsTuning.hollowRankSouls(HollowRank.ADJUCHA),
				rule(SoulItemTier.BUNDLE_OF_SOULS, 0.30),
				rule(SoulItemTier.DENSELY_PACKED_SOULS, 0.05)),
		VASTO(SoulsTuning.hollowRankSouls(HollowRank.VASTO_LORDE),
				rule(SoulItemTier.DENSELY_PACKED_SOULS, 0.25),
				rule(SoulItemTier.MODIFIED_SOUL, 0.04),
				rule(SoulItemTier.SLIVER_OF_REIO, 0.0005)),
		ARRANCAR(SoulsTuning.hollowRankSouls(HollowRank.ARRANCAR),
				rule(SoulItemTier.DENSELY_PACKED_SOULS, 0.18),
				rule(SoulItemTier.MODIFIED_SOUL, 0.025),
				rule(SoulItemTier.SLIVER_OF_REIO, 0.0003)),
		/** Gillian-rank bosses. */
		GILLIAN_BOSS(SoulsTuning.apply(SoulsTuning.hollowRankSouls(HollowRank.GILLIAN_MENOS),
						SoulsTuning.bossMultiplier(BossCategory.HOLLOW_BOSS)),
				rule(SoulItemTier.BUNDLE_OF_SOULS, 0.60),
				rule(SoulItemTier.DENSELY_PACKED_SOULS, 0.20),
				rule(SoulItemTier.MODIFIED_SOUL, 0.02)),
		HOLLOW_BOSS(SoulsTuning.apply(SoulsTuning.hollowRankSouls(HollowRank.ADJUCHA),
						SoulsTuning.bossMultiplier(BossCategory.HOLLOW_BOSS)),
				rule(SoulItemTier.DENSELY_PACKED_SOULS, 0.50),
				rule(SoulItemTier.MODIFIED_SOUL, 0.15),
				rule(SoulItemTier.HYPER_MODIFIED_SOUL, 0.02),
				rule(SoulItemTier.SLIVER_OF_REIO, 0.001)),
		/** Vasto Lorde and Arrancar bosses. */
		APEX_BOSS(SoulsTuning.apply(SoulsTuning.hollowRankSouls(HollowRank.VASTO_LORDE),
						SoulsTuning.bossMultiplier(BossCategory.HOLLOW_BOSS)),
				rule(SoulItemTier.MODIFIED_SOUL, 0.40),
				rule(SoulItemTier.HYPER_MODIFIED_SOUL, 0.12),
				rule(SoulItemTier.SHADOW_SOUL, 0.04),
				rule(SoulItemTier.SLIVER_OF_REIO, 0.005),
				rule(SoulItemTier.FRAGMENT_OF_REIO, 0.0002)),
		/** Wild Bawa Bawa: no souls for the kill itself, only item drops. */
		BAWA(0, rule(SoulItemTier.BUNDLE_OF_SOULS, 0.60, 1, 2),
				rule(SoulItemTier.DENSELY_PACKED_SOULS, 0.20),
				rule(SoulItemTier.MODIFIED_SOUL, 0.02));

		private final long killSouls;
		private final List<Rule> rules;

		Profile(long killSouls, Rule... rules) {
			this.killSouls = killSouls;
			// List.of makes the rule list unmodifiable and rejects null rules.
			this.rules = List.of(rules);
		}

		public List<Rule> rules() {
			return this.rules;
		}

		/** The souls paid for the kill itself. */
		public long killSouls() {
			return this.killSouls;
		}

		/**
		 * Expected souls per kill from the item drops, summed over all rules.
		 */
		public double expectedSouls() {
			double total = 0;
			for (Rule rule : this.rules)
				total += rule.expectedSouls();
			return total;
		}
	}

	/**
	 * Maps a hollow rank to its profile. Any boss category other than ORDINARY steps the
	 * hollow up to its boss profile; a null rank means the mob pays no soul drops at all.
	 */
	@Nullable
	public static Profile forRank(@Nullable HollowRank rank, @Nullable BossCategory category) {
		if (rank == null)
			return null;
		// A null category counts as ordinary.
		boolean boss = category != null && category != BossCategory.ORDINARY;
		// The switch has no default, so adding a HollowRank stops this from compiling until it is
		// mapped.
		return switch (rank) {
			// Demi and beast bosses step up to the ordinary GILLIAN profile, not to a boss
			// profile.
			case DEMI_HOLLOW -> boss ? Profile.GILLIAN : Profile.DEMI;
			case BEAST_HOLLOW -> boss ? Profile.GILLIAN : Profile.BEAST;
			case GILLIAN_MENOS -> boss ? Profile.GILLIAN_BOSS : Profile.GILLIAN;
			case ADJUCHA -> boss ? Profile.HOLLOW_BOSS : Profile.ADJUCHAS;
			case VASTO_LORDE -> boss ? Profile.APEX_BOSS : Profile.VASTO;
			// Vasto Lorde and Arrancar bosses share APEX_BOSS.
			case ARRANCAR -> boss ? Profile.APEX_BOSS : Profile.ARRANCAR;
		};
	}

	/**
	 * The six conditions that decide whether a kill drops soul items at all: player-killed,
	 * mob drops enabled, outside the tutorial island, not a tutorial mob, not a managed
	 * encounter and not a tamed mount.
	 */
	public static boolean allowed(boolean playerKill, boolean mobDrops, boolean tutorialIsland,
			boolean tutorialMob, boolean managedEncounter, boolean tamedMount) {
		// All six must hold; any one failing blocks every soul-item drop.
		return playerKill && mobDrops && !tutorialIsland && !tutorialMob && !managedEncounter && !tamedMount;
	}

	/**
	 * The kill's soul-item drops, one independent roll per rule. With forceAll every rule
	 * drops regardless of its chance; the stack size is still rolled.
	 */
	public static List<Drop> roll(@Nullable Profile profile, DoubleSupplier chances, DoubleSupplier counts, boolean forceAll) {
		// A null profile yields an empty list and draws nothing from either supplier.
		List<Drop> drops = new ArrayList<>();
		if (profile == null)
			return drops;
		for (Rule rule : profile.rules()) {
			// The test is strict: a draw equal to the chance misses, and a chance of 1 always hits
			// for draws in [0, 1). With forceAll no chance draws are taken at all.
			if (!forceAll && !(chances.getAsDouble() < rule.chance()))
				continue;
			int span = rule.max() - rule.min() + 1;
			// Take min 1 and max 3, so span 3. A draw of 0.5 gives floor(1.5) = 1, so count 2. A
			// draw of 1.0 is capped at span - 1, giving 3. Negative draws give min.
			int count = rule.min() + Math.min(span - 1, (int) Math.floor(Math.max(0, counts.getAsDouble()) * span));
			drops.add(new Drop(rule.tier(), count));
		}
		return drops;
	}

	/**
	 * How each of the mod's entities is handled for soul drops, keyed by entity id.
	 */
	public static final Map<String, String> ENTITY_POLICY = entityPolicy();

	/**
	 * Notes by entity id for reading only. roll() and forRank() do not consult them, and the order
	 * of insertion is kept.
	 */
	private static Map<String, String> entityPolicy() {
		Map<String, String> map = new LinkedHashMap<>();
		map.put("hollow_menos", "by tier: DEMI, GILLIAN, ADJUCHAS, VASTO (the procedural Hollows)");
		map.put("hollow_fishbone_d", "DEMI");
		map.put("hollow_spider", "DEMI");
		map.put("hollow_acidwire", "DEMI");
		map.put("hollow_demi_mindless", "DEMI");
		map.put("hollow_scorpion", "DEMI");
		map.put("hollow_mosquito", "DEMI");
		map.put("hollow_cyclops", "DEMI");
		map.put("hollow_adjucha_tentacles", "ADJUCHAS");
		map.put("hollow_adjucha_horned", "ADJUCHAS");
		map.put("hollow_adjucha_masked", "ADJUCHAS");
		map.put("hollow_adjucha_panther", "ADJUCHAS");
		map.put("hollow_vasto_water", "VASTO");
		map.put("hollow_vasto_white", "VASTO");
		map.put("hollow_boss_demon", "HOLLOW_BOSS");
		map.put("yume", "excluded: never dies (the lethal hit is his kneel; a placed Yume rises whole, the tutorial's pays its fixed reward)");
		map.put("bawa_bawa", "BAWA (wild; a tamed mount: excluded)");
		map.put("hollow_pesche", "excluded: neutral NPC, pays no souls");
		map.put("hollow_dondochakka", "excluded: neutral NPC, pays no souls");
		map.put("target_dummy", "excluded: training dummy, pays no souls");
		map.put("maiden", "excluded: story NPC");
		map.put("story_human", "excluded: story NPC (story/npc/human)");
		map.put("wandering_merchant", "excluded: merchant NPC, drops nothing (docs/systems/MERCHANTS.md)");
		map.put("animals", "excluded: passive wildlife (BleachAnimals)");
		// These ids all share the same non-mob note.
		for (String id : new String[]{"submarine", "dimensional_portal", "halloween_portal",
				"portal_critter", "dangai_cleaner", "cero", "projectile_bow_spirit_default",
				"gift_ball", "gift_ball_deluxe_ball", "gift_ring", "vollstandig_pillar",
				"gift_bad_zone", "reiatsu_poison", "acid_cloud", "gift_bereich_zone",
				"sakanadebankaiflower", "senbonzakura_kageyoshi", "menos_stomp_dust_vfx",
				"souls_pickup", "tutorial_katana", "yume_blade", "explode_reishi_bomb",
				"visionary_clone", "dead_boy"})
			map.put(id, "excluded: not a mob (vehicle, projectile, effect, prop or ability clone)");
		return Collections.unmodifiableMap(map);
	}
}
