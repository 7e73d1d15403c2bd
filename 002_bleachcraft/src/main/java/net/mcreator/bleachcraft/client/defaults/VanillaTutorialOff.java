package net.mcreator.bleachcraft.client.defaults;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.tutorial.TutorialSteps;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Switches the vanilla popup tutorial off once. A marker file in the
 * config directory records that this has happened, so it is not applied
 * again while the marker exists.
 */
public final class VanillaTutorialOff {
    private static final String MARKER = "bleachcraft-tutorial-off.marker";
    private static boolean done;

    private VanillaTutorialOff() {
    }

    public static void register(IEventBus modBus) {
        NeoForge.EVENT_BUS.addListener(VanillaTutorialOff::onTick);
    }

    private static void onTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Options can be null on early ticks, so the work waits until they exist.
        if (done || mc.options == null) {
            return;
        }
        // Set before the marker check, so each launch looks at the marker only once.
        done = true;

        Path marker = FMLPaths.CONFIGDIR.get().resolve(MARKER);
        try {
            if (Files.exists(marker)) {
                return;
            }
            mc.options.tutorialStep = TutorialSteps.NONE;
            mc.options.save();
            // The marker is written only after the save succeeds. If saving throws, there is no
            // marker, and the next launch tries again.
            Files.writeString(marker, "vanilla popup tutorial switched off once; delete to re-apply\n");
        } catch (Exception ignored) {
            // Failures are ignored; the game goes on without the change.
        }
        // "done" stays true on failure, so nothing is retried every tick.
    }
}
