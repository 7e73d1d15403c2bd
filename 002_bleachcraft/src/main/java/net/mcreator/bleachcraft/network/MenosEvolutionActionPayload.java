/*
 * Sends a Menos evolution request from client to server: an action code and a node id, encoded as
 * a varint and a string of at most 128 characters. The node id is normalized whenever a payload is
 * built, including on decode. For server players the handler dispatches by action code to
 * MenosEvolutionService on the main thread. Only PURCHASE_NODE uses the node id, and codes other
 * than 1 to 4 do nothing.
 */
package net.mcreator.bleachcraft.network;

import java.util.Locale;

import net.mcreator.bleachcraft.ability.hollow.menosevolution.MenosEvolutionService;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record MenosEvolutionActionPayload(int action, String nodeId) implements CustomPacketPayload {
    public static final int PURCHASE_NODE = 1;
    public static final int ACTIVATE_CAPSTONE = 2;
    public static final int TURN_IN_MATERIAL = 3;
    public static final int START_WILL_TRIAL = 4;
    /**
     * The same bound applies to writeUtf and readUtf, so an id over 128 characters fails on encode
     * or decode.
     */
    private static final int MAX_NODE_ID_LENGTH = 128;

    public static final CustomPacketPayload.Type<MenosEvolutionActionPayload> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("bleachcraft", "menos_evolution_action")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, MenosEvolutionActionPayload> STREAM_CODEC = CustomPacketPayload.codec(
            (payload, buffer) -> payload.write(buffer),
            MenosEvolutionActionPayload::new
    );

    public MenosEvolutionActionPayload {
        // Because the compact constructor also runs for decoded packets, the handler only ever
        // sees normalized ids, never null.
        nodeId = normalize(nodeId);
    }

    public MenosEvolutionActionPayload(RegistryFriendlyByteBuf buffer) {
        this(buffer.readVarInt(), buffer.readUtf(MAX_NODE_ID_LENGTH));
    }

    public static void handle(MenosEvolutionActionPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                switch (payload.action()) {
                    case PURCHASE_NODE -> MenosEvolutionService.purchaseNode(player, payload.nodeId());
                    case ACTIVATE_CAPSTONE -> MenosEvolutionService.activateCapstone(player);
                    case TURN_IN_MATERIAL -> MenosEvolutionService.turnInActiveHarvest(player);
                    case START_WILL_TRIAL -> MenosEvolutionService.startWillTrial(player);
                    // Any other code, including 0 or a negative value, reaches this empty branch
                    // and is ignored.
                    default -> {
                    }
                }
            }
        });
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(action);
        buffer.writeUtf(nodeId == null ? "" : nodeId, MAX_NODE_ID_LENGTH);
    }

    private static String normalize(String value) {
        if (value == null) {
            return "";
        }
        // Quotes are removed before trimming, and Locale.ROOT makes the lowercasing independent of
        // the default locale. Example: "\" Bleach:Cero \"" becomes "bleach:cero".
        String normalized = value.replace("\"", "").trim().toLowerCase(Locale.ROOT);
        // Drop a "namespace:" prefix when something follows it.
        int namespace = normalized.indexOf(':');
        // Only the first colon counts: "a:b:c" becomes "b:c", ":x" becomes "x", and "ns:" stays
        // "ns:" because nothing follows its colon.
        if (namespace >= 0 && namespace < normalized.length() - 1) {
            normalized = normalized.substring(namespace + 1);
        }
        return normalized;
    }
}
