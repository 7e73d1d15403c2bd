package net.mcreator.bleachcraft.client.visionary;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderPassDescriptor;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.StagedVertexBuffer;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Client-side batch of torn-away scenery blocks, drawn with the vanilla block atlas through a custom pipeline.
 *
 * <p>Each piece lifts off its surface, then spirals along a tilted plane into a centre point while shrinking
 * away and spinning. In burst mode the pieces instead fly outward from the centre and fall under gravity.</p>
 */
final class VisionaryRipBatch {
	// cap on live rips; the oldest are dropped first
	static final int MAX = 2000;

	/** One torn block and its flight parameters. */
	private static final class Rip {
		final BlockState state;
		final double born, px, py, pz, cx, cy, cz;
		// normal of the swirl plane
		final double nx, ny, nz;
		final double lift;   // duration of the initial rise off the surface
		final double dur;    // duration of the spiral toward the centre
		final double turns;  // signed swirl turns about the centre, ~0.6..1.6
		final float ax, ay, az, spin, spinRate; // spin axis, starting angle and rate
		final int tint;      // captured once at spawn
		double size, vx, vy, vz, life;          // burst mode overrides size and sets velocity and lifetime
		int light;
		boolean burst;

		Rip(BlockState s, double born, Vec3 at, Vec3 world, int tint, int light) {
			state = s;
			this.born = born;
			px = at.x;
			py = at.y;
			pz = at.z;
			cx = world.x;
			cy = world.y;
			cz = world.z;
			// tilted swirl plane: inclined 15..85deg off vertical so the spiral is a 3D
			// vortex, never a flat ring on one level
			double incl = Math.toRadians(lerp(15, 85, RANDOM.nextDouble()));
			double node = RANDOM.nextDouble() * Math.PI * 2.0;
			// These components form a unit vector because sin² + cos² = 1, so no normalising is
			// needed.
			nx = Math.sin(incl) * Math.cos(node);
			ny = Math.cos(incl);
			nz = Math.sin(incl) * Math.sin(node);
			// random spin axis so the spin spans all three axes
			float rx = RANDOM.nextFloat() - 0.5F, ry = RANDOM.nextFloat() - 0.5F, rz = RANDOM.nextFloat() - 0.5F;
			float al = (float) Math.sqrt(rx * rx + ry * ry + rz * rz);
			// This guards against dividing by a near-zero length if all three random values land
			// at 0.5.
			if (al < 1e-4F) {
				rx = 0;
				ry = 1;
				rz = 0;
				al = 1;
			}
			ax = rx / al;
			ay = ry / al;
			az = rz / al;
			lift = lerp(4, 8, RANDOM.nextDouble());
			// long enough to read as an arc, not a snap
			dur = lerp(22, 50, RANDOM.nextDouble());
			turns = lerp(0.6, 1.6, RANDOM.nextDouble()) * (RANDOM.nextBoolean() ? -1 : 1);
			size = lerp(0.8, 1.0, RANDOM.nextDouble());
			spinRate = 0.15F + 0.35F * RANDOM.nextFloat();
			spin = RANDOM.nextFloat() * 6.0F;
			this.tint = tint;
			this.light = light;
		}

		double end() {
			// This is the absolute time at which the piece is spent. Burst pieces use their own
			// lifetime instead of lift + dur.
			return burst ? born + life : born + lift + dur;
		}

