package net.mcreator.bleachcraft.client.menu;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleSupplier;
import net.mcreator.bleachcraft.ArrancarMaskCatalog;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.client.characterflow.CharacterFlowClient;
import net.mcreator.bleachcraft.client.characterflow.CharacterSelectType;
import net.mcreator.bleachcraft.client.characterflow.FlowKeyGate;
import net.mcreator.bleachcraft.client.customization.CustomizationSections;
import net.mcreator.bleachcraft.client.customization.HumanoidCustomizationDraft;
import net.mcreator.bleachcraft.client.customization.HumanoidCustomizationSession;
import net.mcreator.bleachcraft.client.inventory.BleachInventoryScreen;
import net.mcreator.bleachcraft.client.render.player.HumanoidPlayerRenderer;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.hollowform.HollowForms;
import net.mcreator.bleachcraft.inventory.WeaponEditorSnapshot;
import net.mcreator.bleachcraft.network.OpenHumanoidCustomizationPayload;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import org.jspecify.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * The character customization screen: appearance sections, weapon, Reiatsu and the
 * closing name step.
 */
public final class BleachCharacterScreen extends Screen {
    // ── Layout, as fractions of the screen. ──
    private static final float CREST_TOP = 0.014f, PAGES_Y = 0.074f, PAGES_GAP = 0.052f, PAGES_PITCH = 0.058f;
    private static final float PLATE_Y = 0.074f, PLATE_LEFT = 0.76f, PLATE_RIGHT = 0.972f;
    private static final float EDGE_TOP = 0.47f, EDGE_FOOT = 0.53f;
    private static final float RAIL_X = 0.04f, RAIL_TOP = 0.22f, RAIL_BOTTOM = 0.78f;
    private static final float BENCH_LEFT = 0.082f, BENCH_TOP = 0.150f, BENCH_BOTTOM = 0.865f, BENCH_GAP = 0.034f;
    private static final float CONFIRM_HEIGHT = 0.052f;
    private static final float FIGURE_X = 0.715f, FIGURE_HALF = 0.185f;
    private static final float TURNTABLE_Y = 0.828f;
    private static final float EMBLEM_Y = 0.470f;
    private static final float VIEWS_X = 0.962f, VIEWS_TOP = 0.300f, VIEWS_PITCH = 0.078f;
    private static final float WEAPON_HALF = 0.170f, WEAPON_TOP = 0.150f, WEAPON_BOTTOM = 0.790f;
    private static final int BADGE = 30, VIEW_BADGE = 24, SWATCH = 16, BIG_SWATCH = 38, TILE_MIN = 40, TILE_MAX = 58, TILE_GAP = 3, ICON = 16, RAIL_ROWS = 13, METAL_COUNT = 10;
    private static final int RAMP_PIXEL = 5, NAME_FIELD_ROWS = 32;
    private static final float FILL = 0.36f;
    private static final double HALF_LENS = 0.36;
    private static final int MAX_MODEL_SCALE = 280;
    private static final int MAX_TILE_PREVIEWS = 32;
    private static final float SPIRIT_SPAN = (float) (6.8 * Math.tan(HALF_LENS));

    // ── Palette ──
    private static final int[] INK = SkillTreeArt.INK;
    private static final int[] PAPER = SkillTreeArt.PAPER;
    private static final int[] SILVER = SkillTreeArt.SILVER;
    private static final int[] SILVER_DIM = {0x8B, 0x93, 0xA0};
    private static final int[] REI = SkillTreeArt.REI;
    private static final int[] ACCENT = SkillTreeArt.ACCENT;
    private static final int[] HALL_INK = {0x2C, 0x32, 0x40};
    private static final int[] SHADOW = {0x04, 0x05, 0x0E};
    private static final int OFFWHITE = 0xFFEE_F1F5;
    private static final int SILVER_ARGB = 0xFFB7_BEC9, SILVER_DIM_ARGB = 0xFF8B_93A0;
    private static final int REI_BRIGHT_ARGB = 0xFFB9_C6F2, ACCENT_ARGB = 0xFF2B_52F0;
    private static final int INK_ON_PAPER = 0xFF0A_0C11, HALL_INK_ARGB = 0xFF2C_3240, KICKER_ON_PAPER = 0xFF4A_5363, WARN = 0xFFFF_9A5C;
    private static final int PAPER_ARGB = 0xFFF6_F8FB, DIM_ON_PAPER = 0xFF4C_5466, DIM_CAP_FRAME = 0x994C_5466;
    private static final int INK_CAP_FRAME = 0xB80A_0C11;

