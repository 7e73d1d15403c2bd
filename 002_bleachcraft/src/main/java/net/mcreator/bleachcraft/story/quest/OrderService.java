/*
 * Keeps each player's order board of offered orders in persistent data, issues new orders on a
 * per-faction cadence, and keeps the client's board view in step. Saving or refreshing a board
 * re-indexes the order keys it holds into a shared key-to-players map, arms the order sites, works
 * out the player's next due tick and marks the player dirty. The server tick then runs pending
 * site work, refills sites every 100 ticks, processes every player whose due tick has passed and
 * finally flushes dirty players by rebuilding and sending their view. All tracking state is static
 * and shared across players: forget drops one player from it and reset empties it.
 */
package net.mcreator.bleachcraft.story.quest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.mcreator.bleachcraft.BleachServerConfig;
import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.faction.FactionIdentity;
import net.mcreator.bleachcraft.faction.FactionLoyalty;
import net.mcreator.bleachcraft.faction.FactionStanding;
import net.mcreator.bleachcraft.portal.DimensionUnlocks;
import net.mcreator.bleachcraft.souls.Souls;
import net.mcreator.bleachcraft.story.arcs.StoryChainQa;
import net.mcreator.bleachcraft.story.arrancar.ArrancarArc;
import net.mcreator.bleachcraft.story.core.StoryState;
import net.mcreator.bleachcraft.world.lasnoches.LasNochesHollowZone;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.border.WorldBorder;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The player's side of the order board. Holds it in the player's persistent data and issues orders on a timer.
 */
public final class OrderService {
	/**
	 * Persistent-data tag under which the encoded board is stored.
	 */
	public static final String KEY = "bc_order_board";
	public static final String ENTITY_KEY = "bc_order_key";
	static final double CREDIT_RANGE = 128;

	/**
	 * Cached index for one player: the order keys held through offers or accepted orders, and the
	 * next game tick at which process must run (Long.MAX_VALUE means nothing is scheduled).
	 */
	private static final class Tracked {
		Set<String> keys = Set.of();
		long due = Long.MAX_VALUE;
	}

	/**
	 * Per-player cache keyed by player UUID; entries are created by index or schedule and removed
	 * only by forget or reset.
	 */
	private static final Map<UUID, Tracked> TRACKED = new HashMap<>();
	/**
	 * Reverse index from order key to the players holding it; unhold removes a key once its last
	 * holder goes, so any set found here is non-empty.
	 */
	private static final Map<String, Set<UUID>> HOLDERS = new HashMap<>();
	/**
	 * Players whose board view must be resent on the next tick; insertion order is the flush order
	 * and duplicate marks collapse into one send.
	 */
	private static final Set<UUID> DIRTY = new LinkedHashSet<>();
	/**
	 * Minimum of every tracked due tick, so onServerTick can skip the per-player scan until
	 * something is actually due.
	 */
	private static long earliestDue = Long.MAX_VALUE;

	static final int SITE_TRIES = 16;

	private OrderService() {
	}

	/**
	 * A null player or a missing tag gives a fresh empty board that is not stored until save is
	 * called; otherwise the stored board is decoded for the active character.
	 */
	public static OrderBoard board(ServerPlayer player) {
		if (player == null || !player.getPersistentData().contains(KEY))
			return new OrderBoard();
		return OrderBoard.decode(player.getPersistentData().getCompoundOrEmpty(KEY), Souls.activeCharacterId(player));
	}

	/** Writes the board to the active character and refreshes the index. */
	static void save(ServerPlayer player, OrderBoard board) {
		// Encodes under the active character, then refresh re-indexes keys, re-arms sites,
		// reschedules and marks the player for sync.
		player.getPersistentData().put(KEY, board.encode(Souls.activeCharacterId(player)));
		refresh(player, board, QuestService.log(player));
	}

	/**
	 * Builds a new list on each call, so callers may modify it, as siteCheck does with removeIf.
	 */
	static List<QuestDefinition> orders() {
		List<QuestDefinition> out = new ArrayList<>();
		for (QuestDefinition quest : QuestRegistry.all().values())
			if (quest.isOrder())
				out.add(quest);
		return out;
	}

	/** The orders this player can be given here: dimension, place unlock and prerequisites all pass. */
	public static List<QuestDefinition> orders(ServerPlayer player) {
		// Built lazily, only when the first quest with prerequisites is reached, and then reused
		// for the rest of the loop.
		List<QuestDefinition> out = new ArrayList<>();
		QuestConditions.Context context = null;
		String here = player.level().dimension().identifier().toString();
		for (QuestDefinition quest : orders()) {
			QuestDefinition.OrderSpec order = quest.order();
			// An empty order dimension means the order can be given in any dimension.
			if (!order.dimension().isEmpty() && !order.dimension().equals(here))
				continue;
			// A destination the player has not unlocked must not leak as an orderable place.
			OrderPlaces.Place place = OrderPlaces.get(order.place());
			// A place in the player's current dimension passes without an unlock check, and an
			// unknown place id (null) is not filtered here.
			if (place != null && !here.equals(place.dimension()) && !dimensionOpen(player, place.dimension()))
				continue;
			if (!quest.prerequisites().isEmpty()) {
				if (context == null)
					context = QuestService.context(player);
				if (!QuestConditions.all(quest.prerequisites(), context))
					continue;
			}
			out.add(quest);
		}
		return out;
	}

	private static boolean dimensionOpen(ServerPlayer player, String dimension) {
		// An unparseable id, or a dimension that is not an unlock destination, counts as closed.
		Identifier id = Identifier.tryParse(dimension);
		if (id == null)
			return false;
		DimensionUnlocks.Destination destination = DimensionUnlocks.Destination.of(
				ResourceKey.create(Registries.DIMENSION, id));
		return destination != null && DimensionUnlocks.isUnlocked(player, destination);
	}

