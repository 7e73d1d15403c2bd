/*
 * Renders the fixed set pieces of the inner-world arena under the camera as custom geometry, in
 * two stages each frame. extract() finds the arena at the camera, builds a Piece per set piece of
 * that arena's plan once, eases each piece's alpha toward full or FADE_ALPHA, bakes visible pieces
 * into flat vertex arrays, and stores the drawable pieces with their alphas in the level render
 * state under FRAME. submit() reads that Frame back, splits pieces into opaque and faded batches,
 * and draw() emits camera-relative vertices. Piece lists and model quads are cached until the
 * client level changes; nearby living entities are cached per game tick.
 */
package net.mcreator.bleachcraft.client.inner;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.mcreator.bleachcraft.world.inner.InnerWorldArenaLocator;
import net.mcreator.bleachcraft.world.inner.PlacedArena;
import net.mcreator.bleachcraft.world.inner.arena.ArenaPlan;
import net.mcreator.bleachcraft.world.inner.arena.ArenaPlans;
import net.mcreator.bleachcraft.world.inner.arena.InnerWorldArena;
import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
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
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;

/**
 * Draws the set pieces of the inner-world arena around the camera as custom
 * geometry. Each piece is baked once from the resolved block models, a few
 * pieces per frame, and fades out while it is near the camera or stands
 * between the camera and a nearby living entity.
 */
public final class SetPieceLayer {
	/** The alpha a piece fades to while it blocks the view. */
	static final float FADE_ALPHA = 0.22F;

	/** Beyond this, pieces are neither baked nor drawn. */
	private static final double MAX_DISTANCE = 192.0D;

	/** Pieces baked per frame at most, so bakes spread over several frames. */
	private static final int BAKES_PER_FRAME = 4;

	/** Shade per baked face, in the renderer's face order: down, up, north, south, west, east. */
	private static final float[] SHADE = { 0.5F, 1.0F, 0.8F, 0.8F, 0.6F, 0.6F };

	/**
	 * One set piece placed in a specific arena; its geometry stays null until bake() fills it, and
	 * alpha persists across frames so fades are continuous.
	 */
	private static final class Piece {
		final PlacedArena arena;
		final ArenaPlan.SetPiece source;
		/** Packed voxel positions relative to the arena origin, for occupancy tests. */
		final LongOpenHashSet voxels = new LongOpenHashSet();
		/** World bounds of the piece. */
		final AABB box;

		// Baked geometry: five floats a vertex (position, uv), four vertices a
		// quad; colour, light and normal are stored per quad.
		float[] verts;
		/**
		 * Per-quad RGB already multiplied by the face shade, so draw() only adds alpha.
		 */
		int[] colors;
		/**
		 * Per-quad packed block and sky light, sampled once at bake time.
		 */
		int[] lights;
		/**
		 * Three floats per quad, taken from the quad's face direction.
		 */
		float[] normals;
		/**
		 * Number of baked quads; zero means the piece was baked but has nothing to draw.
		 */
		int quads;
		float alpha = 1F;

		Piece(PlacedArena arena, ArenaPlan.SetPiece source) {
			this.arena = arena;
			this.source = source;
			int[] xyz = source.xyz();
			for (int i = 0; i < source.size(); i++) {
				voxels.add(key(xyz[i * 3], xyz[i * 3 + 1], xyz[i * 3 + 2]));
			}
			// Set-piece y coordinates are relative to height 72, the same base used by near(),
			// hits(), bake() and draw().
			int y0 = 72;
			this.box = new AABB(
					arena.centerX() + source.minX(), y0 + source.minY(), arena.centerZ() + source.minZ(),
					arena.centerX() + source.maxX() + 1.0D, y0 + source.maxY() + 1.0D,
					arena.centerZ() + source.maxZ() + 1.0D);
		}
	}

	/**
	 * Pieces keyed by arena, built once per arena and kept until clear().
	 */
	private static final Map<PlacedArena, List<Piece>> PIECES = new HashMap<>();
	/**
	 * Identity-keyed, since block states are compared as instances; every value holds seven lists,
	 * see quads().
	 */
	private static final Map<BlockState, List<BakedQuad>[]> QUADS = new IdentityHashMap<>();
	private static ClientLevel activeLevel;
	/**
	 * Zero marks the first frame, which makes extract() use a one-second step.
	 */
	private static long lastNanos;

