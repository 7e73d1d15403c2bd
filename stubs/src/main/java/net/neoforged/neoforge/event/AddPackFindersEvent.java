// Stand-in for the host (net.neoforged.neoforge.event): the members the mods call; not the real library.
package net.neoforged.neoforge.event;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Posted on each mod's bus when the packs of a pack type are gathered; listeners add packs shipped in their files. */
public class AddPackFindersEvent extends Event implements IModBusEvent {
    private final PackType packType;

    public AddPackFindersEvent(PackType packType) {
        this.packType = packType;
    }

    public PackType getPackType() {
        return packType;
    }

    /** Adds the pack in this folder of the mod's file; the stand-in host loads no packs beyond the mods' own files. */
    public void addPackFinders(Identifier packLocation, PackType packType, Component packName, PackSource packSource,
            boolean alwaysActive, Pack.Position packPosition) {
    }
}