		/** out = {x, y, z, presence} at this age. False once spent. */
		boolean at(double t, double[] out) {
			if (burst) {
				// Outside the lifetime there is no position, and callers treat the piece as spent.
				if (t < 0 || t >= life) {
					return false;
				}
				out[0] = px + vx * t;
				out[1] = py + vy * t - 0.5 * BURST_GRAVITY * t * t; // torn fragment falling under gravity
				out[2] = pz + vz * t;
				double left = life - t;
				// For example, with 4 ticks left the presence is 0.5.
				out[3] = left < 8.0 ? left / 8.0 : 1; // fade out over the last 8 ticks
				return true;
			}
			double total = lift + dur;
			double k = t / total;
			if (t < 0 || k >= 1) {
				return false;
			}
			// centre-to-block offset projected onto the swirl plane; r0 is at least 1.5
			double ax0 = px - cx, ay0 = py - cy, az0 = pz - cz;
			double d = ax0 * nx + ay0 * ny + az0 * nz;
			double ex = ax0 - nx * d, ey = ay0 - ny * d, ez = az0 - nz * d;
			// The radius floor of 1.5 keeps pieces that start right at the centre visibly
			// swirling.
			double r0 = Math.max(1.5, Math.sqrt(ax0 * ax0 + ay0 * ay0 + az0 * az0));
			double el = Math.sqrt(ex * ex + ey * ey + ez * ez);
			// If the offset lies along the plane normal, there is no in-plane direction. Any fixed
			// axis is used instead so the division below stays finite.
			if (el < 1e-9) {
				ex = 1;
				ey = 0;
				ez = 0;
				el = 1;
			}
			ex /= el;
			ey /= el;
			ez /= el;
			// lf runs 0..1 over the lift. u runs 0..1 over the spiral and stays 0 during the lift.
			double lf = Math.min(1.0, t / lift);
			double u = Math.max(0.0, (t - lift) / dur);
			// A smoothstep of u. The angle mixes 60% linear with 40% eased, so the spin starts and
			// ends gently but never stalls.
			double e = u * u * (3 - 2 * u);
			double th = turns * Math.PI * 2.0 * (u * 0.6 + e * 0.4);
			double co = Math.cos(th), si = Math.sin(th);
			// n x e: the in-plane direction perpendicular to e
			double crx = ny * ez - nz * ey, cry = nz * ex - nx * ez, crz = nx * ey - ny * ex;
			// radius tightens nonlinearly toward the centre
			double rr = r0 * (1.0 - Math.pow(u, 1.6)) * (0.75 + 0.25 * Math.cos(u * Math.PI));
			double ox = cx + (ex * co + crx * si) * rr;
			double oy = cy + (ey * co + cry * si) * rr;
			double oz = cz + (ez * co + crz * si) * rr;
			// rise off the surface first, then blend from the lifted point into the orbit
			double upx = px, upy = py + 0.5 + 1.4 * lf * (2 - lf), upz = pz;
			// The blend into the orbit finishes at u = 0.25, a quarter of the way through the
			// spiral.
			double w = Math.min(1.0, u * 4.0);
			double ww = w * w * (3 - 2 * w);
			out[0] = upx + (ox - upx) * ww;
			out[1] = upy + (oy - upy) * ww;
			out[2] = upz + (oz - upz) * ww;
			// shrink as it nears the centre and fade out over the end of the pull
			double near = Math.max(0.0, Math.min(1.0, (rr - 1.2) / 3.8));
			double shrink = near * near * (3 - 2 * near);
			double sc = (1.0 - ww + ww * shrink) * Math.pow(1.0 - u, 0.85);
			// Presence is the smaller of the scale term and a linear fade. The fade runs from 1 at
			// u = 0.82 to 0 at u = 1.
			out[3] = Math.min(sc, u > 0.82 ? Math.max(0.0, 1.0 - (u - 0.82) / 0.18) : 1.0);
			return true;
		}
	}

	/** A block model flattened once ({@code verts} = xyz,uv per vertex, four vertices per quad; {@code shade} = per-quad directional shade; {@code tinted} = tint index >= 0) so per-frame work is pure vertex transforms. */
	private record Mesh(float[] verts, float[] shade, boolean[] tinted, Direction[] faces) {
	}

	private static final RandomSource RANDOM = RandomSource.create();
	private static final List<Rip> RIPS = new ArrayList<>();
	/**
	 * Cleared together with the rips by clear(), so meshes are rebuilt from the current models
	 * afterwards.
	 */
	private static final Map<BlockState, Mesh> MESHES = new IdentityHashMap<>();
	// per-face directional shade, indexed by face: down up north south west east
	private static final float[] SHADE = {0.5f, 1.0f, 0.8f, 0.8f, 0.6f, 0.6f};
	// gravity of burst pieces
	static final double BURST_GRAVITY = 0.07;
	// minimum sky light used when lighting rips
	static final int SKY_FLOOR = 12;

