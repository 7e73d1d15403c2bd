/*
 * The character customization screen. It copies the player's stored appearance into a draft when
 * it opens. Each edit changes the draft, writes the draft back onto the player's attached
 * appearance so the previews show it, and sends a numbered action to the server, throttled while a
 * slider is dragged. Every frame the screen draws and, while drawing, registers its clickable
 * nodes into a fresh list, which then replaces the list that mouse, keyboard and focus handling
 * read. During first-join creation a closing naming step validates the name, runs a press-and-hold
 * confirm and waits for the server's verdict; tick() handles the reply timeouts and takes in
 * changes that arrive from the server.
 */
package net.mcreator.bleachcraft.client.menu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleSupplier;
import java.util.function.IntConsumer;
import java.util.function.Supplier;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.NativeImage;
import net.mcreator.bleachcraft.ArrancarHollowHoleCatalog;
import net.mcreator.bleachcraft.ArrancarMaskCatalog;
import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.character.CharacterNameRules;
import net.mcreator.bleachcraft.client.characterflow.CharacterFlowClient;
import net.mcreator.bleachcraft.client.characterflow.CharacterSelectRamps;
import net.mcreator.bleachcraft.client.characterflow.CharacterSelectType;
import net.mcreator.bleachcraft.client.characterflow.FlowKeyGate;
import net.mcreator.bleachcraft.client.customization.CachedTilePictureInPicture;
import net.mcreator.bleachcraft.client.customization.CustomizationPalette;
import net.mcreator.bleachcraft.client.customization.CustomizationSections;
import net.mcreator.bleachcraft.client.customization.FittedWeaponPreview;
import net.mcreator.bleachcraft.client.customization.HumanoidCustomizationDraft;
import net.mcreator.bleachcraft.client.customization.HumanoidCustomizationSession;
import net.mcreator.bleachcraft.client.inventory.BleachInventoryClient;
import net.mcreator.bleachcraft.client.inventory.BleachInventoryScreen;
import net.mcreator.bleachcraft.client.render.player.HumanoidPlayerRenderer;
import net.mcreator.bleachcraft.client.weaponeditor.WeaponEditorLayout;
import net.mcreator.bleachcraft.client.weaponeditor.WeaponPreviewPictureInPicture;
import net.mcreator.bleachcraft.customization.HumanoidAppearanceCatalog;
import net.mcreator.bleachcraft.customization.ReiatsuPaletteEdits;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.data.RankData;
import net.mcreator.bleachcraft.data.SheatheRegistry;
import net.mcreator.bleachcraft.data.reiatsu.PaletteMode;
import net.mcreator.bleachcraft.data.reiatsu.ReiatsuColor;
import net.mcreator.bleachcraft.hollowform.HollowForms;
import net.mcreator.bleachcraft.hollowform.HollowNamePayloads;
import net.mcreator.bleachcraft.inventory.BleachInventoryClientState;
import net.mcreator.bleachcraft.inventory.BleachInventoryService;
import net.mcreator.bleachcraft.inventory.WeaponEditorSnapshot;
import net.mcreator.bleachcraft.item.SpiritBowItem;
import net.mcreator.bleachcraft.network.BleachInventoryActionPayload;
import net.mcreator.bleachcraft.network.BleachInventoryOpenRequestPayload;
import net.mcreator.bleachcraft.network.HumanoidCustomizationActionPayload;
import net.mcreator.bleachcraft.network.OpenHumanoidCustomizationPayload;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.mcreator.bleachcraft.zanpakuto.CustomZanpakutoData;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fStack;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * The character customization screen: appearance sections, weapon, Reiatsu and the
 * closing name step.
 */
public final class BleachCharacterScreen extends Screen {
    // ── Layout, as fractions of the screen. ──
    private static final float CREST_TOP = 0.014f, PAGES_Y = 0.074f, PAGES_GAP = 0.052f, PAGES_PITCH = 0.058f;
    /**
     * The name plate spans PLATE_LEFT to PLATE_RIGHT of the width, but plate() moves its left edge
     * further right when the page ring reaches past it.
     */
    private static final float PLATE_Y = 0.074f, PLATE_LEFT = 0.76f, PLATE_RIGHT = 0.972f;
    /**
     * The hall's slanted edge runs from EDGE_TOP of the width at the top of the screen to
     * EDGE_FOOT at the bottom; cutX interpolates by y. For example, a 1000 by 600 screen at y =
     * 300 gives (0.47 + 0.06 * 0.5) * 1000 = 500.
     */
    private static final float EDGE_TOP = 0.47f, EDGE_FOOT = 0.53f;
    /**
     * The section rail sits at RAIL_X of the width, and its badges are spread evenly from RAIL_TOP
     * to RAIL_BOTTOM of the height.
     */
    private static final float RAIL_X = 0.04f, RAIL_TOP = 0.22f, RAIL_BOTTOM = 0.78f;
    /**
     * The bench starts at BENCH_LEFT and ends BENCH_GAP of the width short of the hall edge
     * measured at its top; during first join its bottom is raised a further 0.07 of the height to
     * leave room for the confirm button.
     */
    private static final float BENCH_LEFT = 0.082f, BENCH_TOP = 0.150f, BENCH_BOTTOM = 0.865f, BENCH_GAP = 0.034f;
    private static final float CONFIRM_HEIGHT = 0.052f;
    /**
     * FIGURE_X is the horizontal centre, as a fraction of the width, used for the emblem, the
     * turntable and the empty-weapon note.
     */
    private static final float FIGURE_X = 0.715f, FIGURE_HALF = 0.185f;
    private static final float TURNTABLE_Y = 0.828f;
    private static final float EMBLEM_Y = 0.470f;
    /**
     * The view badges sit in a column at VIEWS_X of the width, starting at VIEWS_TOP and stepping
     * down VIEWS_PITCH of the height per badge.
     */
    private static final float VIEWS_X = 0.962f, VIEWS_TOP = 0.300f, VIEWS_PITCH = 0.078f;
    private static final float WEAPON_HALF = 0.170f, WEAPON_TOP = 0.150f, WEAPON_BOTTOM = 0.790f;
    /**
     * Sizes in texels, most of which are multiplied by metrics.t2() when drawn; several drawing
     * calls repeat the same figures as literals.
     */
    private static final int BADGE = 30, VIEW_BADGE = 24, SWATCH = 16, BIG_SWATCH = 38, TILE_MIN = 40, TILE_MAX = 58, TILE_GAP = 3, ICON = 16, RAIL_ROWS = 13, METAL_COUNT = 10;
    private static final int RAMP_PIXEL = 5, NAME_FIELD_ROWS = 32;
    private static final float FILL = 0.36f;
    /**
     * HALF_LENS is an angle in radians passed to Math.tan, so a visible height is 2 * distance *
     * tan(0.36), about 0.753 times the distance. The BODY distance of 4.7 gives about 3.54 units.
     */
    private static final double HALF_LENS = 0.36;
    /**
     * Caps the integer entity render scale; any shortfall is made up by the magnification factor
     * passed with the picture-in-picture state.
     */
    private static final int MAX_MODEL_SCALE = 280;
    /**
     * Each frame at most this many tile previews are rendered. They use preview ids
     * previewInstanceId + 1 through previewInstanceId + 32, and removed() clears that whole range.
     */
    private static final int MAX_TILE_PREVIEWS = 32;
    /**
     * The visible height used for the non-custom weapon preview: 6.8 * tan(0.36), about 2.56
     * units. drawWeapon divides the stage height by it to get pixels per unit.
     */
    private static final float SPIRIT_SPAN = (float) (6.8 * Math.tan(HALF_LENS));

    // ── Palette ──
    private static final int[] INK = SkillTreeArt.INK;
    private static final int[] PAPER = SkillTreeArt.PAPER;
    private static final int[] SILVER = SkillTreeArt.SILVER;
    /**
     * RGB triples used with SkillTreeArt and drawIcon; SILVER_DIM tints the "none" icon on
     * unselected tiles.
     */
    private static final int[] SILVER_DIM = {0x8B, 0x93, 0xA0};
    private static final int[] REI = SkillTreeArt.REI;
    private static final int[] ACCENT = SkillTreeArt.ACCENT;
    private static final int[] HALL_INK = {0x2C, 0x32, 0x40};
    private static final int[] SHADOW = {0x04, 0x05, 0x0E};
    private static final int OFFWHITE = 0xFFEE_F1F5;
    /**
     * The ARGB constants carry their alpha in the top byte; the drawing code mostly repeats these
     * values as literals.
     */
    private static final int SILVER_ARGB = 0xFFB7_BEC9, SILVER_DIM_ARGB = 0xFF8B_93A0;
    private static final int REI_BRIGHT_ARGB = 0xFFB9_C6F2, ACCENT_ARGB = 0xFF2B_52F0;
    private static final int INK_ON_PAPER = 0xFF0A_0C11, HALL_INK_ARGB = 0xFF2C_3240, KICKER_ON_PAPER = 0xFF4A_5363, WARN = 0xFFFF_9A5C;
    private static final int PAPER_ARGB = 0xFFF6_F8FB, DIM_ON_PAPER = 0xFF4C_5466, DIM_CAP_FRAME = 0x994C_5466;
    private static final int INK_CAP_FRAME = 0xB80A_0C11;

    // ── Colour presets ──
    private static final int[] METALS = {0xD8DEE6, 0xA9B2BC, 0x7C858F, 0x565E68, 0x2E343B, 0xC9A227, 0xB87333, 0x9C7A4A, 0x6E7B8B, 0xE8E4D9};
    /**
     * The Reiatsu swatch row. A swatch shows as selected when its value equals the current
     * channel's colour, masked to 24 bits.
     */
    private static final int[] REIATSU_PRESETS = {0x00BFFF, 0x1E66FF, 0x7B3FF2, 0xC23BD6, 0xFF3B6B, 0xFF5A1F, 0xFFB020, 0xFFE45C, 0x5CFF8F, 0x19D1A0, 0x18E0E8, 0xFFFFFF, 0x000000};
    /**
     * REIATSU_LAYER_NAMES and REIATSU_KEYS are index-aligned: layer chip i is labelled with name i
     * and edits channel key i, and reiatsuSlotOf maps a key back to its index.
     */
    private static final String[] REIATSU_LAYER_NAMES = {"Primary", "Secondary", "Core"};
    private static final String[] REIATSU_KEYS = {"reiatsu", "reiatsu2", "reiatsu3"};

    // ── Behaviour ──
    private static final float CURTAIN = 0.35f, LEAVE_SECONDS = 0.25f, NOTICE_SECONDS = 2.6f, CONFIRM_HOLD = 0.9f, CARET_BLINK = 1.0f, SHAKE_SECONDS = 0.24f, LIT_SECONDS = 0.6f;
    /**
     * Durations on the wall clock or nanoTime: the delay before closing after completion, the gap
     * between reject sounds, the drag send throttle, and how long a local weapon colour overrides
     * the snapshot.
     */
    private static final long CONFIRM_MILLIS = 220L, REJECT_GAP_NANOS = 160_000_000L, DRAG_SEND_MILLIS = 50L, LOCAL_COLOUR_MILLIS = 1_500L;
    /**
     * How long a finish or inventory request may go unanswered before tick() gives up on it.
     */
    private static final long FINISH_REPLY_MILLIS = 5_000L, INVENTORY_REPLY_MILLIS = 3_000L;
    /**
     * Raw GLFW key codes, matched in keyPressed's switch next to the named GLFW constants.
     */
    private static final int KEY_TAB = 258, KEY_ENTER = 257, KEY_PAD_ENTER = 335, KEY_SPACE = 32, KEY_BACKSPACE = 259, KEY_DELETE = 261, KEY_RIGHT = 262, KEY_LEFT = 263, KEY_HOME = 268, KEY_END = 269, KEY_R = 82;

    /**
     * Texts on the naming page; several are also repeated as literals where they are drawn.
     */
    private static final String NAME_TITLE = "Name", NAME_KICKER = "Last step", NAME_LABEL = "First Name", NAME_PLACEHOLDER = "Enter name", NAME_RULES = "3-10 letters, A-Z", NAME_LINE = "Choose a name. It cannot be changed later.", NAME_EMPTY = "New Character";
    private static final String NAME_NO_REPLY = "NO REPLY FROM THE SERVER. TRY AGAIN.";
    private static final String NAME_NOT_NOW = "CREATION CANNOT BE FINISHED RIGHT NOW.";
    private static final String CREATION_LEFT = "To finish, confirm your character and choose a name.";
    private static final String LOCKED_HOLLOW = "A Hollow's form is its own. Only its Reiatsu can change.";
    private static final String HOLLOW_NAME_LEFT = "A Name is revealed to you. Take it.";
    /**
     * The naming stop's view height, 7.8 * tan(0.36), about 2.94 units, and its focus height. Both
     * fall between the BODY and BUST stops, and NAME_SINK lowers the turntable less than the head
     * stop does.
     */
    private static final float NAME_SPAN = (float) (7.8 * Math.tan(HALF_LENS));
    private static final float NAME_FOCUS = 1.38f;
    private static final float NAME_SINK = 0.38f;

    /**
     * ARRIVE fades the curtain away, IDLE is interactive, and LEAVE fades the curtain back in
     * until tick() hands the screen over.
     */
    private enum Phase { ARRIVE, IDLE, LEAVE }
    /**
     * The group a node belongs to: vertical keyboard moves stay inside most groups, and lockedNode
     * decides by group which controls a Hollow may use.
     */
    private enum Region { RAIL, BENCH, VIEWS, PAGES }
    /**
     * The kind of the last flowed block, which Flow.space uses to decide the gap before the next
     * one.
     */
    private enum Kind { NONE, ROW, GRID, SLIDER, BLOCK }

    /**
     * A hit rectangle registered while drawing. A clipped node only answers the pointer inside the
     * bench's scrolled content band. It carries either a press action or a slider.
     */
    private record Node(String key, Region region, float x, float y, float w, float h,
                        boolean clipped, @Nullable Runnable press, @Nullable Slider slider) {
        boolean contains(float px, float py) {
            // Half-open on the right and bottom edges, so two touching nodes never both claim the
            // pixel between them.
            return px >= x && px < x + w && py >= y && py < y + h;
        }

        float cx() { return x + w / 2f; }
        float cy() { return y + h / 2f; }
    }

    /**
     * Maps a pointer position along a track to a value in 0..1. step is the keyboard increment,
     * and wrap makes the value cycle, which the hue rail uses.
     */
    private record Slider(float left, float width, DoubleSupplier value,
                          DoubleConsumer set, float step, boolean wrap) {
        void setAt(float pointerX) {
            // For example, left 100, width 200 and a pointer at 150 set 0.25. Math.max(1f, width)
            // guards against division by a zero width.
            set.accept(MenuPaint.clamp01((pointerX - left) / Math.max(1f, width)));
        }

        void adjust(float delta) {
            double next = value.getAsDouble() + delta;
            // With wrap, 0.98 + 0.04 becomes 0.02 and -0.02 becomes 0.98, because the double
            // modulo keeps negative values in range; without wrap the value is clamped.
            set.accept(wrap ? ((next % 1.0) + 1.0) % 1.0 : Math.max(0.0, Math.min(1.0, next)));
        }
    }

    /**
     * A drawing step deferred to the overlay pass so it lands above the art. Clipped ones are
     * scissored to the bench content area.
     */
    private record Overlay(boolean clipped, Runnable draw) {}

    /**
     * A grid tile. mutation changes a copied appearance for a rendered picture, stack supplies an
     * item picture, and none draws the "none" icon in place of a picture.
     */
    private record Option(String id, String label, @Nullable String num, boolean none,
                          @Nullable Consumer<AppearanceVariables> mutation, @Nullable ItemStack stack) {}

    /**
     * A working hue, saturation and brightness kept together with the RGB it produced, so it is
     * used again only while the channel still holds that RGB.
     */
    private record Hsv(int rgb, float[] hsv) {}

    /**
     * An optimistic weapon colour and the wall-clock time it was set; weaponColour prefers it for
     * a short while.
     */
    private record LocalColour(int rgb, long at) {}

    /**
     * Where the player was before the naming page opened; closeNaming restores it.
     */
    private record NameReturn(CustomizationSections.Tab tab, float scroll, @Nullable String focus,
                              CustomizationSections.@Nullable Framing viewOverride) {}

    private final MenuFrame frame = new MenuFrame("character", 0.30f, 0.50f);
    private final MenuSounds.Hover hover = new MenuSounds.Hover();
    /**
     * The origin of now(), which turns nanoTime into seconds since the screen was built.
     */
    private final long opened = System.nanoTime();
    private final boolean firstJoin;
    private final OpenHumanoidCustomizationPayload.ReturnDestination returnDestination;
    private final HumanoidCustomizationSession session;
    /**
     * The preview id of the main figure. Tile previews use the ids directly after it.
     */
    private final long previewInstanceId;
    private final @Nullable BleachInventoryScreen inventoryReturnScreen;
    private final boolean openOnWeapon;
    /**
     * Classifies key presses as fresh or carried over from the screen before, so a key still held
     * from there does not act here.
     */
    private final FlowKeyGate keys = new FlowKeyGate();
    /**
     * Makes sure the gate is armed with the flow keys only once, since init() runs again on every
     * resize.
     */
    private boolean keysCarried;

    private @Nullable MenuMetrics metrics;
    private @Nullable SkillTreeCatalog pagesCatalog;
    private @Nullable HumanoidCustomizationDraft draft;
    /**
     * The draft signature of the attached appearance as last seen. tick() refreshes the draft when
     * the server changes it, and applyLocalAndSend updates it so the screen's own edits are not
     * mistaken for server changes.
     */
    private long observedAttachmentSignature;
    /**
     * The last mask id seen in the player variables, compared in tick() the same way.
     */
    private int observedMask;
    private String race = "";
    private CustomizationSections.Tab tab = CustomizationSections.Tab.GENDER;
    /**
     * The tab last open in each section, keyed by section id, restored when goSection returns to
     * that section.
     */
    private final Map<String, CustomizationSections.Tab> tabsBySection = new HashMap<>();
    /**
     * A camera framing chosen by the player, overriding the tab's own framing until the tab
     * changes.
     */
    private CustomizationSections.@Nullable Framing viewOverride;
    private @Nullable UUID previewPlayerId;
    private @Nullable WeaponEditorSnapshot snapshot;
    /**
     * The release tier the weapon editor works on; reconcileTier resets it to an editable one.
     */
    private String weaponTier = "sealed";
    private String stowPart = "";
    private Phase phase = Phase.ARRIVE;
    /**
     * The now() time when the phase last changed, used by the fades.
     */
    private float phaseAt;
    /**
     * The curtain opacity when leaving began, so the leave fade continues from wherever the arrive
     * fade had reached.
     */
    private float leaveFrom;
    /**
     * Zero means no frame yet, so the first frame advances by zero seconds.
     */
    private long lastFrameNanos;

    private String notice = "";
    /**
     * Starts ten seconds in the past so no notice shows until flash() is called.
     */
    private float noticeAt = -10f;
    private @Nullable String focus;
    /**
     * Set when the focus should move to the first control; resolved after the next frame, once
     * that frame's nodes exist.
     */
    private boolean focusFirstPending;
    private boolean scrollToFocus;
    /**
     * nodes is the finished list from the last frame and serves all input; building collects the
     * current frame's nodes and replaces it once the frame ends.
     */
    private List<Node> nodes = List.of();
    private List<Node> building = new ArrayList<>();
    private final List<Overlay> overlay = new ArrayList<>();

    /**
     * NaN means no pointer position has been seen yet.
     */
    private float lastPointerX = Float.NaN, lastPointerY = Float.NaN;
    private boolean pointerHeld;
    /**
     * The key of the node under a held press, which makes a button draw in its pressed state.
     */
    private @Nullable String pressedKey;
    /**
     * The slider being dragged. While it is set, sends are throttled, server appearance changes
     * are not taken in, and local weapon colours keep priority.
     */
    private @Nullable Slider activeSlider;
    private boolean rotating, spinning;
    /**
     * The bench scroll state. drawBench sets contentTop, contentBottom and scrollMax each frame,
     * and scroll is clamped to 0..scrollMax.
     */
    private float scroll, scrollMax, contentTop, contentBottom;
    private float benchLeft, benchWidth;
    private int contentCols;
    private boolean contentShown;
    /**
     * modelYaw turns the figure; weaponSpin and weaponPitch turn the weapon preview, with pitch
     * kept within ±70 degrees.
     */
    private float modelYaw = 180f, weaponSpin, weaponPitch;
    /**
     * The eased camera height and centre; advance() moves them toward the current stop's targets
     * each frame.
     */
    private float viewSpan = span(CustomizationSections.Framing.BODY), viewFocus = focusHeight(CustomizationSections.Framing.BODY);
    /**
     * How far the turntable is lowered, as a fraction of the screen height. sinkPlaced is false
     * until the first frame sets it directly.
     */
    private float sink;
    private boolean sinkPlaced;
    /**
     * Counts the tile previews rendered in the current frame against MAX_TILE_PREVIEWS.
     */
    private int tilePreviewsUsed;
    private final Map<String, Hsv> hsv = new HashMap<>();
    /**
     * Which Reiatsu layer the colour editor edits: 0 primary, 1 secondary, 2 core.
     */
    private int reiatsuSlot;
    private final Map<String, LocalColour> localColours = new HashMap<>();
    /**
     * Only the latest throttled send is kept while a slider is dragged; earlier values are
     * replaced, not queued.
     */
    private @Nullable Runnable pendingSend;
    private long lastSendAt;
    /**
     * The now() time the confirm hold began, or -1 when nothing is held.
     */
    private float confirmAt = -1f;
    /**
     * Set once a finish was sent or a local close was scheduled; it blocks further edits to the
     * name.
     */
    private boolean completionSent;
    /**
     * Wall-clock time at which tick() leaves after completion, or 0.
     */
    private long completionCloseAt;
    /**
     * Wall-clock deadline for the server's reply to a finish, or 0.
     */
    private long finishReplyBy;
    /**
     * Wall-clock deadline for the inventory reply, or 0; tick() closes the screen if it passes.
     */
    private long inventoryReplyBy;
    private boolean leaving, naming;
    private final CharacterNameField nameField = new CharacterNameField();
    private String nameError = "";
    private @Nullable NameReturn nameReturn;
    /**
     * The shake and lit times start ten seconds in the past so nothing animates at open.
     */
    private float caretAt, shakeAt = -10f, rulesLitAt = -10f, countLitAt = -10f;
    /**
     * Starts one gap in the past so the first reject plays its sound.
     */
    private long lastRejectNanos = System.nanoTime() - REJECT_GAP_NANOS;
    /**
     * The left edge of the name text as drawn last frame, read by caretFromPointer.
     */
    private float nameTextLeft;
    /**
     * The graphics of the current frame, so node() can queue padlock overlays without taking it as
     * a parameter.
     */
    private @Nullable GuiGraphicsExtractor frameGraphics;
    /**
     * Page changes are ignored for the first 0.4 seconds after opening.
     */
    private static final float PAGE_SETTLE_S = 0.4f;

    public BleachCharacterScreen(boolean firstJoin,
                                 OpenHumanoidCustomizationPayload.ReturnDestination returnDestination,
                                 long sessionNonce,
                                 @Nullable BleachInventoryScreen inventoryReturnScreen,
                                 boolean openOnWeapon) {
        super(Component.literal("Character"));
        this.firstJoin = firstJoin;
        // A missing destination is treated as NONE, so leaveScreen just closes.
        this.returnDestination = returnDestination == null
                ? OpenHumanoidCustomizationPayload.ReturnDestination.NONE : returnDestination;
        this.session = new HumanoidCustomizationSession(sessionNonce);
        // Mixes the session nonce with the clock to get the base preview id, which sets this
        // screen's previews apart from those of an earlier screen with the same nonce.
        this.previewInstanceId = sessionNonce ^ Long.rotateLeft(System.nanoTime(), 17);
        this.inventoryReturnScreen = inventoryReturnScreen;
        this.openOnWeapon = openOnWeapon;
    }

    /** True when the screen was opened for the Hollow's naming. */
    private boolean hollowNaming() {
        // The HOLLOW_NAME destination means this screen was opened only so a Hollow can take a
        // name.
        return returnDestination == OpenHumanoidCustomizationPayload.ReturnDestination.HOLLOW_NAME;
    }

    /** A Hollow whose appearance is locked may only change its Reiatsu. */
    private boolean hollowLocked() {
        // Not applied during Hollow naming, which has its own lock rules in lockedNode.
        return !hollowNaming() && minecraft != null
                && HollowForms.appearanceLocked(minecraft.player);
    }

    /** Whether a node is locked for the Hollow's current state. */
    private boolean lockedNode(String key, Region region) {
        // During Hollow naming the rail and page nodes are locked. Otherwise, for a locked Hollow,
        // bench controls are locked except the confirm button, the tabs and the name page's Back
        // button; on the Reiatsu tab outside naming nothing is locked. For example, a Hollow's
        // "tile:3" on the hair tab is locked, but its Reiatsu swatches are not.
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
        // reject() limits how often the sound plays, but the notice is replaced on every call.
        reject();
        flash(hollowNaming() ? HOLLOW_NAME_LEFT : LOCKED_HOLLOW);
    }

