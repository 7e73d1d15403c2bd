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
import net.mcreator.bleachcraft.client.seat.TournamentClient;
import net.mcreator.bleachcraft.world.inner.InnerWorldArenaLocator;
import net.mcreator.bleachcraft.world.inner.InnerWorldPayloads;
import net.mcreator.bleachcraft.world.inner.PlacedArena;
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
 * The inner world arena barrier: four honeycomb walls standing around a square arena, drawn while
 * fighters are near a wall or a strike is still flaring, with a bloom pass over the glowing cells.
 *
 * Wall geometry is written relative to the camera each frame and staged in a StagedVertexBuffer.
 */
final class HexBarrierBatch {

    // Wall shader parameters.
    static final float CELL = 1.25f;
    static final float REACH = 6.5f;
    static final float RING_SPEED = 9.0f;
    static final float RING_WIDTH = 1.2f;

    /** How long a strike keeps flaring. */
    static final float LIFE = 2.2f;

    /** Bloom strength, and the base blur radius in texels. */
    static final float BLOOM_STRENGTH = 0.60f;
    static final float BLUR_RADIUS = 1.3f;

    static final Identifier MODEL_ID = Identifier.fromNamespaceAndPath("bleachcraft", "inner_world_hex_wall");

    /** Most fighters and strikes the wall shader takes. */
    private static final int MAX_FIGHTERS = 4;
    private static final int MAX_HITS = 8;
    /** Bloom levels, each half the size of the one before. */
    private static final int LEVELS = 3;

    /** Uniform block for the wall shader. */
    private static final BindGroupLayout HEX = BindGroupLayout.builder().withUniform("HexWall", UniformType.UNIFORM_BUFFER).build();
    /** Layouts for the bloom screen passes. */
    private static final BindGroupLayout SCREEN_IN = BindGroupLayout.builder().withSampler("InSampler").build();
    private static final BindGroupLayout BLUR = BindGroupLayout.builder().withSampler("InSampler").withUniform("ExplodeBlur", UniformType.UNIFORM_BUFFER).build();
    private static final BindGroupLayout COMPOSITE_LAYOUT = BindGroupLayout.builder().withSampler("SceneSampler")
            .withSampler("Bloom0").withSampler("Bloom1").withSampler("Bloom2")
            .withUniform("HexBloom", UniformType.UNIFORM_BUFFER).build();

    // Pipelines
    private static final RenderPipeline BASE = wall("inner_world_hexwall_base", false);
    private static final RenderPipeline GLOW = wall("inner_world_hexwall_glow", true);
    private static final RenderPipeline DOWN = screen("inner_world_hex_down", "explode_bloom_down", SCREEN_IN, GpuFormat.RGBA16_FLOAT);
    private static final RenderPipeline BLUR_PASS = screen("inner_world_hex_blur", "explode_bloom_blur", BLUR, GpuFormat.RGBA16_FLOAT);
    private static final RenderPipeline COMPOSITE = screen("inner_world_hex_composite", "inner_world_hex_composite", COMPOSITE_LAYOUT, GpuFormat.RGBA8_UNORM);

    // Uniform block sizes
    private static final int HEX_SIZE;
    private static final int BLUR_SIZE = new Std140SizeCalculator().putVec4().get();
    private static final int BLOOM_SIZE = new Std140SizeCalculator().putVec4().get();


    // State
    private static final List<Hit> HITS = new ArrayList<>();
    /** Set after a rendering failure; the barrier then stays off for the rest of the session. */
    private static boolean disabled;
    /** Whether the pipelines have been checked to compile. */
    private static boolean checked;
    private static final IdleTargetFree IDLE = new IdleTargetFree();
    private static boolean blurUniformsDirty = true;

    /**
     * Living entities near a wall, nearest first with the local player leading, and the key they
     * were gathered for. Gathered again only when the game tick or the arena changes.
     */
    private static ClientLevel fighterLevel;
    private static long fighterTick = Long.MIN_VALUE;
    private static double fighterCx;
    private static double fighterCz;
    private static double fighterR;
    private static final List<Entity> FIGHTER_CANDIDATES = new ArrayList<>();
    /** Unit-square corners of the model's panel quad, cached until the model is reloaded. */
    private static float[][] unitCorners;
    /** Staged vertex memory for the wall quads; created once, rewritten per frame. */
    private static StagedVertexBuffer staged;


