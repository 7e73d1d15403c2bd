// Stand-in for the host (net.minecraft.client.gui.screens.worldselection): the members the mods call; not the real library.
package net.minecraft.client.gui.screens.worldselection;

import java.util.Optional;
import java.util.function.Consumer;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.gamerules.GameRules;

/** Edits the game rules of a world being created; the result (empty on cancel) goes to the callback. */
public class WorldCreationGameRulesScreen extends Screen {
    private final GameRules gameRules;
    private final Consumer<Optional<GameRules>> exitCallback;

    public WorldCreationGameRulesScreen(GameRules gameRules, Consumer<Optional<GameRules>> exitCallback) {
        super(Component.translatable("editGamerule.title"));
        this.gameRules = gameRules;
        this.exitCallback = exitCallback;
    }

    @Override
    public void onClose() { exitCallback.accept(Optional.empty()); }
}
