// Stand-in for the host (net.minecraft.client.gui.components): the members the mods call; not the real library.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.network.chat.Component;

/** A box with a label, ticked and unticked by each press. */
public class Checkbox extends AbstractButton {
    private boolean selected;

    private Checkbox(int x, int y, Component message) {
        super(x, y, 150, 20, message);
    }

    /**
     * The font is ignored, so the box stays 150 by 20, while Minecraft sizes it to the label's
     * width.
     */
    public static Builder builder(Component message, Font font) { return new Builder(message); }

    public boolean selected() { return selected; }

    @Override
    public void onPress(InputWithModifiers input) { selected = !selected; }

    public static class Builder {
        private final Component message;
        private int x;
        private int y;

        Builder(Component message) { this.message = message; }

        public Builder pos(int x, int y) {
            this.x = x;
            this.y = y;
            return this;
        }

        public Checkbox build() { return new Checkbox(x, y, message); }
    }
}
