package net.mcreator.bleachcraft.souls;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.BleachcraftModVariables.PlayerVariables;
import net.mcreator.bleachcraft.ClanSystem;
import net.mcreator.bleachcraft.LevelingSystem;
import net.mcreator.bleachcraft.characterflow.CharacterSlotsSavedData;
import net.mcreator.bleachcraft.stats.BleachStatService;
import net.mcreator.bleachcraft.story.arcs.StoryArcs;
import net.mcreator.bleachcraft.story.maiden.MaidenMeeting;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The Soul currency carried by each player: reading, adding, spending and
 * setting it, the one-time save migrations, and the Buy-Level flow.
 */
public final class Souls {
	private Souls() {
	}

	/** The player's carried Souls, floored at zero. */
	public static long get(ServerPlayer player) {
		PlayerVariables vars = vars(player);
		// Every reader sees a non-negative balance even if the stored value went below zero.
		return vars == null ? 0L : Math.max(0L, vars.CarriedSouls);
	}

	/**
	 * Adds Souls to the carried balance and pushes the new total, with the
	 * amount gained, to the client. Nothing happens for {@code gained <= 0}.
	 */
	public static void add(ServerPlayer player, long gained) {
		PlayerVariables vars = vars(player);
		if (vars == null || gained <= 0L)
			return;
		vars.CarriedSouls = SoulsRules.addSouls(vars.CarriedSouls, gained);
		vars.syncPlayerVariables(player);
		send(player, gained);
	}

	/**
	 * Spends exactly {@code cost}, or refuses ({@code false}, nothing changed).
	 */
	public static boolean spend(ServerPlayer player, long cost) {
		PlayerVariables vars = vars(player);
		// A negative cost is refused outright, so spend can never be used to add Souls.
		if (vars == null || cost < 0L || vars.CarriedSouls < cost)
			return false;
		vars.CarriedSouls -= cost;
		vars.syncPlayerVariables(player);
		send(player, 0L);
		return true;
	}

	/** Sets the balance, floored at zero. */
	public static void set(ServerPlayer player, long souls) {
		PlayerVariables vars = vars(player);
		if (vars == null)
			return;
		vars.CarriedSouls = Math.max(0L, souls);
		vars.syncPlayerVariables(player);
		send(player, 0L);
	}

	/** The Level-up price at {@code level}. */
	public static long levelCost(int level) {
		return SoulsCurve.levelCost(level);
	}

	/**
	 * Drops a kill Soul orb at the victim's mid-height. Null when the victim
	 * is not in a server level or the spawn returned nothing.
	 */
	@Nullable
	public static SoulsPickupEntity dropKill(Entity victim, ServerPlayer owner, long amount) {
		if (victim == null || !(victim.level() instanceof ServerLevel level))
			return null;
		// The orb spawns at half the victim's bounding-box height, not at its feet.
		Vec3 centre = victim.position().add(0.0, victim.getBbHeight() * 0.5, 0.0);
		return SoulsPickupEntity.spawn(level, centre, owner, amount, SoulsPickupEntity.Kind.KILL, null);
	}

	// The last balance pushed to each player.
	private static final Map<UUID, Long> SENT = new ConcurrentHashMap<>();

	/** Pushes the current balance plus the delta that prompted this push. */
	public static void send(ServerPlayer player, long gained) {
		if (player == null || player.connection == null)
			return;
		long total = get(player);
		// The recorded total is what tick compares against, so every push must go through here or
		// tick will resend on its next pass.
		SENT.put(player.getUUID(), total);
		PacketDistributor.sendToPlayer(player, new SoulsHudPayload(total, Math.max(0L, gained)));
	}

	/**
	 * Runs any pending save migrations, then re-sends the balance whenever it
	 * differs from the last one pushed to this player.
	 */
	public static void tick(ServerPlayer player) {
		PlayerVariables vars = vars(player);
		if (vars == null)
			return;
		if (vars.SoulsVersion < 1)
			migrate(player, vars);
		// Unlike the other steps, this one also re-runs at any version while Soul Points remain,
		// so points banked after the version stamp are still converted on the next tick.
		if (vars.SoulsVersion < 2 || vars.SoulPoints > 0.0)
			migratePoints(player, vars);
		if (vars.SoulsVersion < 3)
			migrateStatUnits(player, vars);
		if (vars.SoulsVersion < 4)
			migrateClanUnits(player, vars);
		if (vars.SoulsVersion < 5)
			relockSkills(player, vars);
		Long sent = SENT.get(player.getUUID());
		// Comparing against the floored balance keeps a negative stored value from triggering a
		// resend every tick, since send always pushes the floored total.
		if (sent == null || sent != Math.max(0L, vars.CarriedSouls))
			send(player, 0L);
	}

	/** Drop the per-player send memory — called on logout. */
	public static void forget(ServerPlayer player) {
		if (player != null)
			SENT.remove(player.getUUID());
	}