    /** The server's reply to the Hollow's name request. */
    public void hollowNameResult(boolean ok, String status) {
        if (!hollowNaming() || !completionSent) return; // a duplicate or stale verdict is ignored
        // On success, completion is left set and a short delay is scheduled; tick() then calls
        // leaveScreen.
        if (ok) {
            finishReplyBy = 0L;
            completionCloseAt = System.currentTimeMillis() + CONFIRM_MILLIS;
        } else {
            // On failure the request is released so the name can be sent again, and the server's
            // status is shown as the name error.
            completionSent = false;
            finishReplyBy = 0L;
            refuseName(status, true);
        }
    }

    /** Shades a locked control and draws a padlock over it. */
    private void drawLocked(GuiGraphicsExtractor graphics, String key,
                            float x, float y, float w, float h) {
        // Dims the whole control, then centres a padlock on it, snapped to the t2 grid. The
        // padlock is skipped when the control is smaller than the icon.
        int t2 = metrics.t2();
        graphics.fill(Math.round(x), Math.round(y), Math.round(x + w), Math.round(y + h), 0xB4070910);
        float size = ICON * t2;
        if (size > w || size > h) return;
        // Wide buttons (keys "btn:…" more than three times as wide as tall) get the padlock near
        // their left end, where the icon sits, instead of in the centre.
        boolean wide = key.startsWith("btn:") && w > 3 * h;
        float left = wide ? x + (h - size) / 2f + 2 * t2 : x + (w - size) / 2f;
        drawIcon(graphics, "act.lock", Math.round(left / t2) * t2,
                Math.round((y + (h - size) / 2f) / t2) * t2, SILVER, 1f);
    }

    @Override
    protected void init() {
        // init() runs when the screen opens and again on every resize.
        CharacterSelectType.invalidateAdvances();
        if (!keysCarried) {
            keysCarried = true;
            // The gate takes over the flow keys still held from the screen before, and keyDown
            // lets it poll whether they are still down.
            keys.carry(FlowKeyGate.FLOW_KEYS, this::keyDown);
        }
        // On a resize the draft and all editing state stay as they are.
        if (draft != null) return;
        pagesCatalog = SkillTreeCatalog.get();
        LocalPlayer player = minecraft.player;
        AppearanceVariables appearance = player == null ? null : AppearanceVariables.get(player);
        // The draft is built from the appearance even when there is no player, in which case null
        // is passed in.
        draft = HumanoidCustomizationDraft.from(appearance);
        // The signature taken now is the baseline tick() compares against.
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
        // reconcile moves the tab to one that exists for this race.
        tab = CustomizationSections.reconcile(race, tab);
        // A locked Hollow starts on the Reiatsu tab, the only appearance it may change.
        if (hollowLocked()) tab = CustomizationSections.reconcile(race, CustomizationSections.Tab.REIATSU);
        // Asks for the weapon editor state now, so the weapon tabs have data when opened.
        requestWeaponSync();
        // The camera starts at the current framing rather than easing there from BODY.
        viewSpan = span(framing());
        viewFocus = focusHeight(framing());
        focusFirstPending = true;
        // Hollow naming opens straight on the name page, without the press sound.
        if (hollowNaming()) openNaming(false);
    }

