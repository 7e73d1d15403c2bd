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
 * Client side of the tutorial: dialogue screens, the fade curtain, the controls card, the key
 * prompts and the input locks, all driven by cues from the server.
 */
public final class TutorialClient {
    private static final Identifier CURTAIN = Identifier.fromNamespaceAndPath("bleachcraft", "tutorial_curtain");
    private static final Identifier CARD = Identifier.fromNamespaceAndPath("bleachcraft", "tutorial_controls");
    private static final Identifier HOLD = Identifier.fromNamespaceAndPath("bleachcraft", "tutorial_hold");

    /**
     * Set by a SCENE cue and cleared once that dialogue reports back; while set, the dialogue is
     * reopened whenever no screen is in front of it.
     */
    private static @Nullable Pending pending;
    /**
     * Beat the pending dialogue had reached, copied every tick, so a reopened dialogue resumes
     * there instead of at its first line.
     */
    private static int resumeBeat;

    private record Pending(TutorialScript script, int token) {
    }

    private static int fadeOut;
    private static int fadeHold;
    private static int fadeIn;
    /**
     * -1 means no fade is running; from 0 it counts ticks up to fadeOut + fadeHold + fadeIn.
     */
    private static int fadeAge = -1;
    private static boolean blackHeld;
    /**
     * The screen the black curtain was held over; the curtain stays while this screen, or none, is
     * shown.
     */
    private static @Nullable net.minecraft.client.gui.screens.Screen blackFor;
    private static int blackAge;
    // Safety net for a curtain the server failed to release: ten seconds.
    static final int BLACK_TIMEOUT = 200;
    /**
     * Ticks the curtain takes to fade from black once a held curtain is lifted with no screen
     * open.
     */
    static final int BLACK_LIFT = 20;
    /**
     * Lifetime of the controls card in ticks; 0 hides it, Integer.MAX_VALUE keeps it until the
     * player leaves the island.
     */
    private static int cardTicks;
    private static int cardAge;
    /**
     * Ticks the card takes to fade in.
     */
    static final int CARD_IN = 6;

    private static boolean roaming;
    private static boolean guided;
    private static int guideX;
    private static int guideY;
    private static int guideZ;
    /**
     * Only ever increases, so readers can compare it against the value they last saw.
     */
    private static int guideRevision;

    private TutorialClient() {
    }

