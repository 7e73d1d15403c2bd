// Stand-in for the host (net.minecraft.client.input): the members the mods call; not the real library.
package net.minecraft.client.input;

import org.lwjgl.glfw.GLFW;

/** An input (key or mouse button) carrying its modifier keys. */
public interface InputWithModifiers {
    int modifiers();

    default boolean hasShiftDown() { return (modifiers() & GLFW.GLFW_MOD_SHIFT) != 0; }
}
