/*
 * Registers the operator-only bcinnerroll command, whose subcommands inspect and drive the inner
 * world reroll flow for the player who runs it. Each branch calls into InnerWorldPool,
 * BleachInventoryService, ArrancarInnerWorlds or InnerWorldVisits, then replies through say().
 * Most branches add status() to the reply, which shows the player's state after the change. The
 * theme suggestion lists are built once, when the commands are registered.
 */
package net.mcreator.bleachcraft.story.arcs.inner;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.mcreator.bleachcraft.inventory.BleachInventoryService;
import net.mcreator.bleachcraft.world.inner.InnerWorldSlots;
import net.mcreator.bleachcraft.world.inner.PlacedArena;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * bcinnerroll — operator probes for inner world themes and the reroll item:
 *
 * <pre>
 *   bcinnerroll status         rolled theme, held items, pool size, arrancar, slot, visit
 *   bcinnerroll give 3         add inner_world_reroll items
 *   bcinnerroll use            use one inner_world_reroll item
 *   bcinnerroll set theme      force a theme for this player ("none" to clear)
 *   bcinnerroll reveal theme   open that world's reveal screen (no roll at all)
 *   bcinnerroll stats 200      simulate N picks against the current pool
 *   bcinnerroll enter          enter the inner world
 *   bcinnerroll leave
 * </pre>
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class InnerWorldRerollCommand {

	/** Visit used by bcinnerroll enter for non-arrancar players. */
	private static final InnerWorldVisits.Visit QA_VISIT = () -> "inner_world_reroll_qa";

	private InnerWorldRerollCommand() {
	}

	@SubscribeEvent
	public static void onRegister(RegisterCommandsEvent event) {
		// Taken once at registration, in pool order, for use by the suggestion providers below.
		List<String> themes = new ArrayList<>();
		for (InnerWorldPool.World world : InnerWorldPool.WORLDS) {
			themes.add(world.themeId());
		}
		// set also suggests none, while reveal offers only real themes. Suggestions do not limit
		// input, so any single word reaches the handler.
		List<String> setTo = new ArrayList<>(themes);
		setTo.add("none");

		// Every branch needs gamemaster permission and a player source, because
		// getPlayerOrException throws for a console or command block source.
		event.getDispatcher().register(Commands.literal("bcinnerroll")
				.requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
				.then(Commands.literal("status").executes(c ->
						say(c.getSource(), status(c.getSource().getPlayerOrException()))))
				.then(Commands.literal("give")
						.then(Commands.argument("count", IntegerArgumentType.integer(1, 64)).executes(c -> {
							ServerPlayer player = c.getSource().getPlayerOrException();
							// Brigadier keeps count within 1..64 before this runs. The add is
							// silent, so the status in the reply is the only feedback.
							BleachInventoryService.addVirtualItemCountSilent(player, "item:inner_world_reroll",
									IntegerArgumentType.getInteger(c, "count"));
							return say(c.getSource(), status(player));
						})))
				.then(Commands.literal("use").executes(c -> {
					ServerPlayer player = c.getSource().getPlayerOrException();
					// The reply joins the message from the use result with the status read after
					// the use, so its effect is visible.
					String message = BleachInventoryService.useVirtualItem(player, "item:inner_world_reroll").getMessage();
					return say(c.getSource(), message + "; " + status(player));
				}))
				.then(Commands.literal("set")
						.then(Commands.argument("theme", StringArgumentType.word())
								.suggests((c, b) -> SharedSuggestionProvider.suggest(setTo, b))
								.executes(c -> {
									ServerPlayer player = c.getSource().getPlayerOrException();
									// set reports whether the word was accepted. The status shows
									// the resulting rolled theme either way.
									boolean ok = InnerWorldPool.set(player, StringArgumentType.getString(c, "theme"));
									return say(c.getSource(), (ok ? "set; " : "unknown theme; ") + status(player));
								})))
				.then(Commands.literal("reveal")
						.then(Commands.argument("theme", StringArgumentType.word())
								.suggests((c, b) -> SharedSuggestionProvider.suggest(themes, b))
								.executes(c -> {
									ServerPlayer player = c.getSource().getPlayerOrException();
									InnerWorldPool.World world = InnerWorldPool.byTheme(
											StringArgumentType.getString(c, "theme"));
									if (world == null) {
										return say(c.getSource(), "unknown theme");
									}
									// Only sends the reveal packet. No roll is made in this
									// branch.
									PacketDistributor.sendToPlayer(player, InnerWorldRevealPayload.of(world));
									return say(c.getSource(), "reveal " + world.themeId());
								})))
				.then(Commands.literal("stats")
						.then(Commands.argument("rolls", IntegerArgumentType.integer(1, 1_000_000)).executes(c -> {
							ServerPlayer player = c.getSource().getPlayerOrException();
							List<InnerWorldPool.World> pool = InnerWorldPool.available();
							// Every pool theme is seeded at 0, and LinkedHashMap keeps pool order,
							// so themes that are never picked still print. For example, 200 rolls
							// over a pool of three print at least three entries whose counts sum
							// to 200.
							Map<String, Integer> counts = new LinkedHashMap<>();
							for (InnerWorldPool.World world : pool) {
								counts.put(world.themeId(), 0);
							}
							int rolls = IntegerArgumentType.getInteger(c, "rolls");
							for (int i = 0; i < rolls; i++) {
								// Each roll picks from the same pool snapshot, with the player's
								// random source supplying the ints.
								counts.merge(InnerWorldPool.pick(pool, player.getRandom()::nextInt).themeId(),
										1, Integer::sum);
							}
							return say(c.getSource(), "pool=" + pool.size() + " " + counts);
						})))
				.then(Commands.literal("enter").executes(c -> {
					ServerPlayer player = c.getSource().getPlayerOrException();
					// Arrancar players enter through ArrancarInnerWorlds with its free visit.
					// Other players enter their rolled theme, or the no-element fallback, under
					// QA_VISIT. QA_VISIT defines only key, so a death inside just leaves through
					// the default lost().
					boolean ok = ArrancarInnerWorlds.isArrancar(player)
							? ArrancarInnerWorlds.enter(player, ArrancarInnerWorlds.FREE_VISIT)
							: InnerWorldVisits.enter(player,
									InnerWorldVisits.themeFor(player, null), QA_VISIT);
					return say(c.getSource(), "enter=" + ok + "; " + status(player));
				}))
				.then(Commands.literal("leave").executes(c -> {
					// Returns at once. The move home happens FADE_OUT + 2 ticks later, and only if
					// no new visit has started by then.
					InnerWorldVisits.leave(c.getSource().getPlayerOrException());
					return say(c.getSource(), "leaving");
				})));
	}

	private static String status(ServerPlayer player) {
		// A read-only snapshot. arena is non-null only while a visit is live, and a player with no
		// stored reroll items counts as 0.
		InnerWorldPool.World rolled = InnerWorldPool.rolled(player);
		PlacedArena arena = InnerWorldVisits.arena(player);
		int count = BleachInventoryService.getData(player).getVirtualItems()
				.getOrDefault("item:inner_world_reroll", 0);
		return "rolled=" + (rolled == null ? "none" : rolled.themeId())
				+ " items=" + count
				+ " pool=" + InnerWorldPool.available().size()
				+ " arrancar=" + ArrancarInnerWorlds.isArrancar(player)
				+ " slot=" + InnerWorldSlots.slotOf(player.getUUID())
				+ (arena == null ? " (no visit)"
				: " arena=" + arena.themeId() + "@" + arena.centerX() + "," + arena.centerZ());
	}

	private static int say(CommandSourceStack source, String text) {
		// false keeps the reply from being broadcast to other operators. Returning 1 reports one
		// success to Brigadier.
		source.sendSuccess(() -> Component.literal(text), false);
		return 1;
	}
}
