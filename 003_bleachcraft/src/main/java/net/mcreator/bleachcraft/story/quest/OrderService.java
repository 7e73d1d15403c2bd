package net.mcreator.bleachcraft.story.quest;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.mcreator.bleachcraft.BleachServerConfig;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.faction.FactionIdentity;
import net.mcreator.bleachcraft.faction.FactionLoyalty;
import net.mcreator.bleachcraft.faction.FactionStanding;
import net.mcreator.bleachcraft.souls.Souls;
import net.mcreator.bleachcraft.story.core.StoryState;
import net.minecraft.core.Holder;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The order board: offers, accepted orders, the completion report, emergency orders, penalties
 * and the command actions (issue/clear/...). Accepted orders live as {@link QuestLog.Progress}
 * entries; the {@link OrderBoard} holds the offers, the next-issue timer and the report.
 *
 * <p>Offers are pushed to the client as {@link OrderBoardPayload} whenever the board changes; the
 * cadence and deadlines run on the overworld game clock.
 */
public final class OrderService {

	private OrderService() {}

	/** Player persistent-data key for the persisted {@link OrderBoard}. */
	public static final String KEY = "bc_order_board";

	/** Tag key carrying an order's key. */
	public static final String ENTITY_KEY = "bc_order_key";

	static final double CREDIT_RANGE = 128.0;

	/** What the board caches per player: the orderKeys it holds, and the next overworld tick
	 *  at which its timers can fire ({@code Long.MAX_VALUE} when nothing is timed). */
	private static final class Tracked {
		/**
		 * Starts empty so the first index() call treats every key as newly held.
		 */
		Set<String> keys = Set.of();
		long due = Long.MAX_VALUE;
	}

	private static final java.util.Map<UUID, Tracked> TRACKED =
			new java.util.HashMap<>();
	/** Reverse index: order key to the players who hold it. */
	private static final java.util.Map<String, Set<UUID>> HOLDERS =
			new java.util.HashMap<>();
	/** Players whose board changed but has not been re-sent to their client yet. */
	private static final Set<UUID> DIRTY = new java.util.LinkedHashSet<>();
	/** Earliest {@link #TRACKED} due time; the per-tick gate, so {@link #runDue} stays off the
	 *  common path. */
	private static long earliestDue = Long.MAX_VALUE;

	static final int SITE_TRIES = 16;

	public static OrderBoard board(ServerPlayer player) {
		if (player != null && player.getPersistentData().contains(KEY))
			return OrderBoard.decode(player.getPersistentData().getCompoundOrEmpty(KEY),
					Souls.activeCharacterId(player));
		return new OrderBoard();
	}

	/** Persist, refresh the holder index and dirty the client view. */
	static void save(ServerPlayer player, OrderBoard board) {
		player.getPersistentData().put(KEY, board.encode(Souls.activeCharacterId(player)));
		refresh(player, board, QuestService.log(player));
	}

	/** All registered order quests. */
	static List<QuestDefinition> orders() {
		List<QuestDefinition> out = new ArrayList<>();
		for (QuestDefinition def : QuestRegistry.all().values())
			if (def.isOrder())
				out.add(def);
		return out;
	}

	/** The player's level, floored; 1 when the variables are unavailable. */
	static int level(ServerPlayer player) {
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
		return vars == null ? 1 : (int) Math.floor(vars.Level);
	}

	/** Ids of every order the player holds or is offered, for the refill no-duplicates rule. An
	 *  accepted order whose definition vanished is kept: refilling over it would duplicate it. */
	static Set<String> open(OrderBoard board, QuestLog log) {
		Set<String> out = new HashSet<>();
		for (OrderBoard.Offer offer : board.offers())
			out.add(offer.questId());
		for (String id : log.active()) {
			QuestLog.Progress p = log.get(id);
			if (p != null && p.isOrder())
				out.add(id);
		}
		return out;
	}

	/**
	 * A translation key: {@code "order.bleachcraft."}, then {@code "quincy."} or {@code "arrancar."}
	 * for those factions (nothing for the rest), then {@code suffix}. The faction comes from the
	 * order's {@link QuestDefinition.OrderSpec#faction()}; without an order it is shinigami.
	 */
	static String text(QuestDefinition quest, String suffix) {
		FactionIdentity.Faction faction =
				quest == null || quest.order() == null ? FactionIdentity.Faction.SHINIGAMI : quest.order().faction();
		String tag =
				switch (faction) { case QUINCY -> "quincy."; case HOLLOW -> "arrancar."; default -> ""; };
		return "order.bleachcraft." + tag + suffix;
	}

	/** Refresh a player's order state from their stored board and mark their view for resending. */
	public static void refresh(ServerPlayer player) {
		if (player == null)
			return;
		refresh(player, board(player), QuestService.log(player));
	}

