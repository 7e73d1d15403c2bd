/*
 * Carries a player's variables as an NBT compound, keyed by entity id. from() serializes the
 * variables into a tag, and forOthers() strips the owner-only keys. handle() deserializes the tag
 * on the receiving side and stores it as the player's attachment. Before storing, handle() keeps
 * the old values so it can detect a changed race for the receiver's own player and a changed gear
 * damage string, and it reacts to each once the new data is set.
 */
package net.mcreator.bleachcraft.network;

import java.util.Objects;
import java.util.Set;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.registry.BleachAttachments;
import net.mcreator.bleachcraft.stats.RaceHungerService;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record PlayerVariablesSyncPayload(int entityId, CompoundTag data) implements CustomPacketPayload {
	public static final Type<PlayerVariablesSyncPayload> TYPE =
			new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "player_variables_sync"));

	public static final StreamCodec<RegistryFriendlyByteBuf, PlayerVariablesSyncPayload> STREAM_CODEC =
			CustomPacketPayload.codec(PlayerVariablesSyncPayload::write, PlayerVariablesSyncPayload::new);

	public PlayerVariablesSyncPayload(RegistryFriendlyByteBuf buffer) {
		this(buffer.readVarInt(), readTag(buffer));
	}

	public static PlayerVariablesSyncPayload from(
			int entityId,
			BleachcraftModVariables.PlayerVariables variables,
			HolderLookup.Provider registries
	) {
		// The tag is produced by AttachmentPayloadSerialization with a new PlayerVariables
		// serializer, and handle() reads it back through the same helper.
		return new PlayerVariablesSyncPayload(entityId, AttachmentPayloadSerialization.write(
				variables,
				new BleachcraftModVariables.PlayerVariables.Serializer(),
				registries
		));
	}

	/**
	 * Keys that are only sent to the player who owns the data.
	 */
	public static final Set<String> OWNER_ONLY_KEYS = Set.of(
			"CarriedSouls",
			"SoulRemnantId"
	);

	/**
	 * Copy of this payload without the owner-only keys, for players other
	 * than the owner.
	 */
	public PlayerVariablesSyncPayload forOthers() {
		return new PlayerVariablesSyncPayload(entityId, withoutOwnerOnly(data));
	}

	public static CompoundTag withoutOwnerOnly(CompoundTag data) {
		// copy() is deep, so the caller's tag is left untouched, and a null tag yields an empty
		// one.
		CompoundTag copy = data == null ? new CompoundTag() : data.copy();
		OWNER_ONLY_KEYS.forEach(copy::remove);
		return copy;
	}

	/** Notifies the client-side garment tear effect, looked up reflectively. */
	private static void gearDamaged(Player player, String before, String after) {
		try {
			Class.forName("net.mcreator.bleachcraft.client.garment.GarmentTearScraps")
					.getMethod("onSync", Player.class, String.class, String.class)
					.invoke(null, player, before, after);
		} catch (ReflectiveOperationException | LinkageError ignored) {
			// Failures are ignored so the sync still applies.
		}
	}

	public static void handle(PlayerVariablesSyncPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			Player receiver = context.player();
			// The entity is looked up in the receiver's level. If it is absent there but the id is
			// the receiver's own, the receiver itself is used.
			Entity target = receiver.level().getEntity(payload.entityId());
			if (target == null && receiver.getId() == payload.entityId()) {
				target = receiver;
			}
			// Only players are updated; a missing entity or a non-player entity leaves the handler
			// with nothing to do.
			if (target instanceof Player player) {
				BleachcraftModVariables.PlayerVariables variables = AttachmentPayloadSerialization.read(
						player,
						payload.data(),
						new BleachcraftModVariables.PlayerVariables.Serializer()
				);
				// previous and stagesBefore must be read before setData replaces the attachment;
				// otherwise both comparisons would see the new values and never fire.
				BleachcraftModVariables.PlayerVariables previous =
						BleachcraftModVariables.get(player);
				// Race changes are tracked only when the updated player is the receiver, so
				// updates about other players never trigger a hunger refresh.
				boolean raceChanged = player == receiver
						&& !Objects.equals(previous == null ? null : previous.Race, variables.Race);
				String stagesBefore = previous == null ? "" : previous.GearDamageStages;
				player.setData(BleachAttachments.PLAYER_VARIABLES, variables);
				// The tear effect runs only on the client and only when the stage string differs.
				// With no previous data the old value counts as empty, so a first sync with empty
				// stages does nothing.
				if (!Objects.equals(stagesBefore, variables.GearDamageStages)
						&& player.level().isClientSide()) {
					gearDamaged(player, stagesBefore, variables.GearDamageStages);
				}
				if (raceChanged) {
					RaceHungerService.refresh(player);
				}
			}
		});
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeVarInt(entityId);
		buffer.writeNbt(data);
	}

	private static CompoundTag readTag(RegistryFriendlyByteBuf buffer) {
		// A null result from readNbt becomes an empty compound, so data is never null after
		// decoding.
		CompoundTag tag = buffer.readNbt();
		return tag == null ? new CompoundTag() : tag;
	}
}
