// Stand-in for the host (net.minecraft.world.level.block): the members the mods call; not the real library.
package net.minecraft.world.level.block;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

/** How a block sounds when placed, with its volume and pitch. */
public class SoundType {
    public static final SoundType STONE = of("stone");
    public static final SoundType WOOD = of("wood");
    public static final SoundType WOOL = of("wool");
    public static final SoundType GLASS = of("glass");
    public static final SoundType METAL = of("metal");
    public static final SoundType CHAIN = of("chain");
    public static final SoundType BONE_BLOCK = of("bone_block");
    public static final SoundType CALCITE = of("calcite");
    public static final SoundType AMETHYST_CLUSTER = of("amethyst_cluster");
    public static final SoundType CHERRY_LEAVES = of("cherry_leaves");
    private final float volume;
    private final float pitch;
    private final SoundEvent placeSound;
    private final SoundEvent breakSound;

    /** The step, hit and fall sounds are taken but not kept: nothing asks for them. */
    public SoundType(float volume, float pitch, SoundEvent breakSound, SoundEvent stepSound, SoundEvent placeSound, SoundEvent hitSound,
            SoundEvent fallSound) {
        this.volume = volume;
        this.pitch = pitch;
        this.placeSound = placeSound;
        this.breakSound = breakSound;
    }

    /**
     * Every constant gets volume and pitch 1 and its place sound for step, hit and fall; the
     * game's constants have their own events, and metal a pitch of 1.5.
     */
    private static SoundType of(String name) {
        SoundEvent place = SoundEvent.createVariableRangeEvent(Identifier.withDefaultNamespace("block." + name + ".place"));
        SoundEvent breaking = SoundEvent.createVariableRangeEvent(Identifier.withDefaultNamespace("block." + name + ".break"));
        return new SoundType(1.0F, 1.0F, breaking, place, place, place, place);
    }

    public float getVolume() {
        return volume;
    }

    public float getPitch() {
        return pitch;
    }

    public SoundEvent getPlaceSound() {
        return placeSound;
    }

    public SoundEvent getBreakSound() {
        return breakSound;
    }
}
