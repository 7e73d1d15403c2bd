package net.mcreator.bleachcraft.block.furniture.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.mcreator.bleachcraft.block.furniture.RoofDome;
import net.mcreator.bleachcraft.block.furniture.RoofFlare;
import net.mcreator.bleachcraft.block.furniture.RoofPeakBlock;
import net.mcreator.bleachcraft.block.furniture.RoofPlan;
import net.mcreator.bleachcraft.block.furniture.RoofPlannerItem;
import net.mcreator.bleachcraft.block.furniture.RoofRidgeBlock;
import net.mcreator.bleachcraft.block.furniture.RoofTileBlock;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * World preview for the Roof Planner, drawn as lines from the plan the held item carries.
 */
public final class RoofPlannerPreview {
	/** Closed rim, anchors and set centres. */
	private static final int OUTLINE = 0xFFE8C25A;
	/** Open tracing and the cursor marker. */
	private static final int TRACE = 0xFFFFFFFF;
	/** Hole rings. */
	private static final int HOLE = 0xFFE86F6F;
	/** Tile and peak blocks of the planned roof. */
	private static final int ROOF = 0xC070D8F0;
	/** Ridge caps of the planned roof. */
	private static final int CAP = 0xE0F0F0F0;
	/** The selected rim edge. */
	private static final int SELECTED = 0xFF60F0FF;
	/** Shown when planning the roof failed. */
	private static final int BAD = 0xFFFF4040;
	/** Any other planned block, drawn as a flat square on its top. */
	private static final int DRUM = 0xA0D0D0D0;
	/** Markers for the end kind of each rim edge, by index. */
	private static final int[] END_COLOURS = {
			0xFF7FD48A, 0xFF6FB3E8, 0xFFC58AE8, 0xFFE8A35A
	};

	private RoofPlannerPreview() {
	}

	/** Cache key for the planned roof: the item's data and the second it was planned in. */
	private static @Nullable CustomData cachedData;
	/**
	 * No game time divided by 20 equals this, so the first frame can never match it.
	 */
	private static long cachedTick = Long.MIN_VALUE;
	/** Lines of the last planned roof. */
	private static List<Line> cachedRoof = List.of();
	/** Whether the last planning attempt threw. */
	private static boolean cachedBad;

	/** A single line segment in world coordinates. */
	private record Line(
			double x0, double y0, double z0,
			double x1, double y1, double z1, int colour, float width) {
	}

