package net.mcreator.bleachcraft.souls;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ClanSystem;
import net.mcreator.bleachcraft.LevelingSystem;
import net.mcreator.bleachcraft.characterflow.CharacterSlotSnapshot;
import net.mcreator.bleachcraft.characterflow.CharacterSlotsSavedData;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.progression.SkillGateRelock;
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
 * Carried souls on the server side: read, credit, spend, replicate to the HUD, migrate old saves, and
 * spend them on levels.
 *
 * The client predicts nothing about souls: a purchase sends only the stat id, and the answer arrives as
 * a fresh {@link SoulsHudPayload}.
 */
public final class Souls {

	/** What was last sent to each player. Replication dedupes so the tick does not re-send a number that
	 *  did not change. */
	private static final Map<UUID, Long> SENT = new ConcurrentHashMap<>();

	private Souls() {
	}

	/** What this player is carrying, never negative. */
	public static long get(ServerPlayer player) {
		BleachcraftModVariables.PlayerVariables state = vars(player);
		// Stored negatives read as 0, and a player without variables reads as 0.
		return state == null ? 0 : Math.max(0L, state.CarriedSouls);
	}

	/** Credit souls. Non-positive amounts are ignored. */
	public static void add(ServerPlayer player, long gained) {
		BleachcraftModVariables.PlayerVariables state = vars(player);
		// A missing player or a zero or negative amount changes nothing and sends nothing.
		if (state == null || gained <= 0) return;
		state.CarriedSouls = SoulsRules.addSouls(state.CarriedSouls, gained);
		BleachNetwork.sendPlayerVariablesTo(player, player);
		send(player, gained);
	}

	/**
	 * Spend souls, all-or-nothing. Returns false rather than going negative.
	 */
	public static boolean spend(ServerPlayer player, long cost) {
		BleachcraftModVariables.PlayerVariables state = vars(player);
		// A negative cost would credit souls, so it is refused. On false nothing is changed or
		// sent.
		if (state == null || cost < 0 || state.CarriedSouls < cost) return false;
		state.CarriedSouls -= cost;
		BleachNetwork.sendPlayerVariablesTo(player, player);
		// Re-send with NO gained amount: the number changed because the player spent.
		send(player, 0);
		return true;
	}

	/** Overwrite the balance, floored at 0. */
	public static void set(ServerPlayer player, long souls) {
		BleachcraftModVariables.PlayerVariables state = vars(player);
		if (state == null) return;
		// Negative input stores 0, so the stored value and get() agree.
		state.CarriedSouls = Math.max(0, souls);
		BleachNetwork.sendPlayerVariablesTo(player, player);
		send(player, 0);
	}

	/** Cost of reaching {@code level + 1} from {@code level}. {@link #buyLevel} charges this server-side
	 *  value and nothing the client sent. */
	public static long levelCost(int level) {
		return SoulsCurve.levelCost(level);
	}

	/**
	 * Drop a kill-pickup coin at the middle of the victim. Null when there is no victim or it is not in a
	 * server level, or when the spawn itself yields nothing.
	 */
	@Nullable
	public static SoulsPickupEntity dropKill(Entity victim, ServerPlayer owner, long amount) {
		if (victim == null || !(victim.level() instanceof ServerLevel world)) return null;
		// Half the bounding-box height above the feet: a victim 1.8 tall drops its coin at y +
		// 0.9.
		Vec3 centre = victim.position().add(0, victim.getBbHeight() * 0.5, 0);
		return SoulsPickupEntity.spawn(world, centre, owner, amount, SoulsPickupEntity.Kind.KILL, null);
	}

	/**
	 * Tell the player where their balance stands, and how much just changed. {@code gained} rides along so
	 * the client can tell a gain from any other change.
	 */
	public static void send(ServerPlayer player, long gained) {
		if (player == null || player.connection == null) return;
		long total = get(player);
		// This is recorded before sending, so tick() compares against exactly the clamped total
		// that went out.
		SENT.put(player.getUUID(), total);
		// A negative gain is sent as 0.
		PacketDistributor.sendToPlayer(player, new SoulsHudPayload(total, Math.max(0, gained)));
	}

