/*
 * Builds a deterministic plan of decorative landforms (trees, bone fossils, bone and dripstone
 * spikes, red pillars, quartz shelves and cave columns) as lists of solid geometric primitives,
 * using only the world seed and queries to a Terrain. forCell plans one grid cell of one Layer: it
 * derives a per-cell salt, runs that layer's planner and then checks that every formation stays
 * inside the cell widened by the layer's reach. forChunk asks a Cells source for every cell whose
 * widened area can touch a 16x16 chunk, keeps the formations whose bounds overlap it and sorts
 * them into a fixed order. Each primitive answers per-block containment, and a formation's bounds
 * are the union of its pieces' bounds. Skulls are re-posed onto the ground and checked by
 * rasterising and flood-filling them before they are accepted.
 */
package net.mcreator.bleachcraft.worldgen.hueco;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * Deterministic plan of Hueco Mundo landforms: each layer's grid cells are planned
 * independently and the formations touching a chunk are gathered from them.
 * {@snippet lang = java :
 * List<Formation> formations = HuecoLandformPlan.forChunk(chunkX, chunkZ, cells);
 * }
 */
public final class HuecoLandformPlan {
        /** Lowest Y any formation may reach. */
        public static final int MIN_DECORATION_Y = -40;
        /** Highest Y any formation may reach. */
        public static final int CEILING = 311;

        /**
         * The _X, _Y and _Z variants record which world axis a wood or bone piece mainly runs
         * along; branch, root and bone code picks one from the largest component of the segment's
         * direction.
         */
        public enum Material {
                WOOD_Y,
                WOOD_X,
                WOOD_Z,
                BONE_Y,
                BONE_X,
                BONE_Z,
                STONE,
                DRIPSTONE,
                QUARTZ,
                RED,
                WEATHERED_RED
        }

        /**
         * Ordinal order matters in two places: forChunk sorts by ordinal, with the hollow trees
         * ranked as SURFACE_TREE, and surface picks a fossil as Kind.values()[RIBCAGE.ordinal() +
         * 0..4], so RIBCAGE, SKULL, CLAW, SPINE and LIMB must stay contiguous and in this order.
         */
        public enum Kind {
                UPRIGHT_TREE,
                SPREADING_TREE,
                SURFACE_TREE,
                RIBCAGE,
                SKULL,
                CLAW,
                SPINE,
                LIMB,
                BONE_SPIKE,
                GIANT_BONE_SPIKE,
                RED_PILLAR,
                FALLEN_PILLAR,
                QUARTZ_SHELF,
                STALAGMITE,
                STALACTITE,
                MINERAL_RIDGE,
                JOINED_COLUMN,
                CHASM_FLOOR_SPIKE,
                CHASM_WALL_SPIKE,
                HOLLOW_UPRIGHT_TREE,
                HOLLOW_SPREADING_TREE
        }

        /**
         * spacing is the side of a square planning cell in blocks; reach is how far a formation's
         * bounds may extend past that cell. forCell enforces reach, and forChunk relies on it to
         * know which cells to ask. For FOREST and a chunk spanning x 0..15, the cells looked at
         * run from floorDiv(-48, 64) = -1 to floorDiv(63, 64) = 0.
         */
        public enum Layer {
                FOREST(64, 48),
                SURFACE(64, 96),
                CAVES(64, 40),
                PILLARS(384, 256),
                HOLLOW_FOREST(64, 48);
                public final int spacing;
                public final int reach;

                Layer(final int spacing, final int reach) {
                        this.spacing = spacing;
                        this.reach = reach;
                }
        }

        /**
         * Vertical span of an open cave at one column, as block Y values.
         */
        public record Cave(int floor, int ceiling) {
                public int height() {
                        return ceiling - floor;
                }
        }

        /**
         * Top and bottom Y of a solid ground layer at one column, as reported by Terrain.ground.
         */
        public record Ground(int top, int bottom) {
                /**
                 * True when y stays at least margin blocks inside the layer; for top 70 and bottom
                 * 60, supports(65, 4) checks 61 >= 60 and 69 <= 70 and returns true.
                 */
                public boolean supports(final int y, final int margin) {
                        return y - margin >= bottom && y + margin <= top;
                }
        }

        /**
         * Every world query the planners make goes through this interface, so one seed and one
         * Terrain always give the same queries.
         */
        public interface Terrain {
                int surface(int x, int z);

                HuecoLayout.Column column(int x, int z);

                String biome(int x, int y, int z);

                boolean reserved(int x, int z, double excess);

                Cave cave(int x, int z);

                /**
                 * With this default, hollowForest skips every candidate, because it requires a
                 * non-null Ground.
                 */
                default Ground ground(final int x, final int z) {
                        return null;
                }
        }

        /**
         * Inclusive integer block box around a formation or primitive.
         */
        public record Bounds(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
                /**
                 * Tests only X and Z overlap with the inclusive rectangle x..outerX, z..outerZ; Y
                 * is ignored.
                 */
                public boolean intersects(final int x, final int z, final int outerX, final int outerZ) {
                        return maxX >= x && minX <= outerX && maxZ >= z && minZ <= outerZ;
                }

                public Bounds union(final Bounds bounds) {
                        return new Bounds(Math.min(minX, bounds.minX), Math.min(minY, bounds.minY), Math.min(minZ, bounds.minZ), Math.max(maxX, bounds.maxX),
                                        Math.max(maxY, bounds.maxY), Math.max(maxZ, bounds.maxZ));
                }
        }

        /**
         * The closed set of shapes a formation is built from; contains is asked for integer block
         * coordinates, and bounds must enclose every block for which it returns true.
         */
        public sealed interface Primitive permits Tube, PlanarTube, Ellipsoid, Skull {
                Bounds bounds();

                Material material();

                boolean contains(int x, int y, int z);
        }

        /**
         * Keeps only the part of a tube on the side of the plane where nx*x + ny*y + nz*z <= cut.
         * It reports the whole tube's bounds, which still enclose the clipped shape.
         */
        public record PlanarTube(Tube tube, double nx, double ny, double nz, double cut) implements Primitive {
                @Override
                public Bounds bounds() {
                        return tube.bounds();
                }

                @Override
                public Material material() {
                        return tube.material();
                }

                @Override
                public boolean contains(final int x, final int y, final int z) {
                        // The small tolerance keeps blocks lying exactly on the cutting plane
                        // despite floating-point rounding.
                        return nx * x + ny * y + nz * z <= cut + 1.0e-9 && tube.contains(x, y, z);
                }
        }

        /**
         * Segment from a to b whose radius changes linearly from r0 at a to r1 at b, with rounded
         * ends; faceted trims the cross-section into an angular outline.
         */
        public record Tube(double ax, double ay, double az, double bx, double by, double bz, double r0, double r1, Material material, boolean faceted)
                        implements Primitive {
                @Override
                public Bounds bounds() {
                        // The radius is raised to at least 0.5 so the box still covers the blocks
                        // claimed by the thin-axis fallback in contains.
                        var radius = Math.max(0.5, Math.max(r0, r1));
                        return HuecoLandformPlan.boundsOf(Math.min(ax, bx) - radius, Math.min(ay, by) - radius, Math.min(az, bz) - radius,
                                        Math.max(ax, bx) + radius, Math.max(ay, by) + radius, Math.max(az, bz) + radius);
                }

                @Override
                public boolean contains(final int x, final int y, final int z) {
                        var dx = bx - ax;
                        var dy = by - ay;
                        var dz = bz - az;
                        var lengthSquared = dx * dx + dy * dy + dz * dz;
                        // t is the block's projection onto the segment, clamped to 0..1, so blocks
                        // past either end are measured to the nearest endpoint; a zero-length tube
                        // becomes a sphere around a.
                        var t = lengthSquared == 0.0 ? 0.0 : Math.clamp(((x - ax) * dx + (y - ay) * dy + (z - az) * dz) / lengthSquared, 0.0, 1.0);
                        var px = x - ax - t * dx;
                        var py = y - ay - t * dy;
                        var pz = z - az - t * dz;
                        // Radius at the projected point; for r0 2, r1 1 and t 0.5 it is 1.5.
                        var radius = r0 + (r1 - r0) * t;
                        var distanceSquared = px * px + py * py + pz * pz;
                        // For faceted tubes, 0.82 times the Euclidean distance plus 0.28 times the
                        // largest single-axis offset must also fit the radius. Along a world axis
                        // both distances are equal, so the limit is radius / 1.1, about 0.91
                        // radius. On an in-plane diagonal the largest offset is d/√2, giving about
                        // 1.018 d, or roughly 0.98 radius. This flattens the outline along the
                        // axes.
                        if (distanceSquared <= radius * radius
                                        && (!faceted || 0.82 * Math.sqrt(distanceSquared) + 0.28 * Math.max(Math.abs(px), Math.max(Math.abs(py), Math.abs(pz))) <= radius))
                                return true;
                        // Thin segments still claim every block their axis passes through.
                        return distanceSquared <= .750000001 && intersectsVoxel(x, y, z, dx, dy, dz);
                }

                /**
                 * Slab test for whether the segment passes through the unit cube around block (x,
                 * y, z). Each axis narrows the allowed parameter range low..high to where the
                 * segment lies within half a block of that coordinate, and an empty range means a
                 * miss. An axis the segment does not move along is checked directly against a. The
                 * tiny widening past 0.5 counts touching faces as hits. The caller's .75 pre-check
                 * is the squared half-diagonal of a unit cube, the largest distance a segment
                 * passing through the cube can be from its centre.
                 */
                private boolean intersectsVoxel(final int x, final int y, final int z, final double dx, final double dy, final double dz) {
                        var low = 0.0;
                        var high = 1.0;
                        if (Math.abs(dx) < 1e-12) {
                                if (Math.abs(x - ax) > .500000001)
                                        return false;
                        } else {
                                var a = (x - .500000001 - ax) / dx;
                                var b = (x + .500000001 - ax) / dx;
                                low = Math.max(low, Math.min(a, b));
                                high = Math.min(high, Math.max(a, b));
                                if (low > high)
                                        return false;
                        }
                        if (Math.abs(dy) < 1e-12) {
                                if (Math.abs(y - ay) > .500000001)
                                        return false;
                        } else {
                                var a = (y - .500000001 - ay) / dy;
                                var b = (y + .500000001 - ay) / dy;
                                low = Math.max(low, Math.min(a, b));
                                high = Math.min(high, Math.max(a, b));
                                if (low > high)
                                        return false;
                        }
                        if (Math.abs(dz) < 1e-12) {
                                if (Math.abs(z - az) > .500000001)
                                        return false;
                        } else {
                                var a = (z - .500000001 - az) / dz;
                                var b = (z + .500000001 - az) / dz;
                                low = Math.max(low, Math.min(a, b));
                                high = Math.min(high, Math.max(a, b));
                                if (low > high)
                                        return false;
                        }
                        return true;
                }
        }

