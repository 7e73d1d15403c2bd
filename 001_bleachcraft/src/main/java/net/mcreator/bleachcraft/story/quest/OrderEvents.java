/*
 * Routes NeoForge server events and a gamemaster command into the order board. Ticks, logins,
 * respawns, dimension changes, logouts and server stop go to OrderService. Chunk watches,
 * non-player deaths, konso, clicks and attacks on entities, and entity joins go to OrderSites,
 * which decides whether a click or join is consumed. The board's persistent tag is carried across
 * player cloning, and the bcorder command lets operators inspect, schedule, clear or move one
 * player's orders through the same service calls.
 */
package net.mcreator.bleachcraft.story.quest;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Locale;

import net.mcreator.bleachcraft.faction.FactionIdentity;
import net.mcreator.bleachcraft.story.npc.human.KonsoEvent;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.ChunkWatchEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "bleachcraft")
public final class OrderEvents {
    /**
     * Holds only static handlers, so it is never instantiated.
     */
    private OrderEvents() {
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // The Post phase runs once per server tick, after that tick's world updates.
        OrderService.onServerTick(event.getServer());
    }

    @SubscribeEvent
    public static void onChunkWatch(ChunkWatchEvent.Watch event) {
        // Fires as a player begins tracking a chunk, which lets sites near that chunk react to the
        // player's arrival.
        OrderSites.onWatch(event.getPlayer(), event.getPos(), event.getLevel());
    }

