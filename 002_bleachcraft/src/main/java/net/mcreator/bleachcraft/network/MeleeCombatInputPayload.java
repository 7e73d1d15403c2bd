/*
 * Carries one boolean melee input from client to server, encoded as a single boolean. On the main
 * thread the handler checks that the sender is a ServerPlayer and that
 * BattleInputPolicy.acceptsRequest allows the request. Only then does it forward the flag to
 * MeleeCombatService.handleInput; rejected requests are dropped without a reply.
 */
package net.mcreator.bleachcraft.network;

import net.mcreator.bleachcraft.combat.melee.MeleeCombatService;
import net.mcreator.bleachcraft.combat.mode.BattleInputPolicy;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client to server melee combat input request. */
public record MeleeCombatInputPayload(boolean attack) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<MeleeCombatInputPayload> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("bleachcraft", "melee_combat_input"));

    public static final StreamCodec<RegistryFriendlyByteBuf, MeleeCombatInputPayload> STREAM_CODEC =
            CustomPacketPayload.codec((payload, buffer) -> payload.write(buffer), MeleeCombatInputPayload::new);

    public MeleeCombatInputPayload(RegistryFriendlyByteBuf buffer) {
        this(buffer.readBoolean());
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeBoolean(attack);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(MeleeCombatInputPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // instanceof is false for a null player, so a context without a server player is
            // skipped. Because the policy check runs inside the queued task, it reads the player's
            // state on the main thread, right before handleInput.
            if (context.player() instanceof ServerPlayer player
                    && BattleInputPolicy.acceptsRequest(player, payload.attack())) {
                MeleeCombatService.handleInput(player, payload.attack());
            }
        });
    }
}
