// Stand-in for the host (net.neoforged.neoforge.client.event): the members the mods call; not the real library.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.KeyMapping;

/** Lets mods add key mappings (and their categories) to the controls. */
public class RegisterKeyMappingsEvent extends RecordingRegistrationEvent {
    public void register(KeyMapping mapping) { record("key mapping", mapping.getName(), null); }

    public void registerCategory(KeyMapping.Category category) { record("key category", category.id(), null); }
}
