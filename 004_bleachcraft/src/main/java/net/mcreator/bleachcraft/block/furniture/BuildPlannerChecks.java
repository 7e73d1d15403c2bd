package net.mcreator.bleachcraft.block.furniture;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Checks that {@link BuildPlannerItem} plans and lays exactly what the Studio build tools do. Every
 * golden fixture case is planned through {@link BuildPlan} and compared cell for cell, then laid and
 * compared again, and every fixture refusal has to come back with the same message. An end-to-end flow
 * then clicks, builds, rebuilds, undoes and redoes a wall, stairs and a railing on a real level.
 *
 * Any mismatch throws.
 */
public final class BuildPlannerChecks {
    private BuildPlannerChecks() {
    }

    private static void require(boolean ok, String message) {
        if (!ok) {
            throw new IllegalStateException(message);
        }
    }

    /** The fixture file, named by the bleachcraft.buildToolsGolden system property. */
    public static Path fixtures() {
        String p = System.getProperty("bleachcraft.buildToolsGolden");
        // Both a missing property and a path that is not a regular file fail here, and the message
        // shows the value that was given.
        require(p != null && Files.isRegularFile(Path.of(p)), "build planner golden fixtures (-Dbleachcraft.buildToolsGolden) at " + p);
        return Path.of(p);
    }

    // --- Fixture plumbing ----------------------------------------------------

    /** A fixture state string, which has to name every property but waterlogged. */
    private static BlockState parse(String s) {
        BlockState state = BuildPlan.state(s);
        Set<String> given = BuildPlan.props(s).keySet();
        // Waterlogged is the one property a fixture may omit; a state string missing any other
        // property fails the run instead of quietly taking that property's default.
        for (var p : state.getProperties()) {
            require(given.contains(p.getName()) || p.getName().equals("waterlogged"),
                "fixture state " + s + " leaves out " + p.getName());
        }
        return state;
    }

    private static List<int[]> points(JsonArray a) {
        ArrayList<int[]> out = new ArrayList<>();
        for (JsonElement e : a) {
            JsonArray v = e.getAsJsonArray();
            int[] p = new int[v.size()];
            for (int i = 0; i < p.length; i++) {
                p[i] = v.get(i).getAsInt();
            }
            out.add(p);
        }
        return out;
    }

    /** The fixtures are offset-relative; the world is not. Two-element points are x, z. */
    private static List<int[]> moved(List<int[]> pts, BlockPos o) {
        ArrayList<int[]> out = new ArrayList<>();
        for (int[] p : pts) {
            // Three-element points are x, y, z. Two-element points are x, z only, because the
            // height comes separately from base_y or y.
            out.add(p.length == 3
                ? new int[]{p[0] + o.getX(), p[1] + o.getY(), p[2] + o.getZ()}
                : new int[]{p[0] + o.getX(), p[1] + o.getZ()});
        }
        return out;
    }

