/*
 * Draws a glowing hex barrier wall around the active arena footprint, adds bloom to it, and
 * composites the result over the finished world image. Each frame, afterLevel picks one footprint:
 * a placed arena under the camera first, then the tournament, tutorial and summon barriers. It
 * gathers up to four nearby fighters and the recent strikes that tick queued into HITS. draw then
 * writes the wall quads and a uniform block and runs a base pass, a glow pass, a three-level
 * downsample and blur pyramid, and a composite pass. GPU targets are static, made lazily at the
 * main target's size, freed through closeTargets when idle or handed to the resource lifecycle by
 * releaseGpuResources.
 */
package net.mcreator.bleachcraft.client.inner;

import com.geckolib.cache.GeckoLibResources;
import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.cache.model.GeoQuad;
import com.geckolib.cache.model.GeoVertex;
import com.geckolib.cache.model.cuboid.CuboidGeoBone;
import com.geckolib.cache.model.cuboid.GeoCube;
import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.buffers.Std140SizeCalculator;
import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.BlendFactor;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderPassDescriptor;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.client.render.IdleTargetFree;
import net.mcreator.bleachcraft.client.render.SceneColorCopy;
import net.mcreator.bleachcraft.client.render.StaticGpuResourceLifecycle;
import net.mcreator.bleachcraft.client.render.StaticGpuResourceLifecycleClient;
import net.mcreator.bleachcraft.client.seat.TournamentClient;
import net.mcreator.bleachcraft.world.arena.summon.SummonedArenaPayload;
import net.mcreator.bleachcraft.world.inner.InnerWorldArenaLocator;
import net.mcreator.bleachcraft.world.inner.InnerWorldPayloads;
import net.mcreator.bleachcraft.world.inner.PlacedArena;
import net.mcreator.bleachcraft.world.inner.arena.ArenaOutline;
import net.mcreator.bleachcraft.world.tutorial.TutorialBarrierPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.StagedVertexBuffer;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.jspecify.annotations.Nullable;
import org.lwjgl.system.MemoryStack;

/**
 * The hex barrier around an inner world arena, tournament, tutorial or summon
 * field. Walls are drawn over the scene with fighter and strike positions passed
 * to the shader; an additive glow pass feeds a three-level bloom pyramid, and a
 * final composite reads a copy of the scene color and adds the bloom.
 *
 * <p>Production shader and pipeline failures disable the batch for the session:
 * the normal renderer must remain authoritative over reconstruction effects.
 */
final class HexBarrierBatch {
    /**
     * All state and behaviour is static, so no instance is ever created.
     */
    private HexBarrierBatch() {
    }

    /**
     * CELL, REACH and RING_SPEED fill the first header vec4 of the HexWall block, after the clock;
     * the CPU side does not otherwise read them.
     */
    static final float CELL = 1.25F;

    static final float REACH = 6.5F;

    static final float RING_SPEED = 9.0F;

    static final float RING_WIDTH = 1.2F;

    /**
     * LIFE is used on both sides. The shader receives it, afterLevel treats a hit as showing while
     * now - start <= LIFE, and tick drops it after LIFE + 0.5 s. A hit stamped at 10.0 s therefore
     * counts until 12.2 s and is removed after 12.7 s.
     */
    static final float LIFE = 2.2F;

    /**
     * BLOOM_STRENGTH is the first component of the HexBloom vec4; the other three components are
     * the fixed 0.55, 0.75 and 1 written in draw.
     */
    static final float BLOOM_STRENGTH = 0.6F;

