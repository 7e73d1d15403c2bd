/*
 * A serverbound request to put a skill id into the player's Vizard special Cero slot, or to clear
 * that slot. The id is normalized on construction. `handle` clears the slot for an empty id,
 * ignores ids the dispatcher rejects, and otherwise removes the id from any of the eight basic
 * move slots before storing it and syncing the player variables.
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
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SpecialSlotAssignPayload(String skillId) implements CustomPacketPayload {
	private static final int MAX_SKILL_ID_LENGTH = 64;
	public static final Type<SpecialSlotAssignPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "special_slot_assign"));
	public static final StreamCodec<RegistryFriendlyByteBuf, SpecialSlotAssignPayload> STREAM_CODEC =
			CustomPacketPayload.codec(SpecialSlotAssignPayload::write, SpecialSlotAssignPayload::new);

	/**
	 * Normalizes on every construction, so `handle` sees a non-null, lowercase, trimmed id without
	 * quotes.
	 */
	public SpecialSlotAssignPayload {
		skillId = normalize(skillId);
	}

	public SpecialSlotAssignPayload(RegistryFriendlyByteBuf buf) {
		// Decoding accepts at most `MAX_SKILL_ID_LENGTH` characters.
		this(buf.readUtf(MAX_SKILL_ID_LENGTH));
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	private void write(RegistryFriendlyByteBuf buf) {
		buf.writeUtf(skillId == null ? "" : skillId, MAX_SKILL_ID_LENGTH);
	}

	public static void handle(SpecialSlotAssignPayload data, IPayloadContext context) {
		context.enqueueWork(() -> {
			Player player = context.player();
			if (!(player instanceof ServerPlayer serverPlayer)) {
				return;
			}
			// Without player variables there is nothing to update, so the request is dropped.
			BleachcraftModVariables.PlayerVariables variables =
					BleachcraftModVariables.get(serverPlayer);
			if (variables == null) {
				return;
			}
			String skillId = data.skillId();
			// An empty id, which can come from blank or quote-only input, clears the special slot.
			if (skillId.isEmpty()) {
				variables.VizardSpecialCero = "";
				variables.syncPlayerVariables(serverPlayer);
				return;
			}
			// A rejected id leaves every slot unchanged and triggers no sync.
			if (!BattleHotbarSpecialDispatcher.isValidVizardSpecialCero(variables, skillId)) {
				return;
			}
			// Removes the skill from the basic slots before it is assigned, so it does not sit
			// both there and in the special slot.
			clearFromBasicSlots(variables, skillId);
			variables.VizardSpecialCero = skillId;
			variables.syncPlayerVariables(serverPlayer);
		});
	}

	private static void clearFromBasicSlots(BleachcraftModVariables.PlayerVariables variables, String skillId) {
		for (int slot = 1; slot <= 8; slot++) {
			String existing = getMoveSlot(variables, slot);
			// Stored slot values are normalized before comparing. For example, a slot holding
			// "\"Cero \"" matches the id "cero" and is emptied.
			if (skillId.equals(normalize(existing))) {
				setMoveSlot(variables, slot, "");
			}
		}
	}

	/**
	 * Maps slot numbers 1 to 8 onto the `Move` fields. Any other number reads as empty.
	 */
	private static String getMoveSlot(BleachcraftModVariables.PlayerVariables variables, int slot) {
		return switch (slot) {
			case 1 -> variables.Move1;
			case 2 -> variables.Move2;
			case 3 -> variables.Move3;
			case 4 -> variables.Move4;
			case 5 -> variables.Move5;
			case 6 -> variables.Move6;
			case 7 -> variables.Move7;
			case 8 -> variables.Move8;
			default -> "";
		};
	}

	/**
	 * Null becomes empty, and a slot number outside 1 to 8 is ignored.
	 */
	private static void setMoveSlot(BleachcraftModVariables.PlayerVariables variables, int slot, String value) {
		String safe = value == null ? "" : value;
		switch (slot) {
			case 1 -> variables.Move1 = safe;
			case 2 -> variables.Move2 = safe;
			case 3 -> variables.Move3 = safe;
			case 4 -> variables.Move4 = safe;
			case 5 -> variables.Move5 = safe;
			case 6 -> variables.Move6 = safe;
			case 7 -> variables.Move7 = safe;
			case 8 -> variables.Move8 = safe;
			default -> {
			}
		}
	}

	/**
	 * Strips double quotes, trims, then lowercases with `Locale.ROOT`. For example, "\" Dash\""
	 * becomes "dash".
	 */
	private static String normalize(String value) {
		return value == null ? "" : value.replace("\"", "").trim().toLowerCase(Locale.ROOT);
	}
}
