/*
 * Turns the server's cut packets into client effects: one kind starts the bankai release cast,
 * holds the caster's facing and, for the local caster only, plays an authored camera cutscene;
 * another kind ends that cast; a third rebuilds cut terrain pieces from block state ids and spawns
 * dust. Rebuilt pieces live in a shared list with a running block count, and a per-state mesh
 * cache sits beside it; all three are wiped whenever the client level changes. Each client tick
 * retires pieces older than the break age and bursts them into particles within a per-tick budget.
 * Each frame, extract poses the live pieces using the shared fall and topple curves and stores the
 * result on the render state, and submit reads it back to draw every block from its cached baked
 * quads. The listeners only run after register has been called.
 */
package net.mcreator.bleachcraft.client.vfx;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.mcreator.bleachcraft.ability.shinso.ShinsoBankaiServer;
import net.mcreator.bleachcraft.ability.shinso.ShinsoClientCasts;
import net.mcreator.bleachcraft.ability.shinso.ShinsoMoves;
import net.mcreator.bleachcraft.ability.shinso.ShinsoWorldCut;
import net.mcreator.bleachcraft.client.cutscene.AuthoredCutscene;
import net.mcreator.bleachcraft.client.heilig.AbilityFacingHold;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.network.ShinsoCutPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ParticleStatus;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.RandomSource;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Client side of Shinso's cut: plays the bankai release cutscene for the caster, and rebuilds the
 * cut terrain pieces sent by the server from their block states so they slide, topple and break.
 */
public final class ShinsoCutClient {
    static final double SLIDE = 0.5;

    /** Age in seconds at which a piece breaks apart into particles. */
    static final double BREAK_AT = 1.15;

    /**
     * One string serves as the JSON id, the registered cutscene name, and the key for starting and
     * cancelling playback, so all three stay in step.
     */
    public static final String CUTSCENE = "shinso_bankai";

    /**
     * One camera key per game tick; a 3.0 s clip gives n = 60 and so 61 keys, at 0, 0.05, and so
     * on up to 3.0.
     */
    static final double CAMERA_KEY_STEP = 1.0 / 20.0;
    static final double CAMERA_FOV = 55.0;

    /**
     * Hands the posed pieces from extract to submit through the level render state; extract clears
     * it first, so a frame with nothing to show leaves null and submit draws nothing.
     */
    private static final ContextKey<Frame> FRAME =
            new ContextKey<>(Identifier.fromNamespaceAndPath("bleachcraft", "shinso_cut"));

    /**
     * Indexed by Direction.get3DDataValue (down, up, north, south, west, east), so the top is full
     * bright, the bottom half bright, and the sides 0.8 or 0.6. Only quads whose material asks for
     * shading use it.
     */
    private static final float[] SHADE = {0.5f, 1f, 0.8f, 0.8f, 0.6f, 0.6f};
    // Pieces and dust farther than this from the viewer are skipped.
    private static final double MAX_DISTANCE = 192.0;
    // Upper bound on blocks drawn across all live pieces.
    private static final int MAX_PIECE_BLOCKS = 12000;
    /**
     * Particle budget for one tick at the ALL setting, shared by every piece that breaks in that
     * tick; DECREASED gets a third of it.
     */
    private static final int BREAK_PARTICLES = 600;

    /**
     * Live pieces in arrival order; tick removes them, extract only reads them.
     */
    private static final List<Piece> PIECES = new ArrayList<>();
    /**
     * Keyed by state instance; an entry may hold null for a state that has no drawable geometry,
     * so the lookup is not retried.
     */
    private static final Map<BlockState, Mesh> MESHES = new IdentityHashMap<>();
    private static final Random RANDOM = new Random();
    /**
     * Sum of states.length over PIECES: raised when a piece is added, lowered when it breaks,
     * zeroed with the level.
     */
    private static int drawnBlocks;
    /**
     * The level that PIECES and MESHES belong to; any other level seen by ensureLevel resets both.
     */
    private static ClientLevel activeLevel;
    private static boolean registered;

    private static final String CAPTION_STYLE =
            "{\"size_em\": 0.09, \"y\": 0.8, \"scale_from\": 3.4, \"squash\": 0.58,"
            + " \"bounce\": 0.35, \"impact\": 0.18, \"word_flash\": 1, \"screen_flash\": 0.28,"
            + " \"jolt_px\": 16, \"word_start\": [0, 0.42, 0.84, 1.39, 1.94, 2.49],"
            + " \"word_in\": [0.2, 0.2, 0.3, 0.3, 0.3, 0.3], \"out_len\": 1.5, \"out_edge\": 0.16,"
            + " \"ember_px\": [6, 12], \"rise_em\": 0.35, \"burn\": 0.6, \"burn_stagger\": 0.45,"
            + " \"embers\": 64, \"last_first\": true}";