	static int level(ServerPlayer player) {
		BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
		// The level value is floored, so 7.9 gives 7; a player with no variables counts as level
		// 1.
		return variables == null ? 1 : (int) Math.floor(variables.Level);
	}

	/** Quests already sitting in the shown list, by id, so a new draw does not duplicate them. */
	static Set<String> open(OrderBoard board, QuestLog log) {
		// Counts both offers and accepted orders, so taken.size() in issueNext is the number of
		// slots in use against the cadence cap.
		Set<String> out = new HashSet<>();
		for (OrderBoard.Offer offer : board.offers())
			out.add(offer.questId());
		for (String id : log.active()) {
			QuestLog.Progress progress = log.get(id);
			if (progress != null && progress.isOrder())
				out.add(id);
		}
		return out;
	}

	/** Translation key through the quest's faction namespace; shinigami and unknown quests use the plain one. */
	static String text(QuestDefinition quest, String what) {
		// A null quest or a quest with no order spec falls back to the shinigami prefix; for
		// example a quincy quest with "failed" yields "order.bleachcraft.quincy.failed".
		FactionIdentity.Faction faction = quest == null || quest.order() == null
				? FactionIdentity.Faction.SHINIGAMI
				: quest.order().faction();
		String prefix = switch (faction) {
			case QUINCY -> "order.bleachcraft.quincy.";
			case HOLLOW -> "order.bleachcraft.arrancar.";
			default -> "order.bleachcraft.";
		};
		return prefix + what;
	}

	public static void refresh(ServerPlayer player) {
		if (player == null)
			return;
		refresh(player, board(player), QuestService.log(player));
	}

	static void refresh(ServerPlayer player, OrderBoard board, QuestLog log) {
		// Skipping disconnected players stops index and schedule from putting them back into the
		// static maps after forget.
		if (player == null || player.hasDisconnected())
			return;
		// Indexing comes first so HOLDERS is current before sites are armed and the due tick is
		// worked out; the send itself waits for the next tick's flush.
		index(player, board, log);
		OrderSites.arm(player, log);
		schedule(player, board, log);
		DIRTY.add(player.getUUID());
	}

	/** Defers a sync to the next server tick. */
	static void markDirty(ServerPlayer player) {
		if (player != null)
			DIRTY.add(player.getUUID());
	}

	private static void schedule(ServerPlayer player, OrderBoard board, QuestLog log) {
		// Deadlines of accepted orders only; OrderRules.due combines them with the board's timers
		// and whether the player currently receives orders.
		List<Long> deadlines = new ArrayList<>();
		for (String id : log.active()) {
			QuestLog.Progress progress = log.get(id);
			if (progress != null && progress.isOrder())
				deadlines.add(progress.deadline());
		}
		Tracked tracked = TRACKED.computeIfAbsent(player.getUUID(), uuid -> new Tracked());
		tracked.due = OrderRules.due(board, deadlines, OrderGates.receiving(player) != null, player.level().getGameTime());
		// Recomputed over all players because this player's old due tick may have been the
		// minimum.
		recomputeEarliest();
	}

	private static void recomputeEarliest() {
		long earliest = Long.MAX_VALUE;
		for (Tracked tracked : TRACKED.values())
			earliest = Math.min(earliest, tracked.due);
		earliestDue = earliest;
	}

	private static void index(ServerPlayer player, OrderBoard board, QuestLog log) {
		// Offers with an empty key are left out; accepted orders contribute their key as stored in
		// the log.
		Set<String> keys = new HashSet<>();
		for (OrderBoard.Offer offer : board.offers())
			if (!offer.key().isEmpty())
				keys.add(offer.key());
		for (String id : log.active()) {
			QuestLog.Progress progress = log.get(id);
			if (progress != null && progress.isOrder())
				keys.add(progress.orderKey());
		}

		UUID self = player.getUUID();
		Tracked tracked = TRACKED.computeIfAbsent(self, uuid -> new Tracked());
		// An unchanged key set returns here, so HOLDERS and DIRTY are not touched on routine
		// refreshes.
		if (keys.equals(tracked.keys))
			return;

		// Keys the player no longer holds are released first, which marks their remaining holders
		// dirty.
		for (String key : tracked.keys)
			if (!keys.contains(key))
				unhold(key, self);
		for (String key : keys) {
			if (tracked.keys.contains(key))
				continue;
			Set<UUID> holders = HOLDERS.computeIfAbsent(key, k -> new HashSet<>());
			// Existing holders see their shared count change, so they need a sync too.
			for (UUID other : holders)
				DIRTY.add(other);
			holders.add(self);
		}
		tracked.keys = keys;
	}

	private static void unhold(String key, UUID player) {
		// When holders remain, they are marked dirty because the shared count shown to them drops
		// by one.
		Set<UUID> holders = HOLDERS.get(key);
		if (holders == null)
			return;
		holders.remove(player);
		if (holders.isEmpty())
			HOLDERS.remove(key);
		else
			DIRTY.addAll(holders);
	}

	static void onServerTick(MinecraftServer server) {
		// Pending site work runs first, then a refill every 100 server ticks, then due processing,
		// and the flush comes last so changes made earlier in this tick are sent in the same tick.
		if (OrderSites.hasPending())
			OrderSites.runPending(server);
		if (server.getTickCount() % 100 == 0)
			OrderSites.refill(server);
		if (earliestDue != Long.MAX_VALUE && server.overworld().getGameTime() >= earliestDue)
			runDue(server);
		if (!DIRTY.isEmpty())
			flush(server);
	}