	/**
	 * Refresh from already-loaded state: updates the holder index, arms the order sites,
	 * reschedules the player's timers and marks their view for resending. Does nothing for a
	 * disconnected player.
	 */
	static void refresh(ServerPlayer player, OrderBoard board, QuestLog log) {
		if (player == null || player.hasDisconnected())
			return;
		index(player, board, log);
		OrderSites.arm(player, log);
		schedule(player, board, log);
		DIRTY.add(player.getUUID());
	}

	/** Mark a player's view as changed without touching anything else; the board is re-read
	 *  when it is sent. */
	static void markDirty(ServerPlayer player) {
		if (player != null)
			DIRTY.add(player.getUUID());
	}

	/** Recompute this player's due time ({@link OrderRules#due}) and fold it into the
	 *  earliest-due gate. */
	private static void schedule(ServerPlayer player, OrderBoard board, QuestLog log) {
		List<Long> deadlines = new ArrayList<>();
		for (String id : log.active()) {
			QuestLog.Progress p = log.get(id);
			if (p != null && p.isOrder())
				deadlines.add(p.deadline());
		}
		// Creates the entry on first schedule, so a player is tracked as soon as any refresh
		// reaches them.
		Tracked track = TRACKED.computeIfAbsent(player.getUUID(), u -> new Tracked());
		track.due = OrderRules.due(board, deadlines, OrderGates.receiving(player) != null,
				player.level().getGameTime());
		recomputeEarliest();
	}

	private static void recomputeEarliest() {
		long earliest = Long.MAX_VALUE;
		for (Tracked track : TRACKED.values())
			earliest = Math.min(earliest, track.due);
		earliestDue = earliest;
	}

	/**
	 * Keep {@link #HOLDERS} in step with what this player holds, and dirty the clients whose view
	 * is affected: every other holder of a key taken, anyone left on a key released. Does nothing
	 * when the player's keys are unchanged.
	 */
	private static void index(ServerPlayer player, OrderBoard board, QuestLog log) {
		Set<String> keys = new HashSet<>();
		// Offers with an empty key are not indexed, so they never count as shared with anyone.
		for (OrderBoard.Offer offer : board.offers())
			if (!offer.key().isEmpty())
				keys.add(offer.key());
		for (String id : log.active()) {
			QuestLog.Progress p = log.get(id);
			if (p != null && p.isOrder())
				keys.add(p.orderKey());
		}
		UUID self = player.getUUID();
		Tracked tracked = TRACKED.computeIfAbsent(self, u -> new Tracked());
		// Unchanged keys return early, so re-indexing on every refresh dirties nobody.
		if (keys.equals(tracked.keys))
			return;
		// Released keys go first; then the remaining holders of each released key are dirtied
		// through unhold().
		for (String old : tracked.keys)
			if (!keys.contains(old))
				unhold(old, self);
		for (String key : keys) {
			if (tracked.keys.contains(key))
				continue;
			Set<UUID> holders = HOLDERS.computeIfAbsent(key, k -> new HashSet<>());
			// Other holders are dirtied before self is added, so the player never dirties itself
			// here.
			for (UUID other : holders)
				DIRTY.add(other); // Their group just grew; their view should say so.
			holders.add(self);
		}
		tracked.keys = keys;
	}

	private static void unhold(String key, UUID player) {
		Set<UUID> holders = HOLDERS.get(key);
		if (holders == null)
			return;
		holders.remove(player);
		// The key is removed from HOLDERS once nobody holds it, so HOLDERS only carries keys with
		// at least one holder.
		if (holders.isEmpty())
			HOLDERS.remove(key);
		else
			DIRTY.addAll(holders); // The group shrank; so did what they should be shown.
	}

	/**
	 * Per server tick: runs pending site work ({@link OrderSites#runPending}), the due timers
	 * ({@link #runDue}) and the view pushes ({@link #flush}).
	 */
	static void onServerTick(MinecraftServer server) {
		if (OrderSites.hasPending())
			OrderSites.runPending(server);
		// The earliestDue gate keeps the per-tick cost to one comparison while no timer is due.
		if (earliestDue != Long.MAX_VALUE && server.overworld().getGameTime() >= earliestDue)
			runDue(server);
		if (!DIRTY.isEmpty())
			flush(server);
	}

