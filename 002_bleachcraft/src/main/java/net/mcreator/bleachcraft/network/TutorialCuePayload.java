package net.mcreator.bleachcraft.network;

import java.lang.reflect.InvocationTargetException;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server -> client: direct the tutorial for THIS player. The client carries the cue out;
 * the server only says what happens when.
 *
 * @param kind  the cue
 * @param a     first operand (scene script / fade out / control ticks / entity id / roam flag / guide x)
 * @param b     second operand (camera shot / fade hold / guide y)
 * @param c     third operand (fade in / guide z)
 * @param token the scene token; 1 for an active guide, otherwise 0
 */
public record TutorialCuePayload(Kind kind, int a, int b, int c, int token)
		implements CustomPacketPayload {

	/**
	 * Sent as its ordinal byte, so reordering or inserting constants changes what the client
	 * decodes.
	 */
	public enum Kind { SCENE, FADE, CONTROLS, CAMERA, RESET, ROAM, GUIDE }

	public static final Type<TutorialCuePayload> TYPE =
			new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "tutorial_cue"));

	public static final StreamCodec<RegistryFriendlyByteBuf, TutorialCuePayload> STREAM_CODEC =
			CustomPacketPayload.codec(TutorialCuePayload::write, TutorialCuePayload::new);

	/** Null guard: the wire type cannot express a null kind, so it falls back to RESET. */
	public TutorialCuePayload {
		kind = kind == null ? Kind.RESET : kind;
	}

	private TutorialCuePayload(RegistryFriendlyByteBuf buf) {
		// Wire order is kind, a, b, c, token, matching write.
		this(kindOf(buf.readByte()), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
				buf.readVarInt());
	}

	public static TutorialCuePayload scene(int script, int token) {
		// The script goes in a. b and c are unused and stay 0.
		return new TutorialCuePayload(Kind.SCENE, script, 0, 0, token);
	}

	/**
	 * out, hold and in go to a, b and c in that order.
	 */
	public static TutorialCuePayload fade(int out, int hold, int in) {
		return new TutorialCuePayload(Kind.FADE, out, hold, in, 0);
	}

	public static TutorialCuePayload controls(int ticks) {
		return new TutorialCuePayload(Kind.CONTROLS, ticks, 0, 0, 0);
	}

	public static TutorialCuePayload camera(int entityId, int shot) {
		return new TutorialCuePayload(Kind.CAMERA, entityId, shot, 0, 0);
	}

	public static TutorialCuePayload roam(boolean shown) {
		// The boolean travels as a = 1 or 0.
		return new TutorialCuePayload(Kind.ROAM, shown ? 1 : 0, 0, 0, 0);
	}

	/** The quest guide: point the pointer at this spot. */
	public static TutorialCuePayload guide(int x, int y, int z) {
		// Token 1 marks the guide as active. noGuide sends the same kind with zero coordinates and
		// token 0, so only the token tells it apart from guide(0, 0, 0).
		return new TutorialCuePayload(Kind.GUIDE, x, y, z, 1);
	}

	/** Drop any active guide pointer. */
	public static TutorialCuePayload noGuide() {
		return new TutorialCuePayload(Kind.GUIDE, 0, 0, 0, 0);
	}

	public static TutorialCuePayload reset() {
		return new TutorialCuePayload(Kind.RESET, 0, 0, 0, 0);
	}

	// GOTCHA: same rationale as TutorialActionPayload.kindOf — degrade, don't crash, the client.
	private static Kind kindOf(int ordinal) {
		Kind[] kinds = Kind.values();
		// RESET is the fallback here, not the first constant as in TutorialActionPayload.
		return ordinal >= 0 && ordinal < kinds.length ? kinds[ordinal] : Kind.RESET;
	}

	private void write(RegistryFriendlyByteBuf buf) {
		buf.writeByte(kind.ordinal());
		buf.writeVarInt(a);
		// Coordinates are varints, so a negative value such as y = -64 takes 5 bytes.
		buf.writeVarInt(b);
		buf.writeVarInt(c);
		buf.writeVarInt(token);
	}

	public static void handle(TutorialCuePayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			try { // reflection keeps client code off the server classloading path
				Class.forName("net.mcreator.bleachcraft.client.tutorial.TutorialClient")
						.getMethod("accept", TutorialCuePayload.class)
						.invoke(null, payload);
			} catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
				BleachcraftMod.LOGGER.warn("Failed to apply a tutorial cue", e);
			}
		});
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