    private static String str(JsonObject o, String k, String dflt) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? dflt : e.getAsString();
    }

    private static int num(JsonObject o, String k, int dflt) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? dflt : e.getAsInt();
    }

    private static boolean flag(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }

    /** The plan a golden case's tool and options produce, one arm per tool. */
    static Map<BlockPos, String> plan(String tool, JsonObject o, BlockPos origin) {
        return switch (tool) {
            case "wall" -> {
                ArrayList<Integer> storeys = new ArrayList<>();
                // A missing or null storeys list plans with an empty list.
                if (o.has("storeys") && !o.get("storeys").isJsonNull()) {
                    for (JsonElement e : o.getAsJsonArray("storeys")) {
                        storeys.add(e.getAsInt());
                    }
                }
                BuildPlan.Windows win = BuildPlan.Windows.DEFAULT;
                if (o.has("windows")) {
                    JsonElement w = o.get("windows");
                    // A missing windows key keeps the default windows. An explicit null or an
                    // empty object means no windows. Otherwise any missing field falls back to
                    // width 4, height 3, sill 2.
                    win = w.isJsonNull() || w.getAsJsonObject().isEmpty()
                        ? null
                        : new BuildPlan.Windows(num(w.getAsJsonObject(), "width", 4), num(w.getAsJsonObject(), "height", 3), num(w.getAsJsonObject(), "sill", 2));
                }
                // A missing or null preset uses every default below. Inside a preset, a key
                // present as JSON null gives null rather than the default. Foundation defaults to
                // null.
                JsonObject pr = o.has("preset") && !o.get("preset").isJsonNull() ? o.getAsJsonObject("preset") : new JsonObject();
                yield BuildPlan.wall(new BuildPlan.WallOptions(
                    moved(points(o.getAsJsonArray("points")), origin), flag(o, "closed"),
                    o.get("base_y").getAsInt() + origin.getY(), storeys, num(o, "top", 2),
                    num(o, "post_every", 11), win,
                    pr.has("post") ? str(pr, "post", null) : "minecraft:stripped_dark_oak_log",
                    pr.has("beam") ? str(pr, "beam", null) : "minecraft:stripped_dark_oak_log",
                    pr.has("infill") ? str(pr, "infill", null) : "minecraft:white_concrete",
                    pr.has("window") ? str(pr, "window", null) : "bleachcraft:seireitei_wood_framed_window",
                    pr.has("foundation") ? str(pr, "foundation", null) : null));
            }
            case "stairs" -> {
                // Start and end are wrapped in a list only so that moved() can offset them; each
                // may have two or three elements.
                List<int[]> se = moved(List.of(toInts(o.getAsJsonArray("start")), toInts(o.getAsJsonArray("end"))), origin);
                yield BuildPlan.stairs(new BuildPlan.StairOptions(se.get(0), se.get(1),
                    str(o, "block", "bleachcraft:stair_seireitei_timber"), num(o, "width", 1),
                    str(o, "rails", "both"), str(o, "rail_style", "timber"), str(o, "landing", null), "none"));
            }
            case "railing" -> BuildPlan.railing(new BuildPlan.RailingOptions(
                moved(points(o.getAsJsonArray("points")), origin), flag(o, "closed"),
                o.get("y").getAsInt() + origin.getY(), str(o, "style", "timber"), str(o, "side", "center")));
            // An unknown tool is not a refusal: IllegalStateException escapes the refusal loop,
            // which catches only IllegalArgumentException.
            default -> throw new IllegalStateException("fixture tool " + tool);
        };
    }

    private static int[] toInts(JsonArray a) {
        int[] out = new int[a.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = a.get(i).getAsInt();
        }
        return out;
    }

    /** The [x0,y0,z0,idx, ...] rows of a fixture, laid on their palette, offset by the anchor. */
    private static Map<BlockPos, String> cells(JsonArray flat, List<String> palette, BlockPos origin) {
        LinkedHashMap<BlockPos, String> out = new LinkedHashMap<>();
        // Rows are read four numbers at a time; a trailing row with fewer than four is ignored.
        for (int i = 0; i + 4 <= flat.size(); i += 4) {
            out.put(origin.offset(flat.get(i).getAsInt(), flat.get(i + 1).getAsInt(), flat.get(i + 2).getAsInt()),
                palette.get(flat.get(i + 3).getAsInt()));
        }
        return out;
    }

    private static void clear(ServerLevel level, BlockPos lo, BlockPos hi) {
        for (BlockPos pos : BlockPos.betweenClosed(lo, hi)) {
            if (!level.getBlockState(pos).isAir()) {
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
            }
        }
    }

    // --- The golden fixtures -------------------------------------------------

    /** Checks every fixture case, planned and as laid, and every fixture refusal. Returns [cases, plannedCells, laidCells, errorCases, goldenProjects]. */
    public static int[] golden(ServerLevel level, BlockPos origin, Path file) throws IOException {
        JsonObject root = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        int cases = 0;
        int planned = 0;
        int laid = 0;
        int refusals = 0;
        int project = 0;
        Set<String> tools = new HashSet<>();
        for (JsonElement c : root.getAsJsonArray("cases")) {
            JsonObject k = c.getAsJsonObject();
            String name = k.get("name").getAsString();
            String tool = k.get("tool").getAsString();
            ArrayList<String> palette = new ArrayList<>();
            for (JsonElement e : k.getAsJsonArray("palette")) {
                palette.add(e.getAsString());
            }
            Map<BlockPos, String> world = cells(k.getAsJsonArray("world"), palette, origin);
            Map<BlockPos, String> wantPlan = cells(k.getAsJsonArray("planned"), palette, origin);
            Map<BlockPos, String> wantLaid = cells(k.getAsJsonArray("laid"), palette, origin);

            // 1. The plan matches the fixture's planned cells, cell for cell.
            LinkedHashMap<BlockPos, BlockState> got = BuildPlan.states(plan(tool, k.getAsJsonObject("options"), origin));
            ArrayList<String> diffs = new ArrayList<>();
            for (var e : wantPlan.entrySet()) {
                BlockState g = got.get(e.getKey());
                // Block states are single shared instances per property combination, so identity
                // is exact equality here; parse() also makes the fixture name every property, so a
                // default cannot match by accident.
                if (g != null && g == parse(e.getValue())) {
                    continue;
                }
                // Positions are reported relative to the anchor so they read like fixture
                // coordinates; only the first six differences are listed.
                diffs.add(e.getKey().subtract(origin).toShortString() + " want " + e.getValue()
                    + " got " + (g == null ? "nothing" : BuildPlan.canonical(g)));
            }
            for (BlockPos pos : got.keySet()) {
                if (!wantPlan.containsKey(pos)) {
                    diffs.add(pos.subtract(origin).toShortString() + " want nothing got " + BuildPlan.canonical(got.get(pos)));
                }
            }
            require(diffs.isEmpty(), "build planner golden " + name + ": " + diffs.size()
                + " cells differ from build_tools." + tool + "(): "
                + String.join("; ", diffs.subList(0, Math.min(6, diffs.size()))));

            // 2. Laid over the fixture's world, the plan leaves exactly the laid cells, in their
            //    complete canonical form.
            int minX = Integer.MAX_VALUE;
            int minY = Integer.MAX_VALUE;
            int minZ = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE;
            int maxY = Integer.MIN_VALUE;
            int maxZ = Integer.MIN_VALUE;
            for (Map<BlockPos, String> m : List.of(world, wantPlan, wantLaid)) {
                for (BlockPos pos : m.keySet()) {
                    minX = Math.min(minX, pos.getX());
                    minY = Math.min(minY, pos.getY());
                    minZ = Math.min(minZ, pos.getZ());
                    maxX = Math.max(maxX, pos.getX());
                    maxY = Math.max(maxY, pos.getY());
                    maxZ = Math.max(maxZ, pos.getZ());
                }
            }
            // The check box reaches two cells past everything any fixture map mentions, so a stray
            // block laid just outside the expected cells is still caught and then cleared.
            BlockPos lo = new BlockPos(minX - 2, minY - 2, minZ - 2);
            BlockPos hi = new BlockPos(maxX + 2, maxY + 2, maxZ + 2);
            // Clearing first means nothing left from an earlier case can show up as a difference
            // in this one.
            clear(level, lo, hi);
            for (var e : world.entrySet()) {
                // Without neighbour updates and with shapes left alone, the fixture's world keeps
                // exactly the states written.
                level.setBlock(e.getKey(), BuildPlan.state(e.getValue()), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
            }
            BuildPlannerItem.place(level, got);
            ArrayList<String> bad = new ArrayList<>();
            for (BlockPos pos : BlockPos.betweenClosed(lo, hi)) {
                // A cell is expected to hold the laid state if the fixture gives one, otherwise
                // the fixture's world state, otherwise air; both sides are canonicalised before
                // comparing.
                String want = wantLaid.containsKey(pos) ? BuildPlan.canonical(BuildPlan.state(wantLaid.get(pos)))
                    : world.containsKey(pos) ? BuildPlan.canonical(BuildPlan.state(world.get(pos))) : "minecraft:air";
                String have = BuildPlan.canonical(level.getBlockState(pos));
                if (!have.equals(want)) {
                    bad.add(pos.subtract(origin).toShortString() + " want " + want + " world has " + have);
                }
            }
            require(bad.isEmpty(), "build planner golden " + name + " as laid: " + bad.size()
                + " cells differ from Studio's apply(): " + String.join("; ", bad.subList(0, Math.min(6, bad.size()))));
            // Laid fixture strings must already be in canonical form, so the canonical comparison
            // above cannot pass through normalisation alone.
            for (String s : wantLaid.values()) {
                require(BuildPlan.canonical(BuildPlan.state(s)).equals(s), "laid fixture state is complete: " + s);
            }
            clear(level, lo, hi);
            cases++;
            planned += wantPlan.size();
            laid += wantLaid.size();
            tools.add(tool);
            if (name.startsWith("golden_")) {
                project++;
            }
        }

        // 3. Every refusal in the fixtures fails planning with the same message here.
        for (JsonElement e : root.getAsJsonArray("errors")) {
            JsonObject k = e.getAsJsonObject();
            String name = k.get("name").getAsString();
            String message = k.get("message").getAsString();
            String got = null;
            try {
                plan(k.get("tool").getAsString(), k.getAsJsonObject("options"), origin);
            } catch (IllegalArgumentException x) {
                got = x.getMessage();
            }
            require(message.equals(got), "build planner golden " + name + ": Studio refuses with \""
                + message + "\", the planner with \"" + got + "\"");
            refusals++;
        }
        // The coverage floor catches a truncated or wrong fixture file: at least 40 cases, exactly
        // 4 whose names start with golden_, all three tools, and at least 6 refusals.
        require(cases >= 40 && project == 4 && tools.size() == 3 && refusals >= 6,
            "golden coverage: " + cases + " cases, " + project + " golden project uses, " + refusals + " refusals");
        return new int[]{cases, planned, laid, refusals, project};
    }

    // --- End-to-end: click, build, undo -------------------------------------

    /** Every cell in the build area, keyed by position, for the exact before/after comparison. */
    private static Map<BlockPos, BlockState> snapshot(ServerLevel level, BlockPos lo, BlockPos hi) {
        LinkedHashMap<BlockPos, BlockState> out = new LinkedHashMap<>();
        for (BlockPos pos : BlockPos.betweenClosed(lo, hi)) {
            // betweenClosed hands back one mutable position that it moves on each step, so each
            // key has to be copied before it is stored.
            out.put(pos.immutable(), level.getBlockState(pos));
        }
        return out;
    }

    /** Clicks the top of the floor block under a point relative to the anchor. */
    private static String top(ServerLevel level, ItemStack stack, BlockPos origin, int x, int z) {
        // The point clicked is the top face of the floor block one below the anchor level, so the
        // traced point ends up at the anchor's y.
        return BuildPlannerItem.click(level, null, stack, origin.offset(x, -1, z), Direction.UP);
    }

    private static void press(ServerLevel level, ItemStack stack, int id) {
        BuildPlannerItem.button(level, null, stack, id);
    }

    private static void option(ServerLevel level, ItemStack stack, BuildPlannerItem.Option o, int steps) {
        // Negative steps press the decreasing button, positive steps the increasing one, once per
        // step.
        for (int i = 0; i < Math.abs(steps); i++) {
            press(level, stack, BuildPlannerItem.optionButton(o, steps < 0));
        }
    }

    /** The cells the current trace plans, as block states. */
    private static Map<BlockPos, BlockState> planned(ItemStack stack) {
        return BuildPlan.states(BuildPlannerItem.plan(BuildPlannerItem.Plan.of(stack).trace()));
    }

    /** Each planned cell holds the planned block; properties are not compared. */
    private static void builtAsPlanned(ServerLevel level, Map<BlockPos, BlockState> plan, String what) {
        for (var e : plan.entrySet()) {
            BlockState have = level.getBlockState(e.getKey());
            require(have.getBlock() == e.getValue().getBlock(),
                what + " built as planned at " + e.getKey() + ": " + BuildPlan.canonical(have));
        }
    }

    /**
     * Clicks, builds, rebuilds, undoes and redoes a wall, then builds and undoes stairs and a railing,
     * including the refusals on the way. Throws on any mismatch, returns the first wall's build message.
     */
    public static String flow(ServerLevel level, BlockPos o) {
        // A wide stone floor just below the anchor; every point is clicked on its top.
        BlockPos lo = o.offset(-4, -2, -4);
        BlockPos hi = o.offset(24, 24, 24);
        clear(level, lo, hi);
        for (BlockPos pos : BlockPos.betweenClosed(o.offset(-3, -1, -3), o.offset(23, -1, 23))) {
            level.setBlock(pos, Blocks.SMOOTH_STONE.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        }
        // This snapshot, floor included, is what every wall undo has to restore exactly.
        Map<BlockPos, BlockState> before = snapshot(level, lo, hi);
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.getValue(FurnitureBlockFactory.id("build_planner")));
        require(stack.getItem() instanceof BuildPlannerItem, "build_planner item registered");
        require(BuildPlannerItem.Plan.of(stack).mode == BuildPlannerItem.Mode.WALL, "the planner starts in wall mode");

        // A diagonal leg and a fold-back are refused without committing the point.
        require(top(level, stack, o, 0, 0).startsWith("Point 1"), "first wall point");
        // From (0, 0), the point (4, 3) changes both x and z, so it cannot be a straight run.
        require(top(level, stack, o, 4, 3).startsWith("Runs must be straight"), "a diagonal leg is refused");
        require(top(level, stack, o, 12, 0).startsWith("Point 2"), "second wall point");
        // After the leg from x 0 to x 12, the point x 6 lies back along that same leg.
        require(top(level, stack, o, 6, 0).startsWith("That leg folds back"), "a fold-back is refused");
        // Clicking the first point again closes the loop.
        require(top(level, stack, o, 12, 8).startsWith("Point 3")
            && top(level, stack, o, 0, 8).startsWith("Point 4"), "corners 3 and 4");
        // Clicking the first point again closes the loop rather than adding a fifth point.
        require(top(level, stack, o, 0, 0).startsWith("Loop closed"), "clicking the first point closes the loop");
        BuildPlannerItem.Trace t = BuildPlannerItem.Plan.of(stack).trace();
        require(t.closed && t.points.size() == 4 && t.y == o.getY(), "closed four-corner loop at the floor " + t.points.size() + " y " + t.y);

        // Dial the screen away from its defaults, then require the planned cells to BE build_tools.wall's.
        option(level, stack, BuildPlannerItem.Option.ROWS, -2);
        option(level, stack, BuildPlannerItem.Option.WIN_W, -2);
        option(level, stack, BuildPlannerItem.Option.SILL, -1);
        t = BuildPlannerItem.Plan.of(stack).trace();
        // The expected plan holds the values the presses above should leave: storeys 5 and 5,
        // windows 2 wide, 3 high with sill 1, top 2, a post every 11 and the default preset.
        LinkedHashMap<BlockPos, String> expect = BuildPlan.wall(new BuildPlan.WallOptions(
            t.points, true, o.getY(), List.of(5, 5), 2, 11, new BuildPlan.Windows(2, 3, 1),
            "minecraft:stripped_dark_oak_log", "minecraft:stripped_dark_oak_log", "minecraft:white_concrete",
            "bleachcraft:seireitei_wood_framed_window", null));
        // This compares the plan as state strings, before they are turned into block states.
        require(BuildPlannerItem.plan(t).equals(expect), "the screen's options are build_tools.wall's options");

        Map<BlockPos, BlockState> wallPlan = planned(stack);
        String built = BuildPlannerItem.build(level, null, stack);
        // The build message reports the same block count as the planned cells.
        require(built.startsWith("Wall built: " + wallPlan.size() + " blocks"), "wall build: " + built);
        builtAsPlanned(level, wallPlan, "wall");

        // Rebuild it with one storey fewer and the next infill: the rebuild replaces the first wall,
        // and its undo restores the world as it was before either.
        option(level, stack, BuildPlannerItem.Option.STOREYS, -1);
        option(level, stack, BuildPlannerItem.Option.INFILL, 1);
        Map<BlockPos, BlockState> smaller = planned(stack);
        String rebuilt = BuildPlannerItem.build(level, null, stack);
        require(rebuilt.startsWith("Wall rebuilt"), "wall rebuild: " + rebuilt);
        Map<BlockPos, BlockState> after = snapshot(level, lo, hi);
        for (var e : after.entrySet()) {
            // After the rebuild, each cell holds either the smaller plan's block or the block from
            // before the first wall, so no cell kept only by the first wall remains.
            Block want = smaller.containsKey(e.getKey()) ? smaller.get(e.getKey()).getBlock() : before.get(e.getKey()).getBlock();
            require(e.getValue().getBlock() == want,
                "the rebuild replaces the first wall at " + e.getKey() + ": " + BuildPlan.canonical(e.getValue()));
        }
        require(BuildPlannerItem.canUndo(null) && BuildPlannerItem.undo(level, null).startsWith("Build removed"), "wall undo");
        // One undo after the rebuild returns the world to how it was before either wall.
        require(snapshot(level, lo, hi).equals(before), "undo restores the world exactly (wall)");
        // Redo lays the undone wall again; undo takes it straight back off.
        require(BuildPlannerItem.canRedo(null) && BuildPlannerItem.redo(level, null).startsWith("Build laid again")
            && snapshot(level, lo, hi).equals(after), "redo lays the wall again exactly");
        require(BuildPlannerItem.undo(level, null).startsWith("Build removed") && snapshot(level, lo, hi).equals(before),
            "and undo takes it back again");
        // Only one build is held for undo, so a second undo finds nothing.
        require(BuildPlannerItem.undo(level, null).equals("Nothing to undo"), "one undo only");

        // Stairs: a raised oak floor, the first step on the ground and the last named by a click on
        // the floor's side, two wide.
        press(level, stack, 2);
        // A raised oak floor at anchor height 4 covering x 10 to 14 and z 14 to 18.
        for (BlockPos pos : BlockPos.betweenClosed(o.offset(10, 4, 14), o.offset(14, 4, 18))) {
            level.setBlock(pos, Blocks.OAK_PLANKS.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        }
        Map<BlockPos, BlockState> withFloor = snapshot(level, lo, hi);
        require(top(level, stack, o, 2, 16).startsWith("First step"), "first step");
        // The second point is a click on the floor's west side.
        String edge = BuildPlannerItem.click(level, null, stack, o.offset(10, 4, 16), Direction.WEST);
        // The west face of the block at x 10 names the cell beside that face: x 9, at the floor's
        // height 4.
        require(edge.startsWith("Last step at " + (o.getX() + 9) + ", " + (o.getY() + 4)), "the floor edge's side names the last step: " + edge);
        option(level, stack, BuildPlannerItem.Option.WIDTH, 1);
        option(level, stack, BuildPlannerItem.Option.BLOCK, 0);
        Map<BlockPos, BlockState> flight = planned(stack);
        require(flight.size() > 10 && flight.values().stream().anyMatch(s -> s.is(Blocks.SPRUCE_PLANKS)),
            "a 2-wide flight with a spruce landing");
        String stairs = BuildPlannerItem.build(level, null, stack);
        require(stairs.startsWith("Stairs built"), "stairs build: " + stairs);
        builtAsPlanned(level, flight, "stairs");
        require(BuildPlannerItem.undo(level, null).startsWith("Build removed") && snapshot(level, lo, hi).equals(withFloor),
            "undo restores the world exactly (stairs)");

        // A flight too steep for its run is refused and builds nothing.
        require(top(level, stack, o, 2, 20).startsWith("First step"), "a new flight");
        // The west face at (6, 6, 20) names a last step at x 5, y 6. From the first step at x 2, y
        // 0, that is a rise of 6 over a run of 3.
        BuildPlannerItem.click(level, null, stack, o.offset(6, 6, 20), Direction.WEST);
        require(BuildPlannerItem.build(level, null, stack).startsWith("Cannot build: Too steep"), "a steep flight is refused");
        // A refused build records nothing to undo.
        require(snapshot(level, lo, hi).equals(withFloor) && !BuildPlannerItem.canUndo(null), "nothing built");

        // The railing tool: an open run through four points with both dials turned once, a corner
        // post at each of its two bends and left-edge rails elsewhere; a chest in the way refuses
        // the build, and undo takes the railing back.
        press(level, stack, 3);
        option(level, stack, BuildPlannerItem.Option.SIDE, 1);
        option(level, stack, BuildPlannerItem.Option.STYLE, 1);
        // The four points make an open run with bends at (8, 1) and (8, 6): 8 cells along z 1, 5
        // more up to z 6, and 7 back to x 1, which is 20 cells.
        for (int[] q : new int[][]{{1, 1}, {8, 1}, {8, 6}, {1, 6}}) {
            require(top(level, stack, o, q[0], q[1]).startsWith("Point"), "railing point");
        }
        Map<BlockPos, BlockState> rails = planned(stack);
        long posts = rails.values().stream().filter(s -> s.getBlock() instanceof RailingBlock && s.getValue(RailingBlock.CORNER)).count();
        require(rails.size() == 20 && posts == 2 && rails.values().stream().allMatch(s -> s.getBlock() instanceof RailingBlock
                && (s.getValue(RailingBlock.CORNER) || s.getValue(RailingBlock.SIDE) == RailingBlock.Side.LEFT)),
            "an open left-edge railing with a corner post at each of its two bends, "
                + rails.size() + " cells, " + posts + " posts");
        // The chest sits at (4, 0, 1), on the first leg of the railing, which lies at the anchor's
        // height.
        level.setBlock(o.offset(4, 0, 1), Blocks.CHEST.defaultBlockState(), Block.UPDATE_ALL);
        require(BuildPlannerItem.build(level, null, stack).startsWith("Something with contents"), "a chest in the way refuses the build");
        level.setBlock(o.offset(4, 0, 1), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        require(BuildPlannerItem.build(level, null, stack).startsWith("Railing built"), "railing build");
        builtAsPlanned(level, rails, "railing");
        require(BuildPlannerItem.undo(level, null).startsWith("Build removed") && snapshot(level, lo, hi).equals(withFloor),
            "undo restores the world exactly (railing)");

        // Both safety rules: undo refuses to overwrite a built cell changed since the build, and a
        // replacing build refuses without touching anything and drops the stale undo.
        BlockPos railEdit = rails.keySet().iterator().next();
        require(BuildPlannerItem.build(level, null, stack).startsWith("Railing built"), "railing build for the changed-since checks");
        // Changing a built cell after the build is what the undo check has to detect.
        level.setBlock(railEdit, Blocks.GLASS.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        Map<BlockPos, BlockState> changed = snapshot(level, lo, hi);
        String refused = BuildPlannerItem.undo(level, null);
        // A refused undo restores nothing, so the world stays exactly as it was changed.
        require(refused.startsWith("Undo refused") && snapshot(level, lo, hi).equals(changed),
            "undo refuses when a built cell was changed since, and restores nothing: " + refused);
        // Build again, change a built cell, and try to rebuild.
        require(BuildPlannerItem.build(level, null, stack).startsWith("Railing built"), "railing build once more");
        level.setBlock(railEdit, Blocks.GLASS.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        changed = snapshot(level, lo, hi);
        String notRebuilt = BuildPlannerItem.build(level, null, stack);
        // The refused rebuild leaves the world untouched, including the changed cell.
        require(notRebuilt.startsWith("Not rebuilt") && snapshot(level, lo, hi).equals(changed),
            "a replacing build refuses when a built cell was changed since: " + notRebuilt);
        require(BuildPlannerItem.undo(level, null).equals("Nothing to undo"), "the refused rebuild dropped the stale undo");

        // Clear empties only the current mode's trace.
        press(level, stack, 5);
        // The wall trace laid earlier must still hold its points while the current mode's trace is
        // empty.
        require(BuildPlannerItem.Plan.of(stack).trace().points.isEmpty()
                && !BuildPlannerItem.Plan.of(stack).traces.get(BuildPlannerItem.Mode.WALL).points.isEmpty(),
            "clear empties the current mode's trace only");
        // The whole area is cleared, floor included, so the run leaves nothing behind.
        clear(level, lo, hi);
        return built;
    }
}
