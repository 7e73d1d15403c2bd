// Stand-in for the host (net.minecraft.client.gui.screens.options): the members the mods call; not the real library.
package net.minecraft.client.gui.screens.options;

import java.util.Optional;
import java.util.function.Consumer;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.gamerules.GameRules;

/** The game rules of the world being played, as the server sends them. */
public class InWorldGameRulesScreen extends Screen {
    private final ClientPacketListener connection;
    private final Consumer<Optional<GameRules>> exitCallback;
    private final Screen lastScreen;

    public InWorldGameRulesScreen(ClientPacketListener connection, Consumer<Optional<GameRules>> exitCallback, Screen lastScreen) {
        super(Component.translatable("editGamerule.inGame.title"));
        this.connection = connection;
        this.exitCallback = exitCallback;
        this.lastScreen = lastScreen;
    }

    @Override
    public void onClose() { exitCallback.accept(Optional.empty()); }
}