    public static void register(IEventBus modBus) {
        modBus.addListener(TutorialClient::registerLayers);

        NeoForge.EVENT_BUS.addListener(TutorialClient::preTick);
        NeoForge.EVENT_BUS.addListener(TutorialClient::tick);
        NeoForge.EVENT_BUS.addListener(TutorialClient::keyInput);
        NeoForge.EVENT_BUS.addListener(TutorialClient::logout);

        // Highest priority, so the zeroed input and the cancelled interaction are in place before
        // other listeners read them.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, TutorialClient::freezeMovement);
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, TutorialClient::freezeInteraction);
        NeoForge.EVENT_BUS.addListener(TutorialClient::hideHud);
    }

    private static void registerLayers(RegisterGuiLayersEvent event) {
        event.registerAbove(VanillaGuiLayers.HOTBAR, HOLD, TutorialClient::drawHold);
        event.registerAbove(VanillaGuiLayers.HOTBAR, CARD, TutorialClient::drawCard);
        // Above all other layers, so the curtain covers the whole HUD.
        event.registerAboveAll(CURTAIN, TutorialClient::drawCurtain);
    }

    /**
     * Applies one cue from the server.
     */
    public static void accept(TutorialCuePayload cue) {
        Minecraft mc = Minecraft.getInstance();
        switch (cue.kind()) {
            case SCENE -> {
                TutorialScript script = TutorialScript.byOrdinal(cue.a());
                if (script == null) return;
                pending = new Pending(script, cue.token());
                resumeBeat = 0;
                open(mc);
            }
            case FADE -> {
                // Out and hold may be zero, but fade-in is at least one tick, so cover() never
                // divides by zero and always ends transparent.
                fadeOut = Math.max(0, cue.a());
                fadeHold = Math.max(0, cue.b());
                fadeIn = Math.max(1, cue.c());
                fadeAge = 0;
            }
            case CONTROLS -> {
                // Zero or a negative length means a card without a time limit.
                cardTicks = cue.a() <= 0 ? Integer.MAX_VALUE : cue.a();
                cardAge = 0;
            }
            case CAMERA -> TutorialCameraClient.set(cue.a(), TutorialShot.byOrdinal(cue.b()));
            case ROAM -> roaming = cue.a() == 1;
            case GUIDE -> guide(cue.token() == 1, cue.a(), cue.b(), cue.c());
            case RESET -> reset(mc);
        }
    }

    private static void open(Minecraft mc) {
        Pending p = pending;
        if (p == null) return;
        // The same dialogue already open is left alone, so its beat is not reset to resumeBeat.
        if (mc.gui.screen() instanceof TutorialDialogueScreen screen && screen.token() == p.token()) {
            return;
        }
        mc.gui.setScreen(new TutorialDialogueScreen(p.script(), p.token(), resumeBeat));
    }

    /**
     * A dialogue finished: its answer is sent to the server. When the curtain should follow, the
     * opening scene fades out over the world, any other scene keeps the screen black.
     */
    public static void sceneDone(TutorialDialogueScreen screen, boolean curtainFollows) {
        Pending p = pending;
        // A finished screen whose token no longer matches is stale: nothing is sent and no curtain
        // follows.
        if (p == null || p.token() != screen.token()) {
            return;
        }
        pending = null;
        resumeBeat = 0;
        ClientPacketDistributor.sendToServer(new TutorialActionPayload(
                TutorialActionPayload.Kind.SCENE_DONE, p.token(), screen.choice()));
        if (curtainFollows) {
            if (p.script() == TutorialScript.OPENING) {
                // The prologue's last line dissolves rather than cuts.
                fadeOut = 0;
                // 20 ticks black, then 30 ticks clearing; with fadeOut 0 the curtain starts fully
                // black.
                fadeHold = 20;
                fadeIn = 30;
                fadeAge = 0;
            } else {
                holdBlack(screen);
            }
        }
    }

    /**
     * Holds the curtain fully black until a screen other than the given one opens, the server
     * resets it, or the timeout runs out.
     */
    public static void holdBlack(@Nullable net.minecraft.client.gui.screens.Screen over) {
        blackHeld = true;
        blackFor = over;
        blackAge = 0;
    }

    private static void reset(Minecraft mc) {
        pending = null;
        resumeBeat = 0;
        fadeAge = -1;
        blackHeld = false;
        blackFor = null;
        cardTicks = 0;
        roaming = false;
        guide(false, 0, 0, 0);
        TutorialCameraClient.stop();
        if (mc.gui.screen() instanceof TutorialDialogueScreen screen) {
            // A dialogue still open is closed as well.
            screen.onClose();
        }
    }

    private static void guide(boolean on, int x, int y, int z) {
        // An unchanged state skips the revision bump; coordinates only count while the guide is
        // on, so repeated "off" cues never bump it.
        if (guided == on && (!on || guideX == x && guideY == y && guideZ == z)) {
            return;
        }
        guided = on;
        guideX = x;
        guideY = y;
        guideZ = z;
        guideRevision++;
    }

    /** Whether the guide is being drawn now. */
    public static boolean guided() {
        return guided;
    }

    /** The guide target's coordinates as sent by the server. */
    public static int guideX() {
        return guideX;
    }

    public static int guideY() {
        return guideY;
    }

    public static int guideZ() {
        return guideZ;
    }

    /** Bumped on every change, so the renderer can retire a reading that has gone stale. */
    public static int guideRevision() {
        return guideRevision;
    }

    private static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Nothing of the tutorial may carry over into the next world.
        reset(Minecraft.getInstance());
    }

    private static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) {
            return;
        }
        Screen screen = mc.gui.screen();
        // Only the dialogue with the pending token updates the beat; any other screen leaves it as
        // it was.
        if (screen instanceof TutorialDialogueScreen dialogue && pending != null && dialogue.token() == pending.token()) {
            resumeBeat = dialogue.beat();
        } else if (pending != null && screen == null) {
            // Another screen was in front of the dialogue and has closed. The dialogue comes back
            // at the beat where it was.
            open(mc);
        }

        if (fadeAge >= 0) {
            fadeAge++;
            // Example: out 0, hold 20, in 30 ends the fade once fadeAge reaches 51.
            if (fadeAge > fadeOut + fadeHold + fadeIn) {
                fadeAge = -1;
            }
        }
        if (blackHeld) {
            blackAge++;
            // The curtain lifts once a different screen has opened, or when the timeout runs out.
            net.minecraft.client.gui.screens.Screen now = mc.gui.screen();
            // A held curtain with no screen open counts as still over its screen, so closing the
            // dialogue alone never lifts it.
            if (now != null && now != blackFor || blackAge > BLACK_TIMEOUT) {
                blackHeld = false;
                blackFor = null;
                // Lifted over a newly opened screen, the curtain is simply dropped without a fade.
                if (now == null) {
                    // The curtain dissolves instead of cutting straight off.
                    fadeOut = 0;
                    fadeHold = 0;
                    fadeIn = BLACK_LIFT;
                    fadeAge = 0;
                }
            }
        }
        TutorialCameraClient.holdLook();
        // A controls card without a time limit is dropped once the player is off the island.
        if (cardTicks == Integer.MAX_VALUE && !BleachDimensions.TUTORIAL_ISLAND.equals(mc.level.dimension())) {
            cardTicks = 0;
        }
        if (cardTicks > 0) {
            // Capped at 60 for a card without a time limit, so the counter stays bounded; a card
            // with a limit counts on until the limit is reached.
            cardAge = cardTicks == Integer.MAX_VALUE ? Math.min(cardAge + 1, 60) : cardAge + 1;
            if (cardAge >= cardTicks) {
                cardTicks = 0;
            }
        }
    }

    /**
     * Runs before vanilla handles the key clicks of this tick, so a held E cannot open the
     * inventory on the island.
     */
    private static void preTick(ClientTickEvent.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        if (hasInteractionFocus(mc) && eDown(mc)) {
            suppressInventory(mc);
        }
    }

    /**
     * E on the island never opens the inventory. A press without an open screen picks up the
     * aimed Asauchi, or continues while roaming.
     */
    private static void keyInput(InputEvent.Key event) {
        Minecraft mc = Minecraft.getInstance();
        // Repeat events still drain the inventory clicks; only the first press acts.
        if (event.getKeyEvent().key() != GLFW.GLFW_KEY_E || event.getAction() == GLFW.GLFW_RELEASE
                || !hasInteractionFocus(mc)) {
            return;
        }
        suppressInventory(mc);
        if (event.getAction() != GLFW.GLFW_PRESS) {
            return;
        }
        if (mc.gui.screen() != null) {
            return;
        }
        TutorialKatanaEntity katana = aimed(mc);
        if (katana != null) {
            // The camera turns towards the Asauchi before the pick-up is sent.
            TutorialCameraClient.faceFor(katana.position());
            ClientPacketDistributor.sendToServer(new TutorialActionPayload(
                    TutorialActionPayload.Kind.PICK_UP, katana.getId()));
        } else if (roaming) {
            ClientPacketDistributor.sendToServer(new TutorialActionPayload(
                    TutorialActionPayload.Kind.CONTINUE, 0));
        }
    }

    /** The Asauchi the crosshair rests on, if it is alive and within reach. */
    private static @Nullable TutorialKatanaEntity aimed(Minecraft mc) {
        // Nothing is aimed while a screen is open, so the prompt and the pick-up never appear
        // behind a menu.
        if (mc.player == null || mc.gui.screen() != null || !mc.player.isAlive() || mc.player.isSpectator()) {
            return null;
        }
        HitResult hit = mc.hitResult;
        if (hit instanceof EntityHitResult entityHit && hit.getType() == HitResult.Type.ENTITY
                && entityHit.getEntity() instanceof TutorialKatanaEntity katana) {
            if (katana.isAlive() && mc.player.getEyePosition()
                    .distanceTo(katana.getBoundingBox().getCenter()) <= 4.5) {
                return katana;
            }
        }
        return null;
    }

    /**
     * Whether a living player who is neither spectating nor in creative mode is on the tutorial
     * island.
     */
    public static boolean hasInteractionFocus(Minecraft mc) {
        return mc.player != null && mc.level != null && mc.player.isAlive() && !mc.player.isSpectator()
                && !mc.player.isCreative() && BleachDimensions.TUTORIAL_ISLAND.equals(mc.level.dimension());
    }

    private static boolean eDown(Minecraft mc) {
        // Reads the physical key state straight from GLFW, so a held E is caught even without a
        // fresh key event.
        return mc.getWindow() != null && GLFW.glfwGetKey(mc.getWindow().handle(), GLFW.GLFW_KEY_E) == GLFW.GLFW_PRESS;
    }

    private static void suppressInventory(Minecraft mc) {
        if (mc.options == null || mc.options.keyInventory == null) {
            return;
        }
        KeyMapping inventory = mc.options.keyInventory;
        // Release first, then drain every queued click, so none can open the inventory later.
        inventory.setDown(false);
        while (inventory.consumeClick()) {
        }
    }

    /**
     * While the camera holds the player, movement is zeroed in the input itself, so the client
     * does not move the player at all.
     */
    private static void freezeMovement(MovementInputUpdateEvent event) {
        if (!TutorialCameraClient.active()) {
            return;
        }
        // Emptying the key presses alone would leave the move vector from this tick's update.
        event.getInput().keyPresses = Input.EMPTY;
        // The move vector is cleared as well, not only the keys.
        LichtSchildRushClient.zeroMoveVector(event.getInput());
    }

    private static void freezeInteraction(InputEvent.InteractionKeyMappingTriggered event) {
        // Attack, use and pick do nothing while the camera holds the player and no screen is open.
        if (TutorialCameraClient.active() && Minecraft.getInstance().gui.screen() == null) {
            event.setSwingHand(false);
            event.setCanceled(true);
        }
    }

    private static void hideHud(RenderGuiLayerEvent.Pre event) {
        boolean dialogue = Minecraft.getInstance().gui.screen() instanceof TutorialDialogueScreen;
        // Every layer but the curtain is hidden, so fades still show during cutscenes and
        // dialogues.
        if ((TutorialCameraClient.active() || dialogue) && !CURTAIN.equals(event.getName())) {
            event.setCanceled(true);
        }
    }

    /**
     * How opaque the curtain is right now: 0 transparent, 1 black. Zero while no fade runs.
     */
    static float cover(float partial) {
        if (blackHeld) {
            return 1f;
        }
        if (fadeAge < 0) {
            return 0;
        }
        float age = fadeAge + partial;
        if (age < fadeOut) {
            // Rises from 0 to 1 over fadeOut ticks; partial ticks keep the fade smooth between
            // game ticks.
            return age / Math.max(1, fadeOut);
        }
        if (age < fadeOut + fadeHold) {
            return 1f;
        }
        // Example: out 0, hold 20, in 30 at age 35 gives 1 - 15/30 = 0.5.
        return 1f - Math.min(1f, (age - fadeOut - fadeHold) / Math.max(1, fadeIn));
    }

    private static void drawCurtain(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        float a = cover(deltaTracker.getGameTimeDeltaPartialTick(false));
        // Not drawn while a dialogue screen is open.
        if (a <= 0 || Minecraft.getInstance().gui.screen() instanceof TutorialDialogueScreen) {
            return;
        }
        TutorialHud.drawCurtain(graphics, a);
    }

    private static void drawCard(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        Minecraft mc = Minecraft.getInstance();
        if (cardTicks <= 0 || mc.gui.screen() != null) {
            return;
        }
        // Example: with CARD_IN 6, cardAge 3 and partial 0 gives alpha 0.5.
        float alpha = Math.min(1f, (cardAge + deltaTracker.getGameTimeDeltaPartialTick(false)) / CARD_IN);
        BleachHudCanvas.Canvas canvas = BleachHudCanvas.bars(graphics);
        TutorialHud.drawControls(graphics,
                Component.translatable("bleachcraft.tutorial.controls").getString(),
                List.of(
                        control(mc, "key.bleachcraft.CombatMode", "bleachcraft.tutorial.controls.battle_mode"),
                        control(mc, "key.bleachcraft.WeaponSheath", "bleachcraft.tutorial.controls.sheathe"),
                        new TutorialHud.Control(mc.options.keyAttack.getTranslatedKeyMessage().getString(),
                                Component.translatable("bleachcraft.tutorial.controls.attack").getString()),
                        new TutorialHud.Control(mc.options.keyUse.getTranslatedKeyMessage().getString(),
                                Component.translatable("bleachcraft.tutorial.controls.parry").getString()),
                        control(mc, "key.bleachcraft.flashstep", "bleachcraft.tutorial.controls.shunpo")
                ), alpha, 10 * canvas.poseScale(), 108 * canvas.poseScale());
    }

    private static TutorialHud.Control control(Minecraft mc, String description, String action) {
        // "?" is shown when no key mapping has the given name.
        String key = "?";
        for (KeyMapping mapping : mc.options.keyMappings) {
            if (description.equals(mapping.getName())) {
                // Reads out the real binding, whatever the player has reassigned it to.
                key = mapping.getTranslatedKeyMessage().getString();
            }
        }
        return new TutorialHud.Control(key, Component.translatable(action).getString());
    }

    private static void drawHold(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        Minecraft mc = Minecraft.getInstance();
        // The prompt is only shown while no screen is open.
        if (mc.gui.screen() != null) {
            return;
        }
        if (aimed(mc) != null) {
            TutorialHud.drawHold(graphics, "E", Component.translatable("bleachcraft.tutorial.press").getString(),
                    Component.translatable("bleachcraft.tutorial.hold.asauchi").getString(), -1);
        } else if (roaming) {
            TutorialHud.drawHold(graphics, "E", Component.translatable("bleachcraft.tutorial.press").getString(),
                    Component.translatable("bleachcraft.tutorial.continue").getString(), -1);
        }
    }
}
