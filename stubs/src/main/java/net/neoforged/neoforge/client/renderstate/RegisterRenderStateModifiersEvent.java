// Stand-in for the host (net.neoforged.neoforge.client.renderstate): the members the mods call; not the real library.
package net.neoforged.neoforge.client.renderstate;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.client.event.RecordingRegistrationEvent;

/** Lets mods add data to render states while renderers extract them. */
public class RegisterRenderStateModifiersEvent extends RecordingRegistrationEvent {
    private final List<AvatarRenderStateModifier> avatarModifiers = new ArrayList<>();
    private final List<EntityModifier<?, ?>> entityModifiers = new ArrayList<>();

    public void registerAvatarEntityModifier(AvatarRenderStateModifier modifier) {
        avatarModifiers.add(modifier);
        record("avatar render state modifier", "avatars", modifier);
    }

    public <E extends Entity, S extends EntityRenderState> void registerEntityModifier(Class<? extends EntityRenderer<?, ?>> rendererClass,
            BiConsumer<E, S> modifier) {
        entityModifiers.add(new EntityModifier<>(rendererClass, modifier));
        record("render state modifier", rendererClass.getName(), modifier);
    }

    public List<AvatarRenderStateModifier> avatarModifiers() { return List.copyOf(avatarModifiers); }

    public List<EntityModifier<?, ?>> entityModifiers() { return List.copyOf(entityModifiers); }

    public record EntityModifier<E extends Entity, S extends EntityRenderState>(Class<? extends EntityRenderer<?, ?>> rendererClass,
            BiConsumer<E, S> modifier) {
    }
}
