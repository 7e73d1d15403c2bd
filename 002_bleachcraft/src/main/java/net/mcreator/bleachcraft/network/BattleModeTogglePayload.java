/*
 * Signals the server to toggle battle mode for the sending player. The payload has no fields and
 * writes no bytes.
 */
package net.mcreator.bleachcraft.network;

import net.mcreator.bleachcraft.ability.zombie.ZombieConversion;
import net.mcreator.bleachcraft.weapon.WeaponDrawService;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record BattleModeTogglePayload() implements CustomPacketPayload {
	public static final Type<BattleModeTogglePayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "battle_mode_toggle"));

	public static final StreamCodec<RegistryFriendlyByteBuf, BattleModeTogglePayload> STREAM_CODEC = CustomPacketPayload.codec((payload, buffer) -> payload.write(buffer), buffer -> new BattleModeTogglePayload(buffer));

	/**
	 * Nothing is read, which matches the empty write.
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

	public static void handle(BattleModeTogglePayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			// Zombie-converted players cannot toggle; otherwise WeaponDrawService performs the
			// toggle on the main thread.
			if (context.player() instanceof ServerPlayer player && !ZombieConversion.dropsInput(player))
				WeaponDrawService.toggleBattleMode(player);
		});
	}
}