	private SetPieceLayer() {
	}

	static void clear() {
		PIECES.clear();
		QUADS.clear();
		activeLevel = null;
	}

	/**
	 * Packs three coordinates into 12-bit fields (z shifted 12, x shifted 24, y in the low bits),
	 * unique while each lies in -2048..2047; for x=1, y=0, z=-1 this is
	 * (2049<<24)|(2047<<12)|2048.
	 */
	private static long key(int x, int y, int z) {
		return ((long) (x + 2048) << 24) | ((long) (z + 2048) << 12) | (y + 2048);
	}

	/** Updates the fade alphas, bakes visible pieces and stores the draw list in the render state. */
	static void extract(ExtractLevelRenderStateEvent event) {
		// Cleared first so that every early return below leaves no frame for submit() to draw.
		event.getRenderState().setRenderData(FRAME, null);
		ClientLevel level = event.getLevel();
		// A new level invalidates all cached pieces and quads, which belong to the previous
		// level's arenas.
		if (level != activeLevel) {
			clear();
			activeLevel = level;
		}
		if (level == null) {
			return;
		}
		Minecraft mc = Minecraft.getInstance();
		Vec3 cam = mc.gameRenderer.mainCamera().position();
		PlacedArena arena = InnerWorldArenaLocator.at(level, cam.x, cam.z);
		InnerWorldArena world = arena == null ? null : arena.arena();
		if (world == null) {
			return;
		}
		List<Piece> pieces = PIECES.computeIfAbsent(arena, a -> {
			List<Piece> list = new ArrayList<>();
			for (ArenaPlan.SetPiece sp : ArenaPlans.get(world).setPieces()) {
				list.add(new Piece(a, sp));
			}
			return list;
		});
		if (pieces.isEmpty()) {
			return;
		}

		long nanos = System.nanoTime();
		// The step is capped at one second so a long stall cannot overshoot the target.
		float dt = lastNanos == 0L ? 1F : Math.min(1F, (nanos - lastNanos) / 1.0E9F);
		lastNanos = nanos;
		float partial = event.getDeltaTracker().getGameTimeDeltaPartialTick(false);
		List<Vec3> chests = chests(mc, arena, partial);
		// Spectators never get fading, so every piece stays opaque for them.
		boolean spectatorOrbit = mc.player != null && mc.player.isSpectator();

		List<Piece> drawn = new ArrayList<>();
		// Sized for all pieces but filled only for drawn ones; index i matches drawn.get(i), so
		// submit() reads the alphas captured here.
		float[] alphas = new float[pieces.size()];
		int n = 0;
		int bakes = 0;
		for (Piece p : pieces) {
			float target = 1F;
			if (!spectatorOrbit
					&& (near(p, cam) || chests.stream().anyMatch(c -> hits(p, cam, c)))) {
				target = FADE_ALPHA;
			}
			// Frame-rate-independent approach: close by elapsed real time.
			p.alpha += (target - p.alpha) * Math.min(1F, dt * 6F);
			// Snaps the last thousandth so the alpha reaches exactly 1 and the piece returns to
			// the opaque batch; at 60 fps the factor is 0.1, so one step from 1 toward 0.22 gives
			// 0.922.
			if (Math.abs(p.alpha - target) < 0.001F) {
				p.alpha = target;
			}

			// Alpha is updated before these culling checks, so pieces keep fading while out of
			// range or off screen.
			if (p.box.distanceToSqr(cam) > MAX_DISTANCE * MAX_DISTANCE) {
				continue;
			}
			// Only pieces in the frustum are baked and drawn; bakes are capped per frame.
			if (!event.getFrustum().isVisible(p.box)) {
				continue;
			}
			if (p.verts == null) {
				// Pieces beyond the cap are skipped this frame and retried on the next one, since
				// verts is still null.
				if (bakes >= BAKES_PER_FRAME) {
					continue;
				}
				bake(level, p);
				bakes++;
			}
			// A baked piece with no quads keeps non-null verts and so is never baked again.
			if (p.quads == 0) {
				continue;
			}
			drawn.add(p);
			alphas[n++] = p.alpha;
		}
		if (!drawn.isEmpty()) {
			event.getRenderState().setRenderData(FRAME,
					new Frame(drawn, alphas));
		}
	}

