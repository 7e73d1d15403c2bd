package net.mcreator.bleachcraft.client.inner;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.mcreator.bleachcraft.world.inner.InnerWorldArenaLocator;
import net.mcreator.bleachcraft.world.inner.PlacedArena;
import net.mcreator.bleachcraft.world.inner.arena.ArenaOutline;
import net.mcreator.bleachcraft.world.inner.arena.ArenaPlan;
import net.mcreator.bleachcraft.world.inner.arena.ArenaPlans;
import net.mcreator.bleachcraft.world.inner.arena.InnerWorldArena;
import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.feature.FeatureFrameContext;
import net.minecraft.client.renderer.feature.FeatureRenderer;
import net.minecraft.client.renderer.feature.FeatureRendererType;
import net.minecraft.client.renderer.feature.submit.SubmitNode;
import net.minecraft.client.renderer.rendertype.PreparedRenderType;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.RandomSource;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.RegisterFeatureRenderersEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.client.submit.RenderPhaseKeys;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Vector3f;
import org.joml.Vector4f;

/** Set pieces: the authored props, lit and textured like blocks. */
public final class SetPieceLayer {
	/** Fraction of full opacity a faded piece settles at: transparent, not gone. */
	static final float FADE_ALPHA = 0.22f;
	/** Pieces farther than this from the camera are not drawn. */
	private static final double MAX_DISTANCE = 192;
	/** Piece bakes per frame; the rest are skipped until a later frame. */
	private static final int BAKES_PER_FRAME = 4;
	/** Voxels baked per frame: building a mesh is the expensive part. */
	private static final int BAKE_VOXELS_PER_FRAME = 12_000;
	/** Quads uploaded to GPU buffers per frame. */
	private static final int UPLOAD_QUADS_PER_FRAME = 120_000;
	/** Small hidden gaps merge into one range instead of separate draw calls. */
	private static final int MERGE_GAP = 4_096;
	/**
	 * Slack for the plane test, so faces lying in the camera's own plane are still drawn.
	 */
	private static final float CULL_EPSILON = 0.01f;

	/** Per-face brightness by direction: down .5, up 1.0, north/south .8, west/east .6. */
	private static final float[] SHADE = {0.5f, 1.0f, 0.8f, 0.8f, 0.6f, 0.6f};

	private static final ContextKey<Frame> FRAME =
			new ContextKey<>(Identifier.fromNamespaceAndPath("bleachcraft", "inner_world_set_pieces"));

	/** Per-piece cache: voxels, baked mesh and optional GPU copy. */
	private static final class Piece {
		final PlacedArena arena;
		final ArenaPlan.SetPiece source;
		final LongOpenHashSet voxels = new LongOpenHashSet();
		final AABB box;
		float[] verts; // 5 floats per vertex (xyz, atlas uv), 4 verts per quad
		int[] colors;  // RGB
		int[] lights;  // packed LightCoordsUtil values
		float[] normals;
		/** Plane coordinate per quad, used to cull faces turned away from the camera. */
		float[] planes;
		/**
		 * Bucket b occupies [bucket[b], bucket[b+1]) in the sorted arrays; buckets 0..5 are the
		 * Direction 3D data values.
		 */
		final int[] bucket = new int[8]; // start of each face bucket, 6 = non-flat, 7 = end
		int quads;
		float alpha = 1.0f;

		/** Static GPU copy for the cached path; null until uploaded (or unsupported). */
		GpuBuffer gpu;
		VertexFormat gpuFormat;
		long gpuBytes;

		Piece(PlacedArena arena, ArenaPlan.SetPiece source) {
			this.arena = arena;
			this.source = source;
			int[] xyz = source.xyz();
			for (int i = 0; i < source.size(); i++) {
				voxels.add(key(xyz[i * 3], xyz[i * 3 + 1], xyz[i * 3 + 2]));
			}
			// Set pieces are authored relative to level y 72. near, hits, bake and submit use the
			// same 72 and must agree with it.
			int y0 = 72;
			// The +1 on the maxima covers the full last voxel, since each voxel spans a unit cube.
			this.box = new AABB(arena.centerX() + source.minX(), y0 + source.minY(),
					arena.centerZ() + source.minZ(), arena.centerX() + source.maxX() + 1,
					y0 + source.maxY() + 1, arena.centerZ() + source.maxZ() + 1);
		}
	}

	/** One frame's worth of work: the pieces visible this frame, with live alpha. */
	private record Frame(List<Piece> pieces, float[] alphas) {}

	private static final Map<PlacedArena, List<Piece>> PIECES = new HashMap<>();
	private static ClientLevel activeLevel;

	private SetPieceLayer() {}

