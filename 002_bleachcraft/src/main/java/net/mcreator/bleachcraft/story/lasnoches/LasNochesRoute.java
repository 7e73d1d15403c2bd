package net.mcreator.bleachcraft.story.lasnoches;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.PriorityQueue;

import net.minecraft.core.BlockPos;

import org.jspecify.annotations.Nullable;

/**
 * The routing graph for Las Noches: fixed room boxes and the doors joining them.
 * <p>
 * {@link #path} finds the doors to pass through from one position to another, and {@link #next}
 * answers which door to head for next from here.
 */
public final class LasNochesRoute {
    private LasNochesRoute() {
    }

    /**
     * Doors closer than this to the player count as already reached and are skipped.
     */
    public static final double SKIP = 8.0;

    /**
     * The walkable regions of the building, plus everything outside it.
     */
    public enum Room {
        OUTSIDE, ENTRY, GATE, STAIR, HUB,
        SOUTH, THRONE_HALL, AISLE_W, AISLE_E, LANDING_W, LANDING_E, DAIS,
        WEST_HALL, PASSAGE, COUNCIL
    }

    record Box(Room room, int x0, int y0, int z0, int x1, int y1, int z1,
            double r) {
        /** A rectangle, or a cylinder of radius {@code r} around (x0, z0) when r is positive. */
        boolean has(double x, double y, double z) {
            // The top block is fully inside, so a player at y1 + 0.5 is in and one at y1 + 1 is
            // not.
            if (y < y0 || y > y1 + 0.999) {
                return false;
            }
            // For a cylinder only x0, z0 and the y range are used. The centre is the middle of
            // block (x0, z0).
            if (r > 0) {
                double dx = x - (x0 + 0.5), dz = z - (z0 + 0.5);
                return dx * dx + dz * dz <= r * r;
            }
            return x >= x0 && x < x1 + 1 && z >= z0 && z < z1 + 1;
        }
    }

    static Box box(Room room, int x0, int y0, int z0, int x1, int y1, int z1) {
        return new Box(room, x0, y0, z0, x1, y1, z1, 0);
    }

    /**
     * GATE and STAIR share the strip at z -192 to -189 and y 98 to 101. That strip counts as GATE
     * because GATE is listed first.
     */
    static final List<Box> BOXES = List.of(
            /*
             * Boxes may overlap; the first one in this list that holds a position wins, so the
             * order matters.
             */
            box(Room.GATE,        -14,  86, -224,  14, 101, -189),
            box(Room.STAIR,       -14,  98, -192,  14, 118,  -142),
            box(Room.ENTRY,      -150,  86, -335, 200, 101, -224),
            box(Room.SOUTH,       -16, 110,   -8,  16, 122,   27),
            box(Room.PASSAGE,    -158, 110,  -62, -144, 122,  -37),
            box(Room.WEST_HALL,  -178, 110,  -86, -60, 122,  -60),
            box(Room.COUNCIL,    -204, 102, -40, -98, 115,  80),
            box(Room.LANDING_W,   -52, 145, 116, -23, 158, 142),
            box(Room.LANDING_E,    23, 145, 116,  52, 158, 142),
            box(Room.AISLE_W,    -52, 117,  84, -28, 146,  122),
            box(Room.AISLE_E,     28, 117,  84,  52, 146,  122),
            // Reaches the throne's block, so a player on the seat is on the dais.
            box(Room.DAIS,       -33, 154,  64,  33, 180,  180),
            box(Room.THRONE_HALL, -52, 110,  27,  52, 119,  180),
            // The hub is a cylinder of radius 76 around its centre.
            new Box(Room.HUB,       0, 110, -72,  0, 150, -72, 76.0));

    /**
     * The whole building. A position inside it but in no room box counts as the hub.
     */
    static final Box INTERIOR = box(Room.HUB, -232, 104, -216, 232, 300, 212);

