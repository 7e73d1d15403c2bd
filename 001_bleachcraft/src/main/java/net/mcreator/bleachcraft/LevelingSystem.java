package net.mcreator.bleachcraft;

import java.util.Locale;

import net.mcreator.bleachcraft.combat.KillCreditResolver;
import net.mcreator.bleachcraft.entity.TargetDummyEntity;
import net.mcreator.bleachcraft.entity.yume.YumeEntity;
import net.mcreator.bleachcraft.progression.RaceProgression;
import net.mcreator.bleachcraft.souls.Souls;
import net.mcreator.bleachcraft.souls.SoulsDeath;
import net.mcreator.bleachcraft.souls.SoulsPayouts;
import net.mcreator.bleachcraft.souls.SoulsShares;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Souls payouts on kills, plus periodic Souls sampling and upkeep on the player tick.
 */
public final class LevelingSystem {
	private static final long PVP_COOLDOWN_TICKS = 24000L;
	private static final String PVP_COOLDOWN_KEY = "RankXP_PVPCooldownUntil";
	private static final String ELIMINATION_REWARDED = "bc_rank_xp_elimination_rewarded";

	/** A kill counts for sharing when the victim took damage from a player within this many
	 *  ticks (5 s). */
	private static final long RECENT_PLAYER_DAMAGE_TICKS = 100L;

	private LevelingSystem() {}

	public static void onLivingDeath(LivingDeathEvent event) {
		if (event != null && !event.isCanceled() && !event.getEntity().level().isClientSide()) {
			LivingEntity victim = event.getEntity();
			if (victim instanceof ServerPlayer || victim instanceof Monster) {
				// A victim already marked rewarded pays nothing again, so a repeat death event
				// cannot double-pay.
				if (!(victim instanceof TargetDummyEntity) && !isManagedEncounter(victim)
						&& !victim.getPersistentData().getBooleanOr(ELIMINATION_REWARDED, false)) {
					// Self-kills and client-side attackers give no kill credit.
					ServerPlayer killer = KillCreditResolver.resolveDirectDamagePlayer(event.getSource(), victim);
					// A player killing themselves gets no kill credit.
					if (killer == victim || (killer != null && killer.level().isClientSide())) {
						killer = null;
					}
					if (victim instanceof ServerPlayer deadPlayer) {
						payPlayerKill(deadPlayer, killer);
					} else {
						// A mob kill pays when a player killed it or recently damaged it;
						// payout() then splits across eligible sharers.
						// No kill credit means no payout (environmental/falling deaths).
						boolean creditedAny = killer != null
								|| SoulsShares.recentlyDamagedByPlayer(victim, RECENT_PLAYER_DAMAGE_TICKS);
						if (creditedAny) {
							long value = SoulsPayouts.payoutFor(victim);
							if (value > 0L) {
								int gave = SoulsShares.payout(victim, killer, value);
								if (gave > 0) {
									// The flag is set only when someone was actually paid, so a
									// failed split leaves the victim payable by a later death
									// event.
									victim.getPersistentData().putBoolean(ELIMINATION_REWARDED, true);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Player kill: pays the killer once per PVP cooldown, marks the victim rewarded, heals the
	 * killer and restores Reiryoku by 15%, then drops the Souls.
	 */
	private static void payPlayerKill(ServerPlayer deadPlayer, ServerPlayer killer) {
		BleachcraftModVariables.PlayerVariables variables = killer == null ? null
				: BleachcraftModVariables.get(killer);
		if (variables == null) {
			return;
		}
		long now = killer.level().getGameTime();
		// The cooldown expiry is stored in game ticks; 24000 ticks is one in-game day.
		if (now < killer.getPersistentData().getLongOr(PVP_COOLDOWN_KEY, 0L)) {
			return;
		}
		long souls = SoulsPayouts.payoutFor(deadPlayer);
		if (souls <= 0L) {
			return;
		}
		// The victim is marked before the payout, and the killer's cooldown starts only when souls
		// > 0.
		deadPlayer.getPersistentData().putBoolean(ELIMINATION_REWARDED, true);
		killer.getPersistentData().putLong(PVP_COOLDOWN_KEY, now + PVP_COOLDOWN_TICKS);
		killer.heal(killer.getMaxHealth() * 0.15F);
		// Restores 15% of max Reiryoku, capped at max; for example max 200 and current 190 gives
		// 200, not 220.
		variables.CurrentReiryoku = Math.min(variables.MaxReiryoku,
				variables.CurrentReiryoku + variables.MaxReiryoku * 0.15);
		variables.syncPlayerVariables(killer);
		Souls.dropKill(deadPlayer, killer, souls);
	}

	public static void onPlayerTick(PlayerTickEvent.Post event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			// Sampled every 10 ticks.
			if (player.tickCount % 10 == 0) {
				SoulsDeath.sample(player);
			}
			// Souls upkeep once per second.
			if (player.tickCount % 20 == 0) {
				Souls.tick(player);
			}
		}
	}

	public static boolean isManagedEncounter(LivingEntity entity) {
		CompoundTag data = entity.getPersistentData();
		boolean tutorialYume = entity instanceof YumeEntity
				&& !data.getStringOr("bc_tutorial_owner", "").isBlank();
		// Tutorial, story, scripted and trial encounter mobs never pay out.
		return tutorialYume
				|| KillCreditResolver.isLegacyStoryEncounterMob(entity)
				|| !data.getStringOr("bc_shinigami_story_owner", "").isBlank()
				|| !data.getStringOr("bc_scripted_owner", "").isBlank()
				|| !data.getStringOr("bc_quincy_story_owner", "").isBlank()
				|| !data.getStringOr("bc_hollow_story_owner", "").isBlank()
				|| !data.getStringOr("ArrancarRebirthOwner", "").isBlank()
				|| !data.getStringOr("bc_beast_trial_owner", "").isBlank()
				|| !data.getStringOr("bc_menos_evolution_trial_owner", "").isBlank()
				|| !data.getStringOr("bc_adjuchas_evolution_trial_owner", "").isBlank();
	}

	private static boolean isHollowish(String race) {
		String key = race == null ? "" : race.toLowerCase(Locale.ROOT);
		// Substring match, so any race name containing hollow or arrancar counts.
		return key.contains("hollow") || key.contains("arrancar");
	}

	public static boolean isPreTearVastoLocked(String race, String rank, double arrancarStage, int level) {
		// True only for a Hollow-ish race at level 35 or more with no Arrancar stage and a rank
		// containing "vasto lorde".
		return level >= 35
				&& isHollowish(race)
				&& (int) arrancarStage == 0
				&& rank != null
				&& rank.toLowerCase(Locale.ROOT).contains("vasto lorde");
	}

	public static void afterLevelGained(ServerPlayer player) {
		if (player == null) {
			return;
		}
		// Reconcile race progression unlocks for the new level.
		RaceProgression.reconcile(player);
	}
}