	/**
	 * This frees every GPU copy before the maps are dropped, keeping gpuBytes in balance.
	 */
	static void clear() {
		for (List<Piece> list : PIECES.values()) {
			for (Piece p : list) freeGpu(p);
		}
		PIECES.clear();
		QUADS.clear();
		gpuArena = null;
		activeLevel = null;
	}

	/** Packed local key: (x,y,z) in +-2048 -> 12 bits each. */
	private static long key(int x, int y, int z) {
		// Bits 24..35 hold x, 12..23 hold z and 0..11 hold y. Each component must stay in
		// -2048..2047 for keys to stay distinct. For example, key(0,0,0) packs 2048 into all three
		// fields.
		return ((long) (x + 2048) << 24) | ((long) (z + 2048) << 12) | (y + 2048);
	}

	static void extract(ExtractLevelRenderStateEvent event) {
		// The frame data is cleared first, so every early return leaves nothing to draw rather
		// than last frame's pieces.
		event.getRenderState().setRenderData(FRAME, null);

		ClientLevel level = event.getLevel();
		if (level != activeLevel) {
			// This also runs when leaving a level for null, freeing every GPU buffer.
			clear(); // level change: all caches die with their level
			activeLevel = level;
		}
		if (level == null) return;

		Minecraft mc = Minecraft.getInstance();
		Vec3 cam = mc.gameRenderer.mainCamera().position();
		PlacedArena arena = InnerWorldArenaLocator.at(level, cam.x, cam.z);
		InnerWorldArena world = arena == null ? null : arena.arena();
		if (world == null) return;

		List<Piece> pieces = PIECES.computeIfAbsent(arena, a -> {
			List<Piece> list = new ArrayList<>();
			for (ArenaPlan.SetPiece sp : ArenaPlans.get(world).setPieces()) {
				list.add(new Piece(a, sp));
			}
			return list;
		});
		// GPU buffers free with the arena they drew: keep only the current one.
		if (!arena.equals(gpuArena)) {
			for (var e : PIECES.entrySet()) {
				if (!e.getKey().equals(arena)) {
					e.getValue().forEach(SetPieceLayer::freeGpu);
				}
			}
			gpuArena = arena;
		}
		if (pieces.isEmpty()) return;

		// ---- transparency: pieces between the eye and a creature's chest fade ----
		long nanos = System.nanoTime();
		// The first frame counts as a full second. Longer stalls are capped at one second, so a
		// faded piece snaps fully.
		float dt = lastNanos == 0L ? 1.0f : Math.min(1.0f, (nanos - lastNanos) / 1_000_000_000.0f);
		lastNanos = nanos;
		float partial = event.getDeltaTracker().getGameTimeDeltaPartialTick(false);
		List<Vec3> chests = chests(mc, arena, partial);

		boolean spectatorOrbit = mc.player != null && mc.player.isSpectator();
		List<Piece> drawn = new ArrayList<>();
		float[] alphas = new float[pieces.size()];
		int n = 0;
		int bakes = 0;
		int baked = 0;
		for (Piece p : pieces) {
			float target = 1.0f;
			// Spectators never fade pieces.
			if (!spectatorOrbit && (near(p, cam) || chests.stream().anyMatch(c -> hits(p, cam, c)))) {
				target = FADE_ALPHA;
			}
			// This eases toward the target at a rate of 6 per second. At 60 fps (dt about 0.0167)
			// each frame closes about 10% of the gap.
			p.alpha += (target - p.alpha) * Math.min(1.0f, dt * 6.0f);
			// Snapping ends the asymptotic tail, so the 0.995 opaque test in submit is reached.
			if (Math.abs(p.alpha - target) < 0.001f) p.alpha = target;

			// Skip, don't bail: every piece fades each frame at its own pace.
			if (p.box.distanceToSqr(cam) > MAX_DISTANCE * MAX_DISTANCE
					|| !event.getFrustum().isVisible(p.box)) continue;
			if (p.verts == null) {
				// A piece past the frame budget waits a frame instead of stalling this one;
				// the first piece always bakes.
				if (bakes >= BAKES_PER_FRAME
						|| (bakes > 0 && baked + p.source.size() > BAKE_VOXELS_PER_FRAME)) {
					continue;
				}
				bake(level, p);
				bakes++;
				baked += p.source.size();
			}
			// An empty piece keeps non-null verts, so it is never rebaked and never drawn.
			if (p.quads == 0) continue;
			drawn.add(p);
			alphas[n++] = p.alpha;
		}
		if (!drawn.isEmpty()) {
			// Only the first n alphas are filled, one for each entry in drawn.
			event.getRenderState().setRenderData(FRAME, new Frame(drawn, alphas));
		}
	}

