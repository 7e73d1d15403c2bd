/*
 * Carries one Hollow Arts cue for a caster and cast id, tagged by kind as a cast, hit, end or aim
 * event. The factory methods fill the fields their kind uses and zero out the rest. The compact
 * constructor then clamps or replaces out-of-range values, and decoding goes through it as well.
 * On receipt, handle queues the payload onto the game thread and passes it by reflection to a
 * static accept method on a client class, logging a warning on failure.
 */
package net.mcreator.bleachcraft.network;

import java.lang.reflect.InvocationTargetException;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record HollowArtsPayload(int kind, int casterId, int castId, int move, long tick,
		Vec3 feet, float yaw, Vec3 target, int targetId, int value, int rgb) implements CustomPacketPayload {

	public static final int CAST = 0;
	public static final int HIT = 1;
	public static final int END = 2;
	public static final int AIM = 3;

	public static final Type<HollowArtsPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "hollow_arts"));
	public static final StreamCodec<RegistryFriendlyByteBuf, HollowArtsPayload> STREAM_CODEC =
			CustomPacketPayload.codec(HollowArtsPayload::write, HollowArtsPayload::new);

	/**
	 * Used as the target when none is given and by end(); finite() returns false for it because
	 * every part is NaN.
	 */
	private static final Vec3 NONE = new Vec3(Double.NaN, Double.NaN, Double.NaN);

	public HollowArtsPayload {
		// Out-of-range kinds are pinned to the nearest constant, so 7 becomes AIM and -2 becomes
		// CAST. Both kind and move are kept within ranges that survive the single signed byte that
		// write uses for each.
		kind = Math.clamp(kind, CAST, AIM);
		move = Math.clamp(move, 0, 63);
		feet = finite(feet) ? feet : Vec3.ZERO;
		// Only a null target is replaced; a target with NaN or infinite parts is kept as given,
		// unlike feet and yaw.
		target = target == null ? NONE : target;
		yaw = Float.isFinite(yaw) ? yaw : 0.0F;
		rgb &= 0xFF_FF_FF;
	}

	private HollowArtsPayload(RegistryFriendlyByteBuf buffer) {
		// Reads follow write's order exactly: byte kind, varint caster and cast ids, byte move,
		// varlong tick, three feet doubles, float yaw, three target doubles, varint target id and
		// value, then int color.
		this(buffer.readByte(), buffer.readVarInt(), buffer.readVarInt(), buffer.readByte(), buffer.readVarLong(),
				new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()), buffer.readFloat(),
				new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
				buffer.readVarInt(), buffer.readVarInt(), buffer.readInt());
	}

	public static boolean finite(Vec3 v) {
		return v != null && Double.isFinite(v.x) && Double.isFinite(v.y) && Double.isFinite(v.z);
	}

	public static HollowArtsPayload cast(int casterId, int castId, int move, long tick,
			Vec3 feet, float yaw, Vec3 target, int targetId, int value, int rgb) {
		return new HollowArtsPayload(CAST, casterId, castId, move, tick, feet, yaw, target, targetId, value, rgb);
	}

	public static HollowArtsPayload hit(int casterId, int castId, int move, long tick, Vec3 target, int targetId, int value) {
		return new HollowArtsPayload(HIT, casterId, castId, move, tick, Vec3.ZERO, 0, target, targetId, value, 0);
	}

	public static HollowArtsPayload aim(int casterId, int castId, int move, long tick,
			Vec3 feet, float yaw, Vec3 target, int targetId) {
		return new HollowArtsPayload(AIM, casterId, castId, move, tick, feet, yaw, target, targetId, 0, 0);
	}

	public static HollowArtsPayload end(int casterId, int castId, int move, long tick) {
		// A targetId of -1 together with the all-NaN target makes an end cue carry no target at
		// all.
		return new HollowArtsPayload(END, casterId, castId, move, tick, Vec3.ZERO, 0, NONE, -1, 0, 0);
	}

	public static void handle(HollowArtsPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			try {
				Class.forName("net.mcreator.bleachcraft.client.vfx.hollow.HollowArtsClient")
						.getMethod("accept", HollowArtsPayload.class)
						.invoke(null, payload);
			} catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
					| InvocationTargetException exception) {
				BleachcraftMod.LOGGER.warn("Failed to deliver the Hollow Arts cue", exception);
			}
		});
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeByte(kind);
		buffer.writeVarInt(casterId);
		buffer.writeVarInt(castId);
		buffer.writeByte(move);
		buffer.writeVarLong(tick);
		buffer.writeDouble(feet.x);
		buffer.writeDouble(feet.y);
		buffer.writeDouble(feet.z);
		buffer.writeFloat(yaw);
		buffer.writeDouble(target.x);
		buffer.writeDouble(target.y);
		buffer.writeDouble(target.z);
		buffer.writeVarInt(targetId);
		buffer.writeVarInt(value);
		buffer.writeInt(rgb);
	}
}
