/*
 * Replaces the layout of the vanilla Create New World screen with a keyboard-driven form of three
 * tabs that reads and writes the screen's WorldCreationUiState directly. showTab rebuilds the
 * MenuForm rows for the chosen tab, and each row pulls its label, value and enabled flag through
 * suppliers on demand and writes changes straight back to the state. Key, character, click and
 * scroll input first checks for a tab switch and otherwise falls through to the form. drawTabs
 * paints the tab strip on every frame and records the hit boxes that click and scroll test later.
 * The Create, experiments and data pack actions reach private CreateWorldScreen methods by
 * reflection.
 */
package net.mcreator.bleachcraft.client.menu;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.client.gui.screens.worldselection.PresetEditor;
import net.minecraft.client.gui.screens.worldselection.WorldCreationGameRulesScreen;
import net.minecraft.client.gui.screens.worldselection.WorldCreationUiState;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.WorldDataConfiguration;

import org.lwjgl.glfw.GLFW;

final class CreateWorldSkin extends ScreenSkin {
    /**
     * The order of these keys fixes the tab indices, so 0 and 1 match showTab's explicit cases and
     * index 2 lands in its default branch.
     */
    private static final String[] TABS = {
            "createWorld.tab.game.title", "createWorld.tab.world.title", "createWorld.tab.more.title"
    };
    /**
     * TAB_Y, TAB_RULE_Y and TABS_RIGHT are fractions of the screen height or width. They are
     * multiplied by MenuMetrics sizes in drawTabs, so the strip scales with the window.
     */
    private static final float TAB_Y = 0.136F;
    private static final float TAB_RULE_Y = 0.172F;
    private static final float TABS_RIGHT = 0.60F;

    private final CreateWorldScreen create;
    private final WorldCreationUiState state;
    private final MenuForm form = new MenuForm();
    /**
     * The name and seed fields outlive each showTab rebuild, so typed text and the caret stay put
     * when the user switches tabs and comes back.
     */
    private final MenuTextField name = new MenuTextField(32);
    private final MenuTextField seed = new MenuTextField(32);
    /**
     * The index of the selected tab, held in the range 0 to 2 by the floorMod in showTab.
     */
    private int tab;
    /**
     * Each entry is {left, top, right, bottom} in screen pixels and is refilled by drawTabs on
     * every frame. The list stays empty until the first draw, so earlier clicks and scrolls skip
     * the tab logic.
     */
    private final List<int[]> tabBoxes = new ArrayList<>(3);

    CreateWorldSkin(CreateWorldScreen create) {
        super(create, "create_world");
        this.create = create;
        this.state = create.getUiState();
        // The fields are seeded from the current state so that editing starts from the existing
        // name and seed; showTab(0) then builds the first rows.
        name.setValue(state.getName());
        seed.setValue(state.getSeed());
        showTab(0);
    }

    /**
     * Resolves a translation key at call time. Because it is called inside suppliers, labels are
     * looked up again on each use rather than once when the row is built.
     */
    private static String t(String key) {
        return Component.translatable(key).getString();
    }

    private static String onOff(boolean value) {
        return (value ? CommonComponents.OPTION_ON : CommonComponents.OPTION_OFF).getString();
    }

    /**
     * Wraps the field's plain form adapter so that after every key or character, whether the field
     * used it or not, the whole field value is pushed to the consumer and the state mirrors the
     * box. value and caret only forward.
     */
    private MenuForm.Text bound(MenuTextField field, Consumer<String> to) {
        MenuForm.Text text = MenuForm.of(field);
        return new MenuForm.Text() {
            @Override
            public String value() {
                return text.value();
            }

            @Override
            public int caret() {
                return text.caret();
            }

            @Override
            public boolean key(KeyEvent event) {
                boolean used = text.key(event);
                to.accept(field.value());
                return used;
            }

            @Override
            public boolean chr(CharacterEvent event) {
                boolean used = text.chr(event);
                to.accept(field.value());
                return used;
            }
        };
    }