	/** Carriers' centres, cached per tick per arena: the frame must not walk the level. */
	private static List<Vec3> chests(Minecraft mc, PlacedArena arena, float partial) {
		long tick = mc.level.getGameTime();
		// The walk runs again on a new tick, a level change or an arena change.
		if (tick != chestTick || chestLevel != mc.level || !arena.equals(chestArena)) {
			chestTick = tick;
			chestLevel = mc.level;
			chestArena = arena;
			chestEntities.clear();
			// Only living things carry, bounded to this arena only.
			int r = 64;
			ArenaOutline outline = arena.outline();
			AABB box = outline != null
					? new AABB(arena.centerX() + outline.minX(), 68.0,
							arena.centerZ() + outline.minZ(), arena.centerX() + outline.maxX() + 1,
							255.0,
							arena.centerZ() + outline.maxZ() + 1)
					: new AABB(arena.centerX() - r, 68.0, arena.centerZ() - r,
							arena.centerX() + r, 255.0, arena.centerZ() + r);
			for (Entity e : mc.level.getEntitiesOfClass(LivingEntity.class, box,
					e -> e.isAlive() && !e.isSpectator())) {
				// At most the first six entities returned can cause fading.
				if (chestEntities.size() >= 6) break;
				chestEntities.add(e);
			}
		}
		List<Vec3> out = new ArrayList<>(chestEntities.size());
		for (Entity e : chestEntities) {
			if (e.isRemoved()) continue;
			// Chest height, clamped for tall bodies.
			out.add(e.getPosition(partial).add(0, Math.min(1.2, e.getBbHeight() * 0.65), 0));
		}
		return out;
	}

	// Carrier cache: the entity walk runs when the tick advances, not per frame.
	private static long chestTick = Long.MIN_VALUE;
	private static Object chestLevel;
	private static PlacedArena chestArena;
	private static final List<Entity> chestEntities = new ArrayList<>();

	private static boolean near(Piece p, Vec3 c) {
		// A camera inside or touching any of the 27 voxels around it fades the piece.
		int bx = (int) Math.floor(c.x) - p.arena.centerX();
		int by = (int) Math.floor(c.y) - 72;
		int bz = (int) Math.floor(c.z) - p.arena.centerZ();
		for (int dx = -1; dx <= 1; dx++) {
			for (int dy = -1; dy <= 1; dy++) {
				for (int dz = -1; dz <= 1; dz++) {
					if (p.voxels.contains(key(bx + dx, by + dy, bz + dz))) return true;
				}
			}
		}
		return false;
	}

	/** Coarse ray march: does the segment pass through any voxel of the piece? */
	private static boolean hits(Piece p, Vec3 a, Vec3 b) {
		Vec3 d = b.subtract(a);
		double len = d.length();
		if (len < 1.0E-6) return false;
		// Prefilter by the piece's box before walking anything.
		if (p.box.inflate(0.5).clip(a, b).isEmpty() && !p.box.contains(a)) return false;
		Vec3 dir = d.scale(1.0 / len);
		// The 0.6 margins skip voxels at the eye and at the chest. A 0.45 step can miss a voxel
		// clipped only at a corner.
		for (double t = 0.6; t < len - 0.6; t += 0.45) {
			Vec3 q = a.add(dir.scale(t));
			if (p.voxels.contains(key((int) Math.floor(q.x) - p.arena.centerX(),
					(int) Math.floor(q.y) - 72,
					(int) Math.floor(q.z) - p.arena.centerZ()))) {
				return true;
			}
		}
		return false;
	}

	/** Indexed 0..5 by face, 6 = quads without a cull face. */
	private static final Map<BlockState, List<BakedQuad>[]> QUADS = new IdentityHashMap<>();

	@SuppressWarnings("unchecked")
	private static List<BakedQuad>[] quads(BlockState state) {
		return QUADS.computeIfAbsent(state, s -> {
			List<BakedQuad>[] byFace = new List[7];
			for (int i = 0; i < 7; i++) byFace[i] = new ArrayList<>();
			try {
				BlockStateModel model = Minecraft.getInstance().getModelManager()
						.getBlockStateModelSet().get(s);
				List<BlockStateModelPart> parts = new ArrayList<>();
				// A fixed seed keeps variant-rolled parts stable per state.
				model.collectParts(RandomSource.create(42L), parts);
				for (BlockStateModelPart part : parts) {
					for (Direction d : Direction.values()) byFace[d.get3DDataValue()].addAll(part.getQuads(d));
					byFace[6].addAll(part.getQuads(null));
				}
			} catch (RuntimeException e) {
				// No model for this state: the piece simply lacks that voxel.
			}
			return byFace;
		});
	}