    /**
     * Base blur radius in texels at 720 lines or fewer. draw scales it by max(1, h / 720), so a
     * 1440-line target uses 2.6. It is then divided by each pyramid level's width or height to get
     * the step size.
     */
    static final float BLUR_RADIUS = 1.3F;
    static final Identifier MODEL_ID = Identifier.fromNamespaceAndPath("bleachcraft", "inner_world_hex_wall");
    /**
     * These two counts fix the number of fighter and hit vec4 slots in the HexWall block. HEX_SIZE
     * is derived from them, so changing either one changes the buffer layout the shader reads.
     */
    private static final int MAX_FIGHTERS = 4;
    private static final int MAX_HITS = 8;
    /**
     * Three pyramid levels, each with two textures to ping-pong between. The composite binds
     * exactly Bloom0 to Bloom2, so the layout below assumes three levels.
     */
    private static final int LEVELS = 3;
    /**
     * HexWall is bound by geometry() on both wall passes; the sampler and uniform names in these
     * layouts must match the names passed to bindTexture and setUniform in draw.
     */
    private static final BindGroupLayout HEX = BindGroupLayout.builder()
            .withUniform("HexWall", UniformType.UNIFORM_BUFFER).build();
    private static final BindGroupLayout SCREEN_IN = BindGroupLayout.builder().withSampler("InSampler").build();
    private static final BindGroupLayout BLUR = BindGroupLayout.builder().withSampler("InSampler")
            .withUniform("ExplodeBlur", UniformType.UNIFORM_BUFFER).build();
    private static final BindGroupLayout COMPOSITE_LAYOUT = BindGroupLayout.builder().withSampler("SceneSampler")
            .withSampler("Bloom0").withSampler("Bloom1").withSampler("Bloom2")
            .withUniform("HexBloom", UniformType.UNIFORM_BUFFER).build();
    /**
     * BASE and GLOW share one shader pair; only GLOW gets the GLOW define and the additive float
     * target, as set up in wall().
     */
    private static final RenderPipeline BASE = wall("inner_world_hexwall_base", false);
    private static final RenderPipeline GLOW = wall("inner_world_hexwall_glow", true);
    /**
     * The down and blur passes write RGBA16_FLOAT to match the pyramid textures, while the
     * composite writes RGBA8_UNORM, the only main-target format draw accepts.
     */
    private static final RenderPipeline DOWN = screen("inner_world_hex_down", "explode_bloom_down",
            SCREEN_IN, GpuFormat.RGBA16_FLOAT);
    private static final RenderPipeline BLUR_PASS = screen("inner_world_hex_blur", "explode_bloom_blur",
            BLUR, GpuFormat.RGBA16_FLOAT);
    private static final RenderPipeline COMPOSITE = screen("inner_world_hex_composite", "inner_world_hex_composite",
            COMPOSITE_LAYOUT, GpuFormat.RGBA8_UNORM);
    /**
     * Filled in the static block: four header vec4s plus 4 fighter and 8 hit vec4s, 16 vec4s in
     * total, which is 256 bytes at std140's 16 bytes per vec4.
     */
    private static final int HEX_SIZE;
    /**
     * One std140 vec4 (16 bytes) each, for the blur step and the bloom parameters.
     */
    private static final int BLUR_SIZE = new Std140SizeCalculator().putVec4().get();
    private static final int BLOOM_SIZE = new Std140SizeCalculator().putVec4().get();
    /**
     * Strikes in arrival order, oldest first. tick caps the list at MAX_HITS so every entry fits a
     * uniform slot.
     */
    private static final List<Hit> HITS = new ArrayList<>();
    /**
     * Once set by a failure in draw, afterLevel returns immediately on every later frame; none of
     * the shown code clears it.
     */
    private static boolean disabled;
    /**
     * Guards the one-time pipeline precompile in draw; releaseGpuResources clears it so the
     * pipelines are checked again after a release.
     */
    private static boolean checked;
    /**
     * afterLevel marks it idle, passing closeTargets, on frames with no barrier or nothing to
     * show, and active on frames that draw.
     */
    private static final IdleTargetFree IDLE = new IdleTargetFree();
    /**
     * The blur steps depend only on the level sizes and the height-scaled radius. Those change
     * only when ensureTargets rebuilds the targets, which sets this flag, so the blur buffers are
     * rewritten only then or after a release.
     */
    private static boolean blurUniformsDirty = true;
    // Per-tick cache of the fighters near the wall.
    private static ClientLevel fighterLevel;
    /**
     * Together with fighterLevel, fighterCx, fighterCz and fighterR this forms the cache key for
     * fighters(). Long.MIN_VALUE ensures the first call always misses.
     */
    private static long fighterTick = Long.MIN_VALUE;
    private static double fighterCx;
    private static double fighterCz;
    private static double fighterR;
    /**
     * Entities near the wall, sorted once per tick and reused by every frame in that tick; the
     * positions sent to the shader are still taken at each frame's partial tick.
     */
    private static final List<Entity> FIGHTER_CANDIDATES = new ArrayList<>();
    /**
     * Unit-square quad corners from corners(), kept until reloadModel clears them.
     */
    private static float[][] unitCorners;
    /**
     * Created on the first draw with a 1024 initial size and reused; each frame appends one draw
     * and ends the frame in draw's finally block.
     */
    private static StagedVertexBuffer staged;
    private static int width;
    private static int height;
    private static GpuTexture glow;
    private static GpuTexture scene;
    private static GpuTextureView glowView;
    private static GpuTextureView sceneView;
    /**
     * For each level, slot [0] receives the downsample and the final blurred result, and slot [1]
     * is the scratch target for the horizontal blur.
     */
    private static final GpuTexture[][] level = new GpuTexture[LEVELS][2];
    private static final GpuTextureView[][] levelView = new GpuTextureView[LEVELS][2];
    /**
     * Slot [l][0] holds the horizontal step (1/width scale) and [l][1] the vertical step (1/height
     * scale) for level l.
     */
    private static final GpuBuffer[][] blurUniforms = new GpuBuffer[LEVELS][2];
    private static GpuBuffer hexUniform;
    private static GpuBuffer bloomUniform;

    static {
        // four header vec4s, then one vec4 per fighter and per hit
        Std140SizeCalculator calc = new Std140SizeCalculator().putVec4().putVec4().putVec4().putVec4();
        for (int i = 0; i < MAX_FIGHTERS + MAX_HITS; i++) {
            calc.putVec4();
        }
        HEX_SIZE = calc.get();
    }

    /**
     * at is the strike's world position; start is the clock() reading, in seconds, at the tick
     * that received it.
     */
    private record Hit(Vec3 at, double start) {
    }

