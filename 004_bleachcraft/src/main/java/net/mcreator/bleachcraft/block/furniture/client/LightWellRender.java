package net.mcreator.bleachcraft.block.furniture.client;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.lang.reflect.Method;

import net.mcreator.bleachcraft.block.furniture.FurnitureBlockFactory;
import net.mcreator.bleachcraft.block.furniture.FxBlock;
import net.mcreator.bleachcraft.block.furniture.LightWellBlock;
import net.mcreator.bleachcraft.block.furniture.SkyBlock;
import net.mcreator.bleachcraft.block.furniture.SpecialBlock;
import net.mcreator.bleachcraft.blocks.mixin.RenderTypeInvoker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Draws sky plates, night FX plates, light well faces and FX block faces through a custom pipeline
 * that samples a mask texture.
 *
 * <p>Each light well near the camera writes one texel of the mask: green carries its depth, red the
 * faces it shows. The camera's block position is stored in row 1024 so the shader can place texels.
 */
public final class LightWellRender {

	/** Texture id of the mask sampled by the ln_special shader. */
	private static final Identifier MASK = FurnitureBlockFactory.id("ln_wells_mask");

	/**
	 * Mask texels are addressed by block coordinates modulo BOX. HALF keeps wells within 63 blocks
	 * of the camera, so no two of them share a texel.
	 */
	private static final int BOX = 128, HALF = 64;
	/**
	 * The mask is rebuilt once the camera is more than MOVE blocks from its origin on any axis.
	 */
	private static final int MOVE = 16;
	/**
	 * W holds 16 slices of BOX texels. Rows 0 to 1023 hold 8 bands of BOX rows, and the rows from
	 * 1024 on carry the origin.
	 */
	private static final int W = 2048, H = 1032;
	/**
	 * While the camera stays near its origin, cell changes rebuild the mask at most once per 100
	 * ms.
	 */
	private static final long REBUILD_NANOS = 100_000_000L;

