/*
 * Runs clan and element rerolls for a server player and keeps the latest outcome in the player's
 * persistent NBT. A clan reroll lets ClanSystem make the pick and records the result at once. An
 * element reroll has two steps. rollElement only picks from the race's pool with a seeded Random
 * and changes nothing. applyOutcome or applyElement then re-checks the gate, resets the old
 * element's state, writes the new element and syncs. rerollElement chains both steps, and player
 * variables are fetched again after each call that may change them.
 */
package net.mcreator.bleachcraft.reroll;

import java.util.Locale;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.BleachcraftModVariables.PlayerVariables;
import net.mcreator.bleachcraft.ClanSystem;
import net.mcreator.bleachcraft.RaceStateResolver;
import net.mcreator.bleachcraft.ability.AbilityStateResetService;
import net.mcreator.bleachcraft.reroll.RerollElementPoolConfig.Pick;
import net.mcreator.bleachcraft.server.AwakenServerHandler;
import net.mcreator.bleachcraft.stats.RaceHungerService;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

public final class RerollService {
	public record Outcome(UUID txId, String type, String race, String resultId, RerollRarity rarity, long seed, int durationTicks) {
		/**
		 * Normalizes inputs so stored outcomes never hold null strings or a null rarity, and the
		 * reel lasts at least 20 ticks; for example, 5 becomes 20 while 86 is kept.
		 */
		public Outcome {
			race = safe(race);
			resultId = safe(resultId);
			rarity = rarity == null ? RerollRarity.COMMON : rarity;
			durationTicks = Math.max(20, durationTicks);
		}
	}

	public record Result(boolean ok, String message, Outcome outcome) {
		public static Result ok(Outcome outcome, String message) {
			return new Result(true, message, outcome);
		}

		public static Result fail(String message) {
			return new Result(false, message, null);
		}
	}

	/**
	 * 86 ticks is about 4.3 seconds at Minecraft's 20 ticks per second.
	 */
	private static final int DEFAULT_REEL_DURATION_TICKS = 86;
	/**
	 * recordOutcome overwrites all of these keys together, so they always describe one outcome.
	 */
	private static final String NBT_LAST_TX = "bc_reroll_last_tx";
	private static final String NBT_LAST_TYPE = "bc_reroll_last_type";
	private static final String NBT_LAST_RACE = "bc_reroll_last_race";
	private static final String NBT_LAST_RESULT = "bc_reroll_last_result";
	private static final String NBT_LAST_RARITY = "bc_reroll_last_rarity";
	private static final String NBT_LAST_SEED = "bc_reroll_last_seed";
	private static final String NBT_LAST_DURATION = "bc_reroll_last_duration";
	private static final String NBT_UNVIEWED = "bc_reroll_unviewed";
	private RerollService() {
	}

	public static Result rerollClan(ServerPlayer player) {
		if (player == null || player.level().isClientSide())
			return Result.fail("Invalid player.");
		PlayerVariables vars = vars(player);
		if (vars == null)
			return Result.fail("Failed to access player variables.");
		// Eligibility is tested on the raw Race string, before normalizeRace maps aliases such as
		// vizard.
		if (!ClanSystem.rollsClan(vars.Race))
			return Result.fail("Humans have no clan.");
		String race = normalizeRace(vars);
		ClanSystem.rerollClanSilent(player);
		// Variables are fetched again after the silent reroll, so the clan and rarity below
		// reflect the state after the change.
		vars = vars(player);
		if (vars == null)
			return Result.fail("Failed to refresh player variables.");
		String clan = safe(vars.Clan);
		RerollRarity rarity = RerollRarity.fromAny(ClanSystem.getClanRarityName(clan));
		Outcome outcome = new Outcome(UUID.randomUUID(), "clan", race, clan, rarity,
				ThreadLocalRandom.current().nextLong(), DEFAULT_REEL_DURATION_TICKS);
		// Clans have no separate apply step; the outcome is recorded as soon as ClanSystem has
		// written the clan.
		recordOutcome(player, outcome);
		return Result.ok(outcome, "Clan rerolled: " + clan + " (" + rarity.id() + ").");
	}

	public static Result rerollElement(ServerPlayer player) {
		Result rolled = rollElement(player);
		if (!rolled.ok() || rolled.outcome() == null)
			return rolled;
		Result applied = applyOutcome(player, rolled.outcome());
		// On success the roll's outcome and message are returned, because applyElement's Result
		// carries no outcome.
		return applied.ok() ? Result.ok(rolled.outcome(), rolled.message()) : applied;
	}