	private static void runDue(MinecraftServer server) {
		long now = server.overworld().getGameTime();
		// Iterates a copy because forget removes entries from TRACKED during the loop.
		for (Map.Entry<UUID, Tracked> entry : List.copyOf(TRACKED.entrySet())) {
			if (entry.getValue().due > now)
				continue;
			// Cleared before processing; process ends in save or schedule, which sets the next due
			// tick. A dead player is skipped and stays unscheduled until something refreshes them.
			entry.getValue().due = Long.MAX_VALUE;
			ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
			// A tracked player who is no longer online is dropped from every index.
			if (player == null) {
				forget(entry.getKey());
				continue;
			}
			if (player.isAlive())
				process(player, now);
		}
		recomputeEarliest();
	}

	private static void flush(MinecraftServer server) {
		// Copied and cleared before the loop so marks added while flushing, such as index marking
		// other holders, go into the fresh set and are sent next tick.
		List<UUID> ids = List.copyOf(DIRTY);
		DIRTY.clear();
		for (UUID id : ids) {
			ServerPlayer player = server.getPlayerList().getPlayer(id);
			if (player == null)
				continue;
			// Board and log are read fresh, and the player is re-indexed and rescheduled before
			// sending so the view reflects current state.
			OrderBoard board = board(player);
			QuestLog log = QuestService.log(player);
			index(player, board, log);
			OrderSites.arm(player, log);
			schedule(player, board, log);
			send(player, board, log);
		}
	}

	/**
	 * Timers and the cadence: expires offers, fails overdue orders and issues the next order when due.
	 */
	static void process(ServerPlayer player, long now) {
		OrderBoard board = board(player);
		QuestLog log = QuestService.log(player);
		boolean changed = false;

		// Iterates a copy because expired offers are removed from the board inside the loop; an
		// offer expires once now reaches expiresAt, and each expiry applies the expired penalty.
		for (OrderBoard.Offer offer : List.copyOf(board.offers())) {
			if (now < offer.expiresAt())
				continue;
			board.remove(offer.questId());
			changed = true;
			QuestDefinition quest = QuestRegistry.get(offer.questId());
			if (quest != null && quest.order() != null)
				penalize(player, OrderRules.expired(quest.order()), quest.order().faction());
		}

		for (String id : log.active()) {
			QuestLog.Progress progress = log.get(id);
			QuestDefinition quest = QuestRegistry.get(id);
			if (progress == null || !progress.isOrder())
				continue;
			if (quest == null || quest.order() == null) {
				QuestService.abandon(player, id); // its order definition is gone
				continue;
			}
			// A deadline of zero or below means the order has no deadline.
			if (progress.deadline() > 0 && now >= progress.deadline())
				fail(player, quest, progress, text(quest, "failed"));
		}

		FactionIdentity.Faction faction = OrderGates.receiving(player);
		if (faction != null) {
			OrderRules.Cadence cadence = BleachServerConfig.orderCadence(faction);
			// No clock yet: the first order waits the cadence's first delay.
			if (board.nextIssueAt() <= 0) {
				// For example, a first delay of 1200 ticks at tick 5000 sets the first issue to
				// 6200.
				board.setNextIssueAt(now + cadence.firstDelay());
				changed = true;
			} else if (now >= board.nextIssueAt()) {
				// Issues against the same now that the next issue time is rolled from, so the gap
				// is measured from this issue.
				issueNext(player, board, QuestService.log(player), faction, now);
				board.setNextIssueAt(OrderRules.nextIssue(now, rng(player), cadence));
				changed = true;
			}
		} else if (board.nextIssueAt() > 0 && now >= board.nextIssueAt()) {
			// Not receiving orders: push the clock on without issuing.
			board.setNextIssueAt(OrderRules.nextIssue(now, rng(player)));
			changed = true;
		}

		// save already reschedules through refresh; without a change only the due tick needs
		// recomputing, since runDue reset it to Long.MAX_VALUE.
		if (changed)
			save(player, board);
		else
			schedule(player, board, QuestService.log(player));
	}

	// -- Issuing ----------------------------------------------------------

	/** Due tick: decide what arrives and add it to the board. */
	static void issueNext(ServerPlayer player, OrderBoard board, QuestLog log, FactionIdentity.Faction faction, long now) {
		Random random = rng(player);
		Set<String> taken = open(board, log);
		OrderRules.Cadence cadence = BleachServerConfig.orderCadence(faction);
		List<QuestDefinition> open = orders(player);

		// The emergency roll comes before the cap check, so a drawn emergency is issued even when
		// the board is full; if no emergency can be drawn, it falls through to a normal draw.
		if (random.nextDouble() < cadence.emergencyChance()) {
			QuestDefinition emergency = OrderRules.draw(open, faction, level(player), true, taken, random);
			if (emergency != null) {
				issueEmergency(player, board, emergency, now);
				return;
			}
		}
		// A normal order needs a free slot, counting offers and accepted orders together.
		if (!OrderRules.room(taken.size(), cadence.cap()))
			return;
		QuestDefinition quest = OrderRules.draw(open, faction, level(player), false, taken, random);
		if (quest != null)
			offer(player, board, quest, newKey(), site(player, quest), now, true,
					OrderRules.drawSender(quest.order(), random));
	}

	private static Random rng(ServerPlayer player) {
		// A new Random seeded from the player's random, so each call advances the player's stream
		// and yields its own sequence.
		return new Random(player.getRandom().nextLong());
	}

	private static String newKey() {
		return UUID.randomUUID().toString();
	}

	/**
	 * For ring sites biome holds a biome id from biomeAt, but for place sites it holds the place's
	 * name.
	 */
	record Site(String dimension, int x, int z, String biome) {
	}

	/**
	 * The site of the order's named place if it has one, else a ring roll around the player.
	 */
	static Site site(ServerPlayer player, QuestDefinition quest) {
		QuestDefinition.OrderSpec order = quest.order();
		OrderPlaces.Place place = OrderPlaces.get(order.place());
		if (place != null)
			return placeSite(player, quest, place);
		return ringSite(player.level(), quest, player.getBlockX(), player.getBlockZ(),
				order.minDistance(), order.maxDistance(), rng(player));
	}

