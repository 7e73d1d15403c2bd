/*
 * Connects NeoForge game-bus events to OrderSites and OrderService and registers the
 * gamemaster-only bcorder command. The server tick drives the order clock. Chunk watches, deaths,
 * Konso, spar yields, summons, node clicks and entity loads go to OrderSites. Player login,
 * respawn, dimension change, logout, cloning and server stop keep OrderService's per-player state
 * in step. The command tree has list, soon and clear, which take an optional player, plus six
 * lifecycle verbs that each take a player and an order id and share one handler.
 */
package net.mcreator.bleachcraft.story.quest;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.level.ChunkWatchEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Game-bus glue: feeds world events to {@link OrderSites} and {@link OrderService} and registers
 * the {@code bcorder} command.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class OrderEvents {

	/**
	 * Every handler is static, so the subscriber annotation registers the class itself and no
	 * instance is needed.
	 */
	private OrderEvents() {
	}

	// Drives the order clock every server tick.
	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		OrderService.onServerTick(event.getServer());
	}

	// A chunk comes into a player's view: let the order sites react.
	@SubscribeEvent
	public static void onChunkWatch(ChunkWatchEvent.Watch event) {
		net.mcreator.bleachcraft.story.quest.OrderSites.onWatch(event.getPlayer(), event.getPos(),
				event.getLevel());
	}

	// A non-player death on the server, after every other handler has had its say.
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onDeath(net.neoforged.neoforge.event.entity.living.LivingDeathEvent event) {
		LivingEntity victim = event.getEntity();
		// At LOWEST priority every other handler has already run, so a death that one of them
		// cancelled is skipped here. Client-side copies are also ignored, which means an order
		// counts each death once.
		if (victim != null && !victim.level().isClientSide() && !event.isCanceled()) {
			// Player deaths never reach the order sites; only non-player kills count.
			if (victim instanceof ServerPlayer) {
				return;
			}
			// A risen zombie's death counts for nothing.
			if (victim.getPersistentData().getBooleanOr("bc_zombie_risen", false)) {
				return;
			}
			net.mcreator.bleachcraft.story.quest.OrderSites.onDeath(victim);
		}
	}

	// A Konso was performed on a soul.
	@SubscribeEvent
	public static void onKonso(net.mcreator.bleachcraft.story.npc.human.KonsoEvent event) {
		// A Konso event without a soul is ignored instead of being passed on as null.
		if (event.soul() != null) {
			net.mcreator.bleachcraft.story.quest.OrderSites.onKonso(event.soul());
		}
	}

	// A spar was won without a kill.
	@SubscribeEvent
	public static void onSparYield(net.mcreator.bleachcraft.story.npc.human.SparYieldEvent event) {
		net.mcreator.bleachcraft.story.quest.OrderSites.onSparYield(event.npc());
	}

	// A summon landed: pass the summoner's order state on to the ally.
	@SubscribeEvent
	public static void onSummonedAlly(
			net.mcreator.bleachcraft.story.npc.human.SummonedAllyEvent event) {
		net.mcreator.bleachcraft.story.quest.OrderSites.passOn(event.summoner(), event.ally());
	}

	// The node's dialog. Right-click and left-click both go to the same handler; the click is
	// cancelled when a node handled it.
	@SubscribeEvent
	public static void onInteract(
			net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.EntityInteract event) {
		// The event fires on both sides, and only the server's player is a ServerPlayer, so
		// client-side clicks stop here.
		if (!(event.getEntity() instanceof ServerPlayer sp)) {
			return;
		}
		if (net.mcreator.bleachcraft.story.quest.OrderSites.onNodeClicked(sp, event.getTarget())) {
			// Setting a SUCCESS result along with cancelling reports the right-click as consumed,
			// so the vanilla entity interaction does not also run.
			event.setCancellationResult(net.minecraft.world.InteractionResult.SUCCESS);
			event.setCanceled(true);
		}
	}

	/**
	 * Left-click on a node opens the same dialog as right-click; cancelling the attack event keeps
	 * the hit from landing on the node.
	 */
	@SubscribeEvent
	public static void onAttack(
			net.neoforged.neoforge.event.entity.player.AttackEntityEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer sp)) {
			return;
		}
		if (net.mcreator.bleachcraft.story.quest.OrderSites.onNodeClicked(sp, event.getTarget())) {
			event.setCanceled(true);
		}
	}

	// Stale order entities are dropped as they load.
	@SubscribeEvent
	public static void onJoin(net.neoforged.neoforge.event.entity.EntityJoinLevelEvent event) {
		// Cancelling the join keeps the entity out of the level, so a stale order entity is
		// discarded while it loads rather than removed after it spawns.
		if (!event.getLevel().isClientSide()
				&& net.mcreator.bleachcraft.story.quest.OrderSites.stale(event.getEntity(),
						event.getLevel())) {
			event.setCanceled(true);
		}
	}

	// A dimension change refreshes the player's orders.
	@SubscribeEvent
	public static void onDimension(
			net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getEntity() instanceof ServerPlayer sp) {
			OrderService.refresh(sp);
		}
	}

	// A stopped server drops all order state.
	@SubscribeEvent
	public static void onStopped(net.neoforged.neoforge.event.server.ServerStoppedEvent event) {
		OrderService.reset();
	}

	// Carries the order board over to the cloned player.
	@SubscribeEvent
	public static void onClone(net.neoforged.neoforge.event.entity.player.PlayerEvent.Clone event) {
		// The board is copied only when the old player has one. copy() gives the new player its
		// own tag, so changes to one player's data never show in the other's.
		if (event.getOriginal().getPersistentData().contains("bc_order_board")) {
			event.getEntity().getPersistentData().put("bc_order_board", event.getOriginal().getPersistentData()
					.getCompoundOrEmpty("bc_order_board").copy());
		}
	}

	@SubscribeEvent
	public static void onLogin(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent event) {
		if (event.getEntity() instanceof ServerPlayer sp) {
			// After login the client gets the current order state from the server.
			OrderService.sync(sp);
		}
	}

	@SubscribeEvent
	public static void onRespawn(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerRespawnEvent event) {
		if (event.getEntity() instanceof ServerPlayer sp) {
			OrderService.sync(sp);
		}
	}

	@SubscribeEvent
	public static void onLogout(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent event) {
		// State is dropped by UUID, so a player who logs back in starts from a fresh sync at
		// login.
		OrderService.forget(event.getEntity().getUUID());
	}

	@SubscribeEvent
	public static void onCommands(RegisterCommandsEvent event) {
		register(event.getDispatcher());
	}

	static void register(
			com.mojang.brigadier.CommandDispatcher<net.minecraft.commands.CommandSourceStack> dispatcher) {
		// Brigadier checks the root's permission before any child node, so every subcommand
		// requires gamemaster level.
		com.mojang.brigadier.builder.LiteralArgumentBuilder<net.minecraft.commands.CommandSourceStack> root = net.minecraft.commands.Commands
				.literal("bcorder").requires(net.minecraft.commands.Commands.hasPermission(
						net.minecraft.commands.Commands.LEVEL_GAMEMASTERS));

		// `/bcorder list [player]` — the board's offers and the accepted orders.
		root.then(net.minecraft.commands.Commands.literal("list")
				.executes(c -> list(c.getSource(), c.getSource().getPlayerOrException()))
				.then(net.minecraft.commands.Commands.argument("player",
						net.minecraft.commands.arguments.EntityArgument.player())
						.executes(c -> list(c.getSource(),
								net.minecraft.commands.arguments.EntityArgument.getPlayer(c,
										"player")))));

		// `/bcorder soon [player]` — the next order is due now.
		root.then(net.minecraft.commands.Commands.literal("soon")
				.executes(c -> soon(c.getSource(), c.getSource().getPlayerOrException()))
				.then(net.minecraft.commands.Commands.argument("player",
						net.minecraft.commands.arguments.EntityArgument.player())
						.executes(c -> soon(c.getSource(),
								net.minecraft.commands.arguments.EntityArgument.getPlayer(c,
										"player")))));

		// Without a player argument, getPlayerOrException throws when the source is not a player,
		// such as the console, so the console must name a target.
		root.then(net.minecraft.commands.Commands.literal("clear")
				.executes(c -> clear(c.getSource(), c.getSource().getPlayerOrException()))
				.then(net.minecraft.commands.Commands.argument("player",
						net.minecraft.commands.arguments.EntityArgument.player())
						.executes(c -> clear(c.getSource(),
								net.minecraft.commands.arguments.EntityArgument.getPlayer(c,
										"player")))));

		// The lifecycle verbs, each taking a player and an order id. One shape, generated.
		for (String verb : new String[] { "issue", "accept", "decline", "drop", "complete", "fail" }) {
			// A greedy string takes the rest of the input, so the order id has to be the last
			// argument. Suggestions list every defined order id, whatever state the player is in.
			// Each lambda captures its own verb from this loop.
			root.then(net.minecraft.commands.Commands.literal(verb)
					.then(net.minecraft.commands.Commands
							.argument("player",
									net.minecraft.commands.arguments.EntityArgument.player())
							.then(net.minecraft.commands.Commands.argument("order",
									com.mojang.brigadier.arguments.StringArgumentType
											.greedyString())
									.suggests((c, b) -> net.minecraft.commands.SharedSuggestionProvider
											.suggest(OrderService.orders().stream()
													.map(net.mcreator.bleachcraft.story.quest.QuestDefinition::id),
													b))
									.executes(c -> act(c, verb)))));
		}

		dispatcher.register(root);
	}

	private static int act(
			com.mojang.brigadier.context.CommandContext<net.minecraft.commands.CommandSourceStack> c,
			String verb) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
		net.minecraft.server.level.ServerPlayer target = net.minecraft.commands.arguments.EntityArgument
				.getPlayer(c, "player");
		// The id is trimmed so stray spaces at the end of the greedy argument do not make it miss.
		String id = com.mojang.brigadier.arguments.StringArgumentType.getString(c, "order").trim();
		boolean ok = switch (verb) {
			case "issue" -> OrderService.issue(target, id);
			case "accept" -> OrderService.accept(target, id);
			case "decline" -> OrderService.decline(target, id);
			case "drop" -> OrderService.drop(target, id);
			// The player's quest log must already have an entry for the id; the && stops
			// forceComplete from running otherwise.
			case "complete" -> QuestService.log(target).get(id) != null
					&& QuestService.forceComplete(target, id);
			case "fail" -> OrderService.failNow(target, id);
			// The verb list above is fixed, so this branch only guards against a verb missing from
			// the switch.
			default -> false;
		};
		if (ok) {
			c.getSource().sendSuccess(() -> net.minecraft.network.chat.Component.literal(
					verb + " " + id + ": done"), true);
		} else {
			c.getSource().sendFailure(net.minecraft.network.chat.Component
					.literal(verb + " " + id + ": refused (no such order, or not in that state)"));
		}
		// Brigadier takes the return value as the result count: 1 when the action ran, 0 when it
		// was refused.
		return ok ? 1 : 0;
	}

	private static int list(net.minecraft.commands.CommandSourceStack source,
			net.minecraft.server.level.ServerPlayer player) {
		OrderBoard board = OrderService.board(player);
		// Game time is in ticks, and the divisions by 20 below turn tick gaps into seconds. For
		// example, nextIssueAt 1300 with now 1000 gives 300 / 20 = 15 s. A moment already past is
		// clamped to 0 by Math.max.
		long now = player.level().getGameTime();
		StringBuilder out = new StringBuilder(player.getGameProfile().name()).append("'s orders");
		net.mcreator.bleachcraft.faction.FactionIdentity.Faction faction = OrderGates
				.receiving(player);
		// Long.MAX_VALUE marks no due time and is printed as "never" instead of a huge number of
		// seconds.
		long due = OrderService.dueAt(player);
		out.append(" (receives: ")
				.append(faction == null ? "none" : faction.name().toLowerCase(java.util.Locale.ROOT))
				.append(", next in ")
				.append(Math.max(0, (board.nextIssueAt() - now) / 20)).append(" s, due in ")
				.append(due == Long.MAX_VALUE
						? "never"
						: Math.max(0, (due - now) / 20) + " s")
				.append(')');
		// Open offers come from the board; accepted orders are listed next from the quest log.
		for (OrderBoard.Offer o : board.offers()) {
			out.append("\n  offered ").append(o.questId()).append(" at ").append(o.x()).append(' ')
					.append(o.z()).append(", ").append(OrderRules.secondsLeft(o.expiresAt(), now))
					.append(" s");
		}
		QuestLog log = QuestService.log(player);
		for (String id : log.active()) {
			QuestLog.Progress pr = log.get(id);
			// The log also holds ordinary quests, so entries that are not orders, or have no
			// progress, are left out.
			if (pr == null || !pr.isOrder()) {
				continue;
			}
			out.append("\n  accepted ").append(id).append(" at ").append(pr.siteX()).append(' ')
					.append(pr.siteZ()).append(", stage ").append(pr.stage())
					.append(", event begun ").append(pr.spawned())
					.append(", ").append(OrderRules.secondsLeft(pr.deadline(), now)).append(" s");
		}
		// false keeps this listing from being broadcast to other operators; the action commands
		// pass true.
		source.sendSuccess(() -> net.minecraft.network.chat.Component.literal(out.toString()),
				false);
		return 1;
	}

	private static int soon(net.minecraft.commands.CommandSourceStack source,
			net.minecraft.server.level.ServerPlayer player) {
		// The reply does not depend on whether an order was actually issued, so the message hedges
		// with "if there is room".
		OrderService.soon(player);
		source.sendSuccess(() -> net.minecraft.network.chat.Component
				.literal("The next order arrives now (if there is room)."), true);
		return 1;
	}

	private static int clear(net.minecraft.commands.CommandSourceStack source,
			net.minecraft.server.level.ServerPlayer player) {
		OrderService.clear(player);
		source.sendSuccess(
				() -> net.minecraft.network.chat.Component.literal("Orders cleared."), true);
		// clear always reports success, whatever the player held.
		return 1;
	}
}
