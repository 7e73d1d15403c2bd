/*
 * Tints and thickens the fog on the client while the loaded level is the Dangai dimension.
 * register adds two event-bus listeners: one replaces the computed fog colour, the other moves the
 * near plane to zero and caps the far plane. Both check the current level on every event, so
 * outside the dimension the fog is left as computed.
 */
package net.mcreator.bleachcraft.client;

import net.mcreator.bleachcraft.world.BleachDimensions;
import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class DangaiFogClient {
    // Dark blue-violet fog colour.
    private static final float FOG_RED = 0.095f;
    private static final float FOG_GREEN = 0.035f;
    private static final float FOG_BLUE = 0.135f;
    private static final float SOURCE_FOG_DENSITY = 0.015f;
    /**
     * Far-plane cap in blocks, equal to one divided by SOURCE_FOG_DENSITY: 1 / 0.015 = 66.667.
     */
    private static final float SOURCE_DENSITY_FAR_PLANE = 66.66667f;

    private DangaiFogClient() {
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener(DangaiFogClient::onFogColors);
        NeoForge.EVENT_BUS.addListener(DangaiFogClient::onRenderFog);
    }

    private static void onFogColors(ViewportEvent.ComputeFogColor event) {
        if (!shouldApplyVanillaDangaiFog()) {
            return;
        }

        event.setRed(FOG_RED);
        event.setGreen(FOG_GREEN);
        event.setBlue(FOG_BLUE);
    }

    private static void onRenderFog(ViewportEvent.RenderFog event) {
        if (!shouldApplyVanillaDangaiFog()) {
            return;
        }

        // A zero near plane makes the fog begin right at the camera.
        event.setNearPlaneDistance(0.0f);

        // Cap the far plane at the distance matching the source fog density.
        event.setFarPlaneDistance(Math.min(event.getFarPlaneDistance(), SOURCE_DENSITY_FAR_PLANE));
    }

    /**
     * False whenever no client level is loaded.
     */
    private static boolean shouldApplyVanillaDangaiFog() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft != null
                && minecraft.level != null
                && BleachDimensions.DANGAI.equals(minecraft.level.dimension());
    }
}
