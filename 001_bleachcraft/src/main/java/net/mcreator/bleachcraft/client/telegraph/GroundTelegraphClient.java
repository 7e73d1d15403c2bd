package net.mcreator.bleachcraft.client.telegraph;

import net.mcreator.bleachcraft.client.kido.KidoVfxBatch;
import net.mcreator.bleachcraft.combat.telegraph.TelegraphShape;
import net.mcreator.bleachcraft.network.GroundTelegraphPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Client half of the ground telegraphs.
 *
 * <p>A shape arrives once and is then animated, never resent: fade-in, fill over the
 * windup, flash, hold, fade out.
 *
 * <p>The ground under each shape is re-sampled periodically so the decal follows the floor;
 * the cell count per side shrinks as more telegraphs are live.
 */
public final class GroundTelegraphClient {

    /** Target world size of one mesh cell. */
    private static final double MIN_CELL = 0.75;

    /** Never wider than this many cells per side, whatever a huge zone asks for */
    private static final int MAX_CELLS = 26;

    /** Floor of the cell count under stress: below this a zone stops looking like its shape */
    private static final int MIN_SIDE = 8;

    /** At or under this many live telegraphs the full grid is used for every shape */
    private static final int FULL_GRIDS = 4;

    /** Hard cap: past this the oldest telegraphs are forgotten rather than drawn */
    private static final int MAX_LIVE = 48;

    /** Beyond this horizontal distance a telegraph is not drawn */
    private static final double RENDER_DISTANCE = 160.0;

    /** Re-sample the floor at most twice a second. */
    private static final int RESAMPLE = 10;

    /** Fade-in duration of a new decal. */
    private static final double IN_TICKS = 2.4;

    private static final double FLASH_TICKS = 4.4;
    private static final double FADE_TICKS = 5.0;
    private static final double MIN_HELD = 2.4;

    /** Rim width passed to the shader, in world units */
    private static final float RIM_WIDTH = 0.25f;

    /** Glow gain passed to the shader */
    private static final float GLOW_GAIN = 0.25f;

    private record Look(float[] colour, float[] hot, float field, float fill,
							   int rims, boolean stripes, boolean arrows) {
    }

    // Red first.
    private static final Look[] LOOKS = {
	    new Look(new float[] {1.00f, 0.118f, 0.118f}, new float[] {1.0f, 0.86f, 0.70f},
		    0.14f, 0.18f, 2, true, true),
	    new Look(new float[] {1.00f, 0.55f, 0.12f}, new float[] {1.0f, 0.93f, 0.75f},
		    0.11f, 0.16f, 1, false, false),
    };

    private static final class Telegraph {
	final long id;
	final TelegraphShape shape;
	final Look look;
	final double start;
	final int windup;
	final int active;
	double cancelAt = Double.NaN;

	// Ground-sampled footprint, rebuilt by sample()
	final GroundMesh mesh = new GroundMesh();

	// Re-sampled no more often than the resample interval, but right away when the cell budget changes
	long sampledAt = Long.MIN_VALUE;
	int side;

	Telegraph(final long id, final TelegraphShape shape, final Look look,
		   final double start, final int windup, final int active) {
	    this.id = id;
	    this.shape = shape;
	    this.look = look;
	    this.start = start;
	    this.windup = windup;
	    this.active = active;
	}

	/** Ticks after start when the hold ends and the fade begins; short actives are held at least MIN_HELD */
	double heldEnd() {
	    return this.windup + Math.max(this.active, MIN_HELD);
	}

	boolean done(final double now) {
	    if (!Double.isNaN(this.cancelAt)) {
		return (now - this.cancelAt) > FADE_TICKS;
	    }
	    return (now - this.start) > (this.heldEnd() + FADE_TICKS);
	}
    }

    private static final java.util.Map<Long, Telegraph> LIVE =
	    new java.util.LinkedHashMap<>();

    private static net.minecraft.client.multiplayer.ClientLevel level;
    private static boolean registered;

    /** Reused across telegraphs by the emitter; grown to the largest mesh drawn */
    private static float[] corners = new float[0];
    private static float[] uvs = new float[0];
    private static final float[] LOOK = new float[24];

    private GroundTelegraphClient() {
    }

