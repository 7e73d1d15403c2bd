/*
 * Merges light faces into axis-aligned rectangular plates. Call add once per face to collect it,
 * then call build to merge them. add keys each face by facing, position along the normal, variant
 * and light, and stores it as a packed (s, t) cell in that group's 2D plane. build scans each
 * group's cells in sorted order, grows a rectangle of at most MAX by MAX from each unclaimed cell,
 * and maps it back to world coordinates with a box. It empties the groups afterwards, so the same
 * instance can collect the next batch.
 */
package net.mcreator.bleachcraft.block.furniture.client;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.mcreator.bleachcraft.block.furniture.SpecialBlock;
import net.minecraft.core.Vec3i;
import net.minecraft.world.phys.AABB;

/**
 * Merges same-texture light faces into as few rectangular plates as possible.
 */
final class Plates {
    /** The longest a plate may run along either of its axes. */
    static final int MAX = 16;

    /**
     * (x, y, z) is the world position of the plate's lowest-(t, s) cell; w runs along the facing's
     * u axis and h along its v axis.
     */
    record Plate(int x, int y, int z, int f, int w, int h, int variant, int light, AABB box) {}

    /**
     * A light can grow only within its own plane, facing, texture and brightness,
     * so the rectangles are found per group, not over the whole mix at once.
     */
    private record Key(int f, int plane, int variant, int light) {}

    private final Map<Key, LongOpenHashSet> groups = new HashMap<>();

    Plates() {
    }

    void add(final int x, final int y, final int z, final int f, final int variant, final int light) {
        final Vec3i u = LightWellRender.axisU(f).getUnitVec3i();
        final Vec3i v = LightWellRender.axisV(f).getUnitVec3i();
        final Vec3i n = SpecialBlock.SIDES.get(f).getUnitVec3i();
        // Projects onto the normal axis, taking its absolute value so the plane is the raw
        // coordinate. A face whose normal is (0, -1, 0) at y = 64 has plane 64.
        final int plane = (x * Math.abs(n.getX())) + (y * Math.abs(n.getY())) + (z * Math.abs(n.getZ()));
        // s and t are the cell's coordinates along u and v. The set ignores a face added twice.
        groups.computeIfAbsent(new Key(f, plane, variant, light), k -> new LongOpenHashSet())
                .add(key(dot(x, y, z, u), dot(x, y, z, v)));
    }

    /** Greedy-merge everything added so far into plates, then forget the added faces. */
    List<Plate> build() {
        final ArrayList<Plate> out = new ArrayList<>();
        // A single set is reused across groups and cleared before each one.
        final LongOpenHashSet used = new LongOpenHashSet();
        for (final var e : groups.entrySet()) {
            final Key k = e.getKey();
            final LongOpenHashSet cells = e.getValue();
            final Vec3i u = LightWellRender.axisU(k.f).getUnitVec3i();
            final Vec3i v = LightWellRender.axisV(k.f).getUnitVec3i();
            final Vec3i n = SpecialBlock.SIDES.get(k.f).getUnitVec3i();
            final long[] order = cells.toLongArray();
            // Sorting by key orders cells by t, then s, so the first unclaimed cell has no
            // unclaimed neighbour before it and rectangles only need to grow toward higher s and
            // t.
            Arrays.sort(order);
            used.clear();
            for (long c : order) {
                if (used.contains(c)) continue;
                // Unpacks the key: t is the high half, and flipping the sign bit back restores s.
                final int t = (int) (c >> 32), s = (int) c ^ 0x80000000;
                // The rectangle first widens along s while the next cell exists and is unclaimed,
                // then adds rows along t.
                int w = 1, h = 1;
                while (w < MAX && free(cells, used, s + w, t)) w++;
                grow:
                while (h < MAX) {
                    // A row joins only if all w of its cells are free; the first partial row ends
                    // growth.
                    for (int i = 0; i < w; i++) if (!free(cells, used, s + i, t + h)) break grow;
                    h++;
                }
                for (int j = 0; j < h; j++)
                    for (int i = 0; i < w; i++) used.add(key(s + i, t + j));

                // at() rebuilds world coordinates as s·u + t·v + plane along the normal axis.
                final int x = at(u, v, n, s, t, k.plane, 0);
                final int y = at(u, v, n, s, t, k.plane, 1);
                final int z = at(u, v, n, s, t, k.plane, 2);
                // With u = (1,0,0), v = (0,0,1), w = 3 and h = 2 this gives an extent of 3, 1, 2:
                // the box is one block thick along the normal.
                final int ex = 1 + (w - 1) * u.getX() + (h - 1) * v.getX();
                final int ey = 1 + (w - 1) * u.getY() + (h - 1) * v.getY();
                final int ez = 1 + (w - 1) * u.getZ() + (h - 1) * v.getZ();
                out.add(new Plate(x, y, z, k.f, w, h, k.variant, k.light, new AABB(x, y, z, x + ex, y + ey, z + ez)));
            }
        }
        groups.clear();
        return out;
    }

    private static boolean free(final LongOpenHashSet cells, final LongOpenHashSet used, final int s, final int t) {
        final long c = key(s, t);
        return cells.contains(c) && !used.contains(c);
    }

    /** Packs (s, t) so that sorting the keys orders cells by t, then by s. */
    private static long key(final int s, final int t) {
        // Flipping the sign bit makes s sort as unsigned within a t, so s = -1 (0x7FFFFFFF) comes
        // before s = 0 (0x80000000).
        return ((long) t << 32) | ((s ^ 0x80000000) & 0xFFFFFFFFL);
    }

    private static int dot(final int x, final int y, final int z, final Vec3i a) {
        return (x * a.getX()) + (y * a.getY()) + (z * a.getZ());
    }

    private static int at(final Vec3i u, final Vec3i v, final Vec3i n, final int s, final int t, final int plane,
                          final int i) {
        return (s * get(u, i)) + (t * get(v, i)) + (plane * Math.abs(get(n, i)));
    }

    private static int get(final Vec3i a, final int i) {
        return i == 0 ? a.getX() : i == 1 ? a.getY() : a.getZ();
    }
}
