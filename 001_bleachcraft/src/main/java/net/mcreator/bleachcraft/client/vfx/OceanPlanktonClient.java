/*
 * Spawns glowing plankton particles on the client around the camera, but only when the camera is
 * deep underwater in the Soul Society or Silbern dimensions and in a seabed habitat biome.
 * register binds the particle type to its sprite provider on the mod bus and adds tick to the game
 * bus. Each client tick, tick runs at most one spawn pass per game tick. It sets a budget from the
 * particle setting, checks the camera's own spot with habitatAllows, then tries three random
 * offsets, each filtered by withinEmissionShell and habitatAllows. The static currentLevel and
 * lastTick are reset whenever the client level changes.
 */
package net.mcreator.bleachcraft.client.vfx;

import net.mcreator.bleachcraft.particle.BleachParticleTypes;
import net.mcreator.bleachcraft.particle.OceanPlanktonParticle;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.mcreator.bleachcraft.worldgen.soulsociety.BioluminescentSeabedFeature;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.server.level.ParticleStatus;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class OceanPlanktonClient {
    public static final int MIN_DEPTH = 48;
    public static final double RADIUS = 12.0;

    private static ClientLevel currentLevel;
    /**
     * Long.MIN_VALUE is the "no pass yet" sentinel, so the first game tick seen in a level never
     * matches it.
     */
    private static long lastTick = Long.MIN_VALUE;

    private OceanPlanktonClient() {
    }

    public static void register(IEventBus modBus) {
        modBus.addListener(OceanPlanktonClient::registerProviders);
        NeoForge.EVENT_BUS.addListener(OceanPlanktonClient::tick);
    }

    private static void registerProviders(RegisterParticleProvidersEvent event) {
        event.registerSpriteSet((ParticleType) BleachParticleTypes.BIOLUMINESCENT_PLANKTON, OceanPlanktonParticle.Provider::new);
    }

    private static void tick(ClientTickEvent.Post ignored) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        // Clearing lastTick on a level switch lets a new world spawn even if its game time equals
        // the tick stored for the old one.
        if (currentLevel != level) {
            currentLevel = level;
            lastTick = Long.MIN_VALUE;
        }
        if (level == null || minecraft.isPaused() || minecraft.getCameraEntity() == null || !level.tickRateManager().runsNormally())
            return;

        long now = level.getGameTime();
        // Game time does not advance on every client tick, so this keeps the spawn pass to at most
        // one per game tick.
        if (now == lastTick)
            return;
        lastTick = now;

        // ALL gives 2 particles per game tick, DECREASED gives 1, and MINIMAL gives 0, which
        // returns before any random sampling.
        int budget = emissionBudget(minecraft.options.particles().get());
        Vec3 camera = minecraft.gameRenderer.mainCamera().position();
        if (budget == 0 || !habitatAllows(level, camera))
            return;

        // A few random guesses around the camera. Only offsets between 2 and 12
        // blocks away are kept, so nothing spawns right at the camera.
        for (int attempt = 0; attempt < 3 && budget > 0; attempt++) {
            // Samples a box of x and z in [-12, 12) and y in [-8, 8).
            Vec3 offset = new Vec3(
                    (level.getRandom().nextDouble() * 2.0 - 1.0) * RADIUS,
                    (level.getRandom().nextDouble() * 2.0 - 1.0) * 8.0,
                    (level.getRandom().nextDouble() * 2.0 - 1.0) * RADIUS);
            // Box corners fall outside the shell: for (10, 5, 10) lengthSqr is 225, above 144, so
            // it is rejected and uses up one of the three attempts.
            if (!withinEmissionShell(offset))
                continue;

            Vec3 point = camera.add(offset);
            // The camera passing the habitat check does not mean the sampled point does (it may be
            // stone, shallower water or another biome), so each point is checked again.
            if (habitatAllows(level, point)) {
                level.addParticle(BleachParticleTypes.BIOLUMINESCENT_PLANKTON, point.x, point.y, point.z, 0.0, 0.0, 0.0);
                budget--;
            }
        }
    }

    public static boolean habitatAllows(ClientLevel level, Vec3 point) {
        if (!BleachDimensions.SOUL_SOCIETY.equals(level.dimension()) && !BleachDimensions.SILBERN.equals(level.dimension()))
            return false;

        BlockPos pos = BlockPos.containing(point);
        // hasChunkAt runs before the block, fluid and biome lookups, so unloaded positions fail
        // early.
        return belowDeepBoundary(level.getSeaLevel(), point.y)
                && level.hasChunkAt(pos)
                && level.getBlockState(pos).is(Blocks.WATER)
                && level.getFluidState(pos).isSource()
                && level.getBiome(pos).is(BioluminescentSeabedFeature.HABITATS);
    }

    /**
     * Inclusive bound: with sea level 63 the limit is 15, so y = 15.0 passes and y = 15.1 fails.
     */
    static boolean belowDeepBoundary(int seaLevel, double y) {
        return y <= seaLevel - MIN_DEPTH;
    }

    static boolean withinEmissionShell(Vec3 offset) {
        return offset.isFinite() && offset.lengthSqr() >= 4.0 && offset.lengthSqr() <= RADIUS * RADIUS;
    }

    static int emissionBudget(ParticleStatus setting) {
        return switch (setting) {
            case ALL -> 2;
            case DECREASED -> 1;
            case MINIMAL -> 0;
        };
    }
}