    @Override
    public void removed() {
        if (previewPlayerId != null) {
            // Clears the main preview and every tile id, whether or not each was used.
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
        // Every close request, Escape included, goes through back(), which refuses during first
        // join.
        back();
    }

    private float now() {
        return (System.nanoTime() - opened) / 1_000_000_000f;
    }

    private void setPhase(Phase next) {
        // Every phase change records its time for the fades.
        phase = next;
        phaseAt = now();
    }

    @Override
    public void tick() {
        // The checks below run in order and each may end the tick; the appearance sync at the end
        // is reached only when the screen is staying open.
        long millis = System.currentTimeMillis();
        // Completion accepted: leave once the confirm delay has passed.
        if (completionSent && completionCloseAt > 0L
                && millis >= completionCloseAt) {
            completionCloseAt = 0L;
            leaveScreen();
            return;
        }
        // If the finish goes unanswered for 5 seconds, the finish is released and the name page
        // shows the no-reply error.
        if (completionSent && finishReplyBy > 0L && millis >= finishReplyBy) {
            finishReplyBy = 0L;
            completionSent = false;
            // No reply to the finish request: release it so the name can be sent again.
            CharacterFlowClient.releaseFinish();
            refuseName(NAME_NO_REPLY, false);
        }
        // The inventory request went unanswered for 3 seconds, so the screen closes to the game.
        if (inventoryReplyBy > 0L && millis >= inventoryReplyBy) {
            inventoryReplyBy = 0L;
            minecraft.gui.setScreen(null);
            return;
        }
        // The leave fade ends after 0.3 seconds, or at once when MenuGround reports still, which
        // also skips the fade.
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
        // Server appearance changes are taken in only while no slider is being dragged, so a late
        // echo cannot snap the slider back under the pointer.
        long signature = HumanoidCustomizationDraft.signature(appearance);
        if (signature != observedAttachmentSignature && activeSlider == null) {
            observedAttachmentSignature = signature;
            draft.refreshFrom(appearance);
        }
        BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
        // The mask id from the player variables is normalized, then copied into the draft when it
        // changes.
        int mask = variables == null ? 0
                : ArrancarMaskCatalog.normalizeMaskId(variables.ArrancarMask);
        if (mask != observedMask) {
            observedMask = mask;
            draft.arrancarMask = mask;
        }
        // If the race changes while open, the tab is reconciled to one the new race has.
        String now = readRace(player);
        if (!now.equals(race)) {
            race = now;
            tab = CustomizationSections.reconcile(race, tab);
        }
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Every press goes through the gate first, so it is recorded even when the screen then
        // ignores it.
        FlowKeyGate.Press press = keys.press(event.key());
        // Before init has built a draft, Escape closes outright, except during first join or when
        // carried over.
        if (draft == null && event.isEscape() && !firstJoin
                && press != FlowKeyGate.Press.CARRIED) { minecraft.gui.setScreen(null); return true; }
        // Carried presses and presses while leaving are swallowed, not passed to the base screen.
        if (press == FlowKeyGate.Press.CARRIED || draft == null || phase == Phase.LEAVE || leaving) return true;
        if (naming) { nameKey(event, press); return true; }
        if (event.isEscape()) { back(); return true; }
        boolean shift = event.hasShiftDown();
        // Arrow keys and WASD move focus (left and right also step a focused slider). Enter and
        // Space activate. Tab changes section. Q and E change tab. R and N roll. Z and C change
        // page. V changes the view, and 1 to 4 pick camera stops.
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
            // Shift+Tab goes back a section; goSection wraps at both ends.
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
            // Camera stops do not apply on the weapon view.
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
        // Polled by the key gate to learn whether a carried key is still physically down.
        return minecraft != null && InputConstants.isKeyDown(minecraft.getWindow(), key);
    }

    @Override
    public boolean keyReleased(KeyEvent event) {
        int key = event.key();
        // Enter, Space and keypad Enter releases cancel an unfinished confirm hold, which is what
        // makes the confirm a press-and-hold.
        keys.release(key);
        if (key == KEY_ENTER || key == KEY_PAD_ENTER || key == KEY_SPACE) stopHold();
        return super.keyReleased(event);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        // Outside naming, typed characters go to the base screen.
        if (!naming) return super.charTyped(event);
        if (hollowLocked()) {
            refuseLocked();
            return true;
        }
        // Typing stops once the finish was sent or the screen is leaving.
        if (completionSent || draft == null || phase == Phase.LEAVE || leaving) return true;
        // The field decides whether to accept the character; nameEdit reacts to the outcome it
        // reports.
        nameEdit(nameField.insert(event.codepointAsString()));
        return true;
    }

    private void nameKey(KeyEvent event, FlowKeyGate.Press press) {
        // After the finish was sent, every key on the name page is ignored.
        if (completionSent) return;
        int key = event.key();
        /* While Hollow locks the controls, only Escape and Enter still get through. */
        if (hollowLocked() && !event.isEscape() && key != GLFW.GLFW_KEY_ENTER
                && key != GLFW.GLFW_KEY_KP_ENTER) {
            refuseLocked();
            return;
        }
        // Ctrl combinations (without Alt) paste, jump or delete with the field's flag set, or
        // suggest a name; Ctrl+Left and Ctrl+Right make the same calls as Home and End.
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
        // Escape leaves the name page rather than the screen.
        if (event.isEscape()) {
            closeNaming(true);
            return;
        }
        switch (key) {
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> {
                // Enter starts the hold only on a fresh press; its release cancels the hold.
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

    /**
     * Nodes are searched from the end, so those registered later in the frame, such as tabs drawn
     * over art, win where they overlap.
     */
    private @Nullable Node nodeAt(float x, float y) {
        /* Later nodes take precedence. */
        for (int i = nodes.size() - 1; i >= 0; i--) {
            Node node = nodes.get(i);
            if (!node.contains(x, y)) continue;
            // A clipped node scrolled out of the content band cannot be hit even though its
            // rectangle is still registered.
            if (node.clipped() && (y < contentTop || y >= contentBottom)) continue;
            return node;
        }
        return null;
    }

    /**
     * The first node with the key is returned when keys repeat.
     */
    private @Nullable Node node(@Nullable String key) {
        if (key == null) return null;
        for (Node node : nodes) if (node.key().equals(key)) return node;
        return null;
    }

    @Override
    public void mouseMoved(double x, double y) {
        // metrics is null until the first frame, so input before it is ignored.
        if (metrics == null || phase == Phase.LEAVE) return;
        float px = metrics.real(x);
        float py = metrics.real(y);
        // Moves under one real pixel are ignored, so small pointer jitter does not steal focus the
        // keyboard just set.
        if (!Float.isNaN(lastPointerX) && Math.abs(px - lastPointerX) < 1f && Math.abs(py - lastPointerY) < 1f) return;
        lastPointerX = px;
        lastPointerY = py;
        Node node = nodeAt(px, py);
        // Hover moves focus without scrolling, so the bench does not jump under the pointer.
        if (node != null && !node.key().equals(focus)) setFocus(node.key(), false);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Only the left button acts; other buttons fall through.
        if (metrics == null || draft == null || phase == Phase.LEAVE || event.button() != 0) return false;
        float x = metrics.real(event.x());
        float y = metrics.real(event.y());
        // After the finish was sent the name page takes clicks and does nothing.
        if (naming && completionSent) return true;
        pointerHeld = true;
        Node node = nodeAt(x, y);
        if (node != null) {
            setFocus(node.key(), false);
            if (node.slider() != null) {
                /* Accept a press slightly beyond either end of the track. */
                Slider slider = node.slider();
                // A press up to two t2 beyond either end of the track still grabs the slider and
                // sets it at the pressed position.
                float reach = 2 * metrics.t2();
                if (x >= slider.left() - reach && x <= slider.left() + slider.width() + reach) {
                    activeSlider = slider;
                    activeSlider.setAt(x);
                }
            } else if ("confirm".equals(node.key())) {
                // The confirm node has no press action, so it is handled here by key; Enter
                // handles it through the same key in keyPressed.
                pressConfirm();
            } else if ("name:field".equals(node.key())) {
                // A click in the name field places the caret at the nearest letter boundary.
                caretFromPointer(x);
            } else if (node.press() != null) {
                // The press action runs at once; pressedKey only drives the pressed art until
                // release.
                pressedKey = node.key();
                node.press().run();
            }
            return true;
        }
        /* Off every control, a press in the model area starts rotating it. */
        if (x > edgePx(y) + 24 * metrics.t2() && x < metrics.width() * VIEWS_X - 24 * metrics.t2()) {
            rotating = true;
            spinning = false;
        }
        return true;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        if (metrics == null) return false;
        // A dragged slider follows the pointer's x, set directly rather than by delta.
        if (activeSlider != null) {
            activeSlider.setAt(metrics.real(event.x()));
            return true;
        }
        if (rotating) {
            // On the weapon view horizontal drag spins and vertical drag pitches, clamped to ±70
            // degrees; otherwise only the figure's yaw turns.
            if (weaponView()) {
                weaponSpin += (float) dragX;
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
        // Ending a drag forces out any throttled send, so the value where the slider stops reaches
        // the server.
        if (activeSlider != null) {
            activeSlider = null;
            flushSend(true);
        }
        rotating = false;
        pointerHeld = false;
        pressedKey = null;
        // A mouse release also cancels an unfinished confirm hold.
        stopHold();
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        // Only vertical scrolling inside the bench content counts; elsewhere the event is not
        // taken.
        if (metrics == null || scrollY == 0) return false;
        float px = metrics.real(x);
        float py = metrics.real(y);
        if (px < benchLeft || px >= benchLeft + benchWidth || py < contentTop || py >= contentBottom) return false;
        // One notch moves 30 t2 whatever its magnitude, since only the sign is used, and the
        // result is clamped to 0..scrollMax.
        scroll = Math.clamp(scroll - (float) Math.signum(scrollY) * 30f * metrics.t2(), 0f, scrollMax);
        return true;
    }

    /* --- Focus navigation -------------------------------------------------- */

    private void setFocus(@Nullable String key, boolean keepInView) {
        // keepInView asks keepFocusInView to scroll the new focus into sight after the next frame.
        focus = key;
        scrollToFocus = keepInView;
    }

    /**
     * Moves focus to the nearest node in the direction, or steps a focused slider for horizontal
     * moves.
     */
    private void move(int dx, int dy, boolean big) {
        Node current = node(focus);
        if (current != null && current.slider() != null && dx != 0) {
            // Shift moves the slider eight steps; for example, the hue rail's 1/72 step becomes
            // 8/72.
            current.slider().adjust(dx * current.slider().step() * (big ? 8 : 1));
            return;
        }
        // With nothing focused, focus lands on the first bench content control, or else on the
        // first rail badge.
        if (current == null) {
            Node first = firstControl();
            if (first == null) for (Node node : nodes) if (node.region() == Region.RAIL) { first = node; break; }
            if (first != null) setFocus(first.key(), true);
            return;
        }
        /* Vertical moves stay inside the current region; among the pages only
           while another page lies in that direction. */
        float slack = 3f;
        Region home = current.region();
        boolean sameRegion = false;
        // Vertical moves stay in the current group, except among the pages, where they stay only
        // while another page lies that way; otherwise they may leave the pages.
        if (dy != 0) {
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
            // along is the gap from the current node's leading edge to the candidate's near edge
            // in the move direction, negative when they overlap.
            float along = dx > 0 ? node.x() - (current.x() + current.w())
                    : dx < 0 ? current.x() - (node.x() + node.w())
                    : dy > 0 ? node.y() - (current.y() + current.h())
                    : current.y() - (node.y() + node.h());
            // The candidate's centre must also be more than 2 pixels further in the move
            // direction.
            float centreMoved = dx != 0 ? (node.cx() - current.cx()) * dx : (node.cy() - current.cy()) * dy;
            if (along < -slack || centreMoved <= 2) continue;
            // gap is the sideways distance between the two rectangles, zero when they overlap
            // across the move.
            float gap = dx != 0
                    ? Math.max(0, Math.max(node.y() - (current.y() + current.h()), current.y() - (node.y() + node.h())))
                    : Math.max(0, Math.max(node.x() - (current.x() + current.w()), current.x() - (node.x() + node.w())));
            /* Sideways gap, plus a small weight for the centre offset, ranks candidates in the nearest band. */
            float offset = dx != 0 ? Math.abs(node.cy() - current.cy()) : Math.abs(node.cx() - current.cx());
            candidates.add(node);
            // Each candidate keeps its forward distance, and a sideways score of its gap plus 5%
            // of its centre offset.
            scores.add(new float[] { Math.max(0, along), gap + offset * 0.05f });
            nearest = Math.min(nearest, Math.max(0, along));
        }
        // Among candidates no more than 10 t2 beyond the nearest forward distance, the one with
        // the smallest sideways score wins. For example, with t2 = 2, nodes 4 and 20 pixels ahead
        // both count and are ranked sideways, while one 30 pixels ahead is skipped.
        float band = 10 * metrics.t2();
        float bestAcross = Float.MAX_VALUE;
        for (int index = 0; index < candidates.size(); index++) {
            float[] score = scores.get(index);
            if (score[0] > nearest + band || score[1] >= bestAcross) continue;
            bestAcross = score[1];
            best = candidates.get(index);
        }
        if (best != null) setFocus(best.key(), true);
    }

    private static boolean inDirection(Node node, Node from, int dx, int dy) {
        // True when the node's centre lies more than 2 pixels from the other's in the move
        // direction.
        return dx != 0 ? (node.cx() - from.cx()) * dx > 2 : (node.cy() - from.cy()) * dy > 2;
    }

    private @Nullable Node firstControl() {
        // The first clipped bench node is the first control in the scrolled content; tabs, the
        // confirm button and the name plate are unclipped and skipped.
        for (Node node : nodes) if (node.region() == Region.BENCH && node.clipped()) return node;
        return null;
    }

    private void activate() {
        Node node = node(focus);
        if (node == null) return;
        // Enter does nothing on a slider; sliders change with left and right.
        if (node.slider() != null) {
            return;
        }
        if (node.press() != null) node.press().run();
    }

    /** Bring the focused control inside the scroller after keyboard/controller movement. */
    private void keepFocusInView() {
        // Runs once after each frame, and only when the last focus change asked for it.
        if (!scrollToFocus || metrics == null) return;
        scrollToFocus = false;
        Node node = node(focus);
        if (node == null || !node.clipped()) return;
        float margin = 8 * metrics.t2();
        // Scrolls just far enough to keep an 8 t2 margin. For example, a node 20 pixels above that
        // margin scrolls up by 20, clamped at 0.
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

    /**
     * Falls back to 0 when the tab's section is not in the race's list.
     */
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
            // The weapon section is labelled by race: Spirit Weapon for Quincy, Zanpakuto
            // otherwise.
            case "weapon" -> quincy() ? "Spirit Weapon" : "Zanpakuto";
            default -> category.label();
        };
    }

    private String sectionTitle(CustomizationSections.Category category) {
        return "face".equals(category.id()) ? "Facial Features" : sectionLabel(category);
    }

    /**
     * Any other section id gets the weapon icon that matches the race.
     */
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
        // floorMod wraps both ways: with five sections, -1 goes to 4 and 5 goes to 0.
        int next = Math.floorMod(index, sections.size());
        CustomizationSections.Category target = sections.get(next);
        // Picking the current section changes nothing and reports false, so no press sound plays.
        if (target.id().equals(section().id())) return false;
        // The tab being left is remembered for this section before switching.
        tabsBySection.put(section().id(), tab);
        CustomizationSections.Tab remembered = tabsBySection.get(target.id());
        // The remembered tab is used only if the target section still lists it; otherwise its
        // first tab opens.
        openTab(remembered != null && target.tabs().contains(remembered) ? remembered : target.tabs().getFirst());
        // If a rail badge had focus, focus moves to the new section's badge so repeated Tab
        // presses keep working along the rail.
        if (focus != null && focus.startsWith("badge:")) setFocus("badge:" + target.id(), false);
        else focusFirstPending = true;
        return true;
    }

    private boolean goTab(int delta) {
        List<CustomizationSections.Tab> tabs = section().tabs();
        // A section with one tab has nothing to cycle.
        if (tabs.size() <= 1) return false;
        return pickTab(tabs.get(Math.floorMod(tabs.indexOf(tab) + delta, tabs.size())));
    }

    private boolean pickTab(CustomizationSections.Tab next) {
        if (next == tab) return false;
        openTab(next);
        // Focus follows the tab chip when a tab chip had focus; otherwise it moves to the first
        // content control after the frame.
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
        // If reconcile lands on the current tab, nothing is reset.
        if (reconciled == tab) return;
        boolean wasWeapon = "weapon".equals(section().id());
        tab = reconciled;
        // A new tab starts scrolled to the top, on its own framing.
        scroll = 0f;
        viewOverride = null;
        // Entering the weapon section from another asks for fresh weapon data.
        if ("weapon".equals(section().id()) && !wasWeapon) {
            requestWeaponSync();
        }
    }

    // The page ring is hidden during first-join character creation.
    private boolean ringShown() {
        // The page ring is hidden during first-join character creation.
        return !firstJoin;
    }

    private String pageId() {
        // The name page counts as the character page even from the weapon section.
        return naming || !"weapon".equals(section().id()) ? "character" : "weapon";
    }

    private String pageLabel(SkillTreeCatalog.Page page) {
        return quincy() && page.labelQuincy() != null ? page.labelQuincy() : page.label();
    }

    /**
     * Cycles through the catalog pages from the current one, wrapping at both ends.
     */
    private void stepPage(int delta) {
        if (!ringShown()) {
            flash("To finish, confirm your character and choose a name.");
            return;
        }
        if (pagesCatalog == null || pagesCatalog.pages.isEmpty()) return;
        List<SkillTreeCatalog.Page> pages = pagesCatalog.pages;
        int here = 0;
        // If the current page id is not in the catalog, stepping starts from index 0.
        for (int index = 0; index < pages.size(); index++) if (pages.get(index).id().equals(pageId())) here = index;
        goPage(pages.get(Math.floorMod(here + delta, pages.size())).id());
    }

    private void goPage(String id) {
        // Ignored during first join, while leaving, and for the first 0.4 seconds after opening.
        if (!ringShown() || leaving || now() < PAGE_SETTLE_S) return;
        switch (id) {
            case "character" -> pressed(goSection(0));
            case "weapon" -> {
                List<CustomizationSections.Category> sections = sections();
                // Only races whose last section is the weapon section can go to the weapon page.
                if (sections.getLast().id().equals("weapon")) pressed(goSection(sections.size() - 1));
                else flash("This race carries no weapon to edit.");
            }
            // Leaving for another page ends the edit session and sets leaving, which blocks
            // further input and a second leave.
            case "inventory", "stats", "skills" -> {
                MenuSounds.press();
                closeSession();
                leaving = true;
                switch (id) {
                    case "inventory" -> {
                        // The inventory page is requested from the server; if no reply comes
                        // within 3 seconds, tick() closes to the game.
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
        // The weapon view holds only on the weapon tab itself and never on the name page.
        return !naming && (tab == CustomizationSections.Tab.ZANPAKUTO
                || tab == CustomizationSections.Tab.SPIRIT_WEAPON);
    }

    private boolean nameStop() {
        // The name page uses its own camera stop unless the player picked a framing there.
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
        // The camera distance for each framing; the visible height is 2 * distance * tan(0.36), so
        // HEAD's 2.9 gives about 2.18 units.
        double distance = switch (framing) {
            case BODY -> 4.7;
            case BUST -> 3.4;
            case HEAD -> 2.9;
            case FACE -> 2.4;
        };
        return (float) (2 * distance * Math.tan(HALF_LENS));
    }

    /** Height the camera centres on for each framing. */
    private static float focusHeight(CustomizationSections.Framing framing) {
        // The model height, in units, that each framing centres on.
        return switch (framing) {
            case BODY -> 1.1f;
            case BUST -> 1.42f;
            case HEAD -> 1.72f;
            case FACE -> 1.76f;
        };
    }

    private String activeStop() {
        // Spin outranks every other stop; otherwise the weapon, name or framing stop is reported,
        // which lights the matching view badge.
        if (spinning) return "spin";
        return weaponView() ? "weapon" : nameStop() ? "name" : stopId(framing());
    }

    /**
     * Every view badge press plays the press sound, including one that changes nothing.
     */
    private void pickView(String id) {
        MenuSounds.press();
        switch (id) {
            case "spin" -> spinning = !spinning;
            // Reset stops the spin, zeroes the weapon angles and drops any framing override.
            case "reset" -> {
                spinning = false;
                weaponSpin = 0f;
                weaponPitch = 0f;
                viewOverride = null;
            }
            default -> {
                spinning = false;
                CustomizationSections.Framing chosen = framingOf(id);
                // Picking the framing already chosen as an override clears the override, returning
                // to the tab's framing.
                viewOverride = viewOverride == chosen ? null : chosen;
            }
        }
    }

    /** Steps to the next framing; on the weapon view, resets the view instead. */
    private void cycleView() {
        // Cycles through the framings in enum order, wrapping from the last to the first.
        if (weaponView()) {
            pickView("reset");
            return;
        }
        CustomizationSections.Framing[] stops = CustomizationSections.Framing.values();
        viewOverride = stops[(framing().ordinal() + 1) % stops.length];
        // Stop the automatic spin.
        spinning = false;
    }

    /** Turns the figure (or the weapon, on the weapon view) by the given degrees. */
    private void turn(float degrees) {
        // Any keyboard turn stops the automatic spin first.
        spinning = false;
        if (weaponView()) {
            weaponSpin += degrees;
        } else {
            modelYaw += degrees;
        }
    }

    /** One brief confirmation line, replaced by the next rather than queued. */
    private void flash(String text) {
        // Each call replaces the current notice; drawFooter shows it for 2.6 seconds from
        // noticeAt.
        notice = text;
        noticeAt = now();
    }

    /** True while an inventory reply is still awaited. */
    public boolean awaitingInventory() {
        // Lets other code check whether this screen is still waiting for the inventory.
        return inventoryReplyBy > 0L;
    }

    /** Shows a weapon status message; blank messages are ignored. */
    public void setWeaponStatus(@Nullable String message) {
        if (message != null && !message.isBlank()) {
            flash(message);
        }
    }

    /** Leaves the screen, but only once a character has been confirmed and named. */
    private void back() {
        // During first join the player cannot back out and is told how to finish.
        if (!ringShown()) {
            flash("To finish, confirm your character and choose a name.");
            return;
        }
        requestClose();
    }

    /** Tells the server this edit is over. */
    private void closeSession() {
        // The close message uses the session nonce and takes the next sequence number, like every
        // edit.
        ClientPacketDistributor.sendToServer(
                HumanoidCustomizationActionPayload.close(session.nonce(), session.takeSequence()), new CustomPacketPayload[0]);
    }

    /** Ends the session and starts the leave transition. */
    private void requestClose() {
        // A second request while already leaving does nothing.
        if (leaving || phase == Phase.LEAVE) {
            return;
        }
        MenuSounds.press();
        closeSession();
        // The leave fade starts from the current curtain opacity, so leaving during the arrive
        // fade does not flash.
        leaveFrom = curtain(now());
        setPhase(Phase.LEAVE);
    }

    /** Gives the screen back, to the inventory when that is where it was opened from. */
    private void leaveScreen() {
        // Runs at most once; leaving also blocks input while the next screen takes over.
        if (leaving) {
            return;
        }
        leaving = true;
        // Returns to the inventory only when opened from there and the inventory accepts;
        // otherwise the screen closes to the game.
        if (returnDestination == OpenHumanoidCustomizationPayload.ReturnDestination.INVENTORY
                && BleachInventoryClient.returnFromCustomization(inventoryReturnScreen)) {
            return;
        }
        minecraft.gui.setScreen(null);
    }

    /** Opens the naming page, or starts the confirm hold once on it. */
    private void pressConfirm() {
        // The confirm button exists only during first join and does nothing after the finish was
        // sent.
        if (!firstJoin || completionSent) {
            return;
        }
        // The first press opens the name page; a press on the name page starts the hold.
        if (!naming) {
            openNaming(true);
            return;
        }
        startNameHold();
    }

    /** Drops a hold that has not completed. */
    private void stopHold() {
        confirmAt = -1f;
    }

    /**
     * Returns the hold's fill from 0 to 1 over 0.9 seconds; for example, 0.45 seconds held gives
     * 0.5. At 1 it clears the hold, so the finish fires once.
     */
    private float tickConfirm(float t) {
        if (confirmAt < 0f) {
            // With no hold running the bar shows full after completion and empty otherwise.
            return completionSent ? 1f : 0f;
        }
        float held = MenuPaint.clamp01((t - confirmAt) / 0.9f);
        if (held >= 1f) {
            confirmAt = -1f;
            // The finish sound plays even when the name then fails validation.
            playUi(BleachSounds.CHARACTER_NAME_FINISH.get());
            confirmFirstJoin();
        }
        return held;
    }

    private void confirmFirstJoin() {
        if (completionSent) {
            return;
        }
        // The name is checked again at the moment of finishing, since it was only checked when the
        // hold began.
        CharacterNameRules.Validation name = CharacterNameRules.validate(nameField.value());
        if (!name.isValid()) {
            refuseName(name.getError(), true);
            return;
        }

        // A Hollow's name goes to the server as its own request; hollowNameResult receives the
        // verdict, and tick() gives up after 5 seconds.
        if (hollowNaming()) {
            // A Hollow's name goes to the server as its own request.
            ClientPacketDistributor.sendToServer(new HollowNamePayloads.Request(true, name.getValue()),
                    new CustomPacketPayload[0]);
            completionSent = true;
            finishReplyBy = System.currentTimeMillis() + 5000L;
            return;
        }
        if (returnDestination == OpenHumanoidCustomizationPayload.ReturnDestination.CHARACTER_FLOW) {
            // In the character flow the finish goes through CharacterFlowClient, which may refuse;
            // creationRefused or tick() handles a later refusal or no reply.
            if (!CharacterFlowClient.finishCreationOnce(name.getValue())) {
                refuseName("CREATION CANNOT BE FINISHED RIGHT NOW.", false);
                return;
            }
            completionSent = true;
            finishReplyBy = System.currentTimeMillis() + 5000L;
            return;
        }

        // Otherwise the screen closes locally after a short delay.
        completionSent = true;
        completionCloseAt = System.currentTimeMillis() + 220L;
    }

    /** Shows a refused creation, reopening the naming page if a finish was still pending. */
    public void creationRefused(@Nullable String status) {
        // Ignored outside first join, and for empty statuses.
        if (!firstJoin || status == null || status.isBlank()) {
            return;
        }
        // A finish still awaiting its reply (no local close scheduled) is released, the name page
        // is reopened if needed and the refusal is shown there; otherwise the status is just
        // flashed.
        if (completionSent && completionCloseAt <= 0L) {
            completionSent = false;
            finishReplyBy = 0L;
            if (!naming) {
                openNaming(false);
            }
            refuseName(status, true);
            return;
        }
        flash(status);
    }

    private void openNaming(boolean sound) {
        // Only during first join, once, and not after completion.
        if (!firstJoin || naming || completionSent) {
            return;
        }
        // Remember where the player was, to return there when the naming page closes.
        nameReturn = new NameReturn(tab, scroll, focus, viewOverride);
        naming = true;
        // A locked Hollow's name field is filled in for it.
        if (hollowLocked()) {
            // A locked Hollow gets its name filled in.
            nameField.replace("Hollow");
            nameError = "";
        }
        // The name page uses its own camera stop, starts still and at the top.
        viewOverride = null;
        spinning = false;
        // The naming page starts from the top.
        scroll = 0f;
        stopHold();
        // Restarts the caret blink so the caret shows at once.
        caretAt = now();
        if (sound) {
            MenuSounds.press();
        }
        setFocus("name:field", false);
    }

    private void closeNaming(boolean sound) {
        // Does nothing after the finish was sent, so a pending finish cannot be left.
        if (!naming || completionSent) {
            return;
        }
        // A Hollow taking its name cannot leave the name page.
        if (hollowNaming()) {
            // A Hollow cannot leave the naming page.
            reject();
            flash("A Name is revealed to you. Take it.");
            return;
        }
        NameReturn back = nameReturn;
        naming = false;
        nameReturn = null;
        nameError = "";
        stopHold();
        if (sound) {
            playUi(BleachSounds.CHARACTER_NAME_LEAVE.get());
        }
        // With no saved place, focus just goes to the first control.
        if (back == null) {
            focusFirstPending = true;
            return;
        }
        // The saved tab is reconciled again in case the race changed while naming.
        tab = CustomizationSections.reconcile(race, back.tab());
        scroll = back.scroll();
        viewOverride = back.viewOverride();
        if (back.focus() == null) {
            focusFirstPending = true;
        } else {
            setFocus(back.focus(), false);
        }
    }

    /** Jumping to another section from the naming page closes it first. */
    private void pickSection(int index) {
        // From the name page a rail pick first closes naming, with its own sound, and then
        // switches section.
        if (naming) {
            if (completionSent) {
                return;
            }
            closeNaming(true);
            goSection(index);
            return;
        }
        pressed(goSection(index));
    }

    private void startNameHold() {
        // No hold starts off the name page, after completion, or while one is running.
        if (!naming || completionSent || confirmAt >= 0f) {
            return;
        }
        // An invalid name is refused at once, so the hold never starts on a name that would fail.
        CharacterNameRules.Validation result = CharacterNameRules.validate(nameField.value());
        if (!result.isValid()) {
            refuseName(result.getError(), true);
            return;
        }
        nameError = "";
        confirmAt = now();
        // Focus moves to the confirm button so its art shows the hold.
        setFocus("confirm", false);
    }

    private void refuseName(@Nullable String error, boolean shake) {
        // A null error clears the message, though the reject sound still plays.
        nameError = error == null ? "" : error;
        reject();
        // The field shakes unless MenuGround reports still.
        if (shake && !MenuGround.still()) {
            shakeAt = now();
        }
    }

    private void nameEdit(CharacterNameField.Edit outcome) {
        caretAt = now();
        // Typing or deleting cancels any hold and clears the error; a full field lights the
        // counter and an invalid character lights the rules line, each with the reject sound.
        switch (outcome) {
            case TYPED, DELETED, EMPTY -> {
                stopHold();
                nameError = "";
            }
            case FULL -> {
                countLitAt = now();
                reject();
            }
            case REFUSED -> {
                rulesLitAt = now();
                reject();
            }
            default -> {
            }
        }
    }

    private void suggestName() {
        if (!naming || completionSent) {
            return;
        }
        // A locked Hollow keeps the name filled in for it and cannot ask for a suggestion.
        if (hollowLocked()) {
            refuseLocked();
            return;
        }
        // The suggestion depends on the race and the current value; the outcome goes through
        // nameEdit like typing.
        nameEdit(nameField.replace(CharacterNameField.suggest(race, nameField.value(), Math::random)));
    }

    /**
     * Picks the letter boundary closest to the pointer. For example, with boundaries at 0, 9 and
     * 19 pixels from the text start, a pointer 12 pixels in places the caret after the first
     * letter.
     */
    private void caretFromPointer(float pointerX) {
        String value = nameField.value();
        float tracking = 2f * metrics.t1();
        float x = pointerX - nameTextLeft;
        int best = 0;
        float bestGap = Float.MAX_VALUE;
        // Every boundary from before the first letter to after the last is tried, so the caret can
        // land at either end.
        for (int index = 0; index <= value.length(); index++) {
            // A boundary sits half the letter spacing before the next character.
            float gap = Math.abs(namePrefixWidth(value, index) - (index > 0 ? tracking / 2f : 0f) - x);
            if (gap < bestGap) {
                bestGap = gap;
                best = index;
            }
        }
        nameField.setCaret(best);
        caretAt = now();
    }

    /** Width of the first {@code count} characters, letter spacing included. */
    private float namePrefixWidth(String value, int count) {
        // Adds one letter spacing after the last letter, which caretFromPointer and the caret
        // position then subtract back.
        return count <= 0 ? 0f : MenuType.width(font, value.substring(0, count), metrics.t1(), 2f) + 2f * metrics.t1();
    }

    /**
     * Shakes over 0.24 seconds in five equal steps of -2, 2, -1, 1 and 0 texels; for example, 0.08
     * seconds in is f = 0.33, giving 2.
     */
    private int shakeTexels(float t) {
        float f = (t - shakeAt) / 0.24f;
        if (f < 0f || f >= 1f || MenuGround.still()) {
            return 0;
        }
        return f < 0.20f ? -2 : f < 0.40f ? 2 : f < 0.60f ? -1 : f < 0.80f ? 1 : 0;
    }

    /** Plays the refusal sound, at most once per 160 ms. */
    private void reject() {
        // Calls within 160 ms of the last sound are silent, so held keys do not stack refusal
        // sounds.
        long nanos = System.nanoTime();
        if (nanos - lastRejectNanos < 160_000_000L) {
            return;
        }
        lastRejectNanos = nanos;
        playUi(BleachSounds.CHARACTER_NAME_REJECT.get());
    }

    private static void playUi(SoundEvent sound) {
        Minecraft.getInstance().getSoundManager()
                .play(SimpleSoundInstance.forUI(sound, 1.0f, 1.0f));
    }

    /** Asks the server for the zanpakuto and sheathe editor state. */
    private void requestWeaponSync() {
        // Both requests share one tag: no screen to open, and the current tier.
        CompoundTag args = new CompoundTag();
        args.putBoolean("open_screen", false);
        args.putString("tier", weaponTier);
        ClientPacketDistributor.sendToServer(new BleachInventoryActionPayload(
                BleachInventoryActionPayload.Action.ZANPAKUTO_EDITOR_SYNC, args), new CustomPacketPayload[0]);
        ClientPacketDistributor.sendToServer(new BleachInventoryActionPayload(
                BleachInventoryActionPayload.Action.SHEATHE_EDITOR_SYNC, args), new CustomPacketPayload[0]);
    }

    // ---- Draft edits -------------------------------------------------------------------------

    private void setGender(boolean female) {
        // Each draft setter returns early when the value is unchanged, so nothing is sent for a
        // repeat pick.
        if (female == draft.female) {
            return;
        }
        draft.female = female;
        applyLocalAndSend(HumanoidCustomizationActionPayload.Action.SET_GENDER, female ? 1 : 0, 0, 0);
    }

    private void setChestHidden(boolean hidden) {
        if (hidden == draft.chestHidden) {
            return;
        }
        draft.chestHidden = hidden;
        applyLocalAndSend(HumanoidCustomizationActionPayload.Action.SET_CHEST_HIDDEN, hidden ? 1 : 0, 0, 0);
    }

    private void setStyle(HumanoidCustomizationActionPayload.Action action, int index) {
        switch (action) {
            case SET_HAIR_TYPE -> draft.hairType = index;
            case SET_HAIR_TYPE_2 -> draft.hairType2 = index;
            case SET_EYE_TYPE -> draft.eyeType = index;
            case SET_MOUTH_TYPE -> draft.mouthType = index;
            case SET_MARKING_TYPE -> draft.markingType = index;
            default -> {
                return;
            }
        }
        // Optional slots are sent shifted by one, so that 0 means none.
        boolean optional = action == HumanoidCustomizationActionPayload.Action.SET_HAIR_TYPE_2
                || action == HumanoidCustomizationActionPayload.Action.SET_MARKING_TYPE;
        applyLocalAndSend(action, optional ? Math.max(0, index + 1) : index, 0, 0);
    }

    private void setPerMille(HumanoidCustomizationActionPayload.Action action, int value) {
        // Only eye height and marking size use per-mille values, so any other action writes the
        // marking size.
        if (action == HumanoidCustomizationActionPayload.Action.SET_EYE_HEIGHT) {
            if (value == draft.eyeHeightPermille) {
                return;
            }
            draft.eyeHeightPermille = value;
        } else {
            if (value == draft.markingSizePermille) {
                return;
            }
            draft.markingSizePermille = value;
        }
        applyLocalAndSend(action, value, 0, 0);
    }

    /**
     * Maps an appearance channel key to its server action; weapon channel keys give null.
     */
    private static HumanoidCustomizationActionPayload.@Nullable Action colourAction(String key) {
        return switch (key) {
            case "skin" -> HumanoidCustomizationActionPayload.Action.SET_SKIN_COLOR;
            case "hair1" -> HumanoidCustomizationActionPayload.Action.SET_HAIR_COLOR;
            case "hair2" -> HumanoidCustomizationActionPayload.Action.SET_HAIR_2_COLOR;
            case "eye" -> HumanoidCustomizationActionPayload.Action.SET_EYE_COLOR;
            case "reiatsu" -> HumanoidCustomizationActionPayload.Action.SET_REIATSU_COLOR;
            case "reiatsu2" -> HumanoidCustomizationActionPayload.Action.SET_REIATSU_SECONDARY_COLOR;
            case "reiatsu3" -> HumanoidCustomizationActionPayload.Action.SET_REIATSU_CORE_COLOR;
            default -> null;
        };
    }

    /** The human-facing colour of a channel: the draft for the player's appearance, the last
     *  echo, or the held weapon's stored customization for a weapon channel. */
    private int readColour(String key) {
        return switch (key) {
            case "skin" -> CustomizationPalette.rgb(draft.skinR, draft.skinG, draft.skinB);
            case "hair1" -> CustomizationPalette.rgb(draft.hairR, draft.hairG, draft.hairB);
            case "hair2" -> CustomizationPalette.rgb(draft.hair2R, draft.hair2G, draft.hair2B);
            case "eye" -> CustomizationPalette.rgb(draft.eyeR, draft.eyeG, draft.eyeB);
            // Only the primary is masked here; the others are read as the palette holds them.
            case "reiatsu" -> draft.reiatsuColor.rgb() & 0xFFFFFF;
            // In MONO mode the secondary and core layers show the primary.
            case "reiatsu2" -> (draft.reiatsuMode == PaletteMode.MONO
                    ? draft.reiatsuColor : draft.reiatsuSecondary).rgb();
            case "reiatsu3" -> (draft.reiatsuMode == PaletteMode.MONO
                    ? draft.reiatsuColor : draft.reiatsuCore).rgb();
            default -> weaponColour(key);
        };
    }

    /**
     * A weapon channel's working colour: an unexpired local echo (so a change made a moment ago
     * still shows before the server agrees), otherwise the snapshot's stored value.
     */
    private int weaponColour(String key) {
        LocalColour local = localColours.get(key);
        if (local != null && (activeSlider != null || System.currentTimeMillis() - local.at() < 1500L)) {
            return local.rgb();
        }
        WeaponEditorSnapshot s = snapshot;
        ItemStack weapon = s == null ? ItemStack.EMPTY : s.weapon();
        return switch (key) {
            // The getters' results are masked to 24 bits.
            case "guard" -> CustomZanpakutoData.getGuardColor(weapon, weaponTier) & 0xFFFFFF;
            case "handle" -> CustomZanpakutoData.getHandleColor(weapon, weaponTier) & 0xFFFFFF;
            case "blade" -> CustomZanpakutoData.getBladeColor(weapon, weaponTier) & 0xFFFFFF;
            // With no snapshot the sheathe channels read 0.
            case "sheathe0" -> s == null ? 0 : s.sheathBaseRgb();
            case "sheathe1" -> s == null ? 0 : s.sheathHighlightRgb();
            case "sheathe2" -> s == null ? 0 : s.sheathWrapRgb();
            default -> 0;
        };
    }

    /** The weapon-side action for a weapon channel, or {@code null} for an appearance channel. */
    private static BleachInventoryActionPayload.@Nullable Action weaponColourAction(String key) {
        return switch (key) {
            case "guard" -> BleachInventoryActionPayload.Action.ZANPAKUTO_SET_GUARD_COLOR;
            case "handle" -> BleachInventoryActionPayload.Action.ZANPAKUTO_SET_HANDLE_COLOR;
            case "blade" -> BleachInventoryActionPayload.Action.ZANPAKUTO_SET_BLADE_COLOR;
            case "sheathe0" -> BleachInventoryActionPayload.Action.SHEATHE_SET_BASE_COLOR;
            case "sheathe1" -> BleachInventoryActionPayload.Action.SHEATHE_SET_ACCESSORY_COLOR;
            case "sheathe2" -> BleachInventoryActionPayload.Action.SHEATHE_SET_WRAP_COLOR;
            default -> null;
        };
    }

    /** Applies a colour to the channel's owner: the player's appearance, or the held weapon. */
    private void setColour(String key, int rgb) {
        // Colours are handled as 24-bit RGB; any alpha byte is dropped first.
        int value = rgb & 0x00FFFFFF;
        HumanoidCustomizationActionPayload.Action action = colourAction(key);
        if (action != null) {
            int red = CustomizationPalette.red(value);
            int green = CustomizationPalette.green(value);
            int blue = CustomizationPalette.blue(value);
            switch (key) {
                case "skin" -> { draft.skinR = red; draft.skinG = green; draft.skinB = blue; }
                case "hair1" -> { draft.hairR = red; draft.hairG = green; draft.hairB = blue; }
                case "hair2" -> { draft.hair2R = red; draft.hair2G = green; draft.hair2B = blue; }
                case "eye" -> { draft.eyeR = red; draft.eyeG = green; draft.eyeB = blue; }
                // Reiatsu channels write their own layer of the palette.
                default -> draft.setReiatsuPalette(ReiatsuPaletteEdits.withLayer(
                        draft.reiatsuPalette(), reiatsuSlotOf(key), new ReiatsuColor(value)));
            }
            // The three bytes are sent as the action's three values.
            applyLocalAndSend(action, red, green, blue);
            return;
        }
        BleachInventoryActionPayload.Action weaponAction = weaponColourAction(key);
        if (weaponAction != null) {
            // Weapon colours have no draft: the local echo is recorded first so the preview and
            // swatches follow at once, and the send goes through the same throttle as drags.
            localColours.put(key, new LocalColour(value, System.currentTimeMillis()));
            queue(() -> sendWeapon(weaponAction, null, value));
        }
    }

    /** Picking a full swatch replaces the working HSV rather than trusting round trip. */
    private void pickColour(String key, int rgb) {
        // Dropping the working HSV makes the rails rebuild from the picked colour.
        hsv.remove(key);
        setColour(key, rgb);
    }

    /** The Reiatsu channel the slider row currently edits. */
    private String reiatsuKey() {
        // The slot is clamped to a valid index before choosing the key.
        return REIATSU_KEYS[Math.clamp(reiatsuSlot, 0, REIATSU_KEYS.length - 1)];
    }

    /** Which draft slot a channel writes: 0 primary, 1 secondary, 2 core. */
    private static int reiatsuSlotOf(String key) {
        return switch (key) {
            case "reiatsu2" -> 1;
            case "reiatsu3" -> 2;
            default -> 0;
        };
    }

    /** Toggles whether the secondary and core layers follow the primary. */
    private void setReiatsuFollowsPrimary(boolean auto) {
        // Auto rebuilds the secondary and core from the primary; One Color sets them to match the
        // primary.
        draft.setReiatsuPalette(auto
                ? ReiatsuPaletteEdits.derived(draft.reiatsuColor)
                : ReiatsuPaletteEdits.matchPrimary(draft.reiatsuPalette()));
        // The freshly derived hue must not be overridden by a stale working HSV echo.
        hsv.remove("reiatsu2");
        hsv.remove("reiatsu3");
        applyLocalAndSend(HumanoidCustomizationActionPayload.Action.SET_REIATSU_PALETTE_MODE,
                auto ? 1 : 0, 0, 0);
        flash(auto ? "Secondary and core follow the primary." : "One color on every layer.");
    }

    /** The label for the current Reiatsu palette mode. */
    private String reiatsuModeName() {
        return switch (draft.reiatsuMode) {
            case MONO -> "One Color";
            case ANALOGOUS -> "Auto";
            case CUSTOM -> "Custom";
        };
    }

    /**
     * The channel's current working HSV, rebuilt from the colour only when that colour changed
     * underneath us, so hue and saturation are not lost on colours that cannot hold them.
     */
    private float[] hsvOf(String key) {
        int rgb = readColour(key);
        Hsv held = hsv.get(key);
        if (held != null && held.rgb() == rgb) {
            return held.hsv();
        }
        float[] fresh = CustomizationPalette.toHsb(rgb);
        hsv.put(key, new Hsv(rgb, fresh));
        return fresh;
    }

    /** One HSV slider has moved: keep the new HSV and apply its colour. */
    private void setChannel(String key, int channel, float value) {
        // The cached array is cloned so the stored entry is not changed in place.
        float[] next = hsvOf(key).clone();
        next[channel] = value;
        int rgb = CustomizationPalette.fromHsb(next[0], next[1], next[2]) & 0x00FFFFFF;
        // The new HSV is stored with the RGB it produced before setColour runs, so the next hsvOf
        // finds a match and keeps it.
        hsv.put(key, new Hsv(rgb, next));
        setColour(key, rgb);
    }

    private static final double CONE_ANGLE = 0.36;

    /**
     * Writes the whole draft onto the player's attached appearance, then queues the single action
     * for the server.
     */
    private void applyLocalAndSend(HumanoidCustomizationActionPayload.Action action, int primary, int secondary, int tertiary) {
        LocalPlayer player = this.minecraft.player;
        if (player != null) {
            AppearanceVariables appearance = AppearanceVariables.get(player);
            this.draft.applyTo(appearance);
            // Updating the signature here keeps tick() from treating this local write as a server
            // change.
            this.observedAttachmentSignature = HumanoidCustomizationDraft.signature(appearance);
        }
        queue(() -> send(action, primary, secondary, tertiary));
    }

    private void send(HumanoidCustomizationActionPayload.Action action, int primary, int secondary, int tertiary) {
        // A locked Hollow sends only Reiatsu colour actions; others are dropped here.
        if (hollowLocked() && !action.isReiatsuColor())
            return;
        // Each edit takes the next session sequence number.
        ClientPacketDistributor.sendToServer(new HumanoidCustomizationActionPayload(this.session.nonce(),
                this.session.takeSequence(), action, primary, secondary, tertiary));
    }

    // Held back while a slider is dragged, then flushed at most once every 50 ms.
    private void queue(Runnable send) {
        // With no drag in progress, any pending send goes out first, then this one at once,
        // keeping the order.
        if (this.activeSlider == null) {
            flushSend(true);
            send.run();
            this.lastSendAt = System.currentTimeMillis();
        } else {
            // During a drag the newest send replaces the pending one, and goes out only if 50 ms
            // have passed since the last.
            this.pendingSend = send;
            flushSend(false);
        }
    }

    private void flushSend(boolean force) {
        if (this.pendingSend == null)
            return;
        long now = System.currentTimeMillis();
        // Forced, or 50 ms after the last send; the pending send is cleared before it runs.
        if (force || now - this.lastSendAt >= 50L) {
            Runnable send = this.pendingSend;
            this.pendingSend = null;
            this.lastSendAt = now;
            send.run();
        }
    }

    private void sendWeapon(BleachInventoryActionPayload.Action action, @Nullable String preset, @Nullable Integer colour) {
        // The tag carries the tier, plus a preset id and a 24-bit colour when given.
        CompoundTag args = new CompoundTag();
        args.putBoolean("open_screen", false);
        args.putString("tier", this.weaponTier);
        if (preset != null)
            args.putString("preset", preset);
        if (colour != null)
            args.putInt("color", colour & 0xFFFFFF);
        ClientPacketDistributor.sendToServer(new BleachInventoryActionPayload(action, args));
    }

    private void sendSpiritWeapon(int index) {
        CompoundTag args = new CompoundTag();
        args.putBoolean("open_screen", false);
        // The spirit weapon is chosen by index into the option list shown in spiritPanel.
        args.putInt("index", index);
        ClientPacketDistributor.sendToServer(new BleachInventoryActionPayload(BleachInventoryActionPayload.Action.SPIRIT_WEAPON_SET, args));
    }

    private void randomizeAll(boolean natural) {
        // Most rolls are done by the server through reroll actions. The second hair style is set
        // to none locally, and the skin is picked here from the six selectable presets.
        send(HumanoidCustomizationActionPayload.Action.REROLL_HAIR_TYPE, 0, 0, 0);
        setStyle(HumanoidCustomizationActionPayload.Action.SET_HAIR_TYPE_2, -1);
        send(natural ? HumanoidCustomizationActionPayload.Action.REROLL_HAIR_COLOR_NATURAL : HumanoidCustomizationActionPayload.Action.REROLL_HAIR_COLOR_RANDOM, 0, 0, 0);
        send(HumanoidCustomizationActionPayload.Action.REROLL_EYE_TYPE, 0, 0, 0);
        send(HumanoidCustomizationActionPayload.Action.REROLL_EYE_COLOR, 0, 0, 0);
        send(HumanoidCustomizationActionPayload.Action.REROLL_MOUTH_TYPE, 0, 0, 0);
        send(HumanoidCustomizationActionPayload.Action.REROLL_MARKING_TYPE, 0, 0, 0);
        send(HumanoidCustomizationActionPayload.Action.REROLL_REIATSU_COLOR, 0, 0, 0);
        // (int) (Math.random() * 6) gives an index from 0 to 5.
        HumanoidAppearanceCatalog.Rgb natural_skin = HumanoidAppearanceCatalog.selectableSkinPalette((int) (Math.random() * 6));
        if (natural_skin != null) {
            this.hsv.remove("skin");
            setColour("skin", CustomizationPalette.rgb(natural_skin.red(), natural_skin.green(), natural_skin.blue()));
        }
        // All working HSVs are cleared, so the rails follow the new colours once they arrive.
        this.hsv.clear();
        flash(natural ? "Natural roll." : "Everything rerolled.");
    }

    private static int rgbOf(HumanoidAppearanceCatalog.Rgb c) {
        return CustomizationPalette.rgb(c.red(), c.green(), c.blue());
    }

    private void randomizeTab(boolean natural) {
        // A locked Hollow may roll only on the Reiatsu tab.
        if (hollowLocked() && this.tab != CustomizationSections.Tab.REIATSU) {
            refuseLocked();
            return;
        }
        MenuSounds.press();
        switch (this.tab) {
            // Rolling on the body frame tab rolls the whole character.
            case GENDER -> randomizeAll(natural);
            case SKIN -> pickColour("skin", rgbOf(HumanoidAppearanceCatalog.randomColor(null)));
            case HAIR -> send(HumanoidCustomizationActionPayload.Action.REROLL_HAIR_TYPE, 0, 0, 0);
            case HAIR_COLOR, HAIR2_COLOR -> pickColour(this.tab == CustomizationSections.Tab.HAIR_COLOR ? "hair1" : "hair2",
                    rgbOf(natural ? HumanoidAppearanceCatalog.randomNaturalHairColor(null) : HumanoidAppearanceCatalog.randomColor(null)));
            case HAIR2 -> send(HumanoidCustomizationActionPayload.Action.REROLL_HAIR_TYPE_2, 0, 0, 0);
            case EYES -> send(HumanoidCustomizationActionPayload.Action.REROLL_EYE_TYPE, 0, 0, 0);
            case EYE_COLOR -> pickColour("eye", rgbOf(HumanoidAppearanceCatalog.randomColor(null)));
            case FACE -> send(HumanoidCustomizationActionPayload.Action.REROLL_MOUTH_TYPE, 0, 0, 0);
            case MARKINGS -> send(HumanoidCustomizationActionPayload.Action.REROLL_MARKING_TYPE, 0, 0, 0);
            // On the Reiatsu tab only the layer being edited gets a random colour.
            case REIATSU -> pickColour(reiatsuKey(), rgbOf(HumanoidAppearanceCatalog.randomColor(null)));
            case HOLLOW_MASK -> setArrancarMask(ArrancarMaskCatalog.rerollMaskId(this.draft.arrancarMask));
            case HOLLOW_HOLE -> setHollowHole(ArrancarHollowHoleCatalog.rerollHoleId(this.draft.hollowHole));
            default -> flash("Nothing to roll here.");
        }
    }

    /**
     * Left empty, since extractRenderState draws its own ground.
     */
    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float a) {
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
        this.frameGraphics = graphics;
        MenuMetrics m = MenuMetrics.of(this.minecraft);
        this.metrics = m;
        float t = now();
        long nanos = System.nanoTime();
        // Wall-clock frame time, capped at a quarter second.
        float seconds = this.lastFrameNanos == 0 ? 0 : Math.min(0.25f, (nanos - this.lastFrameNanos) / 1e9f);
        this.lastFrameNanos = nanos;
        boolean still = MenuGround.still();

        // The arrive phase ends after 0.35 seconds, or at once when MenuGround reports still.
        if (this.phase == Phase.ARRIVE && (still || t - this.phaseAt > 0.35f))
            setPhase(Phase.IDLE);
        advance(seconds, still);
        // Throttled sends go out here once their 50 ms have passed, even if the pointer stops
        // moving.
        flushSend(false);
        float held = tickConfirm(t);
        // The weapon snapshot is read again each frame from the last inventory data.
        this.snapshot = readSnapshot();
        CachedTilePictureInPicture.beginFrame();
        this.tilePreviewsUsed = 0;
        // A fresh list, so nodes from this frame do not mix with the list input reads.
        this.building = new ArrayList<>();
        this.overlay.clear();

        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        try {
            // Drawing below works in real pixels; inGui scales back up where gui units are needed.
            pose.scale(1f / m.guiScale(), 1f / m.guiScale());

            graphics.nextStratum();
            this.frame.ground.draw(graphics, m);
            // Without a draft only the ground is drawn. The empty node list still replaces the old
            // one after the finally block.
            if (this.draft == null)
                return;
            drawHall(graphics, m);
            drawEmblem(graphics, m);
            drawTurntable(graphics, m, seconds, still);

            // The stage draws at gui scale.
            inGui(graphics, m, () -> drawStage(graphics, m));

            // Each nextStratum call starts a layer above the last: ground and stage, then panels,
            // then deferred text and overlays.
            graphics.nextStratum();
            drawHeaderArt(graphics, m);
            drawRail(graphics, m);
            drawViews(graphics, m);
            drawBench(graphics, m);
            drawConfirm(graphics, m, held);

            graphics.nextStratum();
            drawOverlay(graphics);
            drawHeaderText(graphics, m);

            drawFooter(graphics, m, t);
            // The curtain is drawn last, over everything.
            this.frame.drawCurtain(graphics, m, curtain(t));
        } finally {
            pose.popMatrix();
        }

        // From here on, input sees this frame's nodes.
        this.nodes = this.building;
        // The pending first focus is resolved against this frame's nodes.
        if (this.focusFirstPending) {
            this.focusFirstPending = false;
            Node first = firstControl();
            setFocus(first == null ? null : first.key(), false);
        }
        keepFocusInView();
        this.hover.track(this.focus);
    }

    /** Ease the view onto this stop, turn the model or weapon while spinning, and settle the sink. */
    private void advance(float seconds, boolean still) {
        CustomizationSections.Framing target = framing();
        boolean name = nameStop();
        // Both values ease at rate 7 toward the name stop's targets or the framing's.
        this.viewSpan = CustomizationPalette.ease(this.viewSpan, name ? NAME_SPAN : span(target), seconds, 7f);
        this.viewFocus = CustomizationPalette.ease(this.viewFocus, name ? NAME_FOCUS : focusHeight(target), seconds, 7f);
        // The spin turns 45 degrees a second and stops while MenuGround reports still.
        if (this.spinning && !still) {
            if (weaponView())
                this.weaponSpin += seconds * 45f;
            else
                this.modelYaw += seconds * 45f;
        }
        float wanted = switch (weaponView() ? "weapon" : name ? "name" : stopId(framing())) {
            case "weapon" -> 0.04f;
            case "bust" -> 0.30f;
            case "name" -> NAME_SINK;
            case "head" -> 0.50f;
            case "face" -> 0.60f;
            default -> 0;
        };
        // The sink keeps 0.88 of its remaining distance per 60th of a second; at 60 fps each frame
        // closes 12% of the gap. The first frame, or a still ground, places it directly.
        this.sink = this.sinkPlaced && !still
                ? this.sink + (wanted - this.sink) * (1 - (float) Math.pow(0.88, seconds * 60))
                : wanted;
        this.sinkPlaced = true;
    }

    /** Opening or closing fade. */
    private float curtain(float t) {
        // While still there is no fade: fully covered when leaving, clear otherwise.
        if (MenuGround.still())
            return this.phase == Phase.LEAVE ? 1 : 0;
        return switch (this.phase) {
            // Arriving eases from 1 to 0 over 0.35 seconds.
            case ARRIVE -> (1 - MenuPaint.easeOut(MenuPaint.clamp01((t - this.phaseAt) / 0.35f)));
            // Leaving goes from leaveFrom to 1 over 0.25 seconds; for example, from 0.4, halfway
            // through gives 0.7.
            case LEAVE -> this.leaveFrom + (1 - this.leaveFrom) * MenuPaint.clamp01((t - this.phaseAt) / 0.25f);
            case IDLE -> 0;
        };
    }

    /** Run {@code draw} at gui scale. */
    private static void inGui(GuiGraphicsExtractor graphics, MenuMetrics m, Runnable draw) {
        // The push and pop pair undoes the scale even when draw throws.
        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        try {
            pose.scale(m.guiScale(), m.guiScale());
            draw.run();
        } finally {
            pose.popMatrix();
        }
    }

    /** Defers {@code draw} to the overlay pass. */
    private void later(boolean clipped, Runnable draw) {
        this.overlay.add(new Overlay(clipped, draw));
    }

    private void drawOverlay(GuiGraphicsExtractor graphics) {
        // Unclipped overlays are drawn first, then clipped ones under a scissor to the bench
        // content area.
        for (Overlay item : this.overlay) {
            if (!item.clipped())
                item.draw().run();
        }
        // Clipped overlays are skipped on frames where the bench did not draw.
        if (!this.contentShown)
            return;
        // Clipped overlays are scissored to the bench content area.
        graphics.enableScissor(Math.round(this.benchLeft), Math.round(this.contentTop),
                Math.round(this.benchLeft + this.benchWidth), Math.round(this.contentBottom));
        try {
            for (Overlay item : this.overlay) {
                if (item.clipped())
                    item.draw().run();
            }
        } finally {
            graphics.disableScissor();
        }
    }

    private void node(String key, Region region, float x, float y, float w, float h,
            boolean clipped, @Nullable Runnable press, @Nullable Slider slider) {
        // A locked node keeps its rectangle but its press only refuses, its slider is dropped, and
        // a padlock is queued to draw over it.
        if (lockedNode(key, region)) {
            press = this::refuseLocked;
            slider = null;
            GuiGraphicsExtractor graphics = this.frameGraphics;
            if (graphics != null)
                later(clipped, () -> drawLocked(graphics, key, x, y, w, h));
        }
        this.building.add(new Node(key, region, x, y, w, h, clipped, press, slider));
    }

    private boolean focused(String key) {
        return key.equals(this.focus);
    }

    // -- drawing ---------------------------------------------------------------------------

    private int cols() {
        // Screen size in texels, rounded up so the last partial texel is covered.
        return (int) Math.ceil((float) this.metrics.width() / this.metrics.t1());
    }

    private int rows() {
        return (int) Math.ceil((float) this.metrics.height() / this.metrics.t1());
    }

    /** A real measure, at the texel resolution the rest of the screen uses. */
    private int texels(float real) {
        // Converts a real pixel measure to whole texels, rounding to the nearest.
        return Math.round(real / this.metrics.t1());
    }

    /** Screen x of the hall's skewed edge at height {@code y}. */
    private float edgePx(float y) {
        return cutX(this.metrics, y);
    }

    /** The same cut, from the metrics alone, for static painters. */
    private static float cutX(MenuMetrics m, float y) {
        // A static form so texture painters can use it without the instance's metrics.
        return (EDGE_TOP + (EDGE_FOOT - EDGE_TOP) * (y / m.height())) * m.width();
    }

    private boolean onHall(float x, float y) {
        // Right of the edge is the hall, where light-on-dark art switches to ink.
        return x > edgePx(y);
    }

    /** The caption size. */
    private float small() {
        return this.metrics.t3() * 1.5f;
    }

    private int textWidth(String text, float size, float tracking) {
        return CharacterSelectType.width(this.font, text, size, tracking);
    }

    private void type(GuiGraphicsExtractor graphics, String text, float x, float y, float size, float tracking, int colour) {
        CharacterSelectType.draw(graphics, this.font, text, x, y, size, tracking, colour);
    }

    private MenuTextures.Tex tex(String name, Object key, Supplier<NativeImage> paint) {
        // The painter is handed to the frame's texture cache with a name and a key; changing the
        // key is how the callers ask for a repaint.
        return this.frame.textures.get(name, key, paint);
    }

    private MenuTextures.@Nullable Tex icon(String key) {
        // CharacterIcons is checked first, then the catalog's icon grids; a key in neither gives
        // no icon.
        if (CharacterIcons.has(key))
            return tex("icon_" + key, "", () -> CharacterIcons.icon(key, 0xFFFFFF));
        String[] grid = this.pagesCatalog == null ? null : this.pagesCatalog.icons.get(key);
        return grid == null ? null : tex("icon_" + key, "", () -> MenuPaint.icon(grid));
    }

    private void drawIcon(GuiGraphicsExtractor graphics, String key, float x, float y, int[] colour, float alpha) {
        MenuTextures.Tex glyph = icon(key);
        if (glyph != null)
            MenuTextures.draw(graphics, glyph, Math.round(x), Math.round(y), this.metrics.t2(),
                    SkillTreeArt.argb(colour, alpha));
    }

    private void drawHall(GuiGraphicsExtractor graphics, MenuMetrics m) {
        // Keyed by the metrics key, so the hall is painted again only when that key changes.
        MenuTextures.Tex hall = tex("hall", m.key(), () -> paintHall(m));
        if (hall != null)
            MenuTextures.draw(graphics, hall, 0, 0, 1, -1);
    }

    /**
     * The hall, painted to {@link NativeImage} in 5-pixel blocks: ramp-shaded to the right of the
     * skewed cut, with a dithered drop shadow to its left.
     */
    private static NativeImage paintHall(MenuMetrics m) {
        int w = m.width();
        int h = m.height();
        int bw = Math.ceilDiv(w, 5);
        int bh = Math.ceilDiv(h, 5);
        NativeImage image = new NativeImage(w, h, true);
        float run = (EDGE_FOOT - EDGE_TOP) * w;
        // lean turns a horizontal distance from the slanted edge into the perpendicular distance,
        // since the edge leans by run across height h.
        float lean = (float) (h / Math.hypot(run, h));
        // The shadow reaches 100 pixels from the edge, measured perpendicular to it.
        float put = 100f;
        int[] shadow = new int[bw];
        for (int by = 0; by < bh; by++) {
            int[] light = new int[bw];
            for (int bx = 0; bx < bw; bx++) {
                light[bx] = CharacterSelectRamps.argb(CharacterSelectRamps.pick(CharacterSelectRamps.HALL,
                        CharacterSelectRamps.radialPosition(bx, by, bw, bh, 1, 0), 0.75f, bx, by));
                float px = bx * 5;
                float py = by * 5;
                float cut = cutX(m, py);
                float across = (cut - px) * lean;
                int argb = 0;
                if (px < cut && across <= put) {
                    // Shadow falloff, dithered into six levels.
                    float t = (float) Math.pow(1 - across / put, 1.7f);
                    float wanted = t * 6;
                    int step = (int) Math.floor(wanted);
                    if (CharacterSelectRamps.threshold((int) px, (int) py) < wanted - step)
                        step++;
                    if (step > 0)
                        argb = MenuPaint.argb(Math.round(Math.min(1, (float) step / 6) * 0.72f * 255), SHADOW[0], SHADOW[1], SHADOW[2]);
                }
                shadow[bx] = argb;
            }
            for (int y = by * 5; y < Math.min(h, (by + 1) * 5); y++) {
                float cut = cutX(m, y);
                for (int x = 0; x < w; x++) {
                    // inside is the pixel's coverage of the hall side: 1 fully right of the cut, a
                    // fraction on it, 0 left of it; a partial pixel takes the hall colour at that
                    // alpha.
                    float inside = MenuPaint.clamp01((x + 1) - cut);
                    int bx = Math.min(bw - 1, x / 5);
                    if (inside >= 1)
                        image.setPixel(x, y, light[bx]);
                    else if (inside > 0)
                        image.setPixel(x, y, (Math.round(inside * 255) << 24) | (light[bx] & 0x00FFFFFF));
                    else
                        image.setPixel(x, y, shadow[bx]);
                }
            }
        }
        return image;
    }

    private String emblemRace() {
        String r = this.race.trim().toLowerCase(Locale.ROOT);
        // Quincy is checked first, then "shinigami" anywhere in the race; every other race gets
        // the hollow emblem.
        return quincy() ? "quincy" : r.contains("shinigami") ? "shinigami" : "hollow";
    }

    /** The race emblem watermark, cleared to the left of the hall's edge. */
    private void drawEmblem(GuiGraphicsExtractor graphics, MenuMetrics m) {
        // The emblem size follows the screen height in texels, held between 180 and 260.
        int size = Math.max(180, Math.min(260, Math.round(rows() * 0.72f)));
        String race = emblemRace();
        int cx = texels(FIGURE_X * m.width());
        int cy = texels(EMBLEM_Y * m.height());
        // The key includes position inputs, race and size, since the clearing below depends on
        // where the image lands.
        MenuTextures.Tex glyph = tex("emblem", m.key() + "|" + race + "|" + size, () -> {
            NativeImage image = CharacterStageArt.emblem(size, race);
            // Clear the pixels that fall left of the hall's edge.
            int left = cx - image.getWidth() / 2;
            int top = cy - image.getHeight() / 2;
            for (int y = 0; y < image.getHeight(); y++) {
                // For each row, pixels left of the hall edge at that row's centre are cleared, so
                // the emblem shows only on the hall.
                int cut = (int) Math.ceil(edgePx((top + y + 0.5f) * m.t1()) / m.t1());
                for (int x = 0; x < Math.min(image.getWidth(), cut - left); x++)
                    image.setPixel(x, y, 0);
            }
            return image;
        });
        if (glyph != null)
            MenuTextures.draw(graphics, glyph, (cx - glyph.width() / 2) * m.t1(),
                    (cy - glyph.height() / 2) * m.t1(), m.t1(), 0xFFFFFFFF);
    }

    private void drawTurntable(GuiGraphicsExtractor g, MenuMetrics m, float dt, boolean hovered) {
        // Hidden once the sink passes 0.45, which the head and face stops reach.
        if (sink > 0.45f) return;
        int disc = Math.max(120, Math.min(220, texels(0.28f * m.width())));
        double heading = weaponView() ? Math.toRadians(weaponSpin) : Math.toRadians(modelYaw - 180.0f);
        // The heading is rounded to a fixed angle step, so the dial texture is painted again only
        // when the step changes.
        int step = (int) Math.round(heading / 0.04363323129985824);
        boolean intent = rotating || spinning;
        MenuTextures.Tex dial = tex("turntable", disc + ":" + step + ":" + (intent ? 1 : 0), () -> CharacterStageArt.turntable(disc, (float) (step * 0.04363323129985824), intent ? 1 : 0));
        if (dial == null) return;
        int[] t = CharacterStageArt.turntableMetrics(disc);
        // The dial is centred on FIGURE_X and its bottom sits at TURNTABLE_Y plus the sink.
        int anchorX = Math.round(FIGURE_X * m.width() / m.t1() - t[2] / 2f);
        int anchorY = texels((TURNTABLE_Y + sink) * m.height()) - t[3];
        MenuTextures.draw(g, dial, anchorX * m.t1(), anchorY * m.t1(), m.t1(), -1);
    }

    /* -------------------------------------------------------------------- stage */

    private void drawStage(GuiGraphicsExtractor g, MenuMetrics m) {
        if (weaponView()) drawWeapon(g, m);
        else drawFigure(g, m);
    }

    /**
     * Applies the draft to the player's real attached appearance and mask just long enough to
     * extract a render state, then restores them and the orientation in the finally block.
     */
    private void drawFigure(GuiGraphicsExtractor g, MenuMetrics metrics) {
        LocalPlayer player = minecraft.player;
        if (player == null) return;
        float gs = metrics.guiScale();
        int ox0 = Math.round(0.53f * metrics.width() / gs);
        int ox1 = Math.round(0.90f * metrics.width() / gs);
        int oy1 = Math.round(metrics.height() / gs);
        // For example, a 540-unit stage over a 3.54-unit view gives an ideal scale of 152.5,
        // rendered at 153 with no correction. An ideal of 400 is rendered at 280 with a correction
        // of about 1.43.
        float idealScale = oy1 / viewSpan;
        int scale = Math.max(24, Math.round(Math.min(idealScale, MAX_MODEL_SCALE)));
        float correction = Math.max(1f, idealScale / scale);
        AppearanceVariables attached = AppearanceVariables.get(player);
        AppearanceVariables savedAppearance = attached.copy();
        BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
        double savedMask = vars == null ? 0.0 : vars.ArrancarMask;
        float[] orientation = saveOrientation(player);
        try {
            draft.applyTo(attached);
            draft.applyMaskTo(vars);
            orient(player, modelYaw);
            EntityRenderState state = minecraft.getEntityRenderDispatcher().extractEntity(player, 1.0f);
            if (state instanceof AvatarRenderState avatarState) {
                // Marks the state as this screen's idle preview, so the renderer treats it apart
                // from the live player.
                HumanoidPlayerRenderer.orientPreview(avatarState, modelYaw);
                HumanoidPlayerRenderer.markIdlePreview(avatarState, previewInstanceId);
                HumanoidPlayerRenderer.showVollstandigWings(avatarState);
            }
            // The camera's centre height, scaled from the 1.8-unit model height to the entity's
            // bounding box.
            float size = viewFocus * state.boundingBoxHeight / 1.8f;
            Vector3f translation = new Vector3f(0, size, 0);
            Quaternionf rotation = new Quaternionf().rotateZ((float) Math.PI);
            // The state is captured now, so the later render does not see the restored appearance.
            g.submitPictureInPictureRenderState(new CachedTilePictureInPicture.State("character:main", "", () -> state, translation, rotation, ox0, 0, ox1, oy1, scale, new Matrix3x2f(g.pose()), g.peekScissorStack(), correction, true));
        } catch (RuntimeException exception) {
            // A failed extraction is logged and leaves the stage empty; the finally block still
            // restores the player.
            BleachcraftMod.LOGGER.warn("Unable to extract the character editor's figure; keeping the screen usable.", exception);
        } finally {
            attached.copyFrom(savedAppearance);
            if (vars != null) vars.ArrancarMask = savedMask;
            restoreOrientation(player, orientation);
        }
    }

    private void drawWeapon(GuiGraphicsExtractor g, MenuMetrics m) {
        WeaponEditorSnapshot s = snapshot;
        ItemStack weapon = s == null ? ItemStack.EMPTY : s.weapon();
        float gs = m.guiScale();
        int ox0 = Math.round(0.54499996f * m.width() / gs);
        int ox1 = Math.round(0.885f * m.width() / gs);
        int oy0 = Math.round(WEAPON_TOP * m.height() / gs);
        int oy1 = Math.round(WEAPON_BOTTOM * m.height() / gs);
        // With no weapon a note explains why: the snapshot is still loading, or nothing is
        // equipped.
        if (weapon.isEmpty()) {
            String note = s == null ? "Weapon data is still loading." : "No weapon equipped";
            float centre = FIGURE_X * m.width();
            later(false, () -> MenuType.drawCentred(g, font, note, centre, 0.46f * m.height(), m.t2(), 1f, 0xFF2C3240));
            return;
        }
        try {
            // Items without custom Zanpakuto data are shown in hand, scaled from the stage height
            // by SPIRIT_SPAN.
            if (!CustomZanpakutoData.isCustomItem(weapon)) {
                FittedWeaponPreview.submitInHand(g, reiatsuBow(weapon), ox0, oy0, ox1, oy1, weaponSpin, weaponPitch, m.height() / gs / SPIRIT_SPAN);
                return;
            }
            boolean greatsword = CustomZanpakutoData.usesGreatswordParts(weapon, weaponTier);
            // Greatswords get a 45.5-degree offset to their spin, other blades a 180-degree offset
            // to their pitch.
            WeaponPreviewPictureInPicture.submit(g, weapon, weaponTier, new WeaponEditorLayout.Rect(ox0, oy0, ox1 - ox0, oy1 - oy0), greatsword ? 45.5f + weaponSpin : weaponSpin, greatsword ? weaponPitch : 180.0f + weaponPitch, false);
        } catch (RuntimeException exception) {
            BleachcraftMod.LOGGER.warn("Unable to draw the character editor's weapon.", exception);
        }
    }

    private ItemStack reiatsuBow(ItemStack stack) {
        LocalPlayer player = minecraft.player;
        // Only spirit bows are changed; other stacks are returned as they are.
        if (player == null || !(stack.getItem() instanceof SpiritBowItem)) return stack;
        // The copy takes the player's Reiatsu visual profile, so the preview shows it without
        // changing the real item.
        ItemStack shown = stack.copy();
        SpiritBowItem.storeProfile(shown, AppearanceVariables.get(player).getReiatsuVisualProfile());
        return shown;
    }

    private static float[] saveOrientation(LocalPlayer player) {
        // The eight angles are saved in a fixed order that restoreOrientation reads back by index.
        return new float[]{player.getYRot(), player.yRotO, player.yHeadRot, player.yHeadRotO, player.yBodyRot, player.yBodyRotO, player.getXRot(), player.xRotO};
    }

    private static void orient(LocalPlayer player, float yaw) {
        // Body, head and previous-tick angles all get the same yaw, so the extracted state does
        // not turn between ticks; pitch is zeroed.
        player.setYRot(yaw);
        player.yRotO = yaw;
        player.yHeadRot = yaw;
        player.yHeadRotO = yaw;
        player.yBodyRot = yaw;
        player.yBodyRotO = yaw;
        player.setXRot(0f);
        player.xRotO = 0f;
    }

    private static void restoreOrientation(LocalPlayer player, float[] saved) {
        player.setYRot(saved[0]);
        player.yRotO = saved[1];
        player.yHeadRot = saved[2];
        player.yHeadRotO = saved[3];
        player.yBodyRot = saved[4];
        player.yBodyRotO = saved[5];
        player.setXRot(saved[6]);
        player.xRotO = saved[7];
    }

    /**
     * A page icon's centre in texels.
     */
    private record PageSpot(SkillTreeCatalog.Page page, int x, int y) {
    }

    /* ------------------------------------------------ Character/Weapon crest */

    private float crestScale() {
        // Scales the crest with the screen height, between 0.72 and 1 (360 rows or more).
        return Math.max(0.72f, Math.min(1f, rows() / 360f));
    }

    /**
     * Uses the catalog's label for the current page, falling back to the section label on the
     * weapon page.
     */
    private String crestTitle() {
        if (pagesCatalog != null) for (SkillTreeCatalog.Page page : pagesCatalog.pages)
            if (page.id().equals(pageId())) return pageLabel(page);
        return "weapon".equals(pageId()) ? sectionLabel(section()) : "Character";
    }

    /**
     * Half the crest width in texels, widened to fit the title. For example, a 200-pixel title at
     * t1 = 2 gives ceil((50 + 3) / 0.72) = 74.
     */
    private int crestHalf() {
        int textWidth = MenuType.width(font, crestTitle(), metrics.t2(), 3f);
        int widestWord = (int) Math.ceil((textWidth / (float) metrics.t1() / 2f + 3f) / 0.72f);
        return Math.max(Math.round(44f * crestScale()), widestWord);
    }

    /**
     * The current page sits at the centre. Others step out on each side: the first at side texels,
     * each further one another gap. With side 40 and gap 24, neighbours sit 40 and 64 texels from
     * the centre.
     */
    private List<PageSpot> pages() {
        List<PageSpot> spots = new ArrayList<>();
        // No ring means an empty list, which the header and plate layouts handle.
        if (pagesCatalog == null || !ringShown()) return spots;
        MenuMetrics m = metrics;
        int centre = Math.round(cols() / 2f);
        int baseline = texels(PAGES_Y * m.height());
        int gap = Math.max(24, texels(PAGES_PITCH * m.width()));
        int side = Math.max(texels(PAGES_GAP * m.width()), crestHalf() + 16);
        List<SkillTreeCatalog.Page> all = pagesCatalog.pages;
        int home = 0;
        for (int index = 0; index < all.size(); index++) if (all.get(index).id().equals(pageId())) home = index;
        for (int index = 0; index < all.size(); index++) {
            int step = index - home;
            int x = step == 0 ? centre : centre + Integer.signum(step) * (side + (Math.abs(step) - 1) * gap);
            spots.add(new PageSpot(all.get(index), x, baseline));
        }
        return spots;
    }

    /* --------------------------------------------------------- identity plate */

    private String whoName() {
        // After creation the stored character name is shown if valid, else the account name;
        // during creation the field's value is shown, or a placeholder.
        if (!firstJoin && minecraft.player != null) {
            BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(minecraft.player);
            CharacterNameRules.Validation name = CharacterNameRules.validate(vars == null ? "" : vars.CharacterName);
            return name.isValid() ? name.getValue() : minecraft.player.getName().getString();
        }
        String nick = CharacterNameField.displayCase(nameField.value());
        return nick.isEmpty() ? "New Character" : nick;
    }

    private String whoLine() {
        // During creation the line reads "race / Creation"; otherwise the rank is added unless it
        // is empty or repeats the race.
        String lane = capitalise(race);
        if (!firstJoin && minecraft.player != null) {
            BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(minecraft.player);
            String rank = vars == null ? "" : RankData.displayName(vars.Rank);
            if (rank.isEmpty() || rank.equalsIgnoreCase(lane)) return lane;
            return lane + " / " + rank;
        }
        return lane.isEmpty() ? "Creation" : lane + " / Creation";
    }

    private static String capitalise(String raw) {
        String text = raw == null ? "" : raw.trim();
        return text.isEmpty() ? "" : Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }

    /**
     * Returns the plate's left, right, top, and the leftmost texel where the name or line text
     * starts, both being right-aligned to PLATE_RIGHT.
     */
    private int[] plate(List<PageSpot> pages) {
        MenuMetrics m = metrics;
        int centre = Math.round(cols() / 2f);
        int top = texels(PLATE_Y * m.height());
        int right = texels(PLATE_RIGHT * m.width());
        // The plate's left edge stays at least 40 texels past the last page icon, or 60 past the
        // centre with no ring.
        int afterRing = pages.isEmpty() ? centre + 60 : pages.getLast().x() + 40;
        int box0 = Math.max(Math.min(texels(PLATE_LEFT * m.width()), right - 120), afterRing);
        float edge = PLATE_RIGHT * m.width();
        float nameW = edge - MenuType.width(font, whoName(), m.t2(), 2f);
        float lineW = edge - MenuType.width(font, whoLine(), m.t3(), 2f);
        int text = texels(Math.min(nameW, lineW));
        return new int[]{box0, right, top, text};
    }

    private void drawHeaderArt(GuiGraphicsExtractor g, MenuMetrics m) {
        List<PageSpot> spots = pages();
        String lit = focus != null && focus.startsWith("page:") ? focus : (whoLit() ? "who" : "");
        // The key includes every value the painted header shows, so it is painted again only when
        // one of them changes.
        String key = m.key() + "|" + pageId() + "|" + race + "|" + lit + "|" + whoName() + "|" + whoLine() + "|" + crestTitle();
        MenuTextures.Tex painted = tex("header", key, () -> paintHeader(m, spots));
        if (painted != null) MenuTextures.draw(g, painted, 0f, 0f, m.t1(), -1);
        // During creation the name plate is a node that opens the name page.
        if (firstJoin) {
            int[] box = whoPlateBox(plate(spots));
            node("who", Region.PAGES, box[0] * m.t1(), box[1] * m.t1(), (box[2] - box[0]) * m.t1(), box[3] * m.t1(), false, () -> openNaming(true), null);
        }
        for (PageSpot page : spots) {
            // The current page has no node, since the crest stands for it.
            if (page.page().id().equals(pageId())) continue;
            String id = page.page().id();
            node("page:" + id, Region.PAGES, (page.x() - 10) * m.t1(), (page.y() - 10) * m.t1(), 20 * m.t1(), 20 * m.t1(), false, () -> goPage(id), null);
        }
    }

    private NativeImage paintHeader(MenuMetrics m, List<PageSpot> pages) {
        NativeImage out = new NativeImage(cols(), rows(), true);
        var g = SkillTreeArt.into(out);
        int centre = Math.round(cols() / 2f);
        int crestTop = texels(CREST_TOP * m.height());
        int half = crestHalf();
        String[] sealIcon = pagesCatalog == null ? null : pagesCatalog.icons.get("weapon".equals(pageId()) ? "ui.weapon" : "ui.character");
        // The crest image is composited into the header and then closed.
        try (NativeImage crest = crest(crestScale(), sealIcon, half)) {
            int x0 = centre - crest.getWidth() / 2;
            for (int cy = 0; cy < crest.getHeight(); cy++)
                for (int cx = 0; cx < crest.getWidth(); cx++) MenuPaint.over(out, x0 + cx, crestTop + cy, crest.getPixel(cx, cy));
        }
        for (PageSpot spot : pages) {
            if (spot.page().id().equals(pageId())) continue;
            boolean lit = focused("page:" + spot.page().id());
            boolean onPaper = onHall(spot.x() * m.t1(), spot.y() * m.t1());
            String[] glyph = pagesCatalog.icons.get(spot.page().icon());
            if (glyph != null)
                SkillTreeArt.icon(g, glyph, spot.x() - 8, spot.y() - 8, lit ? ACCENT : (onPaper ? HALL_INK : SILVER), lit ? 1f : (onPaper ? 0.85f : 0.80f));
        }
        int[] plate = plate(pages);
        // The dotted rule skips the crest plus 8 texels and stops 4 texels short of the plate.
        int safe = half + 8;
        int ruleY = (pages.isEmpty() ? texels(PAGES_Y * m.height()) : pages.getFirst().y()) + 13;
        for (int x = 4; x < cols() - 4; x++) {
            if (Math.abs(x + 0.5f - centre) < safe) continue;
            if (x >= plate[0] - 4) continue;
            // The rule fades toward the screen edges and switches to ink over the hall.
            float toEdge = Math.abs(x - centre) / (cols() / 2f);
            boolean onPaper = onHall(x * m.t1(), ruleY * m.t1());
            SkillTreeArt.dot(g, x, ruleY, onPaper ? HALL_INK : PAPER, SkillTreeArt.level((onPaper ? 0.60f : 0.50f) * (1f - toEdge), 4, x, 1));
        }
        boolean lit = whoLit();
        int px3 = plate[3];
        int[] box = whoPlateBox(plate);
        int x0 = box[0];
        int y0 = box[1];
        int right = box[2];
        int h = box[3];
        // Each row starts further right the higher it is, so the plate's left edge leans; the
        // first pixel of each row is the bright edge and the rest are stained ink.
        for (int row = 0; row < h; row++) {
            int slant = h - row;
            int from = x0 + slant;
            for (int x = from; x < right; x++) {
                float stain = 0.80f * (1f - MenuPaint.clamp01((x - right + 30) / 40f) * 0.30f);
                float a = x == from ? (lit ? 0.90f : 0.60f) : SkillTreeArt.level(stain, 4, x, row);
                SkillTreeArt.dot(g, x, y0 + row, x == from ? (lit ? PAPER : SILVER) : INK, a);
            }
        }
        // An underline in Reiatsu colour, or in the accent colour when the plate is lit.
        for (int x = x0; x < right; x++)
            SkillTreeArt.dot(g, x, y0 + h, lit ? ACCENT : REI, SkillTreeArt.level(lit ? 1f : 0.70f, 3, x, 0));
        // During creation the plate shows the name icon; otherwise the page seal.
        String[] manSeal = firstJoin ? CharacterIcons.grid("act.name")
                : (pagesCatalog == null ? null : pagesCatalog.icons.get("weapon".equals(pageId()) ? "ui.weapon" : "ui.character"));
        if (manSeal != null)
            SkillTreeArt.icon(g, manSeal, px3 - 22, plate[2] - 8, lit ? CharacterArt.REI_BRIGHT : SkillTreeArt.lighten(REI, 0.45f), 1f);
        return out;
    }

    // Name plate box as {left, top, right, height}, derived from plate().
    private static int[] whoPlateBox(int[] plate) {
        int textLeft = plate[3];
        return new int[]{Math.min(textLeft - 34, plate[1] - 60), plate[2] - 9, plate[1] + 4, 20};
    }

    private boolean whoLit() {
        // Lit only during creation, while naming or when the plate has focus.
        return firstJoin && (naming || "who".equals(focus));
    }

    /**
     * Paints a trapezoid narrowing to nothing at its bottom, with paper and silver sides, a
     * Reiatsu notch, dotted wings and an optional seal icon.
     */
    private static NativeImage crest(float k, String @Nullable [] sealIcon, int half) {
        int barH = Math.round(62f * k);
        int w = half * 2 + 88;
        int h = barH + 8;
        NativeImage out = new NativeImage(w, h, true);
        var p = SkillTreeArt.into(out);
        int cx = w / 2;
        for (int y = 0; y < barH; y++) {
            // The half-width shrinks linearly from half at the top to 0 at barH.
            float half$ = half * (1f - (float) y / barH);
            int lo = (int) Math.floor(cx - half$), hi = (int) Math.ceil(cx + half$);
            for (int x = lo; x < hi; x++) {
                float edge = Math.abs(x + 0.5f - cx);
                // The outermost pixel on each side is left for the drawn edge lines.
                if (edge > half$ - 1f) continue;
                float lift = SkillTreeArt.level(0.35f * (1f - (float) y / barH), 3, x, y);
                SkillTreeArt.dot(p, x, y, SkillTreeArt.mix(INK, REI, lift * 0.5f), 0.86f);
            }
        }
        SkillTreeArt.line(p, cx - half, 0, cx - 1, barH, PAPER, 0.95f);
        SkillTreeArt.line(p, cx + half - 1, 0, cx, barH, PAPER, 0.95f);
        SkillTreeArt.line(p, cx - half + 3, 0, cx - 1, barH - 5, SILVER, 0.55f);
        SkillTreeArt.line(p, cx + half - 4, 0, cx, barH - 5, SILVER, 0.55f);
        int notchTop = Math.round(19f * k), notchHalf = Math.round(22f * k), notchBot = Math.round(52f * k);
        SkillTreeArt.line(p, cx - notchHalf, notchTop, cx - 1, notchBot, REI, 0.90f);
        SkillTreeArt.line(p, cx + notchHalf - 1, notchTop, cx, notchBot, REI, 0.90f);
        for (int x = cx - half - 2; x < cx + half + 2; x++) {
            if (Math.abs(x + 0.5f - cx) < half - 10) continue;
            SkillTreeArt.dot(p, x, 0, PAPER, 0.90f);
        }
        // Forty-pixel paper trails and thirty-pixel Reiatsu trails fan out from both top corners,
        // fading with distance.
        for (int i = 0; i < 40; i++) {
            float a = SkillTreeArt.level(0.85f * (1f - i / 40f), 4, i, 3);
            SkillTreeArt.dot(p, cx - half - 3 - i, 2 + i / 5, PAPER, a);
            SkillTreeArt.dot(p, cx + half + 2 + i, 2 + i / 5, PAPER, a);
            if (i < 30) {
                float b = SkillTreeArt.level(0.60f * (1f - i / 30f), 4, i, 9);
                SkillTreeArt.dot(p, cx - half - 1 - i, 6 + i / 3, REI, b);
                SkillTreeArt.dot(p, cx + half + i, 6 + i / 3, REI, b);
            }
        }
        if (sealIcon != null) SkillTreeArt.icon(p, sealIcon, cx - 8, Math.round(25f * k), PAPER, 1f);
        // A 2 by 2 accent mark just below the crest's tip.
        for (int[] bolt : new int[][]{{-1, 2}, {0, 2}, {-1, 3}, {0, 3}}) SkillTreeArt.dot(p, cx + bolt[0], barH + bolt[1], ACCENT, 1f);
        return out;
    }

                                /**
                                 * Draws the crest title, the Z and C caps at the ring's ends, the
                                 * focused page's label, and the name and line on the plate.
                                 */
                                private void drawHeaderText(GuiGraphicsExtractor graphics, MenuMetrics m) {
                        int t1 = m.t1(); int t2 = m.t2(); int t3 = m.t3(); int cx = Math.round(cols() / 2f);
                        int crestTop = texels(CREST_TOP * m.height());
                        MenuType.drawCentred(graphics, font, crestTitle(), cx * t1, (crestTop + 5) * t1, t2, 3.0F, 0xFFEEF1F5);
                        List<PageSpot> spots = pages();
                        if (!spots.isEmpty()) {
                    PageSpot first = spots.get(0), last = spots.get(spots.size() - 1);
                    String z = Component.translatable("key.bleachcraft.menu.z").getString();
                    String c = Component.translatable("key.bleachcraft.menu.c").getString();
                    // The Z cap ends 16 texels left of the first page and the C cap starts 16
                    // texels right of the last.
                    float zx = (first.x() - 16) * t1 - MenuFrame.capWidth(font, m, z, null), cxx = (last.x() + 16) * t1;
                    cap(graphics, m, z, zx, first.y() * t1, onHall((first.x() - 16) * t1, first.y() * t1));
                    cap(graphics, m, c, cxx, last.y() * t1, onHall(cxx, last.y() * t1));
                    for (PageSpot spot : spots) {
                            // Only the focused page gets its label, below its icon.
                            if (!focused("page:" + spot.page().id())) continue;
                            boolean hall = onHall(spot.x() * t1, spot.y() * t1);
                            MenuType.drawCentred(graphics, font, pageLabel(spot.page()), spot.x() * t1, (spot.y() + 10) * t1 + 3 * t2, t3, 1f, hall ? 0xFF2C3240 : 0xFFB7BEC9);
                        }
                    }
                    int[] plate = plate(spots);
                    float right = PLATE_RIGHT * m.width();
                    String name = whoName(), line = whoLine();
                    MenuType.drawRight(graphics, font, name, right, plate[2] * t1 - 9 * t2, t2, 2f, 0xFFEEF1F5);
                    MenuType.drawRight(graphics, font, line, right, plate[2] * t1 + 5 * t2, t3, 2f, 0xFFB7BEC9);
                            }

                            private void cap(GuiGraphicsExtractor graphics, MenuMetrics m, String name, float x, float centreY, boolean hall) {
                        // Over the dark side the ordinary key cap is used; over the hall an ink
                        // cap.
                        if (!hall) { MenuChrome.keyCap(graphics, font, name, null, x, centreY, m, 255); return; }
                        inkCap(graphics, m, name, x, centreY, 0xB80A0C11, 0xFF0A0C11);
                            }

                    /** A key cap drawn in hall ink on paper, for controls floating over the hall. */
                        private void inkCap(GuiGraphicsExtractor graphics, MenuMetrics m, String name, float x, float centreY, int frameColour, int textColour) {
                    // A 14 t2 tall frame drawn as four fills, with the label centred inside.
                    int t2 = m.t2(), w = MenuFrame.capWidth(font, m, name, null), h = 14 * t2;
                    int left = Math.round(x), top = Math.round(centreY - h / 2f);
                    graphics.fill(left, top, left + w, top + t2, frameColour);
                    graphics.fill(left, top + h - t2, left + w, top + h, frameColour);
                    graphics.fill(left, top + t2, left + t2, top + h - t2, frameColour);
                    graphics.fill(left + w - t2, top + t2, left + w, top + h - t2, frameColour);
                    MenuType.drawCentred(graphics, font, name, left + w / 2f, Math.round(centreY - 16 * m.t3() / 2f), m.t3(), 1f, textColour);
                            }

                    /** The vertical section rail: one badge per section, its label tagged on hover. */
                        private void drawRail(GuiGraphicsExtractor graphics, MenuMetrics m) {
                    // One badge per section, spread evenly from RAIL_TOP to RAIL_BOTTOM; a single
                    // section sits at the top.
                    int t2 = m.t2();
                    List<CustomizationSections.Category> sections = sections();
                    int count = sections.size(), here = sectionIndex();
                    float top = RAIL_TOP * m.height(), bottom = RAIL_BOTTOM * m.height();
                    float pitch = count > 1 ? (bottom - top) / (count - 1) : 0f;
                    float x = RAIL_X * m.width();
                    int[] at = new int[count];
                    for (int i = 0; i < count; i++) at[i] = Math.round((top + pitch * i) / t2);
                    // The track behind the stops is cached as one generated strip.
                    int trackTop = at[0] - 34, trackRows = at[count - 1] + 40 - trackTop;
                    int[] relative = new int[count];
                    for (int i = 0; i < count; i++) relative[i] = at[i] - trackTop;
                    // The track is drawn complete while naming.
                    boolean complete = naming;
                    MenuTextures.Tex track = tex("track", m.key() + "|" + count + "|" + here + "|" + complete,
                            () -> CharacterStageArt.railTrack(trackRows, relative, here, complete));
                    if (track != null) MenuTextures.draw(graphics, track, (Math.round(x / t2) - track.width() / 2) * t2, trackTop * t2, t2, -1);
                    // The stops are 30-texel badges (CharacterArt.sectionBadge) in idle, hover or
                    // selected state.
                    float size = CharacterArt.badgeSize(30) * t2;
                    int[] iconAt = CharacterArt.badgeIcon(30);
                    for (int i = 0; i < count; i++) {
                    CustomizationSections.Category section = sections.get(i);
                    String key = "badge:" + section.id();
                    // No badge is selected on the name page.
                    boolean selected = !naming && i == here, lit = focused(key);
                    String state = selected ? "selected" : lit ? "hover" : "idle";
                    float bx = Math.round(x - size / 2f), by = Math.round(top + pitch * i - size / 2f);
                    MenuTextures.Tex badge = tex("badge_" + state, "", () -> CharacterArt.sectionBadge(30, state, "right"));
                    if (badge != null) MenuTextures.draw(graphics, badge, bx, by, t2, -1);
                    // The icon is silver at rest, paper when lit or selected.
                    drawIcon(graphics, sectionIcon(section), bx + iconAt[0] * t2, by + iconAt[1] * t2, selected || lit ? PAPER : SILVER, 1f);
                    int target = i;
                    // The badge's node switches section through pickSection, which first closes
                    // the name page.
                    node(key, Region.RAIL, bx, by, size, size, false, () -> pickSection(target), null);
                    if (lit) {
                            String label = sectionLabel(section);
                            // The hover label floats over the hall beside the badge.
                            later(false, () -> tag(graphics, label, bx + size + 4 * t2, by + size / 2f));
                        }
                    }
                            }

                /** A small floating hall tag: slanted plate with a label. */
                        private void tag(GuiGraphicsExtractor graphics, String label, float x, float centreY) {
                    int t2 = metrics.t2();
                    // The tag's width fits its label plus 10 t2, and it is at least two rows tall.
                    float size = small(), w = textWidth(label, size, size) + 10 * t2;
                    int rows = Math.max(2, Math.round((16.0F * size + 3 * t2) / t2));
                    float top = Math.round(centreY - rows * t2 / 2f);
                    for (int row = 0; row < rows; row++) {
                            // Each row's left edge moves right by up to 4 t2 toward the top,
                            // giving a slanted plate.
                            int lean = Math.round(4f * (1f - (row + 0.5f) / rows));
                            float from = x + lean * t2, to = x + w - (4 - lean) * t2;
                            graphics.fill(Math.round(from), Math.round(top + row * t2), Math.round(to), Math.round(top + (row + 1) * t2), 0xFFEEF1F5);
                        }
                    type(graphics, label, x + 5 * t2, top + 2 * t2, size, size, 0xFF0A0C11);
                            }

                    /** The view buttons: camera stops for the body, or spin and reset for the weapon. */
                        private void drawViews(GuiGraphicsExtractor graphics, MenuMetrics m) {
                    int t2 = m.t2();
                    // The weapon view offers spin and reset; the body view offers four framings
                    // and spin.
                    String[][] stops = weaponView()
                                ? new String[][] {{ "spin", "Spin", "view.spin" }, { "reset", "Reset", "act.reset" }}
                                : new String[][] {{ "full", "Full Body", "view.full" }, { "bust", "Bust", "view.bust" }, { "head", "Head", "view.head" }, { "face", "Face", "view.face" }, { "spin", "Spin", "view.spin" }};
                    // 24-texel badges on the right rail, the icon pale when the stop is
                    // active or hovered.
                    float size = CharacterArt.badgeSize(24) * t2;
                    int[] iconAt = CharacterArt.badgeIcon(24);
                    String active = activeStop();
                    for (int i = 0; i < stops.length; i++) {
                            String id = stops[i][0], label = stops[i][1];
                            String key = "view:" + id;
                            // A badge is selected when it matches activeStop, so the spin badge
                            // lights while spinning.
                            boolean selected = id.equals(active), lit = focused(key);
                            String state = selected ? "selected" : lit ? "hover" : "idle";
                            float bx = Math.round(VIEWS_X * m.width() - size / 2f);
                            float by = Math.round((VIEWS_TOP + VIEWS_PITCH * i) * m.height() - size / 2f);
                            MenuTextures.Tex badge = tex("vbadge_" + state, "", () -> CharacterArt.sectionBadge(24, state, "left"));
                            if (badge != null) MenuTextures.draw(graphics, badge, bx, by, t2, -1);
                            drawIcon(graphics, stops[i][2], bx + iconAt[0] * t2, by + iconAt[1] * t2, selected || lit ? PAPER : SILVER, 1f);
                            node(key, Region.VIEWS, bx, by, size, size, false, () -> pickView(id), null);
                            float size2 = small();
                            // Labels are accent when focused, ink when selected, faded otherwise.
                            int colour = lit ? 0xFF2B52F0 : selected ? 0xFF0A0C11 : MenuPaint.fade(0xFF2C3240, 0.55f);
                            // Labels sit right-aligned against their badges.
                            later(false, () -> CharacterSelectType.drawRight(graphics, font, label, bx - 4 * t2, by + size / 2f - 8.0F * size2, size2, size2, colour));
                        }
                            }

                    /** The footer: contextual key hints and the current notice. */
                                private void drawFooter(GuiGraphicsExtractor graphics, MenuMetrics m, float t) {
                        // A notice shows for 2.6 seconds; after it, the name page shows its
                        // standing line, and other pages show nothing.
                        String cue = t - noticeAt < 2.6f ? notice : naming
                            ? "Choose a name. It cannot be changed later."
                            : "";
                        List<MenuFrame.Hint> hints = new ArrayList<>();
                        // The name page has its own hints and returns early.
                        if (naming) {
                        hints.add(new MenuFrame.Hint(List.of("A-Z"), null, Component.literal("Type")));
                        hints.add(new MenuFrame.Hint(List.of("Ctrl", "key.bleachcraft.menu.r"), null, Component.literal("Suggest")));
                        hints.add(new MenuFrame.Hint(List.of("key.bleachcraft.menu.enter"), null, Component.literal("Finish")));
                        hints.add(MenuFrame.Hint.key("key.bleachcraft.menu.esc", "bleachcraft.menu.hint.back"));
                        frame.drawFooter(graphics, font, m, cue, hints, 1f);
                        return;
                            }
                        hints.add(MenuFrame.Hint.icon(MenuIcons.UPDOWN, "bleachcraft.menu.hint.select"));
                        hints.add(MenuFrame.Hint.keys("key.bleachcraft.menu.q", "key.bleachcraft.menu.e", "bleachcraft.menu.hint.tab"));
                        hints.add(MenuFrame.Hint.key("key.bleachcraft.menu.r", "bleachcraft.menu.hint.random"));
                        hints.add(MenuFrame.Hint.key("key.bleachcraft.menu.v", "bleachcraft.menu.hint.view"));
                        // The screens and back hints appear only with the page ring; during
                        // creation the choose hint replaces them.
                        if (ringShown()) {
                            hints.add(MenuFrame.Hint.keys("key.bleachcraft.menu.z", "key.bleachcraft.menu.c", "bleachcraft.menu.hint.screens"));
                        hints.add(MenuFrame.Hint.key("key.bleachcraft.menu.esc", "bleachcraft.menu.hint.back"));
                        } else {
                            hints.add(MenuFrame.Hint.key("key.bleachcraft.menu.enter", "bleachcraft.menu.hint.choose"));
                        }
                        frame.drawFooter(graphics, font, m, cue, hints, 1f);
                            }

                    /** The bench: slab, title and kicker, tabs, and the scrolled content panel. */
                        private void drawBench(GuiGraphicsExtractor graphics, MenuMetrics m) {
                    int t1 = m.t1(), t2 = m.t2(), t3 = m.t3();
                    float left = Math.round(BENCH_LEFT * m.width());
                    float top = Math.round(BENCH_TOP * m.height());
                    // Follow the drawn skyline edge so the slab stops short of it.
                    float right = Math.round(edgePx(top) - BENCH_GAP * m.width());
                    float bottom = Math.round((BENCH_BOTTOM - (firstJoin ? 0.07F : 0f)) * m.height());
                    benchLeft = left;
                    benchWidth = right - left;

                    // 01 - the slab.
                    int slabCols = Math.min((int) Math.floor(benchWidth / t1), 220);
                    drawSlab(graphics, slabCols, left, top, t1);

                    // 02 - title and its kicker.
                    CustomizationSections.Category section = section();
                    String title = naming ? "Name" : sectionTitle(section);
                    int titleW = MenuType.width(font, title, t1, 2f);
                    float titleTop = top + Math.round(7.5f * t1 - 7.0F * t1);
                    int count = sections().size();
                    // Outside naming the kicker numbers the section: the second of five reads "02
                    // / 05".
                    String kicker = naming ? "Last step" : String.format(Locale.ROOT, "%02d / %02d", sectionIndex() + 1, count);
                    // Drawn later so the text sits above the backdrop pass.
                    later(false, () -> {
                            MenuType.draw(graphics, font, title, left + 9 * t1, titleTop, t1, 2f, 0xFF0A0C11);
                            MenuType.draw(graphics, font, kicker, left + 9 * t1 + titleW + 6 * t1, titleTop + 12 * t1 - 12 * t3, t3, 2f, 0xFF4A5363);
                        });

                    float tabsTop = top + 16 * t1 + 6 * t2;
                    List<CustomizationSections.Tab> tabs = section.tabs();
                    // Tabs show only outside naming and when the section has more than one.
                    boolean showTabs = !naming && tabs.size() > 1;
                    if (showTabs) {
                            float x = left + 2 * t2;
                            float centreY = tabsTop + 8 * t2;
                            String q = Component.translatable("key.bleachcraft.menu.q").getString();
                            String e = Component.translatable("key.bleachcraft.menu.e").getString();
                            float qx = x;
                            // Key caps draw later, with the other text.
                            later(false, () -> MenuChrome.keyCap(graphics, font, q, null, qx, centreY, m, 255));
                            x += MenuFrame.capWidth(font, m, q, null) + 3 * t2;
                            for (CustomizationSections.Tab entry : tabs) {
                                // Each tab chip adds its width and a 3 t2 gap, and the E cap
                                // follows the last chip.
                                x += drawChip(graphics, x, tabsTop, chipCols(tabLabel(entry)), tabLabel(entry), "tab:" + entry.name(), entry == tab, () -> pickTab(entry), false) + 3 * t2;
                            }
                            float ex = x;
                            later(false, () -> MenuChrome.keyCap(graphics, font, e, null, ex, centreY, m, 255));
                    }

                    // 03 - the scrolled content, flowed below the tabs.
                    contentTop = showTabs ? tabsTop + 22 * t2 : tabsTop;
                    contentBottom = bottom;
                    // The usable field in chip columns.
                    contentCols = Math.round(benchWidth / t2) - 4;
                    contentShown = true;
                    // Content flows from contentTop minus the scroll, so a larger scroll moves it
                    // up.
                    Flow flow = new Flow(graphics, left, contentTop - scroll);
                    graphics.enableScissor(Math.round(left), Math.round(contentTop), Math.round(right), Math.round(bottom));
                    try {
                        if (naming) namePanel(flow); else buildPanel(flow);
                    } finally {
                            graphics.disableScissor();
                        }
                    // The height comes from how far the flow advanced. For example, 500 pixels of
                    // content in a 300-pixel band gives scrollMax 200, and scroll is clamped to
                    // it.
                    float height = flow.y - (contentTop - scroll);
                    scrollMax = Math.max(0f, height - (bottom - contentTop));
                    scroll = Math.clamp(scroll, 0f, scrollMax);
                    // The fade cue for hidden reach, as a cached board strip.
                    if (scrollMax - scroll > 4f) {
                            MenuTextures.Tex hint = tex("scroll_hint", contentCols,
                                () -> MenuPaint.ditherField(contentCols + 2, 6, new int[] { 185, 198, 242, 140 }, 1, (column, row) -> column % 3 == 0 ? 1f : 0f));
                            if (hint != null) MenuTextures.draw(graphics, hint, left, bottom - 6 * t2, t2, -1);
                    }
                            }

                    /** The bench's slab header strip from the inventory art. */
                        private void drawSlab(GuiGraphicsExtractor graphics, int cols, float left, float top, int t1) {
                    // Draws the slab's left part up to a cap of at most 28 columns, then the cap
                    // taken from the art's columns ending at 400, so the end cap keeps its shape
                    // at any width.
                    MenuTextures.Tex slab = InventoryArt.slab(true, "right");
                    // Head and far-cap draws keep the cap join exact.
                    int cap = Math.min(28, cols / 3), head = Math.max(0, cols - cap);
                    MenuTextures.drawRegion(graphics, slab, left, top, t1, 0, 0, head, 16, -1);
                    MenuTextures.drawRegion(graphics, slab, left + head * t1, top, t1, 400 - cap, 0, cap, 16, -1);
                            }

                    /** The first-join confirm button with its hold fill. */
                        private void drawConfirm(GuiGraphicsExtractor graphics, MenuMetrics m, float held) {
                    // The confirm button exists only during first join.
                    if (!firstJoin) return;
                    int t2 = m.t2();
                    float left = benchLeft, width = benchWidth;
                    float top = Math.round(0.813f * m.height()), height = Math.round(CONFIRM_HEIGHT * m.height());
                    int cols = Math.max(40, Math.round(width / t2));
                    int rowsT = Math.max(16, Math.round(height / t2));
                    boolean lit = focused("confirm");
                    boolean holding = confirmAt >= 0.0f;
                    // Disabled when the name is invalid.
                    boolean dim = naming && !holding && !completionSent && !CharacterNameRules.validate(nameField.value()).isValid();
                    String state = dim ? "disabled" : lit || holding ? "focused" : "idle";
                    MenuTextures.Tex plate = tex("confirm_" + state, cols + "x" + rowsT, () -> CharacterArt.button(cols, rowsT, state, "primary"));
                    if (plate != null) MenuTextures.draw(graphics, plate, left - 2 * t2, top - 2 * t2, t2, -1);
                    // Registered without a press; mouseClicked and keyPressed handle the "confirm"
                    // key directly.
                    node("confirm", Region.BENCH, left, top, width, height, false, null, null);
                    // "Finishing..." after the finish was sent; on the name page "Hold to finish"
                    // while held or focused and valid, else the finish text; otherwise "Confirm
                    // Character".
                    String label = completionSent
                        ? "Finishing..."
                        : naming
                            ? holding || lit && !dim ? "Hold to finish" : hollowNaming() ? "Take the Name" : "Finish Character"
                            : "Confirm Character";
                    String enter = Component.translatable("key.bleachcraft.menu.enter").getString();
                    later(false, () -> {
                            // The hold fills the button from the left in proportion to held.
                            if (held > 0.0f) graphics.fill(Math.round(left), Math.round(top), Math.round(left + width * held), Math.round(top + height), 0x472B52F0);
                            int capW = MenuFrame.capWidth(font, m, enter, null), labelW = MenuType.width(font, label, t2, 2f);
                            // The Enter cap and the label are centred together as one group.
                            float x = left + (width - capW - 4 * t2 - labelW) / 2f;
                            float centreY = top + height / 2f;
                            // Ink keycap and ink text, dim when the name is not yet valid.
                            inkCap(graphics, m, enter, x, centreY, dim ? 0x994C5466 : 0xB80A0C11, dim ? 0xFF4C5466 : 0xFF0A0C11);
                            MenuType.draw(graphics, font, label, x + capW + 4 * t2, Math.round(centreY - 8 * t2), t2, 2f, dim ? 0xFF4C5466 : 0xFF0A0C11);
                        });
                            }

                    // --- The document flow: section heads and wrapped chip rows advance one
                    //     cursor down the bench.

                    private final class Flow {
    					final GuiGraphicsExtractor graphics;
    					final float left;
    					float y;
    					boolean firstGroup = true;

    					/** What the last emitted block was, so gaps appear only between block kinds. */
    					Kind last = Kind.NONE;

    					Flow(GuiGraphicsExtractor graphics, float left, float y) {
        						this.graphics = graphics;
        						this.left = left;
        						this.y = y;
    					}

    					/** Body text inset from the bench border. */
    					float bodyLeft() {
        						// Body content is inset 2 t2 from the bench's left edge.
        						return left + 2 * metrics.t2();
    					}

    					float bodyWidth() {
        						return benchWidth - 2 * metrics.t2();
    					}

    					/** Opens a gap between row-like blocks of different kinds, or between sliders. */
    					void space(Kind kind) {
        						// Row or grid after a row-like block gets 5 t2, except grid after
        						// grid; slider after slider gets 3 t2; other pairs get no gap.
        						int t2 = metrics.t2();
        						boolean rowLike = last == Kind.ROW || last == Kind.GRID;
        						if (rowLike && (kind == Kind.ROW || kind == Kind.GRID) && !(last == Kind.GRID && kind == Kind.GRID)) y += 5 * t2;
        						else if (last == Kind.SLIDER && kind == Kind.SLIDER) y += 3 * t2;
        						last = kind;
    					}
                }

                        /** One flowable control: its size and how to place it at a resolved corner. */
                    private record Piece(float w, float h, Placer place) { }

    @FunctionalInterface private interface Placer { void at(float x, float y); }

    /**
     * True when any part of the band overlaps the content area; hidden content skips drawing but
     * still registers its nodes.
     */
    private boolean visible(float y, float h) {
    return y + h > contentTop && y < contentBottom;
    }

    /** A section head: wide-tracked label, trailing rule and optional value. */
    private void group(Flow f, String label, @Nullable String value) {
    // Adds 6 t2 above each head but the first, takes 11 t2 for the head and 3 t2 below it.
    int t2 = metrics.t2(), t3 = metrics.t3();
          float s = small();
          if (!f.firstGroup) f.y += 6 * t2;
          f.firstGroup = false;
          float headY = f.y;
          float h = 11 * t2;
          if (visible(headY, h)) {
        // The rule leaves a gap for the label and stops short of the value.
        int gap = (int) Math.ceil((float) textWidth(label, s, 2 * t3) / t2) + 2;
        int tail = value == null ? 0 : (int) Math.ceil((float) textWidth(value, s, s) / t2) + 8;
        int cols = Math.max(24, contentCols - tail);
        MenuTextures.Tex rule = tex("rule_" + cols + "_" + gap, "",
            () -> CharacterArt.groupRule(cols, gap));
        if (rule != null) MenuTextures.draw(f.graphics, rule, f.left, headY, t2, -1);
        
            float textTop = headY + Math.round(5.5f * t2 - 8.0F * s);
            float right = benchLeft + benchWidth - 2 * t2;
            later(true, () -> {
                type(f.graphics, label, f.left + 9 * t2, textTop, s, 2 * t3, 0xFFEEF1F5);
                if (value != null) {
              CharacterSelectType.drawRight(f.graphics, font, value, right, textTop, s, s, 0xFFB9C6F2);
            }
        });
    }
          
          // Resetting last means the next block gets no extra gap after a head.
          f.y = headY + h + 3 * t2;
          f.last = Kind.NONE;
    }

    /** Chip rows flow into lines: a run of pieces wraps inside the field with a uniform gap,
        each line's height following its tallest piece. */
    private void row(Flow f, List<Piece> pieces, float gap) {
    if (pieces.isEmpty()) return;
    f.space(Kind.ROW);
    float x0 = f.bodyLeft(), limit = x0 + f.bodyWidth();
    int start = 0;
    while (start < pieces.size()) {
        float x = x0, lineH = 0f;
        int end = start;
        while (end < pieces.size()) {
            // A line's first piece is placed even when it is wider than the field, so a too-wide
            // piece still gets a line.
            if (end != start && x + pieces.get(end).w() > limit) break;
            x += pieces.get(end).w() + gap;
            lineH = Math.max(lineH, pieces.get(end).h());
            end++;
        }
        // Each piece is centred vertically on its own line.
        x = x0;
        for (int i = start; i < end; i++) {
            Piece piece = pieces.get(i);
            // Each piece is centred vertically within its line's height.
            piece.place().at(Math.round(x), Math.round(f.y + (lineH - piece.h()) / 2f));
            x += piece.w() + gap;
        }
        f.y += lineH;
        start = end;
        // Lines are separated by the same gap as pieces.
        if (start < pieces.size()) f.y += gap;
    }
  }

    /** A wrapped text note. {@code warn} paints it in the warning colour. */
    private void note(Flow f, String text, boolean warn) {
        f.space(Kind.BLOCK);
        final int t2 = metrics.t2();
        final float s = small();
        final List<String> lines = CharacterSelectType.wrap(font, text, s, s, Math.round(f.bodyWidth()));
        float line = 16f * s * 1.3f;
        final float top = f.y + 2 * t2;
        final float x = f.bodyLeft();
        for (int i = 0; i < lines.size(); i++) {
            String content = lines.get(i);
            float y = top + i * line + (line - 16f * s) / 2f;
            if (visible(y, 16f * s))
                later(true, () -> type(f.graphics, content, x, y, s, s, warn ? 0xFFFF9A5C : 0xFFB7BEC9));
        }
        // The flow advances past every line, drawn or not.
        f.y = top + lines.size() * line + 2 * t2;
    }

    private int chipCols(String label) {
        float s = small();
        // The chip fits its label plus 18 t2, and is at least 12 t2 columns.
        return Math.max(12, Math.round((textWidth(label, s, s) + 18 * metrics.t2()) / (float) metrics.t2()));
    }

    /** A chip as a row piece. */
    private Piece chip(Flow f, String label, String key, boolean selected, Runnable onPick) {
        // The columns are measured when the piece is made, so the layout width matches the drawn
        // art.
        final int cols = chipCols(label);
        final int t2 = metrics.t2();
        return new Piece(cols * t2, 16 * t2, (x, y) -> drawChip(f.graphics, x, y, cols, label, key, selected, onPick,
                true));
    }

    /** Draws and registers one chip. Returns its width so callers can stack chips. */
    private float drawChip(GuiGraphicsExtractor graphics, float x, float y, int cols, String label, String key,
                           boolean selected, Runnable onPick, boolean clipped) {
        final int t2 = metrics.t2();
        final float s = small();
        final float w = cols * t2;
        final float h = 16 * t2;
        final boolean lit = focused(key);
        // Clipped chips out of view skip drawing; unclipped tab chips always draw.
        if (!clipped || visible(y, h + 3 * t2)) {
            final String state = selected ? "selected" : lit ? "hover" : "idle";
            MenuTextures.Tex art = tex("chip_" + cols + "_" + state, "",
                    () -> CharacterArt.chip(cols, 16, state));
            if (art != null) MenuTextures.draw(graphics, art, x, y, t2, -1);
            final int ink = selected ? 0xFF0A0C11 : lit ? 0xFFEEF1F5 : 0xFFB7BEC9;
            later(clipped,
                    () -> type(graphics, label, x + 9 * t2, y + (h - 16f * s) / 2f, s, s, ink));
        }
        // Registered even when hidden, so keyboard focus can reach it and keepFocusInView can
        // scroll it into view.
        node(key, Region.BENCH, x, y, w, h, clipped, () -> {
            MenuSounds.press();
            onPick.run();
        }, null);
        return w;
    }

    /**
     * A rectangular button whose width grows to fit its icon, label and any keycaps;
     * {@code sound} plays the press sound.
     */
    private Piece button(Flow f, String label, String key, @Nullable String iconKey, @Nullable String capKey,
                         Runnable onPress) {
        // A single cap key is turned into its translated text.
        return button(f, label, key, iconKey,
                capKey == null ? List.of() : List.of(Component.translatable(capKey).getString()), true, onPress);
    }

    private Piece button(Flow f, String label, String key, @Nullable String iconKey, List<String> caps,
                         boolean sound, Runnable onPress) {
        final int t2 = metrics.t2();
        final float s = small();
        final float labelW = textWidth(label, s, s);
        float capsW = 0;
        for (String c : caps) capsW += 6 * t2 + MenuFrame.capWidth(font, metrics, c, null);
        float iconW = iconKey == null ? 0 : 20 * t2;
        // The width adds 7 t2 padding, the icon, the label, each cap with a 6 t2 gap, and 6 t2
        // closing padding.
        final float w = Math.round(7 * t2 + iconW + labelW + capsW + 6 * t2);
        final float h = 18 * t2;
        return new Piece(w, h, (x, y) -> {
            if (visible(y - 2 * t2, h + 4 * t2)) {
                final int cols = Math.max(20, Math.round(w / (float) t2));
                final boolean lit = focused(key);
                // The pressed art shows only while the pointer holds this button down.
                final String state = lit && pointerHeld && key.equals(pressedKey) ? "pressed" : lit ? "hover" : "idle";
                MenuTextures.Tex art = tex("button_" + cols + "_" + state, "",
                        () -> CharacterArt.button(cols, 18, state, "normal"));
                if (art != null) MenuTextures.draw(f.graphics, art, x - 2 * t2, y - 2 * t2, t2, -1);
                if (iconKey != null) drawIcon(f.graphics, iconKey, x + 7 * t2, y + t2, SILVER, 1f);
                // Label and keycaps are drawn in the deferred layer, over the art.
                final float labelX = x + 7 * t2 + iconW;
                later(true, () -> {
                    type(f.graphics, label, labelX, y + (h - 16f * s) / 2f, s, s, 0xFFEEF1F5);
                    float capX = labelX + labelW;
                    for (String c : caps) {
                        capX += 6 * t2;
                        MenuChrome.keyCap(f.graphics, font, c, null, capX, y + h / 2f, metrics, 0xFF);
                        capX += MenuFrame.capWidth(font, metrics, c, null);
                    }
                });
            }
            // Registered whether drawn or not, like chips.
            node(key, Region.BENCH, x, y, w, h, true, () -> {
                if (sound) MenuSounds.press();
                onPress.run();
            }, null);
        });
    }

    /** A single colour swatch as a row piece. */
    private Piece swatch(Flow f, int rgb, String key, boolean selected, Runnable onPick) {
        final int t2 = metrics.t2();
        final float w = 16 * t2;
        final float h = 19 * t2;
        return new Piece(w, h, (x, y) -> {
            if (visible(y, h)) {
                String state = selected ? "selected" : focused(key) ? "hover" : "idle";
                // The swatch texture is cached per colour and state.
                String hex = String.format(Locale.ROOT, "%06x", rgb & 0xffffff);
                MenuTextures.Tex art = tex("swatch_" + hex + "_" + state, "", () -> CharacterArt.swatch(16, rgb, state));
                if (art != null) MenuTextures.draw(f.graphics, art, x, y, t2, -1);
            }
            node(key, Region.BENCH, x, y, w, h, true, () -> {
                MenuSounds.press();
                onPick.run();
            }, null);
        });
    }

    /** A row of colour swatches; the one matching the current colour is selected. */
    private void swatchRow(Flow f, int[] colours, int current, String prefix, IntConsumer onPick) {
        final List<Piece> pieces = new ArrayList<>();
        for (int i = 0; i < colours.length; i++) {
            final int rgb = colours[i] & 0xffffff;
            // Keys are prefix:index, so swatches in the same place on different tabs share a key
            // and keep focus across tabs.
            pieces.add(swatch(f, rgb, prefix + ":" + i, rgb == (current & 0xffffff), () -> onPick.accept(rgb)));
        }
        row(f, pieces, 2 * metrics.t2());
    }

    /**
     * The colour editor: the chosen colour drawn large, three hue/saturation/brightness rails
     * beside it, a hex readout, and the given actions below.
     */
    private void colourEditor(Flow f, String key, String label, List<Piece> actions) {
        final int t2 = metrics.t2();
        final int rgb = readColour(key);
        group(f, label, String.format(Locale.ROOT, "#%06X", rgb & 0xffffff));
        f.space(Kind.BLOCK);
        final float top = f.y;
        final float blockH = 45 * t2;
        if (visible(top, blockH + 3 * t2)) {
            MenuTextures.Tex big = tex("big_" + key, rgb, () -> CharacterArt.swatch(38, rgb, "selected"));
            if (big != null)
                MenuTextures.draw(f.graphics, big, f.bodyLeft(), Math.round(top + (blockH - 38 * t2) / 2f), t2,
                        -1);
        }
        final float railsLeft = f.bodyLeft() + 44 * t2;
        final float railsRight = f.bodyLeft() + f.bodyWidth();
        // Rail width leaves room for the widest readout, "100%".
        final int railCols = trackCols(railsLeft + 18 * t2, railsRight, "100%");
        // All three rails read the same working HSV, so their gradients stay consistent with each
        // other.
        final float[] held = hsvOf(key);
        for (int channel = 0; channel < 3; channel++)
            rail(f, key, channel, held, railsLeft, railsRight, top + channel * 16 * t2, railCols);
        f.y = top + blockH;
        f.last = Kind.BLOCK;
        row(f, actions, 4 * t2);
    }

    /**
     * One colour rail (hue, saturation or brightness): a gradient track, a pointer at the current
     * value and the value as text. Registered as a slider so press and drag both steer it.
     */
    private void rail(Flow f, String colourKey, int channel, float[] held, float left, float right, float y,
                      int cols) {
        final int t2 = metrics.t2();
        final float s = small();
        // For example, the hue rail of the skin channel is "rail:skin:h".
        final String key = "rail:" + colourKey + ":" + "hsb".charAt(channel);
        final float trackX = left + 18 * t2;
        final float value = held[channel];
        if (visible(y, 13 * t2)) {
            int inner = cols - 4;
            int band = 5;
            MenuTextures.Tex tex;
            switch (channel) {
                // The saturation and brightness tracks are painted from the current hue, so their
                // keys include the end colours.
                case 0 -> tex = tex("rail_h_" + cols, "", () -> CharacterArt.hueRail(inner, band));
                case 1 -> {
                    int from = CustomizationPalette.fromHsb(held[0], 0f, held[2]) & 0xffffff;
                    int to = CustomizationPalette.fromHsb(held[0], 1f, held[2]) & 0xffffff;
                    tex = tex("rail_s_" + colourKey, cols + "|" + from + "|" + to,
                            () -> CharacterArt.rail(inner, band, from, to));
                }
                default -> {
                    int to = CustomizationPalette.fromHsb(held[0], held[1], 1f) & 0xffffff;
                    tex = tex("rail_b_" + colourKey, cols + "|" + to,
                            () -> CharacterArt.rail(inner, band, 0, to));
                }
            }
            if (tex != null) MenuTextures.draw(f.graphics, tex, trackX, y + 4 * t2, t2, -1);
            // The pointer's texel position: with 60 columns and a value of 0.5, 2 + round(27.5) =
            // 30.
            int at = 2 + Math.round(value * (cols - 4 - 1));
            int[] tip = CharacterArt.pointerTip("down");
            final MenuTextures.Tex pointer = tex("pointer_down", "",
                    () -> CharacterArt.pointer("down"));
            if (pointer != null) MenuTextures.draw(f.graphics, pointer, trackX + (at - tip[0]) * t2,
                    y + (6 - tip[1]) * t2, t2, -1);
            // Focus shows as a dotted line under the track.
            boolean lit = focused(key);
            // Focus shows as a dotted line under the track.
            if (lit) {
                MenuTextures.Tex dots = tex("rail_dots_" + cols, "", () -> MenuPaint.ditherField(cols, 1,
                        new int[]{43, 82, 240, 230}, 1, (x, row) -> x % 2 == 0 ? 1f : 0f));
                if (dots != null) MenuTextures.draw(f.graphics, dots, trackX, y + 12 * t2, t2, -1);
            }
            String name = channel == 0 ? "H" : channel == 1 ? "S" : "B";
            // Hue reads in degrees (0.5 → 180); saturation and brightness in percent.
            String text = channel == 0 ? String.valueOf(Math.round(value * 360f)) : Math.round(value * 100f) + "%";
            final float textY = y + (13 * t2 - 16f * s) / 2f;
            later(true, () -> {
                type(f.graphics, name, left, textY, s, s, lit ? 0xFFEEF1F5 : 0xFFB7BEC9);
                CharacterSelectType.drawRight(f.graphics, font, text, right, textY, s, s, 0xFFEEF1F5);
            });
        }
        // The slider re-reads the working HSV when adjusted; hue steps 1/72 and wraps, the others
        // step 0.02 and clamp.
        node(key, Region.BENCH, left, y, right - left, 13 * t2, true, null,
                new Slider(trackX, cols * t2, () -> hsvOf(colourKey)[channel], v -> setChannel(colourKey, channel,
                        (float) v), channel == 0 ? 1 / 72f : 0.02f, channel == 0));
    }

    /** A labelled per-mille slider with a percentage readout, registered on the bench. */
    private void slider(Flow f, String key, String label, int current, int min, int max,
                        HumanoidCustomizationActionPayload.Action action) {
        f.space(Kind.SLIDER);
        final int t2 = metrics.t2();
        final float s = small();
        final float y = f.y;
        final float h = 13 * t2;
        final float left = f.bodyLeft();
        final float right = left + f.bodyWidth();
        // The track takes all the room between the label and the value column.
        final float trackX = Math.round(left + textWidth(label, s, s) + 4 * t2);
        final int cols = trackCols(trackX, right, "100.0%");
        // For example, eye height 975 in 950..1000 gives 0.5; Math.max(1, …) guards an empty
        // range.
        final float fraction = (float) (current - min) / Math.max(1, max - min);
        final boolean lit = focused(key);
        if (visible(y, h)) {
            MenuSlider.draw(f.graphics, Math.round(trackX), Math.round(y), t2, cols, fraction, false, true, 1f);
            // Per-mille shows as a percent with one decimal: 975 reads "97.5%".
            String text = String.format(Locale.ROOT, "%.1f%%", current / 10f);
            final float textY = y + (h - 16f * s) / 2f;
            later(true, () -> {
                type(f.graphics, label, left, textY, s, s, lit ? 0xFFEEF1F5 : 0xFFB7BEC9);
                CharacterSelectType.drawRight(f.graphics, font, text, right, textY, s, s, 0xFFEEF1F5);
            });
        }
        // The hit track is inset 3.5 t2 on each side of the drawn art.
        final float start = trackX + 3.5f * t2;
        final float width = cols * t2 - 7 * t2;
        node(key, Region.BENCH, left, y, right - left, h, true, null,
                new Slider(start, width,
                        () -> (double) (current(action) - min) / Math.max(1, max - min), v -> setPerMille(action,
                        (int) Math.round(min + v * (max - min))), 0.02f, false));
        f.y = y + h;
    }

    /** Columns a rail's track gets, given the widest value string a row may display. */
    private int trackCols(float trackX, float right, String widest) {
        final int t2 = metrics.t2();
        final float s = small();
        float valueColumn = Math.max(30 * t2, textWidth(widest, s, s));
        return Math.max(20, (int) Math.floor((right - valueColumn - 4 * t2 - trackX) / t2));
    }

    private int current(HumanoidCustomizationActionPayload.Action action) {
        // Any other action reads the marking size.
        return action == HumanoidCustomizationActionPayload.Action.SET_EYE_HEIGHT ? draft.eyeHeightPermille : draft.markingSizePermille;
    }

    /** A ◀/▶ stepping control showing a name and a subtitle. */
    private void stepper(Flow f, String key, String name, String sub, IntConsumer onStep) {
        f.space(Kind.BLOCK);
        final int t2 = metrics.t2();
        final int t3 = metrics.t3();
        final float y = f.y;
        final float h = 18 * t2 + 16 * t3;
        final float left = f.bodyLeft();
        final float right = left + f.bodyWidth();
        final float arrowY = y + (h - 16 * t2) / 2f;
        final float labelX = left + 16 * t2;
        final float nextX = right - 12 * t2;
        if (visible(y, h)) {
            drawIcon(f.graphics, "act.prev", left - 2 * t2, arrowY,
                    focused(key + ":prev") ? ACCENT : PAPER, 1f);
            drawIcon(f.graphics, "act.next", nextX - 2 * t2, arrowY,
                    focused(key + ":next") ? ACCENT : PAPER, 1f);
            final int room = Math.round(nextX - 4 * t2 - labelX);
            final String fitted = CharacterSelectType.ellipsise(font, name, t2, t2, room);
            later(true, () -> {
                type(f.graphics, fitted, labelX, y, t2, t2, 0xFFEEF1F5);
                type(f.graphics, sub, labelX, y + 18 * t2, t3, t3, 0xFF8B93A0);
            });
        }
        // Each arrow is a 12 by 16 t2 node calling onStep with -1 or 1.
        node(key + ":prev", Region.BENCH, left, arrowY, 12 * t2, 16 * t2, true, () -> {
            MenuSounds.press();
            onStep.accept(-1);
        }, null);
        node(key + ":next", Region.BENCH, nextX, arrowY, 12 * t2, 16 * t2, true, () -> {
            MenuSounds.press();
            onStep.accept(1);
        }, null);
        f.y = y + h;
    }

    /**
     * Columns and tile size for a grid of tiles, derived from the content width: returns the
     * column count, the tile height in cells and the tile width in cells.
     */
    private int[] tileFit(int count, int min, int max, int wide) {
        final int avail = contentCols - 4;
        int cols = Math.max(1, (avail + 3) / (Math.round((min + max) / 2f) * wide + 3));
        // The column count never exceeds the option count.
        cols = Math.max(1, Math.min(cols, count));
        int size = Math.min(max * wide, (avail - (cols - 1) * 3) / cols);
        return new int[]{cols, size / wide, size};
    }

    /**
     * A grid of option tiles. Selection comes from {@code current}; picking a tile calls
     * {@code onPick}.
     */
    private void grid(Flow f, List<Option> options, String current, Consumer<Option> onPick, int min, int max,
                      int wide, boolean names, CustomizationSections.@Nullable Framing framing) {
        if (options.isEmpty()) return;
        f.space(Kind.GRID);
        final int t2 = metrics.t2();
        final int[] fit = tileFit(options.size(), min, max, wide);
        final int cols = fit[0];
        final int width = fit[2];
        // Wide tiles derive their height from their width.
        final int n = wide > 1 ? Math.min(64, Math.round(width / 2.4f)) : fit[1];
        for (int i = 0; i < options.size(); i++) {
            Option option = options.get(i);
            final float x = f.bodyLeft() + (i % cols) * ((float) (width + 3) * t2);
            final float y = f.y + (i / cols) * ((float) (n + 3) * t2);
            tile(f, option, option.id().equals(current), x, y, width, n, wide, names, framing,
                    () -> onPick.accept(option));
        }
        final int rows = (options.size() + cols - 1) / cols;
        // Advances by the rows' heights plus the gaps between them.
        f.y += rows * (float) n * t2 + (rows - 1) * (float) (3 * t2);
    }

    /**
     * One grid tile: its frame, an optional picture (rendered appearance or item), an optional
     * numeral and an optional label.
     */
    private void tile(Flow f, Option option, boolean selected, float x, float y, int width, int n, int wide,
                      boolean names, CustomizationSections.@Nullable Framing framing, Runnable onPick) {
        final int t2 = metrics.t2();
        final int t3 = metrics.t3();
        final float s = small();
        final String key = "tile:" + option.id();
        final float w = width * (float) t2;
        final float h = n * (float) t2;
        final boolean lit = focused(key);
        // A tile has a picture when it carries a mutation or an item.
        final boolean picture = option.mutation() != null || option.stack() != null;
        if (visible(y, h)) {
            if (wide > 1) {
                String state = selected ? "focused" : lit ? "hover" : "idle";
                MenuTextures.Tex frame = tex("wide_" + width + "_" + n + "_" + state, "",
                        () -> CharacterArt.button(width, n, state, "normal"));
                if (frame != null) MenuTextures.draw(f.graphics, frame, x - 2 * t2, y - 2 * t2, t2, -1);
            } else {
                String state = selected ? "selected" : lit ? "hover" : "idle";
                boolean none = option.none();
                MenuTextures.Tex frame = tex("tile_" + n + "_" + state + (none ? "_none" : ""), "",
                        () -> CharacterArt.tile(n, state, none));
                if (frame != null) MenuTextures.draw(f.graphics, frame, x, y, t2, -1);
            }
            if (picture) {
                final float tx, ty, tw, th;
                if (wide > 1) {
                    // A 2:1 picture centred in the room above the name row.
                    float room = (n - 10 - (names ? 11 : 0)) * (float) t2;
                    th = Math.min(room, (width - 10) * (float) t2 / 2f);
                    tw = th * 2f;
                    tx = x + (w - tw) / 2f;
                    ty = y + 5 * (float) t2 + (room - th) / 2f;
                } else {
                    tx = x + 5 * (float) t2;
                    ty = y + 5 * (float) t2;
                    tw = th = (n - 10) * (float) t2;
                }
                // A rendered preview needs both a mutation and a framing; item tiles use the
                // weapon preview.
                if (option.mutation() != null && framing != null)
                    renderTile(f.graphics, tx, ty, tw, th, option.mutation(), framing, tab + ":" + option.id());
                else if (option.stack() != null)
                    weaponTile(f.graphics, tx, ty, tw, th, option.stack(), wide > 1);
            } else if (option.none())
                drawIcon(f.graphics, "act.none", x + (width - 16) / 2f * t2, y + ((n - 16) / 2f - (names ? 3 : 0)) * t2,
                        selected ? PAPER : SILVER_DIM, 1f);
            final String num = option.num();
            // Text-only options always show their label, centred in the tile.
            final boolean named = names || !picture && !option.none();
            later(true, () -> {
                if (num != null)
                    CharacterSelectType.drawRight(f.graphics, font, num, x + w - 3 * t2, y + 3 * t2, t3, t3,
                            selected ? 0xFFEEF1F5 : 0xFF8B93A0);
                if (named) {
                    String fitted = CharacterSelectType.ellipsise(font, option.label(), s, s, Math.round(w - 4 * t2));
                    // Under a picture or the none icon the label sits at the bottom; otherwise it
                    // is centred.
                    final float top = picture || option.none() ? y + h - 3 * t2 - 16f * s
                            : y + (h - 16f * s) / 2f;
                    CharacterSelectType.drawCentered(f.graphics, font, fitted, x + w / 2f, top, s, s,
                            selected ? 0xFFEEF1F5 : 0xFFB7BEC9);
                }
            });
        }
        node(key, Region.BENCH, x, y, w, h, true, () -> {
            MenuSounds.press();
            onPick.run();
        }, null);
    }

    /**
     * Renders one appearance tile through its own preview id, in gui units.
     */
    private void renderTile(GuiGraphicsExtractor graphics, float rx, float ry, float rw, float rh,
                            Consumer<AppearanceVariables> mutation,
                            CustomizationSections.Framing framing, String slot) {
        LocalPlayer player = minecraft.player;
        // Tiles past the per-frame cap are left blank.
        if (player == null || tilePreviewsUsed >= MAX_TILE_PREVIEWS) {
            return;
        }
        // Each tile in the frame takes the next id after previewInstanceId.
        long tileId = previewInstanceId + 1L + tilePreviewsUsed++;
        float guiScale = metrics.guiScale();
        int x0 = Math.round(rx / guiScale);
        int y0 = Math.round(ry / guiScale);
        int x1 = Math.round((rx + rw) / guiScale);
        int y1 = Math.round((ry + rh) / guiScale);
        // The render scale follows the tile height, the FILL fraction and the framing's zoom,
        // capped at 280 with the rest as magnification.
        float scaleF = (y1 - y0) * FILL * framing.tileZoom();
        int renderScale = Math.max(8, Math.round(Math.min(scaleF, MAX_MODEL_SCALE)));
        float magnify = Math.max(1.0F, scaleF / renderScale);
        float focus = player.getBbHeight() * (0.5F + 0.45F * framing.tileFocus());
        String key = "character:" + slot;
        // The signature holds everything that changes the picture, so the cached tile is rendered
        // again only when the draft, mask, race, framing or size changes.
        String signature = draft.appearanceSignature() + "|" + draft.arrancarMask + "|" + race + "|"
                + framing + "|" + renderScale + "|" + magnify + "|" + guiScale + "|" + (x1 - x0) + "x" + (y1 - y0);
        inGui(graphics, metrics, () -> graphics.submitPictureInPictureRenderState(new CachedTilePictureInPicture.State(key, signature,
                () -> extractTile(mutation, tileId),
                new Vector3f(0.0F, focus, 0.0F), new Quaternionf().rotateZ((float) Math.PI),
                x0, y0, x1, y1, renderScale, new Matrix3x2f(graphics.pose()), graphics.peekScissorStack(), magnify, false)));
    }

    @Nullable
    private EntityRenderState extractTile(Consumer<AppearanceVariables> mutation, long tileId) {
        LocalPlayer player = minecraft.player;
        if (player == null || draft == null) {
            return null;
        }
        AppearanceVariables appearance = AppearanceVariables.get(player);
        AppearanceVariables snapshot = appearance.copy();
        BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
        double arrancarMaskProgress = vars == null ? 0.0D : vars.ArrancarMask;
        float[] orientation = saveOrientation(player);
        try {
            draft.applyTo(appearance);
            draft.applyMaskTo(vars);
            mutation.accept(appearance);
            orient(player, 180.0F);
            EntityRenderState state = minecraft.getEntityRenderDispatcher().extractEntity(player, 1.0F);
            if (state instanceof AvatarRenderState avatar) {
                HumanoidPlayerRenderer.orientPreview(avatar, 180.0F);
                // Equipment and held items are stripped so the tile shows only the appearance.
                avatar.headEquipment = ItemStack.EMPTY;
                avatar.chestEquipment = ItemStack.EMPTY;
                avatar.legsEquipment = ItemStack.EMPTY;
                avatar.feetEquipment = ItemStack.EMPTY;
                avatar.rightHandItemStack = ItemStack.EMPTY;
                avatar.leftHandItemStack = ItemStack.EMPTY;
                avatar.rightHandItemState.clear();
                avatar.leftHandItemState.clear();
                avatar.heldOnHead.clear();
                HumanoidPlayerRenderer.markIdlePreview(avatar, tileId);
            }
            return state;
        } catch (RuntimeException exception) {
            // The preview is best-effort: a failure is logged and the tile stays empty.
            BleachcraftMod.LOGGER.warn("Unable to render a character editor tile.", exception);
            return null;
        } finally {
            appearance.copyFrom(snapshot);
            if (vars != null) vars.ArrancarMask = arrancarMaskProgress;
            restoreOrientation(player, orientation);
        }
    }

    // A weapon tile through the weapon preview. Broadside shows the bow's flat
    // silhouette, falling back to the whole item icon when that cannot be drawn.
    private void weaponTile(GuiGraphicsExtractor graphics, float rx, float ry, float rw, float rh,
                            ItemStack source, boolean broadside) {
        float guiScale = metrics.guiScale();
        int x0 = Math.round(rx / guiScale);
        int y0 = Math.round(ry / guiScale);
        int x1 = Math.round((rx + rw) / guiScale);
        int y1 = Math.round((ry + rh) / guiScale);
        inGui(graphics, metrics, () -> {
            try {
                // Broadside tiles show the flat silhouette, or else the whole item icon.
                if (broadside) {
                    if (!FittedWeaponPreview.submitBroadside(
                            graphics, reiatsuBow(source), x0, y0, x1, y1)) {
                        drawItemWhole(graphics, x0, y0, x1, y1, source);
                    }
                    return;
                }
                boolean greatsword = CustomZanpakutoData.usesGreatswordParts(source, weaponTier);
                // Tiles get the same greatsword or blade angle offsets as the stage, with no spin.
                WeaponPreviewPictureInPicture.submit(graphics, source, weaponTier,
                        new WeaponEditorLayout.Rect(x0, y0, Math.max(8, x1 - x0), Math.max(8, y1 - y0)),
                        greatsword ? 45.5F : 0.0F, greatsword ? 0.0F : 180.0F, true);
            } catch (RuntimeException exception) {
                BleachcraftMod.LOGGER.warn("Unable to draw a character editor weapon tile.", exception);
            }
        });
    }

    // Fits the item's whole 16-px icon inside the tile at the largest whole scale.
    private static void drawItemWhole(GuiGraphicsExtractor graphics, int x0, int y0, int x1, int y1, ItemStack item) {
        int scale = Math.max(1, Math.min(x1 - x0, y1 - y0) / 16);
        int size = 16 * scale;
        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        try {
            pose.translate(x0 + (x1 - x0 - size) / 2.0F, y0 + (y1 - y0 - size) / 2.0F);
            pose.scale(scale, scale);
            graphics.item(item, 0, 0);
        } finally {
            pose.popMatrix();
        }
    }

    // ---- content builder: the active page ----------------------------------

    // Builds the controls of the active tab.
    private void buildPanel(Flow f) {
        final int t2 = metrics.t2();
        switch (tab) {
            case GENDER -> {
                // The frame head shows the current frame; each tile previews its gender.
                group(f, "Frame", draft.female ? "Female" : "Male");
                grid(f, List.of(
                                new Option("Male", "Male", null, false, appearance -> appearance.Gender = "Male", null),
                                new Option("Female", "Female", null, false, appearance -> appearance.Gender = "Female", null)),
                        draft.female ? "Female" : "Male",
                        option -> setGender("Female".equals(option.id())), 70, 92, 1, true,
                        CustomizationSections.Framing.BODY);
                // The chest toggle appears only for the female frame.
                if (draft.female) {
                    group(f, "Chest", draft.chestHidden ? "Off" : "On");
                    row(f, List.of(
                                    chip(f, "On", "chip:chest_on", !draft.chestHidden, () -> setChestHidden(false)),
                                    chip(f, "Off", "chip:chest_off", draft.chestHidden, () -> setChestHidden(true))),
                            4 * t2);
                }
                group(f, "Whole Character", null);
                row(f, List.of(
                        button(f, "Randomize All", "btn:randomize", "act.randomize", "key.bleachcraft.menu.r",
                                () -> randomizeAll(false)),
                        button(f, "Natural Roll", "btn:natural", "act.natural", "key.bleachcraft.menu.n",
                                () -> randomizeAll(true))), 4 * t2);
            }
            case SKIN -> {
                // The six selectable skin presets, by index 0..5.
                int[] packed = new int[6];
                for (int i = 0; i < packed.length; i++) {
                    packed[i] = rgbOf(HumanoidAppearanceCatalog.selectableSkinPalette(i));
                }
                group(f, "Presets", null);
                swatchRow(f, packed, readColour("skin"), "swatch", rgb -> pickColour("skin", rgb));
                colourEditor(f, "skin", "Custom", List.of(
                        button(f, "Random", "btn:random", "act.random", "key.bleachcraft.menu.r",
                                () -> pickColour("skin",
                                        rgbOf(HumanoidAppearanceCatalog.randomColor(null))))));
            }
            case HAIR -> styleGroup(f, "Style", HumanoidAppearanceCatalog.HAIR_NAMES,
                    HumanoidAppearanceCatalog.DISABLED_HAIR_TYPES, draft.hairType, false,
                    HumanoidCustomizationActionPayload.Action.SET_HAIR_TYPE,
                    HumanoidCustomizationActionPayload.Action.REROLL_HAIR_TYPE,
                    CustomizationSections.Framing.HEAD);
            case HAIR_COLOR, HAIR2_COLOR -> {
                String key = tab == CustomizationSections.Tab.HAIR_COLOR ? "hair1" : "hair2";
                List<HumanoidAppearanceCatalog.Rgb> palette = HumanoidAppearanceCatalog.NATURAL_HAIR_PALETTE;
                // Up to the first ten natural hair colours.
                int[] packed = new int[Math.min(10, palette.size())];
                for (int i = 0; i < packed.length; i++) {
                    packed[i] = rgbOf(palette.get(i));
                }
                group(f, "Natural Shades", null);
                swatchRow(f, packed, readColour(key), "swatch", rgb -> pickColour(key, rgb));
                colourEditor(f, key, "Custom", List.of(
                        button(f, "Random", "btn:random", "act.random", "key.bleachcraft.menu.r",
                                () -> pickColour(key, rgbOf(HumanoidAppearanceCatalog.randomColor(null)))),
                        button(f, "Natural", "btn:natural", "act.natural", "key.bleachcraft.menu.n",
                                () -> pickColour(key,
                                        rgbOf(HumanoidAppearanceCatalog.randomNaturalHairColor(null))))));
            }
            case HAIR2 -> styleGroup(f, "Secondary Style", HumanoidAppearanceCatalog.HAIR_NAMES,
                    HumanoidAppearanceCatalog.DISABLED_HAIR_TYPES, draft.hairType2, true,
                    HumanoidCustomizationActionPayload.Action.SET_HAIR_TYPE_2,
                    HumanoidCustomizationActionPayload.Action.REROLL_HAIR_TYPE_2,
                    CustomizationSections.Framing.HEAD);
            case EYES -> {
                styleGroup(f, "Style", HumanoidAppearanceCatalog.EYE_NAMES,
                        HumanoidAppearanceCatalog.DISABLED_EYE_TYPES, draft.eyeType, false,
                        HumanoidCustomizationActionPayload.Action.SET_EYE_TYPE,
                        HumanoidCustomizationActionPayload.Action.REROLL_EYE_TYPE,
                        CustomizationSections.Framing.FACE);
                group(f, "Eye Height", String.format(Locale.ROOT, "%.1f%%", draft.eyeHeightPermille / 10.0F));
                // Eye height runs from 950 to 1000 per mille, shown as 95.0% to 100.0%.
                slider(f, "slider:eyeHeight", "Height", draft.eyeHeightPermille, 950, 1000,
                        HumanoidCustomizationActionPayload.Action.SET_EYE_HEIGHT);
            }
            case EYE_COLOR -> colourEditor(f, "eye", "Iris", List.of(
                    button(f, "Random", "btn:random", "act.random", "key.bleachcraft.menu.r",
                            () -> pickColour("eye", rgbOf(HumanoidAppearanceCatalog.randomColor(null))))));
            case FACE -> styleGroup(f, "Nose & Mouth", HumanoidAppearanceCatalog.MOUTH_NAMES,
                    HumanoidAppearanceCatalog.DISABLED_MOUTH_TYPES, draft.mouthType, false,
                    HumanoidCustomizationActionPayload.Action.SET_MOUTH_TYPE,
                    HumanoidCustomizationActionPayload.Action.REROLL_MOUTH_TYPE,
                    CustomizationSections.Framing.FACE);
            case MARKINGS -> {
                styleGroup(f, "Markings", HumanoidAppearanceCatalog.MARKING_NAMES,
                        HumanoidAppearanceCatalog.DISABLED_MARKING_TYPES, draft.markingType, true,
                        HumanoidCustomizationActionPayload.Action.SET_MARKING_TYPE,
                        HumanoidCustomizationActionPayload.Action.REROLL_MARKING_TYPE,
                        CustomizationSections.Framing.FACE);
                group(f, "Marking Size",
                        String.format(Locale.ROOT, "%.1f%%", draft.markingSizePermille / 10.0F));
                slider(f, "slider:markingSize", "Size", draft.markingSizePermille, 950, 1000,
                        HumanoidCustomizationActionPayload.Action.SET_MARKING_SIZE);
            }
            case REIATSU -> {
                // One layer is edited at a time, chosen by the layer chips.
                group(f, "Layer", reiatsuModeName());
                List<Piece> chips = new ArrayList<>(REIATSU_LAYER_NAMES.length);
                for (int i = 0; i < REIATSU_LAYER_NAMES.length; i++) {
                    final int pick = i;
                    chips.add(chip(f, REIATSU_LAYER_NAMES[i], "chip:reiatsu_" + REIATSU_KEYS[i],
                            reiatsuSlot == i, () -> reiatsuSlot = pick));
                }
                row(f, chips, 4 * t2);
                // The key is read after the chips, so a chip pick shows on the next frame.
                String key = reiatsuKey();
                group(f, "Presets", null);
                swatchRow(f, REIATSU_PRESETS, readColour(key), "swatch", rgb -> pickColour(key, rgb));
                colourEditor(f, key, reiatsuSlot == 0 ? "Spiritual Pressure"
                                : REIATSU_LAYER_NAMES[reiatsuSlot] + " Color",
                        List.of(
                                button(f, "Random", "btn:random", "act.random", "key.bleachcraft.menu.r",
                                        () -> pickColour(key, rgbOf(HumanoidAppearanceCatalog.randomColor(null)))),
                                button(f, "One Color", "btn:reiatsu_mono", null, (String) null,
                                        () -> setReiatsuFollowsPrimary(false)),
                                button(f, "Auto", "btn:reiatsu_auto", null, (String) null,
                                        () -> setReiatsuFollowsPrimary(true))));
            }
            case ZANPAKUTO -> zanpakutoPanel(f);
            case SPIRIT_WEAPON -> spiritPanel(f);
            case SHEATHE -> sheathePanel(f);
            case HOLLOW_MASK -> maskPanel(f);
            case HOLLOW_HOLE -> holePanel(f);
            default -> {
            }
        }
    }

    // ---- content builder: name entry ---------------------------------------

    // The name field with its caret, the length rules, any error lines and the action row.
    private void namePanel(Flow f) {
        final int t1 = metrics.t1(), t2 = metrics.t2();
        final float s = small();
        final float t = now();
        group(f, "First Name", null);

        // The field is at least 60 columns.
        final int cols = Math.max(60, contentCols - 4);
        float bx = f.bodyLeft(), by = f.y;
        float bw = cols * t2, bh = 32 * t2;
        String value = nameField.value();
        // The shake moves only the field's art and text, not its node.
        float shift = shakeTexels(t) * t2;
        final float fx = bx + shift;

        int[] box = CharacterArt.fieldBoxText(cols, 32);
        final float textLeft = fx + (box[0] + 6) * t2;
        // Places the text so its baselines land on the texel grid.
        final float textTop = by + Math.round((bh - 10 * t1) / 2.0F - 2 * t1); // baselines land on the grid
        nameTextLeft = textLeft;

        if (visible(by, bh)) {
            final String look = nameError.isEmpty() ? "focused" : "error";
            MenuTextures.Tex tex = tex("name_field_" + look, cols, () -> CharacterArt.fieldBox(cols, 32, look));
            if (tex != null) {
                MenuTextures.draw(f.graphics, tex, fx, by, t2, 0xFFFFFFFF);
            }
            // The caret blinks on for the first half of each second, stays on while still, and
            // hides after the finish was sent.
            boolean caretOn = !completionSent && (MenuGround.still() || (t - caretAt) % 1.0F < 0.5F);

            // The caret sits between letters: the prefix width, minus the trailing spacing, minus
            // half a texel.
            int caretX = Math.round(textLeft + namePrefixWidth(value, nameField.caret())
                    - (value.isEmpty() ? 0.0F : t1) - t1 / 2.0F);
            later(true, () -> {
                if (value.isEmpty()) {
                    MenuType.draw(f.graphics, font, "Enter name", textLeft, textTop, t1, 2.0F,
                            MenuPaint.fade(0xFF8B93A0, 0.55F));
                } else {
                    MenuType.draw(f.graphics, font, value, textLeft, textTop, t1, 2.0F, 0xFFEEF1F5);
                }
                if (caretOn) {
                    f.graphics.fill(caretX, Math.round(textTop + t1), caretX + t1, Math.round(textTop + 13 * t1), 0xFFB9C6F2);
                }
            });
        }
        node("name:field", Region.BENCH, bx, by, bw, bh, true, null, null);

        float metaY = by + bh + 5 * t2;
        if (visible(metaY, 16.0F * s)) {
            // The counter reads against the 10-letter limit.
            String count = value.length() + "/10";
            // The rule line and the counter flash briefly after being lit.
            final int rulesColour = t - rulesLitAt < 0.6F ? 0xFFFF9A5C : 0xFFB7BEC9;
            // The counter is accent from 3 letters, and both lines flash warning colour for 0.6
            // seconds after being lit.
            final int countColour = t - countLitAt < 0.6F ? 0xFFFF9A5C
                    : value.length() >= 3 ? 0xFFB9C6F2 : 0xFFB7BEC9;
            later(true, () -> {
                type(f.graphics, "3-10 letters, A-Z", bx + 3 * t2, metaY, s, s, rulesColour);
                CharacterSelectType.drawRight(f.graphics, font, count, bx + bw - 3 * t2, metaY, s, s, countColour);
            });
        }
        float errorY = metaY + 16.0F * s + 7 * t2;

        // An error wraps to the field width.
        List<String> errorLines = nameError.isEmpty() ? List.of()
                : CharacterSelectType.wrap(font, nameError, t2, t2, Math.round(bw));
        for (int i = 0; i < errorLines.size(); i++) {
            String line = errorLines.get(i);
            float ly = errorY + i * 16 * t2;
            if (visible(ly, 16 * t2)) {
                later(true, () -> MenuType.draw(f.graphics, font, line, bx, ly, t2, 1.0F, 0xFFFF9A5C));
            }
        }

        // At least one error line's height is reserved, so the buttons do not jump when an error
        // appears.
        f.y = errorY + Math.max(1, errorLines.size()) * 16 * t2 + 10 * t2;
        f.last = Kind.BLOCK;
        String esc = Component.translatable("key.bleachcraft.menu.esc").getString();
        String r = Component.translatable("key.bleachcraft.menu.r").getString();
        // Back closes the name page with its own leave sound, so its button plays no press sound.
        row(f, List.of(
                button(f, "Back", "btn:name-back", "act.prev", List.of(esc), false,
                        () -> closeNaming(true)),
                button(f, "Suggest", "btn:name-suggest", "act.random", List.of("Ctrl", r), true,
                        this::suggestName)), 4 * t2);
    }

    // ---- content builder: controls -----------------------------------------

    // A titled style picker: a randomize button, then a tile grid of every enabled style.
    private void styleGroup(Flow f, String title, List<String> names, List<Integer> disabled, int current,
                            boolean noneAllowed, HumanoidCustomizationActionPayload.Action set,
                            HumanoidCustomizationActionPayload.Action reroll, CustomizationSections.Framing framing) {
        // Out-of-range values read "None", which covers -1 for the optional slots.
        String value = current >= 0 && current < names.size() ? ("#" + current + " " + names.get(current)) : "None";
        group(f, title, value);
        row(f, List.of(button(f, "Randomize", "btn:random", "act.random", "key.bleachcraft.menu.r",
                () -> send(reroll, 0, 0, 0))), 4 * metrics.t2());

        List<Option> options = new ArrayList<>();
        if (noneAllowed) {
            // The none option's id "-1" matches a current of -1, and setStyle sends it as 0.
            options.add(new Option("-1", "None", null, true, null, null));
        }
        for (int i = 0; i < names.size(); i++) {
            // Disabled styles are left out of the grid.
            if (disabled.contains(i)) continue;
            final int styleId = i;
            options.add(new Option(String.valueOf(i), names.get(i), "#" + i, false,
                    appearance -> applyStyle(appearance, styleId), null));
        }
        grid(f, options, String.valueOf(current), option -> setStyle(set, Integer.parseInt(option.id())),
                40, 58, 1, false, framing);
    }

    // Writes a style index into the field that the current tab edits.
    private void applyStyle(AppearanceVariables appearance, int styleId) {
        // The field written depends on the current tab, so a tile preview changes the style the
        // tab edits.
        switch (tab) {
            case HAIR -> appearance.HairType = styleId;
            case HAIR2 -> appearance.HairType2 = styleId;
            case EYES -> appearance.EyeType = styleId;
            case FACE -> appearance.MouthType = styleId;
            case MARKINGS -> appearance.Markings = styleId;
            default -> {
            }
        }
    }

    private void maskPanel(Flow f) {
        // Mask ids 1 to 8 are offered, with 0 for none.
        int current = draft.arrancarMask;
        group(f, "Mask Fragment", ArrancarMaskCatalog.isValidMaskId(current)
                ? "#" + current + " " + ArrancarMaskCatalog.getDisplayName(current) : "None");
        
        row(f, List.of(
                button(f, "Randomize", "btn:random", "act.random", "key.bleachcraft.menu.r", () ->
                        setArrancarMask(ArrancarMaskCatalog.rerollMaskId(draft.arrancarMask)))),
                4 * metrics.t2());
        
        List<Option> options = new ArrayList<>();
        options.add(new Option(String.valueOf(0), "None", null, true, null, null));
        for (int i = 1; i <= 8; i++) {
            final int v = i;
            options.add(new Option(String.valueOf(i), ArrancarMaskCatalog.getDisplayName(i),
                    "#" + i, false, appearance -> {
                        // Mask tiles write the player variables, not the appearance; extractTile
                        // applies the draft mask first and restores the variable afterwards.
                        BleachcraftModVariables.PlayerVariables variables = minecraft.player == null ? null
                                : BleachcraftModVariables.get(minecraft.player);
                        if (variables != null) {
                            variables.ArrancarMask = v;
                        }
                    }, null));
        }
        grid(f, options, String.valueOf(current),
                o -> setArrancarMask(Integer.parseInt(o.id())), 40, 58, 1, false,
                CustomizationSections.Framing.HEAD);
    }

    private void holePanel(Flow f) {
        // Hole ids 1 to 7 are offered, with 0 for none.
        int h = draft.hollowHole;
        group(f, "Hollow Hole", ArrancarHollowHoleCatalog.isValidHoleId(h)
                ? ArrancarHollowHoleCatalog.getDisplayName(h) : "None");
        
        row(f, List.of(
                button(f, "Randomize", "btn:random", "act.random", "key.bleachcraft.menu.r", () ->
                        setHollowHole(ArrancarHollowHoleCatalog.rerollHoleId(draft.hollowHole)))),
                4 * metrics.t2());
        
        List<Option> options = new ArrayList<>();
        options.add(new Option(String.valueOf(0), "None", null, true, null, null));
        for (int i = 1; i <= 7; i++) {
            final int v = i;
            options.add(new Option(String.valueOf(i), ArrancarHollowHoleCatalog.getDisplayName(i),
                    "#" + i, false, appearance -> appearance.ArrancarHollowHole = v, null));
        }
        grid(f, options, String.valueOf(h),
                o -> setHollowHole(Integer.parseInt(o.id())), 40, 58, 1, false,
                CustomizationSections.Framing.BUST);
    }

    private void setHollowHole(int v) {
        // Only a change is applied, through the appearance path.
        if (v == draft.hollowHole) {
            return;
        }
        draft.hollowHole = v;
        applyLocalAndSend(HumanoidCustomizationActionPayload.Action.SET_HOLLOW_HOLE, v, 0, 0);
    }

    /**
     * The mask lives in the player variables, not the appearance, so it is written there directly
     * and observedMask is updated so tick() does not take it as a server change.
     */
    private void setArrancarMask(int v) {
        if (v == draft.arrancarMask) {
            return;
        }
        draft.arrancarMask = v;
        LocalPlayer player = minecraft.player;
        if (player != null) {
            draft.applyMaskTo(BleachcraftModVariables.get(player));
        }
        observedMask = v;
        queue(() -> send(HumanoidCustomizationActionPayload.Action.SET_ARRANCAR_MASK, v, 0, 0));
    }

    /** @return true when the weapon snapshot is unavailable or locked and a status row was shown. */
    private boolean weaponGate(Flow f, String title) {
        if (snapshot == null) {
            group(f, title, null);
            note(f, "Weapon data is still loading.", false);
            return true;
        }
        if (!snapshot.lockReason().isEmpty() && !"Sheathe".equals(title)) {
            group(f, title, null);
            note(f, snapshot.lockReason(), true);
            return true;
        }
        return false;
    }

    private void zanpakutoPanel(Flow f) {
        if (weaponGate(f, "Zanpakuto")) {
            return;
        }
        // Only custom Zanpakuto items have parts to edit.
        ItemStack weapon = snapshot.weapon();
        if (weapon.isEmpty() || !CustomZanpakutoData.isCustomItem(weapon)) {
            group(f, "Zanpakuto", null);
            note(f, "Equip a custom Zanpakuto to edit it.", false);
            return;
        }
        int t2 = metrics.t2();
        // The tier is reconciled here, so a tier the weapon no longer allows falls back to the
        // first editable one.
        weaponTier = reconcileTier(snapshot);
        String type = CustomZanpakutoData.getType(weapon, weaponTier);
        boolean katana = !"greatsword".equals(type);
        group(f, "Form", katana ? "Katana" : "Greatsword");
        boolean locked = CustomZanpakutoData.isElementLockedTier(weapon, weaponTier);
        // A fixed form or an element-locked tier shows a note instead of the form chips.
        if (CustomZanpakutoData.isTypeLocked(weapon) || locked) {
            note(f, "This Zanpakuto's form is fixed by its spirit.", false);
        } else {
            row(f, List.of(
                    chip(f, "Katana", "chip:katana", katana, () ->
                            sendWeapon(BleachInventoryActionPayload.Action.ZANPAKUTO_SET_TYPE, "katana", null)),
                    chip(f, "Greatsword", "chip:greatsword", !katana, () ->
                            sendWeapon(BleachInventoryActionPayload.Action.ZANPAKUTO_SET_TYPE, "greatsword", null))),
                    4 * t2);
        }
        
        List<String> tiers = editableTiers(snapshot);
        // The release chips appear only when more than one tier is editable.
        if (tiers.size() > 1) {
            group(f, "Release", tierLabel(weaponTier));
            List<Piece> row = new ArrayList<>();
            for (String t : tiers) {
                row.add(chip(f, tierLabel(t), "chip:tier:" + t, t.equals(weaponTier),
                        () -> weaponTier = t));
            }
            row(f, row, 4 * t2);
        }
        // An element-locked tier stops after the release row.
        if (locked) {
            note(f, "Zangetsu's Shikai and Bankai are fixed.", false);
            return;
        }
        
        boolean bases = CustomZanpakutoData.usesGreatswordParts(weapon, weaponTier);
        if (bases) {
            String base = CustomZanpakutoData.getGreatswordBase(weapon, weaponTier);
            group(f, "Base", prettify(base));
            List<Option> baseOptions = new ArrayList<>();
            for (String id : CustomZanpakutoData.selectableGreatswordBases(race, weaponTier)) {
                // Preview on a copy so the equipped weapon stays untouched.
                ItemStack preview = weapon.copy();
                CustomZanpakutoData.setGreatswordBase(preview, weaponTier, id, false, race);
                baseOptions.add(new Option(id, prettify(id), null, false, null,
                        WeaponPreviewPictureInPicture.previewCopy(preview, weaponTier)));
            }
            // A single base has nothing to choose.
            if (baseOptions.size() <= 1) {
                note(f, "This base has no compatible alternatives.", false);
            } else {
                grid(f, baseOptions, base, o -> sendWeapon(
                        BleachInventoryActionPayload.Action.ZANPAKUTO_SET_BASE, o.id(), null),
                        44, 54, 1, true, null);
            }
        }
        // Blade metal swatches replace the blade's colour editor only on weapons without
        // greatsword parts.
        part(f, "Guard", CustomZanpakutoData.selectableGuards(weapon, weaponTier),
                CustomZanpakutoData.getGuard(weapon, weaponTier),
                BleachInventoryActionPayload.Action.ZANPAKUTO_SET_GUARD, "guard", false);
        part(f, "Handle", CustomZanpakutoData.selectableHandles(weapon, weaponTier),
                CustomZanpakutoData.getHandle(weapon, weaponTier),
                BleachInventoryActionPayload.Action.ZANPAKUTO_SET_HANDLE, "handle", false);
        part(f, "Blade", CustomZanpakutoData.selectableBlades(weapon, weaponTier),
                CustomZanpakutoData.getBlade(weapon, weaponTier),
                BleachInventoryActionPayload.Action.ZANPAKUTO_SET_BLADE, "blade", !bases);
    }

    /** One guard / handle / blade: preset stepper, then its colour editor or metal swatches. */
    private void part(Flow f, String label, List<String> presets, String current,
                      BleachInventoryActionPayload.Action set, String ch, boolean metal) {
        group(f, label, prettify(current));
        if (presets.size() <= 1) {
            if (!metal) {
                note(f, "This base has no compatible alternatives.", false);
            }
        } else {
            // An unknown current preset counts as the first.
            int at = Math.max(0, presets.indexOf(current));
            stepper(f, "step:" + ch, prettify(current), (at + 1) + " / " + presets.size(),
                    d -> {
                        // floorMod wraps: stepping back from the first preset goes to the last.
                        int i = Math.floorMod(at + d, presets.size());
                        sendWeapon(set, presets.get(i), null);
                    });
        }
        if (metal) {
            group(f, "Blade Metal", null);
            int[] swatches = new int[Math.min(10, METALS.length)];
            System.arraycopy(METALS, 0, swatches, 0, swatches.length);
            swatchRow(f, swatches, readColour(ch), "metal", rgb -> pickColour(ch, rgb));
        } else {
            colourEditor(f, ch, label + " Color", List.of());
        }
    }

    private void spiritPanel(Flow f) {
        if (weaponGate(f, "Spirit Weapon")) {
            return;
        }
        // Tiles are indexed by option position, and the send uses that index.
        List<BleachInventoryService.SpiritWeaponOption> options = BleachInventoryService.quincyRangedSpiritWeaponOptions();
        String equippedId = itemIdOf(snapshot.weapon());
        boolean equippedIsOffhand = !snapshot.offhand().isEmpty()
                && itemIdOf(snapshot.offhand()).equals(equippedId);
        List<Option> grid = new ArrayList<>();
        String current = "";
        String currentLabel = describeStack(snapshot.weapon());
        for (int i = 0; i < options.size(); i++) {
            BleachInventoryService.SpiritWeaponOption option = options.get(i);
            ItemStack stack = stackFor(option.itemId());
            String label = describeStack(stack) + (option.akimbo() ? " (Akimbo)" : "");
            grid.add(new Option(String.valueOf(i), label, null, false, null, stack));
            // When two options share the equipped item, the akimbo flag must match whether the off
            // hand holds the same item; the first match is kept otherwise.
            if (option.itemId().equals(equippedId) &&
                    (current.isEmpty() || option.akimbo() == equippedIsOffhand)) {
                current = String.valueOf(i);
                currentLabel = label;
            }
        }
        group(f, "Equipped", currentLabel);
        grid(f, grid, current, o -> sendSpiritWeapon(Integer.parseInt(o.id())),
                64, 80, 2, true, null);
        note(f, "The melee spirit weapon is fixed and has no options.", false);
    }

    private void sheathePanel(Flow f) {
        if (weaponGate(f, "Sheathe")) {
            return;
        }
        if (!snapshot.sheathEditorAvailable()) {
            group(f, "Sheathe", null);
            note(f, "Sheathe customization is not available yet.", false);
            return;
        }
        int t2 = metrics.t2();
        ItemStack weapon = snapshot.weapon();
        // A forced sheathe for this race and weapon replaces the choice, and the note explains
        // why.
        SheatheRegistry.Definition forced = SheatheRegistry.forcedForContext(race, weapon);
        // Quincy pick from the race's list; others from the list for race and weapon.
        List<SheatheRegistry.Definition> options = quincy()
                ? SheatheRegistry.selectableForRace(race)
                : SheatheRegistry.selectableForContext(race, weapon);
        SheatheRegistry.Definition current = forced != null
                ? forced : SheatheRegistry.get(snapshot.sheathType());
        String currentLabel = current == null
                ? prettify(snapshot.sheathType()) : current.getDisplayName();
        group(f, "Stow Set", currentLabel);
        if (forced != null) {
            note(f, "none".equals(forced.getId())
                    ? "This bow is drawn from reishi in the hand, and never stowed."
                    : "This weapon is always worn in its own sheathe: " + currentLabel + ".", false);
        } else {
            List<Piece> pieces = new ArrayList<>();
            for (SheatheRegistry.Definition definition : options) {
                String type = definition.getId();
                pieces.add(chip(f, definition.getDisplayName(), "chip:stow:" + type,
                        current != null && type.equals(current.getId()),
                        () -> sendWeapon(BleachInventoryActionPayload.Action.SHEATHE_SET_TYPE,
                                type, null)));
            }
            row(f, pieces, 4 * t2);
        }
        // Part strip for multi-part sets.
        List<CharacterStowParts.Part> parts = CharacterStowParts.of(current);
        if (parts.isEmpty()) {
            group(f, "Colors", null);
            note(f, "This stow set has nothing to colour.", false);
            return;
        }
        CharacterStowParts.Part part = parts.getFirst();
        // The remembered part is used when the set has it; otherwise the first part.
        for (CharacterStowParts.Part p : parts) {
            if (p.id().equals(stowPart)) {
                part = p;
            }
        }
        if (parts.size() > 1) {
            group(f, "Part", part.label());
            List<Piece> strip = new ArrayList<>();
            for (CharacterStowParts.Part p : parts) {
                strip.add(chip(f, p.label(), "chip:part:" + p.id(), p == part, () -> stowPart = p.id()));
            }
            row(f, strip, 4 * t2);
        }
        // Each part edits one sheathe colour channel, "sheathe" plus its channel number.
        colourEditor(f, "sheathe" + part.channel(), part.label() + " Color", List.of());
    }

    private @Nullable WeaponEditorSnapshot readSnapshot() {
        LocalPlayer player = minecraft.player;
        if (player == null) {
            return null;
        }
        try {
            // Built from the last inventory snapshot; failures are logged and treated as still
            // loading.
            return WeaponEditorSnapshot.fromInventorySnapshot(BleachInventoryClientState.getLastSnapshot(),
                    player.registryAccess());
        } catch (RuntimeException exception) {
            BleachcraftMod.LOGGER.warn("Unable to read the weapon snapshot for the character editor.", exception);
            return null;
        }
    }

    private String reconcileTier(WeaponEditorSnapshot s) {
        List<String> tiers = editableTiers(s);
        // Keeps the current tier when still editable, else the first; editableTiers is never
        // empty.
        return tiers.contains(weaponTier) ? weaponTier : tiers.getFirst();
    }

    /** Editable tiers in display order (sealed / shikai / res / bankai); never empty. */
    private static List<String> editableTiers(WeaponEditorSnapshot s) {
        List<String> out = new ArrayList<>();
        for (String t : List.of("sealed", "shikai", "res", "bankai")) {
            if (s.editableTiers().contains(t)) {
                out.add(t);
            }
        }
        if (out.isEmpty()) {
            out.add("sealed");
        }
        return out;
    }

    private static String tierLabel(String tier) {
        return "res".equals(tier) ? "Resurreccion" : prettify(tier);
    }

    private static ItemStack stackFor(String itemId) {
        try {
            // Unknown or malformed ids give an empty stack.
            Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(itemId));
            return item == null ? ItemStack.EMPTY : new ItemStack(item);
        } catch (RuntimeException exception) {
            return ItemStack.EMPTY;
        }
    }

    private static String itemIdOf(ItemStack stack) {
        // Empty stacks give "", which never matches a registry id.
        return stack == null || stack.isEmpty() ? "" : BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
    }

    private static String describeStack(ItemStack stack) {
        return stack == null || stack.isEmpty() ? "None" : stack.getHoverName().getString();
    }

    /** "mountain_trees_guard" -> "Mountain Trees". */
    private static String prettify(String raw) {
        if (raw == null || raw.isBlank()) {
            return "None";
        }
        String s = raw;
        for (String suffix : List.of("_guard", "_handle", "_blade")) {
            if (s.endsWith(suffix)) {
                s = s.substring(0, s.length() - suffix.length());
                break;
            }
        }
        StringBuilder out = new StringBuilder();
        for (String part : s.split("[_\\s]+")) {
            if (part.isEmpty()) {
                continue;
            }
            if (!out.isEmpty()) {
                out.append(' ');
            }
            out.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return out.isEmpty() ? "None" : out.toString();
    }

    /** "" when there is no player or the race variable isn't set. */
    private static String readRace(@Nullable LocalPlayer player) {
        if (player == null) {
            return "";
        }
        BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
        return variables != null && variables.Race != null ? variables.Race : "";
    }
}