    // ── Colour presets ──
    private static final int[] METALS = {0xD8DEE6, 0xA9B2BC, 0x7C858F, 0x565E68, 0x2E343B, 0xC9A227, 0xB87333, 0x9C7A4A, 0x6E7B8B, 0xE8E4D9};
    private static final int[] REIATSU_PRESETS = {0x00BFFF, 0x1E66FF, 0x7B3FF2, 0xC23BD6, 0xFF3B6B, 0xFF5A1F, 0xFFB020, 0xFFE45C, 0x5CFF8F, 0x19D1A0, 0x18E0E8, 0xFFFFFF, 0x000000};
    private static final String[] REIATSU_LAYER_NAMES = {"Primary", "Secondary", "Core"};
    private static final String[] REIATSU_KEYS = {"reiatsu", "reiatsu2", "reiatsu3"};

    // ── Behaviour ──
    private static final float CURTAIN = 0.35f, LEAVE_SECONDS = 0.25f, NOTICE_SECONDS = 2.6f, CONFIRM_HOLD = 0.9f, CARET_BLINK = 1.0f, SHAKE_SECONDS = 0.24f, LIT_SECONDS = 0.6f;
    private static final long CONFIRM_MILLIS = 220L, REJECT_GAP_NANOS = 160_000_000L, DRAG_SEND_MILLIS = 50L, LOCAL_COLOUR_MILLIS = 1_500L;
    private static final long FINISH_REPLY_MILLIS = 5_000L, INVENTORY_REPLY_MILLIS = 3_000L;
    private static final int KEY_TAB = 258, KEY_ENTER = 257, KEY_PAD_ENTER = 335, KEY_SPACE = 32, KEY_BACKSPACE = 259, KEY_DELETE = 261, KEY_RIGHT = 262, KEY_LEFT = 263, KEY_HOME = 268, KEY_END = 269, KEY_R = 82;

    private static final String NAME_TITLE = "Name", NAME_KICKER = "Last step", NAME_LABEL = "First Name", NAME_PLACEHOLDER = "Enter name", NAME_RULES = "3-10 letters, A-Z", NAME_LINE = "Choose a name. It cannot be changed later.", NAME_EMPTY = "New Character";
    private static final String NAME_NO_REPLY = "NO REPLY FROM THE SERVER. TRY AGAIN.";
    private static final String NAME_NOT_NOW = "CREATION CANNOT BE FINISHED RIGHT NOW.";
    private static final String CREATION_LEFT = "To finish, confirm your character and choose a name.";
    private static final String LOCKED_HOLLOW = "A Hollow's form is its own. Only its Reiatsu can change.";
    private static final String HOLLOW_NAME_LEFT = "A Name is revealed to you. Take it.";
    private static final float NAME_SPAN = (float) (7.8 * Math.tan(HALF_LENS));
    private static final float NAME_FOCUS = 1.38f;
    private static final float NAME_SINK = 0.38f;

    private enum Phase { ARRIVE, IDLE, LEAVE }
    private enum Region { RAIL, BENCH, VIEWS, PAGES }
    private enum Kind { NONE, ROW, GRID, SLIDER, BLOCK }

    private record Node(String key, Region region, float x, float y, float w, float h,
                        boolean clipped, @Nullable Runnable press, @Nullable Slider slider) {
        boolean contains(float px, float py) {
            // Half-open bounds, so two nodes that share an edge never both claim the same pointer.
            return px >= x && px < x + w && py >= y && py < y + h;
        }

        float cx() { return x + w / 2f; }
        float cy() { return y + h / 2f; }
    }

