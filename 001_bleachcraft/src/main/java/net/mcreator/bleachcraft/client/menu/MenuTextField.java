/*
 * Keeps one line of text with a caret and an all-selected flag, changed by two entry points the
 * caller routes separately: charTyped for printable input and keyPressed for editing and clipboard
 * keys. Typed and pasted text goes through insert, which cleans it, caps it at maxLength and keeps
 * it only if the filter accepts the result. draw reads the same state each frame, and lastEdit
 * restarts the caret blink.
 */
package net.mcreator.bleachcraft.client.menu;

import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.util.StringUtil;

import org.lwjgl.glfw.GLFW;

/**
 * A single-line text input drawn in the menu's own type, with a caret and an
 * all-selected state.
 */
final class MenuTextField {
    private final int maxLength;
    /**
     * Tested on the whole candidate value after truncation; a rejected edit leaves value and caret
     * as they were.
     */
    private final Predicate<String> filter;

    private String value = "";
    /** Caret position in {@code value}, in chars. */
    private int caret;
    /** Whether everything is selected: the next insert or deletion replaces it. */
    private boolean allSelected;
    /**
     * draw shows the caret while the time since this stamp falls in an even 500 ms slot, so the
     * caret is solid right after an edit.
     */
    private long lastEdit = System.currentTimeMillis();

    MenuTextField(int maxLength, Predicate<String> filter) {
        this.maxLength = maxLength;
        this.filter = filter;
    }

    MenuTextField(int maxLength) {
        this(maxLength, value -> true);
    }

    String value() {
        return value;
    }

    void setValue(String value) {
        // Truncates but skips the filter, and parks the caret at the end.
        this.value = value.length() > maxLength ? value.substring(0, maxLength) : value;
        this.caret = this.value.length();
        this.allSelected = false;
    }

    private void insert(String text) {
        String clean = StringUtil.filterText(text);
        if (allSelected) {
            value = "";
            caret = 0;
            allSelected = false;
        }
        // Example: value "abc", caret 1, clean "XY" gives "aXYbc" and caret 3; with maxLength 4 it
        // becomes "aXYb".
        String next = value.substring(0, caret) + clean + value.substring(caret);
        if (next.length() > maxLength) {
            next = next.substring(0, maxLength);
        }
        if (filter.test(next)) {
            // The min keeps the caret inside a value that truncation shortened: maxLength 3, value
            // "ab", caret 2, inserting "XYZ" gives "abX" and caret min(3, 5) = 3.
            caret = Math.min(next.length(), caret + clean.length());
            value = next;
        }
        lastEdit = System.currentTimeMillis();
    }

    /** The typed half: allowed characters land at the caret. */
    boolean charTyped(CharacterEvent event) {
        if (!event.isAllowedChatCharacter()) {
            // False leaves the character for the caller to handle.
            return false;
        }
        insert(event.codepointAsString());
        return true;
    }

    /** The navigation half: arrows, deletion, Home/End and select-all, copy, paste and cut. */
    boolean keyPressed(KeyEvent event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (event.isSelectAll()) {
            // Only a flag; the next insert, Backspace or Delete clears the value first, and any
            // arrow, Home or End drops the flag.
            allSelected = true;
            caret = value.length();
            return true;
        }
        if (event.isCopy()) {
            // Copies the whole value whether or not it is selected.
            minecraft.keyboardHandler.setClipboard(value);
            return true;
        }
        if (event.isPaste()) {
            insert(minecraft.keyboardHandler.getClipboard());
            return true;
        }
        if (event.isCut()) {
            minecraft.keyboardHandler.setClipboard(value);
            value = "";
            caret = 0;
            allSelected = false;
            return true;
        }
        // Stamped before the switch, so any other key, even one returned as unhandled, restarts
        // the blink.
        lastEdit = System.currentTimeMillis();
        switch (event.key()) {
            case GLFW.GLFW_KEY_BACKSPACE:
                if (allSelected) {
                    value = "";
                    caret = 0;
                    allSelected = false;
                } else if (caret > 0) {
                    // Removes one UTF-16 char, so half of a surrogate pair can be left behind.
                    value = value.substring(0, caret - 1) + value.substring(caret);
                    caret--;
                }
                return true;
            case GLFW.GLFW_KEY_DELETE:
                if (allSelected) {
                    value = "";
                    caret = 0;
                    allSelected = false;
                } else if (caret < value.length()) {
                    value = value.substring(0, caret) + value.substring(caret + 1);
                }
                return true;
            case GLFW.GLFW_KEY_LEFT:
                allSelected = false;
                caret = Math.max(0, caret - 1);
                return true;
            case GLFW.GLFW_KEY_RIGHT:
                allSelected = false;
                caret = Math.min(value.length(), caret + 1);
                return true;
            case GLFW.GLFW_KEY_HOME:
                allSelected = false;
                caret = 0;
                return true;
            case GLFW.GLFW_KEY_END:
                allSelected = false;
                caret = value.length();
                return true;
            default:
                return false;
        }
    }

