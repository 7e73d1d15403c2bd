/*
 * Client screen where a player restyles their Zanpakuto, sheath or Quincy spirit weapon. Every
 * change is sent to the server as an action payload, and the screen redraws from the snapshot the
 * server sends back. On each frame, click and tooltip it rebuilds a View from the stored snapshot
 * and a fresh list of Control records, so a button's disabled reason always comes from the latest
 * snapshot. sendAction stamps each request with the selected tier and an id from a
 * WeaponEditorRequestGate, setSnapshot hands the echoed id back, and tick resynchronizes when the
 * gate reports a timeout.
 */
package net.mcreator.bleachcraft.client.weaponeditor;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.RaceStateResolver;
import net.mcreator.bleachcraft.client.customization.InventoryCustomizationTransition;
import net.mcreator.bleachcraft.client.inventory.BleachInventoryClient;
import net.mcreator.bleachcraft.client.inventory.BleachInventoryScreen;
import net.mcreator.bleachcraft.client.render.player.HumanoidPlayerRenderer;
import net.mcreator.bleachcraft.client.render.sheathe.SheathedWeaponRenderLayer;
import net.mcreator.bleachcraft.client.render.sheathe.SheathedWeaponSnapshotExtractor;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.data.SheatheRegistry;
import net.mcreator.bleachcraft.inventory.BleachInventoryData;
import net.mcreator.bleachcraft.inventory.WeaponEditorSnapshot;
import net.mcreator.bleachcraft.network.BleachInventoryActionPayload;
import net.mcreator.bleachcraft.zanpakuto.CustomZanpakutoData;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.joml.Matrix3x2fStack;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;

/**
 * Screen state lives in plain fields: the snapshot, the active tab and tier, animation timers,
 * preview angles and the return handshake. Controls are never stored; they are rebuilt from the
 * layout and the current View each time they are needed.
 */
public final class WeaponEditorScreen extends Screen {
	/**
	 * How long, in milliseconds, a clicked control counts as pressed; withInteractionTransform
	 * also maps elapsed time over this span to an animation progress from 0 to 1.
	 */
	private static final long PRESS_MILLIS = 280L;
	/**
	 * The cursor must stay on the same control this long before renderTooltip draws its card.
	 */
	private static final long TOOLTIP_DELAY_MILLIS = 3_000L;
	/**
	 * How long tick waits on the request gate before it gives up on a response and sends a fresh
	 * sync.
	 */
	private static final long REQUEST_TIMEOUT_MILLIS = 3_000L;
	private static final int TEXT = 0xFFF4F2ED;
	private static final int SOFT_TEXT = 0xDDF4F2ED;
	private static final int MUTED = 0xFF8C949C;
	private static final int ORANGE = 0xFFFF7026;
	private static final int SELECTED = 0x66FF7026;
	private static final int ERROR = 0xFFE3A5A5;
	/**
	 * Every label is built through uiText with this style, so all screen text uses the mod's own
	 * font.
	 */
	private static final FontDescription.Resource UI_FONT = new FontDescription.Resource(
			Identifier.fromNamespaceAndPath("bleachcraft", "bleachcraft"));
	private static final Style UI_STYLE = Style.EMPTY.withFont(UI_FONT);
	/**
	 * drawTexture stretches each whole texture into a layout rectangle; the texture sizes are
	 * passed at each draw call.
	 */
	private static final Identifier BACKGROUND = id("textures/screens/tybw/psd/shared/background_splash.png");
	private static final Identifier PREVIEW_CARD = id("textures/screens/tybw/psd/stats/character_preview_background.png");
	private static final Identifier PREVIEW_FRAME = id("textures/screens/tybw/psd/stats/character_preview_frame.png");
	private static final Identifier BUTTON = id("textures/screens/tybw/psd/stats/rail_button.png");
	private static final Identifier TOOLTIP = id("textures/screens/tybw/editor/zanpakuto_tooltip_card.png");

	/**
	 * Passed to BleachInventoryClient when the player goes Back, so the inventory screen this
	 * editor was opened from is restored.
	 */
	private final BleachInventoryScreen inventoryReturnScreen;
	private final InventoryCustomizationTransition transition;
	/**
	 * When true, the editor is drawn over the inventory: the vanilla background is skipped and
	 * Back plays the slide-out transition.
	 */
	private final boolean inventoryLayered;
	/**
	 * XORs the current nanosecond clock with this object's identity hash, so two editor instances
	 * are unlikely to share an id; the same id is used when marking the preview avatar and when
	 * clearing it in removed().
	 */
	private final long previewInstanceId = System.nanoTime() ^ System.identityHashCode(this);

	/**
	 * Starts on the Zanpakuto tab; the constructor switches Quincy players to the spirit weapon
	 * tab.
	 */
	private Tab activeTab = Tab.ZANPAKUTO;
	/**
	 * Sent as "tier" with every action; tier buttons store the normalized form returned by
	 * CustomZanpakutoData.normalizeTier.
	 */
	private String selectedTier = "sealed";
	/**
	 * Held as a private copy; view(), decodeInventory() and editorCompound() all read from it.
	 */
	private CompoundTag snapshot;
	private String statusMessage;
	private boolean colorLinksOpen;
	/**
	 * A value of -1 means there is no override. Toggling a color link sets the new mask here right
	 * away, so the modal shows it before the server replies. setSnapshot, a tab switch and a tier
	 * switch all reset it to -1.
	 */
	private int colorLinkMaskOverride = -1;

	/**
	 * Together with pressedAt, this drives the press animation; renderControl compares each
	 * control's id against it.
	 */
	private String pressedControl = "";
	private long pressedAt;
	/**
	 * Together with hoveredSince, this times the tooltip delay; the timer restarts whenever the
	 * hovered id changes.
	 */
	private String hoveredControl = "";
	private long hoveredSince;

	/**
	 * Set only when a left click lands inside the preview and hits no control; cleared on release.
	 */
	private boolean previewDragging;
	private double previewLastX;
	private double previewLastY;
	/**
	 * The katana and the greatsword keep separate angles, so switching between the two layouts
	 * restores each one's own view. Pitch is clamped to the range -70 to 70 while dragging.
	 */
	private float katanaYaw = 35.0F;
	private float katanaPitch = 20.0F;
	private float greatswordYaw;
	private float greatswordPitch;
	/**
	 * Yaw forced onto the local player while the character preview is drawn; changed by dragging
	 * and by the arrow buttons.
	 */
	private float playerPreviewYaw = 180.0F;

	/**
	 * Tracks the request that is in flight; sendAction asks it for ids and setSnapshot passes the
	 * echoed id back.
	 */
	private final WeaponEditorRequestGate requestGate = new WeaponEditorRequestGate();
	/**
	 * Return handshake: beginReturn sets returning, the render pass sets
	 * terminalReturnFrameExtracted after drawing a fully off-screen frame, and tick then swaps the
	 * screen and clears both flags.
	 */
	private boolean returning;
	private boolean terminalReturnFrameExtracted;
	/**
	 * The player UUID used with previewInstanceId to clear preview state in removed(); it stays
	 * null if no player existed at init.
	 */
	private UUID previewPlayerId;

	/**
	 * Copies the snapshot (an empty tag if null) and picks the starting tier from the weapon in
	 * the weapon slot. It picks the starting tab from the race. The minecraft field may not be set
	 * yet, so decodeInventory and view() rely on their null checks and fall back to an empty
	 * registry access and default appearance data.
	 */
	public WeaponEditorScreen(CompoundTag snapshot, String statusMessage, BleachInventoryScreen returnScreen,
			InventoryCustomizationTransition transition, boolean inventoryLayered) {
		super(Component.literal("Weapon Editor"));
		this.snapshot = snapshot == null ? new CompoundTag() : snapshot.copy();
		this.statusMessage = statusMessage == null ? "" : statusMessage;
		this.inventoryReturnScreen = returnScreen;
		this.transition = transition;
		this.inventoryLayered = inventoryLayered;
		// An empty weapon slot keeps the default "sealed" tier.
		ItemStack preferredWeapon = decodeInventory().getWeaponSlot();
		if (!preferredWeapon.isEmpty())
			this.selectedTier = CustomZanpakutoData.getTier(preferredWeapon);
		if (isQuincy())
			this.activeTab = Tab.SPIRIT_WEAPON;
	}

	/**
	 * Called with each server response. The response replaces the local snapshot, and its echoed
	 * request id is passed to the gate so a pending request can finish. A missing id reads as 0.
	 */
	public void setSnapshot(CompoundTag snapshot, String statusMessage) {
		this.snapshot = snapshot == null ? new CompoundTag() : snapshot.copy();
		this.statusMessage = statusMessage == null ? "" : statusMessage;
		long echoedRequest = editorCompound().getLongOr("request_id", 0L);
		requestGate.accept(echoedRequest);
		// The server's color-link mask is now the source of truth, so the optimistic override is
		// dropped.
		colorLinkMaskOverride = -1;
	}

	@Override
	protected void init() {
		// Records the player id for cleanup and asks for a sync that matches the tab. A sync costs
		// 0, so it is sent even while a costed request is pending.
		previewPlayerId = minecraft != null && minecraft.player != null ? minecraft.player.getUUID() : null;
		sendAction(activeTab == Tab.ZANPAKUTO ? BleachInventoryActionPayload.Action.ZANPAKUTO_EDITOR_SYNC
				: BleachInventoryActionPayload.Action.SHEATHE_EDITOR_SYNC, 0, null);
	}

	@Override
	public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		// When layered, the inventory underneath stays visible instead of being covered by the
		// default screen background.
		if (!inventoryLayered)
			super.extractBackground(graphics, mouseX, mouseY, partialTick);
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		// yOffset slides the whole layout vertically while the transition runs; it is 0 when there
		// is no transition.
		long now = System.currentTimeMillis();
		int yOffset = transition == null ? 0 : transition.customizationOffsetY(now, height);
		WeaponEditorLayout layout = new WeaponEditorLayout(width, height).translatedY(yOffset);
		View view = view();
		// Controls are rebuilt every frame, so disabled reasons and selection follow the latest
		// snapshot and gate state.
		List<Control> controls = controls(layout, view);