    private record Slider(float left, float width, DoubleSupplier value,
                          DoubleConsumer set, float step, boolean wrap) {
        void setAt(float pointerX) {
            // Maps the pointer to a 0..1 fraction of the track; width is floored at 1 so a
            // zero-width slider cannot divide by zero. Example: left 100, width 200, pointer 150
            // gives 0.25.
            set.accept(MenuPaint.clamp01((pointerX - left) / Math.max(1f, width)));
        }

        void adjust(float delta) {
            double next = value.getAsDouble() + delta;
            // A wrapping slider folds past either end back into 0..1, so 1.1 becomes 0.1 and -0.2
            // becomes 0.8; Java's % keeps the sign of the dividend, hence the second +1.0 and %
            // 1.0. A non-wrapping slider clamps instead.
            set.accept(wrap ? ((next % 1.0) + 1.0) % 1.0 : Math.max(0.0, Math.min(1.0, next)));
        }
    }

    private record Overlay(boolean clipped, Runnable draw) {}

    private record Option(String id, String label, @Nullable String num, boolean none,
                          @Nullable Consumer<AppearanceVariables> mutation, @Nullable ItemStack stack) {}

    private record Hsv(int rgb, float[] hsv) {}

    private record LocalColour(int rgb, long at) {}

    private record NameReturn(CustomizationSections.Tab tab, float scroll, @Nullable String focus,
                              CustomizationSections.@Nullable Framing viewOverride) {}

    private final MenuFrame frame = new MenuFrame("character", 0.30f, 0.50f);
    private final MenuSounds.Hover hover = new MenuSounds.Hover();
    private final long opened = System.nanoTime();
    private final boolean firstJoin;
    private final OpenHumanoidCustomizationPayload.ReturnDestination returnDestination;
    private final HumanoidCustomizationSession session;
    private final long previewInstanceId;
    private final @Nullable BleachInventoryScreen inventoryReturnScreen;
    private final boolean openOnWeapon;
    private final FlowKeyGate keys = new FlowKeyGate();
    private boolean keysCarried;

    private @Nullable MenuMetrics metrics;
    private @Nullable SkillTreeCatalog pagesCatalog;
    private @Nullable HumanoidCustomizationDraft draft;
    private long observedAttachmentSignature;
    private int observedMask;
    private String race = "";
    private CustomizationSections.Tab tab = CustomizationSections.Tab.GENDER;
    private final Map<String, CustomizationSections.Tab> tabsBySection = new HashMap<>();
    private CustomizationSections.@Nullable Framing viewOverride;
    private @Nullable UUID previewPlayerId;
    private @Nullable WeaponEditorSnapshot snapshot;
    private String weaponTier = "sealed";
    private String stowPart = "";
    private Phase phase = Phase.ARRIVE;
    private float phaseAt;
    private float leaveFrom;
    private long lastFrameNanos;

    private String notice = "";
    private float noticeAt = -10f;
    private @Nullable String focus;
    private boolean focusFirstPending;
    private boolean scrollToFocus;
    private List<Node> nodes = List.of();
    private List<Node> building = new ArrayList<>();
    private final List<Overlay> overlay = new ArrayList<>();

    private float lastPointerX = Float.NaN, lastPointerY = Float.NaN;
    private boolean pointerHeld;
    private @Nullable String pressedKey;
    private @Nullable Slider activeSlider;
    private boolean rotating, spinning;
    private float scroll, scrollMax, contentTop, contentBottom;
    private float benchLeft, benchWidth;
    private int contentCols;
    private boolean contentShown;
    private float modelYaw = 180f, weaponSpin, weaponPitch;
    private float viewSpan = span(CustomizationSections.Framing.BODY), viewFocus = focusHeight(CustomizationSections.Framing.BODY);
    private float sink;
    private boolean sinkPlaced;
    private int tilePreviewsUsed;
    private final Map<String, Hsv> hsv = new HashMap<>();
    private int reiatsuSlot;
    private final Map<String, LocalColour> localColours = new HashMap<>();
    private @Nullable Runnable pendingSend;
    private long lastSendAt;
    private float confirmAt = -1f;
    private boolean completionSent;
    private long completionCloseAt;
    private long finishReplyBy;
    private long inventoryReplyBy;
    private boolean leaving, naming;
    private final CharacterNameField nameField = new CharacterNameField();
    private String nameError = "";
    private @Nullable NameReturn nameReturn;
    private float caretAt, shakeAt = -10f, rulesLitAt = -10f, countLitAt = -10f;
    private long lastRejectNanos = System.nanoTime() - REJECT_GAP_NANOS;
    private float nameTextLeft;
    private @Nullable GuiGraphicsExtractor frameGraphics;
    private static final float PAGE_SETTLE_S = 0.4f;

