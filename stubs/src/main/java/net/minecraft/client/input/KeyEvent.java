// Stand-in for the host (net.minecraft.client.input): the members the mods call; not the real library.
package net.minecraft.client.input;

import org.lwjgl.glfw.GLFW;

/** A key press with its modifiers. */
public record KeyEvent(int key, int scancode, int modifiers) implements InputWithModifiers {
    public boolean hasControlDown() { return (modifiers & GLFW.GLFW_MOD_CONTROL) != 0; }
    public boolean hasAltDown() { return (modifiers & GLFW.GLFW_MOD_ALT) != 0; }
    /** Control, or on macOS the command key. */
    public boolean hasControlDownWithQuirk() { return hasControlDown() || (modifiers & GLFW.GLFW_MOD_SUPER) != 0; }
    public boolean isEscape() { return key == GLFW.GLFW_KEY_ESCAPE; }
    public boolean isConfirmation() { return key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER; }
    public boolean isSelection() { return isConfirmation() || key == GLFW.GLFW_KEY_SPACE; }
    public boolean isSelectAll() { return key == GLFW.GLFW_KEY_A && hasControlDown(); }
    public boolean isCopy() { return key == GLFW.GLFW_KEY_C && hasControlDown(); }
    public boolean isPaste() { return key == GLFW.GLFW_KEY_V && hasControlDown(); }
    public boolean isCut() { return key == GLFW.GLFW_KEY_X && hasControlDown(); }
}
