/*
 * Lets a client put a skill id into the player's VizardSpecialCero slot, or clear it by sending an
 * empty id. Ids are normalized in the constructor, which also covers decoded payloads, so the
 * server compares only unquoted, trimmed, lower-case ids. On the server thread the handler loads
 * the player variables and rejects ids that BattleHotbarSpecialDispatcher does not accept. It
 * removes the same skill from the five basic move slots so it does not occupy two places, stores
 * it, and syncs the variables back to the client. A rejected id leaves state untouched and sends
 * no sync.
 */
package net.mcreator.bleachcraft.network;

import java.util.Locale;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.combat.hotbar.BattleHotbarSpecialDispatcher;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SpecialSlotAssignPayload(String skillId) implements CustomPacketPayload {
    /**
     * Bounds both writeUtf and readUtf. A longer incoming string fails to decode.
     */
    private static final int MAX_SKILL_ID_LENGTH = 64;

    public static final CustomPacketPayload.Type<SpecialSlotAssignPayload> TYPE = new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "special_slot_assign"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SpecialSlotAssignPayload> STREAM_CODEC = CustomPacketPayload.codec(SpecialSlotAssignPayload::write, SpecialSlotAssignPayload::new);

    public SpecialSlotAssignPayload {
        skillId = normalize(skillId);
    }

    public SpecialSlotAssignPayload(RegistryFriendlyByteBuf buffer) {
        this(buffer.readUtf(MAX_SKILL_ID_LENGTH));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeUtf(skillId == null ? "" : skillId, MAX_SKILL_ID_LENGTH);
    }

    public static void handle(SpecialSlotAssignPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player))
                return;
            var vars = BleachcraftModVariables.get(player);
            if (vars == null)
                return;

            String skillId = payload.skillId();
            // Clearing skips validation and leaves the basic move slots as they are.
            if (skillId.isEmpty()) {
                vars.VizardSpecialCero = "";
                vars.syncPlayerVariables(player);
                return;
            }

            // Invalid ids return before any field changes, so there is nothing to sync.
            if (!BattleHotbarSpecialDispatcher.isValidVizardSpecialCero(vars, skillId))
                return;

            // Must run before VizardSpecialCero is set so the same skill is never in a basic slot
            // and the special slot at once.
            clearFromBasicSlots(vars, skillId);
            vars.VizardSpecialCero = skillId;
            vars.syncPlayerVariables(player);
        });
    }

    private static void clearFromBasicSlots(BleachcraftModVariables.PlayerVariables vars, String skillId) {
        for (int slot = 1; slot <= 5; slot++) {
            // Slot values are normalized before comparing, so a stored value of "\"Cero\" "
            // matches the id "cero" and is blanked.
            String current = normalize(getMoveSlot(vars, slot));
            if (skillId.equals(current))
                setMoveSlot(vars, slot, "");
        }
    }

    private static String getMoveSlot(BleachcraftModVariables.PlayerVariables vars, int slot) {
        return switch (slot) {
            case 1 -> vars.Move1;
            case 2 -> vars.Move2;
            case 3 -> vars.Move3;
            case 4 -> vars.Move4;
            case 5 -> vars.Move5;
            // Numbers outside 1 to 5 read as empty, so they never match a non-empty id.
            default -> "";
        };
    }

    private static void setMoveSlot(BleachcraftModVariables.PlayerVariables vars, int slot, String value) {
        // Stores an empty string instead of null.
        String safeValue = value == null ? "" : value;
        switch (slot) {
            case 1 -> vars.Move1 = safeValue;
            case 2 -> vars.Move2 = safeValue;
            case 3 -> vars.Move3 = safeValue;
            case 4 -> vars.Move4 = safeValue;
            case 5 -> vars.Move5 = safeValue;
            default -> {
            }
        }
    }

    private static String normalize(String value) {
        if (value == null)
            return "";
        // Example: "\"Gran_Rey\" " becomes "gran_rey". Locale.ROOT keeps the lower-casing the same
        // regardless of the server's default locale.
        return value.replace("\"", "").trim().toLowerCase(Locale.ROOT);
    }
}
