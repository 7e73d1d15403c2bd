package net.mcreator.bleachcraft.client.vfx.hollow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.mcreator.bleachcraft.ability.arrancar.hollow.HollowArtsMath;
import net.minecraft.world.phys.Vec3;

/**
 * Geometria emitida pelos passes de magia no frame: malhas transitórias (strips/sprites) em buffers CPU
 * + itens ordenados.
 *
 * O emissor trabalha no frame-local do cast atual; no in-world a transformação é só a translação da câmera.
 */
public final class HollowArtsDraw {

	// ===== buffer CPU (transient — sem GPU buffers permanentes) =====
	// layout por vértice: pos(3) uv(2) rgba(4) glow(1) mode(1) = 11 floats
	static final int STRIDE = 11;
	/**
	 * Shader mode tags written into the last float of each vertex; the values are stored as
	 * floats, so they must stay small integers.
	 */
	static final int MODE_PIXEL = 0;
	static final int MODE_SOFT = 2;
	static final int MODE_STRIP = 6;
	static final int MODE_DARK = 7;
	static final int MODE_SOLID = 8;
	/**
	 * Shared budget across all three meshes: vertices counts pixel, soft and strip emissions
	 * together, and anything past 1<<20 is dropped rather than drawn.
	 */
	static final int MAX_VERTICES = 1 << 20; // teto de vértices por frame

	static final class Mesh {
		float[] v = new float[1024 * STRIDE]; // cresce se precisar
		int[] idx = new int[512 * 3];
		int vn, in;

		void clear() {
			in = 0;
			vn = 0;
		}

		/**
		 * Grows by doubling or to the exact need, whichever is larger, so repeated small puts
		 * amortise; must be called before put or before writing idx directly, which do no bounds
		 * checks.
		 */
		void ensure(int verts, int indices) {
			if ((vn + verts) * STRIDE > v.length)
				v = Arrays.copyOf(v, Math.max(v.length * 2, (vn + verts) * STRIDE));
			if (in + indices > idx.length)
				idx = Arrays.copyOf(idx, Math.max(idx.length * 2, in + indices));
		}

		void put(float x, float y, float z, float u, float w, double[] rgba, float glow, int mode) {
			// vn is advanced before the writes, so a caller that reads vn first gets this vertex's
			// index as base.
			int o = vn++ * STRIDE;
			v[o] = x;
			v[o + 1] = y;
			v[o + 2] = z;
			v[o + 3] = u;
			v[o + 4] = w;
			v[o + 5] = (float) rgba[0];
			v[o + 6] = (float) rgba[1];
			v[o + 7] = (float) rgba[2];
			// A 3-element colour gets alpha 1; fewer than 3 elements throws.
			v[o + 8] = rgba.length > 3 ? (float) rgba[3] : 1f;
			v[o + 9] = glow;
			v[o + 10] = mode;
		}
	}

	/** Um item ordenado do frame: malha (strip) ou pass de magia. */
	record Item(HollowArtsStrips.Style style, // null = pass
			int firstIndex, int indexCount, // na malha de strips
			HollowArtsPass pass, int seq) {
		/**
		 * Passes and strips share one layer ordering; seq (the insertion position) is kept so
		 * equal orders can keep emission order.
		 */
		double order() {
			return pass != null ? pass.order() : style.order;
		}
	}

	final Mesh pixel = new Mesh(), soft = new Mesh(), strips = new Mesh();
	final List<Item> items = new ArrayList<>();
	final HollowArtsPixelFx pfx = new HollowArtsPixelFx(this);
	private int vertices;

	// ===== frame de emissão: world em coordenadas de câmera; cada cast define SEU frame =====
	private Vec3 camera = Vec3.ZERO;
	private double[] camRight = {1, 0, 0}, camUp = {0, 1, 0};
	// frame ATUAL de emissão
	private boolean world = true;
	private Vec3 feet = Vec3.ZERO;
	private float yaw;
	/**
	 * Defaults describe the identity rotation: right (1,0) and forward (0,-1), so the rotated
	 * formulas match the in-world ones at yaw 0.
	 */
	private double ox, oy, oz, rx = 1, rz, fx, fz = -1; // camCoord = feet − camera + paraFrame(local)
	// olho da câmera no frame atual
	private double[] eye = {0, 0, 0};
	// direções da câmera já no frame atual
	private double[] right = {1, 0, 0}, up = {0, 1, 0};

	HollowArtsDraw() {
	}