	public static void submit(SubmitNodeCollector collector, PoseStack pose) {
		var mc = Minecraft.getInstance();
		if (mc.player == null || mc.level == null) {
			return;
		}
		/* The main hand wins; the off hand is used only when the main hand holds no planner. */
		var stack = mc.player.getMainHandItem();
		if (!RoofPlannerItem.carries(stack)) {
			stack = mc.player.getOffhandItem();
		}
		if (!RoofPlannerItem.carries(stack)) {
			return;
		}
		// Falls back to EMPTY, so the cache key is never null.
		var data = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
		var plan = RoofPlannerItem.Plan.of(stack);

		List<Line> lines = new ArrayList<>();

		// Mode 2 is the flare, mode 1 the dome; any other value traces a rim of corners.
		if (plan.mode == 2) {
			flare(mc, plan, data, lines);
			draw(mc, collector, pose, lines);
			return;
		}
		if (plan.mode == 1) {
			dome(mc, plan, data, lines);
			draw(mc, collector, pose, lines);
			return;
		}

		// One block up puts lines on top of the plan's block; the extra 0.02 lifts them off that
		// face so they are not hidden in it.
		double y = plan.y + 1.02;

		/* The roof itself is only planned once the rim is closed. */
		if (plan.closed) {
			/* Re-plan only when the item's data changes, or once a second. */
			long tick = mc.level.getGameTime() / 20;
			// The plan reads the level as well as the item, so it is rebuilt once a second even
			// when the data is unchanged. cachedData starts null and data is never null, so the
			// first frame always plans.
			if (!data.equals(cachedData) || tick != cachedTick) {
				cachedData = data;
				cachedTick = tick;
				List<Line> fresh = new ArrayList<>();
				try {
					roof(RoofPlan.plan(mc.level, plan.options()).blocks(), fresh);
					cachedBad = false;
				} catch (RuntimeException bad) {
					cachedBad = true;
				}
				// When planning throws, fresh stays empty, so the old roof stops drawing and only
				// the BAD outline colour remains.
				cachedRoof = fresh;
			}
			lines.addAll(cachedRoof);
		}

		int n = plan.points.size();
		// The closing edge is drawn only once the rim is closed.
		for (int i = 0; plan.closed ? i < n : i + 1 < n; i++) {
			int[] a = plan.points.get(i);
			int[] b = plan.points.get((i + 1) % n);
			boolean sel = plan.closed && i == plan.selected;
			lines.add(new Line(a[0], y, a[1], b[0], y, b[1],
					plan.closed ? (cachedBad ? BAD : sel ? SELECTED : OUTLINE) : TRACE,
					sel ? 6f : 3f));
			/* One end marker per edge, at its midpoint, coloured by the edge's end kind. */
			if (plan.closed) {
				// /2.0 keeps the midpoint fractional: corners 3 and 4 give 3.5. ends needs a
				// non-negative entry for every edge; % 4 folds higher kinds onto the four colours.
				box(lines, (a[0] + b[0]) / 2.0, y + 0.15, (a[1] + b[1]) / 2.0, sel ? 0.22 : 0.16,
						END_COLOURS[plan.ends[i] % 4], sel ? 4f : 2.5f);
			}
		}
		for (var hole : plan.holes) {
			for (int i = 0; i < hole.size(); i++) {
				int[] a = hole.get(i);
				// Hole rings are always drawn closed, wrapping from the last corner to the first.
				int[] b = hole.get((i + 1) % hole.size());
				lines.add(new Line(a[0], y, a[1], b[0], y, b[1], HOLE, 3f));
			}
		}
		// A hole's draft is drawn open; its closing edge only shows once it becomes a hole ring.
		for (int i = 0; i + 1 < plan.draft.size(); i++) {
			int[] a = plan.draft.get(i);
			int[] b = plan.draft.get(i + 1);
			lines.add(new Line(a[0], y, a[1], b[0], y, b[1], TRACE, 3f));
		}
		for (int[] p : plan.points) {
			box(lines, p[0], y, p[1], 0.08, plan.closed ? OUTLINE : TRACE, 2f);
		}
		/* The first corner of an open rim is marked larger. */
		if (!plan.closed && n > 0) {
			box(lines, plan.points.get(0)[0], y, plan.points.get(0)[1], 0.20, OUTLINE, 3f);
		}
		/* Likewise the first corner of a hole being traced. */
		if (plan.holeMode && !plan.draft.isEmpty()) {
			box(lines, plan.draft.get(0)[0], y, plan.draft.get(0)[1], 0.20, HOLE, 3f);
		}

		/* The ring currently being traced -- a hole's draft or the open rim; none for a closed rim. */
		List<int[]> target = plan.holeMode
				? plan.draft
				: plan.closed ? null : plan.points;
		if (target != null && mc.hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK) {
			int[] c = RoofPlannerItem.corner(hit.getLocation());
			/* The very first rim corner sits on top of the block under the crosshair; later
			 * corners stay on the plan's plane. */
			double cy = target.isEmpty() && !plan.holeMode ? hit.getBlockPos().getY() + 1.02 : y;
			box(lines, c[0], cy, c[1], 0.12, TRACE, 2f);
			if (!target.isEmpty()) {
				int[] last = target.get(target.size() - 1);
				/* Axis-aligned segments are white, diagonal ones red. */
				boolean onAxis = last[0] == c[0] || last[1] == c[1];
				lines.add(new Line(last[0], y, last[1], c[0], y, c[1],
						onAxis ? 0x90FFFFFF : 0x90FF6060, 2f));
			}
		}

		draw(mc, collector, pose, lines);
	}