    private void showTab(int index) {
        // floorMod wraps in both directions: from tab 0 a step of -1 gives 2, and from tab 2 a
        // step of +1 gives 0.
        tab = Math.floorMod(index, TABS.length);
        form.at = 0;
        List<MenuForm.Row> rows = new ArrayList<>();
        switch (tab) {
            case 0 -> {
                rows.add(new MenuForm.Row(MenuForm.Kind.TEXT, () -> t("selectWorld.enterName"))
                        .text(bound(name, state::setName), "")
                        .describe(() -> Component.translatable("selectWorld.targetFolder",
                                state.getTargetFolder()).getString()));
                // Only these three modes are cycled, in this order.
                final WorldCreationUiState.SelectedGameMode[] modes = {
                        WorldCreationUiState.SelectedGameMode.SURVIVAL, WorldCreationUiState.SelectedGameMode.HARDCORE,
                        WorldCreationUiState.SelectedGameMode.CREATIVE
                };
                rows.add(new MenuForm.Row(MenuForm.Kind.CYCLE, () -> t("selectWorld.gameMode"))
                        .value(() -> state.getGameMode().displayName.getString())
                        .describe(() -> state.getGameMode().getInfo().getString())
                        .enabled(() -> !state.isDebug())
                        .turn(direction -> {
                            // If the current mode is not in the array, indexOf gives -1. A step of
                            // +1 then selects SURVIVAL, and a step of -1 gives floorMod(-2, 3) =
                            // 1, which is HARDCORE.
                            int at = Arrays.asList(modes).indexOf(state.getGameMode());
                            state.setGameMode(modes[Math.floorMod(at + direction, modes.length)]);
                        }));
                rows.add(new MenuForm.Row(MenuForm.Kind.CYCLE, () -> t("options.difficulty"))
                        .value(() -> state.getDifficulty().getDisplayName().getString())
                        .describe(() -> state.getDifficulty().getInfo().getString())
                        .enabled(() -> !state.isHardcore())
                        .turn(direction -> {
                            Difficulty[] all = Difficulty.values();
                            // Steps through every Difficulty by ordinal and wraps at both ends.
                            // The row is disabled while hardcore is selected.
                            state.setDifficulty(all[Math.floorMod(state.getDifficulty().ordinal() + direction, all.length)]);
                        }));
                rows.add(new MenuForm.Row(MenuForm.Kind.CYCLE, () -> t("selectWorld.allowCommands"))
                        .value(() -> onOff(state.isAllowCommands()))
                        .describe(() -> t("selectWorld.allowCommands.info"))
                        .enabled(() -> !state.isDebug() && !state.isHardcore())
                        .turn(direction -> state.setAllowCommands(!state.isAllowCommands())));
            }
            case 1 -> {
                rows.add(new MenuForm.Row(MenuForm.Kind.CYCLE, () -> t("selectWorld.mapType"))
                        .value(() -> state.getWorldType().describePreset().getString())
                        .describe(() -> state.getWorldType().isAmplified()
                                ? t("generator.minecraft.amplified.info") : t("bleachcraft.create.type.desc"))
                        .enabled(() -> state.getWorldType().preset() != null)
                        .turn(direction -> {
                            List<WorldCreationUiState.WorldTypeEntry> types = state.getNormalPresetList();
                            if (!types.isEmpty()) {
                                // A type missing from the normal list clamps to index 0, so
                                // stepping by +1 moves to entry 1. An empty list leaves the type
                                // unchanged.
                                int at = Math.max(0, types.indexOf(state.getWorldType()));
                                state.setWorldType(types.get(Math.floorMod(at + direction, types.size())));
                            }
                        }));
                rows.add(new MenuForm.Row(MenuForm.Kind.LINK, () -> t("selectWorld.customizeType"))
                        .describe(() -> state.getPresetEditor() != null ? t("bleachcraft.create.customize.desc")
                                : t("bleachcraft.create.customize.none"))
                        .enabled(() -> !state.isDebug() && state.getPresetEditor() != null)
                        .run(() -> {
                            // The editor is read again when the row runs, because the world type
                            // may have changed since the rows were built. A null editor makes this
                            // do nothing.
                            PresetEditor editor = state.getPresetEditor();
                            if (editor != null) {
                                // The create screen is passed as the parent of the edit screen.
                                minecraft.gui.setScreen(editor.createEditScreen(create, state.getSettings()));
                            }
                        }));
                // The seed row shows the seed hint as its placeholder text and in its description.
                rows.add(new MenuForm.Row(MenuForm.Kind.TEXT, () -> t("selectWorld.enterSeed"))
                        .text(bound(seed, state::setSeed), t("selectWorld.seedInfo"))
                        .describe(() -> t("selectWorld.enterSeed") + ". " + t("selectWorld.seedInfo")));
                rows.add(new MenuForm.Row(MenuForm.Kind.CYCLE, () -> t("selectWorld.mapFeatures"))
                        .value(() -> onOff(state.isGenerateStructures()))
                        .describe(() -> t("selectWorld.mapFeatures.info"))
                        .enabled(() -> !state.isDebug())
                        .turn(direction -> state.setGenerateStructures(!state.isGenerateStructures())));
                rows.add(new MenuForm.Row(MenuForm.Kind.CYCLE, () -> t("selectWorld.bonusItems"))
                        .value(() -> onOff(state.isBonusChest()))
                        .describe(() -> t("bleachcraft.create.bonus.desc"))
                        .enabled(() -> !state.isHardcore() && !state.isDebug())
                        .turn(direction -> state.setBonusChest(!state.isBonusChest())));
            }
            default -> {
                rows.add(new MenuForm.Row(MenuForm.Kind.LINK, () -> t("selectWorld.gameRules"))
                        .describe(() -> t("bleachcraft.create.rules.desc"))
                        .run(() -> minecraft.gui.setScreen(new WorldCreationGameRulesScreen(
                                state.getGameRules().copy(state.getSettings().dataConfiguration().enabledFeatures()),
                                rules -> {
                                    minecraft.gui.setScreen(create);
                                    rules.ifPresent(state::setGameRules);
                                }))));
                rows.add(new MenuForm.Row(MenuForm.Kind.LINK, () -> t("selectWorld.experiments"))
                        .describe(() -> t("bleachcraft.create.experiments.desc"))
                        .run(() -> openVanilla("openExperimentsScreen")));
                rows.add(new MenuForm.Row(MenuForm.Kind.LINK, () -> t("selectWorld.dataPacks"))
                        .describe(() -> Component.translatable("bleachcraft.create.packs.desc",
                                state.getSettings().dataConfiguration().dataPacks().getEnabled().size()).getString())
                        .run(() -> openVanilla("openDataPackSelectionScreen")));
            }
        }
        // The Create chip runs the private onCreate method through callVanilla, and the Cancel
        // chip pops the screen. Both chips report themselves as always enabled.
        form.set(rows, List.of(
                new MenuForm.Chip(() -> t("selectWorld.create"), () -> true,
                        () -> t("bleachcraft.create.create.desc"), () -> callVanilla("onCreate")),
                new MenuForm.Chip(() -> CommonComponents.GUI_CANCEL.getString(), () -> true,
                        () -> t("bleachcraft.create.cancel.desc"), create::popScreen)),
                true);
    }

