/*
 * Keeps per-player zombification stacks for Giselle's fight in a map keyed by UUID. add raises
 * stacks from hits and, on reaching the cap, turns the player into a timed puppet. tick takes the
 * current game time, drags puppets toward Giselle and decays idle stacks one at a time. Each
 * change sends a stain cue sized to the new count, and clearAll wipes both the visuals and the
 * map. add and tick do nothing while fight.giselle is null.
 */
package net.mcreator.bleachcraft.story.halloween;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.mcreator.bleachcraft.ability.quincy.ginto.GintoServer;
import net.mcreator.bleachcraft.ability.zombie.ZombieNpc;
import net.mcreator.bleachcraft.ability.zombie.ZombieServer;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.network.ZombieCuePayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Zombification stacks on players during Giselle's fight. Stacks decay over
 * time; reaching the cap turns the player into a puppet for a short while,
 * hard-controlled and dragged toward Giselle.
 */
final class GiselleZombification {
    /**
     * Owning fight, read for the level, Giselle herself, the cue channel and the seed.
     */
    private final GiselleFight fight;

    GiselleZombification(GiselleFight fight) {
        this.fight = fight;
    }

    /**
     * Per-player record: lastHit is the tick of the last accepted hit or decay step, and
     * puppetUntil is the last tick of puppet state, with -1 meaning not a puppet.
     */
    private static final class Stacks {
        int stacks;
        long lastHit;
        long puppetUntil = -1;
    }

    /**
     * Entries are created on a player's first accepted hit and are removed only by clearAll; tick
     * resets entries but never drops them.
     */
    private final Map<UUID, Stacks> book = new HashMap<>();

    /**
     * Only living server players gain stacks, and only for a positive n. With the cap of 10, 8
     * stacks plus 3 makes addStacks return -1, so the player becomes a puppet and stacks reset to
     * zero.
     */
    void add(LivingEntity target, int n) {
        if (!(target instanceof ServerPlayer player) || n <= 0 || !target.isAlive()
                || fight.giselle == null) return;
        long now = fight.level.getGameTime();
        Stacks s = book.computeIfAbsent(player.getUUID(), k -> new Stacks());
        // The check is inclusive, so a player made a puppet at tick 500 ignores hits through tick
        // 540, and those hits leave lastHit untouched.
        if (s.puppetUntil >= now) return; // already a puppet: no new stacks
        // Every accepted hit restarts the decay timer, including the hit that converts.
        s.lastHit = now;
        int next = GiselleRules.addStacks(s.stacks, n);
        if (next < 0) {
            s.stacks = 0;
            s.puppetUntil = now + GiselleRules.PUPPET_TICKS;
            // Giselle is the source of the hard control, which lasts the same PUPPET_TICKS as
            // puppetUntil.
            CombatControlService.applyHardCc(
                    fight.giselle, player, GiselleRules.PUPPET_TICKS, true, "giselle_puppet");
            Vec3 at = player.position();
            fight.cue(ZombieCuePayload.Move.CONTROL, ZombieCuePayload.Kind.ROOT, at,
                    at, player.getId(), 0, fight.seed(), GiselleRules.PUPPET_TICKS);
            ZombieServer.sound(fight.level, null, at, "convert_crunch");
            // The count was just reset, so the stain is cleared.
            stain(player, 0);
        } else {
            s.stacks = next;
            stain(player, next);
        }
    }

    /**
     * Players never hit report zero.
     */
    int stacks(UUID player) {
        Stacks s = book.get(player);
        return s == null ? 0 : s.stacks;
    }

    /**
     * now must be on the same clock as the game time used in add, since both methods compare it
     * against lastHit and puppetUntil.
     */
    void tick(long now) {
        if (book.isEmpty() || fight.giselle == null) return;
        for (var e : book.entrySet()) {
            ServerPlayer p = fight.level.getServer().getPlayerList().getPlayer(e.getKey());
            Stacks s = e.getValue();
            // Players who are gone, elsewhere or dead lose their stacks and puppet state.
            if (p == null || p.level() != fight.level || !p.isAlive()) {
                s.stacks = 0;
                s.puppetUntil = -1;
                continue;
            }
            if (s.puppetUntil >= now) {
                // A puppet is dragged horizontally toward Giselle until within two blocks.
                Vec3 to = fight.giselle.position().subtract(p.position()).multiply(1, 0, 1);
                // 4.0 is a squared distance, so the drag stops within two blocks; each tick moves
                // 0.16 blocks horizontally and keeps the player's own vertical velocity.
                if (to.lengthSqr() > 4.0) {
                    Vec3 step = to.normalize().scale(0.16);
                    GintoServer.push(p, new Vec3(step.x, p.getDeltaMovement().y, step.z));
                }
            } else if (s.stacks > 0 && now - s.lastHit >= GiselleRules.STACK_DECAY_TICKS) {
                // One stack falls per STACK_DECAY_TICKS without hits, because lastHit moves
                // forward on each step: 3 stacks after a hit at tick 1000 become 2 at 1080, 1 at
                // 1160 and 0 at 1240.
                s.stacks--;
                s.lastHit = now;
                stain(p, s.stacks);
            }
        }
    }

    /**
     * Stains are cleared only for players still online before the whole map is emptied.
     */
    void clearAll() {
        for (UUID id : book.keySet()) {
            ServerPlayer p = fight.level.getServer().getPlayerList().getPlayer(id);
            if (p != null) stain(p, 0);
        }
        book.clear();
    }

    /**
     * Sends half the stacks rounded down and the full count, so 7 stacks gives 3 and 7.
     */
    private void stain(LivingEntity target, int stacks) {
        if (fight.giselle == null) return;
        // stable per-player seed for the stain visuals
        long seed = target.getUUID().getLeastSignificantBits() ^ 0x5a17L;
        ZombieNpc.cueTarget(fight.giselle, target,
                ZombieCuePayload.Move.PASSIVE, ZombieCuePayload.Kind.STAIN, 1, seed,
                stacks / 2, stacks);
    }
}