    /** Bloom targets for the current window size. */
    private static int width, height;
    private static GpuTexture glow;
    private static GpuTexture scene;
    private static GpuTextureView glowView;
    private static GpuTextureView sceneView;

    /** Two ping-pong textures per bloom level, with their views and blur uniforms. */
    private static final GpuTexture[][] level = new GpuTexture[LEVELS][2];
    private static final GpuTextureView[][] levelView = new GpuTextureView[LEVELS][2];
    private static final GpuBuffer[][] blurUniforms = new GpuBuffer[LEVELS][2];
    private static GpuBuffer hexUniform;
    private static GpuBuffer bloomUniform;

    private HexBarrierBatch() {
    }

    static {
        // Sixteen vec4s in all: four header vectors matching the first four putVec4 calls in draw,
        // then one per fighter slot and one per hit slot. The 12 must stay equal to MAX_FIGHTERS +
        // MAX_HITS, and the order must match what draw writes, or the block size and the written
        // data disagree.
        Std140SizeCalculator calc = new Std140SizeCalculator().putVec4().putVec4().putVec4().putVec4();
        for (int i = 0; i < 12; i++) {
            calc.putVec4(); // fighters[4], then hits[8]
        }
        HEX_SIZE = calc.get();
    }

    /** A strike the wall flares around, and when it arrived. */
    private record Hit(Vec3 at, double start) {
    }

    /**
     * The wall being drawn, built either from the world's placed arena or from a live tournament barrier.
     */
    record Wall(double centerX, double centerZ, double radius, double baseY, double height, int tint) {

        /** The placed arena's wall, with a fixed radius and base height. */
        static Wall of(PlacedArena arena) {
            // A placed arena always uses radius 64 and base Y 73; only its height and tint come
            // from the arena.
            return new Wall(arena.centerX(), arena.centerZ(), 64.0,
                    73.0, arena.hexHeight(), arena.hexTint());
        }

        /** The tournament wall, or null if there is none. */
        static @Nullable Wall of(TournamentClient.@Nullable Barrier b) {
            return b == null ? null
                    : new Wall(b.centerX(), b.centerZ(), b.radius(), b.baseY(), b.height(), b.tint());
        }

        /** Distance from a point to the nearest side of the square; negative outside it. */
        double distanceToWall(double x, double z) {
            double lx = x - centerX, lz = z - centerZ;
            // For example, with a center at 0, radius 64 and the point (60, 0), the result is
            // min(124, 4, 64, 64) = 4 blocks from the +X wall.
            return Math.min(Math.min(lx + radius, radius - lx), Math.min(lz + radius, radius - lz));
        }
    }

    /** Seconds of game time, wrapped every 72000 ticks. */
    static double clock(ClientLevel level, float partial) {
        // The wrap keeps the value small enough for the float casts in draw to stay precise. For
        // example, tick 72010 with partial 0.5 gives (10 + 0.5) / 20 = 0.525 seconds. After a
        // wrap, hits stamped before it look like they start in the future.
        return (level.getGameTime() % 72_000L + partial) / 20.0;
    }

    /** Takes in strikes sent by the server and drops expired ones. */
    static void tick(ClientLevel level) {
        double now = clock(level, 0);
        InnerWorldPayloads.ReceivedStrike strike;
        while ((strike = InnerWorldPayloads.STRIKES.poll()) != null) {
            // Drops the oldest hit when the list is full, so it never holds more than the MAX_HITS
            // uniform slots.
            if (HITS.size() >= MAX_HITS) {
                HITS.remove(0);
            }
            HITS.add(new Hit(strike.at(), now));
        }
        // Hits are kept half a second past LIFE. A hit whose start lies more than a second ahead
        // of now can only come from the clock wrapping, so it is dropped too.
        HITS.removeIf(h -> now - h.start() > LIFE + 0.5 || now < h.start() - 1);
    }