	/**
	 * Dome mode: before the centre is set, marks where a click would put it; afterwards draws
	 * the planned dome, its rim ellipse, the rise to the crown, the four rim stops and a tracer
	 * to the cursor.
	 */
	private static void dome(Minecraft mc, RoofPlannerItem.Plan plan, CustomData data, List<Line> lines) {
		if (!plan.domeSet) {
			// Centre candidate, snapped to half blocks, on top of the targeted block.
			if (mc.hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK) {
				var at = hit.getLocation();
				// Doubling, rounding and halving snaps to half blocks: 3.3 becomes 6.6, rounds to
				// 7, gives 3.5.
				double cx = Math.round(at.x * 2.0) / 2.0;
				double cz = Math.round(at.z * 2.0) / 2.0;
				box(lines, cx, hit.getBlockPos().getY() + 1.02, cz, 0.20, OUTLINE, 3f);
			}
			return;
		}

		var opts = plan.domeOptions();
		// Re-plan only when the item's data changes, or once a second.
		long tick = mc.level.getGameTime() / 20;
		if (!data.equals(cachedData) || tick != cachedTick) {
			cachedData = data;
			cachedTick = tick;
			List<Line> fresh = new ArrayList<>();
			try {
				roof(RoofDome.plan(mc.level, opts).blocks(), fresh);
				cachedBad = false;
			} catch (RuntimeException bad) {
				cachedBad = true;
			}
			cachedRoof = fresh;
		}
		lines.addAll(cachedRoof);

		double cx = opts.cx();
		double cz = opts.cz();
		// Each step of drop lowers the rim by half a block: domeY 64 with drop 2 gives 64 + 1 - 1
		// + 0.02 = 64.02.
		double ye = plan.domeY + 1 - plan.drop * 0.5 + 0.02;
		double crown = ye + RoofDome.rise(opts);
		// Rim ellipse.
		int ellipseSegs = 96;
		for (int i = 0; i < ellipseSegs; i++) {
			double a0 = Math.PI * 2 * i / ellipseSegs, a1 = Math.PI * 2 * (i + 1) / ellipseSegs;
			lines.add(new Line(cx + plan.rx * Math.cos(a0), ye, cz + plan.rz * Math.sin(a0),
					cx + plan.rx * Math.cos(a1), ye, cz + plan.rz * Math.sin(a1),
					cachedBad ? BAD : OUTLINE, 3f));
		}
		box(lines, cx, ye, cz, 0.12, OUTLINE, 2f);
		// Vertical line from the centre up to the crown.
		lines.add(new Line(cx, ye, cz, cx, crown, cz, 0x90FFFFFF, 1.5f));
		// The four rim stops on the x/z axes.
		for (int[] s : new int[][] { { 1, 0 }, { -1, 0 }, { 0, 1 }, { 0, -1 } }) {
			box(lines, cx + s[0] * plan.rx, ye + 0.15, cz + s[1] * plan.rz, 0.20, END_COLOURS[0], 3f);
		}
		// The crown.
		box(lines, cx, crown + 0.2, cz, 0.22, END_COLOURS[2], 3f);

		// Tracer from the centre to the cursor, on the rim plane.
		if (mc.hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK) {
			var at = hit.getLocation();
			lines.add(new Line(cx, ye, cz, at.x, ye, at.z, 0x90FFFFFF, 2f));
			box(lines, at.x, ye, at.z, 0.10, TRACE, 2f);
		}
	}

	/**
	 * Flare mode: stage 0 marks where a click would put the centre; from stage 2 the top ring is
	 * drawn, and from stage 3 the ground ring and the planned roof as well.
	 */
	private static void flare(Minecraft mc, RoofPlannerItem.Plan plan, CustomData data, List<Line> lines) {
		BlockHitResult hit = mc.hitResult instanceof BlockHitResult b && b.getType() == HitResult.Type.BLOCK
				? b : null;
		if (plan.flareStage == 0) {
			if (hit != null) {
				box(lines, Math.round(hit.getLocation().x * 2.0) / 2.0, hit.getBlockPos().getY() + 1.02,
						Math.round(hit.getLocation().z * 2.0) / 2.0, 0.20, OUTLINE, 3f);
			}
			return;
		}
		// The centre is stored in half blocks.
		double cx = plan.flareCx2 / 2.0;
		double cz = plan.flareCz2 / 2.0;
		double ground = plan.flareY + 1.02;
		double top = ground + plan.flareHeight();
		if (plan.flareStage >= 3) {
			// Re-plan only when the item's data changes, or once a second.
			long tick = mc.level.getGameTime() / 20;
			if (!data.equals(cachedData) || tick != cachedTick) {
				cachedData = data;
				cachedTick = tick;
				List<Line> fresh = new ArrayList<>();
				try {
					roof(RoofFlare.plan(mc.level, plan.flareOptions()).blocks(), fresh);
					cachedBad = false;
				} catch (RuntimeException bad) {
					cachedBad = true;
				}
				cachedRoof = fresh;
			}
			lines.addAll(cachedRoof);
		}
		box(lines, cx, ground, cz, 0.12, OUTLINE, 2f);
		int ringSegs = 96;
		// Ring 0 is the top ring (radius r0), ring 1 the ground ring (radius r1).
		for (int ring = 0; ring < 2; ring++) {
			// Stage 1 shows only the centre; stage 2 adds the top ring, stage 3 the ground ring.
			if (ring == 0 ? plan.flareStage >= 2 : plan.flareStage >= 3) {
				double r = ring == 0 ? plan.r0 : plan.r1;
				double y = ring == 0 ? top : ground;
				for (int i = 0; i < ringSegs; i++) {
					double a0 = Math.PI * 2 * i / ringSegs, a1 = Math.PI * 2 * (i + 1) / ringSegs;
					lines.add(new Line(cx + r * Math.cos(a0), y, cz + r * Math.sin(a0),
							cx + r * Math.cos(a1), y, cz + r * Math.sin(a1),
							cachedBad && plan.flareStage >= 3 ? BAD : ring == 0 ? END_COLOURS[2] : OUTLINE, 3f));
				}
				box(lines, cx + r, y + 0.15, cz, 0.20, END_COLOURS[0], 3f);
			}
		}
		// Tracer from the centre to the cursor, on the ground plane.
		if (hit != null) {
			Vec3 at = hit.getLocation();
			lines.add(new Line(cx, ground, cz, at.x, ground, at.z, 0x90FFFFFF, 2f));
			box(lines, at.x, ground, at.z, 0.10, TRACE, 2f);
		}
	}

