package net.mcreator.bleachcraft.client.menu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleSupplier;
import net.mcreator.bleachcraft.client.characterflow.FlowKeyGate;
import net.mcreator.bleachcraft.client.customization.CustomizationSections;
import net.mcreator.bleachcraft.client.customization.HumanoidCustomizationDraft;
import net.mcreator.bleachcraft.client.inventory.BleachInventoryScreen;
import net.mcreator.bleachcraft.network.BleachInventoryOpenRequestPayload;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import org.jspecify.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

public final class BleachCharacterScreen extends Screen {
    private enum Phase { ARRIVE, IDLE, LEAVE }

    /** Which slice of the screen a control belongs to. */
    private enum Region { RAIL, BENCH, VIEWS, PAGES }

    private record Node(String key, Region region, float x, float y, float w, float h,
                        boolean clipped, @Nullable Runnable press, @Nullable Slider slider) {
        boolean contains(float px, float py) {
            return px >= x && px < x + w && py >= y && py < y + h;
        }

        float cx() {
            return x + w / 2f;
        }

        float cy() {
            return y + h / 2f;
        }
    }

    private record Slider(float left, float width, DoubleSupplier value, DoubleConsumer set, float step, boolean wrap) {
        void setAt(float pointerX) {
            // The width is floored at 1 so a zero-width track cannot divide by zero. A pointer
            // left of the track gives 0, and one right of it gives 1.
            set.accept(MenuPaint.clamp01((pointerX - left) / Math.max(1f, width)));
        }

        void adjust(float delta) {
            double next = value.getAsDouble() + delta;
            // A wrapping slider folds any value back into [0, 1); the double modulo handles
            // negatives, so -0.1 becomes 0.9. A non-wrapping slider clamps to [0, 1] instead.
            set.accept(wrap ? (next % 1.0 + 1.0) % 1.0 : Math.max(0.0, Math.min(1.0, next)));
        }
    }

    private final boolean firstJoin;
    private final @Nullable BleachInventoryScreen inventoryReturnScreen;
    private @Nullable MenuMetrics metrics;
    private @Nullable SkillTreeCatalog pagesCatalog;
    private @Nullable HumanoidCustomizationDraft draft;

    private String race = "";
    private CustomizationSections.Tab tab = CustomizationSections.Tab.GENDER;
    /** The last tab opened inside each section. */
    private final Map<String, CustomizationSections.Tab> tabsBySection = new HashMap<>();
    /** View requested for the active tab. {@code null} follows the tab. */
    private CustomizationSections.@Nullable Framing viewOverride;
    private Phase phase = Phase.ARRIVE;

    private @Nullable String focus;
    private boolean focusFirstPending;
    private boolean scrollToFocus;
    private List<Node> nodes = List.of();

    /** Last pointer position, so merely resting the cursor over a control cannot override the keyboard. */
    private float lastPointerX = Float.NaN;
    private float lastPointerY = Float.NaN;
    private boolean pointerHeld;
    private @Nullable String pressedKey;
    private @Nullable Slider activeSlider;
    private boolean rotating;
    private boolean spinning;
    private float scroll;
    private float scrollMax;
    private float contentTop;
    private float contentBottom;
    private float benchLeft;
    private float benchWidth;
    private float modelYaw = 180f;

