// Stand-in for the host (net.minecraft.world.level.block.state.properties): the members the mods call; not the real library.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

/** The material of a set of doors and gates, with the sounds they make opening and closing. */
public record BlockSetType(String name, boolean canOpenByHand, SoundEvent doorOpen, SoundEvent doorClose) {
    /**
     * The record keeps only hand opening and the door sounds, not the game's trapdoor, button and
     * pressure-plate data.
     */
    public static final BlockSetType OAK = wooden("oak");
    public static final BlockSetType SPRUCE = wooden("spruce");
    public static final BlockSetType IRON = new BlockSetType("iron", false, sound("block.iron_door.open"), sound("block.iron_door.close"));

    private static BlockSetType wooden(String name) {
        return new BlockSetType(name, true, sound("block.wooden_door.open"), sound("block.wooden_door.close"));
    }

    private static SoundEvent sound(String path) {
        return SoundEvent.createVariableRangeEvent(Identifier.withDefaultNamespace(path));
    }
}
