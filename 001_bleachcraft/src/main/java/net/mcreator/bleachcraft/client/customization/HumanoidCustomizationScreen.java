/*
 * Runs a client-side character appearance editor. It draws a full-screen layout from rectangles
 * given in 1920x1080 design space and keeps a working draft of the player's attached
 * AppearanceVariables. It previews the local player with that draft briefly applied, and sends
 * each edit or reroll to the server as a sequenced action payload. init builds the draft, mouse
 * handlers change it and send packets, and tick re-reads the attachment whenever its signature
 * changes. Leaving is queued: tick performs it after a short delay, or after the inventory return
 * slide has drawn its final frame, and returnRequested makes leaving happen once.
 */
package net.mcreator.bleachcraft.client.customization;

import java.util.UUID;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.client.characterflow.CharacterFlowClient;
import net.mcreator.bleachcraft.client.inventory.BleachInventoryClient;
import net.mcreator.bleachcraft.client.inventory.BleachInventoryScreen;
import net.mcreator.bleachcraft.client.render.player.HumanoidPlayerRenderer;
import net.mcreator.bleachcraft.customization.HumanoidAppearanceCatalog;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.network.HumanoidCustomizationActionPayload;
import net.mcreator.bleachcraft.network.OpenHumanoidCustomizationPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * A screen instance keeps its session, preview id and return settings for its whole life. The
 * draft and all interaction state are mutable fields shared by rendering, input and tick.
 */
public final class HumanoidCustomizationScreen extends Screen {
	/**
	 * Colors are ARGB ints with full alpha. TEXT is the default label color, MUTED greys the count
	 * text of disabled rerolls and the pending Confirm label, and SELECTED outlines the chosen
	 * skin swatch and fills the checked Both box.
	 */
	private static final int TEXT = 0xFFEFEFEF;
	private static final int MUTED = 0xFF777777;
	private static final int SELECTED = 0xFFE8D58C;
	/**
	 * Length of the press bounce in controlScale, and also the delay before a non-character-flow
	 * first-join confirm closes the screen.
	 */
	private static final long PRESS_MILLIS = 280L;
	/**
	 * Delay before a queued, time-based navigation runs in tick, so the pressed control shows its
	 * bounce for 120 ms before the screen changes.
	 */
	private static final long ACTION_DELAY_MILLIS = 120L;
	/**
	 * The standalone entrance starts the content 42 pixels low and eases it up over 520 ms; at 260
	 * ms the ease is 0.875, so the offset is round(0.125 * 42) = 5.
	 */
	private static final long ENTRANCE_MILLIS = 520L;
	private static final int ENTRANCE_SLIDE_PIXELS = 42;
	/**
	 * Share of the preview clip height by which the model is lowered; previewVerticalDrop caps it
	 * by the free space.
	 */
	private static final float PREVIEW_VERTICAL_DROP_RATIO = 0.20F;
	private static final float RETURN_ARROW_ROTATION_RADIANS = (float) Math.PI;

	/**
	 * Builds an identifier in the bleachcraft namespace under the character customization texture
	 * folder.
	 */
	private static net.minecraft.resources.Identifier charLayer(String file) {
		return net.minecraft.resources.Identifier.fromNamespaceAndPath("bleachcraft", "textures/gui/character_customization/" + file);
	}

	/**
	 * Same as charLayer, but for textures shared with the inventory screen.
	 */
	private static net.minecraft.resources.Identifier inventoryLayer(String file) {
		return net.minecraft.resources.Identifier.fromNamespaceAndPath("bleachcraft", "textures/gui/inventory/mockup_layers/" + file);
	}