	/** Process the players whose timers are due now, and schedule them again. */
	private static void runDue(MinecraftServer server) {
		long now = server.overworld().getGameTime();
		// Iterates over a copy because process() can save, which runs schedule() and may add
		// entries to TRACKED mid-loop.
		for (java.util.Map.Entry<UUID, Tracked> entry : List.copyOf(TRACKED.entrySet())) {
			if (entry.getValue().due > now)
				continue;
			// Cleared before processing so a player who is skipped (dead) or forgotten does not
			// keep a stale past due time that would fire every tick.
			entry.getValue().due = Long.MAX_VALUE; // Recomputed when the player is processed.
			ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
			if (player == null) {
				forget(entry.getKey()); // Logged out.
				continue;
			}
			// A dead player keeps due at Long.MAX_VALUE until the next refresh re-arms them; their
			// timers do not run while dead.
			if (player.isAlive())
				process(player, now);
		}
		// Recomputed once after the loop because individual due times were lowered to
		// Long.MAX_VALUE or rescheduled during it.
		recomputeEarliest();
	}

	/**
	 * Push every dirty player's full view. Re-reads the board here, so the board sent is the one
	 * that exists now.
	 */
	private static void flush(MinecraftServer server) {
		// Copied and cleared before sending, so a player dirtied again during this flush (by
		// index() on another player) is pushed on the next tick, not lost.
		List<UUID> ids = List.copyOf(DIRTY);
		DIRTY.clear();
		for (UUID id : ids) {
			ServerPlayer player = server.getPlayerList().getPlayer(id);
			if (player == null)
				continue; // Logged out.
			OrderBoard board = board(player);
			QuestLog log = QuestService.log(player);
			// The full refresh is repeated here, not just the send, so the index, sites and timers
			// match the board that is about to be shown.
			index(player, board, log);
			OrderSites.arm(player, log);
			schedule(player, board, log);
			send(player, board, log);
		}
	}

	/** One player's due timers: expired offers, deadlines, and the next issue. */
	static void process(ServerPlayer player, long now) {
		OrderBoard board = board(player);
		QuestLog log = QuestService.log(player);
		boolean changed = false;

		// End offers that lapsed unanswered, with the expiry penalty.
		for (OrderBoard.Offer offer : List.copyOf(board.offers())) {
			if (now < offer.expiresAt())
				continue;
			board.remove(offer.questId());
			changed = true;
			QuestDefinition def = QuestRegistry.get(offer.questId());
			// An offer whose definition vanished is still removed, but with no penalty, since the
			// faction and amounts come from the definition.
			if (def != null && def.order() != null)
				penalize(player, OrderRules.expired(def.order()), def.order().faction());
		}

		// Accepted orders past their deadline. Abandon even when the definition vanished, so a
		// reload can never leave an order the player cannot see and cannot clear.
		for (String id : log.active()) {
			QuestLog.Progress p = log.get(id);
			QuestDefinition def = QuestRegistry.get(id);
			if (p == null || !p.isOrder())
				continue;
			if (def == null || def.order() == null) {
				QuestService.abandon(player, id);
				continue;
			}
			// A deadline of 0 or less means the order has no deadline and never fails by time.
			if (p.deadline() > 0 && now >= p.deadline())
				fail(player, def, p, text(def, "failed"));
		}

		// Arm or advance the cadence timer, with the cadence read from the config now.
		FactionIdentity.Faction faction = OrderGates.receiving(player);
		if (faction != null) {
			OrderRules.Cadence cadence = BleachServerConfig.orderCadence(faction);
			// A nextIssueAt of 0 or less means the cadence is unarmed; the first order waits
			// firstDelay ticks from now.
			if (board.nextIssueAt() <= 0) {
				board.setNextIssueAt(now + cadence.firstDelay());
				changed = true;
			} else if (now >= board.nextIssueAt()) {
				// The log is read again because the deadline loop above may have abandoned orders,
				// freeing room under the cap.
				issueNext(player, board, QuestService.log(player), faction, now);
				board.setNextIssueAt(OrderRules.nextIssue(now, rng(player), cadence));
				changed = true;
			}
		} else if (board.nextIssueAt() > 0 && now >= board.nextIssueAt()) {
			// Not receiving orders: move the timer on without issuing anything.
			board.setNextIssueAt(OrderRules.nextIssue(now, rng(player)));
			changed = true;
		}

		// save() runs refresh(), which reschedules; without a save the due time must be recomputed
		// here, because runDue set it to Long.MAX_VALUE.
		if (changed)
			save(player, board);
		else
			schedule(player, board, QuestService.log(player)); // No save to refresh, so re-arm here.
	}

	/** Issue the next cadence order: possibly an emergency, otherwise a regular offer if there is room. */
	static void issueNext(ServerPlayer player, OrderBoard board, QuestLog log,
			FactionIdentity.Faction faction, long now) {
		Random rng = rng(player);
		Set<String> taken = open(board, log);
		OrderRules.Cadence cadence = BleachServerConfig.orderCadence(faction);
		// Roll for an emergency order first.
		if (rng.nextDouble() < cadence.emergencyChance()) {
			QuestDefinition fall = OrderRules.draw(orders(), faction, level(player), true, taken, rng);
			if (fall != null) {
				issueEmergency(player, board, fall, now);
				return;
			}
		}
		// taken counts both offers and accepted orders, so the cap bounds everything the player
		// holds.
		if (!OrderRules.room(taken.size(), cadence.cap()))
			return;
		QuestDefinition order = OrderRules.draw(orders(), faction, level(player), false, taken, rng);
		if (order != null)
			offer(player, board, order, newKey(), site(player, order), now, true,
					OrderRules.drawSender(order.order(), rng));
	}

