/*
 * Keeps the client side of a server-driven character flow in static state. Server snapshots come
 * in through apply. The session filters them, the latest is stored, and route opens or updates the
 * screen for its stage; if no player exists yet, routing waits for the next client tick. Player
 * actions go back through send, which stamps each one with the snapshot's session nonce and a
 * sequence number from the session. A hold mode covers an empty screen with a flow screen.
 * Completion ends the hold and returns the player to the inventory or pause menu, and logout
 * resets every field.
 */
package net.mcreator.bleachcraft.client.characterflow;

import net.mcreator.bleachcraft.client.customization.CharacterCreatorScreen;
import net.mcreator.bleachcraft.client.customization.HumanoidCustomizationScreen;
import net.mcreator.bleachcraft.client.menu.BleachCharacterScreen;
import net.mcreator.bleachcraft.client.menu.RacePickerScreen;
import net.mcreator.bleachcraft.client.menu.TutorialChoiceScreen;
import net.mcreator.bleachcraft.network.BleachInventoryOpenRequestPayload;
import net.mcreator.bleachcraft.network.CharacterFlowActionPayload;
import net.mcreator.bleachcraft.network.CharacterFlowOpenRequestPayload;
import net.mcreator.bleachcraft.network.CharacterFlowSnapshotPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Client flow controller for the character-selection screens, driven by
 * server snapshots.
 */
public final class CharacterFlowClient {
    /**
     * Decides which incoming snapshots are accepted, by session nonce and revision, and hands out
     * the sequence numbers that send attaches to actions.
     */
    private static final CharacterFlowSession SESSION = new CharacterFlowSession();
    /**
     * Latest accepted snapshot, or null before the first one arrives and after logout; holdScreen,
     * send and the finish helpers all read it.
     */
    private static CharacterFlowSnapshotPayload snapshot;
    /**
     * Session nonce for which FINISH_CREATION was already sent, so finishCreationOnce sends at
     * most once per session; 0 means nothing is recorded.
     */
    private static long finishedNonce;
    /**
     * Set when a snapshot arrives with no player present; onClientTick routes the stored snapshot
     * once a player and level exist.
     */
    private static boolean pendingOpen;
    /**
     * Nonce of the session whose close was sent from returnToPauseMenu; complete reopens the pause
     * screen only when the completing snapshot carries this nonce.
     */
    private static long pendingPauseReturnNonce;
    private static boolean held;
    /**
     * Screen most recently built by holdScreen, so releasing the hold closes only that screen and
     * never one the player opened.
     */
    private static Screen cover;

    private CharacterFlowClient() {
    }

