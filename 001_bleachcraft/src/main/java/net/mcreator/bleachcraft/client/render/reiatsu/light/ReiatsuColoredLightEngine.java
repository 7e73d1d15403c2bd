/*
 * Each client tick, gathers colored light emitters and turns them into a per-block colored
 * radiance field by a shortest-path flood through recorded block states. Emitters are reiatsu bows
 * that are held, dropped, framed or displayed, spirit arrows, registered point-light providers,
 * and capsules that rendering submitted during the last completed frame. The field is published as
 * an immutable snapshot in an atomic reference that samplers read without locking, and every block
 * whose packed color changed marks its surrounding sections dirty. Rendering must call
 * submitRendered during a frame and endFrame when the frame ends; only then does the tick see
 * those sources. A cache keeps the source field until the source list or any recorded block read
 * changes, and nearby submarine lights are layered over it again on each tick.
 */
package net.mcreator.bleachcraft.client.render.reiatsu.light;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMaps;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuDebugState;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuLightAnchor;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuLightSource;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuMaterialState;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuProfileSnapshot;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderContext;
import net.mcreator.bleachcraft.client.vfx.SubmarineSpotlightGeometry;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.data.reiatsu.ReiatsuColor;
import net.mcreator.bleachcraft.entity.SpiritArrowEntity;
import net.mcreator.bleachcraft.entity.SubmarineEntity;
import net.mcreator.bleachcraft.item.SpiritBowItem;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.SlotAccess;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.lighting.LightEngine;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.joml.Matrix4fc;
import org.joml.Vector3f;

/**
 * Builds a colored block-light field from discovered and rendered emitters each
 * tick. World reads are recorded so the field is rebuilt only when the sources
 * or the read blocks change; blocks in unloaded chunks stop light.
 */
public final class ReiatsuColoredLightEngine {
    /**
     * A point emitter from a provider; discoverSources turns it into a zero-length capsule with
     * radius CAPSULE_STEP, and its key takes part in emitter-key merging like any other source
     * key.
     */
    public record PointLight(Vec3 position, float red, float green, float blue,
                             float intensity, float radius, String key) {
    }

    /**
     * Called once per tick per registered provider, and only while the light debug feature is
     * enabled; each accepted light is appended to that tick's source list.
     */
    public interface PointLightProvider {
        void collect(ClientLevel level, Consumer<PointLight> consumer);
    }

    /**
     * Cap in blocks on a source's light radius; the Source constructor, propagate and
     * continuousCosts all clamp to it, which bounds how far one flood can spread.
     */
    private static final int MAX_RADIUS = 12;
    /**
     * Upper bound on a capsule's own thickness, applied to rendered, discovered and provider
     * sources alike.
     */
    private static final float MAX_SOURCE_RADIUS = 4.0F;
    /**
     * Transformed capsules longer than this many blocks collapse to a point at the fallback
     * anchor, so one bad pose cannot seed a long streak of light.
     */
    private static final double MAX_RENDERED_SOURCE_LENGTH = 16.0D;
    /**
     * Spacing in blocks between points sampled along a capsule, and the default thickness for
     * point sources and for non-finite radii.
     */
    private static final double CAPSULE_STEP = 0.125D;
    /**
     * Guards FRAME_RENDER_SOURCES and the swap that replaces renderedSources.
     */
    private static final Object RENDER_SOURCE_LOCK = new Object();
    /**
     * The published field; sample, fieldSnapshot and radianceSnapshot read it lock-free, while
     * only the tick-side methods replace it.
     */
    private static final AtomicReference<FieldSnapshot> FIELD =
            new AtomicReference<>(FieldSnapshot.EMPTY);
    /**
     * Collects the current frame's rendered sources; it is touched only while holding
     * RENDER_SOURCE_LOCK.
     */
    private static final List<Source> FRAME_RENDER_SOURCES = new ArrayList<>();
    /**
     * Immutable copy of the last completed frame's sources; update reads it without the lock,
     * which the volatile write in endFrame makes visible.
     */
    private static volatile List<Source> renderedSources = List.of();

    /**
     * The level the current field belongs to; a different level in update throws away every cached
     * and published value.
     */
    private static ClientLevel activeLevel;
    /**
     * The packed map that was published last; publish diffs the next map against it to find which
     * sections to dirty.
     */
    private static Map<Long, ReiatsuPackedLight.Rgb> activeField = Map.of();
    private static final SourceFieldCache SOURCE_FIELD = new SourceFieldCache();
    /**
     * A copy-on-write list, so registration that happens while a tick iterates over the providers
     * does not disturb that iteration.
     */
    private static final List<PointLightProvider> PROVIDERS = new CopyOnWriteArrayList<>();

    private ReiatsuColoredLightEngine() {
    }

    /**
     * Null providers and ones that are already registered (by equals) are ignored, so a provider
     * is asked at most once per tick.
     */
    public static void addPointLightProvider(PointLightProvider provider) {
        if (provider != null && !PROVIDERS.contains(provider)) {
            PROVIDERS.add(provider);
        }
    }

