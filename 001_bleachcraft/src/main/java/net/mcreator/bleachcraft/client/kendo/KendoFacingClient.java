package net.mcreator.bleachcraft.client.kendo;

import java.util.HashMap;
import java.util.Map;

import net.mcreator.bleachcraft.network.KendoFacingPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

/**
 * Client-side store of forced facings: each entity can be locked to a yaw (and
 * the pitch it had when locked) until a given animation game time.
 */
public final class KendoFacingClient {
	private KendoFacingClient() {
	}

	/** The locked facing for one entity — yaw plus the pitch it had when locked. */
	record Facing(float yaw, float pitch, double until) {
	}

	/**
	 * Keyed by entity id and shared by every caller; the plain HashMap assumes all access happens
	 * on the client thread.
	 */
	private static final Map<Integer, Facing> FACING = new HashMap<>();

	public static void accept(KendoFacingPayload payload) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null || payload == null)
			return;
		// Lock times are in fractional game ticks, so a lock of 10 ticks received at tick 100.4
		// runs until 110.4.
		double now = mc.level.getGameTime() + mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
		face(payload.entityId(), payload.yaw(), now, now + payload.ticks());
	}

	/**
	 * Locks {@code entityId} to {@code yaw}, chaining the lock along the combo.
	 * A facing arriving while the current lock is still running inherits its
	 * pitch; otherwise the entity's current pitch is captured. The yaw always
	 * follows the new value. The map is cleared once it grows past 64 entries.
	 */
	public static void face(int entityId, float yaw, double now, double until) {
		Minecraft mc = Minecraft.getInstance();
		Entity entity = mc.level == null ? null : mc.level.getEntity(entityId);
		float pitch = entity == null ? 0f : entity.getXRot();
		// Each entity keeps one entry, so this cap only bounds growth from entities that were
		// faced and never queried again; clearing drops every live lock too.
		if (FACING.size() > 64)
			FACING.clear();
		FACING.put(entityId, chain(FACING.get(entityId), yaw, pitch, now, until));
	}

	/** The chaining rule behind {@link #face}: inherit the pitch of a still-running lock, else capture. */
	static Facing chain(Facing running, float yaw, float currentPitch, double now, double until) {
		// A running lock's until equal to now still counts as running, so a chained facing keeps
		// the pitch captured at the start of the combo rather than a pitch already forced by the
		// lock.
		float pitch = running != null && running.until() >= now ? running.pitch() : currentPitch;
		return new Facing(yaw, pitch, until);
	}

	/**
	 * Yaw to force for {@code entityId}, or NaN if not currently faced. A lock
	 * expires once the animation time passes its recorded {@code until}.
	 */
	public static float facingYaw(int entityId, double animationGameTime) {
		Facing f = active(entityId, animationGameTime);
		return f == null ? Float.NaN : f.yaw();
	}

	/** Pitch to force for {@code entityId}, or NaN if not currently faced. Same expiry as {@link #facingYaw}. */
	public static float facingPitch(int entityId, double animationGameTime) {
		Facing f = active(entityId, animationGameTime);
		return f == null ? Float.NaN : f.pitch();
	}

	/** The still-active lock for {@code entityId}, or null; clears expired entries. */
	private static Facing active(int entityId, double animationGameTime) {
		Facing f = FACING.get(entityId);
		if (f == null)
			return null;
		// The comparison is strict, so the lock is still active at exactly until.
		if (animationGameTime > f.until()) {
			FACING.remove(entityId);
			return null;
		}
		return f;
	}

	public static void clear() {
		FACING.clear();
	}
}
