/*
 * Asks the server to perform the ability in one of five directions and answers with the resulting
 * cooldown. The record travels as a single byte. On the server, handle runs as queued main-thread
 * work and accepts only a server player whose BattleMode flag is set. It then calls
 * FlashstepAbility.tryUse and replies with FlashstepCooldownPayload.
 */
package net.mcreator.bleachcraft.network;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.flashstep.FlashstepAbility;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * C2S packet that asks the server to fire the Flashstep ability in a given direction.
 */
public record FlashstepUsePayload(byte direction) implements CustomPacketPayload {
	public static final Type<FlashstepUsePayload> TYPE = new Type<>(
			Identifier.fromNamespaceAndPath("bleachcraft", "flashstep_use"));

	/** 0 = look direction, 1 = forward, 2 = backward, 3 = strafe left, 4 = strafe right. */
	public static final byte DIR_LOOK = 0;
	public static final byte DIR_FORWARD = 1;
	public static final byte DIR_BACK = 2;
	public static final byte DIR_LEFT = 3;
	public static final byte DIR_RIGHT = 4;

	public static final StreamCodec<RegistryFriendlyByteBuf, FlashstepUsePayload> STREAM_CODEC = CustomPacketPayload
			.codec(FlashstepUsePayload::write, FlashstepUsePayload::new);

	public FlashstepUsePayload {
		// Any byte outside 0..4 is replaced by the look direction. A decoded 7 or a negative byte
		// from the wire therefore still gives a valid direction.
		direction = direction >= DIR_LOOK && direction <= DIR_RIGHT ? direction : DIR_LOOK;
	}

	public FlashstepUsePayload(RegistryFriendlyByteBuf buffer) {
		this(buffer.readByte());
	}

	public static void handle(final FlashstepUsePayload data, final IPayloadContext context) {
		context.enqueueWork(() -> {
			Player contextPlayer = context.player();
			if (!(contextPlayer instanceof ServerPlayer player))
				return;
			BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
			// Missing variables or battle mode being off drops the request, and no cooldown reply
			// is sent.
			if (variables == null || !variables.BattleMode)
				return;
			boolean fired = FlashstepAbility.tryUse(player, data.direction());
			int remaining = FlashstepAbility.getCooldownTicks(player);
			// The total is the new cooldown only when the use fired. After a refused use the
			// client still gets the current remaining ticks, but with a total of 0.
			FlashstepCooldownPayload.send(player, remaining, fired ? remaining : 0);
		});
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeByte(direction);
	}
}
