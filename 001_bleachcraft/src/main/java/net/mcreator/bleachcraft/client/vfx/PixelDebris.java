package net.mcreator.bleachcraft.client.vfx;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.mcreator.bleachcraft.client.explode.ExplodeParticleBridge;
import net.mcreator.bleachcraft.client.explode.ExplodeVfxBatch;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

/**
 * Batched pixel debris: one camera-facing textured quad per piece, grouped by
 * texture into {@link ExplodeVfxBatch} live sources.
 *
 * <p>Each piece spins in its plane and shrinks to nothing near the end of its
 * life. Motion is computed purely from a birth time and initial velocity:
 * thrown pieces fall ballistically and stop on the floor beneath their spawn
 * point, drift pieces decelerate and rise a little, and cloth shreds fall
 * slowly with a sway. The live piece count is capped across all sources.
 */
public final class PixelDebris {
	/** Live-piece cap across all sources — past it, new pieces are dropped. */
	public static final int MAX = 1200;

	/**
	 * Picks the formula in position(); THROWN and CLOTH rest on the ground, while DRIFT does not.
	 */
	public enum Motion { THROWN, DRIFT, CLOTH }

	/**
	 * One piece. {@code argb} is the vertex color, {@code mode} is written as
	 * UV2.x, {@code size} is the base quad side in blocks, and
	 * (u0,v0)-(u1,v1) the texture region.
	 */
	public record Piece(
		double t0, double life, Vec3 p0, Vec3 v,
		float size, float u0, float v0, float u1, float v1,
		int mode, int argb, Motion motion, float phase
	) {}

	private static final Map<Identifier, Source> SOURCES = new HashMap<>();
	private static int live;

	private PixelDebris() {}

	/** Add pieces drawn with {@code texture}; false when batching is off or there is nothing to add. */
	public static synchronized boolean add(Identifier texture, List<Piece> pieces) {
		// Nothing is stored when batching is off, so the caller can fall back to another path.
		if (!ExplodeParticleBridge.batchEnabled() || pieces.isEmpty()) return false;
		// A Source is registered with the bridge once per texture and kept in the map; clear()
		// empties it but does not remove it.
		Source source = SOURCES.computeIfAbsent(texture, t -> {
			Source s = new Source(t);
			ExplodeParticleBridge.registerLive(s);
			return s;
		});
		for (Piece p : pieces) {
			// Pieces beyond the cap are dropped silently, yet the call still returns true.
			if (live >= MAX) break;
			source.pieces.add(p);
			live++;
		}
		return true;
	}

	/** One texture's pieces. */
	private static final class Source implements ExplodeVfxBatch.LiveSource {
		final Identifier texture;
		final List<Piece> pieces = new ArrayList<>();

		Source(Identifier texture) { this.texture = texture; }

		@Override
		public boolean active() {
			synchronized (PixelDebris.class) { return !pieces.isEmpty(); }
		}

		@Override
		public Identifier texture() { return texture; }

		@Override
		public int write(VertexConsumer out, boolean warp, double now, Vec3 cam) {
			// Nothing is written in the warp pass.
			if (warp) return 0;
			// now is in ticks; dividing by 20 gives seconds, the unit of t0 and life.
			double t = now / 20.0;
			int vertices = 0;
			synchronized (PixelDebris.class) {
				Iterator<Piece> it = pieces.iterator();
				while (it.hasNext()) {
					Piece p = it.next();
					double age = t - p.t0;
					// Expired pieces are removed here at draw time, so live only falls while
					// sources are written.
					if (age > p.life) { it.remove(); live--; continue; }
					if (age < 0) continue; // not born yet
					Vec3 at = position(p, age);
					float life = (float) (age / p.life);
					// Full size until 70% of the life, then shrinks to nothing at 100%.
					float size = p.size * (1f - smooth(0.7f, 1f, life));
					// Pieces that are nearly gone are skipped but stay stored until age passes
					// life.
					if (size <= 0.0005f) continue;
					vertices += quad(out, at.subtract(cam), size * 0.5f, p, (float) age);
				}
			}
			return vertices;
		}
	}