	/** Um frame do mundo: os casts empilham AQUI, cada um com o seu frame (in-world é só um). */
	void beginFrame(Vec3 camera, double[] right, double[] up) {
		this.camera = camera;
		// Cloned so later changes to the caller's arrays do not alter the stored camera basis.
		camRight = right.clone();
		camUp = up.clone();
		pixel.clear();
		soft.clear();
		strips.clear();
		items.clear();
		vertices = 0;
		// Resets the emission frame so a cast frame from the previous frame never leaks into the
		// new one; camera must already be set, since inWorld reads it.
		inWorld();
	}

	/** Início de UM cast: zera os contadores de partículas e entra no frame do cast. */
	void beginCast(Vec3 feet, float yaw) {
		// Particle counters are per cast, while meshes and items accumulate across all casts of
		// the frame.
		java.util.Arrays.fill(pfx.count, 0);
		inFrame(feet, yaw);
	}

	boolean empty() {
		return pixel.vn == 0 && soft.vn == 0 && strips.vn == 0 && items.isEmpty();
	}

	/** Muda pro frame da entidade. */
	public void inFrame(Vec3 feet, float yaw) {
		world = false;
		this.feet = feet;
		this.yaw = yaw;
		double y = Math.toRadians(yaw);
		ox = feet.x - camera.x;
		oy = feet.y - camera.y;
		oz = feet.z - camera.z;
		// Right is (-cos, -sin) and forward (-sin, cos) of the yaw; at yaw 90° right is (0,-1) and
		// forward (-1,0). These must agree with HollowArtsMath.toFrame/toWorld, or meshes and
		// eye-space tests drift apart.
		rx = -Math.cos(y);
		rz = -Math.sin(y);
		fx = -Math.sin(y);
		fz = Math.cos(y);
		// eye/right/up ▸ no frame do cast (comparáveis com pontos locais)
		eye = HollowArtsMath.toFrame(camera, feet, yaw);
		right = HollowArtsMath.dirToFrame(new Vec3(camRight[0], camRight[1], camRight[2]), yaw);
		up = HollowArtsMath.dirToFrame(new Vec3(camUp[0], camUp[1], camUp[2]), yaw);
	}

	/** Muda pro in-world. */
	public void inWorld() {
		world = true;
		feet = Vec3.ZERO;
		yaw = 0;
		ox = -camera.x;
		oy = -camera.y;
		oz = -camera.z;
		eye = new double[] {camera.x, camera.y, camera.z};
		right = camRight.clone();
		up = camUp.clone();
	}

	public boolean isWorld() {
		return world;
	}

	/** Olho do jogador no frame atual. */
	public double[] eye() {
		// The live array is returned; callers that modify it change the frame state until the next
		// inFrame/inWorld.
		return eye;
	}

	/** Direção direita da câmera no frame atual. */
	public double[] right() {
		return right;
	}

	public double[] up() {
		return up;
	}

	public Vec3 camera() {
		return camera;
	}

	/** Um ponto DESTE frame no mundo. */
	public Vec3 toWorld(double[] local) {
		return world ? new Vec3(local[0], local[1], local[2])
				: HollowArtsMath.toWorld(local, feet, yaw);
	}

	/** Um ponto de mundo nas coordenadas DESTE frame. */
	public double[] toSpace(Vec3 world) {
		return this.world ? new double[] {world.x, world.y, world.z}
				: HollowArtsMath.toFrame(world, feet, yaw);
	}

	/** Ponto LOCAL → coordenadas relativas à câmera. */
	public float[] toCamera(double[] local) {
		return new float[] {x(local[0], local[2]), (float) (oy + local[1]), z(local[0], local[2])};
	}

	/** A matriz da transformação ATUAL (local → câmera). */
	public float[] spaceMatrix() {
		if (world)
			return new float[] {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, (float) ox, (float) oy, (float) oz, 1};
		// Column-major 4x4: the columns are right, up and minus forward, then translation. It must
		// stay consistent with x() and z(), which apply the same rotation to CPU vertices.
		return new float[] {(float) rx, 0, (float) rz, 0, 0, 1, 0, 0, (float) -fx, 0, (float) -fz, 0, (float) ox,
				(float) oy, (float) oz, 1};
	}

	// ponto local ▸ coordenadas de câmera. In-world é só a translação; em frames de cast aplica a rotação do yaw.
	private float x(double lx, double lz) {
		// Local z runs along minus forward, hence the subtraction of fx*lz.
		return world ? (float) (ox + lx) : (float) (ox + rx * lx - fx * lz);
	}

	private float z(double lx, double lz) {
		return world ? (float) (oz + lz) : (float) (oz + rz * lx - fz * lz);
	}

	/** Emissor de partículas do frame. */
	public HollowArtsPixelFx pfx() {
		return pfx;
	}

