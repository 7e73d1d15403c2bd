// Stand-in for the host (net.minecraft.client.gui.components.events): the members the mods call; not the real library.
package net.minecraft.client.gui.components.events;

import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

/** Something on a screen that takes mouse and keyboard input; every handler declines by default. */
public interface GuiEventListener {
    default void mouseMoved(double x, double y) { }

    default boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) { return false; }

    default boolean mouseReleased(MouseButtonEvent event) { return false; }

    default boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) { return false; }

    default boolean mouseScrolled(double x, double y, double scrollX, double scrollY) { return false; }

    default boolean keyPressed(KeyEvent event) { return false; }

    default boolean keyReleased(KeyEvent event) { return false; }

    default boolean charTyped(CharacterEvent event) { return false; }

    void setFocused(boolean focused);

    boolean isFocused();
}