	public static Result rollElement(ServerPlayer player) {
		if (player == null || player.level().isClientSide())
			return Result.fail("Invalid player.");
		String locked = elementGate(player);
		if (locked != null)
			return Result.fail(locked);
		PlayerVariables vars = vars(player);
		String poolRace = poolRace(normalizeRace(vars));
		// The seed is kept in the Outcome, so new Random(seed) with the same pool and rarity
		// profile gives the same pick again.
		long seed = ThreadLocalRandom.current().nextLong();
		Pick picked = RerollElementPoolConfig.pick(poolRace, RarityConfig.profile(player.level().getServer()),
				new Random(seed));
		// A retired pick is not rerolled; the call fails instead.
		if (picked == null || RetiredElements.isRetired(picked.id))
			return Result.fail("No element pool configured for race: " + poolRace + ".");
		RerollRarity rarity = picked.rarity == null ? RerollRarity.COMMON : picked.rarity;
		Outcome outcome = new Outcome(UUID.randomUUID(), "element", poolRace, safe(picked.id), rarity, seed,
				DEFAULT_REEL_DURATION_TICKS);
		// Nothing is saved here; the outcome takes effect only when passed to applyOutcome.
		return Result.ok(outcome, "Element rerolled: " + outcome.resultId() + " (" + rarity.id() + ").");
	}

	/**
	 * Reason the player cannot reroll an element yet, or {@code null} when rolling
	 * is allowed.
	 */
	public static String elementGate(ServerPlayer player) {
		PlayerVariables vars = vars(player);
		if (vars == null)
			return "Failed to access player variables.";
		String race = normalizeRace(vars);
		// Hollow is accepted alongside arrancar and rolls from the arrancar pool.
		boolean eligible = "shinigami".equals(race) || "quincy".equals(race) || "arrancar".equals(race)
				|| "hollow".equals(race);
		if (!eligible)
			return "Element reroll is currently only available for Shinigami, Quincy, and Arrancar.";
		if ("shinigami".equals(race) && !vars.Shikai)
			return "Awaken your Shikai (level 35) before rerolling elements.";
		if ("quincy".equals(race) && !vars.Schrift)
			return "Receive your Schrift (level 30) before rerolling elements.";
		// Either an ArrancarStage of at least 1.0 or the Resurreccion flag opens the gate.
		if (("arrancar".equals(race) || "hollow".equals(race)) && !(vars.ArrancarStage >= 1.0 || vars.Resurreccion))
			return "You must be an Arrancar with Resurreccion unlocked before rerolling resurreccion elements.";
		return null;
	}

	public static Result applyOutcome(ServerPlayer player, Outcome outcome) {
		if (outcome == null)
			return Result.fail("There is no roll to apply.");
		Result app = applyElement(player, outcome.resultId());
		if (!app.ok())
			return app;
		// The outcome is recorded only after a successful apply, so a failed apply leaves the
		// previous record untouched.
		recordOutcome(player, outcome);
		return Result.ok(outcome, app.message());
	}

	public static Outcome pendingOutcome(ServerPlayer player, String elementId, String rarity, long seed) {
		// Rebuilds an element outcome from given values with a new transaction id; the race comes
		// from the player's current variables, and the rarity text is parsed by fromAny.
		return new Outcome(UUID.randomUUID(), "element", poolRace(normalizeRace(vars(player))), elementId,
				RerollRarity.fromAny(rarity), seed, DEFAULT_REEL_DURATION_TICKS);
	}

	public static Result applyElement(ServerPlayer player, String elementId) {
		if (player == null || player.level().isClientSide())
			return Result.fail("Invalid player.");
		// The gate is checked again because this public method can be called without a prior
		// rollElement.
		String locked = elementGate(player);
		if (locked != null)
			return Result.fail(locked);
		if (safe(elementId).trim().isEmpty())
			return Result.fail("There is no element to take.");
		// Defence in depth: a retired element can never be taken, whatever path asked.
		if (RetiredElements.isRetired(elementId))
			return Result.fail("That element is retired and can no longer be taken.");
		// The race is read before sealing and resetting, so the branch below follows the race the
		// player had when the change began.
		String race = normalizeRace(vars(player));
		// Reset the bindings the old element unlocked before the new one takes the slot.
		AwakenServerHandler.sealForElementChange(player);
		AbilityStateResetService.prepareForPowerIdentityChange(player);
		// Fetched again, because the seal and reset calls above may have changed the player
		// variables.
		PlayerVariables vars = vars(player);
		if (vars == null)
			return Result.fail("Failed to refresh player variables.");
		if ("shinigami".equals(race)) {
			vars.CurrentShikai = normalizeElementId(elementId);
		} else if ("quincy".equals(race)) {
			vars.Schrift = true;
			vars.CurrentSchrift = toSchriftLetter(elementId);
		} else {
			RaceHungerService.setRace(player, "Arrancar");
			vars.CurrentResurreccion = normalizeElementId(elementId);
			vars.Resurreccion = true;
			if (vars.ArrancarStage < 1.0)
				vars.ArrancarStage = 1.0;
		}
		// A single sync after all field writes sends the finished state to the client.
		vars.syncPlayerVariables(player);
		// The outcome is null; applyOutcome puts its own outcome back into the result it returns.
		return Result.ok(null, "Element set: " + safe(elementId) + ".");
	}

