/*
 * Builds the /party command tree and hands each subcommand to a PartyManager call. Subcommands
 * that change a party (create, invite, accept, decline, leave, kick) go through runResult, which
 * turns a PartyManager.ActionResult into a success or error reply. The read-only views are bare
 * /party, list, info and invites. Each builds a PartyManager.ClientState snapshot and formats it
 * as one line. Actions resolve the caller with getPlayerOrException, so the console and other
 * non-player sources get a command error instead of a party action.
 */
package net.mcreator.bleachcraft.command.player;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.mcreator.bleachcraft.PartyManager;
import net.mcreator.bleachcraft.command.BleachCommand;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerPlayer;

/**
 * Brigadier registration for {@code /party} subcommands.
 */
public final class PartyCommands extends BleachCommand {
    private PartyCommands() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(root());
    }

    private static LiteralArgumentBuilder<CommandSourceStack> root() {
        // Bare /party, list and info all share listParty. accept and decline take an invite id as
        // a single word and parse it in runInviteAction. acceptfrom and declinefrom pick an online
        // inviter with a player selector and pass that player's UUID to the same acceptInvite and
        // declineInvite calls. kick takes a plain word rather than a selector and leaves name
        // matching to kickByName.
        return Commands.literal("party")
                .executes(context -> listParty(context.getSource()))
                .then(Commands.literal("create")
                        .executes(context -> runResult(context.getSource(), PartyManager.createParty(self(context.getSource())))))
                .then(Commands.literal("invite")
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(context -> runResult(context.getSource(), PartyManager.invite(
                                        self(context.getSource()),
                                        EntityArgument.getPlayer(context, "player"))))))
                .then(Commands.literal("accept")
                        .then(Commands.argument("invite", StringArgumentType.word())
                                .executes(context -> runInviteAction(context.getSource(),
                                        StringArgumentType.getString(context, "invite"), true))))
                .then(Commands.literal("acceptfrom")
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(context -> runResult(context.getSource(), PartyManager.acceptInvite(
                                        self(context.getSource()),
                                        EntityArgument.getPlayer(context, "player").getUUID())))))
                .then(Commands.literal("decline")
                        .then(Commands.argument("invite", StringArgumentType.word())
                                .executes(context -> runInviteAction(context.getSource(),
                                        StringArgumentType.getString(context, "invite"), false))))
                .then(Commands.literal("declinefrom")
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(context -> runResult(context.getSource(), PartyManager.declineInvite(
                                        self(context.getSource()),
                                        EntityArgument.getPlayer(context, "player").getUUID())))))
                .then(Commands.literal("leave")
                        .executes(context -> runResult(context.getSource(), PartyManager.leaveParty(self(context.getSource())))))
                .then(Commands.literal("list").executes(context -> listParty(context.getSource())))
                .then(Commands.literal("info").executes(context -> listParty(context.getSource())))
                .then(Commands.literal("invites").executes(context -> listInvites(context.getSource())))
                .then(Commands.literal("kick")
                        .then(Commands.argument("member", StringArgumentType.word())
                                .executes(context -> runResult(context.getSource(),
                                        PartyManager.kickByName(
                                                self(context.getSource()),
                                                StringArgumentType.getString(context, "member"))))))
                .then(Commands.literal("sync")
                        .executes(context -> {
                            ServerPlayer player = self(context.getSource());
                            // syncSelf is given the same text as the reply, and the command
                            // reports success without checking anything from that call.
                            PartyManager.syncSelf(player, "Party synced.");
                            return success(context.getSource(), "Party synced.");
                        }));
    }

    /**
     * Shared by accept and decline. The raw word is parsed before the caller is resolved, so a
     * malformed id yields the invite-id hint even from a non-player source. When accept is true it
     * calls acceptInvite, otherwise declineInvite.
     */
    private static int runInviteAction(CommandSourceStack source, String raw, boolean accept) throws CommandSyntaxException {
        UUID id = parseUuid(raw);
        if (id == null) {
            return error(source, "Invalid invite id. Use /party invites to list pending invite IDs.");
        }
        PartyManager.ActionResult result = accept
                ? PartyManager.acceptInvite(self(source), id)
                : PartyManager.declineInvite(self(source), id);
        return runResult(source, result);
    }

    /**
     * A null result becomes a generic failure, so result is never dereferenced when null.
     * Otherwise the success flag chooses between success and error, both carrying PartyManager's
     * own message.
     */
    private static int runResult(CommandSourceStack source, PartyManager.ActionResult result) {
        if (result == null) {
            return error(source, "Party action failed.");
        }
        return result.success ? success(source, result.message) : error(source, result.message);
    }

    private static int listParty(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = self(source);
        PartyManager.ClientState state = PartyManager.buildState(player, "");
        if (!state.inParty) {
            return error(source, "You're not in a party.");
        }
        List<String> names = new ArrayList<>();
        for (PartyManager.PlayerEntry entry : state.members) {
            if (entry == null) {
                continue;
            }
            // Each entry becomes its name plus optional tags. For example, an online leader shows
            // as "A (Leader)" and an offline member as "B [Offline]".
            String suffix = entry.leader ? " (Leader)" : "";
            String online = entry.online ? "" : " [Offline]";
            names.add(entry.name + suffix + online);
        }
        // The count uses members.size(), which includes any null entries skipped above. For
        // example, two members with maxSize 4 give "Party 2/4: A (Leader), B [Offline]".
        return success(source, "Party " + state.members.size() + "/" + state.maxSize + ": " + String.join(", ", names));
    }

    private static int listInvites(CommandSourceStack source) throws CommandSyntaxException {
        PartyManager.ClientState state = PartyManager.buildState(self(source), "");
        // Emptiness is tested before filtering. If every entry is null or lacks an id, the reply
        // is a success with an empty list.
        if (state.pendingInvites.isEmpty()) {
            return error(source, "No pending party invites.");
        }
        List<String> invites = new ArrayList<>();
        for (PartyManager.PlayerEntry entry : state.pendingInvites) {
            if (entry == null || entry.id == null) {
                continue;
            }
            // The id in parentheses is the word that /party accept and /party decline parse back
            // into a UUID.
            invites.add(entry.name + " (" + entry.id + ")");
        }
        return success(source, "Pending party invites: " + String.join(", ", invites));
    }

    private static ServerPlayer self(CommandSourceStack source) throws CommandSyntaxException {
        return source.getPlayerOrException();
    }

    /**
     * Returns null instead of throwing for null, blank or malformed input. Surrounding spaces are
     * trimmed, so " 123e4567-e89b-12d3-a456-426614174000 " parses while "abc" gives null.
     */
    private static UUID parseUuid(String raw) {
        if (raw == null || raw.trim().isEmpty()) {
            return null;
        }

        try {
            return UUID.fromString(raw.trim());
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }
}