	/** A fresh random seeded from the player's random. */
	private static Random rng(ServerPlayer player) {
		// Each call gives a new generator seeded from the player's random, so separate rolls draw
		// separately.
		return new Random(player.getRandom().nextLong());
	}

	private static String newKey() {
		return UUID.randomUUID().toString();
	}

	/** Where an offer points, as stored on {@link OrderBoard.Offer}. */
	record Site(String dimension, int x, int z, String biome) {}

	/**
	 * Roll a site at the {@link QuestDefinition.OrderSpec} distances from the player. At most
	 * {@value SITE_TRIES} rolls; the first with at most 10 ground faults wins, otherwise the roll
	 * with the fewest faults is used and a warning is logged.
	 */
	static Site site(ServerPlayer player, QuestDefinition def) {
		QuestDefinition.OrderSpec spec = def.order();
		ServerLevel level = player.level();
		Random rng = rng(player);
		net.minecraft.world.level.border.WorldBorder border = level.getWorldBorder();
		int bestX = player.getBlockX(), bestZ = player.getBlockZ();
		int best = Integer.MAX_VALUE;
		// Keeps the roll with the fewest faults, so even a run with no good ground gives the best
		// of SITE_TRIES candidates, never the player's own position unless every roll faulted at
		// Integer.MAX_VALUE.
		for (int attempt = 0; attempt < SITE_TRIES; attempt++) {
			int[] xz = OrderRules.site(player.getBlockX(), player.getBlockZ(), spec.minDistance(),
					spec.maxDistance(), rng);
			// Clamp to 16 blocks inside the world border.
			int x = (int) Math.max(border.getMinX() + 16, Math.min(border.getMaxX() - 16, xz[0]));
			int z = (int) Math.max(border.getMinZ() + 16, Math.min(border.getMaxZ() - 16, xz[1]));
			int deep = SiteGround.faults(level, x, z);
			if (deep < best) { best = deep; bestX = x; bestZ = z; }
			// Stops at the first acceptable roll, so the result favours early rolls over the best
			// one.
			if (deep <= 10) break;
		}
		if (best > 10)
			net.mcreator.bleachcraft.BleachcraftMod.LOGGER.warn(
					"Order {}: no good ground in {} rolls round {}, using {} {} ({} faults)",
					def.id(), SITE_TRIES, player.blockPosition().toShortString(), bestX, bestZ, best);
		return new Site(level.dimension().identifier().toString(), bestX, bestZ,
				biomeAt(level, bestX, bestZ));
	}

	/**
	 * Result of {@link #siteCheck}: for each sample, the raw ring roll and the site actually picked
	 * are checked for wet (100+ faults) and steep (over 10 faults) ground. Loads the chunks it checks.
	 */
	public record SiteCheck(int count, int rawWet, int rawSteep, int wet, int steep, int worst, String summary) {}

	public static SiteCheck siteCheck(ServerPlayer player, int count) {
		ServerLevel level = player.level();
		List<QuestDefinition> orders = orders();
		if (orders.isEmpty())
			return new SiteCheck(0, 0, 0, 0, 0, 0, "No order quests loaded");
		Random rng = rng(player);
		int rawWet = 0, rawSteep = 0, wet = 0, steep = 0, worst = -1;
		String worstAt = "";
		for (int i = 0; i < count; i++) {
			QuestDefinition def = orders.get(i % orders.size());
			QuestDefinition.OrderSpec spec = def.order();
			int[] xz = OrderRules.site(player.getBlockX(), player.getBlockZ(), spec.minDistance(),
					spec.maxDistance(), rng);
			// Raw counts include 100+ as wet and 11..99 as steep, the same thresholds as the
			// picked-site counts below.
			int raw = loadedFaults(level, xz[0], xz[1]);
			if (raw >= 100) rawWet++; else if (raw > 10) rawSteep++;
			// site() uses a new random of its own, so the picked site is rolled separately from
			// the raw roll above, not derived from it.
			Site pick = site(player, def);
			int got = loadedFaults(level, pick.x(), pick.z());
			if (got >= 100) wet++; else if (got > 10) steep++;
			if (got > 10)
				net.mcreator.bleachcraft.BleachcraftMod.LOGGER.info("[site-check] faulted ({}): {}", got,
						SiteGround.explain(level, pick.x(), pick.z()));
			if (got > worst) { worst = got; worstAt = pick.x() + " " + pick.z() + " (" + def.id() + ")"; }
		}
		String summary = String.format(java.util.Locale.ROOT,
				"Site check round %s in %s, %d sites: raw ring rolls %d wet, %d steep; checked sites %d wet, %d steep; worst %s with %d faults",
				player.blockPosition().toShortString(), level.dimension().identifier(), count,
				rawWet, rawSteep, wet, steep, worstAt, worst);
		net.mcreator.bleachcraft.BleachcraftMod.LOGGER.info("[site-check] {}", summary);
		return new SiteCheck(count, rawWet, rawSteep, wet, steep, worst, summary);
	}

