/*
 * Client-side arena atmosphere: the fog distance and fog colour handlers and the per-tick step all
 * find the arena under the camera through current(), which looks it up by camera x/z. Fog is
 * pulled in towards the arena edge and recoloured. The tick spawns weather particles and switches
 * Distant Horizons suppression on or off. The nested DistantHorizons class keeps static state
 * across ticks, so the override is only applied when the wanted state changes, and restore()
 * clears it when the player logs out.
 */
package net.mcreator.bleachcraft.client.inner;

import java.lang.reflect.Method;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.world.inner.InnerWorldArenaLocator;
import net.mcreator.bleachcraft.world.inner.PlacedArena;
import net.mcreator.bleachcraft.world.inner.arena.InnerWorldArena;
import net.mcreator.bleachcraft.world.inner.arena.InnerWorldAtmosphere;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ParticleStatus;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.jspecify.annotations.Nullable;

/** Arena atmosphere: shortened fog + colour, local weather, and Distant Horizons
 *  rendering suppression while inside (restored on exit). */
final class InnerWorldAtmosphereClient {
    /**
     * Shared across ticks for the scatter of weather particles around the camera.
     */
    private static final RandomSource RANDOM = RandomSource.create();

    private InnerWorldAtmosphereClient() {
    }

    /**
     * Returns null when there is no client level or no arena at the camera's x/z. When arenaOut is
     * given, its slot 0 receives the placed arena, or null, so a caller gets both the placement
     * (for local coordinates and edge tests) and its definition from a single locator lookup.
     */
    private static @Nullable InnerWorldArena current(Vec3 cam, @Nullable PlacedArena[] arenaOut) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return null;
        }
        PlacedArena arena = InnerWorldArenaLocator.at(mc.level, cam.x, cam.z);
        if (arenaOut != null) {
            arenaOut[0] = arena;
        }
        return arena == null ? null : arena.arena();
    }

    static void onRenderFog(ViewportEvent.RenderFog event) {
        // Only the atmospheric fog pass is changed; fluid and other fog types keep their vanilla
        // distances.
        if (event.getType() != FogType.ATMOSPHERIC) {
            return;
        }
        Vec3 cam = event.getCamera().position();
        PlacedArena[] arena = new PlacedArena[1];
        InnerWorldArena world = current(cam, arena);
        if (world == null) {
            return;
        }
        // Pull the fog in towards the arena edge, but never closer than 48 blocks.
        double lx = Math.abs(arena[0].localX(cam.x)), lz = Math.abs(arena[0].localZ(cam.z));
        // Distance to the nearest edge along either axis: with edge 200 and local position (150,
        // -30) this is 200 - 150 = 50. Outside the edge it goes negative, and the 48-block floor
        // below catches that.
        float toEdge = (float) (world.edge() - Math.max(lx, lz));
        InnerWorldAtmosphere atmosphere = world.atmosphere();
        // With fogEnd 160 and toEdge 50 the end is 50; with toEdge 20 it is held at 48.
        float end = Math.max(48f, Math.min(atmosphere.fogEnd(), toEdge));
        // The result never reaches past the far plane the game already chose.
        end = Math.min(end, event.getFarPlaneDistance());
        event.setFarPlaneDistance(end);
        // The near plane is only ever lowered, to at most 55% of the end, so fog builds over the
        // last stretch: with end 50 it starts by 27.5.
        event.setNearPlaneDistance(Math.min(event.getNearPlaneDistance(), end * 0.55f));
    }

    static void onFogColor(ViewportEvent.ComputeFogColor event) {
        if (event.getCamera().getFluidInCamera() != FogType.NONE
                && event.getCamera().getFluidInCamera() != FogType.ATMOSPHERIC) {
            return; // underwater/lava fog stays theirs
        }
        InnerWorldArena world = current(event.getCamera().position(), null);
        if (world == null) {
            return;
        }
        // Packed as 0xRRGGBB. Each channel is shifted, masked to 0–255 and scaled to 0–1, so
        // 0x336699 gives red 51/255 = 0.2.
        int rgb = world.atmosphere().fogColor();
        event.setRed(((rgb >> 16) & 0xff) / 255f);
        event.setGreen(((rgb >> 8) & 0xff) / 255f);
        event.setBlue((rgb & 0xff) / 255f);
    }

    static void tick(ClientLevel level) {
        Minecraft mc = Minecraft.getInstance();
        // While paused, neither particles nor Distant Horizons changes happen.
        if (mc.isPaused()) {
            return;
        }
        Vec3 cam = mc.gameRenderer.mainCamera().position();
        PlacedArena[] arena = new PlacedArena[1];
        InnerWorldArena world = current(cam, arena);
        // Suppression is wanted inside an arena's edge or anywhere in the inner world level;
        // update() does nothing unless this differs from the current state.
        DistantHorizons.update(arena[0] != null && arena[0].withinEdge(cam.x, cam.z)
                || InnerWorldArenaLocator.isInnerWorld(level));

        // Weather only falls while the camera is within the arena edge.
        if (world == null || !arena[0].withinEdge(cam.x, cam.z)) {
            return;
        }
        var weather = world.atmosphere().weather();
        if (weather.kind() == InnerWorldAtmosphere.Weather.Kind.NONE || weather.density() <= 0) {
            return;
        }
        ParticleStatus setting = mc.options.particles().get();
        float scale = switch (setting) {
            case ALL -> 1f;
            case DECREASED -> 0.45f;
            case MINIMAL -> 0f;
        };
        // Density is scaled per 120, then rounded: density 300 gives 3 particles per tick at ALL
        // and 1 at DECREASED (1.125), and MINIMAL always gives 0.
        int count = Math.round(weather.density() / 120f * scale);
        // Particle velocity from wind and fall speed, divided by 20.
        double vx = weather.windX() / 20.0, vz = weather.windZ() / 20.0, vy = -weather.fall() / 20.0;
        // Particles land in a 40 by 40 square centred on the camera, from 4 blocks below to 14
        // above eye height.
        for (int i = 0; i < count; i++) {
            double x = cam.x + (RANDOM.nextDouble() - 0.5) * 40;
            double z = cam.z + (RANDOM.nextDouble() - 0.5) * 40;
            double y = cam.y + RANDOM.nextDouble() * 18 - 4;
            // SNOW gives snowflakes; any other weather kind that reaches here gives falling water.
            if (weather.kind() == InnerWorldAtmosphere.Weather.Kind.SNOW) {
                level.addParticle(ParticleTypes.SNOWFLAKE, x, y, z, vx, vy, vz);
            } else {
                level.addParticle(ParticleTypes.FALLING_WATER, x, y, z, vx, vy, vz);
            }
        }
    }

    /**
     * Called on logout so an active override does not outlive the session.
     */
    static void restore() {
        DistantHorizons.restore();
    }

    /** Turns Distant Horizons LOD and cloud rendering off while inside an arena or the inner
     *  world, and clears the override again on exit. Accessed by reflection only, so the mod
     *  stays optional. */
    static final class DistantHorizons {
        /**
         * absent caches "mod not loaded". available caches resolved handles. failed disables all
         * further use for the session. suppressed records whether the override is currently in
         * place.
         */
        private static boolean absent, available, failed, suppressed;
        private static Object lodRendering, cloudRendering;
        private static Method setValue, clearValue;

        private DistantHorizons() {
        }

        static void update(boolean wanted) {
            // Reflection runs only on a change of wanted state.
            if (failed || wanted == suppressed) {
                return;
            }
            if (!resolve()) {
                return;
            }
            apply(wanted);
        }

        static void restore() {
            if (suppressed && !failed && resolve()) {
                apply(false);
            }
        }

        /**
         * Turning off sets both values to false. Turning back on clears the override instead of
         * writing true, so Distant Horizons falls back to its own setting.
         */
        private static void apply(boolean off) {
            try {
                if (off) {
                    setValue.invoke(lodRendering, Boolean.FALSE);
                    setValue.invoke(cloudRendering, Boolean.FALSE);
                } else {
                    clearValue.invoke(lodRendering);
                    clearValue.invoke(cloudRendering);
                }
                // Set only after both calls succeed, so a failure part-way leaves suppressed
                // false.
                suppressed = off;
                BleachcraftMod.LOGGER.info("Inner world: Distant Horizons rendering {}", off
                        ? "off" : "restored");
            } catch (ReflectiveOperationException | RuntimeException failure) {
                failed = true;   // never touch DH again: fail closed for the whole session
                suppressed = false;
                BleachcraftMod.LOGGER.warn("Inner world: Distant Horizons override failed; left alone: {}",
                        failure.toString());
            }
        }

        /**
         * Returns true once the handles are cached. A null configs object returns false without
         * setting failed, so the lookup is tried again on the next state change.
         */
        private static boolean resolve() {
            if (available) {
                return true;
            }
            if (absent) {
                return false;
            }
            if (!ModList.get().isLoaded("distanthorizons")) {
                absent = true;
                return false;
            }
            try {
                // Looked up by name so this class loads without Distant Horizons present.
                Class<?> delayed = Class.forName("com.seibel.distanthorizons.api.DhApi$Delayed");
                Object configs = delayed.getField("configs").get(null);
                if (configs == null) {
                    return false;
                }
                Object graphics = configs.getClass().getMethod("graphics").invoke(configs);
                lodRendering = graphics.getClass().getMethod("renderingEnabled").invoke(graphics);
                Object generic = graphics.getClass().getMethod("genericRendering").invoke(graphics);
                cloudRendering = generic.getClass().getMethod("cloudRenderingEnabled").invoke(generic);
                Class<?> value = Class.forName("com.seibel.distanthorizons.api.interfaces.config.IDhApiConfigValue");
                setValue = value.getMethod("setValue", Object.class);
                clearValue = value.getMethod("clearValue");
                // Both handles must be non-null; otherwise this returns false and resolution is
                // tried again on a later call.
                available = lodRendering != null && cloudRendering != null;
                return available;
            } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
                failed = true;
                BleachcraftMod.LOGGER.warn("Inner world: Distant Horizons API not usable; left alone: {}",
                        failure.toString());
                return false;
            }
        }
    }
}