        /**
         * Ellipsoid turned by angle about the vertical axis through its centre; ry is always the
         * vertical semi-axis.
         */
        public record Ellipsoid(double x, double y, double z, double rx, double ry, double rz, double angle, Material material) implements Primitive {
                @Override
                public Bounds bounds() {
                        // The larger horizontal radius is used on both X and Z because the
                        // rotation can swing either radius onto either axis, which keeps the box
                        // covering the shape at any angle.
                        var horizontal = Math.max(rx, rz);
                        return HuecoLandformPlan.boundsOf(x - horizontal, y - ry, z - horizontal, x + horizontal, y + ry, z + horizontal);
                }

                @Override
                public boolean contains(final int px, final int py, final int pz) {
                        var dx = px - x;
                        var dz = pz - z;
                        var cos = Math.cos(angle);
                        var sin = Math.sin(angle);
                        // u and w are the block offset rotated into the ellipsoid's frame and
                        // divided by the semi-axes, so the point is inside when the sum of squares
                        // is at most 1.
                        var u = (dx * cos + dz * sin) / rx;
                        var v = (py - y) / ry;
                        var w = (-dx * sin + dz * cos) / rz;
                        return u * u + v * v + w * w <= 1.0;
                }
        }

        /**
         * Row-major 3x3 matrix: apply maps a local skull-frame offset to a world offset, and
         * Skull.contains multiplies by the transpose to go back.
         */
        public record FossilPose(double xx, double xy, double xz, double yx, double yy, double yz, double zx, double zy, double zz) {
                /**
                 * With pitch and roll zero this reduces to a turn about the vertical axis, mapping
                 * (x, z) to (x cos − z sin, x sin + z cos). That is the same turn localTube
                 * applies, so a yaw-only skull lines up with the bone tubes placed around it.
                 */
                public static FossilPose of(final double yaw, final double pitch, final double roll) {
                        var cosYaw = Math.cos(yaw);
                        var sinYaw = Math.sin(yaw);
                        var cosPitch = Math.cos(pitch);
                        var sinPitch = Math.sin(pitch);
                        var cosRoll = Math.cos(roll);
                        var sinRoll = Math.sin(roll);
                        // Rotation matrix from yaw, pitch and roll.
                        return new FossilPose(cosYaw * cosRoll, -cosYaw * sinRoll * cosPitch - sinYaw * sinPitch, cosYaw * sinRoll * sinPitch - sinYaw * cosPitch,
                                        sinRoll, cosRoll * cosPitch, -cosRoll * sinPitch, sinYaw * cosRoll, -sinYaw * sinRoll * cosPitch + cosYaw * sinPitch,
                                        sinYaw * sinRoll * sinPitch + cosYaw * cosPitch);
                }

                /**
                 * Matrix times the column vector (x, y, z).
                 */
                public Vec3 apply(final double x, final double y, final double z) {
                        return new Vec3(xx * x + xy * y + xz * z, yx * x + yy * y + yz * z, zx * x + zy * y + zz * z);
                }
        }

        /**
         * Hollow skull shell with eye sockets and a nasal opening, oriented by a pose;
         * chips are block positions removed from it.
         */
        public record Skull(double x, double y, double z, double width, double height, double length, FossilPose pose, Set<Long> chips) implements Primitive {
                /**
                 * Set.copyOf makes chips immutable and throws on a null set or a null element.
                 */
                public Skull {
                        chips = Set.copyOf(chips);
                }

                public Skull(final double x, final double y, final double z, final double width, final double height, final double length, final FossilPose pose) {
                        this(x, y, z, width, height, length, pose, Set.of());
                }

                /**
                 * Yaw-only pose, used for the upright skull before restSkull re-poses it.
                 */
                public Skull(final double x, final double y, final double z, final double width, final double height, final double length, final double angle) {
                        this(x, y, z, width, height, length, FossilPose.of(angle, 0.0, 0.0));
                }

                @Override
                public Bounds bounds() {
                        var minX = Double.POSITIVE_INFINITY;
                        var minY = minX;
                        var minZ = minX;
                        var maxX = -minX;
                        var maxY = -minX;
                        var maxZ = -minX;
                        // The eight corners of the local box that contains rejects outside of (|u|
                        // ≤ 1, v from -.58 to 1, w from -1.12 to .72) are posed and enclosed.
                        // Because a box's rotated corners bound the rotated box, the result covers
                        // every block contains can accept.
                        for (var u : new double[] { -width, width })
                                for (var v : new double[] { -.58 * height, height })
                                        for (var w : new double[] { -1.12 * length, .72 * length }) {
                                                var point = pose.apply(u, v, w);
                                                minX = Math.min(minX, point.x);
                                                minY = Math.min(minY, point.y);
                                                minZ = Math.min(minZ, point.z);
                                                maxX = Math.max(maxX, point.x);
                                                maxY = Math.max(maxY, point.y);
                                                maxZ = Math.max(maxZ, point.z);
                                        }
                        return HuecoLandformPlan.boundsOf(x + minX, y + minY, z + minZ, x + maxX, y + maxY, z + maxZ);
                }

                @Override
                public Material material() {
                        // The bone orientation follows the world direction of the skull's local up
                        // axis, the matrix's second column.
                        return HuecoLandformPlan.boneAxis(pose.xy, pose.yy, pose.zy);
                }

                @Override
                public boolean contains(final int px, final int py, final int pz) {
                        // Chipped positions are removed before any shape test, so connectedSkull
                        // can cut stray blocks out of the shell.
                        if (!chips.isEmpty() && chips.contains(BlockPos.asLong(px, py, pz)))
                                return false;
                        var dx = px - x;
                        var dy = py - y;
                        var dz = pz - z;
                        // World offset turned into the skull frame by the transposed pose and
                        // divided by the half-sizes; u is across, v up and w forward.
                        var u = (pose.xx * dx + pose.yx * dy + pose.zx * dz) / width;
                        var v = (pose.xy * dx + pose.yy * dy + pose.zy * dz) / height;
                        var w = (pose.xz * dx + pose.yz * dy + pose.zz * dz) / length;
                        // Rejects everything below the jaw line and in front of the snout, which
                        // matches the limits the bounds corners assume.
                        if (v < -.58 || w > .72)
                                return false;
                        // Outer dome: semi-axes 1, .82 and 1 around (0, .18, -.12). Inner cavity:
                        // semi-axes .72, .52 and .65 around the same centre. The cranium is the
                        // shell between them, minus the lower front region where the face takes
                        // over.
                        var dome = u * u + (v - .18) * (v - .18) / .6723999999999999 + (w + .12) * (w + .12);
                        var inner = u * u / .5184 + (v - .18) * (v - .18) / .27040000000000003 + (w + .12) * (w + .12) / .42250000000000004;
                        var cranium = dome <= 1 && inner >= 1 && !(w > -.05 && v < -.1);
                        // The face is a box in front of the cranium, narrowing from .94 to .55
                        // half-width below v = -.34 to form the muzzle.
                        var faceWidth = v < -.34 ? .55 : .94;
                        var face = v >= -.58 && v <= .36 && Math.abs(u) <= faceWidth && w >= .2 && w <= .69;
                        if (!cranium && !face)
                                return false;
                        // Two eye sockets cut as fourth-power superellipses of radius .24 at u =
                        // ±.53, v = -.13, only in the front half (w > -.05).
                        for (var side : new int[] { -1, 1}) {
                                var a = (u - side * .53) / .24;
                                var b = (v + .13) / .24;
                                if (w > -.05 && a * a * a * a + b * b * b * b < 1)
                                        return false;
                        }
                        // Nasal opening that widens downward: at v = -.5 its half-width is .105 +
                        // .3 * .37 ≈ .216.
                        if (w > .12 && v < -.2 && Math.abs(u) < .105 + (-v - .2) * .37)
                                return false;
                        return true;
                }
        }

        /**
         * One planned landform. salt is the value its random choices were drawn from and breaks
         * sort ties in forChunk. The pieces list is copied, and bounds must be the union of the
         * pieces' bounds.
         */
        public record Formation(long salt, Kind kind, int x, int y, int z, double nominalHeight, double nominalSpan, List<Primitive> pieces, Bounds bounds) {
                public Formation {
                        pieces = List.copyOf(pieces);
                }

                /**
                 * Whether the X/Z footprint overlaps the 16x16 chunk whose lowest corner is (minX,
                 * minZ).
                 */
                public boolean intersects(final int minX, final int minZ) {
                        return bounds.intersects(minX, minZ, minX + 15, minZ + 15);
                }
        }

        public record Cell(List<Formation> formations) {
                public Cell {
                        formations = List.copyOf(formations);
                }
        }

        /**
         * Source of planned cells that forChunk reads from; forChunk asks it for each layer and
         * cell index in its range.
         */
        @FunctionalInterface
        public interface Cells {
                Cell get(Layer layer, int cellX, int cellZ);
        }

        private HuecoLandformPlan() {
        }

        /**
         * Cells are read layer by layer. For each layer, the cell range covers every cell whose
         * area widened by reach can touch the chunk. forCell guarantees no formation leaves that
         * widened area, so no overlapping formation is missed. Each formation is kept once, from
         * its own cell. The result is immutable.
         */
        public static List<Formation> forChunk(final int chunkX, final int chunkZ, final Cells cells) {
                var x = chunkX * 16;
                var z = chunkZ * 16;
                var result = new ArrayList<Formation>();
                for (var layer : Layer.values())
                        for (var cx = Math.floorDiv(x - layer.reach, layer.spacing); cx <= Math.floorDiv(x + 15 + layer.reach, layer.spacing); cx++)
                                for (var cz = Math.floorDiv(z - layer.reach, layer.spacing); cz <= Math.floorDiv(z + 15 + layer.reach, layer.spacing); cz++)
                                        for (var formation : cells.get(layer, cx, cz).formations)
                                                if (formation.intersects(x, z))
                                                        result.add(formation);
                // The sort fixes the order regardless of cell iteration order: by kind rank, then
                // by salt.
                result.sort(Comparator.<Formation>comparingInt(formation -> overlapPriority(formation.kind)).thenComparingLong(Formation::salt));
                return List.copyOf(result);
        }