    /**
     * Looks up a private method by name that takes one WorldDataConfiguration, and calls it on the
     * create screen with the current data configuration. On any lookup or call failure it only
     * logs a warning and no screen opens.
     */
    private void openVanilla(String method) {
        try {
            Method open = CreateWorldScreen.class.getDeclaredMethod(
                    method, WorldDataConfiguration.class);
            open.setAccessible(true);
            open.invoke(create, state.getSettings().dataConfiguration());
        } catch (ReflectiveOperationException | RuntimeException exception) {
            BleachcraftMod.LOGGER.warn("Could not open {} from Create New World.", method, exception);
        }
    }

    /**
     * The no-argument counterpart of openVanilla. If onCreate cannot be found or throws, clicking
     * Create only logs a warning.
     */
    private void callVanilla(String method) {
        try {
            Method call = CreateWorldScreen.class.getDeclaredMethod(method);
            call.setAccessible(true);
            call.invoke(create);
        } catch (ReflectiveOperationException | RuntimeException exception) {
            BleachcraftMod.LOGGER.warn("Could not call {} on Create New World.", method, exception);
        }
    }

    @Override
    Component title() {
        return Component.translatable("selectWorld.create");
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
                MenuFrame.Hint.keys("key.bleachcraft.menu.q", "key.bleachcraft.menu.e",
                        "bleachcraft.menu.hint.tab"),
                MenuFrame.Hint.key("key.bleachcraft.menu.esc", "bleachcraft.menu.hint.cancel"));
    }

    @Override
    boolean key(KeyEvent event) {
        // Checks run in a fixed order: Escape cancels, Ctrl+Tab steps forward (Shift steps back),
        // and Q or E switch tabs only when the form is not typing, so those letters can still be
        // typed into the name and seed.
        int key = event.key();
        if (event.isEscape()) {
            create.popScreen();
            return true;
        }
        if (key == GLFW.GLFW_KEY_TAB && event.hasControlDown()) {
            showTab(tab + (event.hasShiftDown() ? -1 : 1));
            return true;
        }
        if ((key == GLFW.GLFW_KEY_Q || key == GLFW.GLFW_KEY_E) && !form.typing()) {
            showTab(tab + (key == GLFW.GLFW_KEY_E ? 1 : -1));
            return true;
        }
        return form.key(event);
    }

    @Override
    boolean chr(CharacterEvent event) {
        // Swallows the character event for q and e when the form is not typing. Otherwise the key
        // press that just switched tabs would also reach the newly built form as typed input.
        if (!form.typing() && (event.codepoint() == 'q' || event.codepoint() == 'e'
                || event.codepoint() == 'Q' || event.codepoint() == 'E')) {
            return true;
        }
        return form.chr(event);
    }

    @Override
    boolean click(float x, float y, boolean doubleClick) {
        // Tab boxes are tested before the form, so the strip takes priority. Clicking the tab that
        // is already selected consumes the click without rebuilding the rows.
        for (int index = 0; index < tabBoxes.size(); index++) {
            int[] box = tabBoxes.get(index);
            if (x >= box[0] && x < box[2] && y >= box[1] && y < box[3]) {
                if (index != tab) showTab(index);
                return true;
            }
        }
        return form.click(x, y);
    }

    @Override
    void scroll(float x, float y, int direction) {
        // Scrolling switches tabs only when the pointer is above the bottom of the first tab box
        // plus 8 × t2 pixels, moving one tab per step. Scrolls anywhere else are ignored and never
        // reach the form.
        if (!tabBoxes.isEmpty() && y < tabBoxes.getFirst()[3] + 8 * MenuMetrics.of(minecraft).t2()) {
            showTab(tab + direction);
        }
    }

    @Override
    float draw(GuiGraphicsExtractor graphics, MenuMetrics m, int mouseX, int mouseY) {
        // The tabs are drawn first so that tabBoxes matches this frame's layout; the method
        // returns the form's own draw result.
        drawTabs(graphics, m);
        return form.draw(graphics, font, m, frame);
    }

    private void drawTabs(GuiGraphicsExtractor graphics, MenuMetrics m) {
        int t1 = m.t1();
        int t2 = m.t2();
        float tabY = TAB_Y * m.height();
        // The left edge follows the ribbon at the strip's height. The Q key cap sits there, and
        // the E key cap is right-aligned to TABS_RIGHT.
        float left = MenuChrome.ribbonX(m, tabY) + 5.5F * t1;
        float right = TABS_RIGHT * m.width();

        String q = t("key.bleachcraft.menu.q");
        String e = t("key.bleachcraft.menu.e");
        int qW = MenuFrame.capWidth(font, m, q, null);
        int eW = MenuFrame.capWidth(font, m, e, null);
        MenuChrome.keyCap(graphics, font, q, null, left, tabY, m, 255);
        MenuChrome.keyCap(graphics, font, e, null, right - eW, tabY, m, 255);

        // The first tab starts 18 × t2 after the Q cap. For example, with left = 100, qW = 30 and
        // t2 = 2, x = round(100 + 30 + 12 + 24) = 166.
        int x = Math.round(left + qW + 6 * t2 + 12 * t2);
        int tabH = 24 * t2;
        int top = Math.round(tabY - tabH / 2.0F);
        tabBoxes.clear();
        for (int index = 0; index < TABS.length; index++) {
            String label = t(TABS[index]);
            // Each tab has 8 × t2 of padding on each side of its label, is 24 × t2 tall and is
            // centred on tabY. The next tab starts after a 4 × t2 gap.
            int w = 8 * t2 + MenuType.width(font, label, t2, 1.0F) + 8 * t2;
            tabBoxes.add(new int[]{x, top, x + w, top + tabH});
            boolean isSelected = index == tab;
            if (isSelected) {
                // The chip texture is cached under a key that includes the tab index and pixel
                // width, so a new width, for example from a different label language, gets its own
                // texture. Its size is given in t2 units with a minimum of 1.
                MenuTextures.Tex chip = frame.textures.get("tab_chip_" + index + "_" + w,
                        (w / t2) + "x" + (tabH / t2),
                        () -> MenuChrome.paintChip(Math.max(1, w / t2), Math.max(1, tabH / t2)));
                MenuTextures.draw(graphics, chip, x, top, t2, 0xFFFFFFFF);
                MenuTextures.Tex chevron = frame.icon("chevron_down", MenuIcons.CHEVRON_DOWN);
                // The chevron is centred under the selected tab, one t2 below the rule.
                MenuTextures.draw(graphics, chevron, Math.round(x + w / 2.0F - chevron.width() * t2 / 2.0F),
                        Math.round(TAB_RULE_Y * m.height() + t2), t2, 0xFF2B52F0);
            }
            // The selected label is drawn dark over its chip; the others are drawn grey.
            MenuType.draw(graphics, font, label, x + 8 * t2, top + 4 * t2, t2, 1.0F,
                    isSelected ? 0xFF0A0C11 : 0xFFB7BEC9);
            x += w + 4 * t2;
        }

        float ruleY = TAB_RULE_Y * m.height();
        // The rule runs from the ribbon at the rule's height across to the same right edge as the
        // E key cap.
        frame.drawRule(graphics, m, "tab_rule", MenuChrome.ribbonX(m, ruleY) + 4.5F * t1,
                right, ruleY, 0.55F, 1.0F);
    }

}
