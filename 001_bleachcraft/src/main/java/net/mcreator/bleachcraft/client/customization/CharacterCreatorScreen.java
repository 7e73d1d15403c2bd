package net.mcreator.bleachcraft.client.customization;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleToIntFunction;
import java.util.function.IntConsumer;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.client.characterflow.CharacterFlowClient;
import net.mcreator.bleachcraft.client.characterflow.CharacterSelectFog;
import net.mcreator.bleachcraft.client.characterflow.CharacterSelectLayout;
import net.mcreator.bleachcraft.client.characterflow.CharacterSelectType;
import net.mcreator.bleachcraft.client.hud.BleachHudPipelines;
import net.mcreator.bleachcraft.client.inventory.BleachInventoryClient;
import net.mcreator.bleachcraft.client.inventory.BleachInventoryScreen;
import net.mcreator.bleachcraft.client.render.player.HumanoidPlayerRenderer;
import net.mcreator.bleachcraft.client.weaponeditor.WeaponEditorLayout;
import net.mcreator.bleachcraft.client.weaponeditor.WeaponPreviewPictureInPicture;
import net.mcreator.bleachcraft.customization.HumanoidAppearanceCatalog;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.data.SheatheRegistry;
import net.mcreator.bleachcraft.data.reiatsu.ReiatsuColor;
import net.mcreator.bleachcraft.inventory.BleachInventoryClientState;
import net.mcreator.bleachcraft.inventory.BleachInventoryService;
import net.mcreator.bleachcraft.inventory.WeaponEditorSnapshot;
import net.mcreator.bleachcraft.network.BleachInventoryActionPayload;
import net.mcreator.bleachcraft.network.HumanoidCustomizationActionPayload;
import net.mcreator.bleachcraft.network.OpenHumanoidCustomizationPayload;
import net.mcreator.bleachcraft.zanpakuto.CustomZanpakutoData;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fStack;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Drawing is split into strata: the ground and preview first, then the card art, then the ribbon
 * and controls, and finally slider thumbs and selection brackets above the controls.
 */
public final class CharacterCreatorScreen extends Screen {

	/**
	 * Outer margin in GUI pixels. It is also the card's left x and the footer button's left x, and
	 * it is counted twice in the preview's left edge (panelWidth + 2 × MARGIN).
	 */
	private static final int MARGIN = 10;
	private static final int GAP = 6;
	/**
	 * Share of the screen width given to the card, which never drops below MIN_PANEL_WIDTH: a
	 * 480-wide screen gives 480 × 40 / 100 = 192, so the 210 minimum is used instead.
	 */
	private static final int PANEL_PERCENT = 40;
	private static final int MIN_PANEL_WIDTH = 210;
	private static final int TILE_COLUMNS = 0;
	/**
	 * Target tile edge in framebuffer pixels. resolveType divides it by the GUI scale, so at scale
	 * 2 a tile aims for 56 GUI pixels, with a floor of 24.
	 */
	private static final int TILE_REAL_PIXELS = 112;
	/**
	 * Inner card padding in GUI pixels; CreatorArt receives it converted to real pixels.
	 */
	private static final int CARD_PADDING = 12;
	// Cap on option tile previews rendered per frame.
	private static final int MAX_TILE_PREVIEWS = 32;
	/**
	 * Width of the keys in the view island. drawViewButtons skips the island when this width would
	 * push it onto the left margin.
	 */
	private static final int VIEW_BUTTON_WIDTH = 62;
	private static final float TEXT_SCALE = 0.9f;
	private static final float TITLE_SCALE = 1.20f;
	/**
	 * Fraction of the available height a model fills at zoom 1, shared by the main preview and the
	 * option tiles.
	 */
	private static final float FILL = 0.36f;
	/**
	 * Largest model scale passed to the picture-in-picture state. Any larger wanted size is
	 * reached through the separate zoom or magnify factor.
	 */
	private static final int MAX_MODEL_SCALE = 280;
	/**
	 * Delay before a first-join confirm outside the character flow closes the screen; tick()
	 * performs the close once it has passed.
	 */
	private static final long CONFIRM_MILLIS = 220L;
	/**
	 * Delay before the screen closes itself after a first-join confirm that handed off to the
	 * character flow.
	 */
	private static final long FLOW_HANDOFF_GRACE_MILLIS = 2000L;
	// Preset colors offered for metallic weapon parts.
	private static final List<Integer> METALLIC_SWATCHES = List.of(0xD8DEE6, 0xA9B2BC, 0x7C858F, 0x565E68, 0x2E343B,
			0xC9A227, 0xB87333, 0x9C7A4A, 0x6E7B8B, 0xE8E4D9);
	/**
	 * Key sprites for the rest, hover, pressed and selected states, shared by drawKey and drawTab.
	 */
	private static final Identifier KEY_REST = creatorSprite("key_rest");
	private static final Identifier KEY_HOVER = creatorSprite("key_hover");
	private static final Identifier KEY_DOWN = creatorSprite("key_down");
	private static final Identifier KEY_SELECTED = creatorSprite("key_selected");

	private static final Identifier ISLAND = creatorSprite("island");
	private static final Identifier ISLAND_SEAL = creatorSprite("island_seal");
	private static final Identifier REISHI_THREAD = creatorSprite("reishi_thread");
	private static final Identifier SELECTION_BRACKETS = creatorSprite("selection_brackets");
	private static final Identifier WELL = creatorSprite("well");
	/**
	 * ARGB caption colours for keys; the selected colour sits on the selected key sprite.
	 */
	private static final int KEY_TEXT_REST = 0xFFB7BEC9;
	private static final int KEY_TEXT_HOVER = 0xFFEEF1F5;
	private static final int KEY_TEXT_SELECTED = 0xFF0A0C11;
	// Ticks per step of the selection bracket pulse.
	private static final int SELECTION_STEP_TICKS = 15;
	/**
	 * When set, the footer offers Confirm instead of Done, and both Escape and onClose leave the
	 * screen open.
	 */
	private final boolean firstJoin;
	/**
	 * Never null: a null argument is stored as NONE.
	 */
	private final OpenHumanoidCustomizationPayload.ReturnDestination returnDestination;
	/**
	 * Supplies the nonce and the sequence numbers stamped on every appearance payload, including
	 * the close message.
	 */
	private final HumanoidCustomizationSession session;
	/**
	 * Id of the main preview. Tile previews use this id plus 1 up to MAX_TILE_PREVIEWS, and
	 * removed() clears every one of them.
	 */
	private final long previewInstanceId;
	private final BleachInventoryScreen inventoryReturnScreen;
	private final boolean inventoryLayered;
	/**
	 * Asks init to start on the weapon category when the race has one.
	 */
	private final boolean openOnWeapon;
	// Cleared at the start of every frame and refilled by whatever was actually
	// drawn this frame — clicks dispatch against the last rendered layout.
	private final List<Hit> hits = new ArrayList<>();
	/**
	 * Slider bars recorded during the last frame. mouseClicked checks them before hits, so a press
	 * on a bar starts a drag.
	 */
	private final List<Drag> drags = new ArrayList<>();
	// Slider thumbs from the card pass, drawn in a later stratum over the card controls.
	private final List<HumanoidCustomizationLayout.Rect> handles = new ArrayList<>();
	// Same late-stratum treatment for the selection brackets.
	private final List<Selection> selections = new ArrayList<>();
	/**
	 * Client ticks since opening; these drive the selection bracket pulse.
	 */
	private int ticks;
	/**
	 * True from a left press until release, so drawKey and drawTab can show the hovered key
	 * pressed.
	 */
	private boolean pointerHeld;
	/**
	 * Working copy of the appearance edited by the controls. It stays null until init, and most
	 * drawing and input paths check for that.
	 */
	private HumanoidCustomizationDraft draft;
	/**
	 * Appearance signature last seen in tick or last written by applyLocalAndSend. A different
	 * value in tick means the appearance changed outside this screen.
	 */
	private long observedAttachmentSignature;
	/**
	 * Player race, re-read every tick. It decides which categories and tabs exist and which weapon
	 * options are listed.
	 */
	private String race = "";
	private CustomizationSections.Tab tab = CustomizationSections.Tab.GENDER;
	/**
	 * Framing chosen with a view key; null means the tab's own framing. selectTab clears it on a
	 * real tab change.
	 */
	private CustomizationSections.Framing viewOverride;
	/**
	 * Slider captured by the current press. Drags feed it until release, even when the pointer
	 * leaves the bar.
	 */
	private Drag activeDrag;
	/**
	 * Visible content area of the card from the last drawPanel. reachable() and mouseScrolled test
	 * against it.
	 */
	private HumanoidCustomizationLayout.Rect cardContent = new HumanoidCustomizationLayout.Rect(0, 0, 0, 0);
	/**
	 * Scroll offset into the card content, kept within 0 to cardScrollMax.
	 */
	private int cardScroll;
	/**
	 * Largest scroll offset, computed after each layout pass. Zero means the content fits and
	 * wheel input passes through.
	 */
	private int cardScrollMax;
	// Which accumulator hits/drags land in: card controls are recorded in
	// scrolled space and must stay inert outside the card's scissor.
	private boolean buildingCard;
	/**
	 * Set by a press that hit no control; drags then turn the model or weapon until release.
	 */
	private boolean rotating;
	/**
	 * Toggled by the Spin keys; while set, extractRenderState turns the weapon or the model by 45
	 * degrees per second.
	 */
	private boolean spinning;
	/**
	 * Player id captured in init, so removed() can clear the previews registered under it.
	 */
	private UUID previewPlayerId;
	/**
	 * Tile previews submitted so far this frame; capped by MAX_TILE_PREVIEWS.
	 */
	private int tilePreviewsUsed;
	// Per-frame counters for tile grids and art-backed slider tracks.
	private int gridsDrawn;
	private int tracksDrawn;
	/**
	 * Yaw used to pose the main preview. It starts at 180, the value faceCamera gives the tiles,
	 * and grows with horizontal drags and spinning.
	 */
	private float modelRotationYaw = 180f;
	// Weapon viewport turntable angles.
	private float weaponSpin;
	private float weaponPitch;
	/**
	 * Current eased framing. Each frame moves it toward framing()'s target at rate 7 per second.
	 */
	private float framingZoom = CustomizationSections.Framing.BODY.zoom();
	private float framingFocus = CustomizationSections.Framing.BODY.focus();
	/**
	 * Wall-clock time of the previous frame; 0 until the first frame.
	 */
	private long lastFrameAt;
	/**
	 * Set once a first-join confirm has been accepted, so later presses do nothing and the key
	 * reads "Confirming...".
	 */
	private boolean completionSent;
	/**
	 * Wall-clock deadline at which tick() closes the screen after a confirm; 0 means no close is
	 * pending.
	 */
	private long completionCloseAt;
	/**
	 * Set when leaveScreen starts, so a second close request or timer does nothing.
	 */
	private boolean leaving;
	// Release tier under edit in the weapon tabs.
	private String weaponTier = "sealed";
	/**
	 * Message shown under the weapon controls. It is set through setWeaponStatus and cleared when
	 * the tab changes.
	 */
	private String weaponStatus = "";
	/**
	 * Text scales and control heights below are recomputed by resolveType from the window; these
	 * values only cover the time before init.
	 */
	private float guiScale = 1f;
	private float titleScale = 0.5f;
	private float tabScale = 0.5f;
	private float bodyScale = 0.5f;
	private float noteScale = 0.5f;
	private float controlScale = 0.5f;
	private int tabHeight = 18;
	private int subTabHeight = 15;
	private int buttonHeight = 18;
	private int labelHeight = 11;
	private int sliderHeight = 10;
	private int tileSize = 37;
	// Ground and card art, sized in real framebuffer pixels.
	private CreatorArt art;
	/**
	 * Animated fog layer over the ground, opened lazily by drawGround and closed in removed().
	 */
	private CharacterSelectFog fog;
	/**
	 * Fog animation clock in seconds, advanced by frame time scaled by the panorama speed option.
	 */
	private float fogTime;

	/**
	 * Stores the open request; the draft, race and tab are only read from the player later, in
	 * init.
	 */
	public CharacterCreatorScreen(boolean firstJoin, OpenHumanoidCustomizationPayload.ReturnDestination returnDestination, long sessionNonce, BleachInventoryScreen inventoryReturnScreen, boolean inventoryLayered, boolean openOnWeapon) {
		super(Component.literal("Character Creator"));
		this.firstJoin = firstJoin;
		// A null destination becomes NONE, so leaveScreen's comparison needs no null check.
		this.returnDestination = returnDestination == null ? OpenHumanoidCustomizationPayload.ReturnDestination.NONE : returnDestination;
		this.session = new HumanoidCustomizationSession(sessionNonce);
		// Mixes the nonce with a rotated nanosecond clock, so screens opened with the same nonce
		// at different moments get different preview ids.
		this.previewInstanceId = sessionNonce ^ Long.rotateLeft(System.nanoTime(), 17);
		this.inventoryReturnScreen = inventoryReturnScreen;
		this.inventoryLayered = inventoryLayered;
		this.openOnWeapon = openOnWeapon;
	}

	/**
	 * Runs when the screen opens and again on resize. It rebuilds the draft from the live
	 * appearance, picks the starting tab and snaps the framing.
	 */
	@Override
	protected void init() {
		LocalPlayer player = minecraft == null ? null : minecraft.player;
		AppearanceVariables appearance = player == null ? null : AppearanceVariables.get(player);
		// Starts the draft from the player's current appearance. Edits were already written to
		// that appearance by applyLocalAndSend, so a re-init after a resize keeps them.
		draft = HumanoidCustomizationDraft.from(appearance);
		// A missing appearance gives signature 0, so the first tick with a real appearance
		// refreshes the draft.
		observedAttachmentSignature = appearance == null ? 0L : HumanoidCustomizationDraft.signature(appearance);
		previewPlayerId = player == null ? null : player.getUUID();
		race = readRace(player);
		// When asked to open on the weapon and the race has a weapon section, the first tab of the
		// last category is picked. reconcile then corrects a tab the race does not offer.
		if (openOnWeapon && CustomizationSections.hasWeaponSection(race))
			tab = CustomizationSections.forRace(race).getLast().tabs().getFirst();
		tab = CustomizationSections.reconcile(race, tab);
		// Requests weapon editor state right away, so the weapon tabs have snapshot data when
		// first shown.
		requestWeaponSync();
		// Start at the target framing instead of easing in from the default.
		framingZoom = framing().zoom();
		framingFocus = framing().focus();
		// Sizes depend on the window's GUI scale, so they are resolved after everything else in
		// init.
		resolveType();
	}