	/** Chest-height points of up to six living entities near the arena, cached per tick. */
	private static List<Vec3> chests(Minecraft mc, PlacedArena arena, float partial) {
		// The entity list is rebuilt only when the game tick, level or arena changes; within a
		// tick only positions are re-interpolated.
		long tick = mc.level.getGameTime();
		if (tick != chestTick || chestLevel != mc.level || !arena.equals(chestArena)) {
			chestTick = tick;
			chestLevel = mc.level;
			chestArena = arena;
			chestEntities.clear();
			int r = 64;
			// A box reaching 64 blocks each way around the arena centre, from height 68 to 255.
			AABB box = new AABB(arena.centerX() - r, 68, arena.centerZ() - r,
					arena.centerX() + r, 255, arena.centerZ() + r);
			for (Entity e : mc.level.getEntitiesOfClass(
					LivingEntity.class, box,
					e -> e.isAlive() && !e.isSpectator())) {
				if (chestEntities.size() >= 6) {
					break;
				}
				chestEntities.add(e);
			}
		}
		List<Vec3> out = new ArrayList<>(chestEntities.size());
		for (Entity e : chestEntities) {
			// Entities removed since the list was built are skipped rather than forcing a rebuild.
			if (e.isRemoved()) {
				continue;
			}
			// Chest height is 0.65 of the bounding-box height, capped at 1.2; a 1.8-tall entity
			// gives 1.17.
			out.add(e.getPosition(partial).add(0, Math.min(1.2D, e.getBbHeight() * 0.65D), 0));
		}
		return out;
	}

	/**
	 * Long.MIN_VALUE makes the first chests() call rebuild the list.
	 */
	private static long chestTick = Long.MIN_VALUE;
	private static Object chestLevel;
	private static PlacedArena chestArena;
	private static final List<Entity> chestEntities = new ArrayList<>();

	/**
	 * True when any voxel of the piece lies in the 3x3x3 block cube around the camera's block.
	 */
	private static boolean near(Piece p, Vec3 c) {
		int bx = (int) Math.floor(c.x) - p.arena.centerX();
		int by = (int) Math.floor(c.y) - 72;
		int bz = (int) Math.floor(c.z) - p.arena.centerZ();
		for (int dx = -1; dx <= 1; dx++) {
			for (int dy = -1; dy <= 1; dy++) {
				for (int dz = -1; dz <= 1; dz++) {
					if (p.voxels.contains(key(bx + dx, by + dy, bz + dz))) {
						return true;
					}
				}
			}
		}
		return false;
	}

	private static boolean hits(Piece p, Vec3 a, Vec3 b) {
		Vec3 d = b.subtract(a);
		double len = d.length();
		// Segments of near-zero length never hit; otherwise the march runs only when the segment
		// touches the piece box grown by half a block, or the camera is inside the box.
		if (len < 1.0E-6 || p.box.inflate(0.5D).clip(a, b).isEmpty() && !p.box.contains(a)) {
			return false;
		}
		// March along the camera-to-entity segment on the voxel grid: cheap and
		// exact enough at block scale.
		Vec3 dir = d.scale(1.0D / len);
		// Samples start and end 0.6 from each endpoint, so the camera's and the entity's own
		// blocks are not counted; a 2-block segment samples at 0.6 and 1.05.
		for (double t = 0.6D; t < len - 0.6D; t += 0.45D) {
			Vec3 q = a.add(dir.scale(t));
			int vx = (int) Math.floor(q.x) - p.arena.centerX();
			int vy = (int) Math.floor(q.y) - 72;
			int vz = (int) Math.floor(q.z) - p.arena.centerZ();
			if (p.voxels.contains(key(vx, vy, vz))) {
				return true;
			}
		}
		return false;
	}

	/** Model quads per culling face, with the unculled ones at index 6. */
	private static List<BakedQuad>[] quads(BlockState state) {
		// Entries 0 to 5 follow Direction.get3DDataValue and are culled per face in bake(); entry
		// 6 holds quads with no cull face and is always drawn.
		return QUADS.computeIfAbsent(state, s -> {
			@SuppressWarnings("unchecked")
			List<BakedQuad>[] byFace = new List[7];
			for (int i = 0; i < 7; i++) {
				byFace[i] = new ArrayList<>();
			}
			try {
				BlockStateModel model =
						Minecraft.getInstance().getModelManager()
								.getBlockStateModelSet().get(s);
				List<BlockStateModelPart> parts =
						new ArrayList<>();
				// A fixed seed makes the same model variant be chosen every time a state is
				// resolved.
				model.collectParts(RandomSource.create(42L), parts);
				for (BlockStateModelPart part : parts) {
					for (Direction d : Direction.values()) {
						byFace[d.get3DDataValue()].addAll(part.getQuads(d));
					}
					byFace[6].addAll(part.getQuads(null));
				}
			} catch (RuntimeException ignored) {
				// Unbakeable state: the block renders without quads.
			}
			return byFace;
		});
	}

