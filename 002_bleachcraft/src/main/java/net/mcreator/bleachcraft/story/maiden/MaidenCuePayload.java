/*
 * Sends a cue from the server to the client as a kind plus five generic integers. What `a` to `d`
 * and `token` mean depends on the kind, and the static factories fix each layout. Enum values
 * travel as ordinals, so both sides need the same order for `Maiden`, `MaidenShot` and
 * `MaidenScript.Kind`. The handler loads the client-side class by name at run time, so this record
 * holds no direct reference to it. Any reflection failure, or an exception thrown inside `accept`,
 * is logged as a warning and the cue is dropped.
 */
package net.mcreator.bleachcraft.story.maiden;

import java.lang.reflect.InvocationTargetException;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jspecify.annotations.Nullable;

public record MaidenCuePayload(
		Kind kind, int a, int b, int c, int d, int token) implements CustomPacketPayload {

	public enum Kind {
		BEGIN,
		CAMERA,
		SCENE,
		STAT_SHEET,
		END,
		TALK,
		SEATED
	}

	public static final Type<MaidenCuePayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "maiden_cue"));
	public static final StreamCodec<RegistryFriendlyByteBuf, MaidenCuePayload> STREAM_CODEC = CustomPacketPayload.codec(MaidenCuePayload::write, MaidenCuePayload::new);

	public MaidenCuePayload {
		// A null kind becomes `END`, which keeps `write` from failing on `ordinal()`.
		kind = kind == null ? Kind.END : kind;
	}

	private MaidenCuePayload(RegistryFriendlyByteBuf buf) {
		// The fields are read in the same order `write` emits them: kind byte, `a`, `b`, `c`, `d`,
		// then `token`.
		this(kindOf(buf.readByte()), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
				buf.readVarInt(), buf.readVarInt());
	}

	/**
	 * The origin goes into `a` to `c`. The yaw is scaled by ten and rounded into `d`, so 45.37
	 * becomes 454 and one decimal survives. `token` carries the maiden ordinal, or -1 when there
	 * is no maiden.
	 */
	public static MaidenCuePayload begin(int originX, int originY, int originZ, float yaw, @Nullable Maiden maiden) {
		return new MaidenCuePayload(Kind.BEGIN, originX, originY, originZ,
				Math.round(yaw * 10.0F), maiden == null ? -1 : maiden.ordinal());
	}

	/**
	 * Layout: `a` is the entity id and `b` is the shot ordinal; the remaining fields are zero.
	 */
	public static MaidenCuePayload camera(int entityId, MaidenShot shot) {
		return new MaidenCuePayload(Kind.CAMERA, entityId, shot.ordinal(), 0, 0, 0);
	}

	public static MaidenCuePayload scene(Maiden maiden, MaidenScript.Kind kind, int token) {
		return new MaidenCuePayload(Kind.SCENE, maiden.ordinal(), kind.ordinal(), 0, 0, token);
	}

	/**
	 * `a` already holds the entity id, so the maiden and script ordinals shift into `b` and `c`,
	 * unlike in `scene`.
	 */
	public static MaidenCuePayload talk(int entityId, Maiden maiden, MaidenScript.Kind kind, int token) {
		return new MaidenCuePayload(Kind.TALK, entityId, maiden.ordinal(), kind.ordinal(), 0, token);
	}

	public static MaidenCuePayload statSheet(int token) {
		return new MaidenCuePayload(Kind.STAT_SHEET, 0, 0, 0, 0, token);
	}

	/**
	 * The flag travels in `a` as 1 or 0.
	 */
	public static MaidenCuePayload seated(boolean withHer) {
		return new MaidenCuePayload(Kind.SEATED, withHer ? 1 : 0, 0, 0, 0, 0);
	}

	public static MaidenCuePayload end() {
		return new MaidenCuePayload(Kind.END, 0, 0, 0, 0, 0);
	}

	private static Kind kindOf(int ordinal) {
		Kind[] kinds = Kind.values();
		// Out-of-range bytes fall back to `END`, so a bad cue closes the sequence rather than
		// throwing.
		return ordinal >= 0 && ordinal < kinds.length ? kinds[ordinal] : Kind.END;
	}

	private void write(RegistryFriendlyByteBuf buf) {
		buf.writeByte(kind.ordinal());
		buf.writeVarInt(a);
		buf.writeVarInt(b);
		buf.writeVarInt(c);
		buf.writeVarInt(d);
		buf.writeVarInt(token);
	}

	public static void handle(MaidenCuePayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			try {
				// `accept` is looked up as a static method taking this payload and invoked with a
				// null target.
				Class.forName("net.mcreator.bleachcraft.client.maiden.MaidenClient")
						.getMethod("accept", MaidenCuePayload.class)
						.invoke(null, payload);
			} catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
					| InvocationTargetException error) {
				BleachcraftMod.LOGGER.warn("Failed to apply a maiden cue", error);
			}
		});
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

}
