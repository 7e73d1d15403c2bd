// Stand-in for the host (net.minecraft.client.gui.components): the members the mods call; not the real library.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/** A one-line text field with a cursor. */
public class EditBox extends AbstractWidget {
    private String value = "";
    private int cursorPosition;
    private int maxLength = 32;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public String getValue() { return value; }

    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursorPosition = value.length();
    }

    public void setMaxLength(int maxLength) { this.maxLength = maxLength; }

    public int getCursorPosition() { return cursorPosition; }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!active || !isFocused()) return false;
        // Only Backspace, Left and Right are handled here, while Minecraft's EditBox also takes
        // Delete, Home, End, selection and copy-paste shortcuts.
        switch (event.key()) {
            case GLFW.GLFW_KEY_BACKSPACE -> {
                if (cursorPosition > 0) {
                    value = value.substring(0, cursorPosition - 1) + value.substring(cursorPosition);
                    cursorPosition--;
                }
            }
            case GLFW.GLFW_KEY_LEFT -> cursorPosition = Math.max(0, cursorPosition - 1);
            case GLFW.GLFW_KEY_RIGHT -> cursorPosition = Math.min(value.length(), cursorPosition + 1);
            default -> { return false; }
        }
        return true;
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (!active || !isFocused() || !event.isAllowedChatCharacter() || value.length() >= maxLength) return false;
        value = value.substring(0, cursorPosition) + event.codepointAsString() + value.substring(cursorPosition);
        cursorPosition += event.codepointAsString().length();
        return true;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) { }
}
