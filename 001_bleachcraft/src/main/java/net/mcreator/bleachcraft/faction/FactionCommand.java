/*
 * Registers the gamemaster-only /bcfaction command when NeoForge fires its command registration
 * event, and routes the show, set and reset branches to helpers that each end by printing the
 * player's standing. show reads the identity from Factions and the raw loyalty from
 * FactionStanding, then lists every axis, adding the effective value from FactionStandingRules
 * when it differs. set and reset write through FactionStanding before calling show, so the reply
 * reflects the stored result.
 */
package net.mcreator.bleachcraft.faction;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.Arrays;
import java.util.Locale;

import net.mcreator.bleachcraft.command.BleachCommand;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * {@code /bcfaction} — inspect and test-drive the faction axes.
 *   /bcfaction                     → your axes + identity
 *   /bcfaction <player>            → someone else's
 *   /bcfaction set <faction> <v>   → test-drive an axis
 *   /bcfaction set <faction> <v> <player>
 *   /bcfaction reset [player]      → reset standing
 * Requires gamemaster permission.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class FactionCommand extends BleachCommand {
	private FactionCommand() {}

	/**
	 * The EventBusSubscriber annotation on the class lets NeoForge find this static handler and
	 * call it when commands are registered.
	 */
	@SubscribeEvent
	public static void onRegisterCommands(RegisterCommandsEvent event) {
		register(event.getDispatcher());
	}

	public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
		// The permission check on the root covers every branch below it. Forms without a player
		// argument use getPlayerOrException, so they fail when the source is not a player, such as
		// the server console.
		dispatcher.register(Commands.literal("bcfaction")
				.requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
				.executes(c -> show(c.getSource(), c.getSource().getPlayerOrException()))
				.then(Commands.argument("player", EntityArgument.player())
						.executes(c -> show(c.getSource(), EntityArgument.getPlayer(c, "player"))))
				.then(Commands.literal("set")
						.then(Commands.argument("faction", StringArgumentType.word())
								.suggests((c, b) -> SharedSuggestionProvider.suggest(
										Arrays.stream(FactionIdentity.Faction.values())
												.map(f -> f.name().toLowerCase(Locale.ROOT)), b))
								.then(Commands.argument("value", IntegerArgumentType.integer(
												-FactionLoyalty.LIMIT, FactionLoyalty.LIMIT))
										.executes(c -> set(c.getSource(),
												c.getSource().getPlayerOrException(),
												StringArgumentType.getString(c, "faction"),
												IntegerArgumentType.getInteger(c, "value")))
										.then(Commands.argument("player", EntityArgument.player())
												.executes(c -> set(c.getSource(),
														EntityArgument.getPlayer(c, "player"),
														StringArgumentType.getString(c, "faction"),
														IntegerArgumentType.getInteger(c, "value")))))))
				.then(Commands.literal("reset")
						.executes(c -> reset(c.getSource(), c.getSource().getPlayerOrException()))
						.then(Commands.argument("player", EntityArgument.player())
								.executes(c -> reset(c.getSource(),
										EntityArgument.getPlayer(c, "player"))))));
	}

	/**
	 * Builds one line such as "Name: SHINIGAMI | SHINIGAMI 5 | HOLLOW 0 ..."; a "(counts as n)"
	 * note is added only for an axis whose effective value differs from its stored one.
	 */
	private static int show(CommandSourceStack source, ServerPlayer player) {
		FactionIdentity identity = Factions.ofPlayer(player);
		FactionLoyalty raw = FactionStanding.get(player);
		StringBuilder out = new StringBuilder(player.getGameProfile().name()).append(": ")
				.append(identity.main() == null ? "no faction" : identity.main().name())
				.append(identity.sub() == FactionIdentity.SubFaction.NONE ? "" : " + "
						+ identity.sub().name());
		for (FactionIdentity.Faction faction : FactionIdentity.Faction.values()) {
			int value = raw.get(faction), counts = FactionStandingRules.effective(identity, raw, faction);
			out.append(" | ").append(faction.name()).append(' ').append(value);
			if (counts != value) out.append(" (counts as ").append(counts).append(')');
		}
		// success and error come from BleachCommand, and the executes lambdas pass their return
		// codes back to the dispatcher.
		return success(source, out.toString());
	}

	private static int set(CommandSourceStack source, ServerPlayer player, String factionName,
			int value) {
		FactionIdentity.Faction faction;
		try {
			// Upper-casing in Locale.ROOT lets any case through, so "Hollow" maps to HOLLOW.
			// Suggestions are only hints, so an unknown typed word still reaches here, throws, and
			// takes the error path.
			faction = FactionIdentity.Faction.valueOf(factionName.toUpperCase(Locale.ROOT));
		} catch (IllegalArgumentException unknown) {
			return error(source, "Unknown faction '" + factionName
					+ "' (shinigami, hollow, fullbringer, quincy).");
		}
		// The argument type already limits the value to plus or minus LIMIT, and with clamps it
		// again; only the chosen axis changes, and the other three keep their stored values.
		FactionStanding.set(player, FactionStanding.get(player).with(faction, value));
		return show(source, player);
	}

	private static int reset(CommandSourceStack source, ServerPlayer player) {
		FactionStanding.reset(player);
		return show(source, player);
	}
}
