package net.mcreator.bleachcraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.mcreator.bleachcraft.client.daten.DatenClient;
import net.mcreator.bleachcraft.client.decree.DecreeOrdersClient;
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

/**
 * <b>Denreishinki input capture.</b> When the phone is equipped both the
 * attack and use clicks are cancelled (so nothing behind reacts to them and
 * the hand doesn't swing); a right click is sent to the server as
 * <b>USE</b>.
 */
public final class PhoneInputClient {

    /**
     * Equipping is a keyboard action (a configurable key, default {@code N})
     * that asks the server to toggle the phone.
     */
    private static final KeyMapping EQUIP =
            new KeyMapping("key.bleachcraft.phone_equip", InputConstants.Type.KEYSYM,
                    GLFW.GLFW_KEY_N, BleachKeyCategory.MAIN);

    /** Latch so a held right click sends one packet per press, not one per frame. */
    private static boolean useHeld;

    private PhoneInputClient() {
    }

    public static void register(IEventBus modBus) {
        modBus.addListener(PhoneInputClient::keys);
        NeoForge.EVENT_BUS.addListener(PhoneInputClient::tick);
        // Logging out clears the client equip registry; a player leaving the
        // level drops its own entry.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> { useHeld = false; DenreishinkiClient.clear(); });
        // Client-side leaves only: a server-side leave in an integrated game must not touch the
        // client registry.
        NeoForge.EVENT_BUS.addListener((EntityLeaveLevelEvent e) -> {
            if (e.getLevel().isClientSide()) {
                DenreishinkiClient.remove(e.getEntity().getUUID());
            }
        });
        // HIGHEST priority so the click is cancelled before lower-priority listeners see and act
        // on it.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, PhoneInputClient::interaction);
    }

    private static void keys(RegisterKeyMappingsEvent event) {
        event.register(EQUIP);
    }

    private static void tick(ClientTickEvent.Post post) {
        Minecraft mc = Minecraft.getInstance();
        // Equip toggle. Sent even when already equipped so the server's state
        // decides; ignored while a GUI screen is open or when the decree or
        // Daten client consumes the key first.
        while (EQUIP.consumeClick()) {
            // The decree and Daten clients get the key first; the toggle is sent only when neither
            // of them consumed it.
            if (mc.player != null && mc.level != null && mc.gui.screen() == null
                    && !DecreeOrdersClient.onEquipKey()
                    && !DatenClient.onEquipKey()) {
                ClientPacketDistributor.sendToServer(
                        new DenreishinkiInputPayload(DenreishinkiInputPayload.Action.TOGGLE));
            }
        }
        // No player or level means no session: drop the latch and the equip registry so nothing
        // carries over.
        if (mc.player == null || mc.level == null) {
            useHeld = false;
            DenreishinkiClient.clear();
            return;
        }
        // Release the click latch the moment the button is up.
        if (mc.options == null || !mc.options.keyUse.isDown()) {
            useHeld = false;
        }

        // While a player has the phone equipped, the body turns to follow
        // the head's yaw.
        for (AbstractClientPlayer p : mc.level.players()) {
            if (DenreishinkiClient.isEquipped(p.getUUID())) {
                p.yBodyRot = p.getYHeadRot();
            }
        }
    }

    private static void interaction(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || !DenreishinkiClient.isEquipped(mc.player.getUUID())) {
            return;
        }
        // Both clicks are swallowed so nothing behind reacts to them.
        if (event.isUseItem() || event.isAttack()) {
            event.setSwingHand(false);
            event.setCanceled(true);
        } else {
            return;
        }
        // Right click: one USE packet per press (not while a screen is open);
        // if the phone is already open, the orders screen is shown.
        if (event.isUseItem() && !useHeld && mc.gui.screen() == null) {
            useHeld = true;
            ClientPacketDistributor.sendToServer(
                    new DenreishinkiInputPayload(DenreishinkiInputPayload.Action.USE));
            // The screen opens on the same press that sends USE, so the client acts on its own
            // isOpen state without waiting for the server.
            if (DenreishinkiClient.isOpen(mc.player.getUUID())) {
                DenreishinkiOrdersScreen.open();
            }
        }
    }

    /** The configured equip key's display name, e.g. "N". */
    public static String equipKeyName() {
        return EQUIP.getTranslatedKeyMessage().getString();
    }
}
