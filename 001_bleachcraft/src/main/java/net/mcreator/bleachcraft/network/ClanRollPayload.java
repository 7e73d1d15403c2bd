/*
 * Carries a clan roll result (pool, clan, rarity, a seed and the rerolls left) as a custom payload
 * and, once received, calls ClanRollClient.open with those values through reflection inside the
 * queued work. Encoding and decoding use the same field order.
 */
package net.mcreator.bleachcraft.network;

import java.lang.reflect.Method;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ClanRollPayload(
        String pool, String clan, String rarity, long seed, int rerollsLeft
) implements CustomPacketPayload {
    private static final int MAX_TEXT = 64;
    public static final Type<ClanRollPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("bleachcraft", "clan_roll")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, ClanRollPayload> STREAM_CODEC =
            CustomPacketPayload.<RegistryFriendlyByteBuf, ClanRollPayload>codec(
                    ClanRollPayload::write, ClanRollPayload::new);

    /**
     * Null text falls back to fixed defaults and a negative reroll count becomes 0; strings are
     * not shortened here, so each must fit in 64 characters or writeUtf rejects it during
     * encoding.
     */
    public ClanRollPayload {
        pool = pool == null ? "shinigami" : pool;
        clan = clan == null ? "" : clan;
        rarity = rarity == null ? "common" : rarity;
        rerollsLeft = Math.max(0, rerollsLeft);
    }

    /**
     * Reads three strings, the seed as a fixed long, then rerollsLeft as a VarInt, in write's
     * order.
     */
    public ClanRollPayload(RegistryFriendlyByteBuf buffer) {
        this(buffer.readUtf(MAX_TEXT), buffer.readUtf(MAX_TEXT), buffer.readUtf(MAX_TEXT),
				buffer.readLong(), buffer.readVarInt());
    }

    public static void handle(ClanRollPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> applyOnClient(payload));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeUtf(pool, MAX_TEXT);
        buffer.writeUtf(clan, MAX_TEXT);
        buffer.writeUtf(rarity, MAX_TEXT);
		buffer.writeLong(seed);
		buffer.writeVarInt(rerollsLeft);
    }

    /**
     * The target must be a public static open(String, String, String, long, int); a missing class
     * or method, or an exception from open, is logged and the screen is not shown.
     */
    private static void applyOnClient(ClanRollPayload payload) {
        try {
            Class<?> client = Class.forName("net.mcreator.bleachcraft.client.menu.ClanRollClient");
			Method method = client.getMethod("open", String.class, String.class, String.class, long.class, int.class);
			method.invoke(null, payload.pool(), payload.clan(), payload.rarity(), payload.seed(), payload.rerollsLeft());
		} catch (ReflectiveOperationException e) {
			BleachcraftMod.LOGGER.warn("Failed to open the clan roll screen.", e);
		}
	}
}
