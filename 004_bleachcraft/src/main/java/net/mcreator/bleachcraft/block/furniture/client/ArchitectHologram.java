package net.mcreator.bleachcraft.block.furniture.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.mcreator.bleachcraft.block.furniture.ArchitectMode;
import net.mcreator.bleachcraft.block.furniture.ArchitectsToolItem;
import net.mcreator.bleachcraft.block.furniture.RoofPeakBlock;
import net.mcreator.bleachcraft.block.furniture.RoofTileBlock;
import net.mcreator.bleachcraft.block.furniture.TileBlock;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * Client-side preview for the architect's tool : draws the ghost of what the next use of the tool
 * at the current aim would do.
 */
public final class ArchitectHologram {

    /** The plan size used for the grid preview over tiles ; {@code 0} disables the grid preview. */
    public static volatile int previewSize = 0;

    /** Cells drawn as a highlighted set instead of the normal preview while non-empty. */
    public static volatile List<BlockPos> special = List.of();

    private ArchitectHologram() {
    }

    /**
     * This is shared across calls for model part selection in uv().
     */
    private static final RandomSource RANDOM = RandomSource.create();
    /**
     * This is packed block and sky light at their maximum, so textured ghosts ignore the world's
     * lighting.
     */
    private static final int LIGHT = 0x00F000F0;
    private static final int SPECIAL = 0x5068D8FF; // a pale blue, clearly separate from the grid
    /** Cells farther than this from the first cell of the set are not drawn. */
    private static final int SPECIAL_REACH = 32;

    private static final int ON = 0xA05CFF7A;      // a green
    private static final int OFF = 0xA0FF5050;     // a red
    private static final int PICK = 0xA060B8FF;    // a light blue
    private static final int GRID = 0xE0FFD24A;    // the plan grid

    /**
     * The air-fill ghost : a low-opacity red.
     */
    private static final int CLEAR = 0x60FF4040;

    /** No side, then the six block faces. */
    private static final Direction[] SIDES =
            {null, Direction.DOWN, Direction.UP, Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST};

    /** Lifting the edge ghost off the surface it cuts. */
    private static final double LIFT = 0.14;