	private void resolveType() {
		// Cached glyph advances are dropped before the text scales change.
		CharacterSelectType.invalidateAdvances();
		guiScale = minecraft == null ? 1f : minecraft.getWindow().getGuiScale();
		// Text scales derive from the real framebuffer width, each paired with a lower and upper
		// bound: a 1600-pixel window passes 0.0145 × 1600 = 23.2 for titles and tabs, with bounds
		// 15 and 25.
		float realWidth = width * guiScale;
		titleScale = CharacterSelectLayout.type(0.0145f * realWidth, 15f, 25f, guiScale);
		tabScale = CharacterSelectLayout.type(0.0145f * realWidth, 15f, 25f, guiScale);
		bodyScale = CharacterSelectLayout.type(0.0115f * realWidth, 15f, 21f, guiScale);
		noteScale = CharacterSelectLayout.type(0.0120f * realWidth, 15f, 21f, guiScale);
		controlScale = CharacterSelectLayout.type(0.0082f * realWidth, 13f, 16f, guiScale);
		// Minimum clickable height, 26 real pixels, expressed in GUI pixels: at scale 2 that is
		// 13, so the 18 floor wins; at scale 1 it is 26 and wins.
		int minimumTarget = Math.round(26f / guiScale);
		// Each height is the larger of its fixed floor, the touch minimum where applied, and the
		// scaled text line plus padding.
		labelHeight = Math.max(11, CharacterSelectType.lineHeight(bodyScale) + 3);
		buttonHeight = Math.max(Math.max(18, minimumTarget), CharacterSelectType.lineHeight(controlScale) + 8);
		tabHeight = Math.max(Math.max(18, minimumTarget), CharacterSelectType.lineHeight(tabScale) + 8);
		subTabHeight = Math.max(Math.max(15, minimumTarget), CharacterSelectType.lineHeight(bodyScale) + 7);
		// 15 real pixels tall, but never below 10 GUI pixels.
		sliderHeight = Math.max(10, Math.round(15f / guiScale));
		// Tile edge from TILE_REAL_PIXELS, at least 24: at scale 4 that is 28.
		tileSize = Math.max(24, Math.round(TILE_REAL_PIXELS / guiScale));
	}

	/**
	 * Returning false keeps the game running behind the screen, so ticks and server updates keep
	 * arriving.
	 */
	@Override
	public boolean isPauseScreen() {
		return false;
	}

	/**
	 * Runs each client tick. It closes a confirmed screen once its deadline passes, then folds
	 * outside appearance changes into the draft and re-reads the race.
	 */
	@Override
	public void tick() {
		ticks++;
		long now = System.currentTimeMillis();
		// The deadline is zeroed before leaving, so the close fires only once.
		if (completionSent && completionCloseAt > 0L && now >= completionCloseAt) {
			completionCloseAt = 0L;
			leaveScreen();
			return;
		}
		LocalPlayer player = minecraft == null ? null : minecraft.player;
		AppearanceVariables appearance = player == null ? null : AppearanceVariables.get(player);
		// Without a player appearance or a draft there is nothing to reconcile.
		if (appearance == null || draft == null)
			return;
		// A changed signature means the appearance was altered by something other than this
		// screen's own writes (applyLocalAndSend records those), so the draft is refreshed from
		// it.
		long signature = HumanoidCustomizationDraft.signature(appearance);
		if (signature != observedAttachmentSignature) {
			observedAttachmentSignature = signature;
			draft.refreshFrom(appearance);
		}
		// Race can change while the screen is open; reconcile moves the tab off any tab the new
		// race lacks.
		race = readRace(player);
		tab = CustomizationSections.reconcile(race, tab);
	}

