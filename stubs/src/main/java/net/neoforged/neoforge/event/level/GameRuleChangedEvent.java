// Stand-in for the host (net.neoforged.neoforge.event.level): the members the mods call; not the real library.
package net.neoforged.neoforge.event.level;

import java.util.function.Consumer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.gamerules.GameRule;
import net.neoforged.bus.api.Event;

/** Posted after a game rule's value changed. */
public class GameRuleChangedEvent extends Event {
    private final MinecraftServer server;
    private final GameRule<?> rule;
    private final Object newValue;

    public <T> GameRuleChangedEvent(MinecraftServer server, GameRule<T> rule, T oldValue, T newValue) {
        this.server = server;
        this.rule = rule;
        this.newValue = newValue;
    }

    public MinecraftServer getServer() {
        return server;
    }

    /** Hands the new value to the action when the changed rule is this one. */
    @SuppressWarnings("unchecked")
    public <T> void runIfMatching(GameRule<T> rule, Consumer<T> action) {
        if (this.rule == rule)
            action.accept((T) newValue);
    }
}
