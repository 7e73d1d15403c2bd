package net.mcreator.bleachcraft.client.menu;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineTextWidget;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.contents.TranslatableContents;

/// Lays out a screen's own widgets on the frame: its widgets are read back and turned into one
/// column of rows, with the bottom-row buttons as chips.
final class WidgetFormSkin extends ScreenSkin {
    /// The bottom-row buttons that become the frame's chips, rather than one row of their own.
    private static final List<String> CHIP_KEYS = List.of("gui.done", "gui.cancel", "selectWorld.edit.save");

    private final MenuForm form = new MenuForm();
    private final String descriptionPrefix;
    private final Runnable back;
    /// Info captions that came before the first row, surfaced as the form's note instead.
    private String note;

    WidgetFormSkin(Screen screen, String owner, String descriptionPrefix, Runnable back) {
        super(screen, owner);
        this.descriptionPrefix = descriptionPrefix;
        this.back = back;
        // The screen's widgets must already exist here, since the form is built once from them and
        // never rebuilt.
        build();
    }

    /**
     * Depth-first, parent before its children, so the flat list keeps the screen's visual order
     * that row pairing relies on.
     */
    private static void collect(List<? extends GuiEventListener> children, List<GuiEventListener> out) {
        for (GuiEventListener child : children) {
            out.add(child);
            if (child instanceof ContainerEventHandler container) {
                collect(container.children(), out);
            }
        }
    }

    /**
     * Literal or other non-translatable messages give "", which matches no chip key and yields no
     * description.
     */
    private static String key(Component message) {
        ComponentContents contents = message.getContents();
        return contents instanceof TranslatableContents t ? t.getKey() : "";
    }

    /**
     * A missing translation comes back as the key itself, so that case is reported as "" rather
     * than showing the raw key.
     */
    private String describe(String messageKey) {
        String key = descriptionPrefix + messageKey;
        String text = Component.translatable(key).getString();
        return text.equals(key) ? "" : text;
    }