	private static int loadedFaults(ServerLevel level, int x, int z) {
		// Loads every chunk within 8 blocks of the point so the fault count sees generated
		// terrain. For example, x = 20 covers chunk columns 0 to 1.
		for (int cx = (x - 8) >> 4; cx <= (x + 8) >> 4; cx++)
			for (int cz = (z - 8) >> 4; cz <= (z + 8) >> 4; cz++)
				level.getChunk(cx, cz);
		return SiteGround.faults(level, x, z);
	}

	/** The biome at a site, sampled from the generator's biome source at sea level.
	 *  Empty when the source cannot be reached. */
	static String biomeAt(ServerLevel level, int x, int z) {
		try {
			net.minecraft.world.level.biome.BiomeSource source =
					level.getChunkSource().getGenerator().getBiomeSource();
			// Sampled from the biome source at sea level rather than from loaded blocks, so it
			// works for sites whose chunks are not loaded.
			Holder<net.minecraft.world.level.biome.Biome> biome = source.getNoiseBiome(
					net.minecraft.core.QuartPos.fromBlock(x),
					net.minecraft.core.QuartPos.fromBlock(level.getSeaLevel()),
					net.minecraft.core.QuartPos.fromBlock(z), level.getChunkSource().randomState().sampler());
			return biome.unwrapKey().map(k -> k.identifier().toString()).orElse("");
		} catch (RuntimeException unavailable) {
			return "";
		}
	}

	/** Put an offer on a player's board. No-op while {@code StoryChainQa} is enabled. */
	static void offer(ServerPlayer player, OrderBoard board, QuestDefinition def, String key,
			Site site, long now, boolean announce, String sender) {
		if (net.mcreator.bleachcraft.story.arcs.StoryChainQa.enabled())
			return;
		// The timer is in seconds and the game clock in ticks, at 20 ticks a second; for example,
		// 300 seconds expires 6000 ticks after now.
		long expires = now + 20L * def.order().timerSeconds();
		board.add(new OrderBoard.Offer(def.id(), key, site.dimension(), site.x(), site.z(),
				site.biome(), now, expires, sender));
		net.mcreator.bleachcraft.BleachcraftMod.LOGGER.info("Order {} offered to {} at {} {} {}",
				def.id(), player.getGameProfile().name(), site.dimension(), site.x(), site.z());
	}

	/**
	 * An emergency order: the player gets the offer, and every other player within 256 blocks who
	 * receives orders from the faction gets the same offer too (same key, same site, same sender),
	 * unless they already hold that order.
	 */
	static void issueEmergency(ServerPlayer player, OrderBoard board, QuestDefinition def, long now) {
		// The site is rolled once, on the triggering player, and shared by every recipient.
		issueEmergency(player, board, def, now, site(player, def), OrderRules.drawSender(def.order(), rng(player)));
	}

	static void issueEmergency(ServerPlayer player, OrderBoard board, QuestDefinition def,
			long now, Site site, String sender) {
		// One key for every recipient is what makes them holders of the same order in HOLDERS, for
		// sharing, site cleanup and soul loss.
		String key = newKey(); // Shared across recipients.
		FactionIdentity.Faction faction = def.order().faction();
		// The triggering player's board is saved by the caller; only the other recipients are
		// saved here.
		if (!open(board, QuestService.log(player)).contains(def.id()))
			offer(player, board, def, key, site, now, true, sender);
		// Nearby receiving players get their own offer of the same order.
		for (ServerPlayer other : List.copyOf(player.level().players()))
			if (other != player && other.distanceTo(player) <= 256.0
					&& OrderGates.receives(other, faction)) {
				OrderBoard theirs = board(other);
				if (open(theirs, QuestService.log(other)).contains(def.id()))
					continue; // They already hold this order.
				offer(other, theirs, def, key, site, now, true, sender);
				save(other, theirs);
			}
	}