    /**
     * The barrier's footprint: an axis-aligned box around the centre, or, when an
     * {@link ArenaOutline} is present, the true outline of a grid-copied arena.
     * {@code halfX}/{@code halfZ} are then the outline's bounding box.
     */
    record Wall(double centerX, double centerZ, double halfX, double halfZ, double baseY, double height, int tint,
                @Nullable ArenaOutline outline) {
        /**
         * Box footprint with no outline; the next constructor makes a square with both halves
         * equal to the radius.
         */
        Wall(double centerX, double centerZ, double halfX, double halfZ, double baseY, double height, int tint) {
            this(centerX, centerZ, halfX, halfZ, baseY, height, tint, null);
        }

        Wall(double centerX, double centerZ, double radius, double baseY, double height, int tint) {
            this(centerX, centerZ, radius, radius, baseY, height, tint, null);
        }

        /**
         * Returns null when there is no payload or its barrier is down, so afterLevel falls
         * through to the next source.
         */
        static @Nullable Wall of(TutorialBarrierPayload view) {
            return view == null || !view.barrierUp() ? null
                    : new Wall(view.x(), view.z(), view.halfX(), view.halfZ(), view.floorY(), view.height(), view.tint());
        }

        static @Nullable Wall of(SummonedArenaPayload view) {
            return view == null || !view.wallUp() ? null
                    : new Wall(view.x(), view.z(), view.half(), view.floorY(), view.height(), view.tint());
        }

        /**
         * The larger half-extent; fighters() uses it as part of its cache key.
         */
        double radius() {
            return Math.max(halfX, halfZ);
        }

        /**
         * Placed arenas always sit at base Y 73. Without an outline they get a fixed 64-block
         * half-width square.
         */
        static Wall of(PlacedArena arena) {
            ArenaOutline outline = arena.outline();
            if (outline != null) {
                // halfX/halfZ are the outline's bounding box around the centre.
                double hx = Math.max(-outline.minX(), outline.maxX() + 1);
                // The +1 extends the extent past the far edge of the highest cell. For example,
                // minX = -10 and maxX = 12 give hx = max(10, 13) = 13.
                double hz = Math.max(-outline.minZ(), outline.maxZ() + 1);
                return new Wall(arena.centerX(), arena.centerZ(), hx, hz, 73, arena.hexHeight(), arena.hexTint(),
                        outline);
            }
            return new Wall(arena.centerX(), arena.centerZ(), 64.0, 73, arena.hexHeight(),
                    arena.hexTint());
        }

        /**
         * Converts the tournament barrier to a square wall, or returns null when there is none.
         */
        static @Nullable Wall of(TournamentClient.@Nullable Barrier barrier) {
            return barrier == null ? null : new Wall(barrier.centerX(), barrier.centerZ(), barrier.radius(),
                    barrier.baseY(), barrier.height(), barrier.tint());
        }

        /** Distance from (x, z) to the nearest wall. With an outline, a point
         * outside it reads {@link Double#MAX_VALUE}. */
        double distanceToWall(double x, double z) {
            double lx = x - centerX;
            double lz = z - centerZ;
            if (outline != null) {
                return outline.inside(lx, lz) ? outline.nearest(lx, lz)[2] : Double.MAX_VALUE;
            }
            // Box: the nearest of the four walls - the distance down to the closest one.
            return Math.min(Math.min(lx + halfX, halfX - lx), Math.min(lz + halfZ, halfZ - lz));
        }
    }

    /**
     * Game time is wrapped at 72000 ticks, then the partial tick is added and the sum is converted
     * to seconds, so the clock runs from 0 to 3600 s and wraps. For example, tick 72010 with
     * partial 0.5 gives 10.5 / 20 = 0.525 s.
     */
    static double clock(ClientLevel level, float partial) {
        return (level.getGameTime() % 72000L + partial) / 20.0;
    }

    /**
     * Drains the strike queue once per tick, stamping each hit with the tick's clock. When the
     * list is full, the oldest hit is dropped first so the newest strikes always fit the eight
     * slots.
     */
    static void tick(ClientLevel level) {
        double now = clock(level, 0f);
        InnerWorldPayloads.ReceivedStrike strike;
        while ((strike = InnerWorldPayloads.STRIKES.poll()) != null) {
            if (HITS.size() >= MAX_HITS) {
                HITS.removeFirst();
            }
            HITS.add(new Hit(strike.at(), now));
        }
        // Drops hits more than LIFE + 0.5 s old. It also drops hits stamped more than 1 s in the
        // future, which happens after clock() wraps back to 0.
        HITS.removeIf(h -> now - h.start() > LIFE + 0.5 || now < h.start() - 1.0);
    }

    /**
     * Resets only CPU-side state. Nulling fighterLevel forces the next fighters() call to rebuild
     * its cache; GPU resources are left alone.
     */
    static void clear() {
        HITS.clear();
        InnerWorldPayloads.STRIKES.clear();
        FIGHTER_CANDIDATES.clear();
        fighterLevel = null;
    }

    static void afterLevel(RenderLevelStageEvent.AfterLevel event) {
        if (disabled) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        // Footprint selection and fighter gathering both use the camera position from the level
        // render state.
        Vec3 cam = event.getLevelRenderState().cameraRenderState.pos;
        // A grid-copied arena under the camera comes first; otherwise fall back to
        // the tournament, tutorial and summon barriers.
        PlacedArena placed = InnerWorldArenaLocator.at(mc.level, cam.x, cam.z);
        Wall arena = placed != null ? Wall.of(placed) : Wall.of(TournamentClient.barrier());
        if (arena == null) {
            arena = Wall.of(TutorialBarrierPayload.clientView());
        }
        if (arena == null) {
            arena = Wall.of(SummonedArenaPayload.clientView());
        }
        if (arena == null) {
            IDLE.idle(HexBarrierBatch::closeTargets);
            return;
        }
        // The same partial tick is used for the clock and for fighter positions, so rings and
        // bodies line up within a frame.
        float partial = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        double now = clock(mc.level, partial);
        List<Vec3> fighters = fighters(mc, arena, partial);
        boolean hits = false;
        // The wall is drawn only if a hit is still within LIFE. Hits kept only by tick's 0.5 s
        // grace period do not keep it active.
        for (Hit h : HITS) {
            if (now - h.start() <= LIFE) {
                hits = true;
                break;
            }
        }
        // With no fighter near the wall and no live hit, nothing is drawn and the targets may be
        // freed through IDLE.
        if (fighters.isEmpty() && !hits) {
            IDLE.idle(HexBarrierBatch::closeTargets);
            return;
        }
        IDLE.active();

        try {
            draw(mc, event, arena, cam, now, fighters);
        } catch (RuntimeException | LinkageError failure) {
            disabled = true;
            close();
            BleachcraftMod.LOGGER.warn("Inner world hex barrier disabled for this session: {}", failure.toString());
        }
    }