    private float weaponSpin;
    private float weaponPitch;
    private boolean completionSent;
    private long inventoryReplyBy;
    private boolean leaving;
    private boolean naming;
    private final CharacterNameField nameField = new CharacterNameField();

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (!naming) return super.charTyped(event);
        if (hollowLocked()) {
            refuseLocked();
            return true;
        }
        // Typed characters are still consumed once the name is sent, before the draft exists, or
        // while leaving, so they never reach the base screen.
        if (completionSent || draft == null || phase == Phase.LEAVE || leaving) return true;
        nameEdit(nameField.insert(event.codepointAsString()));
        return true;
    }

    private void nameKey(KeyEvent event, FlowKeyGate.Press press) {
        if (completionSent) return;
        int key = event.key();
        /* While Hollow locks the controls, only Escape and Enter still get through. */
        if (hollowLocked() && !event.isEscape() && key != GLFW.GLFW_KEY_ENTER
                && key != GLFW.GLFW_KEY_KP_ENTER) {
            refuseLocked();
            return;
        }
        // Control with Alt is left alone, because on some layouts Ctrl+Alt types ordinary
        // characters (AltGr).
        if (event.hasControlDownWithQuirk() && !event.hasAltDown()) {
            if (event.isPaste()) {
                nameEdit(nameField.insert(minecraft.keyboardHandler.getClipboard()));
            } else switch (key) {
                case GLFW.GLFW_KEY_LEFT -> nameEdit(nameField.moveCaret(-1, true));
                case GLFW.GLFW_KEY_RIGHT -> nameEdit(nameField.moveCaret(1, true));
                case GLFW.GLFW_KEY_BACKSPACE -> nameEdit(nameField.backspace(true));
                case GLFW.GLFW_KEY_DELETE -> nameEdit(nameField.forwardDelete(true));
                case GLFW.GLFW_KEY_R -> suggestName();
                default -> {
                }
            }
            return;
        }
        if (event.isEscape()) {
            closeNaming(true);
            return;
        }
        switch (key) {
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> {
                // Only a fresh press starts the confirm hold; key repeats would otherwise restart
                // it.
                if (press == FlowKeyGate.Press.FRESH) startNameHold();
            }
            case GLFW.GLFW_KEY_BACKSPACE -> nameEdit(nameField.backspace(false));
            case GLFW.GLFW_KEY_DELETE -> nameEdit(nameField.forwardDelete(false));
            case GLFW.GLFW_KEY_LEFT -> nameEdit(nameField.moveCaret(-1, false));
            case GLFW.GLFW_KEY_RIGHT -> nameEdit(nameField.moveCaret(1, false));
            case GLFW.GLFW_KEY_HOME -> nameEdit(nameField.moveCaret(-1, true));
            case GLFW.GLFW_KEY_END -> nameEdit(nameField.moveCaret(1, true));
            default -> {
            }
        }
    }

    private @Nullable Node nodeAt(float x, float y) {
        /* Later nodes take precedence. */
        for (int i = nodes.size() - 1; i >= 0; i--) {
            Node node = nodes.get(i);
            if (!node.contains(x, y)) continue;
            // A clipped control only answers inside the scrolling content band; the part scrolled
            // out above or below stays hit-testable otherwise and would catch clicks meant for the
            // header or footer.
            if (node.clipped() && (y < contentTop || y >= contentBottom)) continue;
            return node;
        }
        return null;
    }

    private @Nullable Node node(@Nullable String key) {
        if (key == null) return null;
        for (Node node : nodes) if (node.key().equals(key)) return node;
        return null;
    }

    @Override
    public void mouseMoved(double x, double y) {
        if (metrics == null || phase == Phase.LEAVE) return;
        float px = metrics.real(x);
        float py = metrics.real(y);
        // Motion under one scaled pixel on both axes is ignored, so a resting cursor that reports
        // tiny jitter cannot steal focus from the keyboard. NaN marks "no pointer seen yet", so
        // the first event always counts.
        if (!Float.isNaN(lastPointerX) && Math.abs(px - lastPointerX) < 1f && Math.abs(py - lastPointerY) < 1f) return;
        lastPointerX = px;
        lastPointerY = py;
        Node node = nodeAt(px, py);
        if (node != null && !node.key().equals(focus)) setFocus(node.key(), false);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (metrics == null || draft == null || phase == Phase.LEAVE || event.button() != 0) return false;
        float x = metrics.real(event.x());
        float y = metrics.real(event.y());
        // Once the name has been submitted, clicks are swallowed so the name screen cannot be
        // edited or re-confirmed.
        if (naming && completionSent) return true;
        pointerHeld = true;
        Node node = nodeAt(x, y);
        if (node != null) {
            setFocus(node.key(), false);
            if (node.slider() != null) {
                /* Accept a press slightly beyond either end of the track. */
                Slider slider = node.slider();
                // A press up to two scaled units past either track end still grabs the slider. A
                // press farther out on the same node only takes focus.
                float reach = 2 * metrics.t2();
                if (x >= slider.left() - reach && x <= slider.left() + slider.width() + reach) {
                    activeSlider = slider;
                    activeSlider.setAt(x);
                }
            } else if ("confirm".equals(node.key())) {
                pressConfirm();
            } else if ("name:field".equals(node.key())) {
                caretFromPointer(x);
            } else if (node.press() != null) {
                pressedKey = node.key();
                node.press().run();
            }
            return true;
        }
        /* Off every control, a press in the model area starts rotating it. */
        if (x > edgePx(y) + 24 * metrics.t2() && x < metrics.width() * 0.962f - 24 * metrics.t2()) {
            rotating = true;
            spinning = false;
        }
        return true;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        if (metrics == null) return false;
        if (activeSlider != null) {
            activeSlider.setAt(metrics.real(event.x()));
            return true;
        }
        if (rotating) {
            if (weaponView()) {
                weaponSpin += (float) dragX;
                // The weapon tilt is held to ±70 degrees, while its spin and the body yaw turn
                // freely without bounds.
                weaponPitch = Math.clamp(weaponPitch + (float) dragY, -70f, 70f);
            } else {
                modelYaw += (float) dragX;
            }
            return true;
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (activeSlider != null) {
            activeSlider = null;
            // Slider drags only set the draft locally. Releasing ends the drag and pushes the
            // pending change out immediately.
            flushSend(true);
        }
        rotating = false;
        pointerHeld = false;
        pressedKey = null;
        stopHold();
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        if (metrics == null || scrollY == 0) return false;
        float px = metrics.real(x);
        float py = metrics.real(y);
        // Scrolling only applies over the bench's content band; elsewhere it is passed on as
        // unhandled.
        if (px < benchLeft || px >= benchLeft + benchWidth || py < contentTop || py >= contentBottom) return false;
        // Each wheel notch scrolls a fixed 30 scaled units, whatever the wheel delta is. The value
        // is kept within [0, scrollMax].
        scroll = Math.clamp(scroll - (float) Math.signum(scrollY) * 30f * metrics.t2(), 0f, scrollMax);
        return true;
    }

    /* --- Focus navigation -------------------------------------------------- */

    private void setFocus(@Nullable String key, boolean keepInView) {
        focus = key;
        scrollToFocus = keepInView;
    }

    private void move(int dx, int dy, boolean big) {
        Node current = node(focus);
        // A focused slider takes left/right as value changes instead of moving focus; the big step
        // is eight times the normal step. Up and down still move focus away from it.
        if (current != null && current.slider() != null && dx != 0) {
            current.slider().adjust(dx * current.slider().step() * (big ? 8 : 1));
            return;
        }
        if (current == null) {
            Node first = firstControl();
            // When nothing has focus, the first clipped bench control is preferred, then the first
            // rail control. If neither exists, focus stays empty.
            if (first == null) for (Node node : nodes) if (node.region() == Region.RAIL) { first = node; break; }
            if (first != null) setFocus(first.key(), true);
            return;
        }
        /* Vertical moves stay inside the current region; among the pages only
           while another page lies in that direction. */
        float slack = 3f;
        Region home = current.region();
        boolean sameRegion = false;
        if (dy != 0) {
            // Vertical moves outside the pages always stay in their own region. For pages, the
            // move is kept in the region only if some other page lies that way; otherwise it may
            // leave to the nearest control anywhere.
            sameRegion = home != Region.PAGES;
            if (!sameRegion) for (Node node : nodes)
                if (node != current && node.region() == home && inDirection(node, current, dx, dy)) {
                    sameRegion = true;
                    break;
                }
        }
        Node best = null;
        float nearest = Float.MAX_VALUE;
        /* Directional nearest first; then position inside the target row/column. */
        List<float[]> scores = new ArrayList<>();
        List<Node> candidates = new ArrayList<>();
        for (Node node : nodes) {
            if (node == current) continue;
            if (sameRegion && node.region() != home) continue;
            float along = dx > 0 ? node.x() - (current.x() + current.w())
                    : dx < 0 ? current.x() - (node.x() + node.w())
                    : dy > 0 ? node.y() - (current.y() + current.h())
                    : current.y() - (node.y() + node.h());
            float centreMoved = dx != 0 ? (node.cx() - current.cx()) * dx : (node.cy() - current.cy()) * dy;
            // A candidate must lie ahead of the current control: its near edge may overlap by at
            // most the 3-pixel slack, and its centre must have moved more than 2 pixels in the
            // pressed direction. This keeps side-by-side neighbours out of an up/down move.
            if (along < -slack || centreMoved <= 2) continue;
            float gap = dx != 0
                    ? Math.max(0, Math.max(node.y() - (current.y() + current.h()), current.y() - (node.y() + node.h())))
                    : Math.max(0, Math.max(node.x() - (current.x() + current.w()), current.x() - (node.x() + node.w())));
            /* Sideways gap, plus a small weight for the centre offset, ranks candidates in the nearest band. */
            float offset = dx != 0 ? Math.abs(node.cy() - current.cy()) : Math.abs(node.cx() - current.cx());
            candidates.add(node);
            // Each score is {distance along the move, clamped at zero; sideways gap plus 5% of the
            // centre offset}. For example, a node 12 ahead, with a 0 gap and a centre 40 off
            // sideways, scores {12, 2}.
            scores.add(new float[] { Math.max(0, along), gap + offset * 0.05f });
            nearest = Math.min(nearest, Math.max(0, along));
        }
        // Any candidate within this band of the nearest distance counts as the next row or column.
        // Among those, the smallest sideways score wins, so a slightly farther control that is
        // straight ahead beats a nearer one off to the side.
        float band = 10 * metrics.t2();
        float bestAcross = Float.MAX_VALUE;
        for (int index = 0; index < candidates.size(); index++) {
            float[] score = scores.get(index);
            // Ties keep the earlier node, because a later candidate must score strictly lower to
            // replace it.
            if (score[0] > nearest + band || score[1] >= bestAcross) continue;
            bestAcross = score[1];
            best = candidates.get(index);
        }
        if (best != null) setFocus(best.key(), true);
    }

    private static boolean inDirection(Node node, Node from, int dx, int dy) {
        return dx != 0 ? (node.cx() - from.cx()) * dx > 2 : (node.cy() - from.cy()) * dy > 2;
    }

    private @Nullable Node firstControl() {
        for (Node node : nodes) if (node.region() == Region.BENCH && node.clipped()) return node;
        return null;
    }

    private void activate() {
        Node node = node(focus);
        if (node == null) return;
        if (node.slider() != null) {
            return;
        }
        if (node.press() != null) node.press().run();
    }

    /** Bring the focused control inside the scroller after keyboard/controller movement. */
    private void keepFocusInView() {
        if (!scrollToFocus || metrics == null) return;
        scrollToFocus = false;
        Node node = node(focus);
        if (node == null || !node.clipped()) return;
        float margin = 8 * metrics.t2();
        // The view scrolls just enough to bring the focused control's top or bottom inside an
        // 8-unit margin. Only clipped controls take part, and the request is consumed after one
        // use.
        if (node.y() < contentTop + margin) scroll = Math.clamp(scroll - (contentTop + margin - node.y()), 0, scrollMax);
        else if (node.y() + node.h() > contentBottom - margin)
            scroll = Math.clamp(scroll + (node.y() + node.h() - (contentBottom - margin)), 0, scrollMax);
    }

    private List<CustomizationSections.Category> sections() {
        return CustomizationSections.forRace(race);
    }

    private CustomizationSections.Category section() {
        return CustomizationSections.categoryOf(race, tab);
    }

    private int sectionIndex() {
        List<CustomizationSections.Category> sections = sections();
        String id = section().id();
        for (int index = 0; index < sections.size(); index++) if (sections.get(index).id().equals(id)) return index;
        return 0;
    }

    private boolean quincy() {
        return CustomizationSections.isQuincy(race);
    }

    private String sectionLabel(CustomizationSections.Category category) {
        return switch (category.id()) {
            case "face" -> "Face";
            case "weapon" -> quincy() ? "Spirit Weapon" : "Zanpakuto";
            default -> category.label();
        };
    }

    private String sectionTitle(CustomizationSections.Category category) {
        return "face".equals(category.id()) ? "Facial Features" : sectionLabel(category);
    }

    private String sectionIcon(CustomizationSections.Category category) {
        return switch (category.id()) {
            case "body" -> "section.body";
            case "hair" -> "section.head_hair";
            case "face" -> "section.face";
            case "spirit" -> "section.reiatsu";
            case "hollow" -> "section.hollow";
            default -> quincy() ? "section.spirit_weapon" : "section.zanpakuto";
        };
    }

    private static String tabLabel(CustomizationSections.Tab entry) {
        return switch (entry) {
            case GENDER -> "Body Frame";
            case SKIN -> "Skin Tone";
            case HAIR -> "Hair";
            case HAIR_COLOR -> "Hair Color";
            case HAIR2 -> "Hair 2";
            case HAIR2_COLOR -> "Hair 2 Color";
            case EYES -> "Eyes";
            case EYE_COLOR -> "Eye Color";
            case FACE -> "Nose & Mouth";
            case MARKINGS -> "Markings";
            case REIATSU -> "Reiatsu Color";
            case ZANPAKUTO -> "Zanpakuto";
            case SPIRIT_WEAPON -> "Spirit Weapon";
            case SHEATHE -> "Sheathe";
            case HOLLOW_MASK -> "Mask Fragment";
            case HOLLOW_HOLE -> "Hollow Hole";
        };
    }

    /** Wraps around the section list; restores the tab last opened in the target section. */
    private boolean goSection(int index) {
        List<CustomizationSections.Category> sections = sections();
        // floorMod wraps in both directions, so -1 selects the last section. An empty section list
        // would fail here.
        int next = Math.floorMod(index, sections.size());
        CustomizationSections.Category target = sections.get(next);
        if (target.id().equals(section().id())) return false;
        // The current tab is saved before switching. Returning to a section then restores its last
        // tab, if that tab still belongs to the section; otherwise the section's first tab opens.
        tabsBySection.put(section().id(), tab);
        CustomizationSections.Tab remembered = tabsBySection.get(target.id());
        openTab(remembered != null && target.tabs().contains(remembered) ? remembered : target.tabs().getFirst());
        // Focus on a section badge follows to the new section's badge. Any other focus is moved to
        // the first control once the new layout is built.
        if (focus != null && focus.startsWith("badge:")) setFocus("badge:" + target.id(), false);
        else focusFirstPending = true;
        return true;
    }

    private boolean goTab(int delta) {
        List<CustomizationSections.Tab> tabs = section().tabs();
        if (tabs.size() <= 1) return false;
        // A tab missing from the list has index -1, so a +1 step lands on the first tab.
        return pickTab(tabs.get(Math.floorMod(tabs.indexOf(tab) + delta, tabs.size())));
    }

    private boolean pickTab(CustomizationSections.Tab next) {
        if (next == tab) return false;
        openTab(next);
        if (focus != null && focus.startsWith("tab:")) setFocus("tab:" + next.name(), false);
        else focusFirstPending = true;
        return true;
    }

    /** Plays the press sound only when the selection actually changed. */
    private static void pressed(boolean changed) {
        if (changed) MenuSounds.press();
    }

    private void openTab(CustomizationSections.Tab next) {
        CustomizationSections.Tab reconciled = CustomizationSections.reconcile(race, next);
        // The requested tab may be changed to suit the race. If the result is the current tab,
        // scroll and the view are left unchanged.
        if (reconciled == tab) return;
        boolean wasWeapon = "weapon".equals(section().id());
        tab = reconciled;
        scroll = 0f;
        viewOverride = null;
        // Weapon data is requested only when entering the weapon section, not when switching tabs
        // within it.
        if ("weapon".equals(section().id()) && !wasWeapon) {
            requestWeaponSync();
        }
    }

    // The page ring is hidden during first-join character creation.
    private boolean ringShown() {
        return !firstJoin;
    }

    private String pageId() {
        return naming || !"weapon".equals(section().id()) ? "character" : "weapon";
    }

    private String pageLabel(SkillTreeCatalog.Page page) {
        return quincy() && page.labelQuincy() != null ? page.labelQuincy() : page.label();
    }

    private void stepPage(int delta) {
        if (!ringShown()) {
            flash("To finish, confirm your character and choose a name.");
            return;
        }
        if (pagesCatalog == null || pagesCatalog.pages.isEmpty()) return;
        List<SkillTreeCatalog.Page> pages = pagesCatalog.pages;
        int here = 0;
        // Without a match the ring steps from the first page.
        for (int index = 0; index < pages.size(); index++) if (pages.get(index).id().equals(pageId())) here = index;
        goPage(pages.get(Math.floorMod(here + delta, pages.size())).id());
    }

    private void goPage(String id) {
        // Page changes are ignored during the first 0.4 of screen time and once leaving has begun.
        // This keeps an early or repeated press from opening two screens.
        if (!ringShown() || leaving || now() < 0.4f) return;
        switch (id) {
            case "character" -> pressed(goSection(0));
            case "weapon" -> {
                List<CustomizationSections.Category> sections = sections();
                // Only races whose last section is the weapon section have a weapon page.
                if (sections.getLast().id().equals("weapon")) pressed(goSection(sections.size() - 1));
                else flash("This race carries no weapon to edit.");
            }
            case "inventory", "stats", "skills" -> {
                MenuSounds.press();
                closeSession();
                leaving = true;
                switch (id) {
                    case "inventory" -> {
                        // The inventory opens only after the server replies; the reply is expected
                        // within 3000 ms.
                        inventoryReplyBy = System.currentTimeMillis() + 3000L;
                        ClientPacketDistributor.sendToServer(new BleachInventoryOpenRequestPayload(true));
                    }
                    case "stats" ->
                            minecraft.gui.setScreen(new BleachStatSheetScreen(inventoryReturnScreen));
                    default -> minecraft.gui.setScreen(new BleachSkillTreeScreen(inventoryReturnScreen));
                }
            }
            default -> {
            }
        }
    }

    /* --- Model view ---------------------------------------------------------- */

    private boolean weaponView() {
        return !naming && (tab == CustomizationSections.Tab.ZANPAKUTO
                || tab == CustomizationSections.Tab.SPIRIT_WEAPON);
    }

    private boolean nameStop() {
        return naming && viewOverride == null;
    }

    private CustomizationSections.Framing framing() {
        return viewOverride != null ? viewOverride : tab.framing();
    }

    private static String stopId(CustomizationSections.Framing framing) {
        return switch (framing) {
            case BODY -> "full";
            case BUST -> "bust";
            case HEAD -> "head";
            case FACE -> "face";
        };
    }

    private static CustomizationSections.Framing framingOf(String id) {
        return switch (id) {
            case "bust" -> CustomizationSections.Framing.BUST;
            case "head" -> CustomizationSections.Framing.HEAD;
            case "face" -> CustomizationSections.Framing.FACE;
            default -> CustomizationSections.Framing.BODY;
        };
    }

    /** Visible height at the framing's camera distance. */
    private static float span(CustomizationSections.Framing framing) {
        double distance = switch (framing) {
            case BODY -> 4.7;
            case BUST -> 3.4;
            case HEAD -> 2.9;
            case FACE -> 2.4;
        };
        // Visible height is 2·d·tan(0.36). For BODY this is 2·4.7·0.376, about 3.54 units.
        return (float) (2 * distance * Math.tan(0.36));
    }

    /** Height the camera centres on for each framing. */
    private static float focusHeight(CustomizationSections.Framing framing) {
        return switch (framing) {
            case BODY -> 1.1f;
            case BUST -> 1.42f;
            case HEAD -> 1.72f;
            case FACE -> 1.76f;
        };
    }

    private String activeStop() {
        if (spinning) return "spin";
        return weaponView() ? "weapon" : nameStop() ? "name" : stopId(framing());
    }

    private void pickView(String id) {
        MenuSounds.press();
        switch (id) {
            case "spin" -> spinning = !spinning;
            case "reset" -> {
                spinning = false;
                weaponSpin = 0f;
                weaponPitch = 0f;
                viewOverride = null;
            }
            default -> {
                spinning = false;
                CustomizationSections.Framing chosen = framingOf(id);
                // Picking the active framing again clears the override, so the view goes back to
                // the tab's own framing.
                viewOverride = viewOverride == chosen ? null : chosen;
            }
        }
    }

}
