package net.mcreator.bleachcraft.combat.scaling;

import java.util.UUID;

import net.mcreator.bleachcraft.ability.hollow.SummonLoyalty;
import net.mcreator.bleachcraft.hollowform.HollowForms;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/**
 * Scales damage a player deals to another player by the attacker's hollow rank. A summon counts
 * as its owner. Hits landed inside {@link #asM1} use the {@link #M1} factors, all other hits the
 * {@link #MOVE} factors; a rank outside 0–4 leaves the damage unchanged.
 */
public final class HollowPvpScaling {

	/** Per-rank factors for ability hits. */
	static final float[] MOVE = {0.85f, 0.6f, 0.65f, 0.45f, 0.47f};
	/** Per-rank factors for basic swings. */
	static final float[] M1 = {0.7f, 0.55f, 0.4f, 0.35f, 0.3f};

	/** While set, a landing hit counts as a basic swing — select {@link #M1} over {@link #MOVE}. */
	private static boolean landingM1;

	private HollowPvpScaling() {}

	/** The damage factor for a rank; outside any rank nothing changes. */
	public static float factor(int rankIndex, boolean m1) {
		// The accepted ranks 0–4 match the five entries in each table.
		if (rankIndex < 0 || rankIndex > 4) return 1f;
		return (m1 ? M1 : MOVE)[rankIndex];
	}

	/** Marks the landing as a basic swing for the duration of {@code hits}. */
	public static void asM1(Runnable hits) {
		// Restoring the previous value, not false, keeps an outer asM1 in force after a nested one
		// returns. The finally block restores it even when hits throws.
		boolean was = landingM1;
		landingM1 = true;
		try {
			hits.run();
		} finally {
			landingM1 = was;
		}
	}

	/**
	 * Scale a landing hit dealt to {@code target} by the attacker's rank. Identity everywhere
	 * except player-vs-player; a non-player source entity is resolved to its summoning owner.
	 */
	public static float scale(Player target, DamageSource source, float amount) {
		if (target == null || source == null || amount <= 0) return amount;
		Entity attacker = source.getEntity();
		boolean summon = false;
		if (!(attacker instanceof Player)) {
			attacker = summonOwner(attacker);
			// A summon's hit never counts as a basic swing, even inside asM1.
			summon = true; // owner-proxy path: never M1
		}
		// Self-damage and summons with no online owner come back unscaled.
		if (!(attacker instanceof Player hollow) || hollow == target) return amount;
		float factor = factor(HollowForms.rankIndex(hollow), !summon && landingM1);
		// A factor of exactly 1 returns the amount untouched, with no float multiply.
		return factor == 1f ? amount : amount * factor;
	}

	/** The online player owning a summoned entity, or null. */
	private static Player summonOwner(Entity entity) {
		// A null entity yields an empty owner, and the empty check returns before entity.level()
		// is reached.
		String owner = entity == null ? "" : SummonLoyalty.ownerOf(entity);
		if (owner.isEmpty() || !(entity.level() instanceof ServerLevel level)) return null;
		try {
			return level.getServer().getPlayerList().getPlayer(UUID.fromString(owner));
		} catch (IllegalArgumentException malformed) {
			return null;
		}
	}
}
