/*
 * Replaces the vanilla Open to LAN options screen with a MenuForm of rows and chips that read and
 * press the screen's own widgets. On construction, find walks the screen's widget tree to pick out
 * the LAN, mode and commands cycles, the port box and the apply and cancel buttons. Then build
 * wires form rows whose suppliers query those widgets each time they are read. The port's validity
 * and number come from the screen's private fields by reflection, with fallbacks. When draw sees
 * that the LAN cycle has left the screen's children, it repeats find and build.
 */
package net.mcreator.bleachcraft.client.menu;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.MultiplayerOptionsScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.GameType;
import org.lwjgl.glfw.GLFW;

/// The Open to LAN settings ([MultiplayerOptionsScreen]): LAN, port, mode, commands. The form
/// drives the screen's own vanilla widgets, so vanilla keeps handling the state.
final class LanSkin extends ScreenSkin {
    /// Valid LAN port range.
    private static final int PORT_MIN = 1024, PORT_MAX = 65535;

    /**
     * The form is refilled by build, both at construction and after draw spots rebuilt widgets;
     * key, chr, click and draw all delegate to it.
     */
    private final MenuForm form = new MenuForm();

    /**
     * Each widget field stays null when find can't locate it, and build then leaves out the
     * matching row or chip.
     */
    private CycleButton<?> lan;
    private CycleButton<?> mode;
    private CycleButton<?> commands;
    private EditBox port;
    private AbstractButton apply;
    private AbstractButton cancel;

    LanSkin(MultiplayerOptionsScreen screen) {
        super(screen, "lan");
        // find has to run first, because build decides from the null checks which rows and chips
        // to create.
        find();
        build();
    }

    /// children() of the vanilla screen isn't flat → walk the container tree ourselves.
    private static void flatten(List<? extends GuiEventListener> in, List<GuiEventListener> out) {
        for (GuiEventListener w : in) {
            out.add(w);
            // Depth-first: each container is added before its children, so cycle positions follow
            // the tree order.
            if (w instanceof ContainerEventHandler container) flatten(container.children(), out);
        }
    }

    /// The cycles are distinguished by position: 0 LAN, 1 game mode, 2 allow commands.
    /// The editbox is the port; the buttons are identified by the translation key of their message.
    private void find() {
        var all = new ArrayList<GuiEventListener>();
        flatten(screen.children(), all);
        var cycles = new ArrayList<CycleButton<?>>();
        for (var w : all) {
            // Cycles are kept in the order they are met; if several EditBoxes exist, the last one
            // found becomes the port.
            if (w instanceof CycleButton<?> c) cycles.add(c);
            else if (w instanceof EditBox e) port = e;
            else if (w instanceof AbstractButton a && a.getMessage().getContents() instanceof TranslatableContents tc) {
                if (tc.getKey().equals("menu.multiplayerOptions.applyChanges")) apply = a;
                else if (tc.getKey().equals("gui.cancel")) cancel = a;
            }
        }
        // With fewer than three cycles the later fields stay null; for example, two cycles give
        // lan and mode, and commands stays null.
        lan = cycles.size() > 0 ? cycles.get(0) : null;
        mode = cycles.size() > 1 ? cycles.get(1) : null;
        commands = cycles.size() > 2 ? cycles.get(2) : null;
    }

    private static String t(String key, Object... args) {
        return Component.translatable(key, args).getString();
    }

    /// Presses the cycle like Enter; with Shift held it cycles backwards.
    private static void press(CycleButton<?> b, int dir) {
        // Only the sign of dir matters: any negative value adds Shift, while zero or a positive
        // value cycles forward.
        b.onPress(new KeyEvent(GLFW.GLFW_KEY_ENTER, 0, dir < 0 ? GLFW.GLFW_MOD_SHIFT : 0));
    }

    private boolean lanOn() {
        // Comparing against Boolean.TRUE makes a null or non-Boolean value read as off.
        return lan != null && Boolean.TRUE.equals(lan.getValue());
    }

    /**
     * Any reflective or runtime failure returns the fallback, so a renamed or inaccessible field
     * degrades instead of throwing.
     */
    private <T> T read(String field, T fallback) {
        try {
            var f = MultiplayerOptionsScreen.class.getDeclaredField(field);
            f.setAccessible(true);
            @SuppressWarnings("unchecked")
            var v = (T) f.get(screen);
            return v;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return fallback;
        }
    }

    /// The port only counts as invalid while LAN is on.
    private boolean portInvalid() {
        // If portValid can't be read, the TRUE fallback makes the port count as valid.
        return lanOn() && !read("portValid", Boolean.TRUE);
    }

    private String portLine() {
        if (!lanOn()) return t("bleachcraft.lan.port.off");
        if (portInvalid()) {
            var raw = port == null ? "" : port.getValue().trim();
            // Up to nine digits keeps parseInt within int range; "25565" is in range and gives the
            // unavailable message, while "80" or "abc" gives the invalid one.
            var parsed = raw.matches("\\d{1,9}") ? Integer.parseInt(raw) : -1;
            return parsed >= PORT_MIN && parsed <= PORT_MAX
                    ? t("lanServer.port.unavailable", PORT_MIN, PORT_MAX)
                    : t("lanServer.port.invalid", PORT_MIN, PORT_MAX);
        }
        // An unreadable port field shows as 0.
        return t("bleachcraft.lan.port.desc", read("port", 0));
    }