    /**
     * A connection between two rooms, at the block where they meet.
     */
    record Door(String id, Room a, Room b, int x, int y, int z) {
        /**
         * This assumes from is a or b. For any other room it returns a.
         */
        Room other(Room from) {
            return from == a ? b : a;
        }

        boolean joins(Room room) {
            return a == room || b == room;
        }

        /**
         * The distance is taken to the block centre horizontally but to the block's floor
         * vertically.
         */
        double to(double px, double py, double pz) {
            double dx = x + 0.5 - px, dy = y - py, dz = z + 0.5 - pz;
            return Math.sqrt(dx * dx + dy * dy + dz * dz);
        }

        public BlockPos pos() {
            return new BlockPos(x, y, z);
        }
    }

    /**
     * Doors have no direction: path crosses each one from either side.
     */
    static final List<Door> DOORS = List.of(
            new Door("porch", Room.OUTSIDE, Room.ENTRY,
                    LasNochesSpots.PORCH.x(), LasNochesSpots.PORCH.y(), LasNochesSpots.PORCH.z()),
            new Door("gate", Room.ENTRY, Room.GATE, 0, 92, -221),
            new Door("stair_foot", Room.GATE, Room.STAIR,
                    LasNochesSpots.STAIR_FOOT.x(), LasNochesSpots.STAIR_FOOT.y(), LasNochesSpots.STAIR_FOOT.z()),
            new Door("stair_top", Room.STAIR, Room.HUB, 0, 116, -146),
            new Door("hub_south", Room.HUB, Room.SOUTH, 0, 116, -8),
            new Door("hall", Room.SOUTH, Room.THRONE_HALL, 0, 116, 28),
            new Door("aisle_w", Room.THRONE_HALL, Room.AISLE_W, -40, 116, 87),
            new Door("aisle_e", Room.THRONE_HALL, Room.AISLE_E, 40, 116, 87),
            new Door("landing_w", Room.AISLE_W, Room.LANDING_W, -40, 147, 121),
            new Door("landing_e", Room.AISLE_E, Room.LANDING_E, 40, 147, 121),
            new Door("dais_w", Room.LANDING_W, Room.DAIS, -21, 157, 128),
            new Door("dais_e", Room.LANDING_E, Room.DAIS, 21, 157, 128),
            new Door("west_door", Room.HUB, Room.WEST_HALL, -64, 116, -72),
            new Door("passage", Room.WEST_HALL, Room.PASSAGE, -151, 116, -62),
            new Door("council_steps", Room.PASSAGE, Room.COUNCIL, -151, 108, -31));

    /**
     * The room of the first box in {@link #BOXES} that holds a position; the hub when only the
     * building holds it, otherwise outside.
     */
    public static Room roomAt(double x, double y, double z) {
        for (Box box : BOXES) {
            if (box.has(x, y, z)) {
                return box.room();
            }
        }
        return INTERIOR.has(x, y, z) ? Room.HUB : Room.OUTSIDE;
    }

    static boolean outdoor(Room room) {
        return room == Room.OUTSIDE || room == Room.ENTRY;
    }