	private static final RenderPipeline PIPELINE = RenderPipeline.builder()
		.withBindGroupLayout(BindGroupLayouts.GLOBALS)
		.withBindGroupLayout(BindGroupLayouts.MATRICES_PROJECTION)
		.withBindGroupLayout(BindGroupLayouts.FOG)
		.withBindGroupLayout(BindGroupLayouts.SAMPLER0)
		.withLocation(FurnitureBlockFactory.id("pipeline/ln_special"))
		.withVertexShader(FurnitureBlockFactory.id("core/ln_special"))
		.withFragmentShader(FurnitureBlockFactory.id("core/ln_special"))
		.withVertexBinding(0, DefaultVertexFormat.POSITION_COLOR)
		.withPrimitiveTopology(PrimitiveTopology.QUADS)
		.withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, true, 1f, 10f))
		.withCull(false)
		.build();

	/** The same, blended and without depth writes, for the translucent FX blocks. */
	private static final RenderPipeline GLASS = RenderPipeline.builder()
		.withBindGroupLayout(BindGroupLayouts.GLOBALS)
		.withBindGroupLayout(BindGroupLayouts.MATRICES_PROJECTION)
		.withBindGroupLayout(BindGroupLayouts.FOG)
		.withBindGroupLayout(BindGroupLayouts.SAMPLER0)
		.withLocation(FurnitureBlockFactory.id("pipeline/ln_special_glass"))
		.withVertexShader(FurnitureBlockFactory.id("core/ln_special"))
		.withFragmentShader(FurnitureBlockFactory.id("core/ln_special"))
		.withVertexBinding(0, DefaultVertexFormat.POSITION_COLOR)
		.withPrimitiveTopology(PrimitiveTopology.QUADS)
		.withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false, 1f, 10f))
		.withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
		.withCull(false)
		.build();

	private static @Nullable RenderType type;
	private static @Nullable RenderType glassType;
	private static @Nullable DynamicTexture mask;

	/** The texels we wrote, so a rebuild clears them rather than the whole texture. */
	private static final IntArrayList written = new IntArrayList();
	/** The camera block the mask was built around; null until first built. */
	private static @Nullable BlockPos origin;
	private static int builtVersion = -1;
	private static long builtAt;

	private static boolean irisChecked;
	/** Iris's isShaderPackInUse, found by reflection; null when Iris is absent. */
	private static @Nullable Method irisInUse;

	private static @Nullable Object iris;

	private LightWellRender() {
	}

	/**
	 * Submits the plates and FX faces near the camera, opaque first and blended second. Under an
	 * active shader pack the drawing is handed to AnyPackRender instead.
	 */
	public static void submit(SubmitNodeCollector collector, PoseStack pose) {
		var mc = Minecraft.getInstance();
		var level = mc.level;
		SpecialCells.level(level);
		var pack = shaderPack();
		/// Turning a pack on or off changes how the blocks mesh, so every chunk is rebuilt.
		if (pack != net.mcreator.bleachcraft.block.furniture.FxBlock.shaderPack) {
			net.mcreator.bleachcraft.block.furniture.FxBlock.shaderPack = pack;
			mc.levelExtractor.allChanged();
		}
		// The shader-pack check runs before this return, so a toggle is noticed even with no level
		// or no special cells.
		if (level == null || SpecialCells.isEmpty())
			return;
		if (pack) {
			AnyPackRender.submit(collector, pose, level);
			return;
		}

		var cam = mc.gameRenderer.mainCamera();
		var at = BlockPos.containing(cam.position());
		// refresh and gather both build around the current camera block but keep separate anchors:
		// origin for the mask, gAt for the quads.
		refresh(level, at);
		// One chunk past the render distance.
		gather(level, at, mc.options.getEffectiveRenderDistance() + 1);

		var eye = cam.position();
		// Quad offsets are relative to gAt, the block at the last gather. Translating by the
		// current block would shift the geometry whenever the camera moves inside a chunk.
		var inside = gAt;
		pose.pushPose();
		pose.translate(inside.getX() - eye.x, inside.getY() - eye.y, inside.getZ() - eye.z);
		// Two submits, opaque first and blended second. Plate and well quads go only into the
		// opaque one.
		for (var blend : new boolean[]{false, true}) {
			collector
				.submitCustomGeometry(pose, blend ? glassType() : type(), (p, out) -> {
					if (!blend) {
						var q = quads.elements();
						// The stride of 10 follows the field order written by add: x, y, z, face,
						// w, h, r, g, b, a.
						for (var i = 0; i < quads.size(); i += 10)
							quad(p, out, q[i], q[i + 1], q[i + 2], SpecialBlock.SIDES.get(q[i + 3]),
								q[i + 4], q[i + 5], q[i + 6], q[i + 7], q[i + 8], q[i + 9]);
					}
					// FX blocks ride the same submit; their faces are emitted here, in the pass
					// matching whether they are blended.
					var cell = new BlockPos.MutableBlockPos();
					for (var i = 0; i < fxCells.size(); i++) {
						cell.set(fxCells.getLong(i));
						// The state is read again at draw time, so a cell that is no longer an
						// FxBlock draws nothing.
						var st = level.getBlockState(cell);
						var fblock = st.getBlock();
						if (fblock instanceof FxBlock fx && fx.fx().blended() == blend)
							FxRender
								.faces(
									level, cell, st, fx, p, out,
									cell.getX() - inside.getX(), cell.getY() - inside.getY(), cell.getZ() - inside.getZ()
								);
					}
				}
				);
		}
		pose.popPose();
	}

	private static final IntArrayList quads = new IntArrayList();
	private static final LongArrayList fxCells = new LongArrayList();
	private static @Nullable ClientLevel gLevel;
	private static int gVersion = -1, gCx, gCy, gCz, gReach;
	private static BlockPos gAt = BlockPos.ZERO;

	/**
	 * Collects the frame's quads and FX cells, recomputed only when the cells changed, the level
	 * changed, the reach changed or the camera crossed a chunk.
	 */
	private static void gather(ClientLevel level, BlockPos at, int reach) {
		// The arithmetic shift floors, so block -1 falls in chunk -1 rather than 0.
		var cx = at.getX() >> 4;
		var cy = at.getY() >> 4;
		var cz = at.getZ() >> 4;
		// Any change in these keys rebuilds the lists; otherwise the frame reuses them.
		if (level == gLevel && SpecialCells.version() == gVersion
			&& cx == gCx && cy == gCy && cz == gCz && reach == gReach)
			return;
		gLevel = level;
		gVersion = SpecialCells.version();
		gCx = cx;
		gCy = cy;
		gCz = cz;
		gReach = reach;
		gAt = at;

		/// Cells further in height from the camera's chunk than the horizontal reach are skipped.
		long range = reach * 16L;
		// mid is the centre of the camera's section. With cy 4 it is 72, and a reach of 13 gives a
		// range of 208, keeping y from -136 to 280.
		int mid = cy * 16 + 8;
		quads.clear();
		fxCells.clear();
		var plates = new Plates();
		var cell = new BlockPos.MutableBlockPos();
		SpecialCells.forEachNear(cx, cz, reach, key -> {
			cell.set(key);
			if (Math.abs(cell.getY() - mid) > range)
				return;
			var state = level.getBlockState(cell);
			/// Plate variant: sky blocks by time, night FX as 3, anything else none.
			var s = state.getBlock() instanceof SkyBlock
				? 1 + state.getValue(SkyBlock.TIME)
				: state.getBlock() instanceof FxBlock fx && fx.fx() == FxBlock.Fx.NIGHT ? 3 : -1;
			// s is -1 for blocks without plates; every plate variant is at least 1.
			if (s > 0) {
				var bits = SpecialBlock.mask(state);
				var light = state.getValue(SpecialBlock.LIGHT);
				for (var f = 0; f < 6; f++)
					if ((bits >> f & 1) == 1 && shows(level, cell, state, f))
						plates.add(cell.getX(), cell.getY(), cell.getZ(), f, s, light);
			}
			else if (state.getBlock() instanceof FxBlock) {
				/// Their vertices are written at render time; this list is all we keep.
				fxCells.add(key);
			}
			else if (state.getBlock() instanceof LightWellBlock) {
				wellFaces(level, cell, state, at);
			}
		});

		// Plates carry blue = variant * 8 + face, which is at least 8, while well faces carry blue
		// = face, below 8. For example, night variant 3 on face 2 gives 26.
		for (var pl : plates.build()) {
			add(pl.x() - at.getX(), pl.y() - at.getY(), pl.z() - at.getZ(), pl.f(), pl.w(), pl.h(),
				0, pl.light(), pl.variant() * 8 + pl.f(), 128);
		}
	}

	/**
	 * A well's faces, one quad per shown face, with alpha flagging which neighbours along the
	 * face's axes are wells showing the same face.
	 */
	private static void wellFaces(ClientLevel level, BlockPos pos, BlockState state, BlockPos at) {
		var bits = SpecialBlock.mask(state);
		var depth = state.getValue(LightWellBlock.DEPTH);
		var light = state.getValue(SpecialBlock.LIGHT);
		for (var f = 0; f < 6; f++) {
			if ((bits >> f & 1) == 0 || !shows(level, pos, state, f))
				continue;
			// The near bits are 1 for a matching well at -u, 2 at +u, 4 at -v and 8 at +v.
			var u = axisU(f).getUnitVec3i();
			var v = axisV(f).getUnitVec3i();
			var near = 0;
			if (wellWith(level, pos.offset(-u.getX(), -u.getY(), -u.getZ()), f))
				near |= 1;
			if (wellWith(level, pos.offset(u), f))
				near |= 2;
			if (wellWith(level, pos.offset(-v.getX(), -v.getY(), -v.getZ()), f))
				near |= 4;
			if (wellWith(level, pos.offset(v), f))
				near |= 8;
			// Red is the depth and green the light. With wells at -u and +v, near is 9 and alpha
			// is 0x89; alpha always has 0x80 set.
			add(pos.getX() - at.getX(), pos.getY() - at.getY(), pos.getZ() - at.getZ(), f, 1, 1, depth, light, f, 0x80
				| near);
		}
	}

	/** Whether face {@code f} of the block is visible against its neighbour. */
	private static boolean shows(ClientLevel level, BlockPos pos, BlockState state, int f) {
		var side = SpecialBlock.SIDES.get(f);
		return Block.shouldRenderFace(state, level.getBlockState(pos.relative(side)), side);
	}

	private static void add(int x, int y, int z, int f, int w, int h, int r, int g, int b, int a) {
		quads.add(x);
		quads.add(y);
		quads.add(z);
		quads.add(f);
		quads.add(w);
		quads.add(h);
		quads.add(r);
		quads.add(g);
		quads.add(b);
		quads.add(a);
	}

	private static boolean wellWith(ClientLevel level, BlockPos pos, int face) {
		var s = level.getBlockState(pos);
		// A neighbour counts only through its own mask bit; whether its face is occluded is not
		// checked.
		return s.getBlock() instanceof LightWellBlock && (SpecialBlock.mask(s) >> face & 1) == 1;
	}

	/**
	 * With faces in Direction order (down, up, north, south, west, east), axisU is the axis quad()
	 * stretches by w and axisV the one it stretches by h.
	 */
	static Direction axisU(int face) {
		return face >= 4 ? Direction.SOUTH : Direction.EAST;
	}

	static Direction axisV(int face) {
		return face <= 1 ? Direction.SOUTH : Direction.UP;
	}

	/** Emits one block's quad on the named side. */
	static void quad(
		PoseStack.Pose p, VertexConsumer out, float x, float y, float z, Direction side, int r, int g, int b, int a
	) {
		quad(p, out, x, y, z, side, 1, 1, r, g, b, a);
	}

	/**
	 * Emits a quad on the named side of the block at the corner, spanning {@code w} blocks along
	 * one in-plane axis and {@code h} along the other.
	 */
	static void quad(
		PoseStack.Pose p, VertexConsumer out, float x, float y, float z, Direction side, int w, int h, int r, int g, int b, int a
	) {
		float x0 = x, y0 = y, z0 = z;
		float x1, y1, z1;
		// Culling is off in both pipelines, so the differing vertex orders hide no side.
		switch (side) {
			case DOWN, UP -> {
				x1 = x + w;
				z1 = z + h;
				// x, y, z is the block's minimum corner; the UP, SOUTH and EAST faces lie one
				// block further along their axis.
				var yy = side == Direction.UP ? y + 1 : y0;
				if (side == Direction.DOWN) {
					out.addVertex(p, x0, yy, z0).setColor(r, g, b, a);
					out.addVertex(p, x1, yy, z0).setColor(r, g, b, a);
					out.addVertex(p, x1, yy, z1).setColor(r, g, b, a);
					out.addVertex(p, x0, yy, z1).setColor(r, g, b, a);
				}
				else {
					out.addVertex(p, x0, yy, z0).setColor(r, g, b, a);
					out.addVertex(p, x0, yy, z1).setColor(r, g, b, a);
					out.addVertex(p, x1, yy, z1).setColor(r, g, b, a);
					out.addVertex(p, x1, yy, z0).setColor(r, g, b, a);
				}
			}
			case NORTH, SOUTH -> {
				x1 = x + w;
				y1 = y + h;
				var zz = side == Direction.SOUTH ? z + 1 : z0;
				if (side == Direction.NORTH) {
					out.addVertex(p, x0, y0, zz).setColor(r, g, b, a);
					out.addVertex(p, x0, y1, zz).setColor(r, g, b, a);
					out.addVertex(p, x1, y1, zz).setColor(r, g, b, a);
					out.addVertex(p, x1, y0, zz).setColor(r, g, b, a);
				}
				else {
					out.addVertex(p, x0, y0, zz).setColor(r, g, b, a);
					out.addVertex(p, x1, y0, zz).setColor(r, g, b, a);
					out.addVertex(p, x1, y1, zz).setColor(r, g, b, a);
					out.addVertex(p, x0, y1, zz).setColor(r, g, b, a);
				}
			}
			case WEST, EAST -> {
				z1 = z + w;
				y1 = y + h;
				var xx = side == Direction.EAST ? x + 1 : x0;
				if (side == Direction.WEST) {
					out.addVertex(p, xx, y0, z0).setColor(r, g, b, a);
					out.addVertex(p, xx, y0, z1).setColor(r, g, b, a);
					out.addVertex(p, xx, y1, z1).setColor(r, g, b, a);
					out.addVertex(p, xx, y1, z0).setColor(r, g, b, a);
				}
				else {
					out.addVertex(p, xx, y0, z0).setColor(r, g, b, a);
					out.addVertex(p, xx, y1, z0).setColor(r, g, b, a);
					out.addVertex(p, xx, y1, z1).setColor(r, g, b, a);
					out.addVertex(p, xx, y0, z1).setColor(r, g, b, a);
				}
			}
		}
	}

	private static RenderType type() {
		// Created on first use, then reused every frame.
		if (type == null)
			type = RenderTypeInvoker.bleachcraft$create(
				"bleachcraft_ln_special",
				RenderSetup.builder(PIPELINE).withTexture("Sampler0", MASK).createRenderSetup()
			);
		return type;
	}

	private static RenderType glassType() {
		if (glassType == null)
			glassType = RenderTypeInvoker.bleachcraft$create(
				"bleachcraft_ln_special_glass",
				RenderSetup.builder(GLASS).withTexture("Sampler0", MASK).sortOnUpload().createRenderSetup()
			);
		return glassType;
	}

	/**
	 * Writes the masks of the wells in range, when the camera moved far enough or the cells changed
	 * and the last rebuild is old enough.
	 */
	private static void refresh(ClientLevel level, BlockPos at) {
		if (mask == null) {
			// Created and registered once, under the id both render types bind as Sampler0. The
			// true flag asks for zero-filled pixels, which the partial clear below relies on.
			mask = new DynamicTexture(() -> "bleachcraft ln wells mask", W, H, true);
			Minecraft.getInstance().getTextureManager().register(MASK, mask);
		}

		var swing = origin == null || Math.abs(at.getX() - origin.getX()) > MOVE
			|| Math.abs(at.getY() - origin.getY()) > MOVE
			|| Math.abs(at.getZ() - origin.getZ()) > MOVE;
		var now = System.nanoTime();
		// Without a swing, a rebuild needs both a new cell version and 100 ms since the last
		// build. A change inside that window is picked up by a later frame.
		if (!swing && (builtVersion == SpecialCells.version() || now - builtAt < REBUILD_NANOS))
			return;
		// origin moves with every rebuild, including the version-driven ones.
		origin = at;
		builtVersion = SpecialCells.version();
		builtAt = now;

		var pixels = mask.getPixels();
		for (var i = 0; i < written.size(); i++) {
			var t = written.getInt(i);
			// Each entry is y * W + x, decoded back here.
			pixels.setPixelABGR(t % W, t / W, 0);
		}
		written.clear();

		/// Row 1024: the origin, one axis per texel, biased to stay positive.
		for (var i = 0; i < 3; i++) {
			// The 0x800000 bias makes every coordinate from -8388608 up fit in 24 positive bits.
			// setPixelABGR takes 0xAABBGGRR, so the low byte lands in blue and the high byte in
			// red. For example, x = 100 gives v = 0x800064: blue 0x64, green 0, red 0x80.
			var v = (i == 0 ? at.getX() : i == 1 ? at.getY() : at.getZ()) + 0x800000;
			pixels.setPixelABGR(i, 1024, 0xFF000000 | (v & 0xFF) << 16 | (v >> 8 & 0xFF) << 8 | v >> 16 & 0xFF);
		}

		var cell = new BlockPos.MutableBlockPos();
		SpecialCells.forEachNear(at.getX() >> 4, at.getZ() >> 4, 5, key -> {
			cell.set(key);
			// A well beyond ±63 on any axis would wrap onto another well's texel, so it is left
			// out.
			if (Math.abs(cell.getX() - at.getX()) >= HALF
				|| Math.abs(cell.getY() - at.getY()) >= HALF
				|| Math.abs(cell.getZ() - at.getZ()) >= HALF)
				return;
			var state = level.getBlockState(cell);
			if (!(state.getBlock() instanceof LightWellBlock))
				return;
			var bx = (cell.getX() & BOX - 1);
			var by = (cell.getY() & BOX - 1);
			var bz = (cell.getZ() & BOX - 1);
			// For example, cell (130, 70, -5) has bx 2, by 70 and bz 123, and lands at x = 6 * 128
			// + 2 = 770, y = 4 * 128 + 123 = 635.
			var x = (by & 15) * BOX + bx;
			var y = (by >> 4) * BOX + bz;
			/// Opaque alpha, depth in green, shown faces in red.
			pixels.setPixelABGR(x, y, 0xFF000000 | state.getValue(LightWellBlock.DEPTH) << 8 | SpecialBlock.mask(state));
			written.add(y * W + x);
		});
		// A single upload after all writes.
		mask.upload();
	}

	/**
	 * Whether Iris has a shader pack in use. The API is found by reflection once and cached, since
	 * Iris may not be installed.
	 */
	private static boolean shaderPack() {
		// Checked once. A missing API is cached as null and never retried.
		if (!irisChecked) {
			irisChecked = true;
			try {
				var api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
				iris = api.getMethod("getInstance").invoke(null);
				irisInUse = api.getMethod("isShaderPackInUse");
			}
			catch (ReflectiveOperationException | LinkageError ignored) {
				iris = null;
				irisInUse = null;
			}
		}
		if (irisInUse == null)
			return false;
		try {
			// A failed call counts as no pack in use.
			return (boolean) irisInUse.invoke(iris);
		}
		catch (ReflectiveOperationException ignored) {
			return false;
		}
	}
}
