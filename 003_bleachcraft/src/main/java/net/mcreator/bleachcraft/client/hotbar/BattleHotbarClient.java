/*
 * Draws the battle-mode controls HUD and turns six battle keys into server requests on the client.
 * Each client tick reads the battle keys and sends a use payload, sends a press or release edge,
 * or opens a local aim view. The same tick pins the selected inventory slot while the player is in
 * battle mode and drains vanilla number-key clicks. Each frame, renderLayer draws the flashstep
 * icon, then the bottom row (five basic moves, optional special, portal and offhand, and the
 * weapon) and the right rail of staged moves. Each circle is built from an under layer, an icon, a
 * cooldown sweep and a finish layer. Static arrays indexed by circle key remember lock, gate and
 * draw times, and arrays indexed by battle key hold press and release times; logout and a change
 * of player reset them.
 */
package net.mcreator.bleachcraft.client.hotbar;

import com.geckolib.GeckoLibConstants;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.WeaponDrawStateManager;
import net.mcreator.bleachcraft.ability.kido.KidoAim;
import net.mcreator.bleachcraft.ability.senbonzakura.SenbonzakuraShukeiState;
import net.mcreator.bleachcraft.client.BleachKeyCategory;
import net.mcreator.bleachcraft.client.ginto.GintoLetztStilClient;
import net.mcreator.bleachcraft.client.heilig.SchattenAimClient;
import net.mcreator.bleachcraft.client.hud.BattleHudAnimationState;
import net.mcreator.bleachcraft.client.hud.BleachHudCanvas;
import net.mcreator.bleachcraft.client.hud.BleachHudFont;
import net.mcreator.bleachcraft.client.hud.BleachHudScreenPolicy;
import net.mcreator.bleachcraft.client.hud.ExplodeAmmoClientState;
import net.mcreator.bleachcraft.client.hud.ExplodeAmmoHud;
import net.mcreator.bleachcraft.client.hud.LethalOverdriveHud;
import net.mcreator.bleachcraft.client.hud.VisionaryImaginationClientState;
import net.mcreator.bleachcraft.client.hud.VisionaryImaginationHud;
import net.mcreator.bleachcraft.client.kido.aim.KidoAimClient;
import net.mcreator.bleachcraft.client.movement.FlashstepKeyClient;
import net.mcreator.bleachcraft.client.overlay.QuincyHudColors;
import net.mcreator.bleachcraft.client.portal.PortalHudState;
import net.mcreator.bleachcraft.client.portal.PortalKeyClient;
import net.mcreator.bleachcraft.client.vfx.ArrancarKendoClient;
import net.mcreator.bleachcraft.client.weapon.WeaponKeyClient;
import net.mcreator.bleachcraft.client.weapon.WeaponSlotClientState;
import net.mcreator.bleachcraft.combat.hotbar.BattleHotbarSlots;
import net.mcreator.bleachcraft.inventory.BleachInventoryWhitelist;
import net.mcreator.bleachcraft.network.BattleHotbarKeyStatePayload;
import net.mcreator.bleachcraft.network.BattleHotbarUseSlotPayload;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.locale.Language;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.gui.GuiLayer;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.client.settings.IKeyConflictContext;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Client-side battle hotbar UI and keybind dispatch.
 * Renders the bottom move row and the right rail of staged moves, renders the Shunpo
 * icon, hides the vanilla hotbar layers while the battle HUD suppresses them, and keeps
 * the selected inventory slot locked while in battle mode.
 */
public final class BattleHotbarClient {
    /**
     * The HUD layer's id, registered directly above the vanilla hotbar layer in
     * onRegisterGuiLayers.
     */
    private static final Identifier LAYER_ID = Identifier.fromNamespaceAndPath("bleachcraft", "battle_hotbar");
    /**
     * The flashstep texture is 32×32 and is blitted at 16×16 at a fixed (61, 86) in the bars
     * canvas; the cooldown mask reuses these sizes to pick matching source rows.
     */
    private static final Identifier SHUNPO_ICON = texture("textures/screens/combatmode/shunpo_icon.png");
    private static final int SHUNPO_ICON_TEXTURE_SIZE = 32;
    private static final int SHUNPO_ICON_SIZE = 16;
    private static final int SHUNPO_ICON_X = 61;
    private static final int SHUNPO_ICON_Y = 86;
    /**
     * ARGB tint for the cooldown mask blit: the 0xAA alpha over black darkens the masked part of
     * the icon without hiding it.
     */
    private static final int COOLDOWN_COLOR = 0xAA000000;
    /**
     * Side in GUI pixels of the held-item model; renderHeldCircle scales the 16 px model by 22/16
     * = 1.375.
     */
    private static final int HELD_ITEM_SIZE = 22;
    /**
     * Strength and reach passed unchanged to CirclePaint.energy for the weapon and offhand
     * circles.
     */
    private static final double HELD_ENERGY_STRENGTH = 0.60;
    private static final double HELD_ENERGY_REACH = 0.50;
    /**
     * Returned by specialSlotDisplay for a hollow that has not reached arrancar;
     * renderBottomControls compares against it to draw the special circle locked and without text.
     */
    private static final String SPECIAL_LOCKED_LABEL = "Locked";
    /**
     * Time to a full charge gauge: the ring gauge fills in 4000 ms over 3 levels, the ball gauge
     * in 3000 ms over 5 levels (see chargeState).
     */
    private static final long GIFT_RING_FULL_MILLIS = 4000L;
    private static final long GIFT_BALL_FULL_MILLIS = 3000L;

    /**
     * Holds static members only and is never instantiated.
     */
    private BattleHotbarClient() {
    }

    /**
     * Also handed to BattleStagedMoveClient, so its keys register under the same category.
     */
    private static final KeyMapping.Category CATEGORY = BleachKeyCategory.MAIN;
    // The six battle-hotbar keys, defaulting to 1..6. Their conflict context is only
    // active in battle mode, so they share the number keys with the vanilla hotbar.
    private static final KeyMapping[] BATTLE_KEYS = new KeyMapping[6];
    /**
     * Per battle key (index = slot − 1): true from the press payload of a hold-release move until
     * its release is sent. Both senders clear it, so a release goes out at most once per press.
     */
    private static final boolean[] HOLD_RELEASE_ACTIVE = new boolean[6];

    /**
     * Sentinel timestamp meaning "never". Fields holding it are either tested with == or only read
     * after an edge has overwritten them, before any age is computed from them.
     */
    private static final long FAR = -2305843009213693952L;
    /**
     * Press and release times for each battle key, read by chargeState. HOLD_RING records whether
     * the press was Gift Ring, which picks the 3-level ring gauge over the 5-level ball gauge.
     */
    private static final long[] HOLD_STARTED_AT = new long[6];
    private static final long[] HOLD_RELEASED_AT = new long[6];
    private static final boolean[] HOLD_RING = new boolean[6];

    // Lock/unlock memory, by circle key. FAR = never.
    private static final boolean[] LOCK_SEEN = new boolean[17];
    /**
     * Lock state as of each circle key's last draw, and when it last turned on and off;
     * collectHooksAndLock compares against LOCK_WAS to find edges. Keys are 0–4 for the basic row,
     * 5 special, 6 weapon, 7 portal, 8 offhand and 12–16 the rail.
     */
    private static final boolean[] LOCK_WAS = new boolean[17];
    private static final long[] LOCKED_AT = new long[17];
    private static final long[] UNLOCKED_AT = new long[17];

    // Form-gate memory, by circle key.
    private static final boolean[] GATE_WAS = new boolean[17];
    /**
     * When the form gate last closed on each key; it is stored into the FORM_GATED state so the
     * lid animation is timed from it.
     */
    private static final long[] GATED_AT = new long[17];
    // When the gate opened, so the lid can animate away instead of vanishing.
    private static final long[] OPENED_AT = new long[17];

    // Last time each circle key was drawn; a long gap resets its tracking.
    private static final long[] LAST_DRAWN_AT = new long[17];

    // Limitless on/off edge tracking.
    private static boolean limitlessSeen;
    /**
     * limitlessWas is the last observed state; limitlessOnAt and limitlessOffAt stamp the edges
     * that limitlessStrength ramps from.
     */
    private static boolean limitlessWas;
    private static long limitlessOnAt;
    private static long limitlessOffAt;

    /** The player the circle tracking belongs to. */
    private static LocalPlayer circlePlayer;

    /** Per-frame snapshot: which state conditions the slot icons are resolved under. */
    private static Set<String> iconConditions = Set.of();

    /**
     * Inventory slot (0–8) that the selection is pinned to in battle mode; −1 means not yet known,
     * and then no pinning happens.
     */
    private static int lastAllowedSlot = -1;

    /**
     * Conflict context for the battle keys: true only while a local player exists and is in battle
     * mode, so outside battle the number keys are left to vanilla.
     */
    private static final IKeyConflictContext BATTLE_CONTEXT = new BattleKeyContext(() -> {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft != null && isBattleMode(minecraft.player);
    });

    static {
        // Key i is named battle_hotbar_(i+1) and defaults to KEY_1 + i, so the six keys default to
        // 1 through 6.
        for (int i = 0; i < BATTLE_KEYS.length; i++) {
            BATTLE_KEYS[i] = new KeyMapping(
                "key.bleachcraft.battle_hotbar_" + (i + 1),
                BATTLE_CONTEXT,
                InputConstants.Type.KEYSYM,
                InputConstants.KEY_1 + i,
                CATEGORY);
        }
        // Start with no press or release on record, so chargeState returns null for every slot
        // until a key is pressed.
        java.util.Arrays.fill(HOLD_STARTED_AT, FAR);
        java.util.Arrays.fill(HOLD_RELEASED_AT, FAR);
    }

    /** Wire into the mod bus and game bus. */
    public static void register(IEventBus modBus) {
        // Key mappings and GUI layers must go through the mod bus; the tick, scroll and logout
        // handlers run on the game bus.
        modBus.addListener(BattleHotbarClient::onRegisterKeyMappings);
        modBus.addListener(BattleHotbarClient::onRegisterGuiLayers);
        BattleStagedMoveClient.register(modBus, CATEGORY);
        NeoForge.EVENT_BUS.addListener(BattleHotbarClient::onClientTickStart);
        NeoForge.EVENT_BUS.addListener(BattleHotbarClient::onClientTick);
        NeoForge.EVENT_BUS.addListener(BattleHotbarClient::onMouseScroll);
        NeoForge.EVENT_BUS.addListener(BattleHotbarClient::onClientLogout);
    }

