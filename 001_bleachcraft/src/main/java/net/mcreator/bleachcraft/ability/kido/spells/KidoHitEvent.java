/*
 * Tells NeoForge event bus listeners that a kido spell struck a living target, and carries the
 * caster, target and spell id. Spell code calls the package-private post, as the dragon strike
 * does once it has damaged and rooted each hostile.
 */
package net.mcreator.bleachcraft.ability.kido.spells;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.common.NeoForge;

/**
 * A kido struck a living target on the server.
 */
public final class KidoHitEvent extends Event {
    private final LivingEntity caster;
    private final LivingEntity target;
    private final String spell;

    public KidoHitEvent(LivingEntity caster, LivingEntity target, String spell) {
        this.caster = caster;
        this.target = target;
        this.spell = spell;
    }

    public LivingEntity caster() {
        return caster;
    }

    public LivingEntity target() {
        return target;
    }

    public String spell() {
        return spell;
    }

    static void post(LivingEntity caster, LivingEntity target, String spell) {
        // There is no cast result to check here. A null caster or target, or a client-side caster
        // level, posts nothing, so listeners only ever see hits on the server.
        if (caster == null || target == null || caster.level().isClientSide()) return;
        NeoForge.EVENT_BUS.post(new KidoHitEvent(caster, target, spell));
    }
}
