/*
 * Checks how the shader compatibility module is gated. Built with an empty ModList,
 * BleachCraftShaderCompatibility leaves IrisReiatsuBridge.instance null. With the host's Iris and
 * Sodium listed, it sets the bridge, and posting RegisterRenderPipelinesEvent on the same bus
 * registers four pipelines in a fixed order. IrisCompatibility's version checks,
 * UnsupportedIrisBridge and SolasOpaqueLayerPolicy.useCutout are tested as plain functions with
 * literal inputs, so they need no bus.
 */
package net.mcreator.bleachcraft.shadercompat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.nio.file.Path;
import java.util.List;

import net.irisshaders.iris.api.v0.IrisApi;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.moddiscovery.ModFileInfo;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;

import org.junit.jupiter.api.Test;

class BleachCraftShaderCompatibilityTest {
    @Test
    void clientStartInstallsTheIrisBridgeOnlyWithSupportedIris() throws Exception {
        IEventBus bus = BusBuilder.builder().build();
        ModList.set(List.of());
        new BleachCraftShaderCompatibility(bus);
        // With no mods listed, construction installs no bridge.
        assertNull(IrisReiatsuBridge.instance);

        // The host's Iris and Sodium, as the loader finds them in their mods.toml.
        Path host = Path.of(IrisApi.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // The mod list is read from the jar that holds IrisApi, the way the loader reads it.
        ModList.set(new ModFileInfo(host).getMods().stream().map(ModContainer::new).toList());
        // The bus from the first construction is reused; the event posted below reaches whatever
        // listeners either construction added.
        new BleachCraftShaderCompatibility(bus);
        assertNotNull(IrisReiatsuBridge.instance);
        RegisterRenderPipelinesEvent event = new RegisterRenderPipelinesEvent();
        bus.post(event);
        // Pipeline locations are compared in order, each expected one built with
        // IrisReiatsuBridge.id, so changing the registration order fails this check.
        assertEquals(List.of("pipeline/composite", "pipeline/composite_reverse", "pipeline/colored_light", "pipeline/colored_light_reverse")
                .stream().map(IrisReiatsuBridge::id).toList(), event.pipelines().stream().map(RenderPipeline::getLocation).toList());
    }

    @Test
    void irisVersionAndApiRevisionGateTheFullAdapter() {
        // Version 1.11.4 with API revision 4 passes; 1.11.2 with revision 4 fails, and so does
        // 1.11.3 with revision 3.
        assertTrue(IrisCompatibility.supportsApi("1.11.4+mc26.2", 4));
        assertFalse(IrisCompatibility.supportsApi("1.11.2+mc26.2", 4));
        assertFalse(IrisCompatibility.supportsApi("1.11.3+mc26.2", 3));
        // A null version is never supported.
        assertFalse(IrisCompatibility.supports(null));
        // usesReverseDepth is true for 1.11.4 and false for 1.11.2.
        assertTrue(IrisCompatibility.usesReverseDepth("1.11.4+mc26.2"));
        assertFalse(IrisCompatibility.usesReverseDepth("1.11.2+mc26.2"));
        // Without the full adapter, custom Reiatsu draws stop only while a pack is active.
        assertFalse(new UnsupportedIrisBridge(() -> true).shouldRender());
        assertTrue(new UnsupportedIrisBridge(() -> false).shouldRender());
    }

    @Test
    void opaqueLayersTurnCutoutOnlyForOpaqueBleachcraftTexturesUnderAVerifiedPack() {
        // The baseline call, true, false, the "bleachcraft" namespace, a gear coat path, false and
        // 0xFF808080, returns true. Each line after it changes one or more of these.
        assertTrue(SolasOpaqueLayerPolicy.useCutout(true, false, "bleachcraft", "gear/coat.png", false, 0xFF808080));
        // Changing the first flag to false makes it false, and so does setting the second flag to
        // true.
        assertFalse(SolasOpaqueLayerPolicy.useCutout(false, false, "bleachcraft", "gear/coat.png", false, 0xFF808080));
        assertFalse(SolasOpaqueLayerPolicy.useCutout(true, true, "bleachcraft", "gear/coat.png", false, 0xFF808080));
        // A "minecraft" namespace is refused.
        assertFalse(SolasOpaqueLayerPolicy.useCutout(true, false, "minecraft", "gear/coat.png", false, 0xFF808080));
        // The last argument differs from the baseline only in its top byte, 0xFE instead of 0xFF,
        // and that alone makes it false.
        assertFalse(SolasOpaqueLayerPolicy.useCutout(true, false, "bleachcraft", "gear/coat.png", false, 0xFE808080));
        // Another gear path with -1 is refused.
        assertFalse(SolasOpaqueLayerPolicy.useCutout(true, false, "bleachcraft", "gear/hat_rukia_headscarf.png", false, -1));
        // A player hair path with true and -1 is accepted, while the coat path with the same two
        // arguments, on the next line, is refused.
        assertTrue(SolasOpaqueLayerPolicy.useCutout(true, false, "bleachcraft", "player/hair/long.png", true, -1));
        assertFalse(SolasOpaqueLayerPolicy.useCutout(true, false, "bleachcraft", "gear/coat.png", true, -1));
    }
}
