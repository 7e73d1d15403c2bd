package net.mcreator.bleachcraft.client.vfx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.mcreator.bleachcraft.combat.terrain.TerrainRebuildService;
import net.mcreator.bleachcraft.network.TerrainRebuildPayload;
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
 * Client side of the terrain rebuild effect.
 *
 * <p>A payload of kind {@code 0} raises a telegraph: block and ash particles
 * rising from the affected cells. Any other kind spawns ghosts: each block
 * rises from below its cell and settles onto it, drawn with its real baked
 * model until the world's own block is in place.
 *
 * <p>Ghosts share a cached per-state face mesh, are distance-capped and
 * frustum-culled during extraction, and are all drawn in one custom geometry
 * submission. Particles honour the {@link ParticleStatus} setting, and both
 * lists are capped.
 */
public final class TerrainRebuildClient {

    private TerrainRebuildClient() {
    }

    /**
     * Render-state key under which extract hands the frame of visible ghosts to submit; extract
     * resets it to null each frame so a stale frame is never drawn.
     */
    private static final ContextKey<Frame> FRAME = new ContextKey<>(
            Identifier.fromNamespaceAndPath("bleachcraft", "terrain_rebuild"));

    /**
     * @param meshes the shared face geometry of each visible ghost, its
     *               {@code vx vy vz u v} five-float corners
     * @param data   position (3), scale (1), glow (1) per ghost, double
     * @param tints  packed tint per ghost
     * @param lights packed light per ghost
     */
    private record Frame(List<Mesh> meshes, double[] data, int[] tints, int[] lights) {
    }

    /**
     * Baked-model fidelity means a ghost shows what the block really is, not
     * a generic brick: its face mesh with real per-face shading and tint
     * slots. The mesh depends only on the state, so it is built once and
     * shared by every ghost of that state. {@code null} marks a state whose
     * model yielded no quads, too many quads, or failed to load.
     */
    private record Mesh(float[] verts, float[] shade, boolean[] tinted) {
    }

    /** Vanilla per-face shades, indexed by {@code Direction#get3DDataValue}. */
    private static final float[] SHADE = {0.5f, 1.0f, 0.8f, 0.8f, 0.6f, 0.6f};

    /**
     * The most ghosts kept at once; bounds the work rather than the look.
     */
    public static final int MAX_GHOSTS = 6000;
    /**
     * How many telegraphs may be active at once; the oldest is dropped first.
     */
    public static final int MAX_TELEGRAPHS = 16;
    /**
     * How far beyond its radius a rebuild is still received, and how far
     * away a ghost is still drawn.
     */
    private static final double MAX_DISTANCE = 160.0;

    private static final List<Ghost> GHOSTS = new ArrayList<>();
    private static final List<Telegraph> TELEGRAPHS = new ArrayList<>();
    /**
     * Bounded by the set of block states the world has ever contained;
     * identity keyed because states are the registry’s own instances.
     */
    private static final Map<BlockState, Mesh> MESHES = new IdentityHashMap<>();
    /**
     * The level these collections describe. Ghosts and telegraphs are
     * tick-stamped against one level, so everything is cleared when the
     * client level changes.
     */
    private static ClientLevel activeLevel;

    /**
     * Guards register so a repeated call does not add a second set of listeners, which would tick,
     * extract and draw every ghost twice.
     */
    private static boolean registered;