    private static List<Vec3> fighters(Minecraft mc, Wall arena, float partial) {
        // Entities more than 8 blocks from the wall are ignored.
        double near = 8.0;
        double r = arena.radius();
        long tick = mc.level.getGameTime();
        // The candidate list is rebuilt only when the level, the game tick or the wall footprint
        // changes; other frames reuse the sorted list.
        if (fighterLevel != mc.level || fighterTick != tick || fighterCx != arena.centerX()
                || fighterCz != arena.centerZ() || fighterR != r) {
            fighterLevel = mc.level;
            fighterTick = tick;
            fighterCx = arena.centerX();
            fighterCz = arena.centerZ();
            fighterR = r;
            FIGHTER_CANDIDATES.clear();
            // The query box covers the footprint's bounding box, from 5 blocks below the base to 8
            // blocks above the wall top.
            AABB box = new AABB(arena.centerX() - arena.halfX(), arena.baseY() - 5, arena.centerZ() - arena.halfZ(),
                    arena.centerX() + arena.halfX(), arena.baseY() + arena.height() + 8, arena.centerZ() + arena.halfZ());
            for (Entity e : mc.level.getEntitiesOfClass(LivingEntity.class, box,
                    entity -> entity.isAlive() && !entity.isSpectator())) {
                Vec3 p = e.getPosition(partial);
                // only fighters within `near` blocks of the wall count
                if (arena.distanceToWall(p.x, p.z) <= near) {
                    FIGHTER_CANDIDATES.add(e);
                }
            }
            // the local player first, then the rest by distance to the wall
            FIGHTER_CANDIDATES.sort(Comparator.comparingDouble(entity -> entity == mc.player ? -1.0
                    : arena.distanceToWall(entity.getX(), entity.getZ())));
        }
        List<Vec3> out = new ArrayList<>();
        for (Entity e : FIGHTER_CANDIDATES) {
            if (out.size() >= MAX_FIGHTERS) {
                break;
            }
            // The cached list can hold entities removed since it was built in an earlier frame of
            // this tick.
            if (e.isRemoved()) {
                continue;
            }
            // chest-height point
            out.add(e.getPosition(partial).add(0, e.getBbHeight() * 0.65, 0));
        }
        return out;
    }