    /**
     * LOWEST priority lets every other handler run first and possibly cancel the death, which the
     * isCanceled check then honours.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim == null || victim.level().isClientSide() || event.isCanceled()) {
            return;
        }
        // Player deaths are left out, so only mobs and other non-player entities count toward a
        // site.
        if (victim instanceof ServerPlayer) {
            return;
        }
        OrderSites.onDeath(victim);
    }

    @SubscribeEvent
    public static void onKonso(KonsoEvent event) {
        // A konso event without a soul has nothing for the sites to match, so it is dropped.
        if (event.soul() != null) {
            OrderSites.onKonso(event.soul());
        }
    }

    @SubscribeEvent
    public static void onInteract(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // When a site claims the click, the event is cancelled and reports SUCCESS, so the vanilla
        // interaction with that entity does not also run.
        if (OrderSites.onNodeClicked(player, event.getTarget())) {
            event.setCancellationResult(InteractionResult.SUCCESS);
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onAttack(AttackEntityEvent event) {
        // Left-clicking a node counts the same as right-clicking it, and cancelling stops the
        // attack from dealing damage.
        if (event.getEntity() instanceof ServerPlayer player && OrderSites.onNodeClicked(player, event.getTarget())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide()) {
            return;
        }
        // Cancelling the join keeps an entity that OrderSites calls stale out of the level.
        if (OrderSites.stale(event.getEntity(), event.getLevel())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            OrderService.refresh(player);
        }
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        OrderService.reset();
    }

    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        // A player without a board tag is skipped, so the new entity never gets an empty compound
        // written to it.
        if (!event.getOriginal().getPersistentData().contains("bc_order_board")) {
            return;
        }
        // copy() gives the replacement player its own compound rather than one shared with the
        // discarded entity.
        event.getEntity().getPersistentData().put("bc_order_board",
                event.getOriginal().getPersistentData().getCompoundOrEmpty("bc_order_board").copy());
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Login and respawn both resend the board state, because the client may hold none of
            // it after either event.
            OrderService.sync(player);
        }
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            OrderService.sync(player);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Logout drops the per-player entries that OrderService keys by UUID.
        OrderService.forget(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onCommands(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    /**
     * Builds the bcorder tree; the requires check hides every subcommand from sources below
     * gamemaster permission level.
     */
    static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("bcorder")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));

        // Without a player argument the executor must be a player, otherwise getPlayerOrException
        // throws and the command fails with a syntax error.
        root.then(Commands.literal("list")
                .executes(ctx -> list(ctx.getSource(), ctx.getSource().getPlayerOrException()))
                .then(Commands.argument("player", EntityArgument.player())
                        .executes(ctx -> list(ctx.getSource(), EntityArgument.getPlayer(ctx, "player")))));

        root.then(Commands.literal("soon")
                .executes(ctx -> soon(ctx.getSource(), ctx.getSource().getPlayerOrException()))
                .then(Commands.argument("player", EntityArgument.player())
                        .executes(ctx -> soon(ctx.getSource(), EntityArgument.getPlayer(ctx, "player")))));

        root.then(Commands.literal("clear")
                .executes(ctx -> clear(ctx.getSource(), ctx.getSource().getPlayerOrException()))
                .then(Commands.argument("player", EntityArgument.player())
                        .executes(ctx -> clear(ctx.getSource(), EntityArgument.getPlayer(ctx, "player")))));

        // Each verb has the form "bcorder <verb> <player> <order>", and the lambda captures the
        // verb so one act method serves all six.
        for (String verb : new String[]{"issue", "accept", "decline", "drop", "complete", "fail"}) {
            root.then(Commands.literal(verb)
                    .then(Commands.argument("player", EntityArgument.player())
                            .then(Commands.argument("order", StringArgumentType.greedyString())
                                    .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(
                                            OrderService.orders().stream().map(QuestDefinition::id), builder))
                                    .executes(ctx -> act(ctx, verb)))));
        }

        dispatcher.register(root);
    }

    private static int act(CommandContext<CommandSourceStack> ctx, String verb) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(ctx, "player");
        // greedyString takes the rest of the input, so trim removes stray spaces around the id
        // before lookup.
        String id = StringArgumentType.getString(ctx, "order").trim();
        // Each branch yields true only when the service accepted the change; an unknown verb
        // cannot reach this switch and falls to false.
        boolean ok = switch (verb) {
            case "issue" -> OrderService.issue(player, id);
            case "accept" -> OrderService.accept(player, id);
            case "decline" -> OrderService.decline(player, id);
            case "drop" -> OrderService.drop(player, id);
            // "complete" only applies to an order already in the player's quest log.
            case "complete" -> QuestService.log(player).get(id) != null && QuestService.forceComplete(player, id);
            case "fail" -> OrderService.failNow(player, id);
            default -> false;
        };
        // Passing true broadcasts the success message to other operators as well.
        if (ok) {
            ctx.getSource().sendSuccess(() -> Component.literal(verb + " " + id + ": done"), true);
        } else {
            ctx.getSource().sendFailure(Component.literal(verb + " " + id
                    + ": refused (no such order, or not in that state)"));
        }
        // Returns 1 on success and 0 on refusal, the command's result value.
        return ok ? 1 : 0;
    }

    private static int list(CommandSourceStack source, ServerPlayer player) {
        OrderBoard board = OrderService.board(player);
        // Game time is in ticks, and the divisions by 20 below turn differences into seconds.
        long now = player.level().getGameTime();
        StringBuilder out = new StringBuilder(player.getGameProfile().name()).append("'s orders");
        FactionIdentity.Faction faction = OrderGates.receiving(player);
        long due = OrderService.dueAt(player);
        // Math.max clamps past times to 0, for example nextIssueAt 2400 at now 3000 shows "next in
        // 0 s", while nextIssueAt 2400 at now 1200 shows 60 s; a due of Long.MAX_VALUE, the NEVER
        // marker, prints as "never".
        out.append(" (receives: ").append(faction == null ? "none" : faction.name().toLowerCase(Locale.ROOT))
                .append(", next in ").append(Math.max(0, (board.nextIssueAt() - now) / 20)).append(" s")
                .append(", due in ").append(due == Long.MAX_VALUE ? "never" : Math.max(0, (due - now) / 20) + " s")
                .append(')');
        // Offers are orders still waiting for an answer, shown with their site column and the
        // seconds before they expire.
        for (OrderBoard.Offer offer : board.offers()) {
            out.append("\n  offered ").append(offer.questId())
                    .append(" at ").append(offer.x()).append(' ').append(offer.z())
                    .append(", ").append(OrderRules.secondsLeft(offer.expiresAt(), now)).append(" s");
        }
        QuestLog log = QuestService.log(player);
        // The active log mixes ordinary quests with orders, so entries without progress or not
        // flagged as orders are skipped.
        for (String id : log.active()) {
            QuestLog.Progress progress = log.get(id);
            if (progress == null || !progress.isOrder()) {
                continue;
            }
            out.append("\n  accepted ").append(id)
                    .append(" at ").append(progress.siteX()).append(' ').append(progress.siteZ())
                    .append(", stage ").append(progress.stage())
                    .append(", event begun ").append(progress.spawned())
                    .append(", ").append(OrderRules.secondsLeft(progress.deadline(), now)).append(" s");
        }
        // false keeps this read-only listing from being broadcast to other operators.
        source.sendSuccess(() -> Component.literal(out.toString()), false);
        return 1;
    }

    private static int soon(CommandSourceStack source, ServerPlayer player) {
        // Asks OrderService to issue the next order now; whether one actually appears still
        // depends on there being room on the board.
        OrderService.soon(player);
        source.sendSuccess(() -> Component.literal("The next order arrives now (if there is room)."), true);
        return 1;
    }

    private static int clear(CommandSourceStack source, ServerPlayer player) {
        // Always reports success, because clear returns no result to check.
        OrderService.clear(player);
        source.sendSuccess(() -> Component.literal("Orders cleared."), true);
        return 1;
    }
}