	/**
	 * Runs the one-time save migrations by version, then re-sends the balance when it differs from what the
	 * client was last told.
	 */
	public static void tick(ServerPlayer player) {
		BleachcraftModVariables.PlayerVariables state = vars(player);
		if (state == null) return;
		// The steps must stay in ascending order. Each one sets SoulsVersion itself, and some
		// assign it outright (3, 4, 6, 7). Running a later step first would skip an earlier check
		// or roll the version back.
		if (state.SoulsVersion < 1) migrate(player, state);
		// v2 converts any banked Soul Points even if the player already carried v1 through an older build.
		if (state.SoulsVersion < 2 || state.SoulPoints > 0) migratePoints(player, state);
		// v3 -- rescale stats to the uncapped units.
		if (state.SoulsVersion < 3) migrateStatUnits(player, state);
		// v4 -- convert the legacy flat clan bonus.
		if (state.SoulsVersion < 4) migrateClanUnits(player, state);
		// v6 -- re-lock skills the stats no longer reach.
		if (state.SoulsVersion < 6) relockSkills(player, state);
		// v7 -- grant the clan remake bonus to characters that already existed.
		if (state.SoulsVersion < 7) grantClanRemakeBonus(player, state);
		Long sent = SENT.get(player.getUUID());
		// This compares with the clamped balance, the same value send() stores. A player with no
		// entry, either new or forgotten, always gets a send.
		if (sent == null || sent != Math.max(0, state.CarriedSouls)) {
			send(player, 0);
		}
	}

	/**
	 * With the entry gone, the next tick() for this player re-sends the balance.
	 */
	public static void forget(ServerPlayer player) {
		if (player != null) SENT.remove(player.getUUID());
	}

	/**
	 * Convert banked {@code SoulPoints} into carried souls: every five points are worth one level's cost at
	 * the current level, and the remainder a rounded share of it.
	 */
	static void migratePoints(ServerPlayer player, BleachcraftModVariables.PlayerVariables state) {
		// Only whole points count, and the fraction is lost once SoulPoints is zeroed below.
		// Casting the floored double to int caps very large values at Integer.MAX_VALUE.
		int points = (int) Math.floor(Math.max(0.0, state.SoulPoints));
		// Points are priced at the current level. Example: 12 points at a cost of 100 give 2 × 100
		// + round(2/5 × 100) = 240 souls.
		long blockCost = SoulsCurve.levelCost(SoulsRules.levelOf(state.Level));
		long pointCap = 5;
		long fullLevels = points / pointCap;
		// Saturates instead of wrapping when fullLevels × blockCost would overflow a long.
		long carry = fullLevels > 0 && blockCost > Long.MAX_VALUE / fullLevels ? Long.MAX_VALUE : fullLevels * blockCost;
		long remainder = points % pointCap;
		long converted = SoulsRules.addSouls(carry, Math.round(remainder / (double) pointCap * blockCost));
		state.CarriedSouls = SoulsRules.addSouls(state.CarriedSouls, converted);
		state.SoulPoints = 0.0;
		// max keeps a save already past v2 from being rolled back when leftover points rerun this
		// step.
		state.SoulsVersion = Math.max(state.SoulsVersion, 2);
		state.syncPlayerVariables(player);
		if (converted > 0) {
			BleachcraftMod.LOGGER.info("Souls: converted {}'s {} banked Soul Points to {} souls",
					player.getName().getString(), points, converted);
		}
	}

	/**
	 * Rescale the stats to the uncapped units, mark version 3, and log the change.
	 */
	static void migrateStatUnits(ServerPlayer player, BleachcraftModVariables.PlayerVariables state) {
		double zanBefore = state.Zanjutsu;
		double kidoBefore = state.Kido;
		SoulsRules.migrateStatUnits(state);
		state.SoulsVersion = 3;
		// Normalize after rescaling and before the sync, so the client receives the normalized
		// stats.
		BleachStatService.normalize(player);
		state.syncPlayerVariables(player);
		BleachcraftMod.LOGGER.info(
				"Souls: rescaled {}'s stats to the uncapped units (Zanjutsu {} -> {}, Kido {} -> {})",
				player.getName().getString(), zanBefore, state.Zanjutsu, kidoBefore, state.Kido);
	}

	/** Convert the legacy flat clan bonus to the levels' scale, mark version 4, and log only when a stat
	 *  changed. */
	static void migrateClanUnits(ServerPlayer player, BleachcraftModVariables.PlayerVariables state) {
		double zanBefore = state.Zanjutsu;
		double kidoBefore = state.Kido;
		SoulsRules.migrateClanUnits(state,
				ClanSystem.getLegacyClanFlatZan(state.Clan),
				ClanSystem.getLegacyClanFlatKido(state.Clan));
		state.SoulsVersion = 4;
		BleachStatService.normalize(player);
		state.syncPlayerVariables(player);
		if (zanBefore != state.Zanjutsu || kidoBefore != state.Kido) {
			BleachcraftMod.LOGGER.info(
					"Souls: converted {}'s clan bonus to the levels' scale (Zanjutsu {} -> {}, Kido {} -> {})",
					player.getName().getString(), zanBefore, state.Zanjutsu, kidoBefore, state.Kido);
		}
	}