		// Drawing order sets the stacking: background and cards, then headers, info and preview,
		// then controls, footer, the color-link modal and finally the tooltip.
		drawTexture(graphics, BACKGROUND, layout.background(), 2536, 1427);
		drawTexture(graphics, PREVIEW_CARD, layout.previewCard(), 555, 583);
		drawContentCard(graphics, layout.infoCard());
		drawContentCard(graphics, layout.actionCard());
		drawTexture(graphics, PREVIEW_FRAME, layout.previewContent(), 501, 506);
		renderHeaders(graphics, layout, view);
		renderInfo(graphics, layout, view);
		if (activeTab == Tab.ZANPAKUTO) {
			ItemStack weapon = view.weapon();
			if (!weapon.isEmpty()) {
				// The greatsword and katana models use different base orientations. Greatsword yaw
				// is offset by 45.5 and its pitch is used as is. Katana pitch is offset by 180.
				// With the defaults, a katana is submitted at yaw 35 and pitch 200.
				boolean greatsword = CustomZanpakutoData.usesGreatswordParts(weapon, selectedTier);
				// The inset is 8 layout units scaled by unitScale, but never under 2 pixels; for
				// example, it is 8 pixels at scale 1 and 4 pixels at scale 0.5.
				WeaponPreviewPictureInPicture.submit(graphics, weapon, selectedTier,
						layout.previewContent().inset(Math.max(2, Math.round(8.0F * layout.unitScale()))),
						greatsword ? 45.5F + greatswordYaw : katanaYaw,
						greatsword ? greatswordPitch : 180.0F + katanaPitch, false, 0.75F);
			}
		} else {
			// The sheath and spirit weapon tabs show the posed player model instead of a lone
			// weapon.
			renderPlayerPreview(graphics, layout.previewContent(), partialTick);
		}
		// Controls are drawn in list order, so later entries paint over earlier ones; mouseClicked
		// scans backwards for the same reason.
		for (Control control : controls)
			renderControl(graphics, control, mouseX, mouseY, now, layout.unitScale());
		renderFooter(graphics, layout, view);
		// Modal chrome is drawn after the controls; renderColorLinkModal moves to a new stratum
		// first.
		if (colorLinksOpen)
			renderColorLinkModal(graphics, layout, view);
		// The tooltip is drawn last so it sits above everything, including the modal.
		renderTooltip(graphics, controls, mouseX, mouseY, now);
		super.extractRenderState(graphics, mouseX, mouseY, partialTick);
		// The screen only switches back once a frame with the editor fully slid off-screen has been drawn.
		if (returning && transition != null && transition.returnComplete(now) && yOffset >= Math.max(1, height))
			terminalReturnFrameExtracted = true;
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean debugModifier) {
		// Only the left button is handled here; other buttons go to the default Screen handling.
		if (event.button() != 0)
			return super.mouseClicked(event, debugModifier);
		long now = System.currentTimeMillis();
		// Clicks are swallowed, not passed on, while the editor slides in or out, so no action
		// fires mid-animation.
		if (returning || transition != null && transition.isEntering(now))
			return true;
		WeaponEditorLayout layout = new WeaponEditorLayout(width, height);
		View view = view();
		List<Control> controls = controls(layout, view);
		// An open modal behaves as modal: clicks outside its rectangle are consumed and do
		// nothing.
		if (colorLinksOpen && !layout.colorLinkModal().contains(event.x(), event.y()))
			return true;
		// Later controls are drawn on top, so they take the click first.
		for (int index = controls.size() - 1; index >= 0; index--) {
			Control control = controls.get(index);
			if (!control.bounds().contains(event.x(), event.y()))
				continue;
			// While the color-link modal is open, only its own buttons take clicks.
			if (colorLinksOpen && !control.id().startsWith("link_"))
				continue;
			// The press animation and click sound play even on a disabled control. A disabled
			// control shows its reason in the status line instead of running its action.
			press(control.id());
			if (!control.disabledReason().isBlank()) {
				statusMessage = control.disabledReason();
			} else {
				control.action().run();
			}
			return true;
		}
		// Rotation dragging starts only when no control was hit and the modal is closed.
		if (!colorLinksOpen && layout.previewContent().contains(event.x(), event.y())) {
			previewDragging = true;
			previewLastX = event.x();
			previewLastY = event.y();
			return true;
		}
		return super.mouseClicked(event, debugModifier);
	}

	@Override
	public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
		if (!previewDragging || event.button() != 0)
			return super.mouseDragged(event, dragX, dragY);
		// Deltas are measured from the last stored cursor position, not from dragX/dragY. Dragging
		// 10 px right adds 9 degrees of yaw; dragging 20 px down adds 11 degrees of pitch, so a
		// pitch of 65 would become 76 and be clamped to 70.
		double deltaX = event.x() - previewLastX;
		double deltaY = event.y() - previewLastY;
		previewLastX = event.x();
		previewLastY = event.y();
		// The player preview only turns horizontally; vertical movement is ignored there.
		if (activeTab != Tab.ZANPAKUTO) {
			playerPreviewYaw += (float) deltaX * 0.9F;
		} else if (CustomZanpakutoData.usesGreatswordParts(view().weapon(), selectedTier)) {
			greatswordYaw += (float) deltaX * 0.9F;
			greatswordPitch = Math.clamp(greatswordPitch + (float) deltaY * 0.55F, -70.0F, 70.0F);
		} else {
			katanaYaw += (float) deltaX * 0.9F;
			katanaPitch = Math.clamp(katanaPitch + (float) deltaY * 0.55F, -70.0F, 70.0F);
		}
		return true;
	}

	@Override
	public boolean mouseReleased(MouseButtonEvent event) {
		if (event.button() != 0 || !previewDragging)
			return super.mouseReleased(event);
		previewDragging = false;
		return true;
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		// Every key is swallowed during the slide-out, so Escape cannot interrupt the return
		// handshake.
		if (returning)
			return true;
		// Escape closes straight to gameplay; only the Back button goes back to the inventory.
		if (event.isEscape() || event.key() == GLFW.GLFW_KEY_ESCAPE) {
			closeToGameplay();
			return true;
		}
		// The inventory key also closes straight to gameplay rather than reopening the inventory.
		if (minecraft != null && minecraft.options != null && minecraft.options.keyInventory != null
				&& minecraft.options.keyInventory.matches(event)) {
			closeToGameplay();
			return true;
		}
		return super.keyPressed(event);
	}

	@Override
	public void tick() {
		super.tick();
		long now = System.currentTimeMillis();
		// If the gate says the pending request is too old, it is cleared and a fresh sync for the
		// current tab is sent. The status text contains "timed out", so isError shows it in the
		// error color.
		if (requestGate.hasTimedOut(now, REQUEST_TIMEOUT_MILLIS)) {
			requestGate.clear();
			statusMessage = "Editor request timed out; resynchronizing.";
			sendAction(activeTab == Tab.ZANPAKUTO ? BleachInventoryActionPayload.Action.ZANPAKUTO_EDITOR_SYNC
					: BleachInventoryActionPayload.Action.SHEATHE_EDITOR_SYNC, 0, null);
		}
		// Runs only after extractRenderState has marked a frame drawn with the editor fully
		// off-screen, so the swap never shows a half-slid editor.
		if (returning && terminalReturnFrameExtracted) {
			returning = false;
			terminalReturnFrameExtracted = false;
			// The layered return is tried first; the full return is used only if the layered one
			// reports false.
			if (!BleachInventoryClient.returnFromCustomizationLayer(inventoryReturnScreen))
				BleachInventoryClient.returnFromCustomization(inventoryReturnScreen);
		}
	}

	@Override
	public void onClose() {
		closeToGameplay();
	}

	@Override
	public void removed() {
		// Preview state is cleared with the same player id and instance id used when it was
		// marked; previewPlayerId is null if no player was present.
		HumanoidPlayerRenderer.clearPreview(previewPlayerId, previewInstanceId);
		super.removed();
	}

	@Override
	public boolean isPauseScreen() {
		// The game keeps running while the editor is open.
		return false;
	}

	/**
	 * List order matters: tabs first, then Exit and Back, then the controls for the active tab.
	 * Clicks scan from the end and tooltips keep the last match, so later entries win overlaps.
	 * Quincy players see the spirit weapon tab in the first slot; everyone else sees the Zanpakuto
	 * tab. Both layouts have exactly two tabs.
	 */
	private List<Control> controls(WeaponEditorLayout layout, View view) {
		List<Control> controls = new ArrayList<>();
		boolean quincy = view.quincy();
		int tabs = 2;
		if (quincy) {
			controls.add(tabControl("spirit_tab", "Spirit Weapon", layout.tab(0, tabs), activeTab == Tab.SPIRIT_WEAPON,
					() -> selectTab(Tab.SPIRIT_WEAPON)));
		} else {
			controls.add(tabControl("zanpakuto_tab", "Zanpakuto", layout.tab(0, tabs), activeTab == Tab.ZANPAKUTO,
					() -> selectTab(Tab.ZANPAKUTO)));
		}
		controls.add(
				tabControl("sheathe_tab", "Sheath", layout.tab(1, tabs), activeTab == Tab.SHEATHE, () -> selectTab(Tab.SHEATHE)));
		// Exit and Back have no cost or disabled reason, so they always work.
		controls.add(new Control("exit", "X", layout.exitButton(), 0, false, "",
				"EXIT", "Close directly to gameplay.", this::closeToGameplay));
		controls.add(new Control("back", "Back", layout.backButton(), 0, false, "",
				"BACK", "Return to the BleachCraft inventory.", this::beginReturn));
		// Any tab other than Zanpakuto or Sheathe falls through to the spirit weapon controls.
		if (activeTab == Tab.ZANPAKUTO) {
			addZanpakutoControls(controls, layout, view);
		} else if (activeTab == Tab.SHEATHE) {
			addSheathControls(controls, layout, view);
		} else {
			addSpiritControls(controls, layout, view);
		}
		return controls;
	}

	/**
	 * Lays out a nine-row grid: row 0 holds the tiers, 1 the color links, 2 type and base, 3–4 the
	 * guard, 5–6 the handle and 7–8 the blade. For Arrancar, the middle tier is "res" (labeled
	 * Resurreccion), and the last tier keeps the "bankai" id but is labeled Segunda.
	 */
	private void addZanpakutoControls(List<Control> controls, WeaponEditorLayout layout, View view) {
		WeaponEditorLayout.Rect tiers = layout.actionRow(0, 9);
		String middleTier = view.arrancar() ? "res" : "shikai";
		String middleLabel = view.arrancar() ? "Resurreccion" : "Shikai";
		String finalLabel = view.arrancar() ? "Segunda" : "Bankai";
		controls.add(tierControl("tier_sealed", "Sealed", split(tiers, 0, 3), "sealed", view));
		controls.add(tierControl("tier_release", middleLabel, split(tiers, 1, 3), middleTier, view));
		controls.add(tierControl("tier_final", finalLabel, split(tiers, 2, 3), "bankai", view));

		// Opening the color-link modal is free, but it is still disabled by the same checks as any
		// edit of the selected tier.
		controls.add(mutation("links", "Part Color Links", layout.actionRow(1, 9), 0,
				commonReason(view, 0), "PART COLOR LINKS", "Choose which part colors change together.",
				() -> colorLinksOpen = !colorLinksOpen));

		WeaponEditorLayout.Rect structure = layout.actionRow(2, 9);
		// Each cost is passed twice: to mutation for the tooltip and disabled reason, and to
		// sendAction for the gate check. A type reroll costs 1 and a base reroll costs 3.
		controls.add(mutation("type", "Weapon Type", layout.splitLeft(structure), 1,
				typeReason(view), "WEAPON TYPE", "Switch this tier between compatible weapon layouts.",
				() -> sendAction(BleachInventoryActionPayload.Action.ZANPAKUTO_REROLL_TYPE, 1, null)));
		controls.add(mutation("base", "Base Model", layout.splitRight(structure), 3,
				baseReason(view), "BASE MODEL", "Reroll the guard and handle as one matching set.",
				() -> sendAction(BleachInventoryActionPayload.Action.ZANPAKUTO_REROLL_BASE, 3, null)));

		// Each call adds one model row and one color row, starting at the given row number.
		addPartControls(controls, layout, view, 3, "guard",
				BleachInventoryActionPayload.Action.ZANPAKUTO_REROLL_GUARD,
				BleachInventoryActionPayload.Action.ZANPAKUTO_REROLL_GUARD_COLOR,
				BleachInventoryActionPayload.Action.ZANPAKUTO_REROLL_GUARD_METALLIC_COLOR);
		addPartControls(controls, layout, view, 5, "handle",
				BleachInventoryActionPayload.Action.ZANPAKUTO_REROLL_HANDLE,
				BleachInventoryActionPayload.Action.ZANPAKUTO_REROLL_HANDLE_COLOR,
				BleachInventoryActionPayload.Action.ZANPAKUTO_REROLL_HANDLE_METALLIC_COLOR);
		addPartControls(controls, layout, view, 7, "blade",
				BleachInventoryActionPayload.Action.ZANPAKUTO_REROLL_BLADE,
				BleachInventoryActionPayload.Action.ZANPAKUTO_REROLL_BLADE_COLOR,
				BleachInventoryActionPayload.Action.ZANPAKUTO_REROLL_BLADE_METALLIC_COLOR);
		// Link controls are added last, so they are the topmost entries when clicks and tooltips
		// scan the list.
		if (colorLinksOpen)
			addColorLinkControls(controls, layout, view);
	}

	/**
	 * The guard and handle always get a model button, but the blade gets one only when the weapon
	 * uses greatsword parts at this tier. The two color buttons always go on the row after the
	 * model row, even when the model button is skipped, which leaves that row empty.
	 */
	private void addPartControls(List<Control> controls, WeaponEditorLayout layout, View view, int row, String part,
			BleachInventoryActionPayload.Action modelAction, BleachInventoryActionPayload.Action colorAction,
			BleachInventoryActionPayload.Action metallicAction) {
		String upper = part.toUpperCase(Locale.ROOT);
		if (!"blade".equals(part) || CustomZanpakutoData.usesGreatswordParts(view.weapon(), selectedTier))
			controls.add(mutation(part + "_model", upper + " Model", layout.actionRow(row, 9), 1,
					partModelReason(view, part), upper + " MODEL", "Reroll this part within the compatibility matrix.",
					() -> sendAction(modelAction, 1, null)));
		// The left half rerolls from the colorful palette and the right half from the metallic
		// palette.
		WeaponEditorLayout.Rect colors = layout.actionRow(row + 1, 9);
		controls.add(mutation(part + "_color", "Colorful", layout.splitLeft(colors), 1,
				partColorReason(view, part, true), upper + " COLORFUL", "Choose from the colorful palette.",
				() -> sendAction(colorAction, 1, null)));
		controls.add(mutation(part + "_metal", "Metallic", layout.splitRight(colors), 1,
				partColorReason(view, part, false), upper + " METALLIC", "Choose from the metallic palette.",
				() -> sendAction(metallicAction, 1, null)));
	}

	/**
	 * Sizes rows relative to the modal. The margin is at least 4 px or a fortieth of the width;
	 * the row height is a fifth of the height, clamped to 16–26; the header is at least 30 px or a
	 * third of the height. For a 200 by 120 modal, that gives a margin of 5, rows of 24 and a
	 * header of 40, so the rows start 40 and 69 px below the top.
	 */
	private void addColorLinkControls(List<Control> controls, WeaponEditorLayout layout, View view) {
		WeaponEditorLayout.Rect modal = layout.colorLinkModal();
		int margin = Math.max(4, modal.width() / 40);
		int height = Math.clamp(modal.height() / 5, 16, 26);
		int headerHeight = Math.max(30, modal.height() / 3);
		WeaponEditorLayout.Rect first = new WeaponEditorLayout.Rect(modal.x() + margin,
				modal.y() + headerHeight, modal.width() - margin * 2, height);
		WeaponEditorLayout.Rect second = new WeaponEditorLayout.Rect(modal.x() + margin,
				first.bottom() + margin, modal.width() - margin * 2, height);
		// The bit values 1, 2 and 4 match the guard, handle and blade flags decoded by
		// renderColorLinkModal.
		controls.add(linkControl("link_guard", "Toggle Guard", layout.splitLeft(first), 1, view));
		controls.add(linkControl("link_handle", "Toggle Handle", layout.splitRight(first), 2, view));
		controls.add(linkControl("link_blade", "Toggle Blade", layout.splitLeft(second), 4, view));
		// Done only closes the modal locally and sends nothing.
		controls.add(new Control("link_done", "Done", layout.splitRight(second), 0, false, "",
				"DONE", "Close the color-link editor.", () -> colorLinksOpen = false));
	}

	/**
	 * A link button is selected when its bit is set in the current mask, which is the override if
	 * one is set and otherwise the weapon's mask for the selected tier.
	 */
	private Control linkControl(String id, String label, WeaponEditorLayout.Rect bounds, int bit, View view) {
		int mask = currentColorLinkMask(view.weapon());
		String part = bit == 1 ? "guard" : bit == 2 ? "handle" : "blade";
		// The metallic-color check is used so the greatsword-only rule for colorful blades does
		// not block linking the blade.
		String reason = partColorReason(view, part, false);
		// Link toggles cost 0, so sendAction does not check the gate; this disables the button
		// while another response is outstanding.
		if (reason.isBlank() && requestGate.isPending())
			reason = "Waiting for the previous editor response.";
		return new Control(id, label, bounds, 0, (mask & bit) != 0, reason, part.toUpperCase(Locale.ROOT) + " COLOR LINK",
				"Toggle this part in linked rerolls.", () -> {
					// The mask is read again when the button is clicked rather than taken from
					// when the control was built. With guard and handle linked (mask 3), toggling
					// the blade sends 3 ^ 4 = 7.
					int nextMask = currentColorLinkMask(view.weapon()) ^ bit;
					colorLinkMaskOverride = nextMask;
					CompoundTag args = new CompoundTag();
					args.putInt("mask", nextMask);
					sendAction(BleachInventoryActionPayload.Action.ZANPAKUTO_SET_COLOR_LINKS, 0, args);
				});
	}

	/**
	 * Uses a five-row grid with rows 0–2 filled, plus the two rotate arrows over the preview. Sync
	 * is free; every other button costs one reroll.
	 */
	private void addSheathControls(List<Control> controls, WeaponEditorLayout layout, View view) {
		WeaponEditorLayout.Rect first = layout.actionRow(0, 5);
		controls.add(mutation("sheathe_sync", "Sync", layout.splitLeft(first), 0, "", "SYNC",
				"Refresh server-authored sheath state.", () -> sendAction(BleachInventoryActionPayload.Action.SHEATHE_EDITOR_SYNC, 0, null)));
		controls.add(mutation("sheathe_type", "Sheath Type", layout.splitRight(first), 1,
				sheathTypeReason(view), "SHEATH TYPE", "Cycle compatible stow placements.",
				() -> sendAction(BleachInventoryActionPayload.Action.SHEATHE_REROLL_TYPE, 1, null)));

		WeaponEditorLayout.Rect second = layout.actionRow(1, 5);
		controls.add(mutation("sheathe_base_all", "Base Color", layout.splitLeft(second), 1,
				sheathMutationReason(view, 1), "BASE COLOR", "Reroll the sheath base from the colorful palette.",
				() -> sendAction(BleachInventoryActionPayload.Action.SHEATHE_REROLL_BASE_COLOR, 1, null)));
		controls.add(mutation("sheathe_base_neutral", "Base Neutral", layout.splitRight(second), 1,
				sheathMutationReason(view, 1), "BASE NEUTRAL", "Reroll the sheath base from the neutral palette.",
				() -> sendAction(BleachInventoryActionPayload.Action.SHEATHE_REROLL_BASE_NEUTRAL_COLOR, 1, null)));

		WeaponEditorLayout.Rect third = layout.actionRow(2, 5);
		// Both accent buttons share one reason. A sheath type without an accent channel gets a
		// fixed message before any cost or lock check.
		String accessoryReason = supportsAccessory(view) ? sheathMutationReason(view, 1) : "This sheath has no accessory color channel.";
		controls.add(mutation("sheathe_accent_all", "Accent Color", layout.splitLeft(third), 1,
				accessoryReason, "ACCENT COLOR", "Reroll the accessory color.",
				() -> sendAction(BleachInventoryActionPayload.Action.SHEATHE_REROLL_ACCESSORY_COLOR, 1, null)));
		controls.add(mutation("sheathe_accent_neutral", "Accent Neutral", layout.splitRight(third), 1,
				accessoryReason, "ACCENT NEUTRAL", "Reroll the accessory from the neutral palette.",
				() -> sendAction(BleachInventoryActionPayload.Action.SHEATHE_REROLL_ACCESSORY_NEUTRAL_COLOR, 1, null)));

		addPlayerYawControls(controls, layout);
	}

	/**
	 * The ranged and melee rerolls spend spirit weapon tokens through USE_VIRTUAL_ITEM. Refresh
	 * Preview sends the same free sync as Sync.
	 */
	private void addSpiritControls(List<Control> controls, WeaponEditorLayout layout, View view) {
		WeaponEditorLayout.Rect first = layout.actionRow(0, 5);
		controls.add(mutation("spirit_sync", "Sync", layout.splitLeft(first), 0, "", "SYNC",
				"Refresh server-authored spirit weapon state.", () -> sendAction(BleachInventoryActionPayload.Action.SHEATHE_EDITOR_SYNC, 0, null)));
		controls.add(mutation("spirit_ranged", "Reroll Ranged", layout.splitRight(first), 1,
				spiritReason(view), "RANGED SPIRIT WEAPON", "Reroll the synchronized ranged weapon.",
				() -> sendSpiritReroll("ranged")));

		WeaponEditorLayout.Rect second = layout.actionRow(1, 5);
		controls.add(mutation("spirit_melee", "Reroll Melee", layout.splitLeft(second), 1,
				spiritReason(view), "MELEE SPIRIT WEAPON", "Reroll the synchronized alternate melee weapon.",
				() -> sendSpiritReroll("melee")));
		controls.add(mutation("spirit_refresh", "Refresh Preview", layout.splitRight(second), 0, "", "REFRESH",
				"Refresh the player preview without spending a token.",
				() -> sendAction(BleachInventoryActionPayload.Action.SHEATHE_EDITOR_SYNC, 0, null)));

		addPlayerYawControls(controls, layout);
	}

	/**
	 * The button size is the preview's smaller side divided by 7, clamped to 14–24; the margin is
	 * that side divided by 18, clamped to 4–8. For a 180 by 200 preview, that gives size 24 and
	 * margin 8, with both buttons centered vertically.
	 */
	private void addPlayerYawControls(List<Control> controls, WeaponEditorLayout layout) {
		WeaponEditorLayout.Rect preview = layout.previewContent();
		int size = Math.max(14, Math.min(24, Math.min(preview.width(), preview.height()) / 7));
		int margin = Math.max(4, Math.min(8, Math.min(preview.width(), preview.height()) / 18));
		int y = preview.centerY() - size / 2;
		// Each click turns the preview 9 degrees: the left arrow adds yaw and the right arrow
		// subtracts it.
		controls.add(new Control("preview_left", "<", new WeaponEditorLayout.Rect(
				preview.x() + margin, y, size, size), 0, false, "", "ROTATE LEFT",
				"Rotate the frozen player preview.", () -> playerPreviewYaw += 9.0F));
		controls.add(new Control("preview_right", ">", new WeaponEditorLayout.Rect(
				preview.right() - margin - size, y, size, size), 0, false, "", "ROTATE RIGHT",
				"Rotate the frozen player preview.", () -> playerPreviewYaw -= 9.0F));
	}

	/**
	 * A tier is selected when its normalized id equals the normalized selected tier. A locked tier
	 * still shows as selected if it is the current one; clicking it only shows its reason.
	 */
	private Control tierControl(String id, String label, WeaponEditorLayout.Rect bounds, String tier, View view) {
		String reason = tierReason(view, tier);
		return new Control(id, label, bounds, 0, CustomZanpakutoData.normalizeTier(tier).equals(CustomZanpakutoData
				.normalizeTier(selectedTier)), reason, label.toUpperCase(Locale.ROOT),
				"Select the appearance tier to preview and edit.", () -> {
					// Tier data comes from the server per tier, so switching drops the mask
					// override and asks for a fresh sync.
					selectedTier = CustomZanpakutoData.normalizeTier(tier);
					colorLinkMaskOverride = -1;
					sendAction(BleachInventoryActionPayload.Action.ZANPAKUTO_EDITOR_SYNC, 0, null);
				});
	}

	private Control tabControl(String id, String label, WeaponEditorLayout.Rect bounds, boolean selected,
			Runnable action) {
		return new Control(id, label, bounds, 0, selected, "", label.toUpperCase(Locale.ROOT),
				"Open this editor tab.", action);
	}

	/**
	 * A null reason is turned into an empty string so that later isBlank checks always have a
	 * string; mutation controls are never drawn as selected.
	 */
	private Control mutation(String id, String label, WeaponEditorLayout.Rect bounds, int cost, String reason,
			String title, String body, Runnable action) {
		return new Control(id, label, bounds, cost, false, reason == null ? "" : reason, title, body, action);
	}

	/**
	 * Switching tabs closes the modal and drops the mask override. The spirit weapon and sheath
	 * tabs both sync with the sheath sync action.
	 */
	private void selectTab(Tab tab) {
		activeTab = tab;
		colorLinksOpen = false;
		colorLinkMaskOverride = -1;
		sendAction(tab == Tab.ZANPAKUTO ? BleachInventoryActionPayload.Action.ZANPAKUTO_EDITOR_SYNC
				: BleachInventoryActionPayload.Action.SHEATHE_EDITOR_SYNC, 0, null);
	}

	/**
	 * The server receives the token item id and which spirit weapon slot to reroll; the cost of 1
	 * makes the gate block it while a request is pending.
	 */
	private void sendSpiritReroll(String slot) {
		CompoundTag args = new CompoundTag();
		args.putString("item_id", "item:spirit_weapon_reroll");
		args.putString("spirit_weapon_slot", slot);
		sendAction(BleachInventoryActionPayload.Action.USE_VIRTUAL_ITEM, 1, args);
	}

	/**
	 * Costed requests are refused outright while one is pending. Free requests skip this check but
	 * can still be refused by the gate's begin().
	 */
	private void sendAction(BleachInventoryActionPayload.Action action, int cost, CompoundTag extra) {
		if (cost > 0 && requestGate.isPending()) {
			statusMessage = "Waiting for the previous editor response.";
			return;
		}
		// A copy of the caller's tag is used, so the extra fields added here do not change it.
		CompoundTag args = extra == null ? new CompoundTag() : extra.copy();
		args.putBoolean("open_screen", false);
		args.putString("tier", selectedTier);
		// The gate is told whether the request is costed; -1 means it refused to start a new
		// request, and nothing is sent.
		long requestId = requestGate.begin(cost > 0, System.currentTimeMillis());
		if (requestId == -1L) {
			statusMessage = "Waiting for the previous editor response.";
			return;
		}
		args.putLong("request_id", requestId);
		ClientPacketDistributor.sendToServer(new BleachInventoryActionPayload(action, args));
	}

	/**
	 * The animated return is used only when the editor is layered and has a transition. Otherwise
	 * the inventory comes back at once. A second call during a return is ignored.
	 */
	private void beginReturn() {
		if (returning)
			return;
		// tick finishes this later, after the off-screen frame has been drawn.
		if (inventoryLayered && transition != null) {
			returning = true;
			terminalReturnFrameExtracted = false;
			transition.beginReturn(System.currentTimeMillis());
			return;
		}
		BleachInventoryClient.returnFromCustomization(inventoryReturnScreen);
	}

	/**
	 * Clears returning so a pending return handshake cannot later reopen the inventory over
	 * gameplay.
	 */
	private void closeToGameplay() {
		returning = false;
		if (minecraft != null)
			minecraft.gui.setScreen(null);
	}

	/**
	 * Checks run in order and the first non-blank reason wins: lock or unavailable race, tier
	 * unlock, empty weapon slot, element-locked tier, then cost and pending. For a Quincy with no
	 * lock reason, the tier check returns the Quincy message.
	 */
	private String commonReason(View view, int cost) {
		String lock = WeaponEditorControlPolicy.lockOrUnavailable(view.lockReason(), view.weaponEditorAvailable(),
				"Weapon customization is not available for your current race or progression.");
		if (!lock.isBlank())
			return lock;
		String tierReason = tierReason(view, selectedTier);
		if (!tierReason.isBlank())
			return tierReason;
		if (view.weapon().isEmpty())
			return "Place an editable Zanpakuto in the weapon slot first.";
		if (CustomZanpakutoData.isElementLockedTier(view.weapon(), selectedTier))
			return "Zangetsu's Shikai and Bankai are fixed.";
		return mutationReason(view, cost);
	}

	/**
	 * Creative players skip the token count but not the lock or the pending check. With cost 3 and
	 * 2 rerolls, the reason is "Requires 3 rerolls; 2 available."
	 */
	private String mutationReason(View view, int cost) {
		if (!view.lockReason().isBlank())
			return view.lockReason();
		if (cost > 0 && requestGate.isPending())
			return "Waiting for the previous editor response.";
		if (cost > 0 && !view.creative() && view.rerolls() < cost)
			return "Requires " + cost + (cost == 1 ? " reroll; " : " rerolls; ") + view.rerolls()
					+ " available.";
		return "";
	}

	/**
	 * Passes an empty lock reason to the policy, so only sheath availability is checked there, and
	 * then applies the same pending and token checks as mutationReason.
	 */
	private String sheathMutationReason(View view, int cost) {
		String lock = WeaponEditorControlPolicy.lockOrUnavailable("", view.sheathEditorAvailable(),
				"Sheath customization is not available for your current race or progression.");
		if (!lock.isBlank())
			return lock;
		if (cost > 0 && requestGate.isPending())
			return "Waiting for the previous editor response.";
		if (cost > 0 && !view.creative() && view.rerolls() < cost)
			return "Requires " + cost + (cost == 1 ? " reroll; " : " rerolls; ") + view.rerolls()
					+ " available.";
		return "";
	}

	/**
	 * The type reroll is checked at a cost of 1; a fixed identity type or the "res" tier blocks it
	 * after the common checks pass.
	 */
	private String typeReason(View view) {
		String common = commonReason(view, 1);
		if (!common.isBlank())
			return common;
		if (CustomZanpakutoData.isTypeLocked(view.weapon()))
			return "This Zanpakuto identity has a fixed weapon type.";
		if ("res".equals(CustomZanpakutoData.normalizeTier(selectedTier)))
			return "Resurreccion does not support Greatsword geometry.";
		return "";
	}

	/**
	 * The base reroll is checked at a cost of 3, so a player with 1 or 2 rerolls sees the token
	 * message here while other buttons stay active.
	 */
	private String baseReason(View view) {
		String common = commonReason(view, 3);
		if (!common.isBlank())
			return common;
		if (CustomZanpakutoData.isReleasePartPresetLocked(view.weapon(), selectedTier))
			return "This Zanpakuto identity uses a fixed model.";
		if (!CustomZanpakutoData.canRerollCompleteBase(view.weapon(), selectedTier, view.race()))
			return "No alternate compatible base models are available.";
		return "";
	}

	private String partModelReason(View view, String part) {
		String common = commonReason(view, 1);
		if (!common.isBlank())
			return common;
		if (CustomZanpakutoData.isReleasePartPresetLocked(view.weapon(), selectedTier))
			return "This Zanpakuto identity uses fixed weapon parts.";
		// Any part name other than guard or handle uses the blade check.
		boolean available = switch (part) {
			case "guard" -> CustomZanpakutoData.canRerollGuard(view.weapon(), selectedTier);
			case "handle" -> CustomZanpakutoData.canRerollHandle(view.weapon(), selectedTier);
			default -> CustomZanpakutoData.canRerollBlade(view.weapon(), selectedTier);
		};
		return available ? "" : "No alternate compatible " + part + " model is available.";
	}

	/**
	 * Colorful blade rerolls need greatsword parts; metallic blade rerolls do not.
	 */
	private String partColorReason(View view, String part, boolean colorful) {
		String common = commonReason(view, 1);
		if (!common.isBlank())
			return common;
		if ("blade".equals(part) && colorful
				&& !CustomZanpakutoData.usesGreatswordParts(view.weapon(), selectedTier))
			return "Colorful blade rerolls are available for Greatswords only.";
		return CustomZanpakutoData.canRerollPartColor(view.weapon(), selectedTier, part) ? ""
				: "This part does not support color rerolls.";
	}

	/**
	 * The order decides which message shows: sheath gate, spirit bow, fixed gun, Tiburon guard,
	 * then sealed greatsword.
	 */
	private String sheathTypeReason(View view) {
		String gate = sheathMutationReason(view, 1);
		if (!gate.isBlank())
			return gate;
		if (SheatheRegistry.isUnsheathedQuincyBow(view.weapon()))
			return "This spirit bow has no visible sheath.";
		if (isFixedQuincyGun(view.weapon()))
			return "Gun stow placement is fixed.";
		// The guard and the greatsword test both read the "sealed" tier, whatever tier is
		// selected, because the sheath follows the sealed weapon.
		String guard = view.weapon().isEmpty() ? "" : CustomZanpakutoData.getGuard(view.weapon(), "sealed");
		if (guard.startsWith("tiburon_"))
			return "Tiburon forces the Harribel back sheath.";
		if (!view.weapon().isEmpty() && CustomZanpakutoData.usesGreatswordParts(view.weapon(), "sealed"))
			return "Sealed Greatswords force the back Greatsword sheath.";
		return "";
	}

	/**
	 * The spirit reroll count is swapped into the rerolls field through withRerolls, so
	 * mutationReason checks spirit weapon tokens instead of Zanpakuto tokens. The Quincy-only
	 * check comes last.
	 */
	private String spiritReason(View view) {
		String gate = WeaponEditorControlPolicy.lockOrUnavailable(view.lockReason(), view.weaponEditorAvailable(),
				"Spirit weapon customization is not available for your current progression.");
		if (!gate.isBlank())
			return gate;
		String mutation = mutationReason(view.withRerolls(view.spiritRerolls()), 1);
		if (!mutation.isBlank())
			return mutation;
		return view.quincy() ? "" : "Spirit weapon customization is Quincy-only.";
	}

	/**
	 * Quincy players are blocked from every tier. Any tier id other than sealed, shikai or res
	 * falls through to the final-tier check.
	 */
	private String tierReason(View view, String tier) {
		String normalized = CustomZanpakutoData.normalizeTier(tier);
		if (view.quincy())
			return "Zanpakuto tiers are unavailable to Quincy.";
		if ("sealed".equals(normalized))
			return view.sealedAvailable() ? "" : "Unlock your sealed spirit weapon before editing this tier.";
		if ("shikai".equals(normalized))
			return view.shikaiAvailable() ? "" : "Unlock Shikai before editing this tier.";
		if ("res".equals(normalized))
			return view.resAvailable() ? "" : "Unlock Resurreccion before editing this tier.";
		return view.finalAvailable() ? ""
				: view.arrancar() ? "Unlock Segunda Etapa before editing this tier."
						: "Unlock Bankai before editing this tier.";
	}

	/**
	 * Uses substring matches, so any sheath type containing "back_katana" or "harribel" has an
	 * accent channel, as does exactly "askin".
	 */
	private boolean supportsAccessory(View view) {
		String type = view.sheathType();
		return type.contains("back_katana") || type.contains("harribel") || "askin".equals(type);
	}

	/**
	 * For Quincy players, the title follows the tab; everyone else sees the Zanpakuto title on
	 * every tab.
	 */
	private void renderHeaders(GuiGraphicsExtractor graphics, WeaponEditorLayout layout, View view) {
		String title = view.quincy() ? activeTab == Tab.SHEATHE ? "Quincy Sheath" : "Spirit Weapon" : "Zanpakuto Editor";
		centeredText(graphics, title.toUpperCase(Locale.ROOT), new WeaponEditorLayout.Rect(0,
				layout.background().y() + 10, width, 28), 1.28F, TEXT);
		centeredText(graphics, activeTab == Tab.ZANPAKUTO ? "WEAPON PREVIEW" : "CHARACTER PREVIEW",
				headerBounds(layout.previewCard(), layout), 0.82F, TEXT);
		centeredText(graphics, activeTab == Tab.ZANPAKUTO ? "CURRENT "
				+ displayTier(selectedTier).toUpperCase(Locale.ROOT)
				: activeTab == Tab.SHEATHE ? "CURRENT SHEATH" : "SPIRIT WEAPON LOADOUT",
				headerBounds(layout.infoCard(), layout), 0.82F, TEXT);
		centeredText(graphics, "CUSTOMIZATION", headerBounds(layout.actionCard(), layout), 0.82F, TEXT);
	}

	/**
	 * The info card has three layouts: Zanpakuto parts with color swatches, the spirit weapon
	 * loadout, or the sheath details with swatches.
	 */
	private void renderInfo(GuiGraphicsExtractor graphics, WeaponEditorLayout layout, View view) {
		WeaponEditorLayout.Rect bounds = layout.infoContent();
		// The row height is 17 units at a scale of no less than 0.72, with a 12 px minimum. At
		// unitScale 1 it is 17 px; at 0.5 it is round(12.24) = 12 px.
		int rowHeight = Math.max(12, Math.round(17.0F * Math.max(0.72F, layout.unitScale())));
		int y = bounds.y();
		if (activeTab == Tab.ZANPAKUTO) {
			if (view.weapon().isEmpty()) {
				leftText(graphics, "No editable Zanpakuto in weapon slot.", new WeaponEditorLayout.Rect(
						bounds.x(), y, bounds.width(), rowHeight), 0.72F, ERROR);
				return;
			}
			ItemStack weapon = view.weapon();
			String[] lines = {"Type: " + CustomZanpakutoData.displayType(CustomZanpakutoData.getType(weapon, selectedTier)),
					"Element: " + CustomZanpakutoData.displayElement(CustomZanpakutoData.getElementId(weapon)),
					"Guard: " + pretty(CustomZanpakutoData.getGuard(weapon, selectedTier)),
					"Handle: " + pretty(CustomZanpakutoData.getHandle(weapon, selectedTier)),
					"Blade: " + pretty(CustomZanpakutoData.getBlade(weapon, selectedTier))};
			for (String line : lines) {
				leftText(graphics, line, new WeaponEditorLayout.Rect(bounds.x(), y, bounds.width(), rowHeight),
						0.78F, TEXT);
				y += rowHeight;
			}
			if (CustomZanpakutoData.usesGreatswordParts(weapon, selectedTier)) {
				leftText(graphics, "Base: " + pretty(CustomZanpakutoData.getGreatswordBase(weapon, selectedTier)),
						new WeaponEditorLayout.Rect(bounds.x(), y, bounds.width(), rowHeight), 0.78F, TEXT);
				y += rowHeight;
			}
			// The swatches start one blank row below the last text line.
			renderWeaponSwatches(graphics, bounds, y + rowHeight,
					CustomZanpakutoData.getGuardColor(weapon, selectedTier),
					CustomZanpakutoData.getHandleColor(weapon, selectedTier),
					CustomZanpakutoData.getBladeColor(weapon, selectedTier));
			return;
		}
		if (activeTab == Tab.SPIRIT_WEAPON) {
			// The style reads Akimbo only when the main hand and offhand hold the same non-empty
			// item type.
			String[] lines = {"Main: " + itemName(view.weapon()), "Offhand: " + itemName(view.offhand()),
					"Alternate: " + itemName(view.quincyAlternate()),
					"Style: " + (sameItem(view.weapon(), view.offhand()) && !view.offhand().isEmpty() ? "Akimbo" : "Single")};
			for (String line : lines) {
				leftText(graphics, line, new WeaponEditorLayout.Rect(bounds.x(), y, bounds.width(), rowHeight),
						0.78F, TEXT);
				y += rowHeight;
			}
			return;
		}
		leftText(graphics, "Type: " + pretty(view.sheathType()), new WeaponEditorLayout.Rect(bounds.x(), y,
				bounds.width(), rowHeight), 0.78F, TEXT);
		y += rowHeight;
		leftText(graphics, "Layout: " + pretty(view.sheathLayout()), new WeaponEditorLayout.Rect(bounds.x(), y,
				bounds.width(), rowHeight), 0.78F, TEXT);
		y += rowHeight;
		leftText(graphics, "Weapon: " + itemName(view.weapon()), new WeaponEditorLayout.Rect(bounds.x(), y,
				bounds.width(), rowHeight), 0.72F, SOFT_TEXT);
		// The swatches start two rows below the weapon line.
		renderSheathSwatches(graphics, bounds, y + rowHeight * 2, view);
	}

	/**
	 * Splits the card into three columns with 4 px gaps. For a 200 px card, each column is (200 -
	 * 8) / 3 = 64 px and the swatch is 64 / 2 = 32, clamped to 30.
	 */
	private void renderWeaponSwatches(GuiGraphicsExtractor graphics, WeaponEditorLayout.Rect bounds, int y,
			int guard, int handle, int blade) {
		String[] labels = {"GUARD", "HANDLE", "BLADE"};
		int[] colors = {guard, handle, blade};
		int gap = 4;
		int columnWidth = Math.max(20, (bounds.width() - gap * 2) / 3);
		int swatchSize = Math.clamp(columnWidth / 2, 14, 30);
		for (int index = 0; index < 3; index++) {
			int x = bounds.x() + index * (columnWidth + gap);
			centeredText(graphics, labels[index], new WeaponEditorLayout.Rect(x, y, columnWidth, 12), 0.55F,
					SOFT_TEXT);
			drawSwatch(graphics, x + (columnWidth - swatchSize) / 2, y + 15, swatchSize, colors[index]);
		}
	}

	/**
	 * The swatch is a seventh of the card width, clamped to 14–28, and is right-aligned with its
	 * label to the left. The accent row appears only when the sheath type has an accent channel.
	 */
	private void renderSheathSwatches(GuiGraphicsExtractor graphics, WeaponEditorLayout.Rect bounds, int y, View view) {
		int swatchSize = Math.clamp(bounds.width() / 7, 14, 28);
		leftText(graphics, "Base Color", new WeaponEditorLayout.Rect(bounds.x(), y,
				bounds.width() - swatchSize - 8, swatchSize), 0.66F, TEXT);
		drawSwatch(graphics, bounds.right() - swatchSize, y, swatchSize, view.sheathBaseColor());
		if (supportsAccessory(view)) {
			leftText(graphics, "Accent Color", new WeaponEditorLayout.Rect(bounds.x(), y + swatchSize + 8,
					bounds.width() - swatchSize - 8, swatchSize), 0.66F, TEXT);
			drawSwatch(graphics, bounds.right() - swatchSize, y + swatchSize + 8, swatchSize, view.sheathAccentColor());
		}
	}

	/**
	 * The token count shown follows the tab: spirit weapon tokens on the spirit weapon tab,
	 * Zanpakuto rerolls otherwise.
	 */
	private void renderFooter(GuiGraphicsExtractor graphics, WeaponEditorLayout layout, View view) {
		int footerY = layout.backButton().y();
		int tokenCount = activeTab == Tab.SPIRIT_WEAPON ? view.spiritRerolls() : view.rerolls();
		rightText(graphics, "REROLLS: " + tokenCount, new WeaponEditorLayout.Rect(width - Math.max(180,
				width / 4), footerY, Math.max(160, width / 4) - 10, layout.backButton().height()), 0.92F, TEXT);
		if (!statusMessage.isBlank()) {
			// The status text fills the gap between the Back button and the reroll counter, never
			// narrower than 1 px; isError picks its color.
			int status = layout.backButton().right() + 8;
			centeredText(graphics, statusMessage, new WeaponEditorLayout.Rect(status, footerY, Math.max(1,
					width - layout.backButton().right() - Math.max(190, width / 4) - 16),
					layout.backButton().height()), 0.7F, isError(statusMessage) ? ERROR : SOFT_TEXT);
		}
	}

	private void renderColorLinkModal(GuiGraphicsExtractor graphics, WeaponEditorLayout layout, View view) {
		// Moves to a new stratum so the modal card covers everything drawn earlier.
		graphics.nextStratum();
		WeaponEditorLayout.Rect modal = layout.colorLinkModal();
		drawContentCard(graphics, modal);
		centeredText(graphics, "COLOR LINKS", new WeaponEditorLayout.Rect(modal.x(), modal.y() + 4,
				modal.width(), 18), 0.76F, TEXT);
		int mask = currentColorLinkMask(view.weapon());
		centeredText(graphics, "G:" + onOff((mask & 1) != 0) + "  H:" + onOff((mask & 2) != 0)
				+ "  B:" + onOff((mask & 4) != 0), new WeaponEditorLayout.Rect(modal.x() + 6,
						modal.y() + 24, modal.width() - 12, 18), 0.62F, SOFT_TEXT);
	}

	/**
	 * The disabled overlay takes priority over the selected fill, and the selected fill over the
	 * hover tint; the label color follows the same order.
	 */
	private void renderControl(GuiGraphicsExtractor graphics, Control control, int mouseX, int mouseY,
			long now, float unitScale) {
		boolean hovered = control.bounds().contains(mouseX, mouseY);
		// The lower bound keeps a clock that has moved backwards from counting as a press.
		boolean pressed = control.id().equals(pressedControl)
				&& now - pressedAt >= 0L && now - pressedAt < PRESS_MILLIS;
		Runnable draw = () -> {
			drawTexture(graphics, BUTTON, control.bounds(), 207, 70);
			if (!control.disabledReason().isBlank())
				graphics.fill(control.bounds().x() + 1, control.bounds().y() + 1,
						control.bounds().right() - 1, control.bounds().bottom() - 1, 0x9A000000);
			else if (control.selected())
				graphics.fill(control.bounds().x() + 2, control.bounds().y() + 2,
						control.bounds().right() - 2, control.bounds().bottom() - 2, SELECTED);
			else if (hovered)
				graphics.fill(control.bounds().x() + 2, control.bounds().y() + 2,
						control.bounds().right() - 2, control.bounds().bottom() - 2, 0x443D1A0E);
			int color = !control.disabledReason().isBlank() ? MUTED
					: control.selected() || hovered ? 0xFFFFB178 : TEXT;
			centeredText(graphics, control.label(), control.bounds().inset(2), 0.86F, color);
		};
		withInteractionTransform(graphics, control.bounds(), hovered, pressed, now, unitScale, draw);
	}

	/**
	 * Picks the last hovered control, which is the topmost; while the modal is open, only link
	 * controls count. The tooltip appears only after the same control has been hovered for the
	 * full delay. A disabled control shows its reason in the error color instead of its
	 * description.
	 */
	private void renderTooltip(GuiGraphicsExtractor graphics, List<Control> controls, int mouseX, int mouseY,
			long now) {
		Control hovered = null;
		for (Control control : controls) {
			if (colorLinksOpen && !control.id().startsWith("link_"))
				continue;
			if (control.bounds().contains(mouseX, mouseY))
				hovered = control;
		}
		// Leaving all controls resets the timer, so moving back to a control starts the delay
		// over.
		if (hovered == null || hovered.tooltipTitle().isBlank()) {
			hoveredControl = "";
			hoveredSince = 0L;
			return;
		}
		// The first frame on a new control only starts the timer.
		if (!hovered.id().equals(hoveredControl)) {
			hoveredControl = hovered.id();
			hoveredSince = now;
			return;
		}
		if (now - hoveredSince < TOOLTIP_DELAY_MILLIS)
			return;
		String message = hovered.disabledReason().isBlank() ? hovered.tooltipBody() : hovered.disabledReason();
		// The cost line reads free for cost 0, free in creative for creative players, and
		// otherwise spells out the reroll count in singular or plural.
		String cost = hovered.cost() == 0 ? "COST: FREE"
				: view().creative() ? "COST: FREE IN CREATIVE"
						: "COST: " + hovered.cost() + (hovered.cost() == 1 ? " REROLL" : " REROLLS");
		List<String> lines = wrap(message, 34, 3);
		// The card is a fifth of the screen width, clamped to 148–260; on an 854 px screen that is
		// 170 px. Its height is 35 plus 12 for each of up to three wrapped lines.
		int tooltipWidth = Math.min(260, Math.max(148, width / 5));
		int tooltipHeight = 35 + lines.size() * 12;
		int tooltipX = mouseX + 9;
		int tooltipY = mouseY + 9;
		// The card flips to the left of or above the cursor if it would cross the 4 px screen
		// margin, and is then clamped inside the screen.
		if (tooltipX + tooltipWidth > width - 4)
			tooltipX = mouseX - tooltipWidth - 9;
		if (tooltipY + tooltipHeight > height - 4)
			tooltipY = mouseY - tooltipHeight - 9;
		tooltipX = Math.clamp(tooltipX, 4, Math.max(4, width - tooltipWidth - 4));
		tooltipY = Math.clamp(tooltipY, 4, Math.max(4, height - tooltipHeight - 4));
		graphics.nextStratum();
		WeaponEditorLayout.Rect tooltip = new WeaponEditorLayout.Rect(tooltipX, tooltipY, tooltipWidth, tooltipHeight);
		graphics.fill(tooltipX + 1, tooltipY + 1, tooltipX + tooltipWidth - 1, tooltipY + tooltipHeight - 1,
				0xA0241C18);
		drawTexture(graphics, TOOLTIP, tooltip, 1983, 793);
		centeredText(graphics, hovered.tooltipTitle(), new WeaponEditorLayout.Rect(tooltipX + 6,
				tooltipY + 4, tooltipWidth - 12, 12), 0.68F, hovered.disabledReason().isBlank() ? TEXT : MUTED);
		int lineY = tooltipY + 17;
		for (String line : lines) {
			centeredText(graphics, line, new WeaponEditorLayout.Rect(tooltipX + 7, lineY,
					tooltipWidth - 14, 11), 0.56F, hovered.disabledReason().isBlank() ? SOFT_TEXT : ERROR);
			lineY += 11;
		}
		centeredText(graphics, cost, new WeaponEditorLayout.Rect(tooltipX + 6, tooltipY + tooltipHeight - 13,
				tooltipWidth - 12, 10), 0.56F, hovered.disabledReason().isBlank() ? 0xFFFFB178 : MUTED);
	}

	/**
	 * Poses the local player as a still, front-facing model for the preview. Nothing is drawn
	 * while the card is off-screen during a slide, or when there is no player.
	 */
	private void renderPlayerPreview(GuiGraphicsExtractor graphics, WeaponEditorLayout.Rect preview, float partialTick) {
		Minecraft minecraft = this.minecraft;
		LocalPlayer player = minecraft == null ? null : minecraft.player;
		if (player == null || preview.bottom() <= 0 || preview.y() >= height)
			return;
		previewPlayerId = player.getUUID();
		// The clip area is inset by 3.5% of the preview width, with a 2 px minimum.
		WeaponEditorLayout.Rect clip = preview.inset(Math.max(2, Math.round(preview.width() * 0.035F)));
		// The model scale is the smaller of 62% of the clip width and 32% of the clip height,
		// clamped to 34–220. A 200 by 300 clip gives min(124, 96) = 96.
		int scale = Math.max(34, Math.min(220, Math.round(Math.min(clip.width() * 0.62F, clip.height() * 0.32F))));
		// Every rotation field is saved before the player is posed, because the real entity is
		// changed in place while it is drawn.
		float savedYaw = player.getYRot();
		float savedYawOld = player.yRotO;
		float savedHeadYaw = player.yHeadRot;
		float savedHeadYawOld = player.yHeadRotO;
		float savedBodyYaw = player.yBodyRot;
		float savedBodyYawOld = player.yBodyRotO;
		float savedPitch = player.getXRot();
		float savedPitchOld = player.xRotO;
		boolean scissor = false;
		// Runtime exceptions are logged and not rethrown. The finally block always restores the
		// saved rotations and closes the scissor.
		try {
			// Both the current and previous values are set, so interpolation between ticks still
			// produces exactly the preview yaw with zero pitch.
			player.setYRot(playerPreviewYaw);
			player.yRotO = playerPreviewYaw;
			player.yHeadRot = playerPreviewYaw;
			player.yHeadRotO = playerPreviewYaw;
			player.yBodyRot = playerPreviewYaw;
			player.yBodyRotO = playerPreviewYaw;
			player.setXRot(0.0F);
			player.xRotO = 0.0F;
			// The partial tick is clamped to 0–1 before the render state is extracted.
			EntityRenderState state = minecraft.getEntityRenderDispatcher().extractEntity(player,
					Math.clamp(partialTick, 0.0F, 1.0F));
			// Only avatar states get the preview pose, the idle marker and a sheath snapshot taken
			// from the editor data, so the sheath shown follows the server's snapshot.
			if (state instanceof AvatarRenderState avatarState) {
				HumanoidPlayerRenderer.orientPreview(avatarState, playerPreviewYaw);
				HumanoidPlayerRenderer.markIdlePreview(avatarState, previewInstanceId);
				WeaponEditorSnapshot editorSnapshot = WeaponEditorSnapshot.fromInventorySnapshot(
						snapshot, player.registryAccess());
				SheathedWeaponRenderLayer.setPreviewSnapshot(avatarState,
						SheathedWeaponSnapshotExtractor.capturePreview(player, editorSnapshot));
			}
			// The model is centered on half its bounding-box height, plus a small lift of 9% of
			// the clip height divided by the scale.
			float yOffset = state.boundingBoxHeight / 2.0F + Math.max(0.0F, clip.height() * 0.09F
					/ Math.max(1, scale));
			graphics.enableScissor(clip.x(), clip.y(), clip.right(), clip.bottom());
			scissor = true;
			// A half-turn around Z flips the model upright in GUI coordinates, where y points
			// down.
			graphics.entity(state, scale, new Vector3f(0.0F, yOffset, 0.0F),
					new Quaternionf().rotateZ((float) Math.PI),
					new Quaternionf(), clip.x(), clip.y(), clip.right(), clip.bottom());
		} catch (RuntimeException exception) {
			BleachcraftMod.LOGGER.warn("Unable to render weapon-editor player preview.", exception);
		} finally {
			// The scissor is disabled only if it was enabled, so an exception thrown before that
			// point cannot unbalance it.
			if (scissor)
				graphics.disableScissor();
			player.setYRot(savedYaw);
			player.yRotO = savedYawOld;
			player.yHeadRot = savedHeadYaw;
			player.yHeadRotO = savedHeadYawOld;
			player.yBodyRot = savedBodyYaw;
			player.yBodyRotO = savedBodyYawOld;
			player.setXRot(savedPitch);
			player.xRotO = savedPitchOld;
		}
	}

	/**
	 * Scales a control around its center for hover and press feedback and runs the draw callback
	 * unchanged when neither applies.
	 */
	private void withInteractionTransform(GuiGraphicsExtractor graphics, WeaponEditorLayout.Rect bounds,
			boolean hovered, boolean pressed, long now, float unitScale, Runnable drawable) {
		if (!hovered && !pressed) {
			drawable.run();
			return;
		}
		// A sine pulse between 0 and 1 with a period of 300π ms, about 942 ms.
		float pulse = 0.5F + 0.5F * (float) Math.sin(now / 150.0);
		// A hovered control breathes between scale 1.022 and 1.030.
		float scale = hovered ? 1.022F + pulse * 0.008F : 1.0F;
		// Pressing multiplies the scale by an ease-out cubic from 0.94 to 1.0 with a small sine
		// bump. At progress 0 the factor is 0.94; at progress 0.5 it is 0.94 + 0.875 × 0.06 +
		// 0.012 = 1.0045.
		if (pressed) {
			float progress = Math.clamp((now - pressedAt) / (float) PRESS_MILLIS, 0.0F, 1.0F);
			float springProgress = 1.0F - (float) Math.pow(1.0F - progress, 3.0D);
			scale *= 0.94F + springProgress * 0.06F
					+ (float) Math.sin(progress * Math.PI) * 0.012F;
		}
		// Hovered controls lift by 1.5 units, never less than 0.35 px.
		float yOffset = hovered ? -Math.max(0.35F, 1.5F * unitScale) : 0.0F;
		Matrix3x2fStack pose = graphics.pose();
		pose.pushMatrix();
		try {
			// Translate to the center, scale, then translate back, so the control grows around its
			// center instead of its corner.
			pose.translate(bounds.centerX(), bounds.centerY() + yOffset);
			pose.scale(scale, scale);
			pose.translate(-bounds.centerX(), -bounds.centerY());
			drawable.run();
		} finally {
			pose.popMatrix();
		}
	}

	/**
	 * Builds the View from one of two sources. If the snapshot holds "bc_weapon_editor", every
	 * field comes from the decoded WeaponEditorSnapshot. Otherwise, each field is read from the
	 * editor compound by key. Missing keys fall back to the local player's variables, the decoded
	 * inventory or the appearance data.
	 */
	private View view() {
		BleachInventoryData data = decodeInventory();
		CompoundTag editor = editorCompound();
		WeaponEditorSnapshot trusted = WeaponEditorSnapshot.fromInventorySnapshot(snapshot,
				minecraft != null && minecraft.level != null ? minecraft.level.registryAccess() : null);
		// This single check selects the source for every field below.
		boolean trustedRequest = snapshot.contains("bc_weapon_editor");
		BleachcraftModVariables.PlayerVariables variables = minecraft != null && minecraft.player != null
				? BleachcraftModVariables.get(minecraft.player) : null;
		// The fallback race comes from the local player's race, rank and arrancar stage and is
		// empty when no player variables exist.
		String fallbackRace = variables == null ? ""
				: RaceStateResolver.resolveEffectiveRace(variables.Race, variables.Rank, variables.ArrancarStage);
		// normalizeRace folds vizard into shinigami, so vizards use the shinigami tiers and
		// labels.
		String race = normalizeRace(trustedRequest ? trusted.race() : editor.getStringOr("race", fallbackRace));
		// Hollows count as Arrancar for tier names and availability.
		boolean arrancar = "arrancar".equals(race) || "hollow".equals(race);
		boolean actualQuincy = trustedRequest ? trusted.quincy() : "quincy".equals(race);
		// An explicit "creative" key wins; without one, the local player's game mode decides.
		boolean creative = trustedRequest ? trusted.creative() : editor.contains("creative")
				? editor.getBooleanOr("creative", false)
				: minecraft != null && minecraft.player != null && minecraft.player.isCreative();
		// When the key is absent, editing is allowed for Quincy, Arrancar and Shinigami players
		// only.
		boolean weaponEditorAvailable = trustedRequest ? trusted.weaponEditorAvailable()
				: editor.getBooleanOr("weapon_editor_available", actualQuincy || arrancar || "shinigami".equals(race));
		boolean sheathEditorAvailable = trustedRequest ? trusted.sheathEditorAvailable()
				: editor.getBooleanOr("sheath_editor_available", actualQuincy || arrancar || "shinigami".equals(race));
		// When the count key is absent, the token count is read from the inventory's virtual item
		// map.
		int rerolls = trustedRequest ? trusted.rerolls() : editor.getIntOr("reroll_count",
				virtualCount(data, "item:zanpakuto_customization_reroll"));
		int spiritRerolls = trustedRequest ? trusted.spiritRerolls() : editor.getIntOr("spirit_reroll_count",
				virtualCount(data, "item:spirit_weapon_reroll"));
		String lockReason = trustedRequest ? trusted.lockReason() : editor.getStringOr("lock_reason", "");
		// When the snapshot gives no flag, sealed is editable for a Shinigami with Shikai or a
		// non-blank current Shikai id, and for an Arrancar at stage 1 or higher with a current
		// Resurreccion id.
		boolean sealedAvailable = trustedRequest ? trusted.editableTiers().contains("sealed")
				: editor.contains("sealed_available") ? editor.getBooleanOr("sealed_available", false)
						: variables != null && ("shinigami".equals(race) && (variables.Shikai
								|| !cleanId(variables.CurrentShikai).isBlank())
								|| arrancar && variables.ArrancarStage >= 1.0D
										&& !cleanId(variables.CurrentResurreccion).isBlank());
		// The fallback Shikai flag excludes Arrancar; the Resurreccion flag below requires
		// Arrancar plus a current Resurreccion id.
		boolean shikaiAvailable = trustedRequest ? trusted.editableTiers().contains("shikai")
				: editor.contains("shikai_available") ? editor.getBooleanOr("shikai_available", false)
						: variables != null && !arrancar && (variables.Shikai
								|| !cleanId(variables.CurrentShikai).isBlank());
		boolean resAvailable = trustedRequest ? trusted.editableTiers().contains("res")
				: editor.contains("res_available") ? editor.getBooleanOr("res_available", false)
						: variables != null && arrancar && (variables.Resurreccion
								|| variables.ArrancarStage >= 1.0D) && !cleanId(variables.CurrentResurreccion).isBlank();
		// The final tier's fallback depends only on the ModeUnlocked flag.
		boolean finalAvailable = trustedRequest ? trusted.editableTiers().contains("bankai")
				: editor.contains("final_available") ? editor.getBooleanOr("final_available", false)
						: variables != null && variables.ModeUnlocked;
		AppearanceVariables appearance = minecraft != null && minecraft.player != null
				? AppearanceVariables.get(minecraft.player) : new AppearanceVariables();
		// Sheath fields missing from the compound fall back to the player's appearance data; the
		// colors are packed from separate channels by rgb().
		CompoundTag sheath = editor.getCompoundOrEmpty("sheath");
		String sheathType = trustedRequest ? trusted.sheathType()
				: sheath.getStringOr("type", appearance.SheatheType);
		String sheathLayout = trustedRequest ? trusted.sheathLayout()
				: sheath.getStringOr("layout", appearance.SheatheLayout);
		int sheathBase = trustedRequest ? trusted.sheathBaseRgb() : sheath.getIntOr("base_color",
				rgb(appearance.SheatheBaseR, appearance.SheatheBaseG, appearance.SheatheBaseB));
		int sheathAccent = trustedRequest ? trusted.sheathHighlightRgb() : sheath.getIntOr("accent_color",
				rgb(appearance.SheatheHighlightR, appearance.SheatheHighlightG, appearance.SheatheHighlightB));
		// Outside the bc_weapon_editor path, copies of the inventory slots are used, so rendering
		// never touches the decoded stacks.
		ItemStack weapon = trustedRequest ? trusted.weapon() : data.getWeaponSlot().copy();
		ItemStack offhand = trustedRequest ? trusted.offhand() : data.getOffhandWeaponSlot().copy();
		// The alternate spirit weapon is only known from the bc_weapon_editor snapshot; if the
		// alternate main slot is empty, the alternate offhand is shown.
		ItemStack quincyAlternate = trustedRequest ? trusted.quincyAlternateWeapon() : ItemStack.EMPTY;
		if (quincyAlternate.isEmpty() && trustedRequest)
			quincyAlternate = trusted.quincyAlternateOffhand();
		return new View(weapon, offhand, quincyAlternate, race, arrancar, actualQuincy, creative, weaponEditorAvailable,
				sheathEditorAvailable, rerolls, spiritRerolls, lockReason,
				sealedAvailable, shikaiAvailable, resAvailable, finalAvailable, sheathType, sheathLayout, sheathBase,
				sheathAccent);
	}

	/**
	 * Decodes the inventory with a null registry access when no level is loaded.
	 */
	private BleachInventoryData decodeInventory() {
		return BleachInventoryData.fromNbt(snapshot,
				minecraft != null && minecraft.level != null ? minecraft.level.registryAccess() : null);
	}

	/**
	 * Prefers "weapon_editor", then "bc_weapon_editor", and returns an empty tag when neither
	 * exists.
	 */
	private CompoundTag editorCompound() {
		CompoundTag editor = snapshot.getCompoundOrEmpty("weapon_editor");
		if (editor.isEmpty())
			editor = snapshot.getCompoundOrEmpty("bc_weapon_editor");
		return editor;
	}

	/**
	 * Builds a whole View just to read one flag.
	 */
	private boolean isQuincy() {
		return view().quincy();
	}

	/**
	 * An override set by a link click wins; otherwise an empty weapon has no links and a weapon
	 * uses its stored mask for the selected tier.
	 */
	private int currentColorLinkMask(ItemStack weapon) {
		return colorLinkMaskOverride >= 0 ? colorLinkMaskOverride
				: weapon.isEmpty() ? 0 : CustomZanpakutoData.getColorLinkMask(weapon, selectedTier);
	}

	/**
	 * Starts the press animation clock and plays the UI click sound if a sound manager is
	 * available.
	 */
	private void press(String id) {
		pressedControl = id == null ? "" : id;
		pressedAt = System.currentTimeMillis();
		if (minecraft != null && minecraft.getSoundManager() != null)
			minecraft.getSoundManager().play(SimpleSoundInstance.forUI(
					SoundEvents.UI_BUTTON_CLICK.value(),
					1.0F,
					0.35F));
	}

	/**
	 * A translucent fill with a 1 px border on each edge.
	 */
	private void drawContentCard(GuiGraphicsExtractor graphics, WeaponEditorLayout.Rect bounds) {
		graphics.fill(bounds.x(), bounds.y(), bounds.right(), bounds.bottom(), 0xA0000000);
		graphics.fill(bounds.x(), bounds.y(), bounds.right(), bounds.y() + 1, ORANGE);
		graphics.fill(bounds.x(), bounds.bottom() - 1, bounds.right(), bounds.bottom(), ORANGE);
		graphics.fill(bounds.x(), bounds.y(), bounds.x() + 1, bounds.bottom(), ORANGE);
		graphics.fill(bounds.right() - 1, bounds.y(), bounds.right(), bounds.bottom(), ORANGE);
	}

	/**
	 * A dark 2 px frame, the color itself and a short highlight strip along the top edge.
	 */
	private void drawSwatch(GuiGraphicsExtractor graphics, int x, int y, int size, int rgb) {
		graphics.fill(x - 2, y - 2, x + size + 2, y + size + 2, 0xDD050505);
		// Only the low 24 bits are kept and alpha is forced to opaque, so any alpha in the stored
		// color is ignored.
		graphics.fill(x, y, x + size, y + size, 0xFF000000 | rgb & 0xFFFFFF);
		graphics.fill(x - 1, y - 1, x + Math.max(3, size / 3), y, 0xFFFFFFFF);
	}

	/**
	 * Blits the full texture from UV 0,0 and stretches it to the rectangle.
	 */
	private void drawTexture(GuiGraphicsExtractor graphics, Identifier texture, WeaponEditorLayout.Rect bounds,
			int textureWidth, int textureHeight) {
		graphics.blit(RenderPipelines.GUI_TEXTURED, texture, bounds.x(), bounds.y(), 0.0F, 0.0F, bounds.width(),
				bounds.height(), textureWidth, textureHeight, textureWidth, textureHeight);
	}

	/**
	 * Centers the text after fitting its scale to the rectangle; rounding the scaled size can
	 * shift it by a pixel.
	 */
	private void centeredText(GuiGraphicsExtractor graphics, String text, WeaponEditorLayout.Rect bounds,
			float preferredScale, int color) {
		Component component = uiText(text);
		float scale = fittedScale(component, bounds, preferredScale);
		int scaledWidth = Math.round(font.width(component) * scale);
		int scaledHeight = Math.round(font.lineHeight * scale);
		int x = bounds.x() + (bounds.width() - scaledWidth) / 2;
		int y = bounds.y() + (bounds.height() - scaledHeight) / 2;
		drawText(graphics, component, x, y, scale, color, true);
	}

	private void leftText(GuiGraphicsExtractor graphics, String text, WeaponEditorLayout.Rect bounds,
			float preferredScale, int color) {
		Component component = uiText(text);
		float scale = fittedScale(component, bounds, preferredScale);
		int scaledHeight = Math.round(font.lineHeight * scale);
		drawText(graphics, component, bounds.x(), bounds.y() + (bounds.height() - scaledHeight) / 2, scale,
				color, true);
	}

	private void rightText(GuiGraphicsExtractor graphics, String text, WeaponEditorLayout.Rect bounds,
			float preferredScale, int color) {
		Component component = uiText(text);
		float scale = fittedScale(component, bounds, preferredScale);
		int scaledWidth = Math.round(font.width(component) * scale);
		int scaledHeight = Math.round(font.lineHeight * scale);
		drawText(graphics, component, bounds.right() - scaledWidth, bounds.y() + (bounds.height() - scaledHeight) / 2,
				scale, color, true);
	}

	/**
	 * Returns the preferred scale unless the text would overflow; then it shrinks to fit, but
	 * never below 0.1. Text 100 px wide in a 52 px box with a preferred scale of 0.86 gets (52 -
	 * 2) / 100 = 0.5.
	 */
	private float fittedScale(Component component, WeaponEditorLayout.Rect bounds, float preferred) {
		float widthScale = Math.max(0.1F, (bounds.width() - 2.0F) / Math.max(1, font.width(component)));
		float heightScale = Math.max(0.1F, (bounds.height() - 1.0F) / Math.max(1, font.lineHeight));
		return Math.max(0.1F, Math.min(preferred, Math.min(widthScale, heightScale)));
	}

	/**
	 * Translates first, then scales, so the text's origin stays at x, y while its glyphs are
	 * scaled.
	 */
	private void drawText(GuiGraphicsExtractor graphics, Component text, int x, int y, float scale, int color,
			boolean shadow) {
		Matrix3x2fStack pose = graphics.pose();
		pose.pushMatrix();
		try {
			pose.translate(x, y);
			pose.scale(scale, scale);
			graphics.text(font, text, 0, 0, color, shadow);
		} finally {
			pose.popMatrix();
		}
	}

	/**
	 * The header strip is the top of a card, with its height taken from the layout.
	 */
	private WeaponEditorLayout.Rect headerBounds(WeaponEditorLayout.Rect card, WeaponEditorLayout layout) {
		return new WeaponEditorLayout.Rect(card.x(), card.y(), card.width(), layout.cardHeaderHeight(card.height()));
	}

	/**
	 * Splits a row into equal buttons with 4 px gaps, and the last button absorbs the remainder. A
	 * 300 px row in three parts gives buttons 97 px wide at offsets 0, 101 and 202, with the last
	 * one 98 px wide.
	 */
	private static WeaponEditorLayout.Rect split(WeaponEditorLayout.Rect row, int index, int count) {
		int gap = 4;
		int buttonWidth = Math.max(1, (row.width() - gap * (count - 1)) / count);
		int x = row.x() + index * (buttonWidth + gap);
		int width = index == count - 1 ? Math.max(1, row.right() - x) : buttonWidth;
		return new WeaponEditorLayout.Rect(x, row.y(), width, row.height());
	}

	/**
	 * A linear scan of the virtual item map; a missing id counts as 0 and a negative count is
	 * clamped to 0.
	 */
	private static int virtualCount(BleachInventoryData data, String itemId) {
		for (Map.Entry<String, Integer> entry : data.getVirtualItems().entrySet()) {
			if (itemId.equals(entry.getKey()))
				return Math.max(0, entry.getValue());
		}
		return 0;
	}

	/**
	 * Applies the resolver's normalization, then maps vizard to shinigami.
	 */
	private static String normalizeRace(String rawRace) {
		String race = RaceStateResolver.normalizeRace(rawRace);
		return "vizard".equals(race) ? "shinigami" : race;
	}

	/**
	 * Trims the value and removes one pair of surrounding double quotes, so "\"abc\"" becomes abc;
	 * a lone quote character is left unchanged.
	 */
	private static String cleanId(String value) {
		if (value == null)
			return "";
		String clean = value.trim();
		if (clean.length() >= 2 && clean.startsWith("\"") && clean.endsWith("\""))
			clean = clean.substring(1, clean.length() - 1);
		return clean;
	}

	/**
	 * Rounds each channel, clamps it to 0–255 and packs it into 0xRRGGBB. For example, 300, 127.6
	 * and -5 become 255, 128 and 0.
	 */
	private static int rgb(double red, double green, double blue) {
		return Math.clamp((int) Math.round(red), 0, 255) << 16
				| Math.clamp((int) Math.round(green), 0, 255) << 8
				| Math.clamp((int) Math.round(blue), 0, 255);
	}

	/**
	 * True only for items in the bleachcraft namespace whose path starts with "gun_quincy_".
	 */
	private static boolean isFixedQuincyGun(ItemStack stack) {
		Identifier itemId = stack == null || stack.isEmpty() ? null : BuiltInRegistries.ITEM
				.getKey(stack.getItem());
		return itemId != null && "bleachcraft".equals(itemId.getNamespace())
				&& itemId.getPath().startsWith("gun_quincy_");
	}

	/**
	 * Compares item types only, so two stacks with different data still count as the same.
	 */
	private static boolean sameItem(ItemStack first, ItemStack second) {
		return first != null && second != null && !first.isEmpty() && !second.isEmpty()
				&& first.getItem() == second.getItem();
	}

	/**
	 * An empty or null stack is shown as "None".
	 */
	private static String itemName(ItemStack stack) {
		return stack == null || stack.isEmpty() ? "None" : stack.getHoverName().getString();
	}

	/**
	 * Any tier that normalizes to something other than shikai, res or bankai is shown as Sealed.
	 */
	private static String displayTier(String tier) {
		return switch (CustomZanpakutoData.normalizeTier(tier)) {
		case "shikai" -> "Shikai";
		case "res" -> "Resurreccion";
		case "bankai" -> "Bankai";
		default -> "Sealed";
		};
	}

	/**
	 * Lowercases the value and drops any namespace before a colon, turns underscores and hyphens
	 * into spaces, then capitalizes each word. "mod:long_blade-v2" becomes "Long Blade V2", and a
	 * blank value becomes "None".
	 */
	private static String pretty(String value) {
		String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
		// A trailing colon leaves the string whole, because nothing follows it.
		int colon = clean.indexOf(':');
		if (colon >= 0 && colon + 1 < clean.length())
			clean = clean.substring(colon + 1);
		clean = clean.replace('_', ' ').replace('-', ' ').trim();
		if (clean.isEmpty())
			return "None";
		StringBuilder builder = new StringBuilder(clean.length());
		boolean upper = true;
		// Each whitespace character is kept as one space, so repeated separators produce repeated
		// spaces.
		for (int index = 0; index < clean.length(); index++) {
			char character = clean.charAt(index);
			if (Character.isWhitespace(character)) {
				builder.append(' ');
				upper = true;
			} else {
				builder.append(upper ? Character.toUpperCase(character) : character);
				upper = false;
			}
		}
		return builder.toString();
	}

	/**
	 * A keyword match on lowercase text. "Editor request timed out; resynchronizing." counts as an
	 * error, while "Waiting for the previous editor response." does not.
	 */
	private static boolean isError(String message) {
		String lower = message.toLowerCase(Locale.ROOT);
		return lower.contains("cannot") || lower.contains("invalid") || lower.contains("locked")
				|| lower.contains("requires") || lower.contains("no ") || lower.contains("timed out");
	}

	/**
	 * Wraps by character count, not pixel width. A single word longer than maxWidth still gets a
	 * line of its own, and any text past maxLines is dropped.
	 */
	private static List<String> wrap(String text, int maxWidth, int maxLines) {
		List<String> lines = new ArrayList<>();
		if (text == null || text.isBlank())
			return lines;
		StringBuilder line = new StringBuilder();
		for (String word : text.trim().split("\\s+")) {
			// A word starts a new line when adding it and a space would exceed maxWidth. For
			// "Reroll this part within the compatibility matrix." at 34 characters, the first line
			// ends at "the" (27 characters), because adding "compatibility" would make 41.
			if (!line.isEmpty() && line.length() + word.length() + 1 > maxWidth) {
				lines.add(line.toString());
				line.setLength(0);
				if (lines.size() == maxLines)
					break;
			}
			if (!line.isEmpty())
				line.append(' ');
			line.append(word);
		}
		// The last partial line is kept only if the line limit has not been reached.
		if (!line.isEmpty() && lines.size() < maxLines)
			lines.add(line.toString());
		return lines;
	}

	private static String onOff(boolean enabled) {
		return enabled ? "ON" : "OFF";
	}

	/**
	 * A null string becomes empty, and every label gets the screen's UI font style.
	 */
	private static Component uiText(String text) {
		return Component.literal(text == null ? "" : text).withStyle(UI_STYLE);
	}

	private static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath("bleachcraft", path);
	}

	/**
	 * Which editor is showing; it picks the control set, the preview and the sync action.
	 */
	private enum Tab {
		ZANPAKUTO,
		SPIRIT_WEAPON,
		SHEATHE
	}

	/**
	 * One clickable button for a single frame. A non-blank disabledReason blocks its action and
	 * replaces its tooltip text, and cost feeds the tooltip's cost line.
	 */
	private record Control(String id, String label, WeaponEditorLayout.Rect bounds, int cost, boolean selected,
			String disabledReason, String tooltipTitle, String tooltipBody, Runnable action) {
	}

	/**
	 * Everything the screen reads from one snapshot, rebuilt by view() whenever controls, text or
	 * reasons are needed.
	 */
	private record View(
			ItemStack weapon,
			ItemStack offhand,
			ItemStack quincyAlternate,
			String race,
			boolean arrancar,
			boolean quincy,
			boolean creative,
			boolean weaponEditorAvailable,
			boolean sheathEditorAvailable,
			int rerolls,
			int spiritRerolls,
			String lockReason,
			boolean sealedAvailable,
			boolean shikaiAvailable,
			boolean resAvailable,
			boolean finalAvailable,
			String sheathType,
			String sheathLayout,
			int sheathBaseColor,
			int sheathAccentColor) {
		/**
		 * Returns a copy with only the rerolls field replaced; spiritReason uses it to run the
		 * token check against spirit weapon tokens.
		 */
		private View withRerolls(int value) {
			return new View(weapon, offhand, quincyAlternate, race, arrancar, quincy, creative, weaponEditorAvailable,
					sheathEditorAvailable, value, spiritRerolls, lockReason, sealedAvailable, shikaiAvailable,
					resAvailable, finalAvailable,
					sheathType, sheathLayout, sheathBaseColor, sheathAccentColor);
		}
	}
}
