package net.mcreator.bleachcraft.block.furniture.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.mcreator.bleachcraft.block.furniture.BleachStairBlock;
import net.mcreator.bleachcraft.block.furniture.BuildPlan;
import net.mcreator.bleachcraft.block.furniture.BuildPlannerItem;
import net.mcreator.bleachcraft.block.furniture.ConnectedWindowBlock;
import net.mcreator.bleachcraft.block.furniture.RailingBlock;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Client-side, in-world line preview of what the {@link BuildPlannerItem Build Planner} will place.
 * Each planned block is outlined and coloured by piece type (stairs and railings by their own shape),
 * and the trace overlay (trace line, point markers, start marker, aiming line) is drawn on top.
 * The planned block outlines are computed once per change of the held stack's data (or once a second)
 * and cached.
 */
public final class BuildPlannerPreview {
	private BuildPlannerPreview() {
	}

	private static final int TRACE = 0xFFFFFFFF; // trace while open
	private static final int CLOSED = 0xFFE8C25A; // closed trace and start marker
	private static final int BAD = 0xFFFF4040; // plan that failed to build

	// What a piece is coloured by, so a built space reads as its parts rather than a white wash.
	private static final int TIMBER = 0xE0C08050; // axis pillars: the frame
	private static final int PLASTER = 0x90F0F0F0; // remaining blocks outside a stair plan (the fill)
	private static final int WINDOW = 0xE070B8F0; // connected windows
	private static final int STAIR = 0xE060E0F0; // stairs
	private static final int RAIL = 0xF0F0D050; // railings
	private static final int LANDING = 0xE080E080; // remaining blocks of a stair plan
	private static final int OTHER = 0xE0C0A0F0; // anything else with a horizontal facing

	/** Cap on the number of preview lines once plan edges are added. */
	private static final int MAX_LINES = 80_000;

	private record Line(double x0, double y0, double z0, double x1, double y1, double z1, int colour, float width) {
	}

	// The last computed plan outlines, so they are not redone every frame. Keyed by the held stack's
	// custom data plus a once-a-second clock, so the plan is also refreshed while the stack stays the same.
	private static @Nullable CustomData cachedData;
	/**
	 * Game time divided by 20 can't reach this, so the first ready frame always builds. A null
	 * cachedData does the same for the data check.
	 */
	private static long cachedTick = Long.MIN_VALUE;
	private static List<Line> cachedPlan = List.of();
	private static boolean cachedBad;

	/**
	 * One drawn edge: it starts at (x, y, z) and runs one unit along its axis (0 = x, 1 = y, 2 = z).
	 */
	private record Edge(int x, int y, int z, int axis) {
	}

