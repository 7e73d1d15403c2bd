package net.mcreator.bleachcraft.client.render.reiatsu;

import net.minecraft.world.item.ItemDisplayContext;

/**
 * Texture scale is 4 for world and GUI and 2 for first person, so first-person patterns tile at
 * half the world density.
 */
public enum ReiatsuRenderContext {
    WORLD(4f),
    FIRST_PERSON(2f),
    GUI(4f);

    private final float textureScale;

    ReiatsuRenderContext(float textureScale) {
        this.textureScale = textureScale;
    }

    public float textureScale() {
        return textureScale;
    }

    public static ReiatsuRenderContext from(ItemDisplayContext displayContext) {
        // GUI is checked before firstPerson(), so it always wins; a null display context falls
        // through to WORLD.
        if (displayContext == ItemDisplayContext.GUI) {
            return GUI;
        }
        return displayContext != null && displayContext.firstPerson() ? FIRST_PERSON : WORLD;
    }

    /** Context for an item pass: {@link #GUI} when the output is overridden, otherwise the one
     *  derived from the display context. */
    public static ReiatsuRenderContext forItemPass(ItemDisplayContext displayContext, boolean hasOutputOverride) {
        // An output override forces GUI whatever the display context, which also drops water state
        // for the pass.
        return hasOutputOverride ? GUI : from(displayContext);
    }

    public static ReiatsuRenderContext forItemPass(ReiatsuRenderContext perspectiveContext, boolean hasOutputOverride) {
        return hasOutputOverride ? GUI : perspectiveContext;
    }

    /** The entity analogue of {@link #forItemPass}: {@link #GUI} with an output override,
     *  {@link #WORLD} otherwise. */
    static ReiatsuRenderContext forEntityPass(boolean hasOutputOverride) {
        return hasOutputOverride ? GUI : WORLD;
    }
}