	/** A face is hidden by a solid-render neighbour inside the piece, or between two leaves. */
	private static boolean hidden(BlockState self, BlockState other) {
		if (other == null) return false; // neighbour outside of the piece
		if (other.isSolidRender()) return true;
		return self.getBlock() instanceof LeavesBlock && other.getBlock() instanceof LeavesBlock;
	}

	private static void bake(ClientLevel level, Piece p) {
		ArenaPlan.SetPiece sp = p.source;
		int[] xyz = sp.xyz();
		Long2ObjectOpenHashMap<BlockState> at = new Long2ObjectOpenHashMap<>(sp.size() * 2);
		for (int i = 0; i < sp.size(); i++) {
			at.put(key(xyz[i * 3], xyz[i * 3 + 1], xyz[i * 3 + 2]), sp.states()[i]);
		}

		List<float[]> verts = new ArrayList<>();
		List<int[]> meta = new ArrayList<>(); // color, light, face
		BlockColors colors = Minecraft.getInstance().getBlockColors();
		BlockPos.MutableBlockPos world = new BlockPos.MutableBlockPos();
		for (int i = 0; i < sp.size(); i++) {
			int x = xyz[i * 3], y = xyz[i * 3 + 1], z = xyz[i * 3 + 2];
			BlockState state = sp.states()[i];
			world.set(p.arena.centerX() + x, 72 + y, p.arena.centerZ() + z);

			// Tint colour when a tint source wants one (leaves, grass, water).
			int tint = 0xFFFFFF;
			BlockTintSource source = colors.getTintSource(state, 0);
			if (source != null) {
				try {
					// If the in-world colour throws, the state-only colour is used.
					tint = source.colorInWorld(state, level, world) & 0xFFFFFF;
				} catch (RuntimeException ignored) {
					tint = source.color(state) & 0xFFFFFF;
				}
			}
			// Level light at the voxel; full skylight where the chunk isn't loaded.
			int sky = level.getBrightness(LightLayer.SKY, world);
			int block = Math.max(level.getBrightness(LightLayer.BLOCK, world), state.getLightEmission());
			// In an unloaded chunk, sky light is forced to 15 while block light is kept.
			int light = LightCoordsUtil.pack(block, level.hasChunkAt(world) ? sky : 15);

			List<BakedQuad>[] byFace = quads(state);
			for (int f = 0; f < 7; f++) {
				if (f < 6) {
					Direction d = Direction.from3DDataValue(f);
					// Only faces with a cull direction are tested; the no-cull-face quads in slot
					// 6 always bake.
					if (hidden(state, at.get(key(x + d.getStepX(), y + d.getStepY(), z + d.getStepZ())))) {
						continue;
					}
				}
				for (BakedQuad quad : byFace[f]) {
					float[] v = new float[20];
					for (int c = 0; c < 4; c++) {
						v[c * 5] = x + quad.position(c).x();
						v[c * 5 + 1] = y + quad.position(c).y();
						v[c * 5 + 2] = z + quad.position(c).z();
						// UVs are atlas coordinates.
						v[c * 5 + 3] = UVPair.unpackU(quad.packedUV(c));
						v[c * 5 + 4] = UVPair.unpackV(quad.packedUV(c));
					}
					// For example, tint 0x80C040 on a shaded west face (0.6) gives red 0x80 * 0.6
					// = 76.
					float sh = quad.materialInfo().shade() ? SHADE[quad.direction().get3DDataValue()] : 1.0f;
					int rgb = quad.materialInfo().tintIndex() >= 0 ? tint : 0xFFFFFF;
					int r = Math.min(255, (int) (((rgb >> 16) & 0xFF) * sh));
					int g = Math.min(255, (int) (((rgb >> 8) & 0xFF) * sh));
					int b = Math.min(255, (int) ((rgb & 0xFF) * sh));
					verts.add(v);
					meta.add(new int[] {(r << 16) | (g << 8) | b, light, quad.direction().get3DDataValue()});
				}
			}
		}

		// Six face buckets of axis-aligned faces, each sorted by plane coordinate, then a
		// catch-all bucket for everything else: culling a face bucket is a binary search.
		int n = verts.size();
		long[] order = new long[n];
		float[] plane = new float[n];
		for (int q = 0; q < n; q++) {
			float[] v = verts.get(q);
			Direction d = Direction.from3DDataValue(meta.get(q)[2]);
			int axis = d.getAxis().ordinal(); // 0=x 1=y 2=z
			float c0 = v[axis];
			// All four vertices must share the coordinate on the face's axis. Offsets 5, 10 and 15
			// are the same field in vertices 1 to 3.
			boolean flat = c0 == v[axis + 5] && c0 == v[axis + 10] && c0 == v[axis + 15];
			int bucket = flat ? d.get3DDataValue() : 6;
			// Non-flat quads sort only by index within the catch-all.
			plane[q] = flat ? c0 : 0.0f;
			int bits = Float.floatToIntBits(plane[q]); // float-sortable bits
			// Maps float order onto unsigned int order: negatives have all bits flipped and
			// non-negatives get the sign bit set, so -1.0f sorts below 0.0f, which sorts below
			// 1.0f.
			long sortable = (bits < 0 ? ~bits : (bits | 0x80000000)) & 0xFFFFFFFFL;
			// Packed (bucket, plane, index): one long sort, no per-face allocations.
			order[q] = ((long) bucket << 53) | (sortable << 21) | q;
		}
		// The quad index takes the low 21 bits; larger meshes stay unsorted in the
		// catch-all bucket and draw everything.
		boolean keyed = n <= (1 << 21) - 1;
		if (keyed) {
			Arrays.sort(order);
		} else {
			// Every quad goes into the catch-all bucket, and the copy loop below then uses i
			// itself as the source index.
			Arrays.fill(order, 6L << 53);
		}
		p.verts = new float[n * 20];
		p.colors = new int[n];
		p.lights = new int[n];
		p.normals = new float[n * 3];
		p.planes = new float[n];
		// Bucket starts; an empty bucket takes the start of the next one.
		Arrays.fill(p.bucket, n);
		// Walking backwards leaves each bucket slot at the lowest sorted index whose bucket
		// matches; bucket[7] keeps n.
		for (int i = n - 1; i >= 0; i--) p.bucket[(int) (order[i] >>> 53)] = i;
		// Empty buckets inherit the next start, so for any b the span bucket[b]..bucket[b+1] is
		// valid (possibly empty). For example, with no north faces, bucket[2] equals bucket[3].
		for (int b = 6; b >= 0; b--) p.bucket[b] = Math.min(p.bucket[b], p.bucket[b + 1]);
		for (int i = 0; i < n; i++) {
			// The low 21 bits hold the quad's original index in verts and meta.
			int q = keyed ? (int) (order[i] & 0x1F_FFFF) : i;
			System.arraycopy(verts.get(q), 0, p.verts, i * 20, 20);

			int[] m = meta.get(q);
			p.colors[i] = m[0];
			p.lights[i] = m[1];
			p.planes[i] = keyed ? plane[q] : 0.0f;
			Direction d = Direction.from3DDataValue(m[2]);
			p.normals[i * 3] = d.getStepX();
			p.normals[i * 3 + 1] = d.getStepY();
			p.normals[i * 3 + 2] = d.getStepZ();
		}
		p.quads = n;
	}

