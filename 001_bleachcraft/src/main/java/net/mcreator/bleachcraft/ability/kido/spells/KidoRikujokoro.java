/*
 * Hands the id "rikujokoro" to KidoSpellbook.tryUse and returns only its cast flag. The
 * ServerPlayer overload widens to LivingEntity, and the third form passes an explicit target.
 * CD_TICKS 880 is 44 seconds at 20 ticks per second.
 */
package net.mcreator.bleachcraft.ability.kido.spells;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/** Entry points for casting rikujokoro through KidoSpellbook. */
public final class KidoRikujokoro {
    public static final int    CD_TICKS = 880;
    public static final double REI_COST = 8;
    private KidoRikujokoro() {}
    public static boolean tryUse(ServerPlayer sp) { return tryUse((LivingEntity) sp); }
    public static boolean tryUse(LivingEntity caster) { return KidoSpellbook.tryUse(caster, "rikujokoro").cast; }
    public static boolean tryUse(LivingEntity caster, LivingEntity t) { return KidoSpellbook.tryUse(caster, "rikujokoro", t).cast; }
}
