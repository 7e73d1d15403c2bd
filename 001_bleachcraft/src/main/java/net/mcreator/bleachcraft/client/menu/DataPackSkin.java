/*
 * Presents the vanilla data pack selection screen through an OptionsPacks panel. The factory of
 * reads the screen's private model and pack folder, and the model's repository, by reflection, and
 * returns null if any lookup fails, so callers must handle null. Input goes to the panel, except
 * that Escape closes the screen when the panel is not typing. draw passes mouse movement on only
 * when the position changes, and hands the panel a rectangle sized from screen fractions.
 */
package net.mcreator.bleachcraft.client.menu;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.packs.PackSelectionModel;
import net.minecraft.client.gui.screens.packs.PackSelectionScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.repository.PackRepository;

final class DataPackSkin extends ScreenSkin {
    private final PackSelectionScreen packsScreen;
    private final OptionsPacks packs;
    /**
     * MIN_VALUE marks that no mouse position has been seen yet, so the first draw records the
     * position without reporting a move.
     */
    private int lastX = Integer.MIN_VALUE;
    private int lastY = Integer.MIN_VALUE;

    private DataPackSkin(PackSelectionScreen screen, PackSelectionModel model, PackRepository repository, Path folder) {
        super(screen, "data_packs");
        this.packsScreen = screen;
        this.packs = new OptionsPacks(minecraft, model, repository, folder, frame, screen,
                "bleachcraft.create.packs.help");
    }

    static DataPackSkin of(PackSelectionScreen screen) {
        try {
            PackSelectionModel model = (PackSelectionModel) read(PackSelectionScreen.class, "model", screen);
            Path folder = (Path) read(PackSelectionScreen.class, "packDir", screen);
            // The repository is read from the model, so the model has to be read first.
            PackRepository repository = (PackRepository) read(PackSelectionModel.class, "repository", model);
            return new DataPackSkin(screen, model, repository, folder);
        } catch (ReflectiveOperationException | RuntimeException exception) {
            return null;
        }
    }

    /**
     * getDeclaredField looks only at fields declared on owner itself, not its superclasses, so the
     * field name must be declared on that exact class.
     */
    private static Object read(Class<?> owner, String name, Object from) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(from);
    }

    @Override
    Component title() {
        return screen.getTitle();
    }

    @Override
    String description() {
        return packs.description();
    }

    @Override
    List<MenuFrame.Hint> hints() {
        return List.of(
                MenuFrame.Hint.icon(MenuIcons.UPDOWN, "bleachcraft.menu.hint.select"),
                MenuFrame.Hint.key("key.bleachcraft.menu.enter", "bleachcraft.menu.hint.move"),
                new MenuFrame.Hint(List.of("key.bleachcraft.menu.shift"), MenuIcons.UPDOWN,
                        Component.translatable("bleachcraft.menu.hint.reorder")),
                MenuFrame.Hint.key("key.bleachcraft.menu.esc", "bleachcraft.menu.hint.done"));
    }

    @Override
    boolean key(KeyEvent event) {
        // Escape pressed while the panel is typing is passed to the panel instead of closing the
        // screen.
        if (event.isEscape() && !packs.typing()) {
            packsScreen.onClose();
            return true;
        }
        return packs.keyPressed(event);
    }

    @Override
    boolean chr(CharacterEvent event) {
        return packs.charTyped(event);
    }

    @Override
    boolean click(float x, float y, boolean doubleClick) {
        return packs.mouseClicked(x, y, doubleClick);
    }

    @Override
    void scroll(float x, float y, int direction) {
        packs.scroll(x, y, direction);
    }

    @Override
    float draw(GuiGraphicsExtractor graphics, MenuMetrics m, int mouseX, int mouseY) {
        int t2 = m.t2();
        // The panel rectangle is {left, top, right, bottom}: the top is 12.5% of the height, the
        // right 86% of the width and the bottom 74.5% of the height. The left edge follows the
        // ribbon at the bottom line plus the frame inset.
        float bottom = 0.745F * m.height();
        float left = MenuChrome.ribbonX(m, bottom) + MenuFrame.inset(m) + 6 * t2;
        if (mouseX != lastX || mouseY != lastY) {
            if (lastX != Integer.MIN_VALUE) packs.mouseMoved(mouseX, mouseY);
            lastX = mouseX;
            lastY = mouseY;
        }
        packs.draw(graphics, font, m,
                new int[]{Math.round(left), Math.round(0.125F * m.height()),
                        Math.round(0.86F * m.width()), Math.round(bottom)},
                1.0F);
        // Always returns 0, whatever the panel drew.
        return 0.0F;
    }
}