	private static RenderType solidType() {
		return RenderTypes.entityCutout(TextureAtlas.LOCATION_BLOCKS);
	}

	static void submit(SubmitCustomGeometryEvent event) {
		Frame frame = event.getLevelRenderState().getRenderData(FRAME);
		if (frame == null) return;

		PoseStack stack = event.getPoseStack();
		Vec3 camera = event.getLevelRenderState().cameraRenderState.pos;

		RenderType solidType = solidType();
		VertexFormat format = solidType.format();
		// Opaque pieces draw through the cached path (static GPU buffers); fading pieces
		// need per-frame alpha, so they stay immediate.
		List<Integer> immediate = new ArrayList<>();
		List<Integer> faded = new ArrayList<>();
		List<CachedDraw> cached = new ArrayList<>();
		int uploaded = 0;
		for (int i = 0; i < frame.pieces().size(); i++) {
			Piece p = frame.pieces().get(i);
			// Anything below 0.995 needs per-frame alpha, so it cannot use the static buffer with
			// alpha 255.
			if (frame.alphas()[i] < 0.995f) {
				faded.add(i);
				continue;
			}
			// Uploads are budgeted per frame; the first one always goes.
			if (p.gpuFormat != format && (uploaded == 0 || uploaded + p.quads <= UPLOAD_QUADS_PER_FRAME)) {
				upload(p, format);
				uploaded += p.quads;
			}
			float ox = (float) (p.arena.centerX() - camera.x);
			float oy = (float) (72.0 - camera.y);
			float oz = (float) (p.arena.centerZ() - camera.z);
			// The camera's position in piece-local coordinates is the negative of the piece's
			// offset.
			int[] ranges = ranges(p, -ox, -oy, -oz);
			if (ranges.length == 0) continue;
			// A piece whose upload failed has gpuFormat set but no buffer, so it draws
			// immediately.
			if (p.gpuFormat == format && p.gpu != null) {
				cached.add(new CachedDraw(p, ranges, ox, oy, oz));
			} else {
				immediate.add(i);
			}
		}
		lastCachedPieces = cached.size();
		// Faded pieces are counted with immediate ones, since both write vertices each frame.
		lastImmediatePieces = immediate.size() + faded.size();

		if (!cached.isEmpty()) {
			event.getSubmitNodeCollector().order(0).submitSpecial(RenderPhaseKeys.SOLID,
					new CachedSubmit(new Matrix4f(stack.last().pose()), cached));
		}
		if (!immediate.isEmpty()) {
			event.getSubmitNodeCollector().submitCustomGeometry(stack, solidType,
					(pose, buffer) -> draw(pose, buffer, frame, immediate, camera, true));
		}
		if (!faded.isEmpty()) {
			event.getSubmitNodeCollector().submitCustomGeometry(stack,
					RenderTypes.entityTranslucent(TextureAtlas.LOCATION_BLOCKS),
					(pose, buffer) -> draw(pose, buffer, frame, faded, camera, false));
		}
	}

