package net.mcreator.bleachcraft.world.inner;

import net.mcreator.bleachcraft.BleachServerConfig;
import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.mcreator.bleachcraft.world.instance.Instances;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Registers the inner world with the instancing system, controlled by the
 * server config's shared setting, and registers the owner tags of
 * entities that belong to a player.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class InnerWorldInstancing {
    /**
     * The shared setting as of the last check, used to detect changes.
     */
    private static boolean lastShared;

    private InnerWorldInstancing() {
    }

    public static boolean shared() {
        return BleachServerConfig.innerWorldShared();
    }

    /** Only positions with z above -32768 are instanced. */
    static boolean instanced(double x, double z) {
        // Strict comparison: z = -32768 itself is not instanced, but -32767.5 is.
        return z > -32768;
    }

    @SubscribeEvent
    public static void onAboutToStart(ServerAboutToStartEvent event) {
        Instances.registerArea(BleachDimensions.INNER_WORLD,
                InnerWorldInstancing::shared, InnerWorldInstancing::instanced);
        Instances.registerOwnerTag("bc_inner_spirit_owner");
        Instances.registerOwnerTag("bc_arc6_owner");
        // Records the baseline, so the first tick after startup does not retrack.
        lastShared = shared();
    }

    /**
     * Config flips apply live: when the shared setting changes, the inner
     * world is re-tracked.
     */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // The config is polled every server tick.
        boolean now = shared();
        if (now == lastShared) {
            return;
        }
        lastShared = now;
        // The level may not be loaded. In that case only the new value is recorded.
        ServerLevel inner = event.getServer().getLevel(BleachDimensions.INNER_WORLD);
        if (inner != null) {
            Instances.retrack(inner);
        }
        BleachcraftMod.LOGGER.info("Inner world shared instancing is now {}", now ? "on" : "off");
    }
}
