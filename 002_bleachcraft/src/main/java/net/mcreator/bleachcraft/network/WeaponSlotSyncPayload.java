/*
 * Carries one player's displayed main-hand and offhand weapon, a drawn flag and the drawn slot
 * from server to client. The server builds it with from(), which prefers the live draw state and
 * the LosLobosResurreccionServer offhand display over the stored weapon slots. The codec writes
 * and reads the fields in one fixed order, and handle() defers delivery to a client class that is
 * found by name at run time. Both stacks are copied on construction, so the payload does not share
 * stack instances with the inventory they came from.
 */
package net.mcreator.bleachcraft.network;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.WeaponDrawStateManager;
import net.mcreator.bleachcraft.ability.arrancar.LosLobosResurreccionServer;
import net.mcreator.bleachcraft.inventory.BleachInventoryStorage;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record WeaponSlotSyncPayload(int entityId, ItemStack weapon, ItemStack offhandWeapon, boolean drawn,
        int drawnSlot) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<WeaponSlotSyncPayload> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("bleachcraft", "weapon_slot_sync"));
    public static final StreamCodec<RegistryFriendlyByteBuf, WeaponSlotSyncPayload> STREAM_CODEC = CustomPacketPayload
            .codec(WeaponSlotSyncPayload::write, WeaponSlotSyncPayload::new);

    /**
     * Runs for both server-built and decoded payloads. Null stacks become EMPTY so the codec
     * always has a stack to encode, and a sheathed payload always carries slot -1; for example,
     * drawn=false with drawnSlot=2 stores -1.
     */
    public WeaponSlotSyncPayload {
        weapon = weapon == null ? ItemStack.EMPTY : weapon.copy();
        offhandWeapon = offhandWeapon == null ? ItemStack.EMPTY : offhandWeapon.copy();
        drawnSlot = drawn ? drawnSlot : -1;
    }

    /**
     * Reads in exactly the order write() emits: entity id, main stack, offhand stack, drawn flag,
     * then slot.
     */
    public WeaponSlotSyncPayload(RegistryFriendlyByteBuf buffer) {
        this(buffer.readVarInt(), ItemStack.OPTIONAL_STREAM_CODEC.decode(buffer), ItemStack.OPTIONAL_STREAM_CODEC
                .decode(buffer), buffer.readBoolean(), buffer.readVarInt());
    }

    public static WeaponSlotSyncPayload from(ServerPlayer player) {
        BleachInventoryStorage.WeaponSlots weapons = BleachInventoryStorage.readWeapons(player);
        BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
        // Missing player variables count as sheathed instead of failing.
        boolean drawn = variables != null && !variables.WeaponSheathed;
        int drawnSlot = WeaponDrawStateManager.getDrawnSlot(player.getUUID());
        ItemStack displayWeapon = ItemStack.EMPTY;
        if (drawn) {
            displayWeapon = WeaponDrawStateManager.getDrawnWeapon(player.getUUID());
        }
        // Falls back to the stored weapon both when sheathed and when the draw manager returns an
        // empty stack while drawn.
        if (displayWeapon.isEmpty()) {
            displayWeapon = weapons.weapon();
        }
        // An offhand display from LosLobosResurreccionServer wins; otherwise the stored offhand
        // slot is sent.
        ItemStack offhandWeapon = LosLobosResurreccionServer.getDisplayedOffhandWeapon(player);
        if (offhandWeapon.isEmpty()) {
            offhandWeapon = weapons.offhand();
        }
        return new WeaponSlotSyncPayload(player.getId(), displayWeapon, offhandWeapon, drawn, drawnSlot);
    }

    public static void handle(WeaponSlotSyncPayload payload, IPayloadContext context) {
        // enqueueWork runs the client update on the game thread instead of the network thread.
        context.enqueueWork(() -> applyOnClient(payload.entityId(), payload.weapon(), payload.offhandWeapon(),
                payload.drawn(), payload.drawnSlot()));
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(this.entityId);
        ItemStack.OPTIONAL_STREAM_CODEC.encode(buffer, this.weapon);
        ItemStack.OPTIONAL_STREAM_CODEC.encode(buffer, this.offhandWeapon);
        buffer.writeBoolean(this.drawn);
        buffer.writeVarInt(this.drawnSlot);
    }

    private static void applyOnClient(int entityId, ItemStack weapon, ItemStack offhandWeapon, boolean drawn,
            int drawnSlot) {
        try {
            // The receiver is looked up by name on each call. A missing class or method, or an
            // exception thrown inside accept, is caught and logged as a warning instead of
            // breaking packet handling.
            Class<?> client = Class.forName("net.mcreator.bleachcraft.client.weapon.WeaponSlotClientState");
            client.getMethod("accept", int.class, ItemStack.class, ItemStack.class, boolean.class, int.class)
                    .invoke(null, entityId, weapon, offhandWeapon, drawn, drawnSlot);
        } catch (ReflectiveOperationException exception) {
            BleachcraftMod.LOGGER.warn("Failed to apply weapon slot sync payload", exception);
        }
    }
}