	/** Quad ranges to draw: {first, count, ...} pairs. Each face bucket keeps only the faces
	 * that can face the camera (given in piece-local coordinates); the catch-all always draws. */
	private static int[] ranges(Piece p, float cx, float cy, float cz) {
		int[] out = new int[16];
		int n = 0;
		for (int axis = 0; axis < 3; axis++) {
			int neg = axis * 2, pos = neg + 1;
			// The loop variable walks face pairs, not Direction.Axis: pair 0 is down/up (y), pair
			// 1 north/south (z) and pair 2 west/east (x), which matches the 3D data values 0..5.
			float c = axis == 0 ? cy : axis == 1 ? cz : cx;
			// A negative-facing face can be seen only when the camera is below its plane, which is
			// the tail of that bucket. A positive-facing face needs the camera above its plane,
			// which is the head of the next bucket. Because the two buckets are adjacent, both fit
			// in one span. The epsilon keeps faces that lie nearly level with the camera.
			int from = lowerBound(p.planes, p.bucket[neg], p.bucket[neg + 1], c - CULL_EPSILON);
			int to = upperBound(p.planes, p.bucket[pos], p.bucket[pos + 1], c + CULL_EPSILON);
			n = addRange(out, n, from, to);
		}
		n = addRange(out, n, p.bucket[6], p.bucket[7]);
		return Arrays.copyOf(out, n);
	}

	/** Appends one quad span, merging gaps too small to split a draw for. */
	private static int addRange(int[] out, int n, int from, int to) {
		if (to <= from) return n;
		// The gap is measured from the end of the previous span (start + count). Up to 4,096
		// culled quads are drawn anyway rather than starting a new draw.
		if (n > 0 && from - (out[n - 2] + out[n - 1]) <= MERGE_GAP) {
			out[n - 1] = to - out[n - 2];
			return n;
		}
		out[n] = from;
		out[n + 1] = to - from;
		return n + 2;
	}

	/** First index in [from, to) with planes[i] >= v: planes are sorted within each bucket. */
	private static int lowerBound(float[] planes, int from, int to, float v) {
		while (from < to) {
			int mid = (from + to) >>> 1;
			if (planes[mid] < v) from = mid + 1; else to = mid;
		}
		return from;
	}

	/** First index in [from, to) with planes[i] > v. */
	private static int upperBound(float[] planes, int from, int to, float v) {
		while (from < to) {
			int mid = (from + to) >>> 1;
			if (planes[mid] <= v) from = mid + 1; else to = mid;
		}
		return from;
	}

	// Positions are offset camera-relative per piece.
	private static void draw(PoseStack.Pose pose, VertexConsumer buffer, Frame frame,
			List<Integer> which, Vec3 camera, boolean culled) {
		for (int index : which) {
			Piece p = frame.pieces().get(index);
			// For example, FADE_ALPHA 0.22 becomes 56.
			int a = Math.round(frame.alphas()[index] * 255);
			float ox = (float) (p.arena.centerX() - camera.x);
			float oy = (float) (72.0 - camera.y);
			float oz = (float) (p.arena.centerZ() - camera.z);
			// Faded pieces draw every quad, with no plane culling.
			int[] ranges = culled ? ranges(p, -ox, -oy, -oz) : new int[] {0, p.quads};
			for (int r = 0; r < ranges.length; r += 2) {
				for (int q = ranges[r], end = ranges[r] + ranges[r + 1]; q < end; q++) {
					emit(p, q, a, buffer, pose, ox, oy, oz);
				}
			}
		}
	}

