// Stand-in for the host (net.minecraft.client.gui.components.events): the members the mods call; not the real library.
package net.minecraft.client.gui.components.events;

import java.util.List;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

/** A listener that holds others and passes input to them: clicks to the one under the mouse, keys to the focused one. */
public interface ContainerEventHandler extends GuiEventListener {
    List<? extends GuiEventListener> children();

    GuiEventListener getFocused();

    void setFocused(GuiEventListener focused);

    @Override
    default boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Tries each child in list order and ignores the mouse position; the game offers the click
        // only to the child under the mouse.
        for (GuiEventListener child : children()) {
            if (child.mouseClicked(event, doubleClick)) {
                setFocused(child);
                return true;
            }
        }
        return false;
    }

    @Override
    default boolean keyPressed(KeyEvent event) { return getFocused() != null && getFocused().keyPressed(event); }

    @Override
    default boolean charTyped(CharacterEvent event) { return getFocused() != null && getFocused().charTyped(event); }
}