    private static void draw(Minecraft mc, RenderLevelStageEvent.AfterLevel event, Wall arena, Vec3 cam,
                             double now, List<Vec3> fighters) {
        RenderTarget target = mc.gameRenderer.mainRenderTarget();
        GpuTexture color = target.getColorTexture();
        GpuTextureView colorView = target.getColorTextureView();
        GpuTextureView depthView = target.getDepthTextureView();
        // Only draw into a complete RGBA8 main target.
        if (color == null || colorView == null || depthView == null || color.getFormat() != GpuFormat.RGBA8_UNORM) {
            return;
        }
        GpuBufferSlice projection = RenderSystem.getProjectionMatrixBuffer();
        if (projection == null) {
            return;
        }
        GpuDevice device = RenderSystem.getDevice();
        // Compiles all five pipelines once up front, so a shader fault surfaces as an exception
        // here and disables the batch instead of failing partway through a frame.
        if (!checked) {
            checked = true;
            for (RenderPipeline pipeline : List.of(BASE, GLOW, DOWN, BLUR_PASS, COMPOSITE)) {
                if (!device.precompilePipeline(pipeline).isValid()) {
                    throw new IllegalStateException(
                            "pipeline " + pipeline.getLocation() + " did not compile");
                }
            }
        }
        if (staged == null) {
            staged = new StagedVertexBuffer(() -> "BleachCraft inner world hex barrier", 1024);
        }
        // The wall vertices are appended and uploaded before any pass is recorded. The finally
        // block below ends the staged frame even on the early returns.
        StagedVertexBuffer.Draw drawn = staged.appendDraw(DefaultVertexFormat.PARTICLE, PrimitiveTopology.QUADS);
        writeWalls(staged.getVertexBuilder(drawn), arena, cam);
        staged.upload();

        try {
            StagedVertexBuffer.ExecuteInfo info = staged.getExecuteInfo(drawn);
            if (info == null) {
                return;
            }
            int w = color.getWidth(0);
            int h = color.getHeight(0);
            ensureTargets(device, w, h);
            CommandEncoder encoder = device.createCommandEncoder();

            int tint = arena.tint();
            // Splits the 0xRRGGBB tint into channels. For example, 0x33CCFF gives 51, 204 and 255,
            // which become 0.2, 0.8 and 1.0 below.
            float r = tint >> 16 & 0xFF, g = tint >> 8 & 0xFF, b = tint & 0xFF;
            float radius = BLUR_RADIUS * Math.max(1f, h / 720f);
            try (MemoryStack stack = MemoryStack.stackPush()) {
                // Header order: clock, CELL, REACH and RING_SPEED; ring width, LIFE and wall
                // height; tint; camera position. The fighter and hit slots follow.
                Std140Builder b0 = Std140Builder.onStack(stack, HEX_SIZE)
                        .putVec4((float) now, CELL, REACH, RING_SPEED)
                        .putVec4(RING_WIDTH, LIFE, (float) arena.height(), 0)
                        .putVec4(r / 255, g / 255, b / 255, 1)
                        .putVec4((float) cam.x, (float) cam.y, (float) cam.z, 0);
                for (int i = 0; i < MAX_FIGHTERS; i++) {
                    // Used fighter slots carry w = 1 and empty ones are all zero, so the shader
                    // can tell them apart.
                    if (i < fighters.size()) {
                        Vec3 f = fighters.get(i);
                        b0.putVec4((float) f.x, (float) f.y, (float) f.z, 1);
                    } else {
                        b0.putVec4(0, 0, 0, 0);
                    }
                }
                for (int i = 0; i < MAX_HITS; i++) {
                    if (i < HITS.size()) {
                        Hit hit = HITS.get(i);
                        b0.putVec4((float) hit.at().x, (float) hit.at().y, (float) hit.at().z, (float) hit.start());
                    } else {
                        // Empty hit slots carry a start time of -1, while used slots carry their
                        // real start time in w.
                        b0.putVec4(0, 0, 0, -1);
                    }
                }
                encoder.writeToBuffer(hexUniform.slice(), b0.get());
                if (blurUniformsDirty) {
                for (int l = 0; l < LEVELS; l++) {
                    int lw = levelView[l][0].getWidth(0);
                    int lh = levelView[l][0].getHeight(0);
                    // Level 0 of a 1920x1080 target is 960x540 and the radius there is 1.3 * 1.5 =
                    // 1.95, so the horizontal step is 1.95 / 960, about 0.002 in texture
                    // coordinates.
                    encoder.writeToBuffer(blurUniforms[l][0].slice(),
                            Std140Builder.onStack(stack, BLUR_SIZE).putVec4(radius / lw, 0, 0, 0).get());
                    encoder.writeToBuffer(blurUniforms[l][1].slice(),
                            Std140Builder.onStack(stack, BLUR_SIZE).putVec4(0, radius / lh, 0, 0).get());
                }
                blurUniformsDirty = false;
                }
                encoder.writeToBuffer(bloomUniform.slice(),
                        Std140Builder.onStack(stack, BLOOM_SIZE)
                                .putVec4(BLOOM_STRENGTH, 0.55F, 0.75F, 1).get());
            }

            // The model-view matrix is copied into a new Matrix4f before it is written as this
            // frame's dynamic transform.
            GpuBufferSlice transform = RenderSystem.getDynamicUniforms()
                    .writeTransform(new Matrix4f(event.getModelViewMatrix()));

            // No clear is set, so the walls blend over the existing scene, depth-tested against
            // its depth buffer.
            RenderPassDescriptor base = RenderPassDescriptor.create(() -> "BleachCraft hex barrier")
                    .withColorAttachment(colorView).withDepthAttachment(depthView)
                    .withRenderArea(new RenderPass.RenderArea(0, 0, w, h));
            try (RenderPass pass = encoder.createRenderPass(base)) {
                geometry(pass, BASE, transform, projection, info);
            }
            // The glow target is cleared to transparent black every frame and shares the scene
            // depth, so scene geometry still hides the glow.
            RenderPassDescriptor glowPass = RenderPassDescriptor
                    .create(() -> "BleachCraft hex barrier glow")
                    .withColorAttachment(glowView, Optional.of(new Vector4f(0, 0, 0, 0)))
                    .withDepthAttachment(depthView)
                    .withRenderArea(new RenderPass.RenderArea(0, 0, w, h));
            try (RenderPass pass = encoder.createRenderPass(glowPass)) {
                geometry(pass, GLOW, transform, projection, info);
            }

            // downsample the glow into each pyramid level, then blur it horizontally
            // and vertically twice.
            for (int l = 0; l < LEVELS; l++) {
                // A copy of l, because the lambdas need an effectively final index.
                int lv = l;
                // Level 0 samples the full-size glow; each later level samples the finished result
                // of the level above, halving the resolution again.
                GpuTextureView source = l == 0 ? glowView : levelView[l - 1][0];
                screenPass(encoder, DOWN, levelView[l][0],
                        renderPass -> renderPass.bindTexture("InSampler", source, linear()));
                // Each round blurs [0] horizontally into [1], then [1] vertically back into [0].
                // After two rounds the level's result is in [0], where the next level and the
                // composite read it.
                for (int k = 0; k < 2; k++) {
                    screenPass(encoder, BLUR_PASS, levelView[l][1], renderPass -> {
                        renderPass.bindTexture("InSampler", levelView[lv][0], linear());
                        renderPass.setUniform("ExplodeBlur", blurUniforms[lv][0]);
                    });
                    screenPass(encoder, BLUR_PASS, levelView[l][0], renderPass -> {
                        renderPass.bindTexture("InSampler", levelView[lv][1], linear());
                        renderPass.setUniform("ExplodeBlur", blurUniforms[lv][1]);
                    });
                }
            }

            // the composite reads a copy of the scene while writing the color target.
            SceneColorCopy.copy(encoder, color, colorView, scene, sceneView);
            screenPass(encoder, COMPOSITE, colorView, renderPass -> {
                renderPass.bindTexture("SceneSampler", sceneView,
                        RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST));
                renderPass.bindTexture("Bloom0", levelView[0][0], linear());
                renderPass.bindTexture("Bloom1", levelView[1][0], linear());
                renderPass.bindTexture("Bloom2", levelView[2][0], linear());
                renderPass.setUniform("HexBloom", bloomUniform);
            });
        } finally {
            // endFrame runs whether the frame completed, returned early or threw.
            staged.endFrame();
        }
    }

    /**
     * Outline quads are pushed this many blocks toward the inside so they do not sit exactly on
     * the arena's edge.
     */
    private static final double OUTLINE_INSET = 0.04D;

    /**
     * Emit the wall quads: one per outline segment, slightly inset, or the four
     * sides of an axis-aligned box. Positions are camera-relative.
     */
    private static void writeWalls(VertexConsumer out, Wall arena, Vec3 cam) {
        // Unit corners in the model panel's vertex order; each is scaled to the segment length and
        // the wall height.
        float[][] c = corners();
        double rx = arena.halfX(), rz = arena.halfZ();
        double hgt = arena.height(), baseY = arena.baseY() - cam.y;
        // arena centre, camera-relative
        double cx = arena.centerX() - cam.x, cz = arena.centerZ() - cam.z;
        if (arena.outline() != null) {
            // the outline's winding (sign of its area) decides which side is inward
            double area = 0;
            for (ArenaOutline.Segment segment : arena.outline().segments()) {
                // This is a signed area sum. For the square (0,0), (1,0), (1,1), (0,1) it gives 0
                // + 1 + 1 + 0 = 2 > 0, so in = 1, and the first segment's offset (-dz, dx) = (0,
                // 0.04) points into the square.
                area += segment.x0() * segment.z1() - segment.x1() * segment.z0();
            }
            double in = area > 0 ? 1 : -1;
            for (ArenaOutline.Segment segment : arena.outline().segments()) {
                double len = segment.length();
                double dx = (segment.x1() - segment.x0()) / len;
                double dz = (segment.z1() - segment.z0()) / len;
                // segment direction, carried in uv2.y
                int angle = (int) Math.round(Math.atan2(dz, dx) * 10000.0);
                double ox = cx - dz * OUTLINE_INSET * in, oz = cz + dx * OUTLINE_INSET * in;
                for (float[] cc : c) {
                    // u runs along the segment and v up the wall, both in blocks, so texture scale
                    // stays the same on long and short segments.
                    double u = cc[0] * len, v = cc[1] * hgt;
                    out.addVertex((float) (ox + segment.x0() + dx * u), (float) (baseY + v),
                            (float) (oz + segment.z0() + dz * u)).setUv((float) u, (float) v).setColor(-1).setUv2(4, angle);
                }
            }
            return;
        }
        // per face: the surface point of UV (0,0) and the direction U runs along.
        double[][] faces = {
                {cx - rx, cz - rz, 1, 0},
                {cx + rx, cz + rz, -1, 0},
                {cx + rx, cz - rz, 0, 1},
                {cx - rx, cz + rz, 0, -1}
        };
        // Faces 0 and 1 run along x (length 2 * halfX), faces 2 and 3 along z (length 2 * halfZ),
        // each starting from a box corner. With halfX = 10, face 0 spans cx - 10 to cx + 10 at z =
        // cz - halfZ.
        for (int f = 0; f < 4; f++) {
            double[] face = faces[f];
            double len = f < 2 ? 2 * rx : 2 * rz;
            for (float[] cc : c) {
                double u = cc[0] * len, v = cc[1] * hgt;
                // uv2.x = face index
                out.addVertex((float) (face[0] + face[2] * u), (float) (baseY + v), (float) (face[1] + face[3] * u))
                        .setUv((float) u, (float) v).setColor(-1).setUv2(f, 0);
            }
        }
    }

    /** Unit quad corners, read from the barrier GeckoLib model's panel, or a plain
     * quad when the model has no usable panel. */
    private static float[][] corners() {
        // The cached corners, including the fallback, are returned until reloadModel clears them,
        // so the warnings below are logged at most once per load.
        if (unitCorners != null) {
            return unitCorners;
        }
        float[][] fallback = {{0, 0}, {1, 0}, {1, 1}, {0, 1}};
        try {
            BakedGeoModel model = GeckoLibResources.getBakedModels().getModel(MODEL_ID);
            if (model != null && !model.isMissingno()
                    && model.getBone("panel").orElse(null) instanceof CuboidGeoBone bone
                    && bone.cubes.length > 0) {
                GeoCube cube = bone.cubes[0];
                GeoQuad best = null;
                for (GeoQuad quad : cube.quads()) {
                    // Picks the cube face whose normal points most along Z. That face lies in the
                    // X/Y plane, so its X and Y span the panel's width and height.
                    if (quad != null && (best == null || Math.abs(quad.normalZ()) > Math.abs(best.normalZ()))) {
                        best = quad;
                    }
                }
                if (best != null && best.vertices().length == 4) {
                    float minX = Float.MAX_VALUE;
                    float maxX = -Float.MAX_VALUE;
                    float minY = Float.MAX_VALUE;
                    float maxY = -Float.MAX_VALUE;
                    for (GeoVertex v : best.vertices()) {
                        minX = Math.min(minX, v.posX());
                        maxX = Math.max(maxX, v.posX());
                        minY = Math.min(minY, v.posY());
                        maxY = Math.max(maxY, v.posY());
                    }
                    // A zero-width or zero-height face would divide by zero in the normalisation
                    // below, so it falls back instead.
                    if (maxX > minX && maxY > minY) {
                        float[][] c = new float[4][];
                        for (int i = 0; i < 4; i++) {
                            GeoVertex v = best.vertices()[i];
                            // Maps each vertex into 0..1 while keeping the quad's vertex order.
                            // For example, a panel spanning x from -8 to 8 maps -8 to 0 and 8 to
                            // 1.
                            c[i] = new float[]{(v.posX() - minX) / (maxX - minX), (v.posY() - minY) / (maxY - minY)};
                        }
                        unitCorners = c;
                        return c;
                    }
                }
            }
            // This is reached when the model is missing or has no panel bone, no cube, or no
            // usable four-vertex face; the plain quad is then cached as well.
            BleachcraftMod.LOGGER.warn(
                    "Inner world hex barrier: GeckoLib model {} has no usable panel; using a plain quad", MODEL_ID);
        } catch (RuntimeException | LinkageError failure) {
            BleachcraftMod.LOGGER.warn("Inner world hex barrier: could not read {}: {}", MODEL_ID, failure.toString());
        }
        unitCorners = fallback;
        return fallback;
    }

    /**
     * The next corners() call reads the GeckoLib model again.
     */
    static void reloadModel() {
        unitCorners = null;
    }

    /**
     * Shared by the base and glow passes: binds the pipeline, the default, transform, projection
     * and HexWall uniforms, and the staged buffers, then issues one indexed draw of all wall
     * quads.
     */
    private static void geometry(RenderPass pass, RenderPipeline pipeline, GpuBufferSlice transform,
                                 GpuBufferSlice projection, StagedVertexBuffer.ExecuteInfo info) {
        pass.setPipeline(pipeline);
        RenderSystem.bindDefaultUniforms(pass);
        pass.setUniform("DynamicTransforms", transform);
        pass.setUniform("Projection", projection);
        pass.setUniform("HexWall", hexUniform);
        pass.setVertexBuffer(0, info.vertexBuffer().slice());
        pass.setIndexBuffer(info.indexBuffer(), info.indexType());
        pass.drawIndexed(info.indexCount(), 1, info.firstIndex(), info.baseVertex(), 0);
    }

    /**
     * Records one pass covering the whole output, with no clear and no vertex buffer. It draws
     * three vertices whose positions come from the explode_screen vertex shader, and inputs binds
     * that pass's textures and uniforms.
     */
    private static void screenPass(CommandEncoder encoder, RenderPipeline pipeline, GpuTextureView output,
                                   Consumer<RenderPass> inputs) {
        RenderPassDescriptor descriptor = RenderPassDescriptor.create(() -> "BleachCraft hex barrier bloom")
                .withColorAttachment(output)
                .withRenderArea(new RenderPass.RenderArea(0, 0, output.getWidth(0), output.getHeight(0)));
        try (RenderPass pass = encoder.createRenderPass(descriptor)) {
            pass.setPipeline(pipeline);
            inputs.accept(pass);
            pass.draw(3, 1, 0, 0);
        }
    }

    /**
     * A clamp-to-edge linear sampler, so blur taps near the border do not wrap to the opposite
     * edge.
     */
    private static GpuSampler linear() {
        return RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
    }

    /**
     * glow serves as the sentinel: if it exists, is open and the size matches, every target is
     * assumed current. Otherwise everything is closed and rebuilt, and the blur uniforms are
     * marked for rewriting.
     */
    private static void ensureTargets(GpuDevice device, int w, int h) {
        if (glow != null && !glow.isClosed() && width == w && height == h) {
            return;
        }
        closeTargets();
        blurUniformsDirty = true;
        width = w;
        height = h;
        int usage = 12;
        glow = device.createTexture(() -> "BleachCraft hex barrier glow", usage,
                GpuFormat.RGBA16_FLOAT, w, h, 1, 1);
        glowView = device.createTextureView(glow);
        scene = device.createTexture(() -> "BleachCraft hex barrier scene copy", 13,
                GpuFormat.RGBA8_UNORM, w, h, 1, 1);
        sceneView = device.createTextureView(scene);
        // Each level halves the previous one, with a minimum of 1. For example, 1920x1080 gives
        // 960x540, 480x270 and 240x135.
        for (int l = 0, lw = w, lh = h; l < LEVELS; l++) {
            lw = Math.max(1, lw / 2);
            lh = Math.max(1, lh / 2);
            for (int k = 0; k < 2; k++) {
                level[l][k] = device.createTexture(() -> "BleachCraft hex barrier bloom", usage, GpuFormat.RGBA16_FLOAT, lw, lh, 1, 1);
                levelView[l][k] = device.createTextureView(level[l][k]);
                blurUniforms[l][k] = device.createBuffer(() -> "BleachCraft hex barrier blur", 136, BLUR_SIZE);
            }
        }
        hexUniform = device.createBuffer(() -> "BleachCraft hex barrier", 136, HEX_SIZE);
        bloomUniform = device.createBuffer(() -> "BleachCraft hex barrier bloom", 136, BLOOM_SIZE);
    }

    /**
     * Closes views before the textures they view, then nulls every field and zeroes the size, so
     * the next ensureTargets rebuilds everything. The staged vertex buffer is kept.
     */
    private static void closeTargets() {
        for (GpuTextureView view : new GpuTextureView[]{glowView, sceneView}) {
            if (view != null && !view.isClosed()) {
                view.close();
            }
        }
        for (GpuTexture texture : new GpuTexture[]{glow, scene}) {
            if (texture != null && !texture.isClosed()) {
                texture.close();
            }
        }
        glow = scene = null;
        glowView = sceneView = null;
        for (int l = 0; l < LEVELS; l++) {
            for (int k = 0; k < 2; k++) {
                if (levelView[l][k] != null && !levelView[l][k].isClosed()) {
                    levelView[l][k].close();
                }
                if (level[l][k] != null && !level[l][k].isClosed()) {
                    level[l][k].close();
                }
                if (blurUniforms[l][k] != null && !blurUniforms[l][k].isClosed()) {
                    blurUniforms[l][k].close();
                }
                levelView[l][k] = null;
                level[l][k] = null;
                blurUniforms[l][k] = null;
            }
        }
        for (GpuBuffer buffer : new GpuBuffer[]{hexUniform, bloomUniform}) {
            if (buffer != null && !buffer.isClosed()) {
                buffer.close();
            }
        }
        hexUniform = bloomUniform = null;
        width = height = 0;
    }

    /**
     * Frees nothing directly; it only asks the lifecycle client for a release.
     */
    static void close() {
        StaticGpuResourceLifecycleClient.requestRelease();
    }

    /**
     * Unlike closeTargets, each resource is handed to the lifecycle with its close callback
     * instead of being closed here, and the staged vertex buffer is included. Views are retired
     * before textures. Clearing checked and setting blurUniformsDirty make the next draw
     * precompile and rewrite the blur uniforms again.
     */
    static void releaseGpuResources(StaticGpuResourceLifecycle resources) {
        if (glowView != null) {
            GpuTextureView owned = glowView;
            resources.retire(owned, "Hex Barrier glow view", owned::close);
            glowView = null;
        }
        if (sceneView != null) {
            GpuTextureView owned = sceneView;
            resources.retire(owned, "Hex Barrier scene view", owned::close);
            sceneView = null;
        }
        for (int l = 0; l < LEVELS; l++) {
            for (int k = 0; k < 2; k++) {
                if (levelView[l][k] != null) {
                    GpuTextureView owned = levelView[l][k];
                    resources.retire(owned, "Hex Barrier bloom view", owned::close);
                    levelView[l][k] = null;
                }
            }
        }
        if (glow != null) {
            GpuTexture owned = glow;
            resources.retire(owned, "Hex Barrier glow texture", owned::close);
            glow = null;
        }
        if (scene != null) {
            GpuTexture owned = scene;
            resources.retire(owned, "Hex Barrier scene texture", owned::close);
            scene = null;
        }
        for (int l = 0; l < LEVELS; l++) {
            for (int k = 0; k < 2; k++) {
                if (level[l][k] != null) {
                    GpuTexture owned = level[l][k];
                    resources.retire(owned, "Hex Barrier bloom texture", owned::close);
                    level[l][k] = null;
                }
                if (blurUniforms[l][k] != null) {
                    GpuBuffer owned = blurUniforms[l][k];
                    resources.retire(owned, "Hex Barrier blur uniform", owned::close);
                    blurUniforms[l][k] = null;
                }
            }
        }
        if (hexUniform != null) {
            GpuBuffer owned = hexUniform;
            resources.retire(owned, "Hex Barrier hexUniform buffer", owned::close);
            hexUniform = null;
        }
        if (bloomUniform != null) {
            GpuBuffer owned = bloomUniform;
            resources.retire(owned, "Hex Barrier bloomUniform buffer", owned::close);
            bloomUniform = null;
        }
        if (staged != null) {
            StagedVertexBuffer owned = staged;
            resources.retire(owned, "Hex Barrier staged geometry", owned::close);
            staged = null;
        }
        width = height = 0;
        checked = false;
        IDLE.active();
        blurUniformsDirty = true;
    }

    /**
     * Builds a wall pipeline. The base variant blends with ONE, ONE_MINUS_SRC_ALPHA onto the RGBA8
     * scene; the glow variant adds into the RGBA16_FLOAT glow target. Culling is off so both sides
     * of each quad are drawn.
     */
    private static RenderPipeline wall(String name, boolean glowPass) {
        RenderPipeline.Builder b = RenderPipeline.builder()
                .withLocation(id("pipeline/" + name))
                .withVertexShader(id("core/inner_world_hexwall"))
                .withFragmentShader(id("core/inner_world_hexwall"))
                .withBindGroupLayout(BindGroupLayouts.MATRICES_PROJECTION)
                .withBindGroupLayout(HEX)
                // depth-tested against the scene, without writing depth
                .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
                .withVertexBinding(0, DefaultVertexFormat.PARTICLE)
                .withPrimitiveTopology(PrimitiveTopology.QUADS)
                .withCull(false);
        if (glowPass) {
            b.withShaderDefine("GLOW").withColorTargetState(
                    new ColorTargetState(Optional.of(BlendFunction.ADDITIVE), GpuFormat.RGBA16_FLOAT, 15));
        } else {
            b.withColorTargetState(new ColorTargetState(Optional.of(new BlendFunction(
                    BlendFactor.ONE, BlendFactor.ONE_MINUS_SRC_ALPHA)), GpuFormat.RGBA8_UNORM, 7));
        }
        return b.build();
    }

    /**
     * Builds a screen pass pipeline with no blending and no depth state, so each pass replaces its
     * output with the fragment result.
     */
    private static RenderPipeline screen(String name, String fragment, BindGroupLayout layout, GpuFormat format) {
        return RenderPipeline.builder()
                .withLocation(id("pipeline/" + name))
                .withVertexShader(id("core/explode_screen"))
                .withFragmentShader(id("core/" + fragment))
                .withBindGroupLayout(layout)
                .withColorTargetState(new ColorTargetState(Optional.empty(), format, 15))
                .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
                .withCull(false)
                .build();
    }

    /**
     * Every shader and pipeline location used here is in the bleachcraft namespace.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("bleachcraft", path);
    }
}