    public static void register(IEventBus modBus) {
        if (registered) {
            return;
        }
        registered = true;
        NeoForge.EVENT_BUS.addListener(TerrainRebuildClient::tick);
        NeoForge.EVENT_BUS.addListener(TerrainRebuildClient::extract);
        NeoForge.EVENT_BUS.addListener(TerrainRebuildClient::submit);
        // Logging out passes null, which clears ghosts, telegraphs and meshes so nothing from the
        // old world survives into the next session.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event)
                -> ensureLevel(null));
    }

    public static int ghosts() {
        return GHOSTS.size();
    }

    /**
     * Handles a rebuild payload: kind {@code 0} starts a telegraph, any other
     * kind queues ghosts for each non-air block it carries.
     */
    public static void accept(TerrainRebuildPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        // Runs before the null checks so a payload arriving after a level change first drops the
        // old level's tick-stamped ghosts and telegraphs.
        ensureLevel(mc.level);
        if (mc.level == null || mc.player == null) {
            return;
        }
        // Receiving range grows with the rebuild radius: a radius of 20 is still accepted up to
        // 180 blocks from its centre.
        if (mc.player.position().distanceTo(payload.centre()) > MAX_DISTANCE + payload.radius()) {
            return;
        }
        if (payload.kind() == 0) {
            /* The warning starts as soon as the payload arrives. */
            if (TELEGRAPHS.size() >= MAX_TELEGRAPHS) {
                // At the cap the oldest telegraph, first in insertion order, is evicted so the
                // newest warning always shows.
                TELEGRAPHS.removeFirst();
            }
            List<BlockState> states = new ArrayList<>();
            List<BlockPos> points = new ArrayList<>();
            for (var b : payload.blocks()) {
                BlockState state = Block.stateById(b.state());
                // Unknown ids and air are skipped so points and states stay paired index for
                // index; tick picks one index for both lists.
                if (state != null && !state.isAir()) {
                    states.add(state);
                    points.add(BlockPos.of(b.pos()));
                }
            }
            TELEGRAPHS.add(new Telegraph(payload.centre(), payload.radius(),
                    mc.level.getGameTime(), payload.ticks(), points, states));
            return;
        }
        /* Paint the true tint as the ghost appears — grass stays green,
         * leaves keep their colour — sampled through the world-aware source
         * so a ghost reads the biome of its cell, falling back to the
         * state's plain colour if that fails. */
        BlockColors colors = mc.getBlockColors();
        for (var b : payload.blocks()) {
            // Stops at the cap; blocks past it get no ghost and simply appear when the world's
            // block arrives.
            if (GHOSTS.size() >= MAX_GHOSTS) {
                break;
            }
            BlockState state = Block.stateById(b.state());
            if (state == null || state.isAir()) {
                continue;
            }
            BlockPos pos = BlockPos.of(b.pos());
            int tint = 0xFFFFFF;
            BlockTintSource source = colors.getTintSource(state, 0);
            if (source != null) {
                try {
                    // Only the RGB bits are kept; the alpha byte is dropped because draw always
                    // writes alpha 255.
                    tint = source.colorInWorld(state, mc.level, pos) & 0xFFFFFF;
                } catch (RuntimeException ignored) {
                    tint = source.color(state) & 0xFFFFFF;
                }
            }
            /* A position hash picks about one ghost in eight to chip when it lands. */
            boolean chips = (b.pos() * 0x9E3779B97F4A7C15L >>> 61) == 0;
            // The start is the payload's base tick plus the block's own offset, so blocks of one
            // rebuild can rise in a staggered wave.
            GHOSTS.add(new Ghost(pos, state, payload.baseTick() + b.start(),
                    payload.ticks(), tint, cellLight(mc.level, pos), chips));
        }
    }

    /**
     * Drops every collection anchored to a level that is no longer current.
     * Called from the payload path, each tick, and on logout.
     */
    private static void ensureLevel(ClientLevel level) {
        // Same level, nothing to drop; this is the common path from every tick and payload.
        if (level == activeLevel) {
            return;
        }
        activeLevel = level;
        GHOSTS.clear();
        TELEGRAPHS.clear();
        /* Mesh cache is content-derived and world-independent, but trimming
         * it bounds memory across long multi-world sessions. */
        MESHES.clear();
    }

    /* ---- particle storytelling: warning, collapse, landing ---- */

    /**
     * What precedes the rebuild: particles rising from the affected cells,
     * growing denser as the telegraph runs its course.
     */
    private static final class Telegraph {
        final Vec3 centre;
        final double radius;
        final long start;
        final int ticks;
        final List<BlockPos> points;
        final List<BlockState> states;
        final Random random;

        Telegraph(Vec3 centre, double radius, long start, int ticks, List<BlockPos> points, List<BlockState> states) {
            this.centre = centre;
            this.radius = radius;
            this.start = start;
            this.ticks = ticks;
            this.points = points;
            this.states = states;
            // Seeded from start time and centre so the telegraph's particle pattern depends only
            // on its own data.
            this.random = new Random(start ^ Double.doubleToLongBits(centre.x));
        }
    }

    private static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        ensureLevel(level);
        // While paused, game time is frozen, so skipping keeps particles from piling up on the
        // same tick.
        if (level == null || mc.isPaused()) {
            return;
        }
        long now = level.getGameTime();
        /* One scaled throttle for every particle this client emits: the
         * particle setting trades fidelity for fill rate. */
        int scale = switch (mc.options.particles().get()) {
            case ALL -> 3;
            case DECREASED -> 2;
            case MINIMAL -> 0;
        };
        // Per-tick cap on telegraph particles shared by all telegraphs; later ones get fewer once
        // earlier ones use it up.
        int particleBudget = 600;
        /* ---- telegraph: particles rising from the cells, denser as the
         * telegraph progresses ---- */
        Iterator<Telegraph> telegraphs = TELEGRAPHS.iterator();
        while (telegraphs.hasNext()) {
            Telegraph t = telegraphs.next();
            double age = now - t.start;
            // Kept four ticks past its run so the last dense burst is not cut off.
            if (age > t.ticks + 4) {
                telegraphs.remove();
                continue;
            }
            if (scale == 0 || t.points.isEmpty()) {
                continue;
            }
            // Progress from 0 to 1; the clamp keeps the extra ticks at full density.
            double p = Math.clamp(age / t.ticks, 0.0, 1.0);
            int count = Math.min(particleBudget,
                    (int) Math.ceil(scale * (2.0 + p * 8.0) * Math.clamp(t.radius / 2.5, 1.0, 4.0)));
            particleBudget -= count;
            for (int i = 0; i < count; i++) {
                int k = t.random.nextInt(t.points.size());
                BlockPos at = t.points.get(k);
                /* Most of it rises out of the ground where it lives (block
                 * particles carry the colour of what is about to move), an
                 * occasional white ash mote drifts up slowly. */
                double x = at.getX() + t.random.nextDouble();
                double z = at.getZ() + t.random.nextDouble();
                double y = floor(level, at) + 0.05;
                double up = 0.06 + p * (0.18 + 0.2 * t.random.nextDouble());
                level.addParticle(new BlockParticleOption(ParticleTypes.BLOCK, t.states.get(k)),
                        x, y, z, (t.random.nextDouble() - 0.5) * 0.05, up, (t.random.nextDouble() - 0.5) * 0.05);
                if (t.random.nextInt(3) == 0) {
                    level.addParticle(ParticleTypes.WHITE_ASH, x, y + 0.3, z, 0.0, 0.02 + p * 0.05, 0.0);
                }
                /* Puffs of dust when the telegraph is near its end, so the
                 * wave feels like it has weight behind it. */
                if (p > 0.7 && t.random.nextInt(4) == 0) {
                    level.addParticle(ParticleTypes.POOF, x, y + 0.1, z,
                            (t.random.nextDouble() - 0.5) * 0.04, 0.03 + 0.05 * t.random.nextDouble(),
                            (t.random.nextDouble() - 0.5) * 0.04);
                }
            }
        }
        /* ---- landing: chips where a ghost settled ---- */
        Iterator<Ghost> ghosts = GHOSTS.iterator();
        while (ghosts.hasNext()) {
            Ghost g = ghosts.next();
            long end = g.start + g.rise;
            if (now < end) {
                continue;
            }
            if (!g.landed) {
                g.landed = true;
                if (g.chips && scale > 0) {
                    // MINIMAL emits none; otherwise scale+1 chips, e.g. 4 at ALL.
                    for (int i = 0; i < scale + 1; i++) {
                        level.addParticle(new BlockParticleOption(ParticleTypes.BLOCK, g.state),
                                g.pos.getX() + Math.random(), g.pos.getY() + 1.02, g.pos.getZ() + Math.random(),
                                (Math.random() - 0.5) * 0.2, 0.12 + Math.random() * 0.1, (Math.random() - 0.5) * 0.2);
                    }
                }
            }
            /* Forget the ghost once its world has caught up: the real block
             * is there, or the chunk unloaded, or a 30-tick grace passed. */
            if (level.getBlockState(g.pos) != g.state && now <= end + 30 && level.hasChunkAt(g.pos)) {
                continue;
            }
            ghosts.remove();
        }
    }

    /**
     * Top of the first solid block at or below the point, searching eight
     * blocks down: the ground line the particles start from.
     */
    private static double floor(ClientLevel level, BlockPos at) {
        BlockPos.MutableBlockPos p = at.mutable();
        for (int i = 0; i < 8; i++) {
            if (!level.getBlockState(p).getCollisionShape(level, p).isEmpty()) {
                return p.getY() + 1;
            }
            p.move(Direction.DOWN);
        }
        // No solid block within eight down falls back to the cell's own base.
        return at.getY();
    }

    /**
     * Pulls the live ghosts into render data: one shared mesh reference per
     * ghost plus pose, glow, tint and light, frustum-culled and
     * distance-capped here; submit then draws every ghost in one entity
     * buffer with the light sampled when it formed.
     */
    private static void extract(ExtractLevelRenderStateEvent event) {
        event.getRenderState().setRenderData(FRAME, null);
        // Ghost data belongs to activeLevel; a render of another level gets no frame.
        if (event.getLevel() != activeLevel || GHOSTS.isEmpty()) {
            return;
        }
        // The partial tick keeps the rise smooth between game ticks.
        float partial = event.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        double now = event.getLevel().getGameTime() + partial;
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) {
            return;
        }
        Vec3 viewer = player.position();
        double maxDistanceSqr = MAX_DISTANCE * MAX_DISTANCE;
        List<Mesh> meshes = new ArrayList<>();
        // Sized for every ghost; only the first n entries are filled and draw reads just as many
        // as meshes holds.
        double[] data = new double[GHOSTS.size() * 5];
        int[] tints = new int[GHOSTS.size()];
        int[] lights = new int[GHOSTS.size()];
        int n = 0;
        for (Ghost g : GHOSTS) {
            double age = now - g.start;
            if (age < 0) {
                continue;
            }
            /* Once risen, a ghost is hidden as soon as the real block is in
             * place. */
            if (age >= g.rise && event.getLevel().getBlockState(g.pos) == g.state) {
                continue;
            }
            double dx = viewer.x - (g.pos.getX() + 0.5);
            double dy = viewer.y - (g.pos.getY() + 0.5);
            double dz = viewer.z - (g.pos.getZ() + 0.5);
            if (dx * dx + dy * dy + dz * dz > maxDistanceSqr
                    /* Tall enough to cover its whole rise below its cell. */
                    || !event.getFrustum().isVisible(new AABB(g.pos).expandTowards(0.0, -1.0, 0.0))) {
                continue;
            }
            Mesh mesh = mesh(g.state);
            /* A state with no usable model has nothing honest to draw. */
            if (mesh == null) {
                continue;
            }
            double rise = TerrainRebuildService.rise(age, g.rise);
            meshes.add(mesh);
            int o = n * 5;
            data[o] = g.pos.getX();
            /* Starts a block below its cell and settles onto it, slightly
             * shrunk until it lands. */
            data[o + 1] = g.pos.getY() - (1.0 - rise);
            data[o + 2] = g.pos.getZ();
            // Scale goes from 0.996 to 1.0 on landing; the small shrink keeps the ghost's faces
            // off the neighbouring blocks' faces until the real block takes over.
            data[o + 3] = 0.996 + 0.004 * rise;
            // Glow starts at 1.18 and reaches 1.0 at rise 1.
            data[o + 4] = 1.0 + 0.18 * (1.0 - rise); // glow eases as it settles
            tints[n] = g.tint;
            lights[n] = g.light;
            n++;
        }
        if (n > 0) {
            event.getRenderState().setRenderData(FRAME,
                    new Frame(meshes, data, tints, lights));
        }
    }

    private static void submit(SubmitCustomGeometryEvent event) {
        Frame frame = event.getLevelRenderState().getRenderData(FRAME);
        if (frame == null) {
            return;
        }
        PoseStack stack = event.getPoseStack();
        // Positions are camera-relative so the floats in draw keep precision far from the origin.
        Vec3 camera = event.getLevelRenderState().cameraRenderState.pos;
        event.getSubmitNodeCollector().submitCustomGeometry(stack,
                RenderTypes.entityCutout(TextureAtlas.LOCATION_BLOCKS),
                (pose, buffer) -> draw(pose, buffer, frame, camera));
    }

    /**
     * Writes all ghosts' faces into the one shared buffer. Each ghost is its
     * real baked model (shaded and tinted like the block, brightened by its
     * glow) scaled about its centre, lit with the light sampled at formation.
     */
    private static void draw(PoseStack.Pose pose, VertexConsumer buffer, Frame frame, Vec3 camera) {
        double[] d = frame.data();
        for (int i = 0; i < frame.meshes().size(); i++) {
            Mesh mesh = frame.meshes().get(i);
            int o = i * 5;
            float x0 = (float) (d[o] - camera.x);
            float y0 = (float) (d[o + 1] - camera.y);
            float z0 = (float) (d[o + 2] - camera.z);
            float s = (float) d[o + 3];
            float glow = (float) d[o + 4];
            int tint = frame.tints()[i];
            int light = frame.lights()[i];
            float[] vs = mesh.verts;
            for (int k = 0; k < mesh.shade.length; k++) {
                float sh = mesh.shade[k] * glow;
                int rgb = mesh.tinted[k] ? tint : 0xFFFFFF;
                // Glow may push shade above 1, so each channel is clamped at 255: 230 * 1.18 = 271
                // writes 255.
                int r = Math.min(255, (int) (((rgb >> 16) & 0xFF) * sh));
                int g = Math.min(255, (int) (((rgb >> 8) & 0xFF) * sh));
                int b = Math.min(255, (int) ((rgb & 0xFF) * sh));
                for (int c = 0; c < 4; c++) {
                    int v = (k * 4 + c) * 5;
                    // Each corner is scaled about the cell centre (0.5 offsets), so shrinking
                    // keeps the ghost centred in its cell.
                    buffer.addVertex(pose,
                                    x0 + 0.5f + (vs[v] - 0.5f) * s,
                                    y0 + 0.5f + (vs[v + 1] - 0.5f) * s,
                                    z0 + 0.5f + (vs[v + 2] - 0.5f) * s)
                            .setColor(r, g, b, 255)
                            .setUv(vs[v + 3], vs[v + 4])
                            .setOverlay(OverlayTexture.NO_OVERLAY)
                            .setLight(light)
                            .setNormal(pose, 0f, 1f, 0f);
                }
            }
        }
    }

    /**
     * Best light among the cell and its air neighbours: a block's own
     * darkened cell must never make a bright rebuilt floor read as a hole.
     */
    private static int cellLight(ClientLevel level, BlockPos pos) {
        int block = level.getBrightness(LightLayer.BLOCK, pos);
        int sky = level.getBrightness(LightLayer.SKY, pos);
        for (Direction d : Direction.values()) {
            BlockPos n = pos.relative(d);
            // Only air neighbours count, so light from a solid neighbour's own cell never
            // brightens the ghost.
            if (level.getBlockState(n).isAir()) {
                block = Math.max(block, level.getBrightness(LightLayer.BLOCK, n));
                sky = Math.max(sky, level.getBrightness(LightLayer.SKY, n));
            }
        }
        return LightCoordsUtil.pack(block, sky);
    }

    /**
     * Packed block and sky light at a single position.
     */
    private static int light(ClientLevel level, BlockPos pos) {
        return LightCoordsUtil.pack(
                level.getBrightness(LightLayer.BLOCK, pos),
                level.getBrightness(LightLayer.SKY, pos));
    }

    /**
     * The state's real face quads — textures, tint slot and per-face shade
     * included — flattened to render corners and cached per state.
     */
    private static Mesh mesh(BlockState state) {
        Mesh cached = MESHES.get(state);
        // containsKey distinguishes a cached null, a state already found unusable, from a state
        // not yet tried.
        if (cached != null || MESHES.containsKey(state)) {
            return cached;
        }
        Mesh mesh = null;
        try {
            BlockStateModel model = Minecraft.getInstance().getModelManager()
                    .getBlockStateModelSet().get(state);
            List<BlockStateModelPart> parts = new ArrayList<>();
            // A fixed seed picks the same model variant every time, so the cached mesh is the same
            // whatever the ghost's position.
            model.collectParts(RandomSource.create(42L), parts);
            List<BakedQuad> quads = new ArrayList<>();
            for (BlockStateModelPart part : parts) {
                for (Direction d : Direction.values()) {
                    quads.addAll(part.getQuads(d));
                }
                quads.addAll(part.getQuads(null));
            }
            // Empty or over-512-quad models stay null and are never drawn, bounding both vertices
            // per ghost and cache size.
            if (!quads.isEmpty() && quads.size() <= 512) {
                float[] verts = new float[quads.size() * 4 * 5];
                float[] shade = new float[quads.size()];
                boolean[] tinted = new boolean[quads.size()];
                for (int k = 0; k < quads.size(); k++) {
                    BakedQuad quad = quads.get(k);
                    for (int c = 0; c < 4; c++) {
                        int b = (k * 4 + c) * 5;
                        verts[b] = quad.position(c).x();
                        verts[b + 1] = quad.position(c).y();
                        verts[b + 2] = quad.position(c).z();
                        verts[b + 3] = UVPair.unpackU(quad.packedUV(c));
                        verts[b + 4] = UVPair.unpackV(quad.packedUV(c));
                    }
                    // Quads without shading keep full brightness; shaded ones use the vanilla
                    // per-direction factor.
                    shade[k] = quad.materialInfo().shade() ? SHADE[quad.direction().get3DDataValue()] : 1f;
                    tinted[k] = quad.materialInfo().tintIndex() >= 0;
                }
                mesh = new Mesh(verts, shade, tinted);
            }
        } catch (RuntimeException ignored) {
            mesh = null; // the ghost simply is not drawn.
        }
        // Failures are cached too, so a broken model is tried only once per level.
        MESHES.put(state, mesh);
        return mesh;
    }

    /**
     * The highest drawn top face of the rising ghosts under a box's footprint at {@code now}
     * (game ticks with partial), as drawn by {@link #extract}; NaN when no ghost is drawn there.
     */
    public static double drawnFloor(AABB box, double now) {
        double best = Double.NaN;
        for (Ghost g : GHOSTS) {
            double age = now - g.start;
            if (age < 0 || g.pos.getX() + 1 <= box.minX || g.pos.getX() >= box.maxX
                    || g.pos.getZ() + 1 <= box.minZ || g.pos.getZ() >= box.maxZ) {
                continue;
            }
            // A risen ghost whose real block has arrived is no longer drawn.
            if (age >= g.rise && activeLevel != null && activeLevel.getBlockState(g.pos) == g.state) {
                continue;
            }
            double top = g.pos.getY() + TerrainRebuildService.rise(age, g.rise);
            if (top <= box.maxY && (Double.isNaN(best) || top > best)) {
                best = top;
            }
        }
        return best;
    }

    private static final class Ghost {
        final BlockPos pos;
        final BlockState state;
        final long start;
        final int rise;

        /* One-shot tint and light, sampled once at formation. */
        final int tint;

        final int light;
        /* Whether landing sprays a puff of this ghost's own texture. */
        final boolean chips;
        /* One-shot: the landing spray fires once. */ boolean landed;

        Ghost(BlockPos pos, BlockState state, long start, int rise, int tint, int light, boolean chips) {
            this.pos = pos;
            this.state = state;
            this.start = start;
            this.rise = rise;
            this.tint = tint;
            this.light = light;
            this.chips = chips;
        }
    }
}