	/** Ballistic fall (floored at the ground below the spawn), decelerating drift, or sway fall. */
	private static Vec3 position(Piece p, double age) {
		return switch (p.motion) {
			case THROWN -> {
				// Ballistic fall, floored so a piece never ends up buried.
				Vec3 at = p.p0.add(p.v.scale(age)).add(0, -4.5 * age * age, 0);
				yield new Vec3(at.x, Math.max(at.y, groundY(p)), at.z);
			}
			case DRIFT -> {
				// Decelerating drift with a slight rise.
				double drag = (1 - Math.exp(-age * 2.0)) / 2.0;
				yield p.p0.add(p.v.scale(drag)).add(0, 0.3 * age * age, 0);
			}
			case CLOTH -> {
				double drag = (1 - Math.exp(-age * 2.5)) / 2.5;
				Vec3 at = p.p0.add(p.v.scale(drag))
					.add(Math.sin(age * 5 + p.phase) * 0.03, -0.9 * age * age, Math.cos(age * 4 + p.phase) * 0.03);
				yield new Vec3(at.x, Math.max(at.y, groundY(p)), at.z);
			}
		};
	}

	/**
	 * Resting height for a piece: top of the first solid block from the spawn
	 * block down to 3 below it, raised by half the piece size; 4 blocks below
	 * the spawn when none is found, and far below when there is no level.
	 */
	private static double groundY(Piece p) {
		ClientLevel level = Minecraft.getInstance().level;
		if (level == null) return -1e9;
		BlockPos pos = BlockPos.containing(p.p0);
		// Checks the spawn block and the three below it, so a floor more than 3 blocks down is not
		// found.
		for (int dy = 0; dy < 4; dy++) {
			BlockPos below = pos.below(dy);
			if (!level.getBlockState(below).getCollisionShape(level, below).isEmpty())
				return below.getY() + 1.01 + p.size * 0.5;
		}
		return p.p0.y - 4;
	}

	/** Camera-facing quad spinning in its plane; skipped when it sits on the camera. */
	private static int quad(VertexConsumer out, Vec3 rel, float half, Piece p, float age) {
		double dist = rel.length();
		if (dist < 1e-4) return 0;
		// Builds a basis facing the camera: right is horizontal, and up is forward crossed with
		// right.
		double fx = -rel.x / dist, fy = -rel.y / dist, fz = -rel.z / dist;
		double rx = fz, ry = 0, rz = -fx;
		double rl = Math.sqrt(rx * rx + rz * rz);
		// Straight above or below, the right vector is undefined, so world X is used instead.
		if (rl < 1e-4) { rx = 1; ry = 0; rz = 0; rl = 1; }
		rx /= rl; rz /= rl;
		double ux = fy * rz - fz * ry, uy = fz * rx - fx * rz, uz = fx * ry - fy * rx;
		double spin = p.phase + age * 6.0;
		double c = Math.cos(spin) * half;
		double s = Math.sin(spin) * half;
		double ax = rx * c + ux * s, ay = ry * c + uy * s, az = rz * c + uz * s;
		double bx = -rx * s + ux * c, by = -ry * s + uy * c, bz = -rz * s + uz * c;
		float[][] corners = {{-1, 1}, {-1, -1}, {1, -1}, {1, 1}};
		float[][] uvs = {{p.u0, p.v0}, {p.u0, p.v1}, {p.u1, p.v1}, {p.u1, p.v0}};
		for (int i = 0; i < 4; i++) {
			double x = rel.x + ax * corners[i][0] + bx * corners[i][1];
			double y = rel.y + ay * corners[i][0] + by * corners[i][1];
			double z = rel.z + az * corners[i][0] + bz * corners[i][1];
			out.addVertex((float) x, (float) y, (float) z)
				.setUv(uvs[i][0], uvs[i][1]).setColor(p.argb).setUv2(p.mode, 0);
		}
		return 4;
	}

	private static float smooth(float a, float b, float x) {
		// Smoothstep clamped to [a,b]; at life 0.85, k=0.5 and the size is halved.
		float k = Math.clamp((x - a) / (b - a), 0f, 1f);
		return k * k * (3f - 2f * k);
	}

	/** ARGB for a piece: the given RGB with alpha set to half the glow, clamped to 0..1. */
	public static int color(int rgb, float glow) {
		// Glow 1.0 gives alpha 128, and glow 2.0 or above gives 255.
		int a = Math.round(Math.clamp(glow * 0.5f, 0f, 1f) * 255f);
		return (a << 24) | (rgb & 0x00FFFFFF);
	}

	public static synchronized void clear() {
		for (Source s : SOURCES.values()) s.pieces.clear();
		live = 0;
	}

	/** u0,v0,u1,v1 of the single texel at (u,v) on a {@code w}×{@code h} texture. */
	public static float[] texel(int u, int v, int w, int h) {
		return new float[]{(float) u / w, (float) v / h, (float) (u + 1) / w, (float) (v + 1) / h};
	}
}