        /**
         * Plans one cell of one layer. The same seed, layer, cell and Terrain answers always give
         * the same formations, because every random draw comes from the salt derived here.
         */
        public static Cell forCell(final long seed, final Layer layer, final int cx, final int cz, final Terrain terrain) {
                // The salt mixes the seed, both cell indices and the layer, so neighbouring cells
                // and different layers at the same index get unrelated draws.
                var salt = HuecoLayout.mix(seed ^ (long) cx * 73_428_767L ^ (long) cz * 912_931L ^ (long) (layer.ordinal() + 1) * 6_714_079_026_747_226_935L);
                var baseX = cx * layer.spacing;
                var baseZ = cz * layer.spacing;
                var out = new ArrayList<Formation>();
                switch (layer) {
                case FOREST -> forest(out, salt, baseX, baseZ, terrain);
                case SURFACE -> {
                        surface(out, salt, baseX, baseZ, terrain);
                        // Surface cells also get chasm spikes from HuecoChasmSpikes, which appends
                        // to the same list and is checked by the same bounds test below.
                        HuecoChasmSpikes.plan(out, salt, baseX, baseZ, terrain);
                }
                case CAVES -> caves(out, salt, baseX, baseZ, terrain);
                case PILLARS -> pillars(out, salt, baseX, baseZ, terrain);
                case HOLLOW_FOREST -> hollowForest(out, seed, salt, baseX, baseZ, terrain);
                }
                // Throws when any formation reaches past the cell widened by reach. For a FOREST
                // cell with cx 1 the allowed X range is 64 − 48 = 16 to 64 + 63 + 48 = 175.
                // forChunk would miss formations outside that range, so this is checked for every
                // cell.
                for (var formation : out) {
                        var bounds = formation.bounds;
                        if (!bounds.intersects(baseX - layer.reach, baseZ - layer.reach, baseX + layer.spacing - 1 + layer.reach, baseZ + layer.spacing - 1 + layer.reach)
                                        || bounds.minX < baseX - layer.reach || bounds.maxX > baseX + layer.spacing - 1 + layer.reach
                                        || bounds.minZ < baseZ - layer.reach || bounds.maxZ > baseZ + layer.spacing - 1 + layer.reach)
                                throw new IllegalStateException("Hueco formation exceeds complete replay bounds: " + formation.kind);
                }
                return new Cell(out);
        }

        /**
         * The hollow tree kinds share SURFACE_TREE's rank, so among them only salt decides the
         * order.
         */
        private static int overlapPriority(final Kind kind) {
                return kind == Kind.HOLLOW_UPRIGHT_TREE || kind == Kind.HOLLOW_SPREADING_TREE ? Kind.SURFACE_TREE.ordinal() : kind.ordinal();
        }

        /**
         * Candidate trunks for the hollow forest. Each passes biome, distance, clearing,
         * neighbour, ground and root checks, and any failed check drops that candidate only.
         */
        private static void hollowForest(final List<Formation> out, final long seed, final long salt, final int bx, final int bz, final Terrain t) {
                // Jittered 6x6 grid of candidate trunks per cell.
                for (var ix = 0; ix < 6; ix++)
                        for (var iz = 0; iz < 6; iz++) {
                                var s = HuecoLayout.mix(salt ^ (ix * 6L + iz + 1) * 19_846_541_594L);
                                // Grid step is 64 / 6 ≈ 10.67, matching HOLLOW_FOREST's spacing.
                                // With ix 0 the trunk sits at bx + 5 plus a jitter of -2..+2.
                                var x = bx + (int) (((double) ix + .5) * 64.0 / 6.0) + (int) (u(s, 1) * 5.0) - 2;
                                var z = bz + (int) (((double) iz + .5) * 64.0 / 6.0) + (int) (u(s, 2) * 5.0) - 2;
                                var estimate = t.surface(x, z);
                                var source = t.biome(x, estimate + 2, z);
                                // Skips candidates outside the hollow_forest biome, within 650 +
                                // 28 blocks of the origin, on reserved ground, inside a clearing,
                                // or in a random 6% of cases.
                                if (!source.equals("hollow_forest") || !eligible(t, x, z, 28.0) || hollowClearing(seed, x, z) || u(s, 3) > .94)
                                        continue;
                                var neighbours = 0;
                                // Four probes 24 blocks away count hollow_forest neighbours; the
                                // keep chance below is .25 + .75 * n / 4, so 25% with none and
                                // 100% with all four, which thins trees near the forest edge.
                                for (var offset : new int[][] { { 24, 0 }, { -24, 0 }, { 0, 24 }, { 0, -24 } }) {
                                        var nx = x + offset[0];
                                        var nz = z + offset[1];
                                        if (t.biome(nx, t.surface(nx, nz) + 2, nz).equals("hollow_forest"))
                                                neighbours++;
                                }
                                if (u(s, 4) > .25 + .75 * neighbours / 4.0)
                                        continue;
                                var ground = t.ground(x, z);
                                // The ground layer must exist, have a top at or above zero, be at
                                // least 4 thick, lie within 6 of the surface estimate and still be
                                // hollow_forest at its top.
                                if (ground == null || ground.top < 0 || ground.top - ground.bottom < 4 || Math.abs(ground.top - estimate) > 6
                                                || !t.biome(x, ground.top + 2, z).equals("hollow_forest"))
                                        continue;
                                var y = ground.top + 1;
                                // One tree in ten is large (50–60 tall); the rest are 25–45, and
                                // any tree whose top would pass CEILING is dropped.
                                var large = u(s, 5) < .10;
                                var height = large ? 50.0 + u(s, 6) * 10.0 : 25.0 + u(s, 6) * 20.0;
                                if (y + height + 2 > CEILING)
                                        continue;
                                // Three roots 3 to 5.5 blocks out must each land on ground whose
                                // surface is within 5 of the trunk's estimate and whose layer is
                                // at least 3 thick with a top within 4 of the trunk's. A single
                                // failure abandons the tree. Each root ends one block below its
                                // support's top so it sinks in.
                                var roots = new ArrayList<Vec3>(3);
                                var networkContained = true;
                                for (var i = 0; i < 3; i++) {
                                        var angle = u(s, 65 + i) * Math.PI * 2.0;
                                        var radius = 3.0 + u(s, 70 + i) * 2.5;
                                        var rootX = (int) Math.round(x + Math.cos(angle) * radius);
                                        var rootZ = (int) Math.round(z + Math.sin(angle) * radius);
                                        if (Math.abs(t.surface(rootX, rootZ) - estimate) > 5) {
                                                networkContained = false;
                                                break;
                                        }
                                        var supportGround = t.ground(rootX, rootZ);
                                        if (supportGround == null || Math.abs(supportGround.top - ground.top) > 4 || supportGround.top - supportGround.bottom < 3) {
                                                networkContained = false;
                                                break;
                                        }
                                        roots.add(new Vec3(rootX, supportGround.top - 1, rootZ));
                                }
                                if (networkContained)
                                        hollowTree(out, s, x, y, z, height, u(s, 7) < .7, roots);
                        }
        }

        /**
         * Clearings live on a 128-block grid. The block's cell and its eight neighbours are tested
         * because a clearing centre can sit up to 108 blocks into its cell and reach 22.5 blocks
         * further, past the cell edge.
         */
        private static boolean hollowClearing(final long seed, final int x, final int z) {
                // Elliptical clearings, at most one per 128-block cell.
                var cx = Math.floorDiv(x, 128);
                var cz = Math.floorDiv(z, 128);
                for (var dx = -1; dx <= 1; dx++)
                        for (var dz = -1; dz <= 1; dz++) {
                                var ncx = cx + dx;
                                var ncz = cz + dz;
                                // Each 128-cell draws its own clearing from the seed, its indices
                                // and a fixed constant, independent of the landform cells.
                                var s = HuecoLayout.mix(seed ^ (long) ncx * 73_939_133L ^ (long) ncz * 19_349_663L ^ 0x484f_4c4c_4f57_434cL);
                                // A cell has a clearing with probability 0.65.
                                if (u(s, 1) > .65)
                                        continue;
                                // Offset from the clearing centre, which is placed 20 to 108
                                // blocks into its cell.
                                var ox = x - ((double) ncx * 128 + 20 + u(s, 2) * 88);
                                var oz = z - ((double) ncz * 128 + 20 + u(s, 3) * 88);
                                var angle = u(s, 4) * Math.PI;
                                var rx = ox * Math.cos(angle) + oz * Math.sin(angle);
                                var rz = -ox * Math.sin(angle) + oz * Math.cos(angle);
                                // The ellipse has semi-axes of 10 to 22.5 blocks, turned by up to
                                // 180 degrees; the block is inside when the normalised squared
                                // distance is below 1.
                                var radiusX = 10 + u(s, 5) * 12.5;
                                var radiusZ = 10 + u(s, 6) * 12.5;
                                if (rx * rx / (radiusX * radiusX) + rz * rz / (radiusZ * radiusZ) < 1)
                                        return true;
                        }
                return false;
        }

