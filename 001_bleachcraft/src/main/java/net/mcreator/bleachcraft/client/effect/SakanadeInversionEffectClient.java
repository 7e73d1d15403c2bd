/*
 * Runs a timed client-side screen inversion. beginInvert arms the static state, each client tick
 * ages it, and the state is cleared once the duration runs out. intensity turns that age into a
 * 0–1 envelope that ramps in, holds, then ramps out. The camera hook rolls the view by up to 180
 * degrees with that envelope, and a GUI layer above the hotbar draws a tinted fill and border
 * scaled by the envelope times chromaticStrength. All hooks share the static fields, and clear
 * resets them on logout or when there is no level or player.
 */
package net.mcreator.bleachcraft.client.effect;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;

public final class SakanadeInversionEffectClient {
    private static final Identifier LAYER_ID = Identifier.fromNamespaceAndPath("bleachcraft", "sakanade_inversion_effect");
    private static final int DEFAULT_RAMP_TICKS = 10;
    private static final float MIN_CHROMATIC_STRENGTH = 0.62F;

    /**
     * Set only by beginInvert and reset by clear; every hook returns early while it is false.
     */
    private static boolean active;
    private static int durationTicks;
    private static int ageTicks;
    private static int rampTicks = 1;
    private static float chromaticStrength = MIN_CHROMATIC_STRENGTH;
    private static float pinkStrength;

    private SakanadeInversionEffectClient() {
    }

    public static void register(IEventBus modBus) {
        modBus.addListener(SakanadeInversionEffectClient::onRegisterGuiLayers);
        NeoForge.EVENT_BUS.addListener(SakanadeInversionEffectClient::onClientTick);
        NeoForge.EVENT_BUS.addListener(SakanadeInversionEffectClient::onCamera);
        NeoForge.EVENT_BUS.addListener(SakanadeInversionEffectClient::onClientLogout);
    }

    /**
     * Restarts from age zero and replaces any effect already running. The ramp is a quarter of the
     * duration, capped at 10 and never under 1: 40 ticks gives 10, 20 gives 5, and 3 gives 1. A
     * pinkAmount of 0.5 gives a chromatic strength of 0.62 + 0.275 = 0.895, and about 0.69 or more
     * reaches the cap of 1.
     */
    public static void beginInvert(int ticks, float pinkAmount) {
        durationTicks = Math.max(1, ticks);
        ageTicks = 0;
        rampTicks = Math.max(1, Math.min(DEFAULT_RAMP_TICKS, durationTicks / 4));
        pinkStrength = clamp01(pinkAmount);
        chromaticStrength = clamp(MIN_CHROMATIC_STRENGTH + Math.max(0.0F, pinkAmount) * 0.55F,
                0.45F, 1.0F);
        active = true;
    }

    public static void clear() {
        active = false;
        durationTicks = 0;
        ageTicks = 0;
        rampTicks = 1;
        pinkStrength = 0.0F;
        chromaticStrength = MIN_CHROMATIC_STRENGTH;
    }

    public static float getChromaticIntensity(float partialTicks) {
        return intensity(partialTicks) * chromaticStrength;
    }

    private static void onRegisterGuiLayers(RegisterGuiLayersEvent event) {
        event.registerAbove(VanillaGuiLayers.HOTBAR, LAYER_ID, SakanadeInversionEffectClient::renderLayer);
    }

    private static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.level == null || minecraft.player == null) {
            clear();
            return;
        }
        if (!active) return;

        // Age advances once per client tick, and the effect clears on the tick its age reaches the
        // duration.
        ageTicks++;
        if (ageTicks >= durationTicks) {
            clear();
        }
    }

    private static void onCamera(ViewportEvent.ComputeCameraAngles event) {
        if (!active) return;

        float intensity = intensity((float) event.getPartialTick());
        if (intensity <= 0.0F) return;

        // Adds to the existing roll so other camera changes are kept; at full intensity the view
        // turns 180 degrees, upside down.
        event.setRoll(event.getRoll() + 180.0F * intensity);
    }

    private static void renderLayer(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        Minecraft minecraft = Minecraft.getInstance();
        if (!active || minecraft == null || minecraft.level == null || minecraft.player == null) return;
        if (graphics.guiWidth() <= 0 || graphics.guiHeight() <= 0) return;

        float partial = deltaTracker == null ? 0.0F : deltaTracker.getGameTimeDeltaPartialTick(false);
        float intensity = getChromaticIntensity(partial);
        if (intensity <= 0.0F) return;

        // With intensity 1 and pink strength 1 the alpha is 18 + 84 = 102, and the cap of 115
        // bounds it.
        int fillAlpha = Math.round(18.0F + intensity * (58.0F + pinkStrength * 26.0F));
        fillAlpha = Math.max(0, Math.min(115, fillAlpha));
        graphics.fill(0, 0, graphics.guiWidth(), graphics.guiHeight(), (fillAlpha << 24) | 0xE654B8);

        int edgeAlpha = Math.max(0, Math.min(48, Math.round(intensity * 28.0F)));
        if (edgeAlpha > 0) {
            int width = graphics.guiWidth();
            int height = graphics.guiHeight();
            // The border is 4% of each screen dimension but never under 4 pixels, for example 16
            // for a width of 400.
            int x = Math.max(4, Math.round(width * 0.04F));
            int y = Math.max(4, Math.round(height * 0.04F));
            int edgeColor = (edgeAlpha << 24) | 0xF7C7FF;
            graphics.fill(0, 0, width, y, edgeColor);
            graphics.fill(0, height - y, width, height, edgeColor);
            graphics.fill(0, 0, x, height, edgeColor);
            graphics.fill(width - x, 0, width, height, edgeColor);
        }
    }

    private static void onClientLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    /**
     * Gives a trapezoid envelope, with partial ticks smoothing the age between ticks. With
     * duration 40 and ramp 10, age 5 gives 0.5, ages 10 to 30 give 1, and age 35 (5 remaining)
     * gives 0.5.
     */
    private static float intensity(float partialTicks) {
        if (!active || durationTicks <= 0) return 0.0F;
        float age = clamp(ageTicks + clamp01(partialTicks), 0.0F, durationTicks);
        float remaining = Math.max(0.0F, durationTicks - age);
        float ramp = Math.max(1.0F, rampTicks);
        if (age < ramp) return clamp01(age / ramp);
        if (remaining < ramp) return clamp01(remaining / ramp);
        return 1.0F;
    }

    private static float clamp01(float value) {
        return clamp(value, 0.0F, 1.0F);
    }

    private static float clamp(float value, float min, float max) {
        return value < min ? min : Math.min(value, max);
    }
}
