package net.mcreator.bleachcraft.client.deathdealing;

import net.mcreator.bleachcraft.ability.deathdealing.DeathdealingLayout;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Client-side visuals for Lethal Overdrive: hovering balls on the staff's nodes,
 * launched balls arcing to their targets, and the giant ball with its burst.
 *
 * <p>All timing is measured from the cast start against this client's game time;
 * packets only supply launch, burst and target data.
 */
public final class LethalOverdriveVfx {
	private LethalOverdriveVfx() {
	}

	private static boolean registered;

	static void register() {
		if (registered)
			return;
		registered = true;
		NeoForge.EVENT_BUS.addListener(LethalOverdriveVfx::onSubmit);
	}

	// ── tuning value from the LETHAL_OVERDRIVE layout block ────────
	private static float num(String key, float fallback) {
		return DeathdealingLayout.num("LETHAL_OVERDRIVE", key, fallback);
	}

	/** Number of ball slots per cast. */
	private static final int MAX = 32;

	/** Seconds over which a launched ball blends from its hover position onto its arc. */
	private static final double HANDOFF = 0.2;

	/** A caster's ball flights for one cast, latched per ball once it launches. */
	private static final class Flight {
		final long start;
		final net.minecraft.world.phys.Vec3[] dir = new net.minecraft.world.phys.Vec3[MAX];
		final net.minecraft.world.phys.Vec3[] end = new net.minecraft.world.phys.Vec3[MAX];
		final double[] duration = new double[MAX];
		/** Last drawn hover position and its offset from the launch point, so the ball
			lifts from where it actually hovered. Null until set. */
		final double[][] hover = new double[MAX][];
		final double[][] offset = new double[MAX][];

		Flight(long start) {
			this.start = start;
		}
	}

	private static final java.util.Map<Integer, Flight> FLIGHTS = new java.util.HashMap<>();