	private static void draw(Minecraft mc, SubmitNodeCollector collector, PoseStack pose, List<Line> lines) {
		if (lines.isEmpty()) {
			return;
		}
		Vec3 cam = mc.gameRenderer.mainCamera().position();
		double ox = Math.floor(cam.x);
		double oy = Math.floor(cam.y);
		double oz = Math.floor(cam.z);

		pose.pushPose();
		// Coordinates are taken relative to the camera's floored block position in double, then
		// cast to float in segment, so precision holds far from the world origin; this translate
		// adds back only the fractional part, between -1 and 0 on each axis.
		pose.translate(ox - cam.x, oy - cam.y, oz - cam.z);

		collector.submitCustomGeometry(pose, RenderTypes.LINES_TRANSLUCENT, (p, out) -> {
			for (Line l : lines) {
				segment(p, out, l, ox, oy, oz);
			}
		});

		pose.popPose();
	}

	private static void segment(PoseStack.Pose pose, VertexConsumer out, Line l, double ox, double oy, double oz) {
		float x0 = (float) (l.x0() - ox);
		float y0 = (float) (l.y0() - oy);
		float z0 = (float) (l.z0() - oz);
		float x1 = (float) (l.x1() - ox);
		float y1 = (float) (l.y1() - oy);
		float z1 = (float) (l.z1() - oz);
		float dx = x1 - x0;
		float dy = y1 - y0;
		float dz = z1 - z0;
		float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
		// Zero-length segments are dropped before normalising to avoid dividing by zero, as with a
		// closed rim of one corner or the cursor on the last corner.
		if (len < 1.0e-6F) {
			return;
		}
		dx /= len;
		dy /= len;
		dz /= len;
		// The normalised line direction is passed as the vertex normal.
		out.addVertex(pose, x0, y0, z0).setColor(l.colour()).setNormal(pose, dx, dy, dz).setLineWidth(l.width());
		out.addVertex(pose, x1, y1, z1).setColor(l.colour()).setNormal(pose, dx, dy, dz).setLineWidth(l.width());
	}

	/**
	 * Draws the twelve edges of a cube of half-size r around the point, four along each axis.
	 */
	private static void box(List<Line> out, double x, double y, double z, double r, int colour, float width) {
		double[] xs = { x - r, x + r };
		double[] ys = { y - r, y + r };
		double[] zs = { z - r, z + r };
		for (double yy : ys) {
			for (double zz : zs) {
				out.add(new Line(xs[0], yy, zz, xs[1], yy, zz, colour, width));
			}
		}
		for (double xx : xs) {
			for (double zz : zs) {
				out.add(new Line(xx, ys[0], zz, xx, ys[1], zz, colour, width));
			}
		}
		for (double xx : xs) {
			for (double yy : ys) {
				out.add(new Line(xx, yy, zs[0], xx, yy, zs[1], colour, width));
			}
		}
	}