	/** Draws the trace and the planned blocks of a held Build Planner. */
	public static void submit(SubmitNodeCollector collector, PoseStack pose) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.player == null || mc.level == null)
			return;

		// Main hand, else off hand.
		ItemStack stack = mc.player.getMainHandItem();
		if (!BuildPlannerItem.carries(stack))
			stack = mc.player.getOffhandItem();
		if (!BuildPlannerItem.carries(stack))
			return;

		CustomData data = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
		BuildPlannerItem.Trace t = BuildPlannerItem.Plan.of(stack).trace();
		List<Line> lines = new ArrayList<>();

		// The whole built plan. Rebuilt only when the stack's data changes or once a second.
		if (t.ready()) {
			// Whole seconds at 20 ticks each.
			long tick = mc.level.getGameTime() / 20L;
			if (!data.equals(cachedData) || tick != cachedTick) {
				cachedData = data;
				cachedTick = tick;
				List<Line> plan = new ArrayList<>();
				try {
					blocks(BuildPlan.states(BuildPlannerItem.plan(t)), t.mode, plan);
					cachedBad = false;
				} catch (RuntimeException ex) {
					// A plan that fails to build is shown as bad rather than crashing the render.
					cachedBad = true;
				}
				// On failure this keeps whatever lines were added before the exception.
				cachedPlan = plan;
			}
			lines.addAll(cachedPlan);
		}

		// A failed plan wins over the closed colour.
		boolean bad = t.ready() && cachedBad;
		int colour = bad ? BAD : t.closed ? CLOSED : TRACE;
		// Planar points are {x, z}; stair points are {x, y, z}.
		List<int[]> pts = t.points;
		int n = pts.size();
		double y = t.y + 0.05;

		if (t.mode != BuildPlannerItem.Mode.STAIRS) {
			// The trace: a thick line through every point, then a small box at each so the corners
			// still read on top of it. When closed, the last segment returns to the first.
			for (int i = 0; i + 1 < n || (t.closed && i < n && n > 1); i++) {
				int[] a = pts.get(i);
				int[] b = pts.get((i + 1) % n);
				lines.add(new Line(a[0] + 0.5, y, a[1] + 0.5, b[0] + 0.5, y, b[1] + 0.5, colour, 4.0F));
			}
			for (int[] q : pts) box(lines, q[0] + 0.5, y, q[1] + 0.5, 0.1, colour, 2.0F);

			// Marks the first point, where an open trace would close.
			if (!t.closed && n > 0)
				box(lines, pts.get(0)[0] + 0.5, y, pts.get(0)[1] + 0.5, 0.22, CLOSED, 3.0F);
		} else {
			// Mark the stair end points so far.
			for (int[] p : pts)
				box(lines, p[0] + 0.5, p[1] + 0.05, p[2] + 0.5, 0.18, colour, 3.0F);

			// Once both ends are fixed, join them.
			if (n == 2)
				lines.add(new Line(pts.get(0)[0] + 0.5, pts.get(0)[1] + 0.05, pts.get(0)[2] + 0.5,
						pts.get(1)[0] + 0.5, pts.get(1)[1] + 0.05, pts.get(1)[2] + 0.5, colour, 3.0F));
		}

		// While the trace is open, mark the cell the tool is pointing at and draw the line to it from
		// the last point, in lower alpha so the trace stays the thing that reads. Suppressed while both
		// stair ends are already fixed.
		boolean tracing = t.mode == BuildPlannerItem.Mode.STAIRS ? n != 2 : !t.closed;
		if (tracing && mc.hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK) {
			BlockPos c = BuildPlannerItem.cell(hit.getBlockPos(), hit.getDirection());
			// A planar trace with points keeps the aim marker at the trace height; otherwise it
			// sits on the aimed cell.
			double cy = t.mode != BuildPlannerItem.Mode.STAIRS && n != 0 ? y : c.getY() + 0.05;
			box(lines, c.getX() + 0.5, cy, c.getZ() + 0.5, 0.14, TRACE, 2.0F);
			if (n > 0 && t.mode != BuildPlannerItem.Mode.STAIRS) {
				// White when the aiming line runs along an axis, red when it is diagonal.
				int[] last = pts.get(n - 1);
				// Straight when the cell shares the last point's x or z.
				boolean straight = last[0] == c.getX() || last[1] == c.getZ();
				lines.add(new Line(last[0] + 0.5, y, last[1] + 0.5, c.getX() + 0.5, y, c.getZ() + 0.5,
						straight ? 0x90FFFFFF : 0x90FF6060, 2.0F));
			} else if (n == 1) {
				int[] f = pts.get(0);
				lines.add(new Line(f[0] + 0.5, f[1] + 0.05, f[2] + 0.5, c.getX() + 0.5, cy, c.getZ() + 0.5,
						0x90FFFFFF, 2.0F));
			}
		}

		if (lines.isEmpty())
			return;

		// Draw relative to the trace's first point, or to the camera when there is none.
		Vec3 camera = mc.gameRenderer.mainCamera().position();
		double ox = n > 0 ? pts.get(0)[0] : camera.x;
		// Stair points carry their own height; other traces are planar at the trace's height.
		double oy = t.mode == BuildPlannerItem.Mode.STAIRS && n > 0 ? pts.get(0)[1] : n > 0 ? y : camera.y;
		// Stair points hold y at index 1, so z is at index 2.
		double oz = n > 0 ? pts.get(0)[t.mode == BuildPlannerItem.Mode.STAIRS ? 2 : 1] : camera.z;
		pose.pushPose();
		// Vertices are made relative to the trace origin in double and only then cast to float,
		// and the pose shift carries origin minus camera. This keeps float values small far from
		// the world origin, where whole coordinates would lose precision.
		pose.translate(ox - camera.x, oy - camera.y, oz - camera.z);
		collector.submitCustomGeometry(pose, RenderTypes.LINES_TRANSLUCENT, (pp, out) -> {
			for (Line l : lines)
				segment(pp, out, l, ox, oy, oz);
		});
		pose.popPose();
	}

	private static void segment(PoseStack.Pose pose, VertexConsumer out, Line l, double ox, double oy, double oz) {
		float x0 = (float) (l.x0() - ox), y0 = (float) (l.y0() - oy), z0 = (float) (l.z0() - oz);
		float x1 = (float) (l.x1() - ox), y1 = (float) (l.y1() - oy), z1 = (float) (l.z1() - oz);
		float dx = x1 - x0, dy = y1 - y0, dz = z1 - z0;
		float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
		// A zero-length line, such as aiming at the last point itself, has no direction to
		// normalise and is skipped.
		if (len < 1.0E-6F)
			return;
		dx /= len;
		dy /= len;
		dz /= len;
		// The line render type takes the unit direction of the segment as its normal.
		out.addVertex(pose, x0, y0, z0).setColor(l.colour()).setNormal(pose, dx, dy, dz).setLineWidth(l.width());
		out.addVertex(pose, x1, y1, z1).setColor(l.colour()).setNormal(pose, dx, dy, dz).setLineWidth(l.width());
	}

	/** A small axis-aligned cube of edges around (x, y, z) with half-size r. */
	private static void box(List<Line> out, double x, double y, double z, double r, int colour, float w) {
		double[] xs = {x - r, x + r};
		double[] ys = {y - r, y + r};
		double[] zs = {z - r, z + r};
		for (double a : ys)
			for (double b : zs)
				out.add(new Line(xs[0], a, b, xs[1], a, b, colour, w));
		for (double a : xs)
			for (double b : zs)
				out.add(new Line(a, ys[0], b, a, ys[1], b, colour, w));
		for (double a : xs)
			for (double b : ys)
				out.add(new Line(a, b, zs[0], a, b, zs[1], colour, w));
	}

	/** The colour a plan entry is drawn in, by what kind of block it is. */
	private static int group(BlockState s, BuildPlannerItem.Mode mode) {
		if (s.getBlock() instanceof ConnectedWindowBlock)
			return WINDOW;
		// Axis pillars: the frame. Tested before stairs.
		if (s.hasProperty(BlockStateProperties.AXIS))
			return TIMBER;
		if (s.getBlock() instanceof BleachStairBlock || s.getBlock() instanceof StairBlock)
			return STAIR;
		if (s.getBlock() instanceof RailingBlock)
			return RAIL;
		if (s.hasProperty(BlockStateProperties.HORIZONTAL_FACING))
			return OTHER;
		// Everything else: landing in a stair plan, plaster otherwise.
		return mode == BuildPlannerItem.Mode.STAIRS ? LANDING : PLASTER;
	}

	/**
	 * An edge of an exposed face, keyed with the face's outward side and group, so edges shared by
	 * coplanar faces of one group can be told apart from outline edges.
	 */
	private record FaceEdge(Edge edge, Direction side, int group) {
	}

	/**
	 * Outlines the planned blocks: stairs and railings by their own shape, everything else by the
	 * outline of each group's exposed faces, coloured by group.
	 */
	private static void blocks(Map<BlockPos, BlockState> plan, BuildPlannerItem.Mode mode, List<Line> out) {
		Map<BlockPos, Integer> groups = new HashMap<>();
		for (Map.Entry<BlockPos, BlockState> e : plan.entrySet())
			groups.put(e.getKey(), group(e.getValue(), mode));

		// Counts, per edge, outward side and group, how many exposed faces touch it; an edge counted
		// once is an outline, counted twice lies inside a flat surface and is not drawn.
		Map<FaceEdge, Integer> shared = new HashMap<>();

		for (Map.Entry<BlockPos, BlockState> e : plan.entrySet()) {
			BlockPos pos = e.getKey();
			BlockState s = e.getValue();
			int g = groups.get(pos);
			// Group colours double as group keys here and below, so every colour constant must
			// stay distinct or two kinds of block would merge into one outline.
			if (g == STAIR) {
				stair(out, pos, s);
				continue;
			}
			if (g == RAIL) {
				// Railings are drawn as their rails and posts, not as a cell.
				rail(out, pos, s);
				continue;
			}
			for (Direction d : Direction.values()) {
				Integer other = groups.get(pos.relative(d));
				// Integer against int unboxes, so this compares values. Stair and railing cells
				// are in groups of their own, so a neighbouring cell shows its face toward them.
				if (other == null || other != g) {
					// Only the keys are used; the colour stored by face is not read here.
					Map<Edge, Integer> four = new LinkedHashMap<>();
					face(four, pos, d, g);
					for (Edge k : four.keySet())
						shared.merge(new FaceEdge(k, d, g), 1, Integer::sum);
				}
			}
		}

		// Distinct outline edges, each kept once with the first group seen, capped at MAX_LINES.
		Map<Edge, Integer> edges = new LinkedHashMap<>();
		// Where an edge bounds faces of two groups, the kept colour follows the HashMap's
		// iteration order.
		for (Map.Entry<FaceEdge, Integer> e : shared.entrySet())
			if (e.getValue() == 1)
				edges.putIfAbsent(e.getKey().edge(), e.getKey().group());
		for (Map.Entry<Edge, Integer> e : edges.entrySet()) {
			// The count includes the stair and railing lines already added. Those are not capped;
			// only cell edges past the cap are dropped.
			if (out.size() >= MAX_LINES)
				break;
			Edge k = e.getKey();
			double x = k.x(), y = k.y(), z = k.z();
			float w = e.getValue() == PLASTER ? 1.0F : 1.6F; // fill recedes, framing stands
			out.add(switch (k.axis()) {
				case 0 -> new Line(x, y, z, x + 1, y, z, e.getValue(), w);
				case 1 -> new Line(x, y, z, x, y + 1, z, e.getValue(), w);
				default -> new Line(x, y, z, x, y, z + 1, e.getValue(), w);
			});
		}
	}

	/** The four edges of one unit cell's face pointing in direction {@code d}, with the given colour. */
	private static void face(Map<Edge, Integer> edges, BlockPos p, Direction d, int colour) {
		int x = p.getX(), y = p.getY(), z = p.getZ();
		switch (d.getAxis()) {
			case X -> {
				int fx = d == Direction.EAST ? x + 1 : x;
				edges.putIfAbsent(new Edge(fx, y, z, 1), colour);
				edges.putIfAbsent(new Edge(fx, y, z + 1, 1), colour);
				edges.putIfAbsent(new Edge(fx, y, z, 2), colour);
				edges.putIfAbsent(new Edge(fx, y + 1, z, 2), colour);
			}
			case Y -> {
				int fy = d == Direction.UP ? y + 1 : y;
				edges.putIfAbsent(new Edge(x, fy, z, 0), colour);
				edges.putIfAbsent(new Edge(x, fy, z + 1, 0), colour);
				edges.putIfAbsent(new Edge(x, fy, z, 2), colour);
				edges.putIfAbsent(new Edge(x + 1, fy, z, 2), colour);
			}
			case Z -> {
				int fz = d == Direction.SOUTH ? z + 1 : z;
				edges.putIfAbsent(new Edge(x, y, fz, 0), colour);
				edges.putIfAbsent(new Edge(x, y + 1, fz, 0), colour);
				edges.putIfAbsent(new Edge(x, y, fz, 1), colour);
				edges.putIfAbsent(new Edge(x + 1, y, fz, 1), colour);
			}
			default -> {
			}
		}
	}

	// One point in a block's own (u, v, h): u runs along the facing, v across it (toward the
	// clockwise side), h above the block's floor. Shared by the stair and railing outlines.
	private static double[] local(BlockPos p, Direction f, double u, double v, double h) {
		Direction r = f.getClockWise();
		double cx = p.getX() + 0.5 + (u - 0.5) * f.getStepX() + (v - 0.5) * r.getStepX();
		double cz = p.getZ() + 0.5 + (u - 0.5) * f.getStepZ() + (v - 0.5) * r.getStepZ();
		return new double[]{cx, p.getY() + h, cz};
	}

	private static void line(List<Line> out, double[] a, double[] b, int colour, float w) {
		out.add(new Line(a[0], a[1], a[2], b[0], b[1], b[2], colour, w));
	}

	/** An outline of the block's own staircase shape, so the treads read as steps rather than a slab. */
	private static void stair(List<Line> out, BlockPos p, BlockState s) {
		Direction f = s.getValue(StairBlock.FACING);
		// {along, rise} pairs outlining one side: you climb toward u = 1.
		double[][] prof = {{0, 0}, {0, 0.5}, {0.5, 0.5}, {0.5, 1}, {1, 1}, {1, 0}};
		for (double v : new double[]{0, 1}) {
			for (int i = 0; i < prof.length; i++)
				line(out, local(p, f, prof[i][0], v, prof[i][1]),
						local(p, f, prof[(i + 1) % prof.length][0], v, prof[(i + 1) % prof.length][1]),
						STAIR, 1.6F);
		}
		for (double[] q : prof)
			line(out, local(p, f, q[0], 0, q[1]), local(p, f, q[0], 1, q[1]), STAIR, 1.2F);
	}

	/**
	 * A railing: a top rail, a middle rail and two posts, placed across the block by its side
	 * (left, right or centre).
	 */
	private static void rail(List<Line> out, BlockPos p, BlockState s) {
		Direction f = s.getValue(RailingBlock.FACING);
		// 0.06 and 0.94 sit just inside the cell's edges.
		double v = switch (s.getValue(RailingBlock.SIDE)) {
			case LEFT -> 0.06;
			case RIGHT -> 0.94;
			case CENTER -> 0.5;
		};
		line(out, local(p, f, 0, v, 1), local(p, f, 1, v, 1), RAIL, 2.5F);
		line(out, local(p, f, 0, v, 0.55), local(p, f, 1, v, 0.55), RAIL, 1.2F);
		for (double u : new double[]{0.25, 0.75})
			line(out, local(p, f, u, v, 0), local(p, f, u, v, 1), RAIL, 1.6F);
	}
}
