// Stand-in for the host (net.minecraft.client.gui.screens): the members the mods call; not the real library.
package net.minecraft.client.gui.screens;

import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

/** The screens that open for menu types (those the client's registration event named). */
public final class MenuScreens {
    private static Map<MenuType<?>, ScreenConstructor<?, ?>> screens = Map.of();

    private MenuScreens() { }

    /** The screens of the menu types, as the registration left them. */
    public static void register(Map<MenuType<?>, ScreenConstructor<?, ?>> registered) { screens = Map.copyOf(registered); }

    /** The server opened a menu: the client makes its own copy of it and opens the screen registered for its type. */
    @SuppressWarnings("unchecked")
    public static <T extends AbstractContainerMenu> void create(MenuType<T> type, Minecraft minecraft, int containerId, Component title) {
        ScreenConstructor<T, ?> constructor = (ScreenConstructor<T, ?>) screens.get(type);
        if (constructor == null) {
            System.out.println("[client] no screen is registered for menu " + BuiltInRegistries.MENU.getKey(type));
            return;
        }
        Inventory inventory = minecraft.player.getInventory();
        T menu = type.create(containerId, inventory);
        minecraft.player.containerMenu = menu;
        minecraft.gui.setScreen(constructor.create(menu, inventory, title));
    }

    /** Makes the screen of a menu. */
    @FunctionalInterface
    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen & MenuAccess<T>> {
        U create(T menu, Inventory inventory, Component title);
    }
}