	/** A face is hidden behind a solid-rendering neighbour. */
	private static boolean hidden(BlockState self, BlockState other) {
		// Only neighbours inside the same piece are checked; a null neighbour means an exposed
		// face.
		if (other == null) {
			return false;
		}
		if (other.isSolidRender()) {
			return true;
		}
		// Touching leaves hide their shared faces.
		return self.getBlock() instanceof LeavesBlock
				&& other.getBlock() instanceof LeavesBlock;
	}

	private static void bake(ClientLevel level, Piece p) {
		ArenaPlan.SetPiece sp = p.source;
		int[] xyz = sp.xyz();
		Map<Long, BlockState> at = new HashMap<>(sp.size() * 2);
		for (int i = 0; i < sp.size(); i++) {
			at.put(key(xyz[i * 3], xyz[i * 3 + 1], xyz[i * 3 + 2]), sp.states()[i]);
		}

		List<float[]> verts = new ArrayList<>();
		List<int[]> meta = new ArrayList<>(); // colour, light, faceIndex
		BlockColors colors = Minecraft.getInstance().getBlockColors();
		BlockPos.MutableBlockPos world = new BlockPos.MutableBlockPos();
		for (int i = 0; i < sp.size(); i++) {
			int x = xyz[i * 3];
			int y = xyz[i * 3 + 1];
			int z = xyz[i * 3 + 2];
			BlockState state = sp.states()[i];
			world.set(p.arena.centerX() + x, 72 + y,
					p.arena.centerZ() + z);
			int tint = 0xFFFFFF;
			// Tint source index 0 is sampled once per block and applied to every quad with a tint
			// index.
			BlockTintSource source = colors.getTintSource(state, 0);
			if (source != null) {
				try {
					tint = source.colorInWorld(state, level, world) & 0xFFFFFF;
				} catch (RuntimeException ignored) {
					// If the world-aware colour throws, the position-free colour of the state is
					// used instead.
					tint = source.color(state) & 0xFFFFFF;
				}
			}
			int sky = level.getBrightness(LightLayer.SKY, world);
			// Block light is raised to the block's own emission so glowing blocks stay lit.
			int block = Math.max(level.getBrightness(LightLayer.BLOCK, world),
					state.getLightEmission());
			int light = LightCoordsUtil.pack(block,
					level.hasChunkAt(world) ? sky : 15);

			List<BakedQuad>[] byFace = quads(state);
			for (int f = 0; f < 7; f++) {
				if (f < 6) {
					Direction d = Direction.from3DDataValue(f);
					if (hidden(state, at.get(key(x + d.getStepX(), y + d.getStepY(), z + d.getStepZ())))) {
						continue;
					}
				}
				for (BakedQuad quad : byFace[f]) {
					float[] v = new float[4 * 5];
					for (int c = 0; c < 4; c++) {
						v[c * 5] = x + quad.position(c).x();
						v[c * 5 + 1] = y + quad.position(c).y();
						v[c * 5 + 2] = z + quad.position(c).z();
						v[c * 5 + 3] = UVPair.unpackU(
								quad.packedUV(c));
						v[c * 5 + 4] = UVPair.unpackV(
								quad.packedUV(c));
					}
					// A shaded north face tinted 0x80C060 gets 0.8 of each channel: 102, 153, 76.
					float sh = quad.materialInfo().shade()
							? SHADE[quad.direction().get3DDataValue()] : 1F;
					int rgb = quad.materialInfo().tintIndex() >= 0 ? tint : 0xFFFFFF;
					int r = Math.min(255, (int) (((rgb >> 16) & 0xFF) * sh));
					int g = Math.min(255, (int) (((rgb >> 8) & 0xFF) * sh));
					int b = Math.min(255, (int) ((rgb & 0xFF) * sh));
					verts.add(v);
					meta.add(new int[] { (r << 16) | (g << 8) | b, light,
							quad.direction().get3DDataValue() });
				}
			}
		}

		int n = verts.size();
		// Quads are flattened to 20 floats each: four vertices of x, y, z, u, v relative to the
		// arena origin.
		p.verts = new float[n * 20];
		p.colors = new int[n];
		p.lights = new int[n];
		p.normals = new float[n * 3];
		for (int q = 0; q < n; q++) {
			System.arraycopy(verts.get(q), 0, p.verts, q * 20, 20);
			int[] m = meta.get(q);
			p.colors[q] = m[0];
			p.lights[q] = m[1];
			Direction d = Direction.from3DDataValue(m[2]);
			p.normals[q * 3] = d.getStepX();
			p.normals[q * 3 + 1] = d.getStepY();
			p.normals[q * 3 + 2] = d.getStepZ();
		}
		p.quads = n;
	}

