/*
 * Registers the gamemaster-only /bcdialogue command tree whenever RegisterCommandsEvent fires, and
 * routes each subcommand to a small handler. Subcommands that act on a player default to the
 * command source's own player and accept an optional trailing player argument; without it,
 * getPlayerOrException fails when the source is not a player. open and close go through Dialogues,
 * while list and errors read DialogueRegistry. flag, counter, memory and clear write the target's
 * StoryState and then reuse state to echo the result. Every handler returns whatever the inherited
 * success or error helper returns as the command result.
 */
package net.mcreator.bleachcraft.story.core;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.List;
import java.util.Map;

import net.mcreator.bleachcraft.command.BleachCommand;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import org.jspecify.annotations.Nullable;

/**
 * {@code /bcdialogue} — open, close, and inspect a conversation, and the story state it reads and
 * writes.
 *
 * <p>Gamemaster permission only.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class DialogueCommand extends BleachCommand {
    private DialogueCommand() {
    }

    /**
     * The event bus subscription declared on the class delivers this event, so the tree is
     * registered on whichever dispatcher the event carries.
     */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    /**
     * Argument order is fixed by the nesting. For open, the speaker entity must come before the
     * target player, as in "/bcdialogue open <id> <speaker> <player>". With only the id, the
     * source player is the target and the speaker is null. For flag, counter and memory the value
     * comes first and the optional player last.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The permission check sits on the root literal, so every subcommand inherits it. Ids,
        // flags, counters, NPCs and keys use StringArgumentType.string(), so a name holding
        // characters outside Brigadier's unquoted set, such as ':', must be quoted. Ids for open
        // are suggested from DialogueRegistry.ids().
        dispatcher.register(Commands.literal("bcdialogue")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))

                        .then(Commands.literal("open").then(Commands.argument("id", StringArgumentType.string())
                                .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(DialogueRegistry.ids(), builder))
                                .executes(ctx -> open(ctx.getSource(), ctx.getSource().getPlayerOrException(),
                                        StringArgumentType.getString(ctx, "id"), null))
                                .then(Commands.argument("speaker", EntityArgument.entity())
                                        .executes(ctx -> open(ctx.getSource(), ctx.getSource().getPlayerOrException(),
                                                StringArgumentType.getString(ctx, "id"),
                                                EntityArgument.getEntity(ctx, "speaker")))
                                        .then(Commands.argument("player", EntityArgument.player())
                                                .executes(ctx -> open(ctx.getSource(),
                                                        EntityArgument.getPlayer(ctx, "player"),
                                                        StringArgumentType.getString(ctx, "id"),
                                                        EntityArgument.getEntity(ctx, "speaker")))))))

                        .then(Commands.literal("close")
                                .executes(ctx -> close(ctx.getSource(), ctx.getSource().getPlayerOrException()))
                                .then(Commands.argument("player", EntityArgument.player())
                                        .executes(ctx -> close(ctx.getSource(),
                                                EntityArgument.getPlayer(ctx, "player")))))

                        .then(Commands.literal("list")
                                .executes(ctx -> success(ctx.getSource(),
                                        "Dialogues: " + String.join(", ", DialogueRegistry.ids()))))

                        .then(Commands.literal("errors").executes(ctx -> errors(ctx.getSource())))

                        .then(Commands.literal("state")
                                .executes(ctx -> state(ctx.getSource(), ctx.getSource().getPlayerOrException()))
                                .then(Commands.argument("player", EntityArgument.player())
                                        .executes(ctx -> state(ctx.getSource(), EntityArgument.getPlayer(ctx, "player")))))

                        .then(Commands.literal("flag")
                                .then(Commands.argument("flag", StringArgumentType.string())
                                        .then(Commands.argument("value", BoolArgumentType.bool())
                                                .executes(ctx -> flag(ctx.getSource(),
                                                        ctx.getSource().getPlayerOrException(),
                                                        StringArgumentType.getString(ctx, "flag"),
                                                        BoolArgumentType.getBool(ctx, "value")))
                                                .then(Commands.argument("player", EntityArgument.player())
                                                        .executes(ctx -> flag(ctx.getSource(),
                                                                EntityArgument.getPlayer(ctx, "player"),
                                                                StringArgumentType.getString(ctx, "flag"),
                                                                BoolArgumentType.getBool(ctx, "value")))))))

                        .then(Commands.literal("counter")
                                .then(Commands.argument("counter", StringArgumentType.string())
                                        .then(Commands.argument("value", IntegerArgumentType.integer())
                                                .executes(ctx -> counter(ctx.getSource(),
                                                        ctx.getSource().getPlayerOrException(),
                                                        StringArgumentType.getString(ctx, "counter"),
                                                        IntegerArgumentType.getInteger(ctx, "value")))
                                                .then(Commands.argument("player", EntityArgument.player())
                                                        .executes(ctx -> counter(ctx.getSource(),
                                                                EntityArgument.getPlayer(ctx, "player"),
                                                                StringArgumentType.getString(ctx, "counter"),
                                                                IntegerArgumentType.getInteger(ctx, "value")))))))

                        .then(Commands.literal("memory")
                                .then(Commands.argument("npc", StringArgumentType.string())
                                        .then(Commands.argument("key", StringArgumentType.string())
                                                .then(Commands.argument("value", IntegerArgumentType.integer())
                                                        .executes(ctx -> memory(ctx.getSource(),
                                                                ctx.getSource().getPlayerOrException(),
                                                                StringArgumentType.getString(ctx, "npc"),
                                                                StringArgumentType.getString(ctx, "key"),
                                                                IntegerArgumentType.getInteger(ctx, "value")))
                                                        .then(Commands.argument("player", EntityArgument.player())
                                                                .executes(ctx -> memory(ctx.getSource(),
                                                                        EntityArgument.getPlayer(ctx, "player"),
                                                                        StringArgumentType.getString(ctx, "npc"),
                                                                        StringArgumentType.getString(ctx, "key"),
                                                                        IntegerArgumentType.getInteger(ctx, "value"))))))))

                        .then(Commands.literal("clear")
                                .executes(ctx -> clear(ctx.getSource(), ctx.getSource().getPlayerOrException()))
                                .then(Commands.argument("player", EntityArgument.player())
                                        .executes(ctx -> clear(ctx.getSource(), EntityArgument.getPlayer(ctx, "player"))))));
    }

    /**
     * On success, reports the node the player now stands at, as Dialogues.currentNode returns it.
     * On failure, the id passes through DialogueRegistry.key before the errors map is read; with
     * no recorded reasons, the message offers both remaining explanations, not loaded or no entry
     * holding.
     */
    private static int open(CommandSourceStack source, ServerPlayer player, String id, @Nullable Entity speaker) {
        if (Dialogues.open(player, id, speaker))
            return success(source, "Opened " + id + " for " + player.getGameProfile().name()
                    + " at " + Dialogues.currentNode(player));
        List<String> why = DialogueRegistry.errors().get(DialogueRegistry.key(id));
        return error(source, "Could not open " + id
                + (why == null ? " (not loaded, or no entry holds)" : ": " + why));
    }

    private static int close(CommandSourceStack source, ServerPlayer player) {
        // The true argument is passed straight to Dialogues.close, and success is reported whether
        // or not a conversation was open.
        Dialogues.close(player, true);
        return success(source, "Closed " + player.getGameProfile().name() + "'s dialogue");
    }

    /**
     * Prints each rejected dialogue as "id: reason; reason", one per line, and trim drops the last
     * newline. Any rejection makes the whole report go out through error rather than success.
     */
    private static int errors(CommandSourceStack source) {
        Map<String, List<String>> errors = DialogueRegistry.errors();
        if (errors.isEmpty()) return success(source, "No dialogue was rejected");
        StringBuilder out = new StringBuilder();
        for (Map.Entry<String, List<String>> each : errors.entrySet())
            out.append(each.getKey()).append(": ").append(String.join("; ", each.getValue())).append('\n');
        return error(source, out.toString().trim());
    }

    /**
     * Builds a one-line dump of the target's story state. It shows the flags collection as its own
     * string form, then counters as name=value pairs, then each remembering NPC's keys in
     * brackets, for example "counters {visits=2 } | memory {guide:[trust=1 ] }". Each pair keeps
     * its trailing space. The current dialogue is appended only when Dialogues.describe returns a
     * non-empty string.
     */
    private static int state(CommandSourceStack source, ServerPlayer player) {
        StoryState state = StoryState.of(player);
        StringBuilder out = new StringBuilder(player.getGameProfile().name()).append(": flags ")
                .append(state.flags());
        out.append(" | counters {");
        for (String counter : state.counters()) out.append(counter).append('=').append(state.counter(counter)).append(' ');
        out.append("} | memory {");
        for (String npc : state.rememberingNpcs()) {
            out.append(npc).append(":[");
            for (String key : state.memoryKeys(npc)) out.append(key).append('=').append(state.memory(npc, key)).append(' ');
            out.append("] ");
        }
        out.append('}');
        String dialogue = Dialogues.describe(player);
        if (!dialogue.isEmpty()) out.append(" | in ").append(dialogue);
        return success(source, out.toString());
    }

    /**
     * Writes the flag and then prints the full state, so the caller sees the effect at once; the
     * flag name is not checked against any list.
     */
    private static int flag(CommandSourceStack source, ServerPlayer player, String flag, boolean value) {
        StoryState.of(player).setFlag(flag, value);
        return state(source, player);
    }

    /**
     * Sets the counter outright to the given value, whereas the add_counter dialogue action adds
     * to it.
     */
    private static int counter(CommandSourceStack source, ServerPlayer player, String counter, int value) {
        StoryState.of(player).set(counter, value);
        return state(source, player);
    }

    /**
     * Sets the memory directly under the given NPC name string, then echoes the whole state.
     */
    private static int memory(CommandSourceStack source, ServerPlayer player, String npc, String key, int value) {
        StoryState.of(player).setMemory(npc, key, value);
        return state(source, player);
    }

    /**
     * Wipes the target's story state through StoryState.clear, then prints what is left so the
     * reset can be seen.
     */
    private static int clear(CommandSourceStack source, ServerPlayer player) {
        StoryState.of(player).clear();
        return state(source, player);
    }
}
