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
 * The soul draws of every mob that pays souls: each kill rolls the {@link Profile} of the hollow that
 * produced it. The kill-soul numbers come from {@link SoulsTuning}. The allow-list gate and the entity
 * policy are also here.
 */
public final class SoulDropTable {

	/**
	 * A soul draw of a mob. Independent per tier ({@link #roll} gives each rule its own chance draw and
	 * its own amount); {@code min} and {@code max} form an inclusive amount range.
	 */
	public record Rule(SoulItemTier tier, double chance, int min, int max) {
		public Rule {
			// The negated range check also rejects a NaN chance; chance 0 is not allowed, so a
			// rule that can never fire has to be removed instead.
			if (tier == null || !(chance > 0 && chance <= 1) || min < 1 || max < min) {
				throw new IllegalArgumentException("bad soul drop rule " + tier + " " + chance + " " + min + "-" + max);
			}
		}

		/** Souls this draw pays on average: chance x mean amount x mean tier value. */
		public double expectedSouls() {
			// For PLUS_SOUL with chance 0.40 and amount 1..2, this is 0.40 x 1.5 x the mean tier
			// value.
			return chance * (min + max) / 2.0 * (tier.min() + tier.max()) / 2.0;
		}
	}

	/** One rolled line item: N units of this tier's value. */
	public record Drop(SoulItemTier tier, int count) {
	}

	private static Rule rule(SoulItemTier tier, double chance, int min, int max) {
		return new Rule(tier, chance, min, max);
	}

	private static Rule rule(SoulItemTier tier, double chance) {
		return new Rule(tier, chance, 1, 1);
	}

	/** The drop profile of each family, with the souls a kill of it counts. */
	public enum Profile {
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
		// Boss profiles: the rank's kill souls with the hollow-boss multiplier applied, and richer tiers.
		GILLIAN_BOSS(SoulsTuning.apply(SoulsTuning.hollowRankSouls(HollowRank.GILLIAN_MENOS), SoulsTuning.bossMultiplier(BossCategory.HOLLOW_BOSS)),
				rule(SoulItemTier.BUNDLE_OF_SOULS, 0.60),
				rule(SoulItemTier.DENSELY_PACKED_SOULS, 0.20),
				rule(SoulItemTier.MODIFIED_SOUL, 0.02)),
		HOLLOW_BOSS(SoulsTuning.apply(SoulsTuning.hollowRankSouls(HollowRank.ADJUCHA), SoulsTuning.bossMultiplier(BossCategory.HOLLOW_BOSS)),
				rule(SoulItemTier.DENSELY_PACKED_SOULS, 0.50),
				rule(SoulItemTier.MODIFIED_SOUL, 0.15),
				rule(SoulItemTier.HYPER_MODIFIED_SOUL, 0.02),
				rule(SoulItemTier.SLIVER_OF_REIO, 0.001)),
		/**
		 * Vasto Lorde and Arrancar bosses share this profile.
		 */
		APEX_BOSS(SoulsTuning.apply(SoulsTuning.hollowRankSouls(HollowRank.VASTO_LORDE), SoulsTuning.bossMultiplier(BossCategory.HOLLOW_BOSS)),
				rule(SoulItemTier.MODIFIED_SOUL, 0.40),
				rule(SoulItemTier.HYPER_MODIFIED_SOUL, 0.12),
				rule(SoulItemTier.SHADOW_SOUL, 0.04),
				rule(SoulItemTier.SLIVER_OF_REIO, 0.005),
				rule(SoulItemTier.FRAGMENT_OF_REIO, 0.0002)),
		/** Bawa Bawa: drops souls but counts no kill souls. */
		BAWA(0L, rule(SoulItemTier.BUNDLE_OF_SOULS, 0.60, 1, 2),
				rule(SoulItemTier.DENSELY_PACKED_SOULS, 0.20),
				rule(SoulItemTier.MODIFIED_SOUL, 0.02));

		private final List<Rule> rules;
		private final long killSouls;

		Profile(long killSouls, Rule... rules) {
			this.killSouls = killSouls;
			this.rules = List.of(rules);
		}

		public List<Rule> rules() {
			return rules;
		}

		/** The soul units a kill of this family counts. */
		public long killSouls() {
			return killSouls;
		}

		/** Average souls one kill of this family pays. */
		public double expectedSouls() {
			double sum = 0;
			for (Rule rule : rules) {
				sum += rule.expectedSouls();
			}
			return sum;
		}
	}

