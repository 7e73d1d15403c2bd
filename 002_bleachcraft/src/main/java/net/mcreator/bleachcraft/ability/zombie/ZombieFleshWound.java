package net.mcreator.bleachcraft.ability.zombie;

import java.util.UUID;

import net.mcreator.bleachcraft.entity.DeadBoyEntity;
import net.mcreator.bleachcraft.network.ZombieCuePayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Flesh Wound: when an entity dies to a zombie source (a zombie piece or a Dead Boy), the
 * master is healed toward full, by at most 20 health.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class ZombieFleshWound {
    private ZombieFleshWound() {}

    /** The heal granted: the missing health, clamped to 0..20. */
    public static double healed(double hp, double maxHp) {
        // Examples: 5 of 40 heals 20; 38 of 40 heals 2; health above max heals 0.
        return Math.max(0.0, Math.min(20.0, maxHp - hp));
    }

    /** The master of {@code killer}: a Dead Boy's, or one registered in the roster. */
    @Nullable
    static UUID zombieMaster(@Nullable Entity killer) {
        if (killer instanceof DeadBoyEntity boy) return boy.masterId();
        return ZombieRoster.masterIdOf(killer);
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        if (dead == null || dead.level().isClientSide() || event.isCanceled()) return;
        if (!(dead.level() instanceof ServerLevel level)) return;
        Entity killer = event.getSource().getEntity();
        UUID masterId = zombieMaster(killer);
        // The master can't heal off its own death.
        if (masterId == null || masterId.equals(dead.getUUID())) return; // not ours / self-kill
        ServerPlayer caster = level.getServer().getPlayerList().getPlayer(masterId);
        // The master must be alive and in the same level as the death.
        if (caster == null || !caster.isAlive() || caster.level() != level) return;

        double heal = healed(caster.getHealth(), caster.getMaxHealth());
        // With nothing missing no heal is applied, but the cue and sounds below still play.
        if (heal > 0.0) caster.heal((float) heal);
        long now = level.getGameTime();
        // Heal cue from the dead entity's chest to the master's.
        ZombieServer.cue(caster, ZombieCuePayload.of(caster.getId(), ZombieCuePayload.Move.PASSIVE,
                ZombieCuePayload.Kind.HEAL, now, now,
                ZombieServer.chest(dead), ZombieServer.chest(caster),
                caster.getId(), 1, dead.getId(), heal));
        ZombieServer.sound(level, caster, dead.position(), "risen_out");
        ZombieServer.sound(level, caster, caster.position(), "heal");
    }
}