	/** Online players who hold this order key as an accepted, active order. */
	static List<ServerPlayer> acceptedHolders(MinecraftServer server, String key) {
		List<ServerPlayer> out = new ArrayList<>();
		Set<UUID> holders = HOLDERS.get(key);
		if (holders == null)
			return out;
		for (UUID id : holders) {
			ServerPlayer player = server.getPlayerList().getPlayer(id);
			// HOLDERS also includes players who only hold an offer, so each one is checked for an
			// accepted order.
			if (player != null && holdsAccepted(player, key))
				out.add(player);
		}
		return out;
	}

	/** Whether the player has an active quest carrying this order key. */
	private static boolean holdsAccepted(ServerPlayer player, String key) {
		QuestLog log = QuestService.log(player);
		for (String id : log.active()) {
			QuestLog.Progress p = log.get(id);
			if (p != null && key.equals(p.orderKey()))
				return true;
		}
		return false;
	}

	/** The order's soul was lost: fail the order for every player who accepted it. */
	static void soulLost(MinecraftServer server, String key) {
		// The holder list is built before any order fails, so abandon() changing HOLDERS does not
		// affect this loop.
		for (ServerPlayer player : acceptedHolders(server, key)) {
			QuestLog log = QuestService.log(player);
			for (String id : log.active()) {
				QuestLog.Progress p = log.get(id);
				QuestDefinition def = QuestRegistry.get(id);
				if (p != null && def != null && def.order() != null && key.equals(p.orderKey()))
					fail(player, def, p, text(def, "soul_lost"));
			}
		}
	}

	// --- Client actions (each action re-validates, never trusts the payload) ---

	static void handle(ServerPlayer player, OrderActionPayload.Action action, String questId) {
		switch (action) {
			case ACCEPT -> accept(player, questId);
			case DECLINE -> decline(player, questId);
			case DROP -> drop(player, questId);
			case TRACK -> QuestService.track(player, questId);
		}
		// Marked dirty even when the action was refused, so the client is re-sent the real board.
		markDirty(player); // The board counts as changed: exactly one push.
	}

	/** Accept an offered order, starting it. The offer is consumed only on success. */
	public static boolean accept(ServerPlayer player, String questId) {
		OrderBoard board = board(player);
		OrderBoard.Offer offer = board.offer(questId);
		QuestDefinition def = QuestRegistry.get(questId);
		// Only offers actually on the board can be accepted; a quest id alone is not enough.
		if (offer == null || def == null || def.order() == null)
			return false;
		// Forged ACCEPTs and restored offers must honor the receive gate too.
		if (!OrderGates.receives(player, def.order().faction()))
			return false;
		// The offer's expiry becomes the order's deadline, so accepting does not extend the time
		// left.
		if (!QuestService.startOrder(player, def, offer.key(), offer.dimension(), offer.x(),
				offer.z(), offer.expiresAt(), offer.sender()))
			return false;
		// Removed only after startOrder succeeds, so a refused start leaves the offer in place.
		board.remove(questId);
		save(player, board);
		return true;
	}

	/** Decline: remove the offer and apply the decline penalty. */
	public static boolean decline(ServerPlayer player, String questId) {
		OrderBoard board = board(player);
		// Nothing is penalized unless an offer was actually removed.
		if (!board.remove(questId))
			return false;
		QuestDefinition def = QuestRegistry.get(questId);
		if (def != null && def.order() != null)
			penalize(player, OrderRules.declined(def.order()), def.order().faction());
		save(player, board);
		return true;
	}

	/** Drop an active accepted order: penalty, dropped counter, site cleanup, abandon. */
	public static boolean drop(ServerPlayer player, String questId) {
		QuestLog.Progress progress = QuestService.log(player).get(questId);
		QuestDefinition def = QuestRegistry.get(questId);
		// Only ACTIVE orders can be dropped; any other status returns false with no penalty.
		if (progress == null || !progress.isOrder() || progress.status() != QuestLog.Status.ACTIVE
				|| def == null || def.order() == null)
			return false;
		penalize(player, OrderRules.dropped(), def.order().faction());
		StoryState.of(player).add("orders.dropped", 1);
		clearSite(player, progress);
		QuestService.abandon(player, questId);
		refresh(player);
		return true;
	}

	/** Fail an accepted order: standing penalty, failed counter, site cleanup, abandon. */
	static void fail(ServerPlayer player, QuestDefinition def, QuestLog.Progress progress,
			String reason) {
		penalize(player, OrderRules.failed(def.order()), def.order().faction());
		StoryState.of(player).add("orders.failed", 1);
		clearSite(player, progress);
		QuestService.abandon(player, def.id());
		player.sendSystemMessage(net.minecraft.network.chat.Component.translatable(reason), false);
	}

