// Stand-in for the host (net.minecraft.client.gui.screens.options.controls): the members the mods call; not the real library.
package net.minecraft.client.gui.screens.options.controls;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Options;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.client.gui.screens.Screen;

/**
 * The key bindings: a button for each key mapping of the options, "NAME: KEY". A click on one makes it take the next
 * key or mouse button pressed (Escape unbinds it); the options are saved then. Escape with none chosen goes back.
 */
public class KeyBindsScreen extends Screen {
    protected final Screen lastScreen;
    private final Options options;
    /** The mapping that takes the next key pressed; null: none. */
    private KeyMapping selectedKey;

    public KeyBindsScreen(Screen lastScreen, net.minecraft.client.Options options) {
        super(Component.translatable("controls.keybinds.title"));
        this.lastScreen = lastScreen;
        this.options = options;
    }

    @Override
    protected void init() {
        for (int index = 0; index < options.keyMappings.length; index++) {
            KeyMapping mapping = options.keyMappings[index];
            Component key = mapping.getTranslatedKeyMessage();
            // One plain button per mapping, with no scrolling list and no reset button, unlike
            // Minecraft's key binds screen.
            addRenderableWidget(Button.builder(Component.translatable(mapping.getName()).append(": ")
                    .append(mapping == selectedKey ? Component.literal("> ").append(key).append(" <") : key), button -> {
                        selectedKey = mapping;
                        init(width, height);
                    }).bounds(width / 2 - 155, 20 + index * 24, 310, 20).build());
        }
    }

    /** The chosen mapping takes the key; the key table is rebuilt and the options saved. */
    private void bind(InputConstants.Key key) {
        selectedKey.setKey(key);
        selectedKey = null;
        KeyMapping.resetMapping();
        options.save();
        init(width, height);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (selectedKey == null) return super.mouseClicked(event, doubleClick);
        bind(InputConstants.Type.MOUSE.getOrCreate(event.button()));
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (selectedKey == null) return super.keyPressed(event);
        bind(event.isEscape() ? InputConstants.UNKNOWN : InputConstants.Type.KEYSYM.getOrCreate(event.key()));
        return true;
    }

    @Override
    public void onClose() { minecraft.gui.setScreen(lastScreen); }
}