    public BleachCharacterScreen(boolean firstJoin,
                                 OpenHumanoidCustomizationPayload.ReturnDestination returnDestination,
                                 long sessionNonce,
                                 @Nullable BleachInventoryScreen inventoryReturnScreen,
                                 boolean openOnWeapon) {
        super(Component.literal("Character"));
        this.firstJoin = firstJoin;
        // A null destination is treated as NONE so later comparisons never need a null check.
        this.returnDestination = returnDestination == null
                ? OpenHumanoidCustomizationPayload.ReturnDestination.NONE : returnDestination;
        this.session = new HumanoidCustomizationSession(sessionNonce);
        // Mixing the nonce with a rotated clock keeps two screens opened in one session from
        // sharing a preview id. Tile previews use this id plus 1 to MAX_TILE_PREVIEWS, and
        // removed() clears that same range.
        this.previewInstanceId = sessionNonce ^ Long.rotateLeft(System.nanoTime(), 17);
        this.inventoryReturnScreen = inventoryReturnScreen;
        this.openOnWeapon = openOnWeapon;
    }

    /** True when the screen was opened for the Hollow's naming. */
    private boolean hollowNaming() {
        return returnDestination == OpenHumanoidCustomizationPayload.ReturnDestination.HOLLOW_NAME;
    }

    /** A Hollow whose appearance is locked may only change its Reiatsu. */
    private boolean hollowLocked() {
        return !hollowNaming() && minecraft != null
                && HollowForms.appearanceLocked(minecraft.player);
    }

    /** Whether a node is locked for the Hollow's current state. */
    private boolean lockedNode(String key, Region region) {
        // While naming a Hollow, the rail and page strip are locked. For a locked Hollow form,
        // every bench control is locked except confirm, tabs and the name back button, and the
        // Reiatsu tab stays open unless the name step is showing.
        return hollowNaming()
                ? region == Region.RAIL || region == Region.PAGES
                : hollowLocked()
                        && region == Region.BENCH
                        && !"confirm".equals(key)
                        && !key.startsWith("tab:")
                        && !"btn:name-back".equals(key)
                        && (naming || tab != CustomizationSections.Tab.REIATSU);
    }

    /** Refuses a locked control with the matching notice. */
    private void refuseLocked() {
        reject();
        flash(hollowNaming() ? HOLLOW_NAME_LEFT : LOCKED_HOLLOW);
    }

    /** The server's reply to the Hollow's name request. */
    public void hollowNameResult(boolean ok, String status) {
        // Only a Hollow naming screen that has a request in flight accepts a verdict, so a
        // repeated or late reply changes nothing.
        if (!hollowNaming() || !completionSent) return; // a duplicate or stale verdict is ignored
        if (ok) {
            finishReplyBy = 0L;
            // Acceptance does not close at once: tick() leaves once CONFIRM_MILLIS has passed,
            // giving the confirmation a moment on screen.
            completionCloseAt = System.currentTimeMillis() + CONFIRM_MILLIS;
        } else {
            // Clearing completionSent lets the name be sent again after a refusal.
            completionSent = false;
            finishReplyBy = 0L;
            refuseName(status, true);
        }
    }

    /** Shades a locked control and draws a padlock over it. */
    private void drawLocked(GuiGraphicsExtractor graphics, String key,
                            float x, float y, float w, float h) {
        int t2 = metrics.t2();
        graphics.fill(Math.round(x), Math.round(y), Math.round(x + w), Math.round(y + h), 0xB4070910);
        float size = ICON * t2;
        // The padlock is drawn only when it fits, so a small control gets the shade but no icon.
        if (size > w || size > h) return;
        // A button more than three times as wide as it is tall gets its padlock on the left, inset
        // by half the height, instead of centred.
        boolean wide = key.startsWith("btn:") && w > 3 * h;
        float left = wide ? x + (h - size) / 2f + 2 * t2 : x + (w - size) / 2f;
        // Positions are snapped to multiples of t2 so the icon lands on the scaled pixel grid.
        drawIcon(graphics, "act.lock", Math.round(left / t2) * t2,
                Math.round((y + (h - size) / 2f) / t2) * t2, SILVER, 1f);
    }