    /**
     * Draws the field box at {@code (left, top)}, {@code width}×{@code height},
     * then the value clipped to what fits (following {@code caret} when it does
     * not), the selection tint when everything is selected and focused, and the
     * blinking caret when {@code focused}; everything is faded by {@code alpha}.
     */
    void draw(GuiGraphicsExtractor graphics, Font font, MenuMetrics m, int left, int top,
              int width, int height, boolean onPaper, boolean focused, String hint, float alpha) {
        int t2 = m.t2();
        graphics.fill(left, top, left + width, top + height,
                MenuPaint.fade(onPaper ? 0x120A0C11 : 0x8C07080C, alpha));
        int line = focused ? 0xFF2B52F0 : onPaper ? 0x800A0C11 : 0x8CB7BEC9;
        graphics.fill(left, top + height - t2, left + width, top + height, MenuPaint.fade(line, alpha));

        int textX = left + 4 * t2;
        // 16 * t2 is the height of a line of type, so the text sits vertically centred in the box.
        int textY = top + (height - 16 * t2) / 2;
        int room = width - 8 * t2;
        String shown = value;
        int caretIn = caret;
        // Trims one char per pass until the text fits: from the left when the caret is in the
        // right half of what is shown (moving caretIn with it), otherwise from the right, so the
        // caret stays in view. A single char is never trimmed.
        while (shown.length() > 1
                && MenuType.width(font, shown, t2, 1.0F) > room) {
            if (caretIn > shown.length() / 2) {
                shown = shown.substring(1);
                caretIn--;
            } else {
                shown = shown.substring(0, shown.length() - 1);
            }
        }
        int ink = onPaper ? 0xFF0A0C11 : 0xFFEEF1F5;
        // The hint shows only for an empty value, and it also hides the selection tint.
        if (value.isEmpty() && hint != null && !hint.isEmpty()) {
            MenuType.draw(graphics, font, hint, textX, textY, t2, 1.0F,
                    MenuPaint.fade(onPaper ? 0x800A0C11 : 0xFF8B93A0, alpha));
        } else {
            if (allSelected && focused) {
                int w = MenuType.width(font, shown, t2, 1.0F);
                graphics.fill(textX - t2, textY - t2, textX + w + t2,
                        textY + 16 * t2 + t2, MenuPaint.fade(0x802B52F0, alpha));
            }
            MenuType.draw(graphics, font, shown, textX, textY, t2, 1.0F, MenuPaint.fade(ink, alpha));
        }
        // Visible for 0–499 ms after the last edit, hidden for 500–999, and so on.
        if (focused && (System.currentTimeMillis() - lastEdit) / 500L % 2L == 0L) {
            // A caret after any text sits one t2 past that text's width, matching the gap the type
            // leaves between letters; at the start it sits at textX.
            int x = textX
                    + (caretIn <= 0 ? 0
                    : MenuType.width(font, shown.substring(0, Math.min(caretIn, shown.length())),
                    t2, 1.0F) + t2);
            graphics.fill(x, textY, x + t2, textY + 16 * t2, MenuPaint.fade(0xFF2B52F0, alpha));
        }
    }
}