    public static void accept(final GroundTelegraphPayload payload) {
	final Minecraft mc = Minecraft.getInstance();
	if (payload == null || mc.level == null) {
	    return;
	}
	ensureRegistered();
	ensureLevel(mc.level);
	final long now = mc.level.getGameTime();

	// Action 1 cancels a live telegraph
	if (payload.action() == 1) {
	    final Telegraph t = LIVE.get(payload.id());
	    if (t != null && Double.isNaN(t.cancelAt)) {
		t.cancelAt = now;
	    }
	    return;
	}
	// A repeated id is ignored, so a resend never restarts an animation.
	if (LIVE.containsKey(payload.id()) || payload.shape() == null) {
	    return;
	}

	long start = payload.startTick();
	// Whole-tick lifetime of the animation, matching heldEnd plus fade with MIN_HELD rounded up; a
	// 2.4 tick minimum hold counts as 3.
	final long life = payload.windupTicks() + Math.max(payload.activeTicks(),
		(int) Math.ceil(MIN_HELD)) + (long) FADE_TICKS;
	// A start tick far off the local clock is not trusted: animate from now instead
	if (start > now + 20 || now - start > life + 20) {
	    start = now;
	}
	// Reached only for a start that was kept but whose lifetime has already run out; nothing is
	// shown.
	if (now - start > life) {
	    return;
	}

	// Out-of-range tiers fall back to the nearest look, so unknown tiers never index past the
	// table.
	final Look look = LOOKS[Math.clamp(payload.tier(), 0, LOOKS.length - 1)];
	final Telegraph t = new Telegraph(payload.id(), payload.shape(),
		look, start, payload.windupTicks(), payload.activeTicks());
	// LIVE keeps insertion order, so the first key is the oldest arrival; this evicts until there
	// is room for the new one.
	while (LIVE.size() >= MAX_LIVE) {
	    final java.util.Iterator<Long> oldest = LIVE.keySet().iterator();
	    oldest.next();
	    oldest.remove();
	}
	LIVE.put(t.id, t);
	sample(t, mc.level, now);
    }

    private static void ensureRegistered() {
	if (registered) {
	    return;
	}
	registered = true;
	KidoVfxBatch.ensureRegistered();
	NeoForge.EVENT_BUS.addListener(GroundTelegraphClient::tick);
	NeoForge.EVENT_BUS.addListener(
		(final ClientPlayerNetworkEvent.LoggingOut event) -> clear());
    }

    private static void ensureLevel(final net.minecraft.client.multiplayer.ClientLevel current) {
	if (current != level) {
	    clear();
	    level = current;
	}
    }

    private static void clear() {
	LIVE.clear();
	level = null;
    }

    /** Drops finished telegraphs and re-samples those gone stale or whose cell budget changed */
    private static void tick(final ClientTickEvent.Post event) {
	if (LIVE.isEmpty()) {
	    return;
	}
	final Minecraft mc = Minecraft.getInstance();
	if (mc.level == null || mc.level != level) {
	    clear();
	    return;
	}
	final long now = mc.level.getGameTime();
	final java.util.Iterator<Telegraph> it = LIVE.values().iterator();
	while (it.hasNext()) {
	    final Telegraph t = it.next();
	    if (t.done(now)) {
		it.remove();
		continue;
	    }
	    // Side depends on the live count, which changes as telegraphs are added or removed; a
	    // changed budget forces a re-sample regardless of age.
	    if (now - t.sampledAt < RESAMPLE && t.side == side()) {
		continue;
	    }
	    sample(t, mc.level, now);
	}
    }

    /**
     * Cells per side for the shapes re-sampled right now.
     *
     * <p>Full up to {@link #FULL_GRIDS} live telegraphs, then shrunk with the square root of
     * the count, floored at {@link #MIN_SIDE}.
     */
    private static int side() {
	final int n = LIVE.size();
	return n <= FULL_GRIDS
		? MAX_CELLS
		: Math.max(MIN_SIDE, (int) (MAX_CELLS * Math.sqrt((double) FULL_GRIDS / n)));
    }

    private static void sample(final Telegraph t, final net.minecraft.client.multiplayer.ClientLevel level, final long now) {
	final TelegraphShape s = t.shape;
	final int max = side();
	t.side = max;
	t.sampledAt = now;
	final double[] b = s.localBounds();
	final double w = b[1] - b[0];
	final double l = b[3] - b[2];
	// Both grid dimensions share the same per-side budget, so the quad count never exceeds max
	// squared.
	final int nc = (int) Math.clamp(Math.ceil(w / MIN_CELL), 1, max);
	final int na = (int) Math.clamp(Math.ceil(l / MIN_CELL), 1, max);
	final double dc = w / nc;
	final double da = l / na;
	// Keep cells whose centre lies within half a cell diagonal of the zone, so edge cells
	// are not lost
	final double slack = 0.5 * Math.sqrt(dc * dc + da * da) + 0.01;
	final Vec3 f = s.forward();
	// No entity context is passed to the ground query; sampling starts 1.5 above the shape origin.
	t.mesh.begin(level, null, s.origin(), 1.5);
	for (int i = 0; i < na; i++) {
	    final double a0 = b[2] + i * da;
	    final double a1 = a0 + da;
	    for (int j = 0; j < nc; j++) {
		final double c0 = b[0] + j * dc;
		final double c1 = c0 + dc;
		if (s.localDistance((c0 + c1) * 0.5, (a0 + a1) * 0.5) > slack) {
		    continue;
		}
		// Colour 0 is a placeholder; the look and opacity come from the shader parameters instead.
		t.mesh.rotQuad(f.x, f.z, a0, c0, a1, c0, a1, c1, a0, c1, 0);
	    }
	}
    }

    /** Whether anything is worth emitting this frame */
    public static boolean showing() {
	final Minecraft mc = Minecraft.getInstance();
	return !LIVE.isEmpty() && mc.level != null && mc.level == level;
    }

    private static double smooth(final double x) {
	final double k = Math.clamp(x, 0, 1);
	return k * k * (3 - 2 * k);
    }