	private VisionaryRipBatch() {
	}

	static void clear() {
		RIPS.clear();
		MESHES.clear();
	}

	static boolean isEmpty() {
		return RIPS.isEmpty();
	}

	static void add(ClientLevel level, List<Vec3> points, List<Float> ids, Vec3 centre, double t) {
		if (level == null) {
			return;
		}
		BlockColors colors = Minecraft.getInstance().getBlockColors();
		for (int i = 0; i < points.size() && i < ids.size(); i++) {
			// Ids arrive as floats and are rounded back to block state ids. Air and unknown ids
			// are skipped.
			BlockState state = Block.stateById(Math.round(ids.get(i)));
			if (state == null || state.isAir()) {
				continue;
			}
			Vec3 at = points.get(i);
			BlockPos pos = BlockPos.containing(at);
			int tint = 0xFFFFFF; // Minecraft's own tint gives grass/leaves/water their biome colour
			BlockTintSource source = colors.getTintSource(state, 0);
			if (source != null) {
				// If reading the world tint fails, the state's plain tint is used instead.
				try {
					tint = source.colorInWorld(state, level, pos) & 0xFFFFFF;
				} catch (RuntimeException ignored) {
					tint = source.color(state) & 0xFFFFFF;
				}
			}
			// The oldest rips sit at the front of the list, so they are the first removed when the
			// cap is reached.
			while (RIPS.size() >= MAX) {
				RIPS.removeFirst();
			}
			// Light is first sampled one block above the surface, since the block's own position
			// is solid. After that, tick resamples it at the piece's current position.
			RIPS.add(new Rip(state, t, at, centre, tint, light(level, pos.above())));
		}
	}

	/**
	 * Adds the points like {@link #add}, then turns them into burst pieces that fly outward from the centre
	 * and fall under gravity.
	 */
	static void burst(ClientLevel level, List<Vec3> points, List<Float> ids, Vec3 centre, double t) {
		if (level == null) {
			return;
		}
		Rip last = RIPS.isEmpty() ? null : RIPS.getLast();
		add(level, points, ids, centre, t);
		// the cap may drop old entries from the front, so the new rips start just after the last old one
		int before = RIPS.lastIndexOf(last) + 1;
		// Only the rips just appended by add are turned into burst pieces. Any older entries keep
		// their spiral.
		for (int i = before; i < RIPS.size(); i++) {
			Rip r = RIPS.get(i);
			double dx = r.px - centre.x, dz = r.pz - centre.z;
			double d = Math.sqrt(dx * dx + dz * dz);
			// A piece directly above or below the centre has no outward direction, so it gets a
			// random horizontal one.
			if (d < 1e-3) {
				double a = RANDOM.nextDouble() * Math.PI * 2.0;
				dx = Math.cos(a);
				dz = Math.sin(a);
				d = 1.0;
			}
			// outward speed grows with distance from the centre, up to 40 blocks
			double out = lerp(0.4, 1.8, RANDOM.nextDouble()) * (0.6 + 0.4 * Math.min(1.0, d / 40.0));
			r.size = lerp(1.6, 3.2, RANDOM.nextDouble()); // torn fragments, not faithful blocks
			r.burst = true;
			r.vx = dx / d * out;
			r.vz = dz / d * out;
			r.vy = lerp(1.4, 3.2, RANDOM.nextDouble()); // upward pop, then gravity takes over
			// The flight is symmetric, so the piece is back at its start height after 2·vy/g
			// ticks. For example, vy = 1.4 with g = 0.07 gives 40 + 2 = 42 ticks.
			r.life = 2.0 * r.vy / BURST_GRAVITY + 2.0;  // until it falls back to its start height, plus a little
		}
	}