    private ShinsoCutClient() {}

    /**
     * Listeners go on the NeoForge game bus. Logging out passes null to ensureLevel, which drops
     * all pieces and meshes.
     */
    public static void register(IEventBus modBus) {
        if (registered) return;
        registered = true;
        NeoForge.EVENT_BUS.addListener(ShinsoCutClient::tick);
        NeoForge.EVENT_BUS.addListener(ShinsoCutClient::extract);
        NeoForge.EVENT_BUS.addListener(ShinsoCutClient::submit);
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> ensureLevel(null));
    }

    public static int pieces() {
        return PIECES.size();
    }

    /**
     * ensureLevel runs before the null checks, so pieces from a previous level are discarded
     * before new ones arrive. Kinds other than 0, 1 and 2 are ignored.
     */
    public static void accept(ShinsoCutPayload p) {
        Minecraft mc = Minecraft.getInstance();
        ensureLevel(mc.level);
        if (mc.level == null || mc.player == null) return;

        switch (p.kind()) {
            case 0 -> release(mc, p);
            case 1 -> cancel(mc, p.casterId());
            case 2 -> pieces(mc, p);
            default -> { }
        }
    }

    /**
     * Every client registers the cast and the facing hold for the caster; only the caster's own
     * client goes on to the cutscene.
     */
    private static void release(Minecraft mc, ShinsoCutPayload p) {
        var move = ShinsoMoves.Move.BANKAI_RELEASE;
        var clip = ShinsoMoves.clip(move);
        int ticks = ShinsoBankaiServer.releaseTicks(clip);
        // Negative cast id derived from the start tick, masked to 30 bits.
        int id = -1 - (int) (p.tick() & 0x3FFF_FFFFL);
        ShinsoClientCasts.start(p.casterId(), new ShinsoClientCasts.Cast(
                id, move.ordinal(), move.clip, p.tick(), p.origin(), p.yaw(), null, -1));
        // Hold the caster's facing until the release ends.
        AbilityFacingHold.hold(p.casterId(), p.yaw(), 0f, p.tick() + ticks);

        // The cinematic camera plays only for the caster, and only while the clip is still running.
        if (mc.player.getId() != p.casterId() || clip == null || clip.camera().isEmpty()) return;
        // Elapsed seconds since the start tick; a packet handled 40 ticks late for a 1.5 s clip
        // gives 2.0 >= 1.5, so a release that is already over never starts its camera.
        if ((mc.level.getGameTime() - p.tick()) / 20.0 >= clip.length()) return;
        // Packed 24-bit colour passed to the cutscene as its wash, or -1 when the appearance data
        // could not be read.
        int wash = reiatsu(mc.player);
        // The JSON is registered again on each release, so the cutscene always reflects the
        // current clip's camera and length.
        AuthoredCutscene.register(CUTSCENE, cutscene(clip));
        SenbonzakuraCutsceneClient.start(CUTSCENE, p.tick(), p.origin(), p.yaw(), wash);
    }

    /**
     * Ends the cast only if the caster's current cast is the bankai release, leaving any other
     * move running. The facing hold is released either way, and the cutscene is cancelled only on
     * the caster's own client.
     */
    private static void cancel(Minecraft mc, int casterId) {
        ShinsoClientCasts.Cast cast = ShinsoClientCasts.get(casterId);
        if (cast != null && cast.moveEnum() == ShinsoMoves.Move.BANKAI_RELEASE) {
            ShinsoClientCasts.end(casterId, cast.castId());
        }
        AbilityFacingHold.release(casterId);
        if (mc.player != null && mc.player.getId() == casterId) {
            SenbonzakuraCutsceneClient.cancel(CUTSCENE);
        }
    }

    private static int reiatsu(Entity player) {
        try {
            // Any runtime failure while reading the appearance profile maps to -1 instead of
            // breaking packet handling.
            return AppearanceVariables.get(player).getReiatsuVisualProfile().primaryColor().rgb() & 0xFFFFFF;
        } catch (RuntimeException ignored) {
            return -1;
        }
    }

    /** The authored camera, sampled from the clip every CAMERA_KEY_STEP seconds. */
    static JsonObject cutscene(ShinsoMoves.Clip clip) {
        // Builds the cutscene in the JSON shape AuthoredCutscene reads: length and ticks, one
        // camera move of sampled keys, two captions, and fixed style, vignette, wash and framing
        // values.
        JsonObject o = new JsonObject();
        o.addProperty("id", CUTSCENE);
        o.addProperty("length", clip.length());
        o.addProperty("ticks", clip.ticks());

        JsonArray keys = new JsonArray();
        // Step count: the tiny epsilon stops an exact multiple such as 2.0 / 0.05, which may land
        // just above 40, from rounding up to 41. Math.max keeps at least two keys even for a
        // zero-length clip.
        int n = Math.max(1, (int) Math.ceil(clip.length() / CAMERA_KEY_STEP - 1.0e-9));
        for (int i = 0; i <= n; i++) {
            // When the length is not a multiple of the step, the last key is clamped to the end:
            // length 1.03 gives n = 21, and key 21 at 1.05 becomes 1.03.
            double t = Math.min(clip.length(), i * CAMERA_KEY_STEP);
            // cam[0] is written as the eye position and cam[1] as the point looked at.
            double[][] cam = ShinsoBankaiServer.cameraAt(clip.camera(), t);
            JsonObject k = new JsonObject();
            k.addProperty("t", t);
            k.add("eye", array(cam[0]));
            k.add("at", array(cam[1]));
            k.addProperty("fov", CAMERA_FOV);
            keys.add(k);
        }
        JsonObject move = new JsonObject();
        move.addProperty("id", "release");
        move.add("keys", keys);
        JsonArray moves = new JsonArray();
        moves.add(move);
        o.add("camera", moves);

        // Two caption lines, each clamped to the clip's end.
        JsonArray captions = new JsonArray();
        double end = clip.length();
        // If the clip ends early, each end time is cut to the clip end, and caption() then keeps
        // at least 0.2 s: with end 1.5, "Bankai." runs 1.0 to 1.5; with end 0.8 it runs 1.0 to
        // 1.2.
        captions.add(caption("Bankai.", 1.0, Math.min(end, 1.9999999999999998), 0.12));
        captions.add(caption("Kamishini no Yari.", 2.3, Math.min(end, 3.9499999999999997), 0.18));
        o.add("captions", captions);
        o.addProperty("caption_y", 0.80);

        // The style string is parsed into a fresh JSON tree on every call, so the returned object
        // shares no nodes between builds.
        o.add("caption_style", JsonParser.parseString(CAPTION_STYLE));
        o.add("vignette", JsonParser.parseString("[[0, 0]]"));
        o.add("wash", JsonParser.parseString(
                "{\"colour\": [255, 255, 255], \"reiatsu\": true, \"white\": 0.45, \"keys\": [[0, 0]]}"));
        o.add("flares", new JsonArray());
        o.addProperty("dark_focus", 0);
        o.add("chest", array(new double[] {0, 1.3, 0}));
        o.addProperty("hand_back", 1.0);
        o.addProperty("hand_back_swing", true);
        o.addProperty("stun_radius", 0);
        return o;
    }

    /**
     * The end time is pushed to at least 0.2 s past the start, so a caption never gets an empty or
     * reversed span.
     */
    private static JsonObject caption(String text, double from, double to, double fade) {
        JsonObject c = new JsonObject();
        c.addProperty("text", text);
        c.addProperty("from", from);
        c.addProperty("to", Math.max(from + 0.2, to));
        c.addProperty("fade", fade);
        return c;
    }

    private static JsonArray array(double[] v) {
        JsonArray a = new JsonArray();
        // Rounds to five decimals, so 1.234567 is written as 1.23457.
        for (double x : v) a.add(Math.round(x * 100000.0) / 100000.0);
        return a;
    }

    /**
     * Rebuilds each incoming piece from its cells, whose entries are local x, y, z and a block
     * state id. For each piece it keeps only non-air cells, storing their states, offsets from the
     * pivot, tints and hidden-face masks, plus one light value. It then spawns dust for the
     * payload's dust list.
     */
    private static void pieces(Minecraft mc, ShinsoCutPayload p) {
        ClientLevel level = mc.level;
        Vec3 viewer = mc.player.position();
        BlockColors colors = mc.getBlockColors();
        ParticleStatus setting = mc.options.particles().get();
        for (var piece : p.pieces()) {
            // Pieces whose origin is farther than MAX_DISTANCE from the local player are never
            // stored, so they cost nothing later.
            if (viewer.distanceToSqr(piece.x(), piece.y(), piece.z()) > MAX_DISTANCE * MAX_DISTANCE) continue;
            // The cap is checked against all cells, air included, and stops the whole payload:
            // with 11900 blocks live, a 150-cell piece gives 12050 > 12000, so neither it nor any
            // later piece in the packet is added.
            if (drawnBlocks + piece.blocks().size() > MAX_PIECE_BLOCKS) break;
            int n = piece.blocks().size();
            // Arrays are sized for every cell and trimmed to the kept count once the loop is done.
            BlockState[] states = new BlockState[n];
            float[] rel = new float[n * 3];
            int[] tints = new int[n];
            byte[] hidden = new byte[n];

            // The piece's own cells, so occlusion between its blocks is decided once here.
            Map<Long, Integer> cells = new HashMap<>();
            // Packed local coordinates to state id; if two cells share coordinates the later one
            // wins. Air entries stay in the map, but the neighbour test rejects them because air
            // is not solid.
            for (var q : piece.blocks()) cells.put(BlockPos.asLong(q[0], q[1], q[2]), q[3]);
            // The pivot is offset horizontally by the piece's pivot and sits at the piece origin's
            // height; fall and topple move and rotate the piece around this point.
            double pivotX = piece.x() + piece.pivotX();
            double pivotY = piece.y();
            double pivotZ = piece.z() + piece.pivotZ();
            int top = 0;
            // Air cells carry nothing to draw.
            int kept = 0;
            // Bounds of the non-air cells only, used for the footprint sent to the move effects;
            // the highest y is tracked separately in top.
            int minX = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE;
            int minY = Integer.MAX_VALUE;
            int minZ = Integer.MAX_VALUE;
            int maxZ = Integer.MIN_VALUE;
            for (var b : piece.blocks()) {
                BlockState state = Block.stateById(b[3]);
                if (state == null || state.isAir()) continue;
                minX = Math.min(minX, b[0]);
                maxX = Math.max(maxX, b[0]);
                minY = Math.min(minY, b[1]);
                minZ = Math.min(minZ, b[2]);
                maxZ = Math.max(maxZ, b[2]);
                BlockPos pos = new BlockPos(piece.x() + b[0], piece.y() + b[1], piece.z() + b[2]);
                states[kept] = state;
                // Offset of the block's minimum corner from the pivot; it can be fractional when
                // the pivot offsets are.
                rel[kept * 3] = (float) (pos.getX() - pivotX);
                rel[kept * 3 + 1] = (float) (pos.getY() - pivotY);
                rel[kept * 3 + 2] = (float) (pos.getZ() - pivotZ);
                // The tint is sampled once, at the block's original world position, and kept for
                // the piece's whole life.
                tints[kept] = tint(colors, state, level, pos);
                // Only SOLID blocks are safe to cull. Transparent liquid, leaves, and cutouts
                // report isSolidRender() false, so their faces must always render.
                if (state.isSolidRender()) {
                    // Bit d.get3DDataValue() is set when the neighbour in direction d is also
                    // solid; a block with solid cells above and below gets bits 0 and 1, so the
                    // mask is 3.
                    int mask = 0;
                    for (Direction d : Direction.values()) {
                        Integer near = cells.get(BlockPos.asLong(
                                b[0] + d.getStepX(), b[1] + d.getStepY(), b[2] + d.getStepZ()));
                        BlockState other = near == null ? null : Block.stateById(near);
                        if (other != null && other.isSolidRender()) mask |= 1 << d.get3DDataValue();
                    }
                    hidden[kept] = (byte) mask;
                }
                // top starts at 0, so it ends as the highest kept local y, or 0 when all kept
                // cells lie below the origin.
                top = Math.max(top, b[1]);
                kept++;
            }
            // A piece made only of air adds nothing and does not count toward the block cap.
            if (kept == 0) continue;

            // One packed light value for the whole piece, read one block above its top at the
            // pivot column; every vertex of the piece uses it.
            BlockPos above = new BlockPos((int) Math.floor(pivotX), piece.y() + top + 1,
                    (int) Math.floor(pivotZ));
            int light = LightCoordsUtil.pack(level.getBrightness(LightLayer.BLOCK, above),
                    level.getBrightness(LightLayer.SKY, above));
            // The height passed on is top + 1, the number of rows from local y 0 up to the highest
            // kept row.
            PIECES.add(new Piece(piece.tick(), piece.dx(), piece.dz(), pivotX, pivotY, pivotZ,
                    piece.drop(), top + 1,
                    Arrays.copyOf(states, kept),
                    Arrays.copyOf(rel, kept * 3),
                    Arrays.copyOf(tints, kept),
                    Arrays.copyOf(hidden, kept), light));
            // Only kept blocks count toward the cap, matching what tick subtracts when the piece
            // breaks.
            drawnBlocks += kept;

            // Horizontal slide length: dx 3 and dz 4 give 5, and the unit direction handed on is
            // (0.6, 0, 0.8). Pieces that do not move sideways send no move effect.
            double slide = Math.sqrt(piece.dx() * piece.dx() + piece.dz() * piece.dz());
            if (slide > 1.0e-4) {
                // Hand the piece's footprint, height and horizontal slide direction to the move effects.
                double cutY = piece.y() + minY;
                // The footprint centre uses each max cell's far edge: minX 0 and maxX 3 give (0 +
                // 3 + 1) / 2 = 2.0. The size sent is the wider horizontal extent, and the height
                // runs from the lowest kept row up to top.
                ShinsoMovesClient.pieceCut(
                        new Vec3(piece.x() + (minX + (double) maxX + 1.0) / 2.0, cutY,
                                piece.z() + (minZ + (double) maxZ + 1.0) / 2.0),
                        Math.max(maxX - minX + 1, maxZ - minZ + 1), top - minY + 1, cutY,
                        new Vec3(piece.dx() / slide, 0.0, piece.dz() / slide),
                        (long) Math.floor(piece.tick()));
            }
        }

        // No dust at the minimal particle setting.
        if (setting == ParticleStatus.MINIMAL) return;
        // Two block particles per dust cell, spread across the cell and 0.3 to 0.7 above its base,
        // each drifting sideways by a small random amount and rising slowly.
        for (var d : p.dust()) {
            BlockState state = Block.stateById(d.state());
            if (state == null || state.isAir()) continue;
            BlockPos pos = BlockPos.of(d.pos());
            if (viewer.distanceToSqr(pos.getX(), pos.getY(), pos.getZ()) > MAX_DISTANCE * MAX_DISTANCE) continue;
            // Dust beyond MAX_DISTANCE is skipped, like pieces.
            for (int i = 0; i < 2; i++) {
                level.addParticle(new BlockParticleOption(ParticleTypes.BLOCK, state),
                        pos.getX() + RANDOM.nextDouble(),
                        pos.getY() + 0.3 + RANDOM.nextDouble() * 0.4,
                        pos.getZ() + RANDOM.nextDouble(),
                        (RANDOM.nextDouble() - 0.5) * 0.15,
                        0.05 + RANDOM.nextDouble() * 0.1,
                        (RANDOM.nextDouble() - 0.5) * 0.15);
            }
        }
    }

    /** Biome tint where the source tints at all. A source that throws for this context
     * falls back to its fixed color. */
    private static int tint(BlockColors colors, BlockState state, ClientLevel level, BlockPos pos) {
        // Only tint index 0 is read. White is returned when there is no source, which leaves
        // texture colours unchanged once they are multiplied.
        BlockTintSource source = colors.getTintSource(state, 0);
        if (source == null) return 0xFFFFFF;
        try {
            return source.colorInWorld(state, level, pos) & 0xFFFFFF;
        } catch (RuntimeException ignored) {
            return source.color(state) & 0xFFFFFF;
        }
    }

    /**
     * A no-op while the level is unchanged; any change, including to or from null, drops all
     * pieces, meshes and the block count together so they cannot drift apart.
     */
    private static void ensureLevel(ClientLevel now) {
        if (now == activeLevel) return;
        activeLevel = now;
        PIECES.clear();
        // Cached meshes are dropped along with the level.
        MESHES.clear();
        drawnBlocks = 0;
    }

    /**
     * Ages pieces by whole game ticks, in seconds; a piece is removed on the first tick its age
     * reaches BREAK_AT.
     */
    private static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        ensureLevel(level);
        if (level == null || mc.isPaused() || PIECES.isEmpty()) return;
        double now = level.getGameTime();
        ParticleStatus setting = mc.options.particles().get();
        // Example at ALL: each of the first six pieces to break gets count 24 and costs 96,
        // leaving 24; the seventh gets max(3, min(24, 6)) = 6, which uses the rest; any further
        // pieces this tick vanish with no particles.
        int budget = switch (setting) {
            case ALL -> BREAK_PARTICLES;
            case DECREASED -> BREAK_PARTICLES / 3;
            case MINIMAL -> 0;
        };
        Iterator<Piece> it = PIECES.iterator();
        while (it.hasNext()) {
            Piece piece = it.next();
            double age = (now - piece.tick) / 20.0;
            if (age < BREAK_AT) continue;
            // Removal and the block count update happen before the budget check, so pieces always
            // free their share of the cap even when no particles are spawned.
            it.remove();
            drawnBlocks -= piece.states.length;
            if (budget <= 0) continue;

            // Sample where the slab actually is, then dissolve from there.
            double[] m = ShinsoWorldCut.fall(BREAK_AT, piece.drop);
            // From its use in world(), m[0] scales the horizontal slide along dx and dz, m[2] is
            // the downward drop, and m[1] drives the topple rotation. Taken at BREAK_AT, they
            // place the particles where the piece was last posed.
            float[] r = ShinsoWorldCut.topple(piece.dx, piece.dz, m[1]);
            // Between 3 and 24 sample blocks, a quarter of the remaining budget, and never more
            // than the piece holds.
            int count = Math.min(piece.states.length, Math.max(3, Math.min(24, budget / 4)));
            for (int i = 0; i < count; i++) {
                // Small pieces emit from every block in order; larger ones pick blocks at random,
                // so one block may be picked twice.
                int k = piece.states.length <= count ? i : RANDOM.nextInt(piece.states.length);
                // The +0.5 moves each sample from the block's corner to its centre before the
                // rotation.
                double[] w = world(piece, r, m, piece.rel[k * 3] + 0.5f,
                        piece.rel[k * 3 + 1] + 0.5f, piece.rel[k * 3 + 2] + 0.5f);
                for (int j = 0; j < 3; j++) {
                    level.addParticle(new BlockParticleOption(ParticleTypes.BLOCK, piece.states[k]),
                            w[0] + RANDOM.nextDouble() - 0.5, w[1] + RANDOM.nextDouble() * 0.5,
                            w[2] + RANDOM.nextDouble() - 0.5,
                            (RANDOM.nextDouble() - 0.5) * 0.3, 0.1 + RANDOM.nextDouble() * 0.2,
                            (RANDOM.nextDouble() - 0.5) * 0.3);
                }
                // One poof for every fourth sample (i = 0, 4, 8, and so on), alongside the three
                // block particles each sample gets.
                if (i % 4 == 0) {
                    level.addParticle(ParticleTypes.POOF, w[0], w[1], w[2],
                            (RANDOM.nextDouble() - 0.5) * 0.08, 0.02 + RANDOM.nextDouble() * 0.04,
                            (RANDOM.nextDouble() - 0.5) * 0.08);
                }
            }
            budget -= count * 4;
        }
    }

    /**
     * Same transform draw uses: rotate the local point by the row-major 3x3 matrix r, then add the
     * slid and dropped pivot. With r the identity, m[0] = 1 and dx = 0.5, a point gets x + 0.5.
     */
    private static double[] world(Piece piece, float[] r, double[] m, double x, double y, double z) {
        return new double[] {
                piece.pivotX + piece.dx * m[0] + r[0] * x + r[1] * y + r[2] * z,
                piece.pivotY - m[2] + r[3] * x + r[4] * y + r[5] * z,
                piece.pivotZ + piece.dz * m[0] + r[6] * x + r[7] * y + r[8] * z};
    }

    /** The pieces to draw this frame, with their base positions and rotations. */
    private record Frame(List<Piece> pieces, double[] base, float[] rot) {
    }

    /**
     * Poses the live pieces once per frame, at game time plus the partial tick, so motion is
     * smooth between ticks. Nothing is shown while the render level differs from the level that
     * owns the pieces.
     */
    private static void extract(ExtractLevelRenderStateEvent event) {
        event.getRenderState().setRenderData(FRAME, null);
        if (event.getLevel() != activeLevel || PIECES.isEmpty()) return;
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) return;

        double now = event.getLevel().getGameTime() + event.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        List<Piece> shown = new ArrayList<>();
        List<double[]> bases = new ArrayList<>();
        List<float[]> rots = new ArrayList<>();
        for (Piece piece : PIECES) {
            double age = (now - piece.tick) / 20.0;
            // Pieces whose start tick is still ahead are not shown yet; those that reached the
            // break age but have not been removed by tick are already hidden.
            if (age < 0 || age >= BREAK_AT) continue;
            // The same distance prune as on arrival.
            if (player.position().distanceToSqr(piece.pivotX, piece.pivotY, piece.pivotZ) > MAX_DISTANCE * MAX_DISTANCE)
                continue;
            // Cull the whole box the piece can sweep against the frustum.
            double reach = piece.span + 0.5 + 1.0;
            if (!event.getFrustum().isVisible(new AABB(piece.pivotX - reach, piece.pivotY - piece.drop - 1.0,
                    piece.pivotZ - reach, piece.pivotX + reach, piece.pivotY + reach, piece.pivotZ + reach))) continue;
            // Evaluated at the current fractional age; the base and rotation built here are what
            // draw applies.
            double[] m = ShinsoWorldCut.fall(age, piece.drop);
            shown.add(piece);
            bases.add(new double[] {piece.pivotX + piece.dx * m[0], piece.pivotY - m[2],
                    piece.pivotZ + piece.dz * m[0]});
            rots.add(ShinsoWorldCut.topple(piece.dx, piece.dz, m[1]));
        }
        // Leaves FRAME null, so submit skips this frame.
        if (shown.isEmpty()) return;
        // Flatten into exact-length arrays owned by this frame.
        double[] base = new double[shown.size() * 3];
        float[] rot = new float[shown.size() * 9];
        for (int i = 0; i < shown.size(); i++) {
            System.arraycopy(bases.get(i), 0, base, i * 3, 3);
            System.arraycopy(rots.get(i), 0, rot, i * 9, 9);
        }
        event.getRenderState().setRenderData(FRAME, new Frame(shown, base, rot));
    }

    /**
     * Submits all pieces as one custom geometry call with the entity cutout type on the block
     * atlas. The camera position is captured so draw can emit camera-relative vertices.
     */
    private static void submit(SubmitCustomGeometryEvent event) {
        Frame frame = event.getLevelRenderState().getRenderData(FRAME);
        if (frame == null) return;
        PoseStack stack = event.getPoseStack();
        Vec3 camera = event.getLevelRenderState().cameraRenderState.pos;
        event.getSubmitNodeCollector().submitCustomGeometry(stack,
                RenderTypes.entityCutout(TextureAtlas.LOCATION_BLOCKS),
                (pose, buffer) -> draw(pose, buffer, frame, camera));
    }

    /**
     * Works in camera-relative floats: the base is made relative to the camera in double before
     * the cast, keeping vertex values small and precise.
     */
    private static void draw(PoseStack.Pose pose, VertexConsumer buffer, Frame frame, Vec3 camera) {
        for (int i = 0; i < frame.pieces.size(); i++) {
            Piece piece = frame.pieces.get(i);
            float bx = (float) (frame.base[i * 3] - camera.x);
            float by = (float) (frame.base[i * 3 + 1] - camera.y);
            float bz = (float) (frame.base[i * 3 + 2] - camera.z);
            float[] r = new float[9];
            System.arraycopy(frame.rot, i * 9, r, 0, 9);
            for (int k = 0; k < piece.states.length; k++) {
                // Cached per state; a null mesh draws nothing, but the block still counts toward
                // the cap and still breaks into particles.
                Mesh mesh = mesh(piece.states[k]);
                if (mesh == null) continue;
                // Faces are pulled in slightly so they cannot z-fight with a neighbour.
                final float SHRINK = 0.998f;
                float ox = piece.rel[k * 3];
                float oy = piece.rel[k * 3 + 1];
                float oz = piece.rel[k * 3 + 2];
                int tint = piece.tints[k];
                int hidden = piece.hidden[k];
                float[] vs = mesh.verts;
                // Each quad q holds vertices q*4 to q*4+3, five floats each: x, y, z, u, v.
                for (int q = 0; q < mesh.shade.length; q++) {
                    // Skip faces covered by a solid block of the same piece.
                    if (mesh.cull[q] >= 0 && (hidden & (1 << mesh.cull[q])) != 0) continue;
                    float s = mesh.shade[q];
                    int rgb = mesh.tinted[q] ? tint : 0xFFFFFF;
                    // Each channel is the tint times the shade factor, capped at 255: tint
                    // 0x7FB238 on a side shaded 0.8 gives 101, 142, 44.
                    int cr = Math.min(255, (int) (((rgb >> 16) & 0xFF) * s));
                    int cg = Math.min(255, (int) (((rgb >> 8) & 0xFF) * s));
                    int cb = Math.min(255, (int) ((rgb & 0xFF) * s));
                    for (int c = 0; c < 4; c++) {
                        int v = (q * 4 + c) * 5;
                        // Scales the unit cube about its centre, so a vertex at 1.0 lands at 0.999
                        // and one at 0.0 at 0.001.
                        float x = ox + 0.5f + (vs[v] - 0.5f) * SHRINK;
                        float y = oy + 0.5f + (vs[v + 1] - 0.5f) * SHRINK;
                        float z = oz + 0.5f + (vs[v + 2] - 0.5f) * SHRINK;
                        // The normal is fixed pointing up for every face; directional shading is
                        // already carried in the vertex colour.
                        buffer.addVertex(pose,
                                bx + r[0] * x + r[1] * y + r[2] * z,
                                by + r[3] * x + r[4] * y + r[5] * z,
                                bz + r[6] * x + r[7] * y + r[8] * z)
                                .setColor(cr, cg, cb, 255)
                                .setUv(vs[v + 3], vs[v + 4])
                                .setOverlay(OverlayTexture.NO_OVERLAY)
                                .setLight(piece.light)
                                .setNormal(pose, 0f, 1f, 0f);
                    }
                }
            }
        }
    }

    /** The baked geometry of a block state, captured once. Each quad keeps the side it is
     * culled against, so faces covered within a piece can be skipped. */
    private record Mesh(float[] verts, float[] shade, boolean[] tinted, byte[] cull) {
    }

    /**
     * Flattens a block state's baked model into plain arrays once, then reuses them. A model with
     * no quads or more than 512 quads, or a lookup that throws, caches null.
     */
    private static Mesh mesh(BlockState state) {
        // A cache holding null is still a hit.
        Mesh cached = MESHES.get(state);
        // A stored null counts as a hit, so a failed state is not looked up again until the level
        // changes.
        if (cached != null || MESHES.containsKey(state)) return cached;
        Mesh mesh = null;
        try {
            BlockStateModel model = Minecraft.getInstance().getModelManager()
                    .getBlockStateModelSet().get(state);
            List<BlockStateModelPart> parts = new ArrayList<>();
            // A fixed seed means a state with random model variants always yields the same
            // variant, so the cached mesh matches on every frame.
            model.collectParts(RandomSource.create(42L), parts);
            // cull is the side a face is culled against; -1 marks faces that are never culled.
            List<BakedQuad> quads = new ArrayList<>();
            List<Byte> culls = new ArrayList<>();
            for (BlockStateModelPart part : parts) {
                for (Direction d : Direction.values()) {
                    for (BakedQuad q : part.getQuads(d)) {
                        quads.add(q);
                        culls.add((byte) d.get3DDataValue());
                    }
                }
                // Quads with no side are given cull -1, so the hidden mask never removes them.
                for (BakedQuad q : part.getQuads(null)) {
                    quads.add(q);
                    culls.add(Byte.valueOf((byte) -1));
                }
            }
            if (!quads.isEmpty() && quads.size() <= 512) {
                float[] verts = new float[quads.size() * 20];
                float[] shade = new float[quads.size()];
                boolean[] tinted = new boolean[quads.size()];
                byte[] cull = new byte[quads.size()];
                for (int k = 0; k < quads.size(); k++) {
                    BakedQuad quad = quads.get(k);
                    for (int c = 0; c < 4; c++) {
                        // Twenty floats per quad: four vertices of five floats each.
                        int b = k * 20 + c * 5;
                        verts[b] = quad.position(c).x();
                        verts[b + 1] = quad.position(c).y();
                        verts[b + 2] = quad.position(c).z();
                        verts[b + 3] = UVPair.unpackU(quad.packedUV(c));
                        verts[b + 4] = UVPair.unpackV(quad.packedUV(c));
                    }
                    // Faces that opt out of shading keep full brightness (1).
                    shade[k] = quad.materialInfo().shade()
                            ? SHADE[quad.direction().get3DDataValue()] : 1f;
                    // Any non-negative tint index takes the piece's stored tint; everything else
                    // is drawn white.
                    tinted[k] = quad.materialInfo().tintIndex() >= 0;
                    cull[k] = culls.get(k);
                }
                mesh = new Mesh(verts, shade, tinted, cull);
            }
        } catch (RuntimeException ignored) {
            // A block with no resolvable model draws as nothing; the piece still breaks.
        }
        // Stored on success and failure alike, so each state costs at most one model lookup until
        // the cache is cleared.
        MESHES.put(state, mesh);
        return mesh;
    }

    /**
     * Snapshot of one cut piece taken on arrival; the fields are final, and the arrays are shared
     * with the frames that draw it.
     */
    private static final class Piece {
        /**
         * Start tick as a double, compared against both whole game ticks in tick and partial-tick
         * time in extract.
         */
        final double tick;
        final double dx;
        final double dz;
        final double pivotX;
        final double pivotY;
        final double pivotZ;
        /**
         * Drop amount passed to ShinsoWorldCut.fall; extract also extends the cull box down by
         * this much.
         */
        final int drop;
        /**
         * Packed block and sky light, applied to every vertex of the piece.
         */
        final int light;
        // Reach from the pivot, to cull against the frustum.
        final double span;
        final BlockState[] states;
        /**
         * Three floats per block: the x, y, z offset of its minimum corner from the pivot.
         */
        final float[] rel;
        // Per-block tint colour.
        final int[] tints;
        // One bit per face direction that should NOT draw, against the slab.
        final byte[] hidden;

        Piece(double tick, double dx, double dz, double pivotX, double pivotY, double pivotZ, int drop,
                int height, BlockState[] states, float[] rel, int[] tints, byte[] hidden, int light) {
            this.tick = tick;
            this.dx = dx;
            this.dz = dz;
            this.pivotX = pivotX;
            this.pivotY = pivotY;
            this.pivotZ = pivotZ;
            this.drop = drop;
            this.states = states;
            this.rel = rel;
            this.tints = tints;
            this.hidden = hidden;
            this.light = light;
            // At least the height, since a toppling column sweeps as far as it is tall.
            double span = height;
            for (int i = 0; i < rel.length; i += 3) {
                span = Math.max(span, Math.max(Math.abs(rel[i]), Math.abs(rel[i + 2])) + 1.0f);
            }
            this.span = span;
        }
    }
}
