package net.mcreator.bleachcraft.network;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.ability.quincy.SanktBogenMath;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The single S&gt;C channel of the Sankt Bogen VFX — four phases on one
 * record. The ground anchor, the aim point, the bow centre and fire axis, the
 * look direction and up to six landing points all travel on the wire; the
 * volley's shots are rebuilt from them through {@link #shots()}.
 *
 * <p>The landing points are sanitised to be finite and capped at six so a
 * malformed packet cannot poison the client.
 *
 * @param casterId  the shooter's entity id
 * @param phase     START / VOLLEY / CANCEL / CLEAR
 * @param startTick the tick the charge started
 * @param gameTime  the server's current game tick
 * @param anchor    the ground anchor for the spell
 * @param aim       the resolved aim point
 * @param look      the shooter's look direction
 * @param centre    the draw anchor the bow stands at
 * @param fire      the bow's fire axis
 * @param landing   the six landing points
 */
public record SanktBogenPayload(int casterId, Phase phase, long startTick, long gameTime, Vec3 anchor, Vec3 aim,
		Vec3 look, Vec3 centre, Vec3 fire, List<Vec3> landing) implements CustomPacketPayload {

	public enum Phase {START, VOLLEY, CANCEL, CLEAR}

	public static final Type<SanktBogenPayload> TYPE = new Type(Identifier.fromNamespaceAndPath("bleachcraft", "sankt_bogen"));

	public static final StreamCodec<RegistryFriendlyByteBuf, SanktBogenPayload> STREAM_CODEC = CustomPacketPayload.codec(
			(msg, buf) -> msg.write(buf), buf -> new SanktBogenPayload(buf));

	/**
	 * The compact constructor runs for the factories and for wire decoding alike, so every
	 * instance is normalised. Anchor is sanitised first because aim and centre fall back to it,
	 * and landing points fall back to the already-sanitised aim.
	 */
	public SanktBogenPayload {
		casterId = Math.max(0, casterId);
		phase = phase == null ? Phase.CLEAR : phase;
		startTick = Math.max(0L, startTick);
		gameTime = Math.max(0L, gameTime);
		anchor = finite(anchor, Vec3.ZERO);
		aim = finite(aim, anchor);
		look = finite(look, new Vec3(0, 0, 1));
		centre = finite(centre, anchor);
		fire = finite(fire, new Vec3(0, -1, 0));
		// At most six landing points are kept. Extra points are dropped in order, and a null or
		// non-finite point is replaced by the aim rather than removed, so the count is preserved.
		List<Vec3> kept = new java.util.ArrayList<>(6);
		if (landing != null) {
			for (Vec3 p : landing) {
				if (kept.size() >= 6)
					break;
				kept.add(finite(p, aim));
			}
		}
		// List.copyOf rejects null elements; the finite() fallback above has already replaced
		// every null.
		landing = List.copyOf(kept);
	}

	private SanktBogenPayload(RegistryFriendlyByteBuf buf) {
		// The read order must mirror write() exactly: id, phase byte, two VarLongs, five vectors,
		// then the landing list.
		this(buf.readVarInt(), phaseOf(buf.readByte()), buf.readVarLong(), buf.readVarLong(), vec(buf), vec(buf), vec(buf),
				vec(buf), vec(buf), vecs(buf));
	}

	private static Vec3 finite(Vec3 v, Vec3 fallback) {
		return v != null && v.isFinite() ? v : fallback;
	}

	/**
	 * Charge start. Aim and centre default to the anchor.
	 */
	public static SanktBogenPayload start(int casterId, long startTick, Vec3 anchor) {
		// START has no separate server time, so startTick doubles as gameTime. A null look and
		// fire become (0,0,1) and (0,-1,0) in the constructor.
		return new SanktBogenPayload(casterId, Phase.START, startTick, startTick, anchor, anchor, null, anchor, null, List.of());
	}

	/** Cancel / clear — a cue without aim or landing data. */
	public static SanktBogenPayload simple(int casterId, Phase phase, long startTick, long gameTime, Vec3 anchor) {
		return new SanktBogenPayload(casterId, phase, startTick, gameTime, anchor, anchor, null, anchor, null, List.of());
	}

	/** Only a volley carries the six-shot contract; anything else declines it. */
	public boolean hasVolley() {
		// Exactly six is required. A volley that arrives with fewer points yields no shots instead
		// of a partial volley.
		return phase == Phase.VOLLEY && landing.size() == 6;
	}

	/**
	 * The bow frame rebuilt from the stored centre, fire axis and flattened look.
	 */
	public SanktBogenMath.Frame frame() {
		return SanktBogenMath.bowFrame(centre, fire, SanktBogenMath.flat(look));
	}

	/**
	 * The six shots for this volley. Empty unless {@link #hasVolley()}.
	 */
	public List<SanktBogenMath.Shot> shots() {
		if (!hasVolley())
			return List.of();
		// The same flattened look feeds both the frame and the volley, so both are built around
		// one horizontal heading.
		return SanktBogenMath.volley(frame(), aim, SanktBogenMath.flat(look), landing.toArray(new Vec3[0]));
	}

	private static Phase phaseOf(int ordinal) {
		Phase[] p = Phase.values();
		// An out-of-range byte decodes as CLEAR instead of failing the packet. Reordering the enum
		// changes what each byte means on the wire.
		return ordinal >= 0 && ordinal < p.length ? p[ordinal] : Phase.CLEAR;
	}

	private static Vec3 vec(RegistryFriendlyByteBuf buf) {
		return new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
	}

	private static List<Vec3> vecs(RegistryFriendlyByteBuf buf) {
		// The count is capped at six, and a negative count reads nothing.
		int n = Math.min(buf.readVarInt(), 6);
		List<Vec3> out = new java.util.ArrayList<>(n);
		for (int i = 0; i < n; i++)
			out.add(vec(buf));
		return out;
	}

	private static void writeVec(RegistryFriendlyByteBuf buf, Vec3 v) {
		buf.writeDouble(v.x);
		buf.writeDouble(v.y);
		buf.writeDouble(v.z);
	}

	public static void handle(SanktBogenPayload msg, IPayloadContext context) {
		context.enqueueWork(() -> {
			try {
				// The client class is looked up by name, so this class holds no compile-time
				// reference to client-only code. A lookup or invocation failure is logged, not
				// rethrown.
				Class<?> c = Class.forName("net.mcreator.bleachcraft.client.heilig.SanktBogenClient");
				c.getMethod("accept", SanktBogenPayload.class).invoke(null, msg);
			} catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
				BleachcraftMod.LOGGER.warn("Failed to deliver Sankt Bogen cue", e);
			}
		});
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	private void write(RegistryFriendlyByteBuf buf) {
		buf.writeVarInt(casterId);
		buf.writeByte(phase.ordinal());
		buf.writeVarLong(startTick);
		buf.writeVarLong(gameTime);
		writeVec(buf, anchor);
		writeVec(buf, aim);
		writeVec(buf, look);
		writeVec(buf, centre);
		writeVec(buf, fire);
		buf.writeVarInt(landing.size());
		for (Vec3 p : landing)
			writeVec(buf, p);
	}
}
