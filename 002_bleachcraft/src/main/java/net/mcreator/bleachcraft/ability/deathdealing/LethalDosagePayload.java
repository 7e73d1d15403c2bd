/*
 * Carries an entity's Lethal Dosage stack count, remaining ticks and stun flag from the server to
 * clients. sync sends to the entity and to every player tracking it, but drops a non-stun update
 * whose stacks and expiry second match the last one sent for that entity. The three event handlers
 * resend the current state, read through LethalDosageHelper, when an observer starts tracking an
 * entity, logs in, or changes dimension. On the client, handle passes the payload to a client
 * class looked up by name.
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

/** Server-to-client Lethal Dosage state of an entity. */
public record LethalDosagePayload(int entityId, int stacks, int remainingTicks,
		boolean stun) implements CustomPacketPayload {
	public static final Type<LethalDosagePayload> TYPE = new Type<>(
			Identifier.fromNamespaceAndPath("bleachcraft", "deathdealing_lethal_dosage"));
	public static final StreamCodec<RegistryFriendlyByteBuf, LethalDosagePayload> STREAM_CODEC = CustomPacketPayload
			.codec((packet, buffer) -> packet.write(buffer), LethalDosagePayload::read);

	/**
	 * Last state key sent per entity; weak keys let discarded entities drop out, and every access
	 * is synchronized on the map.
	 */
	private static final Map<LivingEntity, Long> SENT = new WeakHashMap<>();

	public static void sync(LivingEntity target, int stacks, int remainingTicks, boolean stun) {
		if (target == null || !(target.level() instanceof ServerLevel level))
			return;
		// Key the state on stacks and the expiry second, so repeated syncs of the same state are not
		// resent. Stuns are always sent.
		long state = stun ? -1L
				: (stacks <= 0) ? 0L : stacks * 1_000_000_000L + (level.getGameTime() + remainingTicks) / 20L;
		// With 3 stacks at game time 1000 and 200 ticks left, the key is 3,000,000,060; a tick
		// later, with 199 left, it is the same, so nothing is sent. A stun records -1, so the next
		// non-stun state always differs.
		synchronized (SENT) {
			Long old = SENT.get(target);
			if (!stun && old != null && old == state)
				return;
			SENT.put(target, state);
		}
		// Counts are clamped at zero before sending; the stun flag travels as given.
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(target,
				new LethalDosagePayload(target.getId(), Math.max(0, stacks),
						Math.max(0, remainingTicks), stun));
	}

	/** Sends the current state of an entity newly tracked by this observer. */
	public static void onStartTracking(PlayerEvent.StartTracking event) {
		if (event.getEntity() instanceof ServerPlayer observer
				&& event.getTarget() instanceof LivingEntity target)
			sendCurrent(observer, target);
	}

	/** Sends the player's own state on login. */
	public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
		if (event.getEntity() instanceof ServerPlayer observer)
			sendCurrent(observer, observer);
	}

	/** Re-sends the player's own state after a dimension change. */
	public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getEntity() instanceof ServerPlayer observer)
			sendCurrent(observer, observer);
	}

	/**
	 * Sends only when the target has stacks, to this one observer and never as a stun, without
	 * touching SENT.
	 */
	private static void sendCurrent(ServerPlayer observer, LivingEntity target) {
		if (target.level().isClientSide())
			return;
		int stacks = LethalDosageHelper.getStacks(target);
		if (stacks <= 0)
			return;
		PacketDistributor.sendToPlayer(observer,
				new LethalDosagePayload(target.getId(), stacks,
						LethalDosageHelper.getRemainingTicks(target), false));
	}

	/**
	 * Reads the fields in the order write emits them: three var-ints, then the boolean.
	 */
	private static LethalDosagePayload read(RegistryFriendlyByteBuf buf) {
		return new LethalDosagePayload(buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readBoolean());
	}

	private void write(RegistryFriendlyByteBuf buf) {
		buf.writeVarInt(entityId);
		buf.writeVarInt(stacks);
		buf.writeVarInt(remainingTicks);
		buf.writeBoolean(stun);
	}

	/**
	 * Runs on the game thread and resolves the client marker class by name only when a packet is
	 * handled, so this class names no client type; any lookup or call failure is logged, not
	 * thrown.
	 */
	public static void handle(LethalDosagePayload packet, IPayloadContext context) {
		context.enqueueWork(() -> {
			try {
				Class.forName("net.mcreator.bleachcraft.client.deathdealing.LethalDosageMarkerClient")
						.getMethod("accept", LethalDosagePayload.class).invoke(null, packet);
			} catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException ex) {
				BleachcraftMod.LOGGER.warn("Failed to deliver a Lethal Dosage marker", ex);
			}
		});
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