	/**
	 * Outlines each planned block: the top of tiles (with their fold) and peaks, a small box for
	 * light blocks, crossed bounds for ridge caps, and a flat square on top of anything else.
	 */
	private static void roof(Map<BlockPos, BlockState> blocks, List<Line> out) {
		for (var entry : blocks.entrySet()) {
			var pos = entry.getKey();
			var state = entry.getValue();
			double x = pos.getX();
			double y = pos.getY();
			double z = pos.getZ();
			if (state.getBlock() instanceof RoofTileBlock) {
				// The four corner heights and every edge between them.
				double nw = y + RoofTileBlock.height(state, 0.0, 0.0) / 16.0;
				double ne = y + RoofTileBlock.height(state, 16.0, 0.0) / 16.0;
				double se = y + RoofTileBlock.height(state, 16.0, 16.0) / 16.0;
				double sw = y + RoofTileBlock.height(state, 0.0, 16.0) / 16.0;
				out.add(new Line(x, nw, z, x + 1, ne, z, ROOF, 1.5f));
				out.add(new Line(x + 1, ne, z, x + 1, se, z + 1, ROOF, 1.5f));
				out.add(new Line(x + 1, se, z + 1, x, sw, z + 1, ROOF, 1.5f));
				out.add(new Line(x, sw, z + 1, x, nw, z, ROOF, 1.5f));
				// The fold: the diagonal the tile's top is split along.
				if (state.getValue(RoofTileBlock.SPLIT) == RoofTileBlock.Fold.NW_SE) {
					out.add(new Line(x, nw, z, x + 1, se, z + 1, ROOF, 1.0f));
				} else {
					out.add(new Line(x + 1, ne, z, x, sw, z + 1, ROOF, 1.0f));
				}
			} else if (state.getBlock() instanceof RoofPeakBlock) {
				// Both eave lines, the ridge line, and the triangular profile at each end.
				boolean alongX = state.getValue(RoofPeakBlock.AXIS) == Direction.Axis.X;
				double side = y + RoofPeakBlock.height(state, 0.0, 0.0) / 16.0;
				// The peak's eaves are read at a corner and its apex at the block centre.
				double apex = y + RoofPeakBlock.height(state, 8.0, 8.0) / 16.0;
				if (alongX) {
					out.add(new Line(x, side, z, x + 1, side, z, ROOF, 1.5f));
					out.add(new Line(x, side, z + 1, x + 1, side, z + 1, ROOF, 1.5f));
					out.add(new Line(x, apex, z + 0.5, x + 1, apex, z + 0.5, ROOF, 2f));
					for (double ex : new double[] { x, x + 1 }) {
						out.add(new Line(ex, side, z, ex, apex, z + 0.5, ROOF, 1.5f));
						out.add(new Line(ex, apex, z + 0.5, ex, side, z + 1, ROOF, 1.5f));
					}
				} else {
					out.add(new Line(x, side, z, x, side, z + 1, ROOF, 1.5f));
					out.add(new Line(x + 1, side, z, x + 1, side, z + 1, ROOF, 1.5f));
					out.add(new Line(x + 0.5, apex, z, x + 0.5, apex, z + 1, ROOF, 2f));
					for (double ez : new double[] { z, z + 1 }) {
						out.add(new Line(x, side, ez, x + 0.5, apex, ez, ROOF, 1.5f));
						out.add(new Line(x + 0.5, apex, ez, x + 1, side, ez, ROOF, 1.5f));
					}
				}
			} else if (state.getBlock() instanceof LightBlock) {
				// A small box in the middle of the block.
				box(out, x + 0.5, y + 0.5, z + 0.5, 0.15, 0xE0FFE070, 1.5f);
			} else if (state.getBlock() instanceof RoofRidgeBlock) {
				// A cross over the top of the cap's bounding box.
				var cap = state.getShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
				// An empty shape has no bounds, so a cap without one is skipped.
				if (cap.isEmpty()) {
					continue;
				}
				var bb = cap.bounds();
				double top = y + bb.maxY;
				out.add(new Line(x + bb.minX, top, z + bb.minZ, x + bb.maxX, top, z + bb.maxZ, CAP, 2f));
				out.add(new Line(x + bb.maxX, top, z + bb.minZ, x + bb.minX, top, z + bb.maxZ, CAP, 2f));
			} else {
				// A flat square at the block's top face.
				out.add(new Line(x, y + 1, z, x + 1, y + 1, z, DRUM, 1f));
				out.add(new Line(x + 1, y + 1, z, x + 1, y + 1, z + 1, DRUM, 1f));
				out.add(new Line(x + 1, y + 1, z + 1, x, y + 1, z + 1, DRUM, 1f));
				out.add(new Line(x, y + 1, z + 1, x, y + 1, z, DRUM, 1f));
			}
		}
	}
}