	/** World position of the hovering ball at this index, or null when no staff frame is
	 * latched for the caster or the index is out of range. */
	public static net.minecraft.world.phys.Vec3 hoverAnchor(int casterId, int index) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null)
			return null;
		LethalOverdriveStaff.Holder h = LethalOverdriveStaff.lastFrame(casterId, mc.level.getGameTime());
		if (h == null || index < 0 || index >= h.nodes.size())
			return null;
		double[] p = anchor(h, index, num("emit.drift", 0.55F));
		return new net.minecraft.world.phys.Vec3(p[0], p[1], p[2]);
	}

	private static double[] anchor(LethalOverdriveStaff.Holder h, int i, float drift) {
		double[] p = h.nodes.get(i), c = h.centre;
		double dx = p[0] - c[0], dy = p[1] - c[1], dz = p[2] - c[2];
		double l = Math.sqrt(dx * dx + dy * dy + dz * dz);
		// A node at the centre has no outward direction, so it stays where it is.
		if (l < 1.0E-6)
			return p.clone();
		return new double[]{p[0] + dx / l * drift, p[1] + dy / l * drift, p[2] + dz / l * drift};
	}

	static void clear() {
		FLIGHTS.clear();
	}

	private static void onSubmit(SubmitCustomGeometryEvent event) {
		Minecraft mc = Minecraft.getInstance();
		if (!(mc.level instanceof ClientLevel level) || !net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuShaderClient.isActive())
			return;
		CameraRenderState camera = event.getLevelRenderState().cameraRenderState;
		if (camera == null)
			return;
		float partial = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
		double now = (level.getGameTime() + partial) / 20.0;

		// ── timing shared by every caster below ────────────────────
		float[] grow = DeathdealingLayout.nums("LETHAL_OVERDRIVE", "giant.grow", 2.0F, 3.4F);
		float burstLen = num("giant.burst", 0.7F);
		float ballBurst = num("launch.burst", 0.5F);
		float lastLaunch = num("launch.start", 3.6F) + 24.0F * num("launch.stagger", 0.06F);

		java.util.Set<Integer> seen = null;
		// NPC puppets can cast too, so they are drawn like players.
		java.util.List<Player> casters = new java.util.ArrayList<>(level.players());
		casters.addAll(net.mcreator.bleachcraft.client.render.player.HumanoidNpcPuppets.players());
		for (Player p : casters) {
			// local start while the cast is active; otherwise fall back to the packet's start
			long start = net.mcreator.bleachcraft.ability.deathdealing.LethalOverdrive.startTime(p);
			boolean active = start >= 0 && net.mcreator.bleachcraft.ability.deathdealing.LethalOverdrive.isActive(p);
			net.mcreator.bleachcraft.ability.deathdealing.LethalOverdrivePayload snap =
					net.mcreator.bleachcraft.ability.deathdealing.LethalOverdrivePayload.latest(p.getId());
			// A packet from an earlier cast is ignored.
			if (snap != null && active && snap.startTime() != start)
				snap = null;
			// Without an active cast the packet alone drives drawing, so its start replaces the
			// local one; with neither, the caster is skipped.
			if (!active) {
				if (snap == null) continue;
				start = snap.startTime();
			}
			double t = now - start / 20.0;
			// Keep drawing until the channel, every ball and the giant burst have played out.
			double until = active
					? Math.max(lastLaunch, grow[1] + Math.max(burstLen, 1.4F)) + 0.5
					: 0.0;
			if (snap != null) {
				// Burst balls get their burst time; balls still in flight get up to 8s after launch.
				for (net.mcreator.bleachcraft.ability.deathdealing.LethalOverdrivePayload.Ball b : snap.balls()) {
					// Burst balls are kept until their burst animation plus 0.2 s; balls still
					// flying get 8 s after launch, which covers the flight and the 1.5 s linger.
					if (b.burstTime() >= 0) until = Math.max(until, (b.burstTime() - start) / 20.0 + ballBurst + 0.2);
					else if (b.launchTime() >= 0) until = Math.max(until, (b.launchTime() - start) / 20.0 + 8.0);
				}
				if (snap.giantBurstTime() >= 0)
					until = Math.max(until, (snap.giantBurstTime() - start) / 20.0 + 1.6);
			}
			if (t < 0 || t > until) {
				// Forget a finished cast once it has fully played out.
				if (snap != null && !active && t > until) {
					net.mcreator.bleachcraft.ability.deathdealing.LethalOverdrivePayload.forget(p.getId());
					FLIGHTS.remove(p.getId());
				}
				continue;
			}
			if (seen == null) seen = new java.util.HashSet<>();
			seen.add(p.getId());
			// Casters beyond 160 blocks still count as seen so their flight state survives, but
			// nothing is drawn.
			if (p.distanceToSqr(camera.pos) > 160.0 * 160.0)
				continue;
			Flight flight = FLIGHTS.get(p.getId());
			// A new cast start replaces the whole flight record, so latched directions, ends and
			// durations never carry over between casts.
			if (flight == null || flight.start != start)
				FLIGHTS.put(p.getId(), flight = new Flight(start));
			draw(event.getSubmitNodeCollector(), camera, level, p, start, t, partial,
					grow, burstLen, ballBurst, active, snap, flight);
		}
		// Flights for casters not seen this frame are dropped; if no caster was seen, all are
		// cleared.
		if (seen != null) FLIGHTS.keySet().retainAll(seen);
		else if (!FLIGHTS.isEmpty()) FLIGHTS.clear();
	}

	/**
	 * Draws one caster's hovering balls, launched balls and giant ball. Launch
	 * directions come from {@code LethalOverdrive.hoverOffset}, so each ball leaves
	 * along its own slot.
	 */
	private static void draw(SubmitNodeCollector collector, CameraRenderState camera, ClientLevel level,
							 Player caster, long start, double t, float partial,
							 float[] grow, float burstLen, float ballBurst, boolean active,
							 net.mcreator.bleachcraft.ability.deathdealing.LethalOverdrivePayload snap, Flight flight) {
		net.minecraft.world.phys.Vec3 cam = camera.pos;
		org.joml.Vector3f right = camera.orientation.transform(new org.joml.Vector3f(1, 0, 0));
		org.joml.Vector3f up = camera.orientation.transform(new org.joml.Vector3f(0, 1, 0));
		float time = DeathdealingRender.clock(caster.level(), partial);
		float[] tint = DeathdealingLook.reiatsu(caster);
		float core = DeathdealingLayout.num("GIFT_BALL_MODEL", "core_r", 3f) / 16f;
		double ticks = level.getGameTime() + partial;
		double trailTime = ticks / 20.0;
		net.mcreator.bleachcraft.ability.deathdealing.LethalOverdrivePayload.Ball[] byIndex = new net.mcreator.bleachcraft.ability.deathdealing.LethalOverdrivePayload.Ball[MAX];
		if (snap != null)
			for (net.mcreator.bleachcraft.ability.deathdealing.LethalOverdrivePayload.Ball b : snap.balls())
				if (b.index() >= 0 && b.index() < MAX)
					byIndex[b.index()] = b;

		// ── 1. the emission, timed from the cast start. ──
		float start0 = num("emit.start", 1.9F);
		float stagger = num("emit.stagger", 0.045F);
		float bud = num("emit.bud", 0.3F);
		float drift = num("emit.drift", 0.55F);
		float bob = num("emit.bob", 0.06F);
		float launch = num("launch.start", 3.6F);
		float lstag = num("launch.stagger", 0.06F);
		// Hovering balls sit on the staff's latched nodes, drifting outward from its centre.
		LethalOverdriveStaff.Holder h = active
				? LethalOverdriveStaff.lastFrame(caster.getId(), caster.level().getGameTime()) : null;
		if (h != null) {
			float[] size = DeathdealingLayout.nums("LETHAL_OVERDRIVE", "emit.size", 0.7F, 1.6F);
			float rmin = Float.MAX_VALUE, rmax = 0;
			for (float r : h.nodeRadii) { rmin = Math.min(rmin, r); rmax = Math.max(rmax, r); }
			for (int i = 0; i < h.nodes.size() && i < MAX; i++) {
				double tb = start0 + i * stagger;
				if (t < tb) continue;
				// launched or burst balls are drawn below; unlaunched ones give up 2s after their launch slot
				net.mcreator.bleachcraft.ability.deathdealing.LethalOverdrivePayload.Ball sb = byIndex[i];
				// A ball leaves the hover pass once it has launched or burst, or, if the packet
				// never gives it a launch, 2 s after its scheduled launch slot; without a packet
				// entry it leaves exactly at its slot.
				if (sb != null ? (sb.launchTime() >= 0 && ticks >= sb.launchTime()) || sb.burstTime() >= 0
						|| (sb.launchTime() < 0 && t >= launch + i * lstag + 2.0)
						: t >= launch + i * lstag) continue;
				// Without a packet entry, the size spreads between emit.size bounds by the node
				// radius; the max with 1e-4 keeps equal radii from dividing by zero.
				float r = (sb != null ? core * sb.size()
						: core * (size[0] + (size[1] - size[0]) * (h.nodeRadii.get(i) - rmin) / Math.max(1e-4F, rmax - rmin)))
						* GiftBallVisuals.growAt((float) (t - tb));
				double[] n = h.nodes.get(i), a = anchor(h, i, drift);
				float b = DeathdealingDraw.ease(
						(float) Math.min(1.0, (t - tb) / bud));
				double x = n[0] + (a[0] - n[0]) * b;
				// The bob is phase-shifted by the index so neighbouring balls do not move in step.
				double y = n[1] + (a[1] - n[1]) * b + bob * Math.sin(t * 2.3 + i);
				double z = n[2] + (a[2] - n[2]) * b;
				flight.hover[i] = new double[]{x, y, z};
				ball(collector, caster, i, x, y, z, Math.max(0.005F, r), 0, 0, tint, trailTime, time, cam, right, up);
			}
		}
		if (snap != null) {
			// ── 2. launched balls, flown client-side along an arc. ──
			float arc = num("launch.arc", 1.6F);
			float speed = Math.max(0.1F, num("launch.speed", 9F));
			float splash = num("launch.splash", 2F);
			for (int i = 0; i < MAX; i++) {
				net.mcreator.bleachcraft.ability.deathdealing.LethalOverdrivePayload.Ball sb = byIndex[i];
				if (sb == null || sb.launchTime() < 0 || ticks < sb.launchTime())
					continue;
				float r0 = Math.max(0.005F, core * sb.size());
				if (sb.burstTime() >= 0 && ticks >= sb.burstTime()) {
					// Burst: a brief swelling ball, then the pixel splash.
					float k = (float) ((ticks - sb.burstTime()) / 20.0 / ballBurst);
					if (k >= 1F)
						continue;
					if (k < 0.25F)
						ball(collector, caster, i, sb.bx(), sb.by(), sb.bz(), r0 * (1F + 2F *
								DeathdealingDraw.ease(k / 0.25F)),
								k / 0.25F, r0, tint, trailTime, time, cam, right, up);
					// Before any flight frame latched a direction, the splash faces the horizontal
					// line from launch to burst point.
					net.minecraft.world.phys.Vec3 d = flight.dir[i] != null ? flight.dir[i] : new net.minecraft.world.phys.Vec3(sb.bx() - sb.ax(), 0, sb.bz() - sb.az());
					float yaw = (float) Math.atan2(d.x, -d.z);
					pixels(collector, sb.bx() - cam.x, sb.by() - cam.y, sb.bz() - cam.z,
							sb.by() - 0.9 - cam.y, k, splash, 12, 0.28F * Math.max(0.6F, splash / 6.0F),
							yaw, tint, time, "lethal_overdrive_ball");
					continue;
				}
				net.minecraft.world.phys.Vec3 a = new net.minecraft.world.phys.Vec3(sb.ax(), sb.ay(), sb.az());
				// The direction is latched on first flight frame and reused by the burst splash
				// yaw, so later yaw changes of the caster do not bend a ball already in the air.
				if (flight.dir[i] == null) {
					// launch direction from the slot's hover offset relative to the grip
					net.minecraft.world.phys.Vec3 v = net.mcreator.bleachcraft.ability.deathdealing.LethalOverdrive
							.hoverOffset(i).subtract(net.mcreator.bleachcraft.ability.deathdealing.LethalOverdrive.GRIP);
					net.minecraft.world.phys.Vec3 d = net.mcreator.bleachcraft.ability.deathdealing.LethalOverdrive.frameToWorld(
							net.minecraft.world.phys.Vec3.ZERO, caster.getYRot(), v);
					// A zero-length offset falls back to straight up so normalizing never divides
					// by zero.
					flight.dir[i] = d.lengthSqr() < 1.0E-6 ? new net.minecraft.world.phys.Vec3(0, 1, 0) : d.normalize();
				}
				net.minecraft.world.phys.Vec3 dir = flight.dir[i];
				// aim at the live target's centre; without one keep the last end, or fly 12 blocks straight
				net.minecraft.world.entity.Entity target = sb.targetId() >= 0 ? level.getEntity(sb.targetId()) : null;
				// Only a live, present target moves the end point; otherwise the last end is kept
				// so a dead target does not snap the ball away.
				if (target != null && target.isAlive() && !target.isRemoved()) {
					flight.end[i] = target.getPosition(partial).add(0, target.getBbHeight() * 0.5, 0);
				} else if (flight.end[i] == null)
					flight.end[i] = a.add(dir.scale(12));
				// the duration is fixed once so the flight is not retimed mid-arc
				net.minecraft.world.phys.Vec3 end = flight.end[i];
				// Duration is the straight distance plus the arc height over speed; with the
				// defaults, a 10 block target gives (10 + 1.6) / 9, about 1.29 s. Speed is floored
				// at 0.1 so this never divides by zero.
				if (flight.duration[i] <= 0)
					flight.duration[i] = (a.distanceTo(end) + arc) / speed;
				// offset from where this ball hovered to its launch point, latched once
				if (flight.offset[i] == null) {
					double[] hv = flight.hover[i];
					flight.offset[i] = hv == null ? new double[3]
							: new double[]{hv[0] - a.x, hv[1] - a.y, hv[2] - a.z};
				}
				double s = (ticks - sb.launchTime()) / 20.0;
				// The duration is floored at 0.05 s so the progress stays finite.
				double e = s / Math.max(0.05, flight.duration[i]);
				// linger up to 1.5s at the end of the arc before the ball is dropped
				if (e > 1.0 + 1.5 / Math.max(0.05, flight.duration[i]))
					continue;
				// The control point sits arc blocks along the launch direction and 0.6 × arc above
				// the launch point, so the path rises before it falls.
				net.minecraft.world.phys.Vec3 c = a.add(dir.scale(arc)).add(0, arc * 0.6, 0);
				// Progress is clamped at 1 so a lingering ball rests at the end, and raised to
				// 1.15 so the ball starts slightly slower.
				net.minecraft.world.phys.Vec3 at = bezier(a, c, end, Math.pow(Math.min(1.0, e), 1.15));
				// blend the hover offset out over the handoff time so the ball does not jump
				double w = 1.0 - DeathdealingDraw.ease(
						(float) Math.min(1.0, s / HANDOFF));
				double[] o = flight.offset[i];
				ball(collector, caster, i, at.x + o[0] * w, at.y + o[1] * w, at.z + o[2] * w,
						r0, 0, 0, tint, trailTime, time, cam, right, up);
			}
		}

		// ── 3. the giant ball: grows beside the caster, then bursts. ──
		if (t < grow[0])
			return;
		float[] at = DeathdealingLayout.nums("LETHAL_OVERDRIVE", "giant.at", 0f, 3.4f, 2.6f);
		float gr = num("giant.r", 2.4F);
		float blast = num("giant.blast_radius", 16F);
		// Once the burst time is known, the burst is drawn at the position the packet recorded.
		boolean burstKnown = snap != null && snap.giantBurstTime() >= 0;
		double burstAt = burstKnown ? (snap.giantBurstTime() - start) / 20.0 : grow[1];
		// With an active cast and packets but no burst time yet, the giant ball keeps growing for
		// up to 1 s past its grow end rather than bursting at a guessed spot.
		boolean waiting = !burstKnown && snap != null && active && t >= grow[1] && t < grow[1] + 1.0;
		// Without an active cast the giant is drawn only once the packet reports its burst.
		if (!active && !burstKnown)
			return;
		double yaw = Math.toRadians(Mth.rotLerp(partial, caster.yBodyRotO, caster.yBodyRot));
		double fx = -Math.sin(yaw), fz = Math.cos(yaw), rx = -fz, rz = fx;
		net.minecraft.world.phys.Vec3 base = caster.getPosition(partial);
		double gx, gy, gz, groundY;
		// After a known burst the recorded position is used and ground height is derived back by
		// the layout's vertical offset.
		if (burstKnown && t >= burstAt) {
			gx = snap.gx();
			gy = snap.gy();
			gz = snap.gz();
			groundY = gy - at[1];
		} else {
			// The giant sits at.x to the caster's side and at.z behind, following the interpolated
			// body yaw.
			gx = base.x + rx * at[0] - fx * at[2];
			gy = base.y + at[1];
			gz = base.z + rz * at[0] - fz * at[2];
			groundY = base.y;
		}
		float cx = (float) (gx - cam.x), cy = (float) (gy - cam.y), cz = (float) (gz - cam.z);
		double d2 = cx * cx + cy * cy + cz * cz;
		float[] still = {0, 1, 0};
		if (t < burstAt || waiting) {
			if (!active)
				return;
			// Building: the giant ball grows with a slight pulse.
			float u = (float) Math.min(1.0, (t - grow[0]) / (grow[1] - grow[0]));
			float r = gr * (0.04F + 0.96F * DeathdealingDraw.ease(u))
					* (1F + 0.025F * (float) Math.sin(t * 9));
			GiftBallVisuals.submit(collector.order(45),
					cx, cy, cz, Math.max(0.01F, r), 0, 0, tint, still, time, right, up, d2);
		} else {
			float k = (float) ((t - burstAt) / burstLen);
			if (k < 1F)
				GiftBallVisuals.submit(collector.order(45),
						cx, cy, cz, gr * (1F + 1.2F * DeathdealingDraw.ease(
								Math.min(1F, k * 1.5F))), Math.max(0.001F, k), 0, tint, still, time,
						right, up, d2);
			// The pixel blast runs over a fixed 1.4 s independent of giant.burst.
			float pk = (float) ((t - burstAt) / 1.4);
			float qRipple = DeathdealingLayout.num("QUICK_GIFT", "ripple_r", 6f);
			if (pk < 1F)
				pixels(collector, gx - cam.x, gy - cam.y, gz - cam.z, groundY - cam.y, pk, blast, 24,
						0.28F * blast / Math.max(1f, qRipple) * 0.5F, (float) yaw, tint, time, "lethal_overdrive");
		}
	}

	/** One reiatsu ball with its trail; each caster's slot gets its own trail id. */
	private static void ball(SubmitNodeCollector collector, Player caster, int i, double x, double y, double z, float r,
							 float k, float capR, float[] tint, double trailTime, float time,
							 net.minecraft.world.phys.Vec3 cam, org.joml.Vector3f right, org.joml.Vector3f up) {
		float cx = (float) (x - cam.x), cy = (float) (y - cam.y), cz = (float) (z - cam.z);
		// Trail ids count down from -2,000,000 with MAX slots per caster id, so each caster's ball
		// slot keeps its own trail.
		float[] trail = GiftBallVisuals.trail(-2_000_000 - caster.getId() * MAX - i,
				x, y, z, trailTime, right, up);
		GiftBallVisuals.submit(collector.order(45),
				cx, cy, cz, r, k, capR, tint, trail, time, right, up, cx * cx + cy * cy + cz * cz);
	}

	/** Quadratic Bezier through the bow control: launched things rise first, then come down. */
	private static net.minecraft.world.phys.Vec3 bezier(net.minecraft.world.phys.Vec3 a,
														net.minecraft.world.phys.Vec3 c, net.minecraft.world.phys.Vec3 b, double u) {
		double v = 1.0 - u;
		return a.scale(v * v).add(c.scale(2.0 * v * u)).add(b.scale(u * u));
	}

	/** Pixel blast: a ground ring, a central burst and a ring of sparks, using Quick Gift's settings. */
	private static void pixels(SubmitNodeCollector collector, double x, double y, double z, double groundY, float k, float blast,
							   int sparks, float sparkSize, float yaw, float[] tint, float time, String key) {
		// Burst size and spark reach scale with the blast radius relative to Quick Gift's ripple radius.
		float qRipple = DeathdealingLayout.num("QUICK_GIFT", "ripple_r", 6f);
		float scale = blast / Math.max(1f, qRipple);
		float burstSize = DeathdealingLayout.num("QUICK_GIFT", "burst_size", 4.6f) * scale;
		float reach = DeathdealingLayout.num("QUICK_GIFT", "spark_reach", 4.5f) * scale;
		DeathdealingDraw.Batch cross = new DeathdealingDraw.Batch(DeathdealingDraw.CROSSED, sparks + 2);
		DeathdealingDraw.Batch flat = new DeathdealingDraw.Batch(DeathdealingDraw.FLAT, 1);
		// The ring radius eases out cubically from a small start to the blast radius; at k = 0.5
		// it has covered 87.5 percent of the way.
		float rr = 0.4F * Math.min(1F, scale) + (blast - 0.4F * Math.min(1F, scale))
				* (1F - (1F - k) * (1F - k) * (1F - k));
		flat.put(x, groundY + 0.04, z, rr * 2F, 1F, rr * 2F, yaw, (1F - k) * (1F - k) * 0.45F, k < 0.6F ? 1 : 2);
		// Burst frames advance every 0.18 of progress and stop at frame 7.
		int frame = 4 + Math.min(3, (int) Math.floor(k / 0.18F));
		float size = burstSize * (0.3F + 0.7F * DeathdealingDraw.ease(Math.min(1F, k * 2.2F)));
		// The central burst is hidden after 72 percent of the blast.
		if (k < 0.72F)
			cross.put(x, y, z, size, size, size, yaw + 0.4F, 1F, frame);
		float lift = Math.max(scale, 0.5F);
		for (int j = 0; j < sparks; j++) {
			double bb = yaw + j * (Math.PI * 2 / sparks) + 0.3;
			// Spark distance peaks and then eases back slightly, reaching 0.6 × reach at k = 1.
			double d = reach * k * (1.0 - 0.4 * k);
			cross.put(x + Math.sin(bb) * d, y + 0.4 * lift * Math.sin(j * 1.7) * k - 1.2 * Math.min(1F, lift) * k * k,
					z - Math.cos(bb) * d, sparkSize, sparkSize, sparkSize, (float) bb, 1F - k, 3);
		}
		int fallback = DeathdealingDraw.argb(tint, 1f);
		double d2 = x * x + y * y + z * z;
		for (DeathdealingDraw.Batch batch : new DeathdealingDraw.Batch[]{cross, flat}) {
			net.mcreator.bleachcraft.client.render.reiatsu.DeathdealingMaterial.Builder m =
					DeathdealingDraw.poison(batch, 5, time, 1f, 0f, 0, 0, 0, 1f)
							.rgb(3, tint, 1f).set(9, 1.9f, 1f, 0f, 0f);
			DeathdealingDraw.submit(collector, m, batch, d2,
					key + (batch == cross ? "_burst" : "_ring"), fallback);
		}
	}
}