	/**
	 * The sizes passed with each texture to drawTexture are used as both region and texture size,
	 * so each image is stretched whole into its target rectangle.
	 */
	private static final net.minecraft.resources.Identifier BACKGROUND = inventoryLayer("001_inventory_hueco_background_image.png");
	private static final net.minecraft.resources.Identifier PREVIEW_BG = charLayer("001_char_reroll_preview_background.png");
	private static final net.minecraft.resources.Identifier PREVIEW_RIGHT_BG = charLayer("002_char_reroll_preview_right_arrow_background.png");
	private static final net.minecraft.resources.Identifier PREVIEW_LEFT_BG = charLayer("003_char_reroll_preview_left_arrow_background.png");
	private static final net.minecraft.resources.Identifier REROLL = charLayer("char_reroll_reroll_icon.png");
	private static final net.minecraft.resources.Identifier REROLL_BG = charLayer("char_reroll_icon_background_84x84.png");
	private static final net.minecraft.resources.Identifier PANEL_426_129 = charLayer("char_reroll_background_426x129.png");
	private static final net.minecraft.resources.Identifier EYES_REIATSU_BG = charLayer("017_char_reroll_eyes_reiatsu_background_426x149.png");
	private static final net.minecraft.resources.Identifier FACE_BG = charLayer("018_char_reroll_face_background_426x149.png");
	private static final net.minecraft.resources.Identifier MARKINGS_BG = charLayer("019_char_reroll_markings_background_426x246.png");
	private static final net.minecraft.resources.Identifier HAIR2_COLOR_BG = charLayer("020_char_reroll_hair2_color_background_426x149.png");
	private static final net.minecraft.resources.Identifier HAIR1_COLOR_BG = charLayer("021_char_reroll_hair1_color_background_426x149.png");
	private static final net.minecraft.resources.Identifier BOTH_BG = charLayer("022_char_reroll_both_background.png");
	private static final net.minecraft.resources.Identifier CHECKBOX = charLayer("023_char_reroll_both_checkbox.png");
	private static final net.minecraft.resources.Identifier COLOR_BOX = charLayer("025_char_reroll_hair1_color_random_box_49x49.png");
	private static final net.minecraft.resources.Identifier EYE_BG = charLayer("036_char_reroll_eye_type_background_426x149.png");
	private static final net.minecraft.resources.Identifier HAIR2_BG = charLayer("037_char_reroll_hair2_background_426x149.png");
	private static final net.minecraft.resources.Identifier HAIR1_BG = charLayer("038_char_reroll_hair1_background_426x149.png");
	private static final net.minecraft.resources.Identifier GENDER_BG = charLayer("039_char_reroll_gender_background.png");
	private static final net.minecraft.resources.Identifier GENDER_TERM_BG = charLayer("044_char_reroll_gender_term_background.png");
	private static final net.minecraft.resources.Identifier PREVIEW_RIGHT_ARROW = charLayer("060_char_reroll_scroll_right_arrow_icon_9x13_copy.png");
	private static final net.minecraft.resources.Identifier PREVIEW_LEFT_ARROW = charLayer("061_char_reroll_scroll_left_arrow_9x13_copy_2.png");
	private static final net.minecraft.resources.Identifier EYE_HEIGHT_BAR = charLayer("076_char_reroll_eye_height_bar.png");
	private static final net.minecraft.resources.Identifier EYE_HEIGHT_HANDLE = charLayer("077_char_reroll_eye_height_bar_drag.png");
	private static final net.minecraft.resources.Identifier MARKING_HEIGHT_BAR = charLayer("080_char_reroll_markings_height_bar_copy.png");
	private static final net.minecraft.resources.Identifier MARKING_HEIGHT_HANDLE = charLayer("081_char_reroll_markings_height_bar_drag_copy.png");
	private static final net.minecraft.resources.Identifier RETURN_ARROW = inventoryLayer("029_character_customization_arrow.png");
	private static final net.minecraft.resources.Identifier EXIT = inventoryLayer("037_inventory_exit.png");
	private static final net.minecraft.resources.Identifier EXIT_X = inventoryLayer("038_x.png");
	private static final net.minecraft.resources.Identifier LOGO = inventoryLayer("056_inventory_bleachcraft_logo.png");
	/**
	 * Each PSD_ array is {x, y, width, height} in the 1920x1080 design space, and layout.rect
	 * turns it into screen coordinates. The same rectangles serve for drawing and for mouse hit
	 * tests.
	 */
	private static final int[] PSD_BG = {0, 0, 1920, 1080};
	private static final int[] PSD_LOGO = {16, 8, 201, 50};
	private static final int[] PSD_EXIT = {1851, 7, 61, 61};
	private static final int[] PSD_EXIT_X = {1861, 23, 41, 29};
	private static final int[] PSD_VERSION = {35, 1051, 154, 17};
	private static final int[] PSD_RETURN = {907, 6, 106, 75};
	/**
	 * Only drawn and only clickable when firstJoin is true; the return button takes its place
	 * otherwise.
	 */
	private static final int[] PSD_CONFIRM = {875, 1004, 170, 52};
	private static final int[] PSD_PREVIEW = {644, 171, 631, 737};
	private static final int[] PSD_PREVIEW_LEFT_BG = {697, 503, 89, 90};
	private static final int[] PSD_PREVIEW_RIGHT_BG = {1133, 503, 89, 90};
	private static final int[] PSD_PREVIEW_LEFT_ARROW = {721, 525, 34, 49};
	private static final int[] PSD_PREVIEW_RIGHT_ARROW = {1164, 525, 34, 49};
	private static final int[] PSD_HAIR1_BG = {162, 129, 426, 149};
	private static final int[] PSD_HAIR2_BG = {162, 280, 426, 149};
	private static final int[] PSD_EYE_BG = {162, 431, 426, 149};
	private static final int[] PSD_FACE_BG = {161, 582, 426, 149};
	private static final int[] PSD_MARKINGS_BG = {161, 733, 426, 246};
	private static final int[] PSD_HAIR1_COLOR_BG = {1331, 129, 426, 149};
	private static final int[] PSD_HAIR2_COLOR_BG = {1331, 280, 426, 149};
	private static final int[] PSD_EYE_COLOR_BG = {1331, 431, 426, 149};
	private static final int[] PSD_EYE_HEIGHT_BG = {1331, 582, 426, 129};
	private static final int[] PSD_SKIN_BG = {1331, 713, 426, 129};
	private static final int[] PSD_GENDER_BG = {1331, 844, 426, 135};
	private static final int[] PSD_GENDER_TERM = {1437, 890, 215, 61};
	private static final int[] PSD_BOTH_BG = {1758, 203, 160, 149};
	private static final int[] PSD_BOTH_CHECKBOX = {1813, 255, 49, 49};
	/**
	 * Five left-column reroll buttons, in the order hair 1, hair 2, eye, face, marking. This order
	 * must match leftActions in mouseClicked, and the index also forms the "left_" control id.
	 * PSD_LEFT_REROLL_ICON is parallel to it.
	 */
	private static final int[][] PSD_LEFT_REROLL_BG = {{451, 161, 84, 84}, {451, 313, 84, 84}, {451, 464, 84, 84}, {451, 615, 84, 84}, {214, 814, 84, 84}};
	private static final int[][] PSD_LEFT_REROLL_ICON = {{474, 183, 40, 42}, {474, 336, 40, 42}, {474, 487, 40, 42}, {474, 637, 40, 42}, {236, 835, 40, 42}};
	/**
	 * Two swatches per color row: the "random" and "natural" boxes both show the same draft color,
	 * and the rerolls next to them pick the routing mode.
	 */
	private static final int[] PSD_HAIR1_RANDOM_BOX = {1389, 189, 49, 49};
	private static final int[] PSD_HAIR1_NATURAL_BOX = {1572, 189, 49, 49};
	private static final int[] PSD_HAIR2_RANDOM_BOX = {1389, 340, 49, 49};
	private static final int[] PSD_HAIR2_NATURAL_BOX = {1572, 340, 49, 49};
	private static final int[] PSD_EYE_COLOR_BOX = {1389, 491, 49, 49};
	private static final int[] PSD_REIATSU_COLOR_BOX = {1572, 491, 49, 49};
	private static final int[] PSD_HAIR1_RANDOM_BG = {1452, 171, 84, 84};
	private static final int[] PSD_HAIR1_NATURAL_BG = {1642, 171, 84, 84};
	private static final int[] PSD_HAIR2_RANDOM_BG = {1452, 321, 84, 84};
	private static final int[] PSD_HAIR2_NATURAL_BG = {1642, 321, 84, 84};
	private static final int[] PSD_EYE_COLOR_REROLL_BG = {1452, 474, 84, 84};
	private static final int[] PSD_REIATSU_REROLL_BG = {1642, 474, 84, 84};
	private static final int[] PSD_HAIR1_RANDOM_ICON = {1474, 193, 40, 42};
	private static final int[] PSD_HAIR1_NATURAL_ICON = {1664, 193, 40, 42};
	private static final int[] PSD_HAIR2_RANDOM_ICON = {1474, 344, 40, 42};
	private static final int[] PSD_HAIR2_NATURAL_ICON = {1664, 344, 40, 42};
	private static final int[] PSD_EYE_COLOR_REROLL_ICON = {1474, 497, 40, 42};
	private static final int[] PSD_REIATSU_REROLL_ICON = {1664, 497, 40, 42};
	/**
	 * Reroll count labels, indexed in the order hair 1 random, hair 1 natural, hair 2 random, hair
	 * 2 natural, eye color, reiatsu color, as renderControls uses them.
	 */
	private static final int[][] PSD_COUNT = {{1394, 240, 39, 13}, {1577, 240, 39, 13}, {1394, 391, 39, 13}, {1577, 391, 39, 13}, {1394, 542, 39, 13}, {1577, 542, 39, 13}};
	/**
	 * Six skin swatches. Index i is also the SKIN_PALETTE index, the "skin_" id suffix and the
	 * value sent with SET_SKIN_PALETTE.
	 */
	private static final int[][] PSD_SKIN_BOXES = {{1383, 767, 49, 49}, {1436, 767, 49, 49}, {1489, 767, 49, 49}, {1542, 767, 49, 49}, {1595, 767, 49, 49}, {1648, 767, 49, 49}};
	private static final int[] PSD_HAIR1_LABEL = {299, 149, 152, 27};
	private static final int[] PSD_HAIR1_VALUE = {332, 175, 90, 21};
	private static final int[] PSD_HAIR2_LABEL = {296, 302, 158, 27};
	private static final int[] PSD_HAIR2_VALUE = {329, 328, 96, 21};
	private static final int[] PSD_EYE_LABEL = {314, 453, 122, 27};
	private static final int[] PSD_EYE_VALUE = {336, 480, 82, 22};
	private static final int[] PSD_FACE_LABEL = {306, 603, 137, 27};
	private static final int[] PSD_FACE_VALUE = {338, 630, 78, 20};
	private static final int[] PSD_MARKINGS_LABEL = {282, 763, 187, 29};
	private static final int[] PSD_MARKINGS_VALUE = {309, 791, 136, 23};
	private static final int[] PSD_HAIR_COLOR_1_LABEL = {1465, 145, 161, 22};
	private static final int[] PSD_HAIR_COLOR_2_LABEL = {1462, 299, 167, 22};
	private static final int[] PSD_EYES_LABEL = {1389, 463, 50, 17};
	private static final int[] PSD_REIATSU_LABEL = {1557, 461, 81, 15};
	private static final int[] PSD_EYE_HEIGHT_LABEL = {1469, 601, 152, 26};
	private static final int[] PSD_EYE_HEIGHT_VALUE = {1514, 631, 53, 16};
	private static final int[] PSD_SKIN_LABEL = {1472, 732, 148, 25};
	private static final int[] PSD_GENDER_LABEL = {1496, 863, 100, 25};
	private static final int[] PSD_GENDER_VALUE = {1514, 907, 63, 25};
	private static final int[] PSD_BOTH_LABEL = {1807, 217, 63, 22};
	/**
	 * Both slider bars are 256 design units wide; a position along them maps linearly to a
	 * permille value from 950 to 1000.
	 */
	private static final int[] PSD_EYE_HEIGHT_BAR = {1408, 656, 256, 15};
	private static final int[] PSD_MARKING_HEIGHT_BAR = {299, 849, 256, 15};
	private static final int[] PSD_MARKING_HEIGHT_VALUE = {401, 824, 53, 16};

	/**
	 * On first join the exit button and Escape do nothing, onClose is ignored, and Confirm is
	 * shown instead of the return arrow.
	 */
	private final boolean firstJoin;
	/**
	 * Never null after construction, because the constructor replaces null with NONE.
	 */
	private final OpenHumanoidCustomizationPayload.ReturnDestination returnDestination;
	/**
	 * Supplies the nonce and a fresh sequence number for every packet this screen sends, including
	 * the close packet.
	 */
	private final HumanoidCustomizationSession session;
	/**
	 * Tags the avatar render state in renderPlayerPreview, and removed clears the preview for this
	 * same id.
	 */
	private final long previewInstanceId;
	/**
	 * Inventory screen handed to BleachInventoryClient when going back. It is null when opened
	 * through the public constructor.
	 */
	private final BleachInventoryScreen inventoryReturnScreen;
	private final InventoryCustomizationTransition inventoryTransition;
	/**
	 * True when the screen sits on top of a persistent inventory layer. The backdrop, slide offset
	 * and input lock then come from inventoryTransition.
	 */
	private final boolean inventoryLayered;

	/**
	 * Working copy of the appearance; it stays null until init runs, and every renderer and
	 * handler checks that before using it.
	 */
	private HumanoidCustomizationDraft draft;
	/**
	 * Signature of the attachment last read or written by this screen. tick compares it to spot
	 * changes made elsewhere, and applyLocalAndSend updates it so the screen's own writes are not
	 * read back as outside changes.
	 */
	private long observedAttachmentSignature;
	/**
	 * Index of the visible skin swatch whose RGB equals the draft skin color, or -1 when none
	 * matches.
	 */
	private int selectedSkinPalette = -1;
	/**
	 * Preview yaw in degrees; 180 turns the model to face the viewer, and init resets it.
	 */
	private float modelRotationYaw = 180.0F;
	/**
	 * Set when an arrow is pressed and cleared on mouse release. Each rendered frame turns the
	 * model 0.8 degrees while one is held, so the spin speed follows the frame rate.
	 */
	private boolean holdingLeftArrow;
	private boolean holdingRightArrow;
	/**
	 * Set by a press on a slider bar so mouseDragged keeps updating that value until the button is
	 * released.
	 */
	private boolean draggingEyeHeight;
	private boolean draggingMarkingSize;
	/**
	 * Local toggle only, never sent on its own; it is passed to the hair color routing so one
	 * reroll can cover both colors.
	 */
	private boolean bothHairColors;
	/**
	 * Guards the first-join submission so it is sent only once. It also switches the Confirm label
	 * to its pending state.
	 */
	private boolean completionSent;
	/**
	 * Time at which tick closes the screen after a confirm; 0 means no timed close is pending.
	 */
	private long completionCloseAt;
	/**
	 * Once set, leaveScreen does nothing and queueNavigation refuses new targets, so only one
	 * close packet goes out.
	 */
	private boolean returnRequested;
	/**
	 * Id of the control pressed last. renderControlGroup compares it with each control's id to
	 * decide which one plays the press bounce.
	 */
	private String pressedTarget = "";
	private long pressedAt;
	/**
	 * Navigation waiting for tick. While it is anything but NONE, clicks and keys are swallowed.
	 */
	private NavigationTarget pendingNavigation = NavigationTarget.NONE;
	private long pendingNavigationAt;
	/**
	 * Set by extractRenderState once the layered return slide has moved the content a full screen
	 * height down; navigationReady waits for it on layered inventory returns.
	 */
	private boolean terminalReturnFrameExtracted;
	/**
	 * Start time of the standalone entrance slide, reset in init.
	 */
	private long openedAt;
	/**
	 * Player whose preview state removed must clear, refreshed on every preview draw.
	 */
	private UUID previewPlayerId;