	/**
	 * Converts banked Soul Points into Souls: five points buy one level's
	 * price, and any remainder pays that fraction of it. Runs while the
	 * version is below 2 or any points remain.
	 */
	static void migratePoints(ServerPlayer player, PlayerVariables vars) {
		// Negative or fractional points are dropped here, so 4.9 points counts as 4 and pays only
		// the fractional share.
		int points = (int) Math.floor(Math.max(0.0, vars.SoulPoints));
		long cost = SoulsCurve.levelCost(SoulsRules.levelOf(vars.Level));
		// Whole groups of five points each pay one full level price, with an overflow check that
		// saturates at Long.MAX_VALUE; the leftover points pay their fraction. For example, 12
		// points at a cost of 100 give 2 * 100 + round(2 / 5.0 * 100) = 240.
		long souls = SoulsRules.addSouls(
				points / 5 > 0 && cost > Long.MAX_VALUE / (points / 5)
						? Long.MAX_VALUE
						: (points / 5) * cost,
				Math.round((points % 5) / 5.0 * cost));
		vars.CarriedSouls = SoulsRules.addSouls(vars.CarriedSouls, souls);
		vars.SoulPoints = 0.0;
		vars.SoulsVersion = Math.max(vars.SoulsVersion, 2);
		vars.syncPlayerVariables(player);
		if (souls > 0L)
			BleachcraftMod.LOGGER.info("Souls: converted {}'s {} banked Soul Points to {} souls",
					player.getName().getString(), points, souls);
	}

	/**
	 * Version 3: rescales the stats to the uncapped units, stamps the version,
	 * then normalizes the stats.
	 */
	static void migrateStatUnits(ServerPlayer player, PlayerVariables vars) {
		double zanjutsu = vars.Zanjutsu;
		double kido = vars.Kido;
		// The old values are captured before rescaling so the log can show both.
		SoulsRules.migrateStatUnits(vars);
		// The version is stamped before normalizing so normalization runs with the player already
		// on the new units.
		vars.SoulsVersion = 3;
		BleachStatService.normalize(player);
		vars.syncPlayerVariables(player);
		BleachcraftMod.LOGGER.info("Souls: rescaled {}'s stats to the uncapped units (Zanjutsu {} -> {}, Kido {} -> {})",
				player.getName().getString(), zanjutsu, vars.Zanjutsu, kido, vars.Kido);
	}

	/**
	 * Version 4: re-expresses the player's clan bonus in the levels' scale.
	 */
	static void migrateClanUnits(ServerPlayer player, PlayerVariables vars) {
		double zanjutsu = vars.Zanjutsu;
		double kido = vars.Kido;
		SoulsRules.migrateClanUnits(vars, ClanSystem.getClanFlatZan(vars.Clan), ClanSystem.getClanFlatKido(vars.Clan));
		vars.SoulsVersion = 4;
		BleachStatService.normalize(player);
		vars.syncPlayerVariables(player);
		if (zanjutsu != vars.Zanjutsu || kido != vars.Kido)
			BleachcraftMod.LOGGER.info(
					"Souls: converted {}'s clan bonus to the levels' scale (Zanjutsu {} -> {}, Kido {} -> {})",
					player.getName().getString(), zanjutsu, vars.Zanjutsu, kido, vars.Kido);
	}

	/**
	 * Version 5: normalizes the stats first, then re-locks skills whose
	 * requirements they no longer meet and tells the player how many.
	 */
	static void relockSkills(ServerPlayer player, PlayerVariables vars) {
		// Normalizing first means the relock check sees the stats under the current rules and not
		// stale values.
		BleachStatService.normalize(player);
		java.util.List<String> removed = net.mcreator.bleachcraft.progression.SkillGateRelock.apply(vars);
		vars.SoulsVersion = 5;
		vars.syncPlayerVariables(player);
		if (!removed.isEmpty()) {
			BleachcraftMod.LOGGER.info("Souls: re-locked {}'s skills above their stats: {}",
					player.getName().getString(), removed);
			player.sendSystemMessage(Component.literal(
					"Skill requirements were raised: " + removed.size()
							+ " skill(s) need more Kendo or Kido to unlock again.")
					.withStyle(ChatFormatting.GOLD));
		}
	}

	/**
	 * Version 1: converts the old {@code CurrentRankEXP} bank into Souls, then
	 * stamps the version.
	 */
	static void migrate(ServerPlayer player, PlayerVariables vars) {
		long souls = SoulsRules.migratedSouls(vars.CurrentRankEXP, SoulsRules.levelOf(vars.Level));
		vars.CarriedSouls = SoulsRules.addSouls(vars.CarriedSouls, souls);
		vars.CurrentRankEXP = 0.0;
		vars.SoulsVersion = 1;
		vars.syncPlayerVariables(player);
		if (souls > 0L)
			BleachcraftMod.LOGGER.info("Souls: migrated {}'s banked rank XP to {} souls",
					player.getName().getString(), souls);
	}

	/**
	 * The UUID of the player's active character, or {@code null} when there is
	 * none, there is no server, or the slot data cannot be read.
	 */
	@Nullable
	public static UUID activeCharacterId(ServerPlayer player) {
		if (player == null || player.level().getServer() == null)
			return null;
		try {
			CharacterSlotsSavedData.PlayerSlots slots =
					CharacterSlotsSavedData.get(player.level()).get(player.getUUID());
			return slots == null ? null : slots.activeCharacterId();
		} catch (RuntimeException unreadable) {
			return null;
		}
	}