    /**
     * The flag is stored even when no player exists, so a later holdScreen call still sees it;
     * with a player present, a hold opens a cover only over an empty screen.
     */
    public static void applyHold(boolean next) {
        held = next;
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.player == null) return;
        Screen active = mc.gui.screen();
        if (held) {
            if (active == null) mc.gui.setScreen(holdScreen());
        } else {
            if (active != null && active == cover) mc.gui.setScreen(null);
            cover = null;
        }
    }

    /**
     * Clears the hold without closing whatever screen is open, unlike applyHold(false).
     */
    public static void dropHold() {
        held = false;
        cover = null;
    }

    /**
     * Returns null unless held and a living player is in a level. A missing snapshot, or a stage
     * other than the three selector stages, falls back to an empty slot selector. The result is
     * recorded as the cover.
     */
    public static Screen holdScreen() {
        Minecraft mc = Minecraft.getInstance();
        if (!held || mc == null || mc.level == null || mc.player == null || mc.player.isDeadOrDying()) return null;
        CharacterFlowSnapshotPayload current = snapshot;
        Screen replacement = current == null
                ? new CharacterSelectScreen(null)
                : switch (current.stage()) {
                    case SLOT_SELECTOR -> new CharacterSelectScreen(current);
                    case RACE -> new RacePickerScreen(current);
                    case TUTORIAL_CHOICE -> new TutorialChoiceScreen(current);
                    default -> new CharacterSelectScreen(null);
                };
        cover = replacement;
        return cover;
    }

    /**
     * Hooks logout, client tick and screen init on the game event bus, after registering the
     * flow's scale handling.
     */
    public static void register(IEventBus ignoredModBus) {
        CharacterFlowScale.register();
        NeoForge.EVENT_BUS.addListener(CharacterFlowClient::onLogout);
        NeoForge.EVENT_BUS.addListener(CharacterFlowClient::onClientTick);
        NeoForge.EVENT_BUS.addListener(CharacterFlowClient::onScreenInit);
    }

    /**
     * Acts only on an in-game pause menu. It finds the first button labelled with the translated
     * "return to game" text and splits its width with a new Switch Character button. For example,
     * a width of 204 gives (204-8)/2 = 98: Resume keeps 98 pixels, and the switcher starts 106
     * pixels to the right, also 98 wide, leaving an 8-pixel gap.
     */
    private static void onScreenInit(ScreenEvent.Init.Post event) {
        if (!(event.getScreen() instanceof PauseScreen pauseScreen) || !pauseScreen.showsPauseMenu()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        for (GuiEventListener listener : event.getListenersList()) {
            if (!(listener instanceof Button resume) || !resume.getMessage().equals(Component.translatable("menu.returnToGame"))) continue;
            int width = (resume.getWidth() - 8) / 2;
            resume.setWidth(width);
            Button switcher = Button.builder(Component.literal("Switch Character"), button -> {
                // Closes the pause menu before asking; the server's answering snapshot decides
                // which screen opens.
                mc.gui.setScreen(null);
                ClientPacketDistributor.sendToServer(new CharacterFlowOpenRequestPayload(
                        CharacterFlowOpenRequestPayload.Source.PAUSE_MENU));
            }).bounds(resume.getX() + width + 8, resume.getY(), width, resume.getHeight()).build();
            event.addListener(switcher);
            break;
        }
    }

    /**
     * Null or rejected snapshots change nothing. The pause-return nonce survives only a COMPLETE
     * snapshot of the same session. For example, with 7 stored, a COMPLETE for session 7 keeps it
     * and the pause menu reopens, while a TUTORIAL snapshot for 7 resets it to 0. The finish guard
     * is cleared on a new session or a return to CUSTOMIZATION, so creation can be finished again.
     */
    public static void apply(CharacterFlowSnapshotPayload next) {
        if (next == null || !SESSION.accepts(next.sessionNonce(), next.revision())) return;
        snapshot = next;
        if (pendingPauseReturnNonce != next.sessionNonce() || next.stage() != CharacterFlowSnapshotPayload.Stage.COMPLETE)
            pendingPauseReturnNonce = 0L;
        if (finishedNonce != 0L && (finishedNonce != next.sessionNonce() || next.stage() == CharacterFlowSnapshotPayload.Stage.CUSTOMIZATION))
            finishedNonce = 0L;
        Minecraft mc = Minecraft.getInstance();
        // A screen can't open without a player, so the snapshot is kept for the tick handler to
        // route.
        if (mc == null || mc.player == null) {
            pendingOpen = true;
            return;
        }
        pendingOpen = false;
        route(mc, next);
    }

    private static void route(Minecraft mc, CharacterFlowSnapshotPayload next) {
        // Each selector stage updates an open screen of the matching type in place, so its state
        // is kept; otherwise a fresh screen replaces whatever is open.
        Screen current = mc.gui.screen();
        switch (next.stage()) {
            case SLOT_SELECTOR -> {
                // Reuse the open screen when it already shows this stage.
                if (current instanceof CharacterSelectScreen select) select.applySnapshot(next);
                else mc.gui.setScreen(new CharacterSelectScreen(next));
            }
            case RACE -> {
                if (current instanceof RacePickerScreen race) race.applySnapshot(next);
                else mc.gui.setScreen(new RacePickerScreen(next));
            }
            case TUTORIAL_CHOICE -> {
                if (current instanceof TutorialChoiceScreen tutorial) tutorial.applySnapshot(next);
                else mc.gui.setScreen(new TutorialChoiceScreen(next));
            }
            // Customization screens are opened elsewhere. Here a non-blank status is only passed
            // to an open BleachCharacterScreen as a refusal of the creation attempt.
            case CUSTOMIZATION -> {
                String status = next.status();
                if (current instanceof BleachCharacterScreen bleach
                        && status != null && !status.isBlank()) {
                    bleach.creationRefused(status);
                }
                // Otherwise the current screen is left as it is.
            }
            // COMPLETE and TUTORIAL both end the flow the same way.
            case COMPLETE, TUTORIAL -> complete(mc, next, current);
        }
    }

    /**
     * The action helpers return false when send refuses, meaning nothing reached the server.
     */
    public static boolean selectRace(int slot, String raceId) {
        return send(CharacterFlowActionPayload.Action.SELECT_RACE, slot, raceId, 0L);
    }

    public static boolean chooseTutorial(int slot, boolean accepted) {
        // The tutorial answer travels as the string "yes" or "no" in the value field.
        return send(CharacterFlowActionPayload.Action.CHOOSE_TUTORIAL, slot, accepted ? "yes" : "no", 0L);
    }

    public static boolean backToSlots(int slot) {
        return send(CharacterFlowActionPayload.Action.BACK_TO_SLOTS, slot, "", 0L);
    }

    /**
     * Sends only during CUSTOMIZATION, and at most once per session nonce until apply or
     * releaseFinish clears the guard; the nonce is recorded only after send succeeds.
     */
    public static boolean finishCreationOnce(String name) {
        CharacterFlowSnapshotPayload current = snapshot;
        if (current == null || current.stage() != CharacterFlowSnapshotPayload.Stage.CUSTOMIZATION
                || finishedNonce == current.sessionNonce()) return false;
        if (!send(CharacterFlowActionPayload.Action.FINISH_CREATION, current.activeSlot(), name == null ? "" : name, 0L)) return false;
        finishedNonce = current.sessionNonce();
        return true;
    }

    /**
     * Lets finishCreationOnce send again within the same session.
     */
    public static void releaseFinish() {
        finishedNonce = 0L;
    }

    static CharacterFlowSnapshotPayload snapshot() {
        return snapshot;
    }

    static void returnToInventory() {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null) return;
        ClientPacketDistributor.sendToServer(new BleachInventoryOpenRequestPayload(true));
        mc.gui.setScreen(null);
    }

    static void returnToPauseMenu() {
        CharacterFlowSnapshotPayload current = snapshot;
        if (current == null
                || current.returnDestination() != CharacterFlowSnapshotPayload.ReturnDestination.PAUSE_MENU
                || pendingPauseReturnNonce == current.sessionNonce()) return;
        // Reopen the vanilla pause action only after the server accepts the
        // close; otherwise the snapshot remains the source of truth.
        if (send(CharacterFlowActionPayload.Action.CLOSE_SELECTOR, -1, "", 0L))
            pendingPauseReturnNonce = current.sessionNonce();
    }

    /**
     * Refuses with no snapshot, a null action, a snapshot from a session other than the current
     * one, or a negative sequence from the session; a null value is sent as an empty string.
     */
    static boolean send(CharacterFlowActionPayload.Action action, int slot, String value, long confirmationToken) {
        CharacterFlowSnapshotPayload current = snapshot;
        if (current == null || action == null || current.sessionNonce() != SESSION.nonce()) return false;
        int sequence = SESSION.takeSequence(current.sessionNonce());
        if (sequence < 0) return false;
        ClientPacketDistributor.sendToServer(new CharacterFlowActionPayload(
                current.sessionNonce(), sequence, action, slot, value == null ? "" : value,
                confirmationToken));
        return true;
    }

    /**
     * Ends any hold, then closes the open screen only if it belongs to the character flow, so
     * unrelated screens stay up.
     */
    private static void complete(Minecraft mc, CharacterFlowSnapshotPayload completed, Screen current) {
        held = false;
        cover = null;
        boolean ownedFlow = current instanceof HumanoidCustomizationScreen
                || current instanceof CharacterCreatorScreen
                || current instanceof BleachCharacterScreen
                || current instanceof CharacterSelectScreen
                || current instanceof RacePickerScreen
                || current instanceof TutorialChoiceScreen;
        if (ownedFlow) {
            mc.gui.setScreen(null);
        }
        // An inventory return is requested from the server. A pause return reopens the menu only
        // if this session's close was sent from returnToPauseMenu.
        if (completed.returnDestination()
                == CharacterFlowSnapshotPayload.ReturnDestination.INVENTORY) {
            ClientPacketDistributor.sendToServer(new BleachInventoryOpenRequestPayload(true));
        } else if (completed.returnDestination()
                == CharacterFlowSnapshotPayload.ReturnDestination.PAUSE_MENU
                && pendingPauseReturnNonce == completed.sessionNonce()) {
            // Reopen the pause menu the flow was started from.
            mc.gui.setScreen(new PauseScreen(true));
        }
        // Clearing pendingOpen stops the tick handler from routing the completed flow again.
        pendingPauseReturnNonce = 0L;
        snapshot = completed;
        pendingOpen = false;
    }

    private static void onClientTick(ClientTickEvent.Post event) {
        if (!pendingOpen || snapshot == null) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        // Cleared before routing, so each pending snapshot is routed on one tick only.
        pendingOpen = false;
        route(mc, snapshot);
    }

    /**
     * Resets the session and every field, so no snapshot or guard carries over into the next
     * server.
     */
    private static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        SESSION.clear();
        snapshot = null;
        finishedNonce = 0L;
        pendingOpen = false;
        pendingPauseReturnNonce = 0L;
        held = false;
        cover = null;
    }
}
