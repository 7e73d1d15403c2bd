package net.mcreator.bleachcraft.block.furniture.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.mcreator.bleachcraft.block.furniture.TilePatterns;
import net.mcreator.bleachcraft.block.furniture.TilePlanner;
import net.mcreator.bleachcraft.block.furniture.TilePlannerItem;
import net.mcreator.bleachcraft.block.furniture.TilePlannerMenu;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Everything the planner draws: the outline ghost on the surface and the mini previews in the panel.
 *
 * <p>Planning runs off the render thread and is throttled by game time.
 */
public final class TilePlannerView {
    /** Re-check the terrain at least this often, in ticks. */
    private static final int REFRESH_TICKS = 100;

    /**
     * Up to this many cells, an area is re-checked periodically and its ghost outlines every cell;
     * past it, the area is kept until the selection changes and only its edge is drawn.
     */
    private static final int REFRESH_CELLS = 64 * 64;

    /** How far from the camera, in blocks, outline buckets are drawn. */
    private static final int DRAW_RANGE = 64;

    /** Side of an outline bucket, in blocks. */
    private static final int BUCKET = 16;

    /** A preview thumbnail's side, in pixels. */
    static final int THUMB = 20;

    /** Colour of the area outline. */
    private static final int AREA = 0xB0FFFFFF;

