package net.mcreator.bleachcraft.story.quest;

import java.util.Random;
import java.util.UUID;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.RaceStateResolver;
import net.mcreator.bleachcraft.faction.FactionIdentity;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.jspecify.annotations.Nullable;

/**
 * The Hollow side of the contract board: the very same board, handed to an Arrancar instead of a
 * Shinigami. This class only decides who receives a Hollow decree and posts it.
 *
 * <p>The board, every timer, the log, the cap, declining, failing and the backlog all stay in
 * {@link OrderBoard} and {@link OrderService}.
 *
 * <p>Entry point is {@link #post}: a catalogued decree lands on the board as an offer, or is issued
 * at once when it is an emergency.
 */
public final class Decrees {

	public static final FactionIdentity.Faction FACTION = FactionIdentity.Faction.HOLLOW;

	private Decrees() {}

	public static void register() {
		// Hooks this class's receiver test into the order gates under the Hollow faction, so
		// shared board code asks it who may get Hollow decrees.
		OrderGates.register(FACTION, Decrees::receives);
	}

	/** A living, non-spectating player whose resolved race is arrancar. */
	public static boolean receives(ServerPlayer player) {
		if (player == null || !player.isAlive() || player.isSpectator()) return false;
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
		if (vars == null) return false;
		// The race is resolved from race, rank and arrancar stage together, so a stored race alone
		// does not decide; the constant comes first so a null result is simply false.
		return "arrancar".equals(RaceStateResolver.resolveEffectiveRace(vars.Race, vars.Rank, vars.ArrancarStage));
	}

	/** Posts a catalogued Hollow decree by id, with a sender drawn from the order's pool. */
	public static boolean post(ServerPlayer player, String questId) {
		return post(player, questId, null);
	}

	/**
	 * @param sender a name already drawn by the caller, or {@code null}/empty to draw fresh from
	 *               the order's pool
	 */
	public static boolean post(ServerPlayer player, String questId, @Nullable String sender) {
		QuestDefinition def = decree(player, questId);
		if (def == null) return false;
		// A null or empty sender here is drawn fresh inside the private post, so one drawn by the
		// caller is kept as given.
		return post(player, def, OrderService.site(player, def), sender);
	}

	/** The same, at a site given by the caller rather than one chosen around the player. */
	public static boolean postAt(ServerPlayer player, String questId, @Nullable String sender, int x, int z) {
		QuestDefinition def = decree(player, questId);
		if (def == null) return false;
		net.minecraft.server.level.ServerLevel level = player.level();
		// The site takes the player's current dimension, and the biome is looked up at the given x
		// and z, not at the player.
		OrderService.Site site = new OrderService.Site(level.dimension().identifier().toString(), x, z,
			OrderService.biomeAt(level, x, z));
		return post(player, def, site, sender);
	}

	private static boolean post(ServerPlayer player, QuestDefinition def, OrderService.Site site, @Nullable String sender) {
		long now = player.level().getGameTime();
		OrderBoard board = OrderService.board(player);
		// The draw gets its own Random seeded from the player's generator, so it advances the
		// player's random by exactly one long whatever the pool size.
		String signed = sender != null && !sender.isEmpty() ? sender
			: OrderRules.drawSender(def.order(), new java.util.Random(player.getRandom().nextLong()));
		// Emergencies skip the offer stage and go straight into the log; everything else waits on
		// the board under a fresh random id.
		if (def.order().emergency()) {
			OrderService.issueEmergency(player, board, def, now, site, signed);
		} else {
			OrderService.offer(player, board, def, java.util.UUID.randomUUID().toString(), site, now, true, signed);
		}
		// Saved after either branch, so both an issued emergency and an offer persist.
		OrderService.save(player, board);
		return true;
	}

	private static @Nullable QuestDefinition decree(ServerPlayer player, String questId) {
		QuestDefinition def = QuestRegistry.get(questId);
		// The registry lookup runs before the null check on player, so a null player still costs
		// one lookup before returning null.
		if (player == null || def == null || def.order() == null) return null;
		if (def.order().faction() != FACTION) return null;
		if (!receives(player)) return null;
		// Refuses a decree already open on the board or in the log, so the same id is never posted
		// twice at once.
		if (OrderService.open(OrderService.board(player), QuestService.log(player)).contains(questId)) return null;
		return def;
	}

	/** Is the decree sitting on their board unanswered. */
	public static boolean offered(ServerPlayer player, String id) {
		return OrderService.board(player).offer(id) != null;
	}

	/** Is an answered decree live in their log. */
	public static boolean underway(ServerPlayer player, String id) {
		QuestLog.Progress p = QuestService.log(player).get(id);
		return p != null && p.isOrder() && p.status() == QuestLog.Status.ACTIVE;
	}
}
