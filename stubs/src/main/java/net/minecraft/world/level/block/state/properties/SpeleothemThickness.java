// Stand-in for the host (net.minecraft.world.level.block.state.properties): the members the mods call; not the real library.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.util.StringRepresentable;

public enum SpeleothemThickness implements StringRepresentable {
    /**
     * Only two thicknesses here; the game also has frustum, middle and base.
     */
    TIP_MERGE("tip_merge"),
    TIP("tip");

    private final String name;

    SpeleothemThickness(String name) {
        this.name = name;
    }

    @Override
    public String getSerializedName() {
        return name;
    }
}