    /**
     * The doors to pass through, in order, from one position to another. Empty when both are in
     * the same room, both are outdoors, or no route exists. Shortest path (Dijkstra) over doors,
     * with straight-line distances between consecutive doors as costs.
     */
    public static List<Door> path(double px, double py, double pz, double tx, double ty, double tz) {
        Room from = roomAt(px, py, pz), to = roomAt(tx, ty, tz);
        // The two outdoor rooms count as one region, so no door is needed between outside and
        // entry.
        if (from == to || (outdoor(from) && outdoor(to))) {
            return List.of();
        }

        int n = DOORS.size();
        // Search states are pairs of a door and the room entered through it, because a door can be
        // reached from either side. best holds the cheapest known cost of each pair.
        double[][] best = new double[n][Room.values().length];
        for (double[] row : best) {
            Arrays.fill(row, Double.MAX_VALUE);
        }
        record State(int door, Room in, double cost, State prev) {
        }
        PriorityQueue<State> open = new PriorityQueue<>(Comparator.comparingDouble(State::cost));
        for (int i = 0; i < n; i++) {
            Door d = DOORS.get(i);
            if (!d.joins(from)) {
                continue;
            }
            // First leg, from the start position to each door of the starting room.
            double cost = d.to(px, py, pz);
            Room in = d.other(from);
            if (cost < best[i][in.ordinal()]) {
                best[i][in.ordinal()] = cost;
                open.add(new State(i, in, cost, null));
            }
        }

        /*
         * A state that reaches the target room is kept as the best candidate, including the
         * distance from its door to the target, and the search goes on until no cheaper state
         * is left, since the last leg can make a cheaper-looking state the longer route.
         */
        double goalCost = Double.MAX_VALUE;
        State goal = null;
        while (!open.isEmpty()) {
            State s = open.poll();
            // This skips queue entries that a cheaper one has replaced, and anything already at
            // least as costly as the best complete route.
            if (s.cost() > best[s.door()][s.in().ordinal()] || s.cost() >= goalCost) {
                continue;
            }
            Door here = DOORS.get(s.door());
            if (s.in() == to) {
                double total = s.cost() + here.to(tx, ty, tz);
                if (total < goalCost) {
                    goalCost = total;
                    goal = s;
                }
                continue;
            }
            for (int i = 0; i < n; i++) {
                // Going straight back through the door just used is skipped.
                if (i == s.door()) {
                    continue;
                }
                Door d = DOORS.get(i);
                if (!d.joins(s.in())) {
                    continue;
                }
                // The leg starts at the previous door's block centre, the same point that Door.to
                // measures to.
                double cost = s.cost() + d.to(here.x() + 0.5, here.y(), here.z() + 0.5);
                Room in = d.other(s.in());
                if (cost < best[i][in.ordinal()]) {
                    best[i][in.ordinal()] = cost;
                    open.add(new State(i, in, cost, s));
                }
            }
        }
        if (goal == null) {
            return List.of();
        }
        List<Door> doors = new ArrayList<>();
        for (State s = goal; s != null; s = s.prev()) {
            // prev links run from the goal back to the start, so each door goes to the front of
            // the list.
            doors.addFirst(DOORS.get(s.door()));
        }
        return doors;
    }

    /**
     * Where to head from here to reach the target: the first door on the route that is more than
     * {@link #SKIP} away, or the target itself when there is no such door or no route at all.
     */
    public static BlockPos next(double px, double py, double pz, int tx, int ty, int tz) {
        // The target is taken at its block centre, so it is measured the same way as the doors.
        for (Door door : path(px, py, pz, tx + 0.5, ty, tz + 0.5)) {
            // A door within SKIP counts as passed. If every door on the route is that close, the
            // target itself is returned.
            if (door.to(px, py, pz) > SKIP) {
                return door.pos();
            }
        }
        return new BlockPos(tx, ty, tz);
    }

    /** The id of the door in {@link #next}, or empty when it answered with the target itself. */
    public static String nextId(double px, double py, double pz, int tx, int ty, int tz) {
        // This loop must stay in step with next, so that the id names the same door.
        for (Door door : path(px, py, pz, tx + 0.5, ty, tz + 0.5)) {
            if (door.to(px, py, pz) > SKIP) {
                return door.id();
            }
        }
        return "";
    }

    /** Whether a position is in an indoor room of the building. */
    public static boolean inside(double x, double y, double z) {
        return !outdoor(roomAt(x, y, z));
    }

    /** The lower-case name of the room a position is in. */
    public static @Nullable String describe(double x, double y, double z) {
        // roomAt always returns a room, so this gives a name such as "outside" or "throne_hall".
        return roomAt(x, y, z).name().toLowerCase(Locale.ROOT);
    }
}