        /**
         * Like tree, but thinner and with roots aimed at supported points. erect gives 2–3 short
         * limbs; otherwise 4–6 longer limbs, each with a twig.
         */
        private static void hollowTree(final List<Formation> out, final long salt, final int x, final int y, final int z, final double height, final boolean erect, final List<Vec3> roots) {
                var p = new ArrayList<Primitive>();
                // The lean is up to ±6% of the height per axis, so a 40-block trunk tops out at
                // most 2.4 blocks off centre.
                var leanX = (u(salt, 11) - .5) * height * .12;
                var leanZ = (u(salt, 12) - .5) * height * .12;
                var radius = 1.2 + u(salt, 13) * 0.9;
                // The trunk starts 3 blocks below the base so it stays anchored in the ground; its
                // radius tapers from 1.2–2.1 to 0.6.
                tube(p, x, y - 3, z, x + leanX, y + height, z + leanZ, radius, 0.6, Material.WOOD_Y, false);
                var limbs = erect ? 2 + (int) (u(salt, 14) * 2.0) : 4 + (int) (u(salt, 14) * 3.0);
                for (var i = 0; i < limbs; i++) {
                        var angle = u(salt, 20 + i) * Math.PI * 2.0;
                        // Limbs join at 66–89% of the height for erect trees and 48–71% otherwise;
                        // each joint follows the trunk's lean by the same fraction.
                        var joint = (erect ? .66 : .48) + u(salt, 30 + i) * .23;
                        var length = erect ? 4.0 + u(salt, 40 + i) * 7.0 : 8.0 + u(salt, 40 + i) * 11.0;
                        var ax = x + leanX * joint;
                        var az = z + leanZ * joint;
                        var ay = y + height * joint;
                        var endX = ax + Math.cos(angle) * length;
                        var endZ = az + Math.sin(angle) * length;
                        // A limb rises 3 to 9 blocks but never past one block under the trunk top.
                        var endY = Math.min(y + height - 1.0, ay + 3.0 + u(salt, 50 + i) * 6.0);
                        var axis = Math.abs(endX - ax) > Math.abs(endZ - az) ? Material.WOOD_X : Material.WOOD_Z;
                        tube(p, ax, ay, az, endX, endY, endZ, 0.95, 0.5, axis, false);
                        if (!erect)
                                tube(p, endX, endY, endZ, endX + Math.cos(angle + .5) * 3.0, Math.min(y + height, endY + 4.0), endZ + Math.sin(angle + .5) * 3.0,
                                                0.6, 0.35, Material.WOOD_Y, false);
                }
                // Each root tube runs from one block above the base down and out to its checked
                // support point.
                for (var root : roots)
                        tube(p, x, y + 1, z, root.x, root.y, root.z, 1.05, .5, Material.WOOD_Y, false);
                add(out, salt, erect ? Kind.HOLLOW_UPRIGHT_TREE : Kind.HOLLOW_SPREADING_TREE, x, y, z, height, 0.0, p);
        }

        /**
         * Forest layer. Up to ten column candidates sit under the cave roof, and a rare single
         * surface tree may stand in sandy biomes.
         */
        private static void forest(final List<Formation> out, final long salt, final int bx, final int bz, final Terrain t) {
                // Between 6 and 10 candidates, laid out in rows of three.
                var count = 6 + (int) (u(salt, 1) * 5.0);
                // In 12% of cells every column tree is suppressed, leaving a clearing; the rare
                // surface tree below is unaffected.
                var clearingCell = u(salt, 2) < .12;
                for (var i = 0; i < count; i++) {
                        var s = HuecoLayout.mix(salt + i * 26_929_715_601L);
                        // Column i%3 starts 20 blocks apart and row i/3 starts 16 apart. Candidate
                        // 4 lands at bx + 25..37, bz + 21..31, and the last row (i 9) reaches at
                        // most bz + 63, so every trunk stays in its cell.
                        var x = bx + 5 + (i % 3) * 20 + (int) (u(s, 3) * 13.0);
                        var z = bz + 5 + (i / 3) * 16 + (int) (u(s, 4) * 11.0);
                        var column = t.column(x, z);
                        // The base is one block above the floored column floor.
                        var floor = (int) Math.floor(column.floor()) + 1;
                        // Needs at least 31 blocks of headroom above the trunk base.
                        var ceiling = column.roof() - floor;
                        // Column trees skip clearing cells, columns not reported as forest three
                        // blocks above the base, under 31 blocks of headroom, route columns and
                        // reserved ground within 5. The origin distance check of eligible is not
                        // applied here.
                        if (clearingCell || !column.forest(floor + 3) || ceiling < 31 || column.route() || t.reserved(x, z, 5))
                                continue;
                        // The height is drawn as 25–55, then capped at headroom minus 6; if the
                        // cap pushes it under 25 the tree is dropped, so a 31-block gap allows
                        // exactly 25. Of the survivors, 87.5% are upright.
                        var height = Math.min(25.0 + u(s, 5) * 30.0, ceiling - 6.0);
                        if (height < 25.0)
                                continue;
                        tree(out, s, x, floor, z, height, u(s, 6) < .875 ? Kind.UPRIGHT_TREE : Kind.SPREADING_TREE);
                }
                // A 1.2% chance per cell of a 9–21 block surface tree at the cell centre, drawn
                // from the cell salt itself.
                if (u(salt, 9) < .012) {
                        var x = bx + 32;
                        var z = bz + 32;
                        var y = t.surface(x, z);
                        var biome = t.biome(x, y + 2, z);
                        if (sandy(biome) && eligible(t, x, z, 15)) {
                                tree(out, salt, x, y, z, 9.0 + u(salt, 10) * 12.0, Kind.SURFACE_TREE);
                        }
                }
        }

        /**
         * Builds one tree: a leaning trunk, branches near its top and three buried roots, emitted
         * as a single formation.
         */
        private static void tree(final List<Formation> out, final long salt, final int x, final int y, final int z, final double height, final Kind kind) {
                var p = new ArrayList<Primitive>();
                // The lean is up to ±7% of the height per axis.
                var leanX = (u(salt, 11) - .5) * height * .14;
                var leanZ = (u(salt, 12) - .5) * height * .14;
                // Surface trees get a fixed 1.3 trunk radius; others get 1.6 to 2.9; all taper to
                // .7 at the top.
                var trunkRadius = kind == Kind.SURFACE_TREE ? 1.3 : 1.6 + u(salt, 13) * 1.3;
                tube(p, x, y - 3, z, x + leanX, y + height, z + leanZ, trunkRadius, .7, Material.WOOD_Y, false);
                // Spreading trees always get five long branches (10–23 blocks), each ending in an
                // upward twig; other kinds get 2–3 short ones (4–11).
                var branches = kind == Kind.SPREADING_TREE ? 5 : 2 + (int) (u(salt, 14) * 2.0);
                for (var i = 0; i < branches; i++) {
                        var angle = u(salt, 20 + i) * Math.PI * 2.0;
                        var joint = .68 + u(salt, 30 + i) * .22;
                        var length = kind == Kind.SPREADING_TREE ? 10.0 + u(salt, 40 + i) * 13.0 : 4.0 + u(salt, 40 + i) * 7.0;
                        var ax = x + leanX * joint;
                        var az = z + leanZ * joint;
                        var ay = y + height * joint;
                        var endX = ax + Math.cos(angle) * length;
                        var endZ = az + Math.sin(angle) * length;
                        // The branch end climbs 3 to 8 blocks above the joint but stays a block
                        // under the trunk top.
                        var endY = Math.min(y + height - 1.0, ay + 3.0 + u(salt, 50 + i) * 5.0);
                        var axis = Math.abs(endX - ax) > Math.abs(endZ - az) ? Material.WOOD_X : Material.WOOD_Z;
                        tube(p, ax, ay, az, endX, endY, endZ, 1.05, .55, axis, false);
                        if (kind == Kind.SPREADING_TREE)
                                tube(p, endX, endY, endZ, endX + Math.cos(angle + .5) * 4.0, Math.min(y + height, endY + 5.0), endZ + Math.sin(angle + .5) * 4.0,
                                                0.65, .4, Material.WOOD_Y, false);
                }
                // Three roots slope from 2 above the base to 2 below it, 4 to 7 blocks out.
                for (var i = 0; i < 3; i++) {
                        var angle = u(salt, 65 + i) * Math.PI * 2.0;
                        var radius = 4.0 + u(salt, 70 + i) * 3.0;
                        tube(p, x, y + 2, z, x + Math.cos(angle) * radius, y - 2, z + Math.sin(angle) * radius, 1.3, .55, Material.WOOD_Y, false);
                }
                add(out, salt, kind, x, y, z, height, 0.0, p);
        }

        /**
         * Surface layer: one sample point per cell chooses, by biome, between bone spikes, a
         * fossil, a quartz shelf or nothing; fossil chasms can also get rim stalagmites.
         */
        private static void surface(final List<Formation> out, final long salt, final int bx, final int bz, final Terrain t) {
                // The sample point lies 8 to 55 blocks into the cell on each axis.
                var x = bx + 8 + (int) (u(salt, 1) * 48.0);
                var z = bz + 8 + (int) (u(salt, 2) * 48.0);
                var y = t.surface(x, z);
                var biome = t.biome(x, y + 2, z);
                if (!eligible(t, x, z, 18))
                        return;
                // Planning does not stop after the rim stalagmites, so the same fossil_chasms cell
                // may also receive a fossil below.
                if (biome.equals("fossil_chasms"))
                        breachRim(out, salt, x, y, z, t);
                // Bone spike biomes return here whether or not any spike is placed.
                if (biome.equals("bone_spikes") || biome.equals("giant_bone_spikes")) {
                        var giant = biome.equals("giant_bone_spikes");
                        // Giant biomes get 1–2 spikes and normal ones 2–5; the whole group is
                        // skipped in 32% or 18% of cells respectively.
                        var count = giant ? 1 + (int) (u(salt, 3) * 2.0) : 2 + (int) (u(salt, 3) * 4.0);
                        if (u(salt, 4) < (giant ? .32 : .18))
                                return;
                        for (var i = 0; i < count; i++) {
                                var s = HuecoLayout.mix(salt + i * 6_721_971L);
                                var sx = x + (int) ((u(s, 5) - .5) * 32.0);
                                var sz = z + (int) ((u(s, 6) - .5) * 32.0);
                                var sy = t.surface(sx, sz);
                                if (!t.biome(sx, sy + 2, sz).equals(biome) || !eligible(t, sx, sz, 12))
                                        continue;
                                // Giant spikes are 91–110 tall one time in ten and 50–90
                                // otherwise; normal spikes are 10–30. Radii are 5–9 and 2–4.
                                var h = giant ? u(s, 7) < .10 ? 91.0 + u(s, 8) * 19.0 : 50.0 + u(s, 8) * 40.0 : 10.0 + u(s, 8) * 20.0;
                                if (sy + h + 2 > CEILING)
                                        continue;
                                spike(out, s, sx, sy, sz, h, giant ? 5.0 + u(s, 9) * 4.0 : 2.0 + u(s, 9) * 2.0, giant ? Kind.GIANT_BONE_SPIKE : Kind.BONE_SPIKE, Material.BONE_Y,
                                                false);
                        }
                        return;
                }
                // A fossil appears with chance .62 in bone_wastes, .72 in fossil_chasms and .035
                // in sandy biomes. All three tests share one draw, and the biomes are distinct, so
                // only one applies.
                if (biome.equals("bone_wastes") && u(salt, 9) < .62 || biome.equals("fossil_chasms") && u(salt, 9) < .72
                                || sandy(biome) && u(salt, 9) < .035) {
                        var size = u(salt, 10);
                        // Sizes: 10% huge (40–70 span), 52% medium (15–35) and 38% small (6–14).
                        var span = size < .10 ? 40.0 + u(salt, 11) * 30.0 : size < .62 ? 15.0 + u(salt, 11) * 20.0 : 6.0 + u(salt, 11) * 8.0;
                        // Picks one of the five consecutive fossil kinds; skulls and claws are
                        // enlarged to at least 18 so their detail survives.
                        var kind = Kind.values()[Kind.RIBCAGE.ordinal() + (int) (u(salt, 13) * 5.0)];
                        if ((kind == Kind.SKULL || kind == Kind.CLAW) && span < 18.0)
                                span = 18.0 + u(salt, 14) * 5.0;
                        // The fossil sits 1 to 3 blocks below the surface.
                        fossil(out, salt, x, y - 1 - (int) (u(salt, 12) * 3.0), z, span, kind, t);
                        return;
                }
                // Quartz shelves appear in 44% of quartz_badlands cells: three flat ellipsoids
                // within ±7.5 blocks, each turned 0.2 rad more than the last.
                if (biome.equals("quartz_badlands") && u(salt, 9) < .44) {
                        var p = new ArrayList<Primitive>();
                        var base = u(salt, 20) * Math.PI * 2.0;
                        for (var i = 0; i < 3; i++)
                                p.add(new Ellipsoid(x + (u(salt, 21 + i) - .5) * 15.0, y - 1 + u(salt, 24 + i) * 3.0, z + (u(salt, 27 + i) - .5) * 15.0,
                                                4.0 + u(salt, 30 + i) * 7.0, 1.5 + u(salt, 33 + i) * 3.0, 2.0 + u(salt, 36 + i) * 4.0, base + .2 * i, Material.QUARTZ));
                        add(out, salt, Kind.QUARTZ_SHELF, x, y, z, 6.0, 20.0, p);
                }
        }