    /**
     * Draws the current target's preview, or returns {@code false} when there is no player or
     * level, or the architect's tool is not in the main hand.
     */
    public static boolean submit(SubmitNodeCollector collector, PoseStack pose) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || mc.level == null) return false;

        InteractionHand hand = InteractionHand.MAIN_HAND;
        if (!ArchitectsToolItem.is(player.getMainHandItem())) return false;

        // a highlighted cell set takes the place of every other preview
        List<BlockPos> cells = special;
        if (!cells.isEmpty()) {
            special(mc, collector, pose, cells);
            return true;
        }
        // the wiring mode hands itself to the rune-wire renderer
        if (ArchitectsToolItem.mode(player.getMainHandItem()) == ArchitectMode.WIRE) {
            WireHologram.submit(mc, collector, pose);
            return true;
        }
        // From here on, submit returns true whenever the tool is in the main hand, even when
        // nothing is aimed or there is no plan.
        if (!(mc.hitResult instanceof BlockHitResult hit) || hit.getType() != HitResult.Type.BLOCK) return true;
        ClientLevel level = mc.level;
        BlockPos pos = hit.getBlockPos();
        BlockState state = level.getBlockState(pos);

        // with a plan size set, an aimed tile shows the plan grid
        int tileEdge = previewSize;
        if (tileEdge > 0 && state.getBlock() instanceof TileBlock) {
            // A hit on a block's underside draws the grid below the cells.
            grid(mc, collector, pose, pos, tileEdge, hit.getDirection() == Direction.DOWN);
            return true;
        }

        // the tool's own plan for this aim : what follows is a switch on its kind
        ItemStack stack = player.getItemInHand(hand);
        ArchitectsToolItem.Plan plan = ArchitectsToolItem.preview(level, player, stack, hit);
        if (plan == null) return true;
        BlockPos at = plan.pos();
        switch (plan.kind()) {
            // Inflating by 1.004 lifts the ghost just off the block already there. A placement at
            // 1.0 matches the tile exactly.
            case PAINT, CORNER, FOLD, LIFT, RIDGE, ADJUST, RESHAPE -> // the gesture's ghost, slightly inflated over the real surface
                    ghost(mc, collector, pose, at, plan.next(), 1.004F);
            case LAY -> ghost(mc, collector, pose, at, plan.next(), 1.0F); // a placement : exactly the tile it lays
            case EDGE -> {
                // The colour shows the opposite of the current state: green when open(...) is
                // false, red when it is true.
                boolean opens = !RoofTileBlock.open(state, level, at, plan.side());
                plain(mc, collector, pose, at, (p, out) -> edge(p, out, state, plan.side(), opens ? ON : OFF));
            }
            case SOFFIT -> {
                // As with the edge, green means soffit(...) is currently false.
                boolean on = !RoofTileBlock.soffit(state, level, at);
                double sy = soffitY(state);
                // The slab is 0.02 thick, with its top at the computed plane, and reaches 0.02
                // past each side of the cell.
                plain(mc, collector, pose, at, (p, out) -> plainBox(p, out, new AABB(-0.02, sy - 0.02, -0.02, 1.02, sy, 1.02), on ? ON : OFF));
            }
            case FILL -> {
                if (plan.source() == null) {
                    // no fill material : only the cell's outline
                    outline(mc, collector, pose, at, Shapes.block(), 0xCCFF4040);
                } else {
                    body(mc, collector, pose, at, state, plan.source(), 0xA0FFFFFF);
                }
            }
            case CLEAR_FILL -> body(mc, collector, pose, at, state, null, CLEAR);
            case BARS_FILL, BARS_CLEAR -> {
                // every touched cell is outlined, green for a fill with a material and red otherwise ;
                // a fill also shows a textured bar panel in each cell
                int colour = plan.kind() == ArchitectsToolItem.Kind.BARS_CLEAR || plan.source() == null ? 0xCCFF4040 : 0xCC5CFF7A;
                for (BlockPos part : plan.touched()) {
                    outline(mc, collector, pose, part, Shapes.block(), colour);
                }
                if (plan.kind() == ArchitectsToolItem.Kind.BARS_FILL && plan.source() != null) {
                    BlockState source = plan.source();
                    for (BlockPos part : plan.touched()) {
                        // The panel is a thin slab 0.1 thick, centred on the cell along z.
                        geometry(mc, collector, pose, part, (p, out) -> box(p, out, new AABB(0.02, 0.02, 0.45, 0.98, 0.98, 0.55), source, 0x70FFFFFF));
                    }
                }
            }
            case RELAY -> grid(mc, collector, pose, at, plan.size(), hit.getDirection() == Direction.DOWN);
            case PICK -> outline(mc, collector, pose, at, state.getShape(level, at), 0xFF60B8FF);
            default -> {
            }
        }
        return true;
    }

    /**
     * The next state's ghost at the cell, drawn by {@link FurniturePlacementPreview#draw}.
     */
    private static void ghost(Minecraft mc, SubmitNodeCollector collector, PoseStack pose, BlockPos at, @Nullable BlockState next, float inflate) {
        if (next == null) return;
        FurniturePlacementPreview.draw(mc, collector, pose, List.of(new FurniturePlacementPreview.Cell(at, next)), true, inflate);
    }

    private static void outline(Minecraft mc, SubmitNodeCollector collector, PoseStack pose, BlockPos at, VoxelShape shape, int colour) {
        // An empty shape draws no outline.
        if (shape.isEmpty()) return;
        Vec3 camera = mc.gameRenderer.mainCamera().position();
        pose.pushPose();
        // Drawing is relative to the camera, so the geometry that follows uses cell-local
        // coordinates where 0..1 spans the cell.
        pose.translate(at.getX() - camera.x, at.getY() - camera.y, at.getZ() - camera.z);
        collector.submitShapeOutline(pose, shape, RenderTypes.LINES_TRANSLUCENT, colour, 2.0F, false);
        pose.popPose();
    }

    private static void plain(Minecraft mc, SubmitNodeCollector collector, PoseStack pose, BlockPos at, SubmitNodeCollector.CustomGeometryRenderer renderer) {
        Vec3 camera = mc.gameRenderer.mainCamera().position();
        pose.pushPose();
        pose.translate(at.getX() - camera.x, at.getY() - camera.y, at.getZ() - camera.z);
        collector.submitCustomGeometry(pose, RenderTypes.debugQuads(), renderer);
        pose.popPose();
    }

    /**
     * Textured geometry at the cell's offset, drawn translucent with the block atlas.
     */
    private static void geometry(Minecraft mc, SubmitNodeCollector collector, PoseStack pose, BlockPos at,
            SubmitNodeCollector.CustomGeometryRenderer renderer) {
        Vec3 camera = mc.gameRenderer.mainCamera().position();
        pose.pushPose();
        pose.translate(at.getX() - camera.x, at.getY() - camera.y, at.getZ() - camera.z);
        collector.submitCustomGeometry(pose, RenderTypes.entityTranslucent(TextureAtlas.LOCATION_BLOCKS), renderer);
        pose.popPose();
    }

    /**
     * The filled tile, shaped as the tile is, plus the fill depth below it ({@link RoofTileBlock#fillDepth}),
     * inflated against z-fighting : material-textured for a material fill, a plain tint for a clear fill ;
     * the outline repeats the shape.
     */
    private static void body(Minecraft mc, SubmitNodeCollector collector, PoseStack pose, BlockPos at,
            BlockState tile, @Nullable BlockState source, int colour) {
        // Only roof tiles and peaks give their own shape. Any other block previews as a full cube.
        VoxelShape shape = tile.getBlock() instanceof RoofTileBlock t ? t.shape(tile, true)
                : tile.getBlock() instanceof RoofPeakBlock p ? p.shape(tile, true) : Shapes.block();
        int depth = RoofTileBlock.fillDepth(mc.level, at);
        // the fill depth below the tile, as one more box
        java.util.ArrayList<AABB> boxes = new java.util.ArrayList<>(shape.toAabbs());
        if (depth > 0) {
            // The depth box hangs below the cell's floor. For example, a depth of 2 spans y = -2
            // to 0.
            boxes.add(new AABB(0.0, -depth, 0.0, 1.0, 0.0, 1.0));
        }
        if (source == null) {
            plain(mc, collector, pose, at, (entry, out) -> {
                for (AABB b : boxes) {
                    plainBox(entry, out, b.inflate(0.003), colour);
                }
            });
        } else {
            geometry(mc, collector, pose, at, (entry, out) -> {
                for (AABB b : boxes) {
                    box(entry, out, b.inflate(0.003), source, colour);
                }
            });
        }
        outline(mc, collector, pose, at, shape, source == null ? 0xCCFF4040 : 0xCCE8FFF0);
    }

    /**
     * An edge ghost following the tile's surface along the given side.
     */
    private static void edge(PoseStack.Pose p, VertexConsumer out, BlockState tile, Direction side, int colour) {
        // The side is split into eight segments of 1/8 block, so the strip bends with a sloped or
        // curved surface.
        int steps = 8;
        double w = 0.14; // the strip's width, in block units
        // The unit step opposite the side's direction points into the cell. For NORTH (step z =
        // -1), iz = +1, so the strip reaches from z = 0 to z = 0.14.
        double ix = -side.getStepX(), iz = -side.getStepZ();
        for (int i = 0; i < steps; i++) {
            double[] a = edgePoint(side, i / (double) steps);
            double[] b = edgePoint(side, (i + 1) / (double) steps);
            // The surface is sampled in sixteenths and converted back to block units, then raised
            // by LIFT.
            double ya = RoofTileBlock.surface(tile, a[0] * 16, a[1] * 16) / 16.0 + LIFT;
            double yb = RoofTileBlock.surface(tile, b[0] * 16, b[1] * 16) / 16.0 + LIFT;
            double ax = a[0] + ix * w, az = a[1] + iz * w, bx = b[0] + ix * w, bz = b[1] + iz * w;
            // Inner points are clamped to the cell so the surface is sampled only within 0..16.
            double yai = RoofTileBlock.surface(tile, Math.clamp(ax, 0, 1) * 16, Math.clamp(az, 0, 1) * 16) / 16.0 + LIFT;
            double ybi = RoofTileBlock.surface(tile, Math.clamp(bx, 0, 1) * 16, Math.clamp(bz, 0, 1) * 16) / 16.0 + LIFT;
            plainQuad(p, out, new double[][]{ // the strip inward along the surface
                    {a[0], ya, a[1]}, {b[0], yb, b[1]}, {bx, ybi, bz}, {ax, yai, az}}, colour);
            plainQuad(p, out, new double[][]{ // the drop down the side
                    {a[0], ya, a[1]}, {b[0], yb, b[1]}, {b[0], yb - 0.12, b[1]}, {a[0], ya - 0.12, a[1]}}, colour);
        }
    }

    /**
     * The soffit ghost's plane : below the lowest of the tile's corner and centre surface heights.
     */
    private static double soffitY(BlockState tile) {
        double low = 99.0;
        for (double[] c : new double[][]{{0, 0}, {16, 0}, {16, 16}, {0, 16}, {8, 8}}) {
            low = Math.min(low, RoofTileBlock.surface(tile, c[0], c[1]));
        }
        // Surface heights are in sixteenths of a block, so the plane sits 3.5 sixteenths below the
        // lowest sample. For example, a lowest height of 8 gives (8 - 3.5) / 16 = 0.28125.
        return (low - 2.0 - 1.5) / 16.0;
    }

    /**
     * This returns the {x, z} point at fraction t along the cell's edge on that side. Any side
     * other than NORTH, SOUTH or WEST gives the x = 1 edge.
     */
    private static double[] edgePoint(Direction side, double t) {
        return switch (side) {
            case NORTH -> new double[]{t, 0};
            case SOUTH -> new double[]{t, 1};
            case WEST -> new double[]{0, t};
            default -> new double[]{1, t};
        };
    }

    // --- THE SPECIAL CELL PREVIEW -------------------------------------------------------------

    /** The cell list that {@link #specialSet} was built from. */
    private static List<BlockPos> specialFor = List.of();

    /** The packed positions of {@link #specialFor}, for neighbour lookups. */
    private static LongOpenHashSet specialSet = new LongOpenHashSet();
    private static BlockPos cachedStart;

    private static long cachedTime;

    private static void special(Minecraft mc, SubmitNodeCollector collector, PoseStack pose, List<BlockPos> cells) {
        // The set is rebuilt only when `special` holds a different list object than last time,
        // since this is an identity check rather than equals. Assign a new list to change the
        // highlighted cells.
        if (cells != specialFor) {
            LongOpenHashSet set = new LongOpenHashSet(cells.size());
            for (BlockPos at : cells) set.add(at.asLong());
            specialSet = set;
            specialFor = cells;
        }
        LongOpenHashSet set = specialSet;
        // The list is never empty here because submit only calls this for a non-empty list. Every
        // quad is placed relative to this first cell.
        BlockPos origin = cells.get(0);
        double e = 0.006;
        // only faces without a neighbour in the set are drawn, so the inside of the set stays clean
        plain(mc, collector, pose, origin, (p, out) -> {
            for (BlockPos cell : cells) {
                int dx = cell.getX() - origin.getX(), dy = cell.getY() - origin.getY(), dz = cell.getZ() - origin.getZ();
                // Cells more than 32 blocks from the first cell on any axis are skipped. For
                // example, a cell at dx = 33 is not drawn, but one at dx = 32 is.
                if (Math.abs(dx) > SPECIAL_REACH || Math.abs(dy) > SPECIAL_REACH || Math.abs(dz) > SPECIAL_REACH) continue;
                for (Direction d : Direction.values()) {
                    // A face shared with another cell of the set is skipped, so adjacent cells
                    // draw a single outer shell.
                    if (set.contains(cell.relative(d).asLong())) continue;
                    double x0 = dx - e, y0 = dy - e, z0 = dz - e, x1 = dx + 1 + e, y1 = dy + 1 + e, z1 = dz + 1 + e;
                    double[][] v = switch (d) {
                        case NORTH -> new double[][]{{x0, y0, z0}, {x0, y1, z0}, {x1, y1, z0}, {x1, y0, z0}};
                        case SOUTH -> new double[][]{{x0, y0, z1}, {x1, y0, z1}, {x1, y1, z1}, {x0, y1, z1}};
                        case WEST -> new double[][]{{x0, y0, z0}, {x0, y0, z1}, {x0, y1, z1}, {x0, y1, z0}};
                        case DOWN -> new double[][]{{x0, y0, z0}, {x1, y0, z0}, {x1, y0, z1}, {x0, y0, z1}};
                        case UP -> new double[][]{{x0, y1, z0}, {x0, y1, z1}, {x1, y1, z1}, {x1, y1, z0}};
                        case EAST -> new double[][]{{x1, y0, z0}, {x1, y1, z0}, {x1, y1, z1}, {x1, y0, z1}};
                    };
                    plainQuad(p, out, v, SPECIAL);
                }
            }
        });
    }

    // --- THE GRID PREVIEW ---------------------------------------------------------------------

    /**
     * The tile field last read around the aimed tile, reused for a few ticks instead of being
     * read again every frame.
     */
    private static List<BlockPos> cachedField = List.of();

    /**
     * Draws the plan grid over the tile field : each cell's edges on a plan boundary or at the
     * field's border are drawn as flat strips.
     */
    private static void grid(Minecraft mc, SubmitNodeCollector collector, PoseStack pose, BlockPos pos, int n, boolean ceiling) {
        // the field is re-read when the aim moves, after 10 ticks, or when the game time goes back
        long now = mc.level.getGameTime();
        // `cachedStart` starts as null, so the first call always reads the field. A game time
        // lower than the cached one means time went back, and without this check the cache would
        // live until the time passed the old value again.
        if (!pos.equals(cachedStart) || now - cachedTime > 10 || now < cachedTime) {
            cachedField = ArchitectsToolItem.tileField(mc.level, pos);
            cachedStart = pos.immutable();
            cachedTime = now;
        }
        List<BlockPos> field = cachedField;
        if (field.isEmpty()) return;
        // The field is copied to a hash set so the neighbour checks below are constant-time.
        Set<BlockPos> in = new HashSet<>(field);
        int minX = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        for (BlockPos at : field) {
            minX = Math.min(minX, at.getX());
            minZ = Math.min(minZ, at.getZ());
        }
        int x0 = minX, z0 = minZ;
        // When aimed at a face from below, the grid sits just under the cell's bottom, otherwise
        // just above its top. The 0.004 gap keeps it off the surface.
        double y = ceiling ? -0.004 : 1.004;
        double w = 0.05;
        // This distance is measured from the aimed tile, not from the field's corner.
        int reach = 20; // only cells within this many blocks of the aimed tile are drawn
        plain(mc, collector, pose, pos, (p, out) -> {
            for (BlockPos cell : field) {
                int dx = cell.getX() - pos.getX(), dz = cell.getZ() - pos.getZ();
                if (Math.abs(dx) > reach || Math.abs(dz) > reach) continue;
                // Plan cells are counted from the field's minimum x and z corner. For example,
                // with n = 3 and minX = 10, a cell at x = 15 gets ox = 2 and draws its east strip
                // as a plan boundary.
                int ox = Math.floorMod(cell.getX() - x0, n);
                int oz = Math.floorMod(cell.getZ() - z0, n);
                // An edge is drawn either on a plan boundary or where the neighbour is missing
                // from the field, so the field's outer border is always closed.
                boolean west = ox == 0 || !in.contains(cell.west());
                boolean east = ox == n - 1 || !in.contains(cell.east());
                boolean north = oz == 0 || !in.contains(cell.north());
                boolean south = oz == n - 1 || !in.contains(cell.south());
                if (west) flat(p, out, dx, y, dz, dx + w, dz + 1);
                if (east) flat(p, out, dx + 1 - w, y, dz, dx + 1, dz + 1);
                if (north) flat(p, out, dx, y, dz, dx + 1, dz + w);
                if (south) flat(p, out, dx, y, dz + 1 - w, dx + 1, dz + 1);
            }
        });
    }

    private static void flat(PoseStack.Pose p, VertexConsumer out, double xa, double y, double za, double xb,
                             double zb) {
        plainQuad(p, out, new double[][]{{xa, y, za}, {xb, y, za}, {xb, y, zb}, {xa, y, zb}}, GRID);
    }

    /**
     * The UV span of the model's first quad on the requested face, falling back to the unculled
     * quads, or {@code null} for a quad-less model.
     */
    private static float @Nullable [] uv(Minecraft mc, BlockState state, @Nullable Direction side) {
        ArrayList<BlockStateModelPart> parts = new ArrayList<>();
        mc.getModelManager().getBlockStateModelSet().get(state).collectParts(RANDOM, parts);
        // The requested face is tried first, then the unculled quads. The first quad found decides
        // the span, and later quads are ignored.
        for (Direction dir : new Direction[]{side, null}) {
            for (BlockStateModelPart part : parts) {
                for (BakedQuad quad : part.getQuads(dir)) {
                    // Taking the min and max over the four corners gives the bounding UV rectangle
                    // even when the quad's UVs are rotated.
                    float u0 = Float.MAX_VALUE, v0 = Float.MAX_VALUE, u1 = -Float.MAX_VALUE, v1 = -Float.MAX_VALUE;
                    for (int i = 0; i < 4; i++) {
                        long uv = quad.packedUV(i);
                        u0 = Math.min(u0, net.minecraft.client.model.geom.builders.UVPair.unpackU(uv));
                        u1 = Math.max(u1, net.minecraft.client.model.geom.builders.UVPair.unpackU(uv));
                        v0 = Math.min(v0, net.minecraft.client.model.geom.builders.UVPair.unpackV(uv));
                        v1 = Math.max(v1, net.minecraft.client.model.geom.builders.UVPair.unpackV(uv));
                    }
                    return new float[]{u0, v0, u1, v1};
                }
            }
        }
        return null;
    }

    /**
     * AABB {@code b} textured with {@code texture} all the way around : each face uses the UV span
     * of the model's matching face. Faces whose model carries no quad are skipped.
     */
    private static void box(PoseStack.Pose p, VertexConsumer out, AABB b, BlockState texture, int argb) {
        Minecraft mc = Minecraft.getInstance();
        for (Direction d : Direction.values()) {
            float[] uv = uv(mc, texture, d);
            if (uv == null) continue;
            double[][] v = switch (d) { // each face's corners
                case NORTH -> new double[][]{{b.maxX, b.maxY, b.minZ}, {b.maxX, b.minY, b.minZ}, {b.minX, b.minY, b.minZ}, {b.minX, b.maxY, b.minZ}};
                case SOUTH -> new double[][]{{b.minX, b.maxY, b.maxZ}, {b.minX, b.minY, b.maxZ}, {b.maxX, b.minY, b.maxZ}, {b.maxX, b.maxY, b.maxZ}};
                case WEST -> new double[][]{{b.minX, b.maxY, b.minZ}, {b.minX, b.minY, b.minZ}, {b.minX, b.minY, b.maxZ}, {b.minX, b.maxY, b.maxZ}};
                case DOWN -> new double[][]{{b.minX, b.minY, b.minZ}, {b.maxX, b.minY, b.minZ}, {b.maxX, b.minY, b.maxZ}, {b.minX, b.minY, b.maxZ}};
                case UP -> new double[][]{{b.minX, b.maxY, b.minZ}, {b.minX, b.maxY, b.maxZ}, {b.maxX, b.maxY, b.maxZ}, {b.maxX, b.maxY, b.minZ}};
                case EAST -> new double[][]{{b.maxX, b.maxY, b.maxZ}, {b.maxX, b.minY, b.maxZ}, {b.maxX, b.minY, b.minZ}, {b.maxX, b.maxY, b.minZ}};
            };
            quad(p, out, v, uv, argb, d.getStepX(), d.getStepY(), d.getStepZ());
        }
    }

    /**
     * AABB {@code b} as six plain coloured faces.
     */
    private static void plainBox(PoseStack.Pose p, VertexConsumer out, AABB b, int argb) {
        // Corners 0 to 3 are the bottom face and corners 4 to 7 are the top face, in the same x/z
        // order.
        double[][] c = {
                {b.minX, b.minY, b.minZ}, {b.maxX, b.minY, b.minZ}, {b.maxX, b.minY, b.maxZ}, {b.minX, b.minY, b.maxZ},
                {b.minX, b.maxY, b.minZ}, {b.maxX, b.maxY, b.minZ}, {b.maxX, b.maxY, b.maxZ}, {b.minX, b.maxY, b.maxZ}};
        // down, up, north, south, west, east
        int[][] faces = {{0, 1, 2, 3}, {4, 7, 6, 5}, {0, 4, 5, 1}, {3, 2, 6, 7}, {0, 3, 7, 4}, {1, 5, 6, 2}};
        for (int[] f : faces) {
            plainQuad(p, out, new double[][]{c[f[0]], c[f[1]], c[f[2]], c[f[3]]}, argb);
        }
    }

    /**
     * Emits one plain (untextured) quad in the given ARGB colour.
     */
    private static void plainQuad(PoseStack.Pose p, VertexConsumer out, double[][] v, int argb) {
        // Alpha uses an unsigned shift because colours with a high alpha have the sign bit set.
        // For example, alpha 0xA0 gives 160 / 255 ≈ 0.63.
        float a = (argb >>> 24) / 255f, r = ((argb >> 16) & 0xFF) / 255f, g = ((argb >> 8) & 0xFF) / 255f, bl = (argb & 0xFF) / 255f;
        for (int i = 0; i < 4; i++) {
            out.addVertex(p, (float) v[i][0], (float) v[i][1], (float) v[i][2]).setColor(r, g, bl, a);
        }
    }

    /**
     * Emits a textured quad in both windings, with the normal flipped for the back, so it shows
     * from either side.
     */
    private static void quad(PoseStack.Pose p, VertexConsumer out, double[][] v, float[] uv, int argb, float nx,
                             float ny, float nz) {
        float a = (argb >>> 24) / 255f, r = ((argb >> 16) & 0xFF) / 255f, g = ((argb >> 8) & 0xFF) / 255f, bl = (argb & 0xFF) / 255f;
        // The UV corners follow each face's vertex order, where the first vertex is at the top:
        // (u0, v0), then (u0, v1) below it, and so on.
        float[][] uvs = {{uv[0], uv[1]}, {uv[0], uv[3]}, {uv[2], uv[3]}, {uv[2], uv[1]}};
        for (int i = 0; i < 4; i++) {
            out.addVertex(p, (float) v[i][0], (float) v[i][1], (float) v[i][2]).setColor(r, g, bl, a).setUv(uvs[i][0], uvs[i][1])
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(LIGHT).setNormal(p, nx, ny, nz);
        }
        // The same corners are sent in reverse order with the normal negated, so the back side is
        // visible too.
        for (int i = 3; i >= 0; i--) {
            out.addVertex(p, (float) v[i][0], (float) v[i][1], (float) v[i][2]).setColor(r, g, bl, a).setUv(uvs[i][0], uvs[i][1])
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(LIGHT).setNormal(p, -nx, -ny, -nz);
        }
    }
}
