package net.mcreator.bleachcraft.movement;

import com.google.common.collect.MapMaker;

import java.util.Map;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Owns every server-side consequence of the visual flight pitch: collision orientation,
 * support reconciliation, the complete translated pose footprint, and the eye origin.
 *
 * <p>The visual rotation is scaled by the player's scale. Those model units are
 * divided by the 16 model units in one block. Targets and per-tick interpolants are
 * evaluated only in {@link #update(Player, boolean, float, float)}. State is keyed weakly by player,
 * letting it disappear with the player.</p>
 */
public final class PlayerFlightGeometry {
	/**
	 * Weak keys let the state go away once the player is no longer referenced. MapMaker's weak
	 * keys compare by identity.
	 */
	private static final Map<Player, State> STATES = new MapMaker().weakKeys().makeMap();
	/** Renderer and collider share the same model-to-block scale. */
	public static final double MODEL_SCALE = 15.0d / 16.0d;
	private static final int BLEND_TICKS = 4;

	/** Body pitch in radians, vertical lift in blocks, and yaw in degrees. */
	public record Pose(float pitch, double lift, float yaw) {
		public static final Pose NONE = new Pose(0.0F, 0.0d, 0.0F);

		/** Interpolates pitch and lift linearly and yaw along the shortest arc. */
		Pose blend(Pose next, double t) {
			return new Pose((float) Mth.lerp(t, pitch, next.pitch), Mth.lerp(t, lift, next.lift),
				yaw + (float) t * Mth.wrapDegrees(next.yaw - yaw));
		}

		boolean neutral() {
			return Math.abs(pitch) < 1.0E-6D && Math.abs(lift) < 1.0E-6D;
		}
	}

	private static final class State {
		Pose previous;
		Pose current;
		boolean active;
		float fromPitch;
		float targetPitch;
		double fromLift;
		long tick;
		long started;
		long liftStarted;

		State(float yaw, long tick) {
			this.previous = this.current = new Pose(0.0F, 0.0d, yaw);
			// Set one tick behind so the first update for this tick is not skipped by the
			// same-tick guard.
			this.tick = tick - 1L;
			this.liftStarted = tick;
			this.started = tick;
		}
	}

	private PlayerFlightGeometry() {}

	/** Advances the pose for the current tick; forward movement with strafing uses the diagonal pitch. */
	public static void update(Player player, boolean active, float forwardImpulse, float strafeImpulse) {
		if (player == null || player.level() == null) return;
		if (!player.isAlive() || player.isSpectator() || player.isPassenger() || player.isFallFlying()) {
			clear(player);
			return;
		}
		State state = STATES.get(player);
		// Nothing is allocated for players who were never flying.
		if (state == null && !active) return;

		long tick = player.level().getGameTime();
		// Game time that goes backwards, for example after a world change, discards the old state
		// instead of blending across it.
		if (state != null && tick < state.tick) {
			clear(player);
			state = null;
		}
		if (state == null) {
			state = new State(player.getYHeadRot(), tick);
			STATES.put(player, state);
		}
		// Runs at most once per game tick, so the blend timings stay in ticks.
		if (state.tick == tick) return;
		state.previous = state.current;
		state.tick = tick;
		final float actual;
		if (active && forwardImpulse > 0.0F) {
			actual = forwardPitch(strafeImpulse != 0.0F);
		} else {
			actual = 0.0F;
		}
		// Lift restarts its blend only when the active flag toggles. Pitch also restarts when the
		// target pitch changes.
		if (active != state.active) {
			state.fromLift = state.current.lift;
			state.liftStarted = tick;
		}
		if (active != state.active || actual != state.targetPitch) {
			state.fromPitch = state.current.pitch;
			state.targetPitch = actual;
			state.active = active;
			state.started = tick;
		}
		double raw = Math.clamp((tick - state.started) / (double) BLEND_TICKS, 0.0D, 1.0D);
		// Cosine ease-in-out goes from 0 to 1 over BLEND_TICKS (4), with a value of 0.5 at tick 2.
		double eased = 0.5D - 0.5D * Math.cos(Math.PI * raw);
		double rawLift = Math.clamp((tick - state.liftStarted) / (double) BLEND_TICKS, 0.0D, 1.0D);
		double easedLift = 0.5D - 0.5D * Math.cos(Math.PI * rawLift);
		// Body-local model height, converted to block units.
		double targetLift = active ? bob(tick) * MODEL_SCALE * player.getScale() / 16.0D : 0.0D;
		Pose target = new Pose(
			(float) Mth.lerp(eased, state.fromPitch, actual),
			Mth.lerp(easedLift, state.fromLift, targetLift),
			player.getYHeadRot());
		Pose acceptedPose = state.current;
		double acceptedLift = 0.0d;
		AABB acceptedBounds = envelope(player, player.position(), state.current);
		// Steps toward the target in eighths and keeps the last candidate that fits. It stops at
		// the first one that is rejected.
		for (int step = 1; step <= BLEND_TICKS * 2; step++) {
			Pose candidate = state.current.blend(target, step / (double) (BLEND_TICKS * 2));
			AABB bounds = envelope(player, player.position(), candidate);
			double lift = 0.0d;
			// A blocked candidate is only taken if it does not steepen the pitch and raising the
			// player by at most one scaled block clears the obstruction.
			if (!player.noPhysics && !fits(player, bounds)) {
				if (Math.abs(candidate.pitch) > Math.abs(state.current.pitch) + 1.0E-6D) break;
				// This is how far the candidate's bottom dropped below the box already accepted,
				// which is the rise needed to stay clear.
				lift = Math.max(0.0d, acceptedBounds.minY - bounds.minY);
				if (lift <= 1.0E-7d || lift > player.getScale()
					|| !fits(player, acceptedBounds.minmax(bounds.move(0.0d, lift, 0.0d)))) break;
			}
			acceptedPose = candidate;
			acceptedLift = lift;
		}
		state.current = acceptedPose;
		// Moving the player recomputes the box through the entity's own bounds hook. Otherwise the
		// pitched envelope is applied directly.
		if (acceptedLift > 0.0d) player.setPos(player.position().add(0.0d, acceptedLift, 0.0d));
		else player.setBoundingBox(envelope(player, player.position(), state.current));

		// The state is dropped only after two consecutive neutral poses, so rendering does not
		// jump while it is still blending to neutral.
		if (!active && state.current.neutral() && state.previous.neutral()) clear(player);
	}

	public static void clear(Player player) {
		if (STATES.remove(player) != null) {
			// Restores the vanilla box for the current pose only when state actually existed.
			player.setBoundingBox(player.getDimensions(player.getPose()).makeBoundingBox(player.position()));
		}
	}

	public static boolean hasPose(Player player) {
		return STATES.containsKey(player);
	}

	private static boolean fits(Player player, AABB bounds) {
		return player.level().getWorldBorder().isWithinBounds(bounds)
			&& player.level().noCollision(player, bounds.deflate(1.0E-7D));
	}

	/** Partial-tick interpolated pose for rendering. */
	public static Pose pose(Player player, float partialTick) {
		State state = STATES.get(player);
		return state == null ? Pose.NONE : state.previous.blend(state.current, Mth.clamp(partialTick, 0.0F, 1.0F));
	}

	/** Authoritative collision volume when it differs from Minecraft's neutral box. */
	public static AABB bounds(Player player, Vec3 position) {
		State state = STATES.get(player);
		// Returns null when there is no state, so callers keep Minecraft's own box.
		return state == null ? null : envelope(player, position, state.current);
	}

	/**
	 * Offset from the neutral eye, expressed in world coordinates.
	 */
	public static Vec3 eyeOffset(Player player, float partialTick) {
		if (!hasPose(player)) return Vec3.ZERO;
		return eyeOffset(pose(player, partialTick), player.getScale());
	}

	public static Vec3 eyeOffset(Pose pose, double scale) {
		if (pose.neutral()) return Vec3.ZERO;
		// Neck-above-waist distance (11.25 model px) in block units for this entity.
		double neck = 11.25d / 16.0d * scale;
		// At pitch -64 degrees and scale 1, neck is 0.703, so the horizontal offset is about 0.632
		// and the vertical offset is about -0.395 plus lift.
		double horizontal = -Math.sin(pose.pitch) * neck;
		double yaw = Math.toRadians(pose.yaw);
		return new Vec3(
			-Math.sin(yaw) * horizontal,
			pose.lift + (Math.cos(pose.pitch) - 1.0d) * neck,
			Math.cos(yaw) * horizontal);
	}

	private static AABB envelope(Player player, Vec3 pos, Pose pose) {
		EntityDimensions dimensions = player.getDimensions(player.getPose());
		return envelope(pos, dimensions.width(), dimensions.height(), player.getScale(), pose);
	}

	/** Bounds of the body pitched about the waist plus the part above the neck, rotated by yaw. */
	public static AABB envelope(Vec3 pos, double width, double height, double scale, Pose pose) {
		// A neutral pose gives the plain vanilla-shaped box centred on pos.
		if (pose.neutral()) {
			return new AABB(pos.x - width / 2.0d, pos.y, pos.z - width / 2.0d,
				pos.x + width / 2.0d, pos.y + height, pos.z + width / 2.0d);
		}

		double pivot = 11.25d / 16.0d * scale;
		double eye = 22.5d / 16.0d * scale;
		double ca = Math.cos(pose.pitch), sa = Math.sin(pose.pitch);
		double yaw = Math.toRadians(pose.yaw);
		double yawSin = Math.sin(yaw), yawCos = Math.cos(yaw);
		double minX = Double.POSITIVE_INFINITY, minY = minX, minZ = minX;
		double maxX = Double.NEGATIVE_INFINITY, maxY = maxX, maxZ = maxX;
		// Visits 2 parts × 4 corners × 2 heights, which is 16 points, and takes their axis-aligned
		// hull.
		for (int part = 0; part < 2; part++)
			for (int sx = -1; sx <= 1; sx += 2)
				for (int sz = -1; sz <= 1; sz += 2)
					for (int sy = 0; sy <= 1; sy++) {
						double x = (sx * width) / 2.0d;
						double z = (sz * width) / 2.0d;
						double y, local;
						if (part == 0) {
							// Feet-to-neck hull rotates about the waist.
							double lowerY = (sy == 0 ? 0.0d : eye) - pivot;
							y = pivot + ca * lowerY + sa * z;
							local = -sa * lowerY + ca * z;
						} else {
							// Upper hull is translated with the neck and bottom-aligned there.
							y = pivot + ca * (eye - pivot) + (sy == 0 ? 0.0d : Math.max(0.0d, height - eye));
							local = -sa * (eye - pivot) + z;
						}
						double rotatedX = x * yawCos - local * yawSin;
						double rotatedZ = x * yawSin + local * yawCos;
						minX = Math.min(minX, rotatedX); maxX = Math.max(maxX, rotatedX);
						minY = Math.min(minY, y); maxY = Math.max(maxY, y);
						minZ = Math.min(minZ, rotatedZ); maxZ = Math.max(maxZ, rotatedZ);
					}
		return new AABB(pos.x + minX, pos.y + minY + pose.lift, pos.z + minZ,
			pos.x + maxX, pos.y + maxY + pose.lift, pos.z + maxZ);
	}

	/** Forward flight pitch in radians; diagonal movement leans further. */
	public static float forwardPitch(boolean diagonal) {
		// Angles are negative, so the body leans forward along the facing direction.
		return (diagonal ? -71.61522f : -64.0f) * (float) (Math.PI / 180.0d);
	}

	/**
	 * Catmull-Rom sample of the flight bob in model units, repeating every 32 ticks.
	 */
	public static double bob(double ticks) {
		// Double modulo keeps negative ticks in [0, 32). Dividing by 8 gives key index 0 to 3 plus
		// a fraction.
		double time = (ticks % 32.0d + 32.0d) % 32.0d / 8.0d;
		int index = (int) time;
		double t = time - index;
		double[] keys = {3.6d, 3.95d, 3.6d, 3.25d, 3.6d};
		// Neighbour indices are clamped at the ends because the key array is not cyclic. The first
		// and last keys are equal, so the loop joins at the same height.
		double before = keys[Math.max(0, index - 1)];
		double a = keys[index], b = keys[index + 1];
		double after = keys[Math.min(4, index + 2)];
		return 0.5d * (2.0d * a + (-before + b) * t
			+ (2.0d * before - 5.0d * a + 4.0d * b - after) * t * t
			+ (-before + 3.0d * a - 3.0d * b + after) * t * t * t);
	}
}