	/** Writes one quad in the entity vertex layout; a null pose writes piece-local positions. */
	private static void emit(Piece p, int q, int a, VertexConsumer buffer,
			PoseStack.Pose pose, float ox, float oy, float oz) {
		float[] v = p.verts;
		int rgb = p.colors[q];
		int light = p.lights[q];
		int r = (rgb >> 16) & 0xFF;
		int g = (rgb >> 8) & 0xFF;
		int b = rgb & 0xFF;
		float nx = p.normals[q * 3], ny = p.normals[q * 3 + 1], nz = p.normals[q * 3 + 2];
		for (int c = 0; c < 4; c++) {
			int o = q * 20 + c * 5;
			if (pose != null) {
				buffer.addVertex(pose, ox + v[o], oy + v[o + 1], oz + v[o + 2])
						.setColor(r, g, b, a)
						.setUv(v[o + 3], v[o + 4])
						.setOverlay(OverlayTexture.NO_OVERLAY)
						.setLight(light)
						.setNormal(pose, nx, ny, nz);
			} else {
				// Piece-local positions for the cached buffer; the draw supplies the offset.
				buffer.addVertex(v[o], v[o + 1], v[o + 2])
						.setColor(r, g, b, a)
						.setUv(v[o + 3], v[o + 4])
						.setOverlay(OverlayTexture.NO_OVERLAY)
						.setLight(light)
						.setNormal(nx, ny, nz);
			}
		}
	}

	// ------------------------------------ cached path: static GPU buffers

	/** One piece's draw this frame: ranges plus its camera-relative translation. */
	private record CachedDraw(Piece piece, int[] ranges, float ox, float oy, float oz) {}

	private record CachedSubmit(Matrix4f pose, List<CachedDraw> draws) implements SubmitNode {
		@Override
		public FeatureRendererType<CachedSubmit> featureType() {
			return CACHED;
		}
	}

	static final FeatureRendererType<CachedSubmit> CACHED =
			FeatureRendererType.create("BleachCraft inner world set pieces");

	static void registerRenderer(RegisterFeatureRenderersEvent event) {
		event.register(CACHED, new CachedRenderer());
	}

	/** Pipeline for cached pieces: the entity snippet with alpha cutout, per-face lighting
	 * and culling off. */
	private static final RenderPipeline VANILLA_PIPELINE = RenderPipeline.builder(
					RenderPipelines.ENTITY_SNIPPET)
			.withLocation(Identifier.fromNamespaceAndPath("bleachcraft",
					"pipeline/inner_world_set_piece"))
			.withVertexShader(Identifier.fromNamespaceAndPath("bleachcraft",
					"core/inner_world_set_piece"))
			.withShaderDefine("ALPHA_CUTOUT", 0.1f)
			.withShaderDefine("PER_FACE_LIGHTING")
			.withBindGroupLayout(BindGroupLayouts.SAMPLER1)
			.withCull(false)
			.build();

	/** Draws cached pieces from their static GPU buffers, one draw per quad range. */
	private static final class CachedRenderer implements FeatureRenderer<CachedSubmit> {
		private record Prepared(PreparedRenderType type, GpuBuffer buffer, int[] ranges) {}

		private final List<List<Prepared>> groups = new ArrayList<>();

		@Override
		public void prepareGroup(FeatureFrameContext context, List<CachedSubmit> submits, boolean sorted) {
			List<Prepared> out = new ArrayList<>();
			RenderType type = solidType();
			// The entity format draws through the own pipeline with a per-draw transform;
			// other formats go through their type with the model-view stack.
			boolean vanilla = type.format() == DefaultVertexFormat.ENTITY;
			PreparedRenderType base = vanilla ? type.prepare() : null;
			Matrix4fStack modelView = RenderSystem.getModelViewStack();
			for (CachedSubmit submit : submits) {
				for (CachedDraw d : submit.draws()) {
					GpuBuffer buffer = d.piece().gpu;
					if (buffer == null || buffer.isClosed()) continue;
					if (vanilla) {
						// Own transform uniform: model-view times the submit pose, offset per piece.
						GpuBufferSlice transforms = RenderSystem.getDynamicUniforms().writeTransform(
								RenderSystem.getModelViewMatrixCopy().mul(submit.pose()),
								new Vector4f(1, 1, 1, 1),
								new Vector3f(d.ox(), d.oy(), d.oz()),
								new Matrix4f());
						out.add(new Prepared(new PreparedRenderType(
								VANILLA_PIPELINE,
								base.outputTarget(), transforms, base.scissorState(), base.textures()),
								buffer, d.ranges()));
						continue;
					}
					modelView.pushMatrix();
					try {
						modelView.mul(submit.pose()).translate(d.ox(), d.oy(), d.oz());
						out.add(new Prepared(type.prepare(), buffer, d.ranges()));
					} finally {
						modelView.popMatrix();
					}
				}
			}
			groups.add(out);
		}

