package net.mcreator.bleachcraft.client.tutorial;

import java.util.List;

import net.mcreator.bleachcraft.client.heilig.LichtSchildRushClient;
import net.mcreator.bleachcraft.client.hud.BleachHudCanvas;
import net.mcreator.bleachcraft.client.menu.TutorialDialogueScreen;
import net.mcreator.bleachcraft.client.menu.TutorialHud;
import net.mcreator.bleachcraft.network.TutorialActionPayload;
import net.mcreator.bleachcraft.network.TutorialCuePayload;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.mcreator.bleachcraft.world.tutorial.TutorialKatanaEntity;
import net.mcreator.bleachcraft.world.tutorial.TutorialScript;
import net.mcreator.bleachcraft.world.tutorial.TutorialShot;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;

import org.jspecify.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * Client half of the tutorial island: drives presentation only. The server
 * decides every beat; this turns each cue into a beat of the chosen
 * {@link TutorialScript} (a {@link TutorialDialogueScreen}), a screen fade,
 * a temporary key-card, a guide marker, or — while a camera beat holds — a
 * cage around the camera (no movement, no interaction, no HUD).
 */
public final class TutorialClient {
	/** Screen-fade layer drawn over the whole HUD. */
	private static final Identifier CURTAIN =
			Identifier.fromNamespaceAndPath("bleachcraft", "tutorial_curtain");
	/** Temporary control reference, showing the player's real binds. */
	private static final Identifier CARD =
			Identifier.fromNamespaceAndPath("bleachcraft", "tutorial_controls");
	/** Press-E context prompts: pick up the aimed katana, or continue while roaming. */
	private static final Identifier HOLD =
			Identifier.fromNamespaceAndPath("bleachcraft", "tutorial_hold");

	/** Safety vent: a stranded black screen force-clears after this many ticks. */
	static final int BLACK_TIMEOUT = 200;
	/** Fade-in after a held black screen lifts. */
	static final int BLACK_LIFT = 20;
	/** Ticks the key-card takes to ease in. */
	static final int CARD_IN = 6;

	/** The scene offered but not yet finished, so screen swaps within one
	 * session never reopen a finished scene. */
	private record Pending(TutorialScript script, int token) {}

	private static @Nullable Pending pending;
	/** The beat the player is currently on, tracked from their screen. */
	private static int resumeBeat;

	/** Fade curtain timeline in ticks; age < 0 means no fade running. */
	private static int fadeOut;
	private static int fadeHold;
	private static int fadeIn;
	private static int fadeAge = -1;
	/** Held-black fallback: the screen it was held over. */
	private static boolean blackHeld;
	private static @Nullable Screen blackFor;
	private static int blackAge;

	private static int cardTicks;
	private static int cardAge;
	/** While set, pressing E asks the server to continue. */
	private static boolean roaming;

	private TutorialClient() {}