	/** A completed order: counts it, notifies the Arrancar arc, stores the report and clears the site. */
	static void onCompleted(ServerPlayer player, QuestDefinition def, QuestLog.Progress progress) {
		StoryState.of(player).add("orders.completed", 1);
		net.mcreator.bleachcraft.story.arrancar.ArrancarArc.onOrderCompleted(player, def);
		OrderBoard board = board(player);
		// The report shows the souls scaled like the payout (the quest definition keeps the base value).
		board.setReport(def.id(), BleachServerConfig.scaleQuestSouls(def.rewards().souls()),
				def.rewards().loyalty().get(def.order().faction()));
		clearSite(player, progress);
		save(player, board);
	}

	/** Clear an order's site, unless another online player still holds the same key accepted.
	 *  The last argument to {@link OrderSites#clear} says whether no other online player holds
	 *  the key at all. */
	private static void clearSite(ServerPlayer player, QuestLog.Progress progress) {
		MinecraftServer server = player.level().getServer();
		// An empty key belongs to no shared site, so there is nothing to clear.
		if (server == null || progress.orderKey().isEmpty())
			return;
		String key = progress.orderKey();
		boolean known = false;
		Set<UUID> holders = HOLDERS.get(key);
		if (holders != null)
			for (UUID id : holders) {
				// The player's own entry is skipped, since they are giving the order up.
				if (id.equals(player.getUUID()))
					continue;
				ServerPlayer other = server.getPlayerList().getPlayer(id);
				if (other == null)
					continue;
				// Returns before OrderSites.clear when another online player has it accepted, so
				// the shared site stays.
				if (holdsAccepted(other, key))
					return; // Someone else still works this site.
				// known means another online player holds the key only as an offer.
				known = true;
			}
		OrderSites.clear(server, progress, !known);
	}

	private static void penalize(ServerPlayer player, OrderRules.Penalty penalty,
			FactionIdentity.Faction faction) {
		// Only a positive standing penalty is applied, subtracted from the faction's standing.
		if (penalty.standing() > 0)
			FactionStanding.add(player, FactionLoyalty.ZERO.add(faction, -penalty.standing()));
		if (penalty.ignoredEmergency()) {
			StoryState state = StoryState.of(player);
			state.setFlag("deed.ignored_emergency", true);
			state.add("orders.ignored_emergencies", 1);
		}
	}

	// --- Command actions ---

	/** Issue a specific order; an emergency order goes out as an emergency. */
	public static boolean issue(ServerPlayer player, String questId) {
		QuestDefinition def = QuestRegistry.get(questId);
		if (def == null || def.order() == null)
			return false;
		long now = player.level().getGameTime();
		OrderBoard board = board(player);
		if (def.order().emergency())
			issueEmergency(player, board, def, now);
		else
			offer(player, board, def, newKey(), site(player, def), now, true,
					OrderRules.drawSender(def.order(), rng(player)));
		// Also saves for an emergency, whose offer to this player was added to this board.
		save(player, board);
		return true;
	}

	/**
	 * Clear the board: offers removed and accepted orders abandoned, each with its site cleared
	 * when no other player still works it.
	 */
	public static void clear(ServerPlayer player) {
		OrderBoard board = board(player);
		board.clear();
		QuestLog log = QuestService.log(player);
		// Each order's site is cleared before it is abandoned, while its progress still gives the
		// order key.
		for (String id : log.active()) {
			QuestLog.Progress p = log.get(id);
			if (p != null && p.isOrder()) {
				clearSite(player, p);
				QuestService.abandon(player, id);
			}
		}
		save(player, board);
	}

	/** Make the next order due now. */
	public static void soon(ServerPlayer player) {
		OrderBoard board = board(player);
		board.setNextIssueAt(player.level().getGameTime());
		save(player, board);
	}

	/** Fail an accepted order for real (its normal penalties), if the player holds it. */
	public static boolean failNow(ServerPlayer player, String questId) {
		QuestLog.Progress progress = QuestService.log(player).get(questId);
		QuestDefinition def = QuestRegistry.get(questId);
		if (progress == null || !progress.isOrder() || def == null || def.order() == null)
			return false;
		fail(player, def, progress, text(def, "failed"));
		refresh(player);
		return true;
	}

	/** The player's cached due time. */
	static long dueAt(ServerPlayer player) {
		Tracked track = TRACKED.get(player.getUUID());
		return track == null ? Long.MAX_VALUE : track.due;
	}

	/**
	 * Rebuild the board-derived state (index, sites, timers) and send the view now.
	 */
	public static void sync(ServerPlayer player) {
		if (player == null)
			return;
		OrderBoard board = board(player);
		QuestLog log = QuestService.log(player);
		refresh(player, board, log);
		send(player, board, log);
		// Removed from DIRTY so the next flush does not send the same view again.
		DIRTY.remove(player.getUUID()); // refresh() marked it dirty; it was just sent.
	}

