/*
 * Delegates "sokatsui" casts to KidoSpellbook.tryUse, passing a target when one is given, and
 * returns just the cast flag. CD_TICKS 560 equals 28 seconds at 20 ticks per second.
 */
package net.mcreator.bleachcraft.ability.kido.spells;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/** Entry points for casting sokatsui through KidoSpellbook. */
public final class KidoSokatsui {
    public static final int    CD_TICKS = 560;
    public static final double REI_COST = 10;
    private KidoSokatsui() {}
    public static boolean tryUse(ServerPlayer sp) { return tryUse((LivingEntity) sp); }
    public static boolean tryUse(LivingEntity caster) { return KidoSpellbook.tryUse(caster, "sokatsui").cast; }
    public static boolean tryUse(LivingEntity caster, LivingEntity t) { return KidoSpellbook.tryUse(caster, "sokatsui", t).cast; }
}