    @Override
    protected void init() {
        CharacterSelectType.invalidateAdvances();
        // init() runs again on every resize; the flag stops the flow keys being carried more than
        // once.
        if (!keysCarried) {
            keysCarried = true;
            keys.carry(FlowKeyGate.FLOW_KEYS, this::keyDown);
        }
        // Once the draft exists, a later init() keeps the edits, tab and focus made so far.
        if (draft != null) return;
        pagesCatalog = SkillTreeCatalog.get();
        LocalPlayer player = minecraft.player;
        AppearanceVariables appearance = player == null ? null : AppearanceVariables.get(player);
        draft = HumanoidCustomizationDraft.from(appearance);
        // With no player or appearance, the signature starts at 0.
        observedAttachmentSignature = appearance == null
                ? 0L : HumanoidCustomizationDraft.signature(appearance);
        draft.refreshMaskFrom(player == null ? null : BleachcraftModVariables.get(player));
        observedMask = draft.arrancarMask;
        previewPlayerId = player == null ? null : player.getUUID();
        race = readRace(player);
        // Opened for the weapon: start on the first tab of the last (weapon) section.
        if (openOnWeapon && CustomizationSections.hasWeaponSection(race)) {
            tab = CustomizationSections.forRace(race).getLast().tabs().getFirst();
        }
        // Reconcile runs after the weapon choice so a tab the race does not offer is replaced.
        tab = CustomizationSections.reconcile(race, tab);
        // A locked Hollow can only edit Reiatsu, so it starts on that tab.
        if (hollowLocked()) tab = CustomizationSections.reconcile(race, CustomizationSections.Tab.REIATSU);
        requestWeaponSync();
        viewSpan = span(framing());
        viewFocus = focusHeight(framing());
        focusFirstPending = true;
        if (hollowNaming()) openNaming(false);
    }

    @Override
    public void removed() {
        // The renderer's main preview and each tile preview are cleared for this instance; with no
        // player id, none were made.
        if (previewPlayerId != null) {
            HumanoidPlayerRenderer.clearPreview(previewPlayerId, previewInstanceId);
            for (int index = 0; index < MAX_TILE_PREVIEWS; index++) {
                HumanoidPlayerRenderer.clearPreview(previewPlayerId, previewInstanceId + 1L + index);
            }
        }
        frame.close();
        super.removed();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /** Escape is handled by {@link #back()} instead of closing the screen. */
    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }

    @Override
    public void onClose() {
        // Every close request goes through back(), so leaving follows the screen's own steps.
        back();
    }

    private float now() {
        // Seconds since the screen opened, used for every animation and phase time.
        return (System.nanoTime() - opened) / 1_000_000_000f;
    }

    private void setPhase(Phase next) {
        phase = next;
        phaseAt = now();
    }