	public static void register(IEventBus modBus) {
		modBus.addListener(TutorialClient::registerLayers);
		NeoForge.EVENT_BUS.addListener(TutorialClient::preTick);
		NeoForge.EVENT_BUS.addListener(TutorialClient::tick);
		NeoForge.EVENT_BUS.addListener(TutorialClient::keyInput);
		NeoForge.EVENT_BUS.addListener(TutorialClient::logout);
		// HIGHEST priority lets these cancel input before listeners at lower priority act on it.
		NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, TutorialClient::freezeMovement);
		NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, TutorialClient::freezeInteraction);
		NeoForge.EVENT_BUS.addListener(TutorialClient::hideHud);
	}

	private static void registerLayers(RegisterGuiLayersEvent event) {
		// prompts and key-card just above the hotbar; the screen fade
		// curtain above everything so it cuts the whole HUD
		event.registerAbove(VanillaGuiLayers.HOTBAR, HOLD, TutorialClient::drawHold);
		event.registerAbove(VanillaGuiLayers.HOTBAR, CARD, TutorialClient::drawCard);
		event.registerAboveAll(CURTAIN, TutorialClient::drawCurtain);
	}

	/** Apply a cue pushed by the server's beat driver. */
	public static void accept(TutorialCuePayload cue) {
		Minecraft minecraft = Minecraft.getInstance();
		switch (cue.kind()) {
			case SCENE -> {
				TutorialScript script = TutorialScript.byOrdinal(cue.a());
				if (script == null) return;
				pending = new Pending(script, cue.token());
				resumeBeat = 0;
				open(minecraft);
			}
			case FADE -> {
				fadeOut = Math.max(0, cue.a());
				fadeHold = Math.max(0, cue.b());
				// fadeIn is at least 1, so the fade always ends with at least one tick of lift
				// rather than snapping off while black.
				fadeIn = Math.max(1, cue.c());
				fadeAge = 0;
			}
			case CONTROLS -> {
				// A duration of zero or less means no time limit: Integer.MAX_VALUE marks the
				// untimed card, which the tick handler clears once the player leaves the tutorial
				// island.
				cardTicks = cue.a() <= 0 ? Integer.MAX_VALUE : cue.a();
				cardAge = 0;
			}
			case CAMERA ->
					TutorialCameraClient.set(cue.a(), TutorialShot.byOrdinal(cue.b()));
			case ROAM -> roaming = cue.a() == 1;
			case GUIDE ->
					guide(cue.token() == 1, cue.a(), cue.b(), cue.c());
			case RESET -> reset(minecraft);
			default -> {
			}
		}
	}

	/** Open the pending scene's dialogue unless the player is already in it,
	 * resuming at the tracked beat. */
	private static void open(Minecraft minecraft) {
		Pending next = pending;
		if (next == null) return;
		// Skip reopening when the dialogue for this token is already showing, so a repeated SCENE
		// cue does not restart it from resumeBeat.
		if (minecraft.gui.screen() instanceof TutorialDialogueScreen existing
				&& existing.token() == next.token()) return;
		minecraft.gui.setScreen(new TutorialDialogueScreen(next.script(), next.token(), resumeBeat));
	}

	/** The scene finished; only a screen matching the pending token counts,
	 * so each scene is reported once. */
	public static void sceneDone(TutorialDialogueScreen screen, boolean black) {
		Pending done = pending;
		// Stale screens, and duplicate closes after pending has been cleared, are dropped, so
		// SCENE_DONE is sent at most once for each token.
		if (done == null || done.token() != screen.token()) return;
		// pending is cleared before the packet is sent, so the tick handler does not reopen the
		// finished scene.
		pending = null;
		resumeBeat = 0;
		ClientPacketDistributor.sendToServer(new TutorialActionPayload(
				TutorialActionPayload.Kind.SCENE_DONE, done.token(), screen.choice()));
		if (!black) return;
		// The opening scene gets a fixed timeline of instant black, a 20-tick hold and a 30-tick
		// lift; other scenes stay black until a later screen or the timeout ends the hold.
		if (done.script() == TutorialScript.OPENING) {
			// a bare black-out: straight to black, then the lift animation
			fadeOut = 0;
			fadeHold = 20;
			fadeIn = 30;
			fadeAge = 0;
		} else {
			holdBlack(screen);
		}
	}

	/** Keep the world black in place of a finished scene until another
	 * screen opens — or, as a safety vent, until the timeout runs out. */
	public static void holdBlack(@Nullable Screen over) {
		blackHeld = true;
		blackFor = over;
		blackAge = 0;
	}

	/** Tear local presentation state down (logout or a server reset). */
	private static void reset(Minecraft minecraft) {
		pending = null;
		resumeBeat = 0;
		fadeAge = -1;
		blackHeld = false;
		blackFor = null;
		cardTicks = 0;
		roaming = false;
		guide(false, 0, 0, 0);
		TutorialCameraClient.stop();
		// The dialogue is closed after pending has been cleared, so a sceneDone call arising from
		// the close finds no pending scene and reports nothing.
		if (minecraft.gui.screen() instanceof TutorialDialogueScreen dialogue) {
			dialogue.onClose();
		}
	}

	// ---- Guide marker ------------------------------------------------------

	private static boolean guided;
	private static int guideX;
	private static int guideY;
	private static int guideZ;
	/** Bumped on every change of the marker. */
	private static int guideRevision;

	private static void guide(boolean shown, int x, int y, int z) {
		// No-op when nothing changes: hiding an already hidden marker, or showing the same
		// coordinates again, keeps guideRevision unchanged so readers can spot real changes.
		if (guided == shown && (!shown || (guideX == x && guideY == y && guideZ == z)))
			return;
		guided = shown;
		guideX = x;
		guideY = y;
		guideZ = z;
		// Coordinates are stored even when hiding, but readers should check guided() first.
		guideRevision++;
	}

	/** Whether the temporary key-card is on screen. */
	public static boolean cardShowing() {
		return cardTicks > 0;
	}

	public static boolean guided() {
		return guided;
	}

	public static int guideX() {
		return guideX;
	}

	public static int guideY() {
		return guideY;
	}

	public static int guideZ() {
		return guideZ;
	}

	public static int guideRevision() {
		return guideRevision;
	}

	private static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
		reset(Minecraft.getInstance());
	}

	/** Per-tick bookkeeping: dialogue progress, black hold, fade/card ages. */
	private static void tick(ClientTickEvent.Post event) {
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft.player == null || minecraft.level == null) return;
		Screen screen = minecraft.gui.screen();
		// remember the current beat so a closed dialogue reopens where it left off
		if (screen instanceof TutorialDialogueScreen dialogue
				&& pending != null && dialogue.token() == pending.token()) {
			resumeBeat = dialogue.beat();
		} else if (pending != null && screen == null) {
			open(minecraft);
		}
		if (fadeAge >= 0) {
			fadeAge++;
			// The timeline ends after fadeOut + fadeHold + fadeIn ticks; -1 marks it as idle
			// again.
			if (fadeAge > fadeOut + fadeHold + fadeIn) fadeAge = -1;
		}
		if (blackHeld) {
			blackAge++;
			Screen now = minecraft.gui.screen();
			// Any screen other than the one the black was held over ends the hold, as does the
			// timeout; the current screen is read again here because open() above may have just
			// changed it.
			if ((now != null && now != blackFor) || blackAge > BLACK_TIMEOUT) {
				blackHeld = false;
				blackFor = null;
				// If a new screen took over, it covers the world, so no lift fade runs.
				if (now == null) {
					// no screen took over: lift anyway, rather than leave
					// the player on black
					fadeOut = 0;
					fadeHold = 0;
					fadeIn = BLACK_LIFT;
					fadeAge = 0;
				}
			}
		}
		TutorialCameraClient.holdLook();
		// a card without a time limit goes once the player leaves the island
		if (cardTicks == Integer.MAX_VALUE
				&& !BleachDimensions.TUTORIAL_ISLAND.equals(minecraft.level.dimension())) {
			cardTicks = 0;
		}
		if (cardTicks > 0) {
			// A timed card clears once cardAge reaches its duration; the untimed card, at
			// Integer.MAX_VALUE, is cleared further up when the player leaves the island.
			cardAge++;
			if (cardAge >= cardTicks) cardTicks = 0;
		}
	}

	// ---- Press-E interaction -----------------------------------------------

	/** Before the game reads the keys: a held E never opens the inventory. */
	private static void preTick(ClientTickEvent.Pre event) {
		Minecraft minecraft = Minecraft.getInstance();
		// Checked before the game processes its keybinds, so a held E is released every tick and
		// the inventory never opens while the player is on the island.
		if (hasInteractionFocus(minecraft) && eDown(minecraft)) {
			suppressInventory(minecraft);
		}
	}

	/** E picks up the aimed katana, or continues while roaming; the
	 * inventory is kept shut on the island. */
	private static void keyInput(InputEvent.Key event) {
		Minecraft minecraft = Minecraft.getInstance();
		// Repeats as well as presses suppress the inventory; only a fresh press with no screen
		// open triggers an action, so holding E sends a single request.
		if (event.getKeyEvent().key() != GLFW.GLFW_KEY_E || event.getAction() == GLFW.GLFW_RELEASE
				|| !hasInteractionFocus(minecraft)) return;
		suppressInventory(minecraft);
		if (event.getAction() == GLFW.GLFW_PRESS && minecraft.gui.screen() == null) {
			TutorialKatanaEntity katana = aimed(minecraft);
			if (katana != null) {
				// The camera is turned toward the katana before the pick-up request is sent.
				TutorialCameraClient.faceFor(katana.position());
				ClientPacketDistributor.sendToServer(new TutorialActionPayload(
						TutorialActionPayload.Kind.PICK_UP, katana.getId()));
			} else if (roaming) {
				ClientPacketDistributor.sendToServer(new TutorialActionPayload(
						TutorialActionPayload.Kind.CONTINUE, 0));
			}
		}
	}

	/** The tutorial katana when aimed at within reach — the cursor ray
	 * the player is looking down, never proximity. */
	private static @Nullable TutorialKatanaEntity aimed(Minecraft minecraft) {
		if (minecraft.player == null || minecraft.gui.screen() != null
				|| !minecraft.player.isAlive() || minecraft.player.isSpectator()) return null;
		// The hit result is used only when its type is ENTITY, not just when it is an
		// EntityHitResult.
		if (!(minecraft.hitResult instanceof EntityHitResult entityHit)
				|| minecraft.hitResult.getType() != HitResult.Type.ENTITY) return null;
		if (!(entityHit.getEntity() instanceof TutorialKatanaEntity katana)
				|| !katana.isAlive()) return null;
		// 4.5 blocks measured from the eye to the centre of the katana's bounding box; a hit
		// result farther away than that is ignored.
		if (minecraft.player.getEyePosition().distanceTo(katana.getBoundingBox().getCenter()) > 4.5) {
			return null;
		}
		return katana;
	}

	/** A living, non-creative, non-spectator player on the tutorial island. */
	public static boolean hasInteractionFocus(Minecraft minecraft) {
		return minecraft.player != null && minecraft.level != null && minecraft.player.isAlive()
				&& !minecraft.player.isSpectator() && !minecraft.player.isCreative()
				&& BleachDimensions.TUTORIAL_ISLAND.equals(minecraft.level.dimension());
	}

	private static boolean eDown(Minecraft minecraft) {
		return minecraft.getWindow() != null
				&& GLFW.glfwGetKey(minecraft.getWindow().handle(), GLFW.GLFW_KEY_E) == GLFW.GLFW_PRESS;
	}

	/** Release the inventory key and drop its queued clicks so it never
	 * reads as pressed. */
	private static void suppressInventory(Minecraft minecraft) {
		if (minecraft.options != null && minecraft.options.keyInventory != null) {
			minecraft.options.keyInventory.setDown(false);
			// Drain every queued click, not just one; a single leftover click would still open the
			// inventory.
			while (minecraft.options.keyInventory.consumeClick()) {
			}
		}
	}

	// ---- Camera cage -------------------------------------------------------
	// Camera beats freeze the player; camera beats and dialogues hide the HUD.

	/** Freeze all movement while a camera beat holds. */
	private static void freezeMovement(MovementInputUpdateEvent event) {
		if (!TutorialCameraClient.active()) return;
		event.getInput().keyPresses = Input.EMPTY;
		// The key state and the movement vector are both cleared; clearing only one would still
		// let the player drift.
		LichtSchildRushClient.zeroMoveVector(event.getInput());
	}

	/** No attacks or item use while a camera beat holds. */
	private static void freezeInteraction(InputEvent.InteractionKeyMappingTriggered event) {
		// Clicks made inside an open screen still go through during a camera beat.
		if (TutorialCameraClient.active() && Minecraft.getInstance().gui.screen() == null) {
			event.setSwingHand(false);
			event.setCanceled(true);
		}
	}

	/** Hide the HUD during a camera beat or under a dialogue, keeping only
	 * the screen-fade curtain. */
	private static void hideHud(RenderGuiLayerEvent.Pre event) {
		boolean speaking = Minecraft.getInstance().gui.screen() instanceof TutorialDialogueScreen;
		if ((TutorialCameraClient.active() || speaking)
				&& !CURTAIN.equals(event.getName())) {
			event.setCanceled(true);
		}
	}

	// ---- Fade curtain ------------------------------------------------------

	/** Curtain opacity for the current fade timeline; a held black screen
	 * is always fully covered. */
	static float cover(float partial) {
		// A held black screen outranks any running fade timeline.
		if (blackHeld) return 1.0f;
		if (fadeAge < 0) return 0.0f;
		float age = fadeAge + partial;
		if (age < fadeOut) {
			// Math.max guards against dividing by zero, though age < fadeOut can only hold when
			// fadeOut is at least 1.
			return age / Math.max(1, fadeOut);
		}
		if (age < fadeOut + fadeHold) {
			return 1.0f;
		}
		// Lift phase: opacity falls from 1 to 0 over fadeIn ticks. For example, with fadeOut 0,
		// fadeHold 20 and fadeIn 30, at age 35 the cover is 1 - 15/30 = 0.5.
		return 1.0f - Math.min(1.0f, (age - fadeOut - fadeHold) / Math.max(1, fadeIn));
	}

	private static void drawCurtain(GuiGraphicsExtractor graphics, DeltaTracker delta) {
		float cover = cover(delta.getGameTimeDeltaPartialTick(false));
		// not drawn while the dialogue screen is open
		if (cover > 0.0f && !(Minecraft.getInstance().gui.screen() instanceof TutorialDialogueScreen)) {
			TutorialHud.drawCurtain(graphics, cover);
		}
	}

	// ---- Press-E prompts ---------------------------------------------------

	/** The key the named binding currently resolves to ("?" if none matches). */
	private static TutorialHud.Control control(Minecraft minecraft,
			String mapping, String action) {
		String key = "?";
		// No break here, so when more than one mapping has the same name, the last match wins.
		for (KeyMapping candidate : minecraft.options.keyMappings) {
			if (mapping.equals(candidate.getName())) {
				key = candidate.getTranslatedKeyMessage().getString();
			}
		}
		return new TutorialHud.Control(key, Component.translatable(action).getString());
	}

	private static void drawCard(GuiGraphicsExtractor graphics, DeltaTracker delta) {
		Minecraft minecraft = Minecraft.getInstance();
		// The card is hidden under any screen, but its timer keeps counting in tick().
		if (cardTicks <= 0 || minecraft.gui.screen() != null) return;
		// Ease-in fraction: after 3 of CARD_IN = 6 ticks, the card is half shown.
		float shown = Math.min(1.0f, (cardAge + delta.getGameTimeDeltaPartialTick(false)) / (float) CARD_IN);
		// anchored at a fixed gui offset, scaled like the HUD bars
		BleachHudCanvas.Canvas canvas = BleachHudCanvas.bars(graphics);
		float leftGui = 10.0f * canvas.poseScale();
		float topGui = 108.0f * canvas.poseScale();
		TutorialHud.drawControls(graphics, Component.translatable("bleachcraft.tutorial.controls").getString(), List.of(
				// the reference shows whatever the player actually bound
				control(minecraft, "key.bleachcraft.CombatMode",
						"bleachcraft.tutorial.controls.battle_mode"),
				control(minecraft, "key.bleachcraft.WeaponSheath",
						"bleachcraft.tutorial.controls.sheathe"),
				new TutorialHud.Control(minecraft.options.keyAttack.getTranslatedKeyMessage().getString(),
						Component.translatable("bleachcraft.tutorial.controls.attack").getString()),
				new TutorialHud.Control(minecraft.options.keyUse.getTranslatedKeyMessage().getString(),
						Component.translatable("bleachcraft.tutorial.controls.parry").getString()),
				control(minecraft, "key.bleachcraft.flashstep",
						"bleachcraft.tutorial.controls.shunpo")), shown, leftGui, topGui);
	}

	private static void drawHold(GuiGraphicsExtractor graphics, DeltaTracker delta) {
		Minecraft minecraft = Minecraft.getInstance();
		// Katana aim is checked first, so the pick-up prompt replaces the continue prompt while
		// both apply.
		if (minecraft.gui.screen() != null) return;
		if (aimed(minecraft) != null) {
			TutorialHud.drawHold(graphics, "E",
					Component.translatable("bleachcraft.tutorial.press").getString(),
					Component.translatable("bleachcraft.tutorial.hold.asauchi").getString(), -1.0f);
		} else if (roaming) {
			TutorialHud.drawHold(graphics, "E",
					Component.translatable("bleachcraft.tutorial.press").getString(),
					Component.translatable("bleachcraft.tutorial.continue").getString(), -1.0f);
		}
	}
}