	/** Grant the clan remake bonus and mark version 7; the grant is logged only when something changed. */
	static void grantClanRemakeBonus(ServerPlayer player, BleachcraftModVariables.PlayerVariables state) {
		boolean granted = ClanSystem.grantRemakeBonus(state);
		// Version 7 is marked even when nothing was granted, so the grant is attempted once per
		// character.
		state.SoulsVersion = 7;
		if (granted) {
			BleachStatService.normalize(player);
			BleachcraftMod.LOGGER.info("Souls: gave {} the Uncommon clan bonus of {}",
					player.getName().getString(), state.Clan);
		}
		state.syncPlayerVariables(player);
	}

	/** Re-lock skills above the player's stats, mark version 6, and tell the player when any were locked. */
	static void relockSkills(ServerPlayer player, BleachcraftModVariables.PlayerVariables state) {
		// Re-gate against the normalized stats.
		BleachStatService.normalize(player);
		List<String> locked = SkillGateRelock.apply(state);
		// Version 6 is marked whether or not anything was locked, so the re-lock runs once.
		state.SoulsVersion = 6;
		state.syncPlayerVariables(player);
		if (!locked.isEmpty()) {
			BleachcraftMod.LOGGER.info("Souls: re-locked {}'s skills above their stats: {}",
					player.getName().getString(), locked);
			player.sendSystemMessage(Component.literal(
					"Skill requirements were raised: " + locked.size()
							+ " skill(s) need more Kendo or Kido to unlock again.")
					.withStyle(ChatFormatting.GOLD));
		}
	}

	/** Fold a pre-feature character's banked rank XP into carried souls and mark version 1. */
	static void migrate(ServerPlayer player, BleachcraftModVariables.PlayerVariables state) {
		long folded = SoulsRules.migratedSouls(state.CurrentRankEXP, SoulsRules.levelOf(state.Level));
		state.CarriedSouls = SoulsRules.addSouls(state.CarriedSouls, folded);
		// Zeroed together with marking v1, so the same XP cannot be folded in twice.
		state.CurrentRankEXP = 0.0;
		state.SoulsVersion = 1;
		state.syncPlayerVariables(player);
		// Only a conversion that actually cashed something is worth logging.
		if (folded > 0) {
			BleachcraftMod.LOGGER.info("Souls: migrated {}'s banked rank XP to {} souls",
					player.getName().getString(), folded);
		}
	}

	/** The character a player is currently playing, or null when there is none or the slots cannot be
	 *  read. */
	@Nullable
	public static UUID activeCharacterId(ServerPlayer player) {
		// A level with no server has no slots to read.
		if (player == null || player.level().getServer() == null) return null;
		try {
			CharacterSlotsSavedData.PlayerSlots slots = CharacterSlotsSavedData.get(player.level())
					.get(player.getUUID());
			return slots == null ? null : slots.activeCharacterId();
		} catch (RuntimeException unreadable) {
			return null;
		}
	}

	/**
	 * The characters that currently exist for this player, as a predicate. A player without slots has
	 * none; when the slots cannot be read, every character counts as live.
	 */
	public static Predicate<UUID> liveCharacters(ServerPlayer player) {
		// Unreadable slots count every character as live, while a player without slots has none.
		// The two cases return opposite answers.
		if (player == null || player.level().getServer() == null) return id -> true;
		try {
			CharacterSlotsSavedData.PlayerSlots slots = CharacterSlotsSavedData.get(player.level())
					.get(player.getUUID());
			return slots == null ? (id -> false) : slots::containsCharacter;
		} catch (RuntimeException unreadable) {
			return id -> true;
		}
	}

	/** True when the player has no active slot, an empty one, or one whose creation is COMPLETE; false
	 *  when the slots cannot be read. */
	static boolean characterComplete(ServerPlayer player) {
		try {
			CharacterSlotsSavedData.PlayerSlots slots = CharacterSlotsSavedData.get(player.level())
					.get(player.getUUID());
			// No active slot (index below 0) does not block levelling.
			if (slots == null || slots.activeSlot() < 0) return true;
			CharacterSlotSnapshot slot = slots.slot(slots.activeSlot());
			return slot == null || !slot.occupied()
					|| slot.creationStage() == CharacterSlotSnapshot.CreationStage.COMPLETE;
		} catch (RuntimeException unreadable) {
			// Unreadable slots count as incomplete. placeStarterPoint turns this into NOT_READY,
			// and buyLevel passes it to checkPurchase.
			return false;
		}
	}

	/**
	 * The id of the player's placed remnant. Blank when there is none.
	 */
	public static String remnantIdOf(ServerPlayer player) {
		BleachcraftModVariables.PlayerVariables state = vars(player);
		return state == null || state.SoulRemnantId == null ? "" : state.SoulRemnantId;
	}

