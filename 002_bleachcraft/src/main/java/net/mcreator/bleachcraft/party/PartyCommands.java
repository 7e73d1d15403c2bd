/*
 * Registers the /party command tree with Brigadier. Each subcommand resolves the calling player,
 * forwards the call to PartyService, and turns the returned PartyBook.Result into 1 or 0 through
 * done. The bare command instead reads the caller's party from PartyService.book() and prints a
 * header line followed by one line per member.
 */
package net.mcreator.bleachcraft.party;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;

/**
 * The /party command: on its own it shows the party status, the subcommands
 * act on the party through PartyService.
 */
public final class PartyCommands {

	private PartyCommands() {
	}

	public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
		// Invite passes the target ServerPlayer itself, while accept, decline, kick and promote
		// pass only the chosen player's UUID. Accept and decline without an argument pass null in
		// place of a source.
		dispatcher.register(Commands.literal("party")
				.executes(PartyCommands::status)

				.then(Commands.literal("invite")
						.then(Commands.argument("player", EntityArgument.player())
								.executes(c -> done(PartyService.invite(self(c), EntityArgument.getPlayer(c, "player"))))))

				.then(Commands.literal("accept")
						.executes(c -> done(PartyService.accept(self(c), null)))
						.then(Commands.argument("player", EntityArgument.player())
								.executes(c -> done(PartyService.accept(self(c), EntityArgument.getPlayer(c, "player").getUUID())))))

				.then(Commands.literal("decline")
						.executes(c -> done(PartyService.decline(self(c), null)))
						.then(Commands.argument("player", EntityArgument.player())
								.executes(c -> done(PartyService.decline(self(c), EntityArgument.getPlayer(c, "player").getUUID())))))

				.then(Commands.literal("leave")
						.executes(c -> done(PartyService.leave(self(c)))))

				.then(Commands.literal("kick")
						.then(Commands.argument("player", EntityArgument.player())
								.executes(c -> done(PartyService.kick(self(c), EntityArgument.getPlayer(c, "player").getUUID())))))

				.then(Commands.literal("promote")
						.then(Commands.argument("player", EntityArgument.player())
								.executes(c -> done(PartyService.promote(self(c), EntityArgument.getPlayer(c, "player").getUUID())))))

				.then(Commands.literal("disband")
						.executes(c -> done(PartyService.disband(self(c)))))

				.then(Commands.literal("ff")
						.then(Commands.literal("on")
								.executes(c -> done(PartyService.friendlyFire(self(c), true))))
						.then(Commands.literal("off")
								.executes(c -> done(PartyService.friendlyFire(self(c), false))))));
	}

	private static ServerPlayer self(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
		// Throws CommandSyntaxException when the source is not a player, such as the console, so
		// the command fails before PartyService is reached.
		return c.getSource().getPlayerOrException();
	}

	/** 1 on success, 0 otherwise. */
	private static int done(PartyBook.Result result) {
		return result.ok() ? 1 : 0;
	}

	private static int status(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
		ServerPlayer player = self(c);
		Party party = PartyService.book().partyOf(player.getUUID());
		if (party == null) {
			player.sendSystemMessage(Component.translatable("party.bleachcraft.status.none").withStyle(ChatFormatting.GRAY));
			// A caller with no party gets 0, the same result as a rejected subcommand.
			return 0;
		}
		// The 6 is the same size cap that PartyBook checks in invite and accept. The third
		// argument is a nested translatable showing the friendly-fire state.
		MutableComponent head = Component.translatable("party.bleachcraft.status.head", party.size(), 6,
				Component.translatable(party.friendlyFire() ? "party.bleachcraft.status.ff_on" : "party.bleachcraft.status.ff_off"));
		player.sendSystemMessage(head.withStyle(ChatFormatting.GOLD));
		for (Party.Member m : party.members()) {
			// Online members are shown with PartyService.name. Offline members fall back to the
			// name stored in the party when they joined or were last renamed.
			ServerPlayer online = player.level().getServer().getPlayerList().getPlayer(m.id());
			String line = (party.isLeader(m.id()) ? "* " : "- ") + (online == null ? m.name() : PartyService.name(online));
			// The leader gets a "* " prefix and yellow text; everyone else gets "- " and white.
			player.sendSystemMessage(Component.literal(line).withStyle(party.isLeader(m.id()) ? ChatFormatting.YELLOW : ChatFormatting.WHITE));
		}
		return 1;
	}
}