	/**
	 * Standalone form with no inventory to go back to and no layered transition.
	 */
	public HumanoidCustomizationScreen(
			boolean firstJoin,
			OpenHumanoidCustomizationPayload.ReturnDestination returnDestination,
			long sessionNonce
	) {
		this(firstJoin, returnDestination, sessionNonce, null, null, false);
	}

	/**
	 * Form used when opening over the inventory. The return screen and transition may be null, and
	 * each use checks for that.
	 */
	HumanoidCustomizationScreen(
			boolean firstJoin,
			OpenHumanoidCustomizationPayload.ReturnDestination returnDestination,
			long sessionNonce,
			BleachInventoryScreen inventoryReturnScreen,
			InventoryCustomizationTransition inventoryTransition,
			boolean inventoryLayered
	) {
		super(Component.literal("Character Customization"));
		this.firstJoin = firstJoin;
		// Replaces a null destination with NONE so later comparisons never see null.
		this.returnDestination = returnDestination == null ? OpenHumanoidCustomizationPayload.ReturnDestination.NONE : returnDestination;
		this.session = new HumanoidCustomizationSession(sessionNonce);
		// Unique per opening, even if the session nonce repeats.
		this.previewInstanceId = sessionNonce ^ Long.rotateLeft(System.nanoTime(), 17);
		this.inventoryReturnScreen = inventoryReturnScreen;
		this.inventoryTransition = inventoryTransition;
		this.inventoryLayered = inventoryLayered;
	}

	@Override
	protected void init() {
		LocalPlayer player = minecraft == null ? null : minecraft.player;
		AppearanceVariables appearance = player == null ? null : AppearanceVariables.get(player);
		draft = HumanoidCustomizationDraft.from(appearance);
		// With no player the signature starts at 0, and tick skips its sync until a player exists.
		observedAttachmentSignature = appearance == null ? 0L : HumanoidCustomizationDraft.signature(appearance);
		// Must run after the draft is built, because the match reads the draft skin color.
		selectedSkinPalette = matchingVisibleSkinPalette();
		modelRotationYaw = 180.0F;
		holdingLeftArrow = false;
		holdingRightArrow = false;
		draggingEyeHeight = false;
		draggingMarkingSize = false;
		terminalReturnFrameExtracted = false;
		openedAt = System.currentTimeMillis();
		previewPlayerId = player == null ? null : player.getUUID();
	}

	@Override
	public void tick() {
		long now = System.currentTimeMillis();
		if (navigationReady(pendingNavigation, now, pendingNavigationAt, inventoryLayered, terminalReturnFrameExtracted)) {
			NavigationTarget target = pendingNavigation;
			// Cleared before leaving, so the next tick cannot run the same target again if the
			// screen stays open.
			pendingNavigation = NavigationTarget.NONE;
			leaveScreen(target);
			return;
		}
		// Runs only for the timed confirm; the character flow path leaves completionCloseAt at 0.
		if (completionSent && completionCloseAt > 0L && now >= completionCloseAt) {
			completionCloseAt = 0L;
			closeOrReturn();
			return;
		}
		LocalPlayer player = minecraft == null ? null : minecraft.player;
		if (player == null || draft == null)
			return;
		// A new signature means the attachment changed outside applyLocalAndSend. Rerolls, for
		// example, are sent without touching the draft, so the draft, signature and skin match are
		// refreshed from it here.
		AppearanceVariables appearance = AppearanceVariables.get(player);
		long signature = HumanoidCustomizationDraft.signature(appearance);
		if (signature != observedAttachmentSignature) {
			draft.refreshFrom(appearance);
			observedAttachmentSignature = signature;
			selectedSkinPalette = matchingVisibleSkinPalette();
		}
	}

