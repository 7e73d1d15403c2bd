package net.mcreator.bleachcraft.story.maiden;

import java.lang.reflect.InvocationTargetException;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jspecify.annotations.Nullable;

/**
 * The maiden meeting's server-to-client traffic. {@link Kind}:
 * <ul>
 *   <li>{@link Kind#BEGIN} opens the scene: position, yaw, and the {@link Maiden} ordinal (-1 for none);</li>
 *   <li>{@link Kind#CAMERA} cuts the camera to a shot;</li>
 *   <li>{@link Kind#SCENE} shows a dialogue scene;</li>
 *   <li>{@link Kind#STAT_SHEET} shows the stat sheet;</li>
 *   <li>{@link Kind#END} closes the meeting;</li>
 *   <li>{@link Kind#TALK} starts a talk with a live maiden.</li>
 * </ul>
 * The client side is looked up reflectively so this class stays loadable on a server.
 * Replies ride {@link MaidenActionPayload} in the other direction.
 */
public record MaidenCuePayload(Kind kind, int a, int b, int c, int d, int token) implements CustomPacketPayload {
	public enum Kind { BEGIN, CAMERA, SCENE, STAT_SHEET, END, TALK }

	public static final CustomPacketPayload.Type<MaidenCuePayload> TYPE =
			new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "maiden_cue"));
	public static final StreamCodec<RegistryFriendlyByteBuf, MaidenCuePayload> STREAM_CODEC =
			CustomPacketPayload.codec(MaidenCuePayload::write, MaidenCuePayload::new);

	public MaidenCuePayload {
		// A null kind falls back to END, so a broken cue closes the meeting on the client.
		kind = kind == null ? Kind.END : kind;
	}

	private MaidenCuePayload(RegistryFriendlyByteBuf buf) {
		// The field order must match write exactly: a kind byte, then a, b, c, d and token as
		// varints.
		this(kindOf(buf.readByte()), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt());
	}

	/** BEGIN: the yaw is sent in tenths of a degree; {@code maiden} goes as a {@link Maiden} ordinal, or -1 for none. */
	public static MaidenCuePayload begin(int x, int y, int z, float yaw, @Nullable Maiden maiden) {
		// Example: a yaw of 91.25 is sent as 913, so precision beyond a tenth of a degree is lost;
		// receivers divide by 10.
		return new MaidenCuePayload(Kind.BEGIN, x, y, z, Math.round(yaw * 10f), maiden == null ? -1 : maiden.ordinal());
	}

	public static MaidenCuePayload camera(int entityId, MaidenShot shot) {
		// The shot is sent by ordinal, so reordering MaidenShot changes the meaning of cues in
		// flight.
		return new MaidenCuePayload(Kind.CAMERA, entityId, shot.ordinal(), 0, 0, 0);
	}

	/** {@code token} identifies the scene; the client sends it back when the scene is done. */
	public static MaidenCuePayload scene(Maiden maiden, MaidenScript.Kind scene, int token) {
		// Both the maiden and the scene travel as ordinals; reordering either enum shifts what the
		// client shows.
		return new MaidenCuePayload(Kind.SCENE, maiden.ordinal(), scene.ordinal(), 0, 0, token);
	}

	/** TALK -- a scene spoken by the live maiden entity {@code entityId}. */
	public static MaidenCuePayload talk(int entityId, Maiden maiden, MaidenScript.Kind scene, int token) {
		return new MaidenCuePayload(Kind.TALK, entityId, maiden.ordinal(), scene.ordinal(), 0, token);
	}

	public static MaidenCuePayload statSheet(int token) {
		return new MaidenCuePayload(Kind.STAT_SHEET, 0, 0, 0, 0, token);
	}

	public static MaidenCuePayload end() {
		return new MaidenCuePayload(Kind.END, 0, 0, 0, 0, 0);
	}

	private static Kind kindOf(int ordinal) {
		Kind[] values = Kind.values();
		// Unknown kind bytes decode as END.
		return ordinal >= 0 && ordinal < values.length ? values[ordinal] : Kind.END;
	}

	private void write(RegistryFriendlyByteBuf buf) {
		buf.writeByte(this.kind.ordinal());
		buf.writeVarInt(this.a);
		buf.writeVarInt(this.b);
		buf.writeVarInt(this.c);
		buf.writeVarInt(this.d);
		buf.writeVarInt(this.token);
	}

	public static void handle(MaidenCuePayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			try {
				// The client class is resolved by name at run time, so a server never links
				// client-only code. A missing class or method is only logged, and the cue is
				// dropped.
				Class.forName("net.mcreator.bleachcraft.client.maiden.MaidenClient")
						.getMethod("accept", MaidenCuePayload.class).invoke(null, payload);
			} catch (ClassNotFoundException | NoSuchMethodException | java.lang.IllegalAccessException | InvocationTargetException e) {
				BleachcraftMod.LOGGER.warn("Failed to apply a maiden cue", e);
			}
		});
	}

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