	/**
	 * A test for whether a character id is one of the player's. Accepts every
	 * id when the slot data is unavailable, and none when the player has no
	 * slots.
	 */
	public static java.util.function.Predicate<UUID> liveCharacters(ServerPlayer player) {
		if (player == null || player.level().getServer() == null)
			return id -> true;
		try {
			CharacterSlotsSavedData.PlayerSlots slots =
					CharacterSlotsSavedData.get(player.level()).get(player.getUUID());
			if (slots == null)
				return id -> false;
			return slots::containsCharacter;
		} catch (RuntimeException unreadable) {
			// When the slots cannot be read, every id counts as live, so nothing is discarded on a
			// read failure.
			return id -> true;
		}
	}

	/**
	 * Whether the active character has finished creation. True without an
	 * active slot, false when the slot data cannot be read.
	 */
	static boolean characterComplete(ServerPlayer player) {
		try {
			CharacterSlotsSavedData.PlayerSlots slots =
					CharacterSlotsSavedData.get(player.level()).get(player.getUUID());
			if (slots == null || slots.activeSlot() < 0)
				return true;
			var slot = slots.slot(slots.activeSlot());
			return slot == null || !slot.occupied()
					|| slot.creationStage() == net.mcreator.bleachcraft.characterflow.CharacterSlotSnapshot.CreationStage.COMPLETE;
		} catch (RuntimeException unreadable) {
			// An unreadable slot blocks the purchase, where a missing slot allows it.
			return false;
		}
	}

	/**
	 * The id of the player's current death remnant, or {@code ""} when there
	 * is none.
	 */
	public static String remnantIdOf(ServerPlayer player) {
		PlayerVariables vars = vars(player);
		return vars == null || vars.SoulRemnantId == null ? "" : vars.SoulRemnantId;
	}

	/**
	 * Clears the player's remnant id, but only when it matches
	 * {@code remnantId} exactly.
	 */
	static void clearRemnant(ServerPlayer player, String remnantId) {
		PlayerVariables vars = vars(player);
		if (vars != null && remnantId != null && remnantId.equals(vars.SoulRemnantId))
			vars.SoulRemnantId = "";
	}

	/**
	 * The Buy-Level flow: checks the purchase, and on success spends the
	 * level's price, raises the chosen stat and advances the level. A refusal
	 * costs nothing and only shows its message.
	 */
	public static SoulsRules.Purchase buyLevel(ServerPlayer player, String statId) {
		PlayerVariables vars = vars(player);
		if (vars == null || !player.isAlive())
			return SoulsRules.Purchase.NOT_READY;
		BleachStatService.Stat stat = SoulsTuning.isPurchasable(statId) ? BleachStatService.Stat.from(statId) : null;
		int level = SoulsRules.levelOf(vars.Level);
		double gain = stat == null ? 0.0 : BleachStatService.levelGain(player, vars, stat);
		SoulsRules.Purchase result = SoulsRules.checkPurchase(MaidenMeeting.mayLevel(player), statId,
				characterComplete(player), level,
				LevelingSystem.isPreTearVastoLocked(vars.Race, vars.Rank, vars.ArrancarStage, level), gain,
				Math.max(0L, vars.CarriedSouls));
		// Being away from the Soulweaver shows only the message; every other refusal also
		// re-pushes the balance.
		if (result == SoulsRules.Purchase.NOT_AT_SOULWEAVER) {
			player.sendSystemMessage(Component.literal(result.message()), true);
			return result;
		}
		if (result != SoulsRules.Purchase.OK) {
			player.sendSystemMessage(Component.literal(result.message()), true);
			// Resend the unchanged balance.
			send(player, 0L);
			return result;
		}
		long cost = SoulsCurve.levelCost(level);
		// checkPurchase was given the carried balance, so an OK result implies it covers this cost
		// and the balance stays non-negative.
		vars.CarriedSouls -= cost;
		// An OK result comes with a purchasable, non-null stat.
		double raised = BleachStatService.raiseStatBy(player, vars, stat, gain);
		// The level is stored as a double, so the integer level from levelOf is advanced by
		// exactly one.
		vars.Level = level + 1.0;
		BleachStatService.onLevelGained(vars);
		LevelingSystem.afterLevelGained(player);
		vars.syncPlayerVariables(player);
		send(player, 0L);
		StoryArcs.onLevel(player);
		player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
				SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.9F, 1.2F);
		player.sendSystemMessage(Component.literal("Level " + (level + 1L) + " ("
				+ stat.displayName() + " +" + BleachStatService.format(raised)
				+ (stat == BleachStatService.Stat.DEFENSE ? "%" : "") + ")"), true);
		return result;
	}

	@Nullable
	private static PlayerVariables vars(ServerPlayer player) {
		return player == null ? null : BleachcraftModVariables.get(player);
	}
}