	@Override
	public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float deltaTicks) {
		// The persistent inventory layer owns the backdrop. The standalone
		// fallback retains vanilla's normal menu background.
		if (!inventoryLayered) {
			super.extractBackground(graphics, mouseX, mouseY, deltaTicks);
		}
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		if (draft == null)
			init();
		long animationNow = System.currentTimeMillis();
		HumanoidCustomizationLayout fixedLayout = layout();
		int slideY = contentSlideY(animationNow);
		HumanoidCustomizationLayout layout = fixedLayout.translatedY(slideY);
		drawTexture(graphics, BACKGROUND, layout.rect(PSD_BG), 1920, 1080);
		renderChrome(graphics, layout);
		// Rotation advances once per rendered frame, before the preview reads it.
		if (holdingLeftArrow)
			modelRotationYaw += 0.8F;
		if (holdingRightArrow)
			modelRotationYaw -= 0.8F;
		renderPlayerPreview(graphics, layout);
		renderControls(graphics, layout, mouseX, mouseY, animationNow);
		super.extractRenderState(graphics, mouseX, mouseY, partialTick);
		// Once the return slide has pushed the content at least one screen height down, the final
		// frame has been drawn and tick may pop the layer. Math.max(1, height) keeps an offset of
		// 0 from counting when the height is 0. For example, with a height of 540 the flag is set
		// once slideY reaches 540.
		if (inventoryLayered && inventoryTransition != null && inventoryTransition.isReturning() && slideY >= Math.max(1, height)) {
			terminalReturnFrameExtracted = true;
		}
	}

	/**
	 * Static panels, drawn before the preview and controls so those appear on top. The eye height
	 * and skin panels share one 426x129 texture.
	 */
	private void renderChrome(GuiGraphicsExtractor graphics, HumanoidCustomizationLayout layout) {
		drawTexture(graphics, HAIR1_BG, layout.rect(PSD_HAIR1_BG), 426, 149);
		drawTexture(graphics, HAIR2_BG, layout.rect(PSD_HAIR2_BG), 426, 149);
		drawTexture(graphics, EYE_BG, layout.rect(PSD_EYE_BG), 426, 149);
		drawTexture(graphics, FACE_BG, layout.rect(PSD_FACE_BG), 426, 149);
		drawTexture(graphics, MARKINGS_BG, layout.rect(PSD_MARKINGS_BG), 426, 246);
		drawTexture(graphics, PREVIEW_BG, layout.rect(PSD_PREVIEW), 631, 737);
		drawTexture(graphics, HAIR1_COLOR_BG, layout.rect(PSD_HAIR1_COLOR_BG), 426, 149);
		drawTexture(graphics, HAIR2_COLOR_BG, layout.rect(PSD_HAIR2_COLOR_BG), 426, 149);
		drawTexture(graphics, EYES_REIATSU_BG, layout.rect(PSD_EYE_COLOR_BG), 426, 149);
		drawTexture(graphics, PANEL_426_129, layout.rect(PSD_EYE_HEIGHT_BG), 426, 129);
		drawTexture(graphics, PANEL_426_129, layout.rect(PSD_SKIN_BG), 426, 129);
		drawTexture(graphics, GENDER_BG, layout.rect(PSD_GENDER_BG), 426, 135);
		drawTexture(graphics, BOTH_BG, layout.rect(PSD_BOTH_BG), 160, 149);
		drawTexture(graphics, LOGO, layout.rect(PSD_LOGO), 201, 50);
	}

	/**
	 * Draws every control and label from the draft. Interactive parts go through
	 * renderControlGroup with the same ids that mouseClicked passes to press, so the bounce lands
	 * on the control that was hit. The catalog name lists are indexed directly by the draft's type
	 * values.
	 */
	private void renderControls(GuiGraphicsExtractor graphics, HumanoidCustomizationLayout layout, int mouseX, int mouseY, long animationNow) {
		if (draft == null)
			return;

		// The exit button is always drawn, even on first join where clicking it does nothing.
		renderControlGroup(graphics, layout, "exit", PSD_EXIT, mouseX, mouseY, animationNow, () -> {
			drawTexture(graphics, EXIT, layout.rect(PSD_EXIT), 61, 61);
			drawTexture(graphics, EXIT_X, layout.rect(PSD_EXIT_X), 41, 29);
		});
		if (!firstJoin) {
			renderControlGroup(graphics, layout, "return", PSD_RETURN, mouseX, mouseY, animationNow,
					() -> drawReturnArrow(graphics, layout));
		}
		renderControlGroup(graphics, layout, "preview_left", PSD_PREVIEW_LEFT_BG, mouseX, mouseY, animationNow, () -> {
			drawTexture(graphics, PREVIEW_LEFT_BG, layout.rect(PSD_PREVIEW_LEFT_BG), 89, 90);
			drawTexture(graphics, PREVIEW_LEFT_ARROW, layout.rect(PSD_PREVIEW_LEFT_ARROW), 34, 49);
		});
		renderControlGroup(graphics, layout, "preview_right", PSD_PREVIEW_RIGHT_BG, mouseX, mouseY, animationNow, () -> {
			drawTexture(graphics, PREVIEW_RIGHT_BG, layout.rect(PSD_PREVIEW_RIGHT_BG), 89, 90);
			drawTexture(graphics, PREVIEW_RIGHT_ARROW, layout.rect(PSD_PREVIEW_RIGHT_ARROW), 34, 49);
		});

		text(graphics, layout, "Hair Type 1", PSD_HAIR1_LABEL, 1.45F);
		text(graphics, layout, HumanoidAppearanceCatalog.HAIR_NAMES.get(draft.hairType), PSD_HAIR1_VALUE, 1.05F);
		text(graphics, layout, "Hair 2 Type", PSD_HAIR2_LABEL, 1.45F);
		text(graphics, layout, draft.hairType2 < 0 ? "None" : HumanoidAppearanceCatalog.HAIR_NAMES.get(draft.hairType2), PSD_HAIR2_VALUE, 1.05F);
		text(graphics, layout, "Eye Type", PSD_EYE_LABEL, 1.45F);
		text(graphics, layout, HumanoidAppearanceCatalog.EYE_NAMES.get(draft.eyeType), PSD_EYE_VALUE, 1.05F);
		text(graphics, layout, "Face Type", PSD_FACE_LABEL, 1.45F);
		text(graphics, layout, HumanoidAppearanceCatalog.MOUTH_NAMES.get(draft.mouthType), PSD_FACE_VALUE, 1.00F);
		text(graphics, layout, "Marking Type", PSD_MARKINGS_LABEL, 1.45F);
		text(graphics, layout, draft.markingType < 0 ? "None" : HumanoidAppearanceCatalog.MARKING_NAMES.get(draft.markingType), PSD_MARKINGS_VALUE, 1.00F);
		// Integer division drops the last digit: 975 permille shows as "97%".
		text(graphics, layout, (draft.markingSizePermille / 10) + "%", PSD_MARKING_HEIGHT_VALUE, 0.85F);

		// The left rerolls show no count and are never disabled by row state, but drawReroll still
		// dims them when no rerolls are left.
		for (int i = 0; i < PSD_LEFT_REROLL_BG.length; i++)
			drawReroll(graphics, layout, "left_" + i, PSD_LEFT_REROLL_BG[i], PSD_LEFT_REROLL_ICON[i], null, true, mouseX, mouseY, animationNow);

		text(graphics, layout, "Hair Color 1", PSD_HAIR_COLOR_1_LABEL, 1.25F);
		text(graphics, layout, "Hair Color 2", PSD_HAIR_COLOR_2_LABEL, 1.25F);
		text(graphics, layout, "Eyes", PSD_EYES_LABEL, 0.95F);
		text(graphics, layout, "Reiatsu", PSD_REIATSU_LABEL, 0.95F);
		text(graphics, layout, "Eye Height", PSD_EYE_HEIGHT_LABEL, 1.30F);
		text(graphics, layout, (draft.eyeHeightPermille / 10) + "%", PSD_EYE_HEIGHT_VALUE, 0.85F);
		text(graphics, layout, "Skin Color", PSD_SKIN_LABEL, 1.30F);
		text(graphics, layout, "Gender", PSD_GENDER_LABEL, 1.20F);
		drawColorBox(graphics, layout, PSD_HAIR1_RANDOM_BOX, draft.hairR, draft.hairG, draft.hairB, false);
		drawColorBox(graphics, layout, PSD_HAIR1_NATURAL_BOX, draft.hairR, draft.hairG, draft.hairB, false);
		// The second hair color boxes drop to alpha 0x66 when there is no second hair (hairType2
		// below 0).
		drawColorBox(graphics, layout, PSD_HAIR2_RANDOM_BOX, draft.hair2R, draft.hair2G, draft.hair2B, draft.hairType2 < 0);
		drawColorBox(graphics, layout, PSD_HAIR2_NATURAL_BOX, draft.hair2R, draft.hair2G, draft.hair2B, draft.hairType2 < 0);
		drawColorBox(graphics, layout, PSD_EYE_COLOR_BOX, draft.eyeR, draft.eyeG, draft.eyeB, false);
		drawColorBox(graphics, layout, PSD_REIATSU_COLOR_BOX, draft.reiatsuColor.red(), draft.reiatsuColor.green(), draft.reiatsuColor.blue(), false);

		drawReroll(graphics, layout, "hair1_random", PSD_HAIR1_RANDOM_BG, PSD_HAIR1_RANDOM_ICON, PSD_COUNT[0], true, mouseX, mouseY, animationNow);
		drawReroll(graphics, layout, "hair1_natural", PSD_HAIR1_NATURAL_BG, PSD_HAIR1_NATURAL_ICON, PSD_COUNT[1], true, mouseX, mouseY, animationNow);
		// The hair 2 rerolls are drawn disabled without a second hair, and sendHairColorReroll
		// passes the same condition to the routing.
		drawReroll(graphics, layout, "hair2_random", PSD_HAIR2_RANDOM_BG, PSD_HAIR2_RANDOM_ICON, PSD_COUNT[2], draft.hairType2 >= 0, mouseX, mouseY, animationNow);
		drawReroll(graphics, layout, "hair2_natural", PSD_HAIR2_NATURAL_BG, PSD_HAIR2_NATURAL_ICON, PSD_COUNT[3], draft.hairType2 >= 0, mouseX, mouseY, animationNow);
		drawReroll(graphics, layout, "eye_color", PSD_EYE_COLOR_REROLL_BG, PSD_EYE_COLOR_REROLL_ICON, PSD_COUNT[4], true, mouseX, mouseY, animationNow);
		drawReroll(graphics, layout, "reiatsu_color", PSD_REIATSU_REROLL_BG, PSD_REIATSU_REROLL_ICON, PSD_COUNT[5], true, mouseX, mouseY, animationNow);

		renderEyeHeightSlider(graphics, layout);
		renderMarkingSizeSlider(graphics, layout);
		for (int i = 0; i < PSD_SKIN_BOXES.length; i++) {
			// Copied to an effectively final local so the lambda can capture it.
			int paletteIndex = i;
			HumanoidAppearanceCatalog.Rgb color = HumanoidAppearanceCatalog.SKIN_PALETTE.get(i);
			renderControlGroup(graphics, layout, "skin_" + i, PSD_SKIN_BOXES[i], mouseX, mouseY, animationNow, () -> {
				drawColorBox(graphics, layout, PSD_SKIN_BOXES[paletteIndex], color.red(), color.green(), color.blue(), false);
				if (paletteIndex == selectedSkinPalette)
					outline(graphics, layout.rect(PSD_SKIN_BOXES[paletteIndex]), SELECTED, 2);
			});
		}
		renderControlGroup(graphics, layout, "both", PSD_BOTH_CHECKBOX, mouseX, mouseY, animationNow, () -> {
			HumanoidCustomizationLayout.Rect checkbox = layout.rect(PSD_BOTH_CHECKBOX);
			drawTexture(graphics, CHECKBOX, checkbox, 49, 49);
			if (bothHairColors) {
				outline(graphics, checkbox, SELECTED, 2);
				// Inset of the filled check mark, scaled with the layout but at least 2 pixels.
				int pad = Math.max(2, Math.round(layout.unitScale() * 8.0F));
				graphics.fill(checkbox.x() + pad, checkbox.y() + pad, checkbox.right() - pad, checkbox.bottom() - pad, SELECTED);
			}
			text(graphics, layout, "Both", PSD_BOTH_LABEL, 1.10F);
		});
		renderControlGroup(graphics, layout, "gender", PSD_GENDER_TERM, mouseX, mouseY, animationNow, () -> {
			HumanoidCustomizationLayout.Rect gender = layout.rect(PSD_GENDER_TERM);
			drawTexture(graphics, GENDER_TERM_BG, gender, 215, 61);
			text(graphics, layout, draft.female ? "Female" : "Male", PSD_GENDER_VALUE, 1.20F);
			// The "<" and ">" glyphs sit inside the term box; the whole box is the click target,
			// and any click toggles the gender.
			BleachCraftCustomizationFont.left(graphics, this.font, "<",
					new HumanoidCustomizationLayout.Rect(gender.x() + Math.max(4, gender.width() / 16), gender.y(), Math.max(8, gender.width() / 5), gender.height()),
					1.00F, TEXT);
			BleachCraftCustomizationFont.left(graphics, this.font, ">",
					new HumanoidCustomizationLayout.Rect(gender.right() - Math.max(12, gender.width() / 8), gender.y(), Math.max(8, gender.width() / 8), gender.height()),
					1.00F, TEXT);
		});
		// The version text is a fixed literal drawn in the lower-left design rectangle.
		BleachCraftCustomizationFont.left(graphics, this.font, "26.2", layout.rect(PSD_VERSION), 0.90F, TEXT);
		if (firstJoin) {
			renderControlGroup(graphics, layout, "confirm", PSD_CONFIRM, mouseX, mouseY, animationNow, () -> {
				HumanoidCustomizationLayout.Rect confirm = layout.rect(PSD_CONFIRM);
				// The confirm box is painted with a plain fill instead of a texture, and darkens
				// once submission has been sent.
				graphics.fill(confirm.x(), confirm.y(), confirm.right(), confirm.bottom(), completionSent ? 0xCC111318 : 0xE0181B20);
				BleachCraftCustomizationFont.centered(graphics, this.font, completionSent ? "Confirming..." : "Confirm",
						confirm, 1.10F, completionSent ? MUTED : TEXT);
			});
		}
	}

	/**
	 * Maps eyeHeightPermille from 950..1000 to 0..1, so 975 gives 0.5. The bar is filled that
	 * share of its inset width in the eye color at alpha 0x96, and the 14x22 handle is centered at
	 * the same share of the full bar width.
	 */
	private void renderEyeHeightSlider(GuiGraphicsExtractor graphics, HumanoidCustomizationLayout layout) {
		HumanoidCustomizationLayout.Rect bar = layout.rect(PSD_EYE_HEIGHT_BAR);
		drawTexture(graphics, EYE_HEIGHT_BAR, bar, 256, 15);
		float percent = (draft.eyeHeightPermille - 950) / 50.0F;
		int insetX = Math.max(1, Math.round(layout.unitScale() * 2.0F));
		int insetY = Math.max(1, Math.round(layout.unitScale() * 3.0F));
		int fillWidth = Math.round(Math.max(1, bar.width() - insetX * 2) * percent);
		// Packs the eye RGB under a fixed alpha byte of 0x96.
		int eyeColor = 0x96000000 | (draft.eyeR << 16) | (draft.eyeG << 8) | draft.eyeB;
		graphics.fill(bar.x() + insetX, bar.y() + insetY, bar.x() + insetX + fillWidth, bar.bottom() - insetY, eyeColor);
		int handleWidth = Math.max(1, Math.round(14.0F * layout.unitScale()));
		int handleHeight = Math.max(1, Math.round(22.0F * layout.unitScale()));
		// The handle is centered on the value position, so it sticks out half its width at either
		// end of the bar.
		int handleX = bar.x() + Math.round(bar.width() * percent) - handleWidth / 2;
		int handleY = bar.centerY() - handleHeight / 2;
		graphics.blit(RenderPipelines.GUI_TEXTURED, EYE_HEIGHT_HANDLE, handleX, handleY, 0.0F, 0.0F,
				handleWidth, handleHeight, 14, 22);
	}

	/**
	 * Same mapping as the eye height slider, applied to markingSizePermille and tinted with the
	 * eye color as well.
	 */
	private void renderMarkingSizeSlider(GuiGraphicsExtractor graphics, HumanoidCustomizationLayout layout) {
		HumanoidCustomizationLayout.Rect bar = layout.rect(PSD_MARKING_HEIGHT_BAR);
		drawTexture(graphics, MARKING_HEIGHT_BAR, bar, 256, 15);
		float percent = (draft.markingSizePermille - 950) / 50.0F;
		int insetX = Math.max(1, Math.round(layout.unitScale() * 2.0F));
		int insetY = Math.max(1, Math.round(layout.unitScale() * 3.0F));
		int fillWidth = Math.round(Math.max(1, bar.width() - insetX * 2) * percent);
		int eyeColor = 0x96000000 | (draft.eyeR << 16) | (draft.eyeG << 8) | draft.eyeB;
		graphics.fill(bar.x() + insetX, bar.y() + insetY, bar.x() + insetX + fillWidth, bar.bottom() - insetY, eyeColor);
		int handleWidth = Math.max(1, Math.round(14.0F * layout.unitScale()));
		int handleHeight = Math.max(1, Math.round(22.0F * layout.unitScale()));
		int handleX = bar.x() + Math.round(bar.width() * percent) - handleWidth / 2;
		int handleY = bar.centerY() - handleHeight / 2;
		graphics.blit(RenderPipelines.GUI_TEXTURED, MARKING_HEIGHT_HANDLE, handleX, handleY, 0.0F, 0.0F,
				handleWidth, handleHeight, 14, 22);
	}

	/**
	 * Draws the local player into the preview panel with the draft applied to its real attachment
	 * and with fixed rotations. Everything is restored in finally, so the world render and the
	 * server-facing state never keep the preview values. Nothing is drawn while the panel is
	 * entirely off screen, such as during a full slide.
	 */
	private void renderPlayerPreview(GuiGraphicsExtractor graphics, HumanoidCustomizationLayout layout) {
		Minecraft mc = this.minecraft;
		LocalPlayer localPlayer = mc == null ? null : mc.player;
		if (localPlayer == null || draft == null)
			return;
		previewPlayerId = localPlayer.getUUID();
		HumanoidCustomizationLayout.Rect preview = layout.rect(PSD_PREVIEW);
		if (preview.bottom() <= 0 || preview.y() >= this.height)
			return;
		// Keep the rotating model from crossing into the surrounding chrome.
		int clipPad = Math.max(1, Math.max(Math.round(8.0F * layout.unitScale()),
				Math.round(20.0F * layout.unitScale())));
		HumanoidCustomizationLayout.Rect clip = preview.inset(clipPad);
		// Model size follows the preview height, bounded by the layout scale.
		int minScale = Math.max(1, Math.round(120.0F * layout.unitScale()));
		int maxScale = Math.max(minScale, Math.round(285.0F * layout.unitScale()));
		int modelScale = Math.clamp(Math.round(preview.height() * 0.36F), minScale, maxScale);
		int bottomPad = Math.max(1, Math.max(Math.round(34.0F * layout.unitScale()),
				Math.round(preview.height() * 0.08F)));

		AppearanceVariables attached = AppearanceVariables.get(localPlayer);
		// The snapshot is taken before the draft is written, so finally can put the attachment
		// back exactly.
		AppearanceVariables savedAppearance = attached.copy();
		float savedYaw = localPlayer.getYRot();
		float savedYawOld = localPlayer.yRotO;
		float savedHeadYaw = localPlayer.yHeadRot;
		float savedHeadYawOld = localPlayer.yHeadRotO;
		float savedBodyYaw = localPlayer.yBodyRot;
		float savedBodyYawOld = localPlayer.yBodyRotO;
		float savedPitch = localPlayer.getXRot();
		float savedPitchOld = localPlayer.xRotO;
		boolean scissorEnabled = false;
		try {
			draft.applyTo(attached);
			// Current and previous values are both set, so interpolation at partial tick 1.0
			// cannot blend the player's real facing into the preview.
			localPlayer.setYRot(modelRotationYaw);
			localPlayer.yRotO = modelRotationYaw;
			localPlayer.yHeadRot = modelRotationYaw;
			localPlayer.yHeadRotO = modelRotationYaw;
			localPlayer.yBodyRot = modelRotationYaw;
			localPlayer.yBodyRotO = modelRotationYaw;
			// Level pitch for the preview; the saved rotation is restored below.
			localPlayer.setXRot(0.0F);
			localPlayer.xRotO = 0.0F;

			net.minecraft.client.renderer.entity.state.EntityRenderState renderState = mc
					.getEntityRenderDispatcher().extractEntity(localPlayer, 1.0F);
			// Only avatar render states get the preview orientation and the instance tag that
			// removed later clears by id.
			if (renderState instanceof net.minecraft.client.renderer.entity.state.AvatarRenderState avatarState) {
				HumanoidPlayerRenderer.orientPreview(avatarState, modelRotationYaw);
				HumanoidPlayerRenderer.markIdlePreview(avatarState, previewInstanceId);
			}
			// Turns the pixel drop into model units. yOffset is half the model's bounding box
			// height plus (drop - bottomPad) / modelScale, and the divisor is at least 1.
			int verticalDrop = previewVerticalDrop(clip.height(), modelScale,
					renderState.boundingBoxHeight, bottomPad);
			float yOffset = renderState.boundingBoxHeight / 2.0F
					+ (float) (verticalDrop - bottomPad) / Math.max(1, modelScale);
			// The scissor flag is set only after enabling, so finally disables exactly what was
			// enabled.
			graphics.enableScissor(clip.x(), clip.y(), clip.right(), clip.bottom());
			scissorEnabled = true;
			// The model is drawn with a half turn about Z and no extra tilt, inside the clip
			// rectangle.
			graphics.entity(renderState, modelScale, new Vector3f(0.0F, yOffset, 0.0F),
					new Quaternionf().rotateZ((float) Math.PI), new Quaternionf(),
					clip.x(), clip.y(), clip.right(), clip.bottom());
		} catch (RuntimeException exception) {
			// Keep the editor open and log the renderer failure.
			BleachcraftMod.LOGGER.warn("Unable to extract humanoid customization preview; keeping the screen usable.", exception);
		} finally {
			if (scissorEnabled)
				graphics.disableScissor();
			// Runs on success and on failure alike, so a renderer exception cannot leave the draft
			// or the preview yaw and pitch on the player.
			attached.copyFrom(savedAppearance);
			localPlayer.setYRot(savedYaw);
			localPlayer.yRotO = savedYawOld;
			localPlayer.yHeadRot = savedHeadYaw;
			localPlayer.yHeadRotO = savedHeadYawOld;
			localPlayer.yBodyRot = savedBodyYaw;
			localPlayer.yBodyRotO = savedBodyYawOld;
			localPlayer.setXRot(savedPitch);
			localPlayer.xRotO = savedPitchOld;
		}
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent mouse, boolean doubleClick) {
		if (mouse.button() != 0 || draft == null)
			return super.mouseClicked(mouse, doubleClick);
		if (pendingNavigation != NavigationTarget.NONE || transitionInputLocked(System.currentTimeMillis()))
			return true;
		double mouseX = mouse.x();
		double mouseY = mouse.y();
		HumanoidCustomizationLayout layout = contentLayout();

		if (inside(layout, PSD_EXIT, mouseX, mouseY)) {
			press("exit");
			// On first join the exit button plays its press feedback but does not leave.
			if (firstJoin)
				return true;
			queueNavigation(navigationTargetForControl("exit"));
			return true;
		}
		// Repeated clicks are harmless, because submitFirstJoinOnce returns once completion has
		// been sent.
		if (firstJoin && inside(layout, PSD_CONFIRM, mouseX, mouseY)) {
			press("confirm");
			submitFirstJoinOnce();
			return true;
		}
		if (!firstJoin && inside(layout, PSD_RETURN, mouseX, mouseY)) {
			press("return");
			queueNavigation(navigationTargetForControl("return"));
			return true;
		}
		if (inside(layout, PSD_PREVIEW_LEFT_BG, mouseX, mouseY)) {
			press("preview_left");
			holdingLeftArrow = true;
			return true;
		}
		if (inside(layout, PSD_PREVIEW_RIGHT_BG, mouseX, mouseY)) {
			press("preview_right");
			holdingRightArrow = true;
			return true;
		}
		if (inside(layout, PSD_EYE_HEIGHT_BAR, mouseX, mouseY)) {
			// Sliders give no click sound. The first click already moves the value, and
			// mouseDragged continues from there.
			pressWithoutSound("eye_height");
			draggingEyeHeight = true;
			updateEyeHeight(layout, mouseX);
			return true;
		}
		if (inside(layout, PSD_MARKING_HEIGHT_BAR, mouseX, mouseY)) {
			pressWithoutSound("marking_height");
			draggingMarkingSize = true;
			updateMarkingSize(layout, mouseX);
			return true;
		}
		// The toggle only changes local routing for later hair color rerolls; nothing is sent.
		if (inside(layout, PSD_BOTH_CHECKBOX, mouseX, mouseY)) {
			press("both");
			bothHairColors = !bothHairColors;
			return true;
		}
		if (inside(layout, PSD_GENDER_TERM, mouseX, mouseY)) {
			press("gender");
			draft.female = !draft.female;
			applyLocalAndSend(HumanoidCustomizationActionPayload.Action.SET_GENDER, draft.female ? 1 : 0, 0, 0);
			return true;
		}

		// Indexed in parallel with PSD_LEFT_REROLL_BG. A cost of 1 passes the check in sendReroll,
		// so these are always sent.
		HumanoidCustomizationActionPayload.Action[] leftActions = {HumanoidCustomizationActionPayload.Action.REROLL_HAIR_TYPE,
				HumanoidCustomizationActionPayload.Action.REROLL_HAIR_TYPE_2, HumanoidCustomizationActionPayload.Action.REROLL_EYE_TYPE,
				HumanoidCustomizationActionPayload.Action.REROLL_MOUTH_TYPE, HumanoidCustomizationActionPayload.Action.REROLL_MARKING_TYPE};
		for (int i = 0; i < PSD_LEFT_REROLL_BG.length; i++) {
			if (inside(layout, PSD_LEFT_REROLL_BG[i], mouseX, mouseY)) {
				press("left_" + i);
				sendReroll(leftActions[i], 1);
				return true;
			}
		}
		if (inside(layout, PSD_HAIR1_RANDOM_BG, mouseX, mouseY)) {
			press("hair1_random"); sendHairColorReroll(false, false); return true;
		}
		if (inside(layout, PSD_HAIR1_NATURAL_BG, mouseX, mouseY)) {
			press("hair1_natural"); sendHairColorReroll(false, true); return true;
		}
		if (inside(layout, PSD_HAIR2_RANDOM_BG, mouseX, mouseY)) {
			press("hair2_random"); sendHairColorReroll(true, false); return true;
		}
		if (inside(layout, PSD_HAIR2_NATURAL_BG, mouseX, mouseY)) {
			press("hair2_natural"); sendHairColorReroll(true, true); return true;
		}
		if (inside(layout, PSD_EYE_COLOR_REROLL_BG, mouseX, mouseY)) {
			press("eye_color"); sendReroll(HumanoidCustomizationActionPayload.Action.REROLL_EYE_COLOR, 1); return true;
		}
		if (inside(layout, PSD_REIATSU_REROLL_BG, mouseX, mouseY)) {
			press("reiatsu_color"); sendReroll(HumanoidCustomizationActionPayload.Action.REROLL_REIATSU_COLOR, 1); return true;
		}
		// The swatch color is copied into the draft first, then applied to the attachment and sent
		// with the palette index.
		for (int i = 0; i < PSD_SKIN_BOXES.length; i++) {
			if (inside(layout, PSD_SKIN_BOXES[i], mouseX, mouseY)) {
				press("skin_" + i);
				HumanoidAppearanceCatalog.Rgb color = HumanoidAppearanceCatalog.SKIN_PALETTE.get(i);
				draft.skinR = color.red(); draft.skinG = color.green(); draft.skinB = color.blue();
				selectedSkinPalette = i;
				applyLocalAndSend(HumanoidCustomizationActionPayload.Action.SET_SKIN_PALETTE, i, 0, 0);
				return true;
			}
		}
		return super.mouseClicked(mouse, doubleClick);
	}

	@Override
	public boolean mouseDragged(MouseButtonEvent mouse, double dragX, double dragY) {
		if (draggingEyeHeight && mouse.button() == 0) {
			updateEyeHeight(contentLayout(), mouse.x());
			return true;
		}
		if (draggingMarkingSize && mouse.button() == 0) {
			updateMarkingSize(contentLayout(), mouse.x());
			return true;
		}
		return super.mouseDragged(mouse, dragX, dragY);
	}

	@Override
	public boolean mouseReleased(MouseButtonEvent mouse) {
		if (mouse.button() == 0) {
			boolean consumed = holdingLeftArrow || holdingRightArrow || draggingEyeHeight || draggingMarkingSize;
			holdingLeftArrow = false; holdingRightArrow = false; draggingEyeHeight = false; draggingMarkingSize = false;
			if (consumed)
				return true;
		}
		return super.mouseReleased(mouse);
	}

	@Override
	public boolean keyPressed(KeyEvent key) {
		if (pendingNavigation != NavigationTarget.NONE || transitionInputLocked(System.currentTimeMillis()))
			return true;
		if (key.key() == 256) {
			if (firstJoin)
				return true;
			leaveScreen(NavigationTarget.GAMEPLAY);
			return true;
		}
		return super.keyPressed(key);
	}

	@Override
	public boolean shouldCloseOnEsc() {
		return !firstJoin;
	}

	@Override
	public void onClose() {
		if (firstJoin)
			return;
		leaveScreen(NavigationTarget.GAMEPLAY);
	}

	@Override
	public void removed() {
		HumanoidPlayerRenderer.clearPreview(previewPlayerId, previewInstanceId);
		super.removed();
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	/**
	 * Submits only once. For the character flow it sends the close packet only when
	 * finishCreationOnce accepts; otherwise it returns with completionSent still false, so Confirm
	 * can be tried again. Other destinations just schedule closeOrReturn through tick after
	 * PRESS_MILLIS.
	 */
	public void submitFirstJoinOnce() {
		if (completionSent)
			return;
		if (returnDestination == OpenHumanoidCustomizationPayload.ReturnDestination.CHARACTER_FLOW) {
			if (!CharacterFlowClient.finishCreationOnce(""))
				return;
			completionSent = true;
			ClientPacketDistributor.sendToServer(HumanoidCustomizationActionPayload.close(session.nonce(), session.takeSequence()));
			// No timed close here; closing is left to the character flow.
			completionCloseAt = 0L;
			return;
		}
		completionSent = true;
		completionCloseAt = System.currentTimeMillis() + PRESS_MILLIS;
	}

	/**
	 * Accepts a single target while the screen is not already leaving. A layered inventory return
	 * starts the slide now and uses Long.MAX_VALUE as its due time, so only the final-frame flag
	 * can release it. Every other target becomes due after ACTION_DELAY_MILLIS.
	 */
	private void queueNavigation(NavigationTarget target) {
		if (target == null || target == NavigationTarget.NONE || returnRequested
				|| pendingNavigation != NavigationTarget.NONE)
			return;
		long now = System.currentTimeMillis();
		pendingNavigation = target;
		terminalReturnFrameExtracted = false;
		if (usesInventoryLayerPop(target, inventoryLayered) && inventoryTransition != null) {
			// Start the return slide now; navigation waits for its final frame.
			inventoryTransition.beginReturn(now);
			pendingNavigationAt = Long.MAX_VALUE;
		} else {
			pendingNavigationAt = now + ACTION_DELAY_MILLIS;
		}
	}

	/**
	 * Leaves once. It sends the close packet, then tries in turn to pop the inventory layer, to
	 * swap back to the inventory screen, and finally to close to gameplay. GAMEPLAY fails both
	 * inventory checks and always ends with a null screen.
	 */
	private void leaveScreen(NavigationTarget target) {
		if (returnRequested)
			return;
		returnRequested = true;
		pendingNavigation = NavigationTarget.NONE;
		terminalReturnFrameExtracted = false;
		ClientPacketDistributor.sendToServer(HumanoidCustomizationActionPayload.close(session.nonce(), session.takeSequence()));
		if (usesInventoryLayerPop(target, inventoryLayered)
				&& BleachInventoryClient.returnFromCustomizationLayer(inventoryReturnScreen))
			return;
		if (usesInventoryScreenReplacement(target) && BleachInventoryClient.returnFromCustomization(inventoryReturnScreen))
			return;
		if (minecraft != null)
			minecraft.gui.setScreen(null);
	}

	/**
	 * Used only for the timed first-join close. An INVENTORY destination tries the layer pop when
	 * layered and otherwise the screen swap; any other destination, or a failed return, closes the
	 * screen.
	 */
	private void closeOrReturn() {
		if (minecraft == null)
			return;
		if (returnDestination == OpenHumanoidCustomizationPayload.ReturnDestination.INVENTORY
				&& ((inventoryLayered && BleachInventoryClient.returnFromCustomizationLayer(inventoryReturnScreen))
						|| BleachInventoryClient.returnFromCustomization(inventoryReturnScreen)))
			return;
		minecraft.gui.setScreen(null);
	}

	/**
	 * Maps the pointer across the bar to 950..1000. At 30% of the width the value is 950 +
	 * round(15) = 965. Unchanged values send nothing, so a drag only sends packets when the
	 * whole-number value moves.
	 */
	private void updateEyeHeight(HumanoidCustomizationLayout layout, double mouseX) {
		HumanoidCustomizationLayout.Rect bar = layout.rect(PSD_EYE_HEIGHT_BAR);
		float normalized = (float) ((mouseX - bar.x()) / Math.max(1.0, bar.width()));
		int next = 950 + Math.round(Math.clamp(normalized, 0.0F, 1.0F) * 50.0F);
		if (next == draft.eyeHeightPermille)
			return;
		draft.eyeHeightPermille = next;
		applyLocalAndSend(HumanoidCustomizationActionPayload.Action.SET_EYE_HEIGHT, next, 0, 0);
	}

	/**
	 * Same mapping as updateEyeHeight for the marking size, with the 50 permille span held in
	 * range.
	 */
	private void updateMarkingSize(HumanoidCustomizationLayout layout, double mouseX) {
		HumanoidCustomizationLayout.Rect bar = layout.rect(PSD_MARKING_HEIGHT_BAR);
		float normalized = (float) ((mouseX - bar.x()) / Math.max(1.0, bar.width()));
		int range = 50;
		int next = 950 + Math.round(Math.clamp(normalized, 0.0F, 1.0F) * range);
		if (next == draft.markingSizePermille)
			return;
		draft.markingSizePermille = next;
		applyLocalAndSend(HumanoidCustomizationActionPayload.Action.SET_MARKING_SIZE, next, 0, 0);
	}

	/**
	 * A cost of 2 means a reroll that needs the second hair; with no second hair it is skipped.
	 * The cost itself is not sent, and all three values go out as 0.
	 */
	private void sendReroll(HumanoidCustomizationActionPayload.Action action, int cost) {
		if (cost == 2 && draft.hairType2 < 0)
			return;
		send(action, 0, 0, 0);
	}

	/**
	 * The routing picks the action and cost from the row, the mode, the Both toggle and whether a
	 * second hair exists. A null result sends nothing.
	 */
	private void sendHairColorReroll(boolean secondaryRow, boolean natural) {
		HumanoidCustomizationRouting.Reroll reroll = HumanoidCustomizationRouting.hairColor(
				secondaryRow, natural, bothHairColors, draft.hairType2 >= 0);
		if (reroll != null)
			sendReroll(reroll.action(), reroll.cost());
	}

	/**
	 * Writes the whole draft into the attachment and records the new signature before sending, so
	 * the next tick does not treat this write as an outside change.
	 */
	private void applyLocalAndSend(HumanoidCustomizationActionPayload.Action action, int primary, int secondary, int tertiary) {
		LocalPlayer player = minecraft == null ? null : minecraft.player;
		if (player != null) {
			AppearanceVariables appearance = AppearanceVariables.get(player);
			draft.applyTo(appearance);
			observedAttachmentSignature = HumanoidCustomizationDraft.signature(appearance);
		}
		send(action, primary, secondary, tertiary);
	}

	/**
	 * Every packet takes the next sequence value from the session, together with its nonce.
	 */
	private void send(HumanoidCustomizationActionPayload.Action action, int primary, int secondary, int tertiary) {
		ClientPacketDistributor.sendToServer(new HumanoidCustomizationActionPayload(
				session.nonce(), session.takeSequence(), action, primary, secondary, tertiary));
	}

	/**
	 * Checks only the swatches that are drawn, in order, and returns the first exact RGB match.
	 */
	private int matchingVisibleSkinPalette() {
		if (draft == null)
			return -1;
		for (int i = 0; i < PSD_SKIN_BOXES.length; i++) {
			HumanoidAppearanceCatalog.Rgb color = HumanoidAppearanceCatalog.SKIN_PALETTE.get(i);
			if (draft.skinR == color.red() && draft.skinG == color.green() && draft.skinB == color.blue())
				return i;
		}
		return -1;
	}

	/**
	 * Dims the button when it is disabled or no rerolls remain. The count shows "999+" above 999
	 * and 0 for negative values, muted when the row is disabled.
	 */
	private void drawReroll(GuiGraphicsExtractor graphics, HumanoidCustomizationLayout layout, String id, int[] bgRect, int[] iconRect, int[] countRect,
			boolean enabled, int mx, int my, long animationNow) {
		renderControlGroup(graphics, layout, id, bgRect, mx, my, animationNow, () -> {
			HumanoidCustomizationLayout.Rect background = layout.rect(bgRect);
			drawTexture(graphics, REROLL_BG, background, 84, 84);
			drawTexture(graphics, REROLL, layout.rect(iconRect), 40, 42);
			if (!enabled || draft.rerolls <= 0)
				graphics.fill(background.x(), background.y(), background.right(), background.bottom(), 0x99000000);
			if (countRect != null) {
				BleachCraftCustomizationFont.centered(graphics, this.font,
						draft.rerolls > 999 ? "999+" : Integer.toString(Math.max(0, draft.rerolls)),
						layout.rect(countRect), 0.72F, enabled ? 0xFFE0D4B0 : MUTED);
			}
		});
	}

	/**
	 * The color channels are clamped to 0..255 before packing, so out-of-range draft values cannot
	 * spill into neighboring bytes. A disabled box drops to alpha 0x66.
	 */
	private void drawColorBox(GuiGraphicsExtractor graphics, HumanoidCustomizationLayout layout, int[] designRect, int red, int green, int blue, boolean disabled) {
		HumanoidCustomizationLayout.Rect box = layout.rect(designRect);
		drawTexture(graphics, COLOR_BOX, box, 49, 49);
		int pad = Math.max(2, Math.round(layout.unitScale() * 4.0F));
		int alpha = disabled ? 0x66 : 0xFF;
		int color = (alpha << 24) | (Math.clamp(red, 0, 255) << 16) | (Math.clamp(green, 0, 255) << 8) | Math.clamp(blue, 0, 255);
		graphics.fill(box.x() + pad, box.y() + pad, box.right() - pad, box.bottom() - pad, color);
	}

	/**
	 * Starts the press bounce for this control and plays the UI click at pitch 1.0 and volume
	 * 0.35.
	 */
	private void press(String target) {
		pressWithoutSound(target);
		// These buttons are handled locally instead of through
		// AbstractWidget#onPress, so add the same UI click directly.
		if (minecraft != null && minecraft.getSoundManager() != null) {
			minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK.value(), 1.0F, 0.35F));
		}
	}

	/**
	 * Restarts the press animation timer even when the same control is pressed again.
	 */
	private void pressWithoutSound(String target) {
		pressedTarget = target;
		pressedAt = System.currentTimeMillis();
	}

	/**
	 * Centers the text in the scaled design rectangle in the TEXT color, forwarding the scale
	 * argument to the font helper.
	 */
	private void text(GuiGraphicsExtractor graphics, HumanoidCustomizationLayout layout, String value, int[] rect, float maxScale) {
		BleachCraftCustomizationFont.centered(graphics, this.font, value, layout.rect(rect), maxScale, TEXT);
	}

	/**
	 * Samples the whole texture (u and v at 0, region equal to the texture size) and stretches it
	 * into the rectangle.
	 */
	private void drawTexture(GuiGraphicsExtractor graphics, net.minecraft.resources.Identifier texture, HumanoidCustomizationLayout.Rect rect, int textureWidth, int textureHeight) {
		graphics.blit(RenderPipelines.GUI_TEXTURED, texture, rect.x(), rect.y(), 0.0F, 0.0F,
				rect.width(), rect.height(), textureWidth, textureHeight, textureWidth, textureHeight);
	}

	/**
	 * Rotates only the drawing around the button's center. The push and pop in finally keep the
	 * rotation from leaking into later draws.
	 */
	private void drawReturnArrow(GuiGraphicsExtractor graphics, HumanoidCustomizationLayout layout) {
		HumanoidCustomizationLayout.Rect bounds = layout.rect(PSD_RETURN);
		org.joml.Matrix3x2fStack pose = graphics.pose();
		pose.pushMatrix();
		try {
			// Keep the return button's rectangle and interaction bounds unchanged,
			// while presenting the arrow as Back in this full-screen layout.
			pose.rotateAbout(returnArrowRotationRadians(), bounds.centerX(), bounds.centerY());
			drawTexture(graphics, RETURN_ARROW, bounds, 106, 75);
		} finally {
			pose.popMatrix();
		}
	}

	/**
	 * Scales the group about its center and lifts it slightly while hovered. When the scale is
	 * exactly 1 it draws without touching the pose stack. Press age is -1 for any control other
	 * than the last pressed one.
	 */
	private void renderControlGroup(GuiGraphicsExtractor graphics, HumanoidCustomizationLayout layout, String id, int[] designBounds, int mouseX, int mouseY, long animationNow, Runnable draw) {
		HumanoidCustomizationLayout.Rect bounds = layout.rect(designBounds);
		boolean hovered = bounds.contains(mouseX, mouseY);
		long pressAge = id.equals(pressedTarget) ? animationNow - pressedAt : -1L;
		float scale = controlScale(hovered, pressAge, animationNow);
		if (scale == 1.0F) {
			draw.run();
			return;
		}
		float lift = hovered ? -Math.max(0.35F, 1.5F * layout.unitScale()) : 0.0F;
		org.joml.Matrix3x2fStack pose = graphics.pose();
		pose.pushMatrix();
		try {
			pose.translate(bounds.centerX(), bounds.centerY() + lift);
			pose.scale(scale, scale);
			pose.translate(-bounds.centerX(), -bounds.centerY());
			draw.run();
		} finally {
			pose.popMatrix();
		}
	}

	/**
	 * Hover gives a slow pulse between 1.022 and 1.030. A press multiplies the scale by a rebound
	 * that starts at 0.94. Halfway through (140 ms) the ease is 0.875, giving 0.94 + 0.0525 +
	 * 0.012 = 1.0045. At 280 ms the press ends.
	 */
	static float controlScale(boolean hovered, long pressAge, long animationNow) {
		boolean pressed = pressAge >= 0L && pressAge < PRESS_MILLIS;
		if (!hovered && !pressed)
			return 1.0F;
		// Pulse runs from 0 to 1 with a period of about 942 ms (150 times 2 pi).
		float pulse = 0.5F + 0.5F * (float) Math.sin(animationNow / 150.0);
		float scale = hovered ? 1.022F + pulse * 0.008F : 1.008F + pulse * 0.004F;
		if (pressed) {
			float progress = Math.clamp(pressAge / (float) PRESS_MILLIS, 0.0F, 1.0F);
			float rebound = cubicEaseOut(progress);
			scale *= 0.94F + rebound * 0.06F + (float) Math.sin(progress * Math.PI) * 0.012F;
		}
		return scale;
	}

	/**
	 * Each pass draws a rectangle one pixel further out, so the outline grows outward and does not
	 * cover the content.
	 */
	private static void outline(GuiGraphicsExtractor graphics, HumanoidCustomizationLayout.Rect rect, int color, int thickness) {
		for (int i = 0; i < thickness; i++) {
			graphics.outline(rect.x() - i, rect.y() - i, rect.width() + i * 2, rect.height() + i * 2, color);
		}
	}

	/**
	 * A fresh layout for the current screen size, with no slide offset.
	 */
	private HumanoidCustomizationLayout layout() {
		return new HumanoidCustomizationLayout(this.width, this.height);
	}

	/**
	 * The layout used by input, shifted by the same slide as the frame being drawn now.
	 */
	private HumanoidCustomizationLayout contentLayout() {
		return layout().translatedY(contentSlideY(System.currentTimeMillis()));
	}

	private int openSlideY(long now) {
		return entranceSlideY(now - openedAt);
	}

	/**
	 * Layered screens take their offset from the inventory transition, which during a return can
	 * reach a full screen height. Standalone screens use the entrance slide.
	 */
	private int contentSlideY(long now) {
		if (inventoryLayered && inventoryTransition != null) {
			return inventoryTransition.customizationOffsetY(now, this.height);
		}
		return openSlideY(now);
	}

	/**
	 * Eases from 42 pixels at open to 0 at 520 ms and stays at 0 afterwards.
	 */
	static int entranceSlideY(long elapsedMillis) {
		float progress = slideProgress(elapsedMillis);
		return Math.round((1.0F - cubicEaseOut(progress)) * ENTRANCE_SLIDE_PIXELS);
	}

	private static float slideProgress(long elapsedMillis) {
		return Math.clamp(elapsedMillis / (float) ENTRANCE_MILLIS, 0.0F, 1.0F);
	}

	/**
	 * Cubic ease-out with the input clamped to 0..1. For example, 0.5 becomes 1 - 0.125 = 0.875.
	 */
	private static float cubicEaseOut(float progress) {
		float clamped = Math.clamp(progress, 0.0F, 1.0F);
		float inverse = 1.0F - clamped;
		return 1.0F - inverse * inverse * inverse;
	}

	/**
	 * Only the layered entrance locks input; the standalone slide and the return slide do not.
	 */
	private boolean transitionInputLocked(long now) {
		return inventoryLayered && inventoryTransition != null && inventoryTransition.isEntering(now);
	}

	/**
	 * Lowers the preview by a share of the clip height, bounded by the free
	 * space below the model plus the bottom padding.
	 */
	static int previewVerticalDrop(
			int clipHeight,
			int modelScale,
			float boundingBoxHeight,
			int bottomPad
	) {
		// Negative inputs are clamped and the scale is at least 1. Example: clip 600, scale 200,
		// box 1.8 and pad 40 request 120 against floor((600 - 360) / 2 + 40) = 160, giving 120.
		// With a box of 2.8 the room is 60, so 60 is used.
		int safeClipHeight = Math.max(0, clipHeight);
		int safeModelScale = Math.max(1, modelScale);
		float safeHeight = Math.max(0.0F, boundingBoxHeight);
		int requestedDrop = Math.round(safeClipHeight * PREVIEW_VERTICAL_DROP_RATIO);
		int availableDrop = Math.max(0, (int) Math.floor(
				(safeClipHeight - safeModelScale * safeHeight) / 2.0F + Math.max(0, bottomPad)));
		return Math.min(requestedDrop, availableDrop);
	}

	private static boolean inside(HumanoidCustomizationLayout layout, int[] rect, double mouseX, double mouseY) {
		return layout.rect(rect).contains(mouseX, mouseY);
	}

	/**
	 * NONE marks that nothing is queued. GAMEPLAY closes the screen, and INVENTORY goes back to
	 * the inventory layer or screen.
	 */
	enum NavigationTarget {
		NONE,
		GAMEPLAY,
		INVENTORY
	}

	/**
	 * Maps the exit and return control ids to their targets; any other id gives NONE, which
	 * queueNavigation ignores.
	 */
	static NavigationTarget navigationTargetForControl(String controlId) {
		if ("return".equals(controlId))
			return NavigationTarget.INVENTORY;
		if ("exit".equals(controlId))
			return NavigationTarget.GAMEPLAY;
		return NavigationTarget.NONE;
	}

	/**
	 * Any inventory target may fall back to swapping back to the inventory screen.
	 */
	static boolean usesInventoryScreenReplacement(NavigationTarget target) {
		return target == NavigationTarget.INVENTORY;
	}

	/**
	 * Only layered screens pop back to the inventory, and only for the INVENTORY target.
	 */
	static boolean usesInventoryLayerPop(NavigationTarget target, boolean inventoryLayered) {
		return inventoryLayered && target == NavigationTarget.INVENTORY;
	}

	/**
	 * Exposes the return button's design-space y coordinate.
	 */
	static int returnControlDesignY() {
		return PSD_RETURN[1];
	}

	/** Half turn, so the arrow points back. */
	static float returnArrowRotationRadians() {
		return RETURN_ARROW_ROTATION_RADIANS;
	}

	/**
	 * Layered inventory returns are released only by the final-frame flag, whatever the time.
	 * Every other target is released by time.
	 */
	static boolean navigationReady(
			NavigationTarget target,
			long now,
			long pendingAt,
			boolean inventoryLayered,
			boolean terminalFrameExtracted
	) {
		if (target == null || target == NavigationTarget.NONE)
			return false;
		if (usesInventoryLayerPop(target, inventoryLayered))
			return terminalFrameExtracted;
		return now >= pendingAt;
	}
}