        /**
         * Adds 1–3 dripstone stalagmites on a raised rim inside fossil_chasms. It needs a 32%
         * rejection draw to pass and a drop of at least 18 blocks to the lowest surface 20 blocks
         * away on the four axes.
         */
        private static void breachRim(final List<Formation> out, final long salt, final int x, final int y, final int z, final Terrain t) {
                if (u(salt, 180) > .68)
                        return;
                var lowest = Math.min(Math.min(t.surface(x - 20, z), t.surface(x + 20, z)), Math.min(t.surface(x, z - 20), t.surface(x, z + 20)));
                if (y - lowest < 18)
                        return;
                // Each stalagmite is placed within ±9 blocks of the sample.
                var count = 1 + (int) (u(salt, 181) * 3.0);
                for (var i = 0; i < count; i++) {
                        var s = HuecoLayout.mix(salt + i * 3_562_618L);
                        var sx = x + (int) ((u(s, 182) - .5) * 18.0);
                        var sz = z + (int) ((u(s, 183) - .5) * 18.0);
                        var sy = t.surface(sx, sz);
                        // A stalagmite needs its own fossil_chasms biome, free ground within 8, no
                        // route, at least 14 blocks above the lowest probe, and flat footing: the
                        // four surfaces 3 blocks away must be within 4 of its own.
                        if (!t.biome(sx, sy + 2, sz).equals("fossil_chasms") || !eligible(t, sx, sz, 8) || t.column(sx, sz).route() || sy - lowest < 14
                                        || Math.abs(t.surface(sx - 3, sz) - sy) > 4 || Math.abs(t.surface(sx + 3, sz) - sy) > 4 || Math.abs(t.surface(sx, sz - 3) - sy) > 4
                                        || Math.abs(t.surface(sx, sz + 3) - sy) > 4)
                                continue;
                        // Heights are 9–28 and the radius grows with height; h 20 gives 2.4 + 1.1
                        // = 3.5.
                        var h = 9.0 + u(s, 184) * 19.0;
                        spike(out, s, sx, sy, sz, h, 2.4 + h * .055, Kind.STALAGMITE, Material.DRIPSTONE, false);
                }
        }

        /**
         * Leaning spike of four tapered, faceted segments with two buttress roots at its base;
         * an inverted spike hangs down from y.
         */
        private static void spike(final List<Formation> out, final long salt, final int x, final int y, final int z, final double height, final double radius,
                        final Kind kind, final Material material, final boolean inverted) {
                var p = new ArrayList<Primitive>();
                // The lean direction is random; the offset reaches 18% of the height at the tip
                // and grows with the square of the fraction, so the spike bends more toward its
                // end.
                var lean = u(salt, 20) * Math.PI * 2.0;
                var leanX = Math.cos(lean) * height * .18;
                var leanZ = Math.sin(lean) * height * .18;
                var sign = inverted ? -1.0 : 1.0;
                // Segment end radii shrink from the base to a fixed 0.55 tip; radius 4 gives 4,
                // 3.08, 1.72, 0.68 and 0.55.
                var radii = new double[] { radius, radius * .77, radius * .43, radius * .17, .55 };
                for (var i = 0; i < 4; i++) {
                        var a = i / 4.0;
                        var b = (i + 1) / 4.0;
                        // The first segment begins 2 blocks past the base, below the floor when
                        // upright and above the ceiling when inverted, so the spike is anchored.
                        tube(p, x + leanX * a * a, y + sign * (height * a - (i == 0 ? 2 : 0)), z + leanZ * a * a, x + leanX * b * b, y + sign * height * b,
                                        z + leanZ * b * b, radii[i], radii[i + 1], material, true);
                }
                // Two buttresses run from 3 blocks up the spike down to 2 blocks past the base,
                // 1.1 to 2.1 radii out, at angles offset from the lean.
                for (var i = 0; i < 2; i++) {
                        var angle = lean + .8 + i * 2.2 + u(salt, 30 + i);
                        var length = radius * (1.1 + u(salt, 34 + i));
                        tube(p, x, y + sign * 3.0, z, x + Math.cos(angle) * length, y - sign * 2.0, z + Math.sin(angle) * length, radius * .75, .8, material, true);
                }
                add(out, salt, kind, x, y, z, height, radius * 2.0, p);
        }