	/** Rolls up to SITE_TRIES spots in the ring round {@code cx,cz} and keeps the one with the fewest ground faults. */
	static Site ringSite(ServerLevel level, QuestDefinition quest, int cx, int cz, int min, int max, Random random) {
		// Each roll is clamped to 16 blocks inside the world border, is skipped if it lies in the
		// Las Noches zone with a 24-block margin, and otherwise competes on ground faults; a roll
		// with 10 or fewer faults ends the search. For example, rolls with 40, 12 and then 8
		// faults keep the third and stop.
		WorldBorder border = level.getWorldBorder();
		int x = cx, z = cz;
		int fewest = Integer.MAX_VALUE;
		int lastX = cx, lastZ = cz;
		for (int attempt = 0; attempt < SITE_TRIES; attempt++) {
			int[] at = OrderRules.site(cx, cz, min, max, random);
			// For example, with a border max X of 1000 a roll at 1010 is clamped to 984.
			int px = (int) Math.max(border.getMinX() + 16, Math.min(border.getMaxX() - 16, at[0]));
			int pz = (int) Math.max(border.getMinZ() + 16, Math.min(border.getMaxZ() - 16, at[1]));
			// The last roll is remembered even when blocked, as the starting point for moving out
			// of Las Noches.
			lastX = px;
			lastZ = pz;
			if (LasNochesHollowZone.siteBlocked(level, px + 0.5D, pz + 0.5D, 24.0D))
				continue;
			int faults = SiteGround.faults(level, px, pz);
			if (faults < fewest) {
				fewest = faults;
				x = px;
				z = pz;
			}
			if (faults <= 10)
				break;
		}
		if (fewest == Integer.MAX_VALUE) {
			// Every roll fell inside Las Noches: move out to the nearest open ground.
			double[] out = LasNochesHollowZone.nearestOutside(lastX + 0.5D, lastZ + 0.5D, 24.0D);
			x = (int) Math.max(border.getMinX() + 16, Math.min(border.getMaxX() - 16, Math.floor(out[0])));
			z = (int) Math.max(border.getMinZ() + 16, Math.min(border.getMaxZ() - 16, Math.floor(out[1])));
			fewest = SiteGround.faults(level, x, z);
			BleachcraftMod.LOGGER.info("Order {}: every roll round {} {} was in Las Noches, moved out to {} {}",
					quest.id(), cx, cz, x, z);
		}
		if (fewest > 10)
			// The best roll is kept anyway, but log where it lands.
			BleachcraftMod.LOGGER.warn("Order {}: no good ground in {} rolls round {} {}, using {} {} ({} faults)",
					quest.id(), SITE_TRIES, cx, cz, x, z, fewest);
		return new Site(level.dimension().identifier().toString(), x, z, biomeAt(level, x, z));
	}

	/** The next stop's site: its named place, or a ring roll round the current site. */
	static Site stopSite(ServerPlayer player, QuestDefinition quest, QuestLog.Progress progress, int stop) {
		// A stop with no named place rolls 80 to 160 blocks around the current site in the site's
		// own level, falling back to the player's level when that dimension does not resolve.
		OrderPlaces.Place place = OrderPlaces.get(quest.order().stopPlace(stop));
		if (place != null)
			return placeSite(player, quest, place);
		ServerLevel level = OrderSites.level(player.level().getServer(), progress.siteDimension());
		if (level == null)
			level = player.level();
		return ringSite(level, quest, progress.siteX(), progress.siteZ(), 80, 160, rng(player));
	}

	/**
	 * A pursuit order moves its site as kills come in: every perStop of them moves it to the next stop.
	 * Returns whether the site moved.
	 */
	static boolean afterKills(ServerPlayer player, QuestLog log, QuestDefinition quest, QuestLog.Progress progress) {
		QuestDefinition.OrderSpec order = quest.order();
		if (order == null || !order.pursuit() || progress.status() != QuestLog.Status.ACTIVE)
			return false;
		int done = QuestRules.orderDone(quest, progress, ObjectiveType.KILL);
		int stop = OrderRules.stopFor(done, order.perStop(), order.stopCount());
		// Stops only advance forward, so a repeated call with the same kill count changes nothing.
		if (stop <= progress.stop())
			return false;
		Site site = stopSite(player, quest, progress, stop);
		// Progress is updated before OrderSites is told and re-armed, so arming sees the new
		// stop's site.
		progress.setStop(stop, site.dimension(), site.x(), site.z());
		OrderSites.nextStop(progress.orderKey());
		OrderSites.arm(player, log);
		player.sendSystemMessage(nextStopLine(player, quest, site, stop), false);
		OrderPortals.offer(player, quest.id());
		markDirty(player);
		BleachcraftMod.LOGGER.info("Order {} ({}): on to stop {} of {} at {} {} {}",
				quest.id(), progress.orderKey(), stop + 1, order.stopCount(), site.dimension(), site.x(), site.z());
		return true;
	}

	private static Component nextStopLine(ServerPlayer player, QuestDefinition quest, Site site, int stop) {
		// The count is one-based: stop index 1 of 3 shows "2/3".
		MutableComponent count = Component.literal((stop + 1) + "/" + quest.order().stopCount());
		OrderPlaces.Place place = OrderPlaces.get(quest.order().stopPlace(stop));
		if (place != null)
			return Component.translatable(text(quest, "next_stop_place"), count, Component.translatable(place.name()));
		double dx = site.x() + 0.5D - player.getX();
		double dz = site.z() + 0.5D - player.getZ();
		// Distance from the player to the block centre, rounded to the nearest 10 blocks: 137.4
		// becomes 13.74, rounds to 14, and shows as 140.
		int blocks = (int) Math.round(Math.hypot(dx, dz) / 10) * 10;
		return Component.translatable(text(quest, "next_stop_ring"), count, blocks,
				Component.translatable("order.bleachcraft.compass." + OrderRules.compass(dx, dz)));
	}

