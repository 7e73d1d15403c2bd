/*
 * Builds, sends and decodes a snapshot of the reroll odds for each element pool under the active
 * rarity profile. On the server, of walks RerollElementPoolConfig.allPools and normalizes each
 * entry id through ElementRollPayload.labId. It drops ids that come back empty and pairs the rest
 * with their rarity and their weight under the profile. sendTo builds the snapshot for the
 * server's current profile and sends it to one player. The codec writes at most 8 pools of at most
 * 32 entries, with text clipped to 64 characters, and the reader applies the same caps. On the
 * client, handle stores the decoded snapshot in a shared static field that received returns, which
 * stays null until the first packet arrives.
 */
package net.mcreator.bleachcraft.network;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.mcreator.bleachcraft.reroll.RarityConfig;
import net.mcreator.bleachcraft.reroll.RarityProfile;
import net.mcreator.bleachcraft.reroll.RerollElementPoolConfig;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server-to-client snapshot of the currently active reroll odds.
 */
public record ElementOddsPayload(String profile,
		Map<String, List<ElementOddsPayload.Odds>> pools) implements CustomPacketPayload {
	/**
	 * One pool entry as sent: the normalized element id, the rarity id and its weight under the
	 * profile, with the weight clamped to zero or more on both write and read.
	 */
	public record Odds(String id, String rarity, int weight) {
	}

	/**
	 * These caps are shared by write and read. readUtf and writeUtf both reject strings longer
	 * than the limit they are given, so write clips every string before writing it.
	 */
	private static final int MAX_TEXT = 64;
	private static final int MAX_POOLS = 8;
	private static final int MAX_ENTRIES = 32;

	/**
	 * Volatile, so a value stored by handle's queued work is visible to any thread that later
	 * calls received.
	 */
	private static volatile ElementOddsPayload received;

	public static final Type<ElementOddsPayload> TYPE = new Type<>(
			Identifier.fromNamespaceAndPath("bleachcraft", "element_odds"));
	public static final StreamCodec<RegistryFriendlyByteBuf, ElementOddsPayload> STREAM_CODEC = CustomPacketPayload
			.codec(ElementOddsPayload::write, ElementOddsPayload::read);

	/**
	 * Pool order follows allPools iteration. An entry is kept only if labId accepts it: in the
	 * quincy pool "Zombie" becomes "Z", but an unknown name becomes "" and is skipped. A pool can
	 * therefore end up empty and still be present in the map.
	 */
	public static ElementOddsPayload of(RarityProfile profile) {
		Map<String, List<Odds>> pools = new LinkedHashMap<>();
		for (Map.Entry<String, List<RerollElementPoolConfig.Entry>> pool : RerollElementPoolConfig
				.allPools().entrySet()) {
			List<Odds> odds = new ArrayList<>();
			for (RerollElementPoolConfig.Entry entry : pool.getValue()) {
				String id = ElementRollPayload.labId(pool.getKey(), entry.id);
				if (!id.isEmpty())
					odds.add(new Odds(id, entry.rarity.id(), RerollElementPoolConfig.weightOf(entry, profile)));
			}
			pools.put(pool.getKey(), Collections.unmodifiableList(odds));
		}
		return new ElementOddsPayload(profile.id(), Collections.unmodifiableMap(pools));
	}

	public static void sendTo(ServerPlayer player) {
		if (player == null)
			return;
		// A null player is ignored. The profile is looked up from the player's server on every
		// call, so sending again after a profile change carries the new weights.
		PacketDistributor.sendToPlayer(player, of(RarityConfig.profile(player.level().getServer())));
	}

	public static ElementOddsPayload received() {
		return received;
	}

	public static void handle(ElementOddsPayload payload, IPayloadContext context) {
		// The assignment goes through enqueueWork, so it happens on the main thread instead of the
		// network thread.
		context.enqueueWork(() -> received = payload);
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	private static ElementOddsPayload read(RegistryFriendlyByteBuf buffer) {
		String profile = buffer.readUtf(MAX_TEXT);
		// A count larger than the write-side cap is cut down to the cap, which bounds the loop and
		// the lists built here.
		int poolCount = Math.min(MAX_POOLS, buffer.readVarInt());
		Map<String, List<Odds>> pools = new LinkedHashMap<>();
		for (int p = 0; p < poolCount; p++) {
			String race = buffer.readUtf(MAX_TEXT);
			int count = Math.min(MAX_ENTRIES, buffer.readVarInt());
			List<Odds> odds = new ArrayList<>();
			for (int i = 0; i < count; i++)
				odds.add(new Odds(buffer.readUtf(MAX_TEXT), buffer.readUtf(MAX_TEXT),
						Math.max(0, buffer.readVarInt())));
			// If two pools share a race key, the later list replaces the earlier one, and the
			// entry keeps the earlier position in the LinkedHashMap.
			pools.put(race, Collections.unmodifiableList(odds));
		}
		return new ElementOddsPayload(profile, Collections.unmodifiableMap(pools));
	}

	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeUtf(clip(profile), MAX_TEXT);
		// The entries are copied into a list so pools can be indexed and only the first MAX_POOLS
		// written. Each count is written before its items so read knows how many follow.
		List<Map.Entry<String, List<Odds>>> entries = new ArrayList<>(pools.entrySet());
		int poolCount = Math.min(MAX_POOLS, entries.size());
		buffer.writeVarInt(poolCount);
		for (int p = 0; p < poolCount; p++) {
			buffer.writeUtf(clip(entries.get(p).getKey()), MAX_TEXT);
			List<Odds> odds = entries.get(p).getValue();
			int count = Math.min(MAX_ENTRIES, odds.size());
			buffer.writeVarInt(count);
			for (int i = 0; i < count; i++) {
				Odds o = odds.get(i);
				buffer.writeUtf(clip(o.id()), MAX_TEXT);
				buffer.writeUtf(clip(o.rarity()), MAX_TEXT);
				buffer.writeVarInt(Math.max(0, o.weight()));
			}
		}
	}

	/**
	 * A null value becomes empty, and anything over 64 characters keeps only its first 64.
	 */
	private static String clip(String value) {
		String v = value == null ? "" : value;
		return v.length() <= MAX_TEXT ? v : v.substring(0, MAX_TEXT);
	}
}
