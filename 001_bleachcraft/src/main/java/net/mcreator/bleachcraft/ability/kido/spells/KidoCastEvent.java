/*
 * Puts a caster and spell id onto the NeoForge event bus after a kido cast. The package-private
 * post helper fires it only on the server, and only when the cast result reports success.
 */
package net.mcreator.bleachcraft.ability.kido.spells;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Posted when a server-side kido cast actually succeeded.
 */
public final class KidoCastEvent extends Event {
    private final LivingEntity caster;
    private final String spell;

    public KidoCastEvent(LivingEntity caster, String spell) {
        this.caster = caster;
        this.spell = spell;
    }

    public LivingEntity caster() {
        return caster;
    }

    public String spell() {
        return spell;
    }

    static void post(LivingEntity caster, String spell, KidoSpellbook.CastResult result) {
        // The null checks come before caster.level() so that a missing caster cannot throw.
        // Listeners never see a failed or absent result.
        if (caster == null || result == null || !result.cast || caster.level().isClientSide()) return;
        NeoForge.EVENT_BUS.post(new KidoCastEvent(caster, spell));
    }
}
