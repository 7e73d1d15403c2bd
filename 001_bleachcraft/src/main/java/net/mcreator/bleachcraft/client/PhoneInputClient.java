/*
 * Client input for the phone item: an N-key toggle that sends a TOGGLE packet, and interception of
 * use and attack clicks while the local player has the phone equipped. register() adds key
 * registration on the mod bus and tick, logout, entity-leave and interaction listeners on the game
 * bus. useHeld makes a held use button send USE once until the tick handler sees the button
 * released. DenreishinkiClient holds the per-player equipped and open state that these handlers
 * read and clear.
 */
package net.mcreator.bleachcraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.mcreator.bleachcraft.client.daten.DatenClient;
import net.mcreator.bleachcraft.client.phone.DenreishinkiOrdersScreen;
import net.mcreator.bleachcraft.network.DenreishinkiInputPayload;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

import org.lwjgl.glfw.GLFW;

public final class PhoneInputClient {
    private static final KeyMapping EQUIP = new KeyMapping("key.bleachcraft.phone_equip", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_N, BleachKeyCategory.MAIN);
    /**
     * Latch set when USE is sent; cleared when the use key is up, on logout, or when the player or
     * level is missing.
     */
    private static boolean useHeld;

    private PhoneInputClient() {
    }

    public static void register(IEventBus bus) {
        bus.addListener(PhoneInputClient::keys);
        NeoForge.EVENT_BUS.addListener(PhoneInputClient::tick);
        NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent.LoggingOut event) -> { useHeld = false; DenreishinkiClient.clear(); });
        NeoForge.EVENT_BUS.addListener((EntityLeaveLevelEvent event) -> { if (event.getLevel().isClientSide()) DenreishinkiClient.remove(event.getEntity().getUUID()); });
        // HIGHEST priority makes this cancel run before listeners at normal priority receive the
        // click.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, PhoneInputClient::interaction);
    }

    private static void keys(RegisterKeyMappingsEvent event) {
        event.register(EQUIP);
    }

    private static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Every queued press is drained each tick, even if it cannot be acted on, so presses made
        // in a menu do not fire later.
        while (EQUIP.consumeClick()) {
            // onEquipKey() is only called in game with no screen open, and a true result from it
            // suppresses the toggle packet.
            if (mc.player != null && mc.level != null && mc.gui.screen() == null && !DatenClient.onEquipKey())
                ClientPacketDistributor.sendToServer(new DenreishinkiInputPayload(DenreishinkiInputPayload.Action.TOGGLE));
        }
        // Without a player or level all phone state is dropped.
        if (mc.player == null || mc.level == null) { useHeld = false; DenreishinkiClient.clear(); return; }
        if (mc.options == null || !mc.options.keyUse.isDown()) useHeld = false;
        for (AbstractClientPlayer player : mc.level.players())
            if (DenreishinkiClient.isEquipped(player.getUUID())) player.yBodyRot = player.getYHeadRot();
    }

    private static void interaction(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || !DenreishinkiClient.isEquipped(mc.player.getUUID())) return;
        if (!event.isUseItem() && !event.isAttack()) return;
        // Every use or attack is cancelled without a swing while equipped, even when no packet is
        // sent.
        event.setSwingHand(false); event.setCanceled(true);
        // Example: holding right-click triggers this event repeatedly; only the first sends USE,
        // and later ones are cancelled until tick sees the key released.
        if (event.isUseItem() && !useHeld && mc.gui.screen() == null) {
            useHeld = true;
            ClientPacketDistributor.sendToServer(new DenreishinkiInputPayload(DenreishinkiInputPayload.Action.USE));
            if (DenreishinkiClient.isOpen(mc.player.getUUID())) DenreishinkiOrdersScreen.open();
        }
    }

    public static String equipKeyName() {
        return EQUIP.getTranslatedKeyMessage().getString();
    }
}