        /**
         * Bone formation of the given kind, turned by a random yaw around (x, y, z); a skull
         * is afterwards re-posed to rest partly buried in the ground.
         */
        private static void fossil(final List<Formation> out, final long salt, final int x, final int y, final int z, final double span, final Kind kind,
                        final Terrain terrain) {
                var p = new ArrayList<Primitive>();
                // Every bone piece is placed in a local frame and then turned by this yaw around
                // (x, y, z) through localTube.
                var yaw = u(salt, 30) * Math.PI * 2.0;
                var cs = Math.cos(yaw);
                var sn = Math.sin(yaw);
                // s scales thickness-related sizes so that a 24-block fossil has s = 1.
                var s = span / 24.0;
                switch (kind) {
                case SKULL -> {
                        // The skull's proportions and centre height all scale with span; the jaw
                        // and cheek tubes below are placed relative to the same centre.
                        var width = span * .31;
                        var height = span * .35;
                        var length = span * .26;
                        var center = span * .48;
                        // The Skull must stay first in the list because restSkull and
                        // connectedSkull read it from index 0 and treat every later piece as a
                        // Tube.
                        p.add(new Skull(x, y + center, z, width, height, length, yaw));
                        for (var side : new int[] { -1, 1}) {
                                // Cheek and upper jaw bones on each side.
                                localTube(p, x, y, z, cs, sn, side * width * .84, center + height * .26, length * .52, side * width * .82, center - height * .28,
                                                length * .54, span * .035, span * .035);
                                localTube(p, x, y, z, cs, sn, side * width * .82, center - height * .28, length * .54, side * width * .50, center - height * .49,
                                                length * .54, span * .035, span * .035);
                                localTube(p, x, y, z, cs, sn, side * width * .88, center - height * .26, length * .34, side * width * .82, center - height * .37,
                                                -length * .16, span * .024, span * .026);
                                localTube(p, x, y, z, cs, sn, side * width * .88, center - height * .26, length * .34, side * width * .55, center - height * .53,
                                                length * .65, span * .026, span * .028);
                                // Lower jaw branch down to the chin.
                                localTube(p, x, y, z, cs, sn, side * width * .80, center - height * .36, -length * .12, side * width * .70, center - height * 1.19,
                                                length * .12, span * .031, span * .029);
                                localTube(p, x, y, z, cs, sn, side * width * .70, center - height * 1.19, length * .12, side * width * .40, center - height * 1.26,
                                                length * .76, span * .029, span * .035);
                        }
                        localTube(p, x, y, z, cs, sn, -width * .40, center - height * 1.26, length * .76, width * .40, center - height * 1.26, length * .76,
                                        span * .035, span * .035);
                        localTube(p, x, y, z, cs, sn, -width * .55, center - height * .53, length * .65, width * .55, center - height * .53, length * .65,
                                        span * .034, span * .034);
                        // Skulls under 28 blocks get 6 teeth per jaw and larger ones 8. Each upper
                        // tooth appears with chance .88 and each lower tooth with .82.
                        var teeth = span < 28.0 ? 6 : 8;
                        for (var i = 0; i < teeth; i++) {
                                // Teeth are spread evenly across .96 of the width and pulled back
                                // along a parabola; at the outermost position (lateral = ±.48
                                // width) the forward distance is .72 − .08 * .96² ≈ .646 length.
                                var lateral = (i / (double) (teeth - 1) - .5) * width * .96;
                                var forward = length * (.72 - .08 * Math.pow(lateral / (width * .5), 2));
                                if (u(salt, 145 + i) > .12)
                                        localTube(p, x, y, z, cs, sn, lateral, center - height * .54, forward, lateral, center - height * .70, forward, span * .016,
                                                        span * .014);
                                if (u(salt, 160 + i) > .18)
                                        localTube(p, x, y, z, cs, sn, lateral * .90, center - height * 1.23, forward, lateral * .90, center - height * 1.08, forward,
                                                        span * .016, span * .014);
                        }
                }
                case CLAW -> {
                        // Two forearm bones run back along negative local Z toward the metacarpal
                        // plate.
                        for (var side : new int[] { -1, 1}) {
                                // Forearm bones.
                                localTube(p, x, y, z, cs, sn, side * span * .055, span * .015, -span * .43, side * span * .04, span * .060, -span * .12, span * .025,
                                                span * .020);
                        }
                        // Metacarpal plate.
                        localTube(p, x, y, z, cs, sn, -span * .065, span * .06, -span * .11, span * .065, span * .06, -span * .11, span * .033, span * .033);
                        // Four digits of three segments each.
                        for (var d = 0; d < 4; d++) {
                                // d − 1.5 gives the four digits lateral positions −1.5, −.5, .5
                                // and 1.5; the middle two sit slightly higher at the base.
                                var side = d - 1.5;
                                var baseX = side * span * .105;
                                var baseY = span * (.08 + .015 * (1.0 - Math.abs(d - 1.5)));
                                var baseZ = span * .10;
                                localTube(p, x, y, z, cs, sn, side * span * .025, span * .060, -span * .10, baseX, baseY, baseZ, span * .018, span * .024);
                                // Digit lengths follow a fixed profile per finger, each scaled by
                                // 90–106%.
                                var length = span * new double[] { .300, .390, .360, .270 }[d] * (.90 + u(salt, 41 + d) * .16);
                                var fractions = new double[] { 0.0, .44, .78, 1.0 };
                                var lifts = new double[] { 0.0, .085, .100, .045 };
                                var px = baseX;
                                var py = baseY;
                                var pz = baseZ;
                                // Each digit is built from three joined segments that end at 44%,
                                // 78% and 100% of its length, each lifted a little and thinner
                                // than the last.
                                for (var segment = 1; segment <= 3; segment++) {
                                        var f = fractions[segment];
                                        var nx = baseX + side * span * .035 * f;
                                        var ny = baseY + span * lifts[segment];
                                        var nz = span * .10 + length * f;
                                        localTube(p, x, y, z, cs, sn, px, py, pz, nx, ny, nz, span * (.023 - segment * .003), span * (.021 - segment * .004));
                                        px = nx;
                                        py = ny;
                                        pz = nz;
                                }
                        }
                        // Side digit of three segments.
                        localTube(p, x, y, z, cs, sn, -span * .045, span * .055, -span * .09, -span * .20, span * .055, -span * .01, span * .027, span * .022);
                        localTube(p, x, y, z, cs, sn, -span * .20, span * .055, -span * .01, -span * .285, span * .10, span * .10, span * .022, span * .018);
                        localTube(p, x, y, z, cs, sn, -span * .285, span * .10, span * .10, -span * .27, span * .14, span * .205, span * .018, span * .012);
                }
                case SPINE -> {
                        // The vertebra count grows with span; span 20 gives 10 vertebrae spaced 2
                        // blocks apart, each body covering 70% of that gap.
                        var vertebrae = 5 + (int) (span / 4.0);
                        for (var i = 0; i < vertebrae; i++) {
                                // Vertebrae run centred along local Z and sway sideways along a
                                // sine curve; 80% carry a slanted spinous process.
                                var forward = ((double) i / vertebrae - .5) * span;
                                var curve = Math.sin(i * .6) * s * 2.0;
                                localTube(p, x, y, z, cs, sn, curve, s, forward, curve, s * 2.0, forward + span / vertebrae * .7, Math.max(.8, s * 1.6),
                                                Math.max(.7, s * 1.35));
                                if (u(salt, 50 + i) > .2)
                                        localTube(p, x, y, z, cs, sn, curve, s * 2.0, forward, curve + s * .7, s * (4.0 + u(salt, 70 + i) * 3.0), forward - s, s * .65,
                                                        .45);
                        }
                }
                // LIMB uses one of the remaining fossil kinds.
                case LIMB -> {
                        // Two bones meeting at a rounded joint.
                        localTube(p, x, y, z, cs, sn, -span * .42, 0.0, 0.0, 0.0, s * 2.0, s, s * 1.6, s * 1.1);
                        localTube(p, x, y, z, cs, sn, 0.0, s * 2.0, s, span * .42, s * 4.0, span * .17, s * 1.4, s * .8);
                        p.add(new Ellipsoid(x, y + s * 2.0, z, s * 2.5, s * 2.0, s * 2.5, yaw, Material.BONE_Y));
                }
                default -> {
                        localTube(p, x, y, z, cs, sn, 0.0, 0.0, -span * .5, 0.0, s, span * .5, Math.max(.8, s * 1.4), Math.max(.8, s));
                        // Any kind not handled above, which in practice is RIBCAGE, becomes a
                        // backbone along local Z with 3–8 ribs, each skipped with chance .15.
                        var ribs = 3 + (int) (u(salt, 41) * 6.0);
                        for (var i = 0; i < ribs; i++) {
                                if (u(salt, 50 + i) < .15)
                                        continue;
                                // Ribs are spaced evenly along the backbone, starting 45% of the
                                // span behind the centre.
                                var a = ((double) i / ribs - .45) * span;
                                var width = span * (.18 + u(salt, 70 + i) * .12);
                                var height = span * (.23 + u(salt, 90 + i) * .24);
                                for (var side : new int[] { -1, 1}) {
                                        var px = 0.0;
                                        var py = 0.0;
                                        for (var j = 1; j <= 5; j++) {
                                                var fraction = j / 5.0;
                                                // Each rib side is five segments tracing width *
                                                // sin(f * .86π) outward while rising linearly, so it
                                                // arcs out and starts curving back near the top.
                                                var sx = side * width * Math.sin(fraction * Math.PI * .86);
                                                var sy = height * fraction;
                                                localTube(p, x, y, z, cs, sn, px, py, a, sx, sy, a, Math.max(.7, s * 1.3) * (1 - fraction * .3),
                                                                Math.max(.6, s) * (1 - fraction * .2));
                                                px = sx;
                                                py = sy;
                                                // Some ribs stop short.
                                                if (j == 3 && u(salt, 110 + i + side) < .32)
                                                        break;
                                        }
                                }
                        }
                }
                }
                // A skull is re-posed onto the ground; if no acceptable pose exists, the whole
                // fossil is dropped.
                if (kind == Kind.SKULL) {
                        p = restSkull(p, salt, x, y, z, span, yaw, terrain);
                        if (p.isEmpty())
                                return;
                }
                add(out, salt, kind, x, y, z, span * .5, span, p);
        }

        /**
         * Tips the upright skull and its bone tubes into a pose partly buried at the surface. It
         * returns an empty list when the ground is reserved, too uneven or cannot bury it, or when
         * the posed result fails the connectivity check.
         */
        private static ArrayList<Primitive> restSkull(final List<Primitive> upright, final long salt, final int x, final int y, final int z, final double span,
                        final double yaw, final Terrain terrain) {
                var result = new ArrayList<Primitive>();
                // Uses a radius of .7 of the span in the eligibility check.
                if (!eligible(terrain, x, z, span * .7))
                        return result;
                // This relies on fossil's layout, where the first piece is the Skull and every
                // later piece is a Tube.
                var first = (Skull) upright.getFirst();
                // Pitch of 78-108 degrees and a roll of up to 35 degrees either way.
                var pitch = -Math.toRadians(78.0 + u(salt, 171) * 30.0);
                var roll = Math.toRadians((u(salt, 172) - .5) * 70.0);
                var pose = FossilPose.of(yaw, pitch, roll);
                // anchor is a posed point toward the back of the cranium; its column's surface
                // height is what the skull is sunk against.
                var anchor = pose.apply(0.0, first.height * .18, -first.length * .95);
                var anchorY = terrain.surface((int) Math.round(x + anchor.x), (int) Math.round(z + anchor.z));
                // The embedding depth is .75 plus 8% to 118% of the skull length.
                var embedding = .75 + first.length * (.08 + u(salt, 173) * 1.10);
                // Centre height chosen so the anchor point sits embedding blocks below the surface
                // at its column.
                var centerY = anchorY - anchor.y - embedding;
                var orientedSurfaceMin = anchorY;
                var orientedSurfaceMax = anchorY;
                // Four posed probes, at both sides, the top and the jaw, sample the surface. A
                // spread of more than max(5, 18% of span) between the lowest and highest reading
                // rejects the spot.
                for (var probe : List.of(pose.apply(-first.width * .7, 0, 0), pose.apply(first.width * .7, 0, 0), pose.apply(0, first.height * .65, 0),
                                pose.apply(0, -first.height * 1.20, first.length * .5))) {
                        var ground = terrain.surface((int) Math.round(x + probe.x), (int) Math.round(z + probe.z));
                        orientedSurfaceMin = Math.min(orientedSurfaceMin, ground);
                        orientedSurfaceMax = Math.max(orientedSurfaceMax, ground);
                }
                if (orientedSurfaceMax - orientedSurfaceMin > Math.max(5.0, span * .18))
                        return result;
                // The braincase point must stay at least 1.25 above the highest sampled surface,
                // so the centre is raised if needed. If raising lifts the anchor to within half a
                // block of its surface, the skull cannot be buried and is rejected.
                var braincase = pose.apply(0, first.height * .25, first.length * .5);
                var reverseSurfaceGuarantee = orientedSurfaceMax + 1.25 - braincase.y;
                centerY = Math.max(centerY, reverseSurfaceGuarantee);
                if (centerY + anchor.y > anchorY - .5)
                        return result;
                result.add(new Skull(x, centerY, z, first.width, first.height, first.length, pose));
                var cs = Math.cos(yaw);
                var sn = Math.sin(yaw);
                // Each tube is taken back into the skull's yaw-only frame by the inverse turn,
                // with Y measured from the old skull centre. It is then posed and moved to the new
                // centre. Radii and facets are kept, and the material is recomputed from the new
                // direction.
                for (var i = 1; i < upright.size(); i++) {
                        var source = (Tube) upright.get(i);
                        var pa = pose.apply((source.ax - x) * cs + (source.az - z) * sn, source.ay - first.y(), (source.az - z) * cs - (source.ax - x) * sn);
                        var pb = pose.apply((source.bx - x) * cs + (source.bz - z) * sn, source.by - first.y(), (source.bz - z) * cs - (source.bx - x) * sn);
                        result.add(new Tube(x + pa.x, centerY + pa.y, z + pa.z, x + pb.x, centerY + pb.y, z + pb.z, source.r0(), source.r1(),
                                        boneAxis(pb.x - pa.x, pb.y - pa.y, pb.z - pa.z), source.faceted()));
                }
                // The posed pieces must still form one body, which connectedSkull checks.
                return connectedSkull(result);
        }

