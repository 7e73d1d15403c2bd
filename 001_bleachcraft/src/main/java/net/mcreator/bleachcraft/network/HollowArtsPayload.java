package net.mcreator.bleachcraft.network;

import java.lang.reflect.InvocationTargetException;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The server's cues for the <b>Hollow Arts</b> client effects. The {@link #kind} selects the cue:
 *
 * <ul>
 *   <li>{@link #CAST} A cast begins, with the caster's feet and yaw, the aim point {@code target},
 *       the struck entity id {@code targetId}, a {@code value} and a colour.</li>
 *   <li>{@link #HIT} A strike lands at {@code target}, with {@code value} carried along.</li>
 *   <li>{@link #END} The cast ends.</li>
 *   <li>{@link #AIM} The caster's current feet, yaw and aim point for a running cast.</li>
 * </ul>
 *
 * <p>The client side is reached by reflection, so a dedicated server never loads client classes.
 */
public record HollowArtsPayload (int kind, int casterId, int castId, int move, long tick,
		Vec3 feet, float yaw, Vec3 target, int targetId, int value, int rgb)
		implements CustomPacketPayload {
	/** A cast begins. */
	public static final int CAST = 0;
	/** A strike landed. */
	public static final int HIT = 1;
	/** The cast ended. */
	public static final int END = 2;
	/** The caster's current pose and aim for a running cast. */
	public static final int AIM = 3;

	public static final CustomPacketPayload.Type<HollowArtsPayload> TYPE = new CustomPacketPayload.Type<>(
			Identifier.fromNamespaceAndPath("bleachcraft", "hollow_arts"));

	public static final StreamCodec<RegistryFriendlyByteBuf, HollowArtsPayload> STREAM_CODEC = CustomPacketPayload
			.codec(HollowArtsPayload::write, HollowArtsPayload::new);

	/** No strike target. */
	private static final Vec3 NONE = new Vec3(Double.NaN, Double.NaN, Double.NaN);

	public HollowArtsPayload {
		// The constructor runs for both the factories and the wire, so every value read from a
		// packet passes through these clamps before a client sees it.
		kind = Math.clamp(kind, CAST, AIM);
		// Six bits, 0 to 63; write sends it as one byte, so anything above 127 would wrap to a
		// negative on reading without this clamp.
		move = Math.clamp(move, 0, 63);
		feet = finite(feet) ? feet : Vec3.ZERO;
		// A missing target becomes the all-NaN NONE vector, so clients test with finite() rather
		// than comparing against null.
		target = target == null ? NONE : target;
		yaw = Float.isFinite(yaw) ? yaw : 0;
		// Only the low 24 bits survive, so an alpha byte passed in is dropped; 0xFF112233 becomes
		// 0x112233.
		rgb &= 0xFFFFFF;
	}

	private HollowArtsPayload(RegistryFriendlyByteBuf b) {
		// The read order must match write field for field; kind and move arrive as signed bytes
		// and are re-clamped by the constructor.
		this(b.readByte(), b.readVarInt(), b.readVarInt(), b.readByte(), b.readVarLong(),
				new Vec3(b.readDouble(), b.readDouble(), b.readDouble()), b.readFloat(),
				new Vec3(b.readDouble(), b.readDouble(), b.readDouble()), b.readVarInt(),
				b.readVarInt(), b.readInt());
	}

	/** Whether the vector is present and all of its components are finite. */
	public static boolean finite(Vec3 value) {
		return value != null && Double.isFinite(value.x) && Double.isFinite(value.y) && Double.isFinite(value.z);
	}

	/** A cast starting at {@code feet}, aimed at {@code target}. */
	public static HollowArtsPayload cast(int casterId, int castId, int move, long tick,
			Vec3 feet, float yaw, Vec3 target, int targetId, int value, int rgb) {
		return new HollowArtsPayload(CAST, casterId, castId, move, tick, feet, yaw, target, targetId, value, rgb);
	}

	/** A strike landing at {@code target}. */
	public static HollowArtsPayload hit(int casterId, int castId, int move, long tick,
			Vec3 target, int targetId, int value) {
		// A hit carries no pose or colour, so feet, yaw and rgb are zeroed.
		return new HollowArtsPayload(HIT, casterId, castId, move, tick, Vec3.ZERO, 0, target,
				targetId, value, 0);
	}

	/** The caster's current pose and aim for a running cast. */
	public static HollowArtsPayload aim(int casterId, int castId, int move, long tick,
			Vec3 feet, float yaw, Vec3 target, int targetId) {
		return new HollowArtsPayload(AIM, casterId, castId, move, tick, feet, yaw, target, targetId, 0, 0);
	}

	/** The end of the cast with the given id. */
	public static HollowArtsPayload end(int casterId, int castId, int move, long tick) {
		// An end cue has no target: NONE for the point and -1 for the entity.
		return new HollowArtsPayload(END, casterId, castId, move, tick, Vec3.ZERO, 0, NONE, -1, 0, 0);
	}

	public static void handle(HollowArtsPayload message, IPayloadContext context) {
		context.enqueueWork(() -> {
			try {
				// Looking the client class up by name keeps it out of the constant pool, so a
				// dedicated server never loads it; there it fails with ClassNotFoundException and
				// is only logged.
				Class.forName("net.mcreator.bleachcraft.client.vfx.hollow.HollowArtsClient")
						.getMethod("accept", HollowArtsPayload.class).invoke(null, message);
			} catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
					 | InvocationTargetException cause) {
				// A failed cue is only logged.
				BleachcraftMod.LOGGER.warn("Failed to deliver the Hollow Arts cue", cause);
			}
		});
	}

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	private void write(RegistryFriendlyByteBuf b) {
		b.writeByte(kind);
		b.writeVarInt(casterId);
		b.writeVarInt(castId);
		b.writeByte(move);
		b.writeVarLong(tick);
		b.writeDouble(feet.x);
		b.writeDouble(feet.y);
		b.writeDouble(feet.z);
		b.writeFloat(yaw);
		b.writeDouble(target.x);
		b.writeDouble(target.y);
		b.writeDouble(target.z);
		b.writeVarInt(targetId);
		b.writeVarInt(value);
		b.writeInt(rgb);
	}
}