	static void tick(ClientLevel level, double t) {
		// Each rip is kept one tick past its end so the last fading frame can still be drawn.
		RIPS.removeIf(r -> t > r.end() + 1.0);
		double[] at = new double[4];
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		for (Rip r : RIPS) {
			// Light is only refreshed while the piece is in flight. Spent pieces keep their last
			// value.
			if (r.at(t - r.born, at)) {
				r.light = light(level, pos.set(Math.floor(at[0]), Math.floor(at[1]), Math.floor(at[2])));
			}
		}
	}

	private static int light(ClientLevel level, BlockPos pos) {
		return LightCoordsUtil.pack(
				level.getBrightness(LightLayer.BLOCK, pos),
				Math.max(SKY_FLOOR, level.getBrightness(LightLayer.SKY, pos))
		);
	}

	/** Parallel arrays, one row per live piece — {@code {x,y,z, scale, ax,ay,az, angle}}, eight doubles. */
	record Frame(List<BlockState> states, double[] data, int[] tints, int[] lights) {
	}

	/** Everything drawable at {@code t}, positions as offsets from the camera. */
	static Frame extract(double t, Vec3 camera, double maxDistance) {
		if (RIPS.isEmpty()) {
			return null;
		}
		List<BlockState> states = new ArrayList<>(RIPS.size());
		// Arrays are sized for every rip, but only the first n rows are filled. states.size()
		// tells readers how many rows are valid.
		double[] data = new double[RIPS.size() * 8];
		int[] tints = new int[RIPS.size()];
		int[] lights = new int[RIPS.size()];
		double[] at = new double[4];
		int n = 0;
		double maxSq = maxDistance * maxDistance;
		for (Rip r : RIPS) {
			double age = t - r.born;
			// Pieces that are spent or nearly invisible are dropped before the distance test.
			if (!r.at(age, at) || at[3] <= 0.01) {
				continue;
			}
			double dx = at[0] - camera.x, dy = at[1] - camera.y, dz = at[2] - camera.z;
			if (dx * dx + dy * dy + dz * dz > maxSq) {
				continue;
			}
			int o = n * 8;
			data[o] = dx;
			data[o + 1] = dy;
			data[o + 2] = dz;
			// presence folds into scale
			data[o + 3] = r.size * at[3];
			data[o + 4] = r.ax;
			data[o + 5] = r.ay;
			data[o + 6] = r.az;
			data[o + 7] = r.spin + age * r.spinRate;
			tints[n] = r.tint;
			lights[n] = r.light;
			states.add(r.state);
			n++;
		}
		// Returns null rather than an empty frame, and draw treats null as nothing to do.
		return n == 0 ? null : new Frame(states, data, tints, lights);
	}

	// two builds of the same shader: one depth-tested against the world, one without depth
	private static final RenderPipeline DEPTH = pipeline("pipeline/visionary_rip", true);
	private static final RenderPipeline NO_DEPTH = pipeline("pipeline/visionary_rip_nodepth", false);
	private static StagedVertexBuffer staged;
	// flat brightness for pieces drawn without depth testing
	static final float PACK_SHADE = 0.92f;
	// set once drawing fails; the batch then stays off for the rest of the session
	private static boolean disabled;