	/**
	 * The spot inside an orderable place. A point place returns as is; an area rolls up to SITE_TRIES
	 * spots and keeps the one with the fewest ground faults.
	 */
	static Site placeSite(ServerPlayer player, QuestDefinition quest, OrderPlaces.Place place) {
		// A point place is returned as is, with its name as the biome.
		if (!place.area())
			return new Site(place.dimension(), place.x(), place.z(), place.name());
		ServerLevel level = OrderSites.level(player.level().getServer(), place.dimension());
		Random random = rng(player);
		int x = place.x(), z = place.z();
		int fewest = Integer.MAX_VALUE;
		// If the place's level does not resolve, no rolls run and the place's centre is kept.
		for (int attempt = 0; level != null && attempt < SITE_TRIES; attempt++) {
			// Rolls from 0 up to the place's spread around its centre.
			int[] at = OrderRules.site(place.x(), place.z(), 0, place.spread(), random);
			int faults = SiteGround.faults(level, at[0], at[1]);
			if (faults < fewest) {
				fewest = faults;
				x = at[0];
				z = at[1];
			}
			if (faults <= 10)
				break;
		}
		if (fewest > 10)
			BleachcraftMod.LOGGER.warn("Order {}: no good ground in {} rolls round {} ({}), using {} {} ({} faults)",
					quest.id(), SITE_TRIES, place.id(), place.dimension(), x, z, fewest);
		return new Site(place.dimension(), x, z, place.name());
	}

	/** Operator check of site picking: wet and steep ground in raw ring rolls and in picked sites. */
	public record SiteCheck(int count, int rawWet, int rawSteep, int wet, int steep, int worst, String summary) {
	}

	public static SiteCheck siteCheck(ServerPlayer player, int count) {
		// Only orders without a named place are checked, cycled round-robin by i % size. Each
		// iteration compares an independent raw ring roll with a separately picked site, counting
		// 100 or more faults as wet and 11 to 99 as steep.
		ServerLevel level = player.level();
		List<QuestDefinition> orders = orders();
		orders.removeIf(q -> !q.order().place().isEmpty());
		if (orders.isEmpty())
			return new SiteCheck(0, 0, 0, 0, 0, 0, "No order quests loaded");
		Random random = rng(player);
		int rawWet = 0;
		int rawSteep = 0;
		int wet = 0;
		int steep = 0;
		// Starts at -1 so the first site sets the worst even with zero faults; with count 0 the
		// summary reports -1 and an empty location.
		int worst = -1;
		String worstAt = "";
		for (int i = 0; i < count; i++) {
			QuestDefinition quest = orders.get(i % orders.size());
			QuestDefinition.OrderSpec order = quest.order();
			int[] raw = OrderRules.site(player.getBlockX(), player.getBlockZ(), order.minDistance(), order.maxDistance(), random);
			int rawFaults = loadedFaults(level, raw[0], raw[1]);
			if (rawFaults >= 100)
				rawWet++;
			else if (rawFaults > 10)
				rawSteep++;
			Site site = site(player, quest);
			int faults = loadedFaults(level, site.x(), site.z());
			if (faults >= 100)
				wet++;
			else if (faults > 10)
				steep++;
			if (faults > 10)
				BleachcraftMod.LOGGER.info("[site-check] faulted ({}): {}", faults,
						SiteGround.explain(level, site.x(), site.z()));
			if (faults > worst) {
				worst = faults;
				worstAt = site.x() + " " + site.z() + " (" + quest.id() + ")";
			}
		}
		String summary = String.format(Locale.ROOT,
				"Site check round %s in %s, %d sites: raw ring rolls %d wet, %d steep; checked sites %d wet, %d steep; worst %s with %d faults",
				player.blockPosition().toShortString(), level.dimension().identifier(), count, rawWet, rawSteep,
				wet, steep, worstAt, worst);
		BleachcraftMod.LOGGER.info("[site-check] {}", summary);
		return new SiteCheck(count, rawWet, rawSteep, wet, steep, worst, summary);
	}

	private static int loadedFaults(ServerLevel level, int x, int z) {
		// Forces the chunks covering 8 blocks on each side to load so faults read generated
		// ground; for x = 20 that is chunks 0 to 1, and for x = -3 chunks -1 to 0.
		for (int cx = (x - 8) >> 4; cx <= (x + 8) >> 4; cx++)
			for (int cz = (z - 8) >> 4; cz <= (z + 8) >> 4; cz++)
				level.getChunk(cx, cz);
		return SiteGround.faults(level, x, z);
	}

	/** The generator's noise biome at sea level, or empty if it cannot be sampled. */
	static String biomeAt(ServerLevel level, int x, int z) {
		// Block coordinates become quart coordinates (block >> 2); any runtime failure while
		// sampling gives an empty string.
		try {
			BiomeSource source = level.getChunkSource().getGenerator().getBiomeSource();
			Holder<Biome> biome = source.getNoiseBiome(
					QuartPos.fromBlock(x), QuartPos.fromBlock(level.getSeaLevel()), QuartPos.fromBlock(z),
					level.getChunkSource().randomState().sampler());
			return biome.unwrapKey().map(key -> key.identifier().toString()).orElse("");
		} catch (RuntimeException unavailable) {
			return "";
		}
	}

	// -- Offers, acceptance, reports --------------------------------------

	/** Adds an offer to the board that expires after the order's timer. */
	static void offer(ServerPlayer player, OrderBoard board, QuestDefinition quest, String key,
			Site site, long now, boolean announce, String sender) {
		// No world offers while the story chain QA runs.
		if (StoryChainQa.enabled())
			return;
		// Converts seconds to ticks at 20 per second, so a 300-second timer expires 6000 ticks
		// after now.
		long expires = now + 20L * quest.order().timerSeconds();
		board.add(new OrderBoard.Offer(quest.id(), key, site.dimension(), site.x(), site.z(), site.biome(),
				now, expires, sender));
		BleachcraftMod.LOGGER.info("Order {} offered to {} at {} {} {}", quest.id(),
				player.getGameProfile().name(), site.dimension(), site.x(), site.z());
	}

