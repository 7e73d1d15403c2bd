// Stand-in for the host (net.minecraft.commands.arguments): the members the mods call; not the real library.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** An argument that names entities or players: a name, a UUID, or a selector (@s, @p, @a, @r, @e). */
public class EntityArgument implements ArgumentType<EntitySelector> {
    private static final SimpleCommandExceptionType ONLY_PLAYERS = new SimpleCommandExceptionType(
            new LiteralMessage("Only players may be affected by this command, but the provided selector includes entities"));
    private static final SimpleCommandExceptionType NOT_SINGLE = new SimpleCommandExceptionType(
            new LiteralMessage("Only one entity is allowed, but the provided selector allows more than one"));

    private final boolean single;
    private final boolean playersOnly;

    private EntityArgument(boolean single, boolean playersOnly) {
        this.single = single;
        this.playersOnly = playersOnly;
    }

    public static EntityArgument entity() {
        return new EntityArgument(true, false);
    }

    public static EntityArgument entities() {
        return new EntityArgument(false, false);
    }

    public static EntityArgument player() {
        return new EntityArgument(true, true);
    }

    public static EntityArgument players() {
        return new EntityArgument(false, true);
    }

    public static Entity getEntity(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, EntitySelector.class).findSingleEntity(context.getSource());
    }

    public static Collection<? extends Entity> getEntities(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        List<? extends Entity> found = context.getArgument(name, EntitySelector.class).findEntities(context.getSource());
        if (found.isEmpty()) {
            throw new SimpleCommandExceptionType(new LiteralMessage("No entity was found")).create();
        }
        return found;
    }

    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        return context.getArgument(name, EntitySelector.class).findSinglePlayer(context.getSource());
    }

    public static Collection<ServerPlayer> getPlayers(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        List<ServerPlayer> found = context.getArgument(name, EntitySelector.class).findPlayers(context.getSource());
        if (found.isEmpty()) {
            throw new SimpleCommandExceptionType(new LiteralMessage("No player was found")).create();
        }
        return found;
    }

    @Override
    public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        String text;
        boolean selectorSingle;
        boolean selectorPlayers;
        // Only '@' and one letter are read here; the game's parser also reads options in brackets,
        // such as @e[type=pig], which this parse leaves unread.
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            char kind = reader.canRead() ? reader.read() : ' ';
            text = "@" + kind;
            switch (kind) {
                case 's', 'p', 'r' -> {
                    selectorSingle = true;
                    selectorPlayers = kind != 's';
                }
                case 'a' -> {
                    selectorSingle = false;
                    selectorPlayers = true;
                }
                case 'e' -> {
                    selectorSingle = false;
                    selectorPlayers = false;
                }
                default -> {
                    reader.setCursor(start);
                    throw new SimpleCommandExceptionType(new LiteralMessage("Unknown selector type '" + text + "'"))
                            .createWithContext(reader);
                }
            }
        } else {
            while (reader.canRead() && StringReader.isAllowedInUnquotedString(reader.peek())) {
                reader.skip();
            }
            text = reader.getString().substring(start, reader.getCursor());
            // A name of any length is taken here; the game rejects one longer than 16 characters
            // unless it reads as a UUID.
            if (text.isEmpty()) {
                throw new SimpleCommandExceptionType(new LiteralMessage("Invalid name or UUID")).createWithContext(reader);
            }
            selectorSingle = true;
            selectorPlayers = false;
        }
        if (single && !selectorSingle) {
            reader.setCursor(start);
            // One message serves both kinds here; for player() the game reports that only one
            // player is allowed.
            throw NOT_SINGLE.createWithContext(reader);
        }
        if (playersOnly && !selectorPlayers && text.equals("@e")) {
            reader.setCursor(start);
            throw ONLY_PLAYERS.createWithContext(reader);
        }
        return new EntitySelector(text, playersOnly);
    }

    @Override
    public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        List<String> names = new ArrayList<>(List.of("@s", "@p", "@a", "@r"));
        if (!playersOnly) {
            names.add("@e");
        }
        // Player names come only from a CommandSourceStack with a server here; the game asks any
        // SharedSuggestionProvider, so a client's own suggestion source lists names too.
        if (context.getSource() instanceof CommandSourceStack source && source.getServer() != null) {
            for (ServerPlayer player : source.getServer().getPlayerList().getPlayers()) {
                names.add(player.getGameProfile().name());
            }
        }
        return SharedSuggestionProvider.suggest(names, builder);
    }
}