	/**
	 * Picks the profile by hollow rank; a boss (any category but ORDINARY) takes a higher profile.
	 * @return the profile, or null for a null rank.
	 */
	@Nullable
	public static Profile forRank(@Nullable HollowRank rank, @Nullable BossCategory category) {
		if (rank == null) {
			return null;
		}
		// A null category counts as ordinary, so an unknown category never takes a boss profile.
		boolean bossed = category != null && category != BossCategory.ORDINARY;
		return switch (rank) {
			// Bossed demi and beast hollows jump to the ordinary Gillian profile, not a boss
			// profile.
			case DEMI_HOLLOW -> bossed ? Profile.GILLIAN : Profile.DEMI;
			case BEAST_HOLLOW -> bossed ? Profile.GILLIAN : Profile.BEAST;
			case GILLIAN_MENOS -> bossed ? Profile.GILLIAN_BOSS : Profile.GILLIAN;
			case ADJUCHA -> bossed ? Profile.HOLLOW_BOSS : Profile.ADJUCHAS;
			case VASTO_LORDE -> bossed ? Profile.APEX_BOSS : Profile.VASTO;
			case ARRANCAR -> bossed ? Profile.APEX_BOSS : Profile.ARRANCAR;
		};
	}

	/**
	 * The single allow-list gate: souls drop only for a player kill with loot drops on, outside the tutorial
	 * dimension, and never from tutorial mobs, managed encounters or tamed mounts.
	 */
	public static boolean allowed(boolean byPlayer, boolean shouldDropLoot, boolean inTutorialDim,
			boolean tutorialMob, boolean managedEncounter, boolean tamedMount) {
		return byPlayer && shouldDropLoot && !inTutorialDim && !tutorialMob && !managedEncounter && !tamedMount;
	}

	/**
	 * Rolls a profile with the injected dice: per rule, one draw against the chance and, on a hit, one draw
	 * for the amount. {@code forceWin} skips the chance draw. The amount maps its draw linearly over
	 * [min, max] and clamps at the top, so a draw of 1.0 stays in range.
	 */
	public static List<Drop> roll(@Nullable Profile profile, DoubleSupplier chance, DoubleSupplier amount,
			boolean forceWin) {
		List<Drop> drops = new ArrayList<>();
		if (profile == null) {
			return drops;
		}
		for (Rule rule : profile.rules()) {
			// Each rule consumes one chance draw whether or not it hits, and forceWin skips that
			// draw entirely, so the dice sequence differs between the two modes.
			if (!forceWin && !(chance.getAsDouble() < rule.chance())) {
				continue;
			}
			int span = rule.max() - rule.min() + 1;
			// With min 1, max 3 the span is 3: an amount draw of 0.5 gives floor(1.5) = 1 and
			// count 2; a draw of 1.0 gives 3, capped to 2, so count 3. Negative draws are treated
			// as 0.
			int count = rule.min() + Math.min(span - 1, (int) Math.floor(Math.max(0, amount.getAsDouble()) * span));
			drops.add(new Drop(rule.tier(), count));
		}
		return drops;
	}

	/**
	 * Entity -> rule policy, keyed by this mod's entity registry paths, in insertion order.
	 */
	public static final Map<String, String> ENTITY_POLICY = entityPolicy();

	private static Map<String, String> entityPolicy() {
		Map<String, String> policy = new LinkedHashMap<>();
		policy.put("hollow_menos", "by tier: DEMI, GILLIAN, ADJUCHAS, VASTO (the procedural Hollows)");
		policy.put("hollow_fishbone_d", "DEMI");
		policy.put("hollow_spider", "DEMI");
		policy.put("hollow_acidwire", "DEMI");
		policy.put("hollow_demi_mindless", "DEMI");
		policy.put("hollow_scorpion", "DEMI");
		policy.put("hollow_mosquito", "DEMI");
		policy.put("hollow_cyclops", "DEMI");
		policy.put("hollow_adjucha_tentacles", "ADJUCHAS");
		policy.put("hollow_adjucha_horned", "ADJUCHAS");
		policy.put("hollow_boss_demon", "HOLLOW_BOSS");
		policy.put("yume", "excluded: never dies (the lethal hit is his kneel; a placed Yume rises whole, the tutorial's pays its fixed reward)");
		policy.put("bawa_bawa", "BAWA (wild; a tamed mount: excluded)");
		policy.put("hollow_pesche", "excluded: neutral NPC, pays no souls");
		policy.put("hollow_dondochakka", "excluded: neutral NPC, pays no souls");
		policy.put("target_dummy", "excluded: training dummy, pays no souls");
		policy.put("maiden", "excluded: story NPC");
		policy.put("story_human", "excluded: story NPC (story/npc/human)");
		policy.put("animals", "excluded: passive wildlife (BleachAnimals)");
		// entities that are not mobs
		for (String id : new String[] { "submarine", "dimensional_portal", "dangai_cleaner", "cero", "projectile_bow_spirit_default",
				"gift_ball", "gift_ball_deluxe_ball", "gift_ring", "vollstandig_pillar", "gift_bad_zone", "reiatsu_poison",
				"acid_cloud", "gift_bereich_zone", "sakanadebankaiflower", "senbonzakura_kageyoshi", "menos_stomp_dust_vfx",
				"souls_pickup", "tutorial_katana", "yume_blade", "explode_reishi_bomb", "visionary_clone" }) {
			policy.put(id, "excluded: not a mob (vehicle, projectile, effect, prop or ability clone)");
		}
		// The returned map is read-only and keeps the insertion order shown here.
		return Collections.unmodifiableMap(policy);
	}
}
