/*
 * Casts the C move almost entirely in start, which picks a target and locks and armours the caster
 * for 20 ticks. It also spawns the kicked reishi bomb, passing it the damage. step only adds a
 * leap sound at age 3 and reports done from age 20, matching the 20-tick locks.
 */
package net.mcreator.bleachcraft.ability.explode;

import net.mcreator.bleachcraft.combat.armor.CombatArmorService;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.entity.ExplodeReishiBombEntity;
import net.mcreator.bleachcraft.network.ExplodeCuePayload;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** C — Explode Kick. */
final class ExplodeKick extends ExplodeCast {
    ExplodeKick(LivingEntity caster, int slot) {
        super(caster, slot, ExplodeCuePayload.Move.KICK, "C");
    }

    @Override
    int cooldownAtCast() {
        return 140;
    }

    @Override
    void start(LivingEntity player) {
        // Players use a cone search with 10.0 and 0.72; NPCs take the dispatched target, which may
        // be null, and then aim with lookAim over 20.0 instead.
        LivingEntity target = npc ? npcTarget
                : ExplodeReworkServer.coneTarget(player, 10.0,
                        0.72);
        Vec3 aim = npc && target == null ? ExplodeReworkServer.lookAim(player, 20.0) : null;
        // 43.2 is 36.0 raised by 20 percent.
        double damage = ExplodeReworkServer.vollstandig(player)
                ? 43.2
                : 36.0;
        CombatControlService.lockMovement(player, player, 20, "explode_kick");
        CombatControlService.lockAbilities(player, 20);
        CombatArmorService.grantLightArmor(player, 20, "explode_kick");
        player.setDeltaMovement(Vec3.ZERO);
        player.hurtMarked = true;
        ExplodeReworkServer.animate(player, "explode_kick", 22);
        ExplodeReishiBombEntity.kick(level, player, frame, target, damage, aim);
        ExplodeReworkServer.sound(level, feet, BleachSounds.REISHIBOMB_ACTIVATE, 0.95f, 1.0f);
        ExplodeReworkServer.sound(level, feet, BleachSounds.EXPLODE_BOMB_FORM, 0.7f, 1.0f);
        // The START cue points at the target's centre, or 6 blocks ahead when there is no target.
        cue(player, ExplodeCuePayload.Kind.START, feet, target == null
                        ? feet.add(frame.forward().scale(6.0))
                        : ExplodeReworkServer.centreOf(target, 0.5),
                frame.forward(), yaw, target == null ? -1 : target.getId(), 20.0, 0.0, 1.0);
    }

    @Override
    boolean step(LivingEntity player, int age) {
        if (age == 3) {
            ExplodeReworkServer.sound(level, player.position(), BleachSounds.EXPLODE_KICK_LEAP, 0.9f, 1.0f);
        }
        return age >= 20;
    }

}