	@Override
	public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
		// Intentionally empty: the screen paints its own ground.
	}

	/**
	 * Builds one full frame: time step, easing and spin, reset of the per-frame lists, then the
	 * strata from ground to controls.
	 */
	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
		long now = System.currentTimeMillis();
		// Elapsed seconds since the last frame. The first frame assumes 0.05 s, and a clock that
		// moved backwards gives 0.
		float seconds = lastFrameAt == 0L ? 0.05f : Math.max(0f, (now - lastFrameAt) / 1000f);
		lastFrameAt = now;
		// Ease the framing toward its target using real elapsed seconds.
		CustomizationSections.Framing target = framing();
		framingZoom = CustomizationPalette.ease(framingZoom, target.zoom(), seconds, 7f);
		framingFocus = CustomizationPalette.ease(framingFocus, target.focus(), seconds, 7f);
		if (spinning) {
			// Spin turns the weapon on weapon tabs and the character otherwise.
			if (showsWeaponViewport())
				weaponSpin += seconds * 45f;
			else
				modelRotationYaw += seconds * 45f;
		}
		// Hits, drags and the per-frame counters are rebuilt by the drawing below; input between
		// frames uses the lists from the last completed frame.
		hits.clear();
		drags.clear();
		tilePreviewsUsed = 0;
		gridsDrawn = 0;
		tracksDrawn = 0;
		// Lets the tile texture cache start a new frame before any tile is submitted.
		CachedTilePictureInPicture.beginFrame();
		// Card width: 40% of the screen, at least MIN_PANEL_WIDTH.
		int panelWidth = Math.max(MIN_PANEL_WIDTH, (width * PANEL_PERCENT) / 100);
		int bandBottom = topBandBottom();
		HumanoidCustomizationLayout.Rect card = cardRect(panelWidth, bandBottom + GAP);
		// CreatorArt gets the window and card sizes in real pixels, plus the real-pixel padding,
		// and returns the art to reuse or replace.
		art = CreatorArt.ensure(art, realWidth(), realHeight(),
				Math.round(card.width() * guiScale), Math.round(card.height() * guiScale),
				Math.round(CARD_PADDING * guiScale));
		// The ground and the preview sit in their own stratum below the GUI controls.
		graphics.nextStratum();
		drawGround(graphics, seconds);
		// Weapon tabs show a turntable for the equipped weapon instead of the character.
		if (showsWeaponViewport())
			renderWeaponViewport(graphics, panelWidth);
		else
			renderPreview(graphics, panelWidth);
		graphics.nextStratum();
		// Without a draft only the ground and preview are drawn, and mouseClicked ignores left
		// presses.
		if (draft != null) {
			drawCardArt(graphics, card);
			graphics.nextStratum();
			drawTopBand(graphics, bandBottom);
			// drawRibbon returns the y where the sub-tab row starts.
			drawSubTabs(graphics, drawRibbon(graphics, MARGIN, mouseX, mouseY), mouseX, mouseY);
			drawPanel(graphics, card, mouseX, mouseY);
			drawViewButtons(graphics, card.y(), mouseX, mouseY);
			drawFooter(graphics, panelWidth, mouseX, mouseY);
		}
		// Lets the base screen draw its own renderables last.
		super.extractRenderState(graphics, mouseX, mouseY, delta);
	}

	/**
	 * Window width in real pixels, at least 1 so art and fog sizes are never zero.
	 */
	private int realWidth() {
		return Math.max(1, Math.round(width * guiScale));
	}

	private int realHeight() {
		return Math.max(1, Math.round(height * guiScale));
	}

	/**
	 * Paints the backdrop: the art field or a flat fill, then the additive fog layer scaled up
	 * over it.
	 */
	private void drawGround(GuiGraphicsExtractor graphics, float seconds) {
		if (art == null)
			graphics.fill(0, 0, width, height, 0xFF0B0D14);
		else
			art.drawField(graphics, guiScale);
		// Opens the fog at the real window size, or keeps the existing one; null means it could
		// not be opened and only the field is shown.
		fog = CharacterSelectFog.ensureOpen(fog, realWidth(), realHeight(), "creator_fog");
		if (fog == null)
			return;
		// The fog animation follows the panorama speed option.
		double speed = minecraft == null ? 1.0 : minecraft.options.panoramaSpeed().get();
		// A negative speed option counts as 0, which holds the fog still.
		fogTime += seconds * (float) Math.max(0.0, speed);
		fog.advanceOpen(System.nanoTime(), fogTime);
		// The blit is scaled by 6 / guiScale, e.g. 2 at GUI scale 3; the divisor is at least 1.
		float scale = 6f / Math.max(1f, guiScale);
		Matrix3x2fStack pose = graphics.pose();
		pose.pushMatrix();
		try {
			pose.scale(scale, scale);
			graphics.blit(BleachHudPipelines.GUI_TEXTURED_ADDITIVE, fog.id(), 0, 0,
					0f, 0f, fog.width(), fog.height(), fog.width(), fog.height());
		} finally {
			pose.popMatrix();
		}
	}

	/**
	 * Bottom of the top band: margin, tab row and half a gap, a sub-tab row only when the current
	 * category has more than one tab, then 2 more. With tabHeight 18 and no sub-tabs that is 10 +
	 * 18 + 3 + 2 = 33.
	 */
	private int topBandBottom() {
		int bottom = MARGIN + tabHeight + GAP / 2;
		if (CustomizationSections.categoryOf(race, tab).tabs().size() > 1)
			bottom += subTabHeight + GAP / 2;
		return bottom + 2;
	}

	/**
	 * Card rectangle from the band bottom down to just above the footer.
	 */
	private HumanoidCustomizationLayout.Rect cardRect(int panelWidth, int top) {
		// The card ends above the footer band.
		int bottom = height - MARGIN - buttonHeight - 12;
		// The card is at least 60 tall, even when that reaches into the footer on a very short
		// window.
		return new HumanoidCustomizationLayout.Rect(MARGIN, top, panelWidth, Math.max(60, bottom - top));
	}

	/**
	 * Without art, a flat translucent fill stands in behind the card content.
	 */
	private void drawCardArt(GuiGraphicsExtractor graphics, HumanoidCustomizationLayout.Rect card) {
		if (art == null) {
			graphics.fill(card.x(), card.y(), card.right(), card.bottom(), 0xEB0A0C11);
			return;
		}
		art.drawCard(graphics, card.x(), card.y(), guiScale);
	}

	/**
	 * Washes the top band in two bands: the tab row from dark to mid, and any sub-tab row from mid
	 * to light, closed by a one-pixel rule.
	 */
	private void drawTopBand(GuiGraphicsExtractor graphics, int bottom) {
		// The ribbon band is a translucent wash over the field and preview.
		int split = MARGIN + tabHeight + GAP / 2;
		CreatorArt.wash(graphics, 0, 0, width, Math.min(split, bottom), CustomizationPalette.BAND_DARK, CustomizationPalette.BAND_MID);
		if (bottom > split)
			CreatorArt.wash(graphics, 0, split, width, bottom, CustomizationPalette.BAND_MID, CustomizationPalette.BAND_LIGHT);
		graphics.fill(0, bottom, width, bottom + 1, CustomizationPalette.BAND_RULE);
	}

	/**
	 * Draws the category ribbon centred across the screen and returns the bottom of the row.
	 */
	private int drawRibbon(GuiGraphicsExtractor graphics, int top, int mouseX, int mouseY) {
		List<CustomizationSections.Category> categories = CustomizationSections.forRace(race);
		String activeId = CustomizationSections.categoryOf(race, tab).id();
		// The total starts at minus half a gap because the loop adds half a gap after every tab,
		// one more than lies between them. The row is centred but never starts left of MARGIN.
		int total = -GAP / 2;
		for (CustomizationSections.Category category : categories)
			total += tabWidth(category.label(), tabScale) + GAP / 2;
		int x = Math.max(MARGIN, (width - total) / 2);
		for (CustomizationSections.Category category : categories) {
			HumanoidCustomizationLayout.Rect bounds = new HumanoidCustomizationLayout.Rect(x, top, tabWidth(category.label(), tabScale), tabHeight);
			drawTab(graphics, bounds, category.label(), category.id().equals(activeId), bounds.contains(mouseX, mouseY), tabScale);
			CustomizationSections.Tab first = category.tabs().getFirst();
			// A category tab jumps to that category's first tab.
			addHit(bounds, () -> selectTab(first));
			x += bounds.width() + GAP / 2;
		}
		return top + tabHeight + GAP / 2;
	}

	/**
	 * Draws the tabs of the current category in a centred row and returns the y below it.
	 */
	private int drawSubTabs(GuiGraphicsExtractor graphics, int top, int mouseX, int mouseY) {
		List<CustomizationSections.Tab> tabs = CustomizationSections.categoryOf(race, tab).tabs();
		// A single-tab category has no sub-row and returns top unchanged, matching topBandBottom.
		if (tabs.size() <= 1)
			return top;
		int total = -GAP / 2;
		for (CustomizationSections.Tab entry : tabs)
			total += tabWidth(entry.title(), bodyScale) + GAP / 2;
		int x = Math.max(MARGIN, (width - total) / 2);
		for (CustomizationSections.Tab entry : tabs) {
			HumanoidCustomizationLayout.Rect bounds = new HumanoidCustomizationLayout.Rect(x, top, tabWidth(entry.title(), bodyScale), subTabHeight);
			// Tabs are enum constants, so identity marks the active one.
			drawTab(graphics, bounds, entry.title(), entry == tab, bounds.contains(mouseX, mouseY), bodyScale);
			addHit(bounds, () -> selectTab(entry));
			x += bounds.width() + GAP / 2;
		}
		return top + subTabHeight + GAP / 2;
	}

	/**
	 * Draws the card's title and rule, lays out the tab's controls in a scrolled, scissored area,
	 * then draws the late thumbs and brackets and updates the scroll range.
	 */
	private void drawPanel(GuiGraphicsExtractor graphics, HumanoidCustomizationLayout.Rect card, int mouseX, int mouseY) {
		int inset = CARD_PADDING;
		int titleHeight = CharacterSelectType.lineHeight(titleScale);
		HumanoidCustomizationLayout.Rect title = new HumanoidCustomizationLayout.Rect(
				card.x() + inset, card.y() + inset / 2 + 2, card.width() - inset * 2, titleHeight);
		left(graphics, tab.title(), title, TITLE_SCALE, CustomizationPalette.OFFWHITE);
		int ruleY = title.bottom() + 4;
		CreatorArt.fadingRule(graphics, card.x() + inset, ruleY, card.right() - inset, 1, CustomizationPalette.HAIRLINE, 0.7f);
		// The content area starts below the title rule and ends 10 above the card bottom, at least
		// 1 tall.
		cardContent = new HumanoidCustomizationLayout.Rect(card.x() + inset, ruleY + GAP + 2,
				card.width() - inset * 2, Math.max(1, card.bottom() - 10 - (ruleY + GAP + 2)));
		// The cursor starts cardScroll above the content top, so controls are laid out directly in
		// scrolled space.
		Flow flow = new Flow(cardContent.x(), cardContent.y() - cardScroll,
				cardContent.width(), cardContent.bottom() + cardScroll);
		// The clip is widened by the selection bracket travel so brackets can
		// reach past their tiles.
		int slack = selectionSlack();
		// Only the top and sides get slack; the bottom edge stays at the content bottom.
		graphics.enableScissor(cardContent.x() - slack, cardContent.y() - slack,
				cardContent.right() + slack, cardContent.bottom());
		// While set, addHit and slider record their rectangles as clipped to the card. The finally
		// block resets it and removes the scissor even if a control throws.
		buildingCard = true;
		// Thumbs and brackets are collected fresh while the controls are built.
		handles.clear();
		selections.clear();
		try {
			buildControls(graphics, flow, mouseX, mouseY);
		} finally {
			buildingCard = false;
			graphics.disableScissor();
		}
		// Slider thumbs and selection brackets are drawn one stratum above the
		// card controls.
		if (!handles.isEmpty() || !selections.isEmpty()) {
			// The late stratum reuses the same widened clip, so thumbs and brackets of
			// scrolled-away controls stay hidden.
			graphics.nextStratum();
			graphics.enableScissor(cardContent.x() - slack, cardContent.y() - slack,
					cardContent.right() + slack, cardContent.bottom());
			try {
				for (Selection selection : selections)
					drawSelection(graphics, selection);
				for (HumanoidCustomizationLayout.Rect handle : handles) {
					// Each thumb is a dark frame one pixel larger around a light core.
					graphics.fill(handle.x() - 1, handle.y() - 2, handle.right() + 1, handle.bottom() + 2, CustomizationPalette.INK);
					graphics.fill(handle.x(), handle.y() - 1, handle.right(), handle.bottom() + 1, KEY_TEXT_HOVER);
				}
			} finally {
				graphics.disableScissor();
			}
		}
		// flow.y ends past the last control, so adding back cardScroll gives the unscrolled
		// content height; 600 of content in a 400 area allows 200 of scroll.
		int contentHeight = flow.y + cardScroll - cardContent.y();
		cardScrollMax = Math.max(0, contentHeight - cardContent.height());
		// Re-clamping keeps the offset valid when the content shrinks, for example after a switch
		// to a shorter tab.
		cardScroll = Math.clamp(cardScroll, 0, cardScrollMax);
		if (cardScrollMax > 0)
			drawScrollBar(graphics, card, contentHeight);
	}

	/**
	 * Thin scroll bar at the card's right edge, spanning the content area.
	 */
	private void drawScrollBar(GuiGraphicsExtractor graphics, HumanoidCustomizationLayout.Rect card, int contentHeight) {
		int x = card.right() - 5;
		HumanoidCustomizationLayout.Rect track = new HumanoidCustomizationLayout.Rect(
				x, cardContent.y(), 2, cardContent.height());
		graphics.fill(track.x(), track.y(), track.right(), track.bottom(), CustomizationPalette.HAIRLINE);
		// The thumb length matches the visible share, at least 12: a 400 track over 800 of content
		// gives 200.
		int thumbHeight = Math.max(12, Math.round(track.height() * ((float) cardContent.height() / contentHeight)));
		int travel = track.height() - thumbHeight;
		// The thumb travels the leftover track in proportion to the scroll: at half scroll it sits
		// half way.
		int offset = cardScrollMax == 0 ? 0 : Math.round(travel * ((float) cardScroll / cardScrollMax));
		graphics.fill(track.x(), track.y() + offset, track.right(), track.y() + offset + thumbHeight, KEY_TEXT_REST);
	}

	/**
	 * Lays out the current tab's controls from top to bottom with the flow. Every weapon tab
	 * shares buildWeaponControls.
	 */
	private void buildControls(GuiGraphicsExtractor graphics, Flow flow, int mouseX, int mouseY) {
		switch (tab) {
			case GENDER -> {
				label(graphics, flow, "Gender", draft.female ? "Female" : "Male");
				// Tile value 1 is Female and 0 is Male; the grid has two fixed columns.
				tiles(graphics, flow, mouseX, mouseY, genderOptions(), draft.female ? 1 : 0, value -> setGender(value == 1),
						CustomizationSections.Framing.BODY, 2);
				label(graphics, flow, "Whole Character", null);
				// Two equal buttons split the width around one gap.
				int half = (flow.width - GAP) / 2;
				button(graphics, new HumanoidCustomizationLayout.Rect(flow.x, flow.y, half, buttonHeight), "Randomize All", false, mouseX, mouseY, () -> randomizeEverything(false));
				button(graphics, new HumanoidCustomizationLayout.Rect(flow.x + half + GAP, flow.y, half, buttonHeight), "Natural Roll", false, mouseX, mouseY, () -> randomizeEverything(true));
				flow.y += buttonHeight + GAP;
			}
			case SKIN -> {
				label(graphics, flow, "Presets", null);
				skinSwatches(graphics, flow);
				// The skin editor offers swatches and sliders but no Natural button.
				colorEditor(graphics, flow, mouseX, mouseY, CustomizationPalette.rgb(draft.skinR, draft.skinG, draft.skinB),
						rgb -> setColor(HumanoidCustomizationActionPayload.Action.SET_SKIN_COLOR, rgb), false);
			}
			case HAIR -> styleTiles(graphics, flow, mouseX, mouseY, "Primary Hair", HumanoidAppearanceCatalog.HAIR_NAMES, HumanoidAppearanceCatalog.DISABLED_HAIR_TYPES, draft.hairType, false,
					value -> setStyle(HumanoidCustomizationActionPayload.Action.SET_HAIR_TYPE, value), HumanoidCustomizationActionPayload.Action.REROLL_HAIR_TYPE, CustomizationSections.Framing.HEAD);
			case HAIR2 -> styleTiles(graphics, flow, mouseX, mouseY, "Secondary Hair", HumanoidAppearanceCatalog.HAIR_NAMES, HumanoidAppearanceCatalog.DISABLED_HAIR_TYPES, draft.hairType2, true,
					value -> setStyle(HumanoidCustomizationActionPayload.Action.SET_HAIR_TYPE_2, value), HumanoidCustomizationActionPayload.Action.REROLL_HAIR_TYPE_2, CustomizationSections.Framing.HEAD);
			case EYES -> {
				styleTiles(graphics, flow, mouseX, mouseY, "Eye Style", HumanoidAppearanceCatalog.EYE_NAMES, HumanoidAppearanceCatalog.DISABLED_EYE_TYPES, draft.eyeType, false,
						value -> setStyle(HumanoidCustomizationActionPayload.Action.SET_EYE_TYPE, value), HumanoidCustomizationActionPayload.Action.REROLL_EYE_TYPE, CustomizationSections.Framing.FACE);
				// Eye height runs from 95.0% to 100.0%. Only a changed value updates the draft and
				// is sent, so holding a drag in place sends nothing.
				perMille(graphics, flow, "Eye Height", draft.eyeHeightPermille, 950, 1000, value -> {
					if (value != draft.eyeHeightPermille) {
						draft.eyeHeightPermille = value;
						applyLocalAndSend(HumanoidCustomizationActionPayload.Action.SET_EYE_HEIGHT, value, 0, 0);
					}
				});
			}
			case FACE -> styleTiles(graphics, flow, mouseX, mouseY, "Nose & Mouth", HumanoidAppearanceCatalog.MOUTH_NAMES, HumanoidAppearanceCatalog.DISABLED_MOUTH_TYPES, draft.mouthType, false,
					value -> setStyle(HumanoidCustomizationActionPayload.Action.SET_MOUTH_TYPE, value), HumanoidCustomizationActionPayload.Action.REROLL_MOUTH_TYPE, CustomizationSections.Framing.FACE);
			case MARKINGS -> {
				styleTiles(graphics, flow, mouseX, mouseY, "Markings", HumanoidAppearanceCatalog.MARKING_NAMES, HumanoidAppearanceCatalog.DISABLED_MARKING_TYPES, draft.markingType, true,
						value -> setStyle(HumanoidCustomizationActionPayload.Action.SET_MARKING_TYPE, value), HumanoidCustomizationActionPayload.Action.REROLL_MARKING_TYPE, CustomizationSections.Framing.FACE);
				// Same range and change check as eye height, for the marking size.
				perMille(graphics, flow, "Marking Size", draft.markingSizePermille, 950, 1000, value -> {
					if (value != draft.markingSizePermille) {
						draft.markingSizePermille = value;
						applyLocalAndSend(HumanoidCustomizationActionPayload.Action.SET_MARKING_SIZE, value, 0, 0);
					}
				});
			}
			// Hair colours pass true to add the Natural button beside Random.
			case HAIR_COLOR -> colorEditor(graphics, flow, mouseX, mouseY, CustomizationPalette.rgb(draft.hairR, draft.hairG, draft.hairB),
					rgb -> setColor(HumanoidCustomizationActionPayload.Action.SET_HAIR_COLOR, rgb), true);
			case HAIR2_COLOR -> colorEditor(graphics, flow, mouseX, mouseY, CustomizationPalette.rgb(draft.hair2R, draft.hair2G, draft.hair2B),
					rgb -> setColor(HumanoidCustomizationActionPayload.Action.SET_HAIR_2_COLOR, rgb), true);
			case EYE_COLOR -> colorEditor(graphics, flow, mouseX, mouseY, CustomizationPalette.rgb(draft.eyeR, draft.eyeG, draft.eyeB),
					rgb -> setColor(HumanoidCustomizationActionPayload.Action.SET_EYE_COLOR, rgb), false);
			// Reiatsu reads its colour from the draft's ReiatsuColor rather than separate
			// channels.
			case REIATSU -> colorEditor(graphics, flow, mouseX, mouseY, draft.reiatsuColor.rgb(),
					rgb -> setColor(HumanoidCustomizationActionPayload.Action.SET_REIATSU_COLOR, rgb), false);
			case ZANPAKUTO, SPIRIT_WEAPON, SHEATHE -> buildWeaponControls(graphics, flow, mouseX, mouseY);
		}
	}

	/**
	 * Builds an editor snapshot from the last inventory snapshot on each call. No player, or any
	 * runtime failure while reading, gives null, which callers treat as still loading.
	 */
	private WeaponEditorSnapshot weaponSnapshot() {
		LocalPlayer player = minecraft == null ? null : minecraft.player;
		if (player == null)
			return null;
		try {
			return WeaponEditorSnapshot.fromInventorySnapshot(BleachInventoryClientState.getLastSnapshot(), player.registryAccess());
		} catch (RuntimeException exception) {
			BleachcraftMod.LOGGER.warn("Unable to read the weapon snapshot for the creator.", exception);
			return null;
		}
	}

	/**
	 * Shows a loading note until snapshot data exists, then the panel for the current weapon tab
	 * and any status message below it.
	 */
	private void buildWeaponControls(GuiGraphicsExtractor graphics, Flow flow, int mouseX, int mouseY) {
		WeaponEditorSnapshot snapshot = weaponSnapshot();
		if (snapshot == null) {
			note(graphics, flow, "Weapon data is still loading.");
			return;
		}
		// A locked weapon shows the reason instead of controls; the sheathe tab stays editable.
		if (!snapshot.lockReason().isEmpty() && tab != CustomizationSections.Tab.SHEATHE) {
			note(graphics, flow, snapshot.lockReason());
			return;
		}
		// Only the three weapon tabs reach this switch, so the default does nothing.
		switch (tab) {
			case ZANPAKUTO -> buildZanpakutoPanel(graphics, flow, mouseX, mouseY, snapshot);
			case SPIRIT_WEAPON -> buildSpiritPanel(graphics, flow, mouseX, mouseY, snapshot);
			case SHEATHE -> buildSheathePanel(graphics, flow, mouseX, mouseY, snapshot);
			default -> {
			}
		}
		if (!weaponStatus.isEmpty())
			note(graphics, flow, weaponStatus);
	}

	/**
	 * Edits a custom Zanpakuto: form, release tier, greatsword base, then guard, handle and blade,
	 * each with its colour.
	 */
	private void buildZanpakutoPanel(GuiGraphicsExtractor graphics, Flow flow, int mouseX, int mouseY, WeaponEditorSnapshot snapshot) {
		ItemStack weapon = snapshot.weapon();
		// Only a custom Zanpakuto has editable parts; anything else, or nothing equipped, shows a
		// note.
		if (weapon.isEmpty() || !CustomZanpakutoData.isCustomItem(weapon)) {
			note(graphics, flow, "Equip a custom Zanpakuto to edit it.");
			return;
		}
		// The tier under edit falls back to the first editable tier when the snapshot no longer
		// lists it.
		weaponTier = reconcileTier(snapshot);
		String type = CustomZanpakutoData.getType(weapon, weaponTier);
		label(graphics, flow, "Form", prettify(type));
		// A locked form shows the current form with a note instead of the two form buttons.
		if (CustomZanpakutoData.isTypeLocked(weapon)) {
			note(graphics, flow, "This Zanpakuto's form is fixed by its spirit.");
		} else {
			int half = (flow.width - GAP) / 2;
			button(graphics, new HumanoidCustomizationLayout.Rect(flow.x, flow.y, half, buttonHeight), "Katana", "katana".equals(type), mouseX, mouseY,
					() -> sendWeapon(BleachInventoryActionPayload.Action.ZANPAKUTO_SET_TYPE, "katana", null));
			button(graphics, new HumanoidCustomizationLayout.Rect(flow.x + half + GAP, flow.y, half, buttonHeight), "Greatsword", "greatsword".equals(type), mouseX, mouseY,
					() -> sendWeapon(BleachInventoryActionPayload.Action.ZANPAKUTO_SET_TYPE, "greatsword", null));
			flow.y += buttonHeight + GAP;
		}
		tierRow(graphics, flow, mouseX, mouseY, snapshot);
		// Greatswords add a base picker and give the blade the full colour editor; katanas give
		// the blade the metallic swatch row.
		boolean greatsword = CustomZanpakutoData.usesGreatswordParts(weapon, weaponTier);
		if (greatsword)
			baseSelector(graphics, flow, mouseX, mouseY, weapon);
		// Only a katana blade uses the metallic swatch row.
		partField(graphics, flow, mouseX, mouseY, weapon, "Guard", CustomZanpakutoData.selectableGuards(weapon, weaponTier),
				CustomZanpakutoData.getGuard(weapon, weaponTier), BleachInventoryActionPayload.Action.ZANPAKUTO_SET_GUARD,
				CustomZanpakutoData.getGuardColor(weapon, weaponTier), BleachInventoryActionPayload.Action.ZANPAKUTO_SET_GUARD_COLOR, false);
		// Part presets and colours are read for the tier under edit.
		partField(graphics, flow, mouseX, mouseY, weapon, "Handle", CustomZanpakutoData.selectableHandles(weapon, weaponTier),
				CustomZanpakutoData.getHandle(weapon, weaponTier), BleachInventoryActionPayload.Action.ZANPAKUTO_SET_HANDLE,
				CustomZanpakutoData.getHandleColor(weapon, weaponTier), BleachInventoryActionPayload.Action.ZANPAKUTO_SET_HANDLE_COLOR, false);
		partField(graphics, flow, mouseX, mouseY, weapon, "Blade", CustomZanpakutoData.selectableBlades(weapon, weaponTier),
				CustomZanpakutoData.getBlade(weapon, weaponTier), BleachInventoryActionPayload.Action.ZANPAKUTO_SET_BLADE,
				CustomZanpakutoData.getBladeColor(weapon, weaponTier), BleachInventoryActionPayload.Action.ZANPAKUTO_SET_BLADE_COLOR, !greatsword);
	}

	/**
	 * One weapon part: a name label, a cycling selector with a preview when there are
	 * alternatives, and the part's colour control.
	 */
	private void partField(GuiGraphicsExtractor graphics, Flow flow, int mouseX, int mouseY, ItemStack weapon,
						   String name, List<String> presets, String current, BleachInventoryActionPayload.Action set,
						   int color, BleachInventoryActionPayload.Action setColor, boolean metallic) {
		label(graphics, flow, name, prettify(current));
		// With zero or one preset there is nothing to cycle; a non-metallic part says so, a
		// metallic part shows only its swatches.
		if (presets.size() <= 1) {
			// Metallic parts are customised through the swatch row alone.
			if (!metallic)
				note(graphics, flow, "This base has no compatible alternatives.");
		} else {
			// An unknown current preset cycles from index 0. floorMod wraps both ends: at index 0
			// of 3, the previous arrow picks index 2.
			int at = Math.max(0, presets.indexOf(current));
			int arrow = 22;
			var previous = new HumanoidCustomizationLayout.Rect(flow.x, flow.y, arrow, buttonHeight);
			var next = new HumanoidCustomizationLayout.Rect(flow.x + flow.width - arrow, flow.y, arrow, buttonHeight);
			// The readout fills the space between the arrows, with 4 pixels of clearance on each
			// side.
			var readout = new HumanoidCustomizationLayout.Rect(previous.right() + 4, flow.y, flow.width - arrow * 2 - 8, buttonHeight);
			button(graphics, previous, "<", false, mouseX, mouseY,
					() -> sendWeapon(set, presets.get(Math.floorMod(at - 1, presets.size())), null));
			button(graphics, next, ">", false, mouseX, mouseY,
					() -> sendWeapon(set, presets.get(Math.floorMod(at + 1, presets.size())), null));
			sprite(graphics, WELL, readout.x(), readout.y(), readout.width(), readout.height());
			// A square preview of the current part sits at the readout's left, with the name
			// centred in the rest.
			drawItem(graphics, new HumanoidCustomizationLayout.Rect(readout.x() + 2, readout.y(), buttonHeight, buttonHeight),
					previewOf(weapon, set, current));
			centered(graphics, prettify(current), new HumanoidCustomizationLayout.Rect(
					readout.x() + buttonHeight + 4, readout.y(), readout.width() - buttonHeight - 6, readout.height()), TEXT_SCALE, 0xFFFFFFFF);
			flow.y += buttonHeight + GAP;
		}
		// The colour control follows whether or not a selector was shown.
		colorField(graphics, flow, mouseX, mouseY, name + " Color", color, setColor, metallic);
	}

	/**
	 * Returns a copy of the weapon with the shown part set for the current tier; actions other
	 * than guard, handle and blade leave the copy unchanged.
	 */
	private ItemStack previewOf(ItemStack weapon, BleachInventoryActionPayload.Action set, String preset) {
		ItemStack preview = weapon.copy();
		switch (set) {
			case ZANPAKUTO_SET_GUARD -> CustomZanpakutoData.setGuard(preview, weaponTier, preset);
			case ZANPAKUTO_SET_HANDLE -> CustomZanpakutoData.setHandle(preview, weaponTier, preset);
			case ZANPAKUTO_SET_BLADE -> CustomZanpakutoData.setBlade(preview, weaponTier, preset);
			default -> {
			}
		}
		return previewTagged(preview);
	}

	/** A preview copy tagged with the tier under edit. */
	private ItemStack previewTagged(ItemStack preview) {
		return WeaponPreviewPictureInPicture.previewCopy(preview, weaponTier);
	}

	/**
	 * Labels a colour and offers either the metallic presets or the full colour editor; both send
	 * the colour as a weapon action.
	 */
	private void colorField(GuiGraphicsExtractor graphics, Flow flow, int mouseX, int mouseY,
							String name, int color, BleachInventoryActionPayload.Action set, boolean metallic) {
		label(graphics, flow, name, null);
		if (metallic)
			metallicSwatches(graphics, flow, color, rgb -> sendWeapon(set, null, rgb));
		else
			colorEditor(graphics, flow, mouseX, mouseY, color, rgb -> sendWeapon(set, null, rgb), false);
	}

	/**
	 * Greatsword base picker: each option previews the weapon as it would look with that base.
	 */
	private void baseSelector(GuiGraphicsExtractor graphics, Flow flow, int mouseX, int mouseY, ItemStack weapon) {
		String current = CustomZanpakutoData.getGreatswordBase(weapon, weaponTier);
		label(graphics, flow, "Base", prettify(current));
		List<WeaponOption> bases = new ArrayList<>();
		// Bases are listed for the race and the tier under edit.
		for (String base : CustomZanpakutoData.selectableGreatswordBases(race, weaponTier)) {
			ItemStack preview = weapon.copy();
			// Applied to a copy only; the real change is sent when a tile is picked.
			CustomZanpakutoData.setGreatswordBase(preview, weaponTier, base, false, race);
			bases.add(new WeaponOption(base, prettify(base), previewTagged(preview)));
		}
		// Each base tile previews the whole greatsword it produces.
		itemTiles(graphics, flow, mouseX, mouseY, bases, current,
				id -> sendWeapon(BleachInventoryActionPayload.Action.ZANPAKUTO_SET_BASE, id, null), 0);
	}

	/**
	 * Keeps the tier under edit when it is still editable, otherwise picks the first editable
	 * tier.
	 */
	private String reconcileTier(WeaponEditorSnapshot snapshot) {
		List<String> tiers = editableTiers(snapshot);
		return tiers.contains(weaponTier) ? weaponTier : tiers.getFirst();
	}

	/** The snapshot's editable tiers in release order, or just "sealed" when none are. */
	private List<String> editableTiers(WeaponEditorSnapshot snapshot) {
		// Filters the four known tiers in this fixed order, so the order ignores the snapshot's
		// own ordering.
		List<String> tiers = new ArrayList<>();
		for (String tier : List.of("sealed", "shikai", "res", "bankai"))
			if (snapshot.editableTiers().contains(tier))
				tiers.add(tier);
		if (tiers.isEmpty())
			tiers.add("sealed");
		return tiers;
	}

	/**
	 * Row of release tier buttons in equal cells; hidden when only one tier is editable.
	 */
	private void tierRow(GuiGraphicsExtractor graphics, Flow flow, int mouseX, int mouseY, WeaponEditorSnapshot snapshot) {
		List<String> tiers = editableTiers(snapshot);
		if (tiers.size() <= 1)
			return;
		label(graphics, flow, "Release", prettify(weaponTier));
		int gap = 4;
		// Cell width after the gaps: four tiers in a 200-wide flow give (200 − 12) / 4 = 47 each.
		int cell = (flow.width - gap * (tiers.size() - 1)) / tiers.size();
		for (int index = 0; index < tiers.size(); index++) {
			String tier = tiers.get(index);
			button(graphics, new HumanoidCustomizationLayout.Rect(flow.x + index * (cell + gap), flow.y, cell, buttonHeight),
					prettify(tier), tier.equals(weaponTier), mouseX, mouseY, () -> weaponTier = tier);
		}
		flow.y += buttonHeight + GAP;
	}

	/**
	 * Sheathe editor: the stow set as two-column name buttons, then the base, highlight and wrap
	 * colours.
	 */
	private void buildSheathePanel(GuiGraphicsExtractor graphics, Flow flow, int mouseX, int mouseY, WeaponEditorSnapshot snapshot) {
		if (!snapshot.sheathEditorAvailable()) {
			note(graphics, flow, "Sheathe customization is not available yet.");
			return;
		}
		// Quincy races list sets by race alone; other races also take the equipped weapon into
		// account.
		List<SheatheRegistry.Definition> definitions = CustomizationSections.isQuincy(race)
				? SheatheRegistry.selectableForRace(race) : SheatheRegistry.selectableForContext(race, snapshot.weapon());
		label(graphics, flow, "Stow Set", prettify(snapshot.sheathType()));
		List<WeaponOption> options = new ArrayList<>();
		// "None" always comes first, ahead of the registry's sets.
		options.add(new WeaponOption("none", "None", ItemStack.EMPTY));
		for (SheatheRegistry.Definition definition : definitions)
			options.add(new WeaponOption(definition.getId(), definition.getDisplayName(), ItemStack.EMPTY));
		nameTiles(graphics, flow, mouseX, mouseY, options, snapshot.sheathType(),
				id -> sendWeapon(BleachInventoryActionPayload.Action.SHEATHE_SET_TYPE, id, null));
		colorField(graphics, flow, mouseX, mouseY, "Base", snapshot.sheathBaseRgb(),
				BleachInventoryActionPayload.Action.SHEATHE_SET_BASE_COLOR, false);
		colorField(graphics, flow, mouseX, mouseY, "Highlight", snapshot.sheathHighlightRgb(),
				BleachInventoryActionPayload.Action.SHEATHE_SET_ACCESSORY_COLOR, false);
		colorField(graphics, flow, mouseX, mouseY, "Wrap", snapshot.sheathWrapRgb(),
				BleachInventoryActionPayload.Action.SHEATHE_SET_WRAP_COLOR, false);
	}

	/**
	 * Lists the ranged spirit weapon pool as two-column wells; picking one sends its pool index.
	 */
	private void buildSpiritPanel(GuiGraphicsExtractor graphics, Flow flow, int mouseX, int mouseY, WeaponEditorSnapshot snapshot) {
		label(graphics, flow, "Equipped", describeStack(snapshot.weapon()));
		var pool = BleachInventoryService.quincyRangedSpiritWeaponOptions();
		String currentId = itemIdOf(snapshot.weapon());
		List<WeaponOption> options = new ArrayList<>();
		// Option ids are pool indexes as strings, which the pick callback parses back into an int.
		for (int index = 0; index < pool.size(); index++) {
			var entry = pool.get(index);
			ItemStack preview = stackFor(entry.itemId());
			String label = describeStack(preview) + (entry.akimbo() ? " (Akimbo)" : "");
			options.add(new WeaponOption(String.valueOf(index), label, preview));
		}
		// Only the non-akimbo entry of the equipped item is marked as selected.
		String selected = "-1";
		// "-1" matches no option id, so nothing is marked when the equipped item is not in the
		// pool.
		for (int index = 0; index < pool.size(); index++)
			if (pool.get(index).itemId().equals(currentId) && !pool.get(index).akimbo()) {
				selected = String.valueOf(index);
				break;
			}
		weaponTiles(graphics, flow, options, selected, id -> sendSpiritWeapon(Integer.parseInt(id)));
		note(graphics, flow, "The melee spirit weapon is fixed and has no options.");
	}

	/**
	 * Resolves an item id to a stack of one. A null lookup or a parse or registry error gives an
	 * empty stack, which draws no preview.
	 */
	private ItemStack stackFor(String itemId) {
		try {
			Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(itemId));
			return item == null ? ItemStack.EMPTY : new ItemStack(item);
		} catch (RuntimeException exception) {
			return ItemStack.EMPTY;
		}
	}

	/**
	 * Registry key of the stack's item, or an empty string for a null or empty stack.
	 */
	private static String itemIdOf(ItemStack stack) {
		return stack == null || stack.isEmpty() ? "" : BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
	}

	/**
	 * Selects a spirit weapon by pool index, with open_screen false so no other screen opens.
	 */
	private void sendSpiritWeapon(int index) {
		CompoundTag args = new CompoundTag();
		args.putBoolean("open_screen", false);
		args.putInt("index", index);
		ClientPacketDistributor.sendToServer(new BleachInventoryActionPayload(BleachInventoryActionPayload.Action.SPIRIT_WEAPON_SET, args));
	}

	/**
	 * Hover name of the stack, or "None" for a null or empty stack.
	 */
	private static String describeStack(ItemStack stack) {
		return stack == null || stack.isEmpty() ? "None" : stack.getHoverName().getString();
	}

	/** Tiles that preview a weapon stack instead of a character. */
	private void itemTiles(GuiGraphicsExtractor graphics, Flow flow, int mouseX, int mouseY, List<WeaponOption> options,
						   String current, java.util.function.Consumer<String> onPick, int columns) {
		// The gap is one less than GAP; zero requested columns means as many as fit.
		int gap = GAP - 1;
		columns = tileColumns(flow.width, columns, gap);
		// Tiles are at least 24 pixels, even if that makes the row wider than the flow.
		int size = Math.max(24, (flow.width - gap * (columns - 1)) / columns);
		int rowHeight = size + labelHeight + gap;
		for (int index = 0; index < options.size(); index++) {
			WeaponOption option = options.get(index);
			var cell = new HumanoidCustomizationLayout.Rect(flow.x + (index % columns) * (size + gap), flow.y + (index / columns) * rowHeight, size, size);
			// Tiles outside the visible content area are skipped, so they are neither drawn nor
			// clickable.
			if (!reachable(cell, true))
				continue;
			boolean selected = option.id().equals(current);
			tileGround(graphics, cell, selected);
			drawWeapon(graphics, cell, option.preview());
			tileChrome(graphics, cell, selected, option.label(), "");
			addHit(cell, () -> onPick.accept(option.id()));
		}
		// Rows are rounded up: five options in four columns take two rows.
		int rows = (options.size() + columns - 1) / columns;
		flow.y += rows * rowHeight + 2;
	}

	/** Two-column wells, each showing one whole weapon; falls back to a flat
	 *  item draw when the broadside preview cannot be submitted. */
	private void weaponTiles(GuiGraphicsExtractor graphics, Flow flow, List<WeaponOption> options, String current,
							 java.util.function.Consumer<String> onPick) {
		// Fixed two columns of cells half as tall as they are wide, at least 20 pixels tall.
		int columns = 2;
		int gap = Math.max(5, Math.round(texel() * 4f));
		int cellWidth = Math.max(24, (flow.width - gap) / columns);
		int cellHeight = Math.max(20, cellWidth / 2);
		int rowHeight = cellHeight + labelHeight + gap;
		int pad = Math.max(2, Math.round(texel() * 3f));
		for (int index = 0; index < options.size(); index++) {
			WeaponOption option = options.get(index);
			var cell = new HumanoidCustomizationLayout.Rect(flow.x + (index % columns) * (cellWidth + gap),
					flow.y + (index / columns) * rowHeight, cellWidth, cellHeight);
			if (!reachable(cell, true))
				continue;
			boolean selected = option.id().equals(current);
			sprite(graphics, WELL, cell.x(), cell.y(), cell.width(), cell.height());
			ItemStack preview = option.preview();
			// The flat item draw is used only when the broadside preview is not accepted; an empty
			// preview draws nothing.
			if (preview != null && !preview.isEmpty()
					&& !FittedWeaponPreview.submitBroadside(graphics, preview,
							cell.x() + pad, cell.y() + pad, cell.right() - pad, cell.bottom() - pad))
				drawItemWhole(graphics, cell, preview, pad);
			tileChrome(graphics, cell, selected, option.label(), "", false);
			addHit(cell, () -> onPick.accept(option.id()));
		}
		int rows = (options.size() + columns - 1) / columns;
		flow.y += rows * rowHeight + 2;
	}

	/** Draws the stack whole at an integer magnification, centred in the cell. */
	private void drawItemWhole(GuiGraphicsExtractor graphics, HumanoidCustomizationLayout.Rect cell, ItemStack stack, int pad) {
		// Largest whole multiple of 16 that fits after padding, at least 1: a 60-pixel cell with
		// pad 3 gives (60 − 6) / 16 = 3, so the item is drawn at 48 pixels.
		int factor = Math.max(1, (Math.min(cell.width(), cell.height()) - pad * 2) / 16);
		int size = factor * 16;
		Matrix3x2fStack pose = graphics.pose();
		pose.pushMatrix();
		try {
			pose.translate(cell.x() + (cell.width() - size) / 2, cell.y() + (cell.height() - size) / 2);
			pose.scale(factor, factor);
			graphics.item(stack, 0, 0);
		} catch (RuntimeException exception) {
			BleachcraftMod.LOGGER.warn("Unable to draw a spirit weapon tile.", exception);
		} finally {
			pose.popMatrix();
		}
	}

	/** Plain text options in two columns (e.g. the sheathe set list). */
	private void nameTiles(GuiGraphicsExtractor graphics, Flow flow, int mouseX, int mouseY, List<WeaponOption> options,
						   String current, java.util.function.Consumer<String> onPick) {
		// Cells are half the width less one gap; rows are a button tall plus 3.
		int columns = 2;
		int gap = 5;
		int cell = (flow.width - gap * (columns - 1)) / columns;
		for (int index = 0; index < options.size(); index++) {
			WeaponOption option = options.get(index);
			var bounds = new HumanoidCustomizationLayout.Rect(flow.x + (index % columns) * (cell + gap), flow.y + (index / columns) * (buttonHeight + 3), cell, buttonHeight);
			button(graphics, bounds, option.label(), option.id().equals(current), mouseX, mouseY, () -> onPick.accept(option.id()));
		}
		int rows = (options.size() + columns - 1) / columns;
		flow.y += rows * (buttonHeight + 3) + GAP;
	}

	/** A grid of flat metallic presets, five columns wide. */
	private void metallicSwatches(GuiGraphicsExtractor graphics, Flow flow, int current, java.util.function.IntConsumer apply) {
		// Swatch size from the width, at least 10; ten presets in five columns make two rows.
		int columns = 5;
		int gap = 4;
		int size = Math.max(10, (flow.width - gap * (columns - 1)) / columns);
		for (int index = 0; index < METALLIC_SWATCHES.size(); index++) {
			int rgb = METALLIC_SWATCHES.get(index);
			var bounds = new HumanoidCustomizationLayout.Rect(flow.x + (index % columns) * (size + gap),
					flow.y + (index / columns) * (size + gap), size, size);
			// Alpha is ignored when the current colour is compared with each preset.
			swatch(graphics, bounds, rgb, rgb == (current & 0x00FFFFFF));
			addHit(bounds, () -> apply.accept(rgb));
		}
		int rows = (METALLIC_SWATCHES.size() + columns - 1) / columns;
		flow.y += rows * (size + gap) + GAP;
	}

	/** A weapon tile preview in a fixed pose: greatswords rolled 45.5°, katanas turned 180°. */
	private void drawWeapon(GuiGraphicsExtractor graphics, HumanoidCustomizationLayout.Rect cell, ItemStack stack) {
		// Submits a posed weapon preview inset 2 pixels in the cell, at least 8 pixels each way;
		// an empty stack draws nothing.
		if (stack == null || stack.isEmpty())
			return;
		int inset = 2;
		WeaponEditorLayout.Rect bounds = new WeaponEditorLayout.Rect(cell.x() + inset, cell.y() + inset,
				Math.max(8, cell.width() - inset * 2), Math.max(8, cell.height() - inset * 2));
		boolean greatsword = CustomZanpakutoData.usesGreatswordParts(stack, weaponTier);
		WeaponPreviewPictureInPicture.submit(graphics, stack, weaponTier, bounds,
				greatsword ? 45.5f : 0f,
				greatsword ? 0f : 180f, true);
	}

	private void drawItem(GuiGraphicsExtractor graphics, HumanoidCustomizationLayout.Rect cell, ItemStack stack) {
		if (stack == null || stack.isEmpty())
			return;
		// The item fills 86% of the cell's smaller side; items are drawn 16 units wide, so the
		// scale is size / 16.
		int size = Math.max(1, Math.round(Math.min(cell.width(), cell.height()) * 0.86f));
		float scale = size / 16f;
		Matrix3x2fStack pose = graphics.pose();
		pose.pushMatrix();
		try {
			pose.translate(cell.centerX() - size / 2f, cell.centerY() - size / 2f);
			pose.scale(scale, scale);
			graphics.item(stack, 0, 0);
		} catch (RuntimeException exception) {
			BleachcraftMod.LOGGER.warn("Unable to draw a weapon option preview.", exception);
		} finally {
			pose.popMatrix();
		}
	}

	/**
	 * Every weapon action carries the tier under edit and open_screen false. preset and colour are
	 * added only when given, and the colour is masked to 24 bits.
	 */
	private void sendWeapon(BleachInventoryActionPayload.Action action, String preset, Integer color) {
		CompoundTag args = new CompoundTag();
		args.putBoolean("open_screen", false);
		args.putString("tier", weaponTier);
		if (preset != null)
			args.putString("preset", preset);
		if (color != null)
			args.putInt("color", color & 0x00FFFFFF);
		ClientPacketDistributor.sendToServer(new BleachInventoryActionPayload(action, args));
	}

	/**
	 * Entry point for status text from outside; null clears it.
	 */
	public void setWeaponStatus(String message) {
		weaponStatus = message == null ? "" : message;
	}

	/**
	 * Turns an id into a display name: one trailing part suffix is cut, words split on underscores
	 * or whitespace, and each word's first letter is capitalised. "katana_blade" gives "Katana"
	 * and "long_tang_guard" gives "Long Tang"; null, blank or all-separator input gives "None".
	 */
	private static String prettify(String raw) {
		if (raw == null || raw.isBlank())
			return "None";
		String trimmed = raw;
		for (String suffix : List.of("_guard", "_handle", "_blade"))
			if (trimmed.endsWith(suffix)) {
				trimmed = trimmed.substring(0, trimmed.length() - suffix.length());
				break;
			}
		StringBuilder name = new StringBuilder();
		for (String word : trimmed.split("[_\\s]+")) {
			if (word.isEmpty())
				continue;
			if (!name.isEmpty())
				name.append(' ');
			name.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
		}
		return name.isEmpty() ? "None" : name.toString();
	}

	/**
	 * One weapon or name option: the id sent when picked, the shown label and an optional preview
	 * stack.
	 */
	private record WeaponOption(String id, String label, ItemStack preview) {
	}

	/**
	 * Gender tiles: each mutation sets only the Gender field of the appearance used for that
	 * tile's preview.
	 */
	private List<Option> genderOptions() {
		return List.of(
				new Option(0, "Male", appearance -> appearance.Gender = "Male"),
				new Option(1, "Female", appearance -> appearance.Gender = "Female"));
	}

	/**
	 * A style grid: an optional None tile, one tile per enabled catalogue index, a label with the
	 * current name and a Randomize button that asks the server to reroll.
	 */
	private void styleTiles(GuiGraphicsExtractor graphics, Flow flow, int mouseX, int mouseY, String title,
							List<String> names, List<Integer> disabled, int current, boolean allowNone,
							IntConsumer onPick, HumanoidCustomizationActionPayload.Action randomise,
							CustomizationSections.Framing framing) {
		List<Option> options = new ArrayList<>();
		// None is value -1, before the catalogue entries.
		if (allowNone)
			options.add(new Option(-1, "None", appearance -> applyStyle(appearance, -1)));
		for (int index = 0; index < names.size(); index++) {
			// Disabled indexes get no tile, so tile positions and their numbers can skip values.
			if (disabled.contains(index))
				continue;
			int value = index;
			options.add(new Option(value, names.get(value), appearance -> applyStyle(appearance, value)));
		}
		// An index outside the catalogue, including -1, is labelled "None".
		label(graphics, flow, title, current >= 0 && current < names.size() ? names.get(current) : "None");
		button(graphics, new HumanoidCustomizationLayout.Rect(flow.x, flow.y, flow.width, buttonHeight), "Randomize", false, mouseX, mouseY, () -> send(randomise, 0, 0, 0));
		flow.y += buttonHeight + GAP;
		// Zero columns: as many tiles per row as the card width fits, numbered.
		tiles(graphics, flow, mouseX, mouseY, options, current, onPick, framing, 0);
	}

	/**
	 * Writes a style value to the field belonging to the current tab; other tabs leave the
	 * appearance unchanged. Tile mutations are built for the tab being drawn.
	 */
	private void applyStyle(AppearanceVariables appearance, int value) {
		switch (tab) {
			case HAIR -> appearance.HairType = value;
			case HAIR2 -> appearance.HairType2 = value;
			case EYES -> appearance.EyeType = value;
			case FACE -> appearance.MouthType = value;
			case MARKINGS -> appearance.Markings = value;
			default -> {
			}
		}
	}

	/**
	 * Grid of character preview tiles. Zero columns means as many as fit, and those grids also
	 * show each option's number.
	 */
	private void tiles(GuiGraphicsExtractor graphics, Flow flow, int mouseX, int mouseY, List<Option> options, int current, IntConsumer onPick, CustomizationSections.Framing framing, int columns) {
		int gap = 5;
		boolean numbered = columns == 0;
		// The grid index for this frame is part of each tile's cache slot, so two grids on one tab
		// do not share slots.
		int grid = gridsDrawn++;
		columns = tileColumns(flow.width, columns, gap);
		int size = Math.max(24, (flow.width - gap * (columns - 1)) / columns);
		int rowHeight = size + labelHeight + gap;
		int rows = (options.size() + columns - 1) / columns;
		for (int row = 0; row < rows; row++) {
			for (int column = 0; column < columns; column++) {
				int index = row * columns + column;
				if (index >= options.size())
					continue;
				Option option = options.get(index);
				// Cells are laid out by row and column, with each row also holding the caption
				// under the tile.
				var cell = new HumanoidCustomizationLayout.Rect(flow.x + column * (size + gap), flow.y + row * rowHeight, size, size);
				if (!reachable(cell, true))
					continue;
				boolean selected = option.value() == current;
				tileGround(graphics, cell, selected);
				// The slot names tab, grid and option value, so each option keeps its own cached
				// texture.
				renderTile(graphics, cell, option.mutation(), framing, "tile:" + tab + ":" + grid + ":" + option.value());
				// Auto-column grids number their options so near-identical parts can be told apart.
				tileChrome(graphics, cell, selected, option.label(),
						numbered && option.value() >= 0 ? "#" + option.value() : "");
				// A click passes the option's value, -1 for None, to the tab's pick handler.
				addHit(cell, () -> onPick.accept(option.value()));
			}
		}
		flow.y += rows * rowHeight + GAP;
	}

	private void renderTile(GuiGraphicsExtractor graphics, HumanoidCustomizationLayout.Rect cell, Consumer<AppearanceVariables> mutation,
							CustomizationSections.Framing framing, String slot) {
		// Submits one cached preview of the draft with this tile's mutation applied, scissored to
		// the cell.
		LocalPlayer player = minecraft == null ? null : minecraft.player;
		// After MAX_TILE_PREVIEWS tiles in a frame, further tiles get their ground and caption but
		// no model.
		if (player == null || draft == null || tilePreviewsUsed >= MAX_TILE_PREVIEWS)
			return;
		// Tile ids follow the main preview id in order: the first tile this frame uses id + 1.
		long tilePreviewId = previewInstanceId + 1L + tilePreviewsUsed;
		tilePreviewsUsed++;
		// Wanted size = cell height × FILL × the framing's tile zoom. Up to 280 it becomes the
		// model scale with zoom 1; above that the model scale stops at 280 and zoom covers the
		// rest.
		float wantedScale = cell.height() * FILL * framing.tileZoom();
		int modelScale = Math.max(8, Math.round(Math.min(wantedScale, MAX_MODEL_SCALE)));
		float zoom = Math.max(1f, wantedScale / modelScale);
		// Vertical focus runs from half the player's height at focus 0 to 95% of it at focus 1.
		float yOffset = player.getBbHeight() * (0.5f + (0.95f - 0.5f) * framing.tileFocus());
		// Content key for the cached tile texture: it is redrawn only when this changes.
		String content = draft.appearanceSignature() + "|" + race + "|" + framing + "|" + modelScale + "|" + zoom + "|" + guiScale;
		// The render state is only extracted through the supplier when the cached texture needs
		// redrawing.
		graphics.enableScissor(cell.x(), cell.y(), cell.right(), cell.bottom());
		try {
			graphics.submitPictureInPictureRenderState(new CachedTilePictureInPicture.State(slot, content,
					() -> extractTile(mutation, tilePreviewId), new Vector3f(0f, yOffset, 0f), new Quaternionf().rotateZ((float) Math.PI),
					cell.x(), cell.y(), cell.right(), cell.bottom(), modelScale, new Matrix3x2f(graphics.pose()), graphics.peekScissorStack(), zoom, false));
		} finally {
			graphics.disableScissor();
		}
	}

	/**
	 * Builds a render state for one tile. The player's live appearance and rotation are changed
	 * temporarily and restored in finally, so the real look survives even a failed extraction.
	 */
	private EntityRenderState extractTile(Consumer<AppearanceVariables> mutation, long tilePreviewId) {
		LocalPlayer player = minecraft == null ? null : minecraft.player;
		if (player == null || draft == null)
			return null;
		AppearanceVariables appearance = AppearanceVariables.get(player);
		// Snapshot of the appearance and of all eight rotation fields, restored below.
		AppearanceVariables saved = appearance.copy();
		float savedYaw = player.getYRot();
		float savedYawOld = player.yRotO;
		float savedHeadYaw = player.yHeadRot;
		float savedHeadYawOld = player.yHeadRotO;
		float savedBodyYaw = player.yBodyRot;
		float savedBodyYawOld = player.yBodyRotO;
		float savedPitch = player.getXRot();
		float savedPitchOld = player.xRotO;
		try {
			// Applies the draft first, then the option's change on top of it.
			draft.applyTo(appearance);
			mutation.accept(appearance);
			faceCamera(player);
			EntityRenderState state = minecraft.getEntityRenderDispatcher().extractEntity(player, 1f);
			if (state instanceof AvatarRenderState avatar) {
				HumanoidPlayerRenderer.orientPreview(avatar, 180f);
				// Tiles drop armour, held items and head items, and are marked as idle previews
				// under their own id.
				stripEquipment(avatar);
				HumanoidPlayerRenderer.markIdlePreview(avatar, tilePreviewId);
			}
			return state;
		} catch (RuntimeException exception) {
			BleachcraftMod.LOGGER.warn("Unable to render a character creator option tile.", exception);
			// A failed tile is logged and yields null.
			return null;
		} finally {
			appearance.copyFrom(saved);
			restoreOrientation(player, savedYaw, savedYawOld, savedHeadYaw, savedHeadYawOld, savedBodyYaw,
					savedBodyYawOld, savedPitch, savedPitchOld);
		}
	}

	/**
	 * One label row: name on the left, optional value on the right, then the cursor moves down by
	 * the row and 2.
	 */
	private void label(GuiGraphicsExtractor graphics, Flow flow, String name, String value) {
		var row = new HumanoidCustomizationLayout.Rect(flow.x, flow.y, flow.width, labelHeight);
		// Name left-aligned, value right-aligned on the same row.
		left(graphics, name, row, TEXT_SCALE, CustomizationPalette.FIELD_LABEL);
		// A null value leaves the right side empty.
		if (value != null)
			right(graphics, value, row, TEXT_SCALE, CustomizationPalette.FIELD_VALUE);
		flow.y += labelHeight + 2;
	}

	/**
	 * Small note text in one row, drawn at the note size.
	 */
	private void note(GuiGraphicsExtractor graphics, Flow flow, String text) {
		left(graphics, text, new HumanoidCustomizationLayout.Rect(flow.x, flow.y, flow.width, labelHeight), 0.75f, CustomizationPalette.NOTE);
		flow.y += labelHeight + 2;
	}

	/**
	 * Draws a key and registers its click; the key's look follows the active and hovered states.
	 */
	private void button(GuiGraphicsExtractor graphics, HumanoidCustomizationLayout.Rect bounds, String text, boolean active, int mouseX, int mouseY, Runnable onClick) {
		boolean hovered = bounds.contains(mouseX, mouseY);
		drawKey(graphics, bounds, text, active, hovered, 0.8f);
		addHit(bounds, onClick);
	}

	/**
	 * Picks the sprite and caption colour from the active, pressed and hover states, and nudges
	 * the caption by one texel.
	 */
	private void drawKey(GuiGraphicsExtractor graphics, HumanoidCustomizationLayout.Rect bounds, String text, boolean active, boolean hovered, float scale) {
		// A selected key never shows as pressed.
		boolean down = !active && hovered && pointerHeld;
		sprite(graphics, active ? KEY_SELECTED : down ? KEY_DOWN : hovered ? KEY_HOVER : KEY_REST,
				bounds.x(), bounds.y(), bounds.width(), bounds.height());
		int colour = active ? KEY_TEXT_SELECTED : hovered ? KEY_TEXT_HOVER : KEY_TEXT_REST;
		// Selected text lifts one texel, pressed text sinks one texel.
		float shift = active ? -texel() : down ? texel() : 0f;
		Matrix3x2fStack pose = graphics.pose();
		pose.pushMatrix();
		try {
			pose.translate(0f, shift);
			centered(graphics, text, bounds, scale, colour);
		} finally {
			pose.popMatrix();
		}
	}

	/**
	 * Opaque colour chip. A selected chip queues brackets at outset 2 instead of drawing its
	 * border.
	 */
	private void swatch(GuiGraphicsExtractor graphics, HumanoidCustomizationLayout.Rect bounds, int rgb, boolean selected) {
		graphics.fill(bounds.x(), bounds.y(), bounds.right(), bounds.bottom(), CustomizationPalette.opaque(rgb));
		if (selected)
			selections.add(new Selection(bounds, 2));
		else
			outline(graphics, bounds, CustomizationPalette.CHIP_BORDER);
	}

	/**
	 * Sprite ids under the mod's "creator/" path.
	 */
	private static Identifier creatorSprite(String name) {
		return Identifier.fromNamespaceAndPath("bleachcraft", "creator/" + name);
	}

	/**
	 * Sprite texel in real pixels: one per 540 framebuffer rows, at least 2. A 1080-tall window
	 * gives 2 and a 2160-tall window gives 4.
	 */
	private int spriteTexel() {
		return Math.max(2, Math.round(realHeight() / 540f));
	}

	/**
	 * The same texel in GUI pixels, e.g. 2 real pixels at scale 2 is 1.
	 */
	private float texel() {
		return spriteTexel() / guiScale;
	}

	/**
	 * Draws a sprite aligned to whole real pixels, measured in texels: position is rounded to real
	 * pixels and size is divided by the texel. At GUI scale 2 with texel 2, a 62-wide key is
	 * blitted 62 sprite units wide.
	 */
	private void sprite(GuiGraphicsExtractor graphics, Identifier sprite, float x, float y, float width, float height) {
		int texel = spriteTexel();
		int realX = Math.round(x * guiScale);
		int realY = Math.round(y * guiScale);
		int spriteWidth = Math.max(1, Math.round(width * guiScale / texel));
		int spriteHeight = Math.max(1, Math.round(height * guiScale / texel));
		Matrix3x2fStack pose = graphics.pose();
		pose.pushMatrix();
		try {
			// Undoing the GUI scale lets the translate use real pixels, before scaling up by the
			// texel.
			pose.scale(1f / guiScale, 1f / guiScale);
			pose.translate(realX, realY);
			pose.scale(texel, texel);
			graphics.blitSprite(RenderPipelines.GUI_TEXTURED, sprite, 0, 0, spriteWidth, spriteHeight);
		} finally {
			pose.popMatrix();
		}
	}

	private int selectionSlack() {
		// Peak travel (see drawSelection: baseGrow + 1 at peak) plus AA budget.
		return (int) Math.ceil(texel() * 3f) + 1;
	}

	private void drawSelection(GuiGraphicsExtractor graphics, Selection selection) {
		// Brackets pulse unless the panorama speed is zero.
		boolean still = minecraft != null && minecraft.options.panoramaSpeed().get() <= 0.0;
		// Alternates between the resting outset and one texel more every 15 ticks; a still
		// panorama keeps the resting outset.
		int grow = selection.baseGrow() + (still ? 0 : (ticks / SELECTION_STEP_TICKS) % 2);
		float out = grow * texel();
		var bounds = selection.bounds();
		sprite(graphics, SELECTION_BRACKETS, bounds.x() - out, bounds.y() - out,
				bounds.width() + out * 2f, bounds.height() + out * 2f);
	}

	/** Resolves 0 (auto) to as many tile columns as the available width fits. */
	private int tileColumns(int available, int requested, int gap) {
		// A positive request is used as is.
		if (requested > 0)
			return requested;
		// Auto columns: tileSize 37 with gap 5 in a 200-wide flow gives (200 + 5) / 42 = 4, and at
		// least 1.
		return Math.max(1, (available + gap) / (tileSize + gap));
	}

	/** Tints the selected tile's cell; unselected tiles get no ground. */
	private static void tileGround(GuiGraphicsExtractor graphics, HumanoidCustomizationLayout.Rect cell, boolean selected) {
		// Only the selected tile gets a tinted ground.
		if (selected)
			graphics.fill(cell.x(), cell.y(), cell.right(), cell.bottom(), CustomizationPalette.TILE_LIFT);
	}

	/**
	 * Default form draws the hairline under unselected tiles.
	 */
	private void tileChrome(GuiGraphicsExtractor graphics, HumanoidCustomizationLayout.Rect cell, boolean selected, String caption, String index) {
		tileChrome(graphics, cell, selected, caption, index, true);
	}

	/** Selection brackets or an underline rule, the caption below the tile,
	 *  and an optional index in the tile's top-right corner. */
	private void tileChrome(GuiGraphicsExtractor graphics, HumanoidCustomizationLayout.Rect cell, boolean selected, String caption, String index, boolean hairline) {
		// Selected tiles queue brackets at outset 1; unselected ones get a fading rule under the
		// cell unless hairline is false.
		if (selected)
			selections.add(new Selection(cell, 1));
		else if (hairline)
			CreatorArt.fadingRule(graphics, cell.x(), cell.bottom(), cell.right(), 1, CustomizationPalette.TILE_RULE, 0.85f);
		// The caption sits at least 3 pixels below the cell, or 3 texels when larger.
		int captionTop = cell.bottom() + Math.max(3, Math.round(texel() * 3f));
		// Captions are fitted to the cell width and brighten when selected.
		centered(graphics, caption, new HumanoidCustomizationLayout.Rect(cell.x(), captionTop, cell.width(), labelHeight), 0.75f, selected ? KEY_TEXT_HOVER : CustomizationPalette.NOTE);
		// An empty index string shows no number.
		if (!index.isEmpty()) {
			int top = Math.max(2, Math.round(texel() * 4f));
			int inset = Math.max(2, Math.round(texel() * 5f));
			right(graphics, index, new HumanoidCustomizationLayout.Rect(
					cell.x() + inset, cell.y() + top, cell.width() - inset * 2,
					CharacterSelectType.lineHeight(noteScale)), 0.75f, selected ? KEY_TEXT_HOVER : CustomizationPalette.CONTROL);
		}
	}

	/**
	 * Row of six skin presets sized to fill the width.
	 */
	private void skinSwatches(GuiGraphicsExtractor graphics, Flow flow) {
		int count = 6;
		int gap = 4;
		int size = Math.max(8, (flow.width - gap * (count - 1)) / count);
		int current = CustomizationPalette.rgb(draft.skinR, draft.skinG, draft.skinB);
		for (int index = 0; index < count; index++) {
			HumanoidAppearanceCatalog.Rgb color = HumanoidAppearanceCatalog.selectableSkinPalette(index);
			// A missing palette entry leaves an empty slot; later swatches keep their positions.
			if (color == null)
				continue;
			int rgb = CustomizationPalette.rgb(color.red(), color.green(), color.blue());
			var bounds = new HumanoidCustomizationLayout.Rect(flow.x + index * (size + gap), flow.y, size, size);
			// The selected chip is the one whose colour exactly equals the draft's skin colour.
			swatch(graphics, bounds, rgb, rgb == current);
			addHit(bounds, () -> setColor(HumanoidCustomizationActionPayload.Action.SET_SKIN_COLOR, rgb));
		}
		flow.y += size + GAP;
	}

	/**
	 * Colour editor: a preview strip, hue, saturation and brightness sliders, and Random plus an
	 * optional Natural button.
	 */
	private void colorEditor(GuiGraphicsExtractor graphics, Flow flow, int mouseX, int mouseY, int rgb, IntConsumer apply, boolean natural) {
		var preview = new HumanoidCustomizationLayout.Rect(flow.x, flow.y, flow.width, 18);
		graphics.fill(preview.x(), preview.y(), preview.right(), preview.bottom(), CustomizationPalette.opaque(rgb));
		outline(graphics, preview, CustomizationPalette.CHIP_BORDER);
		flow.y += preview.height() + GAP;
		float[] hsb = CustomizationPalette.toHsb(rgb);
		// Hue and saturation edits use a brightness of at least 0.05, so dragging them on black
		// still gives a visible colour; the brightness slider uses its raw value.
		float litBrightness = Math.max(0.05f, hsb[2]);
		// The hue track is drawn with raised saturation and brightness, so its colours stay
		// visible whatever the current colour is.
		slider(graphics, flow, "Hue", hsb[0], value -> apply.accept(CustomizationPalette.fromHsb((float) value, hsb[1], litBrightness)),
				fraction -> CustomizationPalette.fromHsb((float) fraction, Math.max(0.65f, hsb[1]), Math.max(0.85f, litBrightness)));
		slider(graphics, flow, "Saturation", hsb[1], value -> apply.accept(CustomizationPalette.fromHsb(hsb[0], (float) value, litBrightness)),
				fraction -> CustomizationPalette.fromHsb(hsb[0], (float) fraction, litBrightness));
		slider(graphics, flow, "Brightness", hsb[2], value -> apply.accept(CustomizationPalette.fromHsb(hsb[0], hsb[1], (float) value)),
				fraction -> CustomizationPalette.fromHsb(hsb[0], hsb[1], (float) fraction));
		int half = (flow.width - GAP) / 2;
		// Random takes the full width unless Natural shares the row.
		button(graphics, new HumanoidCustomizationLayout.Rect(flow.x, flow.y, natural ? half : flow.width, buttonHeight), "Random", false, mouseX, mouseY, () -> {
			HumanoidAppearanceCatalog.Rgb rolled = HumanoidAppearanceCatalog.randomColor(null);
			apply.accept(CustomizationPalette.rgb(rolled.red(), rolled.green(), rolled.blue()));
		});
		// Only the natural variant offers a roll from the natural hair colours.
		if (natural) {
			button(graphics, new HumanoidCustomizationLayout.Rect(flow.x + half + GAP, flow.y, half, buttonHeight), "Natural", false, mouseX, mouseY, () -> {
				HumanoidAppearanceCatalog.Rgb rolled = HumanoidAppearanceCatalog.randomNaturalHairColor(null);
				apply.accept(CustomizationPalette.rgb(rolled.red(), rolled.green(), rolled.blue()));
			});
		}
		flow.y += buttonHeight + GAP;
	}

	/**
	 * A 0..1 slider: label with a percentage, a track drawn through the optional colour function,
	 * and a drag recorded for mouseClicked.
	 */
	private void slider(GuiGraphicsExtractor graphics, Flow flow, String name, float value, DoubleConsumer apply, DoubleToIntFunction track) {
		// The value is clamped for the label only: 0.456 shows as "46%".
		label(graphics, flow, name, Math.round(Math.clamp(value, 0f, 1f) * 100f) + "%");
		var bar = new HumanoidCustomizationLayout.Rect(flow.x, flow.y, flow.width, sliderHeight);
		drawBar(graphics, bar, value, track);
		drags.add(new Drag(bar, apply, buildingCard));
		flow.y += sliderHeight + GAP;
	}

	/**
	 * Slider over a per-mille range. The drag fraction maps back into the range, e.g. with
	 * 950..1000 a press at 40% gives 950 + round(0.4 × 50) = 970, shown as "97.0%".
	 */
	private void perMille(GuiGraphicsExtractor graphics, Flow flow, String name, int current, int minimum, int maximum, IntConsumer apply) {
		// A span of at least 1 avoids a zero divisor when minimum equals maximum.
		float span = Math.max(1, maximum - minimum);
		label(graphics, flow, name, String.format(Locale.ROOT, "%.1f%%", current / 10f));
		var bar = new HumanoidCustomizationLayout.Rect(flow.x, flow.y, flow.width, sliderHeight);
		drawBar(graphics, bar, (current - minimum) / span, null);
		drags.add(new Drag(bar, fraction -> apply.accept(minimum + Math.round((float) fraction * span)), buildingCard));
		flow.y += sliderHeight + GAP;
	}

	/**
	 * Draws a slider track and queues its 3-wide thumb for the late stratum.
	 */
	private void drawBar(GuiGraphicsExtractor graphics, HumanoidCustomizationLayout.Rect bar, float value, DoubleToIntFunction track) {
		float clamped = Math.clamp(value, 0f, 1f);
		// Without a colour function the track is a plain fill; with one it uses the art track, or
		// a dithered fallback when there is no art.
		if (track == null) {
			graphics.fill(bar.x(), bar.y(), bar.right(), bar.bottom(), CustomizationPalette.HAIRLINE);
			// Fill width follows the clamped value: half of a 200-wide bar fills 100.
			int filled = bar.x() + Math.round(bar.width() * clamped);
			graphics.fill(bar.x(), bar.y(), filled, bar.bottom(), KEY_TEXT_REST);
		} else if (art != null)
			art.drawTrack(graphics, tracksDrawn++, bar.x(), bar.y(), bar.width(), bar.height(), guiScale, track);
		else
			CreatorArt.ditheredTrack(graphics, bar.x(), bar.y(), bar.width(), bar.height(), guiScale, track);
		// The thumb is drawn later, in the stratum above the card controls (see drawPanel).
		handles.add(new HumanoidCustomizationLayout.Rect(bar.x() + Math.round((bar.width() - 3) * clamped), bar.y(), 3, bar.height()));
	}

	/**
	 * View island at the card's top right: a header, then either Spin and Reset for the weapon or
	 * one key per framing plus Spin.
	 */
	private void drawViewButtons(GuiGraphicsExtractor graphics, int top, int mouseX, int mouseY) {
		int x = width - MARGIN - VIEW_BUTTON_WIDTH;
		// Hidden when the screen is too narrow to keep it right of the margin.
		if (x <= MARGIN)
			return;
		float texel = texel();
		int padX = Math.round(texel * 7f);
		int padTop = Math.round(texel * 6f);
		int padBottom = Math.round(texel * 7f);
		int gap = Math.max(1, Math.round(texel * 2f));
		int keyHeight = buttonHeight - 2;
		int headerHeight = CharacterSelectType.lineHeight(controlScale) + Math.round(texel * 2f);
		boolean weapon = showsWeaponViewport();
		// Weapon tabs show 2 keys; otherwise one per framing plus Spin.
		int count = weapon ? 2 : CustomizationSections.Framing.values().length + 1;
		// Island height sums the paddings, header, one gap under the header, the keys and the gaps
		// between them.
		int islandHeight = padTop + headerHeight + gap + count * keyHeight + (count - 1) * gap + padBottom;
		sprite(graphics, ISLAND, x - padX, top, VIEW_BUTTON_WIDTH + padX * 2, islandHeight);
		drawIslandHeader(graphics, "View", x, top + padTop, VIEW_BUTTON_WIDTH, headerHeight);
		int y = top + padTop + headerHeight + gap;
		if (weapon) {
			button(graphics, new HumanoidCustomizationLayout.Rect(x, y, VIEW_BUTTON_WIDTH, keyHeight), "Spin", spinning, mouseX, mouseY,
					() -> spinning = !spinning);
			// Reset stops spinning and returns the weapon to its start pose.
			button(graphics, new HumanoidCustomizationLayout.Rect(x, y + keyHeight + gap, VIEW_BUTTON_WIDTH, keyHeight), "Reset", false, mouseX, mouseY, () -> {
				spinning = false;
				weaponSpin = 0f;
				weaponPitch = 0f;
			});
			return;
		}
		for (CustomizationSections.Framing framing : CustomizationSections.Framing.values()) {
			String name = switch (framing) {
				case BODY -> "Full Body";
				case BUST -> "Bust";
				case HEAD -> "Head";
				case FACE -> "Face";
			};
			var bounds = new HumanoidCustomizationLayout.Rect(x, y, VIEW_BUTTON_WIDTH, keyHeight);
			// Clicking the active framing clears the override and falls back to the tab's framing.
			button(graphics, bounds, name, viewOverride == framing, mouseX, mouseY, () -> viewOverride = viewOverride == framing ? null : framing);
			y += keyHeight + gap;
		}
		var spin = new HumanoidCustomizationLayout.Rect(x, y, VIEW_BUTTON_WIDTH, keyHeight);
		button(graphics, spin, "Spin", spinning, mouseX, mouseY, () -> spinning = !spinning);
	}

	/**
	 * Island header: the name at the left, a seal at the right, and a thread between them when
	 * there is room.
	 */
	private void drawIslandHeader(GuiGraphicsExtractor graphics, String name, int x, int y, int rowWidth, int rowHeight) {
		float texel = texel();
		float tracking = CharacterSelectType.tracking(0.08f, controlScale);
		// The name is cut to half the row width so the seal and thread keep space.
		String fitted = CharacterSelectType.ellipsise(font, name, controlScale, tracking, rowWidth / 2);
		int textWidth = CharacterSelectType.width(font, fitted, controlScale, tracking);
		CharacterSelectType.draw(graphics, font, fitted, x, y + (rowHeight - CharacterSelectType.lineHeight(controlScale)) / 2f,
				controlScale, tracking, KEY_TEXT_REST);
		float sealSize = texel * 7f;
		float sealX = x + rowWidth - sealSize;
		float centerY = y + rowHeight / 2f;
		float threadX = x + textWidth + texel * 3f;
		float threadRight = sealX - texel * 3f;
		// The thread is drawn only when at least 3 texels lie between the text and the seal.
		if (threadRight - threadX >= texel * 3f)
			sprite(graphics, REISHI_THREAD, threadX, centerY - texel / 2f, threadRight - threadX, texel);
		sprite(graphics, ISLAND_SEAL, sealX, centerY - sealSize / 2f, sealSize, sealSize);
	}

	/**
	 * Footer band across the whole width with the action key under the card and a hint to its
	 * right.
	 */
	private void drawFooter(GuiGraphicsExtractor graphics, int panelWidth, int mouseX, int mouseY) {
		int bandTop = height - MARGIN - buttonHeight - GAP;
		// A translucent wash under the action row.
		CreatorArt.wash(graphics, 0, bandTop, width, height, CustomizationPalette.BAND_LIGHT, CustomizationPalette.BAND_DARK);
		// A one-pixel rule marks the band's top edge.
		graphics.fill(0, bandTop, width, bandTop + 1, CustomizationPalette.BAND_RULE);
		var action = new HumanoidCustomizationLayout.Rect(MARGIN, height - MARGIN - buttonHeight, panelWidth, buttonHeight);
		// First join shows Confirm, which cannot be dismissed by Escape; otherwise Done sends the
		// close message and leaves.
		if (firstJoin)
			button(graphics, action, completionSent ? "Confirming..." : "Confirm", false, mouseX, mouseY, this::confirmFirstJoin);
		else
			button(graphics, action, "Done", false, mouseX, mouseY, this::requestClose);
		// The hint starts where the preview starts and is skipped when that lies off screen.
		int hintX = panelWidth + MARGIN * 2;
		if (hintX < width)
			centered(graphics, showsWeaponViewport()
					? "Drag to turn   Scroll to see more options"
					: "Drag to rotate   Scroll to see more options",
					new HumanoidCustomizationLayout.Rect(hintX, action.y(), width - hintX - MARGIN, action.height()),
					0.85f, CustomizationPalette.FIELD_VALUE);
	}

	/**
	 * Tab key: the same states and caption nudge as drawKey, with letter tracking and the caption
	 * fitted to the width less 6.
	 */
	private void drawTab(GuiGraphicsExtractor graphics, HumanoidCustomizationLayout.Rect bounds, String text, boolean active, boolean hovered, float scale) {
		boolean down = !active && hovered && pointerHeld;
		sprite(graphics, active ? KEY_SELECTED : down ? KEY_DOWN : hovered ? KEY_HOVER : KEY_REST,
				bounds.x(), bounds.y(), bounds.width(), bounds.height());
		int colour = active ? KEY_TEXT_SELECTED : hovered ? KEY_TEXT_HOVER : KEY_TEXT_REST;
		float shift = active ? -texel() : down ? texel() : 0f;
		float tracking = CharacterSelectType.tracking(0.05f, scale);
		String fitted = CharacterSelectType.ellipsise(font, text, scale, tracking, bounds.width() - 6);
		CharacterSelectType.drawCentered(graphics, font, fitted, bounds.centerX(),
				bounds.y() + shift + (bounds.height() - CharacterSelectType.lineHeight(scale)) / 2f, scale, tracking, colour);
	}

	/**
	 * Records a clickable rectangle, marked clipped while the card is being built.
	 */
	private void addHit(HumanoidCustomizationLayout.Rect bounds, Runnable action) {
		hits.add(new Hit(bounds, action, buildingCard));
	}

	/** Whether a card control's rect overlaps the card's visible content area;
	 *  controls outside the card are always reachable. */
	private boolean reachable(HumanoidCustomizationLayout.Rect bounds, boolean clipped) {
		// Only vertical overlap with the content area is tested; horizontal position is not
		// checked here.
		return !clipped || (bounds.bottom() > cardContent.y() && bounds.y() < cardContent.bottom());
	}

	private static void outline(GuiGraphicsExtractor graphics, HumanoidCustomizationLayout.Rect bounds, int color) {
		frame(graphics, bounds, 1, color);
	}

	/**
	 * Top and bottom strips span the full width; the side strips fill only the height between
	 * them, so corners are not drawn twice.
	 */
	private static void frame(GuiGraphicsExtractor graphics, HumanoidCustomizationLayout.Rect bounds, int thickness, int color) {
		graphics.fill(bounds.x(), bounds.y(), bounds.right(), bounds.y() + thickness, color);
		graphics.fill(bounds.x(), bounds.bottom() - thickness, bounds.right(), bounds.bottom(), color);
		graphics.fill(bounds.x(), bounds.y() + thickness, bounds.x() + thickness, bounds.bottom() - thickness, color);
		graphics.fill(bounds.right() - thickness, bounds.y() + thickness, bounds.right(), bounds.bottom() - thickness, color);
	}

	/**
	 * Measured caption width plus 16 pixels of padding.
	 */
	private int tabWidth(String label, float scale) {
		return CharacterSelectType.width(font, label, scale, CharacterSelectType.tracking(0.05f, scale)) + 16;
	}

	/** Maps a size hint to one of the resolved text scales. */
	private float roleScale(float hint) {
		// Callers use TITLE_SCALE 1.2 for the title scale, TEXT_SCALE 0.9 for body, 0.8 or 0.85
		// for controls, and 0.75 for notes.
		if (hint >= 1.10f)
			return titleScale;
		if (hint >= 0.88f)
			return bodyScale;
		if (hint >= 0.78f)
			return controlScale;
		return noteScale;
	}

	/** Letter tracking for a size hint: widest for titles and controls. */
	private static float roleTracking(float hint, float scale) {
		// Tracking of 0.05 for titles, 0.06 for control hints and 0.03 for body and notes.
		return CharacterSelectType.tracking(hint >= 1.10f ? 0.05f : hint >= 0.78f && hint < 0.88f ? 0.06f : 0.03f, scale);
	}

	/**
	 * Centred text fitted to the width less 2 and centred vertically.
	 */
	private void centered(GuiGraphicsExtractor graphics, String value, HumanoidCustomizationLayout.Rect bounds, float hint, int color) {
		float scale = roleScale(hint);
		float tracking = roleTracking(hint, scale);
		String fitted = CharacterSelectType.ellipsise(font, value, scale, tracking, bounds.width() - 2);
		CharacterSelectType.drawCentered(graphics, font, fitted, bounds.centerX(),
				bounds.y() + (bounds.height() - CharacterSelectType.lineHeight(scale)) / 2f, scale, tracking, color);
	}

	/**
	 * Left-aligned text, fitted and centred vertically the same way.
	 */
	private void left(GuiGraphicsExtractor graphics, String value, HumanoidCustomizationLayout.Rect bounds, float hint, int color) {
		float scale = roleScale(hint);
		float tracking = roleTracking(hint, scale);
		String fitted = CharacterSelectType.ellipsise(font, value, scale, tracking, bounds.width() - 2);
		CharacterSelectType.draw(graphics, font, fitted, bounds.x(),
				bounds.y() + (bounds.height() - CharacterSelectType.lineHeight(scale)) / 2f, scale, tracking, color);
	}

	/**
	 * Right-aligned text against the rectangle's right edge.
	 */
	private void right(GuiGraphicsExtractor graphics, String value, HumanoidCustomizationLayout.Rect bounds, float hint, int color) {
		float scale = roleScale(hint);
		float tracking = roleTracking(hint, scale);
		String fitted = CharacterSelectType.ellipsise(font, value, scale, tracking, bounds.width() - 2);
		CharacterSelectType.drawRight(graphics, font, fitted, bounds.right(),
				bounds.y() + (bounds.height() - CharacterSelectType.lineHeight(scale)) / 2f, scale, tracking, color);
	}

	/**
	 * The view override wins over the tab's own framing.
	 */
	private CustomizationSections.Framing framing() {
		return viewOverride != null ? viewOverride : tab.framing();
	}

	/**
	 * Submits the large character preview right of the card: the draft applied to the player,
	 * posed at the preview yaw, scaled by the eased framing, and restored in finally.
	 */
	private void renderPreview(GuiGraphicsExtractor graphics, int panelWidth) {
		LocalPlayer player = minecraft == null ? null : minecraft.player;
		if (player == null || draft == null)
			return;
		int left = panelWidth + MARGIN * 2;
		// Nothing is drawn when the card leaves no room on the right.
		if (left >= width)
			return;
		var clip = new HumanoidCustomizationLayout.Rect(left, 0, width - left, height);
		// On a 480-tall screen at zoom 1 the wanted scale is 172.8, used as is. On a 1000-tall
		// screen it is 360, so the model scale stops at 280 and magnify ≈ 1.29 covers the rest.
		float wantedScale = height * FILL * framingZoom;
		int modelScale = Math.max(24, Math.round(Math.min(wantedScale, MAX_MODEL_SCALE)));
		float magnify = Math.max(1f, wantedScale / modelScale);
		AppearanceVariables appearance = AppearanceVariables.get(player);
		// Snapshot of the appearance and of all eight rotation fields, restored below.
		AppearanceVariables saved = appearance.copy();
		float savedYaw = player.getYRot();
		float savedYawOld = player.yRotO;
		float savedHeadYaw = player.yHeadRot;
		float savedHeadYawOld = player.yHeadRotO;
		float savedBodyYaw = player.yBodyRot;
		float savedBodyYawOld = player.yBodyRotO;
		float savedPitch = player.getXRot();
		float savedPitchOld = player.xRotO;
		boolean scissorEnabled = false;
		try {
			draft.applyTo(appearance);
			// Pose the player at the preview yaw; everything is restored below.
			player.setYRot(modelRotationYaw);
			// Both current and previous rotations are set, so interpolation at partial tick 1
			// gives the same pose.
			player.yRotO = modelRotationYaw;
			player.yHeadRot = modelRotationYaw;
			player.yHeadRotO = modelRotationYaw;
			player.yBodyRot = modelRotationYaw;
			player.yBodyRotO = modelRotationYaw;
			player.setXRot(0f);
			player.xRotO = 0f;
			EntityRenderState renderState = minecraft.getEntityRenderDispatcher().extractEntity(player, 1f);
			if (renderState instanceof AvatarRenderState avatarState) {
				HumanoidPlayerRenderer.orientPreview(avatarState, modelRotationYaw);
				HumanoidPlayerRenderer.markIdlePreview(avatarState, previewInstanceId);
			}
			// Focus lifts the view point from half the model's height at 0 to 95% of it at 1.
			float yOffset = renderState.boundingBoxHeight * (0.5f + (0.95f - 0.5f) * framingFocus);
			graphics.enableScissor(clip.x(), clip.y(), clip.right(), clip.bottom());
			scissorEnabled = true;
			// The main preview uses a fixed slot and an empty content key.
			graphics.submitPictureInPictureRenderState(new CachedTilePictureInPicture.State("creator:main", "",
					() -> renderState, new Vector3f(0f, yOffset, 0f),
					new Quaternionf().rotateZ((float) Math.PI), clip.x(), clip.y(), clip.right(), clip.bottom(),
					modelScale, new Matrix3x2f(graphics.pose()), graphics.peekScissorStack(), magnify, true));
		} catch (RuntimeException exception) {
			// A failed extraction is logged and the frame continues without the preview.
			BleachcraftMod.LOGGER.warn("Unable to extract the character creator preview; keeping the screen usable.", exception);
		} finally {
			// The scissor is removed only if it was enabled; appearance and rotation are restored
			// in every case.
			if (scissorEnabled)
				graphics.disableScissor();
			appearance.copyFrom(saved);
			restoreOrientation(player, savedYaw, savedYawOld, savedHeadYaw, savedHeadYawOld, savedBodyYaw,
					savedBodyYawOld, savedPitch, savedPitchOld);
		}
	}

	/**
	 * Runs a draw scaled about the rectangle's centre; a factor at or below 1.001 draws unscaled.
	 */
	private void magnified(GuiGraphicsExtractor graphics, HumanoidCustomizationLayout.Rect around, float magnify, Runnable draw) {
		if (magnify <= 1.001f) {
			draw.run();
			return;
		}
		float centerX = around.x() + around.width() / 2f;
		float centerY = around.y() + around.height() / 2f;
		Matrix3x2fStack pose = graphics.pose();
		pose.pushMatrix();
		try {
			pose.translate(centerX, centerY);
			pose.scale(magnify, magnify);
			pose.translate(-centerX, -centerY);
			draw.run();
		} finally {
			pose.popMatrix();
		}
	}

	/**
	 * Only the Zanpakuto and spirit weapon tabs use the weapon turntable; the sheathe tab keeps
	 * the character preview.
	 */
	private boolean showsWeaponViewport() {
		return tab == CustomizationSections.Tab.ZANPAKUTO || tab == CustomizationSections.Tab.SPIRIT_WEAPON;
	}

	/** The weapon tabs' viewport: the equipped weapon on a turntable driven by
	 *  weaponSpin and weaponPitch. */
	private void renderWeaponViewport(GuiGraphicsExtractor graphics, int panelWidth) {
		// No snapshot counts as no weapon, which shows a centred message instead of a model.
		WeaponEditorSnapshot snapshot = weaponSnapshot();
		ItemStack weapon = snapshot == null ? ItemStack.EMPTY : snapshot.weapon();
		int left = panelWidth + MARGIN * 2;
		if (left >= width)
			return;
		var clip = new HumanoidCustomizationLayout.Rect(left, 0, width - left, height);
		if (weapon.isEmpty()) {
			centered(graphics, "No weapon equipped", new HumanoidCustomizationLayout.Rect(
					clip.x(), clip.centerY() - labelHeight / 2, clip.width(), labelHeight), 1.0f, CustomizationPalette.FIELD_VALUE);
			return;
		}
		int inset = 10;
		var bounds = new WeaponEditorLayout.Rect(clip.x() + inset, clip.y() + inset,
				Math.max(16, clip.width() - inset * 2), Math.max(16, clip.height() - inset * 2));
		// Non-custom weapons try the fitted item preview first.
		if (!CustomZanpakutoData.isCustomItem(weapon)
				&& FittedWeaponPreview.submitPreview(graphics, weapon, bounds.x(), bounds.y(),
				bounds.right(), bounds.bottom(), weaponSpin, weaponPitch))
			return;
		// Greatswords start rolled 45.5°, katanas turned 180°.
		boolean greatsword = CustomZanpakutoData.usesGreatswordParts(weapon, weaponTier);
		// Spin turns the roll angle for greatswords and the second angle for katanas, added to
		// their start poses of 45.5 and 180.
		WeaponPreviewPictureInPicture.submit(graphics, weapon, weaponTier, bounds,
				greatsword ? 45.5f + weaponSpin : weaponSpin,
				greatsword ? weaponPitch : 180f + weaponPitch, true);
	}

	/**
	 * Points body, head and view at yaw 180 with zero pitch, for both current and previous values.
	 */
	private static void faceCamera(LocalPlayer player) {
		player.setYRot(180f);
		player.yRotO = 180f;
		player.yHeadRot = 180f;
		player.yHeadRotO = 180f;
		player.yBodyRot = 180f;
		player.yBodyRotO = 180f;
		player.setXRot(0f);
		player.xRotO = 0f;
	}

	/**
	 * Puts back the eight rotation values saved before a preview was extracted.
	 */
	private static void restoreOrientation(LocalPlayer player, float yaw, float yawOld, float headYaw,
										   float headYawOld, float bodyYaw, float bodyYawOld, float pitch,
										   float pitchOld) {
		player.setYRot(yaw);
		player.yRotO = yawOld;
		player.yHeadRot = headYaw;
		player.yHeadRotO = headYawOld;
		player.yBodyRot = bodyYaw;
		player.yBodyRotO = bodyYawOld;
		player.setXRot(pitch);
		player.xRotO = pitchOld;
	}

	/**
	 * Clears armour, both hands' items and their item states, and any head item from the tile's
	 * render state; the main preview keeps its equipment.
	 */
	private static void stripEquipment(AvatarRenderState avatar) {
		avatar.headEquipment = ItemStack.EMPTY;
		avatar.chestEquipment = ItemStack.EMPTY;
		avatar.legsEquipment = ItemStack.EMPTY;
		avatar.feetEquipment = ItemStack.EMPTY;
		avatar.rightHandItemStack = ItemStack.EMPTY;
		avatar.leftHandItemStack = ItemStack.EMPTY;
		avatar.rightHandItemState.clear();
		avatar.leftHandItemState.clear();
		avatar.heldOnHead.clear();
	}

	/**
	 * Left presses with a draft go first to slider bars, then to recorded hits in order; a press
	 * that hits nothing starts rotation. Clipped controls outside the visible card are skipped.
	 */
	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		if (event.button() == 0 && draft != null) {
			pointerHeld = true;
			for (Drag drag : drags)
				if (reachable(drag.bounds(), drag.clipped()) && drag.bounds().contains(event.x(), event.y())) {
					// The drag captures the bar and applies the pressed position at once, so a
					// click also sets a value.
					activeDrag = drag;
					drag.applyAt(event.x());
					return true;
				}
			for (Hit hit : hits)
				if (reachable(hit.bounds(), hit.clipped()) && hit.bounds().contains(event.x(), event.y())) {
					// The first matching hit runs, so a later overlapping hit does not fire.
					hit.action().run();
					return true;
				}
			rotating = true;
			return true;
		}
		return super.mouseClicked(event, doubleClick);
	}

	@Override
	public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
		// A captured slider takes all drag input until release.
		if (activeDrag != null) {
			activeDrag.applyAt(event.x());
			return true;
		}
		// The weapon turns and tilts, with pitch held within ±70 degrees; the character only
		// turns.
		if (rotating) {
			if (showsWeaponViewport()) {
				weaponSpin += (float) dragX;
				weaponPitch = Math.clamp(weaponPitch + (float) dragY, -70f, 70f);
			} else
				modelRotationYaw += (float) dragX;
			return true;
		}
		return super.mouseDragged(event, dragX, dragY);
	}

	/**
	 * Ends any slider drag, rotation and pressed look.
	 */
	@Override
	public boolean mouseReleased(MouseButtonEvent event) {
		activeDrag = null;
		rotating = false;
		pointerHeld = false;
		return super.mouseReleased(event);
	}

	/**
	 * Scrolls the card by 24 per wheel step while the pointer is over its content; the step
	 * ignores how far the wheel moved.
	 */
	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
		if (cardScrollMax > 0 && cardContent.contains(mouseX, mouseY)) {
			cardScroll = Math.clamp(cardScroll - (int) Math.signum(scrollY) * 24, 0, cardScrollMax);
			return true;
		}
		return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
	}

	/**
	 * First join cannot be left with Escape.
	 */
	@Override
	public boolean shouldCloseOnEsc() {
		return !firstJoin;
	}

	/**
	 * Outside first join, closing sends the close message and leaves through requestClose.
	 */
	@Override
	public void onClose() {
		if (!firstJoin)
			requestClose();
	}

	/**
	 * Clears the main preview and every possible tile preview id, then closes the art and fog
	 * textures.
	 */
	@Override
	public void removed() {
		if (previewPlayerId != null) {
			HumanoidPlayerRenderer.clearPreview(previewPlayerId, previewInstanceId);
			for (int index = 0; index < MAX_TILE_PREVIEWS; index++)
				HumanoidPlayerRenderer.clearPreview(previewPlayerId, previewInstanceId + 1L + index);
		}
		if (art != null) {
			art.close();
			art = null;
		}
		if (fog != null) {
			fog.close();
			fog = null;
		}
		super.removed();
	}

	/**
	 * Switches tabs through reconcile. A real change resets the scroll, view override and status,
	 * and entering the weapon category requests fresh weapon data.
	 */
	private void selectTab(CustomizationSections.Tab next) {
		CustomizationSections.Tab reconciled = CustomizationSections.reconcile(race, next);
		if (reconciled != tab) {
			cardScroll = 0;
			viewOverride = null;
			weaponStatus = "";
			if (CustomizationSections.categoryOf(race, reconciled).id().equals("weapon"))
				requestWeaponSync();
		}
		tab = reconciled;
	}

	/** Asks the server for fresh zanpakuto and sheathe editor state without
	 *  opening their own screens. */
	private void requestWeaponSync() {
		// Both syncs send the same arguments: open_screen false and the tier under edit.
		CompoundTag args = new CompoundTag();
		args.putBoolean("open_screen", false);
		args.putString("tier", weaponTier);
		ClientPacketDistributor.sendToServer(new BleachInventoryActionPayload(BleachInventoryActionPayload.Action.ZANPAKUTO_EDITOR_SYNC, args));
		ClientPacketDistributor.sendToServer(new BleachInventoryActionPayload(BleachInventoryActionPayload.Action.SHEATHE_EDITOR_SYNC, args));
	}

	/**
	 * Only a real change updates the draft and is sent, as 1 for female and 0 for male.
	 */
	private void setGender(boolean female) {
		if (female == draft.female)
			return;
		draft.female = female;
		applyLocalAndSend(HumanoidCustomizationActionPayload.Action.SET_GENDER, female ? 1 : 0, 0, 0);
	}

	/**
	 * Stores a style index in the draft field for the action and sends it; other actions are
	 * ignored.
	 */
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
		// Optional styles are sent shifted by one so that "None" (-1) becomes 0.
		boolean optional = action == HumanoidCustomizationActionPayload.Action.SET_HAIR_TYPE_2
				|| action == HumanoidCustomizationActionPayload.Action.SET_MARKING_TYPE;
		// With the shift, None (-1) goes out as 0 and type 3 as 4; required styles go out
		// unshifted.
		applyLocalAndSend(action, optional ? Math.max(0, index + 1) : index, 0, 0);
	}

	/**
	 * Splits the colour into channels, stores them in the draft field for the action and sends
	 * them; reiatsu is stored as one 24-bit colour.
	 */
	private void setColor(HumanoidCustomizationActionPayload.Action action, int rgb) {
		int red = CustomizationPalette.red(rgb);
		int green = CustomizationPalette.green(rgb);
		int blue = CustomizationPalette.blue(rgb);
		switch (action) {
			case SET_HAIR_COLOR -> { draft.hairR = red; draft.hairG = green; draft.hairB = blue; }
			case SET_HAIR_2_COLOR -> { draft.hair2R = red; draft.hair2G = green; draft.hair2B = blue; }
			case SET_EYE_COLOR -> { draft.eyeR = red; draft.eyeG = green; draft.eyeB = blue; }
			case SET_SKIN_COLOR -> { draft.skinR = red; draft.skinG = green; draft.skinB = blue; }
			case SET_REIATSU_COLOR -> draft.reiatsuColor = new ReiatsuColor(rgb & 0x00FFFFFF);
			default -> {
				return;
			}
		}
		applyLocalAndSend(action, red, green, blue);
	}

	/**
	 * Sends server rerolls for every style and colour. The draft learns their results only when
	 * tick sees the appearance signature change. Skin is picked locally from the six presets and
	 * applied like a swatch click.
	 */
	private void randomizeEverything(boolean naturalHair) {
		send(HumanoidCustomizationActionPayload.Action.REROLL_HAIR_TYPE, 0, 0, 0);
		send(HumanoidCustomizationActionPayload.Action.REROLL_HAIR_TYPE_2, 0, 0, 0);
		send(naturalHair ? HumanoidCustomizationActionPayload.Action.REROLL_HAIR_COLOR_NATURAL
				: HumanoidCustomizationActionPayload.Action.REROLL_HAIR_COLOR_RANDOM, 0, 0, 0);
		send(naturalHair ? HumanoidCustomizationActionPayload.Action.REROLL_HAIR_2_COLOR_NATURAL
				: HumanoidCustomizationActionPayload.Action.REROLL_HAIR_2_COLOR_RANDOM, 0, 0, 0);
		send(HumanoidCustomizationActionPayload.Action.REROLL_EYE_TYPE, 0, 0, 0);
		send(HumanoidCustomizationActionPayload.Action.REROLL_EYE_COLOR, 0, 0, 0);
		send(HumanoidCustomizationActionPayload.Action.REROLL_MOUTH_TYPE, 0, 0, 0);
		send(HumanoidCustomizationActionPayload.Action.REROLL_MARKING_TYPE, 0, 0, 0);
		send(HumanoidCustomizationActionPayload.Action.REROLL_REIATSU_COLOR, 0, 0, 0);
		// Math.random() × 6 truncates to an index from 0 to 5.
		HumanoidAppearanceCatalog.Rgb skin = HumanoidAppearanceCatalog.selectableSkinPalette((int) (Math.random() * 6.0));
		if (skin != null)
			setColor(HumanoidCustomizationActionPayload.Action.SET_SKIN_COLOR,
					CustomizationPalette.rgb(skin.red(), skin.green(), skin.blue()));
	}

	/**
	 * Writing the draft to the player first and recording the new signature keeps tick from
	 * treating this edit as an outside change.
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
	 * Each payload takes the next sequence number from the session.
	 */
	private void send(HumanoidCustomizationActionPayload.Action action, int primary, int secondary, int tertiary) {
		ClientPacketDistributor.sendToServer(new HumanoidCustomizationActionPayload(
				session.nonce(), session.takeSequence(), action, primary, secondary, tertiary));
	}

	/**
	 * First-join confirm. In the character flow it marks the finish, sends close and waits for the
	 * hand-off; otherwise it only schedules a short close.
	 */
	private void confirmFirstJoin() {
		if (completionSent)
			return;
		if (returnDestination == OpenHumanoidCustomizationPayload.ReturnDestination.CHARACTER_FLOW) {
			// If the character flow refuses the finish, nothing is marked sent and the button can
			// be pressed again.
			if (!CharacterFlowClient.finishCreationOnce(""))
				return;
			completionSent = true;
			ClientPacketDistributor.sendToServer(HumanoidCustomizationActionPayload.close(session.nonce(), session.takeSequence()));
			// Give the character flow time to take over before the screen closes itself.
			completionCloseAt = System.currentTimeMillis() + FLOW_HANDOFF_GRACE_MILLIS;
			return;
		}
		// Outside the character flow no payload is sent here; the screen just closes after
		// CONFIRM_MILLIS.
		completionSent = true;
		completionCloseAt = System.currentTimeMillis() + CONFIRM_MILLIS;
	}

	/**
	 * Sends the close message with the next sequence number, then leaves.
	 */
	private void requestClose() {
		if (leaving)
			return;
		ClientPacketDistributor.sendToServer(HumanoidCustomizationActionPayload.close(session.nonce(), session.takeSequence()));
		leaveScreen();
	}

	/**
	 * Returns to the inventory when that was the destination, trying the layered return before the
	 * plain one; if neither takes over, or for any other destination, the screen is cleared.
	 */
	private void leaveScreen() {
		if (leaving || minecraft == null)
			return;
		leaving = true;
		if (returnDestination == OpenHumanoidCustomizationPayload.ReturnDestination.INVENTORY) {
			if (inventoryLayered && BleachInventoryClient.returnFromCustomizationLayer(inventoryReturnScreen))
				return;
			if (BleachInventoryClient.returnFromCustomization(inventoryReturnScreen))
				return;
		}
		minecraft.gui.setScreen(null);
	}

	/**
	 * Player race from the mod variables, or an empty string when the player, the variables or the
	 * race is missing.
	 */
	private static String readRace(LocalPlayer player) {
		if (player == null)
			return "";
		BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
		return variables == null || variables.Race == null ? "" : variables.Race;
	}

	/**
	 * One preview tile: its value, caption and the change applied to the appearance for its
	 * preview.
	 */
	private record Option(int value, String label, Consumer<AppearanceVariables> mutation) {
	}

	/** Layout cursor: y walks downwards as rows are added. */
	private static final class Flow {
		/**
		 * Left edge and width of the column being laid out.
		 */
		private final int x;
		private final int width;
		/**
		 * Content bottom in scrolled space, stored at construction.
		 */
		private final int bottom;
		/**
		 * Next free row; every control advances it by its own height and gap.
		 */
		private int y;

		private Flow(int x, int y, int width, int bottom) {
			this.x = x;
			this.y = y;
			this.width = width;
			this.bottom = bottom;
		}
	}

	/**
	 * A clickable rectangle from the last frame; clipped marks card controls subject to
	 * reachable().
	 */
	private record Hit(HumanoidCustomizationLayout.Rect bounds, Runnable action, boolean clipped) {
	}

	/** [baseGrow] is the bracket's resting outset in texels: 2 for swatches, 1 for tiles. */
	private record Selection(HumanoidCustomizationLayout.Rect bounds, int baseGrow) {
	}

	/**
	 * A slider bar from the last frame and the handler that takes the fraction.
	 */
	private record Drag(HumanoidCustomizationLayout.Rect bounds, DoubleConsumer apply, boolean clipped) {
		/**
		 * Fraction from the bar's left edge: a bar at x 20, 200 wide, pressed at 70 gives 0.25.
		 * Positions outside the bar clamp to 0 or 1, and the width is at least 1.
		 */
		void applyAt(double pointerX) {
			double fraction = (pointerX - bounds.x()) / Math.max(1, bounds.width());
			apply.accept(Math.clamp(fraction, 0.0, 1.0));
		}
	}
}