    /**
     * Registers all six battle keys with the game's key settings.
     */
    private static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        for (KeyMapping key : BATTLE_KEYS) {
            event.register(key);
        }
    }

    /**
     * Register the battle-hotbar HUD as a GUI layer above the hotbar. The vanilla hotbar,
     * contextual info bar and experience level layers are wrapped so they are skipped
     * while the battle HUD suppresses the exploration HUD.
     */
    private static void onRegisterGuiLayers(RegisterGuiLayersEvent event) {
        event.wrapLayer(VanillaGuiLayers.HOTBAR, BattleHotbarClient::hideLayerInBattleMode);
        event.wrapLayer(VanillaGuiLayers.CONTEXTUAL_INFO_BAR_BACKGROUND, BattleHotbarClient::hideLayerInBattleMode);
        event.wrapLayer(VanillaGuiLayers.CONTEXTUAL_INFO_BAR, BattleHotbarClient::hideLayerInBattleMode);
        event.wrapLayer(VanillaGuiLayers.EXPERIENCE_LEVEL, BattleHotbarClient::hideLayerInBattleMode);
        event.registerAbove(VanillaGuiLayers.HOTBAR, LAYER_ID, BattleHotbarClient::renderLayer);
    }

    private static GuiLayer hideLayerInBattleMode(GuiLayer original) {
        // With no client, player or level, the wrapped layer falls back to normal vanilla drawing.
        // Otherwise it feeds the HUD animation state the battle flag and health, then draws the
        // vanilla layer only while the exploration HUD is not suppressed.
        return (graphics, deltaTracker) -> {
            Minecraft mc = Minecraft.getInstance();
            LocalPlayer player = mc == null ? null : mc.player;
            if (mc == null || player == null || mc.level == null) {
                original.render(graphics, deltaTracker);
                return;
            }
            BattleHudAnimationState.observe(mc.level, player, isBattleMode(player), player.getHealth());
            if (!BattleHudAnimationState.shouldSuppressExplorationHud()) {
                original.render(graphics, deltaTracker);
            }
        };
    }

    /**
     * Runs before vanilla key handling each tick. Retired icon textures are released on every
     * tick, in a world or not; the number-key drain happens only for a player in battle mode.
     */
    private static void onClientTickStart(ClientTickEvent.Pre event) {
        BattleAbilityIconTextures.releaseRetired();
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null || !isBattleMode(mc.player)) {
            return;
        }
        // Drain vanilla number-key presses before vanilla key handling sees them.
        drainVanillaHotbarClicks(mc);
    }

    /**
     * Per-tick input path: advance client states, track the pinned slot, turn battle-key clicks
     * into payloads or aim presses, emit release edges, advance the aim views, then re-pin the
     * selection.
     */
    private static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // These three state ticks run even without a player, before the no-player early exit.
        BattleHotbarClientState.clientTick();
        ExplodeAmmoClientState.clientTick();
        VisionaryImaginationClientState.clientTick();
        if (player == null || mc.level == null) {
            // Outside a world, every hold is dropped without sending payloads and the pinned slot
            // is forgotten.
            clearHoldReleaseState();
            BattleHudAnimationState.reset();
            lastAllowedSlot = -1;
            return;
        }
        boolean battleMode = isBattleMode(player);
        BattleHudAnimationState.observe(mc.level, player, battleMode, player.getHealth());
        // Input only counts in battle mode with no screen open and the mouse grabbed. In every
        // other case the clicks below are still consumed but do nothing.
        boolean allowInput = battleMode && mc.gui.screen() == null && mc.mouseHandler.isMouseGrabbed();
        // A new player object forgets the previous pin, so the new player's own selection is read.
        if (player != lastPlayer) {
            lastPlayer = player;
            lastAllowedSlot = -1;
        }
        // Example: with slot index 2 selected outside battle, the pin follows it and holds 2.
        // Entering battle with no drawn weapon keeps 2, and drawing a weapon in index 4 moves the
        // pin to 4. Drawn slots outside 0–8 are ignored.
        if (!battleMode) {
            lastAllowedSlot = player.getInventory().getSelectedSlot();
        } else {
            int drawnSlot = WeaponDrawStateManager.getDrawnSlot(player.getUUID());
            if (drawnSlot >= 0 && drawnSlot < 9) {
                lastAllowedSlot = drawnSlot;
            } else if (lastAllowedSlot < 0) {
                lastAllowedSlot = player.getInventory().getSelectedSlot();
            }
        }
        // Opening a screen, losing the mouse grab or leaving battle mode while a key is held sends
        // cancelled releases and drops any Schatten aim, so no hold stays open on the server.
        if (!allowInput) {
            releaseActiveHoldKeys();
            SchattenAimClient.cancel();
        }
        for (int i = 0; i < BATTLE_KEYS.length; i++) {
            // Every queued click is consumed whether or not input is allowed, so presses made
            // while blocked are not replayed later. Several clicks in one tick count as a single
            // press.
            boolean consumed = false;
            while (BATTLE_KEYS[i].consumeClick()) {
                consumed = true;
            }
            boolean down = BATTLE_KEYS[i].isDown();
            if (consumed && allowInput) {
                // Battle key index i maps to slot i + 1, so the sixth key drives slot 6, the
                // special slot.
                int slot = i + 1;
                BattleHudAnimationState.triggerHotbarSlotUse(i);
                BattleHotbarClientState.notePress(slot);
                // Each press takes one of three routes. Hold-release moves (Gift Ring, Gift Ball,
                // hold-cast Kido) send a press edge, Schatten aim slots open the local aim view,
                // and anything else sends one use payload.
                if (isHoldReleaseSlot(player, slot)) {
                    // Hold-release move: send the press edge; the release edge follows on key up.
                    ClientPacketDistributor.sendToServer(new BattleHotbarKeyStatePayload(slot, true));
                    HOLD_RELEASE_ACTIVE[i] = true;
                    // Gift moves record the press time and clear the previous release, so the
                    // charge gauge starts again from zero.
                    String kido = heldKido(player, slot);
                    if (kido == null) {
                        HOLD_STARTED_AT[i] = Util.getMillis();
                        HOLD_RELEASED_AT[i] = FAR;
                        HOLD_RING[i] = isGiftRing(player, slot);
                    } else {
                        // Hold-cast Kido: open the aim view; the release commits it.
                        KidoAimClient.press(player, slot, kido);
                    }
                } else if (SchattenAimClient.isAimSlot(player, slot)) {
                    SchattenAimClient.press(player, slot);
                } else {
                    ClientPacketDistributor.sendToServer(new BattleHotbarUseSlotPayload(slot));
                }
            }

            // Key-up edge, sent only while input is allowed; otherwise releaseActiveHoldKeys has
            // already sent a cancelled release and cleared the flag. Stamping HOLD_RELEASED_AT
            // starts the gauge's 450 ms release tail in chargeState.
            if (allowInput && HOLD_RELEASE_ACTIVE[i] && !down) {
                ClientPacketDistributor.sendToServer(new BattleHotbarKeyStatePayload(i + 1, false));
                HOLD_RELEASE_ACTIVE[i] = false;
                HOLD_RELEASED_AT[i] = Util.getMillis();
                // Key up: release any Kido aim held on this slot.
                KidoAimClient.release(i + 1);
            }
            // Schatten's hold is checked by key index. It is released here only on key-up while
            // input is allowed; otherwise the cancel above has already ended it.
            if (allowInput && !down && SchattenAimClient.holding(i)) {
                SchattenAimClient.release();
            }
        }
        // Advance the aim views every tick.
        SchattenAimClient.tick();
        KidoAimClient.tick();

        // Runs after the keys so the selection ends every tick on the pinned slot. The drain
        // repeats the Pre-tick drain for any number-key click still queued.
        if (allowInput && lastAllowedSlot >= 0) {
            if (player.getInventory().getSelectedSlot() != lastAllowedSlot) {
                player.getInventory().setSelectedSlot(lastAllowedSlot);
            }
            drainVanillaHotbarClicks(mc);
        }
    }

    /**
     * In battle mode with no screen open, the scroll is cancelled so the wheel cannot change the
     * selected slot, and the pinned slot is applied again. With a screen open, scrolling is left
     * alone.
     */
    private static void onMouseScroll(InputEvent.MouseScrollingEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.player == null) {
            return;
        }
        if (mc.gui.screen() != null) {
            return;
        }
        if (!isBattleMode(mc.player)) {
            return;
        }
        event.setCanceled(true);
        if (lastAllowedSlot >= 0) {
            mc.player.getInventory().setSelectedSlot(lastAllowedSlot);
        }
    }

    /**
     * Leaving a server wipes all per-session client state. Nulling circlePlayer and resetting
     * tracking makes the next frame treat every circle as newly seen.
     */
    private static void onClientLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        clearHoldReleaseState();
        BattleHotbarClientState.clearAll();
        ExplodeAmmoClientState.reset();
        VisionaryImaginationClientState.reset();
        LethalOverdriveHud.reset();
        BattleSlotStateHooks.clearAll();
        BattleCircleHud.close();
        BattleAbilityIconTextures.close();
        circlePlayer = null;
        resetCircleTracking();
        BattleHudAnimationState.reset();
        lastAllowedSlot = -1;
    }

    /**
     * Cancel any Kido aim and release every hold still active, marking each release as
     * cancelled. Used when input stops being allowed while a key is still held.
     */
    private static void releaseActiveHoldKeys() {
        // The three-argument payload marks each release as cancelled. Stamping HOLD_RELEASED_AT
        // still lets the charge gauge play its short release tail.
        KidoAimClient.cancel();
        for (int i = 0; i < HOLD_RELEASE_ACTIVE.length; i++) {
            if (HOLD_RELEASE_ACTIVE[i]) {
                ClientPacketDistributor.sendToServer(new BattleHotbarKeyStatePayload(i + 1, false, true));
                HOLD_RELEASE_ACTIVE[i] = false;
                HOLD_RELEASED_AT[i] = Util.getMillis();
            }
        }
    }

    private static void clearHoldReleaseState() {
        // Unlike releaseActiveHoldKeys this sends nothing, and it resets both times to FAR so no
        // gauge shows. HOLD_RING keeps its value; it is only read once a new press sets a start
        // time alongside it.
        java.util.Arrays.fill(HOLD_RELEASE_ACTIVE, false);
        java.util.Arrays.fill(HOLD_STARTED_AT, FAR);
        java.util.Arrays.fill(HOLD_RELEASED_AT, FAR);
        SchattenAimClient.cancel();
        KidoAimClient.cancel();
    }

    private static void renderLayer(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        // Per-frame entry point. The flashstep icon draws whenever the player is alive, not
        // spectating, the HUD is shown and the screen policy allows it. The battle circles also
        // need the animation state to allow rendering and the synced player variables to be
        // present.
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || mc.level == null) {
            return;
        }
        BattleHudAnimationState.observe(mc.level, player, isBattleMode(player), player.getHealth());
        if (!player.isAlive() || player.isSpectator() || mc.gui.hud.isHidden()
                || !BleachHudScreenPolicy.shouldRender(mc.gui.screen())) {
            return;
        }
        renderShunpoIcon(graphics);

        if (!BattleHudAnimationState.shouldRender()) {
            return;
        }
        BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
        if (variables == null) {
            return;
        }
        // A new player object re-baselines lock, gate and Limitless memory, so states already in
        // place do not animate in.
        if (player != circlePlayer) {
            circlePlayer = player;
            resetCircleTracking();
        }

        // Item models draw only with no screen, the chat or the pause menu open; under any other
        // screen the held circles show without their item.
        boolean renderItemModels = mc.gui.screen() == null
            || mc.gui.screen() instanceof ChatScreen
            || mc.gui.screen() instanceof PauseScreen;
        // Everything below is drawn in the controls canvas's coordinates: its transform is pushed
        // onto the pose, and its width and height drive both layouts.
        BleachHudCanvas.Canvas canvas = BleachHudCanvas.controls(graphics);
        graphics.pose().pushMatrix();
        canvas.apply(graphics.pose());
        try {
        // The partial tick falls back to 0 when no delta tracker is supplied.
        float partialTick = deltaTracker == null ? 0.0f : deltaTracker.getGameTimeDeltaPartialTick(false);

        // The Deathdealing overdrive screen overlay.
        if (LethalOverdriveHud.hasDeathdealing(player)) {
            LethalOverdriveHud.observe(player);
            LethalOverdriveHud.renderScreen(graphics, player, canvas.width(), canvas.height(), partialTick);
        }
        // Limitless edges and the icon conditions are computed once per frame, before any circle
        // reads them. iconConditions is a static field, so rowIcon and the rail resolve icons from
        // the same snapshot.
        observeLimitless(player);
        Reiatsu reiatsu = Reiatsu.of(player);
        iconConditions = iconConditions(player, partialTick);
        renderBottomControls(graphics, mc, player, variables, renderItemModels, canvas.width(), canvas.height(), reiatsu);
        renderRightRail(graphics, mc.font, player, canvas.width(), canvas.height(), partialTick, reiatsu);
        } finally {
            graphics.pose().popMatrix();
        }
    }

    private static void renderBottomControls(
            GuiGraphicsExtractor graphics,
            Minecraft mc,
            LocalPlayer player,
            BleachcraftModVariables.PlayerVariables variables,
            boolean renderItemModels,
            int canvasWidth,
            int canvasHeight,
            Reiatsu reiatsu) {
        // The weapon stack feeds both the weapon circle and the Quincy special label.
        ItemStack weapon = WeaponSlotClientState.getWeapon(player.getId());
        // The offhand's synced weapon; its circle only shows when one is present.
        ItemStack offhand = WeaponSlotClientState.getOffhandWeapon(player.getId());
        // The layout takes three flags: whether a special slot, a race portal and an offhand
        // weapon exist. Each optional circle is drawn only when the layout returns a rect for it.
        boolean showSpecial = shouldRenderSpecialSlot(variables);
        BattlePortalHudMapping.PortalIcon portal = BattlePortalHudMapping.forRace(variables.Race);
        BattleControlsLayout.BottomLayout layout = BattleControlsLayout.bottom(
                canvasWidth, canvasHeight, showSpecial, portal != BattlePortalHudMapping.PortalIcon.NONE,
                !offhand.isEmpty());
        int plateTop = BattleControlsLayout.keyPlateTop(layout);
        Font font = mc.font;
        long now = Util.getMillis();
        // Move ids for slots 1–5, at indices 0–4 like the key and cooldown indices.
        String[] moveIds = {
                variables.Move1,
                variables.Move2,
                variables.Move3,
                variables.Move4,
                variables.Move5
        };
        graphics.pose().pushMatrix();
        // The whole row slides vertically with the HUD's lower offset.
        graphics.pose().translate(0.0f, BattleHudAnimationState.lowerOffsetY());
        try {
            // The first pass paints only the auras of special icons, so every aura lies beneath
            // all five row circles drawn in the second pass. Slots with no icon or a non-special
            // icon are skipped.
            for (int pass = 0; pass < 5; pass++) {
                final int slotIndex = pass;
                BattleAbilityIcons.Icon icon = rowIcon(moveIds[slotIndex], toDisplay(moveIds[slotIndex]));
                if (icon == null || !icon.special()) {
                    continue;
                }
                BattleControlsLayout.Rect bounds = layout.basicSlot(slotIndex);
                // The first argument places each bottom circle among nine positions: offhand 0,
                // portal 1, basic slots 2–6, special 7 and weapon 8.
                BattleHudAnimationState.SlotMotion motion = BattleHudAnimationState.slotMotion(
                        2 + slotIndex,
                        9,
                        slotIndex);
                // Special moves get an aura painted beneath all row circles.
                final int key = 0 + slotIndex;
                final BattleAbilityIcons.Icon auraIcon = icon;
                // The aura uses the same key as the slot's circle but its own AURA layer, so it
                // does not disturb the circle's cached UNDER layer.
                withSlotMotion(graphics, bounds, motion, () -> {
                    CirclePaint.Slot aura = BattleCircleHud.begin(key, BattleCircleHud.Layer.AURA, bounds);
                    CirclePaint.specialAura(aura, auraIcon.auraColour(reiatsu.core()), now, slotIndex);
                    BattleCircleHud.end(graphics, key, BattleCircleHud.Layer.AURA, bounds);
                });
            }
            for (int slotIndex = 0; slotIndex < 5; slotIndex++) {
                BattleControlsLayout.Rect bounds = layout.basicSlot(slotIndex);
                BattleHudAnimationState.SlotMotion motion = BattleHudAnimationState.slotMotion(
                        2 + slotIndex,
                        9,
                        slotIndex);
                // Basic slot n uses cooldown key n, pulse key n (the index that onClientTick
                // passes to triggerHotbarSlotUse) and slot n + 1.
                final int index = slotIndex;
                final int slot1to9 = index + 1;
                withSlotMotion(graphics, bounds, motion, () -> renderRowCircle(graphics, font, player, bounds,
                        0 + index, index, slot1to9, moveIds[index], toDisplay(moveIds[index]), false,
                        keyLabel(slot1to9), plateTop, now, reiatsu));
            }
            if (layout.specialSlot() != null) {
                BattleControlsLayout.Rect bounds = layout.specialSlot();
                // The special circle uses cooldown key 5, slot 6 and the visible index of slot 6
                // as its pulse key. It has no ability id, so its icon resolves from the label
                // alone.
                int pulseKey = BattleHotbarSlots.toVisibleIndex(6);
                BattleHudAnimationState.SlotMotion motion = BattleHudAnimationState.slotMotion(
                        7,
                        9,
                        pulseKey);
                String special = specialSlotDisplay(variables, weapon);
                // A locked special draws no label and passes locked=true, which dims its frame,
                // hides its shine and adds the locked glyph.
                boolean locked = SPECIAL_LOCKED_LABEL.equals(special);
                withSlotMotion(graphics, bounds, motion, () -> renderRowCircle(graphics, font, player, bounds,
                        5, pulseKey, 6, null, locked ? "" : special,
                        locked, keyLabel(6), plateTop, now, reiatsu));
            }
            if (layout.portalSlot() != null) {
                BattleControlsLayout.Rect bounds = layout.portalSlot();
                // The portal and offhand circles, like the weapon, pass −1 as the last argument.
                BattleHudAnimationState.SlotMotion motion = BattleHudAnimationState.slotMotion(
                        1,
                        9, -1);
                withSlotMotion(graphics, bounds, motion, () -> renderPortalCircle(graphics, font, player, bounds,
                        CirclePortals.of(portal), plateTop, now, reiatsu));
            }
            if (layout.offhandSlot() != null) {
                BattleControlsLayout.Rect bounds = layout.offhandSlot();
                BattleHudAnimationState.SlotMotion motion = BattleHudAnimationState.slotMotion(
                        0, 9, -1);
                withSlotMotion(graphics, bounds, motion, () -> renderHeldCircle(graphics, font, player, bounds,
                        8, offhand, renderItemModels, "", plateTop, now, reiatsu));
            }
            // The weapon circle is always drawn, using cooldown key 6 and the sheath key's label
            // as its plate.
            BattleControlsLayout.Rect weaponBounds = layout.weaponSlot();
            BattleHudAnimationState.SlotMotion motion = BattleHudAnimationState.slotMotion(
                    8,
                    9, -1);
            withSlotMotion(graphics, weaponBounds, motion, () -> renderHeldCircle(graphics, font, player,
                    weaponBounds, 6, weapon, renderItemModels,
                    WeaponKeyClient.weaponSheathKeyLabel(), plateTop, now, reiatsu));
        } finally {
            graphics.pose().popMatrix();
        }
    }

    /**
     * Basic moves and the special slot, into their circles.
     *
     * <p>{@code abilityId} is null for the special slot.
     */
    private static void renderRowCircle(
            GuiGraphicsExtractor graphics, Font font, LocalPlayer player,
            BattleControlsLayout.Rect bounds, int cooldownKey, int pulseKey, int slot1to9,
            String abilityId, String label, boolean locked, String keyText, int plateTop, long now,
            Reiatsu reiatsu) {
        // Basic slots only get three extra states: an EMPTY glyph for a blank label, the charge
        // gauge from this class's hold times, and a WEAPON glyph when the move needs a blade.
        // Every slot then gets cooldown events plus its hook, lock and gate states.
        List<CircleSlotStates.State> states = new ArrayList<>(3);
        if (BattleHotbarSlots.isBasicSlot(slot1to9)) {
            if (label == null || label.isBlank()) {
                states.add(CircleSlotStates.State.of(CircleSlotStates.Kind.EMPTY));
            }
            // The hold arrays are indexed by slot − 1, the same as the battle key indices.
            CircleSlotStates.State charge = chargeState(slot1to9 - 1, now);
            if (charge != null) {
                states.add(charge);
            }
            if (BattleFormGates.arrancarKendoNeedsBlade(player, abilityId)) {
                states.add(CircleSlotStates.State.of(CircleSlotStates.Kind.WEAPON));
            }
        }
        // Ticks left and the total cooldown for this slot, shared by the events, the sweep and the
        // lid.
        int remaining = BattleHotbarClientState.remainingTicks(slot1to9);
        int total = BattleHotbarClientState.totalTicks(slot1to9);
        addCooldownEvents(states, slot1to9, remaining, total, now);
        boolean isLocked = collectHooksAndLock(player, cooldownKey, locked, false, now, states);

        BattleAbilityIcons.Icon icon = rowIcon(abilityId, label);
        // Only the special slot paints its aura inside its own UNDER layer; the basic slots had
        // theirs painted in the separate AURA pass. With an aura the layer is begun
        // unconditionally and repainted every frame.
        boolean ownAura = !BattleHotbarSlots.isBasicSlot(slot1to9) && icon != null && icon.special();
        // Under: a plain frame is static, so it is only repainted when its variant changes;
        // a slot with its own aura repaints every frame.
        CircleArt.Variant frameVariant = isLocked ? CircleArt.Variant.DIM : CircleArt.Variant.NORMAL;
        CirclePaint.Slot under = ownAura
            ? BattleCircleHud.begin(cooldownKey, BattleCircleHud.Layer.UNDER, bounds)
            : BattleCircleHud.beginUnlessSame(cooldownKey, BattleCircleHud.Layer.UNDER, bounds, frameVariant);
        // beginUnlessSame returns null when the cached layer already holds this variant. Painting
        // is then skipped, but end is still called to pair with begin.
        if (under != null) {
            if (ownAura) {
                CirclePaint.specialAura(under, icon.auraColour(reiatsu.core()), now, 5);
            }
            CirclePaint.frame(under, frameVariant);
        }
        BattleCircleHud.end(graphics, cooldownKey, BattleCircleHud.Layer.UNDER, bounds);

        // draw returns false when no icon texture is drawn, and the text label is drawn instead.
        // Row circles always pass a reading of 0.
        if (!BattleAbilityIconTextures.draw(graphics, icon, bounds, reiatsu.core(),
                /*reading=*/0.0, isLocked, now)) {
            drawWrappedLabel(graphics, font, label, bounds);
        }

        // Order matters: the sweep goes over the icon, then the finish layer, then the key plate
        // on top.
        renderSweep(graphics, font, bounds, cooldownKey, remaining, total);
        renderFinish(graphics, font, bounds, cooldownKey, pulseKey, now, reiatsu,
                states, isLocked, remaining, total, null, null);
        BattleCircleHud.keyPlate(graphics, font, bounds, keyText, plateTop);
    }

    private static BattleAbilityIcons.Icon rowIcon(String abilityId, String label) {
        // Icons resolve under this frame's condition set, from the ability key and the label's
        // slug.
        return BattleAbilityIconTextures.resolve(
                iconConditions,
                BattleAbilityIcons.abilityKey(abilityId),
                BattleAbilityIcons.slug(label));
    }

    private static void renderPortalCircle(
            GuiGraphicsExtractor graphics, Font font, LocalPlayer player,
            BattleControlsLayout.Rect bounds, CirclePortals.Kind kind, int plateTop, long now,
            Reiatsu reiatsu) {
        // The portal uses cooldown key 7. Its frame is begun every frame because the portal art is
        // drawn with the current time.
        int cooldownKey = 7;
        List<CircleSlotStates.State> states = new ArrayList<>(1);
        boolean isLocked = collectHooksAndLock(player, cooldownKey, false, false, now, states);
        CirclePaint.Slot under = BattleCircleHud.begin(cooldownKey, BattleCircleHud.Layer.UNDER, bounds);
        CirclePaint.frame(under, isLocked ? CircleArt.Variant.DIM : CircleArt.Variant.NORMAL);
        CirclePortals.draw(under, kind, now);
        BattleCircleHud.end(graphics, cooldownKey, BattleCircleHud.Layer.UNDER, bounds);
        int remaining = PortalHudState.getRemainingTicks();
        // The total is raised to at least remaining, so the sweep never exceeds a full circle: 40
        // ticks left with a synced total of 30 reads as 40/40.
        int total = Math.max(remaining, PortalHudState.getTotalCooldownTicks());
        renderSweep(graphics, font, bounds, cooldownKey, remaining, total);
        renderFinish(graphics, font, bounds, cooldownKey, -1,
                now, reiatsu, states, isLocked, remaining, total, null, null);
        BattleCircleHud.keyPlate(graphics, font, bounds, PortalKeyClient.keyLabel(), plateTop);
    }

    private static final Map<ItemStack, ItemStack> HELD_ICONS = new IdentityHashMap<>();

    /**
     * The icon the held circles draw: a copy of the stack without its GeckoLib animatable
     * id. Cached by identity so the copy is only made once per held stack.
     */
    private static ItemStack heldIcon(ItemStack stack) {
        // The cache is keyed by stack identity, so an equal but separate stack object gets its own
        // copy. When more than eight copies are held the whole cache is cleared before adding, so
        // it holds at most nine.
        ItemStack icon = HELD_ICONS.get(stack);
        if (icon == null) {
            if (HELD_ICONS.size() > 8) {
                HELD_ICONS.clear();
            }
            // If removing the component throws, the unmodified copy is cached and drawn.
            icon = stack.copy();
            try {
                icon.remove(GeckoLibConstants.STACK_ANIMATABLE_ID_COMPONENT.get());
            } catch (RuntimeException | LinkageError ignored) {
                // Not a GeckoLib item: the copy renders exactly like the original.
            }
            HELD_ICONS.put(stack, icon);
        }
        return icon;
    }

    /** The held weapon and offhand circles: the item drawn with its inventory model. */
    private static void renderHeldCircle(
        GuiGraphicsExtractor graphics, Font font, LocalPlayer player, BattleControlsLayout.Rect bounds,
        int cooldownKey, ItemStack stack, boolean renderItemModel, String keyText, int plateTop, long now,
        Reiatsu reiatsu) {
        // Held circles have no cooldown: no sweep is drawn and renderFinish gets 0 remaining and 0
        // total. The energy paint animates, so the UNDER layer is begun every frame; the frame
        // shows SELECTED unless the circle is locked.
        List<CircleSlotStates.State> states = new ArrayList<>(1);
        boolean isLocked = collectHooksAndLock(player, cooldownKey, false, false, now, states);
        CirclePaint.Slot under = BattleCircleHud.begin(cooldownKey, BattleCircleHud.Layer.UNDER, bounds);
        CirclePaint.energy(under, cooldownKey, reiatsu.heldEnergy(), now, HELD_ENERGY_STRENGTH, false, HELD_ENERGY_REACH, false);
        CirclePaint.frame(under, isLocked ? CircleArt.Variant.DIM : CircleArt.Variant.SELECTED);
        BattleCircleHud.end(graphics, cooldownKey, BattleCircleHud.Layer.UNDER, bounds);

        if (renderItemModel && stack != null && !stack.isEmpty()) {
            // Scale the 16 px item model up to the held item size.
            float scale = HELD_ITEM_SIZE / 16.0F;
            // The pose is moved to the circle centre and scaled, then the 16 px model is drawn at
            // (−8, −8) so it stays centred; 16 × 1.375 gives 22 px.
            ItemStack icon = heldIcon(stack);
            graphics.pose().pushMatrix();
            try {
                graphics.pose().translate(BattleCircleHud.centerX(bounds), BattleCircleHud.centerY(bounds));
                graphics.pose().scale(scale, scale);
                graphics.item(icon, -8, -8);
                graphics.itemDecorations(font, icon, -8, -8);
            } finally {
                graphics.pose().popMatrix();
            }
        }
        renderFinish(graphics, font, bounds, cooldownKey, -1, now,
            reiatsu, states, isLocked, 0, 0, null, null);
        BattleCircleHud.keyPlate(graphics, font, bounds, keyText, plateTop);
    }

    private static void renderRightRail(
            GuiGraphicsExtractor graphics, Font font, LocalPlayer player,
            int canvasWidth, int canvasHeight, float partialTick, Reiatsu reiatsu) {
        BattleControlsLayout.RightRailLayout layout =
            BattleControlsLayout.rightRail(canvasWidth, canvasHeight);
        // Only one rail mode applies per frame, in the order explode, visionary, deathdealing; a
        // player who qualifies for several sees only the first.
        boolean explode = ExplodeAmmoHud.hasExplode(player);
        boolean visionary = !explode && VisionaryImaginationHud.hasVisionary(player);
        boolean deathdealing = !explode && !visionary && LethalOverdriveHud.hasDeathdealing(player);
        long now = Util.getMillis();
        // The overdrive palette, active flag, urgency and time left exist only in deathdealing
        // mode; otherwise they stay null, false, 0 and 0.
        CircleOverdrive.Palette palette =
                deathdealing
                ? CircleOverdrive.Palette.deathdealing(LethalOverdriveHud.magenta(player),
                        LethalOverdriveHud.pink(player))
                : null;
        boolean active = deathdealing && LethalOverdriveHud.active(player);
        int urgency = deathdealing ? LethalOverdriveHud.urgency(player, partialTick) : 0;
        float overdriveLeft = deathdealing ? LethalOverdriveHud.left(player, partialTick) : 0.0f;
        float enhanced = visionary ? enhancedStrength(now) : 0.0f;
        BattleFormGates.Snapshot gates = BattleFormGates.snapshot(player);
        // Bundled once per frame so every rail circle reads the same snapshot.
        RailKit kit = new RailKit(explode, visionary, deathdealing, palette, active, urgency, overdriveLeft,
                enhanced, gates);

        graphics.pose().pushMatrix();
        // The rail slides horizontally with the HUD's right offset.
        graphics.pose().translate(BattleHudAnimationState.rightOffsetX(), 0.0f);
        try {
            // The deathdealing backdrop is drawn before the circles, anchored at the first rail
            // slot.
            if (deathdealing) {
                LethalOverdriveHud.renderRailBack(graphics, font, player,
                        layout.slot(0).x(), layout.slot(0).y(), partialTick);
            }
            for (BattleStagedMoveSlot slot : BattleStagedMoveSlot.values()) {
                BattleControlsLayout.Rect bounds = layout.slot(slot.index());
                // Rail circle n is position n of 5 and uses 12 + n as its pulse key and its
                // cooldown key.
                BattleHudAnimationState.SlotMotion motion = BattleHudAnimationState.slotMotion(
                        slot.index(), 5, 12 + slot.index());
                withSlotMotion(graphics, bounds, motion, () -> renderRailCircle(
                        graphics, font, player, bounds, slot, kit, now, reiatsu));
            }
            // The explode and visionary widgets span from the top of rail slot 0 to the bottom of
            // slot 4 and are drawn over the circles.
            if (explode) {
                BattleControlsLayout.Rect first = layout.slot(0);
                BattleControlsLayout.Rect last = layout.slot(4);
                ExplodeAmmoHud.renderWidget(graphics, font, player, first.x(), first.y(), last.bottom(), partialTick);
            }
            if (visionary) {
                BattleControlsLayout.Rect first = layout.slot(0);
                BattleControlsLayout.Rect last = layout.slot(4);
                VisionaryImaginationHud.renderWidget(graphics, font, player, first.x(), first.y(), last.bottom(),
                        partialTick);
            }
        } finally {
            graphics.pose().popMatrix();
        }
    }

    /** Per-frame rail state shared by all staged-move circles. */
    private record RailKit(boolean explode, boolean visionary, boolean deathdealing, CircleOverdrive.Palette overdrive,
            boolean overdriveActive, int urgency, float overdriveLeft, float enhanced, BattleFormGates.Snapshot gates) {}

    private static void renderRailCircle(
            GuiGraphicsExtractor graphics, Font font, LocalPlayer player,
            BattleControlsLayout.Rect bounds, BattleStagedMoveSlot slot, RailKit kit, long now, Reiatsu reiatsu) {
        // Rail slot i draws under cooldown key 12 + i (keys 12–16) but reads its cooldown from the
        // slot number stagedSlot(i).
        int i = slot.index();
        int cooldownKey = 12 + i;
        int cooldownSlot = BattleHotbarSlots.stagedSlot(i);
        CircleOverdrive.Palette palette = kit.overdrive();
        double overdrive = kit.deathdealing() ? LethalOverdriveHud.circleStrength(player, i) : 0.0;
        double limitless = kit.visionary() ? limitlessStrength(i, now) : 0.0;
        // Only urgency level 2 counts as urgent for the energy and the badges.
        boolean urgent = kit.urgency() == 2;
        // In deathdealing mode the recast wait applies to any rail slot that holds its cooldown.
        // The overdrive timer shows only on slot 0, and only while overdrive is active.
        boolean recastWait = kit.deathdealing() && LethalOverdriveHud.holdsCooldown(player, i);
        boolean timer = kit.deathdealing() && i == 0 && kit.overdriveActive();
        long pressAge = BattleHudAnimationState.slotUseAge(12 + i);

        List<CircleSlotStates.State> states = new ArrayList<>(3);
        // During an open midnight recast on the R slot, a RECAST glyph shows the share of the
        // window left: 30 of 60 ticks gives 0.5. max(1, …) keeps a zero window from dividing by
        // zero.
        if (kit.explode()
                && slot == BattleStagedMoveSlot.R
                && ExplodeAmmoClientState.midnightRecastOpen()) {
            states.add(new CircleSlotStates.State(CircleSlotStates.Kind.RECAST, now,
                    (double) ExplodeAmmoClientState.midnightTicksLeft()
                            / Math.max(1, ExplodeAmmoClientState.midnightWindowTicks()),
                    ExplodeAmmoClientState.midnightReleasesLeft(),
                    ExplodeAmmoClientState.midnightReleasesTotal(), -1.0));
        }
        // The explode reload takes over the sweep; the overdrive timer and recast wait hide it.
        int remaining;
        int total;
        if (kit.explode() && ExplodeAmmoHud.reloading()) {
            remaining = ExplodeAmmoClientState.reloadLeftTicks();
            total = ExplodeAmmoClientState.reloadTotal();
        } else if (recastWait || timer) {
            remaining = 0;
            total = 0;
        } else {
            remaining = BattleHotbarClientState.remainingTicks(cooldownSlot);
            total = BattleHotbarClientState.totalTicks(cooldownSlot);
        }
        addCooldownEvents(states, cooldownSlot, remaining, total, now);
        // WEAPON and EMPTY gates become glyphs here. NOT_UNLOCKED is passed to collectHooksAndLock
        // as the lock flag, and FORM as the gate flag.
        BattleFormGates.Gate gate = BattleFormGates.gate(kit.gates(), i);
        if (gate == BattleFormGates.Gate.WEAPON) {
            states.add(CircleSlotStates.State.of(CircleSlotStates.Kind.WEAPON));
        } else if (gate == BattleFormGates.Gate.EMPTY) {
            states.add(CircleSlotStates.State.of(CircleSlotStates.Kind.EMPTY));
        }
        boolean isLocked = collectHooksAndLock(player, cooldownKey,
                gate == BattleFormGates.Gate.NOT_UNLOCKED, gate == BattleFormGates.Gate.FORM, now, states);

        String keyText = BattleStagedMoveClient.keyLabel(slot);
        // −1 marks that there is no overdrive key colour; the plate colour below falls back to the
        // next option.
        int keyColor = kit.deathdealing() ? LethalOverdriveHud.keyColor(player, i) : -1;
        CircleArt.Variant frameVariant = isLocked ? CircleArt.Variant.DIM : CircleArt.Variant.NORMAL;
        // Under: a plain frame only repaints when its variant changes; overdrive, Limitless,
        // the timer and the recast wait animate and repaint every frame.
        boolean frameOnly = overdrive <= 0.0 && limitless <= 0.0 && !timer && !recastWait;
        CirclePaint.Slot under = frameOnly
            ? BattleCircleHud.beginUnlessSame(cooldownKey, BattleCircleHud.Layer.UNDER, bounds, frameVariant)
            : BattleCircleHud.begin(cooldownKey, BattleCircleHud.Layer.UNDER, bounds);
        // Energy is painted before the frame so the frame sits on top. These calls run only when a
        // strength is positive, which makes frameOnly false, so under is never null here.
        if (overdrive > 0.0) {
            CircleOverdrive.energy(under, i, palette, now, overdrive, urgent);
        }
        if (limitless > 0.0) {
            CircleOverdrive.energy(under, i, CircleOverdrive.Palette.LIMITLESS, now, limitless, false);
        }
        // under can be null only in the frameOnly case, when the cached frame already matches its
        // variant.
        if (under != null) {
            CirclePaint.frame(under, frameVariant);
        }
        CircleNumber timerSeconds = null;
        // The timer also clears frameOnly, so under is non-null here. The call returns the seconds
        // number that is drawn at the circle's centre below.
        if (timer) {
            timerSeconds = CircleOverdrive.timer(under, palette, now,
                    kit.overdriveLeft(), 600, 6,
                    kit.urgency(), LethalOverdriveHud.blinkOnNow(now), LethalOverdriveHud.thumpAt(kit.overdriveLeft()),
                    LethalOverdriveHud.onsetAge());
        } else if (recastWait) {
            CircleOverdrive.recastGround(under, palette, now, LethalOverdriveHud.domeAge());
        } else if (overdrive > 0.0) {
            CircleOverdrive.galaxy(under, i, palette, now, overdrive);
        }
        if (limitless > 0.0) {
            CircleOverdrive.galaxy(under, i, CircleOverdrive.Palette.LIMITLESS, now, limitless);
        }
        BattleCircleHud.end(graphics, cooldownKey, BattleCircleHud.Layer.UNDER, bounds);

        // The move icon, unless the overdrive timer occupies the circle; without an icon
        // the key label is drawn instead.
        boolean ready = remaining <= 0;
        boolean illustrated = false;
        // No icon is drawn while the timer occupies the circle.
        if (timerSeconds == null) {
            BattleAbilityIcons.Icon icon =
                    BattleAbilityIconTextures.resolve(iconConditions, BattleAbilityIcons.railMoveId(kit.gates().kit(), slot));
            // In visionary mode, a ready circle with Enhanced strength pulses its icon reading
            // between 0 and 1 through 0.5 + 0.5·sin(now/160), a cycle of about 1005 ms; otherwise
            // the reading is 0.
            double reading = kit.visionary() && ready && kit.enhanced() > 0.0F ? 0.5 + 0.5 * Math.sin(now / 160.0) : 0.0;
            illustrated = BattleAbilityIconTextures.draw(
                    graphics,
                    icon,
                    bounds,
                    reiatsu.core(),
                    reading,
                    isLocked,
                    now);
        }
        // Plate colour order: the overdrive key colour first, then a pale tint under Limitless,
        // then the default grey.
        int[] plateColour = keyColor != -1
            ? CirclePixels.rgb(keyColor)
            : limitless > 0.0
            ? new int[]{226, 255, 232}
            : new int[]{190, 196, 208};
        boolean midnightRecast = kit.explode()
            && slot == BattleStagedMoveSlot.R
            && ExplodeAmmoClientState.midnightRecastOpen();

        // Once ready, a slot without an icon shows its key text inside the circle, and an
        // illustrated slot shows a key plate, except on the R slot during a midnight recast. While
        // cooling down, neither is drawn here.
        if (timerSeconds != null) {
            BattleCircleHud.number(graphics, font, bounds, timerSeconds, under.px().centre());
        } else if (remaining <= 0) {
            if (!illustrated) {
                railKey(graphics, font, bounds, keyText, keyColor);
            } else if (!midnightRecast) {
                BattleCircleHud.railKeyPlate(graphics, font, bounds, keyText, plateColour);
            }
        }
        renderSweep(graphics, font, bounds, cooldownKey, remaining, total);
        boolean shownIllustrated = illustrated;
        // What renderFinish draws over a form-gate lid once the slot is ready: nothing under the
        // timer, a default-grey plate for an illustrated slot, and the plain key label otherwise.
        Runnable keyOverLid = timerSeconds != null
            ? null
            : shownIllustrated
            ? () -> BattleCircleHud.railKeyPlate(
            graphics, font, bounds, keyText, new int[]{190, 196, 208})
            : () -> railKey(graphics, font, bounds, keyText, keyColor);
        // Finish tells: overdrive onset, recast, badges, revert and cast flash for
        // Deathdealing; Enhanced, consume flash and Limitless badge for Visionary.
        renderFinish(graphics, font, bounds, cooldownKey, 12 + i, now, reiatsu,
            states, isLocked, remaining, total, keyOverLid, fin -> {
                // The timer's onset tell replaces every other tell.
                if (timer) {
                    CircleOverdrive.onset(fin, palette, LethalOverdriveHud.onsetAge());
                    return;
                }
                if (recastWait) {
                    CircleOverdrive.recastTell(fin, palette, now, LethalOverdriveHud.domeAge());
                }
                // Overdrive badges go on slots 1–4 only; slot 0 carries the revert tell instead.
                if (i > 0 && overdrive > 0.0) {
                    CircleOverdrive.badge(fin, i, palette, now, overdrive, urgent,
                            LethalOverdriveHud.blinkOnNow(now));
                }
                if (i == 0 && kit.deathdealing()) {
                    CircleOverdrive.revert(fin, palette, LethalOverdriveHud.revertAge());
                }
                if (overdrive > 0.0) {
                    CircleOverdrive.castFlash(fin, palette, pressAge);
                }
                if (kit.visionary()) {
                    if (ready) {
                        CircleOverdrive.enhancedTell(fin, i, now, kit.enhanced());
                    }
                    // A consume event within the last 320 ms flashes only the circle whose index
                    // it names.
                    VisionaryImaginationClientState.Event consume = VisionaryImaginationClientState.latest(
                            VisionaryImaginationClientState.Kind.CONSUME, now, 320L);
                    if (consume != null && consume.index() == i) {
                        CircleOverdrive.consumeFlash(fin, now - consume.at());
                    }
                    // The Limitless badge is hidden while the Enhanced tell shows on a ready
                    // circle.
                    if (limitless > 0.0 && !(kit.enhanced() > 0.0F && ready)) {
                        CircleOverdrive.badge(fin, i, CircleOverdrive.Palette.LIMITLESS, now, limitless, false, true);
                    }
                }
            });
    }

    /** The cooldown sweep and its seconds readout, shared by every circle with a cooldown. */
    private static void renderSweep(
            GuiGraphicsExtractor graphics, Font font, BattleControlsLayout.Rect bounds,
            int cooldownKey, int remaining, int total) {
        // The sweep layer is cached against a SweepInputs value, so it repaints only when
        // remaining or total changes. Every ready state maps to READY and shares one cached image.
        // The seconds readout is drawn fresh on each call.
        CirclePaint.Slot sweep = BattleCircleHud.beginUnlessSame(cooldownKey, BattleCircleHud.Layer.SWEEP, bounds,
                remaining <= 0 ? SweepInputs.READY : new SweepInputs(remaining, total));
        if (sweep != null) {
            CirclePaint.cooldown(sweep, remaining, total);
        }
        BattleCircleHud.end(graphics, cooldownKey, BattleCircleHud.Layer.SWEEP, bounds);
        BattleCircleHud.cooldownSeconds(graphics, font, bounds, remaining);
    }

    /** The plain key label on a rail circle without an icon. */
    private static void railKey(GuiGraphicsExtractor graphics, Font font, BattleControlsLayout.Rect bounds,
            String keyText, int color) {
        // The label is fitted into the circle inset 5 px on each side and 7 px at top and bottom,
        // at scale 1.45.
        BleachHudFont.centeredIn(graphics, font, keyText, bounds.x() + 5, bounds.y() + 7,
                bounds.width() - 10, bounds.height() - 14, 1.45f, color);
    }

    /**
     * The finishing layer shared by all circles: form-gate lids, tells, the press pulse,
     * the shine, state glyphs and their numbers.
     */
    private static void renderFinish(
            GuiGraphicsExtractor graphics, Font font, BattleControlsLayout.Rect bounds,
            int cooldownKey, int pulseKey, long now, Reiatsu reiatsu, List<CircleSlotStates.State> states,
            boolean locked, int remaining, int total, Runnable keyOverLid,
            Consumer<CirclePaint.Slot> tells) {
        // Within FINISH, lids are painted before everything else, and locked glyphs after
        // everything else. Text, meaning the lid's seconds or key and the glyph numbers, is drawn
        // only after the layer ends, so it sits above the whole circle.
        CirclePaint.Slot fin = BattleCircleHud.begin(cooldownKey, BattleCircleHud.Layer.FINISH, bounds);
        // Form-gate lids first.
        boolean lid = false;
        for (CircleSlotStates.State state : states) {
            if (state.kind() == CircleSlotStates.Kind.FORM_GATED) {
                CircleSlotStates.draw(fin, state, now, reiatsu.light(), reiatsu.pale());
                lid = true;
            }
        }
        if (lid) {
            // The lid covers the sweep, so repaint the cooldown over it.
            CirclePaint.cooldown(fin, remaining, total);
        }
        if (tells != null) {
            tells.accept(fin);
        }
        // Held and portal circles pass pulse key −1.
        CirclePaint.press(fin, BattleHudAnimationState.slotUseAge(pulseKey));
        if (!locked) {
            CirclePaint.shine(fin, cooldownKey, now);
        }
        // The numbers each glyph returns are gathered here and drawn at the circle centre once the
        // layer has ended.
        List<CircleNumber> numbers = new ArrayList<>(0);
        for (CircleSlotStates.State state : states) {
            if (state.kind() != CircleSlotStates.Kind.LOCKED && state.kind() != CircleSlotStates.Kind.FORM_GATED) {
                numbers.addAll(CircleSlotStates.draw(fin, state, now, reiatsu.light(), reiatsu.pale()));
            }
        }
        // Locked glyphs are drawn last, on top of everything else.
        for (CircleSlotStates.State state : states) {
            if (state.kind() == CircleSlotStates.Kind.LOCKED) {
                CircleSlotStates.draw(fin, state, now, reiatsu.light(), reiatsu.pale());
            }
        }
        BattleCircleHud.end(graphics, cooldownKey, BattleCircleHud.Layer.FINISH, bounds);
        // With a lid in place, the cooldown seconds or the key are drawn again over it, because
        // the lid covers what was drawn beneath.
        if (lid) {
            if (remaining > 0) {
                BattleCircleHud.cooldownSeconds(graphics, font, bounds, remaining);
            } else if (keyOverLid != null) {
                keyOverLid.run();
            }
        }
        BattleCircleHud.numbers(graphics, font, bounds, numbers, fin.px().centre());
    }

    /** The one-shot cooldown events: ready, reset, refused and reduced. */
    private static void addCooldownEvents(
            List<CircleSlotStates.State> states, int slot1to9, int remaining, int total, long now) {
        // Each event state is added only while its age is within the state's lifetime. READY,
        // RESET and REFUSED pass a full arc of 1.0.
        addEvent(states, CircleSlotStates.Kind.READY,
                BattleHotbarClientState.eventAt(slot1to9, BattleHotbarClientState.Event.READY),
                now, 1.0);
        addEvent(states, CircleSlotStates.Kind.RESET,
                BattleHotbarClientState.eventAt(slot1to9, BattleHotbarClientState.Event.RESET),
                now, 1.0);
        addEvent(states, CircleSlotStates.Kind.REFUSED,
                BattleHotbarClientState.eventAt(slot1to9, BattleHotbarClientState.Event.REFUSED),
                now, 1.0);
        // The REDUCED arc is the share of cooldown still left: 30 of 60 ticks gives 0.5, no ticks
        // left gives 0, and remaining above total is capped at 1.
        double reduced = remaining <= 0 ? 0.0 : (double) remaining / Math.max(remaining, Math.max(1, total));
        addEvent(states, CircleSlotStates.Kind.REDUCED,
                BattleHotbarClientState.eventAt(slot1to9, BattleHotbarClientState.Event.REDUCED),
                now, reduced);
    }

    private static void addEvent(
            List<CircleSlotStates.State> states, CircleSlotStates.Kind kind, long at, long now, double reducedArc) {
        // Age is measured from the event time; an event in the future (negative age) or older than
        // its lifetime is dropped.
        CircleSlotStates.State state = new CircleSlotStates.State(kind, at, reducedArc, 0, 0, -1.0);
        long age = now - at;
        if (age >= 0 && age < state.lifetime()) {
            states.add(state);
        }
    }

    /**
     * Collect the hook states for one key, then merge lock and form-gate truth with the
     * transition memory. A key not drawn for more than 250 ms starts fresh, so locks and
     * gates already in place do not replay their transitions.
     */
    private static boolean collectHooksAndLock(
            LocalPlayer player, int cooldownKey, boolean locked, boolean gated, long now,
            List<CircleSlotStates.State> states) {
        // Hook-supplied LOCKED and FORM_GATED states only set flags, so each appears once, rebuilt
        // below with tracked times; all other hook states pass through unchanged.
        List<CircleSlotStates.State> hooked = new ArrayList<>(0);
        BattleSlotStateHooks.collect(player, cooldownKey, now, hooked);
        boolean lockedNow = locked;
        boolean gatedNow = gated;
        for (CircleSlotStates.State state : hooked) {
            if (state.kind() == CircleSlotStates.Kind.LOCKED) {
                lockedNow = true;
            } else if (state.kind() == CircleSlotStates.Kind.FORM_GATED) {
                gatedNow = true;
            } else {
                states.add(state);
            }
        }
        // Example: a key drawn at t=1000 and next at t=1300 (a gap of 300 > 250) is fresh again
        // and re-baselined. Drawn again at t=1100 instead, it would be compared with LOCK_WAS and
        // GATE_WAS for edges.
        boolean fresh = !LOCK_SEEN[cooldownKey] || now - LAST_DRAWN_AT[cooldownKey] > 250L;
        LAST_DRAWN_AT[cooldownKey] = now;
        if (!fresh) {
            // A lock edge stamps LOCKED_AT or UNLOCKED_AT. A closing gate stamps GATED_AT and
            // forgets the previous opening; an opening gate stamps OPENED_AT to start the lid's
            // lift.
            if (lockedNow && !LOCK_WAS[cooldownKey]) {
                LOCKED_AT[cooldownKey] = now;
            } else if (!lockedNow && LOCK_WAS[cooldownKey]) {
                UNLOCKED_AT[cooldownKey] = now;
            }
            if (gatedNow && !GATE_WAS[cooldownKey]) {
                GATED_AT[cooldownKey] = now;
                OPENED_AT[cooldownKey] = FAR;
            } else if (!gatedNow && GATE_WAS[cooldownKey]) {
                OPENED_AT[cooldownKey] = now;
            }
        } else {
            // First observation is a baseline: stamp lock and gate far in the past so
            // they show settled rather than animating in.
            LOCK_SEEN[cooldownKey] = true;
            LOCKED_AT[cooldownKey] = now - 10000L;
            UNLOCKED_AT[cooldownKey] = FAR;
            GATED_AT[cooldownKey] = now - 10000L;
            OPENED_AT[cooldownKey] = FAR;
        }
        LOCK_WAS[cooldownKey] = lockedNow;
        GATE_WAS[cooldownKey] = gatedNow;
        // A closed gate keeps its lid with age −1. After opening, the lid is still added for 900
        // ms with the time since opening as its age; a released lock does the same for 760 ms.
        if (gatedNow) {
            states.add(new CircleSlotStates.State(CircleSlotStates.Kind.FORM_GATED,
                    GATED_AT[cooldownKey], 1.0, 0, 0, -1.0));
        } else if (OPENED_AT[cooldownKey] != FAR && now - OPENED_AT[cooldownKey] < 900L) {
            // The lid lifting after the gate opened.
            states.add(new CircleSlotStates.State(CircleSlotStates.Kind.FORM_GATED,
                    GATED_AT[cooldownKey], 1.0, 0, 0, now - OPENED_AT[cooldownKey]));
        }
        // Returns the merged lock flag, which callers use to dim the frame and skip the shine.
        if (lockedNow) {
            states.add(new CircleSlotStates.State(CircleSlotStates.Kind.LOCKED,
                    LOCKED_AT[cooldownKey], 1.0, 0, 0, -1.0));
        } else if (UNLOCKED_AT[cooldownKey] != FAR && now - UNLOCKED_AT[cooldownKey] < 760L) {
            states.add(new CircleSlotStates.State(CircleSlotStates.Kind.LOCKED,
                    LOCKED_AT[cooldownKey], 1.0, 0, 0, now - UNLOCKED_AT[cooldownKey]));
        }
        return lockedNow;
    }

    /** The press-hold charge state, from the press and release times kept here. */
    private static CircleSlotStates.State chargeState(int index, long now) {
        // Example for the ball: held 1200 ms is 24 ticks, so 24/12 gives level 2 of 5 at progress
        // 0.4, and it turns CHARGED at 3000 ms. For the ring: held 2500 ms is 50 ticks, so (50 −
        // 20)/20 gives level 1 of 3; it stays at level 0 for the first 2000 ms.
        long start = HOLD_STARTED_AT[index];
        if (start == FAR) {
            return null;
        }
        boolean ring = HOLD_RING[index];
        long full = ring ? GIFT_RING_FULL_MILLIS : GIFT_BALL_FULL_MILLIS;
        int levels = ring ? 3 : 5;
        // While the key is still held, the stored release time is ignored.
        long releasedAt = HOLD_RELEASE_ACTIVE[index] ? FAR : HOLD_RELEASED_AT[index];
        if (ring) {
            // The ring gauge ends at its full time, even while the key is still held.
            long displayEnd = releasedAt == FAR ? now : releasedAt;
            // Once the hold or the release reaches start + 4000 ms, the release is treated as
            // happening at that moment. A ring held past full therefore plays its release tail and
            // then disappears.
            if (displayEnd >= start + full) {
                releasedAt = start + full;
            }
        }
        // After a release the gauge shows full levels for 450 ms, passing the time since release.
        // After that, or for a release stamped in the future, it returns null.
        if (releasedAt != FAR) {
            long since = now - releasedAt;
            return since >= 0 && since < 450L
                ? new CircleSlotStates.State(CircleSlotStates.Kind.CHARGING, start, 1.0,
                levels, levels, since)
                : null;
        }
        long held = Math.max(0L, now - start);
        double progress = Math.min(1.0, (double) held / full);
        long heldTicks = held / 50L;
        int level = ring
                ? (int) Math.max(0L, Math.min(3L, (heldTicks - 20L) / 20L))
            : (int) Math.min(5L, heldTicks / 12L);
        if (!ring && progress >= 1.0) {
            return new CircleSlotStates.State(CircleSlotStates.Kind.CHARGED, start, 1.0,
                levels, levels, -1.0);
        }
        return new CircleSlotStates.State(CircleSlotStates.Kind.CHARGING, start, progress,
            level, levels, -1.0);
    }

    /** The state conditions this frame's slot icons are resolved under. */
    private static Set<String> iconConditions(LocalPlayer player, float partialTick) {
        // The conditions are plain strings matched by the icon resolver. "recast" may come from
        // the deathdealing cooldown or from a planted estocada, and the set keeps it once.
        Set<String> conditions = new HashSet<>(4);
        BattleFormGates.Kit kit = BattleFormGates.snapshot(player).kit();
        if (kit == BattleFormGates.Kit.VISIONARY && VisionaryImaginationClientState.limitless()) {
            conditions.add("limitless");
        }
        if (kit == BattleFormGates.Kit.DEATHDEALING) {
            if (LethalOverdriveHud.holdsCooldown(player, 0)) {
                conditions.add("recast");
            }
            if (LethalOverdriveHud.active(player)) {
                conditions.add("overdrive");
            }
        }
        if (kit == BattleFormGates.Kit.SENBONZAKURA) {
            if (BattleFormGates.scattered(player)) {
                conditions.add("scattered");
            }
            if (SenbonzakuraShukeiState.active(player)) {
                conditions.add("shukei");
            }
        }
        if (BattleFormGates.releaseShown(player, kit)) {
            conditions.add("bankai");
        }
        if (kit == BattleFormGates.Kit.LOS_LOBOS && BattleFormGates.losLobosSwords(player)) {
            conditions.add("swords");
        }
        // A planted estocada shows the recast icon.
        if (ArrancarKendoClient.estocadaPlanted(player.getId())) {
            conditions.add("recast");
        }
        if (player.level() != null
            && GintoLetztStilClient.hud(player.level(), player.getId(), partialTick) != null) {
            conditions.add("letzt");
        }
        return conditions;
    }

    /** Tracks Limitless on/off edges; the first observation only sets a baseline. */
    private static void observeLimitless(LocalPlayer player) {
        // The first call after a reset only records the state. A Limitless that is already on is
        // stamped 10 s in the past, so the rail shows it at full strength instead of ramping in.
        long now = Util.getMillis();
        boolean on = VisionaryImaginationHud.hasVisionary(player)
            && VisionaryImaginationClientState.limitless();
        if (!limitlessSeen) {
            limitlessSeen = true;
            limitlessWas = on;
            limitlessOnAt = on ? now - 10000L : FAR;
            limitlessOffAt = FAR;
            return;
        }
        if (on && !limitlessWas) {
            limitlessOnAt = now;
        } else if (!on && limitlessWas) {
            limitlessOffAt = now;
        }
        limitlessWas = on;
    }

    /**
     * Limitless strength for one rail circle: ramps in staggered by slot index after
     * turning on, and fades out in reverse order after turning off.
     */
    private static double limitlessStrength(int index, long now) {
        // On: circle n starts 80 + 70·n ms after turning on and ramps over 220 ms, so slot 0 is
        // full at 300 ms and slot 4 at 580 ms.
        if (limitlessWas) {
            return CircleArt.clamp01(
                (now - limitlessOnAt - 80L - index * 70L)
                    / 220.0);
        }
        // Off: circle n waits (4 − n)·60 ms and then fades over 320 ms, so slot 4 fades first and
        // slot 0 is gone by 560 ms. After 1400 ms, or with no off edge recorded, it is 0.
        long off = now - limitlessOffAt;
        return limitlessOffAt != FAR && off < 1400L
            ? 1.0 - CircleArt.clamp01((off - (4 - index) * 60L)
            / 320.0)
            : 0.0;
    }

    /** Enhanced strength: full while the meter is full, then a 320 ms fade after a consume. */
    private static float enhancedStrength(long now) {
        // Linear fade: 160 ms after a consume gives 0.5. With no consume event returned, the
        // strength is 0.
        if (VisionaryImaginationClientState.full()) {
            return 1.0f;
        }
        VisionaryImaginationClientState.Event consume = VisionaryImaginationClientState.latest(
            VisionaryImaginationClientState.Kind.CONSUME, now,
                320L);
        return consume == null ? 0.0f : 1.0f - (now - consume.at()) / 320.0f;
    }

    /** Start circle tracking afresh: keys and Limitless re-baseline on their next draw. */
    private static void resetCircleTracking() {
        // Clearing LOCK_SEEN makes each key's next draw fresh in collectHooksAndLock, which then
        // overwrites its lock and gate memory.
        java.util.Arrays.fill(LOCK_SEEN, false);
        limitlessSeen = false;
    }

    /** The reiatsu colour shades the circles paint with. */
    private record Reiatsu(int[] core, int[] light, int[] pale, int[] dark, int[] deep) {
        static Reiatsu of(LocalPlayer player) {
            // The shades come from the player's reiatsu colour. light and pale mix it with white
            // by 0.45 and 0.75, dark halves each channel, and deep takes 20% plus 6. Example:
            // {100, 200, 50} gives dark {50, 100, 25} and deep {26, 46, 16}.
            int[] c = QuincyHudColors.reiatsuRgb(player);
            int[] white = {255, 255, 255};
            return new Reiatsu(c,
                CirclePixels.mix(c, white, 0.45),
                CirclePixels.mix(c, white, 0.75),
                new int[]{Math.round(c[0] * 0.50f), Math.round(c[1] * 0.50f), Math.round(c[2] * 0.50f)},
                new int[]{Math.round(c[0] * 0.20f + 6), Math.round(c[1] * 0.20f + 6), Math.round(c[2] * 0.20f + 6)});
        }

        /// The held-item energy palette, built from the reiatsu shades.
        CircleArt.EnergyPalette heldEnergy() {
            // Five stops, in order deep, dark, an even mix of dark and core, core and light, used
            // by the held circles' energy paint.
            return new CircleArt.EnergyPalette(deep, dark, CirclePixels.mix(dark, core, 0.50), core, light);
        }
    }

    private static void renderShunpoIcon(GuiGraphicsExtractor graphics) {
        // The icon has its own canvas and corner motion, so it pushes and pops its transform
        // independently of the controls canvas used by the circles.
        BleachHudCanvas.Canvas canvas = BleachHudCanvas.bars(graphics);
        BattleHudAnimationState.CornerMotion cornerMotion = BattleHudAnimationState.cornerMotion(false);
        graphics.pose().pushMatrix();
        canvas.apply(graphics.pose());
        graphics.pose().translate(cornerMotion.offsetX(), cornerMotion.offsetY());
        try {
            graphics.blit(RenderPipelines.GUI_TEXTURED, SHUNPO_ICON, SHUNPO_ICON_X, SHUNPO_ICON_Y,
                    0, 0, SHUNPO_ICON_SIZE, SHUNPO_ICON_SIZE, SHUNPO_ICON_TEXTURE_SIZE, SHUNPO_ICON_TEXTURE_SIZE,
                    SHUNPO_ICON_TEXTURE_SIZE, SHUNPO_ICON_TEXTURE_SIZE);
            int remaining = BattleHotbarClientState.flashstepCooldownRemaining();
            if (remaining > 0) {
                // Darken the bottom part of the icon in proportion to the remaining cooldown.
                int total = Math.max(remaining, BattleHotbarClientState.flashstepCooldownTotal());
                // Example: 30 ticks left of 60 gives an 8 px mask, drawn from the bottom 16 rows
                // of the 32 px texture (sourceY 16) and tinted with COOLDOWN_COLOR. max(1, …)
                // keeps at least a 1 px mask while any cooldown remains, and the raised total
                // keeps the mask at 16 px or less.
                int maskHeight = Math.max(1, Math.round((SHUNPO_ICON_SIZE * (float) remaining) / total));
                int sourceHeight = maskHeight * SHUNPO_ICON_TEXTURE_SIZE / SHUNPO_ICON_SIZE;
                int sourceY = SHUNPO_ICON_TEXTURE_SIZE - sourceHeight;
                graphics.blit(RenderPipelines.GUI_TEXTURED, SHUNPO_ICON,
                        SHUNPO_ICON_X, SHUNPO_ICON_Y + SHUNPO_ICON_SIZE - maskHeight,
                        0, sourceY, SHUNPO_ICON_SIZE, maskHeight,
                        SHUNPO_ICON_TEXTURE_SIZE, sourceHeight,
                        SHUNPO_ICON_TEXTURE_SIZE, SHUNPO_ICON_TEXTURE_SIZE, COOLDOWN_COLOR);
            }
            // The flashstep key label, just below the icon.
            BleachHudFont.centeredIn(graphics, Minecraft.getInstance().font,
                    FlashstepKeyClient.keyLabel(), SHUNPO_ICON_X, SHUNPO_ICON_Y + SHUNPO_ICON_SIZE,
                    SHUNPO_ICON_SIZE, SHUNPO_ICON_SIZE / 2, 0.85f, 0xFFFFFFFF);
        } finally {
            graphics.pose().popMatrix();
        }
    }

    private static void withSlotMotion(
            GuiGraphicsExtractor graphics, BattleControlsLayout.Rect bounds,
            BattleHudAnimationState.SlotMotion motion, Runnable renderer) {
        // Scales about the circle's centre and then offsets it: translate to the centre plus the
        // offset, scale, then translate back. A scale of 1 with zero offset leaves drawing
        // unchanged.
        float centerX = bounds.x() + bounds.width() / 2.0f;
        float centerY = bounds.y() + bounds.height() / 2.0f;
        graphics.pose().pushMatrix();
        graphics.pose().translate(centerX + motion.offsetX(), centerY + motion.offsetY());
        graphics.pose().scale(motion.scale(), motion.scale());
        graphics.pose().translate(-centerX, -centerY);
        try {
            renderer.run();
        } finally {
            graphics.pose().popMatrix();
        }
    }

    /** Centre the label in the circle on one line, or two when it splits at a space. */
    private static void drawWrappedLabel(
            GuiGraphicsExtractor graphics, Font font, String label, BattleControlsLayout.Rect bounds) {
        if (label == null || label.isBlank()) {
            return;
        }
        // The text region is inset 10 px left and right, 14 px at the top and 12 px at the bottom.
        // Two lines split its height with a 1 px gap: for a 40 px circle the region is 14 px tall,
        // giving 6 px, the gap, then 7 px.
        String[] lines = wrapTwoLines(font, label.trim());
        int regionX = bounds.x() + 10;
        int regionY = bounds.y() + 14;
        int regionWidth = bounds.width() - 20;
        int regionHeight = bounds.height() - 26;
        if (lines[1].isEmpty()) {
            BleachHudFont.centeredIn(graphics, font, lines[0],
                    regionX, regionY, regionWidth, regionHeight, 1.35f, 0xFFFFFFFF);
            return;
        }
        int firstHeight = (regionHeight - 1) / 2;
        BleachHudFont.centeredIn(graphics, font, lines[0],
                regionX, regionY, regionWidth, firstHeight, 1.35f, 0xFFFFFFFF);
        BleachHudFont.centeredIn(graphics, font, lines[1],
                regionX, regionY + firstHeight + 1, regionWidth, regionHeight - firstHeight - 1, 1.35f, 0xFFFFFFFF);
    }

    /** Splits the label at the word boundary that keeps the wider of the two lines narrowest. */
    private static String[] wrapTwoLines(Font font, String label) {
        // Every split point between words is tried. A single-word label stays on one line with an
        // empty second line, which drawWrappedLabel treats as one line.
        String[] words = label.split("\\s+");
        if (words.length < 2) {
            return new String[]{label, ""};
        }
        String first = label;
        String second = "";
        int narrowestMaximum = Integer.MAX_VALUE;
        for (int split = 1; split < words.length; split++) {
            String candidateFirst = String.join(" ", java.util.Arrays.copyOfRange(words, 0, split));
            String candidateSecond =
                    String.join(" ", java.util.Arrays.copyOfRange(words, split, words.length));
            int maximum = Math.max(font.width(candidateFirst), font.width(candidateSecond));
            // Strict less-than: on ties the earlier split wins.
            if (maximum < narrowestMaximum) {
                narrowestMaximum = maximum;
                first = candidateFirst;
                second = candidateSecond;
            }
        }
        return new String[]{first, second};
    }

    private static boolean shouldRenderSpecialSlot(BleachcraftModVariables.PlayerVariables variables) {
        // Only quincy, hollow or arrancar, and shinigami or vizard with Vizard unlocked or active
        // get the special slot; null variables get none.
        if (variables == null) {
            return false;
        }
        String race = normalizeRace(variables.Race);
        return "quincy".equals(race)
            || isHollowProfile(race)
            || isVizardProfile(variables, race);
    }

    private static String specialSlotDisplay(BleachcraftModVariables.PlayerVariables variables, ItemStack weapon) {
        String race = normalizeRace(variables.Race);
        // The Quincy label follows the held weapon's item path. Spirit bows and Quincy guns show
        // Melee, the two listed item paths show Ranged, and any other weapon shows Swap.
        if ("quincy".equals(race)) {
            String path = itemPath(weapon);
            if (path.contains("bow_spirit") || path.startsWith("gun_quincy_")) {
                return "Melee";
            }
            if ("spiritsword_bambietta".equals(path) || "deathdealing_staff".equals(path)) {
                return "Ranged";
            }
            return "Swap";
        }
        if (isHollowProfile(race)) {
            // A hollow counts as arrancar at ArrancarStage 1 or above, or with Resurreccion.
            boolean arrancar = "arrancar".equals(race)
                || ("hollow".equals(race) && (variables.ArrancarStage >= 1.0 || variables.Resurreccion));
            return arrancar ? "Cero" : SPECIAL_LOCKED_LABEL;
        }
        if (isVizardProfile(variables, race)) {
            String selected = normalize(variables.VizardSpecialCero);
            // For Vizard, a blank or "cero" selection shows Cero, and anything else shows the
            // selection formatted by toDisplay.
            if (selected.isEmpty() || "cero".equals(selected)) {
                return "Cero";
            }
            return toDisplay(selected);
        }
        return "";
    }

    /** The sweep's inputs, so its cached layer repaints whenever remaining or total changes. */
    private record SweepInputs(int remaining, int total) {
        /**
         * Records compare by value, so equal remaining and total values count as the same cached
         * sweep.
         */
        static final SweepInputs READY = new SweepInputs(0, 0);
    }

    /** Keybind labels, memoized against the binding, modifier and language. */
    private static final String[] KEY_LABELS = new String[BATTLE_KEYS.length];
    private static final Object[] KEY_LABEL_KEYS = new Object[BATTLE_KEYS.length];
    private static final Object[] KEY_LABEL_MODIFIERS = new Object[BATTLE_KEYS.length];
    private static final Object[] KEY_LABEL_LANGUAGES = new Object[BATTLE_KEYS.length];

    private static String keyLabel(int slot1to9) {
        // Only visible slots have a label. The cached entry is rebuilt when the bound key differs
        // by equals, or when the modifier or language instance differs by identity, so the
        // translated string is not rebuilt every frame.
        if (!BattleHotbarSlots.isVisibleSlot(slot1to9)) {
            return "";
        }
        int index = BattleHotbarSlots.toVisibleIndex(slot1to9);
        KeyMapping key = BATTLE_KEYS[index];
        Object bound = key.getKey();
        Object modifier = key.getKeyModifier();
        Object language = Language.getInstance();
        if (KEY_LABELS[index] == null
                || !bound.equals(KEY_LABEL_KEYS[index])
                || modifier != KEY_LABEL_MODIFIERS[index]
                || language != KEY_LABEL_LANGUAGES[index]) {
            KEY_LABELS[index] = key.getTranslatedKeyMessage().getString();
            KEY_LABEL_KEYS[index] = bound;
            KEY_LABEL_MODIFIERS[index] = modifier;
            KEY_LABEL_LANGUAGES[index] = language;
        }
        return KEY_LABELS[index];
    }

    private static boolean isHoldReleaseSlot(LocalPlayer player, int slot1to9) {
        BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
        if (variables == null || !BattleHotbarSlots.isBasicSlot(slot1to9)) {
            return false;
        }
        // Ids are normalized, and any namespace before a colon is dropped unless the colon is
        // last, so "bleachcraft:gift_ring" and "gift_ring" match alike.
        String id = normalize(moveLabel(variables, slot1to9));
        int colon = id.indexOf(':');
        if (colon >= 0 && colon < id.length() - 1) {
            id = id.substring(colon + 1);
        }
        return "gift_ring".equals(id) || "gift_ball".equals(id)
                // Hold-cast Kido also press on key down and commit on key up.
                || heldKido(player, slot1to9) != null;
    }

    /**
     * The hold-cast Kido spell bound to this basic slot, or null when the slot holds
     * none or Fushibi is still on cooldown.
     */
    private static String heldKido(LocalPlayer player, int slot1to9) {
        BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
        if (variables == null || !BattleHotbarSlots.isBasicSlot(slot1to9)) {
            return null;
        }
        String id = normalize(moveLabel(variables, slot1to9));
        int colon = id.indexOf(':');
        if (colon >= 0 && colon < id.length() - 1) {
            id = id.substring(colon + 1);
        }
        // KidoAim decides which ids are hold spells. A null result here makes isHoldReleaseSlot
        // false unless the slot holds a Gift move, so the press then takes the Schatten or
        // single-use route.
        if (!KidoAim.isHoldSpell(id)) {
            return null;
        }
        // Fushibi on cooldown is not treated as a held spell.
        if ("fushibi".equals(id) && BattleHotbarClientState.remainingTicks(slot1to9) > 0) {
            return null;
        }
        return id;
    }

    /** Whether the slot holds Gift Ring. */
    private static boolean isGiftRing(LocalPlayer player, int slot1to9) {
        BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
        if (variables == null) {
            return false;
        }
        // Slots outside 1–5 read as empty through moveLabel, so they are never Gift Ring.
        String id = normalize(moveLabel(variables, slot1to9));
        int colon = id.indexOf(':');
        return "gift_ring".equals(colon >= 0 ? id.substring(colon + 1) : id);
    }

    private static String moveLabel(BleachcraftModVariables.PlayerVariables variables, int slot1to9) {
        // Any slot other than 1–5 maps to the empty string.
        return switch (slot1to9) {
            case 1 -> variables.Move1;
            case 2 -> variables.Move2;
            case 3 -> variables.Move3;
            case 4 -> variables.Move4;
            case 5 -> variables.Move5;
            default -> "";
        };
    }

    private static void drainVanillaHotbarClicks(Minecraft mc) {
        // Returns without draining when the options or the hotbar key array is not yet available.
        if (mc.options == null || mc.options.keyHotbarSlots == null) {
            return;
        }
        // Drain every queued number-key press so vanilla never switches slots in battle.
        for (KeyMapping key : mc.options.keyHotbarSlots) {
            if (key == null) {
                continue;
            }
            while (key.consumeClick()) {
                // Consume buffered presses.
            }
        }
    }

    static boolean isBattleMode(LocalPlayer player) {
        // A missing player or missing synced variables counts as not in battle mode.
        if (player == null) {
            return false;
        }
        BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
        return variables != null && variables.BattleMode;
    }

    private static String toDisplay(String abilityId) {
        // Builds the display text for an ability id. The namespace is dropped, known ids map to
        // fixed names, and otherwise underscores become spaces and each word's first letter is
        // capitalised. Example: "bleachcraft:panther_roar" gives "Roar", and an id "fire_ball"
        // would give "Fire Ball".
        if (abilityId == null) {
            return "";
        }
        String value = abilityId.trim();
        if (value.isEmpty()) {
            return "";
        }

        int colon = value.indexOf(':');
        if (colon >= 0 && colon < value.length() - 1) {
            value = value.substring(colon + 1);
        }

        // The alias lookup ignores case, but the fallback keeps the id's original case after each
        // word's first letter.
        String alias = switch (value.toLowerCase(Locale.ROOT)) {
            case "tentacle_maw_pull" -> "Body Possession";
            case "panther_roar" -> "Roar";
            case "panther_lunge" -> "Lunge";
            case "vasto_water_la_gota" -> "La Gota";
            case "vasto_water_trident" -> "Trident";
            case "vasto_water_cascada" -> "Cascada";
            case "white_vasto_projectile_slash" -> "Projectile Slash";
            case "white_vasto_triple_dash" -> "Triple Dash";
            case "white_vasto_leap_slam" -> "Leap Slam";
            case "white_vasto_flashstep_orbit" -> "Flashstep Orbit";
            default -> "";
        };
        if (!alias.isEmpty()) {
            return alias;
        }

        value = value.replace('_', ' ').trim();
        if (value.isEmpty()) {
            return "";
        }

        String[] words = value.split("\\s+");
        StringBuilder result = new StringBuilder();
        for (int index = 0; index < words.length; index++) {
            String word = words[index];
            if (word.isEmpty()) {
                continue;
            }
            result.append(Character.toUpperCase(word.charAt(0)));
            if (word.length() > 1) {
                result.append(word.substring(1));
            }
            if (index < words.length - 1) {
                result.append(' ');
            }
        }
        return result.toString();
    }

    /**
     * Expects the output of normalizeRace.
     */
    private static boolean isHollowProfile(String normalizedRace) {
        return "hollow".equals(normalizedRace) || "arrancar".equals(normalizedRace);
    }

    private static boolean isVizardProfile(BleachcraftModVariables.PlayerVariables variables, String normalizedRace) {
        // A Vizard profile needs a shinigami or vizard race plus Vizard either unlocked or active.
        return ("shinigami".equals(normalizedRace) || "vizard".equals(normalizedRace))
            && (variables.VizardUnlocked || variables.VizardActive);
    }

    private static String normalizeRace(String value) {
        // The first matching substring wins, in this order, so "arrancar hollow" becomes
        // "arrancar" and any race containing "vizard" becomes "vizard". Text with no match is
        // returned normalized.
        String normalized = normalize(value);
        if (normalized.contains("vizard")) {
            return "vizard";
        }
        if (normalized.contains("arrancar")) {
            return "arrancar";
        }
        if (normalized.contains("hollow")) {
            return "hollow";
        }
        if (normalized.contains("quincy")) {
            return "quincy";
        }
        if (normalized.contains("shinigami")) {
            return "shinigami";
        }
        return normalized;
    }

    private static String normalize(String value) {
        // Null becomes "". Double quotes are stripped before trimming and lowercasing, so
        // "\"Quincy\"" becomes "quincy".
        return value == null ? "" : value.replace("\"", "").trim().toLowerCase(Locale.ROOT);
    }

    private static String itemPath(ItemStack stack) {
        // Empty when the item has no id, so every path check on it fails.
        Identifier id = BleachInventoryWhitelist.itemId(stack);
        return id == null ? "" : id.getPath().toLowerCase(Locale.ROOT);
    }

    private static Identifier texture(String path) {
        // All of this class's textures are in the bleachcraft namespace.
        return Identifier.fromNamespaceAndPath("bleachcraft", path);
    }

    /**
     * The player seen by the last tick; a different player object resets the pinned slot.
     */
    private static LocalPlayer lastPlayer;

    public static void forgetLevel() {
        // Clearing it makes the next tick treat the current player as new and forget the pinned
        // slot.
        lastPlayer = null;
    }
}