	private static String poolRace(String raceNorm) {
		return "arrancar".equals(raceNorm) || "hollow".equals(raceNorm) ? "arrancar" : raceNorm;
	}

	public static String describeLast(ServerPlayer player) {
		if (player == null)
			return "No reroll outcome has been recorded yet.";
		CompoundTag data = player.getPersistentData();
		String tx = safe(data.getStringOr(NBT_LAST_TX, ""));
		// An empty transaction id means recordOutcome has never run for this player.
		if (tx.isEmpty())
			return "No reroll outcome has been recorded yet.";
		return "Last reroll -> type=" + safe(data.getStringOr(NBT_LAST_TYPE, ""))
				+ ", race=" + safe(data.getStringOr(NBT_LAST_RACE, ""))
				+ ", result=" + safe(data.getStringOr(NBT_LAST_RESULT, ""))
				+ ", rarity=" + safe(data.getStringOr(NBT_LAST_RARITY, ""))
				+ ", tx=" + tx
				+ ", unviewed=" + data.getBooleanOr(NBT_UNVIEWED, false);
	}

	private static void recordOutcome(ServerPlayer player, Outcome outcome) {
		CompoundTag data = player.getPersistentData();
		data.putString(NBT_LAST_TX, outcome.txId().toString());
		data.putString(NBT_LAST_TYPE, outcome.type());
		data.putString(NBT_LAST_RACE, outcome.race());
		data.putString(NBT_LAST_RESULT, outcome.resultId());
		data.putString(NBT_LAST_RARITY, outcome.rarity().id());
		data.putLong(NBT_LAST_SEED, outcome.seed());
		data.putInt(NBT_LAST_DURATION, outcome.durationTicks());
		// Each new record starts as not unviewed.
		data.putBoolean(NBT_UNVIEWED, false);
	}

	private static String normalizeRace(PlayerVariables vars) {
		if (vars == null)
			return "";
		String raw = safe(vars.Race).trim().toLowerCase(Locale.ROOT);
		// Any race containing "vizard", such as "Vizard", is treated as shinigami before the
		// resolver is consulted.
		if (raw.contains("vizard"))
			return "shinigami";
		return RaceStateResolver.resolveEffectiveRace(vars.Race, vars.Rank, vars.ArrancarStage);
	}

	private static String normalizeElementId(String raw) {
		String id = safe(raw).trim().toLowerCase(Locale.ROOT);
		// The length check keeps a lone quote from being stripped. For example, "\"Ice-Ring
		// Blade\"" is lowercased, its quotes are removed, and it becomes "ice_ring_blade".
		if (id.startsWith("\"") && id.endsWith("\"") && id.length() >= 2)
			id = id.substring(1, id.length() - 1);
		return id.replace('-', '_').replace(' ', '_');
	}

	private static String toSchriftLetter(String elementId) {
		String raw = safe(elementId).replace("\"", "").trim();
		if (raw.isEmpty())
			return "";
		// A stored single letter such as "a" is uppercased to "A".
		if (raw.length() == 1 && Character.isLetter(raw.charAt(0)))
			return raw.toUpperCase(Locale.ROOT);
		String id = raw.toLowerCase(Locale.ROOT);
		if ("visionary".equals(id))
			return "V";
		if ("deathdealing".equals(id))
			return "D";
		if ("explode".equals(id))
			return "E";
		if ("underbelly".equals(id) || "the_underbelly".equals(id) || "eromiel".equals(id))
			return "U";
		if ("zombie".equals(id) || "the_zombie".equals(id) || "azhalbiora".equals(id))
			return "Z";
		// Unknown names fall back to their first character, so "antithesis" gives "A".
		return raw.substring(0, 1).toUpperCase(Locale.ROOT);
	}

	private static PlayerVariables vars(ServerPlayer player) {
		return player == null ? null : BleachcraftModVariables.get(player);
	}

	private static String safe(String value) {
		return value == null ? "" : value;
	}
}