	/** An emergency: one shared offer for the player and every receiving player nearby. */
	static void issueEmergency(ServerPlayer player, OrderBoard board, QuestDefinition quest, long now) {
		issueEmergency(player, board, quest, now, site(player, quest),
				OrderRules.drawSender(quest.order(), rng(player)));
	}

	/** Every recipient gets the same key, site and sender. */
	static void issueEmergency(ServerPlayer player, OrderBoard board, QuestDefinition quest, long now,
			Site site, String sender) {
		// One key on every offer, so a lost soul fails them all.
		String key = newKey();
		FactionIdentity.Faction faction = quest.order().faction();
		// The issuer gets no second offer if the quest is already open for them; their board is
		// left for the caller to save, while each other recipient's board is saved right away.
		if (!open(board, QuestService.log(player)).contains(quest.id()))
			offer(player, board, quest, key, site, now, true, sender);
		for (ServerPlayer other : List.copyOf(player.level().players())) {
			// Only players in the same level within 256 blocks who receive this faction's orders
			// are reached.
			if (other == player || other.distanceTo(player) > 256)
				continue;
			if (!OrderGates.receives(other, faction))
				continue;
			OrderBoard theirs = board(other);
			if (open(theirs, QuestService.log(other)).contains(quest.id()))
				continue;
			offer(other, theirs, quest, key, site, now, true, sender);
			save(other, theirs);
		}
	}

	/** Who is working this site: online and carrying this key as an accepted order. */
	static List<ServerPlayer> acceptedHolders(MinecraftServer server, String key) {
		// HOLDERS includes players who only have an offer, so each one is filtered through their
		// active log.
		List<ServerPlayer> out = new ArrayList<>();
		Set<UUID> holders = HOLDERS.get(key);
		if (holders == null)
			return out;
		for (UUID id : holders) {
			ServerPlayer player = server.getPlayerList().getPlayer(id);
			if (player != null && holdsAccepted(player, key))
				out.add(player);
		}
		return out;
	}

	private static boolean holdsAccepted(ServerPlayer player, String key) {
		// Matches any active entry carrying the key.
		QuestLog log = QuestService.log(player);
		for (String id : log.active()) {
			QuestLog.Progress progress = log.get(id);
			if (progress != null && key.equals(progress.orderKey()))
				return true;
		}
		return false;
	}

	/** The soul at this site was lost: every online accepted holder fails the order. */
	static void soulLost(MinecraftServer server, String key) {
		// Each online player with the key accepted fails every active order carrying it.
		for (ServerPlayer player : acceptedHolders(server, key)) {
			QuestLog log = QuestService.log(player);
			for (String id : log.active()) {
				QuestLog.Progress progress = log.get(id);
				QuestDefinition quest = QuestRegistry.get(id);
				if (progress != null && quest != null && quest.order() != null && key.equals(progress.orderKey()))
					fail(player, quest, progress, text(quest, "soul_lost"));
			}
		}
	}

	// -- Player actions (server-authoritative; the payload is just an order) ----

	/** Action button. Mutates the board and marks the view for the next sync. */
	static void handle(ServerPlayer player, OrderActionPayload.Action action, String questId) {
		// The player is marked dirty even when the action is refused, so the client view is
		// corrected either way.
		switch (action) {
			case ACCEPT -> accept(player, questId);
			case DECLINE -> decline(player, questId);
			case DROP -> drop(player, questId);
			case TRACK -> {
				QuestService.track(player, questId);
				OrderPortals.offer(player, questId);
			}
		}
		markDirty(player);
	}

	/** Takes an offered order. Re-checks the gates: the payload names a quest, nothing more. */
	public static boolean accept(ServerPlayer player, String questId) {
		OrderBoard board = board(player);
		OrderBoard.Offer offer = board.offer(questId);
		QuestDefinition quest = QuestRegistry.get(questId);
		if (offer == null || quest == null || quest.order() == null)
			return false;
		if (!OrderGates.receives(player, quest.order().faction()))
			return false;
		// The order is started before the offer is removed, so a refused start leaves the offer on
		// the board.
		if (!QuestService.startOrder(player, quest, offer.key(), offer.dimension(), offer.x(), offer.z(),
				offer.expiresAt(), offer.sender()))
			return false;
		board.remove(questId);
		save(player, board);
		OrderPortals.offer(player, questId);
		return true;
	}

	/** Turns an offer away, with the decline penalty. */
	public static boolean decline(ServerPlayer player, String questId) {
		OrderBoard board = board(player);
		// A missing offer returns false with no penalty.
		if (!board.remove(questId))
			return false;
		QuestDefinition quest = QuestRegistry.get(questId);
		if (quest != null && quest.order() != null)
			penalize(player, OrderRules.declined(quest.order()), quest.order().faction());
		save(player, board);
		return true;
	}

	/** Gives up an accepted order mid-flight, with the drop penalty. */
	public static boolean drop(ServerPlayer player, String questId) {
		// Unlike failNow, this requires the order to be ACTIVE.
		QuestLog.Progress progress = QuestService.log(player).get(questId);
		QuestDefinition quest = QuestRegistry.get(questId);
		if (progress == null || !progress.isOrder() || progress.status() != QuestLog.Status.ACTIVE
				|| quest == null || quest.order() == null)
			return false;
		penalize(player, OrderRules.dropped(quest.order()), quest.order().faction());
		StoryState.of(player).add("orders.dropped", 1);
		clearSite(player, progress);
		QuestService.abandon(player, questId);
		// Refreshing after abandoning drops the order's key from HOLDERS and reschedules.
		refresh(player);
		return true;
	}