    private void build() {
        List<GuiEventListener> flat = new ArrayList<>();
        collect(screen.children(), flat);

        List<MenuForm.Row> rows = new ArrayList<>();
        List<MenuForm.Chip> chips = new ArrayList<>();
        /// An info caption just read, held until it is clear what it explains.
        String pending = null;
        MenuForm.Row last = null;
        /// Whether the last row already has a caption or description beneath its label.
        boolean lastHasInfo = false;
        String title = screen.getTitle().getString();

        for (GuiEventListener child : flat) {
            if (child instanceof StringWidget || child instanceof MultiLineTextWidget) {
                String text = ((AbstractWidget) child).getMessage().getString();
                // Blank text and a repeat of the screen title carry nothing the frame doesn't
                // already show.
                if (text.isBlank() || text.equals(title)) {
                    continue;
                }
                // A caption attaches to the row above only if that row has no info yet and no
                // caption is already waiting; otherwise it waits to label the next row.
                if (last != null && !lastHasInfo && pending == null) {
                    /// The caption explains the row just above it.
                    last.sub(() -> text);
                    lastHasInfo = true;
                } else {
                    // A waiting caption that is displaced before any row exists would otherwise be
                    // lost, so it joins the note; once rows exist it is simply replaced.
                    if (pending != null && rows.isEmpty()) {
                        /// Captions before the first row go to the note.
                        note = note == null ? pending : note + " " + pending;
                    }
                    pending = text;
                }
            } else if (child instanceof EditBox box) {
                // A waiting caption wins over the box's own message as its label, and is used up
                // either way.
                String label = pending != null ? pending : box.getMessage().getString();
                pending = null;
                String messageKey = key(box.getMessage());
                last = new MenuForm.Row(MenuForm.Kind.TEXT, () -> label)
                        .text(editBox(box), "")
                        .describe(() -> describe(messageKey))
                        .enabled(() -> box.active);
                // Marked as having info so a following caption waits for the next row instead of
                // becoming this row's sub-text.
                lastHasInfo = true;
                rows.add(last);
            } else if (child instanceof CycleButton<?> cycle) {
                /// A cycle button's message is "label: current"; the part after the colon is the value.
                String message = cycle.getMessage().getString();
                // Uses the last ": " so a label that itself contains ": " stays whole, e.g. "A: B:
                // On" gives label "A: B".
                String label = pending != null ? pending
                        : message.contains(": ") ? message.substring(0, message.lastIndexOf(": ")) : message;
                pending = null;
                MenuForm.Row row = new MenuForm.Row(MenuForm.Kind.CYCLE, () -> label)
                        .value(() -> {
                            String now = cycle.getMessage().getString();
                            // Read on every call so the value tracks the button after each turn,
                            // e.g. "Mode: Hard" shows "Hard".
                            return now.contains(": ") ? now.substring(now.lastIndexOf(": ") + 2) : now;
                        })
                        .enabled(() -> cycle.active)
                        /// Enter, with the shift modifier when turning backwards.
                        .turn(dir -> cycle.onPress(new KeyEvent(257, 0, dir < 0 ? 1 : 0)));
                // A caption attached beneath the row takes precedence over the translated
                // description.
                row.describe(() -> row.sublabel.get() != null
                        ? row.sublabel.get() : describe(key(cycle.getMessage())));
                last = row;
                // Left without info so the next caption can attach beneath this row.
                lastHasInfo = false;
                rows.add(row);
            } else if (child instanceof AbstractButton button) {
                // Any button clears a waiting caption, so it never labels a row past it.
                pending = null;
                String messageKey = key(button.getMessage());
                if (CHIP_KEYS.contains(messageKey)) {
                    chips.add(new MenuForm.Chip(() -> button.getMessage().getString(),
                            () -> button.active, () -> describe(messageKey),
                            () -> button.onPress(new KeyEvent(257, 0, 0))));
                } else {
                    last = new MenuForm.Row(MenuForm.Kind.LINK, () -> button.getMessage().getString())
                            .enabled(() -> button.active)
                            .describe(() -> describe(messageKey))
                            .run(() -> button.onPress(new KeyEvent(257, 0, 0)));
                    lastHasInfo = true;
                    rows.add(last);
                }
            }
        }
        /// Cancel always trails the other chips.
        chips.sort((a, b) -> Boolean.compare(a.label().get().equals(CommonComponents.GUI_CANCEL.getString()),
                b.label().get().equals(CommonComponents.GUI_CANCEL.getString())));

        // Copied into an effectively final local so the lambda can capture it.
        String warning = note;
        form.note = () -> warning;
        form.set(rows, chips, false);
    }

    /// Wraps a vanilla box. Nothing here keeps a copy: the box is asked for its value every time,
    /// so it can never read differently from what is being typed into it.
    static MenuForm.Text editBox(EditBox box) {
        // Focus is set on every key and character and never cleared here.
        return new MenuForm.Text() {
            @Override public String value() {
                return box.getValue();
            }

            @Override public int caret() {
                return box.getCursorPosition();
            }

            /// Hand the box focus before offering it anything, or it declines the input.
            @Override public boolean key(KeyEvent event) {
                box.setFocused(true);
                return box.keyPressed(event);
            }

            @Override public boolean chr(CharacterEvent event) {
                box.setFocused(true);
                return box.charTyped(event);
            }
        };
    }

    @Override Component title() {
        return screen.getTitle();
    }

    @Override String description() {
        return form.description();
    }

    @Override List<MenuFrame.Hint> hints() {
        return List.of(
                MenuFrame.Hint.icon(MenuIcons.UPDOWN, "bleachcraft.menu.hint.select"),
                MenuFrame.Hint.icon(MenuIcons.LEFTRIGHT, "bleachcraft.menu.hint.change"),
                MenuFrame.Hint.key("key.bleachcraft.menu.enter", "bleachcraft.menu.hint.confirm"),
                MenuFrame.Hint.key("key.bleachcraft.menu.esc", "bleachcraft.menu.hint.cancel"));
    }

    @Override boolean key(KeyEvent event) {
        // Escape always goes to the back action and never reaches the form.
        if (event.isEscape()) {
            back.run();
            return true;
        }
        return form.key(event);
    }

    @Override boolean chr(CharacterEvent event) {
        return form.chr(event);
    }

    @Override boolean click(float x, float y, boolean doubleClick) {
        return form.click(x, y);
    }

    @Override float draw(GuiGraphicsExtractor g, MenuMetrics m, int mouseX, int mouseY) {
        return form.draw(g, font, m, frame);
    }
}
