/*
 * Sends a burn-text variant from server to client as one VarInt ordinal. On arrival, the client
 * handler stores the variant and its arrival time in static volatile fields, which callers read
 * through the accessors and reset with clearClient.
 */
package net.mcreator.bleachcraft.story.arcs.arc6;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * S2C trigger for the burn-text overlay. The server only names the variant;
 * the client records when it arrived.
 */
public record BurnTextPayload(Variant variant) implements CustomPacketPayload {

	public enum Variant { BLADE, WORSHIP, SOUL }

	/**
	 * A null variant becomes BLADE, so write() always has an ordinal to send.
	 */
	public BurnTextPayload { variant = variant == null ? Variant.BLADE : variant; }

	// Timings in seconds.
	public static final double SMOKE_IN_S = 0.8;
	public static final double WORD_IN_S = 0.6;
	public static final int WORDS = 4;
	public static final double HOLD_S = 5.0;
	public static final double OUT_S = 5.0;
	public static final double SMOKE_OUT_S = 1.2;
	/**
	 * Sum of the phases: SMOKE_IN_S + WORDS * WORD_IN_S + HOLD_S + OUT_S + SMOKE_OUT_S, that is
	 * 0.8 + 2.4 + 5 + 5 + 1.2.
	 */
	public static final double TOTAL_S = 14.399999999999999;
	/**
	 * At 20 ticks per second, rounding up gives 288 ticks.
	 */
	public static final int TOTAL_TICKS = (int) Math.ceil(TOTAL_S * 20.0);

	public static final CustomPacketPayload.Type<BurnTextPayload> TYPE = new CustomPacketPayload.Type<>(
			Identifier.fromNamespaceAndPath("bleachcraft", "burn_text"));
	public static final StreamCodec<RegistryFriendlyByteBuf, BurnTextPayload> STREAM_CODEC =
			CustomPacketPayload.codec(BurnTextPayload::write, BurnTextPayload::read);

	private static BurnTextPayload read(RegistryFriendlyByteBuf b) {
		// floorMod wraps any received index into range, so 4 with three variants reads as WORSHIP.
		return new BurnTextPayload(Variant.values()[Math.floorMod(b.readVarInt(), Variant.values().length)]);
	}
	private void write(RegistryFriendlyByteBuf b) { b.writeVarInt(variant.ordinal()); }
	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }

	private static volatile Variant clientVariant;
	private static volatile long clientStartNanos;

	public static Variant clientVariant() { return clientVariant; }
	public static long clientStartNanos() { return clientStartNanos; }
	public static void clearClient() { clientVariant = null; }

	public static void handle(BurnTextPayload p, IPayloadContext ctx) {
		ctx.enqueueWork(() -> {
			// Stamped when the work runs on the client thread.
			clientStartNanos = System.nanoTime();
			// Written after the timestamp, so a reader that sees the new variant also sees its
			// start time.
			clientVariant = p.variant();
		});
	}
}
