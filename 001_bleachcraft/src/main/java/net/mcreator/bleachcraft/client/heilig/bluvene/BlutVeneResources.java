/*
 * Reads the runtime trace data once through the client resource manager and keeps it in static
 * fields shared by both synchronized methods. A failed read or parse is logged and remembered, so
 * later calls return null without retrying until invalidate resets the cache.
 */
package net.mcreator.bleachcraft.client.heilig.bluvene;

import java.io.IOException;
import java.io.InputStream;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

/** Lazily loads and caches the runtime trace data. */
public final class BlutVeneResources {
    public static final Identifier RUNTIME =
            Identifier.fromNamespaceAndPath("bleachcraft", "blut_vene/blut_vene_runtime.bin");
    public static final Identifier INTERIOR =
            Identifier.fromNamespaceAndPath("bleachcraft", "textures/effect/blut_vene/blut_vene_interior.png");
    private static BlutVeneData data;
    private static boolean failed;

    private BlutVeneResources() {
    }

    public static synchronized BlutVeneData data() {
        // A cached result or a recorded failure skips the load, so a bad resource is opened once
        // per invalidation.
        if (data == null && !failed) {
            try (InputStream in = Minecraft.getInstance().getResourceManager().open(RUNTIME)) {
                data = BlutVeneData.read(in);
            } catch (IOException | RuntimeException exception) {
                failed = true;
                BleachcraftMod.LOGGER.error("Blut Vene trace data {} unavailable; veins disabled", RUNTIME, exception);
            }
        }
        return data;
    }

    public static synchronized void invalidate() {
        // Clearing both fields makes the next data call load the resource again, even after an
        // earlier failure.
        data = null;
        failed = false;
    }
}
