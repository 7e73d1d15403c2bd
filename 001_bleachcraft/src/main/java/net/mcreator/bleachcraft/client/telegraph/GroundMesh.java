/*
 * Builds a ground-following decal as a list of quads in world space, where each corner's height
 * comes from a ground query. begin must run first: it sets the level, query entity, centre and
 * query height, and empties the height cache. circle and rect cut a shape into grid cells plus an
 * edge band. rotQuad turns local along/across offsets onto a yaw, and quad samples the four
 * corners and appends them. emitZone then draws the stored quads relative to the camera, one ARGB
 * colour per quad.
 */
package net.mcreator.bleachcraft.client.telegraph;

import net.mcreator.bleachcraft.ability.kido.KidoAim;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Ground-hugging quad mesh around a centre: every vertex is dropped onto the floor by a
 * ground query and lifted slightly. Heights are cached per quantised x/z, so corners shared
 * by neighbouring cells query once.
 */
public final class GroundMesh {

    /** Lift the decal off the block top so it does not z-fight. */
    public static final double LIFT = 0.04;

    /**
     * Holds 12 doubles per quad (x, y, z of four corners). Capacity can exceed the quad count, so
     * readers of verts() must stop at quads().
     */
    private double[] verts = new double[0];
    /**
     * Holds one colour per quad slot and is resized together with verts to verts.length / 12.
     */
    private int[] colours = new int[0];
    private int quads;

    /** Ground heights by quantised x/z, cleared on every {@link #begin}. */
    private final java.util.Map<Long, Double> ground = new java.util.HashMap<>();
    private Level level;
    private Entity context;
    private Vec3 centre = Vec3.ZERO;
    /**
     * The ground query starts this far above centre.y.
     */
    private double sampleAbove;

    public void begin(final Level level, final Entity context,
			 final Vec3 centre, final double sampleAbove) {
	this.level = level;
	this.context = context;
	this.centre = centre;
	this.sampleAbove = sampleAbove;
	// The arrays are kept for reuse; only the count and the cached heights are reset.
	this.quads = 0;
	this.ground.clear();
    }

    /**
     * Also drops the level and entity references, so begin must run again before any quad.
     */
    public void reset() {
	this.quads = 0;
	this.ground.clear();
	this.level = null;
	this.context = null;
    }

    public int quads() {
	return this.quads;
    }

    public double[] verts() {
	return this.verts;
    }

    /**
     * Filled disc with an edge band, centred on {@link #centre}.
     *
     * @param r radius
     */
    public void circle(final double r, final int fill, final int edge, final double edgeWidth,
			  final double minCell, final int maxCells, final int segments) {
	// At least 2 cells per side. Example: r = 3 and minCell = 0.75 give ceil(8) = 8 cells of 0.75.
	final int cells =
	    (int) Math.clamp(Math.ceil(2.0 * r / minCell), 2, maxCells);
	final double cell = 2.0 * r / cells;
	for (int i = 0; i < cells; i++) {
	    for (int j = 0; j < cells; j++) {
		final double x0 = -r + i * cell;
		final double z0 = -r + j * cell;
		final double x1 = x0 + cell;
		final double z1 = z0 + cell;
		// A cell is kept only if its centre lies in the disc. For r = 3, the corner cell centred
		// at (-2.625, -2.625) has 13.78 > 9 and is skipped.
		if ((x0 + x1) / 2 * ((x0 + x1) / 2)
			+ (z0 + z1) / 2 * ((z0 + z1) / 2) > r * r) {
		    continue;
		}
		quad(x0, z0, x1, z0, x1, z1, x0, z1, fill);
	    }
	}
	// Floored at 0, so an edgeWidth wider than r turns the band into wedges meeting at the centre.
	final double inner = Math.max(0, r - edgeWidth);
	for (int k = 0; k < segments; k++) {
	    final double a0 = 2 * Math.PI * k / segments;
	    final double a1 = 2 * Math.PI * (k + 1) / segments;
	    quad(Math.cos(a0) * inner, Math.sin(a0) * inner,
		    Math.cos(a0) * r, Math.sin(a0) * r,
		    Math.cos(a1) * r, Math.sin(a1) * r,
		    Math.cos(a1) * inner, Math.sin(a1) * inner, edge);
	}
    }

