/*
 * Asks the server to flip the sender's battle mode with an empty payload: write and the buffer
 * constructor touch no bytes, so the packet type alone carries the request. The handler queues
 * work onto the main thread and passes a server-side sender to WeaponDrawService.toggleBattleMode.
 */
package net.mcreator.bleachcraft.network;

import net.mcreator.bleachcraft.weapon.WeaponDrawService;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record BattleModeTogglePayload() implements CustomPacketPayload {
	public static final Type<BattleModeTogglePayload> TYPE = new Type<>(
			Identifier.fromNamespaceAndPath("bleachcraft", "battle_mode_toggle"));
	public static final StreamCodec<RegistryFriendlyByteBuf, BattleModeTogglePayload> STREAM_CODEC = CustomPacketPayload
			.codec(BattleModeTogglePayload::write, BattleModeTogglePayload::new);

	/**
	 * Consumes nothing, matching write, so the packet body stays empty.
	 */
	public BattleModeTogglePayload(RegistryFriendlyByteBuf buffer) {
		this();
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	private void write(RegistryFriendlyByteBuf buffer) {
	}

	/** Server-authoritative battle-mode toggle. */
	public static void handle(BattleModeTogglePayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			Player entity = context.player();
			// Any sender that is not a ServerPlayer is skipped with no effect.
			if (entity instanceof ServerPlayer serverPlayer)
				WeaponDrawService.toggleBattleMode(serverPlayer);
		});
	}
}
