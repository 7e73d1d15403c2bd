/*
 * Links a tracked zone entity to its GiftBereichDome in two steps: extract() updates the dome for
 * the frame and returns it as an opaque handle, and submit() draws that handle. A shared failed
 * flag latches on the first RuntimeException in either step, and after that both return at once
 * for the rest of the session.
 */
package net.mcreator.bleachcraft.client.deathdealing;

import com.mojang.blaze3d.vertex.PoseStack;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuMaterialState;
import net.mcreator.bleachcraft.entity.GiftBereichZoneEntity;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.phys.Vec3;

/** Extracts and submits the dome of a tracked zone entity; the first failure disables the dome
    for the rest of the session. */
public final class GiftBereichRendering {
    /**
     * Makes the info line in submit() print only once.
     */
    private static boolean logged;
    private static boolean failed;

    private GiftBereichRendering() {
    }

    public static Object extract(GiftBereichZoneEntity zone, float partial, Vec3 camera) {
        if (failed) {
            return null;
        }
        try {
            GiftBereichDome dome = GiftBereichDome.of(zone);
            dome.update(zone, partial, camera);
            // Null when the dome is not present, so the caller has nothing to submit.
            return dome.present ? dome : null;
        } catch (RuntimeException failure) {
            failed = true;
            BleachcraftMod.LOGGER.warn("Gift Bereich dome disabled for this session: {}", failure.toString());
            return null;
        }
    }

    public static void submit(Object handle, SubmitNodeCollector collector, PoseStack poseStack,
            ReiatsuMaterialState material, double ex, double ey, double ez, Vec3 camera, double distanceSq) {
        // The handle must be a dome returned by extract(); anything else, null included, is
        // ignored.
        if (failed || !(handle instanceof GiftBereichDome dome)) {
            return;
        }
        try {
            int draws = dome.submit(collector, poseStack, material, ex, ey, ez, camera,
                    GiftBereichClientEffects.insideFade(dome), GiftBereichClientEffects.mistFloor(), distanceSq);
            if (!logged && draws > 0) {
                logged = true;
                BleachcraftMod.LOGGER.info("Gift Bereich dome drawing ({} Deathdealing DELUXE draws)", draws);
            }
        } catch (RuntimeException failure) {
            failed = true;
            BleachcraftMod.LOGGER.warn("Gift Bereich dome disabled for this session: {}", failure.toString());
        }
    }
}
