package net.mcreator.bleachcraft.block.furniture;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** The roof planner's checks: each step fails with an IllegalStateException carrying its message. */
public final class RoofPlannerChecks {
    private RoofPlannerChecks() {}

    private static void require(boolean ok, String message) {
        if (!ok) throw new IllegalStateException(message);
    }

    // ── Roof plans: the Studio's cases, compared one by one. Each is also laid through
    //    RoofPlannerItem.place and checked in the world. ───────────────────────────────────

    /** The Studio's golden roof fixtures, named by the bleachcraft.roofGolden system property. */
    public static Path fixtures() {
        // The property must name an existing regular file. When it is unset, the message reads "at
        // null".
        String p = System.getProperty("bleachcraft.roofGolden");
        require(p != null && Files.isRegularFile(Path.of(p)),
            "roof planner golden fixtures (-Dbleachcraft.roofGolden) at " + p);
        return Path.of(p);
    }

    /** The dome goldens sit beside the roof goldens. */
    public static Path domeFixtures() {
        Path p = fixtures().resolveSibling("dome_golden.json");
        require(Files.isRegularFile(p), "dome golden fixtures at " + p);
        return p;
    }

    /**
     * Parses "namespace:id" or "namespace:id[key=value,...]". The slice drops the brackets and
     * each pair splits at its first '='. An unknown property or value fails with the fixture's
     * spelling.
     */
    private static BlockState parse(String s) {
        int b = s.indexOf('[');
        var block = BuiltInRegistries.BLOCK.getValue(Identifier.parse(
            b < 0 ? s : s.substring(0, b)));
        BlockState state = block.defaultBlockState();
        if (b >= 0) for (String kv : s.substring(b + 1, s.length() - 1).split(",")) {
            String[] parts = kv.split("=", 2);
            var prop = block.getStateDefinition().getProperty(parts[0]);
            require(prop != null, "fixture property " + kv + " on " + s);
            state = with(state, prop, parts[1]);
        }
        // The fixture spells states exactly as the canonical spelling of current BlockStates,
        // so the round trip pins both at once.
        require(RoofPlan.canonical(state).equals(s),
            "fixture state parses back: " + s + " -> " + RoofPlan.canonical(state));
        return state;
    }

    /**
     * Generic so that the parsed value and the property share one type T, which setValue needs.
     */
    private static <T extends Comparable<T>> BlockState with(BlockState s,
            Property<T> p, String v) {
        return s.setValue(p, p.getValue(v).orElseThrow(() ->
            new IllegalStateException("fixture value " + p.getName() + "=" + v)));
    }

    /**
     * Each point is an [x, z] pair shifted by the origin. The origin's y plays no part.
     */
    private static List<int[]> points(JsonArray a, int ox, int oz) {
        var out = new ArrayList<int[]>();
        for (JsonElement e : a) out.add(new int[] {
            e.getAsJsonArray().get(0).getAsInt() + ox, e.getAsJsonArray().get(1).getAsInt() + oz});
        return out;
    }

    /** The fixture's options JSON as RoofPlan.Options, shifted to the origin. */
    static RoofPlan.Options options(JsonObject o, BlockPos origin) {
        var holes = new ArrayList<List<int[]>>();
        for (JsonElement h : o.getAsJsonArray("holes"))
            holes.add(points(h.getAsJsonArray(), origin.getX(), origin.getZ()));
        // JSON object keys are strings, so the edge indices for ends and splits are parsed back to
        // ints. A non-numeric key throws NumberFormatException.
        var ends = new HashMap<Integer, String>();
        for (var e : o.getAsJsonObject("ends").entrySet())
            ends.put(Integer.parseInt(e.getKey()), e.getValue().getAsString());
        var splits = new HashMap<Integer, Integer>();
        for (var e : o.getAsJsonObject("splits").entrySet())
            splits.put(Integer.parseInt(e.getKey()), e.getValue().getAsInt());
        // Only the outline, the holes and eave_y move with the origin. Pitch, overhang, skirt,
        // step and drop are relative and kept as given.
        return new RoofPlan.Options(points(o.getAsJsonArray("outline"), origin.getX(), origin.getZ()),
            o.get("eave_y").getAsInt() + origin.getY(), o.get("pitch").getAsDouble(),
            o.get("overhang").getAsInt(), ends, splits, o.get("skirt").getAsInt(),
            o.get("step").getAsInt(), o.get("drop").getAsInt(), holes,
            o.get("family").getAsString(), o.get("verges").getAsBoolean());
    }

