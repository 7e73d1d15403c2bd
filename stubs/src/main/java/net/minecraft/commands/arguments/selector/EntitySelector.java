// Stand-in for the host (net.minecraft.commands.arguments.selector): the members the mods call; not the real library.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Which entities a command argument names: a player name, a UUID, or @s (the source), @p (the
 * nearest player), @a (all players), @r (a random player), @e (all entities).
 */
public class EntitySelector {
    private static final SimpleCommandExceptionType NO_ENTITY = new SimpleCommandExceptionType(new LiteralMessage("No entity was found"));
    private static final SimpleCommandExceptionType NO_PLAYER = new SimpleCommandExceptionType(new LiteralMessage("No player was found"));
    private static final SimpleCommandExceptionType TOO_MANY = new SimpleCommandExceptionType(
            new LiteralMessage("Only one entity is allowed, but the provided selector allows more than one"));

    private final String text;
    private final boolean playersOnly;

    public EntitySelector(String text, boolean playersOnly) {
        this.text = text;
        this.playersOnly = playersOnly;
    }

    /**
     * Unlike the game's selector, this never checks whether the source may use selectors and never
     * throws.
     */
    public List<? extends Entity> findEntities(CommandSourceStack source) {
        List<ServerPlayer> players = source.getServer().getPlayerList().getPlayers();
        List<Entity> found = new ArrayList<>();
        // The whole text is matched as it stands. So a selector with bracketed arguments such as
        // @e[type=pig], or the @n selector, falls through to the name and UUID lookups and finds
        // nothing, where the game applies them.
        switch (text) {
            case "@s" -> {
                if (source.getEntity() != null) {
                    found.add(source.getEntity());
                }
            }
            case "@a" -> found.addAll(players);
            case "@p" -> players.stream()
                    .min(Comparator.comparingDouble(p -> p.distanceToSqr(source.getPosition())))
                    .ifPresent(found::add);
            case "@r" -> {
                if (!players.isEmpty()) {
                    found.add(players.get(source.getLevel().getRandom().nextInt(players.size())));
                }
            }
            case "@e" -> {
                for (ServerLevel level : source.getServer().getAllLevels()) {
                    level.getAllEntities().forEach(found::add);
                }
            }
            default -> {
                ServerPlayer byName = source.getServer().getPlayerList().getPlayerByName(text);
                if (byName != null) {
                    found.add(byName);
                } else {
                    UUID uuid = parseUuid(text);
                    if (uuid != null) {
                        for (ServerLevel level : source.getServer().getAllLevels()) {
                            Entity entity = level.getEntity(uuid);
                            if (entity != null) {
                                found.add(entity);
                            }
                        }
                    }
                }
            }
        }
        if (playersOnly) {
            found.removeIf(e -> !(e instanceof ServerPlayer));
        }
        return found;
    }

    private static UUID parseUuid(String text) {
        try {
            return UUID.fromString(text);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public Entity findSingleEntity(CommandSourceStack source) throws CommandSyntaxException {
        List<? extends Entity> found = findEntities(source);
        if (found.isEmpty()) {
            throw NO_ENTITY.create();
        }
        if (found.size() > 1) {
            throw TOO_MANY.create();
        }
        return found.get(0);
    }

    public List<ServerPlayer> findPlayers(CommandSourceStack source) {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : findEntities(source)) {
            if (entity instanceof ServerPlayer player) {
                players.add(player);
            }
        }
        return players;
    }

    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> players = findPlayers(source);
        if (players.size() != 1) {
            throw players.isEmpty() ? NO_PLAYER.create() : TOO_MANY.create();
        }
        return players.get(0);
    }

    @Override
    public String toString() {
        return text;
    }
}
