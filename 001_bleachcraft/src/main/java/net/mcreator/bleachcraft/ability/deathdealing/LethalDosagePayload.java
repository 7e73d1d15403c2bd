/*
 * Sends each entity's Lethal Dosage stack count, time left and stun flag to clients, and passes
 * received payloads to a client marker class. The stack helper calls sync whenever stacks change,
 * and sync uses a weak per-entity map of the last key sent to drop repeats. The tracking, login
 * and dimension-change handlers resend current stacks straight to one player, bypassing that map.
 * Write and read must keep the same field order.
 */
package net.mcreator.bleachcraft.ability.deathdealing;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.WeakHashMap;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * State payload for Lethal Dosage stacks.
 */
public record LethalDosagePayload(int entityId, int stacks, int remainingTicks, boolean stun) implements CustomPacketPayload {
	public static final CustomPacketPayload.Type<LethalDosagePayload> TYPE =
			new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "deathdealing_lethal_dosage"));
	public static final StreamCodec<RegistryFriendlyByteBuf, LethalDosagePayload> STREAM_CODEC =
			CustomPacketPayload.codec(LethalDosagePayload::write, LethalDosagePayload::read);

	/** Last sent state per entity, used to skip repeated identical stack updates. */
	private static final Map<LivingEntity, Long> SENT = new WeakHashMap<>();

	public static void sync(LivingEntity entity, int stacks, int remainingTicks, boolean stun) {
		if (entity == null || !(entity.level() instanceof ServerLevel level)) return;
		// A stun always keys to -1 and no stacks to 0; otherwise stacks times a billion plus the
		// expiry second. Example: 3 stacks, game time 1000, 600 ticks left gives 3_000_000_000 +
		// 1600 / 20 = 3_000_000_080.
		long key = stun ? -1L : stacks <= 0 ? 0L : stacks * 1_000_000_000L + (level.getGameTime() + remainingTicks) / 20L;
		synchronized (SENT) {
			Long last = SENT.get(entity);
			// Stun packets are always sent; a repeat key for the same entity is dropped. After a
			// stun stores -1, the following zero-stack clear keys to 0 and still goes out.
			if (!stun && last != null && last == key) return;
			SENT.put(entity, key);
		}
		// The packet reaches every player tracking the entity and, if the entity is a player, that
		// player too.
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(entity,
				new LethalDosagePayload(entity.getId(), Math.max(0, stacks), Math.max(0, remainingTicks), stun));
	}

	/**
	 * Sends existing stacks to a player who starts tracking the target.
	 */
	public static void onStartTracking(PlayerEvent.StartTracking event) {
		if (event.getEntity() instanceof ServerPlayer observer &&
				event.getTarget() instanceof LivingEntity target) {
			// Only living targets seen by a server player get a resend.
			sendCurrent(observer, target);
		}
	}

	/** Resends the player's own stacks after login or a dimension change. */
	public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) sendCurrent(player, player);
	}

	public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) sendCurrent(player, player);
	}

	private static void sendCurrent(ServerPlayer observer, LivingEntity target) {
		if (target.level().isClientSide()) return;
		int stacks = LethalDosageHelper.getStacks(target);
		// Zero stacks sends nothing, so a new observer gets no packet for an unmarked target.
		if (stacks <= 0) return;
		PacketDistributor.sendToPlayer(observer,
				new LethalDosagePayload(target.getId(), stacks,
						LethalDosageHelper.getRemainingTicks(target), false));
	}

	private static LethalDosagePayload read(RegistryFriendlyByteBuf buffer) {
		// Fields are read in the order write puts them: entity id, stacks, remaining ticks, stun
		// flag.
		return new LethalDosagePayload(buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt(), buffer.readBoolean());
	}

	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeVarInt(entityId);
		buffer.writeVarInt(stacks);
		buffer.writeVarInt(remainingTicks);
		buffer.writeBoolean(stun);
	}

	public static void handle(LethalDosagePayload payload, IPayloadContext context) {
		// The work is queued rather than run on the network thread.
		context.enqueueWork(() -> {
			try {
				// The client marker class is found by name and its static accept is invoked; a
				// missing class or method, or an exception thrown by accept, is logged as a
				// warning and not rethrown.
				Class.forName("net.mcreator.bleachcraft.client.deathdealing.LethalDosageMarkerClient")
						.getMethod("accept", LethalDosagePayload.class).invoke(null, payload);
			} catch (ClassNotFoundException | NoSuchMethodException |
					 IllegalAccessException | InvocationTargetException exception) {
				BleachcraftMod.LOGGER.warn("Failed to deliver a Lethal Dosage marker", exception);
			}
		});
	}

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