    private static void clear(ServerLevel level, BlockPos lo, BlockPos hi) {
        // Cells that are already air are skipped, so clearing an empty box sets nothing.
        for (BlockPos pos : BlockPos.betweenClosed(lo, hi))
            if (!level.getBlockState(pos).isAir())
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), 2 | 16);
    }

    private static @Nullable String fillOf(ServerLevel level, BlockPos pos) {
        var data = RoofTileBlock.data(level, pos);
        // Null when the cell has no roof tile data or the tile holds no fill.
        return data == null || data.fill() == null ? null : RoofPlan.canonical(data.fill());
    }

    /** The roof goldens vs RoofPlan.plan, cell by cell, each case also laid through the tool.
     *  At least 62 cases are required, with verge rolls among them. Returns
     *  {cases, cells, verge cells}. */
    public static int[] golden(ServerLevel level, BlockPos origin, Path file) throws IOException {
        int[] r = compare(level, origin, file, "roof_tool.plan()",
            (o, at) -> RoofPlan.plan(level, options(o, at)));
        require(r[0] >= 62 && r[4] > 0,
            "at least 62 golden roof plans with verge rolls, found " + r[0]
                + " plans, " + r[4] + " verges");
        // Returns {cases, cells, verge cells}, picked from compare's five counts.
        return new int[] {r[0], r[1], r[4]};
    }

    /** The dome goldens vs RoofDome.plan, cell by cell, each case also laid through the tool;
     *  every Studio case counted in the fixture must be compared. Returns
     *  {Studio plans, Studio cells, other plans, other cells}. */
    public static int[] domeGolden(ServerLevel level, BlockPos origin, Path file) throws IOException {
        // The fixture's y values are used as world heights, so the origin must sit at y 0.
        require(origin.getY() == 0, "dome goldens keep their own heights");
        JsonObject root = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        int[] r = compare(level, origin, file, "roof_tool.dome()",
            (o, at) -> RoofDome.plan(level, domeOptions(o, at)));
        // The fixture's own studio_cases and studio_cells must match what was compared, so a case
        // that drops its "studio" flag fails here. The floors of 52 plans and 50612 cells also
        // reject an empty or cut-down fixture that merely agrees with itself.
        require(r[2] == root.get("studio_cases").getAsInt()
                && r[3] == root.get("studio_cells").getAsInt()
                && r[2] >= 52 && r[3] >= 50612,
            "every Studio dome golden compared: " + r[2] + " of " + root.get("studio_cases")
                + " plans, " + r[3] + " of " + root.get("studio_cells") + " cells");
        // The first two entries come from the Studio cases; the other two are whatever cases
        // remain.
        return new int[] {r[2], r[3], r[0] - r[2], r[1] - r[3]};
    }

    /** The flare goldens sit beside the roof goldens. */
    public static Path flareFixtures() {
        Path p = fixtures().resolveSibling("flare_golden.json");
        require(Files.isRegularFile(p), "flare golden fixtures at " + p);
        return p;
    }

    /** The tower flare goldens vs RoofFlare.plan, cell by cell, each case also laid through the
     *  tool. Returns {Studio plans, Studio cells, other plans, other cells}. */
    public static int[] flareGolden(ServerLevel level, BlockPos origin, Path file) throws IOException {
        require(origin.getY() == 0, "flare goldens keep their own heights");
        JsonObject root = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        int[] r = compare(level, origin, file, "roof_tool.flare()",
            (o, at) -> RoofFlare.plan(level, flareOptions(o, at)));
        // Same rule as the dome goldens: the compared Studio counts must equal the fixture's own,
        // and reach at least 25 plans and 20730 cells.
        require(r[2] == root.get("studio_cases").getAsInt()
                && r[3] == root.get("studio_cells").getAsInt()
                && r[2] >= 25 && r[3] >= 20730,
            "every Studio flare golden compared: " + r[2] + " of " + root.get("studio_cases")
                + " plans, " + r[3] + " of " + root.get("studio_cells") + " cells");
        return new int[] {r[2], r[3], r[0] - r[2], r[1] - r[3]};
    }

    /** The fixture's flare options JSON as RoofFlare.Options: fractional centres, an optional
     *  drum, an optional "drum_full" neck (RoofDome.drum's format) and an optional "band". */
    static RoofFlare.Options flareOptions(JsonObject o, BlockPos origin) {
        var c = o.getAsJsonArray("center");
        // The band is read only when it is a JSON object. Otherwise its family is null and "every"
        // is 0.
        var band = o.has("band") && o.get("band").isJsonObject() ? o.getAsJsonObject("band") : null;
        return new RoofFlare.Options(
            c.get(0).getAsDouble() + origin.getX(), c.get(1).getAsDouble() + origin.getZ(),
            o.get("r0").getAsDouble(), o.get("r1").getAsDouble(), o.get("h").getAsDouble(),
            o.get("eave_y").getAsInt() + origin.getY(),
            o.has("family") ? o.get("family").getAsString() : "blackstone",
            RoofDome.drum(o.has("drum") ? o.get("drum").getAsString() : "bleachcraft:las_noches_wall_chamfer"),
            o.has("drum_full") ? RoofDome.drum(o.get("drum_full").getAsString()) : null,
            band != null && band.has("family") ? band.get("family").getAsString() : null,
            band != null && band.has("every") ? band.get("every").getAsInt() : 0);
    }

    /** The fixture's dome options JSON as RoofDome.Options: rx and rz apart (rz defaults to rx),
     *  the optional rise and profile, the drum, and the optional "band". Fractional centres
     *  keep their decimals. */
    static RoofDome.Options domeOptions(JsonObject o, BlockPos origin) {
        var c = o.getAsJsonArray("center");
        double rx = o.get("rx").getAsDouble();
        // An absent rz makes the dome round. An absent rise stays null and goes to
        // RoofDome.Options as such.
        double rz = o.has("rz") ? o.get("rz").getAsDouble() : rx;
        var band = o.has("band") && o.get("band").isJsonObject() ? o.getAsJsonObject("band") : null;
        return new RoofDome.Options(
            c.get(0).getAsDouble() + origin.getX(), c.get(1).getAsDouble() + origin.getZ(), rx, rz,
            o.get("eave_y").getAsInt() + origin.getY(),
            o.has("drop") ? o.get("drop").getAsInt() : 0,
            o.has("rise") ? o.get("rise").getAsDouble() : null,
            o.has("profile") ? o.get("profile").getAsString() : "segmental",
            o.has("family") ? o.get("family").getAsString() : "blackstone",
            RoofDome.drum(o.has("drum") ? o.get("drum").getAsString() : "bleachcraft:las_noches_wall_chamfer"),
            o.has("drum_full") ? RoofDome.drum(o.get("drum_full").getAsString()) : null,
            o.has("drum_wall") ? o.get("drum_wall").getAsInt() : 2,
            o.has("oculus") ? o.get("oculus").getAsDouble() : 0.0,
            band != null && band.has("family") ? band.get("family").getAsString() : null,
            band != null && band.has("every") ? band.get("every").getAsInt() : 0,
            o.has("daylight") && o.get("daylight").getAsBoolean());
    }

    /** The shared golden loop: per case, clear the case's footprint, lay its world, compare the
     *  plan with the expected cells both ways, then lay the plan through RoofPlannerItem.place,
     *  blocks and fills alike, and check the world. Returns
     *  {cases, cells, Studio cases, Studio cells, verge cells}. */
    private static int[] compare(ServerLevel level, BlockPos origin, Path file,
            String reference, Planner planner) throws IOException {
        JsonObject root = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        int cases = 0, blocks = 0, verges = 0, studioCases = 0, studioCells = 0;
        for (JsonElement c : root.getAsJsonArray("cases")) {
            JsonObject k = c.getAsJsonObject();
            String name = k.get("name").getAsString();
            var palette = new ArrayList<String>();
            for (JsonElement e : k.getAsJsonArray("palette")) palette.add(e.getAsString());
            JsonArray world = k.getAsJsonArray("world"), expected = k.getAsJsonArray("expected");
            int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE,
                maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
            // The case's bounding box covers both the starting world and the expected cells. World
            // entries come in fours (x, y, z, palette index). Expected entries come in fives,
            // adding a fill palette index. A trailing partial group is ignored.
            for (JsonArray arr : List.of(world, expected)) {
                int stride = arr == world ? 4 : 5;
                for (int i = 0; i + stride <= arr.size(); i += stride) {
                    int x = arr.get(i).getAsInt(), y = arr.get(i + 1).getAsInt(), z = arr.get(i + 2).getAsInt();
                    minX = Math.min(minX, x); minY = Math.min(minY, y); minZ = Math.min(minZ, z);
                    maxX = Math.max(maxX, x); maxY = Math.max(maxY, y); maxZ = Math.max(maxZ, z);
                }
            }
            // Padded by 3 on each side, 2 below and 3 above, so clearing before and after a case
            // also removes anything the tool lays just outside the expected cells.
            BlockPos lo = origin.offset(minX - 3, minY - 2, minZ - 3),
                hi = origin.offset(maxX + 3, maxY + 3, maxZ + 3);
            clear(level, lo, hi);
            for (int i = 0; i + 4 <= world.size(); i += 4)
                level.setBlock(origin.offset(world.get(i).getAsInt(), world.get(i + 1).getAsInt(),
                        world.get(i + 2).getAsInt()),
                    parse(palette.get(world.get(i + 3).getAsInt())), 2 | 16);
            var want = new LinkedHashMap<BlockPos, String[]>();
            for (int i = 0; i + 5 <= expected.size(); i += 5) {
                // A negative fill index means the cell expects no fill. It is kept as null and
                // compared with Objects.equals.
                int f = expected.get(i + 4).getAsInt();
                want.put(origin.offset(expected.get(i).getAsInt(), expected.get(i + 1).getAsInt(),
                        expected.get(i + 2).getAsInt()),
                    new String[] {palette.get(expected.get(i + 3).getAsInt()),
                        f < 0 ? null : palette.get(f)});
            }
            var plan = planner.plan(k.getAsJsonObject("options"), origin);
            var diffs = new ArrayList<String>();
            // The first direction checks every expected cell's block and fill against the plan. An
            // absent plan cell reads as "nothing".
            for (var e : want.entrySet()) {
                BlockState got = plan.blocks().get(e.getKey());
                BlockState gotFill = plan.fills().get(e.getKey());
                String g = got == null ? "nothing" : RoofPlan.canonical(got);
                String gf = gotFill == null ? null : RoofPlan.canonical(gotFill);
                if (!g.equals(e.getValue()[0]) || !Objects.equals(gf, e.getValue()[1]))
                    diffs.add(e.getKey().subtract(origin).toShortString() + " want " + e.getValue()[0]
                        + " fill " + e.getValue()[1] + " got " + g + " fill " + gf);
            }
            // The other direction catches planned blocks where the fixture expects none. Fills are
            // not checked in this direction.
            for (BlockPos pos : plan.blocks().keySet())
                if (!want.containsKey(pos))
                    diffs.add(pos.subtract(origin).toShortString() + " want nothing got "
                        + RoofPlan.canonical(plan.blocks().get(pos)));
            // Only the first 6 differences go into the message. The count is always the full one.
            require(diffs.isEmpty(), "roof planner golden " + name + ": " + diffs.size()
                + " cells differ from " + reference + ": "
                + String.join("; ", diffs.subList(0, Math.min(6, diffs.size()))));
            // Lay the plan for real and check the world holds it.
            RoofPlannerItem.place(level, plan);
            for (var e : want.entrySet()) {
                String g = RoofPlan.canonical(level.getBlockState(e.getKey()));
                String gf = fillOf(level, e.getKey());
                require(g.equals(e.getValue()[0]) && Objects.equals(gf, e.getValue()[1]),
                    "roof planner golden " + name + " as laid at " + e.getKey().subtract(origin).toShortString()
                        + ": want " + e.getValue()[0] + " fill " + e.getValue()[1]
                        + ", world has " + g + " fill " + gf);
            }
            // Cleared again so the next case starts from an empty box.
            clear(level, lo, hi);
            cases++;
            blocks += want.size();
            // Verge cells are counted from the expected block spelling, so a fixture with no
            // "variant=verge" state fails golden()'s verge rule.
            for (String[] w : want.values()) if (w[0].contains("variant=verge")) verges++;
            if (k.has("studio") && k.get("studio").getAsBoolean()) {
                studioCases++;
                studioCells += want.size();
            }
        }
        return new int[] {cases, blocks, studioCases, studioCells, verges};
    }

    private static Map<BlockPos, String> snapshot(ServerLevel level, BlockPos lo, BlockPos hi) {
        var out = new LinkedHashMap<BlockPos, String>();
        for (BlockPos pos : BlockPos.betweenClosed(lo, hi))
            out.put(pos.immutable(),
                RoofPlan.canonical(level.getBlockState(pos)) + "|" + fillOf(level, pos));
        return out;
    }

    /** Clicks the wall-top block at (x, wallTop, z) from the origin, hitting its top face. */
    private static String click(ServerLevel level, ItemStack stack,
            BlockPos origin, int x, int z, int wallTop) {
        // The hit lies on the clicked block's top face (wallTop + 1) at the block's corner on x
        // and z.
        BlockPos block = origin.offset(x, wallTop, z);
        return RoofPlannerItem.click(level, null, stack, block,
            new Vec3(
                origin.getX() + x, origin.getY() + wallTop + 1, origin.getZ() + z), null, null);
    }

    /** The dome flow through the item: a drum ring of wall, a centre click and a sizing click,
     *  the screen's buttons, the dome built exactly as planned, rebuilt, and undone to the
     *  original world. Returns the build message. */
    public static String domeFlow(ServerLevel level, BlockPos origin) {
        // The box reaches past the drum ring of radius 7 and above the dome, so snapshots see
        // every cell the dome can touch.
        BlockPos lo = origin.offset(-12, -2, -12), hi = origin.offset(12, 14, 12);
        clear(level, lo, hi);
        // A stone-brick drum ring at y 0..4 around the centre.
        for (int x = -7; x <= 7; x++) for (int z = -7; z <= 7; z++) {
            // Distances run from the corner point at the origin's x and z to each cell's centre.
            // Cells with 4 < r ≤ 7 form the drum ring.
            double r = Math.hypot(x + 0.5, z + 0.5);
            if (r <= 7 && r > 4) for (int y = 0; y < 5; y++)
                level.setBlock(origin.offset(x, y, z), Blocks.STONE_BRICKS.defaultBlockState(), 2 | 16);
        }
        // A block at the centre for the first click.
        level.setBlock(origin.offset(0, 3, 0), Blocks.STONE_BRICKS.defaultBlockState(), 2 | 16);
        final Map<BlockPos, String> before = snapshot(level, lo, hi);

        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.getValue(
            FurnitureBlockFactory.id("roof_planner")));
        // The mode button arms dome mode; a build before a centre refuses; a click on the block
        // sets the centre; a click on the wall sizes the radius; the buttons shape the dome.
        require(RoofPlannerItem.button(level, null, stack, 19)
                .startsWith("Dome mode"), "mode switch to dome");
        require(RoofPlannerItem.sneak(level, null, stack).startsWith("Right-click a block"),
            "no build before a centre");
        String centre = RoofPlannerItem.click(level, null, stack, origin.offset(0, 3, 0),
            new Vec3(origin.getX() + 0.45, origin.getY() + 4, origin.getZ() + 0.55), null, null);
        RoofPlannerItem.Plan p = RoofPlannerItem.Plan.of(stack);
        // Worked example: a hit at +0.45, +0.55 snaps to the half-block 0.5, so the doubled centre
        // is 2X + 1 on both axes. The height is the clicked block's level, y + 3.
        require(centre != null && centre.startsWith("Dome centre") && p.domeSet
                && p.domeCx2 == 2 * origin.getX() + 1 && p.domeCz2 == 2 * origin.getZ() + 1
                && p.domeY == origin.getY() + 3,
            "the centre snaps to the nearest half block on the clicked block's level: " + centre);
        // From the centre at +0.5 to a hit at +7.5 the radius is 7, on both axes for a round dome.
        String sized = RoofPlannerItem.click(level, null, stack, origin.offset(7, 3, 0),
            new Vec3(origin.getX() + 7.5, origin.getY() + 4, origin.getZ() + 0.5), null, null);
        p = RoofPlannerItem.Plan.of(stack);
        require(p.rx == 7 && p.rz == 7, "a click sizes a round dome's radius from the centre: " + sized);
        // The screen's buttons shape the dome: ellipse, rz, rise, band, daylight.
        RoofPlannerItem.button(level, null, stack, 24);
        RoofPlannerItem.button(level, null, stack, 22);
        RoofPlannerItem.button(level, null, stack, 26);
        RoofPlannerItem.button(level, null, stack, 31);
        RoofPlannerItem.button(level, null, stack, 33);
        p = RoofPlannerItem.Plan.of(stack);
        require(p.rx == 7 && p.rz == 6 && p.rise2 == 7 && p.band == 0 && p.daylight,
            "the screen's buttons: ellipse, rz, rise, band, daylight " + RoofPlannerItem.describeDome(p));

        // Planned before the build because RoofDome.plan reads the level. Planned afterwards, it
        // would see the dome itself.
        RoofPlan.Result plan = RoofDome.plan(level, p.domeOptions());
        String built = RoofPlannerItem.build(level, null, stack);
        require(built.startsWith("Dome built"), "dome build: " + built);
        // Expected world: the snapshot from before, with every planned cell overlaid. Any cell
        // outside the plan must come through the build unchanged.
        var expect = new LinkedHashMap<>(before);
        for (var e : plan.blocks().entrySet())
            expect.put(e.getKey(), RoofPlan.canonical(e.getValue()) + "|"
                + (plan.fills().get(e.getKey()) == null ? null
                : RoofPlan.canonical(plan.fills().get(e.getKey()))));
        require(snapshot(level, lo, hi).equals(expect), "the dome is built exactly as planned");
        require(plan.peaks() > 0 && plan.fills().size() > 0,
            "the test dome has a drum and fills over the wall: " + built);

        // Build again after another edit: the rebuild replaces the last dome, and undo still
        // restores the original world.
        RoofPlannerItem.button(level, null, stack, 27);
        String rebuilt = RoofPlannerItem.build(level, null, stack);
        require(rebuilt.startsWith("Dome rebuilt"), "rebuild replaces the last dome");
        require(RoofPlannerItem.undo(level, null).startsWith("Roof removed"), "undo");
        require(snapshot(level, lo, hi).equals(before),
            "undo restores the world exactly");
        clear(level, lo, hi);
        return built;
    }

    /** The tower flare through the tool: a polished-blackstone tower rising out of flat ground,
     *  clicks on the ground for the centre, r0 and r1, a build exactly as planned, then rebuild
     *  (the replacing flare) and undo (the original world). Returns the build message. */
    public static String flareFlow(ServerLevel level, BlockPos origin) {
        BlockPos lo = origin.offset(-13, -2, -13), hi = origin.offset(13, 14, 13);
        clear(level, lo, hi);
        // Flat ground (y 0) and a polished-blackstone tower, y 1..9, rising out of it.
        for (int x = -12; x <= 12; x++) for (int z = -12; z <= 12; z++) {
            level.setBlock(origin.offset(x, 0, z), Blocks.STONE.defaultBlockState(), 2 | 16);
            // Tower cells are those whose centres lie within 4 of the origin's corner point. That
            // is why a base radius of 3 sits inside the tower below.
            if (Math.hypot(x + 0.5, z + 0.5) < 4) for (int y = 1; y < 10; y++)
                level.setBlock(origin.offset(x, y, z), Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState(), 2 | 16);
        }
        final Map<BlockPos, String> before = snapshot(level, lo, hi);
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.getValue(
            FurnitureBlockFactory.id("roof_planner")));
        // The mode button twice: roof -> dome -> flare.
        RoofPlannerItem.button(level, null, stack, 19);
        require(RoofPlannerItem.button(level, null, stack, 19)
            .startsWith("Flare mode"), "the mode cycles roof, dome, flare");
        require(RoofPlannerItem.sneak(level, null, stack).startsWith("Right-click the tower's top"),
            "no build before the radii");
        // The hit point sits on the ground's top face (y + 1) at the origin's corner. Later clicks
        // move only along x.
        Vec3 g = new Vec3(origin.getX(), origin.getY() + 1, origin.getZ());
        require(RoofPlannerItem.click(level, null, stack, origin, g, null, null)
            .startsWith("Flare centre"), "the first click sets the centre");
        require(RoofPlannerItem.click(level, null, stack, origin.offset(4, 0, 0), g.add(4, 0, 0), null, null)
            .startsWith("Tower radius 4"), "the second sets r0");
        require(RoofPlannerItem.click(level, null, stack, origin.offset(3, 0, 0), g.add(3, 0, 0), null, null)
            .startsWith("The base radius must be wider"), "a base inside the tower is refused");
        require(RoofPlannerItem.click(level, null, stack, origin.offset(10, 0, 0), g.add(10, 0, 0), null, null)
            .startsWith("Flare 4 to 10"), "the third sets r1");
        RoofPlannerItem.Plan p = RoofPlannerItem.Plan.of(stack);
        require(p.ready() && p.flareY == origin.getY() && p.flareHeight() == 2.0,
            "flare 4 to 10 on the ground, automatic height 2 (the steepest all-shell skirt, "
                + "6 / 2.83 in half blocks): " + RoofPlannerItem.describeFlare(p));
        // The screen's height button steps by half blocks.
        RoofPlannerItem.button(level, null, stack, 40);
        p = RoofPlannerItem.Plan.of(stack);
        // fh2 counts half blocks: the automatic 2.0 blocks is 4, and one step makes it 5, i.e. 2.5
        // blocks.
        require(p.fh2 == 5, "the height steps by half blocks");

        // Planned before the build, since RoofFlare.plan reads the level.
        RoofPlan.Result plan = RoofFlare.plan(level, p.flareOptions());
        String built = RoofPlannerItem.build(level, null, stack);
        require(built.startsWith("Flare built"), "flare build: " + built);
        var expect = new LinkedHashMap<>(before);
        for (var e : plan.blocks().entrySet())
            expect.put(e.getKey(), RoofPlan.canonical(e.getValue()) + "|"
                + (plan.fills().get(e.getKey()) == null ? null
                : RoofPlan.canonical(plan.fills().get(e.getKey()))));
        require(snapshot(level, lo, hi).equals(expect), "the flare is built exactly as planned");
        require(plan.tiles() > 0 && plan.fills().size() > 0,
            "the flare has tiles filled from the ground: " + built);

        // The rebuild follows an edit, so it replaces the last flare rather than laying a first
        // one.
        RoofPlannerItem.button(level, null, stack, 38);
        require(RoofPlannerItem.build(level, null, stack).startsWith("Flare rebuilt"),
            "rebuild replaces the last flare");
        require(RoofPlannerItem.undo(level, null).startsWith("Roof removed"), "undo");
        require(snapshot(level, lo, hi).equals(before), "undo restores the world exactly");
        clear(level, lo, hi);
        return built;
    }

    /** A closed L-outline (rectangle minus a bottom-right notch) through the tool, clicks on the
     *  wall at y = 2, every edit undone to the original world. Returns the first build message. */
    public static String flow(ServerLevel level, BlockPos origin) {
        // The box spans the L footprint with room around it for overhangs, so undo is checked over
        // the whole roof.
        BlockPos lo = origin.offset(-4, -1, -4), hi = origin.offset(14, 12, 12);
        clear(level, lo, hi);
        // A stone wall ring at y 0..2 around the L footprint: 9 wide, 8 deep, notch 4×4.
        int[][] outline = {{0, 0}, {9, 0}, {9, 4}, {5, 4}, {5, 8}, {0, 8}};
        var cells = new ArrayList<int[]>();
        // Wall cells are those inside the outline with at least one of their four neighbours'
        // centres outside it. This gives a one-cell ring three blocks high, whose top is y = 2.
        for (int x = 0; x < 9; x++) for (int z = 0; z < 8; z++)
            if (RoofPlan.inside(List.of(outline), x + 0.5, z + 0.5)
                && (!RoofPlan.inside(List.of(outline), x - 0.5, z + 0.5)
                    || !RoofPlan.inside(List.of(outline), x + 1.5, z + 0.5)
                    || !RoofPlan.inside(List.of(outline), x + 0.5, z - 0.5)
                    || !RoofPlan.inside(List.of(outline), x + 0.5, z + 1.5)))
                for (int y = 0; y < 3; y++)
                    level.setBlock(origin.offset(x, y, z), Blocks.STONE_BRICKS.defaultBlockState(), 2 | 16);
        final Map<BlockPos, String> before = snapshot(level, lo, hi);

        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.getValue(
            FurnitureBlockFactory.id("roof_planner")));
        require(stack.getItem() instanceof RoofPlannerItem, "roof_planner item registered");
        // First corner on the wall top; diagonal edges are refused.
        require(click(level, stack, origin, 0, 0, 2).startsWith("Corner 1"), "first corner taken");
        require(click(level, stack, origin, 4, 3, 2).startsWith("Edges run"),
            "a diagonal edge is refused");
        for (int i = 1; i < outline.length; i++)
            require(click(level, stack, origin, outline[i][0], outline[i][1], 2).startsWith("Corner"),
                "corner " + i);
        // An edge through the first corner is refused as self-crossing.
        require(click(level, stack, origin, 0, -2, 2).contains("cross"),
            "an edge through the first corner is refused (self-crossing)");
        // Take back the last corner, place it again, and close the outline.
        require(RoofPlannerItem.clear(level, null, stack).startsWith("Corner removed"),
            "Ctrl+X takes back the last corner");
        // The corner taken back at (0, 8) is placed again before the closing click.
        require(click(level, stack, origin, 0, 8, 2).startsWith("Corner"), "the corner again");
        require(click(level, stack, origin, 0, 0, 2).startsWith("Outline closed"),
            "clicking the first corner closes the outline");
        RoofPlannerItem.Plan p = RoofPlannerItem.Plan.of(stack);
        require(p.closed && p.points.size() == 6 && p.y == origin.getY() + 2,
            "closed six-corner outline on the wall top " + p.points.size() + " y " + p.y);

        // Edge 0 becomes a gable, colour slate.
        RoofPlannerItem.button(level, null, stack, 11);
        RoofPlannerItem.button(level, null, stack, 6);
        p = RoofPlannerItem.Plan.of(stack);
        require(p.ends[0] == 1 && RoofPlan.FAMILIES.get(p.family).equals("slate"),
            "edge 0 gable, colour slate");

        // Build: every planned cell holds the planned block, and the fills are as planned.
        RoofPlan.Result plan = RoofPlan.plan(level, p.options());
        String built = RoofPlannerItem.build(level, null, stack);
        require(built.startsWith("Roof built"), "build: " + built);
        // Only block types are compared here. Full states are pinned by the exact snapshot checks
        // later.
        for (var e : plan.blocks().entrySet())
            require(level.getBlockState(e.getKey()).getBlock() == e.getValue().getBlock(),
                "built as planned at " + e.getKey());
        require(plan.fills().size() > 0 && plan.blocks().keySet().stream().allMatch(q ->
                Objects.equals(fillOf(level, q),
                    plan.fills().get(q) == null ? null : RoofPlan.canonical(plan.fills().get(q)))),
            "fills over the walls as planned");

        // Two more edits, then rebuild: the old roof is replaced.
        RoofPlannerItem.button(level, null, stack, 1);
        RoofPlannerItem.button(level, null, stack, 2);
        String rebuilt = RoofPlannerItem.build(level, null, stack);
        require(rebuilt.startsWith("Roof rebuilt"), "rebuild: " + rebuilt);

        // Undo the rebuild: the original world returns exactly.
        Map<BlockPos, String> afterRebuild = snapshot(level, lo, hi);
        require(RoofPlannerItem.canUndo(null), "one undo kept");
        require(RoofPlannerItem.undo(level, null).startsWith("Roof removed"), "undo");
        require(snapshot(level, lo, hi).equals(before), "undo restores the world exactly");
        // Redo replays the rebuild, exactly; undo takes it back again.
        require(RoofPlannerItem.canRedo(null)
            && RoofPlannerItem.redo(level, null).startsWith("Roof laid again")
            && snapshot(level, lo, hi).equals(afterRebuild), "redo lays the roof again exactly");
        require(RoofPlannerItem.undo(level, null).startsWith("Roof removed")
            && snapshot(level, lo, hi).equals(before), "and undo takes it back again");
        // The rebuild held exactly the edited plan over the original world, and only one undo
        // is kept.
        RoofPlan.Result steep = RoofPlan.plan(level, RoofPlannerItem.Plan.of(stack).options());
        var expect = new LinkedHashMap<>(before);
        for (var e : steep.blocks().entrySet())
            expect.put(e.getKey(), RoofPlan.canonical(e.getValue()) + "|"
                + (steep.fills().get(e.getKey()) == null ? null
                : RoofPlan.canonical(steep.fills().get(e.getKey()))));
        require(afterRebuild.equals(expect), "the rebuild replaces the first roof with the edited plan");
        // After the undo, redo and undo above, no further undo is kept.
        require(RoofPlannerItem.undo(level, null).equals("Nothing to undo"),
            "one undo only");

        // The undo and rebuild safety rules, on a freshly built roof: a roof cell changed since
        // the build refuses the undo, and refuses the replacing build.
        BlockPos edited = steep.blocks().keySet().iterator().next();
        require(RoofPlannerItem.build(level, null, stack).startsWith("Roof built"),
            "build again for the changed-since checks");
        level.setBlock(edited, Blocks.GLASS.defaultBlockState(), 2 | 16);
        Map<BlockPos, String> changed = snapshot(level, lo, hi);
        String refused = RoofPlannerItem.undo(level, null);
        // A refused undo must leave the world exactly as it was, glass included.
        require(refused.startsWith("Undo refused") && snapshot(level, lo, hi).equals(changed),
            "undo refuses when a roof cell was changed since, and restores nothing: " + refused);

        require(RoofPlannerItem.build(level, null, stack).startsWith("Roof built"),
            "build once more");
        level.setBlock(edited, Blocks.GLASS.defaultBlockState(), 2 | 16);
        changed = snapshot(level, lo, hi);
        String notRebuilt = RoofPlannerItem.build(level, null, stack);
        // A replacing build over a changed roof cell must change nothing either.
        require(notRebuilt.startsWith("Not rebuilt")
            && snapshot(level, lo, hi).equals(changed),
            "a replacing build refuses when a roof cell was changed since: " + notRebuilt);

        // The clear button empties the outline.
        RoofPlannerItem.button(level, null, stack, 16);
        require(RoofPlannerItem.Plan.of(stack).points.isEmpty(), "clear");
        clear(level, lo, hi);
        return built;
    }

    @FunctionalInterface
    private interface Planner {
        RoofPlan.Result plan(JsonObject options, BlockPos origin);
    }
}
