/*
 * At server start the island is registered as an instanced area with sharing decided by shared(),
 * its owner tag is registered, and the setting is snapshotted into lastShared. Each server tick
 * compares the live config value with that snapshot and, on a change, updates it, retracks the
 * island if loaded, and logs.
 */
package net.mcreator.bleachcraft.world.tutorial;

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
 * Decides whether players share one Tutorial Island, per the server config.
 *
 * When the setting changes while the server runs, the island's instances are re-tracked.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class TutorialInstancing {
    /**
     * Only written at start and on a change, so each change is acted on once.
     */
    private static boolean lastShared;

    private TutorialInstancing() {
    }

    public static boolean shared() {
        return BleachServerConfig.tutorialSharedIsland();
    }

    @SubscribeEvent
    public static void onAboutToStart(final ServerAboutToStartEvent event) {
        // Passes the method itself, so Instances reads the current setting on each use.
        Instances.registerArea(BleachDimensions.TUTORIAL_ISLAND, TutorialInstancing::shared);
        Instances.registerOwnerTag("bc_tutorial_owner");
        TutorialInstancing.lastShared = TutorialInstancing.shared();
    }

    @SubscribeEvent
    public static void onServerTick(final ServerTickEvent.Post event) {
        final boolean now = TutorialInstancing.shared();
        if (now == TutorialInstancing.lastShared) {
            return;
        }
        TutorialInstancing.lastShared = now;
        final ServerLevel island = event.getServer().getLevel(BleachDimensions.TUTORIAL_ISLAND);
        // If the island isn't loaded, lastShared is still updated, so this change is never
        // retracked later.
        if (island != null) {
            Instances.retrack(island);
        }
        BleachcraftMod.LOGGER.info("Tutorial Island shared instancing is now {}", now ? "on" : "off");
    }
}
