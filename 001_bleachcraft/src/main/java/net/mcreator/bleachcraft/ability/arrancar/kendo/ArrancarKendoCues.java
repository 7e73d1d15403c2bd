package net.mcreator.bleachcraft.ability.arrancar.kendo;

import net.mcreator.bleachcraft.combat.control.CasterControl;
import net.mcreator.bleachcraft.network.ArrancarKendoPayload;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server side of the Arrancar-kendo cue system. Each cue is an {@link ArrancarKendoPayload} whose first argument is its kind
 * (0 mark, 1 stop, 2 jump, 3 reel, 4 plant, 5 unplant, 6 ghost, 7 mode), sent to everyone tracking the caster and the caster itself.
 */
public final class ArrancarKendoCues {
	private ArrancarKendoCues() {
	}

	/** Begins building a mark for one kendo part; origin and yaw default to the caster's own position and facing. */
	public static Mark mark(LivingEntity caster, ArrancarKendoPart part) {
		return new Mark(caster, part);
	}

	/** Sends a stop cue for `part` (part index -1 when `part` is null). */
	public static void stop(LivingEntity caster, ArrancarKendoPart part) {
		// A null part is sent as index -1 so the stop cue is not tied to any single part.
		send(caster, new ArrancarKendoPayload(1, caster.getId(), part == null ? -1 : part.ordinal(), -1,
				caster.position(), 0, 0, 0, 1, 0, 0, 0, null));
	}

	/** Sends a jump cue for `part` at the caster's position with a clip length of `clipSeconds`. */
	public static void jump(LivingEntity caster, ArrancarKendoPart part, float clipSeconds) {
		// Unlike stop, a null part here throws on ordinal(); jump always needs a real part.
		send(caster, new ArrancarKendoPayload(2, caster.getId(), part.ordinal(), -1,
				caster.position(), 0, 0, 0, 1, 0, 0, clipSeconds, null));
	}

	/** Sends a reel cue lasting `seconds` at the caster's position. */
	public static void reel(LivingEntity caster, float seconds) {
		send(caster, new ArrancarKendoPayload(3, caster.getId(), -1, -1,
				caster.position(), 0, 0, 0, 1, 0, 0, seconds, null));
	}

	/** Plants a dummy at `at` facing `yaw` for `dissolveSeconds`. */
	public static void plant(LivingEntity caster, Vec3 at, float yaw, float dissolveSeconds) {
		send(caster, new ArrancarKendoPayload(4, caster.getId(), -1, -1,
				at, yaw, 0, 0, 1, 0, dissolveSeconds, 0, null));
	}

	/** Removes the caster's planted dummy. */
	public static void unplant(LivingEntity caster) {
		send(caster, new ArrancarKendoPayload(5, caster.getId(), -1, -1,
				caster.position(), 0, 0, 0, 1, 0, 0, 0, null));
	}

	/** Spawns a ghost at `at` facing `yaw`, with clip length `clipSeconds`, start delay `delaySeconds` and hold time `holdSeconds`. */
	public static void ghost(LivingEntity caster, Vec3 at, float yaw, float clipSeconds, float delaySeconds, float holdSeconds) {
		send(caster, new ArrancarKendoPayload(6, caster.getId(), -1, -1,
				at, yaw, 0, 0, 1, delaySeconds, holdSeconds, clipSeconds, null));
	}

	/** Sends a mode cue for the caster lasting `dissolveSeconds`. */
	public static void mode(LivingEntity caster, float dissolveSeconds) {
		send(caster, new ArrancarKendoPayload(7, caster.getId(), -1, -1,
				caster.position(), 0, 0, 0, 1, 0, dissolveSeconds, 0, null));
	}

	static void send(LivingEntity caster, ArrancarKendoPayload payload) {
		// Cues are only built on the server; a null caster or a client-side call sends nothing, so
		// every public cue method is a silent no-op there.
		if (caster == null || caster.level().isClientSide()) {
			return;
		}
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(caster, payload);
	}

	/** World-yaw (vanilla {@code atan2(-dx, dz)} convention) facing `from` toward `to`; 0 when the two points coincide horizontally. */
	public static float yawToward(Vec3 from, Vec3 to) {
		double dx = to.x - from.x;
		double dz = to.z - from.z;
		// Squared horizontal distance below 1e-8 means the points are effectively stacked, where
		// atan2 would return an unstable angle; returning 0 gives a fixed facing instead.
		if (dx * dx + dz * dz < 1.0E-8D) {
			return 0;
		}
		// Negating dx matches the vanilla yaw convention: a target due +z gives 0 degrees, one due
		// -x gives 90.
		return (float) Math.toDegrees(Math.atan2(-dx, dz));
	}

	/** Fluent single-mark specification; {@link #send()} puts it on the wire. */
	public static final class Mark {
		private final LivingEntity caster;
		private final ArrancarKendoPart part;
		private Vec3 origin;
		private float yaw;
		private float roll;
		private int flags;
		private float scale = 1F;
		private int targetId = -1;
		private float delay;
		private float hold;
		private Vec3 anchor;

		private Mark(LivingEntity caster, ArrancarKendoPart part) {
			this.caster = caster;
			this.part = part;
			// Origin and yaw are captured once at construction, so later caster movement only
			// affects the mark through at(), yaw() or the follow flags.
			this.origin = caster.position();
			this.yaw = CasterControl.yaw(caster);
		}

		public Mark at(Vec3 feet) {
			this.origin = feet;
			return this;
		}

		public Mark yaw(float degrees) {
			this.yaw = degrees;
			return this;
		}

		/** Aims the facing from `from` toward `toward` (horizontal only). */
		public Mark facing(LivingEntity from, LivingEntity toward) {
			this.yaw = yawToward(from.position(), toward.position());
			return this;
		}

		public Mark roll(float degrees) {
			this.roll = degrees;
			return this;
		}

		public Mark scale(float scale) {
			this.scale = scale;
			return this;
		}

		/**
		 * Flags form a bit set: 1 mirror, 2 follow caster, 4 follow target, 8 face camera, 0x10
		 * link; calls OR together and never clear a bit.
		 */
		public Mark mirrorX() {
			this.flags |= 1;
			return this;
		}

		/** Flags the mark to follow the caster. */
		public Mark followCaster() {
			this.flags |= 2;
			return this;
		}

		/** Flags the mark to follow `target` and records its entity id. */
		public Mark followTarget(LivingEntity target) {
			this.flags |= 4;
			// targetId stays -1 unless followTarget is called, matching the -1 used for "no
			// target" in the other cues.
			this.targetId = target.getId();
			return this;
		}

		/** Flags the mark to face the camera. */
		public Mark faceCamera() {
			this.flags |= 8;
			return this;
		}

		/** Flags the mark as linked to `anchor` and records that point. */
		public Mark link(Vec3 anchor) {
			this.flags |= 0x10;
			// Without link(), anchor stays null and is sent as null in the payload.
			this.anchor = anchor;
			return this;
		}

		public Mark delay(float seconds) {
			this.delay = seconds;
			return this;
		}

		public Mark hold(float seconds) {
			this.hold = seconds;
			return this;
		}

		public void send() {
			// Marks always send a clip length of 0; only jump and ghost cues carry one.
			ArrancarKendoCues.send(caster, new ArrancarKendoPayload(0, caster.getId(), part.ordinal(),
					targetId, origin, yaw, roll, flags, scale, delay, hold, 0, anchor));
		}
	}
}
