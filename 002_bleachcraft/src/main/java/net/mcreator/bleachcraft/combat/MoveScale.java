package net.mcreator.bleachcraft.combat;

import net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity;
import net.mcreator.bleachcraft.story.npc.human.RaceNpcArchetype;
import net.minecraft.world.entity.Entity;

import org.jspecify.annotations.Nullable;

/**
 * Per-caster multiplier for move parameters: human NPCs use their race archetype's move scale,
 * everything else resolves to 1.0.
 */
public final class MoveScale
{
    private MoveScale() {}

    /**
     * The scale-factor multiplier for a caster — the human NPC's archetype move scale; 1.0 for
     * everything else, so call sites can apply it unconditionally.
     */
    public static double of(@Nullable final Entity caster)
    {
        // A null caster fails instanceof, and an NPC without an archetype falls through to 1.0.
        if(caster instanceof HumanNpcEntity npc)
        {
            final RaceNpcArchetype archetype = npc.archetype();
            if(archetype != null)
            {
                return archetype.moveScale();
            }
        }
        return 1.0;
    }

    /** Float form of {@link #of}. */
    public static float ofF(@Nullable final Entity caster)
    {
        return (float) of(caster);
    }

    /** Whether the caster's moves are scaled away from 1.0. */
    public static boolean scaled(@Nullable final Entity caster)
    {
        // Exact comparison. An archetype whose scale is exactly 1.0 counts as unscaled.
        return of(caster) != 1.0;
    }
}