	/** Abandons an accepted order and clears its site, without a penalty. */
	static void withdraw(ServerPlayer player, QuestDefinition quest, QuestLog.Progress progress) {
		clearSite(player, progress);
		QuestService.abandon(player, quest.id());
	}

	/** Fails an order: penalty, failure count, site cleared and quest abandoned. */
	static void fail(ServerPlayer player, QuestDefinition quest, QuestLog.Progress progress, String message) {
		penalize(player, OrderRules.failed(quest.order()), quest.order().faction());
		StoryState.of(player).add("orders.failed", 1);
		clearSite(player, progress);
		QuestService.abandon(player, quest.id());
		player.sendSystemMessage(Component.translatable(message), false);
	}

	// -- Completion -------------------------------------------------------

	/** The deed is done: count it, run the arc hook, bank the report and clear the site. */
	static void onCompleted(ServerPlayer player, QuestDefinition quest, QuestLog.Progress progress) {
		StoryState.of(player).add("orders.completed", 1);
		ArrancarArc.onOrderCompleted(player, quest);
		OrderBoard board = board(player);
		// The report carries souls scaled by difficulty, player level and server config, plus the
		// quest's loyalty reward for its faction.
		board.setReport(quest.id(),
				BleachServerConfig.scaleQuestSouls(OrderRules.souls(quest.rewards().souls(), quest.order().difficulty(), level(player))),
				quest.rewards().loyalty().get(quest.order().faction()));
		clearSite(player, progress);
		save(player, board);
	}

	/** Closes the player's portal, and clears the site unless another online holder has accepted it. */
	private static void clearSite(ServerPlayer player, QuestLog.Progress progress) {
		// Nothing is done for an empty key. If another online holder has the order accepted, this
		// returns before the site is cleared; online holders with only an offer set othersHold,
		// and offline holders are ignored.
		MinecraftServer server = player.level().getServer();
		if (server == null || progress.orderKey().isEmpty())
			return;
		String key = progress.orderKey();
		// Portals are per character; the site is shared.
		OrderPortals.close(player, key);
		boolean othersHold = false;
		Set<UUID> holders = HOLDERS.get(key);
		if (holders != null)
			for (UUID id : holders) {
				if (id.equals(player.getUUID()))
					continue;
				ServerPlayer other = server.getPlayerList().getPlayer(id);
				if (other == null)
					continue;
				if (holdsAccepted(other, key))
					return;
				othersHold = true;
			}
		OrderSites.clear(server, progress, !othersHold);
	}

	private static void penalize(ServerPlayer player, OrderRules.Penalty penalty, FactionIdentity.Faction faction) {
		// Only a positive standing penalty applies, as negative loyalty to the faction: a standing
		// of 3 subtracts 3.
		if (penalty.standing() > 0)
			FactionStanding.add(player, FactionLoyalty.ZERO.add(faction, -penalty.standing()));
		if (penalty.ignoredEmergency()) {
			StoryState state = StoryState.of(player);
			state.setFlag("deed.ignored_emergency", true);
			state.add("orders.ignored_emergencies", 1);
		}
	}

	// -- Operator surface ---------------------------------------------------

	public static boolean issue(ServerPlayer player, String questId) {
		QuestDefinition quest = QuestRegistry.get(questId);
		if (quest == null || quest.order() == null)
			return false;
		long now = player.level().getGameTime();
		OrderBoard board = board(player);
		if (quest.order().emergency())
			issueEmergency(player, board, quest, now);
		else
			offer(player, board, quest, newKey(), site(player, quest), now, true,
					OrderRules.drawSender(quest.order(), rng(player)));
		save(player, board);
		return true;
	}

	/** Issues at an exact spot so a walkthrough can be located without hunting a random ring site. */
	public static boolean issueAt(ServerPlayer player, String questId, int x, int z) {
		QuestDefinition quest = QuestRegistry.get(questId);
		if (quest == null || quest.order() == null)
			return false;
		ServerLevel level = player.level();
		OrderBoard board = board(player);
		// Uses the player's current dimension and samples the biome at the exact spot.
		offer(player, board, quest, newKey(), new Site(level.dimension().identifier().toString(), x, z,
				biomeAt(level, x, z)), level.getGameTime(), true, OrderRules.drawSender(quest.order(), rng(player)));
		save(player, board);
		return true;
	}

	/** Removes the offers, abandons the accepted orders, and takes their sites and portals with them. */
	public static void clear(ServerPlayer player) {
		// Offers are removed first, then each accepted order's site and portal are cleared before
		// it is abandoned.
		OrderBoard board = board(player);
		board.clear();
		QuestLog log = QuestService.log(player);
		for (String id : log.active()) {
			QuestLog.Progress progress = log.get(id);
			if (progress == null || !progress.isOrder())
				continue;
			clearSite(player, progress);
			QuestService.abandon(player, id);
		}
		save(player, board);
	}

	public static void soon(ServerPlayer player) {
		// Sets the next issue to now; the save reschedules, so process picks it up on a following
		// tick.
		OrderBoard board = board(player);
		board.setNextIssueAt(player.level().getGameTime());
		save(player, board);
	}

	public static boolean failNow(ServerPlayer player, String questId) {
		QuestLog.Progress progress = QuestService.log(player).get(questId);
		QuestDefinition quest = QuestRegistry.get(questId);
		// Unlike drop, this does not require ACTIVE status.
		if (progress == null || !progress.isOrder() || quest == null || quest.order() == null)
			return false;
		fail(player, quest, progress, text(quest, "failed"));
		refresh(player);
		return true;
	}

	/** Read-only: the player's next due tick; it does not start or advance anything. */
	static long dueAt(ServerPlayer player) {
		Tracked tracked = TRACKED.get(player.getUUID());
		return tracked == null ? Long.MAX_VALUE : tracked.due;
	}