	/** Forget a remnant, but only if it is still the player's current one. */
	static void clearRemnant(ServerPlayer player, String remnantId) {
		BleachcraftModVariables.PlayerVariables state = vars(player);
		// A stale id leaves a newer remnant's id untouched, and a null id never matches.
		if (state != null && remnantId != null && remnantId.equals(state.SoulRemnantId)) {
			state.SoulRemnantId = "";
		}
	}

	/**
	 * Spend one level's worth of carried souls to raise {@code statId} and gain a level, or place a free
	 * starter point while any remain.
	 *
	 * <p>The cost is the server-side curve for the current level, so a payload can request nothing but
	 * {@code statId}.</p>
	 */
	public static SoulsRules.Purchase buyLevel(ServerPlayer player, String statId) {
		BleachcraftModVariables.PlayerVariables state = vars(player);
		if (state == null || !player.isAlive()) return SoulsRules.Purchase.NOT_READY;
		// A stat id that is not purchasable leaves stat null and gain 0.
		BleachStatService.Stat stat = SoulsTuning.isPurchasable(statId)
				? BleachStatService.Stat.from(statId) : null;
		// While free starter points remain, every request goes to them and no souls are charged.
		if (state.StarterStatPoints > 0) return placeStarterPoint(player, state, statId, stat);
		int level = SoulsRules.levelOf(state.Level);
		double gain = stat == null ? 0
				: BleachStatService.levelGain(player, state, stat);
		SoulsRules.Purchase outcome = SoulsRules.checkPurchase(MaidenMeeting.mayLevel(player),
				statId, characterComplete(player), level,
				LevelingSystem.isPreTearVastoLocked(state.Race, state.Rank, state.ArrancarStage, level), gain,
				Math.max(0, state.CarriedSouls));
		// Away from the soulweaver only the message goes out. Every other refusal also re-sends
		// the balance.
		if (outcome == SoulsRules.Purchase.NOT_AT_SOULWEAVER) {
			player.sendSystemMessage(Component.literal(outcome.message()), true);
			return outcome;
		}
		if (outcome != SoulsRules.Purchase.OK) {
			player.sendSystemMessage(Component.literal(outcome.message()), true);
			send(player, 0);
			return outcome;
		}
		// Cost from the server's own level and curve; never from the wire.
		long cost = SoulsCurve.levelCost(level);
		state.CarriedSouls -= cost;
		double raised = BleachStatService.raiseStatBy(player, state, stat, gain);
		// Level is stored as a double. The new level is written before onLevelGained and
		// afterLevelGained run.
		state.Level = level + 1.0;
		BleachStatService.onLevelGained(state);
		LevelingSystem.afterLevelGained(player);
		// One sync after all changes, then the HUD payload, then the story hook.
		state.syncPlayerVariables(player);
		send(player, 0);
		StoryArcs.onLevel(player);
		player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
				SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.9f, 1.2f);
		// DEFENSE gains are shown with a percent sign.
		player.sendSystemMessage(Component.literal(
				"Level " + (level + 1) + " (" + stat.displayName() + " +" + BleachStatService.format(raised)
						+ (stat == BleachStatService.Stat.DEFENSE ? "%" : "") + ")"), true);
		return outcome;
	}

	private static SoulsRules.Purchase placeStarterPoint(ServerPlayer player, BleachcraftModVariables.PlayerVariables state, String statId, @Nullable BleachStatService.Stat stat) {
		double gain = stat == null ? 0 : BleachStatService.levelGain(player, state, stat);
		// Checks run in this order, so the first failure is the one reported. !(gain > 0) also
		// counts NaN as AT_CAP.
		SoulsRules.Purchase outcome = !MaidenMeeting.mayLevel(player) ? SoulsRules.Purchase.NOT_AT_SOULWEAVER
				: stat == null ? SoulsRules.Purchase.UNKNOWN_STAT
				: !characterComplete(player) ? SoulsRules.Purchase.NOT_READY
				: !(gain > 0) ? SoulsRules.Purchase.AT_CAP : SoulsRules.Purchase.OK;
		if (outcome != SoulsRules.Purchase.OK) {
			player.sendSystemMessage(Component.literal(outcome.message()), true);
			return outcome;
		}
		double raised = BleachStatService.raiseStatBy(player, state, stat, gain);
		// A starter point neither charges souls nor raises Level, so no HUD payload is sent.
		state.StarterStatPoints--;
		state.syncPlayerVariables(player);
		player.level().playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.9f, 1.2f);
		player.sendSystemMessage(Component.literal(stat.displayName() + " +" + BleachStatService.format(raised)
				+ (stat == BleachStatService.Stat.DEFENSE ? "%" : "") + " (free; " + state.StarterStatPoints + " left)"), true);
		return outcome;
	}

	@Nullable
	private static BleachcraftModVariables.PlayerVariables vars(ServerPlayer player) {
		return player == null ? null : BleachcraftModVariables.get(player);
	}
}
