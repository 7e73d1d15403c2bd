// Stand-in for the host (com.mojang.blaze3d.platform): the members the mods call; not the real library.
package com.mojang.blaze3d.platform;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import org.lwjgl.glfw.GLFW;

/** Key and mouse-button codes and names ("key.keyboard.enter", "key.mouse.left"), and whether a key is held in the window. */
public final class InputConstants {
    public static final int KEY_1 = GLFW.GLFW_KEY_1;
    public static final int KEY_C = GLFW.GLFW_KEY_C;
    public static final int KEY_S = GLFW.GLFW_KEY_S;
    public static final int KEY_W = GLFW.GLFW_KEY_W;
    public static final int KEY_SPACE = GLFW.GLFW_KEY_SPACE;
    public static final int KEY_G = GLFW.GLFW_KEY_G;
    public static final int KEY_K = GLFW.GLFW_KEY_K;
    public static final int KEY_M = GLFW.GLFW_KEY_M;
    public static final int KEY_R = GLFW.GLFW_KEY_R;
    public static final int KEY_X = GLFW.GLFW_KEY_X;
    public static final int KEY_Z = GLFW.GLFW_KEY_Z;
    public static final int KEY_ESCAPE = GLFW.GLFW_KEY_ESCAPE;
    public static final int KEY_RETURN = GLFW.GLFW_KEY_ENTER;
    public static final int KEY_NUMPADENTER = GLFW.GLFW_KEY_KP_ENTER;
    public static final int KEY_TAB = GLFW.GLFW_KEY_TAB;
    public static final int KEY_UP = GLFW.GLFW_KEY_UP;
    public static final int KEY_DOWN = GLFW.GLFW_KEY_DOWN;
    public static final int KEY_LEFT = GLFW.GLFW_KEY_LEFT;
    public static final int KEY_RIGHT = GLFW.GLFW_KEY_RIGHT;
    public static final int KEY_HOME = GLFW.GLFW_KEY_HOME;
    public static final int KEY_END = GLFW.GLFW_KEY_END;
    public static final int MOUSE_BUTTON_LEFT = GLFW.GLFW_MOUSE_BUTTON_LEFT;
    public static final int PRESS = GLFW.GLFW_PRESS;
    public static final int RELEASE = GLFW.GLFW_RELEASE;
    public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(-1);

    private InputConstants() { }

    /**
     * The game's InputConstants asks GLFW whether the key is held in the window; this stub asks
     * the Window's own set of held keys, which only Window.setKeyDown changes.
     */
    public static boolean isKeyDown(Window window, int key) { return window.isKeyDown(key); }

    /** The key of a name such as "key.keyboard.enter" or "key.mouse.right"; {@link #UNKNOWN} for none. */
    public static Key getKey(String name) {
        // Only names found in the type tables are matched. The game's InputConstants also parses
        // numbered names such as key.keyboard.65, and throws IllegalArgumentException for a name
        // it cannot read; this stub returns UNKNOWN instead.
        for (Type type : Type.values())
            for (Map.Entry<Integer, String> entry : type.names.entrySet())
                if (entry.getValue().equals(name)) return type.getOrCreate(entry.getKey());
        return UNKNOWN;
    }

    public enum Type {
        KEYSYM("key.keyboard"), SCANCODE("scancode"), MOUSE("key.mouse");

        private final Map<Integer, Key> keys = new HashMap<>();
        /** The names of the type's codes, from GLFW's constants: GLFW_KEY_PAGE_UP is key.keyboard.page.up, GLFW_KEY_KP_1 key.keyboard.keypad.1. */
        private final Map<Integer, String> names = new HashMap<>();
        private final String prefix;

        Type(String prefix) {
            this.prefix = prefix;
            String glfw = prefix.equals("key.keyboard") ? "GLFW_KEY_" : prefix.equals("key.mouse") ? "GLFW_MOUSE_BUTTON_" : null;
            if (glfw == null) return;
            for (Field field : GLFW.class.getFields()) {
                if (!field.getName().startsWith(glfw) || field.getType() != int.class || !Modifier.isStatic(field.getModifiers())
                        || field.getName().equals(glfw + "LAST") || field.getName().equals(glfw + "UNKNOWN")) continue;
                String name = field.getName().substring(glfw.length()).toLowerCase(Locale.ROOT).replace('_', '.').replaceFirst("^kp\\.", "keypad.");
                try {
                    // A mouse button's word (left) wins over its number (1).
                    if (name.chars().allMatch(Character::isDigit)) names.putIfAbsent(field.getInt(null), prefix + "." + name);
                    else names.put(field.getInt(null), prefix + "." + name);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }

        public Key getOrCreate(int value) { return keys.computeIfAbsent(value, v -> new Key(this, v)); }
    }

    public static final class Key {
        private final Type type;
        private final int value;

        private Key(Type type, int value) {
            this.type = type;
            this.value = value;
        }

        public Type getType() { return type; }
        public int getValue() { return value; }
        public String getName() { return type.names.getOrDefault(value, value == -1 ? "key.keyboard.unknown" : type.prefix + "." + value); }
    }
}