	/** Tiras animadas de uma cor nas polilinhas dadas (uma poly = um contorno/traço). */
	public void strips(HollowArtsStrips.Style style, List<double[]> polylines) {
		if (style == null || polylines == null || polylines.isEmpty())
			return;
		// Index of the first strip index this call adds; the Item covers only the range [first,
		// strips.in).
		int first = strips.in;
		int mode = style.mode == HollowArtsStrips.Mode.DARK ? MODE_DARK
				: style.mode == HollowArtsStrips.Mode.SOLID ? MODE_SOLID : MODE_STRIP;
		final double[] none = {0, 0, 0, 1};
		HollowArtsStrips.build(polylines, eye, style.maxPoints, new HollowArtsStrips.Sink() {
			int base, i;
			boolean skip;

			@Override
			public void begin(int points) {
				// The whole polyline is skipped when it would exceed the budget, so a strip is
				// never half-built.
				skip = vertices + points * 2 > MAX_VERTICES;
				if (skip)
					return;
				// Each point yields 2 vertices (one per side), and each segment between points
				// yields 6 indices. Example: 4 points give 8 vertices and 18 indices.
				strips.ensure(points * 2, (points - 1) * 6);
				base = strips.vn;
				i = 0;
			}

			@Override
			public void vertex(double px, double py, double pz, double side, double v) {
				if (skip)
					return;
				strips.put(x(px, pz), (float) (oy + py), z(px, pz), (float) side, (float) v, none, 0, mode);
				vertices++;
				// Vertices arrive in side pairs; after the 4th vertex (i==3) the quad uses
				// vertices base+0..3. From then on every odd i closes the quad with the previous
				// pair.
				if (i % 2 == 1 && i > 1) { // duas linhas de vértices completas ⇒ dois triângulos
					int o = base + i - 3;
					strips.idx[strips.in] = o;
					strips.idx[strips.in + 1] = o + 1;
					strips.idx[strips.in + 2] = o + 2;
					strips.idx[strips.in + 3] = o + 1;
					strips.idx[strips.in + 4] = o + 3;
					strips.idx[strips.in + 5] = o + 2;
					strips.in += 6;
				}
				i++;
			}
		});
		// Nothing is queued when every polyline was skipped or too short to form a segment.
		if (strips.in > first)
			items.add(new Item(style, first, strips.in - first, null, items.size()));
	}

	/** Uma tira só (um arco, uma estrela, um círculo). */
	public void strip(HollowArtsStrips.Style style, double[] polyline) {
		strips(style, List.of(polyline));
	}

	/** Insere um pass de magia na ordem de camadas. */
	public void pass(HollowArtsPass pass) {
		if (pass != null)
			items.add(new Item(null, 0, 0, pass, items.size()));
	}

	// ===== texturas de partícula =====

	/**
	 * Sprite texturizado no frame local. uv(0..1) ▸ textura.
	 * @param corners {@code [canto][x,y,z]}
	 */
	void sprite(int sheet, double[][] corners, double u0, double u1, double[] rgb) {
		if (vertices + 4 > MAX_VERTICES)
			return; // orçamento de malha (~1M verts): o sprite some em vez de estourar o buffer
		boolean soft = HollowArtsPixelFx.soft(sheet);
		HollowArtsTextures.Region region = soft ? null : HollowArtsTextures.sheet(sheet);
		if (!soft && region == null)
			return; // sem a região da folha ⇒ não desenha
		Mesh m = soft ? this.soft : pixel;
		m.ensure(4, 6);
		int base = m.vn;
		// UV: remapeia a faixa horizontal pra região da folha (pixel exato) ou pra celda soft.
		double[][] uv = {{u0, 1}, {u1, 1}, {u1, 0}, {u0, 0}};
		for (int k = 0; k < 4; k++) {
			// Soft sheets are indexed from 12 in softU, so soft(sheet) is expected to hold only
			// for sheets of 12 and above.
			float tu = soft ? HollowArtsTextures.softU(sheet - 12, uv[k][0])
					: region.u(uv[k][0]);
			// Pixel sheets flip v (1 - v) while soft cells use it directly.
			float tv = soft ? HollowArtsTextures.softV(uv[k][1]) : region.v(1 - uv[k][1]);
			m.put(x(corners[k][0], corners[k][2]), (float) (oy + corners[k][1]),
					z(corners[k][0], corners[k][2]), tu, tv, rgb, HollowArtsPixelFx.GLOW[sheet],
					soft ? MODE_SOFT : MODE_PIXEL);
		}
		m.idx[m.in] = base;
		m.idx[m.in + 1] = base + 1;
		m.idx[m.in + 2] = base + 2;
		m.idx[m.in + 3] = base;
		m.idx[m.in + 4] = base + 2;
		m.idx[m.in + 5] = base + 3;
		m.in += 6;
		vertices += 4;
	}

}