    @Override
    public void tick() {
        long millis = System.currentTimeMillis();
        // Completion accepted: leave once the confirm delay has passed.
        if (completionSent && completionCloseAt > 0L
                && millis >= completionCloseAt) {
            completionCloseAt = 0L;
            leaveScreen();
            return;
        }
        // The finish request timed out after FINISH_REPLY_MILLIS with no verdict.
        if (completionSent && finishReplyBy > 0L && millis >= finishReplyBy) {
            finishReplyBy = 0L;
            completionSent = false;
            // No reply to the finish request: release it so the name can be sent again.
            CharacterFlowClient.releaseFinish();
            refuseName(NAME_NO_REPLY, false);
        }
        // With no inventory reply in time, the screen closes outright and does not return.
        if (inventoryReplyBy > 0L && millis >= inventoryReplyBy) {
            inventoryReplyBy = 0L;
            minecraft.gui.setScreen(null);
            return;
        }
        // Leaving ends when the ground animation settles, or after 0.3 s at most, so it can never
        // hang.
        if (phase == Phase.LEAVE && (MenuGround.still() || now() - phaseAt >= 0.3f)) {
            leaveScreen();
            return;
        }
        // Held keys are dropped while the window is unfocused.
        if (!minecraft.isWindowActive()) {
            keys.clear();
            stopHold();
        } else {
            keys.sweep(this::keyDown);
        }
        LocalPlayer player = minecraft.player;
        AppearanceVariables appearance = player == null ? null : AppearanceVariables.get(player);
        if (appearance == null || draft == null) return;
        long signature = HumanoidCustomizationDraft.signature(appearance);
        // Server changes are not pulled in while a slider is being dragged, so the value under the
        // pointer does not jump.
        if (signature != observedAttachmentSignature && activeSlider == null) {
            observedAttachmentSignature = signature;
            draft.refreshFrom(appearance);
        }
        BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
        // With no mod variables, the mask falls back to 0; otherwise the id is normalized before
        // comparing.
        int mask = variables == null ? 0
                : ArrancarMaskCatalog.normalizeMaskId(variables.ArrancarMask);
        if (mask != observedMask) {
            observedMask = mask;
            draft.arrancarMask = mask;
        }
        String now = readRace(player);
        // When the race changes, the tab is reconciled, since the section list depends on the
        // race.
        if (!now.equals(race)) {
            race = now;
            tab = CustomizationSections.reconcile(race, tab);
        }
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        FlowKeyGate.Press press = keys.press(event.key());
        // Before init() has built a draft, Escape closes the screen, except on first join or when
        // the key was carried over from the previous screen.
        if (draft == null && event.isEscape() && !firstJoin
                && press != FlowKeyGate.Press.CARRIED) { minecraft.gui.setScreen(null); return true; }
        // Carried presses and presses while leaving are swallowed so they cannot act twice across
        // screens.
        if (press == FlowKeyGate.Press.CARRIED || draft == null || phase == Phase.LEAVE || leaving) return true;
        // During the name step, every key goes to the name field.
        if (naming) { nameKey(event, press); return true; }
        if (event.isEscape()) { back(); return true; }
        boolean shift = event.hasShiftDown();
        switch (event.key()) {
            case KEY_LEFT, GLFW.GLFW_KEY_A -> move(-1, 0, shift);
            case KEY_RIGHT, GLFW.GLFW_KEY_D -> move(1, 0, shift);
            case KEY_ENTER, KEY_PAD_ENTER, KEY_SPACE -> {
                // A fresh press confirms when confirm is focused, otherwise activates the focused node.
                if (press == FlowKeyGate.Press.FRESH) {
                    if ("confirm".equals(focus)) pressConfirm();
                    else activate();
                }
            }
            case KEY_TAB -> pressed(goSection(sectionIndex() + (shift ? -1 : 1)));
            case GLFW.GLFW_KEY_Q -> pressed(goTab(-1));
            case GLFW.GLFW_KEY_E -> pressed(goTab(1));
            case GLFW.GLFW_KEY_R -> randomizeTab(false);
            case GLFW.GLFW_KEY_N -> randomizeTab(true);
            case GLFW.GLFW_KEY_C -> stepPage(1);
            case GLFW.GLFW_KEY_Z -> stepPage(-1);
            case GLFW.GLFW_KEY_V -> { if (shift) pickView("spin"); else cycleView(); }
            case GLFW.GLFW_KEY_W, GLFW.GLFW_KEY_UP -> move(0, -1, false);
            case GLFW.GLFW_KEY_S, GLFW.GLFW_KEY_DOWN -> move(0, 1, false);
            // Number views are body framings and are ignored while the weapon is shown.
            case GLFW.GLFW_KEY_1 -> { if (!weaponView()) pickView("full"); }
            case GLFW.GLFW_KEY_2 -> { if (!weaponView()) pickView("bust"); }
            case GLFW.GLFW_KEY_3 -> { if (!weaponView()) pickView("head"); }
            case GLFW.GLFW_KEY_4 -> { if (!weaponView()) pickView("face"); }
            case GLFW.GLFW_KEY_LEFT_BRACKET -> turn(-15f);
            case GLFW.GLFW_KEY_RIGHT_BRACKET -> turn(15f);
            default -> { return super.keyPressed(event); }
        }
        return true;
    }

    private boolean keyDown(int key) {
        return minecraft != null && InputConstants.isKeyDown(minecraft.getWindow(), key);
    }

    @Override
    public boolean keyReleased(KeyEvent event) {
        int key = event.key();
        keys.release(key);
        // Releasing a confirm key ends the hold it started, so confirm is not left half-held.
        if (key == KEY_ENTER || key == KEY_PAD_ENTER || key == KEY_SPACE) stopHold();
        return super.keyReleased(event);
    }

}