	/** Submits the frame's pieces as custom geometry. */
	static void submit(SubmitCustomGeometryEvent event) {
		// Null when extract() returned early or no piece qualified, so nothing is submitted.
		Frame frame = event.getLevelRenderState().getRenderData(FRAME);
		if (frame == null) {
			return;
		}
		PoseStack stack = event.getPoseStack();
		Vec3 camera = event.getLevelRenderState().cameraRenderState.pos;
		// Fully opaque pieces use the cutout entity render type, faded ones the
		// translucent one.
		List<Integer> solid = new ArrayList<>();
		List<Integer> faded = new ArrayList<>();
		for (int i = 0; i < frame.pieces().size(); i++) {
			(frame.alphas()[i] >= 0.995F ? solid : faded).add(i);
		}
		if (!solid.isEmpty()) {
			event.getSubmitNodeCollector().submitCustomGeometry(stack, RenderTypes.entityCutout(TextureAtlas.LOCATION_BLOCKS),
					(pose, buffer) -> draw(pose, buffer, frame, solid, camera));
		}
		if (!faded.isEmpty()) {
			event.getSubmitNodeCollector().submitCustomGeometry(stack, RenderTypes.entityTranslucent(TextureAtlas.LOCATION_BLOCKS),
					(pose, buffer) -> draw(pose, buffer, frame, faded, camera));
		}
	}

	private static void draw(PoseStack.Pose pose,
			VertexConsumer buffer, Frame frame, List<Integer> which,
			Vec3 camera) {
		for (int index : which) {
			Piece p = frame.pieces().get(index);
			// Alpha 0.22 becomes round(56.1) = 56.
			int a = Math.round(frame.alphas()[index] * 255F);
			// Vertices are stored relative to the arena origin at height 72, so adding this
			// camera-relative offset places them in view space.
			float ox = (float) (p.arena.centerX() - camera.x);
			float oy = (float) (72.0D - camera.y);
			float oz = (float) (p.arena.centerZ() - camera.z);
			float[] v = p.verts;
			for (int q = 0; q < p.quads; q++) {
				int rgb = p.colors[q];
				int light = p.lights[q];
				int r = (rgb >> 16) & 0xFF;
				int g = (rgb >> 8) & 0xFF;
				int b = rgb & 0xFF;
				float nx = p.normals[q * 3];
				float ny = p.normals[q * 3 + 1];
				float nz = p.normals[q * 3 + 2];
				for (int c = 0; c < 4; c++) {
					int o = q * 20 + c * 5;
					buffer.addVertex(pose, ox + v[o], oy + v[o + 1], oz + v[o + 2])
							.setColor(r, g, b, a)
							.setUv(v[o + 3], v[o + 4])
							.setOverlay(OverlayTexture.NO_OVERLAY)
							.setLight(light)
							.setNormal(pose, nx, ny, nz);
				}
			}
		}
	}

	/** One frame's pieces with their alphas. */
	private record Frame(
			List<Piece> pieces, float[] alphas) {
	}

	/**
	 * Hands the Frame from extract() to submit() through the level render state.
	 */
	private static final ContextKey<Frame> FRAME = new ContextKey<>(
			Identifier.fromNamespaceAndPath("bleachcraft",
					"inner_world_set_pieces"));

	/**
	 * Resets only the per-tick entity cache; pieces and quads are dropped by clear().
	 */
	public static void forgetLevel() {
		chestEntities.clear();
		chestLevel = null;
		chestArena = null;
		chestTick = Long.MIN_VALUE;
	}
}