	private static RenderPipeline pipeline(String path, boolean reactive) {
		RenderPipeline.Builder b = RenderPipeline.builder()
				.withLocation(Identifier.fromNamespaceAndPath("bleachcraft", path))
				.withVertexShader(Identifier.fromNamespaceAndPath("bleachcraft", "core/visionary_rip"))
				.withFragmentShader(Identifier.fromNamespaceAndPath("bleachcraft", "core/visionary_rip"))
				.withBindGroupLayout(BindGroupLayouts.MATRICES_PROJECTION)
				.withBindGroupLayout(BindGroupLayouts.SAMPLER0)
				.withColorTargetState(new ColorTargetState(Optional.empty(), GpuFormat.RGBA8_UNORM, 7))
				.withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR)
				.withPrimitiveTopology(PrimitiveTopology.QUADS)
				.withCull(false); // world-space debris tumbles in every orientation
		if (reactive) {
			b = b.withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, true));
		}
		return b.build();
	}

	/**
	 * @param reactive {@code true} = depth-test against the world and light the pieces from the level;
	 *     {@code false} = no depth test and a flat brightness
	 */
	static void draw(RenderLevelStageEvent.AfterLevel event, Frame frame, boolean reactive) {
		if (frame == null || disabled) {
			return;
		}
		{
			Minecraft mc = Minecraft.getInstance();
			RenderTarget target = mc.gameRenderer.mainRenderTarget();
			GpuTexture color = target.getColorTexture();
			GpuTextureView colorView = target.getColorTextureView();
			GpuTextureView depth = target.getDepthTextureView();
			// the pipeline targets RGBA8; skip the frame on any other colour format
			if (color == null || colorView == null || color.getFormat() != GpuFormat.RGBA8_UNORM) {
				return;
			}
			GpuBufferSlice projection = RenderSystem.getProjectionMatrixBuffer();
			if (projection == null) {
				return;
			}
			// without a depth attachment fall back to the depth-free variant
			boolean deep = reactive && depth != null;
			try {
				if (staged == null) {
					staged = new StagedVertexBuffer(() -> "BleachCraft Visionary rips", 1 << 16);
				}
				int count = frame.states().size();
				StagedVertexBuffer.Draw drawn = staged.appendDraw(DefaultVertexFormat.POSITION_TEX_COLOR, PrimitiveTopology.QUADS);
				VertexConsumer out = staged.getVertexBuilder(drawn);
				Quaternionf q = new Quaternionf();
				Vector3f v = new Vector3f();
				double[] d = frame.data();
				int written = 0;
				for (int i = 0; i < count; i++) {
					// States without a usable mesh are skipped, but their row index is still
					// consumed, keeping i aligned with the frame arrays.
					Mesh mesh = mesh(frame.states().get(i));
					if (mesh == null) {
						continue;
					}
					int o = i * 8;
					float s = (float) d[o + 3];
					q.setAngleAxis((float) d[o + 7], (float) d[o + 4], (float) d[o + 5], (float) d[o + 6]);
					int tint = frame.tints()[i];
					int light = frame.lights()[i];
					// depth-tested pieces take the brighter of block and sky light with a 0.3 floor;
					// the others use a flat shade
					float lit = reactive ? 0.3f + 0.7f * Math.max((light >> 4) & 0xF, (light >> 20) & 0xF) / 15.0f : PACK_SHADE;
					float[] vs = mesh.verts();
					int quads = mesh.shade().length;
					for (int k = 0; k < quads; k++) {
						float sh = mesh.shade()[k] * lit;
						int rgb = mesh.tinted()[k] ? tint : 0xFFFFFF;
						// Both the shade and lit values are at most 1, so each scaled channel
						// stays within 0..255 and cannot spill into its neighbour.
						int argb = 0xFF000000
								| ((int) (((rgb >> 16) & 0xFF) * sh) << 16)
								| ((int) (((rgb >> 8) & 0xFF) * sh) << 8)
								| (int) ((rgb & 0xFF) * sh);
						for (int c = 0; c < 4; c++) {
							int b = (k * 4 + c) * 5;
							// Model vertices span 0..1. Subtracting 0.5 makes the piece spin and
							// scale about its own centre.
							q.transform((vs[b] - 0.5f) * s, (vs[b + 1] - 0.5f) * s, (vs[b + 2] - 0.5f) * s, v);
							out.addVertex(v.x + (float) d[o], v.y + (float) d[o + 1], v.z + (float) d[o + 2])
									.setUv(vs[b + 3], vs[b + 4])
									.setColor(argb);
						}
						written++;
					}
				}
				// Upload always runs, even when nothing was written, so that endFrame below pairs
				// with this frame's append.
				staged.upload();
				try {
					if (written == 0) {
						return; // nothing resolved to a mesh this frame
					}
					StagedVertexBuffer.ExecuteInfo info = staged.getExecuteInfo(drawn);
					if (info == null) {
						return;
					}
					GpuDevice device = RenderSystem.getDevice();
					RenderPipeline pipeline = deep ? DEPTH : NO_DEPTH;
					GpuBufferSlice transform = RenderSystem.getDynamicUniforms()
							.writeTransform(new Matrix4f(event.getModelViewMatrix()));
					RenderPassDescriptor descriptor = RenderPassDescriptor
							.create(() -> "BleachCraft Visionary rips")
							.withColorAttachment(colorView)
							.withRenderArea(new RenderPass.RenderArea(0, 0, color.getWidth(0), color.getHeight(0)));
					if (deep) {
						descriptor = descriptor.withDepthAttachment(depth);
					}
					CommandEncoder encoder = device.createCommandEncoder();
					AbstractTexture atlas = mc.getTextureManager().getTexture(TextureAtlas.LOCATION_BLOCKS);
					try (RenderPass pass = encoder.createRenderPass(descriptor)) {
						pass.setPipeline(pipeline);
						RenderSystem.bindDefaultUniforms(pass);
						pass.setUniform("DynamicTransforms", transform);
						pass.setUniform("Projection", projection);
						pass.bindTexture("Sampler0", atlas.getTextureView(), RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST));
						pass.setVertexBuffer(0, info.vertexBuffer().slice());
						pass.setIndexBuffer(info.indexBuffer(), info.indexType());
						pass.drawIndexed(info.indexCount(), 1, info.firstIndex(), info.baseVertex(), 0);
					}
				} finally {
					// close out the staged buffer's frame on every path
					staged.endFrame();
				}
			} catch (RuntimeException | LinkageError e) {
				// a rendering failure disables the batch instead of crashing
				disabled = true;
				BleachcraftMod.LOGGER.warn("Visionary rip batch disabled for this session: {}", e.toString());
			}
		}
	}

	/**
	 * Looks up or builds the flattened mesh for a state. Block states are shared instances, so
	 * identity lookup is enough. A state whose model fails, has no quads or has more than 512
	 * quads is stored as null, and containsKey stops it from being rebuilt every frame.
	 */
	private static Mesh mesh(BlockState state) {
		Mesh cached = MESHES.get(state);
		if (cached != null || MESHES.containsKey(state)) {
			return cached;
		}
		Mesh built = null;
		try {
			BlockStateModel model = Minecraft.getInstance().getModelManager().getBlockStateModelSet().get(state);
			List<BlockStateModelPart> parts = new ArrayList<>();
			// A fixed seed picks the same model variant every time, so a cached mesh matches
			// whatever was built first for that state.
			model.collectParts(RandomSource.create(42L), parts);
			List<BakedQuad> quads = new ArrayList<>();
			for (BlockStateModelPart part : parts) {
				for (Direction face : Direction.values()) {
					quads.addAll(part.getQuads(face));
				}
				quads.addAll(part.getQuads(null));
			}
			// Each quad takes 20 floats: four vertices of x, y, z, u, v.
			if (!quads.isEmpty() && quads.size() <= 512) {
				float[] verts = new float[quads.size() * 20];
				float[] shade = new float[quads.size()];
				boolean[] tinted = new boolean[quads.size()];
				Direction[] faces = new Direction[quads.size()];
				for (int k = 0; k < quads.size(); k++) {
					BakedQuad quad = quads.get(k);
					for (int c = 0; c < 4; c++) {
						int b = (k * 4 + c) * 5;
						verts[b] = quad.position(c).x();
						verts[b + 1] = quad.position(c).y();
						verts[b + 2] = quad.position(c).z();
						verts[b + 3] = UVPair.unpackU(quad.packedUV(c));
						verts[b + 4] = UVPair.unpackV(quad.packedUV(c));
					}
					faces[k] = quad.direction();
					// honour the quad's own shade flag
					shade[k] = quad.materialInfo().shade() ? SHADE[quad.direction().get3DDataValue()] : 1.0F;
					tinted[k] = quad.materialInfo().tintIndex() >= 0;
				}
				built = new Mesh(verts, shade, tinted, faces);
			}
		} catch (RuntimeException ignored) {
			// an unresolvable model is cached as null and skipped
		}
		MESHES.put(state, built);
		return built;
	}

	private static double lerp(double a, double b, double t) {
		return a + (b - a) * t;
	}
}