        /**
         * Rasterises the posed pieces into a bit grid and accepts them only if exactly one
         * face-connected body larger than 8 blocks forms. Smaller bodies, at most 32 blocks in
         * total and lying only in the Skull shell, are removed as chips. Any failure returns an
         * empty list; otherwise the given list is returned, with index 0 replaced when chips
         * exist.
         */
        private static ArrayList<Primitive> connectedSkull(final ArrayList<Primitive> pieces) {
                var bounds = pieces.getFirst().bounds();
                for (var piece : pieces)
                        bounds = bounds.union(piece.bounds());
                // Rejected when outside the vertical limits, or when the box exceeds a million
                // cells, which keeps the BitSet and queue bounded.
                if (bounds.minY < MIN_DECORATION_Y || bounds.maxY > CEILING)
                        return new ArrayList<>();
                var width = bounds.maxX - bounds.minX + 1;
                var depth = bounds.maxZ - bounds.minZ + 1;
                var height = bounds.maxY - bounds.minY + 1;
                var volume = (long) width * depth * height;
                if (volume > 1_000_000)
                        return new ArrayList<>();
                // Rasterise the posed skull and flood-fill its blocks: exactly one large body is
                // allowed, and at most 32 stray blocks are cut out of the skull shell as chips.
                var solid = new BitSet((int) volume);
                // A temporary formation wraps the pieces so HuecoLandformRaster can rasterise them
                // chunk by chunk over every chunk the box touches.
                var raw = new Formation(0, Kind.SKULL, 0, 0, 0, 0, 0, pieces, bounds);
                for (var cx = Math.floorDiv(bounds.minX, 16); cx <= Math.floorDiv(bounds.maxX, 16); cx++)
                        for (var cz = Math.floorDiv(bounds.minZ, 16); cz <= Math.floorDiv(bounds.maxZ, 16); cz++) {
                                var raster = new HuecoLandformRaster(List.of(raw), cx, cz);
                                for (var local = 0; local < 16 * 16; local++)
                                        for (var y = raster.nextY(local, bounds.minY); y <= bounds.maxY; y = raster.nextY(local, y + 1)) {
                                                // The column index splits into x = local / 16 and z
                                                // = local % 16 inside the chunk; the loop treats
                                                // every Y returned by nextY, up to maxY, as filled.
                                                var x = cx * 16 + local / 16 - bounds.minX;
                                                var z = cz * 16 + local % 16 - bounds.minZ;
                                                // Cells are packed as (x * depth + z) * height + y.
                                                // With width 3, depth 4 and height 5, block (1, 2,
                                                // 3) becomes (1*4+2)*5+3 = 33, and the flood fill
                                                // reverses this with % height, / height, % depth and
                                                // / depth.
                                                solid.set((x * depth + z) * height + y - bounds.minY);
                                        }
                        }
                // The queue can never hold more than the number of filled cells, because each cell
                // is cleared as it is enqueued.
                var queue = new int[solid.cardinality()];
                var lesser = new ArrayList<Integer>();
                var greaterCount = 0;
                // Breadth-first fill of one component at a time over the six face neighbours;
                // clearing visited bits means the next start is simply the next remaining set bit.
                for (var start = solid.nextSetBit(0); start >= 0;) {
                        var read = 0;
                        var write = 1;
                        queue[0] = start;
                        solid.clear(start);
                        while (read < write) {
                                var encoded = queue[read++];
                                // Decodes the cell so the neighbour steps (±1 for y, ±height for
                                // z, ±depth*height for x) never cross the grid edges.
                                var py = encoded % height;
                                var pzx = encoded / height;
                                var pz = pzx % depth;
                                var px = pzx / depth;
                                if (py > 0)
                                        write = visitSkull(solid, encoded - 1, queue, write);
                                if (py + 1 < height)
                                        write = visitSkull(solid, encoded + 1, queue, write);
                                if (pz > 0)
                                        write = visitSkull(solid, encoded - height, queue, write);
                                if (pz + 1 < depth)
                                        write = visitSkull(solid, encoded + height, queue, write);
                                if (px > 0)
                                        write = visitSkull(solid, encoded - depth * height, queue, write);
                                if (px + 1 < width)
                                        write = visitSkull(solid, encoded + depth * height, queue, write);
                        }
                        // A component of more than 8 cells counts as a main body, and a second one
                        // rejects the skull; smaller components are kept as chip candidates.
                        if (write > 8) {
                                if (++greaterCount > 1)
                                        return new ArrayList<>();
                        } else
                                for (var i = 0; i < write; i++)
                                        lesser.add(queue[i]);
                        start = solid.nextSetBit(0);
                }
                // No main body, or more than 32 chip cells, also rejects.
                if (greaterCount != 1 || lesser.size() > 32)
                        return new ArrayList<>();
                if (lesser.isEmpty())
                        return pieces;
                var skull = (Skull) pieces.getFirst();
                var chips = new HashSet<Long>();
                // Every chip block must lie inside the Skull and in no tube. Tube blocks cannot be
                // cut away, so a detached tube part rejects the whole skull.
                for (var encoded : lesser) {
                        var py = encoded % height + bounds.minY;
                        var pzx = encoded / height;
                        var pz = pzx % depth + bounds.minZ;
                        var px = pzx / depth + bounds.minX;
                        if (!skull.contains(px, py, pz))
                                return new ArrayList<>();
                        for (var i = 1; i < pieces.size(); i++)
                                if (pieces.get(i).contains(px, py, pz))
                                        return new ArrayList<>();
                        chips.add(BlockPos.asLong(px, py, pz));
                }
                // The skull is rebuilt with the chip set, and its contains then excludes exactly
                // those blocks.
                pieces.set(0, new Skull(skull.x, skull.y, skull.z, skull.width, skull.height, skull.length, skull.pose, chips));
                return pieces;
        }

        /**
         * Adds a neighbour to the queue only if it is still set, clearing it so no cell is queued
         * twice.
         */
        private static int visitSkull(final BitSet solid, final int encoded, final int[] queue, int write) {
                if (solid.get(encoded)) {
                        solid.clear(encoded);
                        queue[write++] = encoded;
                }
                return write;
        }

        /**
         * Returns the bone material of the largest direction component; ties favour Y, then X, so
         * (1, 1, 0) gives BONE_Y.
         */
        private static Material boneAxis(final double x, final double y, final double z) {
                return Math.abs(y) >= Math.max(Math.abs(x), Math.abs(z)) ? Material.BONE_Y : Math.abs(x) >= Math.abs(z) ? Material.BONE_X : Material.BONE_Z;
        }

        /**
         * Places a bone tube given in a fossil's local frame: the X/Z endpoints are turned by the
         * yaw (cs, sn) and Y is only offset. Both radii are raised to at least 0.4, and the
         * material comes from comparing the local X and Z extents.
         */
        private static void localTube(final List<Primitive> p, final double x, final double y, final double z, final double cs, final double sn, final double ax,
                        final double ay, final double az, final double bx, final double by, final double bz, final double r0, final double r1) {
                tube(p, x + ax * cs - az * sn, y + ay, z + ax * sn + az * cs, x + bx * cs - bz * sn, y + by, z + bx * sn + bz * cs, Math.max(.4, r0), Math.max(.4, r1),
                                Math.abs(bx - ax) > Math.abs(bz - az) ? Material.BONE_X : Material.BONE_Z, false);
        }

        /**
         * Cave layer: finds a cave at one sample point, optionally adds a mineral ridge on its
         * floor, then scatters stalagmites, stalactites and joined columns around it.
         */
        private static void caves(final List<Formation> out, final long salt, final int bx, final int bz, final Terrain t) {
                // The sample point lies 16 to 47 blocks into the cell.
                var x = bx + 16 + (int) (u(salt, 1) * 32.0);
                var z = bz + 16 + (int) (u(salt, 2) * 32.0);
                Cave cave;
                var column = t.column(x, z);
                // In forest columns the cave is the column's own floor-to-roof gap and is used in
                // only 40% of cells; elsewhere the point must be dripstone_caverns at one of Y
                // −24, 0, 24 or 48 and the Terrain supplies the cave.
                if (column.forest(column.floor() + 4)) {
                        if (u(salt, 3) > .40)
                                return;
                        cave = new Cave((int) Math.floor(column.floor()), (int) Math.ceil(column.roof()));
                } else {
                        var dripstone = false;
                        for (var y = -24; y <= 48; y += 24)
                                if (t.biome(x, y, z).equals("dripstone_caverns")) {
                                        dripstone = true;
                                        break;
                                }
                        if (!dripstone)
                                return;
                        cave = t.cave(x, z);
                }
                // Needs a cave at least 16 tall and unreserved ground within 6.
                if (cave == null || cave.height() < 16 || t.reserved(x, z, 6))
                        return;
                // In 36% of cells a ridge of three ellipsoids is laid along a random direction at
                // −45%, 0 and +45% of its length, resting on the cave floor.
                if (u(salt, 15) < .36) {
                        var ridge = new ArrayList<Primitive>();
                        var angle = u(salt, 16) * Math.PI * 2.0;
                        var length = 6.0 + u(salt, 17) * 10.0;
                        for (var i = 0; i < 3; i++) {
                                var along = (i - 1) * length * .45;
                                ridge.add(new Ellipsoid(x + Math.cos(angle) * along, cave.floor() + .5 + u(salt, 18 + i), z + Math.sin(angle) * along, length * .45,
                                                1.5 + u(salt, 22 + i) * 2.0, 2.0 + u(salt, 26 + i) * 2.0, angle, Material.DRIPSTONE));
                        }
                        add(out, salt, Kind.MINERAL_RIDGE, x, cave.floor(), z, 4.0, length * 2.0, ridge);
                }
                // Between 3 and 7 features are placed within ±11 blocks, each finding its own
                // local cave, 14 tall at minimum.
                var count = 3 + (int) (u(salt, 4) * 5.0);
                for (var i = 0; i < count; i++) {
                        var s = HuecoLayout.mix(salt + i * 79_327_321L);
                        var sx = x + (int) ((u(s, 5) - .5) * 22.0);
                        var sz = z + (int) ((u(s, 6) - .5) * 22.0);
                        var local = t.column(sx, sz);
                        var localCave = local.forest(local.floor() + 4.0) ? new Cave((int) Math.floor(local.floor()), (int) Math.ceil(local.roof())) : t.cave(sx, sz);
                        if (localCave == null || localCave.height() < 14 || t.reserved(sx, sz, 4))
                                continue;
                        // Where the column is exposed, every feature grows up from the floor;
                        // otherwise 45% are stalagmites and the rest hang from the ceiling.
                        var supported = !local.exposed();
                        var up = !supported || u(s, 7) >= .55;
                        // The height is 5–23, capped at 35% of the cave height, or 62% one time in
                        // ten; in a 30-block cave the usual cap is 10.5.
                        var height = Math.min(5.0 + u(s, 8) * 18.0, localCave.height() * (u(s, 9) < .10 ? .62 : .35));
                        var radius = 1.8 + height * .13;
                        // Open caves whose floor is within 5 blocks of the surface replace these
                        // with much larger 25–60 block features.
                        if (local.exposed() && t.surface(sx, sz) <= localCave.floor() + 5) {
                                // Where the cave is open to the surface, formations grow taller and wider.
                                height = 25.0 + u(s, 185) * 35.0;
                                radius = 3.0 + height * .09;
                        }
                        // 14% of supported features in caves under 46 tall become columns spanning
                        // floor to ceiling instead of spikes.
                        if (supported && u(s, 10) < .14 && localCave.height() < 46)
                                joinedColumn(out, s, sx, localCave.floor(), sz, localCave.ceiling(), radius);
                        else
                                spike(out, s, sx, up ? localCave.floor() : localCave.ceiling(), sz, height, radius, up ? Kind.STALAGMITE : Kind.STALACTITE,
                                                Material.DRIPSTONE, !up);
                }
        }

