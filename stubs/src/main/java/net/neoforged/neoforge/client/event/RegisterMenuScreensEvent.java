// Stand-in for the host (net.neoforged.neoforge.client.event): the members the mods call; not the real library.
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

/** Lets mods say which screen opens for each of their menu types. */
public class RegisterMenuScreensEvent extends RecordingRegistrationEvent {
    private final Map<MenuType<?>, MenuScreens.ScreenConstructor<?, ?>> screens = new LinkedHashMap<>();

    public <M extends AbstractContainerMenu, U extends Screen & MenuAccess<M>> void register(MenuType<? extends M> type,
            MenuScreens.ScreenConstructor<M, U> constructor) {
        // Kept only in this map. NeoForge hands the screen to MenuScreens so the game can open it.
        if (screens.putIfAbsent(type, constructor) != null) throw new IllegalStateException("Duplicate screen for menu " + type);
        record("menu screen", BuiltInRegistries.MENU.getKey(type), constructor);
    }

    public Map<MenuType<?>, MenuScreens.ScreenConstructor<?, ?>> screens() { return Map.copyOf(screens); }
}
