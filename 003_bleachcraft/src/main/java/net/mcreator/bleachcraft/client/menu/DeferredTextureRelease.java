/*
 * Menu texture caches pass finished texture ids to later, and the tick handler frees every queued
 * id through the client texture manager and then empties the queue.
 */
package net.mcreator.bleachcraft.client.menu;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

// Queues dynamic textures and releases them at the start of the next client tick.
@EventBusSubscriber(modid = "bleachcraft", value = Dist.CLIENT)
public final class DeferredTextureRelease {
    /**
     * Ids wait here until the next tick. Duplicates are kept, and each entry is released once.
     */
    private static final List<Identifier> PENDING = new ArrayList<>();

    private DeferredTextureRelease() {}

    public static void later(Identifier id) {
        if (id != null) {
            PENDING.add(id);
        }
    }

    @SubscribeEvent
    public static void tickStart(ClientTickEvent.Pre event) {
        if (PENDING.isEmpty()) {
            return;
        }

        TextureManager textures = Minecraft.getInstance().getTextureManager();
        for (Identifier id : PENDING) {
            textures.release(id);
        }
        // Clearing after the loop, rather than removing entries inside it, avoids changing the
        // list while it is being iterated.
        PENDING.clear();
    }
}