    private void build() {
        var rows = new ArrayList<MenuForm.Row>();
        // Labels, values and descriptions are suppliers, so each read reflects the vanilla state
        // after every press.
        if (lan != null) rows.add(new MenuForm.Row(MenuForm.Kind.CYCLE, () -> t("menu.multiplayerOptions.lan"))
                .value(() -> (lanOn() ? CommonComponents.OPTION_ON : CommonComponents.OPTION_OFF).getString())
                .enabled(() -> lan.active)
                .turn(dir -> press(lan, dir))
                .describe(() -> (lanOn() ? MinecraftServer.MultiplayerScope.LAN
                        : MinecraftServer.MultiplayerScope.OFF).getTooltip().getString()));
        if (port != null) {
            // The row starts from the screen's stored port value rather than the box's current
            // text.
            var row = new MenuForm.Row(MenuForm.Kind.TEXT, () -> t("lanServer.port"))
                    .text(WidgetFormSkin.editBox(port), String.valueOf(read("port", 0)))
                    .enabled(() -> port.active)
                    .invalid(this::portInvalid)
                    .describe(this::portLine);
            rows.add(row);
        }
        // The header is added even when the mode and commands rows are both missing.
        rows.add(new MenuForm.Row(MenuForm.Kind.HEADER,
                () -> t("menu.multiplayerOptions.otherPlayers.header")));
        if (mode != null) rows.add(new MenuForm.Row(MenuForm.Kind.CYCLE, () -> t("selectWorld.gameMode"))
                .value(() -> mode.getValue() instanceof GameType g ? g.getShortDisplayName().getString() : "")
                .enabled(() -> mode.active)
                .turn(dir -> press(mode, dir))
                .describe(() -> mode.active
                        ? t("bleachcraft.lan.mode.desc")
                        : t("options.worldOptions.game_mode.disabled.tooltip")));
        if (commands != null) rows.add(new MenuForm.Row(MenuForm.Kind.CYCLE, () -> t("selectWorld.allowCommands"))
                .value(() -> (Boolean.TRUE.equals(commands.getValue())
                        ? CommonComponents.OPTION_ON : CommonComponents.OPTION_OFF).getString())
                .enabled(() -> commands.active)
                .turn(dir -> press(commands, dir))
                .describe(() -> commands.active
                        ? t("bleachcraft.lan.commands.desc")
                        : t("options.worldOptions.allow_commands.disabled.tooltip")));
        var chips = new ArrayList<MenuForm.Chip>();
        // When apply is inactive, the description tells an invalid port apart from nothing having
        // changed.
        if (apply != null) chips.add(new MenuForm.Chip(() -> apply.getMessage().getString(),
                () -> apply.active,
                () -> apply.active
                        ? t("bleachcraft.lan.apply.desc")
                        : portInvalid()
                                ? t("bleachcraft.lan.apply.port")
                                : t("bleachcraft.lan.apply.unchanged"),
                () -> apply.onPress(new KeyEvent(GLFW.GLFW_KEY_ENTER, 0, 0))));
        // Cancel is always shown and enabled, since back still works without a vanilla cancel
        // button by closing the screen.
        chips.add(new MenuForm.Chip(() -> CommonComponents.GUI_CANCEL.getString(),
                () -> true, () -> t("bleachcraft.lan.cancel.desc"), this::back));
        form.set(rows, chips, false);
    }

    private void back() {
        // Pressing vanilla's cancel lets the screen run its own cancel handling.
        if (cancel != null) cancel.onPress(new KeyEvent(GLFW.GLFW_KEY_ENTER, 0, 0));
        else screen.onClose();
    }

    @Override
    Component title() {
        return screen.getTitle();
    }

    @Override
    String description() {
        return form.description();
    }

    @Override
    List<MenuFrame.Hint> hints() {
        return List.of(
                MenuFrame.Hint.icon(MenuIcons.UPDOWN, "bleachcraft.menu.hint.select"),
                MenuFrame.Hint.icon(MenuIcons.LEFTRIGHT, "bleachcraft.menu.hint.change"),
                MenuFrame.Hint.key("key.bleachcraft.menu.enter", "bleachcraft.menu.hint.confirm"),
                MenuFrame.Hint.key("key.bleachcraft.menu.esc", "bleachcraft.menu.hint.cancel"));
    }

    @Override
    boolean key(KeyEvent e) {
        // Escape is consumed here, so it never reaches the form.
        if (e.isEscape()) {
            back();
            return true;
        }
        return form.key(e);
    }

    @Override
    boolean chr(CharacterEvent e) {
        return form.chr(e);
    }

    @Override
    boolean click(float mx, float my, boolean dbl) {
        return form.click(mx, my);
    }

    @Override
    float draw(GuiGraphicsExtractor g, MenuMetrics m, int mx, int my) {
        // the screen rebuilt its widgets while open → pick up the new vanilla widgets,
        // otherwise the form acts on stale ones
        var all = new ArrayList<GuiEventListener>();
        // With lan null the list stays empty and no rebuild is tried.
        if (lan != null) flatten(screen.children(), all);
        // A rebuilt screen holds new widget objects, so the old lan cycle no longer appears among
        // its children.
        if (lan != null && !all.contains(lan)) {
            find();
            build();
        }
        return form.draw(g, font, m, frame);
    }
}