		@Override
		public void executeGroup(FeatureFrameContext context, int group, List<CachedSubmit> submits,
				boolean sorted) {
			// Without a prepared list there is nothing to draw.
			if (group >= groups.size()) return;
			RenderSystem.AutoStorageIndexBuffer indices = RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
			for (Prepared p : groups.get(group)) {
				if (p.buffer().isClosed()) continue;
				int[] ranges = p.ranges();
				for (int r = 0; r < ranges.length; r += 2) {
					// Each quad is six sequential indices (two triangles), and its first vertex is
					// ranges[r] * 4.
					int count = ranges[r + 1] * 6;
					GpuBuffer index = indices.getBuffer(count);
					p.type().drawFromBuffer(p.buffer(), index, indices.type(), ranges[r] * 4, 0, count);
				}
			}
		}

		@Override
		public void finishExecute(FeatureFrameContext context) {
			// The prepared lists are per frame and indexed by group.
			groups.clear();
		}
	}

	private static long lastNanos;
	static long gpuBytes;
	static int lastCachedPieces;
	static int lastImmediatePieces;
	/** GPU buffers are kept only for this arena. */
	private static PlacedArena gpuArena;

	/** Set after the first failed upload, so the failure is logged once. */
	private static boolean uploadWarned;

	/** Builds one piece's static GPU buffer in the given format. A failing upload leaves
	 * that piece on the immediate path. */
	private static void upload(Piece p, VertexFormat format) {
		freeGpu(p);
		if (p.quads == 0) return;
		resetIrisCapture();
		// Four vertices per quad, each of the format's vertex size.
		try (ByteBufferBuilder heap = new ByteBufferBuilder(p.quads * 4 * format.getVertexSize())) {
			BufferBuilder builder = new BufferBuilder(heap, PrimitiveTopology.QUADS, format);
			// Alpha is fixed at 255 and positions are piece-local; the draw supplies fade and
			// offset.
			for (int q = 0; q < p.quads; q++) emit(p, q, 255, builder, null, 0, 0, 0);
			try (MeshData mesh = builder.build()) {
				if (mesh == null) return;
				ByteBuffer data = mesh.vertexBuffer();
				p.gpuBytes = data.remaining();
				p.gpu = RenderSystem.getDevice()
						.createBuffer(() -> "BleachCraft inner world set piece", 32, data);
				p.gpuFormat = format;
				gpuBytes += p.gpuBytes;
			}
		} catch (RuntimeException failure) {
			freeGpu(p);
			// Marking the format stops submit from retrying every frame.
			p.gpuFormat = format; // never retry a piece that cannot upload
			if (!uploadWarned) {
				uploadWarned = true;
				LogUtils.getLogger().warn(
						"BleachCraft set piece buffer upload failed; drawing it per frame", failure);
			}
		}
	}

	private static void freeGpu(Piece p) {
		if (p.gpu != null) {
			p.gpu.close();
			// gpuBytes is a running total across all pieces, so each close must subtract what its
			// upload added.
			gpuBytes -= p.gpuBytes;
		}
		p.gpu = null;
		p.gpuFormat = null;
		p.gpuBytes = 0L;
	}

	/** Iris's captured entity, block entity and item ids, reset to 0 before an upload.
	 * Looked up by reflection, so Iris stays optional. */
	private static Method[] irisCapture;
	private static Object irisCaptureState;

	private static void resetIrisCapture() {
		if (irisCapture == null) {
			try {
				Class<?> c = Class.forName("net.irisshaders.iris.uniforms.CapturedRenderingState");
				irisCaptureState = c.getField("INSTANCE").get(null);
				irisCapture = new Method[] {
					c.getMethod("setCurrentEntity", int.class),
					c.getMethod("setCurrentBlockEntity", int.class),
					c.getMethod("setCurrentRenderedItem", int.class),
				};
			} catch (ReflectiveOperationException | LinkageError absent) {
				// An empty array records that Iris is absent, so the lookup runs only once.
				irisCapture = new Method[0];
			}
		}
		for (Method m : irisCapture) {
			try { m.invoke(irisCaptureState, 0); } catch (ReflectiveOperationException ignored) {}
		}
	}

	/**
	 * Only the carrier cache is reset; pieces and GPU buffers are left alone.
	 */
	public static void forgetLevel() {
		chestEntities.clear();
		chestLevel = null;
		chestArena = null;
		chestTick = Long.MIN_VALUE;
	}
}
