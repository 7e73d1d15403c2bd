// Stand-in for the host (net.neoforged.neoforge.client.event): the members the mods call; not the real library.
package net.neoforged.neoforge.client.event;

import java.util.Arrays;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;

/** Lets mods add key mappings (and their categories) to the controls: a mapping joins the options' key mappings. */
public class RegisterKeyMappingsEvent extends RecordingRegistrationEvent {
    public void register(KeyMapping mapping) {
        Options options = Minecraft.getInstance().options;
        options.keyMappings = Arrays.copyOf(options.keyMappings, options.keyMappings.length + 1);
        options.keyMappings[options.keyMappings.length - 1] = mapping;
        record("key mapping", mapping.getName(), null);
    }

    public void registerCategory(KeyMapping.Category category) { record("key category", category.id(), null); }
}