        /**
         * Builds a four-tube dripstone column reaching 2 blocks past the floor and ceiling. It
         * thins from radius to .65 radius at 23% and 77% of the height, and to 1.2 at the hinge.
         */
        private static void joinedColumn(final List<Formation> out, final long salt, final int x, final int floor, final int z, final int ceiling, final double radius) {
                var p = new ArrayList<Primitive>();
                var height = ceiling - floor;
                // The column narrows to a kinked hinge near mid-height.
                var hingeX = x + Math.rint((u(salt, 45) - .5) * 4.0);
                var hingeZ = z + Math.rint((u(salt, 46) - .5) * 4.0);
                // The hinge sits at 43–57% of the height, shifted up to ±2 blocks sideways and
                // rounded to whole blocks; with floor 10 and ceiling 40 it lies between Y 23 and
                // 27.
                var hingeY = floor + Math.rint(height * (.43 + u(salt, 47) * .14));
                // The lower and upper joints sit halfway toward the hinge, shifted ±1 on X, which
                // gives the column its kink.
                var lowerX = x + (hingeX - x) * .5 - 1.0;
                var lowerY = floor + height * .23;
                var lowerZ = z + (hingeZ - z) * .5;
                var upperX = x + (hingeX - x) * .5 + 1.0;
                var upperY = ceiling - height * .23;
                var upperZ = z + (hingeZ - z) * .5;
                tube(p, x, floor - 2, z, lowerX, lowerY, lowerZ, radius, radius * .65, Material.DRIPSTONE, true);
                tube(p, lowerX, lowerY, lowerZ, hingeX, hingeY, hingeZ, radius * .65, 1.2, Material.DRIPSTONE, true);
                tube(p, hingeX, hingeY, hingeZ, upperX, upperY, upperZ, 1.2, radius * .65, Material.DRIPSTONE, true);
                tube(p, upperX, upperY, upperZ, x, ceiling + 2, z, radius * .65, radius, Material.DRIPSTONE, true);
                add(out, salt, Kind.JOINED_COLUMN, x, floor, z, height, radius * 2.0, p);
        }

        /**
         * Group of red pillars around one central pillar; the outer ones may be broken off
         * or lie fallen.
         */
        private static void pillars(final List<Formation> out, final long salt, final int bx, final int bz, final Terrain t) {
                if (u(salt, 1) > .86)
                        return;
                var spacing = Layer.PILLARS.spacing;
                // The margin is 384 * 3 / 16 = 72, so the group centre falls 72 to 311 blocks into
                // the cell, leaving room for outer pillars within the 256-block reach.
                var margin = spacing * 3 / 16;
                var span = spacing - 2 * margin;
                // The centre must be sandy and at least 650 + 150 from the origin with no reserved
                // ground within 150.
                var x = bx + margin + (int) (u(salt, 2) * span);
                var z = bz + margin + (int) (u(salt, 3) * span);
                var y = t.surface(x, z);
                if (!sandy(t.biome(x, y + 2, z)) || !eligible(t, x, z, 150))
                        return;
                // The first of 3–5 pillars stands at the centre; the rest are 42–107 blocks away
                // in random directions.
                var count = 3 + (int) (u(salt, 4) * 3.0);
                for (var i = 0; i < count; i++) {
                        var s = HuecoLayout.mix(salt + i * 0xabcdL);
                        var angle = u(s, 5) * Math.PI * 2.0;
                        var distance = i == 0 ? 0.0 : 42.0 + u(s, 6) * 65.0;
                        var px = x + (int) (Math.cos(angle) * distance);
                        var pz = z + (int) (Math.sin(angle) * distance);
                        var py = t.surface(px, pz);
                        if (!sandy(t.biome(px, py + 2, pz)) || !eligible(t, px, pz, 30))
                                continue;
                        // Only outer pillars can fall (28%) or break (35%); when both are drawn,
                        // the fallen height range applies.
                        var fallen = i > 0 && u(s, 7) < .28;
                        var broken = i > 0 && u(s, 8) < .35;
                        // Heights: fallen 60–130, broken 25–75, standing 80–160; radii 10–18.
                        var height = fallen ? 60.0 + u(s, 9) * 70.0 : broken ? 25.0 + u(s, 9) * 50.0 : 80.0 + u(s, 9) * 80.0;
                        var radius = 10.0 + u(s, 10) * 8.0;
                        // Drops a pillar that would pass CEILING. A fallen one rises about 2
                        // radii, a standing one its height plus a radius. It is also dropped if
                        // the surface one radius away on any axis differs by more than 12.
                        if (py + (fallen ? radius * 2.0 : height + radius) + 4.0 > CEILING || Math.abs(t.surface(px + (int) radius, pz) - py) > 12
                                        || Math.abs(t.surface(px - (int) radius, pz) - py) > 12 || Math.abs(t.surface(px, pz + (int) radius) - py) > 12
                                        || Math.abs(t.surface(px, pz - (int) radius) - py) > 12)
                                continue;
                        // A fallen pillar's end lies a full height away horizontally and only .4
                        // radius up; a standing pillar's top drifts 8–30% of its height.
                        var lean = fallen ? height : height * (.08 + u(s, 11) * .22);
                        var angle2 = u(s, 12) * Math.PI * 2.0;
                        var ex = px + Math.cos(angle2) * lean;
                        var ez = pz + Math.sin(angle2) * lean;
                        var ey = py + (fallen ? radius * .4 : height);
                        var p = new ArrayList<Primitive>();
                        // The end is cut by a plane through it: level or tilted for standing
                        // pillars, across the length for fallen ones.
                        var ny = fallen ? .05 : 1.0;
                        // Standing pillars are cut level 40% of the time and otherwise by a plane
                        // tilted up to ±.25 per horizontal axis; fallen ones are cut across their
                        // length.
                        var nx = fallen ? Math.cos(angle2) : (u(s, 40) < .40 ? 0.0 : (u(s, 41) - .5) * .50);
                        var nz = fallen ? Math.sin(angle2) : (u(s, 40) < .40 ? 0.0 : (u(s, 42) - .5) * .50);
                        // Setting cut to the normal dotted with the end point puts the plane
                        // through the end, so the rounded cap beyond it is removed; for a level
                        // cut this keeps only y ≤ ey.
                        var cut = nx * ex + ny * ey + nz * ez;
                        // The tube starts half a radius below the surface so the base is buried.
                        p.add(new PlanarTube(new Tube(px, py - radius * .5, pz, ex, ey, ez, radius, radius * .95, Material.RED, false), nx, ny, nz, cut));
                        add(out, s, fallen ? Kind.FALLEN_PILLAR : Kind.RED_PILLAR, px, py, pz, height, radius * 2.0, p);
                }
        }

        private static boolean sandy(final String biome) {
                return biome.equals("white_dunes") || biome.equals("hueco_mundo_desert");
        }

        /**
         * Requires the point to be farther than 650 + radius from the world origin and unreserved
         * within radius; for radius 18 it must be beyond 668 blocks.
         */
        private static boolean eligible(final Terrain t, final int x, final int z, final double radius) {
                return Math.hypot(x, z) > 650.0 + radius && !t.reserved(x, z, radius);
        }

        /**
         * Every random choice in the planners is drawn through here from a seed and an index; the
         * planners give different choices different indices.
         */
        private static double u(final long seed, final int salt) {
                return HuecoLayout.unit(seed, salt);
        }

        private static void tube(final List<Primitive> out, final double ax, final double ay, final double az, final double bx, final double by, final double bz, final double r0, final double r1,
                        final Material material, final boolean faceted) {
                out.add(new Tube(ax, ay, az, bx, by, bz, r0, r1, material, faceted));
        }

        /**
         * Finishes a formation. The bounds are the union of all pieces, and the whole formation is
         * silently dropped when empty or when any part leaves MIN_DECORATION_Y..CEILING.
         */
        private static void add(final List<Formation> out, final long salt, final Kind kind, final int x, final int y, final int z, final double height, final double span,
                        final List<Primitive> pieces) {
                if (pieces.isEmpty())
                        return;
                var bounds = pieces.getFirst().bounds();
                for (var piece : pieces)
                        bounds = bounds.union(piece.bounds());
                if (bounds.maxY > CEILING || bounds.minY < MIN_DECORATION_Y)
                        return;
                out.add(new Formation(salt, kind, x, y, z, height, span, pieces, bounds));
        }

        /**
         * Mins are floored and maxes ceiled so the integer box covers fractional extents;
         * −0.5..2.3 becomes −1..3.
         */
        private static Bounds boundsOf(final double ax, final double ay, final double az, final double bx, final double by, final double bz) {
                return new Bounds((int) Math.floor(ax), (int) Math.floor(ay), (int) Math.floor(az), (int) Math.ceil(bx), (int) Math.ceil(by), (int) Math.ceil(bz));
        }
}
