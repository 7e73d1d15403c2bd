// Stand-in for the host (net.neoforged.neoforge.client.event): the members the mods call; not the real library.
package net.neoforged.neoforge.client.event;

import com.mojang.serialization.MapCodec;
import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.resources.Identifier;

/** Lets mods add item model renderers drawn by code, by id and the codec of their unbaked form. */
public class RegisterSpecialModelRendererEvent extends RecordingRegistrationEvent {
    /**
     * The codec is dropped, unlike NeoForge, which maps the id to it.
     */
    public void register(Identifier id, MapCodec<? extends SpecialModelRenderer.Unbaked<?>> codec) { record("special model renderer", id, null); }
}