	// -- Sync -------------------------------------------------------------

	/** Sends the full view now and clears the dirty flag. */
	public static void sync(ServerPlayer player) {
		// refresh marks the player dirty, so the mark is removed after the immediate send to avoid
		// sending again next tick.
		if (player == null)
			return;
		OrderBoard board = board(player);
		QuestLog log = QuestService.log(player);
		refresh(player, board, log);
		send(player, board, log);
		DIRTY.remove(player.getUUID());
	}

	private static void send(ServerPlayer player, OrderBoard board, QuestLog log) {
		// Players without a connection get nothing sent.
		if (player.connection == null)
			return;
		PacketDistributor.sendToPlayer(player, view(player, board, log));
	}

	static OrderBoardPayload view(ServerPlayer player, OrderBoard board, QuestLog log) {
		long now = player.level().getGameTime();
		List<OrderBoardPayload.Entry> entries = new ArrayList<>();
		List<String> active = new ArrayList<>(log.active());
		// The tracked quest sorts first: when a is tracked the comparator returns -1. The sort is
		// stable, so the rest keep log order.
		active.sort((a, b) -> Boolean.compare(b.equals(log.tracked()), a.equals(log.tracked())));
		for (String id : active) {
			QuestLog.Progress progress = log.get(id);
			QuestDefinition quest = QuestRegistry.get(id);
			if (progress == null || !progress.isOrder() || quest == null || quest.order() == null)
				continue;
			QuestDefinition.Objective current = QuestRules.current(quest, progress);
			// An order with no current objective is shown as 1/1.
			int have = current == null ? 1 : progress.count(progress.stage());
			int need = current == null ? 1 : current.count();
			OrderPlaces.Place place = OrderPlaces.get(quest.order().stopPlace(progress.stop()));
			// Named stops show the place name; otherwise the biome is sampled only when the site
			// is in the player's current level, else it is left empty.
			String biome = place != null ? place.name()
					: player.level() instanceof ServerLevel level
					&& level.dimension().identifier().toString().equals(progress.siteDimension())
					? biomeAt(level, progress.siteX(), progress.siteZ()) : "";
			entries.add(entry(quest, progress.orderKey(), true, have, need, progress.siteDimension(),
					progress.siteX(), progress.siteZ(), biome, OrderRules.secondsLeft(progress.deadline(), now),
					shared(player, progress.orderKey()), progress.sender(), level(player),
					OrderEngagement.engaged(player, progress.orderKey())));
		}
		List<OrderBoard.Offer> offers = new ArrayList<>(board.offers());
		// Offers are shown newest first by arrival tick.
		offers.sort((a, b) -> Long.compare(b.arrivedAt(), a.arrivedAt()));
		for (OrderBoard.Offer offer : offers) {
			QuestDefinition quest = QuestRegistry.get(offer.questId());
			if (quest == null || quest.order() == null)
				continue;
			QuestDefinition.Objective first = quest.objective(0);
			entries.add(entry(quest, offer.key(), false, 0, first == null ? 1 : first.count(), offer.dimension(), offer.x(), offer.z(),
					offer.biome(), OrderRules.secondsLeft(offer.expiresAt(), now),
					shared(player, offer.key()), offer.sender(), level(player), false));
		}
		OrderBoard.Report report = board.report();
		QuestDefinition reported = QuestRegistry.get(report.questId());
		// A report seq of 0 means no report; a report whose quest is gone shows an empty title and
		// "easy".
		OrderBoardPayload.ReportView view = report.seq() == 0 ? OrderBoardPayload.ReportView.NONE
				: new OrderBoardPayload.ReportView(report.seq(), reported == null ? "" : reported.title(),
				reported == null || reported.order() == null ? "easy" : reported.order().difficulty(),
				report.souls(), report.standing());
		return new OrderBoardPayload(entries, view);
	}

	private static OrderBoardPayload.Entry entry(QuestDefinition quest, String key, boolean accepted,
			int have, int need, String dimension, int x, int z, String biome, int secondsLeft, int shared,
			String sender, int playerLevel, boolean engaged) {
		QuestDefinition.OrderSpec order = quest.order();
		return new OrderBoardPayload.Entry(quest.id(), key, accepted, quest.title(), order.kind(),
				order.difficulty(), order.priority(), OrderRules.sender(order, sender), order.brief(),
				order.goal(), have, need, dimension, x, z, biome, secondsLeft,
				BleachServerConfig.scaleQuestSouls(OrderRules.souls(quest.rewards().souls(), order.difficulty(), playerLevel)),
				quest.rewards().loyalty().get(order.faction()), shared, order.factionId(), engaged);
	}

	/** Other holders of this key besides the player. */
	private static int shared(ServerPlayer player, String key) {
		// Counts the other holders: if A, B and C hold a key, A sees 2; a player not among them
		// sees 3.
		Set<UUID> holders = HOLDERS.get(key);
		return holders == null ? 0 : holders.size() - (holders.contains(player.getUUID()) ? 1 : 0);
	}

	// -- Lifecycle ----------------------------------------------------------

	static void forget(UUID player) {
		// Releasing each key marks the remaining holders dirty; the player's site and engagement
		// state are dropped as well.
		Tracked tracked = TRACKED.remove(player);
		if (tracked != null)
			for (String key : tracked.keys)
				unhold(key, player);
		DIRTY.remove(player);
		OrderSites.forget(player);
		OrderEngagement.forget(player);
		recomputeEarliest();
	}

	static void reset() {
		// Empties every index and the site and engagement state, and sets earliestDue back so no
		// due run fires until something is rescheduled.
		TRACKED.clear();
		HOLDERS.clear();
		DIRTY.clear();
		earliestDue = Long.MAX_VALUE;
		OrderSites.reset();
		OrderEngagement.reset();
	}

}