	/** Send the board view to the player, if they have a connection. */
	private static void send(ServerPlayer player, OrderBoard board, QuestLog log) {
		// A player without a connection is skipped, so nothing is sent before login has finished.
		if (player.connection == null)
			return;
		PacketDistributor.sendToPlayer(player, view(player, board, log));
	}

	/** Build the client view, active orders first (a tracked one leading), then offers newest first. */
	static OrderBoardPayload view(ServerPlayer player, OrderBoard board, QuestLog log) {
		long now = player.level().getGameTime();
		List<OrderBoardPayload.Entry> entries = new ArrayList<>();

		List<String> active = new ArrayList<>(log.active());
		// Sorts the tracked id first; the sort is stable, so the rest keep the log's order.
		active.sort((a, b) -> Boolean.compare(b.equals(log.tracked()), a.equals(log.tracked())));
		for (String id : active) {
			QuestLog.Progress p = log.get(id);
			QuestDefinition def = QuestRegistry.get(id);
			if (p == null || !p.isOrder() || def == null || def.order() == null)
				continue;
			QuestDefinition.Objective obj = QuestRules.current(def, p);
			// With no current objective the order shows 1 of 1, as complete.
			int have = obj == null ? 1 : p.count(p.stage());
			int need = obj == null ? 1 : obj.count();
			// The biome is sampled only when the site is in the player's own dimension; otherwise
			// it is empty.
			String biome = player.level() instanceof ServerLevel level
					&& level.dimension().identifier().toString().equals(p.siteDimension())
					? biomeAt(level, p.siteX(), p.siteZ()) : "";
			entries.add(entry(def, p.orderKey(), true, have, need, p.siteDimension(), p.siteX(),
					p.siteZ(), biome, OrderRules.secondsLeft(p.deadline(), now),
					shared(player, p.orderKey()), p.sender()));
		}
		List<OrderBoard.Offer> offers = new ArrayList<>(board.offers());
		offers.sort((a, b) -> Long.compare(b.arrivedAt(), a.arrivedAt()));
		for (OrderBoard.Offer offer : offers) {
			QuestDefinition def = QuestRegistry.get(offer.questId());
			if (def == null || def.order() == null)
				continue;
			QuestDefinition.Objective obj = def.objective(0);
			entries.add(entry(def, offer.key(), false, 0, obj == null ? 1 : obj.count(),
					offer.dimension(), offer.x(), offer.z(), offer.biome(),
					OrderRules.secondsLeft(offer.expiresAt(), now), shared(player, offer.key()),
					offer.sender()));
		}

		OrderBoard.Report report = board.report();
		QuestDefinition reported = QuestRegistry.get(report.questId());
		// A report seq of 0 means no report; any other value is sent, with a missing definition
		// shown as an empty title and "easy".
		OrderBoardPayload.ReportView view = report.seq() == 0 ? OrderBoardPayload.ReportView.NONE
				: new OrderBoardPayload.ReportView(report.seq(),
						reported == null ? "" : reported.title(),
						reported == null || reported.order() == null
								? "easy" : reported.order().difficulty(),
						report.souls(), report.standing());
		return new OrderBoardPayload(entries, view);
	}

	private static OrderBoardPayload.Entry entry(QuestDefinition def, String key, boolean accepted,
			int have, int need, String dimension, int x, int z, String biome, int secondsLeft,
			int shared, String sender) {
		QuestDefinition.OrderSpec spec = def.order();
		return new OrderBoardPayload.Entry(def.id(), key, accepted, def.title(),
				spec.kind(), spec.difficulty(), spec.priority(), OrderRules.sender(spec, sender),
				spec.brief(), spec.goal(), have, need,
				dimension, x, z, biome, secondsLeft,
				BleachServerConfig.scaleQuestSouls(def.rewards().souls()),
				def.rewards().loyalty().get(spec.faction()), shared, spec.factionId());
	}

	/** How many other players hold this order key. */
	private static int shared(ServerPlayer player, String key) {
		Set<UUID> holders = HOLDERS.get(key);
		// Subtracts the player themselves, so a key only they hold shows 0.
		return holders == null ? 0 : holders.size() - (holders.contains(player.getUUID()) ? 1 : 0);
	}

	/** Forget a player's indexed state; the next refresh rebuilds it. */
	static void forget(UUID player) {
		// Releasing each key dirties the players left on it, so their shared counts update.
		Tracked track = TRACKED.remove(player);
		if (track != null)
			for (String key : track.keys)
				unhold(key, player);
		DIRTY.remove(player);
		OrderSites.forget(player);
		recomputeEarliest();
	}

	static void reset() {
		TRACKED.clear();
		HOLDERS.clear();
		DIRTY.clear();
		earliestDue = Long.MAX_VALUE;
		OrderSites.reset();
	}
}