    /**
     * With no level loaded there is nothing to mark dirty, so all state is dropped without
     * touching sections.
     */
    public static void onClientTick(ClientTickEvent.Post event) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            clearWithoutDirtying();
            return;
        }
        update(level);
    }

    /**
     * Called by rendering for each lit material drawn in world space. It rejects GUI drawing,
     * missing or non-world anchors, and profiles with customization off, light off, or a
     * non-positive intensity or radius. The accepted capsule is buffered for the current frame and
     * reaches the field only after endFrame and the next tick.
     */
    public static void submitRendered(ReiatsuMaterialState material,
                                      ReiatsuRenderContext context,
                                      ReiatsuLightSource source,
                                      ReiatsuLightAnchor anchor,
                                      Matrix4fc pose) {
        if (material == null || context == ReiatsuRenderContext.GUI || anchor == null || !anchor.worldSpace()) {
            return;
        }
        ReiatsuProfileSnapshot profile = material.profile();
        if (!material.descriptor().consumerRole().profileCustomizationEnabled()
                || !profile.visualLightEnabled()
                || profile.visualLightIntensity() <= 0.0F
                || profile.visualLightRadius() <= 0.0F) {
            return;
        }
        // A missing source uses ReiatsuLightSource.origin(), so radiusScale and the capsule
        // endpoints are always readable below.
        ReiatsuLightSource finiteSource = source == null ? ReiatsuLightSource.origin() : source;
        float radiusScale = finiteSource.radiusScale();
        // The anchor's world position is the fallback when the pose cannot be applied or when the
        // resulting capsule is unusable.
        Vec3 fallback = new Vec3(anchor.x(), anchor.y(), anchor.z());
        SourceGeometry geometry =
                transformSource(finiteSource, pose, cameraPosition(), fallback);
        // Light reach is the profile radius times the source's radiusScale; for example radius 6
        // and scale 0.5 give 3, and the Source constructor later clamps the result to [0, 12].
        Source light = new Source(
                geometry.start(), geometry.end(), geometry.radius(),
                material.red(), material.green(), material.blue(),
                profile.visualLightIntensity(), profile.visualLightRadius() * radiusScale,
                anchor.emitterKey());
        synchronized (RENDER_SOURCE_LOCK) {
            FRAME_RENDER_SOURCES.add(light);
        }
    }

    /**
     * Converts one render-local emitter capsule into camera-relative world
     * coordinates. The returned values are finite and clamped to the simulation
     * limits; invalid input or overlong capsules collapse to a point at the
     * fallback anchor.
     */
    static SourceGeometry transformSource(ReiatsuLightSource source, Matrix4fc pose,
                                          Vec3 cameraPosition, Vec3 fallback) {
        // A non-finite fallback falls back further, to the world origin, so the returned geometry
        // is always finite.
        Vec3 safeFallback = finite(fallback) ? fallback : Vec3.ZERO;
        // Without a camera position, the render-local coordinates cannot be placed in the world,
        // so the source becomes a point at the fallback with an unscaled thickness.
        if (source == null || pose == null || !finite(cameraPosition)) {
            return SourceGeometry.point(safeFallback, sourceRadius(source, 1.0F));
        }
        Vector3f startVector = new Vector3f(source.startX(), source.startY(), source.startZ());
        Vector3f endVector = new Vector3f(source.endX(), source.endY(), source.endZ());
        // The pose maps render-local coordinates to camera-relative offsets; adding the camera
        // position afterwards yields world coordinates.
        pose.transformPosition(startVector);
        pose.transformPosition(endVector);
        Vec3 start = cameraPosition.add(startVector.x(), startVector.y(), startVector.z());
        Vec3 end = cameraPosition.add(endVector.x(), endVector.y(), endVector.z());
        // For example, a capsule whose ends land 20 blocks apart exceeds the 16-block limit and
        // collapses to a point at the fallback.
        if (!finite(start) || !finite(end) || start.distanceTo(end) > MAX_RENDERED_SOURCE_LENGTH) {
            return SourceGeometry.point(safeFallback, sourceRadius(source, 1.0F));
        }
        // Thickness follows the pose's largest axis scale; for example, thickness 0.2 under a pose
        // scaled by 3 becomes 0.6, which is still under the 4-block cap.
        return new SourceGeometry(
                start, end, sourceRadius(source, maxBasisScale(pose)));
    }

    /**
     * Returns null before the renderer or its camera is ready. transformSource then collapses
     * sources to their anchors, and addSubmarineSpotlights does nothing.
     */
    private static Vec3 cameraPosition() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.gameRenderer == null) {
            return null;
        }
        Camera camera = minecraft.gameRenderer.mainCamera();
        return camera != null && camera.isInitialized() ? camera.position() : null;
    }

    /**
     * Takes the length of each transformed unit axis; transformDirection ignores translation, so
     * only rotation and scale count. A uniform scale of 2 with any rotation yields 2, while
     * near-zero or NaN scales fall back to 1.
     */
    private static float maxBasisScale(Matrix4fc pose) {
        Vector3f x = new Vector3f(1.0F, 0.0F, 0.0F);
        Vector3f y = new Vector3f(0.0F, 1.0F, 0.0F);
        Vector3f z = new Vector3f(0.0F, 0.0F, 1.0F);
        pose.transformDirection(x);
        pose.transformDirection(y);
        pose.transformDirection(z);
        float scale = Math.max(x.length(), Math.max(y.length(), z.length()));
        return Float.isFinite(scale) && scale > 0.0001F ? scale : 1.0F;
    }

    /**
     * The thickness is clamped to [0.001, 4], and a non-finite product becomes 0.125; for example,
     * 0.5 times a scale of 10 gives 5, which is clamped to 4.
     */
    private static float sourceRadius(ReiatsuLightSource source, float scale) {
        float radius = source == null ? (float) CAPSULE_STEP : source.sourceRadius() * scale;
        return Float.isFinite(radius)
                ? Math.clamp(radius, 0.001F, MAX_SOURCE_RADIUS)
                : (float) CAPSULE_STEP;
    }

    /**
     * A null vector counts as not finite, so callers use this single check for both absence and
     * NaN or infinite values.
     */
    private static boolean finite(Vec3 value) {
        return value != null
                && Double.isFinite(value.x)
                && Double.isFinite(value.y)
                && Double.isFinite(value.z);
    }

    /**
     * Publishes the frame's submissions as one immutable list and starts the next frame empty. A
     * tick that runs between frames therefore always sees the latest complete frame rather than a
     * partial one.
     */
    public static void endFrame() {
        synchronized (RENDER_SOURCE_LOCK) {
            renderedSources = List.copyOf(FRAME_RENDER_SOURCES);
            FRAME_RENDER_SOURCES.clear();
        }
    }

    /**
     * If the current level shows a non-empty field, that field is replaced by EMPTY through
     * publish so the lit sections get dirtied and redrawn dark. Otherwise the state is dropped
     * quietly; in both cases the cache and render submissions are discarded.
     */
    public static void reset() {
        SOURCE_FIELD.clear();
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || level != activeLevel || activeField.isEmpty()) {
            clearWithoutDirtying();
        } else {
            publish(level, FieldSnapshot.EMPTY);
        }
        synchronized (RENDER_SOURCE_LOCK) {
            FRAME_RENDER_SOURCES.clear();
            renderedSources = List.of();
        }
    }

    /**
     * Returns the immutable packed map of the published snapshot, keyed by BlockPos.asLong;
     * positions that are absent are unlit.
     */
    public static Map<Long, ReiatsuPackedLight.Rgb> fieldSnapshot() {
        return FIELD.get().packed();
    }

    /**
     * The unquantized radiance behind the packed map; it can hold positions whose packed color
     * rounds to black.
     */
    public static Map<Long, Radiance> radianceSnapshot() {
        return FIELD.get().radiance();
    }

    /**
     * Null positions and positions without light both return BLACK.
     */
    public static ReiatsuPackedLight.Rgb sample(BlockPos pos) {
        if (pos == null) {
            return ReiatsuPackedLight.Rgb.BLACK;
        }
        return FIELD.get().at(pos.asLong());
    }

    /**
     * Trilinearly samples the packed field, treating block centers as the
     * sample points.
     */
    public static ReiatsuPackedLight.Rgb sample(Vec3 position) {
        if (position == null
                || !Double.isFinite(position.x)
                || !Double.isFinite(position.y)
                || !Double.isFinite(position.z)) {
            return ReiatsuPackedLight.Rgb.BLACK;
        }
        FieldSnapshot field = FIELD.get();
        // An empty field answers BLACK at once instead of making eight lookups.
        if (field.packedEmpty()) {
            return ReiatsuPackedLight.Rgb.BLACK;
        }
        // Shifting by half a block puts block centers on the integer lattice; for example, x =
        // 10.75 becomes 10.25, so x0 = 10 with weight 0.25 toward block 11.
        double sampleX = position.x - 0.5D;
        double sampleY = position.y - 0.5D;
        double sampleZ = position.z - 0.5D;
        int x0 = (int) Math.floor(sampleX);
        int y0 = (int) Math.floor(sampleY);
        int z0 = (int) Math.floor(sampleZ);
        float x = (float) (sampleX - x0);
        float y = (float) (sampleY - y0);
        float z = (float) (sampleZ - z0);

        ReiatsuPackedLight.Rgb c000 = field.at(BlockPos.asLong(x0, y0, z0));
        ReiatsuPackedLight.Rgb c100 = field.at(BlockPos.asLong(x0 + 1, y0, z0));
        ReiatsuPackedLight.Rgb c010 = field.at(BlockPos.asLong(x0, y0 + 1, z0));
        ReiatsuPackedLight.Rgb c110 = field.at(BlockPos.asLong(x0 + 1, y0 + 1, z0));
        ReiatsuPackedLight.Rgb c001 = field.at(BlockPos.asLong(x0, y0, z0 + 1));
        ReiatsuPackedLight.Rgb c101 = field.at(BlockPos.asLong(x0 + 1, y0, z0 + 1));
        ReiatsuPackedLight.Rgb c011 = field.at(BlockPos.asLong(x0, y0 + 1, z0 + 1));
        ReiatsuPackedLight.Rgb c111 = field.at(BlockPos.asLong(x0 + 1, y0 + 1, z0 + 1));

        float red = trilinear(c000.red(), c100.red(), c010.red(), c110.red(),
                c001.red(), c101.red(), c011.red(), c111.red(), x, y, z);
        float green = trilinear(c000.green(), c100.green(), c010.green(), c110.green(),
                c001.green(), c101.green(), c011.green(), c111.green(), x, y, z);
        float blue = trilinear(c000.blue(), c100.blue(), c010.blue(), c110.blue(),
                c001.blue(), c101.blue(), c011.blue(), c111.blue(), x, y, z);
        // The interpolated channels are on the packed 0..15 scale and are rounded back to integer
        // levels.
        return new ReiatsuPackedLight.Rgb(Math.round(red), Math.round(green), Math.round(blue));
    }

    /**
     * Maps intensity to 1 - e^-i with i clamped to at most 4, so brightness saturates: 1 gives
     * about 0.632 and 4 about 0.982. Non-finite or non-positive intensities give 0.
     */
    static float intensityResponse(float intensity) {
        if (!Float.isFinite(intensity) || intensity <= 0.0F) {
            return 0.0F;
        }
        return (float) (1.0D - Math.exp(-Math.clamp(intensity, 0.0F, 4.0F)));
    }

    /**
     * Converts the integer-cost radiance to a 0..15 level. For color 1, intensity 1, radius 4 and
     * path cost 2: falloff is 1 - 2/5 = 0.6, and 0.632 × 0.6 × 15 ≈ 5.69 rounds to 6.
     */
    static int attenuatedChannel(float color, float intensity, float radius, int pathCost) {
        return Math.clamp(Math.round(attenuatedRadiance(color, intensity, radius, pathCost) * 15.0F), 0, 15);
    }

    /**
     * Costs above the radius give 0, but a cost equal to the radius still keeps a falloff of
     * 1/(radius + 1) rather than zero.
     */
    static float attenuatedRadiance(float color, float intensity, float radius, int pathCost) {
        if (!Float.isFinite(color) || !Float.isFinite(radius)
                || radius <= 0.0F || pathCost < 0 || pathCost > radius) {
            return 0.0F;
        }
        float falloff = 1.0F - pathCost / (radius + 1.0F);
        return Math.clamp(color, 0.0F, 1.0F) * intensityResponse(intensity) * falloff;
    }

    private static void update(ClientLevel level) {
        // On a level switch the old level's sections are not dirtied; only the cache, the field
        // and any pending render submissions are discarded.
        if (activeLevel != level) {
            activeLevel = level;
            SOURCE_FIELD.clear();
            activeField = Map.of();
            FIELD.set(FieldSnapshot.EMPTY);
            synchronized (RENDER_SOURCE_LOCK) {
                FRAME_RENDER_SOURCES.clear();
                renderedSources = List.of();
            }
        }

        List<Source> sources = new ArrayList<>();
        Vec3 camera = cameraPosition();
        List<SubmarineEntity> submarines = new ArrayList<>();
        // The light debug feature gates all emitters; while it is off the source list stays empty,
        // but submarines are still collected and lit.
        boolean light = ReiatsuDebugState.snapshot().enabled(ReiatsuDebugState.Feature.LIGHT);
        List<Source> discovered = discoverSources(level, light, camera, submarines);
        if (light) {
            // Rendered sources are merged only when the feature is on, so disabled light also
            // ignores render submissions.
            sources.addAll(mergeSources(discovered, renderedSources));
        }

        FieldSnapshot next = buildField(level, sources, camera, submarines);
        FieldSnapshot current = FIELD.get();
        // The same instance comes back when the cached source field is reused without submarines,
        // so there is nothing to publish.
        if (next == current) return;
        if (next.equals(current)) {
            // An equal snapshot is not republished; without submarine lights the
            // cache keeps the current instance so later ticks return it directly.
            if (submarines.isEmpty()) {
                SOURCE_FIELD.adoptSnapshot(current);
            }
            return;
        }
        // Only a field that actually differs reaches publish, which both swaps the snapshot and
        // dirties the changed sections.
        publish(level, next);
    }

    /**
     * Prefers the current frame's rendered light over the discovered source
     * when both carry the same emitter key. Rendered sources without a key are
     * kept unchanged because they cannot be paired with a discovered emitter.
     */
    private static List<Source> mergeSources(List<Source> discovered, List<Source> rendered) {
        // With nothing rendered, the discovered list itself is returned, keeping its order for the
        // cache comparison.
        if (rendered.isEmpty()) return discovered;
        // If a key is submitted twice, the later put replaces the value but keeps the first
        // position, so the last submission for a key wins.
        Map<String, Source> keyedRendered = new LinkedHashMap<>();
        List<Source> unkeyedRendered = new ArrayList<>();
        for (Source source : rendered) {
            if (source.emitterKey().isEmpty()) {
                unkeyedRendered.add(source);
            } else {
                keyedRendered.put(source.emitterKey(), source);
            }
        }
        // The merged order is: surviving discovered sources, keyed rendered sources, then unkeyed
        // ones. Keeping it stable matters because the cache compares source lists with
        // order-sensitive equals.
        List<Source> merged = new ArrayList<>(discovered.size() + keyedRendered.size() + unkeyedRendered.size());
        for (Source source : discovered) {
            if (source.emitterKey().isEmpty()
                    || !keyedRendered.containsKey(source.emitterKey())) {
                merged.add(source);
            }
        }
        merged.addAll(keyedRendered.values());
        merged.addAll(unkeyedRendered);
        return merged;
    }

    private static List<Source> discoverSources(ClientLevel level, boolean emitters,
                                                Vec3 camera, List<SubmarineEntity> submarines) {
        List<Source> sources = new ArrayList<>();
        if (emitters) {
            // Only players who hold a reiatsu bow in either hand contribute; the light sits at 62%
            // of the bounding box height, which is about 1.12 blocks above the feet for a player
            // 1.8 tall.
            for (AbstractClientPlayer player : level.players()) {
                ItemStack main = player.getMainHandItem();
                ItemStack off = player.getOffhandItem();
                boolean mainBow = reiatsuBow(main);
                boolean offBow = reiatsuBow(off);
                if (!mainBow && !offBow) continue;
                Vec3 anchor = player.position().add(0.0D, player.getBbHeight() * 0.62D, 0.0D);
                if (mainBow) {
                    // The main hand is keyed by the player's main arm side and the offhand by the
                    // opposite side, so each hand's key stays stable across ticks.
                    addBowSource(level, sources, main, anchor, player,
                            heldBowKey(player, player.getMainArm()));
                }
                // Each held bow becomes an independent source.
                if (offBow) {
                    addBowSource(level, sources, off, anchor, player,
                            heldBowKey(player, player.getMainArm().getOpposite()));
                }
            }
        }
        // Entities are scanned even when emitters are off, because submarine lights do not depend
        // on the debug feature.
        for (Entity entity : level.entitiesForRendering()) {
            if (entity.isRemoved()) continue;
            if (entity instanceof SubmarineEntity submarine) {
                // A submarine qualifies only with a known camera, its lights enabled, while
                // visible and within 48 blocks (a squared distance of 2304 or less).
                if (camera != null && submarine.lightsEnabled() && !entity.isInvisible()
                        && entity.distanceToSqr(camera) <= 48.0D * 48.0D) submarines.add(submarine);
                continue;
            }
            if (!emitters) continue;
            if (entity instanceof ItemEntity itemEntity) {
                ItemStack stack = itemEntity.getItem();
                if (reiatsuBow(stack)) {
                    addBowSource(
                            level, sources, stack, itemEntity.position().add(0.0D, 0.25D, 0.0D), null,
                            entityKey("spirit_bow", itemEntity));
                }
                continue;
            }
            if (entity instanceof ItemFrame itemFrame) {
                ItemStack stack = itemFrame.getItem();
                if (reiatsuBow(stack)) {
                    addBowSource(level, sources, stack, itemFrame.position(), null,
                            entityKey("spirit_bow", itemFrame));
                }
                continue;
            }
            if (entity instanceof Display.ItemDisplay itemDisplay) {
                // Display items are discovered through the stack in their slot.
                SlotAccess slot = itemDisplay.getSlot(0);
                if (slot != null) {
                    ItemStack stack = slot.get();
                    if (reiatsuBow(stack)) {
                        addBowSource(level, sources, stack, itemDisplay.position(), null,
                                entityKey("spirit_bow", itemDisplay));
                    }
                }
                continue;
            }
            if (entity instanceof SpiritArrowEntity arrow) {
                addArrowSource(level, sources, arrow);
            }
        }
        // With emitters off, providers are not asked, and the list holds no sources.
        if (!emitters) return sources;
        for (PointLightProvider provider : PROVIDERS) {
            // Provider lights become zero-length capsules with a thickness of 0.125.
            provider.collect(level, light -> sources.add(new Source(
                    light.position(), light.position(), (float) CAPSULE_STEP, light.red(), light.green(),
                    light.blue(), light.intensity(), light.radius(), light.key())));
        }
        return sources;
    }

    /**
     * A stack counts only when it is non-empty, is a SpiritBowItem, and its variant uses the
     * reiatsu material.
     */
    private static boolean reiatsuBow(ItemStack stack) {
        return stack != null && !stack.isEmpty()
                && stack.getItem() instanceof SpiritBowItem bow
                && bow.variant().usesReiatsuMaterial();
    }

    private static void addBowSource(ClientLevel level, List<Source> sources, ItemStack stack,
                                     Vec3 position, AbstractClientPlayer directOwner,
                                     String emitterKey) {
        // The same checks as reiatsuBow are repeated, so any caller can pass an arbitrary stack.
        if (stack == null || stack.isEmpty()
                || !(stack.getItem() instanceof SpiritBowItem bow)
                || !bow.variant().usesReiatsuMaterial()) {
            return;
        }
        ReiatsuProfileSnapshot profile;
        if (directOwner != null) {
            // A held bow always takes the holder's live appearance, not anything stored on the
            // stack.
            profile = ReiatsuProfileSnapshot.capture(AppearanceVariables.get(directOwner));
        } else {
            // Without a holder, use the stored owner's live profile when that
            // player is tracked, otherwise the profile stored on the stack.
            java.util.UUID ownerId = SpiritBowItem.ownerId(stack).orElse(null);
            // Only an owner who is present in this client level is used; otherwise the stored
            // profile applies, and if the stack stores none, capture(null) is used.
            Player trackedOwner = ownerId == null ? null
                    : level.getPlayerByUUID(ownerId);
            profile = trackedOwner == null
                    ? SpiritBowItem.storedProfile(stack)
                    .map(ReiatsuProfileSnapshot::fromVisualProfile)
                    .orElseGet(() -> ReiatsuProfileSnapshot.capture(null))
                    : ReiatsuProfileSnapshot.capture(AppearanceVariables.get(trackedOwner));
        }
        addProfileSource(sources, position, profile, emitterKey);
    }

    /**
     * Uses the owner's live profile when the owner is tracked; otherwise the
     * arrow falls back to its synced bloom color.
     */
    private static void addArrowSource(ClientLevel level, List<Source> sources,
                                       SpiritArrowEntity arrow) {
        java.util.UUID ownerId = arrow.getOwnerUuid();
        // Arrow light is keyed by the arrow's UUID, so it stays one source while the arrow flies.
        Player owner = ownerId == null ? null : level.getPlayerByUUID(ownerId);
        ReiatsuProfileSnapshot profile = owner == null
                ? ReiatsuProfileSnapshot.parityColor(arrow.getBloomColor())
                : ReiatsuProfileSnapshot.capture(AppearanceVariables.get(owner));
        addProfileSource(sources, arrow.position(), profile, entityKey("spirit_arrow", arrow));
    }

    private static void addProfileSource(List<Source> sources, Vec3 position,
                                         ReiatsuProfileSnapshot profile, String emitterKey) {
        // Disabled profiles and profiles with a non-positive intensity or radius add no source.
        if (profile == null || !profile.visualLightEnabled()
                || profile.visualLightIntensity() <= 0.0F || profile.visualLightRadius() <= 0.0F) {
            return;
        }
        // Each primary channel is pushed toward 1 by the glowWhite factor; for example, primary
        // (0.2, 0.4, 1.0) with factor 0.5 gives (0.6, 0.7, 1.0).
        float white = ReiatsuColor.glowWhite(
                profile.primaryR(), profile.primaryG(), profile.primaryB());
        sources.add(new Source(position, position, (float) CAPSULE_STEP,
                profile.primaryR() + (1.0F - profile.primaryR()) * white,
                profile.primaryG() + (1.0F - profile.primaryG()) * white,
                profile.primaryB() + (1.0F - profile.primaryB()) * white,
                profile.visualLightIntensity(), profile.visualLightRadius(), emitterKey));
    }

    private static String heldBowKey(AbstractClientPlayer player, HumanoidArm arm) {
        // The key has the form spirit_bow/<uuid>/<arm name>, so the two hands of one player never
        // share a key.
        return entityKey("spirit_bow", player) + '/' + arm.getSerializedName();
    }

    private static String entityKey(String kind, Entity entity) {
        // The key is built from the kind and the entity UUID, which stay the same across ticks;
        // this keeps an unchanged scene's source list equal and the cache valid.
        return kind + '/' + entity.getUUID();
    }

    private static FieldSnapshot buildField(ClientLevel level, List<Source> sources,
                                            Vec3 camera, List<SubmarineEntity> submarines) {
        // The field is rebuilt only when the level or source list differs or a recorded block read
        // has changed; the fresh RecordedWorld logs every block the flood touches for the next
        // check.
        if (!SOURCE_FIELD.matches(level, sources)) {
            FieldBuilder field = new FieldBuilder();
            RecordedWorld world = new RecordedWorld(level);
            for (Source source : sources) propagate(world, source, field);
            // Storing the result also clears the cached snapshot, which snapshot() rebuilds lazily
            // on demand.
            SOURCE_FIELD.store(level, sources, world, field.takeRadiance());
        }
        // Without submarines, the cached snapshot instance is returned, which lets update detect
        // that nothing changed by identity.
        if (submarines.isEmpty()) return SOURCE_FIELD.snapshot();

        // Submarine lights are layered over the cached source field, keeping
        // the strongest radiance per block.
        FieldBuilder field = new FieldBuilder(SOURCE_FIELD.radiance);
        addSubmarineSpotlights(level, field, camera, submarines);
        return field.snapshot();
    }

    private static void addSubmarineSpotlights(ClientLevel level,
                                               FieldBuilder field, Vec3 camera,
                                               List<SubmarineEntity> nearby) {
        if (camera == null) return;
        // Only the four nearest qualifying submarines are lit, nearest first; the sort reorders
        // the caller's list in place.
        nearby.sort(Comparator.comparingDouble(entity -> entity.distanceToSqr(camera)));
        for (SubmarineEntity submarine
                : nearby.subList(0, Math.min(4, nearby.size()))) {
            float yaw = submarine.poseYaw(1.0F);
            float pitch = submarine.visualPitch(1.0F);
            float bank = submarine.visualBank(1.0F);
            // A point receives interior light only if its chunk is loaded and a collider ray from
            // the given origin to it either misses or first hits the receiving block itself;
            // fluids are ignored and the submarine is passed as the ray's entity.
            SubmarineInteriorLight.build(
                    submarine.position(), yaw, pitch, bank, (from, point) -> {
                        BlockPos receiver = BlockPos.containing(point);
                        if (!level.hasChunkAt(receiver)) return false;
                        BlockHitResult hit = level.clip(new ClipContext(
                                from, point, ClipContext.Block.COLLIDER,
                                ClipContext.Fluid.NONE, submarine));
                        return hit.getType() == HitResult.Type.MISS
                                || hit.getBlockPos().equals(receiver);
                    }).forEach(field::merge);
            for (SubmarineSpotlightGeometry.Lamp lamp
                    : SubmarineSpotlightGeometry.LIGHTS) {
                Vec3 direction = lamp.direction(yaw, pitch, bank);
                Vec3 origin = lamp.origin(submarine.position(), yaw, pitch, bank);
                // Each lamp cone applies the same visibility test as the interior light, but casts
                // its rays from the lamp origin.
                SubmarineSpotlightField.build(
                        origin, direction, lamp.range(),
                        lamp.halfAngleDegrees(), lamp.lensRadius(), lamp.color(),
                        point -> {
                            BlockPos receiver = BlockPos.containing(point);
                            if (!level.hasChunkAt(receiver)) return false;
                            BlockHitResult hit = level.clip(new ClipContext(
                                    origin, point, ClipContext.Block.COLLIDER,
                                    ClipContext.Fluid.NONE, submarine));
                            return hit.getType() == HitResult.Type.MISS
                                    || hit.getBlockPos().equals(receiver);
                        }).forEach(field::merge);
            }
        }
    }

    private static void propagate(RecordedWorld world, Source source, FieldBuilder field) {
        // The radius is clamped again so that a cap of 12 blocks holds even for values built
        // outside the Source constructor.
        float radius = Math.clamp(source.radius, 0.0F, (float) MAX_RADIUS);
        if (radius <= 0.0F || intensityResponse(source.intensity) <= 0.0F) return;
        Map<Long, Double> costs = continuousCosts(
                source.start, source.end, source.sourceRadius, radius, world);
        costs.forEach((position, distance) -> {
            // Path cost within the source radius counts as zero distance; only
            // the part beyond it decays.
            double outsideSource = Math.max(0.0D, distance - source.sourceRadius);
            // For example, with thickness 0.5, a path cost of 2.5 leaves 2.0 outside the source,
            // and with radius 6 the falloff is 1 - 2/7 ≈ 0.714.
            float red = continuousRadiance(source.red, source.intensity, radius, outsideSource);
            float green = continuousRadiance(source.green, source.intensity, radius, outsideSource);
            float blue = continuousRadiance(source.blue, source.intensity, radius, outsideSource);
            field.merge(position, new Radiance(red, green, blue));
        });
    }

    /**
     * This is the fractional-distance form of attenuatedRadiance; the falloff is floored at zero,
     * so with radius 6, any distance of 7 or more gives 0.
     */
    static float continuousRadiance(float color, float intensity, float radius, double distance) {
        if (!Float.isFinite(color) || !Float.isFinite(radius)
                || radius <= 0.0F || !Double.isFinite(distance) || distance < 0.0D) {
            return 0.0F;
        }
        float falloff = (float) Math.max(0.0D, 1.0D - distance / (radius + 1.0D));
        return Math.clamp(color, 0.0F, 1.0F) * intensityResponse(intensity) * falloff;
    }

    /**
     * Shortest-path search seeded from points sampled along the source segment
     * into the eight surrounding blocks. Each seed costs its Manhattan offset
     * from the sample plus any obstruction on the way in; the result maps every
     * reached block to its lowest cost below radius + 1 + source radius.
     */
    static Map<Long, Double> continuousCosts(Vec3 start, Vec3 end, float sourceRadius,
                                             float radius, LightAccess access) {
        if (!finite(start) || !finite(end) || !Float.isFinite(radius) || radius <= 0.0F) return Map.of();
        // Costs stay below the reach plus one plus the thickness; for example, radius 6 and
        // thickness 0.5 give a limit of 7.5, which matches the distance at which
        // continuousRadiance reaches zero after propagate subtracts the thickness.
        double limit = Math.min(radius, MAX_RADIUS) + 1.0D
                + (Float.isFinite(sourceRadius) ? Math.clamp(sourceRadius, 0.0F, MAX_SOURCE_RADIUS) : 0.0F);
        PriorityQueue<PropagationNode> queue = new PriorityQueue<>(
                Comparator.comparingDouble(PropagationNode::cost));
        Map<Long, Double> bestCost = new HashMap<>();
        Vec3 delta = end.subtract(start);
        // For example, a capsule one block long gives 8 steps and 9 samples; a point source gives
        // 1 step whose two samples coincide.
        int steps = Math.max(1, (int) Math.ceil(delta.length() / CAPSULE_STEP));
        for (int step = 0; step <= steps; step++) {
            Vec3 point = start.add(delta.scale((double) step / steps));
            BlockPos containing = BlockPos.containing(point);
            // Samples inside opaque blocks or in unloaded chunks seed nothing, so light never
            // starts from inside a wall.
            if (!access.open(containing)) continue;
            // These are the eight blocks whose centers surround the sample; for example, x = 10.2
            // gives x0 = 9, which covers the centers at 9.5 and 10.5, and the containing block is
            // always one of them.
            int x0 = (int) Math.floor(point.x - 0.5D);
            int y0 = (int) Math.floor(point.y - 0.5D);
            int z0 = (int) Math.floor(point.z - 0.5D);
            for (int x = x0; x <= x0 + 1; x++) {
                for (int y = y0; y <= y0 + 1; y++) {
                    for (int z = z0; z <= z0 + 1; z++) {
                        BlockPos seed = new BlockPos(x, y, z);
                        if (!access.open(seed)) continue;
                        double obstruction = injectionPenalty(containing, seed, access);
                        // The seed cost is the Manhattan distance from the sample to the block's
                        // center plus any obstruction; for example, a sample at x = 10.2 is 0.3
                        // from the center of block 10 on that axis.
                        double cost = Math.abs(point.x - x - 0.5D)
                                + Math.abs(point.y - y - 0.5D)
                                + Math.abs(point.z - z - 0.5D) + obstruction;
                        offerCost(seed, cost, limit, bestCost, queue);
                    }
                }
            }
        }
        while (!queue.isEmpty()) {
            PropagationNode node = queue.remove();
            // Entries that a cheaper offer has since superseded are skipped, which lets the queue
            // keep duplicates rather than update entries in place.
            if (node.cost > bestCost.get(node.pos.asLong())) continue;
            for (Direction direction : Direction.values()) {
                int stepCost = access.stepCost(node.pos, direction);
                // A step cost of 16 or more means the neighbour is blocked, either opaque or
                // unloaded.
                if (stepCost >= 16) continue;
                offerCost(node.pos.relative(direction),
                        node.cost + Math.max(1, stepCost), limit, bestCost, queue);
            }
        }
        return bestCost;
    }

    /** Extra dampening along the cheapest Manhattan path to {@code target}; infinite when blocked. */
    private static double injectionPenalty(BlockPos from, BlockPos target, LightAccess access) {
        // The recursion only moves to neighbours closer to the target in Manhattan distance, and
        // seeds lie at most three steps from the containing block, so it always ends.
        if (from.equals(target)) return 0.0D;
        double best = Double.POSITIVE_INFINITY;
        for (Direction direction : Direction.values()) {
            BlockPos next = from.relative(direction);
            if (next.distManhattan(target) >= from.distManhattan(target)) continue;
            int cost = access.stepCost(from, direction);
            // The first unit of each step is free and only the dampening beyond it counts; if no
            // route is open the result stays infinite, and offerCost then rejects the seed.
            if (cost < 16) best = Math.min(best,
                    Math.max(0, cost - 1) + injectionPenalty(next, target, access));
        }
        return best;
    }

    private static void offerCost(BlockPos position, double cost, double limit,
                                  Map<Long, Double> bestCost,
                                  PriorityQueue<PropagationNode> queue) {
        // Costs at or over the limit, including infinity, are rejected; ties with an existing cost
        // are rejected too, so each position is queued only when it improves.
        if (cost >= limit) return;
        long key = position.asLong();
        Double previous = bestCost.get(key);
        if (previous != null && previous <= cost) return;
        bestCost.put(key, cost);
        queue.add(new PropagationNode(position, cost));
    }

    /**
     * Returns every block within the source radius, widened by half a step, of
     * the points sampled every {@value #CAPSULE_STEP} blocks along the segment.
     */
    static Set<Long> capsuleSeeds(Vec3 start, Vec3 end, float sourceRadius) {
        if (!finite(start) || !finite(end)) return Set.of();
        float radius = Float.isFinite(sourceRadius)
                ? Math.clamp(sourceRadius, 0.001F, MAX_SOURCE_RADIUS) : (float) CAPSULE_STEP;
        Vec3 delta = end.subtract(start);
        double length = delta.length();
        int steps = Math.max(1, (int) Math.ceil(length / CAPSULE_STEP));
        double stepLength = length / steps;
        // Widening by half a step covers the gaps between samples; for example, a one-block
        // capsule with thickness 0.25 has 8 steps of 0.125, so the test radius is 0.3125.
        double sampleRadius = radius + stepLength * 0.5D;
        double radiusSquared = sampleRadius * sampleRadius;
        // The set removes duplicate blocks reached from neighbouring samples and keeps them in
        // first-found order.
        Set<Long> seeds = new LinkedHashSet<>();
        for (int step = 0; step <= steps; step++) {
            double amount = (double) step / steps;
            Vec3 point = start.add(delta.scale(amount));
            int minX = (int) Math.floor(point.x - sampleRadius);
            int minY = (int) Math.floor(point.y - sampleRadius);
            int minZ = (int) Math.floor(point.z - sampleRadius);
            int maxX = (int) Math.floor(point.x + sampleRadius);
            int maxY = (int) Math.floor(point.y + sampleRadius);
            int maxZ = (int) Math.floor(point.z + sampleRadius);
            for (int x = minX; x <= maxX; x++) {
                for (int y = minY; y <= maxY; y++) {
                    for (int z = minZ; z <= maxZ; z++) {
                        // The distance is measured to the nearest point of the block's unit cube,
                        // so a sample inside a block is at distance zero from it.
                        if (pointToBlockDistanceSquared(point, x, y, z) <= radiusSquared) {
                            seeds.add(BlockPos.asLong(x, y, z));
                        }
                    }
                }
            }
        }
        return seeds;
    }

    private static double pointToBlockDistanceSquared(Vec3 point, int x, int y, int z) {
        double dx = axisDistance(point.x, x, x + 1.0D);
        double dy = axisDistance(point.y, y, y + 1.0D);
        double dz = axisDistance(point.z, z, z + 1.0D);
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * For example, a value of 2.3 against the span [3, 4] gives 0.7, a value of 4.5 gives 0.5, and
     * any value inside the span gives 0.
     */
    private static double axisDistance(double value, double minimum, double maximum) {
        if (value < minimum) return minimum - value;
        return value > maximum ? value - maximum : 0.0D;
    }

    private static void publish(ClientLevel level, FieldSnapshot next) {
        Map<Long, ReiatsuPackedLight.Rgb> previous = activeField;
        // The new packed map and snapshot are installed before sections are dirtied, so any
        // rebuild that those marks trigger reads the new field.
        activeField = next.packed();
        FIELD.set(next);
        Set<Long> positions = new HashSet<>(previous.keySet());
        positions.addAll(next.packed().keySet());
        Set<Long> dirtySections = new HashSet<>();
        // Each position that is lit in the old map, the new map, or both is compared; only those
        // whose packed color differs, including newly lit or newly dark ones, cause dirty
        // sections.
        for (long position : positions) {
            if (Objects.equals(previous.get(position), next.packed().get(position))) continue;
            // Dirty the block's section and every neighbouring section it borders.
            SectionPos.aroundAndAtBlockPos(position,
                    sectionKey -> dirtySections.add(sectionKey));
        }

        // The collected sections are deduplicated by the set, so each section is marked once even
        // when many of its blocks changed.
        for (long section : dirtySections) {
            SectionPos pos = SectionPos.of(section);
            level.setSectionRangeDirty(pos.x(), pos.y(), pos.z(), pos.x(), pos.y(), pos.z());
        }
    }

    /**
     * Resets every piece of state to empty without calling publish, so no section is marked for
     * redraw.
     */
    private static void clearWithoutDirtying() {
        SOURCE_FIELD.clear();
        activeLevel = null;
        activeField = Map.of();
        FIELD.set(FieldSnapshot.EMPTY);
        synchronized (RENDER_SOURCE_LOCK) {
            FRAME_RENDER_SOURCES.clear();
            renderedSources = List.of();
        }
    }

    /**
     * Interpolates along x first, then y, then z; for example, x = 0.25 between corners 0 and 8
     * gives 2.
     */
    private static float trilinear(float c000, float c100, float c010, float c110,
                                   float c001, float c101, float c011, float c111,
                                   float x, float y, float z) {
        float c00 = lerp(c000, c100, x);
        float c10 = lerp(c010, c110, x);
        float c01 = lerp(c001, c101, x);
        float c11 = lerp(c011, c111, x);
        return lerp(lerp(c00, c10, y), lerp(c01, c11, y), z);
    }

    private static float lerp(float start, float end, float delta) {
        return start + (end - start) * delta;
    }

    /** Per-channel radiance, clamped to [0, 1]. */
    public record Radiance(float red, float green, float blue) {
        public Radiance {
            red = finiteChannel(red);
            green = finiteChannel(green);
            blue = finiteChannel(blue);
        }

        /**
         * NaN and infinite channels become 0 instead of spreading into comparisons and packing.
         */
        private static float finiteChannel(float value) {
            return Float.isFinite(value) ? Math.clamp(value, 0.0F, 1.0F) : 0.0F;
        }

        /**
         * Overlapping light keeps the channel-wise maximum rather than a sum, so two equal lights
         * on one block are no brighter than one.
         */
        Radiance max(Radiance other) {
            return new Radiance(Math.max(red, other.red),
                    Math.max(green, other.green), Math.max(blue, other.blue));
        }

        /**
         * Quantizes each channel to 0..15; for example, 0.379 becomes 5.69 and rounds to 6, while
         * 0.03 becomes 0.45 and rounds to 0.
         */
        ReiatsuPackedLight.Rgb packed() {
            return new ReiatsuPackedLight.Rgb(Math.round(red * 15.0F),
                    Math.round(green * 15.0F), Math.round(blue * 15.0F));
        }
    }

    /**
     * An immutable pair of packed colors and raw radiance, plus a primitive-keyed map of the
     * packed colors that at uses for sampling without boxing the keys.
     */
    static final class FieldSnapshot {
        static final FieldSnapshot EMPTY = new FieldSnapshot(Map.of(), Map.of());

        private final Map<Long, ReiatsuPackedLight.Rgb> packed;
        private final Map<Long, Radiance> radiance;
        private final Long2ObjectOpenHashMap<ReiatsuPackedLight.Rgb> lookup;

        FieldSnapshot(Map<Long, ReiatsuPackedLight.Rgb> packed,
                      Map<Long, Radiance> radiance) {
            // The inputs are copied, so a builder that keeps changing its map cannot alter a
            // snapshot after it is published.
            this.packed = Map.copyOf(packed);
            this.radiance = Map.copyOf(radiance);
            Long2ObjectOpenHashMap<ReiatsuPackedLight.Rgb> fast =
                    new Long2ObjectOpenHashMap<>(this.packed.size());
            this.packed.forEach((position, color) ->
                    fast.put(position.longValue(), color));
            this.lookup = fast;
        }

        Map<Long, ReiatsuPackedLight.Rgb> packed() {
            return packed;
        }

        Map<Long, Radiance> radiance() {
            return radiance;
        }

        boolean packedEmpty() {
            return lookup.isEmpty();
        }

        ReiatsuPackedLight.Rgb at(long position) {
            ReiatsuPackedLight.Rgb color = lookup.get(position);
            return color == null ? ReiatsuPackedLight.Rgb.BLACK : color;
        }

        /**
         * Equality compares only the two maps; lookup is derived from packed, so including it
         * would add nothing.
         */
        @Override
        public boolean equals(Object other) {
            return this == other
                    || (other instanceof FieldSnapshot snapshot
                    && packed.equals(snapshot.packed)
                    && radiance.equals(snapshot.radiance));
        }

        @Override
        public int hashCode() {
            return 31 * packed.hashCode() + radiance.hashCode();
        }

        @Override
        public String toString() {
            return "FieldSnapshot[packed=" + packed + ", radiance=" + radiance + ']';
        }
    }

    /**
     * Accumulates radiance per block position; every merge keeps the channel-wise maximum.
     */
    static final class FieldBuilder {
        private final Map<Long, Radiance> radiance;

        FieldBuilder() {
            radiance = new HashMap<>();
        }

        FieldBuilder(Map<Long, Radiance> start) {
            // Starts from a copy, so the cached source radiance it layers over stays untouched.
            radiance = new HashMap<>(start);
        }

        void merge(long position, Radiance color) {
            // All-zero radiance is never stored, so a missing key always means darkness.
            if (color.red() > 0.0F || color.green() > 0.0F || color.blue() > 0.0F) {
                radiance.merge(position, color, Radiance::max);
            }
        }

        /**
         * Hands over the live map itself rather than a copy; buildField stores it in the cache and
         * does not use the builder afterwards.
         */
        Map<Long, Radiance> takeRadiance() {
            return radiance;
        }

        FieldSnapshot snapshot() {
            return snapshotOf(radiance);
        }

        static FieldSnapshot snapshotOf(Map<Long, Radiance> radiance) {
            // An empty field returns the shared EMPTY instance, so an unlit tick can match the
            // published field by identity or equality.
            if (radiance.isEmpty()) return FieldSnapshot.EMPTY;
            Map<Long, ReiatsuPackedLight.Rgb> packed = new HashMap<>();
            radiance.forEach((position, color) -> {
                ReiatsuPackedLight.Rgb quantized = color.packed();
                // Entries that round to black are left out of the packed map but stay in the
                // radiance map, so the two maps can have different key sets.
                if (!quantized.isBlack()) packed.put(position, quantized);
            });
            return new FieldSnapshot(packed, radiance);
        }
    }

    /**
     * A normalized light capsule. Every field is made finite and clamped here, so equal inputs
     * give equal records and the cache's list comparison can match across ticks.
     */
    private record Source(Vec3 start, Vec3 end, float sourceRadius,
                          float red, float green, float blue, float intensity, float radius,
                          String emitterKey) {
        private Source {
            start = finite(start) ? start : Vec3.ZERO;
            // A non-finite end collapses onto the start, which turns the capsule into a point.
            end = finite(end) ? end : start;
            sourceRadius = Float.isFinite(sourceRadius)
                    ? Math.clamp(sourceRadius, 0.001F, MAX_SOURCE_RADIUS) : (float) CAPSULE_STEP;
            red = finiteChannel(red);
            green = finiteChannel(green);
            blue = finiteChannel(blue);
            intensity = Float.isFinite(intensity) ? Math.clamp(intensity, 0.0F, 4.0F) : 0.0F;
            radius = Float.isFinite(radius) ? Math.clamp(radius, 0.0F, (float) MAX_RADIUS) : 0.0F;
            // A null key becomes the empty string, which mergeSources treats as unkeyed.
            emitterKey = java.util.Objects.requireNonNullElse(emitterKey, "");
        }

        private static float finiteChannel(float value) {
            return Float.isFinite(value) ? Math.clamp(value, 0.0F, 1.0F) : 0.0F;
        }
    }
    /** Finite, clamped render-to-simulation source capsule. */
    record SourceGeometry(Vec3 start, Vec3 end, float radius) {
        SourceGeometry {
            start = finite(start) ? start : Vec3.ZERO;
            end = finite(end) ? end : start;
            radius = Float.isFinite(radius)
                    ? Math.clamp(radius, 0.001F, MAX_SOURCE_RADIUS)
                    : (float) CAPSULE_STEP;
        }

        /**
         * Builds a zero-length capsule at one position; it is used for every fallback case in
         * transformSource.
         */
        private static SourceGeometry point(Vec3 position, float radius) {
            return new SourceGeometry(position, position, radius);
        }
    }

    /**
     * A queue entry holding the cost at the time it was offered; it may already be stale when it
     * is removed.
     */
    private record PropagationNode(BlockPos pos, double cost) {
    }

    /**
     * open tells whether light may seed into a block; stepCost gives the cost of entering a
     * neighbour, where 16 or more means blocked.
     */
    interface LightAccess {
        boolean open(BlockPos pos);
        int stepCost(BlockPos from, Direction direction);
    }

    /**
     * Reads block states through the level and memoizes each read, wrapping states from unloaded
     * chunks in NoChunk, so unchanged can later check that every read would still give the same
     * answer.
     */
    static final class RecordedWorld implements LightAccess {
        private final ClientLevel level;
        private final Long2ObjectOpenHashMap<Object> reads = new Long2ObjectOpenHashMap<>();

        RecordedWorld(ClientLevel level) {
            this.level = level;
        }

        private Object read(BlockPos pos) {
            long key = pos.asLong();
            Object value = reads.get(key);
            if (value == null) {
                // The first read of a position is kept for the life of this world object, so
                // repeated lookups during one flood stay consistent.
                value = current(level, pos);
                reads.put(key, value);
            }
            return value;
        }

        private static Object current(ClientLevel level, BlockPos pos) {
            BlockState state = level.getBlockState(pos);
            // The state is read before the chunk check, so unchanged can compare even the states
            // that were returned for unloaded positions.
            return level.hasChunkAt(pos) ? state : new NoChunk(state);
        }

        private static BlockState state(Object value) {
            return value instanceof NoChunk absent ? absent.state() : (BlockState) value;
        }

        @Override
        public boolean open(BlockPos pos) {
            // A NoChunk entry is never a BlockState, so blocks in unloaded chunks are never open
            // and light stops at them.
            return read(pos) instanceof BlockState state && state.getLightDampening() < 15;
        }

        @Override
        public int stepCost(BlockPos from, Direction direction) {
            BlockPos to = from.relative(direction);
            if (read(to) instanceof BlockState nextState) {
                // A fully opaque neighbour is blocked outright; otherwise the engine's directional
                // dampening applies, with the neighbour's own dampening, at least 1, as the last
                // argument.
                if (nextState.getLightDampening() >= 15) return 16;
                return LightEngine.getLightDampeningInto(state(read(from)),
                        nextState, direction, Math.max(1, nextState.getLightDampening()));
            }
            // A neighbour in an unloaded chunk counts as blocked.
            return 16;
        }

        /**
         * Returns false as soon as any recorded position differs in its state instance or in
         * whether its chunk is loaded, so both block edits and chunk loads or unloads force a
         * rebuild.
         */
        boolean unchanged() {
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            for (Long2ObjectMap.Entry<Object> entry : Long2ObjectMaps.fastIterable(reads)) {
                pos.set(entry.getLongKey());
                Object then = entry.getValue();
                BlockState now = level.getBlockState(pos);
                boolean chunk = level.hasChunkAt(pos);
                if (then instanceof NoChunk absent) {
                    if (!chunk && absent.state() == now) continue;
                    return false;
                }
                // States are compared by identity, because block states are shared instances, so a
                // different instance means a different state.
                if (!chunk || then != now) return false;
            }
            return true;
        }
    }
    /**
     * Marks a recorded state as coming from an unloaded chunk, so loading that chunk later counts
     * as a change.
     */
    private record NoChunk(BlockState state) {
    }

    /**
     * Holds the last source-only field together with the inputs and block reads it was built from;
     * a null source list means the cache is empty.
     */
    private static final class SourceFieldCache {
        private ClientLevel level;
        private List<Source> sources;
        private RecordedWorld world;
        private Map<Long, Radiance> radiance = Map.of();
        private FieldSnapshot snapshot;

        /**
         * A match needs the same level instance, an equal source list in the same order, and no
         * change to any recorded block read.
         */
        boolean matches(ClientLevel level, List<Source> sources) {
            return this.sources != null
                    && this.level == level && this.sources.equals(sources)
                    && world.unchanged();
        }

        void store(ClientLevel level, List<Source> sources, RecordedWorld world,
                   Map<Long, Radiance> radiance) {
            this.level = level;
            this.sources = sources;
            this.world = world;
            this.radiance = radiance;
            this.snapshot = null;
        }

        /**
         * The packed snapshot is built only on first use after a store, and the same instance is
         * returned afterwards.
         */
        FieldSnapshot snapshot() {
            if (snapshot == null) snapshot = FieldBuilder.snapshotOf(radiance);
            return snapshot;
        }

        /**
         * Replaces the cached snapshot with an equal one so later builds return
         * that same instance. The recorded world and sources are kept as they are.
         */
        void adoptSnapshot(FieldSnapshot equal) {
            // An equal snapshot is adopted only while the cache holds a result; calling snapshot()
            // here may build the cached one first.
            if (sources != null && equal.equals(snapshot())) {
                snapshot = equal;
            }
        }

        /**
         * Clearing sets sources to null, so the next matches check fails and buildField rebuilds
         * from scratch.
         */
        void clear() {
            level = null;
            sources = null;
            world = null;
            radiance = Map.of();
            snapshot = null;
        }
    }
}