    /**
     * Rectangle centred on {@link #centre}, half-length along the yaw, with an edge lane.
     */
    public void rect(final double hl, final double hw, final float yawDegrees,
			final int fill, final int edge, final double edgeWidth,
			final double minCell, final int maxCells) {
	final double yaw = Math.toRadians(yawDegrees);
	// Forward on x/z: yaw 0 gives (0, 1), yaw 90 gives (-1, 0).
	final double fx = -Math.sin(yaw);
	final double fz = Math.cos(yaw);

	final int along = (int) Math.clamp(Math.ceil(2.0 * hl / minCell), 1, maxCells);
	final int across = (int) Math.clamp(Math.ceil(2.0 * hw / minCell), 1, maxCells);
	final double da = 2.0 * hl / along;
	final double dc = 2.0 * hw / across;
	for (int i = 0; i < along; i++) {
	    for (int j = 0; j < across; j++) {
		final double a0 = -hl + i * da;
		final double a1 = a0 + da;
		final double c0 = -hw + j * dc;
		final double c1 = c0 + dc;
		rotQuad(fx, fz, a0, c0, a1, c0, a1, c1, a0, c1, fill);
	    }
	}
	// Capped at the smaller half-size so the lanes stay inside the rectangle. They are split per
	// cell, so corners along each lane get their own ground sample.
	final double e = Math.min(edgeWidth, Math.min(hl, hw));
	for (int i = 0; i < along; i++) {
	    final double a0 = -hl + i * da;
	    final double a1 = a0 + da;
	    rotQuad(fx, fz, a0, -hw, a1, -hw, a1, -hw + e, a0, -hw + e, edge);
	    rotQuad(fx, fz, a0, hw - e, a1, hw - e, a1, hw, a0, hw, edge);
	}
	for (int j = 0; j < across; j++) {
	    final double c0 = -hw + j * dc;
	    final double c1 = c0 + dc;
	    rotQuad(fx, fz, -hl, c0, -hl + e, c0, -hl + e, c1, -hl, c1, edge);
	    rotQuad(fx, fz, hl - e, c0, hl, c0, hl, c1, hl - e, c1, edge);
	}
    }

    /** {@code a} along the forward, {@code c} to its right. */
    public void rotQuad(final double fx, final double fz,
			   final double a0, final double c0, final double a1, final double c1,
			   final double a2, final double c2, final double a3, final double c3, final int colour) {
	// World offset = a·forward + c·(-fz, fx).
	quad(a0 * fx - c0 * fz, a0 * fz + c0 * fx,
		a1 * fx - c1 * fz, a1 * fz + c1 * fx,
		a2 * fx - c2 * fz, a2 * fz + c2 * fx,
		a3 * fx - c3 * fz, a3 * fz + c3 * fx, colour);
    }

    public void quad(final double x0, final double z0, final double x1, final double z1,
			final double x2, final double z2, final double x3, final double z3, final int colour) {
	// The first growth gives room for 100 quads, and later ones double the capacity.
	if ((this.quads + 1) * 12 > this.verts.length) {
	    this.verts = java.util.Arrays.copyOf(this.verts,
		    Math.max(12 * 100, this.verts.length * 2));
	    this.colours = java.util.Arrays.copyOf(this.colours, this.verts.length / 12);
	}
	final double[] xs = {x0, x1, x2, x3};
	final double[] zs = {z0, z1, z2, z3};
	final int base = this.quads * 12;
	final Vec3 c = this.centre;
	final double from = c.y + this.sampleAbove;
	for (int v = 0; v < 4; v++) {
	    final double x = c.x + xs[v];
	    final double z = c.z + zs[v];
	    // Points that round to the same 1/64-block grid share a key, so corners shared by
	    // neighbouring cells reuse one height.
	    final long key = Math.round(x * 64) * 2654435761L ^ Math.round(z * 64);
	    // The ground is queried from height `from` straight above the corner, then lifted by LIFT.
	    final double y = this.ground.computeIfAbsent(key,
		    k -> KidoAim.ground(this.level, this.context,
			    new Vec3(x, from, z), from).y)
		    + LIFT;
	    this.verts[base + v * 3] = x;
	    this.verts[base + v * 3 + 1] = y;
	    this.verts[base + v * 3 + 2] = z;
	}
	this.colours[this.quads++] = colour;
    }

    /** Flat cell quads through the zone pass, one fill colour each. */
    public void emitZone() {
	// Positions are made camera-relative before narrowing to float, which keeps precision far from
	// the world origin.
	final net.minecraft.world.phys.Vec3 camera =
		net.mcreator.bleachcraft.client.kido.KidoVfxBatch.camera();
	final float[] corners = new float[12];
	for (int q = 0; q < this.quads; q++) {
	    final int base = q * 12;
	    for (int k = 0; k < 4; k++) {
		corners[k * 3] = (float) (this.verts[base + k * 3] - camera.x);
		corners[k * 3 + 1] = (float) (this.verts[base + k * 3 + 1] - camera.y);
		corners[k * 3 + 2] = (float) (this.verts[base + k * 3 + 2] - camera.z);
	    }
	    final int colour = this.colours[q];
	    // The low 24 bits are RGB and the top 8 are alpha: 0x80FF0000 gives red at 128/255 ≈ 0.5.
	    net.mcreator.bleachcraft.client.kido.KidoVfxBatch.zoneQuad(corners,
		    colour & 0xFFFFFF, (colour >>> 24) / 255f);
	}
    }
}
