/*
 * Carries a staged move index from client to server and hands it to the ability dispatchers once a
 * series of refusal gates pass. The Gate enum names each check, and refusal walks them in
 * declaration order and reports the first one that denies. route then offers the move to the
 * Kendo, Resurreccion and Quincy dispatchers in that order until one claims it.
 */
package net.mcreator.bleachcraft.network;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.arrancar.ResurreccionMoveDispatcher;
import net.mcreator.bleachcraft.ability.kendo.KendoAbilityDispatcher;
import net.mcreator.bleachcraft.ability.quincy.QuincyKidoAbilityDispatcher;
import net.mcreator.bleachcraft.ability.underbelly.UnderbellyLocks;
import net.mcreator.bleachcraft.ability.zombie.ZombieConversion;
import net.mcreator.bleachcraft.combat.hotbar.BattleHotbarSlots;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Unlike the hotbar payloads, the index is not normalized on construction; an unknown index is
 * refused by the KEY gate instead.
 */
public record BattleStagedMovePayload(int stagedIndex) implements CustomPacketPayload {
	public static final Type<BattleStagedMovePayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "battle_staged_move"));

	/**
	 * Why the server refuses a staged move request, checked in declaration order.
	 */
	public enum Gate {
		/**
		 * Checked first, so UNDERBELLY only calls stagedSlot for an index whose staged key exists.
		 */
		KEY,
		SUBMARINE,
		SHEATHE,
		GRAB,
		UNDERBELLY,
		/**
		 * Checked last; missing player variables also count as a refusal.
		 */
		BATTLE_MODE
	}

	public static final StreamCodec<RegistryFriendlyByteBuf, BattleStagedMovePayload> STREAM_CODEC = CustomPacketPayload.codec((payload, buffer) -> payload.write(buffer), buffer -> new BattleStagedMovePayload(buffer));

	public BattleStagedMovePayload(RegistryFriendlyByteBuf buffer) {
		this(buffer.readVarInt());
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeVarInt(stagedIndex);
	}

	public static void handle(BattleStagedMovePayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			if (context.player() instanceof ServerPlayer player) {
				if (ZombieConversion.dropsInput(player))
					return;
				use(player, payload.stagedIndex());
			}
		});
	}

	public static void use(ServerPlayer player, int stagedIndex) {
		// Because refusal stops at the first denying gate, later checks are never evaluated once
		// an earlier one refuses.
		if (player == null || refusal(gate -> denies(player, stagedIndex, gate)) != null)
			return;
		// Offer the move to each dispatcher in turn until one claims it.
		route(() -> KendoAbilityDispatcher.onStagedMove(player, stagedIndex), () -> ResurreccionMoveDispatcher.onStagedMove(player, stagedIndex),
				() -> QuincyKidoAbilityDispatcher.onStagedMove(player, stagedIndex));
	}

	/** The first gate that refuses the request, or {@code null} when it passes. */
	static Gate refusal(java.util.function.Predicate<Gate> denies) {
		// Example: with battle mode off and nothing else blocking, KEY through UNDERBELLY all test
		// false and BATTLE_MODE is returned.
		for (var gate : Gate.values())
			if (denies.test(gate))
				return gate;
		return null;
	}

	/**
	 * Tries each dispatcher in order; the first one that claims the move stops the rest.
	 */
	static boolean route(java.util.function.BooleanSupplier kendo, java.util.function.BooleanSupplier resurreccion, java.util.function.BooleanSupplier quincy) {
		// The short-circuit || means a dispatcher that returns true skips every later one.
		return kendo.getAsBoolean() || resurreccion.getAsBoolean() || quincy.getAsBoolean();
	}

	private static boolean denies(ServerPlayer player, int stagedIndex, Gate gate) {
		return switch (gate) {
			case KEY -> BattleHotbarSlots.stagedKey(stagedIndex) == null;
			case SUBMARINE -> player.getVehicle() instanceof net.mcreator.bleachcraft.entity.SubmarineEntity;
			case SHEATHE -> net.mcreator.bleachcraft.weapon.WeaponSheatheTransitionService.isActive(player);
			case GRAB -> net.mcreator.bleachcraft.combat.grab.ControlledGrabService.isHeld(player);
			case UNDERBELLY -> UnderbellyLocks.denies(player, BattleHotbarSlots.stagedSlot(stagedIndex));
			case BATTLE_MODE -> {
				var variables = BleachcraftModVariables.get(player);
				yield variables == null || !variables.BattleMode;
			}
		};
	}
}