    /** Pattern building stays off the render thread. */
    private static final ExecutorService WORK = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "BleachCraft tile planner");
        // Daemon so a queued or running plan never keeps the game process alive on exit.
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Equality of this record decides whether the selection moved: level, position and ceiling all
     * count.
     */
    private record Where(Level level, BlockPos pos, boolean ceiling) {}

    private record Tiles(int primary, int secondary) {}

    /**
     * One option as a picture: its thumbnail as packed rectangles plus its outline ghost.
     */
    record Preview(int tiles, Lines lines, int[] thumb) {}

    /**
     * Options and previews share indexes, so previews[i] draws options.get(i).
     */
    private record Result(List<TilePatterns.Option> options, Preview[] previews) {}

    /**
     * The result is written once by the worker through the volatile field; null means the job is
     * still working.
     */
    private static final class Job {
        final TilePlanner.Area area;
        final Tiles tiles;
        volatile @Nullable Result result;

        Job(TilePlanner.Area area, Tiles tiles) {
            this.area = area;
            this.tiles = tiles;
        }
    }

    /** The option under the cursor - written by the screen, read by the render pass. */
    static int hovered = -1;

    private static @Nullable Where where;
    private static TilePlanner.@Nullable Area area;
    private static @Nullable Lines outline;
    private static @Nullable Job job;
    /**
     * Game time of the last select, stamped whether or not the cells changed.
     */
    private static long computed;

    private TilePlannerView() {}

    /** The area to plan for the item's selection, refreshed as the terrain under it changes. */
    static TilePlanner.Area area(Level level, BlockPos pos, boolean ceiling, int primary, int secondary) {
        // immutable() copies a mutable position, so the stored key cannot shift before a later
        // comparison.
        Where w = new Where(level, pos.immutable(), ceiling);
        long now = level.getGameTime();
        TilePlanner.Area a = area;
        // && binds tighter than ||. A changed selection or a missing area always reselects, but
        // only areas of at most REFRESH_CELLS cells are re-checked on the timer. Math.abs also
        // treats game time going backwards as elapsed.
        if (!w.equals(where) || a == null || a.cells().size() <= REFRESH_CELLS
                && Math.abs(now - computed) > REFRESH_TICKS) {
            TilePlanner.Area next = TilePlanner.select(level, pos, ceiling);
            computed = now;
            // Identical cells keep the existing area, outline and job, so a periodic re-check with
            // no terrain change starts no new work.
            if (!w.equals(where) || a == null || !next.cells().equals(a.cells())) {
                area = next;
                a = next;
                outline = outline(next);
                // patterns built from the old surface are stale
                job = null;
            }
            where = w;
        }
        Tiles t = new Tiles(primary, secondary);
        Job j = job;
        // A cleared job or a different tile pair restarts planning. The same pair reuses the
        // running or finished job.
        if (j == null || !j.tiles.equals(t)) {
            start(a, t);
        }
        return a;
    }

    /**
     * The new job is published before it is queued, so working() turns true at once and older
     * queued jobs see they are superseded.
     */
    private static void start(TilePlanner.Area a, Tiles t) {
        Job j = new Job(a, t);
        job = j;
        // The single worker runs jobs in submission order.
        WORK.execute(() -> {
            // a newer job may have replaced this one before it ran
            if (job != j) return;
            try {
                List<TilePatterns.Option> options =
                        TilePlanner.options(j.area, t.primary(), t.secondary());
                // name the primary tile once for all previews
                String primary = TilePlanner.tileName(j.area.ceiling(), t.primary());
                Preview[] previews = new Preview[options.size()];
                int[] box = box(j.area);
                for (int i = 0; i < previews.length; i++) {
                    previews[i] = preview(j.area, options.get(i), primary, box);
                }
                // Set only after every preview is built, so the volatile write makes the whole
                // result visible together.
                j.result = new Result(options, previews);
            } catch (RuntimeException e) {
                // A failed build still ends the job, with no options, so working() does not stay
                // true.
                j.result = new Result(List.of(), new Preview[0]);
            }
        });
    }

    /** The computed options (empty until the worker is done). */
    static List<TilePatterns.Option> options() {
        // Reading job once makes the null check and the use see the same job.
        Job j = job;
        Result r = j == null ? null : j.result;
        return r == null ? List.of() : r.options();
    }

    /** True while the current choices are still being worked out. */
    static boolean working() {
        Job j = job;
        return j != null && j.result == null;
    }

    /** Pattern {@code i}'s preview, or null while it is still being worked out. */
    static @Nullable Preview preview(int i) {
        Job j = job;
        Result r = j == null ? null : j.result;
        // Out-of-range indexes, including -1 for nothing hovered, give null.
        return r == null || i < 0 || i >= r.previews().length ? null : r.previews()[i];
    }

    /** Forces the area and the options to be recomputed. */
    static void invalidate() {
        where = null;
        job = null;
    }

    /** Draws the ghost for whatever the planner is aimed at, held or open in a screen. */
    public static void submit(SubmitNodeCollector collector, PoseStack pose) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        // an open planner screen wins over whatever item happens to be in hand
        if (mc.gui.screen() instanceof TilePlannerScreen screen) {
            TilePlannerMenu menu = screen.getMenu();
            // Nothing is drawn until the menu reports ready.
            if (!menu.ready()) return;
            TilePlanner.Area a = area(mc.level, menu.pos(), menu.ceiling(), menu.primary(), menu.secondary());
            // The hovered option's layout is drawn once it is built; until then the area outline
            // is drawn.
            Preview p = preview(hovered);
            draw(mc, collector, pose, a, p != null ? p.lines() : outline);
            return;
        }
        ItemStack stack = mc.player.getMainHandItem();
        // The main hand takes precedence. The off hand is checked only when the main hand carries
        // no plan.
        if (!TilePlannerItem.carries(stack)) stack = mc.player.getOffhandItem();
        if (!TilePlannerItem.carries(stack)) return;
        TilePlanner.Plan plan = TilePlanner.plan(stack);
        if (plan == null) return;
        TilePlanner.Area a = area(mc.level, plan.pos(), plan.ceiling(), plan.primary(), plan.secondary());
        // the stored option's layout is shown only while it still matches the computed options;
        // otherwise the area outline
        List<TilePatterns.Option> options = options();
        // The stored index can point past a shorter or different list. The label check keeps
        // another option's layout from showing under the same index.
        Preview p = plan.option() < options.size()
                && options.get(plan.option()).label().equals(plan.label())
                ? preview(plan.option()) : null;
        draw(mc, collector, pose, a, p != null ? p.lines() : outline);
    }

    /** The height the ghost floats at - just above the top when standing, just under it reversed. */
    private static double surface(TilePlanner.Area a) {
        // The offsets lift the lines clear of the block face. At y = 64 the ghost sits at 65.004
        // on a floor and at 63.994 under a ceiling.
        return a.ceiling() ? a.y() - 0.006 : a.y() + 1.004;
    }

    private static void draw(Minecraft mc, SubmitNodeCollector collector, PoseStack pose,
                             TilePlanner.Area a, @Nullable Lines lines) {
        if (lines != null) lines.draw(mc, collector, pose, surface(a));
    }

    /** Every cell of a small region, or only the boundary of a large one. */
    private static Lines outline(TilePlanner.Area a) {
        Lines lines = new Lines(a.origin().getX(), a.origin().getZ());
        Set<TilePatterns.Cell> cells = a.cells();
        // This uses the same cutoff as the refresh: small areas outline each cell, large ones only
        // their boundary.
        boolean each = cells.size() <= REFRESH_CELLS;
        for (TilePatterns.Cell c : cells) {
            int x = c.x();
            int z = c.z();
            if (each) {
                // every cell gets its own square
                lines.square(x + 0.04F, z + 0.04F, x + 0.96F, z + 0.96F, AREA);
                continue;
            }
            // An edge is drawn only where the neighbour on that side is outside the area, which
            // traces the boundary, holes included.
            if (!cells.contains(new TilePatterns.Cell(x - 1, z))) lines.add(x, z, x, z + 1, AREA);
            if (!cells.contains(new TilePatterns.Cell(x + 1, z))) lines.add(x + 1, z, x + 1, z + 1, AREA);
            if (!cells.contains(new TilePatterns.Cell(x, z - 1))) lines.add(x, z, x + 1, z, AREA);
            if (!cells.contains(new TilePatterns.Cell(x, z + 1))) lines.add(x, z + 1, x + 1, z + 1, AREA);
        }
        return lines;
    }

    /** The bounding box of a region, as {x0, z0, x1, z1}. */
    private static int[] box(TilePlanner.Area a) {
        // With no cells the sentinels come back unchanged, so the box is inverted.
        int x0 = Integer.MAX_VALUE;
        int z0 = Integer.MAX_VALUE;
        int x1 = Integer.MIN_VALUE;
        int z1 = Integer.MIN_VALUE;
        for (TilePatterns.Cell c : a.cells()) {
            x0 = Math.min(x0, c.x());
            z0 = Math.min(z0, c.z());
            // Far edges are exclusive: cells at x = 2..4 give x0 = 2 and x1 = 5.
            x1 = Math.max(x1, c.x() + 1);
            z1 = Math.max(z1, c.z() + 1);
        }
        return new int[] {x0, z0, x1, z1};
    }

    /** One option's thumbnail plus its outline ghost. */
    private static Preview preview(TilePlanner.Area a, TilePatterns.Option option, String primary, int[] box) {
        Lines lines = new Lines(a.origin().getX(), a.origin().getZ());
        List<Object[]> tiles = TilePatterns.tiles(option);
        for (Object[] t : tiles) {
            // Each tile entry is {block name, x, z, side}.
            int x = (Integer) t[1];
            int z = (Integer) t[2];
            int n = (Integer) t[3];
            // primary tiles and secondary tiles get different colours
            lines.square(x + 0.02F, z + 0.02F, x + n - 0.02F, z + n - 0.02F,
                    t[0].equals(primary) ? 0xE070E4FF : 0xE0FFB040);
        }
        return new Preview(tiles.size(), lines, thumb(option, tiles, box));
    }

    /**
     * The thumbnail as rectangles {x0, z0, x1, z1, colour} fit into a {@link #THUMB}-sized square:
     * one per tile, with a grout gap, when there are few enough tiles; otherwise runs of equal
     * colour per pixel row, sampled from the option's assignment.
     */
    private static int[] thumb(TilePatterns.Option option, List<Object[]> tiles, int[] box) {
        int x0 = box[0];
        int z0 = box[1];
        int w = box[2] - box[0];
        int h = box[3] - box[1];
        // k is pixels per block, fitting the longer side into THUMB; px or pz centres the shorter
        // side. Example: a 10 by 5 box gives k = 2, px = 0 and pz = 5.
        double k = THUMB / (double) Math.max(w, h);
        int px = (int) Math.floor((THUMB - w * k) / 2);
        int pz = (int) Math.floor((THUMB - h * k) / 2);
        // Each rectangle takes five ints, and the array doubles when full.
        int[] out = new int[64];
        int n = 0;
        // Up to 400 tiles each get their own rectangle.
        if (tiles.size() <= THUMB * THUMB) {
            // few enough to draw each
            for (Object[] t : tiles) {
                int tx = (Integer) t[1] - x0;
                int tz = (Integer) t[2] - z0;
                int size = (Integer) t[3];
                // Near edges round down and far edges round up, so neighbouring tiles meet without
                // a gap before grout.
                int ax = px + (int) Math.floor(tx * k);
                int az = pz + (int) Math.floor(tz * k);
                int bx = px + (int) Math.ceil((tx + size) * k);
                int bz = pz + (int) Math.ceil((tz + size) * k);
                // grout only when the tile spans at least three pixels
                boolean grout = size * k >= 3.0;
                if (n + 5 > out.length) out = java.util.Arrays.copyOf(out, out.length * 2);
                out[n++] = ax;
                out[n++] = az;
                // A tile stays at least one pixel wide even when grout would take all of it.
                out[n++] = Math.max(ax + 1, bx - (grout ? 1 : 0));
                out[n++] = Math.max(az + 1, bz - (grout ? 1 : 0));
                out[n++] = swatch((String) t[0]);
            }
            return java.util.Arrays.copyOf(out, n);
        }
        // too many tiles: sample the assignment once per pixel and merge equal colours per row
        int pw = Math.max(1, (int) Math.ceil(w * k));
        int ph = Math.max(1, (int) Math.ceil(h * k));
        Map<TilePatterns.Cell, TilePatterns.Tile> assign = option.assign();
        for (int j = 0; j < ph; j++) {
            int runStart = 0;
            int runColour = 0;
            // The extra step at i == pw flushes the last run of the row.
            for (int i = 0; i <= pw; i++) {
                int colour = 0;
                if (i < pw) {
                    // This samples the cell under the pixel centre, clamped into the box so
                    // rounding never reads past the far edge.
                    TilePatterns.Tile tile = assign.get(new TilePatterns.Cell(
                            x0 + Math.min(w - 1, (int) ((i + 0.5) / k)),
                            z0 + Math.min(h - 1, (int) ((j + 0.5) / k))));
                    // 0 marks a pixel with no tile. swatch never returns 0 because its colours are
                    // opaque, so empty runs are never emitted.
                    colour = tile == null ? 0 : swatch(tile.block());
                }
                if (colour != runColour || i >= pw) {
                    if (runColour != 0) {
                        if (n + 5 > out.length) out = java.util.Arrays.copyOf(out, out.length * 2);
                        out[n++] = px + runStart;
                        out[n++] = pz + j;
                        out[n++] = px + i;
                        out[n++] = pz + j + 1;
                        out[n++] = runColour;
                    }
                    runStart = i;
                    runColour = colour;
                }
            }
        }
        return java.util.Arrays.copyOf(out, n);
    }

    /**
     * A block's representative colour, guessed from its id alone.
     */
    static int swatch(String name) {
        // Names are checked in order, so a name containing both "teal" and "dark" is teal.
        // Anything unmatched is near white.
        if (name.contains("teal")) return 0xFF2F8F8C;
        if (name.contains("ivory")) return 0xFFE6DCC2;
        if (name.contains("dark")) return 0xFF3A3B42;
        return 0xFFF2F2F2;
    }

    // ---- the outline ghost --------------------------------------------------------------

    /**
     * Outline segments, bucketed so a drawn area can be far bigger than the part you can see: each
     * frame takes only the buckets inside {@link #DRAW_RANGE} of the camera. Building is one line
     * per {@link #add}.
     */
    static final class Lines {
        private final int ox;
        private final int oz;
        // segments packed as x0, z0, x1, z1 per line, relative to the origin
        private static final class Bucket {
            /**
             * A bucket starts with room for 8 segments; xz holds four floats per entry in colour.
             */
            float[] xz = new float[8 * 4];
            int[] colour = new int[8];
            int n;
        }

        private final Map<Long, Bucket> buckets = new HashMap<>();
        /** Coordinates are stored relative to (ox, oz) to keep float precision. */
        Lines(int ox, int oz) {
            this.ox = ox;
            this.oz = oz;
        }

        /** The four sides of a square. */
        void square(float x0, float z0, float x1, float z1, int colour) {
            add(x0, z0, x1, z0, colour);
            add(x1, z0, x1, z1, colour);
            add(x1, z1, x0, z1, colour);
            add(x0, z1, x0, z0, colour);
        }

        /** One line, bucketed by its midpoint. */
        void add(float x0, float z0, float x1, float z1, int colour) {
            // floorDiv rounds negative positions down, so x = -1 lands in bucket -1 rather than 0.
            // A segment is filed by its midpoint alone, so it may reach slightly past its bucket.
            long key = key(Math.floorDiv((int) Math.floor((x0 + x1) / 2), BUCKET),
                    Math.floorDiv((int) Math.floor((z0 + z1) / 2), BUCKET));
            Bucket b = buckets.computeIfAbsent(key, k -> new Bucket());
            if (b.n == b.colour.length) {
                // Both arrays double together, keeping xz at four floats per colour.
                b.colour = java.util.Arrays.copyOf(b.colour, b.n * 2);
                b.xz = java.util.Arrays.copyOf(b.xz, b.n * 8);
            }
            int i = b.n * 4;
            // Coordinates are stored relative to the origin to keep float precision far from world
            // zero.
            b.xz[i] = x0 - ox;
            b.xz[i + 1] = z0 - oz;
            b.xz[i + 2] = x1 - ox;
            b.xz[i + 3] = z1 - oz;
            b.colour[b.n++] = colour;
        }

        private static long key(int bx, int bz) {
            // The mask stops a negative bz from sign-extending over bx, so bx = 1 and bz = -1 pack
            // to 0x00000001FFFFFFFF.
            return (long) bx << 32 | bz & 0xFFFFFFFFL;
        }

        void draw(Minecraft mc, SubmitNodeCollector collector, PoseStack pose, double y) {
            Vec3 camera = mc.gameRenderer.mainCamera().position();
            // The bucket range covers DRAW_RANGE each way. A camera at x = 0 takes buckets -4 to
            // 4, nine per axis.
            int bx0 = Math.floorDiv((int) Math.floor(camera.x) - DRAW_RANGE, BUCKET);
            int bx1 = Math.floorDiv((int) Math.floor(camera.x) + DRAW_RANGE, BUCKET);
            int bz0 = Math.floorDiv((int) Math.floor(camera.z) - DRAW_RANGE, BUCKET);
            int bz1 = Math.floorDiv((int) Math.floor(camera.z) + DRAW_RANGE, BUCKET);
            // gather the buckets near the camera
            List<Bucket> near = new ArrayList<>();
            for (int bx = bx0; bx <= bx1; bx++) {
                for (int bz = bz0; bz <= bz1; bz++) {
                    Bucket b = buckets.get(key(bx, bz));
                    if (b != null) near.add(b);
                }
            }
            if (near.isEmpty()) return;
            pose.pushPose();
            // Vertices are drawn relative to the origin and the camera, so they stay small floats.
            pose.translate(ox - camera.x, y - camera.y, oz - camera.z);
            collector.submitCustomGeometry(pose, RenderTypes.LINES_TRANSLUCENT, (pp, out) -> {
                for (Bucket b : near) {
                    for (int s = 0; s < b.n; s++) segment(pp, out, b.xz, s * 4, b.colour[s]);
                }
            });
            pose.popPose();
        }

        private static void segment(PoseStack.Pose pose, VertexConsumer out, float[] xz, int i, int colour) {
            float x0 = xz[i];
            float z0 = xz[i + 1];
            float x1 = xz[i + 2];
            float z1 = xz[i + 3];
            float dx = x1 - x0;
            float dz = z1 - z0;
            float len = (float) Math.sqrt(dx * dx + dz * dz);
            // A zero-length segment has no direction, and dividing by its length would give NaN
            // normals.
            if (len < 1.0e-6f) return;
            dx /= len;
            dz /= len;
            // The lines render type takes the segment direction as its normal.
            out.addVertex(pose, x0, 0, z0).setColor(colour).setNormal(pose, dx, 0, dz).setLineWidth(2f);
            out.addVertex(pose, x1, 0, z1).setColor(colour).setNormal(pose, dx, 0, dz).setLineWidth(2f);
        }
    }
}
