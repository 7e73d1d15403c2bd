/*
 * Turns a client's party request into a PartyManager call for the sending server player. The
 * action code and target string are bounded in the compact constructor, and the target is parsed
 * into a UUID only in handle; a blank or unparsable target reaches PartyManager as null. After the
 * call, a failed ActionResult is reported back to the sender through syncSelf with the result's
 * message.
 */
package net.mcreator.bleachcraft.network;

import java.util.UUID;

import net.mcreator.bleachcraft.PartyManager;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client-to-server party action request.
 */
public record PartyActionPayload(int action, String targetId) implements CustomPacketPayload {
    public static final int REFRESH = 0;
    public static final int CREATE = 1;
    public static final int INVITE = 2;
    public static final int ACCEPT = 3;
    public static final int DECLINE = 4;
    public static final int LEAVE = 5;
    public static final int KICK = 6;

    /**
     * 36 is the length of a hyphenated UUID string, and the same limit caps the wire string in
     * both read and write.
     */
    private static final int MAX_TARGET_ID_LENGTH = 36;

    public static final Type<PartyActionPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "party_action"));

    public static final StreamCodec<RegistryFriendlyByteBuf, PartyActionPayload> STREAM_CODEC =
            CustomPacketPayload.codec(PartyActionPayload::write, PartyActionPayload::new);

    public PartyActionPayload {
        // Any code outside REFRESH..KICK becomes REFRESH, so an unknown action such as 9 only
        // resyncs the sender.
        action = action >= REFRESH && action <= KICK ? action : REFRESH;
        targetId = clean(targetId);
    }

    public PartyActionPayload(RegistryFriendlyByteBuf buf) {
        this(buf.readVarInt(), buf.readUtf(MAX_TARGET_ID_LENGTH));
    }

    public static void handle(PartyActionPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player contextPlayer = context.player();
            if (!(contextPlayer instanceof ServerPlayer player)) return;

            UUID target = parseUuid(payload.targetId());
            PartyManager.ActionResult result = switch (payload.action()) {
                // REFRESH yields null because it has no ActionResult, so it never triggers the
                // failure sync below.
                case REFRESH -> {
                    PartyManager.syncSelf(player);
                    yield null;
                }
                case CREATE -> PartyManager.createParty(player);
                case INVITE -> PartyManager.invite(player, target);
                case ACCEPT -> PartyManager.acceptInvite(player, target);
                case DECLINE -> PartyManager.declineInvite(player, target);
                case LEAVE -> PartyManager.leaveParty(player);
                case KICK -> PartyManager.kick(player, target);
                default -> null;
            };

            if (result != null && !result.success) {
                PartyManager.syncSelf(player, result.message);
            }
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeVarInt(action);
        buf.writeUtf(targetId == null ? "" : targetId, MAX_TARGET_ID_LENGTH);
    }

    /**
     * Trims again and returns null rather than throwing for blank or malformed text, so bad input
     * still reaches the switch.
     */
    private static UUID parseUuid(String raw) {
        if (raw == null || raw.trim().isEmpty()) return null;
        try {
            return UUID.fromString(raw.trim());
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Null becomes an empty string. Otherwise double quotes are removed and whitespace is trimmed
     * before truncating to 36 characters, so a quoted, padded UUID still parses in handle.
     */
    private static String clean(String value) {
        if (value == null) return "";
        String clean = value.replace("\"", "").trim();
        if (clean.length() > MAX_TARGET_ID_LENGTH) return clean.substring(0, MAX_TARGET_ID_LENGTH);
        return clean;
    }
}