    /** Forgets all strikes and cached fighters. */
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
        Vec3 cam = event.getLevelRenderState().cameraRenderState.pos;
        // The placed arena takes the wall; otherwise the tournament's, or nothing drawn.
        PlacedArena placed = InnerWorldArenaLocator.at(mc.level, cam.x, cam.z);
        Wall arena = placed != null ? Wall.of(placed) : Wall.of(TournamentClient.barrier());
        if (arena == null) {
            // Going without an arena counts as idle; IdleTargetFree decides when closeTargets
            // actually runs.
            IDLE.idle(HexBarrierBatch::closeTargets);
            return;
        }

        float partial = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        double now = clock(mc.level, partial);
        List<Vec3> fighters = fighters(mc, arena, partial);
        boolean active = !fighters.isEmpty();
        for (Hit h : HITS) {
            // Only hits still inside LIFE keep the wall active, even though the list keeps them
            // for half a second longer.
            if (now - h.start() <= LIFE) {
                active = true;
                break;
            }
        }
        if (!active) {
            IDLE.idle(HexBarrierBatch::closeTargets);
            return;
        }
        IDLE.active();

        try {
            draw(mc, event, arena, cam, now, fighters);
        } catch (RuntimeException | LinkageError rendering) {
            // Any rendering failure turns the barrier off for the rest of the session.
            disabled = true;
            // Releases the staged vertex buffer as well as the targets, since the barrier is not
            // drawn again this session.
            close();
            BleachcraftMod.LOGGER.warn("Inner world hex barrier disabled for this session: {}", String.valueOf(rendering.toString()));
        }
    }

    /**
     * Up to four points, at about chest height, for the fighters nearest the wall, the local
     * player first.
     */
    private static List<Vec3> fighters(Minecraft mc, Wall arena, float partial) {
        double near = REACH + 1.5;
        double r = arena.radius();
        long tick = mc.level.getGameTime();
        // Same tick and same arena: the cached candidates are reused, but positions are
        // interpolated again with this frame's partial, so fighters still move smoothly between
        // ticks. Entities removed since the gather are skipped.
        if (fighterLevel == mc.level && fighterTick == tick
                && fighterCx == arena.centerX() && fighterCz == arena.centerZ() && fighterR == r) {
            List<Vec3> out = new ArrayList<>();
            for (Entity e : FIGHTER_CANDIDATES) {
                if (out.size() >= MAX_FIGHTERS) {
                    break;
                }
                if (e.isRemoved()) {
                    continue;
                }
                out.add(e.getPosition(partial).add(0, e.getBbHeight() * 0.65, 0));
            }
            return out;
        }
        fighterLevel = mc.level;
        fighterTick = tick;
        fighterCx = arena.centerX();
        fighterCz = arena.centerZ();
        fighterR = r;
        FIGHTER_CANDIDATES.clear();

        // The search box covers the arena square, from 5 below the wall base to 8 above its top.
        AABB box = new AABB(arena.centerX() - r, arena.baseY() - 5, arena.centerZ() - r,
                arena.centerX() + r, arena.baseY() + arena.height() + 8, arena.centerZ() + r);
        for (Entity e : mc.level.getEntitiesOfClass(LivingEntity.class, box,
                entity -> entity.isAlive() && !entity.isSpectator())) {
            Vec3 p = e.getPosition(partial);
            if (arena.distanceToWall(p.x, p.z) <= near) {
                FIGHTER_CANDIDATES.add(e);
            }
        }
        // The local player's key of -1 puts it ahead of everyone inside the square, whose
        // distances are not negative. The order uses tick positions, not interpolated ones.
        FIGHTER_CANDIDATES.sort(Comparator.comparingDouble(entity -> entity == mc.player
                ? -1 : arena.distanceToWall(entity.getX(), entity.getZ())));
        List<Vec3> out = new ArrayList<>();
        for (Entity e : FIGHTER_CANDIDATES) {
            if (out.size() >= MAX_FIGHTERS) {
                break;
            }
            if (e.isRemoved()) {
                continue;
            }
            out.add(e.getPosition(partial).add(0, e.getBbHeight() * 0.65, 0));
        }
        return out;
    }

    private static void draw(Minecraft mc, RenderLevelStageEvent.AfterLevel event, Wall arena, Vec3 cam, double now,
                             List<Vec3> fighters) {
        RenderTarget target = mc.gameRenderer.mainRenderTarget();
        GpuTexture color = target.getColorTexture();
        GpuTextureView colorView = target.getColorTextureView();
        GpuTextureView depthView = target.getDepthTextureView();
        // The composite pipeline writes RGBA8_UNORM and the scene copy is created in that format,
        // so any other main target format is left undrawn.
        if (color == null || colorView == null || depthView == null || color.getFormat() != GpuFormat.RGBA8_UNORM) {
            return;
        }
        GpuBufferSlice projection = RenderSystem.getProjectionMatrixBuffer();
        if (projection == null) {
            return;
        }
        GpuDevice device = RenderSystem.getDevice();

        if (!checked) {
            // Set before the check, so a failed compile throws only once. afterLevel then catches
            // it and disables the barrier.
            checked = true;
            for (RenderPipeline pipeline : List.of(BASE, GLOW, DOWN, BLUR_PASS, COMPOSITE)) {
                if (!device.precompilePipeline(pipeline).isValid()) {
                    throw new IllegalStateException("pipeline " + pipeline.getLocation() + " did not compile");
                }
            }
        }
        // Created on first draw and kept across frames; only close drops it.
        if (staged == null) {
            staged = new StagedVertexBuffer(() -> "BleachCraft inner world hex barrier", 1024);
        }
        // Stage this frame's wall quads.
        StagedVertexBuffer.Draw drawn = staged.appendDraw(DefaultVertexFormat.PARTICLE, PrimitiveTopology.QUADS);
        writeWalls(staged.getVertexBuilder(drawn), arena, cam);
        // The quads must be uploaded before the execute info is read. endFrame runs in the finally
        // block, so it also runs on the early return below.
        staged.upload();
        try {
            StagedVertexBuffer.ExecuteInfo info = staged.getExecuteInfo(drawn);
            if (info == null) {
                return;
            }

            int w = color.getWidth(0), h = color.getHeight(0);
            ensureTargets(device, w, h);
            CommandEncoder encoder = device.createCommandEncoder();

            int tint = arena.tint();
            // Blur radius in texels, scaled up for frames taller than 720 pixels.
            float radius = BLUR_RADIUS * Math.max(1f, h / 720f);
            try (MemoryStack stack = MemoryStack.stackPush()) {
                Std140Builder b = Std140Builder.onStack(stack, HEX_SIZE)
                        .putVec4((float) now, CELL, REACH, RING_SPEED)
                        .putVec4(RING_WIDTH, LIFE, (float) arena.height(), 0)
                        .putVec4(((tint >> 16) & 0xFF) / 255f, ((tint >> 8) & 0xFF) / 255f, (tint & 0xFF) / 255f, 1)
                        .putVec4((float) cam.x, (float) cam.y, (float) cam.z, 0);
                // Empty fighter slots get w = 0 and empty hit slots get w = -1; live fighters have
                // w = 1 and live hits have w = their start time.
                for (int i = 0; i < MAX_FIGHTERS; i++) {
                    if (i < fighters.size()) {
                        Vec3 f = fighters.get(i);
                        b.putVec4((float) f.x, (float) f.y, (float) f.z, 1);
                    } else {
                        b.putVec4(0, 0, 0, 0);
                    }
                }
                for (int i = 0; i < MAX_HITS; i++) {
                    if (i < HITS.size()) {
                        Hit hit = HITS.get(i);
                        b.putVec4((float) hit.at().x, (float) hit.at().y, (float) hit.at().z, (float) hit.start());
                    } else {
                        b.putVec4(0, 0, 0, -1);
                    }
                }
                encoder.writeToBuffer(hexUniform.slice(), b.get());
                // The blur uniforms depend on the level sizes and on radius, which comes from
                // h. Both change only when ensureTargets rebuilds, and the rebuild sets this flag
                // again.
                if (blurUniformsDirty) {
                    for (int l = 0; l < LEVELS; l++) {
                        // Dividing the texel radius by the level size turns it into UV units. For
                        // example, 1.3 / 960 for a level 960 wide. Slot 0 holds the horizontal
                        // step and slot 1 the vertical one.
                        int lw = levelView[l][0].getWidth(0), lh = levelView[l][0].getHeight(0);
                        encoder.writeToBuffer(blurUniforms[l][0].slice(),
                                Std140Builder.onStack(stack, BLUR_SIZE).putVec4(radius / lw, 0, 0, 0).get());
                        encoder.writeToBuffer(blurUniforms[l][1].slice(),
                                Std140Builder.onStack(stack, BLUR_SIZE).putVec4(0, radius / lh, 0, 0).get());
                    }
                    blurUniformsDirty = false;
                }
                encoder.writeToBuffer(bloomUniform.slice(),
                        Std140Builder.onStack(stack, BLOOM_SIZE).putVec4(BLOOM_STRENGTH, 0.55f, 0.75f, 1).get());
            }
            GpuBufferSlice transform = RenderSystem.getDynamicUniforms()
                    .writeTransform(new Matrix4f(event.getModelViewMatrix()));

            // Solid wall into the main target.
            RenderPassDescriptor base = RenderPassDescriptor.create(() -> "BleachCraft hex barrier")
                    .withColorAttachment(colorView)
                    .withDepthAttachment(depthView)
                    .withRenderArea(new RenderPass.RenderArea(0, 0, w, h));
            // The solid wall goes into the main target first. The glow pass then reuses the same
            // vertices and depth, so both passes cover the same pixels.
            try (RenderPass pass = encoder.createRenderPass(base)) {
                geometry(pass, BASE, transform, projection, info);
            }

            // Glowing cells into their own HDR target, cleared each frame, to feed the bloom.
            RenderPassDescriptor glowPass = RenderPassDescriptor.create(() -> "BleachCraft hex barrier glow")
                    .withColorAttachment(glowView, Optional.of(new Vector4f(0, 0, 0, 0)))
                    .withDepthAttachment(depthView)
                    .withRenderArea(new RenderPass.RenderArea(0, 0, w, h));
            try (RenderPass pass = encoder.createRenderPass(glowPass)) {
                geometry(pass, GLOW, transform, projection, info);
            }

            // Downsample into each bloom level, then blur it twice, ping-ponging between its two textures.
            for (int l = 0; l < LEVELS; l++) {
                int lv = l;
                // Level 0 reads the full-size glow. Each later level reads the blurred result of
                // the level before it, which ends up in texture 0.
                GpuTextureView source = l == 0 ? glowView : levelView[l - 1][0];
                screenPass(encoder, DOWN, levelView[l][0], renderPass ->
                        renderPass.bindTexture("InSampler", source, linear()));
                // Each round blurs horizontally from 0 into 1, then vertically from 1 back into 0.
                // After both rounds the result is in texture 0, which the next level and the
                // composite read.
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

            // Copy the scene, then composite it with the bloom levels back into the main target.
            encoder.copyTextureToTexture(color, scene, 0, 0, 0, 0, 0, w, h);
            screenPass(encoder, COMPOSITE, colorView, renderPass -> {
                renderPass.bindTexture("SceneSampler", sceneView,
                        RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST));
                renderPass.bindTexture("Bloom0", levelView[0][0], linear());
                renderPass.bindTexture("Bloom1", levelView[1][0], linear());
                renderPass.bindTexture("Bloom2", levelView[2][0], linear());
                renderPass.setUniform("HexBloom", bloomUniform);
            });
        } finally {
            staged.endFrame();
        }
    }

    /**
     * The four vertical walls around the arena square, each the panel's corners stretched over the
     * wall's length and height, relative to the camera. The face index goes into the second UV.
     */
    private static void writeWalls(VertexConsumer out, Wall arena, Vec3 cam) {
        float[][] corners = corners();
        double r = arena.radius(), len = 2.0 * r;
        double hgt = arena.height(), baseY = arena.baseY() - cam.y;
        double cx = arena.centerX() - cam.x, cz = arena.centerZ() - cam.z;
        // Each face: starting corner (x, z), then the direction along the wall (x, z).
        double[][] faces = {
                {cx - r, cz - r, 1, 0},
                {cx + r, cz + r, -1, 0},
                {cx + r, cz - r, 0, 1},
                {cx - r, cz + r, 0, -1}};
        for (int f = 0; f < faces.length; f++) {
            double[] face = faces[f];
            for (float[] c : corners) {
                // u runs from 0 to 2r along the wall, and ht from 0 to the height, in blocks. For
                // example, radius 64 gives u up to 128. The UV stays in world units, so the cell
                // size does not stretch with the wall.
                double u = c[0] * len, ht = c[1] * hgt;
                out.addVertex((float) (face[0] + face[2] * u), (float) (baseY + ht),
                                (float) (face[1] + face[3] * u))
                        .setUv((float) u, (float) ht)
                        .setColor(-1)
                        .setUv2(f, 0);
            }
        }
    }

    /**
     * The panel quad from the GeckoLib model, the one facing most along Z, normalised to the unit
     * square. Falls back to a plain unit quad if the model is missing or unusable. Cached until
     * reloadModel.
     */
    private static float[][] corners() {
        if (unitCorners != null) {
            return unitCorners;
        }
        float[][] fallback = {{0, 0}, {1, 0}, {1, 1}, {0, 1}};
        try {
            BakedGeoModel model = GeckoLibResources.getBakedModels().getModel(MODEL_ID);
            if (model == null || model.isMissingno()
                    || !(model.getBone("panel").orElse(null) instanceof CuboidGeoBone bone)
                    || bone.cubes.length == 0) {
                BleachcraftMod.LOGGER.warn("Inner world hex barrier: GeckoLib model {} has no usable panel; using a plain quad", MODEL_ID);
                return unitCorners = fallback;
            }
            GeoCube cube = bone.cubes[0];
            GeoQuad best = null;
            for (GeoQuad quad : cube.quads()) {
                if (quad == null) {
                    continue;
                }
                // Keeps the quad whose normal points most along Z; on a tie the earlier quad
                // stays.
                if (best == null || Math.abs(quad.normalZ()) > Math.abs(best.normalZ())) {
                    best = quad;
                }
            }
            if (best == null || best.vertices().length != 4) {
                BleachcraftMod.LOGGER.warn("Inner world hex barrier: GeckoLib model {} has no usable panel; using a plain quad", MODEL_ID);
                return unitCorners = fallback;
            }
            float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
            for (GeoVertex v : best.vertices()) {
                minX = Math.min(minX, v.posX());
                maxX = Math.max(maxX, v.posX());
                minY = Math.min(minY, v.posY());
                maxY = Math.max(maxY, v.posY());
            }
            // A flat or empty extent would divide by zero below, so it falls back to the plain
            // quad.
            if (!(maxX > minX && maxY > minY)) {
                BleachcraftMod.LOGGER.warn("Inner world hex barrier: GeckoLib model {} has no usable panel; using a plain quad", MODEL_ID);
                return unitCorners = fallback;
            }
            float[][] c = new float[4][];
            for (int i = 0; i < 4; i++) {
                GeoVertex v = best.vertices()[i];
                // For example, a panel spanning x from -8 to 8 maps those ends to 0 and 1. Vertex
                // order is kept as the model gives it.
                c[i] = new float[]{(v.posX() - minX) / (maxX - minX), (v.posY() - minY) / (maxY - minY)};
            }
            return unitCorners = c;
        } catch (RuntimeException | LinkageError baking) {
            BleachcraftMod.LOGGER.warn("Inner world hex barrier: could not read {}: {}", MODEL_ID, String.valueOf(baking.toString()));
            return unitCorners = fallback;
        }
    }

    /** Drops the cached corners so the model is read again on the next frame. */
    static void reloadModel() {
        unitCorners = null;
    }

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

    private static void screenPass(CommandEncoder encoder, RenderPipeline pipeline, GpuTextureView output,
                                   Consumer<RenderPass> inputs) {
        RenderPassDescriptor descriptor = RenderPassDescriptor.create(() -> "BleachCraft hex barrier bloom")
                .withColorAttachment(output)
                .withRenderArea(new RenderPass.RenderArea(0, 0, output.getWidth(0), output.getHeight(0)));
        try (RenderPass pass = encoder.createRenderPass(descriptor)) {
            pass.setPipeline(pipeline);
            inputs.accept(pass);
            // Three vertices with no vertex buffer bound; the screen pipelines use TRIANGLES
            // topology.
            pass.draw(3, 1, 0, 0);
        }
    }

    private static GpuSampler linear() {
        return RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
    }

    /** The bloom targets and uniform buffers for the current frame size; rebuilt only when it
     * changes. Each bloom level is half the size of the one before. */
    private static void ensureTargets(GpuDevice device, int w, int h) {
        // Also rebuilds if the glow texture has been closed, for example by closeTargets after
        // going idle.
        if (glow != null && !glow.isClosed() && width == w && height == h) {
            return;
        }
        closeTargets();
        // New level sizes mean the blur step uniforms must be written again.
        blurUniformsDirty = true;
        width = w;
        height = h;

        int usage = 12; // render attachment and texture binding
        glow = device.createTexture(() -> "BleachCraft hex barrier glow", usage, GpuFormat.RGBA16_FLOAT, w, h, 1, 1);
        glowView = device.createTextureView(glow);
        scene = device.createTexture(() -> "BleachCraft hex barrier scene copy",
                5, GpuFormat.RGBA8_UNORM, w, h, 1, 1); // copy destination and texture binding
        sceneView = device.createTextureView(scene);

        int lw = w, lh = h;
        for (int l = 0; l < LEVELS; l++) {
            // For example, 1920x1080 gives levels of 960x540, 480x270 and 240x135. The max of 1
            // keeps tiny windows from producing zero-sized textures.
            lw = Math.max(1, lw / 2);
            lh = Math.max(1, lh / 2);
            for (int k = 0; k < 2; k++) {
                level[l][k] = device.createTexture(() -> "BleachCraft hex barrier bloom", usage,
                        GpuFormat.RGBA16_FLOAT, lw, lh, 1, 1);
                levelView[l][k] = device.createTextureView(level[l][k]);
                blurUniforms[l][k] = device.createBuffer(() -> "BleachCraft hex barrier blur",
                        136, BLUR_SIZE); // uniform and copy destination
            }
        }
        hexUniform = device.createBuffer(() -> "BleachCraft hex barrier", 136, HEX_SIZE);
        bloomUniform = device.createBuffer(() -> "BleachCraft hex barrier bloom", 136, BLOOM_SIZE);
    }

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
        scene = glow = null;
        sceneView = glowView = null;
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
        bloomUniform = hexUniform = null;
        // Zeroing the size, with glow set to null, makes the next ensureTargets rebuild
        // everything.
        width = height = 0;
    }

    /** Releases all GPU resources, including the staged vertex buffer. */
    static void close() {
        closeTargets();
        if (staged != null) {
            staged.close();
            staged = null;
        }
    }

    private static RenderPipeline wall(String name, boolean glowPass) {
        RenderPipeline.Builder builder = RenderPipeline.builder()
                .withLocation(id("pipeline/" + name))
                .withVertexShader(id("core/inner_world_hexwall"))
                .withFragmentShader(id("core/inner_world_hexwall"))
                .withBindGroupLayout(BindGroupLayouts.MATRICES_PROJECTION)
                .withBindGroupLayout(HEX)
                // Depth-tested against the scene, without writing depth.
                .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
                .withVertexBinding(0, DefaultVertexFormat.PARTICLE)
                .withPrimitiveTopology(PrimitiveTopology.QUADS)
                .withCull(false);
        if (glowPass) {
            // Additive blending lets overlapping glowing cells add up in the HDR target.
            builder.withShaderDefine("GLOW").withColorTargetState(new ColorTargetState(
                    Optional.of(BlendFunction.ADDITIVE), GpuFormat.RGBA16_FLOAT, 15));
        } else {
            builder.withColorTargetState(new ColorTargetState(
                    Optional.of(new BlendFunction(BlendFactor.ONE, BlendFactor.ONE_MINUS_SRC_ALPHA)),
                    GpuFormat.RGBA8_UNORM, 7));
        }
        return builder.build();
    }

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

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("bleachcraft", path);
    }
}