    /**
     * Emit every live decal.
     */
    public static void emit(final double now) {
	if (!showing()) {
	    return;
	}
	final Vec3 camera = KidoVfxBatch.camera();
	for (final Telegraph t : LIVE.values()) {
	    final TelegraphShape s = t.shape;
	    final Vec3 o = s.origin();
	    final double extent = s.extent();
	    final double dx = o.x - camera.x;
	    final double dz = o.z - camera.z;
	    final double reach = RENDER_DISTANCE + extent;
	    if (dx * dx + dz * dz > reach * reach || t.mesh.quads() == 0) {
		continue;
	    }

	    final double age = Math.max(0, now - t.start);
	    final boolean cancelled = !Double.isNaN(t.cancelAt);
	    // After a cancel the fill and flash freeze at the cancel moment while the fade runs on
	    // real time.
	    final double clock = cancelled ? Math.min(age, t.cancelAt - t.start) : age;
	    // A zero or negative windup shows as fully filled immediately and avoids a division by
	    // zero.
	    final double fill = t.windup <= 0 ? 1 : smooth(clock / t.windup);
	    final double flash = clock >= t.windup
		    ? 1 - smooth((clock - t.windup) / FLASH_TICKS) : 0;
	    double out = age > t.heldEnd()
		    ? 1 - smooth((age - t.heldEnd()) / FADE_TICKS) : 1;
	    if (cancelled) {
		out = Math.min(out, 1 - smooth((now - t.cancelAt) / FADE_TICKS));
	    }
	    final double opacity = smooth(age / IN_TICKS) * out;
	    // Nearly transparent decals are skipped to save a draw call.
	    if (opacity <= 0.002) {
		continue;
	    }

	    // Shader parameters are set per telegraph
	    final float span = (float) (extent + 1);
	    look(t, s, (float) fill, (float) flash, (float) opacity, span);

	    final int quads = t.mesh.quads();
	    // The shared buffers only grow; corners and uvs are resized together, so uvs always hold
	    // at least quads * 8.
	    if (corners.length < quads * 12) {
		corners = new float[quads * 12];
		uvs = new float[quads * 8];
	    }
	    final double[] v = t.mesh.verts();
	    final Vec3 f = s.forward();
	    double minY = Double.MAX_VALUE;
	    double maxY = -Double.MAX_VALUE;
	    for (int k = 0; k < quads * 4; k++) {
		final double x = v[k * 3];
		final double y = v[k * 3 + 1];
		final double z = v[k * 3 + 2];
		corners[k * 3] = (float) (x - camera.x);
		corners[k * 3 + 1] = (float) (y - camera.y);
		corners[k * 3 + 2] = (float) (z - camera.z);
		final double ox = x - o.x;
		final double oz = z - o.z;
		// Across is the projection on the right axis (-f.z, f.x), matching the rotQuad convention.
		final double across = ox * -f.z + oz * f.x;
		final double along = ox * f.x + oz * f.z;
		uvs[k * 2] = (float) (0.5 + across / (2 * span));
		uvs[k * 2 + 1] = (float) (0.5 + along / (2 * span));
		minY = Math.min(minY, y);
		maxY = Math.max(maxY, y);
	    }

	    // The bounds pad half a block vertically so a flat decal still has a non-empty box.
	    final AABB bounds = new AABB(o.x - extent, minY - 0.5, o.z - extent,
			    o.x + extent, maxY + 0.5, o.z + extent);
	    KidoVfxBatch.telegraph(corners, uvs, quads, LOOK,
		    (float) (age / 20.0), bounds);
	}
    }

    private static void look(final Telegraph t, final TelegraphShape s, final float fill,
			   final float flash, final float opacity, final float span) {
	final Look k = t.look;
	// LOOK is one shared buffer overwritten per telegraph; it must be consumed by the draw before
	// the next telegraph is emitted.
	final float[] a = LOOK;
	a[0] = k.colour()[0];
	a[1] = k.colour()[1];
	a[2] = k.colour()[2];
	a[3] = opacity;
	// Kind codes 0 to 3 are what the shader reads; changing the order here changes the drawn
	// shape.
	a[4] = switch (s.kind()) {
	    case CIRCLE -> 0f;
	    case RING -> 1f;
	    case LANE -> 2f;
	    case CONE -> 3f;
	};
	a[5] = (float) s.radius();
	a[6] = (float) s.inner();
	a[7] = (float) Math.toRadians(s.halfAngleDeg());
	a[8] = (float) s.halfWidth();
	a[9] = (float) s.start();
	a[10] = (float) s.length();
	a[11] = fill;
	a[12] = flash;
	a[13] = k.field();
	a[14] = k.fill();
	a[15] = k.rims();
	a[16] = k.stripes() ? 1f : 0f;
	a[17] = k.arrows() ? 1f : 0f;
	a[18] = RIM_WIDTH;
	a[19] = GLOW_GAIN;
	a[20] = k.hot()[0];
	a[21] = k.hot()[1];
	a[22] = k.hot()[2];
	a[23] = span;
    }
}
