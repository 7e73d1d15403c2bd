package net.mcreator.bleachcraft.ability.quincy;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Fired on the server when a Quincy lands a hit with one of their arts.
 */
public final class QuincyArtHitEvent extends Event {
    private final LivingEntity caster;
    private final LivingEntity target;
    private final String art;

    public QuincyArtHitEvent(final LivingEntity caster, final LivingEntity target, final String art) {
        this.caster = caster;
        this.target = target;
        this.art = art;
    }

    public LivingEntity caster() {
        return this.caster;
    }

    public LivingEntity target() {
        return this.target;
    }

    /** The id of the art that scored the hit. */
    public String art() {
        return this.art;
    }

    /**
     * Posts the event. Skips quietly when either entity is missing or the caster is a client copy.
     */
    public static void post(final LivingEntity caster, final LivingEntity target, final String art) {
        // Client-side entities never post, so listeners only see server hits.
        if (caster == null
                || target == null
                || caster.level().isClientSide()) {
            return;
        }

        // The art string is passed as given and may be null.
        NeoForge.EVENT_BUS.post(new QuincyArtHitEvent(caster, target, art));
    }
}
