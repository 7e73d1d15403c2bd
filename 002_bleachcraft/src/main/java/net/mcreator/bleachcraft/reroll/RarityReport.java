package net.mcreator.bleachcraft.reroll;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.mcreator.bleachcraft.ClanSystem;

/**
 * A text report of the current odds: each pool's per-element percentages of the
 * pool's total weight, the profile's clan-tier percentages, and the holders of the
 * unique slots.
 */
public final class RarityReport {

	private RarityReport() {
	}

	/**
	 * The full report: a header (active profile + the {@code "profile"} setting), one
	 * line per pool with per-element tier + percentage, one clan line with the tier
	 * percentages from highest to lowest tier, and one line per held unique slot with
	 * its holder.
	 *
	 * @param registry the live unique registry, or {@code null} to leave the holders out
	 */
	public static String describe(RarityProfile profile, net.mcreator.bleachcraft.reroll.UniqueClanRegistry registry) {
		StringBuilder out = new StringBuilder();
		out.append("Rarity profile: ").append(profile.id())
				.append(" (setting \"").append(RarityConfig.settings().profile()).append("\")");

		for (Map.Entry<String, List<RerollElementPoolConfig.Entry>> pool : RerollElementPoolConfig.allPools().entrySet()) {
			int total = 0;
			for (RerollElementPoolConfig.Entry entry : pool.getValue()) {
				total += RerollElementPoolConfig.weightOf(entry, profile);
			}
			out.append("\n").append(pool.getKey()).append(":");
			for (RerollElementPoolConfig.Entry entry : pool.getValue()) {
				// A pool whose weights total 0 shows every entry at 0% instead of dividing by
				// zero.
				double pct = total <= 0 ? 0.0 : 100.0 * RerollElementPoolConfig.weightOf(entry, profile) / total;
				out.append(" ").append(entry.id).append(" ").append(entry.rarity.id()).append(" ")
						.append(percent(pct)).append(";");
			}
		}

		// Each tier's weight from RarityConfig is divided by this total. A total of 0 shows every
		// tier as 0%.
		int total = ClanSystem.totalTierWeight(profile);
		out.append("\nclans:");
		// values() runs low to high, so counting down lists the highest tier first.
		for (int i = RerollRarity.values().length - 1; i >= 0; i--) {
			RerollRarity rarity = RerollRarity.values()[i];
			double pct = total <= 0 ? 0.0 : 100.0 * RarityConfig.clanTierWeight(profile, rarity) / total;
			out.append(" ").append(rarity.id()).append(" ").append(percent(pct)).append(";");
		}

		// Holders are listed only when a registry is given.
		if (registry != null) {
			for (Map.Entry<String, UniqueClanRegistry.Holder> held : registry.holders().entrySet()) {
				out.append("\nunique ").append(held.getKey()).append(": held by ").append(held.getValue().name());
			}
		}
		return out.toString();
	}

	/** A 0–100% figure at the report's display precision (tenths below 10%, hundredths below 1%). */
	public static String percent(double pct) {
		// Whole percents from 10% up, and exact zero prints "0%": 61.99 becomes "62%".
		if (pct >= 10.0 || pct == 0.0) {
			return String.format(java.util.Locale.ROOT, "%.0f%%", pct);
		}
		// One decimal from 1% to under 10%, two below 1%: 3.456 becomes "3.5%", 0.01 stays
		// "0.01%".
		return pct >= 1.0 ? String.format(java.util.Locale.ROOT, "%.1f%%", pct) : String.format(java.util.Locale.ROOT, "%.2f%%", pct);
	}
}
